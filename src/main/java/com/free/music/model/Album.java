/*
 * A parcelable album record with public, mutable fields. The Parcel constructor reads the fields
 * in exactly the order writeToParcel writes them, so a new field must be added to both at the same
 * position. Equality and hashing use only id.
 */
package com.free.music.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Album implements Parcelable {
    public long id;
    public String name;
    public String artist;
    public int songCount;
    public String artPath;
    public String artUrl;

    public Album() {
    }

    protected Album(Parcel in) {
        id = in.readLong();
        name = in.readString();
        artist = in.readString();
        songCount = in.readInt();
        artPath = in.readString();
        artUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(artist);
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
        // Two albums with the same id are equal even when their other fields differ, which matters
        // for list comparisons and sets.
        return o instanceof Album && ((Album) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, which keeps it
        // consistent with equals.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // Returns the name, which may be null.
        return name;
    }

    /**
     * Android finds this field by name to rebuild Album objects from a Parcel.
     */
    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
