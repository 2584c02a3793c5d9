/*
 * Common screen base that adds title-bar setup, toast display, keyboard hiding, text helpers for
 * views, and a logout-based connect flow on top of AndroidBaseActivity_SFA. Subclasses call
 * setTitleWithButtons or setTitleText after their layout is set, because both look up views by id.
 * connectClient and showExitDialog share one pattern: ConnectHelper.logout reports through a
 * Handler, and the result is turned into 1 or -1 and sent through a CallbackHandler to the
 * caller's RequestCallback. onCreate checks whether the language changed once the parent class has
 * registered the activity.
 */
package com.taltalia.eye.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dispatch.CallbackHandler;
import app.play.listener.RequestCallback;
import app.play.model.LanguageRestarter;

import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.activity.StartActivity;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.Logger;
import com.tvviewer.eye.R;

public class BaseActivity extends AndroidBaseActivity_SFA {
	/**
	 * One Toast is kept and reused, so a new message replaces the shown text instead of queuing
	 * another toast.
	 */
	private Toast toast;

	public ClientCore clientCore;
	protected AppSettings settingsHelper;

	private TextView titleView;
	public ImageView backButton;
	public ImageView rightButton;
	public ImageView saveButton;
	public ImageView menuButton;
	public ImageView deviceButton;

	public boolean isStringEmpty(String string) {
		return TextUtils.isEmpty(string);
	}

	/**
	 * Unlike getTextOf, a null view throws here; a view that is not a TextView gives "" and so
	 * counts as empty.
	 */
	public boolean isTextEmpty(Object view) {
		if (view == null) throw new NullPointerException();
		String str = getTextOf(view);
		return TextUtils.isEmpty(str);
	}

	/**
	 * The flags value picks which header buttons appear. 1, 4, 5 and 6 show back with a listener
	 * that finishes the activity. 4 and 6 also show the right button, 6 with the add-playback
	 * image, and 5 hides it. 2 shows the device button, and 3 shows device and menu. Any other
	 * value leaves the title text unset.
	 */
	public void setTitleWithButtons(String title, int flags) {
		titleView = (TextView) findViewById(R.id.tv_app_title_text);
		switch (flags) {
			case 1: {
				titleView.setText(title);
				backButton = (ImageView) findViewById(R.id.iv_back);
				backButton.setVisibility(View.VISIBLE);
				backButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						BaseActivity.this.finish();
					}
				});
			}
			break;
			case 4: {
				titleView.setText(title);
				backButton = (ImageView) findViewById(R.id.iv_back);
				backButton.setVisibility(View.VISIBLE);
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseActivity.this.finish();
					}
				});
				rightButton = (ImageView) findViewById(R.id.iv_right);
				rightButton.setVisibility(View.VISIBLE);

			}
			break;
			case 5: {
				titleView.setText(title);
				backButton = (ImageView) findViewById(R.id.iv_back);
				backButton.setVisibility(View.VISIBLE);
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseActivity.this.finish();
					}
				});
				rightButton = (ImageView) findViewById(R.id.iv_right);
				rightButton.setVisibility(View.GONE);

			}
			break;
			case 6: {
				titleView.setText(title);
				backButton = (ImageView) findViewById(R.id.iv_back);
				backButton.setVisibility(View.VISIBLE);
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseActivity.this.finish();
					}
				});
				rightButton = (ImageView) findViewById(R.id.iv_right);
				rightButton.setImageResource(R.drawable.selector_add_playback);
				rightButton.setVisibility(View.VISIBLE);

			}
			break;
			// Back and right buttons are shown, but no click listener is set here, so the caller
			// must attach both.
			case 7: {
				titleView.setText(title);
				backButton = (ImageView) findViewById(R.id.iv_back);
				backButton.setVisibility(View.VISIBLE);
				rightButton = (ImageView) findViewById(R.id.iv_right);
				rightButton.setImageResource(R.drawable.selector_devadd_save);
				rightButton.setVisibility(View.VISIBLE);
			}
			break;
			case 3: {
				titleView.setText(title);
				deviceButton = (ImageView) findViewById(R.id.iv_device);
				deviceButton.setVisibility(View.VISIBLE);
				menuButton = (ImageView) findViewById(R.id.iv_menu);
				menuButton.setVisibility(View.VISIBLE);
			}
			break;
			case 2: {
				titleView.setText(title);
				deviceButton = (ImageView) findViewById(R.id.iv_device);
				deviceButton.setVisibility(View.VISIBLE);
			}
			break;
			// Back and save are shown with no listeners attached, so back does nothing until the
			// caller sets one.
			case 8: {
				titleView.setText(title);
				saveButton = (ImageView) findViewById(R.id.iv_save);
				backButton = (ImageView) findViewById(R.id.iv_back);
				backButton.setVisibility(View.VISIBLE);
				saveButton.setVisibility(View.VISIBLE);
			}
			break;
		}
	}



	public void setTitleText(String appTitle) {
		titleView = (TextView) findViewById(R.id.tv_app_title_text);
		titleView.setText(appTitle);
		titleView.setVisibility(View.VISIBLE);





	}

	/**
	 * Uses the application context, while showToast uses the activity. Whichever runs first
	 * creates the shared toast.
	 */
	public void showToastRes(int resId) {
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_SHORT);
		} else {
			toast.setText(resId);
		}
		toast.show();
	}

	public void showToast(String str) {
		if (str == null) return ;
		if (toast == null) {
			toast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		} else {
			toast.setText(str);
		}
		toast.show();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the start of a touch is checked. If it lands outside the focused edit text, the
		// keyboard is hidden, and the event is still passed on to the normal dispatch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View view = BaseActivity.this.getCurrentFocus();
			if (CommonUtils.isTouchOutsideEditText(view, ev)) {
				IBinder token = view.getWindowToken();
				hideKeyboard(token);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * A null window token is ignored, so nothing is hidden when no view holds focus.
	 */
	private void hideKeyboard(IBinder iBinder){
		if(iBinder != null) {
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(iBinder, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public String formatString(String pattern, Object... args){
		return String.format(pattern, args);
	}

	public LayoutInflater getInflater(){
		return (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Stores the ClientCore singleton in the public clientCore field, then calls
	 * ConnectHelper.logout with 1. Its handler sends 1 (success) or -1 to the callback through
	 * CallbackHandler. Exceptions from starting the logout are only printed, and the callback is
	 * then never called.
	 */
	public void connectClient(final RequestCallback callback) {

		// 用于分发回调
		final CallbackHandler callbackHandler = new CallbackHandler(callback);

		clientCore = ClientCore.getInstance();
		try {
			ConnectHelper.logout(this, clientCore, 1, new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// Saved logged-in state wins over the message. When logged out, only what == 6
					// counts as success. For example, logged out with what == 3 gives -1, and
					// logged in with any what gives 1.
					if (AppSettings.getInstance(BaseActivity.this).isLoggedIn()) {
						callbackHandler.sendEmptyMessage(1);
					} else {
						if (msg.what != 6) {
							callbackHandler.sendEmptyMessage(-1);
						} else {
							callbackHandler.sendEmptyMessage(1);
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty string is ignored, so this cannot clear a view's text.
	 */
	public void setTextOf(Object view, String str) {
		if (isStringEmpty(str) || view == null) return;

		if (view instanceof EditText) ((EditText) view).setText(str);
		else if (view instanceof TextView) ((TextView) view).setText(str);
		else if (view instanceof Button) ((Button) view).setText(str);
	}

	/**
	 * Returns the text as a String, or logs an error and returns "" for any object that is not a
	 * TextView, including null.
	 */
	public String getTextOf(Object view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		else if (view instanceof EditText) return ((EditText) view).getText().toString();
		else if (view instanceof Button) return ((Button) view).getText().toString();
		else if (view instanceof CheckBox) return ((CheckBox) view).getText().toString();
		Logger.error("类型转换异常");
		return "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the activity is already in the shared list when the
		// language check runs; StartActivity is passed to that check.
		LanguageRestarter.checkLanguageChanged(this, StartActivity.class);
	}

	/**
	 * 通用的退出dialog
	 * @param callback receives the result after the positive button was pressed
	 */
	public void showExitDialog(final RequestCallback callback) {
		// 回调
		final CallbackHandler callbackHandler = new CallbackHandler(callback);
		// Only the positive button runs the logout, with the same 1 or -1 mapping as
		// connectClient. Cancel has no listener, so the callback is not called.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.isExit))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ConnectHelper.logout(BaseActivity.this, ClientCore.getInstance(), 1, new Handler(){
							@Override
							public void handleMessage(Message msg) {
								if (AppSettings.getInstance(BaseActivity.this).isLoggedIn()) {
									callbackHandler.sendEmptyMessage(1);
								} else {
									if(msg.what != 6) {
										callbackHandler.sendEmptyMessage(-1);
									} else {
										callbackHandler.sendEmptyMessage(1);
									}
								}
							}
						});
					}
				})
				.setNegativeButton(getString(R.string.cancel), null)
				.create().show();
	}




}
