/*
 * Read-only holder with no setters: error and items hold only what deserialization set, so items
 * stays null if the answer omits it.
 */
package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

import java.util.ArrayList;

/**
 * Answer of the category list call: {"error":false,"items":[...]}.
 */
public class CategoryList extends BaseSerializable {
    private boolean error;
    private ArrayList<Category> items;

    public boolean isError() {
        return error;
    }

    public ArrayList<Category> getItems() {
        return items;
    }
}
