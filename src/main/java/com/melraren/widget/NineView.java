/*
 * Draws a rule-of-thirds grid: onDraw draws lines at one and two thirds of the width and the
 * height with translucent white paint.
 */
package com.melraren.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The 3x3 framing grid drawn over the live view: two vertical and two horizontal lines at the
 * thirds of the view.
 */
public class NineView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public NineView(Context context) {
		this(context, null);
	}

	public NineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Alpha 160 of 255 lets the live view show through the lines.
		paint.setColor(Color.argb(160, 255, 255, 255));
		paint.setStrokeWidth(2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		for (int i = 1; i < 3; i++) {
			// Float division keeps the thirds exact: a 1000 px wide view gets lines at 333.33 and
			// 666.67.
			canvas.drawLine(w * i / 3f, 0, w * i / 3f, h, paint);
			canvas.drawLine(0, h * i / 3f, w, h * i / 3f, paint);
		}
	}
}
