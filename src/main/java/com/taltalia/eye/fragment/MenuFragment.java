/*
 * Builds the side menu list and routes taps on it to tabs of MainActivity. onCreateView sets
 * skipIndex and the title arrays, initMenu picks the full or the no-login set of titles, icons and
 * badges and builds the adapter, and applyAdapter then attaches it. A blank separator row sits at
 * skipIndex: taps on it are ignored, and rows after it map to a tab index one lower. Alarm push
 * events from EventBus set the adapter's shared badge flag and redraw the list.
 */
package com.taltalia.eye.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.MenuAdapter;
import app.config.AppConfig;
import app.play.core.event.AlarmPushEvent;

import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.utils.AppSettings;
import com.tvviewer.eye.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener{
	/**
	 * Icons, titles and badge icons are parallel arrays, and their lengths must match. A 0 icon and an
	 * empty title mark the separator row.
	 */
	private int[] menuIcons = new int[]{R.drawable.main_btn_liveview,R.drawable.main_btn_playback,R.drawable.main_btn_device,
			R.drawable.main_btn_alarm,0,R.drawable.main_btn_file,R.drawable.main_btn_setting,R.drawable.mian_btn_logout};
	private int[] localMenuIcons = new int[]{R.drawable.main_btn_liveview,R.drawable.main_btn_playback,R.drawable.main_btn_device,
											0,R.drawable.main_btn_file,R.drawable.main_btn_setting,R.drawable.mian_btn_logout};
	private int[] menuBadgeIcons = new int[]{0,0,0,0,0,0,0,0};
	private int[] localMenuBadgeIcons = new int[]{0,0,0,0,0,0,0};
	private String[] menuTitles;
	private String[] localMenuTitles;
	private ListView menuList;
	private MenuAdapter menuAdapter;
	private View rootView;
	private MainActivity mainActivity;

	/**
	 * Position of the blank separator row: 4 in the full menu and 3 in the no-login menu, matching
	 * where the empty title and the 0 icon sit. It is static, so the value set by the most
	 * recently created view is shared by all instances.
	 */
	private static int skipIndex;

	/**
	 * Must run after initMenu, since the adapter is built there.
	 */
	private void applyAdapter(){
		menuList.setAdapter(menuAdapter);
	}

	/**
	 * Must run after skipIndex and both title arrays are set, because the adapter is built from
	 * them. The login icon is hidden in either mode.
	 */
	private void initMenu(){
		if(!AppSettings.getInstance(getActivity()).isNoLoginMode()){
			menuList = (ListView)rootView.findViewById(R.id.menu_list);
			menuAdapter = new MenuAdapter(getActivity(), menuTitles, menuIcons, menuBadgeIcons, skipIndex);
			menuList.setOnItemClickListener(this);
		}else {
			menuList = (ListView)rootView.findViewById(R.id.menu_list);
			menuAdapter = new MenuAdapter(getActivity(), localMenuTitles, localMenuIcons, localMenuBadgeIcons, skipIndex);
			menuList.setOnItemClickListener(this);
		}

		rootView.findViewById(R.id.iv_login_icon).setVisibility(View.GONE);
	}

	/**
	 * Returns null until onCreateView has run initMenu.
	 */
	public MenuAdapter getMenuAdapter(){
		return this.menuAdapter;
	}

	/**
	 * 处理ｐｕｓｈ推送事件
	 * @param pushEvent
	 * 		推送事件
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onAlarmPushEvent(AlarmPushEvent pushEvent){
		if(null != pushEvent){
			// showPushBadge is static on MenuAdapter, so the flag is shared by every adapter
			// instance. The notify call rebinds the rows so they show it.
			MenuAdapter.showPushBadge = pushEvent.getPushState();
			getMenuAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.menu_fragment, null);
		// Registration happens on each view creation, but unregistering happens only in onDestroy.
		// The check keeps a recreated view from registering the same subscriber twice, which
		// EventBus rejects.
		if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);

		skipIndex = AppSettings.getInstance(getActivity()).isNoLoginMode() ? 3 : 4;

		// Both branches build arrays of 8 and 7 titles, matching the icon and badge arrays. On SDK
		// 16 and below, only the title of the last row differs.
		if (Build.VERSION.SDK_INT <= 16)
		{
			menuTitles = new String[] {getString(R.string.real_preview_menu), getString(R.string.playback_menu),
					getString(R.string.devmmanager_menu), getString(R.string.alarmmanager_menu), "",
					getString(R.string.filemanager_menu), getString(R.string.localesetting_menu), getString(R.string.sideber_exit)};

			localMenuTitles = new String[] {getString(R.string.real_preview_menu), getString(R.string.playback_menu),
					getString(R.string.devmmanager_menu), "", getString(R.string.filemanager_menu),
					getString(R.string.localesetting_menu), getString(R.string.sideber_exit)};
		}
		else
		{
			menuTitles = new String[] {getString(R.string.real_preview_menu), getString(R.string.playback_menu),
					getString(R.string.devmmanager_menu), getString(R.string.alarmmanager_menu), "",
					getString(R.string.filemanager_menu), getString(R.string.localesetting_menu), getString(R.string.userlogout_menu)};

			localMenuTitles = new String[] {getString(R.string.real_preview_menu), getString(R.string.playback_menu),
					getString(R.string.devmmanager_menu), "", getString(R.string.filemanager_menu),
					getString(R.string.localesetting_menu), getString(R.string.userlogout_menu)};
		}
		initMenu();
		applyAdapter();
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Example in the full menu: position 2 switches to tab 2, position 4 is the separator and does
	 * nothing, and position 5 switches to tab 4. AppConfig.selectedMenuRow keeps the raw list
	 * position, not the tab index.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// MainActivity is fetched on the first tap and kept. The cast fails if the host is any
		// other activity.
		if(null == this.mainActivity){
			mainActivity = (MainActivity)getActivity();
		}
		//跳过空白分隔项，其后的项下标减一
		if(position < skipIndex || position > skipIndex){
			AppConfig.selectedMenuRow = position;
			if(position > skipIndex){
				mainActivity.switchTab(position - 1);
			}else{
				mainActivity.switchTab(position);
			}
			// Redraws the rows after the selected row has changed.
			menuAdapter.notifyDataSetChanged();
		}
	}


}
