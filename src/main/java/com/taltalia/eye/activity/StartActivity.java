/*
 * Runs the launch flow: closes itself if it is started again on top of an existing task, otherwise
 * clears the started and resumed flags in AppSettings, cancels notification 1 and asks for
 * permissions. Granted permissions lead to the password check, which either shows a password
 * dialog or opens HelloActivity after a delay. Denied permissions show a settings dialog whose
 * action asks for permissions again.
 */
package com.taltalia.eye.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velvelix.mvpart.util.ActivityUtil;
import com.taltalia.eye.utils.AppSettings;
import com.tvviewer.eye.R;
import com.yanzhenjie.permission.Setting;

import java.util.List;

public class StartActivity extends Activity {
	/**
	 * Created in the field initializer on the main thread, so the delayed HelloActivity launch
	 * runs on the main thread.
	 */
	private Handler handler = new Handler();
	private String inputPassword;
	private EditText passwordEdit;
	private Button okButton;
	private Button cancelButton;
	private Dialog passwordDialog;
	/**
	 * Set by every permission callback to the latest result.
	 */
	private boolean permissionGranted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Started again on top of an existing task: just close and keep that task
		if (!isTaskRoot()
				&& (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
		setContentView(R.layout.activity_start);
		// Both flags are cleared before any permission or password step runs.
		AppSettings.getInstance().setStartedFlag(false);
		AppSettings.getInstance().setResumedFlag(false);
		NotificationManager notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
		requestPermissions();
	}

	/**
	 * The auto-login setting does not change the outcome: in both branches a password-protected
	 * app shows the dialog, and any other app opens HelloActivity.
	 */
	private void checkPassProtect() {
		if (AppSettings.getInstance().isAutoLogin()) {
			if (AppSettings.getInstance().isPasswordProtected()) {
				showPassProtectDialog();
			} else {
				openHelloActivity();
			}
		} else {
			if (AppSettings.getInstance().isPasswordProtected()) {
				showPassProtectDialog();
			} else {
				openHelloActivity();
			}
		}
	}

	/**
	 * Inflates the password layout, wires the two buttons, and shows a dialog sized from the
	 * display. The buttons are the only way to close it.
	 */
	private void showPassProtectDialog() {
		LinearLayout passProtectLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.passprotect, null);
		passwordEdit = (EditText) passProtectLayout.findViewById(R.id.et_pass_protect_alert);
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Input is cut off at 10 characters as it is typed.
		passwordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		okButton = (Button) passProtectLayout
				.findViewById(R.id.pass_protect_ok_alert2);
		cancelButton = (Button) passProtectLayout
				.findViewById(R.id.pass_protect_cancel_alert2);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputPassword = passwordEdit.getText().toString();
				// Exact, case-sensitive match. On a mismatch the dialog stays open and only a
				// toast is shown.
				if (AppSettings.getInstance(StartActivity.this).getProtectPassword().equals(inputPassword)) {
					passwordDialog.dismiss();
					openHelloActivity();
				} else {
					Toast.makeText(StartActivity.this, R.string.PASS_ERROR, Toast.LENGTH_SHORT).show();
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordDialog.dismiss();
				// Cancel closes the app without opening HelloActivity.
				finish();
			}
		});
		// The listeners above read passwordDialog only when clicked, and that can happen only
		// after it is assigned and shown here.
		passwordDialog = new Dialog(this, R.style.CustomDialogTheme);
		passwordDialog.setContentView(passProtectLayout);
		Window dialogWindow = passwordDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		Display d = getWindowManager().getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		// Dialog is 70% of display width and a quarter of its height, e.g. a 1080x1920 display
		// gives 756x480.
		lp.width = (width * 7 / 10);
		lp.height = (height / 4);
		dialogWindow.setAttributes(lp);
		passwordDialog.show();
		// Back presses and outside taps no longer dismiss the dialog.
		passwordDialog.setCancelable(false);
	}

	private void openHelloActivity() {
		// Waits 2000 ms, then starts HelloActivity and finishes so this screen does not stay in
		// the back stack.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(StartActivity.this, HelloActivity.class));
				finish();
			}
		}, 2000);
	}

	private void requestPermissions() {
		ActivityUtil.PermissionCallback callback = new ActivityUtil.PermissionCallback() {
			@Override
			public void onGranted() {
				permissionGranted = true;
				checkPassProtect();
			}

			@Override
			public void onDenied(List<String> permissions) {
				permissionGranted = false;
				// The settings action calls requestPermissions again, so the request repeats each
				// time it is denied.
				ActivityUtil.showSettingDialog(StartActivity.this, permissions, new Setting.Action() {
					@Override
					public void onAction() {
						requestPermissions();
					}
				});
			}

			@Override
			public void onAlwaysDenied(List<String> permissions) {
				permissionGranted = false;
				ActivityUtil.showSettingDialog(StartActivity.this, permissions, new Setting.Action() {
					@Override
					public void onAction() {
						requestPermissions();
					}
				});
			}
		};
		// From API 29 no permissions are named. Below it, both storage permissions and phone state
		// are requested.
		if (Build.VERSION.SDK_INT >= 29) {
			ActivityUtil.requestPermissions(this, callback);
		} else {
			ActivityUtil.requestPermissions(this, callback,
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_PHONE_STATE);
		}
	}
}
