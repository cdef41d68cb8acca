// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap.model, IAP 2.0 API): the
// answer to a request for past purchases. The stand-in store has none.
package com.amazon.device.iap.model;

import com.pelvera.annotations.ScriptAllowed;

// AmazonAppStore hands it to scripts wrapped in NativeObjectWrapper, which needs ScriptAllowed.
@ScriptAllowed
public final class PurchaseUpdatesResponse {

	public enum RequestStatus {
		SUCCESSFUL,
		FAILED,
		NOT_SUPPORTED
	}

	private final RequestId mRequestId;
	private final RequestStatus mRequestStatus;

	public PurchaseUpdatesResponse(RequestId requestId, RequestStatus requestStatus) {
		mRequestId = requestId;
		mRequestStatus = requestStatus;
	}

	@ScriptAllowed
	public RequestStatus getRequestStatus() {
		return mRequestStatus;
	}

	@Override
	public String toString() {
		return "PurchaseUpdatesResponse(requestId=" + mRequestId + ", requestStatus=" + mRequestStatus + ")";
	}
}
