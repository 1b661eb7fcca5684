/*
 * Java entry point to the native library action, loaded once when the class initializes; each
 * public method either is native or ends in one or more native calls. Some methods pair two calls
 * in a fixed order: a Protocol call whose return is discarded, then a getter that supplies the
 * value, as for the version, host version, Wi-Fi version and host name. CHAP first hands the MAC
 * address to native code. SettingInfo and SupportSettingInfo objects go straight to natives, which
 * read or fill them.
 */
package com.action.wifi;

public class WiFiJNI {
    static {
        System.loadLibrary("action");
    }
    
    public int getActionVersion(){
    	// The ProtocolVersion return is ignored and getVersion runs only after it; the host
    	// version, Wi-Fi version and host name methods keep the same order.
    	ProtocolVersion();
    	return getVersion();
    }
    //actionSupport Setting
    public int getActionSupportSettings(SupportSettingInfo sinfo){
    	return getProtocolGetSupportSettings(sinfo);
    }
    
    public int getION3SupportSettings(SupportSettingInfo sinfo){
    	return getProtocolGetION3SupportSettings(sinfo);
    }

    /**
     * start Real-time 
     */
    public int startRealtimeStream()
    {
    	return ProtocolSwitchRealtime();
    }
    
    public int getActionCameraMode(){
    	return getCameraMode();
    }

    public int getActionIntMode(){
        // Mass_Storage maps to 1, Motion_JPEG or UVC to 2, Real_Time to 3, and any other string to
        // 0. Matches are exact and case-sensitive; a null mode throws NullPointerException at the
        // first equals.
        int rtn =0;
        String mode=getActionMode();
        if(mode.equals("Mass_Storage"))
            rtn=1;
        else if(mode.equals("Motion_JPEG")||mode.equals("UVC"))
            rtn=2;
        else if(mode.equals("Real_Time"))
            rtn=3;
        return rtn;
    }

    public int openUSB()
    {
        return ProtocolSwitchMassStorage();
    }
   
    public int openUVC()
    {
        return ProtocolSwitchUVC();
    }
   
    public int openION3UVC()
    {
        return ProtocolSwitchION3UVC();
    }
   

    /**
     * iON CHAP protocol
     * @param mac
     *            Wi-Fi MAC address of iON
     */
    public int getActionProtocolCHAP(String mac) {
        // ProtocolCHAP takes no arguments, so the address reaches native code only through this
        // earlier SetMacAddr call. Swapping the two would run CHAP before this address is set.
        SetMacAddr(mac);
        return ProtocolCHAP();
    }

    /**
     * Get Battery status
     */
    public int getBatteryStatus(){
    	 return getActionBatteryStatus();
    }
    
    /**
     * Get Host Information 
     * @return 
     *         [0] Battery value
     *         [1] Record State
     *         [2] unused
     */
    public Object[] getHostInfo()
    {
        // The array has three slots, but only the first two are written, as boxed Integer values;
        // result[2] stays null.
        Object[] result = new Object[3];
        result[0] = getBatteryValue();
        result[1] = getRecordState();
        return result;
    }
    
    /**
     * Get Host version
     */
    public String getActionHostVersion() {
        ProtocolHostVersion();
        return getHostVersion();
    }

    /**
     * Get Wi-Fi version
     */
    public String getActionWifiVersion() {
        ProtocolWifiVersion();
        return getWifiVersion();
    }

    /**
     * Get Host name, mapped to a product name
     */
    public String getActionHostName() {
        ProtocolHostName();
    	String result = getHostName();
       
        // The lower-cased name is tested for three codes in a fixed order, and the first match
        // replaces it with a fixed display name, so a name containing two codes takes the earlier
        // branch. A name with none of them is returned as reported if it contains ion in any case;
        // otherwise it becomes a default display name. A null host name throws
        // NullPointerException.
        if (result.toLowerCase().contains("5a1")){
        	result = "iON The Game";
        } else if (result.toLowerCase().contains("ebn")){
        	result = "iON Air Pro2";
        } else if (result.toLowerCase().contains("3cg")){
        	result = "iON Adventure";
        } else {
        	if(!result.toLowerCase().contains("ion")){
        		result = "iON Air Pro";
            }
        } 
     	
    	return result;
    }

    /**
     * Get camera setting
     * 
     * @see SettingInfo
     */
    public int getActionGetSettings(SettingInfo response) {
        return protocolGetSettings(response);
    }
    
    public int getION3GetSettings(SettingInfo response) {
        return protocolGetION3Settings(response);
    }

    /**
     * Set camera setting
     * 
     * @see SettingInfo
     */
    public int getActionSetSettings(SettingInfo set) {
        return protocolSetSettings(set);
    }
    
    
    public int getION3SetSettings(SettingInfo set) {
        return protocolSetION3Settings(set);
    }

    
    public int setActionSSID(String newSSID){
    	return setSSID(newSSID);
    }
    
    
    public int setActionPSW(String newpw){
    	return setPassword(newpw);
    }
    
    public String getActionSsidName(){
    	String result= "";
    	// A negative getSSID return leaves the empty string. getActionSSID is called only when the
    	// return is zero or more.
    	int rtn = 0;
    	rtn = getSSID();
    	if(rtn >= 0)
    		result = getActionSSID();
    	
    	return result;
    }

    /**
     * Camera Photo Shot
     */ 
	public int sendCameraShot(){
		return getCameraShot();
	}
	
	/**
	 * Start Video Record
	 */
	public int sendVideoStart(){
		return getVideoStart();
	}
	
	/**
	 * Stop Video Record
	 */
	public int sendVideoStop(){
		return getVideoStop();
	}
	
	public int getActionFreeCount(){
		return getCameraFreeCount();
	}
	
    private native int ProtocolModuleInit();

    private native int ProtocolModuleRelease();

    private native int ProtocolCHAP();

    private native void SetMacAddr(String macaddr);

    private native String getWifiVersion();

    private native String getHostName();

    private native String getHostVersion();
    
    private native int getVersion();
    
    //RTN version
    private native int ProtocolVersion();
    
    //HostVersion
    private native int ProtocolHostVersion();
    
    //WifiVersion
    private native int ProtocolWifiVersion();
    
    //HostName
    private native int ProtocolHostName();
    
    private native int protocolGetSettings(SettingInfo response);
    
    //CameraMode
    private native int getCameraMode();

    //Action SSID
    private native String getActionSSID();
    
    //Action Mode
    private native String getActionMode();
    
    //Action Battery
    private native int getActionBatteryStatus();
    
    //Battery value
    private native int getBatteryValue();
    
    //Record State
    private native int getRecordState();
    
    private native int getCameraFreeCount();
    
    //set Actionsetting
    private native int protocolSetSettings(SettingInfo sp);

	private native int protocolActionGetSettings(SettingInfo sp);
	
	private native int protocolActionSetSettings(SettingInfo sp);

	//Photo shot
	private native int getCameraShot();
	
	//Video start
	private native int getVideoStart();
	
	//Video stop
	private native int getVideoStop();
	
	//SSID
	private native int getSSID();
	
	//SSID setting
	private native int setSSID(String newSSID);
	
	//PSW setting
	private native int setPassword(String newpw);
	
	private native int getProtocolGetSupportSettings(SupportSettingInfo sinfo);

	private native int ProtocolSwitchMassStorage();
	
	private native int ProtocolSwitchUVC();
	
	private native int ProtocolSwitchION3UVC();
	
	/**
	 * The card methods are public natives with no Java wrapper, so callers invoke them directly on
	 * an instance.
	 */
	public native int getCardModel();

	public native int protocolSelectCard(int index);

	public native int protocolGetSelectedCardIndex();

	//	RTN switch real-time
	private native int ProtocolSwitchRealtime();
	
	private native int getProtocolGetION3SupportSettings(
			SupportSettingInfo sinfo);
	
	private native int  protocolGetION3Settings(SettingInfo sp);
	
	private native int  protocolSetION3Settings(SettingInfo sp);
}
