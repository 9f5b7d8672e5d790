/*
 * Keeps play history in a SQLite table keyed by file path, with a play count and last-played time
 * per path, and builds song lists from it through AlbumResolver. recordPlay and removeFromHistory
 * write to the table. The history getters read the paths in a given order and resolve them to
 * songs, while recently added reads the media store directly.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.MediaStore;

import com.free.music.model.Song;

import java.util.ArrayList;
import java.util.List;

// Play history, play counts and newly added songs (the smart playlists)
public class SongQuery {

    // Songs added to the media store within this many days count as newly added
    private static final long NEWLY_ADDED_DAYS = 30;

    public static void recordPlay(SQLiteOpenHelper helper, Song song) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long now = System.currentTimeMillis();
        // Update first, then insert while ignoring conflicts. For a known path the update raises
        // the count and the insert is ignored; for a new path the update matches nothing and the
        // insert creates the row with count 1. This relies on the table rejecting a second row for
        // the same path.
        db.execSQL("UPDATE history SET play_count = play_count + 1, last_played = ? WHERE path = ?", new Object[]{now, song.path});
        ContentValues values = new ContentValues();
        values.put("path", song.path);
        values.put("play_count", 1);
        values.put("last_played", now);
        db.insertWithOnConflict("history", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // Most recently played first
    public static List<Song> getPlayHistory(ContentResolver resolver, SQLiteOpenHelper helper) {
        return queryHistory(resolver, helper, "last_played DESC");
    }

    // Most played first
    public static List<Song> getTopTracks(ContentResolver resolver, SQLiteOpenHelper helper) {
        // Songs with the same play count fall back to the most recent play.
        return queryHistory(resolver, helper, "play_count DESC, last_played DESC");
    }

    // Newest first
    public static List<Song> getRecentlyAdded(ContentResolver resolver) {
        // DATE_ADDED is in seconds, so the cutoff is too: now / 1000 minus 30 × 86400 = 2,592,000
        // seconds.
        long since = System.currentTimeMillis() / 1000 - NEWLY_ADDED_DAYS * 24 * 3600;
        return AlbumResolver.querySongList(resolver, MediaStore.Audio.Media.DATE_ADDED + ">?",
                new String[]{Long.toString(since)}, MediaStore.Audio.Media.DATE_ADDED + " DESC, title COLLATE NOCASE");
    }

    public static void removeFromHistory(SQLiteOpenHelper helper, Song song) {
        // Deletes the whole row, so a later recordPlay starts the song's count again at 1.
        helper.getWritableDatabase().delete("history", "path=?", new String[]{song.path});
    }

    private static List<Song> queryHistory(ContentResolver resolver, SQLiteOpenHelper helper, String order) {
        // Without a database there is no history, so an empty list comes back.
        if (helper == null) {
            return new ArrayList<>();
        }
        List<String> paths = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().query("history", new String[]{"path"}, null, null, null, null, order);
        try {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return AlbumResolver.querySongsByPath(resolver, paths);
    }
}
