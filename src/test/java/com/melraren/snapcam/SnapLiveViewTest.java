/*
 * Drives the Snap live-view panel of the control screen under Robolectric, with a SnapCamera whose
 * card is the temporary folder. The tests check that tapping live view joins the camera's access
 * point and plays its stream, and that the grid toggles. They also check that full screen moves
 * the player to a landscape page and back, and that a lost packet is asked for again. Each test
 * starts from a control screen restored in connect; close then shuts the panel if it still shows
 * and waits for the stream to end. liveView is the shared entry point, and playing reads each
 * fragment's private mViewController to tell whether video is playing.
 */
package com.melraren.snapcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;

import com.ion.ioncamera.R;
import com.melraren.SettingPortraitActivity;
import com.melraren.snapcam.widget.CameraBLEActionFragment;
import com.melraren.snapcam.widget.CameraBLEActionPortraitFragment;
import com.raltania.meidaplayer.ViewController;
import com.raltania.stream.ApplicationConst;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import host.Phone;
import host.Saved;
import host.SnapCamera;
import host.SnapLive;

/** Snap live view: the camera's access point, RTSP and RTP to the player, the grid, full screen, a lost packet. */
@RunWith(RobolectricTestRunner.class)
public class SnapLiveViewTest {
    /**
     * A new folder per test holds the camera's card, so photos taken in one test never count in
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SnapCamera camera;
    private SettingPortraitActivity main;

    @Before
    public void connect() throws Exception {
        // fullScreenPlaysInLandscapeWithItsButtons counts the files of this folder to see a photo
        // arrive.
        camera = new SnapCamera("Snapb1c2", "00:1E:C0:4A:B1:C2", tmp.getRoot());
        // Every test reads its views and fragments from this control screen.
        main = Saved.snap(camera);
    }

    /** The user closes live view: the player lets its port go and the camera stops streaming. */
    @After
    public void close() {
        Fragment video = main.getFragmentManager().findFragmentById(R.id.fl_video_container);
        // The close button only exists while live view is open; a test that already closed the
        // panel, or never opened it, skips the tap.
        if (video != null && video.getView() != null) {
            video.getView().findViewById(R.id.close_video).performClick();
        }
        // A null SnapLive also passes, so a test that never started a stream does not wait out the
        // limit.
        Phone.until("the stream ended", 5000, () -> SnapLive.of(camera) == null || !SnapLive.of(camera).isStreaming());
    }

    @Test
    public void liveViewJoinsTheCameraAndPlays() {
        View video = liveView();
        Phone.until("the connecting dialog closed", 5000, () -> Phone.find(R.id.message) == null);
        // Both ends must hold: the camera's access point flag is on and the live stream's side
        // reports it joined.
        assertTrue(camera.apOn && SnapLive.of(camera).ap.isJoined());
        int width = main.getResources().getDisplayMetrics().widthPixels; // the video's shape, as wide as the screen
        assertEquals(width, video.findViewById(R.id.glSurfaceView).getLayoutParams().width);
        // The height keeps the stream's aspect ratio, multiplying before dividing in integer math;
        // if WIDTH were 1280 and HEIGHT 720, a 1080 px screen would give 1080*720/1280 = 607.
        assertEquals(width * SnapLive.HEIGHT / SnapLive.WIDTH, video.findViewById(R.id.glSurfaceView).getLayoutParams().height);
    }

    @Test
    public void gridShowsAndHidesThenCloseEndsTheSession() {
        View video = liveView();
        // The gallery button on the control screen toggles the grid inside the video panel: the
        // first tap shows it and the second hides it.
        main.findViewById(R.id.gallery_iv).performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.nine_view).getVisibility());
        main.findViewById(R.id.gallery_iv).performClick();
        assertEquals(View.GONE, video.findViewById(R.id.nine_view).getVisibility());

        video.findViewById(R.id.close_video).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.fl_video_container).getVisibility());
        // Closing hides the panel at once, but the TEARDOWN request reaches the camera later, so
        // the test waits for it before checking that streaming stopped.
        Phone.until("TEARDOWN", 5000, () -> SnapLive.of(camera).requests.contains("TEARDOWN"));
        assertTrue(!SnapLive.of(camera).isStreaming());
    }

    @Test
    public void fullScreenPlaysInLandscapeWithItsButtons() throws Exception {
        liveView().findViewById(R.id.full_screen).performClick();
        Phone.turn(main);
        // After the turn, the landscape page is looked for in the main container rather than the
        // video container.
        Fragment land = page();
        assertTrue(land instanceof CameraBLEActionFragment);
        // Both conditions must hold before the buttons are used: the landscape player plays and
        // its scroll_layout strip is shown.
        Phone.until("landscape playing", 15000, () -> playing(land) && main.findViewById(R.id.scroll_layout).isShown());

        // Counting first lets the photo be detected as exactly one more file on the card.
        int files = camera.folder().list().length;
        Phone.find(R.id.single_snap).performClick();
        Phone.until("a photo", 10000, () -> camera.folder().list().length == files + 1);
        // The pager moves to its second page by reflection before record_video is looked for; the
        // 500 ms run lets the page settle.
        ReflectionHelpers.callInstanceMethod(main.findViewById(R.id.viewpager), "setCurrentItem", ReflectionHelpers.ClassParameter.from(int.class, 1));
        Phone.run(500);
        Phone.find(R.id.record_video).performClick();
        // Recording is judged from the camera's status, not the buttons: RECORDING after start,
        // IDLE after end.
        Phone.until("recording", 10000, () -> camera.status == SnapCamera.RECORDING);
        Phone.find(R.id.record_video_end).performClick();
        Phone.until("stopped", 10000, () -> camera.status == SnapCamera.IDLE);

        main.findViewById(R.id.land_back).performClick();
        Phone.turn(main);
        assertTrue(page() instanceof CameraBLEActionPortraitFragment);
        // Back in portrait, the player must play again in the video container, not the main one.
        Phone.until("portrait playing", 15000, () -> playing(main.getFragmentManager().findFragmentById(R.id.fl_video_container)));
    }

    @Test
    public void aCameraLostInFullScreenStopsItsPlayer() {
        liveView().findViewById(R.id.full_screen).performClick();
        Phone.turn(main);
        Fragment land = page();
        Phone.until("landscape playing", 15000, () -> playing(land));
        // The player is fetched before the drop, so the assertion checks that same instance once
        // the camera is gone.
        ViewController player = ReflectionHelpers.getField(land, "mViewController");
        camera.drop();
        Phone.run(500);
        assertFalse("the player stopped", player.isPlaying());
        main.finish(); // the user leaves the app, which ends the stream
        Phone.destroy(main);
    }

    @Test
    public void aLostPacketIsAskedForAgain() {
        liveView();
        SnapLive live = SnapLive.of(camera);
        live.dropOne();
        // The dropped >= 0 check keeps the wait from matching before a packet number is set.
        Phone.until("the packet sent again", 10000, () -> live.dropped >= 0 && live.resent.contains(live.dropped));
        // The frame that held the lost packet must then appear as a key of
        // ApplicationConst.jumpRtpNo.
        Phone.until("its frame played", 10000, () -> ApplicationConst.jumpRtpNo.containsKey(live.droppedFrame));
    }

    /** Taps live view; the video panel once the player plays the camera's stream. */
    private View liveView() {
        main.findViewById(R.id.start_stream).performClick();
        // The panel counts as open only once its player reports playing, which gets the longest
        // wait in the file.
        Phone.until("the player playing", 60000, () -> playing(main.getFragmentManager().findFragmentById(R.id.fl_video_container)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_video_container).getVisibility());
        return main.getFragmentManager().findFragmentById(R.id.fl_video_container).getView();
    }

    private Fragment page() {
        return main.getFragmentManager().findFragmentById(R.id.fl_main_container);
    }

    /**
     * A fragment that is missing or has no view yet counts as not playing instead of failing on
     * the reflection call.
     */
    private static boolean playing(Fragment f) {
        return f != null && f.getView() != null
                && ((ViewController) ReflectionHelpers.getField(f, "mViewController")).isPlaying();
    }
}
