/*
 * EditView subclass whose options menu simply defers to EditView.
 */
package com.pelvera.android.framework;

import android.view.Menu;

public class EditViewBGColor extends EditView {
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
}
