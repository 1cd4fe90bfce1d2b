/*
 * Mutable serializable bean describing a beacon: its identifiers, promotion texts and prices, map
 * coordinates, category and priority. The full constructor fills only a subset of fields. major,
 * minor, store_id, location, promo_text, promo_discount and promo_percent keep their defaults, 0
 * or null, until their setters run. Unlike BeaconFilter, this class keeps prices as int, does not
 * override equals or hashCode, and links a CategoryBeacon object rather than a category id.
 * Instances therefore compare by identity.
 */
package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

public class Beacon extends BaseSerializable {
    private int id;
    private int major;
    private int minor;
    private int store_id;
    private int location;
    private String name;
    private String promo_title;
    private String promo_photo;
    private String promo_text;
    private String promo_discount;
    private String promo_percent;
    private double coords_x;
    private double coords_y;
    private int promo_old_price;
    private int promo_new_price;
    private int priority;

    /**
     * The category is held as an object reference and may stay null when the no-argument
     * constructor is used.
     */
    private CategoryBeacon category;

    /**
     * Leaves every field at its default, so coordinates are 0.0 and all strings are null until
     * setters are called.
     */
    public Beacon() {

    }

    /**
     * Each argument is stored through its setter. The price arguments are int, so any fractional
     * part must be dropped by the caller before this call.
     */
    public Beacon(int id, String name, String promo_title, int promo_old_price, int promo_new_price, String promo_photo, double coords_x, double coords_y, CategoryBeacon category, int priority) {
        this.setId(id);
        this.setName(name);
        this.setPromo_title(promo_title);
        this.setPromo_old_price(promo_old_price);
        this.setPromo_new_price(promo_new_price);
        this.setPromo_photo(promo_photo);
        this.setCoords_x(coords_x);
        this.setCoords_y(coords_y);
        this.setCategory(category);
        this.setPriority(priority);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPromo_old_price() {
        return promo_old_price;
    }

    public void setPromo_old_price(int promo_old_price) {
        this.promo_old_price = promo_old_price;
    }

    public int getPromo_new_price() {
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

    public CategoryBeacon getCategory() {
        return category;
    }

    public void setCategory(CategoryBeacon category) {
        this.category = category;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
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

    public String getPromo_text() {
        return promo_text;
    }

    public void setPromo_text(String promo_text) {
        this.promo_text = promo_text;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getPromo_percent() {
        return promo_percent;
    }

    public void setPromo_percent(String promo_percent) {
        this.promo_percent = promo_percent;
    }

    public String getPromo_discount() {
        return promo_discount;
    }

    public void setPromo_discount(String promo_discount) {
        this.promo_discount = promo_discount;
    }

    /**
     * Prints only the coordinates, for example "x=12.5, y=30.0"; name and identifiers do not
     * appear.
     */
    @Override
    public String toString() {
        return "x="+this.getCoords_x()+", y="+this.getCoords_y();
    }
}
