/*
 * A plain holder with no checks: the list sets the name, level and picked state, and reads back
 * the name and picked state.
 */
package com.melraren.ion;

/**
 * One access point in the WiFi list (WiFiAdapter): its name, signal level and whether it is picked.
 */
public class Wifi {

	private String ssid;
	private int level;
	private boolean checked;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
