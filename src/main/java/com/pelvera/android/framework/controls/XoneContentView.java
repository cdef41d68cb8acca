/*
 * A scrollable, pull-to-refresh list of the rows of one child collection of a data object.
 * Settings come from the field properties of a given property and from collection properties. The
 * constructor reads sizes, masks, footer texts, divider and header toolbar, builds the adapter,
 * and usually calls startProgressThread. That starts a LoadDataAsyncTask that loads blocks of
 * MAX_RECORD_BLOCK records, and getMoreRecords continues from the items already loaded. Row
 * clicks, long presses, swipes and toolbar buttons either run the collection's selecteditem or
 * ondismiss node, or open EditView for a result with a row ID or index. Adapter and footer changes
 * go to the UI handler as messages tagged with the property name.
 */
package com.pelvera.android.framework.controls;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.asynctask.ExecuteNodeAsyncTask;
import com.pelvera.android.asynctask.LoadDataAsyncTask;
import com.pelvera.android.framework.EditContentView;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneBaseActivity;
import com.pelvera.android.framework.XoneContentObjectView;
import com.pelvera.android.framework.controls.utils.SwipeDismissListViewTouchListener;
import com.pelvera.android.framework.mainlistviews.MainListCollItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.framework.xoneListAdapter;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.android.utilsv2.MacroUtils;
import com.pelvera.android.utilsv2.ValueUtils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListDataHolder;
import com.pelvera.list.ListItemCached;
import com.pelvera.list.XoneContentBase;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.properties.PropData;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;
import com.pelvera.xml.XmlNode;

import eu.erikw.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Serves as its own item click, item long click, scroll and button click listener. The constructor
 * registers the click, scroll and long-click roles only when the collection is not locked.
 */
public class XoneContentView extends PullToRefreshListView implements AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, ICollectionListView, IViewAssignable, IDisposable {

	/**
	 * Deletes the row stored in _longPressID on the thread started by the delete confirmation
	 * dialog, then posts a refresh back to the view.
	 */
	private static class DeleteRunnable implements Runnable {

		private XoneContentView vXOneContent;

		public DeleteRunnable(XoneContentView vXOneContent) {
			this.vXOneContent = vXOneContent;
		}

		@Override
		@SuppressLint("NewApi")
		public void run() {
			try {
				// A null key makes the run do nothing, and the key is cleared after each deletion,
				// so a second run cannot delete the same row twice.
				if (vXOneContent._longPressID != null) {
					// A String key is a row ID and goes to DeleteItem. Any other key is cast to
					// Integer and used as a collection index for RemoveItem, which matches the
					// boxed positions stored by onItemLongClick and the swipe callback.
					IXoneCollection mCollection = vXOneContent._objItem.Contents(vXOneContent._contentsName);
					if (vXOneContent._longPressID instanceof String) {
						mCollection.DeleteItem((String) vXOneContent._longPressID);
					} else {
						mCollection.RemoveItem((Integer) vXOneContent._longPressID);
					}

					vXOneContent._longPressID = null;

					Runnable mRefreshRunnable;
					// The onchange property of the list field decides what is refreshed after the
					// delete. A value that contains "refresh" in any letter case refreshes the
					// parent activity; any other value only reloads this list.
					String sRefresh = vXOneContent._objItem.FieldPropertyValue(vXOneContent.sProp, "onchange");
					if (!TextUtils.isEmpty(sRefresh) && sRefresh.toLowerCase(Locale.US).contains("refresh")) {
						// Casos especiales donde el onchange llama a un refresh (completo o de campo(s))
						try {
							// The named fields are refreshed on the parent at once only when the
							// first entry does not parse as an integer. If getRefreshFields fails
							// or returns nothing, only the full refresh posted below happens.
							String[] lstRefresh = Utils.getRefreshFields(sRefresh, true);
							if (lstRefresh != null && lstRefresh.length > 0) {
								try {
									Integer.parseInt(lstRefresh[0]);
								} catch (NumberFormatException e) {
									// Solo permito refresh de campos si el primero que me llega no es numérico
									vXOneContent.getParentActivity().Refresh(true, lstRefresh);
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						// On the refresh path, a full parent refresh is still posted after any
						// field refresh.
						mRefreshRunnable = new Runnable() {
							public void run() {
								vXOneContent.getParentActivity().Refresh(true, null);
							}
						};
					} else {
						mRefreshRunnable = new Runnable() {
							public void run() {
								vXOneContent.Refresh(vXOneContent._maskEdit, vXOneContent._mask);
							}
						};
					}

					// post moves the refresh from this worker thread onto the view's UI thread,
					// where Refresh and the parent's Refresh touch views.
					vXOneContent.post(mRefreshRunnable);
				}
			} catch (Exception ex) {
				// Any failure, including a lookup of a missing collection, is reported through the
				// parent activity's handler and not thrown.
				ErrorsJobs.ErrorMessage(vXOneContent.getParentActivity().handler, "Error", ex, vXOneContent._objItem.getOwnerApp());
			}
		}
	}

	/**
	 * The current load task. startProgressThread and getMoreRecords replace it, and getListItems
	 * and getMoreRecords read its loaded items.
	 */
	public LoadDataAsyncTask	_BackDataThread;

	/**
	 * When false, onTouchEvent swallows ACTION_MOVE so the list cannot be dragged. The value comes
	 * from the "scroll" property and is also forced to false while Refresh waits for scrolling to
	 * stop.
	 */
	private boolean		bScrollable						= true;
	/**
	 * Pixel size from the width and height properties. A height of -1 is replaced in
	 * setDefaultHeightIfNeeded.
	 */
	private int			nWidth							= 0;
	private int			nHeight							= 0;
	/**
	 * From load-async. True runs load tasks on THREAD_POOL_EXECUTOR, false on SERIAL_EXECUTOR.
	 */
	private Boolean		bLoadAsync						= false;

	/**
	 * UI handler that receives the adapter and footer messages and holds the pending retry of
	 * startProgressThread. dispose sets it to null.
	 */
	private Handler		_handler;

	/**
	 * Toolbar view added as the list header. The swipe callback never lets it be dismissed.
	 */
	private View		currentHeader					= null;
	/**
	 * True while the scroll state is anything but idle. Refresh defers itself while it is set, and
	 * getMoreRecords passes it to the load task.
	 */
	private boolean		bIsContentBeingScrolled			= false;

	/**
	 * Name of the field property on _objItem that defines this list. _contentsName is that field's
	 * "contents" value, the name of the child collection shown.
	 */
	private String 					sProp;
	private IXoneObject				_objItem;
	private String 					_contentsName;

	/**
	 * String edit mask, taken from the constructor argument or else the collection's editmask. An
	 * empty value lets show-toolbar-icon-new decide the new button; otherwise its MENU_MASK_ADD
	 * bit decides.
	 */
	private String 					_mask;
	private View		_selectedView;
	/**
	 * Bit mask tested against ALLOW_EDIT and ALLOW_VIEW to allow editing, viewing and new objects.
	 */
	private int 		_maskEdit;
	/**
	 * Macros of the property, evaluated on the collection before each full load.
	 */
	private String		_macros[];
	/**
	 * Set by the load side through setrecordsEOF. When true and rows exist, updateFooterState
	 * collapses the footer.
	 */
	private Boolean		_recordsEOF;
	private Boolean		_isListViewRefreshing;

	private ArrayList<PropData>	_listPropData;
	private	xoneListAdapter		_listAdapter;
	private LinearLayout		_footerview;
	/**
	 * Index reported through setlastIndexObjectView. A value of 0 makes the footer show the
	 * no-data text.
	 */
	private int					_lastIndexObjectView;
	private String				_filter;
	private View				_parent;
	private int					_screenWidth;
	private int					_screenHeight;
	/**
	 * Set from refresh-selected-row when a selecteditem node runs. The next Refresh then only
	 * re-renders the selected row and clears the flag.
	 */
	private boolean				_refreshRow;
	/**
	 * Created lazily by the first startProgressThread and reused by every later full load and
	 * getMoreRecords.
	 */
	private ListDataHolder		collCSSHolder					= null;
	private Boolean				_isAsyncTaskExecuting;

	private boolean 			_shownodata;
	private String				_shownodatatext;
	private boolean 			_showloading;
	private String 				_showloadingtext;
	/**
	 * Adapter index of the selected row, -1 when nothing is selected.
	 */
	private int					_selectedItem;
	private boolean 			_ensureVisible;
	/**
	 * Block size for each load, from records-limit with a default of 30.
	 */
	private int					MAX_RECORD_BLOCK;
	/**
	 * Retry of startProgressThread posted on _handler while an older task is still executing. It
	 * is removed before a new one is posted and in dispose.
	 */
	private Runnable			_startProgressRunnable			= null;
	private String				sTheme;
	/**
	 * Subtracted from ListView positions to get collection indices. The shown code only ever sets
	 * it to 0, so position 5 maps to index 5.
	 */
	private int					_correctPosition;
	/**
	 * Key of the row chosen by long press or swipe: the row's tag when non-empty, else the
	 * position minus _correctPosition, boxed as Integer.
	 */
	private Object				_longPressID;
	/**
	 * Integer mask tested for MENU_MASK_VIEW, MENU_MASK_EDIT and MENU_MASK_DELETE in the
	 * long-press menu and the swipe check.
	 */
	private int					_CollMask;

	/**
	 * The whole setup runs inside one try. Any failure, such as a missing contents attribute or
	 * collection, is reported through the parent EditContentView's handler and leaves the view
	 * configured only up to the failing step.
	 */
	@SuppressLint("NewApi")
	public XoneContentView(XoneBaseActivity mActivity, View parent, Handler handler, XoneDataObject objItem, String sProp, int parentWidth,
			int parentHeight, int screenWidth, int screenHeight, final int maxHeight, int maskEdit, String sMask) {

		super(mActivity);

		try {
			collCSSHolder = null;
			_isAsyncTaskExecuting = false;
			_handler = handler;
			this.sProp = sProp;
			_objItem = objItem;
			_screenWidth = screenWidth;
			_screenHeight = screenHeight;
			_maskEdit = maskEdit;
			_parent = parent;

			// Kept for setDefaultHeightIfNeeded, which resolves percentage and fixed defaults
			// against the parent height.
			final Point mParentSize = new Point(parentWidth, parentHeight);

			nWidth = Utils.getDimensionFromString(xoneApp.getContext(), objItem.FieldPropertyValue(sProp, "width"),
					xoneApp.getApplication().getBaseWidth(), parentWidth, _screenWidth);
			nHeight = Utils.getDimensionFromString(xoneApp.getContext(), objItem.FieldPropertyValue(sProp, "height"),
					xoneApp.getApplication().getBaseHeight(), parentHeight, _screenHeight);

			// atributo load-async (force to run in a async task)
			bLoadAsync = Boolean.parseBoolean(objItem.FieldPropertyValue(sProp, "load-async"));

			// atributo draggable-scrollbar
			boolean bDraggableScrollbar = Boolean.parseBoolean(_objItem.FieldPropertyValue(this.sProp, "draggable-scrollbar"));

			// The theme falls back to the application theme and styles the long-press and delete
			// dialogs.
			sTheme = StringUtils.SafeToString(objItem.FieldPropertyValue(sProp, "theme"), xoneApp.getApplication().getAppTheme());

			// Must follow the nHeight computation, because it only acts when that result is -1.
			setDefaultHeightIfNeeded(mParentSize);

			_contentsName = getContentName(objItem, sProp);
			if (TextUtils.isEmpty(_contentsName))
				throw new Exception("Error, property type Z " + sProp + " has not declared contents attribute");

			IXoneCollection mContentColl = _objItem.Contents(_contentsName);
			if (mContentColl == null)
				throw new Exception("Error, property type Z " + sProp + " with missing contents node");

			_macros = MacroUtils.createMacrosArray(objItem, sProp);
			_mask = sMask;

			if (_listPropData == null) {
				_listPropData = new ArrayList<PropData>();
			} else {
				_listPropData.clear();
			}

			// Example: with sMask empty and editmask empty, _CollMask is 255. With editmask "7",
			// _mask becomes "7" and _CollMask 7. With a non-numeric editmask, _mask takes that
			// text and _CollMask keeps its default 0. A non-empty sMask that is not a number gives
			// 255.
			if (TextUtils.isEmpty(sMask)) {
				String sEditMask = mContentColl.CollPropertyValue("editmask");
				try {
					if (StringUtils.IsEmptyString(sEditMask)) {
						_CollMask = 255;
					} else {
						_mask = sEditMask;
						_CollMask = Integer.valueOf(sEditMask);
					}
				} catch (NumberFormatException e) {
					// Mask no numérica, se ignora
				}
			} else {
				try {
					_CollMask = Integer.valueOf(sMask);
				} catch (NumberFormatException e) {
					_CollMask = 255;
				}
			}

			try {
				// The show flags default to true. If any lookup throws, the later fields keep
				// their defaults: false for the flags, null for the texts.
				_shownodata = StringUtils.ParseBoolValue(
						ValueUtils.getMultiplePropertyValue(sProp, "show-no-data", _objItem, mContentColl), true);
				_shownodatatext = ValueUtils.getMultiplePropertyValue(sProp, "no-data-text", _objItem, mContentColl);
				_showloading = StringUtils.ParseBoolValue(
						ValueUtils.getMultiplePropertyValue(sProp, "show-loading", _objItem, mContentColl), true);
				_showloadingtext = ValueUtils.getMultiplePropertyValue(sProp, "loading-text", _objItem, mContentColl);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (StringUtils.ParseBoolValue(mContentColl.CollPropertyValue("start-from-bottom"), false)) {
				// Rows stack from the bottom and the list always scrolls to show new rows.
				setStackFromBottom(true);
				setTranscriptMode(TRANSCRIPT_MODE_ALWAYS_SCROLL);
			}

			// Replaces the empty list prepared above with the nodes visible in the content.
			_listPropData = CollectionViewUtils.getListNodes(mContentColl, Utils.MASK_CONTENT_VISIBLE);
			// No selecteditem node means no selection (-1). Otherwise show-selected-item, default
			// true, picks selected-item-start-index (default 0) as the starting selection, and
			// false gives -1.
			_selectedItem = XoneContentBase.getSelectedItemNode(_objItem, _contentsName) == null ? -1
					: (StringUtils.ParseBoolValue(mContentColl.CollPropertyValue("show-selected-item"), true) ? NumberUtils.SafeToInt(
							mContentColl.CollPropertyValue("selected-item-start-index"), 0) : -1);
			_ensureVisible = StringUtils.ParseBoolValue(mContentColl.CollPropertyValue("ensure-visible-selected-item"), true);
			MAX_RECORD_BLOCK = Utils.getIntegerValue(mContentColl.CollPropertyValue("records-limit"), 30);
			// Null when show-toolbar is false or building the header fails; then no header is
			// added.
			currentHeader = createHeaderItem(_objItem.Contents(_contentsName));
			if (currentHeader != null) {
				addHeaderView(currentHeader);
			}

			_correctPosition = 0;

			// The footer is added as not selectable before setAdapter below, which older Android
			// versions require for header and footer views.
			addFooterView(addFooterView(), null, false);

			_listAdapter = new xoneListAdapter(_handler, mActivity, mContentColl, this, _selectedItem,
					StringUtils.ParseBoolValue(objItem.FieldPropertyValue(sProp, "edit-inrow"), false), parentWidth, parentHeight,
					_screenWidth, maxHeight, 100, 100, maskEdit);

			// A locked list is disabled, has a transparent selector and gets no click, long-click
			// or scroll listeners. As a result bIsContentBeingScrolled never changes for it.
			if (StringUtils.ParseBoolValue(mContentColl.CollPropertyValue("locked"), false)) {
				// Si está bloqueada, entro por este lugar..
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					setActivated(false);
				}
				setCacheColorHint(Color.TRANSPARENT);
				setSelector(new ColorDrawable(Color.TRANSPARENT));
				setEnabled(false);
			} else {
				// Lista no bloqueada: selector y listeners
				setBackgroundColor(Color.TRANSPARENT);
				setCacheColorHint(Color.TRANSPARENT);
				setSelector(R.drawable.listselectortemplate);
				setOnItemClickListener(this);
				setOnScrollListener(this);
				setOnItemLongClickListener(this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					setFastScrollAlwaysVisible(bDraggableScrollbar);
				}
				setFastScrollEnabled(bDraggableScrollbar);
			}

			Drawable mDrawableDivider = null;

			// An image in divider-background wins over divider-color. An unparsable color leaves
			// the divider null, and setDivider(null) shows no divider.
			String sBackground = objItem.FieldPropertyValue(sProp, "divider-background");
			if (!TextUtils.isEmpty(sBackground)) {
				String sPath = Utils.getAbsolutePath(xoneApp.getApplication().getAppName(), xoneApp.getApplication().getExecutionPath(), sBackground,
						false, 2);
				Bitmap mDividerBitmap = PicturesUtils.getPicture(sPath, 0, 0, false);
				@SuppressWarnings("deprecation")
				BitmapDrawable mDrawable = new BitmapDrawable(getResources(), mDividerBitmap);
				mDrawableDivider = mDrawable;
			} else {
				String sBackground2 = objItem.FieldPropertyValue(sProp, "divider-color");
				if (!TextUtils.isEmpty(sBackground2)) {
					try {
						ColorDrawable mColorDrawable = new ColorDrawable(Color.parseColor(sBackground2));
						mDrawableDivider = mColorDrawable;
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			
			setDivider(mDrawableDivider);
			
			// divider-height is in dp, default 4, converted to pixels.
			setDividerHeight(Utils.convertFromDIPtoPixel(xoneApp.getContext(), NumberUtils.SafeToInt(objItem.FieldPropertyValue(sProp, "divider-height"), 4)));

			setAdapter(_listAdapter);

			setTextFilterEnabled(false);

			setLayoutParams(new AbsListView.LayoutParams(nWidth, nHeight));

			// setOverscrollFooter is called directly, and through reflection when the direct call
			// throws, to clear the overscroll footer.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				try {
					setOverscrollFooter(null);
				} catch (Throwable t) {
					try {
						WrapReflection.invokePublicMethod(this, "setOverscrollFooter", new Object[] { null });
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}

			// autocreatefill defaults to true and starts the first load. When false the footer is
			// hidden and nothing loads until a Refresh.
			if (StringUtils.ParseBoolValue(mContentColl.CollPropertyValue("autocreatefill"), true)) {
				startProgressThread();
			} else {
				getfooterview().setVisibility(View.GONE);
				Log.d("XoneUI", "autocreatefill=false");
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					&& StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(this.sProp, "allow-swipe"), false)) {
				// tema de swipe para eliminar registros

				final XmlNode onDismissNode = getOnDismissNode(_objItem, _contentsName);

				SwipeDismissListViewTouchListener.DismissCallbacks callbacks = new SwipeDismissListViewTouchListener.DismissCallbacks() {
					@Override
					public boolean canDismiss(View touchedView, int position) {
						// The header row can never be swiped. Other rows can be swiped only when
						// an ondismiss node exists or the MENU_MASK_DELETE bit is set.
						return (currentHeader == null || !touchedView.equals(currentHeader))
								&& (onDismissNode != null || (_CollMask & Utils.MENU_MASK_DELETE) > 0);
					}

					@Override
					public void onDismiss(View currentLine, ListView listView, int[] reverseSortedPositions, int direction) {
						try {
							IXoneCollection coll = _objItem.Contents(_contentsName);
							getParentActivity().updateLastFoscusView();

							Object nID = currentLine.getTag();
							if (nID == null || ((nID instanceof String) && TextUtils.isEmpty((String) nID))) {
								_longPressID = reverseSortedPositions[0] - _correctPosition;
							} else {
								_longPressID = nID;
							}

							if (onDismissNode != null) {
								ExecuteOnDismiss(reverseSortedPositions[0], nID);
							} else {
								if (_longPressID instanceof String) {
									coll.DeleteItem((String) _longPressID);
									startProgressThread();
								} else if (_longPressID instanceof Integer) {
									coll.RemoveItem((Integer) _longPressID);
									startProgressThread();
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				};

				// Setear touch listener para la lista de acuerdo con DismissCallbacks
				setOnTouchListener(new SwipeDismissListViewTouchListener(this, callbacks));

			}

			// A pull-to-refresh reloads the list with the current masks.
			setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@SuppressLint("NewApi")
				@Override
				public void onRefresh() {
					Refresh(_maskEdit, _mask);
				}
			});

			// The field is inherited from PullToRefreshListView; pull-to-refresh is off unless the
			// property is true.
			bEnablePullToRefresh = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(this.sProp, "pull-to-refresh"), false);

			bScrollable = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(this.sProp, "scroll"), true);
			if (!bScrollable) {
				setVerticalScrollBarEnabled(false);
			}
		} catch (Exception ex) {
			// The error path casts _parent to EditContentView to reach its handler.
			ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", ex, _objItem.getOwnerApp());
		}
	}

	private static String getContentName(XoneDataObject mObjItem, String sPropName) throws Exception {
		// Null when either argument is null; otherwise the "contents" property of the field.
		return (mObjItem == null || sPropName == null) ? null : mObjItem.FieldPropertyValue(sPropName, "contents");
	}

	/**
	 * Inflates the footer and stores it in _footerview, which every later footer update reads. It
	 * returns the same view for the super addFooterView call.
	 */
	private LinearLayout addFooterView() {
		_footerview = (LinearLayout) View.inflate(getContext(), R.layout.mainfooter, null);
		_footerview.setClickable(false);
		_footerview.setFocusableInTouchMode(false);
		return _footerview;
	}

	@SuppressLint("NewApi")
	public void startProgressThread() {
		if (_BackDataThread != null) {
			if (_BackDataThread.isExecuting()) {
				Utils.DebugLog("XoneAndroidFramework", "_BackDataThread is running.");
				_BackDataThread.cancel(false);

				if (_startProgressRunnable != null) {
					try {
						Utils.DebugLog("XoneAndroidFramework", "_BackDataThread remove callbacks.");
						_handler.removeCallbacks(_startProgressRunnable);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					try {
						// This sleep runs on the calling thread and only happens when an earlier
						// retry was pending.
						Thread.sleep(100);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				Utils.DebugLog("XoneAndroidFramework", "_BackDataThread post startProgress.");
				_handler.post(_startProgressRunnable = new Runnable() {
					@Override
					public void run() {
						Utils.DebugLog("XoneAndroidFramework", "_BackDataThread run runnable startProgress.");
						startProgressThread();
					}
				});

				return;
			} else {
				Utils.DebugLog("XoneAndroidFramework", "_BackDataThread Normal Execution.");
				if (_startProgressRunnable != null) {
					try {
						Utils.DebugLog("XoneAndroidFramework", "_BackDataThread Normal Execution remove callbacks.");
						_handler.removeCallbacks(_startProgressRunnable);
					} catch (Exception ee) {
						ee.printStackTrace();
					}
				}
				// No retry stays pending once the old task is no longer executing.
				_startProgressRunnable = null;

				// A task whose AsyncTask status is still RUNNING is cancelled without interrupt
				// after a short sleep, before the new task replaces it.
				if (_BackDataThread.getStatus() == AsyncTask.Status.RUNNING) {
					try {
						// Duermo este thread antes de cancelar la tarea anterior
						Thread.sleep(100);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					_BackDataThread.cancel(false);
				}
			}
		}

		try {
			// The macros run before each full load so the query sees current values.
			MacroUtils.EvaluateMacros(_objItem, _objItem.Contents(_contentsName), _macros);
			// State 0 disables the list and shows the loading footer until the task reports
			// another state.
			updateFooterState(0);

			if (collCSSHolder == null)
				collCSSHolder = new ListDataHolder(getListViewContext(), _objItem.Contents(_contentsName), getlistPropData(), 2, false);

			// A full load passes true and no earlier items. getMoreRecords passes false and the
			// items already loaded.
			_BackDataThread = new LoadDataAsyncTask(XoneContentView.this, _objItem.Contents(_contentsName), true, null, MAX_RECORD_BLOCK, collCSSHolder,
					StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(sProp, "edit-inrow"), false), null);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				if (bLoadAsync) {
					_BackDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					_BackDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				}
			} else {
				// Before Honeycomb, execute has only the default executor, so load-async has no
				// effect there.
				_BackDataThread.execute(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setSelection(int position) {
		super.setSelection(position);
	}

	@SuppressLint("NewApi")
	public void getMoreRecords() {
		try {
			_BackDataThread = new LoadDataAsyncTask(XoneContentView.this, _objItem.Contents(_contentsName), false, null, MAX_RECORD_BLOCK, collCSSHolder,
					StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(sProp, "edit-inrow"), false), _BackDataThread.getTheLoadedListItems(), bIsContentBeingScrolled);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (bLoadAsync) {
					_BackDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					_BackDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
				}
			} else {
				_BackDataThread.execute(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Null when no object or name is set, or when the lookup throws.
	 */
	public IXoneCollection getContentCollection() {
		IXoneCollection collection = null;
		try {
			if (_objItem != null && !TextUtils.isEmpty(_contentsName)) {
				collection = _objItem.Contents(_contentsName);
			}
		} catch (Exception e) {
		}
		return collection;
	}

	/**
	 * Rebinds the view to another object and property and reloads. The contents name, masks and
	 * header stay unchanged.
	 */
	public void refreshValue(IXoneObject mObjItem, String sProp) throws Exception {
		_objItem = mObjItem;
		this.sProp = sProp;

		startProgressThread();
	}

	/**
	 * Synchronized with the setCurrent... methods. With _refreshRow set, only the selected row is
	 * re-rendered. Otherwise the masks are updated, the size is recomputed from the parent
	 * EditContentView, and the list reloads.
	 */
	public synchronized void Refresh(int nMaskEdit, String sMask) {
		try {
			if (_refreshRow) {
				RefreshCurrentItem();
				_refreshRow = false;
			} else {
				_maskEdit = nMaskEdit;
				if (!TextUtils.isEmpty(sMask)) {
					try {
						// A non-numeric mask keeps the previous _CollMask.
						_CollMask = Integer.valueOf(sMask);
					} catch (NumberFormatException e) {
						// Mask no numérica, se ignora
					}
				}

				Point mParentSize = ((EditContentView) _parent).getParentSize(getContext(), _objItem, sProp);
				nWidth = Utils.getDimensionFromString(getContext(), _objItem.FieldPropertyValue(sProp, "width"), xoneApp.getApplication().getBaseWidth(),
						mParentSize.x, _screenWidth);
				nHeight = Utils.getDimensionFromString(getContext(), _objItem.FieldPropertyValue(sProp, "height"), xoneApp.getApplication().getBaseHeight(),
						mParentSize.y, _screenHeight);
				setDefaultHeightIfNeeded(mParentSize);
				setLayoutParams(new LinearLayout.LayoutParams(nWidth, nHeight));

				if (_objItem != null) {
					IXoneCollection coll = _objItem.Contents(_contentsName);
					if (coll == null) {
						Utils.DebugLog("XoneAndroidFramework", "El contents " + _contentsName + " no existe.");
					} else {
						// The return value is not used; the call reapplies format and button
						// visibility to the header found by id.
						createHeaderItem(coll);

						// Recuperar valor seteado en selecteditem
						Object selitem = coll.getVariables("selecteditem");
						if (selitem != null) {
							if (selitem instanceof String) {
								try {
									_selectedItem = Integer.valueOf((String) selitem);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							} else {
								_selectedItem = NumberUtils.SafeToInt(selitem);
							}

							coll.setVariables("selecteditem", null);
							_listAdapter.setSelectedItem(_selectedItem);

						}

						// While a scroll is in progress the list is locked, asked to stop its
						// current motion, and Refresh is posted again. The reload only starts on a
						// pass where the scroll state is idle.
						if (bIsContentBeingScrolled) {
							bScrollable = false;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
								try {
									smoothScrollBy(0, 0);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							this.post(new Runnable() {
								@Override
								public void run() {
									Refresh(nMaskEdit, sMask);
								}
							});
						} else {
							startProgressThread();
							// The "scroll" property is read again because the deferral above may
							// have forced bScrollable to false.
							bScrollable = StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(this.sProp, "scroll"), true);
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * En base a @nHeight, decide cuanto medirá esta vista.
	 */
	private void setDefaultHeightIfNeeded(Point mParentSize) throws Exception {
		// Example: lines "5" gives 50% of the parent height, lines "12" gives 100%, and no lines
		// gives "400" resolved by getDimensionFromString.
		if (nHeight == -1) {
			String sLines = _objItem.FieldPropertyValue(sProp, "lines");
			if (!TextUtils.isEmpty(sLines)) {
				nHeight = Utils.getIntegerValue(sLines, Utils.PROP_DEFAULT_CONTENTLINES);
				if (nHeight < 10) { // Si son menos de 10 líneas, asumo porcentaje de la pantalla...
					nHeight = Utils.getDimensionFromString(getContext(), "50%", xoneApp.getApplication().getBaseWidth(), mParentSize.y, _screenHeight);
				} else { // Son 10 líneas o más, por lo que asumo 100%
					nHeight = Utils.getDimensionFromString(getContext(), "100%", xoneApp.getApplication().getBaseWidth(), mParentSize.y, _screenHeight);
				}
			} else {
				nHeight = Utils.getDimensionFromString(getContext(), "400", xoneApp.getApplication().getBaseWidth(), mParentSize.y, _screenHeight);
			}
		}
	}

	/**
	 * Aplicar formateo (colores y alineación) al toolbar de la colección.
	 */
	@SuppressWarnings("deprecation")
	private static void applyFormatToHeader(IXoneCollection mCollection, View vView) {
		// Paints the header as a rounded gradient with a border and pads it by the border width so
		// the border stays visible. Any exception is only printed.
		if (vView != null) {
			try {
				final String ALIGMENT_DEFAULT = "left";
				final int BORDER_WIDTH = 2;
				xoneApp mApp = xoneApp.getApplication();
				Vector<Integer> lstColors = new Vector<Integer>();

				// get colors
				String sValue = mCollection.CollPropertyValue("toolbar-bgcolor");
				String sBorderColor = mCollection.CollPropertyValue("toolbar-border-color");
				String sAlign = XoneCSS.getStringValueFromMultiplesValues(mCollection.CollPropertyValue("toolbar-align"), ALIGMENT_DEFAULT);
				int nBorderWidth = Utils.getIntegerValue(mCollection.CollPropertyValue("toolbar-border-width"), BORDER_WIDTH);
				int nBorderColor;
				String[] sColors;

				// Si tengo sValue, armo el array y parseo color.. Si no, tomo
				// los del App.
				if (TextUtils.isEmpty(sValue)) {
					if (mApp.getCompatibilityMode()) {
						String[] array = { "#FFFFFF" };
						sColors = array;
					} else {
						sColors = mApp.getStringCompanyColor().split(",");
					}
				} else {
					sColors = sValue.split(",");
				}

				// Color del borde
				nBorderColor = mApp.getCompanyColor();
				if (!TextUtils.isEmpty(sBorderColor)) {
					nBorderColor = Color.parseColor(sBorderColor);
				}

				// Llenar la lista de colores a usar..
				try {
					for (String sColor : sColors) {
						lstColors.add(Color.parseColor(sColor));
					}
				} catch (Exception e) {
					// Parsing stops at the first bad color and -1 is appended, which as an ARGB
					// int is opaque white. For example, "#FF0000,bad" gives red and white.
					lstColors.add(-1);
				}

				// Por las dudas, agrego set default de colores.
				if (lstColors.size() == 0) {
					lstColors.add(-1);
				}

				// A single color is paired with the company extra color, or with itself when that
				// is empty, so the gradient always gets at least two colors.
				if (lstColors.size() == 1) {
					if (TextUtils.isEmpty(mApp.getCompanyExtraColor())) {
						lstColors.add(lstColors.get(0));
					} else {
						lstColors.add(Color.parseColor(mApp.getCompanyExtraColor()));
					}
				}

				// Llenar array de colores
				int[] nColors = new int[lstColors.size()];
				for (int i = 0; i < lstColors.size(); i++) {
					nColors[i] = lstColors.get(i);
				}

				// Armo que la alineación sea la correcta...
				if (TextUtils.equals(sAlign, "center")) {
					((LinearLayout) vView).setGravity(Gravity.CENTER);
				} else if (TextUtils.equals(sAlign, "right")) {
					((LinearLayout) vView).setGravity(Gravity.RIGHT);
				} else {
					((LinearLayout) vView).setGravity(Gravity.LEFT);
				}

				GradientDrawable mShape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, nColors);
				mShape.setCornerRadii(new float[] { 4, 4, 4, 4, 4, 4, 4, 4 });
				mShape.setCornerRadius(4);
				mShape.setShape(GradientDrawable.RECTANGLE);
				mShape.setStroke(nBorderWidth, nBorderColor);

				// Aplico el resultado.
				vView.setBackgroundDrawable(mShape);

				// Padding para que aparezca el borde del toolbar
				vView.setPadding(nBorderWidth, nBorderWidth, nBorderWidth, nBorderWidth);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the toolbar view, or null when show-toolbar is false or any step throws. Both
	 * buttons report to this view's onClick.
	 */
	private View createHeaderItem(IXoneCollection mCollection) {
		View vContentHeader;

		try {
			// Evaluar si se debe crear el toolbar o no.
			Boolean bShowButtons = StringUtils.ParseBoolValue(mCollection.CollPropertyValue("show-toolbar"), true);
			if (!bShowButtons) {
				vContentHeader = null;
			} else {
				// Creando el obj de toolbar
				vContentHeader = findViewById(R.id.contentheader);
				if (vContentHeader == null) {
					vContentHeader = View.inflate(getContext(), R.layout.contentnewobject, null);
				}
				applyFormatToHeader(mCollection, vContentHeader);
				ImageButton vRefreshContent = (ImageButton) vContentHeader.findViewById(R.id.contentrefresh);
				if (vRefreshContent != null) {
					vRefreshContent.setOnClickListener(this);

					// The refresh button shows unless show-toolbar-icon-refresh is false.
					if (StringUtils.ParseBoolValue(mCollection.CollPropertyValue("show-toolbar-icon-refresh"), true)) {
						vRefreshContent.setVisibility(View.VISIBLE);
					} else {
						vRefreshContent.setVisibility(View.GONE);
					}
				}

				ImageButton vNewObject = (ImageButton) vContentHeader.findViewById(R.id.contentnewobjectbutton);
				if (vNewObject != null) {
					vNewObject.setOnClickListener(this);

					// The new button needs the ALLOW_EDIT bit of the edit mask. Then an empty
					// _mask leaves the choice to show-toolbar-icon-new, and a non-empty one to its
					// MENU_MASK_ADD bit.
					if ((_maskEdit & Utils.ALLOW_EDIT) > 0) {
						String sEditMask = _mask;
						// Si el mask es vacío, decide show-toolbar-icon-new; si no, el bit de inserción del mask
						if (StringUtils.IsEmptyString(sEditMask)) {
							if (StringUtils.ParseBoolValue(mCollection.CollPropertyValue("show-toolbar-icon-new"), true)) {
								vNewObject.setVisibility(View.VISIBLE);
							} else {
								vNewObject.setVisibility(View.GONE);
							}
						} else {
							// Si puede agregar ítems (INSERT), muestro el botón
							if (Utils.checkBit(sEditMask, Utils.MENU_MASK_ADD)) {
								vNewObject.setVisibility(View.VISIBLE);
							} else {
								vNewObject.setVisibility(View.GONE);
							}
						}
					} else {
						vNewObject.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
			vContentHeader = null;
		}

		return vContentHeader;
	}

	@SuppressLint("NewApi")
	private Boolean ExecuteSelectedItem(int nPosition, Object nId) {
		Boolean bSelectedItem;
		try {
			XmlNode mSelectedItemNode = XoneContentBase.getSelectedItemNode(_objItem, _contentsName);
			if (mSelectedItemNode == null) {
				bSelectedItem = false;
			} else {
				IXoneObject mSelectedObject;

				IXoneCollection mCollection = _objItem.Contents(_contentsName);
				
				if (mCollection == null) {
					bSelectedItem = false;
				} else {
					try {
						// A String tag looks the row up by ID and any other tag is cast to
						// Integer. An empty or missing tag uses the list position minus
						// _correctPosition.
						if (nId == null || (nId instanceof String && TextUtils.isEmpty((String) nId))) {
							mSelectedObject = mCollection.get(nPosition - _correctPosition);
						} else {
							if (nId instanceof String) {
								mSelectedObject = mCollection.get((String) nId);
							} else {
								mSelectedObject = mCollection.get((Integer) nId);
							}
						}

						if (mSelectedObject == null) {
							throw new Exception("Object not found");
						}

						// Set before the node runs, so the next Refresh only re-renders this row.
						_refreshRow = StringUtils.ParseBoolValue(mSelectedItemNode.getAttrValue("refresh-selected-row"), false);

						// Marco el item que cliqueé de la listview como el elegido.
						_listAdapter.setSelectedItem(_selectedItem = nPosition - _correctPosition);

						ExecuteNodeAsyncTask theTask = new ExecuteNodeAsyncTask(new WeakReference<XoneBaseActivity>(getParentActivity()), mSelectedObject, _handler,
								"selecteditem", getParentActivity().vLoadingScreen);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							theTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
						} else {
							theTask.execute(true);
						}

						// Antes de devolver... el refresh...
						String[] sRefresh = Utils.getRefreshFields(mSelectedItemNode.getAttrValue("refresh-owner"), false);
						if (sRefresh != null && sRefresh.length > 0) {
							try {
								Integer.parseInt(sRefresh[0]);
							} catch (NumberFormatException e) {
								// Solo permito refresh de campos si el primero que me llega no es numérico
								getParentActivity().Refresh(true, sRefresh);
							}
						}

						bSelectedItem = true;

					} catch (Exception ex) {
						ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", ex,
								_objItem.getOwnerApp());
						bSelectedItem = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bSelectedItem = false;
		}

		return bSelectedItem;
	}

	/**
	 * Re-renders the row the adapter marks as selected.
	 */
	public void RefreshCurrentItem() throws Exception {
		RefreshItem(_listAdapter.getSelectedItem());
	}

	/**
	 * Only ListItemCached rows are refreshed; other items are left as they are. The row's ID picks
	 * the lookup: CharSequence by string, with an empty value throwing; Long as long; other
	 * numbers as int. Long is tested before Number because Long is a Number. The row is then
	 * re-cached at the adapter's row height and the adapter is notified through the handler.
	 */
	public void RefreshItem(int nPosition) throws Exception {
		IListItem mItem = _listAdapter.getItem(nPosition);
		if (mItem instanceof ListItemCached) {
			ListItemCached mItemCached = (ListItemCached) mItem;
			Point mDimensions = _listAdapter.getDimensions(mItemCached);

			IXoneObject mObject;
			Object mId = mItemCached.getID();
			if (mId instanceof CharSequence) {
				String strId = mId.toString();
				if (TextUtils.isEmpty(strId)) {
					throw new NullPointerException("RefreshItem(): Error, cannot get object id");
				}

				mObject = _objItem.Contents(_contentsName).get(strId);
			} else if (mId instanceof Long) {
				long nLongId = (Long) mId;
				mObject = _objItem.Contents(_contentsName).get(nLongId);
			} else if (mId instanceof Number) {
				int nLongId = ((Number) mId).intValue();
				mObject = _objItem.Contents(_contentsName).get(nLongId);
			} else {
				throw new NullPointerException("RefreshItem(): Error, cannot get object");
			}

			((ListItemCached) mItem).RefreshItemCache(mObject, _listPropData, mDimensions.y);

			RefreshListAdapter();
		}
	}

	@SuppressLint("NewApi")
	private Boolean ExecuteOnDismiss(int nPosition, Object nId) {
		Boolean bOnDismiss;
		try {
			XmlNode nd = getOnDismissNode(_objItem, _contentsName);
			if (nd == null) {
				bOnDismiss = false;
			} else {
				IXoneCollection mCollection = _objItem.Contents(_contentsName);
				if (mCollection == null) {
					bOnDismiss = false;
				} else {
					IXoneObject mSelectedObject;
					if (nId == null || (nId instanceof String && TextUtils.isEmpty((String) nId))) {
						mSelectedObject = mCollection.get(nPosition - _correctPosition);
					} else {
						if (nId instanceof String) {
							mSelectedObject = mCollection.get((String) nId);
						} else {
							mSelectedObject = mCollection.get((Integer) nId);
						}
					}

					if (mSelectedObject == null) {
						bOnDismiss = false;
					} else {
						try {
							// Marco el item que cliqueé de la listview como el elegido.
							_listAdapter.setSelectedItem(_selectedItem = nPosition - _correctPosition);

							ExecuteNodeAsyncTask theTask = new ExecuteNodeAsyncTask(new WeakReference<XoneBaseActivity>(getParentActivity()), mSelectedObject,
									_handler, "ondismiss", getParentActivity().vLoadingScreen);
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								theTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
							} else {
								theTask.execute(true);
							}

							// Antes de devolver... el refresh...
							String[] sRefresh = Utils.getRefreshFields(nd.getAttrValue("refresh-owner"), false);
							if (sRefresh != null && sRefresh.length > 0) {
								try {
									Integer.parseInt(sRefresh[0]);
								} catch (NumberFormatException e) {
									// Solo permito refresh de campos si el primero que me llega no es numérico
									getParentActivity().Refresh(true, sRefresh);
								}
							}

							bOnDismiss = true;

						} catch (Exception ex) {
							ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", ex,
									_objItem.getOwnerApp());
							bOnDismiss = true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bOnDismiss = false;
		}

		return bOnDismiss;
	}

	/**
	 * Marks the clicked row selected. If the collection's row-selected property is true for that
	 * field, the field is set to 1 on the clicked row and 0 on every other index. Example with 3
	 * rows and position 1: rows 0 and 2 get 0, row 1 gets 1. The adapter is refreshed whenever the
	 * row is found, even with no row-selected property.
	 */
	private void checkIfRowSelectedAttribute(int nPosition, Object nId) {
		try {
			// Marco cual es la fila seleccionada...
			_listAdapter.setSelectedItem(_selectedItem = nPosition - _correctPosition);

			IXoneCollection mCollection = _objItem.Contents(_contentsName);
			if (mCollection != null) {
				IXoneObject mSelectedNode;
				if (nId == null || (nId instanceof String && TextUtils.isEmpty((String) nId))) {
					mSelectedNode = mCollection.get(nPosition - _correctPosition);
				} else {
					if (nId instanceof String) {
						mSelectedNode = mCollection.get((String) nId);
					} else {
						mSelectedNode = mCollection.get((Integer) nId);
					}
				}

				if (mSelectedNode != null) {
					XmlNode mRowSelectedNode = mCollection.getProperties().SelectSingleNode("prop", "row-selected", true);
					if (mRowSelectedNode != null) {
						String sName = mRowSelectedNode.getAttrValue("name");
						if (StringUtils.ParseBoolValue(mCollection.FieldPropertyValue(sName, "row-selected"), false)) {
							for (int i = 0; i < mCollection.getCount(); i++) {
								if (i != nPosition - _correctPosition) {
									mCollection.get(i).put(sName, 0L);
								}
							}

							mSelectedNode.put(sName, 1L);
						}
					}

					RefreshListAdapter();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Listener de click sobre un objeto de la lista.
	 */
	public void onItemClick(AdapterView<?> vAdapter, View vView, int nPosition, long nId) {
		// Taps on the footer or header are ignored.
		if (!isSpecialView(vView)) {
			try {
				setIsViewSelected(getSelectedView());
				Object mObjectId = vView.getTag();
				// The editor opens only when no selecteditem node handled the click and the mask
				// allows ALLOW_EDIT or ALLOW_VIEW. Otherwise only the row selection is marked.
				Boolean bExecSelItem = ExecuteSelectedItem(nPosition, mObjectId);
				if (!bExecSelItem) {
					if ((_maskEdit & Utils.ALLOW_EDIT) > 0 || (_maskEdit & Utils.ALLOW_VIEW) > 0) {
						Intent mIntent = new Intent(xoneApp.getContext(), EditView.class);
						// Obtengo el color de fondo de la lista
						String sBackgroundColor = _objItem.Contents(_contentsName).CollPropertyValue("bgcolor");

						// Pasar el color de fondo a la edición si no es transparente.
						if (!TextUtils.isEmpty(sBackgroundColor)) {
							// Only colors with non-zero alpha are passed. "#00FFFFFF" is dropped,
							// while "#80FFFFFF" and six-digit colors, which are opaque, are
							// passed. An unparsable color throws and ends the click without
							// opening the editor.
							int nAlpha = Color.alpha(Color.parseColor(sBackgroundColor));

							if (nAlpha != 0) {
								mIntent.putExtra("bgcolor", sBackgroundColor);
							}
						}

						mIntent.setAction(Intent.ACTION_MAIN);

						mIntent.putExtra("contentName", _contentsName);
						mIntent.putExtra("parentID", ((EditContentView) _parent).getEditViewParent().getActivityID());
						mIntent.putExtra("saveandquit", true);
						mIntent.putExtra("maskedit", _maskEdit);

						// The row key follows the tag: a String tag goes as "ID", an Integer tag
						// as "index", and a missing or empty tag as "index" equal to the position
						// minus _correctPosition.
						if (mObjectId == null || (mObjectId instanceof String && TextUtils.isEmpty((String) mObjectId))) {
							mIntent.putExtra("index", nPosition - _correctPosition);
						} else {
							if (mObjectId instanceof String) {
								mIntent.putExtra("ID", (String) mObjectId);
							} else {
								mIntent.putExtra("index", (Integer) mObjectId);
							}
						}

						// Request code ACTIVITY_EDIT_ITEM is shared by row edit, long-press edit and new object.
						getParentActivity().startActivityForResult(mIntent, Utils.ACTIVITY_EDIT_ITEM);
					} else {
						checkIfRowSelectedAttribute(nPosition, mObjectId);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * True only for the footer stored in _footerview or the view returned by getHeaderView.
	 */
	private boolean isSpecialView(View vView) {
		boolean bItemIsSpecialView = false;
		if (vView != null) {
			View vFooterView = getfooterview();
			// Revisar si es el footer view
			if (vFooterView != null && vView.equals(vFooterView)) {
				bItemIsSpecialView = true;
			} else {
				// Revisar si es el header view
				View vHeaderView = getHeaderView();
				if (vHeaderView != null && vView.equals(vHeaderView)) {
					bItemIsSpecialView = true;
				}
			}
		}
		return bItemIsSpecialView;
	}

	/**
	 * Listener de click sobre un botón perteneciente a la lista.
	 */
	public void onClick(View vClickedView) {
		int nId = vClickedView.getId();

		if (nId == R.id.contentnewobjectbutton) {
			getParentActivity().updateLastFoscusView();

			// The new-object button only acts when the ALLOW_EDIT bit of the edit mask is set.
			if ((_maskEdit & Utils.ALLOW_EDIT) > 0) {
				getParentActivity().setViewSelected(this);
				getParentActivity().setPropSelected(sProp);

				// Abre la edición de un nuevo objeto de la colección...
				Intent mIntent = new Intent(xoneApp.getContext(), EditView.class);

				try {
					// Obtengo el color de fondo de la lista
					String sBackgroundColor = _objItem.Contents(_contentsName).CollPropertyValue("bgcolor");

					// Pasar el color de fondo a la edición si no es transparente.
					if (!TextUtils.isEmpty(sBackgroundColor)) {
						int nAlpha = Color.alpha(Color.parseColor(sBackgroundColor));

						if (nAlpha != 0) {
							mIntent.putExtra("bgcolor", sBackgroundColor);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				mIntent.setAction(Intent.ACTION_MAIN);

				mIntent.putExtra("contentName", _contentsName);
				mIntent.putExtra("parentID", ((EditContentView) _parent).getEditViewParent().getActivityID());
				mIntent.putExtra("newobject", true);
				mIntent.putExtra("saveandquit", true);

				getParentActivity().startActivityForResult(mIntent, Utils.ACTIVITY_EDIT_ITEM);
			}
		} else if (nId == R.id.contentrefresh) {
			getParentActivity().updateLastFoscusView();
			Refresh(_maskEdit, _mask);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Both touch scrolling and flinging count as scrolling.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			bIsContentBeingScrolled = false;
		} else {
			bIsContentBeingScrolled = true;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Boolean bout;

		try {
			if (!bScrollable && ev.getAction() == MotionEvent.ACTION_MOVE)
				return true;

			bout = super.onTouchEvent(ev);
		} catch (Exception ex) {
			ex.printStackTrace();
			// An exception from the list's own handling reports the event as not consumed.
			return false;
		}

		try {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				if (getParentActivity() != null) {
					View vSelectedView = getParentActivity().getViewSelected();
					if (vSelectedView != null && vSelectedView != XoneContentView.this) {
						int nID = vSelectedView.getId();
						if (nID == R.id.edittext) {
							getParentActivity().UpdateDataObjecValue(_objItem, getParentActivity()._propSelected, Utils.getValueFromView(getParentActivity().getViewSelected()));
						}
					}

					getParentActivity().setViewSelected(this);
					getParentActivity().setPropSelected(sProp);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return (bout) ? true : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Listener de scroll de la lista.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * "title" is the key the SimpleAdapter shows, and "mask" is the key
	 * doLongPressItemSelectedAction switches on.
	 */
	private static void createLongPressItem(ArrayList<Map<String, Object>> lstMaps, String sValue, int nMask) {
		HashMap<String, Object> mTempMap = new HashMap<String, Object>();
		mTempMap.put("title", sValue);
		mTempMap.put("mask", nMask);
		lstMaps.add(mTempMap);
	}

	/**
	 * Options appear only when the edit mask allows view or edit. Within that, MENU_MASK_VIEW adds view,
	 * MENU_MASK_EDIT adds edit and MENU_MASK_DELETE adds delete. The method returns null when no option applies.
	 */
	private ArrayList<Map<String, Object>> createLongPressOptionFromMask() {
		// Options are added in the order view, edit, delete, so the dialog index maps to this
		// order through the adapter.
		ArrayList<Map<String, Object>> lstOptions = new ArrayList<Map<String, Object>>();
		if (getViewOrEdit() && (_CollMask & Utils.MENU_MASK_VIEW) > 0) {
			createLongPressItem(lstOptions, getResources().getString(R.string.view), Utils.MENU_MASK_VIEW);
		}
		if (getViewOrEdit() && (_CollMask & Utils.MENU_MASK_EDIT) > 0) {
			createLongPressItem(lstOptions, getResources().getString(R.string.edit), Utils.MENU_MASK_EDIT);
		}
		if (getViewOrEdit() && (_CollMask & Utils.MENU_MASK_DELETE) > 0) {
			createLongPressItem(lstOptions, getResources().getString(R.string.delete), Utils.MENU_MASK_DELETE);
		}
		// Si no tengo opciones en el mask, devuelvo null
		if (lstOptions.size() <= 0) {
			lstOptions = null;
		}

		return lstOptions;
	}

	/**
	 * The clicked index is mapped back to its option's mask. View and edit both call editItem with
	 * the same extras; the editor gets _maskEdit in both cases.
	 */
	private void doLongPressItemSelectedAction(ListAdapter mSimpleAdapter, int nWhichOption) {
		@SuppressWarnings("unchecked")
		Integer nMask = (Integer) ((Map<String, Object>) mSimpleAdapter.getItem(nWhichOption)).get("mask");
		switch (nMask) {
		case Utils.MENU_MASK_EDIT:
			editItem(_longPressID);
			break;
		case Utils.MENU_MASK_DELETE:
			removeItem();
			break;
		case Utils.MENU_MASK_VIEW:
			editItem(_longPressID);
			break;
		}
	}

	/**
	 * Does nothing unless the edit mask allows view or edit. A String key is sent as "ID"; any
	 * other key is cast to Integer and sent as "index".
	 */
	private void editItem(Object nId) {
		if (getViewOrEdit()) {
			try {
				getParentActivity().setViewSelected(this);
				getParentActivity().setPropSelected(sProp);

				Intent mIntent = new Intent(xoneApp.getContext(), EditView.class);
				mIntent.setAction(Intent.ACTION_MAIN);
				mIntent.putExtra("contentName", _contentsName);
				mIntent.putExtra("parentID", ((EditContentView) _parent).getEditViewParent().getActivityID());
				mIntent.putExtra("saveandquit", true);
				mIntent.putExtra("maskedit", _maskEdit);

				if (nId instanceof String) {
					mIntent.putExtra("ID", (String) nId);
				} else {
					mIntent.putExtra("index", (Integer) nId);
				}

				getParentActivity().startActivityForResult(mIntent, Utils.ACTIVITY_EDIT_ITEM);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Both dialog buttons use mOnRemoveOptionClickListener. The positive one starts DeleteRunnable
	 * on a new thread for the row in _longPressID.
	 */
	private void removeItem() {
		AlertDialog.Builder mRemoveDialog = UiUtils.getNewThemedAlertDialogBuilder(getContext(), sTheme);
		mRemoveDialog.setIcon(android.R.drawable.ic_dialog_alert);
		mRemoveDialog.setTitle(R.string.delete);
		mRemoveDialog.setMessage(R.string.deletequestion);
		mRemoveDialog.setPositiveButton(R.string.aceptar, mOnRemoveOptionClickListener);
		mRemoveDialog.setNegativeButton(R.string.cancel, mOnRemoveOptionClickListener);
		AlertDialog mAlertDialog = mRemoveDialog.create();
		mAlertDialog.setOwnerActivity(getParentActivity());
		mAlertDialog.show();
	}

	@SuppressLint("InflateParams")
	private void showLongPressDialog() {
		String sTitle = getResources().getString(R.string.selectoption);

		ArrayList<Map<String, Object>> lstOptions = createLongPressOptionFromMask();
		if (lstOptions == null) {
			return;
		}

		String[] sFrom = new String[] { "title" };
		int[] nTo = new int[] { android.R.id.text1 };

		// Creo un ListAdapter en base a una lista de options
		SimpleAdapter mSimpleAdapter = new SimpleAdapter(getContext(), lstOptions, R.layout.simple_list_item_1, sFrom, nTo);

		// Creo el AlertDialog.
		android.app.AlertDialog.Builder vAlertDialogBuilder = UiUtils.getNewThemedAlertDialogBuilder(getContext(), sTheme);

		vAlertDialogBuilder.setTitle(sTitle);
		vAlertDialogBuilder.setSingleChoiceItems(mSimpleAdapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface mDialog, int nWhich) {
				try {
					doLongPressItemSelectedAction(((AlertDialog) mDialog).getListView().getAdapter(), nWhich);
					mDialog.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		vAlertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface mDialog) {
			}

		});

		// Creo el dialog
		AlertDialog vAlertDialog = vAlertDialogBuilder.create();
		vAlertDialog.setOwnerActivity(getParentActivity());
		vAlertDialog.show();
	}

	/**
	 * Walks up from the pressed view to the nearest XoneContentObjectView or MainListCollItem.
	 * Reaching the root or any XoneContentView, this one included, returns false and leaves the
	 * long press unhandled. Otherwise the row key is stored and the option dialog opens.
	 * Exceptions still return true.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View vView, int nPosition, long nID) {
		try {
			while (vView != null) {
				if (vView.equals(vView.getRootView())) {
					Utils.DebugLog("XoneAndroidFramework", "onItemLongClick(): vView == vView.getRootView()");
					return false;
				}

				if (vView instanceof XoneContentView) {
					Utils.DebugLog("XoneAndroidFramework", "onItemLongClick(): vView is instance of XoneContentView");
					return false;
				} else if (vView instanceof XoneContentObjectView || vView instanceof MainListCollItem) {
					break;
				}

				vView = ((View) vView.getParent());
			}

			if (vView == null) {
				Utils.DebugLog("XoneAndroidFramework", "onItemLongClick(): vView == null");
				return false;
			}

			getParentActivity().updateLastFoscusView();

			Object nID2 = vView.getTag();
			if (nID2 == null || (nID2 instanceof String && TextUtils.isEmpty((String) nID2))) {
				_longPressID = nPosition - _correctPosition;
			} else {
				_longPressID = nID2;
			}

			showLongPressDialog();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Listener de los botones del diálogo de confirmación de borrado.
	 */
	private DialogInterface.OnClickListener mOnRemoveOptionClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface vDialog, int nWhichButton) {
			switch (nWhichButton) {
			case AlertDialog.BUTTON_NEGATIVE:
				vDialog.dismiss();
				break;
			case AlertDialog.BUTTON_POSITIVE:
				DeleteRunnable mDeleteRunnable = new DeleteRunnable(XoneContentView.this);
				Thread mDeleteThread = new Thread(mDeleteRunnable);
				mDeleteThread.start();

				vDialog.dismiss();
				break;
			}
		}
	};

	public boolean getIsListViewRefreshing() {
		return _isListViewRefreshing;
	}

	/**
	 * Null before the first load task exists.
	 */
	public CopyOnWriteArrayList<IListItem> getListItems() {
		return (_BackDataThread == null) ? null : _BackDataThread.getTheLoadedListItems();
	}

	public void setListItems(CopyOnWriteArrayList<IListItem> listItems) {
		// No se usa.
	}

	public void setIsListViewRefreshing(boolean b) {
		_isListViewRefreshing = b;
	}

	public LinearLayout getfooterview() {
		return _footerview;
	}

	public xoneListAdapter getlistAdapter() {
		return _listAdapter;
	}

	public void setlastIndexObjectView(int lastIndexObjectView) {
		_lastIndexObjectView = lastIndexObjectView;
	}

	public boolean getrecordsEOF() {
		return _recordsEOF;
	}

	public int getlastIndexObjectView() {
		return _lastIndexObjectView;
	}

	public void setrecordsEOF(boolean b) {
		_recordsEOF = b;
	}

	public Context getListViewContext() {
		return getContext();
	}

	public String getFilter() {
		return _filter;
	}

	public List<PropData> getlistPropData() {
		return _listPropData;
	}

	public void setisAsyncTaskExecuting(Boolean isAsyncTaskExecuting) {
		_isAsyncTaskExecuting = isAsyncTaskExecuting;
	}

	public boolean getisAsyncTaskExecuting() {
		return _isAsyncTaskExecuting;
	}

	/**
	 * Envía un mensaje al UIhandler informando los cambios en el ListAdapter.
	 */
	public void RefreshListAdapter() {
		Message msg = _handler.obtainMessage();
		msg.arg1 = Utils.DATALIST_ADAPTER_NOTIFY_CHANGE;
		Bundle bl = new Bundle();
		bl.putString("prop", sProp);
		msg.setData(bl);
		_handler.sendMessage(msg);
	}

	/**
	 * Envía un mensaje al UIhandler informando los cambios en la vista de footer.
	 */
	public void RefreshFooter(int state) {
		// Like RefreshListAdapter, with DATALIST_UPDATE_FOOTER and the wanted state in arg2.
		Message msg = _handler.obtainMessage();
		msg.arg1 = Utils.DATALIST_UPDATE_FOOTER;
		msg.arg2 = state;
		Bundle bl = new Bundle();
		bl.putString("prop", sProp);
		msg.setData(bl);
		_handler.sendMessage(msg);
	}

	public void updateFooterState(int nState) {
		updateFooterState(nState, false);
	}

	/**
	 * Modifica el estado del footer view.
	 * 
	 * @param nState
	 *            El estado a marcar en el footer view.
	 * @param bIgnoreSelection
	 *            Si es true, no notifica cambios al adaptador ni mueve la lista al elemento seleccionado.
	 */
	public void updateFooterState(int nState, boolean bIgnoreSelection) {
		// State 0 means loading. Any other value ends loading and picks the footer from the row
		// count and the end-of-records flag.
		switch (nState) {
		case 0: {
			setEnabled(false);

			// Muestro el footer de carga...
			if (getfooterview() != null) {
				getfooterview().setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams ly = getfooterview().getLayoutParams();
				if (ly != null) {
					ly.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					getfooterview().setLayoutParams(ly);
				}

				ImageView v = (ImageView) getfooterview().findViewById(R.id.footerimg);
				if (v != null) {
					if (_showloading) {
						// The footer image slides from 36 pixels above its place down to it,
						// repeating every 1000 ms.
						TranslateAnimation animation = new TranslateAnimation(0, 0, -36, 0);
						animation.setRepeatCount(-1);
						animation.setDuration(1000);
						v.setAnimation(animation);
						v.setVisibility(View.VISIBLE);
					} else {
						v.setVisibility(View.GONE);
					}
				}

				TextView txt = (TextView) getfooterview().findViewById(R.id.footertxt);
				if (txt != null) {
					if (_showloading) {
						if (TextUtils.isEmpty(_showloadingtext)) {
							txt.setText(getListViewContext().getString(R.string.loading));
						} else {
							txt.setText(_showloadingtext);
						}
						txt.setVisibility(View.VISIBLE);
					} else {
						txt.setVisibility(View.GONE);
					}
				}
			}

			if (!bIgnoreSelection) {
				getlistAdapter().notifyDataSetChanged();
			}

			break;
		}

		default: {
			setEnabled(true);

			try {
				// With no rows loaded, the footer stays visible with the animation stopped and the
				// no-data text, or no text when show-no-data is false.
				if (getlastIndexObjectView() == 0) {
					// Seteo footer view con el nodata..
					if (getfooterview() != null) {
						getfooterview().setVisibility(View.VISIBLE);

						ImageView v = (ImageView) getfooterview().findViewById(R.id.footerimg);
						if (v != null) {
							if (v.getAnimation() != null) {
								// Setting the duration to 0 before detaching ends the running
								// animation.
								v.getAnimation().setDuration(0);
								v.setAnimation(null);
							}
							v.setVisibility(View.GONE);
						}

						TextView txt = (TextView) getfooterview().findViewById(R.id.footertxt);
						if (txt != null) {
							if (_shownodata) {
								if (TextUtils.isEmpty(_shownodatatext)) {
									txt.setText(getListViewContext().getString(R.string.nodata));
								} else {
									txt.setText(_shownodatatext);
								}
								txt.setVisibility(View.VISIBLE);
							} else {
								txt.setVisibility(View.GONE);
							}
						}
					}
				} else {
					// When all records are loaded, the footer is hidden and shrunk to one pixel.
					// Otherwise it stays visible at the height of its content.
					if (getrecordsEOF()) {
						// Modifico el footer para dejarlo invisible y en tamaño 1...
						if (getfooterview() != null) {
							getfooterview().setVisibility(View.GONE);

							ViewGroup.LayoutParams ly = getfooterview().getLayoutParams();
							if (ly != null) {
								ly.height = 1;
								getfooterview().setLayoutParams(ly);
							}

							ImageView v = (ImageView) getfooterview().findViewById(R.id.footerimg);
							if (v != null && v.getAnimation() != null) {
								v.getAnimation().setDuration(0);
								v.setAnimation(null);
							}
						}
					} else {
						// Footer visible con la altura de su contenido
						if (getfooterview() != null) {
							getfooterview().setVisibility(View.VISIBLE);
							ViewGroup.LayoutParams ly = getfooterview().getLayoutParams();
							if (ly != null) {
								ly.height = ViewGroup.LayoutParams.WRAP_CONTENT;
								getfooterview().setLayoutParams(ly);
							}
						}
					}
				}

				if (!bIgnoreSelection) {
					getlistAdapter().notifyDataSetChanged();
					// Example: with _selectedItem 4 and ensure-visible-selected-item true, the
					// list moves to position 4 after each load.
					if (_selectedItem >= 0 && _ensureVisible) {
						setSelection(_selectedItem);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;
		}
		}
	}

	public Boolean getEnable() {
		// True only when the ALLOW_EDIT bit of the edit mask is set.
		return (_maskEdit & Utils.ALLOW_EDIT) > 0 ? true : false;
	}

	/**
	 * True when either ALLOW_EDIT or ALLOW_VIEW is set.
	 */
	public Boolean getViewOrEdit() {
		return ((_maskEdit & Utils.ALLOW_EDIT) > 0 || (_maskEdit & Utils.ALLOW_VIEW) > 0) ? true : false;
	}

	public int getMaskEdit() {
		return _maskEdit;
	}

	/**
	 * Acts only when the result carries a non-empty "ID" and the selected view is a row view. The
	 * ID is passed to that row, then the adapter is refreshed.
	 */
	public void doResultMapColl(Intent mData) {
		String sID = mData.getStringExtra("ID");
		if (!TextUtils.isEmpty(sID) && _selectedView instanceof XoneContentObjectView) {
			try {
				((XoneContentObjectView) _selectedView).doResultMapColl(sID);
				RefreshListAdapter();
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", ex, _objItem.getOwnerApp());
			}
		}
	}

	@Override
	public XoneBaseActivity getParentActivity() {
		return (XoneBaseActivity) getContext();
	}

	/**
	 * Marca esta vista como seleccionada.
	 * 
	 * @param vView
	 *            La vista seleccionada, usada para obtener los datos luego.
	 */
	public void setIsViewSelected(View vView) {
		_selectedView = vView;
		getParentActivity().updateLastFoscusView();

		getParentActivity().setViewSelected(this);
		getParentActivity().setPropSelected(sProp);
	}

	@Override
	public void setIsViewSelected(View vView, boolean bupdateValue) {
		_selectedView = vView;
		if (bupdateValue) {
			getParentActivity().updateLastFoscusView();
		}

		getParentActivity().setViewSelected(this);
		getParentActivity().setPropSelected(sProp);
	}

	/**
	 * Forwards the value to the selected row view and refreshes the adapter. Without a selected
	 * row view nothing happens. Errors are reported through the parent's handler.
	 */
	public synchronized void setCurrentViewDataValue(String sProp, Object[] value, Boolean bForceRefresh) {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				((XoneContentObjectView) _selectedView).setCurrentViewDataValue(sProp, value, bForceRefresh);
				RefreshListAdapter();
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", ex, _objItem.getOwnerApp());
			}
		}
	}

	public synchronized void setCurrentViewDataValue(Object[] value, Boolean bForceRefresh) {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				((XoneContentObjectView) _selectedView).setCurrentViewDataValue(value, bForceRefresh);
				RefreshListAdapter();
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", e, _objItem.getOwnerApp());
			}
		}
	}

	public synchronized void setCurrentDateTimeValue(String sdate, String stime, Boolean bForceRefresh) {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				((XoneContentObjectView) _selectedView).setCurrentDateTimeValue(sdate, stime, bForceRefresh);
				RefreshListAdapter();
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", ex, _objItem.getOwnerApp());
			}
		}
	}

	@Override
	public XoneDataObject getSelectedObject() {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				return (XoneDataObject) ((XoneContentObjectView) _selectedView).getDataObject();
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", ex, _objItem.getOwnerApp());
			}
		}

		return null;
	}

	@Override
	public String getSelectedProperty() {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				return ((XoneContentObjectView) _selectedView).getPropSelected();
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(((EditContentView) _parent).get_Handler(), "", ex, _objItem.getOwnerApp());
			}
		}

		return null;
	}

	/**
	 * Null when the collection is missing or the lookup throws.
	 */
	private static XmlNode getOnDismissNode(IXoneObject mObjItem, String sContentName) {
		XmlNode node = null;

		try {
			IXoneCollection mCollection = mObjItem.Contents(sContentName);
			if (mCollection != null) {
				node = mCollection.getProperties().SelectSingleNode("ondismiss");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return node;
	}

	public int getXOneWidth() {
		return nWidth;
	}

	public int getXOneHeight() {
		return nHeight;
	}

	@Override
	public String getCellImgBK() {
		return null;
	}

	/**
	 * Disponer todos los recursos importantes de este objeto, para asistir a la GC
	 */
	@Override
	public boolean dispose() {
		try {
			// Removiendo el runnable referente al _BackDataThread.
			if (_startProgressRunnable != null) {
				if (_handler != null) {
					try {
						_handler.removeCallbacks(_startProgressRunnable);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				_startProgressRunnable = null;
			}

			// Disponer el adaptador.
			if (_listAdapter != null) {
				_listAdapter.dispose();
				_listAdapter = null;
			}

			// Disponer el handler.
			_handler = null;
			if (_BackDataThread != null && _BackDataThread.isExecuting()) {
				Utils.DebugLog("XoneAndroidFramework", "XoneContentView _BackDataThread is excuting.");
				try {
					_BackDataThread.cancel(true);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			_parent = null;
			currentHeader = null;

			_selectedView = null;
			_objItem = null;

			_contentsName = null;
			sProp = null;

			_shownodatatext = null;
			_showloadingtext = null;
			_mask = null;
			_filter = null;
			_footerview = null;
			_macros = null;
			_recordsEOF = null;
			_isListViewRefreshing = null;
			_isAsyncTaskExecuting = null;
			_longPressID = null;

			if (_listPropData != null) {
				_listPropData.clear();
				_listPropData = null;
			}

			collCSSHolder = null;

			mOnRemoveOptionClickListener = null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	protected void layoutChildren() {
		try {
			super.layoutChildren();
		} catch (IllegalStateException ex) {
			Utils.DebugLog("XoneAndroidFramework", "layoutChildren() captured IllegalStateException...");

			final String kAdapterChangedMessage = "the adapter has changed";

			String sMessage = ex.getMessage();
			if (!TextUtils.isEmpty(sMessage)) {
				if (sMessage.contains(kAdapterChangedMessage)) {
					Utils.DebugLog("XoneAndroidFramework", "Exception is an \"" + kAdapterChangedMessage + "\" kind of exception... Probably the onDestroy bug. Notifying the dataset again.");
					_listAdapter.notifyDataSetChanged();
					return;
				}
			}

			// Si la excepción no era la correcta, rethrow lo más original posible.
			ex.printStackTrace();
			throw ex;
		}
	}

}
