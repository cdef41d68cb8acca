/*
 * Exposes a Bluetooth RFCOMM serial-port link to the scripting runtime. Invoke maps a
 * case-insensitive name to a public script method, and GetTypeInfo answers from a table built once
 * in the constructor. Connect picks a MAC address (the argument, else the one saved in shared
 * preferences), switches the adapter on if needed, stops discovery and opens a socket. Write and
 * Read then use that socket's streams, each running the blocking call on a worker thread that is
 * waited for up to the SetTimeout value. Adapter enabling and device discovery rely on broadcast
 * receivers that write fields which the calling thread polls.
 */
package com.pelvera.android.script.runtimeobjects;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvera.android.script.activities.BluetoothDeviceSelector;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IArrayEvaluator;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IScriptRuntime;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.runtime.scripting.XoneVBSVariable;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class BluetoothSerialPort implements IRuntimeObject, IDisposable {

  /**
   * Service-record UUID passed to createInsecureRfcommSocketToServiceRecord when Connect opens the
   * socket.
   */
  public final static UUID UUID_BLUETOOTH_SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

  /**
   * Keys are lower-cased names, and GetTypeInfo lower-cases its lookup, so script calls match
   * regardless of case.
   */
  private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList = null;
  private Context mContext = null;
  private IScriptRuntime m_runtime = null;

  /**
   * Address chosen by the latest Connect; it is also used in that call's log messages.
   */
  private String sBluetoothMacAddress = null;
  /**
   * Cached adapter, fetched on first use by enableBluetooth. Later calls reuse it without fetching
   * again.
   */
  private BluetoothAdapter mBluetoothAdapter = null;
  private BluetoothDevice mBluetoothDevice = null;
  private BluetoothSocket mBluetoothSocket = null;
  private InputStream mInputStream = null;
  private OutputStream mOutputStream = null;

  /**
   * Created by the discovery receiver when the first device is found, and cleared at the start of
   * each scan so results never mix across scans.
   */
  private ArrayList<BluetoothDeviceScript> lstFoundBluetoothDevices = null;

  /**
   * Written by mBluetoothStateReceiver and polled by enableBluetooth while it waits for the
   * adapter to report STATE_ON.
   */
  private int nBluetoothState = 0;
  /**
   * Milliseconds that Write and Read wait for their worker thread; runSyncThread treats zero or
   * less as no limit. The default gives 10 seconds.
   */
  private long nTimeout = 10000;

  public BluetoothSerialPort(Context context, IScriptRuntime Runtime) {
    // Only the application context is kept. It serves for preferences, receiver registration and
    // starting the selector activity.
    mContext = context.getApplicationContext();
    m_runtime = Runtime;
    CreateTypeInfoData();
  }

  @Override
  public String getName() {
    return BluetoothSerialPort.class.getSimpleName();
  }

  @Override
  public String getDefaultMethod() {
    return "";
  }

  @Override
  public IRuntimeScope getScope() {
    return m_runtime.getCurrentScope();
  }

  /**
   * Registers every script-callable name with its parameter metadata. Entries without AddParam
   * take no arguments.
   */
  private void CreateTypeInfoData() {
    XoneVBSTypeInfoHolder ti = null;
    m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

    ti = new XoneVBSTypeInfoHolder("Connect", RuntimeTypeInfoType.RTTI_FUNCTION);
    ti.AddParam("macaddress", 1, false);
    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

    ti = new XoneVBSTypeInfoHolder("SetTimeout", RuntimeTypeInfoType.RTTI_FUNCTION);
    ti.AddParam("timeout", 3, false);
    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

    ti = new XoneVBSTypeInfoHolder("SelectBluetoothDevice", RuntimeTypeInfoType.RTTI_FUNCTION);
    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

    ti = new XoneVBSTypeInfoHolder("GetDiscoverableBluetoothDevices", RuntimeTypeInfoType.RTTI_FUNCTION);
    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

    ti = new XoneVBSTypeInfoHolder("Write", RuntimeTypeInfoType.RTTI_FUNCTION);
    ti.AddParam("data", 1, false);
    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

    ti = new XoneVBSTypeInfoHolder("Read", RuntimeTypeInfoType.RTTI_FUNCTION);
    ti.AddParam("readbuffersize", 3, false);
    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

    ti = new XoneVBSTypeInfoHolder("Disconnect", RuntimeTypeInfoType.RTTI_FUNCTION);
    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

    ti = new XoneVBSTypeInfoHolder("Sleep", RuntimeTypeInfoType.RTTI_FUNCTION);
    m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
  }

  
  /**
   * FunctionType is ignored, and dispatch depends only on the lower-cased name. An unknown name
   * throws, and the message includes the name as given.
   */
  public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception {
    Object o = null;
    String sFunctionNameLowerCase = FunctionName.toLowerCase();

    if (sFunctionNameLowerCase.compareTo("connect") == 0) {
      o = connect(FunctionParams);
    } else if (sFunctionNameLowerCase.compareTo("settimeout") == 0) {
      o = setTimeout(FunctionParams);
    } else if (sFunctionNameLowerCase.compareTo("selectbluetoothdevice") == 0) {
      o = selectBluetoothDevice();
    } else if (sFunctionNameLowerCase.compareTo("getdiscoverablebluetoothdevices") == 0) {
      o = getDiscoverableBluetoothDevices();
    } else if (sFunctionNameLowerCase.compareTo("write") == 0) {
      o = write(FunctionParams);
    } else if (sFunctionNameLowerCase.compareTo("read") == 0) {
      o = read(FunctionParams);
    } else if (sFunctionNameLowerCase.compareTo("disconnect") == 0) {
      o = disconnect();
    } else if (sFunctionNameLowerCase.compareTo("sleep") == 0) {
      o = sleep(FunctionParams);
    }  else {
      throw new Exception(getName() + ": Función/método/propiedad " + FunctionName + " no implementada.");
    }
    return o;
  }

  /**
   * Returns null when the name is not in the table.
   */
  public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
    IRuntimeTypeInfo tiReturn = null;
    String str = ElementName.toLowerCase();
    if (m_lstTypeInfoList.containsKey(str))
      tiReturn = m_lstTypeInfoList.get(str);
    return tiReturn;
  }

  /**
   * The object has no script properties, so this always returns null.
   */
  public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException {
    return null;
  }

  /**
   * An argument is used only when exactly one is passed. If it is absent or empty, the address
   * saved by the last successful Connect is used, so a bare Connect() reconnects to the same
   * device.
   */
  @ScriptAllowed
  public Object connect(Object... FunctionParams) throws Exception {
    String FunctionName = "Connect";
    String sSelectedBluetoothMacAddress = null;

    if ((FunctionParams != null) && (FunctionParams.length == 1))
      sSelectedBluetoothMacAddress = StringUtils.SafeToString(FunctionParams[0]);

    SharedPreferences mSelectedDevice = mContext.getSharedPreferences(BluetoothSerialPort.class.getSimpleName(), Context.MODE_PRIVATE);

    if (!TextUtils.isEmpty(sSelectedBluetoothMacAddress)) {
      sBluetoothMacAddress = sSelectedBluetoothMacAddress;
    } else {
      sBluetoothMacAddress = mSelectedDevice.getString("address", null);
    }

    if (TextUtils.isEmpty(sBluetoothMacAddress))
      throw new Exception(FunctionName + "(): Empty MAC address");

    isValidBluetoothMacAddress(FunctionName, sBluetoothMacAddress);
    enableBluetooth(FunctionName);
    isBluetoothReady(FunctionName);

    // Discovery is cancelled and polled until it stops before connecting. The first wait is 300
    // ms, then 100 ms per check.
    if (mBluetoothAdapter.isDiscovering()) {
      mBluetoothAdapter.cancelDiscovery();
      Thread.sleep(300);
      while (mBluetoothAdapter.isDiscovering())
        Thread.sleep(100);
    }

    // Any earlier socket and streams are released before the fields are reassigned.
    closeConnection();
    mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(sBluetoothMacAddress);

    mBluetoothSocket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(UUID_BLUETOOTH_SERIAL_PORT);

    try {
      mBluetoothSocket.connect();

      mInputStream = mBluetoothSocket.getInputStream();
      mOutputStream = mBluetoothSocket.getOutputStream();

      // The device is saved only after the socket has connected, so a failed attempt never
      // replaces the stored address.
      SharedPreferences.Editor mEditor = mSelectedDevice.edit();
      mEditor.putString("name", mBluetoothDevice.getName());
      mEditor.putString("address", mBluetoothDevice.getAddress());
      mEditor.commit();

      Utils.DebugLog("XoneAndroidFramework", "Conexión al dispositivo " + sBluetoothMacAddress + " completada correctamente.");
    } catch (Exception ex) {
      Utils.DebugLog("XoneAndroidFramework", "Conexión al dispositivo " + sBluetoothMacAddress + " fallida!");
      // Closes whatever was opened, then rethrows the original exception to the script.
      disconnect();
      throw ex;
    }

    return null;
  }

  @ScriptAllowed
  public Object setTimeout(Object... FunctionParams) throws Exception {
    String FunctionName = "SetTimeout";
    Utils.CheckNullParameters(FunctionName, FunctionParams);
    Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

    // A non-numeric argument gives -1, which, like 0, makes Write and Read wait without limit.
    nTimeout = NumberUtils.SafeToLong(FunctionParams[0], -1);

    return null;
  }

  /**
   * Only launches the selector activity and returns null at once; it does not wait for the user's
   * choice.
   */
  @ScriptAllowed
  public Object selectBluetoothDevice() throws Exception {
    String FunctionName = "SelectBluetoothDevice";
    enableBluetooth(FunctionName);
    isBluetoothReady(FunctionName);

    if (mBluetoothAdapter.isDiscovering()) {
      mBluetoothAdapter.cancelDiscovery();
      while (mBluetoothAdapter.isDiscovering())
        Thread.sleep(100);
    }

    Intent mIntent = new Intent(mContext, BluetoothDeviceSelector.class);
    // NEW_TASK is needed because the activity is started from the application context rather than
    // from an activity.
    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(mIntent);

    return null;
  }

  @ScriptAllowed
  public Object getDiscoverableBluetoothDevices() throws Exception {
    String FunctionName = "GetDiscoverableBluetoothDevices";
    enableBluetooth(FunctionName);
    isBluetoothReady(FunctionName);

    if (mBluetoothAdapter.isDiscovering()) {
      mBluetoothAdapter.cancelDiscovery();
      while (mBluetoothAdapter.isDiscovering())
        Thread.sleep(100);
    }

    if (lstFoundBluetoothDevices != null)
      lstFoundBluetoothDevices.clear();
    
    IntentFilter deviceFoundIntentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    // The receiver is registered before startDiscovery so no ACTION_FOUND broadcast is missed.
    mContext.registerReceiver(mBluetoothDeviceDiscoveryReceiver, deviceFoundIntentFilter);
    mBluetoothAdapter.startDiscovery();
    // The short pause lets the adapter report discovery as started before the loop below polls for
    // its end.
    Thread.sleep(100);
    while (mBluetoothAdapter.isDiscovering())
      Thread.sleep(100);
    mContext.unregisterReceiver(mBluetoothDeviceDiscoveryReceiver);

    // Returns a one-dimensional script array of the found devices, or null when none were found.
    return ((lstFoundBluetoothDevices != null) && (lstFoundBluetoothDevices.size() > 0)) ? toXOneVBScriptArray(FunctionName, lstFoundBluetoothDevices) : null;
  }

  @ScriptAllowed
  public Object write(Object... FunctionParams) throws Exception {
    String FunctionName = "Write";
    try {
      Utils.CheckNullParameters(FunctionName, FunctionParams);
      Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
      // Checks that the default adapter exists and is enabled.
      isBluetoothReady(FunctionName);

      String sData = StringUtils.SafeToString(FunctionParams[0]);

      WriteRunnable mWriteRunnable = new WriteRunnable(mOutputStream, sData);
      runSyncThread(mWriteRunnable, nTimeout);

      return null;
    }  catch (Exception ex) {
      // Any failure, a timeout included, closes the connection before rethrowing.
      disconnect();
      throw ex;
    }
  }

  @ScriptAllowed
  public Object read(Object... FunctionParams) throws Exception {
    String FunctionName = "Read";
    int nSize = 0;

    try {
      // With no argument, or a non-numeric one, nSize stays 0 and a single character is read.
      if ((FunctionParams != null) && (FunctionParams.length > 0)) {
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        nSize = NumberUtils.SafeToInt(FunctionParams[0], 0);
      }

      isBluetoothReady(FunctionName);

      ReadRunnable mReadRunnable = new ReadRunnable(mInputStream, nSize);
      runSyncThread(mReadRunnable, nTimeout);

      return mReadRunnable.getResult();
    }  catch (Exception ex) {
      disconnect();
      throw ex;
    }
  }

  /**
   * Blocks the script thread for the given milliseconds, using 100 when the value is not numeric,
   * and returns true.
   */
  @ScriptAllowed
  public Object sleep(Object... FunctionParams) throws Exception {
    String FunctionName = "Sleep";
    try {
      Utils.CheckNullParameters(FunctionName, FunctionParams);
      Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

      long nSleep = NumberUtils.SafeToLong(FunctionParams[0], 100);
      Thread.sleep(nSleep);

      return true;
    }  catch (Exception ex) {
      disconnect();
      throw ex;
    }
  }

  @ScriptAllowed
  public Object disconnect() throws Exception {
    closeConnection();
    return null;
  }

  /**
   * Nulls the socket field before closing it, so later calls see no socket even if close throws.
   * Errors are printed, never thrown.
   */
  private void closeConnection() {
    try {
      Utils.closeSafely(mInputStream, mOutputStream);
      mInputStream = null;
      mOutputStream = null;
      BluetoothSocket socket = mBluetoothSocket;
      mBluetoothSocket = null;
      if (socket != null)
        socket.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * The dimensions array is reused as the index for each element. For example, three devices give
   * size 3 and slots 0, 1 and 2. A slot whose assignment fails is logged and left unassigned.
   */
  private static XoneVBSVariable toXOneVBScriptArray(String FunctionName, List<?> lstValues) {
    int[] dimensions = new int[1];
    dimensions[0] = lstValues.size();

    XoneVBSVariable lstResult = new XoneVBSVariable(FunctionName + ".result", dimensions, null);
    int i = 0;
    for (Object mValue : lstValues) {
      try {
        dimensions[0] = i;
        IArrayEvaluator evaluator = lstResult.GetEvaluator(dimensions);
        evaluator.AssignValue(mValue);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      i++;
    }

    return lstResult;
  }

  /**
   * Android's checkBluetoothAddress accepts only upper-case colon-separated hex, so a lower-case
   * address is rejected here.
   */
  private void isValidBluetoothMacAddress(String FunctionName, String sBluetoothMacAddress) throws Exception {
    if (!android.bluetooth.BluetoothAdapter.checkBluetoothAddress(sBluetoothMacAddress))
      throw new Exception(FunctionName + "(): Invalid MAC address");
  }

  /**
   * Queries the default adapter afresh rather than using the cached field. It throws if there is
   * no adapter or it is disabled.
   */
  private static void isBluetoothReady(String FunctionName) throws Exception {
    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    if (mBluetoothAdapter == null)
      throw new Exception(FunctionName + "(): Bluetooth adapter not found!");

    if (!mBluetoothAdapter.isEnabled())
      throw new Exception(FunctionName + "(): Bluetooth adapter is not enabled!");
  }

  /**
   * Fetches the default adapter on the main thread; from another thread the posted fetch is
   * waited for.
   */
  static BluetoothAdapter getDefaultAdapterOnMainThread() throws InterruptedException {
    if (Looper.myLooper() == Looper.getMainLooper())
      return BluetoothAdapter.getDefaultAdapter();
    // Single-element array so the posted Runnable can hand its result back to this thread.
    final BluetoothAdapter[] adapter = new BluetoothAdapter[1];
    final CountDownLatch latch = new CountDownLatch(1);
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        try {
          adapter[0] = BluetoothAdapter.getDefaultAdapter();
        } finally {
          // Counting down in finally lets await return even if the fetch throws.
          latch.countDown();
        }
      }
    });
    // Blocks the caller until the main thread has run the posted task.
    latch.await();
    return adapter[0];
  }

  /**
   * If the adapter is off, it requests enabling and polls nBluetoothState 100 times at 100 ms,
   * giving about 10 seconds. Every exit path unregisters the receiver.
   */
  private void enableBluetooth(String FunctionName) throws Exception {
    if (mBluetoothAdapter == null)
      mBluetoothAdapter = getDefaultAdapterOnMainThread();

    if (mBluetoothAdapter == null)
      throw new Exception(FunctionName + "(): Error, bluetooth adapter not found!");

    if (!mBluetoothAdapter.isEnabled()) {
      // Reset so that a STATE_ON left from an earlier call cannot end this wait early.
      nBluetoothState = 0;
      IntentFilter bluetoothStateIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
      mContext.registerReceiver(mBluetoothStateReceiver, bluetoothStateIntentFilter);

      if (!mBluetoothAdapter.enable()) {
        mContext.unregisterReceiver(mBluetoothStateReceiver);
        throw new Exception(FunctionName + "(): Error, unable to activate bluetooth adapter!");
      }

      for (int i = 0; i < 100; i++) {
        if (nBluetoothState == BluetoothAdapter.STATE_ON) {
          mContext.unregisterReceiver(mBluetoothStateReceiver);
          return;
        }
        Thread.sleep(100);
      }
      mContext.unregisterReceiver(mBluetoothStateReceiver);

      throw new Exception(FunctionName + "(): Error, bluetooth adapter is present but we have failed to enable it!");
    }
  }

  /**
   * The bounded loop adds 100 to i per sleep, so the wait rounds up to a multiple of 100 ms. For
   * example, nTimeout 250 sleeps at i = 0, 100 and 200, for 300 ms.
   */
  private void runSyncThread(RunnableException mRunnable, long nTimeout) throws Exception {
    Thread mThread = new Thread(mRunnable);
    mThread.start();

    if (nTimeout <= 0) {
      while (mThread.isAlive())
        sleepMilliseconds(100);
    } else {
      for (int i = 0; (mThread.isAlive()) && (i < nTimeout); i += 100)
        sleepMilliseconds(100);

      // On timeout the worker is interrupted and the method throws, so the runnable's exception
      // is never checked.
      if (mThread.isAlive()) {
        mThread.interrupt();
        throw new Exception("Operation timed out");
      }
    }

    // Rethrows on the caller's thread any exception the worker recorded.
    Exception ex = mRunnable.getException();
    if (ex != null)
      throw ex;
  }

  /**
   * An interruption is printed and ends that sleep early. It is not propagated.
   */
  private static void sleepMilliseconds(long nTimeout) {
    try {
      TimeUnit.MILLISECONDS.sleep(nTimeout);
    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns false if closing throws, and then the fields after the failing step stay set.
   */
  @Override
  public boolean dispose() {
    boolean bRet = true;
    try {
      Utils.closeSafely(mInputStream, mOutputStream);

      if (mBluetoothSocket != null) {
        mBluetoothSocket.close();
        mBluetoothSocket = null;
      }

      if (lstFoundBluetoothDevices != null) {
        lstFoundBluetoothDevices.clear();
        lstFoundBluetoothDevices = null;
      }

      mBluetoothAdapter = null;
      mBluetoothDevice = null;
      mContext = null;
      m_runtime = null;
      sBluetoothMacAddress = null;
    } catch (Exception ex) {
      ex.printStackTrace();
      bRet = false;
    }
    return bRet;
  }

  /**
   * Stores EXTRA_STATE from ACTION_STATE_CHANGED, or ERROR if it is missing. Any other action
   * resets the state to 0.
   */
  private BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String sAction = intent.getAction();

      if (!TextUtils.isEmpty(sAction) && sAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        nBluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
      } else {
        nBluetoothState = 0;
      }
    }
  };

  /**
   * Every ACTION_FOUND adds a new entry, so a device reported twice appears twice in the result.
   */
  private BroadcastReceiver mBluetoothDeviceDiscoveryReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String sAction = intent.getAction();

      if (!TextUtils.isEmpty(sAction) && BluetoothDevice.ACTION_FOUND.equals(sAction)) {
        BluetoothDevice mDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (lstFoundBluetoothDevices == null)
          lstFoundBluetoothDevices = new ArrayList<BluetoothDeviceScript>();
        lstFoundBluetoothDevices.add(new BluetoothDeviceScript(m_runtime, mDevice));
      }
    }
  };

  /**
   * Encodes the text with the platform default charset at construction. The stream and data are
   * dropped once run ends.
   */
  private static class WriteRunnable implements RunnableException {
    private Exception ex = null;
    private OutputStream mOutputStream = null;
    private byte[] mData = null;

    public WriteRunnable(OutputStream mOutputStream, String sData) {
      this.mOutputStream = mOutputStream;
      this.mData = sData.getBytes();
    }

    public void run() {
      try {
        mOutputStream.write(mData);
      } catch (Exception ex) {
        this.ex = ex;
      } finally {
        mOutputStream = null;
        mData = null;
      }
    }

    /**
     * Clears the stored exception after returning it, so a second call returns null.
     */
    public Exception getException() {
      try {
        return ex;
      } finally {
        ex = null;
        mOutputStream = null;
        mData = null;
      }
    }
  }

  private static class ReadRunnable implements RunnableException {
    private Exception ex = null;
    private InputStream mInputStream = null;
    private String sResult = "";
    private int nSize = 0;

    public ReadRunnable(InputStream mInputStream, int nSize) {
      this.mInputStream = mInputStream;
      this.nSize = nSize;
    }

    /**
     * Runs on the worker thread, so it may still be blocked in read when runSyncThread gives up.
     */
    public void run() {
      byte[] mByteBuffer = null;

      try {
        if (nSize <= 0) {
          // No buffer size given, read a single character
          sResult = String.valueOf((char) mInputStream.read());
        } else {
          mByteBuffer = new byte[nSize];
          // read() may fill fewer than nSize bytes; only the filled part is converted.
          int nRead = mInputStream.read(mByteBuffer);
          sResult = (nRead > 0) ? new String(mByteBuffer, 0, nRead) : "";
        }

      } catch (Exception ex) {
        this.ex = ex;
        mInputStream = null;
      }
    }

    /**
     * Returns the text once; afterwards the field is null, so a second call returns null.
     */
    public String getResult() {
      try {
        return sResult;
      } finally {
        mInputStream = null;
        sResult = null;
      }
    }

    public Exception getException() {
      try {
        return ex;
      } finally {
        mInputStream = null;
        ex = null;
      }
    }
  }

  /**
   * Worker task that records its failure instead of throwing, so runSyncThread can rethrow it on
   * the caller's thread.
   */
  private interface RunnableException extends Runnable {
    public Exception getException();
  }
}
