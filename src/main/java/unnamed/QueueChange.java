/*
 * A mutable pair of public fields that the constructor only assigns, so receivers may change state
 * or position later.
 */
package unnamed;

/**
 * A playback state and position (ms, -1 while buffering) sent to PlaybackListener.onQueueChanged.
 */
public class QueueChange {
    public PlaybackModeUtils state;
    public long position;

    public QueueChange(PlaybackModeUtils state, long position) {
        this.state = state;
        this.position = position;
    }
}
