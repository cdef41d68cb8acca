/*
 * Turns string attributes read from data objects into Android view settings: whether a field can
 * be edited, gravity and relative-layout rules, sizes, margins and padding, screen orientation,
 * and normal and pressed button images. Most methods read a property with FieldPropertyValue or
 * NodePropertyValue, convert it with Utils helpers against base, parent and screen sizes, and
 * write the result onto a view or its layout params. The class keeps no state of its own.
 * createButtonStates can record an image name in a Hashtable the caller supplies, and
 * getItemLayout and createCustomButton reuse a view that the parent already holds, found by tag or
 * id. Most methods catch and print exceptions and fall back to a default, such as false, zero
 * margins or 1px padding, instead of passing the exception on.
 */
package com.pelvera.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.Hashtable;
import java.util.UUID;

import xone.localization.utils.XoneFileManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Only static methods and no fields. The methods that change views must run on the thread that
 * owns those views, as Android requires.
 */
public class ControlsUtils {

	/**
	 * Collection-level lock check. Unlike getDisableEdit, this method lets exceptions from the
	 * collection or the formula reach the caller.
	 */
	public static boolean getisDisableEdit(IXoneObject objItem, String sGroup)
			throws Exception {

		IXoneCollection coll = objItem.getOwnerCollection();

		// Boolean.parseBoolean is true only for "true" in any case. A null or any other value
		// leaves the collection unlocked.
		Boolean bDisableEdit = Boolean.parseBoolean(coll.CollPropertyValue("locked"));

		// The group's "disableedit" formula runs only when a group name is given and the
		// collection is not already locked. A locked collection therefore always reports true
		// without evaluating anything.
		if ((!TextUtils.isEmpty(sGroup)) && (!bDisableEdit)) {
			bDisableEdit = FormulaUtils.evalFormula(objItem, coll.GroupPropertyValue(sGroup, "disableedit"));
		}

		return bDisableEdit;

	}
	
	/**
	 * Field-level lock check. It is true when the field's "locked" property parses as true or its
	 * "disableedit" formula evaluates to true. Any exception reports the field as editable
	 * (false).
	 */
	public static Boolean getDisableEdit(IXoneObject objItem, String sProp) {
		Boolean b = false;
		try {
			Boolean bDisableEdit = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "locked"),false);
			// The || short-circuits, so when the field is locked its formula is never evaluated.
			b = (bDisableEdit || FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disableedit")));
		} catch (Exception ex) {
			ex.printStackTrace();
			b = false;
		}
		
		return b;
	}
	
	/**
	 * Same as the field check above, except that the layout's IsDisabled() replaces the
	 * "disableedit" formula.
	 */
	public static Boolean getDisableEdit(IXoneObject objItem,XoneDataLayout layout, String sProp) {
		Boolean b = false;
		try {
			Boolean bDisableEdit = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "locked"),false);
			b = (bDisableEdit || layout.IsDisabled());
		} catch (Exception ex) {
			ex.printStackTrace();
			b = false;
		}
		
		return b;
	}
	
	/**
	 * Returns the row layout for a field. The same LinearLayout is found again on later calls
	 * through a tag built from the property name, and its padding is recalculated each time.
	 */
	public static LinearLayout getItemLayout(Context context,
			IXoneObject objItem, ViewGroup parent, int id, String sProp) {

		StringBuilder sTag = new StringBuilder("##ITEM##");
		sTag.append(sProp);

		// A tag such as "##ITEM##NAME" lets a second call for the same property reuse the row
		// already placed under the parent instead of inflating a duplicate.
		LinearLayout v = (LinearLayout) parent.findViewWithTag(sTag.toString());
		if (v == null) {
			// The layout is inflated with no root, so it is not attached; the caller must add it
			// to the parent.
			v = (LinearLayout) View.inflate(context, id, null);
			v.setTag(sTag.toString());
		}

		try {

			Double lMargin = Utils.getDoubleValue(
					objItem.FieldPropertyValue(sProp, "lmargin"), 0.0);
			Double rMargin = Utils.getDoubleValue(
					objItem.FieldPropertyValue(sProp, "rmargin"), 0.0);

			Double tMargin = Utils.getDoubleValue(
					objItem.FieldPropertyValue(sProp, "tmargin"), 0.0);
			Double bMargin = Utils.getDoubleValue(
					objItem.FieldPropertyValue(sProp, "bmargin"), 0.0);

			// Each margin property counts in units of 10dp. For example, lmargin "1.5" on a
			// density-2 screen gives 20px × 1.5 = 30px of left padding. Missing values default to
			// 0.0, which gives no padding.
			v.setPadding(
					(int) (Utils.convertFromDIPtoPixel(context, 10) * lMargin),
					(int) (Utils.convertFromDIPtoPixel(context, 10) * tMargin),
					(int) (Utils.convertFromDIPtoPixel(context, 10) * rMargin),
					(int) (Utils.convertFromDIPtoPixel(context, 10) * bMargin));
		} catch (Exception e) {
			// On any parse or lookup failure, all four sides get a minimal 1px padding.
			v.setPadding(1, 1, 1, 1);
		}
		return v;
	}

	/**
	 * Parses a "|"-separated alignment such as "center|left" into a Gravity mask, then applies it
	 * in the way each view type supports.
	 */
	public static void applyGravityToView(View v, String align) {

		if (v != null) {

			int alignMask = 0;
			try {

				if (!TextUtils.isEmpty(align)) {
					String[] sListAlign = align.split("\\|");

					for (String sAlign : sListAlign) {

						if (TextUtils.equals(sAlign, "center")) {

							// A lone "center" centres on both axes. Combined with "left" or
							// "right" it becomes CENTER_VERTICAL, and with "top" or "bottom" it
							// becomes CENTER_HORIZONTAL. For example, "center|left" gives
							// CENTER_VERTICAL|LEFT. The contains() test looks at the whole string,
							// not just the other tokens.
							if (sListAlign.length > 1) {

								if (align.contains("left")
										|| align.contains("right")) {
									alignMask |= Gravity.CENTER_VERTICAL;

								} else if (align.contains("top")
										|| align.contains("bottom")) {
									alignMask |= Gravity.CENTER_HORIZONTAL;

								} else
									alignMask |= Gravity.CENTER;
							} else
								alignMask |= Gravity.CENTER;

						}

						else if (TextUtils.equals(sAlign, "left")) {
							alignMask |= Gravity.LEFT;
						} else if (TextUtils.equals(sAlign, "right")) {
							alignMask |= Gravity.RIGHT;
						} else if (TextUtils.equals(sAlign, "top")) {
							alignMask |= Gravity.TOP;
						} else if (TextUtils.equals(sAlign, "bottom")) {
							alignMask |= Gravity.BOTTOM;
						}

					}
				}
				
				// An empty alignment, or one with no recognised token, falls back to LEFT.
				if (alignMask == 0)
					alignMask = Gravity.LEFT;

				if (v instanceof LinearLayout) {
					((LinearLayout) v).setGravity(alignMask);
				}

				if (v instanceof RelativeLayout) {
					((RelativeLayout) v).setGravity(alignMask);
				} else if (v instanceof FrameLayout) {

					// A FrameLayout does not get content gravity. Instead, the mask is written
					// into its own layout params, which positions the frame inside its parent, and
					// only when those params are of the Frame or Linear type.
					if (v.getLayoutParams() instanceof FrameLayout.LayoutParams) {
						FrameLayout.LayoutParams ly = (FrameLayout.LayoutParams) v
								.getLayoutParams();

						if (ly == null)
							ly = new FrameLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);

						ly.gravity = alignMask;
						v.setLayoutParams(ly);
					}
					else if (v.getLayoutParams() instanceof LinearLayout.LayoutParams)
					{
						LinearLayout.LayoutParams ly = (LinearLayout.LayoutParams)v.getLayoutParams();
						ly.gravity = alignMask;
						v.setLayoutParams(ly);
					}
				}

				else if (v instanceof TextView) {

					// TextViews, which include Buttons, are aligned only on API levels above
					// Gingerbread; older devices keep their default gravity.
					if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
						((TextView) v).setGravity(alignMask);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Converts the same alignment syntax into RelativeLayout rules on the given params. Rules are
	 * only added, never removed, so repeated calls accumulate.
	 */
	public static void applyGravityToRelativeLayout(RelativeLayout.LayoutParams lyRel,
			String align) {

		if (lyRel != null) {

			try {

				// An empty alignment anchors the view to the parent's left edge. An alignment that
				// is exactly "center" centres it in the parent.
				if (!TextUtils.isEmpty(align)) {

					if (align.equals("center"))
						lyRel.addRule(RelativeLayout.CENTER_IN_PARENT);

					else {
						String[] sAligns = align.split("\\|");

						for (int i = 0; i < sAligns.length; i++) {

							String s = sAligns[i];

							if (TextUtils.equals(s, "center")) {

								if (sAligns.length > 1) {

									if (align.contains("left")
											|| align.contains("right"))
										lyRel.addRule(RelativeLayout.CENTER_VERTICAL);

									else if (align.contains("top")
											|| align.contains("bottom"))
										lyRel.addRule(RelativeLayout.CENTER_HORIZONTAL);

									else
										lyRel.addRule(RelativeLayout.CENTER_IN_PARENT);
								} else
									lyRel.addRule(RelativeLayout.CENTER_IN_PARENT);

							}

							else if ((TextUtils.equals(s, "left"))
									&& (lyRel.getRules()[RelativeLayout.RIGHT_OF] == 0)) {
								// Each parent-edge rule is added only when the matching sibling
								// anchor is unset. Here "left" is skipped if RIGHT_OF is set, and
								// likewise LEFT_OF blocks "right", BELOW blocks "top" and ABOVE
								// blocks "bottom". This keeps a view already placed next to a
								// sibling from being pinned to the parent edge.
								lyRel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							}

							else if ((TextUtils.equals(s, "right")
									&& (lyRel.getRules()[RelativeLayout.LEFT_OF] == 0))) {
								lyRel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							}

							else if (TextUtils.equals(s, "top")
									&& (lyRel.getRules()[RelativeLayout.BELOW] == 0)) {
								lyRel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							} else if (TextUtils.equals(s, "bottom")
									&& (lyRel.getRules()[RelativeLayout.ABOVE] == 0)) {
								lyRel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							}
						}
					}
				}

				else
					lyRel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a Gravity mask from the alignment string with the same center rules, merges in
	 * addMask, and stores it as the child's layout gravity. Only FrameLayout and LinearLayout
	 * params are written; any other params type is left unchanged.
	 */
	public static void applyGravityToLayout(ViewGroup.LayoutParams v,
			String align, int addMask) {
		if (v != null) {
			try {

				int alignMask = 0;
				if (!TextUtils.isEmpty(align)) {
					String[] sAligns = align.split("\\|");

					for (int i = 0; i < sAligns.length; i++) {
						String s = sAligns[i];
						if (TextUtils.equals(s, "center")) {

							if (sAligns.length > 1) {

								if (align.contains("left")
										|| align.contains("right"))
									alignMask |= Gravity.CENTER_VERTICAL;

								else if (align.contains("top")
										|| align.contains("bottom"))
									alignMask |= Gravity.CENTER_HORIZONTAL;

								else
									alignMask |= Gravity.CENTER;
							} else {
								alignMask |= Gravity.CENTER;
							}

						}

						else if (TextUtils.equals(s, "left"))
							alignMask |= Gravity.LEFT;

						else if (TextUtils.equals(s, "right"))
							alignMask |= Gravity.RIGHT;

						else if (TextUtils.equals(s, "top"))
							alignMask |= Gravity.TOP;

						else if (TextUtils.equals(s, "bottom"))
							alignMask |= Gravity.BOTTOM;

					}
				}

				// addMask is always included. If no token matched, the result is addMask alone, so
				// passing 0 there with an empty alignment gives gravity 0.
				if (alignMask == 0)
					alignMask = addMask;
				else
					alignMask |= addMask;

				if (v instanceof FrameLayout.LayoutParams)
					((FrameLayout.LayoutParams) v).gravity = alignMask;

				else if (v instanceof LinearLayout.LayoutParams)
					((LinearLayout.LayoutParams) v).gravity = alignMask;

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Width and height are resolved independently through Utils.getDimensionFromString, each
	 * against its own base, parent and screen maximum. The result is returned as x = width, y =
	 * height.
	 */
	public static Point getControlLayoutDimensions(Context context,
			String widthAttr, String heightAttr, int baseWidth, int baseHeight,
			int parentWidth, int parentHeight, int maxScreenWidth,
			int maxScreenHeight) {

		int nWidth = Utils.getDimensionFromString(context, widthAttr, baseWidth,
				parentWidth, maxScreenWidth);
		int nHeight = Utils.getDimensionFromString(context, heightAttr, baseHeight,
				parentHeight, maxScreenHeight);

		return new Point(nWidth, nHeight);

	}

	/**
	 * Only "portrait", "landscape" and "sensor" are recognised. An empty value or any other string
	 * leaves the activity's requested orientation unchanged.
	 */
	public static void setScreenOrientation(Activity activity,
			String screenOrientation) {
		if (!TextUtils.isEmpty(screenOrientation)) {

			if (TextUtils.equals(screenOrientation, "portrait"))
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if (TextUtils.equals(screenOrientation, "landscape"))
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			else if (TextUtils.equals(screenOrientation, "sensor"))
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * Clears only a BitmapDrawable background. State lists, colours and other drawables stay in
	 * place.
	 */
	public static void RemoveBitmapBackground(View view) {
		try {
			if ((view.getBackground() != null)
					&& (view.getBackground() instanceof BitmapDrawable)) {
				view.setBackgroundDrawable(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the tree depth-first. Each child group is emptied before its own children are
	 * detached, and bitmap backgrounds are cleared at every level.
	 */
	public static void RemoveChilds(ViewGroup view) {

		try {

			for (int i = 0; i < view.getChildCount(); i++) {

				if (view.getChildAt(i) instanceof ViewGroup)
					RemoveChilds((ViewGroup) view.getChildAt(i));
				else
					RemoveBitmapBackground(view.getChildAt(i));

			}

			// AdapterView is excluded because its removeAllViews throws
			// UnsupportedOperationException. Its children are still visited, but they stay
			// attached.
			if (!(view instanceof AdapterView))
				view.removeAllViews();

			RemoveBitmapBackground(view);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static int getIDFromString(String tag) {

		UUID uid = UUID.nameUUIDFromBytes(tag.getBytes());
		// The tag's bytes, in the platform default charset, give a name-based UUID. Bits 48–61 of
		// its low half are kept, so the result lies between 0 and 16383. The same tag always
		// yields the same id, but different tags can collide. A null tag throws.
		return (int) ((uid.getLeastSignificantBits() & 0x3FFF000000000000L) >>> 48);
	}

	/**
	 * Returns 0 after adding a window that requests the given orientation, or -1 if building or
	 * adding it throws.
	 */
	public static int forceGlobalOrientation(Context mActivityContext,
			int nScreenOrientation) {
		int nError = 0;

		try {

			// An empty overlay view whose window requests the given orientation
			LinearLayout orientationChanger = new LinearLayout(mActivityContext);

			// A system-overlay window with no flags and an RGBA_8888 format. The orientation it
			// asks for is what the method relies on to drive the screen orientation.
			WindowManager.LayoutParams orientationLayout = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 0, PixelFormat.RGBA_8888);
			orientationLayout.screenOrientation = nScreenOrientation;

			
			WindowManager wm = (WindowManager) mActivityContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

			// Add new Layout
			wm.addView(orientationChanger, orientationLayout);
			orientationChanger.setVisibility(View.VISIBLE);
		}

		catch (Exception ex) {
			nError = -1;
			ex.printStackTrace();
		}

		return nError;
	}

	/**
	 * Writes the four margins of the view's MarginLayoutParams from the field's lmargin, tmargin,
	 * rmargin and bmargin properties. Nothing happens when the view's params are not margin
	 * params.
	 */
	public static void applyPaddingToview(Context context, IXoneAndroidApp app,
			View v, IXoneObject objItem, String sProp, int parentWidth,
			int parentHeight, int screenWidth, int screenHeight, int ZoomX,
			int ZoomY) {

		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {

			ViewGroup.MarginLayoutParams ly = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

			if (ly != null) {

				try {

					// Left and right margins resolve against base width, parent width and screen
					// width, then scale by ZoomX. Top and bottom margins use the height values and
					// ZoomY.
					ly.setMargins(Utils.getZoom(Utils.getMarginFromString(
							context, objItem.FieldPropertyValue(sProp,
									"lmargin"), app.getBaseWidth(),
							parentWidth, screenWidth), ZoomX),
							Utils.getZoom(Utils.getMarginFromString(context,
									objItem.FieldPropertyValue(sProp,
											"tmargin"), app.getBaseHeight(),
									parentHeight, screenHeight), ZoomY),
							Utils.getZoom(Utils.getMarginFromString(context,
									objItem.FieldPropertyValue(sProp,
											"rmargin"), app.getBaseWidth(),
									parentWidth, screenWidth), ZoomX),
							Utils.getZoom(Utils.getMarginFromString(context,
									objItem.FieldPropertyValue(sProp,
											"bmargin"), app.getBaseHeight(),
									parentHeight, screenHeight), ZoomY));

				} catch (Exception e) {

					// If any of the four lookups or conversions fails, all margins are reset to
					// zero rather than partly applied.
					ly.setMargins(0, 0, 0, 0);
				}
			}

		}
	}

	/**
	 * Same margin computation as applyPaddingToview, except that the values come from the "frame"
	 * node named sFrame instead of a field's properties.
	 */
	public static void applyPaddingToFrame(Context context,
			IXoneAndroidApp app, View v, IXoneObject objItem, String sFrame,
			int parentWidth, int parentHeight, int screenWidth,
			int screenHeight, int ZoomX, int ZoomY) {

		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {

			ViewGroup.MarginLayoutParams ly = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

			if (ly != null) {

				try {

					ly.setMargins(
							Utils.getZoom(Utils.getMarginFromString(context,
									objItem.NodePropertyValue("frame", sFrame,
											"lmargin"), app.getBaseWidth(),
									parentWidth, screenWidth), ZoomX),
							Utils.getZoom(Utils.getMarginFromString(context,
									objItem.NodePropertyValue("frame", sFrame,
											"tmargin"), app.getBaseHeight(),
									parentHeight, screenHeight), ZoomY),
							Utils.getZoom(Utils.getMarginFromString(context,
									objItem.NodePropertyValue("frame", sFrame,
											"rmargin"), app.getBaseWidth(),
									parentWidth, screenWidth), ZoomX),
							Utils.getZoom(Utils.getMarginFromString(context,
									objItem.NodePropertyValue("frame", sFrame,
											"bmargin"), app.getBaseHeight(),
									parentHeight, screenHeight), ZoomY));

				} catch (Exception e) {

					ly.setMargins(0, 0, 0, 0);
				}
			}

		}

	}

	/**
	 * Sets inner padding from four dimension strings. Horizontal sides use base width and parent
	 * width; vertical sides use the height values. 0 is passed as the last argument, where
	 * setPadding passes the view's current padding.
	 */
	public static void setInsidePadding(IXoneAndroidApp app, Context context,
			View v, String lPadding, String tPadding, String rPadding,
			String bPadding, int parentWidth, int parentHeight,
			int _screenWidth, int _screenHeight) {

		try {

			v.setPadding(Utils.getDimensionFromString(context, lPadding,
					app.getBaseWidth(), parentWidth, _screenWidth, 0),
					Utils.getDimensionFromString(context, tPadding,
							app.getBaseHeight(), parentHeight, _screenHeight, 0),
					Utils.getDimensionFromString(context, rPadding,
							app.getBaseWidth(), parentWidth, _screenWidth, 0),
					Utils.getDimensionFromString(context, bPadding,
							app.getBaseHeight(), parentHeight, _screenHeight, 0));

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	

	public static void setPadding(View vView,
			String sLeftPadding, String sTopPadding, String sRightPadding,
			String sBottomPadding, int nBaseWidth, int nBaseHeight,
			int nParentWidth, int nParentHeight, int nScreenWidth,
			int nScreenHeight) {

		try {
			// When all four strings are empty, the view's padding is left untouched. Otherwise
			// each side's current padding is handed to the converter as that side's last argument.
			if (!TextUtils.isEmpty(sLeftPadding)
					|| !TextUtils.isEmpty(sTopPadding)
					|| !TextUtils.isEmpty(sRightPadding)
					|| !TextUtils.isEmpty(sBottomPadding)) {

				int nLeftPadding = Utils.getDimensionFromString(
						vView.getContext(), sLeftPadding, nBaseWidth,
						nParentWidth, nScreenWidth, vView.getPaddingLeft());
				int nTopPadding = Utils.getDimensionFromString(
						vView.getContext(), sTopPadding, nBaseHeight,
						nParentHeight, nScreenHeight, vView.getPaddingTop());
				int nRightPadding = Utils.getDimensionFromString(
						vView.getContext(), sRightPadding, nBaseWidth,
						nParentWidth, nScreenWidth, vView.getPaddingRight());
				int nBottomPadding = Utils.getDimensionFromString(
						vView.getContext(), sBottomPadding, nBaseHeight,
						nParentHeight, nScreenHeight, vView.getPaddingBottom());

				vView.setPadding(nLeftPadding, nTopPadding, nRightPadding,
						nBottomPadding);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a normal/pressed StateListDrawable from a field's image attributes and sets it as the
	 * background of bt. Returns true only when the normal image loaded. Property lookups before
	 * the try can throw to the caller.
	 */
	public static boolean createButtonStates(IXoneAndroidApp app,
			Context context, IXoneObject objItem, String sProp,
			String attrName, int nWidth, int nHeight, View bt, String sLabel,
			boolean withText,
			Hashtable<String, String> _internalCacheAttributes) throws Exception {

		// Cache key example: sProp "%SAVE" with attrName "img" gives "SAVE##BUTTON##img". The
		// image name is stored only when it is non-empty and a cache map was passed.
		String sTagCache = sProp.replace("%", "") + "##BUTTON##" + attrName;
		
		String sImagen = objItem.FieldPropertyValue(sProp, attrName);

		// For the "img" attribute only, an empty value falls back to the field's "icon" property.
		if (TextUtils.isEmpty(sImagen)
				&& (attrName.equals("img")))
			sImagen = objItem.FieldPropertyValue(sProp, "icon");

		if (!TextUtils.isEmpty(sImagen) && (_internalCacheAttributes != null))
			_internalCacheAttributes.put(sTagCache, sImagen);

		// The pressed image is looked up as attrName + "-sel" first, then attrName + "sel". For
		// example, "img-sel" is tried before "imgsel".
		String sImagePress = objItem.FieldPropertyValue(sProp,attrName + "-sel");

		if (TextUtils.isEmpty(sImagePress))
			sImagePress = objItem.FieldPropertyValue(sProp, attrName + "sel");

		try {
			
			boolean bLoaded = false;

			Drawable dr = app.loadExternalFixedDrawableFile(
					context,
					XoneFileManager.getLocaleFileName(
							context,
							Utils.getAbsolutePath(app.getAppName(),app.getExecutionPath(), sImagen, false, Utils.RESOURCES_PATH),app.useTranslation()), 0, nWidth, nHeight);

			if (dr != null) {

				StateListDrawable drawables = new StateListDrawable();
				// The non-pressed entry is added first. StateListDrawable uses the first entry
				// whose states match, and {-state_pressed} matches only while the view is not
				// pressed, so the pressed entry added later is reached when pressed.
				drawables.addState(new int[] { -android.R.attr.state_pressed },dr);

				if (!TextUtils.isEmpty(sImagePress)) {

					Drawable drsel;
					
					if (!sImagePress.equals(sImagen))
					{
						drsel = app.loadExternalFixedDrawableFile(
								context,
								XoneFileManager.getLocaleFileName(context,
										Utils.getAbsolutePath(app.getAppName(),
												app.getExecutionPath(), sImagePress,
												false, Utils.RESOURCES_PATH),app.useTranslation()), 0, nWidth,
								nHeight);
					}
					
					else
					{
						
						// When the pressed name equals the normal name, the already loaded
						// drawable's current state is reused instead of loading the file twice.
						drsel = dr.getCurrent();
					}

					if (drsel != null)
						drawables.addState(
								new int[] { android.R.attr.state_pressed }, drsel);
				} else if (dr instanceof BitmapDrawable) {

					try {

						Bitmap bmp = ((BitmapDrawable) dr).getBitmap();

						if (bmp != null) {
							// With no pressed image, the pressed look is synthesised: a grey
							// canvas the size of the bitmap, with the original scaled down by 8dp
							// and drawn at a 4dp offset with alpha 60. For example, a 100×100px
							// bitmap at density 2 becomes 84×84 drawn at (8,8), leaving an 8px
							// grey border.
							Drawable drsel = new BitmapDrawable(context.getResources(),Bitmap.createBitmap(bmp.getWidth(),bmp.getHeight(), bmp.getConfig()));

							Paint paint = new Paint();
							paint.setAlpha(60);

							Canvas canvas = new Canvas(((BitmapDrawable) drsel).getBitmap());
							canvas.drawColor(0xFF888888);
							canvas.drawARGB(0, 255, 255, 255);

							canvas.drawBitmap(
									Bitmap.createScaledBitmap(
											bmp,
											bmp.getWidth()
													- Utils.convertFromDIPtoPixel(
															context, 8),
											bmp.getHeight()
													- Utils.convertFromDIPtoPixel(
															context, 8), true),
									Utils.convertFromDIPtoPixel(context, 4),
									Utils.convertFromDIPtoPixel(context, 4),
									paint);

							drsel.invalidateSelf();
							if (drsel != null)
								drawables
										.addState(
												new int[] { android.R.attr.state_pressed },
												drsel);

						}

					} catch (Exception e) {
						// A bitmap smaller than 8dp gives a non-positive scaled size and throws.
						// The error is caught here, so the button keeps only its normal state.
						e.printStackTrace();
					}
				}

				bt.setBackgroundDrawable(drawables);
				if (withText)
				{
					// With withText, bt must be a Button. The label is shown over the image only
					// when the field's "with-label" is true and the label is non-empty; otherwise
					// the text is cleared.
					if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "with-label"),false) && !TextUtils.isEmpty(sLabel))
						((Button)bt).setText(sLabel);
					else
					((Button)bt).setText(null);
				}
				
				bLoaded = true;			
			} 
			else
			{
			// No image loaded: the label alone is shown, and false is returned.
			if (withText)			
			 ((Button) bt).setText(sLabel);			
			}
			
			return bLoaded;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Returns the field's image button, creating, sizing and adding it to the container only when
	 * no view with idbutton is already there. On later calls, only the click listener and
	 * visibility are updated.
	 */
	static public ImageButton createCustomButton(ViewGroup container,IXoneAndroidApp app,Context context,IXoneObject objItem,IEditBaseContent parent,String sProp,int idbutton,int iddrawable,int fixedHeight, String widthAttr,String heightAttr,String imgAttr,boolean bDisableEdit,int parentWidth,int parentHeight,int screenWidth,int screenHeight) {
		
		if (fixedHeight < 0)
			Utils.convertFromDIPtoPixel(context, 28);
		
		ImageButton img = (ImageButton)container.findViewById(idbutton);
		if (img == null) {
			img = new ImageButton(context);
			img.setBackgroundResource(iddrawable);
			img.setId(idbutton);
		
			try {

				// Width and height come from the given attributes in dp, defaulting to 28 when the
				// value cannot be parsed as an integer. For example, "40" on a density-2 screen
				// gives 80px.
				int nImgWidth = Utils.convertFromDIPtoPixel(context, NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, widthAttr),28));
				int nImgHeight = Utils.convertFromDIPtoPixel(context, NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, heightAttr),28));
				    

				// A non-positive size on one axis copies the other axis, so a width of 0 with a
				// height of 28dp yields a square.
				if (nImgWidth <= 0)
					nImgWidth = nImgHeight;
				
				if (nImgHeight <= 0)
					nImgHeight = nImgWidth;
				    
				// A freshly created ImageButton has no layout params yet, so the else branch
				// normally builds new LinearLayout params.
				LinearLayout.LayoutParams ly = (LinearLayout.LayoutParams) img.getLayoutParams();
				
				
				if (ly != null) {
					ly.width = nImgWidth;
					ly.height = nImgHeight;
				} else
					ly = new LinearLayout.LayoutParams(nImgWidth, nImgHeight);
				
			    img.setLayoutParams(ly);	
			    
			    
			    // Only when an image attribute is present are the iddrawable background replaced
			    // with the loaded state images, sized to the button, with no label.
			    if (!StringUtils.IsEmptyString(objItem.FieldPropertyValue(sProp,imgAttr)))
			    	createButtonStates(app,context,objItem, sProp, imgAttr, ly.width, ly.height, img,null,false,null);
			    
			    ly.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
			    container.addView(img, ly);
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		// When editing is enabled, clicks go to the parent content, which serves as the
		// OnClickListener. When editing is disabled, the button is hidden and takes no space.
		if (!bDisableEdit) {
			img.setOnClickListener(parent);
			img.setVisibility(View.VISIBLE);
		}	
		else 
			img.setVisibility(View.GONE);
	
	return img;
	}
	
}
