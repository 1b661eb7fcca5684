package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.action.wifi.WiFiJNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IonCameraTest {

    private static void join(WifiManager wifi, String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + password + "\"";
        wifi.enableNetwork(wifi.addNetwork(config), true);
    }

    private static byte[] version() throws Exception {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.3", 6667), 1000);
            s.getOutputStream().write(new byte[] {0x5a, 6, 0, 0, 0, 0x41});
            byte[] reply = new byte[5];
            return new DataInputStream(s.getInputStream()).read(reply) == 5 ? reply : new byte[0];
        }
    }

    @Test
    public void joinsWithItsPasswordThenAnswers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AccessPoint.reset();
        System.setProperty(IonCamera.HOST_PROPERTY, "127.0.0.3");
        IonCamera camera = IonCamera.start(IonCamera.Family.NATIVE, "ION-CAM", "secret99");
        try {
            AtomicInteger changes = new AtomicInteger();
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    changes.incrementAndGet();
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            assertEquals("ION-CAM", wifi.getScanResults().get(0).SSID);

            join(wifi, "ION-CAM", "wrong-pwd");
            assertEquals(-1, wifi.getConnectionInfo().getNetworkId());
            assertEquals(0, version().length);
            assertEquals(-1, new WiFiJNI().sendCameraShot());

            join(wifi, "ION-CAM", "secret99");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("\"ION-CAM\"", wifi.getConnectionInfo().getSSID());
            NetworkInfo active = cm.getActiveNetworkInfo();
            assertEquals("WIFI", active.getTypeName());
            assertTrue(active.isConnected() && active.isAvailable());
            assertEquals(1, changes.get());
            assertArrayEquals(new byte[] {10, 1, 0, 0, 0}, version());
            assertEquals(0, new WiFiJNI().sendCameraShot());
            assertEquals(1, camera.files().size());

            camera.accessPoint.setOn(false);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, changes.get());
            assertEquals(NetworkInfo.State.DISCONNECTED, cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState());
        } finally {
            camera.stop();
        }
    }
}
