package com.taltalia.eye.app;

import android.content.Context;
import android.os.Handler;

import com.Player.Core.PlayerClient;
import com.Player.web.response.DevAlarmInfo;
import com.Player.web.response.DevAlarmRecord;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.play.model.AlarmRecord;
import app.play.model.PlayNode;
import listener.ui.ProgressDialogListener;

/**
 * The app's calls to the cloud server's alarm services. Each one reads or changes the server's
 * state through ClientCore and answers in the messages and listener calls AlarmQueryHelper waits
 * for.
 */
public class ClientCoreApi {
	/** The server hands out alarms a page at a time: first one page, then half, then all. */
	private static final int PAGE = 20;

	/**
	 * The current account's alarms, newest first: deviceId "" for all devices, start and end the
	 * minute texts of CommonUtils.formatDate (null for no bound, the end minute included),
	 * alarmType 0 for all. A list of more than one page goes out first as onLittleData (the first
	 * page), then, past two pages, as onHalfData (the first half); the whole list as onSuccess. No
	 * alarm, or nobody logged in, is onCancel.
	 */
	public static void queryAlarms(String deviceId, String startTime, String endTime, int alarmType,
								   ClientCore core, ProgressDialogListener listener) {
		Date start = startTime == null ? null : CommonUtils.parseDate(startTime);
		Date end = endTime == null ? null : CommonUtils.parseDate(endTime);
		List<DevAlarmRecord> records = core.queryAlarmList(deviceId, start == null ? 0 : start.getTime(),
				end == null ? 0 : end.getTime() + 59999, alarmType);
		if (records == null || records.isEmpty()) {
			listener.onCancel();
			return;
		}
		List<AlarmRecord> list = new ArrayList<>();
		for (DevAlarmRecord record : records) {
			list.add(toAlarmRecord(record));
		}
		if (list.size() > PAGE) {
			listener.onLittleData(new ArrayList<>(list.subList(0, PAGE)));
		}
		if (list.size() > 2 * PAGE) {
			listener.onHalfData(new ArrayList<>(list.subList(0, list.size() / 2)));
		}
		listener.onSuccess(list);
	}

	/** The app's form of an alarm the server keeps or pushes (names and day fields still unfilled). */
	public static AlarmRecord toAlarmRecord(DevAlarmRecord record) {
		AlarmRecord alarm = new AlarmRecord();
		alarm.setAlarm_id(record.alarmId);
		alarm.setDev_id(record.deviceId);
		alarm.setAlarm_time(CommonUtils.formatDateWithPattern(new Date(record.alarmTime), "yyyy-MM-dd HH:mm:ss"));
		alarm.setAlarm_event(record.alarmEvent);
		return alarm;
	}

	/** Reads a channel's alarm settings: what 1 with the DevAlarmInfo, -1 when it is not the account's. */
	public static void getAlarmSetting(ClientCore core, String deviceId, Handler handler, Context context) {
		DevAlarmInfo info = core.getAlarmSetting(deviceId);
		handler.sendMessage(handler.obtainMessage(info == null ? -1 : 1, info));
	}

	/**
	 * Writes a channel's alarm types and notify state (1 on, 2 off), and keeps this phone in one of
	 * its notify slots as a phone-push entry. Answers what 1, or -1 when it is not the account's.
	 */
	public static void setAlarmSetting(Context context, String deviceId, int[] alarmTypes, ClientCore core,
								   PlayNode playNode, int notifyState, Handler handler) {
		DevAlarmInfo info = core.getAlarmSetting(deviceId);
		if (info == null) {
			handler.sendEmptyMessage(-1);
			return;
		}
		StringBuilder types = new StringBuilder();
		for (int type : alarmTypes) {
			types.append(types.length() == 0 ? "" : ",").append(type);
		}
		// {0} is the settings screen's "no type" (0 is no event code): it is stored as none.
		info.alarmTypes = "0".equals(types.toString()) ? "" : types.toString();
		info.notifyState = notifyState;
		String phone = CommonUtils.getAndroidId(context);
		int slot = -1;
		for (int i = 0; i < info.notifyTypes.length; i++) {
			if (info.notifyTypes[i] == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && phone.equals(info.notifyParams[i])) {
				slot = i;
			}
		}
		for (int i = 0; slot < 0 && i < info.notifyTypes.length; i++) {
			if (info.notifyTypes[i] == 0) {
				slot = i;
			}
		}
		if (slot >= 0) {
			info.notifyTypes[slot] = PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH;
			info.notifyParams[slot] = phone;
		}
		handler.sendEmptyMessage(core.setAlarmSetting(deviceId, info) ? 1 : -1);
	}

	public static void deleteAlarm(ClientCore core, String alarmId) {
		core.deleteAlarm(alarmId);
	}

	/** Deletes all of the current account's alarms: what 15, or -15 when nobody is logged in. */
	public static void deleteAllAlarms(ClientCore core, Handler handler) {
		handler.sendEmptyMessage(core.deleteAllAlarms() ? 15 : -15);
	}
}
