/*
 * Wraps a native playback library behind IMediaPlayer. The constructor creates a native player,
 * keeps its integer handle in id and registers this object for events; every control call passes
 * that handle to the matching native function and returns its int result. Events arrive through
 * onMediaStateChange, which updates the volatile playing, recording and buffering flags and relays
 * each event as a numbered message through the BaseMiedaStatus given to setBaseMediaStatus. That
 * status object must be set before events arrive, since each handled event dereferences it.
 * Control methods are synchronized on the instance; the event method is not, and the flags it
 * writes are volatile.
 */
package com.raltania.meidaplayer;

import android.util.Log;

public class BaseMediaPlayer implements IMediaPlayer,IMediaPlayer.OnMediaStateChangedListener {
    /**
     * Native player handle; stays -1 until the constructor assigns the value returned by
     * nativePlayer_newPlayer.
     */
    private int id = -1;
    private BaseMiedaStatus mediaStatus;
    private volatile boolean isPlaying;
    private volatile boolean isRecord;
    private volatile boolean isBuffering = false;
    /**
     * playPosition and recordPosition are plain values stored by callers. They are not read from
     * the native player, unlike the values returned by getCurrentPosition and
     * getCurrentRecordPosition.
     */
    private long playPosition;
    private long recordPosition;
    /**
     * screenType and scale are only stored and returned. screenWidth and screenHeight feed the
     * surface fitting done on a video size change.
     */
    private int screenType;
    private int screenWidth;
    private int screenHeight;
    private int scale;

    static {
        Log.d("BaseMediaPlayer","");
        System.loadLibrary("player");
        System.loadLibrary("ffmpeg");//播放显示库
        System.loadLibrary("playsdk-jni");//播放控制库
    }
    private native int nativePlayer_newPlayer();
    private native int nativePlayer_setEventObj(int src,Object event);
    private native int nativePlayer_setDebugPath(String path);
    private native int nativePlayer_reSetSurface(int src,Object surface);
    private native int nativePlayer_lockSurface(int src);
    private native int nativePlayer_start(int src);
    private native int nativePlayer_newSource(int src, String url, Object surface);
    private native int nativePlayer_resetSourceUrl(int src, String url);
    private native int nativePlayer_setCfg(int src, String config);
    private native int nativePlayer_play(int src);
    private native int nativePlayer_pause(int src);
    private native int nativePlayer_stop(int src);
    private native int nativePlayer_destroy(int src);
    private native int nativePlayer_snap(int src,String fileName);
    private native int nativePlayer_startRecord(int src,String path);
    private native int nativePlayer_stopRecord(int src);
    private native int nativePlayer_seekTimeMs(int src,int timeMS);
    private native String nativePlayer_getVersion();
    private native int nativePlayer_setPlaySpeed(int src, float speed);
    private native int nativePlayer_getDuration(int src);
    private native int nativePlayer_getPostion(int src);
    private native int nativePlayer_getRecordPostion(int src);
    private native int nativePlayer_getState(int src);
    private native int nativePlayer_getBufferPostion(int src);
    private native String nativePlayer_getMediaInfo(int src);
    private native int nativePlayer_setVol(int src, int volume);

    public BaseMediaPlayer() {
        Log.i("marller","meida init");
        id = nativePlayer_newPlayer();
        // Registers this instance with the native player. The class implements
        // OnMediaStateChangedListener, whose onMediaStateChange handles the events.
        nativePlayer_setEventObj(id,this);
        nativePlayer_setCfg(id, "hardfull=1 cacheTime=500");//硬解码配置

    }
	public boolean isPlaying() {
		 Log.i("marller","isPlaying-->"+isPlaying);	
		return isPlaying;
	}
	 public void setScreenType(int screenType) {
			this.screenType = screenType;
		}
	 public void setScreenWidth(int screenWidth) {
			this.screenWidth = screenWidth;
	 }
	 public void setScreenHeight(int screenHeight) {
			this.screenHeight = screenHeight;
	 }
	 public void setScale(int scale) {
			this.scale = scale;
	 }
	 public int getScale() {
			return scale;
     }	 

	public void setIsRecord(boolean isRecord){
		Log.i("marller","isRecord-->"+isRecord);
		this.isRecord=isRecord;
		}
    
    @Override
    public synchronized int start() {
        Log.i("marller","media start");
        return nativePlayer_start(id);
    }

    @Override
    public synchronized int setSource(String url, Object surface) {
        Log.i("marller","media setSource,url-->"+url);
        return nativePlayer_newSource(id, url, surface);
    }

    @Override
    public synchronized int play() {
        Log.i("marller","media play");                                                                                                                                           
        return nativePlayer_play(id);
    }

    @Override
    public synchronized int pause() {
        Log.i("marller","media pause");               
        return nativePlayer_pause(id);
    }
	 /**
	  * Clears all three flags before asking the native player to stop, so isPlaying reads false
	  * even before the stopped event arrives.
	  */
	 @Override
	    public synchronized int stop() {
	        Log.i("marller","media stop");                                                                                                                                                                                                                                                                                                                                                  
		 isRecord=false;
		 isBuffering=false;
		 isPlaying=false;
		 return nativePlayer_stop(id);
	    }
    @Override
    public synchronized int snapScreen(String fileName) {
        Log.i("marller",""+fileName);           
        return nativePlayer_snap(id, fileName);
    }	    
    @Override
    public synchronized int seekTo(int timeMs) {
       Log.i("marller","media seekTo,timeMs-->"+timeMs);             
        return nativePlayer_seekTimeMs(id, timeMs);
    }

	@Override
	public synchronized int startRecord(String path) {
		   Log.i("marller",""+path);         
		return nativePlayer_startRecord(id,path);
	}
	@Override
	public synchronized int stopRecord() {        
		return nativePlayer_stopRecord(id);
	}
    public synchronized long getDuration()
    {
        return nativePlayer_getDuration(id);
    }

    public synchronized void setPosition(long position){
         Log.i("marller","media setPosition");
        this.playPosition = position;
    }
    
    public synchronized int setVolume(int volume){
    	return nativePlayer_setVol(id, volume);
    }

    public synchronized long getPosition(){
        Log.i("marller","media getPosition");      
        return this.playPosition;
    }	
    public synchronized long getCurrentPosition(){
    	return nativePlayer_getPostion(id);
    }	
    public synchronized void setRecordPosition(long recordPosition){
        this.recordPosition = recordPosition;
    }
    
    public synchronized long getRecordPosition(){
       return this.recordPosition;
   }
    public synchronized long getCurrentRecordPosition(){
    	return nativePlayer_getRecordPostion(id);
   }
    
   public synchronized int getBufferPosition(){
    	return nativePlayer_getBufferPostion(id);
   }
    
    public synchronized int getState()
    {
        Log.i("marller","media getState");
        return nativePlayer_getState(id);
    }

    public synchronized String getMediaInfo(){
        Log.i("marller","media getMediaInfo");
        return nativePlayer_getMediaInfo(id);
    }
    
    /**
     * Takes no player handle, unlike the per-player calls; getPlayerSDKVersion below is the same.
     */
    public synchronized int setDebugPath(String path){
        Log.i("marller","media setDebugPath");
        return nativePlayer_setDebugPath(path);
    }
    
    public synchronized int reSetSurface(Object surface){
        Log.i("marller","media reSetSurface");
        return nativePlayer_reSetSurface(id, surface);
    }
    
    public synchronized int lockSurface (){
        Log.i("marller","media lockSurface");
        return nativePlayer_lockSurface(id);
    }

    public synchronized int setConfigure(String data){
        Log.i("marller","media setConfigure");
        return  nativePlayer_setCfg(id, data);
    }
    public synchronized String getPlayerSDKVersion(){ return nativePlayer_getVersion();
    }
    public synchronized void setBaseMediaStatus(BaseMiedaStatus mediaStatus){
    	this.mediaStatus=mediaStatus;
    }
    public synchronized BaseMiedaStatus getBaseMediaStatus(){
    	return this.mediaStatus;
    }
    @Override
    public synchronized int destroy(){
        Log.i("marller","media destroy");
        return nativePlayer_destroy(id);
    }
    /**
     * Event codes come from BaseMiedaStatus. Events not handled here, such as EOF, render capacity
     * and sync failure, fall to default and are dropped.
     */
    @Override
    public void onMediaStateChange(int event, String msg) {
       Log.d("marller",""+event+""+msg);
        switch (event)
        {
        case BaseMiedaStatus.PLAYSDK_EVENT_STATECHANGE:
        {
            // A state-change msg has the form key=value, and the number after the first = is the
            // state; a msg without = or with a non-number throws here. The full value goes to the
            // two flag checks before being reduced to its low byte. For example, 0x800000B sends
            // 130 (buffering off), then 9 (recording on), then 7 (playing).
            int state=Integer.parseInt(msg.split("=")[1]);
            patchBufferingEvent(state);
            patchRecordEvent(state);
            Log.d("marller","PLAYSDK_EVENT_STATECHANGE-->"+state);
            state=state&0xff;
            switch (state)
            {
                // Base states map to message codes 2 (opening), 4 (stopped), 5 (paused) and 7
                // (playing). Any other low byte, such as slow, fast or step, sends nothing.
                case BaseMiedaStatus.PLAYSDK_STATE_OPENGING:
                {
                	mediaStatus.notifyEventChanged(2, "");
                }
                break;
                case BaseMiedaStatus.PLAYSDK_STATE_STOPED:
                {
                	isPlaying = false;
                	isRecord = false;
                	isBuffering=false;
                	mediaStatus.notifyEventChanged(4, "");
                }
                break;
                case BaseMiedaStatus.PLAYSDK_STATE_PAUSED:
                {
                	isPlaying = false;
                	mediaStatus.notifyEventChanged(5, "");
                }
                break;
                case BaseMiedaStatus.PLAYSDK_STATE_PLAYING:
                {
                    isPlaying = true;
                    mediaStatus.notifyEventChanged(7, "");
                    Log.d("marller","isPlaying-->"+isPlaying);

                }
                break;
                default:
                break;
            }

        }
        break;
        // Decoder-capacity, error and duration events pass msg through unchanged as messages 64,
        // 112 and 128.
        case BaseMiedaStatus.PLAYSDK_EVENT_DECODERCAPTITY:
        {
            mediaStatus.notifyEventChanged(64, msg);
        }
        break;
        case BaseMiedaStatus.PLAYSDK_EVENT_ERR:
        {
            mediaStatus.notifyEventChanged(112, msg);
        }
        break;
        case BaseMiedaStatus.PLAYSDK_EVENT_VIDEOSIZECHANGE:
        {
        	
        	// msg holds two space-separated key=value tokens, width first and height second. The
        	// handler receives, as message 32, what Utils.fitSurfaceSize returns for the screen
        	// size and that video size.
        	String[] temp = msg.split(" ");

            int width = Integer.parseInt(temp[0].split("=")[1]);
            int height = Integer.parseInt(temp[1].split("=")[1]);
    	    
    	    mediaStatus.notifyEventChanged(32, Utils.fitSurfaceSize(screenWidth,screenHeight, width, height));

        }
        break;
        case BaseMiedaStatus.PLAYSDK_EVENT_CANGETDURATION:
        {
    	    mediaStatus.notifyEventChanged(128, msg);
        }
        break;
        default:
        break;
        }
    }

    /**
     * Runs on every state change, so the handler gets 129 (buffering on, obj 0L) or 130 (off) each
     * time, not only when the flag changes. The else branch is the exact complement of the first
     * test.
     */
    private void patchBufferingEvent(int state) {
    	 if(BaseMiedaStatus.PLAYSDK_STATE_BUFFERING == (state & BaseMiedaStatus.PLAYSDK_STATE_BUFFERING)) {
	        	isBuffering = true;
	        	mediaStatus.notifyEventChanged(129, 0L);

	        }else if((state & BaseMiedaStatus.PLAYSDK_STATE_BUFFERING) == 0) {
	        	isBuffering = false;
	        	mediaStatus.notifyEventChanged(130, "");

	        }
    }

    /**
     * Uses the same pattern for the recording bit: 9 with a long 0 when the bit is set, 16 when it
     * is clear, on every state change.
     */
    private void patchRecordEvent(int state) {
        if(BaseMiedaStatus.PLAYSDK_STATE_RECORD == (state & BaseMiedaStatus.PLAYSDK_STATE_RECORD)) {
        isRecord=true;
        mediaStatus.notifyEventChanged(9,(long)0);


        }else if((state & BaseMiedaStatus.PLAYSDK_STATE_RECORD) == 0) {
        isRecord=false;
        mediaStatus.notifyEventChanged(16, "");
        }
    }

}
