/*
 * A parcelable song record carrying ids, text tags, a path, a duration and a local flag. The
 * Parcel constructor, writeToParcel and copy each list the same ten fields, and the first two must
 * keep the same order. Identity is the id alone, so a copy equals its source.
 */
package com.free.music.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Song implements Parcelable {
    public long id;
    public long albumId;
    public long artistId;
    public String title;
    public String displayName;
    public String album;
    public String artist;
    public String path;
    public long duration;
    public boolean local;

    public Song() {
    }

    protected Song(Parcel in) {
        id = in.readLong();
        albumId = in.readLong();
        artistId = in.readLong();
        title = in.readString();
        displayName = in.readString();
        album = in.readString();
        artist = in.readString();
        path = in.readString();
        duration = in.readLong();
        // The flag travels as one byte, written as 1 or 0; any nonzero byte reads back as true.
        local = in.readByte() != 0;
    }

    /**
     * Builds a new Song field by field; the strings are shared, but since they are immutable,
     * changing a field on the copy never changes the original.
     */
    public Song copy() {
        Song s = new Song();
        s.id = id;
        s.albumId = albumId;
        s.artistId = artistId;
        s.title = title;
        s.displayName = displayName;
        s.album = album;
        s.artist = artist;
        s.path = path;
        s.duration = duration;
        s.local = local;
        return s;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(albumId);
        dest.writeLong(artistId);
        dest.writeString(title);
        dest.writeString(displayName);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(path);
        dest.writeLong(duration);
        dest.writeByte((byte) (local ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so two Song objects with the same id but different tags are equal.
        return o instanceof Song && ((Song) o).id == id;
    }

    @Override
    public int hashCode() {
        // Matches Long.hashCode of the id, which keeps it in line with equals.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        // Returns the title, which may be null.
        return title;
    }

    /**
     * Rebuilds songs from a Parcel, for example after they have been passed between components in
     * an Intent.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
