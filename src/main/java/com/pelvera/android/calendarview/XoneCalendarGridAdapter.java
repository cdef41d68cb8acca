/*
 * Supplies one cell view per day to a calendar grid, backed by the day map that an
 * XoneCalendarDataThread fills in the background. The constructor starts that thread. Each getView
 * call works out the cell's date from the start date and the position, and asks the collection for
 * cell colors when an oncelldraw node is set. It then builds or refreshes an XoneCalendarCellView
 * with the shared map and the selection state.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.properties.PropData;
import com.pelvera.xml.XmlNode;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XoneCalendarGridAdapter extends BaseAdapter {
	 
	private XoneCalendarDataThread _ThreadItems;
	private HashMap<Calendar, List<ListCalendarItemsProperties>> _listItems;
	private XmlNode _oncelldraw;
	private List<PropData> _listPropData;
	private Context _context;
	private IXoneCollection _dataColl;
	private Calendar _dateFrom;
	private Calendar _selectedDate = null;
	private int _Month;
	private int _TotalDays;
	private int _maxHeight;
	private int _viewMode;
	
	
	/**
	 * threadItems must not have been started yet, since start is called here and a Thread can be
	 * started only once. selectedDate has its time zeroed so compareTo can match the zeroed cell
	 * dates.
	 */
	public XoneCalendarGridAdapter(Context context, XoneCalendarDataThread threadItems, IXoneCollection dataColl, HashMap<Calendar, List<ListCalendarItemsProperties>> list, final List<PropData> listProp, int viewMode, int nMonth, Calendar dateFrom, Calendar selectedDate, int TotalDays, int nMaxHeight, XmlNode cellDrawNode){
		_ThreadItems = threadItems;
		_listItems = list;
		_oncelldraw = cellDrawNode;
		_listPropData = listProp;
		_context = context;
		_dataColl = dataColl;
		_dateFrom = dateFrom;
		_selectedDate = selectedDate;
		ObjUtils.ZeroCalendarTime(_selectedDate);
		
		_Month = nMonth;
		_TotalDays = TotalDays;
		_maxHeight = nMaxHeight;
		_viewMode = viewMode;
		_ThreadItems.start();
	}

	/**
	 * One grid cell per day; positions run from 0 to TotalDays - 1.
	 */
	public int getCount() {
		return _TotalDays;
	}

	/**
	 * The item is the position itself; createView derives the date from it.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View view = null;
		// Without a map, getView returns null.
		if(_listItems != null) {
			view = createView(position, convertView, viewGroup);
		}else {
			Utils.DebugLog("XoneAndroidFramework", "oops " + position);
		}
		return view;
	}

	private View createView(int position, View convertView, ViewGroup viewGroup) {
		Utils.DebugLog("XoneAndroidFramework", "position: " + position);
		try{
			if (position >= _TotalDays)
				return new LinearLayout(_context);
			
			
			// Example: 42 days give 6 rows, and fewer than 7 days still give 1 row.
			int nRows = _TotalDays/7;
			if (nRows <= 0)
				nRows = 1;
			
			// Cloned so the shared start date is not moved; position 0 is _dateFrom itself and
			// position 10 is ten days later.
			Calendar dtCurrent = (Calendar)_dateFrom.clone();
			dtCurrent.add(Calendar.DAY_OF_YEAR, position);	
			ObjUtils.ZeroCalendarTime(dtCurrent);

			String bgRefStart = "#483D8B"; 
			String bgRefEnd   = "#6A5ACD";
			String bgColor = bgRefStart + "," + bgRefEnd;
			
			String foreRef = "#FFFFFF";
			
			if (_oncelldraw!=null){
				// The oncelldraw action receives the cell date, and the colors are then read from
				// the collection variables cell-bgcolor and cell-forecolor, with the default
				// colors above passed as the second argument.
				_dataColl.ExecuteCollAction("oncelldraw", "", new Object[]{dtCurrent});
				String newBgColor = StringUtils.SafeToString(_dataColl.getVariables("cell-bgcolor"));
				newBgColor = XoneCSS.getStringValueFromMultiplesValues(newBgColor, bgRefStart +"," +bgRefEnd);		
				String newFore = StringUtils.SafeToString(_dataColl.getVariables("cell-forecolor"));
				newFore = XoneCSS.getStringValueFromMultiplesValues(newFore, foreRef);		

				bgColor = newBgColor;
				foreRef = newFore;
			}

			
	        // A recycled view is assumed to be an XoneCalendarCellView and is refreshed in place;
	        // the selected flag is true when the selected date equals the cell date.
	        if (convertView == null) {
				XoneCalendarCellView view = new XoneCalendarCellView(_context, _listItems,  dtCurrent, _selectedDate.compareTo(dtCurrent) == 0,  _viewMode, _Month, foreRef, bgColor, nRows, _maxHeight, XoneCalendarView.MAX_ROW_UNITHEIGHT);
				@SuppressWarnings("unused")
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
				convertView = view;	 
	        } else {
	            ((XoneCalendarCellView) convertView).Refresh(_context,_listItems,  dtCurrent, _selectedDate.compareTo(dtCurrent) == 0, _viewMode, _Month, foreRef, bgColor, nRows, _maxHeight, XoneCalendarView.MAX_ROW_UNITHEIGHT);
	        }
			return convertView;                                	
		}catch (Exception e){
			e.printStackTrace();
			return new LinearLayout(_context);
		}
	}

	/**
	 * Stored as given, without zeroing the time, so a date with a time of day matches no cell.
	 */
	public void setSelectedItem(Calendar selectedDate) {
		this._selectedDate = selectedDate;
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
	
	/**
	 * Replacing the map does not redirect the running thread, which keeps filling the map it was
	 * built with.
	 */
	public void setListItems(HashMap<Calendar, List<ListCalendarItemsProperties>> _listItems) {
		this._listItems = _listItems;
	}
	
	public HashMap<Calendar, List<ListCalendarItemsProperties>> getListItems() {	
		return _listItems;
	}
	
	/**
	 * Only swaps the reference; the new thread is not started here.
	 */
	public void setThreadItems(XoneCalendarDataThread _ThreadItems) {
		this._ThreadItems = _ThreadItems;
	}

	public XoneCalendarDataThread getThreadItems() {
		return _ThreadItems;
	}	
}
