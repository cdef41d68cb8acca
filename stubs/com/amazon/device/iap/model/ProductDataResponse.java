// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap.model, IAP 2.0 API): the
// answer to PurchasingService.getProductData. The stand-in store knows no product, so every SKU
// asked for is unavailable.
package com.amazon.device.iap.model;

import com.pelvera.annotations.ScriptAllowed;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// AmazonAppStore hands it to scripts wrapped in NativeObjectWrapper, which needs ScriptAllowed.
@ScriptAllowed
public final class ProductDataResponse {

	public enum RequestStatus {
		SUCCESSFUL,
		FAILED,
		NOT_SUPPORTED
	}

	private final RequestId mRequestId;
	private final RequestStatus mRequestStatus;
	private final Set<String> mUnavailableSkus;

	public ProductDataResponse(RequestId requestId, RequestStatus requestStatus, Set<String> unavailableSkus) {
		mRequestId = requestId;
		mRequestStatus = requestStatus;
		mUnavailableSkus = unavailableSkus == null ? Collections.<String>emptySet()
				: Collections.unmodifiableSet(new HashSet<String>(unavailableSkus));
	}

	@ScriptAllowed
	public RequestStatus getRequestStatus() {
		return mRequestStatus;
	}

	@Override
	public String toString() {
		return "ProductDataResponse(requestId=" + mRequestId + ", requestStatus=" + mRequestStatus
				+ ", unavailableSkus=" + mUnavailableSkus + ")";
	}
}
