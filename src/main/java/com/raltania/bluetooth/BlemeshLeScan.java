/*
 * Keeps a de-duplicated list of every Bluetooth LE device seen during one scan. The scanner's
 * callback hands each result to add, which compares MAC addresses so a device that advertises
 * again is stored once. startScan empties both lists before a new scan. stopScan gives the scanner
 * up, so the next startScan takes a fresh one from the adapter.
 */
package com.raltania.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.ArrayList;

/**
 * Bluetooth LE scan for cameras: one record a MAC address, devices and addresses in step. Nothing
 * in the app tells the product types apart by what they advertise, so every device found is kept.
 */
@SuppressLint({"MissingPermission", "NewApi"})
public class BlemeshLeScan {
    // Read by callers; index i of devices always matches index i of addresses, because add appends
    // to both together.
    public ArrayList<DeviceRecord> devices = new ArrayList<DeviceRecord>();
    // Used only for the duplicate check in add, which is a linear contains over this list.
    public ArrayList<String> addresses = new ArrayList<String>();
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;

    // The same callback object must go to both startScan and stopScan, because the scanner stops a
    // scan by matching its callback.
    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            add(result.getDevice());
        }
    };

    // Only the adapter is kept; the context and productType are not used by the scan.
    public void init(Context context, BluetoothAdapter adapter, int productType) {
        this.adapter = adapter;
    }

    public void startScan() {
        // Results of an earlier scan are dropped, so the lists show only devices found since this
        // call.
        devices.clear();
        addresses.clear();
        // getBluetoothLeScanner returns null while Bluetooth is off; in that case no scan starts
        // and the lists stay empty.
        scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(callback);
        }
    }

    public void stopScan() {
        if (scanner != null) {
            scanner.stopScan(callback);
            // Clearing the field makes a second stopScan, or a stopScan before any start, do
            // nothing.
            scanner = null;
        }
    }

    // Synchronized so that the check and the two appends happen as one step when results arrive
    // close together.
    private synchronized void add(BluetoothDevice device) {
        if (!addresses.contains(device.getAddress())) {
            addresses.add(device.getAddress());
            devices.add(new DeviceRecord(device));
        }
    }
}
