package com.pelvera.android.billing;

/**
 * Constants of the Market billing (version 2) protocol: the states of a purchase, the response
 * codes of the billing service and the keys of its request and response bundles.
 */
public class Consts {

	/**
	 * The state of a purchase, in the order of the values the billing service sends.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * Values out of range are taken as CANCELED.
		 */
		public static PurchaseState valueOf(int nIndex) {
			PurchaseState[] values = PurchaseState.values();
			if (nIndex < 0 || nIndex >= values.length) {
				return CANCELED;
			}
			return values[nIndex];
		}
	}

	/**
	 * The response codes of the billing service, in the order of their numeric values.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Values out of range are taken as RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int nIndex) {
			ResponseCode[] values = ResponseCode.values();
			if (nIndex < 0 || nIndex >= values.length) {
				return RESULT_ERROR;
			}
			return values[nIndex];
		}

		/**
		 * The numeric value of a code, -1 for none.
		 */
		public static int getIndex(ResponseCode code) {
			if (code == null) {
				return -1;
			}
			return code.ordinal();
		}
	}

	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE_NAME = "com.android.vending";
	public static final String MARKET_BILLING_SERVICE_DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

	// Broadcast the billing service sends with the response code of a request.
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";

	// Keys of the request bundle.
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
	public static final String BILLING_REQUEST_NONCE = "NONCE";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

	// Keys of the response bundle.
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
