/*
 * Builds and updates a media notification from RemoteViews layouts for playback control. One
 * Notification object is created on the first build and kept in a field. Each buildNotification
 * call swaps in freshly filled views: a compact one, and from Jelly Bean on an expanded one, with
 * title, artist, play/pause, next, back and close buttons, plus album and a chronometer on the
 * expanded view. Artwork arrives separately: buildNotification asks the service for it,
 * updateArtwork puts a bitmap on the current views and remembers it, resetArtwork swaps in a
 * placeholder, and reset drops all state so the next build starts over.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.free.music.model.Album;
import com.free.music.model.Song;
import com.free.music.music.MusicService;

public class BasicNotificationController extends BaseNotificationController {
    /**
     * Created once and then changed in place on later calls; it is null until the first
     * buildNotification and again after reset.
     */
    private Notification notification;
    /**
     * The artwork last set by updateArtwork, put back on the views of each rebuild.
     */
    private Bitmap artwork;


    @Override
    Notification buildNotification(MusicService service, boolean updateArtwork, Album album, Song song, boolean playing) {

        // Each command gets its own request code (100 to 104), so the five PendingIntents stay
        // distinct from one another.
        PendingIntent play = service.createCommandPendingIntent(100, "play");
        PendingIntent pause = service.createCommandPendingIntent(101, "pause");
        PendingIntent next = service.createCommandPendingIntent(102, "next");
        PendingIntent back = service.createCommandPendingIntent(103, "back");
        PendingIntent close = service.createCommandPendingIntent(104, "close");
        PendingIntent contentIntent = createContentIntent(service, album, song);
        // Chronometer base in elapsed-realtime terms: with elapsedRealtime 100000 and a position
        // of 30000, base is 70000, so the chronometer starts at 0:30.
        long base = SystemClock.elapsedRealtime() - service.getCurrentPosition();

        SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(service);
        // Artwork is shown unless the showArtwork preference is explicitly false.
        boolean album_art = setting.getBoolean("showArtwork", true);

        // Builder settings apply only to this first build; later calls change only the fields set
        // below.
        if (notification == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service.getApplicationContext());
            builder.setSmallIcon(R.drawable.notification_icon);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
            notification = builder.build();
        }

        int mini = R.layout.notification_mini;
        int large = R.layout.notification_large;

        // EMUI (up to API 23) and MIUI use their own notification layouts
        DeviceUtils.RomType rom = DeviceUtils.getRomType();
        if (rom == DeviceUtils.RomType.EMUI && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            large = R.layout.notification_large_emui;
            mini = R.layout.notification_mini_emui;
        } else if (rom == DeviceUtils.RomType.MIUI) {
            large = R.layout.notification_large_miui;
            mini = R.layout.notification_mini_miui;
        }

        RemoteViews status = new RemoteViews(service.getApplicationContext().getPackageName(), mini);
        // A fresh RemoteViews replaces the previous one on every call, so the bitmap set earlier by
        // updateArtwork is set on it again below.
        notification.contentView = status;

        RemoteViews bigView = null;

        // The expanded view exists only from API 16; below that bigView stays null and every
        // expanded-view step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bigView = new RemoteViews(service.getApplicationContext().getPackageName(), large);
            notification.bigContentView = bigView;
        }

        status.setTextViewText(R.id.title, song.title);
        // The literal "<unknown>" artist is shown as the localized unknown-artist string.
        status.setTextViewText(R.id.content, "<unknown>".equals(song.artist) ? service.getString(R.string.unknown_artist) : song.artist);
        status.setImageViewResource(R.id.play, playing ? R.drawable.notification_pause : R.drawable.notification_play);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            status.setContentDescription(R.id.play, playing ? service.getText(R.string.pause) : service.getText(R.string.play));

        // The play button sends pause while playing and play while paused, matching the icon set
        // above.
        status.setOnClickPendingIntent(R.id.play, playing ? pause : play);
        status.setOnClickPendingIntent(R.id.next, next);
        status.setOnClickPendingIntent(R.id.back, back);
        status.setOnClickPendingIntent(R.id.close, close);

        notification.contentIntent = contentIntent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && bigView != null) {
            bigView.setTextViewText(R.id.title, song.title);
            bigView.setTextViewText(R.id.content, "<unknown>".equals(song.artist) ? service.getString(R.string.unknown_artist) : song.artist);
            bigView.setTextViewText(R.id.album, song.album);

            bigView.setImageViewResource(R.id.play, playing ? R.drawable.notification_pause : R.drawable.notification_play);
            bigView.setContentDescription(R.id.play, playing ? service.getText(R.string.pause) : service.getText(R.string.play));

            bigView.setOnClickPendingIntent(R.id.play, playing ? pause : play);
            bigView.setOnClickPendingIntent(R.id.next, next);
            bigView.setOnClickPendingIntent(R.id.back, back);
            bigView.setOnClickPendingIntent(R.id.close, close);

            // The chronometer runs from base only while playing; when paused it stays frozen.
            bigView.setChronometer(R.id.chronometer, base, null, playing);
        }

        // With artwork enabled, the image view is filled through the service when updateArtwork is
        // true, and otherwise keeps the artwork last set. With artwork disabled both views show the
        // static placeholder.
        if(album_art) {
            // Only a request goes to the service here; the bitmap reaches these views when
            // updateArtwork is called with it.
            if (updateArtwork) {
                service.updateNotificationArtwork(song, album);
            } else if (artwork != null) {
                // Passing the field back in leaves it unchanged and only sets it on both new
                // views.
                updateArtwork(service, artwork);
            }
        } else{
            status.setImageViewResource(R.id.image, R.drawable.img_notify);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && bigView != null) {
                bigView.setImageViewResource(R.id.image, R.drawable.img_notify);
            }
        }

        // Swiping away a paused notification fires close; while playing no delete intent is set.
        notification.deleteIntent = playing ? null : close;
        applyPlayingState(notification, playing);
        return notification;
    }

    @Override
    Notification resetArtwork(MusicService service, int state) {
        if (notification != null) {
            artwork = null;
            notification.contentView.setImageViewResource(R.id.image, R.drawable.img_notify);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView != null) {
                notification.bigContentView.setImageViewResource(R.id.image, R.drawable.img_notify);
            }
        }

        return notification;
    }

    @Override
    Notification updateArtwork(MusicService service, Bitmap bitmap) {
        if (notification != null) {
            artwork = bitmap;
            notification.contentView.setImageViewBitmap(R.id.image, bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && notification.bigContentView != null) {
                notification.bigContentView.setImageViewBitmap(R.id.image, bitmap);
            }
        }

        return notification;
    }

    @Override
    void reset() {
        notification = null;
        artwork = null;
    }
}
