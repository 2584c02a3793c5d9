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
    /** Screen height. */
    public static int currentWindowIndex;
    /** Screen width. */
    public static int selectedIndex;
    public static int screenWidth;
    public static int screenHeight;
    /** Smaller side of a play window's picture. */
    public static int lastChannelIndex;
    /** Bottom of the play grid. */
    public static int lastPlaybackIndex;
    /** Last system UI visibility. */
    public static int retryCount;
    /** Highlighted side menu row. */
    public static int currentChannel;

    // ---- play windows ----
    public static PagePosition defaultPosition = new PagePosition(0, 0, 0);
    public static List<DeviceInfo> pendingDevices = new ArrayList<>();
    /** Timeline ticks an hour, 1, 2 or 12. */
    public static int ticksPerHour = 1;
    /** Folder of downloaded playback pictures. */
    public static String lastDeviceId;
    public static boolean hasPlaybackRight = true;
    /** Search time range last chosen (start and end text). */
    public static String currentDeviceId;
    public static String currentDeviceName;
    public static long lastTime;

    // ---- flags ----
    public static boolean isMuted;
    public static boolean isPlaying;
    /** Keeps the players' stop loop running. */
    public static boolean isDownloading;
    /** Keeps the alarm server connection loop running. */
    public static boolean isSearching;
    public static boolean isLoggedIn;
    public static boolean isTalking;
    public static boolean isCapturing;
    public static boolean isInitialized;
    public static boolean isNetworkAvailable;
    public static boolean isLocked;
    public static boolean isAlarmEnabled;
    public static boolean isConnected;
    public static boolean isUpdating;
    /** Cancels the update download. */
    public static boolean isRecordingVideo;
    public static boolean isPaused;
    public static boolean isSyncing;
    public static boolean mobileDataAllowed;
    public static boolean mobileWarningShown;
    public static boolean resumeRequested;
    public static boolean stopRequested;
    public static boolean previewCreated;
    public static boolean skipInit;
    public static boolean reloadPending;
    public static boolean playbackVisible;
}
