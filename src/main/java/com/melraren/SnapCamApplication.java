/*
 * Process-wide Application object that keeps a static reference to itself, initialises Keys,
 * starts LogcatHelper capture and registers screen-off, SD card and connectivity receivers at
 * runtime during onCreate. stopApplication undoes the receivers and log capture, then ends the
 * process. getInstance lets other code reach this object and its start and stop methods.
 */
package com.melraren;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.melraren.snapcam.broadcastReceiver.ScreenReceiver;
import com.melraren.snapcam.broadcastReceiver.SdCardReceiver;
import com.melraren.utils.Keys;
import com.raltania.utils.LogcatHelper;
import com.raltania.wifi.WifiReceiver;

public class SnapCamApplication extends Application {
    /**
     * Null until onCreate runs, so getInstance returns null before the application is created.
     */
    private static SnapCamApplication mInstance = null;
    private ScreenReceiver screenReceiver;
    private SdCardReceiver sdcardReceiver;
    private WifiReceiver wifiReceiver;
    private static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Keys.init();
        LogcatHelper.getInstance(this).start();
        startReceiver();
    }
    public static SnapCamApplication getInstance(){
        return mInstance;
    }

    // register screen OFF receiver
    private void registerScreenTransReceiver() {
        screenReceiver = new ScreenReceiver();
        Log.e("MainActivity", "register ScreenReceiver " );
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Priority only affects delivery order of ordered broadcasts among receivers with matching
        // filters.
        iFilter.setPriority(999);
        registerReceiver(screenReceiver, iFilter);
    }

    // register network connectivity receiver
    private void registerWiFiTransReceiver() {
        wifiReceiver = new WifiReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(CONNECTIVITY_CHANGE_ACTION);
        iFilter.setPriority(1000);
        registerReceiver(wifiReceiver, iFilter);
    }

    // register SDCard mount/removal receiver
    private void registerSDCardReceiver() {
        sdcardReceiver = new SdCardReceiver();
        Log.e("MainActivity", "register registerSDCardReceiver " );
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // A filter with no data scheme matches only intents without data; media broadcasts carry a
        // file URI, so without this scheme none of the three actions would reach the receiver.
        iFilter.addDataScheme("file");
        iFilter.setPriority(999);
        registerReceiver(sdcardReceiver, iFilter);
    }

    public void stopApplication() {
        stopReceiver();
        // Exits the process after cleanup, so no code after a call to stopApplication runs.
        System.exit(0);
    }
    // unregister all receivers and stop log capture
    private void stopReceiver(){
        // Each field is cleared after unregistering, so a second call skips it instead of hitting
        // the IllegalArgumentException unregisterReceiver throws for a receiver not registered.
        if(screenReceiver!=null){
            this.unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        if(sdcardReceiver!=null){
            this.unregisterReceiver(sdcardReceiver);
            sdcardReceiver = null;
        }
        if(wifiReceiver!=null){
            this.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }

        LogcatHelper.getInstance(this).stop();
    }
    // Register various broadcast receivers
    public void startReceiver(){
        registerScreenTransReceiver();
        registerSDCardReceiver();
        registerWiFiTransReceiver();
    }

}
