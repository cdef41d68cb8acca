// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services. The Play services app can't
// run here, and the served play-services-maps no longer has the calls the code makes, so the program compiles and
// runs against these stand-ins (stubs/com/google/android/gms), which do the work with the platform's own services.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int m_nErrorCode;

	public ConnectionResult(int errorCode) {
		m_nErrorCode = errorCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{" + GooglePlayServicesUtil.getErrorString(m_nErrorCode) + "}";
	}
}
