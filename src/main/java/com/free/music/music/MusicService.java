/*
 * Runs music playback as an Android service. It holds the play queue and current index and drives
 * a swappable PlayerControl, either a local MusicPlayer or a CastPlayer. It mirrors that state
 * into a MediaSessionCompat, the notification, home-screen widgets, registered listeners and a
 * scrobbler. Commands from intents, media buttons, transport controls and the PlayerControls
 * interface funnel into play, pause, skip and queue methods; these move currentIndex and then call
 * refreshCurrentSongMetadata and prepareNextSong. Player events return through the
 * PlayerControl.Callback methods, which pick the next index from the repeat mode and the sleep
 * timer. Album lookups and artwork loads run off the main thread and check that their song is
 * still current before publishing; the queue, position, repeat mode and shuffle order are saved to
 * the "music" preferences on pause and on every stop path, and restored in onCreate.
 */
package com.free.music.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.free.music.BaseApplication;
import com.free.music.MusicWidget;
import com.free.music.model.Album;
import com.free.music.model.Song;
import com.googles.android.gms.cast.ApplicationMetadata;
import com.googles.android.gms.cast.CastListener;
import com.googles.android.gms.cast.CastManager;
import com.googles.android.gms.cast.CastSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.AppLog;
import unnamed.R;
import unnamed.AlbumResolver;
import unnamed.AnalyticsTracker;
import unnamed.ArtworkCallback;
import unnamed.ArtworkLoader;
import unnamed.ArtworkStoreProvider;
import unnamed.BaseNotificationController;
import unnamed.BasicNotificationController;
import unnamed.CastPlayer;
import unnamed.CommandDispatcher;
import unnamed.ConnectivityIntents;
import unnamed.DatabaseHelper;
import unnamed.DeviceUtils;
import unnamed.EqualizerPresets;
import unnamed.ExpandedNotificationController;
import unnamed.MediaComparators;
import unnamed.MediaLoaders;
import unnamed.MusicPlayer;
import unnamed.PlaybackHelper;
import unnamed.PlaybackListener;
import unnamed.PlaybackModeUtils;
import unnamed.PlayerControl;
import unnamed.PlayerControls;
import unnamed.PriorityWorker;
import unnamed.QueueChange;
import unnamed.RepeatMode;
import unnamed.Scrobbler;
import unnamed.ServiceBinder;
import unnamed.SongListChange;
import unnamed.SongIdSet;
import unnamed.SongQuery;
import unnamed.ThreadPools;
import unnamed.WifiStateProvider;

public class MusicService extends Service implements WifiStateProvider, ArtworkStoreProvider, PlayerControls, PlayerControl.Callback {
    /**
     * Returned by onBind after setService(this), giving bound clients a reference to this service.
     */
    private final ServiceBinder binder = new ServiceBinder();
    /**
     * Listeners for song-list and playback-state updates. Adding the same listener twice has no
     * effect, and the once-a-second progressUpdater is posted only when this list is non-empty and
     * the player is in a playing state.
     */
    private final List<PlaybackListener> progressListeners = new ArrayList<>();
    /**
     * Receivers of artwork results from AlbumArtCallback: a bitmap when loading succeeds, or null
     * when the current song has no artwork.
     */
    private final List<ArtworkCallback> artworkListeners = new ArrayList<>();
    /**
     * Play queue in play order. getQueue returns this same list, so callers see later changes.
     * When a song already present is added again, a copy goes in, which keeps the entries apart
     * for the identity check in ArtworkUpdateTask.isCurrentSong.
     */
    private final List<Song> queue = new ArrayList<>();
    /**
     * Failures since the last playing or buffering state; onStateChanged resets it to 0, and
     * onError stops playback once it passes 20 or the queue size.
     */
    private int errorCount = 0;
    /**
     * Index of the current song in queue, or -1 when there is none. Readers check it against
     * queue.size() before use, because queue edits can leave it out of range.
     */
    private int currentIndex = -1;
    /**
     * Saved and restored with the queue. setQueueAt and replaceQueue overwrite it, and they drop
     * shuffleOrder whenever it becomes false.
     */
    private boolean shuffleEnabled = false;
    /**
     * Read by getNextIndex, which onSongCompleted and prepareNextSong use to pick what follows the
     * current song; onError switches on it directly.
     */
    private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;
    private MusicWidget widget = MusicWidget.getInstance();
    /**
     * A single object that notifyPlaybackProgress mutates and resends on every tick, so a listener
     * that keeps it sees later values rather than a snapshot.
     */
    private final QueueChange playbackState = new QueueChange(PlaybackModeUtils.STATE_NONE, -1);
    /**
     * Swaps the player when a cast session connects or ends. Connecting moves playback to a
     * CastPlayer with autoplay; disconnecting moves it back to a MusicPlayer without autoplay, so
     * a song that was playing remotely ends up paused locally.
     */
    private final CastListener castListener = new CastListener() {
        @Override
        public void onApplicationConnected(ApplicationMetadata applicationMetadata, String sessionId, boolean wasLaunched) {
            // Both fields stay null when cast setup in onCreate was skipped or threw.
            if (castSession != null && castManager != null) {
                // The device name travels in the session extras for media controllers, and
                // onApplicationDisconnected removes it again.
                sessionExtras.putString("com.rhmsoft.pulsar.CAST_NAME", castSession.getDeviceName());
                mediaSession.setExtras(sessionExtras);

                CastPlayer player = new CastPlayer(MusicService.this);
                // The cast manager is bound to the session before the switch, and set back to null
                // on disconnect.
                castManager.setMediaSession(mediaSession);
                switchPlayback(player, true);
                AnalyticsTracker.trackEvent("network", "cast connect", castSession.getDeviceName());
            }
        }

        @Override
        public void onApplicationDisconnected() {
            sessionExtras.remove("com.rhmsoft.pulsar.CAST_NAME");
            mediaSession.setExtras(sessionExtras);
            MusicPlayer player = new MusicPlayer(MusicService.this);
            if (castManager != null) {
                castManager.setMediaSession(null);
            }
            // With autoplay false, switchPlayback pauses the new local player if the cast player
            // was playing.
            switchPlayback(player, false);
        }
    };
    /**
     * Starts as true and is recomputed by checkNetworkState on each connectivity broadcast; only
     * the Wi-Fi network counts.
     */
    private boolean networkConnected = true;
    /**
     * Registered in onCreate with the connectivity change filter and unregistered in onDestroy.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetworkState();
        }
    };
    /**
     * The queue order from before shuffle was turned on, stored as song ids, so turning shuffle
     * off can restore it. It is saved as the "sequences" preference.
     */
    private long[] shuffleOrder = null;
    /**
     * Last album resolved for the current song. When the next current song has the same albumId,
     * it is reused synchronously instead of starting a SongAlbumTask; reloadQueueSongs clears it
     * so that changed metadata is resolved again.
     */
    private Album currentAlbum;
    /**
     * Lock-screen bitmap last put on the session by ArtworkUpdateTask. refreshCurrentSongMetadata
     * adds it to new metadata so the session keeps an image until the next artwork arrives; it is
     * cleared when artwork is turned off or missing.
     */
    private Bitmap currentArtwork;
    private PlayerControl playback;
    /**
     * Tracks whether progressUpdater is posted on handler, so that it is not posted twice.
     */
    private boolean progressUpdateRunning;
    private SleepTimer sleepTimer;
    /**
     * When true, the timer ends playback only at a song boundary: the expiry runnable does
     * nothing, and onSongCompleted and prepareNextSong check the remaining time instead.
     */
    private boolean sleepTimerStopsAfterSong;
    private CastSession castSession;
    private CastManager castManager;
    private BaseNotificationController notificationController;
    private SQLiteOpenHelper database;
    private Scrobbler scrobbler;
    /**
     * Stops notification updates once the service is closing. Set by close, stopService, the owned
     * sleep-timer path and onDestroy; cleared again by onCreate, onStartCommand and onBind.
     */
    private boolean destroyed;
    private MediaSessionCompat mediaSession;
    private Bundle sessionExtras;
    /**
     * Newest artwork job and, below, its scheduled future. AlbumArtCallback cancels both before
     * scheduling a replacement, so only the latest image reaches the notification, widget and
     * session.
     */
    private PriorityWorker artworkUpdateTask;
    /**
     * True when this service posts and removes the playback notification itself. onCreate sets it
     * when there is no BaseApplication, and handleCommand sets it when the app has no activities;
     * only setNotificationOwned turns it off. When it is true, the sleep timer also stops the
     * service.
     */
    private boolean notificationOwned;
    private ScheduledFuture artworkFuture;
    /**
     * A single worker thread that runs ArtworkUpdateTask 200 ms after artwork arrives, which keeps
     * bitmap scaling off the main thread; onDestroy shuts it down.
     */
    private final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Static count of headset-hook presses in the current 600 ms window of MediaButtonCallback;
     * the window's runnable resets it to 0.
     */
    private static int mediaButtonPressCount;
    private ArtworkLoader artworkLoader;
    private NotificationManagerCompat notificationManager;
    /**
     * Album lookup started by refreshCurrentSongMetadata; the next refresh cancels it if it has
     * not finished.
     */
    private MediaLoaders.SongAlbumTask artworkTask;
    /**
     * Album lookup started by loadNotificationArtwork; the next call cancels it in the same way.
     */
    private MediaLoaders.SongAlbumTask notificationArtworkTask;
    /**
     * Last non-buffering state handled by onStateChanged, so the notification and widgets are
     * rebuilt only when that state actually changes.
     */
    private PlaybackModeUtils lastState = PlaybackModeUtils.STATE_NONE;

    /**
     * Sets up the helpers, registers with the application, builds the media session and the local
     * player, and tries cast setup. It then registers the network receiver and, last, restores the
     * saved queue into the ready player.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (AppLog.debugEnabled) {
            AppLog.markTime();
        }

        EqualizerPresets.getInstance(this);

        // Stock Android N devices get the expanded notification layout; every other device gets
        // the basic one.
        notificationController = DeviceUtils.isStockAndroidN() ? new ExpandedNotificationController() : new BasicNotificationController();

        artworkLoader = new ArtworkLoader(this);

        database = new DatabaseHelper(this);

        scrobbler = new Scrobbler(this);

        notificationManager = NotificationManagerCompat.from(this);

        destroyed = false;

        // The application is told about this service. With no BaseApplication there are no
        // activity checks to rely on, so the service owns its notification from the start.
        if (getBaseApplication() != null) {
            getBaseApplication().setMusicService(this);
        } else {
            notificationOwned = true;
        }

        // MusicReceiver is the media-button receiver component, and the flags route both hardware
        // buttons and transport controls to MediaButtonCallback.
        mediaSession = new MediaSessionCompat(this, "MusicService", new ComponentName(getPackageName(), MusicReceiver.class.getName()), null);
        mediaSession.setCallback(new MediaButtonCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // The starting player is a local MusicPlayer in STATE_NONE. The service attaches as its
        // listener before start, so no early callback is missed.
        playback = new MusicPlayer(this);
        playback.setState(PlaybackModeUtils.STATE_NONE);
        playback.addListener(this);
        playback.start();

        sessionExtras = new Bundle();
        mediaSession.setExtras(sessionExtras);

        // Cast is set up only when DeviceUtils reports the services available. Any failure is
        // logged and leaves castSession or castManager null, which castListener and onDestroy
        // check.
        if (DeviceUtils.isGooglePlayServicesAvailable(this)) {
            try {
                castSession = CastSession.getInstance();
                castSession.addCastListener(castListener);
                castManager = CastManager.getInstance(getApplicationContext());
            } catch (Throwable e) {
                AppLog.logException(e);
            }
        }

        registerReceiver(networkReceiver, ConnectivityIntents.connectivityChangeFilter);

        // This runs after playback is created, because restoring the current song calls
        // playback.setCurrentSongId and seek.
        restoreState();

        if (AppLog.debugEnabled) {
            AppLog.logElapsed("Create music service");
        }
    }

    /**
     * Reads the "music" preferences written by savePlayingState. The queue is a space-separated id
     * list, and ids the content resolver no longer returns are skipped, so the current index is
     * found by matching ids rather than stored. Example: saved queue "4 8 4" with playing 4 gives
     * three entries, the last one a copy, and currentIndex 2. Each match of the playing id
     * overwrites the index and seeks the player to the saved position again.
     */
    private void restoreState() {
        SharedPreferences prefs = getSharedPreferences("music", MODE_PRIVATE);
        long playing = prefs.getLong("playing", -1);
        int position = prefs.getInt("position", 0);
        repeatMode = RepeatMode.fromValue(prefs.getInt("repeat", RepeatMode.REPEAT_NONE.getValue()));
        shuffleEnabled = prefs.getBoolean("shuffle", false);
        String strQueue = prefs.getString("queue", null);
        if (!TextUtils.isEmpty(strQueue)) {
            String[] array = strQueue.split(" ");
            Map<String, Song> map = AlbumResolver.querySongs(getContentResolver(), array);
            String first = Long.toString(playing);
            for (String id : array) {
                Song song = map.get(id);
                if (song != null) {
                    // Repeated ids map to the same Song object in the query result, so the repeat
                    // is stored as a copy.
                    if (queue.contains(song)) {
                        song = song.copy();
                    }
                    queue.add(song);
                    if (first.equals(id)) {
                        currentIndex = queue.size() - 1;
                        if (playback != null) {
                            playback.setCurrentSongId(first);
                            playback.seek(position);
                        }
                    }
                }
            }
        }

        // A saved order is read back only when shuffle was on. One unparsable token drops the
        // whole order and leaves shuffleOrder null.
        if (shuffleEnabled) {
            String sequences = prefs.getString("sequences", null);
            if (!TextUtils.isEmpty(sequences)) {
                String[] array = sequences.split(" ");
                if (array.length > 0) {
                    long[] tempOrder = new long[array.length];
                    boolean valid = true;
                    for (int i = 0; i < array.length; i++) {
                        try {
                            tempOrder[i] = Long.parseLong(array[i]);
                        } catch (Throwable e) {
                            AppLog.logException(e);
                            valid = false;
                            break;
                        }
                    }

                    if (valid) {
                        shuffleOrder = tempOrder;
                    }
                }
            }
        }
    }

    /**
     * Only songs flagged local are written: the queue string skips the others, and the playing id
     * becomes -1 when the current song is not local. Example: a queue of local 5, a non-local
     * song, then local 9 stores "5 9". Errors are logged and not rethrown, because onDestroy and
     * the other stop paths call this method.
     */
    private void savePlayingState() {
        try {
            if (AppLog.debugEnabled) {
                AppLog.info("Saving playing state.");
            }

            SharedPreferences prefs = getSharedPreferences("music", MODE_PRIVATE);
            long playingId = -1;
            if (currentIndex >= 0 && currentIndex < queue.size()) {
                Song song = queue.get(currentIndex);
                if (song.local) {
                    playingId = song.id;
                }
            }

            // onDestroy and onSleepTimerFinished call this method before releasing the player, so
            // the position is read from the song that is still loaded.
            int position = playback != null ? playback.getPosition() : 0;

            // Save queue IDs.
            int size = queue.size();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < size; i++) {
                Song s = queue.get(i);
                if (s.local) {
                    builder.append(s.id);
                    builder.append(" ");
                }
            }

            String str = builder.toString();
            // Drops the separator after the last id; an empty queue stays an empty string.
            if (str.endsWith(" ")) {
                str = str.substring(0, str.length() - 1);
            }

            // The shuffle flag is saved even when no order exists; "sequences" is then written as
            // null.
            boolean hasShuffleOrder = isShuffle();
            StringBuilder builder1 = null;
            if (hasShuffleOrder && shuffleOrder != null && shuffleOrder.length > 0) {
                builder1 = new StringBuilder();
                for (int i = 0; i < shuffleOrder.length; i++) {
                    builder1.append(shuffleOrder[i]);
                    if (i != shuffleOrder.length - 1) {
                        builder1.append(" ");
                    }
                }
            }

            prefs.edit().putLong("playing", playingId).putInt("position", position).putString("queue", str).putBoolean("shuffle", hasShuffleOrder)
                    .putString("sequences", builder1 == null ? null : builder1.toString()).putInt("repeat", getRepeatMode().getValue()).apply();
        } catch (Throwable e) {
            AppLog.logException(new IllegalStateException("Save playing state error:", e));
        }
    }

    /**
     * Builds a PendingIntent that starts this service again with the command action;
     * onStartCommand hands its "command" extra to handleCommand. PendingIntents with the same
     * request code and an equal intent match regardless of extras. With FLAG_UPDATE_CURRENT, a
     * later call with the same requestCode therefore replaces the earlier command, so each command
     * needs its own request code.
     */
    public PendingIntent createCommandPendingIntent(int requestCode, String command) {
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction("com.free.music.cmd");
        intent.putExtra("command", command);
        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        // Set first so that artwork callbacks finishing during teardown no longer post
        // notifications.
        destroyed = true;
        currentArtwork = null;

        // Removes the progress ticker and any pending sleep-timer expiry, since SleepTimer posts
        // on this same handler.
        handler.removeCallbacksAndMessages(null);
        progressUpdateRunning = false;
        // The artwork scheduler's thread ends with the service, dropping updates still pending.
        scheduler.shutdownNow();

        if (database != null) {
            database.close();
            database = null;
        }

        if (getBaseApplication() != null) {
            getBaseApplication().setMusicService(null);
        }

        // Runs while playback still exists, so the saved position comes from the loaded song.
        savePlayingState();

        // Removing the listener means a later cast event cannot swap players on a destroyed
        // service.
        if (castSession != null) {
            castSession.removeCastListener(castListener);
            castSession.release();
        }

        // A SecurityException from releasing the session is logged instead of thrown.
        try {
            if (mediaSession != null) {
                mediaSession.release();
            }
        } catch (SecurityException e) {
            AppLog.logException(e);
        }

        if (playback != null) {
            playback.release(false);
            playback = null;
        }

        // Unregistering a receiver that is not registered throws; the error is only logged.
        try {
            unregisterReceiver(networkReceiver);
        } catch (Throwable e) {
            AppLog.logException(e);
        }

        super.onDestroy();
    }

    /**
     * Created when the service object is constructed on the main thread, so progressUpdater and
     * SleepTimer's expiry runnable run there.
     */
    private final Handler handler = new Handler();

    /**
     * With notifyCurrent, the new listener gets the current state at once. With no current song it
     * gets STOPPED at position 0. Otherwise it gets a SongListChange and then the player's state
     * and position once the album is resolved: synchronously when currentAlbum matches, on a
     * background task otherwise. That callback also replaces currentAlbum.
     */
    @SuppressWarnings("unchecked")
    public void addProgressListener(final PlaybackListener listener, boolean notifyCurrent) {
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }

        if (notifyCurrent) {

            if (currentIndex < 0 || currentIndex >= queue.size()) {
                listener.onQueueChanged(new QueueChange(PlaybackModeUtils.STATE_STOPPED, 0));
            } else {
                Song song = queue.get(currentIndex);

                MediaLoaders.AlbumCallback cb = new MediaLoaders.AlbumCallback() {
                    @Override
                    public void onAlbumResolved(Album album, Song song) {
                        currentAlbum = album;

                        final SongListChange songListChange = new SongListChange(album, song, currentIndex, queue.size());
                        listener.onSongListChanged(songListChange);

                        if (playback != null) {
                            final QueueChange queueChange = new QueueChange(playback.getState(), playback.getPosition());
                            listener.onQueueChanged(queueChange);
                        }
                    }
                };

                if (currentAlbum != null && currentAlbum.id == song.albumId) {
                    cb.onAlbumResolved(currentAlbum, song);
                } else {
                    new MediaLoaders.SongAlbumTask(MusicService.this, song, cb, 9)
                            .executeOnExecutor(ThreadPools.newThreadExecutor);
                }
            }
        }

        // Covers a listener added while playback is already running but the ticker is stopped, for
        // example after the last listener was removed.
        if (!progressUpdateRunning && PlaybackModeUtils.isPlayingState(getState())) {
            handler.removeCallbacks(progressUpdater);
            handler.post(progressUpdater);
            progressUpdateRunning = true;
        }
    }

    /**
     * Fans out changes after currentIndex or the queue moves. It resolves the current song's
     * album, pushes the result to progress listeners, the owned notification, the widgets and the
     * media session, and then asks artworkLoader for the image, whose result arrives in
     * AlbumArtCallback. It does nothing without a valid current song.
     */
    private void refreshCurrentSongMetadata() {
        if (currentIndex >= 0 && currentIndex < queue.size()) {
            final Song song = queue.get(currentIndex);

            MediaLoaders.AlbumCallback cb = new MediaLoaders.AlbumCallback() {
                @Override
                public void onAlbumResolved(Album album, Song newSong) {
                    // The background path checks the current song again, because the index may
                    // have moved while the album was being looked up; a result for another song id
                    // is dropped.
                    if (newSong != null) {

                        if (currentIndex >= 0 && currentIndex < queue.size()) {
                            Song currentSong = queue.get(currentIndex);

                            // check if the current song is the same
                            if (currentSong == null || currentSong.id != newSong.id) {
                                return;
                            }
                        }

                        currentAlbum = album;

                        final SongListChange songListChange = new SongListChange(album, newSong, currentIndex, queue.size());

                        for (PlaybackListener listener : progressListeners) {
                            listener.onSongListChanged(songListChange);
                        }

                        if (notificationOwned) {
                            updateNotification(false, album, newSong);
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MusicService.this);
                        boolean showArtwork = prefs.getBoolean("showArtwork", true);

                        // Only update with song information if the widget is present.
                        if (widget.hasWidgets(MusicService.this)) {
                            widget.update(MusicService.this, !showArtwork, null);
                        }

                        if (mediaSession != null) {
                            try {
                                // First update with song information before the image.
                                MediaMetadataCompat metadata = buildMetadata(newSong, currentIndex + 1, queue.size());

                                // Until ArtworkUpdateTask publishes the new image, the session
                                // keeps showing the bitmap from the previous update.
                                if (currentArtwork != null) {
                                    metadata = new MediaMetadataCompat.Builder(metadata).putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentArtwork).build();
                                    if (AppLog.debugEnabled) {
                                        AppLog.info("update session with cached image: " + newSong.title);
                                    }
                                } else {
                                    if (AppLog.debugEnabled) {
                                        AppLog.info("update session without image: " + newSong.title);
                                    }
                                }

                                mediaSession.setMetadata(metadata);
                            } catch (Throwable e) {
                                AppLog.logException(e);
                            }
                        }

                        // The album image is loaded only when the showArtwork preference is on.
                        // AlbumArtCallback is tied to this song id, so a late image for another
                        // song is ignored.
                        if (showArtwork) {
                            if (AppLog.debugEnabled) {
                                AppLog.info("Load album image for song " + newSong.title + " from Music Service data change.");
                            }

                            artworkLoader.loadSong(newSong, album, new AlbumArtCallback(newSong.id), null, null, false);
                        }
                    }
                }
            };

            // An unfinished earlier lookup is cancelled so that it does not compete with the one
            // started below.
            if (artworkTask != null && artworkTask.getStatus() != AsyncTask.Status.FINISHED) {
                artworkTask.cancel(true);
            }

            if (currentAlbum != null && song.albumId == currentAlbum.id) {
                cb.onAlbumResolved(currentAlbum, song);
            } else {
                artworkTask = new MediaLoaders.SongAlbumTask(this, song, cb, 9);
                artworkTask.executeOnExecutor(ThreadPools.newThreadExecutor);
            }
        }
    }

    /**
     * Translates the player state into a PlaybackStateCompat. Playing, buffering, paused and
     * stopped map one to one; any other state, including STATE_NONE, maps to STATE_NONE, always at
     * speed 1. The advertised actions are the same in every state.
     */
    private void updatePlaybackState() {
        if (mediaSession != null && playback != null) {
            PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
            PlaybackModeUtils state = playback.getState();
            int compatState = PlaybackStateCompat.STATE_NONE;
            if (state == PlaybackModeUtils.STATE_PLAYING) {
                compatState = PlaybackStateCompat.STATE_PLAYING;
            } else if (state == PlaybackModeUtils.STATE_BUFFERING) {
                compatState = PlaybackStateCompat.STATE_BUFFERING;
            } else if (state == PlaybackModeUtils.STATE_PAUSED) {
                compatState = PlaybackStateCompat.STATE_PAUSED;
            } else if (state == PlaybackModeUtils.STATE_STOPPED) {
                compatState = PlaybackStateCompat.STATE_STOPPED;
            }

            builder.setState(compatState, playback.getPosition(), 1f);

            // Supported transport actions.
            builder.setActions(PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP |
                    PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH);

            mediaSession.setPlaybackState(builder.build());
        }
    }

    /**
     * Reposts itself every 1000 ms until removeCallbacks. onStateChanged, addProgressListener and
     * removeProgressListener start and stop it.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            notifyPlaybackProgress();

            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Sends the shared playbackState to every progress listener, but only when
     * playback.hasPrevious() is true. While buffering, the position is sent as -1 instead of the
     * player's position.
     */
    private void notifyPlaybackProgress() {
        if (playback != null && playback.hasPrevious()) {
            long position = playback.getState() == PlaybackModeUtils.STATE_BUFFERING ? -1 : playback.getPosition();
            playbackState.state = playback.getState();
            playbackState.position = position;

            for (PlaybackListener listener : progressListeners) {
                listener.onQueueChanged(playbackState);
            }
        }
    }

    /**
     * The ticker stops once the last listener leaves; a later addProgressListener restarts it if a
     * song is playing.
     */
    public void removeProgressListener(PlaybackListener listener) {
        progressListeners.remove(listener);

        if (progressUpdateRunning && progressListeners.isEmpty()) {
            handler.removeCallbacks(progressUpdater);
            progressUpdateRunning = false;
        }
    }

    /**
     * With update, a load for the current song is started, and its result goes to every artwork
     * listener, not only this one. Nothing loads when the showArtwork preference is off.
     */
    public void addArtworkListener(ArtworkCallback artworkCallback, boolean update) {
        if (!artworkListeners.contains(artworkCallback)) {
            artworkListeners.add(artworkCallback);
        }

        if (update) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean showArtwork = prefs.getBoolean("showArtwork", true);

            if (!showArtwork) {
                return;
            }

            if (currentIndex >= 0 && currentIndex < queue.size()) {
                Song song = queue.get(currentIndex);
                artworkLoader.loadSong(song, null, new AlbumArtCallback(song.id), null, null, false);
            }
        }
    }

    public void removeArtworkListener(ArtworkCallback artworkCallback) {
        artworkListeners.remove(artworkCallback);
    }

    /**
     * Returns START_STICKY, so the system may restart the service after killing it and then
     * deliver a null intent, which is skipped. Only the "com.free.music.cmd" action is handled.
     * "widget_update" redraws the widgets without song data when nothing is current, using the
     * widget ids the intent carries if any; otherwise it runs a full metadata refresh. Other
     * commands go to handleCommand, and any exception is logged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start after close or stopService allows notifications again.
        destroyed = false;
        if (intent != null) {
            try {
                String action = intent.getAction();
                String command = intent.getStringExtra("command");

                if ("com.free.music.cmd".equals(action)) {
                    if ("widget_update".equals(command)) {
                        if (queue.size() == 0 || currentIndex < 0) {
                            int[] ids = intent.getIntArrayExtra("widget_ids");
                            if (ids == null) {
                                widget.update(this, true, null);
                            } else {
                                widget.updateWidgets(this, ids, true, null);
                            }
                        } else {
                            refreshCurrentSongMetadata();
                        }
                    } else {
                        if (AppLog.debugEnabled) {
                            AppLog.info("Music Service command received: " + command);
                        }
                        handleCommand(command);
                    }
                }
            } catch (Throwable e) {
                AppLog.logException(e);
            }
        }

        return START_STICKY;
    }

    /**
     * Shared entry point for intents, media buttons and transport controls; a null or unknown
     * command only runs the ownership check at the top. "close" saves state, removes the owned
     * notification, releases the player and stops the service. "widget_play" makes the first song
     * current when none is. "widget_repeat" moves to the next RepeatMode and redraws the widgets
     * and, on Android N and later, the owned notification.
     */
    private void handleCommand(String command) {
        // When the app has no activities, the service takes over the notification; this method
        // never hands it back.
        if (getBaseApplication() != null && getBaseApplication().getActivityCount() == 0) {
            notificationOwned = true;
        }

        // play_pause pauses while playing and plays otherwise.
        if ("play_pause".equals(command)) {
            if (PlaybackModeUtils.isPlayingState(getState())) {
                pause();
            } else {
                play();
            }
        } else if ("pause".equals(command)) {
            pause();
        } else if ("play".equals(command)) {
            // With disableAutoplay on, a play command that arrives just after a Bluetooth
            // connection is dropped, so connecting a headset does not start music.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean disableAutoplay = prefs.getBoolean("disableAutoplay", false);
            if (disableAutoplay && getBaseApplication() != null && getBaseApplication().isBluetoothJustConnected()) {
                if (AppLog.debugEnabled) {
                    AppLog.info("Bluetooth just connected, ignore play command.");
                }
            } else {
                try {
                    play();
                } catch (Throwable e) {
                    DeviceUtils.showErrorToast(MusicService.this, R.string.operation_failed, e, true);
                }
            }
        } else if ("next".equals(command)) {
            skipNext();
        } else if ("back".equals(command)) {
            skipPrevious();
        } else if ("close".equals(command)) {
            destroyed = true;
            savePlayingState();
            if (notificationOwned) {
                removeNotification();
            }
            if (playback != null) {
                playback.release(true);
            }
            stopSelf();
        } else if ("widget_play".equals(command)) {
            if (currentIndex < 0 && queue.size() > 0) {
                currentIndex = 0;
            }
            try {
                play();
            } catch (Throwable e) {
                DeviceUtils.showErrorToast(MusicService.this, R.string.operation_failed, e, true);
            }
        } else if ("widget_repeat".equals(command)) {
            RepeatMode mode = getRepeatMode().next();
            setRepeatMode(mode);
            if (widget.hasWidgets(this)) {
                widget.update(this, false, null);
            }

            Toast.makeText(this, mode.getLabelRes(), Toast.LENGTH_SHORT).show();
            if (notificationOwned && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                loadNotificationArtwork(false);
            }
        } else if ("widget_shuffle".equals(command)) {
            // This branch turns shuffle on and the else branch turns it off.
            boolean wasShuffled = isShuffle();
            // Example: queue A, B, C with B current. Turning shuffle on saves the ids A, B, C and
            // builds a queue with B first, followed by A and C in random order, at index 0.
            // Turning it off rebuilds A, B, C from the saved ids with B at index 1.
            if (!wasShuffled) {
                List<Song> disOrderedlist = new ArrayList<>(getQueue());
                int currentPos = getQueuePosition();
                Song currentSong = null;
                if (currentPos >= 0 && currentPos < disOrderedlist.size()) {
                    currentSong = disOrderedlist.get(currentPos);
                }

                // The unshuffled order is saved as ids before shuffling, so turning shuffle off
                // can restore it. replaceQueue is called with shuffled=true below, so this saved
                // order is kept.
                long[] ids = PlaybackHelper.toIds(disOrderedlist);
                setShuffleOrder(ids);

                if (currentSong != null) {
                    disOrderedlist.remove(currentSong);
                }
                Collections.shuffle(disOrderedlist);
                if (currentSong != null) {
                    disOrderedlist.add(0, currentSong);
                }
                replaceQueue(disOrderedlist, 0, true);
            } else {
                List<Song> disOrderedlist = new ArrayList<>(getQueue());
                int currentPos = getQueuePosition();
                Song currentSong = null;
                if (currentPos >= 0 && currentPos < disOrderedlist.size()) {
                    currentSong = disOrderedlist.get(currentPos);
                }

                // When restoreOrder returns null, the queue is sorted by title instead. If there
                // was no current song, indexOf(null) gives -1, which leaves no current song.
                List<Song> list = PlaybackHelper.restoreOrder(disOrderedlist, getShuffleOrder());
                if (list != null) {
                    int newPos = list.indexOf(currentSong);
                    replaceQueue(list, newPos, false);
                } else {
                    Collections.sort(disOrderedlist, MediaComparators.songTitleComparator);
                    int newPos = disOrderedlist.indexOf(currentSong);
                    replaceQueue(disOrderedlist, newPos, false);
                }
            }

            if (widget.hasWidgets(this)) {
                widget.update(this, false, null);
            }

            Toast.makeText(this, wasShuffled ? R.string.shuffle_off : R.string.shuffle_on, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binding also allows notifications again after a close, as onStartCommand does.
     */
    @Override
    public IBinder onBind(Intent intent) {
        destroyed = false;

        binder.setService(this);
        return binder;
    }

    /**
     * Called by the player when a song ends. It first records the play for local songs and
     * scrobbles the song as complete with its full duration. An expired stop-after-song timer then
     * ends playback. With no next index, which is the end of the queue without repeat, it rewinds
     * to the first song and stops. With playNext it advances the index, updates metadata, session
     * state and scrobbling, and prepares the following song, without calling play. Otherwise it
     * seeks to 0 and plays the next index.
     */
    @Override
    public void onSongCompleted(boolean playNext) {
        if (currentIndex >= 0 && currentIndex < queue.size()) {
            Song song = queue.get(currentIndex);
            if (song.local) {
                SongQuery.recordPlay(database, song);
            }

            if (scrobbler != null) {
                scrobbler.scrobble(this, song, Scrobbler.ScrobbleState.COMPLETE, song.duration);
            }
        }

        // getRemainingMillis is clamped to 0 after the end time, so this check holds once the
        // timer has run out.
        if (sleepTimer != null && sleepTimerStopsAfterSong && sleepTimer.getRemainingMillis() == 0) {
            onSleepTimerFinished();
        } else {
            int index = getNextIndex();
            if (index == -1) {
                //End of playlist, reset to first song
                currentIndex = 0;
                refreshCurrentSongMetadata();
                if (playback != null) {
                    playback.seek(0);
                    playback.release(true);
                }
            } else if (playback != null && playNext) {
                currentIndex = index;
                refreshCurrentSongMetadata();
                updatePlaybackState();
                if (scrobbler != null && currentIndex >= 0 && currentIndex < queue.size()) {
                    Song song = queue.get(currentIndex);
                    scrobbler.scrobble(this, song, scrobbler.toScrobbleState(song, playback.getState()), 0);
                }
                prepareNextSong();
            } else if (playback != null) {
                playback.seek(0);
                currentIndex = index;
                play();
            }
        }
    }

    /**
     * The player reports the song id it moved to. Nothing happens when that song is already
     * current, when the id is not numeric, or when there is no valid current index; otherwise the
     * first queue entry with that id becomes current.
     */
    @Override
    public void onSongChanged(String songId) {
        if (songId != null) {
            try {
                long id = Long.parseLong(songId);

                if (currentIndex >= 0 && currentIndex < queue.size()) {
                    Song current = queue.get(currentIndex);
                    if (current != null && current.id == id) {
                        return;
                    }

                    for (int i = 0; i < queue.size(); i++) {
                        Song song = queue.get(i);
                        if (song != null && song.id == id) {
                            currentIndex = i;
                            refreshCurrentSongMetadata();
                            break;
                        }
                    }
                }
            } catch (NumberFormatException e) {
                // Ignore.
            }
        }
    }

    /**
     * Searches a copy of the queue first, so queue edits do not disturb the loop, then falls back
     * to the content resolver for songs outside the queue. A non-numeric id returns null.
     */
    public Song getSongById(String id) {
        try {
            long songId = Long.parseLong(id);

            List<Song> list = new ArrayList<>(queue);
            for (int i = 0; i < list.size(); i++) {
                Song song = list.get(i);
                if (song != null && song.id == songId) {
                    return song;
                }
            }

            return AlbumResolver.querySong(getContentResolver(), songId);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public ArtworkLoader getArtworkLoader() {
        return artworkLoader;
    }

    // Prepares the next song according to the repeat mode and the sleep timer.
    @Override
    public void prepareNextSong() {
        if (playback != null) {
            // A player that is not gapless always gets null. A gapless one preloads the song that
            // getNextIndex picks, which with REPEAT_ONE is the current song again.
            if (playback.isGapless()) {
                int index = getNextIndex();
                if(index < 0 || index >= queue.size())
                {
                    playback.setNextSong(null);
                    return;
                }

                Song nextSong = queue.get(index);
                boolean stop = false;

                // In stop-after-song mode, no next song is prepared if the timer ends before the
                // current song does. For example, 2 minutes left against a 3:30 song leaves
                // playback.setNextSong(null).
                if (sleepTimer != null && sleepTimerStopsAfterSong && currentIndex >= 0 && currentIndex < queue.size()) {
                    Song currentSong = queue.get(currentIndex);
                    if (sleepTimer.getRemainingMillis() < currentSong.duration) {
                        playback.setNextSong(null);
                        stop = true;
                    }
                }

                if (!stop) {
                    playback.setNextSong(nextSong);
                }
            } else {
                playback.setNextSong(null);
            }
        }
    }

    /**
     * Example with three songs and currentIndex 2: REPEAT_ALL gives 0, REPEAT_ONE gives 2 and
     * REPEAT_NONE gives -1. With currentIndex -1 and a non-empty queue, REPEAT_NONE and REPEAT_ALL
     * both give 0, while REPEAT_ONE returns currentIndex unchecked and so can give -1.
     */
    private int getNextIndex() {
        int index = -1;
        switch (repeatMode) {
            case REPEAT_ALL:
                if (!queue.isEmpty()) {
                    index = currentIndex + 1;
                    if (index >= queue.size()) {
                        index = 0;
                    }
                }
                break;
            case REPEAT_ONE:
                index = currentIndex;
                break;
            case REPEAT_NONE:
                if (currentIndex < queue.size() - 1) {
                    index = currentIndex + 1;
                    if (index >= queue.size()) {
                        index = -1;
                    }
                }
                break;
        }
        return index;
    }

    @Override
    public void onStateChanged(PlaybackModeUtils curr) {
        if (curr != PlaybackModeUtils.STATE_BUFFERING) {
            if (curr != lastState) {
                if (playback != null) {
                    if (notificationOwned) {
                        loadNotificationArtwork(false);
                    }
                    if (widget.hasWidgets(this)) {
                        widget.update(MusicService.this, false, null);
                    }
                }

                notifyPlaybackProgress();

                lastState = curr;
            }

            updatePlaybackState();
        }

        if (PlaybackModeUtils.isPlayingState(curr) && !progressListeners.isEmpty()) {
            handler.removeCallbacks(progressUpdater);
            handler.post(progressUpdater);
            progressUpdateRunning = true;
        } else {
            handler.removeCallbacks(progressUpdater);
            progressUpdateRunning = false;
        }

        if (curr == PlaybackModeUtils.STATE_PLAYING || curr == PlaybackModeUtils.STATE_BUFFERING) {
            errorCount = 0;
        }

        if (scrobbler != null && currentIndex >= 0 && currentIndex < queue.size()) {
            Song song = queue.get(currentIndex);
            scrobbler.scrobble(MusicService.this, song, scrobbler.toScrobbleState(song, curr), playback == null ? 0 : playback.getPosition());
        }
    }

    @Override
    public void onError(String message) {
        if (!TextUtils.isEmpty(message)) {
            AppLog.errorWithoutThrowable(message);
        }

        errorCount++;
        if (errorCount > 20 || queue.size() < errorCount) {
            if (playback != null) {
                playback.seek(0);
                playback.release(true);
            }

            Toast.makeText(MusicService.this, getString(R.string.operation_failed)
                    + "\n\njava.lang.IllegalStateException: songs cannot play, the media format may not be supported.", Toast.LENGTH_LONG).show();
            return;
        }

        switch (repeatMode) {
            case REPEAT_ALL:
                if (queue.size() > 1) {
                    skipNext();
                } else if (playback != null) {
                    playback.seek(0); //If there is just one song in the queue we can't skip to the next one.
                    playback.release(true);
                }
                break;
            case REPEAT_ONE:
                if (playback != null) {
                    playback.seek(0);
                    playback.release(true);
                }
                break;
            case REPEAT_NONE:
                if (currentIndex < queue.size() - 1) {
                    skipNext();
                } else {
                    currentIndex = 0;
                    refreshCurrentSongMetadata();
                    if (playback != null) {
                        playback.seek(0);
                        playback.release(true);
                    }
                }
                break;
        }
    }

    @Override
    public void play() {
        if (playback != null && currentIndex >= 0 && currentIndex < queue.size()) {
            if (AppLog.debugEnabled) {
                AppLog.markTime();
            }

            if (mediaSession != null && !mediaSession.isActive()) {
                mediaSession.setActive(true);
            }

            Song song = queue.get(currentIndex);
            playback.play(song);

            if (AppLog.debugEnabled) {
                AppLog.logElapsed("Start playing song");
            }

            refreshCurrentSongMetadata();

            prepareNextSong();
        }
    }

    @Override
    public void setQueueAt(List<Song> list, int index, boolean shuffled) {
        this.shuffleEnabled = shuffled;
        if (!this.shuffleEnabled) {
            shuffleOrder = null;
        }
        if (queue != list) {
            queue.clear();
            queue.addAll(list);
        }
        this.currentIndex = index;

        play();
    }

    @Override
    public void replaceQueue(List<Song> list, int index, boolean shuffled) {
        this.shuffleEnabled = shuffled;
        if (!this.shuffleEnabled) {
            shuffleOrder = null;
        }
        if (queue != list) {
            queue.clear();
            queue.addAll(list);
        }
        this.currentIndex = index;

        refreshCurrentSongMetadata();

        prepareNextSong();
    }

    @Override
    public void setShuffleOrder(long[] ids) {
        shuffleOrder = ids;
    }

    @Override
    public long[] getShuffleOrder() {
        return shuffleOrder;
    }

    @Override
    public void addToQueue(List<Song> list) {
        if (list != null) {
            for (Song song : list) {
                Song s = song;
                if (queue.contains(s)) {
                    s = s.copy();
                }
                queue.add(s);
            }
        }
        refreshCurrentSongMetadata();
        prepareNextSong();
    }

    @Override
    public void removeFromQueue(List<Song> songs) {
        SongIdSet idSet = new SongIdSet();
        for (Song s : songs) {
            idSet.add(s.id);
        }

        int size = queue.size();
        List<Song> removedSongs = new ArrayList<>();
        int removedCount = 0;
        for (int i = 0; i < size; i++) {
            Song song = queue.get(i);
            if (idSet.contains(song.id)) {
                removedSongs.add(song);
                if (i < currentIndex) {
                    removedCount++;
                } else if (currentIndex == i) {
                    currentIndex = -1;
                    if (playback != null) {
                        playback.release(true);
                    }
                }
            }
        }

        if (currentIndex != -1) {
            currentIndex -= removedCount;
        }

        queue.removeAll(removedSongs);

        // The next song is prepared again only while a current song exists and the player is not
        // stopped.
        if (playback != null && playback.getState() != PlaybackModeUtils.STATE_STOPPED && currentIndex >= 0) {
            prepareNextSong();
        }

        if (removedSongs.size() > 0) {
            refreshCurrentSongMetadata();
        }

        // With an empty queue, refreshCurrentSongMetadata does nothing, so the widgets are redrawn
        // here instead.
        if (queue.isEmpty() && widget.hasWidgets(this)) {
            widget.update(this, false, null);
        }
    }

    @Override
    public void playNext(Song song) {
        if (currentIndex < queue.size()) {
            Song s = song;
            if (queue.contains(s)) {
                s = s.copy();
            }
            queue.add(currentIndex + 1, s);
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            refreshCurrentSongMetadata();
            prepareNextSong();
        }
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it changes the queue.
     */
    @Override
    public List<Song> getQueue() {
        return queue;
    }

    /**
     * Returns 0 once onDestroy has released the player.
     */
    public long getCurrentPosition() {
        return playback == null ? 0 : playback.getPosition();
    }

    @Override
    public int getQueuePosition() {
        return currentIndex;
    }

    /**
     * Besides pausing, this activates the session if it is inactive and saves the queue and
     * position.
     */
    @Override
    public void pause() {
        if (playback != null) {
            playback.pause();

            if (mediaSession != null && !mediaSession.isActive()) {
                mediaSession.setActive(true);
            }

            savePlayingState();
        }
    }

    /**
     * Moves forward and wraps to the first song whatever the repeat mode. While playing, the new
     * song starts at once; otherwise only metadata and listeners change, and the following play
     * call starts it.
     */
    @Override
    public void skipNext() {
        if (!queue.isEmpty()) {
            currentIndex++;
            if (currentIndex >= queue.size()) {
                currentIndex = 0;
            }
            if (playback != null) {
                playback.seek(0);
            }
            if (PlaybackModeUtils.isPlayingState(getState())) {
                play();
            } else {
                refreshCurrentSongMetadata();
                notifyPlaybackProgress();
            }
        }
    }

    /**
     * Example: 7 s into a song, the index stays and the song restarts at 0. At 3 s it moves back
     * one song, wrapping from index 0 to the last song. With an empty queue the index becomes -1.
     */
    @Override
    public void skipPrevious() {
        if (playback != null) {
            if (playback.getPosition() > 5000) {
                //If more than 5 seconds track, go to beginning of track instead of previous one
            } else {
                if (currentIndex > 0) {
                    currentIndex--;
                } else {
                    currentIndex = queue.size() - 1;
                }
            }

            if (playback != null) {
                playback.seek(0);
            }

            if (PlaybackModeUtils.isPlayingState(getState())) {
                play();
            } else {
                refreshCurrentSongMetadata();
                notifyPlaybackProgress();
            }
        }
    }

    /**
     * When paused on a song the player has not loaded yet, for example after skipping while
     * paused, the position goes through playback.seek, the same call restoreState and
     * switchPlayback make before a song plays. Every other case uses playback.seekTo.
     */
    @Override
    public void seek(int position) {
        if (playback != null) {
            if (!PlaybackModeUtils.isPlayingState(getState()) && currentIndex >= 0 && currentIndex < queue.size()) {
                Song song = queue.get(currentIndex);
                if (song != null) {
                    String playingId = Long.toString(song.id);
                    if (!playingId.equals(playback.getCurrentSongId())) {
                        playback.seek(position);
                        return;
                    }
                }
            }

            playback.seekTo(position);
        }
    }

    @Override
    public boolean isShuffle() {
        return shuffleEnabled;
    }

    /**
     * The prepared next song depends on the mode, so it is prepared again.
     */
    @Override
    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        prepareNextSong();
    }

    @Override
    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    // Keeps only the current song in the queue.
    @Override
    public void clearQueue() {
        // With no valid current song, the queue is emptied and the index set to -1. No metadata
        // refresh or next-song preparation runs here.
        if (currentIndex >= 0 && currentIndex < queue.size()) {
            Song song = queue.get(currentIndex);
            queue.clear();
            queue.add(song);
            currentIndex = 0;
        } else {
            queue.clear();
            currentIndex = -1;
        }
    }

    /**
     * Rebuilds the notification for the current song. It uses the cached album when the ids match;
     * otherwise it looks the album up in the background and drops the result if the current song
     * changed meanwhile. Runs only with a player and a valid current song.
     */
    public void loadNotificationArtwork(final boolean showArtwork) {
        if (playback != null && currentIndex >= 0 && currentIndex < queue.size()) {
            final Song song = queue.get(currentIndex);

            if (notificationArtworkTask != null && notificationArtworkTask.getStatus() != AsyncTask.Status.FINISHED) {
                notificationArtworkTask.cancel(true);
            }

            if (currentAlbum != null && song.albumId == currentAlbum.id) {
                // We have resolved the album and do not need to load it again.
                updateNotification(showArtwork, currentAlbum, song);
            } else {
                MediaLoaders.AlbumCallback cb = new MediaLoaders.AlbumCallback() {
                    @Override
                    public void onAlbumResolved(Album album, Song s) {
                        if (s != null) {

                            if (currentIndex >= 0 && currentIndex < queue.size()) {
                                final Song currentSong = queue.get(currentIndex);

                                // check if the current song is the same
                                if (currentSong == null || s.id != currentSong.id) {
                                    return;
                                }
                            }

                            updateNotification(showArtwork, album, s);
                        }
                    }
                };

                notificationArtworkTask = new MediaLoaders.SongAlbumTask(this, song, cb, 9);
                notificationArtworkTask.executeOnExecutor(ThreadPools.newThreadExecutor);
            }
        }
    }

    /**
     * Every notification here uses id 100, so each one replaces the last. While playing, the
     * service is put in the foreground with it. Otherwise the service leaves the foreground but
     * keeps the notification (stopForeground(false)) and posts it again. Nothing is posted once
     * destroyed is set.
     */
    private void updateNotification(boolean showArtwork, Album album, Song song) {

        if (!destroyed && song != null && notificationController != null) {

            try {
                boolean isPlaying = PlaybackModeUtils.isPlayingState(getState());
                Notification notification = notificationController.createNotification(this, showArtwork, album, song, isPlaying);

                if (AppLog.debugEnabled) {
                    AppLog.info("update notification: " + song.title);
                }

                if (isPlaying) {
                    startForeground(100, notification);
                } else {
                    stopForeground(false);
                    notificationManager.notify(100, notification);
                }
            } catch (Throwable e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * Cancels the controller, leaves the foreground and removes notification 100.
     */
    public void removeNotification() {
        if (notificationController != null) {
            notificationController.cancel();
        }

        stopForeground(true);

        notificationManager.cancel(100);
    }

    public void setNotificationOwned(boolean notificationOwned) {
        this.notificationOwned = notificationOwned;
    }


    /**
     * Returns null once onDestroy has released the player.
     */
    @Override
    public PlaybackModeUtils getState() {
        return playback != null ? playback.getState() : null;
    }

    @Override
    public void applyEffects() {
        if (playback != null) {
            playback.applyEffects();
        }
    }

    /**
     * mins of -1 clears the timer, and any previous timer's expiry is cancelled first. In normal
     * mode, expiry ends playback at once. In stop-after-song mode the runnable does nothing, and
     * onSongCompleted ends playback after the song during which the timer ran out. prepareNextSong
     * runs last, so a gapless player drops its preloaded song when the timer will run out first.
     */
    @Override
    public void setSleepTimer(int mins, boolean stopsAfterSong) {
        sleepTimerStopsAfterSong = stopsAfterSong;

        if (sleepTimer != null) {
            sleepTimer.cancel();
        }

        if (mins != -1) {
            // Set normal sleep mode.
            sleepTimer = new SleepTimer(mins, new Runnable() {
                public void run() {
                    if (!sleepTimerStopsAfterSong) {
                        // Normal timer (not set to stop after this track)
                        onSleepTimerFinished();
                    }
                }
            });
        } else {
            sleepTimer = null;
        }

        prepareNextSong();
    }

    /**
     * The service stops itself only when it owns the notification. Otherwise it only clears the
     * timer, saves state and calls release(true).
     */
    private void onSleepTimerFinished() {
        sleepTimer = null;

        // Saved before the player is released, so the position is read from the loaded song.
        savePlayingState();

        if (notificationOwned) {
            // Set before the notification is removed, so late artwork callbacks do not post it
            // again.
            destroyed = true;
            removeNotification();
        }

        if (playback != null) {
            playback.release(true);
        }

        if (notificationOwned) {
            // Stop ourselves.
            stopSelf();
        }
    }

    /**
     * Also true when no player exists.
     */
    public boolean isPlaybackStopped() {
        return playback == null || !playback.isPlaying();
    }

    /**
     * Unlike close, this does not release the player; onDestroy releases it when the service is
     * actually destroyed, which Android defers while clients are still bound.
     */
    public void stopService() {
        destroyed = true;
        savePlayingState();

        if (notificationOwned) {
            removeNotification();
        }

        stopSelf(); // call onDestroy().
    }

    /**
     * Returns -1 with no timer. In stop-after-song mode it returns 0 from expiry until the song
     * ends.
     */
    @Override
    public long getSleepTimerRemaining() {
        return sleepTimer == null ? -1 : sleepTimer.getRemainingMillis();
    }

    @Override
    public SQLiteOpenHelper getDatabase() {
        return database;
    }

    /**
     * Publishes a loaded bitmap to the notification, the widgets and the lock-screen session,
     * running on the scheduler thread. It checks isCancelled and isCurrentSong between steps,
     * because a newer image or a queue change can overtake it. The finally block drops both
     * references, so the bitmap is not held after the run.
     */
    class ArtworkUpdateTask extends PriorityWorker {

        private Bitmap artwork;
        private Song song;

        @SuppressWarnings("unchecked")
        ArtworkUpdateTask(Bitmap artwork, Song song) {
            super(9);
            this.artwork = artwork;
            this.song = song;
        }

        @Override
        public void doWork() {
            try {
                if (artwork == null || song == null || isCancelled() || !isCurrentSong()) {
                    return;
                }

                Bitmap widgetArtwork = null;

                try {
                    if (!destroyed) {
                        Bitmap notificationArtwork;
                        // From Jelly Bean on, the notification copy is limited to 400 * 1024
                        // bytes. Older versions allow 800 * 1024 and hand the same scaled bitmap
                        // to the widget.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            notificationArtwork = DeviceUtils.scaleBitmapToMaxBytes(artwork, 400 * 1024);
                        } else {
                            // Older versions also reuse the scaled image for the widget.
                            notificationArtwork = DeviceUtils.scaleBitmapToMaxBytes(artwork, 800 * 1024);
                            widgetArtwork = notificationArtwork;
                        }

                        if (notificationArtwork != null && notificationController != null) {
                            Notification notification = notificationController.createArtworkNotification(MusicService.this, notificationArtwork);
                            if (notification != null) {
                                if (AppLog.debugEnabled) {
                                    AppLog.info("update notification with album image: " + song.title);
                                }
                                notificationManager.notify(100, notification);
                            }
                        }
                    }
                } catch (Throwable e) {
                    AppLog.logException(e);
                }

                if (isCancelled() || !isCurrentSong()) {
                    return;
                }

                if (widget.hasWidgets(MusicService.this)) {
                    // The widget gets the full artwork unless the older-version scaled copy
                    // exists.
                    widget.update(MusicService.this, true, widgetArtwork == null ? artwork : widgetArtwork);
                }

                if (mediaSession == null) {
                    return;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MusicService.this);
                boolean showArtwork = prefs.getBoolean("lockScreenArtwork", true);

                // With lockScreenArtwork off, the session gets text metadata only, and
                // currentArtwork is cleared so that refreshCurrentSongMetadata does not add a
                // bitmap either.
                if (!showArtwork) {
                    try {
                        MediaMetadataCompat metadata = buildMetadata(song, currentIndex + 1, queue.size());
                        if (AppLog.debugEnabled) {
                            AppLog.info("update session without image enabled: " + song.title);
                        }
                        if (!isCancelled() && isCurrentSong()) {
                            mediaSession.setMetadata(metadata);

                            // Clear the artwork reference.
                            currentArtwork = null;
                        }
                    } catch (Throwable e) {
                        AppLog.logException(e);
                    }

                    return;
                }


                try {

                    // The session image is scaled to fit 800 by 480; a null result skips the
                    // session update.
                    Bitmap lockScreenArtwork = DeviceUtils.scaleBitmapToFit(artwork, 800, 480);

                    if (lockScreenArtwork != null) {
                        // Before Lollipop, when scaling returned the input bitmap itself, an
                        // RGB_565 copy is used instead, so the session holds its own bitmap.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && lockScreenArtwork == artwork) {
                            lockScreenArtwork = artwork.copy(Bitmap.Config.RGB_565, false);
                        }
                    } else {
                        return;
                    }

                    // Then update with artwork.
                    MediaMetadataCompat metadata = buildMetadata(song, currentIndex + 1, queue.size());
                    if (metadata != null && lockScreenArtwork != null) {
                        metadata = new MediaMetadataCompat.Builder(metadata).putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, lockScreenArtwork).build();

                        if (AppLog.debugEnabled) {
                            AppLog.info("update session with image: " + song.title);
                        }

                        if (!isCancelled() && isCurrentSong()) {
                            mediaSession.setMetadata(metadata);
                            // Remembered so that refreshCurrentSongMetadata can reuse it for later
                            // metadata.
                            currentArtwork = lockScreenArtwork;
                        }
                    }
                } catch (Throwable e) {
                    AppLog.logException(e);
                    // On OutOfMemoryError, a garbage collection is requested after logging.
                    if (e instanceof OutOfMemoryError) {
                        System.gc();
                    }
                }
            } finally {
                artwork = null;
                song = null;
            }
        }

        /**
         * Compares by identity, not id, so a copied duplicate of the song does not count. The
         * catch covers the queue changing on another thread between the bounds check and get.
         */
        private boolean isCurrentSong() {
            try {
                return currentIndex >= 0 && currentIndex < queue.size() && queue.get(currentIndex) == song;
            } catch (Throwable e) {
                // Ignore as the song may have been removed.
                return false;
            }
        }
    }

    /**
     * An artist of "<unknown>" is shown as the localized unknown-artist string in the artist,
     * album artist and subtitle fields. index is the 1-based track number, so callers pass
     * currentIndex + 1. A null song gives null.
     */
    private MediaMetadataCompat buildMetadata(Song song, int index, int totalCount) {
        if (song == null) {
            return null;
        }

        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Long.toString(song.id))
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.album)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "<unknown>".equals(song.artist) ?
                        getString(R.string.unknown_artist) : song.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, "<unknown>".equals(song.artist) ?
                        getString(R.string.unknown_artist) : song.artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, song.duration)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, song.title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "<unknown>".equals(song.artist) ?
                        getString(R.string.unknown_artist) : song.artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, index)
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, totalCount)
                .build();
    }

    /**
     * Moves playback to newPlayback. It reads the old player's state, position and song id, gives
     * them to the new player and starts it; if start throws, a toast is shown and the old player
     * stays in use. Only after a successful start is the old player released and replaced. The old
     * state then decides whether the new player plays, pauses or stays idle, and a result that is
     * not playing is saved.
     */
    private void switchPlayback(PlayerControl newPlayback, boolean autoplay) {
        if (newPlayback == null) {
            throw new IllegalArgumentException("Playback cannot be null");
        }

        if (AppLog.debugEnabled) {
            AppLog.markTime();
        }

        PlaybackModeUtils state = playback.getState();
        int pos = playback.getPosition();
        String oldMediaPath = playback.getCurrentSongId();

        if (AppLog.debugEnabled) {
            AppLog.debug("Current position from " + newPlayback + " is ", pos);
        }

        newPlayback.addListener(this);
        // A negative position is passed on as 0.
        newPlayback.seek(pos < 0 ? 0 : pos);
        newPlayback.setCurrentSongId(oldMediaPath);

        try {
            newPlayback.start();
        } catch (Throwable e) {
            DeviceUtils.showErrorToast(MusicService.this, R.string.ccl_failed_to_connect, e, false);
            return;
        }

        playback.release(false);

        playback = newPlayback;

        if (state != null) {
            switch (state) {
                case STATE_PLAYING:
                    // A player that was playing continues with autoplay. Without autoplay it is
                    // paused, and with no valid current song it gets release(true).
                    if (autoplay && (currentIndex >= 0) && (currentIndex < queue.size())) {
                        playback.play(queue.get(currentIndex));
                    } else if (!autoplay) {
                        playback.pause();
                    } else {
                        playback.release(true);
                    }
                    break;
                // Buffering and paused both end up paused on the new player. STATE_STOPPED falls
                // through to the default branch and is left as it is.
                case STATE_BUFFERING:
                case STATE_PAUSED:
                    playback.pause();
                    break;
                case STATE_NONE:
                    break;
                default:
                    if (AppLog.debugEnabled) {
                        AppLog.debug("Default called. Old state is " + state + ".");
                    }
                    break;
            }
        }

        if (!PlaybackModeUtils.isPlayingState(getState())) {
            savePlayingState();
        }

        if (AppLog.debugEnabled) {
            AppLog.logElapsed("Switch playback instance");
        }
    }

    /**
     * Queries fresh metadata for a snapshot of the queue ids in the background, then updates the
     * queued songs in place on the main thread. A song is changed only when its title, album or
     * artist differs, and then its album id and path are copied too. Songs missing from the result
     * are left as they are, and currentAlbum is cleared so the refresh resolves the album again.
     */
    @Override
    public void reloadQueueSongs() {
        // Reloads the metadata of the queued songs in the background.
        new AsyncTask<Void, Void, Map<String, Song>>() {
            @Override
            protected void onPostExecute(Map<String, Song> map) {
                if (map != null) {
                    int size = queue.size();
                    for (int i = 0; i < size; i++) {
                        Song song = queue.get(i);
                        Song s = map.get(Long.toString(song.id));
                        if (s != null && (!TextUtils.equals(song.title, s.title) || !TextUtils.equals(song.album, s.album) || !TextUtils.equals(song.artist, s.artist))) {
                            song.title = s.title;
                            song.album = s.album;
                            song.albumId = s.albumId;
                            song.artist = s.artist;
                            song.path = s.path;
                        }
                    }

                    currentAlbum = null;
                    refreshCurrentSongMetadata();
                }
            }

            @Override
            protected Map<String, Song> doInBackground(Void... params) {
                if (!queue.isEmpty()) {
                    List<Song> list = new ArrayList<>(queue);
                    String[] ids = new String[list.size()];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = Long.toString(list.get(i).id);
                    }
                    return AlbumResolver.querySongs(getContentResolver(), ids);
                }
                return null;
            }
        }.executeOnExecutor(ThreadPools.newThreadExecutor);
    }

    /**
     * Hands the query and extras to CommandDispatcher; any failure shows an error toast.
     */
    @Override
    public void playFromSearch(String query, Bundle extras) {
        try {
            CommandDispatcher.dispatch(this, query, extras);
        } catch (Throwable e) {
            DeviceUtils.showErrorToast(MusicService.this, R.string.operation_failed, e, true);
        }
    }

    @Override
    public boolean isNetworkConnected() {
        return networkConnected;
    }

    /**
     * Looks only at the Wi-Fi network, so a mobile-data connection leaves networkConnected false.
     * Any exception also gives false.
     */
    private void checkNetworkState() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            networkConnected = networkInfo != null && networkInfo.isConnected();
        } catch (Throwable e) {
            AppLog.logException(e);
            networkConnected = false;
        }
    }

    /**
     * Maps session callbacks and media keys to handleCommand strings, so they share its ownership
     * check and autoplay rule. Only key-down events are handled; key-up events and unmapped keys
     * return false.
     */
    class MediaButtonCallback extends MediaSessionCompat.Callback {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            if (mediaButtonEvent != null) {
                String action = mediaButtonEvent.getAction();
                if (Intent.ACTION_MEDIA_BUTTON.equals(action) && mediaButtonEvent.getExtras() != null) {
                    KeyEvent event = (KeyEvent) mediaButtonEvent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                    if (event != null) {
                        int keyAction = event.getAction();

                        String command = null;

                        if (keyAction == KeyEvent.ACTION_DOWN) {
                            switch (event.getKeyCode()) {
                                case KeyEvent.KEYCODE_HEADSETHOOK:
                                    mediaButtonPressCount++;

                                    // One, two or three presses within the delay map to play/pause, next and back.
                                    if (mediaButtonPressCount == 1) {
                                        // The first press opens a 600 ms window, and later presses
                                        // inside it only raise the count. Example: two presses
                                        // give "next". Four or more give no command, and the
                                        // fourth and later presses return false.
                                        new Handler().postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                String commandToRun = null;

                                                if (mediaButtonPressCount == 1) {
                                                    commandToRun = "play_pause";
                                                } else if (mediaButtonPressCount == 2) {
                                                    commandToRun = "next";
                                                } else if (mediaButtonPressCount == 3) {
                                                    commandToRun = "back";
                                                }

                                                mediaButtonPressCount = 0;

                                                handleCommand(commandToRun);
                                            }

                                        }, 600);
                                    }

                                    return mediaButtonPressCount <= 3;
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                    command = "play_pause";
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PLAY:
                                    command = "play";
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                    command = "pause";
                                    break;
                                // The stop key maps to close, which releases the player and stops
                                // the service.
                                case KeyEvent.KEYCODE_MEDIA_STOP:
                                    command = "close";
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_NEXT:
                                    command = "next";
                                    break;
                                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                    command = "back";
                                    break;
                            }

                            if (command != null) {
                                handleCommand(command);

                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void onPlay() {
            handleCommand("play");
        }

        @Override
        public void onPause() {
            handleCommand("pause");
        }

        @Override
        public void onSkipToNext() {
            handleCommand("next");
        }

        @Override
        public void onSkipToPrevious() {
            handleCommand("back");
        }

        @Override
        public void onStop() {
            handleCommand("close");
        }

        /**
         * The long position is cast to int before seeking.
         */
        @Override
        public void onSeekTo(long pos) {
            seek((int) pos);
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            playFromSearch(query, extras);
        }

    }

    /**
     * Starts an artwork load for the given song. The result takes the same AlbumArtCallback path
     * as other loads and is ignored unless that song is current.
     */
    public void updateNotificationArtwork(Song song, Album album) {
        if (song != null) {
            if (AppLog.debugEnabled) {
                AppLog.info("Load album image for song " + song.title + " from Music Service notification.");
            }

            artworkLoader.loadSong(song, album, new AlbumArtCallback(song.id), null, null, false);
        }
    }

    /**
     * Carries the id of the song the load was for; a result is used only while a song with that id
     * is current.
     */
    class AlbumArtCallback extends ArtworkLoader.ArtworkCallback {

        private long songId;

        AlbumArtCallback(long songId) {
            this.songId = songId;
        }

        /**
         * Needs a player and a valid current song. Listeners are told at once, while the
         * notification, widget and session work goes to a new ArtworkUpdateTask after a 200 ms
         * delay. Any pending task is cancelled first, so images that arrive in quick succession
         * collapse into the last one.
         */
        @Override
        public void onArtworkLoaded(final Bitmap artwork) {
            if (AppLog.debugEnabled) {
                AppLog.info("Load album image for song success.");
            }

            if (artwork == null || playback == null || currentIndex < 0 || currentIndex >= queue.size()) {
                return;
            }

            Song song = queue.get(currentIndex);
            if (songId == song.id) {
                for (ArtworkCallback value : artworkListeners) {
                    value.onArtworkLoaded(song, artwork);
                }

                if (artworkFuture != null && !artworkFuture.isDone()) {
                    artworkFuture.cancel(true);
                }

                if (artworkUpdateTask != null && !artworkUpdateTask.isFinished()) {
                    artworkUpdateTask.cancel();
                }

                artworkUpdateTask = new ArtworkUpdateTask(artwork, song);
                artworkFuture = scheduler.schedule(artworkUpdateTask, 200, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Listeners get null and pending artwork work is cancelled. The notification falls back to
         * the default image, the widgets drop their artwork and the session gets metadata without
         * a bitmap. Unlike onArtworkLoaded, this path does not require a player.
         */
        @Override
        public void onNoArtwork() {
            if (AppLog.debugEnabled) {
                AppLog.info("Load album image for song failed.");
            }

            if (currentIndex < 0 || currentIndex >= queue.size()) {
                return;
            }
            Song song = queue.get(currentIndex);
            if (songId == song.id) {
                for (ArtworkCallback value : artworkListeners) {
                    value.onArtworkLoaded(song, null);
                }

                if (artworkFuture != null && !artworkFuture.isDone()) {
                    artworkFuture.cancel(true);
                }

                if (artworkUpdateTask != null && !artworkUpdateTask.isFinished()) {
                    artworkUpdateTask.cancel();
                }

                if (!destroyed) {
                    try {
                        Notification notification = notificationController == null ? null :
                                notificationController.createDefaultNotification(MusicService.this, R.drawable.img_notify);
                        if (notification != null) {
                            if (AppLog.debugEnabled) {
                                AppLog.info("update notification with default image: " + song.title);
                            }
                            notificationManager.notify(100, notification);
                        }
                    } catch (Throwable e) {
                        AppLog.logException(e);
                    }
                }

                if (widget.hasWidgets(MusicService.this)) {
                    widget.update(MusicService.this, true, null);
                }

                if (mediaSession != null) {
                    try {
                        MediaMetadataCompat metadata = buildMetadata(song, currentIndex + 1, queue.size());
                        if (AppLog.debugEnabled) {
                            AppLog.info("update session with image cleared: " + song.title);
                        }
                        mediaSession.setMetadata(metadata);

                        // Clear the artwork reference.
                        currentArtwork = null;
                    } catch (Throwable e) {
                        AppLog.logException(e);
                    }
                }
            }
        }

    }

    /**
     * Records a wall-clock end time and posts onExpire on the service handler for the same delay;
     * cancel removes that post. Example: 30 minutes gives a delay of 1,800,000 ms.
     */
    class SleepTimer {

        private final long endTimeMillis;
        private final Runnable onExpire;

        SleepTimer(int minutes, Runnable onExpire) {
            this.onExpire = onExpire;

            long now = System.currentTimeMillis();
            long durationMillis = minutes * 60 * 1000;
            endTimeMillis = now + durationMillis;
            handler.postDelayed(onExpire, durationMillis);
        }

        long getRemainingMillis() {
            long now = System.currentTimeMillis();
            long remaining = endTimeMillis - now;
            // Clamped at 0 after expiry, which onSongCompleted relies on for its check.
            return remaining <= 0 ? 0 : remaining;
        }

        public void cancel() {
            handler.removeCallbacks(onExpire);
        }
    }

    /**
     * Returns null when the application object is not a BaseApplication; callers then skip
     * registration and the activity checks.
     */
    private BaseApplication getBaseApplication() {
        return getApplication() instanceof BaseApplication ? ((BaseApplication) getApplication()) : null;
    }
}
