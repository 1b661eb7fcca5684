/*
 * Stand-in for a Snap camera, the Bluetooth LE action camera (a device, not app code), on
 * Robolectric's Bluetooth shadows. It shows up in the phone's LE scans with its name and MAC,
 * answers a GATT connection with one service (a write characteristic, and a notify characteristic
 * with its 0x2902 descriptor), reads the frames the app writes with SendUtils (0xFF, the JSON's
 * length in hex, {"Type":n,...}, the check nibble; chunks of up to 20 bytes), acts on them and
 * notifies its reply in the same framing. It keeps its state: version, WiFi mode, record and
 * time-lapse status, resolutions, time-lapse interval, clock, battery, card space, WiFi name and
 * password, access point on/off, and the files on its card (a folder on disk, DCIM/100SNAPC).
 */
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class SnapCamera {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The clock format of command 15 ("time"). */
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final int IDLE = 0, TIME_LAPSE = 1, RECORDING = 2;

    public final String name;
    public final String mac;
    public final File card;
    public volatile String version = "V1.0.00.040 20170601";
    public volatile String videoMode = "1080P";
    public volatile String photoMode = "5MP";
    public volatile String rotation = "Off";
    public volatile int interval = 5;
    /** The battery level as the app reads it: 0 (empty) to 5 (full). */
    public volatile int battery = 4;
    public volatile int status = IDLE;
    public volatile boolean apOn;
    public volatile String ssid;
    public volatile String pwd = "1234567890";
    public volatile long totalMb = 15193;
    private volatile long clockOffset;
    private long recordStart;
    private ScheduledFuture<?> lapse;
    private int fileNo;

    private final ScheduledExecutorService cpu = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SnapCamera");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private volatile Link link;

    /** A camera named name ("Snap" and the MAC's last four hex digits on a real one), its card in card. */
    public SnapCamera(String name, String mac, File card) {
        this.name = name;
        this.mac = mac;
        this.card = card;
        this.ssid = name;
        folder().mkdirs();
        fileNo = folder().list().length;
    }

    /** The card's folder that photos and recordings go to. */
    public File folder() {
        return new File(card, "DCIM/100SNAPC");
    }

    /** Its time now (the phone sets it with command 15). */
    public long clock() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Starts advertising: the adapter knows its device, and the phone's LE scans (running or later) see it. */
    public BluetoothDevice appear() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09}, 0, 5);
        adv.write(nameBytes, 0, nameBytes.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    /** The camera drops the link (out of range, switched off); the phone may connect again. */
    public void drop() {
        Link l = link;
        if (l != null) {
            ((ShadowBluetoothGatt) Shadow.extract(l.gatt)).notifyDisconnection(mac);
        }
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public boolean isConnected() {
        return link != null;
    }

    /** A GATT connection from the phone: offer the service, and answer the connection. */
    private void accept(BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Link(gatt, notify, shadow.getGattCallback()));
        cpu.schedule(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(mac);
            }
        }, 50, TimeUnit.MILLISECONDS);
    }

    /** Bytes written to the write characteristic: a whole frame is handled on the camera's own thread. */
    private void received(byte[] chunk) {
        String json;
        synchronized (rx) {
            if (rx.size() == 0 && (chunk.length == 0 || chunk[0] != (byte) 0xff)) {
                return;
            }
            rx.write(chunk, 0, chunk.length);
            byte[] b = rx.toByteArray();
            int open = 1;
            while (open < b.length && b[open] != '{') {
                open++;
            }
            if (open == b.length) {
                return;
            }
            int end;
            try {
                end = open + Integer.parseInt(new String(b, 1, open - 1, StandardCharsets.US_ASCII), 16);
            } catch (NumberFormatException e) {
                rx.reset();
                return;
            }
            if (b.length <= end) {
                return;
            }
            rx.reset();
            json = new String(b, open, end - open, StandardCharsets.US_ASCII);
            if (!checkNibble(json).equals(String.valueOf((char) b[end]))) {
                return;
            }
        }
        final String request = json;
        cpu.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    reply(answer(new JSONObject(request)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 20, TimeUnit.MILLISECONDS);
    }

    /** Acts on one command and returns its reply. */
    private JSONObject answer(JSONObject in) throws Exception {
        JSONObject out = new JSONObject();
        int ret = 1;
        switch (in.getInt("Type")) {
            case 1:
                ret = set(in.optString("AutoRotation")) ? 1 : 0;
                rotation = ret == 1 ? in.getString("AutoRotation") : rotation;
                break;
            case 4:
                ret = set(in.optString("VideoMode")) ? 1 : 0;
                videoMode = ret == 1 ? in.getString("VideoMode") : videoMode;
                break;
            case 5:
                ret = in.optString("PhotoMode").matches("[0-9.]+MP") ? 1 : 0;
                photoMode = ret == 1 ? in.getString("PhotoMode") : photoMode;
                break;
            case 11:
                ret = in.optString("second").matches("[1-9][0-9]*") ? 1 : 0;
                interval = ret == 1 ? Integer.parseInt(in.getString("second")) : interval;
                break;
            case 6:
            case 9:
                if (status != IDLE) {
                    ret = 0;
                    break;
                }
                status = RECORDING;
                recordStart = clock();
                break;
            case 7:
                if (status == RECORDING) {
                    recording(clock() - recordStart);
                    status = IDLE;
                }
                break;
            case 14:
                if (status != IDLE) {
                    ret = 0;
                    break;
                }
                photo();
                break;
            case 12:
                if (status != IDLE) {
                    ret = 0;
                    break;
                }
                status = TIME_LAPSE;
                lapse = cpu.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            photo();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, 0, interval, TimeUnit.SECONDS);
                break;
            case 13:
                if (status == TIME_LAPSE) {
                    lapse.cancel(false);
                    status = IDLE;
                }
                break;
            case 15:
                try {
                    clockOffset = new SimpleDateFormat(TIME_FORMAT).parse(in.getString("time")).getTime() - System.currentTimeMillis();
                } catch (Exception e) {
                    ret = 0;
                }
                break;
            case 18:
                return out.put("ssid", ssid).put("pwd", pwd);
            case 22:
                apOn = true;
                SnapLive.apOn(this);
                break;
            case 24:
                long used = 0;
                for (File f : folder().listFiles()) {
                    used += f.length();
                }
                long free = totalMb - (used + (1 << 20) - 1) / (1 << 20);
                return out.put("total", Long.toHexString(totalMb)).put("free", Long.toHexString(free));
            case 25:
                return out.put("ver", version);
            case 27:
                return out.put("battery", battery);
            case 28:
                return out.put("mode", apOn ? "2" : "0").put("status", String.valueOf(status));
            default:
                ret = 0;
        }
        return out.put("ret", ret);
    }

    private static boolean set(String value) {
        return value.length() > 0;
    }

    /** Notifies the reply, framed as SendUtils.check expects, in chunks of 20 bytes. */
    private void reply(JSONObject json) {
        Link l = link;
        if (l == null || !l.notifying) {
            return;
        }
        String text = json.toString();
        byte[] ascii = (Integer.toHexString(text.length()) + text + checkNibble(text)).getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[ascii.length + 1];
        frame[0] = (byte) 0xff;
        System.arraycopy(ascii, 0, frame, 1, ascii.length);
        for (int i = 0; i < frame.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(i + 20, frame.length));
            l.notify.setValue(chunk);
            l.app.onCharacteristicChanged(l.gatt, l.notify, chunk);
        }
    }

    private static String checkNibble(String json) {
        int sum = 0;
        for (byte b : json.getBytes()) {
            sum += b;
        }
        return Integer.toHexString(sum & 0xf);
    }

    /** A photo at the current resolution ("2MP": two million pixels, 4:3) on the card. */
    public synchronized void photo() throws IOException {
        double pixels = Double.parseDouble(photoMode.replaceAll("[^0-9.]", "")) * 1e6;
        int width = (int) Math.sqrt(pixels * 4 / 3);
        BufferedImage image = new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.getHSBColor((fileNo % 12) / 12f, 0.5f, 0.9f));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        File file = new File(folder(), String.format("IMG_%04d.JPG", ++fileNo));
        ImageIO.write(image, "jpg", file);
        file.setLastModified(clock());
    }

    /** A finished recording on the card: its frames as JPEGs back to back (MJPEG, 25 a second). */
    public synchronized void recording(long millis) throws IOException {
        // The name ends in .MP4, but the file holds bare JPEG frames back to back, not an MP4
        // container. Only a reader of such frames, such as ShadowBaseMediaPlayer, can play it.
        File file = new File(folder(), String.format("VID_%04d.MP4", ++fileNo));
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (long t = 0; t < Math.max(millis, 40); t += 40) {
                BufferedImage frame = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = frame.getGraphics();
                g.setColor(Color.getHSBColor((t % 4000) / 4000f, 0.5f, 0.9f));
                g.fillRect(0, 0, frame.getWidth(), frame.getHeight());
                g.dispose();
                ImageIO.write(frame, "jpg", out);
            }
        }
        file.setLastModified(clock());
    }

    /** The phone's GATT callback, seen by the camera on its way: writes, notification switch, link state. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCharacteristic notify;
        final BluetoothGattCallback app;
        volatile boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCharacteristic notify, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.notify = notify;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            ShadowBluetoothGatt shadow = Shadow.extract(g);
            boolean up = newState == BluetoothGatt.STATE_CONNECTED;
            // writes on a dropped link fail without an answer
            shadow.setWriteCharacteristicResult(up ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_FAILURE);
            if (!up) {
                notifying = false;
            }
            link = up ? this : (link == this ? null : link);
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (WRITE.equals(c.getUuid())) {
                received(c.getValue().clone());
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid())) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            app.onReliableWriteCompleted(g, status);
        }
    }
}
