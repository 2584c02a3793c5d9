// Stand-in for the app's push-client state holder from its push sample code: the client's status and
// whether its push service runs.
package com.getui.demo;

import com.igexin.sdk.PushManager;
import com.taltalia.eye.app.AndroidApplication;

public class PushClient {
    /** The push client's status: 1 once it has received its client id, 0 before. */
    public static int status;
    /** Whether the push service (DemoPushService) is running. */
    public static boolean serviceRunning;

    /** Starts the push client again. */
    public static void restart() {
        PushManager.getInstance().initialize(AndroidApplication.getInstance(), DemoPushService.class);
    }
}
