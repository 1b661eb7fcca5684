/*
 * Plays a generated MJPEG file through ViewController and records the codes that BaseMiedaStatus
 * posts to a main-looper handler. The test goes through start, pause, a seek while paused, resume
 * to the end, and play after stop. It checks the ordered codes, the size, the duration and the
 * position, and expects PLAYSDK_ERR_NOPREPARE through the error callback. The handler only runs
 * when the main looper is idled, which is why await pumps it.
 */
package com.raltania.meidaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewControllerTest {
    private final List<Integer> events = new ArrayList<Integer>();
    private int[] size;

    @Test
    public void playsAFileThroughThePlayerAndReportsItsEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ImageIO writes each frame as a whole JPEG, so the file is just the JPEGs back to back,
        // with no container.
        File video = new File(app.getCacheDir(), "clip.mjpeg"); // 25 frames of 64x48: one second
        try (FileOutputStream out = new FileOutputStream(video)) {
            for (int i = 0; i < 25; i++) {
                ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpeg", out);
            }
        }
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 130 && msg.what != 16) { // not buffering, not recording: sent with each state
                    events.add(msg.what);
                }
                if (msg.what == 32) {
                    // Code 32 carries the size as an int array; the test expects 640x480, which is
                    // not the frames' own 64x48.
                    size = (int[]) msg.obj;
                }
            }
        };
        final List<Integer> errors = new ArrayList<Integer>();
        ViewController controller = new ViewController();
        controller.setOnErrorOccur(new ViewController.OnErrorOccur() {
            @Override
            public void onErrorCodeChanged(int errorCode) {
                errors.add(errorCode);
            }
        });
        SkyLightPlayerView view = new SkyLightPlayerView() {
            @Override
            public void onBackground() {
            }

            @Override
            public void onForeground() {
            }
        };

        controller.initMediaPlayer(app, 640, 960, new BaseMiedaStatus(handler), view, video.getPath(), 0);
        await(7);
        // Start is expected to give 2, then 32 with the size, then 128 and 7, in that order.
        assertEquals(Arrays.asList(2, 32, 128, 7), events);
        assertArrayEquals(new int[] { 640, 480 }, size);
        assertEquals(1000, controller.getDuration());
        controller.pause(app); // the play/pause button
        await(5);
        assertFalse(controller.isPlaying());
        // Seeking to 960 of 1000 ms leaves 40 ms, one frame at 25 per second, to play after the
        // resume.
        controller.seekTo(960);
        Thread.sleep(100);
        assertEquals(960, controller.getCurrentPosition());
        // pause toggles: on a paused player it resumes, which is why the list gains 7 after 5
        // before the end event 4.
        controller.pause(app);
        await(4); // the end of the file
        assertEquals(Arrays.asList(2, 32, 128, 7, 5, 7, 4), events);
        controller.stop();
        controller.play();
        assertEquals(Arrays.asList(BaseMiedaStatus.PLAYSDK_ERR_NOPREPARE), errors);
    }

    /** Runs the main looper until the player reports the event. */
    private void await(int what) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds; on timeout it returns quietly and the
        // following assertion fails instead.
        for (int i = 0; i < 250 && !events.contains(what); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
