/*
 * Shows the previous, current and next page titles of the parent ViewPager in three stacked
 * RotateTextViews. On attach, it takes its parent as the pager and listens for page and adapter
 * changes. Every change calls updateText, which asks the adapter for the three titles and hides
 * any title whose position is out of range. It must be a direct child of a ViewPager, and
 * detaching removes the listeners it added.
 */
package com.melraren.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * The title column of a VerticalViewPager (its direct child, kept out of the pages as a decor
 * view): the previous page's title above, the current one with the pointer, the next below.
 */
@ViewPager.DecorView
public class VerticalPagerTitleStrip extends LinearLayout {

	private final RotateTextView mPrevText, mCurrText, mNextText;
	private ViewPager mPager;
	/**
	 * One object serves as both kinds of listener, so attach and detach add and remove the same
	 * instance.
	 */
	private final PageListener mPageListener = new PageListener();

	public VerticalPagerTitleStrip(Context context) {
		this(context, null);
	}

	public VerticalPagerTitleStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		addView(mPrevText = new RotateTextView(context));
		addView(mCurrText = new RotateTextView(context));
		addView(mNextText = new RotateTextView(context));
	}

	public RotateTextView getPrevText() {
		return mPrevText;
	}

	public RotateTextView getNextText() {
		return mNextText;
	}

	/** The gap in pixels between the current title and each neighbour. */
	public void setTextSpacing(int spacing) {
		// Only the current title gets margins, so the gap lies on both sides of it.
		LayoutParams lp = (LayoutParams) mCurrText.getLayoutParams();
		// When the margins are already right, this skips setLayoutParams and the layout pass it
		// requests.
		if (lp.topMargin != spacing || lp.bottomMargin != spacing) {
			lp.setMargins(0, spacing, 0, spacing);
			mCurrText.setLayoutParams(lp);
		}
	}

	public void setTextColor(int color) {
		mPrevText.setTextColor(color);
		mCurrText.setTextColor(color);
		mNextText.setTextColor(color);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The cast throws if the parent is not a ViewPager, so the strip must already be inside
		// the pager when it attaches.
		mPager = (ViewPager) getParent();
		mPager.addOnPageChangeListener(mPageListener);
		mPager.addOnAdapterChangeListener(mPageListener);
		// Fills in the titles at once, because no listener fires for the state already in place.
		updateText();
	}

	@Override
	protected void onDetachedFromWindow() {
		mPager.removeOnPageChangeListener(mPageListener);
		mPager.removeOnAdapterChangeListener(mPageListener);
		super.onDetachedFromWindow();
	}

	private void updateText() {
		int current = mPager.getCurrentItem();
		// On the first page current - 1 is -1, so setTitle hides the previous title.
		setTitle(mPrevText, current - 1, false);
		setTitle(mCurrText, current, true);
		setTitle(mNextText, current + 1, false);
	}

	private void setTitle(RotateTextView view, int position, boolean pointer) {
		PagerAdapter adapter = mPager.getAdapter();
		// No adapter, a position below 0, or one at or past getCount hides the title. With 3 pages
		// and current 2, the next title (position 3) is hidden.
		boolean shown = adapter != null && position >= 0 && position < adapter.getCount();
		// String.valueOf turns a null page title into the text "null".
		view.setText(shown ? String.valueOf(adapter.getPageTitle(position)) : "", pointer);
		// INVISIBLE rather than GONE keeps the child in the layout.
		view.setVisibility(shown ? VISIBLE : INVISIBLE);
	}

	private class PageListener extends ViewPager.SimpleOnPageChangeListener
			implements ViewPager.OnAdapterChangeListener {

		@Override
		public void onPageSelected(int position) {
			updateText();
		}

		@Override
		public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
			updateText();
		}
	}
}
