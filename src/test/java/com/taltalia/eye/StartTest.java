/*
 * Checks the app's first screens with helpers inherited from AppTestCase. The start screen hands
 * on to the guide, and a password set in AppSettings holds that hand-off behind a dialog. The
 * guide's start button opens login, and after that the guide passes straight to login.
 */
package com.taltalia.eye;

import android.app.Dialog;
import android.graphics.Rect;
import android.widget.Button;
import android.widget.EditText;

import com.taltalia.eye.activity.HelloActivity;
import com.taltalia.eye.activity.LoginActivity;
import com.taltalia.eye.activity.StartActivity;
import com.taltalia.eye.utils.AppSettings;
import com.tvviewer.eye.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void startReachesTheGuide() {
        start(StartActivity.class);
        assertNull("the start screen stays up for two seconds", nextStarted());
        idle(3);
        assertEquals(HelloActivity.class.getName(), nextStartedClass());
    }

    @Test
    public void appLockRefusesAWrongPasswordAndLetsTheRightOneThrough() {
        // The lock is turned on before start(...) so that the password dialog is already showing
        // when StartActivity comes up.
        AppSettings.getInstance().setPasswordProtected(true);
        AppSettings.getInstance().setProtectPassword("4321");
        StartActivity activity = start(StartActivity.class);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.et_pass_protect_alert);
        Button ok = dialog.findViewById(R.id.pass_protect_ok_alert2);
        Rect shown = new Rect();
        assertTrue("the OK button shows", ok.getGlobalVisibleRect(shown));
        // Passes only if the visible height fits the top padding, the text layout and the bottom
        // padding, so the label is not clipped.
        assertTrue("with its label", shown.height() >= ok.getCompoundPaddingTop() + ok.getLayout().getHeight()
                + ok.getCompoundPaddingBottom());

        // The wrong order of the stored digits "4321" must be refused.
        password.setText("1234");
        ok.performClick();
        idle(3);
        assertEquals(activity.getString(R.string.PASS_ERROR), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(nextStarted());

        password.setText("4321");
        ok.performClick();
        idle(3);
        assertEquals(HelloActivity.class.getName(), nextStartedClass());
    }

    @Test
    public void guideStartLeadsToLoginAndIsSkippedNextTime() {
        HelloActivity guide = start(HelloActivity.class);
        click(guide, R.id.ButtonStart);
        assertEquals(LoginActivity.class.getName(), nextStartedClass());

        // This time there is no click: the earlier press alone sends the guide on to login and
        // closes it.
        HelloActivity again = start(HelloActivity.class);
        assertEquals(LoginActivity.class.getName(), nextStartedClass());
        assertTrue(again.isFinishing());
    }
}
