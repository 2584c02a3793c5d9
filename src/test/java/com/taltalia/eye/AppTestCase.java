package com.taltalia.eye;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import app.adapter.DeviceGroupAdapter;
import app.config.AppConfig;
import app.play.model.PagePosition;

import com.taltalia.eye.activity.DevicesListActivity;
import com.taltalia.eye.activity.LoginActivity;
import com.taltalia.eye.activity.MainActivity;
import com.taltalia.eye.service.LoadDeviceService;
import com.tvviewer.eye.R;
import com.taltalia.eye.app.AndroidApplication;
import com.taltalia.eye.fragment.DeviceManagementFragment;
import com.taltalia.eye.fragment.PreviewFragment;
import com.taltalia.eye.utils.DeviceCache;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test on a fresh app: Robolectric makes a new Application per test, but the app's
 * singletons are static, so they are dropped here to be made again from the new one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTestCase.RealSleep.class)
public abstract class AppTestCase {

    /**
     * Robolectric's SystemClock.sleep only moves the fake clock, so the screen's state poller would
     * spin and flood the main looper; off the main thread it sleeps for real, as on a phone.
     */
    @Implements(SystemClock.class)
    public static class RealSleep extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
            } else {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private static final String[] SINGLETONS = {
            "com.taltalia.eye.utils.AppSettings", "com.taltalia.eye.utils.DeviceManager",
            "com.taltalia.eye.utils.LoginManager", "com.taltalia.eye.utils.VersionUpdate",
            "com.taltalia.eye.utils.AlarmQueryHelper", "com.taltalia.eye.image.BitmapCache",
            "db.DeviceDao", "db.DatabaseHelper", "com.Player.web.websocket.ClientCore",
            "com.igexin.sdk.PushManager"};

    /** Other static state that one screen leaves for the next: class#field, set back to null. */
    private static final String[] LEFTOVERS = {"com.taltalia.eye.activity.MainActivity#networkWarningDialog"};

    @Before
    public void freshApp() throws Exception {
        for (String name : SINGLETONS) {
            clear(name, "instance");
        }
        for (String leftover : LEFTOVERS) {
            clear(leftover.split("#")[0], leftover.split("#")[1]);
        }
        resetAppConfig(); // also ends the stop-queue loops of earlier tests' screens (stopLoopRunning)
        // The app's static device lists outlive one test's app.
        DeviceManagementFragment.deviceList.clear();
        DeviceManagementFragment.deviceNameList.clear();
        DeviceCache.devices.clear();
        PreviewFragment.devices.clear();
        AndroidApplication.sessionMap.clear();
        AndroidApplication.deviceMap.clear();
        // The application ran its onCreate before the singletons were dropped: run it again.
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static void clear(String type, String name) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static Map<Field, Object> appConfigDefaults;

    /** Puts AppConfig's static fields back as the app starts with them. */
    private static void resetAppConfig() throws Exception {
        if (appConfigDefaults == null) {
            appConfigDefaults = new HashMap<>();
            for (Field field : AppConfig.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    appConfigDefaults.put(field, field.get(null));
                }
            }
        }
        for (Map.Entry<Field, Object> entry : appConfigDefaults.entrySet()) {
            Object value = entry.getKey().get(null);
            if (value instanceof List) {
                ((List<?>) value).clear();
            } else if (value instanceof PagePosition) {
                ((PagePosition) value).update(0, 0, 0);
            } else {
                entry.getKey().set(null, entry.getValue());
            }
        }
    }

    protected static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Starts the activity the app asked for last, as Android would: with its own copy of the intent. */
    protected static Activity follow(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(type, copy).setup().get();
    }

    /** The next activity the app started; Android's permission requests are passed over. */
    protected static Intent nextStarted() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    protected static String nextStartedClass() {
        Intent intent = nextStarted();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Ticks the channels of a device in the chooser. */
    protected static void pick(DevicesListActivity chooser, String device, int... channels) {
        ExpandableListView list = chooser.deviceListView;
        DeviceGroupAdapter groups = (DeviceGroupAdapter) list.getExpandableListAdapter();
        int group = 0;
        while (!device.equals(groups.getGroup(group).getName())) {
            group++;
        }
        list.expandGroup(group);
        idle(1);
        for (int channel : channels) {
            list.performItemClick(null, list.getFlatListPosition(
                    ExpandableListView.getPackedPositionForChild(group, channel)), channel);
        }
        idle(0);
    }

    /**
     * Opens the channel chooser from a screen's button, ticks a device's channels, confirms with
     * the chooser's button and hands its result back to the screen, as Android would.
     */
    protected static void choose(Activity screen, int button, String device, int confirm, int... channels)
            throws Exception {
        click(screen, button);
        Intent opened = nextStarted();
        DevicesListActivity chooser = (DevicesListActivity) follow(opened);
        pick(chooser, device, channels);
        click(chooser, confirm);
        shadowOf(screen).receiveResult(opened, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /**
     * Logs in through the login screen, runs the device loading that the login starts and opens the
     * main screen that it goes to.
     */
    protected static ActivityController<MainActivity> logInToMain(String user, String password) {
        LoginActivity login = start(LoginActivity.class);
        idle(2);
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_pwd_login)).setText(password);
        click(login, R.id.bt_login);
        Intent loading = startedService(LoadDeviceService.class);
        Robolectric.buildService(LoadDeviceService.class, loading).create().startCommand(0, 1);
        idle(0);
        Intent intent;
        do {
            intent = nextStarted();
        } while (!MainActivity.class.getName().equals(intent.getComponent().getClassName()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle(1);
        return main;
    }

    /** The next started service of a type; services started before it are passed over. */
    protected static Intent startedService(Class<?> type) {
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
             intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Lets the main looper and the app's loading threads run for up to 5 s until there is a value. */
    protected static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 100; i++) {
            idle(0);
            T result = value.call();
            if (result != null) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing came within 5 s");
    }

    /** Waits for the app's background work, running the main looper: up to 5 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(0);
            Thread.sleep(50);
        }
        idle(0);
        assertTrue("last toast: " + ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
    }

    /** A field of the app's object, declared in its class or a superclass. */
    protected static Object field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** A finger's tap at a point of a view. */
    protected static void tapAt(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Two quick taps at a point of a view. */
    protected static void doubleTapAt(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle(0);
    }

    /**
     * A long press on a window (cell) of a play grid and a drop on another, or on the delete band at
     * the top when to is null.
     */
    protected static void dragWindow(View target, View from, View to) throws InterruptedException {
        float x = centreX(from, target);
        float y = centreY(from);
        float toX = to == null ? x : centreX(to, target);
        float toY = to == null ? 2 : centreY(to);
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(1); // the long press
        long now = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, now + 10, MotionEvent.ACTION_UP, toX, toY, 0));
        idle(1);
        Thread.sleep(250); // the grid drops a touch that ends within 200 ms of the last
    }

    /** Two fingers on a view that move apart from one distance to another, as a pinch to zoom in. */
    protected static void pinch(View view, float from, float to) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 1, x, y, from));
        view.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, x, y, from));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(fingers(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 2, x, y,
                    from + (to - from) * i / 5));
        }
        view.dispatchTouchEvent(fingers(t, t + 130, MotionEvent.ACTION_POINTER_UP | second, 2, x, y, to));
        view.dispatchTouchEvent(fingers(t, t + 140, MotionEvent.ACTION_UP, 1, x, y, to));
        idle(1);
    }

    /** A touch event of count fingers on a horizontal line through (x, y), span apart around x. */
    private static MotionEvent fingers(long down, long time, int action, int count, float x, float y, float span) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = i == 0 ? x - span / 2 : x + span / 2;
            at[i].y = y;
        }
        return MotionEvent.obtain(down, time, action, count, ids, at, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    protected static float centreY(View window) {
        return window.getTop() + window.getHeight() / 2f;
    }

    protected static float centreX(View window, View grid) {
        return window.getLeft() + window.getWidth() / 2f - grid.getScrollX();
    }

    /** The threads whose stack now runs the named class (a screen's poll or stop task, say). */
    protected static Set<Thread> threadsRunning(String className) {
        Set<Thread> threads = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(className)) threads.add(thread);
            }
        });
        return threads;
    }
}
