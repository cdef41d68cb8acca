/*
 * Carries one bundle of public, mutable fields: a target view, context, app, data object, layout,
 * position flags, parent and screen sizes, zoom, a factor and frame bitmaps. The constructor
 * copies every argument and starts both status flags false.
 */
package com.pelvera.absclass;

import android.content.Context;
import android.view.View;

import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.List;

public class DispatcherStruc {
	/**
	 * The Boolean arguments are unboxed into boolean fields, so passing null for any of them
	 * throws NullPointerException.
	 */
	public DispatcherStruc(View TargetView, Context context,
			IXoneAndroidApp application, String group, IEditBaseContent parent,
			IXoneObject objItem, XoneDataLayout layout, Boolean bStart,
			Boolean bEnd, Boolean bLast, Boolean bDisableEdit, int parentWidth, int parentHeight,
			int screenWidth, int screenHeight, int zoomX, int zoomY, int factor, List<FrameBitmapData> bitmaps) {
		Group = group;
		this.TargetView = TargetView;
		this.context = context;
		this.app = application;
		this.parent = parent;
		this.objItem = objItem;
		this.layout = layout;
		this.bStart = bStart;
		this.bEnd = bEnd;
		this.bLast = bLast;
		this.bDisableEdit = bDisableEdit;
		this.parentHeight = parentHeight;
		this.parentWidth = parentWidth;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
		this.ZoomX = zoomX;
		this.ZoomY = zoomY;
		this.factor = factor;
		this.bitmaps = bitmaps;
		
		// Both status flags always start false; they are public, so whoever holds the object
		// updates them.
		isProcessing = false;
		finishWithError = false;
	}

	public String Group;
	public View TargetView;
	public Context context;
	public IXoneAndroidApp app;	
	public IEditBaseContent parent;
	public IXoneObject objItem;
	public XoneDataLayout layout;
	public boolean bStart;
	public boolean bEnd;
	public boolean bLast;
	public boolean bDisableEdit;
	public int parentWidth;
	public int parentHeight;
	public int screenWidth;
	public int screenHeight;
	public int ZoomX;
	public int ZoomY;
	public int factor;

	public List<FrameBitmapData> bitmaps;

	public boolean isProcessing;
	public boolean finishWithError;
	
}
