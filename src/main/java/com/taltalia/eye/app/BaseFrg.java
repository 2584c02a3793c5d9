/*
 * Shared base for the app's fragments: toast helpers, an orientation rule applied on resume, a
 * title bar set up by an integer type code, and the login flow. checkNetworkThenLogin decides
 * whether and how to log in, then hands off to doLogin, which on success writes the user's data to
 * AppSettings, saves the user name to a file through saveUserName, and opens MainActivity. One
 * ProgressDialogListener is started at the beginning of that flow and passed down so every path
 * can end it. Views found by setupTitleBar are kept in fields, so later calls on the same instance
 * can hide icons shown by earlier ones.
 */
package com.taltalia.eye.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppConfig;
import app.play.model.LoginRequest;
import app.base.common.exception.ApiException;
import listener.ui.ProgressDialogListener;

import com.Player.web.websocket.ClientCore;
import com.Player.web.websocket.NetTool;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.fragment.ConfigFragment;
import com.taltalia.eye.fragment.LoginFragment;
import com.taltalia.eye.fragment.RegisterFragment;
import com.taltalia.eye.service.LoadDeviceService;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.FileUtils;
import com.taltalia.eye.utils.LoginManager;
import com.taltalia.eye.utils.PushUtils;
import com.taltalia.eye.utils.SdCardHelper;
import com.tvviewer.eye.R;

public class BaseFrg extends Fragment {

	/**
	 * Found and given focus on every setupTitleBar call, whatever the type.
	 */
	protected TextView titleText;

	private LoginManager loginManager = LoginManager.getInstance();

	/**
	 * Each icon stays null until setupTitleBar runs with a type that looks it up.
	 */
	public ImageView menuIcon, deviceIcon, fileEditIcon, fileEditCancelIcon, addDeviceIcon, saveIcon, deleteAllIcon;

	private Button registButton;

	private ImageView backIcon, settingIcon;

	private Toast toast = null;

	/**
	 * These static paths are rebuilt on every saveUserName call, so their values depend on the
	 * last call.
	 */
	private static String rootMessageDir = null;

	private static String userNameFile = null;

	private static String clientIdFile = null;

	private String rootDir;

	static {
		new BaseFrg();
	}

	/**
	 * Does nothing for null or empty text, or when the fragment is not attached, since no activity
	 * is then available to build the toast.
	 */
	public void showToast(String msg) {
		if (msg != null && !msg.equals("")) {
		    if (isAdded()) {
                toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
                toast.show();
            }
		}
	}

	public LayoutInflater getInflater() {
		return (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Free rotation only while the play tab is shown; every other fragment locks the activity
		// to portrait each time it resumes.
		if (AppConfig.playTabShown) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Posts to the activity's UI thread so background callbacks can show a toast; getActivity()
	 * must not be null when this is called.
	 */
	public void showToastOnUiThread(final String msg) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showToast(msg);
			}
		});
	}

	/**
	 * Picks which title bar views to show from the type code; types with no case (such as 11 or
	 * 13) only find and focus the title text. Icons are looked up inside the passed view, so it
	 * must contain the matching ids.
	 */
	public void setupTitleBar(View view, String titleStr, int type) {
		titleText = (TextView) view.findViewById(R.id.tv_app_title_text);
		titleText.requestFocus();
		switch (type) {
		case 0:
			backIcon = (ImageView) view.findViewById(R.id.iv_back);

			backIcon.setVisibility(View.VISIBLE);
			backIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
			break;

		case 1:
			titleText.setText(titleStr);
			titleText.setVisibility(View.VISIBLE);
			menuIcon = (ImageView) view.findViewById(R.id.iv_menu);
			menuIcon.setVisibility(View.VISIBLE);

			// Hides a cancel icon left visible by an earlier type 7 call on this fragment.
			if (fileEditCancelIcon != null) {
				fileEditCancelIcon.setVisibility(View.GONE);
			}

			break;

		case 2:
			titleText.setText(titleStr);
			titleText.setVisibility(View.VISIBLE);
			deviceIcon = (ImageView) view.findViewById(R.id.iv_device);
			deviceIcon.setVisibility(View.GONE);
			menuIcon = (ImageView) view.findViewById(R.id.iv_menu);
			menuIcon.setVisibility(View.GONE);
			break;
		case 3:

			titleText.setText(titleStr);
			titleText.setVisibility(View.VISIBLE);
			deviceIcon = (ImageView) view.findViewById(R.id.iv_device);
			deviceIcon.setVisibility(View.VISIBLE);
			menuIcon = (ImageView) view.findViewById(R.id.iv_menu);
			menuIcon.setVisibility(View.VISIBLE);

			break;
		case 4:
			titleText.setText(titleStr);
			titleText.setVisibility(View.GONE);
			deviceIcon = (ImageView) view.findViewById(R.id.iv_device);
			deviceIcon.setVisibility(View.VISIBLE);
			menuIcon = (ImageView) view.findViewById(R.id.iv_menu);
			menuIcon.setVisibility(View.VISIBLE);
			// Type 4 hides the plain title and shows the centred block instead.
			RelativeLayout rl_center_show_move = (RelativeLayout) view.findViewById(R.id.rl_center2);
			TextView tv_center = (TextView) view.findViewById(R.id.title_center_left);
			rl_center_show_move.setVisibility(View.VISIBLE);
			break;
		case 5:// 设备管理主界面
			titleText.setText(titleStr);
			titleText.setVisibility(View.VISIBLE);

			menuIcon = (ImageView) view.findViewById(R.id.iv_menu);
			menuIcon.setVisibility(View.VISIBLE);
			addDeviceIcon = (ImageView) view.findViewById(R.id.iv_add_dev);
			addDeviceIcon.setVisibility(View.VISIBLE);

			break;
		case 6:

			titleText.setText(titleStr);
			titleText.setVisibility(View.VISIBLE);
			fileEditIcon = (ImageView) view.findViewById(R.id.iv_file_edit);
			fileEditIcon.setVisibility(View.VISIBLE);
			menuIcon = (ImageView) view.findViewById(R.id.iv_menu);
			menuIcon.setVisibility(View.VISIBLE);
			if (fileEditCancelIcon != null) {
				fileEditCancelIcon.setVisibility(View.GONE);
			}

			break;
		case 7:
			titleText.setText(titleStr);
			titleText.setVisibility(View.VISIBLE);
			fileEditCancelIcon = (ImageView) view.findViewById(R.id.iv_file_eidt_cancel);
			fileEditCancelIcon.setVisibility(View.VISIBLE);
			// Edit mode: the cancel icon replaces the edit and menu icons shown by an earlier type
			// 6 or 1 call.
			if (fileEditIcon != null) {
				fileEditIcon.setVisibility(View.GONE);
			}
			if (menuIcon != null) {
				menuIcon.setVisibility(View.GONE);
			}
			break;

		// Has no break, so after showing the register button it goes on into case 9 and also shows
		// the back icon with its handler.
		case 8:// 登陆\注册界面

			titleText.setText(titleStr);
			registButton = (Button) view.findViewById(R.id.bt_to_regist);
			registButton.setVisibility(View.VISIBLE);
			registButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					RegisterFragment regFrg = new RegisterFragment();
					getActivity().getSupportFragmentManager().beginTransaction()
							.replace(R.id.relativlayout_login, regFrg).commit();
					// The button hides itself once the register fragment has replaced the login
					// content.
					registButton.setVisibility(View.GONE);
				}
			});

			settingIcon = (ImageView) view.findViewById(R.id.iv_setting);
			settingIcon.setVisibility(View.GONE);
		case 9:// 注册界面
			titleText.setText(titleStr);
			backIcon = (ImageView) view.findViewById(R.id.iv_back);
			backIcon.setVisibility(View.VISIBLE);
			backIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					LoginFragment loginFrg = new LoginFragment();
					getActivity().getSupportFragmentManager().beginTransaction()
							.replace(R.id.relativlayout_login, loginFrg).commit();
					backIcon.setVisibility(View.GONE);
				}
			});
			break;
		case 10:// 设置界面
			titleText.setText(titleStr);
			backIcon = (ImageView) view.findViewById(R.id.iv_back);
			backIcon.setVisibility(View.VISIBLE);
			// Back does not finish the activity here; it swaps ConfigFragment back into the
			// settings container.
			backIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ConfigFragment configFrg = new ConfigFragment();
					getActivity().getSupportFragmentManager().beginTransaction()
							.replace(R.id.config_content, configFrg).commit();
				}
			});
			break;
		case 12:
			titleText.setText(titleStr);
			backIcon = (ImageView) view.findViewById(R.id.iv_back);
			backIcon.setVisibility(View.VISIBLE);
			saveIcon = (ImageView) view.findViewById(R.id.iv_save);
			saveIcon.setVisibility(View.VISIBLE);
			backIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ConfigFragment configFrg = new ConfigFragment();
					getActivity().getSupportFragmentManager().beginTransaction()
							.replace(R.id.config_content, configFrg).commit();
				}
			});
			break;
		case 14:
			titleText.setText(titleStr);
			titleText.setVisibility(View.VISIBLE);
			menuIcon = (ImageView) view.findViewById(R.id.iv_menu);
			menuIcon.setVisibility(View.VISIBLE);
			if (fileEditCancelIcon != null) {
				fileEditCancelIcon.setVisibility(View.GONE);
			}
			deleteAllIcon = (ImageView) view.findViewById(R.id.iv_delete_all);
			deleteAllIcon.setVisibility(View.VISIBLE);

			break;
		}
	}

	public String formatString(String format, String s) {
		return String.format(format, s);
	}

	/**
	 * True for null as well as for a zero-length string.
	 */
	public boolean isEmpty(String txt) {
		if (TextUtils.isEmpty(txt)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true for every event, so the event counts as handled.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}


	/**
	 * In no-login mode the network check is skipped, so a local login can go ahead offline.
	 * Without that mode and with no network, it shows a toast and returns before any dialog
	 * starts.
	 */
	public void checkNetworkThenLogin(final LoginRequest request) {

		final boolean local = AppSettings.getInstance(getActivity()).isNoLoginMode();

		if (!local && !CommonUtils.isNetworkAvailable(getActivity())) {
			showToast(getString(R.string.net_error));
			return;
		}
		final ProgressDialogListener progressDialog = new ProgressDialogListener(getActivity());
		progressDialog.onStart();
		Log.d("qualvision", "P2P STATE = " + ClientCore.getInstance().QueryP2pServerConnState());
		// With a state of 2 it only probes the network; with any other state it first enables push
		// for the user, then logs in.
		if (ClientCore.getInstance().QueryP2pServerConnState() == 2) {
			NetTool.isNetWorkAvailable(new Handler() {
				public void handleMessage(Message msg) {
					// A message with what 0 means no network: a normal login fails and closes the
					// dialog, while a local login still goes ahead.
					if (msg.what == 0) {
						Log.e("isNetWorkAvailable", "no network");
						if (!local) {
							showToast(getString(R.string.loginfail));
							progressDialog.onCancel();
						} else {
							doLogin(request, true, progressDialog);
						}
					} else {
						Log.i("isNetWorkAvailable", "has network");
						// With network it keeps the caller's local flag.
						doLogin(request, local, progressDialog);
					}

				}
			});
		} else {
			PushUtils.enablePushForUser(getActivity(), new ProgressDialogListener() {
				public void onSuccess(Object extra) {
					super.onSuccess(extra);
					doLogin(request, local, progressDialog);
				}

				public void onError(Object extra) {
					super.onError(extra);
					// If enabling push fails, a normal login is given up, but a local login goes
					// ahead with local forced to true.
					if (!local) {
						showToast(getString(R.string.loginfail));
						progressDialog.onError(extra);
					} else {
						doLogin(request, true, progressDialog);
					}
				}
			});
		}
	}

	/**
	 * Wraps the caller's dialog: every outcome of loginManager.login, including the thrown
	 * ApiException, ends it with onSuccess or onError.
	 */
	private void doLogin(final LoginRequest request, final boolean local, final ProgressDialogListener progressDialog) {
		try {
			loginManager.login(request, local, new ProgressDialogListener() {
				@Override
				public void onSuccess(Object extra) {
					super.onSuccess(extra);
					// The fragment may have been detached while the login was running; without
					// this check getString and the settings calls below would have no activity.
					if (getActivity() == null) {
						return;
					}
					showToast(getString(R.string.login_succeed));
					String[] server = ClientCore.getInstance().getCurrentServer();
					Log.i("WriteLogThread", "当前穿透服务器地址:" + server[0]);
					Log.i("WriteLogThread", "当前用户认证服务器地址:" + server[1]);
					AppSettings as = AppSettings.getInstance(getActivity());
					// Only a login that is not local sets the two loop flags, starts
					// LoadDeviceService, and stores the password and saved name; a local login
					// stores just the user name.
					if (!local) {
						AppConfig.stopLoopRunning = true;
						AppConfig.alarmLoopRunning = true;

						getActivity().startService(new Intent(getActivity(), LoadDeviceService.class));
						as.setUsername(request.getUsername());
						as.setPassword(request.getPwd());
						as.setSavedUserName(request.getUsername());
					} else {
						as.setUsername(request.getUsername());
					}

					as.setLoggedIn(true);
					as.setLoggedOut(false);

					// Type 1 writes to the user name file, not the client id file.
					saveUserName(request.getUsername() ,1);

					// Opens the main screen and closes the login activity before ending the
					// dialog.
					BaseFrg.this.startActivity(new Intent(getActivity(), MainActivity.class));
					BaseFrg.this.getActivity().finish();
					progressDialog.onSuccess(null);
				}

				@Override
				public void onError(Object extra) {
					progressDialog.onError(extra);
					// The error extra is cast to String, so login errors are expected to deliver
					// their message as text.
					String msg = (String) extra;
					showToast(msg);
				}
			}, getActivity());
		} catch (ApiException e1) {
			e1.printStackTrace();
			progressDialog.onError(null);
			showToast(getString(R.string.loginfail));
		}
	}
	/**
	 * Builds the folder from the SD card path and the app name, creates it, then writes name into
	 * one of two files. For example, type 0 writes to <sdcard>/<app
	 * name>/loadMessDir/clientIdDir.txt, and any other type writes to userNameDir.txt in the same
	 * folder.
	 */
	public void saveUserName(String name, int type) {   //type 0 保存clientId, 1 保存userName
		rootDir = SdCardHelper.getInstance().getSdCardPath();
		rootMessageDir = rootDir + "/" + getString(R.string.app_name) + "/" + "loadMessDir/";
		userNameFile = "userNameDir.txt";
		clientIdFile = "clientIdDir.txt";
		FileUtils.makeDirs(rootMessageDir);
		if (type == 0) {
			LoginManager.getInstance().writeToFile(rootMessageDir+clientIdFile,name);
		} else {
			LoginManager.getInstance().writeToFile(rootMessageDir + userNameFile, name);
		}
		}


}
