package com.pelvera.android.billing;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Gets the answers of the billing service for an activity and sends what it makes of them to the
 * activity's handler.
 */
public abstract class PurchaseObserver {
	private final Activity m_activity;
	private final Handler m_handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		m_activity = activity;
		m_handler = handler;
	}

	/** type is the kind of item asked about: "inapp" or "subs". */
	public abstract void onBillingSupported(boolean supported, String type);

	/** The state of a purchase as the store reports it later; nothing here listens for that. */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	/** No restore of transactions is asked for, so nothing calls it. */
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	public Activity getActivity() {
		return m_activity;
	}

	public void SendMessage(int what, int arg1, int arg2, Bundle data) {
		if (m_handler == null)
			return;
		Message msg = m_handler.obtainMessage(what, arg1, arg2);
		if (data != null)
			msg.setData(data);
		m_handler.sendMessage(msg);
	}
}
