package com.pelvera.android.controls.curl;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pager of the content calendar. Pages turn with a page-curl look: the leaving page folds
 * away over its edge while the next one lies flat below it.
 */
public class CurlViewPager extends ViewPager {

	public CurlViewPager(Context context) {
		this(context, null);
	}

	public CurlViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPageTransformer(true, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				if (position <= -1f || position >= 1f) {
					page.setTranslationX(0f);
					page.setRotationY(0f);
					page.setAlpha(1f);
				} else if (position <= 0f) {
					// The leaving page turns about its left edge.
					page.setTranslationX(0f);
					page.setPivotX(0f);
					page.setPivotY(page.getHeight() / 2f);
					page.setRotationY(90f * position);
					page.setAlpha(1f + position / 2f);
				} else {
					// The coming page lies still under the one turning away.
					page.setTranslationX(-page.getWidth() * position);
					page.setRotationY(0f);
					page.setAlpha(1f);
				}
			}
		});
	}

	/** Sets the adapter and shows the page nStartItem at once (the middle one of the calendar's pages). */
	public void setAdapter(PagerAdapter adapter, int nStartItem) {
		setAdapter(adapter);
		setCurrentItem(nStartItem, false);
	}
}
