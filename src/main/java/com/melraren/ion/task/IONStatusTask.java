/*
 * A timer task that reads the camera's battery level into the shared cache. For some versions it
 * also reads the recording state. It picks native WiFiJNI calls or IonUtil queries by ION.version
 * and ION.hostFlag. It compares the cached level before and after the read and sets
 * ION.updateBattery when the level changed. Any exception is logged and leaves the flag unchanged.
 */
package com.melraren.ion.task;

import android.util.Log;

import com.action.wifi.WiFiJNI;
import com.melraren.ion.utils.Const;
import com.melraren.ion.utils.ION;
import com.melraren.ion.utils.IonUtil;
import com.melraren.utils.CacheDataUtils;

import java.util.TimerTask;

public class IONStatusTask extends TimerTask {

    @Override
    public void run() {
        fetchBattery();

    }

    /**
     * Fetch the battery level (and record state where available) from the camera
     * and flag whether it changed.
     */
    public void fetchBattery() {
        try {
            IonUtil util = new IonUtil();
            int batteryBefore = CacheDataUtils.battery;
            if (ION.version == 15) {
                    WiFiJNI jni = new WiFiJNI();
                    if (jni.getBatteryStatus() >= 0) {
                        int battery = (int) jni.getHostInfo()[0];
                        // Version 15 maps the raw level to coarse steps: above 70 gives 5, 21 to
                        // 70 gives 4, 11 to 20 gives 2, and 10 or less gives 0; for example, a raw
                        // 45 becomes 4.
                        if (battery > 70) {
                            CacheDataUtils.battery = 5;
                        } else if (battery > 20 && battery <= 70) {
                            CacheDataUtils.battery = 4;
                        } else if (battery > 10 && battery <= 20) {
                            CacheDataUtils.battery = 2;
                        } else if (battery <= 10) {
                            CacheDataUtils.battery = 0;
                        }
                        // Index 1 of the host info array holds the recording state; index 0 holds
                        // the level.
                        Const.recordState = (int) jni.getHostInfo()[1];
                    }
            } else {
                if (ION.version > 9) {
                    if(ION.hostFlag>0){
                        WiFiJNI jni = new WiFiJNI();
                        if (jni.getBatteryStatus() >= 0) {
                            // Other versions above 9 with a positive hostFlag store the raw level
                            // without the step mapping.
                            CacheDataUtils.battery = (int) jni.getHostInfo()[0];
                            Const.recordState = (int) jni.getHostInfo()[1];
                        }
                    }else
                    util.getBatterySPI();
                } else if (ION.version == 9) {

                    util.getBatterySPI();
                } else {
                    util.getBattery();
                }
            }

            // If the read left the cache untouched, for example when getBatteryStatus is negative,
            // this reports no change.
            if(batteryBefore==CacheDataUtils.battery){
                ION.updateBattery = false;
            }else{
                ION.updateBattery = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("battery", "");
        }
    }
}
