/*
 * Shows three local alarm preferences, sound, vibration and do-not-disturb, kept in AppSettings,
 * and writes each change back as soon as a box flips. The boxes are filled from stored values
 * before listeners are attached. Turning do-not-disturb on forces sound and vibration off and
 * disables their boxes, and turning it off only enables them again. onCreate also sets
 * AppConfig.alarmSettingOpened.
 */
package com.taltalia.eye.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.AppConfig;

import com.taltalia.eye.utils.AppSettings;
import com.tvviewer.eye.R;

/**
 * 报警设置: 声音, 震动, 免打扰.
 */
public class AlarmSettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private CheckBox noDisturbBox;
    // 声音
    private CheckBox soundBox;
    // 震动
    private CheckBox vibrationBox;

    private ImageView menuButton;
    private ImageView backButton;
    private TextView titleText;


    /**
     * Boxes are set from AppSettings before bindListeners attaches the listener, so these starting
     * values are not written back.
     */
    private void initViews() {
        menuButton = (ImageView) findViewById(R.id.iv_menu);
        backButton = (ImageView) findViewById(R.id.iv_back);
        menuButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);

        titleText = (TextView) findViewById(R.id.tv_app_title_text);
        titleText.setText(getString(R.string.alarm_settings));

        vibrationBox = (CheckBox) findViewById(R.id.cb_vibration);
        soundBox = (CheckBox) findViewById(R.id.notification_sound);
        noDisturbBox = (CheckBox) findViewById(R.id.cb_no_disturb);

        vibrationBox.setChecked(AppSettings.getInstance(this).isVibrationOn());
        soundBox.setChecked(AppSettings.getInstance(this).isSoundOn());
        noDisturbBox.setChecked(AppSettings.getInstance(this).isNoDisturb());

        boolean noDisturbOn = AppSettings.getInstance(this).isNoDisturb();
        // With do-not-disturb already on, sound and vibration start disabled, matching what
        // turning it on does.
        if (noDisturbOn) {
            soundBox.setEnabled(false);
            vibrationBox.setEnabled(false);
        }

    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        vibrationBox.setOnCheckedChangeListener(this);
        soundBox.setOnCheckedChangeListener(this);
        noDisturbBox.setOnCheckedChangeListener(this);

    }

    /**
     * Writes each box's new state to AppSettings; calling setChecked with the value the box
     * already has does not call listeners again.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.cb_vibration:
                vibrationBox.setChecked(isChecked);
                AppSettings.getInstance(AlarmSettingActivity.this).setVibrationOn(isChecked);
                break;
            case R.id.notification_sound:
                soundBox.setChecked(isChecked);
                AppSettings.getInstance(AlarmSettingActivity.this).setSoundOn(isChecked);
                break;
            case R.id.cb_no_disturb:
                // Turning do-not-disturb on clears sound and vibration in both the boxes and
                // AppSettings and then disables them; turning it off only enables them and leaves
                // them off. Clearing a box that was on also runs this method for that box, which
                // stores false again.
                if (isChecked) {
                    vibrationBox.setChecked(!isChecked);
                    AppSettings.getInstance(AlarmSettingActivity.this).setVibrationOn(!isChecked);

                    soundBox.setChecked(!isChecked);
                    AppSettings.getInstance(AlarmSettingActivity.this).setSoundOn(!isChecked);

                    soundBox.setEnabled(false);
                    vibrationBox.setEnabled(false);
                } else {
                    soundBox.setEnabled(true);
                    vibrationBox.setEnabled(true);
                }
                noDisturbBox.setChecked(isChecked);
                AppSettings.getInstance(AlarmSettingActivity.this).setNoDisturb(isChecked);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_alarm_setting);
        initViews();
        bindListeners();
        // Set each time this screen is created; nothing in this class resets it.
        AppConfig.alarmSettingOpened = true;
    }
}
