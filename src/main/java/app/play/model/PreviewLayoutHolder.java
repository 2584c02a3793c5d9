package app.play.model;

import android.widget.RelativeLayout;

/**
 * One cell of a grid page: the layout its preview sits in, and a tag.
 */
public class PreviewLayoutHolder {
    private final RelativeLayout layout;
    private final Object tag;

    public PreviewLayoutHolder(RelativeLayout layout, Object tag) {
        this.layout = layout;
        this.tag = tag;
    }
}
