/*
 * Registration contract for adding and removing ConfigurationListener callbacks.
 */
package unnamed;

public interface ConfigurationNotifier {
    public void addListener(ConfigurationListener listener);

    public void removeListener(ConfigurationListener listener);
}
