package com.taltalia.eye.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import com.Player.Core.PlayerClient;
import com.taltalia.eye.app.AndroidApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import app.config.AppConfig;

public class CommonUtils {

    /** The minute-precision text of the time fields and search ranges. */
    private static final String MINUTE_PATTERN = "yyyy-MM-dd HH:mm";

    public static PlayerClient getPlayerClient() {
        return AndroidApplication.getInstance().getPlayerClient();
    }

    // ---- screen ----

    public static Point getScreenSize(Activity activity) {
        Point point = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(point);
        return point;
    }

    /**
     * Stores the current screen width and height in AppConfig, under both names they are read by.
     */
    public static void updateScreenSize(Activity activity) {
        Point point = getScreenSize(activity);
        AppConfig.displayWidth = point.x;
        AppConfig.displayHeight = point.y;
        AppConfig.screenWidth = point.x;
        AppConfig.screenHeight = point.y;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * True when view is a text field and the event, in window coordinates, falls outside it.
     */
    public static boolean isTouchOutsideEditText(View view, MotionEvent event) {
        if (!(view instanceof EditText)) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = event.getX();
        float y = event.getY();
        return x < location[0] || x > location[0] + view.getWidth()
                || y < location[1] || y > location[1] + view.getHeight();
    }

    // ---- network ----

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    // ---- phone and app ----

    /** The phone's id sent with login and to the server. */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The folder the cloud client keeps its configuration in. */
    public static String getConfigPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    // ---- dates ----

    public static String formatDate(Date date) {
        return formatDateWithPattern(date, MINUTE_PATTERN);
    }

    /**
     * Reads formatDate's text; longer text such as "yyyy-MM-dd HH:mm:ss" is read to the minute.
     */
    public static Date parseDate(String text) {
        return parseDateWithPattern(text, MINUTE_PATTERN);
    }

    public static String formatDateWithPattern(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Reads text from its start; null when it does not start with the pattern.
     */
    public static Date parseDateWithPattern(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    // ---- files and images ----

    /** The type of the path's extension, or any type when the extension is unknown. */
    public static String getMimeType(String path) {
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "*/*" : type;
    }

    public static boolean isImageUrl(String path) {
        return getMimeType(path).startsWith("image/");
    }

    public static boolean isVideoUrl(String path) {
        return getMimeType(path).startsWith("video/");
    }

    public static Bitmap createVideoThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * Scales the colour channels by 1 + value, so -0.5 halves the brightness.
     */
    public static ColorMatrix createScaleColorMatrix(float value) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setScale(1 + value, 1 + value, 1 + value, 1);
        return matrix;
    }

    /**
     * Fades the bitmap in over 200 ms, or shows it at once when immediately is true.
     */
    public static void setBitmapWithFade(ImageView imageView, Bitmap bitmap, boolean immediately) {
        Drawable drawable = new BitmapDrawable(imageView.getResources(), bitmap);
        if (immediately) {
            imageView.setImageDrawable(drawable);
            return;
        }
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{new ColorDrawable(0), drawable});
        imageView.setImageDrawable(transition);
        transition.startTransition(200);
    }

    /** Lower-case hex MD5 of the text. */
    public static String getMd5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** keys must be sorted ascending. */
    public static boolean contains(Integer[] keys, int value) {
        return Arrays.binarySearch(keys, value) >= 0;
    }
}
