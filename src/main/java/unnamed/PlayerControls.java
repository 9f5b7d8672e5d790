/*
 * Playback commands and queries for the music service: play, pause, seek and skip; queue building,
 * editing and reloading; shuffle order given as song ids; repeat mode; a sleep timer that can stop
 * after the current song; and applying audio effects. Queries return the queue, the current
 * position in it, the repeat mode, the playback state and the remaining sleep-timer time.
 */
package unnamed;

import android.os.Bundle;

import com.free.music.model.Song;

import java.util.List;

//press play, pause, stop, next, prev
public interface PlayerControls {

    void play();

    void seek(int pos);

    void setSleepTimer(int minutes, boolean stopsAfterSong);

    void setRepeatMode(RepeatMode repeatMode);

    void playNext(final Song song);

    void playFromSearch(String query, Bundle extras);

    void addToQueue(List<Song> songs);

    void setQueueAt(List<Song> songs, int startIndex, boolean shuffled);

    void setShuffleOrder(long[] songIds);

    void removeFromQueue(List<Song> songs);

    void replaceQueue(List<Song> songs, int position, boolean shuffled);

    long[] getShuffleOrder();

    boolean isShuffle();

    List<Song> getQueue();

    int getQueuePosition();

    RepeatMode getRepeatMode();

    void pause();

    void skipNext();

    void skipPrevious();

    PlaybackModeUtils getState();

    void applyEffects();

    long getSleepTimerRemaining();

    void prepareNextSong();

    void reloadQueueSongs();

    void clearQueue();
}
