/*
 * A plain data holder with no checks: its fields stay null or 0 until set, and createTime and size
 * stay as text, so anyone who needs their values must parse them.
 */
package com.melraren.snapcam.bean;

/**
 * One file found on a card or in the download folder: folder, name, type (0 photo, 1 video),
 * creation time and size as text.
 */
public class SdcardFileInfo {

	private String dir;
	private String name;
	private int type;
	private String createTime;
	private String size;

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
