/*
 * Drives the rating prompt through the "rater" preferences. The tests write its hits, launches,
 * track and track_time keys directly to skip ahead, then select tabs in MainActivity and answer
 * the dialog to see how each answer resets or stops the counts. A second test counts the analytics
 * hits for the artist list size after repeated tab visits.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.free.music.MainActivity;
import com.free.music.Start;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The rating prompt and its counts, analytics events (tab order saving: TabPreferencesTest)
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preferences file where the prompt keeps its counts, so the tests can read and
     * set them directly.
     */
    private final SharedPreferences rater = app.getSharedPreferences("rater", Context.MODE_PRIVATE);

    private MainActivity launch() {
        Start.fillMediaStore(new File("samples/music"));
        return Start.launch(Start.prepareService());
    }

    /**
     * track is also set to true, because the tests expect counting to stop once it is false.
     */
    private void counts(int hits, int launches) {
        rater.edit().putInt("hits", hits).putInt("launches", launches).putBoolean("track", true).commit();
    }

    /**
     * The label check fails the test if the button in that slot is not the expected one, before it
     * is clicked.
     */
    private static RatingDialog answer(int button, String label) {
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        assertEquals(label, dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        Start.settle();
        return dialog;
    }

    @Test
    public void ratingPromptAfterThirtyChecksAndThreeLaunches() {
        MainActivity main = launch();
        // The application's start counted one launch; another within 24 hours does not count.
        assertEquals(1, rater.getInt("launches", 0));
        RatingPrompt.trackLaunch(app);
        assertEquals(1, rater.getInt("launches", 0));
        // 25 hours back, one hour past the 24-hour window, so the next trackLaunch counts.
        rater.edit().putLong("track_time", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        RatingPrompt.trackLaunch(app);
        assertEquals(2, rater.getInt("launches", 0));

        counts(29, 3);
        Start.selectTab(main, "Artists");
        assertEquals(30, rater.getInt("hits", 0));
        // Reaching 30 on this selection does not show the prompt; it appears on the next
        // selection, when hits is already 30.
        assertFalse(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        Start.selectTab(main, "Albums");
        answer(DialogInterface.BUTTON_NEUTRAL, "Later");
        // Later resets both counts to 0 and leaves tracking on.
        assertEquals(Arrays.asList(0, 0, true), Arrays.asList(rater.getInt("hits", -1), rater.getInt("launches", -1), rater.getBoolean("track", false)));

        counts(30, 3);
        Start.selectTab(main, "Artists");
        answer(DialogInterface.BUTTON_POSITIVE, "Rate now");
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(rater.getBoolean("track", true));
        Start.selectTab(main, "Albums");
        // With tracking off, the selection adds no hit.
        assertEquals(0, rater.getInt("hits", -1));

        counts(30, 3);
        Start.selectTab(main, "Artists");
        answer(DialogInterface.BUTTON_NEGATIVE, "No thanks");
        assertFalse(rater.getBoolean("track", true));
    }

    @Test
    public void libraryEventsReachTheTrackerStandInOnce() {
        // Storage access was granted on an earlier run.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = launch();
        Start.selectTab(main, "Artists");
        Start.selectTab(main, "Albums");
        Start.selectTab(main, "Artists");
        // The tracker is read from AnalyticsTracker's static field named tracker.
        Tracker tracker = ReflectionHelpers.getStaticField(AnalyticsTracker.class, "tracker");
        List<Map<String, String>> sizes = new ArrayList<>();
        for (Map<String, String> hit : tracker.getHits()) {
            if ("artist size".equals(hit.get("&ea"))) sizes.add(hit);
        }
        // Artists is opened twice, yet the size event is expected only once, labelled with the
        // range 1-10.
        assertEquals(1, sizes.size());
        assertEquals(Arrays.asList("event", "media", "1-10"), Arrays.asList(sizes.get(0).get("&t"), sizes.get(0).get("&ec"), sizes.get(0).get("&el")));
    }
}
