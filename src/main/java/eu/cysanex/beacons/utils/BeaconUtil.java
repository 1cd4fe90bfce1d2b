/*
 * Holds category-list helpers. hasCategory reports whether a list contains a category whose
 * getId() equals the given one, compared with ==.
 */
package eu.cysanex.beacons.utils;

import eu.cysanex.beacons.holders.Beacon;
import eu.cysanex.beacons.holders.Category;

import java.util.ArrayList;

public class BeaconUtil {
	public ArrayList<Beacon> filterBeacons(ArrayList<Beacon> beacons, ArrayList<Category> selected) {
		ArrayList<Beacon> filtered = new ArrayList<Beacon>();
		return filtered;
	}

	private boolean hasCategory(Category mine, ArrayList<Category> list) {
		// Returns on the first id match. An empty list gives false.
		for (Category category : list)
			if (mine.getId() == category.getId())
				return true;
		return false;
	}
}
