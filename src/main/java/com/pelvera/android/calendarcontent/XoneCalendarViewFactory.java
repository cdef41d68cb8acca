/*
 * Builds the month and week calendar grids: each factory method widens the requested date to whole
 * weeks, stacks a fixed header over a GridView inside nested LinearLayouts, restricts the data
 * collection to the shown range, and hands loading to a XOneCalendarDataAsyncTask that fills the
 * item map shared with the grid adapter. Loading tasks are tracked in one static map keyed by
 * collection name plus month or week number, so building a view for a key already in use cancels
 * the task it replaces. Options come from the properties map through getSafeListValue, which falls
 * back to per-option defaults.
 */
package com.pelvera.android.calendarcontent;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.properties.PropData;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class XoneCalendarViewFactory {
	
	/**
	 * Shared by both factory methods; holds the latest task per key, so an entry is replaced
	 * rather than removed when a new view is built.
	 */
	public static final HashMap<String, XOneCalendarDataAsyncTask> asyncTasksList = new HashMap<String, XOneCalendarDataAsyncTask>();
	/**
	 * The new task is stored before the old one is looked at, so the map always points at the task
	 * just launched even if cancelling the old one throws.
	 */
	public static void cancelPreviousAsyncTaskIfRunningAndLaunchNew(String sIdentifier, XOneCalendarDataAsyncTask theNewTask, boolean runInParallel) {
		XOneCalendarDataAsyncTask theOldTask = asyncTasksList.get(sIdentifier);
		asyncTasksList.put(sIdentifier, theNewTask);
		if(theOldTask != null) {
			try {
				// Only a task in RUNNING state is cancelled (with interrupt); a pending or
				// finished one is left as it is.
				if(theOldTask.getStatus() == AsyncTask.Status.RUNNING)
					theOldTask.cancel(true);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		// The serial executor runs tasks one after another and the thread pool runs them side by
		// side; both factory methods pass false, so their loads queue up.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			if (runInParallel)
				theNewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				theNewTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else {
			theNewTask.execute();
		}		
	}
	
	/**
	 * Returns an empty-looking layout with no grid when no "datefrom" property is found or the
	 * collection could not be obtained; otherwise the grid is attached before its data arrives and
	 * the async task fills it later.
	 */
	public static View createCalendarGridMonthView(final Context context, final Handler handler,
												   final XoneCSSCalendar cssItem,
			                                       final String parentPropName, 
			                                       final IXoneCollection dataCollOrg,
			                                       final List<PropData> listProp,
			                                       final Calendar dateFrom,
			                                       final boolean isDayEvents,
			                                       final int orientation,
			                                       final int parentWidth,
			                                       final int parentHeight,
			                                       final AdapterView.OnItemClickListener listener,
			                                       final boolean isFirstView,
			                                       final HashMap<String, Object> properties) {
		
		final int ViewMode = XoneContentCalendar.CALENDAR_MONTH_VIEW;
		
		// Works on a clone so the caller's dateFrom is untouched; it is still needed later for the
		// visual month and the macro value.
		Calendar dateRealFrom = (Calendar)dateFrom.clone();
		dateRealFrom.set(Calendar.DATE, 1);
		dateRealFrom.set(Calendar.HOUR_OF_DAY, 0);
		dateRealFrom.set(Calendar.MINUTE, 0);
		dateRealFrom.set(Calendar.SECOND, 0);
		// Calendar.set only marks fields; reading the time forces the calendar to recompute them
		// before the next get or add.
		dateRealFrom.getTimeInMillis();
		
	    GregorianCalendar dateTo = (GregorianCalendar)GregorianCalendar.getInstance();
	    dateTo.setTime(dateRealFrom.getTime());

	    // The last day of the shown month, e.g. 31 for March.
	    dateTo.set(Calendar.DAY_OF_MONTH, dateRealFrom.getActualMaximum(Calendar.DAY_OF_MONTH));
	    dateTo.getTimeInMillis();
	    
	    // Calculamos hasta que día de la semana tendremos que añadir al día final
	    int nMaxDayOfWeek = dateTo.getActualMaximum(Calendar.DAY_OF_WEEK);
	    // Steps forward to the highest DAY_OF_WEEK value, then adds firstDayOfWeek - 1, so with a
	    // Monday start (2) it lands on Sunday and with a Sunday start (1) it stays on Saturday.
	    // For March 2023 with a Monday start, Friday 31 goes to Saturday 1 April, then Sunday 2
	    // April.
	    while (dateTo.get(Calendar.DAY_OF_WEEK) < nMaxDayOfWeek) {
	        dateTo.add(Calendar.DATE, 1);
	    }
	    dateTo.getTimeInMillis();
	    dateTo.add(Calendar.DAY_OF_YEAR, dateTo.getFirstDayOfWeek() - 1);
	    dateTo.getTimeInMillis();
	    
	    // Ahora nos ocupamos del día inicial
	    // Calculamos hacia que día de la semana tendremos que ir para encontrar la fecha inicial
        int firstweekDay = dateRealFrom.getFirstDayOfWeek();
        // Walks back to the locale's first weekday; for March 2023 with a Monday start, Wednesday
        // 1 March becomes Monday 27 February.
        while (dateRealFrom.get(Calendar.DAY_OF_WEEK) != firstweekDay) {
            dateRealFrom.add(Calendar.DATE, -1);
        }
        dateRealFrom.getTimeInMillis();
		
		LinearLayout linear = new LinearLayout(context);
		linear.setBackgroundColor(Color.TRANSPARENT);
		// Portrait stacks the calendar vertically; landscape lays children side by side, which
		// matches the half-width grid used for day events below.
		if (orientation ==  Configuration.ORIENTATION_PORTRAIT) {
			linear.setOrientation(LinearLayout.VERTICAL);
		} else {
			linear.setOrientation(LinearLayout.HORIZONTAL);
		}
		
		LinearLayout linearcalendar = new LinearLayout(context);
		linearcalendar.setBackgroundColor(Color.TRANSPARENT);
		linearcalendar.setOrientation(LinearLayout.VERTICAL);
		
		// Only the header gets this column count; the grid itself is fixed at seven columns.
		int columnDays = NumberUtils.SafeToInt(getSafeListValue(properties, "month-days", "7"));
		
		int viewMask = NumberUtils.SafeToInt(getSafeListValue(properties, "month-show-header-mask", "1"));
		XoneCalendarGridFixHeader fixheader = 
				new XoneCalendarGridFixHeader(context, ViewMode, dateRealFrom, viewMask, cssItem, columnDays);
		linearcalendar.addView(fixheader);
		
		GridView calendarView = new GridView(context);
		calendarView.setBackgroundColor(Color.TRANSPARENT);
		calendarView.setOnItemClickListener(listener);
		calendarView.setNumColumns(7);
		calendarView.setTag("##GRIDVIEW##");
		
		// 86400000 ms = one day
		int TotalDays = (int) ((dateTo.getTimeInMillis() - dateRealFrom.getTimeInMillis()) / 86400000L) + 1;
		
		// Rounds up to a whole number of weeks, e.g. 34 days becomes 35.
		int nDiv = TotalDays / 7;
		if (nDiv * 7 < TotalDays)
			TotalDays = (nDiv + 1) * 7;
		
		IXoneCollection dataColl  = null;
		
		try {
			// Month views clone the collection by default, so the filter set below does not alter
			// the caller's collection.
			boolean bReloadCollection = StringUtils.ParseBoolValue(String.valueOf(getSafeListValue(properties, "use-clone", "true")), true);
			if (bReloadCollection) {
				dataColl = dataCollOrg.CreateClone();
			} else {
				dataColl = dataCollOrg;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		String propDateFrom = XoneRuntimeUtils.getPropFromAttrValue(dataColl, listProp, "datefrom", true, false, true);
		if (!TextUtils.isEmpty(propDateFrom) && dataColl!=null) {
			Calendar dateRealTo = (Calendar)dateRealFrom.clone();
		    // One day past the last shown cell, e.g. Feb 27 plus 35 days is Apr 3.
		    dateRealTo.add(Calendar.DAY_OF_YEAR, TotalDays);
		    dateRealTo.getTime();
		    
		    // Three ways to limit the data, tried in order: a date macro, placeholder substitution
		    // in the link filter, or a filter built on the date property.
		    if (!TextUtils.isEmpty(cssItem.sDateToMacro)) {
		    	dataColl.setMacro(cssItem.sDateToMacro, ObjUtils.SafeDateToString(dateFrom, cssItem.sDateFormat));
		    } else if (cssItem.bReplaceInLinkFilter) {
				if(!TextUtils.isEmpty(dataColl.getLinkFilter())) {
					dataColl.setLinkFilter(dataColl.getLinkFilter().replace(
							"##DATEFROM##",
							ObjUtils.SafeDateToString(dateRealFrom, cssItem.sDateFormat)).replace("##DATETO##",
									ObjUtils.SafeDateToString(dateRealTo, cssItem.sDateFormat)));
				}
		    } else {
		    	// Produces "prop>='from' AND prop<='to'" with both dates formatted by the
		    	// collection, and sorts by the same property.
		    	StringBuilder bld = new StringBuilder(propDateFrom);
				bld.append(">='");
				bld.append(dataCollOrg.variantToString(dateRealFrom, 8));
				bld.append("' AND ");
				bld.append(propDateFrom);
				bld.append("<='");
				bld.append(dataCollOrg.variantToString(dateRealTo, 8));
				bld.append("'");
		    	dataColl.setFilter(bld.toString());
				dataColl.setSort(propDateFrom);
		    }
		    
		    // Starts empty; the adapter and the async task share this map, which the task fills
		    // for the adapter to show.
		    HashMap<Calendar, List<ListCalendarItemsProperties>> listItems =
		    		new HashMap<Calendar, List<ListCalendarItemsProperties>>();
			// Leaves 18dp of the parent height for the header row.
			int realHeight = parentHeight - Utils.convertFromDIPtoPixel(context, 18.0F);
			
			if(TotalDays / 7 <= 0) {
			}
			
			int nVisualMonth = dateFrom.get(Calendar.MONTH);
			
			// Cell area height: half of realHeight in portrait with day events, otherwise
			// realHeight less another 18dp.
			XoneCalendarGridAdapter adapterGrid = new XoneCalendarGridAdapter(context, cssItem, dataColl, listItems, 
    				listProp, ViewMode, nVisualMonth, dateRealFrom, dateFrom, 
    				TotalDays, 
    				(orientation == Configuration.ORIENTATION_PORTRAIT ? (isDayEvents ? realHeight / 2 : realHeight - Utils.convertFromDIPtoPixel(context, 18.0F)):realHeight - Utils.convertFromDIPtoPixel(context, 18.0F)),
    				null, properties);

			calendarView.setAdapter(adapterGrid);
			
			try {
				XOneCalendarDataAsyncTask dataTask = new XOneCalendarDataAsyncTask(context, handler, adapterGrid, dataColl, listItems, null, null, listProp, propDateFrom, parentPropName, parentHeight, NumberUtils.SafeToInt(dataColl.CollPropertyValue("records-limit"), 100));
				// Key example "events##2##" for March (months count from 0), so rebuilding the
				// same collection's March view cancels its earlier load; records-limit defaults to
				// 100 here.
				cancelPreviousAsyncTaskIfRunningAndLaunchNew(dataColl.getName() + "##" + nVisualMonth + "##", 
						dataTask, 
						false);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// With day events the grid takes half the height in portrait or half the width in
			// landscape, leaving room beside or below it.
			if (isDayEvents) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					linearcalendar.addView(calendarView, LinearLayout.LayoutParams.WRAP_CONTENT, realHeight / 2);
				} else {
					linearcalendar.addView(calendarView, parentWidth / 2, realHeight);
				}
			} else {
				linearcalendar.addView(calendarView, parentWidth, realHeight);
			}
			
			linear.addView(linearcalendar,LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    }
		
		return linear;
	}

	/**
	 * Same flow as the month view, but the range starts on the first weekday of dateFrom's week
	 * and spans "week-days" days, defaulting to 7.
	 */
	public static View createCalendarGridWeekView(final Context context, final Handler handler, 
			final XoneCSSCalendar cssItem,
            final String parentPropName, final IXoneCollection dataCollOrg, 
            final List<PropData> listProp,
            final Calendar dateFrom,
			final boolean isDayEvents, 
			final int orientation, 
			final int parentWidth, final int parentHeight, 
			final AdapterView.OnItemClickListener listener,
			final boolean isFirstView,
			final HashMap<String, Object> properties) {
		
		final int ViewMode = XoneContentCalendar.CALENDAR_WEEK_VIEW;
    	
    	// Time of day is zeroed so the range filter starts at the beginning of the day.
    	Calendar dateRealFrom = (Calendar)dateFrom.clone();
    	ObjUtils.ZeroCalendarTime(dateRealFrom);

	    dateRealFrom.getTimeInMillis();
	    
	    GregorianCalendar dateTo = (GregorianCalendar)GregorianCalendar.getInstance();
	    dateTo.setTime(dateRealFrom.getTime());
	    
	    // Calculamos hasta que día de la semana tendremos que añadir al día final
	    // Captamos el último día de la semana
	    int nMaxDayOfWeek = dateTo.getActualMaximum(Calendar.DAY_OF_WEEK);
	    while (dateTo.get(Calendar.DAY_OF_WEEK) < nMaxDayOfWeek) {
	        dateTo.add(Calendar.DATE, 1);
	    }
	    dateTo.getTimeInMillis();
	    dateTo.add(Calendar.DAY_OF_YEAR, dateTo.getFirstDayOfWeek() - 1);
	    dateTo.getTimeInMillis();
	    
	    // Ahora nos ocupamos del día inicial
	    // Calculamos hacia que día de la semana tendremos que ir para encontrar la fecha inicial
        int firstweekDay = dateRealFrom.getFirstDayOfWeek();
        while (dateRealFrom.get(Calendar.DAY_OF_WEEK) != firstweekDay) {
            dateRealFrom.add(Calendar.DATE, -1);
        }
        dateRealFrom.getTimeInMillis();
    	
		LinearLayout linear = new LinearLayout(context);
		linear.setBackgroundColor(Color.TRANSPARENT);
		if (orientation ==  Configuration.ORIENTATION_PORTRAIT) {
			linear.setOrientation(LinearLayout.VERTICAL);
		} else {
			linear.setOrientation(LinearLayout.HORIZONTAL);
		}
		
		LinearLayout linearcalendar = new LinearLayout(context);
		linearcalendar.setBackgroundColor(Color.TRANSPARENT);
		linearcalendar.setOrientation(LinearLayout.VERTICAL);
		
		// Used for header columns, grid columns, adapter cell count and the filter range alike.
		final int TotalDays = NumberUtils.SafeToInt(getSafeListValue(properties, "week-days", "7"));
		
		int viewMask = NumberUtils.SafeToInt(getSafeListValue(properties, "week-show-header-mask", "3"));
		XoneCalendarGridFixHeader fixheader = new XoneCalendarGridFixHeader(context, ViewMode, dateRealFrom, viewMask, cssItem, TotalDays);
		linearcalendar.addView(fixheader);
		
		GridView calendarView = new GridView(context);
		calendarView.setBackgroundColor(Color.TRANSPARENT);
		calendarView.setOnItemClickListener(listener);
		calendarView.setNumColumns(TotalDays);
		calendarView.setTag("##GRIDVIEW##");
		
		IXoneCollection dataColl  = null;
		try {
			// Unlike the month view, the week view filters the given collection directly unless
			// "use-clone" is set.
			boolean bReloadCollection = StringUtils.ParseBoolValue(String.valueOf(getSafeListValue(properties, "use-clone", "false")), false);
			if (bReloadCollection) {
				dataColl = dataCollOrg.CreateClone();
			} else {
				dataColl = dataCollOrg;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		String propDateFrom = XoneRuntimeUtils.getPropFromAttrValue(dataColl, listProp, "datefrom", true, false, true);
		if (!TextUtils.isEmpty(propDateFrom)) {
			StringBuilder bld = new StringBuilder(propDateFrom);
			bld.append(">='");
			bld.append(dataCollOrg.variantToString(dateRealFrom, 8));
			bld.append("' AND ");
			bld.append(propDateFrom);
			bld.append("<='");
			Calendar dateRealTo = (Calendar)dateRealFrom.clone();
		    // With 7 days from Monday the upper bound is the next Monday at midnight.
		    dateRealTo.add(Calendar.DAY_OF_YEAR, TotalDays);
		    dateRealTo.getTime();
			bld.append(dataCollOrg.variantToString(dateRealTo, 8));
			bld.append("'");
			dataColl.setFilter(bld.toString());
			dataColl.setSort(propDateFrom);
			
		    HashMap<Calendar, List<ListCalendarItemsProperties>> listItems =
		    		new HashMap<Calendar, List<ListCalendarItemsProperties>>();
			int realHeight = parentHeight - Utils.convertFromDIPtoPixel(context, 18.0F);
			
			// Week number of the requested date, used in the task key so each week has its own
			// slot; records-limit defaults to 50 here.
			int nWeekNumber = dateFrom.get(Calendar.WEEK_OF_YEAR);
			XoneCalendarGridAdapter adapterGrid = new XoneCalendarGridAdapter(context, cssItem, dataColl, listItems, 
    				listProp, ViewMode, dateFrom.get(Calendar.MONTH), dateRealFrom, dateFrom, 
    				TotalDays, 
    				(orientation == Configuration.ORIENTATION_PORTRAIT ? (isDayEvents ? realHeight / 2 : realHeight - Utils.convertFromDIPtoPixel(context, 18.0F)):realHeight - Utils.convertFromDIPtoPixel(context, 18.0F)),
    				null, properties);
			
			calendarView.setAdapter(adapterGrid);
			
			try {
				XOneCalendarDataAsyncTask dataTask = new XOneCalendarDataAsyncTask(context, handler, 
						adapterGrid, dataColl, listItems, null, null, 
						listProp, propDateFrom, parentPropName, parentHeight, 
						NumberUtils.SafeToInt(dataColl.CollPropertyValue("records-limit"), 50));
				cancelPreviousAsyncTaskIfRunningAndLaunchNew(dataColl.getName() + "##" + nWeekNumber + "##", 
						dataTask,
						false);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			if (isDayEvents) {
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					linearcalendar.addView(calendarView, LinearLayout.LayoutParams.WRAP_CONTENT, realHeight / 2);
				} else {
					linearcalendar.addView(calendarView, parentWidth / 2, realHeight);
				}
			} else {
				linearcalendar.addView(calendarView, parentWidth, realHeight);
			}
			
			linear.addView(linearcalendar,LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}	
		return linear;
	}
	
	/**
	 * Returns the default when the map is null, the key is empty or the key is absent; a key
	 * present with a null value yields null.
	 */
	private static Object getSafeListValue(HashMap<String, Object> map, String key, Object oDefault) {
		Object oResult = oDefault;
		if((map != null) && !(TextUtils.isEmpty(key))) {
			if(map.containsKey(key))
				oResult = map.get(key);
		}
		return oResult;
	}
}
