package com.pelvera.android.billing;

/**
 * Hands the billing service's answers to the observer registered last; with none they are lost.
 */
public class ResponseHandler {
	private static PurchaseObserver s_observer;

	public static synchronized void register(PurchaseObserver observer) {
		s_observer = observer;
	}

	static synchronized void billingSupported(boolean bSupported, String sType) {
		if (s_observer != null)
			s_observer.onBillingSupported(bSupported, sType);
	}

	static synchronized void purchaseResponse(Consts.ResponseCode code) {
		if (s_observer != null)
			s_observer.onRequestPurchaseResponse(new BillingService.RequestPurchase(), code);
	}
}
