/*
 * Lists the user's devices with pull-to-refresh, drag-to-reorder, long-press delete and
 * tap-to-edit, and starts the add and online-search screens, whose results can open a live
 * preview. The rows come from the static deviceList, which the adapter is given. DeviceManager
 * loads, removes, reorders and expands devices, and its callbacks refill deviceList in place
 * before notifying the adapter. The flags hasLoaded and hasActivityResult decide whether onResume
 * copies DeviceCache.devices into the list. Every child screen uses request code 100, and
 * onActivityResult acts only on result code 100 with data.
 */
package com.taltalia.eye.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.adapter.DeviceManagerAdapter;
import app.config.AppConfig;
import app.play.core.exception.PlayException;
import listener.ui.ProgressDialogListener;
import app.play.model.DeviceInfo;

import com.taltalia.eye.activity.AddDeviceActivity;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.activity.SearchOnlineDevActivity;
import com.taltalia.eye.app.BaseFrg;
import com.taltalia.eye.utils.DeviceCache;
import com.taltalia.eye.utils.DeviceManager;
import com.taltalia.eye.utils.SdCardHelper;
import com.taltalia.eye.widget.XRefreshView.XRefreshView;
import com.taltalia.eye.widget.dslv.DragSortListView;
import com.tvviewer.eye.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DeviceManagementFragment extends BaseFrg implements AdapterView.OnItemClickListener,View.OnClickListener, MainActivity.ContentShowCompletedListener {
	
	/** 首次加载界面是否已自动刷新设备列表 */
	private boolean hasLoaded = false;
	
	private XRefreshView refreshView;
	private DragSortListView deviceListView;
	private DeviceManagerAdapter deviceAdapter;
	private MainActivity mainActivity;
	private Dialog addDeviceDialog;
	private View rootView;
	private LinearLayout manualAddLayout;
	private LinearLayout onlineDevLayout;
	/**
	 * Set when a child screen returns result code 100, so the next onResume skips copying the
	 * cache; onResume then clears it.
	 */
	private boolean hasActivityResult = false;
	/**
	 * Static, so it outlives any one fragment instance. Clearing and refilling it in place keeps
	 * the same list object the adapter was given.
	 */
	public static List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
	/**
	 * Replaced with a fresh snapshot from getDeviceNames just before each child screen starts, so
	 * later edits to deviceList do not reach it.
	 */
	public static List<String> deviceNameList = new ArrayList<String>();

	private void startSearchOnlineDev() {
		deviceNameList = getDeviceNames();
		Intent showOnlineDevsIntent = new Intent(getActivity(),
				SearchOnlineDevActivity.class);
		startActivityForResult(
				showOnlineDevsIntent,
				100);
	}

	private void startAddDevice() {
		deviceNameList = getDeviceNames();
		Intent addDeviceIntent = new Intent(getActivity(),
				AddDeviceActivity.class);
		startActivityForResult(addDeviceIntent,
				100);
	}

	/**
	 * Builds a new list in deviceList order, keeping duplicates; it is empty when there are no
	 * devices.
	 */
	public static List<String> getDeviceNames() {
		List<String> deviceNames = new ArrayList<String>();
		for (DeviceInfo info : deviceList) {
			deviceNames.add(info.getDevicename());
		}
		return deviceNames;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_devmanagement, null);
		mainActivity = (MainActivity) getActivity();
		setupTitleBar(rootView,getString(R.string.devmmanager_menu),5);
		initViews();
		mainActivity.setOnContentShowCompletedListener(this);
		// The adapter wraps the static list, which may still hold devices from an earlier
		// instance, so rows can show before the first refresh ends.
		deviceAdapter = new DeviceManagerAdapter(deviceList, getActivity());
		deviceListView.setDropListener(dropListener);
		deviceListView.setAdapter(deviceAdapter);
		deviceListView.setOnItemClickListener(this);
		deviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so onItemClick does not also fire for
				// the same touch.
				confirmDelete(position, getActivity());
				return true;
			}
		});
		return rootView;
	}

	protected void confirmDelete(final int index, final Context ctx) {
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.resure_delete))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The device is read by the long-pressed position only when OK is
								// tapped and is captured here, because the success callback
								// removes it from the list before using it.
								final DeviceInfo device = deviceList.get(index);
								DeviceManager.getInstance().removeDevice(device,
										ctx, new ProgressDialogListener(ctx) {

												@Override
												public void onCancel() {
													super.onCancel();
													showToast(getString(R.string.delete_failed));
												}

												@Override
												public void onSuccess(
														Object result) {
													super.onSuccess(result);
													showToast(getString(R.string.delete_succeed));
													//删除成功后清除对应的通道文件
													deleteChannelFiles(device, getActivity());
													deviceList.remove(index);
													deviceAdapter
															.setDevices(deviceList);
													deviceAdapter
															.notifyDataSetChanged();
													// Mode 2 with the removed position reports a
													// deletion; onDrop reports a move with mode 1 and
													// {from, to}.
													DeviceManager.getInstance().modifyDeviceOrder(2, new int[]{index});
												}

											});
							}
						}).setNegativeButton(getString(R.string.cancel), null).create().show();

	}

	private void initViews() {
		// menuIcon and addDeviceIcon are not declared in this class; onCreateView calls
		// setupTitleBar just before initViews.
		menuIcon.setOnClickListener(this);
		addDeviceIcon.setOnClickListener(this);
		deviceListView = (DragSortListView) rootView.findViewById(R.id.devlist);
		refreshView = (XRefreshView) rootView.findViewById(R.id.xrefreshview);
		refreshView
				.setXRefreshViewListener(new XRefreshView.RefreshListener() {
					@Override
					public void onRefresh() {
						loadDevices(true);
					}
				});
		refreshView.setAutoRefresh(true);
		// Makes the first onResume after creation skip the cache copy, leaving the first load to
		// the refresh view.
		hasLoaded = true;
	}

	/**
	 * isPull is passed straight to DeviceManager. On success the list is replaced in place and the
	 * refresh indicator stops; on cancel only the indicator stops and the old rows stay.
	 */
	public void loadDevices(boolean isPull) {
		DeviceManager.getInstance().loadDeviceList(getActivity(),
				isPull, new ProgressDialogListener() {

					@Override
					public void onCancel() {
						super.onCancel();
						refreshView.stopRefresh();
					}

					@Override
					public void onSuccess(Object result) {
						super.onSuccess(result);
						List<DeviceInfo> devices = (List<DeviceInfo>) result;
						deviceList.clear();
						deviceList.addAll(devices);
						deviceAdapter.setDevices(deviceList);
						deviceAdapter.notifyDataSetChanged();
						refreshView.stopRefresh();
					}
				});
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			onPause();
		} else {
			onResume();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Trace: the first resume after creation has hasLoaded true and skips; a return with
		// result code 100 has hasActivityResult true and skips; any other return copies the cache.
		// Both flags are cleared either way.
		if (!hasLoaded && !hasActivityResult) {
			// The add and edit screens reload DeviceCache: show the list they loaded.
			deviceList.clear();
			deviceList.addAll(DeviceCache.devices);
			deviceAdapter.setDevices(deviceList);
			deviceAdapter.notifyDataSetChanged();
			refreshView.resetRefresh();
		}
		hasActivityResult = false;
		hasLoaded = false;
		// Pull refresh is re-enabled on every resume, whatever state a drag left it in.
		refreshView.setPullRefreshEnable(true);
	}

	@Override
	public void onClick(View view) {
		if (view == menuIcon) {
			mainActivity.toggleMenu();
		} else if (view == addDeviceIcon) {
			// The popup and its two row views are rebuilt on each tap, and the later branches
			// compare the tapped view against the latest rows.
			LinearLayout addDeviceLayout = (LinearLayout) getInflater()
					.inflate(R.layout.add_device_dialog, null);
			manualAddLayout = (LinearLayout) addDeviceLayout
					.findViewById(R.id.ll_manual_add);
			manualAddLayout.setOnClickListener(this);
			onlineDevLayout = (LinearLayout) addDeviceLayout
					.findViewById(R.id.ll_online_dev);
			onlineDevLayout.setOnClickListener(this);
			addDeviceDialog = new Dialog(getActivity(),
					R.style.CustomDialogTheme);
			addDeviceDialog.setContentView(addDeviceLayout);
			Window mDialogHostWindow = addDeviceDialog.getWindow();
			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();
			WindowManager.LayoutParams mLayoutParams = mDialogHostWindow
					.getAttributes();
			// Integer math on the screen size: a 1080x1920 screen gives x=226, y=-576, width=594
			// and height=320, which shifts the popup right and up from the window's default
			// position.
			mLayoutParams.x = screenWidth * 21 / 100;
			mLayoutParams.y = screenHeight * -30 / 100;
			mLayoutParams.width = screenWidth * 55 / 100;
			mLayoutParams.height = screenHeight / 6;
			mDialogHostWindow.setAttributes(mLayoutParams);
			addDeviceDialog.show();
		} else if (view == manualAddLayout) {
			startAddDevice();
			addDeviceDialog.dismiss();
		} else if (view == onlineDevLayout) {
			startSearchOnlineDev();
			addDeviceDialog.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Editing reuses the add screen: the tapped device goes in as the "device" extra, with the
		// same request code 100.
		Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
		DeviceInfo selectDevice = deviceList.get(position);
		deviceNameList = getDeviceNames();
		intent.putExtra("device", selectDevice);
		startActivityForResult(intent, 100);
	}
	
	private DragSortListView.DragListener dropListener = new DragSortListView.DragListener() {

		@Override
		public void onDrop(int from, int to) {
			// Dropping a row where it started changes nothing, so no reorder is reported.
			if (from == to) {
				return;
			}
			DeviceInfo deviceInfo = (DeviceInfo) deviceAdapter.getItem(from);
			deviceAdapter.removeItem(from);
			deviceAdapter.addItem(deviceInfo, to);
			DeviceManager.getInstance().modifyDeviceOrder(1, new int[]{from, to});
			
			// The shared DeviceCache lists are replaced with the sorted order; if sortDevices
			// returns null they keep their old contents.
			List<DeviceInfo> sortList = DeviceManager.getInstance().sortDevices(DeviceManagementFragment.deviceList);
			if(sortList != null){
				DeviceCache.devices.clear();
				DeviceCache.sortedDevices.clear();
				DeviceCache.devices.addAll(sortList);
				DeviceCache.sortedDevices.addAll(sortList);
			}
			
		}

		@Override
		public void onDragStarted() {
			Log.d("dslv", "禁用下拉刷新");
			// Pull refresh is off during a drag so that dragging a row downward is not taken as a
			// pull gesture.
			refreshView.setPullRefreshEnable(false);
		}

		@Override
		public void onDragEnded() {
			Log.d("dslv", "恢复下拉刷新");
			refreshView.setPullRefreshEnable(true);
		}

	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 100 with non-null data counts. A missing "preview" extra reads as
		// false, so the list is then left to onResume.
		if (requestCode == 100) {
			if (data != null && resultCode == 100) {
				hasActivityResult = true;
				boolean preview = data.getBooleanExtra("preview", false);
				DeviceInfo loginedDevice = (DeviceInfo) data
						.getSerializableExtra("device");
				if (preview) {
					previewDevice(loginedDevice);
				}
			}
		}
	}
	
	/**
	 * Fetches the device's channels; if getChildDevices throws PlayException, the stack trace is
	 * printed and no preview opens.
	 */
	private void previewDevice(DeviceInfo loginedDevice) {
		if (mainActivity == null) {
			mainActivity = (MainActivity) getActivity();
		}
		ArrayList<DeviceInfo> child = null;
		try {
			child = DeviceManager.getInstance().getChildDevices(
					loginedDevice, null,null,
					new ProgressDialogListener());
		} catch (PlayException e) {
			e.printStackTrace();
			return;
		}
		ArrayList<DeviceInfo> finalChannels = new ArrayList<DeviceInfo>();
		// At most 64 channels are shown: with 70, the first 64 are kept and a toast reports the
		// limit; with 64 or fewer, the fetched list is used as it is.
		if (child.size() > 64) {
			for (int i = 0; i < 64; i++) {
				finalChannels.add(child.get(i));
			}
			Toast.makeText(getActivity(), getString(R.string.max_preview_channel_num),
					Toast.LENGTH_SHORT).show();
		} else {
			finalChannels = child;
		}
		for (DeviceInfo deviceInfo : finalChannels) {
			// Each channel inherits the parent's link details: linktype 0 copies the serial, 1
			// copies the address and port, and both copy the credentials. Any other linktype
			// leaves the channel unchanged except for the refreshDeviceInfo call.
			if (loginedDevice.linktype == 0) {
				deviceInfo.setLinkType(loginedDevice.linktype);
				deviceInfo.setSerial(loginedDevice.serial);
				deviceInfo.setUsername(loginedDevice.username);
				deviceInfo.setPwd(loginedDevice.pwd);
			} else if (loginedDevice.linktype == 1) {
				deviceInfo.setLinkType(loginedDevice.linktype);
				deviceInfo.setIpAddress(loginedDevice.address);
				deviceInfo.setPort(loginedDevice.port);
				deviceInfo.setUsername(loginedDevice.username);
				deviceInfo.setPwd(loginedDevice.pwd);
			}
			DeviceManager.getInstance().refreshDeviceInfo(deviceInfo);
		}
		PreviewFragment previewFragment = new PreviewFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("devicelist", finalChannels);
		previewFragment.setArguments(bundle);
		// The flag is set before the preview fragment is shown, so whatever reads it during the
		// switch already sees it set.
		AppConfig.previewFromList = true;
		mainActivity.showPreviewFragment(previewFragment);
	}
	
	public static void deleteChannelFiles(DeviceInfo loginedDevice,Context context){
		String storagePath = SdCardHelper.getInstance().getSdCardPath();
		// The folder is <sd card path>/<app name>/.channels/ and is scanned for this device's
		// folders.
		File devFile = new File(storagePath + "/" + context.getString(R.string.app_name) + "/.channels/");
		deleteDeviceFiles(devFile,loginedDevice);
	}

	/**
	 * A plain file is deleted outright. In a directory, each plain file directly inside is deleted
	 * whatever its name, and subdirectories are entered only when they match the device.
	 */
	private static void deleteDeviceFiles(File file, DeviceInfo device) {
		if (!file.exists()) {
			return;
		}
		if (file.isFile()) {// 判断是否为文件
			file.delete();// 删除文件
		} else {
			File[] files = file.listFiles();
			for (File f : files) {
				if (f.isDirectory()) {
					// A directory belongs to the device when it is named "<device name> <channel
					// number>": "Barn loft 2" matches "Barn loft", not "Barn".
					String dirName = f.getName();
					String devName = device.getDevicename();
					if (dirName.matches(Pattern.quote(devName) + " \\d+")) {
						deleteDeviceFiles(f, device);
					}
				} else {
					deleteDeviceFiles(f, device);
				}
			}
			// File.delete removes a directory only when it is empty, so a folder still holding
			// other devices' entries stays; a folder named exactly "channels" is never removed.
			if (!file.getName().equals("channels")) {
				file.delete();
			}
		}
	}
}
