// Stand-in for com.google.android.gms.maps.model.Polyline (a line on the map) of Google Play services maps. The Play services app can't run here, and the one served
// play-services-maps (19.0.0) no longer fits the code (its SupportMapFragment is on androidx and has no getMap()),
// so the program runs on the plain drawn map of stubs/com/google/android/gms/maps.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
	/**
	 * Takes the line off the map that drew it.
	 */
	public interface Remover {
		void remove(Polyline polyline);
	}

	private final List<LatLng> m_lstPoints;
	private final float m_fWidth;
	private final int m_nColor;
	private final Remover m_remover;

	/**
	 * Made by GoogleMap.addPolyline.
	 */
	public Polyline(PolylineOptions options, Remover remover) {
		m_lstPoints = new ArrayList<LatLng>(options.getPoints());
		m_fWidth = options.getWidth();
		m_nColor = options.getColor();
		m_remover = remover;
	}

	public void remove() {
		m_remover.remove(this);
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
