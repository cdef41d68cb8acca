/*
 * Click listener that passes only the first click to onOneClick and ignores later ones until
 * reset() re-arms it.
 */
package com.pelvera.android.framework.patches;

import android.view.View;

public abstract class OnOneOffClickListener implements View.OnClickListener {

	private boolean bClickable = true;
	
	public abstract void onOneClick(View v);
	
	@Override
	public final void onClick(View vView) {
		if (bClickable) {
			// The flag is cleared before the callback so the callback itself can call reset()
			// without being overridden.
			bClickable = false;
			onOneClick(vView);
		}
	}
	
	public void reset() {
		bClickable = true;
	}
}
