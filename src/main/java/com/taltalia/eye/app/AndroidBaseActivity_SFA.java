/*
 * Base screen for the app's fragment activities. Each one joins the application's shared activity
 * list in onCreate and leaves it in finish. It also publishes the screen size to static fields and
 * AppConfig, and saves and restores the selected right-menu row across state saving.
 */
package com.taltalia.eye.app;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import app.config.AppConfig;

import com.taltalia.eye.utils.CommonUtils;
import com.taltalia.eye.utils.Logger;

public abstract class AndroidBaseActivity_SFA extends FragmentActivity{

    public static int screenWidth;
    public static int screenHeight;

    /**
     * The size is written to static fields and copied into both the display and screen fields of
     * AppConfig, so the last activity to call this sets the size for all of them.
     */
    public void initScreenSize() {
        Point point = CommonUtils.getScreenSize(this);
        screenWidth = point.x;
        screenHeight = point.y;

        AppConfig.displayHeight = screenHeight;
        AppConfig.displayWidth = screenWidth;
        AppConfig.screenWidth = screenWidth;
        AppConfig.screenHeight = screenHeight;
    }

    @Override
    public void finish() {
        // Returns false when the activity is not in the list, for example when finish runs a
        // second time.
        boolean isSuccess = AndroidApplication.getInstance().getActivityList().remove(this);
        Logger.debug("remove success = "+isSuccess);

        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after the super call, so the activity is listed before the screen size and any
        // saved menu row are read.
        AndroidApplication.getInstance().addActivity(this);

        
        /* 获得实例化对象时，将其加入堆栈*/
        
        initScreenSize();
        // The key must match the one written in onSaveInstanceState. If it is absent, the selected
        // menu row resets to 0.
        if (savedInstanceState != null) {
        	//获取之前右侧选择的channel
            AppConfig.selectedMenuRow = savedInstanceState.getInt("rightMenuSelected", 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity. The method returns false for every key, including
        // back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Logger.debug("size ="+AndroidApplication.getInstance().getActivityList().size());
            finish();
        }
        return false;
    }

    @Override
    public void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    };

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes all three values, but onCreate reads back only rightMenuSelected. The AppConfig
        // display size is reset from the static screen size.
        savedInstanceState.putInt("screenWidth", screenWidth);
        savedInstanceState.putInt("screenHeight", screenHeight);
        savedInstanceState.putInt("rightMenuSelected", AppConfig.selectedMenuRow);

        AppConfig.displayHeight = screenHeight;
        AppConfig.displayWidth = screenWidth;
    };
}
