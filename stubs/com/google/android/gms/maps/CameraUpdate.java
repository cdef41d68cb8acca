// Stand-in for com.google.android.gms.maps.CameraUpdate (a camera move) of Google Play services maps. The Play services app can't run here, and the one served
// play-services-maps (19.0.0) no longer fits the code (its SupportMapFragment is on androidx and has no getMap()),
// so the program runs on this plain map: it keeps markers, lines and camera and draws them on a web-mercator
// graticule (no tiles are fetched).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	final LatLng m_target;
	final float m_fZoom;
	final LatLngBounds m_bounds;
	final int m_nWidth;
	final int m_nHeight;
	final int m_nPadding;

	CameraUpdate(LatLng target, float fZoom, LatLngBounds bounds, int nWidth, int nHeight, int nPadding) {
		m_target = target;
		m_fZoom = fZoom;
		m_bounds = bounds;
		m_nWidth = nWidth;
		m_nHeight = nHeight;
		m_nPadding = nPadding;
	}
}
