/*
 * Screen for adding a camera device by serial number or by IP address or host name and port, for
 * showing a stored device read-only, and for editing and saving it again. The right title button
 * drives the mode. In EDIT it validates the form, sends 0 to a progress handler and queries the
 * channel count on the app executor. The result goes to channelHandler, which adds the device,
 * reloads the list and switches to READONLY. In READONLY it switches to MODIFY, and in MODIFY
 * saveDevice hands the device to DeviceManager with a DeviceSaveCallback, whose ChannelTask
 * re-queries the count so channelHandler can update it before applyModifiedDevice refreshes the
 * preview map, the database and the name list. The stream choice travels as one code from 0 to 5,
 * the real-preview index times two plus the playback index, and outcomes are reported by sending 1
 * or -1 to the progress handler.
 */
package com.taltalia.eye.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.adapter.DialogItemAdapter;
import app.config.AppConfig;
import app.play.model.DeviceInfo;
import dispatch.CallbackHandler;
import listener.ui.ProgressDialogListener;
import db.DeviceDao;
import app.device.core.component.AppComponent;

import com.Player.Core.PlayerClient;
import com.Player.web.response.ResponseCommon;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.app.AndroidApplication;
import com.taltalia.eye.app.BaseActivity;
import com.taltalia.eye.fragment.DeviceManagementFragment;
import com.taltalia.eye.fragment.PreviewFragment;
import com.taltalia.eye.utils.ClickGuard;
import com.taltalia.eye.utils.DeviceManager;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.utils.MessageUtils;
import com.tvviewer.eye.R;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 添加设备
 */
public class AddDeviceActivity extends BaseActivity implements
        OnClickListener {
    private TextView devTypeView;
    private EditText nameEdit;
    EditText channelEdit;
    private TextView realPreviewView;
    private TextView playbackView;
    /**
     * View whose text the next pick in the selection menu replaces; onClick sets it just before
     * showSelectMenu, and the item listener in bindMenuList compares it with devTypeView,
     * realPreviewView and playbackView to decide which state the pick updates.
     */
    private TextView pendingMenuView;
    /**
     * Device being shown or edited. It is null for a new device until addDevice or loadAddedDevice
     * supply one, and it is replaced by the "device" or "selectDev" intent extras and by the
     * matching entry of a reloaded device list.
     */
    private DeviceInfo device;
    /**
     * Starts in EDIT for a new device; fillFromDevice moves a passed-in device to READONLY, the
     * right button moves READONLY to MODIFY, and a successful add or modification returns to
     * READONLY.
     */
    private Mode mode = Mode.EDIT;
    EditText serialEdit;
    EditText serverEdit;
    EditText serverPortEdit;
    EditText usernameEdit;
    EditText passwordEdit;
    private Button previewButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Receives the scanner's answer from startScanner; the request code is not checked, so an
        // OK result with extras writes its "result" string into the serial field, and an OK result
        // without extras changes nothing.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }
            String result = bundle.getString("result");
            serialEdit.setText(result);
        }
    }

    /**
     * EDIT adds a new device and hides the preview button, READONLY shows a saved device with its
     * fields disabled, and MODIFY re-enables the editable fields of a saved device; setMode
     * applies each of them.
     */
    public enum Mode {
        EDIT, READONLY, MODIFY
    }

    private Dialog menuDialog;
    /**
     * Index into devTypes; typeSerial and typeIp are the handled values, used both as the menu
     * position and as DeviceInfo.linktype.
     */
    private int selectedType = 0;
    /**
     * Stream code 0 to 5, which updateMenuTexts decodes into realPreviewIndex (code / 2) and
     * playbackIndex (code % 2); the default 2 gives real-preview entry 1 and playback entry 0.
     */
    private int selectedReal = 2;
    private String[] devTypes;
    private String originalName;
    private String[] realPreviewMenu;
    private String[] playbackMenu;

    @Override
    public void onClick(View v) {
        // Returns early when ClickGuard flags the click, so a flagged repeat tap opens no menu and
        // starts no save.
        if (ClickGuard.isFastClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.et_real:
                pendingMenuView = realPreviewView;
                showSelectMenu(getString(R.string.real_preview_menu), realPreviewMenu, realPreviewIndex);
                break;
            case R.id.et_playback:
                pendingMenuView = playbackView;
                showSelectMenu(getString(R.string.playback_menu), playbackMenu, playbackIndex);
                break;
            case R.id.et_devtype:
                pendingMenuView = devTypeView;
                showSelectMenu(getString(R.string.dev_type), devTypes, selectedType);
                break;
            // Right title button; its action depends on mode: validate and add in EDIT, unlock the
            // fields in READONLY, save in MODIFY.
            case R.id.iv_right:
                if (mode == Mode.EDIT) {
                    // The checks run in screen order and stop at the first empty required field
                    // with its own toast; the password may stay empty.
                    if (selectedType == typeSerial) {
                        if (isTextEmpty(nameEdit)) {
                            showToast(getString(R.string.input_device_name));
                            return;
                        }
                        if (isTextEmpty(serialEdit)) {
                            showToast(getString(R.string.input_serial));
                            return;
                        }
                        if (isTextEmpty(usernameEdit)) {
                            showToast(getString(R.string.input_username));
                            return;
                        }
                        CallbackHandler callback = new CallbackHandler(new ProgressDialogListener(this));
                        // Sends 0 to the progress handler before any background work; the later
                        // steps report their outcome on the same handler.
                        MessageUtils.send(callback, 0);
                        fetchSerialChannels(callback);
                    } else if (selectedType == typeIp) {
                        if (isTextEmpty(nameEdit)) {
                            showToast(getString(R.string.input_device_name));
                            return;
                        }
                        if (isTextEmpty(serverEdit) && selectedType == typeIp) {
                            showToast(getString(R.string.input_service_address));
                            return;
                        }
                        if (isTextEmpty(serverPortEdit)) {
                            showToast(getString(R.string.input_service_port));
                            return;
                        }
                        if (isTextEmpty(usernameEdit)) {
                            showToast(getString(R.string.input_username));
                            return;
                        }
                        if (!isIpAddress(getTextOf(serverEdit)) && !isDomainName(getTextOf(serverEdit))) {
                            showToast(getString(R.string.IP_DNSS_address_error));
                            return;
                        }
                        CallbackHandler callback = new CallbackHandler(new ProgressDialogListener(this));
                        MessageUtils.send(callback, 0);
                        fetchIpChannels(callback);
                    }
                } else if (mode == Mode.READONLY) {
                    // Only unlocks the fields; nothing is saved until the next tap in MODIFY.
                    setMode(Mode.MODIFY);
                } else if (mode == Mode.MODIFY) {
                    CallbackHandler callback = new CallbackHandler(new ProgressDialogListener(this));
                    MessageUtils.send(callback, 0);
                    saveDevice(callback);
                }
                break;
            case R.id.to_preview:
                // Preview needs a device, which exists only after one was passed in, picked
                // through "selectDev" or added.
                if (device != null) {
                    returnToPreview();
                }
                break;
            default:
                break;
        }
    }

    private void setChannelText(int channel) {
        Logger.debug("channels=" + channel);
        setTextOf(channelEdit, String.valueOf(channel));
    }

    private void setSelectedType(int selectedType) {
        this.selectedType = selectedType;
    }

    /**
     * Starts the scanner only through PermissionUtil's granted action for the camera permission.
     */
    private void scanQrCode() {
        com.velvelix.mvpart.util.PermissionUtil.requestCamera(this, new com.velvelix.mvpart.util.PermissionUtil.GrantedAction(this) {
            @Override
            public void run() {
                startScanner();
            }
        });
    }

    /**
     * Returns result code 100 with the device and a "preview" flag. Because streamAll is the
     * real-preview index times two plus the playback index, the switch sets the preview stream to
     * the real-preview part: codes 0 and 1 give 0, 2 and 3 give 1, 4 and 5 give 2, and any other
     * code leaves it unchanged.
     */
    private void returnToPreview() {
        Intent intent = new Intent();
        intent.putExtra("preview", true);
        switch (device.getStreamAll()) {
            case 0:
                device.setPreviewStream(0);
                break;
            case 1:
                device.setPreviewStream(0);
                break;
            case 2:
                device.setPreviewStream(1);
                break;
            case 3:
                device.setPreviewStream(1);
                break;
            case 4:
                device.setPreviewStream(2);
                break;
            case 5:
                device.setPreviewStream(2);
                break;
            default:
                break;
        }
        try {
            intent.putExtra("device", device);
            setResult(100, intent);
        } catch (ConcurrentModificationException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        }
        finish();
    }

    /**
     * Current picks in realPreviewMenu and playbackMenu; updateMenuTexts overwrites both from
     * selectedReal, and saveDevice and submitDevice fold them back into one stream code.
     */
    private int realPreviewIndex = 1;
    private int playbackIndex = 1;

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        devTypes = getResources().getStringArray(R.array.devType);
        getResources().getStringArray(R.array.chanelNum);
        realPreviewMenu = getResources().getStringArray(R.array.maliu);
        playbackMenu = getResources().getStringArray(R.array.maliu_playback);

        devTypeView = (TextView) findViewById(R.id.et_devtype);

        channelEdit = (EditText) findViewById(R.id.et_chanel);
        // The channel count is never typed: this field is disabled here, never passed to
        // enableView, and only filled from device data or channel queries.
        disableView(channelEdit);

        realPreviewView = (TextView) findViewById(R.id.et_real);
        playbackView = (TextView) findViewById(R.id.et_playback);
        TextView deviceType = (TextView) findViewById(R.id.tv_devtype);
        serverLabel = (TextView) findViewById(R.id.tv_server);
        serverPortLabel = (TextView) findViewById(R.id.tv_server_port);
        serialLabel = (TextView) findViewById(R.id.tv_serial);
        nameEdit = (EditText) findViewById(R.id.et_name);
        serverEdit = (EditText) findViewById(R.id.et_server);
        serverPortEdit = (EditText) findViewById(R.id.et_server_port);
        serialEdit = (EditText) findViewById(R.id.et_serial);
        ScrollView sv = (ScrollView) findViewById(R.id.sv);
        // A tap on the serial field's end icon starts the camera permission request and QR scan
        // instead of placing the cursor.
        serialEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The end icon exists only on an enabled field: disableView removes it, and
                    // enableView always gives the serial field the scan icon.
                    if (serialEdit.getCompoundDrawables()[2] != null) {
                        // 获得点击坐标
                        int touchX = (int) event.getX();
                        int touchY = (int) event.getY();
                        int bound = serialEdit.getCompoundDrawables()[2].getBounds()
                                .height();
                        // 获取到scanText控件 竖直居中方式摆放 显示的上下标签值
                        // 坐标需要应用界面上的坐标系进行过滤 控件右边的部分区域
                        int total = serialEdit.getHeight();
                        // Hit test for the end icon: x must fall between the inner edge of the
                        // right compound padding and the right padding, and y within a band of the
                        // icon's height centred vertically, e.g. field height 120 and icon height
                        // 48 give 36 < y < 84.
                        boolean mHorizontal = touchX > serialEdit.getWidth()
                                - serialEdit.getTotalPaddingRight()
                                && touchX < serialEdit.getWidth()
                                - serialEdit.getPaddingRight();
                        boolean mVertical = touchY > (total - bound) / 2
                                && touchY < (total - bound) / 2 + bound;
                        if (mHorizontal && mVertical) {
                            scanQrCode();
                            // Consuming the event keeps the EditText from handling this touch.
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        usernameEdit = (EditText) findViewById(R.id.et_uname);
        // New devices start with user name "admin" and an empty masked password; fillFromDevice
        // overwrites both for an existing device.
        usernameEdit.setText("admin");
        passwordEdit = (EditText) findViewById(R.id.et_pwd);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setText("");

        previewButton = (Button) findViewById(R.id.to_preview);
        previewButton.setOnClickListener(this);
        Intent intent = getIntent();
        // A passed "device" is shown read-only; without it the screen stays in EDIT for a new
        // device.
        if (intent != null && intent.getSerializableExtra("device") != null) {
            device = (DeviceInfo) intent.getSerializableExtra("device");
            if (device != null) {
                originalName = device.getDevicename();
                setTextOf(nameEdit, originalName);
                fillFromDevice();
                Logger.debug("add selectedType=" + selectedType);
            }
        }
    }

    /**
     * Trims only when the name starts or ends with a space, e.g. " cam 1 " becomes "cam 1"; an
     * all-space name shows the name prompt and comes back as "". Inner spaces are kept, and so is
     * edge whitespace when neither end is a plain space.
     */
    private String getDeviceName() {
        String devicenamestr = getTextOf(nameEdit);

        if (devicenamestr.startsWith(" ") || devicenamestr.endsWith(" ")) {
            devicenamestr = devicenamestr.trim();
            if (devicenamestr.length() == 0) {
                showToast(getString(R.string.input_device_name));
                devicenamestr = "";
            }
        }

        return devicenamestr;
    }

    /**
     * Device type codes, equal to positions in the devTypes menu and to DeviceInfo.linktype;
     * package-visible so ChannelTask can compare with them.
     */
    static final int typeSerial = 0;
    static final int typeIp = 1;

    private void bindListeners() {
        // 左侧按钮
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a saved device in MODIFY can carry unsaved edits; the original from the
                // intent is compared with the current form, and a difference asks before
                // discarding. Every way out of this handler sets result 300.
                if (AddDeviceActivity.this.mode == Mode.MODIFY
                        && getIntent() != null
                        && getIntent().getSerializableExtra("device") != null) {
                    DeviceInfo devInfo = (DeviceInfo) getIntent()
                            .getSerializableExtra("device");
                    // A cleared port is an unsaved change; otherwise buildDevice parses the
                    // port in IP mode.
                    if (selectedType == typeIp && isTextEmpty(serverPortEdit)
                            || DeviceInfo.isModify(devInfo, buildDevice(selectedType))) {
                        showDiscardDialog();
                    } else {
                        setResult(300);
                        finish();
                    }
                } else {
                    setResult(300);
                    finish();
                }
            }
        });

        // 右侧按钮
        rightButton.setOnClickListener(this);

        // 监听器
        devTypeView.setOnClickListener(this);
        realPreviewView.setOnClickListener(this);
        playbackView.setOnClickListener(this);
        Intent intent = getIntent();
        // A "selectDev" extra forces the IP type. This runs after initViews, so it overrides the
        // type fillFromDevice set, and updateMenuTexts then lets switchType apply the extra.
        if (intent != null && intent.getSerializableExtra("selectDev") != null) {
            selectedType = typeIp;
        }
        updateMenuTexts();
    }

    private boolean hasHostNameAddress() {
        if (device != null) {
            final String ipstr = device.address;
            final String[] arr = ipstr.split("\\.");
            Pattern pattern = Pattern
                    .compile("[0-9]*");
            for (int i = 0; i < arr.length; i++) {
                if (!pattern.matcher(arr[i]).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Request code 0; the scanner's answer comes back through onActivityResult.
     */
    private void startScanner() {
        startActivityForResult(new Intent(AddDeviceActivity.this, CaptureActivity.class), 0);
    }

    /**
     * Writes the type label and both stream labels, then applies the layout for the type. Codes 0
     * to 5 decode as realPreviewIndex = code / 2 and playbackIndex = code % 2 (code 3 gives 1 and
     * 1); any other code keeps the previous indices.
     */
    private void updateMenuTexts() {
        devTypeView.setText(devTypes[selectedType]);

        switch (selectedReal) {
            case 0:
                realPreviewIndex = 0;
                playbackIndex = 0;
                break;
            case 1:
                realPreviewIndex = 0;
                playbackIndex = 1;
                break;
            case 2:
                realPreviewIndex = 1;
                playbackIndex = 0;
                break;
            case 3:
                realPreviewIndex = 1;
                playbackIndex = 1;
                break;
            case 4:
                realPreviewIndex = 2;
                playbackIndex = 0;
                break;
            case 5:
                realPreviewIndex = 2;
                playbackIndex = 1;
                break;
            default:
                break;
        }
        realPreviewView.setText(realPreviewMenu[realPreviewIndex]);
        playbackView.setText(playbackMenu[playbackIndex]);

        if (selectedType == typeSerial) {
            switchType(typeSerial);
        } else if (selectedType == typeIp) {
            switchType(typeIp);
        }
    }

    /**
     * Asks before dropping unsaved edits. Confirming finishes with result 300, like an unchanged
     * back press, cancelling stays on the screen, and touches outside the dialog do not close it.
     */
    private void showDiscardDialog() {
        final Dialog dialog = new Dialog(this,
                R.style.MyDialog);
        View dialogView = LayoutInflater.from(this).inflate(
                R.layout.dialog_normal, null);
        TextView tv_content = (TextView) dialogView
                .findViewById(R.id.tv_content);
        Button btnCancel = (Button) dialogView
                .findViewById(R.id.negativeButton);
        Button btnOk = (Button) dialogView
                .findViewById(R.id.positiveButton);
        tv_content.setText(R.string.dev_ignore_save_prompt);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setResult(300);
                AddDeviceActivity.this.finish();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(dialogView);
        dialog.show();
    }

    public void enterReadOnly() {
        setMode(Mode.READONLY);
    }

    /**
     * Called whenever the serial type is shown, so the hidden server fields also cannot be edited.
     */
    public void disableServerFields() {
        disableView(serverEdit);
        disableView(serverPortEdit);
    }

    /**
     * Needs a non-null device. Serial devices show the app's configured server host and port
     * instead of stored values. setMode(READONLY) has to come before updateMenuTexts:
     * applyDomainLayout empties the address fields only in EDIT, so a host-name address filled
     * here survives.
     */
    public void fillFromDevice() {
        DeviceManager.getInstance().refreshDeviceInfo(device);
        previewButton.setVisibility(View.VISIBLE);

        setTextOf(usernameEdit, device.username);
        String pwd = device.pwd;
        if (TextUtils.isEmpty("")) {
            setTextOf(passwordEdit, pwd);
        } else {
            passwordEdit.setText(pwd);
        }
        setTextOf(channelEdit, device.channels + "");

        if (device.linktype == typeIp) {// IP直连设备
            setTextOf(serverEdit, device.address);
            setTextOf(serverPortEdit, device.port + "");
        } else if (device.linktype == typeSerial) {// 云视讯设备
            setTextOf(serverEdit, AppConfig.serverHost);
            setTextOf(serverPortEdit, "" + AppConfig.serverPort);
        }
        setTextOf(serialEdit, device.serial);

        // streamAll becomes selectedReal, so updateMenuTexts can decode the two stream picks from
        // it.
        selectedReal = device.streamAll;
        setChannelText(device.getChannels());
        setSelectedType(device.linktype);
        Logger.debug("linktype=" + device.linktype + "selectedType="
                + selectedType);

        setMode(Mode.READONLY);
        Logger.debug("selectedType=" + selectedType);
        updateMenuTexts();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance is closed at once rather than rebuilt.
        if (savedInstanceState != null) {
            finish();
            return;
        } else {
            setContentView(R.layout.activity_adddev);

            // 设置标题
            setTitleWithButtons(getString(R.string.add_dev), 7);
            // initViews must run first: bindListeners uses the views and menu arrays it loads, and
            // updateMenuTexts indexes devTypes.
            initViews();

            bindListeners();
        }
    }

    /**
     * IP layout with the host-name label. In EDIT it empties address and port; in the other modes
     * the filled values stay.
     */
    protected void applyDomainLayout() {
        devTypeView.setText(devTypes[1]);
        serverEdit.setVisibility(View.VISIBLE);
        serverPortEdit.setVisibility(View.VISIBLE);
        serverLabel.setVisibility(View.VISIBLE);
        serverPortLabel.setVisibility(View.VISIBLE);

        serialLabel.setVisibility(View.GONE);
        serialEdit.setVisibility(View.GONE);

        serverPortLabel.setText(getString(R.string.dev_port));
        serverLabel
                .setText(this.getString(R.string.device_domain));
        if (mode == Mode.EDIT) {
            serverEdit.setText("");
            serverPortEdit.setText("");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rejects a duplicate name with message 1 and no query. The trimmed serial is written back so
     * the field and the later reads in submitDevice agree. CameraGetDevChNum runs on the shared
     * executor and posts ADD_ONLINE_DEV with the count in arg1 and the progress handler in obj.
     */
    private void fetchSerialChannels(final Handler callback) {
        if (isNameTaken(getDeviceName())) {
            MessageUtils.send(callback, 1);
            return;
        }
        final PlayerClient client = AndroidApplication.getInstance().getPlayerClient();
        final String serial = getTextOf(serialEdit).trim();
        setTextOf(serialEdit, serial);
        AppComponent.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int num = client.CameraGetDevChNum(serial, getTextOf(usernameEdit), getTextOf(passwordEdit));
                Message msg = new Message();
                msg.what = ADD_ONLINE_DEV;
                msg.arg1 = num;
                msg.obj = callback;
                channelHandler.sendMessage(msg);
            }
        });
    }

    private List<DeviceInfo> mDeviceList = new ArrayList<>();
    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * may touch views; it collects the results of the background channel queries.
     */
    Handler channelHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ADD_ONLINE_DEV:
                    submitDevice(msg, typeSerial);
                    break;
                case ADD_IP_DEV:
                    submitDevice(msg, typeIp);
                    break;
                // arg1 is the re-queried count, arg2 the count shown when saving. A failed query
                // (0 or less) or an unchanged count skips the server update and only reloads the
                // list; e.g. arg1 16 and arg2 8 ask the server to change the count to 16.
                case MODIFY_CHANNEL_NUM:
                    final int num = msg.arg1;
                    final int edtNum = msg.arg2;
                    final Handler callback = (Handler) msg.obj;
                    if (num <= 0 || edtNum == num) {
                        reloadDevices(callback);
                        break;
                    }
                    // Only a response whose header code is 200 counts as success; it updates the
                    // channel field before reloading. Any other answer, including a missing
                    // response or header, toasts the failure and sends -1.
                    ClientCore.getInstance().modifyDevNum(String.valueOf(device.getPlaynode().node.dwNodeId),
                            device.getDeviceId(), num, new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    ResponseCommon res = (ResponseCommon) msg.obj;
                                    if (res != null && res.h != null) {
                                        if (res.h.e == 200) {
                                            channelEdit.setText(String.valueOf(num));
                                            reloadDevices(callback);
                                        } else {
                                            showToast(getString(R.string.modify_fail));
                                            MessageUtils.send(callback, -1);
                                        }
                                    } else {
                                        showToast(getString(R.string.modify_fail));
                                        MessageUtils.send(callback, -1);
                                    }
                                    super.handleMessage(msg);
                                }
                            });
                    break;
                default:
                    break;
            }
        }

    };
    /**
     * ChannelTask posts the re-queried channel count under this code too.
     */
    static final int MODIFY_CHANNEL_NUM = 0;
    private static final int ADD_ONLINE_DEV = 1;
    protected static final int ADD_IP_DEV = 2;
    private TextView serialLabel;
    private TextView serverLabel;
    private TextView serverPortLabel;

    @NonNull
    private DeviceInfo buildDevice(int type) {
        DeviceInfo dev = new DeviceInfo();
        dev.setDevicename(getTextOf(nameEdit));
        if (type == typeSerial) {
            dev.setSerial(getTextOf(serialEdit).trim());
        } else {
            dev.setIpAddress(getTextOf(serverEdit));
            dev.setPort(Integer.parseInt(getTextOf(serverPortEdit)));
        }
        dev.setUsername(getTextOf(usernameEdit));
        dev.setPwd(getTextOf(passwordEdit));
        return dev;
    }

    private boolean isIpAddress(String ip) {
        Pattern p = Pattern.compile("^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])((\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])){3}|(\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])){5})$");
        Matcher m = p.matcher(ip);
        if (!m.matches()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * setCompoundDrawables draws nothing for a drawable without bounds, so each drawable gets its
     * intrinsic size here.
     */
    public Drawable getBoundedDrawable(int drawableId) {
        Drawable draw = getResources().getDrawable(drawableId);
        draw.setBounds(0, 0, draw.getIntrinsicWidth(),
                draw.getIntrinsicHeight());
        return draw;
    }

    /**
     * Reloads the device list after a modification and hands it to applyModifiedDevice; a
     * cancelled load toasts the failure and sends -1.
     */
    private void reloadDevices(final Handler callback) {
        DeviceManager.getInstance().loadDeviceList(AddDeviceActivity.this, false, new ProgressDialogListener() {
            @Override
            public void onSuccess(Object o) {
                super.onSuccess(o);
                applyModifiedDevice((List<DeviceInfo>) o, callback);
            }

            @Override
            public void onCancel() {
                super.onCancel();
                showToast(getString(R.string.modify_fail));
                MessageUtils.send(callback, -1);
                Logger.error("\u8bbe\u5907\u4fee\u6539\u83b7\u53d6\u66f4\u65b0\u540e\u7684\u8bbe\u5907\u5217\u8868\u5931\u8d25");
            }
        });
    }

    /**
     * Exact, case-sensitive match against the shared name list. A hit also shows the
     * duplicate-name toast, so callers only send the outcome.
     */
    private boolean isNameTaken(String devicenamestr) {
        if (DeviceManagementFragment.deviceNameList.contains(devicenamestr)) {
            showToastRes(R.string.devicename_already_exist);
            return true;
        }
        return false;
    }

    /**
     * Same flow as fetchSerialChannels for an IP device, posting ADD_IP_DEV; unlike the serial
     * path, the address text is not trimmed.
     */
    private void fetchIpChannels(final Handler callback) {
        if (isNameTaken(getDeviceName())) {
            MessageUtils.send(callback, 1);
            return;
        }
        final PlayerClient client = AndroidApplication.getInstance().getPlayerClient();
        AppComponent.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                int num = client.CameraGetDevChNum(1009, getTextOf(serverEdit),
                        Integer.parseInt(getTextOf(serverPortEdit)),
                        getTextOf(usernameEdit), getTextOf(passwordEdit));
                Message msg = new Message();
                msg.what = ADD_IP_DEV;
                msg.arg1 = num;
                msg.obj = callback;
                channelHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Applies the mode's button icon and field states. READONLY disables every field. MODIFY
     * re-enables the name, the credentials, the stream pickers and only the fields of the current
     * type, leaving device type and channel count locked. EDIT changes no enabled state.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        switch (mode) {
            case EDIT:
                rightButton.setImageResource(R.drawable.selector_devadd_save);
                previewButton.setVisibility(View.GONE);
                break;
            case READONLY:
                rightButton.setImageResource(R.drawable.selector_file_edit);
                previewButton.setVisibility(View.VISIBLE);

                // 禁用
                disableView(devTypeView);
                disableView(nameEdit);
                disableView(serverEdit);
                disableView(serverPortEdit);
                disableView(serialEdit);
                disableView(usernameEdit);
                disableView(passwordEdit);
                disableView(channelEdit);
                disableView(realPreviewView);
                disableView(playbackView);
                break;
            case MODIFY:
                setTitleWithButtons(getString(R.string.modify_dev), 7);
                rightButton.setImageResource(R.drawable.selector_devadd_save);
                previewButton.setVisibility(View.GONE);
                enableView(nameEdit, R.drawable.deviceadd_btn_clear_n);
                if (selectedType == typeSerial) {
                    enableView(serialEdit, R.drawable.deviceadd_btn_clear_n);
                } else if (selectedType == typeIp) {
                    enableView(serverEdit, R.drawable.deviceadd_btn_clear_n);
                    enableView(serverPortEdit, R.drawable.deviceadd_btn_clear_n);
                }
                enableView(usernameEdit, R.drawable.deviceadd_btn_clear_n);
                enableView(passwordEdit, R.drawable.deviceadd_btn_clear_n);
                enableView(realPreviewView, R.drawable.icon_arrowlistright);
                enableView(playbackView, R.drawable.icon_arrowlistright);

                break;
        }
    }

    /**
     * Only reachable in MODIFY, which comes after fillFromDevice or loadAddedDevice. Both set
     * originalName first, so it is not null here.
     */
    private void saveDevice(Handler callback) {
        int typeValue = selectedType;

        final String devicenamestr = getTextOf(nameEdit);

        if (device == null) {
            device = new DeviceInfo();
        }
        device.setDevicename(devicenamestr);
        Logger.debug("device.devicename=" + device.devicename);
        device.username = getTextOf(usernameEdit);
        device.pwd = getTextOf(passwordEdit);

        // The stream code is the real-preview index times two plus the playback index, e.g. real 2
        // and playback 1 give 5; any other index pair leaves streamAll as it was.
        if (realPreviewIndex == 0 && playbackIndex == 0) {
            device.streamAll = 0;
        } else if (realPreviewIndex == 0 && playbackIndex == 1) {
            device.streamAll = 1;
        } else if (realPreviewIndex == 1 && playbackIndex == 0) {
            device.streamAll = 2;
        } else if (realPreviewIndex == 1 && playbackIndex == 1) {
            device.streamAll = 3;
        } else if (realPreviewIndex == 2 && playbackIndex == 0) {
            device.streamAll = 4;
        } else if (realPreviewIndex == 2 && playbackIndex == 1) {
            device.streamAll = 5;
        }

        Logger.debug("selectedReal=" + selectedReal);
        if (typeValue == typeSerial) {

            if (isTextEmpty(nameEdit)) {
                showToast(getString(R.string.input_device_name));
                MessageUtils.send(callback, -1);
                return;
            }
            if (isTextEmpty(serialEdit)) {
                showToast(getString(R.string.input_serial));
                MessageUtils.send(callback, -1);
                return;
            }
            if (isTextEmpty(usernameEdit)) {
                showToast(getString(R.string.input_username));
                MessageUtils.send(callback, -1);
                return;
            }

            // The trimmed serial is stored and shown, so the later ChannelTask query reads the
            // same text.
            device.serial = getTextOf(serialEdit).trim();
            setTextOf(serialEdit, device.serial);
        } else if (typeValue == typeIp) {
            if (isTextEmpty(nameEdit)) {
                showToast(getString(R.string.input_device_name));
                MessageUtils.send(callback, -1);
                return;
            }
            if (isTextEmpty(serverEdit)) {
                showToast(getString(R.string.input_service_address));
                MessageUtils.send(callback, -1);
                return;
            }
            if (isTextEmpty(serverPortEdit)) {
                showToast(getString(R.string.input_service_port));
                MessageUtils.send(callback, -1);
                return;
            }
            if (isTextEmpty(usernameEdit)) {
                showToast(getString(R.string.input_username));
                MessageUtils.send(callback, -1);
                return;
            }
            if (!isIpAddress(getTextOf(serverEdit)) && !isDomainName(getTextOf(serverEdit))) {
                showToast(getString(R.string.IP_DNSS_address_error));
                MessageUtils.send(callback, -1);
                return;
            }
            device.address = getTextOf(serverEdit);
            try {
                device.port = Integer.parseInt(getTextOf(serverPortEdit)) ;
            } catch (Exception e){
                e.printStackTrace();
                MessageUtils.send(callback, -1);
                return;
            }
        }
        // An unchanged name skips the duplicate check, because the name list already holds this
        // device's own name.
        if (!originalName.equals(devicenamestr) && isNameTaken(devicenamestr)) {
            MessageUtils.send(callback, -1);
            return;
        }

        final PlayerClient client = AndroidApplication.getInstance().getPlayerClient();

        DeviceManager.getInstance().addDeviceChannels(device, new DeviceSaveCallback(this, typeValue, client, callback), typeValue, getApplicationContext());
    }

    /**
     * 切换设备类型
     *
     * @param type
     */
    public void switchType(int type) {
        // Shows the fields for the type. typeSerial hides and disables the server fields. typeIp
        // uses the host-name layout when the current device's address has a non-numeric part, and
        // the IP layout otherwise. Outside the host-name branch, a "selectDev" extra replaces
        // device and fills the serial or the address and port, the user name and the channel
        // count.
        final Intent intent = getIntent();

        if (type == typeSerial) {

            serialLabel.setVisibility(View.VISIBLE);
            serialEdit.setVisibility(View.VISIBLE);
            disableServerFields();
            serverEdit.setVisibility(View.GONE);
            serverPortEdit.setVisibility(View.GONE);
            serverLabel.setVisibility(View.GONE);
            serverPortLabel.setVisibility(View.GONE);

            if (intent != null
                    && intent.getSerializableExtra("selectDev") != null) {
                device = (DeviceInfo) intent.getSerializableExtra("selectDev");
                serialEdit.setText(device.getSerial());
                usernameEdit.setText(device.getUsername());
                channelEdit.setText(String.valueOf(device.getChannels()));
                setChannelText(device.getChannels());
            }
        } else if (type == typeIp) {
            if (hasHostNameAddress()) {
                applyDomainLayout();
            } else {
                serverEdit.setVisibility(View.VISIBLE);
                serverPortEdit.setVisibility(View.VISIBLE);
                serverLabel.setVisibility(View.VISIBLE);
                serverPortLabel.setVisibility(View.VISIBLE);

                serialLabel.setVisibility(View.GONE);
                serialEdit.setVisibility(View.GONE);

                serverPortLabel.setText(getString(R.string.dev_port));
                serverLabel.setText(this
                        .getString(R.string.dev_address));

                if (intent != null
                        && intent.getSerializableExtra("selectDev") != null) {
                    device = (DeviceInfo) intent.getSerializableExtra("selectDev");
                    serverEdit.setText(device.getIpAddress());
                    serverPortEdit.setText(String.valueOf(device.getPort()));
                    usernameEdit.setText(device.getUsername());
                    channelEdit.setText(String.valueOf(device.getChannels()));
                    setChannelText(device.getChannels());
                }
            }
        }
    }

    /**
     * Disabling also removes the end icon, which hides the clear or scan button and turns off the
     * serial field's scan hit test.
     */
    public void disableView(TextView views) {
        views.setEnabled(false);
        setEndDrawable(views, null);
    }

    /**
     * The serial field always gets the scan icon, whatever drawableId says, and that icon is what
     * its touch listener detects; other fields get the given icon.
     */
    public void enableView(TextView view, int drawableId) {
        view.setEnabled(true);
        if (view == serialEdit) {
            setEndDrawable(view, getBoundedDrawable(R.drawable.deviceadd_btn_code_n));
        } else {
            setEndDrawable(view, getBoundedDrawable(drawableId));
        }
    }

    /**
     * getCompoundDrawables returns left, top, right and bottom; only the right slot is replaced.
     */
    public void setEndDrawable(TextView view, Drawable drawable) {
        view.setCompoundDrawables(view.getCompoundDrawables()[0],
                view.getCompoundDrawables()[1], drawable,
                view.getCompoundDrawables()[3]);
    }

    /**
     * After an add succeeds, reloads the list, takes the entry with the typed name as device,
     * records the name and enters READONLY. It also sets originalName, which saveDevice needs
     * later. A cancelled load shows the add-failed toast and sends -1.
     */
    public void loadAddedDevice(final Handler callback) {
        DeviceManager.getInstance().loadDeviceList(AddDeviceActivity.this, false, new ProgressDialogListener() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                List<DeviceInfo> list = ((List<DeviceInfo>) object);
                String name = getTextOf(nameEdit);
                for (DeviceInfo d : list) {
                    if (d.getDevicename().equals(name)) {
                        DeviceManager.getInstance().refreshDeviceInfo(d);
                        device = d;
                        break;
                    }
                }
                showToastRes(R.string.add_succeed);
                // Keeps the shared list current, so later duplicate checks include the new name.
                DeviceManagementFragment.deviceNameList.add(name);
                enterReadOnly();
                originalName = name;
                MessageUtils.send(callback, 1);
            }

            @Override
            public void onCancel() {
                super.onCancel();
                showToastRes(R.string.add_failed);
                MessageUtils.send(callback, -1);
            }
        });
    }

    /**
     * Matches the reloaded list by name and keeps the old device when nothing matches. Each entry
     * in PreviewFragment.devices whose device id equals a child of that device is swapped for the
     * refreshed child, skipping null ids on either side. The device is then saved to the database
     * before the name list and originalName follow the new name.
     */
    private void applyModifiedDevice(List<DeviceInfo> list, Handler callback) {
        String name = getTextOf(nameEdit);
        for (DeviceInfo d : list) {
            if (d.getDevicename().equals(name)) {
                DeviceManager.getInstance().refreshDeviceInfo(d);
                device = d;

                break;
            }
        }

        if (device == null) {
            return;
        }
        ArrayList<DeviceInfo> fromDBList = device.getChild();
        ConcurrentHashMap<Integer, DeviceInfo> oldMap = PreviewFragment.devices;
        // Replacing the values of existing keys while iterating a ConcurrentHashMap is allowed;
        // its iterator does not throw ConcurrentModificationException.
        for (Map.Entry<Integer, DeviceInfo> entry : oldMap.entrySet()) {
            DeviceInfo oldDevice = oldMap.get(entry.getKey());
            for (int i = 0; i < fromDBList.size(); i++) {
                DeviceInfo dev = fromDBList.get(i);
                if (dev.getDeviceId() == null || oldDevice.getDeviceId() == null) {
                    continue;
                }
                if (dev.getDeviceId().equals(oldDevice.getDeviceId())) {
                    DeviceManager.getInstance().refreshDeviceInfo(dev);
                    oldMap.put(entry.getKey(), dev);
                    break;
                }
            }
        }
        DeviceDao.getInstance(getApplicationContext()).saveDeviceAll(device);
        replaceDeviceName(originalName, device.getDevicename());
        originalName = device.getDevicename();
        MessageUtils.send(callback, 1);
        showToast(getString(R.string.modify_success));
        setMode(Mode.READONLY);

    }

    /**
     * Host name check: 3 to 255 characters in total, at least two dot-separated labels, each
     * starting with a letter or digit followed by up to 126 letters, digits or hyphens.
     * "cam.example.org" passes; "localhost" and "-cam.org" fail.
     */
    private boolean isDomainName(String url) {
        Pattern p = Pattern.compile("^(?=^.{3,255}$)[a-zA-Z0-9][-a-zA-Z0-9]{0,126}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,126})+$");
        Matcher m = p.matcher(url);
        if (!m.matches()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs on the main thread with a channel query result: arg1 is the count, obj the progress
     * handler. It settles the count, the stream code and the device fields, then adds the device,
     * and success continues in loadAddedDevice.
     */
    private void submitDevice(Message msg, final int type) {
        int num = msg.arg1;
        final Handler callback = (Handler) msg.obj;
        final String devname = getDeviceName();
        final String username = getTextOf(usernameEdit);
        final String pwd = getTextOf(passwordEdit);
        String chnl = getTextOf(channelEdit);
        // A positive queried count overrides the field. Otherwise the field's text is used; a new
        // device's field is empty, so a device that did not answer (unknown, or a wrong user or
        // password) is not added.
        if (num > 0) {
            chnl = String.valueOf(num);
        } else if (TextUtils.isEmpty(chnl)) {
            showToastRes(R.string.add_failed);
            MessageUtils.send(callback, -1);
            return;
        }

        final int realNum;

        // Same stream encoding as saveDevice, with 0 for any unexpected index pair.
        if (realPreviewIndex == 0 && playbackIndex == 0) {
            realNum = 0;
        } else if (realPreviewIndex == 0 && playbackIndex == 1) {
            realNum = 1;
        } else if (realPreviewIndex == 1 && playbackIndex == 0) {
            realNum = 2;
        } else if (realPreviewIndex == 1 && playbackIndex == 1) {
            realNum = 3;
        } else if (realPreviewIndex == 2 && playbackIndex == 0) {
            realNum = 4;
        } else if (realPreviewIndex == 2 && playbackIndex == 1) {
            realNum = 5;
        } else {
            realNum = 0;
        }

        final String chnlNum = chnl;
        // The chosen count goes into the field, which a later save reads back as the previous
        // count.
        channelEdit.setText(chnlNum);
        final DeviceInfo dev;
        if (type == typeSerial) {
            final String serial = getTextOf(serialEdit).trim();
            dev = new DeviceInfo(false, null, devname, serial, Integer.parseInt(chnlNum), username, pwd, realNum);

        } else {
            final String address = getTextOf(serverEdit);
            final String portStr = getTextOf(serverPortEdit);
            final int port;
            try {
                port = Integer.parseInt(portStr);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            dev = new DeviceInfo(false, null, devname, address, port, 1009, Integer.parseInt(chnlNum), username, pwd, realNum);
        }
        DeviceManager.getInstance().addDevice(dev, new ProgressDialogListener() {

            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                if (object != null) {
                    // Keeps the returned device if there is one; loadAddedDevice may still replace
                    // it with the list entry of the same name.
                    device = (DeviceInfo) object;
                }
                loadAddedDevice(callback);
            }

            @Override
            public void onCancel() {
                super.onCancel();
                showToastRes(R.string.add_failed);
                MessageUtils.send(callback, -1);
            }
        }, getApplicationContext(), type);
    }

    /**
     * Renames every list entry equal to the old name; with no match the list stays unchanged.
     */
    private void replaceDeviceName(String originalName, String devicenamestr) {
        for (int i = 0; i < DeviceManagementFragment.deviceNameList.size(); i++) {
            if (DeviceManagementFragment.deviceNameList.get(i).equals(originalName)) {
                DeviceManagementFragment.deviceNameList.set(i, devicenamestr);
            }
        }
    }

    /**
     * 显示弹出菜单
     *
     * @param title
     * @param menu
     * @param selectedIndex
     */
    public void showSelectMenu(String title, String[] menu, int selectedIndex) {
        LinearLayout dialogContentView = (LinearLayout) getInflater().inflate(
                R.layout.adddev_dialog, null);
        TextView cancelView = (TextView) dialogContentView
                .findViewById(R.id.tv_adddev);
        TextView titleView = (TextView) dialogContentView
                .findViewById(R.id.tv_dialog_title);
        titleView.setText(title);
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
            }
        });

        ListView dlv = (ListView) dialogContentView
                .findViewById(R.id.lv_adddev);
        bindMenuList(dlv, menu, selectedIndex);
        menuDialog = new Dialog(this, R.style.CustomDialogTheme);
        menuDialog.setContentView(dialogContentView);
        Window mWindow = menuDialog.getWindow();
        mWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;// 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mWindow.setAttributes(lp);
        menuDialog.show();
    }

    /**
     * On a pick the adapter highlight moves, the dialog closes and the text goes into
     * pendingMenuView. That view then decides whether the position sets the device type or one of
     * the stream indices.
     */
    public void bindMenuList(ListView dlv, String[] menu, int selectedIndex) {
        final DialogItemAdapter adapter = new DialogItemAdapter(this, menu,
                selectedIndex);
        dlv.setAdapter(adapter);
        dlv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                adapter.selectedIndex = position;
                adapter.notifyDataSetChanged();
                menuDialog.dismiss();
                pendingMenuView.setText(adapter.getItem(position));
                if (pendingMenuView == devTypeView) {
                    selectedType = position;
                    if (position == typeSerial) {
                        switchType(typeSerial);
                        disableServerFields();
                    } else if (position == typeIp) {

                        // Choosing IP enables the server fields and prefills the device's address
                        // (or nothing) and the app's local port. switchType then shows them, and
                        // in EDIT its host-name layout empties both again.
                        enableView(serverEdit, R.drawable.deviceadd_btn_clear_n);
                        enableView(serverPortEdit, R.drawable.deviceadd_btn_clear_n);

                        if (device == null) {
                            serverEdit.setText("");
                        } else {
                            serverEdit.setText(device.address);
                        }
                        serverPortEdit.setText("" + AppConfig.localPort);

                        switchType(typeIp);
                    }
                } else if (pendingMenuView == realPreviewView) {
                    // Stream picks only change the index here; saveDevice or submitDevice combine
                    // both indices into one code at the next save.
                    realPreviewIndex = position;
                } else if (pendingMenuView == playbackView) {
                    playbackIndex = position;
                }
            }
        });
    }
}
