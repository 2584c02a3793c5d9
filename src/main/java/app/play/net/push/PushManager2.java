package app.play.net.push;

import android.content.Context;
import android.util.Log;

import com.getui.demo.PushClient;
import com.taltalia.eye.activity.StartActivity;
import com.taltalia.eye.app.AndroidApplication;
import com.taltalia.eye.app.PushReporter;
import com.taltalia.eye.utils.LanguageUtils;

/**
 * Lazily created singleton: the JVM initializes InstanceHolder once, on the first getInstance
 * call.
 */
public class PushManager2 {
    /** The push client id PushUtils last got, "" while none. */
    public static String clientId;

    /** Starts the push client, so that it has a client id when PushUtils asks for one. */
    public static void init() {
        com.igexin.sdk.PushManager.getInstance().initialize(AndroidApplication.getInstance(),
                com.getui.demo.DemoPushService.class);
    }

    public static synchronized PushManager2 getInstance(){
        return InstanceHolder.INSTANCE;
    }

    private PushManager2(){}

    private static class InstanceHolder {
        private static final PushManager2 INSTANCE = new PushManager2();
    }

    public void register(){
        // Registration reports online status 1 with the push SDK name "getui".
        report(1,"getui");
    }

    /**
     * Synchronized so that concurrent reports on the singleton run one at a time.
     */
    private synchronized void report(int online, String pushSDK) {
        int lang = LanguageUtils.getLanguage(AndroidApplication.getInstance());
        // The intent URI is only built and logged; an empty value is reported
        buildIntentUri(AndroidApplication.getInstance(), StartActivity.class);
        int status = PushClient.status;
        PushReporter.report(online, lang, status, 1, 0, "", "", pushSDK);
    }

    /**
     * Builds an intent: URI that starts cls in a new task (0x10000000 is FLAG_ACTIVITY_NEW_TASK).
     * The {…} placeholders are left literal.
     */
    private String buildIntentUri(Context mContext, Class<?> cls) {
        String packageName = mContext.getPackageName();
        String paramContent = "intent:#Intent;launchFlags=0x10000000;package=" + packageName
                + ";component=" + packageName + "/" + cls.getName()
                + ";i.DevChNo={DevChNo};S.DevUmid={DevUmid};i.AlarmEvent={AlarmEvent};S.AlarmTime={AlarmTime};end";
        Log.d("paramContent", paramContent + "");
        return paramContent;
    }

}
