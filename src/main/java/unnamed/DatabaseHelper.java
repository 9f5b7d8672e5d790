/*
 * SQLiteOpenHelper for music.db at version 1: onCreate makes the favourites, history and two
 * artwork tables, and onUpgrade does nothing.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The app's own database: favourites, play history and counts, artwork URLs
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "music.db", null, 1);
        AlbumResolver.getExcludedFolders(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // path is the primary key, so each file appears at most once in favorites and once in
        // history.
        db.execSQL("CREATE TABLE favorites (path TEXT PRIMARY KEY, added INTEGER)");
        db.execSQL("CREATE TABLE history (path TEXT PRIMARY KEY, play_count INTEGER, last_played INTEGER)");
        db.execSQL("CREATE TABLE album_art (name TEXT, artist TEXT, url TEXT, PRIMARY KEY (name, artist))");
        db.execSQL("CREATE TABLE artist_art (name TEXT PRIMARY KEY, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
