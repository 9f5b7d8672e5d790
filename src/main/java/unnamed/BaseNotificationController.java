/*
 * Template for the playback notification: each public method that MusicService calls forwards to
 * one abstract hook, so a subclass alone decides layout and what it keeps between calls.
 * createNotification builds a full notification, the two artwork methods change only the artwork
 * of the notification built before, and cancel forwards to reset. The package-private helpers give
 * subclasses the tap intent and the flags that follow the playing state.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;

import com.free.music.MainActivity;
import com.free.music.model.Album;
import com.free.music.model.Song;
import com.free.music.music.MusicService;

/**
 * Builds the playback notification for MusicService. Subclasses supply the layout through the
 * package-private hooks; the service calls only the public methods.
 */
public abstract class BaseNotificationController {

    public Notification createNotification(MusicService service, boolean updateArtwork, Album album, Song song, boolean playing) {
        return buildNotification(service, updateArtwork, album, song, playing);
    }

    /**
     * The notification last built, with the given artwork; null when nothing was built yet.
     */
    public Notification createArtworkNotification(MusicService service, Bitmap artwork) {
        return updateArtwork(service, artwork);
    }

    /**
     * The notification last built, with the placeholder artwork; null when nothing was built yet.
     */
    public Notification createDefaultNotification(MusicService service, int defaultRes) {
        return resetArtwork(service, defaultRes);
    }

    public void cancel() {
        reset();
    }

    abstract Notification buildNotification(MusicService service, boolean updateArtwork, Album album, Song song, boolean playing);

    abstract Notification resetArtwork(MusicService service, int state);

    abstract Notification updateArtwork(MusicService service, Bitmap bitmap);

    abstract void reset();

    /**
     * Opens the app from the notification.
     */
    PendingIntent createContentIntent(MusicService service, Album album, Song song) {
        Intent intent = new Intent(service, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call refreshes one and the same
        // PendingIntent; the intent carries no extras, so a tap only brings MainActivity forward.
        return PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * While playing the notification cannot be swiped away.
     */
    void applyPlayingState(Notification notification, boolean playing) {
        if (playing) {
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        } else {
            // Clearing with the complement removes only these two bits and leaves every other flag
            // the subclass set.
            notification.flags &= ~(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
        }
    }
}
