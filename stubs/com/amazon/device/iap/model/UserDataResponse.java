// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap.model, IAP 2.0 API): the
// answer to PurchasingService.getUserData. The stand-in store has no user, so it carries only the
// request and its status.
package com.amazon.device.iap.model;

import com.pelvera.annotations.ScriptAllowed;

// AmazonAppStore hands it to scripts wrapped in NativeObjectWrapper, which needs ScriptAllowed.
@ScriptAllowed
public final class UserDataResponse {

	public enum RequestStatus {
		SUCCESSFUL,
		FAILED,
		NOT_SUPPORTED
	}

	private final RequestId mRequestId;
	private final RequestStatus mRequestStatus;

	public UserDataResponse(RequestId requestId, RequestStatus requestStatus) {
		mRequestId = requestId;
		mRequestStatus = requestStatus;
	}

	@ScriptAllowed
	public RequestStatus getRequestStatus() {
		return mRequestStatus;
	}

	@Override
	public String toString() {
		return "UserDataResponse(requestId=" + mRequestId + ", requestStatus=" + mRequestStatus + ")";
	}
}
