package com.welbezo.model;

import com.syvibex.Region;

/**
 * What was seen in a region since the last check: scans and beacons counted, and whether the
 * device is inside (position 1) or outside (0).
 */
public class RegionActivity {

    private Region region;
    private int noOfScans;
    private int noOfBeacons;
    private int position;

    public RegionActivity(Region region) {
        this.region = region;
    }

    public Region getRegion() {
        return region;
    }

    public void incrementNoOfScans() {
        noOfScans++;
    }

    public int getNoOfScans() {
        return noOfScans;
    }

    public int getNoOfBeacons() {
        return noOfBeacons;
    }

    public void setNoOfBeacons(int noOfBeacons) {
        this.noOfBeacons = noOfBeacons;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void resetActivity() {
        noOfScans = 0;
        noOfBeacons = 0;
    }
}
