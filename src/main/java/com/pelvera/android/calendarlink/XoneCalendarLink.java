/*
 * Adds and deletes events in the device calendar through the calendar content provider, choosing
 * between the "calendar" authority and the "com.android.calendar" authority by SDK level. Event
 * data arrives in a Bundle whose keys are the column-name constants declared here, so callers fill
 * the Bundle with those keys. On FROYO and later, adding hands the data to the system event editor
 * through an intent instead of writing rows itself. Deleting always writes to the events table,
 * building its selection from every key in the Bundle.
 */
package com.pelvera.android.calendarlink;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Set;

public class XoneCalendarLink {
	
	/**
	 * Calendar, event and attendee URIs come in pairs: the plain "calendar" authority is used up
	 * to ECLAIR_MR1 and the "com.android.calendar" authority above it.
	 */
	public static final String CALENDAR_URI = "content://calendar/calendars";
	public static final String CALENDAR_URI_2_2 = "content://com.android.calendar/calendars";
	
	public static final String EVENTS_URI = "content://calendar/events";
	public static final String EVENTS_URI_2_2 = "content://com.android.calendar/events";
	
	public static final String EVENT_CALENDAR_ID = "calendar_id";
	public static final String EVENT_CALENDAR_TIMEZONE = "eventTimezone";
	
	public static final String CALENDAR_ID = "_id";
	public static final String CALENDAR_NAME = "name";
	public static final String CALENDAR_TIMEZONE = "calendar_timezone";
	
	/**
	 * Title through hasAlarm are both event column names and the Bundle keys addCalendarItem
	 * reads, so each Bundle value lands in the column of the same name.
	 */
	public static final String CALENDAR_TITLE = "title";
	public static final String CALENDAR_DESCRIPTION = "description";
	public static final String CALENDAR_EVENTLOCATION = "eventLocation";
	
	public static final String CALENDAR_DATE_START = "dtstart";
	public static final String CALENDAR_DATE_END = "dtend";
	public static final String CALENDAR_ALLDAY = "allDay";
	public static final String CALENDAR_HAS_ALARM = "hasAlarm";
	
	public static final String ATTENDEES_URI = "content://calendar/attendees";
	public static final String ATTENDEES_URI_2_2 = "content://com.android.calendar/attendees";

	/**
	 * Returns the row id of the inserted event, or -1 when no calendar exists or every insert
	 * fails; from FROYO on it returns addCalendarItemIntent's result instead. The direct path
	 * inserts one copy of the event into each calendar the provider lists, so with calendars 1 and
	 * 3 two rows are written and the id from the calendar-3 insert, the last one, is returned.
	 */
	public static long addCalendarItem(Context appContext, Bundle data) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			return addCalendarItemIntent(appContext, data);
		}
		
		long eventID = -1;
		int[] calIds;
		String[] calNames;
		String[] calTimeZone;
		
		Uri calendars = Uri.parse(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? CALENDAR_URI_2_2 : CALENDAR_URI);
		
		Cursor managedCursor = null;
		
		try {
			ContentResolver cr = appContext.getContentResolver();
			
			managedCursor = cr.query(calendars, null, null, null, null);
			
			// moveToFirst is false for an empty calendars table, which leaves eventID at -1.
			if (managedCursor.moveToFirst()) {
				
				final int nCount = managedCursor.getCount();
				
				calNames = new String[nCount];
				calIds = new int[nCount];
				calTimeZone = new String[nCount];
				
				for (int i = 0; i < calNames.length; i++) {
					
					// Columns 0 and 1 are read by position, so this depends on the provider
					// returning the id and the name first; the time zone is looked up by column
					// name.
					calIds[i] = managedCursor.getInt(0);
					calNames[i] = managedCursor.getString(1);
					final int tzone = managedCursor.getColumnIndex(CALENDAR_TIMEZONE);
					
					calTimeZone[i] = managedCursor.getString(tzone);
					
					managedCursor.moveToNext();
				}
				
				// The cursor is closed once the three arrays are filled, before any insert runs.
				managedCursor.close();
				
				for (int i = 0; i < nCount; i++) {
					
					// Each calendar gets its own try, so a failed insert into one calendar is
					// logged and the loop moves on to the next.
					try {
						ContentValues cvEvent = new ContentValues();
						
						cvEvent.put(EVENT_CALENDAR_ID, calIds[i]);
						
						cvEvent.put(EVENT_CALENDAR_TIMEZONE, calTimeZone[i]);
						
						cvEvent.put(CALENDAR_TITLE, data.getString(CALENDAR_TITLE));
						
						cvEvent.put(CALENDAR_DESCRIPTION, data.getString(CALENDAR_DESCRIPTION));
						
						cvEvent.put(CALENDAR_EVENTLOCATION, data.getString(CALENDAR_EVENTLOCATION));
						
						// Missing start or end keys read as 0 from getLong; allDay and hasAlarm
						// fall back to 0 explicitly.
						cvEvent.put(CALENDAR_DATE_START, data.getLong(CALENDAR_DATE_START));
						
						cvEvent.put(CALENDAR_DATE_END, data.getLong(CALENDAR_DATE_END));
						
						cvEvent.put(CALENDAR_ALLDAY, data.getInt(CALENDAR_ALLDAY, 0));
						
						cvEvent.put(CALENDAR_HAS_ALARM, data.getInt(CALENDAR_HAS_ALARM, 0));
						
						cvEvent.put("eventStatus", 1);
						
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							cvEvent.put("visibility", 3);
							cvEvent.put("transparency", 0);
						}
						
						Uri event = Uri.parse(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? EVENTS_URI_2_2 : EVENTS_URI);
						
						Uri idEvent = cr.insert(event, cvEvent);
						
						// The event row id comes from the provider's returned uri.
						eventID = Long.parseLong(idEvent.getLastPathSegment());
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			else {
				managedCursor.close();
			}
		}
		catch (Exception ex) {
			// Failures outside the per-calendar inserts, such as the query itself, land here; the
			// cursor is closed if it was opened and eventID keeps whatever value it had.
			ex.printStackTrace();
			
			if (managedCursor != null)
				managedCursor.close();
		}
		
		return eventID;
	}

	/**
	 * Opens the system event editor prefilled with start, end, title and description from the
	 * Bundle; no row id is available here, so the method returns 1 whether or not the activity
	 * started.
	 */
	public static long addCalendarItemIntent(Context appContext, Bundle data) {
		try {
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			
			intent.putExtra("beginTime", data.getLong(CALENDAR_DATE_START));
			// allDay is always sent as false, whatever the Bundle holds.
			intent.putExtra("allDay", false);
			intent.putExtra("endTime", data.getLong(CALENDAR_DATE_END));
			
			intent.putExtra("title", data.getString(CALENDAR_TITLE));
			intent.putExtra("description",data.getString(CALENDAR_DESCRIPTION));
			// A Context that is neither an Activity nor an Application starts nothing.
			if (appContext instanceof Activity) {
				((Activity)appContext).startActivity(intent);
			}
			else if (appContext instanceof Application) {
				// Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK,
				// since there is no calling task to join.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				((Application)appContext).startActivity(intent);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return 1;
	}
	
	/**
	 * Every bundle key becomes a column test joined with "and", for example {title:"A", dtstart:5}
	 * gives "title=? and dtstart=?". An empty bundle deletes nothing and returns false. Otherwise
	 * returns true when delete does not throw, whatever the number of rows removed.
	 */
	public static boolean deleteCalendarItem(android.content.Context appContext, Bundle data) {
		boolean bSuccess = false;
		
		try {
			Uri event = Uri.parse(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ? EVENTS_URI_2_2 : EVENTS_URI);
			
			Set<String> setKeys = data.keySet();
			
			if (setKeys.isEmpty())
				return bSuccess;
			
			StringBuilder strData = new StringBuilder();
			ArrayList<String> listArgs = new ArrayList<String>();
			
			// The argument list is filled in the same key order as the selection, so each ?
			// matches its own value.
			for (String key : setKeys) {
				if (strData.length() > 0)
					strData.append(" and ");
				
				strData.append(key);
				strData.append("=?");
				
				// Values become strings through String.valueOf, so a long start time 5 is passed
				// as "5" and a null value as "null".
				listArgs.add(String.valueOf(data.get(key)));
			}
			
			appContext.getContentResolver().delete(event, strData.toString(), listArgs.toArray(new String[listArgs.size()]));
			
			bSuccess = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return bSuccess;
	}
}
