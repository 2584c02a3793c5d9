/*
 * Runs the bottom control bar of a preview screen as a child fragment whose parent must be a
 * PreviewFragment. onCreateView inflates the layout, finds the views, gives several of them to the
 * parent, and wires this fragment as the listener for the menu buttons, the lens buttons, the
 * window-count radio group, the scroll panel and the preset picker. Nearly every action is
 * forwarded to the parent. The parent reports state back through the NoOpListener built in
 * onCreateView, which swaps icons and radio selections. At most one lens or preset popup is held
 * in popupWindow, and the PTZ and digital zoom modes are read from the parent rather than stored
 * here.
 */
package com.taltalia.eye.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import app.config.AppConfig;
import app.config.SmartLightMode;
import app.play.listener.IntListener;
import listener.ui.NoOpListener;
import app.device.core.component.AppComponent;

import com.taltalia.eye.utils.ClickGuard;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.DensityUtil;
import com.taltalia.eye.utils.PageState;
import com.taltalia.eye.widget.MenuScrollPanel;
import com.taltalia.eye.widget.picker.PresetNumberPicker;
import com.taltalia.eye.widget.picker.PresetPicker;
import com.tvviewer.eye.R;

/**
 * The fragment is its own listener. onClick handles the menu and preset buttons, onTouch the
 * press-and-hold buttons of the lens popups, onCode the scroll offset reported by menuScrollPanel,
 * and onScrollFinished the preset picker.
 */
public class BottomMenuPanel extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener, View.OnTouchListener, IntListener, PresetNumberPicker.OnScrollListener {
    private View rootView;                //根视图
    private MenuScrollPanel menuScrollPanel;        //自定义水平滚动条
    private ImageView leftPullButton;
    private ImageView rightPullButton;
    private ImageView captureButton;                //抓拍按钮
    public ImageView recordButton;        //录像按钮
    public ImageView soundButton;//视频广播按钮
    public ImageView micButton;            //广播对讲按钮
    private ImageView cloudButton;        //云台按钮
    public ImageView digitalZoomButton;    //数字缩放按钮
    public ImageView streamButton;        //码流切换按钮
    public ImageView smartLightButton;    //智能灯按钮
    public ImageView alarmOutputButton;//报警输出按钮
    public ImageView corridorModeButton;//走廊模式按钮
    /**
     * Set in onCreateView before any other setup. The handlers read it again from
     * getParentFragment if it is ever null.
     */
    private PreviewFragment previewFragment;
    private RadioGroup windowGroup;
    private RadioButton oneWindowButton, fourWindowButton, nineWindowButton, sixteenWindowButton;
    private LinearLayout homeSubMenu;
    LinearLayout directionSubMenu;
    private ViewTreeObserver viewTreeObserver;
    private CheckBox nearFocusCheckBox, focalLengthCheckBox, apertureCheckBox, presetCheckBox;
    /**
     * Holds the last popup built by inflatePopup. A new one replaces it after the old one is
     * dismissed.
     */
    private PopupWindow popupWindow;
    View popupView;
    private RelativeLayout functionLayout;
    /**
     * addButton and reduceButton are set for the focal length, focus and aperture popups. They are
     * not cleared when another popup is built.
     */
    private ImageView addButton;
    private ImageView reduceButton;
    private PresetPicker presetPicker;
    private Button presetDeleteButton;
    private Button presetSetButton;
    private Button presetGotoButton;
    private ImageView playAllButton,closeAllButton;
    /**
     * contentWidth and viewportWidth are the pixel widths of the menu row and the scroll panel,
     * measured once in onGlobalLayout and 0 before that. startMargin and endMargin are 10 dp in
     * pixels, set in onCreateView. onCode uses all four to choose which arrows to show.
     */
    private int contentWidth, viewportWidth, startMargin, endMargin;

    /**
     * Built in onCreateView and handed to the parent, which uses it to report state changes back
     * to this bar. It is still null while initListeners runs.
     */
    private NoOpListener panelCallback;

    /**
     * 初始化监听事件
     */
    private void initListeners() {
        // 窗口切换监听事件
        oneWindowButton = (RadioButton) rootView.findViewById(R.id.bt_one);
        fourWindowButton = (RadioButton) rootView.findViewById(R.id.bt_four);
        // The group listener is attached only a few lines further down, so this default selection
        // does not call switchWindowNum(4).
        fourWindowButton.setChecked(true); // 默认选中四分屏
        nineWindowButton = (RadioButton) rootView.findViewById(R.id.bt_nine);
        sixteenWindowButton = (RadioButton) rootView.findViewById(R.id.bt_sixteen);
        windowGroup = (RadioGroup) rootView.findViewById(R.id.window_group);
        windowGroup.setOnCheckedChangeListener(windowCheckedListener);

        playAllButton.setOnClickListener(this);
        closeAllButton.setOnClickListener(this);

        menuScrollPanel.setScrollListener(this);

        captureButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        micButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        cloudButton.setOnClickListener(this);
        digitalZoomButton.setOnClickListener(this);
        smartLightButton.setOnClickListener(this);
        streamButton.setOnClickListener(this);
        alarmOutputButton.setOnClickListener(this);
        corridorModeButton.setOnClickListener(this);

        if (previewFragment == null) {
            previewFragment = (PreviewFragment) this.getParentFragment();
        }
        // When called from onCreateView this passes a null panelCallback. The second setControlBar
        // call at the end of onCreateView supplies the built callback.
        previewFragment.setControlBar(panelCallback);
    }

    /**
     * Shared by the play-all and close-all buttons: either one is ignored within 1000 ms of the
     * last accepted tap. For example, play at 5000 ms is accepted, close at 5800 ms is ignored,
     * and close at 6100 ms is accepted.
     */
    long lastClickTime = 0;

    /**
     * 手动调整菜单项宽度
     */
    private void adjustMenuWidth() {

        // Orientation is checked again on every call, so after a rotation the next call changes
        // the items per screen between five and nine.
        boolean isPortrait = CommonUtils.isPortrait(getActivity());
        // AppConfig.displayWidth is used as the screen width in pixels here. Integer division
        // drops the remainder.
        int screenWidth = AppConfig.displayWidth;
        int itemWidth;
        if (isPortrait) {
            itemWidth = screenWidth / 5;
        } else {
            itemWidth = screenWidth / 9;
        }
        // The row is always nine item widths wide, so in portrait, with five items per screen, it
        // is wider than the screen and scrolls. With a 1080 px width in portrait each item is 216
        // and the row 1944. With 1920 in landscape each item is 213 and the row 1917.
        int totalWidth = itemWidth * 9;
        // The scroll panel's first child is taken to be the row that holds the menu items.
        ViewGroup menuParent = (ViewGroup) menuScrollPanel.getChildAt(0);
        ViewGroup.LayoutParams layoutParams = menuParent.getLayoutParams();
        layoutParams.width = totalWidth;
        menuParent.setLayoutParams(layoutParams);

        int count = menuParent.getChildCount();           //获得菜单项数
        // Every child gets the same width, whatever the child count.
        for (int i = 0; i < count; i++) {
            View menuView = menuParent.getChildAt(i);
            ViewGroup.LayoutParams param = menuView.getLayoutParams();
            param.width = itemWidth;
            menuView.setLayoutParams(param);                //设置新的布局参数
        }
    }

    /**
     * 打开方向面板
     */
    public void showDirectionMenu() {
        // The home and direction submenus are shown one at a time; hideSubMenus hides both.
        homeSubMenu.setVisibility(View.GONE);
        directionSubMenu.setVisibility(View.VISIBLE);
    }

    /**
     * 进入首页
     */
    public void showHomeMenu() {
        directionSubMenu.setVisibility(View.GONE);
        homeSubMenu.setVisibility(View.VISIBLE);
    }

    /**
     * 菜单按钮点击事件
     */
    @Override
    public void onClick(View v) {
        // ClickGuard filters rapid taps on every button before the per-button checks below.
        if (ClickGuard.isFastClick()) {
            return;
        }

        if (previewFragment == null) {
            previewFragment = (PreviewFragment) this.getParentFragment();
        }

        switch (v.getId()) {
            case R.id.bt_all_play: {
                if (System.currentTimeMillis() - lastClickTime > 1000) {
                    previewFragment.setRestoring(false);
                    previewFragment.resumeAll();
                    lastClickTime = System.currentTimeMillis();
                }
            }
            break;
            case R.id.bt_all_close: {
                if (System.currentTimeMillis() - lastClickTime > 1000) {
                    previewFragment.setRestoring(true);
                    previewFragment.stopAll(true, false);
                    lastClickTime = System.currentTimeMillis();
                }
            }
            break;
            case R.id.menu_capture: {                                //点击抓拍按钮
                previewFragment.capture();
            }
            break;
            case R.id.menu_record: {                                //点击录像按钮
                previewFragment.toggleSnapVideo();
            }
            break;
            case R.id.menu_mic: {                                    //点击单向对讲按钮
                previewFragment.toggleTalk();
            }
            break;
            case R.id.menu_sound:                                //点击视频广播按钮
                previewFragment.toggleVoice(false);
                break;

            case R.id.menu_cloud:                                    //点击云台按钮
                if (!isPtzMode()) {
                    // When the layout already shows one window, windowsPerPage is set to 1 before
                    // the mode change.
                    if (previewFragment.layoutHelper.getWindowNum() == 1) {
                        previewFragment.windowsPerPage = 1;
                    }

                    // Without zoom capability the tap leaves the mode and the icons unchanged.
                    if (previewFragment.isZoomCapable()) {
                        //如果电子放大功能已开启，需要先关闭
                        if (isDigitalZoomMode()) {
                            //关闭电子放大按钮上的已按下状态
                            digitalZoomButton.setImageResource(R.drawable.live_btn_dzoom_n);
                            previewFragment.changeMode(BaseWindowFragment.WindowMode.PTZ);
                            previewFragment.switchWindowNum(1);
                        } else {
                            previewFragment.changeMode(BaseWindowFragment.WindowMode.PTZ);
                            // Checking the one-window button fires windowCheckedListener, which
                            // calls switchWindowNum(1). A button that is already checked fires no
                            // change event, so the switch is called directly instead.
                            if (!oneWindowButton.isChecked()) {
                                oneWindowButton.setChecked(true);
                            } else {
                                previewFragment.switchWindowNum(1);
                            }
                        }
                        // PTZ mode shows the PTZ view and the direction submenu in place of the
                        // home submenu, and marks the cloud icon as pressed.
                        previewFragment.showPtzView();
                        showDirectionMenu();
                        cloudButton.setImageResource(R.drawable.live_btn_zoom_pre);
                    }
                } else {                                                    //已开启云台时，关闭云台
                    // Passing the current mode, which is PTZ here, makes applyWindowMode restore
                    // the cloud icon.
                    applyWindowMode(previewFragment.getMode());
                }
                break;
            case R.id.menu_digitalZoom:
                if (!isDigitalZoomMode()) {
                    if (previewFragment.layoutHelper.getWindowNum() == 1) {
                        previewFragment.windowsPerPage = 1;
                    }
                    if (previewFragment.isZoomCapable()) {
                        // Follows the PTZ path with the two modes swapped. Digital zoom hides both
                        // submenus instead of showing the direction one.
                        if (isPtzMode()) {
                            //关闭PTZ按钮上的已按下状态
                            cloudButton.setImageResource(R.drawable.live_btn_zoom_n);
                            previewFragment.changeMode(BaseWindowFragment.WindowMode.DigitalZoom);
                            previewFragment.switchWindowNum(1);
                        } else {
                            previewFragment.changeMode(BaseWindowFragment.WindowMode.DigitalZoom);
                            if (!oneWindowButton.isChecked()) {
                                oneWindowButton.setChecked(true);
                            } else {
                                previewFragment.switchWindowNum(1);
                            }
                        }
                        digitalZoomButton.setImageResource(R.drawable.live_btn_dzoom_pre);
                        hideSubMenus();
                    }
                } else {
                    // The current mode is DigitalZoom here, so applyWindowMode restores the
                    // digital zoom icon.
                    applyWindowMode(previewFragment.getMode());
                }
                break;
            case R.id.menu_stream:
                //数字缩放或云台模式下不切换码流
                if ((previewFragment.isZoomCapable() || (previewFragment.isSnapCapable() || previewFragment.isRecordable())) && !isDigitalZoomMode() && !isPtzMode()) {
                    // switchStreamType runs on the shared executor, off the UI thread, so onClick
                    // returns at once.
                    AppComponent.getInstance().getExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            previewFragment.switchStreamType();
                        }
                    });
                }
                break;
            case R.id.menu_smartLight:
                if (previewFragment.isZoomCapable()) {
                    // The light only cycles OFF, then MANUAL, then AUTO, then back to OFF, and
                    // only while smartLightBusy is true. Passing true to onSmartLightChanged makes it
                    // send the command as well as change the icon.
                    if (previewFragment.smartLightBusy) {
                        switch (previewFragment.getSmartLightMode()) {
                            case SMARTLIGHT_OFF:
                                panelCallback.onSmartLightChanged(SmartLightMode.SMARTLIGHT_MANUAL, true);
                                break;
                            case SMARTLIGHT_MANUAL:
                                panelCallback.onSmartLightChanged(SmartLightMode.SMARTLIGHT_AUTO, true);
                                break;
                            case SMARTLIGHT_AUTO:
                                panelCallback.onSmartLightChanged(SmartLightMode.SMARTLIGHT_OFF, true);
                                break;
                        }
                    }
                }
                break;
            case R.id.menu_alarmOutput:
                if (previewFragment.isZoomCapable()) {
                    previewFragment.queryAlarmOutputs();
                }
                break;
            case R.id.menu_corridorMode://切换走廊模式
                // Only the values 0 and 1 are toggled; any other scale mode is left as it is.
                int zoomMode = previewFragment.getScaleMode();
                switch (zoomMode) {
                    case 0:
                        previewFragment.setScaleMode(1);
                        break;
                    case 1:
                        previewFragment.setScaleMode(0);
                        break;
                }
                break;
            case R.id.btn_presetSet:
                // presetNumber is the value last read when the picker finished a scroll or a tap's
                // change. It is 0 until that has happened in this popup.
                previewFragment.sendPtzEx(8, presetNumber );
                break;
            case R.id.btn_presetDete:
                previewFragment.sendPtzEx(9, presetNumber);
                break;
            case R.id.btn_presetGoto:
                previewFragment.sendPtzEx(39, presetNumber);
                break;
        }
    }

    /**
     * 通过Layout展开并加载到View
     *
     * @param inflater           LayoutInflater
     * @param container          容器
     * @param savedInstanceState savedInstanceState
     * @return 根视图
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters here. previewFragment must be set before findViews, which hands views to
        // it, and findViews must run before initListeners, which uses the views it stores. If the
        // parent is not a PreviewFragment the cast throws, and with no parent the setBottomBar
        // call throws a NullPointerException.
        rootView = inflater.inflate(R.layout.bottom_menu, container, false);
        previewFragment = (PreviewFragment) this.getParentFragment();
        previewFragment.setBottomBar((RelativeLayout) rootView);
        startMargin = dpToPx(getActivity(), 10);
        endMargin = dpToPx(getActivity(), 10);
        findViews();
        initListeners();
        // The layout listener measures the scroll row and the panel once, after the first layout.
        viewTreeObserver = menuScrollPanel.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(this);

        panelCallback = new NoOpListener() {
            @Override
            public void onVisibilityChanged(boolean isFullScreen) {
                // Exactly one of play-all and close-all is visible: close-all when the flag is
                // true, play-all otherwise.
                if (isFullScreen) {
                    closeAllButton.setVisibility(View.VISIBLE);
                    playAllButton.setVisibility(View.GONE);
                } else {
                    playAllButton.setVisibility(View.VISIBLE);
                    closeAllButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTalkChanged(boolean talking) {
                if (talking) {
                    micButton.setImageResource(R.drawable.live_btn_talk_pre);
                } else {
                    micButton.setImageResource(R.drawable.selector_playback_btn_talk);
                }
            }

            @Override
            public void onWindowChanged(BaseWindowFragment.WindowMode mode) {
                applyWindowMode(mode);
            }

            @Override
            public void onCountChanged(int count) {
                // Unlike checkWindowCount, the group listener stays attached here. A change of
                // selection therefore also calls switchWindowNum with the same count. Counts other
                // than 1, 4, 9 and 16 leave the selection as it is.
                switch (count) {
                    case 1:
                        oneWindowButton.setChecked(true);
                        break;
                    case 4:
                        fourWindowButton.setChecked(true);
                        break;
                    case 9:
                        nineWindowButton.setChecked(true);
                        break;
                    case 16:
                        sixteenWindowButton.setChecked(true);
                        break;
                }
            }

            @Override
            public void onSmartLightChanged(SmartLightMode smartLightMode, boolean isClicked) {
                switch (smartLightMode) {
                    case SMARTLIGHT_OFF:
                        smartLightButton.setImageResource(R.drawable.selector_bottom_light_close);
                        if (isClicked) {
                            previewFragment.lightOffRequest[0] = 0;
                            previewFragment.sendSmartLightCommand(1953, previewFragment.lightOffRequest);
                        }
                        break;
                    case SMARTLIGHT_MANUAL:
                        smartLightButton.setImageResource(R.drawable.selector_bottom_light_manual);
                        if (isClicked) {
                            previewFragment.lightManualRequest[0] = 1;
                            previewFragment.sendSmartLightCommand(1953, previewFragment.lightManualRequest);
                        }
                        break;
                    case SMARTLIGHT_AUTO:
                        smartLightButton.setImageResource(R.drawable.selector_bottom_light_auto);
                        if (isClicked) {
                            previewFragment.lightAutoRequest[0] = 2;
                            previewFragment.sendSmartLightCommand(1953, previewFragment.lightAutoRequest);
                        }
                        break;
                }
            }

            @Override
            public void onRecordChanged(boolean isRecording) {
                if (isRecording) {
                    recordButton.setImageResource(R.drawable.live_btn_record_pre);
                } else {
                    recordButton.setImageResource(R.drawable.selector_playback_btn_record);
                }
            }

            @Override
            public void onSoundChanged(boolean isListening) {
                if (isListening) {
                    soundButton.setImageResource(R.drawable.live_btn_listen_pre);
                } else {
                    soundButton.setImageResource(R.drawable.selector_bottom_sound);
                }
            }

            @Override
            public void onAlarmOutputChanged(PageState output) {
                // The output state goes straight back to the parent; the bar changes none of its
                // own views here.
                previewFragment.setAlarmOutput(output);
            }

            @Override
            public void onStreamChanged(int stream) {
                // Stream values other than 0, 1 and 2 keep the current icon.
                switch (stream) {
                    case 0:
                        streamButton.setImageResource(R.drawable.selector_playback_btn_stream);
                        break;
                    case 1:
                        streamButton.setImageResource(R.drawable.selector_playback_btn_sub_stream);
                        break;
                    case 2:
                        streamButton.setImageResource(R.drawable.selector_playback_btn_third_stream);
                        break;
                }

            }
                @Override
            public void onScaleModeChanged(int mode){
                // Values other than 0 and 1 keep the current icon.
                switch (mode) {
                    case 0:
                        corridorModeButton.setImageResource(R.drawable.selector_bottom_tilemode);
                        break;
                    case 1:
                        corridorModeButton.setImageResource(R.drawable.selector_bottom_corridormode);
                        break;
                    }
                }

        };
        // This call replaces the null callback passed during initListeners.
        previewFragment.setControlBar(panelCallback);
        // The bar starts with the home submenu shown and the direction submenu hidden.
        showDefaultMenu();
        return rootView;
    }

    private void showDefaultMenu() {
        showHomeMenu();
    }

    /**
     * 查找控件
     */
    private void findViews() {
        menuScrollPanel = (MenuScrollPanel) rootView.findViewById(R.id.hscroll_layout);
        leftPullButton = (ImageView) rootView.findViewById(R.id.leftpull);
        rightPullButton = (ImageView) rootView.findViewById(R.id.rightpull);
        captureButton = (ImageView) rootView.findViewById(R.id.menu_capture);
        recordButton = (ImageView) rootView.findViewById(R.id.menu_record);
        soundButton = (ImageView) rootView.findViewById(R.id.menu_sound);
        micButton = (ImageView) rootView.findViewById(R.id.menu_mic);
        cloudButton = (ImageView) rootView.findViewById(R.id.menu_cloud);
        digitalZoomButton = (ImageView) rootView.findViewById(R.id.menu_digitalZoom);
        streamButton = (ImageView) rootView.findViewById(R.id.menu_stream);
        smartLightButton = (ImageView) rootView.findViewById(R.id.menu_smartLight);
        alarmOutputButton = (ImageView) rootView.findViewById(R.id.menu_alarmOutput);
        corridorModeButton = (ImageView) rootView.findViewById(R.id.menu_corridorMode);
        homeSubMenu = (LinearLayout) rootView.findViewById(R.id.menu_second_home);
        focalLengthCheckBox = (CheckBox) rootView.findViewById(R.id.bt_focal_length);
        focalLengthCheckBox.setOnCheckedChangeListener(popupCheckedListener);
        nearFocusCheckBox = (CheckBox) rootView.findViewById(R.id.bt_nearfocus);
        nearFocusCheckBox.setOnCheckedChangeListener(popupCheckedListener);
        apertureCheckBox = (CheckBox) rootView.findViewById(R.id.bt_large_aperture);
        apertureCheckBox.setOnCheckedChangeListener(popupCheckedListener);
        presetCheckBox = (CheckBox) rootView.findViewById(R.id.bt_preset);
        presetCheckBox.setOnCheckedChangeListener(popupCheckedListener);
        directionSubMenu = (LinearLayout) rootView.findViewById(R.id.menu_second_direction);
        playAllButton = (ImageView) rootView.findViewById(R.id.bt_all_play);
        // Play-all starts hidden and close-all shown until onVisibilityChanged reports otherwise.
        playAllButton.setVisibility(View.GONE);
        closeAllButton = (ImageView) rootView.findViewById(R.id.bt_all_close);
        functionLayout = (RelativeLayout) rootView.findViewById(R.id.parent_fuction_layout);
        previewFragment.setSecondMenuLayout(homeSubMenu);
        previewFragment.showMenuLayout(directionSubMenu);
        // setBottomBar was already called in onCreateView with the same root view.
        previewFragment.setBottomBar((RelativeLayout) rootView);
        previewFragment.controlPanel = functionLayout;
        // The smart light button is hidden here.
        smartLightButton.setVisibility(View.GONE);
    }

    /**
     * 气泡菜单是否正在显示
     */
    private boolean isPopupShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * 菜单项监听
     */
    public CheckBox.OnCheckedChangeListener popupCheckedListener = new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (compoundButton == focalLengthCheckBox) {
                if (focalLengthCheckBox.isChecked()) {
                    showPopup(R.layout.pop_focus_length);
                    nearFocusCheckBox.setChecked(false);
                    apertureCheckBox.setChecked(false);
                    presetCheckBox.setChecked(false);
                }
            } else if (compoundButton == nearFocusCheckBox) {
                if (nearFocusCheckBox.isChecked()) {
                    showPopup(R.layout.pop_nearfocus);
                    focalLengthCheckBox.setChecked(false);
                    apertureCheckBox.setChecked(false);
                    presetCheckBox.setChecked(false);
                }
            } else if (compoundButton == apertureCheckBox) {
                if (apertureCheckBox.isChecked()) {
                    showPopup(R.layout.pop_aperture);
                    focalLengthCheckBox.setChecked(false);
                    nearFocusCheckBox.setChecked(false);
                    presetCheckBox.setChecked(false);
                }
            } else if (compoundButton == presetCheckBox) {
                if (presetCheckBox.isChecked()) {
                    showPopup(R.layout.pop_preset);
                    focalLengthCheckBox.setChecked(false);
                    nearFocusCheckBox.setChecked(false);
                    apertureCheckBox.setChecked(false);

                }
            }
        }
    };

    /**
     * 视图树观测者全局布局监听
     */
    @SuppressLint("NewApi")
    @Override
    public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT < 16) {
            menuScrollPanel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
            menuScrollPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
        // The row width is read from the panel's first child, the same view that adjustMenuWidth
        // resizes.
        contentWidth = menuScrollPanel.getChildAt(0).getWidth();
        viewportWidth = menuScrollPanel.getWidth();
    }

    /**
     * 停止时，关闭气泡菜单
     */
    @Override
    public void onStop() {
        super.onStop();
        // A popup that is showing is dismissed, which also clears the checkboxes through its
        // dismiss listener.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * 调节镜头界面窗口监听
     *
     * @param view
     * @param event
     * @return boolean
     */
    @Override
    public boolean onTouch(View view, final MotionEvent event) {//按下或移动时为false，抬起时为true
        if (previewFragment == null) {
            previewFragment = (PreviewFragment) this.getParentFragment();
        }
        // DOWN and MOVE report false; UP and CANCEL (a touch the system or a parent takes away)
        // report true, so the lens stops either way. Returning true consumes the event, so the
        // view's own click handling does not run.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                previewFragment.onLensButton(view, false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                previewFragment.onLensButton(view, true);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * A new view and a new PopupWindow are built on every call. The layout id picks which views
     * are looked up.
     */
    private void inflatePopup(int layout) {
        popupView = LayoutInflater.from(getActivity()).inflate(layout, null);
        switch (layout) {
            case R.layout.pop_focus_length:
                addButton = ((ImageView) popupView.findViewById(R.id.add_focal_length));
                reduceButton = ((ImageView) popupView.findViewById(R.id.reduce_focal_length));
                break;
            case R.layout.pop_aperture:
                addButton = ((ImageView) popupView.findViewById(R.id.add_aperture));
                reduceButton = ((ImageView) popupView.findViewById(R.id.reduce_aperture));
                break;
            case R.layout.pop_nearfocus:
                addButton = ((ImageView) popupView.findViewById(R.id.add_focus));
                reduceButton = ((ImageView) popupView.findViewById(R.id.reduce_focus));
                break;
            case R.layout.pop_preset:
                presetPicker = (PresetPicker) popupView.findViewById(R.id.presetPicker);
                presetDeleteButton = (Button) popupView.findViewById(R.id.btn_presetDete);
                presetSetButton = (Button) popupView.findViewById(R.id.btn_presetSet);
                presetGotoButton = (Button) popupView.findViewById(R.id.btn_presetGoto);
                break;
        }
        if (addButton != null && reduceButton != null) {
            addButton.setOnTouchListener(this);
            reduceButton.setOnTouchListener(this);
        }
        if (presetPicker != null && presetDeleteButton != null && presetGotoButton != null && presetSetButton != null) {
            presetPicker.setOnScrollListener(this);
            // The picker is reset to "000" each time, and presetNumber with it, so the buttons
            // send the number shown.
            presetPicker.setNumber("000");
            presetNumber = 0;
            presetSetButton.setOnClickListener(this);
            presetDeleteButton.setOnClickListener(this);
            presetGotoButton.setOnClickListener(this);
        }
        // If the previous popup is showing, dismissing it runs its dismiss listener, which clears
        // all four checkboxes.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }


        // The width is half of AppConfig.displayWidth for the preset popup and five eighths of it
        // for the others. For a width of 1080 that gives 540 and 675 px.
        int width = 0;
        if (layout == R.layout.pop_preset) {
            width=(int)(AppConfig.displayWidth*4.0f/8.0f);
        }else{
            width=(int)(AppConfig.displayWidth*5.0f/8.0f);
        }

        popupWindow = new PopupWindow(popupView,width,ViewGroup.LayoutParams.WRAP_CONTENT);
        configurePopup();
        // Each setChecked(false) re-enters popupCheckedListener with false, which then does
        // nothing more.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                nearFocusCheckBox.setChecked(false);
                apertureCheckBox.setChecked(false);
                focalLengthCheckBox.setChecked(false);
                presetCheckBox.setChecked(false);
            }
        });
    }

    /**
     * DP转为PX
     *
     * @param context 上下文
     * @param dp      转换以dp为单位的长度
     * @return 转换后以px为单位的长度
     */
    public int dpToPx(Context context, float dp) {
        // Delegates to DensityUtil.dip2px. onCreateView uses it for the 10 dp scroll margins.
        return DensityUtil.dip2px(context, dp);
    }

    /**
     * 窗口切换的RadioButton监听器
     */
    public RadioGroup.OnCheckedChangeListener windowCheckedListener = new RadioGroup.OnCheckedChangeListener() {
        // Maps the checked button to a window count of 1, 4, 9 or 16. The isChecked tests skip the
        // call for a button that is not checked.
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            switch (checkedId) {
                case R.id.bt_one:
                    if (oneWindowButton.isChecked()) {
                        previewFragment.switchWindowNum(1);
                    }
                    break;
                case R.id.bt_four:
                    if (fourWindowButton.isChecked()) {
                        previewFragment.switchWindowNum(4);
                    }
                    break;
                case R.id.bt_nine:
                    if (nineWindowButton.isChecked()) {
                        previewFragment.switchWindowNum(9);
                    }
                    break;
                case R.id.bt_sixteen:
                    if (sixteenWindowButton.isChecked()) {
                        previewFragment.switchWindowNum(16);
                    }
                    break;
            }
        }
    };


    /**
     * 窗口发生生变换时主动修改按钮组的状态
     *
     * @param count 窗口数目
     */
    public void checkWindowCount(int count) {
        // The listener is detached so that reflecting a change made elsewhere does not call
        // switchWindowNum again. It is restored after the switch, including for unknown counts,
        // which change nothing.
        windowGroup.setOnCheckedChangeListener(null);
        switch (count) {
            case 1:
                oneWindowButton.setChecked(true);
                break;
            case 4:
                fourWindowButton.setChecked(true);
                break;
            case 9:
                nineWindowButton.setChecked(true);
                break;
            case 16:
                sixteenWindowButton.setChecked(true);
                break;
        }
        windowGroup.setOnCheckedChangeListener(windowCheckedListener);
    }

    /**
     * 弹出菜单选中项菜单
     *
     * @param layout 弹出菜单选中项布局
     */
    public void showPopup(int layout) {
        // The window checked below is the new one from inflatePopup, which has not been shown yet.
        inflatePopup(layout);
        if (isPopupShowing()) {
            popupWindow.dismiss();
        }

        if (layout == R.layout.pop_preset) {
            // A background alpha of 100 out of 255 makes both kinds of popup partly see-through.
            popupView.getBackground().setAlpha(100);
            // The y offset is measured from the top of the decor view. With
            // AppConfig.playGridBottom at 1200 and density 3, the preset popup sits at 1200 -
            // 480 = 720 and the others at 1200 - 240 = 960.
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP, 0, AppConfig.playGridBottom - DensityUtil.dip2px(getActivity(), 160));
        } else {
            popupView.getBackground().setAlpha(100);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.TOP, 0, AppConfig.playGridBottom - DensityUtil.dip2px(getActivity(), 80));
        }
    }

    public void dismissPopup() {
        // Does nothing when no popup exists or none is showing.
        if (isPopupShowing()) {
            popupWindow.dismiss();
        }
    }

    public BaseWindowFragment.WindowMode getCurrentMode() {
        // The mode lives in the parent; isPtzMode and isDigitalZoomMode both read it through here.
        return previewFragment.getMode();
    }

    public void hideSubMenus() {
        directionSubMenu.setVisibility(View.GONE);
        homeSubMenu.setVisibility(View.GONE);
    }

    /**
     * 判断是否在云台模式
     *
     * @return
     */
    public boolean isPtzMode() {
        return getCurrentMode() == BaseWindowFragment.WindowMode.PTZ;
    }

    public boolean isDigitalZoomMode() {
        return getCurrentMode() == BaseWindowFragment.WindowMode.DigitalZoom;
    }

    public void configurePopup() {
        popupWindow.setTouchable(true);
        // Touches outside the popup dismiss it, which then clears the checkboxes through the
        // dismiss listener.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    public void applyWindowMode(BaseWindowFragment.WindowMode mode) {
        // Leaves PTZ or digital zoom: the PTZ view is hidden, the home submenu is shown and the
        // mode is set to Other.
        previewFragment.hidePtzView();
        showHomeMenu();
        boolean changed = previewFragment.changeMode(BaseWindowFragment.WindowMode.Other);
        // Icons and scale mode are touched only when changeMode reports a change. Then a PTZ mode
        // restores the cloud icon and any other mode restores the digital zoom icon. For example,
        // tapping the cloud button in PTZ mode passes PTZ and resets the cloud icon.
        if (changed) {
            if (mode == BaseWindowFragment.WindowMode.PTZ) {
                cloudButton.setImageResource(R.drawable.selector_bottom_cloud);
            } else {
                digitalZoomButton.setImageResource(R.drawable.selector_bottom_dzoom);
            }
            // The current scale mode is set again after the mode change.
            previewFragment.setScaleMode(previewFragment.getScaleMode());
        }
    }

    /**
     * Set by onScrollFinished and reset to 0 each time a preset popup is built. It is read by the
     * set, delete and goto buttons.
     */
    private int presetNumber=0;

    @Override
    public void onScrollStateChange(PresetNumberPicker picker, int scrollState) {

    }

    @Override
    public void onScrollFinished() {
        // The picker's text is parsed as a decimal number, so "000" gives 0 and "015" gives 15.
        // Text that is not a number throws NumberFormatException.
        presetNumber=Integer.parseInt(presetPicker.getNumber());
    }

    /**
     * 对图标进行显示控制
     * @param scrollX
     */
    @Override
    public void onCode(int scrollX) {
        // Called with each scroll offset of the menu panel, and the item widths are recomputed on
        // every call. In landscape both arrows are hidden and the offset is ignored.
        adjustMenuWidth();
        if (!CommonUtils.isPortrait(getActivity())) {
            leftPullButton.setVisibility(View.GONE);
            rightPullButton.setVisibility(View.GONE);
            return;
        }
        // scrollX is the horizontal scroll offset. At density 3 the margins are 30 px. With a
        // 1944 row and a 1080 viewport, offsets from 30 to 834 show both arrows, and offsets above
        // 834 show only the left one. Before the first layout both widths are 0, so any offset of
        // 30 or more shows only the left arrow.
        if (scrollX == 0) { //当在左边时，显示向右功能按钮
            // An offset of 0 and any offset below startMargin give the same result: only the right
            // arrow is shown.
            leftPullButton.setVisibility(View.GONE);
            rightPullButton.setVisibility(View.VISIBLE);
        } else if (scrollX < startMargin) {//在左边边界处时，不显示向左功能按钮
            leftPullButton.setVisibility(View.GONE);
            rightPullButton.setVisibility(View.VISIBLE);
        } else if ((scrollX >= startMargin) && (scrollX <= (contentWidth - viewportWidth - endMargin))) {
            leftPullButton.setVisibility(View.VISIBLE);
            rightPullButton.setVisibility(View.VISIBLE);
        } else if (scrollX > (contentWidth - viewportWidth - endMargin)) {
            leftPullButton.setVisibility(View.VISIBLE);
            rightPullButton.setVisibility(View.GONE);
        }
    }

}
