/*
 * Turns password protection off once the user enters the stored protect password. The save button
 * compares the typed text with AppSettings.getProtectPassword(). On a match it clears the
 * protected flag and the stored password and closes; otherwise it shows the wrong-password message
 * and stays open. The back button closes without any change.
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

public class CancelPassActivity extends Activity implements View.OnClickListener {

    private ImageView backButton;
    private ImageView saveButton;
    private EditText passwordEdit;
    private TextView titleText;

    private String inputPass;

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        saveButton = (ImageView) findViewById(R.id.iv_save);
        backButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        passwordEdit = (EditText) findViewById(R.id.et_input_pass_cancel);

        titleText = (TextView) findViewById(R.id.tv_app_title_text);
        titleText.setText(getString(R.string.PASSWORD_PROTECT));
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

            case R.id.iv_save:
                inputPass = passwordEdit.getText().toString();
                // Empty input is rejected before the comparison, so a blank entry never matches.
                if (!TextUtils.isEmpty(inputPass) && AppSettings.getInstance(this).getProtectPassword().equals(inputPass)) {
                    // Both the flag and the stored password are cleared before the screen closes.
                    AppSettings.getInstance(this).setPasswordProtected(false);
                    AppSettings.getInstance(this).setProtectPassword(null);
                    finish();
                } else {
                    Toast.makeText(this, this.getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR), Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_cancel_pass);
        initViews();
        // cancelPassOpen stays true while this screen exists and is reset in onDestroy.
        AppConfig.cancelPassOpen = true;
        bindListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppConfig.cancelPassOpen = false;
    }

}
