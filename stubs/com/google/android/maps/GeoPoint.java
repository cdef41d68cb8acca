// Stand-in for com.google.android.maps.GeoPoint of the Google Maps v1 add-on (Google APIs add-on). The add-on is not
// served by any package registry, so this plain value class takes its place: a position in microdegrees.
package com.google.android.maps;

public class GeoPoint {
	private final int m_nLatitudeE6;
	private final int m_nLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		m_nLatitudeE6 = latitudeE6;
		m_nLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return m_nLatitudeE6;
	}

	public int getLongitudeE6() {
		return m_nLongitudeE6;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof GeoPoint))
			return false;
		GeoPoint other = (GeoPoint) obj;
		return other.m_nLatitudeE6 == m_nLatitudeE6 && other.m_nLongitudeE6 == m_nLongitudeE6;
	}

	@Override
	public int hashCode() {
		return m_nLatitudeE6 * 31 + m_nLongitudeE6;
	}

	@Override
	public String toString() {
		return m_nLatitudeE6 + "," + m_nLongitudeE6;
	}
}
