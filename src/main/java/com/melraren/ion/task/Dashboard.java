/*
 * Holds process-wide dashboard state shared between tasks: the camera settings and
 * supported-settings objects that WiFiOldOrNew fills, firmware version maps, download progress
 * rows and a three-valued dashboard state. initDashboard clears the progress data, sets the copy
 * flag and returns the state to DASHBOARD_FAIL.
 */
package com.melraren.ion.task;

import com.action.wifi.SettingInfo;
import com.action.wifi.SupportSettingInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class Dashboard {

    public static boolean netWifiSet = false;
    public static SettingInfo settingInfo = new SettingInfo();
    public static SupportSettingInfo supportSettingInfo = new SupportSettingInfo();
    public static String iON3TvSystem="";
    public static HashMap<String, Integer> FWVersion =new HashMap<>();
    public static HashMap<String, Boolean> FWUPDATEFLAG=new HashMap<>();
    public static int progressBarCount=0;
    public static ArrayList<HashMap<String, Object>> progressBarData = new ArrayList<HashMap<String, Object>>();


    public static Integer DASHBOARD_SUCCESS = 0;
    public static Integer DASHBOARD_NO_IMAGE = 1;
    public static Integer DASHBOARD_FAIL = 2;
    public static  Integer dashboardState = DASHBOARD_FAIL;
    public static boolean fetchBattery = true;
    public static boolean downFlag=false;
    public static boolean loadFlag=false;
  public static String currentSSID="";

  public static Boolean  isCopy=true;
    public static void initDashboard(){
        // clear empties the existing list object instead of replacing it, so every holder of
        // progressBarData sees the emptied list.
        progressBarData.clear();
        isCopy=true;
        progressBarCount = 0;
        dashboardState = DASHBOARD_FAIL;
    }
}
