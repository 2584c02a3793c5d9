/*
 * Pan-tilt settings screen: back closes it, and save stores the step and position last reported by
 * MySeekbar in AppSettings. If MySeekbar has no result, step 5 and position 375 are saved. Opening
 * the screen sets AppConfig.cloudStepOpened.
 */
package com.taltalia.eye.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppConfig;

import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.widget.MySeekbar;
import com.tvviewer.eye.R;

/**
 * 实时预览界面云台界面
 */
public class FragmentCloudActivity extends Activity implements View.OnClickListener {

	private ImageView backButton;

	/** 存储 */
	private ImageView saveButton;

	private ImageView menuButton;

	private TextView titleText;

	/**
	 * Step and position copied from the seekbar's last result when saving.
	 */
	private int cloudStep;

	private int position;

	/**
	 * 初始化界面
	 */
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.iv_back);
		saveButton = (ImageView) findViewById(R.id.iv_save);
		menuButton = (ImageView) findViewById(R.id.iv_menu);
		titleText = (TextView) findViewById(R.id.tv_app_title_text);

		titleText.setText(getString(R.string.real_preview_cloud));
		backButton.setVisibility(View.VISIBLE);
		saveButton.setVisibility(View.VISIBLE);
		menuButton.setVisibility(View.GONE);
	}

	/**
	 * 绑定listener
	 */
	private void bindListeners() {
		backButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;

		case R.id.iv_save:

			// MySeekbar.lastResult is static, so it holds the value from any seekbar use in the
			// app.
			if (MySeekbar.lastResult != null) {
				cloudStep = MySeekbar.lastResult.getStep();
				position = MySeekbar.lastResult.getPosition();
			}
			// 没有拖动seekbar存默认值
			else {
				cloudStep = 5;
				position = 375;
			}
			// Both values are written on each save, even when unchanged.
			AppSettings.getInstance(this).setCloudStep(
					cloudStep);
			AppSettings.getInstance(this).setPosition(
					position);

			Toast.makeText(getApplicationContext(),
					getString(R.string.ptz_save), Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_cloud_step);
		initViews();
		bindListeners();
		// Set on each creation; no shown code resets it.
		AppConfig.cloudStepOpened = true;

	}

}
