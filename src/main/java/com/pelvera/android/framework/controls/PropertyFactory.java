package com.pelvera.android.framework.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.webkit.WebView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.asynctask.LoadImageAsyncTask;
import com.pelvera.android.calendarcontent.XoneContentCalendar;
import com.pelvera.android.framework.EditContentView;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.EditViewExecuteNode;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XonePropData;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.format.FrameworkUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import xone.localization.utils.XoneFileManager;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Builds the control of each field of an edit screen (EditContentView), by field type. Every
 * control is found again by the tag "##ITEM##" + prop name under the given parent: when it exists it
 * is refreshed in place and returned; otherwise a new one is returned, not yet attached, for the
 * caller to add to its row. Buttons that the edit screen handles (attachments, combos, linked
 * fields, photos, video, barcode, map) carry its ids and send their clicks to it; date, time and
 * button fields handle their own clicks.
 */
public class PropertyFactory {
	private static final String ITEM_TAG = "##ITEM##";

	/** Input filter that writes every letter typed in lower case. */
	public static class AllLowerCase implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			for (int i = start; i < end; i++) {
				if (Character.isUpperCase(source.charAt(i))) {
					char[] v = new char[end - start];
					TextUtils.getChars(source, start, end, v, 0);
					String s = new String(v).toLowerCase();
					if (source instanceof Spanned) {
						SpannableString sp = new SpannableString(s);
						TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
						return sp;
					}
					return s;
				}
			}
			return null;
		}
	}

	// ---------------------------------------------------------------- helpers

	private static View findItem(ViewGroup parent, String sProp) {
		return parent == null ? null : parent.findViewWithTag(ITEM_TAG + sProp);
	}

	private static boolean isHidden(IXoneObject objItem, String sProp) throws Exception {
		return FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
	}

	private static boolean isDisabled(IXoneObject objItem, String sProp, Boolean bDisableEdit) throws Exception {
		if (bDisableEdit != null && bDisableEdit.booleanValue())
			return true;
		Boolean b = ControlsUtils.getDisableEdit(objItem, sProp);
		return b != null && b.booleanValue();
	}

	/** The item row of a field: found again by its tag, or a new horizontal LinearLayout. */
	private static LinearLayout getItemLayout(Context context, ViewGroup parent, String sProp) {
		View v = findItem(parent, sProp);
		if (v instanceof LinearLayout)
			return (LinearLayout) v;
		return newRow(context, ITEM_TAG + sProp);
	}

	private static LinearLayout newRow(Context context, String sTag) {
		LinearLayout ly = new LinearLayout(context);
		ly.setOrientation(LinearLayout.HORIZONTAL);
		ly.setGravity(Gravity.CENTER_VERTICAL);
		ly.setTag(sTag);
		return ly;
	}

	/** The item row of a field with its margins and its label (R.id nLabelId) in place. */
	private static LinearLayout getLabelledItem(Context context, ViewGroup parent, IXoneObject objItem, String sProp,
			int nLabelId, XoneCSSTextBox cssObj, int parentWidth, int parentHeight, int screenWidth, int screenHeight)
			throws Exception {
		LinearLayout ly = getItemLayout(context, parent, sProp);
		applyPadding(context, ly, objItem, sProp, parentWidth, parentHeight, screenWidth, screenHeight);
		getLabel(context, ly, nLabelId, objItem, sProp, cssObj);
		return ly;
	}

	/** The "width" attribute of the field in pixels (0 or less when not given). */
	private static int getWidthAttr(Context context, IXoneObject objItem, String sProp, int parentWidth, int screenWidth)
			throws Exception {
		return Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sProp, "width"), xoneApp.get().getBaseWidth(), parentWidth, screenWidth);
	}

	/** The "height" attribute of the field in pixels (0 or less when not given). */
	private static int getHeightAttr(Context context, IXoneObject objItem, String sProp, int parentHeight,
			int screenHeight) throws Exception {
		return Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sProp, "height"), xoneApp.get().getBaseHeight(), parentHeight, screenHeight);
	}

	/** GONE when the field's "disablevisible" formula holds, VISIBLE otherwise. */
	private static void showUnlessHidden(View v, IXoneObject objItem, String sProp) throws Exception {
		v.setVisibility(isHidden(objItem, sProp) ? View.GONE : View.VISIBLE);
	}

	private static void formatText(Context context, TextView txt, XoneCSSTextBox cssObj, boolean bDisabled) {
		XoneCSS.applyFormatToTextBox(context, txt, cssObj, !bDisabled, false, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());
	}

	/** Tags the views with the prop name and sends their clicks to the edit screen. */
	private static void sendClicks(EditContentView editContent, String sProp, View... views) {
		for (View v : views) {
			v.setTag(sProp);
			v.setOnClickListener(editContent);
		}
	}

	/** Path of the file of a field: its "path" attribute or its value, resolved under the app. */
	private static String getFilePath(XoneDataObject objItem, String sProp) throws Exception {
		xoneApp app = xoneApp.get();
		return FrameworkUtils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), objItem, sProp,
				objItem.FieldPropertyValue(sProp, "path"));
	}

	/**
	 * The row of buttons under a photo or video: take (R.id.editphotoshut) and clear
	 * (R.id.editphotoclear), answered by the edit screen; clear shows only when there is something.
	 */
	private static void setShutAndClear(EditContentView editContent, Context context, LinearLayout ly, String sProp,
			boolean bDisabled, boolean bHasValue) {
		LinearLayout bar = getButtonBar(context, ly, sProp);
		ImageButton btShut = getChild(bar, R.id.editphotoshut, newIconButton(context, android.R.drawable.ic_menu_camera), wrap());
		ImageButton btClear = getChild(bar, R.id.editphotoclear, newIconButton(context, android.R.drawable.ic_menu_delete), wrap());
		sendClicks(editContent, sProp, btShut, btClear);
		btShut.setVisibility(bDisabled ? View.GONE : View.VISIBLE);
		btClear.setVisibility(bDisabled || !bHasValue ? View.GONE : View.VISIBLE);
	}

	/** A tap on bt marks the field, with txt as the view selected, and opens the dialog nDialog of the edit screen. */
	private static void openDialogOnClick(final EditContentView editContent, final String sProp, View bt,
			final TextView txt, final int nDialog) {
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (selectField(editContent, sProp, txt))
						editContent.getEditViewParent().showDialog(nDialog);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/** Margins of the field (lmargin, tmargin, rmargin, bmargin) as padding; 2 dp on top by default. */
	private static void applyPadding(Context context, View v, IXoneObject objItem, String sProp, int parentWidth,
			int parentHeight, int screenWidth, int screenHeight) throws Exception {
		xoneApp app = xoneApp.get();
		String sTopMargin = objItem.FieldPropertyValue(sProp, "tmargin");
		int nLeft = Utils.getMarginFromString(context, objItem.FieldPropertyValue(sProp, "lmargin"), app.getBaseWidth(), parentWidth, screenWidth);
		int nTop = TextUtils.isEmpty(sTopMargin) ? Utils.convertFromDIPtoPixel(context, 2)
				: Utils.getMarginFromString(context, sTopMargin, app.getBaseHeight(), parentHeight, screenHeight);
		int nRight = Utils.getMarginFromString(context, objItem.FieldPropertyValue(sProp, "rmargin"), app.getBaseWidth(), parentWidth, screenWidth);
		int nBottom = Utils.getMarginFromString(context, objItem.FieldPropertyValue(sProp, "bmargin"), app.getBaseHeight(), parentHeight, screenHeight);
		v.setPadding(nLeft, nTop, nRight, nBottom);
	}

	/** Shows or hides the item; a given width or height becomes its layout size. */
	private static void applyVisibilityAndSize(Context context, View v, IXoneObject objItem, String sProp,
			int parentWidth, int parentHeight, int screenWidth, int screenHeight) throws Exception {
		if (isHidden(objItem, sProp)) {
			v.setVisibility(View.GONE);
			return;
		}
		v.setVisibility(View.VISIBLE);
		int nWidth = getWidthAttr(context, objItem, sProp, parentWidth, screenWidth);
		int nHeight = getHeightAttr(context, objItem, sProp, parentHeight, screenHeight);
		if (nWidth <= 0 && nHeight <= 0)
			return;
		ViewGroup.LayoutParams ly = v.getLayoutParams();
		if (ly == null) {
			LinearLayout.LayoutParams lly = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lly.weight = 1.0f;
			ly = lly;
		}
		ly.width = nWidth > 0 ? nWidth : ViewGroup.LayoutParams.WRAP_CONTENT;
		ly.height = nHeight > 0 ? nHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
		v.setLayoutParams(ly);
	}

	private static TextView getLabel(Context context, LinearLayout ly, int nId, IXoneObject objItem, String sProp,
			XoneCSSTextBox cssObj) throws Exception {
		TextView label = (TextView) ly.findViewById(nId);
		if (label == null) {
			label = new TextView(context);
			label.setId(nId);
			ly.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if (cssObj != null)
			XoneCSS.applyFormatToLabel(label, cssObj, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());
		int nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);
		if (nLabelWidth == 0) {
			label.setVisibility(View.GONE);
		} else {
			label.setVisibility(View.VISIBLE);
			label.setText(objItem.PropertyTitle(sProp));
		}
		return label;
	}

	private static <T extends View> T getChild(LinearLayout ly, int nId, T vNew, LinearLayout.LayoutParams lp) {
		@SuppressWarnings("unchecked")
		T v = (T) ly.findViewById(nId);
		if (v == null) {
			v = vNew;
			v.setId(nId);
			ly.addView(v, lp);
		}
		return v;
	}

	/** The row of buttons under a photo or video, found again by its tag. */
	private static LinearLayout getButtonBar(Context context, LinearLayout ly, String sProp) {
		LinearLayout bar = (LinearLayout) ly.findViewWithTag("##BUTTONS##" + sProp);
		if (bar == null) {
			bar = new LinearLayout(context);
			bar.setTag("##BUTTONS##" + sProp);
			ly.addView(bar, wrap());
		}
		return bar;
	}

	private static LinearLayout.LayoutParams wrap() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private static LinearLayout.LayoutParams fill() {
		return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
	}

	private static ImageButton newIconButton(Context context, int nIcon) {
		ImageButton bt = new ImageButton(context);
		bt.setImageResource(nIcon);
		bt.setBackgroundColor(Color.TRANSPARENT);
		return bt;
	}

	/** Marks the field selected on the edit screen, as the pickers that write it back expect. */
	private static boolean selectField(EditContentView editContent, String sProp, View vSelected) throws Exception {
		EditView editView = editContent.getEditViewParent();
		if (editView == null || !editView.updateLastFoscusView())
			return false;
		editView.setPropSelected(sProp);
		editView.setViewSelected(vSelected);
		editView.setScrollSeleted(editContent.getScrollX(), editContent.getScrollY());
		return true;
	}

	// ---------------------------------------------------------------- public helpers

	/**
	 * Path of a video field: its "path" attribute or its value; URLs stay as they are, file names
	 * resolve under the app.
	 */
	public static String getVideoPath(XoneDataObject objItem, String sProp) throws Exception {
		return getFilePath(objItem, sProp);
	}

	/** Sets the inner padding of a view from four margin strings (dp, px or %). */
	public static void setInsidePadding(IXoneAndroidApp app, Context context, View v, String sLeft, String sTop,
			String sRight, String sBottom, int parentWidth, int parentHeight, int screenWidth, int screenHeight) {
		if (v == null)
			return;
		int nBaseWidth = app == null ? xoneApp.get().getBaseWidth() : app.getBaseWidth();
		int nBaseHeight = app == null ? xoneApp.get().getBaseHeight() : app.getBaseHeight();
		v.setPadding(Utils.getMarginFromString(context, sLeft, nBaseWidth, parentWidth, screenWidth),
				Utils.getMarginFromString(context, sTop, nBaseHeight, parentHeight, screenHeight),
				Utils.getMarginFromString(context, sRight, nBaseWidth, parentWidth, screenWidth),
				Utils.getMarginFromString(context, sBottom, nBaseHeight, parentHeight, screenHeight));
	}

	public static void setInsidePadding(Context context, View v, String sLeft, String sTop, String sRight,
			String sBottom, int parentWidth, int parentHeight, int screenWidth, int screenHeight) {
		setInsidePadding(null, context, v, sLeft, sTop, sRight, sBottom, parentWidth, parentHeight, screenWidth, screenHeight);
	}

	/**
	 * Gives a button the images of the attribute sAttr (e.g. "img-search"), with sAttr + "-pressed"
	 * and sAttr + "-disabled" for those states. drDefault stands in for a missing image; bBackground
	 * puts the images in the background instead of the image of an ImageView.
	 */
	public static void createButtonStates(Context context, IXoneObject objItem, String sProp, String sAttr, int nWidth,
			int nHeight, View v, Drawable drDefault, boolean bBackground, Drawable drPressedDefault) {
		try {
			Drawable drNormal = loadAttrDrawable(context, objItem, sProp, sAttr, nWidth, nHeight);
			if (drNormal == null)
				drNormal = drDefault;
			if (drNormal == null)
				return;
			Drawable drPressed = loadAttrDrawable(context, objItem, sProp, sAttr + "-pressed", nWidth, nHeight);
			if (drPressed == null)
				drPressed = drPressedDefault;
			Drawable drDisabled = loadAttrDrawable(context, objItem, sProp, sAttr + "-disabled", nWidth, nHeight);

			StateListDrawable states = new StateListDrawable();
			if (drPressed != null)
				states.addState(new int[] { android.R.attr.state_pressed }, drPressed);
			if (drDisabled != null)
				states.addState(new int[] { -android.R.attr.state_enabled }, drDisabled);
			states.addState(new int[] {}, drNormal);

			if (!bBackground && v instanceof ImageView) {
				((ImageView) v).setImageDrawable(states);
				((ImageView) v).setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				v.setBackgroundDrawable(states);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static Drawable loadAttrDrawable(Context context, IXoneObject objItem, String sProp, String sAttr, int nWidth,
			int nHeight) throws Exception {
		String sImage = objItem.FieldPropertyValue(sProp, sAttr);
		if (TextUtils.isEmpty(sImage))
			return null;
		xoneApp app = xoneApp.get();
		String sPath = XoneFileManager.getLocaleFileName(context,
				Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sImage, false, 2), app.useTranslation());
		return app.loadExternalFixedDrawableFile(context, sPath, 0, nWidth, nHeight);
	}

	/** Sum of the widths of the views given that are not GONE. */
	public static int getVisibleViewsWidth(View... views) {
		int nWidth = 0;
		if (views == null)
			return 0;
		for (View v : views) {
			if (v == null || v.getVisibility() == View.GONE)
				continue;
			int n = v.getWidth();
			if (n <= 0 && v.getLayoutParams() != null && v.getLayoutParams().width > 0)
				n = v.getLayoutParams().width;
			if (n <= 0)
				n = v.getMeasuredWidth();
			nWidth += Math.max(0, n);
		}
		return nWidth;
	}

	// ---------------------------------------------------------------- text fields

	public static View generateEditable(EditContentView editContent, xoneApp app, EditView editView, Context context,
			ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth,
			int parentHeight, boolean parentVisible, int screenWidth, int screenHeight,
			Hashtable<String, String> cacheAttributes) throws Exception {
		View v = findItem(parent, prop.getPropName());
		if (v instanceof XOneEditable) {
			((XOneEditable) v).refreshProperty();
			showUnlessHidden(v, objItem, prop.getPropName());
			return v;
		}
		return new XOneEditable(editContent, editView, context, objItem, prop, bDisableEdit, parentWidth, parentHeight,
				screenWidth, screenHeight, cacheAttributes);
	}

	/** Text fields of the TN types (phone numbers): the editable itself gives them the call button. */
	public static View generateEditableV2(EditContentView editContent, xoneApp app, EditView editView, Context context,
			ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth,
			int parentHeight, boolean parentVisible, int screenWidth, int screenHeight,
			Hashtable<String, String> cacheAttributes) throws Exception {
		return generateEditable(editContent, app, editView, context, parent, objItem, prop, bDisableEdit, parentWidth,
				parentHeight, parentVisible, screenWidth, screenHeight, cacheAttributes);
	}

	/** A text field with a scan button (R.id.editbarcodebutton) that the edit screen answers. */
	public static View generateBarcodeItem(EditContentView editContent, xoneApp app, EditView editView, Context context,
			ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth,
			int parentHeight, boolean parentVisible, int screenWidth, int screenHeight,
			Hashtable<String, String> cacheAttributes) throws Exception {
		String sProp = prop.getPropName();
		String sTag = "##BARCODE##" + sProp;
		View vOld = parent == null ? null : parent.findViewWithTag(sTag);
		LinearLayout ly;
		XOneEditable editable;
		if (vOld instanceof LinearLayout) {
			ly = (LinearLayout) vOld;
			editable = (XOneEditable) ly.findViewWithTag(ITEM_TAG + sProp);
			if (editable != null)
				editable.refreshProperty();
		} else {
			ly = newRow(context, sTag);
			editable = new XOneEditable(editContent, editView, context, objItem, prop, bDisableEdit, parentWidth,
					parentHeight, screenWidth, screenHeight, cacheAttributes);
			ly.addView(editable, fill());
			ImageButton bt = newIconButton(context, android.R.drawable.ic_menu_camera);
			bt.setId(R.id.editbarcodebutton);
			ly.addView(bt, wrap());
		}
		ImageButton bt = (ImageButton) ly.findViewById(R.id.editbarcodebutton);
		sendClicks(editContent, sProp, bt);
		bt.setVisibility(isDisabled(objItem, sProp, bDisableEdit) ? View.GONE : View.VISIBLE);
		showUnlessHidden(ly, objItem, sProp);
		return ly;
	}

	/** A read-only text (TL): only the title of the field. */
	public static View generateTypeTL(EditContentView editContent, xoneApp app, Context context, ViewGroup parent,
			XoneDataObject objItem, PropData prop, int parentWidth, int parentHeight, boolean parentVisible,
			int screenWidth, int screenHeight) throws Exception {
		String sProp = prop.getPropName();
		LinearLayout ly = getLabelledItem(context, parent, objItem, sProp, R.id.editlabel, new XoneCSSTextBox(objItem, prop, 1),
				parentWidth, parentHeight, screenWidth, screenHeight);
		applyVisibilityAndSize(context, ly, objItem, sProp, parentWidth, parentHeight, screenWidth, screenHeight);
		return ly;
	}

	// ---------------------------------------------------------------- check box and button

	/** A check box (NC); its changes go to the edit screen, which writes 1 or 0. */
	public static View generateTypeNC(EditContentView editContent, xoneApp app, Context context, ViewGroup parent,
			XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth, int parentHeight,
			boolean parentVisible, int screenWidth, int screenHeight, Hashtable<String, String> cacheAttributes)
			throws Exception {
		String sProp = prop.getPropName();
		boolean bDisabled = isDisabled(objItem, sProp, bDisableEdit);
		boolean bValue = false;
		Object value = objItem.get(sProp);
		if (value instanceof Boolean)
			bValue = (Boolean) value;
		else if (value instanceof Number)
			bValue = ((Number) value).doubleValue() != 0;
		else if (value != null && !TextUtils.isEmpty(value.toString()))
			bValue = StringUtils.ParseBoolValue(value.toString(), NumberUtils.SafeToInt(value.toString(), 0) != 0);

		LinearLayout ly = getItemLayout(context, parent, sProp);
		applyPadding(context, ly, objItem, sProp, parentWidth, parentHeight, screenWidth, screenHeight);
		CheckBox chk = (CheckBox) ly.findViewWithTag(sProp);
		if (chk == null) {
			chk = new CheckBox(context);
			chk.setTag(sProp);
			ly.addView(chk, wrap());
		}
		XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);
		XoneCSS.applyFormatToCheckBox(chk, cssObj, !bDisabled, false, xoneApp.get().isScaleFontsize());
		chk.setText(objItem.PropertyTitle(sProp));
		// The listener is set after the value, so building the box writes nothing back.
		chk.setOnCheckedChangeListener(null);
		if (chk.isChecked() != bValue)
			chk.setChecked(bValue);
		chk.setOnCheckedChangeListener(editContent);
		chk.setEnabled(!bDisabled);
		chk.setFocusable(!bDisabled);
		applyVisibilityAndSize(context, ly, objItem, sProp, parentWidth, parentHeight, screenWidth, screenHeight);
		return ly;
	}

	/**
	 * A button (B types). Its "method" attribute says what a tap does: executenode(Node) runs that
	 * node of the object, startnavigator opens the map of the field.
	 */
	public static View generateTypeB(final EditContentView editContent, xoneApp app, Context context, ViewGroup parent,
			final XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth, int parentHeight,
			boolean parentVisible, int screenWidth, int screenHeight, Hashtable<String, String> cacheAttributes)
			throws Exception {
		final String sProp = prop.getPropName();
		LinearLayout ly = getItemLayout(context, parent, sProp);
		Button bt = getChild(ly, R.id.editviewbutton, new Button(context), wrap());
		bt.setTag(sProp);
		int nWidth = getWidthAttr(context, objItem, sProp, parentWidth, screenWidth);
		int nHeight = getHeightAttr(context, objItem, sProp, parentHeight, screenHeight);
		ViewGroup.LayoutParams lp = bt.getLayoutParams();
		if (nWidth > 0)
			lp.width = nWidth;
		if (nHeight > 0)
			lp.height = nHeight;
		bt.setLayoutParams(lp);

		String sImage = objItem.FieldPropertyValue(sProp, "img");
		if (!TextUtils.isEmpty(sImage)) {
			Drawable dr = loadAttrDrawable(context, objItem, sProp, "img", lp.width, lp.height);
			if (dr != null)
				bt.setBackgroundDrawable(dr);
		}
		String sForeColor = objItem.FieldPropertyValue(sProp, "forecolor");
		if (!TextUtils.isEmpty(sForeColor)) {
			try {
				bt.setTextColor(Color.parseColor(sForeColor));
			} catch (Exception e) {
				// keeps the default colour
			}
		}
		bt.setText(TextUtils.isEmpty(sImage) || Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), -1) > 0
				? objItem.PropertyTitle(sProp) : null);
		bt.setEnabled(!isDisabled(objItem, sProp, bDisableEdit));
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (!selectField(editContent, sProp, v))
						return;
					String sMethod = objItem.FieldPropertyValue(sProp, "method");
					if (TextUtils.isEmpty(sMethod))
						return;
					sMethod = sMethod.trim();
					EditView editView = editContent.getEditViewParent();
					if (sMethod.toLowerCase().startsWith("startnavigator")) {
						editView.createMapView(objItem, sProp);
					} else if (sMethod.toLowerCase().startsWith("executenode")) {
						int n = sMethod.indexOf('(');
						int n1 = sMethod.indexOf(')');
						if (n > 10 && n < n1) {
							String sNode = sMethod.substring(n + 1, n1).trim();
							if (!TextUtils.isEmpty(sNode)) {
								editView.setresultCode(Utils.ACTIVITY_RESULT_CODE_DIRTY);
								new Thread(new EditViewExecuteNode(xoneApp.get(), editView, objItem, editView.getHandler(), sNode)).start();
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		showUnlessHidden(ly, objItem, sProp);
		return ly;
	}

	// ---------------------------------------------------------------- date and time

	/**
	 * Date (D), date-time (DT, TT) or time-only (T with mask Hh#:#Mm) field: the texts
	 * R.id.editdatetext and R.id.edittimetext side by side, each with a button that opens the
	 * date (DATE_DIALOG_ID) or time (TIME_DIALOG_ID) picker of the edit screen, which writes the field back.
	 */
	public static View generateTypeDorDTorTT(final EditContentView editContent, xoneApp app, Context context,
			ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth,
			int parentHeight, boolean parentVisible, int screenWidth, int screenHeight,
			Hashtable<String, String> cacheAttributes) throws Exception {
		final String sProp = prop.getPropName();
		String sType = StringUtils.SafeToString(objItem.FieldPropertyValue(sProp, "type"));
		boolean bOnlyTime = sType.startsWith("T") && StringUtils.StringsAreEqual("Hh#:#Mm", objItem.FieldPropertyValue(sProp, "mask"));
		boolean bHasTime = bOnlyTime || sType.equals("DT") || sType.equals("TT");
		boolean bDisabled = isDisabled(objItem, sProp, bDisableEdit);

		String sDate = null;
		String sTime = null;
		Object value = objItem.get(sProp);
		Date dtValue = null;
		if (value instanceof Date)
			dtValue = (Date) value;
		else if (value instanceof Calendar)
			dtValue = ((Calendar) value).getTime();
		else if (value != null && value.toString().length() > 0) {
			if (bOnlyTime)
				sTime = value.toString();
			else {
				try {
					dtValue = new java.text.SimpleDateFormat(Utils.getCorrectFormatFromStringDate(value.toString())).parse(value.toString());
				} catch (Exception e) {
					dtValue = null;
				}
			}
		}
		if (dtValue != null) {
			if (!bOnlyTime)
				sDate = Utils.getDateFormatLocale(context, dtValue);
			if (bHasTime)
				sTime = android.text.format.DateFormat.getTimeFormat(context).format(dtValue);
		}

		XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);
		LinearLayout ly = getLabelledItem(context, parent, objItem, sProp, R.id.editdatelabel, cssObj, parentWidth,
				parentHeight, screenWidth, screenHeight);

		final TextView txtDate = getChild(ly, R.id.editdatetext, new TextView(context), fill());
		ImageButton btDate = getChild(ly, R.id.editdatebutton, newIconButton(context, android.R.drawable.ic_menu_today), wrap());
		final TextView txtTime = getChild(ly, R.id.edittimetext, new TextView(context), wrap());
		ImageButton btTime = getChild(ly, R.id.edittimebutton, newIconButton(context, android.R.drawable.ic_menu_recent_history), wrap());

		formatText(context, txtDate, cssObj, bDisabled);
		formatText(context, txtTime, cssObj, bDisabled);
		txtDate.setTag(sProp);
		txtTime.setTag(sProp);
		txtDate.setText(sDate);
		txtTime.setText(sTime);
		txtDate.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		txtTime.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		txtDate.setVisibility(bOnlyTime ? View.GONE : View.VISIBLE);
		txtTime.setVisibility(bHasTime ? View.VISIBLE : View.GONE);
		btDate.setTag(sProp);
		btTime.setTag(sProp);
		btDate.setVisibility(bDisabled || bOnlyTime ? View.GONE : View.VISIBLE);
		btTime.setVisibility(bDisabled || !bHasTime ? View.GONE : View.VISIBLE);

		int nImgWidth = Utils.convertFromDIPtoPixel(context, NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "img-date-width"), 32));
		int nImgHeight = Utils.convertFromDIPtoPixel(context, NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "img-date-height"), 32));
		btDate.setLayoutParams(new LinearLayout.LayoutParams(nImgWidth, nImgHeight));
		btTime.setLayoutParams(new LinearLayout.LayoutParams(nImgWidth, nImgHeight));
		if (!TextUtils.isEmpty(objItem.FieldPropertyValue(sProp, "img-date")))
			createButtonStates(context, objItem, sProp, "img-date", nImgWidth, nImgHeight, btDate, null, false, null);

		openDialogOnClick(editContent, sProp, btDate, txtDate, Utils.DATE_DIALOG_ID);
		openDialogOnClick(editContent, sProp, btTime, txtTime, Utils.TIME_DIALOG_ID);
		applyVisibilityAndSize(context, ly, objItem, sProp, parentWidth, parentHeight, screenWidth, screenHeight);
		return ly;
	}

	// ---------------------------------------------------------------- attachments and linked fields

	/**
	 * Attachment (AT): the file name underlined (R.id.editatttext, opens it), a browse button
	 * (R.id.editattviewbutton) and a clear button (R.id.editattcancel), all answered by the edit
	 * screen.
	 */
	public static View generateTypeAT(EditContentView editContent, xoneApp app, Context context, ViewGroup parent,
			XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth, int parentHeight,
			boolean parentVisible, int screenWidth, int screenHeight, Hashtable<String, String> cacheAttributes)
			throws Exception {
		String sProp = prop.getPropName();
		boolean bDisabled = isDisabled(objItem, sProp, bDisableEdit);
		String sValue = StringUtils.SafeToString(objItem.GetRawStringField(sProp));
		XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);
		LinearLayout ly = getLabelledItem(context, parent, objItem, sProp, R.id.editattlabel, cssObj, parentWidth,
				parentHeight, screenWidth, screenHeight);

		TextView txt = getChild(ly, R.id.editatttext, new TextView(context), fill());
		ImageView img = getChild(ly, R.id.editattviewbutton, newIconButton(context, android.R.drawable.ic_menu_upload), wrap());
		ImageView imgCancel = getChild(ly, R.id.editattcancel, newIconButton(context, android.R.drawable.ic_menu_close_clear_cancel), wrap());
		formatText(context, txt, cssObj, bDisabled);
		SpannableString content = new SpannableString(sValue);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		txt.setText(content);
		txt.setTag(sProp);
		txt.setFocusableInTouchMode(true);
		txt.setOnClickListener(editContent);
		sendClicks(editContent, sProp, img, imgCancel);
		img.setVisibility(bDisabled ? View.GONE : View.VISIBLE);
		imgCancel.setVisibility(!bDisabled && !TextUtils.isEmpty(sValue) ? View.VISIBLE : View.GONE);
		applyVisibilityAndSize(context, ly, objItem, sProp, parentWidth, parentHeight, screenWidth, screenHeight);
		return ly;
	}

	/**
	 * A linked field shown inline: its text (R.id.editcombotext) and a button
	 * (R.id.editcombobutton) that opens the edit screen's choice list; with "phone", a call button.
	 */
	public static View generateShowInline(EditContentView editContent, xoneApp app, Context context, ViewGroup parent,
			XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth, int parentHeight,
			boolean parentVisible, int screenWidth, int screenHeight, Hashtable<String, String> cacheAttributes)
			throws Exception {
		String sProp = prop.getPropName();
		boolean bDisabled = isDisabled(objItem, sProp, bDisableEdit);
		XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);
		LinearLayout ly = getLabelledItem(context, parent, objItem, sProp, R.id.editcombolabel, cssObj, parentWidth,
				parentHeight, screenWidth, screenHeight);

		TextView txt = getChild(ly, R.id.editcombotext, new TextView(context), fill());
		ImageView img = getChild(ly, R.id.editcombobutton, newIconButton(context, android.R.drawable.ic_menu_more), wrap());
		ImageButton btTel = getChild(ly, R.id.editcombotel, newIconButton(context, android.R.drawable.ic_menu_call), wrap());
		formatText(context, txt, cssObj, bDisabled);
		txt.setText(objItem.GetRawStringField(sProp));
		txt.setTag(sProp);
		txt.setFocusableInTouchMode(true);
		txt.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		sendClicks(editContent, sProp, img);
		img.setVisibility(bDisabled ? View.GONE : View.VISIBLE);
		if (!TextUtils.isEmpty(objItem.FieldPropertyValue(sProp, "img-search")))
			createButtonStates(context, objItem, sProp, "img-search", 0, 0, img, null, false, null);
		sendClicks(editContent, sProp, btTel);
		btTel.setVisibility(StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "phone"), false) ? View.VISIBLE : View.GONE);
		applyVisibilityAndSize(context, ly, objItem, sProp, parentWidth, parentHeight, screenWidth, screenHeight);
		return ly;
	}

	/**
	 * A linked field typed into a text box (R.id.editmapcolltext) with the buttons the edit screen
	 * answers: search in the mapped collection (R.id.editmapcollbutton), delete and undo, and call
	 * with "phone".
	 */
	public static View generateMapCol(EditContentView editContent, xoneApp app, EditView editView, Context context,
			ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth,
			int parentHeight, boolean parentVisible, int screenWidth, int screenHeight,
			Hashtable<String, String> cacheAttributes) throws Exception {
		String sProp = prop.getPropName();
		String sType = StringUtils.SafeToString(objItem.FieldPropertyValue(sProp, "type"));
		boolean bDisabled = isDisabled(objItem, sProp, bDisableEdit);
		XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);
		LinearLayout ly = getLabelledItem(context, parent, objItem, sProp, R.id.editmapcolllabel, cssObj, parentWidth,
				parentHeight, screenWidth, screenHeight);

		EditText txt = getChild(ly, R.id.editmapcolltext, new EditText(context), fill());
		ImageView img = getChild(ly, R.id.editmapcollbutton, newIconButton(context, android.R.drawable.ic_menu_search), wrap());
		ImageButton imgDel = getChild(ly, R.id.editmapcolldelete, newIconButton(context, android.R.drawable.ic_menu_delete), wrap());
		ImageButton imgUndo = getChild(ly, R.id.editmapcollundo, newIconButton(context, android.R.drawable.ic_menu_revert), wrap());
		ImageButton btTel = getChild(ly, R.id.editmapcoltel, newIconButton(context, android.R.drawable.ic_menu_call), wrap());

		// Text, number input type (signed; decimal for "N<d>") and alignment of the field's type.
		Utils.TextViewFormatValues tvFormat = FrameworkUtils.formatTextViewValue(objItem, sType, sProp);
		txt.setText(tvFormat.value);
		if (sType.startsWith("N"))
			txt.setInputType(tvFormat.inputType);
		txt.setGravity(tvFormat.gravity);
		txt.setTag(sProp);
		txt.setEnabled(!bDisabled);
		txt.setFocusable(!bDisabled);
		txt.setFocusableInTouchMode(!bDisabled);
		if (!bDisabled) {
			txt.setOnFocusChangeListener(editContent);
			txt.setOnTouchListener(editContent);
		}
		formatText(context, txt, cssObj, bDisabled);

		sendClicks(editContent, sProp, img, imgDel, imgUndo, btTel);
		img.setVisibility(bDisabled ? View.GONE : View.VISIBLE);
		imgDel.setVisibility(bDisabled || TextUtils.isEmpty(txt.getText()) ? View.GONE : View.VISIBLE);
		imgUndo.setVisibility(bDisabled || objItem.getOldItem(sProp) == null ? View.GONE : View.VISIBLE);
		btTel.setVisibility(StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "phone"), false) ? View.VISIBLE : View.GONE);
		applyVisibilityAndSize(context, ly, objItem, sProp, parentWidth, parentHeight, screenWidth, screenHeight);
		return ly;
	}

	// ---------------------------------------------------------------- pictures, photos, video, web

	/** A read-only picture (IMG): the file of the field, loaded in the background when not at hand. */
	public static View generateTypeIMG(EditContentView editContent, xoneApp app, Context context, ViewGroup parent,
			XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth, int parentHeight,
			boolean parentVisible, int screenWidth, int screenHeight) throws Exception {
		String sProp = prop.getPropName();
		LinearLayout ly = getLabelledItem(context, parent, objItem, sProp, R.id.editphototext, null, parentWidth,
				parentHeight, screenWidth, screenHeight);
		ly.setOrientation(LinearLayout.VERTICAL);
		LinearLayout imgly = getChild(ly, R.id.editimgframe, new LinearLayout(context), wrap());
		imgly.setTag(sProp);
		if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "slide-view"), false)) {
			imgly.setClickable(true);
			imgly.setOnClickListener(editContent);
		}
		if (isHidden(objItem, sProp)) {
			ly.setVisibility(View.GONE);
			return ly;
		}
		ly.setVisibility(View.VISIBLE);

		xoneApp theApp = xoneApp.get();
		int nWidth = getWidthAttr(context, objItem, sProp, parentWidth, screenWidth);
		if (nWidth <= 0)
			nWidth = parentWidth > 0 ? parentWidth : screenWidth;
		String sPath = getFilePath(objItem, sProp);
		File file = TextUtils.isEmpty(sPath) ? null : new File(sPath);
		if (file != null && file.isFile()) {
			ImageView img = imgly.getChildCount() > 0 && imgly.getChildAt(0) instanceof ImageView ? (ImageView) imgly.getChildAt(0) : null;
			if (img == null) {
				imgly.removeAllViews();
				img = new ImageView(context);
				imgly.addView(img, wrap());
			}
			Drawable dr = theApp.loadExternalFixedDrawableFile(context, file.getAbsolutePath(), 0, nWidth, 0);
			img.setImageDrawable(dr);
			if (dr instanceof BitmapDrawable && ((BitmapDrawable) dr).getBitmap() != null) {
				img.setMinimumWidth(((BitmapDrawable) dr).getBitmap().getWidth());
				img.setMinimumHeight(((BitmapDrawable) dr).getBitmap().getHeight());
			}
		} else if (!TextUtils.isEmpty(objItem.GetRawStringField(sProp))) {
			// Not on the device: the loader fetches it into the frame.
			LoadImageAsyncTask task = new LoadImageAsyncTask(context, theApp, objItem, sProp, imgly, "cache/media",
					parentWidth, parentHeight, screenWidth, screenHeight);
			editContent.addLoadImageAsyncTask(task);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[0]);
			else
				task.execute(new Boolean[] { true });
		} else {
			imgly.removeAllViews();
		}
		return ly;
	}

	/**
	 * A photo (PH, or IMG that is not read-only): the picture in an XOnePhotoView
	 * (R.id.editphotoimg) with the take (R.id.editphotoshut) and clear (R.id.editphotoclear)
	 * buttons the edit screen answers.
	 */
	public static View generateTypePH(EditContentView editContent, Context context, ViewGroup parent,
			XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth, int parentHeight,
			int screenWidth, int screenHeight, boolean parentVisible, Hashtable<String, String> cacheAttributes)
			throws Exception {
		String sProp = prop.getPropName();
		boolean bDisabled = isDisabled(objItem, sProp, bDisableEdit);
		LinearLayout ly = getLabelledItem(context, parent, objItem, sProp, R.id.editphototext, null, parentWidth,
				parentHeight, screenWidth, screenHeight);
		ly.setOrientation(LinearLayout.VERTICAL);

		XOnePhotoView photo = (XOnePhotoView) ly.findViewWithTag("##PHOTO##" + sProp);
		if (photo == null) {
			photo = new XOnePhotoView(context);
			photo.setTag("##PHOTO##" + sProp);
			ImageView img = new ImageView(context);
			img.setId(R.id.editphotoimg);
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			photo.addView(img, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			try {
				photo.init();
			} catch (Exception e) {
				// without its no-picture drawable the view still shows the photo
				e.printStackTrace();
			}
			ly.addView(photo, wrap());
		}

		xoneApp theApp = xoneApp.get();
		int nWidth = getWidthAttr(context, objItem, sProp, parentWidth, screenWidth);
		int nHeight = getHeightAttr(context, objItem, sProp, parentHeight, screenHeight);
		if (nWidth <= 0)
			nWidth = (parentWidth > 0 ? parentWidth : screenWidth) - 10;
		if (nHeight <= 0)
			nHeight = screenHeight / 2;
		photo.setLayoutParams(new LinearLayout.LayoutParams(nWidth, nHeight));
		String sPath = getFilePath(objItem, sProp);
		ImageView img = (ImageView) photo.findViewById(R.id.editphotoimg);
		Drawable dr = TextUtils.isEmpty(sPath) || !new File(sPath).isFile() ? null
				: theApp.loadExternalFixedDrawableFile(context, sPath, 0, nWidth, 0);
		img.setImageDrawable(dr);

		setShutAndClear(editContent, context, ly, sProp, bDisabled, dr != null);
		showUnlessHidden(ly, objItem, sProp);
		return ly;
	}

	/**
	 * A video (VD): a play button (R.id.editvideoimg) over the players the edit screen uses
	 * (R.id.videoplayer, R.id.webviewplayer for web videos), and the record and clear buttons.
	 */
	public static View generateTypeVD(EditContentView editContent, Context context, ViewGroup parent,
			XoneDataObject objItem, PropData prop, Boolean bDisableEdit, Hashtable<String, String> cacheAttributes,
			int parentWidth, int parentHeight, boolean parentVisible, int screenWidth, int screenHeight)
			throws Exception {
		String sProp = prop.getPropName();
		boolean bDisabled = isDisabled(objItem, sProp, bDisableEdit);
		LinearLayout ly = getLabelledItem(context, parent, objItem, sProp, R.id.editphototext, null, parentWidth,
				parentHeight, screenWidth, screenHeight);
		ly.setOrientation(LinearLayout.VERTICAL);

		ImageButton img = getChild(ly, R.id.editvideoimg, newIconButton(context, android.R.drawable.ic_media_play), wrap());
		VideoView video = getChild(ly, R.id.videoplayer, new VideoView(context), wrap());
		WebView web = getChild(ly, R.id.webviewplayer, new WebView(context), wrap());
		if (img.getVisibility() == View.VISIBLE) {
			video.setVisibility(View.GONE);
			web.setVisibility(View.GONE);
		}

		String sVideoPath = getVideoPath(objItem, sProp);
		boolean bHasVideo = !TextUtils.isEmpty(sVideoPath) && (sVideoPath.contains("://") || new File(sVideoPath).isFile());
		img.setTag(sProp);
		img.setOnClickListener(bHasVideo ? editContent : null);
		img.setImageResource(bHasVideo ? android.R.drawable.ic_media_play : android.R.drawable.ic_menu_close_clear_cancel);
		setShutAndClear(editContent, context, ly, sProp, bDisabled, bHasVideo);
		showUnlessHidden(ly, objItem, sProp);
		return ly;
	}

	/** A web page field (WEB): an XOneWebView showing the URL or HTML of the field. */
	public static View generateTypeWEB(EditContentView editContent, Context context, XoneDataObject objItem,
			String sProp, int parentWidth, int parentHeight, int baseWidth, int baseHeight, int screenWidth,
			int screenHeight, Boolean bDisableEdit) throws Exception {
		View v = editContent.findViewWithTag(ITEM_TAG + sProp);
		if (v instanceof XOneWebView) {
			((XOneWebView) v).refresh();
		} else {
			v = new XOneWebView(context, objItem, sProp, screenWidth, screenHeight, parentWidth, parentHeight,
					bDisableEdit != null && bDisableEdit.booleanValue());
			editContent.addViewToListContent(v);
		}
		showUnlessHidden(v, objItem, sProp);
		return v;
	}

	// ---------------------------------------------------------------- contents (Z)

	/** The wrapper of a content view; the content itself is tagged with the prop name. */
	private static LinearLayout getContentLayout(Context context, ViewGroup parent, String sProp) {
		LinearLayout ly = getItemLayout(context, parent, sProp);
		ly.setOrientation(LinearLayout.VERTICAL);
		if (ly.getLayoutParams() == null)
			ly.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return ly;
	}

	private static void addContent(EditContentView editContent, LinearLayout ly, View vContent, String sProp) {
		vContent.setTag(sProp);
		editContent.addViewToListContent(vContent);
		if (vContent.getLayoutParams() == null)
			vContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ly.addView(vContent);
	}

	private static void formatContent(View vContent, XoneDataObject objItem, PropData prop) throws Exception {
		XoneCSS.applyFormatToContent(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), vContent, new XoneCSSContent(objItem, prop));
	}

	private static int getContentMask(XoneDataObject objItem, String sProp, boolean bDisabled) throws Exception {
		// ALLOW_EDIT: editable; ALLOW_VIEW: allow-view.
		int nMask = bDisabled ? 0 : Utils.ALLOW_EDIT;
		if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "allow-view"), false))
			nMask |= Utils.ALLOW_VIEW;
		return nMask;
	}

	/** A content list (Z without viewmode): an XoneContentView of the field's contents. */
	public static View generateTypeZ(EditContentView editContent, xoneApp app, EditView editView, ViewGroup parent,
			XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth, int parentHeight,
			boolean parentVisible, Handler handler, int screenWidth, int maxHeight, int screenHeight) throws Exception {
		String sProp = prop.getPropName();
		boolean bDisabled = isDisabled(objItem, sProp, bDisableEdit);
		int nMask = getContentMask(objItem, sProp, bDisabled);
		LinearLayout ly = getContentLayout(editContent.getContext(), parent, sProp);
		XoneContentView ls = (XoneContentView) ly.findViewWithTag(sProp);
		if (ls == null) {
			ls = new XoneContentView(editView, editContent, handler, objItem, sProp, parentWidth, parentHeight,
					screenWidth, screenHeight, maxHeight, nMask, objItem.FieldPropertyValue(sProp, "mask"));
			ls.setId(View.generateViewId());
			addContent(editContent, ly, ls, sProp);
		} else {
			ls.Refresh(nMask, objItem.FieldPropertyValue(sProp, "mask"));
		}
		formatContent(ls, objItem, prop);
		showUnlessHidden(ls, objItem, sProp);
		return ly;
	}

	/** A content shown as a grid of cells (viewmode gridview). */
	public static View generateTypeZGridView(EditContentView editContent, xoneApp app, EditView editView,
			Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bDisableEdit,
			int parentWidth, int parentHeight, boolean parentVisible, int screenWidth, int screenHeight,
			Handler handler) throws Exception {
		String sProp = prop.getPropName();
		boolean bDisabled = isDisabled(objItem, sProp, bDisableEdit);
		LinearLayout ly = getContentLayout(context, parent, sProp);
		XoneContentGrid grid = (XoneContentGrid) ly.findViewWithTag(sProp);
		if (grid == null) {
			grid = new XoneContentGrid(context, handler, editView, objItem, prop, bDisabled, parentWidth, parentHeight,
					screenWidth, screenHeight, 1, 100, 100, editView.getActivityID(), getContentMask(objItem, sProp, bDisabled));
			addContent(editContent, ly, grid, sProp);
		} else {
			grid.Refresh(context, app, objItem, prop, bDisabled, parentWidth, screenWidth, 1, 100);
		}
		showUnlessHidden(grid, objItem, sProp);
		return ly;
	}

	/** A content shown as a slide of pages (viewmode slideview). */
	public static View generateTypeZSlideView(EditContentView editContent, xoneApp app, EditView editView,
			Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bDisableEdit,
			int parentWidth, int parentHeight, int screenWidth, int screenHeight, Handler handler) throws Exception {
		String sProp = prop.getPropName();
		boolean bDisabled = isDisabled(objItem, sProp, bDisableEdit);
		LinearLayout ly = getContentLayout(context, parent, sProp);
		XoneContentSlider slider = (XoneContentSlider) ly.findViewWithTag(sProp);
		if (slider == null) {
			slider = new XoneContentSlider(context);
			// createView sizes the layout params it finds, so the slider is added first.
			addContent(editContent, ly, slider, sProp);
			slider.createView(context, app, handler, editView, objItem, prop, bDisabled, parentWidth, parentHeight,
					screenWidth, screenHeight, 1, 100, 100);
			ImageButton bt = slider.getSlideChangeButton();
			if (bt != null)
				bt.setOnClickListener(editContent);
		} else {
			slider.Refresh(objItem, bDisabled, 1, 100);
		}
		showUnlessHidden(slider, objItem, sProp);
		return ly;
	}

	/** A content shown as an expandable list (viewmode expanview). */
	public static View generateTypeZExpanView(EditContentView editContent, xoneApp app, EditView editView,
			Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bDisableEdit,
			int parentWidth, int parentHeight, boolean parentVisible, Handler handler, int screenWidth, int maxHeight,
			int screenHeight) throws Exception {
		String sProp = prop.getPropName();
		boolean bDisabled = isDisabled(objItem, sProp, bDisableEdit);
		LinearLayout ly = getContentLayout(context, parent, sProp);
		XoneContentExpandable ls = (XoneContentExpandable) ly.findViewWithTag(sProp);
		if (ls == null) {
			ls = new XoneContentExpandable(context, app, editView, editContent, handler, objItem, sProp, maxHeight, !bDisabled);
			ls.setId(View.generateViewId());
			addContent(editContent, ly, ls, sProp);
		} else {
			ls.Refresh();
		}
		formatContent(ls, objItem, prop);
		showUnlessHidden(ls, objItem, sProp);
		return ly;
	}

	/** A content drawn as items on a picture (viewmode picturemap); a tap runs the "ontouch" node. */
	public static View generateTypeZPictureMap(EditContentView editContent, xoneApp app, Context context,
			ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth,
			int parentHeight, EditView editView, Handler handler, int screenWidth, int screenHeight) throws Exception {
		String sProp = prop.getPropName();
		boolean bDisabled = isDisabled(objItem, sProp, bDisableEdit);
		LinearLayout ly = getContentLayout(context, parent, sProp);
		XonePictureView pic = (XonePictureView) ly.findViewWithTag(sProp);
		if (pic == null) {
			pic = new XonePictureView(context, editView, editContent, handler, screenWidth, screenHeight, objItem, sProp,
					!bDisabled, parentWidth, parentHeight);
			addContent(editContent, ly, pic, sProp);
		} else {
			pic.Refresh();
		}
		showUnlessHidden(pic, objItem, sProp);
		return ly;
	}

	/** A content shown as a calendar (viewmode calendarview). */
	public static View generateTypeZCalendarView(EditContentView editContent, xoneApp app, Context context,
			ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth,
			int parentHeight, boolean parentVisible, int screenWidth, int screenHeight) throws Exception {
		String sProp = prop.getPropName();
		boolean bDisabled = isDisabled(objItem, sProp, bDisableEdit);
		LinearLayout ly = getContentLayout(context, parent, sProp);
		XoneContentCalendar cal = (XoneContentCalendar) ly.findViewWithTag(sProp);
		if (cal == null) {
			cal = new XoneContentCalendar(context);
			cal.setTag(sProp);
			// the overload with a layout gives the calendar its size (the one with PropData doesn't)
			cal.createView(context, app, editContent, objItem, new XoneDataLayout(new XonePropData(sProp, prop.getPropTitle()), false, false, false),
					false, false, false, bDisabled, null, parentWidth, parentHeight, screenWidth, screenHeight, 1, null, 100, 100);
			addContent(editContent, ly, cal, sProp);
		} else {
			cal.Refresh(context, app, editContent, objItem, prop, bDisabled, null, parentWidth, parentHeight,
					screenWidth, screenHeight, 1, null, 100, 100);
		}
		showUnlessHidden(cal, objItem, sProp);
		return ly;
	}

	/**
	 * A map field that is not embedded: a button (R.id.mapviewbt) that opens the map screen of the
	 * field through the edit screen. With "toolbar" the map is reached from the tool bar instead.
	 */
	public static View generateTypeZMapView(EditContentView editContent, xoneApp app, Context context,
			ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bDisableEdit, int parentWidth,
			int parentHeight, boolean parentVisible, int screenWidth, int screenHeight,
			Hashtable<String, String> cacheAttributes) throws Exception {
		String sProp = prop.getPropName();
		if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "toolbar"), false))
			return null;
		LinearLayout ly = getItemLayout(context, parent, sProp);
		Button bt = getChild(ly, R.id.mapviewbt, new Button(context), wrap());
		String sLabel = objItem.FieldPropertyValue(sProp, "title");
		if (TextUtils.isEmpty(sLabel))
			sLabel = context.getResources().getString(R.string.viewmap);
		bt.setText(sLabel);
		sendClicks(editContent, sProp, bt);
		bt.setEnabled(!isDisabled(objItem, sProp, bDisableEdit));
		showUnlessHidden(ly, objItem, sProp);
		return ly;
	}
}
