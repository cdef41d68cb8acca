// Stand-in for com.google.android.gms.location.LocationServices of Google Play services, which can't run here (see
// GooglePlayServicesUtil). Its fused location API hands on to the platform LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
	public static final Api API = new Api("LocationServices.API");
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}
}
