package com.pelvera.android.framework.controls;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

/**
 * Drawer layout (R.id.drawer_layout) whose drawers may take the full width. It remembers which
 * sides got a drawer; DrawerLayout itself refuses to open a side without one.
 */
public class FullDrawerLayout extends DrawerLayout {
	private boolean _hasLeftDrawer;
	private boolean _hasRightDrawer;

	public FullDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHasLeftDrawer(boolean bHas) {
		_hasLeftDrawer = bHas;
	}

	public void setHasRightDrawer(boolean bHas) {
		_hasRightDrawer = bHas;
	}

	/**
	 * A drawer child measured with MATCH_PARENT width covers the whole layout, which
	 * DrawerLayout's own measure would keep 64dp short of.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int nWidth = getMeasuredWidth();
		int nHeight = getMeasuredHeight();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.gravity != Gravity.NO_GRAVITY && lp.width == LayoutParams.MATCH_PARENT) {
				child.measure(MeasureSpec.makeMeasureSpec(nWidth - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(nHeight - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY));
			}
		}
	}
}
