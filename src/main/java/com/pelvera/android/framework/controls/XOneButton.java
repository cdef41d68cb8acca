/*
 * Button that keeps the last click listener given to it, so resetOnOneClickListener can reset that
 * listener when it is an OnOneOffClickListener.
 */
package com.pelvera.android.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.pelvera.android.framework.patches.OnOneOffClickListener;

public class XOneButton extends Button {

    private View.OnClickListener mOnClickListener;
    
    public XOneButton(Context context) {
        super(context);
    }
    public XOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public XOneButton(final Context context, final AttributeSet attrs,
            final int defStyle) {
        super(context, attrs, defStyle);
    }
    
	@Override
	public void setOnClickListener(final OnClickListener listener) {
      super.setOnClickListener(listener);
      // Stored only so the listener can be reached again later through resetOnOneClickListener.
      mOnClickListener = listener;
	}

	/**
	 * Also makes the button clickable again, whatever type of listener is set.
	 */
	public void resetOnOneClickListener() {
		if(mOnClickListener instanceof OnOneOffClickListener)
			((OnOneOffClickListener)mOnClickListener).reset();
		
		setClickable(true);
	}
}
