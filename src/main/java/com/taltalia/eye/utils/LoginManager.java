package com.taltalia.eye.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.Player.Core.PlayerClient;
import com.Player.Source.TAlarmSetInfor;
import com.Player.web.response.ResponseCommon;
import com.Player.web.response.ResponseQueryUserInfo;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.app.AndroidApplication;
import com.tvviewer.eye.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import app.base.common.exception.ApiException;
import app.play.listener.RequestCallback;
import app.play.model.LoginRequest;
import dispatch.CallbackHandler;

/**
 * Account requests to the cloud server (log in, register, reset a password) answered through the
 * RequestCallback: onStart, then onSuccess, or onCancel and onError with the server's words for
 * the refusal. Also keeps the phone's small login files (client id, user name).
 */
public class LoginManager {

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    /**
     * Logs in to the account with the request's name and password, or, when local, opens the
     * phone's own device list without an account.
     */
    public void login(LoginRequest request, boolean local, RequestCallback callback, Context context) throws ApiException {
        Handler handler = new CallbackHandler(callback);
        MessageUtils.send(handler, 0);
        if (local) {
            ClientCore.getInstance().setLocalList(true);
            MessageUtils.send(handler, 1);
            return;
        }
        ClientCore.getInstance().userLogin(request.getUsername(), request.getPwd(), answer(handler));
    }

    /** Creates the account of the request's name, password and e-mail address. */
    public void register(LoginRequest request, RequestCallback callback, Context context) {
        Handler handler = new CallbackHandler(callback);
        MessageUtils.send(handler, 0);
        ClientCore.getInstance().userRegister(request.getUsername(), request.getPwd(), request.getEmail(), answer(handler));
    }

    /**
     * Has the server mail the account a new password. Succeeds with the address it went to, or
     * with "" when the name is not registered.
     */
    public void findPassword(String username, RequestCallback callback, Context context) {
        final Handler handler = new CallbackHandler(callback);
        MessageUtils.send(handler, 0);
        ClientCore.getInstance().resetPassword(username, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ResponseQueryUserInfo response = (ResponseQueryUserInfo) msg.obj;
                if (response.h.e == 200 || response.h.e == 404) {
                    MessageUtils.send(handler, 1, response.email);
                } else {
                    MessageUtils.send(handler, -1, response.h.message);
                }
            }
        });
    }

    /** Turns the server's ResponseCommon into success, or failure with the server's message. */
    private static Handler answer(final Handler handler) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ResponseCommon response = (ResponseCommon) msg.obj;
                if (response.h.e == 200) {
                    MessageUtils.send(handler, 1);
                } else {
                    MessageUtils.send(handler, -1, response.h.message);
                }
            }
        };
    }

    /** Whether this phone is one of the phone-push entries in the channel's notify slots. */
    public static boolean isNotifyEnabled(TAlarmSetInfor info) {
        String phone = CommonUtils.getAndroidId(AndroidApplication.getInstance());
        int push = PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH;
        return info.iNotifyType_1 == push && phone.equals(info.sNotifyParam_1)
                || info.iNotifyType_2 == push && phone.equals(info.sNotifyParam_2)
                || info.iNotifyType_3 == push && phone.equals(info.sNotifyParam_3)
                || info.iNotifyType_4 == push && phone.equals(info.sNotifyParam_4)
                || info.iNotifyType_5 == push && phone.equals(info.sNotifyParam_5)
                || info.iNotifyType_6 == push && phone.equals(info.sNotifyParam_6);
    }

    public void writeToFile(String path, String text) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Slot 0 is the push client id, slot 1 the last user name; "" when never written. */
    public String readUserMess(Context context, int slot) {
        File file = new File(userMessPath(context, slot));
        if (!file.exists()) {
            return "";
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) in.length()];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    public void writeUserMess(Context context, String text, int slot) {
        String path = userMessPath(context, slot);
        FileUtils.makeDirs(new File(path).getParent());
        writeToFile(path, text);
    }

    /** The files BaseFrg.saveUserName writes: <root>/<app name>/loadMessDir/clientIdDir.txt, userNameDir.txt. */
    private static String userMessPath(Context context, int slot) {
        return SdCardHelper.getInstance().getSdCardPath() + "/" + context.getString(R.string.app_name) + "/loadMessDir/"
                + (slot == 0 ? "clientIdDir.txt" : "userNameDir.txt");
    }
}
