package com.pelvera.android.framework.controls.utils;

import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Class listener to disable EditText on refresh Focus.
 * if an EditText View is read only and is focused, if we lose/gain focus, we should disable the keyboard.
 * For this purpoose use this class as OnTouch listener.
 *
 */
public class EditTextOnTouchListenerDisableSoftwareInput implements View.OnTouchListener 
{ 
	
	/**
	 * For the length of one touch, the input type is set to TYPE_NULL. Focus and cursor handling
	 * then run without raising the soft keyboard. The original type is restored afterwards.
	 * Returning true consumes the event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) { 
		TextView theTextView = (TextView)v; 
		int inType = theTextView.getInputType();
	    theTextView.setInputType(InputType.TYPE_NULL);
	    theTextView.onTouchEvent(event);
	    theTextView.setInputType(inType);
	    return true; 
	}
}
