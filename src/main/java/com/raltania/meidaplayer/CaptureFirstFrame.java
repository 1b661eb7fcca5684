/*
 * Grabs a still picture from a media URL through the native library; subclasses implement
 * getUrlCallBack, and this object is handed to the native call with the request.
 */
package com.raltania.meidaplayer;

import android.util.Log;

public abstract class CaptureFirstFrame {
    static {
        Log.d("BaseMediaPlayer","");
        System.loadLibrary("player");
        System.loadLibrary("ffmpeg");//播放显示库
        System.loadLibrary("playsdk-jni");//播放控制库
    }
    public abstract void getUrlCallBack(int getUrlCallBackID,String message);
    private  native int nativePlayer_urlGetPic(String url,String picurl,int startTimeMs,int iTimeOutMs,Object getUrlFirstFrame);
    /**
     * Logs each argument, then passes them and this object to the native call and returns its int
     * result.
     */
    public int getPicFromUrl(String url,String picurl,int startTimeMs,int iTimeOutMs){
        Log.d("getPicFromUrl","url-->"+url);
        Log.d("getPicFromUrl","picurl-->"+picurl);
        Log.d("getPicFromUrl","startTimeMs-->"+startTimeMs);
        Log.d("getPicFromUrl","iTimeOutMs-->"+iTimeOutMs);
        return nativePlayer_urlGetPic(url,picurl,startTimeMs,iTimeOutMs,this);
    }

}
