/*
 * Holds, for each camera setting, an array of option strings. The getters and setters store and
 * return the array reference without copying, so caller and holder share the same arrays and later
 * changes show through. checkDataError tells whether all the option lists it checks have entries.
 */
package com.action.wifi;

public class SupportSetting  {
	
	private String[] tvType;
	private String[] autoPowerDown;
	private String[] autoRotate;
	private String[] dynamicHDResolution;
	private String[] dynamicFHDResolution;
	private String[] photoResolution ;
	private String[] photoMode;
	private String[] videoFhdResolution;

	private String[] videoHdResolution;
	private String[] videoLength;
	private String[] fileProtection;
	
    private String[] sensitivity;
    private String[] language;
    private String[] videoSplitTime;
    private String[] tvSystem;

	private String[] status;
    public String[] getDynamicHDResolution() {
        return dynamicHDResolution;
    }
    public void setDynamicHDResolution(String[] dynamicHDResolution) {
        this.dynamicHDResolution = dynamicHDResolution;
    }
    public String[] getDynamicFHDResolution() {
        return dynamicFHDResolution;
    }
    public void setDynamicFHDResolution(String[] dynamicFHDResolution) {
        this.dynamicFHDResolution = dynamicFHDResolution;
    }

	public String[] getTvType() {
        return tvType;
    }
    public void setTvType(String[] tvType) {
        this.tvType = tvType;
    }
    public String[] getAutoPowerDown() {
        return autoPowerDown;
    }
    public void setAutoPowerDown(String[] autoPowerDown) {
        this.autoPowerDown = autoPowerDown;
    }
    public String[] getAutoRotate() {
        return autoRotate;
    }
    public void setAutoRotate(String[] autoRotate) {
        this.autoRotate = autoRotate;
    }
    public String[] getPhotoResolution() {
        return photoResolution;
    }
    public void setPhotoResolution(String[] photoResolution) {
        this.photoResolution = photoResolution;
    }
    public String[] getPhotoMode() {
        return photoMode;
    }
    public void setPhotoMode(String[] photoMode) {
        this.photoMode = photoMode;
    }
    public String[] getVideoFhdResolution() {
        return videoFhdResolution;
    }
    public void setVideoFhdResolution(String[] videoFhdResolution) {
        this.videoFhdResolution = videoFhdResolution;
    }
    public String[] getVideoHdResolution() {
        return videoHdResolution;
    }
    public void setVideoHdResolution(String[] videoHdResolution) {
        this.videoHdResolution = videoHdResolution;
    }
    public String[] getVideoLength() {
        return videoLength;
    }
    public void setVideoLength(String[] videoLength) {
        this.videoLength = videoLength;
    }
    public String[] getFileProtection() {
        return fileProtection;
    }
    public void setFileProtection(String[] fileProtection) {
        this.fileProtection = fileProtection;
    }
    public String[] getSensitivity() {
        return sensitivity;
    }
    public void setSensitivity(String[] sensitivity) {
        this.sensitivity = sensitivity;
    }
    public String[] getLanguage() {
        return language;
    }
    public void setLanguage(String[] language) {
        this.language = language;
    }
    public String[] getVideoSplitTime() {
        return videoSplitTime;
    }
    public void setVideoSplitTime(String[] videoSplitTime) {
        this.videoSplitTime = videoSplitTime;
    }
    public String[] getStatus() {
        return status;
    }
    public void setStatus(String[] status) {
        this.status = status;
    }
    public String[] getTvSystem() {
        return tvSystem;
    }
    public void setTvSystem(String[] tvSystem) {
        this.tvSystem = tvSystem;
    }

    /**
     * Returns true, despite its name, only when all eleven checked arrays have at least one entry;
     * any empty one gives false. The tests run left to right and stop at the first empty array, so
     * a null array throws NullPointerException only when every array before it is non-empty. The
     * dynamic resolution lists, fileProtection, language and tvSystem are not checked.
     */
    public boolean checkDataError(){
    	if(tvType.length > 0 && autoPowerDown.length > 0 && autoRotate.length > 0 && photoResolution.length > 0 
    		&& photoMode.length > 0 && videoFhdResolution.length > 0 && videoHdResolution.length > 0 
    		&& videoLength.length > 0 && sensitivity.length > 0 && videoSplitTime.length > 0 && status.length > 0){
    		return true;
    	}else{
    		return false;
    	}
    }
    
}
