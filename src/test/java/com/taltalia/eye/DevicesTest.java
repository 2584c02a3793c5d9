/*
 * Runs the app's device screens end to end under Robolectric. Each test first calls logIn, which
 * registers the account through ClientCore and then fills main and mainController from
 * logInToMain. It then adds devices with addOnServer, moves through MainActivity's menu, dialogs
 * and started screens, and checks what the device list shows, ClientCore's node list, DeviceDao
 * folders, thumbnail files and activity results. A screen the app starts is opened with
 * follow(nextStarted()), and its result is passed back by hand with receiveResult, because
 * Robolectric neither opens started activities nor delivers their results. Every helper below
 * relies on main being set, so logIn must come first.
 */
package com.taltalia.eye;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Player.web.response.DevItemInfo;
import com.Player.web.websocket.ClientCore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taltalia.eye.activity.AddDeviceActivity;
import com.taltalia.eye.activity.DevicesListActivity;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.activity.SearchOnlineDevActivity;
import com.taltalia.eye.activity.SelectChannelActivity;
import com.taltalia.eye.app.AndroidApplication;
import com.taltalia.eye.fragment.DeviceManagementFragment;
import com.taltalia.eye.fragment.PreviewFragment;
import com.taltalia.eye.utils.SdCardHelper;
import com.tvviewer.eye.R;
import com.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.adapter.DeviceGroupAdapter;
import app.config.AppConfig;
import app.play.model.DeviceInfo;
import db.DeviceDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device screens, from MainActivity as the app reaches them, against the cloud server
 * stand-in (the account's device list) and the simulated devices of stubs/devices.txt.
 * Background threads sleep for real (AppTestCase.RealSleep), as on a phone.
 */
public class DevicesTest extends AppTestCase {

    /**
     * The account name is used to register, to log in and as the owner in DeviceDao.queryDevices,
     * so folders saved during a test are read back under this name.
     */
    private static final String USER = "ann";
    private static final String PASSWORD = "secret1";

    /**
     * Set by logIn, then used by leaveApp to pause and stop the main screen and by backToMain to
     * bring it to the front again.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    /** Leaving the app stops its players and, as the app's exit does, the windows' stop-queue thread. */
    @After
    public void leaveApp() {
        // Null when a test failed before logIn finished, so there is nothing to stop.
        if (mainController != null) {
            mainController.pause().stop();
        }
        // freshApp restores AppConfig before the next test anyway; clearing the flag here makes
        // the loop end as soon as this test is over.
        AppConfig.stopLoopRunning = false;
    }

    @Test
    public void listShowsTheAccountsDevicesWithChannelsAndPullRefreshBringsNewOnes() {
        // Must come before openDevicesTab, which reads main.
        logIn();
        addOnServer("Office", 4);
        // Barn is added through ClientCore directly because addOnServer only knows the Office and
        // Garage addresses and serial-id devices.
        ClientCore.getInstance().addDevice("Barn", 0, 1009, "", "127.0.0.9", 9999, "admin", "", 2, 2,
                new Handler(Looper.getMainLooper())); // no simulated device answers there
        // The tab is opened only after both devices exist, so its first load already holds them.
        DeviceManagementFragment devices = openDevicesTab();

        assertTrue(shownNames(devices).contains("Office"));
        // deviceMap is keyed by the server node's deviceId, which deviceId finds by top-level node
        // name.
        DeviceInfo office = AndroidApplication.deviceMap.get(deviceId("Office"));
        assertEquals(Arrays.asList("Office 1", "Office 2", "Office 3", "Office 4"), names(office.getChild()));
        assertEquals(R.drawable.devicelist_icon_devicdvr_on, shownIcon(devices, "Office"));
        assertEquals(R.drawable.devicelist_icon_devicdvr, shownIcon(devices, "Barn"));
        assertFalse(AndroidApplication.deviceMap.get(deviceId("Barn")).getChild().get(0).getPlaynode().isOnline());
        // sessionMap is keyed by each channel's deviceId; index 2 is the third channel, so its
        // session must carry the name "Office 3".
        assertEquals("Office 3", AndroidApplication.sessionMap.get(office.getChild().get(2).getDeviceId()).getDevicename());

        // Home is added after the tab's first load, so it can only appear through the refresh that
        // pull starts.
        addOnServer("Home", 1);
        pull(devices);
        assertTrue(shownNames(devices).contains("Home"));
    }

    @Test
    public void addBySerialTakesTheDevicesChannelCountAndShowsInTheList() throws Exception {
        logIn();
        DeviceManagementFragment devices = openDevicesTab();
        AddDeviceActivity add = openAddScreen();

        type(add, R.id.et_name, "Home");
        type(add, R.id.et_serial, "SIM2024000001");
        type(add, R.id.et_pwd, "admin");
        tap(add, R.id.iv_right);
        // The save runs off the main thread; waitFor idles the looper and sleeps in 50 ms steps
        // for up to 5 s until the success toast shows.
        waitFor(() -> add.getString(R.string.add_succeed).equals(ShadowToast.getTextOfLatestToast()));

        // The channel field was never typed in, so the 1 shown here came from the device, and the
        // server node holds the same count.
        assertEquals("1", text(add, R.id.et_chanel));
        assertEquals(1, serverNode("Home").channelCount);
        // Back finishes the add screen; backToMain then delivers its result and resumes
        // MainActivity, and only after that does the tab list Home.
        click(add, R.id.iv_back);
        backToMain(add);
        assertTrue(shownNames(devices).contains("Home"));
    }

    @Test
    public void addRefusesATakenNameAndAWrongDevicePassword() throws Exception {
        logIn();
        addOnServer("Office", 4);
        DeviceManagementFragment devices = openDevicesTab();
        AddDeviceActivity add = openAddScreen();
        // The node count is taken before either attempt; it must be the same after both, so
        // neither attempt added a node.
        int nodes = ClientCore.getInstance().getNodeList().size();

        type(add, R.id.et_name, "Office");
        type(add, R.id.et_serial, "SIM2024000001");
        type(add, R.id.et_pwd, "admin");
        tap(add, R.id.iv_right);
        // No waitFor here: the taken-name toast is already shown when the tap returns.
        assertEquals(add.getString(R.string.devicename_already_exist), ShadowToast.getTextOfLatestToast());

        // The serial from the first attempt stays in its field; only the name and the device
        // password change.
        type(add, R.id.et_name, "Home");
        type(add, R.id.et_pwd, "wrong");
        tap(add, R.id.iv_right);
        waitFor(() -> add.getString(R.string.add_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The latest dialog, the one shown while the attempt ran, must be closed once it fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(nodes, ClientCore.getInstance().getNodeList().size());
    }

    @Test
    public void qrCodeScanFillsTheSerial() throws Exception {
        logIn();
        openDevicesTab();
        AddDeviceActivity add = openAddScreen();
        // Granted ahead so the scan screen can open without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        File picture = qrPicture("SIM2024000001");
        // The picture's path is stored in the "capture" preferences under "image_path" before the
        // scan opens; commit writes it at once instead of later.
        add.getSharedPreferences("capture", Activity.MODE_PRIVATE).edit()
                .putString("image_path", picture.getAbsolutePath()).commit();

        EditText serial = add.findViewById(R.id.et_serial);
        // A single down event, with no up, 2 px inside the right padding at half the field's
        // height; the next started screen must be CaptureActivity.
        touch(serial, serial.getWidth() - serial.getPaddingRight() - 2, serial.getHeight() / 2);
        Intent scan = nextStarted();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        Activity scanner = follow(scan);
        // The scanner's result code and intent are passed to the add screen by hand, and the
        // serial field must then hold the QR code's text.
        shadowOf(add).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        assertEquals("SIM2024000001", serial.getText().toString());
    }

    @Test
    public void lanSearchListsTheFoundDevicesAndATapOpensTheAddScreenFilledIn() throws Exception {
        logIn();
        DeviceManagementFragment devices = openDevicesTab();
        click(main, R.id.iv_add_dev);
        // The add button's dialog offers a manual add and an online search; this row leads to
        // SearchOnlineDevActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_online_dev).performClick();
        SearchOnlineDevActivity search = (SearchOnlineDevActivity) follow(nextStarted());
        ListView found = search.findViewById(R.id.devlist_online_search);
        // Up to 5 s for the search to list exactly two devices.
        waitFor(() -> found.getAdapter().getCount() == 2);

        found.performItemClick(null, 0, 0);
        AddDeviceActivity add = (AddDeviceActivity) follow(nextStarted());
        assertEquals("127.0.0.1", text(add, R.id.et_server));
        assertEquals("8000", text(add, R.id.et_server_port));
        assertEquals(add.getResources().getStringArray(R.array.devType)[1], text(add, R.id.et_devtype));
        assertEquals("admin", text(add, R.id.et_uname));
        assertEquals("4", text(add, R.id.et_chanel));

        type(add, R.id.et_name, "Office");
        type(add, R.id.et_pwd, "1234");
        tap(add, R.id.iv_right);
        waitFor(() -> add.getString(R.string.add_succeed).equals(ShadowToast.getTextOfLatestToast()));
        // After the save, the server node holds the 4 channels that the search filled in.
        assertEquals(4, serverNode("Office").channelCount);
    }

    @Test
    public void editSavesTheChangesOnTheServerAndWritesBackAChangedChannelCount() throws Exception {
        logIn();
        addOnServer("Office", 2);
        DeviceManagementFragment devices = openDevicesTab();
        AddDeviceActivity edit = openRow(devices, "Office");
        assertEquals("127.0.0.1", text(edit, R.id.et_server));
        assertEquals("2", text(edit, R.id.et_chanel));
        // The row opens with the name field disabled; the test taps the right button once before
        // typing and once more to save.
        assertFalse(edit.findViewById(R.id.et_name).isEnabled());

        tap(edit, R.id.iv_right);
        type(edit, R.id.et_name, "Front office");
        tap(edit, R.id.iv_right);
        waitFor(() -> edit.getString(R.string.modify_success).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(4, serverNode("Front office").channelCount);
        click(edit, R.id.iv_back);
        backToMain(edit);
        ListView list = devices.getView().findViewById(R.id.devlist);
        // The renamed row is found by its adapter position, and the list's copy of it must also
        // have 4 channels.
        DeviceInfo shown = (DeviceInfo) list.getAdapter().getItem(shownNames(devices).indexOf("Front office"));
        assertEquals(4, shown.getChild().size());

        // a cleared port is an unsaved change: Back asks, and OK leaves the device as it was
        AddDeviceActivity again = openRow(devices, "Front office");
        tap(again, R.id.iv_right);
        // An empty port is the change that Back must notice.
        type(again, R.id.et_server_port, "");
        click(again, R.id.iv_back);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(again.getString(R.string.dev_ignore_save_prompt),
                ((TextView) ask.findViewById(R.id.tv_content)).getText().toString());
        ask.findViewById(R.id.positiveButton).performClick();
        assertTrue(again.isFinishing());
        // Still 8000: OK on the prompt closed the screen without saving the empty port.
        assertEquals(8000, serverNode("Front office").port);
    }

    @Test
    public void deleteRemovesTheDeviceItsFavouritesAndItsThumbnails() throws Exception {
        logIn();
        addOnServer("Office", 4);
        addOnServer("Office yard", 1);
        DeviceManagementFragment devices = openDevicesTab();
        DeviceInfo office = AndroidApplication.deviceMap.get(deviceId("Office"));
        DeviceInfo yard = AndroidApplication.deviceMap.get(deviceId("Office yard"));
        DeviceDao dao = DeviceDao.getInstance(main);
        dao.addFolder("Yard");
        // Office's first channel and Office yard's first channel go into one folder; the delete
        // must take only the first, even though one device name starts with the other.
        dao.saveDevices(Arrays.asList(office.getChild().get(0), yard.getChild().get(0)), "Yard");
        // Thumbnails are kept under the SD card path, the app name and .channels, in one folder
        // per channel name.
        File thumbs = new File(SdCardHelper.getInstance().getSdCardPath() + "/" + main.getString(R.string.app_name) + "/.channels");
        // The folders are "Office 1" and "Office yard 1": only the first may be deleted.
        File officeThumb = thumbnail(thumbs, "Office 1");
        File yardThumb = thumbnail(thumbs, "Office yard 1");

        ListView list = devices.getView().findViewById(R.id.devlist);
        int row = shownNames(devices).indexOf("Office");
        // press holds for a 1 s idle and the release lands on the same row, which brings up the
        // delete dialog; the reorder test releases over a different row.
        press(list, list.getChildAt(row));
        release(list, list.getChildAt(row));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the delete and the list's refresh run before the checks.
        idle(1);

        assertEquals(main.getString(R.string.delete_succeed), ShadowToast.getTextOfLatestToast());
        assertFalse(shownNames(devices).contains("Office"));
        assertNull(serverNodeOrNull("Office"));
        assertEquals(Arrays.asList("Office yard 1"), names(dao.queryDevices(USER, "Yard")));
        assertFalse(officeThumb.exists());
        assertTrue(yardThumb.exists());
    }

    @Test
    public void dragReorderIsKeptForTheNextLoad() {
        logIn();
        addOnServer("Office", 4);
        addOnServer("Home", 1);
        addOnServer("Garage", 2);
        DeviceManagementFragment devices = openDevicesTab();
        ListView list = devices.getView().findViewById(R.id.devlist);
        // Both indexes come from the adapter before the drag; indexOf gives -1 for a name that is
        // not shown.
        int from = shownNames(devices).indexOf("Office");
        int to = shownNames(devices).indexOf("Garage");

        press(list, list.getChildAt(from));
        release(list, list.getChildAt(to));
        idle(1);
        List<String> dragged = shownNames(devices);
        // Office must now sit where Garage was, e.g. from index 0 to index 2 if Office was first
        // and Garage third.
        assertEquals(to, dragged.indexOf("Office"));

        DeviceManagementFragment.deviceList.clear(); // what shows next is the reload's order
        pull(devices);
        // The order the next load shows must equal the dragged order.
        assertEquals(dragged, shownNames(devices));
    }

    @Test
    public void previewFromADeviceShowsItsChannelsInTheLiveView() throws Exception {
        logIn();
        addOnServer("Office", 4);
        DeviceManagementFragment devices = openDevicesTab();
        Intent opened = openRowIntent(devices, "Office");
        AddDeviceActivity view = (AddDeviceActivity) follow(opened);
        tap(view, R.id.to_preview);
        // The preview button finishes the screen with result code 100, which MainActivity receives
        // next.
        assertEquals(100, shadowOf(view).getResultCode());
        shadowOf(main).receiveResult(opened, 100, shadowOf(view).getResultIntent());
        idle(1);

        PreviewFragment preview = null;
        // The last visible PreviewFragment wins; a hidden one does not count.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreviewFragment && fragment.isVisible()) {
                preview = (PreviewFragment) fragment;
            }
        }
        assertNotNull(preview);
        // The preview's device map must hold exactly Office's four channels.
        assertEquals(Arrays.asList("Office 1", "Office 2", "Office 3", "Office 4"),
                names(new ArrayList<>(PreviewFragment.devices.values())));
    }

    @Test
    public void chooserFromPreviewKeepsAFavouriteFolderAndReturnsTheChosenChannels() throws Exception {
        logIn();
        addOnServer("Office", 4);
        // Runs the looper for a second so the added device is handled before the chooser opens.
        idle(1);
        click(main, R.id.iv_device);
        DevicesListActivity chooser = (DevicesListActivity) follow(nextStarted());
        // Ticks Office's first two channels, at child indexes 0 and 1.
        pick(chooser, "Office", 0, 1);

        click(chooser, R.id.iv_right);
        // The folder dialog's add icon opens an input dialog for the new folder name.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_collect_title_addfolder).performClick();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        // Found by walking the dialog's views depth first, as the test uses no id for the field.
        firstEditText(input.getWindow().getDecorView()).setText("Yard");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ListView folders = ShadowDialog.getLatestDialog().findViewById(R.id.collect_folder_list);
        // The new folder is the first row of the folder list.
        folders.performItemClick(null, 0, 0);

        DeviceGroupAdapter groups = (DeviceGroupAdapter) chooser.deviceListView.getExpandableListAdapter();
        // The saved folder becomes the chooser's first group.
        assertEquals("Yard", groups.getGroup(0).getName());
        assertEquals(Arrays.asList("Office 1", "Office 2"), names(DeviceDao.getInstance(main).queryDevices(USER, "Yard")));
        click(chooser, R.id.to_preview);
        // The preview button finishes the chooser with code 200 and the ticked channels under
        // "selectedDevices".
        assertEquals(200, shadowOf(chooser).getResultCode());
        assertEquals(Arrays.asList("Office 1", "Office 2"), names((List<DeviceInfo>)
                shadowOf(chooser).getResultIntent().getSerializableExtra("selectedDevices")));
    }

    @Test
    public void searchCriteriaFromPlaybackReturnChannelsUpToItsLimitTypeAndTimes() throws Exception {
        logIn();
        addOnServer("Office", 4);
        addOnServer("Home", 1);
        ((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, 1, 1);
        idle(1);
        click(main, R.id.iv_device_playback);
        SelectChannelActivity criteria = (SelectChannelActivity) follow(nextStarted());

        click(criteria, R.id.rl_channel_type);
        // This box is what makes fileType 1 in the result.
        click(criteria, R.id.cb_type1);
        click(criteria, R.id.rl_channel);
        Intent listIntent = nextStarted();
        DevicesListActivity chooser = (DevicesListActivity) follow(listIntent);
        pick(chooser, "Office", 0, 1, 2, 3);
        pick(chooser, "Home", 0);
        // The limit is 4 here: Office's four channels reach it, so ticking Home's channel only
        // shows the max_32 toast with 4 in it.
        assertEquals(String.format(chooser.getString(R.string.max_32), 4), ShadowToast.getTextOfLatestToast());
        click(chooser, R.id.iv_right);
        shadowOf(criteria).receiveResult(listIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // With more than one channel chosen, the field shows the first name followed by "...".
        assertEquals("Office 1...", text(criteria, R.id.tv_channel_name));

        // The default times shown are read before confirming, and the result must carry them
        // unchanged.
        String start = text(criteria, R.id.rb_starttime);
        String end = text(criteria, R.id.rb_endtime);
        click(criteria, R.id.to_playback);
        Intent result = shadowOf(criteria).getResultIntent();
        assertEquals(200, shadowOf(criteria).getResultCode());
        assertEquals(Arrays.asList("Office 1", "Office 2", "Office 3", "Office 4"),
                names((List<DeviceInfo>) result.getSerializableExtra("selectedDevices")));
        assertEquals(1, result.getIntExtra("fileType", -1));
        assertEquals(start, result.getStringExtra("startTime"));
        assertEquals(end, result.getStringExtra("endTime"));
    }

    // ---- the app's paths ----

    /** Logs in through the login screen to an account that exists on the server. */
    private void logIn() {
        // The account has to exist on the server before the login screen can log in with it.
        ClientCore.getInstance().userRegister(USER, PASSWORD, "ann@example.com", new Handler(Looper.getMainLooper()));
        mainController = logInToMain(USER, PASSWORD);
        main = mainController.get();
    }

    private DeviceManagementFragment openDevicesTab() {
        ((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, 2, 2);
        idle(1);
        // Returns the first DeviceManagementFragment among the attached fragments.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DeviceManagementFragment) {
                return (DeviceManagementFragment) fragment;
            }
        }
        throw new AssertionError("no devices tab");
    }

    private AddDeviceActivity openAddScreen() throws Exception {
        click(main, R.id.iv_add_dev);
        // The add button's dialog; this row opens the manual add screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_manual_add).performClick();
        AddDeviceActivity add = (AddDeviceActivity) follow(nextStarted());
        idle(1);
        return add;
    }

    private Intent openRowIntent(DeviceManagementFragment devices, String name) {
        ListView list = devices.getView().findViewById(R.id.devlist);
        int row = shownNames(devices).indexOf(name);
        // Clicks the row at the adapter position; getChildAt uses the same index, so the list is
        // taken to be scrolled to its top.
        list.performItemClick(list.getChildAt(row), row, row);
        // The returned intent also serves later as the request intent when a result is passed
        // back.
        return nextStarted();
    }

    private AddDeviceActivity openRow(DeviceManagementFragment devices, String name) throws Exception {
        AddDeviceActivity edit = (AddDeviceActivity) follow(openRowIntent(devices, name));
        idle(1);
        return edit;
    }

    /** The user leaves a started screen: its result goes to MainActivity, which comes back to the front. */
    private void backToMain(Activity screen) {
        // The screen's own intent stands in for the request MainActivity made to start it.
        Intent started = screen.getIntent();
        shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Pause then resume, so MainActivity runs onResume as it does when it comes back to the
        // front.
        mainController.pause().resume();
        idle(1);
    }

    /** A tap on the add screen, which drops a tap that comes within half a second of the last. */
    private static void tap(AddDeviceActivity add, int id) throws InterruptedException {
        // A real 600 ms sleep, longer than the half-second the screen ignores taps for; it does
        // not move the looper's clock.
        Thread.sleep(600);
        click(add, id);
    }

    /** Pulls the list down and lets go. */
    private static void pull(DeviceManagementFragment devices) {
        // All events share time t: a down at y 10, moves at y 60, 110 and so on up to 360 (7
        // moves, as 410 is past 400), then an up at y 400.
        View refresh = devices.getView().findViewById(R.id.xrefreshview);
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 60; y <= 400; y += 50) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 400, 0));
        idle(1);
    }

    /** Holds a finger on a row. */
    private static void press(ListView list, View row) {
        // Only a down event at the row's middle; the 1 s idle lets the long-press timeout pass,
        // and release supplies the up.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() / 2f,
                row.getTop() + row.getHeight() / 2f, 0));
        idle(1);
    }

    /** Lets go of a dragged row over the given row. */
    private static void release(ListView list, View over) {
        long t = SystemClock.uptimeMillis();
        // An up at the middle of the given row, with no move event before it.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, list.getWidth() / 2f,
                over.getTop() + over.getHeight() / 2f, 0));
        idle(0);
    }

    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Only a down event; the idle runs whatever it posts.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(0);
    }

    // ---- looking ----

    private static List<String> shownNames(DeviceManagementFragment devices) {
        // Reads the adapter, not the child views, so it also names rows that are not laid out.
        ListView list = devices.getView().findViewById(R.id.devlist);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((DeviceInfo) list.getAdapter().getItem(i)).getDevicename());
        }
        return names;
    }

    /** The resource of the icon drawn on a device's row. */
    private static int shownIcon(DeviceManagementFragment devices, String name) {
        ListView list = devices.getView().findViewById(R.id.devlist);
        // The row view is taken at the adapter index, which holds only while the list's first
        // visible row is position 0.
        ImageView icon = list.getChildAt(shownNames(devices).indexOf(name)).findViewById(R.id.iv_icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static List<String> names(List<DeviceInfo> devices) {
        List<String> names = new ArrayList<>();
        for (DeviceInfo device : devices) {
            names.add(device.getDevicename());
        }
        return names;
    }

    /**
     * Depth-first search that returns the view itself if it is an EditText, or null when the tree
     * has none.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // ---- the server and the phone ----

    /** A device another phone of the account added: Office is 127.0.0.1:8000, the others serial ids. */
    private static void addOnServer(String name, int channels) {
        // Office and Garage are added by address and port; any other name is added by serial with
        // device password admin.
        if (name.equals("Office")) {
            ClientCore.getInstance().addDevice(name, 0, 1009, "", "127.0.0.1", 8000, "admin", "1234",
                    channels, 2, new Handler(Looper.getMainLooper()));
        } else if (name.equals("Garage")) {
            ClientCore.getInstance().addDevice(name, 0, 1009, "", "localhost", 8001, "admin", "garage",
                    channels, 2, new Handler(Looper.getMainLooper()));
        } else {
            ClientCore.getInstance().addDevice(name, 2, 1009, "SIM2024000001", "", 0, "admin", "admin",
                    channels, 2, new Handler(Looper.getMainLooper()));
        }
        // Runs the handler messages that addDevice posts to the main looper.
        idle(0);
    }

    private static DevItemInfo serverNodeOrNull(String name) {
        for (DevItemInfo item : ClientCore.getInstance().getNodeList()) {
            // Only nodes whose parentNodeId is 0 are matched; the first such node with the name is
            // returned.
            if (item.parentNodeId == 0 && item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    private static DevItemInfo serverNode(String name) {
        DevItemInfo node = serverNodeOrNull(name);
        // Fails with the device name as its message.
        assertNotNull(name, node);
        return node;
    }

    private static String deviceId(String name) {
        return serverNode(name).deviceId;
    }

    private static File thumbnail(File thumbs, String channel) throws Exception {
        File dir = new File(thumbs, channel);
        dir.mkdirs();
        File picture = new File(dir, "snap.jpeg");
        // An empty file is enough: the test only checks whether it still exists.
        new FileOutputStream(picture).close();
        return picture;
    }

    /** The camera's picture of a QR code holding text. */
    private static File qrPicture(String text) throws Exception {
        // A 200 by 200 QR code matrix is drawn onto a bitmap of the same size.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Set cells become opaque black and the rest opaque white, then the image is
                // written as PNG to the app's cache dir.
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
