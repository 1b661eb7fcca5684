/*
 * Stand-in for the phone that hosts the app: what Android and the user do around it under
 * Robolectric. It grants the app's permissions, turns Bluetooth on, opens the launcher activity
 * as the home screen does, runs the main looper, follows the activities the app starts, and
 * draws the screen to a PNG.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Phone {
    private static final Map<Activity, Intent> starters = new HashMap<>();
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    /**
     * The host's part before the app runs: permissions granted, Bluetooth on, the phone on mobile
     * data, and the cameras' and the vendor's addresses on this machine (where not set already):
     * the Snap camera at 127.0.0.2, the ION camera at 127.0.0.3, the vendor on a closed port.
     */
    public static Application up() throws PackageManager.NameNotFoundException {
        setDefault("snap.camera.host", "127.0.0.2");
        setDefault("ion.camera.host", "127.0.0.3");
        setDefault("vendor.url", "http://127.0.0.1:9");
        end(); // the activities of an earlier test end with its run of the app
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Every permission the app requests is granted before it runs, with no prompt, where
        // Android asks the user for dangerous ones at run time; Bluetooth is likewise switched on
        // without asking.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AccessPoint.reset();
        ShadowPhoneWifi.mobile();
        return app;
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    /** Opens the launcher activity with the intent the home screen sends: a new run of the app, the earlier one's activities ended. */
    public static Activity launch() {
        end();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** Ends the activities that launch() and next() opened, as Android does when the app's process goes. */
    private static void end() {
        for (ActivityController<? extends Activity> controller : controllers.values()) {
            if (!controller.get().isDestroyed()) {
                try {
                    controller.destroy();
                } catch (IllegalArgumentException e) {
                    // an earlier test's activity: its receivers went with that test's application
                }
            }
        }
        controllers.clear();
        starters.clear();
    }

    /** Runs the main looper for the given time, as the clock moves on. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, in real and in app time, until the condition holds; fails after the timeout. */
    public static void until(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            run(50);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the next activity that the app asked to start, as Android would; null if none. */
    public static Activity next() {
        // Started activities open only when next() is called, one per call. Only intents that name
        // their component work here, since activityClass reads getComponent(); Android also
        // resolves implicit intents.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        Activity activity = controller.get();
        starters.put(activity, intent);
        controllers.put(activity, controller);
        return activity;
    }

    /** Turns the phone the way an activity that next() opened asked (setRequestedOrientation), as its sensor would. */
    public static void turn(Activity activity) {
        // Only SCREEN_ORIENTATION_LANDSCAPE gives landscape here; any other request,
        // sensorLandscape and reverseLandscape included, gives portrait.
        boolean land = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        controllers.get(activity).configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        run(500);
    }

    /** Hands a finished activity's result back to the activity that started it, as Android would. */
    public static void back(Activity finished, Activity caller) {
        ShadowActivity shadow = shadowOf(finished);
        // The result reaches the caller as soon as back() runs, whether or not finished has called
        // finish().
        shadowOf(caller).receiveResult(starters.remove(finished), shadow.getResultCode(), shadow.getResultIntent());
        run(100);
    }

    /** Destroys an activity that launch() or next() opened and that finished, as Android does. */
    public static void destroy(Activity finished) {
        controllers.remove(finished).pause().stop().destroy();
        run(100);
    }

    /** Taps the item at a position of a list or grid that shows it, as a finger would. */
    public static void tap(AbsListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        run(200);
    }

    /** The views of the activity's windows, dialogs included, with the given id. */
    public static <T extends View> T find(int id) {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                @SuppressWarnings("unchecked") T found = (T) view;
                return found;
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG. */
    public static File screenshot(Activity activity, File file) throws IOException {
        return screenshot(activity.getWindow().getDecorView().getRootView(), file);
    }

    /** Draws a window (an activity's or a dialog's, from its root view) into a PNG. */
    public static File screenshot(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
