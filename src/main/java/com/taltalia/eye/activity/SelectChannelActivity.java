/*
 * Collects the search criteria for a recording or alarm search and returns them to the calling
 * activity through setResult. The criteria are the selected devices, a start and end time, and one
 * type code. The mode flags come from the saved Bundle when the activity is recreated, otherwise
 * from the launching Intent. In alarm mode the type boxes are alarm kinds; otherwise they are four
 * recording types. Channel choice is handed off to DevicesListActivity and its reply is read in
 * onActivityResult. The time range is edited with date and time pickers that share one Calendar;
 * onScrollFinished writes the picked time back and keeps start before end within three days.
 */
package com.taltalia.eye.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.AppConfig;
import app.config.ViewMode;
import app.play.model.DeviceInfo;

import com.taltalia.eye.app.BaseActivity;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.widget.picker.DatePicker;
import com.taltalia.eye.widget.picker.NumberPicker;
import com.taltalia.eye.widget.picker.TimePicker;
import com.tvviewer.eye.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as the click listener for the menu rows and button, as the checked-change
 * listener for every type box, and as the scroll listener passed to both pickers.
 */
public class SelectChannelActivity extends BaseActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener, NumberPicker.OnValueChangedListener {
    private TextView startTimeView;
    private TextView endTimeView;
    private CheckBox motionBox;// 动测
    private CheckBox faceBox;// 人脸侦测
    private CheckBox blindBox;// 视频遮挡
    private CheckBox lossBox;// 视频丢失

    private CheckBox crossBox;// 绊线入侵
    private CheckBox areaBox;// 区域入侵
    private CheckBox loiteringBox;// 徘徊
    private CheckBox pickupBox;// 拿取物品

    private CheckBox moveBox;// 物品移动
    private CheckBox inBox;// 进入
    private CheckBox outBox;// 离开
    private CheckBox forgetBox; // 物品遗留

    private CheckBox parkingBox;// 区域停车
    private CheckBox type2Box;
    private CheckBox gatheringBox; // 人员聚集
    private CheckBox allBox;// 所有报警
    private CheckBox type1Box;
    private CheckBox type3Box;
    private CheckBox videoBox;
    /**
     * Holds every box of the active panel so uncheckOthers can make them act like one radio group.
     * It is filled only in onCreate: fifteen alarm boxes in alarm mode, otherwise the four
     * recording boxes.
     */
    private List<CheckBox> checkBoxes = new ArrayList<CheckBox>();


    private DatePicker datePicker;
    private TimePicker timePicker;
    private TextView timeHintView;
    private List<Object> subViewList = new ArrayList<Object>();
    private Button playbackButton;
    private RelativeLayout channelLayout;// 通道选择menu
    private RelativeLayout channelTypeLayout;// 日志选择menu
    private LinearLayout typesLayout;// 日志类型
    private LinearLayout alarmTypesLayout;// 报警类型
    private RelativeLayout pickerLayout;// 时间选择器布局
    private TextView channelNameView;// 通道
    private TextView typeNameView;// 日志类型
    private ImageView leftIndicator;
    private ImageView rightIndicator;
    private boolean fromAlarm = false;// 打开activity此变量赋值，其它情况为重生时用
    private boolean fromPlayback = false;// 从录像回放页面跳转过来
    private boolean picMode;// 从图片查看跳转过来，没有日志选项，完善界面
    private List<DeviceInfo> selectedDevices = new ArrayList<DeviceInfo>();
    /**
     * The chosen type code. In recording mode it is 1, 4, 2 or 255, one per box. In alarm mode
     * each box sets its own code in onCheckedChanged. It is returned under "fileType".
     */
    private int fileType;// 录像类型
    private Calendar calendar; // 用于从文本框中获取显示时间，从而在picker中设置，也用于保存更改后的时间
    /**
     * Set together with ignoreNextScroll by showTimePicker. onScrollFinished then returns early on
     * its next two calls instead of copying the picker values into a field.
     */
    public boolean ignoreNextPick = false;

    public boolean ignoreNextScroll = false;

    private ViewMode choiceMode; // 用于回到多通道页面
    /**
     * Device map received under "selectDevs". It is forwarded unchanged to DevicesListActivity and
     * saved across recreation; selectedDevices is built from its values.
     */
    HashMap<Integer, DeviceInfo> selectedDevMap;

    /**
     * Which time text the pickers currently edit. NONE means no field is selected and the picker
     * panel is hidden.
     */
    public enum TimeField {
        START, END, NONE
    }

    private TimeField timeField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews must run first, because showSavedTimes and the state restore below both write
        // into views it looks up. showSavedTimes also moves the shared calendar back when it
        // supplies a default start.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        initViews();
        showSavedTimes();

        // 从OnSaveInstanceState()中获取数据
        if (savedInstanceState != null) {
            Logger.debug("savedInstanceState!=null");
            fromAlarm = savedInstanceState.getBoolean("isFromAlarm", false);
            choiceMode = (ViewMode) savedInstanceState.getSerializable("choiceMode");
            fromPlayback = savedInstanceState.getBoolean("isFromPlayBack", false);
            selectedDevices = (List<DeviceInfo>) savedInstanceState.getSerializable("selectedDevices");
            channelNameView.setText(savedInstanceState.getCharSequence("channelName"));
            fileType = savedInstanceState.getInt("fileType", 255);
            selectedDevMap = (HashMap<Integer, DeviceInfo>) savedInstanceState.getSerializable("selectDevs");
            picMode = savedInstanceState.getBoolean("isPicMode", false);
        } else {
            Intent intent = this.getIntent();
            if (intent.getExtras() != null) {
                Logger.debug("intent!=null");
                // get() returns null when the extra is absent. choiceMode then matches neither
                // mode in finishWithResult, which sends result code 0.
                choiceMode = (ViewMode) intent.getExtras().get("choiceMode");
                fromAlarm = intent.getBooleanExtra("isFromAlarm", false);
                fromPlayback = intent.getBooleanExtra("isFromPlayBack", false);
                fileType = intent.getIntExtra("fileType", 255);
                // Alarm searches do not preload devices, so selectedDevices stays empty until a
                // channel-list reply arrives. Until then finishWithResult only shows a toast.
                if (!fromAlarm)
                    loadDevicesFromIntent(choiceMode, intent);
                picMode = intent.getBooleanExtra("isPicMode", false);
            } else {
                Logger.debug("savedInstanceState==null&&intent==null");
            }
        }
        // Picture mode hides the type menu row entirely, so neither type panel can be opened.
        if (picMode)
            channelTypeLayout.setVisibility(View.GONE);

        // 初始化views
        if (fromAlarm) {// from the alarm
            // Only the active panel's views are looked up. alarmTypesLayout is null in recording
            // mode and typesLayout is null in alarm mode, so every later access branches on
            // fromAlarm first.
            setTitleWithButtons(getString(R.string.search_alarminfo), 1);
            alarmTypesLayout = (LinearLayout) findViewById(R.id.ll_alarm_types);
            allBox = (CheckBox) findViewById(R.id.cb_all);
            allBox.setOnCheckedChangeListener(this);
            // This runs before the other alarm boxes are found and before checkBoxes is filled. If
            // the box was not already checked, the listener fires with an empty checkBoxes list,
            // so it only sets the type name and fileType 0.
            allBox.setChecked(true);
            motionBox = (CheckBox) findViewById(R.id.cb_motion);
            blindBox = (CheckBox) findViewById(R.id.cb_blind);
            lossBox = (CheckBox) findViewById(R.id.cb_loss);
            crossBox = (CheckBox) findViewById(R.id.cb_cross);
            areaBox = (CheckBox) findViewById(R.id.cb_area);
            inBox = (CheckBox) findViewById(R.id.cb_in);
            outBox = (CheckBox) findViewById(R.id.cb_out);
            forgetBox = (CheckBox) findViewById(R.id.cb_foget);
            pickupBox = (CheckBox) findViewById(R.id.cb_pickup);
            moveBox = (CheckBox) findViewById(R.id.cb_move);
            faceBox = (CheckBox) findViewById(R.id.cb_face);
            loiteringBox = (CheckBox) findViewById(R.id.cb_loitering);
            parkingBox = (CheckBox) findViewById(R.id.cb_parking);
            gatheringBox = (CheckBox) findViewById(R.id.cb_gathering);

            motionBox.setOnCheckedChangeListener(this);
            blindBox.setOnCheckedChangeListener(this);
            lossBox.setOnCheckedChangeListener(this);
            crossBox.setOnCheckedChangeListener(this);
            areaBox.setOnCheckedChangeListener(this);
            inBox.setOnCheckedChangeListener(this);
            outBox.setOnCheckedChangeListener(this);
            forgetBox.setOnCheckedChangeListener(this);
            pickupBox.setOnCheckedChangeListener(this);
            moveBox.setOnCheckedChangeListener(this);
            faceBox.setOnCheckedChangeListener(this);
            loiteringBox.setOnCheckedChangeListener(this);
            parkingBox.setOnCheckedChangeListener(this);
            gatheringBox.setOnCheckedChangeListener(this);


            // allBox sits in the same list as the specific alarm kinds. Checking any one of them
            // therefore clears "all", and checking "all" clears them.
            checkBoxes.add(allBox);
            checkBoxes.add(motionBox);
            checkBoxes.add(blindBox);
            checkBoxes.add(lossBox);
            checkBoxes.add(crossBox);
            checkBoxes.add(areaBox);
            checkBoxes.add(inBox);
            checkBoxes.add(outBox);
            checkBoxes.add(forgetBox);
            checkBoxes.add(pickupBox);
            checkBoxes.add(moveBox);
            checkBoxes.add(faceBox);
            checkBoxes.add(loiteringBox);
            checkBoxes.add(parkingBox);
            checkBoxes.add(gatheringBox);

            playbackButton.setText(getString(R.string.search_video));
        } else {
            setTitleWithButtons(getString(R.string.search_video), 1);
            typesLayout = (LinearLayout) findViewById(R.id.ll_types);
            videoBox = (CheckBox) findViewById(R.id.cb_video);
            videoBox.setOnCheckedChangeListener(this);
            type1Box = (CheckBox) findViewById(R.id.cb_type1);
            type2Box = (CheckBox) findViewById(R.id.cb_type2);
            type3Box = (CheckBox) findViewById(R.id.cb_type3);
            type1Box.setOnCheckedChangeListener(this);
            type2Box.setOnCheckedChangeListener(this);
            type3Box.setOnCheckedChangeListener(this);
            checkBoxes.add(type1Box);
            checkBoxes.add(type2Box);
            checkBoxes.add(type3Box);
            checkBoxes.add(videoBox);
            // Checking a box fires onCheckedChanged, which clears the other three and writes the
            // same code back into fileType. Code 2 maps to type3Box and 4 to type2Box, the same
            // pairing used there. Any other code leaves every box unchecked but keeps fileType.
            switch (fileType) {
                case 1:
                    type1Box.setChecked(true);
                    break;
                case 2:
                    type3Box.setChecked(true);
                    break;
                case 4:
                    type2Box.setChecked(true);
                    break;
                case 255:
                    videoBox.setChecked(true);
                    break;
            }
        }
        // No time field is selected at start, so onScrollFinished ignores picker changes until a
        // time text is tapped.
        timeField = TimeField.NONE;
    }

    /**
     * Runs after onCreate and reads two of the keys onCreate already read from the same Bundle, so
     * both reads yield the same values.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        fromAlarm = savedInstanceState.getBoolean("isFromAlarm", false);
        choiceMode = (ViewMode) savedInstanceState.getSerializable("choiceMode");
    }

    /**
     * Each key written here is read back under the same name in onCreate's saved-state branch.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("isFromAlarm", fromAlarm);
        savedInstanceState.putSerializable("choiceMode", choiceMode);
        savedInstanceState.putBoolean("isFromPlayBack", fromPlayback);
        savedInstanceState.putSerializable("selectedDevices", (Serializable) selectedDevices);
        savedInstanceState.putCharSequence("channelName", channelNameView.getText());
        savedInstanceState.putInt("fileType", fileType);
        savedInstanceState.putSerializable("selectDevs", selectedDevMap);
        savedInstanceState.putBoolean("isPicMode", picMode);
    }

    /**
     * Turns a displayed time text back into epoch milliseconds, undoing the CommonUtils.formatDate
     * calls that wrote it. onScrollFinished uses it to read the opposite end of the range.
     */
    private Long parseTimeMillis(String time) {
        Date date = CommonUtils.parseDate(time);
        Logger.debug("date = " + date.toLocaleString());
        return date.getTime();
    }

    /**
     * Swaps the active type panel for the picker panel and loads both pickers from the given text.
     * The two ignore flags make onScrollFinished skip its next two calls.
     */
    public void showTimePicker(String time) {
        ignoreNextPick = true;
        ignoreNextScroll = true;
        pickerLayout.setVisibility(View.VISIBLE);
        if (fromAlarm)
            alarmTypesLayout.setVisibility(View.GONE);
        else
            typesLayout.setVisibility(View.GONE);
        Date date = CommonUtils.parseDate(time);
        // Overwrites the shared calendar, so later picker edits start from this field's time
        // rather than from the other field's time.
        calendar.setTime(date);
        datePicker.setCalendar(calendar);
        timePicker.setCalendar(calendar);
    }

    /**
     * Shows the active type panel and closes the time editor. Afterwards no field is selected and
     * both texts return to the plain colour.
     */
    public void showTypePanel() {
        if (fromAlarm)
            alarmTypesLayout.setVisibility(View.VISIBLE);
        else
            typesLayout.setVisibility(View.VISIBLE);
        pickerLayout.setVisibility(View.GONE);
        resetTimeSelection();
    }

    /**
     * Clears the field selection, hides the pickers and both indicators, and resets both time
     * texts to the plain colour. onScrollFinished does nothing while timeField is NONE.
     */
    private void resetTimeSelection() {
        timeField = TimeField.NONE;
        pickerLayout.setVisibility(View.GONE);
        startTimeView.setTextColor(getResources().getColor(
                R.color.desalt_textcolor));
        endTimeView.setTextColor(getResources().getColor(
                R.color.desalt_textcolor));
        leftIndicator.setVisibility(View.GONE);
        rightIndicator.setVisibility(View.GONE);
    }

    /**
     * Result codes: alarm mode always gives 202, whatever choiceMode is. Otherwise SINGLE gives
     * 201, MULTIPLE gives 200, and null or any other mode gives 0. The times are sent as the
     * displayed strings, not as milliseconds.
     */
    public void finishWithResult() {
        // An empty selection keeps the activity open with a toast, and nothing is returned.
        if (selectedDevices.size() <= 0) {
            showToastRes(R.string.select_chanel);
            return;
        }
        int flag = 0;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("selectedDevices",
                (Serializable) selectedDevices);
        bundle.putInt("fileType", fileType);
        bundle.putString("startTime", getTextOf(startTimeView));
        bundle.putString("endTime", getTextOf(endTimeView));
        intent.putExtras(bundle);
        if (fromAlarm)
            flag = 202;
        else if (choiceMode == ViewMode.SINGLE)
            flag = 201;
        else if (choiceMode == ViewMode.MULTIPLE)
            flag = 200;
        setResult(flag, intent);
        finish();
    }

    /**
     * Handles the DevicesListActivity reply. Code 200 replaces the whole selection with the
     * returned list. Code 201 keeps only the first returned device.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 0x123 is the request code used by openChannelList.
        if (requestCode == 0x123) {
            if (resultCode == 200) {
                if (data != null) {
                    selectedDevices.clear();
                    selectedDevices = (List) data
                            .getSerializableExtra("selectedDevices");
                    // Several devices show the first name followed by "...". For example, devices
                    // "Cam1" and "Cam2" display "Cam1...". An empty list leaves the old name
                    // unchanged.
                    if (selectedDevices.size() > 1) {
                        channelNameView
                                .setText(selectedDevices.get(0).getDevicename() + "...");
                    } else if (selectedDevices.size() > 0) {
                        channelNameView
                                .setText(selectedDevices.get(0).getDevicename());
                    }
                    Logger.debug("device list size=" + selectedDevices.size());
                }
            } else if (resultCode == 201) {
                // Single-choice reply: the first returned device becomes the only entry in
                // selectedDevices, and its name is shown as is.
                selectedDevices.clear();
                List<DeviceInfo> returned = (List) data
                        .getSerializableExtra("selectedDevices");
                DeviceInfo device = returned.get(0);
                channelNameView.setText(device.getDevicename());
                selectedDevices.add(device);
            }
        }
    }

    /**
     * Appends the values of the "selectDevs" map to selectedDevices in the map's iteration order;
     * the mode argument is not read. The channel name uses the same label rule as
     * onActivityResult.
     */
    private void loadDevicesFromIntent(ViewMode mode, Intent intent) {
        selectedDevMap = (HashMap<Integer, DeviceInfo>) intent.getSerializableExtra("selectDevs");

        // 与通道选择关联起来
        Collection<DeviceInfo> devs = selectedDevMap.values();
        Log.i("devs", devs.size() + "");
        for (DeviceInfo device : devs) {
            selectedDevices.add(device);
        }
        if (selectedDevices.size() > 1) {
            Log.i("name1", selectedDevices.get(0).getDevicename());
            channelNameView.setText(selectedDevices.get(0).getDevicename() + "...");
        } else if (selectedDevices.size() == 1) {
            Log.i("name2", selectedDevices.get(0).getDevicename());
            channelNameView.setText(selectedDevices.get(0).getDevicename());
            Logger.debug("device list size=" + selectedDevices.size());
        }

    }

    /**
     * Stores the mode so finishWithResult sends the matching result code. It then passes the
     * current device map and both mode flags to DevicesListActivity. The reply comes back in
     * onActivityResult.
     */
    public void openChannelList(ViewMode mode) {
        this.choiceMode = mode;
        Intent intent = new Intent(SelectChannelActivity.this, DevicesListActivity.class);
        intent.putExtra("choiceMode", mode);
        intent.putExtra("isFromPlayback", fromPlayback);
        intent.putExtra("isFromAlarm", fromAlarm);
        intent.putExtra("selectDevs", selectedDevMap);
        startActivityForResult(intent, 0x123);
    }

    @Override
    public void onClick(View v) {
        // The channel row reopens the list in the current choiceMode, the type row toggles the
        // active type panel, and the button returns the result.
        switch (v.getId()) {
            case R.id.rl_channel:// 选择通道菜单
                openChannelList(choiceMode);
                break;
            case R.id.rl_channel_type:// 日志选择菜单
                if (fromAlarm) {
                    // isShown is true only when the panel and all its ancestors are visible.
                    // Opening the panel through showTypePanel also closes the time editor, while
                    // closing it leaves the time selection alone.
                    if (alarmTypesLayout.isShown()) {
                        alarmTypesLayout.setVisibility(View.GONE);
                    } else {
                        showTypePanel();
                    }
                } else {
                    if (typesLayout.isShown()) {
                        typesLayout.setVisibility(View.GONE);
                    } else {
                        showTypePanel();
                    }
                }
                break;
            case R.id.to_playback:// 搜索日志
                finishWithResult();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a box becoming checked does anything. uncheckOthers re-enters this method for each
        // cleared box with isChecked false, and those calls fall through. Each checked box copies
        // its label to typeNameView and sets fileType.
        if (!fromAlarm) {
            switch (buttonView.getId()) {
                case R.id.cb_type1:
                    if (isChecked) {
                        uncheckOthers(type1Box);
                        typeNameView.setText(getTextOf(type1Box));
                        fileType = 1;
                    }
                    break;
                case R.id.cb_type2:
                    if (isChecked) {
                        uncheckOthers(type2Box);
                        typeNameView.setText(getTextOf(type2Box));
                        // type2 gives 4 and type3 gives 2, matching the switch in onCreate that
                        // turns a saved fileType back into a checked box.
                        fileType = 4;
                    }
                    break;
                case R.id.cb_type3:
                    if (isChecked) {
                        uncheckOthers(type3Box);
                        typeNameView.setText(getTextOf(type3Box));
                        fileType = 2;
                    }
                    break;
                case R.id.cb_video:
                    if (isChecked) {
                        uncheckOthers(videoBox);
                        typeNameView.setText(getTextOf(videoBox));
                        fileType = 255;
                    }
                    break;
            }
        } else {
            switch (buttonView.getId()) {
                // Alarm mode codes: "all" is 0 and each specific kind has a fixed code from 2 to
                // 21. Codes 1, 5 to 9 and 18 are not produced by any box here.
                case R.id.cb_all:
                    if (isChecked) {
                        uncheckOthers(allBox);
                        typeNameView.setText(getTextOf(allBox));
                        fileType = 0;
                    }
                    break;
                case R.id.cb_motion:
                    if (isChecked) {
                        uncheckOthers(motionBox);
                        typeNameView.setText(getTextOf(motionBox));
                        fileType = 2;
                    }
                    break;
                case R.id.cb_blind:
                    if (isChecked) {
                        uncheckOthers(blindBox);
                        typeNameView.setText(getTextOf(blindBox));
                        fileType = 3;
                    }
                    break;
                case R.id.cb_loss:
                    if (isChecked) {
                        uncheckOthers(lossBox);
                        typeNameView.setText(getTextOf(lossBox));
                        fileType = 4;
                    }
                    break;
                case R.id.cb_cross:
                    if (isChecked) {
                        uncheckOthers(crossBox);
                        typeNameView.setText(getTextOf(crossBox));
                        fileType = 10;
                    }
                    break;
                case R.id.cb_area:
                    if (isChecked) {
                        uncheckOthers(areaBox);
                        typeNameView.setText(getTextOf(areaBox));
                        fileType = 11;
                    }
                    break;
                case R.id.cb_in:
                    if (isChecked) {
                        uncheckOthers(inBox);
                        typeNameView.setText(getTextOf(inBox));
                        fileType = 12;
                    }
                    break;
                case R.id.cb_out:
                    if (isChecked) {
                        uncheckOthers(outBox);
                        typeNameView.setText(getTextOf(outBox));
                        fileType = 13;
                    }
                    break;
                case R.id.cb_foget:
                    if (isChecked) {
                        uncheckOthers(forgetBox);
                        typeNameView.setText(getTextOf(forgetBox));
                        fileType = 14;
                    }
                    break;
                case R.id.cb_pickup:
                    if (isChecked) {
                        uncheckOthers(pickupBox);
                        typeNameView.setText(getTextOf(pickupBox));
                        fileType = 15;
                    }
                    break;
                case R.id.cb_move:
                    if (isChecked) {
                        uncheckOthers(moveBox);
                        typeNameView.setText(getTextOf(moveBox));
                        fileType = 16;
                    }
                    break;
                case R.id.cb_face:
                    if (isChecked) {
                        uncheckOthers(faceBox);
                        typeNameView.setText(getTextOf(faceBox));
                        fileType = 17;
                    }
                    break;
                case R.id.cb_loitering:
                    if (isChecked) {
                        uncheckOthers(loiteringBox);
                        typeNameView.setText(getTextOf(loiteringBox));
                        fileType = 19;
                    }
                    break;
                case R.id.cb_parking:
                    if (isChecked) {
                        uncheckOthers(parkingBox);
                        typeNameView.setText(getTextOf(parkingBox));
                        fileType = 20;
                    }
                    break;
                case R.id.cb_gathering:
                    if (isChecked) {
                        uncheckOthers(gatheringBox);
                        typeNameView.setText(getTextOf(gatheringBox));
                        fileType = 21;
                    }
                    break;
            }
        }
    }

    /**
     * Compares by identity, so only the passed box keeps its state. The passed box itself is never
     * touched, so this works for checks and unchecks alike.
     */
    private void uncheckOthers(CheckBox checkBox) {
        for (CheckBox box : checkBoxes) {
            if (checkBox != box)
                box.setChecked(false);
        }
    }

    private void initViews() {
        playbackButton = (Button) findViewById(R.id.to_playback);
        playbackButton.setOnClickListener(this);

        // 获取当前系统时间
        calendar = Calendar.getInstance();
        datePicker = (DatePicker) findViewById(R.id.datePicker);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        datePicker.setOnScrollListener(this);
        timePicker.setOnScrollListener(this);

        channelLayout = (RelativeLayout) findViewById(R.id.rl_channel);
        channelLayout.setOnClickListener(this);
        channelTypeLayout = (RelativeLayout) findViewById(R.id.rl_channel_type);
        channelTypeLayout.setOnClickListener(this);
        pickerLayout = (RelativeLayout) findViewById(R.id.rl_picker);
        timeHintView = (TextView) findViewById(R.id.tvWhich);
        startTimeView = (TextView) findViewById(R.id.rb_starttime);
        endTimeView = (TextView) findViewById(R.id.rb_endtime);
        leftIndicator = (ImageView) findViewById(R.id.iv_left_indicator);
        rightIndicator = (ImageView) findViewById(R.id.iv_right_indicator);

        // Tapping the start text selects it and opens the pickers on its value. Tapping it again
        // while it is selected closes the editor.
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeField != TimeField.START) {
                    timeField = TimeField.START;
                    timeHintView.setText(getString(R.string.str_start_time));
                    startTimeView.setTextColor(getResources().getColor(
                            R.color.text_color_press));
                    endTimeView.setTextColor(getResources().getColor(
                            R.color.desalt_textcolor));
                    leftIndicator.setVisibility(View.VISIBLE);
                    rightIndicator.setVisibility(View.GONE);
                    showTimePicker(getTextOf(startTimeView));
                } else {
                    resetTimeSelection();
                }
            }
        });
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeField != TimeField.END) {
                    timeField = TimeField.END;
                    timeHintView.setText(getString(R.string.str_end_time));
                    // Here the pickers are opened before the colours change, the reverse of the
                    // start handler; the visible result is the same.
                    showTimePicker(getTextOf(endTimeView));
                    endTimeView.setTextColor(getResources().getColor(
                            R.color.text_color_press));
                    startTimeView.setTextColor(getResources().getColor(
                            R.color.desalt_textcolor));
                    rightIndicator.setVisibility(View.VISIBLE);
                    leftIndicator.setVisibility(View.GONE);
                } else {
                    resetTimeSelection();
                }
            }
        });
        // Looked up last, but still before onCreate writes the restored or preloaded channel name
        // into it.
        channelNameView = (TextView) findViewById(R.id.tv_channel_name);
        typeNameView = (TextView) findViewById(R.id.tv_type_name);
    }

    /**
     * 初始化开始时间和结束时间
     */
    private void showSavedTimes() {
        // Texts stored in AppConfig by onScrollFinished win, so the last picked range comes back.
        // Otherwise end is now and start is three days earlier. For example, at 14:30 on the 10th,
        // end shows the 10th 14:30 and start the 7th 14:30.
        if (!TextUtils.isEmpty(AppConfig.searchEndTime))
            endTimeView.setText(AppConfig.searchEndTime);
        else
            endTimeView.setText(CommonUtils.formatDate(calendar.getTime()));
        if (!TextUtils.isEmpty(AppConfig.searchStartTime))
            startTimeView.setText(AppConfig.searchStartTime);
        else {
            // End is formatted first because this moves the shared calendar back. Calendar's
            // lenient default carries day 2 minus 3 into the previous month.
            calendar.set(Calendar.DAY_OF_MONTH,
                    calendar.get(Calendar.DAY_OF_MONTH) - 3);
            startTimeView.setText(CommonUtils.formatDate(calendar.getTime()));
        }
    }

    @Override
    public void onValueChanged(NumberPicker picker, int newVal) {
        // Only the hours picker matters here. Landing on hour 0 sets the calendar to the day after
        // the date picker's day, and any other hour sets the day before. For example, the 15th
        // with hour 0 gives the 16th. The date picker is then redrawn from the calendar.
        if (R.id.time_hours == picker.getId()) {
            if (newVal == 0) {
                calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDay() + 1);
                datePicker.setCalendar(calendar);
            } else {
                calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDay() - 1);
                datePicker.setCalendar(calendar);
            }
        }
    }

    @Override
    public void onScrollFinished() {
        // The two flags are cleared one per call. After showTimePicker, the first call clears
        // ignoreNextPick, the second clears ignoreNextScroll, and only the third reaches the copy
        // below.
        if (ignoreNextPick) {
            ignoreNextPick = false;
            return;
        }
        if (ignoreNextScroll) {
            ignoreNextScroll = false;
            return;
        }
        // Copies the pickers into the shared calendar. Fields the pickers do not set, such as
        // seconds, keep their earlier values.
        calendar.set(Calendar.YEAR, datePicker.getYear());
        calendar.set(Calendar.MONTH, datePicker.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDay());
        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHourOfDay());
        calendar.set(Calendar.MINUTE, timePicker.getMinute());
        Date date = calendar.getTime();
        if (timeField == TimeField.START) {
            Logger.debug("tvStartTime");
            String result = CommonUtils.formatDate(calendar.getTime());
            startTimeView.setText(result);
            // The start text is stored in AppConfig.searchStartTime and the end text in
            // AppConfig.searchEndTime. showSavedTimes reads them back, so the next launch
            // shows the last picked range.
            AppConfig.searchStartTime = result;
            Long endTime = parseTimeMillis(getTextOf(endTimeView));
            Long startTime = date.getTime();
            // A start at or after the end moves the end to start plus one minute. For example,
            // start 10:59 gives end 11:00, because the lenient Calendar carries minute 60 into the
            // next hour.
            if (startTime >= endTime) {
                calendar.set(Calendar.MINUTE,
                        timePicker.getMinute() + 1);
                String adjustedText = CommonUtils.formatDate(calendar.getTime());
                endTimeView.setText(adjustedText);
                AppConfig.searchEndTime = adjustedText;
            } else if (endTime - startTime > 3 * 24 * 60 * 60 * 1000) {
                Calendar capped = Calendar.getInstance();
                capped.setTime(date);
                capped.set(Calendar.DAY_OF_MONTH,
                        calendar.get(Calendar.DAY_OF_MONTH) + 3);
                String cappedText = CommonUtils.formatDate(capped.getTime());
                endTimeView.setText(cappedText);
                AppConfig.searchEndTime = cappedText;
            }
        } else if (timeField == TimeField.END) {
            Logger.debug("tvEndTime");
            String result2 = CommonUtils.formatDate(calendar.getTime());
            endTimeView.setText(result2);
            AppConfig.searchEndTime = result2;
            Long startTime = parseTimeMillis(getTextOf(startTimeView));
            Long endTime = date.getTime();
            Logger.debug("endTime date = " + date.toLocaleString());
            // An end at or before the start moves the start to end minus one minute. At minute 0,
            // minus one carries back into the previous hour, for example 11:00 to 10:59.
            if (endTime <= startTime) {
                calendar.set(Calendar.MINUTE,
                        timePicker.getMinute() - 1);
                String adjustedText = CommonUtils.formatDate(calendar.getTime());
                startTimeView.setText(adjustedText);
                AppConfig.searchStartTime = adjustedText;
            } else if (endTime - startTime > 3 * 24 * 60 * 60 * 1000) {
                Calendar capped = Calendar.getInstance();
                capped.setTime(date);
                capped.set(Calendar.DAY_OF_MONTH,
                        calendar.get(Calendar.DAY_OF_MONTH) - 3);
                String cappedText = CommonUtils.formatDate(capped.getTime());
                startTimeView.setText(cappedText);
                AppConfig.searchStartTime = cappedText;
            }
        }
    }
}
