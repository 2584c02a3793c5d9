package app.play.core.sdk;

import android.content.Context;

import com.Player.Core.PlayerClient;

/**
 * Starts the device SDK once for the process: the devices it serves are read here, at start-up,
 * rather than on the first connection.
 */
public class SdkInitializer {
    private static final SdkInitializer instance = new SdkInitializer();
    private boolean started;

    public static SdkInitializer getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        if (!started) {
            started = true;
            PlayerClient.InitDeviceList();
        }
    }
}
