/*
 * Wraps a scanned BluetoothDevice with a selection flag that the list screen reads and sets.
 */
package com.raltania.bluetooth;

import android.bluetooth.BluetoothDevice;

/** One camera found by a scan; checked is 1 while it is picked in the list. */
public class DeviceRecord {
    public BluetoothDevice device;
    /**
     * 0 until setChecked is called.
     */
    private int checked;

    public DeviceRecord(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }
}
