/*
 * Accumulates Timing entries for one beacon, identified by major, minor and UUID, along with the
 * tag ids set on it. It is Serializable, as Timing is, so an instance and its lists serialize
 * together.
 */
package com.welbezo.model.analytics;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The proximity timings of one beacon during a visit, with the beacon's tags.
 */
public class BeaconTimings implements Serializable {

    private static final long serialVersionUID = 1L;

    private int major;
    private int minor;
    private String uuid;
    private ArrayList<Integer> tags;
    /**
     * Starts empty and is never replaced; callers append through getTimings, which returns this
     * same list. tags stays null until setTags is called.
     */
    private ArrayList<Timing> timings = new ArrayList<Timing>();

    public BeaconTimings(int major, int minor, String uuid) {
        this.major = major;
        this.minor = minor;
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public ArrayList<Timing> getTimings() {
        return timings;
    }

    public ArrayList<Integer> getTags() {
        return tags;
    }

    public void setTags(ArrayList<Integer> tags) {
        this.tags = tags;
    }
}
