/*
 * Makes a MyViewPager page vertically with two cooperating parts. A page transformer cancels each
 * page's horizontal offset and moves it down by the same fraction of its height. The touch
 * handling maps the vertical position onto the horizontal axis before ViewPager sees it, so an
 * upward drag pages like a leftward one.
 */
package com.melraren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A MyViewPager that pages up and down: each page is moved from its place in the row to the
 * same place in a column, and touches reach the pager with x and y swapped.
 */
public class VerticalViewPager extends MyViewPager {

	public interface OnPageChangeListener extends MyViewPager.OnPageChangeListener {
	}

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setPageTransformer(false, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// At position 1, the next page, the page shifts back one width and down one
				// height, so it sits just below the current page.
				page.setTranslationX(-position * page.getWidth());
				page.setTranslationY(position * page.getHeight());
			}
		});
	}

	/** Builds the pages for the current item; ViewPager does it in its next measure pass. */
	public void populate() {
		requestLayout();
	}

	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth(), height = getHeight();
		// Scales as well as swaps, so the full height maps to the full width. On a 1080 x 1920
		// view, y 960 becomes x 540 and x 540 becomes y 960.
		ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// The mapping is its own inverse, so a second call restores the event. Children that
		// receive it when the pager does not intercept see the true coordinates.
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Left swapped, because the pager handles the event itself from here.
		return super.onTouchEvent(swapXY(ev));
	}
}
