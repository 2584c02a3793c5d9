/*
 * Sets up the process-wide state when the app starts, then hands control to the base application.
 * onCreate makes the push client core, a PlayerClient, Getui push services, reads an FCM token and
 * starts the SDK, and only then calls super.onCreate. A static activity list is shared with
 * AndroidBaseActivity_SFA: its onCreate adds each activity through addActivity and its finish
 * removes it through getActivityList. The static instance is first built at class load and is
 * replaced by the real application object in onCreate, and getInstance returns that object.
 */
package com.taltalia.eye.app;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import app.play.model.DeviceInfo;
import app.play.core.sdk.SdkInitializer;
import app.resource.BaseApplication;

import com.Player.Core.PlayerClient;
import com.Player.Source.LogOut;
import com.Player.web.websocket.ClientCore;
import com.getui.demo.DemoIntentService;
import com.getui.demo.DemoPushService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.igexin.sdk.PushManager;
import com.taltalia.eye.utils.Logger;
import com.taltalia.eye.utils.PushUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class AndroidApplication extends BaseApplication {

	private ClientCore clientCore;
	/**
	 * Static, so one list serves the whole process; entries stay until the activity's finish
	 * removes them.
	 */
	private static List<Activity> activityList = new ArrayList<Activity>();
	private PlayerClient playerClient;

	public static Map<String,DeviceInfo> sessionMap = new HashMap<String,DeviceInfo>();
	public static Map<String,DeviceInfo> deviceMap = new HashMap<String,DeviceInfo>();
	public List<Activity> getActivityList() {
		return activityList;
	}


	/**
	 * Creates the client on first use under a class-wide lock and returns the same object after
	 * that; onCreate also assigns a new PlayerClient directly.
	 */
	public PlayerClient getPlayerClient() {
		if(playerClient == null)
		{
			synchronized (AndroidApplication.class) {
				if(playerClient == null)
				{
					playerClient = new PlayerClient();
				}
			}
		}
		return playerClient;
	}

	private static AndroidApplication instance=new AndroidApplication();

	static {
		Collections.synchronizedList(new LinkedList<String>());
	}

	private boolean logEnabled = true;

	public AndroidApplication() {
		new Timer(true);
	}
	
	@Override
	public void onCreate() {
		LogOut.isShow = true;

		// Callers of getInstance get the framework-created application only after this assignment;
		// before it they get the object built at class load.
		instance = this;

		List<String> list = new ArrayList<String>();
		clientCore = PushUtils.initClientCore(this);

		ClientCore.isSuportLocalAlarmPush=false;

		playerClient = new PlayerClient();

		// Print the log data provided by the SDK
		if (!logEnabled) {
			logEnabled = true;
			new Thread() {

				@Override
				public void run() {

					while (logEnabled) {
						String logString = clientCore.CLTLogData(100);
						if (!TextUtils.isEmpty(logString)) {
							Log.d("WriteLogThread",logString);
						}
					}
				}
			}.start();
		}
		 //初始化个推
		PushManager.getInstance().registerPushIntentService(getApplicationContext(), DemoIntentService.class);
		PushManager.getInstance().initialize(getApplicationContext(), DemoPushService.class);
		// An exception while fetching the FCM token is only printed, so startup goes on without
		// it.
		try {
			FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
			String token = instanceId.getToken();
			Logger.info("FCM TOKEN: "+token);
		} catch (Exception e) {
			e.printStackTrace();
		}

        Logger.debug("total memory="+(int)(Runtime.getRuntime().maxMemory()));

		// SDK init
		SdkInitializer.getInstance().init(getApplicationContext());

		// The base application's own setup runs last, after the push services and the SDK are set
		// up.
		super.onCreate();
	}
	
	public static AndroidApplication getInstance() {
		return instance;
	}
	
	/**
	 * The contains check uses equals, so an activity that registers twice is stored only once.
	 */
	public void addActivity(Activity activity)
	{
		if(!activityList.contains(activity))
		{
			activityList.add(activity);
		}
	}
	
}
