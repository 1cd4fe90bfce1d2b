/*
 * Holds one iBeacon sighting and turns its signal into a distance and a proximity class.
 * getProximity calls getAccuracy each time, so both follow the current txPower and rssi and
 * nothing is cached. Only UUID, major and minor make up identity in equals and hashCode. As a
 * result, two sightings of one beacon with different signal or address count as the same key in
 * sets and maps. CREATOR reads the fields back in the order writeToParcel writes them.
 */
package com.syvibex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One iBeacon seen in a scan: identity (proximity UUID, major, minor), the signal it came with and
 * the distance estimated from it. Equal beacons share UUID, major and minor.
 */
public class IBeacon implements Parcelable, Cloneable {

    public static final int PROXIMITY_UNKNOWN = 0;
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;

    private String proximityUuid;
    private int major;
    private int minor;
    private int txPower;
    private int rssi;
    private String bluetoothAddress;

    public IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi, String bluetoothAddress) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
        this.bluetoothAddress = bluetoothAddress;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * Distance in metres by the log-distance path loss model (exponent 2): txPower is the rssi
     * measured at 1 m. -1 when no rssi is known.
     */
    public double getAccuracy() {
        // An rssi of 0 returns -1 at once, and getProximity turns that into PROXIMITY_UNKNOWN.
        if (rssi == 0) {
            return -1.0;
        }
        // Example: txPower -59 and rssi -65 give 10^(6/20), about 2.0 m. An rssi of -50 gives
        // 10^(-9/20), about 0.35 m, because a signal stronger than txPower yields under 1 m.
        return Math.pow(10.0, (txPower - rssi) / 20.0);
    }

    /** 1 immediate (under 0.5 m), 2 near (up to 4 m), 3 far, 0 unknown. */
    public int getProximity() {
        double accuracy = getAccuracy();
        if (accuracy < 0) {
            return PROXIMITY_UNKNOWN;
        }
        // With txPower -59, rssi -50 (0.35 m) is immediate, -65 (2.0 m) is near and -80 (about 11
        // m) is far. Exactly 4.0 m still counts as near.
        if (accuracy < 0.5) {
            return PROXIMITY_IMMEDIATE;
        }
        return accuracy <= 4.0 ? PROXIMITY_NEAR : PROXIMITY_FAR;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IBeacon)) {
            return false;
        }
        IBeacon other = (IBeacon) o;
        return major == other.major && minor == other.minor && proximityUuid.equals(other.proximityUuid);
    }

    @Override
    public int hashCode() {
        return (proximityUuid.hashCode() * 31 + major) * 31 + minor;
    }

    @Override
    public Object clone() {
        try {
            // This cannot throw, because the class implements Cloneable. The copy is shallow, and
            // its fields are primitives and immutable Strings.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "IBeacon " + proximityUuid + " " + major + "/" + minor + " rssi " + rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(proximityUuid);
        out.writeInt(major);
        out.writeInt(minor);
        out.writeInt(txPower);
        out.writeInt(rssi);
        out.writeString(bluetoothAddress);
    }

    public static final Parcelable.Creator<IBeacon> CREATOR = new Parcelable.Creator<IBeacon>() {
        @Override
        public IBeacon createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, so the reads follow the write order
            // above. Reordering either side would swap fields.
            return new IBeacon(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readString());
        }

        @Override
        public IBeacon[] newArray(int size) {
            return new IBeacon[size];
        }
    };
}
