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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    /** The host's part before the app runs: permissions granted, Bluetooth on, the phone on mobile data. */
    public static Application up() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AccessPoint.reset();
        ShadowPhoneWifi.mobile();
        return app;
    }

    /** Opens the launcher activity with the intent the home screen sends. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(activityClass(intent), intent).setup().get();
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
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        starters.put(activity, intent);
        return activity;
    }

    /** Hands a finished activity's result back to the activity that started it, as Android would. */
    public static void back(Activity finished, Activity caller) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(starters.remove(finished), shadow.getResultCode(), shadow.getResultIntent());
        run(100);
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
        View root = activity.getWindow().getDecorView().getRootView();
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
