/*
 * Holds a Wi-Fi status flag together with the request it answers; runCallbacks sets the flag to
 * false before calling back.
 */
package com.melraren.snapcam;

public class DialogResponse {

    private boolean wifiStatus;
    private final DialogRequest request;

    DialogResponse(DialogRequest request) {
        this.request = request;
    }

    public boolean getWifiStatus() {
        return wifiStatus;
    }

    public void setWifiStatus(boolean wifiStatus) {
        this.wifiStatus = wifiStatus;
    }

    public DialogRequest getRequest() {
        return request;
    }

}
