/*
 * Shows the available app update and drives the APK download, with progress kept in static fields
 * of VersionUpdate. onResume sets running and submits a loop that sends a message each second to a
 * main-thread handler, which reads downloadProgress and downloadedBytes to refresh the bar and the
 * "downloaded/total" text. onPause clears running, which ends the loop. The begin button may show
 * a mobile-data warning before startUpdate calls downloadApk. The stop button zeroes the counters
 * and sets AppConfig.updateStopped. onStart chooses which button is visible from whether
 * downloadProgress is nonzero, so a download already in progress shows again when the screen
 * returns.
 */
package com.taltalia.eye.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.device.core.component.AppComponent;
import app.config.AppConfig;
import listener.ui.ProgressDialogListener;

import com.taltalia.eye.app.BaseActivity;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.VersionUpdate;
import com.tvviewer.eye.R;

import java.text.DecimalFormat;

public class VersionFeatureActivity extends BaseActivity implements View.OnClickListener {
	private ImageView beginUpdateButton, stopUpdateButton;
	private TextView featureMessage, featureTitle, versionTime, versionMessage,
			apkName, fileProgress;
	/**
	 * Replaced with a new Message on every loop pass.
	 */
	private Message progressMessage;
	private ProgressBar progressBar;
	/**
	 * Written on the main thread in onPause and onResume; read by the ProgressThread loop as its
	 * stop condition.
	 */
	private boolean running = false;
	/**
	 * Built on the main thread with its looper, so handleMessage may update views.
	 */
	Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {// 更新进度
				if (VersionUpdate.downloadProgress != 0) {
					progressBar.setProgress(VersionUpdate.downloadProgress);
					fileProgress.setText(formatFileSize() + "/"+AppSettings.getInstance(
							getApplicationContext()).getApkSize());
				} else {
					// The text is written out here because formatFileSize with zero bytes gives
					// ".00B": the "#.00" pattern drops a zero integer part.
					progressBar.setProgress(0);
					fileProgress.setText("0.00B/" + AppSettings.getInstance(
							getApplicationContext()).getApkSize());
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Persian, Arabic and Hebrew locales get the separate right-to-left layout.
		if (getResources().getConfiguration().locale.getLanguage().equals("fa")
				|| getResources().getConfiguration().locale.getLanguage().equals("ar")
				|| getResources().getConfiguration().locale.getLanguage().equals("he")) {
			setContentView(R.layout.activity_version_feature_fa);
		} else {
			setContentView(R.layout.activity_version_feature);
		}
		setTitleWithButtons(getString(R.string.version_update), 1);
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The loop sees this only after its current sleep, so it stops within about a second.
		running = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		running = true;
		// Each resume submits a fresh progress loop to the shared executor, as onPause ends the
		// last one; ProgressThread is used only as a Runnable here.
		AppComponent.getInstance().getExecutor().execute(new ProgressThread());
		// Both outcomes show the description stored in AppSettings, whether or not the check
		// succeeded.
		VersionUpdate.getInstance().checkVersion(new ProgressDialogListener() {

			@Override
			public void onError(Object result) {
				featureMessage.setText(AppSettings.getInstance(getApplicationContext()).getUpdateDescription());
			}

			@Override
			public void onSuccess(Object result) {
				featureMessage.setText(AppSettings.getInstance(getApplicationContext()).getUpdateDescription());
			}
		}, getApplicationContext());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs before onResume. Nonzero progress means a download is running, so the stop
		// button and progress views are shown.
		if (VersionUpdate.downloadProgress != 0) {
			stopUpdateButton.setVisibility(View.VISIBLE);
			beginUpdateButton.setVisibility(View.GONE);
			setUpdatingView(true);
		} else {
			stopUpdateButton.setVisibility(View.GONE);
			beginUpdateButton.setVisibility(View.VISIBLE);
			setUpdatingView(false);
		}
	}

	/** Posts a progress refresh to the handler once a second while the screen is shown. */
	class ProgressThread extends Thread {
		@Override
		public void run() {
			while (running) {
				progressMessage = new Message();
				progressMessage.what = 1;
				// A fresh Message is built each pass because a Message handed to sendMessage
				// belongs to the queue until it is handled.
				progressHandler.sendMessage(progressMessage);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt is only logged. The loop keeps going while running is true.
					e.printStackTrace();
				}
			}
		}
	}

	private void initViews() {
		// backButton is an inherited field and is assigned here.
		backButton = (ImageView) findViewById(R.id.iv_back);
		versionTime = (TextView) findViewById(R.id.version_time);
		featureTitle = (TextView) findViewById(R.id.version_message_feature_title);
		featureMessage = (TextView) findViewById(R.id.version_message_feature);
		apkName = (TextView) findViewById(R.id.tv_apk_name);
		fileProgress = (TextView) findViewById(R.id.tv_file_progress);
		versionMessage = (TextView) findViewById(R.id.tv_version_message);
		beginUpdateButton = (ImageView) findViewById(R.id.iv_begin_update);
		stopUpdateButton = (ImageView) findViewById(R.id.iv_stop_update);
		beginUpdateButton.setOnClickListener(this);
		stopUpdateButton.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.pb_version_update);
		backButton.setOnClickListener(this);
		apkName.setText(getResources().getString(R.string.app_name) + " V"
				+ AppSettings.getInstance(getApplicationContext()).getVersionName());
		versionTime.setText("["+getString(R.string.release_time)+"] "
				+ AppSettings.getInstance(getApplicationContext()).getReleaseTime());
		featureTitle.setText("["+getString(R.string.update_describe)+"] ");
		versionMessage.setText(getString(R.string.apk_file_size) + ":"
				+ AppSettings.getInstance(getApplicationContext()).getApkSize());
		// Starts at zero downloaded bytes. The progress views stay hidden until
		// setUpdatingView(true).
		fileProgress.setText("0.00B/" + AppSettings.getInstance(getApplicationContext()).getApkSize());
	}

	@Override
	public void onClick(View pView) {

		switch (pView.getId()) {
		case R.id.iv_back:
			this.finish();
			break;
		case R.id.iv_begin_update: {
			// Stop sets updateStopped, and only downloadApk's onCancel clears it, so begin taps
			// are ignored until then.
			if (AppConfig.updateStopped) {
				return;
			}
			setUpdatingView(true);
			stopUpdateButton.setVisibility(View.VISIBLE);
			beginUpdateButton.setVisibility(View.GONE);
			// Only a mobile connection without Wi-Fi triggers the data warning. Once the user
			// accepts it, AppConfig.updateOnMobileAllowed is set and later starts skip the warning.
			if (CommonUtils.isNetworkAvailable(this)
					&& CommonUtils.isMobileConnected(this)
					&& !CommonUtils.isWifiConnected(this)) {
				if (!AppConfig.updateOnMobileAllowed) {
					showMobileWarning(this);
				} else {
					startUpdate();
				}
			} else {
				startUpdate();
			}
			break;
		}

		case R.id.iv_stop_update:
			setUpdatingView(false);
			stopUpdateButton.setVisibility(View.GONE);
			beginUpdateButton.setVisibility(View.VISIBLE);
			// Zeroed counters make the next onStart show the begin button.
			VersionUpdate.downloadProgress = 0;
			VersionUpdate.downloadedBytes = 0;
			AppConfig.updateStopped = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the download through VersionUpdate. The listener resets the views and counters on
	 * cancel and installs the APK on a finished download.
	 */
	public void startUpdate() {
		VersionUpdate.getInstance().downloadApk(new ProgressDialogListener() {

			@Override
			public void onCancel() {
				super.onCancel();
				setUpdatingView(false);
				// Clearing updateStopped lets the begin button work again.
				AppConfig.updateStopped = false;
				stopUpdateButton.setVisibility(View.GONE);
				beginUpdateButton.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				fileProgress.setText("0.00B/"
						+ AppSettings.getInstance(getApplicationContext()).getApkSize());
				VersionUpdate.downloadProgress = 0;
				VersionUpdate.downloadedBytes = 0;
				VersionUpdate.deleteApk(VersionFeatureActivity.this);

			}

			@Override
			public void onTimeout(Object pResult) {
				super.onTimeout(pResult);
			}

			@Override
			public void onSuccess(Object pResult) {
				super.onSuccess(pResult);
				// Installs only when the user has not stopped the download and progress is 100.
				// Counters are zeroed first, so a later onStart shows the begin button.
				if (!AppConfig.updateStopped
						&& VersionUpdate.downloadProgress == 100) {
					VersionUpdate.downloadProgress = 0;
					VersionUpdate.downloadedBytes = 0;
					setUpdatingView(false);
					stopUpdateButton.setVisibility(View.GONE);
					beginUpdateButton.setVisibility(View.VISIBLE);
					VersionUpdate.getInstance().installApk(VersionFeatureActivity.this);
				}
			}

		}, getApplicationContext());
	}

	/**
	 * Swaps the file-size text for the progress bar and progress text, or back.
	 */
	private void setUpdatingView(boolean isUpdating) {
		if (isUpdating) {
			versionMessage.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			fileProgress.setVisibility(View.VISIBLE);
		} else {
			versionMessage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			fileProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Non-null while this screen's warning dialog is open, so a second tap does not open another
	 * one.
	 */
	private AlertDialog.Builder mobileWarningBuilder;

	/**
	 * 流量限制弹窗
	 * 
	 * @param ctx
	 */
	@SuppressLint("NewApi")
	public void showMobileWarning(Context ctx) {
		// Returns while a warning is already open, so repeated taps open only one dialog.
		if (mobileWarningBuilder != null) {
			return;
		}
		mobileWarningBuilder = new AlertDialog.Builder(ctx);
		mobileWarningBuilder.setMessage(R.string.network_to_mobile_warning);
		mobileWarningBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				mobileWarningBuilder = null;
				setUpdatingView(false);
				stopUpdateButton.setVisibility(View.GONE);
				beginUpdateButton.setVisibility(View.VISIBLE);
			}
		});
		// The negative slot has the OK label and starts the download. Accepting once skips the
		// warning on later starts.
		mobileWarningBuilder.setNegativeButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppConfig.updateOnMobileAllowed = true;
						mobileWarningBuilder = null;
						startUpdate();
					}
				});
		// The positive slot has the Cancel label and resets the views and counters as a stop does,
		// but leaves updateStopped unchanged.
		mobileWarningBuilder.setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppConfig.updateOnMobileRefused = true;
						mobileWarningBuilder = null;
						setUpdatingView(false);
						stopUpdateButton.setVisibility(View.GONE);
						beginUpdateButton.setVisibility(View.VISIBLE);
						VersionUpdate.downloadProgress = 0;
						VersionUpdate.downloadedBytes = 0;
					}
				});
		mobileWarningBuilder.create().show();
	}

	/**
	 * Scales downloadedBytes by 1024 steps with two decimals. For example, 512 gives "512.00B",
	 * 1536 gives "1.50K" and 5242880 gives "5.00M". Sizes of 1 GiB or more give an empty string.
	 */
	private String formatFileSize() {
		String fileSizeString = "";
		DecimalFormat df = new DecimalFormat("#.00");
		if (VersionUpdate.downloadedBytes < 1024) {
			fileSizeString = df.format((double) VersionUpdate.downloadedBytes)
					+ "B";
		} else if (VersionUpdate.downloadedBytes < 1048576) {
			fileSizeString = df.format((double) VersionUpdate.downloadedBytes / 1024)
					+ "K";
		} else if (VersionUpdate.downloadedBytes < 1073741824) {
			fileSizeString = df.format((double) VersionUpdate.downloadedBytes / 1048576)
					+ "M";
		} else {
			fileSizeString = "";
		}
		return fileSizeString;
	}
	

}
