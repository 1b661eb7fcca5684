package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.raltania.bluetooth.BleGatt;
import com.raltania.bluetooth.BlemeshLeScan;
import com.raltania.bluetooth.SendUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** The stand-in camera through the app's scanner, BleGatt and SendUtils: scan, connect, commands, drop. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SnapCameraTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void scanConnectCommandDrop() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BlemeshLeScan scan = new BlemeshLeScan();
        scan.init(RuntimeEnvironment.getApplication(), adapter, 1);
        scan.startScan();
        SnapCamera camera = new SnapCamera("Snapb1c2", "00:1E:C0:4A:B1:C2", tmp.getRoot());
        camera.appear();
        assertEquals("Snapb1c2", scan.devices.get(0).getDevice().getName());

        BleGatt gatt = BleGatt.getInstance();
        gatt.init(RuntimeEnvironment.getApplication());
        gatt.connect(scan.devices.get(0).getDevice());
        for (int i = 0; i < 100 && gatt.getmGatt() == null; i++) {
            Thread.sleep(20);
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("VideoMode", "720P");
        assertEquals(1, new JSONObject(SendUtils.sendMessage(4, map, 5000, false, gatt)).getInt("ret"));
        assertEquals("720P", camera.videoMode);
        assertEquals(1, new JSONObject(SendUtils.sendMessage(14, null, 5000, false, gatt)).getInt("ret"));
        assertEquals(1, camera.folder().list().length);
        assertEquals("V1.0.00.040 20170601", new JSONObject(SendUtils.sendMessage(25, null, 5000, true, gatt)).getString("ver"));

        camera.drop();
        assertNull(gatt.getmGatt());
    }
}
