/*
 * Plays the host's side for tests. These helpers fill MediaStoreProvider and ShadowMediaPlayer
 * from a music folder, wire one MusicService instance for both binding and starting, launch
 * screens, and read back what tabs and lists show. The usual order is fillMediaStore, then
 * prepareService, then launch, because the activity binds to the service during setup and its
 * loads query the provider. After any action that starts background work, settle drains the
 * AsyncTask pool and the main looper before the screen is read. Screens are read by laying each
 * RecyclerView out at 480x2000 pixels and flattening every row into the texts of its visible,
 * non-empty TextViews.
 */
package com.free.music;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.free.music.model.Song;
import com.free.music.music.MusicService;
import com.free.music.stub.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import unnamed.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, which plays Android's part, and prints what the screen shows:
 * {@code mvn -q -B test -Dtest=Start [-Dmusic.folder=DIR]}. It does the host's part only: the
 * media store is filled from a folder of audio files, storage permission is granted as a user
 * would, MediaPlayer learns each file's duration, MainActivity is launched by its launcher intent
 * and MusicService is started and bound when the activity asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Both permissions are granted together, and launch answers with one GRANTED entry per
     * element, so that array and this one must stay the same length.
     */
    static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Fills the media-store stand-in from the folder and gives MediaPlayer each file's duration. */
    public static void fillMediaStore(File folder) {
        Application app = RuntimeEnvironment.getApplication();
        // Registering under the "media" authority makes the app's MediaStore queries reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The provider is cleared before scanning so that its rows come from this folder alone.
        MediaStoreProvider.clear();
        MediaStoreProvider.scan(app, folder);
        // Reads back each scanned file's path (column 0) and duration (column 1). The loop assumes
        // the provider returns a cursor.
        Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION}, null, null, null);
        while (cursor.moveToNext()) {
            // ShadowMediaPlayer reports the stored duration for this source, and the same
            // MediaInfo is registered under both forms by which the app may open the file.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(cursor.getInt(1), 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cursor.getString(0)), info);
            // MusicPlayer opens each song by its file:// Uri.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(cursor.getString(0)))), info);
        }
        cursor.close();
    }

    /** Creates the service the way Android does when an activity starts and binds it. */
    public static ServiceController<MusicService> prepareService() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate only. The service is not started until launch or open hands it a
        // start intent.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        Intent intent = new Intent(app, MusicService.class);
        // Registering the binder from this instance's onBind makes the activity's bindService
        // reach the controller the caller holds, so binding and later startCommand calls go to one
        // service. This must happen before launch, since the activity binds during setup.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.get().onBind(intent));
        return service;
    }

    /** Launches MainActivity by its launcher intent; the user grants the storage request. */
    public static MainActivity launch(ServiceController<MusicService> service) {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launcher intent resolves through the manifest to MainActivity.
        return launch(service, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Launches MainActivity by an intent Android resolves to it (voice search, another screen). */
    public static MainActivity launch(ServiceController<MusicService> service, Intent launcher) {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start, post-create and resume, so any
        // startService call or permission request it makes is recorded before the next lines look
        // for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Only the first recorded start is delivered here, with flags 0 and start id 1, whereas
        // open delivers every one.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            service.withIntent(started).startCommand(0, 1);
        }
        // Any recorded request counts, and the answer always grants both STORAGE permissions, with
        // 1011 passed as the request code.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            // Granting before the callback means that permission checks made inside
            // onRequestPermissionsResult already see both as granted.
            shadowOf(app).grantPermissions(STORAGE);
            activity.onRequestPermissionsResult(1011, STORAGE, new int[]{
                    PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        }
        settle();
        return activity;
    }

    /** Lets background loads finish and their results reach the main thread. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The loop idles the main looper at least 40 times, 25 ms apart (about one second). After
        // that it keeps going while AsyncTask's pool has an active task, but not past six seconds
        // from the start. For example, a load still running after the 40th pass keeps the loop
        // turning until it ends or the 6000 ms deadline passes, whichever comes first.
        long end = System.currentTimeMillis() + 6000;
        for (int i = 0; i < 40 || (pool.getActiveCount() > 0 && System.currentTimeMillis() < end); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // On interrupt the final idle is skipped, so results posted since the last pass
                // may not have run yet.
                return;
            }
        }
        // A last idle runs whatever a task posted just before the pool went quiet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user comes back to the screen, and its delayed refresh runs. */
    public static void returnTo(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        // Advancing the main looper's clock by 400 ms runs callbacks posted with delays of up to
        // that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
    }

    /** Switches the pager to the tab with the given title. */
    public static void selectTab(MainActivity activity, String title) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares the tab's CharSequence text. If two tabs match, the later one
            // wins, and no match leaves the pager where it was. Without smooth scrolling the page
            // switches at once.
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(i, false);
            }
        }
        settle();
    }

    public static List<String> tabTitles(MainActivity activity) {
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // A tab with no text gives the string "null".
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** The rows of the list on the visible page, each as its texts joined by " | ". */
    public static List<String> visibleRows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = visibleList(activity);
        // Only rows the layout created are read, so on a long list the rows below the 2000-pixel
        // height are absent.
        for (int j = 0; list != null && j < list.getChildCount(); j++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(j), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    /** The list on the visible page, laid out so that its rows exist as child views. */
    public static RecyclerView visibleList(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // ViewPager also keeps neighbouring pages as children, so the shown page is found as
            // the one whose left edge equals the pager's scroll offset. For example, with pages w
            // wide, no margin and item 2 current, scrollX is 2w, which matches only the third
            // page's left edge.
            RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler_view);
            if (list != null && page.getLeft() == pager.getScrollX()) {
                layOut(list);
                return list;
            }
        }
        return null;
    }

    /** The rows of a list, laid out on a 480x2000 screen, each as its texts joined by " | ". */
    public static List<String> rows(RecyclerView list) {
        layOut(list);
        List<String> rows = new ArrayList<>();
        for (int j = 0; j < list.getChildCount(); j++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(j), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    /** Opens the screen that an intent the app built names; the service it starts gets the start. */
    public static <T extends Activity> T open(Class<T> type, Intent intent, ServiceController<MusicService> service) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Every recorded start is delivered in order, each with start id 1, until none remain.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            service.withIntent(started).startCommand(0, 1);
        }
        settle();
        return activity;
    }

    /** The action mode the screen shows, null when none. */
    public static ActionMode actionMode(AppCompatActivity activity) {
        // Reads the private mActionMode field of AppCompat's delegate by reflection, so this
        // depends on that field's name.
        return ReflectionHelpers.getField(activity.getDelegate(), "mActionMode");
    }

    /** Taps a drawer item; returns the intent of the screen it opens once the drawer has closed. */
    public static Intent openDrawerItem(MusicActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.navigation_view))
                .getMenu().performIdentifierAction(itemId, 0);
        // The 400 ms advance lets the drawer's delayed close and launch run. The result is null
        // when no screen was started, and reading it removes it from the shadow's record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The songs' titles, in order. */
    public static List<String> titles(List<Song> songs) {
        List<String> titles = new ArrayList<>();
        for (Song song : songs) {
            titles.add(song.title);
        }
        return titles;
    }

    /** Copies the sample music into a folder, for tests that change the files. */
    public static File copySamples(File folder) throws IOException {
        // The relative path is resolved against the working directory the tests run in.
        Path samples = new File("samples/music").toPath();
        try (Stream<Path> files = Files.walk(samples)) {
            // Files.walk visits each directory before its contents, so Files.copy, which makes an
            // empty directory for a directory source, creates each folder before its files land in
            // it. The walk's root maps to the folder itself, which already exists and is skipped.
            // A target file that already exists makes Files.copy throw.
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = folder.toPath().resolve(samples.relativize(from).toString());
                if (!Files.isDirectory(to)) {
                    Files.copy(from, to);
                }
            }
        }
        return folder;
    }

    private static void layOut(RecyclerView list) {
        // EXACTLY specs force a 480x2000 size whatever the list's layout params say, so its layout
        // manager attaches as many rows as fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text is taken whole and not descended into, and empty ones add nothing,
        // so a row's parts come in child order without blanks.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void start() {
        // -Dmusic.folder picks another folder; without it, the bundled samples are shown.
        fillMediaStore(new File(System.getProperty("music.folder", "samples/music")));
        MainActivity activity = launch(prepareService());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        List<String> tabs = tabTitles(activity);
        System.out.println("Tabs: " + String.join(", ", tabs));
        // Each tab is selected before its page is read, because visibleList reads only the page
        // the pager currently shows.
        for (String tab : tabs) {
            selectTab(activity, tab);
            System.out.println("[" + tab + "]");
            for (String row : visibleRows(activity)) {
                System.out.println("  " + row);
            }
        }
    }
}
