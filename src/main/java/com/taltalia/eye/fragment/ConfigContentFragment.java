/*
 * Shows the settings menu as five tappable rows, each opening its own screen, and switches the
 * host activity's title bar to hide the back and save icons and show the menu icon. onCreateView
 * inflates the layout, findViews looks up the rows and title-bar icons, the new-version badge is
 * set from AppSettings, and the rows get this fragment as their click listener. findViews has to
 * run first because the other two steps use the fields it fills. onClick dispatches on the tapped
 * row's id.
 */
package com.taltalia.eye.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.config.AppConfig;

import com.taltalia.eye.activity.AboutActivity;
import com.taltalia.eye.activity.AlarmSettingActivity;
import com.taltalia.eye.activity.FragmentCloudActivity;
import com.taltalia.eye.activity.HelloActivity;
import com.taltalia.eye.activity.PassProtectActivity;
import com.taltalia.eye.app.BaseFrg;
import com.taltalia.eye.utils.AppSettings;
import com.tvviewer.eye.R;

/**
 * 配置内容界面
 */
public class ConfigContentFragment extends BaseFrg implements View.OnClickListener{

	private View rootView;
    private LinearLayout passProtectLayout;
    private LinearLayout cloudLayout;
    private LinearLayout alarmLayout;
    private LinearLayout helloLayout;
    private LinearLayout aboutLayout;
    //新版本提示图标
    private ImageView aboutNewImage;
    
    //标题栏控件
    private ImageView backButton;
    private ImageView saveButton;
    private ImageView menuButton;
    
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	rootView = inflater.inflate(R.layout.fragment_config_content, null);
    	findViews();
    	updateAboutNewVisibility();
    	bindClickListeners();

		return rootView;
	}

	private void bindClickListeners() {
        passProtectLayout.setOnClickListener(this);
        cloudLayout.setOnClickListener(this);
        alarmLayout.setOnClickListener(this);
        helloLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
    }

	private void findViews() {
        passProtectLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        cloudLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout2);
        alarmLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout3);
        helloLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout4);
        aboutLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout5);

        // These icons are looked up in the activity's view tree, not in rootView, so they must
        // already be in that tree when this runs; a null lookup would make the setVisibility calls
        // throw.
        backButton = (ImageView) getActivity().findViewById(R.id.iv_back);
        saveButton = (ImageView) getActivity().findViewById(R.id.iv_save);
        backButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        menuButton = (ImageView) getActivity().findViewById(R.id.iv_menu);
        menuButton.setVisibility(View.VISIBLE);
        
        aboutNewImage = (ImageView) rootView.findViewById(R.id.iv_about_new);

    }
	
	/**
	 * Only onCreateView calls this, so the badge reflects the flag as it was when the view was
	 * built and changes only when the view is rebuilt.
	 */
	private void updateAboutNewVisibility(){
		if (AppSettings.getInstance(getActivity()).hasNewVersion()) {
			aboutNewImage.setVisibility(View.VISIBLE);
		}else {
			aboutNewImage.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
		// Each of the five row ids starts one screen with no extras; any other id falls to default
		// and does nothing.
		switch (view.getId()) {
		case R.id.linearLayout1:
			Intent protectIntent = new Intent(getActivity(), PassProtectActivity.class);
			startActivity(protectIntent);
			break;
		case R.id.linearLayout2:
			Intent cloudIntent = new Intent(getActivity(), FragmentCloudActivity.class);
			startActivity(cloudIntent);
			break;
		case R.id.linearLayout3:
			Intent alarmIntent = new Intent(getActivity(), AlarmSettingActivity.class);
			startActivity(alarmIntent);
			break;
		case R.id.linearLayout4:
			// The global login flag is set to true before HelloActivity starts, so code that reads
			// AppConfig.guideFromSettings from then on sees it set.
			AppConfig.guideFromSettings = true;
			
			Intent helloIntent = new Intent(getActivity(), HelloActivity.class);
			startActivity(helloIntent);
			break;
		case R.id.linearLayout5:
			Intent about = new Intent(getActivity(),AboutActivity.class);
			startActivity(about);
			break;

		default:
			break;
		}
	}
}
