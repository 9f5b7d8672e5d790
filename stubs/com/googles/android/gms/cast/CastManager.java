// Stand-in for the Cast companion library's VideoCastManager (com.google.android.libraries.cast.companionlibrary): plays media on the pretend device of CastSession, its position following the clock.
package com.googles.android.gms.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CastManager {

    private static CastManager instance;

    private final List<CastConsumer> consumers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaSessionCompat mediaSession;
    private int uiCounter;
    private double volume = 1.0;

    // The media on the device: where it was at startTime, and whether it plays on from there.
    private String mediaUrl;
    private long mediaDuration;
    private long mediaPosition;
    private long startTime;
    private boolean mediaPlaying;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            mediaPosition = mediaDuration;
            mediaPlaying = false;
            for (CastConsumer consumer : consumers) {
                consumer.onMediaCompleted();
            }
        }
    };

    public static synchronized CastManager getInstance(Context context) {
        return getInstance();
    }

    public static synchronized CastManager getInstance() {
        if (instance == null) {
            instance = new CastManager();
        }
        return instance;
    }

    public void setMediaSession(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    public void addCastConsumer(CastConsumer consumer) {
        if (consumer != null && !consumers.contains(consumer)) {
            consumers.add(consumer);
        }
    }

    public void removeCastConsumer(CastConsumer consumer) {
        consumers.remove(consumer);
    }

    public void incrementUiCounter() {
        uiCounter++;
    }

    public void decrementUiCounter() {
        if (uiCounter > 0) {
            uiCounter--;
        }
    }

    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        // Only finds the item; the real manager also attaches the route selector to its action
        // provider.
        return menu.findItem(menuResourceId);
    }

    /**
     * While connected the volume keys set the device's volume, by delta a press.
     */
    public boolean onDispatchVolumeKeyEvent(KeyEvent event, double delta) {
        if (!isConnected()) {
            return false;
        }
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only this field changes and no receiver hears of it.
            volume += keyCode == KeyEvent.KEYCODE_VOLUME_UP ? delta : -delta;
            volume = Math.max(0, Math.min(1, volume));
        }
        return true;
    }

    public boolean isConnected() {
        return CastSession.getInstance().isConnected();
    }

    public void loadMedia(String url, long duration, int position, boolean autoPlay) {
        if (!isConnected()) {
            // A plain IllegalStateException, where the real VideoCastManager throws its checked
            // NoConnectionException.
            throw new IllegalStateException("No cast device connected");
        }
        mediaUrl = url;
        mediaDuration = duration;
        mediaPosition = position;
        mediaPlaying = false;
        if (autoPlay) {
            play();
        }
    }

    public void play() {
        if (mediaUrl != null && !mediaPlaying) {
            startTime = SystemClock.elapsedRealtime();
            mediaPlaying = true;
            scheduleCompletion();
        }
    }

    public void pause() {
        if (mediaPlaying) {
            mediaPosition = getCurrentMediaPosition();
            mediaPlaying = false;
            handler.removeCallbacks(completion);
        }
    }

    public void seek(int position) {
        mediaPosition = position;
        startTime = SystemClock.elapsedRealtime();
        scheduleCompletion();
    }

    public void stop() {
        handler.removeCallbacks(completion);
        mediaUrl = null;
        mediaPlaying = false;
        mediaPosition = 0;
    }

    public long getCurrentMediaPosition() {
        // Worked out from the clock, where the real manager asks the receiver's media player. For
        // example, position 10000 ms, playing for 3000 ms and duration 12000 ms give 12000.
        long position = mediaPosition + (mediaPlaying ? SystemClock.elapsedRealtime() - startTime : 0);
        return mediaDuration > 0 ? Math.min(position, mediaDuration) : position;
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (mediaPlaying && mediaDuration > 0) {
            handler.postDelayed(completion, Math.max(0, mediaDuration - mediaPosition));
        }
    }

    void onConnected(ApplicationMetadata metadata, String sessionId) {
        for (CastConsumer consumer : consumers) {
            consumer.onApplicationConnected(metadata, sessionId, true);
        }
    }

    void onDisconnected() {
        stop();
        for (CastConsumer consumer : consumers) {
            consumer.onDisconnected();
        }
    }
}
