/*
 * Script-visible focus-change event object. translateEvent fills the target name, owning object
 * and focus flag before a script reads them.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import xone.runtime.core.XoneApplication;

@ScriptAllowed
public class EventOnFocusChanged extends EventParamObject 
{
    @ScriptAllowed
    public String keyPressed;

    @ScriptAllowed
    public boolean isFocused;
    
    @ScriptAllowed
    public String newText;

    @ScriptAllowed
    public String oldText;
    
	public EventOnFocusChanged(XoneApplication appData) 
	{
		super(appData);
	}

    /**
     * Assigns only target, objItem and isFocused; keyPressed, newText and oldText keep whatever
     * values they already held.
     */
    public void translateEvent(String sProp, IXoneObject mObjItem, boolean bFocused)
    {
    	target = sProp;
        objItem = mObjItem;
        isFocused = bFocused;
    }

}
