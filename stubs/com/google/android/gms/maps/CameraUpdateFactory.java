// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (camera moves) of Google Play services maps. The Play services app can't run here, and the one served
// play-services-maps (19.0.0) no longer fits the code (its SupportMapFragment is on androidx and has no getMap()),
// so the program runs on this plain map: it keeps markers, lines and camera and draws them on a web-mercator
// graticule (no tiles are fetched).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, null, 0, 0, 0);
	}

	/**
	 * Centres the bounds at the largest zoom that shows them in width x height pixels less padding on each side.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		return new CameraUpdate(null, 0, bounds, width, height, padding);
	}
}
