/*
 * Decides when to ask the user to rate the app, using counters kept in the private "rater"
 * preferences. trackLaunch counts launches at most once per 24-hour window, and
 * showRatePromptIfNeeded counts hits and shows a three-button dialog once both counters reach
 * their thresholds. Every dialog button goes through setTracking, which zeroes both counters.
 * Setting "track" to false makes both entry points do nothing from then on.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class RatingPrompt {

    private static final int THRESHOLD_LAUNCHES = 3;
    private static final int THRESHOLD_HITS = 30;
    private static final long THRESHOLD_TRACK_TIME = 86400000; // 24 hours

    public static void showRatePromptIfNeeded(final Context context) {
        if (context == null) {
            return;
        }

        final SharedPreferences pref = context.getSharedPreferences("rater", Context.MODE_PRIVATE);
        if (pref.getBoolean("track", true)) {
            int hits = pref.getInt("hits", 0);
            final int launches = pref.getInt("launches", 0);
            // Both checks use the stored values before any increment. With 30 hits and 3 launches
            // the dialog opens and hits stay unchanged; with 29 hits the else branch stores 30, so
            // the next call can show it.
            if (hits >= THRESHOLD_HITS && launches >= THRESHOLD_LAUNCHES) {
                final String appName = DeviceUtils.getAppName(context);
                RatingDialog dialog = new RatingDialog(context,
                        context.getString(R.string.rate_app, appName),
                        context.getString(R.string.rate_message, appName));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        context.getString(R.string.rate_now),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DeviceUtils.openInMarket(context, context.getPackageName());
                                setTracking(context, false);
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        context.getString(R.string.no_thanks),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setTracking(context, false);
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                        context.getString(R.string.later),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // "Later" keeps tracking on but restarts both counts at zero
                                // through setTracking, so 30 more hits and 3 more counted launches
                                // are needed before the next prompt.
                                setTracking(context, true);
                            }
                        });
                dialog.show();
            } else {
                pref.edit()
                        .putInt("hits", ++hits)
                        .apply();
            }
        }
    }

    public static void trackLaunch(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences("rater", Context.MODE_PRIVATE);
        if (pref.getBoolean("track", true)) {
            // A missing "track_time" reads as 0, so the very first launch passes the window check
            // and is counted.
            long trackTime = pref.getLong("track_time", 0);
            int launches = pref.getInt("launches", 0);
            long nowTimeMillis = System.currentTimeMillis();
            // Launches within 86400000 ms of the last counted one are ignored and leave track_time
            // unchanged. For example, launches at hours 0, 10 and 25 add 2 to the count.
            if (nowTimeMillis - trackTime > THRESHOLD_TRACK_TIME) {
                launches++;
                pref.edit()
                        .putInt("launches", launches)
                        .putLong("track_time", nowTimeMillis)
                        .apply();
            }
        }
    }

    private static void setTracking(Context context, boolean track) {
        SharedPreferences pref = context.getSharedPreferences("rater", Context.MODE_PRIVATE);
        pref.edit()
                .putInt("launches", 0)
                .putInt("hits", 0)
                .putBoolean("track", track)
                .apply();
    }

}
