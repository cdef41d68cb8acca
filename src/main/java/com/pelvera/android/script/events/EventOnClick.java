/*
 * Script-visible click event object that adds nothing to the inherited target, scope and data
 * members.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;

import xone.runtime.core.XoneApplication;

@ScriptAllowed
public class EventOnClick extends EventParamObject 
{
	public EventOnClick(XoneApplication appData) 
	{
		super(appData);
	}
}
