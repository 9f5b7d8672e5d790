/*
 * Callback without arguments, so a listener reloads all its data rather than the part that
 * changed.
 */
package unnamed;

/**
 * Told that the shown data has changed and should be loaded again.
 */
public interface ChangeListener {
    void onChanged();
}
