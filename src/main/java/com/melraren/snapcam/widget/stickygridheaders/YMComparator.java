package com.melraren.snapcam.widget.stickygridheaders;

import java.util.Comparator;

public class YMComparator implements Comparator<GridItem>
{
	@Override
	public int compare(GridItem o1, GridItem o2)
	{
		// Newest first: a later getCompareDate sorts before an earlier one, and equal times
		// compare as 0.
		return o1.getCompareDate().getTime() < o2.getCompareDate().getTime() ? 1
				: o1.getCompareDate().getTime() > o2.getCompareDate().getTime() ? -1
						: 0;
	}
}
