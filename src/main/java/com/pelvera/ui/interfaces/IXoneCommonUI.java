package com.pelvera.ui.interfaces;

import android.view.View;

import com.pelvera.interfaces.IXoneObject;

import java.io.File;

/**
 * What views ask of the screen or view that holds them: opening objects, the selected property and
 * view, and writing values back to the data object.
 */
public interface IXoneCommonUI {
	public abstract void editCustomObject(IXoneObject obj);

	public abstract void setPropSelected(String value);

	public abstract String getPropSelected();

	public abstract void setViewSelected(View value);

	public abstract boolean updateLastFoscusView();

	public abstract void setScrollSeleted(int x, int y);

	public abstract void createMapView(IXoneObject objItem, String propName);

	public abstract void UpdateDataObjecValue(IXoneObject objItem, String sProp, File value);

	public abstract void UpdateDataObjecValue(IXoneObject objItem, String sProp, String value);

	public abstract void UpdateDataObjecValue(IXoneObject objItem, String sProp, String value, Boolean bForceRefresh);

	public abstract void UpdateDataObjecValue(IXoneObject objItem, String sProp, Object[] value);

	public abstract void UpdateDataObjecValue(IXoneObject objItem, String sProp, Object[] value, Boolean bForceRefresh);

	public abstract void Refresh();

	public abstract void setPostOnchange(String sPostOnchange);

	public abstract String getPostOnchange();
}
