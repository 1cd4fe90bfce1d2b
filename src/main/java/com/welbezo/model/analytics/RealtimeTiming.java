/*
 * An unchanging record of one beacon's proximity, estimated distance and time, identified by
 * major, minor and UUID. All fields are set once in the constructor, and there are no accessors.
 */
package com.welbezo.model.analytics;

import java.util.Date;

/**
 * A realtime beacon's proximity change, posted at once.
 */
public class RealtimeTiming {

    private int proximity;
    private double accuracy;
    private Date date;
    private int major;
    private int minor;
    private String uuid;

    public RealtimeTiming(int proximity, double accuracy, Date date, int major, int minor, String uuid) {
        this.proximity = proximity;
        this.accuracy = accuracy;
        this.date = date;
        this.major = major;
        this.minor = minor;
        this.uuid = uuid;
    }
}
