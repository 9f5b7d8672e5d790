/*
 * Callback that receives a song together with its full-size artwork bitmap.
 */
package unnamed;

import android.graphics.Bitmap;

import com.free.music.model.Song;

public interface ArtworkCallback {
    void onArtworkLoaded(Song song, Bitmap fullImage);
}
