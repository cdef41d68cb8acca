package com.pelvera.interfaces;

import android.content.Context;

import com.pelvera.properties.PropData;

/**
 * A field view that an edit screen refreshes in place.
 */
public interface IRefreshable {
	public abstract void refreshView(Context context, IXoneAndroidApp app, IEditBaseContent editContent, IXoneObject objItem,
			PropData prop, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit, IXoneCSSBaseObject cssItem,
			int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nPosition, int nMinFontSize,
			int nBlinkInterval);
}
