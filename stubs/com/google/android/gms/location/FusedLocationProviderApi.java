// Stand-in for com.google.android.gms.location.FusedLocationProviderApi of Google Play services, which can't run
// here (see GooglePlayServicesUtil). It hands on to the platform android.location.LocationManager: the request's
// priority picks the providers (high accuracy: GPS and network; balanced: network, else GPS; low power: network,
// else passive), its fastest interval is the providers' minimum time, and fixes reach the listener on the main thread.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
	private final Map<LocationListener, android.location.LocationListener> m_mapListeners = new IdentityHashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	private static LocationManager getLocationManager(GoogleApiClient client) {
		if (client == null)
			throw new IllegalArgumentException("GoogleApiClient must not be null");
		if (!client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	private static boolean isEnabled(LocationManager lm, String sProvider) {
		try {
			return lm.getAllProviders().contains(sProvider) && lm.isProviderEnabled(sProvider);
		} catch (Exception ex) {
			return false;
		}
	}

	private static List<String> getProviders(LocationManager lm, int nPriority) {
		List<String> lstProviders = new ArrayList<String>();
		boolean bGps = isEnabled(lm, LocationManager.GPS_PROVIDER);
		boolean bNetwork = isEnabled(lm, LocationManager.NETWORK_PROVIDER);
		if (nPriority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
			if (bGps)
				lstProviders.add(LocationManager.GPS_PROVIDER);
			if (bNetwork)
				lstProviders.add(LocationManager.NETWORK_PROVIDER);
		} else if (bNetwork) {
			lstProviders.add(LocationManager.NETWORK_PROVIDER);
		} else if (nPriority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY && bGps) {
			lstProviders.add(LocationManager.GPS_PROVIDER);
		}
		if (lstProviders.isEmpty() && lm.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER))
			lstProviders.add(LocationManager.PASSIVE_PROVIDER);
		return lstProviders;
	}

	/**
	 * The newest last known fix of the GPS, network and passive providers, or null.
	 */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager lm = getLocationManager(client);
		Location best = null;
		for (String sProvider : lm.getAllProviders()) {
			try {
				Location location = lm.getLastKnownLocation(sProvider);
				if (location != null && (best == null || location.getTime() > best.getTime()))
					best = location;
			} catch (SecurityException ex) {
				// No permission for this provider: it gives no fix.
			}
		}
		return best;
	}

	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		LocationManager lm = getLocationManager(client);
		removeLocationUpdates(client, listener);
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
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
		synchronized (m_mapListeners) {
			m_mapListeners.put(listener, platformListener);
		}
		for (String sProvider : getProviders(lm, request.getPriority()))
			lm.requestLocationUpdates(sProvider, request.getFastestInterval(), 0, platformListener, Looper.getMainLooper());
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener platformListener;
		synchronized (m_mapListeners) {
			platformListener = m_mapListeners.remove(listener);
		}
		if (platformListener != null && client != null)
			((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(platformListener);
	}
}
