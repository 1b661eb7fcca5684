/*
 * Keeps one logcat process at a time that writes the log to a file under Keys.FileBase. start
 * launches it unless one is already running, and stop kills it so that a later start can launch a
 * new one.
 */
package com.raltania.utils;

import android.content.Context;
import android.util.Log;

import com.melraren.utils.Keys;

import java.io.File;
import java.io.IOException;

/**
 * Copies the app's log into SNAP/log/logcat.txt between start() and stop(), through the device's
 * logcat tool. Where there is no logcat, start() logs that and does nothing more.
 */
public class LogcatHelper {
    private static LogcatHelper instance;
    private Process process;

    /**
     * Creates the single shared instance on first call; the context is not kept.
     */
    public static synchronized LogcatHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogcatHelper();
        }
        return instance;
    }

    public synchronized void start() {
        if (process != null) {
            // A second start while logcat runs does nothing, so the file has one writer.
            return;
        }
        File dir = new File(Keys.FileBase, "log");
        dir.mkdirs();
        try {
            // With -f, logcat itself writes the file and keeps running until stop destroys it.
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-f",
                    new File(dir, "logcat.txt").getPath()});
        } catch (IOException e) {
            Log.w("LogcatHelper", "no logcat: " + e.getMessage());
        }
    }

    public synchronized void stop() {
        if (process != null) {
            process.destroy();
            // Clearing the field lets a later start launch logcat again.
            process = null;
        }
    }
}
