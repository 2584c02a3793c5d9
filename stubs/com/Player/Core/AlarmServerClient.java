// Stand-in for the camera SDK's alarm push client (com.Player.Core.AlarmServerClient). While it
// runs, the alarm events of the simulated devices (see PlayerClient) that are in the cloud
// server's current device list (com.Player.web.websocket.ClientCore) are filed there as they
// happen, and each new alarm record (a DevAlarmRecord) that its channel's stored alarm settings ask
// for (push on, its event type ticked) is handed on to the handler set with setAlarmHandler.
package com.Player.Core;

import android.os.Handler;

import com.Player.Source.TDevNodeInfor;
import com.Player.web.response.DevAlarmInfo;
import com.Player.web.response.DevAlarmRecord;
import com.Player.web.response.DevItemInfo;
import com.Player.web.websocket.ClientCore;

import java.util.Arrays;
import java.util.List;

public class AlarmServerClient {
    private static final AlarmServerClient instance = new AlarmServerClient();

    private Thread watcher;
    private volatile boolean running;
    private Handler handler;
    private int what;

    public static AlarmServerClient getInstanse() {
        return instance;
    }

    /** Where new alarm records go: handler gets Message{what, obj = DevAlarmRecord}. */
    public synchronized void setAlarmHandler(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    /** Starts receiving alarms (nothing is contacted: the server is in-process). Returns 1 once running. */
    public synchronized int startAlarmServer(String host, int port, String userName, int clientType, String clientId,
                                             String appFlag, String language, String appId) {
        if (!running) {
            running = true;
            watcher = new Thread(this::watch, "AlarmServerClient");
            watcher.setDaemon(true);
            watcher.start();
        }
        return 1;
    }

    /** 1 while running, 0 when not. */
    public int queryAlarmServerState() {
        return running ? 1 : 0;
    }

    public void stopAlarmServer() {
        Thread stopped;
        synchronized (this) {
            running = false;
            stopped = watcher;
            watcher = null;
        }
        if (stopped != null && stopped != Thread.currentThread()) {
            stopped.interrupt();
            try {
                stopped.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void watch() {
        long last = System.currentTimeMillis();
        while (running) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
            long now = System.currentTimeMillis();
            List<DevItemInfo> nodes = ClientCore.getInstance().getNodeList();
            for (int i = 0; nodes != null && i < nodes.size(); i++) {
                DevItemInfo node = nodes.get(i);
                if (node.nodeType != DevItemInfo.TYPE_CHANNEL) {
                    continue;
                }
                TDevNodeInfor info = new TDevNodeInfor();
                info.pDevId = node.serial;
                info.pAddress = node.address;
                info.devport = node.port;
                PlayerClient.Device device = PlayerClient.find(info);
                if (device == null) {
                    continue;
                }
                for (int[] alarm : device.alarms) {
                    for (long day = PlayerClient.startOfDay(last); day <= now; day = PlayerClient.nextDay(day)) {
                        long at = day + alarm[0] * 1000L;
                        if (alarm[2] == node.channelNo && at > last && at <= now) {
                            DevAlarmRecord record = ClientCore.getInstance().addAlarm(node.deviceId, alarm[3], at);
                            DevAlarmInfo setting = ClientCore.getInstance().getAlarmSetting(node.deviceId);
                            if (setting != null && setting.notifyState == 1
                                    && Arrays.asList(setting.alarmTypes.split(",")).contains(String.valueOf(alarm[3]))) {
                                deliver(record);
                            }
                        }
                    }
                }
            }
            last = now;
        }
    }

    private synchronized void deliver(DevAlarmRecord record) {
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(what, record));
        }
    }
}
