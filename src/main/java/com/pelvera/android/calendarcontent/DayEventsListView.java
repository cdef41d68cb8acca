/*
 * Shows a list of calendar events taken from a map keyed by day, limited both by a number of days
 * and by a number of events. The constructor sets the adapter and starts the async data task if
 * one is given. fillDayEvents walks the days from a start date, records each day that has events
 * in _calendars and sets _nElements, which the adapter reports as its count. The adapter maps each
 * flat row position onto the event list of the matching day and fills the row's views. The count
 * stays zero, so no rows show, until fillDayEvents has run.
 */
package com.pelvera.android.calendarcontent;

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

public class DayEventsListView extends ListView
{
	/**
	 * Events grouped by day; lookups use start-of-day Calendars, so a key only matches if it was
	 * built the same way.
	 */
	private Map<Calendar,List<ListCalendarItemsProperties>> _listItems=null;
	private XOneCalendarDataAsyncTask _datathread=null;
	private DayEventsAdapter _adapter=null;
	private Calendar _dateFrom=null;
	private int _maxEvents;
	/**
	 * Days that have events, in date order, rebuilt by each fillDayEvents call; the adapter walks
	 * it to order rows.
	 */
	private List<Calendar>_calendars=null;
	private int _maxDays;
	/**
	 * Number of rows the adapter reports, capped at _maxEvents.
	 */
	private int _nElements;

	public DayEventsListView (Context context,XOneCalendarDataAsyncTask thread,Map<Calendar,List<ListCalendarItemsProperties>> listItems,Calendar dateFrom,int maxDays,int nEvents)
	{
		super (context);

		_datathread=thread;
		_listItems=listItems;
		_dateFrom=dateFrom;
		_adapter=new DayEventsAdapter ();
		_maxEvents=nEvents;
		_calendars=new ArrayList<Calendar> ();

		_maxDays=maxDays;

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD)
		{
			// Remove the default overscroll footer
			try
			{
				WrapReflection.invokePublicMethod (this,"setOverscrollFooter",new Object[]{null});
			}
			catch (Exception e)
			{
				e.printStackTrace ();
			}
		}

		setAdapter (_adapter);

		// The task is started only after the adapter is set.
		if (_datathread != null)
			_datathread.execute ();
	}

	public DayEventsAdapter getlistAdapter ()
	{
		return _adapter;
	}

	public class DayEventsAdapter extends BaseAdapter
	{
		@Override
		public int getCount ()
		{
			return _nElements;
		}

		@Override
		public Object getItem (int position)
		{
			return null;
		}

		@Override
		public long getItemId (int position)
		{
			return 0;
		}

		/**
		 * Walks the days in _calendars, skipping whole day lists until the position falls inside
		 * one. With days of 3 and 2 events, position 4 skips the first 3 and returns index 1 of
		 * the second day. Returns null on an empty map or a position past the end.
		 */
		private ListCalendarItemsProperties getCalendarItem (Map<Calendar,List<ListCalendarItemsProperties>> listItems,Calendar dateFrom,int position)
		{
			ListCalendarItemsProperties prop=null;
			int countNElem=0;

			if ((listItems == null) || (listItems.size () == 0))
				return prop;

			try
			{
				for (int iCalendar=0; iCalendar < _calendars.size (); iCalendar++)
				{
					if (listItems.containsKey (_calendars.get (iCalendar)))
					{
						List<ListCalendarItemsProperties> listElem=listItems.get (_calendars.get (iCalendar));

						if (position < countNElem + listElem.size ())
							return listElem.get (position-countNElem);
						else
							countNElem+=listElem.size ();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace ();
			}

			return prop;
		}

		private View createView (int index,View convertView, ViewGroup parent)
		{
			// Reuses the recycled row when there is one; rows are cast to LinearLayout.
			if (convertView == null)
				convertView=View.inflate (getContext (),R.layout.dayevent,null);

			LinearLayout linear=((LinearLayout)convertView);
			ListCalendarItemsProperties prop=getCalendarItem (_listItems,_dateFrom,index);

			// With no item for the index, the row is returned as it was.
			if (prop != null)
			{
				linear.setTag (prop.getID ());

				TextView txt=null;

				txt=(TextView)linear.findViewById (R.id.dayeventtitle);
				txt.setText (DateUtils.formatDateTime (getContext (),prop.getDateFrom ().getTimeInMillis (),DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY));

				txt=(TextView)linear.findViewById (R.id.dayeventtimefrom);
				txt.setText (prop.getTimeFrom ());

				txt=(TextView)linear.findViewById (R.id.dayeventtimeto);
				txt.setText (prop.getTimeTo ());

				txt=(TextView)linear.findViewById (R.id.dayeventsubject);
				txt.setText (prop.getSubject ());

				// Shows the place if set, else the tooltip, else empty text.
				txt=(TextView)linear.findViewById (R.id.dayeventplace);
				if (TextUtils.isEmpty (prop.getPlace ()))
				{
					if (TextUtils.isEmpty (prop.getTooltip ()))
						txt.setText ("");
					else
						txt.setText (prop.getTooltip ());
				}
				else
				{
					txt.setText (prop.getPlace ());
				}

				try
				{
					if (! TextUtils.isEmpty (prop.getColorView ()))
					{
						int[] colors=UtilsColors.getintColors (prop.getColorView ());

						// A single color fills the background; any other count builds a
						// top-to-bottom gradient.
						if (colors.length == 1)
						{
							linear.setBackgroundColor (colors[0]);
						}
						else
						{
							GradientDrawable dr=new GradientDrawable (GradientDrawable.Orientation.TOP_BOTTOM,colors);

							dr.setCornerRadii (new float[]{0,0,0,0,0,0,0,4});
							dr.setCornerRadius (0);
							dr.setShape (GradientDrawable.RECTANGLE);
							dr.setStroke (0,Color.WHITE);

							linear.setBackgroundDrawable (dr);
						}
					}
					else
					{
						linear.setBackgroundColor (Color.parseColor ("#F2F5A9"));
					}
				}
				catch (Exception e)
				{
					// A failure while parsing or applying the colors falls back to the same
					// default background as having no color.
					e.printStackTrace ();

					linear.setBackgroundColor (Color.parseColor ("#F2F5A9"));
				}
			}

			return convertView;
		}

		@Override
		public View getView (int position,View convertView,ViewGroup parent)
		{
			return createView (position,convertView,parent);
		}
	}

	public void fillDayEvents ()
	{
		fillDayEvents (_listItems,_dateFrom,_maxDays);
	}

	public void fillDayEvents (Calendar dateFrom)
	{
		// Copies the date so later changes by the caller do not move the list start.
		_dateFrom=(Calendar)dateFrom.clone ();

		fillDayEvents (_listItems,_dateFrom,_maxDays);
	}

	public void fillDayEvents (Map<Calendar,List<ListCalendarItemsProperties>> listItems,Calendar dateFrom,int maxDays)
	{
		// A null or empty map returns at once and leaves the previous days and count in place.
		if ((listItems == null) || (listItems.size () == 0))
			return;

		try
		{
			_calendars.clear ();

			// Works on a copy so the caller's Calendar is not advanced.
			dateFrom=(Calendar)dateFrom.clone ();
			ObjUtils.ZeroCalendarTime (dateFrom);
			_nElements=0;

			// Collect the days that have events until the event or day limit is reached
			for (int nday=0; _nElements < _maxEvents && nday < maxDays; nday++)
			{
				if (listItems.containsKey (dateFrom))
				{
					_calendars.add ((Calendar)dateFrom.clone ());
					_nElements+=listItems.get (dateFrom).size ();
				}

				dateFrom.add (Calendar.DAY_OF_YEAR,1);
				// Forces the Calendar to recompute its fields after the add, before the next
				// lookup.
				dateFrom.getTime ();
			}

			// With _maxEvents 5 and days of 3 and 4 events, the loop stops at 7 after the second
			// day and the cap gives 5.
			_nElements=Math.min (_nElements,_maxEvents);
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	}
}
