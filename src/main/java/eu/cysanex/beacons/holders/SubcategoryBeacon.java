package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

/**
 * A subcategory of a beacon's category; the lower the priority, the earlier on the route.
 */
public class SubcategoryBeacon extends BaseSerializable {
    private int id;
    private String name;
    private int priority;

    public int getPriority() {
        return priority;
    }
}
