/*
 * Builds one row of a data list as a vertical LinearLayout, with one view for each property in the
 * given PropData list. createVisualItem walks the list and asks getRealViewLine for a horizontal
 * line, which can sit inside named frames defined in the collection's XML. It then adds either an
 * image container that LoadImageAsyncTask fills in the background, or a label-plus-value text
 * container. Views are tagged with their property name, and frames with "##FRAME##" plus the frame
 * name, so later properties reuse the same frame and Refresh can find and update the views already
 * built. The _onlyImagen flag drops text cells and switches images to their gallery sizes.
 */
package com.pelvera.android.framework.mainlistviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSImage;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.asynctask.LoadImageAsyncTask;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlUtils;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Vector;

import xone.runtime.core.XoneDataCollection;
import xone.utils.StringUtils;

/**
 * Row view for a single collection item; build it once through the constructor, then call Refresh
 * with the same property list to update it in place.
 */
public class ImageListCollItem extends LinearLayout {

	/**
	 * When true, text properties are neither built nor refreshed, and images are sized with
	 * gallerywidth/galleryheight instead of width/height.
	 */
	private boolean _onlyImagen = false;

	public ImageListCollItem(Context context, xoneApp oApp,
			XoneDataCollection dataColl, ListItemProperties objItem,
			List<PropData> List, boolean onlyImg) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(Utils.convertFromDIPtoPixel(context, 0.0f), Utils
				.convertFromDIPtoPixel(context, 0.0f), Utils
				.convertFromDIPtoPixel(context, 0.0f), Utils
				.convertFromDIPtoPixel(context, 0.0f));
		// Must be set before createVisualItem runs, because setImgItem and the text branch read it
		// while the row is being built.
		_onlyImagen = onlyImg;
		createVisualItem(context, oApp, dataColl, objItem, List);

	}

	/**
	 * IMG and PH types go down the image path and every other type is rendered as text; a null
	 * PropType throws, and each caller catches that per property.
	 */
	private static Boolean isImageItem(XoneCSSBaseObject item) throws Exception {

		if (item.PropType.equals("IMG") || item.PropType.equals("PH")) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns null for a null item or on any exception. A label width of 0 hides the label with
	 * GONE so it takes no space; otherwise the label shows on a single line.
	 */
	private static TextView createLabelItem(Context context,
			XoneCSSTextBox item) {
		TextView txtLabel = null;
		if (item == null) {
			return txtLabel;
		}
		try {

			String sLabel = item.getLabel();
			Integer nLabelWidth = (Integer) item.nLabelWidth;

			txtLabel = (TextView) View.inflate(context,
					R.layout.textviewtemplate, null);

			XoneCSS.applyFormatToLabel(
					txtLabel,
					item,
					(xoneApp.getApplication().isEmsCompatibilityMode()),
					(xoneApp.getApplication().isScaleFontsize()));

			if (nLabelWidth.equals(0)) {
				txtLabel.setVisibility(View.GONE);
			} else {
				txtLabel.setVisibility(View.VISIBLE);
				txtLabel.setMaxLines(1);
				txtLabel.setText(sLabel);
			}
		} catch (Exception e) {

			e.printStackTrace();
			txtLabel = null;
		}
		return txtLabel;
	}

	/**
	 * Replaces the text with a square checked or unchecked bitmap used as the background. The side
	 * is the pixel height of "()" in the view's font plus the font spacing, so a 20 px text height
	 * with 4 px spacing gives a 24x24 px icon.
	 */
	private void DrawCheckIcon(TextView txt, boolean bCheck) {
		Bitmap bmp;
		if (bCheck) {
			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.chk_check2);
		} else {
			bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.chk_uncheck2);
		}
		Rect rct = Utils.getTextSize("()", Paint.Align.LEFT, txt.getTextSize(),
				txt.getTypeface());
		float spacing = Utils.getTextFontSpacing(Paint.Align.LEFT, txt.getTextSize(),
				txt.getTypeface());
		int height = rct.height() + (int) spacing;
		txt.setEms(1);
		txt.setMaxHeight(height);
		txt.setMaxWidth(height);
		@SuppressWarnings("deprecation")
		BitmapDrawable dr = new BitmapDrawable(Bitmap.createScaledBitmap(bmp,
				height, height, false));
		txt.setBackgroundDrawable(dr);
		txt.setVisibility(View.VISIBLE);
	}

	/**
	 * Reuses a TextView already tagged with the property name inside lyLine, or inflates one and
	 * tags it so that later lookups by tag find it. Returns null if anything throws.
	 */
	private TextView createTextItem(Context context, xoneApp oApp, View lyLine,
			String sText, String spropname, XoneCSSTextBox item) {
		TextView txt = null;
		try {
			txt = (TextView) lyLine.findViewWithTag(spropname);
			if (txt == null) {
				txt = (TextView) View.inflate(context,
						R.layout.textviewtemplate, null);
				txt.setTag(spropname);
			}

			// The width in ems is the grid field size minus 2, so a size of 12 gives 10 ems.
			txt.setEms(item.nTextGridFieldSize - 2);

			// Text box styling is skipped entirely while the app is in compatibility mode.
			if (!oApp.getCompatibilityMode()) {
				XoneCSS.applyFormatToTextBox(
						context,
						txt,
						item,
						false,
						false,
						(xoneApp.getApplication().isEmsCompatibilityMode()),
						(xoneApp.getApplication().isScaleFontsize()));
			}

			String sType = item.PropType;
			// An empty type is treated as plain text ("T").
			if (TextUtils.isEmpty(sType)) {
				sType = "T";
			}

			if (sType.equals("THTML")) {
				txt.setText(Html.fromHtml(sText));
				txt.setGravity(Gravity.LEFT);
			} else if (sType.equals("NC")) {
				DrawCheckIcon(txt, StringUtils.ParseBoolValue(
						item.getValue(), false));
			} else if (sType.startsWith("N")) {
				String sValue = sText;
				if (!"N".equals(sType)) {
					try {
						String sDecimal = sType.substring(1);
						Integer nDecimal = Integer.valueOf(sDecimal);
						DecimalFormat frt = (DecimalFormat) DecimalFormat
								.getInstance();
						frt.setMinimumFractionDigits(nDecimal);
						frt.setMaximumFractionDigits(nDecimal);
						sValue = frt.format(item.getOriginalValue());
					} catch (Exception e) {
					}
					txt.setText(sValue);
				} else {
					txt.setText(sValue);
				}
				txt.setGravity(Gravity.RIGHT);
			} else {
				txt.setText(sText);
				txt.setGravity(Gravity.LEFT);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return txt;
	}
	
	/**
	 * Uses the same type dispatch as createTextItem, but searches the whole row for the first view
	 * tagged with the property name. It returns quietly if no view is found and swallows any
	 * exception.
	 */
	private void refreshTextItem(Context context, xoneApp oApp,  String sText, String spropname, XoneCSSTextBox item) {
		TextView txt = null;
		try {
			txt = (TextView) Utils.getViewFirstTag(this, spropname);

			if (!oApp.getCompatibilityMode()) {
				XoneCSS.applyFormatToTextBox(context, txt, item, false, false,
						(xoneApp.getApplication().isEmsCompatibilityMode()),
						(xoneApp.getApplication().isScaleFontsize()));
			}
			
			if (txt== null)
				return;

			String sType = item.PropType;
			if (TextUtils.isEmpty(sType)) {
				sType = "T";
			}

			if (sType.equals("THTML")) {
				txt.setText(Html.fromHtml(sText));
				txt.setGravity(Gravity.LEFT);
			} else if (sType.equals("NC")) {
				DrawCheckIcon(txt, StringUtils.ParseBoolValue(
						item.getValue(), false));
			} else if (sType.startsWith("N")) {
				String sValue = sText;
				if (!"N".equals(sType)) {
					try {
						String sDecimal = sType.substring(1);
						Integer nDecimal = Integer.valueOf(sDecimal);
						DecimalFormat frt = (DecimalFormat) DecimalFormat
								.getInstance();
						frt.setMinimumFractionDigits(nDecimal);
						frt.setMaximumFractionDigits(nDecimal);
						sValue = frt.format(item.getOriginalValue());
					} catch (Exception e) {
					}
					txt.setText(sValue);
				} else {
					txt.setText(sValue);
				}
				txt.setGravity(Gravity.RIGHT);
			} else {
				txt.setText(sText);
				txt.setGravity(Gravity.LEFT);
			}

		} catch (Exception e) {
			txt = null;
			return;
		}
		return;
	}

	/**
	 * Inflates the line template with no parent, so the caller must add it to a layout itself.
	 */
	private static LinearLayout createLayout(Context context) {
		LinearLayout ly = (LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.listviewlinearlayout, null);

		return ly;
	}

	/**
	 * Builds a fresh container for a single text property: an optional label, then the value view
	 * with weight 1. Returns null only when context is null.
	 */
	private LinearLayout addElementToLayout(Context context, xoneApp oApp,
			XoneDataCollection dataColl, XoneCSSTextBox item, PropData oData)
			throws NumberFormatException, Exception {
		LinearLayout ly = null;

		if (context != null) {
			TextView txt;
			Boolean bisNewLine = false;
			ly = createLayout(context);
			// The tag holds a running width total: it starts at 0 and has this item's
			// nTextFieldSize added, so a field size of 10 leaves the tag at 10.
			ly.setTag(0);
			bisNewLine = true;
			LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			newly.weight = 1;

			Integer nTotal = (Integer) ly.getTag();
			Integer nFieldSize = item.nTextFieldSize;
			nTotal = nTotal + nFieldSize;
			ly.setTag(nTotal);

			String sType = item.PropType;

			// The collection property "label-ongrid" controls labels; if it is missing or
			// unparseable it defaults to true. The label is also only added when its width is
			// positive.
			Boolean bWithLabel = StringUtils.ParseBoolValue(dataColl.CollPropertyValue("label-ongrid"),
					true);
			TextView vStartView = null;

			if (bWithLabel && item.nLabelWidth > 0) {
				vStartView = createLabelItem(context, item);
				ly.addView(vStartView, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
			}

			// A "TL" item is label-only, so no value view is created and no padding is set.
			if (!(sType.equals("TL"))) {
				String sText = item.getValue();

				txt = createTextItem(context, oApp, ly, sText,
						oData.getPropName(), item);
				if (sType.startsWith("D")) {
					ly.addView(txt, newly);
				} else {
					ly.addView(txt, newly);
				}

				if (vStartView != null && vStartView.getVisibility() != View.VISIBLE) {

				}
				Integer l = 3;
				if (bisNewLine)
					l = 3;
				else
					l = 6;
				// Each side's padding comes from Utils.getMarginFixed using the item margin
				// together with 3 for the left side and the value view's own padding for the other
				// sides.
				ly.setPadding(Utils.getMarginFixed(context, item.lMargin, l),
						Utils.getMarginFixed(context, item.tMargin,
								txt.getPaddingTop()), Utils.getMarginFixed(
								context, item.rMargin,
								txt.getPaddingRight()), Utils
								.getMarginFixed(context, item.bMargin,
										txt.getPaddingBottom()));

			}
		}
		return ly;
	}

	/**
	 * Returns null if any argument is null or no path is available. An explicit sResPath takes
	 * precedence over item.src. After fixPath, a "##app##" prefix becomes ".", paths starting with
	 * "./" or "/" pass through unchanged, and anything else is placed under "files/", so
	 * "logo.png" resolves through getFormatPathFile("files/logo.png").
	 */
	public static String getAbsolutePathfromCSS(Context context, xoneApp oApp,
			XoneCSSImage item, String sResPath) throws Exception {
		String sValue;
		if (oApp == null || item == null || context == null) {
			return null;
		}
		sValue = sResPath;
		if (StringUtils.IsEmptyString(sValue)) {
			sValue = item.src;
		}
		if (sValue == null)
			return null;

		sValue = Utils.fixPath(sValue, true);
		if (sValue.startsWith("##app##")) {
			return oApp.getFormatPathFile(sValue.replace("##app##", "."));
		} else if ((sValue.startsWith("./") || (sValue.startsWith("/")))) {

			return oApp.getFormatPathFile(sValue);
		} else {
			return oApp.getFormatPathFile("files/" + sValue);
		}

	}

	/**
	 * Finds the image container by property name and runs setImgItem on it. setImgItem's
	 * findViewWithTag matches the container itself, so the same view is reused and a new load
	 * starts.
	 */
	private void refreshImageItem(Context context, xoneApp oApp,
			XoneCSSImage obj) throws Exception {
		LinearLayout frame = (LinearLayout) Utils.getViewFirstTag(this, obj.PropName);;

		if (frame != null) {
			setImgItem(context, oApp, frame, obj, obj.PropName);
		}
	}

	/**
	 * Reuses a container tagged sProp, or inflates editimgtemplate and tags it. In that template,
	 * child 0 is the label and child 1 is the LinearLayout the image loads into. Exceptions are
	 * printed, and the partly set-up view (or null) is returned.
	 */
	private View setImgItem(Context context, xoneApp oApp, ViewGroup lyLine,
			XoneCSSImage item, String sProp) {

		String sLabel = null;
		LinearLayout v = null;

		if (item == null || sProp == null) {
			return null;
		}
		try {
			Integer nLabelWidth = 0;
			Boolean bDisableVisible = false;
			v = (LinearLayout) lyLine.findViewWithTag(sProp);

			if (v == null) {
				v = (LinearLayout) View.inflate(context,
						R.layout.editimgtemplate, null);
				v.setTag(sProp);
			}

			try {
				// Each margin is multiplied by 10 dp, so lMargin 0.5 on a density-2 screen gives
				// 0.5 × 20 px = 10 px; any failure falls back to 1 px on every side.
				v.setPadding((int) (Utils.convertFromDIPtoPixel(context, 10.0f) * item.lMargin), 
						(int) (Utils.convertFromDIPtoPixel(context, 10.0f) * item.tMargin), 
						(int) (Utils.convertFromDIPtoPixel(context, 10.0f) * item.rMargin), 
						(int) (Utils.convertFromDIPtoPixel(context, 10.0f) * item.bMargin));
			} catch (Exception exia) {
				v.setPadding(1, 1, 1, 1);
			}
			TextView label = (TextView) v.getChildAt(0);

			// nLabelWidth is fixed at 0 in this method, so the image label always ends up hidden.
			if (nLabelWidth.equals(0)) {
				label.setVisibility(View.GONE);
			} else {
				label.setVisibility(View.VISIBLE);
				label.setText(sLabel);
			}
			if (bDisableVisible) {
				v.setVisibility(View.GONE);
			} else {
				v.setVisibility(View.VISIBLE);

				// Width and height fall back to "90%" and "50%" when the CSS gives no usable
				// value, and loaded images are cached under "cache/media" using the item's
				// timeout.
				LoadImageAsyncTask thimagen = new LoadImageAsyncTask(context,
						oApp, item.src, sProp, (LinearLayout) v.getChildAt(1),

						XoneCSS.getStringValueFromMultiplesValues(
								_onlyImagen ? item.gallerywidth : item.width,
								"90%"),
						XoneCSS.getStringValueFromMultiplesValues(
								_onlyImagen ? item.galleryheight : item.height,
								"50%"), "cache/media",
						item.cacheTimeOut, _onlyImagen, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, 0, 0);

				// From Honeycomb on, plain execute() runs tasks one at a time, so the thread-pool
				// executor is used so that several images in the list load in parallel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					thimagen.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[] {});
				} else
					thimagen.execute(new Boolean[] { true });
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Applies the cell background gradient and border. Falls back to the
	 * app's company colors when the item defines no colors.
	 */
	private static void applyFormatToCell(xoneApp oApp,
			ListItemProperties item, View ly) {
		try {

			Vector<Integer> list = new Vector<Integer>();
			String sValue = item.getColorView();
			String[] sColors;
			// With no item colours, compatibility mode uses a single transparent colour; otherwise
			// the comma-separated company colours are used.
			if (TextUtils.isEmpty(sValue)) {
				if (oApp.getCompatibilityMode())
					sColors = new String[] { "#00000000" };
				else
					sColors = oApp.getStringCompanyColor().split(",");
			} else {
				sColors = sValue.split(",");
			}
			int borderColor = oApp.getCompanyColor();

			if (!TextUtils.isEmpty(item.getBorderColor()))
				borderColor = Color.parseColor(item.getBorderColor());

			// A colour that fails to parse stops the loop and appends white after any colours
			// already parsed.
			try {
				for (int i = 0; i < sColors.length; i++) {
					list.add(Color.parseColor(sColors[i]));
				}
			} catch (Exception e) {
				list.add(Color.WHITE);
			}
			if (list.size() == 0)
				list.add(Color.WHITE);

			// A single colour is paired with the company extra colour, or duplicated if there is
			// none, so the top-to-bottom gradient always has two stops; "#FF0000" alone becomes
			// red to red.
			if (list.size() == 1) {
				if (TextUtils.isEmpty(oApp.getCompanyExtraColor()))
					list.add(list.get(0));
				else
					list.add(Color.parseColor(oApp.getCompanyExtraColor()));

			}

			int nColors[] = new int[list.size()];
			for (int i = 0; i < list.size(); i++) {
				nColors[i] = list.get(i);
			}

			GradientDrawable shape = new GradientDrawable(
					GradientDrawable.Orientation.TOP_BOTTOM, nColors);

			// A selected item overrides any border colour with blue.
			if (item.getisSelected()) {
				borderColor = Color.BLUE;
			}

			// Rounded 4 px corners and a 2 px stroke; any exception leaves the existing background
			// untouched.
			shape.setCornerRadii(new float[] { 4, 4, 4, 4, 4, 4, 4, 4 });
			shape.setCornerRadius(4);
			shape.setShape(GradientDrawable.RECTANGLE);
			shape.setStroke(2, borderColor);

			ly.setBackgroundDrawable(shape);

		} catch (Exception e) {
		}

	}

	/**
	 * The row must have been built from the same property list, because views are found only by
	 * their property-name tags. Each property is updated independently: a failure is printed and
	 * the loop continues, and the cell background is reapplied after every property.
	 */
	public void Refresh(Context context, xoneApp oApp,
			ListItemProperties item, List<PropData> List) {

		for (PropData oData : List) {
			try {
				String propName = oData.getPropName();
				if (isImageItem(item.getItem(propName))) {
					refreshImageItem(context, oApp, (XoneCSSImage) item
							.getItem(propName));
				} else {
					if (!_onlyImagen) {
						XoneCSSTextBox obj = (XoneCSSTextBox) item
								.getItem(propName);

						String sText = obj.getValue();
						refreshTextItem(context, oApp, sText, oData.getPropName(), obj);
					}
				}
				applyFormatToCell(oApp, item, this);
			} catch (Exception te) {
				te.printStackTrace();
			}
		}
	}

	/**
	 * Each frame margin string is resolved by Utils.getMarginFromString against the display width
	 * for the left and right sides and against the display height for the top and bottom.
	 */
	@SuppressWarnings("deprecation")
	private LayoutParams getFrameLayoutParams(XoneCSSFrame objCss) {
		LayoutParams ly = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ly.setMargins(Utils.getMarginFromString(getContext(), objCss.lMargin,
				getContext().getResources().getDisplayMetrics().widthPixels),
				Utils.getMarginFromString(getContext(), objCss.tMargin,
						getContext().getResources().getDisplayMetrics().heightPixels),
				Utils.getMarginFromString(getContext(), objCss.rMargin,
						getContext().getResources().getDisplayMetrics().widthPixels),
				Utils.getMarginFromString(getContext(), objCss.bMargin,
						getContext().getResources().getDisplayMetrics().heightPixels));
		return ly;
	}

	/**
	 * Returns the line a property in frame sFrame should go into. An existing frame view tagged
	 * "##FRAME##"+name is reused; otherwise a new one is inflated, padded by
	 * lpadding/tpadding/rpadding/bpadding × 10 dp, styled, and attached. A level above 0 means an
	 * outer call has already resolved the row line.
	 */
	private ViewLines getLineFromFrame(Context context,
			LinearLayout mainView, LinearLayout originalLine, String sFrame,
			boolean bnewline, int index, XoneDataCollection coll, XoneCSSBaseObject item, int level) {
		LinearLayout eachLine;
		boolean bLineResolved = level > 0;
		try {

			if (!TextUtils.isEmpty(sFrame)) {
				StringBuilder sTag = new StringBuilder();
				sTag.append("##FRAME##").append(sFrame);

				XmlNode node = coll.getProperties().SelectSingleNode("frame", "name", sFrame);

				// Only the outermost call resolves the row line, so every frame nested for one
				// property shares that same row line.
				if (!bLineResolved) {
					originalLine = getLineFromNewLineProperty(context, mainView,
							originalLine, bnewline, index).currentLine;
					bLineResolved = true;
				}

				if (node != null) {
					String sFrameInFrame = XmlUtils.GetNodeAttr(node, "frame");
					boolean bNewFrame = false;
					LinearLayout actualFrame = (LinearLayout) Utils
							.getViewFirstTag(mainView, sTag.toString());
					if (actualFrame == null) {
						bNewFrame = true;
						actualFrame = (LinearLayout) View.inflate(context,
								R.layout.editcustomframe, null);

						actualFrame.setTag(sTag.toString());
						try {

							Double lMargin, rMargin, tMargin, bMargin;

							lMargin = Utils.getDoubleValue(XmlUtils.GetNodeAttr(node, "lpadding", "0"),0.0);
							rMargin = Utils.getDoubleValue(XmlUtils.GetNodeAttr(node, "rpadding", "0"),0.0);
							tMargin = Utils.getDoubleValue(XmlUtils.GetNodeAttr(node, "tpadding", "0"),0.0);
							bMargin = Utils.getDoubleValue(XmlUtils.GetNodeAttr(node, "bpadding", "0"),0.0);
							
							actualFrame.setPadding((int) (Utils.convertFromDIPtoPixel(context, 10.0f) * lMargin), 
									(int) (Utils.convertFromDIPtoPixel(context, 10.0f) * tMargin), 
									(int) (Utils.convertFromDIPtoPixel(context, 10.0f) * rMargin), 
									(int) (Utils.convertFromDIPtoPixel(context, 10.0f) * bMargin));
						} catch (Exception exia) {
							actualFrame.setPadding(1, 1, 1, 1);
						}
						
						XoneCSSFrame cssframe = new XoneCSSFrame(coll, sFrame, 1);
						
						XoneCSS.applyFormatToFrame(
								context,
								coll.getOwnerApp().getAppPath(),
								"#00000000",
								actualFrame,
								cssframe,
								true,
								false,
								true,
			            		xoneApp.getAndroidFrameworkApplication().getBaseWidth(),
			            		xoneApp.getAndroidFrameworkApplication().getBaseHeight());
						
						
						// A frame with no parent frame goes on the row line. A nested frame
						// recurses with level + 1 to get the parent frame's line, so each frame in
						// the chain is created once.
						if (TextUtils.isEmpty(sFrameInFrame)) {
							originalLine.addView(actualFrame, getFrameLayoutParams(cssframe));
						} else {
							ViewLines objLines = getLineFromFrame(context,
									mainView, originalLine, sFrameInFrame,
									bnewline, index, coll, item, level + 1);							
							objLines.currentLine.addView(actualFrame, getFrameLayoutParams(cssframe));
						}
					}
					// A new line inside the frame is opened when the property starts a new
					// relative line or the frame was just created; otherwise the frame's last
					// child, the most recent line, continues.
					if (bnewline || bNewFrame) {
						eachLine = new LinearLayout(context);
						eachLine.setOrientation(HORIZONTAL);
						actualFrame.addView(eachLine, new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
						return new ViewLines(originalLine, eachLine);
					} else {
						LinearLayout p = (LinearLayout) actualFrame
								.getChildAt(actualFrame.getChildCount() - 1);
						return new ViewLines(originalLine, p);

					}
				}

			}
		} catch (Exception ex) {

		}

		// A missing frame node, an empty name, or an exception ends up here: a resolved line is
		// reused as it is, and otherwise line selection falls back to the newline rule.
		if (bLineResolved) {
			return new ViewLines(originalLine, originalLine);
		}
		return getLineFromNewLineProperty(context, mainView, originalLine,
				bnewline, index);

	}

	/**
	 * Appends a new horizontal line to mainView for the first property (index 1), when the
	 * relative line increased, or when there is no line yet; otherwise it stays on originalLine.
	 * Both fields of the result refer to the same line.
	 */
	private ViewLines getLineFromNewLineProperty(Context context,
			LinearLayout mainView, LinearLayout originalLine, boolean bnewline,
			int index) {

		ViewLines l;
		LinearLayout eachLine;
		try {
			if (bnewline || index == 1 || originalLine == null) {
				eachLine = new LinearLayout(context);
				eachLine.setOrientation(HORIZONTAL);
				mainView.addView(eachLine, new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				l = new ViewLines(eachLine, eachLine);				
			} else {
				l = new ViewLines(originalLine, originalLine);				
			}
		} catch (Exception exx) {
			l = new ViewLines(originalLine, originalLine);			
		}
		return l;
	}

	/**
	 * Items without a frame name follow the newline rule; framed items go through frame resolution
	 * starting at level 0.
	 */
	private ViewLines getRealViewLine(Context context, 
			LinearLayout mainView, LinearLayout originalLine, int index, XoneDataCollection coll, XoneCSSBaseObject item, boolean bNewline) {
		
		ViewLines l;
		
		try {
			String sFrame = item.PropFrame;
			if (TextUtils.isEmpty(sFrame)) {
				l = getLineFromNewLineProperty(context, mainView, originalLine, bNewline, index);
			} else {
				l = getLineFromFrame(context, mainView, originalLine, sFrame, bNewline, index, coll, item, 0);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			l = new ViewLines(originalLine, originalLine);
		}
		return l;
	}
	
	/**
	 * mainViewLine is the top-level row line inside the item view, and currentLine is where the
	 * next view is added, which may be a line inside a frame.
	 */
	public class ViewLines {
		public LinearLayout mainViewLine;
		public LinearLayout currentLine;
		
		public ViewLines(LinearLayout originalLine, LinearLayout currentLine) {
			this.mainViewLine = originalLine;
			this.currentLine = currentLine;
		}		
	}

	private RelativeLayout createVisualItem(Context context, xoneApp oApp,
			XoneDataCollection dataColl, ListItemProperties item,	List<PropData> List) {
		try {

			if (item.getCellHeight() >= 0) {
				// A negative cell height means no minimum height; 0 dp is used instead.
				setMinimumHeight(item.getCellHeight());
			} else {
				setMinimumHeight(Utils.convertFromDIPtoPixel(context, 0.0f));
			}
			setGravity(Gravity.CENTER_VERTICAL);
			setTag(item.getsID());
			applyFormatToCell(oApp, item, this);

			LinearLayout l;
			LinearLayout originalLine = null;
			Integer idStart = 1000;
			Integer i = 0;
			
			PropData oBefore = null;
			
			for (PropData oData : List) {
				i++;
				String propName = oData.getPropName();
				boolean bnewline = false;
				int nLineBefore = 0;
				
				if (oBefore != null) {
					nLineBefore = oBefore.getRelativeLine();
				}
				
				if (oData.getRelativeLine()  > nLineBefore) {
					bnewline = true;
				}
				
				ViewLines lines = getRealViewLine(context, this, originalLine, i, dataColl, item.getItem(propName),	bnewline);
				
				l = lines.currentLine;
				
				// The outer row line is remembered so that the next unframed property continues on
				// the row rather than inside a frame's line.
				if (lines.mainViewLine != null)
					originalLine = lines.mainViewLine;
				else
					originalLine = lines.currentLine;

				if (isImageItem(item.getItem(propName))) {

					View img = setImgItem(context, oApp, l,
							(XoneCSSImage) item.getItem(propName),
							oData.getPropName());
					// Image views get sequential ids starting at 1000 in list order.
					img.setId(idStart);

					LinearLayout.LayoutParams lp;
					if (i == 1) {
						lp = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						lp.gravity = Gravity.CENTER_VERTICAL;
					} else {
						lp = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						lp.gravity = Gravity.CENTER_VERTICAL;
					}

					LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					newly.weight = 1;
					// Images take weight 1 so they share the free width of their line.
					l.addView(img, newly);
					idStart++;
				} else {
					if (!_onlyImagen) {
						LinearLayout lyLine = addElementToLayout(
								context,
								oApp,
								dataColl,
								(XoneCSSTextBox) item.getItem(propName),
								oData);
						LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						l.addView(lyLine, newly);
					}
				}
				oBefore = oData;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
