/*
 * Serializable photo record holding an image reference, a display name, a file name and a
 * rotation. The fixed serialVersionUID keeps earlier serialized forms readable while the class
 * stays compatible. Setters return this so calls can be chained, as in new
 * Photo().setPhoto(p).setName(n).setRotation(90). nameFile is never set by a constructor, and
 * rotation defaults to 0.
 */
package eu.cysanex.beacons.holders;

import java.io.Serializable;

public class Photo implements Serializable {

    private static final long serialVersionUID = -7338990556610654301L;
    private String photo;
    private String name;
    private String nameFile;
    private int rotation;

    /**
     * Every field stays null or 0 here, so the chained setters are the expected way to fill it.
     */
    public Photo() {

    }

    public Photo(String photo, String name) {
        this.photo = photo;
        this.name = name;
    }
    public Photo(String photo, String name, int rotation) {
        this.photo = photo;
        this.name = name;
        this.rotation = rotation;
    }

    public String getPhoto() {
        return photo;
    }

    public Photo setPhoto(String photo) {
        this.photo = photo;
        return this;
    }

    public String getName() {
        return name;
    }

    public Photo setName(String name) {
        this.name = name;
        return this;
    }

    public String getNameFile() {
        return nameFile;
    }

    public Photo setNameFile(String nameFile) {
        this.nameFile = nameFile;
        return this;
    }

    public int getRotation() {
        return rotation;
    }

    public Photo setRotation(int rotation) {
        this.rotation = rotation;
        return this;
    }
}
