/*
 * Supplies one calendar cell view per day to a grid, for a set number of consecutive days from a
 * start date. getView builds a cell only once the per-day item map is set. createView works out
 * the cell's date from the start date plus the position and checks whether it is the selected day.
 * It takes colours and border width from the CSS object, lets an optional oncelldraw node override
 * them through collection variables, then creates a new cell or refreshes the recycled one. The
 * setters swap the start date, day count, month, selection or items, and the next getView reads
 * the new values.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.properties.PropData;
import com.pelvera.xml.XmlNode;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class  XoneCalendarGridAdapter extends BaseAdapter {
	
	private XoneCSSCalendar _cssItem;
	private IXoneCollection _dataColl;
	/**
	 * Items per day, keyed by Calendar; while this is null getView returns null for every
	 * position.
	 */
	private HashMap<Calendar, List<ListCalendarItemsProperties>> _listItems;
	private HashMap<String, Object> _properties;
	private int _Month;
	private int _TotalDays;
	private int _maxHeight;
	private int _viewMode;
	/**
	 * First day of the grid; position N shows this date plus N days.
	 */
	private Calendar _dateFrom;
	/**
	 * Day drawn as selected; the constructor zeroes its time of day so it can match a zeroed cell
	 * date.
	 */
	private Calendar _selectedDate;
	private Context _context;
	/**
	 * When non-null, drawing each cell runs the collection's oncelldraw action before the colours
	 * are fixed.
	 */
	private XmlNode _oncelldraw;
	
	public XoneCalendarGridAdapter(
			Context context, 
			XoneCSSCalendar cssItem,
			IXoneCollection dataColl,
			HashMap<Calendar, List<ListCalendarItemsProperties>> list, 
			List<PropData> listProp,
			int viewMode,
			int nMonth, 
			Calendar dateFrom,
			Calendar selectedDate,
			int TotalDays, 
			int nMaxHeight,
			XmlNode cellDrawNode,
			HashMap<String, Object> properties) {
		_cssItem = cssItem;
		_listItems = list;
		_oncelldraw = cellDrawNode;
		_context = context;
		_dataColl = dataColl;
		_dateFrom = dateFrom;
		_selectedDate = selectedDate;
		_properties = properties;
		// With hours, minutes, seconds and milliseconds zeroed, compareTo against each zeroed cell
		// date matches on the day alone.
		ObjUtils.ZeroCalendarTime(_selectedDate);
		_Month = nMonth;
		_TotalDays = TotalDays;
		_maxHeight = nMaxHeight;
		_viewMode = viewMode;
	}

	@Override
	public int getCount() {
			// One grid cell per day counted from _dateFrom.
			return _TotalDays;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (_listItems != null) { 
			return createView(position, convertView, parent);
		} else {
			return null;
		}
	}
	//--------------------------------------------------------------------------------------
	private View createView(int position, View convertView, ViewGroup parent) {
        View v = null;

        try {
        	// Positions past the day count get an empty LinearLayout instead of a calendar cell.
        	if (position >= _TotalDays) {
	            v = new LinearLayout(_context);
        	} else {
        		// Row count passed to the cell view: 42 days give 6 weeks, and fewer than 7 days
        		// give 0, which is raised to 1.
        		int nWeeks = _TotalDays / 7;
        		if (nWeeks <= 0) nWeeks = 1;

        		// Day shown in this cell
        		Calendar auxDay = (Calendar) _dateFrom.clone();
        		// Adding to DAY_OF_YEAR rolls across month and year ends, so a start of Dec 30
        		// with position 3 gives Jan 2.
        		auxDay.add(Calendar.DAY_OF_YEAR, position);
        		ObjUtils.ZeroCalendarTime(auxDay);

        		if (position == 0 && auxDay.get(Calendar.MONTH) == this._Month) {
        		}
        		boolean selected = (_selectedDate.compareTo(auxDay) == 0);
	             
	 	         // 0xFF000000 (opaque black) is the value getintColor falls back to for the border
	 	         // colour.
	 	         int _bordercolor = UtilsColors.getintColor(_cssItem.sCellBorderColor, 0xFF000000);
	 	         int Neighbourcolor = _cssItem.nTheOtherMonthsColor;
	 	         String _forecolor = selected ? _cssItem.sForecolorSelected : _cssItem.sCellForecolor;
	 	         String _bgcolor = selected ? _cssItem.sBGcolorSelected : _cssItem.sCellBGcolor;
	 	         int _borderWidth = selected ? _cssItem.nBorderWidthSelected : _cssItem.nBorderWidth; 
	 	         
	 	         // The oncelldraw handler may override the cell colours and border width
	 	         if (_oncelldraw != null) {
	 	        	// The cell's date is passed as the action's argument, and the results are read
	 	        	// back from the collection variables below.
	 	        	_dataColl.ExecuteCollAction("oncelldraw", "", new Object[]{auxDay});
	 	        	// The variable's value is resolved through getStringValueFromMultiplesValues,
	 	        	// with the CSS colour chosen above as its fallback.
	 	        	_bgcolor = XoneCSS.getStringValueFromMultiplesValues(StringUtils.SafeToString(_dataColl.getVariables("cell-bgcolor")), _bgcolor);
	 	        	_forecolor = XoneCSS.getStringValueFromMultiplesValues(StringUtils.SafeToString(_dataColl.getVariables("cell-forecolor")), _forecolor);
	 	        	// A missing or non-numeric variable yields -1, and only a positive width
	 	        	// replaces the CSS width.
	 	        	int nBorderWidth = NumberUtils.SafeToInt(_dataColl.getVariables("cell-border-width"), -1);
	 	        	if (nBorderWidth > 0) {
	 	        		_borderWidth = nBorderWidth;
	 	        	}
	 	         }
	 	         // A recycled view is cast to XoneCalendarCellView and refreshed with the same
	 	         // values a new cell would get.
	 	         if (convertView == null ) {
	 	        	XoneCalendarCellView  oView = new XoneCalendarCellView(_context, _cssItem, _listItems, 
	 	        			auxDay, selected, _viewMode, _Month, _forecolor,_bgcolor, 
	 	        			 _bordercolor, _borderWidth, Neighbourcolor, 
	 	        			 nWeeks, _maxHeight, position == 0, _properties);
	 	        		// The cell fills the space the grid gives it.
	 	        		oView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
	 	        	v = oView;
	 	         } else {
	 	        	 ((XoneCalendarCellView)convertView).Refresh(_context, _cssItem, _listItems, 
	 	        			auxDay, (_selectedDate.compareTo(auxDay) == 0), _viewMode, _Month, _forecolor, 
	 	        			_bgcolor, _bordercolor, _borderWidth, Neighbourcolor, 
	 	        			nWeeks, _maxHeight, position == 0, _properties);
	 	        	v = convertView;
	 	         }
        	}
        } catch (Exception ex) { 
        	ex.printStackTrace();
        	v = new LinearLayout(_context);
        }
         
        return v;
    }
	//-------------------------------------------------------------------------------------
	
	
	public void setSelectedItem(Calendar selectedItem) {
		this._selectedDate = selectedItem;
	}
	public Calendar getSelectedItem() {
		return _selectedDate;
	}
	
	public void setMaxHeight(int _maxHeight) {
		this._maxHeight = _maxHeight;
	}
	public int getMaxHeight() {
		return _maxHeight;
	}
	public void setListItems(HashMap<Calendar, List<ListCalendarItemsProperties>> _listItems) {
		this._listItems = _listItems;
	}
	public HashMap<Calendar, List<ListCalendarItemsProperties>> getListItems() {
		return _listItems;
	}
	public void setCurrentMonth(int _Month) {
		this._Month = _Month;
	}
	public int getCurrentMonth() {
		return _Month;
	}
	/**
	 * getCount reads this value, so it sets how many cells the grid asks for.
	 */
	public void setTotalDays(int _TotalDays) {
		this._TotalDays = _TotalDays;
	}
	public int getTotalDays() {
		return _TotalDays;
	}

	/**
	 * Changing the start date shifts the date of every cell on the next getView.
	 */
	public void setDateFrom(Calendar _dateFrom) {
		this._dateFrom = _dateFrom;
	}

	public Calendar getDateFrom() {
		return _dateFrom;
	}
	public IXoneCollection getDataColl() {
		return _dataColl;
	}
	public void setDataColl(IXoneCollection _dataColl) {
		this._dataColl = _dataColl;
	}
}
