/*
 * Subclass of EditMapView whose options-menu override only defers to EditMapView.
 */
package com.pelvera.android.framework;

import android.view.Menu;

public class EditMapViewBGColor extends EditMapView
{
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return super.onCreateOptionsMenu(menu);
	}
}
