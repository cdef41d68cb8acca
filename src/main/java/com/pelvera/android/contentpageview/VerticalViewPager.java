package com.pelvera.android.contentpageview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pager whose pages follow each other from top to bottom: the pages are laid over each other by
 * a transformer, and vertical drags are handed to the pager as horizontal ones.
 */
public class VerticalViewPager extends ViewPager {

	/** Listener of page changes of this pager (the same calls as the horizontal pager's). */
	public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
	}

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_NEVER);
		setPageTransformer(true, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// Undo the horizontal slide and move the page vertically by the same fraction.
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(position * page.getHeight());
				page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
			}
		});
	}

	/** Swaps the coordinates of a touch, so a vertical move reads as a horizontal one. */
	private MotionEvent swapXY(MotionEvent ev) {
		float nWidth = getWidth();
		float nHeight = getHeight();
		if (nWidth == 0 || nHeight == 0)
			return ev;
		ev.setLocation((ev.getY() / nHeight) * nWidth, (ev.getX() / nWidth) * nHeight);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean bIntercepted = super.onInterceptTouchEvent(swapXY(ev));
		swapXY(ev);
		return bIntercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(swapXY(ev));
	}
}
