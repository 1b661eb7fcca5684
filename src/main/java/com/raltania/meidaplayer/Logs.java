/*
 * Writes msg at info level with an empty tag; a null msg is logged as null.
 */
package com.raltania.meidaplayer;

import android.util.Log;

public class Logs {

    public static void log(String msg) {
        Log.i("", "" + msg);
    }

}
