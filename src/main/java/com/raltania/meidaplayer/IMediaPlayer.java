/*
 * Playback control contract implemented by BaseMediaPlayer, whose implementations return the
 * native int result. OnMediaStateChangedListener receives an event code with a text payload.
 */
package com.raltania.meidaplayer;

public interface IMediaPlayer {

    public int start();

    public int setSource(String url, Object surface);

    public int pause();
    
    public int stop();

    public int play();
    
    public int  snapScreen(String fileName);

    public int seekTo(int timeMs);
    
    public int  startRecord(String path);

    public int stopRecord();

    public int destroy();
    
    public interface OnMediaStateChangedListener {
        void onMediaStateChange(int event , String msg);
    }


}
