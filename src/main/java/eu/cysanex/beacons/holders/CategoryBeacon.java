package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

import java.util.List;

/**
 * The category a beacon belongs to, with the subcategories and their route priorities.
 */
public class CategoryBeacon extends BaseSerializable {
    private int id;
    private String name;
    private List<SubcategoryBeacon> subcategories;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SubcategoryBeacon> getSubcategories() {
        return subcategories;
    }
}
