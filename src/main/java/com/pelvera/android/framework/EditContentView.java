/*
 * Builds and maintains a scrollable edit form for one data object. createView walks a list of
 * property descriptors and asks setPropItem for one widget per property, chosen by the property's
 * type and view mode or by a class id resolved through reflection. Each widget goes onto a
 * horizontal row, either in the vertical main layout, inside a "##FRAME##"-tagged frame layout, or
 * inside a floating frame layered over the form in an overlay FrameLayout. Created frames are
 * recorded in _frameList and styled from CSS objects cached per frame name in _lstCacheCSS;
 * RefreshContentView reuses both to restyle frames and re-run setPropItem for the requested
 * fields. Click, focus, checked-change and editor-action callbacks write values back through the
 * EditView parent and start camera, file, map-collection and scanner activities. createView has to
 * run before any of these callbacks because it sets _parent, _objItem and _handler, and dispose
 * clears this state again.
 */
package com.pelvera.android.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.xone.controls.XOneRoundedSlider;
import com.android.xone.controls.XOneSlider;
import com.pelvera.addons.signgesture.XoneSign;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSBaseObject;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.animatedlayouts.AnimatedLinearLayout;
import com.pelvera.android.asynctask.EventCallbackAsyncTask;
import com.pelvera.android.asynctask.LoadImageAsyncTask;
import com.pelvera.android.asynctask.UpdateFieldAsyncTask;
import com.pelvera.android.browser.XoneFileBrowser;
import com.pelvera.android.contentpageview.XoneContentPager;
import com.pelvera.android.framework.controls.PropertyFactory;
import com.pelvera.android.framework.controls.XOneDrawing;
import com.pelvera.android.framework.controls.XOneNumericKeypad;
import com.pelvera.android.framework.controls.XOnePhotoView;
import com.pelvera.android.framework.controls.XOneWebView;
import com.pelvera.android.framework.controls.XoneContentSlider;
import com.pelvera.android.framework.controls.XoneContentView;
import com.pelvera.android.framework.controls.XoneHorizontalScrollView;
import com.pelvera.android.framework.controls.XonePicturePointer;
import com.pelvera.android.framework.controls.XoneScrollView;
import com.pelvera.android.script.events.EventOnFocusChanged;
import com.pelvera.android.script.events.EventOnScroll;
import com.pelvera.android.script.events.EventsAttrList;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.android.views.XoneViewFactory;
import com.pelvera.android.xonegridpropcontent.XoneGridPropContentView;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IRefreshable;
import com.pelvera.interfaces.IScrollViewListener;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.maps.XoneMapsViewEmbed;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.xml.XmlNodeList;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.CXoneNameValuePair;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * A single instance serves as click, focus, checked, touch and editor-action listener for the
 * widgets it builds, and it passes itself as IEditBaseContent to the controls it creates, so those
 * controls can call back into it.
 */
public class EditContentView extends ScrollView implements View.OnClickListener, View.OnFocusChangeListener,
		CompoundButton.OnCheckedChangeListener, View.OnTouchListener, TextView.OnEditorActionListener, IEditBaseContent, EditViewTextWatcher.ICharacterChange, IDisposable{
	/**
	 * Child views that need their own touch handling, later refresh or disposal: pagers, grid
	 * contents, embedded maps and scrollable frame wrappers. The list is created lazily.
	 * onInterceptTouchEvent lets touches inside these views through, RefreshContentView refreshes
	 * list adapters in it, and dispose disposes the entries.
	 */
	private List<View> _listContentsView;
	/**
	 * Web views used for streamed video playback. playVideo collects them so cleanWebViews can
	 * blank them later. The list is copy-on-write, so iteration tolerates concurrent changes.
	 */
	private CopyOnWriteArrayList<WebView> _videoswebview;
	/**
	 * Vertical root of the form. Every non-floating row is a horizontal LinearLayout added to it,
	 * and frame lookups start here.
	 */
	private LinearLayout _mainView;
	/**
	 * Set only when the constructor gets hasFloat. It holds _mainView as its first child and
	 * floating frames layered above it; otherwise it is null and floating frames are not used.
	 */
	private FrameLayout _mainFrame;
	/**
	 * Owning activity, cast from the Context given to createView. It is null until createView runs
	 * and again after dispose, so callbacks that touch it need createView to have run first.
	 */
	private EditView _parent;
	private int _index;
	/**
	 * Boxed flags set to true by createView and set to null by dispose. Code that unboxes them,
	 * such as the float-frame height logic, needs them to be non-null.
	 */
	private Boolean _doScroll;
	/**
	 * createView clears this flag when a sized Z or WEBXX property is placed anywhere but last in
	 * the property list. It stays true only if every such property is the final one.
	 */
	private Boolean _alwaysScroll;

	/**
	 * UI handler from createView. It is used for error dialogs and for posting auto-scroll steps;
	 * while it is null, hierarchy errors are only logged.
	 */
	private Handler _handler;

	private XoneDataObject _objItem;
	private String _sGroup;
	/**
	 * Set to true just before the file browser is opened for a photo attachment, and passed to it
	 * as the "pictureonly" extra.
	 */
	public boolean _isInitialPathPhotoGallery;
	/**
	 * Optional starting folder for the attachment browser. loadAttachmentIntent adds it as the
	 * "path" extra only when it is non-null.
	 */
	public String _sInitialPathAtt;
	public boolean _isNewView;
	/**
	 * Reused scratch rectangle for isContentTouch, so intercepting a touch does not allocate a new
	 * Rect for each event.
	 */
	private Rect contentRect = new Rect();
	/**
	 * Image-loading tasks registered by the created controls. dispose cancels the ones that are
	 * still running and drops the rest.
	 */
	public ArrayList<LoadImageAsyncTask> lstLoadImageAsyncTasks = null;

	/**
	 * Field initializer that runs before the constructor body, so the input-method service is
	 * available to the click listener installed in the constructor.
	 */
	private InputMethodManager inputMethodManager = (InputMethodManager) xoneApp
			.getAndroidFrameworkApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	/**
	 * Screen size in pixels, used as the third reference dimension whenever a size string is
	 * resolved through Utils.getDimensionFromString.
	 */
	private int _screenWidth;
	private int _screenHeight;
	/**
	 * Maximum width and height available to the form. createView overwrites both and
	 * RefreshContentView updates the height; they bound floating frames and frames whose size
	 * depends on the parent.
	 */
	private int _parentWidth;
	private int _parentHeight;
	/**
	 * Gesture detector supplied by the owner. Touches on the main view and on this view's own
	 * onTouch are forwarded to it when it is non-null.
	 */
	private GestureDetector _parentGesture;

	/**
	 * Names of the frames created in this view, in creation order, floating frames included.
	 * RefreshContentView restyles each of them, while getDimensionsFromFrame and
	 * getVisibilityFromFrame only consider frames listed here.
	 */
	public CopyOnWriteArrayList<String> _frameList;
	/**
	 * Frames whose "autoscroll" property is non-empty. getScrollFromFrame scans them from the last
	 * added to the first to pick a snap target.
	 */
	private CopyOnWriteArrayList<String> _frameAutoScroll;
	/**
	 * ScrollView's private scroller, read through reflection. When it is null, moveAutoscroll does
	 * nothing.
	 */
	private Object _scroller;
	/**
	 * The one pending auto-scroll runnable. Any earlier one is removed from the handler before a
	 * new one is posted, so only one poll chain runs at a time.
	 */
	private Runnable _scrollMoveTask;
	/**
	 * Frame CSS objects keyed by frame name. Later uses refresh their evaluated attributes through
	 * fillEvaluatedProps instead of building the object again.
	 */
	public Hashtable<String, XoneCSSBaseObject> _lstCacheCSS;
	/**
	 * For each target list tag, maps each source property to the last filter clause it produced.
	 * onTextChange joins the clauses with AND.
	 */
	public ConcurrentHashMap<String, HashMap<String,String>> _contextualFields;
	/**
	 * Touch listener that forwards to _parentGesture. It is null when no gesture detector was
	 * given.
	 */
	public View.OnTouchListener _gestureListener;
	
	/**
	 * Attribute cache shared by the PropertyFactory generators and some custom controls. dispose
	 * clears it.
	 */
	private Hashtable<String, String> _internalCacheAttributes;

	/**
	 * hasFloat decides whether the form is wrapped in an overlay FrameLayout that can hold
	 * floating frames; the other arguments seed the size fields and the gesture forwarding.
	 */
	public EditContentView(Context context, GestureDetector gestureDetector, int parentWidth, int parentHeight,
			int screenWidth, int screenHeight, boolean hasFloat) {
		super(context);

		_screenWidth = screenWidth;
		_screenHeight = screenHeight;
		_parentWidth = parentWidth;
		_parentHeight = parentHeight;
		_parentGesture = gestureDetector;
		_lstCacheCSS = new Hashtable<String, XoneCSSBaseObject>();

		// Touches are forwarded only when a detector exists. Without one, _mainView gets a null
		// touch listener and no gesture handling.
		if (_parentGesture != null) {
			_gestureListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return _parentGesture.onTouchEvent(event);
				}
			};
		} else {
			_gestureListener = null;
		}
		
		_frameList = new CopyOnWriteArrayList<String>();
		_frameAutoScroll = new CopyOnWriteArrayList<String>();
		_internalCacheAttributes = new Hashtable<String, String>();

		// Fill-viewport stretches the content to at least the visible height, so a short form
		// still spans the screen and its background covers it.
		setFillViewport(true);
		setVerticalScrollBarEnabled(false);
		setPadding(0, 0, 0, 0);

		_mainView = new LinearLayout(context);
		_mainView.setTag("##MAINVIEW##");
		_mainView.setOrientation(LinearLayout.VERTICAL);
		_mainView.setPadding(0, 0, 0, 0);
		// Tapping empty form space removes focus from the EditText that is focused in the last
		// edit view and hides the soft keyboard. Other kinds of focused views keep their focus.
		_mainView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View theView) {
				if(xoneApp.getAndroidFrameworkApplication().getLastEditView() != null)
				{
					View theFocusedView = xoneApp.getAndroidFrameworkApplication().getLastEditView().getCurrentFocus();
					if (theFocusedView instanceof EditText) {
						theFocusedView.clearFocus();
						inputMethodManager.hideSoftInputFromWindow(theFocusedView.getWindowToken(), 0);
					}
				}
				
			}
		});
		// This click only dismisses the keyboard, so its click sound is turned off.
		_mainView.setSoundEffectsEnabled(false);
		_mainView.setOnTouchListener(_gestureListener);

		// With floats, the overlay is this ScrollView's only child and _mainView sits inside it at
		// index 0, so floating frames added later are drawn above the form unless their z-order
		// puts them lower.
		if (hasFloat) {
			_mainFrame = new FrameLayout(context);
			_mainFrame.setPadding(0, 0, 0, 0);

			addView(_mainFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			_mainFrame.addView(_mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			addView(_mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			_mainFrame = null;
		}
		
		// Reads ScrollView's private "mScroller" field. moveAutoscroll later calls isFinished and
		// startScroll on it; if the read fails, _scroller stays null and auto-scroll is disabled.
		Object scroller = WrapReflection.getSuperPrivateField(this, "mScroller");
		
		if(scroller != null) {
			_scroller = scroller;
		}
	}

	/**
	 * Null tasks are ignored, and the list is created on the first registration.
	 */
	public void addLoadImageAsyncTask(LoadImageAsyncTask imageTask) {
		if(imageTask != null) {
			if(lstLoadImageAsyncTasks == null) {
				lstLoadImageAsyncTasks = new ArrayList<LoadImageAsyncTask>();
			}
			
			lstLoadImageAsyncTasks.add(imageTask);
		}
	}

	/**
	 * Re-evaluates the formula-driven attributes of a cached CSS object for one field or frame.
	 * Evaluated attributes come from the owner collection as "name:attribute" keys; for each key
	 * whose name part equals sProp, updateAttribute is called on the CSS object. For example, the
	 * key "frm1:bgcolor" with sProp "frm1" leads to updateAttribute(objItem, "frm1", "bgcolor",
	 * ""). Keys without a colon are skipped, and an exception stops the loop with only part of the
	 * attributes updated.
	 */
	private static void fillEvaluatedProps(IXoneObject objItem, XoneCSSBaseObject item, String sProp) {
		try {
			HashSet<String> evaluated = objItem.getOwnerCollection().getEvalutedAttributes();

			if (evaluated != null) {
				for (String key : evaluated) {
					// The split is at the first colon, so any further colons stay in the attribute
					// part.
					int n = key.indexOf(':');

					if (n >= 0) {
						String FieldName = key.substring(0, n);
						String AttrName = key.substring(n + 1);

						if (FieldName.equals(sProp) && item != null) {
							item.updateAttribute(objItem, FieldName, AttrName, "");
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Creation and addition are synchronized. Readers such as isContentTouch and dispose iterate
	 * the list without this lock.
	 */
	public synchronized void addViewToListContent(View theNewView) {
		if (_listContentsView == null) {
			_listContentsView = new ArrayList<View>();
		}

		_listContentsView.add(theNewView);
	}

	/**
	 * Computes row-level LinearLayout params for a non-floating frame. Width and height are
	 * resolved from the frame CSS against the parent frame's layout-param size when ParentFrame
	 * names an existing frame, and against maxWidth and maxHeight otherwise. The fallback string
	 * handed to getStringValueFromMultiplesValues is the MATCH_PARENT constant (-1) when the CSS
	 * value is exactly "100%" and the WRAP_CONTENT constant (-2) otherwise. Margins are resolved
	 * the same way on each axis.
	 */
	private LinearLayout.LayoutParams getFrameLayoutParams(Context context, LinearLayout mainView, XoneCSSFrame objCss,
			int maxWidth, int maxHeight) {
		int parentWidth = maxWidth;
		int parentHeight = maxHeight;

		// A parent frame's layout-param width and height may themselves be the negative
		// MATCH_PARENT or WRAP_CONTENT constants, and those are passed on as the reference size.
		if (!TextUtils.isEmpty(objCss.ParentFrame)) {
			LinearLayout vParent = findParentFrame(objCss.ParentFrame);

			if (vParent != null) {
				parentWidth = vParent.getLayoutParams().width;
				parentHeight = vParent.getLayoutParams().height;
			}
		}

		int width = Utils.getDimensionFromString(context,
				XoneCSS.getStringValueFromMultiplesValues(objCss.width, String.valueOf("100%".equals(objCss.width) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT)),
				xoneApp.getAndroidFrameworkApplication().getBaseWidth(), parentWidth, _screenWidth);
		int height = Utils.getDimensionFromString(context,
				XoneCSS.getStringValueFromMultiplesValues(objCss.height, String.valueOf("100%".equals(objCss.height) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT)),
				xoneApp.getAndroidFrameworkApplication().getBaseHeight(), parentHeight, _screenHeight);
		// The zoom is fixed at 100 on both axes here. Floating frames get theirs from
		// addFloatView's callers, which also pass 100.
		int ZoomX = 100;
		int ZoomY = 100;
		LinearLayout.LayoutParams ly = new LinearLayout.LayoutParams(width, height);
		ly.setMargins(
				Utils.getZoom(Utils.getMarginFromString(getContext(), objCss.lMargin, xoneApp.getAndroidFrameworkApplication().getBaseWidth(), parentWidth, _screenWidth), ZoomX),
				Utils.getZoom(Utils.getMarginFromString(getContext(), objCss.tMargin, xoneApp.getAndroidFrameworkApplication().getBaseHeight(), parentHeight, _screenHeight), ZoomY),
				Utils.getZoom(Utils.getMarginFromString(getContext(), objCss.rMargin, xoneApp.getAndroidFrameworkApplication().getBaseWidth(), parentWidth, _screenWidth), ZoomX),
				Utils.getZoom(Utils.getMarginFromString(getContext(), objCss.bMargin, xoneApp.getAndroidFrameworkApplication().getBaseHeight(), parentHeight, _screenHeight), ZoomY));
		return ly;
	}

	/**
	 * Looks in the main form first and then in the overlay, so nested frames can find a parent
	 * that is floating. The match is cast to LinearLayout.
	 */
	private LinearLayout findParentFrame(String sParentFrame) {
		String sTag = "##FRAME##" + sParentFrame;
		LinearLayout vParent = (LinearLayout) _mainView.findViewWithTag(sTag);

		if (vParent == null && _mainFrame != null) {
			vParent = (LinearLayout) _mainFrame.findViewWithTag(sTag);
		}

		return vParent;
	}

	/**
	 * Returns the row that a frame should join when it does not start a new line. If the frame's
	 * "frame" property names a parent, this is the last row inside that parent; with no parent it
	 * is the last row of mainView. For example, frame "B" with frame="A" yields the last child of
	 * the view tagged "##FRAME##A". The result is null when the parent has not been created yet or
	 * on any error.
	 */
	private static LinearLayout getParentFrame(XoneDataObject objItem, LinearLayout mainView, String sFrame) {
		LinearLayout lastLine;
		try {
			String sParentFrame = objItem.NodePropertyValue("frame", sFrame, "frame");

			if (!TextUtils.isEmpty(sParentFrame)) {
				View v = mainView.findViewWithTag("##FRAME##" + sParentFrame);

				if (v != null) {
					// An empty parent frame gives n = -1, and getChildAt returns null for an index
					// that is out of range.
					int n = ((LinearLayout) v).getChildCount() - 1;
					lastLine = (LinearLayout) ((LinearLayout) v).getChildAt(n);
				} else {
					lastLine = null;
				}
			} else {
				// With no parent frame, the last row of the main form is used; it is null when the
				// form has no rows yet.
				lastLine = (LinearLayout) mainView.getChildAt(mainView.getChildCount() - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastLine = null;
		}
		return lastLine;
	}

	/**
	 * Resolves where the next widget of a framed property goes. It returns a ViewLines whose
	 * mainViewLine is the row that hosts the frame and whose currentLine is the row inside the
	 * frame that receives the widget. The first time a frame name is seen, the frame is created,
	 * styled from cached CSS, checked for hierarchy errors, attached to a row (a new row, the last
	 * row, or, by recursion, a row inside its parent frame) and made visible or hidden. Any
	 * exception falls back to ordinary main-form rows through getLineFromNewLineProperty. level is
	 * incremented on each recursion but only passed along.
	 */
	private ViewLines getLineFromFrame(Context context, LinearLayout originalLine, String sFrame,
			boolean bnewline, int index, XoneDataObject objItem, int nHeight, int level) {
		ViewLines lines;		
		try {
			XoneCSSFrame cssframe = null;
			// Display width in pixels serves as the maximum width when the frame's row params are
			// computed.
			int displaywidth = context.getResources().getDisplayMetrics().widthPixels;

			if (!TextUtils.isEmpty(sFrame)) {
				StringBuilder sTag = new StringBuilder("##FRAME##");
				sTag.append(sFrame);

				String sTagFrame = sTag.toString();
				// The frame's own "newline" property defaults to true, so a new top-level frame
				// starts a new row unless it opts out.
				boolean bNewLineFromFrame = StringUtils.ParseBoolValue(objItem.NodePropertyValue(
						"frame", sFrame, "newline"), true);
				Boolean bDisableVisible = FormulaUtils.evalFormula(objItem,
						objItem.NodePropertyValue("frame", sFrame, "disablevisible"));
				FrameLayout scrollFrame = null;
				boolean bNewFrame = false;
				// Searches the whole main tree for an existing frame with this tag; only a miss
				// goes on to create one.
				LinearLayout actualFrame = (LinearLayout) Utils.getViewFirstTag(_mainView, sTag.toString());

				if (actualFrame == null) {
					bNewFrame = true;
					// The name is registered at creation time, so refresh and size lookups know
					// about the frame even if its hierarchy check fails later.
					_frameList.add(sFrame);

					// Any non-empty "autoscroll" value enrolls the frame as a snap target for
					// getScrollFromFrame.
					if(!TextUtils.isEmpty(objItem.NodePropertyValue("frame", sFrame, "autoscroll"))){
						_frameAutoScroll.add(sFrame);
					}

					// A scrolling frame is a wrapper FrameLayout around a scroll view that
					// contains the tagged inner LinearLayout. Content goes into the inner layout,
					// while the wrapper is what gets attached to a row below.
					if (StringUtils.ParseBoolValue(objItem.NodePropertyValue("frame", sFrame, "scroll"), false)) {
						scrollFrame = getScrollFrameLayout(context, objItem, sFrame, sTagFrame);
						actualFrame = (LinearLayout) scrollFrame.findViewWithTag(sTag.toString());
					} else {
						actualFrame = getFrameLayout(context, objItem, sFrame, sTagFrame, true);
					}

					// A cached CSS object is refreshed only for its evaluated attributes. A new
					// one is built and cached under the frame name.
					if (_lstCacheCSS.containsKey(sFrame)) {
						cssframe = (XoneCSSFrame) _lstCacheCSS.get(sFrame);
						fillEvaluatedProps(objItem, cssframe, sFrame);
					} else {
						cssframe = new XoneCSSFrame(objItem, sFrame, 1);
						_lstCacheCSS.put(sFrame, cssframe);
					}

					XoneCSS.applyFormatToFrame(context, xoneApp.getAndroidFrameworkApplication().getExecutionPath(),
							xoneApp.getAndroidFrameworkApplication().getStringCompanyColor(), actualFrame, cssframe,
							true, false, bDisableVisible, xoneApp.getAndroidFrameworkApplication().getBaseWidth(),
							xoneApp.getAndroidFrameworkApplication().getBaseHeight());

					String sFrameInFrame = objItem.NodePropertyValue("frame", sFrame, "frame");

					// When the hierarchy check fails, the frame is styled and returned for content
					// but is not attached to any row.
					if (isXOneFrameLayoutHierarchyOK(objItem, sFrame, sFrameInFrame)) {
						if (TextUtils.isEmpty(sFrameInFrame)) {
							// A top-level frame with newline gets a fresh main-form row. Without
							// newline it joins the last main-form row, or a fresh row when the
							// form is still empty.
							if (bNewLineFromFrame) {
								originalLine = getLineFromNewLineProperty(context, originalLine, bNewLineFromFrame,
										index).currentLine;
							} else {
								originalLine = getParentFrame(objItem, _mainView, sFrame);

								if (originalLine == null) {
									originalLine = getLineFromNewLineProperty(context, originalLine, bNewLineFromFrame,
											index).currentLine;
								}
							}

							if (scrollFrame != null) {
								originalLine.addView(scrollFrame, getFrameLayoutParams(context, _mainView, cssframe,
										displaywidth, nHeight));
							} else {
								originalLine.addView(actualFrame, getFrameLayoutParams(context, _mainView, cssframe,
										displaywidth, nHeight));
							}
						} else {
							// For a nested frame, the recursion creates or finds the parent frame
							// first and returns a row inside it, and this frame is then attached
							// to that row.
							ViewLines parentLines = getLineFromFrame(context, getParentFrame(objItem, _mainView, sFrame),
									sFrameInFrame, bNewLineFromFrame, index, objItem, nHeight, level + 1);

							if (scrollFrame != null) {
								parentLines.currentLine.addView(scrollFrame, getFrameLayoutParams(context, _mainView,
										cssframe, displaywidth, nHeight));

							} else {
								parentLines.currentLine.addView(actualFrame, getFrameLayoutParams(context, _mainView,
										cssframe, displaywidth, nHeight));
							}
						}
					}

					// Visibility is applied after the frame is attached, so refreshFrameVisibility
					// can see its parent scroll or modal container.
					refreshFrameVisibility(actualFrame, bDisableVisible);
				}

				// An existing frame without newline keeps filling its last row. A new frame, or
				// newline=true, gets a fresh row inside the frame.
				if (!bnewline && !bNewFrame) {
					lines = new ViewLines(originalLine, (LinearLayout) actualFrame.getChildAt(actualFrame
							.getChildCount() - 1));
				} else {
					LinearLayout eachLine = new LinearLayout(context);
					// -1 is LinearLayout's default weight sum, so the row takes the sum of its
					// children's weights.
					eachLine.setWeightSum(-1.0F);
					eachLine.setOrientation(LinearLayout.HORIZONTAL);

					// cssframe is set only when the frame was created in this call, so rows added
					// later to an existing frame keep the default gravity.
					if (cssframe != null) {
						ControlsUtils.applyGravityToView(eachLine, cssframe.Align);
					}

					actualFrame.addView(eachLine, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));

					lines = new ViewLines(originalLine, eachLine);
				}
			} else {
				// Properties without a frame go straight to main-form rows.
				lines = getLineFromNewLineProperty(context, originalLine, bnewline, index);
			}
		} catch (Exception e) {
			lines = getLineFromNewLineProperty(context, originalLine, bnewline, index);
		}

		return lines;
	}

	/**
	 * Always logs the message. The error dialog is posted only once createView has provided a
	 * handler.
	 */
	private void showLayoutHierarchyErrorMessage(String sMessage) {
		Utils.DebugLog("XoneAndroidFramework", sMessage);

		if (_handler != null) {
			ErrorsJobs.ErrorMessage(_handler, 0, "Error in layout hierarchy", sMessage);
		}
	}

	/**
	 * Rejects a frame that names itself as parent, a parent frame that is not declared, and a
	 * frame declared several times or not at all, showing a message for each. For example, frame
	 * "A" declared twice gives a count of 2, the message "Frame A is duplicated 2 times!" and
	 * false. A null node list passes the check.
	 */
	private boolean isXOneFrameLayoutHierarchyOK(XoneDataObject objItem, String sFrame, String sFrameInFrame) {
		XoneDataCollection ownerCollection = objItem.getOwnerCollection();

		if (!TextUtils.isEmpty(sFrameInFrame)) {
			if (sFrame.compareTo(sFrameInFrame) == 0) {
				showLayoutHierarchyErrorMessage("Frame " + sFrame + " has set himself as parent frame!");
				return false;
			}

			if (ownerCollection.GetNode("frame", "name", sFrameInFrame) == null) {
				showLayoutHierarchyErrorMessage("Parent frame " + sFrameInFrame + " specified in frame " + sFrame
						+ " doesn't exists!");
				return false;
			}
		}

		XmlNodeList frameList = ownerCollection.GetNodeList("frame", "name", sFrame);

		if (frameList != null) {
			if (frameList.count() > 1) {
				showLayoutHierarchyErrorMessage("Frame " + sFrame + " is duplicated " + frameList.count() + " times!");
				return false;
			}

			if (frameList.count() == 0) {
				showLayoutHierarchyErrorMessage("Frame " + sFrame + " doesn't exists!");
				return false;
			}
		}

		return true;
	}

	/**
	 * Reuses originalLine only when newline is false, this is not the first property (index 1) and
	 * a line exists. Otherwise a new horizontal row is appended to _mainView and used as both the
	 * host line and the current line. For example, the first property (index 1) always gets a new
	 * row even with newline=false. The exception fallback reuses originalLine even when it is
	 * null.
	 */
	private ViewLines getLineFromNewLineProperty(Context context, LinearLayout originalLine, boolean bnewline,
			int index) {
		ViewLines lines;
		try {
			if (!bnewline && index != 1 && originalLine != null) {
				lines = new ViewLines(originalLine, originalLine);
			} else {
				LinearLayout eachLine = new LinearLayout(context);
				eachLine.setOrientation(LinearLayout.HORIZONTAL);
				_mainView.addView(eachLine, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				lines = new ViewLines(eachLine, eachLine);
			}
		} catch (Exception e) {
			lines = new ViewLines(originalLine, originalLine);
		}

		return lines;
	}

	/**
	 * Same rule as getLineFromNewLineProperty, but new rows are appended to the given container,
	 * which for floating frames is the frame itself. There is no null check on originalLine, so a
	 * null line ends in the exception fallback.
	 */
	private ViewLines getFloatFrameLineFromNewLineProperty(Context context, LinearLayout originalLine, boolean bnewline,
			int index) {
		ViewLines lines;
		try {
			if (!bnewline && index != 1) {
				lines = new ViewLines(originalLine, originalLine);
			} else {
				LinearLayout eachLine = new LinearLayout(context);
				eachLine.setOrientation(LinearLayout.HORIZONTAL);
				originalLine.addView(eachLine, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));

				lines = new ViewLines(eachLine, eachLine);
			}
		} catch (Exception e) {
			lines = new ViewLines(originalLine, originalLine);
		}

		return lines;
	}

	/**
	 * A property's "newline" defaults to true. Properties without a frame use main-form rows, and
	 * framed ones go through getLineFromFrame starting at recursion level 0.
	 */
	private ViewLines getRealViewLine(Context context, LinearLayout originalLine, int index, XoneDataObject objItem,
			String sProp, int nHeight, String sFrame) {
		ViewLines lines;
		try {
			Boolean bnewline = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "newline"), true);
			lines = TextUtils.isEmpty(sFrame) ? getLineFromNewLineProperty(context, originalLine,
					bnewline.booleanValue(), index) : getLineFromFrame(context, originalLine, sFrame,
					bnewline.booleanValue(), index, objItem, nHeight, 0);
		} catch (Exception ex) {
			ex.printStackTrace();

			lines = new ViewLines(originalLine, originalLine);
		}

		return lines;
	}

	/**
	 * Properties with no frame, or whose frame is the floating frame itself, get rows directly
	 * inside the floating container. Properties in a nested non-floating frame go through
	 * getLineFromFrame, which looks for that frame in the main form.
	 */
	private ViewLines getRealFloatViewLine(Context context, LinearLayout originalLine, int index,
			XoneDataObject objItem, String sProp, int nHeight, String sFrame, String floatFrame) {
		ViewLines lines;
		try {
			Boolean bnewline = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "newline"), true);
			lines = TextUtils.isEmpty(sFrame) ? getFloatFrameLineFromNewLineProperty(context, originalLine,
					bnewline.booleanValue(), index) : sFrame.equals(floatFrame) ? getFloatFrameLineFromNewLineProperty(
					context, originalLine, bnewline.booleanValue(), index) : getLineFromFrame(context, originalLine,
					sFrame, bnewline.booleanValue(), index, objItem, nHeight, 0);
		} catch (Exception ex) {
			ex.printStackTrace();

			lines = new ViewLines(originalLine, originalLine);
		}

		return lines;
	}

	/**
	 * Walks up the "frame" property chain until it reaches a frame marked floating=true, and
	 * returns that frame's name. For example, a property in "C" where C's parent is "B" and B is
	 * floating yields "B". A chain that ends without a floating frame, or an exception, yields
	 * null.
	 */
	private String getFloatFrame(String sFrame) {
		try {
			if (TextUtils.isEmpty(sFrame)) {
				sFrame = null;
			} else if (!StringUtils.ParseBoolValue(_objItem.NodePropertyValue("frame", sFrame, "floating"), false)) {
				sFrame = getFloatFrame(_objItem.NodePropertyValue("frame", sFrame, "frame"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			sFrame = null;
		}

		return sFrame;
	}

	/**
	 * Computes overlay params for a floating frame. The size is resolved like getFrameLayoutParams
	 * and then zoomed, and left and top are added to the left and top margins. With ZoomX = 100,
	 * ZoomX / 100 / 2 is 0 in integer division, so the left margin is the zoomed lMargin plus
	 * left; the top margin works the same way.
	 */
	private FrameLayout.LayoutParams getFloatFrameLayoutParams(Context context, XoneCSSFrame objCss, int parentWidth,
			int parentHeight, int left, int top, int ZoomX, int ZoomY) {
		int width = Utils.getDimensionFromString(context,
				XoneCSS.getStringValueFromMultiplesValues(objCss.width, String.valueOf("100%".equals(objCss.width) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT)),
				xoneApp.getAndroidFrameworkApplication().getBaseWidth(), parentWidth, _screenWidth);
		int height = Utils.getDimensionFromString(context,
				XoneCSS.getStringValueFromMultiplesValues(objCss.height, String
				.valueOf("100%".equals(objCss.height) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT)),
				xoneApp.getAndroidFrameworkApplication()
				.getBaseHeight(), parentHeight, _screenHeight);
		FrameLayout.LayoutParams ly = new FrameLayout.LayoutParams(Utils.getZoom(width, ZoomX), Utils.getZoom(height,
				ZoomY));
		ly.setMargins(Utils.getZoom(Utils.getMarginFromString(getContext(), objCss.lMargin, xoneApp
						.getAndroidFrameworkApplication().getBaseWidth(), parentWidth, _screenWidth), ZoomX)
						+ (left - ZoomX / 100 / 2),
						Utils.getZoom(Utils.getMarginFromString(getContext(), objCss.tMargin, xoneApp
						.getAndroidFrameworkApplication().getBaseHeight(), parentHeight, _screenHeight), ZoomY)
						+ (top - ZoomY / 100 / 2),
						Utils.getZoom(Utils.getMarginFromString(getContext(), objCss.rMargin, xoneApp
						.getAndroidFrameworkApplication().getBaseWidth(), parentWidth, _screenWidth), ZoomX),
						Utils.getZoom(Utils.getMarginFromString(getContext(), objCss.bMargin, xoneApp
						.getAndroidFrameworkApplication().getBaseHeight(), parentHeight, _screenHeight), ZoomY));
		return ly;
	}

	/**
	 * Left and top strings are resolved against the base size, the max size and the screen size.
	 * Top-left gravity makes the margins act as absolute offsets from the overlay corner. A zorder
	 * within the child count inserts the frame at that index, where lower indexes are drawn first.
	 * For example, zorder 0 puts the frame before _mainView and so beneath the form. Other values
	 * append it on top.
	 */
	private void addFloatView(Context context, FrameLayout mainFrame, View v, XoneCSSFrame objCss, String sLeft,
			String sTop, int maxWidth, int maxHeight, int ZoomX, int ZoomY) {
		int left = Utils.getDimensionFromString(context, sLeft, xoneApp.getAndroidFrameworkApplication()
				.getBaseWidth(), maxWidth, _screenWidth);
		int top = Utils.getDimensionFromString(context, sTop, xoneApp.getAndroidFrameworkApplication().getBaseHeight(),
				maxHeight, _screenHeight);
		FrameLayout.LayoutParams ly = getFloatFrameLayoutParams(context, objCss, maxWidth, maxHeight, left, top, ZoomX,
				ZoomY);
		ly.gravity = Gravity.LEFT | Gravity.TOP;

		if (objCss.zorder < 0 || objCss.zorder >= mainFrame.getChildCount()) {
			mainFrame.addView(v, ly);
		} else {
			mainFrame.addView(v, objCss.zorder, ly);
		}
	}

	/**
	 * Places one property inside an already created floating frame. The counter i starts at 0 in
	 * each call, so the index passed is always 1, and getFloatFrameLineFromNewLineProperty gives
	 * each property a new row inside the floating frame. bLast is passed as false here.
	 */
	public void AddPropToFloatFrame(Context context, LinearLayout mainView, XoneDataObject objItem, PropData prop,
			boolean viewOnly, String floatFrame) throws java.lang.Exception {
		int i = 0;
		LinearLayout originalLine = mainView;
		String sProp = prop.getPropName();
		String sFrame = objItem.FieldPropertyValue(sProp, "frame");
		ViewLines lines = getRealFloatViewLine(context, originalLine, ++i, objItem, sProp, _parentHeight, sFrame,
				floatFrame);
		View v = setPropItem(context, mainView, objItem, prop, Boolean.valueOf(true), Boolean.valueOf(true), Boolean
				.valueOf(false), Boolean.valueOf(ControlsUtils.getisDisableEdit(_objItem, _sGroup) || viewOnly));
		
		if (v != null) {
			LinearLayout eachLine = lines.currentLine;
			originalLine = lines.mainViewLine != null ? lines.mainViewLine : lines.currentLine;
			
			try {
				// Z and WEBXX properties get an explicit size from their width and height against
				// the parent size. Everything else uses wrap_content with weight 1.
				if ("Z".equals(objItem.FieldPropertyValue(sProp, "type"))
						|| "WEBXX".equals(objItem.FieldPropertyValue(sProp, "type"))) {
					Point parentSize = getParentSize(context, objItem, sProp);
					Integer nNewWidth = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sProp, "width"),
							xoneApp.getAndroidFrameworkApplication().getBaseWidth(), parentSize.x, _screenWidth);
					Integer nNewHeight = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sProp,
							"height"), xoneApp.getAndroidFrameworkApplication()
									.getBaseHeight(), parentSize.y, _screenHeight);
					int nMaxHeight = nNewHeight;

					// picturemap uses wrap_content height when no "##PICTUREPOINTER##" view is
					// found or when the one found is an XonePicturePointer. Any other tagged view
					// keeps the resolved height.
					if (StringUtils.StringsAreEqual("picturemap", objItem.FieldPropertyValue(sProp, "viewmode"))) {
						View vtmp = Utils.getViewFirstTag(v, "##PICTUREPOINTER##");

						if (vtmp != null) {
							if (vtmp instanceof XonePicturePointer) {
								nMaxHeight = LayoutParams.WRAP_CONTENT;
							}
						} else {
							nMaxHeight = LayoutParams.WRAP_CONTENT;
						}
					} else if (nNewHeight.intValue() < 0) {
						if (Utils.getIntegerValue(objItem.FieldPropertyValue(sProp, "lines"), Utils.PROP_DEFAULT_CONTENTLINES).intValue() < 10)
							nMaxHeight = (int) (nMaxHeight * 0.5);
							else if (!_alwaysScroll.booleanValue()) {
								nMaxHeight -= Utils.convertFromDIPtoPixel(context, 52.0F);
							}
					} else {
						// A positive height gives up 5 pixels.
						nMaxHeight = nNewHeight.intValue() - 5;
					}

					// With "fixedbottom", the view's height is reduced by the row's top offset
					// from Utils.getRelativeTop.
					if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "fixedbottom"), false)) {
						int nTop = Utils.getRelativeTop(eachLine);
						LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams(nNewWidth.intValue(),
								nMaxHeight - nTop);
						eachLine.addView(v, newly);
					} else {
						eachLine.addView(v, new FrameLayout.LayoutParams(nNewWidth.intValue(), nMaxHeight));
					}
				} else {
					LinearLayout.LayoutParams newly = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// Weight 1 lets wrap-content siblings on the same row share the row's leftover
					// width.
					newly.weight = 1.0F;
					eachLine.addView(v, newly);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Main build pass. It stores the context, handler, group and item, applies the group
	 * background, then places every property in order through the frame, floating-frame or
	 * main-row paths, and finally logs the build time. A second call adds to the existing tree; it
	 * does not clear it.
	 */
	public void createView(Context context, Handler handler, String sGroup, ArrayList<PropData> props,
			XoneDataObject objItem, int index, int nMaxParentWidth, int nMaxParentHeight, boolean viewOnly)
					throws java.lang.Exception {
		
		long startTime = System.currentTimeMillis();
		
		// A null property list leaves every field untouched, including _parent and _handler.
		if (props != null) {
			// The Context has to be the EditView that owns this form.
			_parent = (EditView) context;
			_index = index;
			_objItem = objItem;
			_sGroup = sGroup;
			_handler = handler;
			_doScroll = true;
			_alwaysScroll = true;
			_parentWidth = nMaxParentWidth;
			_parentHeight = nMaxParentHeight;

			String sProp;
			String sFrame;
			LinearLayout mainView = _mainView;
			// A group "imgbk" image takes priority over "bgcolor". A background image that fails
			// to load leaves the background unset.
			String sBGItem = objItem.getOwnerCollection().GroupPropertyValue(sGroup, "imgbk");

			if (!StringUtils.IsEmptyString(sBGItem)) {
				Drawable dr = xoneApp.getAndroidFrameworkApplication().loadExternalResFile(context,
						Utils.getResourcesPath(xoneApp.getAndroidFrameworkApplication().getAppName(),
								xoneApp.getAndroidFrameworkApplication().getExecutionPath(), sBGItem), 0, nMaxParentWidth,
								nMaxParentHeight);

				if (dr != null) {
					mainView.setBackgroundDrawable(dr);
				}
			} else {
				String sbgcolor = objItem.getOwnerCollection().GroupPropertyValue(sGroup, "bgcolor");
				if (!StringUtils.IsEmptyString(sbgcolor)) {
					try {
						// A comma-separated colour value becomes a bottom-to-top gradient of two
						// colours. If the first colour is 0 (fully transparent), no background is
						// set; either way the ScrollView itself is made transparent. A single
						// colour is parsed with Color.parseColor and applied to both _mainView and
						// this view.
						if (sbgcolor.indexOf(",") >= 0) {
							int[] colors = UtilsColors.getintColors(sbgcolor, 2);
							GradientDrawable dr = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);

							if (colors[0] == 0) {
								mainView.setBackgroundDrawable(null);
							} else {
								mainView.setBackgroundDrawable(dr);
							}

							setBackgroundColor(Color.TRANSPARENT);
						} else {
							int color = Color.parseColor(sbgcolor);
							mainView.setBackgroundColor(color);
							setBackgroundColor(color);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// i counts the properties handled. It is pre-incremented when passed, so the first
			// property gets index 1, which forces a new row, and i == props.size() marks the last
			// one.
			int i = 0;
			ViewLines lines;
			LinearLayout originalLine = null;

			for (PropData prop : props) {
				sProp = prop.getPropName();
				sFrame = objItem.FieldPropertyValue(sProp, "frame");

				// Floating frames exist only when an overlay was created; otherwise every property
				// takes the plain path.
				if (_mainFrame != null) {
					String floatFrame = getFloatFrame(sFrame);

					// The floating frame is created, styled and positioned once, on the first
					// property that belongs to it, and is found by tag for later properties.
					if (!TextUtils.isEmpty(floatFrame)) {
						String tag = "##FRAME##" + floatFrame;
						LinearLayout propFrame = (LinearLayout) _mainFrame.findViewWithTag(tag);

						if (propFrame == null) {
							Boolean bDisableVisible = FormulaUtils.evalFormula(objItem,
									objItem.NodePropertyValue("frame", floatFrame, "disablevisible"));
							propFrame = createAnimatedFrame(getContext(), objItem, floatFrame);
							propFrame.setTag(tag);

							String sLeft = XoneCSS.getStringValueFromMultiplesValues(
									objItem.NodePropertyValue("frame", floatFrame, "left"), "0");
							String sTop = XoneCSS.getStringValueFromMultiplesValues(
									objItem.NodePropertyValue("frame", floatFrame, "top"), "0");
							XoneCSSFrame tmpCss = new XoneCSSFrame(objItem, floatFrame, 1);

							XoneCSSFrame cssFrame;

							if (_lstCacheCSS.containsKey(floatFrame)) {
								cssFrame = (XoneCSSFrame) _lstCacheCSS.get(floatFrame);
								fillEvaluatedProps(objItem, cssFrame, floatFrame);
							} else {
								cssFrame = new XoneCSSFrame(objItem, floatFrame, 1);
								_lstCacheCSS.put(floatFrame, cssFrame);
							}

							XoneCSS.applyFormatToFrame(context,
									xoneApp.getAndroidFrameworkApplication().getExecutionPath(),
									xoneApp.getAndroidFrameworkApplication().getStringCompanyColor(), propFrame,
									cssFrame, true, false, bDisableVisible,
									xoneApp.getAndroidFrameworkApplication().getBaseWidth(),
									xoneApp.getAndroidFrameworkApplication().getBaseHeight());

							// Visibility is set directly here, because the frame sits in the
							// overlay and not under a scroll or modal parent.
							if (bDisableVisible) {
								if (propFrame.getVisibility() != View.GONE) {
									propFrame.setVisibility(View.GONE);
								}
							} else if (propFrame.getVisibility() != View.VISIBLE) {
								propFrame.setVisibility(View.VISIBLE);
							}

							addFloatView(getContext(), _mainFrame, propFrame, cssFrame, sLeft, sTop, _parentWidth,
									_parentHeight, 100, 100);

							// Registering the floating frame in _frameList lets RefreshContentView
							// restyle and resize it.
							if (!_frameList.contains(floatFrame)) {
								_frameList.add(floatFrame);
							}
						}

						// The property then goes into rows inside the floating frame instead of
						// the main form.
						AddPropToFloatFrame(context, propFrame, objItem, prop, viewOnly, floatFrame);
					} else {
						lines = getRealViewLine(context, originalLine, ++i, objItem, sProp, _parentHeight, sFrame);
						View v = setPropItem(context, mainView, objItem, prop, Boolean.valueOf(true), Boolean
								.valueOf(true), Boolean.valueOf(i == props.size()), Boolean.valueOf(ControlsUtils
										.getisDisableEdit(_objItem, _sGroup) || viewOnly));

						if (v != null) {
							LinearLayout eachLine = lines.currentLine;
							originalLine = lines.mainViewLine != null ? lines.mainViewLine : lines.currentLine;
							
							try {
								// By Java precedence this reads as (Z and not mapview and not
								// picturemap) or WEBXX. The width and height are resolved for
								// these properties, but the view is added with its own or default
								// params.
								if ("Z".equals(objItem.FieldPropertyValue(sProp, "type"))
										&& !StringUtils.StringsAreEqual("mapview", objItem
												.FieldPropertyValue(sProp, "viewmode"))
												&& !StringUtils.StringsAreEqual("picturemap", objItem
														.FieldPropertyValue(sProp, "viewmode"))
														|| "WEBXX".equals(objItem.FieldPropertyValue(sProp, "type"))) {
									Point parentSize = getParentSize(context, objItem, sProp);
									Integer nNewWidth = Integer.valueOf(Utils.getDimensionFromString(context, objItem
											.FieldPropertyValue(sProp, "width"), xoneApp
											.getAndroidFrameworkApplication().getBaseWidth(), parentSize.x, _screenWidth));
									Integer nNewHeight = Integer.valueOf(Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sProp,
											"height"), xoneApp.getAndroidFrameworkApplication()
											.getBaseHeight(), parentSize.y, _screenHeight));

									// For example, with 5 properties and a matching Z at position
									// 3, i is 3, not 5, so _alwaysScroll becomes false and stays
									// false because of the guard.
									if (_alwaysScroll)
										_alwaysScroll = Boolean.valueOf(i == props.size());

									eachLine.addView(v);
								} else {
									// Generators that set their own layout params keep them.
									// Others get wrap_content with weight 1.
									ViewGroup.LayoutParams viewOwnLayout = v.getLayoutParams();

									if (viewOwnLayout == null) {
										viewOwnLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
												LayoutParams.WRAP_CONTENT);
										((LinearLayout.LayoutParams) viewOwnLayout).weight = 1.0F;
									}

									eachLine.addView(v, viewOwnLayout);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					// Without an overlay, the plain path runs for every property, frames included.
					lines = getRealViewLine(context, originalLine, ++i, objItem, sProp, _parentHeight, sFrame);
					View v = setPropItem(context, mainView, objItem, prop, Boolean.valueOf(true), Boolean.valueOf(true),
							Boolean.valueOf(i == props.size()), Boolean.valueOf(ControlsUtils.getisDisableEdit(
									_objItem, _sGroup) || viewOnly));

					if (v != null) {
						LinearLayout eachLine = lines.currentLine;
						originalLine = lines.mainViewLine != null ? lines.mainViewLine : lines.currentLine;

						try {
							if ("Z".equals(objItem.FieldPropertyValue(sProp, "type"))
									&& !StringUtils.StringsAreEqual("mapview", objItem.FieldPropertyValue(sProp,
											"viewmode"))
											&& !StringUtils.StringsAreEqual("picturemap", objItem.FieldPropertyValue(sProp,
													"viewmode"))
													|| "WEBXX".equals(objItem.FieldPropertyValue(sProp, "type"))) {
								Point parentSize = getParentSize(context, objItem, sProp);
								Integer nNewWidth = Integer.valueOf(Utils.getDimensionFromString(context, objItem
										.FieldPropertyValue(sProp, "width"), xoneApp
										.getAndroidFrameworkApplication().getBaseWidth(), parentSize.x, _screenWidth));
								Integer nNewHeight = Integer.valueOf(Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sProp,
										"height"), xoneApp.getAndroidFrameworkApplication()
										.getBaseHeight(), parentSize.y, _screenHeight));

								if (_alwaysScroll.booleanValue())
									_alwaysScroll = Boolean.valueOf(i == props.size());

								eachLine.addView(v);
							} else {
								ViewGroup.LayoutParams viewOwnLayout = v.getLayoutParams();

								if (viewOwnLayout == null) {
									viewOwnLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
											LayoutParams.WRAP_CONTENT);
									((LinearLayout.LayoutParams) viewOwnLayout).weight = 1.0F;
								}

								eachLine.addView(v, viewOwnLayout);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			long endTime = System.currentTimeMillis();
			
			Utils.DebugLog("PerformanceTests", "Time generating properties: " + (endTime-startTime) + " ms.");
		}
	}

	public int getIndex() {
		return _index;
	}

	public void setIndex(int value) {
		_index = value;
	}

	public Boolean getDoScroll() {
		return _doScroll;
	}

	public void setDoScroll(Boolean value) {
		_doScroll = value;
	}

	public Boolean getAlwaysScroll() {
		return _alwaysScroll;
	}

	public void setAlwaysScrol(Boolean value) {
		_alwaysScroll = value;
	}

	public Handler get_Handler() {
		return _handler;
	}

	public void set_Handler(Handler _handler) {
		this._handler = _handler;
	}

	/**
	 * Follows a fling until it stops, then snaps to an auto-scroll frame. While the scroller is
	 * not finished, it re-posts itself every 50 ms; once it is finished, it asks
	 * getScrollFromFrame for a target and starts a 500 ms smooth scroll there. It acts only when
	 * the scroller's class name ends with "Scroller", and any reflection failure is printed and
	 * ends the chain.
	 */
	private void moveAutoscroll() {
		if(_scroller != null) {
			boolean bIsScroller = _scroller.getClass().getName().endsWith("Scroller");

			try {
				if (bIsScroller) {
					Boolean isFinished = (Boolean) WrapReflection.invokePrivateMethod(_scroller, "isFinished", null);
					
					if (!isFinished) {					
						try {
							// Only one poll runnable is kept pending; the old one is removed
							// before the new one is posted.
							if(_scrollMoveTask != null) {
								_handler.removeCallbacks(_scrollMoveTask);
								_scrollMoveTask = null;
							}
						}catch(Exception ex) {
							
						}
						
						_scrollMoveTask = new Runnable() {
							@Override
							public void run() {
								moveAutoscroll();								
							}
						};
						
						_handler.postDelayed(_scrollMoveTask, 50L);
					} else {
						Point pt = getScrollFromFrame();
						
						if(pt != null) {
							int Y = getScrollY();
							
							// startScroll takes the start position, the deltas and a duration. For
							// example, scrollY 300 and a frame top of 800 give dy = 500, covered
							// in 500 ms. invalidate() starts the redraw that drives the animation.
							WrapReflection.invokePrivateMethod(_scroller, "startScroll", new Object[] {getScrollX(), Y,
									pt.x-getScrollX(), pt.y - Y, 500});
							invalidate();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Picks the snap target for auto-scroll. It scans the auto-scroll frames from the last
	 * registered to the first and returns the first one whose top, corrected for the status bar,
	 * is less than half the view height below the current scroll offset. For example, with height
	 * 1000, scrollY 2000 and frame top 2400, the offset 400 is below 500, so (left, 2400) is
	 * returned. Frames not found in the tree are skipped, and null means no snap.
	 */
	private Point getScrollFromFrame() {
		Point point;
		
		if((_frameAutoScroll == null) || (_frameAutoScroll.size() == 0)) {
			point = null;
		} else {			
			try {
				for(int i=_frameAutoScroll.size() - 1; i >= 0; i--) {
					LinearLayout ly = (LinearLayout)findViewWithTag("##FRAME##" + _frameAutoScroll.get(i));
					
					if(ly != null) {						
						int ScrollY = getScrollY();						
						// The status-bar height from the parent window is subtracted from
						// Utils.getRelativeTop's value before the comparison.
						int top = Utils.getRelativeTop(ly)-Utils.getStatusBarHeight(_parent.getWindow());
						int left = Utils.getRelativeLeft(ly);
						
						if(top - ScrollY < this.getHeight()/2) {
							return new Point(left, top);
						}						
					}
				}
				point =  null;
			}catch(Exception ex) {
				ex.printStackTrace();
				point = null;
			}
		}
		
		return point;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean bHandled;
		// The parent records the scroll position before every touch is handled, so it can restore
		// the position after dialogs or refreshes.
		_parent.setScrollSeleted(getScrollX(), getScrollY());

		if (super.onTouchEvent(ev)) {
			try {
				// Only at the end of a gesture, and only when a snap target already exists, is the
				// auto-scroll chain started right away. moveAutoscroll then waits for any fling to
				// finish.
				if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
					Point ptcheck = getScrollFromFrame();
					
					if(ptcheck != null) {
						if(_scrollMoveTask != null) {
							_handler.removeCallbacks(_scrollMoveTask);
							_scrollMoveTask = null;
						}

						_scrollMoveTask = new Runnable() {
							@Override
							public void run() {
								moveAutoscroll();								
							}
						};
						
						_handler.post(_scrollMoveTask);
					}
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}

			bHandled = true;
		} else {
			bHandled = false;
		}

		return bHandled;
	}

	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touches inside registered content views (maps, pagers, scrollable frames) are not
        // intercepted, so those children can pan or scroll on their own.
        if (isContentTouch(ev.getRawX(), ev.getRawY())) {
            // View handle the touch event
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
	
	/**
	 * Compares the raw touch coordinates with the global visible rectangle of each registered view
	 * that is visible up to this form. Errors count as "not a content touch".
	 */
	private boolean isContentTouch(float x, float y) {
        try {
	        if (_listContentsView != null) {
	            for (int i = 0; i < _listContentsView.size(); i++) {
	                View v = _listContentsView.get(i);
	
	                if (isVisible(v)) {
	                    v.getGlobalVisibleRect(contentRect);
	                    if (contentRect.contains((int) x, (int) y)) {
	                        return true;
	                    }					
	                }
	            }
	        }
        }catch(Exception ex) {
        	ex.printStackTrace();
        }

        return false;
    }
	
	/**
	 * A view counts as visible only if it and every ancestor up to this EditContentView are
	 * VISIBLE. A detached view, or one under a different root, returns false.
	 */
	private boolean isVisible(View v) {
        boolean bVisible = false;

        if (v.getVisibility() == View.VISIBLE) {
            ViewParent vParent = v.getParent();

            if (vParent instanceof EditContentView) {
                bVisible = true;
            } else if (vParent != null) {
                bVisible = isVisible((View) vParent);
            }
        }

        return bVisible;
    }
	
	/**
	 * Refresh pass. First every known frame is restyled, shown or hidden and resized, whatever
	 * refreshFields says. Then setPropItem is re-run only for properties whose name or frame
	 * appears in refreshFields, or for all of them when that array is null or empty. Finally, list
	 * views whose tag is in refreshFields reload their adapters, and the focused EditText gets its
	 * focus formatting back.
	 */
	public void RefreshContentView(Context context, ArrayList<PropData> props, XoneDataObject objItem, int nHeight,
			String[] refreshFields) {
		if (props != null) {
			int i = 0;
			// The new height becomes the reference for refreshFrameSize when a frame has no parent
			// frame.
			_parentHeight = nHeight;

			try {
				// Iterating the copy-on-write list works on a snapshot, so frames registered while
				// refreshing do not disturb the loop.
				for (String sFrame : _frameList) {
					LinearLayout actualFrame = (LinearLayout) Utils.getViewFirstTag(this, "##FRAME##" + sFrame);

					if (actualFrame != null) {						
						Boolean bDisableVisible = FormulaUtils.evalFormula(objItem,
								objItem.NodePropertyValue("frame", sFrame, "disablevisible"));

						XoneCSSFrame cssframe;
						
						if (_lstCacheCSS.containsKey(sFrame)) {
							cssframe = (XoneCSSFrame) _lstCacheCSS.get(sFrame);
							fillEvaluatedProps(objItem, cssframe, sFrame);
						} else {
							cssframe = new XoneCSSFrame(objItem, sFrame, 1);
							_lstCacheCSS.put(sFrame, cssframe);

						}

						XoneCSS.applyFormatToFrame(context, xoneApp.getAndroidFrameworkApplication().getExecutionPath(),
								xoneApp.getAndroidFrameworkApplication().getStringCompanyColor(), actualFrame, cssframe,
								true, false, bDisableVisible, xoneApp.getAndroidFrameworkApplication().getBaseWidth(),
								xoneApp.getAndroidFrameworkApplication().getBaseHeight());

						refreshFrameVisibility(actualFrame, bDisableVisible);
						refreshFrameSize(actualFrame, objItem, cssframe);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			for (PropData prop : props) {
				i++;
				String propName = prop.getPropName();
				String sFrame = null;

				try {
					sFrame = objItem.FieldPropertyValue(propName, "frame");
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (checkifFieldRefresh(sFrame, propName, refreshFields)) {
					try {
						// This view is passed as the parent here. The disable flag comes only from
						// ControlsUtils.getisDisableEdit; the viewOnly flag given to createView is
						// not kept.
						View v = setPropItem(context, this, objItem, prop, Boolean.valueOf(true), Boolean.valueOf(true),
								Boolean.valueOf(i == props.size()), Boolean.valueOf(ControlsUtils.getisDisableEdit(
										_objItem, _sGroup)));

						String sProp = prop.getPropName();

						// Non-map Z properties have their size recomputed, but only picturemap
						// views are actually resized below.
						if ("Z".equals(objItem.FieldPropertyValue(sProp, "type"))
								&& !StringUtils.StringsAreEqual("mapview", objItem.FieldPropertyValue(sProp, "viewmode"))) {
							Point parentSize = getParentSize(context, objItem, sProp);
							Integer nNewWidth = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sProp,
									"width"), xoneApp.getAndroidFrameworkApplication().getBaseWidth(), parentSize.x,
									_screenWidth);
							Integer nNewHeight = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(sProp,
									"height"), xoneApp.getAndroidFrameworkApplication()
									.getBaseHeight(), parentSize.y, _screenHeight);

							if (_alwaysScroll) {
								_alwaysScroll = Boolean.valueOf(i == props.size());
							}

							// Fits the picture and keeps its aspect ratio. For example, a target
							// width of 600 and a 1200x800 picture give factor 0.5: a negative
							// height becomes 800 * 0.5 = 400, and a height of 500 becomes 250. For
							// a taller-than-wide picture, or a width of 0 or less, the factor
							// comes from the target height instead, and the width is scaled.
							if (StringUtils.StringsAreEqual("picturemap", objItem.FieldPropertyValue(sProp, "viewmode"))) {
								View vtmp = Utils.getViewFirstTag(v, "##PICTUREPOINTER##");

								if ((vtmp != null) && (vtmp instanceof XonePicturePointer)) {
									int picWidth = ((XonePicturePointer) vtmp).getPictureWidth();
									int picHeight = ((XonePicturePointer) vtmp).getPictureHeight();

									if (nNewWidth > 0) {
										if (picWidth >= picHeight) {
											double picFactor = (double) nNewWidth / picWidth;

											if (nNewHeight >= 0) {
												nNewHeight = (int) (nNewHeight * picFactor);
											} else {
												nNewHeight = (int) (picHeight * picFactor);
											}
										} else {
											if (nNewHeight > 0) {
												double picFactor = (double) nNewHeight / picHeight;

												if (nNewWidth >= 0) {
													nNewWidth = (int) (nNewWidth * picFactor);
												} else {
													nNewWidth = (int) (picWidth * picFactor);
												}
											}
										}
									} else {
										if (nNewHeight > 0) {
											double picFactor = (double) nNewHeight / picHeight;

											if (nNewWidth >= 0) {
												nNewWidth = (int) (nNewWidth * picFactor);
											} else {
												nNewWidth = (int) (picWidth * picFactor);
											}
										}
									}

									// The new size is applied only if the view already has layout
									// params, that is, once it has been added to a row.
									ViewGroup.LayoutParams lyView = v.getLayoutParams();

									if(lyView != null) {
										lyView.width = nNewWidth;
										lyView.height = nNewHeight;
										v.setLayoutParams(lyView);
									}
								}
							}
						}
					} catch (java.lang.Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			try {
				// List views are matched by a String tag equal to a refresh field. A non-String
				// tag would fail the cast and skip the rest of this block through the outer catch.
				if (refreshFields != null && refreshFields.length > 0 && _listContentsView != null) {
					for (int j = 0; j < _listContentsView.size(); ++j) {
						if (_listContentsView.get(j) instanceof ICollectionListView
								&& _listContentsView.get(j).getTag() != null) {
							String tag = (String) _listContentsView.get(j).getTag();

							if (Arrays.asList(refreshFields).contains(tag)) {
								((ICollectionListView) _listContentsView.get(j)).RefreshListAdapter();
							}
						}
					}
				}

				// Reapplies focused-state formatting to the EditText that still has focus, using a
				// freshly built CSS object for its property.
				if (_parent.getViewSelected() != null && _parent.getViewSelected() instanceof EditText
						&& ((EditText) _parent.getViewSelected()).hasFocus()) {
					try {
						String sProp = (String) _parent.getViewSelected().getTag();

						XoneCSSTextBox cssObj = new XoneCSSTextBox(_objItem, sProp, 1);
						XoneCSS.applyFocusFormatToTextBox(_parent, (EditText) _parent.getViewSelected(), cssObj, true,
								true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows or hides a frame together with its container. When the frame's direct parent is a
	 * ScrollView, the view two levels above that scroll view is toggled too. When the parent is
	 * tagged with a "##MODAL##" prefix, that parent is toggled. The frame itself is always set to
	 * GONE or VISIBLE.
	 */
	private static void refreshFrameVisibility(ViewGroup actualFrame, boolean bDisableVisible) {
		ViewGroup parent;

		parent = (ViewGroup) actualFrame.getParent();

		if (parent != null) {
			if (parent instanceof ScrollView) {
				parent = (ViewGroup) parent.getParent().getParent();

				if (parent != null) {
					if (bDisableVisible)
						parent.setVisibility(View.GONE);
					else {
						parent.setVisibility(View.VISIBLE);
					}
				}
			} else {
				Object mTag = parent.getTag();

				if ((mTag instanceof String) && ((String) mTag).startsWith("##MODAL##")) {
					if (bDisableVisible)
						parent.setVisibility(View.GONE);
					else {
						parent.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		if (bDisableVisible)
			actualFrame.setVisibility(View.GONE);
		else {
			actualFrame.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Re-reads the frame's width and height properties into the cached CSS, so changed or formula
	 * values take effect, and writes the recomputed size into the frame's existing layout params.
	 * The height limit is the parent frame's layout-param height or, without a parent frame,
	 * _parentHeight. The frame must already have layout params.
	 */
	private void refreshFrameSize(LinearLayout vFrame, XoneDataObject mObjItem, XoneCSSFrame mCssFrame)
			throws java.lang.Exception {
		int nScreenWidth = getResources().getDisplayMetrics().widthPixels;
		int nMaxHeight;

		LinearLayout mParentFrame = findParentFrame(mCssFrame.ParentFrame);

		if (mParentFrame != null)
			nMaxHeight = mParentFrame.getLayoutParams().height;
		else {
			nMaxHeight = _parentHeight;
		}

		mCssFrame.width = mObjItem.NodePropertyValue("frame", mCssFrame.PropName, "width");
		mCssFrame.height = mObjItem.NodePropertyValue("frame", mCssFrame.PropName, "height");

		Point mSize = getFrameSize(getContext(), mCssFrame, nScreenWidth, nMaxHeight);
		ViewGroup.LayoutParams mLayoutParams = vFrame.getLayoutParams();
		mLayoutParams.width = mSize.x;
		mLayoutParams.height = mSize.y;

		vFrame.setLayoutParams(mLayoutParams);
	}

	/**
	 * Same size rule as getFrameLayoutParams, without margins: a parent frame's layout-param size
	 * replaces the given maximums when it exists.
	 */
	private Point getFrameSize(Context context, XoneCSSFrame objCss, int nMaxWidth, int nMaxHeight) {
		int nParentWidth = nMaxWidth;
		int nParentHeight = nMaxHeight;

		if (!TextUtils.isEmpty(objCss.ParentFrame)) {
			LinearLayout vParent = findParentFrame(objCss.ParentFrame);

			if (vParent != null) {
				nParentWidth = vParent.getLayoutParams().width;
				nParentHeight = vParent.getLayoutParams().height;
			}
		}

		int nWidth = Utils.getDimensionFromString(context,
				XoneCSS.getStringValueFromMultiplesValues(objCss.width, String.valueOf("100%".equals(objCss.width) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT)),
				xoneApp.getAndroidFrameworkApplication().getBaseWidth(), nParentWidth, _screenWidth);
		int nHeight = Utils.getDimensionFromString(context,
				XoneCSS.getStringValueFromMultiplesValues(objCss.height, String.valueOf("100%".equals(objCss.height) ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT)),
				xoneApp.getAndroidFrameworkApplication().getBaseHeight(), nParentHeight, _screenHeight);

		Point mPoint = new Point();
		mPoint.x = nWidth;
		mPoint.y = nHeight;

		return mPoint;
	}

	/**
	 * Returns true for every property when refreshFields is null or empty. Otherwise it returns
	 * true only if the property name or its non-empty frame equals an entry. For example, {"frmA"}
	 * refreshes every property in frame frmA, while a property "NAME" outside it returns false.
	 */
	private static boolean checkifFieldRefresh(String frame, String propName, String[] refreshFields) {
		boolean bRefresh = true;

		if (refreshFields != null && refreshFields.length != 0) {
			for (int i = 0; i < refreshFields.length; i++) {
				if (refreshFields[i].equals(propName)) {
					return bRefresh;
				}
				if (!TextUtils.isEmpty(frame) && refreshFields[i].equals(frame)) {
					return bRefresh;
				}
			}

			bRefresh = false;
		}

		return bRefresh;
	}

	/**
	 * Finds the frame by tag, either in the whole tree or with findViewWithTag, and creates it
	 * when it is missing: frame events are registered, an optionally animated vertical layout is
	 * built and tagged, and an inner scroll view is added when "scroll" is true. Padding is
	 * applied on every call. Each padding property counts in units of 10dp; for example, lpadding
	 * 1.5 at density 2 gives 20 * 1.5 = 30 pixels. If the padding values cannot be read, 1 pixel
	 * is used on every side.
	 */
	private LinearLayout getFrameLayout(Context context, XoneDataObject objItem, String sFrame, String sTag,
			boolean bAllParentTree) {
		LinearLayout v;

		if (bAllParentTree) {
			v = (LinearLayout) Utils.getViewFirstTag(_mainView, sTag);
		} else {
			v = (LinearLayout) _mainView.findViewWithTag(sTag);
		}

		if (v == null) {
			EventsAttrList
			.addEvents(xoneApp.getApplication(), objItem, objItem.getOwnerCollection(), "frame", sFrame);
			v = createAnimatedFrame(getContext(), objItem, sFrame);
			v.setOrientation(LinearLayout.VERTICAL);
			v.setTag(sTag.toString());
			
			try {
				if(StringUtils.ParseBoolValue(objItem.NodePropertyValue("frame", sFrame, "scroll"), false)) {
					ScrollView scroll = new ScrollView(context);
					scroll.setTag("##SCROLL##");
					v.addView(scroll, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					
					LinearLayout vinternal = new LinearLayout(context);
					vinternal.setOrientation(LinearLayout.VERTICAL);
														
					scroll.setFillViewport(false);
					scroll.addView(vinternal, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		try {
			Double lMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "lpadding"), 0.0);
			Double rMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "rpadding"), 0.0);
			Double tMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "tpadding"), 0.0);
			Double bMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "bpadding"), 0.0);

			v.setPadding((int) (Utils.convertFromDIPtoPixel(context, 10.0F) * lMargin),
					(int) (Utils.convertFromDIPtoPixel(context, 10.0F) * tMargin),
					(int) (Utils.convertFromDIPtoPixel(context, 10.0F) * rMargin),
					(int) (Utils.convertFromDIPtoPixel(context, 10.0F) * bMargin));
		} catch (Exception e) {
			v.setPadding(1, 1, 1, 1);
		}

		return v;
	}
	
	/**
	 * A plain LinearLayout is returned unless an in or out animation is set; in that case an
	 * AnimatedLinearLayout is built with delays that default to 250 ms each. Any failure also
	 * falls back to a plain LinearLayout.
	 */
	private static LinearLayout createAnimatedFrame(Context context, IXoneObject objItem, String sFrame) {
		LinearLayout v;
		
		try {
			String sInAnimation = objItem.NodePropertyValue("frame", sFrame, "animation-in");
			String sOutAnimation = objItem.NodePropertyValue("frame", sFrame, "animation-out");
			
			if(TextUtils.isEmpty(sInAnimation) && TextUtils.isEmpty(sOutAnimation)) {
				v = new LinearLayout(context);
			} else {
				int nInDuration = NumberUtils.SafeToInt(objItem.NodePropertyValue("frame", sFrame, "animation-in-delay"), 250);
				int nOutDuration = NumberUtils.SafeToInt(objItem.NodePropertyValue("frame", sFrame, "animation-out-delay"), 250);
				
				v = new AnimatedLinearLayout(context, sInAnimation, nInDuration, 
						sOutAnimation, nOutDuration);				
			}
			
			v.setOrientation(LinearLayout.VERTICAL);
			v.setSoundEffectsEnabled(false);
		}catch(Exception ex) {
			ex.printStackTrace();
			v = new LinearLayout(context);
		}
		
		return v;
	}
	
	/**
	 * Builds a scrolling frame: a wrapper FrameLayout registered in _listContentsView, so the
	 * outer form does not take its touches, around a horizontal or vertical scroll view that
	 * contains the tagged inner LinearLayout. The inner size comes from the frame's width and
	 * height against its parent size. Scroll changes fire the frame's "onscroll" script callback,
	 * and padding follows the same 10dp-unit rule as getFrameLayout.
	 */
	private FrameLayout getScrollFrameLayout(Context context, XoneDataObject objItem, final String sFrame, String sTag) {
		FrameLayout v = null;

		if (v == null) {
			EventsAttrList
					.addEvents(xoneApp.getApplication(), objItem, objItem.getOwnerCollection(), "frame", sFrame);
			v = new FrameLayout(context);

			if (_listContentsView == null) {
				_listContentsView = new ArrayList<View>();
			}

			addViewToListContent(v);

			try {
				LinearLayout vinternal = new LinearLayout(context);
				vinternal.setTag(sTag);
				ViewGroup scroll;

				// Only the exact value "horizontal" selects horizontal scrolling; the inner layout
				// is vertical in both cases.
				if ("horizontal".equals(_objItem.NodePropertyValue("frame", sFrame, "orientation"))) {
					scroll = new XoneHorizontalScrollView(getContext());
					vinternal.setOrientation(LinearLayout.VERTICAL);
				} else {
					scroll = new XoneScrollView(getContext());
					((XoneScrollView) scroll).setFillViewport(true);
					vinternal.setOrientation(LinearLayout.VERTICAL);
				}

				((IScrollViewListener) scroll).setOnScrollChangedListener(new IScrollViewListener.OnScrollChangedListener() {
					@Override
					public void onScrollChanged(ViewGroup scroll, int l, int t, int oldl, int oldt) {

						@SuppressWarnings("rawtypes")
						LinkedHashMap<String, CopyOnWriteArrayList> callback = _parent.getEventCallback(Utils
								.generateEventKey("onscroll", sFrame));

						if ((callback != null) && (scroll.getChildCount() != 0)) {
							View v = scroll.getChildAt(0);

							List<CXoneNameValuePair> list = new ArrayList<CXoneNameValuePair>();
							EventOnScroll e = new EventOnScroll(_objItem.getOwnerApp());
							e.target = sFrame;
							e.objItem = _objItem;
							e.dx = (v.getWidth() - scroll.getWidth() - scroll.getScrollX());
							e.dy = (v.getHeight() - scroll.getHeight() - scroll
									.getScrollY());
							e.width = v.getWidth();
							e.height = v.getHeight();
							e.scrollX = scroll.getScrollX();
							e.scrollY = scroll.getScrollY();
							list.add(new CXoneNameValuePair("e", e));

							EventCallbackAsyncTask theTask = new EventCallbackAsyncTask(
									new WeakReference<XoneBaseActivity>(_parent), _objItem,
									_parent.getHandler(), callback, _parent.vLoadingScreen, null, list.toArray());

							// On Honeycomb and later, the serial executor is requested explicitly,
							// so scroll events run one after another and in order.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								theTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[0]);
							} else {
								theTask.execute(new Boolean[] { Boolean.valueOf(true) });
							}
						}
					}
				});

				Point parentSize = frameGetParentSize(context, objItem, sFrame);
				int nWidth = Utils.getDimensionFromString(context, objItem.NodePropertyValue("frame", sFrame, "width"),
						xoneApp.getAndroidFrameworkApplication().getBaseWidth(), parentSize.x, _screenWidth);
				int nHeight = Utils.getDimensionFromString(context,
						objItem.NodePropertyValue("frame", sFrame, "height"), xoneApp.getAndroidFrameworkApplication()
						.getBaseHeight(), parentSize.y, _screenHeight);
				
				boolean bScrollbarFading = StringUtils.ParseBoolValue(objItem.NodePropertyValue("frame", sFrame, 
						"scrollbar-fading"), true);	
				
				scroll.setScrollbarFadingEnabled(bScrollbarFading);
				// On any touch, the scroll view asks its ancestors not to intercept. Returning
				// false lets the scroll view still handle the event itself.
				scroll.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						v.getParent().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});

				scroll.setTag("##SCROLL##");
				
				v.addView(scroll);
				// The inner content is given the frame's resolved width and height, which may be
				// the MATCH_PARENT or WRAP_CONTENT constants.
				scroll.addView(vinternal, nWidth, nHeight);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		try {
			Double lMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "lpadding"), 0.0);
			Double rMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "rpadding"), 0.0);
			Double tMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "tpadding"), 0.0);
			Double bMargin = Utils.getDoubleValue(objItem.NodePropertyValue("frame", sFrame, "bpadding"), 0.0);

			v.setPadding((int) (Utils.convertFromDIPtoPixel(context, 10.0F) * lMargin),
					(int) (Utils.convertFromDIPtoPixel(context, 10.0F) * tMargin),
					(int) (Utils.convertFromDIPtoPixel(context, 10.0F) * rMargin),
					(int) (Utils.convertFromDIPtoPixel(context, 10.0F) * bMargin));
		} catch (Exception e) {
			v.setPadding(1, 1, 1, 1);
		}

		return v;
	}

	/**
	 * The parent's maximum screen size, with the tab bar height taken off the height.
	 */
	private Point getScreenDimensions() {
		return new Point(_parent._MaxScreenWidth, _parent._MaxScreenHeight - _parent._tabHeight);
	}

	/**
	 * Returns a known frame's layout-param width and height, which may be negative constants. The
	 * result is (0,0) for an empty name, a frame not listed in _frameList, or a frame that is not
	 * a LinearLayout.
	 */
	private Point getDimensionsFromFrame(String sFrame) {
		Point point;

		if ((TextUtils.isEmpty(sFrame)) || (_frameList == null) || (_frameList.size() == 0)) {
			point = new Point(0, 0);
		} else {
			if (_frameList.contains(sFrame)) {
				View v = findViewWithTag("##FRAME##" + sFrame);

				if ((v == null) || (!(v instanceof LinearLayout))) {
					point = new Point(0, 0);
				} else {
					ViewGroup.LayoutParams ly = ((LinearLayout) v).getLayoutParams();
					point = new Point(ly.width, ly.height);
					return point;
				}
			} else {
				point = new Point(0, 0);
			}
		}

		return point;
	}

	/**
	 * Reference size for a property's widget. A framed property uses its frame's layout-param
	 * size. An unframed property in the fixed group uses the screen width and the group's
	 * "height". Anything else uses the screen dimensions. The fixed group is the collection's
	 * "fixed-group" or, when that is empty, the property's own group if that group has fixed=true.
	 */
	public Point getParentSize(Context context, IXoneObject objItem, String propname) {
		Point screenDimensions;

		if ((objItem == null) || (TextUtils.isEmpty(propname))) {
			screenDimensions = getScreenDimensions();
		} else {
			String sContainer;

			try {
				sContainer = objItem.FieldPropertyValue(propname, "frame");
			} catch (Exception e) {
				return getScreenDimensions();
			}

			if (TextUtils.isEmpty(sContainer)) {
				try {
					IXoneCollection dataColl = objItem.getOwnerCollection();
					String sFixedGroup = dataColl.CollPropertyValue("fixed-group");
					String sActualGroup = objItem.FieldPropertyValue(propname, "group");

					if ((TextUtils.isEmpty(sFixedGroup))
							&& (Boolean.parseBoolean(dataColl.GroupPropertyValue(sActualGroup, "fixed")))) {
						sFixedGroup = sActualGroup;
					}

					if ((!TextUtils.isEmpty(sFixedGroup)) && (!TextUtils.isEmpty(sActualGroup))
							&& (sFixedGroup.compareTo(sActualGroup) == 0)) {
						int nHeight = Utils.getDimensionFromString(context,
								dataColl.GroupPropertyValue(sActualGroup, "height"), xoneApp
								.getAndroidFrameworkApplication().getBaseHeight(), this._screenHeight,
								this._screenHeight);
						return new Point(_parent._MaxScreenWidth, nHeight);
					}
				} catch (Exception ex) {
				}

				screenDimensions = getScreenDimensions();
			} else {
				screenDimensions = getDimensionsFromFrame(sContainer);
			}
		}

		return screenDimensions;
	}

	/**
	 * Same as getParentSize but for a frame: it uses the size of the frame's own parent frame, or
	 * the screen dimensions when there is none or on error.
	 */
	public Point frameGetParentSize(Context mContext, XoneDataObject mObjItem, String sFrameName) {
		Point point;
		if ((mObjItem == null) || (TextUtils.isEmpty(sFrameName))) {
			point = getScreenDimensions();
		} else {
			try {
				String sContainer = mObjItem.NodePropertyValue("frame", sFrameName, "frame");
				if (TextUtils.isEmpty(sContainer)) {
					point = getScreenDimensions();
				} else {
					point = getDimensionsFromFrame(sContainer);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				point = getScreenDimensions();
			}
		}

		return point;
	}

	/**
	 * A frame is visible only if it and every known ancestor frame are VISIBLE. Frames not yet in
	 * _frameList, or not found in the tree, count as visible, which ends the recursion at the
	 * top-level frame.
	 */
	private boolean getVisibilityFromFrame(XoneDataObject objItem, String sFrame) {
		boolean bVisible = true;

		if ((TextUtils.isEmpty(sFrame)) || (_frameList == null) || (_frameList.size() == 0)) {
			bVisible = true;
		} else {
			try {
				if (_frameList.contains(sFrame)) {
					View v = findViewWithTag("##FRAME##" + sFrame);

					if (v != null) {
						bVisible = (getVisibilityFromFrame(objItem, objItem.NodePropertyValue("frame", sFrame, "frame")))
								&& (v.getVisibility() == View.VISIBLE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return bVisible;
	}

	/**
	 * A null item or empty property name gives false. A property without a frame gives true, and
	 * an error reading the frame gives true.
	 */
	private boolean getParentVisibility(XoneDataObject objItem, String propname) {
		boolean bVisible = true;

		if ((objItem != null) && (!TextUtils.isEmpty(propname))) {
			String sFrame;

			try {
				sFrame = objItem.FieldPropertyValue(propname, "frame");
			} catch (Exception e) {
				return bVisible;
			}

			if (TextUtils.isEmpty(sFrame))
				bVisible = true;
			else
				bVisible = getVisibilityFromFrame(objItem, sFrame);
		} else {
			bVisible = false;
		}

		return bVisible;
	}

	/**
	 * Creates or refreshes the widget for one property and returns it for the caller to add to a
	 * row; null means nothing was created. A "classid" property takes priority: the view found by
	 * the tag "classid.property" is refreshed, or a new instance from XoneViewFactory is built
	 * through its createView. Otherwise the widget is chosen by type prefix and view mode, and the
	 * matching PropertyFactory generator or control constructor is called. Several controls are
	 * reused by tag and refreshed instead of being rebuilt.
	 */
	private View setPropItem(Context context, ViewGroup parent, XoneDataObject objItem, PropData prop, Boolean bStart,
			Boolean bEnd, Boolean bLast, Boolean bDisableEdit) {
		View v = null;

		if ((objItem != null) && (prop != null)) {
			try {
				Boolean bNew = false;
				StringBuilder sTag = new StringBuilder("##FRAME##");
				sTag.append(prop.getPropName());

				String sProp = prop.getPropName();
				String sType = objItem.FieldPropertyValue(sProp, "type");
				Point parentSize = getParentSize(context, objItem, sProp);
				boolean parentVisible = getParentVisibility(objItem, sProp);
				String sLinkedTo = objItem.FieldPropertyValue(sProp, "linkedto");
				String sLinkedField = objItem.FieldPropertyValue(sProp, "linkedfield");
				// Text-typed fields with the mask "Hh#:#Mm" are treated as time-only and sent to
				// the date/time generator further down.
				Boolean bOnlyTime = (sType.startsWith("T"))
						&& (StringUtils.StringsAreEqual("Hh#:#Mm", objItem.FieldPropertyValue(sProp, "mask")));

				// An empty type is treated as plain text "T".
				if (StringUtils.IsEmptyString(sType)) {
					sType = "T";
				}

				String clsid = objItem.FieldPropertyValue(sProp, "classid");

				if (!TextUtils.isEmpty(clsid)) {
					try {
						v = findViewWithTag(clsid + "." + prop.getPropName());

						if (v == null) {
							Object viewObj = XoneViewFactory.getViewInstance(getContext(), clsid);

							if (viewObj != null) {
								// Pager and grid views are called directly, tagged for reuse, and
								// registered so their touches are not intercepted.
								if ((viewObj instanceof XoneContentPager)) {
									((XoneContentPager) viewObj).createView(context,
											xoneApp.getAndroidFrameworkApplication(), this, objItem, prop, bStart,
											bEnd, bLast, bDisableEdit, null, parentSize.x, parentSize.y, _screenWidth,
											_screenHeight, 1, 100, 100);
									v = (View) viewObj;
									v.setTag(clsid + "." + prop.getPropName());

									addViewToListContent(v);
								} else if ((viewObj instanceof XoneGridPropContentView)) {
									((XoneGridPropContentView) viewObj).createView(
											context,
											xoneApp.getAndroidFrameworkApplication(), this, objItem, prop, bStart, bEnd,
											bLast, bDisableEdit, null, parentSize.x, parentSize.y, _screenWidth,
											_screenHeight, 1, 100, 100);
									v = (View) viewObj;
									v.setTag(clsid + "." + prop.getPropName());

									addViewToListContent(v);
								} else if ((viewObj instanceof IXoneView)) {
									Class<?>[] methodParameterDefinitions = new Class<?>[17];
									methodParameterDefinitions[0] = Context.class;
									methodParameterDefinitions[1] = IXoneAndroidApp.class;
									methodParameterDefinitions[2] = IEditBaseContent.class;
									methodParameterDefinitions[3] = IXoneObject.class;
									methodParameterDefinitions[4] = PropData.class;
									methodParameterDefinitions[5] = Boolean.class;
									methodParameterDefinitions[6] = Boolean.class;
									methodParameterDefinitions[7] = Boolean.class;
									methodParameterDefinitions[8] = Boolean.class;
									methodParameterDefinitions[9] = IXoneCSSBaseObject.class;
									methodParameterDefinitions[10] = Integer.class;
									methodParameterDefinitions[11] = Integer.class;
									methodParameterDefinitions[12] = Integer.class;
									methodParameterDefinitions[13] = Integer.class;
									methodParameterDefinitions[14] = Integer.class;
									methodParameterDefinitions[15] = Integer.class;
									methodParameterDefinitions[16] = Integer.class;

									Object[] methodParams = new Object[17];
									methodParams[0] = context;
									methodParams[1] = xoneApp.getAndroidFrameworkApplication();
									methodParams[2] = this;
									methodParams[3] = objItem;
									methodParams[4] = prop;
									methodParams[5] = bStart;
									methodParams[6] = bEnd;
									methodParams[7] = bLast;
									methodParams[8] = bDisableEdit;
									methodParams[9] = null;
									methodParams[10] = parentSize.x;
									methodParams[11] = parentSize.y;
									methodParams[12] = _screenWidth;
									methodParams[13] = _screenHeight;
									methodParams[14] = 1;
									methodParams[15] = 100;
									methodParams[16] = 100;

									Method method = viewObj.getClass().getDeclaredMethod("createView",
											methodParameterDefinitions);
									method.invoke(viewObj, methodParams);
									v = (View) viewObj;
									v.setTag(clsid + "." + prop.getPropName());
								} else {
									Class<?>[] methodParameterDefinitions = new Class<?>[17];
									methodParameterDefinitions[0] = Context.class;
									methodParameterDefinitions[1] = IXoneAndroidApp.class;
									methodParameterDefinitions[2] = IEditBaseContent.class;
									methodParameterDefinitions[3] = IXoneObject.class;
									methodParameterDefinitions[4] = PropData.class;
									methodParameterDefinitions[5] = Boolean.class;
									methodParameterDefinitions[6] = Boolean.class;
									methodParameterDefinitions[7] = Boolean.class;
									methodParameterDefinitions[8] = Boolean.class;
									methodParameterDefinitions[9] = IXoneCSSBaseObject.class;
									methodParameterDefinitions[10] = Integer.class;
									methodParameterDefinitions[11] = Integer.class;
									methodParameterDefinitions[12] = Integer.class;
									methodParameterDefinitions[13] = Integer.class;
									methodParameterDefinitions[14] = Integer.class;
									methodParameterDefinitions[15] = Integer.class;
									methodParameterDefinitions[16] = Integer.class;

									Object[] methodParams = new Object[17];
									methodParams[0] = context;
									methodParams[1] = xoneApp.getAndroidFrameworkApplication();
									methodParams[2] = this;
									methodParams[3] = objItem;
									methodParams[4] = prop;
									methodParams[5] = bStart;
									methodParams[6] = bEnd;
									methodParams[7] = bLast;
									methodParams[8] = bDisableEdit;
									methodParams[9] = null;
									methodParams[10] = parentSize.x;
									methodParams[11] = parentSize.y;
									methodParams[12] = _screenWidth;
									methodParams[13] = _screenHeight;
									methodParams[14] = 1;
									methodParams[15] = 100;
									methodParams[16] = 100;

									Method method = viewObj.getClass().getMethod("createView",
											methodParameterDefinitions);
									v = (View) method.invoke(viewObj, methodParams);
								}
							}
						} else if ((v instanceof XoneContentPager)) {
							((XoneContentPager) v).Refresh(context, xoneApp.getAndroidFrameworkApplication(), this,
									objItem, prop, bDisableEdit, null, parentSize.x, parentSize.y, _screenWidth,
									_screenHeight, 1, null, 100, 100);
						} else if ((v instanceof XoneGridPropContentView)) {
							((XoneGridPropContentView) v).Refresh(context, xoneApp.getAndroidFrameworkApplication(), this,
									objItem, prop, bDisableEdit, null, parentSize.x, parentSize.y, _screenWidth,
									_screenHeight, 1, null, 100, 100);
						} else if ((v instanceof IXoneView)) {
							// Existing IXoneView instances are refreshed through reflection with
							// the 15-argument Refresh signature.
							WrapReflection.invokePublicMethod(v, "Refresh", new Object[] { context,
									xoneApp.getAndroidFrameworkApplication(), this, objItem,
									prop, bDisableEdit, null, parentSize.x, parentSize.y,
									_screenWidth, _screenHeight, 1, null, 100, 100 });
						} else if ((v instanceof IRefreshable)) {
							((IRefreshable) v).refreshView(context,
									xoneApp.getAndroidFrameworkApplication(), this, objItem, prop, bStart, bEnd,
									bLast, bDisableEdit, null, parentSize.x, parentSize.y, _screenWidth, _screenHeight,
									1, 100, 100);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Type dispatch runs only when no classid view was produced.
				if (v == null) {
					// Z properties branch on "viewmode": picturemap, mapview (embedded or
					// generated), slideview, gridview, expanview, calendarview, or the generic Z
					// generator.
					if (sType.equals("Z")) {
						String sViewMode = objItem.FieldPropertyValue(sProp, "viewmode");

						if (StringUtils.StringsAreEqual("picturemap", sViewMode)) {
							v = PropertyFactory.generateTypeZPictureMap(this,
									xoneApp.getAndroidFrameworkApplication(), context, parent,
									objItem, prop, bDisableEdit, parentSize.x, parentSize.y, _parent, _handler,
									_screenWidth, _screenHeight);
						} else if (StringUtils.StringsAreEqual("mapview", sViewMode)) {

							if (Boolean.valueOf(Boolean.parseBoolean(objItem.FieldPropertyValue(sProp,
									"mapview-embedded"))) == true) {

								// An embedded map is reused when a view tagged "##ITEM##" plus the
								// property name exists, and only its data is refreshed; a new one
								// is registered in the content list.
								v = findViewWithTag("##ITEM##" + prop.getPropName());

								if (v == null) {
									v = new XoneMapsViewEmbed(getContext());
									((XoneMapsViewEmbed) v).createView(
											context,
											xoneApp.getAndroidFrameworkApplication(), this, objItem, prop, bStart, bEnd,
											bLast, bDisableEdit, null, parentSize.x, parentSize.y, _screenWidth,
											_screenHeight, 1, 100, 100);

									addViewToListContent(v);
								} else {
									((XoneMapsViewEmbed) v).refresh(context, objItem);
								}
							} else {
								v = PropertyFactory.generateTypeZMapView(this,
										xoneApp.getAndroidFrameworkApplication(), context, parent,
										objItem, prop, bDisableEdit, parentSize.x, parentSize.y, parentVisible,
										 _screenWidth, _screenHeight, _internalCacheAttributes);
							}
						} else if (StringUtils.StringsAreEqual("slideview", sViewMode)) {
							v = PropertyFactory.generateTypeZSlideView(this,
									xoneApp.getAndroidFrameworkApplication(), _parent, context,
									parent, objItem, prop, bDisableEdit, parentSize.x, parentSize.y, _screenWidth,
									_screenHeight, _handler);
						} else if (StringUtils.StringsAreEqual("gridview", sViewMode)) {
							v = PropertyFactory.generateTypeZGridView(this,
									xoneApp.getAndroidFrameworkApplication(), _parent, context,
									parent, objItem, prop, bDisableEdit, parentSize.x, parentSize.y, parentVisible,
									 _screenWidth, _screenHeight, _handler);
						} else if (StringUtils.StringsAreEqual("expanview", sViewMode)) {
							v = PropertyFactory.generateTypeZExpanView(this,
									xoneApp.getAndroidFrameworkApplication(), _parent, context,
									parent, objItem, prop, bDisableEdit, parentSize.x, parentSize.y, parentVisible,
									_handler, _screenWidth, _parentHeight, _screenHeight);
						} else if (StringUtils.StringsAreEqual("calendarview", sViewMode)) {
							v = PropertyFactory.generateTypeZCalendarView(this,
									xoneApp.getAndroidFrameworkApplication(), context, parent,
									objItem, prop, bDisableEdit, parentSize.x, parentSize.y, parentVisible,
									_screenWidth, _screenHeight);
						} else {
							v = PropertyFactory.generateTypeZ(this, xoneApp.getAndroidFrameworkApplication(), _parent,
									parent, objItem, prop, bDisableEdit, parentSize.x, parentSize.y, parentVisible,
									_handler, _screenWidth, _parentHeight, _screenHeight);
						}
					} else {
						if (sType.equals("IMG")) {
							// "readonly" defaults to true, so IMG fields show an image unless they
							// are explicitly editable. Editable ones get the same photo control as
							// PH fields.
							if (StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "readonly"), true)) {
								v = PropertyFactory.generateTypeIMG(this,
										xoneApp.getAndroidFrameworkApplication(), context, parent,
										objItem, prop, bDisableEdit, parentSize.x, parentSize.y, parentVisible,
										 _screenWidth, _screenHeight);
							} else {
								v = PropertyFactory.generateTypePH(this, context, parent,
										objItem, prop, bDisableEdit, parentSize.x, parentSize.y, _screenWidth,
										_screenHeight, parentVisible, _internalCacheAttributes);
							}
						} else if (sType.equals("KEYPAD")) {
							// A keypad is reused by the plain property-name tag inside the given
							// parent and refreshed; otherwise a new one is built.
							v = parent.findViewWithTag(sProp);
							if (v == null) {
								v = new XOneNumericKeypad(getContext(), objItem, sProp, parentSize.x, parentSize.y,
										_screenWidth, _screenHeight);
							} else {
								XOneNumericKeypad theKeypad = (XOneNumericKeypad) v;
								theKeypad.refreshXOneProperty(objItem, sProp, parentSize.x, parentSize.y, _screenWidth,
										_screenHeight);
							}
						} else if (sType.equals("WEB")) {
							v = PropertyFactory.generateTypeWEB(this, context, objItem, sProp, parentSize.x,
									parentSize.y, xoneApp.getAndroidFrameworkApplication().getBaseWidth(),
									xoneApp.getAndroidFrameworkApplication().getBaseHeight(), _screenWidth, _screenHeight,
									bDisableEdit);
						} else if (!StringUtils.IsEmptyString(sLinkedTo) && !StringUtils.IsEmptyString(sLinkedField)) {
							if ((StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "showinline"), false))
									|| (xoneApp.getAndroidFrameworkApplication().getCompatibilityMode())) {
								v = PropertyFactory.generateShowInline(this,
										xoneApp.getAndroidFrameworkApplication(), context, parent,
										objItem, prop, bDisableEdit, parentSize.x, parentSize.y, parentVisible,
										 _screenWidth, _screenHeight, _internalCacheAttributes);
							} else {
								v = PropertyFactory.generateMapCol(this,
										xoneApp.getAndroidFrameworkApplication(), _parent, context, parent, objItem,
										prop, bDisableEdit, parentSize.x, parentSize.y, parentVisible,  _screenWidth,
										_screenHeight, _internalCacheAttributes);
							}
						} else {
							if (sType.startsWith("B")) {
								v = PropertyFactory.generateTypeB(this,
										xoneApp.getAndroidFrameworkApplication(), context, parent,
										objItem, prop, bDisableEdit, parentSize.x, parentSize.y, parentVisible,
										 _screenWidth, _screenHeight, _internalCacheAttributes);
							} else {
								if (sType.equals("VD")) {
									v = PropertyFactory.generateTypeVD(this, context,
											parent, objItem, prop, bDisableEdit, _internalCacheAttributes,
											parentSize.x, parentSize.y, parentVisible,  _screenWidth, _screenHeight);
								} else {
									if (sType.equals("PH")) {
										v = PropertyFactory.generateTypePH(this, context, parent,
												objItem, prop, bDisableEdit, parentSize.x, parentSize.y, _screenWidth,
												_screenHeight, parentVisible, _internalCacheAttributes);
									} else {
										if (sType.equals("NC")) {
											v = PropertyFactory.generateTypeNC(this,
													xoneApp.getAndroidFrameworkApplication(), context, parent,
													objItem, prop, bDisableEdit, parentSize.x, parentSize.y, parentVisible,
													 _screenWidth, _screenHeight, _internalCacheAttributes);
										} else {
											// Numeric fields with a view mode are sliders, reused
											// by the "##ITEM##" tag. A view mode other than slider
											// or rounded-slider keeps whatever view that tag
											// found, possibly null. Without a view mode, a numeric
											// field is an ordinary editable field.
											if (sType.startsWith("N")) {
												String sViewMode = objItem.FieldPropertyValue(sProp, "viewmode");

												if (!TextUtils.isEmpty(sViewMode)) {
													v = parent.findViewWithTag("##ITEM##" + sProp);

													if (sViewMode.compareToIgnoreCase("slider") == 0) {
														if (v == null) {
															v = new XOneSlider(context, objItem, prop, bDisableEdit.booleanValue(),
																	parentSize.x, parentSize.y, _screenWidth, _screenHeight);
														} else {
															((XOneSlider) v).refreshXOneProperty(objItem, prop);
														}
													} else if (sViewMode.compareToIgnoreCase("rounded-slider") == 0) {
														if (v == null) {
															v = new XOneRoundedSlider(context, objItem, prop,
																	bDisableEdit.booleanValue(), parentSize.x, parentSize.y,
																	_screenWidth, _screenHeight);
														} else {
															((XOneRoundedSlider) v).refreshXOneProperty(objItem, prop);
														}
													}
												} else {
													v = PropertyFactory.generateEditable(this,
															xoneApp.getAndroidFrameworkApplication(), _parent, context,
															parent, objItem, prop, bDisableEdit, parentSize.x,
															parentSize.y, parentVisible,  _screenWidth, _screenHeight,
															_internalCacheAttributes);
												}
											} else {
												// Drawing controls are reused by tag and refreshed
												// with fresh data and sizes instead of being
												// rebuilt.
												if (sType.equals("DR")) {
													v = parent.findViewWithTag("##ITEM##" + sProp);

													if (v == null) {
														v = new XOneDrawing(getContext(), objItem, prop, bDisableEdit,
																parentSize.x, parentSize.y, parentVisible,
																_screenWidth, _screenHeight, _internalCacheAttributes);
													} else {
														((XOneDrawing) v).setData(objItem, prop, bDisableEdit,
																parentSize.x, parentSize.y, parentVisible,
																_screenWidth, _screenHeight, _internalCacheAttributes);
														((XOneDrawing) v).refresh();
													}
												} else {
													if ((sType.startsWith("D")) || (bOnlyTime)) {
														v = PropertyFactory.generateTypeDorDTorTT(
																this,
																xoneApp.getAndroidFrameworkApplication(), context,
																parent, objItem, prop, bDisableEdit, parentSize.x,
																parentSize.y, parentVisible,  _screenWidth,
																_screenHeight, _internalCacheAttributes);
													} else {
														if (sType.equals("TL")) {
															v = PropertyFactory.generateTypeTL(this,
																	xoneApp.getAndroidFrameworkApplication(), context,
																	parent, objItem, prop, parentSize.x, parentSize.y,
																	parentVisible, _screenWidth, _screenHeight);
														} else {
															if (sType.equals("AT")) {
																v = PropertyFactory.generateTypeAT(this,
																		xoneApp.getAndroidFrameworkApplication(),
																		context, parent, objItem, prop, bDisableEdit,
																		parentSize.x, parentSize.y, parentVisible,
																		 _screenWidth, _screenHeight,
																		_internalCacheAttributes);
															} else {
																// Text and X types become barcode fields when
																// "barcode" is set, use the V2 editable generator
																// when the type starts with "TN", and use the
																// standard editable generator otherwise. A type that
																// matches no branch returns null.
																if ((sType.startsWith("T")) || (sType.startsWith("X"))) {
																	if (StringUtils.ParseBoolValue(
																			objItem.FieldPropertyValue(sProp,"barcode"),false)) {
																		v = PropertyFactory.generateBarcodeItem(
																				this,
																				xoneApp.getAndroidFrameworkApplication(),
																				_parent, context, parent, objItem,
																				prop, bDisableEdit, parentSize.x,
																				parentSize.y, parentVisible, 
																				_screenWidth, _screenHeight,
																				_internalCacheAttributes);
																	} else {
																		if (sType.startsWith("TN")) {
																			v = PropertyFactory.generateEditableV2(
																					this,
																					xoneApp.getAndroidFrameworkApplication(),
																					_parent, context, parent, objItem,
																					prop, bDisableEdit, parentSize.x,
																					parentSize.y, parentVisible,
																					 _screenWidth, _screenHeight,
																					_internalCacheAttributes);
																		} else {
																			v = PropertyFactory.generateEditable(
																					this,
																					xoneApp.getAndroidFrameworkApplication(),
																					_parent, context, parent, objItem,
																					prop, bDisableEdit, parentSize.x,
																					parentSize.y, parentVisible,
																					 _screenWidth, _screenHeight,
																					_internalCacheAttributes);
																		}

																	}

																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}

				if ((v != null) && (bNew)) {
					if (v.getLayoutParams() == null)
						parent.addView(v, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					else {
						parent.addView(v);
					}
				}
			} catch (Exception e) {
				// Any failure discards the view built so far and returns null, and callers skip
				// null results.
				e.printStackTrace();
				v = null;
			}
		}

		return v;
	}

	private void createPhoneCall(String sPhoneNumber) {
		// ACTION_CALL places the call directly instead of opening the dialer, and the new-task
		// flag lets the call start as its own task.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sPhoneNumber));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_parent.startActivity(intent);
	}

	/**
	 * Builds the map-collection filter from the typed text, with single quotes doubled for SQL.
	 * With a template, ##VAL## is replaced by the text; when checkChange is set and the text
	 * equals the field's raw stored value, it is replaced by an empty string instead. Without a
	 * template, a LIKE clause on the linked field is built, but only when the text is non-empty
	 * and differs from the stored value. For example, "ab'c" on linked field NAME gives "NAME like
	 * '%ab''c%'". Null means no filter.
	 */
	private String applyFilterValues(String sFilter, String sProp, String sMapTxtVal, String sLinkedField, boolean checkChange) {
		try {
			String s;
			if (!TextUtils.isEmpty(sFilter)) {
				if (TextUtils.isEmpty(sMapTxtVal)) {
					s = sFilter.replace("##VAL##", "");
				} else if (!TextUtils.equals(_objItem.GetRawStringField(sProp), sMapTxtVal) && checkChange
						|| !checkChange) {
					s = sFilter.replace("##VAL##", sMapTxtVal.replace("'", "''"));
				} else {
					s = sFilter.replace("##VAL##", "");
				}
			} else if (!TextUtils.isEmpty(sMapTxtVal)
					&& !TextUtils.equals(_objItem.GetRawStringField(sProp), sMapTxtVal)) {
				if (!TextUtils.equals(_objItem.GetRawStringField(sProp), sMapTxtVal) && checkChange
						|| !checkChange) {
					StringBuilder bld = new StringBuilder(sLinkedField);
					bld.append(" like '%");
					bld.append(sMapTxtVal.replace("'", "''"));
					bld.append("%'");

					s = bld.toString();
				} else {
					s = null;
				}
			} else {
				s = null;
			}

			return s;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return null;
	}

	/**
	 * Routes every click on a built control by view id. Most branches first call
	 * updateLastFoscusView and ignore the click when it returns false; they then record the
	 * selected property and view on the parent before acting. Any exception is shown through the
	 * error dialog.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		try {
			View vtxt = null;
			String sProp = null;
			int id = v.getId();

			if (id == R.id.editslidebutton) {
				// The slide button's grandparent is the content slider, which switches its view
				// using the screen width.
				XoneContentSlider slide = (XoneContentSlider) v.getParent().getParent();
				slide.changeView(getContext(), _parent.getResources().getDisplayMetrics().widthPixels);
			} else if (id == R.id.editundo) {
				// Undo restores the remembered old value, or the current raw value when there is
				// none, places the cursor at the end of the text, writes the value back through
				// the parent and refocuses the field.
				vtxt = Utils.getViewFirstID(v, R.id.edittext);
				if (vtxt != null) {
					sProp = (String) vtxt.getTag();
					if (!StringUtils.IsEmptyString(sProp)) {
						String sOldValue;

						if (_objItem.getOldItem(sProp) != null) {
							sOldValue = String.valueOf(_objItem.getOldItem(sProp));
						} else {
							sOldValue = _objItem.GetRawStringField(sProp);
						}

						if (sOldValue != null) {
							((EditText) vtxt).setText(sOldValue);
							((EditText) vtxt).setSelection(sOldValue.length());
						} else {
							((EditText) vtxt).setText(null);
						}

						_parent.UpdateDataObjecValue(_objItem, sProp, sOldValue);
						vtxt.requestFocus();
					}
				}
			} else if (id == R.id.editdelete) {
				// Delete empties the text and hides the delete button itself, then refocuses the
				// field and shows the keyboard. The cleared value is not written to the object
				// here.
				vtxt = Utils.getViewFirstID(v, R.id.edittext);
				if (vtxt != null) {
					sProp = (String) vtxt.getTag();
					if (!StringUtils.IsEmptyString(sProp)) {
						((EditText) vtxt).setText(null);
						v.setVisibility(View.GONE);

						vtxt.requestFocus();
						inputMethodManager.showSoftInput(vtxt, InputMethodManager.SHOW_IMPLICIT);
					}
				}
			} else if (id == R.id.editphotoshut) {
				// The shutter opens signature capture for editable IMG fields, using a
				// "clear-interval" that defaults to 120000. VD fields get video capture with an
				// optional "max-duration". Every other type gets the camera.
				if (_parent.updateLastFoscusView()) {
					sProp = (String) v.getTag();
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(null);

					String sType = _objItem.FieldPropertyValue(sProp, "type");
					int nFileMaxWidth = NumberUtils.SafeToInt(_objItem.FieldPropertyValue(sProp, "file-maxwidth"));
					int nFileMaxHeight = NumberUtils.SafeToInt(_objItem.FieldPropertyValue(sProp, "file-maxheight"));
					Boolean bReadOnly = StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(sProp, "readonly"), true);
					String sStrokeColor = StringUtils.SafeToString(_objItem.FieldPropertyValue(sProp, XoneSign.PROP_ATTR_STROKE_COLOR));
					// The signature background path is made absolute against the app name and
					// execution path.
					String sBackground = Utils.getAbsolutePath(xoneApp.getAndroidFrameworkApplication().getAppName(),
							xoneApp.getAndroidFrameworkApplication().getExecutionPath(), _objItem.FieldPropertyValue(sProp, "imgbk"));
					
					if (StringUtils.StringsAreEqual(sType, "IMG") && !bReadOnly) {
						loadSignIntent(NumberUtils.SafeToInt(_objItem.FieldPropertyValue(sProp, "clear-interval"), 120000),
								nFileMaxWidth, nFileMaxHeight, sBackground, sStrokeColor);
					} else if (StringUtils.StringsAreEqual(sType, "VD")) {
						int nDuration = NumberUtils.SafeToInt(_objItem.FieldPropertyValue(sProp, "max-duration"), 0);
						loadVideoIntent(nDuration);
					} else {
						loadPhotoIntent();
					}
				}
			}

			else if (id == R.id.editphotoclear) {
				if (_parent.updateLastFoscusView()) {
					sProp = (String) v.getTag();
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(null);

					if (!TextUtils.isEmpty(sProp)) {
						// Clearing a photo stores null, then, once it is written, refreshes the whole view.
						_parent.UpdateDataObjecValue(_objItem, sProp, new Object[] { null }, true);
					}
				}
			} else if (id == R.id.editphotoatt) {
				// Photo attachments open the file browser in picture-only mode, filtered to common
				// image extensions.
				if (_parent.updateLastFoscusView()) {
					sProp = (String) v.getTag();
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(null);

					if (!TextUtils.isEmpty(sProp)) {
						_isInitialPathPhotoGallery = true;
						loadAttachmentIntent("*.jpg;*.png;*.bmp;*.gif");
					}
				}
			} else if (id == R.id.editvideoimg) {
				// sProp is still null here; playVideo reads the property name from the clicked
				// view's tag.
				playVideo(v, sProp);
			} else if (id == R.id.editattviewbutton) {
				// The attachment button opens the file browser with no extension filter.
				if (_parent.updateLastFoscusView()) {
					vtxt = Utils.getViewFirstID(v, R.id.editatttext);
					if (vtxt != null) {
						sProp = (String) v.getTag();
						_parent.setPropSelected(sProp);
						_parent.setViewSelected(vtxt);

						if (!TextUtils.isEmpty(sProp)) {
							loadAttachmentIntent("*.*");
						}
					}
				}
			} else if (id == R.id.editattcancel) {
				// Cancelling an attachment stores null, clears the text and hides the cancel image
				// found from the text view.
				if (_parent.updateLastFoscusView()) {
					vtxt = Utils.getViewFirstID(v, R.id.editatttext);
					if (vtxt != null) {
						sProp = (String) v.getTag();
						_parent.setPropSelected(sProp);
						_parent.setViewSelected(vtxt);

						if (!TextUtils.isEmpty(sProp)) {
							_parent.UpdateDataObjecValue(_objItem, sProp, new Object[] { null });
							((TextView) vtxt).setText(null);

							ImageView imgcancel = (ImageView) Utils.getViewFirstID(vtxt, R.id.editattcancel);
							if (imgcancel != null) {
								imgcancel.setVisibility(View.GONE);
							}
						}
					}
				}
			} else if (id == R.id.editatttext) {
				// Tapping the attachment text opens the stored file in an external viewer.
				if (_parent.updateLastFoscusView()) {
					vtxt = Utils.getViewFirstID(v, R.id.editatttext);
					if (vtxt != null) {
						sProp = (String) v.getTag();
						_parent.setPropSelected(sProp);
						_parent.setViewSelected(vtxt);

						if (!TextUtils.isEmpty(sProp)) {
							viewAttachIntent(sProp);
						}
					}
				}
			} else if (id == R.id.editcombobutton) {
				// The combo button first commits the last focused edit in update(). Only if that
				// succeeds does it select the combo text, record the scroll position and open the
				// inline-edit dialog; a failure goes to onError and the dialog.
				UpdateFieldAsyncTask.Callback mCallback = new UpdateFieldAsyncTask.Callback() {
					@Override
					public void update() throws java.lang.Exception {
						_parent.updateLastFocusViewWithException();
					}

					@Override
					public void onSuccessfulUpdate() {
						String sProp = (String) v.getTag();
						View txt = Utils.getViewFirstID(v, R.id.editcombotext);
						if (txt != null) {
							_parent.setPropSelected(sProp);
							_parent.setViewSelected(txt);

							txt.requestFocus();
							_parent.setScrollSeleted(getScrollX(), getScrollY());

							_parent.showDialog(Utils.EDITINLINE_DIALOG_ID);
						}
					}

					@Override
					public void onError(Exception ex) {
						ErrorsJobs.ErrorMessage(_parent.getHandler(), "", ex, xoneApp.getApplication().appData());
					}
				};

				new UpdateFieldAsyncTask(mCallback).run();
			} else if (id == R.id.editmapcolldelete) {
				if (_parent.updateLastFoscusView()) {
					sProp = (String) v.getTag();
					EditText txt = (EditText) Utils.getViewFirstID(v, R.id.editmapcolltext);
					if (txt != null) {
						_parent.setPropSelected(sProp);
						_parent.setViewSelected(txt);
						_parent.setScrollSeleted(getScrollX(), getScrollY());

						String sLinkedField = _objItem.FieldPropertyValue(sProp, "linkedfield");
						String sLinkedTo = _objItem.FieldPropertyValue(sProp, "linkedto");

						if ((!StringUtils.IsEmptyString(sLinkedField)) && (!StringUtils.IsEmptyString(sLinkedTo))) {
							String sMapCol = _objItem.FieldPropertyValue(sLinkedTo, "mapcol");
							String sMapFld = _objItem.FieldPropertyValue(sLinkedTo, "mapfld");

							if ((!StringUtils.IsEmptyString(sMapCol)) && (!StringUtils.IsEmptyString(sMapFld))) {
								String sType = _objItem.FieldPropertyValue(sLinkedTo, "type");

								if (TextUtils.isEmpty(sType))
									sType = "T";
								if (sType.startsWith("N"))
									_parent.UpdateDataObjecValue(_objItem, sLinkedTo,
											new Object[] { Integer.valueOf(0) }, Boolean.valueOf(true));
									else
										_parent.UpdateDataObjecValue(_objItem, sLinkedTo, new String[] { "" },
												Boolean.valueOf(true));
							}
						}
					}
				}
			} else if (id == R.id.editmapcollundo) {
				// Undo on a linked field restores the remembered old value, or the current value
				// when there is none, with the refresh flag set.
				if (_parent.updateLastFoscusView()) {
					sProp = (String) v.getTag();
					EditText txt = (EditText) Utils.getViewFirstID(v, R.id.editmapcolltext);
					if (txt != null) {
						_parent.setPropSelected(sProp);
						_parent.setViewSelected(txt);
						_parent.setScrollSeleted(getScrollX(), getScrollY());

						String sLinkedField = _objItem.FieldPropertyValue(sProp, "linkedfield");
						String sLinkedTo = _objItem.FieldPropertyValue(sProp, "linkedto");

						if ((!StringUtils.IsEmptyString(sLinkedField)) && (!StringUtils.IsEmptyString(sLinkedTo))) {
							String sMapCol = _objItem.FieldPropertyValue(sLinkedTo, "mapcol");
							String sMapFld = _objItem.FieldPropertyValue(sLinkedTo, "mapfld");

							if ((!StringUtils.IsEmptyString(sMapCol)) && (!StringUtils.IsEmptyString(sMapFld))) {
								Object oOldValue;

								if (_objItem.getOldItem(sLinkedTo) != null) {
									oOldValue = _objItem.getOldItem(sLinkedTo);
								} else {
									oOldValue = _objItem.get(sLinkedTo);
								}

								_parent.UpdateDataObjecValue(_objItem, sLinkedTo, new Object[] { oOldValue },
										Boolean.valueOf(true));
							}
						}
					}
				}
			} else if (id == R.id.editmapcollbutton) {
				// Opens the map-collection picker for a linked field. The collection named by
				// "mapcol" has to exist; otherwise a message box is shown. The typed text drives
				// the "filter" and "linkfilter" extras through applyFilterValues, and the result
				// comes back as ACTIVITY_MAPCOLL.
				if (_parent.updateLastFoscusView()) {
					sProp = (String) v.getTag();
					EditText txt = (EditText) Utils.getViewFirstID(v, R.id.editmapcolltext);
					if (txt != null) {
						_parent.setPropSelected(sProp);
						_parent.setViewSelected(txt);
						_parent.setScrollSeleted(getScrollX(), getScrollY());

						String sLinkedField = _objItem.FieldPropertyValue(sProp, "linkedfield");
						String sLinkedTo = _objItem.FieldPropertyValue(sProp, "linkedto");

						if ((!StringUtils.IsEmptyString(sLinkedField)) && (!StringUtils.IsEmptyString(sLinkedTo))) {
							String sMapCol = _objItem.FieldPropertyValue(sLinkedTo, "mapcol");
							String sMapFld = _objItem.FieldPropertyValue(sLinkedTo, "mapfld");
							String sFilter = _objItem.FieldPropertyValue(sLinkedTo, "filter", false);

							if ((!StringUtils.IsEmptyString(sMapCol)) && (!StringUtils.IsEmptyString(sMapFld))) {
								XoneDataCollection mapcol = xoneApp.getAndroidFrameworkApplication().appData()
										.GetCollection(sMapCol);

								if (mapcol == null) {
									xoneApp.getAndroidFrameworkApplication().ShowMessageBox(-1, "Error",
											"La colecci\u00ef\u00bf\u00bdn " + sMapCol + " no existe.",
											"##DEFAULT##",
											"##DEFAULT##",
											1);
								} else {
									String sLinkFilter = _objItem.FieldPropertyValue(sLinkedTo, "linkfilter",
											false);

									if (!StringUtils.IsEmptyString(sFilter)) {
										sFilter = _objItem.PrepareSqlString(sFilter);
									}

									String sMask = mapcol.CollPropertyValue("nomenmask");
									Intent intent = new Intent(_parent, MapCollListExtended.class);
									intent.putExtra("collname", sMapCol);

									if (!TextUtils.isEmpty(sMask)) {
										// A non-numeric "nomenmask" is silently left out of the
										// extras.
										try {
											intent.putExtra("mask", Integer.valueOf(sMask));
										} catch (Exception e) {
										}
									}

									boolean checkChange = StringUtils.ParseBoolValue(_objItem
											.FieldPropertyValue(sLinkedTo, "filter-check-change"),false);
									String sMapTxtVal = Utils.getValueFromView(txt);

									sFilter = applyFilterValues(sFilter, sProp, sMapTxtVal, sLinkedField,checkChange);

									if (!TextUtils.isEmpty(sLinkFilter)) {
										sLinkFilter = applyFilterValues(sLinkFilter, sProp, sMapTxtVal, sLinkedField, checkChange);
									}

									if (!TextUtils.isEmpty(sFilter)) {
										intent.putExtra("filter", _objItem.PrepareSqlString(sFilter));
									}

									if (!TextUtils.isEmpty(sLinkFilter)) {
										intent.putExtra("linkfilter", _objItem.PrepareSqlString(sLinkFilter));
									}

									intent.putExtra("mapfld", sMapFld);

									_parent.startActivityForResult(intent, Utils.ACTIVITY_MAPCOLL);
								}
							}
						}
					}
				}
			} else if ((id == R.id.editmapcoltel) || (id == R.id.editcombotel)) {
				// Both phone buttons read the number from their associated text view and place a
				// call only when it is non-empty.
				if (_parent.updateLastFoscusView()) {
					String tag = (String) v.getTag();

					if (v.getId() == R.id.editmapcoltel) {
						vtxt = Utils.getViewFirstID(v, R.id.editmapcolltext);
					} else if (v.getId() == R.id.editcombotel) {
						vtxt = Utils.getViewFirstID(v, R.id.editcombotext);
					}

					String sPhoneNumber = Utils.getValueFromView(vtxt);

					if (!TextUtils.isEmpty(sPhoneNumber)) {
						createPhoneCall(sPhoneNumber);
					}
				}
			} else if (id == R.id.mapviewbt) {
				if (_parent.updateLastFoscusView()) {
					sProp = (String) v.getTag();
					if (!StringUtils.IsEmptyString(sProp)) {
						_parent.setPropSelected(sProp);
						_parent.setViewSelected(v);
						_parent.setScrollSeleted(getScrollX(), getScrollY());

						_parent.createMapView(_objItem, sProp);
					}
				}
			} else if (id == R.id.editimgframe) {
				// The slide-view dialog opens only for image frames whose "slide-view" property is
				// true.
				if (_parent.updateLastFoscusView()) {
					sProp = (String) v.getTag();
					if (!StringUtils.IsEmptyString(sProp)
							&& StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(sProp, "slide-view"), false)) {
						_parent.setPropSelected(sProp);
						_parent.setViewSelected(v);
						_parent.setScrollSeleted(getScrollX(), getScrollY());

						_parent.showDialog(Utils.SLIDEVIEW_DIALOG_ID);
					}
				}
			}else if (id == R.id.editbarcodebutton) {
				if (_parent.updateLastFoscusView()) {
					sProp = (String) v.getTag();
					_parent.setPropSelected(sProp);
					_parent.setViewSelected(null);

					// The scanner is started with the field's "barcode-type".
					loadBarcodeIntent(_objItem.FieldPropertyValue(sProp, "barcode-type"));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			ErrorsJobs.ErrorMessage(_handler, "", ex, xoneApp.getAndroidFrameworkApplication()
					.appData());
		}
	}

	@Override
	public void cleanWebViews(boolean keep) {
		cleanWebViews(keep, false);
	}
	/**
	 * Loading about:blank stops playback in each collected web view. With keep, each web view is
	 * hidden and the preview button found from it is shown again. With clearAll, the list is
	 * emptied so the views are no longer tracked.
	 */
	@Override
	public void cleanWebViews(boolean keep, boolean clearAll) {
		try {
			if (_videoswebview != null) {
				for (int i = 0; i < _videoswebview.size(); i++) {
					if (_videoswebview.get(i) != null) {
						_videoswebview.get(i).loadUrl("about:blank");

						if (keep) {
							_videoswebview.get(i).setVisibility(View.GONE);

							View img = Utils.getViewFirstID(_videoswebview.get(i), R.id.editvideoimg);
							if (img != null) {
								img.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				
				if(clearAll) {
					_videoswebview.clear();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void playFlvVideo(WebView webView, String sVideoPath) {
		try {
			// Enables JavaScript, window opening, zoom controls and a wide, overview-mode
			// viewport, so the embedded player page can run and fit the view.
			WebSettings wset = webView.getSettings();
			wset.setBuiltInZoomControls(true);
			wset.setJavaScriptEnabled(true);
			wset.setJavaScriptCanOpenWindowsAutomatically(true);
			wset.setUseWideViewPort(true);

			wset.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			wset.setLoadWithOverviewMode(true);
			webView.setInitialScale(2);
			wset.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

			StringBuilder bld = new StringBuilder("<!DOCTYPE html>");
			bld.append("<html>");
			bld.append("<head>");
			bld.append("<meta charset=\"utf-8\">");
			bld.append("</head>");
			bld.append("<body style=\"margin:0; pading:0; background-color: black;\">");

			bld.append("</body>");
			bld.append("</html>");

			// Loads the video page with "autoplay=1" added to the path's query ("?" or "&").
			webView.loadUrl(sVideoPath + (sVideoPath.indexOf('?') >= 0 ? "&" : "?") + "autoplay=1");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Plays the video of the tapped field in place of its preview button. Authorities that match
	 * known video-hosting sites are played in the sibling web view, which is tracked for
	 * cleanWebViews. Everything else plays in the sibling VideoView with a media controller: a tap
	 * toggles pause, and on completion the player is hidden and the preview shown again. The
	 * player size is the display size minus 2 pixels, or the frame's size when the field is
	 * framed.
	 */
	private void playVideo(View v, String sProp) throws java.lang.Exception {
		if (_parent.updateLastFoscusView()) {
			sProp = (String) v.getTag();
			_parent.setPropSelected(sProp);
			_parent.setViewSelected(null);

			if (!TextUtils.isEmpty(sProp)) {
				final ImageButton img = (ImageButton) ((ViewGroup) v.getParent()).findViewById(R.id.editvideoimg);

				if (img != null) {
					int width = getResources().getDisplayMetrics().widthPixels - 2;
					int height = getResources().getDisplayMetrics().heightPixels - 2;

					String sVideoPath = PropertyFactory.getVideoPath(_objItem, sProp);
					String sAuthority = FrameworkUtils.getAuthority(sVideoPath);

					// The host is matched by substring of the path's authority. An empty authority
					// goes to the VideoView branch.
					if (!TextUtils.isEmpty(sAuthority)
							&& ((sAuthority.indexOf("youtube") >= 0) || (sAuthority.indexOf("vimeo") >= 0))) {

						WebView mVideoView = (WebView) ((ViewGroup) v.getParent()).findViewById(R.id.webviewplayer);
						if (mVideoView != null) {

							if (_videoswebview == null) {
								_videoswebview = new CopyOnWriteArrayList<WebView>();
							}

							if (!_videoswebview.contains(mVideoView)) {
								_videoswebview.add(mVideoView);

							}

							ViewGroup.LayoutParams ly = mVideoView.getLayoutParams();
							String sFrame = _objItem.FieldPropertyValue(sProp, "frame");

							if (TextUtils.isEmpty(sFrame)) {
								ly.height = height;
								ly.width = width;
							} else {
								Point pt = getDimensionsFromFrame(sFrame);

								// When both frame dimensions are negative layout constants, the
								// display size is used. A frame not yet registered yields (0,0),
								// which is applied as it is.
								if ((pt.x < 0) && (pt.y < 0)) {
									ly.height = height;
									ly.width = width;
								} else {
									ly.width = pt.x;
									ly.height = pt.y;
								}
							}

							playFlvVideo(mVideoView, sVideoPath);
							mVideoView.requestFocus();
							mVideoView.setVisibility(View.VISIBLE);
							img.setVisibility(View.GONE);
						}
					} else {
						VideoView mVideoView = (VideoView) ((ViewGroup) v.getParent()).findViewById(R.id.videoplayer);
						if (mVideoView != null) {
							ViewGroup.LayoutParams ly = mVideoView.getLayoutParams();
							String sFrame = _objItem.FieldPropertyValue(sProp, "frame");

							if (TextUtils.isEmpty(sFrame)) {
								ly.height = height;
								ly.width = width;
							} else {
								Point pt = getDimensionsFromFrame(sFrame);

								if ((pt.x < 0) && (pt.y < 0)) {
									ly.height = height;
									ly.width = width;
								} else {
									ly.width = pt.x;
									ly.height = pt.y;
								}
							}

							MediaController md = new MediaController(_parent);
							mVideoView.setLayoutParams(ly);

							// Online resources are played from a URI and everything else from a
							// local path.
							Uri uri = FrameworkUtils.checkisOnlineResource(sVideoPath);

							if (uri == null) {
								mVideoView.setVideoPath(sVideoPath);
							} else {
								mVideoView.setVideoURI(uri);
							}

							mVideoView.setMediaController(md);
							mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									mVideoView.setVisibility(View.GONE);
									img.setVisibility(View.VISIBLE);
								}
							});
							mVideoView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (mVideoView.isPlaying()) {
										mVideoView.pause();
									} else {
										mVideoView.start();
									}
								}
							});

							mVideoView.requestFocus();
							mVideoView.setVisibility(View.VISIBLE);
							img.setVisibility(View.GONE);
							mVideoView.start();
						}
					}
				}
			}
		}
	}

	/**
	 * Ignored while the parent is refreshing, so focus changes caused by a rebuild do not write
	 * values. For main text fields, gaining focus selects the field, applies focus styling and
	 * shows the keyboard when "show-softinput" or "autofocus" is set. Losing focus restores the
	 * normal style and writes the text only if XoneCSS.hasValueChanged reports a change. Either
	 * way the field's "onfocuschanged" script callback runs. Map-collection text fields only
	 * update the selection and styling.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (_parent != null && !_parent.getisRefreshing()) {
			if (v.getId() == R.id.edittext) {
				String sProp = (String) v.getTag();
				XoneCSSTextBox cssObj = null;

				try {
					// If the CSS object cannot be built, it stays null and is still passed to the
					// styling calls.
					cssObj = new XoneCSSTextBox(_objItem, sProp, 1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (hasFocus) {
					_parent.setViewSelected(v);
					_parent.setPropSelected(sProp);
					_parent.setScrollSeleted(getScrollX(), getScrollY());

					XoneCSS.applyFocusFormatToTextBox(_parent, (EditText) v, cssObj, true, true);

					try {
						if ((StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(sProp, "show-softinput"), false))
								|| (StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(sProp, "autofocus"), false))) {
							inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {

					String sValue = ((EditText) v).getText().toString();

					XoneCSS.applyFocusFormatToTextBox(_parent, (EditText) v, cssObj, true, false);

					try {
						if ((XoneCSS.hasValueChanged(_objItem, cssObj, sValue))) {
							_parent.UpdateDataObjecValue(_objItem, sProp, sValue);
						}
					} catch (Exception ex) {
						ErrorsJobs.ErrorMessage(_parent.handler, "", ex, xoneApp.getAndroidFrameworkApplication()
								.appData());
					}
				}

				@SuppressWarnings("rawtypes")
				LinkedHashMap<String, CopyOnWriteArrayList> callback = _parent.getEventCallback(Utils.generateEventKey(
						"onfocuschanged", sProp));

				if (callback != null) {
					List<CXoneNameValuePair> list = new ArrayList<CXoneNameValuePair>();
					EventOnFocusChanged mEvent = new EventOnFocusChanged(_objItem.getOwnerApp());

					mEvent.translateEvent(sProp, _objItem, hasFocus);
					list.add(new CXoneNameValuePair("e", mEvent));

					// The event runs on the serial executor on Honeycomb and later, so focus
					// events reach scripts in order.
					EventCallbackAsyncTask theTask = new EventCallbackAsyncTask(
							new WeakReference<XoneBaseActivity>(_parent), _objItem, _parent.getHandler(), callback,
							_parent.vLoadingScreen, list.toArray());

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

						theTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[0]);
					} else {
						theTask.execute(new Boolean[] { Boolean.valueOf(true) });
					}
				}

			} else if (v.getId() == R.id.editmapcolltext) {
				String sProp = (String) v.getTag();
				XoneCSSTextBox cssObj = null;

				try {
					cssObj = new XoneCSSTextBox(_objItem, sProp, 1);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				if (hasFocus) {
					_parent.setViewSelected(v);
					_parent.setPropSelected(sProp);
					_parent.setScrollSeleted(getScrollX(), getScrollY());
				}

				XoneCSS.applyFocusFormatToTextBox(_parent, (EditText) v, cssObj, true, hasFocus);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// Skipped while the parent is refreshing or running a script, so checked states set by
		// code are not written back.
		if (!_parent.getisRefreshing() && !_parent.getisExeScript()) {
			try {
				// The control is disabled during the write to block repeated taps, and the finally
				// block re-enables it even when the write fails.
				v.setEnabled(false);
				if (_parent.updateLastFoscusView()) {
					String sProp = (String) v.getTag();

					_parent.setPropSelected(sProp);
					_parent.setViewSelected(v);
					_parent.setScrollSeleted(getScrollX(), getScrollY());
					v.requestFocus();

					try {
						_parent.UpdateDataObjecValue(_objItem, sProp, new Object[] { isChecked });
						// After writing, the calling thread sleeps 50 ms and yields.
						java.lang.Thread.sleep(50);
						java.lang.Thread.yield();
					} catch (Exception e) {
						ErrorsJobs.ErrorMessage(_parent.handler, "", e, xoneApp.getAndroidFrameworkApplication()
								.appData());
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				v.setEnabled(true);
			}

		}
	}

	private void loadSignIntent(long clearInterval, int nFileMaxWidth, int nFileMaxHeight, String sBackground,
			String sStrokeColor) {
		// Starts the signature activity with its clear interval, maximum file size, background
		// image and stroke colour; the result comes back as ACTIVITY_SIGN.
		Intent intent = new Intent(_parent, XoneSign.class);

		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("interval", clearInterval);
		intent.putExtra("file-maxwidth", nFileMaxWidth);
		intent.putExtra("file-maxheight", nFileMaxHeight);
		intent.putExtra("imgbk", sBackground);
		intent.putExtra(XoneSign.PROP_ATTR_STROKE_COLOR, sStrokeColor);
		_parent.startActivityForResult(intent, Utils.ACTIVITY_SIGN);
	}

	/**
	 * Creates a unique JPEG path under the external storage "xone/tmpfolder" folder and stores it
	 * on the parent, so the camera result handler can find the file. The camera writes its output
	 * to that path.
	 */
	private void loadPhotoIntent() {
		try {
			File fDest = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/tmpfolder/ph_"
					+ UUID.randomUUID().toString() + ".jpg");

			if (!fDest.getParentFile().exists()) {
				fDest.getParentFile().mkdirs();
			}

			_parent.setPhotoPath(fDest.getAbsolutePath());

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(fDest));
			intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

			_parent.startActivityForResult(intent, Utils.ACTIVITY_PHOTO_CAMERA);
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(_handler, 0, "Error", e.getMessage());
		}
	}

	private void loadBarcodeIntent(String tipo) {
		try {		
			// Scanning is delegated to the app's scanner with the requested type; failures only
			// produce an error dialog.
			xoneApp.getAndroidFrameworkApplication().StartScanner(tipo, null, null);
		} catch (Exception e) {
			ErrorsJobs.ErrorMessage(_handler, 0, "Error", e.getMessage());
		}
	}
	
	/**
	 * The file browser receives the extension filter, the picture-only flag and, when set, a
	 * starting path; the result comes back as ACTIVITY_PICK_FILE.
	 */
	private void loadAttachmentIntent(String sExtensions) {
		try {
			Intent intent = new Intent();
			intent.setClass(xoneApp.getAndroidFrameworkApplicationContext(), XoneFileBrowser.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.putExtra("extensions", sExtensions);
			intent.putExtra("pictureonly", _isInitialPathPhotoGallery);

			if (_sInitialPathAtt != null)
				intent.putExtra("path", _sInitialPathAtt);

			_parent.startActivityForResult(intent, Utils.ACTIVITY_PICK_FILE);
		} catch (Exception ex) {
			ErrorsJobs.ErrorMessage(_handler, 0, "Error", ex.getMessage());
		}
	}

	/**
	 * Like photo capture, the target path is stored on the parent, but no output extra is passed
	 * to the recorder. The duration limit, in seconds, is added only when it is positive.
	 */
	private void loadVideoIntent(int nDuration) {
		try {
			File fDest = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/tmpfolder/vd_"
					+ UUID.randomUUID().toString() + ".3gp");

			if (!fDest.getParentFile().exists()) {
				fDest.getParentFile().mkdirs();
			}

			_parent.setPhotoPath(fDest.getAbsolutePath());

			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

			if (nDuration > 0) {
				intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, nDuration);
			}

			_parent.startActivityForResult(intent, Utils.ACTIVITY_VIDEO_CAMERA);
		} catch (Exception ex) {
			ErrorsJobs.ErrorMessage(_handler, 0, "Error", ex.getMessage());
		}
	}

	/**
	 * Resolves the stored value to a file through the app's files path and opens it with
	 * ACTION_VIEW, using the MIME type for its extension. A missing file or empty value does
	 * nothing, and an unknown extension leaves the MIME type null.
	 */
	private void viewAttachIntent(String sProp) {
		try {
			if (!TextUtils.isEmpty(sProp)) {
				String sValue = _objItem.GetRawStringField(sProp);

				if (!TextUtils.isEmpty(sValue)) {
					File file = new File(xoneApp.getAndroidFrameworkApplication().getFilesPath(sValue));

					if (file.exists()) {
						String sExtension = Utils.getFileExtension(file.getAbsolutePath());
						String sMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension);
						Uri uri = Uri.fromFile(file);
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);

						intent.setDataAndType(uri, sMime);
						(xoneApp.getAndroidFrameworkApplication().getMainEntry()).startActivity(intent);
					}
				}

			}
		} catch (Exception ex) {
			ErrorsJobs.ErrorMessage(_handler, 0, "Error", ex.getMessage());
		}
	}

	public EditView getEditViewParent() {
		return _parent;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Forwards to the gesture detector when there is one; otherwise the touch is reported as
		// not consumed.
		return (_parentGesture != null) ? _parentGesture.onTouchEvent(event) : false;
	}

	/**
	 * Layout-based creation from the interface does nothing in this class; this form is built only
	 * from a PropData list through the other createView.
	 */
	@Override
	public void createView(Handler handler, String sGroup, XoneDataLayout layout, IXoneObject objItem, int index,
			int nMaxParentWidth, int nMaxParentHeight, boolean viewOnly, int ZoomX, int ZoomY)
					throws java.lang.Exception {
	}

	@Override
	public Handler getUIHandler() {
		return _handler;
	}

	@Override
	public int getScreenWidth() {
		return _screenWidth;
	}

	@Override
	public int getScreenHeight() {
		return _screenHeight;
	}

	/**
	 * Always returns null here, so callers of the interface have to handle a missing web view.
	 */
	@Override
	public XOneWebView getWebView() {
		return null;
	}

	@Override
	public void gotoOriginalURL() {
	}

	@Override
	public void AnimateProp(Context context, final View v, IXoneObject objItem, String sProp,
			boolean bDisableVisible, int nOldVisible) {
	}

	@Override
	public void AnimateFrame(Context context, final View v, IXoneObject objItem, String sFrame,
			boolean bDisableVisible, int nOldVisible) {
	}

	@Override
	public IXoneActivity getXoneActivity() {
		return _parent;
	}

	/**
	 * A no-op from the interface; internal registration goes through addViewToListContent instead.
	 */
	@Override
	public void addViewToContentList(View v) {		
	}

	@Override
	public CopyOnWriteArrayList<WebView> getVideoswebview() {		
		return null;
	}	
	
	@Override
	public void cleanAll() {		
	}
	
	@Override
	public void cleanAll(boolean keep, boolean clearAll) {		
	}

	/**
	 * Repeats focusSearch in one direction, skipping views that are not TextViews, until it finds
	 * a TextView or runs out. Errors yield null.
	 */
	private static TextView getNextFocus(View v, int direction) {
		TextView view;
		
		if (v == null) {
			view = null;
		} else {
			try {
				View vNext = v.focusSearch(direction);
	
				while ((vNext != null) && (!(vNext instanceof TextView))) {
					vNext = vNext.focusSearch(direction);
				}
	
				view = ((vNext != null) ? (TextView) vNext : null);
			} catch (Exception e) {
				e.printStackTrace();
	
				view = null;
			}
		}
	
		return view;
	}

	/**
	 * Handles IME actions on text fields. Next, search, send, go, and Enter with an unspecified
	 * action optionally write the value first when "forceonchange" is set. The first four then
	 * move focus to the next field in reading order, or hide the keyboard and write the value when
	 * there is no next field. Enter on a single-line field ("lines" defaults to 1) only clears
	 * focus and hides the keyboard. true means the action was consumed.
	 */
	@Override
	public boolean onEditorAction(TextView currentTextView, int actionId, KeyEvent event) {
		if (currentTextView.getTag() != null) {
			try {
				String sProp = (String) currentTextView.getTag();
	
				if ((actionId == EditorInfo.IME_ACTION_NEXT)
					|| (actionId == EditorInfo.IME_ACTION_SEARCH)
					|| (actionId == EditorInfo.IME_ACTION_SEND)
					|| (actionId == EditorInfo.IME_ACTION_GO)
					|| ((actionId == EditorInfo.IME_ACTION_UNSPECIFIED)
					&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
	
					if (StringUtils.ParseBoolValue(
						_objItem.FieldPropertyValue(sProp, "forceonchange"), false)) {
						String sValue = currentTextView.getText().toString();
	
						_parent.UpdateDataObjecValue(_objItem, sProp, sValue);
					}
	
					if ((actionId == EditorInfo.IME_ACTION_NEXT)
						|| (actionId == EditorInfo.IME_ACTION_SEARCH)
						|| (actionId == EditorInfo.IME_ACTION_SEND)
						|| (actionId == EditorInfo.IME_ACTION_GO)) {
						// next view
						View vNext;
						// The right-hand candidate wins only if it is not above the current field
						// and lies higher than the downward candidate. For example, with the
						// current top at 100, right at 100 and down at 180, right is chosen; if
						// right were at 60, the field below would be chosen.
						View vNextRight = getNextFocus(currentTextView, View.FOCUS_RIGHT);
						View vNextDown = getNextFocus(currentTextView, View.FOCUS_DOWN);
	
						if (vNextRight != null) {
							if (Utils.getRelativeTop(vNextRight) >= Utils.getRelativeTop(currentTextView)) {
								if (vNextDown != null) {
									if (Utils.getRelativeTop(vNextRight) < Utils.getRelativeTop(vNextDown))
										vNext = vNextRight;
									else {
										vNext = vNextDown;
									}
	
								} else {
									vNext = vNextRight;
								}
	
							} else {
								vNext = vNextDown;
							}
						} else {
							vNext = vNextDown;
						}
	
						// When the field below was chosen, one step to its left is tried, and that
						// field is taken if it is also lower than the current field. This tends to
						// continue at the start of the next row.
						if ((vNext != null) && (vNextDown != null) && (vNext == vNextDown)) {
							View vNextLeft = getNextFocus(vNext, View.FOCUS_LEFT);
	
							if ((vNextLeft != null) && (vNextLeft != currentTextView)
								&& (Utils.getRelativeTop(vNextLeft) > Utils.getRelativeTop(currentTextView))) {
								vNext = vNextLeft;
							}
						}
	
						if (vNext != null) {
							vNext.requestFocus();
						} else {
							// close keyboard
							inputMethodManager.hideSoftInputFromWindow(currentTextView.getWindowToken(), 0);
	
							String sValue = currentTextView.getText().toString();
	
							_parent.UpdateDataObjecValue(_objItem, sProp, sValue);
						}
	
						return true;
					} else if (NumberUtils.SafeToInt(_objItem.FieldPropertyValue(sProp, "lines"), 1) == 1) {
						if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED
							&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
							currentTextView.clearFocus();
							inputMethodManager.hideSoftInputFromWindow(currentTextView.getWindowToken(), 0);
	
							return true;
						}
					}
				}
	
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(_parent.handler, "", ex, xoneApp.getAndroidFrameworkApplication()
					.appData());
			}
		}
	
		return false;
	}

	/**
	 * Stops the timer callbacks of every registered content slider; StartCallBacks restarts them.
	 */
	public void RemoveCallBacks() {
		try {
			if (_listContentsView != null) {
				for (int i = 0; i < _listContentsView.size(); i++) {
					if (_listContentsView.get(i) instanceof XoneContentSlider) {
						((XoneContentSlider) _listContentsView.get(i)).RemoveCallBacks();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void StartCallBacks() {
		try {
			if (_listContentsView != null) {
				for (int i = 0; i < _listContentsView.size(); i++) {
					if (_listContentsView.get(i) instanceof XoneContentSlider) {
						((XoneContentSlider) _listContentsView.get(i)).StartCallBacks();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Interface overloads with width and zoom parameters are no-ops here; the PropData refresh
	 * above is the one that does the work.
	 */
	@Override
	public void RefreshContentView(Context context, List<PropData> props, IXoneObject objItem,
			int nWidth, int nHeight, String[] refreshFields, int ZoomX, int ZoomY) {
	}

	@Override
	public void RefreshContentView(Context context, XoneDataLayout layout, int nWidth, int nHeight,
			boolean bRefreshChildren, String[] refreshFields, int ZoomX, int ZoomY) {		
	}	
	
	@Override
	public void showFrameInFullScreen(Context context, View frameView, String frame) {
		
	}

	@Override
	public void addViewToFullFrame(Context context, View v) {
		
	}

	/**
	 * Filters the content list tagged contextualTarget from typed text. The source's clause
	 * doubles single quotes and is either "propSource LIKE 'text%'" or the template with ##VAL##
	 * replaced; empty text uses the when-empty template or no clause. That clause is joined with
	 * AND to the stored non-empty clauses of the other sources, stored for this source, set on the
	 * list's collection, and the list reloads. For example, with "NAME LIKE 'jo%'" stored and "x"
	 * typed into a source with template "CITY = '##VAL##'", the filter becomes "CITY = 'x' AND
	 * NAME LIKE 'jo%'".
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void onTextChange(String contextualTarget, String contextualFilter, String sContextualFilterWhenEmptyValue, String propSource, String text) {
		if(!TextUtils.isEmpty(contextualTarget)) {
			if(_listContentsView != null) {
				if(_contextualFields == null) {
					_contextualFields = new ConcurrentHashMap<String, HashMap<String, String>>();
				}
				if(!_contextualFields.containsKey(contextualTarget)) {					
					_contextualFields.put(contextualTarget, new HashMap<String, String>());
				}
				// Clause building and storing are synchronized on the map, so two sources typing
				// into the same target see each other's stored clauses in a consistent state.
				synchronized (_contextualFields) {
					for(int i =0; i < _listContentsView.size(); i++) {
						if(contextualTarget.equals(_listContentsView.get(i).getTag()) && ( _listContentsView.get(i) instanceof XoneContentView)) {
							String currentFilter = "";
							if(!TextUtils.isEmpty(text)){
								text = text.replace("'", "''");
								if(TextUtils.isEmpty(contextualFilter)){
									currentFilter = propSource + " LIKE '"+text+"%'";
								}else{
									currentFilter = contextualFilter.replace("##VAL##", text);
								}
							}else{
								if(!TextUtils.isEmpty(sContextualFilterWhenEmptyValue)){
									currentFilter = sContextualFilterWhenEmptyValue.replace("##VAL##", text);
								}
							}
							StringBuilder filter = new StringBuilder(currentFilter);
							HashMap<String, String> oldFilters = _contextualFields.get(contextualTarget);
							for(String propName : oldFilters.keySet()){
								if(!propName.equals(propSource) && !TextUtils.isEmpty(oldFilters.get(propName))) {
									if(filter.length()>0){
										filter.append(" AND ");
									}
									filter.append(oldFilters.get(propName));
								}
							}
							oldFilters.put(propSource, currentFilter);
							XoneContentView content = (XoneContentView)_listContentsView.get(i);
							content.getContentCollection().setFilter(filter.toString());
							content.startProgressThread();
						}
					}
				}
			}
		}
	}

	/**
	 * Releases everything the form holds. Running image tasks are cancelled without interrupting
	 * them, IDisposable children are disposed, every list and map is emptied and set to null, and
	 * finally XOnePhotoViews anywhere under this view are disposed. It returns true only if every
	 * step completed; an exception leaves the cleanup partly done and returns false.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public boolean dispose() {
		boolean bDisposed = false;

		try {
			_parent = null;
			_objItem = null;
			_sGroup = null;
			_handler = null;
			_doScroll = null;
			_alwaysScroll = null;

			if (lstLoadImageAsyncTasks != null) {
				for (LoadImageAsyncTask currentTask : lstLoadImageAsyncTasks) {
					// Only running tasks are cancelled; pending ones are just dropped with the
					// list.
					if (currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING)
						currentTask.cancel(false);
				}

				lstLoadImageAsyncTasks.clear();
				lstLoadImageAsyncTasks = null;
			}
			
			if(_listContentsView != null){
				for (View view : _listContentsView) {
					if(view instanceof IDisposable){
						((IDisposable)view).dispose();
					}
				}
				_listContentsView.clear();
				_listContentsView = null;
			}
			
			if(_contextualFields != null){
				Iterator it = _contextualFields.entrySet().iterator();
				Map.Entry pairs = null;
			    while (it.hasNext()) {
			        pairs = (Map.Entry)it.next();
			        HashMap<String, String> currentList = (HashMap<String, String>)pairs.getValue();
			        if(currentList != null)
			        	currentList.clear();
			        it.remove();
			    }
			    _contextualFields.clear();
			    _contextualFields = null;
			}
			
			if(_frameList != null) {
				_frameList.clear();
				_frameList = null;
			}
			if(_frameAutoScroll != null) {
				_frameAutoScroll.clear();
				_frameAutoScroll = null;
			}
			if(_videoswebview != null) {
				_videoswebview.clear();
				_videoswebview = null;
			}
			
			_scroller = null;
			_scrollMoveTask = null;
			
			if(_lstCacheCSS != null) {
				_lstCacheCSS.clear();
				_lstCacheCSS = null;
			}
									
			_parentGesture = null;
			_gestureListener = null;
			
			if(_internalCacheAttributes != null) {
				_internalCacheAttributes.clear();
				_internalCacheAttributes = null;
			}										
			
			_mainFrame = null;
			_mainView = null;

			_sInitialPathAtt = null;
			inputMethodManager = null;
			contentRect = null;
			
			// The walk starts at this view's actual children, which stay attached, so it still
			// reaches the photo views after _mainView has been set to null.
			disposeXOnePhotoViews(EditContentView.this);
			
			bDisposed = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bDisposed;
	}

	/**
	 * Depth-first walk that disposes each XOnePhotoView found and does not descend into it.
	 */
	private static void disposeXOnePhotoViews(ViewGroup mViewGroup) {
		int nChildCount = mViewGroup.getChildCount();
		
		for(int i = 0; i < nChildCount; i++) {
			View mView = mViewGroup.getChildAt(i);
			
			if(mView instanceof XOnePhotoView) {
				((XOnePhotoView)mView).dispose();
			} else if (mView instanceof ViewGroup) {
				disposeXOnePhotoViews((ViewGroup)mView);
			}
		}
	}

	/**
	 * Result of the row helpers. mainViewLine is the row in the enclosing tree that the next
	 * unframed property continues from, and currentLine is the row that receives the widget now.
	 */
	public class ViewLines {
		public LinearLayout mainViewLine;
		public LinearLayout currentLine;

		public ViewLines(LinearLayout originalLine, LinearLayout eachLine) {
			this.mainViewLine = originalLine;
			this.currentLine = eachLine;
		}
	}
}
