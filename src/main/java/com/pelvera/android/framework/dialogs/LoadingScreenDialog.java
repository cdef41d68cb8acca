/*
 * Indeterminate, non-cancelable progress dialog whose show and dismiss calls are counted, so
 * several callers can share one dialog. Each show raises a counter and opens the window if it is
 * hidden; each dismiss made while showing lowers the counter and closes the window only when it
 * reaches zero. Instances come from getNew, which applies the theme and the default loading text.
 */
package com.pelvera.android.framework.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.pelvera.android.framework.R;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ILoadingScreen;
import com.pelvera.ui.runtime.UiUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class LoadingScreenDialog extends ProgressDialog implements ILoadingScreen 
{
	/**
	 * Number of outstanding show calls. Example: show, show, dismiss leaves 1 and the dialog open;
	 * a second dismiss brings it to 0 and closes it.
	 */
	private final AtomicInteger mCounter = new AtomicInteger();
	private LoadingScreenDialog(Context mContext) {
		super(mContext);
	}

	private LoadingScreenDialog(Context mContext, int nTheme) {
		super(mContext, nTheme);
	}

	public static LoadingScreenDialog getNew(Context mContext, String sTheme)
	{
		LoadingScreenDialog mNew;

		// On API level 10 and lower the theme argument is ignored and the platform default is
		// used.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			mNew = new LoadingScreenDialog(mContext);
		else
			mNew = new LoadingScreenDialog(mContext, UiUtils.resolveAlertDialogTheme(sTheme));

		mNew.setIndeterminate(true);       
		mNew.setCancelable(false);
		mNew.setCanceledOnTouchOutside(false);

		mNew.setLoadingText(R.string.loading);

		return mNew;
	}

	@Override
	public void show() 
	{
		final int nCount = mCounter.incrementAndGet();

		if ((nCount > 0) && !isShowing())
			super.show();
	}

	@Override
	public void dismiss() 
	{
		// A dismiss while hidden only logs; the counter is left unchanged.
		if (!isShowing())
			Utils.DebugLog("XoneAndroidFramework", "Error, dismiss() called when dialog is not showing. Unbalanced show()/dismiss() call?");
		else
		{
			int nCount = mCounter.decrementAndGet();
			if (nCount <= 0)
			{
				try
				{
					super.dismiss();
				}
				catch (IllegalArgumentException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public int getVisibility()
	{
		return isShowing()?View.VISIBLE:View.GONE;
	}
	
	public void setLoadingText(CharSequence sText)
	{
		setMessage(sText);
	}

	public void setLoadingText(int nId)
	{
		// The string is resolved on the calling thread; only setMessage is posted to the UI
		// thread.
		final String sMessage = getContext().getString(nId);	
		Utils.runOnUiThread(new Runnable() 
    	{
			@Override
			public void run()
			{
				setMessage(sMessage);
			}
    	}
    	, getContext()); 
	}
}
