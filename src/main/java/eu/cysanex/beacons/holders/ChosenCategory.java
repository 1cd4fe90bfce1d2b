/*
 * Groups subcategories under a display title, a colour code and an icon resource id. The list
 * passed to the constructor is kept by reference, so addItem also changes the caller's list, and a
 * null list makes addItem throw.
 */
package eu.cysanex.beacons.holders;

import java.util.ArrayList;

public class ChosenCategory {
    private int colorCode;
    private int iconResId;
    private String title;
    private ArrayList<SubCategory> items;

    public ChosenCategory(String title, int colorCode, int iconResId, ArrayList<SubCategory> items) {
        this.title = title;
        this.colorCode = colorCode;
        this.iconResId = iconResId;
        this.items = items;
    }
    public void addItem(SubCategory s){
        items.add(s);
    }
    public String getTitle() {
        return title;
    }
    public ArrayList<SubCategory> getItems() {
        return items;
    }

    public int getColorCode() {
        return colorCode;
    }

    public int getIconResId() {
        return iconResId;
    }
}
