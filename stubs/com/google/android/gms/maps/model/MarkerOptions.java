// Stand-in for com.google.android.gms.maps.model.MarkerOptions (what a new marker shows) of Google Play services maps. The Play services app can't run here, and the one served
// play-services-maps (19.0.0) no longer fits the code (its SupportMapFragment is on androidx and has no getMap()),
// so the program runs on the plain drawn map of stubs/com/google/android/gms/maps.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
	private LatLng m_position;
	private boolean m_bVisible = true;
	private BitmapDescriptor m_icon;

	public MarkerOptions() {
	}

	public MarkerOptions position(LatLng latlng) {
		m_position = latlng;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		m_bVisible = visible;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor iconDescriptor) {
		m_icon = iconDescriptor;
		return this;
	}

	public LatLng getPosition() {
		return m_position;
	}

	public boolean isVisible() {
		return m_bVisible;
	}

	public BitmapDescriptor getIcon() {
		return m_icon;
	}
}
