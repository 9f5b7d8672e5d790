/*
 * Plural texts pass the count both to choose the plural form and as the number shown.
 * getAddedMessage adds the playlist name as a second format argument.
 */
package unnamed;

import android.content.res.Resources;
import android.text.format.DateUtils;

// Count and duration texts of the lists and their toasts
public class SongCountFormatter {

    public static String formatSongCount(Resources res, int count) {
        return res.getQuantityString(R.plurals.song_count, count, count);
    }

    public static String formatAlbumCount(Resources res, int count) {
        return res.getQuantityString(R.plurals.album_count, count, count);
    }

    // Total length as h:mm:ss or mm:ss
    public static String formatDuration(Resources res, long durationMs) {
        // Milliseconds are cut to whole seconds: 125999 ms gives 125 s, shown as 02:05.
        return DateUtils.formatElapsedTime(durationMs / 1000);
    }

    public static String formatQueuedCount(Resources res, int count) {
        return res.getQuantityString(R.plurals.songs_queued, count, count);
    }

    public static String getAddedMessage(Resources res, int count, String playlistName) {
        return res.getQuantityString(R.plurals.songs_added_to_playlist, count, count, playlistName);
    }
}
