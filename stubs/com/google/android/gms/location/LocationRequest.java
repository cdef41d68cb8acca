// Stand-in for com.google.android.gms.location.LocationRequest of Google Play services, which can't run here (see
// GooglePlayServicesUtil): the interval and priority of a request for location updates.
package com.google.android.gms.location;

public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
	public static final int PRIORITY_LOW_POWER = 104;

	private long m_nInterval = 3600000L;
	private long m_nFastestInterval = 600000L;
	private int m_nPriority = PRIORITY_BALANCED_POWER_ACCURACY;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		if (millis < 0)
			throw new IllegalArgumentException("invalid interval: " + millis);
		m_nInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		if (millis < 0)
			throw new IllegalArgumentException("invalid interval: " + millis);
		m_nFastestInterval = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		if (priority != PRIORITY_HIGH_ACCURACY && priority != PRIORITY_BALANCED_POWER_ACCURACY && priority != PRIORITY_LOW_POWER)
			throw new IllegalArgumentException("invalid quality: " + priority);
		m_nPriority = priority;
		return this;
	}

	public long getFastestInterval() {
		return m_nFastestInterval;
	}

	public int getPriority() {
		return m_nPriority;
	}
}
