/*
 * Tests the Playlists screen and the Queue screen that the main screen's drawer opens, running
 * under Robolectric against a real MusicService. setUp only fills the media store, so each test
 * can first seed playlists, favorites and play counts through AlbumResolver, FavoritesHelper and
 * SongQuery. Only then does launch() start the service and the main screen, which read that data
 * as they start. Rows are reached through row(), which forces a layout first, and every outcome is
 * checked against the service's queue and queue position or the stored playlists and favorites.
 * The song fixtures song() and list() come from DetailScreensTest.
 */
package com.free.music;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.free.music.model.Playlist;
import com.free.music.model.Song;
import com.free.music.music.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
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
import unnamed.TouchCallback;

import static com.free.music.DetailScreensTest.list;
import static com.free.music.DetailScreensTest.song;
import static com.free.music.Start.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's Playlists and Queue screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsQueueTest {

    /**
     * Application context whose content resolver holds the seeded media store and playlists.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> service;
    private MainActivity main;

    @Before
    public void setUp() {
        Start.fillMediaStore(new File("samples/music"));
    }

    /**
     * Kept apart from setUp so data written before launch() is already present when the screens
     * first query it.
     */
    private void launch() {
        service = Start.prepareService();
        main = Start.launch(service);
    }

    /** Picks a drawer item on the main screen and opens the screen the app asked for. */
    private <T extends Activity> T openFromDrawer(int item, Class<T> type) {
        // Start.openDrawerItem returns the intent that the app started. The assert checks that the
        // drawer item targets the expected screen before that intent is used to open it.
        Intent intent = Start.openDrawerItem(main, item);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Start.open(type, intent, service);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out. The list
        // is therefore measured and laid out at an exact 480 by 2000 size first, which is tall
        // enough for the rows these tests reach.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Titles of the service's current queue, in queue order, so asserts can compare it with plain
     * string lists.
     */
    private List<String> queue() {
        return titles(service.get().getQueue());
    }

    @Test
    public void playlistsScreenHasFiveTabsOpensUserPlaylistsAndShufflesTheOthers() {
        // Seeds one user playlist of two songs, one favorite (Granite) and one recorded play (Neon
        // Road). Those are exactly what tabs 0 to 3 are expected to show.
        long id = AlbumResolver.createPlaylist(app.getContentResolver(), "Road Trip");
        AlbumResolver.addToPlaylist(app.getContentResolver(), Arrays.asList(song("Quarry"), song("Sunrise")), id);
        DatabaseHelper db = new DatabaseHelper(app);
        FavoritesHelper.addFavorite(db, song("Granite").path);
        SongQuery.recordPlay(db, song("Neon Road"));
        launch();
        PlaylistsActivity playlists = openFromDrawer(R.id.playlist, PlaylistsActivity.class);

        TabLayout tabs = (TabLayout) playlists.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(Arrays.asList("Playlists", "Favorites", "Most played", "Recently played", "Newly added"), titles);
        ViewPager pager = (ViewPager) playlists.findViewById(R.id.pager);
        // Child 0 of the pager is the first tab's page, which is read before any page change.
        RecyclerView playlistList = (RecyclerView) pager.getChildAt(0).findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList("Road Trip | 2 songs"), Start.rows(playlistList));

        // Tab 0: the shuffle button does nothing; tapping the playlist opens its songs, and a song plays them.
        playlists.findViewById(R.id.fab).performClick();
        // The shuffle button on tab 0 leaves the queue empty, which shows it does not act on user
        // playlists.
        assertTrue(service.get().getQueue().isEmpty());
        row(playlistList, 0).findViewById(R.id.ripple).performClick();
        Intent intent = shadowOf(playlists).getNextStartedActivity();
        assertEquals(PlaylistActivity.class.getName(), intent.getComponent().getClassName());
        PlaylistActivity roadTrip = Start.open(PlaylistActivity.class, intent, service);
        Start.settle();
        assertEquals(Arrays.asList("Quarry | Basalt | 0:06", "Sunrise | Aurora Lane | 0:04"), Start.rows(list(roadTrip)));
        // Tapping row 1 (Sunrise) queues the whole playlist, Quarry then Sunrise, and plays from
        // position 1.
        row(list(roadTrip), 1).findViewById(R.id.ripple).performClick();
        Start.settle();
        assertEquals(Arrays.asList("Quarry", "Sunrise"), queue());
        assertEquals(1, service.get().getQueuePosition());
        assertEquals(PlaybackModeUtils.STATE_PLAYING, service.get().getState());

        // Tabs 1-4: the shuffle button plays that tab's songs.
        String[][] expected = {{"Granite"}, {"Neon Road"}, {"Neon Road"}, {"First Light", "Granite", "Neon Road", "Quarry", "Sunrise"}};
        // Shuffle order is random, so each queue is sorted before comparing. Neon Road appears for
        // both Most played and Recently played because it has the only recorded play, and Newly
        // added holds all five samples.
        for (int tab = 1; tab <= 4; tab++) {
            pager.setCurrentItem(tab, false);
            Start.settle();
            playlists.findViewById(R.id.fab).performClick();
            Start.settle();
            List<String> queue = queue();
            Collections.sort(queue);
            assertEquals("tab " + tab, Arrays.asList(expected[tab - 1]), queue);
        }

        // Selecting a favorite starts the action mode; a page change ends it.
        pager.setCurrentItem(1, false);
        // After a page change, the favorites page is looked up again through the pager and laid
        // out with Start.rows before its row is long-pressed.
        Start.settle();
        RecyclerView favorites = (RecyclerView) pager.getChildAt(1).findViewById(R.id.recycler_view);
        Start.rows(favorites);
        row(favorites, 0).findViewById(R.id.ripple).performLongClick();
        assertNotNull(Start.actionMode(playlists));
        pager.setCurrentItem(2, false);
        Start.settle();
        assertNull(Start.actionMode(playlists));
    }

    /** Plays the Songs tab from Quarry, optionally makes the queue three times as long, opens the queue. */
    private QueueActivity openQueue(boolean longQueue) {
        launch();
        Start.selectTab(main, "Songs");
        // In title order Quarry is row 3, so the queue is all five songs with position 3.
        row(Start.visibleList(main), 3).findViewById(R.id.ripple).performClick();
        Start.settle();
        // The queue is copied before the loop, because adding a live list to itself would add
        // whatever it had grown to. Two additions make 15 songs, with the playing song still at
        // position 3.
        List<Song> songs = new ArrayList<>(service.get().getQueue());
        for (int i = 0; longQueue && i < 2; i++) {
            service.get().addToQueue(songs);
        }
        // Opened only after the queue is built, so the screen shows its final length.
        return openFromDrawer(R.id.queue, QueueActivity.class);
    }

    @Test
    public void queueShowsThePlayingSongTapPlaysOrTogglesAndDragReorders() {
        QueueActivity queue = openQueue(true);
        RecyclerView list = list(queue);
        // With the playing song at position 3, the list opens scrolled so that row 2 is the first
        // one visible.
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        List<String> rows = Start.rows(list);
        assertEquals(15, rows.size());
        assertEquals("First Light | Aurora Lane | 0:05", rows.get(0));

        // The playing song toggles pause and play; another song plays from there.
        row(list, 3).findViewById(R.id.ripple).performClick();
        assertEquals(PlaybackModeUtils.STATE_PAUSED, service.get().getState());
        row(list, 3).findViewById(R.id.ripple).performClick();
        assertEquals(PlaybackModeUtils.STATE_PLAYING, service.get().getState());
        row(list, 1).findViewById(R.id.ripple).performClick();
        Start.settle();
        assertEquals(1, service.get().getQueuePosition());
        assertEquals(PlaybackModeUtils.STATE_PLAYING, service.get().getState());

        // Dragging the playing Granite down three rows, a row at a time as the touch helper moves it.
        for (int position = 1; position < 4; position++) {
            ((TouchCallback.ItemMoveListener) list.getAdapter()).onItemMove(position, position + 1);
        }
        // The three single-row moves 1→2, 2→3 and 3→4 carry Granite from position 1 to 4. The
        // service's position follows the playing song to 4 and playback does not stop.
        Start.settle();
        assertEquals(Arrays.asList("First Light", "Neon Road", "Quarry", "Sunrise", "Granite"), queue().subList(0, 5));
        assertEquals(4, service.get().getQueuePosition());
        assertEquals(PlaybackModeUtils.STATE_PLAYING, service.get().getState());
        assertEquals("Granite | Basalt | 0:03", Start.rows(list).get(4));
    }

    @Test
    public void queueRemovesSongsActsOnSelectionClearsAndSavesAsPlaylist() {
        QueueActivity queue = openQueue(false);
        RecyclerView list = list(queue);

        // Row menu: Remove from queue (First Light, before the playing Quarry).
        row(list, 0).findViewById(R.id.button).performClick();
        // The popup from row 0's menu button is fetched through the shadow and its item is fired
        // directly.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_remove_queue, 0);
        Start.settle();
        assertEquals(Arrays.asList("Granite", "Neon Road", "Quarry", "Sunrise"), queue());
        // Removing a song before the playing Quarry moves Quarry's index from 3 down to 2.
        assertEquals(2, service.get().getQueuePosition());
        assertEquals(4, Start.rows(list).size());

        // Select Granite and Neon Road: Add to favorites, then Add to playlist, then Remove.
        DatabaseHelper db = new DatabaseHelper(app);
        // Road Trip is created after the queue screen opened, so it can only reach the screen
        // through the add-to-playlist dialog.
        long id = AlbumResolver.createPlaylist(app.getContentResolver(), "Road Trip");
        for (int action : new int[]{R.id.selection_add_favorite, R.id.selection_add_playlist, R.id.selection_remove_queue}) {
            // A long press starts selection on row 0 and a plain click then adds row 1, so each
            // action runs on Granite and Neon Road. Every action ends the action mode, which is
            // why the loop starts it again each time.
            row(list, 0).findViewById(R.id.ripple).performLongClick();
            row(list, 1).findViewById(R.id.ripple).performClick();
            Start.actionMode(queue).getMenu().performIdentifierAction(action, 0);
            Start.settle();
            assertNull(Start.actionMode(queue));
            if (action == R.id.selection_add_playlist) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                // The dialog's list item at position 1 is picked. The asserts below show that this
                // adds the selection to Road Trip.
                dialog.getListView().performItemClick(null, 1, 1);
            }
        }
        List<String> favorites = titles(FavoritesHelper.getFavorites(app.getContentResolver(), db));
        Collections.sort(favorites);
        assertEquals(Arrays.asList("Granite", "Neon Road"), favorites);
        Playlist roadTrip = AlbumResolver.getPlaylists(app.getContentResolver()).get(0);
        assertEquals(Arrays.asList("Granite", "Neon Road"), titles(AlbumResolver.getPlaylistSongs(app.getContentResolver(), roadTrip)));
        assertEquals(Arrays.asList("Quarry", "Sunrise"), queue());
        // With Granite and Neon Road removed, Quarry is first, so the position drops from 2 to 0.
        assertEquals(0, service.get().getQueuePosition());
        assertEquals(Arrays.asList("Quarry | Basalt | 0:06", "Sunrise | Aurora Lane | 0:04"), Start.rows(list));

        // Overflow: Save as playlist (named in a dialog), then Clear queue.
        shadowOf(queue).clickMenuItem(R.id.menu_save_as_playlist);
        // The name field is read by reflection from the dialog's "input" field, because it is not
        // reachable through the dialog's public methods.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ReflectionHelpers.getField(dialog, "input")).setText("Evening");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertEquals("2 songs added to Evening", ShadowToast.getTextOfLatestToast());
        // The asserts expect the new Evening playlist to come first in getPlaylists, ahead of Road
        // Trip.
        Playlist evening = AlbumResolver.getPlaylists(app.getContentResolver()).get(0);
        assertEquals("Evening", evening.name);
        assertEquals(queue(), titles(AlbumResolver.getPlaylistSongs(app.getContentResolver(), evening)));

        shadowOf(queue).clickMenuItem(R.id.menu_clear_queue);
        Start.settle();
        // Clearing the queue keeps the playing Quarry.
        assertEquals(Arrays.asList("Quarry"), queue());
        assertEquals(Arrays.asList("Quarry | Basalt | 0:06"), Start.rows(list));
    }
}
