/*
 * Builds one calendar event from a data object. A map of roles such as datefrom, timeto or subject
 * names the fields to read, and the constructor fills dates, times, texts, the start minute and
 * the duration. Dates are zeroed to the start of the day so they match the day keys of the day
 * list. Text roles may name several fields separated by ';', whose non-empty values are joined. An
 * exception while reading stops the constructor and leaves the later fields at their defaults.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class ListCalendarItemsProperties extends ListItemProperties
{
	private Calendar _dateFrom=null;
	private Calendar _dateTo=null;

	private String _timeFrom=null;
	private String _timeTo=null;

	private String _tooltip=null;
	private String _subject=null;
	private String _place=null;
	private String _description=null;
	/**
	 * Duration in minutes.
	 */
	private int _duration=0;
	/**
	 * Start as minutes after midnight.
	 */
	private int _minuteStart=0;

	private boolean _allDay=false;

	public ListCalendarItemsProperties (Context context, int nMaxHeight, IXoneObject objItem, List<PropData> listPropData,Map<String,String> listCalendarProperties, int mask)
	{
		super (context, nMaxHeight, objItem, listPropData, mask, false);

		String propDateFrom=null;
		String propDateTo=null;

		String propTimeFrom=null;
		String propTimeTo=null;

		String propDuration=null;

		String propTooltip=null;
		String propSubject=null;
		String propPlace=null;
		String propDesc=null;
		String propAllDay=null;

		try
		{
			// These roles are reduced to a single field name; tooltip, subject, place and
			// description keep their full ';' list for concatMultipleValues.
			propDateFrom=Utils.getOneFromMultipleValues (listCalendarProperties.get ("datefrom"));
			propDateTo=Utils.getOneFromMultipleValues (listCalendarProperties.get ("dateto"));

			propTimeFrom=Utils.getOneFromMultipleValues (listCalendarProperties.get ("timefrom"));
			propTimeTo=Utils.getOneFromMultipleValues (listCalendarProperties.get ("timeto"));

			propDuration=Utils.getOneFromMultipleValues (listCalendarProperties.get ("duration"));

			propTooltip=listCalendarProperties.get ("calendar-tooltip");
			propAllDay=Utils.getOneFromMultipleValues (listCalendarProperties.get ("allday"));

			propSubject=listCalendarProperties.get ("subject");
			propPlace=listCalendarProperties.get ("calendar-place");
			propDesc=listCalendarProperties.get ("calendar-description");

			if (! TextUtils.isEmpty (propDateFrom))
			{
				// Both dates have their time zeroed so the item can be grouped by day.
				_dateFrom=ObjUtils.SafeToDateFromInstance (objItem.get (propDateFrom));
				ObjUtils.ZeroCalendarTime (_dateFrom);
			}

			if (! TextUtils.isEmpty (propDateTo))
			{
				_dateTo=ObjUtils.SafeToDateFromInstance (objItem.get (propDateTo));
				ObjUtils.ZeroCalendarTime (_dateTo);
			}

			if (! TextUtils.isEmpty (propTimeFrom))
				_timeFrom=objItem.GetRawStringField (propTimeFrom);

			if (! TextUtils.isEmpty (propTimeTo))
				_timeTo=objItem.GetRawStringField (propTimeTo);

			// An explicit duration from the object takes priority over the end time below.
			if (! TextUtils.isEmpty (propDuration))
				_duration=objItem.GetRawNumberField (propDuration);

			if (! TextUtils.isEmpty (propTooltip))
				_tooltip=concatMultipleValues (objItem,propTooltip,";"," - ");

			if (! TextUtils.isEmpty (propSubject))
				_subject=concatMultipleValues (objItem,propSubject,";"," - ");

			// Place parts go on separate lines, while the other texts are joined with ' - '.
			if (! TextUtils.isEmpty (propPlace))
				_place=concatMultipleValues (objItem,propPlace,";","\n");

			if (! TextUtils.isEmpty (propDesc))
				_description=concatMultipleValues (objItem,propDesc,";"," - ");

			if (! TextUtils.isEmpty (propAllDay))
				_allDay=StringUtils.ParseBoolValue (objItem.GetRawStringField (propAllDay),false);

			if (_allDay)
			{
				// An all-day event covers the whole day of 1440 minutes from midnight, whatever
				// its times say.
				_duration=24 * 60;
				_minuteStart=0;
			}
			else
			{
				// A missing start time counts as midnight.
				_minuteStart=TextUtils.isEmpty (_timeFrom) ? 0 : convertTimeStringToMinute (_timeFrom);

				// An explicit non-zero duration wins. Otherwise the end time is used, so 09:30 to
				// 11:00 gives 660 - 570 = 90 minutes, and an end before the start wraps past
				// midnight: 23:00 to 01:00 gives 120.
				if (_duration == 0 && ! TextUtils.isEmpty (_timeTo))
				{
					_duration=convertTimeStringToMinute (_timeTo) - _minuteStart;
					if (_duration < 0)
						_duration+=1440;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}
	}

	/**
	 * Builds only the base properties from a collection; every calendar field keeps its default.
	 */
	public ListCalendarItemsProperties (IXoneCollection colData,List<PropData> listPropData,int mask)
	{
		super (colData,listPropData,mask,false);
	}

	/**
	 * Reads each field named in the list and joins the non-empty values: names A;B;C with values
	 * x, empty and z and separator ' - ' give 'x - z'. Returns an empty string when there are no
	 * names, no values or any exception.
	 */
	private static String concatMultipleValues (IXoneObject objItem,String properties,String splitsep,String concatsep)
	{
		try
		{
			if (TextUtils.isEmpty (properties))
				return "";

			String[] split=properties.split (TextUtils.isEmpty (splitsep) ? ";" : splitsep);

			if (split == null)
				return "";
			else if (split.length == 0)
				return "";

			StringBuilder bld=new StringBuilder ();
			String value=null;

			for (int i=0; i < split.length; i++)
			{
				value=objItem.GetRawStringField (split[i]);

				if (! TextUtils.isEmpty (value))
				{
					if (bld.length () > 0)
						bld.append (concatsep);

					bld.append (value);
				}
			}

			return bld.toString ();
		}
		catch (Exception e)
		{
			e.printStackTrace ();
		}

		return "";
	}

	/**
	 * Parses 'HH:mm' into minutes after midnight, so '09:30' gives 570. Empty or unparsable text
	 * gives 0, the same as midnight.
	 */
	private static int convertTimeStringToMinute (String timeFrom)
	{
		if (TextUtils.isEmpty (timeFrom))
			return 0;

		SimpleDateFormat sdf=new SimpleDateFormat ("HH:mm");

		try
		{
			Date dt=sdf.parse (timeFrom);
			int hour=dt.getHours ();
			int minute=dt.getMinutes ();

			return hour * 60 + minute;
		}
		catch (ParseException e)
		{
		}

		return 0;
	}

	public Calendar getDateFrom ()
	{
		return _dateFrom;
	}

	public void set_dateTo (Calendar _dateTo)
	{
		this._dateTo=_dateTo;
	}

	public Calendar getDateTo ()
	{
		return _dateTo;
	}

	public String getTimeFrom ()
	{
		return _timeFrom;
	}

	public String getTimeTo ()
	{
		return _timeTo;
	}

	public String getTooltip ()
	{
		// The text getters turn null into an empty string, so callers can set views without
		// checks.
		return _tooltip == null ? "" : _tooltip;
	}

	public String getSubject ()
	{
		return _subject == null ? "" : _subject;
	}

	public String getPlace ()
	{
		return _place == null ? "" : _place;
	}

	public String getDescription ()
	{
		return _description == null ? "" : _description;
	}

	public int getDuration ()
	{
		return _duration;
	}

	public int getMinuteStart ()
	{
		return _minuteStart;
	}

	public boolean getAllDay ()
	{
		return _allDay;
	}
}
