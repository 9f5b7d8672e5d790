/*
 * A parcelable genre record with a total duration stored as a long. Here songCount is written
 * before albumCount, the reverse of Artist, so the constructor and writeToParcel must keep this
 * order. Equality is by id only.
 */
package com.free.music.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Genre implements Parcelable {
    public long id;
    public String name;
    public int songCount;
    public int albumCount;
    public long duration;

    public Genre() {
    }

    protected Genre(Parcel in) {
        id = in.readLong();
        name = in.readString();
        songCount = in.readInt();
        albumCount = in.readInt();
        // The duration is read as a long, matching writeLong, because reading it as an int would
        // shift every later field.
        duration = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(songCount);
        dest.writeInt(albumCount);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Genres with the same id are equal regardless of name or counts.
        return o instanceof Genre && ((Genre) o).id == id;
    }

    @Override
    public int hashCode() {
        // Combines the high and low 32 bits of the id into one int.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return name;
    }

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            return new Genre(in);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };
}
