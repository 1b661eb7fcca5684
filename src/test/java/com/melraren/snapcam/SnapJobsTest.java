/*
 * Runs the Snap camera flows from the main screen against SnapCamera objects backed by temporary
 * card folders. The flows are adding a camera from a scan, changing settings, recording, photos
 * and time-lapse, losing the link, refreshing battery and storage, and switching cameras. The
 * click helper first waits until main.gatt is absent or not busy, so each command goes out on its
 * own, then lets 100 ms of UI run. connected waits for both the connected status and the expected
 * camera name in the title.
 */
package com.melraren.snapcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ion.ioncamera.R;
import com.melraren.SelectProductActivity;
import com.melraren.SettingPortraitActivity;
import com.melraren.snapcam.task.ProductStatusTask;
import com.melraren.snapcam.widget.CameraBLEActionPortraitFragment;
import com.melraren.utils.CacheDataUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

import host.Modes;
import host.Phone;
import host.Saved;
import host.SnapCamera;

/** The Snap camera jobs from the main screen against the stand-in camera over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class SnapJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SnapCamera camera;
    private SettingPortraitActivity main;
    private File frame;

    @Before
    public void camera() throws Exception {
        System.setProperty("vendor.url", "http://127.0.0.1:9"); // no version server: the handshake goes on
        camera = new SnapCamera("Snapb1c2", "00:1E:C0:4A:B1:C2", tmp.newFolder("card"));
        // One PNG file is shared by every mode switch in a test.
        frame = tmp.newFile("screen.png");
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        Phone.until("the camera free for a command", 10000, () -> main.gatt == null || !main.gatt.isWork());
        main.findViewById(id).performClick();
        Phone.run(100);
    }

    /** Clicks the mode title (RECORD, PHOTO, TIME-LAPSE) beside the current one. */
    private void mode(String title) throws Exception {
        Modes.pick(main, title, frame);
    }

    private void connected() {
        connected(camera);
    }

    private void connected(SnapCamera to) {
        String connected = main.getString(R.string.connected);
        Phone.until(to.name + " connected", 30000, () -> connected.equals(main.status.getText().toString())
                && to.name.equals(text(com.facebook.R.id.title).replace("\u00A0", "")));
        Phone.run(500);
    }

    private ListView switcher() {
        click(R.id.status);
        ListView list = Phone.find(R.id.product_device_id);
        // The shadow lays out the rows so a child at a position exists to read or tap.
        shadowOf(list).populateItems();
        return list;
    }

    private void pick(ListView list, int position) {
        Phone.tap(list, position);
    }

    /** Add camera, Snap: the scan's list of cameras found. */
    private ListView scan() {
        click(R.id.add_camera_btn);
        SelectProductActivity select = (SelectProductActivity) Phone.next();
        ListView products = select.findViewById(android.R.id.list);
        shadowOf(products).populateItems();
        // Row 0 is the Snap product; its scan then runs for the five seconds after returning to
        // main.
        Phone.tap(products, 0);
        Phone.back(select, main);
        Phone.run(5000); // the scan
        // The list of found cameras sits in the same view tree as add_button and is reached
        // through its root view.
        ListView found = Phone.find(R.id.add_button).getRootView().findViewById(android.R.id.list);
        shadowOf(found).populateItems();
        return found;
    }

    @Test
    public void addACameraFromTheProductList() throws Exception {
        Phone.up();
        main = Saved.restart();
        camera.setBattery(3);
        camera.appear();
        scan();
        Phone.find(R.id.add_button).performClick(); // nothing picked: the picker closes
        // The toast is the only result, so a second scan is run before a camera can be picked.
        assertEquals(main.getString(R.string.no_selected), ShadowToast.getTextOfLatestToast());
        ListView found = scan();
        // Row 0 must show the camera's name in its device_addr view.
        assertEquals(camera.name, ((TextView) found.getChildAt(0).findViewById(R.id.device_addr)).getText().toString());
        pick(found, 0);
        Phone.find(R.id.add_button).performClick();
        connected();
        assertNull("the connecting dialog closed", Phone.find(R.id.message));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fl_main_container) instanceof CameraBLEActionPortraitFragment);
        // Battery 3, set before the camera appears, shows as battery_m, and the empty card shows
        // as 100% storage.
        assertEquals(main.getString(R.string.battery_m), text(R.id.battery));
        assertEquals("100%", text(R.id.storage));

        main = Saved.restart(); // the camera was saved: the app reconnects it and lists it
        connected();
        ListView cameras = switcher();
        // The switcher lists two rows, with the saved camera's name at row 0.
        assertEquals(2, cameras.getCount());
        assertEquals(camera.name, ((TextView) cameras.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
    }

    @Test
    public void settingsGoToTheCameraAndShow() throws Exception {
        main = Saved.snap(camera);
        Modes.shown(main, "PHOTO");
        click(R.id.snap_photo_resolution_iv);
        click(R.id.snap_photo_resolution_value2);
        // The second photo value is 5MP, both on the camera and on the label.
        assertEquals("5MP", camera.photoMode);
        assertEquals("5MP", text(R.id.snap_photo_resolution));

        mode("RECORD");
        click(R.id.video_resolution_iv);
        click(R.id.video_resolution_value2_layout);
        assertEquals("1080P", camera.videoMode);
        assertEquals("1080P", text(R.id.video_resolution));
        click(R.id.video_duration_iv);
        click(R.id.video_duration_value2_layout);
        // The duration is checked only on its label, since no camera field is read for it.
        assertEquals("15", text(R.id.video_duration));

        mode("PHOTO");
        // TIME-LAPSE is reached by way of PHOTO, because mode clicks only the title beside the
        // current one.
        mode("TIME-LAPSE");
        click(R.id.photo_duration_iv);
        click(R.id.photo_duration_value2_layout);
        // The second time-lapse value sets an interval of 30 on the camera and on the label.
        assertEquals(30, camera.interval);
        assertEquals("30", text(R.id.photo_duration));
    }

    @Test
    public void recordPhotoAndTimeLapse() throws Exception {
        main = Saved.snap(camera);
        click(R.id.single_snap);
        // One photo makes one file, so the later counts of 2 and 3 include it.
        assertEquals(1, camera.folder().list().length);

        mode("RECORD"); // unlimited
        click(R.id.record_video);
        assertEquals(SnapCamera.RECORDING, camera.status);
        Phone.run(6000);
        // After 6000 ms of unlimited recording the seconds label reads 06.
        assertEquals("06", text(R.id.sec));
        click(R.id.record_video_end);
        assertEquals(SnapCamera.IDLE, camera.status);
        assertEquals(2, camera.folder().list().length);

        click(R.id.video_duration_iv); // a 7 s clip
        click(R.id.video_duration_value1_layout);
        click(R.id.record_video);
        assertEquals(SnapCamera.RECORDING, camera.status);
        Phone.run(3000);
        // The 7 s clip counts down, 7 - 3 leaving 04. Six more seconds pass its end, after which
        // the camera must be idle with a third file and the record button shown again, without any
        // stop click.
        assertEquals("04", text(R.id.stop_sec));
        Phone.run(6000);
        assertEquals(SnapCamera.IDLE, camera.status);
        assertEquals(3, camera.folder().list().length);
        assertTrue(main.findViewById(R.id.record_video).isShown());

        mode("PHOTO");
        mode("TIME-LAPSE");
        click(R.id.timelapse_start);
        assertEquals(SnapCamera.TIME_LAPSE, camera.status);
        Phone.run(3000);
        // After 3000 ms the label reads 03; ending the time-lapse must leave at least one file
        // beyond the earlier three.
        assertEquals("03", text(R.id.timeplase_sec));
        click(R.id.timelapse_end);
        assertEquals(SnapCamera.IDLE, camera.status);
        assertTrue(camera.folder().list().length > 3);
    }

    @Test
    public void aCameraLostDuringAClipEndsItsCountdown() throws Exception {
        main = Saved.snap(camera);
        mode("RECORD");
        click(R.id.video_duration_iv); // a 7 s clip
        click(R.id.video_duration_value1_layout);
        click(R.id.record_video);
        Phone.run(2000);
        camera.drop();
        Phone.run(8000); // past the clip's end: the page that went sends no stop
        // Once the clip's end has passed, the status must still read disconnected.
        assertEquals(main.getString(R.string.disconnected), main.status.getText().toString());
    }

    @Test
    public void leavingTheAppEndsTheRecordClock() throws Exception {
        main = Saved.snap(camera);
        mode("RECORD"); // unlimited
        click(R.id.record_video);
        Phone.run(2000);
        main.finish();
        Phone.destroy(main);
        // The label is read after the activity is destroyed and again 3 s later; an unchanged
        // value means the record clock stopped with the activity.
        String shown = text(R.id.sec);
        Phone.run(3000);
        assertEquals(shown, text(R.id.sec));
    }

    @Test
    public void batteryAndStorageRefresh() throws Exception {
        main = Saved.snap(camera);
        camera.setBattery(1);
        camera.totalMb = 4;
        try (RandomAccessFile file = new RandomAccessFile(new File(camera.folder(), "VID_0001.MP4"), "rw")) {
            // A 4 MB card holding one 1 MB file is 75% free: (4 - 1) / 4.
            file.setLength(1 << 20);
        }
        // Run directly with the activity's gatt, the status task must store battery 1 and storage
        // 75 in CacheDataUtils.
        new ProductStatusTask(main.gatt).run();
        assertEquals(1, CacheDataUtils.battery);
        assertEquals(75, CacheDataUtils.storage);
        click(R.id.gallery_menu); // back on the capture page, it shows them
        click(R.id.capture_menu);
        // Level 1 shows as battery_l.
        assertEquals(main.getString(R.string.battery_l), text(R.id.battery));
        assertEquals("75%", text(R.id.storage));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void switchCamerasAndReconnect() throws Exception {
        SnapCamera other = new SnapCamera("Snap77e1", "00:1E:C0:4A:77:E1", tmp.newFolder("other"));
        other.appear();
        main = Saved.snap(camera);
        // Type 1 with the MAC saves the other camera, which the switcher then lists at row 1.
        CacheDataUtils.getInstance().cacheConnectData(main, 1, other.name, other.mac); // added earlier

        pick(switcher(), 1);
        connected(other);
        assertTrue(other.isConnected());
        // Row 1 now leads back to the first camera.
        pick(switcher(), 1);
        connected();
        assertTrue("the status text above its arrow in the title bar",
                main.status.getHeight() - main.status.getCompoundPaddingBottom() >= main.status.getLineHeight());

        // Dropping the link turns the status to disconnected; add_camera_btn must then reconnect
        // the same camera.
        camera.drop();
        Phone.run(500);
        assertEquals(main.getString(R.string.disconnected), main.status.getText().toString());
        click(R.id.add_camera_btn);
        connected();
        assertTrue(camera.isConnected());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); // the other one picked, Bluetooth turned on when asked
        pick(switcher(), 1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The enable request is answered with RESULT_OK, after which the switch must go on to the
        // other camera.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        connected(other);
    }
}
