/*
 * The start, run by Launcher (not named like a test, so the test run leaves it out): the host's
 * part done (permissions, Bluetooth, a Snap camera in reach with its web server, the vendor's
 * server), the Application from the manifest, then the launcher activity, its main looper run
 * past the splash into the main screen; then a user adds the Snap camera from the product list.
 * A PNG of each screen goes under target/screens.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.ion.ioncamera.R;
import com.melraren.SettingPortraitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final File dir = new File("target/screens");

    private void screen(Activity activity, String name) throws Exception {
        screen(activity.getWindow().getDecorView(), name);
    }

    private void screen(View window, String name) throws Exception {
        Phone.run(500);
        System.out.println("screen: " + Phone.screenshot(window.getRootView(), new File(dir, name + ".png")));
    }

    @Test
    public void start() throws Exception {
        Phone.up();
        SnapCamera camera = new SnapCamera("Snapb1c2", "00:1E:C0:4A:B1:C2", Files.createTempDirectory("snap").toFile());
        SnapWebServer web = SnapWebServer.start(camera);
        VendorServer vendor = new VendorServer(1000040, "SNAP_FW.bin", new byte[1024]).start();
        try {
            Activity splash = Phone.launch();
            screen(splash, "1-splash");
            Phone.run(3000);
            SettingPortraitActivity main = (SettingPortraitActivity) Phone.next();
            screen(main, "2-main");

            main.findViewById(R.id.add_camera_btn).performClick();
            Activity select = Phone.next();
            screen(select, "3-products");
            ListView products = select.findViewById(android.R.id.list);
            shadowOf(products).populateItems();
            Phone.tap(products, 0);
            Phone.back(select, main);
            camera.appear();
            Phone.run(5000); // the scan
            ListView found = Phone.find(R.id.add_button).getRootView().findViewById(android.R.id.list);
            shadowOf(found).populateItems();
            Phone.tap(found, 0);
            screen(found, "4-camera-found");
            Phone.find(R.id.add_button).performClick();
            String connected = main.getString(R.string.connected);
            Phone.until("the camera connected", 30000, () -> connected.equals(main.status.getText().toString()));
            screen(main, "5-snap-camera");
        } finally {
            web.stop();
            vendor.stop();
        }
    }
}
