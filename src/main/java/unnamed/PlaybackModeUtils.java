/*
 * Five playback states, with static checks that compare by identity, so passing null never throws.
 */
package unnamed;

/**
 * Playback states reported by the players, with null-safe helpers for the checks callers make.
 */
public enum PlaybackModeUtils {
    STATE_NONE,
    STATE_STOPPED,
    STATE_PLAYING,
    STATE_PAUSED,
    STATE_BUFFERING;

    /**
     * Playing or buffering (a seek while playing); null counts as not playing.
     */
    public static boolean isPlayingState(PlaybackModeUtils state) {
        return state == STATE_PLAYING || state == STATE_BUFFERING;
    }

    /**
     * Identity comparison: two nulls count as the same; null and any state do not.
     */
    public static boolean isSame(PlaybackModeUtils a, PlaybackModeUtils b) {
        return a == b;
    }
}
