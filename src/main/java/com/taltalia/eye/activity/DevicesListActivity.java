/*
 * Lists the user's devices and their channels in an expandable list, lets the user tick channels,
 * and files ticked channels into favorite folders. onCreate reads the caller's extras (choice
 * mode, source screen, earlier selection), sets up title buttons and list listeners, then asks
 * DeviceManager to load devices. On success, applyDataChange runs changeData to rebuild the tree
 * from DeviceCache.devices and the DeviceDao folders and favorites, then attaches the adapter.
 * selectedDevices is the shared state: CheckableDevice nodes grow it through accept and shrink it
 * through onDeviceRemoved, and finishWithResult hands it back to the caller.
 */
package com.taltalia.eye.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.adapter.DeviceGroupAdapter;
import app.config.ViewMode;
import db.DeviceDao;
import app.play.core.exception.DeviceException;
import app.play.listener.DeviceCallback;
import listener.ui.ProgressDialogListener;
import app.play.model.CheckableDevice;
import app.play.model.DeviceFolder;
import app.play.model.DeviceInfo;
import app.play.model.LoginRequest;
import app.play.model.TreeNode;

import com.taltalia.eye.app.BaseActivity;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.DeviceCache;
import com.taltalia.eye.utils.DeviceManager;
import com.taltalia.eye.utils.Logger;
import com.tvviewer.eye.R;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicesListActivity extends BaseActivity implements
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupCollapseListener,
        ExpandableListView.OnGroupClickListener, DeviceCallback {

	public ExpandableListView deviceListView;
	/**
	 * This and childFilter stay null in the shown code and are passed unchanged to getChildDevices
	 * for every device.
	 */
	private LoginRequest deviceFilter = null;
	private DeviceInfo childFilter = null;
	/**
	 * Set by changeData to the shared DeviceCache.devices list itself, not a copy.
	 */
	private List<DeviceInfo> deviceList = null;// 设备列表
	/**
	 * Favorites for the current username, reloaded on each changeData; null until changeData first
	 * runs, which the long-click handler checks.
	 */
	private List<DeviceInfo> collectedDevices = null;// 收藏的设备列表
	/**
	 * Rebuilt in place by changeData: favorite folder groups first, then one group per device.
	 */
	private List<TreeNode> groupList = new ArrayList<TreeNode>();
	private DeviceGroupAdapter deviceAdapter;
	private ViewMode choiceMode;
	private boolean isFromPlayback;
	private boolean isFromAlarm;
	/**
	 * Ordered by ascending key of the "selectDevs" extra; CheckableDevice toggles change it
	 * through accept and onDeviceRemoved.
	 */
	private List<DeviceInfo> selectedDevices = new ArrayList<DeviceInfo>();
	private Button previewButton;
	private HashMap<Integer, DeviceInfo> selectedDevsMap;
	/**
	 * A new dialog is built by each showCollectDialog call, so handlers dismiss the old one before
	 * opening another.
	 */
	private Dialog collectDialog;
	private List<DeviceFolder> favoriteFolders;
	/**
	 * onDestroy unregisters loadDeviceReceiver only while this is true.
	 */
	private boolean receiverRegistered = false;
	/**
	 * One node per favorite folder that holds at least one device; changeData puts these at the
	 * front of groupList, so a group index below this list's size is a folder.
	 */
	private List<TreeNode> favoriteGroups = new ArrayList<TreeNode>();
	/**
	 * Kept in a field so its own button handlers can pass it to setDialogShowing.
	 */
	private AlertDialog inputDialog = null;
	private LoadDeviceReceiver loadDeviceReceiver;
	/**
	 * accept overwrites this with 4 or 64 before each check, and showMaxSelectToast puts it in the
	 * message.
	 */
	private int maxSelect = 32;
	/**
	 * Time of the last limit toast, used to show it at most once per second.
	 */
	private long lastToastTime;

	/**
	 * Rebuilds the list on the activity held in its activity field whenever a broadcast arrives.
	 */
	public class LoadDeviceReceiver extends BroadcastReceiver {
		DevicesListActivity activity;
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("BroadcastReceiver onReceive");
			activity.applyDataChange();
		}
	}

	/**
	 * Asks DeviceManager to load devices; only the success callback adds work, rebuilding the list
	 * once data is there.
	 */
	private void loadDevices() {

		ProgressDialogListener listener = new ProgressDialogListener(this) {

			@Override
			public void onCancel() {
				super.onCancel();
			}

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				applyDataChange();
			}
		};
		DeviceManager.getInstance().loadDevices(listener, getApplicationContext(),
				true);
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		// 设置界面标题
		if (choiceMode == ViewMode.SINGLE) {
			// In single mode the preview button is hidden, since tapping a channel returns at
			// once.
			previewButton = (Button) findViewById(R.id.to_preview);
			previewButton.setVisibility(View.GONE);
			setTitleWithButtons(getString(R.string.str_devlist),
					5);
		} else {
			// From playback the right title button returns the selection with code 200; otherwise
			// it opens the collect dialog, which needs a selection first.
			if (isFromPlayback) {
				previewButton = (Button) findViewById(R.id.to_preview);
				previewButton.setVisibility(View.GONE);
				setTitleWithButtons(getString(R.string.str_devlist),
						6);

				rightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finishWithResult(200);
					}
				});
			} else {
				setTitleWithButtons(getString(R.string.str_devlist),
						4);

				rightButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onCollectButtonClick();
					}
				});
			}
		}

		deviceListView = (ExpandableListView) findViewById(R.id.device_list);
		// Created here but only attached to the list in applyDataChange, after devices load.
		deviceAdapter = new DeviceGroupAdapter(this,
				20, choiceMode);
		// Group expansion is handled so at most one group stays open.
		deviceListView.setOnChildClickListener(this);
		deviceListView.setOnGroupClickListener(this);
		deviceListView.setOnGroupCollapseListener(this);
		deviceListView.setOnGroupExpandListener(this);
	}

	private void readIntentExtras() {

		Intent intent = getIntent();
		// Without extras the screen falls back to single choice with nothing selected.
		if (intent == null || intent.getExtras() == null) {
			choiceMode = ViewMode.SINGLE;
		} else {
			// 获取视图模式
			choiceMode = (ViewMode) intent.getExtras().getSerializable(
					"choiceMode");
			isFromPlayback = intent.getBooleanExtra("isFromPlayback", false); // 是否来自回放界面
			isFromAlarm = intent.getBooleanExtra("isFromAlarm", false); // 是否来自联动设置界面
			Log.i("forback", "false");
            // 获取用户选择的通道列表

			if (!isFromAlarm) {
				// Each key maps to a channel; sorting the keys fixes the order, e.g. keys {3, 1,
				// 2} add the channels for 1, 2, 3 in that order.
				selectedDevsMap = (HashMap<Integer, DeviceInfo>) intent.getSerializableExtra("selectDevs");
				if (selectedDevsMap != null) {
					Integer[] keys = new Integer[selectedDevsMap.keySet().size()];
					selectedDevsMap.keySet().toArray(keys);
					Arrays.sort(keys);
					for (Integer key : keys) selectedDevices.add(selectedDevsMap.get(key));
				}
			}

			// Single mode drops any earlier selection so only the tapped channel is returned.
			if (choiceMode == ViewMode.SINGLE) selectedDevices.clear();
		}
	}

	// 最后更新DeviceListAdapter，注册listener等
	public void applyDataChange() {
		// Called after each device load; it rebuilds the data, reattaches the adapter and installs
		// the long-press handler.
		Logger.debug("applyDataChange");
		changeData();
		deviceListView.setAdapter(deviceAdapter);
		Logger.debug("getTreeNode.size=" + deviceAdapter.getGroups().size());
		// Long press only acts on favorite folder rows: a folder header offers removing the whole
		// folder's favorites, a channel inside it offers removing that one favorite.
		deviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> view, View view2,
										   int position, long id) {
				int itemType = ExpandableListView.getPackedPositionType(id);
				// group or child pressed
				if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP
						|| itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					ExpandableListView listView = (ExpandableListView) view;
					// The flat row position is converted to group and child indices; child is -1
					// when the pressed row is a group header.
					long packedPosition = listView
							.getExpandableListPosition(position);
					int parent = ExpandableListView
							.getPackedPositionGroup(packedPosition);
					int child = ExpandableListView
							.getPackedPositionChild(packedPosition);
					// A group index in 0..favoriteGroups.size()-1 is a folder only because
					// changeData puts folder groups at the front.
					if (deviceAdapter.hasCollected()
							&& parent >= 0
							&& parent < favoriteGroups
							.size()) {
						if (child < 0) {
							TextView textView = (TextView) view2
									.findViewById(R.id.tv_item_device);
							showCancelCollectDialog(0, getTextOf(textView),
									null);
						} else {
							DeviceInfo collectedDevice = deviceAdapter
									.getChild(parent, child).getDevice();
							if (collectedDevices != null) {
								int index = collectedDevices
										.indexOf(collectedDevice);
								// Stamps the pressed folder's name on the device, so the same
								// channel filed in several folders is removed from the right one.
								if (index > -1) {
									collectedDevice
											.setFolderName(favoriteGroups.get(
													parent).getName());
								}
								showCancelCollectDialog(1, null,
										collectedDevice);
							}
						}
						// Returning true marks the long press as handled.
						return true;
					}
				}
				return false;
			}
		});
	}

	public void showCancelCollectDialog(final int deleteType,
										final String folderName, final DeviceInfo collectedDevice) {
		String tip;
		// Type 0 removes every favorite in the folder named folderName; any other type removes
		// collectedDevice alone.
		if (deleteType == 0)
			tip = getString(R.string.is_cancel_all_collect);
		else
			tip = getString(R.string.is_cancel_collect);
		AlertDialog alertDialog = new AlertDialog.Builder(DevicesListActivity.this, AlertDialog.THEME_HOLO_LIGHT)
				.setMessage(tip)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,int which) {
								switch (deleteType) {
									case 0:
										DeviceDao
												.getInstance(
														getApplicationContext())
												.deleteDevicesInFolder(folderName);
										break;
									case 1:
										DeviceDao
												.getInstance(
														getApplicationContext())
												.deleteDevice(collectedDevice);
										break;
								}
								// changeData rebuilds the lists the adapter already holds, so
								// notifying it is enough to redraw.
								changeData();
								deviceAdapter.notifyDataSetChanged();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).create();
		// The no-title feature is requested before show, as the window requires.
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.show();
	}

	public void changeData() {

		// Folders are reread on each call, so folders added or deleted in the dialogs appear right
		// away.
		favoriteFolders = DeviceDao.getInstance(getApplicationContext())
				.listFolders(); // 获取收藏分组

		deviceList = DeviceCache.devices;// 获取设备列表

		Logger.debug("changeData devicelist.size=" + deviceList.size());
		groupList.clear();
		collectedDevices = DeviceDao.getInstance(getApplicationContext())
				.listDevices(
						AppSettings.getInstance(getApplicationContext())
								.getUsername());// 获取收藏的设备
		// Holds one CheckableDevice per channel that is also a favorite; the same object is later
		// attached under its folder group, so its check state is shared by both rows.
		ArrayList<CheckableDevice> checkedList = new ArrayList<CheckableDevice>();// 已收藏列表
		for (int i = 0; i < deviceList.size(); i++) {
			DeviceInfo dev = deviceList.get(i);
			TreeNode group = new TreeNode(dev, dev.getDevicename());
			try {
				List<DeviceInfo> childList = DeviceManager.getInstance()
						.getChildDevices(dev, deviceFilter, childFilter,
								new ProgressDialogListener());
				// A device whose channel lookup returns null gets no group at all, as continue
				// skips groupList.add.
				if (childList == null) {
					// 没有查到channels
					Logger.debug(deviceList.get(i).getDevicename() + " ChildList=null");
					continue;
				} else {
					Logger.debug(deviceList.get(i).getDevicename() + " ChildList.size="
							+ childList.size());
					for (int j = 0; j < childList.size(); j++) {
						final DeviceInfo child = childList.get(j);
						CheckableDevice checkable = new CheckableDevice(child);
						// With this activity as listener, toggling the channel calls accept or
						// onDeviceRemoved.
						checkable.setListener(this);
						if (collectedDevices.contains(child)) {
							checkedList.add(checkable);
						}
						// Channels already selected start checked, and their device group is
						// notified once per checked channel.
						if (selectedDevices.contains(child)) {
							checkable.setChecked(true, false);
							group.onChildChecked();
						}
						checkable.addParent(group);
						group.addChild(checkable);
					}
				}
			} catch (DeviceException e) {
				e.printStackTrace();
			}
			groupList.add(group);
		}
		favoriteGroups.clear();
		List<String> favoriteGroupName = new ArrayList<>();
		// favoriteGroupName mirrors favoriteGroups index by index, so a folder name found in it
		// gives the matching group.
		for (int i = 0; i < favoriteFolders.size(); i++) { //遍历所有分组
			DeviceFolder folder = favoriteFolders.get(i);
			String folderName = folder.getName();
			String userName = AppSettings.getInstance(getApplicationContext()).getUsername();
			List<DeviceInfo> devices = DeviceDao.getInstance(getApplicationContext()).queryDevices(userName,folderName);
			if (!devices.isEmpty()) {   //判断是否有设备挂在此分组下
				TreeNode group = new TreeNode(null, folderName);
				favoriteGroups.add(group);
				favoriteGroupName.add(folder.getName());
			}
		}
		// Each favorite channel is placed under every folder its favorite entries name, e.g. a
		// channel saved to "Home" and "Gate" gets both groups as parents; an entry whose folder
		// has no group is skipped.
		if (collectedDevices.size() > 0) {
			for (CheckableDevice cd : checkedList) {
				for (DeviceInfo info : collectedDevices) {
					if (cd.getDevice().equals(info)) {
						int index = favoriteGroupName.indexOf(info.getFolderName());
						if (index >= 0) {
							TreeNode group = favoriteGroups.get(index);
							cd.addParent(group);
							if (cd.isSelected())
								group.onChildChecked();
							group.addChild(cd);
						}
					}
				}
			}
			// Folder groups go before device groups, which the long-press index check relies on.
			groupList.addAll(0, favoriteGroups);
			deviceAdapter.setCollected(checkedList, favoriteGroups);
		} else
			deviceAdapter.setCollected(checkedList, favoriteGroups);
		// The adapter receives the rebuilt list; applyDataChange or notifyDataSetChanged then
		// redraws it.
		deviceAdapter.setGroups(groupList);
	}

	public void onCollectButtonClick() {
		// Favorites are saved from the current selection, so an empty one only shows a hint.
		if (!selectedDevices.isEmpty()) {
			showCollectDialog();
		} else {
			showToast(getString(R.string.selector_dev_first));
		}
	}

	/**
	 * Single choice selects the tapped channel and returns at once with code 201. Note that
	 * toggleChild takes the child position first.
	 */
	@Override
	public boolean onChildClick(ExpandableListView expandableListView, View view,
								int groupPosition, int childPosition, long id) {
		if (choiceMode == ViewMode.SINGLE) {
			CheckableDevice channel = deviceAdapter
					.getChild(groupPosition, childPosition);
			// Toggling goes through accept, adding the channel to selectedDevices before it is
			// returned with code 201.
			channel.toggle();
			finishWithResult(201);
		} else {
			deviceAdapter.toggleChild(childPosition, groupPosition);
		}
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView arg0, View arg1, int arg2,
								long arg3) {
		return false;
	}

	@Override
	public void onGroupCollapse(int arg0) {

	}

	@Override
	public void onGroupExpand(int groupPosition) {
		// Expanding one group collapses all others, so at most one stays open.
		for (int i = 0; i < deviceAdapter.getGroupCount(); i++) {
			if (groupPosition != i) {
				deviceListView.collapseGroup(i);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Extras are read before initViews because choiceMode picks the title buttons and adapter
		// mode; loading comes last since its callback needs the list view and adapter.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_device);
		readIntentExtras();
		initViews();
		loadDevices();

	}

	public void toPreview(View v) {

		// Returns the selection with code 200 only for the preview button.
		if (v.getId() == R.id.to_preview) {
			finishWithResult(200);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (receiverRegistered) {
			this.unregisterReceiver(loadDeviceReceiver);
			receiverRegistered = false;
		}
	}

	public void showFolderList(ListView lv, final String[] folderNames) {
		final List<Map<String, Object>> folderList = new ArrayList<Map<String, Object>>();
		// Each folder name goes into a row map under "name", bound to the row's text view.
		for (int i = 0; i < folderNames.length; i++) {
			Map<String, Object> m = new HashMap<String, Object>();
			m.put("name", folderNames[i]);
			folderList.add(m);
		}
		SimpleAdapter adapter = new SimpleAdapter(DevicesListActivity.this,
				folderList, R.layout.collect_folder_item, new String[]{"name"},
				new int[]{R.id.tv_floder_name});
		lv.setAdapter(adapter);
		// Tapping a folder saves every selected channel into it, rebuilds the list and closes the
		// collect dialog.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index,
									long arg3) {
				DeviceDao.getInstance(getApplicationContext()).saveDevices(
						selectedDevices, folderNames[index]); // 收藏到数据库
				changeData();
				deviceAdapter.notifyDataSetChanged();
				collectDialog.dismiss();
			}
		});
		// Long-pressing a folder row asks before deleting that folder.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
										   int position, long arg3) {
				String folderName = (String) folderList.get(position).get("name");
				showDeleteFolderDialog(folderName, DevicesListActivity.this);
				return true;
			}
		});

	}

	/**
	 * Codes used here: 200 when confirming the selection, 201 after a single-mode pick; the caller
	 * reads the list from the "selectedDevices" extra.
	 */
	public void finishWithResult(int resultCode) {

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("selectedDevices", (Serializable) selectedDevices); // 需要将device对象进行序列化传递
		intent.putExtras(bundle);

		setResult(resultCode, intent);
		finish();
		Logger.debug("selectedDevices.size=" + selectedDevices.size());
	}

	protected void showDeleteFolderDialog(final String folderName, final Context context) {
		new AlertDialog.Builder(context)
				// 得到上下文
				.setTitle(getString(R.string.resure_delete))
						// 设置对话框标题
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() { // 设置确定按钮

							@Override
							public void onClick(DialogInterface dialog, int which) {// 处理确定按钮点击事件
								// The folder is deleted for the current user, then every favorite
								// filed in it.
								String userName = AppSettings.getInstance(
										context)
										.getUsername();
								DeviceDao.getInstance(getApplicationContext())
										.deleteFolder(folderName, userName);
								DeviceDao
										.getInstance(getApplicationContext())
										.deleteDevicesInFolder(folderName);

								// Reopening the collect dialog rereads folders, so the deleted one
								// disappears from the list.
								collectDialog.dismiss();
								showCollectDialog();

								changeData();
								deviceAdapter.notifyDataSetChanged();
							}
						}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() { // 设置取消按钮

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create() // 创建对话框
				.show();
	}

	public void showMaxSelectToast() { // 超出最大选择数量提示
		long t = System.currentTimeMillis();
		// Shows at most once per second, e.g. hits at 0, 500 and 1200 ms since the last shown
		// toast show at 0 and 1200 only.
		if (t - lastToastTime > 1000L) {
			lastToastTime = t;
			String msg = formatString(getString(R.string.max_32), new Object[]{maxSelect});
			showToast(msg);
		}
	}

	@Override
	public boolean accept(DeviceInfo device) {
		// From playback at most 4 channels can be picked, otherwise 64; e.g. with 4 picked from
		// playback the fifth is refused and false is returned.
		if (isFromPlayback)
			maxSelect = 4;
		else
			maxSelect = 64;
		if (selectedDevices.size() < maxSelect) {
			selectedDevices.add(device);
			return true;
		}
		showMaxSelectToast();
		return false;
	}

	@Override
	public void onDeviceRemoved(DeviceInfo device) {
		// Removes the first entry equal to device, if any.
		selectedDevices.remove(device);
	}

	public void setDialogShowing(Dialog dialog, boolean dialogShowing) {
		Field field;
		try {
			// Looks up mShowing on the direct superclass of the dialog's class; if absent only a
			// stack trace is printed and the dialog keeps its normal behaviour.
			field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			// 通过反射修改mShowing，控制按钮点击后对话框是否关闭
			field.set(dialog, dialogShowing);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void showCollectDialog(){
		// Folders are reread each time, so reopening after adding or deleting a folder shows the
		// current list.
		favoriteFolders = DeviceDao.getInstance(getApplicationContext()).listFolders();
		String[] names = new String[favoriteFolders.size()];
		for (int k = 0; k < favoriteFolders.size(); k++) {
			DeviceFolder df = favoriteFolders.get(k);
			names[k] = df.getName();
		}
		LinearLayout dialogView = (LinearLayout) getInflater().inflate(R.layout.collect_dialog,null);
		ListView listview = (ListView) dialogView.findViewById(R.id.collect_folder_list);
		ImageView addCollectFolder = (ImageView) dialogView.findViewById(R.id.iv_collect_title_addfolder);
		TextView cancelCollect = (TextView) dialogView.findViewById(R.id.cancel_collect);
		cancelCollect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				collectDialog.dismiss();
			}
		});
		addCollectFolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showAddFolderDialog();
			}
		});
		showFolderList(listview, names);
		collectDialog = new Dialog(DevicesListActivity.this,
				R.style.CustomDialogTheme);
		collectDialog.setContentView(dialogView);
		// 设置Dialog从底部弹出
		Window window = collectDialog.getWindow();
		// Anchored to the bottom of the screen at full width and its content's height.
		window.setGravity(Gravity.BOTTOM);
		// 设置Dialog占用屏幕宽度
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(params);
		collectDialog.show();
	}

	private void showAddFolderDialog() {
		LinearLayout inputLayout = (LinearLayout) getInflater().inflate(R.layout.input,null);
		// The text field must be the first child of the input layout.
		final EditText inputText = (EditText) inputLayout.getChildAt(0);
		inputDialog = new AlertDialog.Builder(DevicesListActivity.this)
				.setTitle(getString(R.string.input_name))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								String input = inputText.getText().toString();
								// Empty input marks the dialog as hidden so the OK press leaves it
								// open, and shows a hint.
								if (TextUtils.isEmpty(input)) {
									setDialogShowing(inputDialog, false);
									showToast(getString(R.string.favorite_empty));
								} else {
									// A result of 0 is taken as an existing name and 1 as added;
									// both close the dialog, and only 1 reopens the collect dialog
									// with the new folder. Any other result leaves the flag as it
									// was.
									int result = DeviceDao.getInstance(getApplicationContext()).addFolder(input);
									if (result == 0) {
										showToastRes(R.string.favorite_exists);
										setDialogShowing(inputDialog, true);
									} else if (result == 1) {
										setDialogShowing(inputDialog, true);
										collectDialog.dismiss();
										showCollectDialog();
									}
								}
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Restores the flag so cancel closes the dialog even after an empty-input
						// attempt kept it open.
						setDialogShowing(inputDialog, true);
					}
				}).setView(inputLayout).create();
		inputDialog.getWindow().setGravity(Gravity.CENTER);
		inputDialog.show();
	}

}
