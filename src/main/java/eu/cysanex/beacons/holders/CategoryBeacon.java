package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

import java.util.List;

/**
 * The category a beacon's promotion belongs to, with its subcategories and their priorities.
 */
public class CategoryBeacon extends BaseSerializable {
    private int id;
    private String name;
    private List<SubcategoryBeacon> subcategories;

    public List<SubcategoryBeacon> getSubcategories() {
        return subcategories;
    }
}
