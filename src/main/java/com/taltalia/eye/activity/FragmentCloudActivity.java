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

	private ImageView Back;

	/** 存储 */
	private ImageView Save;

	private ImageView Menu;

	private TextView Title;

	private int Value;

	private int value2;

	/**
	 * 初始化界面
	 */
	private void initViews() {
		Back = (ImageView) findViewById(R.id.iv_back);
		Save = (ImageView) findViewById(R.id.iv_save);
		Menu = (ImageView) findViewById(R.id.iv_menu);
		Title = (TextView) findViewById(R.id.tv_app_title_text);

		Title.setText(getString(R.string.real_preview_cloud));
		Back.setVisibility(View.VISIBLE);
		Save.setVisibility(View.VISIBLE);
		Menu.setVisibility(View.GONE);
	}

	/**
	 * 绑定listener
	 */
	private void bindListeners() {
		Back.setOnClickListener(this);
		Save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			this.finish();
			break;

		case R.id.iv_save:

			// The last seekbar result wins. Step and position are always saved together from the
			// same source.
			if (MySeekbar.lastResult != null) {
				Value = MySeekbar.lastResult.getStep();
				value2 = MySeekbar.lastResult.getPosition();
			}
			// 没有拖动seekbar存默认值
			else {
				Value = 5;
				value2 = 375;
			}
			AppSettings.getInstance(this).setCloudStep(
					Value);
			AppSettings.getInstance(this).setPosition(
					value2);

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
		// Sets the shared connection flag on every creation; it is not cleared here.
		AppConfig.isConnected = true;

	}

}
