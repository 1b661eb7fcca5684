/*
 * Static, app-wide store for camera setting values plus the label lists for each settings section.
 * The labels are filled once when the class loads; the int fields start at 0 and flag at false
 * until other code assigns them. WantSaveSetting compares its own five int values against the
 * matching fields here to decide whether anything changed.
 */
package com.melraren.ion.utils;

import java.util.ArrayList;

public class Setting {
	
	/**
	 * Nothing in this class adds to title, so it starts and stays empty here.
	 */
	public static ArrayList<String> title = new ArrayList<String>();
	public static ArrayList<String> photo_setting = new ArrayList<String>();
	public static ArrayList<String> video_setting = new ArrayList<String>();
	public static ArrayList<String> general_setting = new ArrayList<String>();

	
	
	
	public static int video_fhd_resolution;
	public static int video_hd_resolution;
	public static int general_tv_type;
	public static int auto_power_down;
	public static int auto_rotate;
	public static boolean flag;
	public static int other;
	public static int photo_mode;
	public static int photo_resolution;
	public static int language;
	public static int gsensor_sensitivity;
	public static int file_protection;
	public static int year;
	public static int month;
	public static int day;
	public static int hour;
	public static int min;
	public static int sec;
	public static int video_length;
	public static int version;

	static {

		// Each list's index order follows these add calls, e.g. photo_setting index 0 is
		// Resolution and index 1 is Mode.
		photo_setting.add("Resolution");
		photo_setting.add("Mode");

		video_setting.add("FHD Resolution");
		video_setting.add("HD Resolution");

		general_setting.add("TV Type");
		general_setting.add("Auto Power Off");
		general_setting.add("Auto Rotate");
		general_setting.add("Date & Time");

	}

}
