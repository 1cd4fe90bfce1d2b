/*
 * Sorts BeaconFilter items by ascending getPriority, so lower values come first. Equal priorities
 * compare as 0.
 */
package eu.cysanex.beacons.utils;

import eu.cysanex.beacons.holders.BeaconFilter;

import java.util.Comparator;

public class FilterBeaconComparatorByPriority implements Comparator<BeaconFilter> {
    @Override
    public int compare(BeaconFilter lhs, BeaconFilter rhs) {
        return lhs.getPriority() < rhs.getPriority() ? -1 : lhs.getPriority() > rhs.getPriority() ? 1 : 0;
    }
}
