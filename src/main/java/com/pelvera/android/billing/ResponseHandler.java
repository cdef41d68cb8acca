package com.pelvera.android.billing;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Hands the results of the billing service to the registered observer. There is one observer at
 * a time; results that come while none is registered are dropped.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	public static void checkBillingSupportedResponse(boolean supported, String type) {
		PurchaseObserver observer = getObserver();
		if (observer != null) {
			observer.postBillingSupported(supported, type);
		}
	}

	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		PurchaseObserver observer = getObserver();
		if (observer != null) {
			observer.startBuyPageActivity(pendingIntent, intent);
		}
	}

	public static void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		PurchaseObserver observer = getObserver();
		if (observer != null) {
			observer.postRequestPurchaseResponse(request, responseCode);
		}
	}

	public static void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		PurchaseObserver observer = getObserver();
		if (observer != null) {
			observer.postRestoreTransactionsResponse(request, responseCode);
		}
	}

	private static synchronized PurchaseObserver getObserver() {
		return sPurchaseObserver;
	}
}
