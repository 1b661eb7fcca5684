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

    static void save(int type, String name, String macOrPassword) {
        Context app = RuntimeEnvironment.getApplication();
        CacheDataUtils.connectList = null;
        CacheDataUtils.lastConnect = null;
        CacheDataUtils.getInstance().cacheConnectData(app, type, name, macOrPassword);
        CacheDataUtils.getInstance().cacheLastConnectData(app, type, name, macOrPassword);
        CacheDataUtils.connectList = null; // a new start of the app reads them back
        CacheDataUtils.lastConnect = null;
    }

    static SettingPortraitActivity start(long timeoutMillis) {
        Phone.launch();
        Phone.run(3000);
        SettingPortraitActivity main = (SettingPortraitActivity) Phone.next();
        String connected = main.getString(R.string.connected);
        Phone.until("the camera connected", timeoutMillis, () -> connected.equals(main.status.getText().toString()));
        return main;
    }
}
