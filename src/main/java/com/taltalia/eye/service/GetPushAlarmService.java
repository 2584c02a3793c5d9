package com.taltalia.eye.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import app.config.AppConfig;
import app.play.model.AlarmRecord;
import app.play.model.DeviceInfo;

import com.Player.Core.AlarmServerClient;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.CommonUtils;
import com.tvviewer.eye.R;

/**
 * @ClassName: GetPushAlarmService
 * @Description: Keeps the alarm server connection running and notifies about new alarm messages
 */
public class GetPushAlarmService extends Service {
    public static int ALARM_MESSAGE_WHAT;
    private AlarmServerClient alarmServerClient;

    public GetPushAlarmService() {
        CommonUtils.getPlayerClient();
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ALARM_MESSAGE_WHAT) {

                    AlarmRecord alarmRecord = (AlarmRecord) msg.obj;
                    String str = alarmRecord.getDev_name();

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    //The notification that carries the alarm information
                    Notification notification = new Notification();
                    notification.icon = R.drawable.logo;
                    notification.tickerText = getString(R.string.new_alarm_info);
                    notification.when = System.currentTimeMillis();
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    //Vibration
                    if (AppSettings.getInstance(getApplicationContext()).isVibrateEnabled()) {
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                    }
                    //Sound
                    if (AppSettings.getInstance(getApplicationContext()).isSoundEnabled()) {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    }

                    AppConfig.deviceList.clear();
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.setDeviceId(alarmRecord.getDev_id());
                    deviceInfo.setDevicename(alarmRecord.getDev_name());

                    Intent intent = new Intent(GetPushAlarmService.this, MainActivity.class);

                    String alarmtype = "";
                    PendingIntent pendingIntent = PendingIntent.getActivity(GetPushAlarmService.this, 0, intent, 0);
                    switch (alarmRecord.getAlarm_event()) {
                        case 2:
                            alarmtype = getString(R.string.channel_type3);
                            break;
                        case 3:
                            alarmtype = getString(R.string.ALARM_TYPE_VIDEO_BLIND);
                            break;
                        case 4:
                            alarmtype = getString(R.string.ALARM_TYPE_VIDEO_LOSS);
                            break;
                        case 5:
                            alarmtype = getString(R.string.channel_type4);
                            break;
                        case 10:
                            alarmtype = getString(R.string.ALARM_TYPE_VIDEO_CROSS);
                            break;
                        case 11:
                            alarmtype = getString(R.string.ALARM_TYPE_VIDEO_AREA);
                            break;
                        case 12:
                            alarmtype = getString(R.string.alarm_type_in);
                            break;
                        case 13:
                            alarmtype = getString(R.string.alarm_type_out);
                            break;
                        case 14:
                            alarmtype = getString(R.string.alarm_type_foget);
                            break;
                        case 15:
                            alarmtype = getString(R.string.alarm_type_pickup);
                            break;
                        case 16:
                            alarmtype = getString(R.string.alarm_type_move);
                            break;
                        case 17:
                            alarmtype = getString(R.string.alarm_type_face);
                            break;
                        case 19:
                            alarmtype = getString(R.string.alarm_type_loitering);
                            break;
                        case 20:
                            alarmtype = getString(R.string.alarm_type_forbidden_parking);
                            break;
                        case 21:
                            alarmtype = getString(R.string.alarm_type_gathering);
                            break;
                        default:
                            break;
                    }

                    //Only notify when notifications are not muted
                    if (!AppSettings.getInstance(getApplicationContext()).isNotificationMuted()) {
                        notificationManager.notify(1, notification);
                    }
                }
            }
        };
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        //Stop the alarm server when the service is destroyed
        AppConfig.isSearching = false;
        if (alarmServerClient != null) {
            alarmServerClient.stopAlarmServer();
        }
        //Remove all notifications
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();
        Log.i("service destroy", "service destroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        alarmServerClient = AlarmServerClient.getInstanse();
        final String host = AppSettings.getInstance(getApplicationContext()).getAlarmServerHost();
        final String port = AppSettings.getInstance(getApplicationContext()).getAlarmServerPort();
        new Thread() {
            @Override
            public void run() {
                super.run();
                alarmServerClient.startAlarmServer(host.length() == 0 ? AppConfig.serverHost : host,
                        port.length() == 0 ? AppConfig.serverPort : Integer.parseInt(port),
                        AppSettings.getInstance(getApplicationContext()).getUserName(), 3,
                        CommonUtils.getAndroidId(getApplicationContext()), "umeye", "SimpChinese",
                        "1000000065");
                while (AppConfig.isSearching) {
                    if (alarmServerClient.queryAlarmServerState() == 0) {    //Not running, start again
                        alarmServerClient.startAlarmServer(host.length() == 0 ? AppConfig.serverHost : host,
                                port.length() == 0 ? AppConfig.serverPort : Integer.parseInt(port),
                                AppSettings.getInstance(getApplicationContext()).getUserName(), 3,
                                CommonUtils.getAndroidId(getApplicationContext()), "umeye", "SimpChinese",
                                "1000000065");
                    }
                }
                stopSelf();
            }
        }.start();

        return super.onStartCommand(intent, flags, startId);
    }

}
