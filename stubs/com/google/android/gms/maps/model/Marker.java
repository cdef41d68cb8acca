// Stand-in for com.google.android.gms.maps.model.Marker (a marker on the map) of Google Play services maps. The Play services app can't run here, and the one served
// play-services-maps (19.0.0) no longer fits the code (its SupportMapFragment is on androidx and has no getMap()),
// so the program runs on the plain drawn map of stubs/com/google/android/gms/maps.
package com.google.android.gms.maps.model;

public final class Marker {
	private final String m_sId;
	private final LatLng m_position;
	private final boolean m_bVisible;
	private final BitmapDescriptor m_icon;

	/**
	 * Made by GoogleMap.addMarker, which gives each marker its id ("m0", "m1", ...).
	 */
	public Marker(String sId, MarkerOptions options) {
		m_sId = sId;
		m_position = options.getPosition();
		m_bVisible = options.isVisible();
		m_icon = options.getIcon();
	}

	public String getId() {
		return m_sId;
	}

	public LatLng getPosition() {
		return m_position;
	}

	public boolean isVisible() {
		return m_bVisible && m_position != null;
	}

	public BitmapDescriptor getIcon() {
		return m_icon;
	}
}
