package com.pelvera.android.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Speaks to the Market billing service (version 2) of the store app through its binder. Requests
 * are queued until the service is bound; when it can't be bound, or binds without a binder, the
 * queued requests are answered as unavailable (billing unsupported, service unavailable).
 * The response codes come back later as broadcasts, which are handed to this service as commands.
 */
public class BillingService extends Service implements ServiceConnection {
	private static final String TAG = "BillingService";

	// Protocol version 2 knows subscriptions.
	private static final int API_VERSION = 2;

	private static final SecureRandom RANDOM = new SecureRandom();

	private static IBinder mService;
	private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * A request to the billing service. runRequest runs it at once when the service is bound, else
	 * queues it and binds the service.
	 */
	abstract class BillingRequest {
		protected long mRequestId;

		public boolean runRequest() {
			if (runIfConnected()) {
				return true;
			}
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		public boolean runIfConnected() {
			if (mService != null) {
				try {
					mRequestId = run();
					if (mRequestId >= 0) {
						mSentRequests.put(mRequestId, this);
					}
					return true;
				} catch (RemoteException e) {
					onRemoteException(e);
				}
			}
			return false;
		}

		protected void onRemoteException(RemoteException e) {
			Log.w(TAG, "Remote billing service crashed", e);
			mService = null;
		}

		/**
		 * Answers the request when the billing service can't be reached.
		 */
		protected void onUnavailable() {
			responseCodeReceived(Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}

		protected abstract long run() throws RemoteException;

		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
		}

		protected Bundle makeRequestBundle(String sMethod) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, sMethod);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, API_VERSION);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}
	}

	class CheckBillingSupported extends BillingRequest {
		private final String mProductType;

		public CheckBillingSupported(String sProductType) {
			mProductType = sProductType;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
			if (mProductType != null) {
				request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mProductType);
			}
			Bundle response = sendBillingRequest(request);
			int nResponseCode = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
			boolean bSupported = (nResponseCode == Consts.ResponseCode.RESULT_OK.ordinal());
			ResponseHandler.checkBillingSupportedResponse(bSupported, mProductType);
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}

		@Override
		protected void onUnavailable() {
			ResponseHandler.checkBillingSupportedResponse(false, mProductType);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mProductType;
		public final String mDeveloperPayload;

		public RequestPurchase(String sProductId, String sProductType, String sDeveloperPayload) {
			mProductId = sProductId;
			mProductType = sProductType;
			mDeveloperPayload = sDeveloperPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mProductType);
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (pendingIntent == null) {
				Log.e(TAG, "Error with requestPurchase");
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		long mNonce;

		@Override
		protected long run() throws RemoteException {
			mNonce = RANDOM.nextLong();
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong(Consts.BILLING_REQUEST_NONCE, mNonce);
			Bundle response = sendBillingRequest(request);
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public BillingService() {
		super();
	}

	/**
	 * Lets the service be used as a plain object of an activity, without being started.
	 */
	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		return START_NOT_STICKY;
	}

	/**
	 * Handles the response code broadcast that the billing service sends for a request.
	 */
	public void handleCommand(Intent intent) {
		if (intent == null) {
			return;
		}
		if (Consts.ACTION_RESPONSE_CODE.equals(intent.getAction())) {
			long nRequestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1);
			int nResponseCode = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
			checkResponseCode(nRequestId, Consts.ResponseCode.valueOf(nResponseCode));
		}
	}

	private void checkResponseCode(long nRequestId, Consts.ResponseCode responseCode) {
		BillingRequest request = mSentRequests.remove(nRequestId);
		if (request != null) {
			request.responseCodeReceived(responseCode);
		}
	}

	public boolean checkBillingSupported(String sType) {
		CheckBillingSupported request = new CheckBillingSupported(sType);
		if (request.runRequest()) {
			return true;
		}
		request.onUnavailable();
		return false;
	}

	public boolean requestPurchase(String sProductId, String sProductType, String sDeveloperPayload) {
		return new RequestPurchase(sProductId, sProductType, sDeveloperPayload).runRequest();
	}

	private boolean bindToMarketBillingService() {
		try {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
			intent.setPackage(Consts.MARKET_PACKAGE_NAME);
			if (bindService(intent, this, Context.BIND_AUTO_CREATE)) {
				return true;
			}
			Log.e(TAG, "Could not bind to service.");
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception: " + e);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Could not bind to service: " + e);
		}
		return false;
	}

	/**
	 * The one call of the billing service's binder: a request bundle in, a response bundle out.
	 */
	private static Bundle sendBillingRequest(Bundle request) throws RemoteException {
		IBinder service = mService;
		if (service == null) {
			throw new RemoteException("Billing service not bound");
		}
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(Consts.MARKET_BILLING_SERVICE_DESCRIPTOR);
			data.writeInt(1);
			request.writeToParcel(data, 0);
			service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			reply.readException();
			if (reply.readInt() != 0) {
				return Bundle.CREATOR.createFromParcel(reply);
			}
			return new Bundle();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	private void runPendingRequests() {
		BillingRequest request;
		while ((request = mPendingRequests.peek()) != null) {
			if (request.runIfConnected()) {
				mPendingRequests.remove();
			} else {
				// The service went away or refused the call: the rest can't run either.
				failPendingRequests();
				return;
			}
		}
	}

	private void failPendingRequests() {
		BillingRequest request;
		while ((request = mPendingRequests.poll()) != null) {
			request.onUnavailable();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = service;
		if (service == null) {
			Log.e(TAG, "Billing service bound without a binder");
			failPendingRequests();
			unbind();
			return;
		}
		runPendingRequests();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.w(TAG, "Billing service disconnected");
		mService = null;
	}

	public void unbind() {
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// Not bound.
		}
	}
}
