/*
 * Connects an Activity to the external Baracoda reader service and relays its events to a Handler.
 * supportBaracoda checks the collection's "baracoda-connect" flag and that Bluetooth is on, asking
 * the user to enable it if not. connectToBaracodaManager then starts and binds the service. Once
 * bound, the ServiceConnection registers the callback stub, whose events become Handler messages
 * using the codes below. connectToDevice enables autoconnect and opens device selection when no
 * device is stored, and recycle undoes all of this and drops the held references.
 */
package com.pelvera.android.framework.hardware;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.baracoda.android.baracodamanager.IBaracodaReaderService;
import com.baracoda.android.baracodamanager.IBaracodaReaderServiceCallback;
import com.pelvera.android.framework.R;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;

import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class XoneBaracoda
{
	/**
	 * Handler message "what" codes; the callbacks put the read type or connection state in arg1,
	 * the ack id in arg2 and the read text in obj.
	 */
	public static final int MESSAGE_ON_READER_CHANGED = 1;
	public static final int MESSAGE_ON_CONNECTION_STATE_CHANGED = 2;
	public static final int MESSAGE_ON_AUTOCONNECT_STATE_CHANGED = 3;
	public static final int MESSAGE_ON_DATA_READ = 4;
	public static final int MESSAGE_ON_DATA_READ_WITH_APPLICATION_ACK = 5;
	public static final int MESSAGE_GET_INTERFACE_FINISH = 6;
	public static final int SHOW_BARACODA_ICON = 7;
	
	/**
	 * Request codes for startActivityForResult, to be matched in the owning Activity's result
	 * handling.
	 */
	public static final int ACTION_REQUEST_SEARCH_DEVICES_RESULT = 1;
	public static final int ACTION_REQUEST_ENABLE_BT_RESULT = 2;
	
	public static final String EXTRA_DEVICE = "device";
	
	/**
	 * Status codes returned by supportBaracoda and connectToBaracodaManager; BARACODA_NOT_SUPPORT
	 * is also the result when the flag is off or an exception occurs.
	 */
	public static final int BARACODA_NOT_SUPPORT = 0;
	public static final int BLUETOOTH_NOT_SUPPORT = 1;
	public static final int BARACODA_WAIT_FOR_BLUETOOTH = 2;
	public static final int BARACODA_WAIT_FOR_PAIRED = 3;
	public static final int BARACODA_SUPPORT_OK = 4; 
	/**
	 * Cache built on the first getBarcodeProp call and cleared only by recycle.
	 */
	private ArrayList <String> _listProps;  
	
	private Activity _activity = null;
	
	public IBaracodaReaderService baracodaService = null;
	public BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Whether Bluetooth was already on when supportBaracoda ran, so recycle turns the adapter off
	 * only if this code caused it to be on.
	 */
	private boolean btStackAtStartup = false;
	
	private Handler messageHandler = null;
	
	public XoneBaracoda (Activity activity, Handler messageHandler){
		this._activity = activity;
		this.messageHandler = messageHandler; 
	}
	
	private final ServiceConnection baracodaServiceConnection = new ServiceConnection() {

		// The callback is registered before the modes are set so no event is lost; any
		// RemoteException skips the rest, so MESSAGE_GET_INTERFACE_FINISH is posted only when all
		// three remote calls succeed.
		public void onServiceConnected(ComponentName className, IBinder service) {
			baracodaService = IBaracodaReaderService.Stub.asInterface(service);

			try {
				baracodaService.registerCallback(baracodaServiceCallback);
				baracodaService.setApplicationAck(false);
				baracodaService.setRawMode(false);
	
				messageHandler.obtainMessage(MESSAGE_GET_INTERFACE_FINISH, 0, 0).sendToTarget();
			} catch (RemoteException e) {
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			baracodaService = null;
		}

	};
	
	private IBaracodaReaderServiceCallback.Stub baracodaServiceCallback = new IBaracodaReaderServiceCallback.Stub(){

		public void onAutoConnectChanged() throws RemoteException {
			messageHandler.obtainMessage(MESSAGE_ON_AUTOCONNECT_STATE_CHANGED,0,0).sendToTarget();
		}

		public void onConnectionStateChanged(int state) throws RemoteException {
			messageHandler.obtainMessage(MESSAGE_ON_CONNECTION_STATE_CHANGED,state,0).sendToTarget();
		}

		public void onDataRead(int type, String data) throws RemoteException {
			// arg2 is -1 because plain reads carry no acknowledgement id.
			messageHandler.obtainMessage(MESSAGE_ON_DATA_READ, type, -1, data).sendToTarget();
		}

		// Image, prefix, separator, suffix, ack-mode, raw-mode and raw-data callbacks are accepted
		// and ignored.
		public void onImageRead(byte[] image) throws RemoteException {
		}

		public void onPrefixChanged() throws RemoteException {
		}

		public void onReaderChanged() throws RemoteException {
			messageHandler.obtainMessage(MESSAGE_ON_READER_CHANGED).sendToTarget();
		}

		public void onSeparatorChanged() throws RemoteException {
		}

		public void onSuffixChanged() throws RemoteException {
		}

		public void onApplicationAckChanged() throws RemoteException {
		}

		public void onRawModeChanged() throws RemoteException {
		}

		public void onDataReadWithApplicationAck(int type, int id, String data) throws RemoteException {
			messageHandler.obtainMessage(MESSAGE_ON_DATA_READ_WITH_APPLICATION_ACK, type, id, data).sendToTarget();
		}

		public void onRawDataRead(byte[] data) throws RemoteException {
		}
		
	};
	
	/**
	 * Returns names of the owner collection's "prop" nodes whose "barcode" attribute is "true";
	 * objItem is read only on the first call, and a list cut short by an exception is still cached
	 * and returned.
	 */
	public ArrayList <String> getBarcodeProp (final XoneDataObject objItem){
		
		if (_listProps != null){
			return _listProps;	
		} else {
			_listProps = new ArrayList<String>();
			
			try {
				XmlNodeList xlst;
				xlst = objItem.getOwnerCollection().GetNodeList("prop", "barcode", "true");
				for (int i=0;i<xlst.count();i++){
					_listProps.add(xlst.get(i).getAttrValue("name"));
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			return _listProps;
		}
	}
	
	/**
	 * Returns BLUETOOTH_NOT_SUPPORT with a toast when the device has no adapter,
	 * BARACODA_WAIT_FOR_BLUETOOTH after launching the enable prompt, or connectToBaracodaManager's
	 * result when Bluetooth is already on.
	 */
	public int supportBaracoda (Context context,final XoneDataObject objItem){
		int ret = BARACODA_NOT_SUPPORT;
		try{
			if (StringUtils.ParseBoolValue(objItem.getOwnerCollection().CollPropertyValue("baracoda-connect"),false)){
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				
				if (this.bluetoothAdapter == null) {
					Toast.makeText(context, R.string.bluetooth_not_supported, Toast.LENGTH_LONG).show();
					ret = BLUETOOTH_NOT_SUPPORT;
				} else{
					btStackAtStartup = bluetoothAdapter.isEnabled();
					if (!btStackAtStartup) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// The request code is 2, which also equals
						// ACTION_REQUEST_ENABLE_BT_RESULT, so the Activity's result handler can
						// call connectToBaracodaManager when the user agrees.
						this._activity.startActivityForResult(enableBtIntent, BARACODA_WAIT_FOR_BLUETOOTH);
						ret = BARACODA_WAIT_FOR_BLUETOOTH;
					} else {					
						ret = connectToBaracodaManager();
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Starts the service so it runs independently of this binding, then binds; returns
	 * BARACODA_SUPPORT_OK only when bindService reports true, otherwise unbinds and shows an alert
	 * saying the manager is not installed.
	 */
	public int connectToBaracodaManager(){
		int ret = BARACODA_NOT_SUPPORT;
		boolean bresult=false;
		try{
			if (this._activity != null){
				
				Intent baracodaServiceIntent = new Intent(IBaracodaReaderService.class.getName());
				_activity.startService(baracodaServiceIntent);
				bresult = _activity.bindService(baracodaServiceIntent, baracodaServiceConnection, Context.BIND_AUTO_CREATE);
			
				if (!bresult){
					this.unbindServiceConnectionSafely(this._activity, baracodaServiceConnection);
					AlertDialog alert = new AlertDialog.Builder(_activity).setMessage("No se encuentra instalada BaracodaManager.").setTitle("BaracodaManager Not Found").create();
					alert.show();
				} else {
					/**
					 * aun no estamos conectados al lector de baracodas, solo enlazados al servicio
					 */
					ret = BARACODA_SUPPORT_OK;
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return ret;
		
	}
	
	/**
	 * Does nothing until onServiceConnected has set baracodaService.
	 */
	public void connectToDevice() {
	 		if (baracodaService != null) {
			try {
				if (!baracodaService.getAutoConnect()) {				
					setAutoconnect(true);
					// Re-posts the interface-finished message so the handler refreshes its view
					// after autoconnect changes.
					this.messageHandler.obtainMessage(MESSAGE_GET_INTERFACE_FINISH, 0, 0).sendToTarget();
				}				
				// With no stored device address, the manager's own picker is opened and its result
				// arrives under ACTION_REQUEST_SEARCH_DEVICES_RESULT.
				if (getCurrentDevice() == null) {
					Intent intent = new Intent(
							"com.baracoda.android.baracodamanager.SelectDeviceActivity");
					_activity.startActivityForResult(intent, ACTION_REQUEST_SEARCH_DEVICES_RESULT);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Turns the service's stored address into a BluetoothDevice through the adapter set in
	 * supportBaracoda; null when unbound, when no address is stored or when the remote call fails.
	 */
	public BluetoothDevice getCurrentDevice() { 
	 		BluetoothDevice ret = null;
	 		if (baracodaService != null) {
			try {
				String deviceAddress = baracodaService.getAddress();
				if (deviceAddress != null) {
					ret = bluetoothAdapter.getRemoteDevice(deviceAddress);
				}
			} catch (RemoteException e) {
			}
		}
		return ret;
	}

	/**
	 * Writes only when the value differs; callers check baracodaService is non-null first.
	 */
	public void setAutoconnect(boolean bAutoconnect){
		try {
			if (bAutoconnect != baracodaService.getAutoConnect()) {
				baracodaService.setAutoConnect(bAutoconnect);
			}			
		} catch (RemoteException e){
		}
	}
	
	/**
	 * Unregisters the callback before disconnecting so the disconnect's state events are not
	 * posted to a handler about to be released; after this the instance cannot reconnect, since
	 * _activity and the callback are null.
	 */
	public void recycle(){
		try{
		
			if (_listProps != null){
				_listProps.clear();
				_listProps = null;
			}
			
			if (baracodaService != null){
				try {
					baracodaService.unregisterCallback(baracodaServiceCallback);
					// if autoconnect is enabled we disable it
					if (baracodaService.getAutoConnect()) {
						setAutoconnect(false);	
					}
					
					// if the connection state is not disconnected (0) we disconnect
					if (baracodaService.getConnectionState() != 0) {
						baracodaService.disconnect();
					}
				} catch (RemoteException e){
				}
				// Cleared even when a remote call failed, so later calls treat the service as
				// unbound.
				baracodaService = null;
			}
			
			//we unbind our baracodaServiceConnection
			unbindServiceConnectionSafely(_activity, baracodaServiceConnection);
	
			
			// if the bluetoothAdapter was disabled at startup we disable the bluetoothAdapter.
			if (!btStackAtStartup && bluetoothAdapter != null) {
				bluetoothAdapter.disable();
			}
			_activity = null;
			messageHandler = null;
			bluetoothAdapter = null;
			baracodaServiceCallback = null;
		} catch (Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Swallows exceptions such as unbinding a connection that was never bound, so recycle can
	 * always call it.
	 */
	private static void unbindServiceConnectionSafely(final Context mContext,
			final ServiceConnection mServiceConnection) {
		if (mContext != null && mServiceConnection != null)
			try {
				mContext.unbindService(mServiceConnection);
			} catch (Exception exc) {
			}
	}
	
}
