package unnamed;

import com.free.music.model.Song;

/**
 * Contract for a player. Commands such as play, pause, seek and stop go through it, and changes
 * are reported back through Callback listeners added with addListener.
 */
public interface PlayerControl {
    /**
     * Play
     */
    void play();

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
     * Set queue to next
     * @param song Song to add to queue
     */
    void queue(Song song);

    /**
     * Set current displayed song
     * @param label String
     */
    void setLabel(String label);

    /**
     * Set shuffle
     */
    void setShuffle(boolean shuffle);

    /**
     * Set Repeat mode
     * @param repeatMode Mode to set
     */
    void setRepeatMode(int repeatMode);

    /**
     * Set current playing song
     * @param song Song
     */
    void setSong(Song song);

    /**
     * Return true if playing otherwise false
     * @return State
     */
    boolean isPlaying();

    /**
     * Get state of shuffle
     * @return "True" if shuffle is on otherwise "False"
     */
    boolean isShuffle();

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
     * Get current playing path
     * @return Path
     */
    String getPath();

    /**
     * Get state of playback mode
     * @return Current playback mode
     */
    PlaybackModeUtils getState();

    /**
     * Stop player
     */
    void stop();

    /**
     * Check if player provide previous song
     */
    boolean hasPrevious();

    /**
     * Listener for player events. onMessage carries a string named resId, and onSongChanged
     * receives the song title as its label.
     */
    public interface Callback {

        /**
         * On playback mode changed
         * @param state Mode
         */
        void onStateChanged(PlaybackModeUtils state);

        /**
         * On message
         */
        void onMessage(String resId);

        /**
         * On shuffle changed
         * @param shuffle state of shuffle
         */
        void onShuffleChanged(boolean shuffle);

        /**
         * On current song changed
         * @param label Song title
         */
        void onSongChanged(String label);

    }
}
