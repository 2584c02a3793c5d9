package com.taltalia.eye.app;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.Player.web.websocket.ClientCore;

/**
 * Closes the account's session on the server before logout or exit (mode 1) and answers on the
 * given handler: 6 when the server took the logout, -6 when it did not.
 */
public class ConnectHelper {

	public static void logout(Context context, ClientCore clientCore, int mode, final Handler handler) {
		clientCore.userLogout(new Handler(handler.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				handler.sendEmptyMessage(msg.what == 200 ? 6 : -6);
			}
		});
	}
}
