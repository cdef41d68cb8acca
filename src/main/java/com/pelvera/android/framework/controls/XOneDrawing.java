/*
 * Drawing pad built on GestureOverlayView and bound to one property of a data object. The
 * constructor stores its inputs with setData, then create reads the property's attributes, builds
 * and applies the layout params, and installs an animation listener. Finished strokes collect in
 * mAllGestures. ScriptSaveDrawing writes them to a PNG, stores the file name in the property and
 * plays a shrink-then-overshoot animation. ScriptClearDrawing wipes both the overlay and the
 * property. refresh repeats the read-and-apply steps on the layout params that create built.
 */
package com.pelvera.android.framework.controls;

import android.animation.Animator;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;

import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;

public class XOneDrawing extends GestureOverlayView implements GestureOverlayView.OnGestureListener, IDisposable {

	/**
	 * Names of the field properties that set the saved file's size, the stroke look, and whether
	 * the saved file includes the on-screen formatting.
	 */
	private static final String PROP_ATTR_FILE_WIDTH = "file-width";
	private static final String PROP_ATTR_FILE_HEIGHT = "file-height";
	private static final String PROP_ATTR_FILE_STROKE_COLOR = "stroke-color";
	private static final String PROP_ATTR_FILE_STROKE_WIDTH = "stroke-width";
	private static final String PROP_ATTR_APPLY_FORMAT_TO_FILE = "apply-format-to-file";
	private Gesture mCurrentGesture = null;
	/**
	 * Strokes collected since the last save or clear; null means there is nothing to save.
	 */
	private Gesture mAllGestures = null;
	private XoneDataObject objItem = null;
	private PropData propData = null;
	private Hashtable<String, String> _internalCacheAttributes = null;
	private File fImg = null;
	/**
	 * bDisableEdit combines the constructor flag with the field's own disable-edit setting;
	 * bDisableVisible comes from a formula.
	 */
	private boolean bDisableEdit, bDisableVisible, parentVisible;
	private String sTopMargin = null, sProp = null;
	private int nFileWidth, nFileHeight, nStrokeColor, nStrokeWidth, nBgColor;
	private LinearLayout.LayoutParams layoutParams = null;
	private int nLeftMargin, nTopMargin, nRightMargin, nBottomMargin;
	private int nWidth, nHeight;
	private int _screenWidth, _screenHeight, parentWidth, parentHeight;
	/**
	 * Cached reflective handle to GestureOverlayView's private init, looked up once and reused on
	 * each refresh.
	 */
	private Method mInit;
	private boolean bApplyFormatToFile = false;
	/**
	 * Set after a successful save so the next stroke starts on a cleared overlay.
	 */
	private boolean bHasBeenSaved = false;
	private DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
	private OvershootInterpolator sOvershooter = new OvershootInterpolator();
	/**
	 * Set when the post-save shrink starts, so the animation-end listener scales the view back
	 * exactly once.
	 */
	private boolean bDoOvershoot = false;
	
	public XOneDrawing(Context mContext, XoneDataObject objItem, PropData prop, boolean bDisableEdit, int parentWidth, int parentHeight,
			boolean parentVisible, int _screenWidth, int _screenHeight, Hashtable<String, String> _internalCacheAttributes) {
		super(mContext);
		
		setData(objItem, prop, bDisableEdit, parentWidth, parentHeight, parentVisible, _screenWidth, _screenHeight, _internalCacheAttributes);
		create();
	}
	
	/**
	 * Reads every attribute for sProp from objItem. An exception outside the two colour blocks is
	 * printed, and any field not yet reached keeps its previous value.
	 */
	private void getAttributes() {
		try {			
			sProp = propData.getPropName();
			bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
			String sImg = objItem.FieldPropertyValue(sProp, "img");
			
			try {
				// A missing or unparseable bgcolor falls back to transparent.
				nBgColor = Color.parseColor(objItem.FieldPropertyValue(sProp, "bgcolor"));
			} catch(Exception ex) {
				nBgColor = Color.TRANSPARENT;
			}

			if(!TextUtils.isEmpty(sImg)) {
				// The image path is resolved against the application's path. fImg is kept only
				// when it names an existing regular file.
				sImg = Utils.getAbsolutePath(xoneApp.getAndroidFrameworkApplication().appData().getApplicationName(),
						xoneApp.getAndroidFrameworkApplication().appData().getAppPath(), sImg, false, 2);
				fImg = new File(sImg);
				if(!(fImg.exists() && fImg.isFile()))
					fImg = null;
			}

			// Once bDisableEdit is true the property is not read again, so refresh cannot enable
			// the control again.
			if(!bDisableEdit) {
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
			}

			sTopMargin = objItem.FieldPropertyValue(sProp, "tmargin");
			
			nLeftMargin = Utils.getMarginFromString(getContext(), 
					objItem.FieldPropertyValue(sProp, "lmargin"), 
					xoneApp.getApplication().getBaseWidth(), parentWidth, _screenWidth);
			
			nTopMargin = Utils.getMarginFromString(getContext(), 
					sTopMargin, 
					xoneApp.getApplication().getBaseHeight(), parentHeight, _screenHeight);
	
			nRightMargin = Utils.getMarginFromString(getContext(), 
					objItem.FieldPropertyValue(sProp, "rmargin"), 
					xoneApp.getApplication().getBaseWidth(), parentWidth, _screenWidth);
			
			nBottomMargin = Utils.getMarginFromString(getContext(), 
					objItem.FieldPropertyValue(sProp, "bmargin"), 
					xoneApp.getApplication().getBaseHeight(), parentHeight, _screenHeight);
			
			// With no tmargin the top margin becomes 2dp. On a screen with density 2.0,
			// applyDimension gives 4 pixels.
			if(TextUtils.isEmpty(sTopMargin))
				nTopMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getContext().getResources().getDisplayMetrics());
			
			nWidth = Utils.getDimensionFromString(getContext(), 
					objItem.FieldPropertyValue(sProp, "width"), 
					xoneApp.getApplication().getBaseWidth(), parentWidth, _screenWidth);
			nHeight = Utils.getDimensionFromString(getContext(), 
					objItem.FieldPropertyValue(sProp, "height"), 
					xoneApp.getApplication().getBaseHeight(), parentHeight, _screenHeight);
			
			// The saved bitmap is 640x480 unless file-width and file-height give other whole
			// numbers.
			nFileWidth = NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, PROP_ATTR_FILE_WIDTH), 640);
			nFileHeight = NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, PROP_ATTR_FILE_HEIGHT), 480);
			
			try {
				// A missing or invalid stroke-color falls back to black, and a missing
				// stroke-width falls back to 10.
				nStrokeColor = Color.parseColor(objItem.FieldPropertyValue(sProp, PROP_ATTR_FILE_STROKE_COLOR));
			} catch(Exception ex) {
				nStrokeColor = Color.BLACK;
			}
			
			nStrokeWidth = NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, PROP_ATTR_FILE_STROKE_WIDTH), 10);
			// parseBoolean gives true only for "true" in any letter case, so any other value keeps
			// saves as bare strokes on white.
			bApplyFormatToFile = Boolean.parseBoolean(objItem.FieldPropertyValue(sProp, PROP_ATTR_APPLY_FORMAT_TO_FILE));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
		
	private void create() {
		
		// Must run first, because the layout params below take their size from nWidth and nHeight.
		getAttributes();
		
		try {
			setTag("##ITEM##" + sProp);
			layoutParams = new LinearLayout.LayoutParams(nWidth, nHeight);
			addOnGestureListener(this);
			
			applyAttributes();

			refreshDisableEdit();
			refreshVisibility();

			// On API 12 and later one listener is set on the view's animator. When an animation
			// ends while bDoOvershoot is set, the view scales back to 1 with overshoot. The flag
			// is cleared at once, so the end of that scale-back does not trigger it again.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				final ViewPropertyAnimator animator = animate();
				animator.setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						if(bDoOvershoot) {
						    animate().
					            setInterpolator(sOvershooter).
					            scaleX(1).
					            scaleY(1);
						    bDoOvershoot = false;
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
			}
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only stores the values; they take effect at the next create or refresh, which reads them in
	 * getAttributes.
	 */
	public void setData(XoneDataObject objItem, PropData prop, boolean bDisableEdit, int parentWidth, int parentHeight,
			boolean parentVisible, int _screenWidth, int _screenHeight, Hashtable<String, String> _internalCacheAttributes) {
		this.objItem = objItem;
		this.propData = prop;
		this.bDisableEdit = bDisableEdit;
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		this.parentVisible = parentVisible;
		this._screenWidth = _screenWidth;
		this._screenHeight = _screenHeight;
		this._internalCacheAttributes = _internalCacheAttributes;
	}
	
	/**
	 * Same steps as create except building the layout params, so the params from create are
	 * reused.
	 */
	public void refresh() throws Exception {
		getAttributes();
		applyAttributes();
		refreshDisableEdit();
		refreshVisibility();
	}
	
	public void refreshDisableEdit() {
		setEnabled(!bDisableEdit);	
	}
	
	public void refreshVisibility() {
		if(bDisableVisible)
			setVisibility(View.GONE);
		else
			setVisibility(View.VISIBLE);		
	}
	
	private void applyAttributes() {
		// Changes the shared layoutParams object and sets it again further down, so the new size
		// and margins reach the parent's layout.
		layoutParams.width = nWidth;
		layoutParams.height = nHeight;
		layoutParams.setMargins(nLeftMargin, nTopMargin, nRightMargin, nBottomMargin);
		
		try {
			setGestureColor(nStrokeColor);
			// Re-run the overlay's private init so the new gesture color takes effect
			if(mInit == null) {
				mInit = GestureOverlayView.class.getDeclaredMethod("init");
			}
			
			mInit.setAccessible(true);
			mInit.invoke(this);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		// A valid image file, when present, replaces this background colour with the image
		// drawable.
		setBackgroundColor(nBgColor);
    	if(fImg != null)
			setBackgroundDrawable(Drawable.createFromPath(fImg.getAbsolutePath()));

		setLayoutParams(layoutParams);
    	// Several strokes make up one gesture. Events are not intercepted from child views, and a
    	// fade offset of 3600000 ms keeps the ink on screen for an hour.
    	setGestureStrokeType(GESTURE_STROKE_TYPE_MULTIPLE);
    	setEventsInterceptionEnabled(false);
    	setFadeOffset(3600000);
    	setGestureStrokeWidth(nStrokeWidth);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Asks the parent views not to intercept touches from down until up or cancel, so a
			// scrolling container does not take over a stroke.
			requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			requestDisallowInterceptTouchEvent(false);
			break;
		default:
			break;
		}
		
		return super.onTouchEvent(event);
	}
	
	/**
	 * Returns false when nothing has been drawn since the last save or clear. Without a file name
	 * it uses "drawing_" plus the current time in milliseconds plus ".png".
	 */
	public boolean ScriptSaveDrawing(String sFileName) throws Exception {
		if(mAllGestures == null)
			return false;
		
		Bitmap mDrawing = null, mDrawingWithBackground = null;
		FileOutputStream fos = null;
		
		if(TextUtils.isEmpty(sFileName))
			sFileName = "drawing_" + System.currentTimeMillis() + ".png";
		
		try {
			if(bApplyFormatToFile) {
				// Captures the view as shown, with background colour and image. The other branch
				// draws only the strokes, at nFileWidth by nFileHeight with an 8-pixel inset, onto
				// white.
				mDrawingWithBackground = Utils.takeScreenshotFromView(this);
			} else {
				mDrawing = mAllGestures.toBitmap(nFileWidth, nFileHeight, 8, nStrokeColor);
				mDrawingWithBackground = Bitmap.createBitmap(nFileWidth, nFileHeight, mDrawing.getConfig());
				Canvas canvas = new Canvas(mDrawingWithBackground);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(mDrawing, 0, 0, null);
			}
			
			String sFilePath = Utils.getAbsolutePath(xoneApp.getAndroidFrameworkApplication().appData().getApplicationName(),
					xoneApp.getAndroidFrameworkApplication().appData().getAppPath(), sFileName, false, 1);
			File fDestination = new File(sFilePath);
			fos = new FileOutputStream(fDestination);
			// Written at PNG quality 100. Both bitmaps are recycled and the stream closed before
			// the file is checked.
			mDrawingWithBackground.compress(Bitmap.CompressFormat.PNG, 100, fos);
			PicturesUtils.recycleBitmapsSafely(mDrawing, mDrawingWithBackground);
			Utils.closeSafely(fos);
			
			// Success means the destination exists, is a regular file and is not empty.
			if(fDestination.exists() && fDestination.isFile() && fDestination.length() != 0) {
				mAllGestures = null;
				// Stores the file name as it was passed in, not the absolute path resolved above.
				objItem.SetPropertyValue(sProp, sFileName);
				bHasBeenSaved = true;
				

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					// Shrinks to 0.7 on the UI thread; the listener set in create then overshoots
					// back to full size.
					post(new Runnable() {
						@Override
						public void run() {
						    animate().
					            setInterpolator(sDecelerator).
					            scaleX(0.7f).
					            scaleY(0.7f);
						    bDoOvershoot = true;
						}
					});
				}
				
				return true;
			} else
				return false;
		} catch(Exception e) {
			// On failure the bitmaps and stream are released, and the exception is rethrown to the
			// caller.
			PicturesUtils.recycleBitmapsSafely(mDrawing, mDrawingWithBackground);
			Utils.closeSafely(fos);
			throw e;
		}
	}
	
	public void ScriptClearDrawing() throws Exception {
		mAllGestures = null;
		
		// Posted to the UI thread. The fade offset drops to 100 ms so clear(true) fades quickly,
		// then goes back to one hour for later strokes.
		post(new Runnable() {
			@Override
			public void run() {
		    	setFadeOffset(100);
		    	clear(true);
		    	setFadeOffset(3600000);			
			}
		});
		
		// Clears the stored file name and the saved flag, so the next stroke does not trigger an
		// extra clear.
		objItem.SetPropertyValue(sProp, null);
		bHasBeenSaved = false;
	}

	@Override
	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
		mCurrentGesture = null;
		// After a save the old ink is removed without animation, so new strokes are not mixed with
		// a drawing that is already saved.
		if(bHasBeenSaved) {
			clear(false);
			bHasBeenSaved = false;
		}
	}

	@Override
	public void onGesture(GestureOverlayView overlay, MotionEvent event) {
	}

	@Override
	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
		// Adds the strokes of the overlay's current gesture to mAllGestures, creating it on the
		// first stroke after a save or clear.
		mCurrentGesture = overlay.getGesture();
		if(mAllGestures == null)
			mAllGestures = new Gesture();
		
		for(GestureStroke mCurrentStroke : mCurrentGesture.getStrokes())
			mAllGestures.addStroke(mCurrentStroke);
	}

	@Override
	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
	}

	/**
	 * Reports success without changing any state.
	 */
	@Override
	public boolean dispose() {
		return true;
	}

}
