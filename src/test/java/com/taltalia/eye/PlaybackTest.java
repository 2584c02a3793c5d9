/*
 * Robolectric tests that drive the app's playback screens the way a user reaches them, against
 * simulated devices. Most tests log in through loginToMain, open the Playback tab, and run search.
 * search fills in SelectChannelActivity and hands its result back to a stopped MainActivity in
 * lifecycle order. waitForPlayers then advances both the main looper and real time until the
 * players report the expected state. The lookup helpers read the fragment's private state (the
 * cores map, the scale panel's calendar and file list) by field name, so they need playback to be
 * set first. core() records every player it returns in started, and the @After method stops each
 * of them.
 */
package com.taltalia.eye;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Player.Core.PlayerCore;
import com.Player.web.response.DevItemInfo;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.activity.PlayVideoActivity;
import com.taltalia.eye.activity.SelectChannelActivity;
import com.taltalia.eye.fragment.AlarmFragment;
import com.taltalia.eye.fragment.PlaybackFragment;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.SdCardHelper;
import com.taltalia.eye.widget.ScalePanel;
import com.taltalia.eye.widget.playwindow.PagedDragDropGrid;
import com.tvviewer.eye.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import android.support.v4.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;
import app.config.AppConfig;
import app.play.model.DeviceInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from MainActivity's Playback tab (and the alarm list and media viewer) as the app
 * reaches it, against the simulated devices of stubs/devices.txt. Office
 * (127.0.0.1:8000) records 08:00-12:00 and 13:00-18:00 and takes pictures at 09:00:00 and 15:30:00.
 */
public class PlaybackTest extends AppTestCase {

    /**
     * The account is registered fresh in loginToMain and then used to log in through the login
     * screen.
     */
    private static final String USER = "pat";
    private static final String PASSWORD = "secret2";

    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * Set by openPlaybackTab or by the alarm path; every view and field lookup below reads from
     * it.
     */
    private PlaybackFragment playback;

    @Before
    public void playbackStartsInVideoMode() {
        // Reset before each test so the picture-mode tests' switch does not carry over into a
        // video test.
        PlaybackFragment.isPicMode = false; // a static of the app: a new process starts in video mode
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage
    }

    @After
    public void stopPlayers() {
        // The activity goes down through pause, stop and destroy first; any looked-up player still
        // running is stopped after.
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        // Only players that core() returned are here, so a player the test never looked up is not
        // stopped by this loop.
        for (PlayerCore core : started) {
            core.Stop();
        }
    }

    /**
     * Filled by core() without duplicates, so each player is stopped once at teardown.
     */
    private final List<PlayerCore> started = new ArrayList<>();

    @Test
    public void searchPlaysEachChosenChannelInItsWindowAndTheTimelineShowsThePosition() throws Exception {
        openPlaybackTab();
        // Channels 0, 1 and 2 of Office are searched across its whole recording day yesterday.
        search("Office", new int[]{0, 1, 2}, yesterday(8, 0), yesterday(18, 0));

        waitForPlayers(() -> playing(0) && playing(1) && playing(2));
        assertEquals("Office 1  " + main.getString(R.string.playing), label(0));
        assertEquals("Office 2  " + main.getString(R.string.playing), label(1));
        assertTrue(shownPicture(0));
        Calendar shown = timeline();
        // The timeline should start at the range's first recording. For example, a timeline at
        // 08:00:20 gives an offset of 20000 ms, which is inside the accepted first minute.
        long offset = shown.getTimeInMillis() - yesterday(8, 0).getTimeInMillis();
        assertTrue("timeline at " + shown.getTime(), offset >= 0 && offset < 60_000);
        // The scale panel holds the found file list while the selected window plays; nine entries
        // are expected for this search.
        assertEquals(9, ((List<?>) field(scalePanel(), "videoFiles")).size());

        // Window 0 tapped: closing window 1 on the band leaves it playing with its timeline; closing
        // window 0 clears the timeline, and window 2 then closes with no window selected.
        View grid = (View) field(playback, "playGrid");
        // Kept aside because core(0) reads the live map, which no longer holds the player once its
        // window closes.
        PlayerCore first = core(0);
        // The tap selects window 0, so its timeline stays shown when another window closes.
        tapAt(grid, centreX(cell(0), grid), centreY(cell(0)));
        idle(1);
        Thread.sleep(250);
        // A null target drags the cell onto the close band instead of onto another cell.
        dragWindow(grid, cell(1), null);
        waitForPlayers(() -> core(1) == null && "".equals(label(1)));
        // Closing an unselected window leaves the selected one's player and file list alone.
        assertTrue(playing(0) && !first.isStop);
        assertEquals(9, ((List<?>) field(scalePanel(), "videoFiles")).size());
        dragWindow(grid, cell(0), null);
        // Closing the selected window stops its player and empties the timeline's file list to
        // null.
        waitForPlayers(() -> first.isStop && field(scalePanel(), "videoFiles") == null);
        dragWindow(grid, cell(2), null);
        waitForPlayers(() -> core(2) == null && "".equals(label(2)));
    }

    @Test
    public void searchThatFindsNothingSaysSoAndLeavesTheWindowEmpty() throws Exception {
        openPlaybackTab();
        // Office 1 records all day but has no motion events: a motion search finds nothing.
        search("Office", new int[]{0}, yesterday(8, 0), yesterday(18, 0), R.id.cb_type2);

        // The no_result text is a format string filled with the channel name; the wait ends when
        // the latest toast matches it.
        waitForPlayers(() -> String.format(main.getString(R.string.no_result), "Office 1").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", label(0));
        // An empty window shows the add-device view again.
        assertNotNull(window(0).findViewById(R.id.adddeviceid));
        // Any of the three counts as no playback: no players at all, none for window 0, or a
        // stopped one.
        assertTrue(cores().isEmpty() || core(0) == null || core(0).isStop);
        // An empty channel array keeps the previous search's Office 1 chosen, and the first type
        // box makes the same range play.
        search("Office", new int[0], yesterday(8, 0), yesterday(18, 0), R.id.cb_type1);
        waitForPlayers(() -> playing(0));
    }

    @Test
    public void draggingTheTimelineSeeksTheSelectedWindowAndTheScaleButtonZooms() throws Exception {
        openPlaybackTab();
        search("Office", new int[]{0}, yesterday(8, 0), yesterday(18, 0));
        waitForPlayers(() -> playing(0));

        ScalePanel scale = scalePanel();
        // Density turns dp into pixels. For example, at density 1.5 a quarter hour is 22.5 px.
        float quarterHour = 15 * scale.getResources().getDisplayMetrics().density; // 60 dp is an hour
        drag(scale, quarterHour);
        // Play time is in milliseconds. 900000 ms is 15 minutes, and the bound of 960000 allows
        // under a minute of play after the seek.
        waitForPlayers(() -> core(0).GetCurrentPlayTime_Int() >= 900_000);
        assertTrue(core(0).GetCurrentPlayTime_Int() < 960_000);
        // The timeline follows the seek to 08:15.
        waitForPlayers(() -> timeline().get(Calendar.MINUTE) == 15);

        View zoom = playback.getView().findViewById(R.id.scaleAdjustBtn);
        zoom.performClick();
        // One press of the scale button moves the scale to 30-minute steps, which is two ticks per
        // hour.
        assertEquals("30" + main.getString(R.string.minute), ((TextView) zoom).getText().toString());
        assertEquals(2, AppConfig.ticksPerHour);
    }

    @Test
    public void controlsPauseResumeSnapshotAndStopAll() throws Exception {
        // Storage permissions are granted because the capture below writes a picture file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        openPlaybackTab();
        search("Office", new int[]{0}, yesterday(8, 0), yesterday(18, 0));
        waitForPlayers(() -> playing(0));
        PlayerCore core = core(0);
        // The screen paused and resumed at once (as a hide and show does): the state poller of the
        // resume goes on, alone.
        Set<Thread> before = pollers();
        // Exactly one state poller runs while the window plays.
        assertEquals(1, before.size());
        mainController.pause().resume();
        // After the pause and resume there is still exactly one poller, and it is a different
        // thread from the one before.
        waitForPlayers(() -> pollers().size() == 1 && Collections.disjoint(pollers(), before));

        press(R.id.menu_pause);
        waitForPlayers(() -> label(0).equals("Office 1  " + main.getString(R.string.pause)));
        // Over 600 ms of real time, a paused player's position must not move.
        int pausedAt = core.GetCurrentPlayTime_Int();
        Thread.sleep(600);
        assertEquals(pausedAt, core.GetCurrentPlayTime_Int());
        press(R.id.menu_pause);
        // Resuming must move the position past where it paused.
        waitForPlayers(() -> playing(0) && core.GetCurrentPlayTime_Int() > pausedAt);

        File images = appDir("image");
        int pictures = count(images);
        press(R.id.menu_capture);
        // The capture is counted right after the press with no wait, so the file must be written
        // by the time the click returns.
        assertEquals(pictures + 1, count(images));

        // The close button stops the player and then empties the window.
        press(R.id.menu_close);
        waitForPlayers(() -> core.isStop);
        waitForPlayers(() -> "".equals(label(0)) && window(0).findViewById(R.id.adddeviceid) != null);
    }

    @Test
    public void soundTurnsTheWindowsAudioOnAndOffAndDigitalZoomZoomsTheSelectedWindow() throws Exception {
        openPlaybackTab();
        search("Office", new int[]{0}, yesterday(8, 0), yesterday(18, 0));
        waitForPlayers(() -> playing(0));
        PlayerCore core = core(0);
        ImageView sound = playback.bottomMenuPanel.getView().findViewById(R.id.menu_sound);

        // The icon follows the audio, which turns on and off on a worker thread.
        press(R.id.menu_sound);
        // The drawable's resource id tells which icon is showing. The wait is needed because audio
        // switches on a worker thread.
        waitForPlayers(() -> !core.GetIsVoicePause()
                && shadowOf(sound.getDrawable()).getCreatedFromResId() == R.drawable.playback_btn_sound_pre);
        press(R.id.menu_sound);
        waitForPlayers(() -> core.GetIsVoicePause()
                && shadowOf(sound.getDrawable()).getCreatedFromResId() == R.drawable.selector_playback_btn_sound);

        press(R.id.menu_digitalZoom);
        assertTrue(playback.isDigitalZoomMode());
        // The window's first child is the view the picture is drawn into.
        ImageView picture = (ImageView) window(0).getChildAt(0);
        // Digital zoom hooks the zoom handler onto that same picture view.
        assertTrue(field(playback, "photoViewAttacher") != null && field(field(playback, "photoViewAttacher"), "imageView") == picture);
        float[] before = new float[9];
        picture.getImageMatrix().getValues(before);
        doubleTapAt(picture, 50, 50);
        float[] zoomed = new float[9];
        picture.getImageMatrix().getValues(zoomed);
        // Value 0 of an image matrix is its horizontal scale, so a double tap must double it.
        assertEquals(2 * before[0], zoomed[0], 0.01);
        press(R.id.menu_digitalZoom);
        assertFalse(playback.isDigitalZoomMode());
    }

    @Test
    public void pictureModeDownloadsThePicturesAndStepsThroughThem() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        openPlaybackTab();
        // This button switches the screen to picture mode before the search.
        playback.getView().findViewById(R.id.iv_pic_play).performClick();
        idle(0);
        search("Office", new int[]{0}, yesterday(8, 0), yesterday(18, 0));

        // In picture mode the label adds five spaces and then the picture's index out of the
        // total; Office takes two pictures in this range.
        String playing = "Office 1  " + main.getString(R.string.playing) + "     ";
        waitForPlayers(() -> label(0).equals(playing + "2/2"));
        assertTrue(shownPicture(0));
        File cache = new File(AppConfig.playbackPictureDir);
        // Both downloaded pictures sit in the playback picture folder.
        assertEquals(2, count(cache));

        String paused = "Office 1  " + main.getString(R.string.pause) + "     ";
        // Stepping backward pauses and shows the first picture; forward returns to the second,
        // still paused.
        press(R.id.menu_backward);
        waitForPlayers(() -> label(0).equals(paused + "1/2"));
        press(R.id.menu_forward);
        waitForPlayers(() -> label(0).equals(paused + "2/2"));

        press(R.id.menu_digitalZoom); // a pinch zooms the picture drawn
        ImageView picture = (ImageView) window(0).getChildAt(0);
        float[] before = new float[9];
        picture.getImageMatrix().getValues(before);
        pinch(picture, 100, 200);
        float[] zoomed = new float[9];
        picture.getImageMatrix().getValues(zoomed);
        // Only the growth of the horizontal scale is checked, not an exact factor.
        assertTrue("drawn larger", zoomed[0] > before[0]);

        // Stop all empties the window; a picture that the download thread hands over afterwards is dropped.
        String late = cache.list()[0].replace(".jpeg", "");
        press(R.id.menu_close);
        waitForPlayers(() -> "".equals(label(0)) && window(0).findViewById(R.id.adddeviceid) != null);
        // The message is built as the download hand-over for window 0: its position, file name and
        // picture index, sent to the screen's uiHandler.
        Message ready = Message.obtain((Handler) field(playback, "uiHandler"), 1110);
        ready.getData().putInt("position", 0);
        ready.getData().putString("fileName", late);
        ready.getData().putInt("index", 1);
        ready.sendToTarget();
        // Running the main looper delivers the late message; the window must still be empty
        // afterward.
        idle(0);
        assertEquals("", label(0));
        assertNotNull(window(0).findViewById(R.id.adddeviceid));
    }

    @Test
    public void theSearchScreenKeepsItsChoicesWhenAndroidMakesItAgain() throws Exception {
        openPlaybackTab();
        playback.getView().findViewById(R.id.iv_pic_play).performClick();
        idle(0);
        // The criteria screen is opened straight from picture mode, with no search run yet.
        playback.getView().findViewById(R.id.iv_device_playback).performClick();
        idle(0);
        SelectChannelActivity criteria = (SelectChannelActivity) follow(nextStarted());
        // Channel index 1 of Office is chosen, which the screen names Office 2.
        choose(criteria, R.id.rl_channel, "Office", R.id.iv_right, 1);

        // A rotation: the screen saves its state and a new one is made from it.
        Bundle state = new Bundle();
        // The activity's state is saved the way Android saves it before recreating it.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(criteria, state);
        // The new activity gets the same intent and is set up from the saved bundle.
        SelectChannelActivity again = Robolectric.buildActivity(SelectChannelActivity.class, criteria.getIntent())
                .setup(state).get();
        assertEquals(View.GONE, again.findViewById(R.id.rl_channel_type).getVisibility()); // picture mode: no types
        assertEquals("Office 2", ((TextView) again.findViewById(R.id.tv_channel_name)).getText().toString());
        click(again, R.id.rl_channel);
        assertTrue(nextStarted().getBooleanExtra("isFromPlayback", false)); // the chooser still returns to playback
        click(again, R.id.to_playback);
        // The rebuilt screen returns result code 200, and the channel chosen before the rotation
        // comes back in the result.
        assertEquals(200, shadowOf(again).getResultCode());
        Intent result = shadowOf(again).getResultIntent();
        assertEquals("Office 2", ((DeviceInfo) ((List<?>) result.getSerializableExtra("selectedDevices")).get(0)).getDevicename());
        assertEquals(255, result.getIntExtra("fileType", 0));
    }

    @Test
    public void alarmPlaysTheRecordingFromAMinuteBeforeTheAlarm() throws Exception {
        loginToMain();
        long alarmTime = yesterday(10, 0).getTimeInMillis();
        // An alarm is added on Office 2 at 10:00 yesterday, inside its 08:00 to 12:00 recording.
        ClientCore.getInstance().addAlarm(channelId("Office 2"), 2, alarmTime);
        ((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, 3, 3);
        idle(1);
        ListView alarms = shown(AlarmFragment.class).getView().findViewById(R.id.lv_alarm);
        // The adapter builds row 0's view, and clicking its select icon opens the dialog used
        // next.
        alarms.getAdapter().getView(0, null, alarms).findViewById(R.id.img_item_alarm_select).performClick();
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_dialog_alarm_playBackFrg).performClick();
        idle(1);
        playback = shown(PlaybackFragment.class);

        waitForPlayers(() -> playing(0));
        assertEquals("Office 2  " + main.getString(R.string.playing), label(0));
        // Playback should start one minute before the alarm, at 09:59:00, with up to 30 s of play
        // allowed past it.
        long offset = timeline().getTimeInMillis() - (alarmTime - 60_000);
        assertTrue("timeline at " + timeline().getTime(), offset >= 0 && offset < 30_000);
    }

    @Test
    public void localClipPlaysPausesSeeksAndShowsTheTime() throws Exception {
        // The clip is a properties file naming the recording's channel, colour, start and length.
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Properties recorded = new Properties();
        recorded.setProperty("name", "Office 1");
        recorded.setProperty("colour", "-16776961");
        recorded.setProperty("start", String.valueOf(yesterday(9, 0).getTimeInMillis()));
        // A length of 120000 ms is two minutes, which matches the 00:02:00 total checked below.
        recorded.setProperty("length", "120000");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            recorded.store(out, null);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class)
                .putExtra("path", clip.getPath()).putExtra("height", 400).putExtra("titleString", "clip.mp4");
        // setup runs the activity through create, start and resume with the path, height and title
        // extras.
        ActivityController<PlayVideoActivity> controller = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
        PlayVideoActivity video = controller.get();
        TextView time = video.findViewById(R.id.tv_status);
        SeekBar bar = video.findViewById(R.id.play_controller);
        try {
            assertEquals("00:02:00", ((TextView) video.findViewById(R.id.tv_total)).getText().toString());
            // The status time must reach 00:00:01 on its own, which shows the clip is playing.
            waitForPlayers(() -> "00:00:01".equals(time.getText().toString()));
            assertTrue(((ImageView) video.findViewById(R.id.iv_play)).getDrawable() instanceof BitmapDrawable);

            click(video, R.id.menu_pause);
            String pausedAt = time.getText().toString();
            // Time passes both in real time and on the looper, and the paused status must stay the
            // same.
            Thread.sleep(1200);
            idle(0);
            assertEquals(pausedAt, time.getText().toString());
            click(video, R.id.menu_pause);
            PlayerCore player = (PlayerCore) field(video, "player");
            // Sound starts on, so the first voice press pauses the audio.
            assertFalse(player.GetIsVoicePause()); // the icon starts as sound on
            click(video, R.id.menu_voice);
            assertTrue(player.GetIsVoicePause());

            seekBar(bar, 90);
            waitForPlayers(() -> time.getText().toString().startsWith("00:01:3"));
            // The progress is rounded down to tens, so any progress from 90 to 99 passes.
            assertEquals(90, bar.getProgress() / 10 * 10);
            seekBar(bar, 30);
            waitForPlayers(() -> time.getText().toString().startsWith("00:00:3"));
            // Seeking backward must not end the activity.
            assertFalse(video.isFinishing());
        } finally {
            // This activity is not kept in mainController, so it is torn down here, even when an
            // assertion fails.
            controller.pause().stop().destroy();
        }
    }

    // ---- the app's paths ----

    /** Logs in through the login screen to an account holding Office, as another phone added it. */
    private void loginToMain() {
        AppSettings.getInstance().setDemoAdded(true);
        // A main-looper handler receives the server replies, which this set-up does not read.
        Handler ignored = new Handler(Looper.getMainLooper());
        ClientCore server = ClientCore.getInstance();
        server.userRegister(USER, PASSWORD, USER + "@example.com", ignored);
        server.userLogin(USER, PASSWORD, ignored);
        // The device address and port match the Office device that the class comment describes.
        server.addDevice("Office", 0, 1009, "", "127.0.0.1", 8000, "admin", "1234", 4, 2, ignored);
        // Running the main looper lets the posted server replies arrive before the login screen is
        // used.
        idle(0);
        // The login then goes through the app's own login screen with the new account.
        mainController = logInToMain(USER, PASSWORD);
        main = mainController.get();
    }

    private void openPlaybackTab() {
        loginToMain();
        ((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, 1, 1);
        idle(1);
        playback = shown(PlaybackFragment.class);
    }

    /**
     * Opens the search criteria from the title bar, picks the channels (if any), the time range and
     * the record type's box (if given) and searches; MainActivity is stopped meanwhile and gets the
     * result as Android hands it back.
     */
    private void search(String device, int[] channels, Calendar from, Calendar to, int... type) throws Exception {
        playback.getView().findViewById(R.id.iv_device_playback).performClick();
        idle(0);
        // The intent the title-bar button started is taken so the same screen can be built from
        // it.
        Intent request = nextStarted();
        assertEquals(SelectChannelActivity.class.getName(), request.getComponent().getClassName());
        // MainActivity is paused and stopped, as it would be while another activity covers it.
        mainController.pause().stop();
        SelectChannelActivity criteria = (SelectChannelActivity) follow(request);

        if (channels.length > 0) { // else the last search's channels stay chosen
            choose(criteria, R.id.rl_channel, device, R.id.iv_right, channels);
        }
        // The times as the date and time pickers write them.
        ((TextView) criteria.findViewById(R.id.rb_starttime)).setText(CommonUtils.formatDate(from.getTime()));
        ((TextView) criteria.findViewById(R.id.rb_endtime)).setText(CommonUtils.formatDate(to.getTime()));
        // Each type box is reached by first opening the type row.
        for (int box : type) {
            click(criteria, R.id.rl_channel_type);
            click(criteria, box);
        }
        click(criteria, R.id.to_playback);
        // Searching must finish the criteria screen, or no result would come back.
        assertTrue(criteria.isFinishing());

        // Restart, then the result, then resume: Android delivers an activity result after the
        // activity starts again and before it resumes.
        mainController.restart();
        shadowOf(main).receiveResult(request, shadowOf(criteria).getResultCode(), shadowOf(criteria).getResultIntent());
        mainController.resume();
        idle(0);
    }

    /** Taps a button of the bottom panel (the panel drops a second tap within half a second). */
    private void press(int id) throws InterruptedException {
        // Waiting 600 ms keeps each press outside the panel's half-second drop window for a second
        // tap.
        Thread.sleep(600);
        View button = playback.bottomMenuPanel.getView().findViewById(id);
        button.performClick();
        idle(0);
    }

    /** Drags the timeline left by a distance (later in time), slowly, so it does not fling. */
    private static void drag(ScalePanel scale, float distance) {
        // The drag goes down at the centre, makes ten moves 200 ms apart that each cover a tenth
        // of the distance, then lifts 500 ms later. For example, a 30 px drag moves 3 px a step,
        // so the speed at release is close to zero.
        long t = SystemClock.uptimeMillis();
        float x = scale.getWidth() / 2f;
        float y = scale.getHeight() / 2f;
        scale.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            t += 200;
            scale.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - distance * step / 10, y, 0));
            // Drawing after each move runs the panel's draw code between touches, as a real screen
            // would.
            frame(scale);
        }
        t += 500;
        scale.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - distance, y, 0));
        idle(0);
    }

    /** The frame the screen draws between touch events. */
    private static void frame(View view) {
        // A bitmap needs sides of at least 1 px, and creating one with a zero side throws, so a
        // view that has not been laid out still draws.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
    }

    /** The user drags the seek bar's thumb to a second and lets go. */
    private static void seekBar(SeekBar bar, int second) throws Exception {
        // The seek bar's private listener is called directly. The progress value is given in
        // seconds and marked as coming from the user.
        SeekBar.OnSeekBarChangeListener listener = (SeekBar.OnSeekBarChangeListener) field(bar, "mOnSeekBarChangeListener");
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, second, true);
        listener.onStopTrackingTouch(bar);
        idle(0);
    }

    // ---- looking ----

    private <T extends Fragment> T shown(Class<T> type) {
        // Only a visible fragment matches, so a hidden tab of the same type is passed over.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The window's cell as the grid shows it now (the grid builds new cells on a layout change). */
    private ViewGroup cell(int index) {
        // The cell is fetched again on every call because the grid replaces its cells when the
        // layout changes.
        return (ViewGroup) ((PagedDragDropGrid) field(playback, "playGrid")).getCellView(index);
    }

    /** The layout in the window's cell that holds its picture. */
    private RelativeLayout window(int index) {
        return (RelativeLayout) cell(index).getChildAt(0);
    }

    private String label(int index) {
        TextView name = cell(index).findViewById(R.id.device_name);
        return name.getText().toString();
    }

    private boolean shownPicture(int index) {
        ImageView preview = window(index).findViewById(R.id.preview_image_id);
        // A picture counts as shown only if the view holds a bitmap drawable whose bitmap is
        // present.
        return preview.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) preview.getDrawable()).getBitmap() != null;
    }

    @SuppressWarnings("unchecked")
    private Map<Integer, PlayerCore> cores() {
        try {
            // The reflection failure is rethrown unchecked so this can be called inside the
            // BooleanSupplier lambdas.
            return (Map<Integer, PlayerCore>) field(playback, "cores");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private PlayerCore core(int index) {
        PlayerCore core = cores().get(index);
        // Every player seen is recorded so that teardown stops it.
        if (core != null && !started.contains(core)) {
            started.add(core);
        }
        return core;
    }

    /** The window's player shows a recorded file and the window says so. */
    private boolean playing(int index) {
        PlayerCore core = core(index);
        // All four must hold: player state 2, a file length above zero, a label ending in the
        // playing text, and a picture shown.
        return core != null && core.PlayCoreGetCameraPlayerState() == 2 && core.GetFileAllTime_Int() > 0
                && label(index).endsWith(main.getString(R.string.playing)) && shownPicture(index);
    }

    /** The threads that run a state poller of the screen now. */
    private static Set<Thread> pollers() {
        // The poller is a nested class, so its runtime name joins the outer class name with a
        // dollar sign.
        return threadsRunning(PlaybackFragment.class.getName() + "$StateThread");
    }

    private ScalePanel scalePanel() {
        return playback.getView().findViewById(R.id.scalePanel);
    }

    private Calendar timeline() {
        try {
            return (Calendar) field(scalePanel(), "calendar");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private File appDir(String name) {
        // The folder is the storage root, then the app's name, then the given subfolder.
        return new File(SdCardHelper.getInstance().getSdCardPath() + "/" + main.getString(R.string.app_name) + "/" + name);
    }

    private static int count(File dir) {
        String[] names = dir.list();
        // list returns null for a folder that does not exist, which counts as zero files.
        return names == null ? 0 : names.length;
    }

    private static String channelId(String name) {
        for (DevItemInfo node : ClientCore.getInstance().getNodeList()) {
            // Channels are matched by their exact name in the server's node list.
            if (name.equals(node.name)) {
                return node.deviceId;
            }
        }
        throw new AssertionError("no channel " + name);
    }

    private static Calendar yesterday(int hour, int minute) {
        // The result is worked out from the current time, and Calendar.add handles month ends. For
        // example, a run at 14:00 on the 1st gives the last day of the previous month at the given
        // time.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Lets the app's players and background work go on: up to 30 s, the app's clock moving too. */
    private static void waitForPlayers(BooleanSupplier done) throws InterruptedException {
        // There are at most 300 rounds, each moving the looper clock and real time forward by 100
        // ms each, for up to 30 s.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        idle(0);
        // The condition is checked one last time after idling, so a timeout fails here with a
        // plain assertion.
        assertTrue(done.getAsBoolean());
    }
}
