/*
 * Turns a SurfaceView's surface lifecycle into onForeground and onBackground hooks for subclasses.
 * It also holds the surface and a video window object for other code to fetch. The constructor
 * registers this object as the holder's callback, so surfaceCreated stores the surface and calls
 * onForeground, and surfaceDestroyed calls onBackground. The getters return plain Object, so
 * callers must cast.
 */
package com.raltania.meidaplayer;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.h264dec.display.AndroidVideoWindowImpl;

public abstract class SkyLightPlayerView implements SurfaceHolder.Callback {

    private static final String TAG = "SkyLightPlayerView";

    private SurfaceView surfaceView;

    private GLSurfaceView glSurfaceView;

    private AndroidVideoWindowImpl androidVideoWindowImpl;

    private Surface surface;

    /**
     * No callback is registered here, so the hooks never fire and getSurface returns null.
     */
    public SkyLightPlayerView() {
    };

    public SkyLightPlayerView(SurfaceView surfaceView,
            GLSurfaceView glSurfaceView) {
        this.surfaceView = surfaceView;
        // A null surfaceView is accepted, and then nothing is registered.
        if (surfaceView != null) {
            this.surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            this.surfaceView.getHolder().addCallback(this);
        }
        this.glSurfaceView = glSurfaceView;
    }

    public Object getSurface() {
        Log.d(TAG, "getSurface");
        return surface;
    }

    public Object getAndroidVideoWindowImpl() {
        Log.d(TAG, "getAndroidVideoWindowImpl");
        return androidVideoWindowImpl;
    }

    public void setAndroidVideoWindowImpl(
            AndroidVideoWindowImpl androidVideoWindowImpl) {
        this.androidVideoWindowImpl = androidVideoWindowImpl;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");

        // Only the first surface is kept, and later creations do not replace it, but onForeground
        // still runs each time.
        if (surface == null) {
            surface = holder.getSurface();
        }
        onForeground();
    }

    /**
     * Size and format changes are only logged.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.d(TAG, "surfaceChanged");

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // The stored surface is not cleared, so getSurface still returns it after destruction.
        onBackground();
    }

    public abstract void onBackground();

    public abstract void onForeground();

}
