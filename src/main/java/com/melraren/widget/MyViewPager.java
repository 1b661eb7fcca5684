/*
 * A ViewPager whose touches can be refused: with scrollable false, both touch methods return false
 * without calling super, so the pager neither intercepts nor drags.
 */
package com.melraren.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The support library's ViewPager with swiping that can be switched off (while recording). Like
 * it, it builds no page before its first layout: setAdapter and setCurrentItem only remember.
 */
public class MyViewPager extends ViewPager {

	/**
	 * Lets listeners be declared against this class's name. It adds no methods.
	 */
	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}

	/**
	 * Starts true, so the pager swipes like a plain ViewPager until setScrollable(false) is
	 * called.
	 */
	private boolean scrollable = true;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The screens give the current title its pointer as the first pages are made, after the
		// title strip was measured: measure again once so the strip holds the pointer and the title.
		if (!isLaidOut()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When swiping is off, super is never called, so the event passes to the children
		// untouched.
		return scrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false means the pager does not consume the event.
		return scrollable && super.onTouchEvent(ev);
	}
}
