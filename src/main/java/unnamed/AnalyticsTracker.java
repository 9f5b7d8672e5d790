/*
 * Sends analytics events through one shared tracker and keeps one-time flags in private
 * preferences. initTracker must run before any event is sent; until then trackEvent and
 * trackEventWithValue do nothing rather than fail. markOnce does not use the tracker and only
 * reports whether a key is being marked for the first time.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.analytics.AnalyticsFactory;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

final public class AnalyticsTracker {

    /**
     * Null until initTracker runs; reads and writes go through the synchronized static methods, so
     * a tracker set on one thread is seen on others.
     */
    private static Tracker tracker;

    public synchronized static void initTracker(Context appCtx) {
        tracker = AnalyticsFactory.getInstance(appCtx).newTracker(R.xml.app_tracker);
    }

    private synchronized static Tracker getTracker() {
        return tracker;
    }

    public static void trackEvent(final String category, final String action, final String label) {
        if (getTracker() != null) {
            // Build and send an Event.
            getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    public static void trackEventWithValue(final String category, final String action, final String label, final long value) {
        if (getTracker() != null) {
            // Build and send an Event.
            getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
        }
    }

    public static boolean markOnce(final Context ctx, final String key) {
        boolean result = false;
        if (ctx != null) {
            final boolean hasReadPermission;
            // Runtime permissions exist only from API 23; older releases grant them at install, so
            // the check counts as passed there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasReadPermission = (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            } else {
                hasReadPermission = true;
            }

            if (hasReadPermission) {
                String filename = "analytics";
                SharedPreferences prefs = ctx.getSharedPreferences(filename, Context.MODE_PRIVATE);
                // Example: the first call for key "intro" finds false, stores true and returns
                // true; every later call for "intro" returns false. With a null context or without
                // the permission nothing is stored and false comes back.
                if (!prefs.getBoolean(key, false)) {
                    prefs.edit().putBoolean(key, true).apply();
                    result = true;
                }
            }
        }
        return result;
    }
}
