/*
 * Joins the camera's network on a background thread, saves the result in
 * WiFiConst.isConnectionWifi, and reports it to the listener from onPostExecute. A true result
 * calls onCameraConnectComplete; a false result calls onError.
 */
package com.raltania.wifi;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

/**
 * Joins the camera's access point WiFiConst.ssid with WiFiConst.pwd, then tells the listener on
 * the main thread. The kind the three-argument callers pass is not told apart here.
 */
public class CameraWifiConnectionTask extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final WifiConnectListener listener;

    public CameraWifiConnectionTask(Context context, WifiConnectListener listener) {
        // The application context is kept rather than the caller's, so the task does not hold a
        // screen that may close while it runs.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public CameraWifiConnectionTask(Context context, WifiConnectListener listener, int type) {
        this(context, listener);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        String ssid = WiFiConst.ssid;
        // An empty SSID fails at once without trying to connect.
        boolean joined = !TextUtils.isEmpty(ssid)
                && new WifiUtil(context).connectWifi(context, ssid, WiFiConst.pwd);
        // Stored as 1 or 0 for other code to read after the task ends.
        WiFiConst.isConnectionWifi = joined ? 1 : 0;
        return joined;
    }

    @Override
    protected void onPostExecute(Boolean joined) {
        if (joined) {
            listener.onCameraConnectComplete();
        } else {
            listener.onError();
        }
    }
}
