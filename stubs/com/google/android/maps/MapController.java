// Stand-in for com.google.android.maps.MapController of the Google Maps v1 add-on, which no package registry serves.
// It moves and zooms the stand-in MapView's camera.
package com.google.android.maps;

public class MapController {
	private final MapView m_mapView;

	MapController(MapView mapView) {
		m_mapView = mapView;
	}

	/**
	 * Centres the map on the point (the move is immediate).
	 */
	public void animateTo(GeoPoint point) {
		if (point == null)
			return;
		m_mapView.setCenter(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
	}

	/**
	 * Returns the zoom level set, clamped to 1..21.
	 */
	public int setZoom(int zoomLevel) {
		return m_mapView.setZoom(zoomLevel);
	}

	/**
	 * Sets the largest zoom level at which the given spans (microdegrees) fit in the view.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		m_mapView.zoomToSpan(Math.abs(latSpanE6) / 1E6, Math.abs(lonSpanE6) / 1E6);
	}
}
