/*
 * Starts an IonCamera of one family and restores it as the saved camera. Tapping live view then
 * waits until the video panel's ImageView holds a 320x240 bitmap. Helpers read the fragments in
 * the main and video containers. shootInLandscape goes full screen, turns the phone, and repeats
 * resolution, photo and record on the landscape page, where frames are drawn as the surface's
 * background instead of its image. Tests cover the SPI, OLD, NATIVE and ION3 families, the grid
 * overlay, the return to portrait, closing the panel, and a camera refusing live mode.
 */
package com.melraren.ion.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ion.ioncamera.R;
import com.melraren.SettingPortraitActivity;
import com.melraren.ion.utils.IonContext;
import com.melraren.widget.VerticalViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.IonCamera;
import host.Phone;
import host.Saved;

/** ION live view: the camera switched to live mode, its MJPEG frames on the panel, the grid, full screen. */
@RunWith(RobolectricTestRunner.class)
public class IonLiveViewTest {
    private IonCamera camera;
    private SettingPortraitActivity main;

    @After
    public void off() {
        camera.stop();
    }

    private void connect(IonCamera.Family family) throws Exception {
        camera = IonCamera.start(family, "ION-CAM", "secret99");
        main = Saved.ion(camera);
    }

    private Fragment page() {
        return main.getFragmentManager().findFragmentById(R.id.fl_main_container);
    }

    private ImageViewPlayFragment panel() {
        return (ImageViewPlayFragment) main.getFragmentManager().findFragmentById(R.id.fl_video_container);
    }

    /** A frame of the camera's stream (320x240) decoded onto the view. */
    private static boolean frame(Drawable drawable) {
        // A drawable that is not a BitmapDrawable counts as no frame, as does a bitmap of any size
        // other than 320x240.
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        return bitmap != null && bitmap.getWidth() == 320 && bitmap.getHeight() == 240;
    }

    private boolean drawing() {
        ImageViewPlayFragment panel = panel();
        // The fragment or its view can be absent while the panel is being added, so both are
        // checked first and the wait keeps polling instead of throwing.
        return panel != null && panel.getView() != null
                && frame(((ImageView) panel.getView().findViewById(R.id.remote_surface)).getDrawable());
    }

    /** Taps live view: the connecting dialog closes and the panel draws the camera's frames. */
    private void liveView() {
        main.findViewById(R.id.start_stream).performClick();
        Phone.until("frames on the panel", 30000, this::drawing);
        // R.id.message belongs to the connecting dialog; finding none means the dialog closed.
        assertNull(Phone.find(R.id.message));
        assertEquals(IonCamera.MODE_LIVE, camera.getMode());
    }

    @Test
    public void liveViewShowsTheCamerasFrames() throws Exception {
        connect(IonCamera.Family.SPI);
        liveView();
    }

    /** Full screen: in landscape, the photo resolution, a photo, a record start and stop. */
    private void shootInLandscape() {
        panel().getView().findViewById(R.id.full_screen).performClick();
        Phone.turn(main);
        IONMainLandFragment land = (IONMainLandFragment) page();
        // In landscape the frame is read from remote_surface's background, unlike the portrait
        // check of the ImageView's drawable.
        Phone.until("landscape frames", 15000, () -> frame(land.remote_surface.getBackground()));
        // Page 0 is PHOTO and page 1 is RECORD; each page change is followed by 500 ms so the
        // page's buttons exist before they are looked up.
        VerticalViewPager pages = main.findViewById(R.id.viewpager);
        pages.setCurrentItem(0); // PHOTO
        Phone.run(500);
        Phone.find(R.id.snap_photo_resolution_iv).performClick();
        Phone.find(R.id.snap_photo_resolution_value2).performClick();
        TextView resolution = main.findViewById(R.id.snap_photo_resolution);
        Phone.until("the 12M label", 10000, () -> "12M".equals(resolution.getText().toString()));
        // Counted after the resolution change, so only the photo may add a file.
        int files = camera.files().size();
        Phone.find(R.id.single_snap).performClick();
        Phone.until("a photo", 15000, () -> "Photo captured".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(files + 1, camera.files().size());
        pages.setCurrentItem(1); // RECORD
        Phone.run(500);
        Phone.find(R.id.record_video).performClick();
        Phone.until("recording", 15000, () -> main.recordStart);
        assertTrue(camera.isRecording());
        Phone.find(R.id.record_video_end).performClick();
        Phone.until("stopped", 15000, () -> !main.recordStart);
        assertFalse(camera.isRecording());
    }

    @Test
    public void aVersion8CameraShootsInLandscape() throws Exception {
        connect(IonCamera.Family.OLD);
        liveView();
        shootInLandscape();
        // With the card marked missing, the record press must raise the remote_no_card toast and
        // leave recordStart false.
        camera.setNoCard(true);
        Phone.find(R.id.record_video).performClick();
        Phone.until("no card", 15000, () -> IonContext.remote_no_card.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.recordStart);
    }

    @Test
    public void gridFullScreenAndClose() throws Exception {
        connect(IonCamera.Family.NATIVE);
        liveView();
        // nine_view is the grid overlay; each gallery_iv click toggles it between VISIBLE and
        // GONE.
        View grid = panel().nine_view;
        main.findViewById(R.id.gallery_iv).performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        main.findViewById(R.id.gallery_iv).performClick();
        assertEquals(View.GONE, grid.getVisibility());

        shootInLandscape();

        // land_back leaves full screen and the phone is turned back; the portrait control screen
        // must then draw frames again.
        main.findViewById(R.id.land_back).performClick();
        Phone.turn(main);
        assertTrue(page() instanceof IONMainPortraitFragment);
        Phone.until("portrait frames", 30000, this::drawing);

        ImageViewPlayFragment panel = panel();
        panel.getView().findViewById(R.id.close_video).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.fl_video_container).getVisibility());
        // After closing, the stream handler must hold no pending streamThread callback, so no
        // frame work keeps running behind the hidden container.
        assertFalse(panel.streamHandler.hasCallbacks(panel.streamThread));
    }

    @Test
    public void anIon3CameraThatRefusesLiveModeLeavesTheScreenUsable() throws Exception {
        connect(IonCamera.Family.ION3);
        camera.setRefuseLive(true);
        main.findViewById(R.id.start_stream).performClick();
        // For ION3 only the dialog closing is checked, unlike NATIVE, where the stream_failed
        // toast is also required.
        Phone.until("the connecting dialog closed", 30000, () -> Phone.find(R.id.message) == null);
    }

    @Test
    public void aCameraThatRefusesLiveModeLeavesTheScreenUsable() throws Exception {
        connect(IonCamera.Family.NATIVE);
        camera.setRefuseLive(true);
        main.findViewById(R.id.start_stream).performClick();
        String failed = main.getString(R.string.stream_failed);
        Phone.until("stream failed", 30000, () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Phone.find(R.id.message));
        // With live mode allowed again, a new tap must bring frames, so the refusal leaves nothing
        // blocking a retry.
        camera.setRefuseLive(false);
        liveView();
    }
}
