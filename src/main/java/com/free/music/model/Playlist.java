/*
 * A parcelable playlist record that holds an id, a name and a song count, written and read in that
 * order. SmartPlaylist extends it, and equality also compares runtime classes, so the two kinds
 * never match each other.
 */
package com.free.music.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Playlist implements Parcelable {
    public long id;
    public String name;
    public int songCount;

    public Playlist() {
    }

    protected Playlist(Parcel in) {
        id = in.readLong();
        name = in.readString();
        songCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(songCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // The getClass check means a plain Playlist with id 0 and a SmartPlaylist with id 0 are
        // not equal, and subclasses can cast safely after super.equals.
        return o instanceof Playlist && o.getClass() == getClass() && ((Playlist) o).id == id;
    }

    @Override
    public int hashCode() {
        // Equal objects always share an id, so hashing the id alone agrees with equals.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Always builds a plain Playlist; SmartPlaylist has its own CREATOR for the type field.
     */
    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
