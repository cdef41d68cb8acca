/*
 * Shows the rows of a child data collection, tied to one property of an owning object, as a grid
 * with a configurable number of columns, loading the rows in blocks through a background load
 * task. The constructor hands off to createView, which reads the property's settings (content
 * name, macros, block size, start index, columns, size); createGridView then builds the adapter,
 * and startProgressThread starts loading, with RefreshFooter and getMoreRecords fetching further
 * blocks until the start index is reached. Taps and selection changes go through
 * ExecuteSelectedItem, which runs a node of the content or tracks a start/end range, and a tap
 * falls back to opening EditView. An optional auto-slide runnable steps the selection back and
 * forth on a delay; it is stopped when the view is hidden or disposed. Refresh reapplies
 * visibility, selection and range from collection variables.
 */
package com.pelvera.android.framework.controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.LinearLayout;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.asynctask.LoadDataAsyncTask;
import com.pelvera.android.framework.EditExecuteCollAction;
import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.EditViewExecuteNode;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneBaseActivity;
import com.pelvera.android.framework.XoneContentObjectView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.framework.xoneListAdapter;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneLayout;
import com.pelvera.layout.XoneViewLayout;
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
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Grid control that is also its own item click, item long-click, item selection and long-click
 * listener; the scroll, click and gesture callbacks it implements are empty and only satisfy the
 * interfaces.
 */
@SuppressWarnings("deprecation")
public class XoneContentGrid extends GridView 
	implements ICollectionListView, AdapterView.OnItemClickListener, View.OnClickListener, 
	AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, View.OnLongClickListener, AdapterView.OnItemSelectedListener, 
	GestureDetector.OnGestureListener, IDisposable
{
	private Context _context;
	private String _propName;
	/**
	 * Property name, reassigned from the PropData in createView, createGridView and Refresh; in
	 * the shown paths it holds the same value as _propName.
	 */
	private String sProp;
	/**
	 * Recreated on each createGridView call, so Refresh without range mode replaces the adapter
	 * rather than reusing it.
	 */
	private xoneListAdapter _adapterGallery;
	private List<PropData> _listPropData;
	private boolean _recordsEOF;
	private boolean _isListViewRefreshing;
	private boolean _disableEdit;
	
	/**
	 * Built once per full load in startProgressThread and passed again by getMoreRecords, so every
	 * later block of the same load shares it.
	 */
	private ListDataHolder collCSSHolder;
	
	private String _filter;
	/**
	 * Entries from the content node's "macros" attribute, split on ";", each of the form NAME or
	 * NAME(VALUE); null when the attribute is absent or empty.
	 */
	private String[] _macros; 
	private String _contentsName;
	
	private Handler _handler;
	private IXoneObject _objItem;
	private XoneBaseActivity _parentEdit;
    private int nWidth=0;
    private int nHeight=0;
	private int _parentWidth;
	private int _parentHeight;
	
	private int _screenWidth;
	private int _screenHeight;
	/**
	 * Row index to reach and select after loading, from "selected-item-start-index"; -1 when
	 * missing or not an integer, which turns off the extra block loading in RefreshFooter.
	 */
	private int _start_index;
	/**
	 * Rows fetched per load task, from "records-limit" with a default of 20.
	 */
	private int MAX_RECORD_BLOCK;
	
	/**
	 * Current load task; each new block replaces it, and its loaded item list is handed to the
	 * next task, so this field always holds the accumulated rows.
	 */
	private LoadDataAsyncTask _BackDataThread;
	private LinearLayout _footerview;
	private int _lastIndexObjectView;     
	/**
	 * -1 means no selection; createView sets 0 when a selected-item node exists and
	 * "show-selected-item" is not false, and a "selecteditem" collection variable overrides both.
	 */
	private int _selectedItem;
	private View _selectedView;
	private int _numColumns; 
	private int _maskEdit;
	/**
	 * Offset subtracted from adapter positions to get collection indexes; createView sets it to 0
	 * and nothing else in this class changes it.
	 */
	private int _correctPosition;
	/**
	 * When false, onInterceptTouchEvent takes every touch from the children and createView and
	 * Refresh treat editing as disabled.
	 */
	private boolean _externalEnabled;
	/**
	 * Start and end row of the range in "range-mode"; -1 in both means no range is selected.
	 */
	private int _startRange;
	private int _endRange;
	private boolean _isAsyncTaskExecuting;
	/**
	 * Read by the auto-slide runnable after each step; once true, the runnable stops posting
	 * itself.
	 */
	private				boolean _cancelAutoSlide;
	/**
	 * Step added to the selected position by the auto-slide runnable: +1 moves forward, -1 moves
	 * back.
	 */
	private int           _autoSlideDirection;
	/**
	 * Auto-slide delay in seconds; multiplied by 1000 when posted.
	 */
	private long          _autoslidelay;
	private Runnable	   _autoslideRunnable;
	private Integer _nActivityID;
	
	/**
	 * The fields are set here before createView assigns most of them again; _externalEnabled must
	 * be true before that call because createView reads it to decide whether editing is disabled.
	 */
	public XoneContentGrid(Context context, Handler handler, XoneBaseActivity parentActivity, IXoneObject objItem, PropData prop,
		Boolean bDisableEdit, int parentWidth, int parentHeight, int screenWidth, int screenHeight, int factor, int ZoomX, int ZoomY, Integer nActivityID, int maskEdit) {
		super(context);
		
		_handler = handler;
		_parentEdit = parentActivity;

		_parentWidth = parentWidth;
		_parentHeight = parentHeight;
		
		_screenWidth = screenWidth;
		_screenHeight = screenHeight;

		_objItem = objItem;
		_externalEnabled = true;
		_lastIndexObjectView = 0;
		_startRange=-1;
		_endRange=-1;
		_isAsyncTaskExecuting = false;
		_cancelAutoSlide = true;
		_autoslideRunnable = null;
		_nActivityID = nActivityID;
		_maskEdit=maskEdit;
		
		createView(context, _handler, _parentEdit, _objItem, prop, bDisableEdit, _parentWidth, _parentHeight, _screenWidth, _screenHeight, factor, ZoomX, ZoomY);
	}
	
	@SuppressLint("NewApi")
	@Override	
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Hiding the grid stops auto-slide; showing it restarts auto-slide only when no runnable
		// is pending, so two runnables never step the selection at once.
		if ((visibility == View.GONE) || (visibility == View.INVISIBLE)) {
			RemoveCallBacks();
		}
		else
			if ((visibility == View.VISIBLE) && (_autoslideRunnable == null)) {
				createAutoSlide();		
			}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			super.onVisibilityChanged(changedView, visibility);
	}   

	/**
	 * Clears the pending post and sets the cancel flag, so a run already in progress does not post
	 * itself again; nulling the runnable lets createAutoSlide build a new one later.
	 */
	public void RemoveCallBacks() {
		try {
			if (_autoslideRunnable != null)
			{
				removeCallbacks(_autoslideRunnable);
				_cancelAutoSlide = true;
				_autoslideRunnable = null;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * The property's "contents" attribute names the child collection the grid shows; returns null
	 * when the object or property name is null.
	 */
	private static String getContentName(IXoneObject objItem, String propName) throws Exception {
		String res = null;
		
		if ((objItem != null) && (propName!=null)) {
			res = objItem.FieldPropertyValue(propName, "contents");
		}
		
		return res;
	}
	
	/**
	 * Finds the contents node whose "name" matches the property's content name and splits its
	 * "macros" attribute; for example "A(1);B" gives ["A(1)", "B"]. Any exception leaves the
	 * result null.
	 */
	private static String[] createMacrosArray(IXoneObject objItem, String propName) {
		String[] res = null;
		if ((objItem != null) && (propName!=null)) {
			try {
				String contentName = objItem.FieldPropertyValue(propName, "contents");
				XmlNode nd = objItem.getOwnerCollection().GetNode("contents", "name", contentName);
				if (nd != null) {
					String sMacros = nd.getAttrValue("macros"); 
					if (!TextUtils.isEmpty(sMacros)) res = sMacros.split(";");
				}
			}
			catch(Exception ex)
			{}			
		}
		
		return res;		
	}

	/**
	 * The delay comes from "autoslide-delay"; a missing or unparsable value gives 0, which leaves
	 * auto-slide off.
	 */
	private			void createAutoSlide() {
		try {
			_autoslidelay = NumberUtils.SafeToLong(_objItem.FieldPropertyValue(_propName, "autoslide-delay"), 0L);

			if ((_autoslidelay > 0) && (_autoslideRunnable == null)) {
				_cancelAutoSlide = false;
				_autoSlideDirection = 1;
				
				_autoslideRunnable = new Runnable() {
					@Override
					public			void run() {
						// Bounces at both ends: with 5 rows, selection 4 and direction +1, pos is
						// 5 ≥ 5, so the direction becomes -1 and the left key moves to 3; at 0
						// going back, pos -1 turns it forward again.
						int pos = getSelectedItemPosition() + _autoSlideDirection;
						
						if (pos >= getCount())
							_autoSlideDirection = -1;
						if (pos < 0)
							_autoSlideDirection = 1;
						
						// A simulated D-pad press lets GridView move the selection the same way a
						// hardware key would.
						if (_autoSlideDirection > 0)
							onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
						else
							onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
						
						if (_adapterGallery != null)
							_adapterGallery.notifyDataSetChanged();
							
						if (!_cancelAutoSlide)
							postDelayed(_autoslideRunnable, _autoslidelay * 1000);
					}
				};
				
				postDelayed(_autoslideRunnable, _autoslidelay * 1000);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Callers pass the width resolved from the "width" property as parentWidth, and each column
	 * gets an equal share of it; for example 600 with 3 columns gives 200 per column.
	 */
	@SuppressLint("NewApi")
	private void createGridView(String propname, int parentWidth, int ZoomX) {
		try {
			sProp = propname;
		
			IXoneCollection coll = _objItem.Contents(_contentsName);
			
			setId(R.id.editslidegallery);
			
			setGravity(Gravity.FILL);
			XoneViewLayout xoneViewLayout = new XoneViewLayout();
        	// The layout structure is built from the collection's visible fields; group "1" and
        	// its first child are read from it.
        	xoneViewLayout.createStruc(coll, Utils.MASK_CONTENT_VISIBLE);
        	
        	XoneLayout group = xoneViewLayout.getRootLayout().get("1");
        	XoneLayout item = XoneViewLayout.getFirstChild(group);
        	
        	if (!item.isContainer());
        	
			// The adapter receives the current selection and the "edit-inrow" flag, so rows can be
			// edited in place when that flag is true.
			_adapterGallery = new xoneListAdapter(_handler, _parentEdit, (XoneDataCollection)coll, 
					this, _selectedItem, StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(propname, "edit-inrow"), false), _parentWidth, 
					_parentHeight, _screenWidth, _screenHeight, 100, 100, _maskEdit);
						
			setBackgroundColor(Color.TRANSPARENT);
			
			// Both spacings come from "cell-spacing" (default 2), scaled by the ratio of the
			// screen width to the app's base width and then by ZoomX.
			setHorizontalSpacing(Utils.getZoom(Utils.getRelativeDimension(NumberUtils.SafeToInt(coll.CollPropertyValue("cell-spacing"), 2), 
					xoneApp.getAndroidFrameworkApplication().getBaseWidth(),_screenWidth), ZoomX));
			
			setVerticalSpacing(Utils.getZoom(Utils.getRelativeDimension(NumberUtils.SafeToInt(coll.CollPropertyValue("cell-spacing"), 2), 
					xoneApp.getAndroidFrameworkApplication().getBaseWidth(),_screenWidth), ZoomX));

			setPadding(0, 0, 0, 0);

			setAdapter(_adapterGallery);
			setOnItemClickListener(this);
			setOnItemLongClickListener(this);
			setOnItemSelectedListener(this);
			setNumColumns(_numColumns);
			setColumnWidth(parentWidth / _numColumns);
			
			// Restores a selection chosen earlier by createView or Refresh.
			if (_selectedItem >= 0) {
				setSelection(_selectedItem);
					
				_adapterGallery.notifyDataSetChanged();
			}
			
			// Called after the adapter is set, because the runnable reads getCount and notifies
			// the adapter.
			createAutoSlide();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returning true consumes the long press, so no item click follows it.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
	
	@Override
	public void onClick(View v) {
	}

	/**
	 * Returns false when there is no node of that name, no collection, or no matching object, and
	 * the caller may then open the editor; returns true once the action is dispatched, even when
	 * dispatch throws and an error message is shown.
	 */
	private Boolean ExecuteSelectedItem(int position, Object nID, String nodeName) {
		Boolean res = false;
		
		try {
			XmlNode nd = XoneContentBase.getItemNode(_objItem, _contentsName, nodeName);
						
			if (nd == null) 
				return res;
			
			IXoneCollection coll = _objItem.Contents(_contentsName);
			if (coll == null) return res;
			
			IXoneObject obj = null;
			
			// The row's view tag picks the object: a non-empty String is looked up as an ID, any
			// other non-null tag as a numeric index, and a null tag or empty string falls back to
			// the adapter position minus the offset.
			if ((nID != null) && (!(nID instanceof String) || (!TextUtils.isEmpty((String)nID))))
				obj = (nID instanceof String) ? coll.get((String)nID) : coll.get(NumberUtils.SafeToInt(nID));
			else obj = coll.get(position - _correctPosition);

			if (obj == null) return res;
			
			try
			{
				// The adapter and the field receive the same index, so the highlight and later
				// range logic agree.
				_adapterGallery.setSelectedItem(_selectedItem = position - _correctPosition);
				
				// In range mode the range is updated and published as ##STARTINDEX##/##ENDINDEX##
				// before "onrangechange" runs with both values; otherwise the node itself runs on
				// the object. Both run on new threads, off the UI thread.
				if (StringUtils.ParseBoolValue(coll.CollPropertyValue("range-mode"), false)) {
					doRangeSelectItem(_selectedItem);
					coll.setVariables("##STARTINDEX##", _startRange);
					coll.setVariables("##ENDINDEX##", _endRange);
					new Thread(new EditExecuteCollAction(xoneApp.getAndroidFrameworkApplication(), _parentEdit, 
							coll, _handler, "onrangechange", 
							new Object[] { _startRange, _endRange })).start();
				} else new Thread(new EditViewExecuteNode(xoneApp.getAndroidFrameworkApplication(), _parentEdit, 
					(XoneDataObject) obj, _handler, nodeName)).start();
				
				// "refresh-owner" lists parent fields to refresh after the action.
				String[] srefresh = Utils.getRefreshFields(nd.getAttrValue("refresh-owner"), false);
				if ((srefresh != null) && (srefresh.length > 0)) {
					try
					{
						// A numeric first entry means no owner refresh is needed
						Integer.parseInt(srefresh[0]);
					}
					catch(NumberFormatException nx)
					{
						_parentEdit.Refresh(true, srefresh);	
					}
				}
				
				// The list is refreshed unless the node sets "refresh" to false.
				if (StringUtils.ParseBoolValue(nd.getAttrValue("refresh"), true))
					RefreshListAdapter();
				
				res = true;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				ErrorsJobs.ErrorMessage(_handler, "", ex, _objItem.getOwnerApp());
				res = true;
			}		
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			res = false;
		}
		
		return res;
	}

	@Override
	public void RefreshListAdapter() {
		if (_adapterGallery != null) {
			Message msg = _handler.obtainMessage();
			msg.arg1 = Utils.DATALIST_ADAPTER_NOTIFY_CHANGE;
			
			Bundle bl = new Bundle(); 
			
			bl.putString("prop", _propName);
			msg.setData(bl);
			
			_handler.sendMessage(msg);
			
			_adapterGallery.notifyDataSetChanged();
			
			if(_BackDataThread!=null) {
				// While fewer rows are loaded than the start index and nothing is selected, the
				// last loaded row is shown; for example 20 rows with a start index of 45 selects
				// row 19.
				if ((_BackDataThread.getTheLoadedListItems().size() < _start_index)  && (_selectedItem <= 0) && (_start_index >= 0)){
					setSelection(_BackDataThread.getTheLoadedListItems().size() -1);
				}
			}
		}
	}
	
	/**
	 * Examples from no range (-1,-1): tap 3 gives (3,3); tap 7 gives (3,7); tap 3 again gives
	 * (4,7); tap 1 gives (1,7); tap 5 gives (1,5). Tapping the start of a one-row range such as
	 * (7,7) clears it back to (-1,-1).
	 */
	private void doRangeSelectItem(int position) {
		if (_BackDataThread.getTheLoadedListItems()!=null){
			if (position>= _startRange && _startRange>=0) {
				if (position == _startRange) {
					if (position<_endRange) {
						_startRange=position+1;
					} else {
						_startRange=-1;
						_endRange=-1;
					}
				} else {
					_endRange=position;
				}
			} else {
				_startRange=position;
				if(_endRange<_startRange) _endRange = _startRange;
			}
			
			// Rows inside the range get one color and every other loaded row gets another, so
			// clearing the range recolors all rows.
			for (int i=0; i<_BackDataThread.getTheLoadedListItems().size(); i++) {
				if ((i >= _startRange) && (i <= _endRange))
					_BackDataThread.getTheLoadedListItems().get(i).setColorView("#04B404");
				else
					_BackDataThread.getTheLoadedListItems().get(i).setColorView("#585858");
			}
		}
	}
	
	/**
	 * Tries the "selecteditem" node first; only when that returns false and the edit mask allows
	 * edit or view does the editor open. The editor returns a result to the context, which must be
	 * an EditView; otherwise the cast throws and the method returns false.
	 */
	private boolean	doItemClick(View view, int position) {
		try {	
			Object nID = view.getTag();
			if (!ExecuteSelectedItem(position, nID, "selecteditem"))
			{
				// ALLOW_EDIT or ALLOW_VIEW in the edit mask allows the editor to open; with neither set, a
				// tap on a row that has no "selecteditem" node does nothing.
				if (((_maskEdit & Utils.ALLOW_EDIT) > 0) || ((_maskEdit & Utils.ALLOW_VIEW) > 0)) {
					Intent intent = new Intent(_context, EditView.class);
					
					intent.setAction("android.intent.action.MAIN");
					   
					intent.putExtra("contentName", _contentsName);
					intent.putExtra("parentID", _nActivityID);
					intent.putExtra("saveandquit", true);
					intent.putExtra("maskedit", _maskEdit);
					
					// The editor is told which row to open the same way ExecuteSelectedItem picks
					// it: by ID for a non-empty String tag, by index for any other tag, or by
					// position when there is none.
					if ((nID != null) && (!(nID instanceof String) || (!TextUtils.isEmpty((String)nID))))
					{
						if (nID instanceof String)
							intent.putExtra("ID", (String)nID);
						else
							intent.putExtra("index", (Integer)nID);
					}
					else
						intent.putExtra("index", position - _correctPosition);
					
					((EditView)_context).startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
				}
			}
			else
				RefreshListAdapter();
				
			return true;
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		doItemClick(view, position);
	}

	/**
	 * Sets each macro on the collection before loading: "ID(5)" sets ID to the value "5" after
	 * PrepareSqlString, "ID" sets ID to null, and an empty entry is skipped because it has no
	 * name.
	 */
	private static void EvaluateMacros(IXoneObject objItem, IXoneCollection coll, String[] macros) {
		if ((macros != null) && (macros.length > 0)) {
			try
			{
				for (int n=0; n<macros.length; n++) {
					String sMacro = getMacroName(macros[n]);
					String sValue = getMacroValue(macros[n]);
					
					if ((sMacro != null) && (sValue != null))
						coll.setMacro(sMacro, objItem.PrepareSqlString(sValue));
					else if (sMacro != null)
						coll.setMacro(sMacro, sValue);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Takes the text between the first "(" and the last ")"; "A(5" gives "5" because a missing ")"
	 * reads to the end, and "A()" gives null because nothing lies between the brackets.
	 */
	private static String getMacroValue(String macro) {
		String s = null;
		
		try
		{
			int n = macro.indexOf("(");
			if (n >= 0) {
				int n1 = macro.lastIndexOf(")");
				if (n1 < 0) n1 = macro.length();
				
				if ((n + 1) < n1)
					s = macro.substring(n + 1, n1);
			}
		}
		catch(Exception ex) {};
		
		return s;
	}
	
	/**
	 * Takes the text before the first "(", or the whole entry when there is none; an empty entry
	 * gives null, while "(5)" gives an empty name.
	 */
	private static String getMacroName(String macro) {
		try
		{
			if (TextUtils.isEmpty(macro)) macro = null;
			else {
				int n = macro.indexOf("(");
				if (n < 0) {
				} else {
					if (n >= macro.length()) macro = null;
					else {
						macro = macro.substring(0, n);
					}
				}
			}
		}
		catch(Exception ex) 
		{
			macro = null;
		};
		return macro;
	}
	
	@Override
	public boolean onLongClick(View v) {
		return true;
	}

	/**
	 * Runs the "auto-selecteditem" node for the new selection; the result is ignored, and nothing
	 * runs when the view is null.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (view != null) {
			try
			{
				Object nID = view.getTag();
				ExecuteSelectedItem(position, nID, "auto-selecteditem");
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * When the "disablevisible" formula is true, the grid is hidden and nothing else is refreshed.
	 * Otherwise a pending ##REFRESHRANGE## flag only recolors rows and reselects them, while the
	 * normal path rebuilds the grid and reloads from the first block.
	 */
	public void Refresh(Context context, IXoneAndroidApp app, IXoneObject objItem, PropData prop, 
			boolean bDisableEdit, int parentWidth, int screenWidth, int factor, int ZoomX) {
		sProp = prop.getPropName();
		Boolean bDisableVisible = false;
		
	    try {
			bDisableVisible = FormulaUtils.evalFormula(objItem, objItem .FieldPropertyValue(sProp, "disablevisible"));
			
	    } catch(Exception ex) {
			ex.printStackTrace();
	    }
	    
	    if (bDisableVisible) {
	    	setVisibility(View.GONE);
	    	return;
	    }
	    setVisibility(View.VISIBLE);

		boolean bRefreshRange = false;
		if (_objItem!=null){
			try {
				IXoneCollection coll = _objItem.Contents(_contentsName);
				// The flag is reset to false as soon as it is read, so a later Refresh reloads
				// normally unless the flag is set again; the range indexes are read together with
				// it.
				if (coll.getVariables("##REFRESHRANGE##") != null) {
					bRefreshRange = StringUtils.ParseBoolValue(StringUtils.SafeToString(coll.getVariables("##REFRESHRANGE##")), false);
					coll.setVariables("##REFRESHRANGE##", false);
					_startRange = NumberUtils.SafeToInt(coll.getVariables("##STARTINDEX##"),-1);
					_endRange = NumberUtils.SafeToInt(coll.getVariables("##ENDINDEX##"),-1);
				}
				Object selitem = coll.getVariables("selecteditem");
				if (selitem != null)
				{
					if (selitem instanceof String) {
						try {
							_selectedItem = Integer.valueOf((String)selitem);
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}
					}	
					else
						_selectedItem = NumberUtils.SafeToInt(selitem);

					// A "selecteditem" collection variable, either a numeric string or a number,
					// moves the adapter's highlight; a string that does not parse leaves the
					// previous index.
					_adapterGallery.setSelectedItem(_selectedItem);
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		// Editing is disabled when the caller asks for it or when external input is disabled;
		// otherwise the property's own setting decides.
		if (!bDisableEdit) if (!_externalEnabled) bDisableEdit=true; else bDisableEdit=false;
		_disableEdit = (bDisableEdit?bDisableEdit:ControlsUtils.getDisableEdit(objItem, sProp));
		
		// When factor is not 1, the grid is neither rebuilt nor reloaded; the existing adapter is
		// only notified.
		if (!bDisableVisible && factor == 1) {
			if (bRefreshRange){
				for (int i=0; i<_BackDataThread.getTheLoadedListItems().size();i++){
					if ((i>=_startRange) && (i<=_endRange))
						_BackDataThread.getTheLoadedListItems().get(i).setColorView("#04B404");
					else
						_BackDataThread.getTheLoadedListItems().get(i).setColorView("#585858");
				}
				if(_startRange>=0) setSelection(_startRange);
				RefreshListAdapter();
			} else {
				try {
					nWidth = Utils.getDimensionFromString(context, objItem .FieldPropertyValue(sProp, "width"), app.getBaseWidth(), parentWidth, screenWidth);
					
					createGridView(sProp, nWidth, ZoomX);
					startProgressThread();
				} catch(Exception ex) { ex.printStackTrace(); }
			}
		} else {
			
			if (_adapterGallery != null) 
				_adapterGallery.notifyDataSetChanged();
		}

		// Content styling is applied after every refresh, including the range-only path.
		try {
			XoneCSSContent cssObj = new XoneCSSContent(_objItem, prop);
			XoneCSS.applyFormatToContent(xoneApp.getAndroidFrameworkApplication().getAppName(), 
				xoneApp.getAndroidFrameworkApplication().getExecutionPath(), XoneContentGrid.this, cssObj);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Steps run in order because each needs the one before: the content name selects the
	 * collection, which supplies the block size, start index and selection defaults, while the
	 * macros are evaluated later in startProgressThread before each full load.
	 */
	public void createView(Context context, Handler handler, XoneBaseActivity parentActivity, IXoneObject objItem, PropData prop, 
		Boolean bDisableEdit, int parentWidth, int parentHeight, int screenWidth, int screenHeight, 
		int factor, int ZoomX, int ZoomY) {
		try {
			_correctPosition = 0;

			_handler = handler;
			_parentEdit = parentActivity;
			_context = context;

			_propName = prop.getPropName();
			_objItem = objItem;
			
			_parentWidth = parentWidth;
			_parentHeight = parentHeight;
			
			_screenWidth = screenWidth;
			_screenHeight = screenHeight;

			_contentsName = getContentName(objItem, _propName);
			_macros = createMacrosArray(objItem, _propName);
			
			if (!bDisableEdit) if (!_externalEnabled) bDisableEdit = true; else bDisableEdit = false;
			_disableEdit = (bDisableEdit?bDisableEdit:ControlsUtils.getDisableEdit(objItem, _propName));

			if (_listPropData == null)
				_listPropData = new ArrayList<PropData>();
			else _listPropData.clear();

			IXoneCollection coll = _objItem.Contents(_contentsName);
			
			MAX_RECORD_BLOCK = Utils.getIntegerValue(coll.CollPropertyValue("records-limit"), 20);
			
			try
			{
	    		_start_index=(Integer.parseInt(coll.CollPropertyValue("selected-item-start-index")));	
	    	}
	    	catch( NumberFormatException ee ) {
	    		_start_index = -1 ;
	    	}
			
			
		    // The column count comes from "gallery-columns" with "3" as the fallback.
		    _numColumns = XoneCSS.getIntegerValueFromMultiplesValues(
		    		XoneCSS.getPropertyWithPrefix(_objItem, _propName, "gallery-columns", ""), "3");

			sProp = prop.getPropName();
		    Boolean bDisableVisible = FormulaUtils.evalFormula(objItem, objItem  .FieldPropertyValue(sProp, "disablevisible"));
	    	if (bDisableVisible) setVisibility(View.GONE); else setVisibility(View.VISIBLE);
			setTag(sProp);

			nWidth = Utils.getDimensionFromString(context, objItem .FieldPropertyValue(sProp, "width"), xoneApp.getAndroidFrameworkApplication().getBaseWidth(), _parentWidth, _screenWidth);				
			nHeight = Utils.getDimensionFromString(context, objItem .FieldPropertyValue(sProp, "height"), xoneApp.getAndroidFrameworkApplication().getBaseHeight(), _parentHeight, _screenHeight);
			
			// A negative width or height from the property keeps MATCH_PARENT in that direction; a
			// non-negative one is scaled by the matching zoom.
			int theLayoutWidth = ViewGroup.LayoutParams.MATCH_PARENT;
			
			if (nWidth >= 0)
				theLayoutWidth = Utils.getZoom(nWidth, ZoomX);
			
			int theLayoutHeight = ViewGroup.LayoutParams.MATCH_PARENT;
			
			if (nHeight >= 0)
				theLayoutHeight = Utils.getZoom(nHeight, ZoomY);
			
			setLayoutParams(new ViewGroup.LayoutParams(theLayoutWidth, theLayoutHeight));
			
			// Visible property nodes of the collection; the load task's holder receives this list.
			_listPropData = CollectionViewUtils.getListNodes(coll, Utils.MASK_CONTENT_VISIBLE);			
			
			_selectedItem=-1;
			if (XoneContentBase.getSelectedItemNode(_objItem, _contentsName) != null) {
				if (StringUtils.ParseBoolValue(coll.CollPropertyValue("show-selected-item"), true)) _selectedItem=0;
			}
			
			if (coll!=null) {
				try {
					Object selitem = coll.getVariables("selecteditem");
					if (selitem != null)
					{
						if (selitem instanceof String) {
							try {
								_selectedItem = Integer.valueOf((String)selitem);
							}
							catch(Exception ex) {
								ex.printStackTrace();
							}
						}	
						else
							_selectedItem = NumberUtils.SafeToInt(selitem);
					}
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
			
			// The grid is built and loading started only when the grid is visible and factor is 1;
			// otherwise the view exists with no adapter until a later Refresh.
			if (!bDisableVisible && factor == 1) {
				createGridView(sProp, nWidth, ZoomX);
    			startProgressThread();	
			}
			
			setOnLongClickListener(this);
			
			XoneCSSContent cssObj = new XoneCSSContent(_objItem, prop);
			XoneCSS.applyFormatToContent(xoneApp.getAndroidFrameworkApplication().getAppName(), 
				xoneApp.getAndroidFrameworkApplication().getExecutionPath(), XoneContentGrid.this, cssObj);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			ErrorsJobs.ErrorMessage(_handler, "", ex, _objItem.getOwnerApp());
		}
	}

	@Override
	public String getCellImgBK() {
		return null;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true sends every touch to this view instead of its rows, so rows cannot be
		// tapped while external input is disabled.
		if (!_externalEnabled)
		{
			return true;
		}
		else 	return super.onInterceptTouchEvent(ev);
	}
	
	public void setExternalEnabled(boolean enabled) {
		_externalEnabled = enabled;
	}
	
	@Override
	public boolean getIsListViewRefreshing() {
		return _isListViewRefreshing;
	}
	
	/**
	 * Null until the first load task is created, and afterwards the accumulated rows of the latest
	 * task.
	 */
	@Override
	public CopyOnWriteArrayList<IListItem> getListItems() {
		return (_BackDataThread==null?null:_BackDataThread.getTheLoadedListItems());
	}

	@Override
	public LinearLayout getfooterview() {
		return _footerview;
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

	/**
	 * Ignored, because the loaded rows live in the load task.
	 */
	@Override
	public void setListItems(CopyOnWriteArrayList<IListItem> listItems) {
	}

	@Override
	public void setIsListViewRefreshing(boolean b) {
		_isListViewRefreshing=b;
	}

	@Override
	public void setlastIndexObjectView(int lastIndexObjectView) {
		_lastIndexObjectView=lastIndexObjectView;
	}

	@Override
	public void setrecordsEOF(boolean b) {
		_recordsEOF=b;
	}

	@Override
	public void setisAsyncTaskExecuting(Boolean isAsyncTaskExecuting) {
		_isAsyncTaskExecuting=isAsyncTaskExecuting;
	}

	@Override
	public boolean getisAsyncTaskExecuting() {
		return _isAsyncTaskExecuting;
	}

	/**
	 * State 1 follows the end of a load. While fewer rows are loaded than
	 * "selected-item-start-index" and rows remain, more blocks are fetched and the last loaded row is shown.
	 * Example: with start index 45 and blocks of 20, loads of 20 and 40 rows each trigger another
	 * fetch; at 60 rows, row 45 is selected. An explicit selection above 0 takes priority over the
	 * start index.
	 */
	@Override
	public void RefreshFooter(int state) {
		if (state == 1){
			if ((_BackDataThread.getTheLoadedListItems().size() < _start_index) && !_recordsEOF){
				if((_selectedItem <= 0) && (_start_index >= 0)){
					setSelection(_BackDataThread.getTheLoadedListItems().size() -1);
				}
				getMoreRecords();
			} else {
				RefreshListAdapter();
				if (_selectedItem <= 0){
					if (_start_index >= 0){
						setSelection(_start_index);
					}
				} else {
					setSelection(_selectedItem);	
				}
			}
		}	
	}

	/**
	 * The state value is not used; every call performs a full adapter refresh.
	 */
	@Override
	public void updateFooterState(int nstate) {
		RefreshListAdapter();
	}
	
	/**
	 * The "ID" returned by the child screen is passed to the selected row view; it is ignored when
	 * empty or when no row view is selected.
	 */
	@Override
	public void doResultMapColl(Intent data) {
		String sID = data.getStringExtra("ID");
		
		if ((!TextUtils.isEmpty(sID)) && (_selectedView instanceof XoneContentObjectView)) {
			try {
				((XoneContentObjectView)_selectedView).doResultMapColl(sID);
				RefreshListAdapter();
			}
			catch(Exception ex) {
				ex.printStackTrace();
				ErrorsJobs.ErrorMessage(_handler, "", ex, _objItem.getOwnerApp());
			}
		}
	}

	@Override
	public Activity getParentActivity() {
		// Requires the context to be an activity of that base class.
		return (Activity)((XoneBaseActivity)_context);
	}

	/**
	 * Records the focused row view and tells the activity that this grid and its property are the
	 * current selection.
	 */
	@Override
	public void setIsViewSelected(View viewSelected) {
		_selectedView = viewSelected;
		((XoneBaseActivity)_context).updateLastFoscusView();
		((XoneBaseActivity)_context).setViewSelected(this);
		((XoneBaseActivity)_context).setPropSelected(_propName);
	}

	@Override
	public void setIsViewSelected(View viewSelected, boolean doUpdate) {
		_selectedView = viewSelected;
		if (doUpdate) ((XoneBaseActivity)_context).updateLastFoscusView();
		((XoneBaseActivity)_context).setViewSelected(this);
		((XoneBaseActivity)_context).setPropSelected(_propName);
	}

	/**
	 * The value goes to the selected row view and the list is refreshed; nothing happens when no
	 * row view is selected.
	 */
	@Override
	public void setCurrentViewDataValue(Object[] value, Boolean bForceRefresh) {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				((XoneContentObjectView)_selectedView).setCurrentViewDataValue(value, bForceRefresh);
				RefreshListAdapter();
			}catch(Exception ex) {
				ex.printStackTrace();
				ErrorsJobs.ErrorMessage(_handler, "", ex, _objItem.getOwnerApp());
			}
		}
	}
	
	@Override
	public void setCurrentViewDataValue(String sProp, Object[] value, Boolean bForceRefresh) {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				((XoneContentObjectView)_selectedView).setCurrentViewDataValue(sProp, value, bForceRefresh);
				RefreshListAdapter();
			}catch(Exception ex) {
				ex.printStackTrace();
				ErrorsJobs.ErrorMessage(_handler, "", ex, _objItem.getOwnerApp());
			}
		}
	}
	
	@Override
	public void setCurrentDateTimeValue(String sdate, String stime, Boolean bForceRefresh) {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				((XoneContentObjectView)_selectedView).setCurrentDateTimeValue(sdate, stime, bForceRefresh);
				RefreshListAdapter();
			}catch(Exception ex) {
				ex.printStackTrace();
				ErrorsJobs.ErrorMessage(_handler, "", ex, _objItem.getOwnerApp());
			}
		}
	}

	@Override
	public void RefreshCurrentItem() throws Exception {
		
	}
	
	@Override
	public void RefreshItem(int nPosition) throws Exception {
		
	}

	/**
	 * Null when no row view is selected or when reading its object throws.
	 */
	@Override
	public IXoneObject getSelectedObject() {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				return ((XoneContentObjectView)_selectedView).getDataObject();
			}catch(Exception ex) {
				ex.printStackTrace();
				ErrorsJobs.ErrorMessage(_handler, "", ex, _objItem.getOwnerApp());
			}
		}
		
		return null;
	}

	@Override
	public String getSelectedProperty() {
		if (_selectedView instanceof XoneContentObjectView) {
			try {
				return ((XoneContentObjectView)_selectedView).getPropSelected();
			}catch(Exception ex) {
				ex.printStackTrace();
				ErrorsJobs.ErrorMessage(_handler, "", ex, _objItem.getOwnerApp());
			}
		}
		
		return null;
	}

	@Override
	public View getSelectedView() {
		return _selectedView;
	}
	
	/**
	 * A running task is cancelled and the start is retried every 100 ms on the handler until that
	 * task stops running, so two full loads never overlap. The first task is created with the
	 * initial-load flag and no earlier row list.
	 */
	private void startProgressThread() {
		if (!stopprogressThread(true))
		{
			// Retry once the running load task has finished
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					startProgressThread();
				}
			};
			
			_handler.postDelayed(runnable, 100);
		}
		else 
		{ 
			try {
	        	EvaluateMacros(_objItem, _objItem.Contents(_contentsName), _macros);
				updateFooterState(0);
	        	collCSSHolder = new ListDataHolder(getListViewContext(),_objItem.Contents(_contentsName),getlistPropData(), 2, false); 
	        	_BackDataThread = new LoadDataAsyncTask(this, _objItem.Contents(_contentsName), true, null, MAX_RECORD_BLOCK, collCSSHolder, StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(_propName, "edit-inrow"), false), null);

	        	// On Honeycomb and later, tasks run on the serial executor, one after another,
	        	// matching the pre-Honeycomb default.
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) _BackDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	        	else _BackDataThread.execute(new Boolean[] { true });
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Unlike startProgressThread, it waits for a running task without cancelling it, then starts a
	 * task that receives the previous task's rows so the new block is appended. It needs a
	 * previous task, so startProgressThread must have run first.
	 */
	@Override
	public void getMoreRecords() {
		try {
			if (!stopprogressThread(false))
			{
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						getMoreRecords();
					}
					
				};
				
				_handler.postDelayed(runnable, 100);
			}
			else
	        {
				 _BackDataThread = new LoadDataAsyncTask(this,  _objItem.Contents(_contentsName), false, null, MAX_RECORD_BLOCK, 
					collCSSHolder, StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(_propName, "edit-inrow"), false), _BackDataThread.getTheLoadedListItems());
		        	
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) _BackDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	        	else _BackDataThread.execute(new Boolean[] { true });
	        }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns true when there is no task or the task is not RUNNING; with bCancel a running task
	 * gets cancel(false), which does not interrupt its thread, and false is still returned.
	 */
	public boolean stopprogressThread(boolean bCancel) {
    	boolean bOk=true;
    	
    	if (_BackDataThread!=null) {
			try {
				if (_BackDataThread.getStatus() == AsyncTask.Status.RUNNING) {
					if (bCancel)
						_BackDataThread.cancel(false);
					bOk = false;
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
    	}
    
    return bOk;	
	}
	
	public void StartCallBacks() {
		createAutoSlide();
	}
	
	@Override
	public void scrollListBy(int y) {
		super.scrollListBy(y);
	}
	
	/**
	 * Scrolls over 1000 ms; with height 800 and 100 pixels already scrolled, the previous page
	 * moves -900 and the next page 700.
	 */
	public void scrollToPreviousPage(float alreadyScrolledPixels) {
		smoothScrollBy((int) (-1.0F * (getHeight() + alreadyScrolledPixels)), 1000);
	}

	public void scrollToNextPage(float alreadyScrolledPixels) {
		smoothScrollBy((int) (getHeight() - alreadyScrolledPixels), 1000);
	}
	
	/**
	 * Difference of the last and first visible positions, raised to 1 when they are equal; for
	 * example first 3 and last 8 give 5.
	 */
	public int getVisibleItems() {
		int res = getLastVisiblePosition() - getFirstVisiblePosition();
		if (res == 0) res++;
			
		return res;
	}
	
	@Override
	public boolean	onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public int getXOneWidth() {
		// Width resolved from the "width" property before zoom is applied.
		return nWidth;
	}

	@Override
	public int getXOneHeight() {
		return nHeight;
	}
	
	/**
	 * Auto-slide is removed first, so its runnable cannot touch the adapter after it is disposed;
	 * the load task is cancelled before its reference is dropped. Returns false if any step
	 * throws, leaving the remaining fields set.
	 */
	@Override
	public boolean dispose()
	{
		boolean bRes = false;
		
		try
		{
			RemoveCallBacks();

			if (_adapterGallery != null)
			{
				_adapterGallery.dispose();
				_adapterGallery = null;
			}
			
			_context = null;
			_parentEdit = null;
			_footerview = null;
			_selectedView = null;
			stopprogressThread(true);
			_BackDataThread = null;
			
			if (_listPropData != null)
			{
				_listPropData.clear();
				_listPropData = null;
			}
			
			_handler = null;
			_objItem = null;
			collCSSHolder = null;
			_macros = null;
			sProp = null;
			_contentsName = null;
			_propName = null;
			_filter = null;
			_nActivityID = null;
		
			bRes = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return bRes;
	}
}
