/*
 * Drives MainActivity's preview tab end to end under Robolectric. Each test logs in, adds or picks
 * a device, plays chosen channels into the window grid, then taps, swipes, pinches or feeds device
 * callbacks, and checks the result through the player cores' states and the fragment's private
 * fields read by reflection. Helpers fall into three groups: app paths (logIn, addDevice, play,
 * playOffice, playDemo), gestures built from raw MotionEvents sent to the grid, and lookups
 * (state, core, window, channel). Setup must run before any test, and teardown waits until no
 * window is left playing.
 */
package com.taltalia.eye;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.play.model.DeviceInfo;

import com.Player.Core.PlayerCore;
import com.Player.Source.OnP2PDataListener;
import com.Player.web.response.DevItemInfo;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.activity.AddDeviceActivity;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.fragment.BaseWindowFragment;
import com.taltalia.eye.fragment.PreviewFragment;
import com.taltalia.eye.widget.HorizontalListView;
import com.tvviewer.eye.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.TimerTask;

import android.support.v4.app.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live preview, from MainActivity's Preview tab, against the simulated devices
 * of stubs/devices.txt (Office: 127.0.0.1:8000, 4 channels, alarm output "Door").
 */
public class PreviewTest extends AppTestCase {

    /**
     * Registered and then used to log in by logIn; every test that plays a device goes through
     * them.
     */
    private static final String USER = "ann";
    private static final String PASSWORD = "secret1";

    /**
     * Set only by openMain, so it stays null in a test that never logs in; closeApp checks for
     * that.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * The PreviewFragment that openMain finds among MainActivity's fragments; openMain asserts it
     * is not null.
     */
    private PreviewFragment preview;

    @Before
    public void onWifiWithStorage() {
        // Storage is reported mounted because the capture, record and thumbnail tests write files
        // under the fragment's storage paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The phone is on wifi (Robolectric's default network is mobile data, where preview waits for consent).
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Audio recording is granted for the talk test and storage access for the file tests, so
        // no permission request comes up during a test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Leaving the app stops every player (destroy would end the process, see MainActivity.onDestroy). */
    @After
    public void closeApp() throws Exception {
        // A test that never opened MainActivity has nothing to pause or stop.
        if (mainController != null) {
            mainController.pause().stop();
            // Windows 0 to 15 are all checked; for a window with no core, state returns
            // Integer.MIN_VALUE, which is not 2, so that wait passes at once.
            for (int window = 0; window < 16; window++) {
                // The lambda needs an effectively final copy of the loop index.
                int w = window;
                waitFor(() -> state(w) != 2);
            }
        }
    }

    @Test
    public void chosenChannelsPlayInTheGridAndFollowAWindowCountChange() throws Exception {
        // "1234" is the password that connects in these tests; channels 0 to 3 fill the four
        // windows.
        playOffice("1234", 0, 1, 2, 3);
        for (int window = 0; window < 4; window++) {
            int w = window;
            waitFor(() -> state(w) == 2);
        }

        // Going to nine windows must rebuild the grid with nine cells, and window 3 keeps or
        // regains playing state.
        tap(R.id.bt_nine);
        assertEquals(9, windowNum());
        assertEquals(9, grid().getChildCount());
        waitFor(() -> state(3) == 2);

        // With one window only window 0 is shown, and it has to play again.
        tap(R.id.bt_one);
        assertEquals(1, windowNum());
        waitFor(() -> state(0) == 2);
    }

    @Test
    public void aWrongPasswordEndsInTheFailureStateWithTheRefreshButtonAndNoRetry() throws Exception {
        // With the wrong password the core ends in state -101 instead of 2.
        playOffice("wrong", 0);
        waitFor(() -> state(0) == -101);
        waitFor(() -> window(0).findViewById(R.id.refreshid) != null);
        // retried polls for about a second; false means the core was not stopped for a retry.
        assertFalse(retried(core(0)));
    }

    @Test
    public void aDeviceThatCannotBeReachedShowsTheRefreshButtonAndIsRetried() throws Exception {
        logIn();
        // Port 8009 with no password and one channel; nothing answers there, so the connection
        // fails.
        addDevice("Shed", 8009, "", 1); // no such device in the simulated list
        play("Shed", 0);
        // Unlike the password failure, this one ends in state 3 and is followed by a retry.
        waitFor(() -> state(0) == 3 && window(0).findViewById(R.id.refreshid) != null);
        assertTrue(retried(core(0)));
    }

    @Test
    public void snapshotAndRecordingOfTheSelectedWindowGoToTheAlbumAndVideoFolders() throws Exception {
        playOffice("1234", 0);
        waitFor(() -> state(0) == 2);
        // The album and video folders are read from the fragment's private fields, so the test
        // looks where the app writes.
        File album = new File((String) field(preview, "imageDir"));
        File video = new File((String) field(preview, "videoDir"));

        tap(R.id.menu_capture);
        waitFor(() -> files(album, ".jpeg") == 1);

        // Starting a recording may complete later, so the test waits for it; stopping is checked
        // at once, with the .mp4 already on disk.
        tap(R.id.menu_record);
        waitFor(() -> core(0).GetIsSnapVideo());
        assertNotNull(window(0).findViewById(R.id.record_icon));
        tap(R.id.menu_record);
        assertFalse(core(0).GetIsSnapVideo());
        assertEquals(1, files(video, ".mp4"));
        // The toast names the video folder with a trailing slash.
        assertEquals(main.getString(R.string.end_record, video + "/"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void talkStartsAndStops() throws Exception {
        playOffice("1234", 0);
        waitFor(() -> state(0) == 2);

        tap(R.id.menu_mic);
        // Talk starts asynchronously and is awaited; the second tap must stop it before tap
        // returns.
        waitFor(() -> core(0).GetIsPPT());
        tap(R.id.menu_mic);
        assertFalse(core(0).GetIsPPT());
    }

    @Test
    public void ptzSwipeMovesTheCameraAndPresetsAreSetGoneToAndDeleted() throws Exception {
        playOffice("1234", 0);
        // shown rather than state == 2, so the connecting overlays are gone and touches reach the
        // grid.
        waitFor(() -> shown(0));
        // The PTZ menu puts the preview in one-window mode.
        tap(R.id.menu_cloud);
        assertEquals(1, windowNum());
        // Index 0 of the position array is pan, the value the swipes below change.
        double[] start = ptzPosition(core(0));
        tap(R.id.bt_preset);
        View presets = topWindow();
        View digit = ((ViewGroup) presets.findViewById(R.id.presetPicker)).getChildAt(2);
        // A tap at 5/6 of the third wheel's height, below its middle, moves that wheel one step.
        tapAt(digit, digit.getWidth() / 2f, digit.getHeight() * 5 / 6f);
        idle(1);
        digit.computeScroll(); // the wheel turns to 001 as a frame is drawn (Robolectric draws none)
        presets.findViewById(R.id.btn_presetSet).performClick(); // preset 001 at the start
        // The simulated channel's presets map now holds key 1.
        assertTrue(((Map<?, ?>) field(channel(core(0)), "presets")).containsKey(1));

        swipeRight(window(0));
        double[] moved = ptzPosition(core(0));
        // A swipe to the right raises the pan value.
        assertTrue(moved[0] > start[0]);
        Thread.sleep(200);
        // Read again 200 ms later, pan has not moved, so the motion stopped when the finger
        // lifted.
        assertEquals("stopped at the release", moved[0], ptzPosition(core(0))[0], 0.01);

        presets.findViewById(R.id.btn_presetGoto).performClick();
        // Going to preset 1 puts pan back where it was when the preset was set.
        assertEquals(start[0], ptzPosition(core(0))[0], 0.01);

        Thread.sleep(550); // the menu drops taps within half a second of the last
        // Preset 1 is deleted, the camera is panned away, and the goto that follows must leave pan
        // unchanged.
        presets.findViewById(R.id.btn_presetDete).performClick();
        swipeRight(window(0));
        double[] away = ptzPosition(core(0));
        presets.findViewById(R.id.btn_presetGoto).performClick();
        assertEquals("a deleted preset goes nowhere", away[0], ptzPosition(core(0))[0], 0.01);

        tap(R.id.bt_preset);
        // The first tap closes the preset popup and the second opens it again, so topWindow is the
        // new popup.
        tap(R.id.bt_preset); // opened again, the picker shows 000
        topWindow().findViewById(R.id.btn_presetSet).performClick();
        assertTrue("the number shown is set", ((Map<?, ?>) field(channel(core(0)), "presets")).containsKey(0));
    }

    @Test
    public void lensButtonsZoomFocusAndOpenTheIrisWhileHeld() throws Exception {
        playOffice("1234", 0);
        waitFor(() -> shown(0));
        tap(R.id.menu_cloud);
        // The last press is taken away by the system (a cancel, not a release); the lens stops too.
        int[][] popups = {{R.id.bt_focal_length, R.id.add_focal_length, 2, MotionEvent.ACTION_UP},
                {R.id.bt_nearfocus, R.id.add_focus, 3, MotionEvent.ACTION_UP},
                {R.id.bt_large_aperture, R.id.add_aperture, 4, MotionEvent.ACTION_UP},
                {R.id.bt_focal_length, R.id.add_focal_length, 2, MotionEvent.ACTION_CANCEL}};
        for (int[] popup : popups) {
            tap(popup[0]);
            View button = topWindow().findViewById(popup[1]);
            double before = ptzPosition(core(0))[popup[2]];
            // Down and end events share the down time t; the end event is stamped 300 ms later to
            // match the real wait.
            long t = SystemClock.uptimeMillis();
            button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            Thread.sleep(300);
            button.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, popup[3], 1, 1, 0));
            double released = ptzPosition(core(0))[popup[2]];
            // The value grew while the button was held.
            assertTrue(released > before);
            Thread.sleep(100);
            // It has not moved 100 ms after the release or cancel, so the lens stopped.
            assertEquals(released, ptzPosition(core(0))[popup[2]], 0.001);
        }
    }

    @Test
    public void streamSwitchMovesToTheSubStream() throws Exception {
        playOffice("1234", 0);
        waitFor(() -> state(0) == 2);
        // The stream type before the switch; the menu tap must change it.
        int stream = core(0).CameraQueryChInfo().streamtype;

        tap(R.id.menu_stream);
        waitFor(() -> core(0).CameraQueryChInfo().streamtype != stream);
    }

    @Test
    public void alarmOutputsShowTheirNameAndStateAndOneIsSet() throws Exception {
        // Demo has the alarm outputs named Siren and Light that this test reads.
        playDemo(0);
        waitFor(() -> state(0) == 2);

        tap(R.id.menu_alarmOutput);
        // The dialog and its list can appear after the tap, so both are awaited.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.listview_alarmoutput) != null);
        // A decor height above zero shows the dialog was laid out, not just created.
        assertTrue(ShadowDialog.getLatestDialog().getWindow().getDecorView().getHeight() > 0);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listview_alarmoutput);
        assertEquals("Siren", ((TextView) list.getChildAt(0).findViewById(R.id.tv_alarm_device_name)).getText().toString());
        View row = list.getChildAt(1);
        assertEquals("Light", ((TextView) row.findViewById(R.id.tv_alarm_device_name)).getText().toString());
        String[] labels = main.getResources().getStringArray(R.array.alarm_output_Set);
        // Row 1's settings button shows the first label of the alarm_output_Set array.
        assertEquals(labels[0], ((TextView) row.findViewById(R.id.btn_alarm_out_settings)).getText().toString());

        row.findViewById(R.id.btn_alarm_out_settings).performClick();
        topWindow().findViewById(R.id.btn_alarm_out_manual).performClick();
        // The simulated channel's outputMode array: after manual is chosen for row 1, entry 1
        // becomes 1 and entry 0 stays 0.
        int[] modes = (int[]) field(channel(core(0)), "outputMode");
        waitFor(() -> modes[1] == 1);
        assertEquals(0, modes[0]);
    }

    @Test
    public void digitalZoomShowsTheSelectedWindowAlone() throws Exception {
        // Two playing channels, so the collapse to one window by digital zoom can be seen.
        playOffice("1234", 0, 1);
        waitFor(() -> state(1) == 2);

        tap(R.id.menu_digitalZoom);
        assertEquals(1, windowNum());
        assertTrue(preview.isDigitalZoomMode());

        ImageView image = window(0).findViewById(R.id.preview_image_id);
        waitFor(() -> image.getDrawable() != null);
        // After the pinch, the image's drawn width (bounds width times the matrix's x scale) must
        // exceed the view width.
        pinch(image, 180, 245);
        float[] matrix = new float[9];
        image.getImageMatrix().getValues(matrix);
        assertTrue("drawn wider than the window",
                image.getDrawable().getBounds().width() * matrix[Matrix.MSCALE_X] > image.getWidth());
    }

    @Test
    public void turningToLandscapeShowsThePreviewFullScreen() throws Exception {
        playOffice("1234", 0);
        waitFor(() -> state(0) == 2);

        // The "+land" qualifier and configurationChange run the activity's landscape handling;
        // idle lets posted layout work finish.
        RuntimeEnvironment.setQualifiers("+land");
        mainController.configurationChange();
        idle(1);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, preview.getView().findViewById(R.id.include_app_title).getVisibility());
        assertEquals(View.VISIBLE, preview.getView().findViewById(R.id.menu_vertical).getVisibility());
        // Playback must come back to state 2 after the change.
        waitFor(() -> state(0) == 2);
    }

    @Test
    public void anAlarmFromTheDeviceShowsTheBadgeOnItsWindow() throws Exception {
        playOffice("1234", 0, 1);
        waitFor(() -> state(1) == 2);
        // Window 1 starts with no alarm badge.
        assertNull(window(1).findViewById(R.id.iv_dev_record));

        // The device reports a motion alarm (type 2) on channel 1 of the connection.
        OnP2PDataListener device = (OnP2PDataListener) getStatic(PlayerCore.class, "p2pListener");
        // The call passes window 1's camera handle, message 2305 and a four-byte payload whose
        // first byte is the alarm type; a first byte of 0 below clears the badge.
        device.callBackDataEx(core(1).PCamera, 2305, new byte[]{2, 0, 1, 0}, 4);
        waitFor(() -> window(1).findViewById(R.id.iv_dev_record) != null);
        device.callBackDataEx(core(1).PCamera, 2305, new byte[]{0, 0, 1, 0}, 4);
        waitFor(() -> window(1).findViewById(R.id.iv_dev_record) == null);
    }

    @Test
    public void theDemoDeviceIsAddedToTheAccountOnFirstRunOnly() throws Exception {
        logIn();
        // serverNode looks only at top-level nodes, so only a device node named Demo matches.
        waitFor(() -> serverNode("Demo") != null);
        DevItemInfo demo = serverNode("Demo");
        assertEquals("203.0.113.10", demo.address);
        assertEquals(10, demo.channelCount);
        // The node count after the first run; a second start must leave it the same.
        int nodes = ClientCore.getInstance().getNodeList().size();

        // The next start finds it there and adds no second one.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Idle, sleep, idle gives any add posted by the second start time to run before the count
        // is compared.
        idle(2);
        Thread.sleep(500);
        idle(1);
        assertEquals(nodes, ClientCore.getInstance().getNodeList().size());
    }

    @Test
    public void aTapOnADeviceInTheStripPlaysItsChannelsInTheWindows() throws Exception {
        logIn();
        waitFor(() -> serverNode("Demo") != null);
        // A second MainActivity; openMain points mainController, main and preview at it.
        openMain(Robolectric.buildActivity(MainActivity.class).setup()); // the next start lists Demo in the strip
        idle(1);
        HorizontalListView strip = preview.getView().findViewById(R.id.hlv_dev_list);
        waitFor(() -> strip.getChildCount() == 1);
        // A name height above zero shows the strip item was laid out.
        assertTrue(strip.getChildAt(0).findViewById(R.id.tv_dev_name).getHeight() > 0);

        tapAt(strip, strip.getChildAt(0).getWidth() / 2f, strip.getHeight() / 2f);
        idle(1);
        for (int window = 0; window < 4; window++) {
            int w = window;
            waitFor(() -> state(w) == 2);
        }
        // devices is keyed by window; window 3 playing channel 3 shows the channels fill the
        // windows in order.
        assertEquals(3, PreviewFragment.devices.get(3).iChNo);
    }

    @Test
    public void aFlingPagesTheFourWindowViewAndASwipeOrADragTheOneWindowView() throws Exception {
        // Six channels in the four-window view need two pages (6 / 4 rounded up).
        playDemo(0, 1, 2, 3, 4, 5);
        waitFor(() -> state(0) == 2);
        assertEquals(2, ((Integer) call(field(preview, "gridAdapter"), "getPageCount")).intValue());

        // A quick swipe to the left moves to page 1, which holds window 4.
        fling(-2000, 0);
        assertEquals(1, call(field(preview, "playGrid"), "getCurrentPage"));
        waitFor(() -> state(4) == 2);

        tap(R.id.bt_one); // window 4 alone; a quick swipe goes to window 3, a drag held still back to 4
        View grid = (View) field(preview, "playGrid");
        fling(2000, 0);
        // In one-window view each window is a page, so a right fling goes from page 4 to 3.
        assertEquals(3, call(grid, "getCurrentPage"));
        // scrolledTo steps the scroll animation until scrollX reaches 3 times the grid width.
        waitFor(() -> scrolledTo(grid, 3));
        Thread.sleep(250);
        // Held 400 ms before release, the leftward move is a drag; it must still settle on page 4.
        fling(-2000, 400);
        assertEquals(4, call(grid, "getCurrentPage"));
        waitFor(() -> state(4) == 2 && scrolledTo(grid, 4));
    }

    @Test
    public void dragOntoAnotherWindowSwapsThemAndOntoTheBandDeletesIt() throws Exception {
        playOffice("1234", 0, 1, 2, 3);
        waitFor(() -> shown(0) && shown(1));
        PlayerCore first = core(0);
        PlayerCore second = core(1);

        // After window 0 is dragged onto window 1 the two cores swap places, and window 0 now
        // plays channel 1.
        dragWindow((View) field(preview, "playGrid"), window(0), window(1));
        assertTrue(core(0) == second && core(1) == first);
        assertEquals(1, PreviewFragment.devices.get(0).iChNo);

        // A tap selects window 1, which now holds the first core; dragging it with no target drops
        // it on the band.
        tapWindow(window(1));
        dragWindow((View) field(preview, "playGrid"), window(1), null);
        // Window 1's entry is removed and its core ends in state 4.
        waitFor(() -> !PreviewFragment.devices.containsKey(1) && first.PlayCoreGetCameraPlayerState() == 4);
    }

    @Test
    public void aDoubleTapShowsThePlayingWindowAloneAndASecondBringsBackTheGrid() throws Exception {
        playOffice("1234", 0, 1, 2, 3);
        waitFor(() -> shown(1));

        doubleTap(window(1));
        assertEquals(1, windowNum());
        // The single-window view lands on page 1, the window that was tapped.
        assertEquals(1, call(field(preview, "playGrid"), "getCurrentPage"));
        // The other windows are stopped, so window 0 reaches state 4.
        waitFor(() -> shown(1) && state(0) == 4);

        doubleTap(window(1));
        assertEquals(4, windowNum());
        assertEquals(4, grid().getChildCount());
    }

    @Test
    public void closeAllStopsEveryWindowAndPlayAllStartsThemAgain() throws Exception {
        playOffice("1234", 0, 1);
        waitFor(() -> state(0) == 2 && state(1) == 2);

        PlayerCore first = core(0);
        // The fragment keeps one thumbnail task per window in this map.
        Map<Integer, TimerTask> thumbnails = (Map<Integer, TimerTask>) field(preview, "snapshotTasks");
        TimerTask thumbnail = thumbnails.get(0);
        tap(R.id.bt_all_close);
        // Close all stops window 0's core (state 4) and marks window 1's entry stopped.
        waitFor(() -> first.PlayCoreGetCameraPlayerState() == 4 && PreviewFragment.devices.get(1).isStop());
        Thread.sleep(500); // the menu takes one of the two buttons a second
        tap(R.id.bt_all_play);
        waitFor(() -> state(0) == 2 && state(1) == 2);
        // Play all must put a new task in the map, not keep the cancelled one.
        assertTrue("the thumbnail task is scheduled again", thumbnails.get(0) != null && thumbnails.get(0) != thumbnail);
    }

    @Test
    public void theThumbnailTaskOfAPlayingWindowSavesAPictureForTheDeviceList() throws Exception {
        playOffice("1234", 0);
        waitFor(() -> state(0) == 2);
        TimerTask thumbnail = ((Map<Integer, TimerTask>) field(preview, "snapshotTasks")).get(0);

        // The task is run directly instead of waiting for the timer.
        thumbnail.run(); // as the timer does 30 s after the window connects, then every 5 minutes
        File channel = new File((String) field(preview, "sdcardPath"),
                main.getString(R.string.app_name) + "/.channels/Office 1");
        waitFor(() -> files(channel, ".jpeg") == 1);
        // The saved file must decode as a bitmap.
        assertNotNull(BitmapFactory.decodeFile(channel.listFiles()[0].getPath()));
    }

    @Test
    public void aPreviewFromTheDeviceListStopsTheReplacedPreviewsPlayersAndEndsItsStopLoop() throws Exception {
        playOffice("1234", 0);
        waitFor(() -> state(0) == 2);
        PlayerCore playing = core(0);
        // The number of stop-loop threads before the jump; it must come back to this.
        int loops = stopLoops();

        ((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, 2, 2);
        idle(1);
        ListView rows = main.findViewById(R.id.devlist);
        int row = 0;
        while (!"Office".equals(((DeviceInfo) rows.getAdapter().getItem(row)).getDevicename())) row++;
        rows.performItemClick(rows.getChildAt(row), row, row);
        // The row tap starts AddDeviceActivity; follow builds it from the recorded intent.
        Intent opened = nextStarted();
        AddDeviceActivity device = (AddDeviceActivity) follow(opened);
        Thread.sleep(600); // the screen drops a tap within half a second of the last
        click(device, R.id.to_preview);
        // The device screen's result is handed to MainActivity as the system would after it
        // finishes.
        shadowOf(main).receiveResult(opened, shadowOf(device).getResultCode(), shadowOf(device).getResultIntent());
        idle(1);
        // The old fragment is detached (no activity) and its player ends in state 4.
        assertNull("the old preview is removed", preview.getActivity());
        waitFor(() -> playing.PlayCoreGetCameraPlayerState() == 4);

        PreviewFragment jumped = (PreviewFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Queueing a core on the new fragment proves its loop is draining; the thread count then
        // falling back to the baseline proves the old loop ended.
        jumped.enqueueStop(playing);
        waitFor(() -> ((Collection<?>) field(jumped, "stopQueue")).isEmpty()); // the new preview's loop runs
        waitFor(() -> stopLoops() == loops); // and the removed one's has ended
    }

    /** How many threads run a screen's stop loop now. */
    private static int stopLoops() {
        // Threads are counted by the stop-loop class name through the inherited threadsRunning.
        return threadsRunning(BaseWindowFragment.StopQueueTask.class.getName()).size();
    }

    // ---- the app's paths ----

    /** Logs in, adds Office with the given password and plays its channels. */
    private void playOffice(String password, int... channels) throws Exception {
        logIn();
        addDevice("Office", 8000, password, 4);
        play("Office", channels);
    }

    /** Adds a device on this machine to the account, as the device screens do. */
    private static void addDevice(String name, int port, String password, int channels) {
        // The device is added on the main-looper handler, so its callback lands on the main
        // thread; idle(1) runs it before the test goes on.
        ClientCore.getInstance().addDevice(name, 0, 1009, "", "127.0.0.1", port, "admin", password,
                channels, 2, new Handler(Looper.getMainLooper()));
        idle(1);
    }

    private void logIn() {
        // The account is registered before logging in so the login can succeed.
        ClientCore.getInstance().userRegister(USER, PASSWORD, "ann@example.com", new Handler(Looper.getMainLooper()));
        openMain(logInToMain(USER, PASSWORD));
    }

    /** Takes MainActivity, whose first tab is the preview. */
    private void openMain(ActivityController<MainActivity> controller) {
        mainController = controller;
        main = mainController.get();
        // Every fragment is checked; if more than one PreviewFragment were present, the last one
        // found would be kept.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreviewFragment) {
                preview = (PreviewFragment) fragment;
            }
        }
        assertNotNull(preview);
    }

    /** Logs in and plays the Demo device's channels, which the app adds on first run. */
    private void playDemo(int... channels) throws Exception {
        logIn();
        waitFor(() -> serverNode("Demo") != null);
        // The sleep and idle let the Demo add settle before the chooser lists the account's
        // devices.
        Thread.sleep(300);
        idle(1);
        play("Demo", channels);
    }

    /** Plays a device's channels chosen in the chooser that the title bar's device icon opens. */
    private void play(String device, int... channels) throws Exception {
        choose(main, R.id.iv_device, device, R.id.to_preview, channels);
        // Pausing and resuming runs MainActivity's resume path again after the chooser returns;
        // idle runs what that posts.
        mainController.pause().resume();
        idle(1);
    }

    /**
     * A quick swipe across the grid, held still for hold ms before the release (a drag, not a fling,
     * when held); a negative speed goes to the left.
     */
    private void fling(int velocity, int hold) {
        // Only the sign of velocity picks the direction. Negative moves from 80% to 20% of the
        // width, positive from 20% to 80%.
        View target = (View) field(preview, "playGrid");
        float y = target.getHeight() / 2f;
        float from = velocity < 0 ? target.getWidth() * 0.8f : target.getWidth() * 0.2f;
        float to = velocity < 0 ? target.getWidth() * 0.2f : target.getWidth() * 0.8f;
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        // Five moves 10 ms apart cover the distance in 50 ms.
        for (int i = 1; i <= 5; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 5, y, 0));
        }
        // The last move and the release are stamped 60 + hold ms after the down. With hold 400,
        // the finger sits still for 400 ms, so the release speed is near zero and the gesture
        // reads as a drag.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 + hold, MotionEvent.ACTION_MOVE, to, y, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 + hold, MotionEvent.ACTION_UP, to, y, 0));
        idle(1);
    }

    private void tapWindow(View window) throws InterruptedException {
        View target = (View) field(preview, "playGrid");
        // The tap is sent to the grid at the window's centre, since the grid handles the touches
        // for its cells.
        tapAt(target, centreX(window, target), centreY(window));
        idle(1);
        Thread.sleep(250);
    }

    /** A slow swipe to the right across a window, a little downwards, held for 300 ms before the release. */
    private void swipeRight(View window) throws InterruptedException {
        View target = (View) field(preview, "playGrid");
        // The swipe starts a quarter window width left of centre. Five moves of 20 px right and 2
        // px down, 100 ms apart, end 100 px right and 10 px down.
        float x = centreX(window, target) - window.getWidth() / 4f;
        float y = centreY(window);
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x + i * 20, y + i * 2, 0));
        }
        // The real sleep goes with the 900 ms release stamp, so the finger reads as held still
        // before lifting.
        Thread.sleep(300);
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x + 100, y + 10, 0));
        idle(0);
        Thread.sleep(250);
    }

    /** Two quick taps in the middle of a window, as the finger reaches the grid. */
    private void doubleTap(View window) throws InterruptedException {
        View target = (View) field(preview, "playGrid");
        doubleTapAt(target, centreX(window, target), centreY(window));
        idle(1);
        Thread.sleep(250);
    }

    /** Whether the grid's scroll has ended on the page (Robolectric draws nothing, so this steps the animation). */
    private static boolean scrolledTo(View grid, int page) {
        // Each call advances the grid's scroll animation one step. For example, page 3 on a 1080
        // px wide grid is reached at scrollX 3240.
        grid.computeScroll();
        return grid.getScrollX() == page * grid.getWidth();
    }

    /** A tap on a bottom menu button; the menu drops taps within half a second of the last. */
    private void tap(int id) throws InterruptedException {
        // 550 ms clears the 500 ms window in which the menu drops taps.
        Thread.sleep(550);
        View button = preview.getView().findViewById(id);
        button.performClick();
        idle(1);
    }

    // ---- looking ----

    private ViewGroup grid() {
        // The grid is the first child of gv_windows, with one child per window cell.
        return (ViewGroup) ((ViewGroup) preview.getView().findViewById(R.id.gv_windows)).getChildAt(0);
    }

    private int windowNum() {
        // getWindowNum is called on the fragment's private layoutHelper by reflection.
        Object helper = field(preview, "layoutHelper");
        return (Integer) call(helper, "getWindowNum");
    }

    private PlayerCore core(int window) {
        // Cores are keyed by window index; a window with no core gives null.
        return ((Map<Integer, PlayerCore>) field(preview, "cores")).get(window);
    }

    /** Playing, with the cell's connecting overlays gone (a tap in the middle reaches the grid). */
    private boolean shown(int window) {
        return state(window) == 2 && window(window).findViewById(R.id.adddeviceid) == null
                && window(window).findViewById(R.id.progressbarid) == null;
    }

    private int state(int window) {
        PlayerCore core = core(window);
        // Integer.MIN_VALUE stands for "no core" and matches none of the states compared in these
        // tests.
        return core == null ? Integer.MIN_VALUE : core.PlayCoreGetCameraPlayerState();
    }

    /**
     * Whether the window's core is stopped to be played again within a second, as a retry does
     * half a second after a failure shows. The main looper is not run meanwhile, so the core
     * stays stopped until the test looks.
     */
    private static boolean retried(PlayerCore core) throws InterruptedException {
        // 50 checks 20 ms apart give about one second.
        for (int i = 0; i < 50; i++) {
            if (core.PlayCoreGetCameraPlayerState() == 4) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The window's cell as the grid shows it. */
    private View window(int window) {
        // Cells come from the grid's getCellView, so the view checked is the one currently shown
        // for that window.
        return (View) call(field(preview, "playGrid"), "getCellView", window);
    }

    /** The window shown last, e.g. a popup. */
    private static View topWindow() {
        // The last root name is the window added most recently, such as a popup just opened.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
    }

    private static int files(File dir, String suffix) {
        // listFiles gives null when the folder does not exist yet; that counts as zero files.
        File[] files = dir.listFiles((d, name) -> name.endsWith(suffix));
        return files == null ? 0 : files.length;
    }

    /** The camera's pan, tilt, zoom, focus and iris as the stand-in keeps them. */
    private static double[] ptzPosition(PlayerCore core) throws Exception {
        Object channel = channel(core);
        // position is not public, so it is looked up as a declared method and made accessible.
        Method position = channel.getClass().getDeclaredMethod("position");
        position.setAccessible(true);
        return (double[]) position.invoke(channel);
    }

    /** The stand-in's simulated channel that a core plays. */
    private static Object channel(PlayerCore core) {
        // The simulated channel is the core's device's channel array, at the index held in the
        // core's channel field.
        Object[] channels = (Object[]) field(field(core, "device"), "channel");
        return channels[(Integer) field(core, "channel")];
    }

    private static DevItemInfo serverNode(String name) {
        for (DevItemInfo item : ClientCore.getInstance().getNodeList()) {
            if (item.parentNodeId == 0 && item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        // A static field, so it is read with a null instance.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static Object call(Object owner, String name, Object... args) {
        // Only public methods are searched, matched by name and argument count; the first match is
        // invoked, and any failure is rethrown as an AssertionError.
        for (Method method : owner.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(owner, args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }
}

