package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

/**
 * A subcategory at a beacon; a lower priority comes earlier on the route.
 */
public class SubcategoryBeacon extends BaseSerializable {
    private int id;
    private String name;
    private int priority;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPriority() {
        return priority;
    }
}
