/*
 * Plays back recorded device files in a grid of up to four windows, as video through one
 * PlayerCore per window or, in picture mode, as a timed run of downloaded pictures. A device
 * choice from the channel picker starts a file search per window; its PlayTask holds the files and
 * seek state, and a finished search creates the window's core and plays it. A StateThread posts a
 * report per core every 500 ms, which the UI handler turns into timeline moves, pending seeks and
 * next-file steps. Picture state sits in static maps for windows 0 to 3, which onCreateView seeds
 * before anything unboxes them.
 */
package com.taltalia.eye.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.adapter.PlayAdapter;
import app.device.core.component.AppComponent;
import app.config.AppConfig;
import app.config.PlayerStates;
import app.config.PlayingState;
import app.config.ViewMode;
import db.DeviceDao;
import app.play.listener.SettingListener;
import app.play.listener.WindowStateListener;
import listener.ui.NoOpListener;
import listener.ui.ProgressDialogListener;
import app.play.model.AlarmRecord;
import app.play.model.DeviceInfo;
import app.play.model.LayoutHelper;
import app.play.model.PagePosition;
import app.play.model.PlayTask;
import app.play.model.RecordSearch;

import com.Player.Core.PlayerCore;
import com.Player.Source.TVideoFile;
import com.velvelix.mvpart.util.PermissionUtil;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.activity.SelectChannelActivity;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.DeviceManager;
import com.taltalia.eye.utils.FileUtils;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.utils.SdCardHelper;
import com.taltalia.eye.utils.VideoTimeUtils;
import com.taltalia.eye.image.MyImageView;
import com.taltalia.eye.widget.ScalePanel;
import com.taltalia.eye.widget.photoview.ZoomAttacher;
import com.taltalia.eye.widget.playwindow.DragDropGrid;
import com.taltalia.eye.widget.playwindow.ItemClickListener;
import com.taltalia.eye.widget.playwindow.PagedDragDropGrid;
import com.tvviewer.eye.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressLint("UseSparseArrays")
public class PlaybackFragment extends BaseWindowFragment implements View.OnClickListener, WindowStateListener, SettingListener, ScalePanel.ValueChangeListener {

	private boolean	isWaitingFrame;
	/**
	 * Per window 0 to 3, true after a manual previous/next step. It lets onPictureLoaded show a
	 * picture in a paused window, and it makes the background picture loop take its single-picture
	 * branch or stop fetching. Like the other static maps, a lookup before onCreateView seeds it
	 * unboxes null.
	 */
	public static HashMap<Integer,Boolean> playbackStopped = new HashMap();
	/**
	 * Static, so it outlives this fragment instance; the mode icons in onClick switch it, and
	 * nearly every handler branches on it to pick the video or picture path.
	 */
	public static boolean isPicMode = false;
	/**
	 * Absolute window position to device. It is a concurrent map because the stopAll runnable
	 * walks its keys on an executor thread while the UI thread may add or remove windows.
	 */
	private ConcurrentHashMap<Integer, DeviceInfo> selectedDevices = new ConcurrentHashMap<Integer, DeviceInfo>();
	/**
	 * Index of the picture now shown in each window; previous/next, setWindowText's "n/total"
	 * label and resume all start from it.
	 */
	public static volatile HashMap<Integer, Integer> picIndexes = new HashMap<Integer, Integer>();
	/**
	 * Per window, true while a picture window is paused. The delayed download runnables and the
	 * background loop both check it and stop delivering when it turns true.
	 */
	public static HashMap<Integer, Boolean> pausedMap = new HashMap<Integer, Boolean>();
	/**
	 * Per window, true once a picture search returned files; windows marked false ignore taps,
	 * pictures and pause toggles.
	 */
	public static HashMap<Integer, Boolean> playableMap = new HashMap<Integer, Boolean>();
	public PlayBackBottomMenuPanel bottomMenuPanel;
	private ScalePanel scalePanel;
	private Button scaleAdjustButton;
	private View paddingLayout;
	private ViewGroup titleLayout;
	/**
	 * Set true by onCalendarChanged to halt a running picture loop before a new one starts;
	 * playPictures sets it back to false as the new loop begins.
	 */
	public static volatile HashMap<Integer,Boolean> endReachedMap = new HashMap();

	/**
	 * Static flag raised by stopAll; while set, startPlay starts no player, the handler does not
	 * move the timeline and picture loops exit. Resume and playPictures clear it.
	 */
	private static boolean isStopping;
	/**
	 * Target picture chosen in onCalendarChanged. The delayed runnables read the field when they
	 * run, a second later, not the value it had when they were posted.
	 */
	private int seekIndex;

	public TextView digitalPictureView;
	public ImageView menuIcon2;
	public ImageView deviceIcon2;
	public ImageView videoModeIcon;
	public ImageView picModeIcon;
	private ViewMode choiceMode;

	private GestureDetector gestureDetector;
	/**
	 * Spacing in milliseconds between scheduled picture downloads; the n-th runnable of a run is
	 * posted n times this value after the first.
	 */
	private int seekDelay = 1000;
	/**
	 * Newest start index requested per window; a running picture loop compares its own start index
	 * to this to find out it has been superseded.
	 */
	private HashMap<Integer, Integer> startIndexes = new HashMap<Integer, Integer>();
	/**
	 * Number of files of the last picture search per window; it bounds showNextPicture and forms
	 * the total in the window label.
	 */
	private HashMap<Integer, Integer> fileTotals = new HashMap<Integer, Integer>();
	public HashMap<Integer, ImageView> previewImages = new HashMap<Integer, ImageView>();
	public HashMap<Integer, RelativeLayout> windowLayouts = new HashMap<Integer, RelativeLayout>();
	public HashMap<Integer, String> startTimes = new HashMap<Integer, String>();
	public HashMap<Integer, String> endTimes = new HashMap<Integer, String>();
	public HashMap<Integer, Calendar> fileTimes = new HashMap<Integer, Calendar>();
	/**
	 * Delayed download runnables posted to uiHandler for each of the four windows, one list per
	 * window, kept so removePicTasks can cancel them.
	 */
	private ArrayList<Runnable> windowTasks0 = new ArrayList<>();
	private ArrayList<Runnable> windowTasks1 = new ArrayList<>();
	private ArrayList<Runnable> windowTasks2 = new ArrayList<>();
	private ArrayList<Runnable> windowTasks3 = new ArrayList<>();
	/**
	 * Picture-mode search per window; loadPictures reuses its file list unless asked to refresh.
	 */
	private SparseArray<RecordSearch> playbackInfos = new SparseArray<>();
	/**
	 * Set true whenever setWindowText blanks a label; a later state 0 report then shows the idle
	 * add icon instead of a connecting spinner.
	 */
	protected SparseBooleanArray errorFlags = new SparseBooleanArray();
	/**
	 * Per window, picture index to downloaded file name. A null entry means the download is
	 * pending and the picture loop keeps polling; "FAIL" marks an error or a 5 s timeout.
	 */
	private HashMap<Integer, String> slotNames0 = new HashMap<Integer, String>();
	private HashMap<Integer, String> slotNames1 = new HashMap<Integer, String>();
	private HashMap<Integer, String> slotNames2 = new HashMap<Integer, String>();
	private HashMap<Integer, String> slotNames3 = new HashMap<Integer, String>();
	/**
	 * Per window, picture index to the start time of that picture's file, filled when a download
	 * succeeds and used when a cached picture is shown again.
	 */
	private HashMap<Integer, Calendar> slotTimes0 = new HashMap<Integer, Calendar>();
	private HashMap<Integer, Calendar> slotTimes1 = new HashMap<Integer, Calendar>();
	private HashMap<Integer, Calendar> slotTimes2 = new HashMap<Integer, Calendar>();
	private HashMap<Integer, Calendar> slotTimes3 = new HashMap<Integer, Calendar>();
	/**
	 * False while a window's record search runs. Lookups default to true, so a window that was
	 * never searched counts as done and may be searched.
	 */
	protected SparseBooleanArray searchDone = new SparseBooleanArray();
	/**
	 * Whether the last record search of a window found files. Lookups default to true, so windows
	 * not yet searched are drawn as loading rather than idle.
	 */
	protected SparseBooleanArray hasResults = new SparseBooleanArray();
	/**
	 * Connect failures per window since it last reached the playing state; onConnectFailed retries
	 * on some counts and isRetrying hides the spinner during retries.
	 */
	private SparseArray<Integer> retryCounts = new SparseArray<Integer>();
	/**
	 * Absolute window shown while the layout has a single window, or -1 in multi-window layouts.
	 */
	private int singleWindow = -1;
	public int selectedPosition = -1;
	/**
	 * Window count before the switch to single view, so a second double tap can return to it.
	 */
	private int previousCount = -1;

	/**
	 * Cleared on pause and destroy; the state poller's loop ends and the handler drops reports
	 * while it is false.
	 */
	private boolean isAlive = true;
	/** The state poller of the last resume; an older one ends when its loop comes round. */
	private StateThread stateThread;
	/**
	 * Set when the channel picker is opened, so the onStop that follows only ends recordings and
	 * keeps the players for the return.
	 */
	private boolean awaitingResult = false;
	/**
	 * Raised by onSearchCompleted and onEnabledChanged; messages 564 and 1383 poll it every 50 ms
	 * and clear it when they play.
	 */
	private boolean pendingPlay = false;
    /**
     * Record type filter sent to the picker and stored in each PlayTask; the picker hands it back,
     * and 0xff equals the 255 default read there.
     */
    private int fileType = 0xff;
    /**
     * Absolute window to its PlayTask: file list, current file, play time and seek state. Swaps
     * and deletes move or drop entries together with the window.
     */
    private SparseArray<PlayTask> playerSessions = new SparseArray<PlayTask>();

    private int menuContainerId = R.id.menu_layout_container;

	/**
	 * UI线程消息
	 */
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0: { // periodic player state report
					if (!isAlive)return;
					// arg2 is the absolute window position of the reporting core and arg1 its
					// camera player state.
					int position = msg.arg2;
					// The timeline follows only the selected window, so its absolute position is
					// compared with the reporting one below.
					int index = toRecordIndex(currentWindowIndex, false);
					// Reports are skipped while a drag or a core map rebuild is under way, since
					// both change the maps read here.
					if(!isUpdating){
                        // A global stop request is handled on the next report: every player stops,
                        // devices are marked stopped and the flag is lowered.
                        if (AppConfig.stopRequested){
                            stopAll(false, true);
                            AppConfig.stopRequested = false;
                        }
                        PlayTask session = playerSessions.get(position);
						PlayerCore pc = cores.get(position);
						updateVoiceState(index);
						updateParentDevices(selectedDevices);
						// The session is updated only while the core plays, reports state 10
						// (shown as buffering by updatePlayState), is paused, or is stopped while
						// GetPlayerState is not 4.
						if (session != null && pc != null
								&& (pc.PlayCoreGetCameraPlayerState() == PlayingState.PLAYING
									|| pc.PlayCoreGetCameraPlayerState() == 10
									|| pc.IsPausing
									|| pc.PlayCoreGetCameraPlayerState() == PlayerStates.STOPPED && pc.GetPlayerState() != 4)) {
							long seekTo = session.getPlayTime();
							boolean isSeeking = session.isSeeking();
							if (index == position && !isSeeking && !isStopping) {
								TVideoFile file = session.getCurrentFile();
								if (file != null) {
									int currentSecond = pc.GetCurrentPlayTime_Int();
									// The timeline time is the file start plus the core's play
									// time, added as milliseconds; a stopped core measures from
									// the file end instead. Example: start 10:00:00 and 90000
									// gives 10:01:30.
									Calendar calendar = VideoTimeUtils.getStartCalendar(file);
									if (pc.PlayCoreGetCameraPlayerState() == PlayerStates.STOPPED && pc.GetPlayerState() != 4) {
										calendar =  VideoTimeUtils.getEndCalendar(file);
									}
									calendar.setTimeInMillis(calendar.getTimeInMillis() + currentSecond);
									scalePanel.setTimeData(session.getFiles());
									scalePanel.setCalendar(calendar);
								}
							}
							// Session time and end-of-file checks run only for a core that is not
							// in the stopped case above.
							if (pc.PlayCoreGetCameraPlayerState() != PlayerStates.STOPPED || pc.GetPlayerState() == 4) {
								int currentTime = pc.GetCurrentPlayTime_Int();
								// While seeking, a pending seek is tried again on every report
								// until seek() applies it and clears the pending value; seeking
								// ends once the play time reaches the target. Example: target
								// 60000 with reports 2000, then 60500 ends it.
								if (session.isSeeking()) {
									if (session.getPendingSeek() > 0) {
										Logger.debug("test seek before pc.GetCurrentPlayTime()=" + currentTime);
										seek(pc, seekTo, 1, session);
										Logger.debug("test seek after pc.GetCurrentPlayTime()=" + currentTime);
									}
									if (currentTime >= seekTo) {
										session.setSeeking(false);
									}
								} else {
									// Outside a seek the session simply mirrors the core's play
									// time, which onPause and failures store as the pending seek.
									session.setPlayTime(currentTime);
								}
								Log.d("TAG21", "currentTime = " + currentTime + ",totalTime = " + pc.GetFileAllTime_Int());
								// A file ends when play time equals its total time. The next file
								// then starts from 0; the last one releases and stops the core and
								// marks the device stopped.
								if (currentTime == pc.GetFileAllTime_Int()) {
									if (session.hasNext()){
                                        Log.d("TAG23", "PLAY NEXT VIDEO");
										session.setSeeking(false);
										session.setPlayTime(0L);
										preparePlay(position, uiHandler, pc, selectedDevices.get(position), session.getNextFile());
									}else {
										pc.Realse();
										setDeviceStopped(position, true);
										stopCore(pc);
										session.setSeeking(false);
									}
								}
							}
						}
						// The window label and icons are refreshed on every report, for every
						// window, even when the session branch above was skipped.
						updatePlayState(getActivity(), msg.arg1, position);
					}
					break;
				}
				case 291: { // stopping all players finished
					// needReplay carries stopAll's isUpdate and stopAll carries its bottom flag.
					boolean needReplay = msg.getData().getBoolean("needReplay");
					boolean stopAll = msg.getData().getBoolean("stopAll");
					// Without a replay, device, icon and core maps are emptied so no old player is
					// picked up later.
					if (!needReplay) {
						iconHolder.clear();
						selectedDevices.clear();
						cores.clear();
					}
                    Logger.info("handler StopAllCompleted");
					if (stopAll && isAdded()) {
						// A full stop also returns to the four-window layout, keeping singleWindow
						// as the selected one.
						layoutHelper.changeLayout(4, singleWindow, true, false, -1);
					}
					// Any pending wait for play is cancelled once the stop has finished.
					uiHandler.removeMessages(564);
					break;
				}
				case 564: // wait until all windows may be played
					if(pendingPlay){
                        uiHandler.sendEmptyMessage(837);
                        pendingPlay = false;
                    } else{
                        uiHandler.sendEmptyMessageDelayed(564, 50); // polls without spinning the UI thread
                    }
                    break;
				case 837: // play all windows
					if (!isPicMode){
						playAll();
					}
					isWaitingFrame = false;
					break;
				case 1110: { // a picture of the picture playback is ready
					if (isPicMode){
                        // A result that arrives after the switch back to video mode is dropped.
                        Calendar calendar = (Calendar) msg.getData().getSerializable("calendar");
						int recordIndex = msg.getData().getInt("position");
						String fileName = msg.getData().getString("fileName");
						int picIndex = msg.getData().getInt("index");
						onPictureLoaded(fileName, recordIndex, calendar, picIndex);
					}
					break;
				}
				case 1383: // wait until the selected window may be played
					if(pendingPlay){
						if (!isPicMode){
							playWindow(selectedPosition);
						}
                        pendingPlay = false;
                    }else{
                        uiHandler.sendEmptyMessageDelayed(1383, 50);
                    }
					break;
				case 1638: // reset the control bar to the current mode
					controlBar.onWindowChanged(mode);
					break;
			}
		}
	};
	private boolean isUpdating = false;
	String startTime = "";
	String endTime = "";
	private boolean needsRefresh = false;

	private void initViews() {
		initScaleButton();
		menuIcon2 = (ImageView) rootView.findViewById(R.id.iv_menu_playback);
		deviceIcon2 = (ImageView) rootView.findViewById(R.id.iv_device_playback);
		titleLayout = (ViewGroup) rootView.findViewById(R.id.include_app_title_playback);
		videoModeIcon = (ImageView) rootView.findViewById(R.id.iv_record_play);
		picModeIcon = (ImageView) rootView.findViewById(R.id.iv_pic_play);
		digitalPictureView = (TextView) rootView.findViewById(R.id.tvDigital_Picture);
		bottomBar = (ViewGroup) rootView.findViewById(menuContainerId);
		scalePanel = (ScalePanel) rootView.findViewById(R.id.scalePanel);
		scalePanel.setValueChangeListener(this);
		playGrid = (PagedDragDropGrid) rootView.findViewById(R.id.gv_windows);
		// The adapter gets the same device map and icon holder as this fragment, so what the grid
		// draws follows the maps changed here.
		gridAdapter = new PlayAdapter(getActivity(), layoutHelper, playGrid, selectedDevices, iconHolder, this, true, 1);
		playGrid.setAdapter(gridAdapter);
		playGrid.setGestureScanner(gestureDetector);
		playGrid.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClick(ViewGroup cell, int page, int index, int id) {
				// In picture mode a tap selects the window and copies its pause state, delete
				// button and timeline from the picture maps.
				if (isPicMode){
					currentWindowIndex = index;
					if (!AppConfig.selectedPosition.equals(new PagePosition(page, index, id))) {
						selectWindow(id);
					}
					// Unboxes the stored Boolean, so it depends on the 0 to 3 defaults seeded in
					// onCreateView.
					if (playableMap.get(id)){
						if (pausedMap.get(id)){
							controlBar.onPlayStateChanged(true);
						}else {
							controlBar.onPlayStateChanged(false);
						}
						playGrid.setIsPopDeleteView(true);
						RecordSearch playbackInfo = playbackInfos.get(id);
						if (playbackInfo != null) {
							scalePanel.setTimeData(playbackInfo.getFiles());
							if (playbackInfo.getFiles().size() == 0){
								return;
							}
							// The timeline jumps to the start time of the picture the window is
							// showing now.
							Calendar calendar = VideoTimeUtils.getStartCalendar(playbackInfo.getFiles().get(picIndexes.get(id)));
							scalePanel.setCalendar(calendar);
						}
					}else {
						playGrid.setIsPopDeleteView(false);
						scalePanel.setTimeData(null);
						scalePanel.setCalendar(Calendar.getInstance());
						controlBar.onPlayStateChanged(false);
					}
				} else {
					// In video mode the delete button appears only over a core that has a device
					// and is not stopped.
					currentCore = cores.get(id);
					if (currentCore != null && currentCore.PlayCoreGetCameraPlayerState() != PlayerStates.STOPPED && !TextUtils.isEmpty(currentCore.DeviceNo)){
						playGrid.setIsPopDeleteView(true);
					}else {
						playGrid.setIsPopDeleteView(false);
					}
					// A window that is not playing clears the timeline and shows recording as off.
					if (currentCore == null || currentCore.PlayCoreGetCameraPlayerState() != PlayingState.PLAYING){
						scalePanel.setTimeData(null);
						scalePanel.setCalendar(Calendar.getInstance());
						controlBar.onRecordChanged(false);
					}

					currentWindowIndex = index;
					// Sound, recording and pause buttons are copied from the core only when a
					// different window is selected; a stopped device shows all three as off.
					if (!AppConfig.selectedPosition.equals(new PagePosition(page, index, id))) {
						selectWindow(id);
						DeviceInfo info = selectedDevices.get(id);
						if (currentCore != null && (info == null || !info.isStop())) {
							if (currentCore != null) {
								if (!currentCore.GetIsVoicePause()){
									controlBar.onSoundChanged(true);
								}else {
									controlBar.onSoundChanged(false);
								}
								if (currentCore.GetIsSnapVideo()){
									controlBar.onRecordChanged(true);
								}else {
									controlBar.onRecordChanged(false);
								}
								if (currentCore.IsPausing){
									controlBar.onPlayStateChanged(true);
								}else {
									controlBar.onPlayStateChanged(false);
								}
							}
						} else {
							controlBar.onSoundChanged(false);
							controlBar.onRecordChanged(false);
							controlBar.onPlayStateChanged(false);
						}
					}

				}
			}
		});
		playGrid.setOnGestureDetectorListener(new DragDropGrid.GestureListener() {
			@Override
			public void onDragStart() {
				// isUpdating makes the poller and the handler skip reports while cells move.
				isUpdating = true;
			}

			@Override
			public void onDragEnd() {
				isUpdating = false;
			}

			@Override
			public void onTap() {

			}

			@Override
			public void onDelete(int deletepos) {
				// The selected window's player and timeline go only when it is the one closed.
				boolean selected = deletepos == toRecordIndex(currentWindowIndex, false);
				if (!isPicMode) {
					PlayerCore playerCore = recordingCores.get(deletepos);
					if (playerCore != null && playerCore.GetIsSnapVideo()) {
						Logger.info("playback deletepos="+deletepos);
						playerCore.SetSnapVideo(false);
						stopRecordingAt(deletepos, true);
					}
					// Deleting a video window saves an active recording first, then drops the
					// window's device, session and icon (which stops its player). When no core is
					// left, the screen-on flag is cleared.
					iconHolder.remove(deletepos);
					selectedDevices.remove(deletepos);
					playerSessions.remove(deletepos);
					voicePausedWindows.delete(deletepos);
					RelativeLayout rl = windowLayouts.get(deletepos);
					resetWindowView(rl, deletepos);
					setWindowText(deletepos, null, rl, PlayerStates.STOPPED);
					if (selected) {
						currentCore = null;
						scalePanel.setTimeData(null);
					}
					if (iconHolder.getCores().size() == 0){
						getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				} else {
					// Picture windows cancel their posted downloads and are marked unplayable and
					// paused, so the running loop and any late picture stop for this window.
					removePicTasks(deletepos);
					playableMap.put(deletepos, false);
					pausedMap.put(deletepos, true);
					RelativeLayout rl = windowLayouts.get(deletepos);
					resetWindowView(rl, deletepos);
					removePicTasks(deletepos);
					selectedDevices.remove(deletepos);
					picIndexes.put(deletepos, 0);
					setWindowText(deletepos, null,rl, 0);
					if (selected) {
						scalePanel.setTimeData(null);
					}
				}
			}

			@Override
			public void onSwap(int dragged, int target) {
				if (!isPicMode) {
					swapWindowContent(dragged, target);
				}
			}
		});
		playGrid.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		menuIcon2.setOnClickListener(this);
		deviceIcon2.setOnClickListener(this);
		videoModeIcon.setOnClickListener(this);
		picModeIcon.setOnClickListener(this);
		videoModeIcon.setImageResource(R.drawable.playback_video_pre);
		paddingLayout = rootView.findViewById(R.id.layout_padding);
	}

	/**
	 * Stores, for each cell whose inner layout starts with an image view, that layout in the icon
	 * holder, where getPreviewImage finds the player's render target.
	 */
	private void cacheIconViews() {
		int windowCount = layoutHelper.getWindowCount();
		for (int i = 0; i < windowCount; i++) {
			if (playGrid.getCellView(i) instanceof ViewGroup) {
				ViewGroup cell = (ViewGroup) playGrid.getCellView(i);
				RelativeLayout group = (RelativeLayout) cell.getChildAt(0);
				if (group.getChildAt(0) instanceof ImageView) {
					iconHolder.getIconLayouts().put(i, group);
				}
			}
		}
	}
	/**
	 * Adds the spinner to the selected window and hides its add icon.
	 */
	private void showLoadingOnCurrent() {
		int rlPosition = toRecordIndex(currentWindowIndex, false);
		RelativeLayout windowLayout = windowLayouts.get(rlPosition);
		addProgress(rlPosition, windowLayout);
		removeAddIcon(windowLayouts.get(toRecordIndex(currentWindowIndex, false)));
	}

	/**
	 * Plays every window that has a core, then marks the mode as multiple so preparePlayerCores
	 * treats all windows on the next mode change.
	 */
	private void playAll() {
		Set<Integer> set = cores.keySet();
		Iterator<Integer> it = set.iterator();
		while (it.hasNext()) {
			int position = it.next();
			play(false, false, position);
		}
		choiceMode = ViewMode.MULTIPLE;
	}
	
	/**
	 * Replaces the window's core with a new one when a device is selected; put hands back the old
	 * core, which stops on an executor. isUpdating keeps the poller off the map meanwhile.
	 */
	private void preparePlayerCore(int position) {
		isUpdating = true;
		cores = iconHolder.getCores();
		if (selectedDevices.get(position) != null) {
			stopCoreAsync(cores.put(position, new PlayerCore(getActivity())));
		}
		Logger.info("playcore.size="+cores.size());
		isUpdating = false;
	}

	/**
	 * Cancels every posted download runnable of all four windows.
	 */
	private void removeAllPicTasks() {
		for (int i = 0; i < windowTasks0.size(); i++) {
			Runnable runnable = windowTasks0.get(i);
			uiHandler.removeCallbacks(runnable);
		}
		for (int i = 0; i < windowTasks1.size(); i++) {
			Runnable runnable = windowTasks1.get(i);
			uiHandler.removeCallbacks(runnable);
		}
		for (int i = 0; i < windowTasks2.size(); i++) {
			Runnable runnable = windowTasks2.get(i);
			uiHandler.removeCallbacks(runnable);
		}
		for (int i = 0; i < windowTasks3.size(); i++) {
			Runnable runnable = windowTasks3.get(i);
			uiHandler.removeCallbacks(runnable);
		}
	}

	private void initScaleButton() {
		scaleAdjustButton = (Button) rootView.findViewById(R.id.scaleAdjustBtn);
		scaleAdjustButton.setOnClickListener(this);
		// One tick per hour matches the 60-minute label; onClick cycles the scale from here.
		AppConfig.ticksPerHour = 1;
        scaleAdjustButton.setText(String.valueOf(60) + getString(R.string.minute));
	}

    /**
     * Video snapshots need GetPlayerState 1 or 6 and set a flag on the core after storage
     * permission; picture mode copies the cached picture of a playable window.
     */
    public void capture() {
        if (!isPicMode) {
            if (currentCore == null) return;
			if (currentCore.GetPlayerState() != 1 && currentCore.GetPlayerState() != 6) return;
            PermissionUtil.requestStorage(getActivity(), new PermissionUtil.GrantedAction(getActivity()) {
                @Override
                public void run() {
                    currentCore.SetSnapPicture(true);
                    showToast(formatString(getString(R.string.pic_saved), imageDir));
                }
            });
        } else {
            if (playableMap.get(toRecordIndex(currentWindowIndex, false))) {
				PermissionUtil.requestStorage(getActivity(), new PermissionUtil.GrantedAction(getActivity()) {
					@Override
					public void run() {
						try {
							savePicture();
							showToast(formatString(getString(R.string.pic_saved), imageDir));
						} catch (Exception e) {
							e.printStackTrace();
							showToast("picture is not found");
						}
					}
				});
            }
        }
    }

    /**
     * Every return from the picker resets the end flags and play button, and marks the next
     * onResume to rebuild the windows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        selectedPosition = -1;
		needsRefresh = true;
		for (int i = 0; i < 4; i++) {
			endReachedMap.put(i,false);
		}
		controlBar.onPlayStateChanged(false);
        switch (requestCode) {
            case 100: // channel selection
				// Result 203 keeps the devices and only starts waiting for the play signal.
				if (resultCode == 203) {
					uiHandler.sendEmptyMessage(564);
					return;
				}
                if (data != null) {
                    startTime = data.getStringExtra("startTime");
					endTime = data.getStringExtra("endTime");
                    fileType = data.getIntExtra("fileType", 255);
                    if (!isPicMode) {
                        // Result 200 replaces all windows: maps cleared, four-window layout
                        // restored, and each device placed in order from window 0 and searched.
                        if (resultCode == 200) {
							hasResults.clear();
							isStopping = false;
                            iconHolder.clear();
                            selectedDevices.clear();
                            cores.clear();
                            errorFlags.clear();
                            if (layoutHelper.getWindowCount() == 1) {
                                layoutHelper.changeLayout(4, 0, false, true, -1);
                            }
                            List<DeviceInfo> devices = (List<DeviceInfo>) data
                                    .getSerializableExtra("selectedDevices");
                            for (int i = 0; i < devices.size(); i++) {
                                DeviceInfo devInfo = devices.get(i);
                                if (devInfo != null) {
                                    devInfo.setStop(false);
                                    selectedDevices.put(i, devInfo);
                                }
                            }
							Logger.info("device list size=" + devices.size());
                            for (int position: selectedDevices.keySet()) {
                                // Only windows with no search running start a new one; a window
                                // never searched counts as done.
                                if (searchDone.get(position, true)) {
                                    DeviceInfo devInfo = selectedDevices.get(position);
                                    DeviceManager.getInstance().refreshDeviceInfo(devInfo);
                                    searchRecords(devInfo, position);
                                }
                            }
                        } else if (resultCode == 201) {
							isStopping = false;
                            List<DeviceInfo> devices = (List<DeviceInfo>) data
                                    .getSerializableExtra("selectedDevices");
                            if (devices.size() <= 0) return;
                            DeviceInfo device = devices.get(0);

                            int position = singleWindow;
                            if (layoutHelper.getWindowCount() != 1) {
                                position = currentWindowIndex;
                            }
                            // The legacy contains of ConcurrentHashMap tests values, so this asks
                            // whether the device is already shown in some window.
                            boolean isSameDevInfo = selectedDevices.contains(device);
							int samePosition = 0;
                            // A device already shown elsewhere has that window's core stopped and
                            // its content swapped into the target window before a new search.
                            if (isSameDevInfo) {
								for (int p: selectedDevices.keySet()){
									DeviceInfo di = selectedDevices.get(p);
									if (di != null && di.equals(device)) {
										di.setStop(false);
										samePosition = p;
										stopCoreAt(p);
										RelativeLayout rl = getWindowLayout(position);
										showLoading(rl, position, getFirstImage(rl));
										break;
									}
								}
								swapWindowContent(samePosition, position);
                            } else {
                                selectedDevices.put(position, device);
                            }
							DeviceManager.getInstance().refreshDeviceInfo(device);
							searchRecords(device, position);
                        }
                    } else {
                        // Picture mode resets windows and records the chosen time range per
                        // window; loading starts in onResume.
                        iconHolder.clear();
                        if (resultCode == 200) {
                            for (int i = 0; i < 4; i++) {
                                resetWindow(i);
                            }
                            selectedDevices.clear();
                            if (layoutHelper.getWindowCount() == 1) {
                                layoutHelper.changeLayout(4, 0, false, true, -1);
                            }
                            List<DeviceInfo> devices = (List<DeviceInfo>) data
                                    .getSerializableExtra("selectedDevices");
                            for (int i = 0; i < devices.size(); i++) {
                                DeviceInfo devInfo = devices.get(i);
								selectedDevices.put(i, devInfo);
								startTimes.put(i, startTime);
								endTimes.put(i, endTime);
                            }
							controlBar.onPlayStateChanged(false);
                        } else if (resultCode == 201) {
                            resetWindow(toRecordIndex(currentWindowIndex, false));
                            List<DeviceInfo> devices = (List<DeviceInfo>) data
                                    .getSerializableExtra("selectedDevices");
                            if (devices.size() <= 0) {
                                return;
                            }
                            DeviceInfo device = devices.get(0);
                            int position = singleWindow;
                            if (layoutHelper.getWindowCount() != 1) {
                                position = currentWindowIndex;
                            }
							startTimes.put(position, startTime);
							endTimes.put(position, endTime);
							selectedDevices.put(position, device);
                        }
                    }
					// The screen stays on while any playback may run.
					getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            default:
                break;
        }
    }
    @Override
	public void onClick(View v) {
		if (v == menuIcon2) {
            mainActivity.toggleMenu();
        } else if(v == deviceIcon2) {
			selectChannels(ViewMode.MULTIPLE);
		}else if(v == scaleAdjustButton) {
			// The scale cycles 1, 2 and 12 ticks per hour with labels 60, 30 and 5 minutes, then
			// recomputes its offset for the current time.
			if(1 == AppConfig.ticksPerHour) {
				AppConfig.ticksPerHour = 2;
                scaleAdjustButton.setText(String.valueOf(30) + getString(R.string.minute));
			} else if(2 == AppConfig.ticksPerHour) {
				AppConfig.ticksPerHour = 12;
                scaleAdjustButton.setText(String.valueOf(5) + getString(R.string.minute));
			} else if(12 == AppConfig.ticksPerHour) {
				AppConfig.ticksPerHour = 1;
                scaleAdjustButton.setText(String.valueOf(60) + getString(R.string.minute));
			}
			scalePanel.updateOffsetFromTime();
			scalePanel.invalidate();

		} else if (v == videoModeIcon) {
			// Back to video: all stops, the maps are emptied and the timeline shows files again,
			// not only bounds.
			if(!isPicMode)return;
			scalePanel.boundsOnly = false;
			stopAll(false, true);
			cores.clear();
			selectedDevices.clear();
			isPicMode = false;
			videoModeIcon.setImageResource(R.drawable.playback_video_pre);
			picModeIcon.setImageResource(R.drawable.playback_img_n);
			bottomMenuPanel.showLiveControls();
		} else if (v == picModeIcon) {
			// To pictures: all stops, cores are dropped and the timeline shows only bounds;
			// devices stay selected.
			if(isPicMode)return;
			scalePanel.boundsOnly = true;
			stopAll(false, true);
			cores.clear();
			isPicMode = true;
			picModeIcon.setImageResource(R.drawable.playback_img_pre);
			videoModeIcon.setImageResource(R.drawable.playback_video_n);
			bottomMenuPanel.showPlaybackControls();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Grid cells are rebuilt on configuration change, so view references are read again and
        // playing or paused labels restored.
        if (isPicMode) {
            refreshWindowViews();
            for (int i = 0; i < 4; i++) {
                RelativeLayout rl = windowLayouts.get(i);
                if (playableMap.get(i)){
                    if (!pausedMap.get(i)){
                        setWindowText(i, getString(R.string.playing), rl, PlayingState.PLAYING);
                    }else {
                        setWindowText(i, getString(R.string.pause), rl, 6);
                    }
                }
            }
        }
    }
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_playback, container, false);
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		mainActivity = (MainActivity) getActivity();
		AppConfig.playbackVisible = true;
		// Seeds the static picture maps for windows 0 to 3; later code unboxes their values
		// without null checks.
		for (int i = 0; i < 4; i++) {
			playableMap.put(i, false);
			pausedMap.put(i, false);
			playbackStopped.put(i,false);
			endReachedMap.put(i,false);
			picIndexes.put(i, 0);
		}
        PermissionUtil.requestStorage(getActivity(), new PermissionUtil.GrantedAction(getActivity()) {
            @Override
            public void run() {
                if (SdCardHelper.getInstance().isSdCardAvailable()) {
                    AppConfig.playbackPictureDir = SdCardHelper.getInstance().getSdCardPath() + "/" + getString(R.string.app_name) + "/load_pic/";// 存放图片缓存目录
                    FileUtils.makeDirs(AppConfig.playbackPictureDir);
                } else{
                    showToast(getString(R.string.no_sdcard));
                }
            }
        });
		layoutHelper = new LayoutHelper();
		layoutHelper.setListener(this);
		gestureDetector = new GestureDetector(getActivity(), new GestureListener());
		initViews();
		// Starts with four windows and window 0 selected.
		layoutHelper.changeLayout(4, 0, false, true, -1);
		bottomMenuPanel = new PlayBackBottomMenuPanel();
		FragmentManager cfm = getChildFragmentManager();
		FragmentTransaction cft = cfm.beginTransaction();
		// The bottom menu is a child fragment placed in the menu container.
		cft.add(menuContainerId, bottomMenuPanel);
		cft.commit();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // Stops the state poller and makes the handler ignore late reports.
        isAlive = false;
		DeviceDao.getInstance(getActivity()).close();
		iconHolder.clear();
		controlBar.onWindowChanged(mode);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding a fragment does not run its lifecycle, so pause and resume are called here and
		// the devices dropped on hide.
		if (hidden) {
			onPause();
			iconHolder.clear();
			selectedDevices.clear();
			scalePanel.setTimeData(null);
		} else {
			onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
        isAlive = false;
		// Removes every queued message and posted runnable, including the 564 and 1383 polls and
		// scheduled picture downloads.
		uiHandler.removeCallbacksAndMessages(null);
		if (!isPicMode) {
			scalePanel.setTimeData(null);
		}
        // Each video session is marked seeking with its current play time pending, so playback
        // returns there after resume.
        for (int i = 0; i < playerSessions.size(); i++) {
            int position = playerSessions.keyAt(i);
            PlayTask ps = playerSessions.get(position);
            if (ps != null) {
                ps.setSeeking(true);
                ps.setPendingSeek(ps.getPlayTime());
            }
        }
		// Picture windows are paused, so running loops stop delivering.
		if (isPicMode) {
			removeAllPicTasks();
			for (int i = 0; i < 4; i++) {
				playbackStopped.put(i,false);
				pausedMap.put(i, true);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
        // A hidden fragment does nothing here; onHiddenChanged resumes it when shown.
        if (isHidden()) return;
        if (isPicMode){
            picModeIcon.setImageResource(R.drawable.playback_img_pre);
            videoModeIcon.setImageResource(R.drawable.playback_video_n);
            bottomMenuPanel.showPlaybackControls();
        }else{
            videoModeIcon.setImageResource(R.drawable.playback_video_pre);
            picModeIcon.setImageResource(R.drawable.playback_img_n);
            bottomMenuPanel.showLiveControls();
        }
		if (!AppConfig.mobileWarningShown && AppConfig.playbackVisible){
			if (CommonUtils.isNetworkAvailable(getActivity()) && CommonUtils.isMobileConnected(getActivity()) && !CommonUtils.isWifiConnected(getActivity())){
				MainActivity.showMobileDataWarning(getActivity());
			}
		}
		isStopping = false;
        isAlive = true;
        // A new state poller is started on each resume. isAlive is set just before, so its loop
        // runs; a poller of an earlier resume, still asleep, then finds it is not the last and ends.
        stateThread = new StateThread();
        executor.execute(stateThread);
		cores = iconHolder.getCores();
		int count = cores.size();
		for (int i = 0; i < count; i++) {
			PlayerCore playerCore = cores.get(i);
			// The screen stays on when any core has opened a device.
			if (playerCore != null && playerCore.DeviceNo != null){
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		Set<Integer> set = selectedDevices.keySet();
		refreshWindowViews();
		// After a picker result, every selected window shows loading and picture windows reload.
		if (needsRefresh) {
			for (int i = 0; i < 4; i++) {
				pausedMap.put(i, false);
			}
			needsRefresh = false;
			Iterator<Integer> iterator = set.iterator();
			while (iterator.hasNext()) {
				int index = iterator.next();
				RelativeLayout rl = windowLayouts.get(index);
				Logger.info("searchRemoteFile position = "+index);
				// A paused core ends this loop, so later windows are not touched on this pass.
				if (cores.get(index) != null && cores.get(index).IsPausing)return;
				if (!isPicMode) {
					if (hasResults.get(index, true)) {
                        ImageView icon = getFirstImage(rl);
                        showLoading(rl, index, icon);
						setWindowText(index, getActivity().getString(R.string.connecting), rl, 1);
					} else {
						resetWindowView(rl, index);
					}
				} else {
					// A picture window resumes from its stored index; an index equal to the file
					// count means it finished, so the window is dropped.
					if (picIndexes.get(index) != 0){
						int position = picIndexes.get(index);
						if (playbackInfos.get(index) !=null){
							RecordSearch info = playbackInfos.get(index);
							if (info.getFiles() != null){
								if (position == info.getFiles().size()){
									selectedDevices.remove(index);
									playableMap.put(index, false);
									continue;
								}
								ImageView icon = getFirstImage(rl);
								showLoading(rl, index, icon);
								setWindowText(index, getActivity().getString(R.string.connecting), rl, 1);
								loadPictures(selectedDevices.get(index),index, position, false);
							}
						}
					} else {
						ImageView icon = getFirstImage(rl);
						showLoading(rl, index, icon);
						setWindowText(index, getActivity().getString(R.string.connecting), rl, 1);
						// Starting from 0, the window's cached names and times are cleared and the
						// search is run again.
						if(index == 0){
							slotTimes0.clear();
							slotNames0.clear();
						}else if(1 == index){
							slotTimes1.clear();
							slotNames1.clear();
						}else if(2 == index){
							slotTimes2.clear();
							slotNames2.clear();
						}else if(3 == index){
							slotTimes3.clear();
							slotNames3.clear();
						}
						loadPictures(selectedDevices.get(index),index, 0, false, true);
					}
				}
			}
		} else {
			// Without a new selection, picture windows continue where they stopped unless paused.
			if(isPicMode) {
				scalePanel.boundsOnly = true;
				for (int index : set) {
					RelativeLayout rl = windowLayouts.get(index);
					removeAddIcon(rl);
					if(picIndexes.get(index) != null && picIndexes.get(index) != 0) {
						int position = picIndexes.get(index);
						if(!pausedMap.get(index)) {
							ImageView icon = getFirstImage(rl);
							showLoading(rl, index, icon);
							setWindowText(index, getActivity().getString(R.string.connecting), rl, 1);
							loadPictures(selectedDevices.get(index), index, position, false);
						}else {
							controlBar.onPlayStateChanged(true);
							setWindowText(index, getActivity().getString(R.string.pause), rl, 6);
						}

					} else {
						ImageView icon = getFirstImage(rl);
						showLoading(rl, index, icon);
						setWindowText(index, getActivity().getString(R.string.connecting), rl, 1);
						loadPictures(selectedDevices.get(index),index, 0, false, true);
					}
				}
			} else {
				// Video windows take devices from the fragment arguments and replay devices that
				// were marked stopped.
				playFromArguments();
				for (int i : cores.keySet()) {
					PlayerCore playerCore = cores.get(i);
					DeviceInfo deviceInfo = selectedDevices.get(i);
					if(deviceInfo != null && deviceInfo.isStop()) {
						deviceInfo.setStop(false);
						replay(playerCore, i);
					}
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Opening the picker only ends recordings; any other stop halts all players, restores
		// timeline mode and lets the screen turn off.
		if (awaitingResult){
			stopAllRecords();
			awaitingResult = false;
		}else {
			stopAll(true, true);
			scalePanel.boundsOnly = false;
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Reads the preview image and inner layout of the first four cells again, because a grid
	 * rebuild replaces those views; it assumes four cells exist.
	 */
	public void refreshWindowViews() {
		for (int i = 0; i < 4; i++) {
			ViewGroup cell = (ViewGroup) playGrid.getCellView(i);
			RelativeLayout framLayout = (RelativeLayout) cell.getChildAt(0);
			ImageView preview = (ImageView) framLayout.getChildAt(0);
			previewImages.put(i, preview);
			windowLayouts.put(i, framLayout);
		}
	}

	private void preparePlayerCores(int position, boolean stopStream) {
		isUpdating = true;
		cores = iconHolder.getCores();
		int windowCount = layoutHelper.getWindowCount();
		Integer[] playerCoreArray;
		// In multiple mode each of windows 0 to 3 either has its existing core paused or resumed
		// by pauseOrResume, or gets a new core when a device is selected there.
		if (choiceMode == ViewMode.MULTIPLE){
			playerCoreArray = new Integer[cores.keySet().size()];
			cores.keySet().toArray(playerCoreArray);
			Arrays.sort(playerCoreArray);
			for (int mid = 0; mid < 4; mid++) {
				int i = -1;
				if (CommonUtils.contains(playerCoreArray, mid)) {
					i = mid;
				}
				if (i >= 0) {
					pauseOrResume(i, cores, currentPage, windowCount);
				} else {
					if (selectedDevices.get(mid) != null && selectedDevices.get(mid) instanceof DeviceInfo) {
						cores.put(mid,  new PlayerCore(getActivity()));
					}
				}
			}
		}else if (choiceMode == ViewMode.SINGLE){
            // In single mode only the selected window gets a core, and only if it has none.
            // Example: four windows, page 1, cell 2 gives 6.
            int _position;
			if (windowCount == 1){
				_position = singleWindow;
			}else {
				_position = currentWindowIndex + currentPage * windowCount;
			}
            if (selectedDevices.get(_position) != null&& cores.get(_position) == null) {
                cores.put(_position, new PlayerCore(getActivity()));
            }
        }
		Logger.info("playcore.size="+cores.size());
		isUpdating = false;
	}

	/**
	 * Shows the failure image, records the index and keeps the playing or paused label.
	 */
	private void showLoadFailed(int index,int picNumber) {
		previewImages.get(index).setImageResource(R.drawable.pic_load_fail);
		RelativeLayout rl = windowLayouts.get(index);
		picIndexes.put(index, picNumber);
		if (isAdded()) {
			if (pausedMap.get(index)){
				setWindowText(index, getString(R.string.pause), rl, 6);
			}else {
				setWindowText(index, getString(R.string.playing), rl, PlayingState.PLAYING);
			}
		}
	}
	
	private void swapPlayTasks(int position, int target) {
		PlayTask session = playerSessions.get(position);
		playerSessions.put(position, playerSessions.get(target));
		playerSessions.put(target, session);
	}

	/**
	 * Uses the cached layout from the icon holder, else finds and caches it from the grid.
	 */
	private ImageView getPreviewImage(int i) {
		RelativeLayout framLayout = (RelativeLayout) iconHolder.getIconLayouts().get(i);
		if (framLayout != null && framLayout.getChildAt(0) instanceof ImageView) {
			return (ImageView) framLayout.getChildAt(0);
		}else {
			return findPreviewImage(i);
		}
	}

	/**
	 * Cancels and forgets the posted downloads of one window; positions outside 0 to 3 do nothing.
	 */
	private void removePicTasks(int position) {
		if(position == 0){
			for (int j = 0; j < windowTasks0.size(); j++) {
				Runnable runnable = windowTasks0.get(j);
				uiHandler.removeCallbacks(runnable);
			}
			windowTasks0.clear();
		}else if(position == 1){
			for (int j = 0; j < windowTasks1.size(); j++) {
				Runnable runnable = windowTasks1.get(j);
				uiHandler.removeCallbacks(runnable);
			}
			windowTasks1.clear();
		}else if(position ==  2){
			for (int j = 0; j < windowTasks2.size(); j++) {
				Runnable runnable = windowTasks2.get(j);
				uiHandler.removeCallbacks(runnable);
			}
			windowTasks2.clear();
		}else if(position ==  3){
			for (int j = 0; j < windowTasks3.size(); j++) {
				Runnable runnable = windowTasks3.get(j);
				uiHandler.removeCallbacks(runnable);
			}
			windowTasks3.clear();
		}
	}
	void setDeviceStopped(int index, boolean stopped) {
		DeviceInfo info = selectedDevices.get(index);
		if (info != null) {
			info.setStop(stopped);
		}
	}

	/**
	 * Selecting a window with no core, or a core in state STOPPED, 0 or 7, opens the picker for
	 * that one window.
	 */
	@Override
	public void switchWindow(int position) {
		currentWindowIndex = position;
		// Absolute position is page times window count plus cell, e.g. page 1 with four windows
		// and cell 2 gives 6.
		int index = layoutHelper.getWindowCount() * currentPage + currentWindowIndex;
		selectWindow(index);
		PlayerCore playerCore = cores.get(currentWindowIndex + currentPage * layoutHelper.getWindowCount());
		int playerState = 0;
		if (playerCore != null ){
			playerState = playerCore.PlayCoreGetCameraPlayerState();
			Logger.info("playstate="+playerState);
		}
		if (playerCore == null || playerState == PlayerStates.STOPPED  || playerState == 0 || playerState == 7
				) {
			selectChannels(ViewMode.SINGLE);
		}
	}

	/**
	 * Returns null when the cell is missing or not of the expected layout type; the exception is
	 * only logged.
	 */
	public RelativeLayout getWindowLayout(int position) {
		RelativeLayout rl = null;
		try {
			RelativeLayout group = (RelativeLayout) playGrid.getCellView(position);
			rl = (RelativeLayout) group.findViewById(R.id.rl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rl;
	}

	/**
	 * Called from the search callback. It rebuilds the window's core, raises pendingPlay for the
	 * 564 and 1383 polls, and plays the window at once.
	 */
	public synchronized void onSearchCompleted(int position) {
		preparePlayerCore(position);
        pendingPlay = true;
        playWindow(position);
    }

	/**
	 * Keeps the selected absolute window as the one shown; returning to four picture windows
	 * restores their labels from the maps.
	 */
	public void changeWindowCount(int display) {
		if (layoutHelper == null) {
			return;
		}
		int windowCount = layoutHelper.getWindowCount();
		Logger.info("selectWindow page = "+currentPage  +";position="+(currentPage * windowCount + currentWindowIndex));
		layoutHelper.changeLayout(display, currentPage * windowCount + currentWindowIndex, false, true, -1);
		if(display == 4 && isPicMode) {
			refreshWindowViews();
			for(int i = 0; i < 4; i ++) {
				RelativeLayout rl = windowLayouts.get(i);
				if(playableMap.get(i)) {
					if(!pausedMap.get(i)) {
						setWindowText(i, getString(R.string.playing), rl, PlayingState.PLAYING);
						controlBar.onPlayStateChanged(false);
					}else {
                        setWindowText(i, getString(R.string.pause), rl, 6);
                        controlBar.onPlayStateChanged(true);
                    }
				} else {
					resetWindowView(rl, i);
				}
			}
		}
	}

	/**
	 * 图标里面的imageview
	 * @param i windowindex
	 */
	public ImageView findPreviewImage(int i) {
		ImageView iv = null;
		if (playGrid.getCellView(i) instanceof ViewGroup) {
			ViewGroup cell = (ViewGroup) playGrid.getCellView(i);
			if(cell == null) {
			    return null;
            }
			RelativeLayout group = (RelativeLayout) cell.getChildAt(0);
			if(group == null)
			    return null;
			if (group.getChildAt(0) instanceof ImageView) {
				iv = (ImageView) group.getChildAt(0);
				iconHolder.getIconLayouts().put(i, group);
			}
		}
		return iv;
	}

	/**
	 * Devices passed with an alarm record are placed in order from window 0 and searched from one
	 * minute before the alarm to three days after; e.g. an alarm at 12:00 gives 11:59 to 11:59
	 * three days later.
	 */
	public void playFromArguments() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			List<DeviceInfo> devicelist = (List<DeviceInfo>) bundle
					.getSerializable("devicelist");
			if (devicelist != null) {
				AlarmRecord record = (AlarmRecord) bundle
						.getSerializable("messageInfo");
				for (int i = 0; i < devicelist.size(); i++) {
					if (i == 0){
						selectedDevices.clear();
					}
					DeviceInfo devInfo = devicelist.get(i);
					if (devInfo != null) {
						devInfo.setStop(false);
						selectedDevices.put(i, devInfo);
					}
					long startMillis = CommonUtils.parseDate(record.getAlarm_time()).getTime() - (60 * 1000);
					Date time = new Date(startMillis);
					startTime = CommonUtils.formatDate(time);
					Calendar endCalendar = Calendar.getInstance();
					endCalendar.setTime(time);
					endCalendar.set(Calendar.DATE, endCalendar.get(Calendar.DATE) + 3);
					endTime = CommonUtils.formatDate(endCalendar.getTime());
					fileType = 0xff;// 先设置录像文件搜索类型为全部
					DeviceManager.getInstance().refreshDeviceInfo(devInfo);
					searchRecords(devInfo, i);
				}
			}
		}
		// The arguments are cleared so the same alarm does not start again on the next resume.
		if (bundle != null) {
			bundle.clear();
		}

	}

	protected void swapWindowContent(int dragged, int target) {
		// Search flags, icons, sessions, devices and window states all move together so each
		// window keeps its own data.
		boolean isDraggedSearch = hasResults.get(dragged, true);
		boolean isTargetSearch = hasResults.get(target, true);
		hasResults.put(dragged, isTargetSearch);
		hasResults.put(target, isDraggedSearch);
		iconHolder.swap(dragged, target);
		swapPlayTasks(dragged, target);
		int windowCount = layoutHelper.getWindowCount();
		Logger.info("dragged=" + dragged + ";target = " + target + "mCurrentPos=" + currentWindowIndex + "currentPage" + currentPage +"windowNum="+windowCount);
		// Selection follows the dragged content. For example, target 6 with 4 windows on page 1
		// gives currentWindowIndex 2.
		currentWindowIndex = target - windowCount * currentPage;
		AppConfig.selectedPosition = new PagePosition(currentPage, currentWindowIndex, target);

		DeviceInfo draggedInfo = selectedDevices.get(dragged);
		DeviceInfo targetInfo = selectedDevices.get(target);
		if(targetInfo != null) {
			selectedDevices.put(dragged, targetInfo);
		} else {
			selectedDevices.remove(dragged);
		}
		if(draggedInfo != null) {
			selectedDevices.put(target, draggedInfo);
		} else {
			selectedDevices.remove(target);
		}
		swapWindowStates(dragged,target);
		playGrid.rebuildGrid();
		Set<Integer> set = selectedDevices.keySet();
		// Unless both windows are playing, every selected window is shown as loading or idle
		// again.
		if (cores.get(dragged) == null || cores.get(dragged).PlayCoreGetCameraPlayerState() != PlayingState.PLAYING || cores.get(target) == null
                || cores.get(target).PlayCoreGetCameraPlayerState() != PlayingState.PLAYING) {
			for (int index : set) {
				RelativeLayout rl = (RelativeLayout) iconHolder.getIconLayouts().get(index);
				if(!isPicMode) {
					if (hasResults.get(index, true)) {
						ImageView icon = getFirstImage(rl);
						showLoading(rl, index, icon);
						setWindowText(index, getActivity().getString(R.string.connecting), rl, 1);
					} else {
						resetWindowView(rl, index);
					}
				}
			}
		}
		refreshWindowViews();
	}

	/**
	 * Start time of a downloaded picture, or null for an unknown window or picture.
	 */
	private Calendar getPicTime(int windowIndex, int index) {
		if(windowIndex == 0) {
			return slotTimes0.get(index);
		} else if(1 == windowIndex) {
			return slotTimes1.get(index);
		} else if(2 == windowIndex) {
			return slotTimes2.get(index);
		} else if(3 == windowIndex) {
			return slotTimes3.get(index);
		}
		return null;
	}
	@Override
	public void onModeChanged(int current) {
        // Video mode prepares cores before waiting for the play signal.
        if(!isPicMode) {
            preparePlayerCores(current, true);
        }
        uiHandler.sendEmptyMessage(564);
	}
	private boolean isRetrying(int position) {
		// Counts 0 to 9 mean a retry is running; no entry (read as -1) or 10 and more mean it is
		// not.
		int retryCount = retryCounts.get(position, -1);
		if (retryCount < 0 || retryCount >= 10) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Steps one picture back in the selected window. A playing window is paused first, and
	 * playbackStopped lets the stepped picture show while paused.
	 */
	public void showPreviousPicture() {
		int rlPosition = toRecordIndex(currentWindowIndex, false);
		int index = picIndexes.get(rlPosition);
		DeviceInfo deviceInfo = selectedDevices.get(rlPosition);
		playbackStopped.put(rlPosition, true);
        if (playableMap.get(rlPosition)) {
            if (!pausedMap.get(rlPosition)) {
                togglePause(true);
                if (index > 0) {
                    picIndexes.put(rlPosition, index - 1);
                    showPicture(deviceInfo, rlPosition, index - 1, true);
                } else {
					showToast("It's already the first picture");
                }
            }else {
				if (index > 0) {
					picIndexes.put(rlPosition, index - 1);
					showPicture(deviceInfo, rlPosition, index - 1,true);
				}else {
					showToast("It's already the first picture");
				}
			}
        }
	}
	private void showPicture(DeviceInfo selectedDevice, int rlPosition, int index,
			boolean isCurrent){
		String fileName = getPicFileName(rlPosition, index);
		// A cached name is shown at once; a missing name or "FAIL" starts a new load.
		if (!TextUtils.isEmpty(fileName) && !"FAIL".equals(fileName) && isCurrent) {
			onPictureLoaded(fileName, rlPosition, getPicTime(rlPosition, index), index);
		} else {
			showLoadingOnCurrent();
			loadPictures(selectedDevice, rlPosition, index, isCurrent);
		}
	}
	/**
	 * Adds a centered refresh button sized a third of the screen width, halved in single view;
	 * e.g. 1080 pixels gives 360, or 180. A tap replays the tagged window.
	 */
	private void addRefreshIcon(RelativeLayout rl, int position) {
		if (rl == null) return;
		ImageView refleshIcon = (ImageView) rl
				.findViewById(R.id.refreshid);
		if (refleshIcon == null) {
			refleshIcon = new ImageView(getActivity());
			refleshIcon.setId(R.id.refreshid);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			CommonUtils.updateScreenSize(getActivity());
			int widthHeight = AppConfig.screenWidth / 3;
			lp.width = widthHeight;
			lp.height = widthHeight;
			if(layoutHelper.getWindowCount() == 1) {
				lp.width = widthHeight / 2;
				lp.height = widthHeight / 2;
			}
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			refleshIcon.setLayoutParams(lp);
			
			refleshIcon.setImageResource(R.drawable.live_btn_reflash);
			refleshIcon.setTag(position);
			ImageView preview = (ImageView) rl.findViewById(R.id.preview_image_id);
			preview.setImageResource(R.color.black);
			refleshIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final int refreshPosition = (Integer) v.getTag();
					PlayerCore core = cores.get(refreshPosition);
					replay(core, refreshPosition);
				}
			});
			rl.addView(refleshIcon);
		}
	}

	/**
	 * Turns off recording on every recording core, removes their icons, shows one saved toast and
	 * forgets them.
	 */
	public void stopAllRecords() {
		if (recordingCores.size() > 0) {
			for (int i = 0; i < recordingCores.size(); i++) {
				int position = recordingCores.keyAt(i);
				PlayerCore p = recordingCores.get(position);
				if (p != null && p.GetIsSnapVideo()) {
					p.SetSnapVideo(false);
					removeRecordIcon(toRecordIndex(position, true));
				}
			}
			showToast(formatString(getString(R.string.end_record), videoDir));
			controlBar.onRecordChanged(false);
			recordingCores.clear();
		}
	}

	private void playWindow(int index) {
		play(false,false, index);
		choiceMode = ViewMode.MULTIPLE;
	}
	/**
	 * Steps one picture forward, up to the last file; e.g. with 20 files, index 19 only shows the
	 * toast.
	 */
	public void showNextPicture() {
		int rlPosition = toRecordIndex(currentWindowIndex, false);
		int index = picIndexes.get(rlPosition);
      	DeviceInfo deviceInfo = selectedDevices.get(rlPosition);
      	playbackStopped.put(rlPosition, true);
        if (playableMap.get(rlPosition)) {
            if (!pausedMap.get(rlPosition)) {
                togglePause(true);
                if (index < fileTotals.get(rlPosition) - 1) {
                    picIndexes.put(rlPosition, index + 1);
                    showPicture(deviceInfo, rlPosition, index + 1, true);
                } else {
					showToast("It's already the last picture");
                }
            }else {
				if (index < fileTotals.get(rlPosition) - 1) {
					picIndexes.put(rlPosition, index + 1);
					showPicture(deviceInfo, rlPosition, index + 1, true);
				}else {
					showToast("It's already the last picture");
				}
			}
        }
	}

	/**
	 * Opens the picker with request code 100, which onActivityResult handles; the flag keeps
	 * onStop from stopping the players.
	 */
	public void selectChannels(ViewMode choiceMode) {
		this.choiceMode = choiceMode;
		Intent intent = new Intent(getActivity(), SelectChannelActivity.class);
		intent.putExtra("choiceMode", choiceMode);
		intent.putExtra("isFromPlayBack", true);
		intent.putExtra("selectDevs", selectedDevices);
		intent.putExtra("isPicMode", isPicMode);
        intent.putExtra("fileType", fileType);
		startActivityForResult(intent, 100);
		awaitingResult = true;
	}
	public void onConnectFailed(RelativeLayout rl, int position, ImageView preview) {
		removeProgress(rl);
		removeAddIcon(rl);
		addRefreshIcon(rl, position);
		// A recording on a failed window is ended first.
		if (recordingCores.indexOfKey(toRecordIndex(position, false)) >= 0){
			stopRecordingAt(position, false);
		}
		int current = toRecordIndex(currentWindowIndex, false);
        // For the selected window the timeline clears and the play time is kept as a pending seek.
        if (position == current) {
			scalePanel.setTimeData(null);
			PlayTask ps = playerSessions.get(position);
			if (ps != null) {
				ps.setSeeking(true);
				ps.setPendingSeek(ps.getPlayTime());
			}
		}
		int retryCount = retryCounts.get(position, 0);
		PlayerCore pc = cores.get(position);
		Logger.debug("position=" + position + ";retryCount="+retryCount);
		DeviceInfo deviceInfo = selectedDevices.get(position);
		if (deviceInfo != null && !deviceInfo.isStop() && pc != null) {
			// A retry starts on counts 0, 3, 6 and 9, so at most four restarts follow; the count
			// grows on every failure of a running device.
			if (retryCount % 3 == 0 && retryCount < 10) {
                TVideoFile file = null;
                PlayTask ps = playerSessions.get(position);
                if (ps != null) {
                    file = ps.getCurrentFile();
                }
				pc.SetSnapVideo(false);
                preparePlay(position, uiHandler, pc, deviceInfo, file);
			}
			retryCount++;
			retryCounts.put(position, retryCount);
		}
	}

	/**
	 * Copies the cached picture of the selected window to the image folder under a millisecond
	 * timestamp name. It throws when the cached file is missing, and capture turns that into a
	 * toast.
	 */
	public void savePicture() throws Exception{
		int position = toRecordIndex(currentWindowIndex, false);
		int index = picIndexes.get(position);
		String imageName = AppConfig.playbackPictureDir + getPicFileName(position, index) +".jpeg";
		InputStream inStream;
		inStream = new FileInputStream(imageName);
		BufferedInputStream in = new BufferedInputStream(inStream);
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String timeName = format.format(date);
		FileOutputStream out = new FileOutputStream(imageDir + timeName +".jpeg");
		BufferedOutputStream bos = new BufferedOutputStream(out);
		byte[] by = new byte[4096];
		int len = 0;
		// The first pass writes zero bytes, since len is only read after the write.
		while (len != -1) {
			bos.write(by, 0, len);
			len = in.read(by);
		}
		bos.close();
		out.close();
		in.close();
		inStream.close();
	}

	/**
	 * A device is offline when the listed device the core opened is not online; a core that never
	 * opened a listed device counts as offline too.
	 */
	private boolean isDeviceOffline(String deviceNo) {
		// A core matches the device whose playnode connection parameters equal its DeviceNo.
		for (DeviceInfo device : selectedDevices.values()) {
			if (device.getPlaynode() != null && TextUtils.equals(device.getPlaynode().connecParams, deviceNo)) {
				return !device.getPlaynode().isOnline();
			}
		}
		return true;
	}

	public void replay(PlayerCore pc, int position) {
		// Without a core the window is reset; an offline device gets a new search.
		if (pc == null || isDeviceOffline(pc.DeviceNo)){
			if(pc != null) {
                DeviceInfo deviceInfo = selectedDevices.get(position);
				searchRecords(deviceInfo, position);
			} else {
                RelativeLayout fameLayout = windowLayouts.get(position);
				resetWindowView(fameLayout, position);
				setWindowText(position, null, fameLayout, PlayerStates.STOPPED);
			}
        } else {
			// GetPlayerState 6 leaves the core as it is; camera state 1 resumes it.
			if (pc.GetPlayerState() == 6){
				return;
			}
			if (pc.PlayCoreGetCameraPlayerState() == 1) {
                pc.Resume();
				controlBar.onPlayStateChanged(false);
            } else {
                // Otherwise the current file starts again and seeking is set, so the handler
                // applies the stored pending seek.
                PlayTask playTask = playerSessions.get(position);
                if (playTask != null) {
                	TVideoFile file = playTask.getCurrentFile();
                	if (file != null) {
                        preparePlay(position, uiHandler, pc, selectedDevices.get(position), file);
                        playTask.setSeeking(true);
					}
				}
            }
        }
	}

	private String getPicFileName(int windowIndex, int index) {
		if(windowIndex == 0) {
			return slotNames0.get(index);
		} else if(1 == windowIndex) {
			return slotNames1.get(index);
		} else if(2 == windowIndex) {
			return slotNames2.get(index);
		} else if(3 == windowIndex) {
			return slotNames3.get(index);
		}
		return null;
	}
	/**
	 * Clears everything stored for one window in the picture maps and drops its device.
	 */
	private void resetWindow(int position) {
		selectedDevices.remove(position);
		startIndexes.put(position, 0);
		fileTotals.put(position, 0);
		playbackStopped.put(position, false);
		picIndexes.put(position, 0);
		pausedMap.put(position, false);
		playableMap.put(position, false);
		startTimes.put(position, null);
		endTimes.put(position, null);
		endReachedMap.put(position,false);
	}
	public void togglePause(boolean isPause) {
		int rlPosition = toRecordIndex(currentWindowIndex, false);
		if (!isPicMode) {
			// 视频录像暂停
			if(currentCore == null) return;
			// Video pause applies only when GetPlayerState is 1 or 6.
			if (currentCore.GetPlayerState() == 1 || currentCore.GetPlayerState() == 6) {
				if (!currentCore.IsPausing) {
					currentCore.Pause();
					controlBar.onPlayStateChanged(true);
				} else {
					currentCore.Resume();
					controlBar.onPlayStateChanged(false);
				}
			}
		} else {
			// Picture pause cancels posted downloads; resuming clears the manual-step flag and
			// loads again from the stored index.
			if (playableMap.get(rlPosition)) {
				if (!pausedMap.get(rlPosition)) {
					pausedMap.put(rlPosition, true);
					removePicTasks(rlPosition);
					controlBar.onPlayStateChanged(true);
					setWindowText(rlPosition, getString(R.string.pause), windowLayouts.get(rlPosition), 6);
				} else {
					pausedMap.put(rlPosition, false);
					playbackStopped.put(rlPosition, false);
					removePicTasks(rlPosition);
					controlBar.onPlayStateChanged(false);
					RelativeLayout fram = windowLayouts.get(rlPosition);
					addProgress(rlPosition, fram);
					Integer index = picIndexes.get(rlPosition);
					DeviceInfo deviceInfo = selectedDevices.get(rlPosition);
					loadPictures(deviceInfo,rlPosition, index, false);
				}
			}
		}
	}
	public void setScaleVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.INVISIBLE;
		scalePanel.setVisibility(visibility);
	}
	/**
	 * Shows the add icon in place of spinner and refresh, ending a recording first.
	 */
	public void showIdle(RelativeLayout rl, int position, ImageView preview) {
		if (rl == null) return;
		if (recordingCores.indexOfKey(toRecordIndex(position, false)) >= 0){
			stopRecordingAt(position, false);
		}
		addAddIcon(position,rl);
		removeProgress(rl);
		removeRefreshIcon(rl);
	}

	public void showRefresh(RelativeLayout rl, int position) {
		removeProgress(rl);
		removeAddIcon(rl);
		addRefreshIcon(rl, position);
		if (recordingCores.indexOfKey(toRecordIndex(position, false)) >= 0){
			stopRecordingAt(position, false);
		}
		int current = toRecordIndex(currentWindowIndex, false);
		if (position == current) {
			scalePanel.setTimeData(null);
			PlayTask ps = playerSessions.get(position);
			if (ps != null) {
				ps.setSeeking(true);
				ps.setPendingSeek(ps.getPlayTime());
			}
		}
	}
	/**
	 * isUpdate keeps devices and picture data; bottom marks devices stopped and returns to four
	 * windows once stopping finishes.
	 */
	public void stopAll(boolean isUpdate, boolean bottom) {
		isStopping = true;
		if (isPicMode){
			controlBar.onWindowChanged(null);
			removeAllPicTasks();
			refreshWindowViews();
			if (!isUpdate){
                playbackInfos.clear();
                selectedDevices.clear();
                for (int i = 0; i < 4; i++) {
                    fileTotals.remove(i);
                    picIndexes.put(i, 0);
                    playbackStopped.put(i,false);
                    pausedMap.put(i, false);
                    playableMap.put(i, false);
					endReachedMap.put(i,false);
                    RelativeLayout rl = windowLayouts.get(i);
                    resetWindowView(rl, i);
                    setWindowText(i, null, rl, 0);
                }
            }
		}else{
			// Video state is cleared and recordings end before the players stop.
			searchDone.clear();
			hasResults.clear();
			stopAllRecords();
			if (isDigitalZoomMode()){
				controlBar.onWindowChanged(null);
			}
			cores = iconHolder.getCores();
			if (cores == null || selectedDevices.size() == 0){
				return;
			}
			pendingPlay = false;
			controlBar.onSoundChanged(false);
			// Cores stop on an executor thread; message 291 reports the count back to the UI
			// thread.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					int count = 0;
					Set<Integer> keys = selectedDevices.keySet();
					Iterator<Integer> iterator = keys.iterator();
					while (iterator.hasNext()) {
						int position = iterator.next();
						if (bottom) {
							setDeviceStopped(position, true);
						}
						PlayerCore core = cores.get(position);
						if(core == null) {
							continue;
						}
						Logger.info("playerCore.PlayCoreGetCameraPlayerState()="+core.PlayCoreGetCameraPlayerState());
						count++;
						stopCore(core);
					}
					Message message = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putBoolean("needReplay", isUpdate);
					bundle.putBoolean("stopAll", bottom);
					message.arg1 = count;
					message.setData(bundle);
					message.what = 291;
					uiHandler.sendMessage(message);
				}
			});
		}
		// The screen may sleep, the play button shows stopped and, unless updating, the timeline
		// clears.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		controlBar.onPlayStateChanged(false);
		if (!isUpdate){
			scalePanel.setTimeData(null);
		}
	}

	public void resetWindowView(RelativeLayout rl, int position) {
		// A recording is ended, the image cleared and the add icon shown.
		if (!isPicMode && recordingCores.indexOfKey(toRecordIndex(position, false)) >= 0){
			stopRecordingAt(position, false);
		}
		if(controlBar != null && position == toRecordIndex(currentWindowIndex, false)){
			controlBar.onPlayStateChanged(false);
		}
		if (rl != null) {
			ImageView preview = (ImageView) rl
					.findViewById(R.id.preview_image_id);
			if (preview != null){
				if (isAdded()){
					preview.setImageBitmap(null); 
				}
			}
			addAddIcon(position,rl);
			removeProgress(rl);
			removeRefreshIcon(rl);
		}
	}

	/**
	 * Returns whether a spinner was found and removed.
	 */
	public boolean removeProgress(RelativeLayout rl) {
		if(rl == null) {
			return false;
		}
		ProgressBar bar = (ProgressBar) rl
				.findViewById(R.id.progressbarid);
		if (bar != null) {
			bar.setVisibility(View.GONE);
			rl.removeView(bar);
			return true;
		}
		return false;
	}

	/**
	 * Adds one spinner sized a third of the screen width, half that in single view; a spinner
	 * already present is kept.
	 */
	private void addProgress(int index, RelativeLayout rl) {
		if(rl == null) return;
		ProgressBar pb = (ProgressBar) rl
				.findViewById(R.id.progressbarid);
		if (pb == null && getActivity() != null) {
			pb = new ProgressBar(getActivity());
			pb.setId(R.id.progressbarid);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			CommonUtils.updateScreenSize(getActivity());
			int widthHeight = AppConfig.screenWidth / 3;
			lp.width = widthHeight;
			lp.height = widthHeight;
			if(layoutHelper.getWindowCount() == 1) {
				lp.width = widthHeight / 2;
				lp.height = widthHeight / 2;
			}
			lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
			pb.setLayoutParams(lp);

			rl.addView(pb);
		}
	}

    private ImageView getFirstImage(RelativeLayout cell) {
        if (cell == null) return null;
        if (cell.getChildAt(0) instanceof ImageView) {
            return (ImageView) cell.getChildAt(0);
        } else {
            return null;
        }
    }

	public boolean removeRefreshIcon(RelativeLayout rl) {
		if (rl == null) return false;
		ImageView refreshView = (ImageView) rl
				.findViewById(R.id.refreshid);
		if (refreshView != null) {
			refreshView.setVisibility(View.GONE);
			rl.removeView(refreshView);
			return true;
		}
		return false;
	}

	@Override
	protected void onFullScreenChanged(boolean full) {
		// configChanged makes displayPicture read the view references again on the next picture.
		configChanged = true;
		refreshWindowViews();
		if(full) {
			titleLayout.setVisibility(ViewGroup.GONE);
			// Full screen hides menu, timeline and scale unless in the plain mode, where the
			// timeline gets a dim background.
			if (mode != WindowMode.Other){
				scalePanel.setVisibility(View.GONE);
				bottomBar.setVisibility(View.GONE);
				scaleAdjustButton.setVisibility(View.GONE);
			}else {
				setMenuBackground(scalePanel,true, false);
			}
			
			ViewGroup bottomMenuLayout = (ViewGroup) bottomMenuPanel.getView();
			View bottomMenu = bottomMenuLayout.getChildAt(0);
			setMenuBackground(bottomMenu, true,true);
			setAboveMenu(scalePanel,false);
			paddingLayout.setVisibility(View.GONE);
		} else {
			setMenuBackground(scalePanel,false, false);
			ViewGroup bottomMenuLayout = (ViewGroup) bottomMenuPanel.getView();
			View bottomMenu = bottomMenuLayout.getChildAt(0);
			setMenuBackground(bottomMenu, false,true);
			setAboveMenu(scalePanel,true);
			titleLayout.setVisibility(ViewGroup.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			scaleAdjustButton.setVisibility(View.VISIBLE);
			scalePanel.setVisibility(View.VISIBLE);
			paddingLayout.setVisibility(View.VISIBLE);
		}
		Logger.info("currentPage="+currentPage);
		playGrid.requestPage(currentPage);
		// Landscape rebuilds the grid with scrolling, portrait without.
		if (!CommonUtils.isPortrait(getActivity())){
			playGrid.rebuildGridWithScroll(true);
		}else {
			playGrid.rebuildGridWithScroll(false);
		}
	}

	@Override
	public void onEnabledChanged(boolean set) {
		pendingPlay = true;
	}

	public void play(boolean start, boolean stop, int position) {
	 	DeviceInfo device_info = selectedDevices.get(position);
		 updateControls(position, device_info);
		 PlayerCore playerCore = cores.get(position);
		 Logger.info("play position="+position);
		 PlayTask playerSession = playerSessions.get(position);
		 // Only windows up to the end of the current page play; with four windows on page 0 that
		 // is 0 to 3.
		 if (playerSession != null && playerCore != null && position < (layoutHelper.getWindowCount() * (currentPage + 1))) {
			 TVideoFile file = playerSession.getCurrentFile();
			 // A stopped device has its core stopped; a core with a device but not playing or
			 // paused restarts its file; a core without a device plays the file for the first
			 // time.
			 if (device_info != null && device_info.isStop()  || !TextUtils.isEmpty(playerCore.DeviceNo)){
				 Logger.info("playing play position");
				 if (playerCore.PlayCoreGetCameraPlayerState() != PlayingState.PLAYING && playerCore.GetPlayerState() != 6){
					 if (device_info != null && device_info.isStop()){
						 stopCore(playerCore);
					 }else if(!TextUtils.isEmpty(playerCore.DeviceNo)){
					 	if (file != null) {
                            preparePlay(position, uiHandler, playerCore, device_info, file);
                        }
					 }
				 }
			 }else {
				 Logger.info("no play play position");
				 if (file != null) {
					 preparePlay(position, uiHandler, playerCore, device_info, file);
				 }
			 }
		}
	}
	public void updateControls(int position, DeviceInfo deviceInfo) {
		boolean isCurrent;
		// Only the selected window updates the sound, pause and enable state of the control bar.
		if (layoutHelper.getWindowCount() == 1){
			isCurrent = position == singleWindow;
		}else {
			isCurrent = position == currentWindowIndex;
		}
		if (deviceInfo == null) {
			controlBar.onPlayStateChanged(false);
			controlBar.onSoundChanged(false);
		}else {
			if (isCurrent) {
				currentCore = cores.get(position);
				if (currentCore != null && !currentCore.GetIsVoicePause()){
					Logger.warn("isstop="+deviceInfo.isStop());
					controlBar.onSoundChanged(!deviceInfo.isStop());
				}else {
					controlBar.onSoundChanged(false);
				}
				if (currentCore != null && (currentCore.IsPausing || isPicMode)){
					if (currentCore.IsPausing){
						controlBar.onPlayStateChanged(true);
					}
				}else {
					controlBar.onPlayStateChanged(false);
				}
				if (currentCore != null && deviceInfo.isStop()){
					controlBar.setPlayEnabled(false);
				}else {
					controlBar.setPlayEnabled(true);
				}
			}

		}

	}

	public void initPlayer(int position, PlayerCore pc,
                     DeviceInfo deviceInfo, TVideoFile streamNode) {
		if(deviceInfo == null)return;
		pc.SetAlbumPath(imageDir);
		pc.SetVideoPath(videoDir);
		pc.SetPlayModel(0);
		// Audio starts closed and the window's voice is recorded as not paused.
		pc.CloseAudio();
		voicePausedWindows.put(toRecordIndex(position, false), false);
		// The core opens the device connection and renders into the window's preview image.
		pc.InitParam(deviceInfo.getPlaynode().connecParams, 1, getPreviewImage(position));
		startPlay(pc, position, streamNode);
	}

	private void startPlay(final PlayerCore pc, int position, final TVideoFile streamNode) {
		if (streamNode == null)return;

        // During a retry the spinner and label stay as they are.
        if (!isRetrying(position)) {
            RelativeLayout framLayout = windowLayouts.get(position);
            showLoading(framLayout, position, getFirstImage(framLayout));
            if (getActivity() != null) {
                setWindowText(position, getActivity().getString(R.string.connecting), framLayout, 1);
            }
        }
		// A stop in progress prevents a new playback start.
		if (!isStopping && pc != null) {
			executor.execute(new PlayRunnable(this,pc, streamNode));
		}
	}


	private void seek(PlayerCore pc, final long seekTo, final int fileIndex, final PlayTask session) {
		// Applies only when GetPlayerState is 1, converts milliseconds to seconds and clamps to
		// the file length; e.g. 90500 in a 60000 file seeks to 60.
		if (pc != null && pc.GetPlayerState() == 1){
			final int time = (int) (seekTo / 1000L);
			Logger.warn("seek to "+time+"fileAllTime="+pc.GetFileAllTime_Int()+ "state = "+pc.GetPlayerState());
			pc.SeekFilePos(time > pc.GetFileAllTime_Int() / 1000 ? pc.GetFileAllTime_Int() / 1000 : time, 1);
			session.setPendingSeek(0L);
		}
	}

	@Override
	public void onLayoutChanged(int oldCount, int newCount, int selectedWindow, boolean refreshData, boolean hasGrid, int newWindowNum) {
		// The grid adapter is rebuilt on a data refresh or a change in window count.
		if (refreshData || gridAdapter != null && oldCount != newCount) {
			windowDeviceNames.clear();
			// Going to one window remembers the chosen window and the old count, and marks other
			// sessions seeking so they resume where they were.
			if (newCount == 1) {
				if (oldCount != newCount) {
	                singleWindow = selectedWindow;
	                previousCount = oldCount;
	                currentWindowIndex = 0;
					for (int i = 0; i < playerSessions.size(); i++) {
						int index = playerSessions.keyAt(i);
	                    PlayTask ps = playerSessions.get(index);
	                    if (index != selectedWindow && ps != null) {
	                        ps.setSeeking(true);
	                        ps.setPendingSeek(ps.getPlayTime());
	                    }
	                }
	                newWindowNum = 4;
				}
				currentPage = singleWindow;
				playGrid.requestPage(currentPage);
				AppConfig.selectedPosition = new PagePosition(currentPage, currentWindowIndex, selectedWindow);
			}
			// Between multi-window counts the selected window keeps its place, e.g. window 6 with
			// four windows is cell 2 of page 1.
			if (oldCount != 1 && newCount != 1 && oldCount != newCount){
				boolean isPlaying = false;
				PlayerCore playerCore = cores.get(selectedWindow);
				if (playerCore != null && !TextUtils.isEmpty(playerCore.DeviceNo)){
					isPlaying = true;
					currentWindowIndex = selectedWindow % newCount;
					currentPage = selectedWindow / newCount;
				}else {
					isPlaying = false;
				}
				if (!isPlaying){
					if (currentWindowIndex >= newCount){
						currentWindowIndex = 0;
						currentPage = 0;
					}else {
						currentWindowIndex = selectedWindow % newCount;
						currentPage = selectedWindow / newCount;
					}
				}
				playGrid.requestPage(currentPage);
				AppConfig.selectedPosition = new PagePosition(currentPage, currentWindowIndex, selectedWindow);
			}
			// Leaving single view selects the single window in the new grid, e.g. 5 with four
			// windows is cell 1 of page 1.
			if (oldCount == 1 && newCount != 1){
				int currentPosition = singleWindow;
				currentWindowIndex = currentPosition % newCount;
				currentPage = currentPosition / newCount;
				playGrid.requestPage(currentPage);
				AppConfig.selectedPosition = new PagePosition(currentPage, currentWindowIndex, selectedWindow);
				singleWindow = -1;
			}
			Logger.info("onnumChanged mCurrentPos=" + currentWindowIndex + ";currentPage="+currentPage+"position="+selectedWindow);

			gridAdapter = new PlayAdapter(getActivity(), layoutHelper, playGrid, selectedDevices, iconHolder,
					this, hasGrid, newWindowNum);
			playGrid.setAdapter(gridAdapter);
		}
		if (playGrid == null) return;
		if (mode == WindowMode.Other) {
			if (newCount == 4){
				playGrid.rebuildGrid();
			}else if (newCount == 1){
				playGrid.rebuildGridWithScroll(true);
			}
		} else if (mode == WindowMode.DigitalZoom){
			playGrid.rebuildGridWithScroll(false);
			RelativeLayout cell = (RelativeLayout) playGrid.getCellView(selectedWindow);
			ViewGroup rl = (ViewGroup) cell.getChildAt(0);
			MyImageView iv = (MyImageView) rl.getChildAt(0);
			photoViewAttacher = new ZoomAttacher(iv);
		}
	}

	/**
	 * In single view every core but the given one pauses; otherwise every core resumes.
	 */
	private void pauseOrResume(int position, LinkedHashMap<Integer, PlayerCore> temp, int currentPosition, int newnum) {
        PlayerCore p = temp.get(position);
        if(newnum == 1) {
			if (position != currentPosition && p != null){
        		p.Pause();
        	}
		} else  {
			if (p != null){
				p.Resume();
			}
		}
    }
	public boolean switchMode(WindowMode mode) {
        WindowMode newMode = mode;
        if (this.mode != newMode) {
        	// Digital zoom hides the title icons, and any change releases an existing zoom helper.
        	if(newMode == WindowMode.DigitalZoom) {
	        	deviceIcon2 = (ImageView) rootView.findViewById(R.id.iv_device_playback);
	    		deviceIcon2.setVisibility(View.GONE);
                menuIcon2 = (ImageView) rootView.findViewById(R.id.iv_menu_playback);
	    		menuIcon2.setVisibility(View.GONE);
        	} else {
        		deviceIcon2 = (ImageView) rootView.findViewById(R.id.iv_device_playback);
                deviceIcon2.setVisibility(View.VISIBLE);
                menuIcon2 = (ImageView) rootView.findViewById(R.id.iv_menu_playback);
                menuIcon2.setVisibility(View.VISIBLE);
            }
			Logger.info("cleanup before");
            if(photoViewAttacher != null) {
            	photoViewAttacher.cleanup();
            	photoViewAttacher = null;
            }
			Logger.info("cleanup after");
            this.mode = newMode;
            boolean isOther = this.mode == WindowMode.Other;
            // Only the plain mode lets the grid scroll.
            playGrid.setScrollAble(isOther);
            return true;
        }
        return false;
    }
	public void searchRecords(DeviceInfo deviceInfo, int position) {
		if (deviceInfo == null)return;
		// The new PlayTask replaces the window's old one and marks the search as running.
		PlayTask playerSession = new PlayTask();
		playerSession.setDeviceId(deviceInfo.getDeviceId());
        playerSession.setFileType(fileType);
        playerSession.setStartTime(CommonUtils.parseDate(startTime));
        playerSession.setEndTime(CommonUtils.parseDate(endTime));
       	playerSessions.put(position, playerSession);
		searchDone.put(position, false);
		cacheIconViews();
        DeviceManager.getInstance().searchPlaybackFiles(deviceInfo, playerSession,getActivity(), new ProgressDialogListener() {
            @Override
            public void onSuccess(Object object) {
            	super.onSuccess(object);
                // the task may have been moved to another window by a swap
                int valueIndex = playerSessions.indexOfValue(playerSession);
                // After a swap the task sits under a new key; if it was removed, the key is -1.
                final int index = valueIndex >= 0 ? playerSessions.keyAt(valueIndex) : valueIndex;
				searchDone.put(index, true);
                final List<TVideoFile> files = (List<TVideoFile>) object;
                if(files.size() > 0) {
					hasResults.put(index, true);
                    playerSession.setFiles(files);
					Logger.info("搜索完成 position "+index+" "+files.size());
                    onSearchCompleted(index);
                } else {
					hasResults.put(index, false);
					// With no files, a user with playback rights sees a toast and an idle window;
					// others see the access error.
					if (AppConfig.hasPlaybackRight){
						if (!isAdded()){
                            return;
                        }
						String string = formatString(getActivity().getString(R.string.no_result),deviceInfo.getDevicename());
						showToast(string);
						RelativeLayout rl = windowLayouts.get(index);
						showIdle(rl, index, getFirstImage(rl));
						setWindowText(index, null, rl, PlayerStates.STOPPED);
                        scalePanel.setTimeData(null);
					}else{
						RelativeLayout rl = windowLayouts.get(index);
						String noPermission = getActivity().getString(R.string.NPC_D_MPI_MON_ERROR_REJECT_ACCESS);
						onConnectFailed(rl, index, getFirstImage(rl));
						setWindowText(index, noPermission, rl, -111);
					}
                }
            }
        });
	}

	private void addPicTask(Runnable task, int index) {
		if (index == 0){
			windowTasks0.add(task);
		}else if (index == 1){
			windowTasks1.add(task);
		}else if (index == 2){
			windowTasks2.add(task);
		}else if (index == 3){
			windowTasks3.add(task);
		}
	}

	public void loadPictures(final DeviceInfo deviceInfo, final int position, final int index,  final boolean isCurrent, final boolean refresh) {
		if (deviceInfo == null)return;
		// startIndexes records the newest requested start index, which playPictures uses to stop
		// older loops.
		startIndexes.put(position, index);
		// Unless refreshing, the stored file list is reused; otherwise a new search is run and
		// stored.
		if (!refresh  && playbackInfos.get(position) != null){
			final RecordSearch playbackInfo = playbackInfos.get(position);
			if (playbackInfo != null){
				playPictures(deviceInfo, position, index, isCurrent, playbackInfo.getFiles());

			}
		}else {
			final RecordSearch playbackInfo = new RecordSearch();
			playbackInfo.setName(deviceInfo.getDeviceId());
			playbackInfo.setStartTime(CommonUtils.parseDate(startTimes.get(position)));
			playbackInfo.setEndTime(CommonUtils.parseDate(endTimes.get(position)));
			playbackInfos.put(position, playbackInfo);
			DeviceManager.getInstance().searchRecordFiles(deviceInfo.getPlaynode().connecParams, playbackInfo, getActivity(), new ProgressDialogListener() {
				@Override
				public void onSuccess(Object object) {
					super.onSuccess(object);
					List<TVideoFile> files = (List<TVideoFile>) object;
					playPictures(deviceInfo, position, index, isCurrent, files);
				}

				@Override
				public void onError(Object result) {
					super.onError(result);
					if (!isAdded()){
						return;
					}
					RelativeLayout rl = windowLayouts.get(position);
					// A failed search drops the window unless a manual step is in progress.
					if (!playbackStopped.get(position)) {
						String message = formatString(getActivity().getString(R.string.no_result), deviceInfo.getDevicename());
						showToast(message);
						showIdle(rl, position, getFirstImage(rl));
						setWindowText(position, null, rl, 0);
						selectedDevices.remove(position);
					   	playableMap.put(position, false);
					}
				}
			});
		}
	}

	public void loadPictures(DeviceInfo deviceInfo, int position, int index, boolean isCurrent) {
		loadPictures(deviceInfo, position, index, isCurrent, false);
	}

	private void playPictures(final DeviceInfo deviceInfo, final int position, final int index,
                   final boolean isCurrent, final List<TVideoFile> files) {
		// Nothing happens outside picture mode or with no files.
		if (!isPicMode || files == null || files.size() <= 0) return;
		// Each parent device is logged in once per fragment, tracked through pendingParentIds.
		if (!pendingParentIds.contains(deviceInfo.getParentDevId())){
			pendingParentIds.add(deviceInfo.getParentDevId());
			DeviceManager.getInstance().refreshDeviceInfo(deviceInfo);
		}
		// The window is marked playable and, if selected, the timeline shows its files.
		playableMap.put(position, true);
		fileTotals.put(position, files.size());
		int seek = 0;
		isStopping = false;
		RecordSearch playbackInfo = playbackInfos.get(position);
		if (playbackInfo != null) {
			playbackInfo.setFiles(files);
		}
		if (position == toRecordIndex(currentWindowIndex, false)){
			scalePanel.setTimeData(files);
		}
		// One download is posted per file from index on, one seekDelay apart; e.g. index 3 with 10
		// files posts 7 runnables at 0 to 6 seconds.
		if (!isCurrent) {
            for (int i = index; i < files.size(); i++) {
                final int fileIndex = i;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if(!pausedMap.get(position) && !endReachedMap.get(position)){
                            downloadPicture(deviceInfo, position, files, fileIndex, false);
                        }
                    }
                };
                uiHandler.postDelayed(runnable, seek * seekDelay);
                addPicTask(runnable,position);
                seek++;
            }
		}else {
			// A single current picture downloads at once.
			downloadPicture(deviceInfo, position, files, index, true);
		}
		AppComponent.getInstance().getThreadPool().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// This runs before the loop starts, so a window that was halted by
				// onCalendarChanged setting endReachedMap starts delivering pictures again.
				endReachedMap.put(position, false);
				// The loop polls for each download name every 100 ms for up to 5 s, then uses
				// "FAIL", and waits a second between pictures.
				if (!playbackStopped.get(position)) {
					int num = index;
					while (num < files.size() && !isStopping && !endReachedMap.get(position)
							&& !pausedMap.get(position)) {
						// Every loadPictures call overwrites startIndexes with its own start index.
						// Once a newer request starts from a different index, this older loop
						// stops fetching and only counts num up to the end, so two loops never
						// show pictures into the same window.
						if (startIndexes.get(position) == index && !playbackStopped.get(position)) {
							TVideoFile streamFile = files.get(num);
							if (streamFile == null) {
								return;
							}
							String fileName = AppConfig.playbackPictureDir + streamFile.FileName + ".jpeg";
							File file = new File(fileName);
							if (!file.exists()) {
								putPicFileName(position, num, null);
								long time = System.currentTimeMillis();
                                String newFileName = null;
								boolean timeout = false;
								do {
                                    newFileName = getPicFileName(position, num);
									if (newFileName != null) {
										break;
									}
									timeout = (System.currentTimeMillis() - time) > 5000;
									SystemClock.sleep(100);
								} while (!timeout && !isStopping && !endReachedMap.get(position)
                                        && !pausedMap.get(position) && !playbackStopped.get(position));

								if (timeout) {
									newFileName = "FAIL";
								}
								// A stop, pause or end during the wait drops the picture and ends
								// the loop.
								if (playbackStopped.get(position) || pausedMap.get(position) || isStopping || endReachedMap.get(position)) {
									return;
								}
								notifyPictureReady(file, position, streamFile, newFileName, num);
							} else {
								putPicFileName(position, num, streamFile.FileName);
								notifyPictureReady(file, position, streamFile, streamFile.FileName, num);
							}
							SystemClock.sleep(1000);
						}
                        num ++;
                    }
                }else {
					TVideoFile streamFile = files.get(index);
					if (streamFile == null) {
						return;
					}
					String fileName = AppConfig.playbackPictureDir + streamFile.FileName + ".jpeg";
					File file = new File(fileName);
					if (!file.exists()) {
						putPicFileName(position, index, null);
						long time = System.currentTimeMillis();
						String newFileName = null;
						boolean timeout = false;
						do {
							newFileName = getPicFileName(position, index);
							if (newFileName != null) {
								break;
							}
							timeout = (System.currentTimeMillis() - time) > 5000;
							SystemClock.sleep(100);
						} while (!timeout);
						if (timeout) {
							newFileName = "FAIL";
						}
						notifyPictureReady(file, position, streamFile, newFileName, index);
					} else {
						putPicFileName(position, index, streamFile.FileName);
						notifyPictureReady(file, position, streamFile, streamFile.FileName, index);
					}
				}
            }
        });
    }

	/**
	 * Waits until the file stops growing over 50 ms, then hands the picture to the UI thread; only
	 * the selected window sends a time.
	 */
	private void notifyPictureReady(File file, int position, TVideoFile streamFile, String fileName, int num) {
		long oldsize;
		// wait until the file stops growing
		do {
			oldsize = file.length();
			SystemClock.sleep(50);
		} while (oldsize < file.length());
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		if (position == toRecordIndex(currentWindowIndex, false)){
			Calendar calendar = VideoTimeUtils.getStartCalendar(streamFile);
			bundle.putSerializable("calendar",calendar);
		}
		bundle.putInt("position", position);
		bundle.putString("fileName", fileName);
		bundle.putInt("index", num);
		msg.setData(bundle);
		msg.what = 1110;
		uiHandler.sendMessage(msg);
	}

	private void putPicFileName(int windowIndex, int index, String fileName) {
		if (windowIndex == 0){
			slotNames0.put(index, fileName);
		}else if (windowIndex == 1){
			slotNames1.put(index, fileName);
		}else if (windowIndex == 2){
			slotNames2.put(index, fileName);
		}else if (windowIndex == 3){
			slotNames3.put(index, fileName);
		}
	}

    private void onPictureLoaded(String fileName,int position, Calendar calendar,  int picIndex) {
        // A picture is shown while the window plays, or while it is paused for a manual step.
        // previous/next set playbackStopped true and then pause through togglePause. One that
        // arrives for a window no longer playable (stopped or closed) is dropped.
        if (playableMap.get(position) && (!pausedMap.get(position) || playbackStopped.get(position))) {
			if (calendar != null){
				scalePanel.setCalendar(calendar);
			}
			picIndexes.put(position, picIndex);
			if (isAdded()) {
				RelativeLayout rl = windowLayouts.get(position);
				if (pausedMap.get(position)) {
					setWindowText(position, getString(R.string.pause), rl, 6);
				} else {
					setWindowText(position, getString(R.string.playing), rl, PlayingState.PLAYING);
				}
			}
			displayPicture(position,fileName, picIndex);
		}
    }

    /**
     * Decodes the picture's bounds first, then decodes it scaled to the image view.
     */
    private void displayPicture(int position, String fileName, int picIndex) {
        if (configChanged) {
            configChanged = false;
            refreshWindowViews();
        }
        RelativeLayout rl = windowLayouts.get(position);
        removeProgress(rl);
        removeAddIcon(rl);
        String path = AppConfig.playbackPictureDir + fileName + ".jpeg";
        File file = new File(path);
        if (file.exists()) {
            ImageView iv = previewImages.get(position);
            ViewGroup.LayoutParams lp = iv.getLayoutParams();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            // In zoom mode the other windows are decoded 16 times smaller.
            if ((isDigitalZoomMode() || PlayBackBottomMenuPanel.digitalZoomActive) && toRecordIndex(currentWindowIndex, false) != position) {
                opts.inSampleSize = calculateInSampleSize(opts, lp.width, lp.height) * 16;
            } else {
                opts.inSampleSize = calculateInSampleSize(opts, lp.width, lp.height);
            }
            opts.inJustDecodeBounds = false;
            iv.setImageBitmap(BitmapFactory.decodeFile(path, opts));
        } else {
            showLoadFailed(position, picIndex);
        }
    }

    /**
     * Picks the smaller of the rounded height and width ratios; e.g. 1920x1080 into 640x480 gives
     * 2 and 3, so 2. It doubles on SDK 16 and lower.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                         int reqHeight) {
        // 源图片的高度和宽度
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 选择宽和高中最小的比率作为inSampleSize的值
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        if(Build.VERSION.SDK_INT <= 16)
        	inSampleSize *= 2;
        return inSampleSize;
    }

	/**
	 * Success stores the file name and start time under the picture index; failure stores "FAIL".
	 * Either ends the picture loop's polling.
	 */
	private void downloadPicture(final DeviceInfo deviceInfo, final int windowIndex, final List<TVideoFile> files, final int index, final boolean refresh) {
		DeviceManager.getInstance().scheduleDownload(deviceInfo.getPlaynode()
				.connecParams, files.get(index), index, refresh, this, new ProgressDialogListener() {

			@Override
			public void onError(Object result) {
				super.onError(result);
				if (windowIndex == 0){
					slotNames0.put(index, "FAIL");
				}else if (windowIndex == 1){
					slotNames1.put(index, "FAIL");
				}else if (windowIndex == 2){
					slotNames2.put(index, "FAIL");
				}else if (windowIndex == 3 ){
					slotNames3.put(index, "FAIL");
				}
			}

			@Override
			public void onSuccess(Object object) {
				if (windowIndex == 0){
					slotTimes0.put(index, VideoTimeUtils.getStartCalendar(files.get(index)));
					slotNames0.put(index, (String) object);
				}else if (windowIndex == 1){
					slotTimes1.put(index, VideoTimeUtils.getStartCalendar(files.get(index)));
					slotNames1.put(index, (String) object);
				}else if (windowIndex == 2){
					slotTimes2.put(index, VideoTimeUtils.getStartCalendar(files.get(index)));
					slotNames2.put(index, (String) object);
				}else if (windowIndex == 3){
					slotTimes3.put(index, VideoTimeUtils.getStartCalendar(files.get(index)));
					slotNames3.put(index, (String) object);
				}
			}
		}, windowIndex);

	}

	/**
	 * Maps a state to label text and icons and returns the text; picture mode or a missing layout
	 * gives null.
	 */
	public String updatePlayState(Context context, int state, int position) {
		if (context == null){
			return "con==null";
		}
		String contest = context.getString(R.string.connect_fail);
		RelativeLayout fh = getWindowLayout(position);
		if(fh == null || isPicMode) return null;
		ImageView preview = (ImageView) fh
				.findViewById(R.id.preview_image_id);
		PlayerCore core = cores.get(position);
		if (state == -138) {
			contest = context.getString(R.string.Device_connect_limit);
			onConnectFailed(fh, position, preview);
		} else if (state == -9) {
			contest = context.getString(R.string.networkerro);
			onConnectFailed(fh, position, preview);
		} else if (state == 6) {
			contest = context.getString(R.string.pause);
		}  else if (state == 111){
			contest = context.getString(R.string.NPC_D_MPI_MON_ERROR_REJECT_ACCESS);
			showRefresh(fh,position);
		}  else if(state == -102){
			contest = context.getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR);
			showRefresh(fh,position);
		}else if(state == -101){
			contest = context.getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR);
			showRefresh(fh,position);
		} else if (state == 0) {
            // State 0 shows idle after a blank label, otherwise connecting.
            if (errorFlags.get(position, false)) {
                showIdle(fh, position, preview);
                contest = " ";
            } else {
                contest = context.getString(R.string.connecting);
                showConnecting(fh, position);
            }
        }  else if (state == 1) {
            contest = context.getString(R.string.connecting);
            showLoading(fh, position, preview);
        } else if (state == PlayingState.PLAYING) {
            // Reaching the playing state clears the retry count.
            retryCounts.delete(position);
            contest = context.getString(R.string.playing);
            removeAddIcon(fh);
            removeProgress(fh);
            removeRefreshIcon(fh);
        } else if (state == PlayerStates.FAILED) {
            contest = context.getString(R.string.connect_fail);
            onConnectFailed(fh, position,preview);
        } else if (state == PlayerStates.STOPPED) {
            contest = context.getString(R.string.stop);
            resetWindowView(fh, position);
        } else if (state == 10){
            contest = context.getString(R.string.buffering);
            addProgress(position, fh);
            removeAddIcon(fh);
            removeRefreshIcon(fh);
        } else if (state == 11){
            contest = context.getString(R.string.stop);
            resetWindowView(fh, position);
        } else {
            onConnectFailed(fh, position,preview);
        }
        setWindowText(position, contest, fh, state);
        return contest;
    }

    public void showConnecting(RelativeLayout fh, int position) {
        if (recordingCores.indexOfKey(toRecordIndex(position, false)) >= 0){
            stopRecordingAt(position, false);
        }
        removeRefreshIcon(fh);
        addProgress(position, fh);
        removeAddIcon(fh);
    }
    /**
     * Runs preparation on an executor; the result comes back through handler.
     */
    public void preparePlay(final int position, Handler handler, PlayerCore playerCore, DeviceInfo deviceInfo, TVideoFile streamFile) {
		executor.execute(new PrepareRunnable(this, playerCore, handler, position, deviceInfo, streamFile));
    }
    public void showLoading(RelativeLayout rl, int position, ImageView preview) {
        removeRefreshIcon(rl);
        removeAddIcon(rl);
        addProgress(position, rl);
    }
    public boolean removeAddIcon(RelativeLayout rl) {
		if (rl == null) {
			return false;
		}
		ImageView noVedioAdd = (ImageView) rl
				.findViewById(R.id.adddeviceid);
		if (noVedioAdd != null) {
			noVedioAdd.setVisibility(View.GONE);
			rl.removeView(noVedioAdd);
			return true;
		}
		return false;
    }
	public void addAddIcon(int position, RelativeLayout framLayout) {
		if(framLayout == null) {
			return;
		}
		ImageView addDeviceView = (ImageView) framLayout
				.findViewById(R.id.adddeviceid);
		// Same sizing as the refresh icon; the tag holds the absolute window, converted back to a
		// cell for switchWindow.
		if (addDeviceView == null && isAdded()) {
			addDeviceView = new ImageView(getActivity());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			CommonUtils.updateScreenSize(getActivity());
			// Same sizing as the refresh icon; the tag holds the absolute window, converted back
			// to a cell for switchWindow.
			int widthHeight = AppConfig.screenWidth / 3;
			lp.width = widthHeight;
			lp.height = widthHeight;
			if(layoutHelper.getWindowCount() == 1) {
				lp.width = widthHeight / 2;
				lp.height = widthHeight / 2;
			}
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			addDeviceView.setId(R.id.adddeviceid);
			addDeviceView.setImageResource(R.drawable.selector_btn_addcam2);
			addDeviceView.setLayoutParams(lp);
			addDeviceView.setTag(position);
			addDeviceView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int childIndex = (Integer) v.getTag();
					currentWindowIndex = childIndex;
					switchWindow(childIndex - layoutHelper.getWindowCount() * currentPage);
				}
			});

			framLayout.addView(addDeviceView);
		}
	}

	public void setWindowText(int position, String text, RelativeLayout framLayout, int playstate) {
		if(framLayout == null){
			return;
		}
		// The name label lives in the cell that holds the layout.
		TextView deviceName = (TextView) ((ViewGroup) framLayout.getParent()).findViewById(R.id.device_name);
		DeviceInfo deviceInfo = selectedDevices.get(position);
		String beforeText = windowDeviceNames.get(position);
		// Missing text or device blanks the label and sets the error flag.
		if (text == null || deviceInfo == null) {
			deviceName.setText("");
			errorFlags.put(position,true);
		} else if (TextUtils.isEmpty(beforeText) || !TextUtils.isEmpty(text)){
			// States STOPPED and 7 blank the label once and keep it blank.
			if (playstate == PlayerStates.STOPPED || playstate == 7) {
				if (!"".equals(beforeText)) {
					deviceName.setText("");
					windowDeviceNames.put(position, "");
				}
				return;
			}
			if (!isPicMode){
				if (" ".equals(text)) {
					deviceName.setText("");
					
				}else {
					deviceName.setText(deviceInfo.getDevicename() + "  " + text);
				}
			}else {
				// Picture labels add "n/total" from the stored index and count, e.g. index 4 of 20
				// gives 5/20.
				if (playableMap.get(position)) {
					if (fileTotals.get(position) != null ) {
						if (!endReachedMap.get(position)) {
							deviceName.setText(deviceInfo.getDevicename() + "  " + text + "     "
									+ (picIndexes.get(position) + 1) + "/"
									+ String.valueOf(fileTotals.get(position)));
						}
					} else {
						deviceName.setText(deviceInfo.getDevicename() + "  " + text);
					}
				} else {
					deviceName.setText("");
				}
			}
        	windowDeviceNames.put(position, text);
		}
	}
	public void setControlBar(NoOpListener controlBar) {
		this.controlBar = controlBar;
	}

	@Override
	public void onCalendarChanged(Calendar calendar) {
		int rlPosition = toRecordIndex(currentWindowIndex, false);
        // Video: finds the file at the dragged time, snapping into a file when before the first
        // one or between two files.
        if (!isPicMode) {
            PlayTask ps = playerSessions.get(rlPosition);
			if (ps != null){
				List<TVideoFile> streamList = ps.getFiles();
				Calendar start;
				Calendar end;
				Calendar lastEnd = null;
				for (int i = 0; i < streamList.size(); i++) {
					TVideoFile stream = streamList.get(i);
					start = VideoTimeUtils.getStartCalendar(stream);
					end = VideoTimeUtils.getEndCalendar(stream);
					if (i == 0 && calendar.before(start)){
						scalePanel.setCalendar(start);
						seekTo(rlPosition, 0L, stream, ps, i);
						return;
					}
					if (lastEnd != null && calendar.after(lastEnd) && calendar.before(start)){
						scalePanel.setCalendar(start);
						seekTo(rlPosition, 0L, stream, ps, i);
						return;
					}
					// Inside a file it seeks from that file's start; e.g. 11:10 in a file from
					// 11:00 gives 600000.
					if (calendar.after(start) && calendar.before(end)) {
						final long startTime = start.getTimeInMillis();
						long pos = calendar.getTimeInMillis() - startTime;
						seekTo(rlPosition, pos, stream, ps,i);
						return;
					}
					// Past the last file it seeks to that file's end.
					if (i == streamList.size() - 1){
						Logger.info("last seek到最后一点");
						scalePanel.setCalendar(end);
						seekTo(rlPosition, VideoTimeUtils.getDuration(stream), stream, ps, i);
					}else {
						lastEnd = end;
					}
				}
			}
        }else {
			final int rl = rlPosition;
			if (selectedDevices.get(rlPosition) == null) return;

			// Pictures: stops the running loop and reloads from the picture nearest the dragged
			// time after a second.
			if (playableMap.get(rlPosition)) {
				removePicTasks(rl);
				endReachedMap.put(rl, true);
				pausedMap.put(rl, false);
				playbackStopped.put(rl, false);
				controlBar.onPlayStateChanged(false);
				showLoadingOnCurrent();
				RecordSearch playbackInfo = playbackInfos.get(rl);
				if (playbackInfo != null){
					final List<TVideoFile> fileslist = playbackInfo.getFiles();
					if (fileslist == null || fileslist.size() <= 0){
						return;
					}
					TVideoFile first = fileslist.get(0);
					TVideoFile last = fileslist.get(fileslist.size() - 1);
					Calendar start = VideoTimeUtils.getStartCalendar(first);
					// The range ends at the start of the last picture, not its end.
					Calendar end = VideoTimeUtils.getStartCalendar(last);
					if (calendar.before(start) || calendar.equals(start)) {
						uiHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								loadPictures(selectedDevices.get(rl), rl, 0, false);
							}
						}, 1000);
					} else if (calendar.after(start) && calendar.before(end)) {
                        fileTimes.clear();
                        for (int i = 0; i < fileslist.size(); i++) {
                            Calendar dayTime = VideoTimeUtils.getStartCalendar(fileslist.get(i));
                            fileTimes.put(i, dayTime);
                        }
                        // seekIndex is the picture after the interval holding the time; starts
                        // 10:00, 10:05, 10:10 with time 10:07 give 2.
                        for (int i = 0; i < fileTimes.size() - 1; i++) {
                            if (calendar.after(fileTimes.get(i)) && (calendar.before(fileTimes.get(i + 1)) || calendar.equals(fileTimes.get(i + 1)))) {
                                seekIndex = i + 1;
                            }

                        }
                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                loadPictures(selectedDevices.get(rl), rl, seekIndex, false);
                            }
                        }, 1000);
                    } else if (calendar.after(end)) {
						seekIndex = fileslist.size() - 1;
						// Past the last picture the load starts at the last one, with a toast if
						// already there.
						if (picIndexes.get(rl) + 1== fileTotals.get(rl)) {
							showToast("It's already the last picture");
						}
						uiHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								loadPictures(selectedDevices.get(rl), rl, seekIndex, false);
							}
						}, 1000);
					}

				}

			}
		}
	}

	/**
	 * Restarts the file and 50 ms later stores the target as a pending seek, which the handler
	 * applies once GetPlayerState is 1.
	 */
	public void seekTo(int rlPosition, long pos, TVideoFile stream, final PlayTask ps, final int fileIndex) {
		if (cores == null) return;
		PlayerCore pc = cores.get(rlPosition);
		if (pc == null || TextUtils.isEmpty(pc.DeviceNo)) return;
		if (pc.IsPausing) {
        	pc.Resume();
			controlBar.onPlayStateChanged(false);
        }
        if (pc.PlayCoreGetCameraPlayerState() == PlayingState.PLAYING
			|| pc.PlayCoreGetCameraPlayerState() == PlayerStates.STOPPED){
			 preparePlay(rlPosition, uiHandler, pc, selectedDevices.get(rlPosition), stream);
			 uiHandler.postDelayed(new Runnable() {
				
				@Override
                public void run() {
					ps.setPlayTime(pos);
					ps.setPendingSeek(pos);
					ps.setFileIndex(fileIndex);
					ps.setSeeking(true);
                }
            },50);
        }
	}


	public void setAboveMenu(View bottomMenu, boolean show) {
		if (show) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomMenu.getLayoutParams();
			// An ABOVE rule with 0 removes the anchor in the else branch.
			layoutParams.addRule(RelativeLayout.ABOVE, R.id.menu_layout_container);
		} else {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomMenu.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ABOVE, 0);
		}
	}

	public void setMenuBackground(View bottomMenu, boolean show, boolean playback) {
		int alpha = 255;
		if (show) {
			if (playback){
				// Full screen gives a dim translucent background; the normal view is opaque.
				bottomMenu.setBackgroundColor(Color.parseColor("#322D28"));
				alpha = 150;
			} else{
				alpha = 100;
			}
		} else {
			if (playback){
				bottomMenu.setBackgroundColor(getResources().getColor(R.color.bottom_menu_bg));
			} else{
				bottomMenu.setBackgroundColor(android.graphics.Color.WHITE);
			}
		}
		bottomMenu.getBackground().setAlpha(alpha);
	}

	@Override
	public void onHourChanged(float time) {

	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Double tap toggles single view and back, except in PTZ mode; picture mode also
			// restores the label.
			if (isPicMode){
				if (mode != WindowMode.PTZ) {
					if (layoutHelper.getWindowCount() != 1) {
						changeWindowCount(1);
						refreshWindowViews();
						if (playableMap.get(toRecordIndex(currentWindowIndex, false))) {
							if (!pausedMap.get(toRecordIndex(currentWindowIndex, false))) {
								setWindowText(toRecordIndex(currentWindowIndex, false), getString(R.string.playing), windowLayouts.get(toRecordIndex(currentWindowIndex, false)), PlayingState.PLAYING);
								controlBar.onPlayStateChanged(false);
							}else{
								setWindowText(toRecordIndex(currentWindowIndex, false), getString(R.string.pause), windowLayouts.get(toRecordIndex(currentWindowIndex, false)), PlayingState.PLAYING);
								controlBar.onPlayStateChanged(true);
							}
						} else{
							resetWindowView(windowLayouts.get(toRecordIndex(currentWindowIndex, false)), toRecordIndex(currentWindowIndex, false));
						}
					} else {
						changeWindowCount(previousCount);
					}
				}
				return true;
			}
			currentCore = cores.get(toRecordIndex(currentWindowIndex, false));
			if(mode != WindowMode.PTZ) {
				if (layoutHelper.getWindowCount() != 1) {
					changeWindowCount(1);
				} else {
					changeWindowCount(previousCount);
				}
			}
			return true;

		}
        // 在屏幕上拖拽
		@Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Logger.info("velocityX="+velocityX);
            // Multi-window flings turn grid pages.
            if(layoutHelper.getWindowCount() != 1) {
                 return playGrid.handleFling(velocityX);
            }
        	Logger.info("Gesture velocityX="+velocityX+";velocityY");
			return true;
        }

		@Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
			Logger.info("onSingleTapConfirmed");
        	return true;
        }
	}

	class StateThread implements Runnable {
        @Override
        public void run() {
            while (isAlive && stateThread == this) {
				try {
                    Thread.sleep(500);
				}catch (Exception e){
					e.printStackTrace();
				}
                // Every 500 ms one report per core goes to the UI handler. The map is copied first
                // so the UI thread can change cores during the loop; a change during the copy
                // itself skips this round's reports.
                if (!isUpdating && cores.size() != 0) {
					// Digital zoom reports only the selected core, and resets the control bar when
					// it is missing or not playing.
					if (mode == WindowMode.DigitalZoom) {
						if (currentCore == null
								|| (currentCore.PlayCoreGetCameraPlayerState() != PlayingState.PLAYING
                                    && currentCore.GetPlayerState() != 6)) {
                            uiHandler.sendEmptyMessage(1638);
                            if (currentCore == null) {
                                continue;
                            }
						}
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.arg1 = currentCore.PlayCoreGetCameraPlayerState();
                        msg.arg2 = currentPage * layoutHelper.getWindowCount() + currentWindowIndex;
                        uiHandler.sendMessage(msg);
						continue;
					} else {
                        // The copy keeps the loop from failing when the UI thread changes cores.
                        LinkedHashMap<Integer, PlayerCore> temps = new LinkedHashMap<Integer, PlayerCore>();
                        try {
                            temps.putAll(cores);
                        } catch (ConcurrentModificationException e) {
                            continue;
                        }
                        for (int position : temps.keySet()) {
                            Message msg = Message.obtain();
                            msg.what = 0;
                            PlayerCore core = temps.get(position);
                            if(core == null) {
                                continue;
                            }
                            msg.arg1 = core.PlayCoreGetCameraPlayerState();
                            msg.arg2 = position;
                            uiHandler.sendMessage(msg);
                            Log.i("44444444", "position:" + position + "--PlayCoreGetCameraPlayerState:" + core.PlayCoreGetCameraPlayerState()+ "isHaveData="+core.isHaveVideodata);
                        }
                        temps.clear();
                    }
                }
			
            }
            Logger.warn("stateThread stop");
			}
     
    }
	
}
