/*
 * Shows a collection as a month-style grid inside a vertical ScrollView, with one column per
 * visible collection property and one row per loaded item. createView or Refresh read sizes, flags
 * and the start date from the owning object. createGridProp then builds the header row and a
 * footer and starts a LoadDataAsyncTask over the collection. When updateFooterState gets state 1,
 * the footer is removed and createDataContent adds a cell for each item and property, or
 * refreshDataContent rewrites only the rows named in the collection's refresh-index variable.
 * Unlocked cells are buttons tagged "row,property", and a click runs the collection's
 * onpropselected node on a serial background task.
 */
package com.pelvera.android.xonegridpropcontent;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.GridLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSSContent;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.android.utilsv2.MacroUtils;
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
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.XoneRuntimeUtils;
import com.pelvera.xml.XmlNode;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Implements ICollectionListView, so it is handed to LoadDataAsyncTask as the receiving view. Only
 * the item list, prop list, EOF flag, footer view and footer state are backed by fields here. The
 * other interface methods return fixed values or do nothing.
 */
public class XoneGridPropContentView extends FrameLayout implements IDisposable, IXoneView, View.OnClickListener, ICollectionListView {
	private IXoneAndroidApp _app;
	private GridLayout _gridContent;
	private ScrollView _scrollView;
	
	/**
	 * The loading task started most recently; startProgressThread and getMoreRecords replace it.
	 */
	private LoadDataAsyncTask _BackDataThread;
	private LinearLayout _footerview;
	private Calendar _startDate;
	private IEditBaseContent _parentEdit;
	private IXoneCollection _dataColl;
	private List<PropData> _listPropData;
	private IXoneObject _objItem;
	private String _contentsName;
	private String _propName;
	/**
	 * Both parent sizes are set from _maxHeight/_maxWidth and serve as the parent size when each
	 * header and cell resolves its own width and height.
	 */
	private int _parentHeight;
	private int _parentWidth;
	/**
	 * Items shown as grid rows; a row index is also the position written into each cell tag.
	 */
	private CopyOnWriteArrayList<IListItem> _listItems;
	private Handler _handler;
	private Context _context;
	/**
	 * Set to 48 in createView only when the collection exists, and passed as the block size to
	 * every LoadDataAsyncTask.
	 */
	private int MAX_RECORD_BLOCK;
	private boolean _recordEOF;	
	/**
	 * Bitmap lists keyed by integer; cleanBitmapData recycles every bitmap in them and then
	 * empties the map.
	 */
	private ConcurrentHashMap<Integer, CopyOnWriteArrayList<Bitmap>> _bitmapList;
	private XoneCSSContent _cssItem;
	private int _maxWidth;
	private int _maxHeight;
	private boolean _isCreated;
	private int _screenWidth;
	private int _screenHeight;
	private int _ZoomX;
	private int _ZoomY;
	/**
	 * Column count of the GridLayout, also used as the footer's column span.
	 */
	private int _Columns;
	/**
	 * From the collection's show-holiday attribute, default true; when false, isHoliday returns
	 * false for every day.
	 */
	private boolean _showHoliday;
	/**
	 * Number of days in the month of _startDate; day-index columns above it get no header and no
	 * cells.
	 */
	private int _monthDays;
	/**
	 * Default cell colours: weekday ones when the property gives none, weekend ones for Saturday
	 * and Sunday columns.
	 */
	private static final String WEEKDAYS_FORECOLOR = "#000000";
	private static final String WEEKDAYS_BGCOLOR = "#FFFFFF";
	private static final String WEEKDAYS_BORDER_COLOR = "#000000";
	private static final String HOLIDAY_BORDER_COLOR = "#0B0B61";
	private static final String HOLIDAY_BGCOLOR = "#BDBDBD";
	private static final String HOLIDAY_FORECOLOR = "#0B0B61";
	/**
	 * Attribute read for a data cell's border colour.
	 */
	private static final String PROP_ATTR_BORDER_COLOR = "border-color";
	private static final String PROP_ATTR_HOLIDAY_FORECOLOR = "holiday-forecolor";
	private static final String PROP_ATTR_HOLIDAY_BORDER_COLOR = "holiday-border-color";
	private static final String PROP_ATTR_HOLIDAY_BGCOLOR = "holiday-bgcolor";
	/**
	 * Last clicked cell, kept so its selected look can be cleared on the next click or when the
	 * grid is rebuilt.
	 */
	private View _lastTouchButton;
	/**
	 * From the collection's editmask: 255 when empty; a non-numeric value leaves the earlier mask
	 * untouched.
	 */
	private int _CollMask;
	private String _startDateName;
	/**
	 * Created once on the first load and reused by every later LoadDataAsyncTask.
	 */
	private ListDataHolder collCSSHolder;

	public XoneGridPropContentView(Context context) {
		super(context);
		initValues(context);
	}

	public XoneGridPropContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initValues(context);
	}

	public XoneGridPropContentView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initValues(context);
	}		
	
	private boolean misLayoutVersion;
	
	/**
	 * Shared by the three constructors; it only stores the context and the bitmap map, and
	 * everything else waits for createView. Background colour 0 makes the frame transparent.
	 */
	private void initValues(Context context) {
		_context = context;
		_isCreated = false;
		_bitmapList = new ConcurrentHashMap<Integer, CopyOnWriteArrayList<Bitmap>>();		
		this.setBackgroundColor(0);
	}

	public void createView(Context context, IXoneAndroidApp app, IEditBaseContent parent
			, IXoneObject objItem, PropData prop
			, Boolean bStart, Boolean bEnd
			, Boolean bLast, Boolean bDisableEdit
			, IXoneCSSBaseObject cssItem
			, int parentWidth, int parentHeight
			, int screenWidth, int screenHeight
			, int factor, int ZoomX, int ZoomY) {
		// Any exception during setup is printed and swallowed, so the view can be left partly
		// configured.
		try
		{
			_scrollView = new ScrollView(context);
			addView(_scrollView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			misLayoutVersion = false;
			_app = app;
			
			// A content CSS item passed in is kept; otherwise one is built from the object and
			// property. Once set, a later argument of another type leaves the earlier item in
			// place.
			if(cssItem instanceof XoneCSSContent) 
				_cssItem = (XoneCSSContent)cssItem;
			if(_cssItem == null)
				_cssItem = new XoneCSSContent(objItem, prop);
			
			_propName = prop.getPropName();
			_objItem = objItem;
			_screenWidth = screenWidth;
			_screenHeight = screenHeight;
			_ZoomX = ZoomX;
			_ZoomY = ZoomY;
			// Width and height come from the property's width and height attributes, resolved
			// against base size, parent and screen. A result of zero or less falls back to the
			// screen size; for example, -1 with a 1080 px screen gives 1080.
			_maxWidth = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(_propName, "width")
	    			, app.getBaseWidth(), parentWidth, screenWidth);

			_maxHeight = Utils.getDimensionFromString(context, objItem.FieldPropertyValue(_propName, "height")
	    			, app.getBaseHeight(), parentHeight, screenHeight);
			
			if(_maxWidth<=0) 
				_maxWidth = screenWidth;
			
			if(_maxHeight<=0) 
				_maxHeight = screenHeight;			
			
			// These become the parent size for every header and cell dimension computed later.
			_parentWidth = _maxWidth;
			_parentHeight = _maxHeight;
			_handler = parent.getUIHandler();
			_parentEdit = parent;

			// The collection shown is the one named by the property's contents attribute.
			_contentsName = getContentName(objItem, _propName);			

			// Both lists are reused and emptied, so a repeated createView starts with no items.
			if (_listItems == null) {
				_listItems = new CopyOnWriteArrayList<IListItem>();
			}
			else
			{
				_listItems.clear();
			}
			
			if (_listPropData == null)
			{
				_listPropData = new ArrayList<PropData>();
			} else {
				_listPropData.clear();
			}

			// When the object has no such collection, nothing below runs and the view stays empty.
			_dataColl = _objItem.Contents(_contentsName);
			
			if (_dataColl != null)
			{
				_showHoliday = StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("show-holiday"), true);
				String sTemp = _dataColl.CollPropertyValue("editmask");
				// NumberFormatException from a non-numeric editmask is swallowed, so parsing goes
				// on with the other attributes.
				try {
					
					if (StringUtils.IsEmptyString(sTemp))
					{
						_CollMask = 255;
					}
					else
						_CollMask = Integer.valueOf(sTemp);

					
				}catch(NumberFormatException e) {};
				
				// No-data and loading flags default to true and are stored together with their
				// texts.
				_shownodata = StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("show-no-data"), true);
				_shownodatatext = _dataColl.CollPropertyValue("no-data-text");

				_showloading = StringUtils.ParseBoolValue(_dataColl.CollPropertyValue("show-loading"), true);
				_showloadingtext = _dataColl.CollPropertyValue("loading-text");
				
				// Replaces the emptied list with the properties that pass
				// Utils.MASK_CONTENT_VISIBLE; their order is the column order of headers and
				// cells.
				_listPropData = CollectionViewUtils.getListNodes(_dataColl, Utils.MASK_CONTENT_VISIBLE);

				sTemp = StringUtils.SafeToString(_dataColl.CollPropertyValue("show-selected-item"), null);

				XmlNode nodeItem = XoneContentBase.getSelectedItemNode(_objItem, _contentsName);
				
				
				// A selected index is kept only when the collection has a selected-item node and
				// show-selected-item is not false; otherwise it is -1.
				if(nodeItem!=null && StringUtils.ParseBoolValue(sTemp, true ))
				{
					_selectedItem = NumberUtils.SafeToInt(_dataColl.CollPropertyValue("selected-item-start-index"), 0);
				}
				else
					_selectedItem = -1;

				sTemp = _dataColl.CollPropertyValue("ensure-visible-selected-item");
				_ensureVisible = StringUtils.ParseBoolValue(sTemp, true);
				
				// Macro list evaluated against the collection before each load in
				// startProgressThread.
				_macros = MacroUtils.createMacrosArray(objItem, _propName);
				
				MAX_RECORD_BLOCK = 48;
				
		    	// disablevisible is a formula; if evaluating it throws, the flag stays false and
		    	// the view is built and shown.
		    	Boolean bDisableVisible = false;
				try {
					bDisableVisible = FormulaUtils.evalFormula(objItem,
					        		objItem.FieldPropertyValue(_propName, "disablevisible"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Bitmaps are dropped before either hiding or rebuilding.
				cleanBitmapData();
				if (bDisableVisible)
				{
					setVisibility(View.GONE);
				} 
				else
				{
					createGridProp(context, _objItem, _propName);									
					setVisibility(View.VISIBLE);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void Refresh(Context context, IXoneAndroidApp app
	        , IEditBaseContent parent, IXoneObject objItem
	        , PropData prop, Boolean bDisableEdit
	        , IXoneCSSBaseObject cssItem
	        , int parentWidth, int parentHeight
	        , int screenWidth, int screenHeight, int factor
	        , List<FrameBitmapData> bitmaps, int ZoomX, int ZoomY) {
		try {

			// Sizes are recomputed exactly as in createView, so a rotation or new parent size
			// takes effect on the next rebuild.
			_screenWidth = screenWidth;
			_screenHeight = screenHeight;
			_ZoomX = ZoomX;
			_ZoomY = ZoomY;
			_maxWidth = Utils.getDimensionFromString(context,
			        objItem.FieldPropertyValue(_propName, "width"),
			        app.getBaseWidth(), parentWidth, screenWidth);

			_maxHeight = Utils.getDimensionFromString(context,
			        objItem.FieldPropertyValue(_propName, "height"),
			        app.getBaseHeight(), parentHeight, screenHeight);

			if (_maxWidth <= 0)
				_maxWidth = screenWidth;

			if (_maxHeight <= 0)
				_maxHeight = screenHeight;

			_parentWidth = _maxWidth;
			_parentHeight = _maxHeight;
			_handler = parent.getUIHandler();
			_parentEdit = parent;
			_macros = MacroUtils.createMacrosArray(objItem, _propName);
			_contentsName = getContentName(objItem, _propName);

			// Reads _dataColl, so createView must have run first with an existing collection. A
			// non-empty refresh-index lists the row positions to redraw and keeps the current
			// items. An empty one clears the items for a full reload.
			_refreshIndex = StringUtils.SafeToString(_dataColl
			        .getVariables("refresh-index"), "");

			if (_listItems == null) {
				_listItems = new CopyOnWriteArrayList<IListItem>();
			} else {
				if (TextUtils.isEmpty(_refreshIndex))
					_listItems.clear();
			}
			
	    	Boolean bDisableVisible = false;
			try {
				bDisableVisible = FormulaUtils.evalFormula(objItem,
				        		objItem.FieldPropertyValue(_propName, "disablevisible"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A hidden view drops its bitmaps. A visible one builds the grid the first time and
			// afterwards goes through refreshGridProp.
			if (bDisableVisible)
			{
				cleanBitmapData();
				setVisibility(View.GONE);
			}

			else
			{
			    if (!_isCreated) {
				    createGridProp(context, _objItem, _propName);
			    } else {
				    refreshGridProp(context, _objItem, _propName);
			    }	
				setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String _refreshIndex;

	/**
	 * Resolves the first date of the grid with its time zeroed. month-viewmode (1-based) or
	 * year-viewmode pick the first of a month: month-viewmode 3 with no year gives the first of
	 * March of the current year. Otherwise the value of the property marked start-date is used, or
	 * today when that value is not a Calendar. With no such property, the first of the current
	 * month is used. If an exception occurs, the date reached so far is returned.
	 */
	private Calendar getStartDate() {
		Calendar date = Calendar.getInstance();

		try {
			int nMonth = NumberUtils.SafeToInt(_objItem.FieldPropertyValue(_propName, "month-viewmode"), -1);
			int nYear = NumberUtils.SafeToInt(_objItem.FieldPropertyValue(_propName, "year-viewmode"), -1);
			
			// A year-viewmode of 0 enters this branch but keeps the current year, since only
			// values above 0 are set.
			if (nMonth>0 || nYear >=0)
			{
				date.set(Calendar.DAY_OF_MONTH, 1);
				
				if(nMonth>0) 
					date.set(Calendar.MONTH, nMonth-1);

				if(nYear>0) 
					date.set(Calendar.YEAR, nYear);
				
				ObjUtils.ZeroCalendarTime(date);
			}
			else
			{
				String sTemp = XoneRuntimeUtils.getPropFromObjectAttrValue(_objItem, _listPropData, "start-date", "true");
				
				if (!TextUtils.isEmpty(sTemp))
				{
					date = Calendar.getInstance();
					Object oVal = _objItem.get(sTemp);
					
					// Cloned because isHoliday and addDayIndexHeader later set DAY_OF_MONTH on
					// _startDate, which would otherwise change the object's own value.
					if(oVal instanceof Calendar)
						date = (Calendar)((Calendar)oVal).clone();
					
					ObjUtils.ZeroCalendarTime(date);
				}
				else
				{
					date.set(Calendar.DAY_OF_MONTH, 1);
					
					if(nMonth>0) 
						date.set(Calendar.MONTH, nMonth-1);
	
					if(nYear>0) 
						date.set(Calendar.YEAR, nYear);
					
					ObjUtils.ZeroCalendarTime(date);				
				}
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return date;
	}

	/**
	 * Rebuilds the whole grid: new GridLayout, header row, footer, then a fresh load. In
	 * HORIZONTAL orientation the GridLayout fills rows left to right and wraps after _Columns
	 * children, so each item's cells form one row under the headers.
	 */
	private void createGridProp(Context context, IXoneObject objItem, String propName) {
		try {

			// Removes the previous grid so headers and cells are not doubled.
			_scrollView.removeAllViews();
			_gridContent = new GridLayout(context);
			_gridContent.setBackgroundColor(Color.WHITE);
			_gridContent.setOrientation(GridLayout.HORIZONTAL);

			_scrollView.addView(_gridContent, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			_startDate = getStartDate();
			_monthDays = _startDate.getActualMaximum(Calendar.DAY_OF_MONTH);
			// Example: 33 visible properties, of which 2 are plain and 31 are day columns. For a
			// 30-day month this gives 33 - (31 - 30) = 32 columns, matching the headers because
			// day 31 gets none.
			_Columns = _listPropData.size() - (31 - _monthDays);
			_gridContent.setColumnCount(_Columns);
			addHeaderView(_startDate);

			// The footer spans all columns and stays after the headers until state 1 removes it.
			addFooterView();

			// autocreatefill defaults to true. When it is false, no load starts, the footer is
			// hidden and only the header row shows.
			if (StringUtils.ParseBoolValue(
					_dataColl.CollPropertyValue("autocreatefill"), true))
				startProgressThread();
			else {
				getfooterview().setVisibility(View.GONE);
				Log.d("XoneUI", "autocreatefill=false");
			}
			
			// The previously selected button belongs to the discarded grid, so its state is
			// cleared and the reference dropped.
			if (_lastTouchButton != null)
				_lastTouchButton.setSelected(false);
			
			_lastTouchButton = null;
			_isCreated = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when both calendars fall in the same month of the same year; day and time are ignored.
	 */
	private boolean checkCalendars(Calendar dt1, Calendar dt2)
	{
		int nMonth, nNewMonth;
		int nYear, nNewYear;
		
		nMonth = dt1.get(Calendar.MONTH);
		nYear = dt1.get(Calendar.YEAR);

		nNewMonth = dt2.get(Calendar.MONTH);
		nNewYear = dt2.get(Calendar.YEAR);
		
		
		return (nMonth == nNewMonth && nYear == nNewYear);
	}
	
	/**
	 * Redraws cells in place only when the start month is unchanged and a refresh-index is
	 * pending. A month change or a full refresh rebuilds the grid, because column count and
	 * weekend colouring depend on the month.
	 */
	private void refreshGridProp(Context context, IXoneObject objItem, String propName) {
		try {
			boolean bRefresh = false;

			{
				Calendar tmpCalendar = getStartDate();
				
				bRefresh = checkCalendars(tmpCalendar, _startDate);
				
				
				if (bRefresh && !TextUtils.isEmpty(_refreshIndex)) {
					startProgressThread();					
				} else {
					createGridProp(context, objItem, propName);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets a top-to-bottom gradient of bgcolors with a stroke of the given width and colour and
	 * corner radius radio. The drawable replaces any plain background colour set earlier on the
	 * view.
	 */
	private void addViewBorder(TextView text, int[] bgcolors
			, int forecolor, int width, int alpha, float radio) {
		GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, bgcolors);
		
		
		shape.setGradientType(GradientDrawable.RECTANGLE);
		shape.setCornerRadius(radio);
		shape.setStroke(width, forecolor);
		text.setBackgroundDrawable(shape);
	}

	/**
	 * Joins the pieces with CRLF and colours each one with the colour at the same index, so colors
	 * needs at least as many entries as data. For {"05", day name} the spans cover 0-2 and 4
	 * onward; the separator itself is uncoloured. A bad colour stops the loop, but the pieces
	 * already added are returned.
	 */
	private Spannable formatSpannable(String[] data, String[] colors)
	{
		int startPoint = 0, endPoint = 0; 
		
		SpannableStringBuilder bld = new SpannableStringBuilder();
        
		try
		{
			for(int i=0; i<data.length;i++)
			{
				
				if (bld.length() > 0)
				{
					bld.append("\r\n");
					startPoint = bld.length() ;
				}
				
				bld.append(data[i]);
				endPoint = bld.length();
				bld.setSpan(new ForegroundColorSpan(Color.parseColor(colors[i])), startPoint, endPoint,
			        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return bld;
	}
	
	/**
	 * Header for a column without a day-index: the property title with the collection's header
	 * colours, defaulting to grey, dark red and black. The leading CRLF, two lines by default and
	 * bottom gravity put the title on the last line.
	 */
	private void addNormalHeader(Context context, IXoneCollection dataColl, String propName)
	{
		try{
			String bgColor = StringUtils.SafeToString(dataColl.FieldPropertyValue(propName, "header-bgcolor"), "#A4A4A4");
			String foreColor = StringUtils.SafeToString(dataColl.FieldPropertyValue(propName, "header-forecolor"), "#8A0808");
			String borderColor = StringUtils.SafeToString(dataColl.FieldPropertyValue(propName, "header-border-color"), "#000000");
			
			int nWidth = Utils.getDimensionFromString(getContext(), dataColl.FieldPropertyValue(propName, "width"),
					_app.getBaseWidth(), _parentWidth, _screenWidth);
			
			// A negative resolved size becomes WRAP_CONTENT, so the header sizes to its text.
			if (nWidth < 0)
				nWidth = GridLayout.LayoutParams.WRAP_CONTENT;
			
			int nHeight = Utils.getDimensionFromString(getContext(), dataColl.FieldPropertyValue(propName, "height"),
					_app.getBaseHeight(), _parentHeight, _screenHeight);

			if (nHeight < 0)
				nHeight = GridLayout.LayoutParams.WRAP_CONTENT;
			
			TextView header = new TextView(context);
			
			header.setBackgroundColor(Color.parseColor(bgColor));
			header.setTextColor(Color.parseColor(foreColor));
			header.setText("\r\n" + StringUtils.SafeToString(dataColl.PropertyTitle(propName), ""));
			header.setLines(NumberUtils.SafeToInt(dataColl.FieldPropertyValue(propName, "header-lines"), 2));
			header.setClickable(false);
			header.setFocusableInTouchMode(false);
			header.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			
			addViewBorder(header, UtilsColors.getintColors(bgColor), Color.parseColor(borderColor)
					, Utils.convertFromDIPtoPixel(context, 1), 1, 0);
			
			GridLayout.LayoutParams ly = new GridLayout.LayoutParams();
			ly.width = nWidth;
			ly.height = nHeight;
			ly.setGravity(Gravity.TOP | Gravity.LEFT);
	        _gridContent.addView(header, ly);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Header for a day column: a two-digit day number and/or the shortest weekday name, depending
	 * on show-day-numer and show-weekday (both default true). With neither, the property title is
	 * shown.
	 */
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private void addDayIndexHeader(Context context, IXoneCollection dataColl, String propName, Calendar startDate, int nDayIndex, boolean isHoliday)
	{
		try{
			String bgColor = StringUtils.SafeToString(dataColl.FieldPropertyValue(propName, "header-bgcolor"), "#A4A4A4");
			String foreColor = StringUtils.SafeToString(dataColl.FieldPropertyValue(propName, "header-forecolor"), "#8A0808");
			String borderColor = StringUtils.SafeToString(dataColl.FieldPropertyValue(propName, "header-border-color"), "#000000");
			
			int nWidth = Utils.getDimensionFromString(getContext(), dataColl.FieldPropertyValue(propName, "width"),
					_app.getBaseWidth(), _parentWidth, _screenWidth);
			
			if (nWidth < 0)
				nWidth = GridLayout.LayoutParams.WRAP_CONTENT;
			
			int nHeight = Utils.getDimensionFromString(getContext(), dataColl.FieldPropertyValue(propName, "height"),
					_app.getBaseHeight(), _parentHeight, _screenHeight);

			if (nHeight < 0)
				nHeight = GridLayout.LayoutParams.WRAP_CONTENT;
			
			TextView header = new TextView(context);
			
			header.setBackgroundColor(Color.parseColor(bgColor));
			header.setTextColor(Color.parseColor(foreColor));
			
			header.setLines(NumberUtils.SafeToInt(dataColl.FieldPropertyValue(propName, "header-lines"), 2));

			String dayNumber = String.format("%02d", nDayIndex);
			// Changes the day of the calendar passed in, which is _startDate, so its day ends up
			// as the last header's day. getTime makes the calendar recompute its fields before
			// DAY_OF_WEEK is read.
			startDate.set(Calendar.DAY_OF_MONTH, nDayIndex);
			startDate.getTime();
			String dayName = DateUtils.getDayOfWeekString(startDate.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_SHORTEST);

			boolean showDayNumber = StringUtils.ParseBoolValue(dataColl.FieldPropertyValue(propName, "show-day-numer"), true);
			boolean showWeekDay = StringUtils.ParseBoolValue(dataColl.FieldPropertyValue(propName, "show-weekday"), true);

			if (showDayNumber && showWeekDay)
			{
				String text[] = {dayNumber, dayName};
				// On weekend columns only the weekday name takes HOLIDAY_FORECOLOR; the day number
				// keeps the header colour.
				String color[] = {foreColor, isHoliday?HOLIDAY_FORECOLOR:foreColor};
				header.setText(formatSpannable(text, color));
			}
			else if (showDayNumber)
				header.setText(String.valueOf(dayNumber));
			else if (showWeekDay) 
			{
				String text[] = {dayName};
				String color[] = {isHoliday?HOLIDAY_FORECOLOR:foreColor};
				header.setText(formatSpannable(text, color));
			}
			else
				header.setText(dataColl.PropertyTitle(propName));
			
			header.setClickable(false);
			header.setFocusableInTouchMode(false);
			header.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			
			addViewBorder(header, UtilsColors.getintColors(bgColor), Color.parseColor(borderColor)
					, Utils.convertFromDIPtoPixel(context, 1), 1, 0);
			
			GridLayout.LayoutParams ly = new GridLayout.LayoutParams();
			ly.width = nWidth;
			ly.height = nHeight;
			ly.setGravity(Gravity.TOP | Gravity.LEFT);
	        _gridContent.addView(header, ly);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Adds one header per visible property in column order. Properties with a day-index beyond the
	 * month's days get none, which matches the reduced _Columns.
	 */
	private void addHeaderView(Calendar startDate) {
		try{

			int nDayIndex;
			
			for(int i=0; i<_listPropData.size();i++)
			{
				
				PropData prop = _listPropData.get(i);
				String propName = prop.getPropName();
				nDayIndex = NumberUtils.SafeToInt(_dataColl.FieldPropertyValue(propName, "day-index"), -1);
				
				if (nDayIndex < 0)
				{
					addNormalHeader(_context, _dataColl, propName);
				}
				else if (nDayIndex <= _monthDays)
				{
					addDayIndexHeader(_context, _dataColl, propName, startDate, nDayIndex, isHoliday(_showHoliday, _startDate, nDayIndex));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	

	/**
	 * Builds the state list for an editable cell. Entries are matched in order, so the first,
	 * not-selected entry wins for any unselected button, and the light blue shape with blue stroke
	 * shows once the button is selected, as onClick does. Returns false when building fails.
	 */
	public boolean createButtonStates(Context context, Button button, int[] bgcolors
			, int forecolor, int width, int alpha, float radio) throws Exception{
		boolean result = true;
		
		try{
	    	StateListDrawable drawables = new StateListDrawable();
			GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, bgcolors);

			shape.setGradientType(GradientDrawable.RECTANGLE);
			shape.setCornerRadius(radio);
			shape.setStroke(width, forecolor);

			drawables.addState(new int[]{- android.R.attr.state_selected}, shape);
	    	
	    	GradientDrawable shapePressed = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, UtilsColors.getintColors("#A9A9F5"));

			shapePressed.setGradientType(GradientDrawable.RECTANGLE);
			shapePressed.setCornerRadius(radio);
			shapePressed.setStroke(width, Color.BLUE);

			drawables.addState(new int[]{android.R.attr.state_pressed}, shapePressed);
			drawables.addState(new int[]{android.R.attr.state_selected}, shapePressed);
			drawables.addState(new int[]{android.R.attr.state_focused}, shapePressed);
	    	
	    	button.setBackgroundDrawable(drawables);
		}
		catch (Exception ex) {
			ex.printStackTrace();		
			result = false;
		}
		
		
		return result;
	}
	
	/**
	 * Adds one data cell for an item and property. Weekend cells default to the holiday colours,
	 * and a fully transparent "#00000000" background or text colour is replaced by them too.
	 * Locked properties become plain bordered TextViews. Others become buttons whose clicks come
	 * to onClick.
	 */
	private void addGridCell(Context context, IXoneObject objItem, String propName, int position, int nDayIndex, boolean isHoliday)
	{
		try{
			String bgColor;
			String foreColor;
			String borderColor;
			
			if (isHoliday)
			{
				bgColor = StringUtils.SafeToString(objItem.FieldPropertyValue(propName, "bgcolor"), HOLIDAY_BGCOLOR);
				if("#00000000".equals(bgColor))
					bgColor = HOLIDAY_BGCOLOR;

				foreColor = StringUtils.SafeToString(objItem.FieldPropertyValue(propName, "forecolor"), HOLIDAY_FORECOLOR);
				if("#00000000".equals(foreColor))
					foreColor = HOLIDAY_FORECOLOR;
				
				borderColor = StringUtils.SafeToString(objItem.FieldPropertyValue(propName, PROP_ATTR_BORDER_COLOR), HOLIDAY_BORDER_COLOR);

			}
			else
			{
				bgColor = StringUtils.SafeToString(objItem.FieldPropertyValue(propName, "bgcolor"), WEEKDAYS_BGCOLOR);
				foreColor = StringUtils.SafeToString(objItem.FieldPropertyValue(propName, "forecolor"), WEEKDAYS_FORECOLOR);
				borderColor = StringUtils.SafeToString(objItem.FieldPropertyValue(propName, PROP_ATTR_BORDER_COLOR), WEEKDAYS_BORDER_COLOR);
			}
			
			int nWidth = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(propName, "width"),
					_app.getBaseWidth(), _parentWidth, _screenWidth);
			
			if (nWidth < 0)
				nWidth = GridLayout.LayoutParams.WRAP_CONTENT;
			
			int nHeight = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(propName, "height"),
					_app.getBaseHeight(), _parentHeight, _screenHeight);

			if (nHeight < 0)
				nHeight = GridLayout.LayoutParams.WRAP_CONTENT;

			View field;

			Boolean isLocked = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(propName, "locked"), false);
			
			if (isLocked)
			{
				field = new TextView(context);
			
				field.setClickable(false);
				field.setFocusableInTouchMode(false);
				addViewBorder((TextView)field, UtilsColors.getintColors(bgColor), Color.parseColor(borderColor),
						Utils.convertFromDIPtoPixel(context, 1), 1, 4f);

			}
			else
			{
				field = new Button(context);
		    	field.setClickable(true);
		    	field.setFocusableInTouchMode(false);
		    	field.setFocusable(false);
		    	((Button)field).setPadding(0, 0, 0, 0);
                ((Button)field).setCompoundDrawables(null, null, null, null);
				field.setEnabled(true);
		    	((Button)field).setOnClickListener(this);
                createButtonStates(context, ((Button)field), UtilsColors.getintColors(bgColor), Color.parseColor(borderColor),
                				Utils.convertFromDIPtoPixel(context, 1), 1, 4f);
			}
				
	    	// The tag "position,propName", for example "2,day05", is how refreshGridCell finds
	    	// this cell and how onClick recovers the row and property.
	    	field.setTag(String.valueOf(position) + "," + propName);
			
	    	((TextView)field).setTextColor(Color.parseColor(foreColor));

			String sType = objItem.FieldPropertyValue(propName, "type");
			
			// The type attribute chooses how the value is formatted, and formatPropertyValue also
			// sets gravity and padding.
			formatPropertyValue(context, (TextView)field, objItem.get(propName), sType, StringUtils.ParseBoolValue(objItem.FieldPropertyValue(
                propName, "autoformat"), true));
            
            
            ((TextView)field).setLines(NumberUtils.SafeToInt(objItem.FieldPropertyValue(propName, "lines"), 1));
            
            // Runs after formatting so that day columns are always centred, overriding the gravity
            // formatPropertyValue chose.
            if (nDayIndex >= 0)
            	((TextView)field).setGravity(Gravity.CENTER);
	  
	        GridLayout.LayoutParams ly = new GridLayout.LayoutParams();
	        ly.width = nWidth;
	        ly.height = nHeight;
	        ly.setGravity(Gravity.TOP | Gravity.LEFT);

			_gridContent.addView(field, ly);

		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Updates an existing cell in place: only text colour and value change. Background, border,
	 * lines and layout stay as addGridCell set them. A tag with no matching view is skipped.
	 */
	private void refreshGridCell(Context context, IXoneObject objItem, String propName, int position, int nDayIndex, boolean isHoliday)
	{
		try{
			String foreColor;
			
			if (isHoliday)
			{
				
				foreColor = StringUtils.SafeToString(objItem.FieldPropertyValue(propName, "forecolor"), HOLIDAY_FORECOLOR);
				if("#00000000".equals(foreColor))
					foreColor = HOLIDAY_FORECOLOR;
				
			}
			else
			{
				foreColor = StringUtils.SafeToString(objItem.FieldPropertyValue(propName, "forecolor"), WEEKDAYS_FORECOLOR);
			}
			
			int nWidth = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(propName, "width"),
					_app.getBaseWidth(), _parentWidth, _screenWidth);
			
			int nHeight = Utils.getDimensionFromString(getContext(), objItem.FieldPropertyValue(propName, "height"),
					_app.getBaseHeight(), _parentHeight, _screenHeight);

			View field = _gridContent.findViewWithTag(String.valueOf(position) + "," + propName);

			if (field != null)
			{
		    	((TextView)field).setTextColor(Color.parseColor(foreColor));			
				
				formatPropertyValue(context, (TextView)field, objItem.get(propName), objItem.FieldPropertyValue(propName, "type"), StringUtils.ParseBoolValue(objItem.FieldPropertyValue(
	                    propName, "autoformat"), true));

			}

		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inflates the footer and makes it span columns 0 to _Columns - 1. Since it is added right
	 * after the headers, it takes the row below them.
	 */
	private void addFooterView() {
		_footerview = (LinearLayout) View.inflate(_context,R.layout.footerlayout, null);

		_footerview.setClickable(false);
		_footerview.setFocusableInTouchMode(false);

		GridLayout.LayoutParams ly = new GridLayout.LayoutParams();
		ly.columnSpec = GridLayout.spec(0, _Columns, GridLayout.TOP);

		_gridContent.addView(_footerview, ly);
	}
	
	/**
	 * Adds cells for every loaded item, row by row. A null item adds no cells, so the next item's
	 * cells take its place in the grid while their tags keep their own index. Clears _refreshIndex
	 * first, so a later footer state 1 rebuilds rather than refreshes.
	 */
	private void createDataContent(Context context) throws Exception{

		int nDayIndex;			
		_refreshIndex = "";
		
		for (int i = 0, nItems = _listItems.size(); i < nItems; i++) 
		{
			IListItem item = _listItems.get(i);
			if (item != null) 
			{
				for(int j=0; j<_listPropData.size();j++)
				{
					String propName = _listPropData.get(j).getPropName();
					nDayIndex = -1;
					
					try {
						nDayIndex = NumberUtils.SafeToInt(_dataColl.FieldPropertyValue(propName, "day-index"), -1);
					} catch (Exception e) 
					{
						e.printStackTrace();
					}

					// Example: in a 30-day month, a day-index 31 column gets no cell, just as it
					// got no header, so rows stay aligned with the headers.
					if (nDayIndex < 0 || (nDayIndex>0 && nDayIndex <= _monthDays) )
						addGridCell(context, (IXoneObject)item, propName, i, nDayIndex
								, isHoliday(_showHoliday, _startDate, nDayIndex));
				}
			}
		}
	}
	
	/**
	 * Redraws only rows whose index appears in _refreshIndex, or all rows when it is empty, and
	 * clears it afterwards.
	 */
	private void refreshDataContent(Context context) {
		try {
			boolean bCreateItem = true;
			
			// Wrapping the list in commas makes the search match whole numbers. "1,12" becomes
			// ",1,12,", and row 2 searches for ",2,", which is absent; a search for "2" alone
			// would have matched "12".
			String refreshIndex = "," + _refreshIndex + ","; 
			StringBuilder bld = new StringBuilder();

			for (int i = 0, nItems = _listItems.size(); i < nItems; i++) 
			{
				if (!TextUtils.isEmpty(_refreshIndex))
				{
					bld.setLength(0);
					bld.append(',');
					bld.append(i);
					bld.append(',');
					
					if (refreshIndex.indexOf(bld.toString())>=0)
						bCreateItem = true;
					else
						bCreateItem = false;
				}
				
				if (bCreateItem)
				{
					IListItem item = _listItems.get(i);
					if (item != null) 
					{
						for(int j=0; j<_listPropData.size();j++)
						{
							String propName = _listPropData.get(j).getPropName();
							
							int nDayIndex = -1;
							try {
							    nDayIndex = NumberUtils.SafeToInt(_dataColl.FieldPropertyValue(propName, "day-index"), -1);
	                        } catch (Exception e) {
	                    	    e.printStackTrace();
	                        }
	
							if (nDayIndex < 0 || (nDayIndex>0 && nDayIndex <= _monthDays) )
								refreshGridCell(context, (IXoneObject)item, propName, i, nDayIndex
										, isHoliday(_showHoliday, _startDate, nDayIndex));
						}
					}
				}
			} 
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		_refreshIndex = "";
	}
	
	/**
	 * A day is a holiday when it is a Saturday or Sunday in the month of startDate. Negative days
	 * and a false showHoliday give false. The calendar's day is changed as a side effect.
	 */
	private boolean isHoliday(boolean showHoliday, Calendar startDate, int nDay)
	{
		boolean isHoliday = false;
		int dayOfWeek;
		
		if (nDay < 0)
			isHoliday = false;
		else if (showHoliday)
		{
			startDate.set(Calendar.DAY_OF_MONTH, nDay);
			dayOfWeek = startDate.get(Calendar.DAY_OF_WEEK);
			isHoliday = (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY);
		}
		
		return isHoliday; 
	}
	/**
	 * Returns null when the object or property name is null.
	 */
	private String getContentName(IXoneObject objItem, String sPropName) throws Exception {
		return ((objItem != null && sPropName != null) ? objItem.FieldPropertyValue(
				sPropName, "contents") : null);
	}	
	
	/**
	 * Static and synchronized, so it locks on the class. It recycles each bitmap not yet recycled
	 * and then empties the list; an exception on one bitmap is printed and the loop goes on.
	 */
	private static synchronized void cleanBitmapList(CopyOnWriteArrayList<Bitmap> bitmaps)
	{
		if(bitmaps != null)
		{
			for(Bitmap bitmap : bitmaps)
			{
				try
				{
					if (!bitmap.isRecycled())
						bitmap.recycle();
					else
						Utils.DebugLog("XoneAndroidFramework", "cleanBitmapList(): Ups, el bitmap ya estaba reciclado.");
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			bitmaps.clear();
		}
	}
	/**
	 * Locks both this view and the map while every list is cleaned and the map emptied.
	 */
	private synchronized void cleanBitmapData()
	{
		if(_bitmapList != null)
		{
			synchronized(_bitmapList)
			{
				Set<Integer> keys = _bitmapList.keySet();
				for(Integer key : keys)
				{
					cleanBitmapList(_bitmapList.get(key));
				}
				_bitmapList.clear();
			}
		}
	}
	
	private String[] _macros;
	private boolean _ensureVisible;
	/**
	 * Start index of the selected item from selected-item-start-index, or -1 when selection is not
	 * shown.
	 */
	private int _selectedItem;
	private boolean _shownodata;
	private String _shownodatatext;
	private boolean _showloading;
	private String _showloadingtext;
	@SuppressLint("NewApi")
	public void startProgressThread() {
		// A running previous task gets one 100 ms pause on the calling thread. It is then
		// cancelled with cancel(false), which lets doInBackground finish but skips its
		// onPostExecute.
		if(_BackDataThread != null)
		{
			if(_BackDataThread.getStatus() == AsyncTask.Status.RUNNING)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			_BackDataThread.cancel(false);
		}
		
		try
		{
			MacroUtils.EvaluateMacros(_objItem, _objItem.Contents(_contentsName), _macros);
			// State 0 changes nothing here; only state 1 acts in updateFooterState.
			updateFooterState(0);
        	
        	if (collCSSHolder == null)
				collCSSHolder = new ListDataHolder(getListViewContext(), _objItem.Contents(_contentsName), getlistPropData(), 2, false);
        	
        	// The collection's refresh-index variable is reset as soon as it is taken.
        	// _refreshIndex keeps the value until the content refresh uses it, and a later Refresh
        	// then sees an empty index.
        	if (!TextUtils.isEmpty(_refreshIndex))
        		_dataColl.setVariables("refresh-index", "");

        	_BackDataThread = new LoadDataAsyncTask(this, _app
    				, _objItem.Contents(_contentsName), true, _refreshIndex, MAX_RECORD_BLOCK, collCSSHolder
					, StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(_propName, "edit-inrow"), false));

        	// From Honeycomb on, the thread-pool executor lets this load run alongside other
        	// AsyncTasks instead of queuing behind them.
        	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	{
        		_BackDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{});
        	}
        	else
            	_BackDataThread.execute(new Boolean[]{true});
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
	}

	@SuppressLint("NewApi")
	@Override
	public void getMoreRecords() {
		try
		{
			_BackDataThread = new LoadDataAsyncTask(this, _app
    				, _objItem.Contents(_contentsName), false, null
    				, MAX_RECORD_BLOCK, collCSSHolder
					, StringUtils.ParseBoolValue(_objItem.FieldPropertyValue(_propName, "edit-inrow"), false));
        	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	{
        		_BackDataThread.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Boolean[]{});
        	}
        	else
            	_BackDataThread.execute(new Boolean[]{true});

		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean getIsListViewRefreshing() {
		return false;
	}

	@Override
	public CopyOnWriteArrayList<IListItem> getListItems() {
		return _listItems;
	}

	@Override
	public LinearLayout getfooterview() {
		return _footerview;
	}

	@Override
	public boolean getrecordsEOF() {
		return _recordEOF;
	}

	@Override
	public int getlastIndexObjectView() {
		return 0;
	}

	@Override
	public Context getListViewContext() {
		return null;
	}

	@Override
	public String getFilter() {
		return null;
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
		
	}

	@Override
	public void setlastIndexObjectView(int lastIndexObjectView) {
		
	}

	@Override
	public void setrecordsEOF(boolean b) {
		_recordEOF = b;
	}

	@Override
	public void setisAsyncTaskExecuting(Boolean isAsyncTaskExecuting) {
		
	}

	@Override
	public boolean getisAsyncTaskExecuting() {
		return false;
	}

	@Override
	public void RefreshListAdapter() {
		
	}

	@Override
	public void RefreshFooter(int state) {
		updateFooterState(state);
	}

	/**
	 * Only state 1 acts: the footer is removed, then either the rows in _refreshIndex are redrawn
	 * or all cells are created. Since it changes views, it has to run on the UI thread.
	 */
	@Override
	public void updateFooterState(int nstate) {
		
	    if (nstate == 1) {
			_gridContent.removeView(_footerview);
			
			if (!TextUtils.isEmpty(_refreshIndex)) {
				refreshDataContent(_context);
			} else {
				try {
					createDataContent(_context);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    }
		
	}

	@Override
	public void doResultMapColl(Intent data) {
		
	}

	@Override
	public Activity getParentActivity() {
		return null;
	}

	@Override
	public void setIsViewSelected(View viewSelected) {
		
	}

	@Override
	public void setIsViewSelected(View viewSelected, boolean doUpdate) {
		
	}

	@Override
	public void setCurrentViewDataValue(Object[] value, Boolean bForceRefresh) {
		
	}

	@Override
	public void setCurrentViewDataValue(String sProp, Object[] value,
			Boolean bForceRefresh) {
		
	}

	@Override
	public void setCurrentDateTimeValue(String sdate, String stime,
			Boolean bForceRefresh) {
		
	}

	@Override
	public void RefreshCurrentItem() throws Exception {
		
	}

	@Override
	public void RefreshItem(int nPosition) throws Exception {
		
	}

	@Override
	public IXoneObject getSelectedObject() {
		return null;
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

	private long mLastClickTime;
	
	@Override
	public void onClick(View v) {
		
		if (v == null || v.getTag() == null)
			return;
		
		try
		{
			// Selection is reported to the activity before the time check, so even an ignored
			// repeat click updates the selected view and property.
			_parentEdit.getXoneActivity().setViewSelected(this);
			_parentEdit.getXoneActivity().setPropSelected(_propName);
			
			// Ignore clicks repeated within one second
			if (SystemClock.elapsedRealtime() - mLastClickTime < 1000)
				return;

			if (_lastTouchButton != null)
				_lastTouchButton.setSelected(false);
	
			if (v instanceof Button)
				((Button) v).setSelected(true);
	
			_lastTouchButton = v;
			mLastClickTime = SystemClock.elapsedRealtime();
			
			// The tag splits into row and property: "4,day12" leads to
			// ExecuteSelectedProp("day12", 4, null).
			String[] data = ((String) v.getTag()).split(",");
			
			ExecuteSelectedProp(data[1], NumberUtils.SafeToInt(data[0]), null);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the collection's onpropselected node for one object, passing the property name. The
	 * object is chosen by position when nID is null or empty, by key when it is a String, and
	 * otherwise by the Integer index. It returns false when there is no node, collection or
	 * object, or on an outer exception. True only means the task was started.
	 */
	@SuppressLint("NewApi")
	private Boolean ExecuteSelectedProp(String propName, int position, Object nID) 
	{
				
		try 
		{
			XmlNode nd = XoneContentBase.getItemNode(_objItem, _contentsName, "onpropselected");

			if (nd == null)
				return false;

			IXoneCollection coll = _objItem.Contents(_contentsName);

			if (coll == null)
				return false;
			
			IXoneObject obj;
			if (nID == null || (nID instanceof String && TextUtils.isEmpty((String)nID)))
			{
				obj = coll.get(position);
			}
			else
			{
				if (nID instanceof String)
					obj = coll.get((String)nID);
				else
				{
					obj = coll.get(((Integer)nID).intValue()); 
				}
			}
			
			if(obj == null)
			{
				return false;
			}
			else
			{
				try 
				{
					ExecuteNodeAsyncTask theTask = new ExecuteNodeAsyncTask(_app, _parentEdit.getXoneActivity(), obj,
							_handler, "onpropselected", new Object[]{propName});
		        	// The serial executor runs selection tasks one after another, in click order.
		        	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        	{
		        		theTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[]{});
		        	}
		        	else
		        		theTask.execute(new Boolean[]{true});
		        	
					// The owner is refreshed only when refresh-owner lists field names. A list
					// starting with a number parses and skips the refresh.
					String[] srefresh = Utils.getRefreshFields(nd.getAttrValue("refresh-owner"), false);
					if(srefresh != null && srefresh.length>0)
					{
		            	try
		            	{
		            		Integer.parseInt(srefresh[0]);
		            	}
		            	catch(NumberFormatException e)
		            	{
				    		_parentEdit.getXoneActivity().Refresh(true, srefresh);
		            	}
					}
					
				} catch (Exception e) {
					// Errors while starting the task or refreshing are reported through ErrorsJobs
					// instead of returning false.
					ErrorsJobs.ErrorMessage(_handler, "", e, _objItem.getOwnerApp());
				}
			}
			
		} catch (Exception e) {
				return false;
		}
		
		return true;

	}	
	
	@Override
	public void createView(Context context, IXoneAndroidApp app,
						   IEditBaseContent parent, IXoneObject objItem, XoneDataLayout prop,
						   Boolean bStart, Boolean bEnd, Boolean bLast,
						   Boolean bDisableEdit, IXoneCSSBaseObject cssItem, int parentWidth,
						   int parentHeight, int screenWidth, int screenHeight,
						   int factor, List<FrameBitmapData> bitmaps, int ZoomX, int ZoomY) {
		
	}

	@Override
	public void Refresh(Context context, IXoneAndroidApp app,
						IEditBaseContent parent, IXoneObject objItem,
						XoneDataLayout prop, Boolean bDisableEdit,
						IXoneCSSBaseObject cssItem, int parentWidth, int parentHeight,
						int screenWidth, int screenHeight, int factor,
						List<FrameBitmapData> bitmaps, int ZoomX, int ZoomY) {
		
	}

	@Override
	public boolean isCreated() {
		return false;
	}

	@Override
	public void setExternalEnabled(boolean enabled) {
		
	}

	@Override
	public IXoneCSSBaseObject getCSSItem() {
		return null;
	}

	@Override
	public Object getObjectId() {
		return null;
	}

	@Override
	public void setObjectId(Object id) {
		
	}

	@Override
	public boolean dispose() {
		return false;
	}

    /**
     * sType must be non-null. THTML renders HTML. NC shows "X" unless the value is "0" or null.
     * "N" plus digits formats with exactly that many decimals, for example N2 turns 1234.5 into
     * "1,234.50" in an English locale. Other types show plain text.
     */
    private void formatPropertyValue(Context context
                                    , TextView field
                                    , Object Source, String sType, boolean autoFormat)
    {
        if (sType.equals("THTML")) {
            field.setText(Html.fromHtml(StringUtils.SafeToString(Source)));

            field.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    
            field.setPadding(Utils.convertFromDIPtoPixel(
                    context, 4), 0, 0, 0);
        } else if (sType.equals("NC")) {
            field.setText(StringUtils.SafeToString(Source, "0").equals("0") ? ""
                    : "X");
            
            field.setGravity(Gravity.CENTER);

        } else if (sType.startsWith("N")) {
            if (!"N".equals(sType)) {
                try {
                    String sDecimal = sType.substring(1);
                    Integer nDecimal = Integer.valueOf(sDecimal);

                    DecimalFormat frt = (DecimalFormat) NumberFormat
                            .getInstance();
                    frt.setMinimumFractionDigits(nDecimal);
                    frt.setMaximumFractionDigits(nDecimal);
                    // Grouping separators follow autoFormat. A value NumberFormat cannot format,
                    // or a suffix that is not a number, falls back to the raw text.
                    frt.setGroupingUsed(autoFormat);
                    field.setText(frt.format(Source));
                } catch (Exception e) {
                    field.setText(StringUtils.SafeToString(Source, ""));
                }
            } else
                field.setText(StringUtils.SafeToString(Source, "0"));
            
            // Numbers are right-aligned with 4 dp of right padding, while text and HTML are
            // left-aligned with 4 dp of left padding.
            field.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            field.setPadding(0, 0, Utils.convertFromDIPtoPixel(
                    context, 4), 0);
        } else {
            field.setText(StringUtils.SafeToString(Source, ""));
            
            field.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            field.setPadding(Utils.convertFromDIPtoPixel(
                    context, 4), 0, 0, 0);
        }
    }
}
