package com.pelvera.replicator;

import android.util.Log;

import java.util.Hashtable;

/**
 * Registry of named event log sources (guid -> name). Android has no system event log for apps, so
 * registering only records the source; RplLogger writes the messages itself.
 */
public class EventLogger
{
	private static final Hashtable<Long, String> s_lstSources = new Hashtable<Long, String>();

	/**
	 * Returns true when the source is new, false when that guid was already registered.
	 */
	public static synchronized boolean register(long guid, String name, int level)
	{
		if (s_lstSources.containsKey(guid))
			return false;
		s_lstSources.put(guid, name == null ? "" : name);
		Log.d("EventLogger", "Registered event source " + name);
		return true;
	}

	public static synchronized String getName(long guid)
	{
		return s_lstSources.get(guid);
	}
}
