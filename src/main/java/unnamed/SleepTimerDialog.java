/*
 * Builds a list dialog on each show: the first row stops after the current song, the other rows
 * map to MINUTES, and a Turn off button appears only while the service reports a timer. Every
 * action looks the service up again through the MusicActivity and does nothing when there is none.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.free.music.MusicActivity;

/**
 * Picks when playback stops: after the current song, or after a number of minutes. A running
 * timer can be turned off.
 */
public class SleepTimerDialog {

    private static final int[] MINUTES = {15, 30, 45, 60, 90, 120};

    private final Context context;

    public SleepTimerDialog(Context context) {
        this.context = context;
    }

    private PlayerControls getService() {
        // Null unless the dialog was made with a MusicActivity; in that case no time left is shown
        // and taps change nothing.
        return context instanceof MusicActivity ? ((MusicActivity) context).getMusicService() : null;
    }

    public void show() {
        PlayerControls service = getService();
        // The service reports the time left on the timer, or -1 when none is set.
        long remaining = service != null ? service.getSleepTimerRemaining() : -1;

        String[] items = new String[MINUTES.length + 1];
        items[0] = context.getString(R.string.stop_after_song);
        for (int i = 0; i < MINUTES.length; i++) {
            // The minute count is passed twice: once to pick the plural form, once as the number
            // in the text.
            items[i + 1] = context.getResources().getQuantityString(R.plurals.minutes, MINUTES[i], MINUTES[i]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Zero remaining still counts as a running timer, since only -1 means none is set.
        builder.setTitle(remaining >= 0
                ? context.getString(R.string.sleep_timer_left, DeviceUtils.formatDuration(remaining))
                : context.getString(R.string.sleep_timer));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlayerControls service = getService();
                if (service != null) {
                    // "After this song": a timer that has already run out stops at the song's end.
                    if (which == 0) {
                        service.setSleepTimer(0, true);
                    } else {
                        // Row which maps to MINUTES[which - 1]; for example, row 2 gives 30
                        // minutes.
                        service.setSleepTimer(MINUTES[which - 1], false);
                    }
                }
            }
        });
        if (remaining >= 0) {
            // Offered only while remaining >= 0; the button passes -1 minutes to the service.
            builder.setNeutralButton(R.string.turn_off, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PlayerControls service = getService();
                    if (service != null) {
                        service.setSleepTimer(-1, false);
                    }
                }
            });
        }
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
}
