package app.config;

import app.play.model.DeviceInfo;
import app.play.model.PagePosition;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide settings and state the screens share. Nothing here is saved.
 */
public class AppConfig {

    // ---- server ----
    /** The cloud server the app talks to, until the user sets another. */
    public static String serverHost = "api.samplecloud.example";
    public static int serverPort = 443;
    /** The port an IP device is first shown with. */
    public static int localPort = 80;
    /** Status codes a LAN-search result may carry to be listed; empty lists every device. */
    public static String[] statusCodes = {};
    public static String defaultStatusCode;
    /** Broadcast sent when the device list has been loaded. */
    public static String deviceLoadAction = "com.tvviewer.eye.action.DEVICE_LOADED";
    public static List<DeviceInfo> deviceList = new ArrayList<>();

    // ---- screen (pixels) ----
    /** Screen height and width, swapped by the play screens to match their orientation. */
    public static int displayHeight;
    public static int displayWidth;
    public static int screenWidth;
    public static int screenHeight;
    /** Smaller side of a play window's picture. */
    public static int pictureSize;
    /** Bottom of the play grid. */
    public static int playGridBottom;
    public static int systemUiVisibility;
    /** Highlighted side menu row. */
    public static int selectedMenuRow;

    // ---- play windows ----
    public static PagePosition selectedPosition = new PagePosition(0, 0, 0);
    public static List<DeviceInfo> pendingDevices = new ArrayList<>();
    /** Timeline ticks an hour, 1, 2 or 12. */
    public static int ticksPerHour = 1;
    /** Folder of downloaded playback pictures. */
    public static String playbackPictureDir;
    public static boolean hasPlaybackRight = true;
    /** Search time range last chosen (start and end text). */
    public static String searchStartTime;
    public static String searchEndTime;
    public static long lastTime;

    // ---- flags ----
    /** Preview or playback is the tab shown. */
    public static boolean playTabShown;
    public static boolean mainCreated;
    /** Keeps the players' stop loop running. */
    public static boolean stopLoopRunning;
    /** Keeps the alarm server connection loop running. */
    public static boolean alarmLoopRunning;
    public static boolean guideFromSettings;
    public static boolean updateOnMobileRefused;
    public static boolean updateOnMobileAllowed;
    public static boolean sdkLogStarted;
    public static boolean modifyPasswordOpen;
    public static boolean cancelPassOpen;
    public static boolean passProtectOpen;
    public static boolean cloudStepOpened;
    public static boolean aboutOpened;
    /** Cancels the update download. */
    public static boolean updateStopped;
    public static boolean previewFromList;
    public static boolean alarmSettingOpened;
    public static boolean mobileDataAllowed;
    public static boolean mobileWarningShown;
    public static boolean resumeRequested;
    public static boolean stopRequested;
    public static boolean previewCreated;
    public static boolean skipInit;
    public static boolean reloadPending;
    public static boolean playbackVisible;
}
