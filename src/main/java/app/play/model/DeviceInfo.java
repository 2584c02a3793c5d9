package app.play.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * A device or one of its channels as the device list shows it. Public fields hold the connection
 * settings; a listed device also carries the PlayNode of its node and, for a device, its channels.
 * Stored whole (Java serialization) in SQLite and passed in Intents and Bundles. Two entries are
 * the same device when id, parent id and play node match, whatever their settings or play state.
 */
public class DeviceInfo implements Serializable {

    public String deviceId;
    public String devicename;
    public String serial;
    /** Host or IP address; getIpAddress and setIpAddress read and write this same field. */
    public String address;
    public int port;
    public String username;
    public String pwd;
    public int channels;
    /** Stream setting 0..5: preview stream is streamAll / 2, playback stream streamAll % 2. */
    public int streamAll;
    /** 0 = reached by serial (cloud), 1 = by address and port. */
    public int linktype;
    public int vendor;
    /** Channel number within its device. */
    public int iChNo;
    public int previewStream;
    public int playbackStream;
    public String parentDevId;
    public PlayNode playnode;
    /** The channels of a device; null for a channel. */
    public ArrayList<DeviceInfo> child;
    public boolean directory;
    private String folderName;
    private boolean stop;

    public DeviceInfo() {
    }

    /** A device reached by its serial. */
    public DeviceInfo(boolean directory, PlayNode playnode, String devicename, String serial, int channels,
                      String username, String pwd, int streamAll) {
        this(directory, playnode, devicename, channels, username, pwd, streamAll);
        this.serial = serial;
    }

    /** A device reached by address and port. */
    public DeviceInfo(boolean directory, PlayNode playnode, String devicename, String address, int port, int vendor,
                      int channels, String username, String pwd, int streamAll) {
        this(directory, playnode, devicename, channels, username, pwd, streamAll);
        this.address = address;
        this.port = port;
        this.vendor = vendor;
        this.linktype = 1;
    }

    /** A device found by the LAN search: its id fills the serial, model is not kept. */
    public DeviceInfo(String id, String devicename, String address, int port, String model) {
        this.serial = id;
        this.devicename = devicename;
        this.address = address;
        this.port = port;
        this.linktype = 1;
    }

    private DeviceInfo(boolean directory, PlayNode playnode, String devicename, int channels, String username,
                       String pwd, int streamAll) {
        this.directory = directory;
        this.playnode = playnode;
        this.devicename = devicename;
        this.channels = channels;
        this.username = username;
        this.pwd = pwd;
        this.streamAll = streamAll;
    }

    /**
     * True when the edit changes name, user, password or how the saved device is reached: its serial
     * for a serial device, address and port for an IP device.
     */
    public static boolean isModify(DeviceInfo saved, DeviceInfo edited) {
        boolean reach = saved.linktype == 0 ? !Objects.equals(saved.serial, edited.serial)
                : !Objects.equals(saved.address, edited.address) || saved.port != edited.port;
        return reach || !Objects.equals(saved.devicename, edited.devicename)
                || !Objects.equals(saved.username, edited.username) || !Objects.equals(saved.pwd, edited.pwd);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getIpAddress() {
        return address;
    }

    public void setIpAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getStreamAll() {
        return streamAll;
    }

    public void setStreamAll(int streamAll) {
        this.streamAll = streamAll;
    }

    public void setLinkType(int linktype) {
        this.linktype = linktype;
    }

    public int getPreviewStream() {
        return previewStream;
    }

    public void setPreviewStream(int previewStream) {
        this.previewStream = previewStream;
    }

    public int getPlaybackStream() {
        return playbackStream;
    }

    public void setPlaybackStream(int playbackStream) {
        this.playbackStream = playbackStream;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getParentDevId() {
        return parentDevId;
    }

    public PlayNode getPlaynode() {
        return playnode;
    }

    public ArrayList<DeviceInfo> getChild() {
        return child;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo other = (DeviceInfo) o;
        return Objects.equals(deviceId, other.deviceId) && Objects.equals(parentDevId, other.parentDevId)
                && Objects.equals(playnode, other.playnode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceId, parentDevId, playnode);
    }
}
