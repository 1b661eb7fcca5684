/*
 * Keeps the camera's connection, firmware and card-listing state in static fields that any screen
 * reads and writes directly; several of the defaults come from Const.
 */
package com.melraren.ion.utils;

/** What the app knows of the connected ION camera. */
public class ION {
	/** Firmware level from the 0x41 reply: -1 failed, 0 none yet, 9 SPI, above 9 newer, 15 ION3. */
	public static int version = 0;
	/** Second byte of the 0x41 reply; above 0 the camera is driven through WiFiJNI. */
	public static int hostFlag = 0;
	public static String versionNumber = "";
	public static boolean isConnectionIONCamera = false;
	public static boolean isConnectionWifi = false;
	public static boolean updateBattery = false;
	public static int BatteryThreadState = Const.BATTERYTHREAD_DEFAULT;
	public static int isSynandInited = Const.SYNANDINITED_DEFAULT;
	public static int isCarSynandInited = Const.SYNANDINITED_DEFAULT;
	/** 1 the card has files, 2 it has none, 0 not listed yet. */
	public static int isHasImage = 0;
	public static int displayStart = 0;
	public static String wifiChangeTo = Const.WIFI_DEFAULT;
	public static boolean stop = false;

	/** Forgets the last card listing before a new one. */
	public static void initData() {
		// Only the listing fields are reset; the connection and version state stay as they are.
		isHasImage = 0;
		displayStart = 0;
	}
}
