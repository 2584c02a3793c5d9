package app.play.model;

import com.Player.Source.TFileListNode;

import java.io.Serializable;
import java.util.Objects;

/**
 * The play side of a listed device or channel: the SDK node it came from and the connection
 * string players open it with. Equal when connection string and channel number match.
 */
public class PlayNode implements Serializable {
    /** Node types of the device list: a folder, a device (DVR or camera with channels), a channel. */
    public static final int TYPE_DIRECTORY = 0;
    public static final int TYPE_DEVICE = 1;
    public static final int TYPE_CHANNEL = 2;

    public TFileListNode node;
    public String connecParams;
    /** The channel number commands to the device name. */
    public int dev_ch_no;
    /** Alarm notifications are on for this channel. */
    public boolean defence;

    public boolean IsDirectory() {
        return node.iNodeType == TYPE_DIRECTORY;
    }

    public boolean IsDvr() {
        return node.iNodeType == TYPE_DEVICE;
    }

    public boolean isCamera() {
        return node.iNodeType == TYPE_CHANNEL;
    }

    public boolean isOnline() {
        return node.ucDevState == 1;
    }

    public boolean isDefence() {
        return defence;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PlayNode)) {
            return false;
        }
        PlayNode other = (PlayNode) o;
        return dev_ch_no == other.dev_ch_no && Objects.equals(connecParams, other.connecParams);
    }

    @Override
    public int hashCode() {
        return Objects.hash(connecParams, dev_ch_no);
    }
}
