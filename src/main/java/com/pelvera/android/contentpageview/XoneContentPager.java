/*
 * Shows the records of a child collection as swipeable pages of items inside a transparent frame.
 * createView reads sizing and collection settings from the owning object's property and builds a
 * PageContainer with an adapter. PageDataAsyncTask then loads records in blocks on the serial
 * executor into the shared list items. Alongside it, a ViewDispatcherTask runs on the thread pool
 * to process item images; it is stopped and restarted as pages scroll and settle. Bitmaps held in
 * _bitmapList are recycled whenever the pager is rebuilt, hidden or disposed, and createView must
 * run before Refresh, which reuses the property name createView stored.
 */
package com.pelvera.android.contentpageview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListDataHolder;
import com.pelvera.list.XoneContentBase;
import com.pelvera.list.interfaces.ICollectionListView;
import com.pelvera.list.interfaces.IListItem;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Implements both page-change listener interfaces, so the same onPageSelected and
 * onPageScrollStateChanged handlers serve whichever listener type PageContainer reports through.
 */
public class XoneContentPager extends FrameLayout implements IDisposable, IXoneView,
		View.OnClickListener, ICollectionListView, OnItemClickListener, VerticalViewPager.OnPageChangeListener, ViewPager.OnPageChangeListener {

	private IXoneObject _objItem;
	private String _propName;
	private String _contentsName;
	private PageContainer _pages;
	private String _filter;
	/**
	 * Set only at the end of a successful createPagerContent; Refresh uses it to choose between
	 * rebuilding and first creation.
	 */
	private boolean _isCreated;
	private android.support.v4.view.PagerAdapter _adapter;
	private Context _context;
	private IXoneAndroidApp _app;
	private Handler _handler;
	private IXoneCollection _dataColl;
	private View _selectedView;
	private CopyOnWriteArrayList<IListItem> _listItems;
	/**
	 * Current record-loading task; replaced on every block request, and a running one is cancelled
	 * before a fresh full load.
	 */
	public PageDataAsyncTask _BackDataThread;
	private Boolean _isAsyncTaskExecuting;
	private IEditBaseContent _parentEdit;
	private boolean _isListViewRefreshing;
	private boolean _recordsEOF;
	private int _lastIndexObjectView;
	/**
	 * Background loop that processes item images; a new one is started with each pager build, and
	 * its cycle follows page scrolling and item taps.
	 */
	private ViewDispatcherTask _viewDispatcher;
	private int _maxWidth;
	private int _maxHeight;
	private int _parentWidth;
	private int _parentHeight;
	private int _screenWidth;
	private int _screenHeight;
	private Object _cssItem;
	private Object _isShowToolbar;
	private String[] _macros;
	private Object _shownodata;
	/**
	 * Holds -1 when selection display is off, otherwise the configured start index (default 0),
	 * boxed as an Integer.
	 */
	private Object _selectedItem;
	private String _shownodatatext;
	private boolean _showloading;
	private String _showloadingtext;
	private ListDataHolder collCSSHolder;
	/**
	 * Edit mask from the collection's editmask: 0xFF when empty, left unchanged when the text is
	 * not a whole number; onItemClick tests its bits.
	 */
	private int _CollMask;
	private int _maskEdit;
	private int _ZoomX;
	private int _ZoomY;
	private boolean _ensureVisible;
	private int _correctPosition;
	private List<PropData> _listPropData;
	private XoneDataLayout _layout;
	/**
	 * True when built from an XoneDataLayout; makes createPagerContent use the layout-aware
	 * adapter.
	 */
	private boolean misLayoutVersion;
	/**
	 * Records requested per load block. createView sets 48, then createPagerContent replaces it
	 * with columns * rows * 4; for example, 3 columns by 2 rows gives 24.
	 */
	private int MAX_RECORD_BLOCK;
	/**
	 * Map de imagenes del contentpageview.
	 */
	private ConcurrentHashMap<Integer, CopyOnWriteArrayList<Bitmap>> _bitmapList;

	
	
	/**
	 * Only stores the context and an empty bitmap map; nothing is shown until a createView
	 * overload builds the pager.
	 */
	public XoneContentPager(Context context) {
		super(context);

		_context = context;
		_isCreated = false;
		_bitmapList = new ConcurrentHashMap<Integer, CopyOnWriteArrayList<Bitmap>>();
		
		setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Must be the first call: it fixes the property, object, sizes and collection settings that
	 * Refresh and the click handlers later read. If the object has no collection under the
	 * property's contents name, nothing is built and the visibility is left as it was.
	 */
	@SuppressWarnings({ "deprecation" })
	public void createView(Context context, IXoneAndroidApp app,
			IEditBaseContent parent, IXoneObject objItem, PropData prop,
			Boolean bStart, Boolean bEnd, Boolean bLast,
			Boolean bDisableEdit, IXoneCSSBaseObject cssItem,
			int parentWidth, int parentHeight, int screenWidth, int screenHeight,
			int factor, int ZoomX, int ZoomY) {
		try {
			this.misLayoutVersion = false;
			
			
			_app = app;
			if(cssItem instanceof XoneCSSContent) _cssItem = (XoneCSSContent) cssItem;
			if(_cssItem == null) _cssItem = new XoneCSSContent(objItem, prop);
			
			_propName = prop.getPropName();
			_objItem = objItem;
			_screenWidth = screenWidth;
			_screenHeight = screenHeight;
			_ZoomX = ZoomX;
			_ZoomY = ZoomY;
			
			// A width or height that resolves to zero or less falls back to the full screen size,
			// and the result becomes the parent size handed to the adapter.
			_maxWidth = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(_propName, "width"), app.getBaseWidth(), parentWidth, screenWidth);
			_maxHeight = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(_propName, "height"), app.getBaseHeight(), parentHeight, screenHeight);
		
			if (_maxWidth<=0) _maxWidth = screenWidth;
			if (_maxHeight<=0) _maxHeight = screenHeight;
					
			_parentWidth = _maxWidth;
			_parentHeight = _maxHeight;
			
			_handler = parent.getUIHandler();
			
			_parentEdit = parent;
			_contentsName = getContentName(objItem, _propName);
			
			// A reused list is emptied in place rather than replaced, so any other holder of the
			// same list instance also sees it cleared.
			if (_listItems == null) {
				_listItems = new CopyOnWriteArrayList<IListItem>();
			} else {
				_listItems.clear();
			}
			
			if (_listPropData == null) {
				_listPropData = new ArrayList<PropData>();
			}
			else
				_listPropData.clear();
			
			_dataColl = _objItem
					.Contents(_contentsName);
			
			if (_dataColl != null) {
				String editMask = _dataColl.CollPropertyValue("editmask");
				try {

					// An empty mask allows every bit (0xFF); a non-numeric mask is ignored and
					// keeps the previous value, which is 0 on first use.
					if (StringUtils.IsEmptyString(editMask)) {
						_CollMask = 0xFF;
					} else {
						_CollMask = Integer.valueOf(editMask);
					}

				} catch (NumberFormatException e) {
				}

				
				_shownodata = StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("show-no-data"), true);
				_shownodatatext = _dataColl.CollPropertyValue("no-data-text");
				_showloading = StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("show-loading"), true);
				_showloadingtext = _dataColl.CollPropertyValue("loading-text");
				_listPropData =  CollectionViewUtils.getListNodes(_dataColl, Utils.MASK_CONTENT_VISIBLE);
				// Selection display needs both a selected-item node and show-selected-item
				// (default true); otherwise the value is -1.
				_selectedItem = XoneContentBase.getSelectedItemNode(_objItem,_contentsName) != null && StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("show-selected-item"), true) ? NumberUtils.SafeToInt(_dataColl.CollPropertyValue("selected-item-start-index"), 0) : -1;
				_ensureVisible =  StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("ensure-visible-selected-item"), true);
				MAX_RECORD_BLOCK = 16*3;
				
				Boolean bDisableVisible = false;
				try
				{
					// A failing formula is only logged, leaving the control visible.
					bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(_propName,
							"disablevisible"));
				}
				catch(Exception ex) {ex.printStackTrace(); }
							
				
				// Recycles bitmaps left from any earlier build before the pager is created anew.
				cleanBitmapData();
				if (bDisableVisible) {
					setVisibility(GONE);
				} else {
					createPagerContent(context, _objItem, _propName, true);
					setVisibility(VISIBLE);
				}
				
			}	
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Locks on the class, so bitmap cleanup is serialized across all instances. Each bitmap not
	 * yet recycled is recycled, and already recycled ones are only logged. The list is then
	 * emptied; a null list is ignored.
	 */
	private static synchronized void cleanBitmapList(CopyOnWriteArrayList<Bitmap> bitmaps)
	{		
		if(null != bitmaps)
		{
			for (Bitmap bitmap : bitmaps) {
				try
				{
					if(!bitmap.isRecycled()) bitmap.recycle();
					else Utils.DebugLog("XoneAndroidFramework", "cleanBitmapList(): Ups, el bitmap ya estaba reciclado.");
				}
				catch(Exception ex) { ex.printStackTrace(); };
			}
			
			bitmaps.clear();
		}		
	}
	
	/**
	 * Holds both this instance's lock and the map's lock while it recycles every key's list and
	 * then empties the map.
	 */
	private synchronized void cleanBitmapData()
	{
		if(null != _bitmapList)
		{
			synchronized (_bitmapList)
			{
				Set<Integer> keys = _bitmapList.keySet();
				for (Integer key : keys) {
					cleanBitmapList(_bitmapList.get(key));
				}
				_bitmapList.clear();
			}
		}		
	}

	
	/**
	 * Re-reads sizes and visibility for an existing view. It does not reassign the property name,
	 * object or collection, so it depends on the values createView stored; the objItem argument is
	 * only used to read property values. The running image dispatcher is always cancelled first,
	 * because both branches either drop or rebuild the pager.
	 */
	public void Refresh(Context context, IXoneAndroidApp app,
			IEditBaseContent parent, IXoneObject objItem, PropData prop,
			Boolean bDisableEdit, IXoneCSSBaseObject cssItem, 
			int parentWidth, int parentHeight, int screenWidth, int screenHeight,
			int factor, List<FrameBitmapData> bitmaps, int ZoomX, int ZoomY) 
	{
		try {
			_screenWidth = screenWidth;
			_screenHeight = screenHeight;
			_ZoomX = ZoomX;
			_ZoomY = ZoomY;
			
			_maxWidth = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(_propName, "width"), app.getBaseWidth(), parentWidth, screenWidth);
			_maxHeight = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(_propName, "height"), app.getBaseHeight(), parentHeight, screenHeight);
		
			if (_maxWidth<=0) _maxWidth = screenWidth;
			if (_maxHeight<=0) _maxHeight = screenHeight;
					
			_parentWidth = _maxWidth;
			_parentHeight = _maxHeight;
			
			_handler = parent.getUIHandler();
			
			_parentEdit = parent;
			_contentsName = getContentName(objItem, _propName);
			
			if (_listItems == null) {
				_listItems = new CopyOnWriteArrayList<IListItem>();
			} else {
				_listItems.clear();
			}
			
			Boolean bDisableVisible = false;
			try {
				bDisableVisible = FormulaUtils.evalFormula(objItem, objItem.FieldPropertyValue(_propName, "disablevisible"));
			} catch (Exception ex) {ex.printStackTrace();}
			
			if (_viewDispatcher!=null)
				_viewDispatcher.cancel(true);
			
			// Hidden: drops the pager and adapter, recycles the bitmaps and removes every child.
			// _isCreated stays true, so a later visible Refresh rebuilds through
			// refreshPagerContent.
			if (bDisableVisible)
			{
				if (_adapter != null)
				{
					_pages.removeAllViews();
					_adapter = null;
					_pages = null;
				}
							
				cleanBitmapData();
				removeAllViews();
				setVisibility(GONE);
			} 
			else 
			{
				// A view that was hidden during createView never built its pager, so here it is
				// created instead of refreshed.
				if (_isCreated) refreshPagerContent(context, objItem, _propName, true);
				else createPagerContent(context, _objItem, _propName, true);
					
				setVisibility(VISIBLE);
			}
			
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	
	@Override
	public boolean isCreated() {
		return _isCreated;
	}

	@Override
	public void setExternalEnabled(boolean enabled) {

	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}

	/**
	 * Marks the tapped row as the only selected one when the collection declares a row-selected
	 * property. The object is found by the view's tag, or by position when the tag is null or
	 * empty. If the first prop node carrying row-selected has that attribute true, every other row
	 * index gets 0 and the object gets 1; for example, tapping position 2 of 5 rows writes 0 to
	 * rows 0, 1, 3 and 4. The adapter is refreshed whenever the object was found.
	 */
	private void checkIfRowSelectedAttribute(int position, Object nID) {
		try {
			IXoneCollection coll = _objItem
					.Contents(_contentsName);
			if (coll != null) {
				IXoneObject obj; 
				if (nID == null || nID instanceof String && TextUtils.isEmpty((String) nID)) {
					obj = coll.get(position - _correctPosition);
				} else {
					if (nID instanceof String) {
						obj = coll.get((String)nID);
					} else {
						obj = coll.get((Integer)nID);
					}
				}
				
				if (obj != null) {
					XmlNode nd = coll.getProperties().SelectSingleNode(
							"prop", "row-selected", true);
					if (nd != null) {
						String name = nd.getAttrValue("name");

						if (StringUtils.ParseBoolValue(
								coll.FieldPropertyValue(name,
										"row-selected"), false)) {
							
							for (int i = 0; i < coll.getCount(); i++) {
								if (i != (position - _correctPosition)) {
									coll.get(i).put(name, 0L);
								}
							}

							obj.put(name, 1L);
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
	 * Runs the collection's selected-item node for the tapped object and reports whether the tap
	 * was consumed. It returns false when there is no such node, no collection or no object, or
	 * when an exception occurs before the object is found. Once the object is found it returns
	 * true even if starting the task failed, after showing the error.
	 */
	@SuppressLint("NewApi")
	private Boolean ExecuteSelectedItem(int position, Object nID) {
		try {
			XmlNode nd = XoneContentBase.getSelectedItemNode(_objItem,_contentsName);

			if (nd == null)
				return false;
			
			IXoneCollection coll = _objItem.Contents(_contentsName);
			IXoneObject obj;
			if (coll != null) {
				if (nID == null || nID instanceof String && TextUtils.isEmpty((String) nID)) {
					obj = coll.get(position);
				} else {						
					if (nID instanceof String) {
						obj = coll.get((String)nID);
					} else {
						obj = coll.get((Integer)nID);
					}
				}
								
				if(obj != null)
				{
					try 
					{
				
						// The node runs on the serial executor, so it queues behind any
						// record-loading task already using that executor.
						ExecuteNodeAsyncTask theTask = new ExecuteNodeAsyncTask(_app, _parentEdit.getXoneActivity(), obj, _handler, "selecteditem");
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
							theTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
						}
						else
							theTask.execute(true);
										
						// refresh-owner may name fields to refresh on the owning activity. When
						// its first entry parses as an integer no refresh happens, otherwise the
						// activity refreshes the listed fields; for example, a first entry of "1"
						// skips the refresh.
						String[] srefresh = Utils.getRefreshFields(nd.getAttrValue("refresh-owner"), false);
						
						if (srefresh != null && srefresh.length>0) {
							try {
								 Integer.parseInt(srefresh[0]);
								
							} catch (NumberFormatException e) {
								_parentEdit.getXoneActivity().Refresh(true, srefresh);
							}
						}
												
						return true;
					} 
					catch (Exception e) {
						ErrorsJobs.ErrorMessage(_handler, "", e, _objItem.getOwnerApp());
						return true;
					}				
				}		
			}		
		} catch (Exception e) {
		}	
		
		return false;
	}

	/**
	 * Handles a tap on a pager item: it stops image processing and registers this view as the
	 * selected one. It then tries the selected-item node, falling back to editing or row
	 * selection. The tapped view's tag identifies the record, and a null or empty tag falls back
	 * to the position.
	 */
	@Override
	public void onItemClick(View v, int position) {
		try {
			// Evitamos que se realice un procesamiento de las imagenes 
			_viewDispatcher.LongStopCycle();			
			// getSelectedView returns null, so _selectedView becomes null; the effective part is
			// registering this control and its property with the activity.
			setIsViewSelected(getSelectedView()); 
			Object nID =  v.getTag();
			if(!ExecuteSelectedItem(position, nID))
			{
				// MENU_MASK_ADD or MENU_MASK_EDIT in the mask opens the object for editing. With neither bit set,
				// the click toggles row selection instead.
				if(((_CollMask & Utils.MENU_MASK_ADD) > 0) || ((_CollMask & Utils.MENU_MASK_EDIT) > 0))
				{
					IXoneCollection coll = _objItem.Contents(_contentsName);			
					// A missing collection or object is only logged, and the tap ends there.
					if(coll == null)
					{
						Utils.DebugLog("XoneContentPager","Content " + _contentsName +  " not found.");
						return;
					}			
					
					IXoneObject obj;
					if (nID == null || nID instanceof String && TextUtils.isEmpty((String) nID)) {
						obj = coll.get(position);
					} else {						
						if (nID instanceof String) {
							obj = coll.get((String)nID);
						} else {
							obj = coll.get((Integer)nID);
						}
					}
					
					if(obj == null)
					{
						Utils.DebugLog("XoneContentPager","Object with id: " + nID + " not found.");
						return;
					}			
					
					_parentEdit.getXoneActivity().editCustomObject(obj);		
				}
				else
				{
					checkIfRowSelectedAttribute(position, nID);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	

	/**
	 * Returns null for a null object or property name, otherwise the property's contents
	 * attribute, which names the child collection.
	 */
	private String getContentName(IXoneObject objItem, String propName) throws Exception {
		if (null == objItem || null == propName)
			return null;

		return objItem.FieldPropertyValue(propName, "contents");
	}

	
	/**
	 * Builds the pager from scratch. It starts a new image dispatcher and creates a PageContainer
	 * with an off-screen page limit of 2. It then picks the adapter by misLayoutVersion and starts
	 * the first record load unless autocreatefill is false.
	 */
	private void createPagerContent(Context context,
			IXoneObject objItem, String propName, boolean allowPageSwipe) throws Exception {
		int cols = 1, rows = 1;
		String orientation;
		
		try {
			// A missing or unparsable page-columns or page-rows value defaults to 1.
			cols = NumberUtils.SafeToInt(objItem.FieldPropertyValue(propName, "page-columns"), 1);
			rows = NumberUtils.SafeToInt(objItem.FieldPropertyValue(propName, "page-rows"), 1);	
		} catch (Exception e) {
			e.printStackTrace();
		}

		MAX_RECORD_BLOCK = cols*rows*4;
		removeAllViews();
		// It loops until cancelled, so it runs off the serial executor that it would block.
		_viewDispatcher = new ViewDispatcherTask(context, _app, _bitmapList, 2, cols, _screenWidth, _screenHeight);
		_viewDispatcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		_isShowToolbar = StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("show-toolbar"), false);
		_pages = new PageContainer(context);
		_pages.setOffscreenPageLimit(2);
		
		orientation = objItem.FieldPropertyValue(propName,"orientation");		
		// Any orientation other than "horizontal", including none, gives orientation 1.
		_pages.setOrientation("horizontal".equals(orientation) ? 0 : 1);
		addView(_pages, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		
		_pages.setBackgroundColor(Color.TRANSPARENT);
		
		// When swiping is disallowed, the touch listener consumes every event so the pager cannot
		// be dragged.
		if(!allowPageSwipe)
		{
			_pages.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
		    });
		}
		_pages.setOnPageChangeListener(this);	
		        
		if(misLayoutVersion)
		{
			_adapter = new PageContainerAdapterWithLayout(
					_context, _app, _handler, _viewDispatcher,
					null, _dataColl, _layout, this, -1, false,
					rows, cols, _parentWidth, _parentHeight, _screenWidth, _screenHeight, _ZoomX,  _ZoomY);
		}
		else
		{
		
			_adapter = new PageContainerAdapter(
					_context, _app, _handler, _viewDispatcher,
					null, _dataColl, this, -1, false,
					rows, cols, _parentWidth, _parentHeight, _screenWidth, _screenHeight, _ZoomX,  _ZoomY);
		}
		
		((IPageContainerAdapter)_adapter).setOnItemClickListener(this);
		_pages.setAdapter(_adapter);		
		
		// With autocreatefill false no data is loaded; getfooterview returns null in this class,
		// so no footer is hidden either.
		if (StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("autocreatefill"), true)) {
			startProgressThread();
		} else {
			LinearLayout footer = getfooterview();
			if (footer != null)
				footer.setVisibility(View.GONE);
			Log.d("XoneUI", "autocreatefill=false");
		}

		// Set last, so after an exception above the flag stays false and a later Refresh takes the
		// creation path again.
		_isCreated = true;	
	}	
	
	/**
	 * Rebuilds the pager for a new data pass. It waits 50 ms on the calling thread and drops the
	 * old pager and adapter. It then recycles the bitmaps and starts a fresh dispatcher and first
	 * load. It always builds a PageContainerAdapter and leaves _isShowToolbar as first read.
	 */
	private void refreshPagerContent(Context context, IXoneObject objItem, String propName, boolean allowPageSwipe) throws Exception 
	{
		Thread.sleep(50);	
	
		if (_adapter != null)
		{
			_pages.removeAllViews();
			_adapter = null;
			_pages = null;
		}
		
		int cols = 1, rows = 1;
		String orientation;
		
		try {
			cols = NumberUtils.SafeToInt(objItem.FieldPropertyValue(propName, "page-columns"), 1);
			rows = NumberUtils.SafeToInt(objItem.FieldPropertyValue(propName, "page-rows"), 1);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		cleanBitmapData();
		removeAllViews();
		_viewDispatcher = new ViewDispatcherTask(context, _app, _bitmapList, 2, cols, _screenWidth, _screenHeight);
		_viewDispatcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		_pages = new PageContainer(context);
		_pages.setOffscreenPageLimit(2);
		
		orientation = objItem.FieldPropertyValue(propName,"orientation");		
		_pages.setOrientation("horizontal".equals(orientation) ? 0 : 1);
		addView(_pages, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		
		_pages.setBackgroundColor(Color.TRANSPARENT);
		
		if(!allowPageSwipe)
		{
			_pages.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
		    });
		}
		
		_pages.setOnPageChangeListener(this);	
		
		_adapter = new PageContainerAdapter(
				_context, _app, _handler, _viewDispatcher,
				null, _dataColl, this, -1, false,
				rows, cols, _parentWidth, _parentHeight, _screenWidth, _screenHeight, _ZoomX, _ZoomY);
		
		((IPageContainerAdapter)_adapter).setOnItemClickListener(this);
		_pages.setAdapter(_adapter);
		
		if (StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("autocreatefill"), true)) {
			startProgressThread();			
		} else {
			LinearLayout footer = getfooterview();
			if (footer != null)
				footer.setVisibility(View.GONE);
			Log.d("XoneUI", "autocreatefill=false");
		}		
	}

	/**
	 * Applies each "NAME(value)" entry to the collection as a macro, passing the value through the
	 * object's PrepareSqlString first. For example, "CODE(12)" sets CODE to
	 * PrepareSqlString("12"), while "CODE" or "CODE()" sets CODE to null. Entries without a name
	 * are skipped, and an exception stops the remaining entries.
	 */
	private static void EvaluateMacros(IXoneObject objItem,
			IXoneCollection dataColl, String[] macros) {
		if (null != macros && macros.length > 0) {
			try {
				for (int i = 0; i < macros.length; i++) {
					String sMacro = getMacroName(macros[i]);
					String sValue = getMacroValue(macros[i]);

					if (null != sMacro && null != sValue)
						dataColl.setMacro(sMacro, objItem.PrepareSqlString(sValue));
					else if (null != sMacro)
						dataColl.setMacro(sMacro, sValue);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Takes the text between the first "(" and the last ")", or up to the end when there is no
	 * ")". For example, "A(x)" and "A(x" both give "x", while "A()" and "A" give null.
	 */
	private static String getMacroValue(String macro) {
		String s = null;

		try {
			int n = macro.indexOf("(");

			if (n >= 0) {
				int n1 = macro.lastIndexOf(")");
				if (n1 < 0)
					n1 = macro.length();

				if (n + 1 < n1)
					s = macro.substring(n + 1, n1);
			}
		} catch (Exception ex) {
		}

		return s;
	}

	/**
	 * Returns the text before the first "(", or the whole entry when there is none; null or empty
	 * input gives null.
	 */
	private static String getMacroName(String macro) {
		try {

			if (TextUtils.isEmpty(macro)) {
				return null;
			}

			int n = macro.indexOf("(");

			if (n >= 0) {
				if (n >= macro.length())
					return null;
				else
					return macro.substring(0, n);
			}

			return macro;
		} catch (Exception ex) {
		}

		return null;
	}

	
	
	

	/**
	 * Starts a full reload. A previous task that is still running gets a 100 ms pause on this
	 * thread and is then cancelled without interruption. Macros are then applied, the list items
	 * cleared and the adapter refreshed before the new task is queued with its flag set to true.
	 */
	@SuppressLint("NewApi") private void startProgressThread() {
		if (_BackDataThread != null) {
			if (_BackDataThread.getStatus() == AsyncTask.Status.RUNNING) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			_BackDataThread.cancel(false);
		}

		try {
			EvaluateMacros(
					_objItem,
					_objItem.Contents(_contentsName),
					_macros);

			_listItems.clear();
			updateFooterState(0);


			// The CSS holder is built once and reused by every later load, including
			// getMoreRecords.
			if(collCSSHolder==null)
				collCSSHolder = new ListDataHolder(getListViewContext(), _objItem.Contents(_contentsName),getlistPropData(),2,false);			

			_BackDataThread = new PageDataAsyncTask(this, _app,	_objItem.Contents(_contentsName), true, null, MAX_RECORD_BLOCK, collCSSHolder,
					 StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(_propName, "edit-inrow"),false));
			
			// On API 11 and later the serial executor runs loads one at a time, in the order they
			// were queued.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				_BackDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
			else
				_BackDataThread.execute(true);	

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Queues another block of MAX_RECORD_BLOCK records. Unlike startProgressThread, it passes
	 * false as the task flag and neither cancels, clears nor applies macros first. It reuses
	 * collCSSHolder from startProgressThread.
	 */
	@Override
	@SuppressLint("NewApi") public void getMoreRecords() {
		try {

			_BackDataThread = new PageDataAsyncTask(this, _app,	_objItem.Contents(_contentsName), false, null, MAX_RECORD_BLOCK, collCSSHolder,
					 StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(_propName, "edit-inrow"),false));
			
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				_BackDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			}
			else
				_BackDataThread.execute(true);	

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean getIsListViewRefreshing() {
		return _isListViewRefreshing;
	}

	@Override
	public CopyOnWriteArrayList<IListItem> getListItems() {

		return _listItems;
	}

	@Override
	public LinearLayout getfooterview() {
		return null;
	}

	@Override
	public boolean getrecordsEOF() {
		return _recordsEOF;
	}

	@Override
	public int getlastIndexObjectView() {
		return _lastIndexObjectView;
	}

	@Override
	public Context getListViewContext() {
		return getContext();
	}

	@Override
	public String getFilter() {
		return _filter;
	}

	@Override
	public List<PropData> getlistPropData() {
		return _listPropData;
	}

	@Override
	public void setListItems(CopyOnWriteArrayList<IListItem> listItems) {
		_listItems = listItems;

	}

	@Override
	public void setIsListViewRefreshing(boolean b) {
		_isListViewRefreshing = b;

	}

	@Override
	public void setlastIndexObjectView(int lastIndexObjectView) {
		_lastIndexObjectView = lastIndexObjectView;
	}

	@Override
	public void setrecordsEOF(boolean b) {
		_recordsEOF = b;
	}

	@Override
	public void setisAsyncTaskExecuting(Boolean isAsyncTaskExecuting) {
		_isAsyncTaskExecuting = isAsyncTaskExecuting;
		//En caso de detener la carga de elementos por Async Task forzamos a que el Dispatcher deje de realizar el procesado de los elementos.
		if(!isAsyncTaskExecuting)
			_viewDispatcher.setSoftCancel(true);			
			
	}

	@Override
	public boolean getisAsyncTaskExecuting() {
		return _isAsyncTaskExecuting;
	}

	/**
	 * Only notifies the current adapter; between a hidden Refresh and the next rebuild the adapter
	 * is null, and nothing happens.
	 */
	@Override
	public void RefreshListAdapter() 
	{
		try 
		{			
			if (_adapter != null)
				_adapter.notifyDataSetChanged();	
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The footer state is ignored; both footer callbacks only refresh the adapter.
	 */
	@Override
	public void RefreshFooter(int state) {
		RefreshListAdapter();
		
	}

	@Override
	public void updateFooterState(int nstate) {
		RefreshListAdapter();
		
	}
	@Override
	public void doResultMapColl(Intent data) {
		
	}


	/**
	 * Casts the parent edit, so a parent that is not an Activity throws ClassCastException.
	 */
	@Override
	public Activity getParentActivity() {
		return (Activity) _parentEdit;
	}

	/**
	 * Stores the view and tells the owning activity that this control and its property are the
	 * current selection.
	 */
	@Override
	public void setIsViewSelected(View viewSelected) {		
		
		_selectedView = viewSelected;

		_parentEdit.getXoneActivity().setViewSelected(this);
		_parentEdit.getXoneActivity().setPropSelected(_propName);
	}

	@Override
	public void setIsViewSelected(View viewSelected, boolean doUpdate) {	
	}

	@Override
	public void setCurrentViewDataValue(Object[] value, Boolean bForceRefresh) {
		
	}

	@Override
	public void setCurrentViewDataValue(String sProp, Object[] value, Boolean bForceRefresh) {
		
	}

	@Override
	public void setCurrentDateTimeValue(String sdate, String stime, Boolean bForceRefresh) {
	}

	@Override
	public void RefreshCurrentItem() throws Exception {
	}

	@Override
	public void RefreshItem(int nPosition) throws Exception {
		
	}

	@Override
	public IXoneObject getSelectedObject() {
		return _objItem;
	}

	@Override
	public String getSelectedProperty() {	
		return null;
	}

	@Override
	public View getSelectedView() {	
		return null;
		
	}
	@Override
	public void onClick(View v) {
		
	}
	/**
	 * Layout variant of createView: the property comes from the layout, and visibility comes from
	 * layout.IsHidden() instead of the disablevisible formula. Setting misLayoutVersion makes
	 * createPagerContent build a PageContainerAdapterWithLayout.
	 */
	@Override
	public void createView(Context context, IXoneAndroidApp app,
			IEditBaseContent parent, IXoneObject objItem,
			XoneDataLayout layout, Boolean bStart, Boolean bEnd,
			Boolean bLast, Boolean bDisableEdit, IXoneCSSBaseObject cssItem,
			int parentWidth, int parentHeight, int screenWidth, int screenHeight,
			int factor, List<FrameBitmapData> bitmaps, int ZoomX, int ZoomY) 
	{
		try {
			this.misLayoutVersion=true;
			this._layout = layout;
			
			_app = app;
			if(cssItem instanceof XoneCSSContent) _cssItem = (XoneCSSContent) cssItem;
			if(_cssItem == null) _cssItem = new XoneCSSContent(objItem, layout.getPropData());
			
			_propName = layout.getPropData().getPropName();
			_objItem = objItem;
			_screenWidth = screenWidth;
			_screenHeight = screenHeight;
			_ZoomX = ZoomX;
			_ZoomY = ZoomY;
			
			_maxWidth = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(_propName, "width"), app.getBaseWidth(), parentWidth, screenWidth);
			_maxHeight = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(_propName, "height"), app.getBaseHeight(), parentHeight, screenHeight);
		
			if (_maxWidth<=0) _maxWidth = screenWidth;
			if (_maxHeight<=0) _maxHeight = screenHeight;
					
			_parentWidth = _maxWidth;
			_parentHeight = _maxHeight;
			
			_handler = parent.getUIHandler();
			
			_parentEdit = parent;
			_contentsName = getContentName(objItem, _propName);
			
			if (_listItems == null) {
				_listItems = new CopyOnWriteArrayList<IListItem>();
			} else {
				_listItems.clear();
			}
			
			if (_listPropData == null) {
				_listPropData = new ArrayList<PropData>();
			}
			else
				_listPropData.clear();
			
			_dataColl = _objItem
					.Contents(_contentsName);
			
			if (_dataColl != null) {
				String editMask = _dataColl.CollPropertyValue("editmask");
				try {

					if (StringUtils.IsEmptyString(editMask)) {
						_CollMask = 0xFF;
					} else {
						_CollMask = Integer.valueOf(editMask);
					}

				} catch (NumberFormatException e) {
				}

				
				_shownodata = StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("show-no-data"), true);
				_shownodatatext = _dataColl.CollPropertyValue("no-data-text");
				_showloading = StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("show-loading"), true);
				_showloadingtext = _dataColl.CollPropertyValue("loading-text");
				_listPropData =  CollectionViewUtils.getListNodes(_dataColl, Utils.MASK_CONTENT_VISIBLE);
				_selectedItem = XoneContentBase.getSelectedItemNode(_objItem,_contentsName) != null && StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("show-selected-item"), true) ? NumberUtils.SafeToInt(_dataColl.CollPropertyValue("selected-item-start-index"), 0) : -1;
				_ensureVisible =  StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("ensure-visible-selected-item"), true);
				MAX_RECORD_BLOCK = 16*3;
				
				String sProp = layout.getPropData().getPropName();
				Boolean bDisableVisible = layout.IsHidden();
				Boolean bLocalDisableEdit = bDisableEdit;
				if(!bLocalDisableEdit){
					//Antes de activar el control verificamos si no se desactico durante el parseo del layout.
					bLocalDisableEdit = ControlsUtils.getDisableEdit(objItem, layout, sProp);
				}
							
				
				cleanBitmapData();
				if (bDisableVisible) {
					setVisibility(GONE);
				} else {
					createPagerContent(context, _objItem, _propName, true);
					setVisibility(VISIBLE);
				}
				
			}	
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Returns at once, so a control created from a layout keeps its current pages and data through
	 * this call.
	 */
	@Override
	public void Refresh(Context context, IXoneAndroidApp app,
			IEditBaseContent parent, IXoneObject objItem, 
			XoneDataLayout prop,
			Boolean bDisableEdit, IXoneCSSBaseObject cssItem, 
			int parentWidth, int parentHeight, int screenWidth, int screenHeight,
			int factor, List<FrameBitmapData> bitmaps, int ZoomX, int ZoomY) 
	{
		return;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	/**
	 * Points the dispatcher at the newly selected page and restarts its processing cycle.
	 */
	@Override
	public void onPageSelected(int position) {
		if (_viewDispatcher!=null) {
			_viewDispatcher.setCurrentPage(position);
			_viewDispatcher.StartCycle();
		}
	}

	/**
	 * State 0 is the idle scroll state: image processing pauses while the pager is dragged or
	 * settling and resumes once it comes to rest.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		
		if (state!=0) {
			if (_viewDispatcher!=null)
				_viewDispatcher.StopCycle();
		} else
			if (state==0) {
				if (_viewDispatcher!=null)
					_viewDispatcher.StartCycle();
			}
	}

	@Override
	public int getXOneWidth() {
		return 0;
	}

	@Override
	public int getXOneHeight() {
		return 0;
	}

	@Override
	public String getCellImgBK() {
		return null;
	}

	/**
	 * Releases everything: bitmaps are recycled before the map is dropped, the pager's items are
	 * cleared, and running load and dispatcher tasks are cancelled with interruption. If any step
	 * throws, it returns false and the remaining fields keep their values. Most other methods read
	 * these fields, so the view should not be used after disposal.
	 */
	@Override
	public boolean dispose() {

		try {

			if (_bitmapList != null)
			{
				cleanBitmapData();
				_bitmapList = null;
			}
	
			_context = null;
			
			if(_pages != null)
			{				
				_pages.clearItems();
				_pages = null;
			}
	
			_isShowToolbar = null;
			_app = null;
			_cssItem = null;
			_propName = null;
			_objItem = null;
			_handler = null;
			_parentEdit = null;
			_contentsName = null;
	
			if (_listPropData != null)
			{
				_listPropData.clear();
				_listPropData = null;
			}
			
			_dataColl = null;
	
			if (_adapter != null)
			{
				_adapter = null;
			}
	
			
			if (_BackDataThread != null)
			{
				if (_BackDataThread.getStatus() == AsyncTask.Status.RUNNING)
					_BackDataThread.cancel(true);
				
				_BackDataThread = null;
			}
	
			if (_listItems != null)
			{
				_listItems.clear();
				_listItems = null;
			}
	
			if (collCSSHolder != null)
			{
				collCSSHolder = null;
			}
			
			_macros = null;
			_shownodata = null;
			_selectedItem = null;
			_showloadingtext = null;
			_shownodatatext = null;
			_filter = null;
			_selectedView = null;
			
			if(_viewDispatcher != null)
			{
				if (_viewDispatcher.getStatus() == AsyncTask.Status.RUNNING)
					_viewDispatcher.cancel(true);
				_viewDispatcher = null;
			}
					
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public Object getObjectId() {
		return null;
	}

	@Override
	public void setObjectId(Object id) {
		
	}
}
