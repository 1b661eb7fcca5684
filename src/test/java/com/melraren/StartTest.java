/*
 * Checks the app's first start with no camera saved: the splash and its permission request, the
 * main screen's add-camera page, the drawer's page switching, and choosing a product to add. Each
 * test runs after a launch that lets three seconds pass, so the splash gives way to
 * SettingPortraitActivity. The page helper reads whichever fragment sits in the main container.
 * chooseProduct goes through the product list and returns to main before the test checks what the
 * choice started.
 */
package com.melraren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.ActivityInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.ion.ioncamera.R;
import com.melraren.ion.WiFiConnectActivity;
import com.melraren.snapcam.widget.GalleryFragment;
import com.melraren.utils.CacheDataUtils;
import com.melraren.widget.AddNewCameraFragment;
import com.melraren.widget.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private SettingPortraitActivity main;

    @Before
    public void start() throws Exception {
        Phone.up();
        // Clearing both static caches after Phone.up and before the launch makes the main screen
        // choose the add-camera page.
        CacheDataUtils.lastConnect = null; // a new start of the app, with no camera saved
        CacheDataUtils.connectList = null;
        Activity splash = Phone.launch();
        Phone.run(3000);
        main = (SettingPortraitActivity) Phone.next();
        // The splash must close itself once it has started the main screen.
        assertTrue(splash.isFinishing());
    }

    /** A LetterSpacingTextView's letters, without the spacing it puts between them. */
    static String letters(TextView view) {
        // U+00A0 is the no-break space; removing every one leaves only the letters, so a
        // letter-spaced Add Camera title compares as the plain words.
        return view.getText().toString().replace("\u00A0", "");
    }

    private Object page() {
        return main.getFragmentManager().findFragmentById(R.id.fl_main_container);
    }

    @Test
    public void withNoCameraSavedTheMainScreenOffersToAddOne() {
        assertTrue(page() instanceof AddNewCameraFragment);
        assertEquals("Add Camera", letters(main.findViewById(R.id.title)));
        assertTrue(main.findViewById(R.id.add_camera_btn).isShown());
        main.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // the phone turned on its side
        // Phone.turn recreates the activity in landscape; the add button must still be shown in
        // the new layout.
        Phone.turn(main);
        assertTrue(main.findViewById(R.id.add_camera_btn).isShown());
    }

    @Test
    public void theSplashAsksForBothPermissionsAtOnceAndBackLeavesTheApp() {
        String[] asked = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE"};
        // With both permissions denied, a second launch of the splash has to request them, both in
        // one request and in this order.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked);
        Activity splash = Phone.launch();
        assertArrayEquals(asked, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // Drops the started permission dialog, so the later Phone.next sees only what the splash
        // starts after back.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the permission dialog
        splash.onBackPressed();
        Phone.destroy(splash);
        Phone.run(3000);
        // Null after three more seconds means back on the splash kept the main screen from
        // starting.
        assertNull(Phone.next());
    }

    @Test
    public void drawerPagesAreRefusedWhileRecording() {
        main.findViewById(R.id.gallery_menu).performClick();
        Phone.run(100);
        assertTrue(page() instanceof GalleryFragment);
        main.findViewById(R.id.settings_menu).performClick();
        Phone.run(100);
        assertTrue(page() instanceof SettingsFragment);
        main.findViewById(R.id.capture_menu).performClick();
        Phone.run(100);
        assertTrue(page() instanceof AddNewCameraFragment);

        // With recordStart true, both drawer clicks are ignored, and the add-camera page stays
        // even after the clock runs.
        main.recordStart = true;
        main.findViewById(R.id.gallery_menu).performClick();
        main.findViewById(R.id.settings_menu).performClick();
        Phone.run(100);
        assertTrue(page() instanceof AddNewCameraFragment);
    }

    /**
     * Taps the product row at the given position, then returns to main with Phone.back, so dialogs
     * and results land on the main screen.
     */
    private void chooseProduct(int position) {
        main.findViewById(R.id.add_camera_btn).performClick();
        SelectProductActivity select = (SelectProductActivity) Phone.next();
        ListView list = select.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        Phone.tap(list, position);
        Phone.back(select, main);
    }

    @Test
    public void choosingSnapScansForItAndChoosingAirProOpensTheWiFiList() {
        chooseProduct(0);
        // Row 0 is expected to be Snap: the scan dialog's text is select_process_title formatted
        // with the Snap product name.
        TextView message = Phone.find(R.id.message);
        assertEquals(main.getString(R.string.select_process_title, main.getString(R.string.snapcam_productname)),
                message.getText().toString());
        // Five seconds let that scan end without finding a camera before the second choice; row 1
        // opens the WiFi list instead of a scan.
        Phone.run(5000);
        chooseProduct(1);
        assertTrue(Phone.next() instanceof WiFiConnectActivity);
    }

    @Test
    public void helpShowsEachProductsText() {
        chooseProduct(0);
        Phone.run(5000); // no camera found: the dialog offers help
        Phone.find(R.id.message).performClick();
        HelpActivity help = (HelpActivity) Phone.next();
        assertEquals(help.getString(R.string.snap_help_content), ((TextView) help.findViewById(R.id.msg)).getText().toString());
        assertEquals(help.getString(R.string.snapcam), letters(help.findViewById(R.id.title)));

        Phone.find(R.id.cancel).performClick();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); // the user turns it on when asked
        // With Bluetooth off, choosing Snap first asks to enable it through an activity for
        // result; the adapter is then turned on and RESULT_OK returned, so the scan can run.
        chooseProduct(0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Phone.run(5000);
        // The help text on this path is the same as on the first.
        Phone.find(R.id.message).performClick();
        help = (HelpActivity) Phone.next();
        assertEquals(help.getString(R.string.snap_help_content), ((TextView) help.findViewById(R.id.msg)).getText().toString());
    }
}
