/*
 * Also holds the cache folder paths, which stay null until init has run once.
 */
package com.melraren.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Cache keys, preference file names and device type codes. CacheDataUtils keeps its Reservoir
 * entries and preference files under these names.
 */
public class Keys {
	public static final String PRODUCTNAME = "SnapCam";
	public static final String CONNECTED = "Connected";
	public static final String LASTCONNECTED = "LastConnected";
	public static final String PRODUCTINFO = "productInfo";
	/**
	 * Values stored in IONType.type; DeviceAdapter gives 1 and 2 their own icons and labels and
	 * uses 0 for its placeholder entry.
	 */
	public static final int snapType = 1;
	public static final int ap1Type = 2;
	public static final int ap3Type = 3;
	public static final int fourkType = 4;
	public static final String AP1INFO = "ap1Info";
	public static final String AP3INFO = "ap3Info";
	public static final String ION4K="ION4K";
	public static String FileBase;
	public static String FileFirstCache;
	public static String FileSecondCache;
	public static String FileSourceCACHE;
	public static final String cacheDir = "SNAP";

	/** The Snap camera's address: system property "snap.camera.host", else the camera's own. */
	public static String snapHost() {
		return System.getProperty("snap.camera.host", "192.168.2.103");
	}
	
	/**
	 * Builds the SNAP folder under external storage and its source, first and second subfolders.
	 * Each folder is created with mkdirs only when missing, and its path is stored in the matching
	 * static field. A repeat call reassigns the same paths.
	 */
	public static void init(){
		String base = Environment.getExternalStorageDirectory().toString();
		base = base + "/" + cacheDir;
		Log.d("storage filedirectory", base);
		File newDirectory = new File(base);
		if (!newDirectory.exists()) {
			newDirectory.mkdirs();
		}
		FileBase=base;
		
		FileSourceCACHE = base + "/source";
		newDirectory = new File(FileSourceCACHE);
		if (!newDirectory.exists()) {
			newDirectory.mkdirs();
		}

		FileFirstCache = base + "/first";
		newDirectory = new File(FileFirstCache);
		if (!newDirectory.exists()) {
			newDirectory.mkdirs();
		}

		FileSecondCache = base + "/second";
		newDirectory =new File(FileSecondCache);
		if (!newDirectory.exists()) {
			newDirectory.mkdirs();
		}
	}
	
}
