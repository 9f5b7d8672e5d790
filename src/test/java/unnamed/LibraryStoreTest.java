/*
 * Runs the library data code against the sample media store, reading results back through
 * AlbumResolver, FavoritesHelper, SongQuery and ArtworkStore. Some tests use a launched
 * MainActivity's database, while others open a DatabaseHelper directly, so stored values are shown
 * to persist across helpers. Smart playlists load through MediaLoaders.PlaylistSongsTask and are
 * collected by the smart helper after a settle. Orders that depend on time are kept apart by short
 * sleeps between records.
 */
package unnamed;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.free.music.MainActivity;
import com.free.music.QueueActivity;
import com.free.music.Start;
import com.free.music.model.Album;
import com.free.music.model.Artist;
import com.free.music.model.Genre;
import com.free.music.model.Playlist;
import com.free.music.model.SmartPlaylist;
import com.free.music.model.Song;
import com.free.music.stub.MediaStoreProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.free.music.Start.titles;

// The library data: smart playlists, favourites, history, playlists, deletes, artwork URLs
@RunWith(RobolectricTestRunner.class)
public class LibraryStoreTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Song> loaded;

    @Before
    public void fill() {
        Start.fillMediaStore(new File("samples/music"));
        // An empty exclusion set, so every sample song is visible whatever an earlier setting left
        // behind.
        AlbumResolver.setExcludedFolders(app, Collections.<String>emptySet());
    }

    private Song song(String title) {
        // Queries again on every call, so it reflects deletes made earlier in the same test; a
        // missing title fails the test.
        for (Song song : AlbumResolver.getSongs(app)) {
            if (song.title.equals(title)) {
                return song;
            }
        }
        throw new AssertionError(title);
    }

    private List<Song> smart(android.content.Context context, int type) {
        SmartPlaylist playlist = new SmartPlaylist();
        playlist.type = type;
        // Cleared first, so a null result means onSongsLoaded never ran for this call, rather than
        // a stale list left from the call before.
        loaded = null;
        new MediaLoaders.PlaylistSongsTask(context, playlist, 9) {
            @Override
            protected void onSongsLoaded(List<Song> songs) {
                loaded = songs;
            }
        }.executeOnExecutor(ThreadPools.newThreadExecutor);
        Start.settle();
        return loaded;
    }

    private static void pause() throws InterruptedException {
        // Five milliseconds between records keep their times apart, and the newest-first and
        // most-played orders asserted below rely on that.
        Thread.sleep(5);
    }

    @Test
    public void smartPlaylistTypesLoadFavouritesHistoryMostPlayedNewlyAdded() throws Exception {
        MainActivity activity = Start.launch(Start.prepareService());
        SQLiteOpenHelper db = activity.getDatabase();
        FavoritesHelper.addFavorite(db, song("Sunrise").path);
        pause();
        FavoritesHelper.addFavorite(db, song("Granite").path);
        SongQuery.recordPlay(db, song("Quarry"));
        pause();
        SongQuery.recordPlay(db, song("Quarry"));
        pause();
        SongQuery.recordPlay(db, song("Neon Road"));
        ContentValues values = new ContentValues();
        // DATE_ADDED is in seconds: 60 × 86400 = 5,184,000 s puts Granite 60 days back, so type 3
        // leaves it out.
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - 60 * 86400);
        app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, "title=?", new String[]{"Granite"});

        // Type 0 lists favourites newest first, with Granite added after Sunrise. Type 1 lists
        // recent plays, and type 2 puts Quarry's two plays ahead of Neon Road's one. Type 4
        // delivers nothing.
        assertEquals(Arrays.asList("Granite", "Sunrise"), titles(smart(activity, 0)));
        assertEquals(Arrays.asList("Neon Road", "Quarry"), titles(smart(activity, 1)));
        assertEquals(Arrays.asList("Quarry", "Neon Road"), titles(smart(activity, 2)));
        assertEquals(Arrays.asList("First Light", "Neon Road", "Quarry", "Sunrise"), titles(smart(activity, 3)));
        assertNull(smart(activity, 4));
        // Without the app database (a context that is no ArtworkStoreProvider) the stored lists are empty
        assertEquals(Collections.emptyList(), smart(app, 0));
    }

    @Test
    public void favouritesAddCheckRemoveByPath() {
        SQLiteOpenHelper db = new DatabaseHelper(app);
        String path = song("Neon Road").path;
        assertFalse(FavoritesHelper.isFavorite(db, path));
        FavoritesHelper.addFavorite(db, path);
        // Adding the same path twice still yields a single entry in the list.
        FavoritesHelper.addFavorite(db, path);
        assertTrue(FavoritesHelper.isFavorite(db, path));
        assertEquals(Arrays.asList("Neon Road"), titles(FavoritesHelper.getFavorites(app.getContentResolver(), db)));
        FavoritesHelper.removeFavorite(db, path);
        assertFalse(FavoritesHelper.isFavorite(db, path));
        assertEquals(Collections.emptyList(), FavoritesHelper.getFavorites(app.getContentResolver(), db));
    }

    @Test
    public void completedSongIsRecordedAndRemovableFromHistory() throws Exception {
        MainActivity activity = Start.launch(Start.prepareService());
        SQLiteOpenHelper db = activity.getDatabase();
        assertTrue(PlaybackHelper.play(activity, Arrays.asList(song("Granite")), null));
        Start.settle();
        // Five seconds of clock let the short Granite track run to its end, which is what puts it
        // in history.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Start.settle();
        assertEquals(Arrays.asList("Granite"), titles(SongQuery.getPlayHistory(app.getContentResolver(), db)));

        SongQuery.recordPlay(db, song("Sunrise"));
        pause();
        SongQuery.recordPlay(db, song("Sunrise"));
        // Two plays put Sunrise ahead of Granite's one.
        assertEquals(Arrays.asList("Sunrise", "Granite"), titles(SongQuery.getTopTracks(app.getContentResolver(), db)));
        // Removing a song clears all of its plays, from both history and the top tracks.
        SongQuery.removeFromHistory(db, song("Sunrise"));
        assertEquals(Arrays.asList("Granite"), titles(SongQuery.getPlayHistory(app.getContentResolver(), db)));
        assertEquals(Arrays.asList("Granite"), titles(SongQuery.getTopTracks(app.getContentResolver(), db)));
    }

    // A media store that refuses new playlists, as Android's does without storage permission
    public static class RefusingStore extends MediaStoreProvider {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert fails, so creating any playlist through this provider fails.
            throw new SecurityException("no permission");
        }
    }

    @Test
    public void createPlaylistGivesMinusOneOnFailure() {
        // Registered under the "media" authority, so the resolver's media store calls reach
        // RefusingStore.
        Robolectric.setupContentProvider(RefusingStore.class, "media");
        // The failure comes back as -1 instead of the SecurityException.
        assertEquals(-1, AlbumResolver.createPlaylist(app.getContentResolver(), "Nope"));
    }

    @Test
    public void queueIsSavedAsPlaylist() {
        MainActivity activity = Start.launch(Start.prepareService());
        PlaybackHelper.play(activity, Arrays.asList(song("Quarry"), song("Sunrise"), song("Neon Road")), null);
        Start.settle();
        QueueActivity queue = Robolectric.buildActivity(QueueActivity.class).setup().get();
        Start.settle();
        // The menu item opens an InputDialog, whose text field is filled and confirmed as a user
        // would.
        assertTrue(shadowOf(queue).clickMenuItem(R.id.menu_save_as_playlist));
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("Queue mix");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Start.settle();

        List<Playlist> playlists = AlbumResolver.getPlaylists(app.getContentResolver());
        assertEquals("[Queue mix]", playlists.toString());
        // The playlist keeps the queue's order, not the library's.
        assertEquals(Arrays.asList("Quarry", "Sunrise", "Neon Road"),
                titles(AlbumResolver.getPlaylistSongs(app.getContentResolver(), playlists.get(0))));
    }

    private static EditText findEditText(View view) {
        // Searches depth-first and returns the first EditText found, or null if the tree has none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void deletesRemoveSongArtistAndGenreRows() throws Exception {
        AlbumResolver.deleteSong(app.getContentResolver(), song("Granite"));
        assertEquals(Arrays.asList("First Light", "Neon Road", "Quarry", "Sunrise"), titles(AlbumResolver.getSongs(app)));
        // Deleting the first artist takes its songs with it, leaving only Basalt.
        Artist aurora = AlbumResolver.getArtists(app).get(0);
        AlbumResolver.deleteArtist(app.getContentResolver(), aurora);
        assertEquals("[Basalt]", AlbumResolver.getArtists(app).toString());
        // Once the genre is deleted, Quarry is the only song left, so deleting a genre also
        // removes its songs.
        Genre rock = AlbumResolver.queryGenres(app.getContentResolver(), null).get(0);
        assertEquals("Rock", rock.name);
        AlbumResolver.deleteGenre(app.getContentResolver(), rock);
        assertEquals(0, AlbumResolver.queryGenres(app.getContentResolver(), null).size());
        assertEquals(Arrays.asList("Quarry"), titles(AlbumResolver.getSongs(app)));

        Song quarry = song("Quarry");
        // songFileExists is checked on three cases: a song whose file is present gives true, a
        // scanned copy whose file was deleted gives false, and so does an id with no row.
        assertTrue(AlbumResolver.songFileExists(app.getContentResolver(), quarry.id));
        File copy = new File(temp.newFolder(), "copy.mp3");
        Files.copy(new File(quarry.path).toPath(), copy.toPath());
        long copyId = Long.parseLong(MediaStoreProvider.scanFile(app, copy).getLastPathSegment());
        assertTrue(copy.delete());
        assertFalse(AlbumResolver.songFileExists(app.getContentResolver(), copyId));
        assertFalse(AlbumResolver.songFileExists(app.getContentResolver(), -5));
    }

    @Test
    public void artworkUrlsPersistPerAlbumAndArtist() {
        Album album = AlbumResolver.getAlbums(app).get(0);
        Artist artist = AlbumResolver.getArtists(app).get(0);
        DatabaseHelper db = new DatabaseHelper(app);
        // The second artist save replaces the first. Closing the helper and opening a new one
        // shows the values were written to the database, not only kept in the helper.
        ArtworkStore.saveAlbumUrl(db, album, "http://art/album.jpg");
        ArtworkStore.saveArtistUrl(db, artist, "http://art/old.jpg");
        ArtworkStore.saveArtistUrl(db, artist, "http://art/artist.jpg");
        db.close();

        DatabaseHelper reopened = new DatabaseHelper(app);
        assertEquals("http://art/album.jpg", ArtworkStore.loadAlbumUrl(reopened, AlbumResolver.getAlbums(app).get(0)));
        assertEquals("http://art/artist.jpg", ArtworkStore.loadArtistUrl(reopened, AlbumResolver.getArtists(app).get(0)));
        Album other = AlbumResolver.getAlbums(app).get(1);
        // URLs are kept per album: one saved for the first album leaves the second with none.
        assertNull(ArtworkStore.loadAlbumUrl(reopened, other));
    }
}
