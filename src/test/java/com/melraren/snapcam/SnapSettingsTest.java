/*
 * Walks the Snap settings screen opened from the control screen, covering rename, auto-rotation,
 * forgetting cameras and firmware update, with a SnapCamera whose card is a named folder. Firmware
 * tests also start a VendorServer and a SnapWebServer, which stop ends. Helpers chain the screens:
 * settings taps the setting button and takes the next activity, firmware goes on from there to the
 * update screen, and updating carries an offer through download and upload until the camera's
 * count shows. close taps back and destroys an activity so that the control screen is current
 * again. CacheDataUtils.liveStreamCompareVersion is set in both setup and teardown, so no test
 * sees a value left by another.
 */
package com.melraren.snapcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ion.ioncamera.R;
import com.melraren.SettingPortraitActivity;
import com.melraren.utils.CacheDataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import host.Phone;
import host.Saved;
import host.SnapCamera;
import host.SnapWebServer;
import host.VendorServer;

/** The Snap camera's settings screen from the control screen: rename, auto-rotation, forget, firmware update. */
@RunWith(RobolectricTestRunner.class)
public class SnapSettingsTest {
    /**
     * Each test gets fresh card folders under this rule.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SnapCamera camera;
    private SettingPortraitActivity main;
    private VendorServer vendor;
    private SnapWebServer web;

    @Before
    public void camera() throws Exception {
        System.setProperty("vendor.url", "http://127.0.0.1:9"); // the vendor's server down
        // This static is set before any screen opens, so every test starts from the same
        // comparison version.
        CacheDataUtils.liveStreamCompareVersion = 1000033;
        // The card is a named subfolder, so forgetGoesToTheNextSavedCameraThenToAddCamera can
        // create a second camera's folder beside it.
        camera = new SnapCamera("Snapb1c2", "00:1E:C0:4A:B1:C2", tmp.newFolder("card"));
    }

    @After
    public void stop() {
        CacheDataUtils.liveStreamCompareVersion = 1000033; // the vendor's newest version, read here, stays here
        // Only the firmware tests start these servers; the null checks let the other tests skip
        // stopping them.
        if (vendor != null) {
            vendor.stop();
        }
        if (web != null) {
            web.stop();
        }
    }

    private SnapSettingActivity settings() {
        main.findViewById(R.id.setting).performClick();
        // The cast makes the test fail at once if the tap opened some other screen.
        return (SnapSettingActivity) Phone.next();
    }

    private static void close(Activity activity) {
        // The rename test relies on this back tap before the destroy, because it reads the typed
        // name on the control screen right afterward.
        activity.findViewById(R.id.title_bar_back).performClick();
        Phone.destroy(activity);
    }

    private static String text(Activity activity, int id) {
        // Non-breaking spaces are removed, so labels padded with them still equal plain strings.
        return ((TextView) activity.findViewById(id)).getText().toString().replace("\u00A0", "");
    }

    private ListView switcher() {
        main.findViewById(R.id.status).performClick();
        ListView list = Phone.find(R.id.product_device_id);
        // populateItems makes the shadow list build its rows, so getChildAt returns row views
        // without a layout pass.
        shadowOf(list).populateItems();
        return list;
    }

    private void connected(SnapCamera to) {
        String connected = main.getString(R.string.connected);
        // Both the status text and the title must match, so a status left over from another camera
        // does not pass.
        Phone.until(to.name + " connected", 30000, () -> connected.equals(main.status.getText().toString())
                && to.name.equals(text(main, com.facebook.R.id.title)));
    }

    @Test
    public void renameShowsOnTheMainScreenAndInTheSwitcher() throws Exception {
        main = Saved.snap(camera);
        SnapSettingActivity settings = settings();
        ((EditText) settings.findViewById(R.id.name)).setText("Garage");
        close(settings);
        // The name typed in settings must become the control screen's title and the switcher's
        // first row.
        assertEquals("Garage", text(main, com.facebook.R.id.title));
        ListView cameras = switcher();
        assertEquals("Garage", ((TextView) cameras.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
    }

    @Test
    public void autoRotationOffThenOn() throws Exception {
        main = Saved.snap(camera);
        SnapSettingActivity settings = settings();
        // One tap turns rotation off, so it starts on; the wait reads the camera's own rotation
        // value, not the button.
        settings.findViewById(R.id.toggleBtn).performClick();
        Phone.until("rotation off", 10000, () -> "Off".equals(camera.rotation));
        close(settings);
        ToggleButton toggle = settings().findViewById(R.id.toggleBtn);
        // A reopened settings screen must read the state back as unchecked before it is turned on
        // again.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        Phone.until("rotation on", 10000, () -> "On".equals(camera.rotation));
    }

    private void forget() {
        SnapSettingActivity settings = settings();
        settings.findViewById(R.id.delete_camera).performClick();
        // Delete asks for confirmation, and right_btn answers it; the settings screen is destroyed
        // afterward.
        Phone.find(R.id.right_btn).performClick();
        Phone.destroy(settings);
    }

    @Test
    public void forgetGoesToTheNextSavedCameraThenToAddCamera() throws Exception {
        SnapCamera other = new SnapCamera("Snap77e1", "00:1E:C0:4A:77:E1", tmp.newFolder("other"));
        // The second camera must be present for connected(other) below to succeed once the first
        // is forgotten.
        other.appear();
        main = Saved.snap(camera);
        CacheDataUtils.getInstance().cacheConnectData(main, 1, other.name, other.mac); // added earlier
        forget();
        connected(other);
        ListView cameras = switcher();
        // Two rows remain: the other camera on top and the add-camera row below it.
        assertEquals(2, cameras.getCount()); // the camera left, "add camera" below
        assertEquals(other.name, ((TextView) cameras.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        forget();
        // Forgetting the last saved camera leaves the title at the add-camera text.
        assertEquals(main.getString(R.string.add_camera_tag), text(main, com.facebook.R.id.title));
    }

    private SnapFirmwareUpdateActivity firmware() {
        SnapSettingActivity settings = settings();
        settings.findViewById(R.id.update_firmware).performClick();
        return (SnapFirmwareUpdateActivity) Phone.next();
    }

    /** A text of the update screen's dialog while it shows. */
    private static String shown(SnapFirmwareUpdateActivity update, int id) {
        // A hidden dialog or a missing view both read as an empty string, so waits can compare
        // strings without null checks.
        TextView view = update.dialog.isShowing() ? update.dialog.findViewById(id) : null;
        return view == null ? "" : view.getText().toString();
    }

    /** A newer firmware offered, downloaded and uploaded: the screen counts while the camera runs it. */
    private SnapFirmwareUpdateActivity updating() throws Exception {
        // The image's first line is the version string the camera later reports; the rest is
        // payload.
        byte[] image = "V1.0.00.041 20170801\nimage".getBytes(StandardCharsets.US_ASCII);
        vendor = new VendorServer(1000041, "SNAP_FW.bin", image).start();
        web = SnapWebServer.start(camera);
        main = Saved.snap(camera);
        SnapFirmwareUpdateActivity update = firmware();
        Phone.until("the offer", 10000, () -> update.findViewById(R.id.update).isShown());
        // The offer names the version from the image's first line.
        assertEquals(update.getString(R.string.update_info1, "V1.0.00.041"), text(update, R.id.update_info));

        update.findViewById(R.id.update).performClick();
        // The camera has taken the upload once its version equals that whole first line.
        Phone.until("the camera updated", 20000, () -> camera.version.equals("V1.0.00.041 20170801"));
        String updating = update.getString(R.string.updating);
        // After the upload, the dialog title switches to the updating text, which marks the start
        // of the count.
        Phone.until("the count", 10000, () -> updating.equals(shown(update, com.facebook.R.id.title)));
        return update;
    }

    @Test
    public void newerFirmwareIsOfferedDownloadedAndUploadedThenTheCameraRunsIt() throws Exception {
        SnapFirmwareUpdateActivity update = updating();
        String finished = update.getString(R.string.update_finish_title);
        // The count runs about 100 s, so the wait allows 130 s before failing.
        Phone.until("the 100 s count", 130000, () -> finished.equals(shown(update, com.facebook.R.id.title)));
        update.dialog.findViewById(R.id.btn).performClick();
        Phone.destroy(update);

        camera.drop(); // the camera restarts; the user reconnects it
        Phone.run(500);
        // Reconnecting brings out the result: the saved product version is the new one and a
        // success toast shows.
        main.findViewById(R.id.add_camera_btn).performClick();
        connected(camera);
        assertEquals("V1.0.00.041", CacheDataUtils.productVersion);
        assertEquals(main.getString(R.string.update_firmware_suc), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheUpdateScreenEndsItsCount() throws Exception {
        SnapFirmwareUpdateActivity update = updating();
        Phone.destroy(update); // the phone ends the screen during the count, as on a turn
        // time is read right after the destroy; 2.5 s of real time plus a short looper run must
        // leave it unchanged, which holds only if the count stopped with the screen.
        int left = update.time;
        Thread.sleep(2500);
        Phone.run(100);
        assertEquals(left, update.time);
    }

    @Test
    public void firmwareCheckWithTheServerDownThenUpToDate() throws Exception {
        main = Saved.snap(camera);
        SnapFirmwareUpdateActivity update = firmware();
        String error = update.getString(R.string.net_error_info);
        // No VendorServer runs yet, so the check fails and the dialog shows the network error
        // message.
        Phone.until("the network error", 10000, () -> error.equals(shown(update, R.id.message)));
        update.dialog.findViewById(R.id.btn).performClick();
        close(update);

        // With a VendorServer now running and an empty image, the reopened screen must say up to
        // date and hide its update button.
        vendor = new VendorServer(1000040, "SNAP_FW.bin", new byte[0]).start();
        SnapFirmwareUpdateActivity again = firmware();
        String upToDate = again.getString(R.string.update_info0);
        Phone.until("up to date", 10000, () -> upToDate.equals(text(again, R.id.update_info)));
        assertFalse(again.findViewById(R.id.update).isShown());
    }
}
