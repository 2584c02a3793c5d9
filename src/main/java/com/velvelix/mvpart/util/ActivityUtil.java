package com.velvelix.mvpart.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.tvviewer.eye.R;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Setting;

import java.io.File;
import java.util.List;

/**
 * Runtime permission requests, the dialog that leads to the app's settings screen when they are
 * refused, and mail attachments.
 */
public class ActivityUtil {

    public interface PermissionCallback {
        void onGranted();

        /** Refused this time; Android would ask again. */
        void onDenied(List<String> permissions);

        /** Refused for good: only the settings screen can grant them now. */
        void onAlwaysDenied(List<String> permissions);
    }

    /**
     * Runs onGranted once the permissions are granted. A refusal shows the settings dialog, which
     * asks again when the user comes back from the settings screen.
     */
    public static abstract class Callback {
        protected final Context context;

        public Callback(Context context) {
            this.context = context;
        }

        public abstract void onGranted();
    }

    public static void requestPermissions(final Activity activity, final PermissionCallback callback, String... permissions) {
        AndPermission.with(activity).runtime().permission(permissions).onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> granted) {
                callback.onGranted();
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> refused) {
                // After a refusal Android offers a rationale unless the user chose not to be asked
                // again.
                for (String permission : refused) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        callback.onAlwaysDenied(refused);
                        return;
                    }
                }
                callback.onDenied(refused);
            }
        }).start();
    }

    /** Shared storage; nothing to ask from API 29. */
    public static void requestStorage(Activity activity, Callback callback) {
        request(activity, callback, Permission.Group.STORAGE);
    }

    public static void requestRecordAudio(Activity activity, Callback callback) {
        request(activity, callback, Manifest.permission.RECORD_AUDIO);
    }

    static void request(final Activity activity, final Callback callback, final String... permissions) {
        final Setting.Action again = new Setting.Action() {
            @Override
            public void onAction() {
                request(activity, callback, permissions);
            }
        };
        requestPermissions(activity, new PermissionCallback() {
            @Override
            public void onGranted() {
                callback.onGranted();
            }

            @Override
            public void onDenied(List<String> refused) {
                showSettingDialog(activity, refused, again);
            }

            @Override
            public void onAlwaysDenied(List<String> refused) {
                showSettingDialog(activity, refused, again);
            }
        }, permissions);
    }

    /**
     * Says which permissions are missing and offers the app's settings screen; comeback runs when
     * the user returns from it. Cancel only closes the dialog.
     */
    public static void showSettingDialog(final Activity activity, List<String> permissions, final Setting.Action comeback) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.permission_message_permission_failed,
                        TextUtils.join(", ", permissions)))
                .setPositiveButton(R.string.permission_intent_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SettingFragment fragment = new SettingFragment();
                        fragment.comeback = comeback;
                        activity.getFragmentManager().beginTransaction().add(fragment, "permission_setting")
                                .commitAllowingStateLoss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Puts the file into the intent as EXTRA_STREAM, through the FileProvider from API 24.
     */
    public static void attachFile(Context context, String path, Intent intent) {
        File file = new File(path);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
    }

    /** Opens the app's settings screen and runs comeback when the user returns. */
    public static class SettingFragment extends Fragment {
        Setting.Action comeback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (comeback == null) {
                // Brought back after the process ended: the dialog it served is gone.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getActivity().getPackageName(), null)), 1);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            comeback.onAction();
        }
    }
}
