package app.play.model;

import app.play.listener.DeviceCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel row of the channel tree. One object can sit in several groups (its device and a
 * favourite folder); each change of its state is counted in all of them.
 */
public class CheckableDevice {
    private final DeviceInfo device;
    private final List<TreeNode> parents = new ArrayList<>();
    private DeviceCallback listener;
    private boolean checked;

    public CheckableDevice(DeviceInfo device) {
        this.device = device;
    }

    public DeviceInfo getDevice() {
        return device;
    }

    public void setListener(DeviceCallback listener) {
        this.listener = listener;
    }

    /** Registers a group this row sits in. */
    public void addParent(TreeNode parent) {
        parents.add(parent);
    }

    /**
     * With notify, a check must be accepted by the listener (it stays unchecked otherwise) and an
     * uncheck is reported through onDeviceRemoved.
     */
    public void setChecked(boolean checked, boolean notify) {
        if (checked == this.checked) {
            return;
        }
        if (notify && listener != null) {
            if (checked) {
                if (!listener.accept(device)) {
                    return;
                }
            } else {
                listener.onDeviceRemoved(device);
            }
        }
        this.checked = checked;
        for (TreeNode parent : parents) {
            if (checked) {
                parent.onChildChecked();
            } else {
                parent.onChildUnchecked();
            }
        }
    }

    public void toggle() {
        setChecked(!checked, true);
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isSelected() {
        return checked;
    }
}
