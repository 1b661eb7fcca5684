/*
 * Stand-in for an ION camera on its own WiFi: its access point (AccessPoint), its control socket
 * (TCP 6667: the 0x5A frames of IonUtil, RemoteSpi and the ION screens), its web server (port 80:
 * ver.html, cgi-bin/USB, /uvc to enter live mode and /live, an MJPEG stream while live, and the
 * card files under /tmp/ftp/SDdisk/) and its FTP server (port 21, user root/root) over its card,
 * laid out as /tmp/ftp/SDdisk/DCIM/<folder>/<files> under the FTP root. It keeps real state
 * (settings, mode, recording, battery, card files, WiFi firmware version), answers only while the
 * phone is joined to its access point, and starts as one of the camera families the app tells
 * apart (Family). The maker's native library (ShadowWiFiJNI) works on the same camera.
 */
package host;

import com.action.wifi.SettingInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class IonCamera {
    /** The camera families the app tells apart by the 0x41 reply (version, host flag). */
    public enum Family {
        OLD(8, 0), SPI(9, 0), NATIVE(10, 1), ION3(15, 0);

        final int version;
        final int hostFlag;

        Family(int version, int hostFlag) {
            this.version = version;
            this.hostFlag = hostFlag;
        }
    }

    /** The system property that names the ION camera's address. */
    public static final String HOST_PROPERTY = "ion.camera.host";
    public static final String MODE_STORAGE = "Mass_Storage";
    public static final String MODE_LIVE = "UVC";
    public static final String MODE_REAL_TIME = "Real_Time";
    /** The model codes of the host name, and the camera-type setting (0xA4) of each. */
    static final Map<String, Integer> MODELS = new HashMap<>();
    private static final int[] OLD_IDS = {0x90, 0x91, 0x92, 0x93, 0x94, 0x95, 0x9d};
    private static final byte OK = (byte) 0xe1;
    private static final byte FAIL = (byte) 0xe2;
    private static final long CARD_BYTES = 4000000000L;
    private static final long PHOTO_BYTES = 1500000L;
    private static IonCamera current;

    static {
        MODELS.put("AP", 0x3a56);
        MODELS.put("3CG", 0x3a57);
        MODELS.put("5A1", 0x3a58);
        MODELS.put("EBN", 0x3a59);
        System.setProperty("java.awt.headless", "true");
    }

    public final Family family;
    public final AccessPoint accessPoint;
    public final String host;
    /** The FTP root; the card is tmp/ftp/SDdisk under it. */
    public final File root;
    public final File card;
    volatile String mode = MODE_STORAGE;
    volatile boolean refuseLive;
    volatile boolean noCard;
    volatile boolean readFails;
    volatile int battery = 80;
    volatile long recordingSince = -1;
    volatile String model = "3CG";
    volatile String hostVersion = "1.0.3";
    volatile String wifiVersion = "3.0.00.038";
    /** Settings of the socket families: id -> value << 8 | sub-value (RemoteSpi.ConvertSettingEx). */
    final Map<Integer, Integer> settings = new TreeMap<>();
    /** Settings as the native library reads and writes them. */
    final SettingInfo info = new SettingInfo();
    private final Map<String, String> staged = new HashMap<>();
    private volatile boolean running = true;
    private final ServerSocket control;
    private final HttpServer http;
    private final FtpServer ftp;

    /**
     * Switches the camera of the given family on at the address the host property names
     * (127.0.0.3 when unset, and then the property is set to it), with a WPA access point of the
     * given name and password. A camera already on is switched off first.
     */
    public static synchronized IonCamera start(Family family, String ssid, String password) throws Exception {
        if (current != null) {
            current.stop();
        }
        String host = System.getProperty(HOST_PROPERTY);
        if (host == null) {
            System.setProperty(HOST_PROPERTY, host = "127.0.0.3");
        }
        current = new IonCamera(family, AccessPoint.add(ssid, password, AccessPoint.WPA), host);
        return current;
    }

    /** The camera that is on, or null. */
    public static synchronized IonCamera current() {
        return current;
    }

    private IonCamera(Family family, AccessPoint accessPoint, String host) throws Exception {
        this.family = family;
        this.accessPoint = accessPoint;
        this.host = host;
        root = Files.createTempDirectory("ion-camera").toFile();
        card = new File(root, "tmp/ftp/SDdisk");
        new File(card, "DCIM/100MEDIA").mkdirs();
        put(0x90, 1);
        put(0x91, 1);
        put(0x92, 1);
        put(0x93, 1);
        put(0x94, 1);
        put(0x95, 1);
        put(0x9d, 1);
        put(0x9e, 1);
        settings.put(0x9f, 0x0103);
        settings.put(0xa4, MODELS.get(model));
        for (Field f : SettingInfo.class.getFields()) {
            f.set(info, "");
        }
        info.videoFhdResolution = "1080P30";
        info.videoHdResolution = "720P60";
        info.tvSystem = "NTSC";
        info.autoPowerDown = "Off";
        info.autoRotate = "disable";
        info.photoResolution = "12M";
        info.photoMode = "single";

        control = new ServerSocket();
        control.setReuseAddress(true);
        control.bind(new InetSocketAddress(host, 6667));
        Thread accept = new Thread(this::acceptControl, "ion-camera-6667");
        accept.setDaemon(true);
        accept.start();

        http = HttpServer.create(new InetSocketAddress(host, 80), 0);
        http.createContext("/", exchange -> {
            try {
                serveHttp(exchange);
            } finally {
                exchange.close();
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ion-camera-80");
            t.setDaemon(true);
            return t;
        }));
        http.start();

        ftp = startFtp();
    }

    /** Switches the camera off: servers closed, access point off (a joined phone is dropped). */
    public synchronized void stop() {
        running = false;
        try {
            control.close();
        } catch (IOException e) {
            // already closed
        }
        http.stop(0);
        ftp.stop();
        accessPoint.setOn(false);
        if (current == this) {
            current = null;
        }
    }

    public String getMode() {
        return mode;
    }

    /** A camera that refuses live mode: /uvc, the UVC command and the library's switch fail. */
    public void setRefuseLive(boolean refuse) {
        refuseLive = refuse;
    }

    /** A camera without its memory card: the old firmware's record command answers 0x82. */
    public void setNoCard(boolean none) {
        noCard = none;
    }

    /** A camera whose read step fails: a video start writes -2 in the read block's word, no recording. */
    public void setReadFails(boolean fails) {
        readFails = fails;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int percent) {
        battery = percent;
    }

    public boolean isRecording() {
        return recordingSince >= 0;
    }

    public String getWifiVersion() {
        return wifiVersion;
    }

    /** A setting of the socket families by its RemoteSpi id (0x90 photo resolution ...). */
    public int getSetting(int id) {
        synchronized (settings) {
            Integer value = settings.get(id);
            return value == null ? -1 : value >> 8;
        }
    }

    /** A copy of the settings as the native library reports them. */
    public SettingInfo getSettingInfo() {
        SettingInfo copy = new SettingInfo();
        copySettings(info, copy);
        return copy;
    }

    /** The photos and videos on the card. */
    public List<File> files() {
        List<File> files = new ArrayList<>();
        File[] folders = new File(card, "DCIM").listFiles(File::isDirectory);
        for (File folder : folders == null ? new File[0] : folders) {
            files.addAll(Arrays.asList(folder.listFiles(File::isFile)));
        }
        Collections.sort(files);
        return files;
    }

    private void put(int id, int value) {
        synchronized (settings) {
            settings.put(id, value << 8);
        }
    }

    static void copySettings(SettingInfo from, SettingInfo to) {
        try {
            for (Field f : SettingInfo.class.getFields()) {
                f.set(to, f.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean isLive() {
        return MODE_LIVE.equals(mode) || MODE_REAL_TIME.equals(mode);
    }

    boolean enterLive(String liveMode) {
        if (refuseLive) {
            return false;
        }
        mode = liveMode;
        return true;
    }

    int batteryAdc() {
        return 828 + battery * 196 / 100;
    }

    int freeCount() {
        long used = 0;
        for (File f : files()) {
            used += f.length();
        }
        // The card size is fixed at 4000000000 bytes and only the files' real sizes are counted
        // against it, so an empty card always reports 4000000000 / 1500000 = 2666 photos left.
        return (int) Math.max(0, (CARD_BYTES - used) / PHOTO_BYTES);
    }

    // ---- card ----

    public synchronized File takePhoto() throws IOException {
        File photo = newFile("IMG_", ".jpg");
        // Every photo is a 640x480 JPEG drawn by frame(), whatever photo resolution the settings
        // (0x90 or info.photoResolution) hold, so a 12M setting still gives a small file.
        Files.write(photo.toPath(), frame((int) (System.currentTimeMillis() / 100), 640, 480));
        return photo;
    }

    public synchronized void startRecording() {
        if (recordingSince < 0) {
            recordingSince = System.currentTimeMillis();
        }
    }

    /** A finished recording adds a video: its frames as motion JPEG, one a second (1 to 5). */
    public synchronized File stopRecording() throws IOException {
        if (recordingSince < 0) {
            return null;
        }
        long seconds = (System.currentTimeMillis() - recordingSince) / 1000;
        recordingSince = -1;
        File video = newFile("VID_", ".mp4");
        // The .mp4 file holds JPEG images written back to back with no MP4 container, and at most
        // five: a 60-second recording gives min(5, 60) = 5 frames, a half-second one max(1, 0) =
        // 1.
        try (OutputStream out = new FileOutputStream(video)) {
            for (int n = 0; n < Math.min(5, Math.max(1, seconds)); n++) {
                out.write(frame(n * 10, 640, 480));
            }
        }
        return video;
    }

    private File newFile(String prefix, String suffix) {
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File folder = new File(card, "DCIM/100MEDIA");
        folder.mkdirs();
        File file = new File(folder, name + suffix);
        for (int n = 1; file.exists(); n++) {
            file = new File(folder, name + "_" + n + suffix);
        }
        return file;
    }

    /** One picture of the sensor: a colour that turns with n and a bar that moves with it. */
    static byte[] frame(int n, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((n % 60) / 60f, 0.6f, 0.8f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillRect((n * 8) % width, height / 3, width / 10, height / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Installs a WiFi firmware file from the card; its version is in its name (W_D-x.y.zz.nnn.bin). */
    private boolean install(File file) {
        if (!file.isFile()) {
            return false;
        }
        String name = file.getName();
        if (name.startsWith("W_D-") && name.endsWith(".bin")) {
            // Only the file name counts here: its bytes are never read, and a do_update path
            // naming any other file still deletes it and reports it installed.
            wifiVersion = name.substring(4, name.length() - 4);
        }
        return file.delete();
    }

    // ---- control socket, TCP 6667 ----

    private void acceptControl() {
        while (running) {
            try {
                Socket socket = control.accept();
                // A phone off the access point gets its connection accepted and then closed at
                // once, not failing as it would when the camera is out of reach; serveHttp and the
                // FTP onConnect do the same.
                if (!accessPoint.isJoined()) {
                    socket.close();
                    continue;
                }
                Thread t = new Thread(() -> serveControl(socket), "ion-camera-6667-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Frames: 0x5A, the frame's whole length (4 bytes, low first), the command, its payload. */
    private void serveControl(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(2000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (in.read() == 0x5a) {
                byte[] head = new byte[5];
                in.readFully(head);
                int length = (head[0] & 0xff) | (head[1] & 0xff) << 8 | (head[2] & 0xff) << 16
                        | (head[3] & 0xff) << 24;
                byte[] payload = read(in, Math.max(0, length - 6));
                out.write(answer(head[4] & 0xff, payload));
                out.flush();
            }
        } catch (IOException e) {
            // the app closed its end
        }
    }

    /** Reads up to n bytes; a sender that announced more than it sent gets what came. */
    private static byte[] read(InputStream in, int n) throws IOException {
        byte[] buffer = new byte[n];
        int got = 0;
        try {
            while (got < n) {
                int r = in.read(buffer, got, n - got);
                if (r < 0) {
                    break;
                }
                got += r;
            }
        } catch (SocketTimeoutException e) {
            // short frame
        }
        return Arrays.copyOf(buffer, got);
    }

    byte[] answer(int command, byte[] payload) throws IOException {
        switch (command) {
        case 0x41:
            return new byte[] {(byte) family.version, (byte) family.hostFlag, 0, 0, 0};
        case 0x24:
            return reply(OK, batteryAdc());
        case 0x51: {
            byte[] reply = new byte[15];
            reply[0] = OK;
            for (int i = 0; i < OLD_IDS.length; i++) {
                reply[i + 1] = (byte) getSetting(OLD_IDS[i]);
            }
            return reply;
        }
        case 0x52:
            for (int i = 0; i < OLD_IDS.length && i < payload.length; i++) {
                put(OLD_IDS[i], payload[i] & 0xff);
            }
            return Arrays.copyOf(reply(OK, 0), 15);
        case 0x11:
            if (noCard) {
                return reply(OK, 0x82);
            }
            startRecording();
            return reply(OK, 0);
        case 0x12:
            stopRecording();
            return reply(OK, 0);
        case 0x13:
            takePhoto();
            return reply(OK, freeCount());
        case 0x42: {
            String line = new String(payload, StandardCharsets.US_ASCII);
            int end = line.indexOf(0);
            return reply(shell(end < 0 ? line : line.substring(0, end)) ? OK : FAIL, 0);
        }
        case 0x43:
            return spi(payload);
        default:
            return reply(FAIL, 0);
        }
    }

    private static byte[] reply(byte status, int word) {
        return new byte[] {status, (byte) (word >> 24), (byte) (word >> 16), (byte) (word >> 8), (byte) word};
    }

    /** The 0x42 shell lines the app sends. */
    private boolean shell(String line) {
        if (line.equals("sync")) {
            File[] firmware = card.listFiles((dir, name) -> name.startsWith("W_D-") && name.endsWith(".bin"));
            for (File f : firmware == null ? new File[0] : firmware) {
                install(f);
            }
            return true;
        } else if (line.startsWith("do_update ")) {
            return install(new File(root, line.substring(10).trim()));
        } else if (line.equals("/cgi-bin/USB")) {
            mode = MODE_STORAGE;
            return true;
        } else if (line.startsWith("cfg -a ") && line.indexOf('=') > 7) {
            stage(line.substring(7, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            return true;
        } else if (line.equals("cfg -c")) {
            commit();
            return true;
        }
        return false;
    }

    /** An access point setting (AP_SSID, PSK_KEY ...) that takes effect at commit. */
    void stage(String key, String value) {
        synchronized (staged) {
            staged.put(key, value);
        }
    }

    /** The access point restarts with the staged name and password: a joined phone is dropped. */
    void commit() {
        synchronized (staged) {
            String ssid = staged.getOrDefault("AP_SSID", accessPoint.getSsid());
            String password = staged.getOrDefault("PSK_KEY", accessPoint.getPassword());
            staged.clear();
            accessPoint.change(ssid, password);
        }
    }

    private static void word(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
        b[at + 2] = (byte) (value >> 16);
        b[at + 3] = (byte) (value >> 24);
    }

    /**
     * A RemoteSpi command line, 16-byte blocks: the reply has the same blocks, each with its result
     * word at bytes 12-15 (-2 where the read step failed). The first block's word {0, 0, id, 0x5A} names the request;
     * a line of write-only blocks (0x12) writes settings, one {sub, value, id, 0} word each.
     */
    private byte[] spi(byte[] line) throws IOException {
        byte[] reply = line.clone();
        for (int k = 0; k + 16 <= reply.length; k += 16) {
            word(reply, k + 12, 0);
        }
        if (line.length < 16) {
            return reply;
        }
        if (line[0] == 0x12) {
            synchronized (settings) {
                for (int k = 0; k + 16 <= line.length; k += 16) {
                    if (line[k] == 0x12 && line[k + 6] != 0) {
                        settings.put(line[k + 6] & 0xff, (line[k + 5] & 0xff) << 8 | (line[k + 4] & 0xff));
                    }
                }
            }
            return reply;
        }
        switch (line[6] & 0xff) {
        case 0x3f:
            word(reply, 28, batteryAdc());
            break;
        case 0x81:
            takePhoto();
            word(reply, 124, freeCount());
            break;
        case 0x82:
            if (readFails) {
                word(reply, 28, -2);
            } else {
                startRecording();
            }
            break;
        case 0x83:
            stopRecording();
            break;
        case 0x43:
            return enterLive(MODE_LIVE) ? reply : Arrays.copyOf(reply, 16);
        case 0x44:
            mode = MODE_STORAGE;
            break;
        case 0xa1:
            return spiSettings(reply);
        default:
            break;
        }
        return reply;
    }

    /** Settings read: the five leading blocks (read word = count), a loop-read block a setting, the end. */
    private byte[] spiSettings(byte[] request) {
        synchronized (settings) {
            byte[] reply = new byte[16 * (6 + settings.size())];
            System.arraycopy(request, 0, reply, 0, Math.min(80, request.length));
            word(reply, 28, settings.size());
            int k = 80;
            for (Map.Entry<Integer, Integer> e : settings.entrySet()) {
                reply[k] = 0x40;
                word(reply, k + 12, e.getKey() << 16 | e.getValue());
                k += 16;
            }
            return reply;
        }
    }

    // ---- web server, port 80 ----

    private void serveHttp(HttpExchange exchange) throws IOException {
        if (!accessPoint.isJoined()) {
            return;
        }
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/ver.html")) {
            send(exchange, 200, "text/html", "CARD UPDATE: " + model + "\r\nFW version: " + wifiVersion + "\r\n");
        } else if (path.equals("/cgi-bin/USB")) {
            mode = MODE_STORAGE;
            send(exchange, 200, "text/html", "OK");
        } else if (path.equals("/uvc")) {
            boolean live = enterLive(MODE_LIVE);
            send(exchange, live ? 200 : 503, "text/html", live ? "OK" : "busy");
        } else if (path.equals("/live")) {
            stream(exchange);
        } else if (path.startsWith("/tmp/ftp/SDdisk/") && !path.contains("..")
                && new File(root, path).isFile()) {
            byte[] body = Files.readAllBytes(new File(root, path).toPath());
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".jpg") ? "image/jpeg" : path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            send(exchange, 404, "text/html", "not found");
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** The live view: JPEG frames as multipart/x-mixed-replace, about ten a second, while live. */
    private void stream(HttpExchange exchange) throws IOException {
        if (!isLive()) {
            send(exchange, 503, "text/html", "not live");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            for (int n = 0; running && isLive() && accessPoint.isJoined(); n++) {
                byte[] jpeg = frame(n, 320, 240);
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the viewer went away
        }
    }

    // ---- FTP, port 21 ----

    private FtpServer startFtp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(host);
        listener.setPort(21);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(host);
        data.setPassiveExternalAddress(host);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("root");
        user.setPassword("root");
        user.setHomeDirectory(root.getPath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        userManager.save(user);
        factory.setUserManager(userManager);
        factory.getFtplets().put("wifi", new DefaultFtplet() {
            @Override
            public FtpletResult onConnect(FtpSession session) {
                return accessPoint.isJoined() ? FtpletResult.DEFAULT : FtpletResult.DISCONNECT;
            }
        });
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }
}
