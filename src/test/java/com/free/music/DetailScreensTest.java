/*
 * Robolectric tests that start MainActivity over the sample library and tap a row or a song's
 * popup item to open an album, artist, genre or smart-playlist screen. Each test then checks that
 * screen's header, its rows and its shuffle button. Every screen is built from the intent the main
 * screen started, against the same service controller, so shuffle results are read straight from
 * MusicService. The favorites and history tests seed the database before launch. They then change
 * it through row menus, selection mode and a delete dialog, checking both the stored data and the
 * refreshed list.
 */
package com.free.music;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.free.music.model.Song;
import com.free.music.music.MusicService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.AlbumResolver;
import unnamed.DatabaseHelper;
import unnamed.FavoritesHelper;
import unnamed.PlaybackModeUtils;
import unnamed.R;
import unnamed.SongQuery;

import static com.free.music.Start.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Album, artist, genre and smart-playlist screens, each opened by a tap on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    /**
     * A fresh folder for each test; only the history test copies the samples here, so its delete
     * never touches samples/music.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> service;
    private MainActivity main;

    /**
     * Order matters: the media store must hold the files before the service is prepared, and the
     * activity is launched against that service. Sets the service and main fields the helpers use.
     */
    private void launch(File music) {
        Start.fillMediaStore(music);
        service = Start.prepareService();
        main = Start.launch(service);
    }

    /** Taps a row of a main-screen tab and opens the screen the app asked for. */
    private <T extends Activity> T tapRow(String tab, int row, Class<T> type) {
        // Switching tab first makes visibleList return that tab's list; row indexes the laid-out
        // children, so 0 is the first row shown.
        Start.selectTab(main, tab);
        Start.visibleList(main).getChildAt(row).findViewById(R.id.ripple).performClick();
        Start.settle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The screen class the tap asked for is checked before the screen is built, so a wrong
        // screen fails here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Start.open(type, intent, service);
    }

    /** Picks an item of the first song's popup on the Songs tab and opens the screen the app asked for. */
    private <T extends Activity> T popupOpens(int item, Class<T> type) {
        Start.selectTab(main, "Songs");
        // Child 0 of the Songs tab is the first song; its button opens the popup whose item is
        // then triggered through the shadow.
        Start.visibleList(main).getChildAt(0).findViewById(R.id.button).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        Start.settle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Start.open(type, intent, service);
    }

    static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler_view);
    }

    static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /** The shuffle button plays exactly the screen's songs, shuffled. */
    private void assertShufflePlays(Activity screen, String... songs) {
        screen.findViewById(R.id.fab).performClick();
        Start.settle();
        List<String> queue = titles(service.get().getQueue());
        // Both lists are sorted because the shuffled order varies: Sunrise, First Light and First
        // Light, Sunrise both become First Light, Sunrise.
        Collections.sort(queue);
        List<String> expected = new ArrayList<>(Arrays.asList(songs));
        Collections.sort(expected);
        assertEquals(expected, queue);
        assertTrue("shuffle on", service.get().isShuffle());
        assertEquals(PlaybackModeUtils.STATE_PLAYING, service.get().getState());
    }

    @Test
    public void albumScreenShowsHeaderAndSongsAndShufflePlays() {
        launch(new File("samples/music"));
        AlbumActivity album = tapRow("Albums", 0, AlbumActivity.class);
        assertEquals("Morning Lights", text(album, R.id.title));
        assertEquals("Aurora Lane", text(album, R.id.subtitle));
        assertEquals("2 songs", text(album, R.id.count));
        assertNotNull(((ImageView) album.findViewById(R.id.image)).getDrawable());
        assertEquals(Arrays.asList("Sunrise | Aurora Lane | 0:04", "First Light | Aurora Lane | 0:05"),
                Start.rows(list(album)));
        assertShufflePlays(album, "Sunrise", "First Light");
        // The first song's Album popup item leads to the same album as the first Albums row.
        assertEquals("Morning Lights", text(popupOpens(R.id.album, AlbumActivity.class), R.id.title));
    }

    @Test
    public void artistScreenShowsHeaderAndSongsAndShufflePlays() {
        launch(new File("samples/music"));
        ArtistActivity artist = tapRow("Artists", 0, ArtistActivity.class);
        assertEquals("Aurora Lane", text(artist, R.id.title));
        assertEquals("2 albums", text(artist, R.id.subtitle));
        assertEquals("3 songs", text(artist, R.id.count));
        assertEquals(3, Start.rows(list(artist)).size());
        assertShufflePlays(artist, "Sunrise", "First Light", "Neon Road");
        assertEquals("Aurora Lane", text(popupOpens(R.id.artist, ArtistActivity.class), R.id.title));
    }

    @Test
    public void genreScreenShowsSongsAndShufflePlays() {
        launch(new File("samples/music"));
        GenreActivity genre = tapRow("Genres", 0, GenreActivity.class);
        assertEquals("Electronic", text(genre, R.id.title));
        assertEquals("1 album", text(genre, R.id.subtitle));
        assertEquals("1 song", text(genre, R.id.count));
        assertEquals("0:04", text(genre, R.id.info));
        assertEquals(Arrays.asList("Neon Road | Aurora Lane | 0:04"), Start.rows(list(genre)));
        assertShufflePlays(genre, "Neon Road");
    }

    private SmartPlaylistActivity openSmartPlaylist(int row) {
        return tapRow("Playlists", row, SmartPlaylistActivity.class);
    }

    static Song song(String title) {
        // Looks up the exact title among the songs AlbumResolver returns for the app, and fails
        // the test with an AssertionError naming the title when none matches.
        for (Song song : AlbumResolver.getSongs(RuntimeEnvironment.getApplication())) {
            if (song.title.equals(title)) {
                return song;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void favoritesAreListedAndRemovedByRowMenuAndBySelection() throws Exception {
        // All six tabs are shown in default order, so the Playlists rows are Favorites, Recently
        // played, Most played and Newly added at positions 0 to 3.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tabs", "0:y;1:y;2:y;3:y;4:y;5:y").commit();
        Start.fillMediaStore(new File("samples/music"));
        DatabaseHelper db = new DatabaseHelper(app);
        for (String title : new String[]{"Granite", "Quarry", "Sunrise"}) {
            FavoritesHelper.addFavorite(db, song(title).path);
            // The pause spaces the three additions in time. The list is asserted newest first, so
            // adding Granite, Quarry, Sunrise shows Sunrise, Quarry, Granite.
            Thread.sleep(2);
        }
        launch(new File("samples/music"));
        SmartPlaylistActivity favorites = openSmartPlaylist(0);
        // Row 0 is the playlist header, so song rows start at child 1.
        assertEquals(Arrays.asList("Favorites | Tracks | 3 songs", "Sunrise | Aurora Lane | 0:04",
                "Quarry | Basalt | 0:06", "Granite | Basalt | 0:03"), Start.rows(list(favorites)));
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.fab).getVisibility());
        assertShufflePlays(favorites, "Granite", "Quarry", "Sunrise");

        // Row menu of Sunrise: Remove from favorites.
        list(favorites).getChildAt(1).findViewById(R.id.button).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_remove_favorite, 0);
        Start.settle();
        // The stored favorites are left as Quarry then Granite, still newest first.
        assertEquals(Arrays.asList("Quarry", "Granite"), titles(FavoritesHelper.getFavorites(app.getContentResolver(), db)));

        // Select Quarry and Granite, then Remove from favorites.
        list(favorites).getChildAt(1).findViewById(R.id.ripple).performLongClick();
        // The long click on Quarry started selection mode, and this click adds Granite, so the
        // remove action acts on both.
        list(favorites).getChildAt(2).findViewById(R.id.ripple).performClick();
        Start.actionMode(favorites).getMenu().performIdentifierAction(R.id.selection_remove_favorite, 0);
        Start.settle();
        // The action mode ends once its action has run.
        assertNull(Start.actionMode(favorites));
        assertTrue(FavoritesHelper.getFavorites(app.getContentResolver(), db).isEmpty());
        // An empty playlist keeps its header, now showing 0 songs, with a placeholder row in place
        // of songs.
        assertEquals(Arrays.asList("Favorites | Tracks | 0 songs", "No favorite songs"), Start.rows(list(favorites)));
        // A second of looper time lets the button's hide finish before its visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(View.VISIBLE, favorites.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void historyPlaylistsListPlaysAndDeletedSongsLeaveHistory() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tabs", "0:y;1:y;2:y;3:y;4:y;5:y").commit();
        File music = Start.copySamples(temp.newFolder("music"));
        Start.fillMediaStore(music);
        DatabaseHelper db = new DatabaseHelper(app);
        // Quarry is played twice and Granite once. Most played ranks Quarry (2) above Granite (1),
        // while Recently played puts Granite, the latest play, first.
        for (String title : new String[]{"Quarry", "Quarry", "Granite"}) {
            SongQuery.recordPlay(db, song(title));
            Thread.sleep(2);
        }
        launch(music);

        assertEquals(Arrays.asList("Most played | Tracks | 2 songs", "Quarry | Basalt | 0:06", "Granite | Basalt | 0:03"),
                Start.rows(list(openSmartPlaylist(2))));
        // Newly added, at position 3, lists all five library songs.
        assertEquals(Arrays.asList("Newly added | Tracks | 5 songs", "First Light | Aurora Lane | 0:05", "Granite | Basalt | 0:03",
                "Neon Road | Aurora Lane | 0:04", "Quarry | Basalt | 0:06", "Sunrise | Aurora Lane | 0:04"),
                Start.rows(list(openSmartPlaylist(3))));
        SmartPlaylistActivity recent = openSmartPlaylist(1);
        assertEquals(Arrays.asList("Recently played | Tracks | 2 songs", "Granite | Basalt | 0:03", "Quarry | Basalt | 0:06"),
                Start.rows(list(recent)));
        assertShufflePlays(recent, "Granite", "Quarry");

        // Row menu of Granite: Delete, confirmed: the file goes and so does its history entry.
        File granite = new File(song("Granite").path);
        list(recent).getChildAt(1).findViewById(R.id.button).performClick();
        // Delete asks first; the dialog's positive button confirms, and settle lets the deletion
        // and the list refresh run.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertFalse(granite.exists());
        // Only Quarry remains, both in the stored history and in the list, whose header drops to 1
        // song.
        assertEquals(Arrays.asList("Quarry"), titles(SongQuery.getPlayHistory(app.getContentResolver(), db)));
        assertEquals(Arrays.asList("Recently played | Tracks | 1 song", "Quarry | Basalt | 0:06"), Start.rows(list(recent)));
    }
}
