package eu.cysanex.beacons.holders;

import java.util.ArrayList;

/**
 * Holds the two sizes read from the first two config lines, plus the parsed beacons.
 */
public class AllBeaconsFile {
    private int svgLat;
    private int svgLong;
    private int pngLat;
    private int pngLong;
    private ArrayList<BeaconFile> beacons;
    /**
     * This stays false unless setError is called. The constructor never sets it.
     */
    private boolean error;

    public AllBeaconsFile(int svgLat, int svgLong, int pngLat, int pngLong, ArrayList<BeaconFile> beacons) {
        this.svgLat = svgLat;
        this.svgLong = svgLong;
        this.pngLat = pngLat;
        this.pngLong = pngLong;
        this.beacons = beacons;
    }

    public ArrayList<BeaconFile> getBeacons() {
        return beacons;
    }

    public int getPngLat() {
        return pngLat;
    }

    public int getPngLong() {
        return pngLong;
    }

    public int getSvgLat() {
        return svgLat;
    }

    public int getSvgLong() {
        return svgLong;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
