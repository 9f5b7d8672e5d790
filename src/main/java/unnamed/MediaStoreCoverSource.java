/*
 * Looks up an album's artwork in two steps: first the art file path recorded in the media store's
 * album table, used only if that file still exists, then the provider's album art uri, used if it
 * can be opened. Both steps go through the application context's content resolver, and artist art
 * is never found here.
 */
package unnamed;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.free.music.model.Album;
import com.free.music.model.Artist;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Album art the media store already has: the album's art file, else the provider's album art
 * stream. "" when it has none, null on any other failure. The media store keeps no artist art.
 */
public class MediaStoreCoverSource implements ArtworkUrlProvider {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private final Context context;

    public MediaStoreCoverSource(Context context) {
        // The application context is held, so this object keeps no activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public String getAlbumArtUrl(Album album) {
        if (album == null) {
            return null;
        }

        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Albums.ALBUM_ART},
                    MediaStore.Audio.Albums._ID + "=?", new String[]{String.valueOf(album.id)}, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String path = cursor.getString(0);
                        // A recorded path whose file is gone is skipped, and the lookup falls
                        // through to the provider stream.
                        if (!TextUtils.isEmpty(path) && new File(path).isFile()) {
                            return Uri.fromFile(new File(path)).toString();
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            Uri uri = ContentUris.withAppendedId(ALBUM_ART_URI, album.id);
            // The stream is opened only to prove the art exists and is closed at once; the uri is
            // returned, not the data.
            InputStream stream = context.getContentResolver().openInputStream(uri);
            if (stream != null) {
                stream.close();
                return uri.toString();
            }
        } catch (FileNotFoundException e) {
            // no album art in the media store
        } catch (Throwable e) {
            // Any other failure is logged before null is returned.
            AppLog.logException(e);
            return null;
        }
        // Reached when neither a file nor a stream was found, including when the provider throws
        // FileNotFoundException.
        return "";
    }

    @Override
    public String getArtistArtUrl(Artist artist) {
        return "";
    }
}
