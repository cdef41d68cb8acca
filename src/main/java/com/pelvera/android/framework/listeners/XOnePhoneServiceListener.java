/*
 * Keeps the most recent telephony ServiceState in a lazily created singleton that registers itself
 * for service-state changes on first use.
 */
package com.pelvera.android.framework.listeners;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.pelvera.android.framework.xoneApp;

public class XOnePhoneServiceListener extends PhoneStateListener {

	private static XOnePhoneServiceListener mInstance = null;

	private ServiceState mServiceState = null;

	private XOnePhoneServiceListener() {
	}

	/**
	 * Registration happens once, on the first call; later calls return the same listener.
	 */
	public static XOnePhoneServiceListener getInstance() {

		if (mInstance == null) {
			mInstance = new XOnePhoneServiceListener();
			TelephonyManager mTelephonyManager = (TelephonyManager) xoneApp
					.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			mTelephonyManager.listen(mInstance,
					PhoneStateListener.LISTEN_SERVICE_STATE);
		}

		return mInstance;
	}

	public void onServiceStateChanged(ServiceState mServiceState) {
		this.mServiceState = mServiceState;
	}

	/**
	 * Null until the telephony service has delivered a first state.
	 */
	public ServiceState getServiceState() {
		return mServiceState;
	}
}
