/*
 * Shows a flat, scrollable list of calendar events taken from a map of day to events, starting at
 * a chosen day and limited to a number of days and a number of events. fillDayEvents walks forward
 * day by day from the start, records in _calendars each day that has events and counts them into
 * _nElements. The adapter reports that count and, for each row position, walks _calendars in order
 * to find the event it stands for. Until fillDayEvents runs, the count is zero and the list is
 * empty; the constructor starts the data thread it is given after the adapter is set.
 */
package com.pelvera.android.calendarview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvera.android.utils.UtilsColors;
import com.pelvera.android.utils.WrapReflection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import xone.utils.ObjUtils;

public class DayEventsListView extends ListView {
	/**
	 * Start day for the no-argument fillDayEvents; the constructor stores the caller's Calendar
	 * directly, while fillDayEvents(Calendar) stores a clone.
	 */
	private Calendar _dateFrom;
	/**
	 * Days, in ascending order, that have at least one event within the current window; rebuilt by
	 * every fillDayEvents call and read by the adapter to map positions to events.
	 */
	private List<Calendar> _calendars;
	
	/**
	 * Events grouped by day; lookups use day Calendars with their time set to zero, so a key
	 * matches only when Calendar.equals holds against such a value.
	 */
	private Map<Calendar, List<ListCalendarItemsProperties>> _listItems;
	private DayEventsAdapter _adapter;
	private int _maxEvents;
	/**
	 * Row count reported by the adapter; fillDayEvents caps it at _maxEvents.
	 */
	private int _nElements;
	private int _maxDays;
	
	private XoneCalendarDataThread _datathread;
	
	public class DayEventsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return _nElements;
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}
		
		@SuppressWarnings("unused")
		private ListCalendarItemsProperties getCalendarItem(Map<Calendar, List<ListCalendarItemsProperties>> listItems, Calendar dateFrom, int pos) {
			ListCalendarItemsProperties obj = null;
			
			if ((listItems == null) || (listItems.size() == 0))
				return null;
			
			try {
				int nIndex = 0;
				
				for (int nCol = 0; nCol < _calendars.size(); nCol++) {
					if (!listItems.containsKey(_calendars.get(nCol)))
						continue;
					
					List<ListCalendarItemsProperties> list = listItems.get(_calendars.get(nCol));
					
					if (pos < nIndex + list.size())
						return list.get(pos - nIndex);
					
					nIndex += list.size();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return obj;
		}
		
		private View createView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row view is reused as is; only a null convertView inflates the
				// dayevent layout.
				convertView = ViewGroup.inflate(DayEventsListView.this.getContext(), R.layout.dayevent, null);
			}
			
			LinearLayout linear = (LinearLayout)convertView;
			
			ListCalendarItemsProperties itemdata = getCalendarItem(_listItems, _dateFrom, position);
			
			// If no event matches the position, the view is returned with whatever text and
			// background it held before.
			if (itemdata != null) {
				linear.setTag(itemdata.getID());
				
				TextView txt = (TextView)linear.findViewById(R.id.dayeventtitle);
				txt.setText(DateUtils.formatDateTime(getContext(), itemdata.getDateFrom().getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));
				
				txt = (TextView)linear.findViewById(R.id.dayeventtimefrom);
				txt.setText(itemdata.getTimeFrom());
				
				txt = (TextView)linear.findViewById(R.id.dayeventtimeto);
				txt.setText(itemdata.getTimeTo());
				
				txt = (TextView)linear.findViewById(R.id.dayeventsubject);
				txt.setText(itemdata.getSubject());
				
				txt = (TextView)linear.findViewById(R.id.dayeventplace);
				// The place line falls back to the tooltip and then to empty text, so a recycled
				// row never keeps an earlier row's place.
				if (TextUtils.isEmpty(itemdata.getPlace())) {
					if (TextUtils.isEmpty(itemdata.getTooltip())) {
						txt.setText("");
					}
					else {
						txt.setText(itemdata.getTooltip());
					}
				}
				else {
					txt.setText(itemdata.getPlace());
				}
				
				try {
					if (!TextUtils.isEmpty(itemdata.getColorView())) {
						int[] colors;
						
						// One parsed color fills the row plainly; two or more become a
						// top-to-bottom gradient.
						colors = UtilsColors.getintColors(itemdata.getColorView());
						
						if (colors.length == 1) {
							linear.setBackgroundColor(colors[0]);
						}
						else {
							GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
							
							gd.setCornerRadii(new float[] { 0, 0, 0, 0 , 0, 0, 0, 4 });
							gd.setCornerRadius(0);
							
							gd.setShape(GradientDrawable.RECTANGLE);
							gd.setStroke(0, 0xFFFFFFFF);
							
							linear.setBackgroundDrawable(gd); 
						}
					}
					else {
						// The same default background is used when no color is set and when
						// parsing or applying the color throws.
						linear.setBackgroundColor(Color.parseColor("#F2F5A9"));
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					
					linear.setBackgroundColor(Color.parseColor("#F2F5A9"));
				}
			}
			
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return createView(position, convertView, parent);
		}
	}
	
	public DayEventsAdapter getlistAdapter() {
		return _adapter;
	}

	public void fillDayEvents() {
		fillDayEvents(_listItems, _dateFrom, _maxDays);
	}
	
	public void fillDayEvents(Calendar dateFrom) {
		_dateFrom = (Calendar)dateFrom.clone();
		
		fillDayEvents(_listItems, _dateFrom, _maxDays);
	}
	
	/**
	 * Rebuilds _calendars and _nElements for maxDays days from dateFrom; a null or empty map
	 * returns at once and leaves all earlier state, including _listItems, unchanged. The loop
	 * stops after maxDays days or once the running count reaches _maxEvents, counting a whole day
	 * at a time, so the total is cut back afterwards: with _maxEvents 5 and days holding 3 and 4
	 * events, it stops after the second day at 7 and the adapter shows 5 rows.
	 */
	public void fillDayEvents(Map<Calendar, List<ListCalendarItemsProperties>> listItems, Calendar dateFrom, int maxDays) {
		if ((listItems == null) || (listItems.size() == 0))
			return;
		
		try {
			_listItems = listItems;
			_calendars.clear();
			
			int nday;
			
			Calendar realDateFrom = (Calendar)dateFrom.clone(); 
			
			// The start is moved to midnight so it can equal a day key under Calendar.equals.
			ObjUtils.ZeroCalendarTime(realDateFrom);
			
			_nElements = 0;
			
			for (nday = 0; (_nElements < _maxEvents) && (nday < maxDays); nday++) {
				if (listItems.containsKey(realDateFrom)) {
					// A clone is stored because realDateFrom keeps moving forward in the loop.
					_calendars.add((Calendar)realDateFrom.clone());
					_nElements = _nElements + listItems.get(realDateFrom).size();
				}
				
				realDateFrom.add(Calendar.DAY_OF_YEAR, 1);
				realDateFrom.getTime(); //Force calculate dates
			}
			
			_nElements = Math.min(_nElements, _maxEvents);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public DayEventsListView(Context context, XoneCalendarDataThread datathread, Map<Calendar, List<ListCalendarItemsProperties>> listItems, Calendar dateFrom, int maxDays, int nEvents) {
		super(context);
		
		_datathread = datathread;
		
		_listItems = listItems;
		
		_dateFrom = dateFrom;
		
		_adapter = new DayEventsAdapter();
		
		_maxEvents = nEvents;
		
		_calendars = new ArrayList<Calendar>();
		
		_maxDays = maxDays;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				// setOverscrollFooter is called by reflection with a null footer, and a failure is
				// only logged.
				WrapReflection.invokePublicMethod(this, "setOverscrollFooter", new Object[] { null });
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		setAdapter(_adapter);
		
		// The data thread is started only after setAdapter, and only if one was given.
		if (_datathread != null)
			_datathread.start();
	}
}
