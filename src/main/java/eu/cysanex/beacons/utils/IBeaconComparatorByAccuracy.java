/*
 * Sorts IBeacon items by ascending getAccuracy, so the smallest accuracy value comes first. Equal
 * values give 0.
 */
package eu.cysanex.beacons.utils;

import com.syvibex.IBeacon;

import java.util.Comparator;

public class IBeaconComparatorByAccuracy implements Comparator<IBeacon> {
    public int compare(IBeacon iBeacon1, IBeacon iBeacon2) {
        return iBeacon1.getAccuracy() < iBeacon2.getAccuracy() ? -1 : iBeacon1.getAccuracy() > iBeacon2.getAccuracy() ? 1 : 0;
    }
}
