/*
 * Horizontal, determinate progress dialog, non-cancelable and centered at wrap-content size,
 * created through getNew with either a given theme or the application's theme. The attach and
 * detach callbacks set a flag recording whether its window is attached, and isAttachedToWindow
 * exposes that flag.
 */
package com.pelvera.android.framework.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.ui.runtime.UiUtils;

public class ScriptProgressDialog extends ProgressDialog {

	private boolean isAttachedToWindow = false;
	
	private ScriptProgressDialog(Context mContext) {
		super(mContext);
		init();
	}

	private ScriptProgressDialog(Context mContext, int nTheme) {
		super(mContext, nTheme);
		init();
	}

	public static ScriptProgressDialog getNew(Context mContext)
	{
		return getNew(mContext, xoneApp.getApplication().getAppTheme());
	}

	
	public static ScriptProgressDialog getNew(Context mContext, String sTheme)
	{
		ScriptProgressDialog mNew;

		// On API level 10 and lower the theme is ignored and the platform default applies.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
			mNew = new ScriptProgressDialog(mContext);
		else
			mNew = new ScriptProgressDialog(mContext, UiUtils.resolveAlertDialogTheme(sTheme));

		return mNew;
	}

	private void init()
	{
		// Starts at 0 with an empty message and no title, so callers set progress and text after
		// creation.
		setIndeterminate(false);			
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setProgress(0);
		setMessage("");
		setTitle(null);
		setCancelable(false);
		Window dialogWindow = getWindow();
		dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogWindow.setGravity(Gravity.CENTER);

	}
	
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttachedToWindow = true;
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		isAttachedToWindow = false;
	}
	
	public boolean isAttachedToWindow() {
		return isAttachedToWindow;
	}
}
