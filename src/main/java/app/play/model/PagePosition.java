package app.play.model;

/**
 * Where a window sits in the play grid: its page, its index and its window id. Equal when all
 * three match.
 */
public class PagePosition {
    public int page;
    public int index;
    public int id;

    public PagePosition(int page, int index, int id) {
        update(page, index, id);
    }

    public void update(int page, int index, int id) {
        this.page = page;
        this.index = index;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PagePosition)) {
            return false;
        }
        PagePosition other = (PagePosition) o;
        return page == other.page && index == other.index && id == other.id;
    }

    @Override
    public int hashCode() {
        return (page * 31 + index) * 31 + id;
    }
}
