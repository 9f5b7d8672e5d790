/*
 * Listener notified of song-list changes and of queue changes.
 */
package unnamed;

public interface PlaybackListener {

    void onSongListChanged(SongListChange songListChange);

    void onQueueChanged(QueueChange queueChange);
}
