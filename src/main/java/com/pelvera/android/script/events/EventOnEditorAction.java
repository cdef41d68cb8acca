/*
 * Script-visible event object for editor actions, filled by translateEvent before a script reads
 * it.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import xone.runtime.core.XoneApplication;

@ScriptAllowed
public class EventOnEditorAction extends EventParamObject 
{
	public EventOnEditorAction(XoneApplication appData) 
	{
		super(appData);
	}

    /**
     * Sets only the inherited target name and owning object, and leaves data as it was.
     */
    public void translateEvent(String sProp, IXoneObject mObjItem)
    {
    	target = sProp;
        objItem = mObjItem;
    }
}
