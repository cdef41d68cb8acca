// Stand-in for com.google.android.maps.Projection of the Google Maps v1 add-on, which no package registry serves.
// MapView hands out an implementation that uses its own web-mercator projection.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	/**
	 * Screen pixels of a point, relative to the map view. Fills and returns out (a new Point when out is null).
	 */
	Point toPixels(GeoPoint in, Point out);
}
