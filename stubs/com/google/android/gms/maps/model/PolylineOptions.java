// Stand-in for com.google.android.gms.maps.model.PolylineOptions (what a new line shows) of Google Play services maps. The Play services app can't run here, and the one served
// play-services-maps (19.0.0) no longer fits the code (its SupportMapFragment is on androidx and has no getMap()),
// so the program runs on the plain drawn map of stubs/com/google/android/gms/maps.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {
	private final List<LatLng> m_lstPoints = new ArrayList<LatLng>();
	private float m_fWidth = 10;
	private int m_nColor = Color.BLACK;
	private boolean m_bGeodesic;

	public PolylineOptions() {
	}

	public PolylineOptions add(LatLng... points) {
		Collections.addAll(m_lstPoints, points);
		return this;
	}

	public PolylineOptions width(float width) {
		m_fWidth = width;
		return this;
	}

	public PolylineOptions color(int color) {
		m_nColor = color;
		return this;
	}

	public PolylineOptions geodesic(boolean geodesic) {
		m_bGeodesic = geodesic;
		return this;
	}

	public List<LatLng> getPoints() {
		return m_lstPoints;
	}

	public float getWidth() {
		return m_fWidth;
	}

	public int getColor() {
		return m_nColor;
	}
}
