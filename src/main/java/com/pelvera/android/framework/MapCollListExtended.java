/*
 * A list screen that, when an item is tapped, hands that item's identifier back to its caller and
 * closes.
 */
package com.pelvera.android.framework;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

public class MapCollListExtended extends
		MainListCollection {
	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		try
		{
			if (!_isFilterSlideShow && !_longClickExecute && v!=null){
				String sID = "";
				int nID =-1;
				Object objID= v.getTag(); 
				
				// A tag is either a String id or an Integer index; a null tag fails on unboxing
				// and the exception is swallowed.
				if (objID instanceof String )
					sID= (String)objID;
				else
					nID=(Integer)objID;		
								
				// A result is returned only for a non-empty id or a non-negative index.
				if (!TextUtils.isEmpty(sID) || nID>=0)
					finishMapcollActivity(sID,nID);
			}
		}
		catch (Exception e) {
			
		}
	}

	/**
	 * The unused extra keeps its default, "" or -1.
	 */
	private void finishMapcollActivity(String sID, int index) {
		Intent intent = new Intent();
		intent.putExtra("ID", sID);
		intent.putExtra("INDEX", index);
		setResult(RESULT_OK, intent);
		finish();
		
	}

}
