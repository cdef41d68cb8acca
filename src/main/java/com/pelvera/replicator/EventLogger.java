package com.pelvera.replicator;

import android.util.Log;

import java.util.Hashtable;

/**
 * Registry of named event log sources (guid -> name). Android has no system event log for apps, so
 * registering only records the source and its level; RplLogger writes the messages itself.
 */
public class EventLogger
{
	private static final Hashtable<Long, String> s_lstSources = new Hashtable<Long, String>();
	private static final Hashtable<Long, Integer> s_lstLevels = new Hashtable<Long, Integer>();

	/**
	 * Returns true when the source is new, false when that guid was already registered.
	 */
	public static synchronized boolean register(long guid, String name, int level)
	{
		if (s_lstSources.containsKey(guid))
			return false;
		s_lstSources.put(guid, name == null ? "" : name);
		s_lstLevels.put(guid, level);
		Log.d("EventLogger", "Registered event source " + name);
		return true;
	}

	public static synchronized String getName(long guid)
	{
		return s_lstSources.get(guid);
	}

	public static synchronized int getLevel(long guid)
	{
		Integer n = s_lstLevels.get(guid);
		return n == null ? -1 : n;
	}
}
