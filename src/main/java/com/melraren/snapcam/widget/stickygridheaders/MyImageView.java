/*
 * A thumbnail view that measures itself as a square of the width it is offered, and hands that
 * size to a listener that the adapter uses as the decode size.
 */
package com.melraren.snapcam.widget.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The thumbnail of a grid cell: square, as wide as its column, and it reports its measured size
 * so thumbnails are decoded at that size.
 */
public class MyImageView extends ImageView
{
	public interface OnMeasureListener
	{
		void onMeasureSize(int width, int height);
	}

	private OnMeasureListener onMeasureListener;

	public MyImageView(Context context)
	{
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnMeasureListener(OnMeasureListener onMeasureListener)
	{
		this.onMeasureListener = onMeasureListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Passing the width spec for the height too makes the view square: a column 120 px wide
		// gives 120 x 120.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
		if (onMeasureListener != null)
		{
			onMeasureListener.onMeasureSize(getMeasuredWidth(), getMeasuredHeight());
		}
	}
}
