// Stand-in for com.google.android.gms.common.api.GoogleApiClient of Google Play services, which can't run here
// (see GooglePlayServicesUtil). There is no service to bind: connect() reports the connection on the main thread
// right away, and the APIs it was built for (LocationServices) work through the platform's own services.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context m_context;
		private final List<Api> m_lstApis = new ArrayList<Api>();
		private final List<ConnectionCallbacks> m_lstCallbacks = new ArrayList<ConnectionCallbacks>();
		private final List<OnConnectionFailedListener> m_lstFailedListeners = new ArrayList<OnConnectionFailedListener>();

		public Builder(Context context) {
			m_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		public Builder addApi(Api api) {
			m_lstApis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			m_lstCallbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			m_lstFailedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private final Context m_context;
	private final List<Api> m_lstApis;
	private final List<ConnectionCallbacks> m_lstCallbacks;
	private final List<OnConnectionFailedListener> m_lstFailedListeners;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private volatile boolean m_bConnected;

	private GoogleApiClient(Builder builder) {
		m_context = builder.m_context;
		m_lstApis = new ArrayList<Api>(builder.m_lstApis);
		m_lstCallbacks = new ArrayList<ConnectionCallbacks>(builder.m_lstCallbacks);
		m_lstFailedListeners = new ArrayList<OnConnectionFailedListener>(builder.m_lstFailedListeners);
	}

	/**
	 * The context the client was built with (its application context), for the APIs that use it.
	 */
	public Context getContext() {
		return m_context;
	}

	public boolean isConnected() {
		return m_bConnected;
	}

	/**
	 * Connects on the main thread after the current message, as the real client does asynchronously.
	 */
	public void connect() {
		m_handler.post(new Runnable() {
			@Override
			public void run() {
				if (m_lstApis.isEmpty()) {
					for (OnConnectionFailedListener listener : m_lstFailedListeners)
						listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
					return;
				}
				m_bConnected = true;
				for (ConnectionCallbacks callback : m_lstCallbacks)
					callback.onConnected(null);
			}
		});
	}

	public void disconnect() {
		m_bConnected = false;
		m_handler.removeCallbacksAndMessages(null);
	}
}
