/*
 * Holds one string per supported-settings entry. WiFiJNI passes an instance to its native
 * supported-settings calls, and checkDataRight judges the result afterwards. Most setters just
 * store the value. A few also log it through android.util.Log or System.out, or copy it with new
 * String, and those reject null.
 */
package com.action.wifi;

import android.util.Log;

public class SupportSettingInfo {

    private String tvType;
    private String autoPowerDown;
    private String autoRotate;
    private String dynamicHDResolution;
    private String dynamicFHDResolution;
    private String photoResolution;
    private String photoMode;
    private String videoFhdResolution;
    private String videoHdResolution;
    private String videoLength;
    private String fileProtection;
    private String sensitivity;
    private String language;
    private String videoSplitTime;
    private String photoIntervalTime;
    private String tvSystem;
    private String status;

    public String getDynamicHDResolution() {
        return dynamicHDResolution;
    }
    public void setDynamicHDResolution(String dynamicHDResolution) {
        // Logged with Log.e under tag status; concatenation prints null as "null", and the value
        // is stored as given, so null is accepted here.
        Log.e("status", "dynamicHDResolution=="+dynamicHDResolution);
        this.dynamicHDResolution = dynamicHDResolution;
    }
    public String getDynamicFHDResolution() {
        return dynamicFHDResolution;
    }
    public void setDynamicFHDResolution(String dynamicFHDResolution) {
        Log.e("status", "dynamicFHDResolution=="+dynamicFHDResolution);
        // Copying through new String throws NullPointerException on null before the field changes;
        // the println echoes the stored copy.
        this.dynamicFHDResolution = new String(dynamicFHDResolution);
        System.out.println(getDynamicFHDResolution());
    }

    public String getPhotoIntervalTime() {
        return photoIntervalTime;
    }

    public void setPhotoIntervalTime(String photoIntervalTime) {
        this.photoIntervalTime = photoIntervalTime;
    }

    public String getTvType() {
        return tvType;
    }

    public void setTvType(String tvType) {
    	System.out.println("tvType=="+ tvType);
    	// tvType.length() dereferences the argument, so null throws NullPointerException after the
    	// first print and leaves the field unchanged.
    	System.out.println("tvType length"+ tvType.length());
        this.tvType = tvType;
    }

    public String getTvSystem() {
        return tvSystem;
    }
    public void setTvSystem(String tvSystem) {
    	 // new String runs while the message is built, so null throws NullPointerException before
    	 // anything is printed or stored.
    	 System.out.println("tvSystem=="+ new String(tvSystem));
         this.tvSystem = new String(tvSystem);
    }

    public String getAutoPowerDown() {
        return autoPowerDown;
    }

    public void setAutoPowerDown(String autoPowerDown) {
        this.autoPowerDown = autoPowerDown;
    }

    public String getAutoRotate() {
        return autoRotate;
    }

    public void setAutoRotate(String autoRotate) {
        this.autoRotate = autoRotate;
    }

    public String getPhotoResolution() {
        return photoResolution;
    }

    public void setPhotoResolution(String photoResolution) {
        this.photoResolution = photoResolution;
    }

    public String getPhotoMode() {
        return photoMode;
    }

    public void setPhotoMode(String photoMode) {

        this.photoMode = photoMode;
    }

    public String getVideoFhdResolution() {
        return videoFhdResolution;
    }

    public void setVideoFhdResolution(String videoFhdResolution) {
        this.videoFhdResolution = videoFhdResolution;
    }

    public String getVideoHdResolution() {
        return videoHdResolution;
    }

    public void setVideoHdResolution(String videoHdResolution) {
        this.videoHdResolution = videoHdResolution;
    }

    public String getVideoLength() {
        return videoLength;
    }

    public void setVideoLength(String videoLength) {
        this.videoLength = videoLength;
    }

    public String getFileProtection() {
        return fileProtection;
    }

    public void setFileProtection(String fileProtection) {
        this.fileProtection = fileProtection;
    }

    public String getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(String sensitivity) {
        this.sensitivity = sensitivity;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getVideoSplitTime() {
        return videoSplitTime;
    }

    public void setVideoSplitTime(String videoSplitTime) {
        this.videoSplitTime = videoSplitTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
    public boolean checkDataRight() {
    	boolean flag = true;

    	// Each null test comes before its equals call, and || stops at the first true term, so
    	// equals never runs on null. If any of these seven fields is null or empty the result is
    	// false; the other fields, status among them, are not checked. Example: tvType "" with all
    	// others set gives false.
    	if  (tvType ==null || tvType.equals("") || autoPowerDown == null

    			|| autoPowerDown.equals("") || autoRotate == null

    			|| autoRotate.equals("") || photoResolution == null

    			|| photoResolution.equals("") || photoMode == null

    			|| photoMode.equals("") || videoFhdResolution == null

    			|| videoFhdResolution.equals("") || videoHdResolution == null

    			|| videoHdResolution.equals(""))
    	{
    		System.out.println("false");
    		flag = false;

    	}
    	return flag;
    }

}
