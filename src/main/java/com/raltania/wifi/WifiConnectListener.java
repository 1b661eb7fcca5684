/*
 * Gets the single result of one CameraWifiConnectionTask: exactly one of these methods is called.
 */
package com.raltania.wifi;

/** Told on the main thread whether CameraWifiConnectionTask joined the camera's access point. */
public interface WifiConnectListener {
    void onCameraConnectComplete();

    void onError();
}
