/*
 * Static holder for the camera's network credentials and the result of the last join.
 */
package com.raltania.wifi;

/** The camera's access point that the app joins, and whether the phone is on it (1) or not (0). */
public class WiFiConst {
    public static String ssid = "";
    public static String pwd = "";
    public static int isConnectionWifi = 0;

    /** An SSID as WifiManager gives it, without its quotes; "" for none. */
    public static String getSSIDtoString(String ssid) {
        if (ssid == null) {
            return "";
        }
        // The length check keeps a lone quote character from being cut to a negative range; for
        // example, "\"Cam\"" gives Cam, and an unquoted name is returned unchanged.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
