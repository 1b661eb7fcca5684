/*
 * Sets up what a returning user would have: a camera saved through CacheDataUtils as both a known
 * and the last-connected camera. The app is then relaunched with the in-memory lists cleared, so
 * it must read them back. Phone.until waits until the main screen's status shows the connected
 * text. snap and ion differ in what is saved, the MAC or the WiFi password, in ion's access point,
 * and in the timeout.
 */
package host;

import android.content.Context;

import com.ion.ioncamera.R;
import com.melraren.SettingPortraitActivity;
import com.melraren.utils.CacheDataUtils;
import com.melraren.utils.Keys;

import org.robolectric.RuntimeEnvironment;

/** Starts the app on a camera that it saved before, as a user who added the camera earlier would. */
public class Saved {

    /** The camera is saved as the last one connected; the app starts and reconnects it. */
    public static SettingPortraitActivity snap(SnapCamera camera) throws Exception {
        Phone.up();
        camera.appear();
        save(Keys.snapType, camera.name, camera.mac);
        return start(30000);
    }

    /**
     * The ION camera (started with IonCamera.start) is saved as the last one connected, under its
     * WiFi name and password; the app starts, joins its WiFi and reads it.
     */
    public static SettingPortraitActivity ion(IonCamera camera) throws Exception {
        Phone.up();
        synchronized (AccessPoint.class) { // Phone.up forgot the access points
            AccessPoint.all.add(camera.accessPoint);
        }
        camera.accessPoint.setOn(true);
        String ssid = camera.accessPoint.getSsid();
        // The SSID is saved as the camera's name and the WiFi password goes into the MAC slot.
        save(Keys.ap1Type, ssid, camera.accessPoint.getPassword());
        // addAP1ConnectInfo gets the SSID for both of its string arguments.
        CacheDataUtils.addAP1ConnectInfo(RuntimeEnvironment.getApplication(), ssid, ssid);
        return start(60000);
    }

    static void save(int type, String name, String macOrPassword) {
        Context app = RuntimeEnvironment.getApplication();
        // Cleared first so that entries from an earlier test do not end up in the list written
        // here.
        CacheDataUtils.connectList = null;
        CacheDataUtils.lastConnect = null;
        CacheDataUtils.getInstance().cacheConnectData(app, type, name, macOrPassword);
        CacheDataUtils.getInstance().cacheLastConnectData(app, type, name, macOrPassword);
        CacheDataUtils.connectList = null; // a new start of the app reads them back
        CacheDataUtils.lastConnect = null;
    }

    /** A new start of the app (its memory empty, what it saved kept): the main screen. */
    public static SettingPortraitActivity restart() {
        CacheDataUtils.connectList = null;
        CacheDataUtils.lastConnect = null;
        Phone.launch();
        Phone.run(3000);
        return (SettingPortraitActivity) Phone.next();
    }

    static SettingPortraitActivity start(long timeoutMillis) {
        SettingPortraitActivity main = restart();
        String connected = main.getString(R.string.connected);
        // The wait ends when status equals the app's connected string, or at timeoutMillis.
        Phone.until("the camera connected", timeoutMillis, () -> connected.equals(main.status.getText().toString()));
        return main;
    }
}
