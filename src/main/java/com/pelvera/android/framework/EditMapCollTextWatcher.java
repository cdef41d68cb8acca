/*
 * Tracks edits to a text field inside a row view and toggles that row's delete and undo buttons by
 * whether the text still matches its starting value. On a real change it also makes the row's
 * tagged property the activity's selected one, unless the activity is refreshing or running a
 * script. Only afterTextChanged does any work.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;

import com.pelvera.android.utils.Utils;

import xone.utils.StringUtils;

public class EditMapCollTextWatcher implements TextWatcher
{
	private String _origString = null;
	private View _parentView = null;
	private XoneBaseActivity _parent = null;
	
	public EditMapCollTextWatcher(Activity parent, View v, String value)
	{
		super();
		_parentView = v;
		_origString = value;
		// The activity must be a XoneBaseActivity, or this cast throws ClassCastException.
		_parent = (XoneBaseActivity)parent;
	}
	
	public Boolean checkIfStringChange(Editable s)
    {
		// With a null original, any text counts as changed, since Editable.toString does not
		// return null.
		return _origString == null ? 
				s.toString() != null : 
				!_origString.equals(s.toString());
	}
	
	public void afterTextChanged(Editable s) 
    {
		ImageButton btDelete   = (ImageButton) Utils.getViewFirstID(_parentView, R.id.editmapcolldelete);
		ImageButton btUndo = (ImageButton) Utils.getViewFirstID(_parentView, R.id.editmapcollundo);
		
		if(btDelete != null && btUndo != null)
		{
			if(checkIfStringChange(s))
			{
		        btUndo.setBackgroundResource(R.drawable.undo_icon);
		        btDelete.setVisibility(View.GONE);
		    	btUndo.setVisibility(View.VISIBLE);
		    	
		    	if( _parent != null
		    			&& !_parent.getisRefreshing() 
		    			&& !_parent.getisExeScript() 
		    			)
		    	{
		    		String sProp = (String)_parentView.getTag();
			    	if(!TextUtils.equals(sProp, _parent.getPropSelected()))
			    	{
			    		_parent.setPropSelected(sProp);
			    		_parent.setViewSelected(_parentView);
			    	}
		    	}
			}
			else
			{
		        // Text back at an empty original keeps undo shown and delete hidden.
		        if(StringUtils.IsEmptyString(_origString))
		        {
		        	btDelete.setVisibility(View.GONE);
		        	btUndo.setVisibility(View.VISIBLE);
		        }
		        else
		        {	
		        	btDelete.setVisibility(View.VISIBLE);
		        	btUndo.setVisibility(View.GONE);
		        }
			}
		}
		
    }

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

}
