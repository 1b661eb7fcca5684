/*
 * Shared constants and mutable static state for the camera app. It holds the camera host and
 * live-stream URL, Wi-Fi and battery codes, FTP paths, and download and filter values. It also
 * holds fields such as the battery name, host version and recording state, which other classes
 * read and write.
 */
package com.melraren.ion.utils;

import java.util.Calendar;
import java.util.Date;

public class Const {
    /** The ION camera's address: system property "ion.camera.host", else the camera's own. */
    public static String ionHost() {
        // The property is read on each call, but ConnectState.hostName copies it only once, when
        // that class initialises.
        return System.getProperty("ion.camera.host", "192.168.1.2");
    }

    /** The ION camera's live MJPEG stream. */
    public static String liveUrl() {
        // This is built from ionHost on each call, so it follows the same override.
        return "http://" + ionHost() + "/live";
    }

    private static final int CWJ_HEAP_SIZE = 6291456;
    public static final float TARGET_HEAP_UTILIZATION = 0.75f;
    // Public Static Field
    public static final String ADAPTER_DEFAULT = "";
    public static final String WIFI_DEFAULT = "0";
    public static final String WIFI_CAMERA = "1";
    public static final String WIFI_INTERNET = "2";

    public static String wifiName1 = "WIFIPODZ";

    /**
     * The static block fills these with the current date when the class loads. month is zero-based
     * as Calendar returns it, so January is 0.
     */
    public static int year = 0;
    public static int month = 0;
    public static int day = 0;

    static {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean setIONNet = false;
    public static boolean setWifiEnable = false;

    public static String local_ssid = "";
    public static String remote_ssid = "";
    public static String local_pwd = "";
    public static String remote_pwd = "";
    public static boolean protectedFlag = false;
    /**
     * for server request
     */
    public static boolean socketRequest = false;

    public final static String ALBUM_THUMBNAIL = ".thumbnail";
    public final static String ALBUM_PREIMAGE = ".preimage";
    public static final int BATTERYDEFAULT = 0;
    public static final int BATTERYFIRST = 1;
    public static final int BATTERYSECOND = 2;
    public static final int BATTERYTHIRD = 3;
    public static final int BATTERYFOURTH = 4;

    /**
     * getInfoWithV9 compares batteryName to this placeholder to decide whether the Wi-Fi version
     * still needs fetching.
     */
    public static final String BATTERYNAMEDEFAULT = "Camera battery";
    public static final String FTP_FILE_LOCAL_PATH = "";
    //缩略图本地下载路径
    public static final String FTP_FILE_LOCAL_THUMBNAIL_PATH =  "";
    //预览图本地下载路径
    public static final String FTP_FILE_LOCAL_PREIMAGE_PATH =  "";
    //文件本地下载路径
    public static final String FTP_FILE_LOCAL_FILE_PATH =  "";

    //准备下载Loading
    public static final String FTP_FILE_LOCAL_LOADING_PATH = "";
    //FTP下载行车文件文件的路径
    public static final String FTP_CAR_FILE_LOCAL_FILE_PATH = "";
    //FTP下载行车文件缩略图的路径
    public static final String FTP_CAR_FILE_LOCAL_THUMBNAIL_PATH = "/mnt/sdcard/iON/ftptmp/carthumbnail";
    //FTP下载行车文件预览图的路径
    public static final String FTP_CAR_FILE_LOCAL_PREIMAGE_PATH = "";
    //FTP路径
    public static String FTP_FILE_PATH = "/tmp/ftp/SDdisk/DCIM";

    /**
     * Same default and fallback rule, applied by countCarFiles.
     */
    public static String FTP_CAR_FILE_PATH = "/tmp/ftp/SDdisk/DCIM";


    public static String productName = "AirPro";

    public static String productNameap3 = "";

    public static boolean runConnectToCameraTask = true;

    public static String hostVersion = "";
    public static String wifiVersion = "";
    /**
     * Starts at -1; the JNI host-info reads in IONStatusTask and WiFiOldOrNew store index 1 of the
     * host info here.
     */
    public static int recordState = -1;


    public static final Integer RECURSION_COUNT = 30;
    public static int battery_level = Const.BATTERYDEFAULT;

    /**
     * Starts as BATTERYNAMEDEFAULT and is replaced by the camera host name in getInfoWithV10.
     */
    public static String batteryName = BATTERYNAMEDEFAULT;

    // 第一次进入行车文件
    public static final Integer SEND_ChangeSelect = 1;
    public static final Integer SEND_ChangeDEFAULT = 0;
    public static int send_change = SEND_ChangeDEFAULT;

    // 行车文件下载
    public static final Integer DOWN_STOP = 1;
    public static final Integer DOWN_DEFAULT = 0;
    public static int sent_car_down = DOWN_DEFAULT;
    public static int sent_ion_down = DOWN_DEFAULT;


    public static boolean ionWifiSetting = false;

    // 同步成功并且初始化完成dashboard状态
    public static final Integer SYNANDINITED_DEFAULT = 0;
    public static final Integer SYNANDINITED_INIT = 1;
    public static final Integer SYNANDINITED_FINISHED = 2;

    //Battery后台线程状态
    public static final Integer BATTERYTHREAD_DEFAULT = 0;
    public static final Integer BATTERYTHREAD_START = 1;
    public static final Integer BATTERYTHREAD_SUCCESS = 2;
    public static final Integer BATTERYTHREAD_FAIL = 3;
    public static final Integer BATTERYTHREAD_END = 4;

    /**
     * Download progress codes held by ftp_car_downing and ftp_ion_downing, both of which start at
     * FTP_DOWN_DEFAULT.
     */
    public static final Integer FTP_DOWN_DEFAULT=0;
    public static final Integer FTP_DOWN_ING=1;
    public static final Integer FTP_DOWN_STOP=2;
    public static final Integer FTP_DOWN_SUCCESS=3;

    public static int ftp_car_downing = FTP_DOWN_DEFAULT;
    public static int  ftp_ion_downing = FTP_DOWN_DEFAULT;


    /**
     * The filter keys FILTER_0 to FILTER_8 are plain strings, each equal to its own constant name.
     */
    public static final  String FILTER_0 = "FILTER_0";
    public static final String FILTER_1 = "FILTER_1";
    public static final String FILTER_2 = "FILTER_2";
    public static final String FILTER_3 = "FILTER_3";
    public static final String FILTER_4 = "FILTER_4";
    public static final String FILTER_5 = "FILTER_5";
    public static final String FILTER_6 = "FILTER_6";
    public static final String FILTER_7 = "FILTER_7";
    public static final String FILTER_8 = "FILTER_8";

}
