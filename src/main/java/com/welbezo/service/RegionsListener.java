/*
 * Callbacks for entering and leaving beacon regions and tag zones identified by an int id.
 */
package com.welbezo.service;

import com.syvibex.Region;

public interface RegionsListener {

    public void onEnterRegion(Region region);

    public void onExitRegion(Region region);

    public void onEnterTag(int id);

    public void onExitTag(int id);

}
