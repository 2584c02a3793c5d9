// Stand-in for the app's push-client state holder from its push sample code (com.getui.demo.d_2,
// named as the callers call it).
package com.getui.demo;

import com.igexin.sdk.PushManager;
import com.taltalia.eye.app.AndroidApplication;

public class d_2 {
    /** The push client's status: 1 once it has received its client id, 0 before. */
    public static int a;
    /** Whether the push service (DemoPushService) is running. */
    public static boolean b_4;

    /** Starts the push client again. */
    public static void a() {
        PushManager.getInstance().initialize(AndroidApplication.getInstance(), DemoPushService.class);
    }
}
