/*
 * Keeps the app's single GATT connection and reports its state by broadcasts. connect opens a
 * link, and onConnectionStateChange then starts service discovery. onServicesDiscovered picks the
 * characteristics and turns notifications on, and ready finally marks the link connected. Any
 * failure along the way closes the gatt and sends "pairBleFailed". init must run before connect,
 * because connectGatt and every broadcast use the stored context.
 */
package com.raltania.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.UUID;

/**
 * The GATT client of the Snap camera. No UUID is known, so after service discovery the first
 * writable characteristic carries the SendUtils chunks and the first notifying one brings the
 * camera's answers, which are appended to SendUtils.responseValue.
 */
@SuppressLint("MissingPermission")
public class BleGatt {
    public static final String ACTION_GATT_CONNECTED = "com.heilo.app.blemesh.action.GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.heilo.app.blemesh.action.GATT_DISCONNECTED";
    public static final String ACTION_GATT_SEND_STATUS = "com.heilo.app.blemesh.action.GATT_SEND_STATUS";
    public static final String EXTRA_STATUS = "com.heilo.app.blemesh.extra.STATUS";
    /**
     * The descriptor written with ENABLE_NOTIFICATION_VALUE so the peripheral starts sending
     * notifications.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Created by the first getInstance call. Because getInstance is synchronized, two threads
     * cannot create two instances.
     */
    private static BleGatt instance;

    /**
     * The application context, so the singleton never holds on to an Activity.
     */
    private Context context;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * connecting is true from connect until ready or fail, and connected is true from ready until
     * a drop or disconnect. Both are read and written on GATT callback threads and on callers'
     * threads.
     */
    private volatile boolean connecting;
    private volatile boolean connected;
    /**
     * Only stored and read back. This class never acts on it.
     */
    private volatile boolean work;

    public static synchronized BleGatt getInstance() {
        if (instance == null) {
            instance = new BleGatt();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void connect(BluetoothDevice device) {
        BluetoothGatt old = mGatt;
        // The flags and mGatt are reset before the old link closes, so getmGatt returns null from
        // here until the new link is ready.
        mGatt = null;
        connected = false;
        connecting = true;
        if (old != null) {
            old.close();
        }
        BluetoothGatt gatt;
        // The transport argument exists from API 23, and TRANSPORT_LE asks for a low-energy link
        // to a dual-mode device.
        if (Build.VERSION.SDK_INT >= 23) {
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, false, callback);
        }
        // connectGatt returns null when it cannot start, and that is reported like any other
        // failure.
        if (gatt == null) {
            fail(null);
        } else if (connecting || connected) {
            mGatt = gatt;
        }
    }

    public void disconnect() {
        BluetoothGatt gatt = mGatt;
        // Read before the flags are reset, so the disconnected broadcast goes out only if a link
        // had been ready.
        boolean wasConnected = connected;
        mGatt = null;
        connected = false;
        connecting = false;
        if (gatt != null) {
            // Any later state callback finds both flags false and does nothing, so the broadcast
            // below is the only report of this disconnect.
            gatt.disconnect();
            gatt.close();
        }
        if (wasConnected) {
            broadcast(new Intent(ACTION_GATT_DISCONNECTED));
        }
    }

    /** The connection to the camera, or null while none is ready. */
    public BluetoothGatt getmGatt() {
        // mGatt is set during discovery, before the link is ready, so connected is checked as
        // well.
        return connected ? mGatt : null;
    }

    public boolean isWork() {
        return work;
    }

    public void setWork(boolean work) {
        this.work = work;
    }

    /** Writes one chunk of at most 20 bytes; onCharacteristicWrite reports it done. */
    public void send(byte[] data) {
        BluetoothGatt gatt = mGatt;
        // Before discovery or after a disconnect, the chunk is dropped, no onCharacteristicWrite
        // follows, and SendUtils.bleResponse stays as it was.
        if (gatt == null || writeCharacteristic == null) {
            return;
        }
        writeCharacteristic.setValue(data);
        // Android runs one GATT operation at a time, so each chunk waits for onCharacteristicWrite
        // before the next is sent.
        gatt.writeCharacteristic(writeCharacteristic);
    }

    /**
     * gatt is null when connectGatt returned nothing to close.
     */
    private void fail(BluetoothGatt gatt) {
        connecting = false;
        mGatt = null;
        if (gatt != null) {
            gatt.close();
        }
        broadcast(new Intent("pairBleFailed"));
    }

    private void ready(BluetoothGatt gatt) {
        // Reached once the notify descriptor is written, or straight after discovery when there is
        // no such descriptor or its write cannot start.
        mGatt = gatt;
        connecting = false;
        connected = true;
        broadcast(new Intent(ACTION_GATT_CONNECTED));
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
    }

    private void received(byte[] value) {
        StringBuilder response = SendUtils.responseValue;
        // A null responseValue means nothing is waiting for an answer, so the bytes are dropped.
        if (response != null && value != null) {
            // decoded as SendUtils.check encodes, so the 0xFF head compares equal
            response.append(new String(value));
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any status other than success counts as a drop or a failed attempt, even with
            // STATE_CONNECTED.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // Stored now, but getmGatt keeps returning null until ready sets connected.
                mGatt = gatt;
                // false means discovery could not start, so no onServicesDiscovered would follow.
                if (!gatt.discoverServices()) {
                    fail(gatt);
                }
            } else if (connected) {
                connected = false;
                mGatt = null;
                gatt.close();
                broadcast(new Intent(ACTION_GATT_DISCONNECTED));
            } else if (connecting) {
                fail(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Reset first, so characteristics found on an earlier device are never reused.
            writeCharacteristic = null;
            notifyCharacteristic = null;
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int properties = c.getProperties();
                    // Services are searched in discovery order and the first match of each kind
                    // wins, so one characteristic may serve as both.
                    if (writeCharacteristic == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writeCharacteristic = c;
                    }
                    if (notifyCharacteristic == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notifyCharacteristic = c;
                    }
                }
            }
            // status is checked after the search, so a failed discovery fails even if
            // characteristics were found.
            if (status != BluetoothGatt.GATT_SUCCESS || writeCharacteristic == null || notifyCharacteristic == null) {
                fail(gatt);
                return;
            }
            // This only enables delivery on the phone. The descriptor write below asks the
            // peripheral to send.
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(descriptor)) {
                    return; // ready once onDescriptorWrite comes
                }
            }
            // Without the descriptor, or when its write cannot start, the link is used with
            // nothing confirming that notifications are on.
            ready(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the first descriptor write after discovery completes the connect. Later ones
            // find connecting false and do nothing.
            if (connecting) {
                ready(gatt);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Set after every write, whatever its status. The status itself travels in
            // EXTRA_STATUS.
            SendUtils.bleResponse = true;
            broadcast(new Intent(ACTION_GATT_SEND_STATUS).putExtra(EXTRA_STATUS, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            received(characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            received(value);
        }
    };
}
