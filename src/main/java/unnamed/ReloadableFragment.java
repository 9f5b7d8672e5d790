package unnamed;

/**
 * The same reload as Reloadable, under the name some fragments implement.
 */
public interface ReloadableFragment extends Reloadable {
}
