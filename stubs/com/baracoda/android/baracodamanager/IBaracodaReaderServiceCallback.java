// Stand-in for the Baracoda reader service callback AIDL interface (a device SDK, not served by
// Maven Central). Only the callbacks that XoneBaracoda implements; its Stub is the local binder
// object handed to the service.
package com.baracoda.android.baracodamanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBaracodaReaderServiceCallback extends IInterface {

	public void onAutoConnectChanged() throws RemoteException;

	public void onConnectionStateChanged(int state) throws RemoteException;

	public void onDataRead(int type, String data) throws RemoteException;

	public void onImageRead(byte[] image) throws RemoteException;

	public void onPrefixChanged() throws RemoteException;

	public void onReaderChanged() throws RemoteException;

	public void onSeparatorChanged() throws RemoteException;

	public void onSuffixChanged() throws RemoteException;

	public void onApplicationAckChanged() throws RemoteException;

	public void onRawModeChanged() throws RemoteException;

	public void onDataReadWithApplicationAck(int type, int id, String data) throws RemoteException;

	public void onRawDataRead(byte[] data) throws RemoteException;

	public static abstract class Stub extends Binder implements IBaracodaReaderServiceCallback {

		private static final String DESCRIPTOR = "com.baracoda.android.baracodamanager.IBaracodaReaderServiceCallback";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
