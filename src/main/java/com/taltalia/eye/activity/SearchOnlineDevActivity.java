/*
 * Lists devices found by a search through DeviceManager and lets the user pick one to add. A pull
 * on the refresh view or a tap on the add icon starts refreshDevices. On success it filters the
 * results by status code into the shared devices list and redraws the adapter; a cancel empties
 * the list instead. A tap on a row builds a DeviceInfo for AddDeviceActivity, and if that screen
 * returns result 100 with data, it is passed back to this activity's caller and this screen
 * closes.
 */
package com.taltalia.eye.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import app.adapter.DeviceListAdapter;
import app.config.AppConfig;
import listener.ui.ProgressDialogListener;
import app.play.model.DeviceInfo;
import app.play.model.FileRecord;

import com.taltalia.eye.app.BaseActivity;
import com.taltalia.eye.utils.DeviceManager;
import com.taltalia.eye.widget.XRefreshView.XRefreshView;
import com.tvviewer.eye.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchOnlineDevActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    public ListView deviceListView;

    private DeviceListAdapter adapter;
    private XRefreshView refreshView;
    private ImageView addButton;

    /**
     * Owned here and handed to the adapter. filterDevices rebuilds it in place and onItemClick
     * indexes it by row position, so both work on the same list.
     */
    private List<FileRecord> devices = new ArrayList<>();

    private void initViews() {
        addButton = (ImageView) findViewById(R.id.iv_add_dev_online);
        addButton.setVisibility(View.VISIBLE);
        refreshView = (XRefreshView) findViewById(R.id.xrefreshview);
        deviceListView = (ListView) findViewById(R.id.devlist_online_search);

        // The adapter is attached to the list view only in onCreate, after initViews returns.
        adapter = new DeviceListAdapter(devices, this);

        deviceListView.setOnItemClickListener(this);

        addButton.setOnClickListener(this);
        refreshView.setXRefreshViewListener(new XRefreshView.XRefreshViewListener() {
            @Override
            public void onRefresh() {
                refreshDevices();
            }
        });
        refreshView.setAutoRefresh(true);
    }

    public void refreshDevices() {
        DeviceManager.getInstance().searchDevices(this, new ProgressDialogListener() {
            @Override
            public void onSuccess(Object object) {
                super.onSuccess(object);
                // The result is cast to a list of FileRecord; the filtered list replaces the
                // adapter's data and the refresh indicator stops.
                filterDevices((List<FileRecord>) object);
                adapter.setDevices(devices);
                adapter.notifyDataSetChanged();
                refreshView.stopRefresh();
            }

            @Override
            public void onCancel() {
                super.onCancel();
                // A cancelled search clears the list and stops the indicator, so the screen shows
                // no devices.
                devices.clear();
                adapter.setDevices(devices);
                adapter.notifyDataSetChanged();
                refreshView.stopRefresh();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 100 answered with result 100 and non-null data is forwarded; any other
        // result keeps this screen open.
        switch (requestCode) {
            case 100:
                if (data != null) {
                    switch (resultCode) {
                        case 100:
                            setResult(100, data);
                            finish();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_add_dev_online://刷新
                refreshView.startRefresh();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_online);
        setTitleWithButtons(getString(R.string.online_device), 1);
        initViews();
        deviceListView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes devices directly, matching the list given to the adapter.
        FileRecord device = devices.get(position);
        DeviceInfo dev = new DeviceInfo(device.id, device.name, device.address, device.port, device.model);
        dev.setUsername(device.userName);
        dev.setChannels(device.channels);
        Intent intent = new Intent(this, AddDeviceActivity.class);
        intent.putExtra("selectDev", dev);
        startActivityForResult(intent, 100);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Keeps devices without a status code, with the default one, or with one listed in AppConfig.statusCodes
    private void filterDevices(List<FileRecord> fullDevices) {
        devices.clear();
        // With AppConfig.statusCodes empty no filtering happens; otherwise an unlisted code drops
        // the device, e.g. with codes {"A"} a device with "B" is left out.
        if (AppConfig.statusCodes.length == 0) {
            devices.addAll(fullDevices);
        } else {
            for (int i = 0; i < fullDevices.size(); i++) {
                FileRecord device = fullDevices.get(i);
                String code = device.statusCode;
                // The null test comes first so that equals is never called on a null code.
                if (code == null || code.equals(AppConfig.defaultStatusCode) || code.isEmpty()) {
                    devices.add(device);
                } else if (AppConfig.statusCodes.length > 0 && containsString(AppConfig.statusCodes, device.statusCode)) {
                    devices.add(device);
                }
            }
        }
    }

    private boolean containsString(String[] statusCodeArray, String token) {
        // Matches with String.equals, so case and spacing must match exactly.
        return Arrays.asList(statusCodeArray).contains(token);
    }
}
