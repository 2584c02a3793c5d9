/*
 * Sends this phone's push client id and the given push settings to the cloud server through
 * ClientCore.setUserPush. The answer is only logged on the main thread, and the caller gets
 * nothing back.
 */
package com.taltalia.eye.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.Player.web.response.ResponseCommon;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.utils.PushUtils;

/**
 * Registers this phone's push client (its client id) with the cloud server for the logged-in
 * account.
 */
public class PushReporter {

	public static void report(int online, int language, int status, int clientType, int unreadCount,
							  String sound, String intentUri, String pushSdk) {
		// The application object is the context for reading the client id, so callers need no
		// context of their own.
		Context context = AndroidApplication.getInstance();
		ClientCore.getInstance().setUserPush(PushUtils.getClientId(context), online, language, status, clientType,
				unreadCount, sound, intentUri, pushSdk, new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						ResponseCommon response = (ResponseCommon) msg.obj;
						// Header code 200 counts as registered; any other code logs the server's
						// message as an error.
						if (response.h.e == 200) {
							Log.i("PushReporter", "push registered, online=" + online);
						} else {
							Log.e("PushReporter", "push not registered: " + response.h.message);
						}
					}
				});
	}
}
