/*
 * Logs every action it receives, and only ACTION_MEDIA_MOUNTED goes on to Keys.init.
 */
package com.melraren.snapcam.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melraren.utils.Keys;

/** Makes the app's folders again when storage is mounted. */
public class SdCardReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("SdCardReceiver", intent.getAction());
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
            Keys.init();
        }
    }
}
