/*
 * Holds the setting values a user chose and pushes them into the shared Dashboard.settingInfo
 * together with a timestamp string. With the string constructor, initSaveParameter, or isSave when
 * ION.version is 15, copies the five string values into that object, raises one IONSettingActivity
 * mode flag and sets the date. For other versions isSave compares the five int values with Setting
 * and, on any difference, sets only the date. Every path that builds a date overwrites the year to
 * min fields with the current clock; sec is never written.
 */
package com.melraren.ion.utils;

import com.action.wifi.SettingInfo;
import com.melraren.ion.IONSettingActivity;
import com.melraren.ion.task.Dashboard;

import java.util.Calendar;

public class WantSaveSetting {
	public int video_fhd_resolution;
	public int video_hd_resolution;
	public int general_tv_type;
	public int auto_power_down;
	public int auto_rotate;
	public int device_type;
	public String ap3_video_fhd_resolution;
	public String ap3_video_hd_resolution;
	public String ap3_general_tv_type;
	public String ap3_auto_power_down;
	public String ap3_auto_rotate;
	public String ap3_photomode;
	public int year;
	public int month;
	public int day;
	public int hour;
	public int min;
	public int sec;

	/**
	 * After either string path runs, this points at the same object as Dashboard.settingInfo, so
	 * writes through it change that object directly.
	 */
	public static SettingInfo submitinfo;

	/**
	 * Int form for the non-15 branch of isSave; the ap3 strings stay null, so initSaveParameter or
	 * the version-15 branch would throw NullPointerException on such an object.
	 */
	public WantSaveSetting(int video_fhd_resolution, int video_hd_resolution,
			int general_tv_type, int auto_power_down, int auto_rotate) {
		this.video_fhd_resolution = video_fhd_resolution;
		this.video_hd_resolution = video_hd_resolution;
		this.general_tv_type = general_tv_type;
		this.auto_power_down = auto_power_down;
		this.auto_rotate = auto_rotate;
	}

	/**
	 * String form for the version-15 path; the int fields stay 0.
	 */
	public WantSaveSetting(String ap3_video_fhd_resolution,
			String ap3_video_hd_resolution, String ap3_general_tv_type,
			String ap3_auto_power_down, String ap3_auto_rotate,
			String ap3_photomode, int device_type) {
		this.ap3_photomode = ap3_photomode;
		this.ap3_video_fhd_resolution = ap3_video_fhd_resolution;
		this.ap3_video_hd_resolution = ap3_video_hd_resolution;
		this.ap3_general_tv_type = ap3_general_tv_type;
		this.ap3_auto_power_down = ap3_auto_power_down;
		this.ap3_auto_rotate = ap3_auto_rotate;
		this.device_type = device_type;
	}

	/**
	 * Applies the values without comparing first. Flag choice: an FHD value containing 60 sets
	 * fhdFlag; otherwise an HD value containing 120 or 60 sets hdFlag; otherwise photoFlag is set
	 * unless HD equals single, ignoring case. Flags are only set to true here, never cleared.
	 */
	public void initSaveParameter() {

		if (ap3_video_fhd_resolution.toLowerCase().contains("60")) {
			IONSettingActivity.fhdFlag = true;
		} else if (ap3_video_hd_resolution.toLowerCase().contains("120")
				|| ap3_video_hd_resolution.toLowerCase().contains("60")) {
			IONSettingActivity.hdFlag = true;
		} else {

			if (!ap3_video_hd_resolution.toLowerCase().equals("single")) {
				IONSettingActivity.photoFlag = true;
			}
		}
		submitinfo = Dashboard.settingInfo;
		submitinfo.videoFhdResolution = ap3_video_fhd_resolution;
		submitinfo.videoHdResolution = ap3_video_hd_resolution;
		submitinfo.tvSystem = ap3_general_tv_type;
		submitinfo.autoPowerDown = ap3_auto_power_down;
		submitinfo.autoRotate = ap3_auto_rotate;

		Calendar c = Calendar.getInstance();
		// Year is kept as an offset from 1970 and written unpadded, e.g. 2015 becomes 45.
		year = c.get(Calendar.YEAR) - 1970;
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);
		hour = c.get(Calendar.HOUR_OF_DAY);
		min = c.get(Calendar.MINUTE);

		String year_str = "";
		 String month_str = "";
		 String day_str = "";
		 String hour_str = "";
		 String minute_str = "";
		 
		 year_str = year + "";
		  // Calendar months run 0 to 11, hence the +1, while the day of month is already 1-based.
		  // Example: 5 March 2015 at 09:07 gives 45, 03, 05, 09, 07 and 00, so 450305090700.
		  if (month + 1 < 10) {
		   month_str = "0" + (month + 1);
		  } else {
		   month_str = (month + 1) + "";
		  }
		  if (day < 10) {
		   day_str = "0" + day;
		  } else {
		   day_str = day + "";
		  }
		  if (hour < 10) {
		   hour_str = "0" + hour;
		  } else {
		   hour_str = hour + "";
		  }
		  if (min < 10) {
		   minute_str = "0" + min;
		  } else {
		   minute_str = min + "";
		  }

		  StringBuffer bufferStr = new StringBuffer();
		  bufferStr.append(year_str).append(month_str).append(day_str)
		    .append(hour_str).append(minute_str).append("00");

		submitinfo.setDate(bufferStr.toString());
	}

	public boolean isSave() {
		boolean isChangeValue = false;



		// Version 15 compares and submits the string values, returning true only when at least one
		// of the five differs.
		if (ION.version == 15) {
			if (!ap3_video_fhd_resolution
					.equals(Dashboard.settingInfo.videoFhdResolution)
					|| !ap3_video_hd_resolution
							.equals(Dashboard.settingInfo.videoHdResolution)
					|| !ap3_general_tv_type
							.equals(Dashboard.settingInfo.tvSystem)
					|| !ap3_auto_power_down
							.equals(Dashboard.settingInfo.autoPowerDown)
					|| !ap3_auto_rotate
							.equals(Dashboard.settingInfo.autoRotate)) {
				isChangeValue = true;

				// Same flag choice and date building as initSaveParameter, run only when something
				// changed.
				if (ap3_video_fhd_resolution.toLowerCase().contains("60")) {
					IONSettingActivity.fhdFlag = true;
				} else if (ap3_video_hd_resolution.toLowerCase().contains("120")
						|| ap3_video_hd_resolution.toLowerCase().contains("60")) {
					IONSettingActivity.hdFlag = true;
				} else {

					if (!ap3_video_hd_resolution.toLowerCase().equals("single")) {
						IONSettingActivity.photoFlag = true;
					}
				}
				submitinfo = Dashboard.settingInfo;
				submitinfo.videoFhdResolution = ap3_video_fhd_resolution;
				submitinfo.videoHdResolution = ap3_video_hd_resolution;
				submitinfo.tvSystem = ap3_general_tv_type;
				submitinfo.autoPowerDown = ap3_auto_power_down;
				submitinfo.autoRotate = ap3_auto_rotate;

				Calendar c = Calendar.getInstance();
				year = c.get(Calendar.YEAR) - 1970;
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
				hour = c.get(Calendar.HOUR_OF_DAY);
				min = c.get(Calendar.MINUTE);

				String year_str = "";
				String month_str = "";
				String day_str = "";
				String hour_str = "";
				String minute_str = "";

				year_str = year + "";
				if (month + 1 < 10) {
					month_str = "0" + (month + 1);
				} else {
					month_str = (month + 1) + "";
				}
				if (day < 10) {
					day_str = "0" + day;
				} else {
					day_str = day + "";
				}
				if (hour < 10) {
					hour_str = "0" + hour;
				} else {
					hour_str = hour + "";
				}
				if (min < 10) {
					minute_str = "0" + min;
				} else {
					minute_str = min + "";
				}

				StringBuffer bufferStr = new StringBuffer();
				bufferStr.append(year_str).append(month_str).append(day_str)
						.append(hour_str).append(minute_str).append("00");

				submitinfo.setDate(bufferStr.toString());

				return isChangeValue;
			}
		} else {

			// Other versions compare the int values with Setting and submit only the date, not the
			// values or any flag.
			if (video_fhd_resolution != Setting.video_fhd_resolution
					|| video_hd_resolution != Setting.video_hd_resolution
					|| general_tv_type != Setting.general_tv_type
					|| auto_power_down != Setting.auto_power_down
					|| auto_rotate != Setting.auto_rotate) {

				isChangeValue = true;
				Calendar c = Calendar.getInstance();
				year = c.get(Calendar.YEAR) - 1970;
				month = c.get(Calendar.MONTH);
				// One less than the calendar day because getDateStr adds 1 back, matching its
				// zero-based month input.
				day = c.get(Calendar.DAY_OF_MONTH) - 1;
				hour = c.get(Calendar.HOUR_OF_DAY);
				min = c.get(Calendar.MINUTE);
				
				Dashboard.settingInfo.setDate(getDateStr(year, month, day, hour, min));

			}

			return isChangeValue;
		}

		// Reached only on version 15 when all five strings match, so nothing is submitted and
		// false is returned.
		return isChangeValue;
	}
	
	/**
	 * Expects a zero-based month and day and adds 1 to each; year goes in unpadded and seconds are
	 * always 00. Example: 45, 2, 4, 14, 30 gives 450305143000.
	 */
	public String getDateStr(int year, int month, int day, int hour, int min) {
		StringBuffer info = new StringBuffer("" + year);
		month = month + 1;
		day = day + 1;
		if (month < 10) {
			info.append("0" + month);
		} else {
			info.append("" + month);
		}

		if (day < 10) {
			info.append("0" + day);
		} else {
			info.append("" + day);
		}

		if (hour < 10) {
			info.append("0" + hour);
		} else {
			info.append("" + hour);
		}

		if (min < 10) {
			info.append("0" + min);
		} else {
			info.append("" + min);
		}

		info.append("00");

		return info.toString();
	}

}
