/*
 * Keeps favourites as rows of file path and time added in a favorites table, and turns them back
 * into songs through the media store. getFavorites reads the paths newest first and hands them to
 * AlbumResolver; the other methods check, add or remove a single path.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.free.music.model.Song;

import java.util.ArrayList;
import java.util.List;

// Favourite songs, stored by file path in DatabaseHelper
public class FavoritesHelper {

    // Newest favourite first; favourites no longer in the media store are left out
    public static List<Song> getFavorites(ContentResolver resolver, SQLiteOpenHelper helper) {
        // With no database helper, an empty list is returned instead of a failure.
        if (helper == null) {
            return new ArrayList<>();
        }
        List<String> paths = new ArrayList<>();
        // Only paths are read here; song details come from the media store lookup below.
        Cursor c = helper.getReadableDatabase().query("favorites", new String[]{"path"}, null, null, null, null, "added DESC");
        try {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return AlbumResolver.querySongsByPath(resolver, paths);
    }

    public static boolean isFavorite(SQLiteOpenHelper helper, String path) {
        // Any row holding the path counts as a favourite; the cursor is closed whether or not a
        // row is found.
        Cursor c = helper.getReadableDatabase().query("favorites", new String[]{"path"}, "path=?", new String[]{path}, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public static void addFavorite(SQLiteOpenHelper helper, String path) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("added", System.currentTimeMillis());
        // With CONFLICT_REPLACE, a row that clashes on a unique column is replaced instead of
        // failing the insert.
        helper.getWritableDatabase().insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void removeFavorite(SQLiteOpenHelper helper, String path) {
        // Deleting a path that is not stored changes nothing.
        helper.getWritableDatabase().delete("favorites", "path=?", new String[]{path});
    }
}
