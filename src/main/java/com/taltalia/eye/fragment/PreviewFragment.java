/*
 * Runs the live camera preview as a paged grid of play windows. Each window is keyed by its
 * absolute position (page × windows per page + index) into the static devices map, the inherited
 * cores map and several per-window flag arrays. Device picks, strip taps, drags, page swipes and
 * window-count changes rewrite those maps and then call layoutHelper.changeWindowNum. The fragment
 * registers itself as layoutHelper's listener, and its onModeChanged, onLayoutChanged and
 * onEnabledChanged callbacks build cores, rebuild the grid adapter and post startPlay through
 * uiHandler. A background StatePollThread reports each visible core's state, frame rate and bit
 * rate to uiHandler, which redraws overlays, titles and speed and runs the mobile-data stop and
 * resume. PTZ gestures, digital zoom, talk, recording, alarm outputs and smart light act on the
 * selected window's core, send device calls off the UI thread and report back through uiHandler
 * messages.
 */
package com.taltalia.eye.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.AlarmOutputAdapter;
import app.adapter.DeviceCardAdapter;
import app.adapter.PlayAdapter;
import app.device.core.component.AppComponent;
import app.config.AppConfig;
import app.config.PlayerStates;
import app.config.PlayingState;
import app.config.SmartLightMode;
import app.config.ViewMode;
import db.DeviceDao;
import dispatch.CallbackHandler;
import app.device.core.error.RequestException;
import app.play.listener.RequestCallback;
import app.play.listener.SettingListener;
import app.play.listener.WindowStateListener;
import listener.ui.NoOpListener;
import listener.ui.ProgressDialogListener;
import app.play.model.DeviceInfo;
import app.play.model.LayoutHelper;
import app.play.model.PagePosition;

import com.Player.Core.PlayerCore;
import com.Player.Source.OnP2PDataListener;
import com.Player.Source.TDevNodeInfor;
import com.Player.web.response.ResponseCommon;
import com.Player.web.websocket.ClientCore;
import com.Player.web.websocket.Header;
import com.velvelix.mvpart.util.ActivityUtil;
import com.taltalia.eye.activity.DevicesListActivity;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.app.ActionRunnable;
import com.taltalia.eye.app.AndroidApplication;
import com.taltalia.eye.app.PlayerInitTask;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.DensityUtil;
import com.taltalia.eye.utils.DeviceCache;
import com.taltalia.eye.utils.DeviceManager;
import com.taltalia.eye.utils.FileUtils;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.utils.MessageUtils;
import com.taltalia.eye.utils.PageState;
import com.taltalia.eye.widget.CircleFlowIndicator;
import com.taltalia.eye.widget.HorizontalListView;
import com.taltalia.eye.image.MyImageView;
import com.taltalia.eye.widget.PTZView;
import com.taltalia.eye.widget.VerticalMenuLayout;
import com.taltalia.eye.widget.photoview.ZoomAttacher;
import com.taltalia.eye.widget.playwindow.DragDropGrid;
import com.taltalia.eye.widget.playwindow.ItemClickListener;
import com.taltalia.eye.widget.playwindow.PageChangedListener;
import com.taltalia.eye.widget.playwindow.PagedDragDropGrid;
import com.taltalia.eye.widget.playwindow.PlayCell;
import com.tvviewer.eye.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Per-window state lives in many maps keyed by absolute window position. Any code that moves a
 * device between windows must move every one of those entries together, as swapWindows does, or
 * icons, flags and snapshot tasks end up on the wrong window.
 */
public class PreviewFragment extends BaseWindowFragment implements WindowStateListener, SettingListener, View.OnClickListener {
    // Saved audio state per window: 0 = audio open, 1 = audio closed
    public static LinkedHashMap<Integer, Integer> restoreStates;
    /**
     * Device per absolute window position, kept static so it outlives the fragment's views.
     * saveState writes it to settings, and loadSavedState and restoreDevices can put a whole new
     * map in its place, so a reference held across those calls can go stale.
     */
    public static ConcurrentHashMap<Integer, DeviceInfo> devices = new ConcurrentHashMap<>();
    /**
     * Window count handed to layoutHelper in onCreateView. loadSavedState reads it from settings
     * and falls back to 4 when the stored value is below 1; saveState stores the live count back.
     */
    public static int defaultWindowCount = 4;
    /**
     * Set while playback is held back, by the mobile-data check in resumePreview or the
     * stopRequested branch of uiHandler, and persisted by saveState. While it is set, the next
     * device selection clears the old map first, updateWindowTitle labels ready windows as
     * stopped, and stopAll flags each stopped window in stoppingFlags. The resume branch of
     * uiHandler clears it.
     */
    public static boolean restoring = false;
    /**
     * Executor taken from AppComponent; reconnect queues its PreviewWaitTask here, while stops and
     * the state poller run on the inherited executor.
     */
    private ExecutorService playExecutor;
    private View devListLayout;
    private HorizontalListView devListView;
    private ProgressBar devProgress;
    private ImageView refreshDevView;
    private boolean pageSwitchDone;
    private boolean pageReady;
    private BottomMenuPanel bottomMenu;
    private Dialog alarmDialog;
    private GestureDetector gestureDetector;
    private Timer snapshotTimer;
    private ViewMode choiceMode;
    private LinearLayout secondMenuLayout;
    private View menuLayoutContainer;
    private VerticalMenuLayout verticalMenu;
    private List<byte[]> alarmOutputRaw;
    private List<PageState> alarmOutputs;
    /**
     * Init tasks indexed by absolute window position. Its 64 slots are why removePendingTasks
     * skips positions of 64 and up and onLayoutChanged caps the one-window page total at 64.
     */
    private PlayerInitTask[] playTasks = new PlayerInitTask[64];
    /**
     * Periodic thumbnail task per window position. scheduleSnapshot adds one only when the
     * position has none, swapWindows exchanges them along with the windows, deleteWindow cancels
     * one, and stopAll drops them all after cancelling the shared timer.
     */
    private LinkedHashMap<Integer, TimerTask> snapshotTasks = new LinkedHashMap<>();
    private int menuLayoutId = R.id.menu_layout_container;
    /**
     * onWindowClick ignores clicks on a window whose absolute position is at or past this bound.
     */
    private int maxPosition = Integer.MAX_VALUE;
    /**
     * Lets resumePreview skip one rebuild. onCreateView sets it so the first resume lays out the
     * grid. Clearing it makes the next resumePreview only set it again and return, which
     * onActivityResult relies on because it has already called changeWindowNum.
     */
    private boolean firstResume = false;
    /**
     * Set while a one-finger PTZ scroll is moving the camera. A finger-up in the touch listener,
     * or the grid's onRelease, sends command 0 and clears it.
     */
    private boolean ptzActive = false;
    /**
     * Windows per page of the multi-window view that was left on entering the one-window view.
     * onLayoutChanged uses it to size the one-window page total and syncWindowNum reports it. It
     * stays -1 until the first switch to one window.
     */
    public int windowsPerPage = -1;
    /**
     * A single Runnable handed to executor on every resumePreview. It loops until speedVisible
     * turns false, which onPause and onDestroyView do.
     */
    private StatePollThread statePoller = new StatePollThread();
    /**
     * Failure reports per window since the window last reached PLAYING. showConnectFailed counts
     * it up and updateWindowState deletes the entry on PLAYING.
     */
    private SparseIntArray retryCounts = new SparseIntArray();
    /**
     * Windows whose connecting state should read as stopping. deleteWindow sets it, and so does
     * stopAll while restoring. It is cleared when a device is placed or resumed in the window, and
     * it is swapped along with the window.
     */
    private SparseBooleanArray stoppingFlags = new SparseBooleanArray();
    /**
     * True only while handleDoubleTap runs, so that switchWindowNum, if reached during it, keeps
     * the core at the kept position playing while it stops the others.
     */
    private boolean doubleTapping = false;
    public byte[] lightOffRequest = new byte[20];
    public byte[] lightManualRequest = new byte[20];
    public byte[] lightAutoRequest = new byte[20];
    private SmartLightMode smartLightMode = SmartLightMode.SMARTLIGHT_OFF;
    /**
     * Last known smart-light mode per window: 0, 1 and 2 stand for off, manual and auto, in the
     * order used by querySmartLight and uiHandler case 3.
     */
    private SparseIntArray smartLightStates = new SparseIntArray();
    /**
     * Smart-light probe result per window: 0 not known yet, 1 supported, 2 not supported.
     * executeSmartLightCommand skips the probe call only when the result is known.
     */
    private SparseIntArray smartLightResults = new SparseIntArray();
    /**
     * When set, the next PLAYING report for selectedChannel makes uiHandler call refreshSmartLight
     * and clear the flag. Window clicks, swaps, page changes and play of the selected window set
     * it again.
     */
    public boolean refreshPending = true;
    public boolean smartLightBusy = false;
    private DeviceCardAdapter devListAdapter = null;
    private List<DeviceInfo> devList = new ArrayList<>();
    /**
     * Main dispatcher. The message codes used here are: 0 for one window's state report, 1 for
     * whether all polled windows are idle, 3 for the smart-light mode, 291 when stopAll has
     * finished, 837 to start playing, 1298 for an alarm change, and 1638 to refresh the mode. The
     * no-argument Handler takes the looper of the thread that builds the fragment, and every case
     * touches views.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    Bundle data = msg.getData();
                    // Smart light is read once per pending request, and only once the selected
                    // channel reports PLAYING, so the device query goes out on a connected window.
                    if (PlayingState.PLAYING == msg.arg1 && selectedChannel == msg.arg2 && refreshPending) {
                        refreshSmartLight();
                        refreshPending = false;
                    }
                    // Skipped while preparePlayerCores rebuilds cores or a drag is in progress, so
                    // reports do not redraw windows that are being moved.
                    if (!suppressUpdate) {
                        int position = msg.arg2;
                        updateWindowState(getActivity(), msg.arg1, position);
                        // Speed and voice state follow only the window that getRecordIndex returns
                        // for currentWindowIndex; the alarm icon and parent-device strip follow
                        // the reporting window.
                        int recordIndex = getRecordIndex(currentWindowIndex);
                        updateVoiceState(recordIndex);
                        updateAlarmIcon(position);
                        updateParentDevices(devices);
                        // A stop request keeps the device list but marks every device stopped and
                        // sets restoring, unless playback is already held back. The request flag
                        // is consumed either way.
                        if (AppConfig.stopRequested) {
                            if (!restoring) {
                                stopAll(true, false);
                                restoring = true;
                            }
                            AppConfig.stopRequested = false;
                        }
                        // Resume runs on a STOPPED report, and only when mobile data is now
                        // allowed and a resume was requested. It then clears both restoring and
                        // the request.
                        if (AppConfig.mobileDataAllowed && AppConfig.resumeRequested && restoring && msg.arg1 == PlayerStates.STOPPED) {
                            resumeAll();
                            restoring = false;
                            AppConfig.resumeRequested = false;
                        }
                        // A stopped window shows 0 fps and 0 kbps; otherwise the values the poller
                        // read from the core are shown.
                        if (position == recordIndex) {
                            if (msg.arg1 == PlayerStates.STOPPED) {
                                showSpeed(0, 0);
                            } else {
                                int fps = data.getInt("fps", 0);
                                int kbps = data.getInt("kbps", 0);
                                showSpeed(fps, kbps);
                            }
                        }
                    }
                    break;
                }
                case 1:
                    // msg.obj is the poller's allIdle flag: true sends visibility false to both
                    // bars, false sends true.
                    if ((Boolean) msg.obj) {
                        controlBar.onVisibilityChanged(false);
                        audioBar.onVisibilityChanged(false);
                    } else {
                        controlBar.onVisibilityChanged(true);
                        audioBar.onVisibilityChanged(true);
                    }
                    break;
                case 3:
                    // arg1 values 0, 1 and 2 select off, manual and auto; any other value leaves
                    // the control unchanged.
                    if (msg.arg1 == 0) {
                        controlBar.onSmartLightChanged(SmartLightMode.SMARTLIGHT_OFF, false);
                    } else if (msg.arg1 == 1) {
                        controlBar.onSmartLightChanged(SmartLightMode.SMARTLIGHT_MANUAL, false);
                    } else if (msg.arg1 == 2) {
                        controlBar.onSmartLightChanged(SmartLightMode.SMARTLIGHT_AUTO, false);
                    }
                    break;
                // Sent by stopAll's background loop after it has gone through every device.
                // Without canReplay the devices are forgotten. Unless isStop is set, the grid is
                // rebuilt on the same window: 4 windows, page 1, index 2 gives position 6.
                case 291: {
                    boolean canReplay = msg.getData().getBoolean("canReplay");
                    boolean isStop = msg.getData().getBoolean("isStop");
                    iconHolder.clear();
                    if (!canReplay) {
                        devices.clear();
                    }
                    Logger.debug("handler StopAllCompleted");
                    if (!isStop && isAdded()) {
                        int windowNum = layoutHelper.getWindowNum();
                        int offset = layoutHelper.getWindowNum() * currentPage;
                        layoutHelper.changeWindowNum(windowNum, currentWindowIndex + offset, true, false, -1);
                    }
                    break;
                }
                // Posted by onEnabledChanged and by the delayed page-change task to start the
                // cores of the visible page.
                case 837:
                    startPlay();
                    break;
                // Alarm report from the P2P callback: arg1 of 0 means closed and any other value
                // means opened, and arg2 is passed as the channel number for the window lookup.
                case 1298:
                    if (msg.arg1 == 0) {
                        onAlarmStateChanged((Long) msg.obj, msg.arg2, false);
                    } else {
                        onAlarmStateChanged((Long) msg.obj, msg.arg2, true);
                    }
                    break;
                // Lets the control bar match the current mode. onPause sends it outside Other
                // mode, and the poller sends it in PTZ or zoom mode while the current core is not
                // playing.
                case 1638:
                    controlBar.onWindowChanged(mode);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Set by preparePlayerCores and at drag start, so that uiHandler and the poller skip state
     * updates until the work or the drag ends.
     */
    private boolean suppressUpdate = false;
    /**
     * Absolute position shown in the one-window view, or -1 outside it. It is also the page index
     * there, since each page holds one window.
     */
    private int lastSinglePos = -1;
    /**
     * Page left by the last page change; startPlay and clearOffPageCores use it to tell which
     * cores belonged to that page.
     */
    private int previousPage;
    /**
     * Set when the window count changes in PTZ or zoom mode while the cores keep playing.
     * startPlay then only rebinds images and clears it, and while it is set onFullScreenChanged
     * updates the count displays.
     */
    private boolean windowNumChanged;
    /**
     * Set by chooseDevices. onStop then only ends recordings instead of stopping every stream, so
     * playback continues behind the device chooser.
     */
    private boolean chooserOpen;
    private boolean ptzViewShown;
    private String channelThumbPath;
    /**
     * Mode 1 fits the picture inside the window keeping its shape (FIT_CENTER) and mode 0
     * stretches it to fill (FIT_XY). getPreviewImage and the zoom attachers read it.
     */
    private int zoomMode;
    private SparseIntArray scaleModes = new SparseIntArray();
    /** The bottom menu's function row, set by BottomMenuPanel. */
    View controlPanel;

    private void loadDeviceListForDemo() {
        // The demo check runs only after DeviceCache.load reports back through the handler, so it
        // sees the loaded list.
        DeviceCache.load(getActivity(), false, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                checkDemoDevice();
            }
        });
    }

    private void loadSavedState() {
        // Both the restoring flag and the window count come from settings; a stored count below 1
        // falls back to 4.
        restoring = AppSettings.getInstance(getActivity()).isRestoring();
        defaultWindowCount = AppSettings.getInstance(getActivity()).getWindowCount();
        if (defaultWindowCount < 1) {
            defaultWindowCount = 4;
        }

        // A saved map replaces the static only when settings return one; otherwise whatever is
        // already in memory stays.
        Object viewStatesInfo = AppSettings.getInstance().readObject(AppSettings.getInstance().getAudioStatesKey());
        if (viewStatesInfo != null) {
            restoreStates = (LinkedHashMap<Integer, Integer>) viewStatesInfo;
        }

        Object devicesInfo = AppSettings.getInstance().readObject(AppSettings.getInstance().getDevicesKey());
        if (devicesInfo != null) {
            devices = (ConcurrentHashMap<Integer, DeviceInfo>) devicesInfo;
        }
    }

    private void initViews() {
        verticalMenu = (VerticalMenuLayout) rootView.findViewById(R.id.menu_vertical);
        // The vertical menu supplies audioBar and reports its menu events to this fragment.
        audioBar = verticalMenu.getOperationListener();
        verticalMenu.setOnMenuListener(this);
        topBar = (ViewGroup) rootView.findViewById(R.id.include_app_title);
        menuLayoutContainer = rootView.findViewById(menuLayoutId);
        // This first adapter is replaced by a new one each time onLayoutChanged rebuilds the grid.
        gridAdapter = new PlayAdapter(getActivity(), layoutHelper, playGrid, devices, iconHolder,
                this, true, 1);
        playGrid = (PagedDragDropGrid) rootView.findViewById(R.id.gv_windows);
        playGrid.setAdapter(gridAdapter);
        // The grid scrolls between pages only in Other mode; changeMode updates this on each mode
        // switch.
        playGrid.setScrollAble(isOtherMode());
        // Double taps, flings and PTZ scrolls on the grid go to PtzGestureListener, which the
        // touch listener below feeds.
        gestureDetector = new GestureDetector(getActivity(), new PtzGestureListener());
        playGrid.setGestureScanner(gestureDetector);
        flowIndicator = (CircleFlowIndicator) rootView.findViewById(R.id.indicator);

        devListLayout = rootView.findViewById(R.id.layout_dev_list);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) devListLayout.getLayoutParams();
        // The device strip under the grid gets a fixed height of 45 dp, converted to pixels for
        // this screen.
        params.height = DensityUtil.dip2px(getActivity(), 45.0F);
        devListLayout.setLayoutParams(params);
        devListView = (HorizontalListView) rootView.findViewById(R.id.hlv_dev_list);
        devListAdapter = new DeviceCardAdapter(devList, getActivity());
        devListView.setAdapter(devListAdapter);
        devProgress = (ProgressBar) rootView.findViewById(R.id.progress_dev);
        refreshDevView = (ImageView) rootView.findViewById(R.id.iv_refresh_dev);
    }

    private void refreshDeviceList() {
        // While the load runs, the strip shows only the progress bar. An error shows only the
        // refresh button, and success hands off to onDeviceListLoaded, which shows the list.
        DeviceManager.getInstance().loadDevices(new ProgressDialogListener() {
            @Override
            public void onError(Object result) {
                super.onError(result);
                devListView.setVisibility(View.GONE);
                devProgress.setVisibility(View.GONE);
                refreshDevView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStart() {
                super.onStart();
                devListView.setVisibility(View.GONE);
                refreshDevView.setVisibility(View.GONE);
                devProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(Object obj) {
                super.onSuccess(obj);
                onDeviceListLoaded();
            }
        }, getActivity(), true);
    }

    /**
     * Saves the audio state of each window, the device list and the window count.
     */
    private void saveState() {
        // Only windows with a core are saved. Windows flagged in voicePausedWindows are saved as 0
        // and the rest as 1, and play() turns a saved 0 back into the flag.
        restoreStates = new LinkedHashMap<>();
        for (Integer pcPos : cores.keySet()) {
            if (voicePausedWindows.get(pcPos)) {
                restoreStates.put(pcPos, 0);
                continue;
            }
            restoreStates.put(pcPos, 1);
        }
        AppSettings.getInstance(getActivity()).saveAudioStates(AppSettings.getInstance(getActivity()).serialize(restoreStates));
        // The in-memory map is emptied once it has been serialized, so play() has nothing to apply
        // until loadSavedState reads it back.
        restoreStates.clear();
        AppSettings.getInstance(getActivity()).saveDevices(AppSettings.getInstance(getActivity()).serialize(devices));
        AppSettings.getInstance(getActivity()).setRestoring(restoring);
        // The live window count is stored rather than the default, so the next create opens with
        // the same layout.
        AppSettings.getInstance(getActivity()).saveWindowCount(layoutHelper.getWindowNum());
    }

    private void startPlay() {
        // Runs on message 837. In SINGLE choice mode only the chosen window is started, and then
        // every core's image view is rebound; otherwise each core up to the end of the current
        // page is examined. The mode goes back to MULTIPLE at the end and on the early return.
        Logger.debug("startPlay mChoiceMode=" + choiceMode);
        if (ViewMode.SINGLE == choiceMode) {
            int pcPos = toRecordIndex(currentWindowIndex, false);
            DeviceInfo deviceInfo = devices.get(pcPos);
            // Without a device there is nothing to play, so the mode goes back to MULTIPLE at
            // once.
            if (deviceInfo == null) {
                choiceMode = ViewMode.MULTIPLE;
                return;
            }
            PlayerCore pc = cores.get(pcPos);
            if (pc == null) {
                pc = new PlayerCore(getActivity());
                cores.put(pcPos, pc);
            }
            updateControlState(pcPos, deviceInfo);
            play(pcPos, pc, deviceInfo, false);

            for (Integer pos : cores.keySet()) {
                getPreviewImage(pos);
            }
        } else {
            for (Integer pcPos : cores.keySet()) {
                DeviceInfo deviceInfo = devices.get(pcPos);
                updateControlState(pcPos, deviceInfo);
                PlayerCore pc = cores.get(pcPos);
                // Cores past the end of the current page are left alone: with 4 windows on page 1,
                // only positions below 8 are handled.
                if (pc != null && pcPos < layoutHelper.getWindowNum() * (currentPage + 1)) {
                    // A core whose device is stopped, or that already has a device number, is not
                    // simply replayed. One still playing its own device, or any such core after a
                    // window-count change, only has its image view rebound. A stopped device's
                    // core is stopped. A core with a device number that is not playing is
                    // reconnected when it lies in the page range. All other cores fall through to
                    // play().
                    if (deviceInfo != null && deviceInfo.isStop() || !TextUtils.isEmpty(pc.DeviceNo)) {
                        if (pc.PlayCoreGetCameraPlayerState() == PlayingState.PLAYING && deviceInfo != null
                                && deviceInfo.getPlaynode().connecParams.equals(pc.DeviceNo) || windowNumChanged) {
                            getPreviewImage(pcPos);
                            continue;
                        }
                        // the device has been stopped
                        if (deviceInfo != null && deviceInfo.isStop()) {
                            stopCore(pc);
                            continue;
                        }
                        if (!TextUtils.isEmpty(pc.DeviceNo)) {
                            int windowNum = layoutHelper.getWindowNum();
                            int page = currentPage;
                            int endPos = (page + 1) * windowNum;
                            if (page < previousPage) {
                                endPos = previousPage * windowNum;
                            }
                            if (pcPos >= currentPage * windowNum && pcPos < endPos) {
                                reconnect(pcPos, uiHandler, pc, deviceInfo);
                            }
                        }
                        continue;
                    }
                    play(pcPos, pc, deviceInfo, false);
                }
            }
            // The rebind-only pass after a window-count change happens once, then normal replay
            // rules apply again.
            windowNumChanged = false;
        }
        choiceMode = ViewMode.MULTIPLE;
    }

    private void onDeviceListLoaded() {
        // The cached device list replaces the strip's contents, and the card of the selected
        // window's parent device is highlighted.
        refreshDevView.setVisibility(View.GONE);
        devProgress.setVisibility(View.GONE);
        devListView.setVisibility(View.VISIBLE);
        devList.clear();
        devList.addAll(DeviceCache.devices);
        selectParentDevice(devices.get(AppConfig.selectedPosition.id));
    }

    /**
     * Drops channels whose parent device is gone, then takes the devices passed in the arguments.
     */
    private void restoreDevices() {
        // Keys are sorted, then every channel with a parent id is kept only if three things hold:
        // its parent is still in deviceMap, the parent appears by name in DeviceCache.devices,
        // and the parent still lists the channel as a child. Devices without a parent id are
        // always kept.
        Integer[] keys = new Integer[devices.keySet().size()];
        devices.keySet().toArray(keys);
        Arrays.sort(keys);
        boolean removed = false;
        for (Integer key : keys) {
            DeviceInfo deviceInfo = devices.get(key);
            if (deviceInfo != null && deviceInfo.getParentDevId() != null) {
                DeviceInfo parent = AndroidApplication.deviceMap.get(deviceInfo.getParentDevId());
                if (parent != null) {
                    boolean found = false;
                    for (int i = 0; i < DeviceCache.devices.size(); i++) {
                        if (parent.getDevicename().equals(DeviceCache.devices.get(i).getDevicename())
                                && parent.getChild().contains(deviceInfo)) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        continue;
                    }
                    devices.remove(key);
                } else {
                    devices.remove(key);
                }
                removed = true;
            }
        }
        // Removals leave gaps, so the remaining devices are renumbered from 0 in the map's
        // iteration order: keys 0, 2 and 5 with 2 removed become 0 and 1.
        if (removed) {
            ConcurrentHashMap<Integer, DeviceInfo> compacted = new ConcurrentHashMap<>();
            for (Integer key : devices.keySet()) {
                compacted.put(compacted.size(), devices.get(key));
            }
            devices = compacted;
        }
        // A device list passed as the devicelist argument replaces every window: device i goes to
        // window i with its stop flag cleared, a core is created for each index, and any held-back
        // state ends. The arguments are cleared afterwards, so a later resume does not apply them
        // again.
        Bundle arguments = getArguments();
        if (arguments != null) {
            List<DeviceInfo> deviceList = (List<DeviceInfo>) arguments.getSerializable("devicelist");
            if (deviceList != null) {
                restoring = false;
                for (int i = 0; i < deviceList.size(); i++) {
                    if (i == 0) {
                        devices.clear();
                    }
                    DeviceInfo deviceInfo = deviceList.get(i);
                    if (deviceInfo != null) {
                        deviceInfo.setStop(false);
                        devices.put(i, deviceInfo);
                    }
                    cores = iconHolder.getCores();
                    if (cores.get(i) == null) {
                        cores.put(i, new PlayerCore(getActivity()));
                    }
                }
            }
        }
        if (arguments != null) {
            arguments.clear();
        }
    }

    private void removePendingTasks(int windowNum) {
        // Cancels queued init tasks on the current page: with 4 windows on page 2 those are
        // positions 8 to 11. Positions of 64 and up have no slot in playTasks.
        for (int i = 0; i < windowNum; i++) {
            int position = currentPage * windowNum + i;
            if (position < 64) {
                PlayerInitTask task = playTasks[position];
                if (task != null && task.running) {
                    Log.d("removeCallbacks", "removeCallbacks:" + (currentPage * windowNum + i));
                    iconHolder.handler.removeCallbacks(task);
                    task.running = false;
                }
            }
        }
    }

    private void playDeviceGroup(int position) {
        // Choosing a parent device from the strip replaces every window. Audio flags, smart-light
        // state and the device map are reset first, even when the child lookup below fails.
        voicePausedWindows.clear();
        smartLightStates.clear();
        smartLightResults.clear();
        devices.clear();
        restoring = false;
        DeviceInfo deviceInfo = devList.get(position);
        if (deviceInfo == null) {
            return;
        }
        List<DeviceInfo> channels = null;
        // A request failure is only printed; channels stays null and the windows stay empty.
        try {
            channels = DeviceManager.getInstance().getChildDevices(deviceInfo, null, null,
                    null);
        } catch (RequestException e) {
            e.printStackTrace();
        }
        // Channel i goes to window i with its stop and stopping flags cleared and its info
        // refreshed. Alarm marks that no longer match a playing core are dropped, and the grid is
        // rebuilt from window 0.
        if (channels != null && channels.size() > 0) {
            firstResume = false;
            for (int i = 0; i < channels.size(); i++) {
                DeviceInfo channel = channels.get(i);
                if (channel != null) {
                    channel.setStop(false);
                    DeviceManager.getInstance().refreshDeviceInfo(channel);
                    devices.put(i, channel);
                    if (stoppingFlags.get(i)) {
                        stoppingFlags.put(i, false);
                    }
                }
            }
            clearStaleAlarms();
            layoutHelper.changeWindowNum(layoutHelper.getWindowNum(), 0, true, true, -1);
            controlBar.onVisibilityChanged(true);
        }
    }

    public void resumeAll() {
        // Restarts the current page after a hold. Every device's stop flag is cleared first, then
        // each core on the page that is not already playing is played again and the control state
        // is updated.
        cores = iconHolder.getCores();
        if (cores == null) {
            return;
        }
        for (Integer key : devices.keySet()) {
            DeviceInfo deviceInfo = devices.get(key);
            if (deviceInfo != null) {
                deviceInfo.setStop(false);
            }
        }
        // Only positions from page × windows up to (page + 1) × windows are resumed: with 4
        // windows on page 1 those are 4 to 7.
        int windowNum = layoutHelper.getWindowNum();
        int page = currentPage;
        int endPos = (page + 1) * windowNum;
        int startPos = page * windowNum;
        for (Integer pcPos : cores.keySet()) {
            if (pcPos < endPos && pcPos >= startPos) {
                PlayerCore pc = cores.get(pcPos);
                if (pc == null || pc.PlayCoreGetCameraPlayerState() == PlayingState.PLAYING) {
                    continue;
                }
                DeviceInfo deviceInfo = devices.get(pcPos);
                if (deviceInfo != null) {
                    if (!TextUtils.isEmpty(pc.DeviceNo)) {
                        stoppingFlags.put(pcPos, false);
                        play(pcPos, pc, deviceInfo, false);
                        pc.CloseAudio();
                        voicePausedWindows.put(pcPos, false);
                    } else {
                        stoppingFlags.put(pcPos, false);
                        play(pcPos, pc, deviceInfo, false);
                    }
                } else {
                    Logger.info("device=null");
                }
                updateControlState(pcPos, deviceInfo);
            }
        }
    }

    public void updateStreamButton() {
        // The stream button shows the selected window's stored preview stream, or stream 1 when
        // the window is empty.
        int pcPos = AppConfig.selectedPosition.id;
        ConcurrentHashMap<Integer, DeviceInfo> map = devices;
        if (map != null) {
            DeviceInfo deviceInfo = map.get(pcPos);
            if (deviceInfo != null) {
                controlBar.onStreamChanged(deviceInfo.previewStream);
            } else {
                controlBar.onStreamChanged(1);
            }
        }
    }

    public void queryAlarmOutputs() {
        // Asks the selected window's device, through custom call 1952 with a one-byte request,
        // whether it has alarm outputs. When it does, loadAlarmOutputs goes on with the same
        // handler; otherwise the handler gets -1.
        int pcPos = AppConfig.selectedPosition.id;
        final byte[] request = new byte[1];
        // Nothing happens when there are no devices or cores, or when the selected window has no
        // core.
        if (!devices.isEmpty() && !cores.isEmpty()) {
            final PlayerCore pc = cores.get(pcPos);
            if (pc != null) {
                final Handler handler = new CallbackHandler(new ProgressDialogListener(getActivity()));
                handler.sendEmptyMessage(0);
                BaseWindowFragment.callCustomFuncAsync(pc, 1952, request, new ProgressDialogListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        byte[] result = (byte[]) obj;
                        boolean supported;
                        if (result != null) {
                            // bit 1 marks alarm output support
                            supported = (result[0] >> 1 & 1) == 1;
                        } else {
                            supported = false;
                        }
                        if (supported) {
                            loadAlarmOutputs(pc, request, handler);
                        } else {
                            MessageUtils.send(handler, -1);
                        }
                    }
                });
            }
        }
    }

    public void switchStreamType() {
        // Cycles the selected core's stream type 0 → 1 → 2 → 0; any other type is passed through
        // unchanged. A core that returns no channel info shows the failure toast.
        int pcPos = AppConfig.selectedPosition.id;
        PlayerCore pc = cores.get(pcPos);
        if (pc != null) {
            TDevNodeInfor info = pc.CameraQueryChInfo();
            if (info != null) {
                int streamtype = info.streamtype;
                if (streamtype == 0) {
                    streamtype = 1;
                } else if (streamtype == 1) {
                    streamtype = 2;
                } else if (streamtype == 2) {
                    streamtype = 0;
                }
                switchStream(pc, info.iChNo, streamtype, pcPos);
            } else {
                showToastOnUiThread(getString(R.string.modify_fail));
            }
        }
    }

    public void clearStaleAlarms() {
        // An alarm mark is dropped where the window has no core, is not playing, has no device, or
        // plays a device number other than its device's connection string.
        for (int i = 0; i < markedDevWindows.size(); i++) {
            int pos = markedDevWindows.keyAt(i);
            DeviceInfo deviceInfo = devices.get(pos);
            PlayerCore pc = cores.get(pos);
            if ((pc == null || pc.PlayCoreGetCameraPlayerState() != PlayingState.PLAYING || deviceInfo == null
                    || !deviceInfo.getPlaynode().connecParams.equals(pc.DeviceNo)) && markedDevWindows.valueAt(i)) {
                unmarkDevRecord(pos);
            }
        }
    }

    public void scrollToFirstPage() {
        // Jumps to page 0; chooseDevices does this before a multi-device pick.
        currentPage = 0;
        playGrid.requestPage(currentPage);
    }

    public void refreshSmartLight() {
        // Smart light is probed only when the selected window holds a real device rather than a
        // directory node; otherwise the control shows off.
        if (!devices.isEmpty()) {
            DeviceInfo devInfo = devices.get(selectedChannel);
            if (devInfo != null && isRealDevice()) {
                sendSmartLightCommand(1952, new byte[1]);
            } else {
                controlBar.onSmartLightChanged(SmartLightMode.SMARTLIGHT_OFF, false);
            }
        } else {
            controlBar.onSmartLightChanged(SmartLightMode.SMARTLIGHT_OFF, false);
        }
    }

    public void stopAllRecording() {
        // Ends each recording core, waiting 200 ms between cores after the first, then removes the
        // record icons, shows the video folder and clears the list. The toast and the control
        // reset run only when at least one core was listed.
        if (recordingCores.size() > 0) {
            for (int i = 0; i < recordingCores.size(); i++) {
                int pos = recordingCores.keyAt(i);
                PlayerCore pc = recordingCores.get(pos);
                if (pc != null && pc.GetIsSnapVideo()) {
                    if (i > 0) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    pc.SetSnapVideo(false);
                    removeRecordIcon(toRecordIndex(pos, true));
                }
            }
            showToast(formatString(getString(R.string.end_record), videoDir));
            controlBar.onRecordChanged(false);
            recordingCores.clear();
        }
    }

    public void capture() {
        // The permission callback uses currentCore as it is when permission comes back, not the
        // core checked here.
        PlayerCore pc = currentCore;
        // Capture needs GetPlayerState() == 1 and storage permission; the picture goes to
        // imageDir.
        if (pc != null && pc.GetPlayerState() == 1) {
            ActivityUtil.requestStorage(getActivity(), new ActivityUtil.Callback(getActivity()) {
                @Override
                public void onGranted() {
                    currentCore.SetAlbumPath(imageDir);
                    currentCore.SetSnapPicture(true);
                    showToast(formatString(getString(R.string.pic_saved), imageDir));
                }
            });
        }
    }

    /**
     * Only the chooser, request 100, is handled. Result 200 replaces every window with the chosen
     * list, device i in window i; result 201 puts one device into the current window. For any
     * result of that request the audio and smart-light flags are cleared, and chooserOpen is
     * always reset.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        chooserOpen = false;
        if (requestCode == 100) {
            voicePausedWindows.clear();
            smartLightStates.clear();
            smartLightResults.clear();
            if (resultCode == 200) {
                if (data != null) {
                    devices.clear();
                    restoring = false;
                    List<DeviceInfo> selected = (List<DeviceInfo>) data.getSerializableExtra("selectedDevices");
                    // Clearing firstResume makes the resume that follows skip its own rebuild,
                    // because changeWindowNum below already does it.
                    firstResume = false;
                    for (int i = 0; i < selected.size(); i++) {
                        DeviceInfo deviceInfo = selected.get(i);
                        DeviceManager.getInstance().refreshDeviceInfo(deviceInfo);
                        devices.put(i, deviceInfo);
                        if (stoppingFlags.get(i)) {
                            stoppingFlags.put(i, false);
                        }
                    }
                    clearStaleAlarms();
                    layoutHelper.changeWindowNum(layoutHelper.getWindowNum(), 0, true, true, -1);
                }
            } else if (resultCode == 201) {
                List<DeviceInfo> selected = (List<DeviceInfo>) data.getSerializableExtra("selectedDevices");
                DeviceInfo deviceInfo = selected.get(0);
                DeviceManager.getInstance().refreshDeviceInfo(deviceInfo);
                if (restoring) {
                    devices.clear();
                    restoring = false;
                }
                // In the one-window view the target is lastSinglePos; otherwise it is page ×
                // windows + index, so index 3 on page 2 with 4 windows is 11.
                int position = layoutHelper.getWindowNum() == 1 ? lastSinglePos
                        : currentWindowIndex + currentPage * layoutHelper.getWindowNum();
                if (stoppingFlags.get(position)) {
                    stoppingFlags.put(position, false);
                }
                // A device already shown in another window is swapped into the target rather than
                // shown twice.
                if (devices.contains(deviceInfo)) {
                    int itemPos = 0;
                    for (Integer key : devices.keySet()) {
                        if (devices.get(key).equals(deviceInfo)) {
                            itemPos = key;
                            break;
                        }
                    }
                    swapWindows(itemPos, position);
                } else {
                    devices.put(position, deviceInfo);
                }
                Logger.debug("device list.size = " + devices.size() + ";currentPage=" + currentPage + ";position=" + position);
                firstResume = false;
                unmarkDevRecord(position);
                // Passes the adapter's current page count as pageSize to the layout change.
                layoutHelper.changeWindowNum(layoutHelper.getWindowNum(), position, true, true, gridAdapter.getPageCount());
            }
            controlBar.onVisibilityChanged(true);
        }
    }

    @Override
    public void onClick(View v) {
        // The main activity is looked up lazily. The device icon opens the chooser in MULTIPLE
        // mode and the menu icon toggles the activity's menu.
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        if (v == deviceIcon) {
            chooseDevices(ViewMode.MULTIPLE);
        } else if (v == menuIcon) {
            mainActivity.toggleMenu();
        }
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("preview create");
        AppConfig.previewCreated = true;
        firstResume = true;
        // When skipInit is set, the demo check and the settings load are skipped once and the flag
        // is consumed.
        if (!AppConfig.skipInit) {
            if (AppSettings.getInstance(getActivity()).shouldAddDemo()) {
                loadDeviceListForDemo();
            }
            loadSavedState();
        } else {
            AppConfig.skipInit = false;
        }

        playExecutor = AppComponent.getInstance().getPlayExecutor();
        rootView = inflater.inflate(R.layout.fragment_preview, null);
        ViewGroup parentView = (ViewGroup) rootView.getParent();
        if (null != parentView) {
            parentView.removeView(rootView);
        }
        setupTitleBar(rootView, getString(R.string.real_preview_menu), 3);
        // Icons and cores from an earlier view are dropped. A new LayoutHelper is then built with
        // this fragment as its listener and the saved or default window count.
        iconHolder.clear();
        layoutHelper = new LayoutHelper();
        layoutHelper.setListener(this);
        layoutHelper.setWindowNum(defaultWindowCount);
        initViews();
        initListeners();
        // fills the device strip under the grid
        refreshDeviceList();

        // Bottom menu
        bottomMenu = new BottomMenuPanel();
        // The bottom menu panel is added as a child fragment inside the menu container.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(menuLayoutId, bottomMenu);
        transaction.commit();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing speedVisible ends the StatePollThread loop; the device database is closed along
        // with the view.
        speedVisible = false;
        firstResume = false;
        DeviceDao.getInstance(getActivity().getApplicationContext()).close();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding acts as a pause followed by a full stop that keeps the device list and leaves
        // stop flags alone; showing again goes through onResume.
        if (hidden) {
            onPause();
            stopAll(true, true);
        } else {
            onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing ends the state poller and saves window state. Outside Other mode it also resyncs
        // the control bar with the mode.
        speedVisible = false;
        saveState();
        if (!isOtherMode()) {
            uiHandler.sendEmptyMessage(1638);
        }
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onResume() {
        super.onResume();
        // Nothing runs while the fragment is hidden; onHiddenChanged calls onResume again when it
        // is shown.
        if (isHidden()) {
            return;
        }
        // Without a pending reload, the map is checked and the preview resumes at once. With one,
        // a non-empty map first needs the application's device map. If that map is empty, the
        // cache is loaded behind a progress dialog and the restore runs from its callback.
        if (!AppConfig.reloadPending) {
            restoreDevices();
            resumePreview();
        } else {
            if (devices.size() > 0) {
                Map<String, DeviceInfo> infoList = AndroidApplication.deviceMap;
                if (infoList == null || infoList.size() <= 0) {
                    final RequestCallback dialogListener = new ProgressDialogListener(getActivity());
                    dialogListener.onStart();
                    DeviceCache.load(getActivity(), false, new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            restoreDevices();
                            resumePreview();
                            dialogListener.onSuccess(null);
                        }
                    });
                } else {
                    restoreDevices();
                    resumePreview();
                }
            } else {
                resumePreview();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // While the chooser is open only recordings end, so streams continue behind it. Otherwise
        // every core stops, the list is kept, stop flags are left unchanged and the screen may
        // sleep again.
        if (chooserOpen) {
            stopAllRecording();
            chooserOpen = false;
        } else {
            stopAll(true, true);
            chooserOpen = false;

            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void checkDemoDevice() {
        // Keeps one demo device in the user's list. When the cache has devices and the demo was
        // added before, each device named Demo whose address differs from the fixed one gets its
        // fixed connection fields back and has its channels re-added. Otherwise a new demo device
        // is added.
        if (DeviceCache.devices.size() != 0 && AppSettings.getInstance().isDemoAdded()) {
            for (final DeviceInfo device : DeviceCache.devices) {
                if ("Demo".equals(device.getDevicename()) && !"203.0.113.10".equals(device.getIpAddress())) {
                    device.setDevicename("Demo");
                    device.setIpAddress("203.0.113.10");
                    device.setPort(5813);
                    device.setUsername("admin");
                    device.setPwd("");
                    device.setStreamAll(2);
                    DeviceManager.getInstance().addDeviceChannels(device, new ProgressDialogListener() {
                        @Override
                        public void onSuccess(Object obj) {
                            super.onSuccess(obj);
                            // After the channels are added, a channel count other than 10 is set
                            // to 10 on the server.
                            if (10 != device.getChannels()) {
                                device.setChannels(10);
                                ClientCore.getInstance().modifyDevNum(
                                        String.valueOf(device.getPlaynode().node.dwNodeId), device.getDeviceId(),
                                        10, new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                ResponseCommon response = (ResponseCommon) msg.obj;
                                                if (response != null) {
                                                    Header header = response.h;
                                                    // Only a reply with header code 200 reloads the
                                                    // cache and runs the check again; any other reply
                                                    // ends the chain.
                                                    if (header != null && header.e == 200) {
                                                        DeviceCache.load(PreviewFragment.this.getActivity(), false,
                                                                new Handler() {
                                                                    @Override
                                                                    public void handleMessage(Message msg) {
                                                                        checkDemoDevice();
                                                                    }
                                                                });
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                    }, 1, getActivity());
                }
            }
        } else {
            // A fresh demo device with 10 channels. The settings flag records whether the add
            // succeeded, and that decides which branch the next call takes.
            DeviceInfo demo = new DeviceInfo(false, null, "Demo", "203.0.113.10", 5813, 1009, 10, "admin", "", 2);
            DeviceManager.getInstance().addDevice(demo, new ProgressDialogListener() {
                @Override
                public void onError(Object result) {
                    AppSettings.getInstance().setDemoAdded(false);
                }

                @Override
                public void onSuccess(Object obj) {
                    super.onSuccess(obj);
                    AppSettings.getInstance().setDemoAdded(true);
                }
            }, getActivity(), 1);
        }
    }

    public void showPtzView() {
        // Only records the request; onEnabledChanged places the view itself after the next layout
        // change.
        ptzViewShown = true;
    }

    public void syncWindowNum() {
        // Reports the window count saved on entering the one-window view to both bars.
        controlBar.onCountChanged(windowsPerPage);
        audioBar.onCountChanged(windowsPerPage);
    }

    public void refreshStreamType() {
        // Copies the core's live stream type into the device before showing it, so the button
        // follows what the channel streams. Without a core, the stored value, or 1 for no device,
        // is shown.
        int pcPos = AppConfig.selectedPosition.id;
        PlayerCore pc = cores.get(pcPos);
        ConcurrentHashMap<Integer, DeviceInfo> map = devices;
        if (map != null) {
            DeviceInfo deviceInfo = map.get(pcPos);
            if (deviceInfo != null && pc != null) {
                TDevNodeInfor info = pc.CameraQueryChInfo();
                if (info != null) {
                    deviceInfo.setPreviewStream(info.streamtype);
                }
                controlBar.onStreamChanged(deviceInfo.previewStream);
            } else {
                controlBar.onStreamChanged(deviceInfo != null ? deviceInfo.previewStream : 1);
            }
        }
    }

    public BaseWindowFragment.WindowMode getMode() {
        return mode;
    }

    public SmartLightMode getSmartLightMode() {
        return smartLightMode;
    }

    private void swapSnapshotTasks(int pre, int target) {
        // A window that has no task puts null into the other window's slot, which scheduleSnapshot
        // treats as free.
        TimerTask preTask = snapshotTasks.get(pre);
        TimerTask targetTask = snapshotTasks.get(target);
        snapshotTasks.put(pre, targetTask);
        snapshotTasks.put(target, preTask);
    }

    @Override
    public void switchWindow(int pos) {
        // Takes a page-relative index. Selecting a window that has no core, or whose core is
        // stopped or at state 0, drops its device and opens the chooser in SINGLE mode for that
        // window.
        currentWindowIndex = pos;
        int state = 0;
        int pcPos = toRecordIndex(pos, false);
        selectWindow(pcPos);
        updateStreamButton();
        PlayerCore pc = cores.get(pcPos);
        if (pc != null) {
            state = pc.PlayCoreGetCameraPlayerState();
            Logger.debug("playstate=" + state);
        }
        if (pc == null || state == PlayerStates.STOPPED || state == 0) {
            if (devices.get(pcPos) != null) {
                iconHolder.remove(pcPos);
                devices.remove(pcPos);
            }
            chooseDevices(ViewMode.SINGLE);
        }
    }

    protected void deleteWindow(int position) {
        // The window's snapshot task, which scheduleSnapshot adds when it connects, is dropped so
        // a device put here later gets its own.
        TimerTask snapshotTask = snapshotTasks.remove(position);
        if (snapshotTask != null) {
            snapshotTask.cancel();
        }
        // A recording in the window is ended before its core stops. Then the alarm mark goes, the
        // core is stopped off the UI thread, the device is marked stopped and the per-window
        // entries are removed.
        PlayerCore pc = recordingCores.get(position);
        if (pc != null && pc.GetIsSnapVideo()) {
            Logger.debug("preview deletepos=" + position);
            pc.SetSnapVideo(false);
            stopRecordingAt(position, true);
        }
        unmarkDevRecord(position);
        stopCoreAsync(cores.get(position));
        setDeviceStopped(position, true);
        iconHolder.remove(position);
        devices.remove(position);
        voicePausedWindows.delete(position);
        RelativeLayout layout = getWindowLayout(position);
        // If the cell is not on screen, only the data changes. Otherwise the cell shows the
        // stopped look, is flagged as stopping and the speed resets.
        if (layout == null) {
            return;
        }
        showStopped(layout, position);
        stoppingFlags.put(position, true);
        showSpeed(0, 0);
        // When no core is left the screen may sleep again.
        if (iconHolder.getCores().size() == 0) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public RelativeLayout getWindowLayout(int position) {
        // Returns the rl child of the cell at this absolute position. It returns null when the
        // cell is not a RelativeLayout, is absent, or a lookup throws.
        RelativeLayout layout = null;
        try {
            if (playGrid.getCellView(position) instanceof RelativeLayout) {
                RelativeLayout cell = (RelativeLayout) playGrid.getCellView(position);
                if (cell == null) {
                    return null;
                }
                layout = (RelativeLayout) cell.findViewById(R.id.rl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layout;
    }

    public void switchWindowNum(final int windowNum) {
        LayoutHelper helper = layoutHelper;
        if (helper == null) {
            return;
        }
        // The position kept across the change is page × old count + index: page 1, index 2 with 4
        // windows gives 6.
        final int position = helper.getWindowNum() * currentPage + currentWindowIndex;
        BaseWindowFragment.WindowMode current = mode;
        // In Other mode every core not already stopped is stopped on the executor, except the one
        // at the kept position during a double tap. The layout change is posted 300 ms later,
        // after those stops are queued.
        if (current != BaseWindowFragment.WindowMode.PTZ && current != BaseWindowFragment.WindowMode.DigitalZoom) {
            int size = cores.size();
            for (int i = 0; i < size; i++) {
                PlayerCore pc = cores.get(i);
                if (pc != null) {
                    if (doubleTapping) {
                        if (!pc.isStop && position != i) {
                            final int index = i;
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    cores.get(index).Stop();
                                }
                            });
                        }
                    } else if (!pc.isStop) {
                        final int index = i;
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                cores.get(index).Stop();
                            }
                        });
                    }
                }
            }
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutHelper.changeWindowNum(windowNum, position, false, true, -1);
                }
            }, 300L);
        } else {
            // The cores keep playing, so the windows only rebind.
            windowNumChanged = true;
            layoutHelper.changeWindowNum(windowNum, position, false, true, -1);
        }
    }

    public void setScaleMode(int type) {
        // Type 1 selects fit-inside and any other value selects stretch. In digital zoom a new
        // ZoomAttacher with that mode is built on the selected window's image, and every window's
        // image then goes through getPreviewImage again.
        if (type == 1) {
            zoomMode = 1;
            controlBar.onScaleModeChanged(1);
        } else {
            zoomMode = 0;
            controlBar.onScaleModeChanged(0);
        }
        scaleModes.put(0, zoomMode);
        if (mode == BaseWindowFragment.WindowMode.DigitalZoom) {
            ViewGroup cell = (ViewGroup) ((RelativeLayout) playGrid.getCellView(AppConfig.selectedPosition.id))
                    .getChildAt(0);
            if (getScaleMode() == 0) {
                photoViewAttacher = new ZoomAttacher((MyImageView) cell.getChildAt(0), 0);
            } else {
                photoViewAttacher = new ZoomAttacher((MyImageView) cell.getChildAt(0), 1);
            }
        }
        for (Integer winIndex : cores.keySet()) {
            getPreviewImage(winIndex);
        }
    }

    /**
     * Creates the player cores needed by the windows up to the current page.
     */
    private void preparePlayerCores(int windowCount, boolean refresh) {
        // Creates the PlayerCore, and for new entries a PlayerInitTask, for windows that need one
        // while state updates are held off. SINGLE mode serves only the chosen window. Otherwise
        // every position below (page + 1) × windows is checked, for example below 8 on page 1 with
        // 4 windows, and afterwards the cores of the page just left are cleared.
        suppressUpdate = true;
        cores = iconHolder.getCores();
        int pcSize = cores.size();
        int deviceSize = devices.size();
        int windowNum = layoutHelper.getWindowNum();
        int pageMaxSize = (currentPage + 1) * windowNum;
        Logger.debug("playcore deviceSize" + deviceSize + "pcSize = " + pcSize + "currentPage=" + currentPage
                + ";windows=" + pageMaxSize);
        if (choiceMode == ViewMode.SINGLE) {
            int pcPos;
            if (windowNum == 1) {
                pcPos = lastSinglePos;
            } else {
                pcPos = currentWindowIndex + currentPage * windowNum;
            }
            if (devices.get(pcPos) != null && cores.get(pcPos) == null) {
                cores.put(pcPos, new PlayerCore(getActivity()));
                playTasks[pcPos] = new PlayerInitTask(iconHolder, pcPos, iconHolder.stopListener, this);
            }
        } else {
            Integer[] keys = new Integer[cores.keySet().size()];
            cores.keySet().toArray(keys);
            Arrays.sort(keys);
            for (int index = 0; index < pageMaxSize; index++) {
                int key = -1;
                if (CommonUtils.contains(keys, index)) {
                    key = index;
                }
                Logger.debug("key =" + key + ";index=" + index);
                // A position that already had a core key keeps its core. A position with a device
                // but no key gets a new core and an init task.
                if (key >= 0) {
                    if (cores.get(index) == null) {
                        cores.put(index, new PlayerCore(getActivity()));
                    }
                } else if (devices.get(index) != null && devices.get(index) instanceof DeviceInfo) {
                    if (cores.get(index) == null) {
                        cores.put(index, new PlayerCore(getActivity()));
                    }
                    playTasks[index] = new PlayerInitTask(iconHolder, index, iconHolder.stopListener, this);
                    Logger.debug("playcore add position=" + index);
                }
            }
            clearOffPageCores(windowNum, currentPage, previousPage);
        }
        Logger.debug("playcore.size=" + cores.size());
        suppressUpdate = false;
    }

    private void updateAlarmIcon(int position) {
        // An alarm icon is shown only for a marked window whose core is playing and which holds a
        // device; every other case removes it.
        if (markedDevWindows.get(position)) {
            if (cores.get(position) != null
                    && cores.get(position).PlayCoreGetCameraPlayerState() == PlayingState.PLAYING
                    && devices.get(position) != null) {
                addDevRecordIcon(position);
            } else {
                removeDevRecordIcon(position);
            }
        } else {
            removeDevRecordIcon(position);
        }
    }

    private void selectParentDevice(DeviceInfo device) {
        // Highlights the strip card whose deviceId equals the device's parent id. No device, no
        // parent id or no matching card leaves nothing highlighted.
        if (device == null || TextUtils.isEmpty(device.getParentDevId())) {
            devListAdapter.setSelected(-1);
            return;
        }
        String parentDevId = device.getParentDevId();
        devListAdapter.setSelected(-1);
        for (int i = 0; i < devList.size(); i++) {
            DeviceInfo parentDevice = devList.get(i);
            if (parentDevice == null) {
                continue;
            }
            if (parentDevId.equals(parentDevice.deviceId)) {
                devListAdapter.setSelected(i);
                return;
            }
        }
    }

    private void initListeners() {
        // Wires the title icons, grid clicks, drag and delete gestures, touch paging, page
        // changes, the device strip, the refresh button and the P2P alarm callback.
        menuIcon.setOnClickListener(this);
        deviceIcon.setOnClickListener(this);

        playGrid.setOnItemClickListener(new ItemClickListener() {

            @Override
            public void onItemClick(ViewGroup playCellView, int page, int currentWinPos,
                                    int currentMultiPlayPosition) {
                onWindowClick(playCellView, page, currentWinPos, currentMultiPlayPosition);
            }
        });

        playGrid.setOnGestureDetectorListener(new DragDropGrid.GestureListener() {

            @Override
            public void onDelete(int targetPos) {
                deleteWindow(targetPos);
            }

            // Drag start and drag end bracket a period in which uiHandler ignores state reports.
            @Override
            public void onDragEnd() {
                suppressUpdate = false;
            }

            @Override
            public void onDragStart() {
                suppressUpdate = true;
            }

            @Override
            public void onSwap(int dragged, int target) {
                swapWindows(dragged, target);
            }

            // Releasing after a PTZ drag sends command 0 so the camera stops moving.
            @Override
            public void onRelease() {
                if (ptzActive) {
                    sendPtz((byte) 0);
                }
            }
        });

        playGrid.setOnTouchListener(new View.OnTouchListener() {
            // consumed holds whether gestureDetector took the current event. touchSlop is read
            // lazily, scrollToX is the current page's left edge and lastUpTime is the time of the
            // previous finger-up.
            boolean consumed;
            private int touchSlop;
            int scrollToX;
            private long lastUpTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Gestures reach gestureDetector only outside digital zoom; in zoom mode a
                // leftover consumed flag is cleared.
                if (!isDigitalZoomMode()) {
                    if (null != gestureDetector) {
                        consumed = gestureDetector.onTouchEvent(event);
                    }
                } else if (consumed) {
                    consumed = false;
                }
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        // For example, finger-ups at 1000 ms and 1150 ms: the second is swallowed
                        // and returns at once. Each up still moves lastUpTime forward.
                        long t = System.currentTimeMillis();
                        // ignore an up event that follows the previous one too quickly
                        if (t - lastUpTime < 200) {
                            lastUpTime = t;
                            return true;
                        }
                        lastUpTime = t;
                        // Any finger-up ends a PTZ movement and hides the direction arrows.
                        if (ptzActive) {
                            sendPtz((byte) 0);
                            ptzActive = false;
                        }
                        if (ptzView != null) {
                            ptzView.hideAll();
                        }

                        // An unconsumed release in Other mode snaps the grid. Moving past the slop
                        // to the right of the page's left edge goes one page on, past it to the
                        // left goes one back, and otherwise the grid returns to the same page.
                        // With width 1080 on page 1, scrollX 1200 and slop 24, page 1 becomes 2.
                        if (!consumed && isOtherMode()) {
                            int scrollX = playGrid.getScrollX();
                            if (mode == BaseWindowFragment.WindowMode.Other) {
                                if (touchSlop == 0) {
                                    touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
                                }
                                scrollToX = currentPage * AppConfig.screenWidth;
                                int page = playGrid.getCurrentPage();
                                if (scrollX - scrollToX >= touchSlop) {
                                    page++;
                                } else if (scrollToX - scrollX >= touchSlop) {
                                    page--;
                                }
                                playGrid.scrollToPage(page, true);
                            }
                            return true;
                        }
                        return consumed;
                    // Returning true on down keeps the following move and up events coming to this
                    // listener.
                    case MotionEvent.ACTION_DOWN:
                        Logger.debug("parent ontouch down currentPage=" + playGrid.getCurrentPage());
                        return true;
                    default:
                        return false;
                }
            }
        });

        playGrid.setOnPageChangedListener(new PageChangedListener() {

            @Override
            public void onPageChanged(PagedDragDropGrid gridView, int page, int lastPage) {
                // Moves the indicator and the selection to the first window of the new page and
                // builds its cores. In the one-window view the page index is also the window
                // position.
                flowIndicator.setCurrentPage(page);

                int windowNum = layoutHelper.getWindowNum();
                if (windowNum == 1) {
                    lastSinglePos = page;
                }
                currentPage = page;
                previousPage = lastPage;
                currentWindowIndex = 0;
                selectWindow(currentPage * windowNum);
                updateStreamButton();
                preparePlayerCores(windowNum, true);
                refreshPending = true;
                resetSpeedIfIdle(currentPage * windowNum);
                // The Runnable carries the page it was made for in type. Checking it against
                // currentPage when it fires, 800 ms later, means rapid swipes start only the page
                // they end on.
                uiHandler.postDelayed(new ActionRunnable(page) {

                    @Override
                    public void run() {
                        if (currentPage == type) {
                            pageSwitchDone = true;
                            pageReady = true;
                            uiHandler.sendEmptyMessage(837);
                        }
                    }
                }, 800);
            }

            @Override
            public void onPageSelected(int page) {
                int windowNum = layoutHelper.getWindowNum();
                int lastPage = currentPage;
                int pStart = windowNum * lastPage;
                int pEnd = windowNum * (lastPage + 1);
                currentPage = page;
                for (int i = pStart; i < pEnd; i++) {
                    if (cores.keySet().contains(i)) {
                        final int pid = i;
                        // release the cores of the page that was left
                        executor.execute(new ActionRunnable(lastPage) {
                            @Override
                            public void run() {
                                // type holds the page that was left; if the user swiped back to it
                                // before this ran, the core is kept.
                                if (type != currentPage) {
                                    stopCoreAsync(cores.get(pid));
                                }
                            }
                        });
                    }
                }
            }
        });

        devListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A card tap selects the card, scrolls it fully into view and replaces every
                // window with that device's channels.
                devListAdapter.selectedIndex = position;
                devListAdapter.notifyDataSetChanged();
                scrollDeviceList(parent, view, position);
                playDeviceGroup(position);
            }
        });

        refreshDevView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshDeviceList();
            }
        });

        PlayerCore.setP2pPortDataCallback(new OnP2PDataListener() {

            @Override
            public void callBackDataEx(long pCamera, int iCmd, byte[] pbtData, int iDataLen) {
                // Only command 2305 is handled. Bytes 0 and 2 of the payload and the camera handle
                // travel to uiHandler as message 1298, so the window lookup and icon changes run
                // there.
                if (iCmd == 2305) {
                    byte alarmType = pbtData[0];
                    byte alarmState = pbtData[2];
                    Message msg = new Message();
                    msg.what = 1298;
                    msg.arg1 = alarmType;
                    msg.arg2 = alarmState;
                    msg.obj = pCamera;
                    uiHandler.sendMessage(msg);
                }
            }

            @Override
            public void callBackData(long lUserID, int iType, long pData, int iDataLen) {
            }
        });
    }

    public void setSecondMenuLayout(LinearLayout layout) {
        secondMenuLayout = layout;
    }

    protected void swapWindows(int dragged, int targetPos) {
        // Exchanges everything two windows own: icons, snapshot tasks, devices (an absent one
        // leaves the other slot empty), window states, smart-light result and mode, stopping flag,
        // shared flag and alarm mark. The target becomes the selected window: target 6 on page 1
        // with 4 windows gives index 2.
        iconHolder.swap(dragged, targetPos);
        swapSnapshotTasks(dragged, targetPos);

        int windowNum = layoutHelper.getWindowNum();
        currentWindowIndex = targetPos - currentPage * windowNum;
        Logger.debug("dragged=" + dragged + ";target = " + targetPos + "mCurrentPos=" + currentWindowIndex
                + "currentPage" + currentPage + "windowNum=" + windowNum);
        AppConfig.selectedPosition = new PagePosition(currentPage, currentWindowIndex, targetPos);

        DeviceInfo draggedDevice = devices.get(dragged);
        DeviceInfo targetDevice = devices.get(targetPos);
        if (targetDevice != null) {
            devices.put(dragged, targetDevice);
        } else {
            devices.remove(dragged);
        }

        if (draggedDevice != null) {
            devices.put(targetPos, draggedDevice);
        } else {
            devices.remove(targetPos);
        }

        swapWindowStates(dragged, targetPos);

        // smart light support
        int dso = smartLightResults.get(dragged, 0);
        int tso = smartLightResults.get(targetPos, 0);
        smartLightResults.put(dragged, tso);
        smartLightResults.put(targetPos, dso);

        int sm = smartLightStates.get(dragged, 0);
        int tm = smartLightStates.get(targetPos, 0);
        smartLightStates.put(dragged, tm);
        smartLightStates.put(targetPos, sm);

        // stop state
        boolean ds = stoppingFlags.get(dragged, false);
        boolean ts = stoppingFlags.get(targetPos, false);
        stoppingFlags.put(dragged, ts);
        stoppingFlags.put(targetPos, ds);

        boolean de = BaseWindowFragment.sharedFlags.get(dragged, false);
        boolean dt = BaseWindowFragment.sharedFlags.get(targetPos, false);
        BaseWindowFragment.sharedFlags.put(dragged, dt);
        BaseWindowFragment.sharedFlags.put(targetPos, de);

        swapAlarmFlags(dragged, targetPos);
        playGrid.setDragEnable(true);

        // Images are rebound for every core so that each draws into its new cell.
        for (Integer winIndex : cores.keySet()) {
            getPreviewImage(winIndex);
        }
        // The moved device's smart light is read again at its new position on the next PLAYING
        // report.
        selectedChannel = targetPos;
        refreshPending = true;
    }

    public void hidePtzView() {
        // Clears the flag and detaches ptzView from the current window's cell.
        ptzViewShown = false;
        ((ViewGroup) playGrid.getCellView(toRecordIndex(currentWindowIndex, false))).removeView(ptzView);
    }

    private void scrollDeviceList(AdapterView<?> parent, View view, int position) {
        // A tapped card at the left edge is scrolled so it starts at the strip's left side. One at
        // the right edge is scrolled so its right side plus 5 px fits inside the strip. Cards in
        // between do not move.
        if (position == devListView.getFirstVisiblePosition()) {
            int childLeft = devListView.getCurrentX() + view.getLeft();
            devListView.scrollToX(childLeft);
        } else if (position == devListView.getLastVisiblePosition()) {
            int childRight =
                    devListView.getCurrentX() + (view.getRight() - parent.getWidth()) + 5;
            devListView.scrollToX(childRight);
        }
    }

    private void resetSpeedIfIdle(int position) {
        // Shows zero speed when the window has no device or core, or when its core is stopped.
        DeviceInfo dInfo = devices.get(position);
        PlayerCore posCore = cores.get(position);
        if (dInfo == null || posCore == null || posCore.PlayCoreGetCameraPlayerState() == PlayerStates.STOPPED) {
            showSpeed(0, 0);
        }
    }

    /**
     * Sends the lens command of a pressed button, or the stop command when it is released.
     */
    public void onLensButton(View view, boolean released) {
        // Releasing any lens button restores its white icon and sends 0. Pressing it shows the
        // pressed icon and sends the button's command byte. Other views do nothing.
        switch (view.getId()) {
            case R.id.add_aperture:
                if (released) {
                    sendPtzWithIcon(view, R.drawable.live_btn_largaperture_white, (byte) 0);
                } else {
                    sendPtzWithIcon(view, R.drawable.live_btn_largaperture_pre, (byte) 13);
                }
                break;
            case R.id.add_focal_length:
                if (released) {
                    sendPtzWithIcon(view, R.drawable.live_btn_largefocallength_white, (byte) 0);
                } else {
                    sendPtzWithIcon(view, R.drawable.live_btn_largefocallength_pre, (byte) 6);
                }
                break;
            case R.id.add_focus:
                if (released) {
                    sendPtzWithIcon(view, R.drawable.live_btn_farfocus_white, (byte) 0);
                } else {
                    sendPtzWithIcon(view, R.drawable.live_btn_farfocus_pre, (byte) 8);
                }
                break;
            case R.id.reduce_aperture:
                if (released) {
                    sendPtzWithIcon(view, R.drawable.live_btn_samallaperture_white, (byte) 0);
                } else {
                    sendPtzWithIcon(view, R.drawable.live_btn_samallaperture_pre, (byte) 14);
                }
                break;
            case R.id.reduce_focal_length:
                if (released) {
                    sendPtzWithIcon(view, R.drawable.live_btn_smallfocallength_white, (byte) 0);
                } else {
                    sendPtzWithIcon(view, R.drawable.live_btn_smallfocallength_pre, (byte) 5);
                }
                break;
            case R.id.reduce_focus:
                if (released) {
                    sendPtzWithIcon(view, R.drawable.live_btn_nearfocus_white, (byte) 0);
                } else {
                    sendPtzWithIcon(view, R.drawable.live_btn_nearfocus_pre, (byte) 7);
                }
                break;
            default:
                break;
        }
    }

    public void setBottomBar(RelativeLayout layout) {
        this.bottomBar = layout;
    }

    protected void onWindowClick(ViewGroup playCellView, int page, int currentWinPos,
                                 int currentMultiPlayPosition) {

        if (currentMultiPlayPosition >= maxPosition) {
            return;
        }
        currentCore = cores.get(currentMultiPlayPosition);
        if (currentCore == null) {
            showSpeed(0, 0);
        }
        if (currentCore != null && currentCore.PlayCoreGetCameraPlayerState() != PlayerStates.STOPPED
                && !TextUtils.isEmpty(currentCore.DeviceNo)) {
            playGrid.setIsPopDeleteView(true);
        } else {
            playGrid.setIsPopDeleteView(false);
        }

        currentWindowIndex = currentWinPos;

        PagePosition pp = new PagePosition(page, currentWinPos, currentMultiPlayPosition);
        // When the selection actually changes, the stream button and the sound, talk and record
        // toggles are refreshed from the core. An empty window or a stopped device shows them all
        // off.
        if (!AppConfig.selectedPosition.equals(pp)) {
            selectWindow(currentMultiPlayPosition);
            refreshStreamType();
            DeviceInfo di = devices.get(currentMultiPlayPosition);
            if (currentCore != null && (di == null || !di.isStop())) {
                if (currentCore.GetIsVoicePause()) {
                    controlBar.onSoundChanged(false);
                } else {
                    controlBar.onSoundChanged(true);
                }

                if (currentCore.GetIsPPT()) {
                    controlBar.onTalkChanged(true);
                } else {
                    controlBar.onTalkChanged(false);
                }

                if (currentCore.GetIsSnapVideo()) {
                    controlBar.onRecordChanged(true);
                } else {
                    controlBar.onRecordChanged(false);
                }
            } else {
                controlBar.onSoundChanged(false);
                controlBar.onTalkChanged(false);
                controlBar.onRecordChanged(false);
            }
        }
        refreshPending = true;
    }

    @Override
    public void onFullScreenChanged(boolean fullScreen) {
        // Full screen hides the title bar and the device strip and shows the vertical menu. The
        // bottom bar becomes transparent over a dark menu group at alpha 100 of 255, and the
        // function row and indicator are laid out without the second menu. Leaving full screen
        // restores all of these, including the second menu's fixed height.
        RelativeLayout menuGroup = (RelativeLayout) bottomBar.getChildAt(0);
        if (fullScreen) {
            verticalMenu.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.GONE);
            setBarBackground(bottomBar, true, true);

            bottomBar.getBackground().setAlpha(0);
            menuGroup.setBackgroundColor(Color.parseColor("#322D28"));
            menuGroup.getBackground().setAlpha(100);
            secondMenuLayout.setBackgroundColor(Color.TRANSPARENT);
            layoutAboveMenu(controlPanel, false);
            layoutAboveMenu(flowIndicator, false);
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) secondMenuLayout.getLayoutParams();
            rl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            secondMenuLayout.setVisibility(View.GONE);
            bottomMenu.dismissPopup();
            devListLayout.setVisibility(View.GONE);
        } else {
            menuLayoutContainer.setVisibility(View.VISIBLE);
            secondMenuLayout.setVisibility(View.VISIBLE);
            verticalMenu.setVisibility(View.GONE);
            topBar.setVisibility(View.VISIBLE);
            controlPanel.setVisibility(View.VISIBLE);
            flowIndicator.setVisibility(View.VISIBLE);
            setBarBackground(bottomBar, false, true);
            setBarBackground(secondMenuLayout, false, false);
            menuGroup.setBackgroundColor(Color.TRANSPARENT);
            layoutAboveMenu(controlPanel, true);
            layoutAboveMenu(flowIndicator, true);
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) secondMenuLayout.getLayoutParams();
            rl.height = getResources().getDimensionPixelOffset(R.dimen.second_menu_height);
            verticalMenu.reset();
            devListLayout.setVisibility(View.VISIBLE);
        }
        Logger.debug("currentPage=" + currentPage);
        // The current page is requested again so the grid keeps its place after the resize; drag
        // is enabled only in Other mode.
        playGrid.requestPage(currentPage);
        if (isOtherMode()) {
            playGrid.setDragEnable(true);
        } else {
            playGrid.setDragEnable(false);
        }
        // After a window-count change made in PTZ or zoom mode, both menus catch up with the count
        // and images are rebound.
        if (windowNumChanged) {
            bottomMenu.checkWindowCount(layoutHelper.getWindowNum());
            verticalMenu.setWindowNum(layoutHelper.getWindowNum());
            for (Integer winIndex : cores.keySet()) {
                getPreviewImage(winIndex);
            }
        }
    }

    public void toggleTalk() {
        // Talk is controlled only on a playing core. Starting asks for microphone permission and,
        // if sound was on, turns it off first. A running talk is stopped and its toggle cleared.
        if (currentCore == null) {
            return;
        }

        // talk can only be controlled while connected
        if (PlayingState.PLAYING == currentCore.PlayCoreGetCameraPlayerState()) {
            if (!currentCore.GetIsPPT()) {

                ActivityUtil.requestRecordAudio(getActivity(), new ActivityUtil.Callback(getActivity()) {
                    @Override
                    public void onGranted() {
                        if (!currentCore.GetIsVoicePause()) {
                            closeAudio(currentCore);
                            controlBar.onSoundChanged(false);
                            voicePausedWindows.put(toRecordIndex(currentWindowIndex, false), false);
                        }

                        currentCore.SetPPtMode(true);
                        currentCore.StartPPTAudio();
                    }
                });

            } else {

                currentCore.StopPPTAudio();
                controlBar.onTalkChanged(false);
            }
        }

    }

    /**
     * Expects cell → RelativeLayout → ImageView as first children and returns null otherwise. It
     * also registers the layout in the cache's icon layouts, so it runs for every window after
     * layout, swap and scale changes.
     */
    public ImageView getPreviewImage(int position) {
        boolean isGroup = playGrid.getCellView(position) instanceof ViewGroup;
        ImageView imageView = null;
        if (isGroup) {
            ViewGroup group = (ViewGroup) playGrid.getCellView(position);
            if (group == null) {
                return null;
            }
            RelativeLayout layout = (RelativeLayout) group.getChildAt(0);
            if (layout == null) {
                return null;
            }
            if (layout.getChildAt(0) instanceof ImageView) {
                imageView = (ImageView) layout.getChildAt(0);
                // In digital zoom the ZoomAttacher draws the image through its matrix.
                if (!isDigitalZoomMode()) {
                    // Outside digital zoom, mode 1 gives FIT_CENTER and any other value gives
                    // FIT_XY.
                    if (getScaleMode() == 1) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                }
                iconHolder.getIconLayouts().put(position, layout);
            }
        }
        return imageView;
    }

    public int getScaleMode() {
        return zoomMode;
    }

    public void showStopped(RelativeLayout layout, int position) {
        // Ends any recording in the window and removes its alarm mark, clears the image to black,
        // and replaces progress and refresh with the add button.
        if (recordingCores.indexOfKey(position) >= 0) {
            stopRecordingAt(position, true);
        }
        unmarkDevRecord(position);
        ImageView previewImage = (ImageView) layout.findViewById(R.id.preview_image_id);
        if (previewImage == null) {
            return;
        }
        previewImage.setBackgroundColor(getResources().getColor(R.color.black));
        previewImage.setImageBitmap(null);
        showAddButton(position, layout);
        removeProgress(layout);
        removeRefreshButton(layout, position);
    }

    private void resumePreview() {
        // Runs on each visible resume. It clears the reload flag, refreshes the stream button, may
        // hold playback on mobile data, and starts the poller. Unless firstResume says to skip, it
        // then places a pending device and rebuilds the grid from window 0.
        AppConfig.reloadPending = false;
        refreshStreamType();
        // On mobile data without Wi-Fi, when mobile playback is not allowed, the warning is shown
        // and everything stops with restoring set, so the uiHandler resume branch can restart
        // later.
        if (!AppConfig.mobileDataAllowed && AppConfig.previewCreated && CommonUtils.isNetworkAvailable(getActivity())
                && CommonUtils.isMobileConnected(getActivity()) && !CommonUtils.isWifiConnected(getActivity())) {
            MainActivity.showMobileDataWarning(getActivity());
            if (!restoring) {
                stopAll(true, false);
                restoring = true;
            }
        }
        speedVisible = true;
        showSpeed(0, 0);
        Logger.debug("preview onResume");
        executor.execute(statePoller);
        cores = iconHolder.getCores();
        Logger.debug("pclist.size=" + cores.size() + "player=" + iconHolder);
        if (!firstResume) {
            firstResume = true;
            return;
        }
        if (layoutHelper != null) {
            // A pending device goes into the lowest empty window from 0 up to the map size: keys
            // 0, 1 and 3 put it at 2, and keys 0 to 2 put it at 3. A held-back map is discarded
            // first.
            if (!AppConfig.pendingDevices.isEmpty()) {
                if (restoring) {
                    devices.clear();
                    iconHolder.clear();
                    restoring = false;
                }
                int i = 0;
                while (i <= devices.size()) {
                    currentCore = cores.get(i);
                    if (devices.get(i) != null) {
                        i++;
                        continue;
                    }
                    devices.put(i, AppConfig.pendingDevices.get(0));
                    if (currentCore == null) {
                        cores.put(i, new PlayerCore(getActivity()));
                    }
                    break;
                }
                AppConfig.pendingDevices.clear();
            }
            layoutHelper.changeWindowNum(layoutHelper.getWindowNum(), 0, true, true, -1);
            bottomMenu.checkWindowCount(layoutHelper.getWindowNum());
            verticalMenu.setWindowNum(layoutHelper.getWindowNum());
            for (Integer winIndex : cores.keySet()) {
                getPreviewImage(winIndex);
            }
        }
    }

    public void showConnectFailed(RelativeLayout layout, int position, ImageView previewImage) {
        // Failure look for the window: any recording ends, the alarm mark goes, and a clickable
        // refresh button replaces the progress and add buttons.
        if (recordingCores.indexOfKey(position) >= 0) {
            stopRecordingAt(position, true);
        }
        unmarkDevRecord(position);
        removeProgress(layout);
        removeAddButton(layout);
        showRefreshButton(layout, position, true);
        int retryCount = retryCounts.get(position, 0);
        PlayerCore pc = cores.get(position);
        Logger.verbose("position=" + position + ";retryCount=" + retryCount);
        DeviceInfo deviceInfo = devices.get(position);
        if (deviceInfo != null && !deviceInfo.isStop()) {
            // retry only at a few points of the failure count
            if (pc != null && (retryCount == 0 || retryCount == 10 || retryCount == 40 || retryCount == 120)) {
                reconnect(position, uiHandler, pc, deviceInfo);
            }
            // The count rises on each failure report of a running device, so reconnects fire on
            // the 1st, 11th, 41st and 121st report; a PLAYING report resets it.
            retryCounts.put(position, retryCount + 1);
        }
    }

    public void setRestoring(boolean offLine) {
        PreviewFragment.restoring = offLine;
    }

    void setDeviceStopped(int winId, boolean stopped) {
        // Does nothing for an empty window.
        DeviceInfo d = devices.get(winId);
        if (d != null) {
            d.setStop(stopped);
        }
    }

    public void sendPtz(byte command) {
        // Sent only while the current core is playing, using the PTZ step from settings.
        PlayerCore pc = currentCore;
        if (pc != null && pc.PlayCoreGetCameraPlayerState() == PlayingState.PLAYING) {
            int speed = AppSettings.getInstance(getActivity()).getCloudStep();
            currentCore.SetPtz(command, speed);
            Logger.debug("\u53d1\u9001\u4e91\u53f0\u547d\u4ee4\uff1a" + command);
        }
    }

    public void sendPtzWithIcon(View view, int resId, byte command) {
        // The button icon changes before sending, so the press shows even when no core is playing.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(resId);
        }
        sendPtz(command);
    }

    public boolean removeProgress(RelativeLayout relativeLayout) {
        // Returns whether a progress bar was found and removed.
        if (null == relativeLayout) {
            return false;
        }
        ProgressBar progressbar = (ProgressBar) relativeLayout.findViewById(R.id.progressbarid);
        if (null != progressbar) {
            progressbar.setVisibility(View.GONE);
            relativeLayout.removeView(progressbar);
            return true;
        }
        return false;
    }

    private void showProgress(int position, RelativeLayout layout) {
        // Adds at most one centered spinner, a third of the picture size or a sixth in the
        // one-window view: a picture size of 360 gives 120, or 60.
        if (layout == null) {
            return;
        }
        if (layout.findViewById(R.id.progressbarid) == null) {
            ProgressBar bar = new ProgressBar(getActivity());
            bar.setId(R.id.progressbarid);
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            computeWindowSize();
            int size = AppConfig.pictureSize;
            params.width = size / 3;
            params.height = size / 3;
            if (layoutHelper.getWindowNum() == 1) {
                params.width /= 2;
                params.height /= 2;
            }
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            bar.setLayoutParams(params);
            layout.addView(bar);
        }
    }

    public void chooseDevices(ViewMode mode) {
        // Starts the chooser for request 100 with the mode and the current device map; a
        // multi-device pick first returns to page 0. choiceMode tells startPlay and
        // preparePlayerCores how to treat the result.
        if (mode == ViewMode.MULTIPLE) {
            scrollToFirstPage();
        }
        this.choiceMode = mode;
        Intent intent = new Intent(getActivity(), DevicesListActivity.class);
        intent.putExtra("choiceMode", mode);
        intent.putExtra("selectDevs", devices);
        startActivityForResult(intent, 100);
        chooserOpen = true;
    }

    public String updateWindowState(Context context, int state, int position) {
        // Maps a core state to the window overlay and title text, and returns the text. States
        // -6150, -151, -138 and -9, FAILED and unknown states show the failure look with retries.
        // States -111, -101 and -102 show the error look without automatic reconnect. State 0
        // shows ready, 1 connecting or stopping, 10 buffering, PLAYING clears the overlays and the
        // retry count, STOPPED shows the stopped look and 7 gives blank text.
        if (context == null) {
            return "con==null";
        }
        String text = context.getString(R.string.connect_fail);
        RelativeLayout layout = getWindowLayout(position);
        if (layout == null) {
            return null;
        }
        ImageView previewImage = (ImageView) layout.findViewById(R.id.preview_image_id);
        switch (state) {
            case -6150:
                text = context.getString(R.string.connect_fail);
                showConnectFailed(layout, position, previewImage);
                break;
            case -151:
                text = context.getString(R.string.notSupportStream);
                showConnectFailed(layout, position, previewImage);
                break;
            case -138:
                text = context.getString(R.string.Device_connect_limit);
                showConnectFailed(layout, position, previewImage);
                break;
            case -111:
                text = context.getString(R.string.NPC_D_MPI_MON_ERROR_REJECT_ACCESS);
                showErrorState(layout, position);
                break;
            case -102:
            case -101:
                text = context.getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR);
                showErrorState(layout, position);
                break;
            case -9:
                text = context.getString(R.string.networkerro);
                showConnectFailed(layout, position, previewImage);
                break;
            case 0:
                text = context.getString(R.string.ready);
                showReady(layout, position, previewImage);
                break;
            case 1:
                text = stoppingFlags.get(position, false)
                        ? context.getString(R.string.preview_stopping)
                        : context.getString(R.string.connecting);
                showConnecting(layout, position, previewImage);
                break;
            case PlayingState.PLAYING:
                retryCounts.delete(position);
                text = context.getString(R.string.playing);
                removeAddButton(layout);
                removeProgress(layout);
                removeRefreshButton(layout, position);
                break;
            case PlayerStates.FAILED:
                text = context.getString(R.string.connect_fail);
                showConnectFailed(layout, position, previewImage);
                break;
            case PlayerStates.STOPPED:
                text = context.getString(R.string.stop);
                showStopped(layout, position);
                break;
            case 7:
                text = "";
                break;
            case 10:
                text = context.getString(R.string.buffering);
                showProgress(position, layout);
                removeAddButton(layout);
                removeRefreshButton(layout, position);
                break;
            default:
                showConnectFailed(layout, position, previewImage);
                break;
        }
        // A null context returns a marker string and an absent cell returns null, so only found
        // cells get a title.
        updateWindowTitle(position, text, layout, state);
        return text;
    }

    public void sendPtzEx(int command, int param) {
        // Extended PTZ command, sent only when the core's player state is 1.
        PlayerCore pc = currentCore;
        if (pc != null && pc.GetPlayerState() == 1) {
            currentCore.SetPtzEx(command, param);
        }
    }

    public void showReady(RelativeLayout layout, int position, ImageView previewImage) {
        // Ready look: any recording ends, a shown alarm icon goes, and the add button is offered.
        if (recordingCores.indexOfKey(position) >= 0) {
            stopRecordingAt(position, true);
        }
        if (markedDevWindows.get(position)) {
            removeDevRecordIcon(position);
        }
        showAddButton(position, layout);
        removeProgress(layout);
        removeRefreshButton(layout, position);
    }

    /**
     * Takes a channel thumbnail every five minutes while the window is connected.
     */
    private void scheduleSnapshot(final PlayerCore pc, int pcPos, final DeviceInfo deviceInfo) {
        // One task per window. The first shot comes 30 s after connecting and then every 300 s,
        // saved under the device's folder in .channels. Each run waits 50 ms and does nothing when
        // the fragment is detached; all tasks share one Timer that is created on demand.
        if (snapshotTasks.get(pcPos) != null) {
            return;
        }
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (isAdded()) {
                    channelThumbPath = sdcardPath + "/" + getString(R.string.app_name) + "/.channels/"
                            + deviceInfo.getDevicename() + "/";
                    FileUtils.makeDirs(channelThumbPath);
                    // The folder is made even when the core is not playing, but a shot is
                    // requested only while it plays.
                    if (pc.PlayCoreGetCameraPlayerState() != PlayingState.PLAYING) {
                        return;
                    }
                    try {
                        if (FileUtils.isDirectory(channelThumbPath)) {
                            pc.SetAlbumPath(channelThumbPath);
                            pc.SetSnapPicture(true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        if (null == snapshotTimer) {
            snapshotTimer = new Timer();
        }
        snapshotTimer.scheduleAtFixedRate(task, 30000L, 300000L);
        snapshotTasks.put(pcPos, task);
    }

    @Override
    public void onModeChanged(int windowNum) {
        PagedDragDropGrid grid = playGrid;
        currentPage = grid == null ? 0 : grid.getCurrentPage();
        Logger.debug("onStarted currentPage=" + currentPage);
        long begin = System.currentTimeMillis();
        preparePlayerCores(windowNum, true);
        Logger.debug("test spend all=" + (System.currentTimeMillis() - begin));
    }

    public boolean removeRefreshButton(RelativeLayout relativeLayout, int windowId) {
        // Returns whether a refresh button was found and removed.
        if (null == relativeLayout) {
            return false;
        }
        ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.refreshid);
        if (null != imageView) {
            imageView.setVisibility(View.GONE);
            relativeLayout.removeView(imageView);
            return true;
        } else {
            return false;
        }
    }

    private void swapAlarmFlags(int pre, int target) {
        // A window with no entry counts as unmarked.
        boolean preMarked = markedDevWindows.get(pre, false);
        boolean targetMarked = markedDevWindows.get(target, false);
        markedDevWindows.put(pre, targetMarked);
        markedDevWindows.put(target, preMarked);
    }

    public void reconnect(int position, Handler handler, PlayerCore pc, DeviceInfo deviceInfo) {
        // Without a device the core is stopped. Otherwise, when the fragment is attached and a
        // core exists, a PreviewWaitTask with the window count, core, handler, position and device
        // is queued on playExecutor.
        if (deviceInfo == null) {
            stopCoreAsync(pc);
        } else if (getActivity() != null && pc != null) {
            playExecutor.execute(new PreviewWaitTask(this, layoutHelper.getWindowNum(), pc, handler, position,
                    deviceInfo));
        }
    }

    public void showErrorState(RelativeLayout layout, int markItemPos) {
        // Like the failure look, but without retry counting or automatic reconnect.
        if (recordingCores.indexOfKey(markItemPos) >= 0) {
            stopRecordingAt(markItemPos, true);
        }
        unmarkDevRecord(markItemPos);
        removeProgress(layout);
        removeAddButton(layout);
        showRefreshButton(layout, markItemPos, true);
        if (recordingCores.indexOfKey(markItemPos) >= 0) {
            stopRecordingAt(markItemPos, true);
        }
    }

    public void showConnecting(RelativeLayout layout, int position, ImageView previewImage) {
        // A spinner replaces the refresh and add buttons.
        removeRefreshButton(layout, position);
        showProgress(position, layout);
        removeAddButton(layout);
    }

    public boolean removeAddButton(RelativeLayout relativeLayout) {
        // Returns whether an add button was found and removed.
        if (null == relativeLayout) {
            return false;
        }
        ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.adddeviceid);
        if (null != imageView) {
            imageView.setVisibility(View.GONE);
            relativeLayout.removeView(imageView);
            return true;
        } else {
            return false;
        }
    }

    public void showAddButton(int position, RelativeLayout layout) {
        // Adds at most one centered add button sized like the spinner: a third of the picture
        // size, halved in the one-window view.
        if (layout == null) {
            return;
        }
        if (layout.findViewById(R.id.adddeviceid) == null) {
            ImageView addImage = new ImageView(getActivity());
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            computeWindowSize();
            params.width = AppConfig.pictureSize / 3;
            params.height = params.width;
            if (layoutHelper.getWindowNum() == 1) {
                params.width /= 2;
                params.height /= 2;
            }
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addImage.setId(R.id.adddeviceid);
            addImage.setImageResource(R.drawable.selector_btn_addcam2);
            addImage.setLayoutParams(params);
            // The tag holds the absolute window, and the click turns it into a page index for
            // switchWindow: tag 5 with 4 windows on page 1 gives 1.
            addImage.setTag(position);
            addImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (Integer) v.getTag();
                    switchWindow(pos - layoutHelper.getWindowNum() * currentPage);
                }
            });
            layout.addView(addImage);
        }
    }

    private void showRefreshButton(RelativeLayout relativeLayout, int markItemPos, boolean clickable) {
        // Adds at most one centered refresh button over a black image. When clickable, a tap calls
        // Play directly on the core at the tagged position.
        if (null == relativeLayout) {
            return;
        }
        ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.refreshid);
        if (null == imageView) {
            ImageView reflash = new ImageView(getActivity());
            reflash.setId(R.id.refreshid);
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            computeWindowSize();
            int size = AppConfig.pictureSize;
            params.width = size / 3;
            params.height = size / 3;

            if (layoutHelper.getWindowNum() == 1) {
                params.width = params.width / 2;
                params.height = params.height / 2;
            }

            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            reflash.setLayoutParams(params);
            reflash.setImageResource(R.drawable.live_btn_reflash);
            reflash.setTag(markItemPos);
            // black background behind the refresh button
            ImageView imageview = (ImageView) relativeLayout.findViewById(R.id.preview_image_id);
            if (null != imageview) {
                imageview.setImageResource(R.color.black);
            }
            if (clickable) {
                reflash.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer) v.getTag();
                        PlayerCore onpc = cores.get(position);
                        if (onpc != null) {
                            onpc.Play();
                        }
                    }
                });
            }

            relativeLayout.addView(reflash);
        }
    }

    public void updateWindowTitle(int position, String text, RelativeLayout layout, int state) {
        // The title is the device name plus a status, with the last status cached in
        // windowDeviceNames. For state 0, a stopped or held-back device reads name plus the stop
        // text and any other device a single space. Other states show name plus text. A window
        // that already has a title keeps it when the text is empty, as state 7 sends. An empty
        // window or null text gets a space.
        TextView txtName = (TextView) ((ViewGroup) layout.getParent()).findViewById(R.id.device_name);
        DeviceInfo deviceInfo = devices.get(position);
        String lastText = windowDeviceNames.get(position);
        if (text != null && deviceInfo != null) {
            if (TextUtils.isEmpty(lastText) || !TextUtils.isEmpty(text)) {
                if (state == 0) {
                    if (!restoring) {
                        if (deviceInfo.isStop()) {
                            txtName.setText(deviceInfo.getDevicename() + "  " + getString(R.string.stop));
                            windowDeviceNames.put(position, getString(R.string.stop));
                        } else if (!" ".equals(lastText)) {
                            txtName.setText(" ");
                            windowDeviceNames.put(position, " ");
                        }
                    } else {
                        txtName.setText(deviceInfo.getDevicename() + "  " + getString(R.string.stop));
                        windowDeviceNames.put(position, getString(R.string.stop));
                    }
                } else {
                    txtName.setText(deviceInfo.getDevicename() + "  " + text);
                    windowDeviceNames.put(position, text);
                }
            }
            return;
        }
        txtName.setText(" ");
    }

    /**
     * @param winPos window position
     * @param deviceInfo device of the window
     */
    public void updateControlState(int winPos, DeviceInfo deviceInfo) {
        // Only the selected window updates the bar: lastSinglePos in the one-window view,
        // otherwise the current index's position. An empty window disables play and sound
        // whichever window it is. For the selected window, a core that is not pausing and a
        // running device enable play; no core or a pausing core disable it.
        boolean isSelected = (layoutHelper.getWindowNum() == 1 ? (winPos == lastSinglePos)
                : (winPos == toRecordIndex(currentWindowIndex, false)));
        if (deviceInfo == null) {
            controlBar.setPlayEnabled(false);
            controlBar.onSoundChanged(false);
            return;
        }
        if (isSelected) {
            currentCore = cores.get(winPos);
            if (null != currentCore && !currentCore.GetIsVoicePause()) {
                Logger.info("isstop=" + deviceInfo.isStop());
            } else {
                controlBar.onSoundChanged(false);
            }
            if (null != currentCore && !currentCore.IsPausing) {
                if (!deviceInfo.isStop()) {
                    controlBar.setPlayEnabled(true);
                }
            } else {
                controlBar.setPlayEnabled(false);
            }
        }
    }

    public void play(int position, PlayerCore pc, DeviceInfo deviceInfo, boolean keepAudio) {
        // Sets the core's storage paths, live mode and closed audio, restores the window's saved
        // audio flag, binds the image view and connects. Without a device or a bound image view
        // nothing connects.
        if (deviceInfo == null) {
            return;
        }
        pc.SetAlbumPath(imageDir);
        pc.SetVideoPath(videoDir);
        pc.SetPlayModel(0);
        pc.CloseAudio();
        if (!keepAudio) {
            voicePausedWindows.put(position, false);
        }
        // A saved 0 sets the voice flag and any other value clears it. The window's entry is then
        // removed, so the saved value applies only to its first play.
        LinkedHashMap<Integer, Integer> states = PreviewFragment.restoreStates;
        if (states != null && states.size() != 0) {
            for (Integer key : PreviewFragment.restoreStates.keySet()) {
                if (position == key) {
                    if (PreviewFragment.restoreStates.get(key) == 0) {
                        voicePausedWindows.put(key, true);
                        continue;
                    }
                    voicePausedWindows.put(key, false);
                }
            }
            PreviewFragment.restoreStates.remove(position);
        }
        ImageView previewImage = getPreviewImage(position);
        if (previewImage == null) {
            return;
        }
        pc.InitParam(deviceInfo.getPlaynode().connecParams, deviceInfo.getPreviewStream(), previewImage);
        connect(pc, position, deviceInfo);
        if (position == selectedChannel) {
            refreshPending = true;
        }
    }

    private void connect(final PlayerCore pc, int position, DeviceInfo deviceInfo) {
        // Keeps the screen on and shows connecting. It then stops and replays the core off the UI
        // thread, with Play posted back to uiHandler; a core that is already playing is left
        // running. When the cell exists, the snapshot task is scheduled either way.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Logger.debug("play position=" + position);
        RelativeLayout layout = getWindowLayout(position);
        if (layout == null) {
            return;
        }
        showConnecting(layout, position, (ImageView) layout.findViewById(R.id.preview_image_id));
        updateWindowTitle(position, getActivity().getString(R.string.connecting), layout, 1);
        if (pc != null && pc.PlayCoreGetCameraPlayerState() != PlayingState.PLAYING) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (!pc.isStop) {
                        pc.Stop();
                    }
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("TAG001", "PLAY");
                            pc.SetOpenLog(false);
                            pc.Play();
                        }
                    });
                }
            });
        }
        scheduleSnapshot(pc, position, deviceInfo);
    }

    /**
     * Rebuilds the grid adapter when the window count changes or a refresh is asked for. The last
     * PlayAdapter argument, totalPageSize, has a unit that depends on the branch. It is a window
     * count when switching to one window, a page count when returning from one window, and
     * otherwise whatever the caller passed as pageSize, which is -1 in most callers here.
     */
    @Override
    public void onLayoutChanged(int oldWNum, int newWNum, int viewId, boolean refresh, boolean singleAtLast,
                                   int pageSize) {
        if (refresh || gridAdapter != null && oldWNum != newWNum) {
            windowDeviceNames.clear();
            int totalPageSize;
            // The one-window view sizes its total from the highest device key: a highest key of 9
            // gives count 10.
            if (newWNum == 1) {
                int key = 0;
                for (Integer k : devices.keySet()) {
                    if (k > key) {
                        key = k;
                    }
                }
                int count = key + 1;
                if (oldWNum != newWNum) {
                    if (oldWNum == 0) {
                        oldWNum = 4;
                    }
                    // On entering one window, the old count (4 when it was 0) is saved in
                    // windowsPerPage and the view starts at the pressed window.
                    lastSinglePos = viewId;
                    this.windowsPerPage = oldWNum;
                    totalPageSize = (currentPage + 1) * oldWNum;
                    // Only a negative pageSize grows the total to cover every device. With 4
                    // windows on page 0 and count 10, tcs is 2 with remainder 2, so the single
                    // view gets 3 * 4 = 12 pages.
                    if (pageSize < 0) {
                        if (count > totalPageSize) {
                            int tcs = count / oldWNum;
                            totalPageSize = (count % oldWNum != 0 ? tcs + 1 : tcs) * oldWNum;
                        }
                    } else {
                        totalPageSize = pageSize;
                    }
                    currentWindowIndex = 0;
                } else {
                    lastSinglePos = viewId;
                    // Already in one window, the total is rounded up to whole multi-window pages:
                    // count 10 with 4 per page gives 12.
                    if (pageSize < 0) {
                        int perPage = this.windowsPerPage;
                        int tcs = count / perPage;
                        totalPageSize = (count % perPage != 0 ? tcs + 1 : tcs) * perPage;
                    } else {
                        totalPageSize = pageSize;
                    }
                }
                currentPage = lastSinglePos;
                if (totalPageSize > 64) {
                    totalPageSize = 64;
                }
                playGrid.requestPage(currentPage);
                AppConfig.selectedPosition = new PagePosition(currentPage, currentWindowIndex, viewId);
            } else {
                totalPageSize = pageSize;
            }

            if (oldWNum != 1 && newWNum != 1) {
                // Between two multi-window counts, the pressed position decides page and index:
                // position 9 with 6 windows gives page 1, index 3.
                currentWindowIndex = viewId % newWNum;
                currentPage = viewId / newWNum;
                playGrid.requestPage(currentPage);
                AppConfig.selectedPosition = new PagePosition(currentPage, currentWindowIndex, viewId);
                removePendingTasks(newWNum);
            }
            // single window back to multiple windows
            if (oldWNum == 1 && newWNum != 1) {
                // For example, lastSinglePos 6 into 4 windows gives page 1, index 2. With keys up
                // to 9 and pageSize -1, windowCount grows from 2 to 10, which gives 3 pages.
                int singlePos = lastSinglePos;
                currentWindowIndex = singlePos % newWNum;
                currentPage = singlePos / newWNum;
                playGrid.requestPage(currentPage);
                AppConfig.selectedPosition = new PagePosition(currentPage, currentWindowIndex, viewId);
                lastSinglePos = -1;

                int windowCount = oldWNum * (currentPage + 1);
                int maxKey = 0;
                for (Integer k : devices.keySet()) {
                    if (k > maxKey) {
                        maxKey = k;
                    }
                }
                int tpend = (viewId > maxKey ? viewId : maxKey) + 1;
                if (totalPageSize < 0) {
                    if (tpend > windowCount) {
                        windowCount = tpend;
                    }
                } else {
                    windowCount = totalPageSize;
                }
                totalPageSize = windowCount % newWNum != 0 ? windowCount / newWNum + 1 : windowCount / newWNum;
                removePendingTasks(newWNum);
            }

            Logger.debug("onnumChanged mCurrentPos=" + currentWindowIndex + ";currentPage=" + currentPage
                    + "position=" + viewId);
            // A new adapter is built on every change; setting it rebuilds the grid's cells.
            gridAdapter =
                    new PlayAdapter(getActivity(), layoutHelper, playGrid, devices, iconHolder, this,
                            singleAtLast, totalPageSize);

            // The indicator takes the new adapter's page count and the current page.
            playGrid.setAdapter(gridAdapter);
            flowIndicator.setPageInfo(gridAdapter.getPageCount(), currentPage);
        }

        PagedDragDropGrid grid = playGrid;
        if (grid == null) {
            return;
        }
        // Drag is allowed only in Other mode. In digital zoom a new ZoomAttacher is placed on the
        // pressed window's image with the current scale mode.
        BaseWindowFragment.WindowMode current = mode;
        if (current == BaseWindowFragment.WindowMode.Other) {
            grid.setDragEnable(true);
        } else if (current == BaseWindowFragment.WindowMode.PTZ) {
            grid.setDragEnable(false);
        } else if (current == BaseWindowFragment.WindowMode.DigitalZoom) {
            grid.setDragEnable(false);
            ViewGroup cell = (ViewGroup) ((RelativeLayout) playGrid.getCellView(viewId)).getChildAt(0);
            if (zoomMode == 0) {
                photoViewAttacher = new ZoomAttacher((MyImageView) cell.getChildAt(0), 0);
            } else {
                photoViewAttacher = new ZoomAttacher((MyImageView) cell.getChildAt(0), 1);
            }
        }

        for (Integer winIndex : cores.keySet()) {
            getPreviewImage(winIndex);
        }
    }

    /**
     * Clears the player cores of the page that has just been left.
     */
    public void clearOffPageCores(int windowNum, int page, int lastPage) {
        // Clears cores between the page left and the current one. Moving forward from page 1 to 2
        // with 4 windows clears keys 4 to 7, and moving back from 1 to 0 also clears 4 to 7. The
        // pass is skipped when there are more than 64 cores.
        if (cores.size() > 64) {
            return;
        }
        int pageEnd = (page + 1) * windowNum;
        Integer[] keys = new Integer[cores.keySet().size()];
        cores.keySet().toArray(keys);
        for (int i = 0; i < keys.length; i++) {
            int key = keys[i];
            if (page > lastPage) {
                if (key < windowNum * page && key >= windowNum * lastPage) {
                    iconHolder.clearCore(key, playTasks[key]);
                }
            } else if (key >= pageEnd && key < (lastPage + 1) * windowNum) {
                iconHolder.clearCore(key, playTasks[key]);
                Logger.debug("clear playcore at =" + key);
            }
        }
    }

    @Override
    public void onEnabledChanged(boolean offLine) {
        Logger.debug("test onCompleted");
        if (ptzViewShown) {
            RelativeLayout layoutPtz = (PlayCell) playGrid.getCellView(toRecordIndex(currentWindowIndex, false));
            RelativeLayout.LayoutParams uiParams = (RelativeLayout.LayoutParams) ((ViewGroup) layoutPtz
                    .getChildAt(0)).getLayoutParams();
            RelativeLayout.LayoutParams pParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            pParams.height = uiParams.height;
            pParams.width = uiParams.width;
            ViewGroup pv = (ViewGroup) ptzView.getParent();
            if (pv != null) {
                pv.removeView(ptzView);
            }
            layoutPtz.addView(ptzView, pParams);
        }
        if (!AppConfig.reloadPending) {
            uiHandler.sendEmptyMessage(837);
        }
    }

    /**
     * Stops every player core in the background.
     *
     * @param canReplay keeps the device list when true
     * @param isStop    does not mark the devices as stopped when true
     */
    public void stopAll(final boolean canReplay, final boolean isStop) {
        // Cancels the snapshot timer, lets the screen sleep, ends recordings and turns sound and
        // talk off on the UI thread. It then stops every device's core on the executor and reports
        // the number of stopped cores with message 291.
        Timer timer = this.snapshotTimer;
        if (timer != null) {
            timer.cancel();
            this.snapshotTimer = null;
            // the cancelled tasks are dropped so the next connect schedules new ones
            snapshotTasks.clear();
        }
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cores = iconHolder.getCores();
        stopAllRecording();
        controlBar.onSoundChanged(false);
        controlBar.onTalkChanged(false);
        if (cores == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int ct = 0;
                for (Integer k : devices.keySet()) {
                    // Unless isStop is set, each device is marked stopped, so startPlay stops its
                    // core rather than replaying it.
                    if (!isStop) {
                        setDeviceStopped(k, true);
                    }
                    PlayerCore onpc = cores.get(k);
                    if (onpc == null) {
                        continue;
                    }

                    ct++;
                    stopCore(onpc);
                    // While restoring, stopped windows are flagged so their title reads as
                    // stopping.
                    if (restoring) {
                        stoppingFlags.put(k, true);
                    }
                }
                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putBoolean("canReplay", canReplay);
                bundle.putBoolean("isStop", isStop);
                msg.arg1 = ct;
                msg.setData(bundle);
                msg.what = 291;
                uiHandler.sendMessage(msg);
            }
        });
    }

    public void setControlBar(NoOpListener listener) {
        controlBar = listener;
    }

    public boolean changeMode(BaseWindowFragment.WindowMode newMode) {
        // Returns false when the mode is unchanged. Otherwise it sets the title and vertical menu
        // for PTZ, digital zoom or the default, drops any zoom attacher, and lets the grid scroll
        // only in Other mode.
        if (mode != newMode) {
            if (newMode == BaseWindowFragment.WindowMode.PTZ) {
                setupTitleBar(rootView, getString(R.string.real_preview_cloud), 2);
                verticalMenu.showPtzMenu();
            } else if (newMode == BaseWindowFragment.WindowMode.DigitalZoom) {
                setupTitleBar(rootView, getString(R.string.real_preview_zoom), 2);
                verticalMenu.showZoomMenu();
            } else {
                setupTitleBar(rootView, getString(R.string.real_preview_menu), 3);
                verticalMenu.showDefaultMenu();
            }
            Logger.debug("cleanup before");
            if (photoViewAttacher != null) {
                photoViewAttacher.cleanup();
                photoViewAttacher = null;
            }
            Logger.debug("cleanup after");
            mode = newMode;
            playGrid.setScrollAble(newMode == BaseWindowFragment.WindowMode.Other);
            return true;
        }
        return false;
    }

    public void showAlarmOutputDialog(List<PageState> alarmOutputs) {
        // The dialog sits at the bottom, spans the width and takes two-thirds of the shorter
        // screen side: 1080 × 1920 gives a height of 720.
        LinearLayout alarmoutputLayout = (LinearLayout) getInflater().inflate(
                R.layout.alarmoutput_dialog, null);
        ((TextView) alarmoutputLayout.findViewById(R.id.tv_alarmoutput_dialog_title))
                .setText(getString(R.string.alarm_output));
        ListView alarmOutputListview = (ListView) alarmoutputLayout.findViewById(R.id.listview_alarmoutput);
        setAlarmOutputAdapter(alarmOutputListview, alarmOutputs);
        alarmDialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        alarmDialog.setContentView(alarmoutputLayout);
        Window window = alarmDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        if (AppConfig.screenWidth > AppConfig.screenHeight) {
            wlp.height = AppConfig.screenHeight * 2 / 3;
        } else {
            wlp.height = AppConfig.screenWidth * 2 / 3;
        }
        window.setAttributes(wlp);
        alarmDialog.show();
    }

    public void setAlarmOutputAdapter(ListView listView, List<PageState> outputs) {
        listView.setAdapter(new AlarmOutputAdapter(outputs, getActivity(), controlBar));
    }

    private void switchStream(final PlayerCore playerCore, final int chNo, final int stream,
                              final int devicePos) {
        final DeviceInfo deviceInfo = devices.get(devicePos);
        if (playerCore != null && deviceInfo != null) {
            int ret = playerCore.CameraSwitchChannel(chNo, stream);
            Log.i("PreviewFragment", "CameraSwitchChannel ret=" + ret);
            if (ret != 0 && ret != 19 && ret != 138 && ret != 151) {
                stopCoreAsync(playerCore);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceInfo.setPreviewStream(stream);
                        devices.put(devicePos, deviceInfo);
                        play(devicePos, playerCore, deviceInfo, true);
                        controlBar.onStreamChanged(stream);
                        // The audio flag is looked up by the window devicePos.
                        if (voicePausedWindows.get(devicePos, false)) {
                            pendingResume = true;
                        }
                    }
                });
            } else {
                if (ret == 151 && playerCore.GetIsPPT()) {
                    playerCore.StopPPTAudio();
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        deviceInfo.setPreviewStream(stream);
                        devices.put(devicePos, deviceInfo);
                        controlBar.onStreamChanged(stream);
                    }
                });
            }
        }
    }

    public void loadAlarmOutputs(PlayerCore playerCore, byte[] sendRange, final Handler handler) {
        // Calls custom function 1956 and splits the reply into 84-byte records; trailing bytes
        // short of a record are ignored, so 170 bytes give 2 records. A raw copy of each record is
        // kept for setAlarmOutput.
        alarmOutputRaw = new ArrayList<byte[]>();
        alarmOutputs = new ArrayList<PageState>();

        BaseWindowFragment.callCustomFuncAsync(playerCore, 1956, sendRange, new ProgressDialogListener() {
            @Override
            public void onSuccess(Object obj) {
                super.onSuccess(obj);
                byte[] data = (byte[]) obj;
                // each alarm output takes 84 bytes
                for (int i = 0; i < data.length / 84; i++) {
                    byte[] aData = new byte[84];
                    System.arraycopy(data, i * 84, aData, 0, 84);
                    PageState state = new PageState();
                    state.pageIndex = aData[0];
                    // Bytes 2 and 3 form pageCount, low byte first: 0x2C then 0x01 gives 300.
                    state.pageCount = ((aData[3] & 0xff) << 8) | (aData[2] & 0xff);
                    int nameLength = 0;
                    // The name runs from byte 4 to the first zero byte, at most 64 bytes; an empty
                    // name becomes the alarm output label plus its 1-based number.
                    while (nameLength < 64) {
                        if (aData[nameLength + 4] != 0) {
                            nameLength++;
                            continue;
                        }
                        String name = new String(aData, 4, nameLength);
                        if (name.isEmpty()) {
                            name = getString(R.string.alarm_output) + (i + 1);
                        }
                        state.setPageTitle(name);
                        break;
                    }
                    alarmOutputs.add(state);
                    alarmOutputRaw.add(aData);
                }
                // The handler gets 1 before the dialog opens.
                MessageUtils.send(handler, 1);
                showAlarmOutputDialog(alarmOutputs);
            }
        });
    }

    public void setAlarmOutput(PageState oldState) {
        int pcPos = AppConfig.selectedPosition.id;
        PlayerCore playerCore = cores.get(pcPos);
        // The request is the chosen output's 84-byte record as loadAlarmOutputs kept it (its name
        // in bytes 4 to 67 tells the device which output) with byte 0, the state, and bytes 2 and
        // 3, the timeout low byte first, set. A null oldState sends nothing.
        if (oldState != null) {
            // The record is found by the state's index in alarmOutputs, so oldState must be one of
            // the states from the last load.
            byte[] request = alarmOutputRaw.get(alarmOutputs.indexOf(oldState));
            request[0] = (byte) oldState.getPageIndex();
            request[3] = (byte) ((oldState.getPageCount() & 0xff00) >> 8);
            request[2] = (byte) (oldState.getPageCount() & 0xff);
            if (isRealDevice()) {
                BaseWindowFragment.callCustomFuncAsync(playerCore, 1955, request, new ProgressDialogListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        super.onSuccess(obj);
                        if (obj == null) {
                            showToast(getString(R.string.alarm_output_setting_fail));
                        }
                    }
                });
            } else {
                showToast(getString(R.string.alarm_output_setting_fail));
            }
        }
    }

    /**
     * Whether the selected window holds a device rather than a directory node.
     */
    private boolean isRealDevice() {
        DeviceInfo deviceInfo = devices.get(selectedChannel);
        return deviceInfo != null && !deviceInfo.isDirectory();
    }

    public void setSmartLightMode(SmartLightMode mode) {
        smartLightMode = mode;
    }

    public void executeSmartLightCommand(final int opType, final byte[] data, final int selectedWnIndex,
                                         final PlayerCore core) {
        // Runs on the command executor. Code 1952 probes support unless the result is already
        // known, 1953 sets the mode, and other codes do nothing. A directory or empty window
        // reports off. Results reach the control bar as message 3 only for the window that is
        // still selected.
        AppComponent.getInstance().getCommandExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (isRealDevice()) {
                    if (opType != 1952) {
                        // Setting keeps the device's other properties. The current ones are read
                        // with 1954 and the channel in byte 5, bytes 1 to 4 are copied into the
                        // request, and the channel goes into byte 5. On success the mode is read
                        // back; on failure the stored mode is shown again.
                        if (opType == 1953) {
                            int devNo = devices.get(selectedWnIndex).getPlaynode().dev_ch_no;
                            byte[] pcmd = new byte[20];
                            byte channel = pcmd[5] = (byte) devNo;
                            byte[] oldProperty = callCustomFunc(core, 1954, pcmd);
                            if (oldProperty == null) {
                                return;
                            }
                            byte[] request = data;
                            request[5] = channel;
                            request[1] = oldProperty[1];
                            request[2] = oldProperty[2];
                            request[3] = oldProperty[3];
                            request[4] = oldProperty[4];
                            if (callCustomFunc(core, opType, request) != null) {
                                querySmartLight(core, selectedWnIndex);
                            } else if (selectedChannel == selectedWnIndex) {
                                Message msg = Message.obtain();
                                msg.what = 3;
                                msg.arg1 = smartLightStates.get(selectedWnIndex, 0);
                                uiHandler.sendMessage(msg);
                            }
                        }
                    } else {
                        byte[] probeReply = null;
                        if (smartLightResults.get(selectedWnIndex, 0) == 0) {
                            probeReply = callCustomFunc(core, opType, data);
                        }
                        if (probeReply != null) {
                            // Bit 0 of the reply's first byte marks support: 0x03 is supported and
                            // 0x02 is not.
                            if ((probeReply[0] & 1) == 1) {
                                Logger.debug("it is smartlight");
                                smartLightResults.put(selectedWnIndex, 1);
                                querySmartLight(core, selectedWnIndex);
                            } else {
                                smartLightStates.put(selectedWnIndex, 0);
                                smartLightResults.put(selectedWnIndex, 2);
                                if (selectedChannel == selectedWnIndex) {
                                    smartLightBusy = false;
                                    Message msg = Message.obtain();
                                    msg.what = 3;
                                    msg.arg1 = smartLightStates.get(selectedChannel, 0);
                                    uiHandler.sendMessage(msg);
                                }
                                Logger.debug("it is't smartlight");
                            }
                        } else {
                            // probeReply is null either because the probe was skipped for a known
                            // result or because it failed. Only the failure case reaches the reset
                            // to 0 below, so the next refresh probes again.
                            if (1 == smartLightResults.get(selectedWnIndex, 0)) {
                                querySmartLight(core, selectedWnIndex);
                                return;
                            }
                            if (2 == smartLightResults.get(selectedWnIndex, 0)) {
                                if (selectedChannel == selectedWnIndex) {
                                    smartLightBusy = false;
                                    Message msg = Message.obtain();
                                    msg.what = 3;
                                    msg.arg1 = smartLightStates.get(selectedChannel, 0);
                                    uiHandler.sendMessage(msg);
                                    Logger.debug("it is't smartlight");
                                }
                                return;
                            }
                            smartLightResults.put(selectedWnIndex, 0);
                            if (selectedChannel == selectedWnIndex) {
                                smartLightBusy = false;
                                Message msg = Message.obtain();
                                msg.what = 3;
                                msg.arg1 = smartLightStates.get(selectedChannel, 0);
                                uiHandler.sendMessage(msg);
                                Logger.debug("it is't search fail!");
                            }
                        }
                    }
                } else {
                    Message msg = Message.obtain();
                    msg.what = 3;
                    msg.arg1 = 0;
                    uiHandler.sendMessage(msg);
                }
            }
        });
    }

    public void sendSmartLightCommand(int keyCode, byte[] data) {
        // Targets selectedChannel. An empty selected window shows off, and nothing happens when
        // there are no devices or cores.
        if (!devices.isEmpty() && !cores.isEmpty()) {
            if (devices.get(selectedChannel) != null) {
                PlayerCore pcore = cores.get(selectedChannel);
                executeSmartLightCommand(keyCode, data, selectedChannel, pcore);
            } else {
                controlBar.onSmartLightChanged(SmartLightMode.SMARTLIGHT_OFF, false);
            }
        }
    }

    private void querySmartLight(PlayerCore core, int winPos) {
        // Reads the mode with 1954 and the channel number in byte 5. For the selected window, 0, 1
        // and 2 update the mode, the stored state and the control bar, while 3 changes only the
        // mode. Other windows only store 0 to 2. A failed read for the selected window shows the
        // stored mode again.
        int devNo = devices.get(winPos).getPlaynode().dev_ch_no;
        byte[] sendRange = new byte[20];

        sendRange[5] = (byte) (devNo);

        byte[] mState = callCustomFunc(core, 1954, sendRange);
        if (mState != null) {
            if (selectedChannel == winPos) {
                smartLightBusy = true;
                Message msg = Message.obtain();
                switch (mState[0]) {
                    case 0:
                        setSmartLightMode(SmartLightMode.SMARTLIGHT_OFF);
                        smartLightStates.put(selectedChannel, 0);
                        msg.what = 3;
                        msg.arg1 = 0;
                        uiHandler.sendMessage(msg);
                        break;
                    case 1:
                        setSmartLightMode(SmartLightMode.SMARTLIGHT_MANUAL);
                        smartLightStates.put(selectedChannel, 1);
                        msg.what = 3;
                        msg.arg1 = 1;
                        uiHandler.sendMessage(msg);
                        break;
                    case 2:
                        setSmartLightMode(SmartLightMode.SMARTLIGHT_AUTO);
                        smartLightStates.put(selectedChannel, 2);
                        msg.what = 3;
                        msg.arg1 = 2;
                        uiHandler.sendMessage(msg);
                        break;
                    case 3:
                        setSmartLightMode(SmartLightMode.SMARTLIGHT_NUM);
                        break;
                    default:
                        break;
                }
            } else {
                switch (mState[0]) {
                    case 0:
                        smartLightStates.put(winPos, 0);
                        break;
                    case 1:
                        smartLightStates.put(winPos, 1);
                        break;
                    case 2:
                        smartLightStates.put(winPos, 2);
                        break;
                    default:
                        break;
                }
            }
        } else {
            if (selectedChannel == winPos) {
                smartLightBusy = false;
                Message msg = Message.obtain();
                msg.what = 3;
                msg.arg1 = smartLightStates.get(winPos, 0);
                uiHandler.sendMessage(msg);
            }
        }
    }

    private synchronized byte[] callCustomFunc(PlayerCore core, int opType, byte[] request) {
        // Synchronized on the fragment, so custom calls from several executor threads reach the
        // cores one at a time.
        return core.CallCustomFunc(opType, request);
    }

    public void onAlarmStateChanged(long pCamera, int chNo, boolean opened) {
        // Marks the window playing this camera and channel. An opened alarm shows the icon only
        // while that core plays; a closed one removes it. Unknown cameras are ignored.
        if (cores == null || cores.size() <= 0) {
            return;
        }
        int pos = findWindow(pCamera, chNo);
        if (pos < 0) {
            return;
        }
        markedDevWindows.put(pos, opened);

        Log.d("TAG21", "pCamera = " + pCamera + ",pos=" + pos + "\uff0ciChNo = " + chNo + ",isOpen = " + opened);
        if (opened) {
            PlayerCore posCore = cores.get(pos);
            int camState = posCore.PlayCoreGetCameraPlayerState();
            if (camState == PlayingState.PLAYING) {
                addDevRecordIcon(pos);
            }
        } else {
            removeDevRecordIcon(pos);
        }
    }

    /**
     * Finds the window that plays the given camera channel.
     *
     * @param pCamera camera handle
     * @param chNo    channel number
     * @return window position, or -1
     */
    public int findWindow(long pCamera, int chNo) {
        // A window matches only when both the core's camera handle and the device's channel number
        // match; the first match found is returned.
        int pos = -1;

        if (cores == null || cores.size() <= 0) {
            return pos;
        }
        for (Integer winkey : cores.keySet()) {
            PlayerCore pc = cores.get(winkey);
            if (pc != null && pCamera == pc.PCamera && devices != null && devices.get(winkey) != null
                    && chNo == devices.get(winkey).iChNo) {
                pos = winkey;
                break;
            }
        }
        return pos;

    }

    public void showMenuLayout(LinearLayout linearLayout) {
    }

    public void hideMenuLayout(LinearLayout linearLayout) {
    }

    class StatePollThread implements Runnable {
        /**
         * Every 500 ms while speedVisible is set. Outside PTZ and zoom it sends one state report
         * per core on the current page, 50 ms apart, and then an allIdle message. In PTZ or zoom
         * only currentCore is reported, at position page × windows + index.
         */
        @Override
        public void run() {
            LinkedHashMap<Integer, PlayerCore> pclist = new LinkedHashMap<Integer, PlayerCore>();
            while (speedVisible) {
                if (!suppressUpdate && cores.size() != 0) {
                    BaseWindowFragment.WindowMode current = mode;
                    if (current != BaseWindowFragment.WindowMode.PTZ
                            && current != BaseWindowFragment.WindowMode.DigitalZoom) {
                        // The cores are copied into pclist so the loop does not walk the live map
                        // while other threads change it; the copy is cleared after each pass. A
                        // copy that meets such a change is dropped and tried on the next pass.
                        try {
                            pclist.putAll(cores);
                        } catch (ConcurrentModificationException e) {
                            pclist.clear();
                            SystemClock.sleep(50);
                            continue;
                        }
                        boolean allIdle = true;
                        for (Integer pos : pclist.keySet()) {
                            Message msg = Message.obtain();
                            Bundle data = new Bundle();

                            msg.what = 0;
                            PlayerCore pc = pclist.get(pos);
                            if (pc == null) {
                                continue;
                            }
                            int windowNum = layoutHelper.getWindowNum();
                            int pend = (currentPage + 1) * windowNum;
                            // Windows off the current page are not polled, so they send no state
                            // and do not count toward allIdle.
                            if (pos >= currentPage * windowNum && pos < pend) {
                                msg.arg1 = pc.PlayCoreGetCameraPlayerState();
                                msg.arg2 = pos;
                                data.putInt("fps", pc.GetPlayFrameRate());
                                // The bit rate is divided by 8 for display, so 2048 becomes 256.
                                data.putInt("kbps", pc.GetFrameBitRate() / 8);
                                msg.setData(data);
                                // This reads as (state not 4 and not 0) or devices empty; any such
                                // window keeps allIdle false.
                                if (msg.arg1 != PlayerStates.STOPPED && msg.arg1 != 0 || devices.isEmpty()) {
                                    allIdle = false;
                                }
                                uiHandler.sendMessage(msg);
                                SystemClock.sleep(50);
                            }
                        }
                        uiHandler.sendMessage(Message.obtain(uiHandler, 1, allIdle));
                        pclist.clear();
                    } else {
                        // A non-playing or absent core makes uiHandler refresh the mode; with no
                        // core at all the pass waits 500 ms and starts over.
                        PlayerCore pc = currentCore;
                        if (pc == null || pc.PlayCoreGetCameraPlayerState() != PlayingState.PLAYING) {
                            uiHandler.sendEmptyMessage(1638);
                            if (currentCore == null) {
                                SystemClock.sleep(500);
                                continue;
                            }
                        }
                        Message msg = Message.obtain();
                        Bundle data = new Bundle();
                        msg.what = 0;
                        msg.arg1 = currentCore.PlayCoreGetCameraPlayerState();
                        msg.arg2 = currentPage * layoutHelper.getWindowNum() + currentWindowIndex;
                        data.putInt("fps", currentCore.GetPlayFrameRate());
                        data.putInt("kbps", currentCore.GetFrameBitRate() / 8);
                        msg.setData(data);
                        uiHandler.sendMessage(msg);
                    }
                    SystemClock.sleep(500);
                } else {
                    SystemClock.sleep(500);
                }
            }
            Logger.info("stateThread stop");
        }
    }

    private class PtzGestureListener extends GestureDetector.SimpleOnGestureListener {
        private void handleDoubleTap(MotionEvent e) {
            Logger.debug("onDoubleTap mCurrentPos" + currentWindowIndex);
            // Outside PTZ mode, a double tap asks both bars for a one-window count, or from one
            // window for the count saved in windowsPerPage. doubleTapping is raised around those
            // calls.
            currentCore = cores.get(getRecordIndex(currentWindowIndex));
            if (mode != BaseWindowFragment.WindowMode.PTZ) {
                doubleTapping = true;
                if (layoutHelper.getWindowNum() != 1) {
                    controlBar.onCountChanged(1);
                    audioBar.onCountChanged(1);
                } else {
                    syncWindowNum();
                }
                doubleTapping = false;
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            handleDoubleTap(e);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Logger.debug("velocityX=" + velocityX);
            // Flinging pages in the multi-window view; in the one-window view the fling is not
            // consumed, so the release snaps to a whole page as it does after a drag.
            if (layoutHelper.getWindowNum() != 1) {
                return playGrid.handleFling(velocityX);
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Logger.debug("distanceX=" + distanceX + ";distanceY=" + distanceY);
            // A one-finger scroll of more than 10 px on either axis in PTZ mode is consumed and
            // sets ptzActive, so the finger-up sends the stop. Commands go out only while the
            // current core plays.
            if (e1.getPointerCount() == 1 && mode == BaseWindowFragment.WindowMode.PTZ
                    && (Math.abs(distanceX) > 10.0F || Math.abs(distanceY) > 10.0F)) {
                if (currentCore != null && currentCore.PlayCoreGetCameraPlayerState() == PlayingState.PLAYING) {
                    movePtz(distanceX, distanceY);
                }
                ptzActive = true;
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Logger.debug("onSingleTapConfirmed");
            return true;
        }

        // picks one of eight directions from the scroll distances
        private void movePtz(float distanceX, float distanceY) {
            if (Math.abs(distanceX) >= Math.abs(distanceY)) {
                // The larger axis decides, and the smaller over the larger gives a ratio. Up to
                // 0.404 means a straight move along the larger axis; above 0.404 up to 1 means a
                // diagonal whose second side comes from the smaller axis' sign. Scroll distances
                // point against the finger, so distanceX -20 with distanceY 5 gives ratio 0.25 and
                // the branch that shows the right arrow.
                float ratio = Math.abs(distanceY) / Math.abs(distanceX);
                if (distanceX <= 0.0f) {
                    if (0.0f < ratio && ratio <= 0.404f) {
                        Logger.info("---右");
                        sendPtz((byte) 12);
                        ptzView.showRight();
                    } else if (0.404f < ratio && ratio <= 1.0f) {
                        if (distanceY > 0.0f) {
                            Logger.info("---右上");
                            sendPtz((byte) 36);
                            ptzView.showRightTop();
                        } else if (distanceY < 0.0f) {
                            sendPtz((byte) 38);
                            Logger.info("---右下");
                            ptzView.showRightBottom();
                        }
                    }
                } else {
                    if (0.0f < ratio && ratio <= 0.404f) {
                        Logger.info("---左");
                        sendPtz((byte) 11);
                        ptzView.showLeft();
                    } else if (0.404f < ratio && ratio <= 1.0f) {
                        if (distanceY > 0.0f) {
                            sendPtz((byte) 35);
                            ptzView.showLeftTop();
                            Logger.info("---左上");
                        } else if (distanceY < 0.0f) {
                            sendPtz((byte) 37);
                            Logger.info("---左下");
                            ptzView.showLeftBottom();
                        }
                    }
                }
            } else {
                // The same split applies when the vertical distance is larger: distanceY -30 and
                // distanceX 20 give ratio 0.67, and the positive distanceX picks the lower-left
                // diagonal.
                float ratio = Math.abs(distanceX) / Math.abs(distanceY);
                if (distanceY <= 0.0f) {
                    if (0.0f < ratio && ratio <= 0.404f) {
                        Logger.info("---下");
                        sendPtz((byte) 10);
                        ptzView.showBottom();
                    } else if (0.404f < ratio && ratio <= 1.0f) {
                        if (distanceX > 0.0f) {
                            Logger.info("---左下");
                            sendPtz((byte) 37);
                            ptzView.showLeftBottom();
                        } else if (distanceX < 0.0f) {
                            Logger.info("---右下");
                            sendPtz((byte) 38);
                            ptzView.showRightBottom();
                        }
                    }
                } else {
                    if (0.0f < ratio && ratio <= 0.404f) {
                        Logger.info("---上");
                        sendPtz((byte) 9);
                        ptzView.showTop();
                    } else if (0.404f < ratio && ratio <= 1.0f) {
                        if (distanceX > 0.0f) {
                            Logger.info("---左上");
                            sendPtz((byte) 35);
                            ptzView.showLeftTop();
                        } else if (distanceX < 0.0f) {
                            Logger.info("---右上");
                            sendPtz((byte) 36);
                            ptzView.showRightTop();
                        }
                    }
                }
            }
        }
    }
}
