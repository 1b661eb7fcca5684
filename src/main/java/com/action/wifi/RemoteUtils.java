/*
 * Loads the native library remoteutils at class initialization and declares two private native
 * methods.
 */
package com.action.wifi;

public class RemoteUtils {

    static {
        System.loadLibrary("remoteutils");
    }

    private static native void fetchBattery();

    private static native void getVersion();

}
