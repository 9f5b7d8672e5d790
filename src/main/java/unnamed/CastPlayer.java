/*
 * PlayerControl that drives a remote cast device through CastManager and mirrors its state
 * locally. play either resumes the loaded media or loads the song from seekPosition, while pause
 * and release save the device position into seekPosition for the next load. The CastConsumer added
 * in play reports completion, and every state change or error goes to the single callback set by
 * addListener.
 */
package unnamed;

import android.text.TextUtils;

import com.free.music.model.Song;
import com.free.music.music.MusicService;
import com.googles.android.gms.cast.CastConsumer;
import com.googles.android.gms.cast.CastManager;

/**
 * Plays on the connected cast device through CastManager. The device streams each song itself,
 * so there is no gapless chaining and no local audio effects.
 */
public class CastPlayer implements PlayerControl {

    private final CastManager castManager;
    private PlaybackModeUtils state = PlaybackModeUtils.STATE_NONE;
    private PlayerControl.Callback callback;
    /**
     * The position to start from while nothing plays on the device.
     */
    private int seekPosition;
    private String currentSongId;
    private boolean mediaLoaded;

    private final CastConsumer consumer = new CastConsumer() {
        @Override
        public void onMediaCompleted() {
            // Completion unloads the media and rewinds, so playing the same song again loads it
            // anew from zero.
            mediaLoaded = false;
            seekPosition = 0;
            if (callback != null)
                callback.onSongCompleted(false);
        }
    };

    public CastPlayer(MusicService service) {
        castManager = CastManager.getInstance(service.getApplicationContext());
    }

    /**
     * Run once before the service switches to this player; fails when no device is connected.
     */
    @Override
    public void start() {
        if (!castManager.isConnected()) {
            throw new IllegalStateException("No cast device connected");
        }
    }

    @Override
    public void play(Song song) {
        castManager.addCastConsumer(consumer);
        String songId = Long.toString(song.id);
        // A different id drops the saved position; the same id keeps it, so a paused or released
        // song continues where it stopped.
        boolean isNewSong = !TextUtils.equals(songId, currentSongId);
        if (isNewSong) {
            seekPosition = 0;
            currentSongId = songId;
        }

        try {
            // Resume only when paused on the same loaded media; otherwise load from seekPosition,
            // e.g. after release saved 42000, playing the same song reloads it starting at 42000.
            if (state == PlaybackModeUtils.STATE_PAUSED && !isNewSong && mediaLoaded) {
                castManager.play();
            } else {
                castManager.loadMedia(song.path, song.duration, seekPosition, true);
                mediaLoaded = true;
            }
            state = PlaybackModeUtils.STATE_PLAYING;
        } catch (Exception e) {
            AppLog.logException(e);
            if (callback != null)
                callback.onError("Exception casting song: " + e.getMessage());
            // On failure state and mediaLoaded keep their old values and only the error is
            // reported, with no state change.
            return;
        }
        if (callback != null)
            callback.onStateChanged(state);
    }

    @Override
    public void pause() {
        if (mediaLoaded && state == PlaybackModeUtils.STATE_PLAYING) {
            castManager.pause();
            // Read after pausing, so a later load or getPosition resumes from this point.
            seekPosition = (int) castManager.getCurrentMediaPosition();
        }
        state = PlaybackModeUtils.STATE_PAUSED;
        if (callback != null)
            callback.onStateChanged(state);
    }

    @Override
    public void release(boolean notify) {
        // Stops the media on the device; notify decides whether the callback hears STATE_STOPPED.
        seekPosition = getPosition();
        // getPosition above ran first, while mediaLoaded and state still let it read the live
        // device position.
        if (mediaLoaded) {
            castManager.stop();
            mediaLoaded = false;
        }
        castManager.removeCastConsumer(consumer);
        state = PlaybackModeUtils.STATE_STOPPED;
        if (notify && callback != null)
            callback.onStateChanged(state);
    }

    @Override
    public void seekTo(int position) {
        seekPosition = position;
        if (mediaLoaded) {
            castManager.seek(position);
        }
        if (callback != null)
            callback.onStateChanged(state);
    }

    @Override
    public void seek(int position) {
        // Only stores the position for the next load; unlike seekTo it sends nothing to the device
        // and reports no state.
        seekPosition = position;
    }

    @Override
    public int getPosition() {
        // While paused or stopped the device is not asked, and the saved seekPosition is returned
        // instead.
        return mediaLoaded && state == PlaybackModeUtils.STATE_PLAYING ? (int) castManager.getCurrentMediaPosition() : seekPosition;
    }

    @Override
    public void setCurrentSongId(String songId) {
        currentSongId = songId;
    }

    @Override
    public String getCurrentSongId() {
        return currentSongId;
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
    public void addListener(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean isPlaying() {
        return state == PlaybackModeUtils.STATE_PLAYING;
    }

    /**
     * No gapless playback on the device.
     */
    @Override
    public boolean isGapless() {
        return false;
    }

    @Override
    public void setNextSong(Song song) {
    }

    @Override
    public boolean hasPrevious() {
        return true;
    }

    @Override
    public void applyEffects() {
    }
}
