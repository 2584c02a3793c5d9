// Stand-in for the camera SDK's device client (com.Player.Core.PlayerClient). No device is reached
// and no connection is opened: the cameras are simulated from a plain device list, read once from
// the file named by the system property "stub.devices" (-Dstub.devices=/path/devices.txt) or else
// from the class path resource /devices.txt (stubs/devices.txt, which describes the format). A
// device's serial id or address is only the key that connection strings are looked up by.
package com.Player.Core;

import com.Player.Source.TDevNodeInfor;
import com.Player.Source.TSearchDev;
import com.Player.Source.TVideoFile;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlayerClient {
    /** Notify slot type of an alarm setting that pushes to a phone. */
    public static final int NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH = 4;
    /** Answer to a wrong user name or password, as a count and as a player state. */
    static final int ERROR_USER_PWD = -101;

    private static List<Device> devices;
    private final List<TSearchDev> found = new ArrayList<>();

    /** Channel count of a device reached by serial id; 0 for an unknown device, -101 for a wrong login. */
    public int CameraGetDevChNum(String serial, String user, String pwd) {
        TDevNodeInfor info = new TDevNodeInfor();
        info.pDevId = serial;
        return channelCount(find(info), user, pwd);
    }

    /** Channel count of a device reached by address and port; 0 for an unknown device, -101 for a wrong login. */
    public int CameraGetDevChNum(int vendorId, String address, int port, String user, String pwd) {
        TDevNodeInfor info = new TDevNodeInfor();
        info.pAddress = address;
        info.devport = port;
        return channelCount(find(info), user, pwd);
    }

    /** Runs a device function for the connection string's channel; null when it fails or is not supported. */
    public byte[] CallCustomFunc(String connecParams, int opType, byte[] data) {
        TDevNodeInfor info = TDevNodeInfor.changeToTDevNodeInfor(connecParams, -1);
        Device device = find(info);
        if (device == null || !device.login(info.pDevUser, info.pDevPwd)) {
            return null;
        }
        return device.customFunc(info.iChNo, opType, data);
    }

    /** Searches the LAN: the listed devices whose address is on this machine. Returns how many were found. */
    public int StartSearchDev(int seconds) {
        synchronized (found) {
            found.clear();
            for (Device d : devices()) {
                if (d.address != null && (d.address.startsWith("127.") || d.address.equalsIgnoreCase("localhost"))) {
                    TSearchDev dev = new TSearchDev();
                    dev.dwVendorId = 1009;
                    dev.sDevName = d.name;
                    dev.sDevId = "";
                    dev.sDevUserName = d.user;
                    dev.bIfSetPwd = !d.password.isEmpty();
                    dev.sAdapterName_1 = "eth0";
                    dev.sAdapterMac_1 = "";
                    dev.sIpaddr_1 = d.address;
                    dev.sNetmask_1 = "255.0.0.0";
                    dev.sGateway_1 = "";
                    dev.usChNum = d.channels;
                    dev.iDevPort = d.port;
                    dev.sDevModel = "";
                    dev.sCustomFlag = "";
                    found.add(dev);
                }
            }
            return found.size();
        }
    }

    public TSearchDev SearchDevByIndex(int index) {
        synchronized (found) {
            return index >= 0 && index < found.size() ? found.get(index) : null;
        }
    }

    /**
     * Recorded video files of the connection string's channel between the two times (ms), ascending,
     * of the record types asked for (bits: 1 normal, 2 alarm, 4 motion detection; 255 all). Normal
     * records come from the device's daily recording hours: each recorded hour is one file, cut to
     * the interval; they hold the alarm spans too, so a search with the normal bit answers them alone.
     * Motion records are the spans of the channel's daily alarm events of type 2 (motion), alarm
     * records those of the other types, each one file cut to the interval.
     * A device that plays back from the main stream only has no files on another stream. Empty for an
     * unknown device or a wrong login.
     */
    public List<TVideoFile> SearchVideoFiles(String connecParams, long begin, long end, int fileType, int stream) {
        List<TVideoFile> files = new ArrayList<>();
        TDevNodeInfor info = TDevNodeInfor.changeToTDevNodeInfor(connecParams, -1);
        Device device = find(info);
        if (device == null || !device.login(info.pDevUser, info.pDevPwd) || info.iChNo >= device.channels
                || stream != 0 && (device.features & Device.MAIN_PLAYBACK) != 0) {
            return files;
        }
        for (long day = startOfDay(begin); day < end; day = nextDay(day)) {
            if ((fileType & 1) == 0) {
                for (int[] alarm : device.alarms) {
                    long from = Math.max(begin, day + alarm[0] * 1000L);
                    long to = Math.min(end, day + (alarm[0] + alarm[1]) * 1000L);
                    if (alarm[2] == info.iChNo && from < to && (fileType & (alarm[3] == 2 ? 4 : 2)) != 0) {
                        files.add(file(info.iChNo, from, to, (int) ((to - from) / 1000L) * 16384));
                    }
                }
                continue;
            }
            for (int[] hours : device.records) {
                long from = Math.max(begin, day + hours[0] * 1000L);
                long to = Math.min(end, day + hours[1] * 1000L);
                while (from < to) {
                    long hourEnd = Math.min(to, day + ((from - day) / 3600000L + 1) * 3600000L);
                    files.add(file(info.iChNo, from, hourEnd, (int) ((hourEnd - from) / 1000L) * 16384));
                    from = hourEnd;
                }
            }
        }
        Collections.sort(files, (a, b) -> Long.compare(time(a, true), time(b, true)));
        return files;
    }

    /** Picture records of the connection string's channel between the two times (ms), ascending. */
    public List<TVideoFile> SearchPictureFiles(String connecParams, long begin, long end) {
        List<TVideoFile> files = new ArrayList<>();
        TDevNodeInfor info = TDevNodeInfor.changeToTDevNodeInfor(connecParams, -1);
        Device device = find(info);
        if (device == null || !device.login(info.pDevUser, info.pDevPwd) || info.iChNo >= device.channels) {
            return files;
        }
        for (long day = startOfDay(begin); day <= end; day = nextDay(day)) {
            for (int second : device.pictures) {
                long at = day + second * 1000L;
                if (at >= begin && at <= end) {
                    files.add(file(info.iChNo, at, at, device.picture(info.iChNo, at).length));
                }
            }
        }
        return files;
    }

    /** Reads the device list now (it is read once, on first use otherwise); returns how many devices it has. */
    public static int InitDeviceList() {
        return devices().size();
    }

    /** The listed devices, read once. */
    static synchronized List<Device> devices() {
        if (devices == null) {
            devices = new ArrayList<>();
            String path = System.getProperty("stub.devices");
            try (InputStream in = path != null ? new FileInputStream(path) : PlayerClient.class.getResourceAsStream("/devices.txt")) {
                if (in != null) {
                    read(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
                }
            } catch (IOException e) {
                throw new IllegalStateException("device list " + path + ": " + e.getMessage(), e);
            }
        }
        return devices;
    }

    /** The device a connection record names (by serial id, else by address and port), or null. */
    static Device find(TDevNodeInfor info) {
        if (info == null) {
            return null;
        }
        for (Device d : devices()) {
            if (info.pDevId != null && !info.pDevId.isEmpty()
                    ? info.pDevId.equalsIgnoreCase(d.serial)
                    : d.address != null && host(d.address).equalsIgnoreCase(host(info.pAddress)) && d.port == info.devport) {
                return d;
            }
        }
        return null;
    }

    /** Start (true) or end time of a file record, in ms. */
    static long time(TVideoFile f, boolean start) {
        Calendar c = Calendar.getInstance();
        c.clear();
        if (start) {
            c.set(f.syear, f.smonth - 1, f.sday, f.shour, f.sminute, f.ssecond);
        } else {
            c.set(f.eyear, f.emonth - 1, f.eday, f.ehour, f.eminute, f.esecond);
        }
        return c.getTimeInMillis();
    }

    private static TVideoFile file(int channel, long start, long end, int size) {
        TVideoFile f = new TVideoFile();
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        f.FileName = String.format(Locale.US, "ch%02d_%s", channel + 1, stamp.format(new Date(start)))
                + (end == start ? "" : "_" + stamp.format(new Date(end)));
        f.nFileSize = size;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        f.syear = c.get(Calendar.YEAR);
        f.smonth = c.get(Calendar.MONTH) + 1;
        f.sday = c.get(Calendar.DAY_OF_MONTH);
        f.shour = c.get(Calendar.HOUR_OF_DAY);
        f.sminute = c.get(Calendar.MINUTE);
        f.ssecond = c.get(Calendar.SECOND);
        c.setTimeInMillis(end);
        f.eyear = c.get(Calendar.YEAR);
        f.emonth = c.get(Calendar.MONTH) + 1;
        f.eday = c.get(Calendar.DAY_OF_MONTH);
        f.ehour = c.get(Calendar.HOUR_OF_DAY);
        f.eminute = c.get(Calendar.MINUTE);
        f.esecond = c.get(Calendar.SECOND);
        return f;
    }

    static long startOfDay(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static long nextDay(long dayStart) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayStart);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    private static int channelCount(Device device, String user, String pwd) {
        if (device == null) {
            return 0;
        }
        return device.login(user, pwd) ? device.channels : ERROR_USER_PWD;
    }

    private static String host(String address) {
        return address == null ? "" : address.equalsIgnoreCase("localhost") ? "127.0.0.1" : address.trim();
    }

    private static void read(BufferedReader reader) throws IOException {
        Map<String, String> values = null;
        List<String> alarms = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            int at = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || at < 0) {
                continue;
            }
            String key = line.substring(0, at).trim();
            String value = line.substring(at + 1).trim();
            if (key.equals("device")) {
                if (values != null) {
                    devices.add(new Device(devices.size(), values, alarms));
                }
                values = new HashMap<>();
                alarms = new ArrayList<>();
            }
            if (values != null) {
                if (key.equals("alarm")) {
                    alarms.add(value);
                } else {
                    values.put(key, value);
                }
            }
        }
        if (values != null) {
            devices.add(new Device(devices.size(), values, alarms));
        }
    }

    /** One simulated device of the list, with the state its channels keep while the app runs. */
    static class Device {
        static final int SMART_LIGHT = 1, ALARM_OUTPUT = 2, MAIN_PLAYBACK = 4;
        private static final int[] COLOURS = {0xFF2E7D32, 0xFF1565C0, 0xFF6A1B9A, 0xFFC62828,
                0xFFEF6C00, 0xFF00838F, 0xFF4E342E, 0xFF37474F};

        final int index;
        final String serial, address, name, user, password;
        final int port, channels, features;
        final List<String> outputs = new ArrayList<>();
        /** Daily recording periods as {start second, end second} of the day. */
        final List<int[]> records = new ArrayList<>();
        /** Daily picture times as seconds of the day. */
        final List<Integer> pictures = new ArrayList<>();
        /** Daily alarm events as {start second of the day, seconds, channel, type}. */
        final List<int[]> alarms = new ArrayList<>();
        final Channel[] channel;

        Device(int index, Map<String, String> values, List<String> alarmLines) {
            this.index = index;
            String key = values.get("device");
            int colon = key.lastIndexOf(':');
            serial = colon < 0 ? key : null;
            address = colon < 0 ? null : key.substring(0, colon);
            port = colon < 0 ? 0 : Integer.parseInt(key.substring(colon + 1));
            name = text(values.get("name"));
            user = text(values.get("user"));
            password = text(values.get("password"));
            channels = Integer.parseInt(values.get("channels"));
            List<String> words = list(values.get("features"));
            features = (words.contains("smartlight") ? SMART_LIGHT : 0) | (words.contains("alarmoutput") ? ALARM_OUTPUT : 0)
                    | (words.contains("mainplayback") ? MAIN_PLAYBACK : 0);
            outputs.addAll(list(values.get("outputs")));
            for (String period : list(values.get("records"))) {
                String[] ends = period.split("-");
                records.add(new int[]{seconds(ends[0]), seconds(ends[1])});
            }
            for (String time : list(values.get("pictures"))) {
                pictures.add(seconds(time));
            }
            for (String alarm : alarmLines) {
                String[] parts = alarm.split("\\s+");
                alarms.add(new int[]{seconds(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3])});
            }
            channel = new Channel[channels];
            for (int i = 0; i < channels; i++) {
                channel[i] = new Channel(outputs.size());
            }
        }

        boolean login(String user, String password) {
            return this.user.equals(text(user)) && this.password.equals(text(password));
        }

        String channelName(int ch) {
            return name + " " + (ch + 1);
        }

        int colour(int ch) {
            return COLOURS[(index * 3 + ch) % COLOURS.length];
        }

        /** Type of the alarm event of the channel that is on at the given time, or 0. */
        int alarmAt(int ch, long time) {
            long day = startOfDay(time);
            for (int[] alarm : alarms) {
                long start = day + alarm[0] * 1000L;
                if (alarm[2] == ch && time >= start && time < start + alarm[1] * 1000L) {
                    return alarm[3];
                }
            }
            return 0;
        }

        /** The JPEG of the channel's picture record taken at the given time. */
        byte[] picture(int ch, long time) {
            return PlayerCore.jpeg(PlayerCore.frame(colour(ch), channelName(ch), time, null, "picture", 640, 360));
        }

        /**
         * Custom functions: 1952 features (4 bytes, little-endian bits: 1 smart light, 2 alarm
         * outputs, 4 main-stream playback only); 1954 read and 1953 set the smart light of the
         * channel in byte 5 (byte 0 mode, bytes 1-4 settings); 1956 lists the channel's alarm
         * outputs and 1955 sets one (84-byte records: byte 0 mode, bytes 2-3 timeout little-endian,
         * bytes 4-67 name; a record with no name sets the first output). Null when not supported.
         */
        byte[] customFunc(int ch, int opType, byte[] data) {
            switch (opType) {
                case 1952:
                    return new byte[]{(byte) features, 0, 0, 0};
                case 1953:
                case 1954:
                    if ((features & SMART_LIGHT) == 0 || data == null || data.length < 6 || data[5] < 0 || data[5] >= channels) {
                        return null;
                    }
                    Channel light = channel[data[5]];
                    synchronized (light) {
                        if (opType == 1953) {
                            System.arraycopy(data, 0, light.smartLight, 0, 5);
                        }
                        byte[] reply = new byte[20];
                        System.arraycopy(light.smartLight, 0, reply, 0, 5);
                        reply[5] = data[5];
                        return reply;
                    }
                case 1955:
                case 1956:
                    if ((features & ALARM_OUTPUT) == 0 || ch < 0 || ch >= channels) {
                        return null;
                    }
                    Channel c = channel[ch];
                    synchronized (c) {
                        if (opType == 1955) {
                            if (data == null || data.length < 84) {
                                return null;
                            }
                            int length = 0;
                            while (length < 64 && data[4 + length] != 0) {
                                length++;
                            }
                            int output = length == 0 ? 0 : outputs.indexOf(new String(data, 4, length, StandardCharsets.UTF_8));
                            if (output < 0 || output >= outputs.size()) {
                                return null;
                            }
                            c.outputMode[output] = data[0];
                            c.outputTimeout[output] = (data[2] & 0xff) | (data[3] & 0xff) << 8;
                            return outputRecord(c, output);
                        }
                        byte[] reply = new byte[outputs.size() * 84];
                        for (int i = 0; i < outputs.size(); i++) {
                            System.arraycopy(outputRecord(c, i), 0, reply, i * 84, 84);
                        }
                        return reply;
                    }
                default:
                    return null;
            }
        }

        private byte[] outputRecord(Channel c, int output) {
            byte[] record = new byte[84];
            record[0] = (byte) c.outputMode[output];
            record[2] = (byte) c.outputTimeout[output];
            record[3] = (byte) (c.outputTimeout[output] >> 8);
            byte[] label = outputs.get(output).getBytes(StandardCharsets.UTF_8);
            System.arraycopy(label, 0, record, 4, Math.min(63, label.length));
            return record;
        }

        private static int seconds(String time) {
            String[] parts = time.trim().split(":");
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + (parts.length > 2 ? Integer.parseInt(parts[2]) : 0);
        }

        private static List<String> list(String value) {
            List<String> items = new ArrayList<>();
            for (String item : text(value).split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
            return items;
        }

        private static String text(String s) {
            return s == null ? "" : s;
        }
    }

    /**
     * What one channel keeps: its pan/tilt/zoom/focus/iris position, which moves while a PTZ
     * command runs, its presets, its smart light and its alarm outputs.
     */
    static class Channel {
        /** pan, tilt (degrees), zoom (times), focus, iris (0-100). */
        private final double[] position = {0, 0, 1, 50, 50};
        private final double[] velocity = new double[5];
        private long since;
        private final Map<Integer, double[]> presets = new HashMap<>();
        final byte[] smartLight = new byte[5];
        final int[] outputMode;
        final int[] outputTimeout;

        Channel(int outputs) {
            outputMode = new int[outputs];
            outputTimeout = new int[outputs];
        }

        /** The position now. */
        synchronized double[] position() {
            long now = System.currentTimeMillis();
            double seconds = (now - since) / 1000.0;
            for (int i = 0; i < position.length; i++) {
                position[i] += velocity[i] * seconds;
            }
            position[0] = ((position[0] + 180) % 360 + 360) % 360 - 180;
            position[1] = Math.max(-90, Math.min(90, position[1]));
            position[2] = Math.max(1, Math.min(20, position[2]));
            position[3] = Math.max(0, Math.min(100, position[3]));
            position[4] = Math.max(0, Math.min(100, position[4]));
            since = now;
            return position.clone();
        }

        /**
         * Starts moving for a PTZ command at a speed (1-7 from the app), or stops on command 0:
         * 9 up, 10 down, 11 left, 12 right, 35-38 up-left, up-right, down-left, down-right,
         * 5 zoom out, 6 zoom in, 7 focus near, 8 focus far, 13 iris open, 14 iris close.
         */
        synchronized void move(int command, int speed) {
            position();
            Arrays.fill(velocity, 0);
            double rate = Math.max(1, speed) * 5;
            switch (command) {
                case 9: velocity[1] = rate; break;
                case 10: velocity[1] = -rate; break;
                case 11: velocity[0] = -rate; break;
                case 12: velocity[0] = rate; break;
                case 35: velocity[0] = -rate; velocity[1] = rate; break;
                case 36: velocity[0] = rate; velocity[1] = rate; break;
                case 37: velocity[0] = -rate; velocity[1] = -rate; break;
                case 38: velocity[0] = rate; velocity[1] = -rate; break;
                case 5: velocity[2] = -rate / 10; break;
                case 6: velocity[2] = rate / 10; break;
                case 7: velocity[3] = -rate; break;
                case 8: velocity[3] = rate; break;
                case 13: velocity[4] = rate; break;
                case 14: velocity[4] = -rate; break;
                default: break;
            }
        }

        /** 8 stores the position as preset n, 9 deletes preset n, 39 goes to preset n. */
        synchronized void preset(int command, int n) {
            position();
            if (command == 8) {
                presets.put(n, position.clone());
            } else if (command == 9) {
                presets.remove(n);
            } else if (command == 39 && presets.containsKey(n)) {
                Arrays.fill(velocity, 0);
                System.arraycopy(presets.get(n), 0, position, 0, position.length);
            }
        }
    }
}
