/*
 * Shows the alarm list in a sticky-header list inside a pull-to-refresh view and lets the user
 * filter, open and delete alarms. Every query goes through loadAlarms, whose listener callbacks
 * clear or replace alarmList, hand it to the adapter and end the refresh through stopRefresh.
 * allLoaded and fromChannelSelect are the shared flags those callbacks update. A search starts
 * SelectChannelActivity, and its result narrows the next query to one device and time range. An
 * adapter selection calls onEntry, which opens a dialog leading to preview or playback after the
 * alarm's device is resolved by name through DeviceCache and the session map.
 */
package com.taltalia.eye.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapter.AlarmListAdapter;
import app.config.AppConfig;
import app.config.ViewMode;
import app.play.core.event.AlarmPushEvent;
import app.play.core.exception.DataException;
import app.play.listener.KeyValueListener;
import app.play.model.AlarmInfo;
import app.play.model.AlarmRecord;
import app.play.model.DeviceInfo;
import app.play.model.EditMode;
import db.DeviceDao;
import listener.ui.ProgressDialogListener;

import com.Player.Source.Date_Time;
import com.taltalia.eye.activity.AlarmManagementSettingActivity;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.activity.SelectChannelActivity;
import com.taltalia.eye.app.AndroidApplication;
import com.taltalia.eye.app.BaseFrg;
import com.taltalia.eye.utils.AlarmQueryHelper;
import com.taltalia.eye.utils.DeviceCache;
import com.taltalia.eye.utils.DeviceManager;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.widget.XRefreshView.XRefreshView;
import com.taltalia.eye.widget.stickyListHeaders.StickyListHeadersListView;
import com.tvviewer.eye.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AlarmFragment extends BaseFrg implements View.OnClickListener, KeyValueListener, MainActivity.ContentShowCompletedListener {

    private StickyListHeadersListView alarmListView;

    private AlarmListAdapter adapter;

    /**
     * Backing list for the adapter and for long-press lookups; the load callbacks swap this
     * reference for each received list, so every new list is passed to the adapter through
     * setAlarms.
     */
    private List<AlarmRecord> alarmList = new ArrayList<AlarmRecord>();

    private XRefreshView refreshView;

    private ImageView settingView;

    private ImageView searchView;

    private MainActivity mainActivity;

    private View rootView;

    /**
     * Created by resetDateTime with hour, minute and second at zero, and set to null in
     * onDestroyView.
     */
    public Date_Time dateTime;

    public EditMode queryType;

    /**
     * Set false by loadAlarms and onProgress and true by onSuccess; read only by the load-more
     * bottom check.
     */
    private boolean allLoaded = false;

    /**
     * Request code that ties onActivityResult back to the SelectChannelActivity launch in
     * openChannelSelector.
     */
    private int channelSelectRequestCode = 202;

    /**
     * True while a query started from the channel picker is pending; stopRefresh consumes it once
     * instead of stopping and resetting the refresh view.
     */
    private boolean fromChannelSelect = false;
    /**
     * Alarms queued for deletion; a long-press clears it and stores one record under key 0, and
     * deleteSelectedAlarms passes the whole set to the helper and then to the adapter.
     */
    private SparseArray<AlarmRecord> selectedAlarms = new SparseArray<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_alarm, null);
        mainActivity = (MainActivity) getActivity();

        setupTitleBar(rootView, getString(R.string.alarmmanager_menu), 14);
        // Must be set before initViews, because the adapter takes queryType when it is
        // constructed.
        queryType = EditMode.Normal;
        initViews();
        resetDateTime();
        mainActivity.setOnContentShowCompletedListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the date set up in onCreateView; a new one is made when the view is created again.
        dateTime = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing are forwarded to onPause and onResume, and each reshow reloads all
        // alarms with an empty device id and no time range, the same query as pull-to-refresh.
        if (hidden){
            onPause();
        }else {
            loadAlarms("", null, null, 0);
            onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Deletion runs through AlarmQueryHelper; only onSuccess is overridden, so the same records
     * leave the adapter just after a successful delete and the list is unchanged otherwise.
     */
    private void deleteSelectedAlarms() {
        AlarmQueryHelper.getInstance().deleteAlarms(selectedAlarms, new ProgressDialogListener(getActivity()) {
            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                adapter.removeAlarms(selectedAlarms);
            }
        });
    }

    /**
     * Deletes every alarm through the helper; a cancel reports failure by toast, while success
     * empties the adapter and reports it.
     */
    private void deleteAllAlarms() {
        AlarmQueryHelper.getInstance().deleteAllAlarms(getActivity(), new ProgressDialogListener() {
            @Override
            public void onCancel() {
                super.onCancel();
                showToast(getString(R.string.delete_failed));
            }

            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                adapter.clearAll();
                showToast(getString(R.string.delete_succeed));
            }
        });
    }

    /**
     * Looks up the views and wires click, long-press, scroll and refresh listeners; menuIcon and
     * deleteAllIcon are inherited fields.
     */
    private void initViews() {
        refreshView = (XRefreshView) rootView.findViewById(R.id.out_refreshview);
        menuIcon.setOnClickListener(this);
        deleteAllIcon.setOnClickListener(this);
        alarmListView = (StickyListHeadersListView) rootView.findViewById(R.id.lv_alarm);
        settingView = (ImageView) rootView.findViewById(R.id.iv_alarm_setting);
        settingView.setOnClickListener(this);
        searchView = (ImageView) rootView.findViewById(R.id.iv_search);
        searchView.setOnClickListener(this);
        // The adapter holds alarmList and queryType and reports selections to onEntry through this
        // fragment.
        adapter = new AlarmListAdapter(getActivity(), alarmList, queryType);
        adapter.setOnItemSelectorListener(this);
        alarmListView.setAdapter(adapter);
        alarmListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // A long-press selects exactly one alarm: the set is emptied and the pressed
                // record stored under key 0, and deletion waits for the dialog's OK.
                selectedAlarms.clear();
                selectedAlarms.put(0, alarmList.get(position));
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.resure_delete))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteSelectedAlarms();
                            }
                        }).setNegativeButton(getString(R.string.cancel), null).create().show();
                return true;
            }
        });
        alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceInfo deviceInfo = new DeviceInfo();
                // The tapped alarm's device is found by name; when its id is missing from the
                // session map nothing happens, otherwise the alarm id is stored in DeviceDao the
                // first time and the list is redrawn.
                AlarmRecord alarm = adapter.getItem(position);
                String name = alarm.getDev_name();
                String deviceId = findDeviceIdByName(name);
                deviceInfo.setDeviceId(deviceId);
                if (!AndroidApplication.sessionMap.containsKey(deviceId)) {
                    return;
                }
                deviceInfo.setDevicename(name);
                DeviceInfo device = AndroidApplication.sessionMap.get(deviceId);
                if (DeviceDao.getInstance(getActivity()).findAlarm(alarm.getAlarm_id()) == null) {
                    DeviceDao.getInstance(getActivity()).addAlarm(alarm.getAlarm_id());
                    adapter.notifyDataSetChanged();

                }
            }
        });

        // Pull-up loading is off, and the last refresh time is restored from AppConfig.lastTime,
        // which stopRefresh updates.
        refreshView.setPullLoadEnable(false);
        refreshView.restoreLastRefreshTime(AppConfig.lastTime);
        refreshView.setAutoRefresh(true);
        refreshView.setOnTopRefreshTime(new com.taltalia.eye.widget.XRefreshView.PullChecks.OnTopRefreshTime() {
            @Override
            public boolean isTop() {
                // Pull-to-refresh is allowed only while the first row is at the top of the list.
                return alarmListView.getFirstVisiblePosition() == 0;
            }
        });
        refreshView.setOnBottomLoadMoreTime(new com.taltalia.eye.widget.XRefreshView.PullChecks.OnBottomLoadMoreTime() {
            @Override
            public boolean isBottom() {
                // This allows load-more only on the last row. Once onSuccess has set allLoaded, it
                // stays disabled until the next loadAlarms or onProgress.
                return allLoaded ? false : alarmListView.getLastVisiblePosition() == totalItemCount - 1;
            }
        });
        alarmListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Stores the total count for the load-more check.
                AlarmFragment.this.totalItemCount = totalItemCount;
            }
        });
        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onLoadMore() {
                // Waits 2 * 1000 = 2000 ms before calling refreshView.stopLoadMore().
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        refreshView.stopLoadMore();
                    }
                }, 2 * 1000);
            }

            @Override
            public void onRefresh() {
                // Pull-to-refresh always queries all devices with no time range, so any channel
                // filter from a search is dropped.
                loadAlarms("", null, null, 0);
            }
        });

        // Replaces the listener set to this fragment earlier in initViews, so a tap opens a
        // confirmation dialog and deleteAllAlarms runs only on OK.
        deleteAllIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.resure_delete_all))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteAllAlarms();
                            }
                        }).setNegativeButton(getString(R.string.cancel), null).create().show();
            }
        });
    }

    /**
     * Opens the channel picker in single-choice mode flagged as coming from alarms; its result
     * returns through onActivityResult under channelSelectRequestCode.
     */
    private void openChannelSelector() {
        Intent intent = new Intent(getActivity(), SelectChannelActivity.class);
        intent.putExtra("choiceMode", ViewMode.SINGLE);
        intent.putExtra("isFromAlarm",true);
        startActivityForResult(intent, channelSelectRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == channelSelectRequestCode) {
            // With no result intent nothing is queried and the list stays as it is.
            if (data != null) {
                // Set before the query so the next stopRefresh call clears this flag instead of
                // stopping and resetting the refresh view, which is reset directly just below.
                fromChannelSelect = true;
                int fileType = data.getIntExtra("fileType", 0);
                String startTime = data.getStringExtra("startTime");
                String endTime = data.getStringExtra("endTime");
                List<DeviceInfo> retList = (List<DeviceInfo>) data.getSerializableExtra("selectedDevices");
                // Only the first selected device is used, matching the single-choice mode
                // requested in openChannelSelector.
                DeviceInfo device = retList.get(0);
                refreshView.resetRefresh();
                loadAlarms(device.getDeviceId(), startTime, endTime, fileType);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only menu, setting and search clicks are handled here; deleteAllIcon has its own
        // listener.
        if (v == menuIcon) {
            mainActivity.toggleMenu();
        } else if (v == settingView) {
            startActivity(new Intent(getActivity(), AlarmManagementSettingActivity.class));
        } else if (v == searchView) {
            openChannelSelector();
        }
    }

    /**
     * Builds a Date_Time with hour, minute and second set to zero and its other fields left as
     * constructed.
     */
    private void resetDateTime() {
        dateTime = new Date_Time();
        dateTime.hour = 0;
        dateTime.minute = 0;
        dateTime.second = 0;
    }

    /**
     * Passes a one-device list under "devicelist". Unlike playback, it also sets
     * AppConfig.previewFromList before showing the fragment.
     */
    public void openPreview(AlarmRecord record) {
        if (mainActivity == null)
            mainActivity = (MainActivity) getActivity();
        List<DeviceInfo> videoList = new ArrayList<DeviceInfo>();
        DeviceInfo deviceInfo = getDeviceOfAlarm(record);
        videoList.add(deviceInfo);
        PreviewFragment previewFragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putSerializable("devicelist", (Serializable) videoList);
        previewFragment.setArguments(args);
        AppConfig.previewFromList = true;
        mainActivity.showPreviewFragment(previewFragment);
    }

    public void openPlayback(AlarmRecord record) {
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        List<DeviceInfo> videoList = new ArrayList<DeviceInfo>();
        DeviceInfo deviceInfo = getDeviceOfAlarm(record);
        videoList.add(deviceInfo);
        PlaybackFragment playbackFragment = new PlaybackFragment();
        Bundle args = new Bundle();
        args.putSerializable("devicelist", (Serializable) videoList);
        args.putSerializable("messageInfo", record);
        playbackFragment.setArguments(args);
        mainActivity.showPlaybackFragment(playbackFragment);
    }

    /**
     * Resolves the record's device by name and returns its session-map entry refreshed through
     * DeviceManager, or null when the id is not in the map; the alarm id is also stored in
     * DeviceDao the first time and the list is redrawn.
     */
    public DeviceInfo getDeviceOfAlarm(AlarmRecord record) {
        DeviceInfo deviceInfo = new DeviceInfo();
        String name = record.getDev_name();
        String deviceId = findDeviceIdByName(name);
        if (!AndroidApplication.sessionMap.containsKey(deviceId)) {
            return null;
        }
        deviceInfo = AndroidApplication.sessionMap.get(deviceId);
        DeviceManager.getInstance().refreshDeviceInfo(deviceInfo);
        if (DeviceDao.getInstance(getActivity()).findAlarm(record.getAlarm_id()) == null) {
            DeviceDao.getInstance(getActivity()).addAlarm(record.getAlarm_id());
            adapter.notifyDataSetChanged();
        }
        return deviceInfo;
    }

    /**
     * Scans each cached parent device's children in order and returns the id of the first child
     * whose name equals the given name, so duplicate names resolve to the earliest match; a parent
     * whose child lookup throws DataException or returns null is skipped, and null is returned
     * when nothing matches.
     */
    public String findDeviceIdByName(String name) {
        for (DeviceInfo parent : DeviceCache.devices) {
            List<DeviceInfo> childs = null;
            try {
                childs = DeviceManager.getInstance().getChildDevices(parent, null, null,
                        new ProgressDialogListener());
            } catch (DataException e) {
                e.printStackTrace();
            }
            if (childs == null)
                continue;
            for (DeviceInfo child : childs) {
                if (name.equals(child.getDevicename())) {
                    return child.getDeviceId();
                }
            }
        }
        return null;
    }

    /**
     * Current alarm-type dialog; the button listeners read this field when clicked, so it only
     * needs to be assigned before show, which showAlarmTypeDialog does after binding.
     */
    Dialog typeDialog;

    /**
     * Inflates the dialog layout, binds it to the record, and sizes the window to three quarters
     * of the display width and a third of its height; with a 1080 by 1920 display that is 810 by
     * 640.
     */
    public void showAlarmTypeDialog(String alarmType, AlarmRecord record) {
        LinearLayout alarmTypeView = (LinearLayout) getInflater().inflate(R.layout.alarminfo_select_type_dialog, null);
        bindAlarmTypeDialog(alarmTypeView, record, alarmType);
        typeDialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        typeDialog.setContentView(alarmTypeView);
        Window dialogWindow = typeDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = AppConfig.displayWidth * 3 / 4;
        p.height = AppConfig.displayHeight / 3;
        dialogWindow.setAttributes(p);
        typeDialog.show();
    }

    @Override
    public void onEntry(String key, Object value) {
        showAlarmTypeDialog(key, (AlarmRecord) value);
    }

    /**
     * Fills the title and the device-and-type line, e.g. a device named Door with type Motion
     * shows "Door [Motion]", and routes the buttons: preview opens directly, playback first goes
     * through the storage permission helper, and every button dismisses typeDialog first.
     */
    public void bindAlarmTypeDialog(View alarmTypeView, final AlarmRecord record, String alarmType) {
        TextView tvAlarmTitle = (TextView) alarmTypeView.findViewById(R.id.tv_dialog_alarm_title);
        tvAlarmTitle.setText(getString(R.string.alarmmanager_menu));
        TextView tvAlarmInfo = (TextView) alarmTypeView.findViewById(R.id.tv_dialog_alarmInfo);
        TextView tvAlarmPreviewFrg = (TextView) alarmTypeView.findViewById(R.id.tv_dialog_alarm_previewFrg);
        TextView tvAlarmPlayBackFrg = (TextView) alarmTypeView.findViewById(R.id.tv_dialog_alarm_playBackFrg);
        TextView tvAlarmCancel = (TextView) alarmTypeView.findViewById(R.id.tv_dialog_alarm_cancel);
        tvAlarmInfo.setText(record.getDev_name() + " [" + alarmType + "]");
        tvAlarmPreviewFrg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                typeDialog.dismiss();
                openPreview(record);
            }
        });
        tvAlarmPlayBackFrg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                typeDialog.dismiss();
                // openPlayback runs only when the helper calls back run(); otherwise the dialog just
                // closes.
                com.velvelix.mvpart.util.PermissionUtil.requestStorage(getActivity(), new com.velvelix.mvpart.util.PermissionUtil.GrantedAction(getActivity()) {
                    @Override
                    public void run() {
                        openPlayback(record);
                    }
                });
            }
        });
        tvAlarmCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                typeDialog.dismiss();
            }
        });
    }

    /**
     * Starts an alarm query through AlarmQueryHelper; the result arrives through the listener
     * callbacks below, which clear or replace alarmList, refresh the adapter and call stopRefresh.
     */
    private void loadAlarms(String deviceId, String startTime, String endTime, int fileType) {
        allLoaded = false;
        AlarmInfo info = new AlarmInfo(deviceId, startTime, endTime, fileType);
        Logger.info("getAlarmInfo");
        AlarmQueryHelper.getInstance().queryAlarmList(info, new ProgressDialogListener() {
            @Override
            public void onCancel() {
                super.onCancel();
                // getString throws once the fragment is detached from its activity, so the toast
                // is guarded and the list is still cleared.
                try {
                    showToast(getString(R.string.nodataerro));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A cancelled query leaves an empty list and no selections in the adapter.
                alarmList.clear();
                adapter.clearSelections();
                adapter.setAlarms(alarmList);
                adapter.notifyDataSetChanged();
                fromChannelSelect = false;
                stopRefresh();
            }

            @Override
            public void onTimeout(Object data) {
                super.onTimeout(data);
                Logger.debug("onLittleData");
                Logger.verbose("onLittleData current = " + System.currentTimeMillis());
                // A timeout replaces the list only when data is non-null; a null result keeps the
                // current rows.
                if (data != null) {
                    alarmList.clear();
                    alarmList = (List<AlarmRecord>) data;
                    adapter.setAlarms(alarmList);
                    adapter.notifyDataSetChanged();
                }
                fromChannelSelect = false;
                stopRefresh();
            }

            @Override
            public void onProgress(Object data) {
                super.onProgress(data);
                Logger.debug("onHalfLoad");
                allLoaded = false;
                Logger.verbose("onHalfLoad current = " + System.currentTimeMillis());
                if (data != null) {
                    alarmList.clear();
                    alarmList = (List<AlarmRecord>) data;
                    adapter.setAlarms(alarmList);
                    adapter.notifyDataSetChanged();
                }
                stopRefresh();
            }

            @Override
            public void onSuccess(Object data) {
                super.onSuccess(data);
                // allLoaded is set even when data is null, but the list swap, the flag reset,
                // stopRefresh and the AlarmPushEvent all happen only for non-null data.
                allLoaded = true;
                Logger.info("data != null " + (data != null));
                if (data != null) {
                    List<AlarmRecord> newAlarmList = (List<AlarmRecord>) data;
                    alarmList.clear();
                    alarmList = newAlarmList;
                    Logger.info("data.size= " + alarmList.size());
                    adapter.setAlarms(alarmList);
                    adapter.notifyDataSetChanged();
                    fromChannelSelect = false;
                    Logger.debug("onSuccess");
                    stopRefresh();
                    // Posts AlarmPushEvent(false) on the default EventBus after a full load.
                    EventBus.getDefault().post(new AlarmPushEvent(false));
                }
            }
        }, getActivity().getApplicationContext(), false);

    }

    /**
     * Ends the refresh state: when fromChannelSelect is set it is only cleared, otherwise the
     * header is stopped and reset and its time saved to AppConfig.lastTime for the next restore; a
     * running load-more is stopped either way. Example: after a search, onActivityResult sets the
     * flag, and an onProgress call reaching here clears it without touching the header.
     */
    public void stopRefresh() {
        Logger.debug("stopRefresh ");
        if (fromChannelSelect) {
            fromChannelSelect = false;
        } else {
            refreshView.stopRefresh();
            refreshView.resetRefresh();
            AppConfig.lastTime = refreshView.getLastRefreshTime();
        }
        if (refreshView.loadingMore) {
            refreshView.stopLoadMore();
        }
    }

    /**
     * Row count from the last onScroll call, compared with the last visible position by the
     * load-more bottom check.
     */
    private int totalItemCount;

}
