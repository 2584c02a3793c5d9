/*
 * Shows the password-protection switch and a row for changing the password, and opens the screen
 * that sets, cancels or changes it. The checkbox only launches those screens. onResume then sets
 * the checkbox and the row's text colour from the saved setting, so both show what the launched
 * screen actually stored.
 */
package com.taltalia.eye.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.Logger;
import com.tvviewer.eye.R;

public class PassProtectActivity extends Activity implements View.OnClickListener {

	private TextView titleText;
	private ImageView backButton;
	private CheckBox passProtectCheckBox;
	private LinearLayout modifyPassLayout;
	private TextView modifyPassText;

	private void initViews(){
		backButton = (ImageView) findViewById(R.id.iv_back);
		titleText = (TextView) findViewById(R.id.tv_app_title_text);
		titleText.setText(getString(R.string.PASSWORD_PROTECT));

		backButton.setVisibility(View.VISIBLE);
		titleText.setVisibility(View.VISIBLE);

		passProtectCheckBox = (CheckBox) findViewById(R.id.cb_pass_protect);
		modifyPassText = (TextView) findViewById(R.id.tv_modify_pass_protect);
		modifyPassLayout = (LinearLayout) findViewById(R.id.linearlayout_modify_pass_protect);
	}

	/**
	 * 设置监听
	 */
	private void setListeners(){
		backButton.setOnClickListener(this);
		passProtectCheckBox.setOnClickListener(this);
		modifyPassLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.cb_pass_protect:
			// A CheckBox toggles before its click listener runs, so isChecked is the new state.
			// Ticked opens the setup screen, and unticked opens the cancel screen.
			if(passProtectCheckBox.isChecked()){
				startActivity(new Intent(PassProtectActivity.this,PasswordProtectSettingActivity.class));
			}
			else{
				startActivity(new Intent(PassProtectActivity.this, CancelPassActivity.class));
			}

			break;
        case R.id.linearlayout_modify_pass_protect:
        	// The modify row does nothing while protection is off. onResume greys its text in that
        	// case.
        	if (AppSettings.getInstance(PassProtectActivity.this).isPasswordProtected()) {
        		startActivity(new Intent(PassProtectActivity.this,ModifyPasswordActivity.class));
        	}

        	break;

        default: break;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		Logger.log("onCreateView ");
		this.setContentView(R.layout.fragment_pass_protect_main);
		initViews();
		setListeners();

	}

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

	@Override
	public void onResume(){
		super.onResume();

		if (AppSettings.getInstance(this).isPasswordProtected()) {
			modifyPassText.setTextColor(getResources().getColor(R.color.text_color_custom));
		}
		else {
			modifyPassText.setTextColor(getResources().getColor(R.color.text_color_hint_custom));
		}
		// If the user ticks the box and then backs out of setup without saving, protection is
		// still off, so the box shows unticked again on return.
		passProtectCheckBox.setChecked(AppSettings.getInstance(this).isPasswordProtected());
	}

}
