package com.pelvera.android.billing;

/**
 * The values of the store's billing service (version 2) that reach the purchase observer.
 */
public class Consts {

	/**
	 * The state of a purchase, in the order of the numbers the service gives them.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	/**
	 * The answer to a request, in the order of the numbers the service gives them; the observer
	 * shows the string "code" plus that number.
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
		 * The number of a code, -1 for none.
		 */
		public static int getIndex(ResponseCode code) {
			return code == null ? -1 : code.ordinal();
		}
	}
}
