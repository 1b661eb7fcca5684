/*
 * Stand-in for the player library's first-frame capture behind
 * com.raltania.meidaplayer.CaptureFirstFrame: a Robolectric shadow of its native method,
 * registered in robolectric.properties. It reads the MJPEG video at the URL or path (see
 * ShadowBaseMediaPlayer), writes the frame at the start time as a PNG at the given path and calls
 * back getUrlCallBack(0, "url=URL pic=PNG duration=MS"), or a negative code and "url=URL error=...".
 */
package host;

import com.raltania.meidaplayer.BaseMiedaStatus;
import com.raltania.meidaplayer.CaptureFirstFrame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@Implements(value = CaptureFirstFrame.class, isInAndroidSdk = false)
public class ShadowCaptureFirstFrame {

    @Implementation
    protected int nativePlayer_urlGetPic(String url, String pic, int startTimeMs, int iTimeOutMs, Object getUrlFirstFrame) {
        CaptureFirstFrame callback = (CaptureFirstFrame) getUrlFirstFrame;
        try {
            ImageReader frames = ShadowBaseMediaPlayer.frames(ShadowBaseMediaPlayer.read(url, iTimeOutMs));
            int count = frames.getNumImages(true);
            ImageIO.write(frames.read(Math.min(count - 1, startTimeMs / ShadowBaseMediaPlayer.FRAME_MS)), "png", new File(pic));
            callback.getUrlCallBack(0, "url=" + url + " pic=" + pic + " duration=" + count * ShadowBaseMediaPlayer.FRAME_MS);
            return 0;
        } catch (IOException e) {
            callback.getUrlCallBack(BaseMiedaStatus.PLAYSDK_ERR_OPENFILE, "url=" + url + " error=" + e.getMessage());
            return BaseMiedaStatus.PLAYSDK_ERR_OPENFILE;
        }
    }
}
