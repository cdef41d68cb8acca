package com.pelvera.android.contentpageview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the pages of a content pager: a horizontal pager (orientation 0) or a vertical one (any
 * other orientation). Settings made before the orientation is chosen are kept and applied to the
 * pager when it is made.
 */
public class PageContainer extends FrameLayout {
	private ViewPager _pager;
	private int _offscreenPageLimit = 1;
	private PagerAdapter _adapter;
	private ViewPager.OnPageChangeListener _pageListener;
	private View.OnTouchListener _touchListener;

	public PageContainer(Context context) {
		super(context);
	}

	public void setOrientation(int nOrientation) {
		if (_pager != null) {
			_pager.setAdapter(null);
			removeView(_pager);
		}
		_pager = nOrientation == 0 ? new ViewPager(getContext()) : new VerticalViewPager(getContext());
		_pager.setOffscreenPageLimit(_offscreenPageLimit);
		if (_pageListener != null)
			_pager.setOnPageChangeListener(_pageListener);
		if (_touchListener != null)
			_pager.setOnTouchListener(_touchListener);
		addView(_pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (_adapter != null)
			_pager.setAdapter(_adapter);
	}

	private ViewPager getPager() {
		if (_pager == null)
			setOrientation(0);
		return _pager;
	}

	public void setAdapter(PagerAdapter adapter) {
		_adapter = adapter;
		getPager().setAdapter(adapter);
	}

	public PagerAdapter getAdapter() {
		return _adapter;
	}

	public void setOffscreenPageLimit(int nLimit) {
		_offscreenPageLimit = nLimit;
		if (_pager != null)
			_pager.setOffscreenPageLimit(nLimit);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		_pageListener = listener;
		if (_pager != null)
			_pager.setOnPageChangeListener(listener);
	}

	public int getCurrentItem() {
		return _pager == null ? 0 : _pager.getCurrentItem();
	}

	public void setCurrentItem(int nItem) {
		getPager().setCurrentItem(nItem);
	}

	/** A touch listener set here (to block swiping) goes to the pager, which gets the touches. */
	@Override
	public void setOnTouchListener(View.OnTouchListener listener) {
		super.setOnTouchListener(listener);
		_touchListener = listener;
		if (_pager != null)
			_pager.setOnTouchListener(listener);
	}

	/** Drops the adapter and every page. */
	public void clearItems() {
		if (_pager != null) {
			_pager.setAdapter(null);
			_pager.removeAllViews();
		}
		_adapter = null;
		removeAllViews();
		_pager = null;
	}
}
