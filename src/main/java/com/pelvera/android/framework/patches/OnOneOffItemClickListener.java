/*
 * Item click listener that passes only the first item click, with its parent, view, position and
 * id, to onOneOffItemClick. Later clicks are dropped until reset() sets the flag again.
 */
package com.pelvera.android.framework.patches;

import android.view.View;
import android.widget.AdapterView;

public abstract class OnOneOffItemClickListener implements AdapterView.OnItemClickListener {
	private boolean bClickable = true;

	public abstract void onOneOffItemClick(AdapterView<?> vParent, View vView, int nPosition, long nId);

	@Override
	public void onItemClick(AdapterView<?> vParent, View vView, int nPosition, long nId) {
		if (bClickable) {
			// The flag is cleared before the callback so a reset() made inside it still takes
			// effect.
			bClickable = false;
			onOneOffItemClick(vParent, vView, nPosition, nId);
		}		
	}
	
	public void reset() {
		bClickable = true;
	}
}
