/*
 * Background task that deletes the files of a list of songs. Before it runs, it removes those
 * songs from the music service's queue when it was created from a MusicActivity. In the background
 * it hands the content resolver to the subclass, then deletes each file, falling back to
 * StorageAccess or a media store route when a direct delete fails. The resolver and the service
 * are held through weak references and may be gone by the time they are used.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.free.music.MusicActivity;
import com.free.music.model.Song;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public abstract class SongFileDeleteTask extends ContextAsyncTask<Void, Object, Void> {

    protected final List<Song> songs;
    private final WeakReference<ContentResolver> resolverRef;
    private final WeakReference<PlayerControls> serviceRef;

    @Override
    protected Void doInBackground(Void... params) {
        return deleteSongFiles(params);
    }

    /**
     * Captures the resolver and, for a MusicActivity context, its music service when the task is
     * constructed.
     */
    public SongFileDeleteTask(Context context, List<Song> songs) {
        super(context);
        this.resolverRef = new WeakReference<ContentResolver>(context.getContentResolver());
        this.songs = songs;
        if (context instanceof MusicActivity) {
            serviceRef = new WeakReference<>(((MusicActivity) context).getMusicService());
        } else {
            serviceRef = null;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // serviceRef is null when the context is not a MusicActivity, and its referent may
        // already be cleared.
        if (serviceRef != null && serviceRef.get() != null) {
            serviceRef.get().removeFromQueue(songs);
        }
    }

    protected abstract void onResolverReady(ContentResolver resolver);

    protected final Void deleteSongFiles(Void... params) {
        if (songs != null) {
            boolean first = true;
            // Subclasses receive the resolver before any file is touched; it may be null if the
            // weak reference was cleared.
            onResolverReady(resolverRef.get());
            try {
                for (Song song : songs) {
                    String path = song.path;
                    if (path != null) {
                        File file = new File(path);
                        // Missing files are skipped silently. The fallback runs only when an
                        // existing file could not be deleted directly.
                        if (file.exists() && !file.delete()) {
                            // Deleting the file directly failed, so fall back
                            // to another way of removing it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // On API 23 (Android 6.0) and above, the first fallback call
                                // passes true and every later one passes false.
                                if (first) {
                                    StorageAccess.removeFile(getContext(), path, true);
                                    first = false;
                                }
                                else {
                                    StorageAccess.removeFile(getContext(), path, false);
                                }
                            } else {
                                removeFromMediaStore(path);
                            }
                        }
                    }

                }
            } catch (Throwable t) {
                // Any error stops the loop, so later songs in the list are left as they are; the
                // task still returns null.
                AppLog.error("Error when delete song files in background: ", t);
            }
        }
        return null;
    }

    /**
     * Inserts a playlist row whose data column is the song path, then deletes that row through the
     * returned uri. Nothing happens when the resolver is gone or the insert returns null.
     */
    private void removeFromMediaStore(String path) {
        if (resolverRef.get() != null) {
            ContentResolver resolver = resolverRef.get();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.DATA, path);
            values.put(MediaStore.Audio.Playlists.NAME, "playlist");
            Uri uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
        }
    }
}
