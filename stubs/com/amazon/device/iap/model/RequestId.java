// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap.model, IAP 2.0 API): the id
// of a request, a random UUID as in the SDK.
package com.amazon.device.iap.model;

import java.util.UUID;

public final class RequestId {
	private final String mId;

	public RequestId() {
		mId = UUID.randomUUID().toString();
	}

	@Override
	public String toString() {
		return mId;
	}

	@Override
	public boolean equals(Object other) {
		return (other instanceof RequestId) && mId.equals(((RequestId) other).mId);
	}

	@Override
	public int hashCode() {
		return mId.hashCode();
	}
}
