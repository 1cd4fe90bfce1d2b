package eu.cysanex.beacons.holders;

/**
 * A beacon point read from the store archive's config: its name, position and locations.
 */
public class BeaconFile {
    private String name;
    private double x;
    private double y;
    private String[] locations;

    public BeaconFile(String name, double x, double y, String[] locations) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.locations = locations;
    }
}
