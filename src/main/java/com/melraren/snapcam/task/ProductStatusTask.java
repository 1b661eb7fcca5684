/*
 * Each run sends two requests over the given gatt and writes the answers into static
 * CacheDataUtils fields. The requests fail separately, so a bad battery reply still lets storage
 * be read.
 */
package com.melraren.snapcam.task;

import com.melraren.utils.CacheDataUtils;
import com.raltania.bluetooth.BleGatt;
import com.raltania.bluetooth.SendUtils;

import org.json.JSONObject;

import java.util.TimerTask;

/**
 * Reads the Snap camera's battery (command 27) and storage (command 24) into CacheDataUtils,
 * as the handshake in SettingPortraitActivity does.
 */
public class ProductStatusTask extends TimerTask {
    private final BleGatt gatt;

    public ProductStatusTask(BleGatt gatt) {
        this.gatt = gatt;
    }

    @Override
    public void run() {
        try {
            JSONObject battery = new JSONObject(SendUtils.sendMessage(27, null, 10000, true, gatt));
            CacheDataUtils.battery = battery.getInt("battery");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String storage = SendUtils.sendMessage(24, null, 10000, true, gatt);
        try {
            JSONObject json = new JSONObject(storage);
            // Both values arrive as hex text: total "3A98" and free "1D4C" give 15000 and 7500, so
            // useStorage becomes 3750 and storage 50 percent.
            int total = Integer.parseInt(json.getString("total"), 16);
            int free = Integer.parseInt(json.getString("free"), 16);
            CacheDataUtils.useStorage = (total - free) / 2;
            CacheDataUtils.storage = free * 100 / total;
        } catch (Exception e) {
            // A reply containing "No Card" sets storage to -1. Any failure, including a zero
            // total, marks useStorage -1, while other failures leave storage unchanged.
            if (storage != null && storage.contains("No Card")) {
                CacheDataUtils.storage = -1;
            }
            CacheDataUtils.useStorage = -1;
            e.printStackTrace();
        }
    }
}
