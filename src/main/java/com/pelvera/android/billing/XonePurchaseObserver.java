/*
 * Turns billing callbacks from the base PurchaseObserver into SendMessage calls that carry
 * Bundles. Code 1000 reports whether billing is supported. Code 2022 reports purchase state
 * changes and restore-transaction outcomes. Every 2022 bundle carries the node name from
 * setCallbackNode, so that setter must run before the callbacks for "nodename" to be non-null.
 * User-facing text is a string resource whose name is a prefix followed by an index.
 */
package com.pelvera.android.billing;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;

import java.util.Date;

public class XonePurchaseObserver extends PurchaseObserver {
	/**
	 * Copied into each 2022 bundle under "nodename" and null until setCallbackNode is called.
	 */
	private String 				_callbackNode = null;
	
	private static final String TAG = "XoneBilling";

	public XonePurchaseObserver(Activity activity, Handler handler) {
		super(activity, handler);
	}

	public void setCallbackNode(String nodeName) {
		_callbackNode = nodeName;
	}
	
	@Override
	public void onBillingSupported(boolean supported, String type) {
        // The second SendMessage argument is 1 when supported and 0 when not. The type is attached
        // only when it is non-empty, so an empty type sends a null bundle.
        if (supported) {
        	Bundle data = null;
        	
			if(!TextUtils.isEmpty(type)) {
				data = new Bundle();
				data.putString("type", type);
			}
        	
        	SendMessage(1000,1,0,data);
        } else {
        	SendMessage(1000,0,0,null);
        }
    }
	
	@Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload) {

		String message = null;
		// The enum ordinal selects the resource: for example, ordinal 2 looks up the string named
		// purchase2. A missing resource is caught and leaves message null.
		final int nIndex = purchaseState.ordinal();
		
		try { 
			if (nIndex >= 0) {
				message = getActivity().getString(Res.getId(getActivity().getPackageName(),"string","purchase" + String.valueOf(nIndex)));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Bundle data = new Bundle();

		// Any state other than PURCHASED or CANCELED is reported as "refunded".
		if (purchaseState==Consts.PurchaseState.PURCHASED) 
			data.putString("result", "ok");
		else
			data.putString("result", purchaseState==Consts.PurchaseState.CANCELED ? "canceled" : "refunded");
		
		data.putString("nodename",_callbackNode);
		data.putString("message", message);
		data.putString("itemid", itemId);
		data.putInt("quantity",quantity);
		String sDate = Utils.getDateTimeFormatLocale(getActivity(),new Date(purchaseTime));
		data.putString("datepurchase",sDate);
		
		// Lists the keys meant as result fields. "nodename" is stored in the bundle but not listed
		// here.
		data.putStringArray("params", new String[] {"result","message","itemid","quantity","datepurchase"});
		
		SendMessage(2022, 0, 0, data);
	}
	
	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,Consts.ResponseCode responseCode) {
	}

	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,Consts.ResponseCode responseCode) {
		String message = null;
		// Uses the same lookup scheme with the prefix "code" and the index from
		// ResponseCode.getIndex. A negative index skips the lookup.
		final int nIndex = Consts.ResponseCode.getIndex(responseCode);

		try {
			if (nIndex >= 0) {
				message = getActivity().getString(Res.getId(getActivity().getPackageName(),"string","code" + String.valueOf(nIndex)));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Both branches send the same keys and differ only in "result" being "ok" or "error".
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			Bundle data = new Bundle();
			
			data.putString("nodename",_callbackNode);
			data.putString("result", "ok");
			data.putString("message", message);

			SendMessage(2022, 0, 0, data);
		} else {
			Bundle data = new Bundle();

			data.putString("nodename",_callbackNode);
			data.putString("result", "error");
			data.putString("message", message);

			SendMessage(2022, 0, 0, data);
		}
	}
}
