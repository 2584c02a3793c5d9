/*
 * Gets and caches a push client id, sets up the shared ClientCore instance, and starts a
 * best-server lookup whose outcome goes to a RequestCallback. getClientId reuses
 * PushManager2.clientId and otherwise calls requestClientId, which prefers the id from PushManager
 * and falls back to slot 0 of LoginManager's stored user data. enablePushForUser may first call
 * setUserPushWithNoLogin, then always reaches connectBestServer through Handler callbacks.
 * connectBestServer records reachability in a static flag, stores the client id and reports to the
 * callback.
 */
package com.taltalia.eye.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.Player.Source.LogOut;
import com.Player.web.response.ResponseCommon;
import com.Player.web.response.ResponseServer;
import com.Player.web.websocket.ClientCore;
import com.Player.web.websocket.Header;
import app.play.net.push.PushManager2;
import com.igexin.sdk.PushManager;
import com.taltalia.eye.app.AndroidApplication;
import com.stream.NewAllStreamParser;

import app.config.AppConfig;
import app.play.listener.RequestCallback;

/**
 * 推送相关类
 */
public class PushUtils {

    /**
     * Set only by connectBestServer; true only when the best-server response has a header whose
     * code is 200.
     */
    public static boolean serverReachable;
    /**
     * True when the last requestClientId got a non-empty id from PushManager, false when it fell
     * back to the stored value.
     */
    public static boolean clientIdFromServer;

    /**
     * 请求推送Client Id
     *
     * @return 返回clientId
     */
    public static String requestClientId(Context context) {
        String clientId;
        PushManager2.init();
        clientId = PushManager.getInstance().getClientid(context);
        // When PushManager returns an empty id, slot 0 of stored user data is used instead; a
        // fresh id overwrites that slot so a later fallback reads it.
        if (TextUtils.isEmpty(clientId)) {
            clientIdFromServer = false;
            clientId = LoginManager.getInstance().readUserMess(context, 0);
            Log.e("AlarmUtils", "从服务器获取CID失败，读取本地缓存 = " + clientId);
        } else {
            clientIdFromServer = true;
            Log.i("AlarmUtils", "从服务器获取CID = " + clientId);
            LoginManager.getInstance().writeUserMess(context, clientId, 0);
        }
        // A null stored value becomes "", so the next getClientId call requests again instead of
        // reusing it.
        PushManager2.clientId = clientId == null ? "" : clientId;
        return PushManager2.clientId;
    }

    /**
     * 初始化ClientCore实例
     */
    public static ClientCore initClientCore(Context context) {
        ClientCore clientCore = ClientCore.getInstance();
        ClientCore.setClientCustomFlag("C0022", 1);
        int language = LanguageUtils.getLanguage(context);
        ClientCore.isAppointServer = false;
        clientCore.setupHost(context, AppConfig.serverHost, AppConfig.serverPort,
                CommonUtils.getAndroidId(getAppContext()), language, "APP_ID_PLACEHOLDER",
                String.valueOf(AppInfo.getVersionCode(context)), "");
        // The vendor flag is set only when the configured host differs from this exact host
        // string.
        if (!"api.samplecloud.example".equals(AppConfig.serverHost)) {
            LogOut.d("sDevVendorFlag", "sDevVendorFlag: " + "smvd");
            NewAllStreamParser.SetVendorClientFlag("smvd", "samplevendor");
        }
        clientCore.setSaveDirName(CommonUtils.getConfigPath(context));
        return clientCore;
    }

    /**
     * 获取推送Client Id，未缓存时重新请求
     */
    public static String getClientId(Context context) {
        // A null or empty cached id triggers a new request; otherwise the cached id is returned
        // without calling PushManager.
        if (TextUtils.isEmpty(PushManager2.clientId)) {
            return PushUtils.requestClientId(context);
        }
        return PushManager2.clientId;
    }

    /**
     * 免登录模式下先禁用推送，再获取当前最优服务器
     */
    public static void enablePushForUser(final Context context, final RequestCallback callback) {
        ClientCore mClientCore = ClientCore.getInstance();
        final String clientId = PushUtils.getClientId(context);
        final String userName = LoginManager.getInstance().readUserMess(context, 1);
        Logger.info("登陆 -readUserMess(1):" + userName + ",clientID:" + clientId);
        // Only in no-login mode with a non-empty stored name other than "nologinuser" is
        // setUserPushWithNoLogin called first; a name of "nologinuser" goes straight to
        // connectBestServer.
        if (AppSettings.getInstance(context).isNoLoginMode() && !TextUtils.isEmpty(userName)
                && !userName.equals("nologinuser")) {
            mClientCore.setUserPushWithNoLogin(0, userName,
                    clientId, "getui", new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            ResponseCommon common = (ResponseCommon) msg.obj;
                            Header header;
                            // Success means a non-null response and header with code 200; the
                            // result is only logged, and connectBestServer runs either way.
                            if (common != null && (header = common.h) != null && header.e == 200)
                                Logger.info("免登录模式下禁用推送成功");
                            else
                                Logger.error("免登录模式下禁用推送失败");
                            PushUtils.connectBestServer(context, clientId, callback);
                        }
                    });
        } else {
            connectBestServer(context, clientId, callback);
        }
    }

    /**
     * 获取当前最优服务器
     */
    private static void connectBestServer(final Context context, final String clientId,
                                          final RequestCallback callback) {
        ClientCore.getInstance().getCurrentBestServer(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ResponseServer responseServer = (ResponseServer) msg.obj;
                // A null response, a null header or a code other than 200 all count as failure.
                if (responseServer == null || responseServer.h == null
                        || responseServer.h.e != 200) {
                    serverReachable = false;
                    Log.e("sampleapp", "get ust_ip fail");
                    // The client id is written to slot 0 in both branches before the callback
                    // runs, and the callback always receives null.
                    LoginManager.getInstance().writeUserMess(context, clientId, 0);
                    callback.onError(null);
                    return;
                }
                serverReachable = true;
                Log.i("sampleapp", "get ust_ip success");
                LoginManager.getInstance().writeUserMess(context, clientId, 0);
                callback.onSuccess(null);
            }
        });
    }

    /**
     * The application instance supplies the context for the Android id passed to setupHost.
     */
    private static Context getAppContext() {
        return AndroidApplication.getInstance();
    }

}
