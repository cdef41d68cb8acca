/*
 * Watches the call states of a single phone call and, when the call ends, runs the company
 * object's "oncallend" node with the number in ##NUMERO## and the duration in seconds in
 * ##DURACION##. register subscribes to call-state changes. Going off-hook stamps the start time,
 * and IDLE after off-hook sets the variables and runs the node. Any IDLE unregisters the listener,
 * so each call needs a new register.
 */
package com.pelvera.android.framework.listeners;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IXoneObject;

public class XOnePhoneCallListener extends PhoneStateListener {
	public static final String NODE_ONCALLSTART = "oncallstart";
	public static final String NODE_ONCALLEND = "oncallend";
	private long nStartTime = 0;
	private String sPhoneNumber = null;

	/**
	 * -1 means no state has been seen yet, so an IDLE before any off-hook does not fire the node.
	 */
	private int nPreviousState = -1;

	public XOnePhoneCallListener(String phoneNumber) {
		sPhoneNumber = phoneNumber;
	}

	private void setPreviousState(int nState) {
		nPreviousState = nState;
	}

	private int getPreviousState() {
		return nPreviousState;
	}

	public void register() {
		TelephonyManager telephonyManager = (TelephonyManager) xoneApp.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
	}

	public void unregister() {
		TelephonyManager telephonyManager = (TelephonyManager) xoneApp.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager
				.listen(this, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public void onCallStateChanged(int nState, String incomingNumber) {

		switch (nState) {
		case TelephonyManager.CALL_STATE_RINGING:
			setPreviousState(nState);
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			setPreviousState(nState);
			nStartTime = System.currentTimeMillis();
		break;
		case TelephonyManager.CALL_STATE_IDLE:
			// Only the off-hook to IDLE transition counts as a finished call; a ringing call that
			// was never answered only records IDLE.
			if (getPreviousState() == TelephonyManager.CALL_STATE_OFFHOOK) {
				setPreviousState(nState);
				if (xoneApp.getAppData()!=null){
					try {
						IXoneObject mCurrentEnterprise = (IXoneObject) xoneApp.getAppData().getCompany();
						// Variables are set before ExecuteNode so the node can read them; nothing
						// runs when the company lacks the node.
						if ((mCurrentEnterprise!=null) && (mCurrentEnterprise.GetNode(NODE_ONCALLEND)!=null)){
							addLastCallDetails(mCurrentEnterprise);
							mCurrentEnterprise.ExecuteNode(NODE_ONCALLEND);
						}
					} catch (Exception ex){
						ex.printStackTrace();
					}
				}
			} else {
				setPreviousState(nState);
			}
			unregister();
			break;
		}
	}

	private void addLastCallDetails(IXoneObject mCurrentEnterprise) {

		mCurrentEnterprise.setVariables("##NUMERO##", sPhoneNumber);
		// Integer division truncates: start at 10000 ms and end at 75500 ms give 65500 / 1000 = 65
		// seconds.
		mCurrentEnterprise.setVariables("##DURACION##", (System.currentTimeMillis() - nStartTime) / 1000);
	}

}
