/*
 * Describes a beacon filter that has an identity of its own. matchesIBeacon tests a beacon against
 * the UUID, major and minor, where a null field acts as a wildcard. equals and hashCode look only
 * at uniqueId. Regions travel between processes as Parcelables.
 */
package com.syvibex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A set of beacons named by uniqueId: a proximity UUID, major and minor, where null matches any.
 * Regions are equal when their unique ids are.
 */
public class Region implements Parcelable {

    private String uniqueId;
    private String proximityUuid;
    private Integer major;
    private Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    /** UUIDs compare without regard to case: the server's strings may be upper case. */
    public boolean matchesIBeacon(IBeacon iBeacon) {
        // major and minor are Integer and are compared with an int getter, so they unbox and
        // compare by value. Example: a region with major 5 and minor null matches beacons 5/1 and
        // 5/9 but not 6/1.
        return (proximityUuid == null || proximityUuid.equalsIgnoreCase(iBeacon.getProximityUuid()))
                && (major == null || major == iBeacon.getMajor())
                && (minor == null || minor == iBeacon.getMinor());
    }

    @Override
    public boolean equals(Object o) {
        // Two regions with the same uniqueId are equal even when their filters differ, so a set
        // keeps only one of them.
        return o instanceof Region && uniqueId.equals(((Region) o).uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "Region " + uniqueId + " " + proximityUuid + " " + major + "/" + minor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uniqueId);
        out.writeString(proximityUuid);
        // writeValue records the type with the value, so a null major or minor survives the parcel
        // and reads back as null.
        out.writeValue(major);
        out.writeValue(minor);
    }

    public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel in) {
            return new Region(in.readString(), in.readString(),
                    (Integer) in.readValue(null), (Integer) in.readValue(null));
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };
}
