package com.taltalia.eye.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.resource.BaseApplication;

/**
 * The app's stored settings, one SharedPreferences key per setting. Writes are committed at once,
 * because logout and exit end the process right after writing.
 */
public class AppSettings {

    private static final String AUDIO_STATES = "audio_states";
    private static final String DEVICES = "devices";

    private static AppSettings instance;

    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Uses the application context, so it works only after the application's onCreate.
     */
    public static AppSettings getInstance() {
        return getInstance(BaseApplication.getContext());
    }

    private boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    /**
     * Unset strings read as "", so callers can use equals and length on them.
     */
    private String getString(String key) {
        return prefs.getString(key, "");
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    private int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    // ---- login and account ----

    /** Set by a successful login, cleared by logout and exit. */
    public boolean isLoggedIn() {
        return getBoolean("logged_in", false);
    }

    public void setLoggedIn(boolean loggedIn) {
        putBoolean("logged_in", loggedIn);
    }

    /** The user's auto-login choice. */
    public boolean isAutoLogin() {
        return getBoolean("auto_login", false);
    }

    public void setAutoLogin(boolean autoLogin) {
        putBoolean("auto_login", autoLogin);
    }

    /** Set by logout, so the next start does not log in automatically. */
    public boolean isLoggedOut() {
        return getBoolean("logged_out", false);
    }

    public void setLoggedOut(boolean loggedOut) {
        putBoolean("logged_out", loggedOut);
    }

    /** Guest login: local mode with the phone's own device list. */
    public boolean isNoLoginMode() {
        return getBoolean("no_login_mode", false);
    }

    public void setNoLoginMode(boolean noLoginMode) {
        putBoolean("no_login_mode", noLoginMode);
    }

    public boolean isRememberPassword() {
        return getBoolean("remember_password", false);
    }

    public void setRememberPassword(boolean remember) {
        putBoolean("remember_password", remember);
    }

    /** The user of the current or last login, the guest user included. */
    public String getUsername() {
        return getString("username");
    }

    public void setUsername(String username) {
        putString("username", username);
    }

    /** The name of the last account login, kept while a guest is logged in. */
    public String getSavedUserName() {
        return getString("saved_user_name");
    }

    public void setSavedUserName(String userName) {
        putString("saved_user_name", userName);
    }

    /** The account password; the app-lock password is kept apart (getProtectPassword). */
    public String getPassword() {
        return getString("password");
    }

    public void setPassword(String password) {
        putString("password", password);
    }

    /** Text typed on the login screen, kept while the register screen is shown. */
    public String getInputUserName() {
        return getString("input_user_name");
    }

    public void setInputUserName(String userName) {
        putString("input_user_name", userName);
    }

    public String getInputPassword() {
        return getString("input_password");
    }

    public void setInputPassword(String password) {
        putString("input_password", password);
    }

    /** "" means the default server of AppConfig. */
    public String getServerAddress() {
        return getString("server_address");
    }

    public void setServerAddress(String address) {
        putString("server_address", address);
    }

    public String getServerPort() {
        return getString("server_port");
    }

    public void setServerPort(String port) {
        putString("server_port", port);
    }

    // ---- start-up and main screen ----

    public void setStartedFlag(boolean started) {
        putBoolean("started", started);
    }

    public void setResumedFlag(boolean resumed) {
        putBoolean("resumed", resumed);
    }

    public boolean isGuideShown() {
        return getBoolean("guide_shown", false);
    }

    public void setGuideShown(boolean shown) {
        putBoolean("guide_shown", shown);
    }

    public void setPushEnabled(boolean enabled) {
        putBoolean("push_enabled", enabled);
    }

    public boolean isDeviceListLoaded() {
        return getBoolean("device_list_loaded", false);
    }

    public void setDeviceListLoaded(boolean loaded) {
        putBoolean("device_list_loaded", loaded);
    }

    public boolean isAlarmPushSeen() {
        return getBoolean("alarm_push_seen", false);
    }

    public boolean isNeverPromptMobile() {
        return getBoolean("never_prompt_mobile", false);
    }

    public void setNeverPromptMobile(boolean never) {
        putBoolean("never_prompt_mobile", never);
    }

    // ---- app lock ----

    public boolean isPasswordProtected() {
        return getBoolean("password_protected", false);
    }

    public void setPasswordProtected(boolean on) {
        putBoolean("password_protected", on);
    }

    public String getProtectPassword() {
        return getString("protect_password");
    }

    /** null removes the password. */
    public void setProtectPassword(String password) {
        putString("protect_password", password);
    }

    // ---- alarm notification ----

    public boolean isVibrationOn() {
        return getBoolean("vibration_on", true);
    }

    public void setVibrationOn(boolean on) {
        putBoolean("vibration_on", on);
    }

    public boolean isSoundOn() {
        return getBoolean("sound_on", true);
    }

    public void setSoundOn(boolean on) {
        putBoolean("sound_on", on);
    }

    public boolean isNoDisturb() {
        return getBoolean("no_disturb", false);
    }

    public void setNoDisturb(boolean on) {
        putBoolean("no_disturb", on);
    }

    // ---- PTZ ----

    /** The PTZ step, also the speed of live preview's PTZ commands; 5 until one is saved. */
    public int getCloudStep() {
        return getInt("cloud_step", 5);
    }

    public void setCloudStep(int step) {
        putInt("cloud_step", step);
    }

    /** The step seekbar's thumb position in px; -1 until one is saved. */
    public int getPosition() {
        return getInt("ptz_position", -1);
    }

    public void setPosition(int position) {
        putInt("ptz_position", position);
    }

    // ---- version update ----

    public boolean hasNewVersion() {
        return getBoolean("has_new_version", false);
    }

    public void setHasNewVersion(boolean hasNewVersion) {
        putBoolean("has_new_version", hasNewVersion);
    }

    /** The name of the newest version on the update server. */
    public String getVersionName() {
        return getString("version_name");
    }

    public void setVersionName(String versionName) {
        putString("version_name", versionName);
    }

    public String getUpdateDescription() {
        return getString("update_description");
    }

    public void setUpdateDescription(String description) {
        putString("update_description", description);
    }

    public String getReleaseTime() {
        return getString("release_time");
    }

    public void setReleaseTime(String releaseTime) {
        putString("release_time", releaseTime);
    }

    public String getApkSize() {
        return getString("apk_size");
    }

    public void setApkSize(String apkSize) {
        putString("apk_size", apkSize);
    }

    /** The downloaded apk's file name without ".apk". */
    public String getApkName() {
        return getString("apk_name");
    }

    public void setApkName(String apkName) {
        putString("apk_name", apkName);
    }

    // ---- media folders ----

    public void setVideoDir(String dir) {
        putString("video_dir", dir);
    }

    public void setImageDir(String dir) {
        putString("image_dir", dir);
    }

    // ---- live preview state ----

    public boolean isRestoring() {
        return getBoolean("restoring", false);
    }

    public void setRestoring(boolean restoring) {
        putBoolean("restoring", restoring);
    }

    /** 0 until a count is saved. */
    public int getWindowCount() {
        return getInt("window_count", 0);
    }

    public void saveWindowCount(int count) {
        putInt("window_count", count);
    }

    /** Whether preview adds the Demo device to the account (on first run, see isDemoAdded). */
    public boolean shouldAddDemo() {
        return getBoolean("add_demo", true);
    }

    public boolean isDemoAdded() {
        return getBoolean("demo_added", false);
    }

    public void setDemoAdded(boolean added) {
        putBoolean("demo_added", added);
    }

    public String getAudioStatesKey() {
        return AUDIO_STATES;
    }

    public String getDevicesKey() {
        return DEVICES;
    }

    /** Takes the text from serialize. */
    public void saveAudioStates(String data) {
        putString(AUDIO_STATES, data);
    }

    public void saveDevices(String data) {
        putString(DEVICES, data);
    }

    /**
     * Java serialization as Base64 text; null when the object cannot be serialized.
     */
    public String serialize(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The object stored under key by serialize; null when none is stored or it cannot be read.
     */
    public Object readObject(String key) {
        String data = getString(key);
        if (data.length() == 0) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- device order ----

    /**
     * The stored device id order of a user, as a new list the caller may change; empty when none is
     * stored.
     */
    public List<String> getDeviceOrder(String userKey) {
        List<String> ids = new ArrayList<>();
        String data = getString("device_order_" + userKey);
        if (data.length() > 0) {
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    ids.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ids;
    }

    public void saveDeviceOrder(String userKey, List<String> ids) {
        putString("device_order_" + userKey, new JSONArray(ids).toString());
    }

    public void deleteDeviceOrder(String userKey) {
        prefs.edit().remove("device_order_" + userKey).commit();
    }
}
