/*
 * A GLSurfaceView using OpenGL ES 2 that turns one-finger drags into rotation angles and pinches
 * into a clamped zoom factor, both reported to an optional GestureListener. onTouchEvent sends
 * single-pointer events to a GestureDetector and multi-pointer events to a ScaleGestureDetector.
 * The drag handling reads the view's mMode and mOrientationMode, which callers set from outside.
 */
package com.sydalix.sdk.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class RenderView extends GLSurfaceView {

	private static final String TAG = "MyGLSurfaceView";

	private GestureDetector mGestureDetector = new GestureDetector(getContext(), new MyGestureListener());
	private ScaleGestureDetector mScaleGestureDetector = new ScaleGestureDetector(getContext(), new MyScaleGestureListener());

	private GestureListener mGestureListener;

	private int mMode = 0;

	private int mOrientationMode;

	public RenderView(Context context) {
		super(context);
		init();
	}

	public RenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setEGLContextClientVersion(2);
	}

	@Override
	public void setRenderer(Renderer renderer) {
		// The renderer must also be a com.sydalix.sdk.renderer.Renderer; otherwise the cast throws
		// after super.setRenderer has already run.
		super.setRenderer(renderer);
		((com.sydalix.sdk.renderer.Renderer)renderer).setSurfaceView(this);
	}

	public void setGestureListener(GestureListener listener) {
		this.mGestureListener = listener;
	}

	public void setMode(int mode) {
		this.mMode = mode;
	}

	public void setOrientationMode(int orientationMode) {
		this.mOrientationMode = orientationMode;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Scroll events arrive only while exactly one finger is down; once a second finger lands,
		// events go to the scale detector instead.
		if (event.getPointerCount() == 1) {
			return mGestureDetector.onTouchEvent(event);
		}
		return mScaleGestureDetector.onTouchEvent(event);
	}

	public interface GestureListener {
		public void onRotate(float yaw, float pitch);

		public void onScale(float scale);
	}

	class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		private float mDistanceX = 0;
		private float mDistanceY = 0;
		/**
		 * 4000 pixels of accumulated drag make one full 360-degree turn, and pitch is held within
		 * 1000 pixels of zero.
		 */
		private int mFactor = 4000;

		@Override
		public boolean onDown(MotionEvent event) {
			// Returning true for the down event makes onTouchEvent return true, so the view keeps
			// receiving the rest of the gesture.
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// orientation mode 2 rotates in the opposite horizontal direction
			if (mOrientationMode == 2) {
				distanceX = -distanceX;
			}
			mDistanceX += distanceX;
			// A vertical step is applied only if the new total stays strictly inside ±1000;
			// otherwise that step is dropped entirely.
			if (mDistanceY + distanceY < mFactor / 4 && mDistanceY + distanceY > -mFactor / 4) {
				mDistanceY += distanceY;
			}
			// Mode 1 locks pitch to zero, so only yaw changes.
			if (mMode == 1) {
				mDistanceY = 0;
			}

			// Negative remainders are shifted into 0..3999, so -1000 becomes 3000 and gives 270
			// degrees; the same wrap makes a pitch of -500 come out as 315.
			int x = (int) mDistanceX % mFactor;
			if (x < 0)
				x = x + mFactor;
			float angleX = (float) x / mFactor * 360;

			int y = (int) mDistanceY % mFactor;
			if (y < 0)
				y = y + mFactor;
			float angleY = (float) y / mFactor * 360;
			if (mGestureListener != null) {
				mGestureListener.onRotate(angleX, angleY);
				Log.d(TAG, "Rotation: "+angleX+", "+angleY);
			}
			return true;
		}
	}

	private class MyScaleGestureListener implements
			ScaleGestureDetector.OnScaleGestureListener {

		/**
		 * Scale starts at the maximum and is cumulative across pinches.
		 */
		private float mScale = 3;
		private final static float MAX_SCALE = 3f;
		private final static float MIN_SCALE = 1f;
		private float  oldDist;
		private float  newDist;

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			return;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			Log.d(TAG, "onScale");
			newDist = detector.getCurrentSpan();
			// Each callback multiplies the scale by the span ratio since the previous callback: a
			// span going from 200 to 300 turns 2 into 3. The result is then clamped to the range 1
			// to 3.
			float scale = newDist / oldDist;
			oldDist = newDist;
			mScale = mScale * scale;
			if (mScale < MIN_SCALE) {
				mScale = MIN_SCALE;
			}
			if (mScale > MAX_SCALE) {
				mScale = MAX_SCALE;
			}

			System.out.println("xdf scale:"+mScale);
			if (mGestureListener != null) {
				mGestureListener.onScale(mScale);
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Log.d(TAG, "onScale begin");
			// The baseline span is taken here, so the first onScale ratio is measured from the
			// span at the start of the pinch.
			oldDist = detector.getCurrentSpan();
			newDist = detector.getCurrentSpan();
			return true;
		}
	}
}
