// Stand-in for the app's push service from its push sample code (com.getui.demo.DemoPushService):
// a plain Service that PushManager starts; it only marks the push client as running.
package com.getui.demo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DemoPushService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        PushClient.serviceRunning = true;
    }

    @Override
    public void onDestroy() {
        PushClient.serviceRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
