/*
 * Robolectric tests that drive the account screens end to end: login, remembered and automatic
 * login, guest login, registration, password recovery, the main screen's menu and back key, and
 * the mobile-data warning. Accounts and devices are set up through the ClientCore singleton before
 * a screen starts, and server replies arrive as messages on the main looper. Each helper therefore
 * fills fields or taps a view and then calls idle so those replies are handled before the test
 * asserts. Several static flags on AppConfig and RegisterFragment are shared between the app and
 * the tests, so each test resets them before it runs.
 */
package com.taltalia.eye;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Player.Core.PlayerCore;
import com.Player.web.websocket.ClientCore;
import com.taltalia.eye.activity.FindPassWordActivity;
import com.taltalia.eye.activity.LoginActivity;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.fragment.AlarmFragment;
import com.taltalia.eye.fragment.ConfigFragment;
import com.taltalia.eye.fragment.DeviceManagementFragment;
import com.taltalia.eye.fragment.FileManagerFragment;
import com.taltalia.eye.fragment.LoginFragment;
import com.taltalia.eye.fragment.PlaybackFragment;
import com.taltalia.eye.fragment.PreviewFragment;
import com.taltalia.eye.fragment.RegisterFragment;
import com.tvviewer.eye.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {

    /**
     * Runs before every test. The network starts as Wi-Fi so the mobile-data warning stays hidden
     * unless a test switches networks. The static flags are reset to false so no test inherits
     * values another test set.
     */
    @Before
    public void wifiAndFreshFlags() {
        network(ConnectivityManager.TYPE_WIFI);
        RegisterFragment.viewDestroyed = false;
        AppConfig.mobileDataAllowed = false;
        AppConfig.stopRequested = false;
        AppConfig.resumeRequested = false;
    }

    // ---- log in ----

    @Test
    public void registeredAccountOpensTheMainScreen() throws Exception {
        // The account exists on the server before the login screen starts. This test only checks
        // that a correct name and password move on to MainActivity and close the login screen.
        account("alice", "secret1");
        LoginActivity login = start(LoginActivity.class);
        logIn(login, "alice", "secret1");
        assertEquals(MainActivity.class.getName(), nextStartedClass());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldAndWrongPasswordStayOnTheLoginScreen() {
        account("alice", "secret1");
        LoginActivity login = start(LoginActivity.class);
        // An empty password is refused on the phone with the input_pwd toast, and no activity is
        // started.
        logIn(login, "alice", "");
        assertEquals(login.getString(R.string.input_pwd), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        // A fresh login screen is used for the wrong-password case. Besides the toast, the
        // progress dialog shown while the request ran must be closed and the screen must stay
        // open.
        login = start(LoginActivity.class);
        logIn(login, "alice", "wrong1");
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse("the progress dialog is closed", ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextStarted());
        assertFalse(login.isFinishing());
    }

    // ---- remember the password and log in automatically ----

    @Test
    public void rememberedLoginLogsInAutomaticallyButNotRightAfterLogout() throws Exception {
        account("alice", "secret1");
        LoginActivity login = start(LoginActivity.class);
        ((CheckBox) login.findViewById(R.id.cb_login_auto_login)).setChecked(true);
        // Logging in with auto-login ticked saves the credentials that the next login screen reads
        // back.
        logIn(login, "alice", "secret1");
        assertEquals(MainActivity.class.getName(), nextStartedClass());

        // A second login screen comes up with both fields filled and starts MainActivity by
        // itself.
        LoginActivity again = start(LoginActivity.class);
        assertEquals("alice", text(again, R.id.et_username));
        assertEquals("secret1", text(again, R.id.et_pwd_login));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // Follows the auto-started main screen, logs out through its menu, and follows the login
        // intent. That intent carries the logout extra, which must suppress auto-login.
        LoginActivity afterLogout = (LoginActivity) follow(logout((MainActivity) follow(main)));
        assertNull("no auto-login after logout", nextStarted());

        // The fields are still filled after logout, so one tap logs in. That new login turns
        // auto-login back on for the next login screen.
        click(afterLogout, R.id.bt_login);
        assertEquals(MainActivity.class.getName(), nextStartedClass());
        start(LoginActivity.class);
        assertEquals("a new login brings auto-login back", MainActivity.class.getName(), nextStartedClass());
    }

    // ---- guest login ----

    @Test
    public void guestLoginOpensTheLocalModeMainScreen() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        // The guest button needs no account and opens MainActivity on the phone's local device
        // list.
        click(login, R.id.bt_free_log);
        MainActivity main = (MainActivity) follow(nextStarted());
        assertTrue("the phone's own device list", ClientCore.getInstance().isLocalList());

        ListView rows = main.findViewById(R.id.menu_list);
        // The guest menu has 7 rows against 8 for an account, and none is the alarm row. With the
        // alarm row gone, the file manager moves up from row 5 in the account menu to row 4 here.
        assertEquals(7, rows.getCount());
        for (int row = 0; row < rows.getCount(); row++) {
            assertFalse(main.getString(R.string.alarmmanager_menu).equals(rows.getItemAtPosition(row)));
        }
        openRow(rows, 4);
        assertTrue(shownTab(main) instanceof FileManagerFragment);
    }

    // ---- register ----

    @Test
    public void registerCreatesTheAccountAndReturnsToAFilledLogin() {
        LoginActivity login = start(LoginActivity.class);
        // Switches the login screen to its register fragment. The register helper then fills the
        // form and submits it.
        click(login, R.id.bt_to_regist);
        register(login, "bob", "secret2");

        // After registering, the login fragment comes back with the new name and password already
        // filled in. A login with them succeeds, which shows the server stored the account.
        assertTrue(screen(login) instanceof LoginFragment);
        assertEquals("bob", text(login, R.id.et_username));
        assertEquals("secret2", text(login, R.id.et_pwd_login));
        click(login, R.id.bt_login);
        assertEquals("the server knows the account", MainActivity.class.getName(), nextStartedClass());
    }

    @Test
    public void registerRefusesATakenName() {
        // The name is already taken, so the server's refusal is shown as a toast and the register
        // fragment stays on screen.
        account("bob", "secret1");
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.bt_to_regist);
        register(login, "bob", "secret2");

        assertEquals("User name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(login) instanceof RegisterFragment);
    }

    @Test
    public void answersThatComeAfterTheLoginScreenIsGoneAreDropped() {
        // Submits a registration and destroys the screen before idle, so the reply is handled with
        // no screen left. The same is then done for a login, and no activity may be started.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        click(controller.get(), R.id.bt_to_regist);
        fill(controller.get(), "bob", "secret2");
        controller.get().findViewById(R.id.bt_regist_in_regist).performClick();
        controller.pause().stop().destroy();
        idle(0);

        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.et_username)).setText("bob");
        ((EditText) controller.get().findViewById(R.id.et_pwd_login)).setText("secret2");
        controller.get().findViewById(R.id.bt_login).performClick();
        controller.pause().stop().destroy();
        idle(0);
        assertNull(nextStarted());

        // A later login with the registered name succeeds, so the registration reached the server
        // even though its reply was dropped.
        logIn(start(LoginActivity.class), "bob", "secret2");
        assertEquals("the account was made", MainActivity.class.getName(), nextStartedClass());
    }

    // ---- find password ----

    @Test
    public void findPasswordShowsWhereTheServerSentItOrThatTheNameIsUnknown() throws Exception {
        account("alice", "secret1");
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_username)).setText("alice");
        // The name typed on the login screen is carried into the recovery screen's name field.
        click(login, R.id.bt_loss_password);
        FindPassWordActivity find = (FindPassWordActivity) follow(nextStarted());
        assertEquals("alice", text(find, R.id.et_find_username));

        // The watcher is attached before the tap so the first text the button shows afterwards
        // lands at index 0.
        List<String> shown = textsOf(find, R.id.bt_send_to_email);
        click(find, R.id.bt_send_to_email);
        // For a known name the button shows the has_sent text followed by the address account()
        // registered, in masked form.
        assertEquals(find.getString(R.string.has_sent) + " : ali**@example.com", shown.get(0));

        // Starts the recovery screen directly with an unregistered name. The same button then
        // shows the not-registered message instead.
        Activity unknown = follow(new Intent(login, FindPassWordActivity.class).putExtra("username", "nobody"));
        shown = textsOf(unknown, R.id.bt_send_to_email);
        click(unknown, R.id.bt_send_to_email);
        assertEquals(find.getString(R.string.login_username_not_registered), shown.get(0));
    }

    /**
     * The texts the view shows from now on. The answer shows for 3 s only, and the main looper's
     * clock may move on meanwhile, so the texts are caught as they are set.
     */
    private static List<String> textsOf(Activity activity, int id) {
        // onTextChanged adds the full current text on every change, so the list grows in the order
        // the texts were set.
        final List<String> texts = new ArrayList<>();
        ((TextView) activity.findViewById(id)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                texts.add(text.toString());
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });
        return texts;
    }

    // ---- main screen ----

    @Test
    public void menuRowsOpenTheirTabsAndBackClosesTheMenuThenAsksToExit() throws Exception {
        // Detaching and reattaching the menu fragment rebuilds its view. The new list must still
        // hold all 8 rows.
        account("alice", "secret1");
        MainActivity main = logInToMain("alice", "secret1").get();
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment menu = fragments.findFragmentById(R.id.menu_frame);
        fragments.beginTransaction().detach(menu).commitNow();
        fragments.beginTransaction().attach(menu).commitNow();
        ListView rows = main.findViewById(R.id.menu_list);
        assertEquals("the menu's view is made again", 8, rows.getCount());

        // The title icon opens the side menu. The first back press only closes the menu, with no
        // exit dialog; the second back press shows the isExit dialog.
        click(main, R.id.iv_menu);
        assertTrue("the title icon opens the menu", main.isMenuOpen());
        back(main);
        assertFalse(main.isMenuOpen());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        back(main);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals(main.getString(R.string.isExit), shadowOf(exit).getTitle().toString());
        exit.dismiss();

        // The content tab that each menu row opens, indexed by row. Row 4 opens no tab and is
        // skipped. The last row, 7, is logout, which the test uses at its end.
        Class<?>[] tabs = {PreviewFragment.class, PlaybackFragment.class, DeviceManagementFragment.class,
                AlarmFragment.class, null, FileManagerFragment.class, ConfigFragment.class};
        int selected = main.getResources().getColor(R.color.rigth_menu_selected_bg);
        // The loop runs from the last row down to row 0, so the preview tab is the one shown when
        // the jump below starts. Each row is checked both for the fragment it shows and for its
        // highlight.
        for (int row = tabs.length - 1; row >= 0; row--) {
            if (tabs[row] == null) continue;
            openRow(rows, row);
            assertSame(tabs[row], shownTab(main).getClass());
            // A row view is built fresh from the adapter so its background reflects the current
            // selection.
            View drawn = rows.getAdapter().getView(row, null, rows).findViewById(R.id.menu_item);
            assertEquals("row " + row + " is marked", selected, ((ColorDrawable) drawn.getBackground()).getColor());
        }
        // Calls showPlaybackFragment and then showPreviewFragment with a new instance. The new
        // preview must end up as the one visible tab.
        PreviewFragment jump = new PreviewFragment();
        main.showPlaybackFragment(new PlaybackFragment());
        main.showPreviewFragment(jump);
        idle(0);
        assertSame(jump, shownTab(main));
        // Counts the fragments in the content frame. There are six tab classes in the array above,
        // so a count of 6 means the jump replaced the old preview instead of adding a seventh
        // fragment.
        int attached = 0;
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment.getId() == R.id.content_frame) attached++;
        }
        assertEquals("a jump replaces the tab's fragment", 6, attached);

        Intent back = logout(main);
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    // ---- network ----

    @Test
    public void noNetworkIsReportedAndTheMobileDataChoiceReachesTheVideoScreens() throws Exception {
        account("alice", "secret1");
        // After login, a device is added on the server, a preview of its windows 0 and 1 is
        // chosen, and the screen is paused and resumed. The test then reads the preview's private
        // cores map and waits until both players report state 2.
        ActivityController<MainActivity> controller = logInToMain("alice", "secret1");
        MainActivity main = controller.get();
        ClientCore.getInstance().addDevice("Office", 0, 1009, "", "127.0.0.1", 8000, "admin", "1234", 4, 2,
                new Handler(Looper.getMainLooper()));
        idle(1);
        choose(main, R.id.iv_device, "Office", R.id.to_preview, 0, 1);
        controller.pause().resume();
        Map<Integer, PlayerCore> cores = (Map<Integer, PlayerCore>) field(shownTab(main), "cores");
        waitFor(() -> bothIn(cores, 2));

        // Switching to mobile data and sending a connectivity broadcast shows the warning.
        // Refusing it sets stopRequested, leaves mobileDataAllowed false, and the players move to
        // state 4.
        network(ConnectivityManager.TYPE_MOBILE);
        Dialog warning = mobileWarning(main);
        warning.findViewById(R.id.negativeButton).performClick();
        assertTrue("refused: the video screens stop", AppConfig.stopRequested);
        assertFalse(AppConfig.mobileDataAllowed);
        waitFor(() -> bothIn(cores, 4));

        // A second broadcast brings the warning back. Accepting sets both mobileDataAllowed and
        // resumeRequested, and the players return to state 2.
        mobileWarning(main).findViewById(R.id.positiveButton).performClick();
        assertTrue("allowed: the video screens play on", AppConfig.mobileDataAllowed);
        assertTrue(AppConfig.resumeRequested);
        waitFor(() -> bothIn(cores, 2));
        // Once mobile data is allowed, another broadcast must show no new dialog, so the latest
        // dialog stays the same object.
        Dialog last = ShadowDialog.getLatestDialog();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertSame("no warning once allowed", last, ShadowDialog.getLatestDialog());

        // With no active network, a login attempt shows net_error and starts nothing. The main
        // screen is then paused and stopped.
        network(-1);
        LoginActivity login = start(LoginActivity.class);
        logIn(login, "alice", "secret1");
        assertEquals(login.getString(R.string.net_error), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        controller.pause().stop();
    }

    // ---- helpers ----

    /** The account on the server stand-in, as registered earlier. */
    private static void account(String name, String password) {
        // Registers on the server using a handler on the main looper. idle(0) lets the reply be
        // handled before the test goes on.
        ClientCore.getInstance().userRegister(name, password, name + "@example.com", new Handler(Looper.getMainLooper()));
        idle(0);
    }

    private static void logIn(Activity login, String name, String password) {
        ((EditText) login.findViewById(R.id.et_username)).setText(name);
        ((EditText) login.findViewById(R.id.et_pwd_login)).setText(password);
        click(login, R.id.bt_login);
    }

    private static void register(Activity login, String name, String password) {
        // Fills the whole register form: the password goes into both password fields and the
        // e-mail is derived from the name.
        fill(login, name, password);
        click(login, R.id.bt_regist_in_regist);
    }

    private static void fill(Activity login, String name, String password) {
        ((EditText) login.findViewById(R.id.et_username_register)).setText(name);
        ((EditText) login.findViewById(R.id.et_pwd_register)).setText(password);
        ((EditText) login.findViewById(R.id.et_pwd_confirm_register)).setText(password);
        ((EditText) login.findViewById(R.id.et_email_register)).setText(name + "@example.com");
    }

    /** Taps the last menu row (logout) and returns the intent the app started. */
    private static Intent logout(MainActivity main) {
        // Logout is always the menu's last row. The intent it starts must carry the "layout" extra
        // set to true, which the login screen reads after logout.
        ListView rows = main.findViewById(R.id.menu_list);
        openRow(rows, rows.getCount() - 1);
        Intent intent = nextStarted();
        assertTrue("the logout extra", intent.getBooleanExtra("layout", false));
        return intent;
    }

    private static void openRow(ListView rows, int row) {
        // Clicks a row by position with no row view, then lets the resulting fragment change run.
        rows.performItemClick(null, row, row);
        idle(0);
    }

    private static void back(Activity activity) {
        // Sends the back key straight to onKeyDown so the activity's own handling of it is tested.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    private static Dialog mobileWarning(MainActivity main) {
        // Broadcasts a connectivity change and returns the newest dialog, after checking that it
        // is showing the mobile-data warning text.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.network_to_mobile_warning),
                ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        return dialog;
    }

    /** Whether the preview's windows 0 and 1 report the player state. */
    private static boolean bothIn(Map<Integer, PlayerCore> cores, int state) {
        // Checks windows 0 and 1 only. A window with no player yet counts as not in the state.
        for (int window = 0; window < 2; window++) {
            PlayerCore core = cores.get(window);
            if (core == null || core.PlayCoreGetCameraPlayerState() != state) {
                return false;
            }
        }
        return true;
    }

    /** The one tab fragment shown in MainActivity's content. */
    private static Fragment shownTab(FragmentActivity main) {
        Fragment shown = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Only visible fragments in the content frame are counted. Finding a second one fails
            // the test, and the result is null when none is shown.
            if (fragment.getId() == R.id.content_frame && fragment.isVisible()) {
                assertNull("one tab at a time", shown);
                shown = fragment;
            }
        }
        return shown;
    }

    private static Fragment screen(FragmentActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.relativlayout_login);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sets the phone's active network: a ConnectivityManager type, or none for -1. */
    private static void network(int type) {
        // A negative type sets no active network. Any other type becomes a connected NetworkInfo
        // of that type.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
