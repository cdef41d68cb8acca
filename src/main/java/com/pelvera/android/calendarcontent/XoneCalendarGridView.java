package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.widget.GridView;

/**
 * The grid of calendar cells. It sits in a ScrollView next to the hour column, so it measures
 * itself with the full height of all its rows instead of scrolling on its own.
 */
public class XoneCalendarGridView extends GridView {

	public XoneCalendarGridView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
