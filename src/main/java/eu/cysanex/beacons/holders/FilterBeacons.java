/*
 * Read-only holder of the beacon filter answer; error and items change only through
 * deserialization, and items is null when the answer lacks it.
 */
package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

import java.util.ArrayList;

/**
 * Answer of the beacon filter call: {"error":false,"items":[...]}.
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
