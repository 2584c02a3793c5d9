/*
 * Robolectric tests of an account's alarms: the day-grouped alarm list, search, deletion,
 * per-channel push settings, notifications and the alarm preferences. Alarms are filed on the
 * ClientCore singleton before login so the tab reads them when it opens. The push path runs
 * through the AlarmServerClient singleton and a GetPushAlarmService built from the intent
 * MainActivity started, so startAlarmService must follow loginToMain. Each test must leave no
 * running service, alarm server or device-list property, so @After destroys the service, stops
 * AlarmServerClient, clears the stub.devices property and resets PlayerClient's static devices
 * field.
 */
package com.taltalia.eye;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.Player.Core.AlarmServerClient;
import com.Player.Core.PlayerClient;
import com.Player.web.response.DevAlarmInfo;
import com.Player.web.response.DevAlarmRecord;
import com.Player.web.response.DevItemInfo;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.activity.AlarmDetailsSettingActivity;
import com.taltalia.eye.activity.AlarmManagementSettingActivity;
import com.taltalia.eye.activity.AlarmSettingActivity;
import com.taltalia.eye.activity.DevicesListActivity;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.activity.SelectChannelActivity;
import com.taltalia.eye.fragment.AlarmFragment;
import com.taltalia.eye.fragment.ConfigContentFragment;
import com.taltalia.eye.fragment.PreviewFragment;
import com.taltalia.eye.service.GetPushAlarmService;
import com.taltalia.eye.service.LoadDeviceService;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.CommonUtils;
import com.tvviewer.eye.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.adapter.MenuAdapter;
import app.config.AppConfig;
import app.config.ViewMode;
import app.play.model.AlarmRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarms of an account, from MainActivity's Alarms tab and Settings, against the cloud
 * server stand-in (ClientCore) and the alarm push stand-in (AlarmServerClient). The account has one
 * camera "Cam" with channels "Cam 1" and "Cam 2" that no simulated device answers for, so no alarm
 * comes but the ones a test files or simulates.
 */
public class AlarmsTest extends AppTestCase {

    private static final String USER = "alice";
    private static final String PASSWORD = "secret";
    /**
     * One day in milliseconds, 86,400,000. Used to file an alarm five days back.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Colour of an alarm row's time text while the alarm is unread. READ below is the colour after
     * the row has been opened.
     */
    private static final int UNREAD = Color.parseColor("#ee1d24");
    private static final int READ = Color.parseColor("#767575");

    private ServiceController<GetPushAlarmService> alarmService;

    @After
    public void stopAlarmService() throws Exception {
        if (alarmService != null) {
            alarmService.destroy();
        }
        AlarmServerClient.getInstanse().stopAlarmServer();
        System.clearProperty("stub.devices");
        rereadDevices();
    }

    @Test
    public void alarmsTabListsTheAlarmsByDayAndKeepsReadOnesApart() throws Exception {
        // Files alarms at 00:00:10 yesterday and at 00:00:10 and 00:00:20 today. The list shows
        // them newest first, with a day header only on a day's first row.
        long today = midnight(0);
        fileAlarm("Cam 1", 2, midnight(-1) + 10_000);
        fileAlarm("Cam 1", 3, today + 10_000);
        fileAlarm("Cam 2", 4, today + 20_000);
        MainActivity main = loginToMain().get();
        ListView list = alarmList(openAlarmsTab(main));

        assertEquals(3, list.getCount());
        // Per these assertions, events 2, 3, 4 and 10 show as channel_type3, video blind, video
        // loss and video cross.
        assertRow(list, 0, day(today), "00:00:20", "Cam 2", R.string.ALARM_TYPE_VIDEO_LOSS, UNREAD);
        assertRow(list, 1, null, "00:00:10", "Cam 1", R.string.ALARM_TYPE_VIDEO_BLIND, UNREAD);
        assertRow(list, 2, day(midnight(-1)), "00:00:10", "Cam 1", R.string.channel_type3, UNREAD);

        // Opening row 1 marks it read, so its time text turns from the unread red to the read
        // grey.
        list.performItemClick(row(list, 1), 1, 1);
        idle(0);
        assertRow(list, 1, null, "00:00:10", "Cam 1", R.string.ALARM_TYPE_VIDEO_BLIND, READ);

        // Coming back to the tab reads the list again; the read mark is kept by the phone.
        fileAlarm("Cam 2", 2, today + 30_000);
        // Leaving for row 2 and coming back to row 3 reloads the list. The new alarm at 00:00:30
        // becomes row 0, which pushes the read alarm down from row 1 to row 2, where it is still
        // grey.
        clickMenu(main, 2);
        clickMenu(main, 3);
        assertEquals(4, list.getCount());
        assertRow(list, 0, day(today), "00:00:30", "Cam 2", R.string.channel_type3, UNREAD);
        assertRow(list, 2, null, "00:00:10", "Cam 1", R.string.ALARM_TYPE_VIDEO_BLIND, READ);

        // So does a pull at the top of the list.
        fileAlarm("Cam 1", 10, today + 40_000);
        // The pull-down gesture reloads the list as well, giving 5 rows with the new 00:00:40
        // alarm on top.
        pullDown(main.findViewById(R.id.out_refreshview));
        assertEquals(5, list.getCount());
        assertRow(list, 0, day(today), "00:00:40", "Cam 1", R.string.ALARM_TYPE_VIDEO_CROSS, UNREAD);
    }

    @Test
    public void searchListsOnlyTheChannelsAlarmsOfTheTypeInTheTimeRange() throws Exception {
        long now = System.currentTimeMillis();
        // Three of the four alarms should drop out of a motion search on channel row 0. Cam 1's
        // event 4 fails on type, Cam 2's alarm on channel, and Cam 1's alarm from five days ago on
        // the time range. One row remains.
        fileAlarm("Cam 1", 2, now - 60_000);
        fileAlarm("Cam 1", 4, now - 60_000);
        fileAlarm("Cam 2", 2, now - 60_000);
        fileAlarm("Cam 1", 2, now - 5 * DAY);
        MainActivity main = loginToMain().get();
        AlarmFragment alarms = openAlarmsTab(main);
        ListView list = alarmList(alarms);
        assertEquals(4, list.getCount());

        search(main, alarms, 0, R.id.cb_motion);

        assertEquals(1, list.getCount());
        AlarmRecord found = (AlarmRecord) list.getItemAtPosition(0);
        assertEquals("Cam 1", found.getDev_name());
        assertEquals(2, found.getAlarm_event());
        // The record keeps its time as a "yyyy-MM-dd HH:mm:ss" string, so the expected value is
        // formatted the same way.
        assertEquals(CommonUtils.formatDateWithPattern(new Date(now - 60_000), "yyyy-MM-dd HH:mm:ss"),
                found.getAlarm_time());
    }

    @Test
    public void searchWithNoAlarmsEmptiesTheListAndSaysSo() throws Exception {
        fileAlarm("Cam 1", 2, System.currentTimeMillis() - 60_000);
        MainActivity main = loginToMain().get();
        AlarmFragment alarms = openAlarmsTab(main);
        ListView list = alarmList(alarms);
        assertEquals(1, list.getCount());

        // Channel row 1 has no alarms, so even with all types the search result is empty. The list
        // is emptied and the nodataerro toast is shown.
        search(main, alarms, 1, R.id.cb_all);

        assertEquals(0, list.getCount());
        assertEquals(main.getString(R.string.nodataerro), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressDeletesOneAlarmAndDeleteAllClearsTheRest() throws Exception {
        long today = midnight(0);
        // Newest first, the rows are: 0 Cam 2 event 4, 1 Cam 2 event 3, 2 Cam 1 event 2, and 3
        // yesterday's Cam 2 event 3.
        fileAlarm("Cam 1", 2, today + 10_000);
        fileAlarm("Cam 2", 3, today + 20_000);
        fileAlarm("Cam 2", 4, today + 30_000);
        // The same alarm the day before (a daily one): its row is the last.
        fileAlarm("Cam 2", 3, midnight(-1) + 20_000);
        MainActivity main = loginToMain().get();
        AlarmFragment alarms = openAlarmsTab(main);
        ListView list = alarmList(alarms);
        assertEquals(4, list.getCount());

        // Row 3 is deleted first because removing the last row leaves rows 0 to 2 where they were.
        // Row 1 is then still today's Cam 2 event 3, so events 4 and 2 remain, both in the list
        // and on the server.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 3), 3, 3);
        confirm();
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
        confirm();
        assertEquals(2, list.getCount());
        assertEquals(4, ((AlarmRecord) list.getItemAtPosition(0)).getAlarm_event());
        assertEquals(2, ((AlarmRecord) list.getItemAtPosition(1)).getAlarm_event());
        assertEquals(2, serverAlarms().size());

        // Delete-all is confirmed through the same positive button. It empties the list and the
        // server, and shows delete_succeed.
        alarms.getView().findViewById(R.id.iv_delete_all).performClick();
        confirm();
        assertEquals(0, list.getCount());
        assertEquals(0, serverAlarms().size());
        assertEquals(main.getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAllThatTheServerRefusesKeepsTheList() throws Exception {
        fileAlarm("Cam 1", 2, midnight(0) + 10_000);
        MainActivity main = loginToMain().get();
        AlarmFragment alarms = openAlarmsTab(main);
        ListView list = alarmList(alarms);
        // The session ends on the server side.
        ClientCore.getInstance().userLogout(new Handler(Looper.getMainLooper()));
        // With the server session ended, delete-all is refused. The single row stays and
        // delete_failed is shown.
        idle(0);

        alarms.getView().findViewById(R.id.iv_delete_all).performClick();
        confirm();

        assertEquals(1, list.getCount());
        assertEquals(main.getString(R.string.delete_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alarmOpensTheLiveViewOfItsChannel() throws Exception {
        fileAlarm("Cam 2", 2, midnight(0) + 10_000);
        ActivityController<MainActivity> controller = loginToMain();
        MainActivity main = controller.get();
        ListView list = alarmList(openAlarmsTab(main));

        // PreviewFragment.devices is static, so it is cleared first. It must then hold exactly the
        // alarm's channel, matched by device id.
        PreviewFragment.devices.clear();
        chooseInAlarmDialog(main, list, R.id.tv_dialog_alarm_previewFrg);
        shown(main, PreviewFragment.class);
        assertEquals(1, PreviewFragment.devices.size());
        assertEquals(channelId("Cam 2"), PreviewFragment.devices.get(0).getDeviceId());
        // Leaving the screen stops the live view's state polling, which would outlive the test.
        controller.pause().stop();
    }

    @Test
    public void channelAlarmPushIsReadFromTheDeviceChangedAndSaved() throws Exception {
        MainActivity main = loginToMain().get();
        AlarmFragment alarms = openAlarmsTab(main);
        // The settings icon on the alarms tab starts AlarmManagementSettingActivity. That intent
        // is only checked; openChannelSettings starts its own list screen.
        alarms.getView().findViewById(R.id.iv_alarm_setting).performClick();
        idle(0);
        assertEquals(AlarmManagementSettingActivity.class.getName(), nextStartedClass());

        // Group 0 is the camera and child 1 is Cam 2. Push starts unticked.
        Activity details = openChannelSettings(0, 1);
        CheckBox push = details.findViewById(R.id.cb_push);
        assertFalse(push.isChecked());
        assertFalse(((CheckBox) details.findViewById(R.id.motion_type)).isChecked());
        push.performClick();
        details.findViewById(R.id.motion_type).performClick();
        details.findViewById(R.id.blind_type).performClick();
        click(details, R.id.iv_save);
        assertEquals(details.getString(R.string.operation_success), ShadowToast.getTextOfLatestToast());

        // Saving push with motion and blind gives notifyState 1 and types "2,3", and registers one
        // phone push target keyed by the Android id. Cam 1, which was left alone, reads
        // notifyState 2.
        DevAlarmInfo saved = ClientCore.getInstance().getAlarmSetting(channelId("Cam 2"));
        assertEquals(1, saved.notifyState);
        assertEquals("2,3", saved.alarmTypes);
        assertEquals(PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH, saved.notifyTypes[0]);
        assertEquals(CommonUtils.getAndroidId(main), saved.notifyParams[0]);
        assertEquals(2, ClientCore.getInstance().getAlarmSetting(channelId("Cam 1")).notifyState);

        // Reopening Cam 2 reads the saved settings back into the boxes.
        Activity again = openChannelSettings(0, 1);
        assertTrue(((CheckBox) again.findViewById(R.id.cb_push)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.motion_type)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.blind_type)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.loss_type)).isChecked());

        // Cam 1 was never set: "All types" stays ticked; saved with none, it reads back with no type
        Activity fresh = openChannelSettings(0, 0);
        // The "All types" box is ticked and then unticked. Saving then stores an empty type list
        // for Cam 1.
        CheckBox all = fresh.findViewById(R.id.alarm_cb_type_all);
        all.performClick();
        assertTrue(all.isChecked());
        all.performClick();
        click(fresh, R.id.iv_save);
        assertEquals("", ClientCore.getInstance().getAlarmSetting(channelId("Cam 1")).alarmTypes);
        Activity reopened = openChannelSettings(0, 0);
        CheckBox allAgain = reopened.findViewById(R.id.alarm_cb_type_all);
        allAgain.performClick();
        assertTrue(allAgain.isChecked());
        click(reopened, R.id.iv_save);
        // Ticking "All types" and saving stores 14 type values, listed in text order so that "19"
        // comes before "2".
        assertEquals("10,11,12,13,14,15,16,17,19,2,20,21,3,4",
                ClientCore.getInstance().getAlarmSetting(channelId("Cam 1")).alarmTypes);

        // The camera's motion alarms, on Cam 1 and two seconds later on Cam 2: only Cam 2 pushes.
        startAlarmService();
        // Waits until the alarm server reports state 1. Only then are the two simulated alarms
        // scheduled, at now + 1.5 s and now + 3.5 s, so they fall two seconds apart after the
        // service is up.
        waitFor(() -> AlarmServerClient.getInstanse().queryAlarmServerState() == 1);
        long now = System.currentTimeMillis();
        simulateDevices("device = SIM2024000099\nname = Cam\nuser = admin\npassword = admin\nchannels = 2\n"
                + "alarm = " + clock(now + 1500) + " 5 0 2\nalarm = " + clock(now + 3500) + " 5 1 2\n");
        // Both alarms reach the server, which holds 2 records. Notification 1 names only Cam 2.
        Notification first = await(() -> shadowOf(notificationManager()).getNotification(1));
        assertEquals("Cam 2 " + main.getString(R.string.channel_type3), shadowOf(first).getContentText().toString());
        assertEquals(2, serverAlarms().size());
    }

    @Test
    public void channelSettingsThatFailedToLoadSaveTheBoxesTickedAfter() throws Exception {
        loginToMain();
        Activity list = start(AlarmManagementSettingActivity.class);
        idle(0);
        // The session ends on the server side while the settings are read, and the user logs in again.
        ClientCore.getInstance().userLogout(new Handler(Looper.getMainLooper()));
        // The channel screen opens after the session ended, so loading its settings fails with the
        // fail_defense toast. server() then logs in again before the save.
        pickChild(list, 0, 1);
        Activity details = follow(nextStarted());
        idle(0);
        assertEquals(details.getString(R.string.fail_defense), ShadowToast.getTextOfLatestToast());
        server();

        details.findViewById(R.id.cb_push).performClick();
        details.findViewById(R.id.motion_type).performClick();
        click(details, R.id.iv_save);
        // Only the boxes ticked after the failed load are saved: push on and type "2".
        DevAlarmInfo saved = ClientCore.getInstance().getAlarmSetting(channelId("Cam 2"));
        assertEquals(1, saved.notifyState);
        assertEquals("2", saved.alarmTypes);
    }

    @Test
    public void channelAlarmSettingsListFollowsTheDevicesLoadedWhileItIsOpen() throws Exception {
        loginToMain();
        Activity settings = start(AlarmManagementSettingActivity.class);
        ExpandableListView tree = settings.findViewById(R.id.device_list);
        // While the list screen is open, a second device is added on the server and
        // LoadDeviceService is run. The open tree must then show 2 groups.
        assertEquals(1, tree.getExpandableListAdapter().getGroupCount());

        server().addDevice("Gate", 2, 1009, "SIM2024000098", "", 0, "admin", "admin", 1, 0,
                new Handler(Looper.getMainLooper()));
        Robolectric.buildService(LoadDeviceService.class).create().startCommand(0, 2);
        idle(0);

        assertEquals(2, tree.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void alarmPreferencesFromSettingsDecideHowTheNotificationAlerts() throws Exception {
        ActivityController<MainActivity> main = loginToMain();
        startAlarmService();
        // Menu row 6 shows ConfigContentFragment. Its linearLayout3 row opens the alarm
        // preferences.
        clickMenu(main.get(), 6);
        ConfigContentFragment config = shown(main.get(), ConfigContentFragment.class);
        config.getView().findViewById(R.id.linearLayout3).performClick();
        Activity settings = follow(nextStarted());
        assertEquals(AlarmSettingActivity.class, settings.getClass());

        // Each raised alarm is checked through the notification channel of the last notification.
        // By default it both vibrates and has a sound.
        raiseAlarm("Cam 1", 2);
        assertTrue(alertChannel().shouldVibrate());
        assertNotNull(alertChannel().getSound());

        // Unticking vibration changes the next alarm's channel: no vibration, but the sound stays.
        click(settings, R.id.cb_vibration);
        raiseAlarm("Cam 1", 2);
        assertFalse(alertChannel().shouldVibrate());
        assertNotNull(alertChannel().getSound());

        // A new preferences screen shows vibration still off, so the choice is stored. Ticking
        // no-disturb unticks and disables the sound box.
        settings = start(AlarmSettingActivity.class);
        assertFalse(((CheckBox) settings.findViewById(R.id.cb_vibration)).isChecked());
        click(settings, R.id.cb_no_disturb);
        assertFalse(((CheckBox) settings.findViewById(R.id.notification_sound)).isChecked());
        assertFalse(settings.findViewById(R.id.notification_sound).isEnabled());
        // Notifications are cleared first so a count of 0 proves the next alarm raised none while
        // no-disturb is on.
        notificationManager().cancelAll();
        raiseAlarm("Cam 1", 2);
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void newAlarmNotifiesAndTheNotificationOpensTheAlarmsTab() throws Exception {
        ActivityController<MainActivity> main = loginToMain();
        startAlarmService();
        ListView menu = main.get().findViewById(R.id.menu_list);
        // No badge before any alarm. A pushed alarm adds the badge and notification 1.
        assertNull(badge(menu));

        raiseAlarm("Cam 2", 3);
        Notification notification = notification();
        assertEquals("Cam 2 " + main.get().getString(R.string.ALARM_TYPE_VIDEO_BLIND),
                shadowOf(notification).getContentText().toString());
        assertNotNull(badge(menu));
        // The service keeps the alarm's channel as AppConfig's device list.
        assertEquals(1, AppConfig.deviceList.size());
        // The device list holds one entry, with the alarm channel's device id.
        assertEquals(channelId("Cam 2"), AppConfig.deviceList.get(0).getDeviceId());

        // The notification's PendingIntent starts an activity. That intent is handed to the
        // running MainActivity as a new intent, which must show the alarms tab with the one alarm
        // and clear the badge.
        notification.contentIntent.send();
        main.newIntent(nextStarted());
        idle(0);
        ListView list = alarmList(shown(main.get(), AlarmFragment.class));
        assertEquals(1, list.getCount());
        assertEquals("Cam 2", ((AlarmRecord) list.getItemAtPosition(0)).getDev_name());
        assertNull("the list has been seen", badge(menu));
    }

    // ---- the app's ways there ----

    /**
     * The account with its camera on the server, logged in through the login screen; runs the
     * device loading the login starts and opens the main screen.
     */
    private ActivityController<MainActivity> loginToMain() throws Exception {
        // Marks the demo device as already added and resets the static push-badge flag that an
        // earlier test may have set.
        AppSettings.getInstance().setDemoAdded(true);
        MenuAdapter.showPushBadge = false;
        // A fixed Android id so the push target saved with a channel's settings can be compared
        // with CommonUtils.getAndroidId.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5e3a91c07d2b4f68");
        server();

        return logInToMain(USER, PASSWORD);
    }

    /** Runs the alarm service MainActivity started. */
    private void startAlarmService() {
        // The service must be started from the intent MainActivity itself started. startCommand
        // runs it once with start id 1.
        Intent intent = startedService(GetPushAlarmService.class);
        alarmService = Robolectric.buildService(GetPushAlarmService.class, intent).create().startCommand(0, 1);
    }

    /** A device's new alarm, as the alarm push client receives it. */
    private void raiseAlarm(String channel, int event) throws Exception {
        // Files the alarm on the server first, then hands the same record to AlarmServerClient's
        // private deliver method through reflection, followed by idle so the app handles it.
        DevAlarmRecord record = ClientCore.getInstance().addAlarm(channelId(channel), event, System.currentTimeMillis());
        Method deliver = AlarmServerClient.class.getDeclaredMethod("deliver", DevAlarmRecord.class);
        deliver.setAccessible(true);
        deliver.invoke(AlarmServerClient.getInstanse(), record);
        idle(0);
    }

    private static AlarmFragment openAlarmsTab(MainActivity main) {
        // Row 3 of the account menu is the alarms tab.
        clickMenu(main, 3);
        return shown(main, AlarmFragment.class);
    }

    private static void clickMenu(MainActivity main, int row) {
        ListView menu = main.findViewById(R.id.menu_list);
        menu.performItemClick(null, row, row);
        idle(1);
    }

    /** Searches through the channel selector: the channel's row of the list, and a type box. */
    private void search(MainActivity main, AlarmFragment alarms, int channel, int typeBox) throws Exception {
        // The search icon must start SelectChannelActivity in single-choice mode, flagged as
        // coming from alarms.
        alarms.getView().findViewById(R.id.iv_search).performClick();
        idle(0);
        Intent request = nextStarted();
        assertEquals(SelectChannelActivity.class.getName(), request.getComponent().getClassName());
        assertTrue(request.getBooleanExtra("isFromAlarm", false));
        assertEquals(ViewMode.SINGLE, request.getSerializableExtra("choiceMode"));
        Activity selector = follow(request);

        // The channel row opens DevicesListActivity. Its result is passed back to the selector by
        // hand, as with startActivityForResult.
        click(selector, R.id.rl_channel);
        Intent pick = nextStarted();
        DevicesListActivity channels = (DevicesListActivity) follow(pick);
        pick(channels, "Cam", channel);
        shadowOf(selector).receiveResult(pick, shadowOf(channels).getResultCode(), shadowOf(channels).getResultIntent());
        idle(0);

        // Opens the type panel, ticks the given box and confirms. The selector finishes, and its
        // result is returned to MainActivity the same way.
        click(selector, R.id.rl_channel_type);
        click(selector, typeBox);
        click(selector, R.id.to_playback);
        assertTrue(selector.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        idle(0);
    }

    /** Opens the per-channel alarm settings of a group's channel from the alarm settings list. */
    private static Activity openChannelSettings(int group, int child) throws Exception {
        // Each call starts a new settings list, so the channel's settings are read again every
        // time.
        Activity list = start(AlarmManagementSettingActivity.class);
        idle(0);
        pickChild(list, group, child);
        Intent intent = nextStarted();
        assertEquals(AlarmDetailsSettingActivity.class.getName(), intent.getComponent().getClassName());
        Activity details = follow(intent);
        idle(0);
        return details;
    }

    /** Taps a device of the alarm settings list (it opens only for the devices that support it), then a channel. */
    private static void pickChild(Activity activity, int group, int child) {
        ExpandableListView tree = activity.findViewById(R.id.device_list);
        // A group click expands the group. The child's flat position is computed only after that,
        // since it depends on which groups are expanded.
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        idle(0);
        assertTrue(tree.isGroupExpanded(group));
        int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        tree.performItemClick(null, flat, child);
        idle(0);
    }

    /** Takes a way from the first alarm's dialog; the screen it opens is not run any further. */
    private static void chooseInAlarmDialog(MainActivity main, ListView list, int choice) {
        // Taps the select icon of row 0, then the given choice in the dialog that opens. Pending
        // fragment transactions run so the tab switch is in place before the caller checks it.
        row(list, 0).findViewById(R.id.img_item_alarm_select).performClick();
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(choice).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertFalse(dialog.isShowing());
    }

    private static void confirm() {
        // Presses the positive button of the newest AlertDialog, which is how every delete in
        // these tests is confirmed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static void pullDown(View refreshView) {
        // A down, two moves and an up at x 50, 20 ms apart, taking y from 10 to 400, enough to
        // start the list's refresh.
        long t = android.os.SystemClock.uptimeMillis();
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        float[] ys = {10, 400, 400, 400};
        for (int i = 0; i < actions.length; i++) {
            android.view.MotionEvent event = android.view.MotionEvent.obtain(t, t + i * 20, actions[i], 50, ys[i], 0);
            refreshView.dispatchTouchEvent(event);
            event.recycle();
        }
        idle(0);
    }

    // ---- what the screens show ----

    private static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        // Searches child fragments as well, because some tabs hold their content in nested
        // fragments. Fails when no visible fragment of the type is found.
        for (Fragment fragment : allFragments(main.getSupportFragmentManager().getFragments())) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static List<Fragment> allFragments(List<Fragment> fragments) {
        // Depth first: each fragment is added before its own child fragments.
        List<Fragment> all = new ArrayList<>();
        for (Fragment fragment : fragments) {
            all.add(fragment);
            all.addAll(allFragments(fragment.getChildFragmentManager().getFragments()));
        }
        return all;
    }

    private static ListView alarmList(AlarmFragment alarms) {
        return alarms.getView().findViewById(R.id.lv_alarm);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row, which reflects the list's current
        // state.
        return list.getAdapter().getView(position, null, list);
    }

    /** header null: the row continues the day of the row above. */
    private static void assertRow(ListView list, int position, String header, String time, String channel,
                                  int type, int colour) {
        // Checks one row: the header shown or hidden, time, device "Cam", channel, alarm type
        // text, and the time's colour, which tells read from unread.
        View row = row(list, position);
        TextView headerView = row.findViewById(R.id.header);
        if (header == null) {
            assertEquals(View.GONE, headerView.getVisibility());
        } else {
            assertEquals(View.VISIBLE, headerView.getVisibility());
            assertEquals(header, headerView.getText().toString());
        }
        TextView timeView = row.findViewById(R.id.tv_time);
        assertEquals(time, timeView.getText().toString());
        assertEquals("Cam", ((TextView) row.findViewById(R.id.tv_devname)).getText().toString());
        assertEquals(channel, ((TextView) row.findViewById(R.id.tv_channelname)).getText().toString());
        assertEquals(list.getContext().getString(type), ((TextView) row.findViewById(R.id.tv_alarmtype)).getText().toString());
        assertEquals(colour, timeView.getCurrentTextColor());
    }

    /** The new-alarm mark on the menu's Alarms row, or null. */
    private static Object badge(ListView menu) {
        // The badge is the right-hand compound drawable of menu row 3, the Alarms row; index 2 of
        // getCompoundDrawables is the right side.
        View row = menu.getAdapter().getView(3, null, menu);
        return ((TextView) row.findViewById(R.id.tv_menu_item)).getCompoundDrawables()[2];
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The channel the last alarm notification came through, which decides its sound and vibration. */
    private static NotificationChannel alertChannel() {
        return notificationManager().getNotificationChannel(notification().getChannelId());
    }

    private static Notification notification() {
        // Alarm notifications are looked up with id 1. Fails when none is posted.
        Notification notification = shadowOf(notificationManager()).getNotification(1);
        assertNotNull("no alarm notification", notification);
        return notification;
    }

    // ---- the server's side ----

    private static String channelId(String name) {
        // Channels are looked up on the server by name, so the ids match the ones the app loaded.
        for (DevItemInfo node : ClientCore.getInstance().getNodeList()) {
            if (name.equals(node.name)) {
                return node.deviceId;
            }
        }
        throw new AssertionError("no channel " + name);
    }

    /** The server, with the account and its camera (a serial id no simulated device has). */
    private static ClientCore server() {
        Handler ignored = new Handler(Looper.getMainLooper());
        ClientCore core = ClientCore.getInstance();
        // Registers and logs in on every call, so it also restores a session that a test ended.
        // The camera is added only while the node list is empty, so repeated calls keep one camera
        // with two channels.
        core.userRegister(USER, PASSWORD, USER + "@example.com", ignored);
        core.userLogin(USER, PASSWORD, ignored);
        if (core.getNodeList().isEmpty()) {
            core.addDevice("Cam", 2, 1009, "SIM2024000099", "", 0, "admin", "admin", 2, 0, ignored);
        }
        return core;
    }

    /** Files an alarm of the account's channel on the server, as a device does. */
    private static void fileAlarm(String channel, int event, long time) {
        // Goes through server() so alarms can be filed before the app logs in.
        server().addAlarm(channelId(channel), event, time);
    }

    /** The simulated devices of a device list instead of stubs/devices.txt's (until the test ends). */
    private static void simulateDevices(String list) throws Exception {
        // The list is written to a temp file removed when the JVM exits. Its path is set as the
        // stub.devices property, and PlayerClient's devices field is cleared.
        File file = File.createTempFile("devices", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), list.getBytes());
        System.setProperty("stub.devices", file.getPath());
        rereadDevices();
    }

    private static void rereadDevices() throws Exception {
        // Clears PlayerClient's static devices field by reflection. It runs under
        // PlayerClient.class, the same monitor its static synchronized methods use.
        Field devices = PlayerClient.class.getDeclaredField("devices");
        devices.setAccessible(true);
        synchronized (PlayerClient.class) {
            devices.set(null, null);
        }
    }

    private static List<DevAlarmRecord> serverAlarms() {
        return ClientCore.getInstance().queryAlarmList("", 0, 0, 0);
    }

    private static long midnight(int days) {
        // Local midnight moved by the given number of days. For example, midnight(-1) + 10_000 is
        // 00:00:10 yesterday.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }

    private static String clock(long time) {
        return CommonUtils.formatDateWithPattern(new Date(time), "HH:mm:ss");
    }

    private static String day(long time) {
        return CommonUtils.formatDateWithPattern(new Date(time), "yyyy-MM-dd");
    }
}
