/*
 * Checks the update server for a newer app build, downloads its apk to external storage and opens
 * the installer. checkVersion must run first: fetchVersionInfo fills the static version fields and
 * AppSettings, including apkFileName, which downloadApkFile and installApk read. checkVersion and
 * downloadApk work on AppComponent's network executor and report to a CallbackHandler: 0 at the
 * start, then 1 or -1. Progress sits in static fields for polling, and AppConfig.updateStopped
 * cancels a running download. AppInstallReceiver clears the new-version flag and deletes the saved
 * apk.
 */
package com.taltalia.eye.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;

import app.config.AppConfig;
import app.device.core.component.AppComponent;
import dispatch.CallbackHandler;
import app.play.listener.RequestCallback;

import com.tvviewer.eye.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionUpdate {
    /**
     * Set by fetchVersionInfo from the server's JSON and read when the download and install paths
     * are built; empty until a check succeeds.
     */
    public static String apkFileName = "";
    public static String versionName = "";
    public static String versionFeature = "";
    public static String apkReleaseTime = "";
    public static String apkSize = "";
    /**
     * Reset to 0 at the start of each download and after a cancel; downloadProgress holds the
     * matching percentage.
     */
    public static long downloadedBytes;
    private static VersionUpdate instance;
    public static int downloadProgress;

    public static VersionUpdate getInstance() {
        if (instance == null) {
            synchronized (VersionUpdate.class) {
                if (instance == null) {
                    instance = new VersionUpdate();
                }
            }
        }
        return instance;
    }

    /** The update server; the system property update.server points it at another one. */
    private static String serverAddress() {
        // Without the property, the built-in default address is used.
        return System.getProperty("update.server", "http://update.example");
    }

    /**
     * Where the apk of the server's apk name is kept: the storage folder, under the name's last
     * part, so a name with folders does not steer the path.
     */
    private static File apkFile(String apkName) {
        // Only the last part of the name is kept, so a name of a/b/app becomes app.apk directly
        // under the external storage directory.
        return new File(Environment.getExternalStorageDirectory(), new File(apkName).getName() + ".apk");
    }

    public static void deleteApk(Context context) {
        // Uses the name saved in AppSettings rather than the static field, so the file is still
        // found after the process restarts.
        File outputFile = apkFile(AppSettings.getInstance(context).getApkName());
        if (outputFile.exists()) {
            outputFile.delete();
        }
    }

    public void checkVersion(final RequestCallback callback, final Context context) {
        final Handler handler = new CallbackHandler(callback);
        AppComponent appComponent = AppComponent.getInstance();
        appComponent.getExecutors().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Code 0 marks the start. The final message carries what 1 or -1 and the same
                // boolean under the key result.
                handler.sendEmptyMessage(0);
                boolean fetched = fetchVersionInfo(handler, context, callback);
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putSerializable("result", fetched);
                message.setData(bundle);
                if (fetched) {
                    message.what = 1;
                } else {
                    message.what = -1;
                }
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Returns true only when the server answers 200 and every required JSON key parses. A null
     * context, any other status, a network error or a JSON error all return false.
     */
    public boolean fetchVersionInfo(Handler handler, Context context, RequestCallback callback) {
        if (context == null) {
            return false;
        }
        String appName = context.getResources().getString(R.string.app_name);
        String versionPath = "";
        // The app named vEye reads a file at the top of update_Android; any other app name X reads
        // update_Android/X/X_versionInfo.exe.
        if ("vEye".equals(appName)) {
            versionPath = serverAddress() + "/update_Android/versionInfo.exe";
        } else {
            versionPath = serverAddress() + "/update_Android/" + appName + "/" + appName + "_versionInfo.exe";
        }
        try {
            StringBuilder sb = new StringBuilder();
            HttpClient mHttpClient = new DefaultHttpClient();
            HttpParams param = mHttpClient.getParams();
            // Connecting may take up to 3 seconds and each read up to 5 seconds; a timeout throws,
            // and the catch below returns false.
            HttpConnectionParams.setConnectionTimeout(param, 3000);
            HttpConnectionParams.setSoTimeout(param, 5000);
            HttpGet get = new HttpGet(versionPath);
            HttpResponse response = mHttpClient.execute(get);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    reader.close();
                }

                //Get the current locale
                Locale locale = context.getResources().getConfiguration().locale;
                String language = locale.getLanguage();
                try {
                    // A missing key throws JSONException and the method returns false. Fields read
                    // before that key keep their new values, but AppSettings is written only after
                    // every key parses.
                    JSONObject jsonObject = new JSONObject(sb.toString());
                    int versionCode = jsonObject.getInt("versionCode");
                    apkFileName = jsonObject.getString("apkFileName");
                    apkReleaseTime = jsonObject.getString("apkReleaseTime");
                    // Save the version number
                    versionName = jsonObject.getString("versionName");
                    // save APK's size
                    apkSize = jsonObject.getString("apkSize");
                    JSONArray jsonArray = jsonObject.getJSONArray("versionFeature");
                    // Only the first element of versionFeature is read.
                    JSONObject jsonVersionFeature = (JSONObject) jsonArray.get(0);
                    //Pick the version feature text for the current language
                    switch (language) {
                        case "zh": //Chinese
                            versionFeature = jsonVersionFeature.getString("zh");
                            break;
                        case "it": //Italian
                            versionFeature = jsonVersionFeature.getString("it");
                            break;
                        case "pt": //Portuguese
                            versionFeature = jsonVersionFeature.getString("pt");
                            break;
                        case "ru": //Russian
                            versionFeature = jsonVersionFeature.getString("ru");
                            break;
                        case "fa": //Persian
                            versionFeature = jsonVersionFeature.getString("fa");
                            break;
                        case "en":
                            versionFeature = jsonVersionFeature.getString("en");
                            break;
                        default:
                            versionFeature = jsonVersionFeature.getString("en");
                            break;
                    }
                    AppSettings.getInstance(context).setVersionName(versionName);
                    AppSettings.getInstance(context).setUpdateDescription(versionFeature);
                    AppSettings.getInstance(context).setReleaseTime(apkReleaseTime);
                    AppSettings.getInstance(context).setApkSize(apkSize);
                    AppSettings.getInstance(context).setApkName(apkFileName);
                    // Compares the server's versionCode with the installed one: server 12 against
                    // installed 11 sets true, and equal codes set false.
                    AppSettings.getInstance(context).setHasNewVersion(versionCode > AppInfo.getVersionCode(context));
                    return true;
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            } else {
                return false;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }
        return false;

    }

    public void downloadApk(RequestCallback callback, final Context context) {
        final Handler handler = new CallbackHandler(callback);
        AppComponent appComponent = AppComponent.getInstance();
        appComponent.getExecutors().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
                // Same message scheme as checkVersion, without the result bundle.
                boolean finished = downloadApkFile(context, handler);
                Message message = Message.obtain();
                if (finished) {
                    message.what = 1;
                } else {
                    message.what = -1;
                }
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Must follow a successful check, since the path is built from apkFileName, which is empty
     * before one.
     */
    private boolean downloadApkFile(Context context, Handler handler) {
        if (context == null) {
            return false;
        }
        String appName = context.getResources().getString(R.string.app_name);
        String apkPath = "";
        if ("vEye".equals(appName)) {
            apkPath = serverAddress() + "/update_Android/" + apkFileName + ".exe";
        } else {
            apkPath = serverAddress() + "/update_Android/" + appName + "/" + apkFileName + ".exe";
        }
        HttpClient mHttpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(apkPath);
        // Both counters start at 0 on every attempt, so progress from an earlier download does not
        // carry over.
        downloadedBytes = 0;
        downloadProgress = 0;
        try {
            HttpResponse response = mHttpClient.execute(get);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    long apkLength = entity.getContentLength();
                    InputStream inputStream = entity.getContent();
                    // If external storage is not mounted, nothing is written and the method ends
                    // with false.
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        File outputFile = apkFile(apkFileName);
                        FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                        int bytesRead = 0;
                        byte[] b = new byte[1024];
                        // The flag is checked after each read of up to 1024 bytes, and a chunk
                        // read while the flag is set is not written. The loop also ends when the
                        // stream runs out.
                        while ((bytesRead = inputStream.read(b)) > 0 && !AppConfig.updateStopped) {
                            fileOutputStream.write(b, 0, bytesRead);
                            downloadedBytes = downloadedBytes + bytesRead;
                            // Progress is a whole percentage: 2,500,000 of 10,000,000 bytes gives
                            // 25.
                            downloadProgress = (int) (downloadedBytes * 100 / apkLength);
                        }
                        // Download was cancelled: reset progress and remove the partial file
                        if (AppConfig.updateStopped) {
                            downloadedBytes = 0;
                            downloadProgress = 0;
                            // Clearing the flag lets the next download run. deleteApk finds the
                            // partial file by the name saved in AppSettings, which
                            // fetchVersionInfo set to the same apkFileName.
                            AppConfig.updateStopped = false;
                            deleteApk(context);
                        }
                        fileOutputStream.close();
                        inputStream.close();
                        // A cancelled download also returns true, so the callback gets 1; only the
                        // counters, reset to 0, set it apart from a finished one.
                        return true;
                    }
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public void installApk(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = apkFile(apkFileName);
        // The file is passed through the FileProvider authority with a read grant, so the
        // installer can open it without direct file access.
        intent.setDataAndType(FileProvider.getUriForFile(context, "com.tvviewer.eye.fileprovider", file),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    public static class AppInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Marks no update as pending and removes the downloaded apk; which broadcast triggers
            // this depends on how the receiver is registered.
            AppSettings.getInstance(context).setHasNewVersion(false);
            VersionUpdate.deleteApk(context);
        }
    }
}
