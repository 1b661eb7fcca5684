/*
 * Only logs the action of each broadcast it receives; it changes no state and starts nothing.
 */
package com.melraren.snapcam.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Notes in the log when the screen goes off; the app keeps its connections. */
public class ScreenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ScreenReceiver", intent.getAction());
    }
}
