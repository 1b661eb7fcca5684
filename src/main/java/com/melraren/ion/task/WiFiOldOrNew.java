/*
 * Loads camera settings, battery and host details into the shared Dashboard, CacheDataUtils and
 * Const fields, with one static method per protocol generation. getInfoWithV10 uses native WiFiJNI
 * calls. getInfoWithV9 and getInfoWithV8 go through IonUtil's SPI and older queries. Callers
 * choose the method from ION.version.
 */
package com.melraren.ion.task;

import com.action.wifi.WiFiJNI;
import com.melraren.ion.utils.Const;
import com.melraren.ion.utils.ION;
import com.melraren.ion.utils.IonUtil;
import com.melraren.utils.CacheDataUtils;

public class WiFiOldOrNew {

    public static void getInfoWithV10() {
        WiFiJNI jni = new WiFiJNI();
        if (ION.version == 15) {
            jni.getION3SupportSettings(Dashboard.supportSettingInfo);
            jni.getION3GetSettings(Dashboard.settingInfo);
            if (jni.getBatteryStatus() >= 0) {
                int battery = (int) jni.getHostInfo()[0];
                // This uses the same step mapping as IONStatusTask; for example, a raw 15 becomes
                // 2.
                if (battery > 70) {
                    CacheDataUtils.battery = 5;
                } else if (battery > 20 && battery <= 70) {
                    CacheDataUtils.battery = 4;
                } else if (battery > 10 && battery <= 20) {
                    CacheDataUtils.battery = 2;
                } else if (battery <= 10) {
                    CacheDataUtils.battery = 0;
                }
                Const.recordState = (int) jni.getHostInfo()[1];
            }
        } else {
            jni.getActionSupportSettings(Dashboard.supportSettingInfo);
            jni.getActionGetSettings(Dashboard.settingInfo);
            if (jni.getActionIntMode() == 3) {
                jni.openUSB();
            }
        }
        // Both branches read the host name and version, and the name overwrites Const.batteryName,
        // which getInfoWithV9 checks.
        Const.batteryName = jni.getActionHostName();
        Const.hostVersion = jni.getActionHostVersion();
    }

    public static void getInfoWithV9() {
        IonUtil util = new IonUtil();
        util.cameraSettingsInfoSPI();
        util.getBatterySPI();
        // The Wi-Fi version is queried only while the name is still the default placeholder or
        // empty.
        if (Const.batteryName.equals(Const.BATTERYNAMEDEFAULT) || Const.batteryName.equals("")) {
            util.getWifiVersion();
        }
    }

    public static void getInfoWithV8() {
        //provide All Data with V8
        IonUtil util = new IonUtil();
        util.getWifiVersion();
        util.cameraSettingsInfo();
        util.getBattery();

    }

}
