/*
 * Holds final fields set once in the constructor, stored as passed with no checks, so a receiver
 * cannot replace any part of the snapshot.
 */
package unnamed;

import com.free.music.model.Album;
import com.free.music.model.Song;

/**
 * The current song, its album, its index in the queue and the queue size.
 */
public class SongListChange {
    public final Album album;
    public final Song song;
    public final int index;
    public final int count;

    public SongListChange(Album album, Song song, int index, int count) {
        this.album = album;
        this.song = song;
        this.index = index;
        this.count = count;
    }
}
