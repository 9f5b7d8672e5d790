package unnamed;

/**
 * The same reload as Reloadable, under the name some screens implement.
 */
public interface Refreshable extends Reloadable {
}
