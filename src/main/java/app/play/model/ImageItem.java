package app.play.model;

import java.io.Serializable;

/**
 * A picture (type 0) or clip (type 1) the app saved: its path, its day ("yyyy-MM-dd") and the
 * section number of that day in the media grid. Passed in Bundles.
 */
public class ImageItem implements Serializable {
    private String path;
    private String time;
    private int type;
    private int section;

    public ImageItem(String path, String time) {
        this.path = path;
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
