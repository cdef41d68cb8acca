/*
 * A horizontal gallery control that shows the items of the collection named by a form property's
 * "contents" attribute, with a grid mode and timed auto-sliding. createView reads the property's
 * attributes and sizes, then, when the control is visible and factor is 1, builds the gallery in
 * createSliderView and starts loading in startProgressThread. Loading runs a LoadDataAsyncTask in
 * blocks of records-limit, and RefreshFooter(1) keeps asking for blocks until the start index is
 * reached. Taps and settled selections go through ExecuteSelectedItem, which either runs the
 * item's node in the background or, in range mode, moves a start/end range and fires
 * onrangechange. Refresh re-reads collection variables and either repaints the range or rebuilds
 * the view, and dispose drops callbacks, adapters, the load task and references.
 */
package com.pelvera.android.framework.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.asynctask.ExecuteNodeAsyncTask;
import com.pelvera.android.asynctask.LoadDataAsyncTask;
import com.pelvera.android.framework.EditExecuteCollAction;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneBaseActivity;
import com.pelvera.android.framework.XoneContentObjectView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.framework.xoneListAdapter;
import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.views.XoneGallery;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListDataHolder;
import com.pelvera.list.ListItemCached;
import com.pelvera.list.XoneContentBase;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.runtime.core.XoneGenericException;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Most gesture and scroll callbacks declared here are empty. Only item clicks, item selection,
 * touch interception and the ICollectionListView members carry behaviour.
 */
public class XoneContentSlider extends LinearLayout implements ICollectionListView, AdapterView.OnItemClickListener,
		View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener,
		View.OnLongClickListener, AdapterView.OnItemSelectedListener, GestureDetector.OnGestureListener,
		IDisposable {

	/**
	 * Name of the form property this control renders. Attributes are read through it, and it is
	 * put in the handler message and given to the activity as the selected property.
	 */
	private String sProp;
	/**
	 * Records per load block, taken from the collection's records-limit with a default of 20.
	 */
	private int MAX_RECORD_BLOCK;
	/**
	 * Width and height come from the width and height attributes. A negative value makes the
	 * layout match its parent, and both values also size the gallery child.
	 */
	private int nWidth = 0;
	private int nHeight = 0;
	/**
	 * When true, loads run on AsyncTask.THREAD_POOL_EXECUTOR. Otherwise they run on
	 * SERIAL_EXECUTOR.
	 */
	private boolean bLoadAsync = false;

	private boolean _isCreated;
	/**
	 * When false, onInterceptTouchEvent swallows every touch and editing is disabled.
	 */
	private boolean _externalEnabled;

	private int _lastIndexObjectView;

	private String _filter;
	/**
	 * Inclusive bounds of the range-mode selection, as indexes into the loaded items. A value of
	 * -1 means no range.
	 */
	private int _startRange;
	private int _endRange;

	/**
	 * The child view last passed to setIsViewSelected. The value setters and getters below forward
	 * to it only when it is an XoneContentObjectView.
	 */
	private View _selectedView;

	// FOOTER DE LISTA
	private LinearLayout _footerview;
	private boolean _isListViewRefreshing;
	private boolean _recordsEOF;
	private boolean _isAsyncTaskExecuting;

	private Context _context;
	/**
	 * While true, an auto-slide run returns at once and does not repost itself.
	 */
	private boolean _cancelAutoSlide;
	private Runnable _autoslideRunnable;
	/**
	 * Auto-slide period in milliseconds, from autoslide-delay in seconds times 1000.
	 */
	private long _autoslidelay;
	/**
	 * Either +1 or -1. It flips when the next index would fall off either end of the gallery.
	 */
	private int _autoSlideDirection;
	private XoneGallery _gallery;
	private ImageButton _btSlide;
	/**
	 * A single holder built in startProgressThread and reused by every getMoreRecords task.
	 */
	private ListDataHolder collCSSHolder;
	private GridView _grid;
	private boolean _isGridMode;
	/**
	 * Column count for grid mode, from gallery-columns with "3" as the default.
	 */
	private int _numColumns;
	private Handler _handler;
	private int _screenWidth;
	private int _screenHeight;
	private int _parentWidth;
	private int _parentHeight;
	private xoneListAdapter _adapterGallery, _adapterGrid;
	/**
	 * Entries of the form name(value), split on ';' from the contents node's macros attribute.
	 */
	private String[] _macros;
	/**
	 * The current load task. Its loaded-item list is the data that range colouring, selection
	 * clamping and the next block work on.
	 */
	private LoadDataAsyncTask _BackDataThread;
	private boolean _disableEdit;
	private IXoneObject _objItem;
	/**
	 * Collection index of the selected item. It is -1 for none and is also given to the adapters.
	 */
	private int _selectedItem;
	private String _contentsName;
	private int _MaxHeight;
	private XoneBaseActivity _parentEdit;
	private int _start_index; // indica donde debe seleccionar un empleado la
								// primera vez, siempre que NO tenga un ITEM
								// SELECCIONADO DE LA COLECCION
	private List<PropData> _listPropData;
	/**
	 * Offset subtracted from adapter positions before they are used as collection indexes.
	 * createView sets it to 0.
	 */
	private int _correctPosition;

	/**
	 * Auto-slide starts cancelled and without a runnable, so the first createAutoSlide call builds
	 * one.
	 */
	public XoneContentSlider(Context context) {
		super(context);

		setBackgroundColor(Color.TRANSPARENT);

		_isCreated = false;
		_externalEnabled = true;

		_lastIndexObjectView = 0;
		_startRange = -1;
		_endRange = -1;

		_isAsyncTaskExecuting = false;

		_cancelAutoSlide = true;
		_autoslideRunnable = null;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// When shown, a missing runnable is rebuilt. When hidden or gone, pending slides are
		// removed so no timer runs for an unseen view.
		if (visibility == VISIBLE) {
			if (_autoslideRunnable == null)
				createAutoSlide();
		} else if ((visibility == GONE) || (visibility == INVISIBLE))
			RemoveCallBacks();

		// Below API FROYO the method returns before the superclass call.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO)
			return;

		super.onVisibilityChanged(changedView, visibility);
	}

	/**
	 * Unposts the runnable and nulls it, so a later createAutoSlide builds a fresh one. Setting
	 * the cancel flag also stops a run that is in progress from reposting itself.
	 */
	public void RemoveCallBacks() {
		try {
			if (_autoslideRunnable != null) {
				_gallery.removeCallbacks(_autoslideRunnable);
				_cancelAutoSlide = true;
				_autoslideRunnable = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static String getContentName(IXoneObject objItem, String sProp)
			throws Exception {
		String sRes;

		if (objItem == null || sProp == null)
			return null;

		// Returns null when the object or property is null. Otherwise it returns the property's
		// "contents" attribute, which names the child collection.
		sRes = objItem.FieldPropertyValue(sProp, "contents");
		return sRes;
	}

	/**
	 * Looks up the contents node by name and splits its macros attribute, so "A(1);B" gives
	 * ["A(1)", "B"]. It returns null when there is no node, no attribute, or a failure.
	 */
	private static String[] createMacrosArray(IXoneObject objItem, String sProp) {
		String[] sRes;

		sRes = null;
		if (objItem == null || sProp == null)
			return null;

		try {
			String sContent = objItem.FieldPropertyValue(sProp, "contents");
			XmlNode node = objItem.getOwnerCollection().GetNode("contents",
					"name", sContent);
			if (node != null) {
				String sMacros = node.getAttrValue("macros");
				if (!TextUtils.isEmpty(sMacros))
					sRes = sMacros.split(";");
			}
		} catch (Exception ex) {
			sRes = null;
		}

		return sRes;
	}

	/**
	 * Needs _btSlide, _grid and _gallery to exist. The button gets the icon of the mode that can
	 * be switched to.
	 */
	public void changeView(Context context, int nColWidth) {
		_isGridMode = !_isGridMode;

		if (_isGridMode) {
			_btSlide.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.galleryview));

			_gallery.setVisibility(GONE);
			// The available width is shared across the columns, for example 900 / 3 columns gives
			// 300 per column.
			_grid.setColumnWidth(nColWidth / _numColumns);
			_grid.setVisibility(VISIBLE);
		} else {
			_btSlide.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.gridview));

			_gallery.setVisibility(VISIBLE);
			_grid.setVisibility(GONE);
		}
	}

	/**
	 * The grid is looked up by resource id inside this layout and gets its own adapter. It starts
	 * hidden with the gallery shown, so changeView is the way to reach grid mode.
	 */
	public void createGridView(String sProp, int nColumns, int nColWidth) {
		try {
			IXoneCollection coll = _objItem.Contents(_contentsName);
			_grid = (GridView) findViewById(Res.getId(_context.getPackageName(),
					"id", "editslidegrid"));
			_adapterGrid = new xoneListAdapter(_handler, _parentEdit,
					(XoneDataCollection) coll, this, _selectedItem,
					StringUtils.ParseBoolValue(
							_objItem.FieldPropertyValue(sProp, "edit-inrow"),
							false), _screenWidth, _MaxHeight);
			_grid.setBackgroundColor(Color.TRANSPARENT);
			_grid.setAdapter(_adapterGrid);
			_grid.setOnItemClickListener(this);
			_grid.setOnItemLongClickListener(this);

			_grid.setColumnWidth(nColWidth);
			_grid.setNumColumns(nColumns);

			_gallery.setVisibility(VISIBLE);
			_grid.setVisibility(GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void createAutoSlide() {
		try {
			// A missing or unparsable delay gives 0, and no auto-slide is created. A delay of 3
			// gives 3000 ms.
			_autoslidelay = (NumberUtils.SafeToLong(_objItem
					.FieldPropertyValue(sProp, "autoslide-delay"), 0) * 1000);

			if (_autoslidelay > 0) {
				// The runnable is built only when none exists, so repeated calls never post two
				// timers.
				if (_autoslideRunnable == null) {
					_cancelAutoSlide = false;
					_autoSlideDirection = 1;

					_autoslideRunnable = new Runnable() {
						// Moves one item in the current direction, reversing at either end.
						public void run() {
							if (_cancelAutoSlide)
								return;

							// Example with 5 items, position 4 and direction +1: i is 5, which is
							// at least the count, so the direction becomes -1 and this step moves
							// left. At position 0 with direction -1, i is -1 and the direction
							// flips back to +1.
							int i = _autoSlideDirection
									+ _gallery.getSelectedItemPosition();
							if (i >= _gallery.getCount())
								_autoSlideDirection = -1;
							if (i < 0)
								_autoSlideDirection = 1;

							if (_autoSlideDirection > 0)
								_gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
										null);
							else
								_gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT,
										null);

							if (_adapterGallery != null) {
								_adapterGallery.notifyDataSetChanged();
							}

							// The runnable reposts itself, giving a repeating timer until
							// RemoveCallBacks or the cancel flag stops it.
							if (!_cancelAutoSlide)
								_gallery.postDelayed(_autoslideRunnable,
										_autoslidelay);
						}
					};

					_gallery.postDelayed(_autoslideRunnable, _autoslidelay);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds the child views from scratch. Gallery, adapter, spacing and alpha are recreated on
	 * every call from the current fields, so createView or Refresh must have set _objItem,
	 * _contentsName and the sizes first.
	 */
	public void createSliderView(Context context, String sProp, int ZoomX) {
		try {
			IXoneCollection coll;

			coll = _objItem.Contents(_contentsName);

			removeAllViews();

			setBackgroundColor(Color.TRANSPARENT);

			setGravity(Gravity.FILL);

			setBackgroundColor(Color.TRANSPARENT);

			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			_gallery = new XoneGallery(context);
			_gallery.setSoundEffectsEnabled(false);
			_gallery.setId(R.id.editslidegallery);
			_gallery.setBackgroundColor(Color.TRANSPARENT);
			_gallery.setGravity(Gravity.FILL);
			_gallery.setCallbackDuringFling(false);

			addView(_gallery, nWidth, nHeight);

			_adapterGallery = new xoneListAdapter(_handler, _parentEdit,
					(XoneDataCollection) coll, this, _selectedItem,
					StringUtils.ParseBoolValue(
							_objItem.FieldPropertyValue(sProp, "edit-inrow"),
							false), _parentWidth, _parentHeight, _screenWidth,
					_screenHeight, 100, 100, 0);
			_gallery.setBackgroundColor(Color.TRANSPARENT);
			// Spacing is applied only when cell-spacing is present. It is scaled from the app's
			// base width to the screen width and then zoomed, and 2 is used when the value does
			// not parse.
			String sCellSpacing = coll.CollPropertyValue("cell-spacing");
			if (!TextUtils.isEmpty(sCellSpacing))
				_gallery.setSpacing(Utils.getZoom(
						Utils.getRelativeDimension(
								NumberUtils.SafeToInt(sCellSpacing, 2),
								xoneApp.getAndroidFrameworkApplication()
										.getBaseWidth(), _screenWidth), ZoomX));
			_gallery.setPadding(0, 0, 0, 0);
			_gallery.setAdapter(_adapterGallery);
			_gallery.setOnItemClickListener(this);
			_gallery.setOnItemLongClickListener(this);
			_gallery.setOnItemSelectedListener(this);

			// A missing or non-numeric unselected-alpha falls back to fully opaque.
			try {
				_gallery.setUnselectedAlpha(Float.valueOf(_objItem
						.FieldPropertyValue(sProp, "unselected-alpha")));
			} catch (Exception ex) {
				_gallery.setUnselectedAlpha(1.0f);
			}
			// A negative _selectedItem leaves the gallery's default selection in place.
			if (_selectedItem >= 0) {
				_gallery.setSelection(_selectedItem);
				_adapterGallery.notifyDataSetChanged();
			}

			createAutoSlide();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returning true consumes the long click, so no further long-click handling follows.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return true;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	public void onClick(View view) {
	}

	/**
	 * Refreshes the item that the gallery adapter marks as selected.
	 */
	public void RefreshCurrentItem() {
		int nSelectedItem = _adapterGallery.getSelectedItem();
		RefreshItem(nSelectedItem);

	}

	/**
	 * Runs on the UI thread through the parent activity. A cached item is refilled from the
	 * collection object whose ID matches the item's ID, using the item's measured height, and then
	 * the list is renotified. Other item types are left unchanged.
	 */
	public void RefreshItem(final int nPosition) {
                
		Runnable runRefresh = new Runnable() {

			public void run() {
				IListItem theListItem = _adapterGallery.getItem(nPosition);
				if (theListItem instanceof ListItemCached) {
					ListItemCached ListItem = (ListItemCached) theListItem;
					Point pItemSize = _adapterGallery
							.getDimensions(ListItem);
					try {
						((ListItemCached) theListItem)
								.RefreshItemCache(_objItem.Contents(_contentsName).get(String.valueOf(ListItem.getID())),
										_listPropData, pItemSize.y);
					} catch (XoneGenericException e) {
						e.printStackTrace();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					XoneContentSlider.this.RefreshListAdapter();
				}

			}
		};

		_parentEdit.runOnUiThread(runRefresh);
	}

	/**
	 * Returns false when the node is missing, the collection is null, the object is not found or
	 * an outer step throws. Failures inside the action are reported through ErrorsJobs and still
	 * return true.
	 */
	private Boolean ExecuteSelectedItem(final int position, final Object nID,
			String sNode) {
		Boolean bRes;
		XmlNode nd = null;

		try {
			nd = XoneContentBase.getItemNode(_objItem, _contentsName, sNode);
			if (nd == null)
				return false;

			IXoneCollection coll = _objItem.Contents(_contentsName);
			if (coll == null)
				return false;

			IXoneObject objItem = null;
			// A null or empty tag falls back to the adapter position, shifted by _correctPosition.
			// Otherwise a String tag is taken as the row ID and any other tag as the Integer index.
			if (nID == null
					|| (nID instanceof String && TextUtils
							.isEmpty((String) nID)))
				objItem = coll.get(position
						- _correctPosition);
			else
				objItem = (nID instanceof String) ? coll
						.get((String) nID) : coll.get((Integer) nID);
			if (objItem == null)
				return false;

			try {
				// The selection index always comes from the adapter position, even when the object
				// was found by the view's tag.
				_selectedItem = (position - _correctPosition);
				_adapterGallery.setSelectedItem(_selectedItem);

				// In range mode no node is executed. The range moves, its bounds go into the
				// ##STARTINDEX## and ##ENDINDEX## variables, and onrangechange runs on a new
				// thread with both bounds.
				if (StringUtils.ParseBoolValue(
						coll.CollPropertyValue("range-mode"), false)) {
					doRangeSelectItem(_selectedItem);

					coll.setVariables("##STARTINDEX##", _startRange);
					coll.setVariables("##ENDINDEX##", _endRange);

					new Thread(new EditExecuteCollAction(
							xoneApp.getAndroidFrameworkApplication(),
							_parentEdit, coll, _handler, "onrangechange",
							new Object[] { _startRange, _endRange })).start();
				} else {
					ExecuteNodeAsyncTask theTask = new ExecuteNodeAsyncTask(
							new WeakReference<XoneBaseActivity>(_parentEdit),
							(XoneDataObject) objItem, _handler, sNode,
							_parentEdit.vLoadingScreen);

                                        // From HONEYCOMB on, the serial executor runs node tasks
                                        // one at a time in the order they were started.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                                                theTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[] {} );
                                        } else {
                                            theTask.execute(new Boolean[] { true });
                                        }
				}

				// When the first refresh-owner entry is not an integer, the parent screen
				// refreshes those fields. A numeric first entry triggers no owner refresh.
				String[] srefresh = Utils.getRefreshFields(
						nd.getAttrValue("refresh-owner"), false);
				if (srefresh != null && srefresh.length > 0) {
					try {
						Integer.parseInt(srefresh[0]);
					} catch (NumberFormatException ex) {
						_parentEdit.Refresh(true, srefresh);
					}
				}

				// The list itself is refreshed only when "refresh" is true, which is the default,
				// and no refresh-owner entries were given.
				if (StringUtils.ParseBoolValue(nd.getAttrValue("refresh"), true)
						&& (srefresh == null || srefresh.length <= 0)) {
					RefreshListAdapter();
				}
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(_handler, "", ex,
						_objItem.getOwnerApp());
			}

			bRes = true;
		} catch (Exception e) {
			bRes = false;
		}

		return bRes;
	}

	/**
	 * Notifies the handler and then the adapter. While the loaded items are still fewer than the
	 * start index and nothing is selected, the last loaded item is selected, so with 20 loaded and
	 * a start index of 45 item 19 is selected.
	 */
	public void RefreshListAdapter() {
		if (_adapterGallery != null) {
			// The handler receives arg1 DATALIST_ADAPTER_NOTIFY_CHANGE with this property's name before the adapter is
			// notified.
			Message msg = _handler.obtainMessage();
			msg.arg1 = Utils.DATALIST_ADAPTER_NOTIFY_CHANGE;
			Bundle bundle = new Bundle();
			bundle.putString("prop", sProp);
			msg.setData(bundle);
			_handler.sendMessage(msg);
			_adapterGallery.notifyDataSetChanged();

			if (_BackDataThread != null
					&& _BackDataThread.getTheLoadedListItems() != null
					&& _BackDataThread.getTheLoadedListItems().size() < _start_index
					&& _selectedItem <= 0 && _start_index >= 0) {
				_gallery.setSelection(_BackDataThread.getTheLoadedListItems()
						.size() - 1);
			}
		}
	}

	/**
	 * Needs a load task. Trace from -1/-1: tapping 3 gives start 3 and end 3, tapping 6 extends
	 * the end to 6, tapping 3 again shrinks the start to 4, and tapping 2 gives start 2 with end
	 * 6. Tapping the start when it equals the end clears both to -1.
	 */
	private void doRangeSelectItem(int position) {
		if (_BackDataThread.getTheLoadedListItems() == null)
			return;

		if (position >= _startRange && _startRange >= 0) {
			if (position == _startRange) {
				if (position < _endRange)
					_startRange = position + 1;
				else {
					_startRange = -1;
					_endRange = -1;
				}
			} else {
				_endRange = position;
			}
		} else {
			_startRange = position;

			if (_endRange < _startRange)
				_endRange = _startRange;
		}

		// Items inside the range are painted green and all others grey. With -1/-1 no index
		// matches, so everything turns grey.
		for (int i = 0; i < _BackDataThread.getTheLoadedListItems().size(); i++) {
			if ((i >= _startRange) && (i <= _endRange))
				_BackDataThread.getTheLoadedListItems().get(i)
						.setColorView("#04B404");
			else
				_BackDataThread.getTheLoadedListItems().get(i)
						.setColorView("#585858");
		}
	}

	/**
	 * The view's tag is passed as the row ID. The list refreshes only on success, and exceptions
	 * are ignored.
	 */
	private void doItemClick(View view, int position) {
		Object nID;
		try {

			nID = view.getTag();
			if (ExecuteSelectedItem(position, nID, "selecteditem"))
				RefreshListAdapter();

		} catch (Exception e) {
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In grid mode a tap only switches back to the gallery and scrolls to the tapped position.
		// The selecteditem node does not run.
		if (_isGridMode) {
			changeView(_context, 0);
			_gallery.setSelection(position, true);
		} else
			doItemClick(view, position);
	}

	/**
	 * "NAME(v)" sets macro NAME to PrepareSqlString(v). "NAME" or "NAME()" sets NAME to null. An
	 * exception stops the remaining macros and is printed.
	 */
	private static void EvaluateMacros(IXoneObject objItem,
			IXoneCollection coll, String[] sMacros) {
		String sMacro;
		String sValue;

		if (sMacros == null || sMacros.length <= 0)
			return;

		try {
			for (int i = 0; i < sMacros.length; i++) {
				sMacro = getMacroName(sMacros[i]);
				sValue = getMacroValue(sMacros[i]);
				if (sMacro != null && sValue != null)
					coll.setMacro(sMacro, objItem.PrepareSqlString(sValue));
				else if (sMacro != null)
					coll.setMacro(sMacro, sValue);
			}
		} catch (Exception ex) {
			System.out.print("Error: " + ex.getMessage());
		}

	}

	/**
	 * Takes the text between the first "(" and the last ")", or up to the end when ")" is missing.
	 * So "X(a(b))" gives "a(b)", "X(a" gives "a" and "X()" gives null.
	 */
	private static String getMacroValue(String sMacro) {
		String sRes = null;

		try {
			int n = sMacro.indexOf("(");
			if (n >= 0) {
				int n1 = sMacro.lastIndexOf(")");
				if (n1 < 0)
					n1 = sMacro.length();

				if (n + 1 < n1)
					sRes = sMacro.substring(n + 1, n1);
			}
		} catch (Exception ex) {
			sRes = null;
		}

		return sRes;
	}

	/**
	 * Takes the text before the first "(", or the whole string when there is none. An empty or
	 * null input gives null, and "(1)" gives an empty name.
	 */
	private static String getMacroName(String sMacro) {
		String sRes;

		sRes = sMacro;
		try {
			if (TextUtils.isEmpty(sMacro)) {
				sRes = null;
			} else {
				int n = sMacro.indexOf("(");
				if (n >= 0) {
					if (n < sMacro.length())
						sRes = sMacro.substring(0, n);
					else
						sRes = null;
				}
			}
		} catch (Exception ex) {
			sRes = null;
		}

		return sRes;
	}

	public ImageButton getSlideChangeButton() {
		return _btSlide;
	}

	public boolean onLongClick(View view) {
		return true;
	}

	/**
	 * Selection events are ignored while the gallery is scrolling or no view is given. That way
	 * auto-selecteditem runs only for a settled item, including one reached by auto-slide.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (_gallery.isScrolling || view == null)
			return;

		Object nID;
		try {
			nID = view.getTag();
			ExecuteSelectedItem(position, nID, "auto-selecteditem");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	public void Refresh(IXoneObject objForm, Boolean bDisableEdit, int factor,
			int ZoomX) {
		// A failing disablevisible formula leaves the control visible.
		Boolean bDisableVisible = false;

		try {
			bDisableVisible = FormulaUtils.evalFormula(objForm,
					objForm.FieldPropertyValue(sProp, "disablevisible"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		boolean bRefreshRange = false;

		if (_objItem != null) {
			try {

				IXoneCollection coll = _objItem.Contents(_contentsName);

				// ##REFRESHRANGE## is reset to false right after it is read, so one setting
				// triggers one range repaint. The bounds are read back from the variables and
				// default to -1.
				if (coll.getVariables("##REFRESHRANGE##") != null) {
					bRefreshRange = StringUtils.ParseBoolValue(
							StringUtils.SafeToString(coll
									.getVariables("##REFRESHRANGE##")), false);
					coll.setVariables("##REFRESHRANGE##", false);

					_startRange = NumberUtils.SafeToInt(
							coll.getVariables("##STARTINDEX##"), -1);
					_endRange = NumberUtils.SafeToInt(
							coll.getVariables("##ENDINDEX##"), -1);

				}

				StringUtils.SafeToString(coll.getVariables("refreshindex"));

				// A saved selecteditem variable may be a numeric string or a number. An unparsable
				// string leaves the previous index.
				Object selitem = coll.getVariables("selecteditem");
				if (selitem != null) {
                                    
                                    if (selitem instanceof String) {
                                        try {
                                                _selectedItem = Integer.valueOf(((String) selitem));
                                        } catch (Exception ex) {
                                                ex.printStackTrace();
                                        }
                                    } else
                                         _selectedItem = NumberUtils.SafeToInt(selitem);
                                    

                                    _adapterGallery.setSelectedItem(_selectedItem);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Editing is disabled when the caller asks for it, when the control is externally
		// disabled, or when the property disables it.
		if (!bDisableEdit)
			bDisableEdit = !_externalEnabled;

		bDisableEdit = (bDisableEdit ? true
				: ControlsUtils.getDisableEdit(objForm, sProp));
		_disableEdit = bDisableEdit;

		// When hidden or when factor is not 1, the loaded items are cleared and nothing is
		// rebuilt.
		if (bDisableVisible || factor != 1) {
			if (_BackDataThread != null
					&& _BackDataThread.getTheLoadedListItems() != null)
				_BackDataThread.getTheLoadedListItems().clear();
			if (_adapterGallery != null) {
				_adapterGallery.notifyDataSetChanged();
			}
		} else {
			// A range refresh recolours the items, scrolls to the range start and refreshes the
			// list without reloading. Any other refresh rebuilds the gallery and reloads from the
			// first block.
			if (bRefreshRange) {
				for (int i = 0; i < _BackDataThread.getTheLoadedListItems()
						.size(); i++) {
					if (i >= _startRange && i <= _endRange)
						_BackDataThread.getTheLoadedListItems().get(i)
								.setColorView("#04B404");
					else
						_BackDataThread.getTheLoadedListItems().get(i)
								.setColorView("#585858");
				}
				if (_startRange >= 0) {
					_gallery.setSelection(_startRange);
				}
				this.RefreshListAdapter();
			} else {
				try {

					createSliderView(getContext(), sProp, ZoomX);

					startProgressThread();

					_gallery.setEnabled(!_disableEdit);

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * The fields are assigned first because createSliderView, startProgressThread and the
	 * listeners read them. A missing contents attribute or collection throws, and the error is
	 * reported through ErrorsJobs, so _isCreated stays false.
	 */
	public void createView(Context context, IXoneAndroidApp owner,
			Handler handler, XoneBaseActivity objScreen, IXoneObject objForm,
			PropData propd, Boolean bDisableEdit, int parentwidth,
			int parentheight, int screenwidth, int screenheight, int factor,
			int ZoomX, int ZoomY) {
		IXoneCollection coll;
		Boolean bDisableVisible;
		ViewGroup.LayoutParams lParam;

		try {

			sProp = propd.getPropName();
			_correctPosition = 0;

			_isGridMode = false;

			_handler = handler;
			_parentEdit = objScreen;

			_context = context;
			_objItem = objForm;

			_parentWidth = parentwidth;
			_parentHeight = parentheight;
			_screenWidth = screenwidth;
			_screenHeight = screenheight;

			_contentsName = getContentName(objForm, sProp);
			_macros = createMacrosArray(objForm, sProp);

			bDisableEdit = (bDisableEdit ? true : !_externalEnabled);
			bDisableEdit = (bDisableEdit ? true : ControlsUtils
					.getDisableEdit(objForm, sProp));
			_disableEdit = bDisableEdit;

			if (_listPropData == null)
				_listPropData = new ArrayList<PropData>();
			else
				_listPropData.clear();

			if (TextUtils.isEmpty(_contentsName))
				throw new NullPointerException("Error, property " + sProp
						+ " with no contents attribute");

			coll = _objItem.Contents(_contentsName);
			if (coll == null)
				throw new NullPointerException("Error, property " + sProp
						+ " points to inexistant content " + _contentsName);

			MAX_RECORD_BLOCK = Utils.getIntegerValue(
					coll.CollPropertyValue("records-limit"), 20);

			// A missing or non-numeric selected-item-start-index gives -1, which turns off
			// start-index seeking.
			try {
				_start_index = Integer.parseInt(coll
						.CollPropertyValue("selected-item-start-index"));
			} catch (NumberFormatException ex) {
				_start_index = -1;
			}

			_numColumns = XoneCSS.getIntegerValueFromMultiplesValues(
					XoneCSS.getPropertyWithPrefix(_objItem, sProp,
							"gallery-columns", ""), "3");

			sProp = propd.getPropName();
			bDisableVisible = FormulaUtils.evalFormula(objForm,
					objForm.FieldPropertyValue(sProp, "disablevisible"));

			bDisableEdit = (bDisableEdit ? true : ControlsUtils
					.getDisableEdit(objForm, sProp));

			setTag(sProp);

			nWidth = Utils.getDimensionFromString(context,
					objForm.FieldPropertyValue(sProp, "width"),
					owner.getBaseWidth(), parentwidth, screenwidth);

			nHeight = Utils.getDimensionFromString(context,
					objForm.FieldPropertyValue(sProp, "height"),
					owner.getBaseHeight(), parentheight, screenheight);

			bLoadAsync = Boolean.parseBoolean(objForm.FieldPropertyValue(sProp,
					"load-async"));

			// Layout params must be set before this call. A negative size becomes MATCH_PARENT,
			// and other sizes are zoomed.
			lParam = getLayoutParams();

			if (nWidth >= 0)
				lParam.width = Utils.getZoom(nWidth, ZoomX);
			else
				lParam.width = LayoutParams.MATCH_PARENT;

			if (nHeight >= 0)
				lParam.height = Utils.getZoom(nHeight, ZoomY);
			else
				lParam.height = LayoutParams.MATCH_PARENT;

			_listPropData = CollectionViewUtils.getListNodes(coll, Utils.MASK_CONTENT_VISIBLE);
			// Starts at -1 when the collection has no selected-item node or show-selected-item is
			// false, and otherwise at 0. A selecteditem variable then overrides it.
			_selectedItem = ((XoneContentBase.getSelectedItemNode(_objItem,
					_contentsName) == null) || (!StringUtils.ParseBoolValue(
					coll.CollPropertyValue("show-selected-item"), true))) ? -1
					: 0;

			if (coll != null) {
				try {
					Object selitem = coll.getVariables("selecteditem");
					if (selitem != null) {
                                            
                                            if (selitem instanceof String) {
						try {
							_selectedItem = Integer.valueOf(((String) selitem));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
                                            } else {
                                                _selectedItem = NumberUtils.SafeToInt(selitem);
                                            }

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// The view is built and loading starts only when the control is visible and factor is
			// 1. Refresh handles later rebuilds.
			if (!bDisableVisible && factor == 1) {

				createSliderView(getContext(), sProp, ZoomX);

				startProgressThread();

				_gallery.setEnabled(!_disableEdit);
			}

			setOnLongClickListener(this);

			if (bDisableVisible)
				setVisibility(View.GONE);
			else
				setVisibility(View.VISIBLE);

			_isCreated = true;
		} catch (Exception ex) {
			ErrorsJobs.ErrorMessage(_handler, "", ex, _objItem.getOwnerApp());
		}
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public boolean isCreated() {
		return _isCreated;
	}

	/**
	 * Returning true keeps every touch from the gallery and its items while the control is
	 * externally disabled.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!_externalEnabled)
			return true;
		else
			return super.onInterceptTouchEvent(ev);
	}

	public void setExternalEnabled(boolean externalEnabled) {
		_externalEnabled = externalEnabled;
	}

	public String getCellImgBK() {
		return null;
	}

	public boolean getIsListViewRefreshing() {
		return _isListViewRefreshing;
	}

	/**
	 * Returns null until the first load task exists.
	 */
	public CopyOnWriteArrayList<IListItem> getListItems() {
		return _BackDataThread == null ? null : _BackDataThread
				.getTheLoadedListItems();
	}

	public LinearLayout getfooterview() {
		return _footerview;
	}

	public boolean getrecordsEOF() {
		return _recordsEOF;
	}

	public int getlastIndexObjectView() {
		return _lastIndexObjectView;
	}

	public Context getListViewContext() {
		return getContext();
	}

	public String getFilter() {
		return _filter;
	}

	public void setListItems(CopyOnWriteArrayList<IListItem> itemList) {

	}

	public void setIsListViewRefreshing(boolean isListViewRefreshing) {
		_isListViewRefreshing = isListViewRefreshing;
	}

	public void setlastIndexObjectView(int lastIndexFrom) {
		_lastIndexObjectView = lastIndexFrom;
	}

	public void setrecordsEOF(boolean recordsEOF) {
		_recordsEOF = recordsEOF;
	}

	@Override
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
	 * State 1 is a finished block load. More is loaded only while records remain. Example with
	 * records-limit 20 and start index 45: after 20
	 * items it selects 19 and loads more, after 40 it selects 39 and loads again, and after 60 it
	 * selects 45. A saved selection above 0 wins over the start index.
	 */
	public void RefreshFooter(int state) {
		if (state == 1)
		{
			if (_BackDataThread.getTheLoadedListItems().size() < _start_index && !_recordsEOF) {
				if (_selectedItem <= 0 && _start_index >= 0) {
					_gallery.setSelection(_BackDataThread
							.getTheLoadedListItems().size() - 1);
				}
				getMoreRecords();
			} else {
				RefreshListAdapter();

				if (_selectedItem <= 0) {
					if (_start_index >= 0)
						_gallery.setSelection(_start_index);
				} else
					_gallery.setSelection(_selectedItem);
			}
		}
	}

	/**
	 * The state argument is ignored, and the call only refreshes the adapter.
	 */
	public void updateFooterState(int nstate) {

		RefreshListAdapter();
	}

	/**
	 * The ID extra is forwarded to the selected object view. Nothing happens when the ID is empty
	 * or no object view is selected.
	 */
	public void doResultMapColl(Intent data) {
		String sID = data.getStringExtra("ID");

		if ((!TextUtils.isEmpty(sID))
				&& (_selectedView instanceof XoneContentObjectView)) {
			try {
				((XoneContentObjectView) _selectedView).doResultMapColl(sID);
				RefreshListAdapter();
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(_handler, "", ex,
						_objItem.getOwnerApp());
			}
		}

	}

	/**
	 * Casts the creating context, so it must be an XoneBaseActivity.
	 */
	public Activity getParentActivity() {
		return (XoneBaseActivity) _context;
	}

	@Override
	public void setIsViewSelected(View viewSelected) {
		_selectedView = viewSelected;

		((XoneBaseActivity) _context).updateLastFoscusView();
		((XoneBaseActivity) _context).setViewSelected(this);
		((XoneBaseActivity) _context).setPropSelected(sProp);
	}

	/**
	 * Same as the one-argument form, except that the last-focus update is skipped when
	 * doupdateLastFocus is false.
	 */
	public void setIsViewSelected(View viewSelected, boolean doupdateLastFocus) {
		_selectedView = viewSelected;

		if (doupdateLastFocus)
			((XoneBaseActivity) _context).updateLastFoscusView();

		((XoneBaseActivity) _context).setViewSelected(this);
		((XoneBaseActivity) _context).setPropSelected(sProp);
	}

	/**
	 * Each setter forwards to the selected object view and refreshes the list. It does nothing
	 * when no such view is selected and reports any failure through ErrorsJobs.
	 */
	public void setCurrentViewDataValue(Object[] value, Boolean forceRefresh) {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				((XoneContentObjectView) _selectedView).setCurrentViewDataValue(
						value, forceRefresh);
				RefreshListAdapter();
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(_handler, "", ex,
						_objItem.getOwnerApp());
			}
		}
	}

	public void setCurrentViewDataValue(String sProp, Object[] value,
			Boolean forceRefresh) {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				((XoneContentObjectView) _selectedView).setCurrentViewDataValue(
						sProp, value, forceRefresh);
				RefreshListAdapter();
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(_handler, "", ex,
						_objItem.getOwnerApp());
			}
		}
	}

	public void setCurrentDateTimeValue(String date, String time,
			Boolean forceRefresh) {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				((XoneContentObjectView) _selectedView).setCurrentDateTimeValue(
						date, time, forceRefresh);
				RefreshListAdapter();
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(_handler, "", ex,
						_objItem.getOwnerApp());
			}
		}
	}

	/**
	 * Returns null when no object view is selected or the lookup fails.
	 */
	public IXoneObject getSelectedObject() {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				return ((XoneContentObjectView) _selectedView).getDataObject();
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(_handler, "", ex,
						_objItem.getOwnerApp());
			}
		}

		return null;
	}

	public String getSelectedProperty() {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				return ((XoneContentObjectView) _selectedView).getPropSelected();
			} catch (Exception ex) {
				ErrorsJobs.ErrorMessage(_handler, "", ex,
						_objItem.getOwnerApp());
			}
		}

		return null;
	}

	public View getSelectedView() {
		return _selectedView;
	}

	/**
	 * While a load is running it is cancelled without interrupting and this method retries every
	 * 100 ms. Once it has stopped, macros are applied to the collection, a new holder is built and
	 * the first block starts. The flag passed here is true, while getMoreRecords passes false.
	 */
	@SuppressLint("NewApi")
	private void startProgressThread() {
		if (!stopprogressThread(true)) {
			_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startProgressThread();
				}
			}, 100l);
		} else {
			try {
				EvaluateMacros(_objItem, _objItem.Contents(_contentsName),
						_macros);
				updateFooterState(0);

				collCSSHolder = new ListDataHolder(getListViewContext(),
						_objItem.Contents(_contentsName), getlistPropData(), 2,
						false);

				_BackDataThread = new LoadDataAsyncTask(this, _objItem
						.Contents(_contentsName), Boolean.valueOf(true), null,
						MAX_RECORD_BLOCK, collCSSHolder, StringUtils
								.ParseBoolValue(_objItem.FieldPropertyValue(
										sProp, "edit-inrow"), false), null);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					if (bLoadAsync)
						_BackDataThread.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new Boolean[] {});
					else
						_BackDataThread.executeOnExecutor(
								AsyncTask.SERIAL_EXECUTOR, new Boolean[] {});
				} else {
					_BackDataThread.execute(new Boolean[] { true });
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	public void getMoreRecords() {
		try {

			if (!stopprogressThread(false)) {
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						getMoreRecords();
					}
				}, 100l);
			} else {
				// The argument is evaluated before the field is reassigned, so the list passed is
				// the previous task's list.
				_BackDataThread = new LoadDataAsyncTask(this, _objItem
						.Contents(_contentsName), Boolean.valueOf(false), null,
						MAX_RECORD_BLOCK, collCSSHolder, StringUtils
								.ParseBoolValue(_objItem.FieldPropertyValue(
										sProp, "edit-inrow"), false),
						_BackDataThread.getTheLoadedListItems());

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					if (bLoadAsync)
						_BackDataThread.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								new Boolean[] {});
					else
						_BackDataThread.executeOnExecutor(
								AsyncTask.SERIAL_EXECUTOR, new Boolean[] {});
				} else
					_BackDataThread.execute(new Boolean[] { true });

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * To avoid performing a second thread on the same loading thread.
	 * 
	 * @return true if the thread is not running.
	 */
	public boolean stopprogressThread(boolean dostop) {
		if (_BackDataThread != null) {
			try {
				// A pending or finished task counts as not running. An exception while checking
				// also falls through to true.
				if (_BackDataThread.getStatus() == AsyncTask.Status.RUNNING) {
					if (dostop)
						_BackDataThread.cancel(false);
					return false;
				} else
					return true;

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return true;
	}

	public void StartCallBacks() {
		createAutoSlide();
	}

	public int getXOneWidth() {
		return nWidth;
	}

	public int getXOneHeight() {
		return nHeight;
	}

	@Override
	public boolean dispose() {
		try {
			RemoveCallBacks();

			if (_adapterGallery != null) {
				_adapterGallery.dispose();
				_adapterGallery = null;
			}

			if (_adapterGrid != null) {
				_adapterGrid.dispose();
				_adapterGrid = null;
			}

			if (_BackDataThread != null) {
				if (_BackDataThread
						.getStatus() == android.os.AsyncTask.Status.RUNNING)
					_BackDataThread.cancel(false);

				_BackDataThread = null;
			}

			_handler = null;
			_parentEdit = null;
			_context = null;
			_selectedView = null;
			_footerview = null;

			_gallery = null;
			_grid = null;
			_btSlide = null;

			_objItem = null;

			_macros = null;
			_contentsName = null;
			sProp = null;
			_filter = null;

			if (_listPropData != null) {
				_listPropData.clear();
				_listPropData = null;
			}

			collCSSHolder = null;

			return true;
		} catch (Exception ex) {
			return false;
		}
	}
}
