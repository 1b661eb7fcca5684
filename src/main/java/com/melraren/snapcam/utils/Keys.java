/*
 * Holds shared constants and the storage paths that init fills. FileBase and the three cache paths
 * stay null until init runs, so it must be called before they are read.
 */
package com.melraren.snapcam.utils;

import android.os.Environment;

import java.io.File;

public class Keys {

    public static final String  PRODUCTNAME = "";

    public static final int snapType = 1;
    public static final int ap1Type = 2;

    public static final String cacheDir = "SNAP";
    public static final String LASTCONNECTED = "LastConnected";
    public static final String PRODUCTINFO = "productInfo";
    public static final String AP1INFO = "ap1Info";
    public static final String CONNECTED = "Connected";
    public static String FileBase;
    public static String FileSourceCACHE;
    public static String FileFirstCache;
    public static String FileSecondCache;

    /**
     * Builds SNAP under the external storage root, plus source, first and second inside it, making
     * any missing directory. With a root of /storage/emulated/0, FileSourceCACHE becomes
     * /storage/emulated/0/SNAP/source.
     */
    public static void init() {
        String filebase = Environment.getExternalStorageDirectory().toString();
        filebase = filebase + "/" + cacheDir;
        File baseDir = new File(filebase);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        FileBase = filebase;
        FileSourceCACHE = FileBase + "/source";
        File sourceDir = new File(FileSourceCACHE);
        if (!sourceDir.exists()) {
            sourceDir.mkdirs();
        }
        FileFirstCache = FileBase + "/first";
        File firstDir = new File(FileFirstCache);
        if (!firstDir.exists()) {
            firstDir.mkdirs();
        }
        FileSecondCache = FileBase + "/second";
        File secondDir= new File(FileSecondCache);
        if (!secondDir.exists()) {
            secondDir.mkdirs();
        }
    }
}
