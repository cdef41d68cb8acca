package com.pelvera.android.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Sends an activity's payment requests to the store's billing service (version 2 of its
 * protocol). The service is bound at the first request; requests made meanwhile wait for it.
 * When it can't be bound, or binds without a binder, a support check is answered "unsupported"
 * and a purchase "service unavailable". Nothing here answers a purchase as paid: only the store
 * could.
 */
public class BillingService implements ServiceConnection {
	private static final String STORE_PACKAGE = "com.android.vending";
	private static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String SERVICE_INTERFACE = "com.android.vending.billing.IMarketBillingService";
	private static final String CHECK_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	private static final String PURCHASE = "REQUEST_PURCHASE";

	/** The purchase that an answer is about. */
	public static class RequestPurchase {
	}

	/** Named by the observer's answer to a restore, which is never asked for. */
	public static class RestoreTransactions {
	}

	private Context m_context;
	private IBinder m_service;
	private final ArrayList<Bundle> m_lstWaiting = new ArrayList<Bundle>();

	public void setContext(Context context) {
		m_context = context;
	}

	/**
	 * Asks whether items of the type ("inapp" or "subs") can be bought; the observer gets the
	 * answer. False when the service can't be bound.
	 */
	public boolean checkBillingSupported(String sType) {
		Bundle request = newRequest(CHECK_SUPPORTED);
		if (sType != null)
			request.putString("ITEM_TYPE", sType);
		return sendOrWait(request);
	}

	/**
	 * Asks the store to sell the item; it shows its own checkout page. False when the service
	 * can't be bound.
	 */
	public boolean requestPurchase(String sItemId, String sType, String sExtraData) {
		Bundle request = newRequest(PURCHASE);
		request.putString("ITEM_ID", sItemId);
		request.putString("ITEM_TYPE", sType);
		if (sExtraData != null)
			request.putString("DEVELOPER_PAYLOAD", sExtraData);
		return sendOrWait(request);
	}

	private Bundle newRequest(String sMethod) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", sMethod);
		request.putInt("API_VERSION", 2);
		request.putString("PACKAGE_NAME", m_context.getPackageName());
		return request;
	}

	private synchronized boolean sendOrWait(Bundle request) {
		if (m_service != null) {
			send(request);
			return true;
		}
		m_lstWaiting.add(request);
		if (bind())
			return true;
		m_lstWaiting.remove(request);
		refuse(request);
		return false;
	}

	private boolean bind() {
		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(STORE_PACKAGE);
		try {
			return m_context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			// SecurityException without the billing permission
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder service) {
		m_service = service;
		if (service == null) {
			try {
				m_context.unbindService(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ArrayList<Bundle> lstRequests = new ArrayList<Bundle>(m_lstWaiting);
		m_lstWaiting.clear();
		for (Bundle request : lstRequests) {
			if (m_service == null)
				refuse(request);
			else
				send(request);
		}
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name) {
		m_service = null;
	}

	/**
	 * The answer to a check goes to the observer; a purchase opens the store's checkout page,
	 * which answers the buyer itself.
	 */
	private void send(Bundle request) {
		try {
			Bundle response = call(request);
			int nCode = response.getInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_ERROR.ordinal());
			if (CHECK_SUPPORTED.equals(request.getString("BILLING_REQUEST"))) {
				ResponseHandler.billingSupported(nCode == Consts.ResponseCode.RESULT_OK.ordinal(), request.getString("ITEM_TYPE"));
				return;
			}
			PendingIntent checkout = response.getParcelable("PURCHASE_INTENT");
			if (checkout == null)
				ResponseHandler.purchaseResponse(Consts.ResponseCode.RESULT_ERROR);
			else
				m_context.startIntentSender(checkout.getIntentSender(), new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// The service went away
			e.printStackTrace();
			m_service = null;
			refuse(request);
		}
	}

	private void refuse(Bundle request) {
		if (CHECK_SUPPORTED.equals(request.getString("BILLING_REQUEST")))
			ResponseHandler.billingSupported(false, request.getString("ITEM_TYPE"));
		else
			ResponseHandler.purchaseResponse(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
	}

	/**
	 * The service's one call, as its interface marshals it: a bundle in, a bundle out.
	 */
	private Bundle call(Bundle request) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(SERVICE_INTERFACE);
			data.writeInt(1);
			request.writeToParcel(data, 0);
			m_service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			reply.readException();
			return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : new Bundle();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
