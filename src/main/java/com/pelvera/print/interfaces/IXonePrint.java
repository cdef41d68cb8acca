package com.pelvera.print.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Interface of the print server service (package com.pelvera.print.server), which drives the
 * printers for the UI object's print functions. Written in the form of aidl's output: Stub is the
 * service side, its Proxy marshals each call through the binder.
 */
public interface IXonePrint extends IInterface {
	public void StartPrint() throws RemoteException;

	public void StartPrintInPrinter(String sPrinterType) throws RemoteException;

	public void EndPrint() throws RemoteException;

	public boolean hasPrintingAll() throws RemoteException;

	public boolean isSelectingPrinter() throws RemoteException;

	public String getLastErrorMessage() throws RemoteException;

	public void clear() throws RemoteException;

	public void UseLastPrinter(boolean bUseLast) throws RemoteException;

	public void Print(String sData) throws RemoteException;

	public void PrintLine(String sData) throws RemoteException;

	public void PrintCommand(String sCommand) throws RemoteException;

	public void LineFeed(int nLines) throws RemoteException;

	public void PrintBarcode(String sType, String sData, int nWidth, int nHeight) throws RemoteException;

	public void PrintPDF(String sPath) throws RemoteException;

	public void SetFeedMode(String sFeedMode) throws RemoteException;

	public void PrintBIDI(int nSize, String sLevel, String sData) throws RemoteException;

	public void PrintImage(String sPath, int nWidth, int nHeight, String sAlign, int nDithering) throws RemoteException;

	public static abstract class Stub extends Binder implements IXonePrint {
		private static final String DESCRIPTOR = "com.pelvera.print.interfaces.IXonePrint";

		static final int TRANSACTION_StartPrint = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_StartPrintInPrinter = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_EndPrint = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_hasPrintingAll = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_isSelectingPrinter = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getLastErrorMessage = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_clear = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_UseLastPrinter = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_Print = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_PrintLine = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_PrintCommand = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_LineFeed = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_PrintBarcode = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_PrintPDF = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_SetFeedMode = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_PrintBIDI = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_PrintImage = (IBinder.FIRST_CALL_TRANSACTION + 16);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The service object itself when it lives in this process, else a proxy for the binder.
		 */
		public static IXonePrint asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IXonePrint) {
				return (IXonePrint) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_StartPrint: {
					data.enforceInterface(DESCRIPTOR);
					this.StartPrint();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_StartPrintInPrinter: {
					data.enforceInterface(DESCRIPTOR);
					String sPrinterType = data.readString();
					this.StartPrintInPrinter(sPrinterType);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_EndPrint: {
					data.enforceInterface(DESCRIPTOR);
					this.EndPrint();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_hasPrintingAll: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.hasPrintingAll();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case TRANSACTION_isSelectingPrinter: {
					data.enforceInterface(DESCRIPTOR);
					boolean _result = this.isSelectingPrinter();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case TRANSACTION_getLastErrorMessage: {
					data.enforceInterface(DESCRIPTOR);
					String _result = this.getLastErrorMessage();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case TRANSACTION_clear: {
					data.enforceInterface(DESCRIPTOR);
					this.clear();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_UseLastPrinter: {
					data.enforceInterface(DESCRIPTOR);
					boolean bUseLast = data.readInt() != 0;
					this.UseLastPrinter(bUseLast);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_Print: {
					data.enforceInterface(DESCRIPTOR);
					String sData = data.readString();
					this.Print(sData);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_PrintLine: {
					data.enforceInterface(DESCRIPTOR);
					String sData = data.readString();
					this.PrintLine(sData);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_PrintCommand: {
					data.enforceInterface(DESCRIPTOR);
					String sCommand = data.readString();
					this.PrintCommand(sCommand);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_LineFeed: {
					data.enforceInterface(DESCRIPTOR);
					int nLines = data.readInt();
					this.LineFeed(nLines);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_PrintBarcode: {
					data.enforceInterface(DESCRIPTOR);
					String sType = data.readString();
					String sData = data.readString();
					int nWidth = data.readInt();
					int nHeight = data.readInt();
					this.PrintBarcode(sType, sData, nWidth, nHeight);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_PrintPDF: {
					data.enforceInterface(DESCRIPTOR);
					String sPath = data.readString();
					this.PrintPDF(sPath);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_SetFeedMode: {
					data.enforceInterface(DESCRIPTOR);
					String sFeedMode = data.readString();
					this.SetFeedMode(sFeedMode);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_PrintBIDI: {
					data.enforceInterface(DESCRIPTOR);
					int nSize = data.readInt();
					String sLevel = data.readString();
					String sData = data.readString();
					this.PrintBIDI(nSize, sLevel, sData);
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_PrintImage: {
					data.enforceInterface(DESCRIPTOR);
					String sPath = data.readString();
					int nWidth = data.readInt();
					int nHeight = data.readInt();
					String sAlign = data.readString();
					int nDithering = data.readInt();
					this.PrintImage(sPath, nWidth, nHeight, sAlign, nDithering);
					reply.writeNoException();
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IXonePrint {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void StartPrint() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_StartPrint, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void StartPrintInPrinter(String sPrinterType) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sPrinterType);
					mRemote.transact(Stub.TRANSACTION_StartPrintInPrinter, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void EndPrint() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_EndPrint, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean hasPrintingAll() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_hasPrintingAll, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean isSelectingPrinter() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isSelectingPrinter, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getLastErrorMessage() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLastErrorMessage, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void clear() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_clear, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void UseLastPrinter(boolean bUseLast) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(bUseLast ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_UseLastPrinter, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void Print(String sData) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sData);
					mRemote.transact(Stub.TRANSACTION_Print, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void PrintLine(String sData) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sData);
					mRemote.transact(Stub.TRANSACTION_PrintLine, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void PrintCommand(String sCommand) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sCommand);
					mRemote.transact(Stub.TRANSACTION_PrintCommand, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void LineFeed(int nLines) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(nLines);
					mRemote.transact(Stub.TRANSACTION_LineFeed, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void PrintBarcode(String sType, String sData, int nWidth, int nHeight) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sType);
					_data.writeString(sData);
					_data.writeInt(nWidth);
					_data.writeInt(nHeight);
					mRemote.transact(Stub.TRANSACTION_PrintBarcode, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void PrintPDF(String sPath) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sPath);
					mRemote.transact(Stub.TRANSACTION_PrintPDF, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void SetFeedMode(String sFeedMode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sFeedMode);
					mRemote.transact(Stub.TRANSACTION_SetFeedMode, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void PrintBIDI(int nSize, String sLevel, String sData) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(nSize);
					_data.writeString(sLevel);
					_data.writeString(sData);
					mRemote.transact(Stub.TRANSACTION_PrintBIDI, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void PrintImage(String sPath, int nWidth, int nHeight, String sAlign, int nDithering) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sPath);
					_data.writeInt(nWidth);
					_data.writeInt(nHeight);
					_data.writeString(sAlign);
					_data.writeInt(nDithering);
					mRemote.transact(Stub.TRANSACTION_PrintImage, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
