package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

/**
 * A subcategory of products; check marks it as taken while shopping and is never sent by the
 * server.
 */
public class SubCategory extends BaseSerializable {
    private int id;
    private String name;
    private boolean check;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCheck() {
        return check;
    }

    public void setIsCheck(boolean check) {
        this.check = check;
    }
}
