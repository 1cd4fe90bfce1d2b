/*
 * Holds one product category as constructed. Each getter returns the stored value itself; the
 * subcategory list is the same object passed in, so changes made through it show in this category.
 */
package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

import java.util.ArrayList;

/**
 * A category of products with its subcategories, its colour ("#RRGGBB") and its icon's URL.
 */
public class Category extends BaseSerializable {
    private int id;
    private String name;
    private ArrayList<SubCategory> subcategories;
    private String color;
    /**
     * This is the icon's URL. The key keeps its underscored name, as does the getter.
     */
    private String file_url;

    public Category(int id, String name, ArrayList<SubCategory> subcategories, String color, String file_url) {
        this.id = id;
        this.name = name;
        this.subcategories = subcategories;
        this.color = color;
        this.file_url = file_url;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<SubCategory> getSubcategories() {
        return subcategories;
    }

    public String getColor() {
        return color;
    }

    public String getFile_url() {
        return file_url;
    }
}
