package com.pelvera.interfaces;

import android.view.ViewGroup;

/**
 * A scroll container that reports its scroll changes to one listener.
 */
public interface IScrollViewListener {
	public interface OnScrollChangedListener {
		public abstract void onScrollChanged(ViewGroup scroll, int l, int t, int oldl, int oldt);
	}

	public abstract void setOnScrollChangedListener(OnScrollChangedListener listener);
}
