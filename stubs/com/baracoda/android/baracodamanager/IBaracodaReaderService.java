// Stand-in for the Baracoda reader service AIDL interface (a device SDK, not served by Maven
// Central). Only the calls that XoneBaracoda, EditView and EditMapView make. A remote reader service can't be spoken to
// through this stand-in: its proxy answers every call with a RemoteException, which the caller
// handles as a failed call.
package com.baracoda.android.baracodamanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBaracodaReaderService extends IInterface {

	public void registerCallback(IBaracodaReaderServiceCallback callback) throws RemoteException;

	public void unregisterCallback(IBaracodaReaderServiceCallback callback) throws RemoteException;

	public void setApplicationAck(boolean bAck) throws RemoteException;

	public void setRawMode(boolean bRawMode) throws RemoteException;

	public boolean getAutoConnect() throws RemoteException;

	public void setAutoConnect(boolean bAutoConnect) throws RemoteException;

	public String getAddress() throws RemoteException;

	public int getConnectionState() throws RemoteException;

	public void connect(String sAddress) throws RemoteException;

	public void disconnect() throws RemoteException;

	public static abstract class Stub extends Binder implements IBaracodaReaderService {

		private static final String DESCRIPTOR = "com.baracoda.android.baracodamanager.IBaracodaReaderService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service object itself when it lives in this process, else a proxy that refuses.
		 */
		public static IBaracodaReaderService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IBaracodaReaderService) {
				return (IBaracodaReaderService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IBaracodaReaderService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			private static RemoteException unavailable() {
				return new RemoteException("Baracoda reader service protocol not available (stand-in)");
			}

			public void registerCallback(IBaracodaReaderServiceCallback callback) throws RemoteException { throw unavailable(); }
			public void unregisterCallback(IBaracodaReaderServiceCallback callback) throws RemoteException { throw unavailable(); }
			public void setApplicationAck(boolean bAck) throws RemoteException { throw unavailable(); }
			public void setRawMode(boolean bRawMode) throws RemoteException { throw unavailable(); }
			public boolean getAutoConnect() throws RemoteException { throw unavailable(); }
			public void setAutoConnect(boolean bAutoConnect) throws RemoteException { throw unavailable(); }
			public String getAddress() throws RemoteException { throw unavailable(); }
			public int getConnectionState() throws RemoteException { throw unavailable(); }
			public void connect(String sAddress) throws RemoteException { throw unavailable(); }
			public void disconnect() throws RemoteException { throw unavailable(); }
		}
	}
}
