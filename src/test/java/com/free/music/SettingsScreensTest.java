/*
 * Tests the settings screen that the drawer opens, under Robolectric, together with the screens
 * and dialogs it opens. Preferences are found by title in the PreferenceFragment's ListView and
 * tapped through performItemClick. Results are checked in the default SharedPreferences, in row
 * enabled state, in started intents and broadcasts, and in the MusicService and MainActivity that
 * stay alive behind the settings screen. The samples are copied into the external storage Music
 * folder so the folder dialogs have real directories to browse, and Bluetooth is reported as a
 * system feature before anything launches.
 */
package com.free.music;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.free.music.music.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.R;
import unnamed.ThemeUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The settings screen as the drawer opens it, and the screens and dialogs it opens
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Preferences are read from the same default SharedPreferences the settings screen writes, so
     * asserts see each tap at once.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private File music;
    private ServiceController<MusicService> service;
    private MainActivity main;
    private ActivityController<SettingsActivity> settings;

    @Before
    public void openSettings() throws Exception {
        // The samples live under external storage so the exclude dialog can walk from Music into
        // its sample subfolders.
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        Start.fillMediaStore(Start.copySamples(music));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        service = Start.prepareService();
        main = Start.launch(service);
        // The settings activity is built from the intent that the drawer item started, and it
        // stays open for the whole test.
        settings = Robolectric.buildActivity(SettingsActivity.class, Start.openDrawerItem(main, R.id.settings)).setup();
        Start.settle();
    }

    private ListView preferenceList() {
        // The list is looked up again on every call rather than cached, because a tap can rebuild
        // the preference rows (see Send Bug Report).
        PreferenceFragment fragment = (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.settings_fragment);
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // A row's title is the Preference title. Categories are Preference objects too, so
        // headings such as "General settings" appear in the list.
        for (int i = 0; i < preferenceList().getCount(); i++) {
            titles.add(String.valueOf(((Preference) preferenceList().getItemAtPosition(i)).getTitle()));
        }
        return titles;
    }

    // The row (a preference, or an item of a dialog's list) showing the text.
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Preferences compare by title, and any other item, such as a dialog list's string,
            // compares by its own equals. The first match wins.
            if (text.equals(item instanceof Preference ? String.valueOf(((Preference) item).getTitle()) : item)) {
                return i;
            }
        }
        // Fails the test with the missing text rather than returning -1, which would click a wrong
        // row.
        throw new AssertionError("no row " + text);
    }

    private static void tap(ListView list, String text) {
        int i = position(list, text);
        // The row position is also passed as the item id.
        list.performItemClick(null, i, i);
        Start.settle();
    }

    private Preference row(String title) {
        return (Preference) preferenceList().getItemAtPosition(position(preferenceList(), title));
    }

    private void tap(String title) {
        tap(preferenceList(), title);
    }

    /**
     * Depth-first search that can return the root itself. It returns the first view of the type
     * found, or null if none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static <T extends View> T inDialog(Class<T> type) {
        // Searches the newest dialog's whole window, because these dialogs put their list or
        // RecyclerView inside a custom layout.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    private static void clickButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Only AlertDialog buttons can be clicked here. which is one of the DialogInterface BUTTON
        // constants.
        Start.settle();
    }

    private Intent nextStarted() {
        // Each call removes the newest started activity from the shadow's record, so every tap is
        // matched with its own intent.
        return shadowOf(settings.get()).getNextStartedActivity();
    }

    @Test
    public void everyPreferenceIsShownSavedAndActedOn() {
        assertEquals(Arrays.asList("General settings", "Exclude folder", "View settings", "Change tabs", "Artwork settings",
                "Show artwork", "Download artwork", "Download over Wi-Fi only", "Lock screen artwork", "Playback settings",
                "Gapless playback", "Keep shuffle", "Disable car autoplay", "Scrobbling", "Look & feel", "Theme", "About",
                "Version", "Developer", "Send feedback", "Music Video Discovery"), titles());
        // A playing song has the next one prepared for gapless playback until the switch turns it off.
        Start.selectTab(main, "Songs");
        // Playback has to be running so the "nextPlayer" field on the service's "playback" object
        // can be seen set and then cleared.
        Start.visibleList(main).getChildAt(0).findViewById(R.id.ripple).performClick();
        Start.settle();
        Object player = ReflectionHelpers.getField(service.get(), "playback");
        assertTrue(ReflectionHelpers.getField(player, "nextPlayer") != null);
        // Each tap flips a switch, so the three that start on end off and Disable car autoplay
        // ends on. Turning gapless off clears the prepared next player while the song plays.
        for (String title : new String[]{"Download over Wi-Fi only", "Lock screen artwork", "Gapless playback", "Disable car autoplay"}) {
            tap(title);
        }
        assertFalse(prefs.getBoolean("downloadWiFi", true));
        assertFalse(prefs.getBoolean("lockScreenArtwork", true));
        assertFalse(prefs.getBoolean("gaplessPlayback", true));
        assertEquals(null, ReflectionHelpers.getField(player, "nextPlayer"));
        assertTrue(prefs.getBoolean("disableAutoplay", false));
        assertTrue(row("Download over Wi-Fi only").isEnabled());
        // Download over Wi-Fi only depends on Download artwork, and Download artwork and Lock
        // screen artwork depend on Show artwork. Turning a parent off disables its children.
        tap("Download artwork");
        assertFalse(prefs.getBoolean("downloadArtwork", true));
        assertFalse(row("Download over Wi-Fi only").isEnabled());
        tap("Show artwork");
        assertFalse(prefs.getBoolean("showArtwork", true));
        assertFalse(row("Download artwork").isEnabled());
        assertFalse(row("Lock screen artwork").isEnabled());

        // Each of the About rows below starts an activity whose data address is checked.
        tap("Version");
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());
        tap("Send feedback");
        assertEquals("http://facebook.com", nextStarted().getDataString());
        tap("Music Video Discovery");
        assertTrue(nextStarted().getDataString().startsWith("market://details?id=com.rhmsoft.tube"));
    }

    @Test
    public void sixKeepShuffleChangesUnlockTheBugReport() {
        // Keep shuffle starts on, so five taps leave it off. The sixth tap turns it on and also
        // adds Send Bug Report in place of the last About row.
        for (int i = 0; i < 5; i++) {
            tap("Keep shuffle");
        }
        assertFalse(prefs.getBoolean("keepShuffle", true));
        assertFalse(titles().contains("Send Bug Report"));
        tap("Keep shuffle");
        assertTrue(prefs.getBoolean("keepShuffle", false));
        assertTrue(titles().contains("Send Bug Report"));
        assertFalse(titles().contains("Music Video Discovery"));
    }

    @Test
    public void excludedFoldersAreListedAddedAndRemoved() {
        tap("Exclude folder");
        // Built straight from the intent the tap started, so it gets the extras the settings
        // screen set.
        ExcludeActivity exclude = Robolectric.buildActivity(ExcludeActivity.class, nextStarted()).setup().get();
        ListView folders = (ListView) exclude.findViewById(R.id.list_view);
        assertEquals(0, folders.getCount());

        exclude.findViewById(R.id.fab).performClick();
        // The folder dialog is walked from Music down to aurora_lane, and the positive button
        // stores that folder's absolute path.
        tap(inDialog(ListView.class), "Music");
        tap(inDialog(ListView.class), "aurora_lane");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        String aurora = new File(music, "aurora_lane").getAbsolutePath();
        assertEquals(aurora, folders.getItemAtPosition(0));
        // Songs under it leave the lists the main screen builds.
        MainActivity relaunched = Start.launch(service);
        Start.selectTab(relaunched, "Songs");
        assertEquals(Arrays.asList("Granite | Basalt | 0:03", "Quarry | Basalt | 0:06"), Start.visibleRows(relaunched));

        // A row view is built straight from the adapter because the ListView is not laid out here.
        // Its remove button deletes the folder, and a new launch shows all five songs again.
        folders.getAdapter().getView(0, null, folders).findViewById(R.id.remove).performClick();
        assertEquals(0, folders.getCount());
        relaunched = Start.launch(service);
        Start.selectTab(relaunched, "Songs");
        assertEquals(5, Start.visibleRows(relaunched).size());
    }

    // Drags the row by its handle up over the rows above it, as a finger does.
    private static void dragUp(RecyclerView list, int from, int rows) {
        // Lays out the rows first so the row and handle positions used below are real.
        Start.rows(list);
        View row = list.getChildAt(from), handle = row.findViewById(R.id.drag_handle);
        float x = handle.getLeft() + 1, y = row.getTop() + handle.getTop() + 1;
        // The finger moves up half a row per step, and each step is laid out before the next. For
        // from 4 and rows 4, that is nine moves ending 4.5 rows above the start, which puts the
        // row on top.
        int step = row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 2 * rows + 1; i++) {
            // Move times are 20 ms apart from the down time, and the up comes at 1000 ms.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y - i * step, 0));
            Start.rows(list);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - (2 * rows + 1) * step, 0));
        Start.settle();
    }

    @Test
    public void tabsAreReorderedShownAndHiddenForTheMainScreen() {
        tap("Change tabs");
        RecyclerView tabs = inDialog(RecyclerView.class);
        // Indices follow this starting order: Albums 0, Artists 1, Folders 2, Genres 3, Songs 4,
        // Playlists 5.
        assertEquals(Arrays.asList("Albums", "Artists", "Folders", "Genres", "Songs", "Playlists"), Start.rows(tabs));
        tabs.getChildAt(0).findViewById(R.id.checkbox).performClick();
        tabs.getChildAt(5).findViewById(R.id.checkbox).performClick();
        dragUp(tabs, 4, 4);
        assertEquals("Songs", Start.rows(tabs).get(0));
        clickButton(DialogInterface.BUTTON_POSITIVE);

        // Stored as index:y or index:n per tab, joined by semicolons in display order. Songs (4)
        // is first after the drag and Albums (0) is off.
        assertEquals("4:y;0:n;1:y;2:y;3:y;5:y", prefs.getString("tabs", null));
        MainActivity relaunched = Start.launch(service);
        assertEquals(Arrays.asList("Songs", "Artists", "Folders", "Genres", "Playlists"), Start.tabTitles(relaunched));
    }

    // The main screen keeps one tab
    @Test
    public void theLastCheckedTabStaysCheckedAndTheMainScreenShowsIt() {
        tap("Change tabs");
        RecyclerView tabs = inDialog(RecyclerView.class);
        Start.rows(tabs);
        for (int i = 0; i < 5; i++) {
            tabs.getChildAt(i).findViewById(R.id.checkbox).performClick();
        }
        // With Songs the last tab still checked after rows 0 to 3 are cleared, its click is
        // refused and the box stays checked. The stored "5:n" shows Playlists was already off.
        assertTrue(((CheckBox) tabs.getChildAt(4).findViewById(R.id.checkbox)).isChecked());
        clickButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals("0:n;1:n;2:n;3:n;4:y;5:n", prefs.getString("tabs", null));
        // Returning to the existing MainActivity, rather than relaunching it, checks that the open
        // screen picks up the saved tabs.
        Start.returnTo(main);
        assertEquals(Arrays.asList("Songs"), Start.tabTitles(main));
        assertEquals(5, Start.visibleRows(main).size());
    }

    @Test
    public void chosenThemeRecreatesTheOpenScreens() {
        // Light is the starting theme, and picking Dark recreates the settings screen in the dark
        // theme.
        assertTrue(ThemeUtils.isLightTheme(settings.get()));
        tap("Theme");
        tap(inDialog(ListView.class), "Dark");
        Start.settle();
        assertEquals("dark", prefs.getString("theme", null));
        assertFalse(ThemeUtils.isLightTheme(settings.get()));

        Intent again = main.getIntent();
        // MainActivity restarts itself with its own intent (filterEquals compares action, data,
        // type, component and categories) and finishes, because the theme changed while it was
        // behind settings.
        main.recreateIfThemeChanged();
        Start.settle();
        assertTrue(shadowOf(main).getNextStartedActivity().filterEquals(again));
        assertTrue(main.isFinishing());
    }

    @Test
    public void scrobblerSendsWhereTheDialogSays() {
        tap("Scrobbling");
        // The choice is stored as a preference value, and the service then broadcasts track
        // changes in that scrobbler's format.
        tap(inDialog(ListView.class), "Last.fm");
        assertEquals("last.fm", prefs.getString("scrobble", null));
        Start.selectTab(main, "Songs");
        Start.visibleList(main).getChildAt(0).findViewById(R.id.ripple).performClick();
        Start.settle();
        assertEquals("First Light", lastBroadcast("fm.last.android.metachanged").getStringExtra("track"));

        tap("Scrobbling");
        tap(inDialog(ListView.class), "Simple Last.fm Scrobbler");
        assertEquals("simple.last.fm", prefs.getString("scrobble", null));
        // The pause command is delivered with start id 2. Its state broadcast is in the format of
        // the scrobbler chosen second.
        service.withIntent(new Intent("com.free.music.cmd").putExtra("command", "pause")).startCommand(0, 2);
        Start.settle();
        assertEquals(2, lastBroadcast("com.adam.aslfms.notify.playstatechanged").getIntExtra("state", -1));
    }

    /**
     * Returns the newest recorded broadcast with the action, or null when none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) last = intent;
        }
        return last;
    }
}
