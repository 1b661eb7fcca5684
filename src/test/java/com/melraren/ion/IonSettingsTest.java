/*
 * Tests the ION camera's settings screen against an IonCamera from the host package, started in
 * each test with a family, network name and password. Saved.ion sets up the saved camera and
 * returns the control screen, and settings() opens the settings screen from there. Changes reach
 * the camera only when that screen is closed. So changeEach picks a value in each picker, closes
 * the screen, waits for a save signal that depends on the family, and reopens it to check that
 * every choice stayed. Other tests rename the camera, change its WiFi password and rejoin, forget
 * it, and update its WiFi firmware.
 */
package com.melraren.ion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.action.wifi.SettingInfo;
import com.ion.ioncamera.R;
import com.melraren.SettingPortraitActivity;
import com.melraren.ion.task.IONStatusTask;
import com.melraren.ion.utils.Const;
import com.melraren.ion.utils.ION;
import com.melraren.ion.utils.IonContext;
import com.melraren.ion.utils.Setting;
import com.melraren.utils.CacheDataUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import host.IonCamera;
import host.Phone;
import host.Saved;

/** The ION camera's settings screen from the control screen: settings, name, WiFi password, firmware, forget. */
@RunWith(RobolectricTestRunner.class)
public class IonSettingsTest {
    /**
     * INFOS and ROWS are parallel: clicking ROWS[k] opens the picker whose choice then shows in
     * INFOS[k], so both arrays must keep the same order and length.
     */
    private static final int[] INFOS = {R.id.fhd_resolution_info, R.id.hd_resolution_info, R.id.tv_type_info,
            R.id.auto_power_off_info};
    private static final int[] ROWS = {R.id.fhd_resolution_layout, R.id.hd_resolution_layout, R.id.tv_type_layout,
            R.id.auto_power_off_layout};
    private IonCamera camera;
    private SettingPortraitActivity main;

    @After
    public void off() {
        // Stops the camera each test started; every test must assign camera first.
        camera.stop();
    }

    private IONSettingActivity settings() {
        main.findViewById(R.id.setting).performClick();
        return (IONSettingActivity) Phone.next();
    }

    /**
     * Clicks back, then destroys the activity through the host, taking it to the end of its
     * lifecycle.
     */
    private static void close(Activity activity) {
        activity.findViewById(R.id.title_bar_back).performClick();
        Phone.destroy(activity);
    }

    private static String text(Activity activity, int id) {
        // Strips no-break spaces, which the letter-spaced titles put between letters.
        return ((TextView) activity.findViewById(id)).getText().toString().replace("\u00A0", "");
    }

    private static void pick(ListView list, int position) {
        shadowOf(list).populateItems();
        Phone.tap(list, position);
    }

    /**
     * The status button opens the camera list, populated so its rows can be read or counted.
     */
    private ListView switcher() {
        main.findViewById(R.id.status).performClick();
        ListView list = Phone.find(R.id.product_device_id);
        shadowOf(list).populateItems();
        return list;
    }

    /** Picks the given row of each picker and turns auto-rotate on, leaves, and opens the screen again. */
    private void changeEach(BooleanSupplier saved, int... positions) {
        IONSettingActivity settings = settings();
        String[] shown = new String[INFOS.length];
        for (int k = 0; k < ROWS.length; k++) {
            // Each info is checked as non-empty first, showing the camera's current value was read
            // before any change.
            assertFalse("the camera's value shown", text(settings, INFOS[k]).isEmpty());
            settings.findViewById(ROWS[k]).performClick();
            pick(Phone.find(R.id.lv_list), positions[k]);
            shown[k] = text(settings, INFOS[k]);
        }
        // Auto-rotate must start off, so one click turns it on.
        assertFalse(((ToggleButton) settings.findViewById(R.id.toggleBtn)).isChecked());
        settings.findViewById(R.id.toggleBtn).performClick();
        close(settings);
        // The save signal differs by family, so the caller supplies it.
        Phone.until("saved", 10000, saved);

        IONSettingActivity again = settings();
        for (int k = 0; k < INFOS.length; k++) {
            assertEquals(shown[k], text(again, INFOS[k]));
        }
        assertTrue(((ToggleButton) again.findViewById(R.id.toggleBtn)).isChecked());
    }

    @Test
    public void settingsOverTheSocketAreSavedOnLeaving() throws Exception {
        camera = IonCamera.start(IonCamera.Family.SPI, "ION-CAM", "secret99");
        main = Saved.ion(camera);
        // For this family the save is seen once Setting.auto_rotate reads 2; the rows picked are
        // 1, 1, 0 and 2.
        changeEach(() -> Setting.auto_rotate == 2, 1, 1, 0, 2);
        assertEquals(2, camera.getSetting(0x92)); // 960P 30
        assertEquals(2, camera.getSetting(0x93)); // 720P 30
        assertEquals(1, camera.getSetting(0x94)); // PAL
        assertEquals(2, camera.getSetting(0x95)); // 3 min
        assertEquals(2, camera.getSetting(0x9d)); // auto-rotate on

        IONSettingActivity settings = settings(); // a change the camera, gone, cannot take
        settings.findViewById(R.id.toggleBtn).performClick();
        // The camera's access point is turned off before leaving, so the save on close fails and a
        // toast reports remote_setting_failed.
        camera.accessPoint.setOn(false);
        close(settings);
        Phone.until("the failure told", 10000, () -> IonContext.remote_setting_failed.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void settingsThroughTheLibraryAreSavedOnLeaving() throws Exception {
        camera = IonCamera.start(IonCamera.Family.ION3, "ION-CAM", "secret99");
        main = Saved.ion(camera);
        // String.valueOf turns a missing toast into the text null, so the poll cannot throw before
        // the first toast appears.
        changeEach(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Setting changed successfully."),
                0, 0, 0, 1);
        SettingInfo info = camera.getSettingInfo();
        assertEquals("1080P60", info.videoFhdResolution);
        assertEquals("720P120", info.videoHdResolution);
        assertEquals("PAL", info.tvSystem);
        assertEquals("1", info.autoPowerDown);
        assertEquals("enable", info.autoRotate);
    }

    @Test
    public void renameNewWifiPasswordThenForget() throws Exception {
        camera = IonCamera.start(IonCamera.Family.SPI, "ION-CAM", "secret99");
        main = Saved.ion(camera);
        IONSettingActivity settings = settings();
        ((EditText) settings.findViewById(R.id.name)).setText("Garage");
        close(settings);
        // The new name is applied on close and shows both in the title and in the first row of the
        // camera list.
        assertEquals("Garage", text(main, com.facebook.R.id.title));
        ListView cameras = switcher();
        assertEquals("Garage", ((TextView) cameras.getChildAt(0).findViewById(R.id.device_name)).getText().toString());

        settings = settings();
        settings.findViewById(R.id.wifi_password_layout).performClick();
        WiFiSettings wifi = (WiFiSettings) Phone.next();
        ((EditText) wifi.findViewById(R.id.password)).setText("short");
        wifi.findViewById(R.id.update).performClick();
        // Five characters are refused with a toast; the message asks for at least eight.
        assertEquals("Please write New Password at least 8 charactes", ShadowToast.getTextOfLatestToast());
        ((EditText) wifi.findViewById(R.id.password)).setText("newpass123");
        wifi.findViewById(R.id.update).performClick();
        assertFalse(wifi.findViewById(R.id.update).isClickable()); // until the camera answers
        // The btn dialog appears once the camera has taken the new password.
        Phone.until("the new password", 20000, () -> Phone.find(R.id.btn) != null);
        assertEquals("newpass123", camera.accessPoint.getPassword());
        Phone.find(R.id.btn).performClick();
        // Its button starts rejoining with the new password; the WiFi screen finishes once joined.
        Phone.until("joined again", 60000, wifi::isFinishing);
        assertTrue(camera.accessPoint.isJoined());
        // The saved connection's getBleMac value is expected to hold the new password.
        assertEquals("newpass123", CacheDataUtils.lastConnect.getBleMac());
        Phone.destroy(wifi);

        settings.findViewById(R.id.delete_camera).performClick();
        // right_btn confirms the forget question; afterwards the title shows add_camera_tag.
        Phone.find(R.id.right_btn).performClick();
        Phone.until("forgotten", 10000, settings::isFinishing);
        Phone.destroy(settings);
        assertEquals(main.getString(R.string.add_camera_tag), text(main, com.facebook.R.id.title));
        assertEquals(1, switcher().getCount()); // only "add camera"
    }

    @Test
    public void oldWifiFirmwareIsUpdatedOverFtpThenUpToDate() throws Exception {
        camera = IonCamera.start(IonCamera.Family.SPI, "ION-CAM", "secret99");
        main = Saved.ion(camera);
        IONSettingActivity settings = settings();
        settings.findViewById(R.id.update_firmware).performClick();
        IONFirmwareUpdateActivity update = (IONFirmwareUpdateActivity) Phone.next();
        Phone.run(100);
        // An update is offered at first.
        assertTrue(update.findViewById(R.id.update).isShown());
        camera.setBattery(5);
        new IONStatusTask().run(); // the main screen's battery poll
        // With a battery of 5 read into the app, the update is refused with
        // update_battery_low_info, and btn dismisses that message.
        update.findViewById(R.id.update).performClick();
        Phone.run(100);
        assertEquals(update.getString(R.string.update_battery_low_info), ((TextView) Phone.find(R.id.message)).getText().toString());
        Phone.find(R.id.btn).performClick();
        camera.setBattery(80);
        // At 80 the same click uploads the firmware; the test waits for the sdcard_update message
        // and then checks the camera's new WiFi version.
        new IONStatusTask().run();
        update.findViewById(R.id.update).performClick();
        String done = update.getString(R.string.sdcard_update);
        Phone.until("the upload", 30000, () -> Phone.find(R.id.message) != null
                && done.equals(((TextView) Phone.find(R.id.message)).getText().toString()));
        assertEquals("3.0.00.039", camera.getWifiVersion());
        Phone.find(R.id.btn).performClick();
        close(update);

        Const.wifiVersion = ""; // the app started again: it reads the version anew
        ION.versionNumber = "";
        // With both cached versions cleared, the screen asks the camera again, finds it up to date
        // and hides the update button.
        settings.findViewById(R.id.update_firmware).performClick();
        IONFirmwareUpdateActivity again = (IONFirmwareUpdateActivity) Phone.next();
        String upToDate = again.getString(R.string.update_info0);
        Phone.until("up to date", 20000, () -> upToDate.equals(text(again, R.id.update_info)));
        assertFalse(again.findViewById(R.id.update).isShown());
    }
}
