/*
 * Keeps a paged grid of video windows, each backed by a PlayerCore stored in cores by window
 * position, along with per-window recording cores, voice flags and device-record marks. Cores
 * passed to enqueueStop go into stopQueue, and a loop that onViewCreated starts on the shared
 * executor stops them. Cores that report state 1 are re-queued, and a core that is still recording
 * has its icon and map entry removed on the main thread through iconHolder's handler. Indexes
 * relative to the current page become absolute record indexes through toRecordIndex, which needs
 * layoutHelper to be set. Orientation changes reorder the stored display sizes and toggle
 * fullscreen, and subclasses supply onFullScreenChanged and switchWindow.
 */
package com.taltalia.eye.fragment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.PlayAdapter;
import app.config.AppConfig;
import app.config.PlayerStates;
import app.config.PlayingState;
import app.config.SmartLightMode;
import dispatch.CallbackHandler;
import app.play.listener.RequestCallback;
import listener.ui.NoOpListener;
import app.play.model.DeviceInfo;
import app.play.model.LayoutHelper;
import app.play.model.PagePosition;
import app.play.model.PlayerCache;
import app.device.core.component.AppComponent;

import com.Player.Core.PlayerClient;
import com.Player.Core.PlayerCore;
import com.Player.web.response.ResponseCommon;
import com.Player.web.websocket.ClientCore;
import com.velvelix.mvpart.util.ActivityUtil;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.app.AndroidApplication;
import com.taltalia.eye.app.BaseFrg;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.DensityUtil;
import com.taltalia.eye.utils.FileUtils;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.utils.SdCardHelper;
import com.taltalia.eye.widget.CircleFlowIndicator;
import com.taltalia.eye.widget.PTZView;
import com.taltalia.eye.widget.photoview.PhotoViewAttacher;
import com.taltalia.eye.widget.playwindow.PagedDragDropGrid;
import com.taltalia.eye.widget.playwindow.PlayCell;
import com.tvviewer.eye.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Top-level base for all "window" fragments, holding the play grid,windows and audio.
 */
public abstract class BaseWindowFragment extends BaseFrg implements PlayerCache.StopListener {

    protected MainActivity mainActivity;
    protected PagedDragDropGrid playGrid;
    protected PlayAdapter gridAdapter;
    protected ViewGroup topBar;
    protected ViewGroup bottomBar;
    protected View rootView;
    protected PTZView ptzView;
    protected LayoutHelper layoutHelper;
    /**
     * Cleared on every orientation change in applyOrientation.
     */
    protected LinkedHashMap<Integer, String> windowDeviceNames = new LinkedHashMap<>();
    /**
     * Window index relative to the current page. It is always passed to toRecordIndex with
     * absolute false to reach the record-index space.
     */
    protected int currentWindowIndex = 0;
    /**
     * Multiplies the per-page window count in toRecordIndex, so changing it shifts every record
     * index that is computed from currentWindowIndex.
     */
    protected int currentPage = 0;
    protected int selectedRow = 0;
    /**
     * Keyed by window position and iterated in insertion order by pauseOtherAudio and
     * updateParentDevices. Looking up an empty window gives null, and every caller checks for
     * that.
     */
    protected LinkedHashMap<Integer, PlayerCore> cores = new LinkedHashMap<>();
    /**
     * Serves three roles here: its handler runs recording cleanup on the main thread for the stop
     * loop, its icon-layout map remembers which cells carry icons for refreshRecordIcons, and
     * onViewCreated registers this fragment with it as the StopListener.
     */
    protected PlayerCache iconHolder = new PlayerCache();
    protected TextView speedText;
    /**
     * Only updateVoiceState checks this for null. toggleVoice and startRecordingAt call it
     * directly, so it must be set before they run.
     */
    protected NoOpListener controlBar;
    protected NoOpListener audioBar;
    protected PhotoViewAttacher photoViewAttacher;
    protected CircleFlowIndicator flowIndicator;
    /**
     * Consumed by updateVoiceState, which reopens audio at most once per setting and then clears
     * it.
     */
    protected boolean pendingResume = false;
    /**
     * Incremented by the stop loop for each core it takes out of the queue in a state other than
     * 1.
     */
    protected int stoppedCount;
    /**
     * Counts every enqueueStop call, including calls for pausing cores that are never queued.
     */
    protected int receivedCount;
    protected WindowMode mode = WindowMode.Other;
    protected String imageDir;
    protected String videoDir;

    /**
     * Maps a record index to the core that records in that window. stopSnapVideoAt uses its
     * position argument directly as the key.
     */
    protected SparseArray<PlayerCore> recordingCores = new SparseArray<>();

    protected PlayerCore currentCore;
    protected SparseIntArray windowIds = new SparseIntArray();
    /**
     * Initialized while windowIds is still empty, so this starts at 0.
     */
    protected int windowCount = windowIds.get(0, 0);

    protected String sdcardPath;
    protected String baseDir;
    protected boolean speedVisible = true;
    protected ExecutorService executor;
    /**
     * Unbounded queue filled by enqueueStop and drained by processStopQueue on an executor thread.
     */
    protected LinkedBlockingQueue<PlayerCore> stopQueue = new LinkedBlockingQueue<>();
    protected boolean orientationChanged = false;
    /**
     * Set in onConfigurationChanged before the new orientation is applied. Nothing in this class
     * clears it.
     */
    protected boolean configChanged = false;
    protected boolean pendingUpdate = false;
    protected int selectedChannel = 0;
    /**
     * Record index to device-record mark. A true value means addDevRecordIcon put an icon there,
     * and unmarkDevRecord and closeMarkedWindows undo that.
     */
    protected SparseBooleanArray markedDevWindows = new SparseBooleanArray();

    /**
     * True means toggleVoice turned sound on for that window and false means it turned it off.
     * pauseOtherAudio and updateVoiceState reopen audio only where the value is true, and a
     * missing key reads as false.
     */
    protected SparseBooleanArray voicePausedWindows = new SparseBooleanArray();
    /**
     * Parent device ids whose channel count has already been sent through syncDevChannels. An id
     * stays listed after a successful update, which stops updateParentDevices from sending it
     * again.
     */
    protected List<String> pendingParentIds = new ArrayList<>();

    public static SparseBooleanArray sharedFlags = new SparseBooleanArray();

    public enum WindowMode {
        PTZ, DigitalZoom, Other
    }
    // Application instance shared across fragments.
    AndroidApplication application = AndroidApplication.getInstance();
    /**
     * Used by syncDevChannels to query a device's channel count.
     */
    final PlayerClient playerClient = application.getPlayerClient();

    /**
     * Runs the stop queue loop.
     */
    public class StopQueueTask implements Runnable {

        /**
         * Runs processStopQueue on the executor thread, and run returns only when that loop ends.
         */
        @Override
        public void run() {
            processStopQueue();
        }
    }

    /**
     * Drains stopQueue until AppConfig.stopLoopRunning is cleared, or until the view is gone and
     * the queue is empty. Each pass handles at most one core.
     */
    private void processStopQueue() {
        // The flag is set to true on entry, so the loop starts whatever its previous value was.
        // Clearing AppConfig.stopLoopRunning elsewhere ends the loop after the current pass, and so
        // does an empty queue once this fragment's view is destroyed.
        AppConfig.stopLoopRunning = true;
        while (AppConfig.stopLoopRunning && (getView() != null || stopQueue.size() > 0)) {
            if (stopQueue.size() > 0) {
                try {
                    PlayerCore stopCore = stopQueue.take();
                    if (stopCore == null) {
                        return;
                    }
                    // A core that is still recording has its recording turned off before it is
                    // stopped, so the file is closed along with the stream.
                    if (stopCore.GetIsSnapVideo()) {
                        stopCore.SetSnapVideo(false);
                        // Its window's entry and icon go on the main thread, where they are kept.
                        iconHolder.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // SparseArray.indexOfValue compares by reference, so only the
                                // window that holds this exact core instance is found.
                                int recording = recordingCores.indexOfValue(stopCore);
                                if (recording >= 0) {
                                    // keyAt already yields an absolute record index, which is why
                                    // global is true.
                                    stopRecordingAt(recordingCores.keyAt(recording), true);
                                }
                            }
                        });
                    }
                    int state = stopCore.PlayCoreGetCameraPlayerState();
                    // cores in state 1 are queued again and retried later
                    if (state != 1) {
                        // A core that was already stopped elsewhere is not stopped again but still
                        // counts as stopped.
                        if (!stopCore.isStop) {
                            stopCore.Stop();
                        }
                        stoppedCount++;
                    }
                    else {
                        // The core goes to the tail of the queue, and the 50 ms sleep means a lone
                        // core in state 1 is polled about every 50 ms.
                        stopQueue.put(stopCore);
                        Thread.sleep(50);
                    }
                    Logger.debug("pcNeedStopList.size=" + stopQueue.size());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Nothing queued: wait a little instead of spinning on the empty queue.
                SystemClock.sleep(50);
            }
        }
    }

    /**
     * Swap the recording cores and voice flags of two windows.
     */
    protected void swapWindowStates(int first, int second) {
        // Checking the size first skips the work when nothing records. The put-or-remove pairs
        // keep a window without a recorder absent from the map rather than mapping it to null. For
        // example, if window 0 records with core A and window 1 does not, window 0's entry is
        // removed and window 1 maps to A.
        if (recordingCores.size() > 0) {
            PlayerCore firstCore = recordingCores.get(first);
            PlayerCore secondCore = recordingCores.get(second);
            if (secondCore != null) {
                recordingCores.put(first, secondCore);
            } else {
                recordingCores.remove(first);
            }
            if (firstCore != null) {
                recordingCores.put(second, firstCore);
            } else {
                recordingCores.remove(second);
            }
        }
        // Missing voice flags read as false, so after the swap both keys exist, possibly with the
        // value false.
        boolean firstPaused = voicePausedWindows.get(first, false);
        boolean secondPaused = voicePausedWindows.get(second, false);
        voicePausedWindows.put(first, secondPaused);
        voicePausedWindows.put(second, firstPaused);
    }

    /**
     * The map entry is removed right away, but the icon is removed later through new Handler(),
     * which binds to the calling thread's Looper, so the caller must run on a thread that has one.
     */
    public void stopRecordingAt(int otherPos, boolean global) {
        // With global false, otherPos is treated as a page-relative window and offset by the
        // current page.
        final int index = toRecordIndex(otherPos, global);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                removeRecordIcon(index);
            }
        });
        recordingCores.remove(index);
        Logger.info("preview removeRecordeStatusIcon=" + index + "recorderCores.size=" + recordingCores.size());
    }

    public void addRecordIcon(int index) {
        // The cell must be a RelativeLayout containing a RelativeLayout with id rl. Any other cell
        // view makes these casts throw.
        RelativeLayout parent = (RelativeLayout) playGrid.getCellView(index);
        RelativeLayout child = (RelativeLayout) parent.findViewById(R.id.rl);
        // find icon view by id
        ImageView iv = (ImageView) child.findViewById(R.id.record_icon);

        // The icon is added only when the cell has none yet, so repeated calls for the same index
        // leave a single icon.
        if (iv == null) {
            iv = new ImageView(getActivity());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The icon sits 4 dp from the left and 5 dp from the top, clear of the device-record
            // icon, which addDevRecordIcon places at 30 dp.
            int margin = DensityUtil.dip2px(getActivity(), 4.0F);
            layoutParams.topMargin = DensityUtil.dip2px(getActivity(), 5.0F);
            layoutParams.leftMargin = margin;
            iv.setLayoutParams(layoutParams);
            iv.setImageResource(R.drawable.live_icon_record);
            iv.setId(R.id.record_icon);
            // add view
            child.addView(iv);
            // Remembering the layout lets refreshRecordIcons lay the cell out again after the grid
            // is rebuilt.
            iconHolder.getIconLayouts().put(index, child);
        }
    }

    /**
     * @param position select position
     */
    public void selectWindow(final int position) {
        // The same position serves as the key into cores and as the cell index in playGrid.
        currentCore = cores.get(position);
        selectedChannel = position;
        // The cell that was highlighted before is found from AppConfig.selectedPosition and
        // unhighlighted before that position is replaced.
        int index = playGrid.locateCell(AppConfig.selectedPosition.page, AppConfig.selectedPosition.index);
        // reset background color of lastest we selected view.
        ViewGroup old = (ViewGroup) playGrid.getCellView(index);
        if (old != null) {
            old.setBackgroundColor(getResources().getColor(R.color.window_unselected));
        }

        try {
            if (playGrid.getCellView(position) instanceof ViewGroup) {
                // get the window will be selected
                ViewGroup cell = (ViewGroup) playGrid.getCellView(position);
                if (cell == null) {
                    return;
                }
                // set Position object
                AppConfig.selectedPosition = new PagePosition(currentPage, currentWindowIndex, position);
                // background color of selected view
                cell.setBackgroundColor(getResources().getColor(R.color.window_selected));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings the control bar's sound, talk, record and smart-light states in line with
     * currentCore. pos is looked up in voicePausedWindows to decide whether to reopen audio.
     */
    public void updateVoiceState(int pos) {
        if (controlBar == null) {
            return;
        }
        if (currentCore != null && (currentCore.PlayCoreGetCameraPlayerState() == PlayingState.PLAYING || currentCore.IsPausing)) {
            // Update the audio state from whether the voice is paused
            if (!currentCore.GetIsVoicePause()) {
                controlBar.onSoundChanged(true);
                // Audio reopens only when the window's voice flag is true and a resume is pending.
                // Clearing pendingResume limits this to one reopen.
                if (voicePausedWindows.get(pos, false) && pendingResume) {
                    openAudio(currentCore);
                    pendingResume = false;
                }
            } else {
                controlBar.onSoundChanged(false);
            }

            // Determine whether the device supports two-way audio
            if (!currentCore.GetIsPPT()) {
                controlBar.onTalkChanged(false);
            } else {
                // With two-way audio on, close the playing audio and mark the window as paused
                if (!currentCore.GetIsVoicePause()) {
                    closeAudio(currentCore);
                    controlBar.onSoundChanged(false);
                    voicePausedWindows.put(toRecordIndex(currentWindowIndex, false),false);
                }
                controlBar.onTalkChanged(true);
            }
            // Check whether recording is active
            if (!currentCore.GetIsSnapVideo()) {
                removeRecordIcon(toRecordIndex(currentWindowIndex, false));
                if(recordingCores.get(toRecordIndex(currentWindowIndex, false)) != null){
                    recordingCores.remove(toRecordIndex(currentWindowIndex, false));
                }
                controlBar.onRecordChanged(false);
            }else{
                controlBar.onRecordChanged(true);
            }
        } else {
            controlBar.onSoundChanged(false);
            controlBar.onTalkChanged(false);
            controlBar.onRecordChanged(false);
            controlBar.onSmartLightChanged(SmartLightMode.SMARTLIGHT_OFF, false);
        }
    }

    /**
     * swap screen size
     */
    public void swapScreenSize() {
        // Swaps AppConfig.displayHeight and AppConfig.displayWidth without a temporary. For
        // example, 3 and 7 become 10 and 3, then 7 and 3. It stays correct even if the sum
        // overflows, because int addition and subtraction wrap.
        AppConfig.displayHeight = AppConfig.displayHeight + AppConfig.displayWidth;
        AppConfig.displayWidth = AppConfig.displayHeight - AppConfig.displayWidth;
        AppConfig.displayHeight = AppConfig.displayHeight - AppConfig.displayWidth;
    }

    public void pauseOtherAudio(int index) {
        // Only the window at index may keep audio, and only when its voice flag is true. For
        // example, with index 2 and playing cores at 0 and 2, core 0 is closed if its voice is on,
        // and core 2 is opened if its flag is true and its voice is paused.
        for (Integer pos : cores.keySet()) {
            PlayerCore core = cores.get(pos);
            if (core != null && (core.PlayCoreGetCameraPlayerState() == PlayingState.PLAYING || core.IsPausing)) {
                boolean voicePaused = voicePausedWindows.get(pos, false);
                boolean sameChannel =  pos == index;
                if (sameChannel) {
                    if (voicePaused) {
                        if (core.GetIsVoicePause()) {
                            openAudio(core);
                        }
                    } else if (!core.GetIsVoicePause()) {
                        closeAudio(core);
                    }
                } else {
                    if (!core.GetIsVoicePause()) {
                        closeAudio(core);
                    }
                }
            }
        }
    }

    public boolean isSnapCapable() {
        return PlayerStates.isPlayFailed(currentCore);
    }

    public boolean isOtherMode() {
        return mode == WindowMode.Other;
    }

    public void stopSnapVideoAt(int position) {
        // position is used directly as both the cores key and the record index, with no page
        // offset.
        PlayerCore core = cores.get(position);
        if(core != null){
            if(core.GetIsSnapVideo()) {
                // The icon is removed whenever the core records, but recording is switched off
                // only if this window also has an entry in recordingCores.
                removeRecordIcon(position);
                if(recordingCores.get(position) != null){
                    core.SetSnapVideo(false);
                    recordingCores.remove(position);
                }
            }
        }
    }

    /**
     * Remove recording icon for core at given window index.
     *
     * @param index window index
     */
    public void removeRecordIcon(final int index) {
        final View cv = playGrid.getCellView(index);

        // The instanceof check also rejects a null cell view.
        if (!(cv instanceof ViewGroup)) {
            return;
        }

        ViewGroup cell = (ViewGroup) cv;
        // The first child is taken as the inner layout here, where addRecordIcon looks it up by
        // its id.
        RelativeLayout child = (RelativeLayout) cell.getChildAt(0);
        if (child == null) {
            return;
        }
        // find icon view by id
        ImageView iv = (ImageView) child.findViewById(R.id.record_icon);
        if (iv != null) {
            iv.setVisibility(View.GONE);
            // remove view
            child.removeView(iv);
            // The layout stays in the icon-layout map after the icon is removed, so
            // refreshRecordIcons still visits it.
            iconHolder.getIconLayouts().put(index, child);
        }

    }

    public boolean isRecordable() {
        return PlayerStates.isPlayStopped(currentCore);
    }

    /**
     * Closes the side menu, reorders the stored display sizes for the new orientation and switches
     * fullscreen on or off. The speed text is white in landscape and black in portrait.
     */
    public void applyOrientation(int orientation) {
        windowDeviceNames.clear();
        int color = 0;
        if (mainActivity.isMenuOpen()) {
            mainActivity.closeMenu();
        }
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                // After this, AppConfig.displayHeight holds the smaller of the two values in
                // landscape.
                if (AppConfig.displayHeight > AppConfig.displayWidth) {
                    swapScreenSize();
                }
                color = Color.WHITE;
                getActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // fullscreen display
                onFullScreenChanged(true);
                break;
            // portrait
            case Configuration.ORIENTATION_PORTRAIT:

                // After this, AppConfig.displayHeight holds the larger of the two values in
                // portrait.
                if (AppConfig.displayHeight < AppConfig.displayWidth) {
                    swapScreenSize();
                }

                color = Color.BLACK;
                getActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // cancel fullscreen display
                onFullScreenChanged(false);
                break;
            default:
                break;
        }
        // For any other orientation color stays 0, which is fully transparent in ARGB.
        if (speedText != null) {
            speedText.setTextColor(color);
        }
    }

    public void toggleSnapVideo() {
        if (currentCore == null) {
            return;
        }

        // Recording can be toggled only while the core is playing or pausing. In any other state
        // the call does nothing.
        final int deviceState = currentCore.PlayCoreGetCameraPlayerState();
        if (PlayingState.PLAYING == deviceState || currentCore.IsPausing) {
           // Recording is toggled only after the storage request reports a grant. The callback
           // reads currentCore at that moment, not at the time of the request.
           ActivityUtil.requestStorage(getActivity(),new ActivityUtil.Callback(getActivity()){

               @Override
               public void onGranted() {
                   if (!currentCore.GetIsSnapVideo()) {
                       currentCore.SetSnapVideo(true);
                       // after open record, set value of time under 20min,
                       currentCore.SetVideorecordtime(1200, true);
                       // show recording icon
                       startRecordingAt(currentWindowIndex, false);
                       if (currentCore.GetIsVoicePause()) {
                           // When the voice is paused, a media-stream control call is issued on
                           // the executor, away from the callback's thread.
                           executor.execute(new Runnable() {
                               @Override
                               public void run() {
                                   currentCore.PlayCtrlMediaStream(1, 1);
                               }
                           });
                       }
                   } else {
                       currentCore.SetSnapVideo(false);
                       // remove recording icon
                       stopRecordingAt(currentWindowIndex, false);
                       // videoDir is null when no SD card was available at view creation.
                       showToast(formatString(getString(R.string.end_record), videoDir));
                       if (currentCore.GetIsVoicePause()) {
                           executor.execute(new Runnable() {
                               @Override
                               public void run() {
                                   currentCore.PlayCtrlMediaStream(0, 1);
                               }
                           });
                       }
                   }
               }
           });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // configChanged is set before applyOrientation runs, so anything called from it during
        // this change can see the flag.
        super.onConfigurationChanged(newConfig);
        configChanged = true;
        applyOrientation(newConfig.orientation);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the current orientation on resume, so the stored display sizes and the
        // fullscreen flag match the actual configuration.
        applyOrientation(getResources().getConfiguration().orientation);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an SD card the media directories are never set, and imageDir and videoDir stay
        // null.
        if (SdCardHelper.getInstance().isSdCardAvailable()) {
            sdcardPath = SdCardHelper.getInstance().getSdCardPath();
            Logger.info("sdcardPath=" + sdcardPath);
            videoDir = sdcardPath + "/" + getString(R.string.app_name) + "/video/";
            imageDir = sdcardPath + "/" + getString(R.string.app_name) + "/image/";

            FileUtils.makeDirs(imageDir);
            FileUtils.makeDirs(videoDir);
            AppSettings.getInstance(getActivity()).setVideoDir(videoDir);
            AppSettings.getInstance(getActivity()).setImageDir(imageDir);
        } else {
            showToast(getString(R.string.no_sdcard));
        }
        ptzView = new PTZView(getActivity());
        speedText = (TextView) view.findViewById(R.id.tv_speed);
        // executor must be set before openAudio, closeAudio, stopCoreAsync or toggleSnapVideo run,
        // so those depend on this method having run first.
        executor = AppComponent.getInstance().getExecutor();
        // The stop loop takes one executor thread for as long as AppConfig.stopLoopRunning stays
        // true and this view exists or cores wait in the queue. A new loop is started each time the
        // view is created.
        executor.execute(new StopQueueTask());

        iconHolder.setListener(this);

        mainActivity = (MainActivity) getActivity();
        // When system bars show or hide, the screen size is measured again and the grid is
        // rebuilt. PTZ and digital-zoom modes rebuild without scrolling, and the icon layouts are
        // then refreshed.
        mainActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                CommonUtils.updateScreenSize(getActivity());
                AppConfig.systemUiVisibility = visibility;
                // correct position according to visibility of bottom menu bar
                if (playGrid != null) {
                    if (isPtzMode() || isDigitalZoomMode()) {
                        playGrid.rebuildGrid();
                    } else {
                        playGrid.rebuildGridWithScroll(true);
                    }
                    refreshRecordIcons();
                }
                // Set even when playGrid is null, so a grid built later can still see it.
                PagedDragDropGrid.pendingScroll = true;
            }
        });
    }

    /**
     * Clear all device-record marks and their icons.
     */
    public void closeMarkedWindows() {
        // unmarkDevRecord only overwrites existing keys, so the indexes stay valid while the loop
        // runs. Only entries marked true have an icon to remove.
        for (int i = 0; i < markedDevWindows.size(); i++) {
            int windowIndex = markedDevWindows.keyAt(i);
            if (markedDevWindows.valueAt(i))
                unmarkDevRecord(windowIndex);
        }
        markedDevWindows.clear();
    }

    /**
     * Refresh all record/device-record icons after layout changes.
     */
    protected void refreshRecordIcons() {
        // Lays out again each cell listed in the icon-layout map. A missing inner layout or icon
        // ends the whole pass, not just that cell.
        if (playGrid == null)
            return;
        for (Integer index : iconHolder.getIconLayouts().keySet()) {
            if (playGrid.getCellView(index) instanceof PlayCell) {
                PlayCell pcCell = (PlayCell) playGrid.getCellView(index);
                if (pcCell == null) {
                    return;
                }
                RelativeLayout child = (RelativeLayout) pcCell.getChildAt(0);
                if (child == null) {
                    return;
                }
                // Only cells whose first inner child is an ImageView are laid out again.
                if (child.getChildAt(0) instanceof ImageView) {
                    ImageView iv = (ImageView) child.getChildAt(0);
                    if (iv == null) {
                        return;
                    }
                    pcCell.layoutPreview(child, iv);
                    iconHolder.getIconLayouts().put(index, child);
                }
            }
        }
    }

    /**
     * show streams speed of receiving
     *
     * @param speed streams speed
     */
    public void showSpeed(int speed, int unit) {
        // Skipped when speed display is off or the fragment is detached, because getString needs
        // an attached fragment.
        if (!speedVisible || !isAdded()) {
            return;
        }
        if (speedText != null) {
            // show speed
            String sp = getString(R.string.speed, speed, unit);
            // The text is set only when it changes, which avoids a redraw on every speed report.
            if (!speedText.getText().toString().equals(sp)) {
                speedText.setText(sp);
            }
        }
    }

    /**
     * Remove device record icon for core at given window index.
     *
     * @param index window index
     */
    public void removeDevRecordIcon(final int index) {
        // Mirrors removeRecordIcon for the device-record icon, and also keeps the layout in the
        // icon-layout map.
        final View cv = playGrid.getCellView(index);

        if (!(cv instanceof ViewGroup)) {
            return;
        }

        ViewGroup cell = (ViewGroup) cv;
        RelativeLayout child = (RelativeLayout) cell.getChildAt(0);
        if (child == null) {
            return;
        }
        // find icon view by id
        ImageView iv = (ImageView) child.findViewById(R.id.iv_dev_record);
        if (iv != null) {
            iv.setVisibility(View.GONE);
            // remove recording icon
            child.removeView(iv);
            iconHolder.getIconLayouts().put(index, child);
        }
    }

    /**
     * @param index select position
     */
    public void unmarkDevRecord(int index) {
        // An index with no entry reads as false, so unmarking an unknown window does nothing.
        boolean mark = markedDevWindows.get(index);
        if (mark) {
            markedDevWindows.put(index, false);
            removeDevRecordIcon(index);
        }
    }

    /**
     * Map window index on the current page to record index.
     *
     * @param index window index
     * @return record index
     */
    public int getRecordIndex(int index) {
        return toRecordIndex(index, false);
    }

    /**
     * Map window index to record index.
     *
     * @param index    window index
     * @param absolute true if index is already absolute
     * @return record index
     */
    public int toRecordIndex(int index, boolean absolute) {
        // Absolute index = page-relative index plus windows per page times current page. For
        // example, with 4 windows per page on page 2, window 1 becomes 9.
        if (absolute) {
            return index;
        } else {
            return index + layoutHelper.getWindowNum() * currentPage;
        }
    }

    /**
     * For each core that is playing or in state 10, finds the device with the same connection
     * parameters and, once per parent id, starts a channel-count sync.
     */
    protected void updateParentDevices(ConcurrentHashMap<Integer, DeviceInfo> devices) {

        //确保接口只被访问一次
        for (Integer pos : cores.keySet()) {
            PlayerCore core = cores.get(pos);
            if (core != null &&
                    (PlayingState.PLAYING == core.PlayCoreGetCameraPlayerState() || 10 == core.PlayCoreGetCameraPlayerState())) {
                // Devices are read by the keys 0 to size-1, so the scan stops at the first key
                // missing from the map.
                for (int i = 0; i < devices.size(); i++) {
                    DeviceInfo device = devices.get(i);

                    // stop at a device without node or connection params
                    if (device == null || device.getPlaynode() == null || device.getPlaynode().connecParams == null) {
                        break;
                    }

                    if ((core.DeviceNo.equals(device.getPlaynode().connecParams))) {
                        if (device.getParentDevId() == null || AndroidApplication.sessionMap.get(device.getParentDevId()) == null) {
                            // A device with no parent, or whose parent has no session, is skipped
                            // by ending the scan for this core.
                            break;
                        }
                        if (!pendingParentIds.contains(device.getParentDevId())) {
                            pendingParentIds.add(device.getParentDevId());
                            // syncDevChannels runs synchronously on the caller's thread, including
                            // the channel-count query.
                            syncDevChannels(device);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * stop core based on the  postion of windows
     *
     * @param position position of SurfaceView
     */
    protected void stopCoreAt(int position) {
        // An empty window yields null here, which stopCoreAsync ignores.
        if (cores.size() > 0) {
            stopCoreAsync(cores.get(position));
        }
    }

    /**
     * open audio
     *
     * @param core PlayerCore
     */
    protected void openAudio(PlayerCore core) {
        // While the core records, only its voicePause flag is cleared and the audio device is not
        // reopened. Otherwise OpenAudio runs on the executor.
        if (core == null) {
            return;
        }
        if(core.GetIsSnapVideo()){
            core.voicePause = false;
        }else {
            // open audio
            executor.execute(new Runnable() {

                @Override
                public void run() {
                    core.OpenAudio();
                }
            });
        }
    }

    public boolean isPtzMode() {
        return mode == WindowMode.PTZ;
    }

    public boolean isZoomCapable() {
        return PlayingState.isPlaying(currentCore);
    }

    public void addDevRecordIcon(int index) {
        RelativeLayout parent = (RelativeLayout) playGrid.getCellView(index);
        RelativeLayout child = (RelativeLayout) parent.findViewById(R.id.rl);
        // find icon view by id
        ImageView iv = (ImageView) child.findViewById(R.id.iv_dev_record);

        if (iv == null) {
            iv = new ImageView(getActivity());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = DensityUtil.dip2px(getActivity(), 30);
            layoutParams.topMargin = DensityUtil.dip2px(getActivity(), 5);
            layoutParams.leftMargin = margin;
            iv.setLayoutParams(layoutParams);
            iv.setImageResource(R.drawable.icon_dev_record_all);
            iv.setId(R.id.iv_dev_record);
            // add view
            child.addView(iv);
            iconHolder.getIconLayouts().put(index, child);
        }
    }

    /**
     * Stop the core on the executor after a short delay.
     */
    protected void stopCoreAsync(final PlayerCore core) {
        // The check here only avoids queueing work. stopCore checks isStop again, because the core
        // may have stopped during the 10 ms delay.
        if (core != null && !core.isStop) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(10L);
                    stopCore(core);
                }
            });
        }
    }

    /**
     * toggleVoice device microphone
     *
     * @param flag flag
     */
    protected void toggleVoice(boolean flag) {
        // Toggles sound for the current core while it plays or pauses. While two-way audio is
        // active, sound is not turned on and a toast is shown instead.
        if (currentCore == null) {
            return;
        }
        if (currentCore.PlayCoreGetCameraPlayerState() == PlayingState.PLAYING || currentCore.IsPausing) {
            if (currentCore.GetIsVoicePause()) {
                if(currentCore.GetIsPPT()){
                    showToast(getString(R.string.preview_audio_stop));
                }else{
                    currentCore.SetPPtMode(true);
                    openAudio(currentCore);
                    controlBar.onSoundChanged(true);
                    // mark that current window voice is resumed now
                    voicePausedWindows.put(toRecordIndex(currentWindowIndex, false), true);
                }
            } else {
                // mark that current voice is paused
                currentCore.voicePause = true;
                closeAudio(currentCore);
                controlBar.onSoundChanged(false);
                // mark that current window voice is paused now
                voicePausedWindows.put(toRecordIndex(currentWindowIndex, false), false);
            }
        }
    }

    public void computeWindowSize() {
        // Reads display sizes that applyOrientation keeps ordered for the current orientation.
        int windowNum = layoutHelper.getWindowNum();
        int grid = (int) Math.sqrt(windowNum);
        // grid is the truncated square root of the window count: 4 gives 2, and 6 also gives 2. A
        // window count below 1 makes grid 0, and the division throws ArithmeticException.
        int portionX = AppConfig.displayWidth / grid - 4;
        int portionY = CommonUtils.isPortrait(getActivity()) ?
                AppConfig.displayWidth / grid - 4 :
                AppConfig.displayHeight / grid - 4;
        // For example, in portrait with displayWidth 1000 and grid 2, both portions are 496, so
        // pictureSize becomes min(496, 476), which is 476.
        AppConfig.pictureSize = Math.min(portionX, portionY - 20);
    }

    public boolean isDigitalZoomMode() {
        return mode == WindowMode.DigitalZoom;
    }

    /**
     * Stop the core if it is still running.
     */
    protected void stopCore(PlayerCore core) {
        if (core != null && !core.isStop) {
            core.Stop();
        }
    }

    /**
     * Asks the device for its channel count and reports a changed count for its parent device. A
     * link type other than 0 or 1 leaves the count at 0, so nothing is sent.
     */
    public void syncDevChannels(final DeviceInfo device) {

        int channel = 0;
        if (device.linktype == 0) {
            channel = playerClient.CameraGetDevChNum(device.serial, device.username, device.pwd);
        }
        else if (device.linktype == 1){
            channel = playerClient.CameraGetDevChNum(1009, device.address, device.port, device.username, device.pwd);
        }
        // The parent's session must exist, which updateParentDevices checks before calling this
        // method.
        int storedChannels = AndroidApplication.sessionMap.get(device.getParentDevId()).getChannels();
        // An update is sent only for a positive count that differs from the stored one.
        if (channel > 0 && channel != storedChannels) {
            ClientCore.getInstance().modifyDevNum(String.valueOf(device.getPlaynode().node.dwParentNodeId), device.getParentDevId(), channel, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ResponseCommon response = (ResponseCommon) msg.obj;
                    if (response != null) {
                        if (response.h != null) {
                            if (response.h.e != 200) {
                                pendingParentIds.remove(device.getParentDevId());
                            }
                        } else {
                            pendingParentIds.remove(device.getParentDevId());
                        }

                    } else {
                        pendingParentIds.remove(device.getParentDevId());
                    }
                    super.handleMessage(msg);
                }
            });
        }
    }

    /**
     * close audio
     *
     * @param core PlayerCore
     */
    protected void closeAudio(PlayerCore core) {
        // Mirrors openAudio. While recording, only the voicePause flag is set, and otherwise
        // CloseAudio runs on the executor.
        if (core == null) {
            return;
        }
        if(core.GetIsSnapVideo()){
            core.voicePause = true;
        }else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    core.CloseAudio();
                }
            });
        }
    }


    @Override
    public void enqueueStop(PlayerCore core) {
        // Called through PlayerCache's StopListener. A pausing core is counted but not queued.
        receivedCount++;
        try {
            // do nothing if PlayerCore is already closed by user
            if (core.IsPausing) {
                return;
            }
            // queue to stop list
            stopQueue.put(core);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores currentCore as the recorder, so callers must make the recording core current first.
     * The record index follows toRecordIndex.
     */
    public void startRecordingAt(int otherPos, boolean global) {
        int index = toRecordIndex(otherPos, global);
        addRecordIcon(index);
        recordingCores.put(index, currentCore);
        controlBar.onRecordChanged(true);
        Logger.info("preview addRecordeStatusIcon=" + index + "recorderCores.size=" + recordingCores.size());
    }

    public void layoutAboveMenu(View view, boolean isOpened) {
        if (isOpened) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            // addRule with anchor 0 clears the ABOVE rule. Only the speed text also gets a
            // 50-pixel top margin, in raw pixels.
            lp.addRule(RelativeLayout.ABOVE, R.id.menu_layout_container);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            lp.addRule(RelativeLayout.ABOVE, 0);
            if (view == speedText) {
                lp.topMargin = 50;
            }
        }
    }

    public void setBarBackground(View view, boolean hide, boolean isVideo) {
        if (hide) {
            // While hidden, the bar gets a fixed color at alpha 100 of 255, which makes it
            // translucent. When shown it is opaque, using the menu color for video and white
            // otherwise.
            view.setBackgroundColor(Color.parseColor("#322D28"));
            view.getBackground().setAlpha(100);
        } else {
            if (isVideo) {
                view.setBackgroundColor(getResources().getColor(R.color.bottom_menu_bg));
            } else {
                view.setBackgroundColor(Color.WHITE);
            }
            view.getBackground().setAlpha(255);
        }
    }

    /**
     * Reads bit `bit` of the little-endian 32-bit value in the first four bytes of the
     * custom-function result. For example, bytes 05 00 00 00 give 5, and bit 2 gives (5 >> 2) & 1
     * = 1, so true. A null result gives false.
     */
    public static boolean checkCustomFlag(String configName, int param,
                                          byte[] data, int bit) {

        final PlayerClient pc = CommonUtils.getPlayerClient();

        final byte[] result = callCustomFunc(pc, configName, param, data);
        boolean isFlag = false;
        if (result != null) {
            final int config = (result[0] & 0xff) | ((result[1] & 0xff) << 8)
                    | ((result[2] & 0xff) << 16) | ((result[3] & 0xff) << 24);
            // Java uses only the low five bits of an int shift count, so bit 32 acts like bit 0.
            isFlag = ((config >> bit) & 1) == 1;
        }
        return isFlag;
    }

    /**
     * Synchronized on the class, so calls through this helper run one at a time.
     */
    private static synchronized byte[] callCustomFunc(PlayerClient pc,
                                                      String configName, int param, byte[] data) {
        return pc.CallCustomFunc(configName, param, data);
    }

    /**
     * Call PlayerCore#CallCustomFunc asynchronously; the result is delivered
     * to the callback through a handler.
     */
    public static void callCustomFuncAsync(final PlayerCore pc, final int param,
                                        final byte[] data, final RequestCallback callback) {
        // The handler is created on the caller's thread before the work is queued. The result,
        // possibly null, travels in the message bundle under "result" with what set to 1.
        final Handler handler = new CallbackHandler(callback);
        AppComponent.getInstance().getExecutor().execute(new Runnable() {
            public void run() {
                byte[] result = pc.CallCustomFunc(param, data);

                Message msg = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putByteArray("result", result);
                msg.setData(bundle);
                msg.what = 1;

                handler.sendMessage(msg);
            }
        });
    }

    /**
     * applyOrientation calls this with true in landscape and false in portrait.
     */
    protected abstract void onFullScreenChanged(boolean fullScreen);

    public abstract void switchWindow(int position);

}
