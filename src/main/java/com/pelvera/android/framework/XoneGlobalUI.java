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

/**
 * Script-visible global object. Its type-info table maps each lower-cased function name to the
 * parameter list declared for it in CreateTypeInfoData.
 */
@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject,IDisposable 
{   

	private KeyguardManager.KeyguardLock mKeyguardLock; 
 	/**
 	 * Static, so every instance shares this one map and it outlives any single instance. HashMap
 	 * is not synchronized, so access from more than one thread needs outside locking.
 	 */
 	public static HashMap<Integer, RunnableExecuteNode> mapRunnables = new HashMap<Integer, RunnableExecuteNode>();
    
    /**
     * The table of script functions is built here, once per instance. It holds only holders
     * created inside this constructor path.
     */
    public XoneGlobalUI(xoneApp app,IScriptRuntime Runtime)
    {                        
        m_runtime = Runtime;
        
        // Starts at -1 before any response has been stored.
        _nResponse = -1;
        // _isExecuting is a boxed Boolean and is null until first assigned. Unboxing it before
        // this call would throw a NullPointerException.
        setIsExecuting(false);                                                    
        
        // Fixed starting value, kept until an engine status is stored over it.
        nTextToSpeechEngineStatus     = -666;

        // Created empty. Nothing in the constructor adds a manager to it.
        m_propManagers = new Hashtable<String, IRuntimePropertyManager>();

        // Runs last, after the other fields have their starting values. It replaces
        // m_lstTypeInfoList with a fresh table.
        CreateTypeInfoData();        
    }
    
    private final int _nMaxTimeoutMessageBox = 1000;
    
    private String _nResponseText;
    /**
     * Null until CreateTypeInfoData runs. Keys are lower-cased names, so lookups must lower-case
     * the name the same way or they will miss.
     */
    private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;
    private IScriptRuntime m_runtime;
    private int _nResponse;
    private Hashtable<String, IRuntimePropertyManager> m_propManagers;        
    private TextToSpeech tts;
    private int nTextToSpeechEngineStatus;
    private int nNotificationLedColor;
    private int nNotificationLedOnMilliseconds;
    private int nNotificationLedOffMilliseconds;    
    
    private Camera mCameraDevice = null;
    private MediaRecorder mRecorder = null;
    private String sCallbackNode = null;
    private WifiManager wifiManager;
    
    /**
     * Boxed rather than primitive, so it has a null state in addition to true and false.
     */
    private Boolean _isExecuting;
    
    
    
    /**
     * The constructor does not create this list, so it is null until first assigned.
     */
    private ArrayList<SoundManager> lstSoundManagers;
    
    
    /**
     * Null until the print service binds and again after it disconnects. Callers must check it
     * before every use.
     */
    private IXonePrint remotePrintService = null;
    private RemoteServiceConnection connPrinter = null;
    
    /**
     * Android calls both callbacks on the main thread. Connect and disconnect may happen any
     * number of times while the binding lasts.
     */
    private class RemoteServiceConnection implements ServiceConnection 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService ) 
        {
        	// AIDL's asInterface returns the local object when the service is in this process, and
        	// a proxy when it is remote.
        	remotePrintService = IXonePrint.Stub.asInterface((IBinder)boundService);
        	Log.d(this.getClass().getSimpleName(), "onServiceConnected()");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
        	// Clearing the reference stops later calls from reaching a dead binder. Any print call
        	// made after this point sees null.
        	remotePrintService = null;
        	Log.d(this.getClass().getSimpleName(), "onServiceDisconnected()");
        }
    }        
    
    /**
     * Each entry pairs a function name with its parameters in AddParam call order. Putting a name
     * that is already present replaces the earlier holder, because Hashtable keys are unique.
     */
    private void CreateTypeInfoData()
    {
        m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder ti;

        // Stored under "msgbox". Locale.US keeps the lower-casing the same on every device,
        // whatever the user's locale.
        ti = new XoneVBSTypeInfoHolder("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("MessageText", 1, false);
        ti.AddParam("Caption", 1, false);
        ti.AddParam("Options", 3, false);
        // Hashtable stores the holder reference, so params added to ti before it is reassigned
        // still reach the stored entry.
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
        // The third argument of AddParam is true only on trailing params throughout this table.
        ti.AddParam("OffDuration", 1, true);        
        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

        ti = new XoneVBSTypeInfoHolder("ShowNotification", RuntimeTypeInfoType.RTTI_FUNCTION);
        ti.AddParam("ID", 1, false);
        ti.AddParam("Title", 1, false);
        ti.AddParam("Text", 1, false);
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
        
        // Registered with no parameters. The entry exists so the name resolves.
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
        // Written in hex here, 0x3 equals the 3 used elsewhere in this table.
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

        // The holder is put into the table before its params are added. This still works because
        // the table keeps the same object, not a copy. Any further AddParam must come before ti is
        // reassigned.
        ti = new XoneVBSTypeInfoHolder("StartScanner", RuntimeTypeInfoType.RTTI_FUNCTION);        
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        // Still modifies the "startscanner" entry, since ti points at the stored holder.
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

        // Same pattern as StartScanner: "printer" is added after the put and still lands in the
        // stored entry.
        ti = new XoneVBSTypeInfoHolder("StartPrint", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);                
        // 0xff is not used by any other param in this table.
        ti.AddParam("printer", 0xff, true);        
        
        // "Timeout" below is added after the put. It still belongs to the "endprint" entry because
        // ti is not reassigned between the two calls.
        ti = new XoneVBSTypeInfoHolder("EndPrint", RuntimeTypeInfoType.RTTI_FUNCTION);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
        
        // Must stay before the next "ti = new ..." line. Moved after it, this param would attach
        // to PrintLine instead.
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
        // This key is lower-cased with the default locale, unlike most entries, which pass
        // Locale.US.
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
        // Lower-cased with the default locale. Lookups that use Locale.US match only where both
        // mappings agree for these letters.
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
        m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
        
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
        m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
        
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
	
	/**
	 * Holds no value until assigned. Starts as null.
	 */
	private String sResultAux;
	
	/**
	 * Null and 0 mean nothing has been stored for the printer yet.
	 */
	private String sPrinterType = null;
	private int printerType = 0;
    
    /**
     * Starts false for each new instance.
     */
    private boolean wasStartPrintInvoked = false;
}
