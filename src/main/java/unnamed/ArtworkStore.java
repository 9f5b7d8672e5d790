/*
 * Caches artwork URLs in two tables of the app database: album URLs keyed by album name plus
 * artist, and artist URLs keyed by artist name. Each save writes one row with CONFLICT_REPLACE, so
 * saving again for the same key overwrites the earlier URL instead of failing. Both loads go
 * through loadUrl, which reads the url column of the first matching row or returns null when
 * nothing matches.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.free.music.model.Album;
import com.free.music.model.Artist;

// Artwork URLs found for albums (by name and artist) and artists (by name), kept in DatabaseHelper
public class ArtworkStore {

    public static void saveAlbumUrl(SQLiteOpenHelper helper, Album album, String url) {
        ContentValues values = new ContentValues();
        values.put("name", album.name);
        values.put("artist", album.artist);
        values.put("url", url);
        // Replacing works because name and artist together form the table's primary key, so one
        // album keeps exactly one URL.
        helper.getWritableDatabase().insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static String loadAlbumUrl(SQLiteOpenHelper helper, Album album) {
        return loadUrl(helper, "album_art", "name=? AND artist=?", new String[]{album.name, album.artist});
    }

    public static void saveArtistUrl(SQLiteOpenHelper helper, Artist artist, String url) {
        ContentValues values = new ContentValues();
        values.put("name", artist.name);
        values.put("url", url);
        helper.getWritableDatabase().insertWithOnConflict("artist_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static String loadArtistUrl(SQLiteOpenHelper helper, Artist artist) {
        return loadUrl(helper, "artist_art", "name=?", new String[]{artist.name});
    }

    private static String loadUrl(SQLiteOpenHelper helper, String table, String selection, String[] args) {
        Cursor c = helper.getReadableDatabase().query(table, new String[]{"url"}, selection, args, null, null, null);
        try {
            // The cursor is closed in finally, so it is released even when reading the column
            // throws.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
