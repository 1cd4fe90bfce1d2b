/*
 * Orders beacons so the one whose category holds the smallest subcategory priority comes first.
 * Equal minimums compare as 0.
 */
package eu.cysanex.beacons.utils;

import eu.cysanex.beacons.holders.Beacon;
import eu.cysanex.beacons.holders.CategoryBeacon;
import eu.cysanex.beacons.holders.SubcategoryBeacon;

import java.util.Comparator;

public class BeaconComparatorByPriority implements Comparator<Beacon> {
    public int compare(Beacon beacon1, Beacon beacon2) {
        // getMinPriority is computed up to twice per beacon on each comparison. Lower minimum
        // values sort earlier.
        return getMinPriority(beacon1.getCategory()) < getMinPriority(beacon2.getCategory()) ? -1 : getMinPriority(beacon1.getCategory()) > getMinPriority(beacon2.getCategory()) ? 1 : 0;
    }

    private int getMinPriority(CategoryBeacon categ) {
        // Seeds min with the first subcategory, so a category with no subcategories throws
        // IndexOutOfBoundsException. For example, priorities 3, 1, 2 give 1.
        int min = categ.getSubcategories().get(0).getPriority();
        for (SubcategoryBeacon category : categ.getSubcategories())
            if (min > category.getPriority())
                min = category.getPriority();
        return min;
    }
}
