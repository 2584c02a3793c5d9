// Stand-in for the app's push intent service from its push sample code
// (com.getui.demo.DemoIntentService): a plain Service that PushManager hands the client id to.
package com.getui.demo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class DemoIntentService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String clientId = intent == null ? null : intent.getStringExtra("clientId");
        if (clientId != null) {
            PushClient.status = 1;
            Log.i("DemoIntentService", "client id " + clientId);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
