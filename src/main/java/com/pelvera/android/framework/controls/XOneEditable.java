/*
 * Builds one horizontal form row for a single property of a data object: a label, an EditText,
 * optional delete and undo image buttons, an optional suffix text and an optional phone-call
 * button. The constructor reads the property's attributes (margins, sizes, type, case, visibility,
 * edit permission) from the data object, then applies a cached or newly built CSS style. It fills
 * the field through setPropertyValue and wires listeners from the owning EditContentView.
 * refreshProperty later re-reads the raw value and formats it through the same setPropertyValue
 * path. Custom button images come from createButtonStates, which builds a normal/pressed
 * StateListDrawable.
 */
package com.pelvera.android.framework.controls;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.EditContentView;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.EditViewTextWatcher;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneBaseActivity;
import com.pelvera.android.framework.controls.utils.EditTextOnTouchListenerDisableSoftwareInput;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import xone.localization.utils.XoneFileManager;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Children are added in a fixed order that sets their on-screen order left to right: label, field,
 * then delete and undo buttons when enabled, then the suffix text, then the phone button.
 */
public class XOneEditable extends LinearLayout implements
        IDisposable {
	private TextView label;
	private EditText field;

	/**
	 * Property name used as the key for every FieldPropertyValue lookup, for the CSS cache and for
	 * the tags of the field and its buttons.
	 */
	private String sProp;
	private XoneDataObject objItem;
	/**
	 * Raw string value read at build or refresh time; the text watcher receives it as its starting
	 * value.
	 */
	private String sValue;
	private String sType;

	private int nRightMargin;
	private int nLeftMargin;
	private int nBottomMargin;
	private int nTopMargin;

	private String sTopMargin;
	/**
	 * fieldsize defaults to Utils.PROP_DEFAULT_FIELDSIZE; size falls back to fieldsize and is used
	 * as the maximum length only when fixed-text is true.
	 */
	private Integer nFieldSize;
	private Integer nSize;
	private String sLabel;
	/**
	 * A value of 0 hides the label, and the field width is then computed without subtracting a
	 * label width.
	 */
	private Integer nLabelWith;
	private boolean bUppercase;
	private boolean bLowercase;
	private boolean bFixedText;
	private boolean bSelectAllText;
	private boolean bDisableVisible;
	private boolean bSoftwareInput;
	private boolean bUndoButton;

	private Button phoneButton;
	private ImageButton imgUndo;
	private ImageButton imgDel;
	/**
	 * Pixel dimensions resolved from the width and height attributes; the field is resized only
	 * when at least one of them is positive.
	 */
	private int nWidth;
	private int nHeight;
	private InputMethodManager inputMethodManager;

	/**
	 * Throws NullPointerException when the data object or property is missing. Any other failure
	 * inside the main try block is printed, and the row is left configured only up to the failing
	 * step.
	 */
	public XOneEditable(EditContentView _editContentView,
			EditView _parent, Context context,
			XoneDataObject _objItem, PropData prop,
			Boolean bDisableEdit, int parentWidth, int parentHeight,
			int _screenWidth, int _screenHeight,
			Hashtable<String, String> _internalCacheAttributes)
			throws Exception {
		super(context);

		objItem = _objItem;

		if (objItem == null || prop == null)
			throw new NullPointerException();

		try {
			sProp = prop.getPropName();
			
			// The row is tagged with a "##ITEM##" prefix, while the field, delete, undo and phone
			// views are tagged with the bare property name, so the two kinds of tag never collide.
			String sTag = "##ITEM##" + sProp;
			this.setTag(sTag);

			if (_editContentView._gestureListener != null)
				this.setOnTouchListener(_editContentView._gestureListener);
			
			// Used only by the delete button to bring up the soft keyboard after it clears the
			// text.
			inputMethodManager = (InputMethodManager) xoneApp.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			// The layout params, label and field must exist before the steps below, which all
			// dereference label and field.
			setLinearLayoutParams();
			addTextItems();

			// MARGENES
			try {
				// tmargin is kept as the raw string. Horizontal margins are resolved against base,
				// parent and screen widths, and vertical margins against the matching heights. The
				// results become the row's padding, not its layout margins; any exception falls
				// back to 1 px padding on every side.
				sTopMargin = objItem.FieldPropertyValue(sProp, "tmargin");

				nLeftMargin = Utils.getMarginFromString(getContext(), objItem
						.FieldPropertyValue(sProp, "lmargin"), xoneApp
						.getApplication().getBaseWidth(), parentWidth,
						_screenWidth);

				nTopMargin = Utils.getMarginFromString(getContext(),
						sTopMargin, xoneApp.getApplication().getBaseHeight(),
						parentHeight, _screenHeight);

				nRightMargin = Utils.getMarginFromString(getContext(), objItem
						.FieldPropertyValue(sProp, "rmargin"), xoneApp
						.getApplication().getBaseWidth(), parentWidth,
						_screenWidth);

				nBottomMargin = Utils.getMarginFromString(getContext(), objItem
						.FieldPropertyValue(sProp, "bmargin"), xoneApp
						.getApplication().getBaseHeight(), parentHeight,
						_screenHeight);

				setPadding(nLeftMargin, nTopMargin, nRightMargin, nBottomMargin);
			} catch (Exception e) {
				setPadding(1, 1, 1, 1);
			}

			// The type code selects the formatting in setPropertyValue and, when it starts with
			// "X", password input.
			sType = objItem.FieldPropertyValue(sProp, "type");

			// TAMAÑO DEL FIELD
			nFieldSize = Utils.getIntegerValue(objItem.FieldPropertyValue(
					sProp, "fieldsize"), Utils.PROP_DEFAULT_FIELDSIZE);

			// TAMAÑO MAXIMO DEL FIELD
			nSize = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp,
					"size"), nFieldSize);

			// LABEL DEL FIELD
			sLabel = objItem.PropertyTitle(sProp);
			nLabelWith = Utils.getIntegerValue(objItem.FieldPropertyValue(
					sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);

			// FIJA EL TEXTO AL TAMAñO
			bFixedText = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(
					sProp, "fixed-text"), false);

			// PREDETERMINADO TRUE PERO CONFIGURABLE
			bSelectAllText = StringUtils.ParseBoolValue(objItem
					.FieldPropertyValue(sProp, "select-all-text-on-focus"),
					true);

			// disablevisible is a formula evaluated against the data object; a true result hides
			// the whole row further down.
			bDisableVisible = FormulaUtils.evalFormula(objItem, objItem
					.FieldPropertyValue(sProp, "disablevisible"));
			
			// Boolean.parseBoolean enables these only for the text "true" in any case, and any
			// other value counts as false; the other flags here go through
			// StringUtils.ParseBoolValue with explicit defaults.
			bUppercase = Boolean.parseBoolean(objItem.FieldPropertyValue(sProp, "upper"));
			bLowercase = Boolean.parseBoolean(objItem.FieldPropertyValue(sProp, "lower"));

			bSoftwareInput = StringUtils.ParseBoolValue(objItem
					.FieldPropertyValue(sProp, "software-input"), true);
			bUndoButton = false;
			
			// Editing is off if the caller asked for that or ControlsUtils reports it for this
			// property. The undo-button attribute (default true) is read only while editing stays
			// allowed, so otherwise imgUndo and imgDel remain null.
			if (!bDisableEdit)
				bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
			
			if (!bDisableEdit)
				bUndoButton = StringUtils.ParseBoolValue(objItem
						.FieldPropertyValue(sProp, "undo-button"), true);

			if (bUndoButton)
				addUndoAndDeleteButtons();

			// SIZE DEL FIELD
			nWidth = Utils.getDimensionFromString(getContext(), objItem
					.FieldPropertyValue(sProp, "width"), xoneApp
					.getApplication().getBaseWidth(), parentWidth, _screenWidth);

			nHeight = Utils.getDimensionFromString(getContext(), objItem
					.FieldPropertyValue(sProp, "height"), xoneApp
					.getApplication().getBaseHeight(), parentHeight,
					_screenHeight);

			XoneCSSTextBox cssObj;
			
			// CSS styles are cached per property name in the content view. On a hit, the cached
			// style has its formula-evaluated attributes recomputed for this object. On a miss, a
			// new style is built from the object and stored without that extra pass.
			if (_editContentView._lstCacheCSS.containsKey(sProp)) {
				cssObj = (XoneCSSTextBox) _editContentView._lstCacheCSS
						.get(sProp);
				fillEvaluatedProps(objItem, cssObj, sProp);
			} else {
				cssObj = new XoneCSSTextBox(objItem, prop, 1);

				_editContentView._lstCacheCSS.put(sProp, cssObj);
			}

			XoneCSS.applyFormatToLabel(label, cssObj, xoneApp
					.getApplication().isEmsCompatibilityMode(), xoneApp.getApplication().isScaleFontsize());
			setGestureEvent(_editContentView, label);

			// The suffix is a single-line label-styled TextView, added after the field and any
			// delete and undo buttons, so it appears to their right.
			String sTextSuffix = objItem.FieldPropertyValue(sProp, "text-suffix");

			if (!TextUtils.isEmpty(sTextSuffix)) {
				TextView suffix = new TextView(getContext());
				suffix.setMaxLines(1);
				XoneCSS.applyFormatToLabel(suffix, cssObj, xoneApp
						.getApplication().isEmsCompatibilityMode(), xoneApp.getApplication().isScaleFontsize());
				suffix.setText(sTextSuffix);

				LayoutParams textSuffixLayoutParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				textSuffixLayoutParams.gravity = Gravity.CENTER;
				suffix.setLayoutParams(textSuffixLayoutParams);

				addView(suffix);
			}

			// Base input type is plain text without suggestions. The phone option and the password
			// check further down replace it.
			field.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			// LABEL SE OCULTA SI LABELWIDTH ES 0
			if (nLabelWith.equals(0)) {
				// With the label hidden, a row that has no left padding gets 3 dp so the text does
				// not start at the very edge.
				label.setVisibility(View.GONE);

				if (getPaddingLeft() == 0)
					setPadding(Utils.convertFromDIPtoPixel(getContext(), 3),
							getPaddingTop(), getPaddingRight(),
							getPaddingBottom());
			} else {
				label.setVisibility(View.VISIBLE);
				label.setText(sLabel);
			}

			// Only on a newly created view with a fixed-lines style is the field registered in the
			// content view's list.
			if (_editContentView._isNewView && cssObj.fixedLines)
				_editContentView.addViewToListContent(field);

			setGestureEvent(_editContentView, field);
			
			try {
				// On failure only a debug log is written, and sValue keeps whatever it held
				// before.
				sValue = objItem.GetRawStringField(sProp);
			} catch (Exception e) {
				Utils.DebugLog("XoneAndroidFramework",
						"GetRawStringField() exception");
			}

			setPropertyValue(sValue, sType, objItem);
			field.setTag(sProp);

			// TAMAÑO MAXIMO DEL FIELD
			if (bFixedText) {
				// This single length filter is replaced when upper or lower case is requested
				// below, which is why those branches add the LengthFilter again when fixed-text is
				// set.
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(nSize);
				field.setFilters(FilterArray);
			}

			field.setOnEditorActionListener(_editContentView);
			field.setEnabled(!bDisableEdit);

			if (!bDisableEdit) {
				field.setClickable(true);
				field.setFocusable(true);
				field.setFocusableInTouchMode(true);
				field.setSelectAllOnFocus(bSelectAllText);

				// Se limpian los watchers ya adjuntos al campo para que no se ejecute ninguno de ellos
				ArrayList<TextWatcher> lst = (ArrayList<TextWatcher>) WrapReflection.getSuperPrivateField(field, "mListeners");
				
				// Reflection reaches the private listener list that EditText inherits; when it
				// cannot be read, null comes back and nothing is cleared. Afterwards the watcher
				// added below is the only one attached.
				if (lst != null) {
					lst.clear();
				}
				
				boolean contextualSearch = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "contextual-search"), false);
				// The watcher gets the parent edit view, the starting value, the input mask and
				// the contextual-search target and filters. The content view is passed only when
				// contextual-search is true, and null otherwise.
				EditViewTextWatcher changesWatcher = new EditViewTextWatcher(_parent, field, sValue, objItem.FieldPropertyValue(sProp, "mask"),
						objItem.FieldPropertyValue(sProp, "contextual-target"), objItem.FieldPropertyValue(sProp, "contextual-filter"),
						objItem.FieldPropertyValue(sProp, "contextual-filter-when-empty"), contextualSearch ? _editContentView : null);
				
				// Passes the undo setting into the watcher so it can show or hide the undo button
				// as the text changes.
				changesWatcher.setUndoButtonVisibility(bUndoButton);
				field.addTextChangedListener(changesWatcher);				
				field.setOnFocusChangeListener(_editContentView);
				
				// With software-input false, the content view's touch handler is replaced by one
				// that keeps the soft keyboard from opening.
				if (bSoftwareInput)
					field.setOnTouchListener(_editContentView);
				else
					field.setOnTouchListener(new EditTextOnTouchListenerDisableSoftwareInput());
			} else
				field.setFocusable(false);
			
			// The editable flag passed here is the value of bDisableEdit before the fieldsize
			// check below.
			XoneCSS.applyFormatToTextBox(getContext(), field,
					cssObj, !bDisableEdit, false, xoneApp
					.getApplication().isEmsCompatibilityMode(), xoneApp.getApplication().isScaleFontsize());
			
			// A fieldsize of 0 clears both flags only after the field's enabled state, listeners
			// and style have been set above. From here on it affects just the delete and undo
			// visibility block.
			if (nFieldSize == 0) {
				bDisableEdit = true;
				bUndoButton = false;
			} 
			
			// img-width and img-height are in dp with a default of 32 and are converted to pixels
			// for both buttons.
			int width = Utils.convertFromDIPtoPixel(getContext(), 
					NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "img-width"), 32));
			int height = Utils.convertFromDIPtoPixel(getContext(), 
					NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "img-height"), 32));

			if (imgDel != null && imgUndo != null) {
				imgDel.setTag(sProp);
				imgUndo.setTag(sProp);
				
				if (!bDisableEdit && bUndoButton) {
					// Empty value: delete is hidden and undo is shown but disabled. Any text:
					// delete is shown and undo is hidden. For example, a new record with "" shows
					// only a greyed undo button.
					if (sValue.length() == 0) {
						imgDel.setVisibility(View.GONE);
						imgUndo.setVisibility(View.VISIBLE);
						imgUndo.setEnabled(false);
					} else {
						imgDel.setVisibility(View.VISIBLE);
						imgUndo.setVisibility(View.GONE);
					}
					
					// Each button's existing layout params are resized in place; new FrameLayout
					// params are created only when the view has none.
					ViewGroup.LayoutParams ly = imgDel.getLayoutParams();
					
					if (ly != null) {
						ly.width = width;
						ly.height = height;						
					} else {
						ly = new FrameLayout.LayoutParams(width, height);
					}
					
					imgDel.setLayoutParams(ly);
					
					ly = imgUndo.getLayoutParams();
					
					if (ly != null) {
						ly.width = width;
						ly.height = height;						
					} else {
						ly = new FrameLayout.LayoutParams(width, height);
					}
					
					imgUndo.setLayoutParams(ly);
					
					// Both custom images are drawn at the size held in ly, which by now is the
					// undo button's params; both buttons were given the same width and height just
					// above.
					if (!StringUtils.IsEmptyString(objItem.FieldPropertyValue(sProp, "img-undo")))
						createButtonStates(objItem, sProp, "img-undo", ly.width, ly.height, imgUndo, null, false, _internalCacheAttributes);
	
					if (!StringUtils.IsEmptyString(objItem.FieldPropertyValue(sProp, "img-delete")))
						createButtonStates(objItem, sProp, "img-delete", ly.width, ly.height, imgDel, null, false, _internalCacheAttributes);
				} else {
					imgDel.setVisibility(View.GONE);
					imgUndo.setVisibility(View.GONE);
				}
			}
			
			// Carga condicional de un botón con un numero de teléfono
			if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "phone"), false))
				createPhoneButton(objItem, _internalCacheAttributes, this, sProp);

			if (bDisableVisible)
				setVisibility(View.GONE);
			else
				setVisibility(View.VISIBLE);
			
			// Types starting with "X", or input-type "password", override the plain-text or phone
			// input type with the password variation.
			if (sType.startsWith("X") || "password".equals(objItem.FieldPropertyValue(sProp, "input-type"))) {
				field.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			
			// The case filters replace every filter set earlier. Upper case wins when both upper
			// and lower are set, and the length filter is added back only with fixed-text.
			if (bUppercase)
				field.setFilters(bFixedText
						? new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(nSize) }
						: new InputFilter[] { new InputFilter.AllCaps() });
			else if (bLowercase)
				field.setFilters(bFixedText
						? new InputFilter[] { new PropertyFactory.AllLowerCase(), new InputFilter.LengthFilter(nSize) }
						: new InputFilter[] { new PropertyFactory.AllLowerCase() });
			
			// Without a label, the field width is nWidth minus the widths of the visible buttons.
			// With a label, the calculation is posted to the label so the label's measured width
			// can also be subtracted. Example: nWidth 300 px, one visible 48 px button and a label
			// measured at 90 px give a 162 px field.
			if (nWidth > 0 || nHeight > 0) {
				if (nLabelWith == 0)
					field.setWidth(nWidth - getVisibleViewsWidth(imgUndo, imgDel, phoneButton));
				else {
					label.post(new Runnable() {							
						@Override
						public void run() {
							field.setWidth(nWidth - getVisibleViewsWidth(imgUndo, imgDel, phoneButton) - label.getMeasuredWidth());
						}
					});
				}
				
				if (nHeight > 0) {
					// The same height goes to both the field and the label so they stay aligned.
					field.setHeight(nHeight);
					label.setHeight(nHeight);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * THTML renders the value as HTML, left aligned. Types starting with "N" are right aligned.
	 * "N" followed by digits fixes the number of fraction digits: "N2" with the stored number
	 * 1234.5 shows "1,234.50" in an English locale when autoformat is left at its default of true.
	 * If parsing or formatting fails, the raw string is shown. Every other type is shown as plain
	 * left-aligned text.
	 */
	private void setPropertyValue(String sValue, String sType,
			XoneDataObject objItem) {
		if (sType.equals("THTML")) {
			field.setText(Html.fromHtml(sValue));
			field.setGravity(Gravity.LEFT);
		} else if (sType.startsWith("N")) {
			if (!"N".equals(sType)) {
				try {
					String sDecimal = sType.substring(1);
					Integer nDecimal = Integer.valueOf(sDecimal);
					DecimalFormat frt = (DecimalFormat) NumberFormat
							.getInstance();
					frt.setMinimumFractionDigits(nDecimal);
					frt.setMaximumFractionDigits(nDecimal);
					frt.setGroupingUsed(StringUtils.ParseBoolValue(objItem
							.FieldPropertyValue(sProp, "autoformat"), true));
					// The number is formatted from the object's stored value, not from the raw
					// string passed in. The assignment only changes the local parameter, not the
					// sValue field.
					Object nn = objItem.get(sProp);
					sValue = frt.format(nn);
				} catch (Exception e) {
				}

				field.setText(sValue);
			} else {
				field.setText(sValue);
			}

			field.setGravity(Gravity.RIGHT);
		} else {
			field.setText(sValue);
			field.setGravity(Gravity.LEFT);
		}
	}

	/**
	 * The row wraps its content, fills horizontally within its parent and has a 1 dp top and
	 * bottom margin.
	 */
	private void setLinearLayoutParams() {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		layoutParams.gravity = Gravity.FILL_HORIZONTAL;
		layoutParams.bottomMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources()
						.getDisplayMetrics());
		layoutParams.topMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources()
						.getDisplayMetrics());

		setLayoutParams(layoutParams);
	}
	
	/**
	 * Sums the widths of the non-null views that are VISIBLE. Before layout, getWidth is 0, so the
	 * layout params width is used, and MATCH_PARENT or WRAP_CONTENT count as 0. Example: a
	 * laid-out 96 px button plus an unlaid 32 px one gives 128.
	 */
	public static int getVisibleViewsWidth(View... views) {
		int totalWidth = 0;
		
		for (View currentView : views)
			if (currentView != null && currentView.getVisibility() == View.VISIBLE) {
				int nWidth = currentView.getWidth();
				
				if (nWidth == 0) {
					nWidth = currentView.getLayoutParams().width;
					
					if (nWidth == ViewGroup.LayoutParams.MATCH_PARENT || nWidth == ViewGroup.LayoutParams.WRAP_CONTENT)
						nWidth = 0;
				}

				totalWidth += nWidth;
			}			
		
		return totalWidth;
	}

	/**
	 * The placeholder texts are overwritten later by the label title and the property value. The
	 * field has width 0 and weight 1, so it takes the horizontal space left after the label and
	 * buttons.
	 */
	private void addTextItems() {
		label = new TextView(getContext());
		LayoutParams labelLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		labelLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		labelLayoutParams.bottomMargin = 0;

		label.setGravity(Gravity.LEFT);
		label.setMaxLines(1);
		label.setText("Nombre");
		label.setTextColor(Color.parseColor("#7A6F72"));
		label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		label.setLayoutParams(labelLayoutParams);
		label.setPadding(0, 0, 0, 0);
		label.setId(R.id.editlabel);
		addView(label);

		field = new EditText(getContext());
		LayoutParams fieldLayoutParams = new LayoutParams(0,
				LayoutParams.WRAP_CONTENT);

		fieldLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		fieldLayoutParams.weight = 1;
		fieldLayoutParams.bottomMargin = 0;

		field.setBackgroundDrawable(null);
		field.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		field.setText("Texto");
		field.setTextColor(Color.BLACK);
		field.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		field.setTypeface(Typeface.DEFAULT_BOLD);
		field.setLayoutParams(fieldLayoutParams);
		field.setPadding(0, 0, 0, 0);
		field.setId(R.id.edittext);
		addView(field);
	}

	/**
	 * Creates only the missing buttons, each 32 dp square. Delete is added before undo, so it sits
	 * to the left.
	 */
	private void addUndoAndDeleteButtons() {
		if (imgUndo == null || imgDel == null) {
			int nSize = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 32, getContext()
							.getResources().getDisplayMetrics());

			if (imgDel == null) {
				LayoutParams btDeleteLayoutParams = new LayoutParams(nSize,
						nSize);

				btDeleteLayoutParams.gravity = Gravity.CENTER;

				imgDel = new ImageButton(getContext());
				imgDel.setId(R.id.editdelete);
				imgDel.setBackgroundResource(R.drawable.deleteselector);
				imgDel.setClickable(true);
				imgDel.setLayoutParams(btDeleteLayoutParams);
				imgDel.setOnClickListener(new OnClickListener() {
					// The parameter is the clicked button. Setting null text empties the field;
					// the button then hides itself and the field takes focus and asks implicitly
					// for the soft keyboard.
					public void onClick(View imgDel) {
						String sValue = null;

						field.setText(sValue);
						imgDel.setVisibility(View.GONE);
						field.requestFocus();
						inputMethodManager.showSoftInput(field,
								InputMethodManager.SHOW_IMPLICIT);
					}
				});

				addView(imgDel);
			}

			if (imgUndo == null) {
				LayoutParams btUndoLayoutParams = new LayoutParams(nSize, nSize);
				btUndoLayoutParams.gravity = Gravity.CENTER;

				imgUndo = new ImageButton(getContext());
				imgUndo.setId(R.id.editundo);
				imgUndo.setBackgroundResource(R.drawable.editundoselector);
				imgUndo.setClickable(true);
				imgUndo.setLayoutParams(btUndoLayoutParams);
				imgUndo.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							String sOldValue;

                            // The old value comes from getOldItem when that is non-null, otherwise
                            // from the current raw field. It is written to the field with the
                            // caret at the end and then pushed into the data object. The cast
                            // requires the context to be a XoneBaseActivity; any exception is only
                            // printed.
                            if (objItem.getOldItem(sProp) != null) {
								sOldValue = String.valueOf(objItem.getOldItem(sProp));
                            } else
								sOldValue = objItem.GetRawStringField(sProp);

							if (sOldValue != null) {
								field.setText(sOldValue);
								field.setSelection(sOldValue.length());
							} else
								field.setText(null);

							((XoneBaseActivity) getContext())
									.UpdateDataObjecValue(objItem, sProp,
											sOldValue);
							field.requestFocus();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});

				addView(imgUndo);
			}
		}
	}

	/**
	 * Evaluated attribute keys have the form "field:attr", split at the first colon. For example,
	 * "NAME:bgcolor" updates attribute bgcolor when sProp is NAME. Keys without a colon, or for
	 * other fields, are skipped, and nothing happens when item is null.
	 */
	public static void fillEvaluatedProps(IXoneObject objItem,
			XoneCSSBaseObject item, String sProp) {
		try {
			HashSet<String> evaluated = objItem.getOwnerCollection()
					.getEvalutedAttributes();

			if (evaluated != null)
				for (String key : evaluated) {
					int n = key.indexOf(':');

					if (n >= 0) {
						String FieldName = key.substring(0, n);
						String AttrName = key.substring(n + 1);

						if (FieldName.equals(sProp) && item != null)
							item.updateAttribute(objItem, FieldName, AttrName,
									"");
					}
				}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Leaves the view's touch listener untouched when the content view has no gesture listener.
	 */
	private static void setGestureEvent(EditContentView _editContentView, View v) {
		if (_editContentView._gestureListener != null)
			v.setOnTouchListener(_editContentView._gestureListener);
	}

	/**
	 * Returns true only when the normal-state image loaded. The cache key drops "%" from the
	 * property name: property "%TEL%" with "img-phone" gives "TEL##BUTTON##img-phone". Only
	 * attribute "img" falls back to "icon". The pressed image is read from "<attr>-sel", then
	 * "<attr>sel".
	 */
	public boolean createButtonStates(IXoneObject objItem, String sProp,
			String attrName, int nWidth, int nHeight, View bt, String sLabel,
			boolean withText,
			Hashtable<String, String> _internalCacheAttributes)
			throws Exception {

		String sTagCache = sProp.replace("%", "")
				+ "##BUTTON##" + attrName;
		String sImagen = objItem.FieldPropertyValue(sProp, attrName);

		if (TextUtils.isEmpty(sImagen) && attrName.equals("img"))
			sImagen = objItem.FieldPropertyValue(sProp, "icon");

		if (!TextUtils.isEmpty(sImagen))
			_internalCacheAttributes.put(sTagCache, sImagen);

		// buscar el file sel
		String sImagePress = objItem.FieldPropertyValue(sProp, attrName
				+ "-sel");

		if (TextUtils.isEmpty(sImagePress))
			sImagePress = objItem.FieldPropertyValue(sProp, attrName
					+ "sel");

		xoneApp app = xoneApp.getAndroidFrameworkApplication();
		boolean bRet = false;

		try {
			Drawable dr = app.loadExternalFixedDrawableFile(getContext(),
					XoneFileManager.getLocaleFileName(getContext(),
							Utils.getAbsolutePath(app.getAppName(), app
									.getExecutionPath(), sImagen, false,
							2),
							app.useTranslation()), 0, nWidth, nHeight);

			if (dr != null) {
				StateListDrawable drawables = new StateListDrawable();

				// The normal image is registered for the not-pressed state. A pressed image is
				// added only if one is found or generated.
				drawables.addState(
						new int[] { -android.R.attr.state_pressed }, dr);

				if (!TextUtils.isEmpty(sImagePress)) {
					Drawable drsel;
					
					// When the pressed image names the same file as the normal one, the already
					// loaded drawable is reused instead of loading it again.
					if (sImagePress.equals(sImagen))
						drsel = dr.getCurrent();
					else
					drsel = app.loadExternalFixedDrawableFile(
						getContext(),
						XoneFileManager.getLocaleFileName(
								getContext(),
								Utils.getAbsolutePath(app.getAppName(), app
												.getExecutionPath(), sImagePress,
										false,
										2),
								app.useTranslation()), 0, nWidth,
								nHeight);
	
					if (drsel != null)
						drawables.addState(new int[] { android.R.attr.state_pressed },
								drsel);
				} else {
					// With no pressed image, one is generated from a bitmap drawable: a gray
					// canvas the size of the original, with the image shrunk by 8 dp in each
					// dimension and drawn 4 dp in at alpha 60. At density 3, a 96 px bitmap
					// becomes 72 px drawn at (12, 12).
					if (dr instanceof BitmapDrawable)
						try {
							Bitmap bmp = ((BitmapDrawable) dr).getBitmap();

							if (bmp != null) {
								// Estado pulsado generado: imagen reducida y atenuada sobre fondo gris
								Drawable drsel = new BitmapDrawable(getContext()
										.getResources(), Bitmap.createBitmap(
										bmp.getWidth(),
										bmp.getHeight(), bmp.getConfig()));

								Paint paint = new Paint();
								paint.setAlpha(60);

								Canvas canvas = new Canvas(
										((BitmapDrawable) drsel).getBitmap());
								canvas.drawColor(Color.GRAY);
								canvas.drawARGB(0, 255, 255, 255);
								canvas.drawBitmap(
										Bitmap.createScaledBitmap(
												bmp,
												bmp.getWidth()
														- Utils
																.convertFromDIPtoPixel(
																		getContext(),
																		8),
												bmp.getHeight()
														- Utils
																.convertFromDIPtoPixel(
																		getContext(),
																		8), true),
										Utils.convertFromDIPtoPixel(
												getContext(), 4), Utils
												.convertFromDIPtoPixel(
														getContext(), 4), paint);

								drsel.invalidateSelf();
								if (drsel != null)
									drawables.addState(
											new int[] { android.R.attr.state_pressed },
											drsel);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
				}

				bt.setBackgroundDrawable(drawables);

				// For text buttons, the label shows over the image only when with-label is true
				// and the label is non-empty. Without an image, the label is shown as plain text.
				if (withText) {
					if (StringUtils.ParseBoolValue(objItem
							.FieldPropertyValue(sProp, "with-label"), false)
							&& !TextUtils.isEmpty(sLabel))
						((Button) bt).setText(sLabel);
					else
						((Button) bt).setText(null);
				}

				bRet = true;
			} else {
				if (withText)
					((Button) bt).setText(sLabel);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bRet;
	}
	
	/**
	 * Sets phone input on every call, but creates the button only once: phone-width and
	 * phone-height are in dp with a default of 32, and the button has an 8 dp left margin. A click
	 * listener is attached on every call.
	 */
	private void createPhoneButton(IXoneObject objItem,
			Hashtable<String, String> _internalCacheAttributes,
			ViewGroup propertyLayout, String sProp) throws Exception {
		field.setInputType(InputType.TYPE_CLASS_PHONE);

		if (phoneButton == null) {
			phoneButton = new Button(getContext());

			phoneButton.setId(R.id.editextrabt);
			phoneButton.setBackgroundResource(R.drawable.phone);
			phoneButton.setTag(sProp);
			
			int width = Utils.convertFromDIPtoPixel(getContext(), 
					NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "phone-width"), 32));
			int height = Utils.convertFromDIPtoPixel(getContext(), 
					NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "phone-height"), 32));

			LayoutParams layoutParams = new LayoutParams(width, height);
			layoutParams.leftMargin = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
							getContext().getResources().getDisplayMetrics());
			
			if (layoutParams != null) {
				layoutParams.width = width;
				layoutParams.height = height;
			}

			phoneButton.setLayoutParams(layoutParams);

			if (!StringUtils.IsEmptyString(objItem.FieldPropertyValue(sProp, "img-phone")))
				createButtonStates(objItem, sProp, "img-phone", layoutParams.width,
						layoutParams.height, phoneButton, null, false, _internalCacheAttributes);
			
			propertyLayout.addView(phoneButton);
		}

		phoneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String sPhoneNumber = field.getText().toString();
	
				// An empty field starts nothing. Otherwise a dial-and-call intent for "tel:" plus
				// the field text is started in a new task from the last edit view.
				if (!TextUtils.isEmpty(sPhoneNumber)) {
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:" + sPhoneNumber));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					xoneApp.getAndroidFrameworkApplication()
							.getLastEditView().startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Re-reads the raw value and reformats it through setPropertyValue. Listeners, buttons and
	 * filters stay as they are.
	 */
	public void refreshProperty() {
		try {
			sValue = objItem.GetRawStringField(sProp);
		} catch (Exception e) {
			Utils.DebugLog("XoneAndroidFramework",
					"GetRawStringField() exception");
		}
		
		setPropertyValue(sValue, sType, objItem);
	}
	
	@Override
	public boolean dispose() {
		boolean bRet = false;
		
		try {
			label = null;
			field = null;

			sProp = null;
			objItem = null;
			sType = null;
			sValue = null;
			
			phoneButton = null;
			
			imgUndo = null;
			imgDel = null;

			sTopMargin = null;
			nFieldSize = null;

			nSize = null;
			sLabel = null;

			nLabelWith = null;
			
			bRet = true;
		} catch (Exception e) {
		}
		
		return bRet;
	}
}
