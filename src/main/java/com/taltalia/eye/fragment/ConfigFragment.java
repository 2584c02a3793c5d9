/*
 * Hosts the settings screen in the main activity: it sets the title bar to the settings title,
 * hides the save icon, and places a ConfigContentFragment in the config_content container through
 * the child fragment manager. The menu icon toggles the activity's side menu. findViews runs
 * before initContent and bindClickListeners because both use the fields it fills.
 */
package com.taltalia.eye.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.app.BaseFrg;
import com.tvviewer.eye.R;

/**
 *	配置界面
 */
public class ConfigFragment extends BaseFrg implements View.OnClickListener{

	private MainActivity mainActivity;
	private View rootView;
    private ImageView menuButton;
    private ImageView saveButton;
    
    @Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
    	// The cast requires the host to be MainActivity; any other host throws ClassCastException
    	// here.
    	mainActivity = (MainActivity) getActivity();
    	rootView = inflater.inflate(R.layout.fragment_config, null);
    	findViews();
    	initContent();
    	bindClickListeners();
        return rootView;
    }

    private void bindClickListeners() {
    	menuButton.setOnClickListener(this);
    }

    public void initContent() {

        setupTitleBar(rootView,getString(R.string.localesetting_menu),1);
        saveButton.setVisibility(View.GONE);
        
        ConfigContentFragment contentFragment = new ConfigContentFragment();
        // Using replace means a rebuilt view swaps out any content fragment already in the
        // container instead of stacking a second one.
        getChildFragmentManager().beginTransaction().replace(R.id.config_content, contentFragment).commit();
        
	}
    
    private void findViews() {
        menuButton = (ImageView) rootView.findViewById(R.id.iv_menu);
        saveButton = (ImageView) rootView.findViewById(R.id.iv_save);
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_menu:
			mainActivity.toggleMenu();
			break;
		default:
			break;
		}
		
	}
    
}
