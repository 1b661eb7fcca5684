/*
 * Compares the phone's current SSID with the saved WiFiConst.ssid on every broadcast it receives,
 * stores the result as a 1/0 flag, and always sends wifiChange afterwards, even when the flag did
 * not change.
 */
package com.raltania.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * On each connectivity change: WiFiConst.isConnectionWifi is 1 while the phone is on the camera's
 * access point, else 0; then "wifiChange" tells the camera screens.
 */
public class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String ssid = new WifiUtil(context).getSSID();
        // An empty or null saved SSID gives 0 before equals is ever tried.
        WiFiConst.isConnectionWifi = !TextUtils.isEmpty(WiFiConst.ssid) && WiFiConst.ssid.equals(ssid) ? 1 : 0;
        context.sendBroadcast(new Intent("wifiChange"));
    }
}
