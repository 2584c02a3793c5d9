/*
 * Requests a forgotten password by username and shows where it was sent. The username field is
 * prefilled from the intent's "username" extra; a tap checks the field and the network, then calls
 * LoginManager.findPassword. On success the send button shows a masked email, or a not-registered
 * message for an empty reply, and stays disabled for a short while.
 */
package com.taltalia.eye.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import listener.ui.ProgressDialogListener;
import listener.ui.ThrottledClickListener;

import com.taltalia.eye.app.BaseActivity;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.LoginManager;
import com.tvviewer.eye.R;

/**
 * 找回登陆密码界面
 */
public class FindPassWordActivity extends BaseActivity {

	private EditText usernameEdit;
	private Button bt_send_to_email;
	private String username;

	/**
	 * 初始化界面
	 */
	private void initViews() {
		usernameEdit = (EditText) findViewById(R.id.et_find_username);
		bt_send_to_email = (Button) findViewById(R.id.bt_send_to_email);
		bt_send_to_email.setClickable(true);
		bt_send_to_email.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View v) {
				requestPassword(FindPassWordActivity.this);
			}
		});

		Intent intent = getIntent();
		String username = intent.getStringExtra("username");
		usernameEdit.setText(username);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pass_word);
		setTitleWithButtons(getString(R.string.login), 1);
		initViews();
	}

	private void requestPassword(Context context) {
		username = getTextOf(usernameEdit);
		// An empty username stops here with a hint, before any network check.
		if (isStringEmpty(username)) {
			showToast(getString(R.string.input_username));
			return;
		}

		// No request is made without a network connection.
		if (!CommonUtils.isNetworkAvailable(this)) {
			showToast(getString(R.string.networkerro));
			return;
		}

		LoginManager.getInstance().findPassword(username,
				new ProgressDialogListener(context) {
					@Override
					public void onError(Object result) {
						super.onError(result);
						// The error result is shown as a toast, so it must be a String.
						String msg =(String) result;
						showToast(msg);// 弹出找回密码失败
					}

					@Override
					public void onSuccess(Object obj) {
						super.onSuccess(obj);
						String email = (String) obj;
						// An empty reply is taken to mean the username is not registered.
						if (email.equals("")) {
							bt_send_to_email.setText(getString(R.string.login_username_not_registered));
						} else {
							StringBuffer sb = new StringBuffer();
							String name = email.substring(0, email.indexOf('@'));
							if (name.length() > 3) {
								for (int i = 3; i < name.length(); i++) {
									sb.append('*');
								}
								email = email.substring(0, 3) + sb + email.substring(email.indexOf('@'));
							} else {
								for (int i = 0; i < name.length(); i++) {
									sb.append('*');
								}
								email = sb + email.substring(email.indexOf('@'));
							}
							bt_send_to_email.setText(getString(R.string.has_sent)
									+ " : " + email);
						}
						// Blocks further requests until the delayed task runs.
						bt_send_to_email.setClickable(false);
						Handler handler = new Handler();
						// The original button text and clicks return after 3000 ms.
						handler.postDelayed(new Runnable() {
							public void run() {
								bt_send_to_email.setText(getString(R.string.send_password_to_email));
								bt_send_to_email.setClickable(true);
							}
						}, 3000);
					}

				}, context);

	}

}
