// Stand-in for com.google.android.gms.location.LocationListener of Google Play services, which can't run here
// (see GooglePlayServicesUtil). The fixes come from the platform LocationManager (see FusedLocationProviderApi).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
