/*
 * Drives an external card pinpad for the scripting runtime by exchanging intents with a separate
 * pinpad service. Script calls arrive through Invoke, which dispatches by lowercase name to
 * connect, a transaction method or disconnect. connect turns Bluetooth on, registers the response
 * receiver and starts the service. Each transaction stores the caller's result object, sends a
 * command (or a canned reply in debug mode) and then polls in 100 ms steps. The response receiver
 * runs independently: it writes the shared nStatus and sData fields and fills the stored result
 * object with ticket texts, owner name, transaction id and error flag. connect must come first
 * because it is what registers that receiver.
 */
package com.pelvera.android.script.runtimeobjects;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class PinpadPayment implements IRuntimeObject {
	/**
	 * Implicit intent actions used with the pinpad service: START and STOP go out through
	 * startService, REQUEST carries a command string in EXTRA_DATA, and RESPONSE broadcasts come
	 * back with EXTRA_STATUS and EXTRA_DATA.
	 */
	public static final String ACTION_START = "es.itos.pinpad.intent.action.START";
    public static final String ACTION_STOP = "es.itos.pinpad.intent.action.STOP";
    public static final String ACTION_REQUEST = "es.itos.pinpad.intent.action.REQUEST";
    public static final String ACTION_RESPONSE = "es.itos.pinpad.intent.action.RESPONSE";
    public static final String EXTRA_STATUS = "es.itos.pinpad.intent.extra.STATUS";
    public static final String EXTRA_ADDRESS = "es.itos.pinpad.intent.extra.ADDRESS";
    public static final String EXTRA_DATA = "es.itos.pinpad.intent.extra.DATA";
    /**
     * Status codes read from EXTRA_STATUS of a response; FINISH, ERROR and BUSY end
     * waitForResponse, while doConnect waits for READY or ERROR.
     */
    public static final int STATUS_READY = 0;
    public static final int STATUS_FINISH = 1;
    public static final int STATUS_UPDATE = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_BUSY = 4;
    
    /**
     * 1200 steps of 100 ms give waitForResponse a limit of 120 seconds per transaction.
     */
    private static final int TIMEOUT        = 20 * 60; // polling steps of 100 ms
    
    /**
     * Field names on the script's result data object; amount, receipt, cashier and cash register
     * ids are read as inputs, transactionid is both read as input and overwritten with the id
     * parsed from the ticket, and the rest are written back.
     */
    private static final String KEY_PROPERTY_AMOUNT             = "amount";
    private static final String KEY_PROPERTY_RECEIPT_ID         = "receiptid";
    private static final String KEY_PROPERTY_CASHIER_ID         = "cashierid";
    private static final String KEY_PROPERTY_CASH_REGISTER_ID   = "cashregisterid";
    private static final String KEY_PROPERTY_STATUS             = "status";
    private static final String KEY_PROPERTY_ERROR              = "error";
    private static final String KEY_PROPERTY_DATA               = "data";
    private static final String KEY_PROPERTY_CLIENT_TICKET      = "clientticket";
    private static final String KEY_PROPERTY_BUSINESS_TICKET    = "businessticket";
    private static final String KEY_PROPERTY_TRANSACTION_ID     = "transactionid";
    private static final String KEY_PROPERTY_OWNER_NAME         = "ownername";
    private static final String KEY_PROPERTY_IS_SIGNED_TICKET   = "issignedticket";
    
    /**
     * Context used for every receiver registration, service intent and broadcast; it comes from
     * the constructor.
     */
    private Context _context = null;
    /**
     * When true, no intents reach the pinpad service and the helper methods broadcast canned
     * responses instead; only setDebugMode changes it.
     */
    private boolean bIsDebugMode = false;
    /**
     * Last Bluetooth adapter state reported to mBluetoothStateReceiver and polled by
     * enableBluetooth; it is reset to 0 before each enable attempt.
     */
    private int nBluetoothState = 0;
    /**
     * Static, so the adapter fetched once is reused by every instance; isBluetoothReady does not
     * use it and fetches its own.
     */
    private static BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Written by the response receiver and read by the polling loops on the calling thread, hence
     * volatile. Callers set it to 666, which matches none of the STATUS_ codes, before each
     * request, so a status left from an earlier call cannot end the new wait.
     */
    private volatile int nStatus = 0;
    /**
     * Result object of the transaction in progress; each transaction method sets it before
     * sending, and the response receiver fills it later.
     */
    private IXoneObject mResultObject = null;
    /**
     * Raw EXTRA_DATA of the last response, or an error text set by enableBluetooth; parseTicket
     * reads it.
     */
    private String sData = null;

    /**
     * Handles RESPONSE broadcasts. When registered without a Handler, onReceive runs on the main
     * thread, so the polling loops only see its updates if the script call runs on another thread.
     */
    private BroadcastReceiver mResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A response missing EXTRA_STATUS yields -1, which falls to the default branch and is
            // only logged.
            nStatus = intent.getIntExtra(EXTRA_STATUS, -1);
            sData = intent.getStringExtra(EXTRA_DATA);

            switch (nStatus) {
                case PinpadPayment.STATUS_READY:
                	Utils.DebugLog("XoneAndroidFramework","Pinpad connection OK!");
                    break;
                case PinpadPayment.STATUS_FINISH:
                	Utils.DebugLog("XoneAndroidFramework","Pinpad finish");
                	// Only a payload whose first line is "000" counts as success and gets error 0.
                	// Any other prefix records error 1, while waitForResponse still returns 0
                	// because the status is FINISH.
                	if( sData.startsWith("000\n") )
                		fillResultObject(0);
                	else
                		fillResultObject(1);
                    break;
                case PinpadPayment.STATUS_UPDATE:
                	Utils.DebugLog("XoneAndroidFramework","Pinpad update");
                    break;
                // ERROR and BUSY are recorded as failures and also end waitForResponse, which then
                // returns -1.
                case PinpadPayment.STATUS_ERROR:
                	Utils.DebugLog("XoneAndroidFramework","Pinpad error");
                	fillResultObject(1);
                    // Some error took place, see data field for information
                    break;
                case PinpadPayment.STATUS_BUSY:
                	Utils.DebugLog("XoneAndroidFramework","Pinpad busy");
                	fillResultObject(1);
                    break;
                default:
                	Utils.DebugLog("XoneAndroidFramework","\u00ef\u00bf\u00bdWhat happened here? Pinpad default case status: " + nStatus + " data: " + sData);
            }
        }
    };
    
    /**
     * Tracks Bluetooth state changes only while enableBluetooth is waiting for the adapter; any
     * other action resets the state to 0.
     */
    private BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	final String sAction = intent.getAction();
        	
            // EXTRA_STATE holds the new adapter state; ERROR is the default when it is missing,
            // and it never equals STATE_ON.
            if( !TextUtils.isEmpty(sAction) && sAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED) ) {
            	nBluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 
            			BluetoothAdapter.ERROR);
            }
            else
            	nBluetoothState = 0;
        }
    };
    
    /**
     * Script-visible member descriptions keyed by lowercase name, built once in the constructor.
     */
    private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;
    /**
     * Each entry is stored under its lowercased name so GetTypeInfo finds it regardless of case.
     * Connect and Disconnect take no parameters, SetDebugMode takes one flag, SendCommand takes
     * the result object and a command, and the other functions take the result object alone.
     */
    private void CreateTypeInfoData() {
        m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
        
        XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("Connect", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
        
        XoneVBSTypeInfoHolder ti1 = new XoneVBSTypeInfoHolder("SetDebugMode", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti1.AddParam("debugmode", 6, false);        
        m_lstTypeInfoList.put(ti1.getName().toLowerCase(), ti1);
        
        XoneVBSTypeInfoHolder ti2 = new XoneVBSTypeInfoHolder("CancelTransaction", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti2.AddParam("resultdataobject", 8, false);
        m_lstTypeInfoList.put(ti2.getName().toLowerCase(), ti2);
        
        XoneVBSTypeInfoHolder ti3 = new XoneVBSTypeInfoHolder("ReturnLastTransaction", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti3.AddParam("resultdataobject", 8, false);
        m_lstTypeInfoList.put(ti3.getName().toLowerCase(), ti3);
        
        XoneVBSTypeInfoHolder ti4 = new XoneVBSTypeInfoHolder("ReturnTransaction", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti4.AddParam("resultdataobject", 8, false);
        m_lstTypeInfoList.put(ti4.getName().toLowerCase(), ti4);
        
        XoneVBSTypeInfoHolder ti5 = new XoneVBSTypeInfoHolder("Payment", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti5.AddParam("resultdataobject", 8, false);
        m_lstTypeInfoList.put(ti5.getName().toLowerCase(), ti5);
        
        XoneVBSTypeInfoHolder ti6 = new XoneVBSTypeInfoHolder("Refund", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti6.AddParam("resultdataobject", 8, false);
        m_lstTypeInfoList.put(ti6.getName().toLowerCase(), ti6);
        
        XoneVBSTypeInfoHolder ti7 = new XoneVBSTypeInfoHolder("SendCommand", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti7.AddParam("resultdataobject", 8, false);
        ti7.AddParam("command", 1, false);
        m_lstTypeInfoList.put(ti7.getName().toLowerCase(), ti7);
        
        XoneVBSTypeInfoHolder ti8 = new XoneVBSTypeInfoHolder("Disconnect", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti8.getName().toLowerCase(), ti8);
    }
    
    /**
     * Builds the type info table immediately, so GetTypeInfo works before any call; Bluetooth and
     * the service are not touched until connect.
     */
    public PinpadPayment(Context context, IXoneApp app) {
    	_context = context;
    	CreateTypeInfoData();
    }

    @Override
    public String getName() { return PinpadPayment.class.getSimpleName(); }

    @Override
    public String getDefaultMethod() { return null; }

    @Override
    public IRuntimeScope getScope() { return null; }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
    	// Lower-cases the requested name to match the keys from CreateTypeInfoData; an unknown
    	// name returns null.
    	return m_lstTypeInfoList.get(ElementName.toLowerCase());
    }

    @Override
    public Object GetPropertyManager(String PropertyName,
                                     Object[] PropertyParams) throws XoneScriptException {
        return null;
    }

    @Override
    public Object Invoke(String FunctionName, int FunctionType,
                         Object[] FunctionParams) throws Exception {
    	// Function names are matched case-insensitively. A match returns straight from the try,
    	// and a name that matches nothing falls through to the exception after it.
    	try {
	    	final String sFunctionName = FunctionName.toLowerCase();
	    	
	    	if( sFunctionName.equals("connect") )
	    		return connect();
	    	else if( sFunctionName.equals("setdebugmode") )
	    		return setDebugMode(FunctionParams);
	    	else if( sFunctionName.equals("payment") )
	    		return payment(FunctionParams);
	    	else if( sFunctionName.equals("refund") )
	    		return refund(FunctionParams);
	    	else if( sFunctionName.equals("canceltransaction") )
	    		return cancelTransaction(FunctionParams);
	    	else if( sFunctionName.equals("returntransaction") )
	    		return returnTransaction(FunctionParams);
	    	else if( sFunctionName.equals("returnlasttransaction") )
	    		return returnLastTransaction(FunctionParams);
	    	else if( sFunctionName.equals("sendcommand") )
	    		return sendCommand(FunctionParams);
	    	else if( sFunctionName.equals("disconnect") )
	    		return disconnect();
    	} catch( Exception ex ) {
    		// Any failure in a call, including a failed connect, unregisters the response receiver
    		// and stops the service before the exception is rethrown. After that, responses are no
    		// longer received until connect runs again.
    		Utils.DebugLog("XoneAndroidFramework", getName() + ": Exception thrown in Invoke(). Closing safely...");
    		disconnect(); // Just to save resources
    		throw ex;
    	}

        // An unknown member name raises this without disconnecting, because it is thrown outside
        // the try.
        throw new Exception(getName() + ": Funci\u00ef\u00bf\u00bdn/m\u00ef\u00bf\u00bdtodo/propiedad " + FunctionName
        		+ " no implementada.");
    }

    /*
     * PinPad payment related API:
     */
    @ScriptAllowed
    public int connect() throws Exception {
    	// Bluetooth must be on before the service starts; enableBluetooth throws if it cannot turn
    	// it on within 10 seconds, and doConnect is then never reached.
    	enableBluetooth();
    	return doConnect();
    }
    
    @ScriptAllowed
    public boolean setDebugMode(Object... FunctionParams) throws Exception {
        final String FunctionName = "SetDebugMode";
        
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        // Boolean.parseBoolean accepts only "true" in any case, so an argument of "1" or "yes"
        // turns debug mode off.
        bIsDebugMode = Boolean.parseBoolean(StringUtils.SafeToString(FunctionParams[0]));
        
        return bIsDebugMode;
    }
    
    @ScriptAllowed
    public int payment(Object... FunctionParams) throws Exception {
        final String FunctionName = "Payment";
        Double fAmount = null;
        String sReceiptId = null;
        String sCashierId = null;
        String sCashRegisterId = null;
        
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        
        // The result object is both the input carrier, holding the amount and optional receipt,
        // cashier and cash register ids, and the place the response is written to.
        mResultObject = (IXoneObject)FunctionParams[0];
        isResultObjectSet(FunctionName);
        
        // The amount comes from GetDblVal; the three id fields are text and may be empty, which
        // only drops the extras from the command.
        fAmount = ((IXoneObject)FunctionParams[0]).GetDblVal(KEY_PROPERTY_AMOUNT);
        sReceiptId = ((IXoneObject)FunctionParams[0]).GetRawStringField(KEY_PROPERTY_RECEIPT_ID);
        sCashierId = ((IXoneObject)FunctionParams[0]).GetRawStringField(KEY_PROPERTY_CASHIER_ID);
        sCashRegisterId = ((IXoneObject)FunctionParams[0]).GetRawStringField(KEY_PROPERTY_CASH_REGISTER_ID);
        
        // Rejects a null or non-positive amount before Bluetooth is checked or anything is sent.
        isAmountValid(FunctionName, fAmount);
        // Checked even in debug mode, so mock runs still need an enabled adapter.
        isBluetoothReady();
        // Cleared to a value outside the status codes so a status from the previous response
        // cannot end the wait below at once.
        nStatus = 666;
        doPayment(_context, fAmount, sReceiptId, sCashierId, sCashRegisterId);
        // Returns 0 only when the service reports FINISH; ERROR, BUSY or the 120 second timeout
        // give -1.
        return waitForResponse();
    }
    
    @ScriptAllowed
    public int refund(Object... FunctionParams) throws Exception {
        final String FunctionName = "Refund";
        Double fAmount = null;
        String sReceiptId = null;
        String sCashierId = null;
        String sTransactionId = null;
        String sCashRegisterId = null;
        
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        
        mResultObject = (IXoneObject)FunctionParams[0];
        isResultObjectSet(FunctionName);
        
        fAmount = ((IXoneObject)FunctionParams[0]).GetDblVal(KEY_PROPERTY_AMOUNT);
        sReceiptId = ((IXoneObject)FunctionParams[0]).GetRawStringField(KEY_PROPERTY_RECEIPT_ID);
        sCashierId = ((IXoneObject)FunctionParams[0]).GetRawStringField(KEY_PROPERTY_CASHIER_ID);
        sCashRegisterId = ((IXoneObject)FunctionParams[0]).GetRawStringField(KEY_PROPERTY_CASH_REGISTER_ID);
        // The transaction id is read as text here and must parse as an int of at most 7 digits in
        // doRefund.
        sTransactionId = ((IXoneObject)FunctionParams[0]).GetRawStringField(KEY_PROPERTY_TRANSACTION_ID);
        
        isAmountValid(FunctionName, fAmount);
        isBluetoothReady();
        nStatus = 666;
        doRefund(_context, fAmount, sReceiptId, sCashierId, sCashRegisterId, sTransactionId);
        return waitForResponse();
    }

    @ScriptAllowed
    public int cancelTransaction(Object... FunctionParams) throws Exception {
    	final String FunctionName = "CancelTransaction";
    	String sReceiptId = null;
    	String sCashierId = null;
    	String sCashRegisterId = null;
    	
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        
        mResultObject = (IXoneObject)FunctionParams[0];
        isResultObjectSet(FunctionName);
        
        // Uses the same optional ids as a payment but no amount, since the cancel command carries
        // a fixed body.
        sReceiptId = ((IXoneObject)FunctionParams[0]).GetRawStringField(KEY_PROPERTY_RECEIPT_ID);
        sCashierId = ((IXoneObject)FunctionParams[0]).GetRawStringField(KEY_PROPERTY_CASHIER_ID);
        sCashRegisterId = ((IXoneObject)FunctionParams[0]).GetRawStringField(KEY_PROPERTY_CASH_REGISTER_ID);
        
        isBluetoothReady();
        nStatus = 666;
        doCancelTransaction(_context, sReceiptId, sCashierId, sCashRegisterId);
        return waitForResponse();
    }        
    
    @ScriptAllowed
    public int returnLastTransaction(Object... FunctionParams) throws Exception {
    	final String FunctionName = "ReturnLastTransaction";
    	
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        
        mResultObject = (IXoneObject)FunctionParams[0];
        isResultObjectSet(FunctionName);
        
        isBluetoothReady();
        nStatus = 666;
        // Needs no input beyond the result object, because the command it sends names no
        // transaction.
        doReturnLastTransaction(_context);
        return waitForResponse();
    }    
    
    @ScriptAllowed
    public int returnTransaction(Object... FunctionParams) throws Exception {
    	final String FunctionName = "ReturnTransaction";
    	int nTransactionId = 0;
    	
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        
        mResultObject = (IXoneObject)FunctionParams[0];
        isResultObjectSet(FunctionName);
        
        // A missing or unparsable transactionid becomes 0 and is rejected below, as is any
        // negative value.
        nTransactionId = NumberUtils.SafeToInt(mResultObject.get(KEY_PROPERTY_TRANSACTION_ID), 0);
        
        if( nTransactionId <= 0 )
        	throw new Exception(FunctionName + "(): Error, nTransactionId <= 0");
        
        isBluetoothReady();
        nStatus = 666;
        doReturnTransaction(_context, nTransactionId);
        return waitForResponse();
    }        
    
    @ScriptAllowed
	public int sendCommand(final Object[] FunctionParams) throws Exception {
    	final String FunctionName = "SendCommand";
    	String sCommand = null;
    	
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        // Expects the result object first and the raw command text second.
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
        
        mResultObject = (IXoneObject)FunctionParams[0];
        // The command is passed to the service exactly as given. In debug mode nothing is sent and
        // no canned reply is broadcast, so the wait ends only by timeout, with error set to 1 and
        // a result of -1.
        sCommand = StringUtils.SafeToString(FunctionParams[1]);
        
        isResultObjectSet(FunctionName);
        isBluetoothReady();
        nStatus = 666;
        doSendCommand(_context, sCommand);
        return waitForResponse();
    }    
    
    @ScriptAllowed
    public int disconnect() throws Exception {
    	int nRet = 0;
    	
    	// Exceptions from the helpers are printed and turned into -1. A receiver that was never
    	// registered makes unregisterReceiver throw inside unregisterPinpadResponseReceiver, whose
    	// own catch keeps the result at 0.
    	try {
    		// Unregister intent receiver:
    		unregisterPinpadResponseReceiver(_context);
            
            // Stop pinpad service:
            if( !isDebugMode() )
            	stopPinpadService(_context);
    	} catch( Exception ex ) {
    		ex.printStackTrace();
    		nRet = -1;
    	}
        
        return nRet;
    }
    

    /*
     * Helpers
     */
    private void registerPinpadResponseReceiver(final Context context) {
        // Registration failures are printed and swallowed, so doConnect then times out and throws
        // rather than failing here.
        if (context != null) {
            try {
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ACTION_RESPONSE);
                context.registerReceiver(mResponseReceiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    private void unregisterPinpadResponseReceiver(final Context context) {
        try {
            if (mResponseReceiver != null && context != null) {
                context.unregisterReceiver(mResponseReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * In debug mode a READY broadcast is sent back at once instead of starting the service, so
     * doConnect succeeds without hardware.
     */
    private void startPinpadService(final Context context) {
    	if( isDebugMode() )
    		sendBackMockConnect(context);
    	else {
    		final Intent intent = new Intent(ACTION_START);
    		context.startService(intent);
    	}    		
    }
    
    /**
     * Stopping is also requested through startService, using the STOP action; in debug mode
     * nothing is sent.
     */
    private void stopPinpadService(final Context context) {
    	if( !isDebugMode() ) {
    		final Intent intent = new Intent(ACTION_STOP);
    		context.startService(intent);
    	}    		
    }
    
    private void enableBluetooth() throws Exception {
    	if( mBluetoothAdapter == null ) {
    		// Get the default adapter on the application main Looper, and wait until it is fetched.
    		mBluetoothAdapter = BluetoothSerialPort.getDefaultAdapterOnMainThread();
    	}
    	
        // Each failure path below stores its message in sData and sets nStatus outside the status
        // codes before throwing.
        if( mBluetoothAdapter == null ) {
        	nStatus = 666;
        	sData = "Error, bluetooth adapter not found!";
        	throw new Exception(sData);
        }
            
        // An adapter that is already on returns at once, without registering the state receiver.
        if( !mBluetoothAdapter.isEnabled() ) {
        	nBluetoothState = 0;
        	
            // The receiver is registered before enable() is called so that no STATE_ON broadcast
            // is missed; each exit below unregisters it again.
            IntentFilter bluetoothStateIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            _context.registerReceiver(mBluetoothStateReceiver, bluetoothStateIntentFilter);
            
            // If enable() returns false the request was not accepted, so the receiver is released
            // and the call fails without waiting.
            if( !mBluetoothAdapter.enable() ) {
                _context.unregisterReceiver(mBluetoothStateReceiver);
                nStatus = 666;
                sData = "Error, unable to activate bluetooth adapter!";
            	throw new Exception(sData);
            }
                
            /**
             * Wait up to 10 seconds for bluetooth to turn on.
             */
            for( int i = 0; i < 100; i++ ) {
            	// The state is updated by mBluetoothStateReceiver; it is not read from the adapter
            	// here.
            	if( nBluetoothState == BluetoothAdapter.STATE_ON ) {
                    _context.unregisterReceiver(mBluetoothStateReceiver);
            		return;
            	}
            	
            	Thread.sleep(100);
            }
            
            _context.unregisterReceiver(mBluetoothStateReceiver);
            nStatus = 666;
            sData = "Error, bluetooth adapter is present but we have failed to enable it!";
        	throw new Exception(sData);
        }            
    }
    
    /**
     * Registers for responses before starting the service so the first READY broadcast, including
     * the mock one in debug mode, is not lost.
     */
    private int doConnect() throws Exception {
    	nStatus = 666;
    	registerPinpadResponseReceiver(_context);
        startPinpadService(_context);
        int i = 0;
        
        // Up to 150 steps of 100 ms, about 15 seconds; BUSY or UPDATE do not end this loop.
        for(; i < 150 && nStatus != STATUS_READY && nStatus != STATUS_ERROR; i++ )
        	Thread.sleep(100);
        
        // ERROR and timeout both throw; success always returns 0.
        if( nStatus != STATUS_READY )
        	throw new Exception("No se ha podido conectar con el PinPad");
        
        return 0;
    }
    
    /**
     * Builds the payment command: the prefix "00", one "0", the 10-digit amount, then the optional
     * extras, each preceded by "@".
     */
    private void doPayment(final Context context, final Double fAmount, final String sReceiptId,
                           final String sCashierId, final String sCashRegisterId) {
    	if( isDebugMode() )
    		sendBackMockPaymentData(context);
    	else {
	    	// Amount = numeric field with no decimals, 10 digits
	    	// Pad with zeros to the left to match 10 digits
	    	String mInputData = "00";  // Command to set:
	    	mInputData += "0";
	    	// Example: 12.5 formats as "0000001250", so the command is "0000000001250". With
	    	// receipt "R1" and cashier "C7" it becomes "0000000001250@R1@C7".
	    	mInputData += getFormattedAmountString(fAmount);
	    	// Optional parameters:
			if( !TextUtils.isEmpty(sReceiptId) ) {
				// Extras are nested: a cashier id is sent only after a receipt id, and a cash
				// register id only after both, so an empty receipt id drops all three.
				mInputData = addExtra(mInputData, sReceiptId);
				
				if( !TextUtils.isEmpty(sCashierId) ) {
					mInputData = addExtra(mInputData, sCashierId);
					
					if( !TextUtils.isEmpty(sCashRegisterId) )
						mInputData = addExtra(mInputData, sCashRegisterId);					
				}
			}
			
			doSendCommand(context, mInputData);
    	}    	
    }
    
    /**
     * Cancel uses a fixed 20-character body starting with "42" and the same nested optional extras
     * as a payment.
     */
    private void doCancelTransaction(final Context context, final String sReceiptId,
    		final String sCashierId, final String sCashRegisterId) {
    	if( isDebugMode() )
    		sendBackMockCancelData(context);
    	else {    		
            String mInputData = "42000000000000000000"; // Command to set:
	    	// Optional parameters:
			if( !TextUtils.isEmpty(sReceiptId) ) {
				mInputData = addExtra(mInputData, sReceiptId);
				
				if( !TextUtils.isEmpty(sCashierId) ) {
					mInputData = addExtra(mInputData, sCashierId);
					
					if( !TextUtils.isEmpty(sCashRegisterId) )
						mInputData = addExtra(mInputData, sCashRegisterId);					
				}
			}
			
			doSendCommand(context, mInputData);
    	}    	
    }    
    
    private void doReturnLastTransaction(final Context context) {
    	if( isDebugMode() )
    		sendBackMockReturnLastTransactionData(context);
    	else {    		
	    	// A fixed 20-character command starting with "30", the same length and prefix as the
	    	// one doReturnTransaction builds.
	    	String mInputData = "30000000000000000000"; // Command to set
			
			doSendCommand(context, mInputData);
    	}    	
    }    
    
    /**
     * In debug mode this answers with the payment mock.
     */
    private void doReturnTransaction(final Context context, final int nTransactionId) {
    	if( isDebugMode() )
    		sendBackMockPaymentData(context);
    	else {    		
	    	// Transaction id padded with zeros to the left to match 17 digits
	    	String mInputData = "30"; // Command to set
	    	mInputData += "0";
	    	// "30" plus "0" plus the id padded to 17 digits gives 20 characters; for example, id
	    	// 4521 gives "30000000000000004521".
	    	mInputData += padWithZeros(String.valueOf(nTransactionId), 17);
			
			doSendCommand(context, mInputData);
    	}    	
    }    
    
    /**
     * Refund command: "20", one "0", the 10-digit amount, the transaction id padded to 7 digits,
     * then the nested extras.
     */
    private void doRefund(final Context context, final Double fAmount, 
    					  final String sReceiptId, final String sCashierId, 
    					  final String sCashRegisterId, final String sTransactionId) throws Exception {
    	if( isDebugMode() )
    		sendBackMockRefundData(context);
    	else {    		
	    	// Amount = numeric field with no decimals, 10 digits
	    	// Pad with zeros to the left to match 10 digits
	    	//
	    	// TransactionId = at most 7 digits
	    	// Pad with zeros to the left to match 7 digits
	    	String mInputData = "20"; // Command to set
	    	mInputData += "0";
	    	mInputData += getFormattedAmountString(fAmount);
	        
	    	// Integer.parseInt throws on a null, empty or non-numeric id. Parsing also drops
	    	// leading zeros before the repadding below, so "0042" becomes "0000042".
	    	int transactionId = Integer.parseInt(sTransactionId);
	    	String s = String.valueOf(transactionId);
	    	
	    	// An id with more than 7 significant digits, such as 12345678, is refused rather than
	    	// truncated.
	    	if( s.length() > 7 )
	    		throw new Exception("Incorrect transactionid length.");
	    	
	    	while( s.length() < 7 )
	    		s = "0" + s;
	    	
	    	// Example: an amount of 20.0 and id "42" give "200" + "0000002000" + "0000042" =
	    	// "20000000020000000042".
	    	mInputData += s;
	    	
	    	// Optional parameters:
			if( !TextUtils.isEmpty(sReceiptId) ) {
				mInputData = addExtra(mInputData, sReceiptId);
				
				if( !TextUtils.isEmpty(sCashierId) ) {
					mInputData = addExtra(mInputData, sCashierId);
					
					if( !TextUtils.isEmpty(sCashRegisterId) )
						mInputData = addExtra(mInputData, sCashRegisterId);					
				}
			}
			
			doSendCommand(context, mInputData);
    	}    	
    }
        
    /**
     * Commands go to the service through startService, with the text in EXTRA_DATA. In debug mode
     * this does nothing, because the callers send the mocks instead.
     */
    private void doSendCommand(final Context context, final String sCommand) {
    	if( !isDebugMode() ) {
    		Intent intent = new Intent(ACTION_REQUEST);
            intent.putExtra(EXTRA_DATA, sCommand);
            context.startService(intent);    		
    	}    	
    }
    
    private static String getFormattedAmountString(Double fAmount) {
    	// The amount becomes the whole units followed by two decimal digits; for example, 3.0
    	// gives "3" + "00" = "300", which is then padded to "0000000300".
    	return padWithZeros(getIntegerPart(fAmount) + getDecimalPart(fAmount), 10);
    }
    
    /**
     * Prepends (nZeros minus the current length) zeros; a string that is already that long or
     * longer is returned unchanged, not cut.
     */
    private static String padWithZeros(String sAmountString, int nZeros) {
    	int nLen = sAmountString.length();
    	
    	for( int i = 0; i < nZeros - nLen; i++ )
    		sAmountString = "0" + sAmountString;
    	
    	return sAmountString;
    }
    
    private static String getIntegerPart(Double fAmount) {
    	// The remainder by 1 strips the fraction, e.g. 12.75 - 0.75 = 12.0, which the int cast
    	// turns into "12".
    	final double fractionalPart = fAmount % 1;
    	final double integerPart = fAmount - fractionalPart;
    	return String.valueOf((int)integerPart).replace(".", "").replace(",", "");
    }
    
    private static String getDecimalPart(Double fAmount) {
    	// Works on Double.toString, so the digits after the point are cut to two without rounding:
    	// 3.456 gives "45", while a single digit is padded, so 12.5 gives "50".
    	final String sSplitted[] = fAmount.toString().split("\\.");
    	final String s;
    	
    	if( sSplitted.length == 0 )
    		s = "00";
    	else {
    		if( sSplitted[1].length() == 1 )
    			sSplitted[1] += "0";
    		
    		if( sSplitted[1].length() > 2 )
    			sSplitted[1] = sSplitted[1].substring(0, 2);
    		
    		s = sSplitted[1];
    	}
    	
    	return s;
    }
    
    /**
     * "@" separates each optional value from what precedes it.
     */
    private static String addExtra(final String mInputData, final String sExtraValue) {
    	return mInputData + "@" + sExtraValue;
    }
    
    /**
     * Each transaction calls this after storing its argument, so a null first argument that
     * reaches this point fails here before anything is sent.
     */
    private void isResultObjectSet(final String sFunctionName) throws Exception {
    	if( mResultObject == null )
    		throw new Exception(sFunctionName + "(): Result XOneDataObject not set yet");
    }
    
    private int waitForResponse() {
    	int nRet = -1;
    	
    	try {
	    	// Polls every 100 ms until FINISH, ERROR or BUSY arrives or TIMEOUT steps pass; READY
	    	// and UPDATE keep it waiting.
	    	int i = 0;
	    	/*
	    	 * 0             STATUS_READY  Pinpad connection OK!
	    	 * 1             STATUS_FINISH Pinpad finish
	    	 * 2             STATUS_UPDATE Pinpad update
	    	 * 3             STATUS_ERROR  Pinpad error
	    	 * 4             STATUS_BUSY   Pinpad busy
	    	 * default case  Pinpad default case status
	    	 */
	    	for(; i < TIMEOUT && nStatus != STATUS_FINISH && nStatus != STATUS_ERROR && nStatus != STATUS_BUSY; i++ )
	        	Thread.sleep(100);
	    	
	    	// Only a full timeout sets the error flag here; for responses that do arrive, the
	    	// receiver writes the flag.
	    	if( i == TIMEOUT ) {
	    		Utils.DebugLog("XoneAndroidFramework","Timeout waiting for pinpad response");
	    		
	    		if( mResultObject == null )
	    			Utils.DebugLog("XoneAndroidFramework","Error, mResultObject == null");
	    		else {
	    			try {
	    				mResultObject.put(KEY_PROPERTY_ERROR, 1L);
	    			} catch( Exception ex ) {
		    			ex.printStackTrace();
		    		}
	    		}
	    	}
	    		
	    	// Only FINISH gives 0, even when the payload marks a failed operation; ERROR, BUSY,
	    	// timeout and an interrupted sleep give -1.
	    	if( nStatus == STATUS_FINISH )
	        	nRet = 0;
    	} catch( Exception ex ) {
    		ex.printStackTrace();
    	}
    	
    	return nRet;
    }
    
    private static void isAmountValid(final String FunctionName, final Double fAmount) throws Exception {
    	if( fAmount == null || fAmount <= 0 )
    		throw new Exception(FunctionName + "(): Specified amount for transaction is invalid");
    }
    
    /**
     * Fetches the default adapter directly each time instead of using the cached field, and fails
     * when the adapter is absent or switched off; it never tries to enable it.
     */
    private static void isBluetoothReady() throws Exception {
    	final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	
    	if( mBluetoothAdapter == null ) 
    		throw new Exception("Bluetooth adapter not found!");
    	
    	if( !mBluetoothAdapter.isEnabled() )
    		throw new Exception("Bluetooth adapter is not enabled!");
    }
    
    /**
     * Splits a response payload into client and merchant ticket text, the card owner line and the
     * operation number, appending each to its builder. It returns 0 only when both tickets are
     * found and the text contains "FIRMA CLIENTE"; otherwise it returns -1.
     */
    private int parseTicket(final String sData, final StringBuilder sClientTicket, final StringBuilder sBusinessTicket,
    							final StringBuilder sOwnerName, final StringBuilder sTransactionId) {
    	int nRet = -1;
    	
    	// Validate data:
    	if( !TextUtils.isEmpty(sData) ) {
    		// Each ticket starts at its marker line; if neither marker is found, nothing is
    		// appended.
    		final int nStartClientTicket = sData.indexOf("-COPIA PARA EL CLIENTE-"); 
    		final int nStartBusinessTicket = sData.indexOf("-COPIA PARA EL COMERCIO-");
    		
    		if( nStartClientTicket == -1 && nStartBusinessTicket == -1 )
    			return nRet; // Bad data
    		
    		// With both markers present, the earlier ticket runs up to the later marker and the
    		// later one runs to the end of the data, whichever order they come in.
    		if( nStartClientTicket != -1 && nStartBusinessTicket != -1 ) {
	    		// It begins with the client ticket but we're not sure if 
	    		// the merchant one is after it: 
	    		if( nStartClientTicket < nStartBusinessTicket ) {
	    			sClientTicket.append(sData.substring(nStartClientTicket, nStartBusinessTicket));
	    			sBusinessTicket.append(sData.substring(nStartBusinessTicket));
	    		} else {
	    			// Otherwise if begins with merchant ticket:
	    			sBusinessTicket.append(sData.substring(nStartBusinessTicket, nStartClientTicket));
	    			sClientTicket.append(sData.substring(nStartClientTicket));
	    		}
	    		
	    		// Now get masked credit card plus owner's name:
	    		int nStartOwnerName = sData.indexOf("********");
	    		
	    		// The owner name is the whole line after the first line containing "********"; an
	    		// empty next line, or no further newline, leaves it empty.
	    		if( nStartOwnerName != -1 ) {
	    			// Take some character of the masked credit card and walk to find a newline:
	    			int i = nStartOwnerName;
	    			
	    			for(; i < sData.length(); i++ ) {
	    				if( sData.charAt(i) == '\n' )
	    					break;
	    			}
	    			
	    			if( i < sData.length() && sData.charAt(i) == '\n' ) {
	    				// i is the index where the newline is located, we would like
	    				// to get the character after i as first char of the card owner name:
	    				nStartOwnerName = i + 1;
	    				
	    				for( i = nStartOwnerName; i < sData.length(); i++ ) {
	    					// Going down, the next newline contains the whole owner name. Let's copy
	    					// everything from nStartOwnerName to i:
	    					if( sData.charAt(i) == '\n' ) {
	    						if( nStartOwnerName < i )
	    							sOwnerName.append(sData.substring(nStartOwnerName, i));
	    						break;
	    					}
	    				}
	    			}
	    		}
	    		
	    		// Up to 7 characters are taken after "Num.Oper.:", stopping early at a newline or
	    		// the end of the data: "Num.Oper.:123\nX" gives "123", and "Num.Oper.:123456789"
	    		// gives "1234567".
	    		int nStartTransactionId = sData.indexOf("Num.Oper.:");
	    		
	    		if( nStartTransactionId != -1 ) {
	    			// Initial offset is 10 because that's the length of "Num.Oper.:" string:
	    			nStartTransactionId += 10;
	    			final int nEndTransactionIdMax = Math.min(nStartTransactionId + 7, sData.length());
	    			int i = nStartTransactionId;
	    			
	    			for(; i < nEndTransactionIdMax; i++ ) {
	    				if( sData.charAt(i) == '\n' )
	    					break;
	    			}
	    			
	    			final int nEndTransactionId = i;
	    			sTransactionId.append(sData.substring(nStartTransactionId, nEndTransactionId));
	    		}

	    		// Finally, check whether or not we need to print signature at the end:
	    		if( sData.contains("FIRMA CLIENTE") )
	    			nRet = 0;
    		} else if( nStartClientTicket != -1 ) {
    			// With a single marker, the whole payload, including any text before the marker,
    			// becomes that ticket; no owner or operation number is extracted, and the result
    			// stays -1.
    			sClientTicket.append(sData);
    			sBusinessTicket.append("");
    		} else {
    			sClientTicket.append("");
    			sBusinessTicket.append(sData);
    		}
    	}
    	
    	return nRet;
    }
    
    /**
     * Called from the response receiver for FINISH, ERROR and BUSY responses; it writes every
     * output field of the stored result object.
     */
    private void fillResultObject(final int nError) {
		try {
			// Fill properties.
			// For example: businessticket, clientticket, transactionid, ownername, issignedticket
    		
			StringBuilder sClientTicket = new StringBuilder("");
			StringBuilder sBusinessTicket = new StringBuilder("");
			StringBuilder sOwnerName = new StringBuilder("");
			StringBuilder sTransactionId = new StringBuilder("");
			
			// issignedticket receives 0 from parseTicket when the signature marker was found, and
			// -1 otherwise.
			final int nTicketNeedsSignature = 
					parseTicket(sData, sClientTicket, sBusinessTicket, 
							sOwnerName, sTransactionId);
			
			// Save data into mResultObject:
			mResultObject.put(KEY_PROPERTY_STATUS, nStatus);
			// status holds the raw code from the broadcast, and data holds the unparsed payload,
			// which may be null.
			mResultObject.put(KEY_PROPERTY_DATA, sData);
			mResultObject.put(KEY_PROPERTY_TRANSACTION_ID, sTransactionId.toString());
			mResultObject.put(KEY_PROPERTY_CLIENT_TICKET, sClientTicket.toString());
			mResultObject.put(KEY_PROPERTY_BUSINESS_TICKET, sBusinessTicket.toString());
			mResultObject.put(KEY_PROPERTY_OWNER_NAME, sOwnerName.toString());
			mResultObject.put(KEY_PROPERTY_IS_SIGNED_TICKET, nTicketNeedsSignature);
			// nError is 0 only for a FINISH payload whose first line is "000".
			mResultObject.put(KEY_PROPERTY_ERROR, nError);
		} catch( Exception ex ) {
			ex.printStackTrace();
			
			// Any failure while writing, including no result object having been set, is printed
			// and then reduced to setting error to 1 where an object exists.
			if( mResultObject == null )
    			Utils.DebugLog("XoneAndroidFramework","Error, mResultObject == null");
    		else {
    			try {
    				mResultObject.put(KEY_PROPERTY_ERROR, 1L);
    			} catch( Exception ex2 ) {
	    			ex2.printStackTrace();
	    		}
    		}
		}
    }
    
    private boolean isDebugMode() {
    	return bIsDebugMode;
    }
    
    /**
     * Sends READY with no data, which ends doConnect's wait once the response receiver is
     * registered.
     */
    private static void sendBackMockConnect(final Context context) {
    	// Supply the data we want to send back
    	final Intent mockData = new Intent();
    	mockData.setAction(PinpadPayment.ACTION_RESPONSE);
    	mockData.putExtra(EXTRA_STATUS, PinpadPayment.STATUS_READY);

    	// Now broadcast the data
    	context.sendBroadcast(mockData);
    }
    
    /*
     * Mock data: transaction OK, STATUS_FINISH with a ticket that needs a signature.
     */
    private static void sendBackMockPaymentData(final Context context) {
    	// Supply the simulated data
    	final Intent mockData = new Intent();
    	mockData.setAction(PinpadPayment.ACTION_RESPONSE);
    	mockData.putExtra(EXTRA_STATUS, PinpadPayment.STATUS_FINISH);
    	// Canned FINISH payload that begins with "000" and a newline and contains both ticket
    	// markers, a masked card line and "FIRMA CLIENTE", so the receiver records error 0 and
    	// issignedticket 0. It has no "Num.Oper.:" field, so transactionid comes back empty.
    	mockData.putExtra(EXTRA_DATA, "000\n -COPIA PARA EL CLIENTE-\nBlablabla.\n********6666\nPepito Perez\n\n\n\nTodo OK!\n-COPIA PARA EL COMERCIO-\nMas blablabla.\nFIRMA CLIENTE");

    	context.sendBroadcast(mockData);
    }
    
    private static void sendBackMockRefundData(final Context context) {
    	// Supply the simulated data
    	final Intent mockData = new Intent();
    	mockData.setAction(PinpadPayment.ACTION_RESPONSE);
    	// Refund, cancel and return-last responses reuse this same canned payload.
    	mockData.putExtra(EXTRA_STATUS, PinpadPayment.STATUS_FINISH);
    	mockData.putExtra(EXTRA_DATA, "000\n -COPIA PARA EL CLIENTE-\nBlablabla.\n********6666\nPepito Perez\n\n\n\nTodo OK!\n-COPIA PARA EL COMERCIO-\nMas blablabla.\nFIRMA CLIENTE");

    	context.sendBroadcast(mockData);
    }       
    
    private static void sendBackMockCancelData(final Context context) {
    	// Supply the simulated data
    	final Intent mockData = new Intent();
    	mockData.setAction(PinpadPayment.ACTION_RESPONSE);
    	mockData.putExtra(EXTRA_STATUS, PinpadPayment.STATUS_FINISH);
    	mockData.putExtra(EXTRA_DATA, "000\n -COPIA PARA EL CLIENTE-\nBlablabla.\n********6666\nPepito Perez\n\n\n\nTodo OK!\n-COPIA PARA EL COMERCIO-\nMas blablabla.\nFIRMA CLIENTE");

    	context.sendBroadcast(mockData);
    }        
    
    private static void sendBackMockReturnLastTransactionData(final Context context) {
    	// Supply the simulated data
    	final Intent mockData = new Intent();
    	mockData.setAction(PinpadPayment.ACTION_RESPONSE);
    	mockData.putExtra(EXTRA_STATUS, PinpadPayment.STATUS_FINISH);
    	mockData.putExtra(EXTRA_DATA, "000\n -COPIA PARA EL CLIENTE-\nBlablabla.\n********6666\nPepito Perez\n\n\n\nTodo OK!\n-COPIA PARA EL COMERCIO-\nMas blablabla.\nFIRMA CLIENTE");

    	context.sendBroadcast(mockData);
    }        
}
