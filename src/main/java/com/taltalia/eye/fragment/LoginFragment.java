/*
 * Login screen that sends either the typed credentials or a fixed guest account through
 * checkNetworkThenLogin, and lets the user change the server address and port. onCreateView fills
 * the fields from registration arguments, from saved settings, or from text that onDestroyView
 * saved earlier. The remember-password and auto-login checkboxes write their state to AppSettings
 * and keep auto-login from staying on without remember-password. The settings icon opens a dialog
 * that validates the server values, stores them in both AppConfig and AppSettings, and then
 * reinitialises the push client.
 */
package com.taltalia.eye.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.play.model.LoginRequest;
import app.config.AppConfig;
import listener.ui.ThrottledClickListener;

import com.taltalia.eye.activity.FindPassWordActivity;
import com.taltalia.eye.app.BaseFrg;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.utils.LoginManager;
import com.taltalia.eye.utils.PushUtils;
import com.tvviewer.eye.R;

public class LoginFragment extends BaseFrg implements View.OnTouchListener {
	private EditText usernameEdit;
    private EditText passwordEdit;
	private Button lossPasswordButton;
	private CheckBox autoLoginBox;
	private CheckBox rememberPwdBox;
	private Button loginButton;
	private Button freeLoginButton;
	private String username;
    private String password;
	private ImageView settingView;
	private ImageView backView;
	private String configPath;
	private String imsi;
	private View rootView;

    public LoginFragment(){
		// LoginManager.init runs every time this fragment is instantiated, including when the
		// system recreates it through this no-argument constructor.
		LoginManager.init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_login, container, false);
		rootView.setOnTouchListener(this);
		setupTitleBar(rootView, getString(R.string.login), 8);
		// Listeners are bound before the checkboxes are restored below. Each restoring setChecked
		// that changes a box's state therefore also runs its listener and writes back to
		// AppSettings.
		findViews();
		loadDeviceInfo();
		bindListeners();
		Bundle bundle = getArguments();
		// With arguments, only a registration hand-off fills the fields; arguments without
		// isFromeRegister set leave both fields empty.
		if (bundle != null){
			boolean isFromeRegister = bundle.getBoolean("isFromeRegister");
			if (isFromeRegister) {
				usernameEdit.setText(bundle.getString("username"));
				passwordEdit.setText(bundle.getString("password"));
			}
		}else{
			String userStr = AppSettings.getInstance(getActivity()).getUsername();
			String textUserName = AppSettings.getInstance(getActivity())
					.getSavedUserName();
			// "nologinuser" is the guest credential set by loginWithoutAccount. After a guest login, the
			// separately saved user name is shown instead.
			if (userStr.equals("nologinuser")) {
				usernameEdit.setText(textUserName);
			} else {
				usernameEdit.setText(userStr);
			}
			boolean isRemember = AppSettings.getInstance(getActivity())
					.isRememberPassword();
			// The remembered password is filled in only when RegisterFragment.viewDestroyed is
			// false. When it is true, the text saved by onDestroyView replaces both fields further
			// down.
			if (isRemember) {
				String pwdStr = AppSettings.getInstance(getActivity()).getPassword();
				rememberPwdBox.setChecked(true);
				if (!RegisterFragment.viewDestroyed) {
					passwordEdit.setText(pwdStr);
				}
				autoLoginBox.setChecked(AppSettings.getInstance(getActivity())
						.isAutoLogin());
			} else {
				rememberPwdBox.setChecked(false);
				autoLoginBox.setChecked(AppSettings.getInstance(getActivity())
						.isAutoLogin());
			}
			if (RegisterFragment.viewDestroyed) {
				passwordEdit.setText(AppSettings.getInstance(getActivity())
						.getInputPassword());
				usernameEdit.setText(AppSettings.getInstance(getActivity())
						.getInputUserName());
			}
		}
		return rootView;
    }

	@Override
	public void onDestroyView() {
		// Saves the typed text before super.onDestroyView, while the edit fields are still
		// readable, so a later onCreateView can restore it.
		AppSettings.getInstance(getActivity()).setInputPassword(passwordEdit.getText()
				.toString());
		AppSettings.getInstance(getActivity()).setInputUserName(usernameEdit.getText()
				.toString());
		super.onDestroyView();
	}

	private void loginWithoutAccount(){
		// The guest path turns no-login mode on, and the normal login button turns it off again.
		AppSettings.getInstance(getActivity()).setNoLoginMode(true);
		LoginRequest loginRequest = new LoginRequest();
		username = "nologinuser";
        password = "nologinuser";
		loginRequest.setUsername(username);
		loginRequest.setPwd(password);
		loginRequest.setImsi(imsi);
		loginRequest.setConfigPath(configPath);
		checkNetworkThenLogin(loginRequest);
	}

	private void loadDeviceInfo() {
		// imsi holds the Android ID from CommonUtils, and both values go into every LoginRequest
		// built here.
		imsi = CommonUtils.getAndroidId(getActivity());
		configPath = CommonUtils.getConfigPath(getActivity());
    }

	private void findViews() {
		usernameEdit = (EditText) rootView.findViewById(R.id.et_username);
		passwordEdit = (EditText) rootView.findViewById(R.id.et_pwd_login);
		rememberPwdBox = (CheckBox) rootView
				.findViewById(R.id.cb_login_remember_psw);
		autoLoginBox = (CheckBox) rootView
				.findViewById(R.id.cb_login_auto_login);
		freeLoginButton = (Button) rootView.findViewById(R.id.bt_free_log);
		lossPasswordButton = (Button) rootView
				.findViewById(R.id.bt_loss_password);
		loginButton = (Button) rootView.findViewById(R.id.bt_login);
		settingView = (ImageView) rootView.findViewById(R.id.iv_setting);
		backView = (ImageView) rootView.findViewById(R.id.iv_back);
		backView.setVisibility(View.GONE);
		// On API 16 and lower, auto-login is hidden while keeping its layout space, and it is
		// forced off in settings.
		if (Build.VERSION.SDK_INT <= 16) {
			autoLoginBox.setVisibility(View.INVISIBLE);
			AppSettings.getInstance(getActivity())
					.setAutoLogin(false);
		}
		rootView.findViewById(R.id.ll_login_icon).setVisibility(View.GONE);
	}

	private void bindListeners() {
		rememberPwdBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Unchecking remember-password also unchecks auto-login, whose listener
						// then stores false, so auto-login is never left on without a remembered
						// password.
						if (isChecked) {
							AppSettings.getInstance(getActivity()).setRememberPassword(
									true);
                        } else {
							AppSettings.getInstance(getActivity()).setRememberPassword(
									false);
							autoLoginBox.setChecked(false);
						}
					}
				});

		autoLoginBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checking auto-login also checks remember-password, whose listener stores
						// true.
						if (isChecked) {
							AppSettings.getInstance(getActivity())
									.setAutoLogin(true);
							rememberPwdBox.setChecked(true);
                        } else {
							AppSettings.getInstance(getActivity())
									.setAutoLogin(false);
                        }
                    }
                });

		freeLoginButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View paramView) {
				loginWithoutAccount();
			}
		});
		lossPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				Intent intent = new Intent(getActivity(),
						FindPassWordActivity.class);
				// Passes whatever is in the user name field, possibly an empty string, to the
				// password recovery screen.
				String username = usernameEdit.getText().toString();
				intent.putExtra("username", username);
				startActivity(intent);
			}
		});

		loginButton.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onThrottledClick(View paramView) {
				AppSettings.getInstance(getActivity()).setNoLoginMode(
						false);
				username = usernameEdit.getText().toString();
				password = passwordEdit.getText().toString();
				// The user name is checked before the password. With both fields empty, only the
				// user name prompt is shown and no request is built.
				if (isEmpty(username)) {
					showToast(getString(R.string.input_username));
					return;
				}
				if (isEmpty(password)) {
					showToast(getString(R.string.input_pwd));
					return;
				}
				LoginRequest loginRequest = new LoginRequest();
				loginRequest.setUsername(username);
				loginRequest.setPwd(password);
				loginRequest.setImsi(imsi);
				loginRequest.setConfigPath(configPath);
				checkNetworkThenLogin(loginRequest);
			}
		});
		
		settingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				showServerDialog();
			}

			// Dialog state lives in this anonymous listener, and each tap on the settings icon
			// builds a fresh dialog and overwrites these fields.
			private TextView serverTitleView;
			private EditText addressEdit;
			private EditText portEdit;
			private Button serverOkButton;
			private Button serverCancelButton;
			private Dialog serverDialog;
			private String serverAddress;
			private String serverPort;

			private void showServerDialog() {
				LinearLayout serverLayout = (LinearLayout) getInflater().inflate(
						R.layout.alertdialog2, null);
				serverTitleView = (TextView) serverLayout
						.findViewById(R.id.tv_title_alert2);
				addressEdit = (EditText) serverLayout
						.findViewById(R.id.et_address_alert2);
				portEdit = (EditText) serverLayout
						.findViewById(R.id.et_port_alert2);
				String address = AppSettings.getInstance().getServerAddress();
				// An empty saved value falls back to the current AppConfig value; for example,
				// with no saved port the field shows String.valueOf(AppConfig.serverPort).
				addressEdit.setText(address.length() == 0 ? AppConfig.serverHost
						: address);
				String port = AppSettings.getInstance().getServerPort();
				portEdit.setText(port.length() == 0 ? String
						.valueOf(AppConfig.serverPort) : port);
				serverOkButton = (Button) serverLayout
						.findViewById(R.id.bt_ok_alert2);
				serverCancelButton = (Button) serverLayout
						.findViewById(R.id.bt_cancel_alert2);
				serverCancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						serverDialog.dismiss();
					}
				});
				serverOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        serverAddress = addressEdit.getText().toString();
                        // An empty address stops before anything changes. The address is applied
                        // to AppConfig and saved before the port is checked, so an empty port
                        // leaves the new address in effect while the dialog stays open.
                        if (serverAddress.length() == 0) {
                            showToast(getString(R.string.empty_address));
                            return;
                        } else {
                            AppConfig.serverHost = serverAddress;
                        }
                        AppSettings.getInstance().setServerAddress(serverAddress);
                        serverPort = portEdit.getText().toString();
						Logger.debug("serverPort" + serverPort);
                        if (serverPort.length() == 0) {
                            showToast(getString(R.string.empty_port));
                            return;
                        } else
                            AppConfig.serverPort = Integer.parseInt(serverPort);
                        AppSettings.getInstance().setServerPort(serverPort);
                        // PushUtils.initClientCore runs only after both values have been applied
                        // and saved, and before the dialog closes.
                        PushUtils.initClientCore(getContext());
                        serverDialog.dismiss();
                    }
                });
				serverDialog = new Dialog(getActivity(),
						R.style.CustomDialogTheme);
				serverDialog.setContentView(serverLayout);

				Window dialogWindow = serverDialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				WindowManager m = getActivity().getWindowManager();
				Display d = m.getDefaultDisplay(); // 获取屏幕宽、高度
				int screenWidth = d.getWidth();
				int screenHeight = d.getHeight();
				lp.x = 0; // 新位置X坐标
				lp.y = -screenHeight / 5; // 新位置Y坐标
				lp.width = 4 * screenWidth / 5; // 宽度
				lp.height = 28 * screenHeight / 100; // 高度

				// On a 1080x1920 screen this gives y = -384, width = 864 and height = 537, since
				// 28 * 1920 / 100 = 537.6 is truncated by integer division.
				dialogWindow.setAttributes(lp);
				serverDialog.show();
			}
		});
	}
}
