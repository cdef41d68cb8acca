// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services. GCM is not served by any
// package registry and its push host can't be reached from here, so this plain stand-in plays the push host's
// registration: register() makes a registration token on this device (random, kept per sender ID in the app's
// preferences, so the same sender gets the same token back) instead of asking the push host for one. No push
// message can arrive through it.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {
	private static final String PREFS_NAME = "com.google.android.gms.gcm.standin";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static GoogleCloudMessaging sInstance;

	private final Context m_context;

	private GoogleCloudMessaging(Context context) {
		m_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleCloudMessaging(context);
		return sInstance;
	}

	/**
	 * Returns the registration token of this app for the given sender IDs, making one on first use.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0)
			throw new IllegalArgumentException("No senderIds");
		StringBuilder sbKey = new StringBuilder();
		for (String sSenderId : senderIds) {
			if (sSenderId == null || sSenderId.length() == 0)
				throw new IOException("INVALID_SENDER");
			if (sbKey.length() > 0)
				sbKey.append(',');
			sbKey.append(sSenderId);
		}
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences prefs = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String sToken = prefs.getString(sbKey.toString(), null);
			if (sToken == null) {
				byte[] data = new byte[32];
				RANDOM.nextBytes(data);
				sToken = "standin-" + Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
				prefs.edit().putString(sbKey.toString(), sToken).commit();
			}
			return sToken;
		}
	}
}
