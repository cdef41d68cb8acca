package com.pelvera.android.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that tells, through isScrolling, whether the user is dragging it right now, so item
 * clicks of a drag can be told from taps.
 */
@SuppressWarnings("deprecation")
public class XoneGallery extends Gallery {
	public boolean isScrolling;

	public XoneGallery(Context context) {
		super(context);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		isScrolling = true;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		isScrolling = false;
		return super.onDown(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bResult = super.onTouchEvent(event);
		int nAction = event.getActionMasked();
		if (nAction == MotionEvent.ACTION_UP || nAction == MotionEvent.ACTION_CANCEL) {
			// Cleared after the release is handled, so a click fired by this release still sees it.
			post(new Runnable() {
				@Override
				public void run() {
					isScrolling = false;
				}
			});
		}
		return bResult;
	}
}
