/*
 * A parcelable artist record with public fields; its albumCount and songCount are written and read
 * as two ints in that order. The Parcel constructor mirrors writeToParcel field for field, so both
 * must change together. Identity is the numeric id alone.
 */
package com.free.music.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Artist implements Parcelable {
    public long id;
    public String name;
    public int albumCount;
    public int songCount;
    public String artPath;
    public String artUrl;

    public Artist() {
    }

    protected Artist(Parcel in) {
        id = in.readLong();
        name = in.readString();
        albumCount = in.readInt();
        songCount = in.readInt();
        artPath = in.readString();
        artUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(albumCount);
        dest.writeInt(songCount);
        dest.writeString(artPath);
        dest.writeString(artUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Matching ids make two artists equal even if their names or counts differ.
        return o instanceof Artist && ((Artist) o).id == id;
    }

    @Override
    public int hashCode() {
        // Uses the same folding as Long.hashCode, so equal ids give equal hashes.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Required by Parcelable; it rebuilds an Artist through the protected Parcel constructor.
     */
    public static final Creator<Artist> CREATOR = new Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };
}
