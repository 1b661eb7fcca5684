/*
 * Stand-in for the player library behind com.raltania.meidaplayer.BaseMediaPlayer (the native
 * libraries "player", "ffmpeg" and "playsdk-jni"): a Robolectric shadow of its native methods,
 * registered in robolectric.properties. It plays MJPEG video: a run of JPEG frames, 25 a second.
 * A source is a local file path or a file:// or http:// URL (the frames back to back; how many
 * there are gives the duration), or udp://@:PORT (a live stream: it listens on UDP PORT and each
 * datagram is one frame). It reports to BaseMediaPlayer.onMediaStateChange as the library does:
 * state changes ("state=N"), the first frame's size ("width=W height=H"), the duration
 * ("duration=MS"), errors ("error=CODE", then the stopped state); the end of a file is the stopped
 * state. Play, pause, seek and stop move its state and position; it draws nothing.
 */
package host;

import com.raltania.meidaplayer.BaseMediaPlayer;
import com.raltania.meidaplayer.BaseMiedaStatus;
import com.raltania.meidaplayer.IMediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@Implements(value = BaseMediaPlayer.class, isInAndroidSdk = false)
public class ShadowBaseMediaPlayer {
    static final int FRAME_MS = 40;
    private static final AtomicInteger ids = new AtomicInteger();

    private IMediaPlayer.OnMediaStateChangedListener events;
    private String url;
    private Thread worker;
    private DatagramSocket udp;
    private boolean destroyed;
    private volatile int state = BaseMiedaStatus.PLAYSDK_STATE_INIT;
    private volatile int position;
    private volatile int duration;

    @Implementation
    protected int nativePlayer_newPlayer() {
        return ids.incrementAndGet();
    }

    @Implementation
    protected int nativePlayer_setEventObj(int id, Object event) {
        events = (IMediaPlayer.OnMediaStateChangedListener) event;
        return 0;
    }

    @Implementation
    protected int nativePlayer_newSource(int id, String url, Object surface) {
        if (url == null || url.isEmpty()) {
            return BaseMiedaStatus.PLAYSDK_ERR_INVALIDPAR;
        }
        // Only the URL is kept. The surface argument is ignored, so nothing is ever drawn, unlike
        // the library, which shows the video on the surface it is given.
        this.url = url;
        return 0;
    }

    @Implementation
    protected synchronized int nativePlayer_start(int id) {
        if (url == null) {
            return BaseMiedaStatus.PLAYSDK_ERR_NOPREPARE;
        }
        if (worker != null) {
            return BaseMiedaStatus.PLAYSDK_ERR_OPTINON;
        }
        worker = new Thread(this::open, "player " + id);
        worker.start();
        return 0;
    }

    @Implementation
    protected synchronized int nativePlayer_play(int id) {
        if (state == BaseMiedaStatus.PLAYSDK_STATE_PAUSED) {
            setState(BaseMiedaStatus.PLAYSDK_STATE_PLAYING);
        }
        return worker == null || state == BaseMiedaStatus.PLAYSDK_STATE_STOPED ? BaseMiedaStatus.PLAYSDK_ERR_OPTINON : 0;
    }

    @Implementation
    protected synchronized int nativePlayer_pause(int id) {
        if (state == BaseMiedaStatus.PLAYSDK_STATE_PLAYING) {
            setState(BaseMiedaStatus.PLAYSDK_STATE_PAUSED);
        }
        return state == BaseMiedaStatus.PLAYSDK_STATE_PAUSED ? 0 : BaseMiedaStatus.PLAYSDK_ERR_OPTINON;
    }

    @Implementation
    protected synchronized int nativePlayer_stop(int id) {
        end();
        return 0;
    }

    @Implementation
    protected synchronized int nativePlayer_destroy(int id) {
        destroyed = true;
        end();
        return 0;
    }

    @Implementation
    protected synchronized int nativePlayer_seekTimeMs(int id, int timeMs) {
        if (duration <= 0) {
            return BaseMiedaStatus.PLAYSDK_ERR_SEEK;
        }
        if (timeMs < 0 || timeMs > duration) {
            return BaseMiedaStatus.PLAYSDK_ERR_INVALIDPAR;
        }
        position = timeMs;
        return 0;
    }

    @Implementation
    protected int nativePlayer_getDuration(int id) {
        return duration;
    }

    @Implementation
    protected int nativePlayer_getPostion(int id) {
        return position;
    }

    @Implementation
    protected int nativePlayer_getBufferPostion(int id) {
        return duration > 0 ? duration : position;
    }

    /** The worker: opens the source and plays it to its end or a stop. */
    private void open() {
        setState(BaseMiedaStatus.PLAYSDK_STATE_OPENGING);
        try {
            if (url.startsWith("udp://")) {
                playLive(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
            } else {
                playFile();
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (SocketTimeoutException e) {
            fail(BaseMiedaStatus.PLAYSDK_ERR_READTIMEOUT);
        } catch (IIOException e) {
            fail(BaseMiedaStatus.PLAYSDK_ERR_NODECODER);
        } catch (IOException e) {
            fail(BaseMiedaStatus.PLAYSDK_ERR_OPENFILE);
        }
    }

    private void playFile() throws IOException, InterruptedException {
        ImageReader frames = frames(read(url, 10000));
        int count = frames.getNumImages(true);
        report(BaseMiedaStatus.PLAYSDK_EVENT_VIDEOSIZECHANGE, "width=" + frames.getWidth(0) + " height=" + frames.getHeight(0));
        duration = count * FRAME_MS;
        report(BaseMiedaStatus.PLAYSDK_EVENT_CANGETDURATION, "duration=" + duration);
        setState(BaseMiedaStatus.PLAYSDK_STATE_PLAYING);
        while (true) {
            Thread.sleep(FRAME_MS);
            synchronized (this) {
                if (state == BaseMiedaStatus.PLAYSDK_STATE_STOPED) {
                    return;
                }
                if (state == BaseMiedaStatus.PLAYSDK_STATE_PLAYING) {
                    position = Math.min(duration, position + FRAME_MS);
                }
                if (position == duration) {
                    end();
                    return;
                }
            }
        }
    }

    private void playLive(int port) throws IOException {
        synchronized (this) {
            if (state == BaseMiedaStatus.PLAYSDK_STATE_STOPED) {
                return;
            }
            udp = new DatagramSocket(null);
        }
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(port));
        udp.setSoTimeout(10000);
        byte[] buf = new byte[65536];
        try {
            while (state != BaseMiedaStatus.PLAYSDK_STATE_STOPED) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                if (state == BaseMiedaStatus.PLAYSDK_STATE_OPENGING) {
                    BufferedImage frame = ImageIO.read(new ByteArrayInputStream(buf, 0, packet.getLength()));
                    if (frame == null) {
                        throw new IIOException("not a JPEG frame");
                    }
                    report(BaseMiedaStatus.PLAYSDK_EVENT_VIDEOSIZECHANGE, "width=" + frame.getWidth() + " height=" + frame.getHeight());
                    setState(BaseMiedaStatus.PLAYSDK_STATE_PLAYING);
                }
                if (state == BaseMiedaStatus.PLAYSDK_STATE_PLAYING) {
                    position += FRAME_MS;
                }
            }
        } catch (IOException e) {
            if (state != BaseMiedaStatus.PLAYSDK_STATE_STOPED) {
                throw e;
            }
        } finally {
            udp.close();
        }
    }

    /** The bytes of a local file or of a URL. */
    static byte[] read(String url, int timeoutMs) throws IOException {
        InputStream in;
        if (url.contains("://")) {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            in = connection.getInputStream();
        } else {
            in = new FileInputStream(url);
        }
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    /** A reader of the JPEG frames in data. */
    static ImageReader frames(byte[] data) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
        return reader;
    }

    private synchronized void fail(int code) {
        if (state != BaseMiedaStatus.PLAYSDK_STATE_STOPED) {
            report(BaseMiedaStatus.PLAYSDK_EVENT_ERR, "error=" + code);
            end();
        }
    }

    /** The stopped state, once; it ends the worker. */
    private synchronized void end() {
        if (state != BaseMiedaStatus.PLAYSDK_STATE_STOPED && worker != null) {
            setState(BaseMiedaStatus.PLAYSDK_STATE_STOPED);
            if (udp != null) {
                udp.close();
            }
        }
        state = BaseMiedaStatus.PLAYSDK_STATE_STOPED;
    }

    private synchronized void setState(int state) {
        this.state = state;
        report(BaseMiedaStatus.PLAYSDK_EVENT_STATECHANGE, "state=" + state);
    }

    private void report(int event, String msg) {
        if (!destroyed) {
            events.onMediaStateChange(event, msg);
        }
    }
}
