// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap, IAP 2.0 API). There is no
// Amazon Appstore on this host, so nothing can be bought: every request is answered through the
// registered listener as unavailable (NOT_SUPPORTED), which the caller sees as "unpaid". No
// purchase, receipt or user is ever made up.
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

public final class PurchasingService {

	/**
	 * Whether the SDK talks to the sandbox (the tester app) instead of the store. False here; only
	 * a test's own assignment changes it.
	 */
	public static boolean IS_SANDBOX_MODE = false;

	private static PurchasingListener sListener;

	private PurchasingService() {
	}

	public static synchronized void registerListener(Context context, PurchasingListener listener) {
		sListener = listener;
	}

	public static RequestId getUserData() {
		RequestId requestId = new RequestId();
		PurchasingListener listener = getListener();
		if (listener != null) {
			listener.onUserDataResponse(new UserDataResponse(requestId, UserDataResponse.RequestStatus.NOT_SUPPORTED));
		}
		return requestId;
	}

	public static RequestId getProductData(Set<String> skus) {
		RequestId requestId = new RequestId();
		PurchasingListener listener = getListener();
		if (listener != null) {
			listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.NOT_SUPPORTED, skus));
		}
		return requestId;
	}

	public static RequestId purchase(String sku) {
		RequestId requestId = new RequestId();
		PurchasingListener listener = getListener();
		if (listener != null) {
			listener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.NOT_SUPPORTED));
		}
		return requestId;
	}

	private static synchronized PurchasingListener getListener() {
		return sListener;
	}
}
