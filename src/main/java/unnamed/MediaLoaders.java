/*
 * Background loaders for song lists, a single artist and a song's album, each built on
 * BaseLoaderTask with a priority passed to its constructor. Every task holds its Context only
 * through a weak reference: runInBackground calls the load method, which returns null once the
 * Context has been collected. onPostExecute hands the result to a deliver method that drops null
 * and otherwise calls the subclass hook or, for SongAlbumTask, an AlbumCallback. The queries
 * themselves live in AlbumResolver, SongQuery and FavoritesHelper.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.free.music.model.Album;
import com.free.music.model.Artist;
import com.free.music.model.Folder;
import com.free.music.model.Genre;
import com.free.music.model.Playlist;
import com.free.music.model.SmartPlaylist;
import com.free.music.model.Song;

import java.lang.ref.WeakReference;
import java.util.List;

public class MediaLoaders {

    /**
     * Subclasses implement onSongsLoaded; the list comes either from a smart playlist type or from
     * a stored playlist.
     */
    public static abstract class PlaylistSongsTask extends BaseLoaderTask<Void, Void, List<Song>> {
        /**
         * Weak so a pending task does not keep the Context alive; once it is cleared the load
         * yields null and nothing is delivered.
         */
        private final WeakReference<Context> contextRef;
        private final Playlist playlist;

        /**
         * playlistPriority goes straight to BaseLoaderTask; this class does not read it.
         */
        public PlaylistSongsTask(final Context ctx, final Playlist playlist, final int playlistPriority) {
            super(playlistPriority);
            this.contextRef = new WeakReference<>(ctx);
            this.playlist = playlist;
        }

        protected abstract void onSongsLoaded(final List<Song> songs);

        @Override
        protected List<Song> runInBackground(final Void... params) {
            return loadSongs(params);
        }

        @Override
        protected void onPostExecute(final List<Song> result) {
            this.deliverSongs(result);
        }

        /**
         * The varargs are ignored; every input comes from the constructor fields. Final and
         * protected, so subclasses may call it but not replace it.
         */
        protected final List<Song> loadSongs(final Void... params) {
            final List<Song> result;
            final Context ctx = this.contextRef.get();
            if (ctx == null) {
                result = null;
            } else if (this.playlist instanceof SmartPlaylist) {
                final SQLiteOpenHelper imageDb;
                // The artwork database is passed on only when the Context itself implements
                // ArtworkStoreProvider; any other Context sends null to the helpers.
                if (ctx instanceof ArtworkStoreProvider) {
                    imageDb = ((ArtworkStoreProvider) ctx).getDatabase();
                } else {
                    imageDb = null;
                }
                final int id = ((SmartPlaylist) this.playlist).type;
                switch (id) {
                    // Type 0 loads favorites, 1 the play history, 2 the top tracks, and 3
                    // the recently added. Case 3 is the only one that takes no artwork database.
                    case 0: {
                        result = FavoritesHelper.getFavorites(ctx.getContentResolver(), imageDb);
                        break;
                    }
                    case 1: {
                        result = SongQuery.getPlayHistory(ctx.getContentResolver(), imageDb);
                        break;
                    }
                    case 2: {
                        result = SongQuery.getTopTracks(ctx.getContentResolver(), imageDb);
                        break;
                    }
                    case 3: {
                        result = SongQuery.getRecentlyAdded(ctx.getContentResolver());
                        break;
                    }
                    // Any other type gives null, which deliverSongs drops, so an unknown smart
                    // type ends with no callback at all.
                    default: {
                        result = null;
                        break;
                    }
                }
            } else {
                // Anything that is not a SmartPlaylist is resolved from the playlist object
                // through the content resolver.
                result = AlbumResolver.getPlaylistSongs(ctx.getContentResolver(), this.playlist);
            }
            return result;
        }

        /**
         * A null list means no call, while an empty list is still passed to onSongsLoaded.
         */
        protected final void deliverSongs(final List<Song> result) {
            if (result == null) {
                // No update are provided when result is null
            } else {
                this.onSongsLoaded(result);
            }
        }
    }

    /**
     * Same load-and-deliver pattern as PlaylistSongsTask, with the genre as the only query input.
     */
    public static abstract class GenreSongsTask extends BaseLoaderTask<Void, Void, List<Song>> {
        private final WeakReference<Context> contextRef;
        private final Genre genre;

        public GenreSongsTask(final Context ctx, final Genre genre, final int playlistPriority) {
            super(playlistPriority);
            this.contextRef = new WeakReference<>(ctx);
            this.genre = genre;
        }

        protected abstract void onSongsLoaded(final List<Song> songs);

        @Override
        protected List<Song> runInBackground(final Void... params) {
            return loadSongs(params);
        }

        @Override
        protected void onPostExecute(final List<Song> result) {
            this.deliverSongs(result);
        }

        protected final List<Song> loadSongs(final Void... params) {
            final List<Song> result;
            final Context ctx = this.contextRef.get();
            if (ctx == null) {
                result = null;
            } else {
                // Passes the Context itself rather than its ContentResolver, unlike the stored
                // playlist path.
                result = AlbumResolver.getGenreSongs(ctx, this.genre);
            }
            return result;
        }

        protected final void deliverSongs(final List<Song> result) {
            if (result == null) {
                // No update are provided when result is null
            } else {
                this.onSongsLoaded(result);
            }
        }
    }

    /**
     * Same pattern; the folder query also receives includeSubfolders.
     */
    public static abstract class FolderSongsTask extends BaseLoaderTask<Void, Void, List<Song>> {
        private final WeakReference<Context> contextRef;
        private final Folder folder;
        /**
         * Fixed at construction and forwarded unchanged to AlbumResolver.getFolderSongs.
         */
        private final boolean includeSubfolders;

        public FolderSongsTask(final Context ctx, final Folder folder, final int playlistPriority, final boolean includeSubfolders) {
            super(playlistPriority);
            this.contextRef = new WeakReference<>(ctx);
            this.folder = folder;
            this.includeSubfolders = includeSubfolders;
        }

        protected abstract void onSongsLoaded(final List<Song> songs);

        @Override
        protected List<Song> runInBackground(final Void... params) {
            return loadSongs(params);
        }

        @Override
        protected void onPostExecute(final List<Song> result) {
            this.deliverSongs(result);
        }

        protected final List<Song> loadSongs(final Void... params) {
            final List<Song> result;
            final Context ctx = this.contextRef.get();
            if (ctx == null) {
                result = null;
            } else {
                result = AlbumResolver.getFolderSongs(ctx, this.folder, this.includeSubfolders);
            }
            return result;
        }

        protected final void deliverSongs(final List<Song> result) {
            if (result == null) {
                // No update are provided when result is null
            } else {
                this.onSongsLoaded(result);
            }
        }
    }

    /**
     * Same pattern, loading the songs of one artist.
     */
    public static abstract class ArtistSongsTask extends BaseLoaderTask<Void, Void, List<Song>> {
        private final WeakReference<Context> contextRef;
        private final Artist artist;

        public ArtistSongsTask(final Context ctx, final Artist artist, final int playlistPriority) {
            super(playlistPriority);
            this.contextRef = new WeakReference<>(ctx);
            this.artist = artist;
        }

        protected abstract void onSongsLoaded(final List<Song> songs);

        @Override
        protected List<Song> runInBackground(final Void... params) {
            return loadSongs(params);
        }

        @Override
        protected void onPostExecute(final List<Song> result) {
            this.deliverSongs(result);
        }

        protected final List<Song> loadSongs(final Void... params) {
            final List<Song> result;
            final Context ctx = this.contextRef.get();
            if (ctx == null) {
                result = null;
            } else {
                result = AlbumResolver.getArtistSongs(ctx, this.artist);
            }
            return result;
        }

        protected final void deliverSongs(final List<Song> result) {
            if (result == null) {
                // No update are provided when result is null
            } else {
                this.onSongsLoaded(result);
            }
        }
    }

    /**
     * Same pattern, but the song order depends on a preference read when the load runs.
     */
    public static abstract class AlbumSongsTask extends BaseLoaderTask<Void, Void, List<Song>> {
        private final WeakReference<Context> contextRef;
        private final Album album;

        public AlbumSongsTask(final Context ctx, final Album album, final int playlistPriority) {
            super(playlistPriority);
            this.contextRef = new WeakReference<>(ctx);
            this.album = album;
        }

        protected abstract void onSongsLoaded(final List<Song> songs);

        @Override
        protected List<Song> runInBackground(final Void... params) {
            return loadSongs(params);
        }

        @Override
        protected void onPostExecute(final List<Song> result) {
            this.deliverSongs(result);
        }

        protected final List<Song> loadSongs(final Void... params) {
            final List<Song> result;
            final Context ctx = this.contextRef.get();
            if (ctx == null) {
                result = null;
            } else {
                // Read inside the load rather than in the constructor, so the sort saved at the
                // moment the background work runs is the one used; a missing "albumSort" key means
                // 0.
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                final int sort = prefs.getInt("albumSort", 0);
                result = AlbumResolver.getAlbumSongs(ctx, this.album, sort);
            }
            return result;
        }

        protected final void deliverSongs(final List<Song> result) {
            if (result == null) {
                // No update are provided when result is null
            } else {
                this.onSongsLoaded(result);
            }
        }
    }

    /**
     * Loads one Artist by id instead of a list; onArtistLoaded is skipped whenever null comes
     * back, so a lookup that finds nothing and a cleared Context look the same to the subclass.
     */
    public static abstract class ArtistLoadTask extends BaseLoaderTask<Void, Void, Artist> {
        private final WeakReference<Context> contextRef;
        private final long artistId;

        public ArtistLoadTask(final Context ctx, final long artistId, final int priority) {
            super(priority);
            this.contextRef = new WeakReference<>(ctx);
            this.artistId = artistId;
        }

        protected abstract void onArtistLoaded(Artist artist);

        @Override
        protected Artist runInBackground(final Void... params) {
            return loadArtist(params);
        }

        @Override
        protected void onPostExecute(final Artist result) {
            this.deliverArtist(result);
        }

        protected final Artist loadArtist(final Void... params) {
            final Artist result;
            final Context ctx = this.contextRef.get();
            if (ctx == null) {
                result = null;
            } else {
                result = AlbumResolver.getArtistById(ctx, this.artistId);
            }
            return result;
        }

        protected final void deliverArtist(final Artist result) {
            if (result == null) {
                // No update are provided when result is null
            } else {
                this.onArtistLoaded(result);
            }
        }
    }

    /**
     * Receives the resolved album together with the song it was looked up for, so one callback can
     * serve several tasks.
     */
    public interface AlbumCallback {
        void onAlbumResolved(final Album result, final Song song);
    }

    /**
     * Final and not abstract: the result goes to the supplied AlbumCallback instead of a subclass
     * hook.
     */
    public final static class SongAlbumTask extends BaseLoaderTask<Void, Void, Album> {
        private final WeakReference<Context> contextRef;
        /**
         * Held strongly, unlike the Context, so whatever the callback refers to stays reachable as
         * long as the task does.
         */
        private final AlbumCallback callback;
        private final Song song;

        public SongAlbumTask(final Context ctx, final Song song, final AlbumCallback callback, final int playlistPriority) {
            super(playlistPriority);
            this.contextRef = new WeakReference<>(ctx);
            this.song = song;
            this.callback = callback;
        }

        @Override
        protected Album runInBackground(final Void... params) {
            return loadAlbum(params);
        }

        @Override
        protected void onPostExecute(final Album result) {
            this.deliverAlbum(result);
        }

        protected final Album loadAlbum(final Void... params) {
            final Album result;
            final Context ctx = this.contextRef.get();
            if (ctx == null) {
                result = null;
            } else {
                result = AlbumResolver.getAlbumForSong(ctx, this.song);
            }
            return result;
        }

        /**
         * The callback is called without a null check, so a non-null callback is needed whenever
         * an album is found.
         */
        protected final void deliverAlbum(final Album result) {
            if (result == null) {
                // No update are provided when result is null
            } else {
                this.callback.onAlbumResolved(result, this.song);
            }
        }
    }
}
