/*
 * An id and name pair that can be parcelled between components.
 */
package com.welbezo.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag of the account's beacons, as GET tags gives it.
 */
public class Tag implements Parcelable {

    public int id;
    public String name;

    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel in) {
            Tag tag = new Tag();
            // Reads follow writeToParcel's order, id then name. Changing one side without the
            // other mixes up the fields.
            tag.id = in.readInt();
            tag.name = in.readString();
            return tag;
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }
}
