/*
 * Drives the drawer's settings page through the phone host. Each test starts a local vendor
 * server, launches the app past its splash, opens the settings menu and then walks one page. The
 * feedback tests fill the comment and email fields through a shared helper. They then read what
 * the server received from its feedback list, so the server must be running before the send for
 * anything to arrive. One test stops the server first to force the network error path.
 */
package com.melraren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.ion.ioncamera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import host.Phone;
import host.VendorServer;

/** The drawer's settings page: feedback to the vendor's server, about, rate us. */
@RunWith(RobolectricTestRunner.class)
public class AppPagesTest {
    /**
     * A new server per test instance; it serves a file named SNAP_FW.bin holding the bytes of the
     * word firmware and collects feedback posts in its feedback list.
     */
    private final VendorServer server = new VendorServer(1000040, "SNAP_FW.bin", "firmware".getBytes());
    private SettingPortraitActivity main;

    @Before
    public void start() throws Exception {
        server.start();
        Phone.up();
        Phone.launch();
        // Three seconds of the phone's clock let the splash hand over to the main screen, which
        // Phone.next then returns.
        Phone.run(3000);
        main = (SettingPortraitActivity) Phone.next();
        // Every test starts from the settings fragment; the 100 ms run lets the fragment switch
        // settle.
        main.findViewById(R.id.settings_menu).performClick();
        Phone.run(100);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Opens the feedback screen from the settings page and fills both fields; nothing is sent
     * until action_tv is clicked.
     */
    private FeedbackSettingActivity feedback(String comment, String email) {
        main.findViewById(R.id.feed_back_layout).performClick();
        FeedbackSettingActivity page = (FeedbackSettingActivity) Phone.next();
        ((TextView) page.findViewById(R.id.comment)).setText(comment);
        ((TextView) page.findViewById(R.id.email)).setText(email);
        return page;
    }

    /** Adds a photo as the album hands it back. */
    private void addPhoto(Activity page, String name) throws Exception {
        page.findViewById(R.id.add_photo).performClick();
        AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The first entry of the choose dialog is expected to start the album picker for a result,
        // which is read back below.
        shadowOf(choose.getListView()).performItemClick(0);
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The 64x48 JPEG is written before the result is delivered, so the returned file Uri
        // points at real data.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", image);
        Intent album = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        shadowOf(page).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    @Test
    public void feedbackWithTwoPhotosReachesTheServerAndTheScreenCloses() throws Exception {
        FeedbackSettingActivity page = feedback("The clock drifts", "user@example.com");
        page.findViewById(R.id.bug).performClick();
        addPhoto(page, "a.jpg");
        addPhoto(page, "b.jpg");
        // Two photos against a shown limit of three; the text counter reads 16 because "The clock
        // drifts" has 16 characters, out of 500.
        assertEquals("2/3", ((TextView) page.findViewById(R.id.photo_size)).getText().toString());
        assertEquals("16/500", ((TextView) page.findViewById(R.id.save_size)).getText().toString());
        page.findViewById(R.id.action_tv).performClick();
        // The send completes later, so the test polls up to ten seconds for the page to finish
        // instead of checking at once.
        Phone.until("the screen closes", 10000, page::isFinishing);
        VendorServer.Feedback sent = server.feedback.get(0);
        // Choosing bug before sending is expected to reach the server as type 3, with both photos
        // attached.
        assertEquals(3, sent.type);
        assertEquals("The clock drifts", sent.message);
        assertEquals("user@example.com", sent.email);
        assertEquals(2, sent.photos.size());
    }

    @Test
    public void anEmptyEmailOrCommentIsRefused() {
        FeedbackSettingActivity page = feedback("A question", "");
        page.findViewById(R.id.action_tv).performClick();
        // An empty email shows contact_msg; after the email is filled and the comment cleared,
        // only comment_msg shows, so each check hides the other's hint.
        assertEquals(View.VISIBLE, page.findViewById(R.id.contact_msg).getVisibility());
        ((TextView) page.findViewById(R.id.comment)).setText("");
        ((TextView) page.findViewById(R.id.email)).setText("user@example.com");
        page.findViewById(R.id.action_tv).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.comment_msg).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.contact_msg).getVisibility());
        Phone.run(1000);
        // A second later there is still no message dialog and no server post: refused input never
        // starts a send, and the page stays open.
        assertNull(Phone.find(R.id.message));
        assertTrue(server.feedback.isEmpty());
        assertFalse(page.isFinishing());
    }

    @Test
    public void withTheServerDownTheScreenShowsTheNetworkErrorAndStays() {
        // Stopping the server before the send makes the post fail.
        server.stop();
        FeedbackSettingActivity page = feedback("A suggestion", "user@example.com");
        page.findViewById(R.id.action_tv).performClick();
        String error = page.getString(R.string.net_error_info);
        // Waits for a message dialog whose text equals the network error string; the page must
        // still be open afterwards.
        Phone.until("the network error", 10000,
                () -> Phone.find(R.id.message) != null && error.equals(((TextView) Phone.find(R.id.message)).getText().toString()));
        assertFalse(page.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersionAndRateUsOpensTheStorePage() {
        main.findViewById(R.id.about_layout).performClick();
        AboutActivity about = (AboutActivity) Phone.next();
        // The about screen's name and version are compared as literal strings.
        assertEquals("iON Camera", ((TextView) about.findViewById(R.id.name)).getText().toString());
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.version_info)).getText().toString());

        main.findViewById(R.id.rate_us_layout).performClick();
        // Rate us opens an activity that launches the store VIEW intent for com.ion.ioncamera and
        // then finishes itself; the intent is read from the application's started list, not from
        // the rate activity's.
        Activity rate = Phone.next();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ion.ioncamera", store.getDataString());
        assertTrue(rate.isFinishing());
    }
}
