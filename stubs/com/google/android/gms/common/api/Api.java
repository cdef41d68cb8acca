// Stand-in for com.google.android.gms.common.api.Api of Google Play services, which can't run here (see
// GooglePlayServicesUtil): the name of an API that a GoogleApiClient is built for.
package com.google.android.gms.common.api;

public final class Api {
	private final String m_sName;

	public Api(String sName) {
		m_sName = sName;
	}

	public String getName() {
		return m_sName;
	}
}
