package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

import java.util.ArrayList;

/**
 * Answer of the call for a store's beacons: {"error":false,"items":[...]}.
 */
public class AllBeacons extends BaseSerializable {
    private boolean error;
    private ArrayList<Beacon> items;

    public boolean isError() {
        return error;
    }

    public ArrayList<Beacon> getItems() {
        return items;
    }
}
