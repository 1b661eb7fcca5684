/*
 * Adds nothing to StickyGridAdapter: the constructor hands the context, items and grid straight to
 * it, so any change to the cells belongs in the parent class.
 */
package com.melraren.ion;

import android.content.Context;
import android.widget.GridView;

import com.melraren.snapcam.widget.stickygridheaders.GridItem;
import com.melraren.snapcam.widget.stickygridheaders.StickyGridAdapter;

import java.util.List;

/**
 * The grid of the ION card screen: the same cells as the Snap card's (its items are HTTP paths on
 * the ION camera too).
 */
public class StickyIONGridAdapter extends StickyGridAdapter {

	public StickyIONGridAdapter(Context context, List<GridItem> list, GridView mGridView) {
		super(context, list, mGridView);
	}
}
