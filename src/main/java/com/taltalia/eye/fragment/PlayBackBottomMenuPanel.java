/*
 * Bottom control bar of the parent PlaybackFragment. Button taps are forwarded to that parent. The
 * parent reports sound, record, play and window changes back through the NoOpListener this
 * fragment hands it in onCreateView, and that listener swaps the button icons. Digital zoom
 * follows two paths: in picture mode it builds a PhotoViewAttacher on the selected cell's image
 * and tracks it in the static digitalZoomActive, and in video mode it asks the parent to switch
 * window mode. MenuScrollPanel reports each scroll to onCode, which resizes the buttons and picks
 * the pull arrows using widths taken at the first global layout.
 */
package com.taltalia.eye.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.config.AppConfig;
import app.config.PlayingState;
import app.play.listener.IntListener;
import listener.ui.NoOpListener;

import com.taltalia.eye.utils.ClickGuard;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.DensityUtil;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.widget.MenuScrollPanel;
import com.taltalia.eye.image.MyImageView;
import com.taltalia.eye.widget.photoview.PhotoViewAttacher;
import com.tvviewer.eye.R;

public class PlayBackBottomMenuPanel extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener, View.OnTouchListener, IntListener{
	/**
	 * Thresholds are in pixels. contentWidth and panelWidth stay 0 until the first global layout;
	 * contentWidth is also taken at each width adjustment.
	 */
	private int leftThreshold,rightThreshold,contentWidth,panelWidth;
	/**
	 * Scroll container of the button row. Its first child is the row itself, whose width
	 * onGlobalLayout reads and adjustItemWidths sets.
	 */
	private MenuScrollPanel scrollPanel;
	private View rootView;
	private ViewTreeObserver layoutObserver;
	private ImageView leftPull,rightPull;
	/**
	 * The listener built in onCreateView swaps the icons of the sound, record and pause buttons as
	 * the parent reports its state.
	 */
	public ImageView captureButton, recordButton, soundButton, pauseButton, closeButton,digitalZoomButton, 
			backwardButton, forwardButton;
	/**
	 * The parent fragment. It is taken in onCreateView and taken again in onClick if it is still
	 * null.
	 */
	private PlaybackFragment playbackFragment;
	private NoOpListener stateListener;
	/**
	 * Static, so it is shared across instances. It tracks zoom in picture mode only; video zoom is
	 * tracked through playbackFragment.isDigitalZoomMode().
	 */
	public static boolean digitalZoomActive;

	/**
	 * Must follow findViews, since every field used here is set there. The panel's scroll
	 * callbacks go to this fragment's onCode.
	 */
	private void bindListeners(){
		captureButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		soundButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		digitalZoomButton.setOnClickListener(this);
		backwardButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		scrollPanel.setScrollListener(this);

	}

	private void findViews(){
		scrollPanel = (MenuScrollPanel)rootView.findViewById(R.id.hscroll_layout);
		leftPull = (ImageView)rootView.findViewById(R.id.leftpull);
		rightPull = (ImageView)rootView.findViewById(R.id.rightpull);
		captureButton = (ImageView)rootView.findViewById(R.id.menu_capture);
		recordButton = (ImageView)rootView.findViewById(R.id.menu_record);
		soundButton = (ImageView)rootView.findViewById(R.id.menu_sound);
		pauseButton = (ImageView)rootView.findViewById(R.id.menu_pause);
		closeButton = (ImageView)rootView.findViewById(R.id.menu_close);
		digitalZoomButton = (ImageView)rootView.findViewById(R.id.menu_digitalZoom);
		backwardButton = (ImageView)rootView.findViewById(R.id.menu_backward);
		forwardButton = (ImageView)rootView.findViewById(R.id.menu_forward);
	}
	
	/**
	 * 根据竖屏和全屏调整按钮的宽度
	 */
	private void adjustItemWidths()
	{		
		// Example: a display width of 1080 in portrait gives 1080/5 = 216 per button, so the row
		// is 6*216 = 1296 wide and scrolls. A width of 1920 in landscape gives 320 per button and
		// a 1920 row that fits. Integer division drops the remainder, so a width of 1000 in
		// landscape gives 166 per button and a 996 row.
		int baseWidth=0,buttonCount=0;	
		// The value in AppConfig.displayWidth is used here as the total width to split.
		baseWidth=AppConfig.displayWidth;
		Logger.debug("width="+baseWidth);
		
		if(CommonUtils.isPortrait(getActivity()))
		{
			buttonCount=5;
			baseWidth=baseWidth/buttonCount;
		}
		else
		{
			buttonCount=6;
			baseWidth=baseWidth/buttonCount;
		}

		buttonCount=6;//相同控件隐藏控制，始终保证面板的总宽度不变
		// The panel's first child is the button row. It gets six button widths whatever the
		// orientation.
		ViewGroup scrollViewLayout = (ViewGroup)scrollPanel.getChildAt(0);
		ViewGroup.LayoutParams layoutParams = scrollViewLayout.getLayoutParams();
		layoutParams.width = buttonCount*baseWidth;
		scrollViewLayout.setLayoutParams(layoutParams);
		// Updated here so that onCode's arrow bounds use the new row width right away.
		contentWidth = layoutParams.width;

		// Every child gets the same base width, whether it is visible or hidden.
		int childCount = scrollViewLayout.getChildCount();
		View childView = null;
		for (int i = 0; i < childCount; i++) {
			childView = scrollViewLayout.getChildAt(i);
			layoutParams = childView.getLayoutParams();
			layoutParams.width = baseWidth;
			childView.setLayoutParams(layoutParams);
		}
	
	}


	/**
	 * Converts dp to pixels for the context's density. Both arrow thresholds use it.
	 */
	public int dpToPx(Context context,float dpValue) {
		return DensityUtil.dip2px(context, dpValue);
	}
	
	/**
	 * 显示回放需要显示的按钮
	 */
	public void showPlaybackControls(){
		// Hides record and sound and shows backward and forward, so the number of visible buttons
		// stays the same as in showLiveControls. requestLayout makes the panel measure the row
		// again.
		recordButton.setVisibility(View.GONE);
		backwardButton.setVisibility(View.VISIBLE);
		soundButton.setVisibility(View.GONE);
		forwardButton.setVisibility(View.VISIBLE);
		scrollPanel.requestLayout();
	}

	/**
	 * 显示预览模式按钮
	 */
	public void showLiveControls(){
		// Reverses the swap made by showPlaybackControls.
		recordButton.setVisibility(View.VISIBLE);
		backwardButton.setVisibility(View.GONE);
		soundButton.setVisibility(View.VISIBLE);
		forwardButton.setVisibility(View.GONE);
		scrollPanel.requestLayout();
	}

	/**
	 * Taps that ClickGuard reports as coming too fast after the last one are dropped. Each button
	 * calls one method of the parent, while close and digital zoom also manage the zoom state held
	 * here.
	 */
	@Override
	public void onClick(View view) {
		if (ClickGuard.isFastClick()) return;
		if (playbackFragment == null){
			playbackFragment = (PlaybackFragment) getParentFragment();
		}
		switch (view.getId()){
			case R.id.menu_capture:
				playbackFragment.capture();
				break;
			case R.id.menu_record:
				playbackFragment.toggleSnapVideo();
				break;
			case R.id.menu_sound:
				playbackFragment.toggleVoice(false);
				break;
			case R.id.menu_pause:
				playbackFragment.togglePause(false);
				break;
			// Closing first undoes any video zoom. In picture mode it then tears down the picture
			// zoom and restores the grid of 4 windows without checking digitalZoomActive. Last, it
			// stops all windows through the parent.
			case R.id.menu_close:
				if (playbackFragment.isDigitalZoomMode()){
					resetDigitalZoom(null);
				}
				if (PlaybackFragment.isPicMode){
					digitalZoomActive = false;
					// The attacher exists only after a picture zoom has been started.
					if (null != playbackFragment.photoViewAttacher){
						playbackFragment.photoViewAttacher.cleanup();
					}
					playbackFragment.deviceIcon2.setVisibility(View.VISIBLE);
					playbackFragment.menuIcon2.setVisibility(View.VISIBLE);
					playbackFragment.digitalPictureView.setVisibility(View.GONE);

					playbackFragment.picModeIcon.setVisibility(View.VISIBLE);
					playbackFragment.videoModeIcon.setVisibility(View.VISIBLE);

					digitalZoomButton.setImageResource(R.drawable.selector_bottom_dzoom);
					if(CommonUtils.isPortrait(getActivity())){
						playbackFragment.setScaleVisible(true);
					}
					playbackFragment.changeWindowCount(4);
				}
				stateListener.onZoomStateChanged(false);
				playbackFragment.stopAll(false, true);
				break;
			case R.id.menu_digitalZoom:
				// index is the record index of the current window. It is the key into playableMap
				// and pausedMap and selects the grid cell.
				int index = playbackFragment.getRecordIndex(playbackFragment.currentWindowIndex);
				// Zoom starts only when neither the video zoom nor the picture zoom is active.
				// Otherwise, the tap ends whichever zoom is active.
				if (!playbackFragment.isDigitalZoomMode() && !digitalZoomActive){
					if (PlaybackFragment.isPicMode){
						// Picture zoom starts only for a cell marked playable. For any other cell,
						// the tap does nothing.
						if (PlaybackFragment.playableMap.get(index)){
							digitalZoomActive = true;
							playbackFragment.setScaleVisible(false);
							playbackFragment.playGrid.setDragEnable(false);//设置不能移动
							playbackFragment.changeWindowCount(1);
							// The image view is the first child of the cell's first child. The
							// PhotoViewAttacher is built on that view while the grid shows one
							// window with dragging turned off.
							RelativeLayout cell = (RelativeLayout) playbackFragment.playGrid.getCellView(index);
							ViewGroup viewGroup = (ViewGroup) cell.getChildAt(0);
							MyImageView myImageView = (MyImageView) viewGroup.getChildAt(0);
							playbackFragment.photoViewAttacher = new PhotoViewAttacher(myImageView);

							playbackFragment.deviceIcon2.setVisibility(View.GONE);
							playbackFragment.menuIcon2.setVisibility(View.GONE);
							playbackFragment.digitalPictureView.setVisibility(View.VISIBLE);

							playbackFragment.removeAddIcon(playbackFragment.windowLayouts.get(index));
							digitalZoomButton.setImageResource(R.drawable.live_btn_dzoom_pre);
							playbackFragment.refreshWindowViews();
							// The window label follows pausedMap: the playing text when the entry
							// is false, and the pause text otherwise.
							if (!PlaybackFragment.pausedMap.get(index))
								playbackFragment.setWindowText(index, playbackFragment.getString(R.string.playing), playbackFragment.windowLayouts.get(index), PlayingState.PLAYING);
							else 
								playbackFragment.setWindowText(index, playbackFragment.getString(R.string.pause), playbackFragment.windowLayouts.get(index), 6);
						}
						
					}else {
						// Video zoom needs the parent's isZoomCapable check to pass. The parent
						// then shows one window, and the scale is hidden.
						if (playbackFragment.isZoomCapable()) {
							playbackFragment.switchMode(BaseWindowFragment.WindowMode.DigitalZoom);
							playbackFragment.changeWindowCount(1);
							digitalZoomButton.setImageResource(R.drawable.live_btn_dzoom_pre);
							playbackFragment.setScaleVisible(false);
						}
					}
				}else {
					// Leaving picture zoom: windows 0 to 3 that are playable get their playing or
					// pause label back. The pause button then shows the state of the window that
					// was zoomed.
					if (PlaybackFragment.isPicMode){
						resetDigitalZoom(null);
						playbackFragment.refreshWindowViews();
						for (int i = 0; i < 4; i++) {
							if (PlaybackFragment.playableMap.get(i)){
								if (!PlaybackFragment.pausedMap.get(i))
									playbackFragment.setWindowText(i, playbackFragment.getString(R.string.playing), playbackFragment.windowLayouts.get(i), PlayingState.PLAYING);
								else
									playbackFragment.setWindowText(i, playbackFragment.getString(R.string.pause), playbackFragment.windowLayouts.get(i), 6);
							}
						}
						if (PlaybackFragment.pausedMap != null){
							if (PlaybackFragment.pausedMap.get(index)){
								// A paused window shows the play icon, the same icon that
								// onPlayStateChanged(true) sets.
								pauseButton.setImageResource(R.drawable.selector_playback_btn_play);
							}else {
								pauseButton.setImageResource(R.drawable.selector_playback_btn_stop);
							}
						}
					}else {
						resetDigitalZoom(null);
					}
				}
				break;
			case R.id.menu_backward:
				playbackFragment.showPreviousPicture();
				break;
			case R.id.menu_forward:
				playbackFragment.showNextPicture();
				break;
			default:
					break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated against the container without attaching, since the fragment manager adds the
		// returned view itself.
		rootView = inflater.inflate(R.layout.playback_bottom_menu, container, false);
		// Both arrow thresholds are 10 dp, which is 30 px at a density of 3, the figure used in
		// the example in onCode.
		leftThreshold = dpToPx(getActivity(), 10);
		rightThreshold = dpToPx(getActivity(), 10);
		findViews();
		bindListeners();
		// The widths are known only after layout, so onGlobalLayout reads them once the panel has
		// been laid out.
		layoutObserver = scrollPanel.getViewTreeObserver();
		layoutObserver.addOnGlobalLayoutListener(this);
		// The parent must be a PlaybackFragment, or the cast fails. setControlBar below needs this
		// parent.
		playbackFragment = (PlaybackFragment) getParentFragment();

		// The parent calls this listener to keep the buttons in step with its state. A window
		// change resets any digital zoom.
		stateListener = new NoOpListener(){
			@Override
			public void onZoomStateChanged(boolean zoom) {
			}
			
			@Override
			public void onSoundChanged(boolean sound) {
				if (sound){
					soundButton.setImageResource(R.drawable.playback_btn_sound_pre);
				}else {
					soundButton.setImageResource(R.drawable.selector_playback_btn_sound);
				}
			}
			
			@Override
			public void onRecordChanged(boolean record) {
				if (record){
					recordButton.setImageResource(R.drawable.live_btn_record_pre);
				}else {
					recordButton.setImageResource(R.drawable.selector_playback_btn_record);
				}
			}
			
			@Override
			public void onPlayStateChanged(boolean play) {
				if (play){
					pauseButton.setImageResource(R.drawable.selector_playback_btn_play);
				}else {
					pauseButton.setImageResource(R.drawable.selector_playback_btn_stop);
				}
			}
			
			@Override
			public void onWindowChanged(BaseWindowFragment.WindowMode mode) {
				resetDigitalZoom(mode);
			}
		};
		playbackFragment.setControlBar(stateListener);
		return rootView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onGlobalLayout() {
		// Removed at the first call so the widths are read only once. API levels below 16 offer
		// only the older method name.
		if (Build.VERSION.SDK_INT < 16) {
			scrollPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}else{
			scrollPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
		// contentWidth is the full button row and panelWidth is the visible part. Their difference
		// is how far the row can scroll.
		View firstView = scrollPanel.getChildAt(0);
		contentWidth = firstView.getWidth();
		panelWidth = scrollPanel.getWidth();
	}

	/**
	 * 重置面板上按钮状态
	 */
	public void resetDigitalZoom(BaseWindowFragment.WindowMode mode) {
		// In video mode, the buttons are reset only when switchMode reports success.
		if (!PlaybackFragment.isPicMode){
			if (playbackFragment.switchMode(BaseWindowFragment.WindowMode.Other)){
				// On success, the grid goes back to 4 windows and, in portrait only, the scale is
				// shown again.
				digitalZoomButton.setImageResource(R.drawable.selector_bottom_dzoom);
				playbackFragment.changeWindowCount(4);
				if (CommonUtils.isPortrait(getActivity())){
					playbackFragment.setScaleVisible(true);
				}
			}
		}else {
			// In picture mode, only an active zoom is undone. photoViewAttacher is assumed to be set
			// whenever digitalZoomActive is true.
			if (digitalZoomActive){
				// The flag is cleared first, so a second call does nothing.
				digitalZoomActive = false;
				playbackFragment.changeWindowCount(4);
				playbackFragment.photoViewAttacher.cleanup();

				playbackFragment.deviceIcon2.setVisibility(View.VISIBLE);
				playbackFragment.menuIcon2.setVisibility(View.VISIBLE);
				playbackFragment.digitalPictureView.setVisibility(View.GONE);

				playbackFragment.picModeIcon.setVisibility(View.VISIBLE);
				playbackFragment.videoModeIcon.setVisibility(View.VISIBLE);


				// The zoom button's normal icon and, in portrait, the scale come back, as on the
				// video path.
				digitalZoomButton.setImageResource(R.drawable.selector_bottom_dzoom);
				if (CommonUtils.isPortrait(getActivity())){
					playbackFragment.setScaleVisible(true);
				}
			}
		}
		
	}

	/**
	 * Called with the panel's horizontal scroll offset. Button widths are recomputed on each call
	 * before the arrows are chosen, and landscape hides both arrows.
	 */
	@Override
	public void onCode(int scrollX) {
		adjustItemWidths();
		if(CommonUtils.isPortrait(getActivity())){
			// Example: content 1296, panel 1080, threshold 30 px. Below 30 only the right arrow
			// shows, from 30 to 186 both show, and above 186 only the left one. Before layout the
			// panel width is 0, so the right bound is the content width less the threshold.
			if (scrollX == 0) {
				// Offset 0 gets the same arrows as any offset below leftThreshold.
				leftPull.setVisibility(View.GONE);
				rightPull.setVisibility(View.VISIBLE);
			} else {
				if (scrollX < leftThreshold){
					leftPull.setVisibility(View.GONE);
					rightPull.setVisibility(View.VISIBLE);
				}else {
					// If the row is only slightly wider than the panel, the right bound can fall
					// below leftThreshold. In that case no offset shows both arrows.
					if (scrollX >= leftThreshold && scrollX <= (contentWidth - panelWidth - rightThreshold)) {
						leftPull.setVisibility(View.VISIBLE);
						rightPull.setVisibility(View.VISIBLE);
					} else {
						if (scrollX > (contentWidth - panelWidth - rightThreshold)) {
							leftPull.setVisibility(View.VISIBLE);
							rightPull.setVisibility(View.GONE);
						}
					}
				}
			}
		}else {
			leftPull.setVisibility(View.GONE);
			rightPull.setVisibility(View.GONE);
		}
	}

	/**
	 * Returning true consumes every touch on a view this listener is set on, so the event goes no
	 * further.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		return true;
	}
}
