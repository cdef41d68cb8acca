/*
 * Script-visible event object that reports a text length to scripts beside the inherited target
 * and scope.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import xone.runtime.core.XoneApplication;

@ScriptAllowed
public class EventOnTextLengthChanged extends EventParamObject 
{
    @ScriptAllowed
    public int length;

	public EventOnTextLengthChanged(XoneApplication appData) 
	{
		super(appData);
	}

	/**
	 * Stores the length exactly as given, with no range check.
	 */
	public void translateEvent(String sProp, IXoneObject mObjItem, int length)
	{
    	target = sProp;
        objItem = mObjItem;
		this.length = length;
	}
}
