package com.pelvera.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Receives the results of the billing requests. The results are handed to the subclass on the
 * thread of the handler given to the constructor, which is the one of the activity.
 */
public abstract class PurchaseObserver {
	private static final String TAG = "PurchaseObserver";

	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	/**
	 * Whether the billing service supports the items of the given type ("inapp" or "subs").
	 */
	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * Sends a message with the given data to the activity's handler.
	 */
	public void SendMessage(int what, int arg1, int arg2, Bundle data) {
		if (mHandler == null) {
			return;
		}
		Message msg = mHandler.obtainMessage(what, arg1, arg2);
		if (data != null) {
			msg.setData(data);
		}
		mHandler.sendMessage(msg);
	}

	/**
	 * Shows the checkout page that the billing service returned for a purchase request.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (Exception e) {
			Log.e(TAG, "Error starting the checkout page", e);
		}
	}

	void postBillingSupported(final boolean supported, final String type) {
		if (mHandler == null) {
			onBillingSupported(supported, type);
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported, type);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		if (mHandler == null) {
			onRequestPurchaseResponse(request, responseCode);
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
		if (mHandler == null) {
			onRestoreTransactionsResponse(request, responseCode);
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
