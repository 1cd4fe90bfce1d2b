package com.syvibex.client;

import com.syvibex.IBeacon;
import com.syvibex.Region;

import java.util.List;

/** Told after each scan cycle of the beacons seen in a ranged region (possibly none). */
public interface RangeListener {
    void onBeaconsRangedInRegion(List<IBeacon> iBeacons, Region region);
}
