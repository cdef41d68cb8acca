// Stand-in for com.google.android.gms.maps.GoogleMap (the map: markers, lines, camera, map type, listeners and the my-location layer, which hands on to the platform LocationManager) of Google Play services maps. The Play services app can't run here, and the one served
// play-services-maps (19.0.0) no longer fits the code (its SupportMapFragment is on androidx and has no getMap()),
// so the program runs on this plain map: it keeps markers, lines and camera and draws them on a web-mercator
// graticule (no tiles are fetched).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final Context m_context;
	private final GoogleMapOptions m_options;
	private MapCanvasView m_view;
	private final List<Marker> m_lstMarkers = new ArrayList<Marker>();
	private final List<Polyline> m_lstPolylines = new ArrayList<Polyline>();
	private int m_nNextMarkerId = 0;
	private int m_nMapType;
	private LatLng m_target = new LatLng(0, 0);
	private float m_fZoom = MIN_ZOOM;
	private boolean m_bMyLocationEnabled;
	private Location m_myLocation;
	private LocationListener m_locationListener;
	private OnMyLocationChangeListener m_myLocationChangeListener;
	private OnMarkerClickListener m_markerClickListener;
	private OnInfoWindowClickListener m_infoWindowClickListener;
	private OnMapClickListener m_mapClickListener;

	GoogleMap(Context context, GoogleMapOptions options) {
		m_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		m_options = options != null ? options : new GoogleMapOptions();
		m_nMapType = m_options.m_nMapType;
	}

	void attachView(MapCanvasView view) {
		m_view = view;
		if (m_bMyLocationEnabled)
			startLocationUpdates();
	}

	void detachView(MapCanvasView view) {
		if (m_view == view) {
			m_view = null;
			stopLocationUpdates();
		}
	}

	GoogleMapOptions getOptions() {
		return m_options;
	}

	void invalidate() {
		if (m_view != null)
			m_view.postInvalidate();
	}

	public void clear() {
		synchronized (this) {
			m_lstMarkers.clear();
			m_lstPolylines.clear();
		}
		invalidate();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker;
		synchronized (this) {
			marker = new Marker("m" + (m_nNextMarkerId++), options);
			m_lstMarkers.add(marker);
		}
		invalidate();
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, new Polyline.Remover() {
			@Override
			public void remove(Polyline line) {
				synchronized (GoogleMap.this) {
					m_lstPolylines.remove(line);
				}
				invalidate();
			}
		});
		synchronized (this) {
			m_lstPolylines.add(polyline);
		}
		invalidate();
		return polyline;
	}

	synchronized List<Marker> getMarkers() {
		return new ArrayList<Marker>(m_lstMarkers);
	}

	synchronized List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(m_lstPolylines);
	}

	public int getMapType() {
		return m_nMapType;
	}

	public void setMapType(int type) {
		m_nMapType = type;
		invalidate();
	}

	LatLng getTarget() {
		return m_target;
	}

	float getZoom() {
		return m_fZoom;
	}

	void setCamera(LatLng target, float fZoom) {
		if (target != null)
			m_target = target;
		m_fZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fZoom));
		invalidate();
	}

	/**
	 * The move is immediate; there is no animation.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void moveCamera(CameraUpdate update) {
		if (update.m_bounds == null) {
			setCamera(update.m_target, update.m_fZoom);
			return;
		}
		LatLngBounds bounds = update.m_bounds;
		int nWidth = update.m_nWidth > 0 ? update.m_nWidth : (m_view != null ? m_view.getWidth() : 0);
		int nHeight = update.m_nHeight > 0 ? update.m_nHeight : (m_view != null ? m_view.getHeight() : 0);
		if (nWidth <= 0 || nHeight <= 0)
			throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0.");
		double dWidth = Math.max(1, nWidth - 2 * update.m_nPadding);
		double dHeight = Math.max(1, nHeight - 2 * update.m_nPadding);
		double dSpanX = MapCanvasView.lonToUnitX(bounds.northeast.longitude) - MapCanvasView.lonToUnitX(bounds.southwest.longitude);
		double dSpanY = MapCanvasView.latToUnitY(bounds.southwest.latitude) - MapCanvasView.latToUnitY(bounds.northeast.latitude);
		float fZoom = MAX_ZOOM;
		if (dSpanX > 0 || dSpanY > 0) {
			double dScale = Math.min(dSpanX > 0 ? dWidth / dSpanX : Double.MAX_VALUE, dSpanY > 0 ? dHeight / dSpanY : Double.MAX_VALUE);
			fZoom = (float) (Math.log(dScale / (MapCanvasView.TILE_SIZE * m_context.getResources().getDisplayMetrics().density)) / Math.log(2));
		}
		double dCenterY = (MapCanvasView.latToUnitY(bounds.southwest.latitude) + MapCanvasView.latToUnitY(bounds.northeast.latitude)) / 2;
		double dCenterX = (MapCanvasView.lonToUnitX(bounds.southwest.longitude) + MapCanvasView.lonToUnitX(bounds.northeast.longitude)) / 2;
		setCamera(new LatLng(MapCanvasView.unitYToLat(dCenterY), MapCanvasView.unitXToLon(dCenterX)), fZoom);
	}

	/**
	 * Shows the device position, fed by the platform LocationManager (GPS and network providers).
	 */
	public void setMyLocationEnabled(boolean enabled) {
		m_bMyLocationEnabled = enabled;
		if (enabled)
			startLocationUpdates();
		else
			stopLocationUpdates();
		invalidate();
	}

	/**
	 * The last fix while the my-location layer is on, else null.
	 */
	public Location getMyLocation() {
		return m_bMyLocationEnabled ? m_myLocation : null;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		m_myLocationChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		m_markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		m_infoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		m_mapClickListener = listener;
	}

	/**
	 * A tap on a marker: its listener decides; when it returns false the camera centres on the marker.
	 */
	void onMarkerTapped(Marker marker) {
		boolean bHandled = false;
		if (m_markerClickListener != null)
			bHandled = m_markerClickListener.onMarkerClick(marker);
		if (!bHandled)
			setCamera(marker.getPosition(), m_fZoom);
	}

	void onMapTapped(LatLng point) {
		if (m_mapClickListener != null)
			m_mapClickListener.onMapClick(point);
	}

	private void onNewLocation(Location location) {
		if (location == null)
			return;
		m_myLocation = location;
		invalidate();
		if (m_myLocationChangeListener != null)
			m_myLocationChangeListener.onMyLocationChange(location);
	}

	private void startLocationUpdates() {
		if (m_locationListener != null)
			return;
		LocationManager lm = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return;
		m_locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				onNewLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		for (String sProvider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			try {
				if (!lm.getAllProviders().contains(sProvider))
					continue;
				Location last = lm.getLastKnownLocation(sProvider);
				if (last != null && (m_myLocation == null || last.getTime() > m_myLocation.getTime()))
					m_myLocation = last;
				lm.requestLocationUpdates(sProvider, 1000, 0, m_locationListener, Looper.getMainLooper());
			} catch (SecurityException ex) {
				// Without the location permission the layer stays without a position.
			}
		}
	}

	private void stopLocationUpdates() {
		if (m_locationListener == null)
			return;
		LocationManager lm = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null)
			lm.removeUpdates(m_locationListener);
		m_locationListener = null;
	}
}
