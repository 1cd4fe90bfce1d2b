package com.syvibex.client;

import com.syvibex.Region;

/** Told when the device enters or leaves a monitored region, and of its state (1 inside, 0 outside). */
public interface MonitorListener {
    void onEnterRegion(Region region);

    void onExitRegion(Region region);

    void onDetermineStateForRegion(int state, Region region);
}
