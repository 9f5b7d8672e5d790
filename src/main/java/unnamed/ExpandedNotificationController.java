/*
 * Builds a MediaStyle notification through NotificationCompat.Builder, with shuffle, previous,
 * play/pause, next and repeat actions and a large-icon artwork. buildNotification creates a new
 * builder on each call and keeps it in a field, along with the current artwork bitmap.
 * updateArtwork and resetArtwork change only the large icon on that stored builder and build
 * again, so they reuse the last song and actions but read the playing state from the service.
 * reset clears both fields, after which those two methods return null until the next build.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.free.music.model.Album;
import com.free.music.model.Song;
import com.free.music.music.MusicService;

@TargetApi(Build.VERSION_CODES.N)
public class ExpandedNotificationController extends BaseNotificationController {

    private Bitmap artwork;
    /**
     * The last builder made by buildNotification, reused by the artwork methods.
     */
    private NotificationCompat.Builder builder;

    @Override
    Notification buildNotification(MusicService service, boolean updateArtwork, Album album, Song song, boolean playing) {

        PendingIntent play = service.createCommandPendingIntent(100, "play");
        PendingIntent pause = service.createCommandPendingIntent(101, "pause");
        PendingIntent next = service.createCommandPendingIntent(102, "next");
        PendingIntent back = service.createCommandPendingIntent(103, "back");
        PendingIntent close = service.createCommandPendingIntent(104, "close");
        // Request codes 105 and 106 extend the 100 to 104 range, so the shuffle and repeat intents
        // stay separate from the others.
        PendingIntent shuffle = service.createCommandPendingIntent(105, "widget_shuffle");
        PendingIntent repeat = service.createCommandPendingIntent(106, "widget_repeat");

        PendingIntent contentIntent = createContentIntent(service, album, song);
        long base = SystemClock.elapsedRealtime() - service.getCurrentPosition();

        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(service);
        boolean album_art = setting.getBoolean("showArtwork", true);

        builder = new NotificationCompat.Builder(service.getApplicationContext());
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentIntent(contentIntent);
        // Swiping the notification away sends close in every playing state.
        builder.setDeleteIntent(close);
        builder.setColor(DeviceUtils.accentColor);
        builder.setSubText(song.album);

        // Actions: shuffle, previous, play/pause, next, repeat
        boolean shuffleOn = service.isShuffle();
        int id = shuffleOn ? R.drawable.notification_shuffle : R.drawable.notification_shuffle_off;
        int msg = shuffleOn ? R.string.shuffle_on : R.string.shuffle_off;
        // This is action index 0; the compact-view setting below refers to actions by the order
        // they are added.
        builder.addAction(new NotificationCompat.Action(id, service.getText(msg), shuffle));

        builder.addAction(new NotificationCompat.Action(R.drawable.notification_back_normal, service.getText(R.string.previous), back));

        if (playing)
            builder.addAction(new NotificationCompat.Action(R.drawable.notification_pause_normal, service.getText(R.string.pause), pause));
        else
            builder.addAction(new NotificationCompat.Action(R.drawable.notification_play_normal, service.getText(R.string.play), play));

        builder.addAction(new NotificationCompat.Action(R.drawable.notification_next_normal, service.getText(R.string.next), next));

        RepeatMode repeat_mode = service.getRepeatMode();
        int arrow = R.drawable.notification_loop_off;
        int title = R.string.repeat_off;

        // The defaults set above stand for any value the switch doesn't match.
        switch (repeat_mode) {
            case REPEAT_ALL:
                arrow = R.drawable.notification_loop;
                title = R.string.repeat_all;
                break;
            case REPEAT_ONE:
                arrow = R.drawable.notification_loop_one;
                title = R.string.repeat_one;
                break;
            case REPEAT_NONE:
                arrow = R.drawable.notification_loop_off;
                title = R.string.repeat_off;
                break;
        }

        builder.addAction(new NotificationCompat.Action(arrow, service.getText(title), repeat));

        builder.setContentTitle(song.title);
        builder.setContentText("<unknown>".equals(song.artist) ? service.getString(R.string.unknown_artist) : song.artist);

        android.support.v4.media.app.NotificationCompat.MediaStyle style = new android.support.v4.media.app.NotificationCompat.MediaStyle();
        // Indexes 1, 2 and 3 pick previous, play/pause and next for the compact view; shuffle (0)
        // and repeat (4) show only when expanded.
        style.setShowActionsInCompactView(1, 2, 3);
        builder.setStyle(style);

        if (playing) {
            // Since base is elapsedRealtime minus position, this comes back to about the current
            // position: 30000 ms in, when is set 30 seconds before now, so the chronometer starts
            // at 0:30.
            long ellapsed = SystemClock.elapsedRealtime() - base;
            builder.setWhen(System.currentTimeMillis() - ellapsed);
            builder.setUsesChronometer(true);
        } else {
            builder.setWhen(0L);
            builder.setUsesChronometer(false);
        }

        builder.setShowWhen(false);
        builder.setCategory("transport");
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // The placeholder is decoded once and cached in artwork, so later builds reuse it until
        // updateArtwork or reset replaces it.
        if (artwork != null) {
            builder.setLargeIcon(artwork);
        } else {
            artwork = BitmapFactory.decodeResource(service.getResources(), R.drawable.img_notify);
            builder.setLargeIcon(artwork);
        }

        // With artwork disabled nothing is requested, and the large icon stays whatever artwork
        // already holds, including a bitmap fetched earlier.
        if(album_art){
            if (updateArtwork) {
                service.updateNotificationArtwork(song, album);
            }
        }

        Notification notification = builder.build();
        applyPlayingState(notification, playing);

        return notification;
    }

    @Override
    Notification resetArtwork(MusicService service, int state) {
        Notification n = null;

        if (builder != null) {
            artwork = BitmapFactory.decodeResource(service.getResources(), R.drawable.img_notify);
            builder.setLargeIcon(artwork);
            n = builder.build();
            applyPlayingState(n, PlaybackModeUtils.isPlayingState(service.getState()));
        }

        return n;
    }

    @Override
    Notification updateArtwork(MusicService service, Bitmap bitmap) {
        Notification n = null;

        if (builder != null) {
            artwork = bitmap;
            builder.setLargeIcon(artwork);
            n = builder.build();
            applyPlayingState(n, PlaybackModeUtils.isPlayingState(service.getState()));
        }

        return n;
    }

    @Override
    void reset() {
        this.artwork = null;
        this.builder = null;
    }
}
