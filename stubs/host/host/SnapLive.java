/*
 * Stand-in for a Snap camera's WiFi side in live view (a device, not app code): its access point
 * (the name and password the camera gives over Bluetooth, WPA), which command 22 switches on, and
 * on the camera's address (the snap.camera.host setting) its RTSP server on port 554 with the RTP
 * source behind it. After PLAY the camera streams a short MJPEG video, looped, 25 frames a second,
 * to the client's RTP port (SETUP's client_port): each JPEG frame in packets of an 8-byte header
 * (byte 0: bit 7 set for an I-frame, which every MJPEG frame is, bits 0-6 the packet's place in its
 * frame from 1; bytes 1-2 the frame number; bytes 5-6 the packet number, round at 65536) and up to
 * 1000 bytes of the frame. It keeps its recent packets and sends again those that an RTCP resend
 * request (payload type 204, name "RSND", the numbers as 16-bit words, the whole reversed as the
 * app builds it) names, on its RTCP port (SETUP's server_port). TEARDOWN or a closed connection
 * ends the stream. On request it leaves out one packet once, as a lossy link would.
 */
package host;

import com.melraren.utils.Keys;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class SnapLive {
    public static final int RTSP_PORT = 554, RTP_PORT = 6970, RTCP_PORT = 6971;
    public static final int WIDTH = 320, HEIGHT = 240;
    static final int PAYLOAD = 1000, FRAMES = 8, FRAME_MS = 40, KEPT = 4096;

    private static ServerSocket rtsp;
    private static DatagramSocket rtp, rtcp;
    private static volatile SnapLive live;

    public final SnapCamera camera;
    public final AccessPoint ap;
    /** The RTSP methods the camera was sent, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The packet numbers sent again on request. */
    public final Set<Integer> resent = ConcurrentHashMap.newKeySet();
    /** The packet left out, and its frame; -1 before. */
    public volatile int dropped = -1, droppedFrame = -1;
    private volatile boolean dropOne;
    private final byte[][] frames = new byte[FRAMES][];
    private final Map<Integer, byte[]> kept = new ConcurrentHashMap<>();
    private volatile InetSocketAddress client;
    private volatile Thread stream;
    private int session;

    private SnapLive(SnapCamera camera) throws IOException {
        this.camera = camera;
        this.ap = AccessPoint.add(camera.ssid, camera.pwd, AccessPoint.WPA);
        for (int i = 0; i < FRAMES; i++) {
            BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            for (int y = 0; y < HEIGHT; y += 8) {
                g.setColor(Color.getHSBColor((i + y / 8) / 30f, 0.6f, 0.9f));
                g.fillRect(0, y, WIDTH, 8);
            }
            g.setColor(Color.WHITE);
            g.fillOval(i * WIDTH / FRAMES, HEIGHT / 3, 40, 40);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            frames[i] = jpeg.toByteArray();
        }
    }

    /** Command 22: the camera's access point goes on, and its servers listen on the camera's address. */
    static synchronized SnapLive apOn(SnapCamera camera) {
        try {
            if (live == null || live.camera != camera) {
                if (live != null) {
                    live.stop();
                }
                live = new SnapLive(camera);
            }
            live.ap.setOn(true);
            if (rtsp == null) {
                listen();
            }
            return live;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live side of the camera whose access point went on last; null before. */
    public static SnapLive of(SnapCamera camera) {
        SnapLive l = live;
        return l != null && l.camera == camera ? l : null;
    }

    /** Leaves out the second packet of the next frame, once. */
    public void dropOne() {
        dropOne = true;
    }

    public boolean isStreaming() {
        return stream != null;
    }

    private static void listen() throws IOException {
        InetAddress host = InetAddress.getByName(Keys.snapHost());
        rtsp = new ServerSocket();
        rtsp.setReuseAddress(true);
        rtsp.bind(new InetSocketAddress(host, RTSP_PORT));
        rtp = new DatagramSocket(new InetSocketAddress(host, RTP_PORT));
        rtcp = new DatagramSocket(new InetSocketAddress(host, RTCP_PORT));
        daemon("SnapLive rtsp", new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = rtsp.accept();
                        final SnapLive l = live;
                        daemon("SnapLive session", new Runnable() {
                            @Override
                            public void run() {
                                l.serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        daemon("SnapLive rtcp", new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[1500];
                while (true) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        rtcp.receive(packet);
                        live.resend(buf, packet.getLength());
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    private static void daemon(String name, Runnable r) {
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** One RTSP connection: a request, its headers, a reply, until TEARDOWN or the end. */
    private void serve(Socket socket) {
        String url = "rtsp://" + Keys.snapHost() + ":" + RTSP_PORT + "/live";
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] request = line.split(" ");
                String cseq = "0", transport = "";
                for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                    String name = h.substring(0, h.indexOf(':')).trim().toLowerCase();
                    String value = h.substring(h.indexOf(':') + 1).trim();
                    cseq = name.equals("cseq") ? value : cseq;
                    transport = name.equals("transport") ? value : transport;
                }
                requests.add(request[0]);
                String status = "200 OK", headers = "", body = "";
                if (request.length < 2 || !request[1].startsWith(url)) {
                    status = "404 Not Found";
                } else if (request[0].equals("OPTIONS")) {
                    headers = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
                } else if (request[0].equals("DESCRIBE")) {
                    body = "v=0\r\no=- 0 0 IN IP4 " + Keys.snapHost() + "\r\ns=live\r\nt=0 0\r\n"
                            + "m=video 0 RTP/AVP 26\r\na=rtpmap:26 JPEG/90000\r\na=control:track1\r\n";
                    headers = "Content-Type: application/sdp\r\nContent-Length: " + body.length() + "\r\n";
                } else if (request[0].equals("SETUP") && transport.contains("client_port=")) {
                    String ports = transport.substring(transport.indexOf("client_port=") + 12).split(";")[0];
                    client = new InetSocketAddress(s.getInetAddress(), Integer.parseInt(ports.split("-")[0]));
                    session = s.getPort();
                    headers = "Transport: RTP/AVP;unicast;client_port=" + ports + ";server_port=" + RTP_PORT + "-" + RTCP_PORT
                            + "\r\nSession: " + session + "\r\n";
                } else if (request[0].equals("PLAY") && client != null) {
                    play();
                    headers = "Session: " + session + "\r\n";
                } else if (request[0].equals("TEARDOWN")) {
                    stop();
                    headers = "Session: " + session + "\r\n";
                } else {
                    status = "455 Method Not Valid In This State";
                }
                out.write(("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n" + body)
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                if (request[0].equals("TEARDOWN")) {
                    return;
                }
            }
        } catch (IOException e) {
            // the phone went away
        } finally {
            stop();
        }
    }

    private synchronized void play() {
        if (stream != null) {
            return;
        }
        stream = new Thread(new Runnable() {
            @Override
            public void run() {
                int rtpNo = 0;
                try {
                    for (int frameNo = 0; stream == Thread.currentThread(); frameNo = (frameNo + 1) & 0xffff) {
                        byte[] jpeg = frames[frameNo % FRAMES];
                        for (int i = 0; i * PAYLOAD < jpeg.length; i++) {
                            int length = Math.min(PAYLOAD, jpeg.length - i * PAYLOAD);
                            byte[] p = new byte[8 + length];
                            p[0] = (byte) (0x80 | (i + 1));
                            p[1] = (byte) (frameNo >> 8);
                            p[2] = (byte) frameNo;
                            p[5] = (byte) (rtpNo >> 8);
                            p[6] = (byte) rtpNo;
                            System.arraycopy(jpeg, i * PAYLOAD, p, 8, length);
                            kept.put(rtpNo, p);
                            kept.remove((rtpNo - KEPT) & 0xffff);
                            if (dropOne && i == 1) {
                                dropOne = false;
                                dropped = rtpNo;
                                droppedFrame = frameNo;
                            } else {
                                rtp.send(new DatagramPacket(p, p.length, client));
                            }
                            rtpNo = (rtpNo + 1) & 0xffff;
                        }
                        Thread.sleep(FRAME_MS);
                    }
                } catch (IOException | InterruptedException e) {
                    // stopped
                }
            }
        }, "SnapLive stream");
        stream.setDaemon(true);
        stream.start();
    }

    private synchronized void stop() {
        stream = null;
    }

    /** An RTCP resend request: the packets it names go out again, if still kept. */
    private void resend(byte[] b, int length) throws IOException {
        if (length < 12 || (b[2] & 0xff) != 204 || !"RSND".equals(new String(b, 8, 4, StandardCharsets.US_ASCII))) {
            return;
        }
        int count = (b[3] & 0xff) >> 3;
        List<Integer> numbers = new ArrayList<>();
        for (int i = 0, off = 12; i < count && off + 2 <= length; i += 2, off += 4) {
            if (i + 1 < count && off + 4 <= length) {
                numbers.add(u16(b, off + 2));
                numbers.add(u16(b, off));
            } else {
                numbers.add(u16(b, off));
            }
        }
        for (int n : numbers) {
            byte[] p = kept.get(n);
            InetSocketAddress to = client;
            if (p != null && to != null) {
                rtp.send(new DatagramPacket(p, p.length, to));
                resent.add(n);
            }
        }
    }

    /** A 16-bit number stored low byte first. */
    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }
}
