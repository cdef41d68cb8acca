/*
 * Supplies a pager with a fixed 2400 pages, where the middle page (1200) shows the current page
 * date and every other page is offset from it by its distance from the middle. That distance is
 * counted in months, weeks or days according to the view mode. instantiateItem and RefreshItem
 * first look for a page view by its tag in the container, and only build a new grid through
 * XoneCalendarViewFactory when none is found. setCurrentDate moves the anchor date that later
 * pages are computed from; pages already in the container keep the dates they were built with.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.properties.PropData;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class XoneCalendarAdapter extends PagerAdapter{

	/**
	 * Page count. The middle page MAX_MONTH_VIEW/2 = 1200 is the anchor, leaving 1200 steps
	 * backward (to position 0) and 1199 forward (to position 2399).
	 */
	public static final int MAX_MONTH_VIEW = 2400;
	private Context _context;
	private XoneCSSCalendar _cssItem;
	private IXoneCollection _dataColl;
	private IXoneCollection _dataCollEvents;
	private List<PropData> _listProp;
	private Calendar _dateFrom;
	private HashMap<String,Object> _properties;
	private Handler _handler;
	private boolean _isDayEvents;
	private int _orientation;
	private int _parentWidth;
	private int _parentHeight;
	private String _parentPropName;
	private AdapterView.OnItemClickListener _listener;
	/**
	 * Anchor date for the middle page. It starts as the same Calendar object as _dateFrom, and
	 * setCurrentDate replaces it.
	 */
	private Calendar _currentPageDate;
	private int _viewMode;
	/**
	 * Offset from the middle of the page built most recently; each page build overwrites it.
	 */
	private int _realPosition;
	
	
	public XoneCalendarAdapter(Context _context,
			Handler _handler,
			XoneCSSCalendar _cssItem,
			String propname,
			IXoneCollection _dataColl,
			List<PropData> _listProp, 
			int viewMode, 
			Calendar _dateFrom, 
			boolean isDayEvents, 
			int orientation, 
			int parentWidth, 
			int parentHeight, 
			int displayWidth, 
			int displayHeight, 
			int ZoomX, 
			int ZoomY, 
			AdapterView.OnItemClickListener listener, 
			HashMap<String,Object> _properties
			) {
		this._context=_context;
		this._handler = _handler;
		this._cssItem = _cssItem;
		this._dataColl=_dataColl;
		this._listProp = _listProp;
		this._dateFrom=_dateFrom;
		this._viewMode=viewMode;
		this._properties=_properties;
		this._isDayEvents=isDayEvents;
		this._orientation=orientation;
		// A parent size of zero or less falls back to the display size, for width and height
		// alike.
		this._parentWidth=parentWidth<=0?displayWidth:parentWidth;
		this._parentHeight=parentHeight<=0?displayHeight:parentHeight;
		this._parentPropName=propname;
		this._listener=listener;
		this._currentPageDate=_dateFrom;
	}
	
	@Override
	public int getCount() {
		return MAX_MONTH_VIEW;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page's key object is the page view itself, because instantiateItem returns the
		// view.
		return view.equals(object);
	}

	/**
	 * The boolean passed to the factory is true only for the middle page, position 1200.
	 */
	private View getCalendarViewFromDate(int viewmode, Calendar calendardate, int position){
		// The week view gets a week grid, everything else is shown as a month grid
		return (viewmode==XoneContentCalendar.CALENDAR_WEEK_VIEW?
					XoneCalendarViewFactory.createCalendarGridWeekView(this._context, this._handler, this._cssItem, this._parentPropName, this._dataColl, this._listProp, calendardate, this._isDayEvents, this._orientation, this._parentWidth, this._parentHeight, this._listener, position==MAX_MONTH_VIEW/2, this._properties)
					:
					XoneCalendarViewFactory.createCalendarGridMonthView(this._context, this._handler, this._cssItem, this._parentPropName, this._dataColl, this._listProp, calendardate, this._isDayEvents, this._orientation, this._parentWidth, this._parentHeight, this._listener, position==MAX_MONTH_VIEW/2, this._properties)
			);
	}
	
	// Calendar field used to step from one page to the next
	private int getIntervalType(int viewmode){
		// Month view steps by month, week view by week, and day view or any other value by day.
		switch (viewmode) {
			case XoneContentCalendar.CALENDAR_MONTH_VIEW:
				return Calendar.MONTH;
			case XoneContentCalendar.CALENDAR_WEEK_VIEW:
				return Calendar.WEEK_OF_YEAR;
			case XoneContentCalendar.CALENDAR_DAY_VIEW:
			default:
				return Calendar.DAY_OF_YEAR;
		}
		
	}
	
	/**
	 * Lets callers step dates by the same Calendar field that separates adjacent pages.
	 */
	public int getCalendarType(){
		return this.getIntervalType(this._viewMode);
	}
	
	@Override
	public void destroyItem(View container, int position, Object view) {
		if (container!=null){
			((ViewGroup) container).removeView((View) view);
		}
	}

	@Override
	public void finishUpdate(View container) {
		
	}

	@Override
	public Object instantiateItem(View container, int position) {
		
		
		// The position-based tag lets a page view that is already in the container be returned
		// again instead of being added a second time.
		String tag = "##PAGE##"+position;
		View calendarView = container.findViewWithTag(tag);
		
		if (calendarView==null){
			// Cloned so that adding the offset leaves the shared anchor Calendar unchanged.
			Calendar selDate = (Calendar)this._currentPageDate.clone();
			// For example, in month view position 1203 gives offset 3, so the anchor month plus 3,
			// and position 1198 gives the anchor minus 2.
			this._realPosition = position-(MAX_MONTH_VIEW/2);
			selDate.add(this.getIntervalType(this._viewMode), this._realPosition);
			calendarView=getCalendarViewFromDate(this._viewMode, selDate, position);
			
			calendarView.setTag(tag);
			((ViewGroup) container).addView(calendarView);
			
		}
		return calendarView;
		
	}
	
	/**
	 * Same lookup-or-build steps as instantiateItem, so an existing tagged page is returned as it
	 * is and is not rebuilt with the current anchor.
	 */
	public Object RefreshItem(View container, int position) {
		
		
		String tag = "##PAGE##"+position;
		View calendarView = container.findViewWithTag(tag);
		
		if (calendarView==null){
			Calendar selDate = (Calendar)this._currentPageDate.clone();
			this._realPosition = position-(MAX_MONTH_VIEW/2);
			selDate.add(this.getIntervalType(this._viewMode), this._realPosition);
			calendarView=getCalendarViewFromDate(this._viewMode, selDate, position);
			
			calendarView.setTag(tag);
			((ViewGroup) container).addView(calendarView);
			
		}
		return calendarView;
		
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved, and restoreState ignores what it is given.
		return null;
	}

	@Override
	public void startUpdate(View container) {		
		
	}
	
	/**
	 * Stores the caller's Calendar reference without cloning it, and affects only pages built
	 * after this call.
	 */
	public void setCurrentDate(Calendar currentDate){
		this._currentPageDate=currentDate;
	}
}
