/*
 * Measures and draws one line of text turned 90 degrees. onMeasure swaps the roles of width and
 * height, and onDraw rotates the canvas about the top right corner inside the padding.
 */
package com.melraren.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws one line of text turned a quarter turn clockwise (read from top to bottom), for the
 * titles of the landscape mode strip (RotateTextView).
 */
public class VerticalTextView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text = "";

	public VerticalTextView(Context context) {
		this(context, null);
	}

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics()));
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		// A new text can change the measured size, so a layout is requested as well as a redraw.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// The width is the line height plus horizontal padding, because once turned the text's
		// height lies across the view.
		int thickness = (int) Math.ceil(fm.descent - fm.ascent) + getPaddingLeft() + getPaddingRight();
		// The height is the text's advance width plus vertical padding: text 80 px long with 4 px
		// of padding top and bottom asks for 88.
		int length = (int) Math.ceil(paint.measureText(text)) + getPaddingTop() + getPaddingBottom();
		// resolveSize lets an exact or smaller size from the parent override these values.
		setMeasuredDimension(resolveSize(thickness, widthMeasureSpec),
				resolveSize(length, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// After turning, x runs down the view and y runs right to left.
		canvas.translate(getWidth() - getPaddingRight(), getPaddingTop());
		canvas.rotate(90);
		// A baseline at y = -ascent puts the glyph tops on the right padding edge.
		canvas.drawText(text, 0, -paint.getFontMetrics().ascent, paint);
		canvas.restore();
	}
}
