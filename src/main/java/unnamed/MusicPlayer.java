/*
 * Plays songs for MusicService through Android MediaPlayer. It keeps a main player plus an
 * optional chained next player for gapless playback, and it also manages audio focus, a
 * headphones-unplugged receiver and the audio effects tied to the player's session. play requests
 * focus and prepares the main player synchronously. resumePlayback then starts it, or seeks first
 * with state BUFFERING, and onSeekComplete starts playback once the seek lands. setNextSong
 * prepares the next player asynchronously and chains it, and onCompletion swaps it in as the main
 * player. State changes, completions and errors go to the single callback set through addListener.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.free.music.model.Song;
import com.free.music.music.MusicService;

import java.io.File;

public class MusicPlayer implements PlayerControl, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    // audio focus states kept in audioFocus
    private static final int AUDIO_NO_FOCUS_NO_DUCK = 0;
    private static final int AUDIO_NO_FOCUS_CAN_DUCK = 1;
    private static final int AUDIO_FOCUSED = 2;

    private final AudioManager audioManager;
    private final MusicService service;
    private final EqualizerSettings settings;
    private PlaybackModeUtils state = PlaybackModeUtils.STATE_NONE;
    /**
     * The pending or last known position in milliseconds. getPosition returns it whenever the
     * player is not playing, and resumePlayback seeks to it before starting.
     */
    private volatile int seekPosition;
    /**
     * Only one callback is kept. addListener replaces any earlier one.
     */
    private PlayerControl.Callback callback;
    /**
     * Set by play and by regaining focus after a loss, and cleared by resumePlayback once it has
     * acted with focus held. isPlaying counts it as playing.
     */
    private boolean playPending;
    /**
     * Set when focus is lost without ducking while PLAYING. A later AUDIOFOCUS_GAIN turns it into
     * playPending so playback restarts.
     */
    private boolean wasPlayingBeforeLoss = false;
    /**
     * Starts with no focus, so resumePlayback does not start the player before a focus request has
     * been granted.
     */
    private int audioFocus = AUDIO_NO_FOCUS_NO_DUCK;

    /**
     * Song ids are stored as the decimal string of Song.id. nextSongId replaces currentSongId when
     * onCompletion switches players.
     */
    private volatile String currentSongId;
    private volatile String nextSongId;
    private MediaPlayer player;

    private boolean nextPrepared; // variable whether next media player is prepared to replace main when
    // onCompletion event
    private MediaPlayer nextPlayer;
    /**
     * Effects bound to the main player's audio session. They are rebuilt when the session id
     * changes and released with the players.
     */
    private AudioEffects effects;

    private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private volatile boolean receiverRegistered;
    /**
     * When headphones are unplugged during playback, this sends a "pause" command to MusicService
     * instead of pausing this player directly. Because isPlaying also counts pending and
     * focus-paused playback, the command is sent in those cases too.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (AppLog.debugEnabled)
                    AppLog.debug("Headphones disconnected.");
                if (isPlaying()) {
                    Intent i = new Intent(context, MusicService.class);
                    i.setAction("com.free.music.cmd");
                    i.putExtra("command", "pause");
                    service.startService(i);
                }
            }
        }
    };

    public MusicPlayer(MusicService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        settings = new EqualizerSettings(service);
    }

    @Override
    public void start() {
    }

    @Override
    public void release(boolean notify) {
        // The state is set to STOPPED before the callback hears of it. The position is read before
        // the players are freed, and the effects are released with them.
        state = PlaybackModeUtils.STATE_STOPPED;
        if (notify && callback != null)
            callback.onStateChanged(state);
        seekPosition = getPosition();
        abandonAudioFocus();
        unregisterNoisyReceiver();
        releasePlayers(true);
    }

    @Override
    public boolean hasPrevious() {
        return true;
    }


    @Override
    public void setState(PlaybackModeUtils state) {
        this.state = state;
    }

    @Override
    public PlaybackModeUtils getState() {
        return state;
    }

    @Override
    public boolean isPlaying() {
        return playPending || wasPlayingBeforeLoss || (player != null && player.isPlaying());
    }

    // return current position or engine pending seek position (for example to handle "resume from last position" scenario)
    @Override
    public int getPosition() {
        return player != null && player.isPlaying() ? player.getCurrentPosition() : seekPosition;
    }

    @Override
    public void play(Song song) {
        playPending = true;
        requestAudioFocus();
        registerNoisyReceiver();
        String songId = Long.toString(song.id);

        // TextUtils.equals handles nulls, so the first play with no current id counts as a new
        // song and starts at position 0.
        boolean isNewSong = !TextUtils.equals(songId, currentSongId);
        if (isNewSong) {
            // new song, start from the beginning
            seekPosition = 0;
            currentSongId = songId;
        }

        // this is happening after a resume
        if (state == PlaybackModeUtils.STATE_PAUSED && !isNewSong && player != null) {
            resumePlayback();
        } else {
            state = PlaybackModeUtils.STATE_STOPPED;
            releasePlayers(false);
            try {
                prepareCurrentPlayer();
                // BUFFERING holds until resumePlayback decides between starting directly and
                // seeking first.
                state = PlaybackModeUtils.STATE_BUFFERING;
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(service, toUri(song.path));
                player.prepare();
                resumePlayback();
                if (callback != null)
                    callback.onStateChanged(state);

            } catch (final Exception e) {
                // The path is converted only for the log message. A content-style URI is turned
                // into a file path so the log can say whether the file exists on disk.
                String converted = song.path;
                try {
                    if (!TextUtils.isEmpty(converted) && converted.contains("://"))
                        converted = DeviceUtils.getPathFromUri(service, Uri.parse(converted));
                } catch (Throwable cause) {
                    AppLog.logException(new IllegalArgumentException("Error when converting path to uri: " + song.path, cause));
                }
                boolean exists = !TextUtils.isEmpty(converted) && !converted.contains("://") && new File(converted).exists();
                if (exists) {
                    AppLog.logException(new IllegalStateException("Error when playing song which exists, path: " + song.path + " local: " + converted + " message: " + e.getMessage(), e));
                } else {
                    AppLog.logException(new IllegalStateException("Error when playing song which not exists, path: " + song.path + " local: " + converted + " message: " + e.getMessage(), e));
                }
                if (callback != null) {
                    callback.onError("Exception playing song: " + e.getMessage());
                }
            }
        }
    }

    /**
     * A path containing "://" is parsed as a URI, and anything else is treated as a local file.
     * For example, "/sdcard/a.mp3" becomes a file URI. An empty or null path throws
     * IllegalArgumentException, which the callers' catch blocks handle.
     */
    private Uri toUri(String path) {
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Empty song path: " + path);
        } else {
            return path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        }
    }

    @Override
    public void setNextSong(final Song song) {
        // setting next song is only possible on Jelly Bean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && player != null) {
            nextPrepared = false;
            if (song == null) {
                // reset nextPlayer
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (this.nextPlayer != null) {
                        this.nextPlayer.release();
                        this.nextPlayer = null;
                    }
                    try {
                        player.setNextMediaPlayer(null);
                    } catch (Throwable error) {
                        AppLog.logException(error);
                    }
                }
            } else {
                if (nextPlayer == null) {
                    nextPlayer = createPlayer();
                    // The next player shares the main player's audio session. After the swap in
                    // onCompletion, applyEffects finds the same session id and keeps the existing
                    // effects.
                    nextPlayer.setAudioSessionId(player.getAudioSessionId());
                } else {
                    nextPlayer.reset();
                }

                // listeners are attached once the next player is prepared
                nextPlayer.setOnErrorListener(null);
                nextPlayer.setOnCompletionListener(null);

                try {
                    this.nextPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    nextPlayer.setDataSource(service, toUri(song.path));
                    nextPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            // The prepared player is chained only if a main player exists and is a
                            // different object. nextSongId is recorded only when chaining
                            // succeeds.
                            if (MusicPlayer.this.player != null && player != MusicPlayer.this.player && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                try {
                                    MusicPlayer.this.player.setNextMediaPlayer(player);
                                    player.setOnErrorListener(MusicPlayer.this);
                                    player.setOnCompletionListener(MusicPlayer.this);
                                    nextPrepared = true;
                                    nextSongId = Long.toString(song.id);
                                } catch (Exception err) {
                                    AppLog.logException(err);
                                    nextPrepared = false;
                                }
                            }
                        }
                    });
                    // Preparation is asynchronous, so this method returns before the next song is
                    // ready.
                    nextPlayer.prepareAsync();

                } catch (Exception e) {
                    // If the setup fails, the next player is dropped and nextPrepared stays false,
                    // so onCompletion reports no switch.
                    if (nextPlayer != null) {
                        nextPlayer.release();
                    }
                    nextPlayer = null;
                }
            }
        }
    }

    @Override
    public void pause() {
        // The position is captured only if the player is actually playing (also during a seek). The
        // state becomes PAUSED in every case, so a later queue of the same id resumes in place.
        if (PlaybackModeUtils.isPlayingState(state)) {
            if (player != null && player.isPlaying()) {
                player.pause();
                seekPosition = player.getCurrentPosition();
            }
            releasePlayers(false);
        }
        state = PlaybackModeUtils.STATE_PAUSED;
        if (callback != null)
            callback.onStateChanged(state);
        // Audio focus is kept while paused. Only release abandons it.
        unregisterNoisyReceiver();
    }

    @Override
    public void seekTo(int position) {
        if (player == null) {
            seekPosition = position;
        } else {
            if (player.isPlaying())
                state = PlaybackModeUtils.STATE_BUFFERING;
            player.seekTo(position);
            if (callback != null)
                callback.onStateChanged(state);
        }
    }

    @Override
    public void addListener(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void seek(int position) {
        seekPosition = position;
    }

    @Override
    public void setCurrentSongId(String songId) {
        currentSongId = songId;
    }

    @Override
    public String getCurrentSongId() {
        return currentSongId;
    }

    //
    // Audio focus
    //

    private void requestAudioFocus() {
        // If the request is denied or throws SecurityException, audioFocus stays unfocused and
        // resumePlayback will not start playback.
        if (audioFocus != AUDIO_FOCUSED) {
            try {
                if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    audioFocus = AUDIO_FOCUSED;
                }
            } catch (SecurityException e) {
                AppLog.logException(e);
            }
        }
    }

    private void abandonAudioFocus() {
        // The state is reset only when the system grants the abandonment.
        if (audioFocus == AUDIO_FOCUSED && audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocus = AUDIO_NO_FOCUS_NO_DUCK;
        }
    }

    /**
     * Decides playback from the focus state. With no focus it only pauses a PLAYING player, and
     * playPending stays set so a later focus gain can still start playback. With focus, or while
     * ducking, it sets the volume and, if playback is pending, either starts at once or seeks
     * first.
     */
    private void resumePlayback() {

        // no focus at all let's pause if playing
        if (audioFocus == AUDIO_NO_FOCUS_NO_DUCK) {
            if (state == PlaybackModeUtils.STATE_PLAYING) {
                pause();
            }
        } else {
            registerNoisyReceiver();

            // ducking, lower volume
            if (audioFocus == AUDIO_NO_FOCUS_CAN_DUCK) {
                // Ducking lowers both channels to 20% volume instead of pausing.
                if (player != null)
                    player.setVolume(0.2f, 0.2f);
            } else if (player != null) {
                // max volume
                player.setVolume(1.0f, 1.0f);
            }

            if (playPending) {
                if (player != null && !player.isPlaying()) {
                    if (AppLog.debugEnabled)
                        AppLog.debug("configMediaPlayerState startMediaPlayer. seeking to " + seekPosition);
                    // For example, a new song with seekPosition 0 right after prepare starts at
                    // once as PLAYING. If seek(30000) was called earlier, it seeks, becomes
                    // BUFFERING, and onSeekComplete starts it.
                    if (seekPosition == player.getCurrentPosition()) {
                        player.start();
                        state = PlaybackModeUtils.STATE_PLAYING;
                    } else {
                        player.seekTo(seekPosition);
                        state = PlaybackModeUtils.STATE_BUFFERING;
                    }
                }
                // Cleared even when no player exists or it is already playing, so one pending
                // request is handled only once.
                playPending = false;
            }
        }
        if (callback != null)
            callback.onStateChanged(state);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioFocus = AUDIO_FOCUSED;
                // resume playback
                if (wasPlayingBeforeLoss) {
                    playPending = true;
                    wasPlayingBeforeLoss = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                audioFocus = canDuck ? AUDIO_NO_FOCUS_CAN_DUCK : AUDIO_NO_FOCUS_NO_DUCK;
                if (state == PlaybackModeUtils.STATE_PLAYING && !canDuck) {
                    wasPlayingBeforeLoss = true;
                }
                break;
            default: {
                AppLog.errorWithoutThrowable("onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
                break;
            }
        }
        // resume/pause playback while handling also volume level
        resumePlayback();
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        seekPosition = player.getCurrentPosition();
        if (state == PlaybackModeUtils.STATE_BUFFERING) {
            this.player.start();
            state = PlaybackModeUtils.STATE_PLAYING;
        }
        if (callback != null) {
            callback.onStateChanged(state);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // The old main player is released and the chained one takes its place. nextPlayer is then
        // null, so another completion without a new setNextSong reports no switch.
        boolean switchedToNext = false;
        // Gapless playback, set next as main player
        if (hasNextPrepared()) {
            if (this.player != null)
                this.player.release();
            this.player = nextPlayer;
            currentSongId = nextSongId;
            nextPlayer = null;
            switchedToNext = true;
        }

        // false tells the callback that no chained player took over.
        if (callback != null)
            callback.onSongCompleted(switchedToNext);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        if (callback != null)
            callback.onError("MediaPlayer error " + what + " (" + extra + ")");
        return true;
    }

    //
    // Media player actions
    //

    // Creates a new one if not set
    private void prepareCurrentPlayer() {
        // Effects are applied only when a new player is created. A reset keeps the same player and
        // audio session, so the existing effects stay bound.
        if (player == null) {
            player = createPlayer();
            applyEffects();
        } else {
            player.reset();
        }
    }

    /// create new instance of player
    private MediaPlayer createPlayer() {
        // The partial wake lock keeps the CPU running during playback. Every listener is this
        // object.
        MediaPlayer p = new MediaPlayer();
        p.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        p.setOnCompletionListener(this);
        p.setOnErrorListener(this);
        p.setOnSeekCompleteListener(this);
        return p;
    }

    /**
     * Only acts when resetPending is true. With false it changes nothing, so pause and play keep
     * the current player and its effects.
     */
    private void releasePlayers(boolean resetPending) {
        if (resetPending) {
            if (player != null) {
                player.reset();
                player.release();
                player = null;
            }

            if (nextPlayer != null) {
                nextPlayer.reset();
                nextPlayer.release();
                nextPlayer = null;
            }
            if (effects != null) {
                effects.releaseEffects();
                effects = null;
            }
        }
    }

    private void registerNoisyReceiver() {
        // The flag prevents registering the same receiver twice. unregisterNoisyReceiver clears
        // it.
        if (!receiverRegistered) {
            try {
                service.registerReceiver(noisyReceiver, noisyFilter);
            } catch (IllegalArgumentException e) {
            }
            receiverRegistered = true;
        }
    }

    private void unregisterNoisyReceiver() {
        if (receiverRegistered) {
            try {
                service.unregisterReceiver(noisyReceiver);
            } catch (IllegalArgumentException e) {
                // RECEIVER NOT REGISTERED
            }
            receiverRegistered = false;
        }
    }

    /// Is next player prepared?
    private boolean hasNextPrepared() {
        // Both are needed: nextPrepared is set only after chaining succeeds, and nextPlayer is
        // nulled on failure or after a swap.
        return nextPrepared && nextPlayer != null;
    }

    @Override
    public boolean isGapless() {
        // Reads the "gaplessPlayback" preference, which is true when it has not been set.
        return PreferenceManager.getDefaultSharedPreferences(service).getBoolean ("gaplessPlayback", true);
    }

    @Override
    public void applyEffects() {
        if (player != null) {
            // EQ
            int audioSessionId = player.getAudioSessionId();
            if (effects == null) {
                effects = new AudioEffects(settings, audioSessionId);
            } else if (effects.getAudioSessionId() != audioSessionId) {
                effects.releaseEffects();
                effects = new AudioEffects(settings, audioSessionId);
            }

            effects.applyEffects();
        }
    }
}
