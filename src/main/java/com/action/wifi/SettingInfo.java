/*
 * Mutable holder for one set of camera settings, all kept as strings and reachable through public
 * fields or matching getters and setters. WiFiJNI passes an instance to its native get and set
 * calls, which read or fill it. clone copies the object field by field. getDateStr turns the
 * packed date field into a readable string.
 */
package com.action.wifi;

public class SettingInfo implements Cloneable{

    public String tvType;
    public String autoPowerDown;
    public String autoRotate;
    public String date;
    public String photoResolution;
    public String photoMode;
    public String videoFhdResolution;
    public String videoHdResolution;
    public String videoLength ;
    public String fileProtection;
    public String sensitivity;
    public String language  ;
    public String videoSplitTime  ;
    public String photoIntervalTime;
    public String tvSystem;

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
        this.tvType = tvType;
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
    public String getDate() {
        return date;
    }
    public String getTvSystem() {
        return tvSystem;
    }
    public void setTvSystem(String tvSystem) {
        // Copies through new String, so a null argument throws NullPointerException here, while
        // the other setters accept null.
        this.tvSystem = new String(tvSystem);
    }
    public void setDate(String date) {
        this.date = date;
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
    public String getVideoLength()
    {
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

    /**
     * Object.clone makes a shallow copy. Every field is an immutable String, so reassigning a
     * field on the copy leaves the original unchanged.
     */
    @Override
    public SettingInfo clone() throws CloneNotSupportedException {
        return (SettingInfo) super.clone();
    }
    
    
    // date holds "yyMMddHHmmss"-style digits, with the year counted from 1970
    public String getDateStr(){
    	String result =null;
    	// A null date yields null. Otherwise date needs at least 12 characters and a numeric first
    	// pair. A shorter date makes substring throw StringIndexOutOfBoundsException; a
    	// non-numeric pair makes parseInt throw NumberFormatException.
    	if(date !=null){
	    	StringBuffer sb = new StringBuffer();
	    	String temp = date.substring(0, 2);
	    	// Only the year pair is converted, by adding its value to 1970, so 05 becomes 1975.
	    	// The other pairs are copied unchecked, giving year-month-day, a space, then
	    	// hour:minute:second.
	    	sb.append((Integer.parseInt(temp)+1970)+"-");
	    	
	    	temp = date.substring(2, 4);
	    	sb.append(temp+"-");
	    	  	
	    	temp = date.substring(4, 6);
	    	sb.append(temp+" ");
	    	
	    	temp = date.substring(6, 8);
	    	sb.append(temp+":");
	    	
	    	temp = date.substring(8, 10);
	    	sb.append(temp+":");
	    	
	    	temp = date.substring(10, 12);
	    	sb.append(temp);
	    	result = sb.toString();
    	}else{
    		result =null;
    	}
    	return result;
    }
    
    public boolean checkDataRight(){
         return true;
    }
    
}
