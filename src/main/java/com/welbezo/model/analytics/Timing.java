/*
 * One proximity reading and the time it began. A BeaconTimings list of these records how a
 * beacon's proximity changed, and both fields are set only by the constructor.
 */
package com.welbezo.model.analytics;

import java.io.Serializable;
import java.util.Date;

/**
 * A beacon's proximity from a moment on.
 */
public class Timing implements Serializable {

    private static final long serialVersionUID = 1L;

    private int proximity;
    private Date date;

    public Timing(int proximity, Date date) {
        this.proximity = proximity;
        this.date = date;
    }

    public int getProximity() {
        return proximity;
    }

    public Date getDate() {
        return date;
    }
}
