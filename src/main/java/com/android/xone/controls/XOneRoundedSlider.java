/*
 * Binds a circular SeekArc to one property of an IXoneObject, so the arc shows the stored number
 * and writes back whatever the user drags it to. The constructor or createView stores the object,
 * property name and size limits, then init reads the property's attributes (size, margins,
 * visibility, range, thumb, colours, direction), builds the arc and loads the current value.
 * refreshXOneProperty and Refresh later re-read visibility and editability and reload the value.
 * The arc's range is shifted by the absolute minimum: refreshValue adds it when loading, and
 * onProgressChanged subtracts it when storing.
 */
package com.android.xone.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XOneRoundedSlider extends LinearLayout implements IXoneView,IDisposable,SeekArc.OnSeekArcChangeListener
{
	private SeekArc vSeekArc=null;
	private IXoneObject mObjItem=null;
	private XoneDataLayout mDataLayout=null;
	private boolean bDisableVisible;
	private boolean bDisableEdit;
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	private String sProp=null;
	private int nWidth;
	private int nHeight;
	/**
	 * Only the absolute value of nMin is used, as an offset added when loading and subtracted when
	 * storing, so the arc's progress never needs to go below zero for a negative minimum.
	 */
	private int nMin;
	private int nMax;
	private String sBarColor=null;
	private String sTrackColor=null;
	private boolean bClockwise;
	private static final String PROP_ATTR_CLOCKWISE="clockwise";
	public XOneRoundedSlider(Context mContext) 
	{
		super(mContext);
	}
	
	/**
	 * A true bDisableEdit forces the control read-only; otherwise ControlsUtils decides from the
	 * property. The tag here carries a "##ITEM##" prefix, while createView tags with the bare
	 * property name.
	 */
	public XOneRoundedSlider(Context mContext, IXoneObject mObjItem,PropData mProp,boolean bDisableEdit,int nParentWidth,int nParentHeight,int nScreenWidth,int nScreenHeight) 
	{
		this(mContext);
		this.mObjItem=mObjItem;
		sProp=mProp.getPropName();
		this.bDisableEdit=bDisableEdit;
		this.nParentWidth=nParentWidth;
		this.nParentHeight=nParentHeight;
		this.nScreenWidth=nScreenWidth;
		this.nScreenHeight=nScreenHeight;
		if(!bDisableEdit)
			this.bDisableEdit=ControlsUtils.getDisableEdit(mObjItem,sProp);
		else
			this.bDisableEdit=true;		
		setTag("##ITEM##"+sProp);
		
		init();
	}
	
	/**
	 * Every read goes through mObjItem and sProp, so both must be set before init runs; any
	 * failure is rethrown unchecked.
	 */
	private void init()
	{
		try
		{
			IXoneAndroidApp mApp=(IXoneAndroidApp)getContext().getApplicationContext();			
			// The disablevisible attribute is a formula evaluated against the bound object; a true
			// result hides the whole control.
			bDisableVisible=FormulaUtils.evalFormula(mObjItem,mObjItem.FieldPropertyValue(sProp,"disablevisible"));
			int baseWidth = mApp.getBaseWidth();
			int baseHeight = mApp.getBaseHeight();
			nWidth=Utils.getDimensionFromString(getContext(), mObjItem.FieldPropertyValue(sProp,"width"), baseWidth, nParentWidth, nScreenWidth);
			nHeight=Utils.getDimensionFromString(getContext(), mObjItem.FieldPropertyValue(sProp,"height"), baseHeight, nParentHeight, nScreenHeight);
			vSeekArc=new SeekArc(getContext());

			int lMargin = Utils.getMarginFromString(getContext(), mObjItem.FieldPropertyValue(sProp,"lmargin"), mApp.getBaseWidth(), nParentWidth, nScreenWidth);
			int rMargin = Utils.getMarginFromString(getContext(), mObjItem.FieldPropertyValue(sProp,"rmargin"), mApp.getBaseWidth(), nParentWidth, nScreenWidth);
			int tMargin = Utils.getMarginFromString(getContext(), mObjItem.FieldPropertyValue(sProp,"tmargin"), mApp.getBaseHeight(), nParentHeight, nScreenHeight);
			int bMargin = Utils.getMarginFromString(getContext(), mObjItem.FieldPropertyValue(sProp,"bmargin"), mApp.getBaseHeight(), nParentHeight, nScreenHeight);

			vSeekArc.setPadding(lMargin, tMargin, rMargin, bMargin);
			setAttributes(mApp);
			if(bDisableVisible)
				setVisibility(View.GONE);
			else
			{
				setVisibility(View.VISIBLE);
				invalidate();
			}
			// Explicit layout params are set only when at least one dimension is positive, but
			// addView always passes nWidth and nHeight to the arc.
			if(nWidth>0 || nHeight>0)
			{
				ViewGroup.LayoutParams ly=new LayoutParams(nWidth, nHeight);
				setLayoutParams(ly);
				ViewGroup.LayoutParams ly1=new LayoutParams(nWidth, nHeight);
				vSeekArc.setLayoutParams(ly1);
			}
			vSeekArc.setOnSeekArcChangeListener(this);
			addView(vSeekArc,nWidth,nHeight);
			refreshValue();

		}
		catch (Exception ex) 
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * bDisableEdit is re-queried only while it is false; once true, the else branch keeps it true
	 * on every later refresh.
	 */
	public void refreshXOneProperty(IXoneObject mObjItem,
			PropData mPropData) throws Exception {
		this.mObjItem=mObjItem;
		sProp=mPropData.getPropName();
		bDisableVisible=FormulaUtils.evalFormula(this.mObjItem,this.mObjItem.FieldPropertyValue(sProp,"disablevisible"));
		if(bDisableVisible)
			setVisibility(View.GONE);
		else
		{
			if(!bDisableEdit)
				this.bDisableEdit=ControlsUtils.getDisableEdit(this.mObjItem,sProp);
			else
				bDisableEdit=true;
			setVisibility(View.VISIBLE);
			refreshValue();
			refreshDisableEdit();
		}	
	}

	private void setAttributes(IXoneAndroidApp mApp) throws Exception
	{
		nMin=NumberUtils.SafeToInt(mObjItem.FieldPropertyValue(sProp,"min"));
		nMax=NumberUtils.SafeToInt(mObjItem.FieldPropertyValue(sProp,"max"));
		// A max of 0 falls back to 10. With min -5 and max 10, setMax receives 15, so the arc runs
		// from 0 to 15 and maps back to -5 through 10.
		if(nMax==0)
			nMax=10;
		vSeekArc.setMax(nMax +Math.abs(nMin));

		String sThumbPath=Utils.getAbsolutePath(mApp.getAppName(),mApp.getExecutionPath(), mObjItem.FieldPropertyValue(sProp,"img-thumb"),false, 2);
		if(!TextUtils.isEmpty(sThumbPath))
		{
			File fThumbImg=new File(sThumbPath);
			if(fThumbImg.exists() && fThumbImg.isFile())
			{
				// The transparent 100 by 100 shape sits under the image in a LayerDrawable, whose
				// intrinsic size is the largest of its layers, so the thumb is at least that size
				// even for a smaller image.
				ShapeDrawable mShape=new ShapeDrawable();
				mShape.getPaint().setColor(Color.TRANSPARENT);
				mShape.setIntrinsicWidth(100);
				mShape.setIntrinsicHeight(100);
				Drawable drThumb=BitmapDrawable.createFromPath(sThumbPath);
				LayerDrawable mLayerDrawable=new LayerDrawable(new Drawable[]{mShape,drThumb});
				vSeekArc.setThumb(mLayerDrawable);
			}
		}
		sBarColor=mObjItem.FieldPropertyValue(sProp, "bar-color");
		sTrackColor=mObjItem.FieldPropertyValue(sProp, "track-color");
		// Direction defaults to clockwise when the attribute is absent or cannot be parsed.
		bClockwise=StringUtils.ParseBoolValue(mObjItem.FieldPropertyValue(sProp, PROP_ATTR_CLOCKWISE),true);
		// Empty colour attributes leave the arc's own colours in place.
		if(!TextUtils.isEmpty(sBarColor))
			vSeekArc.setProgressBarColor(sBarColor);
		if(!TextUtils.isEmpty(sTrackColor))
			vSeekArc.setTrackColor(sTrackColor);

		vSeekArc.setClockwise(bClockwise);
		
		refreshDisableEdit();
		

	}

	@Override
	public void onProgressChanged(SeekArc vSeekArc, int nProgress,boolean bFromUser) 
	{
		 // Progress is mapped back by subtracting |nMin|. With min -5, progress 8 is stored as 3.
		 // Only user changes are stored, so setProgress calls in refreshValue leave the object untouched.
		 if(!bFromUser)
			 return;
		 int i=nProgress-Math.abs(nMin);
		 try 
		 {
			 // A failed write is only printed, so the arc keeps the user's position even though
			 // the object may hold the old value.
			 mObjItem.put(sProp,i);
		 }
		 catch (Exception ex) 
		 {
			ex.printStackTrace();
		 }
	}

	@Override
	public void onStartTrackingTouch(SeekArc vSeekArc) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekArc vSeekArc) {
		
	}

	/**
	 * Clears references only; refreshValue, refreshDisableEdit and the listener dereference
	 * vSeekArc, mObjItem or sProp, so none of them may run after dispose.
	 */
	@Override
	public boolean dispose() 
	{
		vSeekArc=null;
		mObjItem=null;
		mDataLayout=null;
		sProp=null;
		sBarColor=null;
		sTrackColor=null;
		return true;
	}

	/**
	 * The property name comes from the data layout's PropData, and bDisableEdit is used as given,
	 * without consulting ControlsUtils.
	 */
	@Override
	public void createView(Context mContext, IXoneAndroidApp mApp,
			IEditBaseContent mParent, IXoneObject mObjItem,
			XoneDataLayout mDataLayout, Boolean bStart, Boolean bEnd,
			Boolean bLast, Boolean bDisableEdit, IXoneCSSBaseObject mCssItem,
			int nParentWidth, int nParentHeight, int nScreenWidth,
			int nScreenHeight, int nFactor, List<FrameBitmapData> mBitmaps,
			int nZoomX, int nZoomY) 
		{
			this.mObjItem=mObjItem;
			sProp=mDataLayout.getPropData().getPropName();
			this.bDisableEdit=bDisableEdit;
			this.nParentWidth=nParentWidth;
			this.nParentHeight=nParentHeight;
			this.nScreenWidth=nScreenWidth;
			this.nScreenHeight=nScreenHeight;
			setTag(sProp);
			init();	
	}

	/**
	 * Always reports not created.
	 */
	@Override
	public boolean isCreated() {
		return false;
	}

	/**
	 * Unlike refreshXOneProperty, hidden and disabled state come from the data layout's flags
	 * rather than from the property's formulas, and mDataLayout is kept.
	 */
	@Override
	public void Refresh(Context mContext, IXoneAndroidApp mApp,
			IEditBaseContent mParent, IXoneObject mObjItem,
			XoneDataLayout mDataLayout, Boolean bDisableEdit,
			IXoneCSSBaseObject mCssItem, int nParentWidth, int nParentHeight,
			int nScreenWidth, int nScreenHeight, int nFactor,
			List<FrameBitmapData> mBitmaps, int nZoomX, int nZoomY) 
	{
		try
		{
			this.mObjItem=mObjItem;
			this.mDataLayout=mDataLayout;
			this.sProp=this.mDataLayout.getPropData().getPropName();
			bDisableVisible=this.mDataLayout.IsHidden();
			this.bDisableEdit=this.mDataLayout.IsDisabled();
			if(bDisableVisible)
				setVisibility(View.GONE);
			else
			{
				setVisibility(View.VISIBLE);
				refreshValue();
				refreshDisableEdit();
			}
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	private void refreshValue() throws Exception
	{
		// The raw field is converted with SafeToInt; with min -5 and a stored 3, the arc gets
		// progress 8, the inverse of onProgressChanged.
		String sValue=mObjItem.GetRawStringField(sProp);
		int nValue=NumberUtils.SafeToInt(sValue);
		vSeekArc.setProgress(Math.abs(nMin)+nValue);
	}

	@Override
	public void setObjectId(Object nId) {

	}

	@Override
	public Object getObjectId() {
		return null;
	}

	@Override
	public void setExternalEnabled(boolean bEnabled) {
		
		
	}
	
	/**
	 * The arc is enabled exactly when editing is allowed, so a read-only control still shows its
	 * value but ignores touches.
	 */
	private void refreshDisableEdit()
	{
		vSeekArc.setEnabled(!bDisableEdit);
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}

}
