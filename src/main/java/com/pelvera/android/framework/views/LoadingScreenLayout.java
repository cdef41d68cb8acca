/*
 * A LinearLayout loading overlay whose visibility is reference-counted: each show raises an atomic
 * counter and makes it visible, and each dismiss lowers it and hides it at zero or below. The
 * message TextView is looked up by id among its children on first use.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.interfaces.ILoadingScreen;

import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public class LoadingScreenLayout extends LinearLayout implements ILoadingScreen {
	/**
	 * Calls to show and dismiss must be paired. Two shows and one dismiss leave it visible. An
	 * unpaired dismiss takes the count to -1, so the next show only reaches 0 and stays hidden.
	 */
	private final AtomicInteger mCounter = new AtomicInteger();

	public LoadingScreenLayout(Context mContext) {
		super(mContext);
	}

	public LoadingScreenLayout(Context mContext, AttributeSet mAttrs) {
		super(mContext, mAttrs);
	}

	public LoadingScreenLayout(Context mContext, AttributeSet mAttrs,
			int nDefStyleAttr) {
		super(mContext, mAttrs, nDefStyleAttr);
	}
	
	public LoadingScreenLayout(Context mContext, AttributeSet mAttrs,
			int nDefStyleAttr, int nDefStyleRes) {
		super(mContext, mAttrs, nDefStyleAttr, nDefStyleRes);
	}
	
	private TextView vMessage;
	private void lazyInit() {
		if (vMessage == null)
			vMessage = (TextView) findViewById(R.id.editviewmaintxt);
	}
	
	@Override
	public void show() {
		lazyInit();
		int nCount = mCounter.incrementAndGet();
		if (nCount > 0 && getVisibility() != View.VISIBLE) {
			setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void dismiss() {
		lazyInit();
		int nCount = mCounter.decrementAndGet();
		if (nCount <= 0 && getVisibility() != View.GONE) {
			setVisibility(View.GONE);
		}
	}
	
	@Override
	public int getVisibility() {
		return super.getVisibility();
	}
	
	@Override
	public void setLoadingText(CharSequence s) {
		lazyInit();
		vMessage.setText(s);
	}
	
	@Override
	public void setLoadingText(int nResourceId) {
		lazyInit();
		String sText = getContext().getString(nResourceId);
		vMessage.setText(sText);
	}
}
