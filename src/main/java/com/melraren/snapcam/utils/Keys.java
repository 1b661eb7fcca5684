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

    public static void init() {
        String filebase = Environment.getExternalStorageDirectory().toString();
        filebase = filebase + "/" + cacheDir;
        File file = new File(filebase);
        if (!file.exists()) {
            file.mkdirs();
        }
        FileBase = filebase;
        FileSourceCACHE = FileBase + "/source";
        File file1 = new File(FileSourceCACHE);
        if (!file1.exists()) {
            file1.mkdirs();
        }
        FileFirstCache = FileBase + "/first";
        File file2 = new File(FileFirstCache);
        if (!file2.exists()) {
            file2.mkdirs();
        }
        FileSecondCache = FileBase + "/second";
        File file3= new File(FileSecondCache);
        if (!file3.exists()) {
            file3.mkdirs();
        }
    }
}
