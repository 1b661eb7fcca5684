/*
 * Stand-in for the video window of the player library's software decoder
 * (com.example.h264dec.display.AndroidVideoWindowImpl), the GL renderer that the native decoder
 * draws its frames into. Here it is a plain renderer on the given GLSurfaceView: it sets its
 * viewport to the view's size and clears the view to black on each frame; the player stand-in
 * draws nothing.
 */
package com.example.h264dec.display;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class AndroidVideoWindowImpl implements GLSurfaceView.Renderer {
	private final GLSurfaceView view;

	public AndroidVideoWindowImpl(GLSurfaceView view) {
		this.view = view;
	}

	/** Sets this renderer on the view, drawing only when asked. */
	public void init() {
		view.setEGLContextClientVersion(2);
		view.setRenderer(this);
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	}
}
