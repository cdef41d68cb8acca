package com.pelvera.replicator.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote interface of the replicator service (the binder handed out by onBind), written the way
 * the aidl tool lays it out: the interface, its Stub (service side) and the Stub's Proxy (client
 * side).
 */
public interface IReplicaRemoteService extends IInterface
{
	public static abstract class Stub extends Binder implements IReplicaRemoteService
	{
		private static final String DESCRIPTOR = "com.pelvera.replicator.interfaces.IReplicaRemoteService";

		static final int TRANSACTION_getCounter = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getRecOperations = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getSendOperations = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_ForceReplica = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_getRecords = (IBinder.FIRST_CALL_TRANSACTION + 4);

		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The local object when the binder lives in this process, else a proxy; null for null.
		 */
		public static IReplicaRemoteService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IReplicaRemoteService)
				return (IReplicaRemoteService) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_getCounter:
				{
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getCounter();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getRecOperations:
				{
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getRecOperations();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_getSendOperations:
				{
					data.enforceInterface(DESCRIPTOR);
					int _result = this.getSendOperations();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case TRANSACTION_ForceReplica:
				{
					data.enforceInterface(DESCRIPTOR);
					this.ForceReplica();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_getRecords:
				{
					data.enforceInterface(DESCRIPTOR);
					String _arg0 = data.readString();
					int[] _result = this.getRecords(_arg0);
					reply.writeNoException();
					reply.writeIntArray(_result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IReplicaRemoteService
		{
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			private int callInt(int nCode) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(nCode, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getCounter() throws RemoteException
			{
				return callInt(Stub.TRANSACTION_getCounter);
			}

			@Override
			public int getRecOperations() throws RemoteException
			{
				return callInt(Stub.TRANSACTION_getRecOperations);
			}

			@Override
			public int getSendOperations() throws RemoteException
			{
				return callInt(Stub.TRANSACTION_getSendOperations);
			}

			@Override
			public void ForceReplica() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_ForceReplica, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int[] getRecords(String app) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(app);
					mRemote.transact(Stub.TRANSACTION_getRecords, _data, _reply, 0);
					_reply.readException();
					return _reply.createIntArray();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	public int getCounter() throws RemoteException;

	public int getRecOperations() throws RemoteException;

	public int getSendOperations() throws RemoteException;

	public void ForceReplica() throws RemoteException;

	public int[] getRecords(String app) throws RemoteException;
}
