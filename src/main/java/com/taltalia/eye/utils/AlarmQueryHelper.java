/*
 * Wraps the ClientCoreApi alarm calls and turns each outcome into a message on a CallbackHandler
 * built from the caller's RequestCallback. The codes are 0 when the request starts, 1 on success
 * and -1 on failure; queryAlarmList also sends 2 and 3 for partial results. fillAlarmDetails gives
 * records a day, a time, device and parent names looked up in AndroidApplication.sessionMap, and a
 * section number per day. queryAlarmList runs it on every batch before sending it, and the push
 * alarm service runs it on single records.
 */
package com.taltalia.eye.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import dispatch.CallbackHandler;
import app.play.listener.RequestCallback;
import listener.ui.ProgressDialogListener;
import app.play.model.AlarmInfo;
import app.play.model.AlarmRecord;
import app.play.model.DeviceInfo;
import app.play.model.PlayNode;

import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.app.AndroidApplication;
import com.taltalia.eye.app.ClientCoreApi;
import com.tvviewer.eye.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * encapsulation of alarm query operating
 */

public class AlarmQueryHelper {

    private static AlarmQueryHelper instance;

    /**
     * Creates the single shared instance on first use. It checks again inside the lock so that two
     * threads racing here still get one object.
     */
    public static AlarmQueryHelper getInstance() {
        if (instance == null) {
            synchronized (AlarmQueryHelper.class) {
                if (instance == null) {
                    instance = new AlarmQueryHelper();
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * Sends 0 first, then maps the reply. What code 1 becomes 1, with the settings object passed
     * on from msg.obj; -1 and any other code become -1.
     */
    public void getAlarmSetting(String deviceId, RequestCallback callback, final Context context) {
        final Handler handler = new CallbackHandler(callback);
        MessageUtils.send(handler, 0);
        ClientCoreApi.getAlarmSetting(ClientCore.getInstance(), deviceId, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -1:
                        MessageUtils.send(handler, -1);
                        break;
                    case 1:
                        MessageUtils.send(handler, 1, msg.obj);
                        break;
                    default:
                        MessageUtils.send(handler, -1);
                }
            }
        }, context);
    }

    public void setAlarmSetting(Context context, String deviceId, RequestCallback callback, int[] alarmTypes, PlayNode playNode, int notifyState) {
        final Handler handler = new CallbackHandler(callback);
        MessageUtils.send(handler, 0);
        // Same mapping as getAlarmSetting, except that success carries no object.
        ClientCoreApi.setAlarmSetting(context, deviceId, alarmTypes, ClientCore.getInstance(), playNode, notifyState, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case -1:
                        MessageUtils.send(handler, -1);
                        break;
                    case 1:
                        MessageUtils.send(handler, 1);
                        break;
                    default:
                        MessageUtils.send(handler, -1);
                }
            }
        });
    }

    public void queryAlarmList(AlarmInfo alarmInfo, RequestCallback callback, final Context context, boolean enableCmd) {
        Logger.debug("queryAlarmList");
        final Handler handler = new CallbackHandler(callback);
        // Code 0 tells the callback the query has begun.
        handler.sendEmptyMessage(0);
        Logger.info("deviceList load completed!");
        final long startTime = System.currentTimeMillis();
        CommonUtils.getPlayerClient();
        // Results arrive through the listener: onLittleData sends code 3, onHalfData sends code 2,
        // onSuccess sends code 1 with the full list, and onCancel sends code -1.
        ClientCoreApi.queryAlarms(alarmInfo.getUserId(), alarmInfo.getStartTime(), alarmInfo.getEndTime(), alarmInfo.getType(),
                ClientCore.getInstance(), new ProgressDialogListener() {
                    @Override
                    public void onLittleData(Object result) {
                        super.onLittleData(result);
                        Logger.debug("getAlarmList onLittleData");
                        List<AlarmRecord> list = new ArrayList<>();
                        // Copy the shared list while holding its lock
                        synchronized (result) {
                            for (AlarmRecord record : (List<AlarmRecord>) result) {
                                list.add(record);
                            }
                        }
                        // Details are filled on the copy, so the list still owned by the query is
                        // not changed while it may be growing.
                        AlarmQueryHelper.this.fillAlarmDetails(list, context);
                        MessageUtils.send(handler, 3, list);
                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                        Logger.debug("getAlarmList onfail");
                        MessageUtils.send(handler, -1);
                    }

                    @Override
                    public void onHalfData(Object result) {
                        // A null partial batch is dropped without any message.
                        if (result == null) {
                            return;
                        }
                        super.onHalfData(result);
                        List<AlarmRecord> list = new ArrayList<>();
                        synchronized (result) {
                            for (AlarmRecord record : (List<AlarmRecord>) result) {
                                list.add(record);
                            }
                        }
                        AlarmQueryHelper.this.fillAlarmDetails(list, context);
                        MessageUtils.send(handler, 2, list);
                        long currentTimeMillis = System.currentTimeMillis();
                        Logger.debug("half alarm spendTime =" + (currentTimeMillis - startTime) + ";current=" + currentTimeMillis);
                    }

                    @Override
                    public void onSuccess(Object result) {
                        super.onSuccess(result);
                        // Unlike the partial batches, the final list is filled in place, and that
                        // same object is handed to the callback.
                        AlarmQueryHelper.this.fillAlarmDetails((List<AlarmRecord>) result, context);
                        MessageUtils.send(handler, 1, result);
                        Logger.debug("success alarm spendTime =" + (System.currentTimeMillis() - startTime));
                    }
                });
    }

    /**
     * Changes records in place. A null list is ignored, and an empty list does nothing.
     */
    public void fillAlarmDetails(List<AlarmRecord> alarmRecordList, Context context) {
        if (alarmRecordList == null)
            return;
        Map<String, Integer> map = new HashMap<>();
        int section = 1;

        for (AlarmRecord tempAlarmRecord : alarmRecordList) {
            // The alarm time must match yyyy-MM-dd HH:mm:ss. day keeps the date part and the time
            // set at the end keeps the clock part, so the two fields split one timestamp.
            Date tempDate = CommonUtils.parseDateWithPattern(tempAlarmRecord.getAlarm_time(), "yyyy-MM-dd HH:mm:ss");
            tempAlarmRecord.day = CommonUtils.formatDateWithPattern(tempDate, "yyyy-MM-dd");

            String id = tempAlarmRecord.getDev_id();
            DeviceInfo tempDeviceInfo = AndroidApplication.sessionMap.get(id);
            // A device with no parent gets its own name in both fields. A child whose parent is in
            // the map gets the parent's name as its parent name. A child whose parent is missing
            // gets the unknown-device string as its parent name, and a device not in the map gets
            // that string in both fields.
            if (tempDeviceInfo != null) {
                String parentId = tempDeviceInfo.getParentDevId();
                if (TextUtils.isEmpty(parentId)) {
                    tempAlarmRecord.setDev_name(tempDeviceInfo.getDevicename());
                    tempAlarmRecord.setDev_parent_name(tempDeviceInfo.getDevicename());
                } else {
                    DeviceInfo parentDeviceInfo = AndroidApplication.sessionMap.get(parentId);
                    if (parentDeviceInfo != null) {
                        tempAlarmRecord.setDev_name(tempDeviceInfo.getDevicename());
                        tempAlarmRecord.setDev_parent_name(parentDeviceInfo.getDevicename());
                    } else {
                        tempAlarmRecord.setDev_name(tempDeviceInfo.getDevicename());
                        tempAlarmRecord.setDev_parent_name(context.getString(R.string.unKnow_device));
                    }
                }
            } else {
                tempAlarmRecord.setDev_parent_name(context.getString(R.string.unKnow_device));
                tempAlarmRecord.setDev_name(context.getString(R.string.unKnow_device));
            }

            // Records of the same day share one section number
            String day = tempAlarmRecord.day;
            // Sections count distinct days in order of first appearance, starting at 1 on each
            // call: days A, A, B, A get sections 1, 1, 2, 1. Only a list already ordered by day
            // gives unbroken runs of equal sections.
            if (!map.containsKey(day)) {
                tempAlarmRecord.setSection(section);
                map.put(day, section);
                section++;
            } else {
                tempAlarmRecord.setSection(map.get(day));
            }

            //Format time
            tempAlarmRecord.setTime(CommonUtils.formatDateWithPattern(tempDate, "HH:mm:ss"));
        }
    }

    public void deleteAllAlarms(Context context, RequestCallback callback) {
        final Handler handler = new CallbackHandler(callback);
        MessageUtils.send(handler, 0);
        // Reply code 15 is reported as 1; -15 and every other code are reported as -1.
        ClientCoreApi.deleteAllAlarms(ClientCore.getInstance(), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 15:
                        MessageUtils.send(handler, 1);
                        break;
                    case -15:
                        MessageUtils.send(handler, -1);
                        break;
                    default:
                        MessageUtils.send(handler, -1);
                        break;
                }
            }
        });
    }

    /**
     * Issues one deleteAlarm per selected record, in index order on the calling thread, then
     * reports 1 without reading any reply. An empty selection sends 0 then 1 and deletes nothing.
     */
    public void deleteAlarms(SparseArray<AlarmRecord> selectCheckItems, RequestCallback callback) {
        CallbackHandler handler = new CallbackHandler(callback);
        MessageUtils.send(handler, 0);
        int i = 0;
        for (int j = 0; j < selectCheckItems.size(); j++) {
            AlarmRecord record = selectCheckItems.valueAt(j);
            ClientCoreApi.deleteAlarm(ClientCore.getInstance(), record.getAlarm_id());
            i++;
            Logger.debug("delete alarm count = " + i);
        }
        MessageUtils.send(handler, 1);
    }
}
