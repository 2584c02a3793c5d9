// Stand-in for the cloud server SDK's device-list node (com.Player.web.response.DevItemInfo): one
// device or channel in an account's (or the phone's local) node list, as ClientCore stores it.
package com.Player.web.response;

import java.io.Serializable;

public class DevItemInfo implements Serializable {
    /** Node types: a device (DVR or camera holding channels) and one channel of a device. */
    public static final int TYPE_DEVICE = 1;
    public static final int TYPE_CHANNEL = 2;

    public int nodeId;
    /** 0 for a device, the device's nodeId for a channel. */
    public int parentNodeId;
    public int nodeType;
    public String name;
    /** The id the server files alarms and alarm settings under: String.valueOf(nodeId). */
    public String deviceId;
    /** 2 = reached by serial id, 0 = reached by address and port. */
    public int connMode;
    public int vendorId;
    public String serial;
    public String address;
    public int port;
    public String user;
    public String pwd;
    /** 0-based channel index of a channel node. */
    public int channelNo;
    /** Number of channels of a device node. */
    public int channelCount;
    /** Stream setting: preview stream * 2 + playback stream (0..5). */
    public int streamAll;
    /** 1 = online, 0 = offline: the server's word on the node's device, not stored. */
    public int devState;
}
