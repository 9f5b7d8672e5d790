/*
 * Reaches the music service only when the given context is a MusicActivity, and otherwise does
 * nothing and returns false. play and addToQueue copy the caller's list before handing it over,
 * and while shuffle is on they keep the service's saved unshuffled order of song ids in step;
 * restoreOrder uses such an id array to rebuild that order from the queue's songs.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.free.music.MusicActivity;
import com.free.music.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

// Hands song lists to the bound MusicService of a MusicActivity
public class PlaybackHelper {

    /**
     * Replaces the queue with the songs and plays from startSong (the first song when null or
     * absent). While shuffle is on and "keepShuffle" is set, the new queue is shuffled with the
     * start song first, its original order kept for turning shuffle off.
     */
    public static boolean play(Context context, List<Song> songs, Song startSong) {
        PlayerControls service = getService(context);
        // No service, a null list or an empty list means nothing is queued.
        if (service == null || songs == null || songs.isEmpty()) {
            return false;
        }
        List<Song> list = new ArrayList<>(songs);
        // indexOf relies on Song equality; a start song not in the list gives -1, which is raised
        // to 0.
        int index = startSong == null ? 0 : Math.max(0, list.indexOf(startSong));
        // keepShuffle counts as true when it has never been set.
        if (service.isShuffle() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keepShuffle", true)) {
            // The order is saved before shuffling, so it holds the list's original order.
            service.setShuffleOrder(toIds(list));
            // The start song is taken out, the rest are shuffled, and it goes back at the front so
            // it plays first, e.g. [A, B, C, D] starting at C gives C followed by A, B and D in
            // random order.
            Song first = list.remove(index);
            Collections.shuffle(list);
            list.add(0, first);
            service.setQueueAt(list, 0, true);
        } else {
            service.setQueueAt(list, index, false);
        }
        return true;
    }

    // Appends the songs to the queue (and to the saved unshuffled order while shuffled)
    public static boolean addToQueue(Context context, List<Song> songs) {
        PlayerControls service = getService(context);
        if (service == null || songs == null || songs.isEmpty()) {
            return false;
        }
        // The saved order grows only when shuffle is on and an order exists; the new ids go on its
        // end in the given order.
        long[] saved = service.getShuffleOrder();
        if (service.isShuffle() && saved != null) {
            long[] added = toIds(songs);
            long[] ids = new long[saved.length + added.length];
            System.arraycopy(saved, 0, ids, 0, saved.length);
            System.arraycopy(added, 0, ids, saved.length, added.length);
            service.setShuffleOrder(ids);
        }
        // A copy is passed, so later changes to the caller's list do not reach the queue.
        service.addToQueue(new ArrayList<>(songs));
        return true;
    }

    public static long[] toIds(List<Song> songs) {
        long[] ids = new long[songs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).id;
        }
        return ids;
    }

    // The songs in the order of ids, or null when the ids do not match the songs one for one
    public static List<Song> restoreOrder(List<Song> songs, long[] ids) {
        // A length mismatch rules out a one-for-one match straight away.
        if (ids == null || ids.length != songs.size()) {
            return null;
        }
        // Songs are grouped by id in list order, so songs sharing an id are handed out first in,
        // first out, e.g. songs [x1, y, x2] with ids [y, x, x] give [y, x1, x2].
        Map<Long, LinkedList<Song>> byId = new HashMap<>();
        for (Song song : songs) {
            LinkedList<Song> same = byId.get(song.id);
            if (same == null) {
                same = new LinkedList<>();
                byId.put(song.id, same);
            }
            same.add(song);
        }
        List<Song> ordered = new ArrayList<>(ids.length);
        for (long id : ids) {
            LinkedList<Song> same = byId.get(id);
            // An id with no song left, whether unknown or already used, means the two do not
            // match.
            if (same == null || same.isEmpty()) {
                return null;
            }
            ordered.add(same.removeFirst());
        }
        return ordered;
    }

    private static PlayerControls getService(Context context) {
        // Any other context, including the application context, gives no service.
        return context instanceof MusicActivity ? ((MusicActivity) context).getMusicService() : null;
    }
}
