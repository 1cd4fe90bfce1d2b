package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

import java.util.ArrayList;

/**
 * The server's answer with the selected store's beacons (beacon/all).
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
