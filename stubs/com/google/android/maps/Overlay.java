// Stand-in for com.google.android.maps.Overlay of the Google Maps v1 add-on, which no package registry serves.
// The stand-in MapView draws its overlays in list order and offers them touches and taps from the top one down.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public Overlay() {
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Called by MapView for the shadow pass and then the normal pass. Returns whether the overlay wants to be
	 * drawn again at once (the stand-in does not animate, so the value is not used).
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * A tap on the map at p. Returns true when handled, so overlays below are not asked.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}

	/**
	 * Every touch event on the map. Returning true consumes it: the map neither pans nor reports a tap.
	 */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
