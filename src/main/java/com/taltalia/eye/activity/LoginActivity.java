/*
 * Sign-in screen: always shows LoginFragment, starts the SDK log task once, and initialises the
 * push client. On API levels above 16 it also attempts an automatic login with stored credentials
 * when auto-login is on and the user has not logged out. performLogin enables push for the user
 * first and calls LoginManager.login only after that succeeds. One ProgressDialogListener is
 * started up front and finished on each outcome. A successful login saves the credentials, starts
 * the device loading service and opens MainActivity. The back key asks for confirmation, then
 * clears the auto-login, push and device-list flags before closing.
 */
package com.taltalia.eye.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import app.config.AppConfig;
import app.base.common.exception.ApiException;
import flags.AppFlags;
import app.play.listener.RequestCallback;
import listener.ui.ProgressDialogListener;
import app.play.model.LoginInfo;
import app.device.core.component.AppComponent;

import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.app.BaseActivity;
import com.taltalia.eye.fragment.LoginFragment;
import com.taltalia.eye.fragment.RegisterFragment;
import com.taltalia.eye.service.GetPushAlarmService;
import com.taltalia.eye.service.LoadDeviceService;
import com.taltalia.eye.utils.AppInfo;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.LogTask;
import com.taltalia.eye.utils.LoginManager;
import com.taltalia.eye.utils.PushUtils;
import com.tvviewer.eye.R;

public class LoginActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    // The form is put on screen first, so it is visible while an automatic login runs or after it
    // fails.
    showLoginFragment();
    getIntent().getBooleanExtra("layout", false);
    AppFlags.enabled = true;
    Log.i("examplecam", getString(R.string.app_name) + "--version=" + AppInfo.getVersionName(this));
    // The static flag keeps the log task from being submitted more than once while the process
    // lives.
    if (!AppConfig.sdkLogStarted) {
      AppConfig.sdkLogStarted = true;
      Log.i("examplecam", "open sdk log");
      AppComponent.getInstance().getExecutor().execute(new LogTask());
    }

    PushUtils.initClientCore(LoginActivity.this);
    // Automatic login is tried only above API 16; on older versions only the form is shown.
    if (Build.VERSION.SDK_INT > 16) {
      settingsHelper = AppSettings.getInstance(this);

      // Log in automatically when credentials are saved and the user has not logged out
      if (settingsHelper.isAutoLogin()
          && !settingsHelper.isLoggedOut()) {
        if (CommonUtils.isNetworkAvailable(LoginActivity.this)) {
          performLogin(this);
        } else {
          // Without a network a toast is shown and the user stays on the form.
          showToastRes(R.string.networkerro);
        }
      }
    }
  }

  public void showLoginFragment() {
    LoginFragment loginFragment = new LoginFragment();
    // replace rather than add, so repeated calls do not stack login fragments.
    getSupportFragmentManager().beginTransaction().
      replace(R.id.relativlayout_login, loginFragment)
      .commit();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key is always consumed; the activity closes only through the positive button.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      new AlertDialog.Builder(this).setTitle(getString(R.string.isExit))
        .setPositiveButton(getString(R.string.ok),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Stops the push alarm service and turns off auto-login so the next launch shows the
              // form.
              Intent stopIntent = new Intent(
                LoginActivity.this,
                GetPushAlarmService.class);
              stopService(stopIntent);
              settingsHelper = AppSettings.getInstance(getApplicationContext());
              settingsHelper.setAutoLogin(false);
              settingsHelper.setPushEnabled(false);
              settingsHelper.setDeviceListLoaded(false);
              RegisterFragment.viewDestroyed = false;
              finish();
            }
          }).setNegativeButton(getString(R.string.cancel), null)
        .create()
        .show();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Needs a non-empty stored username and password, else it shows a toast and returns before any
   * dialog; the alarm loop flag is set before these checks whenever no-login mode is off.
   */
  private void performLogin(Context context) {
    final LoginInfo loginInfo = new LoginInfo();
    loginInfo.setUsername(AppSettings.getInstance(LoginActivity.this).getUsername());
    loginInfo.setPwd(AppSettings.getInstance(LoginActivity.this).getPassword());
    loginInfo.setImsi(CommonUtils.getAndroidId(getApplicationContext()));
    loginInfo.setConfigPath(CommonUtils.getConfigPath(getApplicationContext()));
    final boolean localLogin = AppSettings.getInstance(getApplicationContext()).isNoLoginMode();
    if (!localLogin) {
      AppConfig.alarmLoopRunning = true;
    }

    if (isStringEmpty(loginInfo.getUsername())) {
      showToast(getString(R.string.input_username));
      return;
    }
    if (isStringEmpty(loginInfo.getPwd())) {
      showToast(getString(R.string.input_pwd));
      return;
    }

    // One progress listener spans both steps: onStart now, and exactly one of onSuccess or onError
    // on it from whichever path finishes.
    final RequestCallback callback = new ProgressDialogListener(context);
    callback.onStart();
    // A failure while enabling push shows the same generic login failure toast as a failed login.
    PushUtils.enablePushForUser(context, new ProgressDialogListener(context) {

      @Override
      public void onSuccess(Object o) {
        try {
          LoginManager.getInstance().login(loginInfo, localLogin, new
              ProgressDialogListener(context) {

                @Override
                public void onError(Object o) {
                  callback.onError(null);
                  // The error object is cast to String and shown as the message.
                  String errorMsg = (String) o;
                  LoginActivity.this.showToast(errorMsg);
                }

                @Override
                public void onSuccess(Object o) {
                  callback.onSuccess(null);
                  LoginActivity.this.showToast(LoginActivity.this.getString(R.string.login_succeed));
                  // Entries 0 and 1 of the current server array are logged under the
                  // WriteLogThread tag.
                  String[] urlStrings = ClientCore.getInstance().getCurrentServer();
                  Log.i("WriteLogThread", "\u5f53\u524d\u7a7f\u900f\u670d\u52a1\u5668\u5730\u5740:" + urlStrings[0]);
                  Log.i("WriteLogThread", "\u5f53\u524d\u7528\u6237\u8ba4\u8bc1\u670d\u52a1\u5668\u5730\u5740:"
                    + urlStrings[1]);
                  LoginActivity.this.startService(new Intent(LoginActivity.this.getApplicationContext(),
                    LoadDeviceService.class));
                  // Saving the credentials with auto-login on lets the next launch sign in without
                  // the form.
                  settingsHelper.setAutoLogin(true);
                  settingsHelper
                    .setUsername(loginInfo.getUsername());
                  settingsHelper
                    .setPassword(loginInfo.getPwd());

                  Intent intent = new Intent();
                  intent.putExtra("islogin", true);
                  // Result code 100 with islogin true goes to any caller before MainActivity opens
                  // and this screen closes.
                  LoginActivity.this.setResult(100, intent);
                  LoginActivity.this.startActivity(new Intent(LoginActivity.this, MainActivity.class));
                  LoginActivity.this.finish();
                }
              }, LoginActivity.this);
        } catch (ApiException e) {
          // An ApiException thrown synchronously by login is reported like a failed login.
          e.printStackTrace();
          callback.onError(null);
          LoginActivity.this.showToast(LoginActivity.this.getString(R.string.loginfail));
        }
      }

      @Override
      public void onError(Object o) {
        callback.onError(null);
        LoginActivity.this.showToast(LoginActivity.this.getString(R.string.loginfail));
      }
    });
  }
}
