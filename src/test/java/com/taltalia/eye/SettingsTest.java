/*
 * Exercises the Settings tab: the app lock's on, change and off paths and its refusals, the PTZ
 * step seekbar, the guide, the About page, and the version update against a local update server.
 * Each test reaches its screen through openFromSettings, which starts MainActivity, picks the
 * Settings entry from the side menu, clicks one row and follows the activity that row starts.
 * Setup mounts storage, turns off updates on mobile data, clears FileProvider's cached roots and
 * starts the server on a fresh temporary folder; teardown stops the server. versionFile writes the
 * version JSON the server hands out.
 */
package com.taltalia.eye;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.eye.activity.AboutActivity;
import com.taltalia.eye.activity.CancelPassActivity;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.activity.ModifyPasswordActivity;
import com.taltalia.eye.activity.PasswordProtectSettingActivity;
import com.taltalia.eye.activity.VersionFeatureActivity;
import com.taltalia.eye.utils.AppSettings;
import com.taltalia.eye.widget.MySeekbar;
import com.tvviewer.eye.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import app.config.AppConfig;
import update.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Settings tab's app lock, PTZ step, guide, About page and version update. The update
 * server is the stand-in in stubs/, serving the folder updates.
 */
public class SettingsTest extends AppTestCase {

    /**
     * The folder the update server serves; the version file and the apk go under its Eye
     * subfolder.
     */
    private File updates;
    private UpdateServer server;

    @Before
    public void updateServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With Robolectric's default mobile network, this makes the download ask first, which the
        // update test relies on.
        AppConfig.updateOnMobileAllowed = false;
        // FileProvider keeps the roots it read first, in an earlier test's storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // A new temporary folder per test, so one test's version file or apk cannot leak into the
        // next.
        updates = Files.createTempDirectory("updates").toFile();
        new File(updates, "Eye").mkdirs();
        server = UpdateServer.start(updates);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void appLockTurnsOnChangesAndTurnsOff() throws Exception {
        Activity protect = openFromSettings(R.id.linearLayout1);
        AppSettings settings = AppSettings.getInstance();

        // With the lock off, the checkbox opens the screen that turns it on.
        click(protect, R.id.cb_pass_protect);
        Activity turnOn = follow(nextStarted());
        assertTrue(turnOn instanceof PasswordProtectSettingActivity);
        type(turnOn, R.id.et_input_pass, "1357");
        type(turnOn, R.id.et_confirm_pass, "1357");
        click(turnOn, R.id.iv_save);
        assertTrue(turnOn.isFinishing());
        assertTrue(settings.isPasswordProtected());
        // Matching entries close the screen and store the password as typed.
        assertEquals("1357", settings.getProtectPassword());

        click(protect, R.id.linearlayout_modify_pass_protect);
        Activity change = follow(nextStarted());
        assertTrue(change instanceof ModifyPasswordActivity);
        // A change needs the current password first.
        type(change, R.id.et_input_old_pass, "1357");
        type(change, R.id.et_input_new_pass, "2468");
        type(change, R.id.et_confirm_new_pass_protect, "2468");
        click(change, R.id.iv_save);
        assertTrue(change.isFinishing());
        assertEquals("2468", settings.getProtectPassword());

        // With the lock on, the same checkbox opens the screen that turns it off.
        click(protect, R.id.cb_pass_protect);
        Activity turnOff = follow(nextStarted());
        assertTrue(turnOff instanceof CancelPassActivity);
        type(turnOff, R.id.et_input_pass_cancel, "2468");
        click(turnOff, R.id.iv_save);
        assertTrue(turnOff.isFinishing());
        assertFalse(settings.isPasswordProtected());
        // Turning the lock off clears the stored password to "".
        assertEquals("", settings.getProtectPassword());
    }

    @Test
    public void appLockRefusesMismatchedAndWrongPasswords() throws Exception {
        Activity protect = openFromSettings(R.id.linearLayout1);
        AppSettings settings = AppSettings.getInstance();

        click(protect, R.id.cb_pass_protect);
        Activity turnOn = follow(nextStarted());
        type(turnOn, R.id.et_input_pass, "1357");
        type(turnOn, R.id.et_confirm_pass, "1358");
        click(turnOn, R.id.iv_save);
        // Different entries give the different_password toast and keep the screen open, with the
        // lock still off.
        assertEquals(turnOn.getString(R.string.different_password), ShadowToast.getTextOfLatestToast());
        assertFalse(turnOn.isFinishing());
        assertFalse(settings.isPasswordProtected());

        type(turnOn, R.id.et_confirm_pass, "1357");
        // The fixed confirmation turns the lock on with 1357, so the wrong-password checks below
        // run against a lock that is on.
        click(turnOn, R.id.iv_save);
        String wrong = turnOn.getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR);

        click(protect, R.id.linearlayout_modify_pass_protect);
        Activity change = follow(nextStarted());
        // 9999 is not the current password, so the change is refused.
        type(change, R.id.et_input_old_pass, "9999");
        type(change, R.id.et_input_new_pass, "2468");
        type(change, R.id.et_confirm_new_pass_protect, "2468");
        click(change, R.id.iv_save);
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());

        click(protect, R.id.cb_pass_protect);
        Activity turnOff = follow(nextStarted());
        // 2468 was never set here, so turning the lock off is refused and 1357 stays stored.
        type(turnOff, R.id.et_input_pass_cancel, "2468");
        click(turnOff, R.id.iv_save);
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        assertFalse(turnOff.isFinishing());
        assertTrue(settings.isPasswordProtected());
        assertEquals("1357", settings.getProtectPassword());
    }

    @Test
    public void ptzStepChosenOnTheSeekbarIsTheSpeedPreviewUses() throws Exception {
        Activity cloud = openFromSettings(R.id.linearLayout2);
        // The seekbar is found by type in the decor view tree.
        MySeekbar seekbar = find((ViewGroup) cloud.getWindow().getDecorView(), MySeekbar.class);
        int width = cloud.getWindowManager().getDefaultDisplay().getWidth();
        // The track spans 10% to 90% of the width in seven steps: the middle is step 4.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down, move and up all land on the middle of the width at the same time, y 30.
            seekbar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, width / 2, 30, 0));
        }
        click(cloud, R.id.iv_save);

        assertEquals(cloud.getString(R.string.ptz_save), ShadowToast.getTextOfLatestToast());
        // The saved step is 4, the middle of the seven steps.
        assertEquals("the value PreviewFragment.sendPtz sends", 4, AppSettings.getInstance().getCloudStep());
    }

    @Test
    public void guideOpensAgainAndItsStartButtonClosesIt() throws Exception {
        // The guide was marked as seen already, so the one opened from Settings is a reopening.
        AppSettings.getInstance().setGuideShown(true);
        Activity guide = openFromSettings(R.id.linearLayout4);
        assertFalse(guide.isFinishing());
        click(guide, R.id.ButtonStart);
        assertTrue(guide.isFinishing());
        // Closing the guide starts nothing, so the user returns to Settings.
        assertNull("back to Settings, not to the login", nextStarted());
    }

    @Test
    public void aboutShowsTheVersionOpensThePrivacyPageAndMailsTheZippedLogs() throws Exception {
        Activity about = openFromSettings(R.id.linearLayout5);
        String version = ((TextView) about.findViewById(R.id.tv_version_about)).getText().toString();
        assertTrue(version, version.startsWith("1.0 ("));

        click(about, R.id.btnWeb);
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(about.getString(R.string.prevacy_policy_url)), web.getData());

        // Two taps on the picture bring up a confirmation dialog, and its positive button starts
        // zipping the logs.
        click(about, R.id.iv_picture);
        click(about, R.id.iv_picture);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The mail is started after the zip is written, so nextStarted is polled until it gives an
        // intent.
        Intent mail = await(AppTestCase::nextStarted);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.tvviewer.eye.fileprovider", zip.getAuthority());
        try (ZipInputStream in = new ZipInputStream(about.getContentResolver().openInputStream(zip))) {
            // The zip's first entry is named logcat_ followed by 14 digits and .txt.
            assertTrue(in.getNextEntry().getName().matches("logcat_\\d{14}\\.txt"));
        }
    }

    @Test
    public void aboutClosesItsWaitDialogWhenTheLogsCannotBeWritten() throws Exception {
        Activity about = openFromSettings(R.id.linearLayout5);
        // A file where the log folder belongs: the log cannot be written there.
        File folder = new File(Environment.getExternalStorageDirectory(), "Eye");
        folder.mkdirs();
        assertTrue(new File(folder, "log").createNewFile());

        click(about, R.id.iv_picture);
        click(about, R.id.iv_picture);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog shown now is the wait dialog that must close on failure.
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        String failed = about.getString(R.string.operation_fail);
        // await returns on a non-null value, so the lambda gives null until the failure toast
        // appears.
        await(() -> failed.equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertFalse(wait.isShowing());
        // After the failure no mail activity is started.
        assertNull(nextStarted());
    }

    @Test
    public void newerVersionShowsItsFeaturesDownloadsAndGoesToTheInstaller() throws Exception {
        versionFile(2);
        // 5000 bytes of 7, so the installed file can be compared byte for byte; the JSON's "4.88K"
        // is 5000 / 1024 ≈ 4.88.
        byte[] apk = new byte[5000];
        Arrays.fill(apk, (byte) 7);
        // The server names the apk with its folder; it is saved in storage under its name alone.
        new File(updates, "Eye/releases").mkdirs();
        // The JSON names releases/Eye_2.0; the file on disk carries the .exe suffix, as the
        // version file does.
        Files.write(new File(updates, "Eye/releases/Eye_2.0.exe").toPath(), apk);

        AboutActivity about = (AboutActivity) openFromSettings(R.id.linearLayout5);
        ListView row = about.findViewById(R.id.lv_aboutFeature);
        // The row shows 2.0 only once the check against the server has finished.
        await(() -> rowVersion(row).equals("2.0") ? true : null);
        row.performItemClick(null, 0, 0);
        ActivityController<VersionFeatureActivity> controller =
                Robolectric.buildActivity(VersionFeatureActivity.class, nextStarted()).setup();
        VersionFeatureActivity feature = controller.get();
        TextView features = feature.findViewById(R.id.version_message_feature);
        // The feature text is the "en" entry of versionFeature.
        await(() -> features.getText().toString().equals("Faster preview") ? true : null);
        assertEquals("Eye V2.0", ((TextView) feature.findViewById(R.id.tv_apk_name)).getText().toString());

        click(feature, R.id.iv_begin_update);
        // On mobile data the app asks first; turned while asking, the screen asks again.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // recreate rebuilds the screen, as a rotation does; a tap on the new screen must show a
        // new dialog, not the old one.
        feature = controller.recreate().get();
        click(feature, R.id.iv_begin_update);
        assertNotSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        // OK starts the download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Intent install = await(AppTestCase::nextStarted);
        controller.pause();

        // The install intent carries the apk type, a FileProvider content URI and read permission,
        // and its content matches the served bytes.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.tvviewer.eye.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = feature.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void noNewerVersionLeavesTheUpdateRowAsLatest() throws Exception {
        // Version 1 is not newer than the installed 1.0.
        versionFile(1);
        AboutActivity about = (AboutActivity) openFromSettings(R.id.linearLayout5);
        // versionName is awaited so the row is read only after the check has finished.
        await(() -> AppSettings.getInstance().getVersionName().equals("1.0") ? true : null);
        ListView row = about.findViewById(R.id.lv_aboutFeature);

        assertEquals(about.getString(R.string.latest_version_now), rowVersion(row));
        row.performItemClick(null, 0, 0);
        // With nothing newer, tapping the row starts nothing.
        assertNull(nextStarted());
    }

    /** Opens the Settings tab from the side menu and taps one of its rows. */
    private static Activity openFromSettings(int rowId) throws Exception {
        MainActivity main = start(MainActivity.class);
        ListView menu = main.findViewById(R.id.menu_list);
        String settings = main.getString(R.string.localesetting_menu);
        // Every menu item is compared, and each one whose text matches the Settings label is
        // clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (settings.equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, i);
            }
        }
        // Pending fragment transactions run and the looper idles, so the settings fragment's rows
        // exist before the click.
        main.getSupportFragmentManager().executePendingTransactions();
        idle(0);
        click(main, rowId);
        return follow(nextStarted());
    }

    private void versionFile(int versionCode) throws Exception {
        // For version 2 this gives versionCode 2, versionName "2.0" and apkFileName
        // "releases/Eye_2.0".
        String json = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionCode + ".0\","
                + "\"apkFileName\":\"releases/Eye_" + versionCode + ".0\",\"apkReleaseTime\":\"2024-05-01\","
                + "\"apkSize\":\"4.88K\",\"versionFeature\":[{\"en\":\"Faster preview\"}]}";
        Files.write(new File(updates, "Eye/Eye_versionInfo.exe").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private static String rowVersion(ListView list) {
        idle(0);
        // Row 0 is built fresh from the adapter rather than taken from the shown child; idle first
        // lets pending updates reach the adapter.
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.textView2)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        // Depth-first in child order; the first view of the type wins, and null means none was
        // found.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof ViewGroup) {
                T found = find((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
