/*
 * Sets a new protection password. Both fields must be non-empty and equal; then protection is
 * switched on, the password is saved and the screen closes. A failed check shows one toast and
 * keeps the screen open, and back closes without saving.
 */
package com.taltalia.eye.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppConfig;

import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.Logger;
import com.tvviewer.eye.R;

public class PasswordProtectSettingActivity extends Activity implements View.OnClickListener {

	private EditText passwordEdit, confirmPasswordEdit;
	private ImageView backButton, saveButton;
	private TextView titleText;
	/**
	 * Read from the two edit fields on each save tap.
	 */
	private String password, confirmPassword;

	private void initViews(){
		backButton = (ImageView) findViewById(R.id.iv_back);
		saveButton = (ImageView) findViewById(R.id.iv_save);
		backButton.setVisibility(View.VISIBLE);
		saveButton.setVisibility(View.VISIBLE);
		passwordEdit = (EditText) findViewById(R.id.et_input_pass);
		confirmPasswordEdit = (EditText) findViewById(R.id.et_confirm_pass);
		titleText = (TextView) findViewById(R.id.tv_app_title_text);
		titleText.setText(getString(R.string.PASSWORD_PROTECT));
	}

	private void setListeners(){
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v){
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_save:
			password = passwordEdit.getText().toString();
			confirmPassword = confirmPasswordEdit.getText().toString();

			// Checks stop at the first failure. "abc" and "abc" is saved; "abc" and "" shows
			// input_pwd; "abc" and "abd" shows different_password.
			if (TextUtils.isEmpty(password)) {
				Toast.makeText(PasswordProtectSettingActivity.this, getString(R.string.input_pwd),
						Toast.LENGTH_SHORT).show();
			}
			else {
				if (TextUtils.isEmpty(confirmPassword)) {
					Toast.makeText(PasswordProtectSettingActivity.this, getString(R.string.input_pwd), Toast.LENGTH_SHORT)
					.show();
				}
				else {
					if (!password.equals(confirmPassword)) {
						Toast.makeText(PasswordProtectSettingActivity.this, getString(R.string.different_password),
								Toast.LENGTH_SHORT).show();

					}
					else {
						// The flag and the password are stored together. PassProtectActivity reads
						// the flag in onResume to tick its checkbox after this screen closes.
						AppSettings.getInstance(this).setPasswordProtected(true);
						AppSettings.getInstance(this).setProtectPassword(password);
						backButton.setVisibility(View.GONE);
						saveButton.setVisibility(View.GONE);
						PasswordProtectSettingActivity.this.finish();
					}
				}
			}
			break;

        default: break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_setting_pass_protect);

		initViews();
		setListeners();

        // passProtectOpen is true only while this screen exists; onDestroy clears it.
        AppConfig.passProtectOpen = true;

		Logger.log("popBackStack onCreate");
	}

    @Override
    public void onDestroy(){
        super.onDestroy();

        AppConfig.passProtectOpen = false;
    }
}
