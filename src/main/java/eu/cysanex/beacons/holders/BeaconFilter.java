/*
 * Serializable bean for a beacon used in filtering, with promotion data, coordinates, radio
 * identifiers (major, minor), a plain category id and placement fields. Equality and hashing use
 * only coords_x, coords_y, major and minor, so id, name and every promotion field are ignored.
 * Both constructors leave major and minor at 0, and the two-argument one also leaves the
 * coordinates at 0.0. For example, new BeaconFilter(1, "a") equals new BeaconFilter(2, "b") until
 * coordinates or identifiers are set.
 */
package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

public class BeaconFilter extends BaseSerializable {
    private int id;
    private String name;
    private String promo_title;
    private String promo_photo;
    private String promo_text;
    private String promo_discount;
    private String promo_percent;
    /**
     * Prices are stored as double, but their setters and the long constructor accept only int, so
     * values held here are always whole numbers.
     */
    private double promo_old_price;
    private double promo_new_price;
    private double coords_x;
    private double coords_y;
    private int major;
    private int minor;
    private int category_id;
    private int priority;
    private int store_id;
    private int location;

    public BeaconFilter() {

    }

    /**
     * Sets everything except major, minor, category_id, store_id and location, which stay 0.
     */
    public BeaconFilter(int id, String name, String promo_title, int promo_old_price, int promo_new_price, String promo_photo, String promo_text, String promo_discount, String promo_percent, double coords_x, double coords_y, int priority) {
        this.setId(id);
        this.setName(name);
        this.setPromo_title(promo_title);
        this.setPromo_old_price(promo_old_price);
        this.setPromo_new_price(promo_new_price);
        this.setPromo_photo(promo_photo);
        this.setCoords_x(coords_x);
        this.setCoords_y(coords_y);
        this.setPriority(priority);
        this.setPromo_discount(promo_discount);
        this.setPromo_percent(promo_percent);
        this.setPromo_text(promo_text);
    }

    /**
     * Only id and name are set, so equality between such instances depends entirely on later
     * setter calls.
     */
    public BeaconFilter(int id, String name) {
        this.setId(id);
        this.setName(name);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getPromo_old_price() {
        return promo_old_price;
    }

    public void setPromo_old_price(int promo_old_price) {
        this.promo_old_price = promo_old_price;
    }

    public double getPromo_new_price() {
        return promo_new_price;
    }

    public void setPromo_new_price(int promo_new_price) {
        this.promo_new_price = promo_new_price;
    }

    public double getCoords_x() {
        return coords_x;
    }

    public void setCoords_x(double coords_x) {
        this.coords_x = coords_x;
    }

    public double getCoords_y() {
        return coords_y;
    }

    public void setCoords_y(double coords_y) {
        this.coords_y = coords_y;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPromo_title() {
        return promo_title;
    }

    public void setPromo_title(String promo_title) {
        this.promo_title = promo_title;
    }

    public String getPromo_photo() {
        return promo_photo;
    }

    public void setPromo_photo(String promo_photo) {
        this.promo_photo = promo_photo;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setPromo_discount(String promo_discount) {
        this.promo_discount = promo_discount;
    }

    public void setPromo_text(String promo_text) {
        this.promo_text = promo_text;
    }

    public String getPromo_discount() {
        return promo_discount;
    }

    public String getPromo_text() {
        return promo_text;
    }

    public String getPromo_percent() {
        return promo_percent;
    }

    public void setPromo_percent(String promo_percent) {
        this.promo_percent = promo_percent;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getStore_id() {
        return store_id;
    }

    public void setStore_id(int store_id) {
        this.store_id = store_id;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }
    @Override
    public String toString() {
        // For example "Shop-1.0/2.0-priority=3".
        return getName() + "-" + this.getCoords_x() + "/" + this.getCoords_y() + "-priority=" + this.getPriority();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BeaconFilter other = (BeaconFilter) o;
        // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0. This matches the bit
        // patterns that hashCode uses, so equal objects hash equally.
        return Double.compare(other.coords_x, coords_x) == 0 && Double.compare(other.coords_y, coords_y) == 0 && major == other.major && minor == other.minor;
    }
    @Override
    public int hashCode() {
        int result;
        long temp;
        // Each double is folded into 32 bits by XOR-ing its high and low halves, then combined
        // with factor 31. With both coordinates 0.0, major 1 and minor 2, the steps give 0, 0, 1
        // and then 31*1+2 = 33.
        temp = Double.doubleToLongBits(coords_x);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(coords_y);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }
}
