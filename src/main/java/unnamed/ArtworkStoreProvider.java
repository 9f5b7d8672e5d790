/*
 * Lets code reach the shared SQLiteOpenHelper from whichever context implements it.
 */
package unnamed;

import android.database.sqlite.SQLiteOpenHelper;

// Implemented by contexts that hold the app database (favourites, history, artwork URLs)
public interface ArtworkStoreProvider {
    SQLiteOpenHelper getDatabase();
}
