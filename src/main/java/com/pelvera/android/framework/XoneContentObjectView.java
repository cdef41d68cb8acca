/*
 * Builds one list cell that shows a data object's fields as Android controls, keeps it up to date,
 * and writes user edits back to the object. createView clears the cell and paints its background.
 * It then has setPropItem pick a builder by each field's "type" and places each result in
 * horizontal rows, some of them inside nested frames that later lookups find again through
 * "##FRAME##" tags. RefreshContentView reuses the same tagged views to restyle frames and refill
 * values in place. Clicks, focus, touch and checkbox changes record the selected property and
 * view, then call UpdateDataObjecValue, which saves on a background thread and may then refresh
 * the cell or run a script node. bIsRefreshing is true during builds so that checkbox callbacks
 * fired while controls are filled are ignored.
 */
package com.pelvera.android.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.addons.signgesture.XoneSign;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.asynctask.LoadImageAsyncTask;
import com.pelvera.android.browser.XoneFileBrowser;
import com.pelvera.android.framework.controls.PropertyFactory;
import com.pelvera.android.framework.controls.XoneContentExpandable;
import com.pelvera.android.framework.controls.XoneContentSlider;
import com.pelvera.android.framework.controls.XoneContentView;
import com.pelvera.android.framework.controls.XonePicturePointer;
import com.pelvera.android.framework.controls.XonePictureView;
import com.pelvera.android.framework.controls.utils.EditTextOnTouchListenerDisableSoftwareInput;
import com.pelvera.android.framework.graphics.XoneVideoView;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.ui.interfaces.IXoneCommonUI;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.localization.utils.XoneFileManager;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.Base64;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Implements the click, focus, checked-change and touch listeners itself, so every control built
 * here reports back to the same object and its shared selection fields. The IXoneCommonUI methods
 * let the hosting activity push values into the currently selected property.
 */
public class XoneContentObjectView extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener, View.OnTouchListener, IXoneCommonUI {

	/**
	 * Screen size fixed at construction; the control builders pass it to the dimension and margin
	 * helpers as the basis for screen-relative sizes.
	 */
	private final int nScreenWidth, nScreenHeight;
	/**
	 * Parent size fixed at construction and used for the widths, heights and margins of individual
	 * controls. nMaxWidth and nMaxHeight differ: each createView call replaces them.
	 */
	private final int nParentWidth, nParentHeight;
	/**
	 * Set by createView, with the height also set by RefreshContentView. Frames with no parent
	 * frame are sized against these values, and content, picture and web controls take their
	 * height from nMaxHeight.
	 */
	private int nMaxWidth, nMaxHeight;
	/**
	 * sGroup names the group whose edit-disable, background image and background color settings
	 * apply. sPropSelected is the property the last user action targeted; the date, map-collection
	 * and value callbacks write to it.
	 */
	private String sGroup, sPropSelected;
	/**
	 * View chosen by the last action. updateLastFoscusView flushes its text when it is the main
	 * edit box, and setCurrentDateTimeValue reads the sibling date or time text through its
	 * parent.
	 */
	private View vViewSelected;
	private List<PropData> lstProps;
	/**
	 * Item state that supplies background colors, border, selection flag, cached text-box styles
	 * and evaluated attributes for the object shown in this cell.
	 */
	private IListItem mItems;
	private Handler mHandler;
	private IXoneObject mObjItem;
	private XoneBaseActivity mParent;
	/**
	 * The owning list; onClick first marks this cell as the list's selected view.
	 */
	private ICollectionListView vParentView;
	/**
	 * Filled from a "refresh(...)" entry of a field's "onchange" during an update. When it is
	 * non-null after the update, the cell is refreshed on the UI thread and the field is reset to
	 * null.
	 */
	private String[] sRefreshFields;
	/**
	 * Views that handle their own gestures (content, picture, slider and web views).
	 * onInterceptTouchEvent never steals touches that land inside them. The list is created lazily
	 * and cleared at the start of each createView.
	 */
	private ArrayList<View> lstContentsView;
	/**
	 * True while createView or RefreshContentView runs, and briefly while onCheckedChanged undoes
	 * a toggle, so that the resulting callback is ignored.
	 */
	private boolean bIsRefreshing;
	/**
	 * View-only flag from createView. RefreshContentView applies it again so that a refresh cannot
	 * re-enable editing in a read-only cell.
	 */
	private boolean bViewOnly;
	/**
	 * Shared by all instances; supplies ids for content controls created at runtime.
	 */
	private static final Random myRandom = new Random();
	/**
	 * The cell's only WebView, or null. It is created by the first web field after a build and
	 * destroyed at the start of every createView.
	 */
	private WebView vWebView;
	/**
	 * Names of frames created in this cell, kept so RefreshContentView can restyle them without
	 * walking the view tree. As a copy-on-write list, it can be iterated while a frame is added.
	 */
	private final CopyOnWriteArrayList<String> lstFrame;

	/**
	 * Stores only the fixed dimensions and sets a vertical, unpadded layout; no controls exist
	 * until createView runs.
	 */
	public XoneContentObjectView(Context mContext, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight) {
		super(mContext);
		this.nScreenWidth = nScreenWidth;
		this.nScreenHeight = nScreenHeight;
		this.nParentWidth = nParentWidth;
		this.nParentHeight = nParentHeight;
		this.bIsRefreshing = false;
		this.vWebView = null;
		this.lstFrame = new CopyOnWriteArrayList<>();
		setVerticalScrollBarEnabled(false);
		setPadding(0, 0, 0, 0);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, 0, 0, 0);
	}

	/**
	 * Paints the cell background as a rounded top-to-bottom gradient with a border stroke. It then
	 * pads the cell by the border width on every side so that children do not cover the stroke.
	 */
	@SuppressWarnings("deprecation")
	private void applyFormatToCell(IListItem item) throws Exception {
		Vector<Integer> lstColors = new Vector<>();
		String[] sColors;
		String sValue = item.getColorView();
		// Color order: the item's own list, replaced by the collection's "cell-selected-bgcolor"
		// when the item is selected and that value is set. Without item colors, compatibility mode
		// gives plain white and otherwise the application's getStringCompanyColor list is used.
		if (TextUtils.isEmpty(sValue)) {
			String sSelectedColor = mObjItem.getOwnerCollection().CollPropertyValue("cell-selected-bgcolor");
			if (item.getisSelected() && !TextUtils.isEmpty(sSelectedColor))
				sColors = sSelectedColor.split(",");
			else {
				if (xoneApp.get().getCompatibilityMode())
					sColors = new String[] { "#FFFFFF" };
				else
					sColors = xoneApp.get().getStringCompanyColor().split(",");
			}
		} else {
			String sSelectedColor = mObjItem.getOwnerCollection().CollPropertyValue("cell-selected-bgcolor");
			if (item.getisSelected() && !TextUtils.isEmpty(sSelectedColor))
				sValue = sSelectedColor;
			sColors = sValue.split(",");
		}

		// The border starts as the company color, is replaced by the item's border color when set,
		// and is finally forced to blue for a selected item.
		int nBorderColor = xoneApp.get().getCompanyColor();
		if (!TextUtils.isEmpty(item.getBorderColor()))
			nBorderColor = Color.parseColor(item.getBorderColor());

		// The first unparsable entry stops the loop and appends white after the colors already
		// parsed; for example "#FF0000,bad" yields red then white.
		try {
			for (String mColor : sColors) {
				lstColors.add(Color.parseColor(mColor));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			lstColors.add(Color.WHITE);
		}

		// GradientDrawable needs at least two stops. A single color is paired with
		// getCompanyExtraColor, or with itself when that is empty, which gives a flat fill;
		// "#336699" alone becomes {#336699, #336699}.
		if (lstColors.size() == 0) {
			lstColors.add(Color.WHITE);
		}

		if (lstColors.size() == 1) {
			if (TextUtils.isEmpty(xoneApp.get().getCompanyExtraColor()))
				lstColors.add(lstColors.get(0));
			else
				lstColors.add(Color.parseColor(xoneApp.get().getCompanyExtraColor()));
		}

		int nColors[] = new int[lstColors.size()];
		for (int i = 0; i < lstColors.size(); i++) {
			nColors[i] = lstColors.get(i);
		}

		GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nColors);
		if (item.getisSelected())
			nBorderColor = Color.BLUE;

		shape.setCornerRadii(new float[] { 4, 4, 4, 4, 4, 4, 4, 4 });
		shape.setCornerRadius(4);
		shape.setShape(GradientDrawable.RECTANGLE);
		// The stroke width comes from the item, and the same width becomes the padding below, so
		// the stroke and the content do not overlap.
		shape.setStroke(item.getBorderWidth(), nBorderColor);
		setBackgroundDrawable(shape);

		setPadding(item.getBorderWidth(), item.getBorderWidth(), item.getBorderWidth(), item.getBorderWidth());
	}

	/**
	 * Builds a frame's layout params sized against its parent frame's layout params when a view
	 * tagged "##FRAME##" plus ParentFrame exists. Otherwise it sizes against nMaxWidth and
	 * nMaxHeight; the margins use the same parent size.
	 */
	private LayoutParams getFrameLayoutParams(XoneCSSFrame mObjCss) {
		LinearLayout vParent;
		int nParentWidth = nMaxWidth;
		int nParentHeight = nMaxHeight;
		if (!TextUtils.isEmpty(mObjCss.ParentFrame)) {
			StringBuilder sTag = new StringBuilder("##FRAME##");
			sTag.append(mObjCss.ParentFrame);
			vParent = (LinearLayout) findViewWithTag(sTag.toString());
			if (vParent != null) {
				nParentWidth = vParent.getLayoutParams().width;
				nParentHeight = vParent.getLayoutParams().height;
			}
		}

		// The fallback string passed is MATCH_PARENT's value when the CSS width is exactly "100%",
		// and WRAP_CONTENT's value otherwise; the height follows the same rule.
		int nWidth = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(mObjCss.width, String.valueOf(("100%".equals(mObjCss.width) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT))), nParentWidth);
		int nHeight = Utils.getDimensionFromString(getContext(), XoneCSS.getStringValueFromMultiplesValues(mObjCss.height, String.valueOf(("100%".equals(mObjCss.height) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT))), nParentHeight);
		LayoutParams ly = new LayoutParams(nWidth, nHeight);
		ly.setMargins(Utils.getMarginFromString(getContext(), mObjCss.lMargin, nParentWidth), Utils.getMarginFromString(getContext(), mObjCss.tMargin, nParentHeight), Utils.getMarginFromString(getContext(), mObjCss.rMargin, nParentWidth), Utils.getMarginFromString(getContext(), mObjCss.bMargin, nParentHeight));
		return ly;
	}

	/**
	 * Finds the row a new frame should join: the last child row of the frame named by its own
	 * "frame" property, or the last top-level row of this cell when it has none. It returns null
	 * when that parent frame is not built yet, when it has no rows, or on error.
	 */
	private LinearLayout getParentFrame(IXoneObject objItem, String sFrame) {
		LinearLayout lastLine = null;
		try {
			String sParentFrame = objItem.NodePropertyValue("frame", sFrame, "frame");
			if (!TextUtils.isEmpty(sParentFrame)) {
				StringBuilder sTag = new StringBuilder("##FRAME##");
				sTag.append(sParentFrame);
				View v = this.findViewWithTag(sTag.toString());
				if (v != null) {
					// Frames hold their rows as children, so the last child is the row currently
					// being filled.
					int n = ((LinearLayout) v).getChildCount() - 1;
					lastLine = (LinearLayout) ((LinearLayout) v).getChildAt(n);
				}
			} else
				lastLine = (LinearLayout) getChildAt(getChildCount() - 1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return lastLine;
	}

	/**
	 * Resolves the horizontal row that receives a control placed in frame sFrame, building the
	 * frame, and recursively its ancestors, on first use. In the result, mainViewLine is the
	 * top-level row reached and currentLine is the row inside sFrame. nHeight is passed through
	 * unchanged, and level grows by one per nesting step.
	 */
	private ViewLines getLineFromFrame(LinearLayout originalLine, String sFrame, boolean bnewline, int index, IXoneObject objItem, int nHeight, int level) {
		LinearLayout eachLine = null;
		LinearLayout actualFrame = null;
		StringBuilder sTag;
		XoneCSSFrame cssframe = null;

		ViewLines lines;

		boolean bNewFrame = false;
		try {
			if (!TextUtils.isEmpty(sFrame)) {
				sTag = new StringBuilder("##FRAME##");
				sTag.append(sFrame);
				final String sTagFrame = sTag.toString();

				// The frame's own "newline" (default true) decides whether a newly built top-level
				// frame starts a new top-level row or joins the last existing one.
				boolean bNewLineFromFrame = StringUtils.ParseBoolValue(objItem.NodePropertyValue("frame", sFrame, "newline"), true);
				actualFrame = (LinearLayout) Utils.getViewFirstTag(this, sTag.toString());
				// First control in this frame: record the name for RefreshContentView, inflate or
				// reuse the frame view, apply its CSS, and attach it to a row before any control
				// goes inside.
				if (actualFrame == null) {
					bNewFrame = true;
					lstFrame.add(sFrame);
					Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.NodePropertyValue("frame", sFrame, "disablevisible"));
					actualFrame = getFrameLayout(objItem, sFrame, sTagFrame);
					cssframe = new XoneCSSFrame(objItem, sFrame, 1);

					XoneCSS.applyFormatToFrame(getContext(), xoneApp.get().getExecutionPath(), xoneApp.get().getStringCompanyColor(), actualFrame, cssframe, true, false, bDisableVisible, xoneApp.get().getBaseWidth(), xoneApp.get().getBaseHeight());
					String sFrameInFrame = objItem.NodePropertyValue("frame", sFrame, "frame");
					if (TextUtils.isEmpty(sFrameInFrame)) {

						// Top-level frame: a new row when newline holds. Otherwise it goes into
						// the last top-level row, or a new one when the cell is still empty.
						if (bNewLineFromFrame) {
							ViewLines nLine = getLineFromNewLineProperty(originalLine, true, index);
							originalLine = nLine.currentLine;
						} else {
							eachLine = getParentFrame(objItem, sFrame);
							if (eachLine == null) {
								ViewLines nLine = getLineFromNewLineProperty(null, false, index);
								originalLine = nLine.currentLine;
							} else
								originalLine = eachLine;
						}
						originalLine.addView(actualFrame, getFrameLayoutParams(cssframe));
					} else {
						// Nested frame: the parent frame's row is resolved by the same method,
						// which builds the parent if needed. For frame B inside an unbuilt frame
						// A, the level-1 call builds A first, then B is added to A's current row.
						ViewLines parentLines = getLineFromFrame(getParentFrame(objItem, sFrame), sFrameInFrame, bNewLineFromFrame, index, objItem, nHeight, level + 1);
						parentLines.currentLine.addView(actualFrame, getFrameLayoutParams(cssframe));
					}

					// The frame's "disablevisible" formula hides the whole frame with every
					// control in it; RefreshContentView evaluates it again.
					if (bDisableVisible)
						actualFrame.setVisibility(View.GONE);
					else
						actualFrame.setVisibility(View.VISIBLE);
				}

				// A control asking for a new line, and the first control of a frame just built,
				// get a fresh horizontal row inside the frame, aligned by the frame's CSS.
				// Otherwise the control joins the frame's last row.
				if (bnewline || bNewFrame) {
					eachLine = new LinearLayout(getContext());
					eachLine.setOrientation(LinearLayout.HORIZONTAL);
					if (cssframe != null)
						ControlsUtils.applyGravityToView(eachLine, cssframe.Align);
					actualFrame.addView(eachLine, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					lines = new ViewLines(originalLine, eachLine);
				} else
					lines = new ViewLines(originalLine, (LinearLayout) actualFrame.getChildAt(actualFrame.getChildCount() - 1));
			} else {
				// No frame name: plain top-level placement.
				lines = getLineFromNewLineProperty(originalLine, bnewline, index);
			}

		} catch (Exception ex) {
			lines = getLineFromNewLineProperty(originalLine, bnewline, index);
		}

		return lines;
	}

	/**
	 * Adds a new horizontal top-level row when a new line is requested, for the first property
	 * (index 1), or when there is no current row; otherwise it keeps using originalLine. Both
	 * fields of the result name the same row.
	 */
	private ViewLines getLineFromNewLineProperty(LinearLayout originalLine, boolean bnewline, int index) {
		LinearLayout eachLine;
		ViewLines lines;
		try {
			if (bnewline || index == 1 || originalLine == null) {
				eachLine = new LinearLayout(getContext());
				eachLine.setOrientation(LinearLayout.HORIZONTAL);
				addView(eachLine, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				lines = new ViewLines(eachLine, eachLine);
			} else
				lines = new ViewLines(originalLine, originalLine);

		} catch (Exception ex) {
			// On failure the current row is reused, which may be null.
			lines = new ViewLines(originalLine, originalLine);
		}

		return lines;
	}

	/**
	 * Chooses frame or plain placement for one property. "newline" defaults to true, so every
	 * control sits on its own row unless its field sets newline to false. Errors keep the current
	 * row.
	 */
	private ViewLines getRealViewLine(LinearLayout originalLine, int index, IXoneObject objItem, String sProp, int nHeight, String sFrame) {
		ViewLines lines;
		try {
			Boolean bnewline = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "newline"), true);
			if (TextUtils.isEmpty(sFrame))
				lines = getLineFromNewLineProperty(originalLine, bnewline, index);
			else
				lines = getLineFromFrame(originalLine, sFrame, bnewline, index, objItem, nHeight, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			lines = new ViewLines(originalLine, originalLine);

		}
		return lines;
	}

	/**
	 * Rebuilds the whole cell for objItem: it stores the context used by later callbacks, clears
	 * old views, formats the background, then builds and places one control per property in lst.
	 * Editing is disabled for all controls when the group disables edit or viewOnly is true.
	 * bIsRefreshing stays true throughout.
	 */
	@SuppressWarnings("deprecation")
	public void createView(ICollectionListView parentView, Handler handler, String sGroup, List<PropData> lst, IXoneObject objItem, IListItem item, int nMaxParentWidth, int nMaxParentHeight, boolean viewOnly) throws Exception {
		try {
			this.mItems = item;
			this.bIsRefreshing = true;
			this.bViewOnly = viewOnly;
			this.vParentView = parentView;
			// The list's activity must be an XoneBaseActivity; every later dialog, intent and
			// refresh goes through mParent.
			this.mParent = (XoneBaseActivity) parentView.getParentActivity();
			this.mObjItem = objItem;
			this.lstProps = lst;
			this.sGroup = sGroup;
			this.mHandler = handler;
			// Stays true only while every content item seen so far is the last one of the list
			boolean _alwaysScroll = true;
			this.nMaxWidth = nMaxParentWidth;
			this.nMaxHeight = nMaxParentHeight;
			LinearLayout eachLine = null;
			LinearLayout originalLine = null;
			String sProp;
			int i = 0;
			// Old children, touch-exempt views and the WebView are dropped first, so tag lookups
			// and intercept checks see nothing from the previous object.
			this.removeAllViews();
			if (lstContentsView != null)
				lstContentsView.clear();
			if (vWebView != null) {
				vWebView.destroy();
				vWebView = null;
			}
			applyFormatToCell(item);
			// A group background image takes precedence over the group background color. Either
			// one replaces the gradient set just before; an image that fails to load keeps the
			// gradient, and an unparsable color is ignored.
			String sBGItem = objItem.getOwnerCollection().GroupPropertyValue(sGroup, "imgbk");
			if (!StringUtils.IsEmptyString(sBGItem)) {
				Drawable dr = xoneApp.get().loadExternalResFile(getContext(), Utils.getResourcesPath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), sBGItem), 0);
				if (dr != null) {
					setBackgroundDrawable(dr);
				}
			} else {
				String sBGColor = objItem.getOwnerCollection().GroupPropertyValue(sGroup, "bgcolor");
				if (!TextUtils.isEmpty(sBGColor)) {
					try {
						setBackgroundColor(Color.parseColor(sBGColor));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			String sPropFrame;
			// Properties are placed in list order; i counts from 1, so the first property always
			// opens a new row.
			for (PropData prop : lst) {
				sProp = prop.getPropName();
				sPropFrame = objItem.FieldPropertyValue(sProp, "frame");

				i++;
				// setPropItem returns null only when it fails. A property of an unknown type still
				// yields an empty wrapper that is placed.
				View v = setPropItem(objItem, prop, ControlsUtils.getisDisableEdit(this.mObjItem, this.sGroup) || viewOnly);
				if (v != null) {
					ViewLines lines = getRealViewLine(originalLine, i, objItem, sProp, this.nMaxHeight, sPropFrame);
					eachLine = lines.currentLine;
					// mainViewLine stays the top-level row across frame placements, so a later
					// property without a frame continues from that row and not from a row inside a
					// frame.
					if (lines.mainViewLine != null)
						originalLine = lines.mainViewLine;
					else
						originalLine = lines.currentLine;

					try {
						// Content ("Z") and "WEBXX" fields get an explicit height. Every other
						// control uses WRAP_CONTENT with weight 1, so controls sharing a row split
						// its spare width equally.
						if ("Z".equals(objItem.FieldPropertyValue(sProp, "type")) || "WEBXX".equals(objItem.FieldPropertyValue(sProp, "type")) ) {
							int nMaxHeight = this.nMaxHeight;

							if (_alwaysScroll) {
								if (i == lst.size())
									_alwaysScroll = true;
								else
									_alwaysScroll = false;
							}

							// Picture maps scale the picture's height to the screen width: a
							// 540×300 picture on a 1080-pixel screen gives a factor of 2.0 and a
							// height of 600. Without a picture pointer view, the height is half of
							// nMaxHeight.
							if (StringUtils.StringsAreEqual("picturemap", objItem.FieldPropertyValue(sProp, "viewmode"))) {
								View vtmp = Utils.getViewFirstTag(v, "##PICTUREPOINTER##");
								if (vtmp != null) {
									if (vtmp instanceof XonePicturePointer) {
										int nScreenWidth = getResources().getDisplayMetrics().widthPixels;
										int picWidth = ((XonePicturePointer) vtmp).getPictureWidth();
										int picHeight = ((XonePicturePointer) vtmp).getPictureHeight();
										double picFactor = (double) nScreenWidth / picWidth;
										nMaxHeight = (int) (picHeight * picFactor);
									}
								} else
									nMaxHeight = (int) (nMaxHeight * 50.0 * 0.01);
							} else {
								// A usable "height" wins, less 5 pixels. A negative result means
								// none: fewer than 10 "lines" gives half the height, for example
								// 1200 becomes 600. Otherwise the full height is kept, reduced by
								// 52dp once _alwaysScroll is false.
								Integer nNewHeight = Utils.getDimensionFromString(objItem.FieldPropertyValue(sProp, "height"), nMaxHeight);
								if (nNewHeight < 0) {
									Integer nLines = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "lines"), Utils.PROP_DEFAULT_CONTENTLINES);
									if (nLines < 10)
										nMaxHeight = (int) (nMaxHeight * 50.0 * 0.01);
									else if (!_alwaysScroll)
										nMaxHeight -= Utils.convertFromDIPtoPixel(getContext(), 52);
								} else
									nMaxHeight = nNewHeight - 5;
							}

							// fixedbottom shrinks the control by its row's top offset so that it
							// ends at nMaxHeight; with a maximum of 1200 and a row top of 300, the
							// height is 900.
							if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "fixedbottom"), false)) {
								int nTop = Utils.getRelativeTop(eachLine);
								LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, nMaxHeight - nTop);
								eachLine.addView(v, newly);
							} else
								eachLine.addView(v, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, nMaxHeight));
						} else {
							LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
							newly.weight = 1.0f;
							eachLine.addView(v, newly);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			// Cleared even when building throws, so later checkbox callbacks are not ignored for
			// good.
			bIsRefreshing = false;
		}
	}

	/**
	 * Touches that start over a content, picture, slider or web view are never intercepted (false
	 * is returned), so those children keep their own scrolling inside the list. Other touches
	 * follow the normal LinearLayout rules.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isContentTouch(ev.getRawX(), ev.getRawY()))
			return false;
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Tests the raw screen point against each registered view's global visible rectangle,
	 * returning true at the first match. It returns false when no view is registered.
	 */
	private boolean isContentTouch(float x, float y) {
		View v;
		Rect outRect;
		if (lstContentsView != null) {
			for (int i = 0; i < lstContentsView.size(); i++) {
				v = lstContentsView.get(i);
				outRect = new Rect();
				v.getGlobalVisibleRect(outRect);
				if (outRect.contains((int) x, (int) y))
					return true;
			}
			return false;
		} else
			return false;
	}

	/**
	 * Updates a built cell in place: it reformats the background, evaluates each recorded frame's
	 * style and visibility again, then runs every property builder once more. The builders find
	 * existing views by tag and update them. nHeight replaces nMaxHeight for content sizing.
	 */
	public void RefreshContentView(List<PropData> lst, IXoneObject objItem, IListItem item, int nHeight) {
		this.mItems = item;
		this.nMaxHeight = nHeight;
		this.mObjItem = objItem;
		this.lstProps = lst;
		try {
			bIsRefreshing = true;
			applyFormatToCell(item);
			LinearLayout actualFrame;
			// Only frames recorded by createView are revisited; a frame whose view is gone is
			// skipped.
			for (String sFrame : lstFrame) {
				actualFrame = (LinearLayout) Utils.getViewFirstTag(this, "##FRAME##" + sFrame);
				if (actualFrame != null) {
					Boolean bDisableVisible = FormulaUtils.evalFormula(mObjItem, mObjItem.NodePropertyValue("frame", sFrame, "disablevisible"));
					XoneCSSFrame cssframe = new XoneCSSFrame(mObjItem, sFrame, 1);
					XoneCSS.applyFormatToFrame(getContext(), xoneApp.get().getExecutionPath(), xoneApp.get().getStringCompanyColor(), actualFrame, cssframe, true, false, bDisableVisible, xoneApp.get().getBaseWidth(), xoneApp.get().getBaseHeight());
					if (bDisableVisible)
						actualFrame.setVisibility(View.GONE);
					else
						actualFrame.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Frame styling and value refresh have separate try blocks, so a frame failure does not
		// stop values from refreshing.
		try {
			// The group edit setting is read again, together with the viewOnly flag given to
			// createView.
			boolean bDisable = ControlsUtils.getisDisableEdit(this.mObjItem, sGroup) || bViewOnly;
			for (PropData prop : lst) {
				// The return value is dropped: a control with no view from createView is built but
				// never attached, so refresh cannot add rows.
				setPropItem(this.mObjItem, prop, bDisable);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			bIsRefreshing = false;
		}
	}

	/**
	 * Builds one button that opens the map for the property, titled by the field's "title" or a
	 * default string. Fields with toolbar set to true get no control, and null is returned.
	 */
	private View setMapViewItem(ViewGroup parent, IXoneObject objItem, PropData prop, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				String sLabel = objItem.FieldPropertyValue(sProp, "title");
				Boolean bToolbar = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "toolbar"), false);

				if (!bToolbar) {
					Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
					// Per-field disable is consulted only when the caller has not already disabled
					// editing, so a disabled group or view-only cell always wins. Every editable
					// builder repeats this rule.
					if (!bDisableEdit)
						bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
					v = getItemLayout(objItem, parent, R.layout.editmapviewbt, sProp);
					Button bt = (Button) v.getChildAt(0);

					if (bDisableVisible) {
						if (bt.getVisibility() != View.GONE)
							bt.setVisibility(View.GONE);
					} else {
						if (bt.getVisibility() != View.VISIBLE)
							bt.setVisibility(View.VISIBLE);
					}

					bt.setEnabled(!bDisableEdit);
					bt.setTag(sProp);
					if (TextUtils.isEmpty(sLabel))
						sLabel = getResources().getString(R.string.viewmap);
					bt.setText(sLabel);
					bt.setOnClickListener(this);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Creates a XonePictureView on the first build and registers it as touch-exempt. Later builds
	 * find it by the property-name tag and only call Refresh, so visibility changes only at
	 * creation.
	 */
	private View setPictureMapItem(ViewGroup parent, IXoneObject objItem, PropData prop, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();

				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
				if (!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
				v = getItemLayout(objItem, parent, R.layout.editcontenttemplate, sProp);

				View vTmp = Utils.getViewFirstTag(v, sProp);
				if (vTmp == null) {
					// Gets the current nMaxWidth and nMaxHeight as both its view size and its
					// maximum size, plus whether editing is allowed.
					XonePictureView ls = new XonePictureView(getContext(), null, this, mHandler, nMaxWidth, nMaxHeight, (XoneDataObject) objItem, sProp, !bDisableEdit, nMaxWidth, nMaxHeight);
					if (lstContentsView == null)
						lstContentsView = new ArrayList<>();
					lstContentsView.add(ls);
					ls.setTag(sProp);
					v.addView(ls, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

					if (bDisableVisible)
						ls.setVisibility(View.GONE);
					else
						ls.setVisibility(View.VISIBLE);
				} else
					((XonePictureView) Utils.getViewFirstTag(v, sProp)).Refresh();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Builds or refreshes the embedded list view of a content field. The first build creates it at
	 * display size with nMaxHeight, registers it as touch-exempt, gives it a random id and applies
	 * content CSS. Later builds apply CSS and visibility again and call Refresh with the current
	 * mask.
	 */
	private View setContentItem(ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
				if (!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

				Boolean bDisableViewer = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "allow-view"), false);

				// Bit 0 set means editable, bit 1 set means "allow-view" is on; an editable field
				// with allow-view gives 3, a disabled one without it gives 0.
				int maskDisableEdit = 0;
				maskDisableEdit |= (bDisableEdit ? 0 : 1);
				maskDisableEdit |= (bDisableViewer ? 2 : 0);

				v = getItemLayout(objItem, parent, R.layout.editcontenttemplate, sProp);

				View vTmp = Utils.getViewFirstTag(v, sProp);
				if (vTmp == null) {
					int displaywidth = getContext().getResources().getDisplayMetrics().widthPixels;
					int displayheight = getContext().getResources().getDisplayMetrics().heightPixels;

					// Casts the context to XoneBaseActivity, so the cell must be hosted by one.
					final XoneContentView ls = new XoneContentView((XoneBaseActivity) getContext(), this, mHandler, objItem, sProp, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, displaywidth, displayheight, nMaxHeight, maskDisableEdit, objItem.FieldPropertyValue(sProp, "mask"));
					if (lstContentsView == null)
						lstContentsView = new ArrayList<>();
					lstContentsView.add(ls);
					ls.setTag(sProp);
					ls.setId(myRandom.nextInt());

					v.addView(ls, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					XoneCSSContent cssObj = new XoneCSSContent(objItem, prop);
					XoneCSS.applyFormatToContent(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), ls, cssObj);

					if (bDisableVisible)
						ls.setVisibility(View.GONE);
					else
						ls.setVisibility(View.VISIBLE);
				} else {
					XoneContentView ls = (XoneContentView) Utils.getViewFirstTag(v, sProp);
					XoneCSSContent cssObj = new XoneCSSContent(objItem, prop);
					XoneCSS.applyFormatToContent(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), ls, cssObj);
					if (bDisableVisible)
						ls.setVisibility(View.GONE);
					else
						ls.setVisibility(View.VISIBLE);
					ls.Refresh(maskDisableEdit, objItem.FieldPropertyValue(sProp, "mask"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Same create-or-refresh pattern as setContentItem for the expandable variant, which gets a
	 * plain editable flag instead of a bit mask.
	 */
	private View setExpandableContentItem(ViewGroup parent, IXoneObject objItem, PropData prop, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
				if (!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
				v = getItemLayout(objItem, parent, R.layout.editcontenttemplate, sProp);

				View vTmp = Utils.getViewFirstTag(v, sProp);
				if (vTmp == null) {
					XoneContentExpandable ls = new XoneContentExpandable(getContext(), xoneApp.get(), null, this, mHandler, (XoneDataObject) objItem, sProp, nMaxHeight, !bDisableEdit);

					if (lstContentsView == null)
						lstContentsView = new ArrayList<>();
					lstContentsView.add(ls);
					ls.setTag(sProp);
					ls.setId(myRandom.nextInt());
					v.addView(ls, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					XoneCSSContent cssObj = new XoneCSSContent(objItem, prop);
					XoneCSS.applyFormatToContent(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), ls, cssObj);

					if (bDisableVisible)
						ls.setVisibility(View.GONE);
					else
						ls.setVisibility(View.VISIBLE);
				} else {
					XoneContentExpandable ls = (XoneContentExpandable) Utils.getViewFirstTag(v, sProp);
					XoneCSSContent cssObj = new XoneCSSContent(objItem, prop);
					XoneCSS.applyFormatToContent(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), ls, cssObj);
					if (bDisableVisible)
						ls.setVisibility(View.GONE);
					else
						ls.setVisibility(View.VISIBLE);
					ls.Refresh();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Creates a slider once, registers it as touch-exempt and wires its change button to onClick,
	 * whose editslidebutton branch switches the slider's view. Later calls leave it as it is,
	 * visibility included, and no edit flag applies.
	 */
	private View setSlideContentItem(ViewGroup parent, IXoneObject objItem, PropData prop) {
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
				v = getItemLayout(objItem, parent, R.layout.editcontenttemplate, sProp);

				View vTmp = Utils.getViewFirstTag(v, sProp);
				if (vTmp == null) {
					XoneContentSlider ls = new XoneContentSlider(getContext());
					if (lstContentsView == null)
						lstContentsView = new ArrayList<>();
					lstContentsView.add(ls);
					ls.setTag(sProp);
					ls.setId(myRandom.nextInt());
					v.addView(ls, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					ImageButton bt = ls.getSlideChangeButton();
					if (bt != null)
						bt.setOnClickListener(this);
					if (bDisableVisible)
						ls.setVisibility(View.GONE);
					else
						ls.setVisibility(View.VISIBLE);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Replaces the checkbox button with an image per checked and enabled state. Both the checked
	 * and unchecked images are required; if either path is empty or fails to load, the default
	 * button stays. When a disabled image is missing, the disabled states reuse the enabled
	 * images.
	 */
	private void createCheckboxButtonStates(IXoneObject objItem, String sProp, CheckBox chk, int _screenWidth, int _screenHeight) throws Exception {
		String sImageChecked = objItem.FieldPropertyValue(sProp, "img-checked");
		String sImageUnchecked = objItem.FieldPropertyValue(sProp, "img-unchecked");
		String sImageDisabledChecked = objItem.FieldPropertyValue(sProp, "img-checked-disabled");
		String sImageDisabledUnchecked = objItem.FieldPropertyValue(sProp, "img-unchecked-disabled");
		if (TextUtils.isEmpty(sImageChecked) || TextUtils.isEmpty(sImageUnchecked))
			return;

		// Sizes are resolved against the checkbox parent's current size, which is 0 before the
		// first layout pass.
		int nWidth = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(sProp, "img-width"), xoneApp.get().getBaseWidth(), ((LinearLayout) chk.getParent()).getWidth(), _screenWidth);
		int nHeight = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(sProp, "img-height"), xoneApp.get().getBaseHeight(), ((LinearLayout) chk.getParent()).getHeight(), _screenHeight);

		xoneApp app = (xoneApp) ((Activity) getContext()).getApplication();
		Drawable drChecked = app.loadExternalFixedDrawableFile(getContext(), XoneFileManager.getLocaleFileName(getContext(), Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sImageChecked, false, Utils.RESOURCES_PATH), app.useTranslation()), 0, nWidth, nHeight);
		Drawable drUnchecked = app.loadExternalFixedDrawableFile(getContext(), XoneFileManager.getLocaleFileName(getContext(), Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sImageUnchecked, false, Utils.RESOURCES_PATH), app.useTranslation()), 0, nWidth, nHeight);
		Drawable drDisabledChecked = app.loadExternalFixedDrawableFile(getContext(), XoneFileManager.getLocaleFileName(getContext(), Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sImageDisabledChecked, false, Utils.RESOURCES_PATH), app.useTranslation()), 0, nWidth, nHeight);
		Drawable drDisabledUnchecked = app.loadExternalFixedDrawableFile(getContext(), XoneFileManager.getLocaleFileName(getContext(), Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sImageDisabledUnchecked, false, Utils.RESOURCES_PATH), app.useTranslation()), 0, nWidth, nHeight);
		if (drChecked == null || drUnchecked == null)
			return;

		try {
			StateListDrawable drawables = new StateListDrawable();
			drawables.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_enabled }, drChecked);
			drawables.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_enabled }, drUnchecked);

			if (drDisabledChecked != null && drDisabledUnchecked != null) {
				drawables.addState(new int[] { android.R.attr.state_checked, -android.R.attr.state_enabled }, drDisabledChecked);
				drawables.addState(new int[] { -android.R.attr.state_checked, -android.R.attr.state_enabled }, drDisabledUnchecked);
			} else {
				drawables.addState(new int[] { android.R.attr.state_checked, -android.R.attr.state_enabled }, drChecked);
				drawables.addState(new int[] { -android.R.attr.state_checked, -android.R.attr.state_enabled }, drUnchecked);
			}

			chk.setButtonDrawable(drawables);
			// Shifts the label right by the image width plus 10 pixels so that the text clears the
			// custom button.
			chk.setPadding(nWidth + 10, chk.getPaddingTop(), chk.getPaddingRight(), chk.getPaddingBottom());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Builds a checkbox titled by the property title and checked from the field value. Its changes
	 * reach onCheckedChanged, which writes the new value.
	 */
	private View setCheckBoxItem(ViewGroup parent, IXoneObject objItem, PropData prop, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				String sLabel = objItem.PropertyTitle(sProp);
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
				if (!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

				Boolean bValue = false;
				// Double and float values are checked when their raw bits are non-zero, so +0.0 is
				// the only unchecked value. Others go through Long.valueOf: "1" is checked, "0" is
				// not, and "true" throws, so the builder returns null.
				Object value = objItem.get(sProp);
				if (value != null) {
					if (value instanceof Double || value instanceof Float) {
						long dTmp = Double.doubleToRawLongBits(((Number) value).doubleValue());
						bValue = dTmp != 0;
					} else {
						long lTmp = Long.valueOf(value.toString());
						bValue = lTmp != 0;
					}
				}

				v = getItemLayout(objItem, parent, R.layout.checkboxtemplate, sProp);
				CheckBox chk = (CheckBox) v.getChildAt(0);
				createCheckboxButtonStates(objItem, sProp, chk, nScreenWidth, nScreenHeight);

				chk.setText(sLabel);
				// The state changes only when it differs; any resulting callback arrives while
				// bIsRefreshing is set and is ignored.
				if (chk.isChecked() != bValue.booleanValue())
					chk.setChecked(bValue);
				chk.setTag(sProp);
				chk.setOnCheckedChangeListener(this);
				chk.setEnabled(!bDisableEdit);
				chk.setFocusable(!bDisableEdit);
				if (bDisableVisible)
					v.setVisibility(View.GONE);
				else
					v.setVisibility(View.VISIBLE);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Shows the stored attachment name underlined. Tapping the text opens the file. The view
	 * button picks a new file and appears only when editable; cancel clears the value and appears
	 * only when editable and a value exists.
	 */
	private View setAttachItem(ViewGroup parent, IXoneObject objItem, PropData prop, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
				if (!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);
				String sValue = objItem.GetRawStringField(sProp);

				v = getItemLayout(objItem, parent, R.layout.editattachtemplate, sProp);
				XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);

				TextView label = (TextView) Utils.getViewFirstID(v, R.id.editattlabel);
				XoneCSS.applyFormatToLabel(label, cssObj, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());
				// labelwidth 0 hides the label and, only when the row has no left padding, adds
				// 3dp so that the text does not touch the edge. The text builders below repeat
				// this rule.
				if (nLabelWidth.equals(0)) {
					label.setVisibility(View.GONE);
					int lmargin = v.getPaddingLeft();
					if (lmargin == 0)
						v.setPadding(Utils.convertFromDIPtoPixel(getContext(), 3), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
				} else {
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}

				TextView txt = (TextView) Utils.getViewFirstID(v, R.id.editatttext);
				XoneCSS.applyFormatToTextBox(getContext(), txt, cssObj, !bDisableEdit, false, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());
				SpannableString content = new SpannableString(sValue);
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				txt.setText(content);
				txt.setOnClickListener(this);
				txt.setFocusableInTouchMode(true);
				txt.setTag(sProp);
				txt.setGravity(Gravity.LEFT);

				ImageView img = (ImageView) v.findViewById(R.id.editattviewbutton);
				ImageView imgcancel = (ImageView) v.findViewById(R.id.editattcancel);
				img.setTag(sProp);
				imgcancel.setTag(sProp);

				if (!bDisableEdit) {
					img.setVisibility(View.VISIBLE);
					img.setOnClickListener(this);
				} else
					img.setVisibility(View.GONE);
				imgcancel.setOnClickListener(this);

				if (!bDisableEdit && !TextUtils.isEmpty(sValue))
					imgcancel.setVisibility(View.VISIBLE);
				else
					imgcancel.setVisibility(View.GONE);

				if (bDisableVisible)
					v.setVisibility(View.GONE);
				else
					v.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Builds read-only text with a search button that opens the inline-edit dialog, plus a phone
	 * button when "phone" is true. Size comes from "width" and "height" resolved against the
	 * parent and screen.
	 */
	private View setEditInlineItem(ViewGroup parent, IXoneObject objItem, PropData prop, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
				if (!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

				int nWidth = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(sProp, "width"), xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
				int nHeight = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(sProp, "height"), xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);

				String sValue = objItem.GetRawStringField(sProp);

				v = getItemLayout(objItem, parent, R.layout.editcombotemplate, sProp);
				XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);
				TextView label = (TextView) Utils.getViewFirstID(v, R.id.editcombolabel);
				XoneCSS.applyFormatToLabel(label, cssObj, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());
				if (nLabelWidth.equals(0)) {
					label.setVisibility(View.GONE);
					int lmargin = v.getPaddingLeft();
					if (lmargin == 0)
						v.setPadding(Utils.convertFromDIPtoPixel(getContext(), 3), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
				} else {
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}

				TextView txt = (TextView) Utils.getViewFirstID(v, R.id.editcombotext);
				XoneCSS.applyFormatToTextBox(getContext(), txt, cssObj, !bDisableEdit, false, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());
				txt.setText(sValue);
				txt.setFocusableInTouchMode(true);
				txt.setTag(sProp);
				txt.setGravity(Gravity.LEFT);

				ImageView img = (ImageView) Utils.getViewFirstID(v, R.id.editcombobutton);
				img.setTag(sProp);
				if (!bDisableEdit) {
					img.setVisibility(View.VISIBLE);
					img.setOnClickListener(this);
				} else
					img.setVisibility(View.GONE);

				ImageButton btExtra = (ImageButton) Utils.getViewFirstID(v, R.id.editcombotel);
				if (btExtra != null) {
					if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "phone"), false)) {
						btExtra.setTag(sProp);
						btExtra.setOnClickListener(this);
						btExtra.setVisibility(View.VISIBLE);
					} else
						btExtra.setVisibility(View.GONE);
				}

				// Button size defaults to 32dp square, converted to pixels; "img-search" then
				// supplies state images at that size.
				int nImgWidth = Utils.convertFromDIPtoPixel(getContext(), NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "img-width"), 32));
				int nImgHeight = Utils.convertFromDIPtoPixel(getContext(), NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "img-height"), 32));

				ViewGroup.LayoutParams ly = img.getLayoutParams();
				if (ly != null) {
					ly.width = nImgWidth;
					ly.height = nImgHeight;
				} else
					ly = new LinearLayout.LayoutParams(nImgWidth, nImgHeight);
				img.setLayoutParams(ly);

				if (!StringUtils.IsEmptyString(objItem.FieldPropertyValue(sProp, "img-search")))
					PropertyFactory.createButtonStates(getContext(), objItem, sProp, "img-search", ly.width, ly.height, img, null, false, null);

				if (bDisableVisible)
					v.setVisibility(View.GONE);
				else
					v.setVisibility(View.VISIBLE);

				// With a label, the text width must exclude the label's measured width, which is
				// only known after layout, so it is posted. Width 600 minus 100 for the buttons
				// and a 150-pixel label leaves 350.
				if ((nWidth > 0) || (nHeight > 0)) {
					if (nLabelWidth.intValue() == 0)
						txt.setWidth(nWidth - PropertyFactory.getVisibleViewsWidth(img, btExtra));
					else {
						label.post(new Runnable() {
							@Override
							public void run() {
								txt.setWidth(nWidth - PropertyFactory.getVisibleViewsWidth(img, btExtra) - label.getMeasuredWidth());
							}
						});
					}

					if (nHeight > 0) {
						txt.setHeight(nHeight);
						label.setHeight(nHeight);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else
			v = null;

		return v;
	}

	/**
	 * Builds the editor of a linked field: editable text plus search, delete, undo and phone
	 * buttons. The search button opens a list of the mapped collection; delete and undo reset the
	 * linked field.
	 */
	private View setMapCollItem(ViewGroup parent, IXoneObject objItem, PropData prop, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				String sType = objItem.FieldPropertyValue(sProp, "type");
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
				if (!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

				v = getItemLayout(objItem, parent, R.layout.editmapcolltemplate, sProp);
				XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);
				TextView label = (TextView) Utils.getViewFirstID(v, R.id.editmapcolllabel);
				XoneCSS.applyFormatToLabel(label, cssObj, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());
				if (nLabelWidth.equals(0)) {
					label.setVisibility(View.GONE);
					int lmargin = v.getPaddingLeft();
					if (lmargin == 0)
						v.setPadding(Utils.convertFromDIPtoPixel(getContext(), 3), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
				} else {
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}

				EditText txt = (EditText) Utils.getViewFirstID(v, R.id.editmapcolltext);

				String sValue;
				// "N" followed by digits formats with that many decimals in the default locale, so
				// "N2" with 3.5 gives "3.50". A bad suffix or an unformattable value falls back to
				// the raw string. Plain "N" shows the raw value with a signed integer keyboard.
				if (sType.startsWith("N")) {
					if (!"N".equals(sType)) {
						try {
							sType = sType.substring(1);
							Integer nDecimal = Integer.valueOf(sType);
							DecimalFormat frt = (DecimalFormat) DecimalFormat.getInstance();
							frt.setMinimumFractionDigits(nDecimal);
							frt.setMaximumFractionDigits(nDecimal);
							sValue = frt.format(objItem.get(sProp));
						} catch (Exception ex) {
							ex.printStackTrace();
							sValue = objItem.GetRawStringField(sProp);
						}
						txt.setText(sValue);
						txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
					} else {
						sValue = objItem.GetRawStringField(sProp);
						txt.setText(sValue);
						txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
					}
					txt.setGravity(Gravity.RIGHT);
				} else {
					sValue = objItem.GetRawStringField(sProp);
					txt.setText(sValue);
					txt.setGravity(Gravity.LEFT);
				}

				txt.setTag(sProp);
				txt.setEnabled(!bDisableEdit);

				// Editable text reports focus to onFocusChange, which restyles it, and touch to
				// onTouch, which may show the keyboard and selects all the text.
				if (!bDisableEdit) {
					txt.setClickable(true);
					txt.setFocusable(true);
					txt.setFocusableInTouchMode(true);
					txt.setOnFocusChangeListener(this);
					txt.setOnTouchListener(this);
				} else {
					txt.setFocusable(false);
				}

				XoneCSS.applyFormatToTextBox(getContext(), txt, cssObj, !bDisableEdit, false, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());

				ImageView img = (ImageView) Utils.getViewFirstID(v, R.id.editmapcollbutton);
				ImageButton imgDel = (ImageButton) Utils.getViewFirstID(v, R.id.editmapcolldelete);
				ImageButton imgUndo = (ImageButton) Utils.getViewFirstID(v, R.id.editmapcollundo);
				if (img != null) {
					img.setTag(sProp);
					imgDel.setTag(sProp);
					imgUndo.setTag(sProp);

					// Delete and undo start hidden but are already wired, so showing them later
					// needs no new listeners.
					if (!bDisableEdit) {
						img.setVisibility(View.VISIBLE);
						imgDel.setVisibility(View.GONE);
						imgUndo.setVisibility(View.GONE);

						img.setOnClickListener(this);
						imgDel.setOnClickListener(this);
						imgUndo.setOnClickListener(this);
					} else {
						img.setVisibility(View.GONE);
						imgDel.setVisibility(View.GONE);
						imgUndo.setVisibility(View.GONE);
					}
				}

				ImageButton btExtra = (ImageButton) Utils.getViewFirstID(v, R.id.editmapcoltel);
				if (btExtra != null) {
					if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "phone"), false)) {
						btExtra.setTag(sProp);
						btExtra.setOnClickListener(this);
						btExtra.setVisibility(View.VISIBLE);
					} else
						btExtra.setVisibility(View.GONE);
				}

				if (bDisableVisible)
					v.setVisibility(View.GONE);
				else
					v.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Builds the main label-plus-text editor for text and number fields. It handles HTML display,
	 * decimal formatting, an optional length limit, keyboard behavior and splitting a fixed width
	 * between label and text.
	 */
	@SuppressWarnings("deprecation")
	private View setEditItem(ViewGroup parent, IXoneObject objItem, PropData prop, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				String sType = objItem.FieldPropertyValue(sProp, "type");
				Integer nFieldSize = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "fieldsize"), Utils.PROP_DEFAULT_FIELDSIZE);
				Integer nSize = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "size"), nFieldSize);
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);
				boolean bFixedText = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "fixed-text"), false);
				boolean bSoftwareInput = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "software-input"), true);

				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
				if (!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

				v = getItemLayout(objItem, parent, R.layout.editviewitems, sProp);
				if ("top".equals(objItem.FieldPropertyValue(sProp, "label-position")))
					v.setOrientation(LinearLayout.VERTICAL);

				// Uses the text-box style cached by the item when present instead of reading CSS
				// again on each refresh; the cast needs that cache to hold a XoneCSSTextBox for
				// this name.
				XoneCSSTextBox cssObj = (XoneCSSTextBox) mItems.getItem(sProp);
				if (cssObj == null)
					cssObj = new XoneCSSTextBox(objItem, prop, 1);

				TextView label = (TextView) Utils.getViewFirstID(v, R.id.editlabel);
				XoneCSS.applyFormatToLabel(label, cssObj, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());
				EditText txt = (EditText) Utils.getViewFirstID(v, R.id.edittext);
				txt.setSelectAllOnFocus(true);
				if (nLabelWidth.equals(0)) {
					label.setVisibility(View.GONE);
					int lmargin = v.getPaddingLeft();
					if (lmargin == 0)
						v.setPadding(Utils.convertFromDIPtoPixel(getContext(), 3), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
				} else {
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
					String slabelLines = objItem.FieldPropertyValue(sProp, "label-lines");
					if (!TextUtils.isEmpty(slabelLines)) {
						label.setMinLines(NumberUtils.SafeToInt(slabelLines, 1));
					}
				}

				// "THTML" values are shown as rendered HTML rather than raw markup.
				if (sType.equals("THTML")) {
					String sValue = objItem.GetRawStringField(sProp);

					txt.setText(Html.fromHtml(sValue));
					txt.setGravity(Gravity.LEFT);
				} else {
					String sValue;
					if (sType.startsWith("N")) {
						if (!"N".equals(sType)) {
							try {
								sType = sType.substring(1);
								Integer nDecimal = Integer.valueOf(sType);
								DecimalFormat frt = (DecimalFormat) DecimalFormat.getInstance();
								frt.setMinimumFractionDigits(nDecimal);
								frt.setMaximumFractionDigits(nDecimal);
								sValue = frt.format(objItem.get(sProp));
							} catch (Exception e) {
								sValue = objItem.GetRawStringField(sProp);
							}
							txt.setText(sValue);
						} else {
							sValue = objItem.GetRawStringField(sProp);
							txt.setText(sValue);
						}

						txt.setGravity(Gravity.RIGHT);
					} else {
						sValue = objItem.GetRawStringField(sProp);
						txt.setText(sValue);
						txt.setGravity(Gravity.LEFT);
					}
				}

				txt.setTag(sProp);
				// The length limit applies only with fixed-text, and uses size, which defaults to
				// fieldsize, which defaults to PROP_DEFAULT_FIELDSIZE.
				if (bFixedText) {
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter(nSize);
					txt.setFilters(FilterArray);
				}
				txt.setEnabled(!bDisableEdit);

				// software-input set to false swaps in the
				// EditTextOnTouchListenerDisableSoftwareInput listener in place of this class's
				// onTouch.
				if (!bDisableEdit) {
					txt.setClickable(true);
					txt.setFocusable(true);
					txt.setFocusableInTouchMode(true);
					txt.setOnFocusChangeListener(this);
					if (bSoftwareInput)
						txt.setOnTouchListener(this);
					else
						txt.setOnTouchListener(new EditTextOnTouchListenerDisableSoftwareInput());
				} else
					txt.setFocusable(false);

				// Unlike the other builders, this one passes the item's evaluated attributes to
				// the text-box styling.
				XoneCSS.applyFormatToTextBox(getContext(), txt, cssObj, mItems.getEvaluatedAttrs(), false, false, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());

				if (bDisableVisible)
					v.setVisibility(View.GONE);
				else {
					v.setVisibility(View.VISIBLE);
					int nWidth = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(sProp, "width"), xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
					int nHeight = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(sProp, "height"), xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);
					if (nHeight < 0)
						nHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

					// Horizontal rows split the width by labelwidth to fieldsize: a width of 300
					// with label 10 and field 20 gives a text of 200 and a label of 100. A
					// fieldsize of 0 hides the text and gives the label the whole width.
					if ((nWidth > 0) || (nHeight > 0)) {

						LinearLayout.LayoutParams lytxt = (LinearLayout.LayoutParams) txt.getLayoutParams();
						LinearLayout.LayoutParams lylabel = (LinearLayout.LayoutParams) label.getLayoutParams();

						if (nLabelWidth.intValue() == 0) {
							lytxt.width = nWidth;
							lytxt.height = nHeight;
							txt.setLayoutParams(lytxt);
						} else if (nFieldSize.intValue() == 0) {
							txt.setVisibility(View.GONE);
							lylabel.width = nWidth;
							lylabel.height = nHeight;
							label.setLayoutParams(lylabel);
						} else {
							if (v.getOrientation() == LinearLayout.HORIZONTAL) {
								int nTotal = nLabelWidth.intValue() + nFieldSize.intValue();
								lytxt.width = (nWidth * nFieldSize.intValue()) / nTotal;
								lytxt.height = nHeight;
								txt.setLayoutParams(lytxt);

								lylabel.width = (nWidth * nLabelWidth.intValue()) / nTotal;
								lylabel.height = nHeight;
								label.setLayoutParams(lylabel);
							} else {
								// With the label on top, both take the full width, and each gets
								// half of a fixed height.
								lytxt.width = nWidth;
								if (nHeight > 0)
									lytxt.height = nHeight / 2;
								txt.setLayoutParams(lytxt);

								lylabel.width = nWidth;
								if (nHeight > 0)
									lylabel.height = nHeight / 2;
								label.setLayoutParams(lylabel);
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Builds a video preview button: a play icon that opens the player when the resolved file
	 * exists, otherwise a no-video icon with no click action. Record and clear buttons show only
	 * when editable. Errors are shown as a message rather than just logged.
	 */
	@SuppressWarnings("deprecation")
	private View setVideoItem(ViewGroup parent, IXoneObject objItem, PropData prop, Boolean bDisableEdit) {
		RelativeLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				String sType = objItem.FieldPropertyValue(sProp, "type");
				Boolean bReadOnly = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "readonly"), true);
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
				if (!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

				v = getItemLayout2(parent, R.layout.editvideotemplate, sProp);

				TextView label = (TextView) v.findViewById(R.id.editphototext);
				if (nLabelWidth.equals(0))
					label.setVisibility(View.GONE);
				else {
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}

				ImageButton img = (ImageButton) v.findViewById(R.id.editvideoimg);
				Drawable dr = null;

				String sVideoPath = FrameworkUtils.getAbsolutePath(getContext(), xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), objItem, sProp, objItem.FieldPropertyValue(sProp, "path"));

				// The listener is removed first so that a refreshed preview whose file has gone no
				// longer opens the player.
				img.setOnClickListener(null);
				if (TextUtils.isEmpty(sVideoPath))
					dr = getResources().getDrawable(R.drawable.no_video);
				else {
					File f = new File(sVideoPath);
					if (f.exists() && f.isFile()) {
						dr = getResources().getDrawable(R.drawable.play_video);
						img.setOnClickListener(this);
					} else
						dr = getResources().getDrawable(R.drawable.no_video);
				}

				img.setTag(sProp);
				img.setImageDrawable(dr);
				ViewGroup.LayoutParams ly = img.getLayoutParams();
				if ((ly.height != LayoutParams.WRAP_CONTENT) || (ly.width != LayoutParams.WRAP_CONTENT)) {
					ly.height = LayoutParams.WRAP_CONTENT;
					ly.width = LayoutParams.WRAP_CONTENT;
					img.setLayoutParams(ly);
				}

				ImageButton bt = (ImageButton) v.findViewById(R.id.editphotoshut);
				if (bt != null) {
					// The signature icon is set only while the button has no tag, meaning before
					// its first build tagged it.
					if (StringUtils.StringsAreEqual(sType, "IMG") && !bReadOnly && bt.getTag() == null)
						bt.setBackgroundDrawable(getResources().getDrawable(R.drawable.signbutton));
					else if (StringUtils.StringsAreEqual(sType, "VD"))
						bt.setBackgroundDrawable(getResources().getDrawable(R.drawable.videocamera));
					bt.setTag(sProp);
					bt.setOnClickListener(this);
					if (bDisableEdit)
						bt.setVisibility(View.GONE);
					else
						bt.setVisibility(View.VISIBLE);
				}

				bt = (ImageButton) v.findViewById(R.id.editphotoclear);
				if (bt != null) {
					bt.setTag(sProp);
					bt.setOnClickListener(this);
					bt.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_60));
					if (bDisableEdit)
						bt.setVisibility(View.GONE);
					else
						bt.setVisibility(View.VISIBLE);
				}

				if (bDisableVisible)
					v.setVisibility(View.GONE);
				else
					v.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(mHandler, -1, "Video Error", ex.getMessage());
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Builds an image field with a picture scaled to a box, plus capture and clear buttons when
	 * editable. The box defaults to the display width less 10 and half the usable screen height.
	 */
	@SuppressWarnings("deprecation")
	private View setPhotoItem(ViewGroup parent, IXoneObject objItem, PropData prop, Boolean bDisableEdit) {
		RelativeLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				String sType = objItem.FieldPropertyValue(sProp, "type");
				Boolean bReadOnly = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "readonly"), true);
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
				if (!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

				v = getItemLayout2(parent, R.layout.editphototemplate, sProp);

				TextView label = (TextView) v.findViewById(R.id.editphototext);
				if (nLabelWidth.equals(0))
					label.setVisibility(View.GONE);
				else {
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}

				ImageView img = (ImageView) v.findViewById(R.id.editphotoimg);
				int displaywidth = getResources().getDisplayMetrics().widthPixels;

				// Usable height is the screen height less the status bar, which requires the
				// context to be an EditView.
				int nMaxHeight = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(((EditView) getContext()).getWindow());
				int nWidth = Utils.getDimensionFromString(objItem.FieldPropertyValue(sProp, "width"), displaywidth - 10);
				int nHeight = Utils.getDimensionFromString(objItem.FieldPropertyValue(sProp, "height"), nMaxHeight);
				if (nWidth < 0)
					nWidth = displaywidth - 10;

				if (nHeight < 0)
					nHeight = (int) (nMaxHeight * 50 * 0.01f);

				String sImgPath = FrameworkUtils.getAbsolutePath(getContext(), xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), objItem, sProp, objItem.FieldPropertyValue(sProp, "path"));

				// Read-only fields fall back to the no_picture drawable; editable ones get no
				// placeholder, so the image is hidden until something is stored.
				Drawable dr = xoneApp.get().loadExternalFixedDrawableFile(getContext(), sImgPath, (bReadOnly ? R.drawable.no_picture : 0), nWidth, 0);
				// Because width starts equal to nWidth, fheight starts as nHeight, so drawables
				// that are not bitmaps fill the whole box.
				int width = nWidth, height = nHeight, fheight = (height * nWidth) / width;
				if (dr != null) {
					img.setImageDrawable(dr);
					if (dr instanceof BitmapDrawable) {
						width = ((BitmapDrawable) dr).getBitmap().getWidth();
						if (width == 0)
							width = nWidth;

						height = ((BitmapDrawable) dr).getBitmap().getHeight();
						if (height == 0)
							height = nHeight;

						// A bitmap narrower than the box keeps the box height and scales its
						// width: 500×400 into a 900 height gives 1125×900. A wider one fits the
						// width: 2000×1000 into 1070 gives 1070×535.
						if (width < nWidth) {
							fheight = nHeight;
							width = (width * fheight) / height;
						} else {
							fheight = (height * nWidth) / width;
							width = nWidth;
						}
					}

					RelativeLayout.LayoutParams ly = new RelativeLayout.LayoutParams(width, fheight);
					ly.addRule(RelativeLayout.CENTER_IN_PARENT);
					img.setLayoutParams(ly);
					img.setVisibility(View.VISIBLE);
				} else
					img.setVisibility(View.GONE);

				// The outer layout always takes the full box size, whatever size the picture got.
				ViewGroup.LayoutParams lyFrame = new FrameLayout.LayoutParams(nWidth, nHeight);
				v.setLayoutParams(lyFrame);

				ImageButton bt = (ImageButton) v.findViewById(R.id.editphotoshut);
				if (bt != null) {
					if (StringUtils.StringsAreEqual(sType, "IMG") && !bReadOnly && bt.getTag() == null)
						bt.setBackgroundDrawable(getResources().getDrawable(R.drawable.signbutton));
					else if (StringUtils.StringsAreEqual(sType, "VD"))
						bt.setBackgroundDrawable(getResources().getDrawable(R.drawable.videocamera));
					bt.setTag(sProp);
					bt.setOnClickListener(this);
					if (bDisableEdit)
						bt.setVisibility(View.GONE);
					else
						bt.setVisibility(View.VISIBLE);
				}

				bt = (ImageButton) v.findViewById(R.id.editphotoclear);
				if (bt != null) {
					bt.setTag(sProp);
					bt.setOnClickListener(this);
					bt.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_60));
					if (bDisableEdit)
						bt.setVisibility(View.GONE);
					else
						bt.setVisibility(View.VISIBLE);

				}

				if (bDisableVisible)
					v.setVisibility(View.GONE);
				else
					v.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Sizes a web view's frame. The width defaults to the display width less 50. Without a usable
	 * height, the height is displaywidth×240/width, so 1080×240/1030 gives 251.
	 */
	private void resizeLayout(LinearLayout frame, String sWidth, String sHeight) {
		try {
			int width, height, fheight;
			int nMaxHeight = this.nMaxHeight;
			int displaywidth = getResources().getDisplayMetrics().widthPixels;
			width = Utils.getDimensionFromString(sWidth, displaywidth);
			if (width < 0)
				width = displaywidth - 50;
			height = Utils.getDimensionFromString(sHeight, nMaxHeight - 5);
			if (height < 0)
				fheight = (displaywidth * 240) / width;
			else
				fheight = height;

			ViewGroup.LayoutParams ly = frame.getLayoutParams();
			ly.width = width;
			ly.height = fheight;
			frame.setLayoutParams(ly);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runnable that sets a progress bar's value; setWebViewItem posts it through mHandler as the
	 * page loads.
	 */
	public class updateProgress implements Runnable {
		private final int _progress;
		private final ProgressBar _pg;

		public updateProgress(ProgressBar pg, int progress) {
			this._progress = progress;
			this._pg = pg;
		}

		@Override
		public void run() {
			try {
				this._pg.setProgress(_progress);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * A single WebView is created each time the cell is built and reused until the next build.
	 * Later calls only load the field's URL
	 * again, and the layout resize applies only when the WebView is created.
	 */
	@SuppressWarnings("deprecation")
	private View setWebViewItem(ViewGroup parent, IXoneObject objItem, PropData prop) {
		// The "width" and "height" defaults of "90%" and "50%" are passed to resizeLayout only
		// when the WebView is created.
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
				v = getItemLayout(objItem, parent, sProp);
				if (bDisableVisible)
					v.setVisibility(View.GONE);
				else {
					v.setVisibility(View.VISIBLE);
					// The progress bar and frame come from the web template; the frame is tagged
					// with the property name.
					final ProgressBar pg = (ProgressBar) v.findViewById(R.id.webviewprogress);
					LinearLayout imgly = (LinearLayout) v.findViewById(R.id.editwebviewframe);
					imgly.setTag(sProp);
					try {
						final String width = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "width"), "90%");
						final String height = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "height"), "50%");

						String sValue = objItem.GetRawStringField(sProp);
						if (vWebView == null) {
							vWebView = new WebView(getContext());

							WebSettings wset = vWebView.getSettings();
							wset.setBuiltInZoomControls(true);
							wset.setJavaScriptEnabled(true);
							wset.setJavaScriptCanOpenWindowsAutomatically(true);

							wset.setUseWideViewPort(true);
							wset.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
							wset.setLoadWithOverviewMode(true);
							vWebView.setInitialScale(1);
							wset.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

							// Links load in the same WebView and show the progress bar instead of
							// leaving the app.
							vWebView.setWebViewClient(new WebViewClient() {
								@Override
								public boolean shouldOverrideUrlLoading(WebView view, String url) {
									mHandler.post(new Runnable() {
										public void run() {
											pg.setVisibility(View.VISIBLE);
										}
									});
									view.loadUrl(url);
									return true;
								}

								@Override
								public void onPageFinished(WebView view, String url) {
									super.onPageFinished(view, url);
									// When a page finishes at one fixed address, the view jumps
									// back to the first history entry: goBackOrForward with minus
									// the current index, so index 3 moves by -3.
									if (!TextUtils.isEmpty(url))
										if (TextUtils.equals(url, "https://mobile.twitter.com/"))
											view.goBackOrForward(view.copyBackForwardList().getCurrentIndex() * -1);
								}

							});

							vWebView.setWebChromeClient(new WebChromeClient() {
								public void onProgressChanged(WebView view, int progress) {
									// At 100 the bar is updated, hidden 50 ms later, and the page
									// scrolled to the top; other values only update the bar.
									if (progress == 100) {
										mHandler.post(new updateProgress(pg, progress));
										mHandler.postDelayed(new Runnable() {
											public void run() {
												pg.setVisibility(View.GONE);
											}
										}, 50);
										vWebView.scrollTo(0, 0);
									} else
										mHandler.post(new updateProgress(pg, progress));
								}
							});

							vWebView.requestFocus(View.FOCUS_DOWN);
							// Requests focus on touch down or up so that inputs inside the page
							// can receive keys; returning false lets the WebView handle the touch
							// normally.
							vWebView.setOnTouchListener(new OnTouchListener() {
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									switch (event.getAction()) {
									case MotionEvent.ACTION_DOWN:
									case MotionEvent.ACTION_UP:
										if (!v.hasFocus()) {
											v.requestFocus();
										}
										break;
									}
									return false;
								}
							});

							// The frame is resized and filled only when the WebView is created;
							// later builds keep the existing layout.
							resizeLayout(imgly, width, height);
							imgly.removeAllViews();
							LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

							imgly.addView(vWebView, ly);
						}

						// Every build reloads the URL held in the field, so a refresh picks up a
						// changed value.
						vWebView.loadUrl(Uri.parse(sValue).toString());

					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Loads an image file scaled to the given width, which defaults to the display width, into
	 * img, with no_picture as the fallback. It fades the image in over 300 ms when asked. The
	 * minimum size follows the bitmap so that the frame does not collapse. It returns false when
	 * nothing could be loaded.
	 */
	private boolean loadImagePicture(String sWidth, String sImgPath, ImageView img, boolean bDoAnimation) {

		boolean bResult = false;
		try {
			int displaywidth = getResources().getDisplayMetrics().widthPixels;
			int width = Utils.getDimensionFromString(sWidth, displaywidth);
			if (width < 0)
				width = displaywidth;

			Drawable dr = xoneApp.get().loadExternalFixedDrawableFile(getContext(), sImgPath, R.drawable.no_picture, width, 0);
			if (dr != null) {
				if (bDoAnimation) {
					AlphaAnimation anim = new AlphaAnimation(0f, 1f);
					anim.setDuration(300);
					img.setAnimation(anim);
				}

				img.setImageDrawable(dr);
				if (dr instanceof BitmapDrawable)
					img.setMinimumHeight(((BitmapDrawable) dr).getBitmap().getHeight());

				if (dr instanceof BitmapDrawable)
					img.setMinimumWidth(((BitmapDrawable) dr).getBitmap().getWidth());

				bResult = true;
			} else
				bResult = false;
		} catch (Exception ex) {
			ex.printStackTrace();
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Shows the field's image from the local file when it exists, reusing the frame's ImageView or
	 * creating one (only a new one fades in). Otherwise it starts LoadImageAsyncTask with the
	 * "cache/media" folder.
	 */
	@SuppressLint("NewApi")
	private void drawImagePicture(IXoneObject objItem, String sProp, LinearLayout imgly, String _width) throws Exception {
		boolean bDrawpicture = false;
		if (objItem != null) {
			File file = new File(FrameworkUtils.getAbsolutePath(getContext(), xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), objItem, sProp, objItem.FieldPropertyValue(sProp, "path")));
			if (file.exists() && file.isFile()) {
				Boolean bIsNew = imgly.getChildCount() == 0;
				ImageView img;
				if (bIsNew) {
					img = new ImageView(getContext());
					imgly.removeAllViews();
					imgly.addView(img, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				} else {
					img = (ImageView) imgly.getChildAt(0);
				}

				bDrawpicture = loadImagePicture(_width, file.getAbsolutePath(), img, bIsNew);
			}
		}

		if (bDrawpicture)
			return;

		int displaywidth = getResources().getDisplayMetrics().widthPixels;

		LoadImageAsyncTask imageTask = new LoadImageAsyncTask(getContext(), xoneApp.get(), objItem, sProp, imgly, "cache/media", displaywidth, nMaxHeight, displaywidth, nMaxHeight);
		// On Honeycomb and later, the serial executor makes these loads run one at a time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			imageTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[0]);
		else
			imageTask.execute(new Boolean[] { true });
	}

	/**
	 * Builds a read-only picture with an optional label. The picture frame is tagged by property,
	 * and clicking it opens the slide view only when "slide-view" is true.
	 */
	private View setImgItem(ViewGroup parent, IXoneObject objItem, PropData prop) {
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));

				v = getItemLayout(objItem, parent, R.layout.editimgtemplate, sProp);
				TextView label = (TextView) v.getChildAt(0);
				if (nLabelWidth.equals(0))
					label.setVisibility(View.GONE);
				else {
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}

				if (bDisableVisible)
					v.setVisibility(View.GONE);
				else {
					String _width = XoneCSS.getStringValueFromMultiplesValues(objItem.FieldPropertyValue(sProp, "width"), "90%");
					v.setVisibility(View.VISIBLE);
					LinearLayout imgly = (LinearLayout) v.getChildAt(1);
					imgly.setTag(sProp);
					drawImagePicture(objItem, sProp, imgly, _width);
					if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "slide-view"), false)) {
						imgly.setClickable(true);
						imgly.setOnClickListener(this);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else
			v = null;

		return v;
	}

	/**
	 * Builds a button sized by "width" and "height"; the text shows only when labelwidth is above
	 * 0. An "img" field gives an image background, otherwise the default button background with
	 * the "forecolor" text color.
	 */
	@SuppressWarnings("deprecation")
	private View setButtonItem(ViewGroup parent, IXoneObject objItem, PropData prop, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				String sLabel = objItem.PropertyTitle(sProp);
				// Defaults to -1, unlike the other builders, so an unset labelwidth means neither
				// a sized width nor a text.
				Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), -1);
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
				if (!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

				v = getItemLayout(objItem, parent, R.layout.editbuttontemplate, sProp);
				int nWidth = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(sProp, "width"), xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
				int nHeight = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(sProp, "height"), xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);

				Button bt = (Button) v.getChildAt(0);
				ViewGroup.LayoutParams ly = bt.getLayoutParams();

				Rect mCharRect = Utils.getTextSize("M", Paint.Align.LEFT, bt.getTextSize(), bt.getTypeface());
				// Without a usable width, labelwidth counts "M" characters: 8 characters with a
				// 12-pixel "M" give 8×(12+2)=112 pixels.
				if (nWidth >= 0)
					ly.width = nWidth;
				else if (nLabelWidth.intValue() >= 0)
					ly.width = nLabelWidth.intValue() * (mCharRect.width() + 2);

				if (nHeight >= 0)
					ly.height = nHeight;

				if (bDisableVisible) {
					if (bt.getVisibility() != View.GONE)
						bt.setVisibility(View.GONE);
				} else {
					if (bt.getVisibility() != View.VISIBLE)
						bt.setVisibility(View.VISIBLE);
				}

				String sImagen = objItem.FieldPropertyValue(sProp, "img");
				if (!TextUtils.isEmpty(sImagen)) {

					Drawable dr = xoneApp.get().loadExternalFixedDrawableFile(getContext(), XoneFileManager.getLocaleFileName(getContext(), Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), sImagen, false, Utils.RESOURCES_PATH), xoneApp.get().useTranslation()), 0, ly.width, ly.height);
					if (dr != null) {
						bt.setBackgroundDrawable(dr);
					}
				} else {
					bt.setClickable(true);
					bt.setBackgroundResource(R.drawable.buttontemplate);

					String sForeColor = objItem.FieldPropertyValue(sProp, "forecolor");
					int nForecolor = Color.BLACK;
					// An unparsable forecolor is ignored and black is kept.
					if (!TextUtils.isEmpty(sForeColor)) {
						try {
							nForecolor = Color.parseColor(sForeColor);
						} catch (Exception e) {
						}
					}

					bt.setTextColor(nForecolor);
					bt.setText(sLabel);
				}

				// This setting comes last, so an unset labelwidth clears the text set just above.
				if (nLabelWidth.intValue() > 0)
					bt.setText(sLabel);
				else
					bt.setText(null);

				bt.setPadding(0, 0, 0, 0);
				bt.setEnabled(!bDisableEdit);
				bt.setTag(sProp);
				bt.setOnClickListener(this);
				bt.setLayoutParams(ly);
				// Inside padding is reset to zero only when both dimensions are fixed.
				if ((nWidth > 0) && (nHeight > 0))
					PropertyFactory.setInsidePadding(xoneApp.get(), getContext(), bt, "0", "0", "0", "0", nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Builds a static label from the property title, sized by "width" and "height" when either is
	 * positive.
	 */
	private View setLabelItem(ViewGroup parent, IXoneObject objItem, PropData prop) {
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));

				v = getItemLayout(objItem, parent, R.layout.editlabeltemplate, sProp);
				XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);

				TextView label = (TextView) v.getChildAt(0);
				XoneCSS.applyFormatToLabel(label, cssObj, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());
				if (nLabelWidth.equals(0))
					label.setVisibility(View.GONE);
				else {
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}

				if (bDisableVisible)
					v.setVisibility(View.GONE);
				else {
					v.setVisibility(View.VISIBLE);
					int nWidth = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(sProp, "width"), xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
					int nHeight = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(sProp, "height"), xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);
					if (nHeight < 0)
						nHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

					if ((nWidth > 0) || (nHeight > 0)) {
						LinearLayout.LayoutParams lylabel = (LinearLayout.LayoutParams) label.getLayoutParams();
						lylabel.width = nWidth;
						lylabel.height = nHeight;
						label.setLayoutParams(lylabel);
					}

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Builds date and time displays with picker buttons. Types starting "D" show a date, "DT" also
	 * a time, and a "T" type with mask "Hh#:#Mm" shows only the time. The value may be a Date, a
	 * GregorianCalendar or a string.
	 */
	private View setDateItem(ViewGroup parent, IXoneObject objItem, PropData prop, Boolean bDisableEdit) {
		LinearLayout v = null;
		if (objItem != null && prop != null) {
			try {
				String sProp = prop.getPropName();
				String sType = objItem.FieldPropertyValue(sProp, "type");
				Boolean bOnlyTime = (sType.startsWith("T") && StringUtils.StringsAreEqual("Hh#:#Mm", objItem.FieldPropertyValue(sProp, "mask")));

				String sLabel = objItem.PropertyTitle(sProp);
				Integer nLabelWidth = Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "labelwidth"), Utils.PROP_DEFAULT_LABELWIDTH);
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(sProp, "disablevisible"));
				if (!bDisableEdit)
					bDisableEdit = ControlsUtils.getDisableEdit(objItem, sProp);

				java.text.DateFormat dt;
				StringBuilder sDate = null;
				StringBuilder sTime = null;
				Object value = objItem.get(sProp);
				if (value != null) {
					if (value instanceof java.util.Date) {
						if (bOnlyTime) {
							sDate = null;
							dt = android.text.format.DateFormat.getTimeFormat(getContext());
							sTime = new StringBuilder(dt.format((java.util.Date) value));
						} else if (sType.equals("DT")) {
							sDate = new StringBuilder(Utils.getDateFormatLocale(getContext(), (java.util.Date) value));
							dt = android.text.format.DateFormat.getTimeFormat(getContext());
							sTime = new StringBuilder(dt.format((java.util.Date) value));
						} else
							sDate = new StringBuilder(Utils.getDateFormatLocale(getContext(), (java.util.Date) value));
					} else if (value instanceof java.util.GregorianCalendar) {
						if (bOnlyTime) {
							sDate = null;
							dt = android.text.format.DateFormat.getTimeFormat(getContext());
							sTime = new StringBuilder(dt.format(((java.util.GregorianCalendar) value).getTime()));
						} else if (sType.equals("DT")) {
							sDate = new StringBuilder(Utils.getDateFormatLocale(getContext(), (java.util.GregorianCalendar) value));

							dt = android.text.format.DateFormat.getTimeFormat(getContext());
							sTime = new StringBuilder(dt.format(((java.util.GregorianCalendar) value).getTime()));
						} else
							sDate = new StringBuilder(Utils.getDateFormatLocale(getContext(), (java.util.Calendar) value));
					} else {
						// Strings are parsed with a pattern chosen from the string itself. A parse
						// failure leaves the display empty. Any type other than String makes the
						// cast throw, and the builder returns null.
						String sTmp = (String) value;
						if (sTmp.length() > 0) {
							try {
								if (bOnlyTime) {
									sDate = null;
									sTime = new StringBuilder(sTmp);
								} else {
									dt = new java.text.SimpleDateFormat(Utils.getCorrectFormatFromStringDate(sTmp));
									java.util.Date dtv = dt.parse(sTmp);

									if (sType.equals("DT")) {
										sDate = new StringBuilder(Utils.getDateFormatLocale(getContext(), dtv));
										dt = android.text.format.DateFormat.getTimeFormat(getContext());
										sTime = new StringBuilder(dt.format(dtv));
									} else
										sDate = new StringBuilder(Utils.getDateFormatLocale(getContext(), dtv));
								}
							} catch (Exception e) {
								e.printStackTrace();
								sDate = null;
							}
						}
					}
				}

				v = getItemLayout(objItem, parent, R.layout.editdatetemplate, sProp);
				XoneCSSTextBox cssObj = new XoneCSSTextBox(objItem, prop, 1);

				TextView label = (TextView) Utils.getViewFirstID(v, R.id.editdatelabel);
				int nTextFieldSize = cssObj.nTextFieldSize;

				// "DT" and "TT" shrink the date box by 8 to make room for the time box, which gets
				// size 5 and no label; the size is restored afterwards, so a size of 30 gives 22
				// for the date and 5 for the time.
				if (sType.equals("DT") || sType.equals("TT"))
					cssObj.nTextFieldSize -= (5 + 3);

				XoneCSS.applyFormatToLabel(label, cssObj, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());
				if (nLabelWidth.equals(0))
					label.setVisibility(View.GONE);
				else {
					label.setVisibility(View.VISIBLE);
					label.setText(sLabel);
				}

				TextView vText = (TextView) Utils.getViewFirstID(v, R.id.editdatetext);

				XoneCSS.applyFormatToTextBox(getContext(), vText, cssObj, !bDisableEdit, false, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());

				if (sDate == null)
					vText.setText(null);
				else
					vText.setText(sDate.toString());

				vText.setTag(sProp);
				vText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				if (bOnlyTime)
					vText.setVisibility(View.GONE);

				ImageView img = (ImageView) Utils.getViewFirstID(v, R.id.editdatebutton);
				img.setTag(sProp);
				if (!bDisableEdit) {
					img.setOnClickListener(this);
					img.setVisibility(View.VISIBLE);
				} else
					img.setVisibility(View.GONE);

				if (bOnlyTime)
					img.setVisibility(View.GONE);

				TextView txtTime = (TextView) Utils.getViewFirstID(v, R.id.edittimetext);
				ImageView imgTime = (ImageView) Utils.getViewFirstID(v, R.id.edittimebutton);

				txtTime.setTag(sProp);
				txtTime.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				imgTime.setTag(sProp);

				cssObj.nLabelWidth = 0;
				cssObj.nTextFieldSize = 5;
				XoneCSS.applyFormatToTextBox(getContext(), txtTime, cssObj, !bDisableEdit, false, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());

				// Date-only fields hide the time parts, and the date text takes a 0.75 weight of
				// the row.
				if (!sType.equals("DT") && !sType.equals("TT") && !bOnlyTime) {
					txtTime.setText(null);
					txtTime.setVisibility(View.GONE);
					imgTime.setVisibility(View.GONE);
					vText.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.75f));
				} else {
					if (sTime == null)
						txtTime.setText(null);
					else
						txtTime.setText(sTime.toString());

					vText.setGravity(Gravity.LEFT);

					txtTime.setVisibility(View.VISIBLE);
					if (!bDisableEdit) {
						imgTime.setOnClickListener(this);
						imgTime.setVisibility(View.VISIBLE);
					} else
						imgTime.setVisibility(View.GONE);
				}

				cssObj.nTextFieldSize = nTextFieldSize;
				// The date button defaults to 32dp square; "img-date" then supplies state images
				// at that size.
				int nWidthImg = Utils.convertFromDIPtoPixel(getContext(), NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "img-date-width"), 32));
				int nHeightImg = Utils.convertFromDIPtoPixel(getContext(), NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "img-date-height"), 32));

				ViewGroup.LayoutParams ly = img.getLayoutParams();
				if (ly != null) {
					ly.width = nWidthImg;
					ly.height = nHeightImg;
				} else
					ly = new LinearLayout.LayoutParams(nWidthImg, nHeightImg);
				img.setLayoutParams(ly);

				if (!StringUtils.IsEmptyString(objItem.FieldPropertyValue(sProp, "img-date")))
					PropertyFactory.createButtonStates(getContext(), objItem, sProp, "img-date", ly.width, ly.height, img, null, false, null);

				if (bDisableVisible)
					v.setVisibility(View.GONE);
				else {
					v.setVisibility(View.VISIBLE);
					int nWidth = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(sProp, "width"), xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
					int nHeight = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(sProp, "height"), xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);
					if (nHeight < 0)
						nHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

					if (nWidth < 0)
						nWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

					// The layout gets FrameLayout params when it has none yet, since it will go
					// into a FrameLayout wrapper.
					ViewGroup.LayoutParams lyv = v.getLayoutParams();
					if (lyv == null)
						v.setLayoutParams(new FrameLayout.LayoutParams(nWidth, nHeight));
					else {
						lyv.width = nWidth;
						lyv.height = nHeight;
						v.setLayoutParams(lyv);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			v = null;
		return v;
	}

	/**
	 * Web variant: inflates the web template and registers the layout as touch-exempt so that the
	 * page can scroll.
	 */
	private LinearLayout getItemLayout(IXoneObject objItem, ViewGroup parent, String sProp) throws Exception {
		return getItemLayout(objItem, parent, R.layout.editwebviewtemplate, sProp, "##ITEM##" + sProp, true);
	}

	/**
	 * Standard variant: layouts are not registered as touch-exempt.
	 */
	private LinearLayout getItemLayout(IXoneObject objItem, ViewGroup parent, int id, String sProp) throws Exception {
		return getItemLayout(objItem, parent, id, sProp, "##ITEM##" + sProp, false);
	}

	/**
	 * Reuses the layout tagged sTag within parent, so refreshes update the same views, or inflates
	 * and tags a new one. Padding from the field's margins is applied on every call.
	 */
	private LinearLayout getItemLayout(IXoneObject objItem, ViewGroup parent, int id, String sProp, String sTag, boolean addToContentList) throws Exception {
		LinearLayout v = (LinearLayout) parent.findViewWithTag(sTag);
		if (v == null) {
			v = (LinearLayout) View.inflate(getContext(), id, null);
			v.setTag(sTag);

			if (addToContentList) {
				if (lstContentsView == null)
					lstContentsView = new ArrayList<>();
				lstContentsView.add(v);
			}
		}

		applyPaddingToview(v, objItem, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
		return v;
	}

	/**
	 * Applies the field's lmargin, tmargin, rmargin and bmargin as padding on the control's own
	 * layout, resolved against the parent and screen size. An empty tmargin gives 2dp.
	 */
	private void applyPaddingToview(View v, IXoneObject objItem, String sProp, int parentWidth, int parentHeight, int _screenWidth, int _screenHeight) throws Exception {
		int nLeftMargin, nTopMargin, nRightMargin, nBottomMargin;
		String sTopMargin = objItem.FieldPropertyValue(sProp, "tmargin");
		nLeftMargin = Utils.getMarginFromString(getContext(), objItem.FieldPropertyValue(sProp, "lmargin"), xoneApp.get().getBaseWidth(), parentWidth, _screenWidth);
		nTopMargin = Utils.getMarginFromString(getContext(), sTopMargin, xoneApp.get().getBaseHeight(), parentHeight, _screenHeight);
		nRightMargin = Utils.getMarginFromString(getContext(), objItem.FieldPropertyValue(sProp, "rmargin"), xoneApp.get().getBaseWidth(), parentWidth, _screenWidth);
		nBottomMargin = Utils.getMarginFromString(getContext(), objItem.FieldPropertyValue(sProp, "bmargin"), xoneApp.get().getBaseHeight(), parentHeight, _screenHeight);

		if (TextUtils.isEmpty(sTopMargin))
			nTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, getContext().getResources().getDisplayMetrics());

		v.setPadding(nLeftMargin, nTopMargin, nRightMargin, nBottomMargin);
	}

	/**
	 * Reuses or inflates the frame layout tagged sTag. Its padding properties count in steps of
	 * 10dp, so lpadding 1.5 at 3× density is 1.5×30=45 pixels.
	 */
	private LinearLayout getFrameLayout(IXoneObject objItem, String sFrame, String sTag) throws Exception {
		LinearLayout v = (LinearLayout) Utils.getViewFirstTag(this, sTag);
		if (v == null) {
			v = (LinearLayout) View.inflate(getContext(), R.layout.editcustomframe, null);
			v.setTag(sTag);
		}

		Double lMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "lpadding"), 0.0);
		Double rMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "rpadding"), 0.0);
		Double tMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "tpadding"), 0.0);
		Double bMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "bpadding"), 0.0);
		v.setPadding((int) (Utils.convertFromDIPtoPixel(getContext(), 10) * lMargin), (int) (Utils.convertFromDIPtoPixel(getContext(), 10) * tMargin), (int) (Utils.convertFromDIPtoPixel(getContext(), 10) * rMargin), (int) (Utils.convertFromDIPtoPixel(getContext(), 10) * bMargin));
		return v;
	}

	/**
	 * RelativeLayout counterpart of getItemLayout for photo and video templates; it applies no
	 * margin padding.
	 */
	private RelativeLayout getItemLayout2(ViewGroup parent, int id, String sProp) {
		StringBuilder sTag = new StringBuilder("##ITEM##");
		sTag.append(sProp);
		RelativeLayout v = (RelativeLayout) parent.findViewWithTag(sTag.toString());
		if (v == null) {
			v = (RelativeLayout) View.inflate(getContext(), id, null);
			v.setTag(sTag.toString());
		}

		return v;
	}

	/**
	 * Picks the builder for one property from its "type" and wraps the control in a FrameLayout
	 * tagged "##FRAME##" plus the property name. On later calls, the existing wrapper and the
	 * builders' own tag lookups update the views in place. It returns the wrapper, or null on
	 * error.
	 */
	private View setPropItem(IXoneObject objItem, PropData prop, Boolean bDisableEdit) {
		View v;
		FrameLayout ly;
		if (objItem != null && prop != null) {
			try {
				StringBuilder sTag = new StringBuilder("##FRAME##");
				sTag.append(prop.getPropName());

				ly = (FrameLayout) this.findViewWithTag(sTag.toString());
				Boolean bNew = ly == null;
				if (bNew) {
					ly = new FrameLayout(getContext());
					ly.setPadding(Utils.convertFromDIPtoPixel(getContext(), 2), Utils.convertFromDIPtoPixel(getContext(), 1), Utils.convertFromDIPtoPixel(getContext(), 2), Utils.convertFromDIPtoPixel(getContext(), 1));
					ly.setTag(sTag.toString());
				}

				String sProp = prop.getPropName();
				String sType = objItem.FieldPropertyValue(sProp, "type");
				String sLinkedTo = objItem.FieldPropertyValue(sProp, "linkedto");
				String sLinkedField = objItem.FieldPropertyValue(sProp, "linkedfield");
				// Computed from the type as read, before an empty type defaults to "T".
				Boolean bOnlyTime = (sType.startsWith("T") && StringUtils.StringsAreEqual("Hh#:#Mm", objItem.FieldPropertyValue(sProp, "mask")));
				v = null;
				if (StringUtils.IsEmptyString(sType)) {
					sType = "T";
				}
				// "Z" picks its control by "viewmode"; any other value gives a standard content
				// list.
				if (sType.equals("Z")) {
					String sViewMode = objItem.FieldPropertyValue(sProp, "viewmode");
					if (StringUtils.StringsAreEqual("picturemap", sViewMode))
						v = setPictureMapItem(ly, objItem, prop, bDisableEdit);
					else if (StringUtils.StringsAreEqual("mapview", sViewMode))
						v = setMapViewItem(ly, objItem, prop, bDisableEdit);
					else if (StringUtils.StringsAreEqual("slideview", sViewMode))
						v = setSlideContentItem(ly, objItem, prop);
					else if (StringUtils.StringsAreEqual("expanview", sViewMode))
						v = setExpandableContentItem(ly, objItem, prop, bDisableEdit);
					else
						v = setContentItem(ly, (XoneDataObject) objItem, prop, bDisableEdit);
				} else if (sType.equals("IMG")) {
					// "readonly" defaults to true, so "IMG" fields show a picture unless
					// explicitly editable, in which case they get the capture control.
					Boolean bReadOnly = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "readonly"), true);
					if (bReadOnly)
						v = setImgItem(ly, objItem, prop);
					else
						v = setPhotoItem(ly, objItem, prop, bDisableEdit);
				} else if (sType.equals("WEB")) {
					v = setWebViewItem(ly, objItem, prop);
				} else if (!StringUtils.IsEmptyString(sLinkedTo) && !StringUtils.IsEmptyString(sLinkedField)) {
					if (!StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "showinline"), false) && !xoneApp.get().getCompatibilityMode())
						v = setMapCollItem(ly, objItem, prop, bDisableEdit);
					else
						v = setEditInlineItem(ly, objItem, prop, bDisableEdit);
				} else if (sType.startsWith("B"))
					v = setButtonItem(ly, objItem, prop, bDisableEdit);
				else if (sType.equals("VD"))
					v = setVideoItem(ly, objItem, prop, bDisableEdit);
				else if (sType.equals("PH"))
					v = setPhotoItem(ly, objItem, prop, bDisableEdit);
				else if (sType.equals("NC"))
					v = setCheckBoxItem(ly, objItem, prop, bDisableEdit);
				else if (sType.startsWith("N"))
					v = setEditItem(ly, objItem, prop, bDisableEdit);
				else if (sType.startsWith("D") || bOnlyTime)
					v = setDateItem(ly, objItem, prop, bDisableEdit);
				else if (sType.equals("TL"))
					v = setLabelItem(ly, objItem, prop);
				else if (sType.equals("AT"))
					v = setAttachItem(ly, objItem, prop, bDisableEdit);
				else if (sType.startsWith("T") || sType.startsWith("X"))
					v = setEditItem(ly, objItem, prop, bDisableEdit);

				// Only a new wrapper receives the control; on refresh the builders have already
				// updated the existing child.
				if (bNew && (v != null)) {
					ViewGroup.LayoutParams vly = v.getLayoutParams();
					if (vly == null)
						ly.addView(v, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					else
						ly.addView(v, vly);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		} else
			ly = null;
		return ly;
	}

	/**
	 * Returns null for an empty number; otherwise it prefixes "tel:", so "555123" becomes
	 * "tel:555123".
	 */
	private static String createTelUrl(String number) {
		if (TextUtils.isEmpty(number))
			return null;
		else
			return "tel:" + number;
	}

	/**
	 * Dials directly with ACTION_CALL, which Android allows only with the call-phone permission.
	 * The caller passes only non-empty numbers.
	 */
	private void createPhoneCall(String sPhone) {
		Intent mIntent = new Intent(Intent.ACTION_CALL, Uri.parse(createTelUrl(sPhone)));
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mParent.startActivity(mIntent);
	}

	/**
	 * Routes every click by the clicked view's id. Most branches first flush pending text through
	 * updateLastFoscusView, record the property and view, then open a dialog, an activity or a
	 * value update. Errors are shown as a message.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		try {
			View vtxt;
			String sProp;

			// Every click first marks this cell as the list's selected one, so that results
			// returning from dialogs reach this cell.
			vParentView.setIsViewSelected(this);
			int id = v.getId();
			if (id == R.id.editslidebutton) {
				XoneContentSlider slide = (XoneContentSlider) v.getParent().getParent();
				slide.changeView(getContext(), mParent.getResources().getDisplayMetrics().widthPixels);
			} else if (id == R.id.editundo) {
				vtxt = Utils.getViewFirstID(v, R.id.edittext);
				if (vtxt != null) {
					String sOldValue;
					sProp = (String) vtxt.getTag();
					if (StringUtils.IsEmptyString(sProp))
						return;
					// Undo prefers the object's saved old value and falls back to the current raw
					// value.
					if (mObjItem.getOldItem(sProp) != null)
						sOldValue = String.valueOf(mObjItem.getOldItem(sProp));
					else
						sOldValue = mObjItem.GetRawStringField(sProp);

					if (sOldValue != null) {
						((EditText) vtxt).setText(sOldValue);
						((EditText) vtxt).setSelection(sOldValue.length());
					} else
						((EditText) vtxt).setText(null);

					UpdateDataObjecValue(mObjItem, sProp, sOldValue);
					vtxt.requestFocus();
				}
			} else if (id == R.id.editdelete) {
				vtxt = Utils.getViewFirstID(v, R.id.edittext);
				if (vtxt != null) {
					sProp = (String) vtxt.getTag();
					if (StringUtils.IsEmptyString(sProp))
						return;
					((EditText) vtxt).setText(null);
					ImageButton btUndo = (ImageButton) Utils.getViewFirstID(v, R.id.editundo);
					btUndo.setBackgroundResource(R.drawable.undo_icon);

					// Delete hides itself and shows the undo button, then focuses the text and
					// requests the keyboard.
					v.setVisibility(View.GONE);
					btUndo.setVisibility(View.VISIBLE);
					btUndo.setClickable(true);
					vtxt.requestFocus();

					InputMethodManager mgr = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.showSoftInput(vtxt, InputMethodManager.SHOW_IMPLICIT);
				}
			} else if (id == R.id.edittimebutton) {
				if (updateLastFoscusView()) {
					vtxt = Utils.getViewFirstID(v, R.id.edittimetext);
					sProp = (String) vtxt.getTag();
					if (StringUtils.IsEmptyString(sProp))
						return;
					setPropSelected(sProp);
					setViewSelected(vtxt);
					// The scroll position is saved with the parent so that the list can return to
					// this cell after the dialog.
					setScrollSeleted(this.getScrollX(), this.getScrollY());
					mParent.showDialog(Utils.TIME_DIALOG_ID);
				}
			} else if (id == R.id.editdatebutton) {
				if (updateLastFoscusView()) {
					vtxt = Utils.getViewFirstID(v, R.id.editdatetext);
					sProp = (String) vtxt.getTag();
					if (StringUtils.IsEmptyString(sProp))
						return;

					setPropSelected(sProp);
					setViewSelected(vtxt);
					setScrollSeleted(this.getScrollX(), this.getScrollY());
					mParent.showDialog(Utils.DATE_DIALOG_ID);
				}
			} else if (id == R.id.editviewbutton) {
				if (updateLastFoscusView()) {
					sProp = (String) v.getTag();
					if (StringUtils.IsEmptyString(sProp))
						return;
					setPropSelected(sProp);
					setViewSelected(v);
					setScrollSeleted(this.getScrollX(), this.getScrollY());
					// The field's "method" decides the action; an empty method does nothing.
					String sMethod = mObjItem.FieldPropertyValue(sProp, "method");
					if (StringUtils.IsEmptyString(sMethod))
						return;
					sMethod = sMethod.trim();

					// Check start navigator
					if (sMethod.toLowerCase().startsWith("startnavigator")) {
						createMapView(mObjItem, sProp);
						// Check execute node
					} else if (sMethod.toLowerCase().startsWith("executenode")) {
						mParent.setresultCode(Utils.ACTIVITY_RESULT_CODE_DIRTY);
						int n = sMethod.indexOf("(");
						int n1 = sMethod.indexOf(")");
						// The "(" must come after index 10, past the word: "executenode(save)" has
						// "(" at 11 and ")" at 16, giving node "save". The node then runs on its
						// own thread.
						if ((n > 10) && (n < n1)) {
							String _NodeName = sMethod.substring(n + 1, n1);
							if (!StringUtils.IsEmptyString(_NodeName))
								new Thread(new EditViewExecuteNode(xoneApp.get(), mParent, mObjItem, mHandler, _NodeName)).start();
						}
					}
				}
			} else if (id == R.id.editphotoshut) {
				if (updateLastFoscusView()) {
					sProp = (String) v.getTag();
					setPropSelected(sProp);
					setViewSelected(null);
					String sType = mObjItem.FieldPropertyValue(sProp, "type");
					Boolean bReadOnly = StringUtils.ParseBoolValue(mObjItem.FieldPropertyValue(sProp, "readonly"), true);

					// Editable images open signature capture, video fields open the video camera,
					// and every other type opens the photo camera; each result returns to the
					// parent activity.
					if (StringUtils.StringsAreEqual(sType, "IMG") && !bReadOnly)
						loadSignIntent();
					else if (StringUtils.StringsAreEqual(sType, "VD"))
						loadVideoIntent();
					else
						loadPhotoIntent();
				}
			} else if (id == R.id.editphotoclear) {
				if (updateLastFoscusView()) {
					sProp = (String) v.getTag();
					setPropSelected(sProp);
					setViewSelected(null);
					if (!TextUtils.isEmpty(sProp)) {
						// Clearing stores null and forces a refresh so that the preview updates.
						UpdateDataObjecValue(mObjItem, sProp, new Object[] { null }, true);
					}
				}
			} else if (id == R.id.editvideoimg) {
				if (updateLastFoscusView()) {
					sProp = (String) v.getTag();
					setPropSelected(sProp);
					setViewSelected(null);
					if (!TextUtils.isEmpty(sProp)) {
						String sVideoPath = FrameworkUtils.getAbsolutePath(mParent, xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), mObjItem, sProp, mObjItem.FieldPropertyValue(sProp, "path"));
						Intent intent = new Intent(mParent, XoneVideoView.class);
						intent.setAction(Intent.ACTION_MAIN);
						intent.putExtra("path", sVideoPath);
						mParent.startActivity(intent);
					}
				}
			} else if (id == R.id.editattviewbutton) {
				if (updateLastFoscusView()) {
					vtxt = Utils.getViewFirstID(v, R.id.editatttext);
					if (vtxt != null) {
						sProp = (String) v.getTag();
						setPropSelected(sProp);
						setViewSelected(vtxt);
						if (!TextUtils.isEmpty(sProp))
							loadAttachmentIntent();
					}
				}
			} else if (id == R.id.editattcancel) {
				if (updateLastFoscusView()) {
					vtxt = Utils.getViewFirstID(v, R.id.editatttext);
					if (vtxt != null) {
						sProp = (String) v.getTag();
						setPropSelected(sProp);
						setViewSelected(vtxt);
						if (!TextUtils.isEmpty(sProp)) {
							// Stores null, clears the shown name and hides the cancel button.
							UpdateDataObjecValue(mObjItem, sProp, new Object[] { null });
							((TextView) vtxt).setText(null);
							ImageView imgcancel = (ImageView) Utils.getViewFirstID(vtxt, R.id.editattcancel);
							if (imgcancel != null)
								imgcancel.setVisibility(View.GONE);
						}
					}
				}
			} else if (id == R.id.editatttext) {
				if (updateLastFoscusView()) {
					vtxt = Utils.getViewFirstID(v, R.id.editatttext);
					if (vtxt != null) {
						sProp = (String) v.getTag();
						setPropSelected(sProp);
						setViewSelected(vtxt);
						if (!TextUtils.isEmpty(sProp))
							viewAttachIntent(sProp);
					}
				}
			} else if (id == R.id.editcombobutton) {
				if (updateLastFoscusView()) {
					sProp = (String) v.getTag();
					vtxt = Utils.getViewFirstID(v, R.id.editcombotext);
					if (vtxt != null) {
						setPropSelected(sProp);
						setViewSelected(vtxt);
						setScrollSeleted(this.getScrollX(), this.getScrollY());

						mParent.showDialog(Utils.EDITINLINE_DIALOG_ID);
					}
				}
			} else if (id == R.id.editmapcolldelete) {
				if (updateLastFoscusView()) {
					sProp = (String) v.getTag();
					EditText txt = (EditText) Utils.getViewFirstID(v, R.id.editmapcolltext);
					if (txt != null) {
						setPropSelected(sProp);
						setViewSelected(txt);
						setScrollSeleted(this.getScrollX(), this.getScrollY());
						String sLinkedField = mObjItem.FieldPropertyValue(sProp, "linkedfield");
						String sLinkedTo = mObjItem.FieldPropertyValue(sProp, "linkedto");

						if (StringUtils.IsEmptyString(sLinkedField) || StringUtils.IsEmptyString(sLinkedTo))
							return;

						String sMapCol = mObjItem.FieldPropertyValue(sLinkedTo, "mapcol");
						String sMapFld = mObjItem.FieldPropertyValue(sLinkedTo, "mapfld");
						if (StringUtils.IsEmptyString(sMapCol) || StringUtils.IsEmptyString(sMapFld))
							return;

						String sType = mObjItem.FieldPropertyValue(sLinkedTo, "type");
						if (TextUtils.isEmpty(sType))
							sType = "T";

						// Delete resets the linked field to 0 for numeric types and to an empty
						// string otherwise, with a forced refresh.
						if (sType.startsWith("N"))
							UpdateDataObjecValue(mObjItem, sLinkedTo, new Object[] { 0 }, true);
						else
							UpdateDataObjecValue(mObjItem, sLinkedTo, new String[] { "" }, true);
					}
				}
			} else if (id == R.id.editmapcollundo) {
				if (updateLastFoscusView()) {
					sProp = (String) v.getTag();
					EditText txt = (EditText) Utils.getViewFirstID(v, R.id.editmapcolltext);
					if (txt != null) {
						setPropSelected(sProp);
						setViewSelected(txt);
						setScrollSeleted(this.getScrollX(), this.getScrollY());
						String sLinkedField = mObjItem.FieldPropertyValue(sProp, "linkedfield");
						String sLinkedTo = mObjItem.FieldPropertyValue(sProp, "linkedto");

						if (StringUtils.IsEmptyString(sLinkedField) || StringUtils.IsEmptyString(sLinkedTo))
							return;

						String sMapCol = mObjItem.FieldPropertyValue(sLinkedTo, "mapcol");
						String sMapFld = mObjItem.FieldPropertyValue(sLinkedTo, "mapfld");
						if (StringUtils.IsEmptyString(sMapCol) || StringUtils.IsEmptyString(sMapFld))
							return;

						Object oOldValue;
						// Undo restores the linked field's saved old value, or its current value
						// when none was saved.
						if (mObjItem.getOldItem(sLinkedTo) != null)
							oOldValue = mObjItem.getOldItem(sLinkedTo);
						else
							oOldValue = mObjItem.get(sLinkedTo);

						UpdateDataObjecValue(mObjItem, sLinkedTo, new Object[] { oOldValue }, true);
					}
				}
			} else if (id == R.id.editmapcollbutton) {
				if (updateLastFoscusView()) {
					sProp = (String) v.getTag();
					EditText txt = (EditText) Utils.getViewFirstID(v, R.id.editmapcolltext);
					if (txt != null) {
						setPropSelected(sProp);
						setViewSelected(txt);
						setScrollSeleted(this.getScrollX(), this.getScrollY());
						String sLinkedField = mObjItem.FieldPropertyValue(sProp, "linkedfield");
						String sLinkedTo = mObjItem.FieldPropertyValue(sProp, "linkedto");

						if (StringUtils.IsEmptyString(sLinkedField) || StringUtils.IsEmptyString(sLinkedTo))
							return;

						String sMapCol = mObjItem.FieldPropertyValue(sLinkedTo, "mapcol");
						String sMapFld = mObjItem.FieldPropertyValue(sLinkedTo, "mapfld");
						String sFilter = mObjItem.FieldPropertyValue(sLinkedTo, "filter", false);
						if (StringUtils.IsEmptyString(sMapCol) || StringUtils.IsEmptyString(sMapFld))
							return;

						// A mapped collection that does not exist shows an error box and stops.
						XoneDataCollection mapcol = xoneApp.get().appData().GetCollection(sMapCol);
						if (mapcol == null) {
							xoneApp.get().ShowMessageBox(-1, "Error", "La colecci\u00ef\u00bf\u00bdn " + sMapCol + " no existe.", "##DEFAULT##", "##DEFAULT##", 1);
							return;
						}

						// "filter" falls back to "linkfilter". The filter is prepared once, and
						// again after the typed value is merged in.
						if (StringUtils.IsEmptyString(sFilter))
							sFilter = mObjItem.FieldPropertyValue(sLinkedTo, "linkfilter", false);

						if (!StringUtils.IsEmptyString(sFilter))
							sFilter = mObjItem.PrepareSqlString(sFilter);

						String sMask = mapcol.CollPropertyValue("nomenmask");

						Intent intent = new Intent(mParent, MapCollListExtended.class);
						intent.setAction(Intent.ACTION_MAIN);
						intent.putExtra("collname", sMapCol);

						if (!TextUtils.isEmpty(sMask))
							intent.putExtra("mask", sMask);

						String sMapTxtVal = Utils.getValueFromView(txt);
						// Typed text that differs from the stored value replaces "##VAL##" in the
						// filter; otherwise "##VAL##" is removed.
						if (!TextUtils.isEmpty(sFilter)) {
							if (!TextUtils.equals(mObjItem.GetRawStringField(sProp), sMapTxtVal) && !TextUtils.isEmpty(sMapTxtVal))
								sFilter = sFilter.replace("##VAL##", sMapTxtVal.replace("'", "''"));
							else
								sFilter = sFilter.replace("##VAL##", "");
						} else if (!TextUtils.equals(mObjItem.GetRawStringField(sProp), sMapTxtVal) && !TextUtils.isEmpty(sMapTxtVal)) {
							StringBuilder sFilterBuilder = new StringBuilder();
							sFilterBuilder.append(sLinkedField);
							sFilterBuilder.append(" like '%");
							// Quotes are doubled so the typed text stays inside the SQL literal
							sFilterBuilder.append(sMapTxtVal.replace("'", "''"));
							sFilterBuilder.append("%'");
							sFilter = sFilterBuilder.toString();
						} else
							sFilter = null;

						if (!TextUtils.isEmpty(sFilter))
							intent.putExtra("filter", mObjItem.PrepareSqlString(sFilter));

						intent.putExtra("mapfld", sMapFld);
						// The chosen row comes back to the parent as an ACTIVITY_MAPCOLL result,
						// which leads to doResultMapColl.
						mParent.startActivityForResult(intent, Utils.ACTIVITY_MAPCOLL);
					}
				}
			} else if (id == R.id.editextrabt || id == R.id.editmapcoltel || id == R.id.editcombotel) {
				if (updateLastFoscusView()) {
					if (id == R.id.editextrabt)
						vtxt = Utils.getViewFirstID(v, R.id.edittext);
					else if (id == R.id.editmapcoltel)
						vtxt = Utils.getViewFirstID(v, R.id.editmapcolltext);
					else if (id == R.id.editcombotel)
						vtxt = Utils.getViewFirstID(v, R.id.editcombotext);
					else vtxt = null;
					
					// Calls the number typed in the text next to the pressed phone button; an
					// empty text does nothing.
					String sPhoneNumber = Utils.getValueFromView(vtxt);
					if (!TextUtils.isEmpty(sPhoneNumber))
						createPhoneCall(sPhoneNumber);
				}
			} else if (id == R.id.mapviewbt) {
				if (updateLastFoscusView()) {
					sProp = (String) v.getTag();
					if (StringUtils.IsEmptyString(sProp))
						return;
					setPropSelected(sProp);
					setViewSelected(v);
					setScrollSeleted(this.getScrollX(), this.getScrollY());
					createMapView(mObjItem, sProp);
				}
			} else if (id == R.id.editimgframe) {
				if (updateLastFoscusView()) {
					sProp = (String) v.getTag();
					if (!StringUtils.IsEmptyString(sProp) && StringUtils.ParseBoolValue(mObjItem.FieldPropertyValue(sProp, "slide-view"), false)) {
						setPropSelected(sProp);
						setViewSelected(v);
						setScrollSeleted(this.getScrollX(), this.getScrollY());
						mParent.showDialog(Utils.SLIDEVIEW_DIALOG_ID);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ErrorsJobs.ErrorMessage(mHandler, "", ex, xoneApp.get().appData());
		}
	}

	/**
	 * Restyles text boxes on focus change and, for the main edit box, writes the value on losing
	 * focus when it changed. Nothing happens while the parent activity is refreshing.
	 */
	@Override
	public void onFocusChange(final View view, final boolean hasFocus) {
		if (mParent.getisRefreshing())
			return;
		try {
			String sProp;
			XoneCSSTextBox cssObj;
			final EditText theEditText;
			if (view.getId() == R.id.edittext) {
				theEditText = (EditText) view;
				sProp = (String) theEditText.getTag();
				cssObj = new XoneCSSTextBox(mObjItem, sProp, 1);
				if (hasFocus) {
					Utils.DebugLog("XoneFocus", "Has Focus: " + String.valueOf(view.hashCode()));
					setViewSelected(theEditText);
					setPropSelected(sProp);
					XoneCSS.applyFocusFormatToTextBox(mParent, theEditText, cssObj, true, true);
					// Seleccionar texto...
					Runnable _textSelectAll = new Runnable() {
						public void run() {
							theEditText.selectAll();
						}
					};
					// Select-all is posted so that it runs after the focus change completes.
					mHandler.post(_textSelectAll);
				} else {
					Utils.DebugLog("XoneFocus", "Lost Focus: " + String.valueOf(view.hashCode()));
					String sValue = theEditText.getText().toString();
					// A lone "." or "," would not parse as a number, so it is stored as "0".
					if (".".equals(sValue) || ",".equals(sValue))
						sValue = "0";

					XoneCSS.applyFocusFormatToTextBox(mParent, theEditText, cssObj, true, false);
					try {
						if (XoneCSS.hasValueChanged(mObjItem, cssObj, sValue)) {
							UpdateDataObjecValue(mObjItem, sProp, sValue);
						}
					} catch (Exception ex) {
						ErrorsJobs.ErrorMessage(mParent.handler, "", ex, xoneApp.get().appData());
					}
				}
			} else if (view.getId() == R.id.editmapcolltext) {
				theEditText = (EditText) view;
				sProp = (String) view.getTag();
				cssObj = new XoneCSSTextBox(mObjItem, sProp, 1);
				if (hasFocus) {
					setViewSelected(theEditText);
					setPropSelected(sProp);
					setScrollSeleted(this.getScrollX(), this.getScrollY());
					XoneCSS.applyFormatToTextBox(mParent, theEditText, cssObj, true, true, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());
				} else
					XoneCSS.applyFormatToTextBox(mParent, theEditText, cssObj, true, false, xoneApp.get().isEmsCompatibilityMode(), xoneApp.get().isScaleFontsize());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// Ignores toggles while the cell is rebuilt. A toggle while a script is running is undone.
		if (getisRefreshing())
			return;
		if (mParent.getisExeScript()) {
			bIsRefreshing = true;
			try {
				v.setChecked(!isChecked);
			} finally {
				bIsRefreshing = false;
			}
			return;
		}
		try {
			// The checkbox stays disabled until the write has been started, so rapid taps cannot
			// start overlapping updates.
			v.setEnabled(false);

			if (updateLastFoscusView()) {
				String sProp = (String) v.getTag();
				setPropSelected(sProp);
				setViewSelected(v);
				setScrollSeleted(this.getScrollX(), this.getScrollY());
				v.requestFocus();
				try {
					UpdateDataObjecValue(mObjItem, sProp, new Object[] { isChecked });
					// Gives the background update thread a short start before the checkbox is
					// enabled again.
					Thread.sleep(50);
					Thread.yield();
				} catch (Exception ex) {
					ErrorsJobs.ErrorMessage(mParent.handler, "", ex, xoneApp.get().appData());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			v.setEnabled(true);
		}
	}

	/**
	 * Read by onCheckedChanged to ignore toggles caused by building or undoing.
	 */
	private boolean getisRefreshing() {
		return bIsRefreshing;
	}

	/**
	 * Opens signature capture; its result returns to the parent as ACTIVITY_SIGN.
	 */
	private void loadSignIntent() {
		Intent intent = new Intent(mParent, XoneSign.class);
		intent.setAction(Intent.ACTION_MAIN);
		mParent.startActivityForResult(intent, Utils.ACTIVITY_SIGN);
	}

	/**
	 * Sends the camera to a new file named by the current time in milliseconds. The path is
	 * recorded with the parent first, so the result handler knows which file to read.
	 */
	private void loadPhotoIntent() {
		try {
			File fDest = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone" + "/tmpfolder/ph_" + String.format("%d.jpg", System.currentTimeMillis()));
			if (!fDest.getParentFile().exists())
				fDest.getParentFile().mkdirs();

			mParent.setPhotoPath(fDest.getAbsolutePath());
			Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			mIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fDest));
			mParent.startActivityForResult(mIntent, Utils.ACTIVITY_PHOTO_CAMERA);
		} catch (Exception ex) {
			ErrorsJobs.ErrorMessage(mHandler, 0, "Error", ex.getMessage());
		}
	}

	/**
	 * Opens the file browser; the chosen file returns to the parent as ACTIVITY_PICK_FILE.
	 */
	private void loadAttachmentIntent() {
		try {
			Intent mIntent = new Intent();
			mIntent.setClass(this.getContext().getApplicationContext(), XoneFileBrowser.class);
			mIntent.setAction(Intent.ACTION_MAIN);
			mParent.startActivityForResult(mIntent, Utils.ACTIVITY_PICK_FILE);
		} catch (Exception ex) {
			ErrorsJobs.ErrorMessage(mHandler, 0, "Error", ex.getMessage());
		}
	}

	/**
	 * Records a time-stamped ".3gp" path with the parent and opens the video camera; the result
	 * arrives as ACTIVITY_VIDEO_CAMERA.
	 */
	private void loadVideoIntent() {
		try {
			File fDest = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone" + "/tmpfolder/vd_" + String.format("%d.3gp", System.currentTimeMillis()));
			if (!fDest.getParentFile().exists())
				fDest.getParentFile().mkdirs();

			mParent.setPhotoPath(fDest.getAbsolutePath());
			Intent mIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			mParent.startActivityForResult(mIntent, Utils.ACTIVITY_VIDEO_CAMERA);
		} catch (Exception ex) {
			ErrorsJobs.ErrorMessage(mHandler, 0, "Error", ex.getMessage());
		}
	}

	/**
	 * Opens the stored attachment in an external viewer, with the MIME type guessed from the file
	 * extension. A missing file or empty value does nothing.
	 */
	private void viewAttachIntent(String sProp) {
		try {
			if (!TextUtils.isEmpty(sProp)) {
				String sValue = mObjItem.GetRawStringField(sProp);
				if (!TextUtils.isEmpty(sValue)) {
					File file = new File(xoneApp.get().getFilesPath(sValue));
					if (file.exists()) {
						String sExtension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
						String sMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension);

						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(file), sMime);
						mParent.startActivity(intent);
					}
				}
			}
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(mHandler, 0, "Error", e.getMessage());
		}
	}

	/**
	 * On touch release in either editable text type, shows the keyboard unless "show-softinput" is
	 * false, then posts select-all. It always returns false so the EditText still handles the
	 * touch.
	 */
	@Override
	public boolean onTouch(final View v, final MotionEvent mEvent) {
		int nId = v.getId();
		if ((nId == R.id.edittext) || (nId == R.id.editmapcolltext)) {
			switch (mEvent.getAction()) {
			case MotionEvent.ACTION_UP:
				String sProp = (String) v.getTag();
				boolean bShowInput = true;

				if (mObjItem != null)
					try {
						bShowInput = StringUtils.ParseBoolValue(mObjItem.FieldPropertyValue(sProp, "show-softinput"), true);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				InputMethodManager mgr = (InputMethodManager) mParent.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (bShowInput)
					mgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
				if (v instanceof EditText) {
					final EditText theEditText = (EditText) v;
					Runnable _textSelectAll = new Runnable() {
						@Override
						public void run() {
							theEditText.selectAll();
						}
					};
					mHandler.post(_textSelectAll);
				}
				break;
			default:
				break;
			}

			return false;
		}

		return false;
	}

	/**
	 * Stores the id chosen in the map-collection list into the linked field of the selected
	 * property. It uses an Integer unless the mapped collection sets "stringkey"; a non-numeric id
	 * then throws to the caller.
	 */
	public void doResultMapColl(String sID) throws Exception {
		String sProp = sPropSelected;
		String sLinkedField = mObjItem.FieldPropertyValue(sProp, "linkedfield");
		String sLinkedTo = mObjItem.FieldPropertyValue(sProp, "linkedto");
		if (StringUtils.IsEmptyString(sLinkedField) || StringUtils.IsEmptyString(sLinkedTo))
			return;
		String strMapCol = mObjItem.FieldPropertyValue(sLinkedTo, "mapcol");
		boolean bStringKey = StringUtils.ParseBoolValue(mObjItem.getOwnerCollection().getOwnerApp().GetCollection(strMapCol).CollPropertyValue("stringkey"), false);
		if (!bStringKey)
			UpdateDataObjecValue(mObjItem, sLinkedTo, new Object[] { Integer.valueOf(sID) });
		else
			UpdateDataObjecValue(mObjItem, sLinkedTo, new Object[] { sID });
	}

	@Override
	public void editCustomObject(IXoneObject objFireEvent) {
		// Delegates to the parent activity.
		mParent.editCustomObject(objFireEvent);
	}

	@Override
	public void setPropSelected(String value) {
		sPropSelected = value;
	}

	@Override
	public String getPropSelected() {
		return sPropSelected;
	}

	@Override
	public void setViewSelected(View value) {
		vViewSelected = value;
	}

	/**
	 * Writes the text of the selected main edit box into the object before another action runs, so
	 * typed text is not lost. It returns true unless writing fails, when the error message call
	 * decides the result.
	 */
	@Override
	public boolean updateLastFoscusView() {
		boolean bResult;
		try {
			if (vViewSelected != null && vViewSelected.getId() == R.id.edittext) {
				String sValue = ((EditText) vViewSelected).getText().toString();
				FrameworkUtils.setDataObjectValue(mParent, mObjItem, sPropSelected, sValue);
			}
			bResult = true;
		} catch (Exception ex) {
			bResult = ErrorsJobs.ErrorMessage(mParent.handler, -1, "Error", ex.getMessage());
		}
		return bResult;
	}

	@Override
	public void setScrollSeleted(int x, int y) {
		mParent.setScrollSeleted(x, y);
	}

	@Override
	public void createMapView(IXoneObject objItem, String propName) {
		mParent.createMapView((XoneDataObject) objItem, propName);
	}

	/**
	 * Writes a picked date and time to the selected property. When only one half is given, the
	 * other half is read from the text shown beside the selected view; time-only fields write just
	 * the time.
	 */
	public synchronized void setCurrentDateTimeValue(String sdate, String stime, Boolean bForceRefresh) {
		if (!TextUtils.isEmpty(sPropSelected)) {
			try {
				if (!TextUtils.isEmpty(sdate) && !TextUtils.isEmpty(stime))
					UpdateDataObjecValue(mObjItem, sPropSelected, new String[] { sdate, stime }, bForceRefresh);
				else {
					Boolean bOnlyTime = (mObjItem.FieldPropertyValue(sPropSelected, "type").startsWith("T") && StringUtils.StringsAreEqual("Hh#:#Mm", mObjItem.FieldPropertyValue(sPropSelected, "mask")));
					if (bOnlyTime) {
						if (TextUtils.isEmpty(stime))
							stime = String.valueOf(((TextView) ((LinearLayout) vViewSelected.getParent()).findViewById(R.id.edittimetext)).getText());
						UpdateDataObjecValue(mObjItem, sPropSelected, new String[] { stime }, bForceRefresh);
					} else {
						if (!TextUtils.isEmpty(sdate) && TextUtils.isEmpty(stime))
							stime = String.valueOf(((TextView) ((LinearLayout) vViewSelected.getParent()).findViewById(R.id.edittimetext)).getText());
						else if (TextUtils.isEmpty(sdate) && !TextUtils.isEmpty(stime))
							sdate = String.valueOf(((TextView) ((LinearLayout) vViewSelected.getParent()).findViewById(R.id.editdatetext)).getText());
						UpdateDataObjecValue(mObjItem, sPropSelected, new String[] { sdate, stime }, bForceRefresh);
					}
				}
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(mParent.handler, "", e, mObjItem.getOwnerApp());
			}
		}
	}

	/**
	 * Writes to sProp, but only while some property is selected.
	 */
	public synchronized void setCurrentViewDataValue(String sProp, Object[] value, Boolean bForceRefresh) {
		if (!TextUtils.isEmpty(sPropSelected)) {
			try {
				UpdateDataObjecValue(mObjItem, sProp, value, bForceRefresh);
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(mParent.handler, "", e, mObjItem.getOwnerApp());
			}
		}
	}

	/**
	 * Writes to the selected property; without one, the value is dropped.
	 */
	public synchronized void setCurrentViewDataValue(Object[] value, Boolean bForceRefresh) {
		if (!TextUtils.isEmpty(sPropSelected)) {
			try {
				UpdateDataObjecValue(mObjItem, sPropSelected, value, bForceRefresh);
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(mParent.handler, "", ex, mObjItem.getOwnerApp());
			}
		}
	}

	/**
	 * Stores the file's contents as Base64 text, or null when the file is missing.
	 */
	@Override
	public synchronized void UpdateDataObjecValue(IXoneObject objItem, String sProp, File value) {
		if (value != null && value.exists()) {
			try {
				UpdateDataObjecValue(objItem, sProp, new String[] { Base64.encodeFromFile(value.getAbsolutePath()) });
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			UpdateDataObjecValue(objItem, sProp, new Object[] { null });
	}

	@Override
	public synchronized void UpdateDataObjecValue(final IXoneObject objItem, final String sProp, final String value) {
		UpdateDataObjecValue(objItem, sProp, new String[] { value });
	}

	@Override
	public synchronized void UpdateDataObjecValue(final IXoneObject objItem, final String sProp, final String value, Boolean bForceRefresh) {
		UpdateDataObjecValue(objItem, sProp, new String[] { value }, bForceRefresh);
	}

	@Override
	public synchronized void UpdateDataObjecValue(final IXoneObject objItem, final String sProp, final Object[] value) {
		UpdateDataObjecValue(objItem, sProp, value, false);
	}

	/**
	 * Every value write ends here. A new thread marks a script as running, writes and saves the
	 * value, clears the mark, then handles the field's "onchange" entries. Callers return at once,
	 * so the write finishes after the call.
	 */
	@Override
	public synchronized void UpdateDataObjecValue(final IXoneObject objItem, final String sProp, final Object[] value, final Boolean bForceRefresh) {
		new Thread(new Runnable() {

			// Handles each ";"-separated "onchange" entry: "refresh(...)" sets the fields to
			// refresh, and "executenode(name)" runs that node, then waits until the script flag is
			// cleared.
			private void checkisRefresh(XoneDataObject objItem, String sProp) {
				if (objItem == null || StringUtils.IsEmptyString(sProp))
					return;
				try {
					String sOnRefresh = objItem.FieldPropertyValue(sProp, "onchange");
					if (!TextUtils.isEmpty(sOnRefresh)) {
						String[] lstParams = sOnRefresh.split(";");
						for (String sParam : lstParams) {
							if (!TextUtils.isEmpty(sOnRefresh)) {
								if (sParam.toLowerCase().contains("refresh")) {
									if (sParam.indexOf('(') > 0) {
										setRefreshFields(Utils.getRefreshFields(sParam, true));
									}
								} else if (sParam.toLowerCase().contains("executenode")) {
									// Check execute node
									int n = (sParam.indexOf("("));
									int n1 = (sParam.indexOf(")"));
									if ((n > 10) && (n < n1)) {
										final String nodeName = sParam.substring(n + 1, n1);
										if (!StringUtils.IsEmptyString(nodeName)) {
											mParent.setisExeScript(true, true);
											(new Thread(new EditViewExecuteNode((xoneApp) mParent.getApplication(), mParent, objItem, mParent.handler, nodeName))).start();
										}
									}
									// Polls every 50 ms on this background thread until the node
									// finishes, so the refresh below sees its results.
									while (mParent.getisExeScript()) {
										try {
											Thread.sleep(50);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										Thread.yield();
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void run() {
				mParent.setisExeScript(true, true);
				try {
					// A false result means the value was not stored; the flag is cleared and no
					// save or refresh follows.
					if (!FrameworkUtils.setDataObjectValue(mParent, objItem, sProp, value)) {
						mParent.setisExeScript(false, true);
						return;
					}
					if (objItem != null)
						objItem.Save();

				} catch (Exception e) {
					ErrorsJobs.ErrorMessage(mParent.handler, "", e, ((xoneApp) mParent.getApplication()).appData());
				} finally {
					mParent.setisExeScript(false, true);
				}

				try {
					checkisRefresh((XoneDataObject) objItem, sProp);
					// Views may be touched only on the UI thread, so the partial refresh runs
					// through the last edit view's runOnUiThread.
					if (sRefreshFields != null) {
						Activity currentEditView = xoneApp.get().getLastEditView();
						currentEditView.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								RefreshContentView(lstProps, mObjItem, mItems, nMaxHeight);
							}
						});
						sRefreshFields = null;
					}
					// A forced refresh runs once the value is written, so it shows the new value.
					if (bForceRefresh)
						Refresh();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}).start();
	}

	/**
	 * Called only from the update thread.
	 */
	private void setRefreshFields(String[] refreshFields) {
		sRefreshFields = refreshFields;
	}

	/**
	 * Asks the parent activity for a full refresh.
	 */
	@Override
	public void Refresh() {
		mParent.Refresh(null);
	}

	public IXoneObject getDataObject() {
		return mObjItem;
	}

	/**
	 * A post-onchange value is neither stored nor returned.
	 */
	@Override
	public void setPostOnchange(String _postOnchange) {
	}

	@Override
	public String getPostOnchange() {
		return null;
	}

	/**
	 * Pair returned by the placement helpers: mainViewLine is the top-level row that createView
	 * continues from, and currentLine is the row that receives the control, possibly inside a
	 * frame.
	 */
	public class ViewLines {
		public final LinearLayout mainViewLine;
		public final LinearLayout currentLine;

		public ViewLines(LinearLayout originalLine, LinearLayout eachLine) {
			this.mainViewLine = originalLine;
			this.currentLine = eachLine;

		}
	}
}
