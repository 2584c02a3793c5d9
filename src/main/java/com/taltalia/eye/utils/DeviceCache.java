package com.taltalia.eye.utils;

import android.content.Context;
import android.os.Handler;

import com.Player.Source.TDevNodeInfor;
import com.Player.Source.TFileListNode;
import com.Player.web.response.DevItemInfo;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.app.AndroidApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.play.model.DeviceInfo;
import app.play.model.PlayNode;

/**
 * The current device list: the devices of the cloud client's node list (the account's, or the
 * phone's own in local mode), each with its channels, in the user's saved order.
 */
public class DeviceCache {

    /** Always the same list object; load replaces its content. */
    public static List<DeviceInfo> devices = new ArrayList<>();
    /** The devices in the order the user last dragged them to. */
    public static List<DeviceInfo> sortedDevices = new ArrayList<>();

    public static List<DeviceInfo> getDevices() {
        return devices;
    }

    /**
     * Reads the client's node list again. The handler then gets what 7 with a copy of the new list
     * as obj, or what 0 when the client has no list (nobody logged in). The client keeps its list
     * current, so a reload reads the same list as a first load. Also fills
     * AndroidApplication.sessionMap (devices and channels) and deviceMap (devices) by device id.
     */
    public static void load(Context context, boolean reload, Handler handler) {
        List<DevItemInfo> nodes = ClientCore.getInstance().getNodeList();
        if (nodes == null) {
            handler.sendEmptyMessage(0);
            return;
        }
        Map<Integer, DeviceInfo> parents = new HashMap<>();
        List<DeviceInfo> list = new ArrayList<>();
        for (DevItemInfo item : nodes) {
            if (item.parentNodeId == 0) {
                DeviceInfo device = toDeviceInfo(item, null);
                device.child = new ArrayList<>();
                parents.put(item.nodeId, device);
                list.add(device);
            }
        }
        for (DevItemInfo item : nodes) {
            DeviceInfo parent = parents.get(item.parentNodeId);
            if (parent != null) {
                parent.child.add(toDeviceInfo(item, parent));
            }
        }
        AndroidApplication.sessionMap.clear();
        AndroidApplication.deviceMap.clear();
        for (DeviceInfo device : list) {
            // Channel i of a device is child i.
            Collections.sort(device.child, new Comparator<DeviceInfo>() {
                @Override
                public int compare(DeviceInfo first, DeviceInfo second) {
                    return first.playnode.dev_ch_no - second.playnode.dev_ch_no;
                }
            });
            AndroidApplication.deviceMap.put(device.deviceId, device);
            AndroidApplication.sessionMap.put(device.deviceId, device);
            for (DeviceInfo channel : device.child) {
                AndroidApplication.sessionMap.put(channel.deviceId, channel);
            }
        }
        List<DeviceInfo> sorted = DeviceManager.getInstance().sortDevices(list);
        devices.clear();
        if (sorted != null) {
            devices.addAll(sorted);
        }
        AppSettings.getInstance(context).setDeviceListLoaded(true);
        handler.sendMessage(handler.obtainMessage(7, new ArrayList<>(devices)));
    }

    /**
     * The node as a device (parent null) or as a channel of parent. The connection settings are
     * read back from the node's connection string by DeviceManager.refreshDeviceInfo.
     */
    private static DeviceInfo toDeviceInfo(DevItemInfo item, DeviceInfo parent) {
        TFileListNode node = new TFileListNode();
        node.dwNodeId = item.nodeId;
        node.dwParentNodeId = item.parentNodeId;
        node.iConnMode = item.connMode;
        node.iNodeType = item.nodeType;
        node.usVendorId = item.vendorId;
        node.ucDevState = item.devState;
        TDevNodeInfor info = new TDevNodeInfor();
        info.pDevId = item.serial;
        info.pAddress = item.address;
        info.devport = item.port;
        info.pDevUser = item.user;
        info.pDevPwd = item.pwd;
        info.iChNo = item.channelNo;
        info.streamtype = item.streamAll;
        info.dwVendorId = item.vendorId;
        PlayNode playNode = new PlayNode();
        playNode.node = node;
        playNode.connecParams = info.toConnecParams();
        playNode.dev_ch_no = item.channelNo;

        DeviceInfo device = new DeviceInfo();
        device.deviceId = item.deviceId;
        device.devicename = item.name;
        device.channels = item.channelCount;
        device.playnode = playNode;
        if (parent != null) {
            device.parentDevId = parent.deviceId;
        }
        return DeviceManager.getInstance().refreshDeviceInfo(device);
    }
}
