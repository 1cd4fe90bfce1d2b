/*
 * Serializable response describing an uploaded or stored file. Each constructor sets file and
 * success plus at most one optional field (thumbnail or file_big), leaving the others null. The
 * fields are package-private, so classes in this package can also change them directly without the
 * setters.
 */
package eu.cysanex.beacons.holders;

import eu.cysanex.beacons.x_base.BaseSerializable;

public class FileResponse extends BaseSerializable {
    String file;
    String thumbnail;
    String file_big;
    int success;

    public FileResponse(String file, int success) {
        this.file = file;
        this.success = success;
    }
    public FileResponse(String file, int success, String thumbnail) {
        this.file = file;
        this.success = success;
        this.thumbnail = thumbnail;
    }

    public FileResponse(String file, String file_big, int success) {
        this.file = file;
        this.file_big = file_big;
        this.success = success;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getFile_big() {
        return file_big;
    }

    public void setFile_big(String file_big) {
        this.file_big = file_big;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
