package unnamed;

import android.os.Bundle;

import com.free.music.model.Song;

import java.util.List;

//press play, pause, stop, next, prev
public interface PlayerControls {

    void play();

    void seek(int pos);

    void setRepeatMode(int repeatMode, boolean forceIfSame);

    void setPlaylist(RepeatMode repeatMode);

    void setSong(final Song song);

    void sendCommand(String cmd, Bundle extras);

    void setQueue(List<Song> songs);

    void setQueueAt(List<Song> songs, int startIndex, boolean sortMode);

    void setQueueIds(long[] songIds);

    void addToQueue(List<Song> songs);

    void addToQueueAt(List<Song> songs, int position, boolean groupByArtist);

    long[] getQueueIds();

    boolean isPlaying();

    List<Song> getQueue();

    int getQueuePosition();

    RepeatMode getPlaylist();

    void skipNext();

    void skipPrevious();

    void stop();

    /**
     * Uses the same PlaybackModeUtils state type that MusicPlayer reports.
     */
    PlaybackModeUtils getState();

    void toggleShuffle();

    /**
     * Returns a long, while MusicPlayer reports positions as int.
     */
    long getPosition();

    void toggleRepeat();

    void reloadQueueSongs();

    void resume();
}
