// Stand-in for com.google.android.maps.MapActivity of the Google Maps v1 add-on, which no package registry serves.
// The add-on's activity only serviced its map views; the stand-in MapView needs no such service, so this is a plain
// Activity with the abstract method that subclasses must declare.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	/**
	 * Whether the activity shows route information (the add-on's terms asked for it).
	 */
	protected abstract boolean isRouteDisplayed();
}
