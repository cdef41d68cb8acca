package com.pelvera.android.framework.controls;

import android.content.Context;
import android.widget.HorizontalScrollView;

import com.pelvera.interfaces.IScrollViewListener;

/**
 * Horizontal scroll container of a frame that reports every scroll change to its listener.
 */
public class XoneHorizontalScrollView extends HorizontalScrollView implements IScrollViewListener {
	private OnScrollChangedListener _scrollListener;

	public XoneHorizontalScrollView(Context context) {
		super(context);
	}

	@Override
	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		_scrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (_scrollListener != null)
			_scrollListener.onScrollChanged(this, l, t, oldl, oldt);
	}
}
