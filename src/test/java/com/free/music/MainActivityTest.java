/*
 * Robolectric tests of MainActivity over the sample library. They cover binding, the tabs
 * preference, the sort, view and show menus, the shuffle button, search, rescan, the sleep timer,
 * the drawer, back handling and launch intents. Each test goes through start, which fills the
 * media store, prepares MusicService, launches the activity and drains the permission request it
 * starts. The helpers act as a user would and then run the main looper, with frames stepping
 * scroll animations, so the assertions read settled views and stored preferences.
 */
package com.free.music;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.free.music.music.MusicService;
import com.free.music.view.SearchResultView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import unnamed.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Used only by the rescan test, which deletes a file and must leave samples/music alone.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ServiceController<MusicService> service;

    /**
     * A null intent gives a plain launch; otherwise the intent is delivered at launch. Sets the
     * service field the tests read.
     */
    private MainActivity start(File music, Intent intent) {
        Start.fillMediaStore(music);
        service = Start.prepareService();
        MainActivity a = intent == null ? Start.launch(service) : Start.launch(service, intent);
        // Emptying the started-activity queue means each later getNextStartedActivity sees only
        // what the test's own action started.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the permission request
        }
        return a;
    }

    private MainActivity start() {
        return start(new File("samples/music"), null);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward so delayed posts run, such as the 300 ms the
        // drawer waits before acting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Start.settle();
    }

    /** Runs the frames of a slide or scroll, as drawing the screen would. */
    private static void frames(View view) {
        // Thirty 20 ms steps, 600 ms in all, each followed by computeScroll, are enough for a tab
        // slide or a drawer close to finish.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            view.computeScroll();
        }
        Start.settle();
    }

    /** The user taps the tab with this title. */
    private static void tapTab(MainActivity a, String title) {
        TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tab text is a CharSequence, hence contentEquals; a title that matches no tab selects
            // nothing.
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        frames(a.findViewById(R.id.pager));
    }

    private static RecyclerView page(MainActivity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Several pages stay attached; the page on screen is the child whose left edge equals
            // the pager's scroll offset. Returns null while no page lines up with it.
            if (child.getLeft() == pager.getScrollX() && child.findViewById(R.id.recycler_view) != null) {
                return (RecyclerView) child.findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    /** Each row's title (or a header's text). */
    private static List<String> titles(RecyclerView list) {
        // Measures and lays the list out at 480 by 2000 pixels so its rows exist as children; only
        // rows that fit are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View title = row.findViewById(R.id.text1);
            // Header rows have no text1 and are TextViews themselves, so the search list reads
            // Songs, then song titles, then Albums, and so on.
            titles.add(String.valueOf(((TextView) (title != null ? title : row)).getText()));
        }
        return titles;
    }

    private static void tapRow(RecyclerView list, String title) {
        // The index into titles equals the child index, since both come from the same laid-out
        // children.
        int index = titles(list).indexOf(title);
        assertTrue("no row " + title, index >= 0);
        list.getChildAt(index).findViewById(R.id.ripple).performClick();
        Start.settle();
    }

    private static Menu menu(MainActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    private static Menu drawerMenu(MainActivity a) {
        return ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu();
    }

    /** Opens an overflow entry with a submenu (Sort, View) and picks an option. */
    private static void choose(MainActivity a, int menuId, int optionId) {
        // Opening the parent item first prepares its submenu, with the stored choice checked,
        // before an option is picked from it.
        menu(a).performIdentifierAction(menuId, 0);
        menu(a).findItem(menuId).getSubMenu().performIdentifierAction(optionId, 0);
        Start.settle();
    }

    private static void back(MainActivity a) {
        // Both key down and key up are sent, as a real press delivers them.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Start.settle();
    }

    @Test
    public void launchAsksForStorageThenBindsTheServiceAndTheDrawerShowsWhatPlays() {
        MainActivity a = start();
        assertEquals(1011, shadowOf(a).getLastRequestedPermission().requestCode);
        // Start.launch took the start of onStart; the grant starts it again while none is bound.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
        // The activity holds exactly the service instance the controller created.
        assertSame(service.get(), a.getMusicService());

        View header = ((NavigationView) a.findViewById(R.id.navigation_view)).getHeaderView(0);
        // Before anything plays, the header's artist line shows the version; after a song is
        // tapped it shows that song's artist and album.
        assertEquals("Ver. 1.0", ((TextView) header.findViewById(R.id.artist)).getText().toString());

        tapTab(a, "Songs");
        tapRow(page(a), "Quarry");
        assertEquals("Basalt", ((TextView) header.findViewById(R.id.artist)).getText().toString());
        assertEquals("Stone Songs", ((TextView) header.findViewById(R.id.album)).getText().toString());
    }

    @Test
    public void tabsFollowTheTabsPreferenceAndTheDrawerSwitchesBetweenThem() {
        // Each entry is a tab index and y or n, in display order: 4, 0, 2 and 5 are shown and 1
        // and 3 hidden, giving Songs, Albums, Folders, Playlists.
        prefs().edit().putString("tabs", "4:y;0:y;1:n;2:y;3:n;5:y").commit();
        MainActivity a = start();
        assertEquals(Arrays.asList("Songs", "Albums", "Folders", "Playlists"), Start.tabTitles(a));

        Menu drawer = drawerMenu(a);
        // The drawer items follow the same order, with R.id.queue in the Playlists position.
        assertEquals(Arrays.asList(R.id.song, R.id.album, R.id.folder, R.id.queue), Arrays.asList(
                drawer.getItem(0).getItemId(), drawer.getItem(1).getItemId(), drawer.getItem(2).getItemId(),
                drawer.getItem(3).getItemId()));
        assertTrue(drawer.findItem(R.id.song).isChecked());
        drawer.performIdentifierAction(R.id.folder, 0);
        // The drawer acts after a delay, so 300 ms pass before the pager is read; Folders is index
        // 2 in this order.
        idle(300);
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(drawer.findItem(R.id.folder).isChecked());

        tapTab(a, "Playlists");
        assertEquals(Arrays.asList("Favorites", "Recently played", "Most played", "Newly added"), titles(page(a)));
        tapRow(page(a), "Favorites");
        assertEquals(SmartPlaylistActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tabsChangedElsewhereAreRebuiltOnReturn() {
        MainActivity a = start();
        // The preference is changed while the activity runs; returnTo brings it back so it
        // rebuilds as Songs, Folders, Playlists.
        prefs().edit().putString("tabs", "4:y;2:y;0:n;1:n;3:n;5:y").commit();
        Start.returnTo(a);
        assertEquals(Arrays.asList("Songs", "Folders", "Playlists"), Start.tabTitles(a));
        assertEquals(Arrays.asList(R.id.song, R.id.folder, R.id.queue), Arrays.asList(drawerMenu(a).getItem(0).getItemId(),
                drawerMenu(a).getItem(1).getItemId(), drawerMenu(a).getItem(2).getItemId()));
        // The first page is now Songs with all five songs, and the shuffle button is shown.
        assertEquals(5, titles(page(a)).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.fab).getVisibility());
        tapTab(a, "Playlists");
        assertEquals("Favorites", titles(page(a)).get(0));
    }

    // A page whose view is made again gets back the list its fragment kept
    @Test
    public void tabsHiddenAndShownAgainListTheirItemsAgain() {
        MainActivity a = start();
        List<List<String>> before = new ArrayList<>();
        for (String tab : Arrays.asList("Albums", "Artists", "Genres")) {
            Start.selectTab(a, tab);
            before.add(Start.visibleRows(a));
        }
        // The first value shows only Folders and Songs, dropping the three recorded tabs. The
        // second shows every tab but Playlists, so those pages are made again.
        for (String tabs : Arrays.asList("2:y;4:y;0:n;1:n;3:n;5:n", "0:y;1:y;2:y;3:y;4:y;5:n")) {
            prefs().edit().putString("tabs", tabs).commit();
            Start.returnTo(a);
        }
        List<List<String>> after = new ArrayList<>();
        for (String tab : Arrays.asList("Albums", "Artists", "Genres")) {
            Start.selectTab(a, tab);
            after.add(Start.visibleRows(a));
        }
        // Artists must have had rows, or equal empty lists would pass.
        assertFalse(before.get(1).isEmpty());
        assertEquals(before, after);
    }

    @Test
    public void sortAndViewChoicesAreSavedAndReloadThePage() {
        MainActivity a = start();
        tapTab(a, "Songs");
        // Sorting songs by artist stores 2 in songSort and puts the Aurora Lane songs before those
        // by Basalt.
        choose(a, R.id.menu_sort, R.id.sort_artist);
        assertEquals(2, prefs().getInt("songSort", 0));
        assertEquals(Arrays.asList("Sunrise", "First Light", "Neon Road", "Granite", "Quarry"), titles(page(a)));

        tapTab(a, "Albums");
        choose(a, R.id.menu_sort, R.id.sort_release);
        // Albums have their own keys: albumMSort 2 for release order, and albumShow 1 for the list
        // view, which replaces the grid layout manager.
        assertEquals(2, prefs().getInt("albumMSort", 0));
        choose(a, R.id.menu_view, R.id.show_list);
        assertEquals(1, prefs().getInt("albumShow", 0));
        assertFalse(page(a).getLayoutManager() instanceof GridLayoutManager);

        tapTab(a, "Folders");
        // Flat, Folders lists the album folders; hierarchy view, stored as 1, starts at the top
        // folders aurora_lane and basalt; file sort stores 4.
        assertEquals(Arrays.asList("morning_lights", "night_drive", "stone_songs"), titles(page(a)));
        choose(a, R.id.menu_view, R.id.show_hierarchy);
        assertEquals(1, prefs().getInt("folderShow", 0));
        assertEquals(Arrays.asList("aurora_lane", "basalt"), titles(page(a)));
        choose(a, R.id.menu_sort, R.id.sort_file);
        assertEquals(4, prefs().getInt("folderSort", 0));

        tapTab(a, "Artists");
        menu(a).performIdentifierAction(R.id.menu_show, 0);
        // On Artists the show choices sit in a popup window, found as the application's latest
        // popup window.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.show_list).performClick();
        Start.settle();
        assertEquals(1, prefs().getInt("artistShow", 0));
        assertFalse(page(a).getLayoutManager() instanceof GridLayoutManager);
        menu(a).performIdentifierAction(R.id.menu_show, 0);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.show_album_artist).performClick();
        // The album-artist choice is stored as the string albumArtist in showOptions, where artist
        // is the default read here.
        assertEquals("albumArtist", prefs().getString("showOptions", "artist"));
    }

    @Test
    public void menuOffersSortViewAndShowWhereTheyApplyAndChecksTheStoredChoice() {
        // Stored before launch, so the checked sort option on Songs and the list layout on Albums
        // come only from preferences.
        prefs().edit().putInt("songSort", 3).putInt("albumShow", 1).commit();
        MainActivity a = start();
        String[] tabs = {"Albums", "Artists", "Folders", "Genres", "Songs"};
        // The expected visible items for each tab, in the same order as tabs; Genres shows none of
        // the three.
        String[] shown = {"sort view", "show", "view", "", "sort"};
        for (int i = 0; i < tabs.length; i++) {
            tapTab(a, tabs[i]);
            Menu menu = menu(a);
            String visible = (menu.findItem(R.id.menu_sort).isVisible() ? "sort " : "")
                    + (menu.findItem(R.id.menu_view).isVisible() ? "view " : "")
                    + (menu.findItem(R.id.menu_show).isVisible() ? "show" : "");
            assertEquals(tabs[i], shown[i], visible.trim());
        }
        // Songs is the last tab visited, and songSort 3 checks sort_folder.
        menu(a).performIdentifierAction(R.id.menu_sort, 0);
        assertTrue(menu(a).findItem(R.id.menu_sort).getSubMenu().findItem(R.id.sort_folder).isChecked());
        tapTab(a, "Albums");
        menu(a).performIdentifierAction(R.id.menu_view, 0);
        assertTrue(menu(a).findItem(R.id.menu_view).getSubMenu().findItem(R.id.show_list).isChecked());
        assertFalse(page(a).getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void shuffleButtonPlaysSongsOrAFolderShuffledAndHidesOnOtherTabs() {
        MainActivity a = start();
        FloatingActionButton fab = (FloatingActionButton) a.findViewById(R.id.fab);
        // The first tab is Albums, where the button is hidden.
        assertNotEquals(View.VISIBLE, fab.getVisibility());
        tapTab(a, "Songs");
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Start.settle();
        assertTrue(service.get().isShuffle());
        // The whole library of five songs is queued, with a shuffle order of the same length.
        assertEquals(5, service.get().getQueue().size());
        assertEquals(5, service.get().getShuffleOrder().length);

        tapTab(a, "Genres");
        assertNotEquals(View.VISIBLE, fab.getVisibility());
        tapTab(a, "Folders");
        assertEquals(View.VISIBLE, fab.getVisibility());
        // Inside stone_songs the button plays only that folder's songs, in any order, hence the
        // sort.
        tapRow(page(a), "stone_songs");
        fab.performClick();
        Start.settle();
        List<String> queue = Start.titles(service.get().getQueue());
        queue.sort(null);
        assertEquals(Arrays.asList("Granite", "Quarry"), queue);
    }

    @Test
    public void searchShowsMatchingSongsAlbumsAndArtistsAndClosingHidesIt() {
        MainActivity a = start();
        MenuItem search = menu(a).findItem(R.id.menu_search);
        search.expandActionView();
        SearchResultView overlay = (SearchResultView) a.findViewById(R.id.search_result);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ((android.support.v7.widget.SearchView) search.getActionView()).setQuery("ne", false);
        // Results appear without submitting and are grouped under Songs, Albums and Artists
        // headers.
        Start.settle();
        RecyclerView list = (RecyclerView) overlay.getChildAt(0);
        assertEquals(Arrays.asList("Songs", "First Light", "Granite", "Neon Road", "Quarry", "Sunrise",
                "Albums", "Stone Songs", "Artists", "Aurora Lane"), titles(list));

        tapRow(list, "Quarry");
        MusicService s = service.get();
        // A song result becomes the current queue entry, while album and artist results start
        // their screens.
        assertEquals("Quarry", s.getQueue().get(s.getQueuePosition()).title);
        tapRow(list, "Stone Songs");
        assertEquals(AlbumActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tapRow(list, "Aurora Lane");
        assertEquals(ArtistActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        search.collapseActionView();
        // Collapsing sets the overlay to INVISIBLE, not GONE, and the pager shows again.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pager).getVisibility());
    }

    @Test
    @Config(shadows = ShadowMediaScanner.class)
    public void rescanDropsAGoneSongAndReloadsThePage() throws Exception {
        File music = temp.newFolder("music");
        Path from = new File("samples/music").toPath();
        // Files.walk yields each folder before its contents, so Files.copy creates folders before
        // their files are copied in. The root maps to music, which already exists, hence the
        // exists check.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path to = music.toPath().resolve(from.relativize(path).toString());
                if (!Files.exists(to)) {
                    Files.copy(path, to);
                }
            }
        }
        MainActivity a = start(music, null);
        tapTab(a, "Songs");
        // Quarry leaves the disk after the list has loaded, so only the rescan can drop it.
        assertTrue(new File(music, "basalt/stone_songs/02_quarry.mp3").delete());

        menu(a).performIdentifierAction(R.id.menu_rescan, 0);
        Start.settle();
        // The dialog the rescan showed is closed once settled, and the page reloads without
        // Quarry.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("First Light", "Granite", "Neon Road", "Sunrise"), titles(page(a)));
    }

    @Test
    public void sleepTimerDialogSetsAndTurnsOffTheServiceTimer() {
        MainActivity a = start();
        menu(a).performIdentifierAction(R.id.menu_timer, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 2, 2); // 30 minutes
        long left = service.get().getSleepTimerRemaining();
        // Some time passes between the tap and the read, so the remaining time must be above 29
        // minutes and at most 30.
        assertTrue(String.valueOf(left), left > 29 * 60000 && left <= 30 * 60000);

        menu(a).performIdentifierAction(R.id.menu_timer, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Start.settle();
        // The neutral button turns the timer off, which the service reports as -1.
        assertEquals(-1, service.get().getSleepTimerRemaining());
    }

    @Test
    public void drawerOpensQueuePlaylistsEqualizerAndSettingsAfterItCloses() {
        MainActivity a = start();
        int[] items = {R.id.queue, R.id.playlist, R.id.equalizer, R.id.settings};
        Class<?>[] screens = {QueueActivity.class, PlaylistsActivity.class, EQActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            drawerMenu(a).performIdentifierAction(items[i], 0);
            // Nothing starts at the tap; the screen starts only after the 300 ms the drawer takes
            // to close.
            assertNull(shadowOf(a).getNextStartedActivity());
            idle(300);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backClosesTheDrawerThenTheSearchThenAsksAndThenExits() {
        MainActivity a = start();
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // Opened without animation so it is fully open before back; the close is animated, hence
        // frames.
        drawer.openDrawer(Gravity.LEFT, false);
        back(a);
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        MenuItem search = menu(a).findItem(R.id.menu_search);
        search.expandActionView();
        // This back collapses the search and shows no toast.
        back(a);
        assertFalse(search.isActionViewExpanded());
        assertNull(ShadowToast.getTextOfLatestToast());

        back(a);
        // With nothing left to close, back shows the exit toast and keeps the activity, and a
        // second back right after finishes it.
        assertEquals(a.getString(R.string.exit_desc), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aSecondBackAfterTwoSecondsAsksAgainInsteadOfExiting() throws InterruptedException {
        MainActivity a = start();
        back(a);
        Thread.sleep(2100); // the window is measured on the wall clock
        // Past the two-second window this counts as a first press again: a second toast and no
        // exit.
        back(a);
        assertFalse(a.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void playFromSearchIsHandedToTheServiceOnceBound() {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(SearchManager.QUERY, "quarry");
        start(new File("samples/music"), intent);
        // The search text quarry leaves exactly Quarry queued.
        assertEquals(Arrays.asList("Quarry"), Start.titles(service.get().getQueue()));
    }

    @Test
    public void navigationItemIdExtraSelectsItsTab() {
        MainActivity a = start(new File("samples/music"), new Intent().putExtra("navigationItemId", R.id.genre));
        // R.id.genre selects the Genres tab, index 3 in the default order, and checks its drawer
        // item.
        assertEquals(3, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(drawerMenu(a).findItem(R.id.genre).isChecked());
    }
}
