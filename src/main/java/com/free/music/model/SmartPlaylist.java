/*
 * Adds an int type to Playlist and writes it after the parent's fields, so the parent's Parcel
 * constructor reads its part first and this class reads type last. Equality and hashing add type
 * to the parent's class and id check.
 */
package com.free.music.model;

import android.os.Parcel;

// A built-in playlist; type 0 = favourites, 1 = play history, 2 = most played, 3 = newly added (as SmartPlaylistActivity reads it)
public class SmartPlaylist extends Playlist {
    public int type;

    public SmartPlaylist() {
    }

    protected SmartPlaylist(Parcel in) {
        super(in);
        // Must come after super(in), because writeToParcel writes type after the parent's fields.
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(type);
    }

    @Override
    public boolean equals(Object o) {
        // The cast cannot fail, because Playlist.equals has already required the same runtime
        // class.
        return super.equals(o) && ((SmartPlaylist) o).type == type;
    }

    @Override
    public int hashCode() {
        // Example: id 2 and type 2 give 31 * 2 + 2 = 64.
        return 31 * super.hashCode() + type;
    }

    /**
     * Needed because Playlist.CREATOR would build a plain Playlist, read only three fields and
     * lose type.
     */
    public static final Creator<SmartPlaylist> CREATOR = new Creator<SmartPlaylist>() {
        @Override
        public SmartPlaylist createFromParcel(Parcel in) {
            return new SmartPlaylist(in);
        }

        @Override
        public SmartPlaylist[] newArray(int size) {
            return new SmartPlaylist[size];
        }
    };
}
