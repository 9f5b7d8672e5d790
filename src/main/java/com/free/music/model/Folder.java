/*
 * A parcelable folder record identified by its path string rather than by a numeric id. It is
 * serialised as path, name, songCount, and the Parcel constructor reads them back in that same
 * order.
 */
package com.free.music.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Folder implements Parcelable {
    public String path;
    public String name;
    public int songCount;

    public Folder() {
    }

    protected Folder(Parcel in) {
        path = in.readString();
        name = in.readString();
        songCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(songCount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses the path alone; when this folder's path is null, equals returns false.
        return o instanceof Folder && path != null && path.equals(((Folder) o).path);
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0; otherwise the path's hash is used, which matches equals.
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Lets a Folder be passed in an Intent or Bundle and rebuilt on the other side.
     */
    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };
}
