// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap.model, IAP 2.0 API): the
// answer to PurchasingService.purchase. The stand-in store sells nothing, so it carries no receipt.
package com.amazon.device.iap.model;

import com.pelvera.annotations.ScriptAllowed;

// AmazonAppStore hands it to scripts wrapped in NativeObjectWrapper, which needs ScriptAllowed.
@ScriptAllowed
public final class PurchaseResponse {

	public enum RequestStatus {
		SUCCESSFUL,
		FAILED,
		INVALID_SKU,
		ALREADY_PURCHASED,
		NOT_SUPPORTED
	}

	private final RequestId mRequestId;
	private final RequestStatus mRequestStatus;

	public PurchaseResponse(RequestId requestId, RequestStatus requestStatus) {
		mRequestId = requestId;
		mRequestStatus = requestStatus;
	}

	@ScriptAllowed
	public RequestStatus getRequestStatus() {
		return mRequestStatus;
	}

	@Override
	public String toString() {
		return "PurchaseResponse(requestId=" + mRequestId + ", requestStatus=" + mRequestStatus + ")";
	}
}
