package com.pelvera.maps;

/**
 * Callback invoked once the Google map view has been created.
 */

public interface OnMapCreatedListener {
	
	/**
	 * Called from MapviewFragment.onCreateView, after the map view exists and before the POIs
	 * button is added.
	 */
	void OnMapCreated();
}
