package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

import java.util.ArrayList;

/**
 * The server's answer with the store's beacons for the chosen subcategories (beacon/filter).
 */
public class FilterBeacons extends BaseSerializable {
    private boolean error;
    private ArrayList<BeaconFilter> items;

    public boolean isError() {
        return error;
    }

    public ArrayList<BeaconFilter> getItems() {
        return items;
    }
}
