/*
 * Script-visible text-change event object. Each translateEvent overload fills the target name and
 * owning object, then derives the new text, the old text and sometimes the pressed key.
 */
package com.pelvera.android.script.events;

import android.text.TextUtils;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import xone.runtime.core.XoneApplication;

@ScriptAllowed
public class EventOnTextChanged extends EventParamObject 
{
    @ScriptAllowed
    public String keyPressed;

    @ScriptAllowed
    public String newText;

    @ScriptAllowed
    public String oldText;
    
	public EventOnTextChanged(XoneApplication appData) 
	{
		super(appData);
	}

	/**
	 * Takes the current text and a caret position. For example, text "abc" with position 1 gives
	 * newText "abc", keyPressed "b" and oldText "a".
	 */
	public void translateEvent(String sProp, IXoneObject mObjItem, CharSequence text, int position)
	{
    	target = sProp;
        objItem = mObjItem;

        // Empty or null text gives empty newText and oldText, but keyPressed keeps its earlier
        // value.
        if(TextUtils.isEmpty(text))
        {
            newText = "";
            oldText = "";
        }
		else
		{
		    newText = text.toString();
		    // A position at or past the end has no character to read, so both keyPressed and
		    // oldText become empty.
		    if(position >= text.length())
            {
                keyPressed = "";
                oldText = "";
		    }
            else
            {
                // Reads the single character at position; oldText is the prefix before it, not the
                // full earlier text.
                keyPressed = text.subSequence(position, position + 1).toString();
                oldText = text.subSequence(0, position).toString();
            }
		}
	}

    /**
     * Takes both texts directly. A null or empty text becomes "" for newText, oldText is stored as
     * given, and keyPressed is left untouched.
     */
    public void translateEvent(String sProp, IXoneObject mObjItem, String text, String oldText)
	{
    	target = sProp;
        objItem = mObjItem;

        if(TextUtils.isEmpty(text))
        {
            newText = "";
            this.oldText = oldText;
        }
        else
        {
            newText = text;
            this.oldText = oldText;
        }
    }
}
