/*
 * Turns alarms pushed by the alarm server into status-bar notifications, and keeps the server
 * connection alive while the service runs. onStartCommand registers alarmHandler with the shared
 * AlarmServerClient, then starts a background thread that starts the server and checks its state
 * once a second until AppConfig.alarmLoopRunning turns false. Each message the client delivers
 * with the matching what code reaches handleMessage. That method fills in device names, creates a
 * notification channel on Android 8 and later, rewrites AppConfig.deviceList, posts an
 * AlarmPushEvent and shows the notification unless do-not-disturb is on. onDestroy clears the
 * flag, stops the server and cancels the app's notifications.
 */
package com.taltalia.eye.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.config.AppConfig;
import app.play.core.event.AlarmPushEvent;
import app.play.model.AlarmRecord;
import app.play.model.DeviceInfo;

import com.Player.Core.AlarmServerClient;
import com.Player.web.response.DevAlarmRecord;
import com.taltalia.eye.app.ClientCoreApi;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.utils.AlarmQueryHelper;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.CommonUtils;
import com.tvviewer.eye.R;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;

/**
 * @ClassName: GetPushAlarmService
 * @Description: Keeps the alarm server connection running and notifies about new alarm messages
 */
public class GetPushAlarmService extends Service {
    /**
     * The what code the client uses for alarm messages. The same value is passed to
     * setAlarmHandler and compared in handleMessage, so messages with any other code are ignored.
     */
    public static int ALARM_MESSAGE_WHAT;
    private AlarmServerClient alarmServerClient;
    /** Gets each new alarm from the alarm server client (set in onStartCommand). */
    private final Handler alarmHandler;

    public GetPushAlarmService() {
        CommonUtils.getPlayerClient();
        // Created without an explicit Looper, so it is bound to the thread that constructs the
        // service, and handleMessage runs there rather than on the server thread.
        alarmHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == ALARM_MESSAGE_WHAT) {

                    // The record must be filled before the name is read below. fillAlarmDetails
                    // sets dev_name from AndroidApplication.sessionMap, or to the unknown-device
                    // string when the id is not in the map.
                    AlarmRecord alarmRecord = ClientCoreApi.toAlarmRecord((DevAlarmRecord) msg.obj);
                    AlarmQueryHelper.getInstance().fillAlarmDetails(Collections.singletonList(alarmRecord), getApplicationContext());
                    String deviceName = alarmRecord.getDev_name();

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    boolean vibration = AppSettings.getInstance(getApplicationContext()).isVibrationOn();
                    boolean sound = AppSettings.getInstance(getApplicationContext()).isSoundOn();
                    //From Android 8 a channel decides sound and vibration, so each choice has its own
                    String channelId = "alarm" + (vibration ? "_vibration" : "") + (sound ? "_sound" : "");
                    // For example, vibration on and sound off gives the id alarm_vibration, both
                    // on gives alarm_vibration_sound, and both off gives alarm. Android keeps the
                    // sound and vibration of a channel that already exists, so each combination
                    // needs its own id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.new_alarm_info),
                                NotificationManager.IMPORTANCE_HIGH);
                        channel.enableVibration(vibration);
                        if (!sound) {
                            // A null sound removes the channel's default sound; vibration has
                            // already been set on the line above either way.
                            channel.setSound(null, null);
                        }
                        notificationManager.createNotificationChannel(channel);
                    }

                    // AppConfig.deviceList is shared with the rest of the app; right after this
                    // step it holds a single entry, the device that raised the alarm.
                    AppConfig.deviceList.clear();
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.setDeviceId(alarmRecord.getDev_id());
                    deviceInfo.setDevicename(alarmRecord.getDev_name());
                    AppConfig.deviceList.add(deviceInfo);

                    Intent intent = new Intent(GetPushAlarmService.this, MainActivity.class);

                    String alarmtype = "";
                    // Request code 0 and no extras, so every alarm notification opens MainActivity
                    // through the same pending intent. FLAG_IMMUTABLE stops whoever fires the
                    // intent from changing it.
                    PendingIntent pendingIntent = PendingIntent.getActivity(GetPushAlarmService.this, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE);
                    // Event codes map to string resources. Any code not listed, such as 1 or 18,
                    // leaves alarmtype empty, so the content text is just the device name followed
                    // by a space.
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

                    //The notification that carries the alarm information
                    Notification notification = new NotificationCompat.Builder(GetPushAlarmService.this, channelId)
                            .setSmallIcon(R.drawable.logo)
                            .setTicker(getString(R.string.new_alarm_info))
                            .setContentTitle(getString(R.string.new_alarm_info))
                            .setContentText(deviceName + " " + alarmtype)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setDefaults((vibration ? Notification.DEFAULT_VIBRATE : 0) | (sound ? Notification.DEFAULT_SOUND : 0))
                            .setContentIntent(pendingIntent)
                            .build();
                    //The menu shows its new-alarm badge
                    EventBus.getDefault().post(new AlarmPushEvent(true));

                    //Only notify when notifications are not muted
                    if (!AppSettings.getInstance(getApplicationContext()).isNoDisturb()) {
                        // Notification id 1 is reused, so each new alarm replaces the previous
                        // notification instead of adding another. The badge event above is posted
                        // even when do-not-disturb skips this call.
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
        AppConfig.alarmLoopRunning = false;
        // Guarded because the client is only assigned in onStartCommand, which may not have run
        // before the service is destroyed.
        if (alarmServerClient != null) {
            alarmServerClient.stopAlarmServer();
        }
        //Remove all notifications
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only the alarm ones.
        manager.cancelAll();
        Log.i("service destroy", "service destroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start call registers the same handler again and launches another watcher thread.
        // All these threads read the same AppConfig.alarmLoopRunning, so they stop together when
        // it turns false.
        alarmServerClient = AlarmServerClient.getInstanse();
        alarmServerClient.setAlarmHandler(alarmHandler, ALARM_MESSAGE_WHAT);
        // An empty saved host or port falls back to AppConfig.serverHost or AppConfig.serverPort
        // when the server is started below.
        final String host = AppSettings.getInstance(getApplicationContext()).getServerAddress();
        final String port = AppSettings.getInstance(getApplicationContext()).getServerPort();
        new Thread() {
            @Override
            public void run() {
                super.run();
                alarmServerClient.startAlarmServer(host.length() == 0 ? AppConfig.serverHost : host,
                        port.length() == 0 ? AppConfig.serverPort : Integer.parseInt(port),
                        AppSettings.getInstance(getApplicationContext()).getUsername(), 3,
                        CommonUtils.getAndroidId(getApplicationContext()), "umeye", "SimpChinese",
                        "1000000065");
                // Polls once a second; a state of 0 means the server is not running, so it is
                // started again with the same arguments. If the flag is already false here, the
                // loop is skipped and the service stops right after the first start.
                while (AppConfig.alarmLoopRunning) {
                    if (alarmServerClient.queryAlarmServerState() == 0) {    //Not running, start again
                        alarmServerClient.startAlarmServer(host.length() == 0 ? AppConfig.serverHost : host,
                                port.length() == 0 ? AppConfig.serverPort : Integer.parseInt(port),
                                AppSettings.getInstance(getApplicationContext()).getUsername(), 3,
                                CommonUtils.getAndroidId(getApplicationContext()), "umeye", "SimpChinese",
                                "1000000065");
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop early and still reaches stopSelf below.
                        break;
                    }
                }
                // Stops the service once the loop ends, whether the flag was cleared or the thread
                // was interrupted.
                stopSelf();
            }
        }.start();

        // Returns the base class result, which asks the system to recreate the service after its
        // process is killed.
        return super.onStartCommand(intent, flags, startId);
    }

}
