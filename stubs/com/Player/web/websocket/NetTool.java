// Stand-in for the cloud server SDK's network probe (com.Player.web.websocket.NetTool): answers
// from the phone's own connectivity state, without contacting anything.
package com.Player.web.websocket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

public class NetTool {

    /** Answers on the handler with what 1 when the phone has a connected network, 0 when not. */
    public static void isNetWorkAvailable(Handler handler) {
        ConnectivityManager manager = (ConnectivityManager) ClientCore.getInstance().context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        handler.sendEmptyMessage(info != null && info.isConnected() ? 1 : 0);
    }
}
