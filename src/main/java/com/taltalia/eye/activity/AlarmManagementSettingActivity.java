/*
 * Shows the user's devices as expandable groups, each holding its child devices, and opens
 * AlarmDetailsSettingActivity for a tapped child. onCreate starts a load through DeviceManager and
 * registers a receiver for AppConfig.deviceLoadAction. Both the load callback and the broadcast
 * call applyDataChange, which rebuilds the tree from DeviceCache.devices and attaches the adapter
 * again. Opening a group closes the others, and group taps are filtered by connection mode.
 */
package com.taltalia.eye.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import app.adapter.AlarmExpandableAdapter;
import app.config.AppConfig;
import db.DeviceDao;
import app.play.core.exception.DeviceException;
import listener.ui.ProgressDialogListener;
import app.play.model.CheckableDevice;
import app.play.model.DeviceFolder;
import app.play.model.DeviceInfo;
import app.play.model.LoginRequest;
import app.play.model.PlayNode;
import app.play.model.TreeNode;

import com.taltalia.eye.app.BaseActivity;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.DeviceCache;
import com.taltalia.eye.utils.DeviceManager;
import com.taltalia.eye.utils.Logger;
import com.tvviewer.eye.R;

import java.util.ArrayList;
import java.util.List;

public class AlarmManagementSettingActivity extends BaseActivity implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener
        , ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupClickListener {
    private ExpandableListView deviceList;
    private AlarmExpandableAdapter adapter;

    /**
     * Both are passed to getChildDevices for every device and are not assigned anywhere else in
     * this class.
     */
    private LoginRequest alarmGroup = null;
    private DeviceInfo currentDevice = null;

    /**
     * Top-level devices, read from DeviceCache.devices on each rebuild.
     */
    private List<DeviceInfo> devices = null;
    /**
     * Groups handed to the adapter; buildData clears and refills this list.
     */
    private List<TreeNode> deviceGroups = new ArrayList<>();

    private List<DeviceFolder> groupList;

    /**接收广播*/
    private LoadDeviceReceiver receiver;
    private boolean receiverRegistered = false;
    /**
     * Folder groups built next to deviceGroups; only deviceGroups is given to the adapter.
     */
    private List<TreeNode> extraGroups = new ArrayList<>();

    /**
     * Starts a device load with a progress dialog; on success the list is rebuilt and attached
     * again through applyDataChange.
     */
    private void loadDevices() {
        DeviceManager.getInstance().loadDevices(new ProgressDialogListener(this) {
            @Override
            public void onCancel() {
                super.onCancel();
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(Object response) {
                super.onSuccess(response);
                applyDataChange();
            }
        }, getApplicationContext(), true);
    }

    /**
     * The adapter is created here but set on the list only in applyDataChange, so the list stays
     * empty until the first load succeeds or a load broadcast arrives.
     */
    private void initViews() {
        setTitleWithButtons(getString(R.string.alarm_settings), 5);
        deviceList = (ExpandableListView) findViewById(R.id.device_list);

        adapter = new AlarmExpandableAdapter(this, 20);
        deviceList.setOnChildClickListener(this);
        deviceList.setOnGroupClickListener(this);

        deviceList.setOnGroupCollapseListener(this);
        deviceList.setOnGroupExpandListener(this);
    }

    /**
     * Its activity field must be set before it is registered, because onReceive calls straight
     * into it.
     */
    public class LoadDeviceReceiver extends BroadcastReceiver {
        AlarmManagementSettingActivity activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("BroadcastReceiver onReceive");
            activity.applyDataChange();
        }
    }

    /**
     * Rebuilds the groups first and then sets the adapter again so the list picks up the new data.
     */
    public void applyDataChange() {
        Logger.debug("applyDataChange");
        buildData();
        deviceList.setAdapter(adapter);
    }

    public void buildData() {
        groupList = DeviceDao.getInstance(getApplicationContext()).listFolders();
        devices = DeviceCache.devices;
        deviceGroups.clear();

        int i, j;
        // Each device becomes a group holding its child devices, each wrapped in a CheckableDevice
        // linked back to the group. If getChildDevices returns null, continue skips the add and
        // that device gets no group; if it throws DeviceException, the group is still added with
        // any children added so far.
        for (i = 0; i < devices.size(); i++) {
            TreeNode groupData = new TreeNode(devices.get(i),
                    devices.get(i).getDevicename());
            try {
                DeviceInfo nsDev = devices.get(i);
                List<DeviceInfo> childDevs = DeviceManager.getInstance().getChildDevices(
                        nsDev, alarmGroup, currentDevice, new ProgressDialogListener()
                );
                if (null == childDevs) {
                    continue;
                }
                for (j = 0; j < childDevs.size(); j++) {
                    DeviceInfo playerDevice = childDevs.get(j);
                    CheckableDevice cdev = new CheckableDevice(playerDevice);
                    cdev.addParent(groupData);
                    groupData.addChild(cdev);
                }
            } catch (DeviceException e) {
                e.printStackTrace();
            }
            deviceGroups.add(groupData);
        }

        extraGroups.clear();
        List<String> createdGroupNames = new ArrayList<>();
        // A folder yields a group only when the signed-in user has at least one device in it; such
        // groups hold no device and go only into extraGroups.
        for (i = 0; i < groupList.size(); i++) {
            DeviceFolder group = groupList.get(i);
            String groupName = group.getName();

            String userName = AppSettings.getInstance(getApplicationContext()).getUsername();
            List<DeviceInfo> grouppedDevices = DeviceDao.getInstance(getApplicationContext()).queryDevices(userName, groupName);
            if (!grouppedDevices.isEmpty()) {
                TreeNode groupData = new TreeNode(null, groupName);
                extraGroups.add(groupData);
                createdGroupNames.add(group.getName());
            }
        }

        adapter.setGroups(deviceGroups);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Hands the child's DeviceInfo to the details screen under the "device" key that its
        // loadDevice reads.
        DeviceInfo device = adapter.getChild(groupPosition, childPosition).getDevice();
        Intent i = new Intent(this, AlarmDetailsSettingActivity.class);
        i.putExtra("device", device);
        startActivity(i);
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_alarm_setting);
        initViews();
        loadDevices();
        // Redraws the list when LoadDeviceService has loaded the devices again.
        receiver = new LoadDeviceReceiver();
        receiver.activity = this;
        // From Android 13 on, the receiver is registered as not exported, so broadcasts of this
        // action from other apps are not delivered to it.
        IntentFilter filter = new IntentFilter(AppConfig.deviceLoadAction);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
        receiverRegistered = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag stops unregisterReceiver from running for a receiver that is not registered,
        // which would throw.
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true consumes the click, so the group does not expand. Only connection mode 2
        // returns false and lets it open; mode 0 also shows the unsupported toast, and other modes
        // or a device with no play node stay closed.
        DeviceInfo device = adapter.getGroup(groupPosition).getDevice();
        PlayNode playnode = device.getPlaynode();
        boolean ret = true;
        if (playnode != null) {
            switch (device.getPlaynode().node.iConnMode) {
                case 0:
                    this.showToastRes(R.string.alarm_IPDevice_unsupported);
                    break;
                case 2:
                    ret = false;
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            if (groupPosition != i) {// 关闭其他分组
                deviceList.collapseGroup(i);
            }
        }
    }
}
