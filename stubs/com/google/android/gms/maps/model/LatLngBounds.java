// Stand-in for com.google.android.gms.maps.model.LatLngBounds (a box of positions) of Google Play services maps. The Play services app can't run here, and the one served
// play-services-maps (19.0.0) no longer fits the code (its SupportMapFragment is on androidx and has no getMap()),
// so the program runs on the plain drawn map of stubs/com/google/android/gms/maps.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private double m_dSouth = Double.POSITIVE_INFINITY;
		private double m_dNorth = Double.NEGATIVE_INFINITY;
		private double m_dWest = Double.NaN;
		private double m_dEast = Double.NaN;

		public Builder include(LatLng point) {
			m_dSouth = Math.min(m_dSouth, point.latitude);
			m_dNorth = Math.max(m_dNorth, point.latitude);
			if (Double.isNaN(m_dWest)) {
				m_dWest = point.longitude;
				m_dEast = point.longitude;
			} else {
				m_dWest = Math.min(m_dWest, point.longitude);
				m_dEast = Math.max(m_dEast, point.longitude);
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(m_dWest))
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(m_dSouth, m_dWest), new LatLng(m_dNorth, m_dEast));
		}
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}
}
