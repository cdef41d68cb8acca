// Stand-in for the Amazon in-app purchasing SDK (com.amazon.device.iap, IAP 2.0 API): the listener
// that the store's answers are delivered to. The SDK served on Maven Central lacks
// PurchasingService.IS_SANDBOX_MODE, which the code reads.
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

public interface PurchasingListener {

	void onProductDataResponse(ProductDataResponse productDataResponse);

	void onPurchaseResponse(PurchaseResponse purchaseResponse);

	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);

	void onUserDataResponse(UserDataResponse userDataResponse);
}
