package unnamed;

import com.free.music.model.Song;

/**
 * Contract for a player. Commands such as play, pause, seek and release go through it, and changes
 * are reported back through Callback listeners added with addListener.
 */
public interface PlayerControl {
    /**
     * Apply the stored audio effects to the current player
     */
    void applyEffects();

    /**
     * Seek to new position
     * @param position Position to seek
     */
    void seek(int position);

    /**
     * Set state of playback mode
     * @param state Mode to set
     */
    void setState(PlaybackModeUtils state);

    /**
     * Add new listener
     * @param callback Callback
     */
    void addListener(Callback callback);

    /**
     * Play a song, resuming in place when it is the current one
     * @param song Song to play
     */
    void play(Song song);

    /**
     * Set the id of the current song
     * @param songId Song id
     */
    void setCurrentSongId(String songId);

    /**
     * Stop and release the player
     * @param notify Whether the callback hears STATE_STOPPED
     */
    void release(boolean notify);

    /**
     * Seek the player to a position
     * @param position Position to seek to
     */
    void seekTo(int position);

    /**
     * Set the song to play after the current one, or null for none
     * @param song Song
     */
    void setNextSong(Song song);

    /**
     * Get state of gapless playback
     * @return "True" if the next song is chained to the current one otherwise "False"
     */
    boolean isGapless();

    /**
     * Return true if playing otherwise false
     * @return State
     */
    boolean isPlaying();

    /**
     * Get current position
     * @return Position
     */
    int getPosition();

    /**
     * Pause the current song
     */
    void pause();

    /**
     * Get the id of the current song
     * @return Song id
     */
    String getCurrentSongId();

    /**
     * Get state of playback mode
     * @return Current playback mode
     */
    PlaybackModeUtils getState();

    /**
     * Run once before the service switches to this player
     */
    void start();

    /**
     * Check if player provide previous song
     */
    boolean hasPrevious();

    /**
     * Listener for player events. onError carries a message, and onSongChanged receives the
     * song id.
     */
    public interface Callback {

        /**
         * On playback mode changed
         * @param state Mode
         */
        void onStateChanged(PlaybackModeUtils state);

        /**
         * On error
         */
        void onError(String message);

        /**
         * On current song completed
         * @param switchedToNext whether the player moved on to the next song itself
         */
        void onSongCompleted(boolean switchedToNext);

        /**
         * On current song changed
         * @param songId Song id
         */
        void onSongChanged(String songId);

    }
}
