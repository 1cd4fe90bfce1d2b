/*
 * Holds the SVG and PNG dimensions plus the beacon list read from a configuration entry. Only the
 * constructor sets the sizes and beacons. The error flag starts false and changes only through
 * setError. getBeacons returns the stored list itself, so changes made through it affect this
 * object.
 */
package eu.cysanex.beacons.holders;

import java.util.ArrayList;

public class AllBeaconsFile {
    private int svgWidth;
    private int svgHeight;
    private int pngWidth;
    private int pngHeight;
    private ArrayList<BeaconFile> beacons;
    private boolean error;

    public AllBeaconsFile(int svgWidth, int svgHeight, int pngWidth, int pngHeight, ArrayList<BeaconFile> beacons) {
        this.svgWidth = svgWidth;
        this.svgHeight = svgHeight;
        this.pngWidth = pngWidth;
        this.pngHeight = pngHeight;
        this.beacons = beacons;
    }

    public ArrayList<BeaconFile> getBeacons() {
        return beacons;
    }

    public int getPngWidth() {
        return pngWidth;
    }

    public int getPngHeight() {
        return pngHeight;
    }

    public int getSvgWidth() {
        return svgWidth;
    }

    public int getSvgHeight() {
        return svgHeight;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
