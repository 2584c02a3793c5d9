// Stand-in for the cloud server SDK's client (com.Player.web.websocket.ClientCore) together with
// the account / device-list / alarm server it talks to: here the server runs in-process and keeps
// its state in one JSON file, <app files dir>/cloud_server.json, so it survives a restart:
//   users:         name -> {password, email, nodes: [node...], push: {client id -> registration}}
//   local:         {nodes: [node...]}, the phone's own list, used while isLocalList()
//   alarms:        [{alarmId, deviceId, alarmTime, alarmEvent}]
//   alarmSettings: device id -> {notifyState, alarmTypes, notifyTypes[6], notifyParams[6]}
//   outbox:        [{to, user, password}], the mails the server sent (password resets)
//   nextId:        the next node or alarm id
// A node is a DevItemInfo; a device node's channels are nodes whose parentNodeId is its nodeId.
// Requests that take a Handler answer on it with msg.obj = a Response* whose h.e is 200 on
// success (msg.what = h.e); the list, alarm and alarm-setting calls return their answer directly
// (null or false when nobody is logged in or the device is not in the current list).
package com.Player.web.websocket;

import android.content.Context;
import android.os.Handler;
import android.util.AtomicFile;

import com.Player.Core.PlayerClient;
import com.Player.web.response.DevAlarmInfo;
import com.Player.web.response.DevAlarmRecord;
import com.Player.web.response.DevItemInfo;
import com.Player.web.response.ResponseCommon;
import com.Player.web.response.ResponseQueryUserInfo;
import com.Player.web.response.ResponseServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ClientCore {
    public static boolean isSuportLocalAlarmPush;
    /** true = use the host given to setupHost as it is; false = let getCurrentBestServer choose. */
    public static boolean isAppointServer;

    private static ClientCore instance;

    Context context;
    private final LinkedBlockingQueue<String> logLines = new LinkedBlockingQueue<>();
    private JSONObject state = new JSONObject();
    private AtomicFile stateFile;
    private String host;
    private int port;
    /** 2 once a server has been chosen, 0 before. */
    private int connState;
    private String currentUser;
    private boolean localList;

    public static synchronized ClientCore getInstance() {
        if (instance == null) {
            instance = new ClientCore();
        }
        return instance;
    }

    public static void setClientCustomFlag(String flag, int value) {
        getInstance().log("client custom flag " + flag + "=" + value);
    }

    /** Points the client at a server and opens the server's stored state. */
    public synchronized void setupHost(Context context, String host, int port, String phoneId, int language,
                                       String appId, String versionCode, String extra) {
        this.context = context.getApplicationContext();
        this.host = host;
        this.port = port;
        connState = 0;
        stateFile = new AtomicFile(new File(this.context.getFilesDir(), "cloud_server.json"));
        try {
            state = new JSONObject(new String(stateFile.readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            state = new JSONObject();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + stateFile.getBaseFile(), e);
        }
        log("setupHost " + host + ":" + port + " phone " + phoneId + " language " + language + " app " + appId
                + " version " + versionCode);
    }

    public void setSaveDirName(String saveDirName) {
        log("save dir " + saveDirName);
    }

    /** Waits up to timeoutMs for the next line of the client's log; null when none came. */
    public String CLTLogData(int timeoutMs) {
        try {
            return logLines.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public synchronized int QueryP2pServerConnState() {
        return connState;
    }

    /** [0] the relay server, [1] the user authentication server; empty before a server is chosen. */
    public synchronized String[] getCurrentServer() {
        String server = connState == 2 ? host + ":" + port : "";
        return new String[]{server, server};
    }

    public synchronized void getCurrentBestServer(Context context, Handler handler) {
        if (host == null || host.isEmpty()) {
            connState = 0;
            handler.sendMessage(handler.obtainMessage(404, new ResponseServer(header(404, "No server set"), "", 0)));
            return;
        }
        connState = 2;
        log((isAppointServer ? "appointed" : "chosen") + " server " + host + ":" + port);
        handler.sendMessage(handler.obtainMessage(200, new ResponseServer(header(200, "OK"), host, port)));
    }

    // ---- accounts ----

    public synchronized void userRegister(String user, String password, String email, Handler handler) {
        JSONObject users = object(state, "users");
        if (users.has(user)) {
            reply(handler, 409, "User name already exists");
            return;
        }
        put(users, user, put(put(new JSONObject(), "password", password), "email", email));
        save();
        reply(handler, 200, "OK");
    }

    public synchronized void userLogin(String user, String password, Handler handler) {
        JSONObject account = object(state, "users").optJSONObject(user);
        if (account == null) {
            reply(handler, 404, "User name not registered");
        } else if (!account.optString("password").equals(password)) {
            reply(handler, 401, "Wrong user name or password");
        } else {
            currentUser = user;
            localList = false;
            log("login " + user);
            reply(handler, 200, "OK");
        }
    }

    /** Switches to the phone's own device list (true), leaving any account session. */
    public synchronized void setLocalList(boolean localList) {
        this.localList = localList;
        if (localList) {
            currentUser = null;
        }
    }

    public synchronized boolean isLocalList() {
        return localList;
    }

    public synchronized void userLogout(Handler handler) {
        log("logout " + currentUser);
        currentUser = null;
        localList = false;
        reply(handler, 200, "OK");
    }

    /** Gives the account a new password and mails it to the account's address (the outbox). */
    public synchronized void resetPassword(String user, Handler handler) {
        JSONObject account = object(state, "users").optJSONObject(user);
        if (account == null) {
            handler.sendMessage(handler.obtainMessage(404,
                    new ResponseQueryUserInfo(header(404, "User name not registered"), user, "")));
            return;
        }
        String password = String.format("%08d", new SecureRandom().nextInt(100000000));
        put(account, "password", password);
        String email = account.optString("email");
        array(state, "outbox").put(put(put(put(new JSONObject(), "to", email), "user", user), "password", password));
        save();
        handler.sendMessage(handler.obtainMessage(200, new ResponseQueryUserInfo(header(200, "OK"), user, email)));
    }

    // ---- push registration ----

    /** Turns push on (1) or off (0) for this phone (client id) of a user who is not logged in. */
    public synchronized void setUserPushWithNoLogin(int on, String user, String clientId, String pushSdk, Handler handler) {
        JSONObject account = object(state, "users").optJSONObject(user);
        if (account == null) {
            reply(handler, 404, "User name not registered");
            return;
        }
        put(put(object(object(account, "push"), clientId), "on", on), "sdk", pushSdk);
        save();
        reply(handler, 200, "OK");
    }

    /** Registers this phone (client id) for push to the logged-in account. */
    public synchronized void setUserPush(String clientId, int online, int language, int status, int clientType,
                                         int unreadCount, String sound, String intentUri, String pushSdk, Handler handler) {
        if (currentUser == null) {
            reply(handler, 401, "Not logged in");
            return;
        }
        JSONObject registration = object(object(object(object(state, "users"), currentUser), "push"), clientId);
        put(put(put(put(registration, "on", online), "language", language), "status", status), "clientType", clientType);
        put(put(put(put(registration, "unreadCount", unreadCount), "sound", sound), "intent", intentUri), "sdk", pushSdk);
        save();
        reply(handler, 200, "OK");
    }

    // ---- device list ----

    /** The current list (the account's, or the phone's while isLocalList()); null when not logged in. */
    public synchronized List<DevItemInfo> getNodeList() {
        JSONArray nodes = nodes();
        if (nodes == null) {
            return null;
        }
        List<DevItemInfo> list = new ArrayList<>();
        PlayerClient devices = new PlayerClient();
        for (int i = 0; i < nodes.length(); i++) {
            DevItemInfo item = item(nodes.optJSONObject(i));
            // Online while its device answers: one of the simulated devices (0 = no such device).
            item.devState = (item.connMode == 2 ? devices.CameraGetDevChNum(item.serial, item.user, item.pwd)
                    : devices.CameraGetDevChNum(item.vendorId, item.address, item.port, item.user, item.pwd)) != 0 ? 1 : 0;
            list.add(item);
        }
        return list;
    }

    /** Adds a device node with `channels` channel nodes named "<name> 1", "<name> 2", ... */
    public synchronized void addDevice(String name, int connMode, int vendorId, String serial, String address, int port,
                                       String user, String pwd, int channels, int streamAll, Handler handler) {
        JSONArray nodes = nodes();
        if (nodes == null) {
            reply(handler, 401, "Not logged in");
            return;
        }
        DevItemInfo device = new DevItemInfo();
        device.nodeId = nextId();
        device.deviceId = String.valueOf(device.nodeId);
        device.nodeType = DevItemInfo.TYPE_DEVICE;
        device.name = name;
        device.connMode = connMode;
        device.vendorId = vendorId;
        device.serial = serial;
        device.address = address;
        device.port = port;
        device.user = user;
        device.pwd = pwd;
        device.channelCount = channels;
        device.streamAll = streamAll;
        nodes.put(json(device));
        for (int i = 0; i < channels; i++) {
            nodes.put(json(channel(device, i)));
        }
        save();
        log("add device " + name + " with " + channels + " channels");
        reply(handler, 200, "OK");
    }

    /** Changes one node's name, connection data and stream setting. */
    public synchronized void modifyNode(String nodeId, String name, int nodeType, int vendorId, String serial,
                                        String address, int port, String user, String pwd, int channelNo,
                                        int streamAll, Handler handler) {
        JSONObject node = node(nodeId);
        if (node == null) {
            reply(handler, 404, "No such node");
            return;
        }
        DevItemInfo item = item(node);
        item.name = name;
        item.nodeType = nodeType;
        item.vendorId = vendorId;
        item.serial = serial;
        item.address = address;
        item.port = port;
        item.user = user;
        item.pwd = pwd;
        item.channelNo = channelNo;
        item.streamAll = streamAll;
        replace(node, item);
        save();
        reply(handler, 200, "OK");
    }

    /** Deletes a node and its channels. */
    public synchronized void deleteNode(String nodeId, Handler handler) {
        JSONArray nodes = nodes();
        if (node(nodeId) == null) {
            reply(handler, 404, "No such node");
            return;
        }
        for (int i = nodes.length() - 1; i >= 0; i--) {
            JSONObject node = nodes.optJSONObject(i);
            if (nodeId.equals(node.optString("nodeId")) || nodeId.equals(node.optString("parentNodeId"))) {
                nodes.remove(i);
            }
        }
        save();
        reply(handler, 200, "OK");
    }

    /** Sets a device's channel count, adding or removing its channel nodes to match. */
    public synchronized void modifyDevNum(String nodeId, String deviceId, int channels, Handler handler) {
        JSONObject node = node(nodeId);
        if (node == null) {
            reply(handler, 404, "No such node");
            return;
        }
        DevItemInfo device = item(node);
        device.channelCount = channels;
        replace(node, device);
        JSONArray nodes = nodes();
        Set<Integer> present = new HashSet<>();
        for (int i = nodes.length() - 1; i >= 0; i--) {
            DevItemInfo child = item(nodes.optJSONObject(i));
            if (child.parentNodeId == device.nodeId) {
                if (child.channelNo >= channels) {
                    nodes.remove(i);
                } else {
                    present.add(child.channelNo);
                }
            }
        }
        for (int i = 0; i < channels; i++) {
            if (!present.contains(i)) {
                nodes.put(json(channel(device, i)));
            }
        }
        save();
        log("device " + deviceId + " has " + channels + " channels");
        reply(handler, 200, "OK");
    }

    // ---- alarms ----

    /**
     * The alarms of the current list's devices, newest first. deviceId "" = all devices, else that
     * device or channel (a device also brings its channels' alarms); start/end in ms, 0 = open;
     * type 0 = all events. Null when nobody is logged in.
     */
    public synchronized List<DevAlarmRecord> queryAlarmList(String deviceId, long start, long end, int type) {
        Set<String> ids = deviceIds(deviceId);
        if (ids == null) {
            return null;
        }
        JSONArray alarms = array(state, "alarms");
        List<DevAlarmRecord> list = new ArrayList<>();
        for (int i = 0; i < alarms.length(); i++) {
            DevAlarmRecord record = record(alarms.optJSONObject(i));
            if (ids.contains(record.deviceId) && (start <= 0 || record.alarmTime >= start)
                    && (end <= 0 || record.alarmTime <= end) && (type == 0 || record.alarmEvent == type)) {
                list.add(record);
            }
        }
        Collections.sort(list, (a, b) -> Long.compare(b.alarmTime, a.alarmTime));
        return list;
    }

    /** Files a new alarm of a device (the alarm push path); returns the stored record. */
    public synchronized DevAlarmRecord addAlarm(String deviceId, int event, long time) {
        DevAlarmRecord record = new DevAlarmRecord();
        record.alarmId = String.valueOf(nextId());
        record.deviceId = deviceId;
        record.alarmEvent = event;
        record.alarmTime = time;
        array(state, "alarms").put(put(put(put(put(new JSONObject(), "alarmId", record.alarmId),
                "deviceId", deviceId), "alarmTime", time), "alarmEvent", event));
        save();
        log("alarm " + event + " from " + deviceId);
        return record;
    }

    /** Deletes one alarm of the current list's devices; false when there is no such alarm. */
    public synchronized boolean deleteAlarm(String alarmId) {
        Set<String> ids = deviceIds("");
        JSONArray alarms = array(state, "alarms");
        for (int i = 0; ids != null && i < alarms.length(); i++) {
            DevAlarmRecord record = record(alarms.optJSONObject(i));
            if (record.alarmId.equals(alarmId) && ids.contains(record.deviceId)) {
                alarms.remove(i);
                save();
                return true;
            }
        }
        return false;
    }

    /** Deletes every alarm of the current list's devices; false when nobody is logged in. */
    public synchronized boolean deleteAllAlarms() {
        Set<String> ids = deviceIds("");
        if (ids == null) {
            return false;
        }
        JSONArray alarms = array(state, "alarms");
        for (int i = alarms.length() - 1; i >= 0; i--) {
            if (ids.contains(alarms.optJSONObject(i).optString("deviceId"))) {
                alarms.remove(i);
            }
        }
        save();
        return true;
    }

    /** A device's alarm settings (defaults when never set); null when it is not in the current list. */
    public synchronized DevAlarmInfo getAlarmSetting(String deviceId) {
        Set<String> ids = deviceIds("");
        if (ids == null || !ids.contains(deviceId)) {
            return null;
        }
        DevAlarmInfo info = new DevAlarmInfo();
        JSONObject stored = object(state, "alarmSettings").optJSONObject(deviceId);
        if (stored != null) {
            info.notifyState = stored.optInt("notifyState");
            info.alarmTypes = stored.optString("alarmTypes");
            JSONArray types = stored.optJSONArray("notifyTypes");
            JSONArray params = stored.optJSONArray("notifyParams");
            for (int i = 0; i < info.notifyTypes.length; i++) {
                info.notifyTypes[i] = types.optInt(i);
                info.notifyParams[i] = params.optString(i);
            }
        }
        return info;
    }

    /** Stores a device's alarm settings; false when it is not in the current list. */
    public synchronized boolean setAlarmSetting(String deviceId, DevAlarmInfo info) {
        Set<String> ids = deviceIds("");
        if (ids == null || !ids.contains(deviceId)) {
            return false;
        }
        JSONObject stored = put(put(new JSONObject(), "notifyState", info.notifyState), "alarmTypes", info.alarmTypes);
        JSONArray types = new JSONArray();
        JSONArray params = new JSONArray();
        for (int i = 0; i < info.notifyTypes.length; i++) {
            types.put(info.notifyTypes[i]);
            params.put(info.notifyParams[i]);
        }
        put(object(state, "alarmSettings"), deviceId, put(put(stored, "notifyTypes", types), "notifyParams", params));
        save();
        return true;
    }

    // ---- state ----

    private JSONArray nodes() {
        if (localList) {
            return array(object(state, "local"), "nodes");
        }
        return currentUser == null ? null : array(object(object(state, "users"), currentUser), "nodes");
    }

    private JSONObject node(String nodeId) {
        JSONArray nodes = nodes();
        for (int i = 0; nodes != null && i < nodes.length(); i++) {
            if (nodeId.equals(nodes.optJSONObject(i).optString("nodeId"))) {
                return nodes.optJSONObject(i);
            }
        }
        return null;
    }

    /** The device ids of the current list that deviceId ("" = all) names; null when not logged in. */
    private Set<String> deviceIds(String deviceId) {
        List<DevItemInfo> list = getNodeList();
        if (list == null) {
            return null;
        }
        Set<String> ids = new HashSet<>();
        for (DevItemInfo item : list) {
            if (deviceId.isEmpty() || deviceId.equals(item.deviceId) || deviceId.equals(String.valueOf(item.parentNodeId))) {
                ids.add(item.deviceId);
            }
        }
        return ids;
    }

    private int nextId() {
        int id = state.optInt("nextId", 1);
        put(state, "nextId", id + 1);
        return id;
    }

    private DevItemInfo channel(DevItemInfo device, int channelNo) {
        DevItemInfo channel = item(json(device));
        channel.nodeId = nextId();
        channel.deviceId = String.valueOf(channel.nodeId);
        channel.parentNodeId = device.nodeId;
        channel.nodeType = DevItemInfo.TYPE_CHANNEL;
        channel.name = device.name + " " + (channelNo + 1);
        channel.channelNo = channelNo;
        channel.channelCount = 0;
        return channel;
    }

    private static JSONObject json(DevItemInfo item) {
        JSONObject o = new JSONObject();
        put(put(put(put(o, "nodeId", item.nodeId), "parentNodeId", item.parentNodeId), "nodeType", item.nodeType), "name", item.name);
        put(put(put(put(o, "deviceId", item.deviceId), "connMode", item.connMode), "vendorId", item.vendorId), "serial", item.serial);
        put(put(put(put(o, "address", item.address), "port", item.port), "user", item.user), "pwd", item.pwd);
        return put(put(put(o, "channelNo", item.channelNo), "channelCount", item.channelCount), "streamAll", item.streamAll);
    }

    private static DevItemInfo item(JSONObject o) {
        DevItemInfo item = new DevItemInfo();
        item.nodeId = o.optInt("nodeId");
        item.parentNodeId = o.optInt("parentNodeId");
        item.nodeType = o.optInt("nodeType");
        item.name = o.optString("name");
        item.deviceId = o.optString("deviceId");
        item.connMode = o.optInt("connMode");
        item.vendorId = o.optInt("vendorId");
        item.serial = o.optString("serial");
        item.address = o.optString("address");
        item.port = o.optInt("port");
        item.user = o.optString("user");
        item.pwd = o.optString("pwd");
        item.channelNo = o.optInt("channelNo");
        item.channelCount = o.optInt("channelCount");
        item.streamAll = o.optInt("streamAll");
        return item;
    }

    private static void replace(JSONObject node, DevItemInfo item) {
        JSONObject o = json(item);
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(node, key, o.opt(key));
        }
    }

    private static DevAlarmRecord record(JSONObject o) {
        DevAlarmRecord record = new DevAlarmRecord();
        record.alarmId = o.optString("alarmId");
        record.deviceId = o.optString("deviceId");
        record.alarmTime = o.optLong("alarmTime");
        record.alarmEvent = o.optInt("alarmEvent");
        return record;
    }

    private static JSONObject object(JSONObject parent, String key) {
        JSONObject o = parent.optJSONObject(key);
        if (o == null) {
            o = new JSONObject();
            put(parent, key, o);
        }
        return o;
    }

    private static JSONArray array(JSONObject parent, String key) {
        JSONArray a = parent.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            put(parent, key, a);
        }
        return a;
    }

    private static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void save() {
        if (stateFile == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = stateFile.startWrite();
            out.write(state.toString().getBytes(StandardCharsets.UTF_8));
            stateFile.finishWrite(out);
        } catch (IOException e) {
            stateFile.failWrite(out);
            throw new IllegalStateException("cannot write " + stateFile.getBaseFile(), e);
        }
    }

    private static Header header(int e, String message) {
        return new Header(e, message);
    }

    private static void reply(Handler handler, int e, String message) {
        handler.sendMessage(handler.obtainMessage(e, new ResponseCommon(header(e, message))));
    }

    private void log(String line) {
        logLines.offer(line);
    }
}
