/*
 * Lists app menu screens, each paired with a fixed integer code from 1 to 11 that getValue
 * returns.
 */
package com.melraren;

public enum AppMenuStatus {
	LiveStream(1),
	Remote(2),
	Local(3),
	Setting(4),
	AppSetting(5),
	GenernalSetting(6),
	CameraSetting(7),
	AlbumGallery(8),
	CameraGallery(9),
	
	PlayBack(10),
	CameraPlay(11),
	;
	
	/**
	 * The constructor always overwrites this, so no constant keeps 0.
	 */
	private int value = 0;
	
	private AppMenuStatus(int value){
		this.value = value;
	}
	
	public int getValue(){
		return value;
	}
	
	
	
}
