/*
 * Runs the app's main screen: a sliding menu (XMenu) whose content area shows one tab fragment at
 * a time, chosen from the menu through switchTab. onCreate builds the tab slot array, the menu,
 * the first tab and a connectivity receiver in that order, and may first re-enable push and log in
 * again. Tab state lives in the fragments array, currentIndex and currentFragment, and in static
 * AppConfig flags such as playTabShown, mobileDataAllowed and selectedMenuRow that the receiver
 * and other screens read. Exit and logout both stop the alarm service and finish the activity, and
 * both end with releaseResources and the process being killed.
 */
package com.taltalia.eye.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.AppConfig;
import app.base.common.exception.ApiException;
import app.play.model.LoginInfo;
import listener.ui.ProgressDialogListener;

import com.taltalia.eye.app.BaseActivity;
import com.taltalia.eye.app.BaseFrg;
import com.taltalia.eye.fragment.AlarmFragment;
import com.taltalia.eye.fragment.BaseWindowFragment;
import com.taltalia.eye.fragment.ConfigFragment;
import com.taltalia.eye.fragment.DeviceManagementFragment;
import com.taltalia.eye.fragment.FileManagerFragment;
import com.taltalia.eye.fragment.MenuFragment;
import com.taltalia.eye.fragment.PlaybackFragment;
import com.taltalia.eye.fragment.PreviewFragment;
import com.taltalia.eye.service.GetPushAlarmService;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.LoginManager;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.utils.PushUtils;
import com.taltalia.eye.widget.simplemenu.XMenu;
import com.tvviewer.eye.R;

import java.io.File;

public class MainActivity extends BaseActivity {

    /**
     * Set in initContent. showFragment and the show* methods use it, so initContent must run
     * before any of them.
     */
    private FragmentManager fragmentManager;
    /**
     * Tab fragment last brought to front. onKeyDown and switchTab check its type, and callers of
     * showFragment update it themselves.
     */
    private Fragment currentFragment;
    /**
     * Static, so there is one warning dialog across instances. Null means none is open, and each
     * dialog button sets it back to null.
     */
    private static Dialog networkWarningDialog;
    /**
     * Tab slots indexed by menu position. showFragment fills a null slot the first time that tab
     * is shown and reuses the fragment on later visits.
     */
    private BaseFrg[] fragments;
    private BaseFrg previewFragment, playbackFragment, alarmFragment, fileManagerFragment,
            configFragment, deviceManagementFragment;

    /**
     * Position of the tab last shown. switchTab compares against it so that picking the current
     * tab again only closes the menu.
     */
    private int currentIndex;
    private MenuFragment menuFragment;
    private XMenu menu;

    /**
     * init Content
     */
    private void initContent() {
        // Row 0 matches tab 0 shown below, which keeps the menu highlight in step with the
        // content.
        AppConfig.selectedMenuRow = 0;
        fragmentManager = getSupportFragmentManager();
        // showFragment indexes fragments and uses fragmentManager, so the line above and
        // initFragments must run first.
        showFragment(0, new PreviewFragment());
        currentFragment = fragments[0];

        menu.setContent(R.layout.activity_main);
    }

    private void initMenu() {
        menuFragment = new MenuFragment();
        // The menu fragment fills the menu frame. It must exist before onNewIntent and the show*
        // methods refresh its adapter.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.menu_frame, menuFragment)
                .commit();
        menu.setMenu(R.layout.menu_container);

        // Integer arithmetic: a shorter side of 400 gives a menu width of 400 * 3 / 4 = 300, and
        // any fraction is dropped.
        int shortSide = Math.min(AppConfig.displayWidth, AppConfig.displayHeight);
        int menuWidth = shortSide * 3 / 4;
        menu.setMenuWidth(menuWidth);
    }

    private void exitApp() {
        // Success and error run the same teardown: stop the alarm service, clear the logged-in,
        // push-enabled and logged-out flags, cancel notification 1 and finish. Finishing leads to
        // onDestroy, which releases resources and kills the process.
        showExitDialog(new ProgressDialogListener(this) {
            @Override
            public void onSuccess(Object object) {
                Intent stopIntent = new Intent(MainActivity.this, GetPushAlarmService.class);
                stopService(stopIntent);
                settingsHelper = AppSettings.getInstance(getApplicationContext());
                settingsHelper.setLoggedIn(false);
                settingsHelper.setPushEnabled(false);
                settingsHelper.setLoggedOut(false);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.cancel(1);
                MainActivity.this.finish();
            }

            @Override
            public void onError(Object object) {
                Intent stopIntent = new Intent(MainActivity.this, GetPushAlarmService.class);
                stopService(stopIntent);
                settingsHelper = AppSettings.getInstance(getApplicationContext());
                settingsHelper.setLoggedIn(false);
                settingsHelper.setPushEnabled(false);
                settingsHelper.setLoggedOut(false);
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.cancel(1);
                MainActivity.this.finish();
            }
        });
    }

    private void initFragments() {
        // The array order fixes the positions switchTab uses. In no-login mode there is no alarm
        // tab, so file manager is 3 and config is 4. Otherwise alarm is 3, file manager 4 and
        // config 5.
        if (AppSettings.getInstance(this).isNoLoginMode()) {
            fragments = new BaseFrg[]{previewFragment, playbackFragment, deviceManagementFragment, fileManagerFragment, configFragment};
        } else {
            fragments = new BaseFrg[]{previewFragment, playbackFragment, deviceManagementFragment, alarmFragment, fileManagerFragment, configFragment};
        }
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // releaseResources unregisters this receiver.
        registerReceiver(networkReceiver, filter);
    }

    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Push is re-enabled only when a network is up and the push server was marked
                // unreachable.
                if (CommonUtils.isNetworkAvailable(context) && !PushUtils.serverReachable) {
                    PushUtils.enablePushForUser(context, new ProgressDialogListener());
                }

                // On a mobile-only connection the warning shows only when tab 0 or 1 has set
                // playTabShown and mobileDataAllowed is still false. The dialog's positive button sets
                // mobileDataAllowed, which silences later warnings.
                if (CommonUtils.isNetworkAvailable(context)
                        && CommonUtils.isMobileConnected(context)
                        && !CommonUtils.isWifiConnected(context)) {
                    if (!AppConfig.mobileDataAllowed && AppConfig.playTabShown) {
                        showMobileDataWarning(context);
                    }
                } else if (CommonUtils.isNetworkAvailable(context) && CommonUtils.isWifiConnected(context)) {
                    // Wi-Fi clears mobileDataAllowed, so the mobile-data warning can appear again
                    // after the next switch to mobile data.
                    AppConfig.mobileDataAllowed = false;
                    AppConfig.mobileWarningShown = false;
                }

                //客户端推送服务停止，重启
                if (CommonUtils.isNetworkAvailable(context) && !com.getui.demo.PushClient.serviceRunning) {
                    // A restart happens only when clientIdFromServer is false. The flag is cleared
                    // afterwards, so a later connectivity event with the service still stopped
                    // will restart it.
                    if (!PushUtils.clientIdFromServer) com.getui.demo.PushClient.restart();
                    PushUtils.clientIdFromServer = false;
                }
            }
        }
    };

    private void releaseResources() {
        // Resets the shared AppConfig flags so a later start of this screen begins with them
        // cleared, then empties the playback picture folder.
        AppConfig.stopLoopRunning = false;

        AppConfig.guideFromSettings = false;
        unregisterReceiver(networkReceiver);

        AppConfig.stopRequested = false;
        AppConfig.mobileDataAllowed = false;
        AppConfig.playTabShown = false;

        if (AppConfig.playbackPictureDir != null) {
            // listFiles returns null when the path is not a readable directory, hence the check.
            // Only entries directly inside the folder are deleted.
            File[] files = new File(AppConfig.playbackPictureDir).listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    files[i].delete();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConfig.mainCreated = true;

        menu = new XMenu(this);

        // If the push server was unreachable, push is re-enabled first. Only on success is the
        // user logged in again with the saved name, password and login mode. An ApiException
        // shows the login failure.
        if (!PushUtils.serverReachable) {
            final LoginInfo loginInfo = new LoginInfo();
            loginInfo.setUsername(AppSettings.getInstance(MainActivity.this).getUsername());
            loginInfo.setPwd(AppSettings.getInstance(MainActivity.this).getPassword());
            final boolean isLocalLogin = AppSettings.getInstance(MainActivity.this).isNoLoginMode();

            Logger.log("重新连接服务器：-用户名：" + loginInfo.getUsername() + "-登陆方式isLocalLogin：" + isLocalLogin);
            PushUtils.enablePushForUser(MainActivity.this, new ProgressDialogListener() {
                @Override
                public void onSuccess(Object object) {
                    try {
                        LoginManager.getInstance().login(loginInfo, isLocalLogin, null, MainActivity.this.getBaseContext());
                    } catch (ApiException e) {
                        e.printStackTrace();
                        showToast(getString(R.string.loginfail));
                    }
                }
            });
        }

        // Order matters. The menu view must be the content before the menu and tab are placed in
        // it. initFragments must build the array before initContent shows tab 0, and initMenu
        // creates menuFragment, which later adapter refreshes need.
        setContentView(menu);
        initFragments();
        initMenu();
        initContent();
        registerNetworkReceiver();
        // An account's alarms are pushed while it is logged in; exit and logout stop the service.
        if (!AppSettings.getInstance(this).isNoLoginMode()) {
            startService(new Intent(this, GetPushAlarmService.class));
            // From Android 13 its notifications need the user's leave.
            if (Build.VERSION.SDK_INT >= 33) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("come to onDestroy!");
        // The receiver is unregistered and flags are reset before the process is killed, so no
        // static AppConfig state carries over to the next launch.
        releaseResources();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Fills the inherited toolbar image-view fields on every key press.
        menuButton = (ImageView) findViewById(R.id.iv_menu);
        backButton = (ImageView) findViewById(R.id.iv_back);
        saveButton = (ImageView) findViewById(R.id.iv_save);

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // In the config tab, back first unwinds the config screen's own child back stack. Only
            // when that stack is empty does it reach the menu and exit logic below. When one entry
            // remains, the title is reset to the settings menu title.
            if (currentFragment instanceof ConfigFragment) {
                int entryCount = currentFragment.getChildFragmentManager().getBackStackEntryCount();
                if (entryCount > 0) {
                    if(entryCount == 1){
                        setTitleText(getString(R.string.localesetting_menu));
                        currentFragment.getChildFragmentManager().popBackStack();
                    }

                    currentFragment.getChildFragmentManager().popBackStack();
                    return true;
                }
            }

            // An open menu is closed, and a closed menu leads to the exit prompt. Returning true
            // consumes the back key in both cases.
            if (menu.isMenuShowing()) {
                menu.closeMenu();
            } else {
                exitApp();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.log("mainonnewintent");

        // A new intent always switches to tab index 3 and refreshes the menu list. selectedMenuRow
        // is kept equal to the shown index.
        setIntent(intent);
        showFragment(3, new AlarmFragment());
        currentFragment = fragments[3];
        AppConfig.selectedMenuRow = 3;
        menuFragment.getMenuAdapter().notifyDataSetChanged();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.log("onSaveInstanceState");
        // Only the menu fragment is stored, under the key "mMenu".
        getSupportFragmentManager().putFragment(outState, "mMenu", menuFragment);
    }

    public boolean isMenuOpen() {
        return menu.isMenuShowing();
    }

    public void closeMenu() {
        menu.closeMenu();
    }

    public void toggleMenu() {
        menu.toggle();
    }

    public void switchTab(int position) {
        // Positions from fragments.length upward name no tab: on API 16 and lower they exit the
        // app, otherwise they log out. With six slots, position 6 takes the logout path.
        if (position < fragments.length) {
            if (currentIndex == position) {
                closeMenu();

                return;
            }

            // A new fragment is built on every switch, but showFragment uses it only when the slot
            // is empty. A second visit to tab 2, for example, shows the existing
            // DeviceManagementFragment. These cases must follow the order set in initFragments.
            if (AppSettings.getInstance(this).isNoLoginMode()) {
                switch (position) {
                    case 0:
                        showFragment(position, new PreviewFragment());
                        break;
                    case 1:
                        showFragment(position, new PlaybackFragment());
                        break;
                    case 2:
                        showFragment(position, new DeviceManagementFragment());
                        break;
                    case 3:
                        showFragment(position, new FileManagerFragment());
                        break;
                    case 4:
                        showFragment(position, new ConfigFragment());
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        showFragment(position, new PreviewFragment());
                        break;
                    case 1:
                        showFragment(position, new PlaybackFragment());
                        break;
                    case 2:
                        showFragment(position, new DeviceManagementFragment());
                        break;
                    case 3:
                        showFragment(position, new AlarmFragment());
                        break;
                    case 4:
                        showFragment(position, new FileManagerFragment());
                        break;
                    case 5:
                        showFragment(position, new ConfigFragment());
                        break;
                }
            }

            currentFragment = fragments[position];
            // Slides the menu away so the chosen tab is visible.
            menu.showContent();
        } else if (Build.VERSION.SDK_INT <= 16) {
            exitApp();
        } else {
            // Clearing playTabShown keeps the receiver from raising the mobile-data warning during
            // logout. A video window fragment is paused before the request goes out.
            AppConfig.playTabShown = false;

            if (currentFragment instanceof BaseWindowFragment) {
                currentFragment.onPause();
            }

            connectClient(new ProgressDialogListener(this) {
                @Override
                public void onSuccess(Object object) {
                    // Unlike exit, logout stores loggedOut as true. After that it stops the alarm
                    // service, cancels notification 1 and opens LoginActivity with the extra
                    // "layout" set to true.
                    settingsHelper = AppSettings.getInstance(getApplicationContext());
                    settingsHelper.setLoggedIn(false);
                    settingsHelper.setLoggedOut(true);
                    settingsHelper.setPushEnabled(false);

                    AppConfig.stopLoopRunning = false;
                    Intent intent = new Intent(MainActivity.this, GetPushAlarmService.class);
                    stopService(intent);
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(1);

                    Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                    loginIntent.putExtra("layout", true);
                    startActivity(loginIntent);

                    MainActivity.this.finish();

                    try {
                        // Waits 500 ms on the callback's thread after finish and before resources
                        // are released and the process is killed.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    releaseResources();

                    android.os.Process.killProcess(android.os.Process.myPid());
                }

                @Override
                public void onError(Object object) {
                    super.onError(object);
                    // On failure the user stays on this screen, still logged in, and sees a toast.
                    showToast(getString(R.string.login_Logout_Failed));
                }
            });
        }
    }


    /**
     * Only one fragment is visible at a time: all slots are hidden, then the target is added or
     * shown. The passed fragment is ignored once the slot is filled. Tabs 0 and 1 set playTabShown; all
     * other tabs clear it.
     */
    private void showFragment(int position, BaseFrg fragment) {
        if (0 == position || 1 == position) {
            AppConfig.playTabShown = true;
        } else {
            AppConfig.playTabShown = false;
        }

        // Judged by the argument, not the slot: any non-playback fragment passed in clears
        // isPicMode, even when the slot already holds a fragment.
        if(!(fragment instanceof PlaybackFragment)){
            PlaybackFragment.isPicMode = false;
        }

        Log.i("switchFragment", "switchFragment");
        FragmentTransaction ft = fragmentManager.beginTransaction();
        hideAllFragments(ft);
        // Hiding every slot and then adding or showing the target happen in one transaction, so
        // one tab is visible after commit. currentIndex is updated here, but currentFragment is
        // left to the caller.
        if (fragments[position] == null) {
            fragments[position] = fragment;
            ft.add(R.id.content_frame, fragments[position]);
        } else {
            ft.show(fragments[position]);
        }

        ft.commit();
        currentIndex = position;
    }

    private void hideAllFragments(FragmentTransaction ft) {
        // Null slots are skipped because they were never added to the manager.
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] != null) {
                ft.hide(fragments[i]);
            }
        }
    }

    public interface ContentShowCompletedListener {
    }

    public void setOnContentShowCompletedListener(ContentShowCompletedListener listener) {
    }

    /**
     * Throws if given another type. Slot 1's fragment is removed and the new one added and shown,
     * and the menu list is refreshed to match selectedMenuRow 1.
     */
    public void showPlaybackFragment(BaseFrg playbackFragment) {
        if (!(playbackFragment instanceof PlaybackFragment)) {
            throw new RuntimeException("this fragment is not PlayBackFragment!");
        }
        AppConfig.selectedMenuRow = 1;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        hideAllFragments(ft);
        // The old fragment is removed, not hidden, so the new instance takes the slot. Unlike
        // showFragment, playTabShown and isPicMode are not changed.
        if (fragments[1] != null) ft.remove(fragments[1]);
        fragments[1] = playbackFragment;
        currentFragment = fragments[1];
        ft.add(R.id.content_frame, currentFragment).show(currentFragment).commit();
        menuFragment.getMenuAdapter().notifyDataSetChanged();
        currentIndex = 1;
    }

    /**
     * Same steps as showPlaybackFragment, for slot 0 and menu row 0.
     */
    public void showPreviewFragment(BaseFrg previewFragment) {
        if (!(previewFragment instanceof PreviewFragment)) {
            throw new RuntimeException("this fragment is not PreviewFragment!");
        }
        AppConfig.selectedMenuRow = 0;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        hideAllFragments(ft);
        if (fragments[0] != null) ft.remove(fragments[0]);
        fragments[0] = previewFragment;
        currentFragment = fragments[0];
        ft.add(R.id.content_frame, currentFragment).show(currentFragment).commit();
        menuFragment.getMenuAdapter().notifyDataSetChanged();
        currentIndex = 0;
    }

    @SuppressLint("NewApi")
    public static void showMobileDataWarning(final Context context) {
        // Returns without doing anything when a dialog is already open or "never prompt" has been
        // saved.
        if (networkWarningDialog == null && !AppSettings.getInstance().isNeverPromptMobile()) {
            networkWarningDialog = new Dialog(context, R.style.MyDialog);
            View view = LayoutInflater.from(context).inflate(
                    R.layout.dialog_checkbox, null);
            TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
            final CheckBox neverPromptBox = (CheckBox) view.findViewById(R.id.cb_never_prompt);
            Button negativeButton = (Button) view
                    .findViewById(R.id.negativeButton);
            Button positiveButton = (Button) view
                    .findViewById(R.id.positiveButton);

            neverPromptBox.setVisibility(View.VISIBLE);
            tvContent.setText(R.string.network_to_mobile_warning);
            // The checkbox starts unticked on each new dialog, so "never prompt" needs a fresh
            // tick every time.
            neverPromptBox.setChecked(false);

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The negative button asks the video screens to stop; the positive one allows
                    // mobile data and asks them to resume. Either saves "never prompt" if ticked.
                    AppConfig.stopRequested = true;
                    if (neverPromptBox.isChecked()) {
                        AppSettings.getInstance().setNeverPromptMobile(true);
                    }
                    // Clearing the static reference lets the next call build a new dialog.
                    networkWarningDialog.dismiss();
                    networkWarningDialog = null;
                }
            });
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConfig.mobileDataAllowed = true;
                    // The receiver clears mobileWarningShown and mobileDataAllowed again when
                    // Wi-Fi returns.
                    AppConfig.mobileWarningShown = true;
                    AppConfig.resumeRequested = true;
                    if (neverPromptBox.isChecked()) {
                        AppSettings.getInstance().setNeverPromptMobile(true);
                    }
                    networkWarningDialog.dismiss();
                    networkWarningDialog = null;
                }
            });
            // Touching outside does not close the dialog, so it is left only through one of the
            // two buttons, and each button resets the static field.
            networkWarningDialog.setCanceledOnTouchOutside(false);
            networkWarningDialog.setContentView(view);
            networkWarningDialog.show();
        }
    }
}
