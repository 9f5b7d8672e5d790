/*
 * Wraps a HashSet of boxed Long ids; looking up an id that was never added returns false.
 */
package unnamed;

import java.util.HashSet;

// A set of song ids
public class SongIdSet {
    private final HashSet<Long> ids = new HashSet<>();

    public void add(long id) {
        ids.add(id);
    }

    public boolean contains(long id) {
        return ids.contains(id);
    }
}
