/*
 * Lets the user choose which alarm types one device reports and whether this phone gets push
 * notifications for it, then writes that choice back to the device. onCreate reads the device from
 * the launching intent and binds fourteen type boxes, a push box and an "all" box. It then asks
 * AlarmQueryHelper for the device's current alarm setting and ticks the boxes to match. User edits
 * go through onCheckedChanged, which keeps selectedTypeList and pushState up to date and sets
 * changed. saveSettings turns the list into sorted integer codes and sends them with a notify
 * state, while the handleNextChange flag lets the loader set boxes without counting them as edits.
 */
package com.taltalia.eye.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import listener.ui.ProgressDialogListener;
import app.play.model.DeviceInfo;

import com.Player.Core.PlayerClient;
import com.Player.Source.TAlarmSetInfor;
import com.Player.web.response.DevAlarmInfo;
import com.taltalia.eye.app.BaseActivity;
import com.taltalia.eye.utils.AlarmQueryHelper;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.LoginManager;
import com.taltalia.eye.utils.Logger;
import com.tvviewer.eye.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * 配置点Item的activity, 这里面是每一个设备的配置.
 */
public class AlarmDetailsSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Identifier of the device being edited, taken from the passed DeviceInfo and used by both the
     * load request and the save request.
     */
    private String deviceId;
    /**
     * The DeviceInfo passed in as the "device" extra; its play node is sent along with the save
     * request.
     */
    private DeviceInfo device;
    /**
     * The device's current alarm setting as converted in the load callback; it is null until that
     * callback succeeds, and refreshPushCheck does nothing while it is null.
     */
    private TAlarmSetInfor alarmInfo;

    /**
     * Codes found in the device's alarm type table at load time, used only to decide which type
     * boxes start checked; only true is ever stored, so having a key is what counts.
     */
    private HashMap<String, Boolean> typeStates = new HashMap<>();
    /**
     * Reused buffer that saveSettings empties and refills with the comma-joined codes on each
     * save.
     */
    private StringBuffer selectedTypes = new StringBuffer();
    /**
     * Codes currently selected, in the order they were added; it is filled by the load and then
     * changed by each type box edit. It can hold codes that have no box, because the loader adds
     * every table entry except 18.
     */
    private ArrayList<String> selectedTypeList = new ArrayList<>();
    /**
     * Codes in the same order as typeCheckBoxes, so typeCodes[i] belongs to typeCheckBoxes[i];
     * onCheckedChanged uses the same indices, e.g. the blind box is index 1 and code 3.
     */
    private String[] typeCodes = {"2", "3", "4", "10", "11", "12", "13", "14", "15",
            "16", "17", "19", "20", "21"};
    /**
     * Type boxes in code order, built at the end of initViews; the loader and setAllBoxes walk it
     * by index.
     */
    private CheckBox[] typeCheckBoxes;

    private CheckBox motionCheckBox;
    private CheckBox lossCheckBox;
    private CheckBox crossCheckBox;
    private CheckBox faceCheckBox;

    private CheckBox areaCheckBox;
    private CheckBox inCheckBox;
    private CheckBox outCheckBox;

    private CheckBox forgetCheckBox;
    private CheckBox pickupCheckBox;
    private CheckBox moveCheckBox;
    private CheckBox blindCheckBox;

    private CheckBox loiteringCheckBox;
    private CheckBox parkingCheckBox;
    private CheckBox gatheringCheckBox;
    private CheckBox pushCheckBox;
    private CheckBox allCheckBox;

    /**
     * When false, the next type or push change is ignored and the flag goes back to true; it
     * starts true.
     */
    boolean handleNextChange = true;
    /**
     * Push choice: 1 for on, 0 for off, and -1 until the load or the user sets it. saveSettings
     * sends notify state 1 only for 1; both 0 and -1 send 2.
     */
    private int pushState = -1;
    /**
     * Set by any handled box change; the save button does nothing until it is true, and nothing
     * here resets it after a save.
     */
    private boolean changed = false;

    /**
     * Reads the DeviceInfo from the "device" extra and titles the screen with its name; with no
     * intent or no extras, finish is called instead.
     */
    private void loadDevice() {
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            device = (DeviceInfo) intent.getSerializableExtra("device");
            deviceId = device.getDeviceId();
            setTitleWithButtons(device.getDevicename(), 8);
        } else {
            finish();
        }
    }

    /**
     * Binds every box. The type boxes and the push box share this activity's handler, while the
     * all box gets its own listener so that one tap sets every type box; backButton and saveButton
     * are inherited fields assigned here, and setClickListeners relies on them.
     */
    private void initViews() {
        final ScrollView scrollView = (ScrollView) findViewById(R.id.sv_types);
        // 列出所有type_checkbox
        blindCheckBox = (CheckBox) findViewById(R.id.blind_type);
        lossCheckBox = (CheckBox) findViewById(R.id.loss_type);
        motionCheckBox = (CheckBox) findViewById(R.id.motion_type);
        pushCheckBox = (CheckBox) findViewById(R.id.cb_push);
        crossCheckBox = (CheckBox) findViewById(R.id.cross_type);
        areaCheckBox = (CheckBox) findViewById(R.id.area_type);
        inCheckBox = (CheckBox) findViewById(R.id.in_type);
        outCheckBox = (CheckBox) findViewById(R.id.out_type);
        forgetCheckBox = (CheckBox) findViewById(R.id.foget_type);
        pickupCheckBox = (CheckBox) findViewById(R.id.pickup_type);
        moveCheckBox = (CheckBox) findViewById(R.id.move_type);
        faceCheckBox = (CheckBox) findViewById(R.id.face_type);
        loiteringCheckBox = (CheckBox) findViewById(R.id.loitering_type);
        parkingCheckBox = (CheckBox) findViewById(R.id.parking_type);
        gatheringCheckBox = (CheckBox) findViewById(R.id.gathering_type);

        backButton = (ImageView) findViewById(R.id.iv_back);
        saveButton = (ImageView) findViewById(R.id.iv_save);
        allCheckBox = (CheckBox) findViewById(R.id.alarm_cb_type_all);

        pushCheckBox.setOnCheckedChangeListener(this);
        blindCheckBox.setOnCheckedChangeListener(this);
        lossCheckBox.setOnCheckedChangeListener(this);
        motionCheckBox.setOnCheckedChangeListener(this);
        crossCheckBox.setOnCheckedChangeListener(this);
        areaCheckBox.setOnCheckedChangeListener(this);
        inCheckBox.setOnCheckedChangeListener(this);
        outCheckBox.setOnCheckedChangeListener(this);
        forgetCheckBox.setOnCheckedChangeListener(this);
        pickupCheckBox.setOnCheckedChangeListener(this);
        moveCheckBox.setOnCheckedChangeListener(this);
        faceCheckBox.setOnCheckedChangeListener(this);
        loiteringCheckBox.setOnCheckedChangeListener(this);
        parkingCheckBox.setOnCheckedChangeListener(this);
        gatheringCheckBox.setOnCheckedChangeListener(this);
        allCheckBox.setOnCheckedChangeListener(allCheckListener);
        // Order must match typeCodes index for index; moving a box here without moving its code
        // makes the loader tick the wrong box.
        typeCheckBoxes = new CheckBox[]{motionCheckBox, blindCheckBox, lossCheckBox,
                crossCheckBox, areaCheckBox,
                inCheckBox, outCheckBox, forgetCheckBox,
                pickupCheckBox, moveCheckBox, faceCheckBox, loiteringCheckBox, parkingCheckBox, gatheringCheckBox
        };
    }

    /**
     * Counts entries instead of checking each code, so it is true when the list holds exactly 14
     * entries, the length of typeCodes.
     */
    private boolean isAllSelected() {
        return selectedTypeList.size() == typeCodes.length;
    }

    /**
     * Ticking or clearing the all box sets every type box the same way, and each box that actually
     * flips then goes through onCheckedChanged, which updates selectedTypeList and changed. E.g.
     * with 3 types ticked, checking all flips the other 11 boxes and adds their 11 codes, giving
     * 14.
     */
    private CompoundButton.OnCheckedChangeListener allCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setAllBoxes(isChecked);
        }
    };

    /**
     * Handles a type box or the push box. While handleNextChange is false, the next callback is
     * swallowed and the flag is set back to true. The loader clears the flag before each
     * programmatic setChecked, so loaded values are not counted as user edits and do not set
     * changed.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!handleNextChange) {
            handleNextChange = true;
            return;
        }
        // Each type branch marks the screen as changed and adds or removes that box's code; add
        // does not check for an existing copy, and remove drops only the first match.
        if (buttonView == blindCheckBox) {
            changed = true;
            if (isChecked) {
                selectedTypeList.add(typeCodes[1]);
            } else {
                selectedTypeList.remove(typeCodes[1]);
            }
        } else if (buttonView == lossCheckBox) {
            changed = true;
            if (isChecked) {
                selectedTypeList.add(typeCodes[2]);
            } else {
                selectedTypeList.remove(typeCodes[2]);
            }
        } else if (buttonView == motionCheckBox) {
            changed = true;
            if (isChecked) {
                selectedTypeList.add(typeCodes[0]);
            } else {
                selectedTypeList.remove(typeCodes[0]);
            }
        } else if (buttonView == crossCheckBox) {
            changed = true;
            if (isChecked) {
                selectedTypeList.add(typeCodes[3]);
            } else {
                selectedTypeList.remove(typeCodes[3]);
            }
        } else if (buttonView == areaCheckBox) {
            changed = true;
            if (isChecked) {
                selectedTypeList.add(typeCodes[4]);
            } else {
                selectedTypeList.remove(typeCodes[4]);
            }
        } else if (buttonView == inCheckBox) {
            changed = true;
            if (isChecked) {
                selectedTypeList.add(typeCodes[5]);
            } else {
                selectedTypeList.remove(typeCodes[5]);
            }
        } else if (buttonView == outCheckBox) {
            changed = true;
            if (isChecked) {
                selectedTypeList.add(typeCodes[6]);
            } else {
                selectedTypeList.remove(typeCodes[6]);
            }
        } else if (buttonView == forgetCheckBox) {
            changed = true;
            if (isChecked) {
                selectedTypeList.add(typeCodes[7]);
            } else {
                selectedTypeList.remove(typeCodes[7]);
            }
        } else if (buttonView == pickupCheckBox) {
            changed = true;
            if (isChecked) {
                selectedTypeList.add(typeCodes[8]);
            } else {
                selectedTypeList.remove(typeCodes[8]);
            }
        } else if (buttonView == moveCheckBox) {
            changed = true;
            if (isChecked) {
                selectedTypeList.add(typeCodes[9]);
            } else {
                selectedTypeList.remove(typeCodes[9]);
            }
        } else if (buttonView == faceCheckBox) {
            changed = true;
            if (isChecked) {
                selectedTypeList.add(typeCodes[10]);
            } else {
                selectedTypeList.remove(typeCodes[10]);
            }
        } else if (buttonView == loiteringCheckBox) {
            changed = true;
            if (isChecked) {
                selectedTypeList.add(typeCodes[11]);
            } else {
                selectedTypeList.remove(typeCodes[11]);
            }
        } else if (buttonView == parkingCheckBox) {
            changed = true;
            if (isChecked) {
                selectedTypeList.add(typeCodes[12]);
            } else {
                selectedTypeList.remove(typeCodes[12]);
            }
        } else if (buttonView == gatheringCheckBox) {
            changed = true;
            if (isChecked) {
                selectedTypeList.add(typeCodes[13]);
            } else {
                selectedTypeList.remove(typeCodes[13]);
            }
        } else if (buttonView == pushCheckBox) {
            // The push box only records 1 or 0 in pushState; the device is told at save time.
            changed = true;
            pushState = -1;
            if (isChecked) {
                pushState = 1;
            } else if (!isChecked) {
                pushState = 0;
            }
        }

        // The all box is synced with its listener detached, so showing the new total does not call
        // setAllBoxes and overwrite every type box. Example: unticking one of 14 leaves 13 entries
        // and clears the all box without clearing any other box.
        allCheckBox.setOnCheckedChangeListener(null);
        allCheckBox.setChecked(isAllSelected());
        allCheckBox.setOnCheckedChangeListener(allCheckListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: loadDevice fills deviceId before the load request, initViews binds the
        // boxes that the load callback sets, and setClickListeners needs the buttons found in
        // initViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_alarm_details);
        Log.i("oncreate", "oncreate");
        loadDevice();
        initViews();
        loadAlarmInfo();
        setClickListeners();
    }

    private void setClickListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a handled edit, a save tap sends nothing.
                if (changed) {
                    saveSettings();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmDetailsSettingActivity.this.finish();
            }
        });
    }

    /**
     * Joins codes with commas: the first code goes in bare and later ones follow a comma, e.g. 2
     * and then 10 give "2,10".
     */
    private void appendType(String type) {
        if (selectedTypes.length() > 0) {
            selectedTypes.append(",").append(type);
        } else {
            selectedTypes.append(type);
        }
    }

    /**
     * Fetches the device's alarm setting and, on success, sets the push box and every type box
     * while handleNextChange is false, so none of this counts as a user edit. A null response
     * leaves the boxes as they are, and a cancel shows a failure toast.
     */
    private void loadAlarmInfo() {
        AlarmQueryHelper.getInstance().getAlarmSetting(deviceId,
                new ProgressDialogListener(this) {
                    @Override
                    public void onCancel() {
                        super.onCancel();
                        showToastRes(R.string.fail_defense);
                    }

                    @Override
                    public void onSuccess(Object response) {
                        super.onSuccess(response);
                        if (response != null) {
                            // A null conversion is logged and ends the callback before
                            // handleNextChange is touched.
                            alarmInfo = TAlarmSetInfor.toTAlarmSetInfor((DevAlarmInfo) response);
                            if (alarmInfo == null) {
                                Logger.error("alarmInfo==null");
                                return;
                            }
                            // refreshPushCheck first ticks the push box if this phone appears in
                            // the notify slots; the lines below then set it again from
                            // iNotifyState.
                            handleNextChange = false;
                            refreshPushCheck();

                            int notifyState = alarmInfo.iNotifyState;
                            Logger.debug("notifyState" + notifyState);
                            handleNextChange = false;
                            // When LoginManager.isNotifyEnabled accepts the setting, only notify
                            // state 1 ticks push; otherwise push is off. pushState is set directly
                            // here because the handler skips this change.
                            if (LoginManager.isNotifyEnabled(alarmInfo)) {
                                if (notifyState == 1) {
                                    pushCheckBox.setChecked(true);
                                    pushState = 1;
                                } else {
                                    pushCheckBox.setChecked(false);
                                    pushState = 0;
                                }
                            } else {
                                pushCheckBox.setChecked(false);
                                pushState = 0;
                            }

                            if (alarmInfo.sAlarmTypeTable != null) {
                                // Every comma-separated code except 18 is recorded. Example: a
                                // table of "2,18,10" puts 2 and 10 into typeStates and
                                // selectedTypeList.
                                String[] array = alarmInfo.sAlarmTypeTable.split(",");
                                for (String string : array) {
                                    Logger.debug("array=" + string);
                                    if (!string.equals("18")) {
                                        typeStates.put(string, true);
                                        selectedTypeList.add(string);
                                    }
                                }
                                // Box i is ticked when typeCodes[i] was in the table. Continuing
                                // the example, motion (index 0, code 2) and cross (index 3, code
                                // 10) are ticked and the rest are cleared.
                                for (int i = 0; i < typeCheckBoxes.length; i++) {
                                    boolean ischeck = typeStates.get(typeCodes[i]) == null ? false : true;
                                    Logger.debug("i=" + i + ";ischeck=" + ischeck);
                                    // Cleared before each box so the handler skips that box's
                                    // change instead of adding its code a second time.
                                    handleNextChange = false;
                                    typeCheckBoxes[i].setChecked(ischeck);
                                }
                                // Synced here too, with the listener detached, so a full table
                                // ticks the all box without triggering setAllBoxes.
                                allCheckBox.setOnCheckedChangeListener(null);
                                allCheckBox.setChecked(isAllSelected());
                                allCheckBox.setOnCheckedChangeListener(allCheckListener);
                            }
                            // Restores normal handling once loading is done, so later taps count
                            // as edits.
                            handleNextChange = true;
                        }
                    }
                }, getApplicationContext()
        );
    }

    /**
     * 本机是否在设备的推送通知列表中.
     */
    protected void refreshPushCheck() {

        // Push counts as on only when one of the six notify slots has the phone-push type and its
        // parameter equals this phone's Android ID; with no alarmInfo the box is left alone.
        String androidId = CommonUtils.getAndroidId(getApplicationContext());
        if (alarmInfo != null) {
            if ((alarmInfo.iNotifyType_1 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && androidId.equals(alarmInfo.sNotifyParam_1))
                    || (alarmInfo.iNotifyType_2 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && androidId.equals(alarmInfo.sNotifyParam_2))
                    || (alarmInfo.iNotifyType_3 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && androidId.equals(alarmInfo.sNotifyParam_3))
                    || (alarmInfo.iNotifyType_4 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && androidId.equals(alarmInfo.sNotifyParam_4))
                    || (alarmInfo.iNotifyType_5 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && androidId.equals(alarmInfo.sNotifyParam_5))
                    || (alarmInfo.iNotifyType_6 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && androidId.equals(alarmInfo.sNotifyParam_6))) {
                pushCheckBox.setChecked(true);
            } else {
                pushCheckBox.setChecked(false);
            }
        }

    }

    /**
     * Rebuilds the code text from scratch on each save and sends it with the notify state. Codes
     * are sorted as strings, so "10" comes before "2": a list of 3, 10, 2 is sent as 10, 2, 3.
     */
    public void saveSettings() {
        selectedTypes.delete(0, selectedTypes.length());
        Collections.sort(selectedTypeList);

        for (String string : selectedTypeList) {
            appendType(string);
        }

        int notifyState = 2;
        if (1 == pushState) {
            notifyState = 1;
        }
        // The joined text is split back into ints. With nothing selected the text is empty, split
        // yields one empty string, and the array is left as a single 0 because empty entries are
        // skipped.
        String[] array = selectedTypes.toString().split(",");
        int[] type = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            if (!array[i].equals(""))
                type[i] = Integer.parseInt(array[i]);
        }
        // The outcome is reported only by a toast; changed stays true, so another save tap sends
        // again.
        AlarmQueryHelper.getInstance().setAlarmSetting(getApplicationContext(),
                deviceId, new ProgressDialogListener() {
                    @Override
                    public void onCancel() {
                        super.onCancel();
                        showToastRes(R.string.operation_fail);
                    }

                    @Override
                    public void onSuccess(Object response) {
                        super.onSuccess(response);
                        showToastRes(R.string.operation_success);
                    }
                }, type, device.getPlaynode(), notifyState
        );


    }

    /**
     * setChecked calls listeners only when a box's state changes, so boxes already in the wanted
     * state are not counted a second time.
     */
    private void setAllBoxes(boolean checked) {
        for (CheckBox checkBox : typeCheckBoxes) {
            checkBox.setChecked(checked);
        }
    }
}
