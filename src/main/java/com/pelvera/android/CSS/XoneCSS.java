/*
 * Applies style settings held in XoneCSS* objects to Android views. It covers fonts, text sizes,
 * foreground and background colours, borders and rounded corners, input types, IME options,
 * widths, visibility and line counts. Fonts are resolved once per name and kept in the shared
 * static fontCache. The lookup tries asset .ttf, then asset .otf, then .ttf and .otf files under
 * the app's fonts folder. Some formatters take an evaluatedList whose "PropName:attr" entries
 * override the CSS object's fields through getFinalValue. Static helpers pick the first usable
 * value from several candidates, read prefixed attributes from IXoneObject or IXoneCollection, and
 * decide whether a field's value differs from a given original.
 */
package com.pelvera.android.CSS;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvera.android.drawables.ShapeDrawableBorder;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import xone.utils.StringUtils;

/**
 * Holds only static members and no instance state apart from the font cache, so every method can
 * be called without creating an instance.
 */
public class XoneCSS {
	public static final String KEY_BORDER = "textborder";
	/**
	 * Maps a font name, exactly as passed, to the Typeface resolved for it, including the
	 * SANS_SERIF fallback after a failed load. A missing font is therefore searched for only once,
	 * and nothing here removes entries.
	 */
	public static HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

	/**
	 * Resolves the typeface for FontName, applies the underline and bold/italic style to tv, and
	 * returns the base typeface so callers such as applyFormatToLabel can measure text with it. An
	 * empty or null name gives SANS_SERIF and is not cached.
	 */
	public static Typeface setFont(TextView tv, String sAppName,
			String sExecutionPath, String FontName, boolean bFontUnderline,
			boolean bFontBold, boolean bFontItalic) {
		Typeface mTypeface;
		if (TextUtils.isEmpty(FontName)) {
			mTypeface = Typeface.SANS_SERIF;
		} else {
			mTypeface = fontCache.get(FontName);
			if (mTypeface == null) {
				// Assets are tried first as "fonts/<name>.ttf" under the app's assets folder. A
				// failed load falls back to SANS_SERIF instead of trying the other sources.
				String fontFile = "fonts/" + FontName + ".ttf";
				if (FileUtils.assetFileExist(tv.getContext(), fontFile)) {
					try {
						mTypeface = Typeface.createFromAsset(tv.getContext()
								.getAssets(), fontFile);
					} catch (Exception ex) {
						ex.printStackTrace();
						mTypeface = Typeface.SANS_SERIF;
						Utils.DebugLog("XoneAndroidFramework",
								"Excepcion al cargar la fuente: " + fontFile);
					}
				} else {

					// Only reached when no .ttf asset exists. If neither asset exists,
					// loadCustomTypeFace searches the file system.
					fontFile = "fonts/" + FontName + ".otf";
					if (FileUtils.assetFileExist(tv.getContext(), fontFile)) {
						try {
							mTypeface = Typeface.createFromAsset(tv
									.getContext().getAssets(), fontFile);
						} catch (Exception ex) {
							ex.printStackTrace();
							mTypeface = Typeface.SANS_SERIF;
							Utils.DebugLog("XoneAndroidFramework",
									"Excepcion al cargar la fuente: "
											+ fontFile);
						}
					} else {
						mTypeface = loadCustomTypeFace(sAppName,
								sExecutionPath, FontName);
					}
				}
				// Whatever was resolved is cached, fallback included. A font file added later
				// under the same name is not picked up while the class stays loaded.
				fontCache.put(FontName, mTypeface);

			}
		}
		// Underline replaces the view's paint flags with exactly underline plus anti-alias. When
		// bFontUnderline is false the flags are left as they are, so an underline set by an
		// earlier call stays.
		if (bFontUnderline) {
			tv.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

		}
		// Maps the two flags to one style constant. For example, bold true and italic true gives
		// BOLD_ITALIC, and both false gives NORMAL.
		if (bFontBold && !bFontItalic) {
			tv.setTypeface(mTypeface, Typeface.BOLD);
		} else if (bFontBold && bFontItalic) {
			tv.setTypeface(mTypeface, Typeface.BOLD_ITALIC);
		} else if (!bFontBold && bFontItalic) {
			tv.setTypeface(mTypeface, Typeface.ITALIC);
		} else {
			tv.setTypeface(mTypeface, Typeface.NORMAL);
		}

		return mTypeface;
	}

	/**
	 * Scales a size by the screen height relative to 512 pixels, divided by scaledDensity because
	 * setTextSize(float) reads its argument as sp. For example, heightPixels 1920 and
	 * scaledDensity 3 give 3.75 / 3 = 1.25, so 16 becomes 20.
	 */
	public static float getFontSize(DisplayMetrics dm, float nFontsize) {
		float valueWide = (dm.heightPixels / 512F);
		valueWide = valueWide / dm.scaledDensity;

		nFontsize = nFontsize * valueWide;
		return nFontsize;
	}

	private static void setFontSize(TextView txt, Integer nFontSize,
			boolean bScaleFontsize) {
		if (bScaleFontsize) {
			DisplayMetrics dm = txt.getContext().getApplicationContext()
					.getResources().getDisplayMetrics();
			// Stored sizes are offset so that 8 maps to 16. For example, nFontSize 10 becomes 18,
			// which is then scaled by screen height. A null nFontSize throws on unboxing.
			int nValue = ((nFontSize - 8) + 16);
			txt.setTextSize(getFontSize(dm, nValue));
		} else {
			// Without scaling, the same offset is applied in dip, so a stored 10 is shown at
			// 18dip.
			txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, nFontSize - 8 + 16);
		}

	}

	public static Integer getIntFromBool(Boolean value) {
		return getIntFromBool(value, 1);
	}

	public static Integer getIntFromBool(Boolean value, int def) {
		// False gives 0 and true gives def. Callers use the result as a border side argument, for
		// example 2 when def is the border width. A null Boolean throws on unboxing.
		return !value ? 0 : def;
	}


	/**
	 * Looks for "./fonts/<name>.ttf" and then ".otf" in the folder that Utils.getAbsolutePath
	 * resolves from the app name and execution path. The result starts as SANS_SERIF, so both a
	 * missing file and an exception from createFromFile return SANS_SERIF.
	 */
	public static Typeface loadCustomTypeFace(String AppName,
			String ExecutionPath, String FontName) {
		Typeface mTypeface;
		mTypeface = Typeface.SANS_SERIF;
		try {
			File fi = new File(Utils.getAbsolutePath(AppName,ExecutionPath, "./fonts/" + FontName + ".ttf",
					false));
			if (fi.exists()) {
				mTypeface = Typeface.createFromFile(fi);
			} else {
				fi = new File(Utils.getAbsolutePath(AppName, ExecutionPath, "./fonts/" + FontName
						+ ".otf", false));
				if (fi.exists()) {
					mTypeface = Typeface.createFromFile(fi);
				} else {
					mTypeface = Typeface.SANS_SERIF;
					Utils.DebugLog("XoneAndroidFramework", "No se encontr\u00ef\u00bf\u00bd la fuente: " + FontName);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return mTypeface;
	}

	public static void applyFormatToLabel(TextView vLabel, XoneCSSTextBox cssObj) {
		applyFormatToLabel(vLabel, cssObj, false,false);
	}
	
	public static void applyFormatToLabel(TextView vLabel, XoneCSSTextBox cssObj,
			boolean bIsEmsCompatibilityMode, boolean bScaleFontsize) {
		applyFormatToLabel(vLabel, cssObj, bIsEmsCompatibilityMode,bScaleFontsize, null);
	}
	
	/**
	 * Formats a field's label: typeface, background, size, width or visibility, line limit and
	 * text colour, in that order. Any exception is printed and ends the method, so the steps after
	 * the failing one, including the text colour, are not applied.
	 */
	public static void applyFormatToLabel(TextView vLabel,
			XoneCSSTextBox cssObj, boolean bIsEmsCompatibilityMode,
			boolean bScaleFontsize,
			Hashtable<String, Object> evaluatedList) {
		if (cssObj != null && vLabel != null) {
			try {
				Typeface mTypeface;

				boolean bLabelBox,bLabelFontBold, bLabelFontUnderline,bLabelFontItalic;
				int nFontSize,nLabelWidth;
				String sForecolor,sBackgroundColor,sLabelFontName;
				
				// Each value is read through getFinalValue under "PropName:attr" and cast to the
				// attribute's type. An override stored with another type throws
				// ClassCastException, which the outer catch swallows before anything is applied.
				if (evaluatedList != null){
					bLabelBox=(Boolean) getFinalValue(
							evaluatedList, cssObj.PropName, "labelbox",cssObj.bLabelBox);
					sForecolor=(String) getFinalValue(
							evaluatedList, cssObj.PropName, "forecolor",cssObj.sLabelForecolor);
					sBackgroundColor=(String) getFinalValue(
							evaluatedList, cssObj.PropName, "bgcolor",cssObj.sLabelBGcolor);
					bLabelFontBold=(Boolean) getFinalValue(
							evaluatedList, cssObj.PropName, "labelfont-bold",cssObj.bLabelFontBold);
					bLabelFontUnderline=(Boolean) getFinalValue(
							evaluatedList, cssObj.PropName, "labelfont-underline",cssObj.bLabelFontUn);
					bLabelFontItalic=(Boolean) getFinalValue(
							evaluatedList, cssObj.PropName, "labelfont-italic",cssObj.bLabelFontItalic);
					nFontSize=(Integer) getFinalValue(
							evaluatedList, cssObj.PropName, "labelfontsize",cssObj.nLabelFontSize);
					nLabelWidth=(Integer) getFinalValue(
							evaluatedList, cssObj.PropName, "labelwidth",cssObj.nLabelWidth);
					sLabelFontName=(String) getFinalValue(
							evaluatedList, cssObj.PropName, "labelfont-name",cssObj.LabelFontName);					
				}
				else
				{
					// Without an evaluated list the CSS object's fields are used as they are.
					bLabelBox=cssObj.bLabelBox;
					sForecolor=cssObj.sLabelForecolor;
					sBackgroundColor=cssObj.sLabelBGcolor;
					bLabelFontBold=cssObj.bLabelFontBold;
					bLabelFontUnderline=cssObj.bLabelFontUn;
					bLabelFontItalic=cssObj.bLabelFontItalic;
					nFontSize=cssObj.nLabelFontSize;
					nLabelWidth=cssObj.nLabelWidth;
					sLabelFontName=cssObj.LabelFontName;
				}
				
				mTypeface=setFont(vLabel,cssObj.AppName,cssObj.ExecutionPath,sLabelFontName,bLabelFontUnderline,bLabelFontBold,bLabelFontItalic);
				// Both colours fall back to black. The background colour is only used for the box
				// or when sBackgroundColor is non-empty.
				int nBackgroundColor = StringUtils.SafeToColor(sBackgroundColor,
						Color.BLACK);
				int nForecolor = StringUtils.SafeToColor(sForecolor,
						Color.BLACK);
				ControlsUtils.applyGravityToView(vLabel, cssObj.LabelAlign);
				Rect rect = new Rect();
				vLabel.getLocalVisibleRect(rect);
				// A labelbox uses ShapeDrawableBorder with the forecolor, the background colour
				// and 1 for each of the four side arguments. Without a box, the background is only
				// replaced when a colour string is set, so an empty one keeps the view's current
				// background.
				if (bLabelBox) {
					vLabel.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), nForecolor, nBackgroundColor, 1, 1, 1, 1));
				} else if (!TextUtils.isEmpty(sBackgroundColor)) {
					vLabel.setBackgroundColor(nBackgroundColor);
				}

				setFontSize(vLabel, nFontSize, bScaleFontsize);

				// A label width of 0 hides the label. Any other width picks one of three sizing
				// modes: measured characters (CharWidth), setEms in compatibility mode, or a pixel
				// width from setEmsWidth.
				if (nLabelWidth == 0) {
					vLabel.setVisibility(View.GONE);
				} else {
					if (cssObj.CharWidth){
						// Builds a run of nLabelWidth capital Ms. For example, width 5 formats
						// "%1$5s" to four spaces plus "M", and replacing spaces gives "MMMMM".
						// That run is measured with the label's size and typeface.
						String Ms = String.format("%1$" + nLabelWidth + "s", "M").replace(' ','M');
						Rect rectFont = Utils.getTextSize(Ms, Paint.Align.LEFT, vLabel.getTextSize(), mTypeface);
						ViewGroup.LayoutParams layout = vLabel.getLayoutParams();
						// Pixel slack added to the measured width shrinks per character as the
						// width grows. For example, 10 chars × 0.7 adds 7px, 25 × 0.4 adds 10px,
						// and 40 × 0.3 adds 12px.
						float factor = 0.7F;
						if (nLabelWidth >= 16 && nLabelWidth < 20){
							factor = 0.5F;
						}else if (nLabelWidth >= 20 && nLabelWidth < 30){
							factor = 0.4F;
						}else if (nLabelWidth >= 30){
							factor = 0.3F;
						}
						float fixSize = factor * nLabelWidth;
				
						// Writes into the existing layout params, so the label must already have
						// them. Otherwise this throws and the outer catch skips the remaining
						// steps.
						layout.width = (int) (rectFont.width() + fixSize);
						vLabel.setLayoutParams(layout);
					}
					else if (bIsEmsCompatibilityMode) {
						// Compatibility mode uses one em less than the width above 2. For example,
						// 10 gives 9 ems, while 2 stays 2.
						if(nLabelWidth>2)
							vLabel.setEms(nLabelWidth - 1);
						else
							vLabel.setEms(nLabelWidth);
					} else
						setEmsWidth(vLabel, nLabelWidth);
					ControlsUtils
							.applyGravityToView(vLabel, cssObj.LabelAlign);
					// Wrapping allows up to 10 lines, otherwise the label is forced to one line.
					if (cssObj.LabelWrap) {
						vLabel.setMaxLines(10);
					} else {
						vLabel.setMaxLines(1);
						vLabel.setSingleLine(true);
					}
				}
				vLabel.setTextColor(nForecolor);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void setEmsWidth(TextView label, Integer nEmsUnits){
		label.setWidth(getEmsWidth(label, nEmsUnits));
	}
	
	public static int getEmsWidth(TextView label, Integer nLabelWidth){
		int nWidth=0;
		nWidth=(int)(getLabelwidthOrFieldsizeUnit(label)*nLabelWidth);
		return nWidth;
	}
	
	/**
	 * Returns the pixel width of "M" in the view's current paint, which is the unit for label
	 * widths and field sizes. A null view gives 10.
	 */
	public static float getLabelwidthOrFieldsizeUnit(TextView label){
		float f=10;
		
		if (label!=null){
			int inputTypeFlags=label.getInputType();
			// If bit 0x80 is set in the input type, the input type is switched to plain text for
			// the measurement and restored straight after, so the view's own setting is kept.
			if((inputTypeFlags & 0x00080)==0x00080){
				label.setInputType(InputType.TYPE_CLASS_TEXT);
				f=label.getPaint().measureText("M");
				label.setInputType(inputTypeFlags);
			}else{
				f=label.getPaint().measureText("M");	
			}
		}
		return f;
	}
	
	
	/**
	 * Formats a button's label. A width of 0 hides the button, otherwise gravity and the line
	 * limit are set. Font, text colour, size and compound drawable padding follow. Any exception
	 * is swallowed without logging.
	 */
	public static void applyFormatToButton(Button label, XoneCSSButton cssObj) {
		if (cssObj != null && label != null) {
			try {
				String sForecolor = cssObj.sLabelForecolor;
				Boolean bLabelFontBold = cssObj.bLabelFontBold;
				Boolean bLabelFontItalic = cssObj.bLabelFontItalic;
				Integer nFontSize = cssObj.nLabelFontSize;
				boolean bLabelFontUnderline = cssObj.bLabelFontUn;
				Integer nLabelWidth = cssObj.nLabelWidth;
				if (nLabelWidth == 0) {
					label.setVisibility(View.GONE);
				} else {
					ControlsUtils
							.applyGravityToView(label, cssObj.LabelAlign);
					if (cssObj.LabelWrap) {
						label.setMaxLines(10);
					} else {
						label.setMaxLines(1);
						label.setSingleLine(true);
					}
				}
				setFont(label, cssObj.AppName, cssObj.ExecutionPath,
						cssObj.LabelFontName, bLabelFontUnderline,
						bLabelFontBold, bLabelFontItalic);
				// An empty or unparsable forecolor leaves the text black.
				int forecolor = Color.BLACK;
				try {
					forecolor = Color.parseColor(sForecolor);
				} catch (Exception ex) {

				}
				ControlsUtils
						.applyGravityToView(label, cssObj.LabelAlign);
				Rect rect = new Rect();
				label.getLocalVisibleRect(rect);
				// Size 8 keeps the button's own text size. Other sizes map to dip with 8 as 14, so
				// 10 becomes 16dip.
				if (nFontSize != 8) {
					label.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
							nFontSize - 8 + 14);
				}
				label.setTextColor(forecolor);
				// nLabelLeft becomes the gap between the text and its compound drawables. If that
				// call throws, for example on a null value, padding is cleared to zero.
				try {
					label.setCompoundDrawablePadding(cssObj.nLabelLeft);
				} catch (Exception ex) {
					label.setPadding(0, 0, 0, 0);
				}
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * Unlike applyFormatToButton, a width of 0 leaves the button untouched instead of hiding it,
	 * and there is no catch. An exception from parseColor or setFont goes to the caller.
	 */
	public static void applyFormatToButtonV3(Button vButton,
			XoneCSSButtonV3 mCssObj) {
		if (mCssObj != null && vButton != null) {
			String sForecolor = mCssObj.sLabelForecolor;
			Boolean bLabelFontBold = mCssObj.bLabelFontBold;
			Boolean bLabelFontItalic = mCssObj.bLabelFontItalic;
			Integer nFontSize = mCssObj.nLabelFontSize;
			boolean bLabelFontUnderline = mCssObj.bLabelFontUn;
			Integer nLabelWidth = mCssObj.nLabelWidth;
			if (nLabelWidth != 0) {
				ControlsUtils
						.applyGravityToView(vButton, mCssObj.LabelAlign);
				if (mCssObj.LabelWrap) {
					vButton.setMaxLines(10);
				} else {
					vButton.setMaxLines(1);
					vButton.setSingleLine(true);
				}
				setFont(vButton, mCssObj.AppName, mCssObj.ExecutionPath,
						mCssObj.LabelFontName, bLabelFontUnderline,
						bLabelFontBold, bLabelFontItalic);

				Rect rect = new Rect();
				vButton.getLocalVisibleRect(rect);
				// Uses the shared setFontSize mapping without scaling, so 10 becomes 18dip, not
				// the 16dip applyFormatToButton gives.
				setFontSize(vButton, nFontSize, false);
				// Only an empty colour string falls back to black. A non-empty string that
				// Color.parseColor rejects throws out of this method.
				int forecolor = TextUtils.isEmpty(sForecolor) ? Color.BLACK
						: Color.parseColor(sForecolor);
				vButton.setTextColor(forecolor);
				try {
					vButton.setCompoundDrawablePadding(mCssObj.nLabelLeft);
				} catch (Exception ex) {
					vButton.setPadding(0, 0, 0, 0);
				}
			}
		}
	}

	/**
	 * True only when both the normal and the selected image names are empty.
	 */
	public static boolean doesNotHaveBackgroundImage(XoneCSSButtonV3 mCssObj) {
		return TextUtils.isEmpty(mCssObj.img)
				&& TextUtils.isEmpty(mCssObj.img_sel);
	}

	/**
	 * Paints a content area either with colours through DrawUtils.drawBackgroundColors or with a
	 * background image set on the content's parent view. Errors are printed and the view keeps
	 * whatever was applied before the failure.
	 */
	public static void applyFormatToContent(String appName, String executionPath, View content,
			XoneCSSContent cssObj) {
		if (cssObj != null && content != null) {
			try {
				Boolean bContentBox = cssObj.bContentBox;
				String sForecolor = cssObj.sForecolor;
				String sBGcolor = cssObj.sBGcolor;
				String sBkImagen = cssObj.sBKImagen;

				// Both colours default to white when a string is empty or cannot be parsed.
				int bgcolor = Color.WHITE;
				try {
					if (!StringUtils.IsEmptyString(sBGcolor)) {
						bgcolor = Color.parseColor(sBGcolor);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				int forecolor = Color.WHITE;
				try {
					forecolor = Color.parseColor(sForecolor);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Without an image, the third colour argument is the forecolor only when
				// bContentBox is set. Otherwise "#00000000", fully transparent in ARGB, is passed.
				if (StringUtils.IsEmptyString(sBkImagen)) {
					if (!bContentBox) {
						DrawUtils.drawBackgroundColors(content,
								bgcolor,bgcolor,
								Color.parseColor("#00000000"));
					} else {
						DrawUtils.drawBackgroundColors(content,
								bgcolor, bgcolor, forecolor);
					}
				} else {

					Drawable dr = DrawUtils.loadExternalResFile(content.getContext(),executionPath,
							Utils.getAbsolutePath(appName, executionPath,cssObj.sBKImagen,
									false), 0);
					if (dr != null) {
						// The image goes on the parent, not on the content view itself. If loading
						// returns null, no background is changed.
						View parent=((View)content.getParent());
						parent.setBackgroundDrawable(dr);
					}
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Looks up "propName:attrName", for example "price:forecolor", and returns the stored value
	 * when the key is present, otherwise the given default. The unchecked cast means a type
	 * mismatch only shows at the caller's cast. A null list returns the default.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T getFinalValue(Hashtable<String, T> evaluatedList,
			String propName, String attrName, Object value) {
		if (evaluatedList != null) {
			try {
				String key = propName + ":" + attrName;
				if (evaluatedList.containsKey(key))
					value = evaluatedList.get(key);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return (T)value;
	}

	public static void applyFormatToTextBox(Context context, TextView txt,
			XoneCSSTextBox cssObj, Hashtable<String, Object> evaluatedList,
			Boolean bEnable, Boolean bFocus) {
		applyFormatToTextBox(context, txt, cssObj, evaluatedList, bEnable,
				bFocus, false, false);

	}

	/**
	 * Formats an editable field using values that may be overridden per record through
	 * evaluatedList. The per-side border flags, tooltip, line settings and type code come straight
	 * from cssObj. Exceptions are printed and stop the remaining steps.
	 */
	public static void applyFormatToTextBox(Context context, TextView txt,
			XoneCSSTextBox cssObj, Hashtable<String, Object> evaluatedList,
			Boolean bEnable, Boolean bFocus,
			Boolean bIsEmsCompatibilityMode, boolean bScaleFontsize) {
		if (cssObj != null && txt != null) {
			try {
				boolean bTextBorder = false;
				Boolean bTextBorderLeft=null;
				Boolean bTextBorderTop=null;
				Boolean bTextBorderRight=null;
				Boolean bTextBorderBottom=null;
				
				String sForecolorEnable=null;
				String sForecolorDisable=null;
				String sForecolorFocus=null;
				String sBGColorEnable=null;
				String sBGColorDisable=null;
				String sBGColorFocus=null;
				boolean bTextFontBold=false;
				boolean bTextFontItalic=false;
				boolean bTextFontUnderline=false;
				Integer nFontSize;
				Integer nFieldSize;
				String sTextAlign=null;
				
				bTextBorder=(Boolean) getFinalValue(
						evaluatedList, cssObj.PropName, "text-border", cssObj.bTextBorder);

				// The side flags are Boolean objects read without overrides. A null one throws on
				// unboxing once a border is requested.
				bTextBorderLeft = cssObj.bTextBorderLeft;
				bTextBorderTop = cssObj.bTextBorderTop;
				bTextBorderRight = cssObj.bTextBorderRight;
				bTextBorderBottom = cssObj.bTextBorderBottom;

				sForecolorEnable = (String) getFinalValue(
						evaluatedList, cssObj.PropName, "text-forecolor", cssObj.sTextForecolorEnable);
				sForecolorDisable = (String) getFinalValue(
						evaluatedList, cssObj.PropName, "text-forecolor-disabled", cssObj.sTextForecolorDisable);
				sForecolorFocus = (String) getFinalValue(
						evaluatedList, cssObj.PropName, "text-forecolor-focus", cssObj.sTextForecolorFocus);
				sBGColorEnable = (String) getFinalValue(
						evaluatedList, cssObj.PropName, "text-bgcolor", cssObj.sTextBGColorEnable);
				sBGColorDisable = (String) getFinalValue(
						evaluatedList, cssObj.PropName, "text-bgcolor-disabled", cssObj.sTextBGColorDisable);
				sBGColorFocus = (String) getFinalValue(
						evaluatedList, cssObj.PropName, "text-bgcolor-focus", cssObj.sTextBGColorFocus);
				bTextFontBold=(Boolean) getFinalValue(
						evaluatedList, cssObj.PropName, "textfont-bold", cssObj.bTextFontBold);
				bTextFontItalic=(Boolean) getFinalValue(
						evaluatedList, cssObj.PropName, "textfont-italic", cssObj.bTextFontItalic);
				bTextFontUnderline=(Boolean) getFinalValue(
						evaluatedList, cssObj.PropName, "textfont-underline", cssObj.bTextFontUn);
				nFontSize=(Integer) getFinalValue(
						evaluatedList, cssObj.PropName, "textfont-size", cssObj.nTextFontSize);
				nFieldSize=(Integer) getFinalValue(
						evaluatedList, cssObj.PropName, "fieldsize", cssObj.nTextFieldSize);
				sTextAlign=(String) getFinalValue(
						evaluatedList, cssObj.PropName, "text-align", cssObj.TextAlign);
				
				// The tooltip becomes the hint. A fixed hint colour is used when TooltipForecolor
				// is empty.
				if (!TextUtils.isEmpty(cssObj.Tooltip)) {
					if (TextUtils.isEmpty(cssObj.TooltipForecolor)) {
						txt.setHintTextColor(0xFFCCCCCC);
					} else {
						txt.setHintTextColor(Color
								.parseColor(cssObj.TooltipForecolor));
					}
					txt.setHint(cssObj.Tooltip);
				}
				// Fixed lines set both the line count and the maximum, so the field neither grows
				// nor shrinks.
				if (cssObj.fixedLines && cssObj.lines > 0) {
					txt.setLines(cssObj.lines);
					txt.setMaxLines(cssObj.lines);
				}
				// The font name is read from cssObj.LabelFontName, while the style flags are the
				// text ones.
				setFont(txt, cssObj.AppName, cssObj.ExecutionPath,
						cssObj.LabelFontName, bTextFontUnderline,
						bTextFontBold, bTextFontItalic);
				// Disabled wins over focus, and focus over enabled. A missing or unparsable
				// colour, or a null bEnable or bFocus, is swallowed here and leaves black. The
				// background below falls back to white the same way.
				int forecolor = Color.BLACK;
				try {
					if (!bEnable)
						forecolor = Color.parseColor(sForecolorDisable);
					else if (bFocus)
						forecolor = Color.parseColor(sForecolorFocus);
					else
						forecolor = Color.parseColor(sForecolorEnable);
				} catch (Exception ex) {
				}
				int bgcolor = Color.WHITE;
				try {
					if (!bEnable)
						bgcolor = Color.parseColor(sBGColorDisable);
					else if (bFocus)
						bgcolor = Color.parseColor(sBGColorFocus);
					else
						bgcolor = Color.parseColor(sBGColorEnable);
				} catch (Exception ex) {
				}

				// Type codes: "N…" other than "NC" and "TN…" are numeric, with a bare "N" or "TN"
				// signed integer and anything longer, such as "N2", signed decimal. "X…" is a
				// password field. Everything else, "NC" included, is text, multi-line unless lines
				// is 1. Only EditText views get an input type, and a null type throws into the
				// outer catch.
				String sType = cssObj.type;

				if (sType.startsWith("N") && !sType.equals("NC")) {
					if (txt instanceof EditText) {
						if (!"N".equals(sType)) {
							txt.setInputType(InputType.TYPE_CLASS_NUMBER
									| InputType.TYPE_NUMBER_FLAG_DECIMAL
									| InputType.TYPE_NUMBER_FLAG_SIGNED);
						} else {
							txt.setInputType(InputType.TYPE_CLASS_NUMBER
									| InputType.TYPE_NUMBER_FLAG_SIGNED);
						}
					}
				} else if (sType.startsWith("TN")) {
					if (txt instanceof EditText) {
						if (!"TN".equals(sType)) {
							txt.setInputType(InputType.TYPE_CLASS_NUMBER
									| InputType.TYPE_NUMBER_FLAG_DECIMAL
									| InputType.TYPE_NUMBER_FLAG_SIGNED);
						} else {
							txt.setInputType(InputType.TYPE_CLASS_NUMBER
									| InputType.TYPE_NUMBER_FLAG_SIGNED);
						}
					}
				} else if (sType.startsWith("X")) {
					if (txt instanceof EditText) {
						txt.setInputType(InputType.TYPE_CLASS_TEXT
								| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}
				} else {
					if (txt instanceof EditText) {
						if (cssObj.lines == 1)
							txt.setInputType(InputType.TYPE_CLASS_TEXT);
						else
							txt.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					}
					// Text fields with no explicit alignment start left-aligned. The alignment
					// step near the end may still change this.
					if (TextUtils.isEmpty(cssObj.TextAlign))
						txt.setGravity(Gravity.LEFT);
				}
				// Applies to every TextView, not only EditText.
				if (cssObj.lines == 1)
					txt.setSingleLine(true);
				else
					txt.setSingleLine(false);
				// Single-line or forced-onchange fields get a Next action and no full-screen
				// extract UI. Only multi-line fields without ForceOnchange get no action.
				if (txt instanceof EditText) {
					if (cssObj.ForceOnchange) {
						txt.setImeOptions(EditorInfo.IME_ACTION_NEXT
								| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					} else if (cssObj.lines == 1 && cssObj.fixedLines) {
						txt.setImeOptions(EditorInfo.IME_ACTION_NEXT
								| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					} else if (cssObj.lines == 1) {
						txt.setImeOptions(EditorInfo.IME_ACTION_NEXT
								| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					} else {
						txt.setImeOptions(EditorInfo.IME_ACTION_NONE
								| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					}
				}
				// No border, or no side enabled, gives a plain colour. All four sides give a
				// rounded outline of radius 2 with 1 on each side. Otherwise each side gets 1 or
				// 0, and only the bottom value is converted from dip to pixels.
				if (!bTextBorder
						|| (!bTextBorderLeft && !bTextBorderTop
								&& !bTextBorderRight && !bTextBorderBottom)) {
					txt.setBackgroundColor(bgcolor);
				} else {
					if (bTextBorderLeft && bTextBorderTop && bTextBorderRight
							&& bTextBorderBottom) {

						txt.setBackgroundColor(bgcolor);
						txt.setBackgroundDrawable(new ShapeDrawableBorder(
								new RoundRectShape(new float[] { 2, 2, 2, 2, 2, 2,
										2, 2 }, null, null), forecolor, bgcolor,
								1, 1, 1, 1));
					} else {
						txt.setBackgroundDrawable(new ShapeDrawableBorder(
								new RectShape(), forecolor, bgcolor,
								getIntFromBool(bTextBorderLeft), getIntFromBool(
										bTextBorderTop), getIntFromBool(bTextBorderRight),
								Utils.convertFromDIPtoPixel(context, getIntFromBool(bTextBorderBottom))));
					}
				}

				// Size and text colour come after the background, so they apply whatever border
				// branch ran.
				setFontSize(txt, nFontSize, bScaleFontsize);

				txt.setTextColor(forecolor);
				// Field size 0 hides the field. Positive sizes set a width in ems or pixels, and
				// negative sizes stretch it to the parent's width. VISIBLE is set explicitly so a
				// field hidden earlier comes back.
				if (nFieldSize == 0) {
					txt.setVisibility(View.GONE);
				} else {
					txt.setVisibility(View.VISIBLE);
					if (nFieldSize > 0) {
						// Compatibility mode takes two ems off sizes above 3. For example, 10
						// gives 8 ems, and 3 stays 3.
						if (bIsEmsCompatibilityMode) {
							if (nFieldSize > 3)
								txt.setEms(nFieldSize - 2);
							else
								txt.setEms(nFieldSize);
						}
						else{
							setEmsWidth(txt, nFieldSize);
						}
					} else {

						if (txt.getLayoutParams() != null)
							txt.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
						txt.setLayoutParams(txt.getLayoutParams());
					}
					// An explicit alignment wins. Otherwise numeric types are right-aligned on API
					// levels above Gingerbread, and other types keep the gravity set earlier.
					if (!TextUtils.isEmpty(sTextAlign)) {
						ControlsUtils.applyGravityToView(txt, sTextAlign);
					} else if (sType.startsWith("N") && !sType.equals("NC") && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
						txt.setGravity(Gravity.RIGHT);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void applyFormatToTextBox(Context context, TextView txt,
			XoneCSSTextBox cssObj, Boolean bEnable, Boolean bFocus) {
		applyFormatToTextBox(context, txt, cssObj, bEnable, bFocus, false, false);
	}

	/**
	 * Same role as the evaluatedList variant but reading only cssObj. It also honours sInputType,
	 * supports rounded corners through nCornerRadius, always sets gravity when the field is shown,
	 * and applies line settings last.
	 */
	public static void applyFormatToTextBox(Context context, TextView txt,
			XoneCSSTextBox cssObj, Boolean bEnable, Boolean bFocus,
			Boolean bIsEmsCompatibilityMode, boolean bScaleFontsize) {
		if (cssObj != null && txt != null) {
			try {
				Boolean bTextBorder = cssObj.bTextBorder;
				Boolean bTextBorderLeft = cssObj.bTextBorderLeft;
				Boolean bTextBorderTop = cssObj.bTextBorderTop;
				Boolean bTextBorderRight = cssObj.bTextBorderRight;
				Boolean bTextBorderBottom = cssObj.bTextBorderBottom;
				String sForecolorEnable = cssObj.sTextForecolorEnable;
				String sForecolorDisable = cssObj.sTextForecolorDisable;
				String sForecolorFocus = cssObj.sTextForecolorFocus;
				String sBGColorEnable = cssObj.sTextBGColorEnable;
				String sBGColorDisable = cssObj.sTextBGColorDisable;
				String sBGColorFocus = cssObj.sTextBGColorFocus;
				String sInputType = cssObj.sInputType;
				boolean bTextFontBold = cssObj.bTextFontBold;
				boolean bTextFontItalic = cssObj.bTextFontItalic;
				boolean bTextFontUnderline = cssObj.bTextFontUn;
				Integer nFontSize = cssObj.nTextFontSize;
				Integer nFieldSize = cssObj.nTextFieldSize;
				if (!TextUtils.isEmpty(cssObj.Tooltip)) {
					if (TextUtils.isEmpty(cssObj.TooltipForecolor)) {
						txt.setHintTextColor(0xFFCCCCCC);
					} else {
						txt.setHintTextColor(Color.parseColor(cssObj.TooltipForecolor));
					}
					txt.setHint(cssObj.Tooltip);
				}
				setFont(txt, cssObj.AppName, cssObj.ExecutionPath, cssObj.LabelFontName, bTextFontUnderline, bTextFontBold,
						bTextFontItalic);
				int forecolor = Color.BLACK;
				try {
					if (!bEnable)
						forecolor = Color.parseColor(sForecolorDisable);
					else if (bFocus)
						forecolor = Color.parseColor(sForecolorFocus);
					else
						forecolor = Color.parseColor(sForecolorEnable);
				} catch (Exception ex) {
				}
				int bgcolor = Color.WHITE;
				try {
					if (!bEnable)
						bgcolor = Color.parseColor(sBGColorDisable);
					else if (bFocus)
						bgcolor = Color.parseColor(sBGColorFocus);
					else
						bgcolor = Color.parseColor(sBGColorEnable);
				} catch (Exception ex) {
				}

				String sType = cssObj.type;
				// When sInputType names a known type, the type code is ignored for the input type
				// and the left-gravity default. "X" types keep their current input type here.
				if (!processInputTypeProperty(txt, sInputType)) {
					if (sType.startsWith("N") && !sType.equals("NC")) {
						if (txt instanceof EditText) {
							if (!"N".equals(sType)) {
								txt.setInputType(InputType.TYPE_CLASS_NUMBER
										| InputType.TYPE_NUMBER_FLAG_DECIMAL
										| InputType.TYPE_NUMBER_FLAG_SIGNED);
							} else {
								txt.setInputType(InputType.TYPE_CLASS_NUMBER
										| InputType.TYPE_NUMBER_FLAG_SIGNED);
							}
						}
					} else if (sType.startsWith("TN")) {
						if (txt instanceof EditText) {
							if (!"TN".equals(sType)) {
								txt.setInputType(InputType.TYPE_CLASS_NUMBER
										| InputType.TYPE_NUMBER_FLAG_DECIMAL
										| InputType.TYPE_NUMBER_FLAG_SIGNED);
							} else {
								txt.setInputType(InputType.TYPE_CLASS_NUMBER
										| InputType.TYPE_NUMBER_FLAG_SIGNED);
							}
						}
					} else if (!sType.startsWith("X")) {
						if (txt instanceof EditText) {
							if (cssObj.lines == 1)
								txt.setInputType(InputType.TYPE_CLASS_TEXT);
							else
								txt.setInputType(InputType.TYPE_CLASS_TEXT
										| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
						}
						if (TextUtils.isEmpty(cssObj.TextAlign))
							txt.setGravity(Gravity.LEFT);
					}
				}
				// Same IME rules as the other variant: Next for single-line or forced-onchange
				// fields, no action for multi-line ones.
				if (txt instanceof EditText) {
					if (cssObj.ForceOnchange) {
						txt.setImeOptions(EditorInfo.IME_ACTION_NEXT
								| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					} else if (cssObj.lines == 1 && cssObj.fixedLines) {
						txt.setImeOptions(EditorInfo.IME_ACTION_NEXT
								| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					} else if (cssObj.lines == 1) {
						txt.setImeOptions(EditorInfo.IME_ACTION_NEXT
								| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					} else {
						txt.setImeOptions(EditorInfo.IME_ACTION_NONE
								| EditorInfo.IME_FLAG_NO_EXTRACT_UI);
					}
				}

				// A border with at least one side enabled draws only those sides. Each enabled
				// side gets 1 and the bottom is converted from dip.
				if (bTextBorder && (bTextBorderLeft || bTextBorderTop || bTextBorderRight || bTextBorderBottom)) {
					if (!bTextBorderLeft && !bTextBorderTop && !bTextBorderRight && !bTextBorderBottom) {
						txt.setBackgroundColor(bgcolor);
						if (cssObj.nCornerRadius != -1) {
							GradientDrawable mShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
									new int[] { bgcolor, bgcolor });
							mShape.setStroke(1, forecolor);
							mShape.setCornerRadius(cssObj.nCornerRadius);
							txt.setBackgroundDrawable(mShape);
						}
					} else {
						txt.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), forecolor, bgcolor, getIntFromBool(bTextBorderLeft), getIntFromBool(bTextBorderTop),
								getIntFromBool(bTextBorderRight), Utils.convertFromDIPtoPixel(context, getIntFromBool(bTextBorderBottom))));
					}
				} else {
					// The old drawable is cleared first so the plain colour shows. If
					// nCornerRadius is not -1, a solid rounded GradientDrawable with a zero-width
					// stroke replaces it.
					txt.setBackgroundDrawable(null);
					txt.setBackgroundColor(bgcolor);
					if (cssObj.nCornerRadius != -1) {
						GradientDrawable mShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
								new int[] { bgcolor, bgcolor });
						mShape.setStroke(0, forecolor);
						mShape.setCornerRadius(cssObj.nCornerRadius);
						txt.setBackgroundDrawable(mShape);
					}
				}

				// Size and colour are set after the background so they are not affected by which
				// branch ran.
				setFontSize(txt, nFontSize, bScaleFontsize);

				txt.setTextColor(forecolor);
				if (nFieldSize == 0) {
					txt.setVisibility(View.GONE);
				} else {
					txt.setVisibility(View.VISIBLE);
					if (nFieldSize > 0) {
						if (bIsEmsCompatibilityMode) {
							if (nFieldSize > 3)
								txt.setEms(nFieldSize - 2);
							else
								txt.setEms(nFieldSize);
						} else {

							setEmsWidth(txt, nFieldSize);
						}
					} else {

						if (txt.getLayoutParams() != null)
							txt.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
						txt.setLayoutParams(txt.getLayoutParams());
					}
					// Reads cssObj.TextAlign. Numeric types otherwise go right and vertically
					// centred on API levels above Gingerbread, and everything else goes left and
					// vertically centred.
					if (!TextUtils.isEmpty(cssObj.TextAlign)) {
						ControlsUtils.applyGravityToView(txt, cssObj.TextAlign);
					} else if (sType.startsWith("N") && !sType.equals("NC") && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
						txt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					} else {
						txt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					}
				}

				if (cssObj.lines == 0) {
					txt.setMinLines(1);
				} else if (cssObj.lines == 1) {
					txt.setSingleLine(true);
				} else if (cssObj.lines > 1) {
					txt.setSingleLine(false);
					txt.setMinLines(cssObj.lines);
					if (cssObj.fixedLines)
						txt.setMaxLines(cssObj.lines);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Full formatting with configurable border width and colour and rounded corners. There is no
	 * try block, so a bad BorderColor or TooltipForecolor, a null type or a null flag throws to
	 * the caller. Field size and visibility are not handled here.
	 */
	public static void applyFormatToTextBoxV3(Context context, TextView txt,
			XoneCSSTextBox cssObj, Boolean bEnable, Boolean bFocus,
			boolean bScaleFontsize) {

		if (cssObj != null && txt != null) {
			Boolean bTextBorder = cssObj.bTextBorder;
			Boolean bTextBorderLeft = cssObj.bTextBorderLeft;
			Boolean bTextBorderTop = cssObj.bTextBorderTop;
			Boolean bTextBorderRight = cssObj.bTextBorderRight;
			Boolean bTextBorderBottom = cssObj.bTextBorderBottom;
			int nBorderWidth = cssObj.BorderWidth;

			String sForecolorEnable = cssObj.sTextForecolorEnable;
			String sForecolorDisable = cssObj.sTextForecolorDisable;
			String sForecolorFocus = cssObj.sTextForecolorFocus;
			String sBGColorEnable = cssObj.sTextBGColorEnable;
			String sBGColorDisable = cssObj.sTextBGColorDisable;
			String sBGColorFocus = cssObj.sTextBGColorFocus;
			String sInputType = cssObj.sInputType;
			boolean bTextFontBold = cssObj.bTextFontBold;
			boolean bTextFontItalic = cssObj.bTextFontItalic;
			boolean bTextFontUnderline = cssObj.bTextFontUn;
			Integer nFontSize = cssObj.nTextFontSize;

			if (!TextUtils.isEmpty(cssObj.Tooltip)) {
				if (TextUtils.isEmpty(cssObj.TooltipForecolor)) {
					txt.setHintTextColor(0xFFCCCCCC);
				} else {
					txt.setHintTextColor(Color.parseColor(cssObj.TooltipForecolor));
				}
				txt.setHint(cssObj.Tooltip);
			}
			// Line settings are only reapplied when the fixed count differs from the current line
			// count.
			if (cssObj.fixedLines && cssObj.lines > 0 && cssObj.lines != txt.getLineCount()) {
				txt.setLines(cssObj.lines);
				txt.setMaxLines(cssObj.lines);
			}
			setFont(txt, cssObj.AppName, cssObj.ExecutionPath, cssObj.LabelFontName, bTextFontUnderline, bTextFontBold, bTextFontItalic);

			int nForecolor = Color.BLACK;
			try {
				if (!bEnable) {
					nForecolor = Color.parseColor(sForecolorDisable);
				} else if (bFocus) {
					nForecolor = Color.parseColor(sForecolorFocus);
				} else {
					nForecolor = Color.parseColor(sForecolorEnable);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// The border colour defaults to the text colour unless BorderColor is set. It may be
			// parsed even when no border is drawn.
			int nBorderColor = nForecolor;
			if (!TextUtils.isEmpty(cssObj.BorderColor)) {
				nBorderColor = Color.parseColor(cssObj.BorderColor);
			}

			int nBackgroundColor = Color.WHITE;
			try {
				if (!bEnable) {
					nBackgroundColor = Color.parseColor(sBGColorDisable);
				} else if (bFocus) {
					nBackgroundColor = Color.parseColor(sBGColorFocus);
				} else {
					nBackgroundColor = Color.parseColor(sBGColorEnable);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			String sType = cssObj.type;
			// Same priority as the other variants: a recognised sInputType skips the type code
			// handling.
			if (!processInputTypeProperty(txt, sInputType)) {
				if (sType.startsWith("N") && !sType.equals("NC")) {
					if (txt instanceof EditText) {
						if (!"N".equals(sType)) {
							txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
						} else {
							txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
						}
					}
				} else if (sType.startsWith("TN")) {
					if (txt instanceof EditText) {
						if (!"TN".equals(sType)) {
							txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
						} else {
							txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
						}
					}
				} else if (!sType.startsWith("X")) {
					if (txt instanceof EditText) {
						if (cssObj.lines == 1)
							txt.setInputType(InputType.TYPE_CLASS_TEXT);
						else
							txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
					}
					if (TextUtils.isEmpty(cssObj.TextAlign))
						txt.setGravity(Gravity.LEFT);
				}
			}
			// Single-line is set before the IME options so that lines decides both.
			if (cssObj.lines == 1)
				txt.setSingleLine(true);
			else
				txt.setSingleLine(false);
			if (txt instanceof EditText) {
				if (cssObj.ForceOnchange) {
					txt.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				} else if (cssObj.lines == 1 && cssObj.fixedLines) {
					txt.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				} else if (cssObj.lines == 1) {
					txt.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				} else {
					txt.setImeOptions(EditorInfo.IME_ACTION_NONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				}
			}

			// With a corner radius other than -1 and a border, all four corners get that radius
			// and the stroke is nBorderWidth in the text colour. This ignores the side flags and
			// BorderColor.
			if (cssObj.nCornerRadius != -1 && bTextBorder) {

				float[] nOuterRadii = new float[8];
				nOuterRadii[0] = cssObj.nCornerRadius;
				nOuterRadii[1] = cssObj.nCornerRadius;

				nOuterRadii[2] = cssObj.nCornerRadius;
				nOuterRadii[3] = cssObj.nCornerRadius;

				nOuterRadii[4] = cssObj.nCornerRadius;
				nOuterRadii[5] = cssObj.nCornerRadius;

				nOuterRadii[6] = cssObj.nCornerRadius;
				nOuterRadii[7] = cssObj.nCornerRadius;

				GradientDrawable mShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { nBackgroundColor, nBackgroundColor });

				mShape.setStroke(nBorderWidth, nForecolor);
				mShape.setCornerRadii(nOuterRadii);

				txt.setBackgroundDrawable(mShape);
			} else if (bTextBorder && (bTextBorderLeft || bTextBorderTop || bTextBorderRight || bTextBorderBottom)) {

				if (bTextBorderLeft || bTextBorderTop || bTextBorderRight || bTextBorderBottom) {
					// Enabled sides get BorderWidth and disabled ones 0, with the bottom converted
					// from dip. For example, width 2 with left and bottom gives 2, 0, 0 and the
					// dip-to-pixel value of 2.
					txt.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), nBorderColor, nBackgroundColor,
							getIntFromBool(bTextBorderLeft, cssObj.BorderWidth), getIntFromBool(bTextBorderTop, cssObj.BorderWidth), getIntFromBool(bTextBorderRight,
									cssObj.BorderWidth), Utils.convertFromDIPtoPixel(context, getIntFromBool(bTextBorderBottom, cssObj.BorderWidth))));

				} else {
					txt.setBackgroundColor(nBackgroundColor);
					if (cssObj.nCornerRadius != -1) {
						txt.setBackgroundDrawable(new ShapeDrawableBorder(
								new RoundRectShape(new float[] { cssObj.nCornerRadius, cssObj.nCornerRadius, cssObj.nCornerRadius, cssObj.nCornerRadius, cssObj.nCornerRadius,
										cssObj.nCornerRadius, cssObj.nCornerRadius, cssObj.nCornerRadius }, null, null), nBorderColor, nBackgroundColor,
										cssObj.BorderWidth, cssObj.BorderWidth, cssObj.BorderWidth, cssObj.BorderWidth));
					}
				}
			} else {

				// Clearing the drawable before setting the colour removes any border left from an
				// earlier focus or enable state.
				txt.setBackgroundDrawable(null);
				txt.setBackgroundColor(nBackgroundColor);
			}

			// Font size and colour come after the background, and gravity is always set at the
			// end.
			setFontSize(txt, nFontSize, bScaleFontsize);

			txt.setTextColor(nForecolor);

			if (!TextUtils.isEmpty(cssObj.TextAlign)) {
				ControlsUtils.applyGravityToView(txt, cssObj.TextAlign);
			} else if (sType.startsWith("N") && !sType.equals("NC") && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				txt.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			} else {
				txt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			}
		}
	}

	/**
	 * Re-applies only the state-dependent look on focus or enable changes: text, border and
	 * background colours and the border shape. Font, size, input type and width are left alone.
	 * The flags are unboxed into primitives, so a null one throws into the outer catch.
	 */
	public static void applyFormatFocusToTextBox(Context context, TextView txt, XoneCSSTextBox cssObj, Boolean bEnable, Boolean bFocus) {
		// Set Formats on focus event
		if (cssObj != null && txt != null) {
			try {
				boolean bTextBorder = cssObj.bTextBorder;
				boolean bTextBorderLeft = cssObj.bTextBorderLeft;
				boolean bTextBorderTop = cssObj.bTextBorderTop;
				boolean bTextBorderRight = cssObj.bTextBorderRight;
				boolean bTextBorderBottom = cssObj.bTextBorderBottom;
				String sForecolorEnable = cssObj.sTextForecolorEnable;
				String sForecolorDisable = cssObj.sTextForecolorDisable;
				String sForecolorFocus = cssObj.sTextForecolorFocus;
				String sBGColorEnable = cssObj.sTextBGColorEnable;
				String sBGColorDisable = cssObj.sTextBGColorDisable;
				String sBGColorFocus = cssObj.sTextBGColorFocus;
				int nBorderWidth = cssObj.BorderWidth;

				int nForecolor = Color.BLACK;
				try {
					if (!bEnable) {
						nForecolor = Color.parseColor(sForecolorDisable);
					} else if (bFocus) {
						nForecolor = Color.parseColor(sForecolorFocus);
					} else {
						nForecolor = Color.parseColor(sForecolorEnable);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				int nBorderColor = nForecolor;
				if (!TextUtils.isEmpty(cssObj.BorderColor)) {
					nBorderColor = Color.parseColor(cssObj.BorderColor);
				}

				int nBackgroundColor = Color.WHITE;
				try {
					if (!bEnable) {
						nBackgroundColor = Color.parseColor(sBGColorDisable);
					} else if (bFocus) {
						nBackgroundColor = Color.parseColor(sBGColorFocus);
					} else {
						nBackgroundColor = Color.parseColor(sBGColorEnable);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// With rounded corners, each side's width is BorderWidth when its flag is set,
				// otherwise 0. For example, BorderWidth 3 with only the top gives 0, 3, 0, 0 to
				// ShapeDrawableBorder.
				if (cssObj.nCornerRadius != -1 && bTextBorder) {
					float[] nOuterRadii = new float[8];
					nOuterRadii[0] = cssObj.nCornerRadius;
					nOuterRadii[1] = cssObj.nCornerRadius;

					nOuterRadii[2] = cssObj.nCornerRadius;
					nOuterRadii[3] = cssObj.nCornerRadius;

					nOuterRadii[4] = cssObj.nCornerRadius;
					nOuterRadii[5] = cssObj.nCornerRadius;

					nOuterRadii[6] = cssObj.nCornerRadius;
					nOuterRadii[7] = cssObj.nCornerRadius;

					RoundRectShape mRoundRectShape = new RoundRectShape(nOuterRadii, null, null);
					int nTextBorderLeftWidth = bTextBorderLeft ? nBorderWidth : 0;
					int nTextBorderTopWidth = bTextBorderTop ? nBorderWidth : 0;
					int nTextBorderRightWidth = bTextBorderRight ? nBorderWidth : 0;
					int nTextBorderBottomWidth = bTextBorderBottom ? nBorderWidth : 0;
					txt.setBackgroundDrawable(new ShapeDrawableBorder(mRoundRectShape, nBorderColor, nBackgroundColor,
							nTextBorderLeftWidth, nTextBorderTopWidth, nTextBorderRightWidth, nTextBorderBottomWidth));
				} else if (bTextBorder && (bTextBorderLeft || bTextBorderTop || bTextBorderRight || bTextBorderBottom)) {
					if (!bTextBorderLeft && !bTextBorderTop && !bTextBorderRight && !bTextBorderBottom) {
						txt.setBackgroundColor(nBackgroundColor);
						if (cssObj.nCornerRadius != -1) {
							txt.setBackgroundDrawable(new ShapeDrawableBorder(
									new RoundRectShape(new float[] { cssObj.nCornerRadius, cssObj.nCornerRadius, cssObj.nCornerRadius, cssObj.nCornerRadius, cssObj.nCornerRadius,
											cssObj.nCornerRadius, cssObj.nCornerRadius, cssObj.nCornerRadius }, null, null), nForecolor, nBackgroundColor, 1, 1, 1, 1));
						}
					} else {
						// Without rounding, each side gets 1 or 0 and the text colour, not
						// BorderColor, is used for the border.
						txt.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), nForecolor, nBackgroundColor, getIntFromBool(bTextBorderLeft), getIntFromBool(bTextBorderTop),
								getIntFromBool(bTextBorderRight), Utils.convertFromDIPtoPixel(context, getIntFromBool(bTextBorderBottom))));
					}
				} else {
					// No border: the drawable is cleared and only the state colour remains.
					txt.setBackgroundDrawable(null);
					txt.setBackgroundColor(nBackgroundColor);
				}

				txt.setTextColor(nForecolor);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Maps six exact, case-sensitive names to input types and returns true when one was applied.
	 * Any other value, empty or null, changes nothing and returns false. Unlike the type code
	 * path, it applies to any TextView, not only EditText.
	 */
	private static boolean processInputTypeProperty(TextView txt, String sInputType) {
		boolean bInputTypeSet = false;

		if (!TextUtils.isEmpty(sInputType)) {
			if (sInputType.compareTo("text") == 0) {
				txt.setInputType(InputType.TYPE_CLASS_TEXT);
				bInputTypeSet = true;
			} else if (sInputType.compareTo("numeric") == 0) {
				txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
				bInputTypeSet = true;
			} else if (sInputType.compareTo("decimal") == 0) {
				txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				bInputTypeSet = true;
			} else if (sInputType.compareTo("phone") == 0) {
				txt.setInputType(InputType.TYPE_CLASS_PHONE);
				bInputTypeSet = true;
			} else if (sInputType.compareTo("datetime") == 0) {
				txt.setInputType(InputType.TYPE_CLASS_DATETIME);
				bInputTypeSet = true;
			} else if (sInputType.compareTo("email") == 0) {
				txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				bInputTypeSet = true;
			}
		}

		return bInputTypeSet;
	}

	/**
	 * Re-applies state colours with the simpler border rules. No border gives a plain colour. A
	 * border with no side enabled gives a rounded outline of radius 2 with 1 on each side.
	 * Otherwise each enabled side gets 1, with the bottom converted from dip. Alignment is only
	 * changed when TextAlign is set.
	 */
	public static void applyFocusFormatToTextBox(Context context, TextView txt, XoneCSSTextBox cssObj, Boolean bEnable, Boolean bFocus) {
		if (cssObj != null && txt != null) {
			try {
				Boolean bTextBorder = cssObj.bTextBorder;
				Boolean bTextBorderLeft = cssObj.bTextBorderLeft;
				Boolean bTextBorderTop = cssObj.bTextBorderTop;
				Boolean bTextBorderRight = cssObj.bTextBorderRight;
				Boolean bTextBorderBottom = cssObj.bTextBorderBottom;
				String sForecolorEnable = cssObj.sTextForecolorEnable;
				String sForecolorDisable = cssObj.sTextForecolorDisable;
				String sForecolorFocus = cssObj.sTextForecolorFocus;
				String sBGColorEnable = cssObj.sTextBGColorEnable;
				String sBGColorDisable = cssObj.sTextBGColorDisable;
				String sBGColorFocus = cssObj.sTextBGColorFocus;

				int forecolor = Color.BLACK;
				try {
					if (!bEnable)
						forecolor = Color.parseColor(sForecolorDisable);
					else if (bFocus)
						forecolor = Color.parseColor(sForecolorFocus);
					else
						forecolor = Color.parseColor(sForecolorEnable);
				} catch (Exception ex) {
				}

				int bgcolor = Color.WHITE;
				try {
					if (!bEnable)
						bgcolor = Color.parseColor(sBGColorDisable);
					else if (bFocus)
						bgcolor = Color.parseColor(sBGColorFocus);
					else
						bgcolor = Color.parseColor(sBGColorEnable);
				} catch (Exception ex) {
				}
				if (!bTextBorder) {
					txt.setBackgroundColor(bgcolor);
				} else if (!bTextBorderLeft && !bTextBorderTop && !bTextBorderRight && !bTextBorderBottom) {

					txt.setBackgroundColor(bgcolor);
					txt.setBackgroundDrawable(new ShapeDrawableBorder(new RoundRectShape(new float[] { 2, 2, 2, 2, 2, 2, 2, 2 }, null, null), forecolor, bgcolor, 1, 1, 1, 1));
				} else {
					txt.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), forecolor, bgcolor, getIntFromBool(bTextBorderLeft), getIntFromBool(bTextBorderTop),
							getIntFromBool(bTextBorderRight), Utils.convertFromDIPtoPixel(context, getIntFromBool(bTextBorderBottom))));
				}

				txt.setTextColor(forecolor);

				if (!TextUtils.isEmpty(cssObj.TextAlign)) {
					ControlsUtils.applyGravityToView(txt, cssObj.TextAlign);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Styles a check box's text: hint, line limits, font, size and state colour. The background is
	 * not touched.
	 */
	public static void applyFormatToCheckBox(TextView txt, XoneCSSTextBox cssObj, Boolean bEnable,
			Boolean bFocus, boolean bScaleFontsize) {
		if (cssObj != null && txt != null) {
			try {
				String sForecolorEnable = cssObj.sTextForecolorEnable;
				String sForecolorDisable = cssObj.sTextForecolorDisable;
				String sForecolorFocus = cssObj.sTextForecolorFocus;
				boolean bTextFontBold = cssObj.bTextFontBold;
				boolean bTextFontUnderline = cssObj.bTextFontUn;
				boolean bTextFontItalic = cssObj.bTextFontItalic;
				Integer nFontSize = cssObj.nTextFontSize;
				if (!TextUtils.isEmpty(cssObj.Tooltip)) {
					if (TextUtils.isEmpty(cssObj.TooltipForecolor)) {
						txt.setHintTextColor(0xFFCCCCCC);
					} else {
						txt.setHintTextColor(Color.parseColor(cssObj.TooltipForecolor));
					}
					txt.setHint(cssObj.Tooltip);
				}
				// Fixed lines pin both the line count and the maximum.
				if (cssObj.fixedLines && cssObj.lines > 0) {
					txt.setLines(cssObj.lines);
					txt.setMaxLines(cssObj.lines);
				}
				setFont(txt, cssObj.AppName, cssObj.ExecutionPath,
						cssObj.LabelFontName, bTextFontUnderline,
						bTextFontBold, bTextFontItalic);
				int forecolor = Color.BLACK;
				try {
					if (!bEnable)
						forecolor = Color.parseColor(sForecolorDisable);
					else if (bFocus)
						forecolor = Color.parseColor(sForecolorFocus);
					else
						forecolor = Color.parseColor(sForecolorEnable);
				} catch (Exception ex) {
				}
				if (cssObj.lines == 1)
					txt.setSingleLine(true);
				else
					txt.setSingleLine(false);

				// Uses the same size mapping as the text boxes, so a check box and a field with
				// equal sizes render alike.
				setFontSize(txt, nFontSize, bScaleFontsize);

				txt.setTextColor(forecolor);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Formats a frame with a factor of 1 for the background image.
	 */
	public static void applyFormatToFrame(Context context, String executionPath, String companyColor,
			ViewGroup frame, XoneCSSFrame cssObj,
			boolean bEnable, boolean bFocus, boolean bDisableVisible,
			int baseWidth, int baseHeight) {

		applyFormatToFrame(context, executionPath, companyColor,
				frame, cssObj, bEnable, bFocus, bDisableVisible, 1, baseWidth, baseHeight);
	}

	/**
	 * Styles a frame container. Gravity is applied to the first child of a FrameLayout and to the
	 * frame itself otherwise. When bDisableVisible is true nothing beyond gravity changes. The
	 * start and end of the work are logged through Utils.TrackMemory.
	 */
	public static void applyFormatToFrame(Context context, String executionPath, String companyColor,
			ViewGroup frame, XoneCSSFrame cssObj,
			boolean bEnable, boolean bFocus, boolean bDisableVisible, int nFactor, int baseWidth, int baseHeight) {
		if (cssObj != null && frame != null) {
			try {
				Utils.TrackMemory("Start Apply Format To Frame "
						+ cssObj.PropName);
				if (frame instanceof FrameLayout)
					ControlsUtils.applyGravityToView(frame.getChildAt(0), cssObj.Align);
				else
					ControlsUtils.applyGravityToView(frame, cssObj.Align);

				int forecolor = Color.BLACK;
				try {
					if (!bEnable)
						forecolor = Color.parseColor(
								cssObj.sForecolor);
					else if (bFocus)
						forecolor = Color.parseColor(
								cssObj.sForecolor);
					else
						forecolor = Color.parseColor(
								cssObj.sForecolor);
				} catch (Exception ex) {
				}
				// The background colour string is turned into a gradient colour list with
				// companyColor through UtilsColors. If that fails, nColors stays null.
				int[] nColors = null;

				try {
					String bgcolor = (cssObj.sBGColor);
					Vector<Integer> list = UtilsColors.getColorsFromString(companyColor, bgcolor);
					nColors = new int[list.size()];

					for (int i = 0; i < list.size(); i++) {
						nColors[i] = list.get(i);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Drawable dr = null;
				if (!bDisableVisible) {
					// An earlier bitmap background is removed first, so a failed image load does
					// not leave the old one showing.
					if (frame.getBackground() instanceof BitmapDrawable)
						frame.setBackgroundDrawable(null);

					if (!StringUtils.IsEmptyString(cssObj.imageBackground)) {
						// When cssObj.width is empty, the fallback passed is "-2", since the
						// "100%" test only matters when width itself is returned. Height works the
						// same way with the screen height.
						int width =Utils.getDimensionFromString(context, getStringValueFromMultiplesValues(cssObj.width,String.valueOf("100%".equals(cssObj.width)?-1:-2)),
								baseWidth,context.getResources().getDisplayMetrics().widthPixels,context.getResources().getDisplayMetrics().widthPixels);
						int height =Utils.getDimensionFromString(context, getStringValueFromMultiplesValues(cssObj.height,String.valueOf("100%".equals(cssObj.height)?-1:-2)),
								baseHeight,context.getResources().getDisplayMetrics().heightPixels,context.getResources().getDisplayMetrics().heightPixels);
						dr = DrawUtils.loadExternalFixedDrawableFile(context, executionPath,
								Utils.getAbsolutePath(null, executionPath, cssObj.imageBackground,
								false, 2), 0, width, height, nFactor);
					}

					// Without a border, a loaded image wins. Otherwise the colour list is drawn as
					// a top-to-bottom gradient rectangle with no stroke.
					if (!cssObj.bDrawBorder) {
						if (dr != null) {
							frame.setBackgroundDrawable(dr);
						} else {
							frame.setBackgroundColor(0);
							GradientDrawable shape = new GradientDrawable(
									GradientDrawable.Orientation.TOP_BOTTOM,
									nColors);
							shape.setCornerRadii(new float[] { 8, 8, 8, 8, 8, 8,
									8, 8 });
							shape.setCornerRadius(4);
							shape.setShape(GradientDrawable.RECTANGLE);
							shape.setStroke(0, forecolor);
							frame.setBackgroundDrawable(shape);
						}
					} else {
						// With a border, the image is not used. All four sides give the gradient
						// with a stroke of borderWidth. Otherwise the first colour fills a
						// rectangle with 1 or 0 per side and the bottom converted from dip. If
						// nColors is null or empty, that throws after the background was cleared
						// to 0.
						if (cssObj.bBorderLeft && cssObj.bBorderTop
								&& cssObj.bBorderRight
								&& cssObj.bBorderBottom) {
							frame.setBackgroundColor(0);
							GradientDrawable shape = new GradientDrawable(
									GradientDrawable.Orientation.TOP_BOTTOM,
									nColors);
							shape.setCornerRadii(new float[] { 8, 8, 8, 8, 8, 8,
									8, 8 });
							shape.setCornerRadius(4);
							shape.setShape(GradientDrawable.RECTANGLE);
							shape.setStroke(cssObj.borderWidth, forecolor);
							frame.setBackgroundDrawable(shape);
						} else {
							frame.setBackgroundColor(0);
							frame.setBackgroundDrawable(new ShapeDrawableBorder(
									new RectShape(), forecolor,
									nColors[0],
									getIntFromBool(cssObj.bBorderLeft),
									getIntFromBool(cssObj.bBorderTop),
									getIntFromBool(cssObj.bBorderRight),
									Utils.convertFromDIPtoPixel(context, getIntFromBool(
											cssObj.bBorderBottom))));
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Runs even when formatting failed, so each start log has a matching end.
				Utils.TrackMemory("End Apply Format To Frame "
						+ cssObj.PropName);

			}
		}
	}

	/**
	 * Returns the first non-empty value parsed with Boolean.valueOf. Only "true", ignoring case,
	 * gives true. Any other non-empty string gives false and stops the search, so ("", "yes",
	 * "true") returns false. No usable value gives false.
	 */
	public static Boolean getBooleanValueFromMultiplesValues(String... values) {
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (!StringUtils.IsEmptyString(values[i])) {
					try {
						return Boolean.valueOf(values[i]);
					} catch (NumberFormatException ex) {
					}
				}
			}
		}
		return false;
	}

	/**
	 * Integer.decode also accepts hex and octal, so ("", "abc", "0x10") skips the unparsable value
	 * and returns 16. When nothing parses, -1 is returned.
	 */
	public static Integer getIntegerValueFromMultiplesValues(String... values) {
		if (values == null)
			return -1;

		for (int i = 0; i < values.length; i++) {
			if (!StringUtils.IsEmptyString(values[i])) {
				try {
					return Integer.decode(values[i]);
				} catch (NumberFormatException e) {
				}
			}
		}
		return -1;
	}

	/**
	 * Unparsable values are skipped. Float.valueOf also accepts a trailing type suffix, so "1.5f"
	 * gives 1.5. When nothing parses, -1 is returned.
	 */
	public static Float getFloatValueFromMultiplesValues(String... values) {
		if (values == null)
			return -1f;

		for (String value : values) {
			if (!StringUtils.IsEmptyString(value)) {
				try {
					return Float.valueOf(value);
				} catch (NumberFormatException e) {
				}
			}
		}
		return -1f;
	}

	/**
	 * Returns the first value that StringUtils.IsEmptyString rejects as empty, or null when there
	 * is none.
	 */
	public static String getStringValueFromMultiplesValues(String... values) {
		if (values != null) {
			for (String value : values) {
				if (!StringUtils.IsEmptyString(value)) {
					return value;
				}
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * For each attribute in order, tries prefix plus name and then the bare name. For example,
	 * prefix "sel-" with ("bgcolor", "color") reads sel-bgcolor, bgcolor, sel-color, color and
	 * returns the first non-empty result. If none is found, the last value read is returned, which
	 * may be empty. A null prefix throws in the StringBuilder constructor, which is caught, so
	 * null is returned.
	 */
	public static String getStringValueFromObjectAttrs(IXoneObject objItem, String sProp, String sPrefix, String... Attrs) {
		String value = null;
		try {
			for (String Attr : Attrs) {

				StringBuilder bld = new StringBuilder(sPrefix);
				bld.append(Attr);

				value = objItem.FieldPropertyValue(sProp, bld.toString());
				if (!TextUtils.isEmpty(value)) {
					return value;
				} else if (!TextUtils.isEmpty(sPrefix)) {
					value = objItem.FieldPropertyValue(sProp, Attr);
					if (!TextUtils.isEmpty(value)) {
						return value;
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return value;
	}

	/**
	 * Same lookup order as the IXoneObject overload, read from a collection's field properties.
	 */
	public static String getStringValueFromObjectAttrs(IXoneCollection collData, String sProp, String sPrefix, String... Attrs) {
		String value = null;
		try {
			for (String Attr : Attrs) {

				StringBuilder bld = new StringBuilder(sPrefix);
				bld.append(Attr);

				value = collData.FieldPropertyValue(sProp, bld.toString());
				if (!TextUtils.isEmpty(value)) {
					return value;
				} else if (!TextUtils.isEmpty(sPrefix)) {
					value = collData.FieldPropertyValue(sProp, Attr);
					if (!TextUtils.isEmpty(value)) {
						return value;
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return value;
	}

	/**
	 * Same search as the collection overload above: prefixed name first, then the bare name, for
	 * each attribute in turn.
	 */
	public static String getStringValueFromCollectionAttrs(IXoneCollection collData, String sProp,
			String sPrefix, String... Attrs) {
		String value = null;
		try {
			for (String Attr : Attrs) {

				StringBuilder bld = new StringBuilder(sPrefix);
				bld.append(Attr);

				value = collData.FieldPropertyValue(sProp, bld.toString());
				if (!TextUtils.isEmpty(value)) {
					return value;
				} else if (!TextUtils.isEmpty(sPrefix)) {
					value = collData.FieldPropertyValue(sProp, Attr);
					if (!TextUtils.isEmpty(value)) {
						return value;
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return value;
	}

	/**
	 * With a prefix, the prefixed attribute wins when non-empty, otherwise the bare one is read.
	 * Any exception gives null.
	 */
	public static String getPropertyWithPrefix(IXoneObject objItem, String sProp, String AttrName, String sPrefix) {
		String s = null;
		try {
			if (TextUtils.isEmpty(sPrefix)) {
				s = objItem.FieldPropertyValue(sProp, AttrName);
			} else {
				s = objItem.FieldPropertyValue(sProp, sPrefix + AttrName);
				if (TextUtils.isEmpty(s))
					s = objItem.FieldPropertyValue(sProp, AttrName);
			}
		} catch (Exception ex) {
			s = null;
		}
		return s;
	}

	/**
	 * Node variant: prefixed value first, returned only when non-empty, then the bare attribute.
	 * Exceptions give null.
	 */
	public static String getPropertyWithPrefix(IXoneObject objItem, String NodeName, String ItemName, String AttrName, String sPrefix) {
		String s = null;
		try {
			if (!TextUtils.isEmpty(sPrefix)) {
				s = objItem.NodePropertyValue(NodeName, ItemName, sPrefix + AttrName);
				if (!TextUtils.isEmpty(s))
					return s;
			}
			s = objItem.NodePropertyValue(NodeName, ItemName, AttrName);

		} catch (Exception ex) {
			s = null;
		}
		return s;
	}

	/**
	 * Collection version of the node lookup, with the same order and null on failure.
	 */
	public static String getPropertyWithPrefix(IXoneCollection objItem, String NodeName, String ItemName, String AttrName, String sPrefix) {
		String s = null;
		try {
			if (!TextUtils.isEmpty(sPrefix)) {
				s = objItem.NodePropertyValue(NodeName, ItemName, sPrefix + AttrName);
				if (!TextUtils.isEmpty(s))
					return s;
			}
			s = objItem.NodePropertyValue(NodeName, ItemName, AttrName);

		} catch (Exception ex) {
			s = null;
		}
		return s;
	}

	/**
	 * Collection version of the field lookup: prefixed attribute first, bare attribute as
	 * fallback, null on exceptions.
	 */
	public static String getPropertyWithPrefix(IXoneCollection objItem, String sProp, String AttrName, String sPrefix) {
		String s = null;
		try {
			if (TextUtils.isEmpty(sPrefix)) {
				s = objItem.FieldPropertyValue(sProp, AttrName);
			} else {
				s = objItem.FieldPropertyValue(sProp, sPrefix + AttrName);
				if (TextUtils.isEmpty(s))
					s = objItem.FieldPropertyValue(sProp, AttrName);
			}
		} catch (Exception ex) {
			s = null;
		}
		return s;
	}

	// Check if a given record changed and the current value diff original value
	public static boolean hasValueChanged(IXoneObject objItem, XoneCSSTextBox cssObj, String orgValue) {
		// cssObj must be non-null, since it is read before the try. A null type throws inside the
		// try, so z keeps its initial true and the value counts as changed.
		String sType = cssObj.type;
		String sProp = cssObj.PropName;
		boolean z = true;

		try {
			String sValue = null;

			// As in the formatting methods, "NC" is treated as text. Every other N-prefixed type
			// takes this numeric path; only a bare "N" compares raw strings. The rest of the type
			// must be an integer such as "2" in "N2". Otherwise sValue stays null and the value
			// counts as changed unless orgValue is null too.
			if (sType.startsWith("N") && !sType.equals("NC")) {
				if (!"N".equals(sType)) {
					try {
						// The digits after "N" give the number of decimals. For example, "N2"
						// compares both values rounded to 2 places.
						String sDecimal = sType.substring(1);
						Integer nDecimal = Integer.valueOf(sDecimal);

						String sSep = ".";

						// Uses the default locale's format. Its decimal separator decides how
						// orgValue is normalised below.
						NumberFormat frt = NumberFormat.getInstance();

						if (frt instanceof DecimalFormat) {
							sSep = String.valueOf(((DecimalFormat) frt).getDecimalFormatSymbols().getDecimalSeparator());
						}

						frt.setMinimumFractionDigits(nDecimal);
						frt.setMaximumFractionDigits(nDecimal);

						// The field's object value is used first. The raw string is read only when
						// that is null.
						Object currentValue = objItem.get(sProp);

						if (currentValue == null) {
							currentValue = objItem.GetRawStringField(sProp);
						}

						sValue = StringUtils.SafeToString(currentValue);

						// Normalises orgValue to the locale separator. With ",", "1.234,56" drops
						// the dot to "1234,56" and "12.5" becomes "12,5". With ".", "1,234.56"
						// becomes "1234.56" and "12,5" becomes "12.5".
						if (TextUtils.equals(sSep, ",")) {
							if (orgValue.indexOf(",") > orgValue.indexOf(".")) {
								orgValue = orgValue.replace(".", "");
							} else
								orgValue = orgValue.replace(".", sSep);
						} else {
							if (orgValue.indexOf(".") > orgValue.indexOf(",")) {
								orgValue = orgValue.replace(",", "");
							} else
								orgValue = orgValue.replace(",", sSep);
						}

						double orgValueDouble;
						double sValueDouble;

						// If orgValue cannot be parsed, it counts as 0.
						Number nr1 = 0;

						try {
							nr1 = frt.parse(orgValue);
						} catch (Exception e) {
						}

						orgValueDouble = nr1.doubleValue();

						// The current value is parsed locale-independently, so it must use "." as
						// the decimal point. If parsing fails, sValue keeps the unformatted
						// string.
						Number nr2 = Double.parseDouble(sValue);

						sValueDouble = nr2.doubleValue();

						// Both sides are formatted with the same digits, so "12,5" typed under a
						// "." locale and a stored 12.5 both become "12.50" and compare equal.
						orgValue = frt.format(orgValueDouble);
						sValue = frt.format(sValueDouble);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					sValue = objItem.GetRawStringField(sProp);
				}

			} else {
				sValue = objItem.GetRawStringField(sProp);
			}
			// TextUtils.equals treats two nulls as equal, so a missing value and a null original
			// report no change.
			z = !TextUtils.equals(sValue, orgValue);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return z;
	}

	/**
	 * Label formatting for XoneCSSLabelOnly. It loads the font itself without using fontCache and
	 * sets the underline flag alone. Positive widths use measured characters or setEms, never a
	 * pixel width. A negative width only applies gravity, with no line limit.
	 */
	public static void applyFormatToLabel(TextView vLabel, XoneCSSLabelOnly cssObj, boolean bScaleFontsize) {

		if (cssObj != null && vLabel != null) {
			try {
				Boolean bLabelBox = cssObj.bLabelBox;
				String sForecolor = cssObj.sLabelForecolor;
				String sBackgroundColor = cssObj.sLabelBGcolor;
				Boolean bLabelFontBold = cssObj.bLabelFontBold;
				Boolean bLabelFontUnderline = cssObj.bLabelFontUn;
				Boolean bLabelFontItalic = cssObj.bLabelFontItalic;
				Integer nFontSize = cssObj.nLabelFontSize;
				Integer nLabelWidth = cssObj.nLabelWidth;

				Typeface mTypeface;
				// Same lookup order as setFont: asset .ttf, asset .otf, then loadCustomTypeFace.
				// The result is not cached, so each call reads the font again.
				if (TextUtils.isEmpty(cssObj.LabelFontName)) {
					mTypeface = Typeface.SANS_SERIF;
				} else {
					String fontFile = "fonts/" + cssObj.LabelFontName + ".ttf";
					if (FileUtils.assetFileExist(vLabel.getContext(), fontFile)) {
						try {
							mTypeface = Typeface.createFromAsset(vLabel.getContext().getAssets(), fontFile);
						} catch (Exception ex) {
							mTypeface = Typeface.SANS_SERIF;
							System.out.println("Excepci\u00ef\u00bf\u00bdn al cargar la fuente: " + fontFile);
						}
					} else {

						fontFile = "fonts/" + cssObj.LabelFontName + ".otf";
						if (FileUtils.assetFileExist(vLabel.getContext(), fontFile)) {
							try {
								mTypeface = Typeface.createFromAsset(vLabel.getContext().getAssets(), fontFile);
							} catch (Exception ex) {
								mTypeface = Typeface.SANS_SERIF;
								Utils.DebugLog("XoneAndroidFramework", "Excepci\u00ef\u00bf\u00bdn al cargar la fuente: " + fontFile);
							}
						} else {
							mTypeface = loadCustomTypeFace(cssObj.AppName,
									cssObj.ExecutionPath, cssObj.LabelFontName);
						}
					}

				}
				// Sets the paint flags to underline only, so anti-aliasing is not requested here.
				if (bLabelFontUnderline) {
					vLabel.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
				}
				if (bLabelFontBold && !bLabelFontItalic) {
					vLabel.setTypeface(mTypeface, Typeface.BOLD);
				} else if (bLabelFontBold && bLabelFontItalic) {
					vLabel.setTypeface(mTypeface, Typeface.BOLD_ITALIC);
				} else if (!bLabelFontBold && bLabelFontItalic) {
					vLabel.setTypeface(mTypeface, Typeface.ITALIC);
				} else {
					vLabel.setTypeface(mTypeface, Typeface.NORMAL);
				}

				int nBackgroundColor = StringUtils.SafeToColor(sBackgroundColor, Color.BLACK);
				int nForecolor = StringUtils.SafeToColor(sForecolor, Color.BLACK);
				ControlsUtils.applyGravityToView(vLabel, cssObj.LabelAlign);
				Rect rect = new Rect();
				vLabel.getLocalVisibleRect(rect);
				if (bLabelBox) {
					vLabel.setBackgroundDrawable(new ShapeDrawableBorder(new RectShape(), nForecolor, nBackgroundColor, 1, 1, 1, 1));
				} else if (!TextUtils.isEmpty(sBackgroundColor)) {
					vLabel.setBackgroundColor(nBackgroundColor);
				}

				setFontSize(vLabel, nFontSize, bScaleFontsize);

				// 0 hides the label. Positive widths size and limit lines. Negative widths leave
				// size and lines alone.
				if (nLabelWidth == 0) {
					vLabel.setVisibility(View.GONE);
				} else if (nLabelWidth > 0) {

					if (cssObj.CharWidth) {
						String Ms = String.format("%1$" + nLabelWidth + "s", "M").replace(' ', 'M');
						Rect rectFont = Utils.getTextSize(Ms, Paint.Align.LEFT, vLabel.getTextSize(), mTypeface);
						ViewGroup.LayoutParams layout = vLabel.getLayoutParams();
						float factor = 0.7F;
						if (nLabelWidth >= 16 && nLabelWidth < 20) {
							factor = 0.5F;
						} else if (nLabelWidth >= 20 && nLabelWidth < 30) {
							factor = 0.4F;
						} else if (nLabelWidth >= 30) {
							factor = 0.3F;
						}
						float fixSize = factor * nLabelWidth;

						layout.width = (int) (rectFont.width() + fixSize);
						vLabel.setLayoutParams(layout);
					} else if (nLabelWidth > 2) {
						// Widths above 2 use one em less. For example, 10 gives 9 ems.
						vLabel.setEms(nLabelWidth - 1);
					} else {
						vLabel.setEms(nLabelWidth);
					}
					ControlsUtils.applyGravityToView(vLabel, cssObj.LabelAlign);
					if (cssObj.LabelWrap) {
						vLabel.setMaxLines(10);
					} else {
						vLabel.setMaxLines(1);
						vLabel.setSingleLine(true);
					}
				} else {
					// A negative width still applies the label alignment.
					ControlsUtils.applyGravityToView(vLabel, cssObj.LabelAlign);
				}
				vLabel.setTextColor(nForecolor);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Re-evaluates every attribute of field sProp that the owner collection marks as evaluated, by
	 * calling item.updateAttribute with an empty value for each. Exceptions are printed and stop
	 * the loop.
	 */
	public static void fillEvaluatedProps(IXoneObject objItem, XoneCSSBaseObject item, String sProp) {
		try {
			HashSet<String> evaluated = objItem.getOwnerCollection().getEvalutedAttributes();
			if (evaluated != null) {

				for (String key : evaluated) {
					// Keys are split at the first colon, so "price:forecolor" gives field "price"
					// and attribute "forecolor", and "a:b:c" gives attribute "b:c". Keys without a
					// colon are skipped.
					int n = key.indexOf(':');
					if (n >= 0) {
						String FieldName = key.substring(0, n);
						String AttrName = key.substring(n + 1);

						if (FieldName.equals(sProp) && item != null) {
							// Only attributes of the requested field are updated, and nothing
							// happens when item is null.
							item.updateAttribute(objItem, FieldName, AttrName, "");
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
