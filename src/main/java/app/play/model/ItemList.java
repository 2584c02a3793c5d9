package app.play.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cells of one page of the play grid, in grid order.
 */
public class ItemList {
    private final List<PreviewLayoutHolder> items = new ArrayList<>();

    public void addItem(PreviewLayoutHolder item) {
        items.add(item);
    }

    public void swapItems(int from, int to) {
        Collections.swap(items, from, to);
    }
}
