/*
 * Exposes device and user-interface services to the scripting runtime as the object named
 * "UserInterface": message boxes, sounds, location, audio and photo capture, SMS and mail,
 * notifications, printing, keyboard, drawer and view refreshes. Invoke lowercases the script's
 * function name and routes it to one method, while CreateTypeInfoData fills a case-insensitive
 * signature table that GetTypeInfo and GetPropertyManager read. Blocking calls such as MessageBox,
 * signDataObject and prompt show UI and then poll shared fields (_nResponse, _isExecuting,
 * sPromptResult) until a UI callback writes them. Printing needs startPrint first: it binds a
 * remote print service that every other print call checks, and endPrint clears that state and
 * unbinds. dispose shuts down text-to-speech and the recorder, re-enables the keyguard and drops
 * the lookup tables.
 */
package com.pelvera.android.framework;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.print.interfaces.IXonePrint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import java.lang.reflect.Constructor;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneGenericException;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.telephony.SmsManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import com.pelvera.android.framework.dialogs.MaxPriorityPopup;
import com.pelvera.android.speechrecognizer.XOneSpeechRecognition;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Calendar;
import xone.runtime.core.XoneDataObject;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import com.pelvera.android.framework.listeners.XOnePhoneServiceListener;
import com.pelvera.android.framework.sms.SmsDatabase;
import com.pelvera.android.framework.sms.SmsSenderService;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.DeadObjectException;
import android.os.RemoteException;
import com.pelvera.android.asynctask.ExecuteNodeAsyncTask;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.Random;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.os.PowerManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.pelvera.android.calendarlink.XoneCalendarLink;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import xone.utils.ObjUtils;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import com.pelvera.addons.signgesture.XoneSign;
import com.pelvera.android.framework.controls.FullDrawerLayout;
import com.pelvera.android.framework.controls.XOneDrawing;
import com.pelvera.ui.errors.ErrorsJobs;
import xone.interfaces.IRuntimeScope;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.EditText;
import com.pelvera.android.framework.controls.XoneContentSlider;
import com.pelvera.android.framework.controls.XoneContentView;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import xone.utils.Base64;

@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject,IDisposable 
{   

	/**
	 * Non-null only while disableKeyguard holds the keyguard off; enableKeyguard and dispose
	 * re-enable it and reset the field to null, so its null state is how both methods know whether
	 * anything is held.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock; 
 	/**
 	 * Static and shared by every instance: maps a notification ID to the runnable run when that
 	 * notification is clicked. doShowNotification adds an entry only when the ID is absent,
 	 * dismissNotification removes one, and clearNotificationRunnables disposes all of them and
 	 * sets the field to null, after which doShowNotification creates a new map.
 	 */
 	public static HashMap<Integer, RunnableExecuteNode> mapRunnables = new HashMap<Integer, RunnableExecuteNode>();
    
    /**
     * The constructor puts the shared wait state into its idle values (-1 for no button answer,
     * not executing) so the first MessageBox call starts clean, then builds the signature table
     * that GetTypeInfo serves.
     */
    public XoneGlobalUI(xoneApp app,IScriptRuntime Runtime)
    {                        
        m_runtime = Runtime;
        
        _nResponse = -1;
        setIsExecuting(false);                                                    
        
        // -666 is the sentinel that speak() polls for: it means the engine has not yet reported
        // its init result; onInit overwrites it with the engine's real status.
        nTextToSpeechEngineStatus     = -666;

        // Cache of property managers keyed by lowercased property name, filled lazily by
        // GetPropertyManager.
        m_propManagers = new Hashtable<String, IRuntimePropertyManager>();

        CreateTypeInfoData();        
    }
    
    private final int _nMaxTimeoutMessageBox = 1000;
    
    /**
     * Text typed into the message box, stored by setMessageBoxText from the UI side;
     * signDataObject passes it to the signer as the PIN.
     */
    private String _nResponseText;
    private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;
    private IScriptRuntime m_runtime;
    /**
     * Button code of the last message box answer, written by setMessageBoxButtonClick on the UI
     * thread and polled by the script thread; volatile so the polling loop sees the write. -1
     * means no answer yet, and every wait loop resets it to -1 before showing its box.
     */
    private volatile int _nResponse;
    private Hashtable<String, IRuntimePropertyManager> m_propManagers;        
    private TextToSpeech tts;
    /**
     * Holds -666 until the text-to-speech engine calls onInit, then the engine's status code.
     */
    private int nTextToSpeechEngineStatus;
    /**
     * LED colour and on/off times used by doShowNotification; they stay 0 until
     * setNotificationLed, and the custom lights are applied only when the colour is non-zero and
     * both times are positive.
     */
    private int nNotificationLedColor;
    private int nNotificationLedOnMilliseconds;
    private int nNotificationLedOffMilliseconds;    
    
    /**
     * Camera opened by takePhoto; released from the JPEG callback once the file is written, or
     * straight away if setting up the capture throws.
     */
    private Camera mCameraDevice = null;
    /**
     * Non-null while a recording is running; stopAndRecycleMediaRecorder releases it and sets it
     * back to null, which also makes a second stop a no-op.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Script node to run when a recording ends; set by startAudioRecord and cleared by
     * finishRecordingAndExecuteCallback once the callback task is built.
     */
    private String sCallbackNode = null;
    private WifiManager wifiManager;
    
    /**
     * Boxed flag shared by the wait loops: MessageBox and signDataObject set it true while waiting
     * and stop waiting as soon as anyone sets it false through setIsExecuting.
     */
    private Boolean _isExecuting;
    
    
    
    /**
     * Every SoundManager started by PlaySoundAndVibrate, created on first use; the volume getters
     * read element 0 and stopPlaySoundAndVibrate disposes and empties the list.
     */
    private ArrayList<SoundManager> lstSoundManagers;
    
    
    /**
     * Proxy to the remote print service; set by RemoteServiceConnection when the bind completes
     * and cleared on disconnect. Every print call other than startPrint refuses to run while it is
     * null.
     */
    private IXonePrint remotePrintService = null;
    /**
     * Connection object passed to bindService and unbindService; bindPrinterServer replaces it
     * when either it or the service proxy is missing.
     */
    private RemoteServiceConnection connPrinter = null;
    
    /**
     * Receives bind results for the print service. The platform delivers these callbacks on the
     * main thread, some time after bindService returns, which is why bindPrinterServer polls
     * remotePrintService instead of reading it once.
     */
    private class RemoteServiceConnection implements ServiceConnection 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService ) 
        {
        	// Wraps the raw binder in the AIDL proxy so later calls on remotePrintService become
        	// IPC calls into the print server process.
        	remotePrintService = IXonePrint.Stub.asInterface(boundService);
        	Log.d(this.getClass().getSimpleName(), "onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
        	// Clearing the proxy here makes every later print call fail the isPrinterServerBinded
        	// check until startPrint binds again.
        	remotePrintService = null;
        	Log.d(this.getClass().getSimpleName(), "onServiceDisconnected()");
        }
    }        
    
    /**
     * Builds the signature table: each entry is a function name, its kind, and parameters given as
     * name, type code and an optional flag. Keys are lowercased with Locale.US so GetTypeInfo,
     * which lowercases the same way, finds an entry whatever case the script uses.
     */
    private void CreateTypeInfoData()
    {
        m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder ti;

        ti = new XoneVBSTypeInfoHolder("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("MessageText", 1, false);
        ti.AddParam("Caption", 1, false);
        ti.AddParam("Options", 3, false);
        // Lowercasing with a fixed locale keeps keys stable whatever the device language, so
        // "MsgBox", "msgbox" and "MSGBOX" all map to the same entry.
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("MsgBoxEx", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("MessageText", 1, false);
        ti.AddParam("Caption", 1, false);
        ti.AddParam("Options", 3, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("ShowToast", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("MessageText", 1, false);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("ShowMaxPriorityPopup", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("MessageTitle", 1, false);        
        ti.AddParam("MessageText", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("SetNotificationLed", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("LedColor", 1, false);        
        ti.AddParam("OnDuration", 1, false);        
        // The last flag marks OffDuration as optional in the signature, while the first two
        // parameters are required.
        ti.AddParam("OffDuration", 1, true);        
        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("ShowNotification", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("ID", 1, false);
        ti.AddParam("Title", 1, false);
        ti.AddParam("Text", 1, false);
        // The object and node parameters are optional in the signature, matching the 3 to 6
        // argument range that showNotification accepts.
        ti.AddParam("XoneDataObject", 1, true);
        ti.AddParam("sNodeToExecute", 1, true);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);        

        ti = new XoneVBSTypeInfoHolder("DismissNotification", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("ID", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);        
        
        ti = new XoneVBSTypeInfoHolder("RecognizeSpeech", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("dataobject", 8, false);
        ti.AddParam("targetproperty", 8, false);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("IsNetworkAvailable", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("bCheckInternet", 6, true);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("ShowCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("CollName", 1, false);
        ti.AddParam("Options", 3, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("GetInputString", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("MessageText", 1, false);
        ti.AddParam("Caption", 1, false);
        ti.AddParam("Options", 3, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("MsgBoxWithSound", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("MessageText", 1, false);
        ti.AddParam("Caption", 1, false);
        ti.AddParam("Options", 3, false);
        ti.AddParam("Sound", 1, false);
        ti.AddParam("Vibrate", 1, false);        
        ti.AddParam("Repeat", 3, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("PlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("Sound", 1, false);
        ti.AddParam("Vibrate", 1, false);        
        ti.AddParam("Repeat", 3, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("StopPlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("PlaySoundVolumen", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("Value", 2, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("GetSoundVolumen", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("GetMaxSoundVolumen", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);      

        ti = new XoneVBSTypeInfoHolder("GetLastKnownLocation", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("GetLastKnownLocationLatitude", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("GetLastKnownLocationLongitude", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("GetLastKnownLocationAltitude", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("GetLastKnownLocationAccuracy", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("GetLastKnownLocationBearing", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("GetLastKnownLocationSpeed", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("GetLastKnownLocationProvider", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("GetLastKnownLocationDateTime", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("StartGPS", RuntimeTypeInfoType.RTTI_FUNCTION);        
        ti.AddParam("nodename", 1, true);
        ti.AddParam("interval", 2, true);
        ti.AddParam("flags", 2, true);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("StopGPS", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("StartAudioRecord", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("callbacknode", 1, false);
        ti.AddParam("destinationproperty", 1, false);
        ti.AddParam("timeout", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("StopAudioRecord", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("TakePhoto", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("destinationfilename", 1, false);
        ti.AddParam("filewidth", 2, true);
        ti.AddParam("fileheight", 2, true);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("ShowSoftwareKeyboard", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("HideSoftwareKeyboard", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("SetLanguage", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("language", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("Sleep", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("seconds", 0x3, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("StartReplica", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("StopReplica", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("StartWIFI", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);        
        
        ti = new XoneVBSTypeInfoHolder("StopWIFI", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);        
        
        ti = new XoneVBSTypeInfoHolder("IsWifiEnabled", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);        

        ti = new XoneVBSTypeInfoHolder("StartScanner", RuntimeTypeInfoType.RTTI_FUNCTION);        
        // The holder is stored by reference, so the two parameters added after put still appear on
        // the entry that GetTypeInfo returns.
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        ti.AddParam("Tipo", 1, false);
        ti.AddParam("Codigos", 1, true);        
        
        ti = new XoneVBSTypeInfoHolder("SignDataObject", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("Data", 1, false);
        ti.AddParam("Mask", 0x3, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("LaunchApplication", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("appname", 1, false);
        ti.AddParam("node", 1, true);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);        

        ti = new XoneVBSTypeInfoHolder("IsApplicationInstalled", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("appname", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);                
        
        ti = new XoneVBSTypeInfoHolder("UninstallApplication", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("appname", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);                

        ti = new XoneVBSTypeInfoHolder("UseLastPrinter", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("sw", 1, true);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);                

        ti = new XoneVBSTypeInfoHolder("StartPrint", RuntimeTypeInfoType.RTTI_FUNCTION);
        // As with StartScanner, the optional printer parameter is added after put and still lands
        // on the stored holder.
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);                
        ti.AddParam("printer", 0xff, true);        
        
        ti = new XoneVBSTypeInfoHolder("EndPrint", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        // The holder was already put under "endprint", so this Timeout parameter is added to that
        // stored entry.
        ti.AddParam("Timeout", 0x2, false);
        
        ti = new XoneVBSTypeInfoHolder("PrintLine", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("Data", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("PrintCommand", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("Data", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("LineFeed", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("Lines", 2, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("PrintBarcode", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("Type", 1, false);
        ti.AddParam("Data", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("PrintImage", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("fileUrl", 1, false);
        ti.AddParam("width", 2, false);
        ti.AddParam("height", 2, false);
        ti.AddParam("align", 1, false);
        ti.AddParam("dither", 2, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("PrintBIDI", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("Size", 2, false);
        ti.AddParam("LV", 1, false);
        ti.AddParam("Data", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("PrintPDF", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("Path", 1, false);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("SetFeedMode", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("feedmode", 1, false);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);               

        ti = new XoneVBSTypeInfoHolder("ShowGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("GroupId", 1, false);
        ti.AddParam("InAnimation", 1, false);
        ti.AddParam("InAnimationDuration", 2, false);
        ti.AddParam("OutAnimation", 1, false);
        ti.AddParam("OutAnimationDuration", 2, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("EnsureVisible", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("NodeType", 1, false);
        ti.AddParam("NodeName", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("DisableKeyguard", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("EnableKeyguard", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("WakeScreen", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("DownloadFile", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("url", 1, false);
        ti.AddParam("dest", 1, false);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("CreateShortcut", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("CheckGPSStatus", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("AskUserForGPSPermission", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        
        ti = new XoneVBSTypeInfoHolder("Vibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("time", 2, true);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("OpenFile", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("file", 1, false);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("OpenUrl", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("file", 1, false);        
        ti.AddParam("external", 6, true);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("SendMail", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("to", 1, false);
        ti.AddParam("cc", 1, false);        
        ti.AddParam("subject", 1, false);
        ti.AddParam("text", 1, false);
        ti.AddParam("attachment", 1, true);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("SendSMS", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("phone", 1, false);
        ti.AddParam("text", 1, false);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("SendSMSRetryIfNetworkIsDown", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("phone", 1, false);
        ti.AddParam("text", 1, false);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("MakePhoneCall", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("phone", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("CanMakePhoneCall", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("ExecuteActionAfterDelay", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("NodeName", 1, false);
        ti.AddParam("delay", 2, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("ReturnToForeground", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
        
        ti = new XoneVBSTypeInfoHolder("SetMaxWaitDialog", RuntimeTypeInfoType.RTTI_FUNCTION);        
        ti.AddParam("max", 2, false);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("UpdateWaitDialog", RuntimeTypeInfoType.RTTI_FUNCTION);        
        ti.AddParam("Message", 1, false);           
        ti.AddParam("Progress", 2, false);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("AddCalendarItem", RuntimeTypeInfoType.RTTI_FUNCTION);        
        ti.AddParam("Title", 1, false);           
        ti.AddParam("Description", 1, false);
        ti.AddParam("Location", 1, false);
        ti.AddParam("DateStart", 4, false);
        ti.AddParam("DateEnd", 4, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("ShareData", RuntimeTypeInfoType.RTTI_FUNCTION);
    	ti.AddParam("subject", 1, false);
        ti.AddParam("body", 1, false);
        ti.AddParam("image", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("Relayout", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("ShowNavigationDrawer", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("orientation", 1, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("HideNavigationDrawer", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("SaveDrawing", RuntimeTypeInfoType.RTTI_FUNCTION);        
        ti.AddParam("propname", 1, false); 
        ti.AddParam("filename", 1, true);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("ClearDrawing", RuntimeTypeInfoType.RTTI_FUNCTION);        
        ti.AddParam("propname", 1, false); 
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("StartCamera", RuntimeTypeInfoType.RTTI_FUNCTION);        
        ti.AddParam("PropName", 1, false); 
        ti.AddParam("Type", 1, false);         
        m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
        
        ti = new XoneVBSTypeInfoHolder("StartSignature", RuntimeTypeInfoType.RTTI_FUNCTION);        
        ti.AddParam("destinationproperty", 1, false); 
        ti.AddParam("maxwidth", 2, false);
        ti.AddParam("maxheight", 2, false);
        ti.AddParam("backgroundimage", 2, true);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
        
        ti = new XoneVBSTypeInfoHolder("CaptureImage", RuntimeTypeInfoType.RTTI_FUNCTION);        
        ti.AddParam("PropName", 1, false); 
        ti.AddParam("TargetObject", 1, false);         
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("Refresh", RuntimeTypeInfoType.RTTI_FUNCTION);        
        ti.AddParam("propertiesandframes", 1, false);         
        m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
        
        ti = new XoneVBSTypeInfoHolder("RefreshContentSelectedRow", RuntimeTypeInfoType.RTTI_FUNCTION);        
        ti.AddParam("ContentName", 1, false);         
        m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
        
        ti = new XoneVBSTypeInfoHolder("RefreshContentRow", RuntimeTypeInfoType.RTTI_FUNCTION);        
        ti.AddParam("ContentName", 1, false); 
        ti.AddParam("Row", 2, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
        
        ti = new XoneVBSTypeInfoHolder("InjectJavascript", RuntimeTypeInfoType.RTTI_FUNCTION);        
        ti.AddParam("WebViewPropName", 1, false); 
        ti.AddParam("ScriptText", 1, false); 
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        ti = new XoneVBSTypeInfoHolder("DrawMapRoute", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("MapPropName", 1, false);
        ti.AddParam("Latitude", 5, false);
        ti.AddParam("Longitude", 5, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
        
        ti = new XoneVBSTypeInfoHolder("ReturnToMainMenu", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
        
        ti = new XoneVBSTypeInfoHolder("GetView", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("EditObject", 8, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
        
        ti = new XoneVBSTypeInfoHolder("OpenEditView", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("EditObject", 8, false);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
    }
	
	private String sPromptResult;
	
	private String sPrinterType = null;
	private int printerType = 0;
    
    private boolean wasStartPrintInvoked = false;


    /**
     * Dispatches a script call: the name is lowercased with Locale.US and compared in turn with
     * each supported name, and a few names have two accepted spellings (msgbox/msgboxex,
     * playsoundvolumen/playsoundvolume, sharedata/shareddata). Dispatch does not consult the
     * signature table, so a name works here only if it appears in this chain. Any name that
     * matches nothing ends in a XoneScriptException carrying the current script line.
     */
    @Override
    public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception {
        // Funcion de invocacion generica. Verifica si la llamada concuerda con alguna funcion implementada internamente
        String sOriginalName = FunctionName;
        FunctionName = FunctionName.toLowerCase(Locale.US);
        if (FunctionName.equals("msgbox") || FunctionName.equals("msgboxex")) {
            return msgBox(FunctionParams);
        } else if (FunctionName.equals("msgboxwithsound")) {
            return msgBoxWithSound(FunctionParams);
        } else if (FunctionName.equals("playsoundandvibrate")) {
            return playSoundAndVibrate(FunctionParams);
        } else if (FunctionName.equals("stopplaysoundandvibrate")) {
            return stopPlaySoundAndVibrate();
        } else if (FunctionName.equals("playsoundvolumen") || FunctionName.equals("playsoundvolume")) {
            return playSoundVolumen(FunctionParams);
        } else if (FunctionName.equals("getsoundvolumen") || FunctionName.equals("getsoundvolume")) {
            return getPlaySoundVolumen();
        } else if (FunctionName.equals("getmaxsoundvolumen") || FunctionName.equals("getmaxsoundvolume")) {
            return getMaxPlaySoundVolumen();
        } else if (FunctionName.equals("vibrate")) {
            return vibrate(FunctionParams);
        } else if (FunctionName.equals("getlastknownlocation")) {
            return getLastKnownLocation();
        } else if (FunctionName.equals("getlastknownlocationlatitude")) {
            return getLastKnownLocationLatitude();
        } else if (FunctionName.equals("getlastknownlocationlongitude")) {
            return getLastKnownLocationLongitude();
        } else if (FunctionName.equals("getlastknownlocationaltitude")) {
            return getLastKnownLocationAltitude();
        } else if (FunctionName.equals("getlastknownlocationaccuracy")) {
            return getLastKnownLocationAccuracy();
        } else if (FunctionName.equals("getlastknownlocationbearing")) {
            return getLastKnownLocationBearing();
        } else if (FunctionName.equals("getlastknownlocationspeed")) {
            return getLastKnownLocationSpeed();
        } else if (FunctionName.equals("getlastknownlocationprovider")) {
            return getLastKnownLocationProvider();
        } else if (FunctionName.equals("getlastknownlocationdatetime")) {
            return getLastKnownLocationDateTime();
        } else if (FunctionName.equals("startgps")) {
            return startGps(FunctionParams);
        } else if (FunctionName.equals("stopgps")) {
            return stopGps();
        } else if (FunctionName.equals("startaudiorecord")) {
            return startAudioRecord(FunctionParams);
        } else if (FunctionName.equals("stopaudiorecord")) {
            return stopAudioRecord();
        } else if (FunctionName.equals("takephoto")) {
            return takePhoto(FunctionParams);
        } else if (FunctionName.equals("showsoftwarekeyboard")) {
            return showSoftwareKeyboard(FunctionParams);
        } else if (FunctionName.equals("hidesoftwarekeyboard")) {
            return hideSoftwareKeyboard();
        } else if (FunctionName.equals("setlanguage")) {
            return setLanguage(FunctionParams);
        } else if (FunctionName.equals("sleep")) {
            return sleep(FunctionParams);
        } else if (FunctionName.equals("startreplica")) {
            return startReplica();
        } else if (FunctionName.equals("stopreplica")) {
            return stopReplica();
        } else if (FunctionName.equals("startwifi")) {
            return startWifi();
        } else if (FunctionName.equals("stopwifi")) {
            return stopWifi();
        } else if (FunctionName.equals("iswifienabled")) {
            return isWifiEnabled();
        } else if (FunctionName.equals("startscanner")) {
            return startScanner(FunctionParams);
        } else if (FunctionName.equals("signdataobject")) {
            return signDataObject(FunctionParams);
        } else if (FunctionName.equals("launchapplication")) {
            return launchApplication(FunctionParams);
        } else if (FunctionName.equals("isapplicationinstalled")) {
            return isApplicationInstalled(FunctionParams);
        } else if (FunctionName.equals("uninstallapplication")) {
            return uninstallApplication(FunctionParams);
        } else if (FunctionName.equals("openmenu")) {
            return openMenu(FunctionParams);
        } else if (FunctionName.equals("openfile")) {
            return openFile(FunctionParams);
        } else if (FunctionName.equals("openurl")) {
            return openUrl(FunctionParams);
        } else if (FunctionName.equals("sendmail")) {
            return sendMail(FunctionParams);
        } else if (FunctionName.equals("sendsms")) {
            return sendSms(FunctionParams);
        } else if (FunctionName.equals("sendsmsretryifnetworkisdown")) {
            return sendSMSRetryIfNetworkIsDown(FunctionParams);
        } else if (FunctionName.equals("makephonecall")) {
            return makePhoneCall(FunctionParams);
        } else if (FunctionName.equals("canmakephonecall")) {
            return canMakePhoneCall();
        } else if (FunctionName.equals("showgroup")) {
            return showGroup(FunctionParams);
        } else if (FunctionName.equals("ensurevisible")) {
            return ensureVisible(FunctionParams);
        } else if (FunctionName.equals("disablekeyguard")) {
            return disableKeyguard();
        } else if (FunctionName.equals("enablekeyguard")) {
            return enableKeyguard();
        } else if (FunctionName.equals("wakescreen")) {
            return wakeScreen();
        } else if (FunctionName.equals("downloadfile")) {
            return downloadFile(FunctionParams);
        } else if (FunctionName.equals("createshortcut")) {
            return createShortcut(FunctionParams);
        } else if (FunctionName.equals("checkgpsstatus")) {
            return checkGPSStatus();
        } else if (FunctionName.equals("askuserforgpspermission")) {
            return askUserForGPSPermission();
        } else if (FunctionName.equals("uselastprinter")) {
            return useLastPrinter(FunctionParams);
        } else if (FunctionName.equals("startprint")) {
            return startPrint(FunctionParams);
        } else if (FunctionName.equals("endprint")) {
            return endPrint(FunctionParams);
        } else if (FunctionName.equals("print")) {
            return print(FunctionParams);
        } else if (FunctionName.equals("printline")) {
            return printLine(FunctionParams);
        } else if (FunctionName.equals("printcommand")) {
            return printCommand(FunctionParams);
        } else if (FunctionName.equals("linefeed")) {
            return lineFeed(FunctionParams);
        } else if (FunctionName.equals("printbarcode")) {
            return printBarcode(FunctionParams);
        } else if (FunctionName.equals("printbidi")) {
            return printBIDI(FunctionParams);
        } else if (FunctionName.equals("printimage")) {
            return printImage(FunctionParams);
        } else if (FunctionName.equals("printpdf")) {
            return printPDF(FunctionParams);
        } else if (FunctionName.equals("setfeedmode")) {
            return setFeedMode(FunctionParams);
        } else if (FunctionName.equals("mergeimageslefttoright")) {
            return mergeImagesLeftToRight(FunctionParams);
        } else if (FunctionName.equals("executeactionafterdelay")) {
            return executeActionAfterDelay(FunctionParams);
        } else if (FunctionName.equals("returntoforeground")) {
            return returnToForeground();
        } else if (FunctionName.equals("setmaxwaitdialog")) {
            return setMaxWaitDialog(FunctionParams);
        } else if (FunctionName.equals("updatewaitdialog")) {
            return updateWaitDialog(FunctionParams);
        } else if (FunctionName.equals("addcalendaritem")) {
            return addCalendarItem(FunctionParams);
        } else if (FunctionName.equals("sharedata") || FunctionName.equals("shareddata")) {
            return shareData(FunctionParams);
        } else if (FunctionName.equals("showtoast")) {
            return showToast(FunctionParams);
        } else if (FunctionName.equals("showmaxprioritypopup")) {
            return showMaxPriorityPopup(FunctionParams);
        } else if (FunctionName.equals("setnotificationled")) {
            return setNotificationLed(FunctionParams);
        } else if (FunctionName.equals("shownotification")) {
            return showNotification(FunctionParams);
        } else if (FunctionName.equals("recognizespeech")) {
            return recognizeSpeech(FunctionParams);
        } else if (FunctionName.equals("speak")) {
            return speak(FunctionParams);
        } else if (FunctionName.equals("dismissnotification")) {
            return dismissNotification(FunctionParams);
        } else if (FunctionName.equals("isnetworkavailable")) {
            return isNetworkAvailable(FunctionParams);
        } else if (FunctionName.equals("relayout")) {
            return relayout();
        } else if (FunctionName.equals("shownavigationdrawer")) {
            return showNavigationDrawer(FunctionParams);
        } else if (FunctionName.equals("hidenavigationdrawer")) {
            return hideNavigationDrawer();
        } else if (FunctionName.equals("savedrawing")) {
            return saveDrawing(FunctionParams);
        } else if (FunctionName.equals("cleardrawing")) {
            return clearDrawing(FunctionParams);
        } else if (FunctionName.equals("startcamera")) {
            return startCamera(FunctionParams);
        } else if (FunctionName.equals("startsignature")) {
            return startSignature(FunctionParams);
        } else if (FunctionName.equals("captureimage")) {
            return captureImage(FunctionParams);
        } else if (FunctionName.equals("refresh")) {
            return refresh(FunctionParams);
        } else if (FunctionName.equals("refreshcontentselectedrow")) {
            return refreshContentSelectedRow(FunctionParams);
        } else if (FunctionName.equals("refreshcontentrow")) {
            return refreshContentRow(FunctionParams);
        } else if (FunctionName.equals("injectjavascript")) {
            return injectJavascript(FunctionParams);
        } else if (FunctionName.equals("drawmaproute")) {
            return drawMapRoute(FunctionParams);
        } else if (FunctionName.equals("returntomainmenu")) {
            return returnToMainMenu();
        } else if (FunctionName.equals("getview")) {
            return getView(FunctionParams);
        } else if (FunctionName.equals("openeditview")) {
            return openEditView(FunctionParams);
        }

        // The message quotes sOriginalName, so the error shows the name as the script spelled it
        // rather than in lowercase.
        String sMessage = xoneApp.getAppResources().getString(R.string.not_implemented, sOriginalName);
        throw new XoneScriptException(sMessage, -1, m_runtime.getCurrentCodeLine());
    }

    @ScriptAllowed
    public boolean playSoundAndVibrate(Object... FunctionParams) throws Exception {
        String FunctionName = "PlaySoundAndVibrate";
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        if ((FunctionParams.length != 3) && (FunctionParams.length != 4))
            throw new XoneGenericException(-92119, "Error de ejecucion. Nomero incorrecto de parametros para '" + FunctionName + "'");

        String sound = StringUtils.SafeToString(FunctionParams[0]);
        String vibrate = StringUtils.SafeToString(FunctionParams[1]);
        int repeat = NumberUtils.SafeToInt(FunctionParams[2]);
        if (FunctionParams.length == 4) {
            if (Boolean.parseBoolean(StringUtils.SafeToString(FunctionParams[3])))
                repeat = -1;
        }

        return PlaySoundAndVibrate(sound, vibrate, repeat);
    }

    @ScriptAllowed
    public boolean playSoundVolumen(Object... FunctionParams) throws Exception {
        String FunctionName = "WrapPlaySoundVolumen";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

        int value = NumberUtils.SafeToInt(FunctionParams[0]);

        return PlaySoundVolumen(value);
    }

    @ScriptAllowed
    public int msgBoxWithSound(Object... FunctionParams) throws Exception {
        String FunctionName = "MessageBoxWithSound";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 6);

        String strMsg = StringUtils.SafeToString(FunctionParams[0]);
        String strCaption = StringUtils.SafeToString(FunctionParams[1]);
        int options = NumberUtils.SafeToInt(FunctionParams[2]);
        String sSound = StringUtils.SafeToString(FunctionParams[3]);
        String sVibrate = StringUtils.SafeToString(FunctionParams[4]);
        int repeat = NumberUtils.SafeToInt(FunctionParams[5]);

        return MessageBox(strMsg, strCaption, options, sSound, sVibrate, repeat);
    }

    @ScriptAllowed
    public int msgBox(Object... FunctionParams) throws Exception {
        String FunctionName = "MessageBox";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);
        Utils.CheckIfUserInterfaceThread(FunctionName);

        String strMsg = StringUtils.SafeToString(FunctionParams[0]);
        String strCaption = StringUtils.SafeToString(FunctionParams[1]);
        int options = NumberUtils.SafeToInt(FunctionParams[2]);

        return MessageBox(strMsg, strCaption, options);
    }

    @ScriptAllowed
    public static Object openMenu(Object... FunctionParams) throws Exception {
        String FunctionName = "OpenMenu";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);

        String strCollName = StringUtils.SafeToString(FunctionParams[0]);
        int mask = NumberUtils.SafeToInt(FunctionParams[1]);
        int mode = NumberUtils.SafeToInt(FunctionParams[2]);


        // Opening the menu is posted to the main entry handler as message ITEM_CLICK. The receiver
        // reads the keys "collname", "mask" and "mode", so those names must not change.
        Message msg = xoneApp.get().getMainEntryHandler().obtainMessage();
        // Mensaje de apertura de menu para el manejador de la entrada principal
        msg.what = Utils.ITEM_CLICK;
        Bundle b = new Bundle();
        b.putString("collname", strCollName);
        b.putInt("mask", mask);
        b.putInt("mode", mode);
        msg.setData(b);

        xoneApp.get().getMainEntryHandler().sendMessage(msg);

        return null;
    }

    @ScriptAllowed
    public static boolean startScanner(Object... FunctionParams) throws Exception {
        String FunctionName = "StartScanner";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamRange(FunctionName, FunctionParams, 2, 3);

        String strTipo = StringUtils.SafeToString(FunctionParams[0]);
        String strCodes = StringUtils.SafeToString(FunctionParams[1]);
        String strTarget = null;
        if (FunctionParams.length == 3)
            strTarget = StringUtils.SafeToString(FunctionParams[2]);

        if (!TextUtils.isEmpty(strCodes))
            return xoneApp.get().StartScanner(strTipo, strCodes.split(","), strTarget);
        else
            return xoneApp.get().StartScanner(strTipo, null, strTarget);
    }

    @ScriptAllowed
    public Object signDataObject(Object... FunctionParams) throws Exception {
        String FunctionName = "SignDataObject";
        final String strFunctionName = "SignDataObject";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);

        int waitCount = 0;
        String strData = StringUtils.SafeToString(FunctionParams[0]);
        int nMask = NumberUtils.SafeToInt(FunctionParams[1]);

        String className = "com.pelvera.android.signer.signer";

        // Looking the class up by name means the signer library need not be present at compile
        // time; without it the method returns -1 and the PIN box is never shown.
        Class<?> internalClass = WrapReflection.checkIfClassExist(className);
        if (internalClass == null) {
            return -1;
        }

        Constructor<?> constructor = internalClass.getConstructor();
        if (constructor == null)
            return -1;

        // The signer needs a public no-argument constructor, because getConstructor() with no
        // arguments only finds that one.
        Object signer = constructor.newInstance();

        try {
            _isExecuting = true;
            _nResponse = -1;
            // A fresh -1 before showing the box ensures an answer left over from an earlier dialog
            // cannot be mistaken for this one.
            xoneApp.get().ShowMessageBox(10, "PIN", "Escriba el PIN", "##DEFAULT##", null, 1);
            // Unlike MessageBox, this loop counts every poll, so the limit of 1000 polls of 100 ms
            // applies even while the box is still on screen.
            while (_nResponse < 0 && _isExecuting && waitCount < 1000) {
                Thread.sleep(100);
                Thread.yield();
                waitCount++;
            }
            _isExecuting = false;

        } catch (Exception ex) {
            ex.printStackTrace();
            _isExecuting = false;
            return -1;
        }

        // Only button code 1 continues to signing; -1 (no answer or timeout) and every other
        // button end in -1.
        if (_nResponse == 1)
            return WrapReflection.invokePrivateMethod(signer, strFunctionName,
                    new Object[]{xoneApp.get().getMainEntry(), null, _nResponseText, FileUtils.getFormatPathFile(xoneApp.get().appData().getAppPath(), "template.xml"), strData, nMask});

        return -1;
    }

    @ScriptAllowed
    public static boolean launchApplication(Object... FunctionParams) throws Exception {
        String FunctionName = "LaunchApplication";

        Utils.CheckNullParameters(FunctionName, FunctionParams);

        if (FunctionParams.length != 1 && FunctionParams.length != 2)
            throw new XoneGenericException(-92119, getIncorrectParameterCountMessage(FunctionName));

        String sPackageName = StringUtils.SafeToString(FunctionParams[0]);
        // A null launch intent means the package is not installed or has no launcher activity,
        // which is reported through the localized "not installed" message.
        final Intent mLaunchIntent = xoneApp.getContext().getPackageManager().getLaunchIntentForPackage(sPackageName);

        if (mLaunchIntent == null) {
            String sMessage = xoneApp.getAppResources().getString(R.string.launch_application_app_not_installed);
            throw new Exception(String.format(sMessage, sPackageName));
        } else {
            if (FunctionParams.length == 2) {
                String sExtrasParam = StringUtils.SafeToString(FunctionParams[1]);
                String[] sExtrasKeys = sExtrasParam.split(";");

                // The empty check guards the loop because "".split(";") gives one empty string,
                // which would otherwise fail the key=value parse.
                if (!TextUtils.isEmpty(sExtrasParam)) {
                    for (String sPair : sExtrasKeys) {
                        String[] sExtrasValues = sPair.split("=");

                        if (sExtrasValues.length != 2) {
                            String sMessage = xoneApp.getAppResources().getString(R.string.launch_application_error_parsing_extra);
                            throw new Exception(String.format(sMessage, sPackageName));
                        }

                        mLaunchIntent.putExtra(sExtrasValues[0], sExtrasValues[1]);
                    }
                }
            }

            // The activity is started from the last edit view with request code
            // ACTIVITY_LAUNCH_APP. The method returns true once the start request has been made.
            xoneApp.get().getLastEditView().startActivityForResult(mLaunchIntent, Utils.ACTIVITY_LAUNCH_APP);
        }

        return true;
    }

    /**
     * Builds the localized "wrong number of parameters" text with the script function name
     * inserted into the resource format.
     */
    private static String getIncorrectParameterCountMessage(String sFunctionName) {
        String sMessage = xoneApp.getAppResources().getString(R.string.incorrect_parameter_count);
        return String.format(sMessage, sFunctionName);
    }

    @ScriptAllowed
    public static int isApplicationInstalled(Object... FunctionParams) throws Exception {
        String FunctionName = "IsApplicationInstalled";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

        String packageName = StringUtils.SafeToString(FunctionParams[0]);
        int result = 0;

        try {
            xoneApp.getContext().getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            result = -1;
        }
        return result;
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static int uninstallApplication(Object... FunctionParams) throws Exception {
        final String FunctionName = "UninstallApplication";
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            throw new Exception(FunctionName + "() is not available on Android versions below Ice Cream Sandwich");

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        final String sPackageName = StringUtils.SafeToString(FunctionParams[0]);

        Uri mPackageUri = Uri.parse("package:" + sPackageName);
        Intent mUninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, mPackageUri);
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity.
        mUninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        xoneApp.getContext().startActivity(mUninstallIntent);
        return 0;
    }

    @ScriptAllowed
    public static int openFile(Object... FunctionParams) throws Exception {
        final String FunctionName = "OpenFile";
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        long nCacheTimeout = -1;
        // For any count other than 1 to 3 this calls the standard count check with 3, which
        // produces the usual error for a wrong count.
        if (FunctionParams.length != 1 &&
        		FunctionParams.length != 2 &&
        		FunctionParams.length != 3)
        	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);

        String 	sPath 			= StringUtils.SafeToString(FunctionParams[0]);
        boolean bUseCache 		= true;
        
        try {
        	if (FunctionParams.length >= 2)
        		bUseCache = StringUtils.ParseBoolValue(StringUtils.SafeToString(FunctionParams[1]), true);
        } 
        catch(Exception e) {
        	bUseCache = false;
        }

        if (TextUtils.isEmpty(sPath))
            return -1;
        
        // The lifetime is read in minutes; for example 5 makes a cached copy stale once it is
        // older than now minus 5 * 60 * 1000 = 300000 ms.
        if (FunctionParams.length >= 3)
        	nCacheTimeout = NumberUtils.SafeToLong(FunctionParams[2], -1);

        
    	try {
    		if (URLUtil.isValidUrl(sPath)) {
	    		URL mUrl = new URL(sPath);
	    		
	    		// startsWith("http") lets both http and https URLs use the download cache; other
	    		// schemes skip it and go to the local-file branch unchanged.
	    		if (mUrl.getProtocol().startsWith("http")) {
		    		File file = new File(xoneApp.get().getFilesPath(Utils.getWellFormedFilePath("cache/" + mUrl.getFile())));
		    		File cacheFolder = new File(xoneApp.get().getFilesPath(Utils.getWellFormedFilePath("cache/")));
		    		// The canonical-path check runs before anything is deleted or written, so a
		    		// URL path whose ".." segments would resolve outside the cache folder returns
		    		// -1.
		    		if (!isInsideFolder(cacheFolder, file))
		    			return -1;
		    		
		    		// No utilizar caché, borrar el archivo
		    		if (file.exists() && !bUseCache) {
		    			file.delete();
		        		Utils.DebugLog("XoneAndroidFramework", "ui.OpenFile, file not cached.\n");
		    		}
		    		if (!file.exists() ||
		    			(nCacheTimeout >= 0 && file.lastModified() < Calendar.getInstance().getTimeInMillis() - (60 * nCacheTimeout * 1000))) {
			    		// A download failure returns -1 at once instead of opening a partial or
			    		// old file.
			    		if (!Utils.downloadFileSync(sPath, file.getAbsolutePath()))
			    			return -1;
		    		}					
		    		// From here on the downloaded copy is what gets opened.
		    		sPath = file.getAbsolutePath();
	    		}
	    	}
    	} 
    	catch (Exception ex) { 
    		// Any error in the URL branch is only printed; sPath keeps its value and the method
    		// continues as if it were a local path.
    		ex.printStackTrace(); 
    	}
    	
        File file = new File(xoneApp.get().getFilesPath(sPath));

        if (!file.exists()) {
	        return -1;
        }
        
        String sExtension   = Utils.getFileExtension(file.getAbsolutePath());
        // getMimeTypeFromExtension returns null for an unknown extension, in which case the intent
        // carries a file URI with a null type.
        String sMime        = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension);

        // Si es un APK en Blackberry Protect, abrir directamente el instalador de paquetes
        if (!TextUtils.isEmpty(sMime) &&
        	xoneApp.isBlackberryBesWrappedAPK() &&
            sMime.compareTo("application/vnd.android.package-archive") == 0) {
            Intent mInstallIntent = new Intent();
            mInstallIntent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
            mInstallIntent.setData(Uri.fromFile(file));
            xoneApp.get().getMainEntry().startActivity(mInstallIntent);
        }
        else {
	        Intent mIntent = new Intent();
	        mIntent.setAction(android.content.Intent.ACTION_VIEW);
	        mIntent.setDataAndType(Uri.fromFile(file), sMime);
	        xoneApp.get().getMainEntry().startActivity(mIntent);
        }

        return 0;
    }


    /**
     * Checks containment on canonical paths, which resolve ".." and symbolic links. A separator is
     * appended to the folder so a sibling with a longer name does not count: for folder /f/cache
     * the prefix is "/f/cache/", so /f/cache2/x gives false while /f/cache/x gives true.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String sFolder = folder.getCanonicalPath();
        String sFile = file.getCanonicalPath();
        String sPrefix = sFolder.endsWith(File.separator) ? sFolder : sFolder + File.separator;
        return sFile.startsWith(sPrefix);
    }

    /**
     * Opens a URL with ACTION_VIEW after trimming spaces. It returns -1 for an empty string and 0
     * once the activity has been started from the main entry.
     */
    public static int openUrl(Object... FunctionParams) throws Exception {
        final String FunctionName = "OpenUrl";
        Utils.CheckIncorrectParamRange(FunctionName, FunctionParams, 1, 2);

        String sPath = StringUtils.SafeToString(FunctionParams[0]);

        if (TextUtils.isEmpty(sPath))
            return -1;

        Uri mUri = null;
        sPath = sPath.trim();

        if (StringUtils.StartsWithIgnoreCase(sPath, "https"))
        	sPath = StringUtils.ReplaceFirstIgnoreCase(sPath, "https", "https");
        else if (StringUtils.StartsWithIgnoreCase(sPath, "http"))
        	sPath = StringUtils.ReplaceFirstIgnoreCase(sPath, "http", "http");

        mUri = Uri.parse(sPath);

        Intent mIntent = new Intent();
        mIntent.setAction(android.content.Intent.ACTION_VIEW);
        mIntent.setData(mUri);
        xoneApp.get().getMainEntry().startActivity(mIntent);
        return 0;
    }

    @ScriptAllowed
    public static int shareData(Object... FunctionParams) throws Exception {
        final String FunctionName = "ShareData";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);

        String sSubject = StringUtils.SafeToString(FunctionParams[0]);
        String sText = StringUtils.SafeToString(FunctionParams[1]);
        String sImage = StringUtils.SafeToString(FunctionParams[2]);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
        intent.putExtra(Intent.EXTRA_TEXT, sText);

        // The trim check means a name made only of spaces is treated like no image and keeps the
        // share as text/plain.
        if (!TextUtils.isEmpty(sImage) && sImage.trim().length() > 0) {
            intent.setType("image/*");
            File fAttachment = new File(Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), sImage, false, Utils.FILES_PATH));
            if (fAttachment.exists()) {
                Uri newURI = Uri.fromFile(fAttachment);
                intent.putExtra(Intent.EXTRA_STREAM, newURI);
            }
        } else {
            intent.setType("text/plain");
        }

        if (xoneApp.get().getCurrentActivity() != null)
            xoneApp.get().getCurrentActivity().startActivity(Intent.createChooser(intent, xoneApp.get().getMainEntry().getResources().getString(R.string.sharedchooser)));
        else if (xoneApp.get().getLastEditView() != null)
            xoneApp.get().getLastEditView().startActivity(Intent.createChooser(intent, xoneApp.get().getMainEntry().getResources().getString(R.string.sharedchooser)));
        else
            xoneApp.get().getMainEntry().startActivity(Intent.createChooser(intent, xoneApp.get().getMainEntry().getResources().getString(R.string.sharedchooser)));

        return -1;
    }


    @ScriptAllowed
    public static int showToast(Object... FunctionParams) throws Exception {
        final String FunctionName = "ShowToast";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

        String sMessage = StringUtils.SafeToString(FunctionParams[0]);

        Context mContext = xoneApp.get().getLastEditView();
        if (mContext == null)
            mContext = xoneApp.getContext();

        Utils.showToast(mContext, sMessage);

        return 0;
    }

    @ScriptAllowed
    public static int showMaxPriorityPopup(Object... FunctionParams) throws Exception {
        final String FunctionName    = "ShowMaxPriorityPopup";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 10);

        final MaxPriorityPopup mPopup = new MaxPriorityPopup(FunctionParams);

//      Operador anónimo para ejecutar en el UI Thread
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPopup.show();
            }
        });

        return 0;
    }

    @ScriptAllowed
    public int setNotificationLed(Object... FunctionParams) throws Exception {
    	final String FunctionName = "SetNotificationLed";
    	Utils.CheckNullParameters(FunctionName, FunctionParams);
    	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);

    	nNotificationLedColor = Color.parseColor(StringUtils.SafeToString(FunctionParams[0]));
    	nNotificationLedOnMilliseconds = NumberUtils.SafeToInt(FunctionParams[1]);
    	nNotificationLedOffMilliseconds = NumberUtils.SafeToInt(FunctionParams[2]);
    	
    	if (nNotificationLedOnMilliseconds <= 0)
    		throw new Exception("SetNotificationLed(): nNotificationLedOnMilliseconds <= 0");
    	
    	if (nNotificationLedOffMilliseconds <= 0)
    		throw new Exception("SetNotificationLed(): nNotificationLedOffMilliseconds <= 0");
    	
    	return 0;
    }
    
    @ScriptAllowed
    public int showNotification(Object... FunctionParams) throws Exception {
        final String FunctionName = "ShowNotification";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamRange(FunctionName, FunctionParams, 3, 6);

        int nID = NumberUtils.SafeToInt(FunctionParams[0]);
        String sTitle = StringUtils.SafeToString(FunctionParams[1]);
        String sText = StringUtils.SafeToString(FunctionParams[2]);
        String sTickerText = null;

        if (FunctionParams.length == 3 || FunctionParams.length == 4) {
            if (FunctionParams.length == 4)
                sTickerText = StringUtils.SafeToString(FunctionParams[3]);

            doShowNotification(xoneApp.getContext(), sTitle, sText, sTickerText, nID);
        }

        else if (FunctionParams.length == 5 || FunctionParams.length == 6) {
            String sNodeName;
            XoneDataObject mObject;
            if (FunctionParams.length == 5) {
                mObject = (XoneDataObject) FunctionParams[3];
                sNodeName = StringUtils.SafeToString(FunctionParams[4]);
            }
            else {
                sTickerText = StringUtils.SafeToString(FunctionParams[3]);
                mObject = (XoneDataObject) FunctionParams[4];
                sNodeName = StringUtils.SafeToString(FunctionParams[5]);
            }

            doShowNotification(xoneApp.getContext(), sTitle, sText, sTickerText, mObject, sNodeName, nID);
        }

        return 0;
    }

    @ScriptAllowed
    public int recognizeSpeech(Object... FunctionParams) throws Exception {
        final String FunctionName = "RecognizeSpeech";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);

        XoneDataObject mDataObject =  (XoneDataObject) FunctionParams[0];
        String mTargetProperty = StringUtils.SafeToString(FunctionParams[1]);
        Activity mActivity = xoneApp.get().getLastEditView();
        XOneSpeechRecognition.recognize(mActivity, mDataObject, mTargetProperty);
        return 0;
    }

    @ScriptAllowed
    public int speak(Object... FunctionParams) throws Exception {
        final String FunctionName = "Speak";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);

        final String sLanguage = StringUtils.SafeToString(FunctionParams[0]);
        String sText = StringUtils.SafeToString(FunctionParams[1]);

        if (tts == null) {
            tts = new TextToSpeech(xoneApp.getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // onInit runs on the main thread; the status it writes is what the
                    // script-thread loop below reads to stop waiting.
                    nTextToSpeechEngineStatus = status;
                    if (nTextToSpeechEngineStatus == TextToSpeech.ERROR)
                        Utils.DebugLog("XoneAndroidFramework", "Error initializing speech synthesis engine");
                }
            });
        }

        // Wait up to 5 seconds while the engine is still initializing
        for (int i = 0; nTextToSpeechEngineStatus == -666 && i < 5; i++)
            Thread.sleep(1000);

        // The argument is used as a language code, for example "es" or "en".
        tts.setLanguage(new Locale(sLanguage));
        HashMap<String, String> params = new HashMap<String, String>();

        // From API 15 the "networkTts" parameter allows network synthesis for this utterance.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            params.put("networkTts", "true");

        // QUEUE_ADD appends to whatever is already being spoken instead of cutting it off.
        return tts.speak(sText, TextToSpeech.QUEUE_ADD, params);
    }

    @ScriptAllowed
    public static int dismissNotification(Object... FunctionParams) throws Exception {
        final String FunctionName = "DismissNotification";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

        int nID = NumberUtils.SafeToInt(FunctionParams[0]);
        dismissNotification(Integer.valueOf(nID));
        return 0;
    }

    @ScriptAllowed
    public static int isNetworkAvailable(Object... FunctionParams) throws Exception {
        String FunctionName = "IsNetworkAvailable";

        boolean bCheckInternetConnection;
        bCheckInternetConnection = false;

        if (FunctionParams != null && FunctionParams.length > 0) {
            Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
            bCheckInternetConnection = NumberUtils.SafeToBool(FunctionParams[0]);
        }

        int nResult;
        nResult = -1;

        ConnectivityManager cm = (ConnectivityManager)xoneApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            if (bCheckInternetConnection) {

                InetAddress address = InetAddress.getByName("www.google.com");
                if (address.isReachable(5000))
                    nResult = 0;
            }

            else
                nResult = 0;
        }

        return nResult;
    }

    @ScriptAllowed
    public static int sendMail(Object... FunctionParams) throws Exception {
        String FunctionName = "SendMail";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 5);

        String sTo = StringUtils.SafeToString(FunctionParams[0]);
        String sCC = StringUtils.SafeToString(FunctionParams[1]);
        String sSubject = StringUtils.SafeToString(FunctionParams[2]);
        String sText = StringUtils.SafeToString(FunctionParams[3]);
        String sAttachments = StringUtils.SafeToString(FunctionParams[4]);
        
        if (TextUtils.isEmpty(sTo) || TextUtils.isEmpty(sSubject))
        	return -1;
        
        String[] tos   = sTo.split(";");
        // An empty CC gives a zero-length array, so the EXTRA_CC extra is left out rather than
        // sent with one empty address.
        String[] ccs   = TextUtils.isEmpty(sCC) ? new String[0] : sCC.split(";");
        Intent intent  = new Intent(Intent.ACTION_SEND);

        intent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);

        if (ccs.length > 0)
            intent.putExtra(android.content.Intent.EXTRA_CC, ccs);

        intent.putExtra(Intent.EXTRA_SUBJECT, sSubject);
        intent.putExtra(Intent.EXTRA_TEXT, sText);
        intent.setType("message/rfc822");

        if (!TextUtils.isEmpty(sAttachments)) {
            String[] att = sAttachments.split(";");
            if (att.length == 1) {
                File fAttachment = new File(Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), att[0], false, Utils.FILES_PATH));
                if (!fAttachment.exists())
                    throw new FileNotFoundException("El archivo a adjuntar " + att[0] + " no existe");

                Uri newURI = Uri.fromFile(fAttachment);
                intent.putExtra(Intent.EXTRA_STREAM, newURI);
            }

            else if (att.length > 1) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                ArrayList<Parcelable> URIs = new ArrayList<Parcelable>();
                for (String anAtt : att) {
                    File fAttachment = new File(Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), anAtt, false, Utils.FILES_PATH));
                    if (!fAttachment.exists())
                        throw new FileNotFoundException("El archivo a adjuntar " + anAtt + " no existe");

                    Uri newURI = Uri.fromFile(fAttachment);
                    URIs.add(newURI);
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, URIs);
            }
        }

        intent.setType("message/rfc822");
        xoneApp.get().getMainEntry().startActivity(Intent.createChooser(intent,xoneApp.get().getMainEntry().getResources().getString(R.string.emailchooser)));

        return 0;
    }

    @ScriptAllowed
    public static int sendSms(Object... FunctionParams) throws Exception {
        String FunctionName = "SendSMS";
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        String sPhone = StringUtils.SafeToString(FunctionParams[0]);
        String sText = StringUtils.SafeToString(FunctionParams[1]);
        boolean showSelector = false;

        if (FunctionParams.length == 3)
            showSelector = Boolean.parseBoolean(StringUtils.SafeToString(FunctionParams[2]));

        if (TextUtils.isEmpty(sPhone) || showSelector) {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.putExtra("sms_body", sText);

            if (!TextUtils.isEmpty(sPhone))
                sendIntent.putExtra("address", sPhone);

            sendIntent.setType("vnd.android-dir/mms-sms");

            if (xoneApp.get().getCurrentActivity() != null) {
                xoneApp.get().getCurrentActivity().startActivity(sendIntent);
                return 0;
            }

            else {
                if (xoneApp.get().getLastEditView() != null)
                    xoneApp.get().getLastEditView().startActivity(sendIntent);
                else
                    xoneApp.get().getMainEntry().startActivity(sendIntent);
            }

            return 1;
        }

        try {
            SmsManager smsManager = SmsManager.getDefault();
            if (sText.length() <= 160) {
                smsManager.sendTextMessage(sPhone, null, sText, null, null);
                return 1;
            }

            // divideMessage splits by the SMS encoding's limits, so the count returned is what the
            // platform chose, not the character length divided by 160.
            ArrayList<String> messages = smsManager.divideMessage(sText);
            int messageCount = messages.size();
            Utils.DebugLog("XoneAndroidFramework", "Enviando SMS largo en " + messageCount + " partes");
            smsManager.sendMultipartTextMessage(sPhone, null, messages, null, null);
            return messageCount;
        }

        catch (Throwable ex) {
            ex.printStackTrace();
            Utils.DebugLog("XoneAndroidFramework", "Error al enviar SMS!");
            return 0;
        }
    }

	/**
	 * Queues an SMS and starts the sender service
	 * @param FunctionParams[0] Phone number to send the SMS to
	 * @param FunctionParams[1] Text to send. Ex: "Hello World"
	 * @return 0 Always 
	 * @throws Exception
	 */
	@ScriptAllowed
	public static int sendSMSRetryIfNetworkIsDown(Object... FunctionParams) throws Exception {
		final String FunctionName = "SendSMSRetryIfNetworkIsDown";
		Utils.CheckNullParameters(FunctionName,FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
		
		String sPhone = StringUtils.SafeToString(FunctionParams[0]);
		String sText = StringUtils.SafeToString(FunctionParams[1]);
		
		// The message is stored before the service starts so the service finds it in the database
		// on its first pass.
		SmsDatabase.addNewSms(sPhone, sText);
		SmsSenderService.start(0L);
		return 0;
	}
	
	/**
	 * Makes a phone call
	 * @param FunctionParams[0] Phone to call
	 * @return true Always, throws if the phone number is empty
	 * @throws Exception
	 */
	@ScriptAllowed
	public static boolean makePhoneCall(Object... FunctionParams) throws Exception {
		final String FunctionName = "MakePhoneCall";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		String sNumber = StringUtils.SafeToString(FunctionParams[0]);
		if(TextUtils.isEmpty(sNumber)) {
			throw new Exception(FunctionName + "(): Empty phone number");
		}
		
		Intent mIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + sNumber));
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		xoneApp.get().getMainEntry().startActivity(mIntent);
		
		xoneApp.setupOnCallNodes(sNumber);
		return true;
	}
	
	/**
	 * Can device make phone calls?
	 * @return True if simcard is ready for calling and signal is OK 
	 * False is otherwise
	 * @throws Exception
	 */
	@ScriptAllowed
	public static boolean canMakePhoneCall() throws Exception {
		boolean bResult = false;
		final String FunctionName = "CanMakePhoneCall";
		
		try {
			PackageManager pm = xoneApp.getContext().getPackageManager();
			if(!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				Utils.DebugLog("XoneAndroidFramework", FunctionName + "(): Device does not have phone capabilities");
			} else {
				TelephonyManager mTelephonyManager = (TelephonyManager)xoneApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
				int nSimStatusCode = mTelephonyManager.getSimState();
				if(nSimStatusCode != TelephonyManager.SIM_STATE_READY) {
					Utils.DebugLog("XoneAndroidFramework", FunctionName + "(): Sim is not ready for calls. Status code: " + nSimStatusCode);
				} else {
					int nPhoneServiceState = XOnePhoneServiceListener.getInstance().getServiceState().getState();
					if(nPhoneServiceState != ServiceState.STATE_IN_SERVICE) {
						Utils.DebugLog("XoneAndroidFramework", FunctionName + "(): Phone network is not ready for calls. Status code: " + nPhoneServiceState);						
					} else {
						bResult = true;
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return bResult;
	}
	
	/**
	 * MessageBox binding
	 * @param nButton, container for button pressed
	 */
	public void setMessageBoxButtonClick(int nButton) {
		_nResponse = nButton;
	}
	
	/**
	 * Stores the text entered in the message box
	 * @param text
	 */
	public void setMessageBoxText(String text) {
		_nResponseText = text;
	}
	
	/**
	 * MessageBox with the default sound
	 * @param message message to show in messageBox
	 * @param caption capiton to show in MessageBox
	 * @param options Visible and enabled buttons
	 * @return button pressed
	 */
	public synchronized int MessageBox(String message, String caption, int options) {
		int nResult;
        
		try {
			_isExecuting = true;
			_nResponse = -1;				
			xoneApp.get().ShowMessageBox(options, caption, message, "##DEFAULT##", null, 1);
			int nCount = 0;
			// Wait for a response, giving up after 1000 polls without a message box on screen
			while((_nResponse < 0) && (_isExecuting) && (nCount < 1000)) {
			    Thread.sleep(100);
			    Thread.yield();
			    
				// The counter grows only on polls where the app reports no box created, so a box
				// left on screen keeps the caller waiting indefinitely. If the box never appears
				// or closes without an answer, the wait ends after 1000 such polls, about 100
				// seconds.
				if(!xoneApp.get().isMessageBoxCreated())
					nCount++;
			}
			// The flag is cleared on every exit path so a later setIsExecuting reader does not see
			// a finished box as still running.
			_isExecuting = false;
			nResult = _nResponse; 	
		}
        catch (Exception ex) {
        	ex.printStackTrace();
        	_isExecuting = false;
        	nResult = -1;
        }
		
		return nResult;
	}
	
	/**
	 * MessageBox with sound or vibrate
	 * @param message message to show in messageBox
	 * @param caption capiton to show in MessageBox
	 * @param options Visible and enabled buttons
	 * @param sound Sound to play
	 * @param vibrate Vibration pattern
	 * @param repetitions Vibration/Sound repetitions
	 * @return button pressed
	 */
	public synchronized int MessageBox(String message, String caption, int options,String sound, String vibrate, int repetitions) {
		int nResult;
        
		try {
			_isExecuting = true;
			_nResponse = -1;				
			xoneApp.get().ShowMessageBox(options, caption, message, sound, vibrate, repetitions);
			int nCount = 0;
			
			while((_nResponse < 0) && (_isExecuting) && (nCount < 1000)) {
			    Thread.sleep(100);
			    Thread.yield();
				if(!xoneApp.get().isMessageBoxCreated())
					nCount++;
			}
			_isExecuting = false;
			nResult = _nResponse; 	
		}
        catch (Exception ex) {
        	ex.printStackTrace();
        	_isExecuting = false;
        	nResult = -1;
        }
		
		return nResult;
	}
	
	/**
	 * Plays a sound or vibrate
	 * @param sound sound file
	 * @param vibrate vibration pattern string E.j. "0 1000 200 1000"
	 * @param repetitions Vibration/Sound repetitions
	 * @return True if sound/vibration was played, false otherwise
	 */
	public Boolean PlaySoundAndVibrate(String sound,String vibrate, int repetitions) {
		Boolean bResult;
		
		try {
			if(TextUtils.isEmpty(sound)) {
				sound = "##DEFAULT##";
			}
			
			String sPath = sound;
			if(sound.compareTo("##DEFAULT##")!=0) {
				sPath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), sound, false, Utils.FILES_PATH);
			}
			SoundManager mSoundManager = new SoundManager(sPath, vibrate, repetitions);
			mSoundManager.createSoundPlay();
			mSoundManager.createDefaultVibration();
			if(lstSoundManagers == null) 
				lstSoundManagers = new ArrayList<SoundManager>();
			lstSoundManagers.add(mSoundManager);
			// A 50 ms pause after starting gives playback a moment to begin before control returns
			// to the script.
			Thread.sleep(50);
			Thread.yield(); 
			bResult = true;
		} catch (Exception e) {
			Utils.DebugLog("XoneAndroidFramework", "Error PlaySoundAndVibrate()");
			e.printStackTrace();
			bResult = false;
		}			
		
		return bResult;
	}
	
	/**
	 * Sets sound current sound volumen
	 * @param nVolumen
	 * @return True value if sound volumen set succesfully, false otherwise
	 */
	public Boolean PlaySoundVolumen(int nVolumen) {
		Boolean bResult;
		
		try {
			SoundManager.setVolume(nVolumen);
			bResult = true;
		}
		catch(Exception e) {
			e.printStackTrace();
			bResult = false;
		}
		return bResult;
	}
	

	/**
	 * Returns sound current sound volumen
	 * @return Current volumen of the first sound played, -1 if none or on error
	 */
	@ScriptAllowed
	public int getPlaySoundVolumen() throws Exception {
		int nVolumen;
		
		try {
			nVolumen = lstSoundManagers == null ? -1 : lstSoundManagers.size() == 0 ? -1 : lstSoundManagers.get(0).getCurrentVolumen();
		}
		catch(Exception e) {
			e.printStackTrace();
			nVolumen = -1;
		}
		return nVolumen;
	}
	
	/**
	 * Returns sound current max sound volumen
	 * @return Max volumen of the first sound played, -1 if none or on error
	 */
	@ScriptAllowed
	public int getMaxPlaySoundVolumen(Object... FunctionParams) throws Exception {
		int nVolumen;
		
		try {
			nVolumen = lstSoundManagers == null ? -1 : lstSoundManagers.size() == 0 ? -1 : lstSoundManagers.get(0).getMaxVolumen();
		}
		catch(Exception e) {
			e.printStackTrace();
			nVolumen = -1;
		}
		return nVolumen;
	}
	
	/**
	 * Make the device vibrate
	 * @param FunctionParams[0] Optional, vibration time in milliseconds
	 * @return 0 if ok, -1 on error
	 * @throws Exception
	 */
	@ScriptAllowed
    public static int vibrate(Object... FunctionParams) throws Exception {
		int nResult = 0;
		try {
			Vibrator vibrator = (Vibrator) xoneApp.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			int nTime = 1000;//default 1 seg. time;
			if(FunctionParams != null) {
				if(FunctionParams.length == 1) {
					nTime = NumberUtils.SafeToInt(FunctionParams[0], 1000);
				}
			}

			vibrator.vibrate(nTime);
		} 
		catch(Exception e)
		{
			nResult = -1;
		}
		
		return nResult;
	}
	
	/**
	 * Creates a desktop shortcut for the app
	 * @param FunctionParams[0] Application to create shortcut for.
	 * @param FunctionParams[1] 1 or true Multiple shortcuts allowed, 0 or False not uplicated.
	 * @param FunctionParams[2] Shortcut label.
	 * @param FunctionParams[3] Icon to show.
	 * @param FunctionParams[4] Optional, key=value extras for the intent, one per parameter
	 * @return Result of the shortcut creation
	 * @throws Exception
	 */
	@ScriptAllowed
	public static boolean createShortcut(Object... FunctionParams) throws Exception { 
		xoneApp mApp = xoneApp.get();
		String sApp = mApp.getAppName();
		boolean bNoRepeat = true;
		String sCaption = sApp;
		File fIcon = null;
		Bundle mExtras = new Bundle();
		
         if(FunctionParams != null) {
             sApp = StringUtils.SafeToString(FunctionParams[0]);
             bNoRepeat = StringUtils.ParseBoolValue(StringUtils.SafeToString(FunctionParams[1]), true);
             sCaption = StringUtils.SafeToString(FunctionParams[2]);
            String sIconPath = Utils.getAbsolutePath( 
                    mApp, sApp, mApp.getExecutionPath(), 
                    StringUtils.SafeToString(FunctionParams[3]), 
                    false, Utils.RESOURCES_PATH);
            fIcon = new File(sIconPath);
             // Extras start at index 4 because indexes 0 to 3 are the fixed target, flag, label
             // and icon.
             for(int nIndex=4;nIndex<FunctionParams.length;nIndex++){
             	String sValue = StringUtils.SafeToString(FunctionParams[nIndex], null);
             	if(sValue != null) {
             		String[] sKeyValuePair = sValue.split("=", 2);
             		if(sKeyValuePair.length == 2) {
             			mExtras.putString(sKeyValuePair[0], sKeyValuePair[1]);
             		}
             	}
             }
         }
          
         return Utils.createCustomShortcut(mApp, sApp, sCaption, fIcon, bNoRepeat, mExtras);
    }
	
	/**
	 * Returns if GPS is active or not
	 * @return 0 no location hardware, 1 GPS active, 2 Network active, 3 none active, -1 error
	 */
	@ScriptAllowed
    public static int checkGPSStatus() {
		int nStatus;
		try {
			PackageManager pm = xoneApp.getContext().getPackageManager();
			if(!pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
				nStatus = 0;
			} else {
				LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
				if ( lm.isProviderEnabled(LocationManager.GPS_PROVIDER )) {
					nStatus = 1;
				} else if ( lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER )) {
					nStatus = 2;
				} else  {
					nStatus = 3;
				}
			}
		} catch(Exception ex) {
			Utils.DebugLog("XoneAndroidFramework", "CheckGPSStatus() ");
			ex.printStackTrace();
			nStatus = -1;
		}
		return nStatus;
	}

    /**
     * Asks user to turn on GPS so location is allowed
     * @return always 0.
     */
    @ScriptAllowed
    public static int askUserForGPSPermission() {

        // Different intent for newer versions
        Intent intent = null;
        try {
            // isIntentAvailable is checked first so the location screen is used only when an
            // activity will resolve it; an exception here just leaves intent null for the next
            // fallback.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
                    isIntentAvailable(xoneApp.getContext(), Settings.ACTION_LOCATION_SOURCE_SETTINGS)) {
                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            }
        }
        catch(Exception e) {}

        if (intent == null) {
            // Use the setup wizard when that setting exists
            try {
                // The getInt call is only a probe: it throws SettingNotFoundException when that
                // setting does not exist, which skips the setup-wizard intent.
                Settings.System.getInt(xoneApp.getContext().getContentResolver(),
                        "android.settings.SECURITY_SETTINGS_SETUPWIZARD");
                intent = new Intent("android.settings.SECURITY_SETTINGS_SETUPWIZARD");
            } catch (Settings.SettingNotFoundException e) {
                // Ignore
            }
        }

        if (intent == null) {
            // Otherwise, default to security setings
            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        }

        // NEW_TASK is required because the activity is started from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        xoneApp.getContext().startActivity(intent);

        return 0;
    }

	/**
	 * Returns string with latitude and longitude from last known location
	 * @return String with latitude and longitude separated by commas
	 */
	@ScriptAllowed
	public static String getLastKnownLocation() {
		String sLocation;
		
		try {
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "0,0";
			} else {
				sLocation = Double.toString(loc.getLatitude()) + "," + Double.toString(loc.getLongitude());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "0,0";
		}
		return sLocation;
	}
	
	/**
	 * Returns Last known latitude
	 * @return Last known latitude
	 */
	@ScriptAllowed
	public static String getLastKnownLocationLatitude() {
		String sLocation;
		
		try {
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "0";
			} else {
				sLocation = Double.toString(loc.getLatitude());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "0";
		}
		return sLocation;
	}
	
	/**
	 * Returns Last known longitude
	 * @return Last known longitude
	 */
	@ScriptAllowed
	public static String getLastKnownLocationLongitude() {
		String sLocation;
		
		try {
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "0";
			} else {
				sLocation = Double.toString(loc.getLongitude());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "0";
		}
		return sLocation;
	}
	
	/**
	 * Returns Last known altitude
	 * @return Last known altitude
	 */
	@ScriptAllowed
	public static String getLastKnownLocationAltitude() {
		String sLocation;
		
		try {
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "0";
			} else {
				sLocation = Double.toString(loc.getAltitude());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "0";
		}
		return sLocation;
	}
	
	/**
	 * Returns Last known accuracy
	 * @return Last known accuracy
	 */
	@ScriptAllowed
	public static String getLastKnownLocationAccuracy() {
		String sLocation;
		
		try {
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "0";
			} else {
				sLocation = Float.toString(loc.getAccuracy());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "0";
		}
		return sLocation;
	}
	
	/**
	 * Returns Last known location bearing
	 * @return Last known location bearing
	 */
	@ScriptAllowed
	public static String getLastKnownLocationBearing() {
		String sLocation;
		
		try {			
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "0";
			} else {
				sLocation = Float.toString(loc.getBearing());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "0";
		}
		return sLocation;
	}
	

	/**
	 * Returns Last known location speed
	 * @return Last known location speed
	 */
	@ScriptAllowed
	public static String getLastKnownLocationSpeed() {
		String sLocation;
		
		try {			
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "0";
			} else {
				sLocation = Float.toString(loc.getSpeed());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "0";
		}
		return sLocation;
	}
	

	/**
	 * Returns Last known location provider name
	 * @return Last known location provider name
	 */
	@ScriptAllowed
	public static String getLastKnownLocationProvider() {
		String sLocation;
		
		try {			
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "";
			} else {
				sLocation = loc.getProvider();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "";
		}
		return sLocation;
	}
	
	
	/**
	 * Returns Last known location date and time
	 * @return Last known location time formatted as yyyy-MM-dd HH:mm:ss
	 */
	@ScriptAllowed
	public static String getLastKnownLocationDateTime() {
		String sLocation;
		
		try {			
			LocationManager lm = (LocationManager)xoneApp.getContext().getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.NO_REQUIREMENT);
			Location loc = lm.getLastKnownLocation(lm.getBestProvider(crit, true));
			if(loc == null) {
				sLocation = "";
			} else {
				GregorianCalendar mCalendar = new GregorianCalendar();
				mCalendar.setTimeInMillis(loc.getTime());
				SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sLocation = mFormatter.format(mCalendar.getTime());
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			sLocation = "";
		}
		return sLocation;
	}
	


	/**
	 * Start tracking GPS data, updating the given node.
	 * @param FunctionParams[0] Node to update with current coordinate or properties
	 * @param FunctionParams[1] Time to tracing coordinates
	 * @param FunctionParams[2] Flags
	 * @return true if ok, false otherwise
	 * @throws Exception
	 */
	@ScriptAllowed
	public boolean startGps(Object... FunctionParams) throws Exception {
		boolean bResult;
		final String FunctionName = "StartGPS";
		
		if(FunctionParams == null || FunctionParams.length == 0) {
			bResult = xoneApp.get().StartGPS("", 30 * 1000, 0);
		} else {
			Utils.CheckNullParameters(FunctionName,FunctionParams);
			Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);
			String nodeName = StringUtils.SafeToString(FunctionParams[0]);
			long nInterval = 30 * 1000;
			if(FunctionName.length() > 1) {
				nInterval = NumberUtils.SafeToLong(FunctionParams[1]);
			}
			int nFlags = 0;
			if(FunctionName.length() > 2) {
				nFlags = NumberUtils.SafeToInt(FunctionParams[2]);
			} 
			
			bResult = xoneApp.get().StartGPS(nodeName, nInterval, nFlags);
		}
		
		return bResult;
	}
	
	/**
	 * Stop updating the GPS
	 */
	@ScriptAllowed
	public boolean stopGps() {
		return xoneApp.get().StopGPS();
	}
	

	/**
	 * Records audio from the micro into the property
	 * @param FunctionParams[0] Callback node
	 * @param FunctionParams[1] Property that receives the recorded file name
	 * @param FunctionParams[2] Maximum duration in seconds, 0 for no limit
	 * @return 0 if recording started, -1 on error
	 */
	@ScriptAllowed
	public int startAudioRecord(Object... FunctionParams) throws Exception {
		int nResult = 0;
		final String FunctionName = "StartAudioRecord";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);
		
		// The callback node is stored before validation, so each call replaces the node left by
		// any earlier one.
		sCallbackNode = StringUtils.SafeToString(FunctionParams[0]);
		String sDestinationProperty = StringUtils.SafeToString(FunctionParams[1]);
		int nTimeout = NumberUtils.SafeToInt(FunctionParams[2]);

		if(nTimeout < 0) {
			throw new Exception("StartAudioRecord(): Error, nTimeout < 0");
		}
		
		XoneBaseActivity mCurrentXOneActivity = (XoneBaseActivity)xoneApp.get().getLastEditView();
		if(mCurrentXOneActivity == null) {
			throw new Exception("StartAudioRecord(): Error, mCurrentXOneActivity == null");
		}

		if(!mCurrentXOneActivity._objItem.FieldExists(sDestinationProperty)) {
			throw new Exception("StartAudioRecord(): Error, property " + sDestinationProperty + " does not exist");
		}
	
		try {
			// Find a new name for the file
			String sNewFileExtension;
			// The name comes from the current time; for example 123456 ms gives "sound_123456",
			// and the extension is added after the format is chosen.
			String sNewFileName = "sound_" + System.currentTimeMillis();
			String sDestinationPath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), sNewFileName, false, Utils.FILES_PATH);
			
			// Start media recording
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// Output format depends on the SDK level
	         if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
	        	 mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		         mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
		         sNewFileExtension = ".mp4";
	         } else {
	        	 mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		         mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		         sNewFileExtension = ".3gp";
	         }

			sNewFileName += sNewFileExtension;
			sDestinationPath += sNewFileExtension;			
	         mRecorder.setOutputFile(sDestinationPath);

			if(nTimeout > 0) {
				// setMaxDuration takes milliseconds, so a timeout of 30 seconds becomes 30000.
				mRecorder.setMaxDuration(nTimeout * 1000);
				mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
					@Override
					public void onInfo(MediaRecorder mr, int what, int extra) {
						// When the maximum duration is reached, the recorder is stopped and
						// released and the callback runs, just as with a manual stopAudioRecord.
						if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
							finishRecordingAndExecuteCallback(mCurrentXOneActivity);
						}
					}
				});
			}
			
			try {
				// A failed prepare is only logged here; the start() that follows then throws,
				// which the outer catch turns into -1 and a recorder release.
				mRecorder.prepare();
			} catch (IOException e) {
				Utils.DebugLog("XoneAndroidFramework", "prepare() failed");
			}
	         
			mRecorder.start();

			// Store the new file name in the destination property
			mCurrentXOneActivity._objItem.put(sDestinationProperty, sNewFileName);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			stopAndRecycleMediaRecorder();
			nResult = -1;
		}

	    return nResult;
	}
	

	/**
	 * Stops the recording and runs the callback
	 */
	@ScriptAllowed
	public int stopAudioRecord() throws Exception {
		int nResult = 0;
		XoneBaseActivity mCurrentXOneActivity = (XoneBaseActivity)xoneApp.get().getLastEditView();
		finishRecordingAndExecuteCallback(mCurrentXOneActivity);
	    return nResult;
	}

	/**
	 * Limpia el motor TextToSpeech
	 */
	private void clearTextToSpeech() {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
	}

	/**
	 * Termina de grabar audio y libera los recursos correspondientes
	 */
	private int stopAndRecycleMediaRecorder() {
		int nResult = -1;

		try {
			if (mRecorder != null) {
				try {
					mRecorder.stop();
				} finally {
					mRecorder.reset();
					mRecorder.release();
					mRecorder = null;
				}

				mRecorder = null;

				nResult = 0;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return nResult;
	}

	/**
	 * Stops recording and, only when that succeeded, runs sCallbackNode against the edit view's
	 * object in an ExecuteNodeAsyncTask. Because the recorder field is null after the first stop,
	 * a manual stop and the max-duration listener cannot both run the callback.
	 */
	@SuppressLint("NewApi")
	protected void finishRecordingAndExecuteCallback(XoneBaseActivity mCurrentXOneActivity) {
		// Stop recording audio
		int nResult = stopAndRecycleMediaRecorder();

		// Invoke callback function
		if (nResult == 0) {
			// The activity is held through a WeakReference so the queued task does not keep a
			// closed screen in memory.
			ExecuteNodeAsyncTask mCallbackNodeTask = new ExecuteNodeAsyncTask(
					new WeakReference<XoneBaseActivity>(mCurrentXOneActivity),
					mCurrentXOneActivity._objItem,
					mCurrentXOneActivity.getHandler(),
					sCallbackNode,
					mCurrentXOneActivity.vLoadingScreen);

			// The node is cleared right after the task takes it, so it cannot be run a second time
			// by a later stop.
			sCallbackNode = null;

			// SERIAL_EXECUTOR makes callback tasks run one after another on API 11 and later;
			// older devices use execute(), which behaves serially there anyway.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {					//	Solo en Honeycomb o superior
				mCallbackNodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Boolean[] {});
			} else {
				mCallbackNodeTask.execute(new Boolean[] { true });
			}
		}
	}

	/**
	 * Detiene las reproducciones de audio y vibración en curso
	 * @return Retorna cierto si la operación se pudo completar con éxito o falso en caso contrario
	 */
	@ScriptAllowed
	public boolean stopPlaySoundAndVibrate() {
		boolean bReturn = false;

		try {
			if (lstSoundManagers != null && lstSoundManagers.size() != 0) {
				for (SoundManager mSoundManager : lstSoundManagers)
					mSoundManager.dispose();

				lstSoundManagers.clear();

				//	Esperar un poco
				Thread.sleep(50);
				Thread.yield();
			}

			bReturn = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bReturn;
	}

	/**
	 * Notifica que el comando se esta ejecutando
	 */
	public void setIsExecuting(Boolean _isExecuting) {
		this._isExecuting = _isExecuting;
	}

	/**
	 * Notifica si el comando se esta ejecutando
	 */
	public Boolean getIsExecuting() {
		return _isExecuting;
	}

	/**
	 * Makes a cheap call on the proxy as a liveness test: DeadObjectException means the print
	 * server process is gone. Other RemoteExceptions are not caught and reach the caller.
	 */
	private boolean isPrintServiceDead(IXonePrint remotePrintService) throws RemoteException {
		boolean bIsDead = false;

		try {
			remotePrintService.getLastErrorMessage();
		} catch (DeadObjectException ex) {
			ex.printStackTrace();

			bIsDead = true;
		}

		return bIsDead;
	}

	/**
	 * Bindea el servicio de impresión
	 */
	private void bindPrinterServer(String sPrinterName) {

		try {
			// A new connection object is made only when one is missing or its service proxy is
			// gone; when both are present the existing connection is passed to bindService again.
			if (connPrinter == null || remotePrintService == null) {
				remotePrintService = null;
				connPrinter = new RemoteServiceConnection();
			}

			//	Wait for a second
			Thread.sleep(1000);
			// Known names map to a library code. Any other name gets PRINTER_SCRIPT_GENERIC, the
			// default library.
			if (sPrinterName.compareTo("zebra")==0)
				printerType = Utils.PRINTER_ZEBRA;
			else
				if (sPrinterName.compareTo("datecs")==0)
					printerType = Utils.PRINTER_DATECS;
				else
					if (sPrinterName.compareTo("brother")==0)
						printerType = Utils.PRINTER_BROTHER;
					else
						printerType = Utils.PRINTER_SCRIPT_GENERIC;

			boolean bBind = false;

			// An explicit component makes the bind target the print server package's service class
			// directly; the "library" extra tells it which printer library to load.
			Intent intent = new Intent();
			intent.setClassName("com.pelvera.print.server", "com.pelvera.print.server.XonePrintServerService");
			//	Select the printer library to initialize
			switch(printerType){
			case Utils.PRINTER_ZEBRA:
				intent.putExtra("library", "com.pelvera.print.zebra.XonePrintInitializer");
				break;
			case Utils.PRINTER_DATECS:
				intent.putExtra("library", "com.pelvera.print.datecs.XonePrintInitializer");
				break;
			case Utils.PRINTER_BROTHER:
				intent.putExtra("library", "com.pelvera.print.brother.XonePrintInitializer");
				break;
			case Utils.PRINTER_SCRIPT_GENERIC:
				//	No method selected, use default
				intent.putExtra("library", "com.pelvera.print.dpp.XoneDPPInitializer");
				break;
			case Utils.PRINTER_SCRIPT_SPECIFIED:
				intent.putExtra("library", sPrinterType);
				break;
			default:
				Utils.DebugLog("XoneAndroidFramework", "Error printer server, printerType vale " + Integer.toString(printerType));
			};
			// The application context is used so the binding does not depend on the lifetime of
			// the screen that started printing.
			bBind = xoneApp.getContext().bindService(intent, connPrinter, Context.BIND_AUTO_CREATE);

			if (bBind) {
				Utils.DebugLog("XoneAndroidFramework", "XOnePrinterServer binded to global application context");

				//	Wait until Print Service responds or a maximum of twenty seconds has passed
				for (int i = 0; i < 200 && remotePrintService == null; ++i) {
					try { Thread.sleep(100); } catch (Exception ex) { ex.printStackTrace(); }
				}

				if (remotePrintService == null)
					Utils.DebugLog("XoneAndroidFramework", "remotePrintService es null!");
			} else { 
				Utils.DebugLog("XoneAndroidFramework", "Failed to bind XOnePrinterServer!");
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Libera el servicio
	 */
	private void releaseService() {
		if (connPrinter != null) {
			xoneApp.getContext().unbindService(connPrinter);
			Utils.DebugLog("XoneAndroidFramework", "releaseService()");
		} else {
			Utils.DebugLog("XoneAndroidFramework", "Cannot unbind - service not bound");
		}
	}

	/**
	 * Devuelve el tipo de impresora.
	 * @param FunctionParams Valor entero que representa el indice de la impresora, cuyo tipo esta almacenado en el fichero de configuracion (printer.xml, del directorio de aplicacion), como valor del atributo type.
	 * @return El tipo de impresora en minusculas, o null si no se encuentra
	 */
	private static String getPrinterType(Object[] FunctionParams){

		// Stays null when no argument is given; otherwise it is replaced by a looked-up type or
		// kept as the raw text.
		String sPrinter = null;

		if (FunctionParams != null && FunctionParams.length !=0){

			sPrinter = StringUtils.SafeToString(FunctionParams[0]);
			try {
				// If the argument is not an integer, parseInt throws NumberFormatException and the
				// catch below keeps the raw text, unchanged and not lowercased; for example
				// "mytype" is returned as "mytype", while "1" is looked up in printer.xml.
				int index = Integer.parseInt(sPrinter);
				String sPath = xoneApp.get().appData().getAppPath() + "/printer.xml";

				File file = new File(sPath);
				if (file.exists()) {
					XmlDocument doc = new XmlDocument();
					FileInputStream fis = new FileInputStream(sPath);
					try {
						doc.Deserialize(
								xoneApp.get(),
								xoneApp.get().appData().getAppPath(),
								fis, false);
					} finally {
						// The stream is closed in finally so a parse error does not leak the file
						// handle.
						Utils.closeSafely(fis);
					}

					XmlNode root = doc.getRootNode();
					if (root == null)
						sPrinter = null;
					else {
						XmlNodeList list = root.getChildNodes();
						// An index past the last child, such as 3 with three children, yields null
						// just like a missing file or missing type attribute.
						if (index >= list.count())
							sPrinter = null;
						else {
							String stype = list.get(index).getAttrValue("type");
							if (TextUtils.isEmpty(stype))
								sPrinter = null;
							else
								sPrinter = stype.toLowerCase(Locale.US);
						}
					}
				} else
					sPrinter = null;
			} catch(Exception ex) {
				//	El parametro no es un indice: se usa tal cual como tipo de impresora
			}
		}
		return sPrinter;
	}

	/**
	 * Throws a localized error when the print server package is not installed; every print entry
	 * point calls this first.
	 */
	private static void isPrinterServerInstalled() throws Exception {
		try {
			//	Comprobamos que el servidor de impresión está instalado
			xoneApp.getContext()
			.getPackageManager()
			.getPackageInfo("com.pelvera.print.server", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new Exception(xoneApp.getContext().getString(R.string.printermodulenotinstalled));
		}
	}

	/**
	 * Guard for every print call after startPrint: the flag proves StartPrint ran in this print
	 * session and the proxy proves the bind succeeded.
	 */
	private void isPrinterServerBinded() throws Exception {
		if (!wasStartPrintInvoked)
			throw new Exception("StartPrint no ha sido invocado en primer lugar");

		if (remotePrintService == null)
			throw new Exception("StartPrint fall\u00ef\u00bf\u00bd");

	}

	//	PRINTING METHODS
	/**
	 * Selecciona el tipo de impresora
	 * @param FunctionParams
	 * @return
	 * @throws Exception
	 */
	@ScriptAllowed
	public int startPrint(Object... FunctionParams) throws Exception {
		int nReturn = 0;

		//	Require printer server
		isPrinterServerInstalled();
		// The flag is set before binding, so it stays true even when the bind then times out and
		// this method throws.
		wasStartPrintInvoked = true;
		sPrinterType = getPrinterType(FunctionParams);

		String sPrinterName;
		try {
			if (sPrinterType.contains("$$"))
				sPrinterName = sPrinterType.substring(0,sPrinterType.indexOf("$$"));
			else
				sPrinterName = sPrinterType;
		} catch(NullPointerException ex){
			sPrinterType = "datecs";
			sPrinterName = sPrinterType;
		}
		bindPrinterServer(sPrinterName);

		if (remotePrintService == null)
			throw new Exception("StartPrint timeout."); 

		if (isPrintServiceDead(remotePrintService)) {
			Utils.DebugLog("XoneAndroidFramework", "Printing service was killed in the background by Android. Restarting.");
			remotePrintService = null;
			releaseService();
			connPrinter = null;
			// The recursive call rebuilds the connection from scratch, and its result becomes this
			// call's result.
			nReturn = startPrint(FunctionParams);
		} else {

			// An empty type falls back to StartPrint() with no printer, leaving the choice to the
			// print server.
			if (!TextUtils.isEmpty(sPrinterType))
				remotePrintService.StartPrintInPrinter(sPrinterType);
			else
				remotePrintService.StartPrint();
		}

		return nReturn;
	}

	/**
	 *  Compila y envía el buffer de impresión de todos los comandos previamente especificados. 
	 * @return 0 si no hay error, (-1) si no hay servicio, (-2) si no se completó la impresión o (-3) si la impresión terminó con error
	 */
	@ScriptAllowed
	public int endPrint(Object... FunctionParams) throws Exception {

		// Stays -1 when there is no print service; the code below sets 0, -2 or -3 otherwise.
		int nReturn = -1;

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		// Ending the session here means any later print call fails the bound check until
		// startPrint runs again.
		wasStartPrintInvoked = false;

		int nMaxTime = 0;
		try {
			// The timeout is given in seconds and turned into 100 ms polls; for example 5 becomes
			// 50 polls, about 5 seconds. A missing or unparsable argument leaves 0, which becomes
			// 1000 polls, about 100 seconds.
			nMaxTime = Integer.parseInt(StringUtils.SafeToString(FunctionParams[0]));
			if (nMaxTime != -1)
				nMaxTime = nMaxTime * 10 ;
		} catch(Exception ex) {
		}

		try {
			int nWaitedTime = 0;
			if (nMaxTime == 0)
				nMaxTime = 1000;	//	100 segundos
			else
				/*El usuario ha inhabilitado el time out de impresion*/
				if (nMaxTime == -1)
					nWaitedTime = -2;

			if (remotePrintService != null) {
				remotePrintService.EndPrint();

				/*
				 *  Una vez enviada la orden de impresion vamos a esperar
				 *  hasta que se complete la impresion o se supere un TimeOut.
				 */

				while (nWaitedTime < nMaxTime) {

					/* Si la impresion termino correctamente, salir del bucle*/
					if (remotePrintService.hasPrintingAll())
						break;

					/*Si el usuario esta seleccionando la impresora, reiniciar el time out*/
					if (remotePrintService.isSelectingPrinter() && nMaxTime != -1)
						nWaitedTime = 0;

					/* Comprobar si la impresion ha terminado con error */
					String sLastError = remotePrintService.getLastErrorMessage();
					// A non-empty error message ends the wait with -3 and clears the server's
					// state; the final check below is skipped for this case.
					if (!TextUtils.isEmpty(sLastError)) {
						nReturn = -3;
						remotePrintService.clear();
						Utils.DebugLog("XoneAndroidFramework", "XoneGlobalUI.java EndPrint(): " + sLastError);
						break;
					}

					Thread.sleep(100);
					Thread.yield();

					if (nMaxTime != -1)
						nWaitedTime++;
				}

				/*Comprobar si la impresion ha sido exitosa*/
				if (nReturn != -3) {
					// Without an error, the result depends only on whether everything was printed
					// when the loop ended: 0 if so, -2 after a timeout.
					if (remotePrintService.hasPrintingAll())
						nReturn = 0;
					else
						nReturn = -2;
				}
			}

		} finally {
			// The service is unbound on every exit, including exceptions from the remote calls.
			releaseService();
		}

		return nReturn;
	}


	/**
	 *  Se puede volver directamente a la impresora seleccionada previamente mediante el comando StartPrint, que al usarlo saca el dialogo para elegir impresora.
	 * Util para usar una segunda vez la misma impresora evitando que aparezca el dialogo de nuevo para elegirla. Hay que colocar primero el comando UseLastPrinter indicando true y despues escribir el nuevo
	 * ticket y usar EndPrint. Si el parametro vale false no hace nada, debe escribir el nuevo ticket con StartPrint para elegir la impresora mediante el dialogo.
	 * @param FunctionParams
	 * @return cierto si se pudo enviar al servicio de impresión o falso en caso contrario
	 * @throws Exception
	 */
	@ScriptAllowed
	public boolean useLastPrinter(Object... FunctionParams) throws Exception {

		//	Args check
		final String FunctionName = "UseLastPrinter";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		boolean bUseLastPrinter = Boolean.parseBoolean(StringUtils.SafeToString(FunctionParams[0]));

		boolean bReturn = false;
		if (remotePrintService != null) {
			remotePrintService.UseLastPrinter(bUseLastPrinter);
			bReturn = true;
		}

		return bReturn;

	}

	/**
	 * Escribe en el buffer de impresión.
	 * @param FunctionParams String
	 * @return
	 * @throws Exception
	 */
	@ScriptAllowed
	public int print(Object... FunctionParams) throws Exception {

		final String FunctionName = "Print";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		//	Obtener valores obligatorios
		String strData = StringUtils.SafeToString(FunctionParams[0]);

		int nReturn = 0;
		try {
			remotePrintService.Print(strData);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}

	/**
	 * Escribe al final del buffer de impresión.
	 * @param FunctionParams String
	 * @return
	 * @throws Exception
	 */
	@ScriptAllowed
	public int printLine(Object... FunctionParams) throws Exception {

		final String FunctionName = "PrintLine";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		//	Obtener valores obligatorios
		String strData = StringUtils.SafeToString(FunctionParams[0]);

		int nReturn = 0;
		try {
			remotePrintService.PrintLine(strData);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}

	/**
	 * Envía un comando directo al control de impresión.
	 * @param FunctionParams String
	 * @return
	 * @throws Exception
	 */
	@ScriptAllowed
	public int printCommand(Object... FunctionParams) throws Exception {

		final String FunctionName = "PrintCommand";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		//	Obtener valores obligatorios
		String strData = StringUtils.SafeToString(FunctionParams[0]);

		int nReturn = 0;
		try {
			remotePrintService.PrintCommand(strData);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}

	/**
	 * Mete espacio en el buffer de impresión.
	 * @param FunctionParams Integer
	 * @return
	 * @throws Exception
	 */
	@ScriptAllowed
	public int lineFeed(Object... FunctionParams) throws Exception {

		final String FunctionName = "LineFeed";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		//	Obtener valores obligatorios
		int nLines = NumberUtils.SafeToInt(FunctionParams[0]);

		int nReturn = 0;
		try {
			remotePrintService.LineFeed(nLines);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}

	/**
	 * Escribe un código de barras.
	 * @param FunctionParams String String Integer Integer
	 * @return
	 * @throws Exception
	 */
	@ScriptAllowed
	public int printBarcode(Object... FunctionParams) throws Exception {

		final String FunctionName = "PrintBarcode";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 4);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		//	Obtener valores obligatorios
		String strType = StringUtils.SafeToString(FunctionParams[0]);
		String strData = StringUtils.SafeToString(FunctionParams[1]);
		// Width and height fall back to -1 when they cannot be converted to integers.
		int nWidth = NumberUtils.SafeToInt(FunctionParams[2], -1);
		int nHeight = NumberUtils.SafeToInt(FunctionParams[3], -1);

		int nReturn = 0;
		try {
			remotePrintService.PrintBarcode(strType, strData, nWidth, nHeight);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}

	/**
	 * Imprime un fichero PDF.
	 * @param FunctionParams String
	 * @return
	 * @throws Exception
	 */
	@ScriptAllowed
	public int printPDF(Object... FunctionParams) throws Exception {

		final String FunctionName = "PrintPDF";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		int nReturn = 0;
		try {
			String sPath = Utils.getAbsolutePath(
					xoneApp.get().getAppName(),
					xoneApp.get().getExecutionPath(),
					StringUtils.SafeToString(FunctionParams[0]), false, Utils.FILES_PATH);

			remotePrintService.PrintPDF(sPath);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}
	/**
	 * Sets the direction of the page feed movement.
	 */
	@ScriptAllowed
	public int setFeedMode(Object... FunctionParams) throws Exception {

		final String FunctionName = "SetFeedMode";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		//	Obtener valores obligatorios
		String sFeedMode = StringUtils.SafeToString(FunctionParams[0]);

		int nReturn = 0;
		try {
			remotePrintService.SetFeedMode(sFeedMode);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}

	/**
	 * Escribe datos bidimensionales.
	 */
	@ScriptAllowed
	public int printBIDI(Object... FunctionParams) throws Exception {

		final String FunctionName = "PrintBIDI";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 3);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		//	Obtener valores obligatorios
		int nSize = NumberUtils.SafeToInt(FunctionParams[0]);
		String sLevel = StringUtils.SafeToString(FunctionParams[1]);
		String sData = StringUtils.SafeToString(FunctionParams[2]);

		int nReturn = 0;
		try {
			remotePrintService.PrintBIDI(nSize, sLevel, sData);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}

	@ScriptAllowed
	public int printImage(Object... FunctionParams) throws Exception {

		final String FunctionName = "PrintImage";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 5);

		//	Require printer server
		isPrinterServerInstalled();
		isPrinterServerBinded();

		String sFileUrl = Utils.getAbsolutePath(
				xoneApp.get().getAppName(),
				xoneApp.get().getExecutionPath(),
				StringUtils.SafeToString(FunctionParams[0]), false, Utils.FILES_PATH);

		if (TextUtils.isEmpty(sFileUrl))
			throw new Exception("File not found.");

		/* Si la imagen es de tipo http, la descargamos temporalmente y luego la imprimimos */
		if (sFileUrl.startsWith("http://")) {
			File temp = new File(Utils.getAbsolutePath(
					xoneApp.get().getAppName(),
					xoneApp.get().getExecutionPath(),
					Integer.toString(new Random().nextInt()) + "_TEMP", false, Utils.FILES_PATH));

			if (Utils.downloadFileSync(sFileUrl, temp.getAbsolutePath()) && temp.exists())
				sFileUrl = temp.getAbsolutePath();
		}

		int nWidth = 0;
		int nHeight = 0;
		String sAlign = "";
		int nDithering = 0;

		try {
			nWidth = NumberUtils.SafeToInt(FunctionParams[1]);
			nHeight = NumberUtils.SafeToInt(FunctionParams[2]);
			sAlign = StringUtils.SafeToString(FunctionParams[3]);
			nDithering = NumberUtils.SafeToInt(FunctionParams[4]);
		} catch(Exception ex) {
			nWidth = 300;
			nHeight = 300;
			sAlign = "center";
		}

		int nReturn = 0;
		try {
			remotePrintService.PrintImage(
					sFileUrl, nWidth, nHeight, sAlign, nDithering);
		} catch(Exception ex) {
			ex.printStackTrace();
			nReturn = -1;
		}

		return nReturn;
	}
	@ScriptAllowed
	public boolean mergeImagesLeftToRight(Object...FunctionParams) throws Exception
	{
		boolean bResult = false;
		ArrayList<String>alFiles = new ArrayList<String>();
		String sDestination = Utils.getAbsolutePath(xoneApp.get().getAppName(), 
				xoneApp.get().getExecutionPath(), 
				StringUtils.SafeToString(FunctionParams[0]),
				false, Utils.FILES_PATH);
		File image;
		
		for(int i = 1; i < FunctionParams.length;i++){
			image = new File(Utils.getAbsolutePath(xoneApp.get().getAppName(), 
					xoneApp.get().getExecutionPath(), 
					StringUtils.SafeToString(FunctionParams[i]),
					false, Utils.FILES_PATH));
			if (!image.isFile())
				throw new Exception("La imagen " + image.getAbsolutePath() + " no existe");
			alFiles.add(image.getAbsolutePath());
		}
		
		FileUtils.mergeImagesLeftToRight(sDestination, alFiles);
		File f = new File(sDestination);
		if (f.exists()) bResult = true;
		return bResult;	
	}
	
	@ScriptAllowed
	public boolean downloadFile(Object...FunctionParams) throws Exception{
		String FunctionName = "DownloadFile";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
		String urlToDownload = StringUtils.SafeToString(FunctionParams[0]);
		String target = StringUtils.SafeToString(FunctionParams[1]);
				
		return Utils.downloadFileSync(urlToDownload, target);
		
	}
	
	@ScriptAllowed
	public int showGroup(Object...FunctionParams) throws Exception
	{
		int iResult= -1;
		
		String FunctionName = "ShowGroup";
		
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 5);
		
		
		Object mGroupId = FunctionParams[0]; 
		// Script numbers arrive as Double, so 3.0 is converted to the int 3 before becoming text;
		// the group id is then "3" rather than "3.0".
		if(mGroupId instanceof Double)
			mGroupId = NumberUtils.SafeToInt(mGroupId);
		
		String sId = StringUtils.SafeToString(mGroupId);
		
		
		String inTransition = StringUtils.SafeToString(FunctionParams[1]);
		int inTransitionDuration = NumberUtils.SafeToInt(FunctionParams[2]);
		
		String outTransition = StringUtils.SafeToString(FunctionParams[3]);
		int outTransitionDuration = NumberUtils.SafeToInt(FunctionParams[4]);
		
		
		
		try
		{
			IXoneActivity editView = (IXoneActivity)xoneApp.get().getLastEditView();
			if (editView != null){
				Message msg = editView.getHandler().obtainMessage();
				Bundle b = new Bundle();
				b.putString("group", sId);
				b.putString("intransition", inTransition);
				b.putInt("intransition_duration", inTransitionDuration);
				b.putString("outtransition", outTransition);
				b.putInt("outtransition_duration", outTransitionDuration);
				msg.setData(b);
				msg.what = Utils.SHOW_TABBYID;
				editView.getHandler().sendMessage(msg);
				iResult = 0;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return iResult;
	}
	
	@ScriptAllowed
	public int ensureVisible(Object... FunctionParams) throws Exception
	{
		int iResult = 0;
		String FunctionName = "EnsureVisible";
		String sNodeName, sNodeType;

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);


		sNodeName = StringUtils.SafeToString(FunctionParams[0]);
		sNodeType = StringUtils.SafeToString(FunctionParams[1]);
		
		if (TextUtils.isEmpty(sNodeType))throw new NullPointerException("sNodeType == null");
		if (TextUtils.isEmpty(sNodeName))throw new NullPointerException("sNodeName == null");
		
		try
		{
			final EditView mLastEditView = (EditView)xoneApp.get().getLastEditView();
			
			XoneDataObject mObject = (XoneDataObject)mLastEditView.getCurrentXoneObject();
			String sGroup;
			
			
			if (sNodeType.compareTo("frame") == 0){ 
				sGroup = getGroupFromFrame(mObject, sNodeName);
			}
			else
				sGroup = mObject.FieldPropertyValue(sNodeName, "group");
			
			final String s = sGroup;
			
			// ShowTabById touches views, so it is posted to the activity's UI thread; this method
			// returns before the tab is shown.
			mLastEditView.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					mLastEditView.ShowTabById(s, null, 0, null, 0, null);
				}
			});	
		}
		catch (Exception ex)
		{
			iResult = -1;
		}

		return iResult;
	}
	
	/**
	 * Finds the group of a frame through the collection's property definitions. It first searches
	 * for a prop node by the frame name and, if found, returns that prop's "group" attribute.
	 * Otherwise it searches for a frame node by the same name and recurses with that node's
	 * "name", so the search goes one frame level per call. Returns "" when nothing matches or a
	 * lookup throws.
	 */
	private static String getGroupFromFrame(IXoneObject objItem, String nameOriginal)
	{
		String s = "";
		try{
			XmlNode mNode = objItem.getOwnerCollection().getProperties().SelectSingleNode( "prop","frame" ,nameOriginal );
			if (mNode != null)
				s = objItem.FieldPropertyValue(mNode.getAttrValue("name"), "group");
			else{
				mNode = objItem.getOwnerCollection().getProperties().SelectSingleNode( "frame","frame" ,nameOriginal );
				
				if (mNode == null)
					s = "";
				else
					s = getGroupFromFrame(objItem, mNode.getAttrValue("name"));
			}
		}catch(Exception ex){
		
		}
		return s;

	}

	@ScriptAllowed
	public int disableKeyguard()
	{
		int iRet = 0;
		String FunctionName = "DisableKeyguard";
		try
		{
			if(mKeyguardLock != null)
			{
				Utils.DebugLog("XoneAndroidFramework", FunctionName + " requested but is already disabled.");
				return iRet;
			}
			
			KeyguardManager mKeyguardManager = (KeyguardManager)xoneApp.getContext().getSystemService(Context.KEYGUARD_SERVICE);
			mKeyguardLock = mKeyguardManager.newKeyguardLock(FunctionName);
			mKeyguardLock.disableKeyguard();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			if (mKeyguardLock != null)
			{
				mKeyguardLock.reenableKeyguard();
				mKeyguardLock = null;
			}
			iRet = -1;
		}

		return iRet;
	}
	
	@ScriptAllowed
	public int enableKeyguard()
	{
		int iRet = -1;
		String FunctionName = "EnableKeyguard";
		try
		{
			if (mKeyguardLock == null)
			{
				Utils.DebugLog("XoneAndroidFramework", FunctionName + " requested but is already enabled.");
				return iRet;
			}

			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
			
			iRet = 0;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return iRet;
	}
	
	@ScriptAllowed
	public int wakeScreen()
	{
		int iRet = 0;
		String FunctionName = "WakeScreen";
		PowerManager.WakeLock mWakeLock = null;
		try
		{
			PowerManager pm = (PowerManager)xoneApp.getContext().getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
					PowerManager.ACQUIRE_CAUSES_WAKEUP,FunctionName);

			long nUserDefaultTimeout = Settings.System.getLong(
			    xoneApp.getContext().getContentResolver(), 
			    Settings.System.SCREEN_OFF_TIMEOUT, 15000);

			// Keep the screen on for the user's configured screen timeout
			mWakeLock.acquire(nUserDefaultTimeout);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			iRet = -1;
		}

		return iRet;
	}
	
	@ScriptAllowed
	public int executeActionAfterDelay(Object... FunctionParams) throws Exception
	{
		String FunctionName = "ExecuteActionAfterDelay";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);

		int iRet = -1;

		String NodeName = StringUtils.SafeToString(FunctionParams[0]);
		
		double nDelay = NumberUtils.SafeToDouble(FunctionParams[1]);

		if(TextUtils.isEmpty(NodeName))
			throw new NullPointerException(FunctionName + "(): Node name is empty");

		try
		{
			EditView editView = (EditView)xoneApp.get().getLastEditView();
			if(editView == null)
				return iRet;

			if(editView.getExecuteActionAfterDelayScheduler() == null)
			{
				Utils.DebugLog("XoneAndroidFramework", "Error ExecuteActionAfterDelay(): scheduler == null");
				return iRet;
			}

			editView.getExecuteActionAfterDelayScheduler().schedule(
			        new EditViewExecuteNode(xoneApp.get(), editView, editView.getCurrentXoneObject(), editView.getHandler(), NodeName),
			        (long)(1000 * nDelay),
			        TimeUnit.MILLISECONDS);

			iRet = 0;
		}
		catch(Exception ex)
		{}

		return iRet;
	}
	
	@ScriptAllowed
	public int returnToForeground()
	{
		ActivityManager mActivityManager = (ActivityManager)xoneApp.get().getSystemService(Context.ACTIVITY_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			Activity mMainEntry = (Activity)xoneApp.get().getMainEntry();
			if (mMainEntry == null) throw new NullPointerException("returnToForeground(): App is closed");
			mActivityManager.moveTaskToFront(
					mMainEntry.getTaskId(), 0);
		}
		
		return 0;
	}
	
	@ScriptAllowed
	public int setMaxWaitDialog(Object...FunctionParams) throws Exception
	{
		int iResult= -1;
		
		String FunctionName = "SetMaxWaitDialog";
		
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		int max = NumberUtils.SafeToInt(FunctionParams[0]);
		
		try
		{
			IXoneActivity editView = (IXoneActivity)xoneApp.get().getLastEditView();
			if (editView != null){
				Message msg = editView.getHandler().obtainMessage();
				msg.what = Utils.SET_MAX_WAIT_DIALOG;
				Bundle b = new Bundle();
				b.putInt("max", max);
				msg.setData(b);
				editView.getHandler().sendMessage(msg);
				iResult = 0;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return iResult;
	}

	@ScriptAllowed
	public int updateWaitDialog(Object...FunctionParams) throws Exception
	{
		int iResult= -1;
		
		String FunctionName = "UpdateWaitDialog";
		
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
		
		
		String message = StringUtils.SafeToString(FunctionParams[0]);
		int value = NumberUtils.SafeToInt(FunctionParams[1]);
		
		try
		{
			IXoneActivity editView = (IXoneActivity)xoneApp.get().getLastEditView();
			if (editView != null){
				Message msg = editView.getHandler().obtainMessage();
				msg.what = Utils.UPDATE_WAIT_DIALOG;
				Bundle b = new Bundle();
				b.putString("title", "");
				b.putString("message", message);
				b.putInt("value", value);
				
				msg.setData(b);
				editView.getHandler().sendMessage(msg);
				iResult = 0;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return iResult;


	}

	@ScriptAllowed
	public int startWifi(){
		wifiManager = (WifiManager)xoneApp.get().getSystemService(Context.WIFI_SERVICE);

		if (!wifiManager.isWifiEnabled()){
		    wifiManager.setWifiEnabled(true);
		}
		
		return 0;
	}
	
	@ScriptAllowed
	public int stopWifi(){
		wifiManager = (WifiManager)xoneApp.get().getSystemService(Context.WIFI_SERVICE);

		if (wifiManager.isWifiEnabled()){
		    wifiManager.setWifiEnabled(false);
		}
		
		return 0;
	}
	
	@ScriptAllowed 
	public int isWifiEnabled(){
		wifiManager = (WifiManager)xoneApp.get().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled()?1:0;
	}

	@ScriptAllowed
	public boolean takePhoto(Object...FunctionParams) throws Exception
	{
		boolean bReturn = false;
		
		String FunctionName = "TakePhoto";
		
		int nFileWidth, nFileHeight;
		
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		
	    if (FunctionParams.length != 1 && FunctionParams.length != 3)
	    	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 4);
		    
	    
		final String sFileName = StringUtils.SafeToString(FunctionParams[0]).toLowerCase(Locale.US);
		
		nFileWidth = FunctionParams.length > 1 ? NumberUtils.SafeToInt(FunctionParams[1], -1) : -1;
		nFileHeight = FunctionParams.length > 2 ? NumberUtils.SafeToInt(FunctionParams[2], -1) : -1;
		
		if(!xoneApp.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
	    {
			Utils.DebugLog("XoneAndroidFramework", "Se ha invocado TakePhoto(), pero este dispositivo no tiene c\u00ef\u00bf\u00bdmara.");
	    }
	    else
	    {
	    	
	    	try
	    	{
		    	// Camera.open() opens the first back-facing camera.
		    	mCameraDevice = Camera.open();
		    	
	    		Camera.Parameters cParam = mCameraDevice.getParameters();
	    		// The given size is used only when both width and height converted; otherwise 640
	    		// x 480 is requested. An unsupported size makes setParameters throw, which the
	    		// catch turns into a release and false.
	    		if(nFileWidth != -1 && nFileHeight != -1)
	    		{
	    			cParam.setPictureSize(nFileWidth, nFileHeight);
	    			cParam.setPreviewSize(nFileWidth, nFileHeight);
	    		}
		    	else
		    	{
		    		cParam.setPictureSize(640, 480);
		    		cParam.setPreviewSize(640, 480);
		    	}
	    		
	    		cParam.setPictureFormat(ImageFormat.JPEG);
		    	mCameraDevice.setParameters(cParam);
		    	// takePicture needs a running preview, so a throwaway SurfaceTexture is used as
		    	// the preview target; nothing is shown on screen.
		    	mCameraDevice.setPreviewTexture(new SurfaceTexture(0));
		    	mCameraDevice.startPreview();
		    	
	    		
		    	// The shutter and raw callbacks are empty; only the JPEG callback, the last
		    	// argument, saves data.
		    	mCameraDevice.takePicture(new Camera.ShutterCallback(){

					@Override
					public void onShutter() {
					}},
					new Camera.PictureCallback(){

						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
						}},
					null,
					new Camera.PictureCallback(){

						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
							try
							{
								File fDest;
						    	
					    		fDest = new File(xoneApp.get().getFilesPath(sFileName));

								// Missing parent folders are created so a name such as
								// "photos/a.jpg" can be written.
								if(fDest.getParentFile().exists() == false)
								{
									fDest.getParentFile().mkdirs();
								}
					            
					            FileOutputStream fos = new FileOutputStream(fDest);
					            try {
					                fos.write(data);
					            } finally {
					                fos.close();
					            }
				            }
				            catch(Exception ex)
				            {
				            	ex.printStackTrace();
				            }
			            
				            // The camera is released after the write attempt, whether or not the
				            // write succeeded.
				            mCameraDevice.release();
						}});
		    	
		    	bReturn = true;
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    		if(mCameraDevice != null) mCameraDevice.release();
	    	}
	    }

		return bReturn;
	}
	
	@ScriptAllowed
	public static int showSoftwareKeyboard(Object...FunctionParams)
	{
		
		int iResult = -1;
		String FunctionName = "ShowSoftwareKeyboard";
		try{
			
		    final InputMethodManager imm = (InputMethodManager)xoneApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    Activity mActivity = xoneApp.get().getLastEditView();
		    
		    if (mActivity != null)
		    {
		    	View vView;
		    	
		    	if(FunctionParams != null)
		    	{
		    		final View vFinalView;
			    	String sProperty;
			    	
		    		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		    		sProperty = StringUtils.SafeToString(FunctionParams[0]);
		    		if(TextUtils.isEmpty(sProperty) == false)
		    		{
		    			String sTag = "##ITEM##" + sProperty;

		    			vView = mActivity.findViewById(android.R.id.content).findViewWithTag(sTag);
		    			
		    			if(vView != null)
		    			{
		    				vView = vView.findViewById(R.id.edittext);
		    				if(vView != null)
		    				{
		    					vFinalView = vView;
		        		    	// The focus request and toggle are posted to the view so they run
		        		    	// on the UI thread after any pending layout.
		        		    	vView.post(new Runnable(){
		    						@Override
		    						public void run() {
		        		            	if (vFinalView.requestFocus())
		        		            		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		    						}});	
		        		    	iResult = 1;
		        		    	return iResult;
		    				}
		    			}
		    		}
		    	}
		    	else
		    	{
		    		
		    		vView = mActivity.getCurrentFocus();
			    	if(vView == null)
			    	{
			    		iResult = 1;
			    		return iResult;
			    	}
    		    	
	    			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	    			iResult = 0;
		    	}
		    } 
		}catch(Exception ex){ex.printStackTrace();}
		

		return iResult;
	}

	@ScriptAllowed
	public static int hideSoftwareKeyboard()
	{
		int iResult = -1;
		
		try{
			
		    final InputMethodManager imm = (InputMethodManager)xoneApp.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		    Activity mActivity = xoneApp.get().getLastEditView();
		    
		    if (mActivity != null)
		    {
		    	View vView;
		    	
	    		vView = mActivity.getCurrentFocus();
		    	if(vView != null)
		    	{
		    		imm.hideSoftInputFromWindow(vView.getWindowToken(), 0);
		    		iResult = 0;
		    	}
		    } 
		}catch(Exception ex){ex.printStackTrace();}
		

		return iResult;	
	}
	
	@ScriptAllowed
	public static int setLanguage(Object...FunctionParams)
	{
		 int iRet = 0;

		 try
		 {
			 String FunctionName = "SetLanguage";

			 Utils.CheckNullParameters(FunctionName, FunctionParams);
			 Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

			 String language = StringUtils.SafeToString(FunctionParams[0]).toLowerCase(Locale.US);

			 if(language.compareTo("") != 0)
			 {
				 Locale locale = new Locale(language); 
				 Locale.setDefault(locale);
				 Configuration config = xoneApp.getContext().getResources().getConfiguration();
				 config.locale = locale;
				 xoneApp.getContext().getResources().updateConfiguration(config, null); 
			 }

			 SharedPreferences.Editor prefs = xoneApp.getContext().getSharedPreferences(xoneApp.get().getAppName(), Context.MODE_PRIVATE).edit();
			 prefs.putString("XOneAppLanguage", language);
			 // commit() writes synchronously, so the language is saved before the app exits below.
			 prefs.commit();

			 // Close the running app and relaunch it so the new locale is applied
			 String packageName = xoneApp.getContext().getPackageName();
			 // The "##EXITAPP##" failure is the app's exit request; the launch intent below starts
			 // it again so the new locale takes effect.
			 xoneApp.get().appData().FailWithMessage(-11888, "##EXITAPP##");

			 Intent launchIntent = xoneApp.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
			 launchIntent.setClass(xoneApp.getContext(), mainEntry.class);
			 launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			 xoneApp.getContext().startActivity(launchIntent);
		 }
		 catch(Exception ex)
		 {
			 iRet = -1;
			 ex.printStackTrace();
		 }

		 return iRet;
	}
	
	@ScriptAllowed
	public static long addCalendarItem(Object...FunctionParams) throws Exception
	{
		String FunctionName = "AddCalendarItem";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 5);
		
		String title = StringUtils.SafeToString(FunctionParams[0]);
		String description = StringUtils.SafeToString(FunctionParams[1]);
		String location = StringUtils.SafeToString(FunctionParams[2]);
		Calendar dtStart = ObjUtils.SafeToDate(FunctionParams[3]);
		Calendar dtEnd = ObjUtils.SafeToDate(FunctionParams[4]);
		
		Bundle b = new Bundle();
		
		b.putString("title", title);
		b.putString("description", description);
		b.putString("eventLocation", location);
		b.putLong("dtstart", dtStart.getTimeInMillis());
		b.putLong("dtend", dtEnd.getTimeInMillis());
		b.putInt("allDay", 0);
		b.putInt("hasAlarm", 1);
		
		if(xoneApp.get().getCurrentActivity() != null)
			return XoneCalendarLink.addCalendarItem(xoneApp.get().getCurrentActivity(), b);
		else
			return XoneCalendarLink.addCalendarItem(xoneApp.get(), b);
	}
	
	@ScriptAllowed
	public static boolean sleep(Object ... FunctionParams) throws Exception {
		String FunctionName = "Sleep";
		boolean result = true;

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		long nSeconds = NumberUtils.SafeToLong(FunctionParams[0]);
		if (nSeconds > 0)
		{
			try {
				TimeUnit.SECONDS.sleep(nSeconds);
			} catch (Exception ex) {
				ex.printStackTrace();
				
				result = false;
			}
		}
		else result = false;
		
		return result;
	}
	@ScriptAllowed
	public static boolean startReplica() throws Exception {
		boolean result = false;
		if (xoneApp.get().getMainEntry() != null)
		{
			xoneApp.get().getMainEntry().startReplicator();
			result = true;
		}
		return result;
	}
	@ScriptAllowed
	public static boolean stopReplica() throws Exception {
		boolean result = false;
		if (xoneApp.get().getMainEntry() != null)
		{
			xoneApp.get().getMainEntry().startReplicator("com.pelvera.android.framework.replica.stop");
			result = true;
		}
		return result;
	}
	@ScriptAllowed
	public static boolean relayout() {
		boolean result = false;
		
		try {
			IXoneActivity editView = (IXoneActivity)	xoneApp.get().getLastEditView();
			if (editView != null)
			{
				Message msg = editView.getHandler().obtainMessage();
				msg.what = Utils.RELAYOUT_ALL;
				editView.getHandler().sendMessage(msg);
				
				result = true;
			}
		}
		catch (Exception ex) {}
		
		return result;		
	}
	@ScriptAllowed
	public static boolean showNavigationDrawer(final Object... FunctionParams) throws Exception {
		final String FunctionName = "ShowNavigationDrawer";
		boolean result = true;
		
		final XoneBaseActivity baseActivity = (XoneBaseActivity) xoneApp.get().getCurrentActivity();
		if (baseActivity == null) {
			Utils.DebugLog("XoneAndroidFramework",  FunctionName + "(): Error, getCurrentActivity() == null");
			result = false;
		}
		else {
			baseActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					try {
						String sOrientation = "left";
						if (FunctionParams != null && FunctionParams.length == 1) {
							sOrientation = StringUtils.SafeToString(FunctionParams[0]);
						}
						FullDrawerLayout drawer = (FullDrawerLayout)baseActivity.findViewById(R.id.drawer_layout);
						if (drawer == null) 
							Utils.DebugLog("XoneAndroidFramework", "ShowNavigationDrawer(): No drawer layout found. Is the drawer correctly defined?");
						else {
							// All drawers are closed first so only the requested side is open
							// afterwards.
							drawer.closeDrawers();
							if (sOrientation.compareTo("left") == 0)	drawer.openDrawer(GravityCompat.START);
							else if (sOrientation.compareTo("right") == 0) drawer.openDrawer(GravityCompat.END);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		return result;
	}
	@ScriptAllowed
	public static boolean hideNavigationDrawer() throws Exception {
		final String FunctionName = "HideNavigationDrawer";
		boolean result = true;
		
		final XoneBaseActivity baseActivity = (XoneBaseActivity) xoneApp.get().getCurrentActivity();
		if (baseActivity == null) {
			Utils.DebugLog("XoneAndroidFramework",  FunctionName + "(): Error, getCurrentActivity() == null");
			result = false;
		}
		else {
			baseActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					try {
						FullDrawerLayout drawer = (FullDrawerLayout)baseActivity.findViewById(R.id.drawer_layout);
						if (drawer == null) 
							Utils.DebugLog("XoneAndroidFramework", "HideNavigationDrawer(): No drawer layout found. Is the drawer correctly defined?");
						else drawer.closeDrawers();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		return result;
	}
	@ScriptAllowed
	public static boolean saveDrawing(Object ... FunctionParams) throws Exception {
		String FunctionName = "SaveDrawing";
		
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		if (FunctionParams.length != 1 && FunctionParams.length != 2) {
			Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		}
		
		String sProp = StringUtils.SafeToString(FunctionParams[0]);
		String sFileName = null;
		if (FunctionParams.length == 2) {
			sFileName = StringUtils.SafeToString(FunctionParams[1]);
			if (TextUtils.isEmpty(sFileName)) {
				throw new NullPointerException(FunctionName + "(): sFileName == null");
			}
		}
		
		XOneDrawing vDrawingProperty = getGestureProperty(FunctionName, sProp);
		return vDrawingProperty.ScriptSaveDrawing(sFileName);
	}
	@ScriptAllowed
	public static boolean clearDrawing(Object ... FunctionParams) throws Exception {
		String FunctionName = "ClearDrawing";
		
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		String sProp = StringUtils.SafeToString(FunctionParams[0]);
		XOneDrawing vDrawingProperty = getGestureProperty(FunctionName, sProp);
		vDrawingProperty.ScriptClearDrawing();
		
		return true;		
	}
	/**
	 * Finds the drawing control for a property: the view tagged "##ITEM##" plus the name, inside
	 * the current activity's content view. Each missing step throws NullPointerException with the
	 * function name, and a tagged view of another type throws ClassCastException.
	 */
	private static XOneDrawing getGestureProperty(String FunctionName, String sProp)
	{
		XoneBaseActivity baseActivity = (XoneBaseActivity) xoneApp.get().getCurrentActivity();
		if (baseActivity == null) {
			throw new NullPointerException(FunctionName + "(): baseActivity == null");
		}

		/**
		 * vContent puede ser nulo.
		 */
		View vContent = baseActivity.findViewById(android.R.id.content);
		if (vContent == null) {
			throw new NullPointerException(FunctionName + "(): vContent == null");
		}
		
		String sTag = "##ITEM##" + sProp;
		XOneDrawing vDrawingProperty = (XOneDrawing)vContent.findViewWithTag(sTag);
		if (vDrawingProperty == null) {
			throw new NullPointerException(FunctionName + "(): vDrawingProperty == null");
		}		
		
		return vDrawingProperty;
	}
	
	/*
	 * IRuntimeObject impl.
	 */
	@Override
	public String getDefaultMethod() {
		return "";
	}
	@Override
	public String getName() {
		return "UserInterface";
	}
	@Override
	public IRuntimeScope getScope() {
		return m_runtime.getCurrentScope();
	}
	/**
	 * Returns a cached manager for the property, keyed by lowercased name. Parameters are applied
	 * only when the manager is first created, so later calls with different parameters get the
	 * cached manager unchanged.
	 */
	@Override
	public Object GetPropertyManager(String PropertyName, 
			Object[] PropertyParams) throws XoneScriptException {
		Object propertyManager = null;
		
		if (m_propManagers.containsKey(PropertyName.toLowerCase(Locale.US))) {
			propertyManager = m_propManagers.get(PropertyName.toLowerCase(Locale.US));
		}
		else {
			XoneVBSPropertyManager manager = 
					new XoneVBSPropertyManager(PropertyName, this, m_runtime, 
							GetTypeInfo(PropertyName));
			propertyManager = manager;
			manager.setParameters(PropertyParams);
			
			m_propManagers.put(PropertyName.toLowerCase(Locale.US), manager);
		}		
		return propertyManager;
	}
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		String key = ElementName.toLowerCase(Locale.US);
		return m_lstTypeInfoList.containsKey(key) ? m_lstTypeInfoList.get(key) : null; 
	}

	/**
	 * Shows a notification with no click action by passing null object and node.
	 */
	public void doShowNotification(Context mContext, final String sTitle, final String sText, final String sTickerText
				, Integer nNotificationID)
	{
		doShowNotification(mContext, sTitle, sText, sTickerText, null /* mObject */, null /*nodeName*/, nNotificationID);
	}
	/**
	 * Builds and posts a notification: small icon, optional ticker, text, title, auto-cancel, big
	 * text style, max priority on API 16+, and on API 11+ the custom LED or white at 1000/1000 ms.
	 * With an object and node, a click sends a broadcast to NotificationClickReceiver carrying
	 * "notificationID", which the receiver uses to find the stored runnable. A runnable already
	 * stored for that ID is kept, so reusing an ID with a different node still runs the first
	 * node. Errors are only logged.
	 */
	public void doShowNotification(Context mContext, final String sTitle, final String sText, final String sTickerText
				,IXoneObject mObject, String sNodeName, Integer nNotificationID)
	{
		try {
			Context applicationContext = mContext.getApplicationContext();
			NotificationManager mNotificationManager =
			    (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);			
			NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(applicationContext);			
			mBuilder.setSmallIcon(R.drawable.iconfornotifications);
			if (!TextUtils.isEmpty(sTickerText))
			{
				mBuilder.setTicker(sTickerText);
			}
			mBuilder.setContentText(sText);
			mBuilder.setContentTitle(sTitle);
			mBuilder.setAutoCancel(true);
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			{
				mBuilder.setPriority(Notification.PRIORITY_MAX);
			}
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				if (nNotificationLedColor != 0 
						&& nNotificationLedOnMilliseconds > 0 
						&& nNotificationLedOffMilliseconds > 0)
				{
					mBuilder.setLights(nNotificationLedColor, nNotificationLedOnMilliseconds
							, nNotificationLedOffMilliseconds);
				}
				else {
					mBuilder.setLights(Color.WHITE,1000,1000);
				}
			}
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(sText));
			
			Intent mIntent = null;
			if (mObject != null && !TextUtils.isEmpty(sNodeName)) {
				if (mapRunnables == null) mapRunnables = new HashMap<>();
				if (!mapRunnables.containsKey(nNotificationID)) {
					RunnableExecuteNode runnableOfExecuteNode = new RunnableExecuteNode(mObject, sNodeName);
					mapRunnables.put(nNotificationID, runnableOfExecuteNode);
				}
				mIntent = new Intent(applicationContext, NotificationClickReceiver.class); 
				mIntent.setAction(Intent.ACTION_MAIN);
				mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				mIntent.putExtra("notificationID", nNotificationID);
			}
			else {
				// Without a node, the content intent is empty, so a click only dismisses the
				// notification.
				mIntent = new Intent();
			}
	
			// The notification ID is also the request code, and FLAG_CANCEL_CURRENT replaces any
			// earlier pending intent for that ID, so an old click target cannot survive.
			mBuilder.setContentIntent(PendingIntent.getBroadcast(applicationContext, nNotificationID, mIntent
					, PendingIntent.FLAG_CANCEL_CURRENT));

			// Posting with an ID already in use replaces that notification instead of adding
			// another.
			mNotificationManager.notify(nNotificationID, mBuilder.build());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Removes the click runnable before cancelling, so a click arriving afterwards finds nothing
	 * to run. A null ID fails on unboxing in cancel(), which the catch only logs.
	 */
	public static void dismissNotification(Integer notificationID) {
		try {
			if (mapRunnables != null) {
				mapRunnables.remove(notificationID);
			}
			
			NotificationManager notificationManager = 
					(NotificationManager)xoneApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationID);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Starts the system camera app for a photo. The target is "xone/tmpfolder/ph_<millis>.jpg" on
	 * external storage; its path is given to setPhotoPath before the camera starts, so the result
	 * handler knows where the image is. The request code is ACTIVITY_PHOTO_CAMERA, and errors are
	 * shown through ErrorsJobs.
	 */
	private static void loadPhotoIntent(IXoneActivity parent)
	{
		try {
			final java.io.File fDest = 
					new java.io.File(Environment.getExternalStorageDirectory().getAbsolutePath() 
							+ "/xone/"
							+ "tmpfolder/" + java.lang.String.format("ph_%d.jpg", new java.util.Date().getTime()));
			if (!fDest.getParentFile().exists()) fDest.getParentFile().mkdirs();
			parent.setPhotoPath(fDest.getAbsolutePath());
		 
			Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(fDest));
			i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			
			((Activity)parent).startActivityForResult(i, Utils.ACTIVITY_PHOTO_CAMERA);
		}
		catch (Exception ex)
		{
			ErrorsJobs.ErrorMessage(parent.getHandler(), 0, "Error", ex.getMessage());
		}
	}
	/**
	 * Same as loadPhotoIntent but for video: the file is "vd_<millis>.3gp", the action is
	 * ACTION_VIDEO_CAPTURE and the request code is ACTIVITY_VIDEO_CAMERA.
	 */
	private static void loadVideoIntent(IXoneActivity parent) {
		try {
			final java.io.File fDest = 
					new java.io.File(Environment.getExternalStorageDirectory().getAbsolutePath() 
							+ "/xone/"
							+ "tmpfolder/" + java.lang.String.format("vd_%d.3gp", new java.util.Date().getTime()));
			if (!fDest.getParentFile().exists()) fDest.getParentFile().mkdirs();
			parent.setPhotoPath(fDest.getAbsolutePath());
		 
			Intent i = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
			i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(fDest));
			i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			
			((Activity)parent).startActivityForResult(i, Utils.ACTIVITY_VIDEO_CAMERA);
		}
		catch (Exception ex)
		{
			ErrorsJobs.ErrorMessage(parent.getHandler(), 0, "Error", ex.getMessage());
		}
	}
	/**
	 * Starts the signature screen for a result with ACTIVITY_SIGN; the extras carry orientation,
	 * clear interval, maximum file size, background image and stroke colour.
	 */
	private static void loadSignIntent(Activity parent, long clearInterval
			, int nFileMaxWidth, int nFileMaxHeight, String sBackground, String sScreenOrientation
			, String sStrokeColor) {
		
		Intent intent = new Intent(parent, XoneSign.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("screen-orientation", sScreenOrientation);
		intent.putExtra("interval", clearInterval);
		intent.putExtra("file-maxwidth", nFileMaxWidth);
		intent.putExtra("file-maxheight", nFileMaxHeight);
		intent.putExtra("imgbk", sBackground);
		intent.putExtra(XoneSign.PROP_ATTR_STROKE_COLOR, sStrokeColor);
		
		parent.startActivityForResult(intent, Utils.ACTIVITY_SIGN);	
	}
	@ScriptAllowed
	public static int startCamera(Object ... FunctionParams) throws Exception {

		int result = -1;
		final String FunctionName = "StartCamera";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		if (FunctionParams.length != 1 && FunctionParams.length != 2) {
			Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
		}		
		final String PropName = StringUtils.SafeToString(FunctionParams[0]);
		String sType = null;
		if (FunctionParams.length == 2) {
			sType = StringUtils.SafeToString(FunctionParams[1]);
		}
		try {
			IXoneActivity editView = (IXoneActivity)	xoneApp.get().getLastEditView();
			if (editView != null)
			{
				editView.setPropSelected(PropName);
				

				if (!TextUtils.isEmpty(sType) && sType.compareToIgnoreCase("video") == 0){					
					loadVideoIntent(editView);
					result = 0;
				}
				else 
				{
					loadPhotoIntent(editView);
					result = 0;
				}
			}
		}
		catch (Exception ex) {ex.printStackTrace();}
		

		return result;
	}
	@ScriptAllowed
	public static int startSignature(Object ... FunctionParams) throws Exception {
		String FunctionName = "StartSignature";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		if (FunctionParams.length < 3 || FunctionParams.length > 6) {
			throw new XoneGenericException(-92119, "Error de ejecuci\u00ef\u00bf\u00bdn. N\u00ef\u00bf\u00bdmero incorrecto de par\u00ef\u00bf\u00bdmetros para '" + FunctionName + "'");
		}
		XoneBaseActivity mCurrentXOneActivity = (XoneBaseActivity)xoneApp.get().getLastEditView();
		if (mCurrentXOneActivity == null) {
			throw new Exception(FunctionName + "(): Error, mCurrentXOneActivity == null");
		}
		String sDestinationProperty = StringUtils.SafeToString(FunctionParams[0]);
		int nFileMaxWidth = NumberUtils.SafeToInt(FunctionParams[1]);
		int nFileMaxHeight = NumberUtils.SafeToInt(FunctionParams[2]);
		String sBackground = null;
		if (FunctionParams.length >= 4)
			sBackground = Utils.getAbsolutePath(xoneApp.get().getAppName()
					, xoneApp.get().getExecutionPath(), StringUtils.SafeToString(FunctionParams[3]));
		
		String sScreenOrientation = null;
		if (FunctionParams.length >= 5)
			sScreenOrientation = StringUtils.SafeToString(FunctionParams[4]);
		
		String sStrokeColor = null;
		if (FunctionParams.length >= 6)
			sStrokeColor = StringUtils.SafeToString(FunctionParams[5]);
		
		int result = -1;
		if (!mCurrentXOneActivity._objItem.FieldExists(sDestinationProperty)) {
			throw new Exception(FunctionName + "(): Error, property " + sDestinationProperty + " does not exist");
		}
		try {
			mCurrentXOneActivity.setPropSelected(sDestinationProperty);
			loadSignIntent(mCurrentXOneActivity, 120000
					, nFileMaxWidth, nFileMaxHeight, sBackground, sScreenOrientation, sStrokeColor);
			result = 0;
		}
		catch (Exception ex) {ex.printStackTrace();}
		return result;
	}
	@ScriptAllowed
	public int captureImage(Object ... FunctionParams) throws Exception 
	{
		int result = -1;
		String FunctionName = "CaptureImage";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		if (FunctionParams.length != 1 && FunctionParams.length != 2) {
			throw new XoneGenericException(-92119, "Error de ejecuci\u00ef\u00bf\u00bdn. N\u00ef\u00bf\u00bdmero incorrecto de par\u00ef\u00bf\u00bdmetros para '" + FunctionName + "'");
		}
		String sPropName = StringUtils.SafeToString(FunctionParams[0]);
		String sCaptureObjectName = "";
		if (FunctionParams.length > 1) {
			sCaptureObjectName = StringUtils.SafeToString(FunctionParams[1]);
		}
		
		try {
			EditView editView = 	(EditView)xoneApp.get().getLastEditView();
			if (editView != null) {
				result = takePhotoOfView(editView, editView.getCurrentXoneObject()
						, sPropName, sCaptureObjectName);
			} 
		}
		catch (Exception ex) {ex.printStackTrace();}

		return result;
	}

    @ScriptAllowed
    public int refresh(Object ... FunctionParams) throws Exception
    {
        HashSet<String> sRefreshFields = new HashSet<String>();
        if (FunctionParams != null && FunctionParams.length > 0)
        {
            if (FunctionParams.length == 1)
            {
                String[] sParamRefreshFields = StringUtils.SafeToString(FunctionParams[0]).split(",");
                for (String sParamRefreshField : sParamRefreshFields)
                {
                    sRefreshFields.add(cleanScriptStringValue(sParamRefreshField));
                }
            }
            else
            {
                for (Object FunctionParam : FunctionParams)
                {
                    sRefreshFields.add(cleanScriptStringValue(StringUtils.SafeToString(FunctionParam)));
                }
            }
        }

        try
        {
            IXoneActivity editView = ((IXoneActivity)xoneApp.get().getLastEditView());
            if (editView == null)
            {
                return -1;
            }

            // The executing flag is set before posting; the edit view is the one that eventually
            // receives the refresh.
            setIsExecuting(true);

            String[] sFinalRefreshFields = new String[sRefreshFields.size()];
            sRefreshFields.toArray(sFinalRefreshFields);

            Message msg = editView.getHandler().obtainMessage();
            // getData() creates the message's bundle when it has none, so the field list can be
            // put straight into it.
            msg.getData().putStringArray("refreshFields",sFinalRefreshFields);
            msg.what = Utils.REFRESH_VIEW;
            editView.getHandler().sendMessage(msg);

            return 0;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return -1;
    }

    @ScriptAllowed
    public int refreshValue(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "refreshValue";

        Utils.CheckNullParameters(FunctionName, FunctionParams);

        HashSet<String> sRefreshFields = new HashSet<String>();
        if(FunctionParams.length > 0)
        {
            if(FunctionParams.length == 1)
            {
                String[] sParamRefreshFields = StringUtils.SafeToString(FunctionParams[0]).split(",");
                for(String sParamRefreshField:sParamRefreshFields)
                {
                    sRefreshFields.add(cleanScriptStringValue(sParamRefreshField));
                }
            }
            else
            {
                for(Object FunctionParam:FunctionParams)
                {
                    sRefreshFields.add(cleanScriptStringValue(StringUtils.SafeToString(FunctionParam)));
                }
            }
        }

        try
        {
            IXoneActivity editView = ((IXoneActivity)xoneApp.get().getLastEditView());
            if (editView == null)
            {
                return -1;
            }

            setIsExecuting(true);

            String[] sFinalRefreshFields = new String[sRefreshFields.size()];
            sRefreshFields.toArray(sFinalRefreshFields);

            Message msg = editView.getHandler().obtainMessage();
            Bundle data = new Bundle();
            data.putStringArray("refreshValue", sFinalRefreshFields);
            msg.setData(data);
            msg.what = Utils.REFRESH_VIEW_VALUE;
            editView.getHandler().sendMessage(msg);

            return 0;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return -1;
    }

	@ScriptAllowed
    public static int refreshContentSelectedRow(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "RefreshContentSelectedRow";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

        String sContentName = StringUtils.SafeToString(FunctionParams[0]);

        View view;
        EditView lastEditView = (EditView)xoneApp.get().getLastEditView();
        String sTag = "##ITEM##" + sContentName;
        view = lastEditView.findViewById(android.R.id.content).findViewWithTag(sTag);
        view = Utils.getViewFirstTag(view,sContentName);
        if (view instanceof XoneContentView)
        {
            ((XoneContentView)view).RefreshCurrentItem();
        }
        else if (view instanceof XoneContentSlider)
        {
            ((XoneContentSlider)view).RefreshCurrentItem();
        }

        if (view == null)
        {
            throw new NullPointerException(FunctionName + "(): content == null");
        }

        return 0;
    }

	@ScriptAllowed
    public static int refreshContentRow(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "RefreshContentRow";

        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);

        String sContentName = StringUtils.SafeToString(FunctionParams[0]);
        int nRow = NumberUtils.SafeToInt(FunctionParams[1]);

        View view;
        EditView lastEditView = (EditView)xoneApp.get().getLastEditView();
        String sTag = "##ITEM##" + sContentName;
        view = lastEditView.findViewById(android.R.id.content).findViewWithTag(sTag);
        view = Utils.getViewFirstTag(view,sContentName);
        if (view instanceof XoneContentView)
        {
            ((XoneContentView)view).RefreshItem(nRow);
        }
        else if (view instanceof XoneContentSlider)
        {
            ((XoneContentSlider)view).RefreshItem(nRow);
        }

        if (view == null)
        {
            throw new NullPointerException(FunctionName + "(): content == null");
        }

        return 0;
    }

    @ScriptAllowed
    public int injectJavascript(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "InjectJavascript";
        XoneBaseActivity mBaseActivity = (XoneBaseActivity)xoneApp.get().getLastEditView();
        if (mBaseActivity == null)
        {
            throw new Exception(FunctionName + "(): Error, getLastEditView() == null");
        }

        return mBaseActivity.injectJavascript(FunctionParams);
    }

    @ScriptAllowed
    public int drawMapRoute(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "DrawMapRoute";
        XoneBaseActivity mBaseActivity = (XoneBaseActivity)xoneApp.get().getLastEditView();
        if (mBaseActivity == null)
        {
            throw new Exception(FunctionName + "(): Error, getLastEditView() == null");
        }

        return mBaseActivity.drawMapRoute(FunctionParams);
    }

    @ScriptAllowed
    public int returnToMainMenu() throws Exception {
        xoneApp.closeAllActivities(true);
        return 0;
    }

	/**
	 * Saves a JPEG of a view and writes it into a property. The view is looked up by "##FRAME##"
	 * tag, then "##ITEM##" tag, else the whole content. A visible wait dialog is hidden during
	 * capture and shown again afterwards. The image is written at quality 100 as
	 * "capture_<millis>.jpg". If the property's "embed" attribute is true the Base64 of the file
	 * is stored, otherwise the file name. Returns 0 on success, -1 on any error.
	 */
	private static int takePhotoOfView(Activity currentActivity, final IXoneObject objItem, final String propName, final String captureObjectName)
    {
        try
        {
            View rootView = currentActivity.findViewById(android.R.id.content);
            View view = null;
            if(!TextUtils.isEmpty(captureObjectName))
            {
                view = rootView.findViewWithTag("##FRAME##" + captureObjectName);
                if(view == null)
                {
                    view = rootView.findViewWithTag("##ITEM##" + captureObjectName);
                }
            }

            if(view == null)
            {
                view = rootView;
            }

            boolean bWasWaitDialogVisible = false;
            if(currentActivity instanceof XoneBaseActivity)
            {
                int nVisibility = ((XoneBaseActivity)currentActivity).getWaitDialogVisibility();
                if(nVisibility == View.VISIBLE)
                {
                    ((XoneBaseActivity)currentActivity).hideWaitDialogManually();
                    bWasWaitDialogVisible = true;
                }
            }

            // The drawing cache is switched on only for this capture and then restored to its
            // previous state.
            boolean bWasDrawingCacheEnabled = view.isDrawingCacheEnabled();
            if(!bWasDrawingCacheEnabled)
            {
                view.setDrawingCacheEnabled(true);
            }
            view.buildDrawingCache(true);

            final String fileName = "capture_" + String.format("%d.jpg", System.currentTimeMillis());
            File fDest = new File(xoneApp.get().getFilesPath(fileName));
            if(!fDest.getParentFile().exists())
            {
                //noinspection ResultOfMethodCallIgnored
                fDest.getParentFile().mkdirs();
            }

            FileOutputStream fileOutputStream = new FileOutputStream(fDest);
            try
            {
                view.getDrawingCache(true).compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            }
            catch(RuntimeException exCompress)
            {
                if(bWasWaitDialogVisible)
                {
                    ((XoneBaseActivity) currentActivity).showWaitDialogManually();
                }
                throw exCompress;
            }
            finally
            {
                fileOutputStream.close();
            }

            if(!bWasDrawingCacheEnabled)
            {
                view.setDrawingCacheEnabled(false);
            }

            Object[] value = null;
            if(StringUtils.ParseBoolValue(objItem.FieldPropertyValue(propName, "embed"), false))
            {
                try
                {
                    value = new String[]{Base64.encodeFromFile(fDest.getAbsolutePath())};
                }
                catch(Exception e2)
                {
                    e2.printStackTrace();
                }
            }
            else
            {
                value = new Object[] { fDest.getName() };
            }

            objItem.SetPropertyValue(propName, value[0]);

            if(bWasWaitDialogVisible)
            {
                ((XoneBaseActivity) currentActivity).showWaitDialogManually();
            }

            return 0;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return -1;
    }

    /**
     * Strips one pair of matching outer quotes: "\"abc\"" and "'abc'" both become abc, while
     * "'abc\"" is unchanged because the quote types differ.
     */
    public static String cleanScriptStringValue(String value)
    {
        if(!TextUtils.isEmpty(value) && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'"))))
        {
            value = value.substring(1, value.length()-1);
        }

        return value;
    }

    /**
     * Disposes every stored click runnable, removes each through the iterator so the map is not
     * modified while iterating, then drops the map; doShowNotification creates a new one when
     * needed.
     */
    public static void clearNotificationRunnables()
    {
        if (mapRunnables != null)
        {
            for (Iterator<Map.Entry<Integer, RunnableExecuteNode>> it = mapRunnables.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry<Integer, RunnableExecuteNode> pairs = it.next();
                RunnableExecuteNode currentRunnable = pairs.getValue();

                if (currentRunnable != null)
                {
                    currentRunnable.dispose();
                }

                it.remove();
            }

            mapRunnables.clear();
            mapRunnables = null;
        }
    }

    /**
     * MATCH_DEFAULT_ONLY limits the query to activities with CATEGORY_DEFAULT, the same set
     * startActivity would resolve, so true means starting the intent will find an activity.
     */
    public static boolean isIntentAvailable(Context context, String action)
    {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @ScriptAllowed
    public boolean confirm(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "confirm";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

        String sMessage = StringUtils.SafeToString(FunctionParams[0]);
        switch(MessageBox(sMessage, "", 1))
        {
            case 1:
                return true;

            case 2:
                return false;

            default:
                throw new Exception(FunctionName + "(): Unknown value");
        }
    }

    @ScriptAllowed
    public String prompt(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "prompt";
        Utils.CheckNullParameters(FunctionName, FunctionParams);

        if ((FunctionParams.length != 1) && (FunctionParams.length != 2))
        {
            throw new XoneGenericException(-92119, "Error de ejecuci\u00ef\u00bf\u00bdn. N\u00ef\u00bf\u00bdmero incorrecto de par\u00ef\u00bf\u00bdmetros para '" + FunctionName + "'");
        }

        final Activity currentEditView = xoneApp.get().getLastEditView();
        // Cleared before showing the dialog, because null is the value the wait loop treats as "no
        // answer yet".
        sPromptResult = null;

        currentEditView.runOnUiThread(new Runnable()
        {
            public void run()
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(currentEditView);
                final EditText input = new EditText(currentEditView);

                alert.setTitle("");
                String sMessage = StringUtils.SafeToString(FunctionParams[0]);

                if (FunctionParams.length == 2)
                {
                    String sDefaultText = StringUtils.SafeToString(FunctionParams[1]);
                    input.setText(sDefaultText);
                }

                alert.setMessage(sMessage);
                input.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                input.setMaxLines(1);
                input.setOnKeyListener(new View.OnKeyListener()
                {
                    public boolean onKey(View v, int keyCode, KeyEvent event)
                    {
                        // Returning true for Enter consumes the key, so it neither adds a line nor
                        // closes the dialog.
                        return keyCode == KeyEvent.KEYCODE_ENTER;
                    }
                });

                alert.setView(input);
                alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        sPromptResult = input.getText().toString();

                        if(TextUtils.isEmpty(sPromptResult))
                        {
                            sPromptResult = "";
                        }

                        dialog.dismiss();
                    }
                });

                alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        sPromptResult = "##CANCELLED##";
                        dialog.dismiss();
                    }
                });

                // The dialog cannot be dismissed with Back or by touching outside it, because
                // every way out has to set sPromptResult; otherwise the wait loop below would never
                // end.
                alert.setCancelable(false);
                AlertDialog theInputBox = alert.create();
                theInputBox.show();
            }
        });

        // Block the script thread until the dialog sets a result
        while(sPromptResult == null)
        {
            Thread.sleep(100);
        }

        String sResult = null;
        // Maps the stored result: "abc" gives "abc", "" gives "", and the "##CANCELLED##" marker
        // gives null, including when a user literally types that marker.
        if (TextUtils.isEmpty(sPromptResult)
                || sPromptResult.compareTo("##CANCELLED##") != 0)
        {
            sResult = sPromptResult;
        }

        // Reset to null so the next prompt starts waiting from a clean state.
        sPromptResult = null;
        return sResult;
    }

    @Override
    public boolean dispose()
    {
        try
        {
            clearTextToSpeech();
            stopAndRecycleMediaRecorder();

            sCallbackNode = null;

            if (m_lstTypeInfoList != null)
            {
                m_lstTypeInfoList.clear();
                m_lstTypeInfoList = null;
            }

            if (m_propManagers != null)
            {
                m_propManagers.clear();
                m_propManagers = null;
            }

            if (m_runtime != null)
            {
                m_runtime = null;
            }

            if (mCameraDevice != null)
            {
                mCameraDevice = null;
            }

            if(mKeyguardLock != null)
            {
                mKeyguardLock.reenableKeyguard();
                mKeyguardLock = null;
            }

            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    @ScriptAllowed
    public int openEditView(Object ... FunctionParams) throws Exception
    {
        String FunctionName = "OpenEditView";
        Utils.CheckNullParameters(FunctionName, FunctionParams);
        Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

        IXoneObject dataObject = (IXoneObject )FunctionParams[0];
        EditView editView = (EditView)xoneApp.get().getLastEditView();
        editView.editCustomObject(dataObject, 1);
        return 0;
    }

    @ScriptAllowed
    public IXoneActivity getView(Object ... FunctionParams) throws Exception
    {
        if (FunctionParams == null)
        {
            IXoneActivity activity = (IXoneActivity)xoneApp.get().getLastEditView();
            return activity == null ? null:activity;
        }
        else
        {
            try
            {
                if (FunctionParams.length > 0
                    && FunctionParams[0] instanceof IXoneObject)
                {
                    return xoneApp.getActivityFromObject((IXoneObject )FunctionParams[0]);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                throw ex;
            }
        }

        return null;
    }
}
