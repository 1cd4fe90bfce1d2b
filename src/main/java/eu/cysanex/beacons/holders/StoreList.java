/*
 * Read-only holder with no setters: error and items hold what deserialization put there, so items
 * is null if the answer omits it.
 */
package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

import java.util.ArrayList;

/**
 * Answer of the store list call: {"error":false,"items":[...]}.
 */
public class StoreList extends BaseSerializable {
    private boolean error;
    private ArrayList<Store> items;

    public boolean isError() {
        return error;
    }

    public ArrayList<Store> getItems() {
        return items;
    }
}
