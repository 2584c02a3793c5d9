package app.play.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group row of the channel tree: a device (or, with a null device, a favourite folder) and its
 * channel rows, with the count of those that are selected.
 */
public class TreeNode {
    private final DeviceInfo device;
    private final String name;
    private final List<CheckableDevice> children = new ArrayList<>();
    private int selectedCount;
    private boolean checked;

    public TreeNode(DeviceInfo device, String name) {
        this.device = device;
        this.name = name;
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public void addChild(CheckableDevice child) {
        children.add(child);
    }

    public CheckableDevice getChild(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    /** Counts one more selected child. */
    public void onChildChecked() {
        selectedCount++;
    }

    void onChildUnchecked() {
        selectedCount--;
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggleChecked() {
        checked = !checked;
    }
}
