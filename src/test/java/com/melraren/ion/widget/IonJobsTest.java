/*
 * Drives the main screen under Robolectric against an IonCamera started per test. The tests add a
 * camera through the product picker and WiFi list, record, take a photo, change the photo
 * resolution, poll the battery and switch to a saved SnapCamera. Static helpers find views through
 * Phone, tap list rows after laying them out, and wait for the status text. page reads whichever
 * fragment fills the main container, which is how each test tells the add-camera screen from a
 * control screen. off stops the camera field after every test, so each test must set it.
 */
package com.melraren.ion.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ion.ioncamera.R;
import com.melraren.SelectProductActivity;
import com.melraren.SettingPortraitActivity;
import com.melraren.ion.WiFiConnectActivity;
import com.melraren.ion.task.IONStatusTask;
import com.melraren.ion.utils.IonUtil;
import com.melraren.snapcam.widget.CameraBLEActionPortraitFragment;
import com.melraren.utils.CacheDataUtils;
import com.melraren.utils.Keys;
import com.melraren.widget.AddNewCameraFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import host.IonCamera;
import host.Modes;
import host.Phone;
import host.Saved;
import host.SnapCamera;

/** The ION camera over its WiFi, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class IonJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private IonCamera camera;

    @After
    public void off() {
        camera.stop();
    }

    private static Object page(SettingPortraitActivity main) {
        // The fragment here tells the screens apart: AddNewCameraFragment with no connection,
        // IONMainPortraitFragment or CameraBLEActionPortraitFragment for a connected camera.
        return main.getFragmentManager().findFragmentById(R.id.fl_main_container);
    }

    private static String text(int id) {
        return ((TextView) Phone.find(id)).getText().toString();
    }

    private static void click(int id) {
        Phone.find(id).performClick();
    }

    private static void pick(ListView list, int position) {
        // The shadow lays out the adapter's rows first; without it the list has no child view at
        // that position to tap.
        shadowOf(list).populateItems();
        Phone.tap(list, position);
    }

    /** Add camera, AirPro, the camera's WiFi name: the password dialog, its connect button not yet pressed. */
    private static WiFiConnectActivity chooseTheCamerasWifi(SettingPortraitActivity main) {
        main.findViewById(R.id.add_camera_btn).performClick();
        SelectProductActivity select = (SelectProductActivity) Phone.next();
        // Position 1 of the product list is the entry that leads to WiFiConnectActivity, which the
        // cast two lines down relies on.
        pick(select.findViewById(android.R.id.list), 1);
        Phone.back(select, main);
        WiFiConnectActivity wifi = (WiFiConnectActivity) Phone.next();
        // Row 0 is expected to be the network name given to IonCamera.start.
        pick(wifi.findViewById(R.id.wifi_list), 0);
        wifi.findViewById(R.id.connect_iv).performClick();
        click(R.id.cancel);
        return wifi;
    }

    private static void waitConnected(SettingPortraitActivity main) {
        String connected = main.getString(R.string.connected);
        // Both a matching status text and the extra 500 ms of queued UI work are needed before a
        // caller inspects the page.
        Phone.until("connected", 60000, () -> connected.equals(main.status.getText().toString()));
        Phone.run(500);
    }

    /** The main screen with no camera saved, the camera on. */
    private SettingPortraitActivity firstStart() throws Exception {
        Phone.up();
        CacheDataUtils.connectList = null; // no camera saved by an earlier test
        // lastConnect is cleared too, so the null check after the failed join proves that nothing
        // was saved.
        CacheDataUtils.lastConnect = null;
        // The password given here is the one typed later as the right one, and it is what
        // getBleMac must return after saving.
        camera = IonCamera.start(IonCamera.Family.SPI, "ION-CAM", "secret99");
        Phone.launch();
        Phone.run(3000);
        return (SettingPortraitActivity) Phone.next();
    }

    @Test
    public void addACamera() throws Exception {
        SettingPortraitActivity main = firstStart();

        WiFiConnectActivity wifi = chooseTheCamerasWifi(main);
        // No password has been typed yet, so this first press is refused with the no_pwd toast and
        // the dialog stays open.
        click(R.id.right_btn);
        assertEquals(wifi.getString(R.string.no_pwd), ShadowToast.getTextOfLatestToast());
        ((EditText) Phone.find(R.id.password)).setText("wrong-pwd");
        click(R.id.right_btn);
        // With the wrong password the WiFi screen finishes by itself; the access point must not
        // count as joined, the add-camera screen stays, and lastConnect stays null.
        Phone.until("the join given up", 60000, wifi::isFinishing);
        assertFalse(camera.accessPoint.isJoined());
        assertTrue(page(main) instanceof AddNewCameraFragment);
        assertNull(CacheDataUtils.lastConnect);

        // The flow starts over from the add button because the failed attempt left main on
        // AddNewCameraFragment.
        wifi = chooseTheCamerasWifi(main);
        ((EditText) Phone.find(R.id.password)).setText("secret99");
        click(R.id.right_btn);
        Phone.until("joined", 60000, wifi::isFinishing);
        Phone.back(wifi, main);
        waitConnected(main);
        assertTrue(page(main) instanceof IONMainPortraitFragment);
        assertEquals(main.getString(R.string.battery_h), text(R.id.battery));
        // The saved record keeps the network name as its name and the password in the field
        // getBleMac reads.
        assertEquals("ION-CAM", CacheDataUtils.lastConnect.getName());
        assertEquals("secret99", CacheDataUtils.lastConnect.getBleMac());
    }

    @Test
    public void aFirstCameraLostRightAfterItsWifiIsJoinedOffersToConnectAgain() throws Exception {
        SettingPortraitActivity main = firstStart();
        WiFiConnectActivity wifi = chooseTheCamerasWifi(main);
        ((EditText) Phone.find(R.id.password)).setText("secret99");
        click(R.id.right_btn);
        Phone.until("joined", 60000, wifi::isFinishing);
        // The camera stops after the join but before the app returns to main, so the connection
        // that follows finds nothing.
        camera.stop();
        Phone.back(wifi, main);
        // The status view is shown once the app gives up; it must then read disconnected while the
        // add-camera screen stays.
        Phone.until("given up", 60000, main.status::isShown);
        assertEquals(main.getString(R.string.disconnected), main.status.getText().toString());
        assertTrue(page(main) instanceof AddNewCameraFragment);
    }

    /** Record start and stop, a photo and the photo resolution, as the given camera family. */
    private void recordAndShoot(IonCamera.Family family) throws Exception {
        camera = IonCamera.start(family, "ION-CAM", "secret99");
        SettingPortraitActivity main = Saved.ion(camera);
        // The file count before the test; the recording and then the photo must each add exactly
        // one file.
        int files = camera.files().size();
        File frame = tmp.newFile("screen.png");
        // The page must start in PHOTO before Modes.pick moves it to RECORD.
        Modes.shown(main, "PHOTO");
        Modes.pick(main, "RECORD", frame);
        click(R.id.record_video);
        // recordStart is the app's own view of the recording; the camera's state and the visible
        // end button are then checked separately.
        Phone.until("recording", 30000, () -> main.recordStart);
        assertTrue(camera.isRecording());
        assertTrue(Phone.find(R.id.record_video_end_layout).isShown());
        click(R.id.record_video_end);
        Phone.until("stopped", 30000, () -> !main.recordStart);
        assertFalse(camera.isRecording());
        assertEquals(files + 1, camera.files().size());

        Modes.pick(main, "PHOTO", frame);
        click(R.id.single_snap);
        Phone.until("photo", 30000, () -> "Photo captured".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(files + 2, camera.files().size());

        click(R.id.snap_photo_resolution_iv);
        click(R.id.snap_photo_resolution_value2);
        // The second value must reach the camera as setting 0x90 equal to 2 and show as 12M; both
        // are polled until they agree or 10 s pass.
        Phone.until("the camera set and the label", 10000,
                () -> camera.getSetting(0x90) == 2 && "12M".equals(text(R.id.snap_photo_resolution)));
    }

    @Test
    public void recordAndShootOverTheSocket() throws Exception {
        recordAndShoot(IonCamera.Family.SPI);
        camera.setReadFails(true); // the video start's read step fails: reported, no recording
        // Called directly rather than through the button, the start returns -1 and the camera
        // stays idle.
        assertEquals(-1, new IonUtil().cameraStartVideoSPI());
        assertFalse(camera.isRecording());
    }

    @Test
    public void recordAndShootThroughTheLibrary() throws Exception {
        recordAndShoot(IonCamera.Family.NATIVE);
        new IONStatusTask().run(); // the battery poll: this family's library answers the level
        assertEquals(5, CacheDataUtils.battery);
    }

    @Test
    public void batteryIsPolledAndLosingTheWifiOffersToReconnect() throws Exception {
        camera = IonCamera.start(IonCamera.Family.SPI, "ION-CAM", "secret99");
        SettingPortraitActivity main = Saved.ion(camera);
        // The cast holds because Saved.ion leaves the control screen in the main container.
        IONMainPortraitFragment control = (IONMainPortraitFragment) page(main);
        // Level 5 must show as the battery_l label once both the status task and the control
        // screen's handler have run.
        camera.setBattery(5);
        new IONStatusTask().run(); // what the main screen's timer runs every five minutes
        control.handler.sendEmptyMessage(0); // and the control screen's
        Phone.run(100);
        assertEquals(main.getString(R.string.battery_l), text(R.id.battery));
        main.sendBroadcast(new Intent("stopTimelapse")); // a Snap camera's time-lapse ended
        Phone.run(100);

        // Only the access point goes off, not the camera; after 500 ms the status must read
        // disconnected, with the add screen and its button visible.
        camera.accessPoint.setOn(false);
        Phone.run(500);
        assertEquals(main.getString(R.string.disconnected), main.status.getText().toString());
        assertTrue(page(main) instanceof AddNewCameraFragment);
        assertTrue(Phone.find(R.id.add_camera_btn).isShown());
    }

    /** The switcher under the status: the other saved camera, until its control screen shows, connected. */
    private static void switchTo(SettingPortraitActivity main, Class<?> control) {
        main.status.performClick();
        pick(Phone.find(R.id.product_device_id), 1);
        String connected = main.getString(R.string.connected);
        // The control class and the connected text are required together, so a connected status
        // left over from the camera being left cannot end the wait early.
        Phone.until("switched", 60000, () -> control.isInstance(page(main))
                && connected.equals(main.status.getText().toString()));
    }

    @Test
    public void switchBetweenASavedSnapAndASavedIonCamera() throws Exception {
        SnapCamera snap = new SnapCamera("Snapb1c2", "00:1E:C0:4A:B1:C2", tmp.getRoot());
        SettingPortraitActivity main = Saved.snap(snap);
        camera = IonCamera.start(IonCamera.Family.SPI, "ION-CAM", "secret99");
        // Keys.ap1Type with the password in the fourth slot saves the IonCamera as a second entry;
        // SnapJobsTest puts a MAC in that same slot for a Snap camera.
        CacheDataUtils.getInstance().cacheConnectData(main, Keys.ap1Type, "ION-CAM", "secret99");

        // The first switch goes from the Snap camera to the IonCamera, whose access point must
        // then report the phone joined.
        switchTo(main, IONMainPortraitFragment.class);
        assertTrue(camera.accessPoint.isJoined());
        WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
            // Android keeps configured SSIDs in double quotes, hence the quoted name.
            if (network.SSID.equals("\"ION-CAM\"")) { // its scan says WPA2: joined as WPA
                assertTrue(network.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
            }
        }

        // Switching back checks that the saved Snap camera still connects after the WiFi join.
        switchTo(main, CameraBLEActionPortraitFragment.class);
    }
}
