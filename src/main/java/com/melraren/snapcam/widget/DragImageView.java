/*
 * Touch events build the image Matrix by hand. The first touch switches the view to matrix
 * scaling, copying the current image matrix so the picture does not jump. Each move then posts a
 * drag or a pinch scale, and keepOnScreen corrects the matrix before it is applied.
 */
package com.melraren.snapcam.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A photo view that one finger drags and two fingers zoom. The picture is kept on the screen
 * (screen_W x screen_H): smaller than the screen it stays centred, larger it cannot leave a gap
 * at an edge.
 */
public class DragImageView extends ImageView {

	private Activity mActivity;
	private int screen_W, screen_H;
	private final Matrix matrix = new Matrix();
	/**
	 * The first pointer's position and the gap between two fingers, both from the previous event.
	 */
	private float lastX, lastY, lastDistance;

	public DragImageView(Context context) {
		super(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Declining lets the events reach other handlers.
		if (getDrawable() == null)
			return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (getScaleType() != ScaleType.MATRIX) {
					matrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
					setImageMatrix(matrix);
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				lastDistance = distance(event);
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() > 1) {
					float d = distance(event);
					// Scaling is skipped while no gap is known, which would otherwise divide by
					// zero; fingers going from 200 to 300 px apart scale by 1.5 around their
					// midpoint.
					if (lastDistance > 0)
						matrix.postScale(d / lastDistance, d / lastDistance,
								(event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					lastDistance = d;
				} else {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				}
				keepOnScreen();
				setImageMatrix(matrix);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger that stays down goes on dragging from where it is.
				int keep = event.getActionIndex() == 0 ? 1 : 0;
				lastX = event.getX(keep);
				lastY = event.getY(keep);
				// Returns early so that the lines below do not overwrite this position with
				// pointer 0's.
				return true;
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	private float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	private void keepOnScreen() {
		// A zero screen size falls back to the view's own size.
		int w = screen_W > 0 ? screen_W : getWidth(), h = screen_H > 0 ? screen_H : getHeight();
		RectF r = new RectF(getDrawable().getBounds());
		matrix.mapRect(r);
		// A picture narrower than w is centred, so width 800 at left 50 with w 1080 moves by 90. A
		// wider picture has its edge gap closed, so left -500, width 1500 and right 1000 move by
		// 80.
		float dx = r.width() <= w ? (w - r.width()) / 2 - r.left
				: r.left > 0 ? -r.left : r.right < w ? w - r.right : 0;
		float dy = r.height() <= h ? (h - r.height()) / 2 - r.top
				: r.top > 0 ? -r.top : r.bottom < h ? h - r.bottom : 0;
		matrix.postTranslate(dx, dy);
	}
}
