/*
 * Holds one calendar entry's dates, times, duration and text, read from a data object at
 * construction. The map passed in names the fields of the object that hold each value: date, time,
 * duration and all-day entries may list several field names separated by ";", of which only the
 * first is read, while tooltip, subject, place and description join the non-empty values of all
 * listed fields. After reading, the start minute of the day and the duration in minutes are worked
 * out from the all-day flag and the time strings. The getters only return these stored values.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.text.TextUtils;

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

public class ListCalendarItemsProperties extends ListItemProperties { 
	private Calendar _dateFrom;
	private Calendar _dateTo;
	private String _timeFrom;
	private String _timeTo;
	private String _tooltip;
	private String _subject;
	private String _place;
	private String _description;
	
	private int _duration;
	private int _minuteStart;
	
	private boolean _allDay;
	
	/**
	 * Any exception stops the reading at that point and is logged, so fields not yet reached keep
	 * the defaults set below: null text and dates, zero minutes and false for all day.
	 */
	public ListCalendarItemsProperties(Context context, int nMaxHeight, IXoneObject objItem, List<PropData> listPropData, Map<String, String> listCalendarProperties, int nDefaultIndex) {
		super(context, nMaxHeight, objItem, listPropData, nDefaultIndex, false);
		
		//TODO: Procesar datos del calendario aquí o en el thread -> asincronía?
		
		_dateFrom = null;
		_dateTo = null;
		_timeFrom = null;
		_timeTo = null;
		_tooltip = null;
		_subject = null;
		_place = null;
		_description = null;
		_duration = 0;
		_minuteStart = 0;
		_allDay = false;
		
		try {
			final String propDateFrom = getOneFromMultipleValues(listCalendarProperties.get("datefrom"));
			final String propDateTo = getOneFromMultipleValues(listCalendarProperties.get("dateto"));
			final String propTimeFrom = getOneFromMultipleValues(listCalendarProperties.get("timefrom"));
			final String propTimeTo = getOneFromMultipleValues(listCalendarProperties.get("timeto"));
			final String propDuration = getOneFromMultipleValues(listCalendarProperties.get("duration"));
			final String propTooltip = listCalendarProperties.get("calendar-tooltip");
			final String propAllDay = getOneFromMultipleValues(listCalendarProperties.get("allday"));
			final String propSubject = listCalendarProperties.get("subject");
			final String propPlace = listCalendarProperties.get("calendar-place");
			final String propDesc = listCalendarProperties.get("calendar-description");
			
			if (!TextUtils.isEmpty(propDateFrom)) {
				// Dates are cut to midnight so entries on the same day hold the same time value.
				_dateFrom = ObjUtils.SafeToDateFromInstance(objItem.get(propDateFrom));
				ObjUtils.ZeroCalendarTime(_dateFrom);
			}
			
			if (!TextUtils.isEmpty(propDateTo)) {
				_dateTo = ObjUtils.SafeToDateFromInstance(objItem.get(propDateTo));
				ObjUtils.ZeroCalendarTime(_dateTo);
			}
			
			if (!TextUtils.isEmpty(propTimeFrom))
				_timeFrom = objItem.GetRawStringField(propTimeFrom);
			
			if (!TextUtils.isEmpty(propTimeTo))
				_timeTo = objItem.GetRawStringField(propTimeTo);
			
			// A duration field, when present and non-zero, wins over the value derived from the
			// end time below.
			if (!TextUtils.isEmpty(propDuration))
				_duration = objItem.GetRawNumberField(propDuration);
			
			if (!TextUtils.isEmpty(propTooltip)) {
				_tooltip = concatMultipleValues(objItem, propTooltip, ";", " - ");
			}
			
			if (!TextUtils.isEmpty(propSubject)) {
				_subject = concatMultipleValues(objItem, propSubject, ";", " - ");
			}
			
			// Place values are joined with a line break rather than " - ", so each place field
			// shows on its own line.
			if (!TextUtils.isEmpty(propPlace)) {
				_place = concatMultipleValues(objItem, propPlace, ";", "\n");
			}
			
			if (!TextUtils.isEmpty(propDesc)) {
				_description = concatMultipleValues(objItem, propDesc, ";", " - ");
			}
			
			if (!TextUtils.isEmpty(propAllDay)) {
				_allDay = StringUtils.ParseBoolValue(objItem.GetRawStringField(propAllDay), false);
			}
			
			// All-day entries span the whole day, 1440 minutes from minute 0, and ignore any times
			// or duration read above.
			if (_allDay) {
				_duration = 1440; // All day
				_minuteStart = 0;
			}
			else {
				// Without a start time the entry starts at minute 0.
				if (TextUtils.isEmpty(_timeFrom)) {
					_minuteStart = 0;
				}
				else {
					_minuteStart = convertTimeStringToMinute(_timeFrom);
				}
				
				// Derived only when no duration was read. For example, "09:30" to "11:00" gives
				// 660 - 570 = 90. An end before the start wraps past midnight: "23:00" to
				// "01:00" gives 120.
				if ((_duration == 0) && !TextUtils.isEmpty(_timeTo)) {
					_duration = convertTimeStringToMinute(_timeTo) - _minuteStart;
					if (_duration < 0)
						_duration += 1440;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * This constructor leaves every calendar field at its Java default: null, zero or false.
	 */
	public ListCalendarItemsProperties(IXoneCollection colData, List<PropData> listPropData, int nDefaultIndex) {
		super(colData, listPropData, nDefaultIndex, false);
	}
	
	/**
	 * Splits the field list on splitsep, reads each field as a raw string and joins the non-empty
	 * ones with concatsep. For example, "street;city" with values "North" and "" gives "North",
	 * and with "North" and "Bay" and separator " - " gives "North - Bay". An empty list or any
	 * exception gives an empty string.
	 */
	private static String concatMultipleValues(IXoneObject objItem, String properties, String splitsep, String concatsep) {
		try {
			if (TextUtils.isEmpty(properties))
				return "";
			
			final String[] sep = properties.split(TextUtils.isEmpty(splitsep) ? ";" : splitsep);
			
			if (sep == null)
				return "";
			
			if (sep.length == 0)
				return "";
			
			StringBuilder bld = new StringBuilder();
			
			for (int ix = 0; ix < sep.length; ix++) {
				final String value = objItem.GetRawStringField(sep[ix]);
				
				if (TextUtils.isEmpty(value))
					continue;
				
				if (bld.length() > 0)
					bld.append(concatsep);
				
				bld.append(value);
			}
			
			return bld.toString();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return "";
	}
	
	private static String getOneFromMultipleValues(String properties) {
		return getOneFromMultipleValues(properties, ";");
	}
	
	/**
	 * Returns the first name of a separated list, so "dtstart;dtend" gives "dtstart"; a null or
	 * empty list gives an empty string.
	 */
	private static String getOneFromMultipleValues(String properties, String splitsep) {
		try {
			if (TextUtils.isEmpty(properties))
				return "";
			
			final String[] sep = properties.split(TextUtils.isEmpty(splitsep) ? ";" : splitsep);
			
			if (sep == null)
				return "";
			
			if (sep.length == 0)
				return "";
			
			return sep[0];
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Converts an "HH:mm" string to minutes after midnight, for example "09:30" gives 9 * 60 + 30
	 * = 570. Empty text or a string that does not parse gives 0, the same value as midnight.
	 */
	private static int convertTimeStringToMinute(String timeFrom) {
		if (TextUtils.isEmpty(timeFrom))
			return 0;
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Date dt;
		
		int nMinutes;
		
		try {
			dt = sdf.parse(timeFrom);
			
			final int hour = dt.getHours();
			final int minute = dt.getMinutes();
			
			nMinutes = hour * 60 + minute;
		}
		catch (ParseException ex) {
			nMinutes = 0;
		}
		
		return nMinutes;
	}
	
	public Calendar getDateFrom() {
		return _dateFrom;
	}
	
	public void set_dateTo(Calendar _dateTo) {
		this._dateTo = _dateTo;
	}

	public Calendar getDateTo() {
		return _dateTo;
	}
	
	/**
	 * Time strings are returned as read and may be null, unlike the text getters below, which turn
	 * null into an empty string.
	 */
	public String getTimeFrom() {
		return _timeFrom;
	}
	
	public String getTimeTo() {
		return _timeTo;
	}
	
	public String getTooltip() {
		return _tooltip == null ? "" : _tooltip;
	}
	
	public String getSubject() {
		return _subject == null ? "" : _subject;
	}
	
	public String getPlace() {
		return _place == null ? "" : _place;
	}
	
	public String getDescription() {
		return _description == null ? "" : _description;
	}
	
	/**
	 * Minutes, either read from the duration field, derived from the end time, or 1440 for all-day
	 * entries.
	 */
	public int getDuration() {
		return _duration;
	}

	public int getMinuteStart() {
		return _minuteStart;
	}
	
	public boolean getAllDay() {
		return _allDay;
	}
}
