/*
 * Exposes the three title TextViews of PagerTitleStrip by child index, so callers can style them
 * once the strip is built.
 */
package com.melraren.widget;

import android.content.Context;
import android.support.v4.view.PagerTitleStrip;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The support library's PagerTitleStrip (a direct child of the pager), with its three titles
 * reachable so the screens can style them and make the neighbours clickable.
 */
public class MyPagerTitleStrip extends PagerTitleStrip {

	public MyPagerTitleStrip(Context context) {
		super(context);
	}

	public MyPagerTitleStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// PagerTitleStrip adds its titles as children in the order previous, current, next.
	public TextView getPrevText() {
		// Valid only after PagerTitleStrip's constructor has added its children. The cast assumes
		// each child is a TextView.
		return (TextView) getChildAt(0);
	}

	public TextView getCurrText() {
		return (TextView) getChildAt(1);
	}

	public TextView getNextText() {
		return (TextView) getChildAt(2);
	}
}
