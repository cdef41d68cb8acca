/*
 * Binds one integer property of a data object to an Android SeekBar inside a horizontal-free
 * LinearLayout wrapper. The control is built either by the eight-argument constructor or by
 * createView, and both store the object, property name and sizes before calling init. init builds
 * the SeekBar, reads min, max, thumb image and colours through setAttributes, sets size and
 * visibility, then loads the stored value. User drags are written back as progress plus min, while
 * refreshXOneProperty and Refresh reload visibility, edit state and value. Bar and track colours
 * are tinted only while the control is editable.
 */
package com.android.xone.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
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
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import xone.utils.NumberUtils;

/**
 * Shared state has an order rule: nMin and the SeekBar's max must be set by setAttributes before
 * refreshValue or onProgressChanged use them, or the value offset is wrong.
 */
public class XOneSlider extends LinearLayout implements IXoneView, SeekBar.OnSeekBarChangeListener, IDisposable {

	public static final String PROP_ATTR_BAR_COLOR = "bar-color";
	public static final String PROP_ATTR_TRACK_COLOR = "track-color";
	/**
	 * Looked up once when the class loads and shared by every instance, then invoked by
	 * applyBarColor through WrapReflection.SafeInvoke.
	 */
	private static Method mGetStateDrawableIndex = WrapReflection.SafeGetMethod(StateListDrawable.class, "getStateDrawableIndex", new Class<?>[]{int[].class});
	private static Method mGetStateDrawable = WrapReflection.SafeGetMethod(StateListDrawable.class, "getStateDrawable", new Class<?>[]{int.class});
	
	
	private XoneDataLayout mDataLayout;
	private IXoneObject mObjItem = null;
	private String sProp = null;
	private SeekBar vSeekBar;
	/**
	 * Value range read from the property attributes; progress on the bar is always relative to
	 * nMin.
	 */
	private int nMax;
	private int nMin;
	private boolean bDisableEdit;
	private boolean bDisableVisible;
	/**
	 * Sizes in pixels resolved in init; the parent and screen sizes are kept so the margin methods
	 * can resolve relative values later.
	 */
	private int nWidth;
	private int nHeight;
	private int nParentWidth;
	private int nParentHeight;
	private int nScreenWidth;
	private int nScreenHeight;
	private String sBarColor;
	private String sTrackColor; 
	
	
	public XOneSlider(Context mContext){
		super(mContext);
	}
	
	/**
	 * All fields are assigned before init runs, because init, setAttributes and the padding step
	 * read them. A caller passing bDisableEdit true forces the control read-only; otherwise the
	 * property's own disable-edit setting decides.
	 */
	public XOneSlider(Context mContext,IXoneObject Item,PropData Prop,boolean bDisableEdit,int nParentWidth,int nParentHeight,int nScreenWidth,int nScreenHeight)
	{
		this(mContext);
		mObjItem = Item;
		sProp = Prop.getPropName();
		this.bDisableEdit = bDisableEdit;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		try {
			// Any failure evaluating the disablevisible formula aborts construction as a
			// RuntimeException.
			bDisableVisible = FormulaUtils.evalFormula(mObjItem, mObjItem.FieldPropertyValue(sProp, "disablevisible"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (!bDisableEdit)
			this.bDisableEdit = ControlsUtils.getDisableEdit(mObjItem, sProp);
		else
			this.bDisableEdit = true;
		// The tag is the property name with a "##ITEM##" prefix, unlike createView, which tags
		// with the bare name.
		this.setTag("##ITEM##"+sProp);
		init();
		applyViewPadding();
	}
	private void init(){
		try
		{
			IXoneAndroidApp mApp = (IXoneAndroidApp)getContext().getApplicationContext();
			// The SeekBar gets a context themed with the application's theme rather than this
			// view's context.
			vSeekBar = new SeekBar(UiUtils.resolveTheme(getContext(), ((IXoneAndroidApp)getContext().getApplicationContext()).getAppTheme()));
			final int nBaseWidth = mApp.getBaseWidth();
			final int nBaseHeight = mApp.getBaseHeight();
			// Width and height fall back to WRAP_CONTENT when the attribute gives no usable size.
			nWidth = Utils.getDimensionFromString(getContext(),(mObjItem.FieldPropertyValue(sProp, "width")), nBaseWidth, nParentWidth, nScreenWidth,ViewGroup.LayoutParams.WRAP_CONTENT);
			nHeight = Utils.getDimensionFromString(getContext(),(mObjItem.FieldPropertyValue(sProp, "height")), nBaseHeight, nParentHeight, nScreenHeight,ViewGroup.LayoutParams.WRAP_CONTENT);
			// Must run before refreshValue below, since it sets nMin and the bar's max that the
			// initial progress depends on.
			setAttributes(mApp);
			if (bDisableVisible){
				setVisibility(View.GONE);
			}
			else
			{				
				setVisibility(View.VISIBLE);
				invalidate();
			}
			// Layout params are replaced only when at least one dimension is positive; otherwise
			// whatever params the view already has are kept.
			if ((nWidth>0) || (nHeight>0)){
		        ViewGroup.LayoutParams ly = new LinearLayout.LayoutParams(nWidth, nHeight);
		        this.setLayoutParams(ly);
		        ViewGroup.LayoutParams ly1 = new LinearLayout.LayoutParams(nWidth, nHeight);
		        this.setLayoutParams(ly1);
			}	
			// The listener is attached before refreshValue. The initial setProgress is not written
			// back, because onProgressChanged stores only user changes.
			vSeekBar.setOnSeekBarChangeListener(this);		
			refreshValue();
			// The bar fills this wrapper, so the wrapper's size and padding decide the bar's size.
			this.addView(vSeekBar,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);			
		}
	}

	/**
	 * When the property is hidden, the edit state and value are not reread, so they stay as they
	 * were until a refresh finds it visible.
	 */
	public void refreshXOneProperty(IXoneObject objItem, PropData prop)
			throws Exception {
		mObjItem = objItem;
		sProp = prop.getPropName();
		bDisableVisible = FormulaUtils.evalFormula(mObjItem, mObjItem.FieldPropertyValue(sProp, "disablevisible"));
		if (bDisableVisible){
			setVisibility(View.GONE);
		}else
		{ 
			bDisableEdit = ControlsUtils.getDisableEdit(mObjItem, sProp);
			setVisibility(View.VISIBLE);
			refreshValue();
			refreshDisableEdit();
		}
		
	}
	private void setAttributes(IXoneAndroidApp mApp) throws Exception
	{
		nMin = NumberUtils.SafeToInt(mObjItem.FieldPropertyValue(sProp, "min"));
		nMax = NumberUtils.SafeToInt(mObjItem.FieldPropertyValue(sProp, "max"));
		// A max that parses to 0 becomes 10; for example min 5 with max 0 gives a bar max of 5,
		// covering values 5 to 10.
		if (nMax==0)
			nMax=10;
		// The seek bar runs from 0 to (max - min); progress is the value shifted by min
		vSeekBar.setMax(nMax-nMin);
		// The thumb is replaced only when img-thumb resolves to an existing regular file;
		// otherwise the theme's thumb stays.
		String sThumbPath = Utils.getAbsolutePath(mApp.appData().getApplicationName(), mApp.appData().getAppPath(), mObjItem.FieldPropertyValue(sProp, "img-thumb"), false,2);         
		if (!TextUtils.isEmpty(sThumbPath)) {
            File fThumbImg = new File(sThumbPath);
            if (fThumbImg.exists() && fThumbImg.isFile()) {
                // A LayerDrawable's intrinsic size is the largest of its layers, so this
                // transparent 100 by 100 layer makes the thumb at least that size, with the bitmap
                // drawn over it.
                ShapeDrawable mShape = new ShapeDrawable();
                mShape.getPaint().setColor(Color.TRANSPARENT);
                mShape.setIntrinsicWidth(100);
                mShape.setIntrinsicHeight(100);
                Drawable drThumb = BitmapDrawable.createFromPath(sThumbPath);
                LayerDrawable mLayerDrawable = new LayerDrawable(new Drawable[] { mShape, drThumb });
                vSeekBar.setThumb(mLayerDrawable);
            }
        }
		// Colours are kept as strings and parsed only when applyBarColor runs.
		sBarColor = mObjItem.FieldPropertyValue(sProp, PROP_ATTR_BAR_COLOR);
		sTrackColor = mObjItem.FieldPropertyValue(sProp, PROP_ATTR_TRACK_COLOR);
		refreshDisableEdit();
		
	}
	private void applyBarColor() {		
	    Drawable mProgressDrawable = vSeekBar.getProgressDrawable();
	    if (mProgressDrawable instanceof StateListDrawable){
	        // Pick the drawable for the current enabled state through hidden StateListDrawable methods
	        Object mIndex;
	        if (!bDisableEdit) {
                mIndex = WrapReflection.SafeInvoke(mProgressDrawable, mGetStateDrawableIndex, new Object[]{new int[]{android.R.attr.state_enabled}});
            } else {
                mIndex = WrapReflection.SafeInvoke(mProgressDrawable, mGetStateDrawableIndex, new Object[]{new int[]{-android.R.attr.state_enabled}});
            }
	        // The index result is passed back as the argument for the second hidden method to
	        // fetch that state's drawable. A nine-patch drawable gets its state reset and no tint
	        // at all.
	        mProgressDrawable = (Drawable)WrapReflection.SafeInvoke(mProgressDrawable, mGetStateDrawable, new Object[]{mIndex});
            if (mProgressDrawable instanceof  NinePatchDrawable){
                mProgressDrawable.setState(null);
                return;
            }
	    }
	    if (mProgressDrawable == null){
	        Utils.DebugLog("XoneAndroidFramework", "Error, no drawable found for progress bar");
	    }
	    else if (mProgressDrawable instanceof LayerDrawable){
	        Drawable mBackgroundDrawable = ((LayerDrawable)mProgressDrawable).findDrawableByLayerId(android.R.id.background);
	        Drawable mInnerProgressDrawable = ((LayerDrawable)mProgressDrawable).findDrawableByLayerId(android.R.id.progress);
	        // Disabled clears both filters so the theme's disabled look shows. Enabled applies a
	        // SRC_OVER filter per layer, so an opaque colour fully covers the layer's pixels and a
	        // translucent one blends over them.
	        if (bDisableEdit) {
                safeSetColorFilter(mBackgroundDrawable, (ColorFilter)null);
                safeSetColorFilter(mInnerProgressDrawable, (ColorFilter)null);
            } else {
                safeSetColorFilter(mBackgroundDrawable, sTrackColor, PorterDuff.Mode.SRC_OVER);
                safeSetColorFilter(mInnerProgressDrawable, sBarColor, PorterDuff.Mode.SRC_OVER);
            }
	        
	    }
	    else{
	        Utils.DebugLog("XoneAndroidFramework", "Error, unknown drawable class "+mProgressDrawable.getClass().getName());
	    }
	}
	private static void safeSetColorFilter(Drawable mDrawable,
            ColorFilter mColorFilter) {
        if (mDrawable != null)
            mDrawable.setColorFilter(mColorFilter);
    }
	/**
	 * An empty colour string leaves the drawable's filter unchanged; Color.parseColor throws
	 * IllegalArgumentException on an unparsable string, and that escapes to the caller.
	 */
	private static void safeSetColorFilter(Drawable mDrawable, String sColor,
            PorterDuff.Mode mMode) {
        if (!TextUtils.isEmpty(sColor)) {
            int nColor = Color.parseColor(sColor);
            safeSetColorFilter(mDrawable, nColor, mMode);
        }
    }
	 private static void safeSetColorFilter(Drawable mDrawable, int nColor,
	            PorterDuff.Mode mMode) {
	        if (mDrawable != null)
	            mDrawable.setColorFilter(nColor, mMode);
	    }
	    
    /**
     * Colours are applied before the enabled flag, and both read the current bDisableEdit, so
     * callers must update that field first.
     */
    private void refreshDisableEdit() {
        applyBarColor();
        vSeekBar.setEnabled(!bDisableEdit);
       
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		// This is the inverse of refreshValue: progress 3 with min 5 stores 8. Only user changes
		// are stored, so setProgress calls in refreshValue leave the object untouched.
		if (!fromUser)
			return;
		// For example, with min 5 and max 10, dragging to progress 5 stores 10.
		int nValue = progress + nMin;
		 try {
			mObjItem.put(sProp, nValue);
		} catch (Exception e1) {
			// A failed write is only printed; the bar keeps the user's position even though the
			// object did not change.
			e1.printStackTrace();
		}

	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	/**
	 * Drops references to the bar, object, layout and strings and reports success each time; the
	 * child view and its listener stay attached.
	 */
	@Override
	public boolean dispose() {
		vSeekBar = null;
		mObjItem = null;
		mDataLayout = null;
		sProp = null;
		sBarColor = null;
		sTrackColor = null;
        return true;
	}
	@Override
	public void setExternalEnabled(boolean enabled) {
		
	}
	@Override
	public Object getObjectId() {
		return null;
	}
	@Override
	public void setObjectId(Object pObjectId) {
		
	}
	/**
	 * Reports false whichever construction path has run.
	 */
	@Override
	public boolean isCreated() {
		return false;
	}
	/**
	 * Here edit-disable comes from bDisableRaiseEvents and visibility from the data layout's
	 * hidden flag, not from formulas; a null Boolean would throw on unboxing. Margins go onto the
	 * layout params instead of padding.
	 */
	@Override
	public void createView(Context context, IXoneAndroidApp app,
			IEditBaseContent baseContent, IXoneObject objItem,
			XoneDataLayout dataLayout, Boolean bFirstCtrl, Boolean bLastCtrl,
			Boolean bPageBreak, Boolean bDisableRaiseEvents,
			IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
			int nScreenWidth, int nScreenHeight, int nLabelWidth,
			List<FrameBitmapData> listElementBitmaps, int nTextViewWidth,
			int nLineHeight) {
		mObjItem = objItem;
		mDataLayout = dataLayout;
		bDisableEdit = bDisableRaiseEvents;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		sProp = mDataLayout.getPropData().getPropName();
		bDisableVisible = mDataLayout.IsHidden();
		this.setTag(sProp);
		init();
		applyViewPaddingHypermedia();
		
	}
	/**
	 * Reads hidden and disabled state from the data layout instead of the object's property
	 * attributes; any failure is rethrown as a RuntimeException.
	 */
	@Override
	public void Refresh(Context context, IXoneAndroidApp app,
			IEditBaseContent baseContent, IXoneObject objItem,
			XoneDataLayout dataLayout, Boolean bDisableRaiseEvents,
			IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
			int nScreenWidth, int nScreenHeight, int nLabelWidth,
			List<FrameBitmapData> listElementBitmaps, int nTextViewWidth,
			int nLineHeight) {
		try {
			mObjItem = objItem;
			mDataLayout = dataLayout;
			sProp = mDataLayout.getPropData().getPropName();
			bDisableVisible = mDataLayout.IsHidden();
			if (bDisableVisible){
				setVisibility(View.GONE);
			}else
			{ 
				bDisableEdit = mDataLayout.IsDisabled();
				setVisibility(View.VISIBLE);
				refreshValue();
				refreshDisableEdit();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);			
		}
		
	}
	/**
	 * Maps the stored value to bar progress by subtracting nMin, for example raw "8" with min 5
	 * gives progress 3. SeekBar clamps progress to 0..max, so a value of 20 with min 5 and max 10
	 * shows as progress 5.
	 */
	private void refreshValue() throws Exception
	{
			String sValue =mObjItem.GetRawStringField(sProp);
			int nValue = NumberUtils.SafeToInt(sValue);
			vSeekBar.setProgress(nValue-nMin);
	}
	/**
	 * Margin attributes are resolved against base, parent and screen sizes and applied as padding
	 * inside this wrapper, which shrinks the bar's area.
	 */
	private void applyViewPadding() {
		try {
			IXoneAndroidApp mApp = (IXoneAndroidApp)getContext().getApplicationContext();
			int nLeftMargin = Utils.getMarginFromString(getContext(),(mObjItem.FieldPropertyValue(sProp, "lmargin")), mApp.getBaseWidth(), nParentWidth, nScreenWidth);
			int nTopMargin = Utils.getMarginFromString(getContext(),(mObjItem.FieldPropertyValue(sProp, "tmargin")), mApp.getBaseHeight(), nParentHeight, nScreenHeight);
			int nRightMargin = Utils.getMarginFromString(getContext(),(mObjItem.FieldPropertyValue(sProp, "rmargin")), mApp.getBaseWidth(), nParentWidth, nScreenWidth);
			int nBottomMargin = Utils.getMarginFromString(getContext(),(mObjItem.FieldPropertyValue(sProp, "bmargin")), mApp.getBaseHeight(), nParentHeight, nScreenHeight);
			this.setPadding(nLeftMargin, nTopMargin, nRightMargin, nBottomMargin);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}		
	}
	private void applyViewPaddingHypermedia() {
		try {
			IXoneAndroidApp mApp = (IXoneAndroidApp)getContext().getApplicationContext();
			int nLeftMargin = Utils.getMarginFromString(getContext(),(mObjItem.FieldPropertyValue(sProp, "lmargin")), mApp.getBaseWidth(), nParentWidth, nScreenWidth);
			int nTopMargin = Utils.getMarginFromString(getContext(),(mObjItem.FieldPropertyValue(sProp, "tmargin")), mApp.getBaseHeight(), nParentHeight, nScreenHeight);
			int nRightMargin = Utils.getMarginFromString(getContext(),(mObjItem.FieldPropertyValue(sProp, "rmargin")), mApp.getBaseWidth(), nParentWidth, nScreenWidth);
			int nBottomMargin = Utils.getMarginFromString(getContext(),(mObjItem.FieldPropertyValue(sProp, "bmargin")), mApp.getBaseHeight(), nParentHeight, nScreenHeight);
			// This edits the LinearLayout.LayoutParams currently set on this view in place, so it
			// depends on init having set params of that type.
			LayoutParams mLayoutParams = (LayoutParams)getLayoutParams();	
			mLayoutParams.setMargins(nLeftMargin, nTopMargin, nRightMargin, nBottomMargin);
		} catch (Exception e) {
			throw new RuntimeException(e);			
		}	
		
	}
	/**
	 * No CSS item is kept, so this always returns null.
	 */
	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}
	
	
	
}
