/*
 * Changes the protection password. The old password must equal the saved one, and the new one must
 * be non-empty and typed the same twice. Only then is it saved and the screen closed. Each failed
 * check shows one toast and leaves the screen open.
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
import com.tvviewer.eye.R;

public class ModifyPasswordActivity extends Activity implements View.OnClickListener {

	private EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;
	private TextView titleText;
	private ImageView backButton, saveButton;
	/**
	 * Filled from the edit fields on each save tap.
	 */
	private String oldPassword, newPassword, confirmPassword;

	private void initViews() {
		oldPasswordEdit = (EditText) findViewById(R.id.et_input_old_pass);
		newPasswordEdit = (EditText) findViewById(R.id.et_input_new_pass);
		confirmPasswordEdit = (EditText) findViewById(R.id.et_confirm_new_pass_protect);
		saveButton = (ImageView) findViewById(R.id.iv_save);
		backButton = (ImageView) findViewById(R.id.iv_back);
		saveButton.setVisibility(View.VISIBLE);
		backButton.setVisibility(View.VISIBLE);
		titleText = (TextView) findViewById(R.id.tv_app_title_text);
		titleText.setText(getString(R.string.PASSWORD_PROTECT));
	}

	private void setListeners() {
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// Back closes without saving, and the typed text is discarded.
			backButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.GONE);
			finish();
			break;
		case R.id.iv_save:
			oldPassword = oldPasswordEdit.getText().toString();
			newPassword = newPasswordEdit.getText().toString();
			confirmPassword = confirmPasswordEdit.getText().toString();

			// Checks run in order and stop at the first failure. With saved "1234", old "1234",
			// new "abc" and confirm "abd", only the different_password toast appears and nothing
			// is saved. An empty old password gets the same error as a wrong one.
			if (TextUtils.isEmpty(oldPassword)
					|| !AppSettings.getInstance(this).getProtectPassword().equals(oldPassword)) {
				Toast.makeText(ModifyPasswordActivity.this, getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR),
						Toast.LENGTH_SHORT).show();
			} else {
				if (TextUtils.isEmpty(newPassword)) {
					Toast.makeText(ModifyPasswordActivity.this, getString(R.string.input_pwd),
							Toast.LENGTH_SHORT).show();
				} else {
					if (TextUtils.isEmpty(confirmPassword)) {
						Toast.makeText(ModifyPasswordActivity.this, getString(R.string.input_pwd),
								Toast.LENGTH_SHORT).show();
					} else {
						if (!confirmPassword.equals(newPassword)) {
							Toast.makeText(ModifyPasswordActivity.this, getString(R.string.different_password),
									Toast.LENGTH_SHORT).show();
						} else {
							// The protection flag is stored as true together with the new
							// password.
							AppSettings.getInstance(this).setPasswordProtected(true);
							AppSettings.getInstance(this).setProtectPassword(newPassword);
							backButton.setVisibility(View.VISIBLE);
							saveButton.setVisibility(View.GONE);
							ModifyPasswordActivity.this.finish();
						}
					}
				}

			}
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_modify_password);

		initViews();
		setListeners();

        // modifyPasswordOpen is true exactly while this screen exists; onDestroy clears it.
        AppConfig.modifyPasswordOpen = true;
	}

    @Override
    public void onDestroy(){
        super.onDestroy();

        AppConfig.modifyPasswordOpen = false;
    }
}
