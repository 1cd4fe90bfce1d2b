/*
 * Serializable bean for a store: its id, name, map reference, starting position, and map sizes in
 * SVG and PNG units. These size fields match the svgWidth, svgHeight, pngWidth and pngHeight that
 * AllBeaconsFile reads from a configuration entry. The three-argument constructor sets only id,
 * name and map. The start position and all four sizes stay 0 until their setters run, so any ratio
 * taken from them would divide by zero.
 */
package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

public class Store extends BaseSerializable {
    private int id;
    private String name;
    private String map;
    private double start_position_x;
    private double start_position_y;
    private int width_svg;
    private int height_svg;
    private int width_png;
    private int height_png;

    public Store() {

    }

    /**
     * Values go through the setters. Start coordinates and dimensions are left at 0.
     */
    public Store(int id, String name, String map) {
        this.setId(id);
        this.setName(name);
        this.setMap(map);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMap() {
        return map;
    }

    public void setMap(String map) {
        this.map = map;
    }

    public double getStart_position_x() {
        return start_position_x;
    }

    public void setStart_position_x(double start_position_x) {
        this.start_position_x = start_position_x;
    }

    public double getStart_position_y() {
        return start_position_y;
    }

    public void setStart_position_y(double start_position_y) {
        this.start_position_y = start_position_y;
    }

    public int getWidth_svg() {
        return width_svg;
    }

    public void setWidth_svg(int width_svg) {
        this.width_svg = width_svg;
    }

    public int getHeight_svg() {
        return height_svg;
    }

    public void setHeight_svg(int height_svg) {
        this.height_svg = height_svg;
    }

    public int getWidth_png() {
        return width_png;
    }

    public void setWidth_png(int width_png) {
        this.width_png = width_png;
    }

    public int getHeight_png() {
        return height_png;
    }

    public void setHeight_png(int height_png) {
        this.height_png = height_png;
    }

    /**
     * Shows only the name, for example "name= Main"; id and map are left out.
     */
    @Override
    public String toString() {
        return "name= " + getName();
    }
}
