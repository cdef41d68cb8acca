/*
 * Serves as the process-wide Android Application for the runtime. It holds the XoneApplication
 * data object, storage paths, registered menus, edit objects and the weak edit-activity map, theme
 * colours and the GPS implementation choice, and all of these are reachable statically through
 * get(). onCreate sets the singleton first, then starts the command receiver, the phone, SMS and
 * tracking services and input device monitoring. Path helpers resolve script-relative names
 * against the execution path or external storage and feed the file and image loaders.
 * CreateObject, CreateObjectEx and GetReservedObject act as the object factory for scripts,
 * loading plugin classes from other installed packages through cached loaders. An inactivity timer
 * and closeApplication tear the runtime down again and can kill the process; setAppName needs a
 * runtime created first, for example by initAllApp.
 */
package com.pelvera.android.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.jaltemex.db.DriverManager;
import com.jaltemex.db.impl.gps.CGSGPSDownloadThread;
import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelvera.android.asynctask.LoadAppAsyncTask;
import com.pelvera.android.framework.listeners.XOnePhoneCallListener;
import com.pelvera.android.framework.listeners.XOnePhoneServiceListener;
import com.pelvera.android.framework.menus.MenuParentItem;
import com.pelvera.android.framework.sms.SmsDatabase;
import com.pelvera.android.framework.sms.SmsSenderService;
import com.pelvera.android.nfc.XoneNFCRuntime;
import com.pelvera.android.script.runtimeobjects.AmazonAppStore;
import com.pelvera.android.script.runtimeobjects.AndroidIntent;
import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;
import com.pelvera.android.script.runtimeobjects.DeviceInfo;
import com.pelvera.android.script.runtimeobjects.GPSTools;
import com.pelvera.android.script.runtimeobjects.HttpRuntimeObject;
import com.pelvera.android.script.runtimeobjects.ImageDrawing;
import com.pelvera.android.script.runtimeobjects.NativeObjectWrapper;
import com.pelvera.android.script.runtimeobjects.PinpadPayment;
import com.pelvera.android.script.runtimeobjects.PushMessage;
import com.pelvera.android.script.runtimeobjects.SystemSettings;
import com.pelvera.android.script.runtimeobjects.XOneDebugTools;
import com.pelvera.android.script.runtimeobjects.XOneFileManager;
import com.pelvera.android.script.runtimeobjects.XOneValidator;
import com.pelvera.android.script.runtimeobjects.XoneCreateObject;
import com.pelvera.android.script.runtimeobjects.XoneFileObject;
import com.pelvera.android.script.runtimeobjects.XoneFileSystemObject;
import com.pelvera.android.script.runtimeobjects.XonePayment;
import com.pelvera.android.script.runtimeobjects.XoneReplicaConsole;
import com.pelvera.android.securelib.XoneCryptoFiles;
import com.pelvera.android.utils.CustomLog;
import com.pelvera.android.utils.NinePatchBitmapFactory;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.interfaces.IReflectedActivity;
import com.pelvera.interfaces.IReflectedIntentService;
import com.pelvera.interfaces.IReflectedService;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneObjectFactory;
import com.pelvera.maps.XoneGPSService;
import com.pelvera.maps.XoneGPSServiceV2;
import com.pelvera.tracking.XOneTracking;
import com.pelvera.xml.XmlNode;

import dalvik.system.PathClassLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.acra.annotation.ReportsCrashes;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IXoneFileLoader;
import xone.localization.utils.XoneFileManager;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * Configures ACRA crash reporting for the whole process through the form URI given in the
 * annotation.
 */
@ReportsCrashes(formKey = "",
		formUri = "http://crash-reports.example/start/reclog.php")

@SuppressLint({ "NewApi" })
public class xoneApp extends Application implements IXoneAndroidApp, IXoneFileLoader, IXoneObjectFactory {

	private static final String TAG = "XoneAndroidFramework";

	public static String sTag;
	// Held statically so the receiver created in onCreate stays referenced for the life of the
	// process.
	private static BroadcastReceiver commandsReceiver=null;

	// Input device descriptor compared verbatim with InputDevice.getDescriptor() when scanning
	// devices and on hot-plug events.
	public static final String ZEBEXDEVICEDESCRIPTOR = "18fb69b55a4203894fd074a7b33f2c61877b3159";

	// Static singleton assigned at the start of onCreate; get(), getContext() and every static
	// helper read it, so before onCreate they yield null or throw where they dereference it.
	private static xoneApp mApplication = null;
	// Runtime data owned by this app; replaced by initAllApp and the String constructor and set to
	// null by closeApplication, so callers of appData() must handle null after shutdown.
	private XoneApplication _appData;
	// Generated once and reused for every crypto file load.
	protected byte[] m_masterPass = null;
	// _executionPath is the base for script-relative names in LoadFile, SaveFile and
	// getFormatPathFile; _storePath and _filesPath point to external storage when it is mounted,
	// otherwise under the execution path; setAppName recomputes all of them.
	private String _executionPath, _sdcardPath, _filesPath, _storePath, _appVersion;
	private String _screenOrientation;
	private String _entryPointCollection; ///Ruta a coleccion de puntos de entrada para diferenciar distintos menus
	private String _entryPointMode;
	private Boolean _appIsLoad;
	private LoadAppAsyncTask mLoadingAppAsyncTask=null;
	public Boolean loadAppFinish=false;
	public Boolean loginFinish=false;
	private ArrayList<MenuParentItem>_menus; ////Menu corresponde a la pagina de entrada 
	private Vector<String> _notifyIDs;
	// Edit objects keyed by the random parentID handed to EditView; created lazily by pushObject
	// and discarded by closeApplication.
	private SparseArray<IXoneObject> _editObjects;
	// Daemon timer for the inactivity check; created on the first startTimer call, then cancelled
	// and dropped in closeApplication.
	private Timer _theTimer;
	private Handler _mainEntryHandler;
	// Time of the last user interaction; the inactivity task reads it, so
	// setLastUserInteractionTime must be called before the first check fires.
	private Calendar _dateFrom;
	private boolean _exitApp;
	private boolean _compatibilityMode;
	private boolean bEmsCompatibilityMode = false;
	private boolean _messageBoxCreated;
	private boolean _autologon;
	private boolean _useTranslation;
	private boolean bScaleFontsize=false;
	private boolean isFullscreenMode=false;
	private boolean bDebugSocket=true;
	//Last Edit views for showing messagebox
	private IXoneActivity _lastEditView; 
	///MainEntry Reference to handle applifecycle
	private mainEntry _mainEntry;
	///Check for background
	private Boolean _isInBackground;
	// Static map from key to weakly held edit activities; the weak references let finished
	// activities be collected even while they are still listed.
	private static SparseArray<WeakReference<IXoneActivity>> _editActivitiesStack;
	// Shared generator for the random parentID keys used when edit objects are pushed.
	private static final Random mRandomNumberGenerator		= new Random();
	private Activity _currentActivity;
	private String _loadImgBK;
	private boolean _loadWait;
	private boolean _deletecacheonexit;
	private MaintenanceThread _maintenance;
	private Boolean _hasInactivity;
	// Inactivity timeout in minutes; addDefaultSettings sets it to 3, and it is also the first
	// delay used by startTimer().
	private int _timeInactivity;
	// Comma-separated colour list; getCompanyColor parses only the first entry.
	private String companyColor="#FFB22C1B,#FFFFFFFF";
	private String companyExtraColor="#FFFFFFFF";
	private String defaultbkcolor="#FFFFFFFF";
	private String defaultforecolor="#FF000000";
	// Plugin loaders keyed by "package,class"; only loaders that reported isLoaded are stored.
	private HashMap<String, XOnePluginLoader> mLoadedPlugins = new HashMap<String, XOnePluginLoader>();
	private int _baseWidth;
	private int _baseHeight;
	private String sAppTheme;

	// Intent of the last message box launched from mainEntry, kept so MoveTofromMessagebox can
	// launch it again.
	private Intent _msgIntent;
	private boolean bDebugUnlockScreenAggressively;

	// Holds the descriptor constant while a matching input device is connected, and null
	// otherwise.
	private String sHardwareKeyboardDeviceDescriptor=null;
	// Counter behind getId; onCreate sets it to 0x60000000, so the first id handed out is
	// 0x60000001.
	private int _lastID;
	private boolean bIsXOneLiveLibraryPresent=false;
	// Lazily created reserved objects returned by GetReservedObject; the same instance is reused
	// until closeApplication resets it.
	private SystemSettings mSystemSettings=null;
	private DeviceInfo mDeviceInfo=null;
	private PushMessage mPushMessage=null;
	private IRuntimeObject mCodeScanner=null;
	private HttpRuntimeObject mHttpRuntimeObject=null;

	// Selects the GPS implementation, "v1" or "v2"; setGpsServiceVersion downgrades to "v1" when
	// Google Play services are unavailable.
	private String sGpsServiceVersion="v2";

	public xoneApp() {
	}

	// Builds a runtime with this instance as context, loader and factory, then applies defaults;
	// addDefaultSettings derives _filesPath from _storePath, so the store path is assigned first.
	public xoneApp(String execPath) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			_storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/_app" + _appname;
		}
		setAppData(new XoneApplication(this, this, this));
		_executionPath = execPath;
		addDefaultSettings();
	}

	// Returns the static singleton as a Context, which is null until onCreate has run.
	public static Context getContext(){
		return getApplication();
	}

	public String getHardwareKeyboardDeviceDescriptor() {
		return sHardwareKeyboardDeviceDescriptor;
	}

	public void setLoadAppAsyncTask(LoadAppAsyncTask newTask) {
		mLoadingAppAsyncTask = newTask;
	}

	public LoadAppAsyncTask getLoadAppAsyncTask() {
		return mLoadingAppAsyncTask;
	}

	// Initialises process-wide services in a fixed order: the singleton, resources, the optional
	// live library, strict-mode policies, the command receiver, the phone, SMS and tracking
	// services, then input device monitoring and WebView debugging.
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {

		super.onCreate();
		// Must come before any static helper call below, because they all reach the app through
		// mApplication.
		mApplication = this;

		// Hands the generated R class to Res for later resource id lookups.
		Res.setResourcesIdClass(R.class);

		// When the package name ends with .SEC_APP, logging is routed through CustomLog's own
		// implementation.
		if (isBlackberryBesWrappedAPK()) {
			// Usar nuestra implementación de CustomLog.
            CustomLog.bOverrideAndroidUtilLog = true;
		}

		//Cargar lo que haga falta de XOneLive, si está presente en la librería.
		getXOneLiveLibrary();
		// The init method is invoked only when both library classes and the method were found by
		// getXOneLiveLibrary.
		if (isXOneLiveLibraryPresent())
			initXOneLivePushAndMDM();

		_lastID=0x60000000;

		enableDebugPolicies();

		// Handles XONESPECIALCOMMAND broadcasts; the "command" extra selects the action, an empty
		// command is ignored and an unknown one is only logged.
		commandsReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				String theCommand = intent.getStringExtra("command");

				if (!TextUtils.isEmpty(theCommand)) {

					if (theCommand.equals("exitframework")) {

						// bForce defaults to true when the sender omits it and is passed straight
						// to mainEntry.quitApp.
						boolean bForce = intent.getBooleanExtra("bForce", true);

						Utils.DebugLog(TAG, "Recibida orden de cerrar el framework. bForce = " + bForce);

						try {

							// Without a mainEntry there is nothing to close, so the command only
							// logs.
							if (getMainEntry() == null) {

								Utils.DebugLog(TAG, "No hay mainEntry. La app ya estï¿½ cerrada.");
							}
							else {

								getMainEntry().quitApp(bForce);
							}
						} catch (Exception ex) {

							ex.printStackTrace();
						}
					}
					else if (theCommand.equals("clearbitmapcache")) {

						// Nothing to do for this command.
					}
					else if (theCommand.equals("closedatabaseconnections")) {

						try {
							// The extra is a database file path; nothing happens unless it names
							// an existing regular file.
							String sDbConnectionString = intent.getStringExtra("connectionstring");

							Utils.DebugLog(TAG, "Framework: Cerrando conexiï¿½n a " + sDbConnectionString);

							if (!TextUtils.isEmpty(sDbConnectionString)) {

								File dbFile = new File(sDbConnectionString);

								if (dbFile.exists() && dbFile.isFile()) {

									// The cast requires the sqlite: URL to yield a
									// SqliteConnection; its database is closed before any file is
									// deleted, and any failure is caught below and only printed.
									SqliteConnection theConn = (SqliteConnection) DriverManager.getConnection("sqlite:"+dbFile.getAbsolutePath(), "", "", false);

									theConn.getDatabase().close();

									// SQLite keeps write-ahead-log and shared-memory companions
									// with -wal and -shm suffixes; they are deleted together with
									// the main file, and the delete results are ignored.
									File dbFileWal = new File(sDbConnectionString + "-wal");
									File dbFileShm = new File(sDbConnectionString + "-shm");

									dbFile.delete();

									dbFileWal.delete();
									dbFileShm.delete();
								}
							}
						}
						catch (Exception ex) {

							ex.printStackTrace();
						}
					}
					else {

						Utils.DebugLog(TAG, "Orden desconocida: " + theCommand);
					}
				}
			}
		};

		try {

			IntentFilter filter = new IntentFilter();

			filter.addAction("XONESPECIALCOMMAND");

			// Registered with a custom permission, so only senders holding
			// Manifest.permission.SPECIAL_COMMAND can deliver commands; if registration fails, the
			// error is printed and startup continues.
			registerReceiver(commandsReceiver, filter, Manifest.permission.SPECIAL_COMMAND, null);
		}
		catch (Exception ex) {

			ex.printStackTrace();
		}

		//Inicializar el lector de telefonía.
		XOnePhoneServiceListener.getInstance();

		//Resetear el estado de todos los mensajes 'en curso'...
		SmsDatabase.resetSendingSmsStatus();

		//Hay que lanzar el servicio para que vaya leyendo sms...
		SmsSenderService.start(0L);

		XOneTracking.getInstance(this).start();

		// The input device APIs used here need API 16; on older releases the hardware descriptor
		// stays null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

			final InputManager mInputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);

			int[] nDeviceIds = mInputManager.getInputDeviceIds();

			for (int nCurrentDeviceId : nDeviceIds) {

				final InputDevice mCurrentDevice= mInputManager.getInputDevice(nCurrentDeviceId);

				// The initial scan catches a matching device that was already connected before the
				// listener is registered.
				if (mCurrentDevice.getDescriptor().equals(ZEBEXDEVICEDESCRIPTOR)) {

					sHardwareKeyboardDeviceDescriptor=ZEBEXDEVICEDESCRIPTOR;
				}
			}

			// Keeps sHardwareKeyboardDeviceDescriptor in step with hot-plug events; with a null
			// Handler, the callbacks arrive on the calling thread's looper.
			mInputManager.registerInputDeviceListener(new InputManager.InputDeviceListener(){

				@Override
				@SuppressLint("NewApi")
				public void onInputDeviceAdded(int deviceId) {

					final InputDevice mCurrentDevice= mInputManager.getInputDevice(deviceId);

					if (mCurrentDevice != null 
							&& mCurrentDevice.getDescriptor().compareTo(ZEBEXDEVICEDESCRIPTOR) == 0) {

						sHardwareKeyboardDeviceDescriptor=ZEBEXDEVICEDESCRIPTOR;
					}
				}

				@Override
				@SuppressLint("NewApi")
				public void onInputDeviceRemoved(int deviceId) {

					final InputDevice mCurrentDevice= mInputManager.getInputDevice(deviceId);

					// When the removed device can no longer be looked up and null comes back, the
					// descriptor is cleared as well.
					if (mCurrentDevice == null 
							|| mCurrentDevice.getDescriptor().compareTo(ZEBEXDEVICEDESCRIPTOR) == 0) {

						sHardwareKeyboardDeviceDescriptor=null;
					}
				}

				@Override
				public void onInputDeviceChanged(int deviceId) {

				}
			}, null);
		}

		// Remote WebView debugging is turned on only for debuggable builds on API 19 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Utils.isDebuggable(getContext())) {

			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	// True when the package name ends with .SEC_APP; it goes through the singleton, so it must not
	// run before onCreate sets it.
	public static boolean isBlackberryBesWrappedAPK() {

		return getContext().getPackageName().endsWith(".SEC_APP");
	}

	// Installs a VM strict-mode policy that logs leaked SQLite objects, closeables (API 11+) and
	// registration objects (API 16+); on API 11+ it extends the current policy instead of
	// replacing it, and penaltyLog only logs violations.
	public static void enableDebugPolicies() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

			StrictMode.VmPolicy.Builder mPolicyBuilder;

			StrictMode.VmPolicy mVmDebugPolicy=StrictMode.getVmPolicy();

			if (mVmDebugPolicy != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mPolicyBuilder=new StrictMode.VmPolicy.Builder(mVmDebugPolicy);
			else
				mPolicyBuilder=new StrictMode.VmPolicy.Builder();

			mPolicyBuilder.detectLeakedSqlLiteObjects();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mPolicyBuilder.detectLeakedClosableObjects();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				mPolicyBuilder.detectLeakedRegistrationObjects();

			mPolicyBuilder.penaltyLog();

			if (Utils.isDebuggable(getContext())) {
			}

			StrictMode.setVmPolicy(mPolicyBuilder.build());
		}
	}

	//Start of methods to interact with XOneLive.
	private	static Class<?> cXOneLiveServicesApplication;
	private	static Class<?> cCheckServiceStatus;
	private static Method mInitPushAndMDMInstances;

	// Probes by name for the optional live-services classes and caches the Class objects and the
	// init method taking a Context. A missing class is the normal absent case and is only logged;
	// any other failure is printed. Both cases leave the flag false.
	private boolean getXOneLiveLibrary() {

		try {

			cXOneLiveServicesApplication =Class.forName("com.pelvera.live.services.XOneLiveServicesApplication");
			cCheckServiceStatus=Class.forName("com.pelvera.live.services.CheckServiceStatus");
			mInitPushAndMDMInstances=cXOneLiveServicesApplication.getDeclaredMethod("initPushAndMDMInstances", Context.class);

			bIsXOneLiveLibraryPresent=true;
		}
		catch (ClassNotFoundException e) {

			Utils.DebugLog(TAG, "XOneLiveServices is not embedded on XOneAndroidFramework. Skipping initialization.");

			bIsXOneLiveLibraryPresent=false;
		}
		catch (Exception ex) {

			ex.printStackTrace();

			bIsXOneLiveLibraryPresent=false;
		}

		return bIsXOneLiveLibraryPresent;
	}

	public boolean isXOneLiveLibraryPresent() {

		return bIsXOneLiveLibraryPresent;
	}

	private void initXOneLivePushAndMDM() {

		if (isXOneLiveLibraryPresent()) {

			try {

				// A null receiver is passed, which Method.invoke accepts only for static methods;
				// any exception is printed and ignored.
				mInitPushAndMDMInstances.invoke(null, getContext());
			}
			catch (Exception ex) {

				ex.printStackTrace();
			}
		}
	}

	public void startXOneLiveLibrary() {

		if (isXOneLiveLibraryPresent()) {

			try {

				// Starts the probed class as an activity; FLAG_ACTIVITY_NEW_TASK is required
				// because the context is the application, not an activity.
				Intent launchXOneLiveIntent=new Intent(getContext(),cCheckServiceStatus);

				launchXOneLiveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				getContext().startActivity(launchXOneLiveIntent);
			}
			catch (Exception ex) {

				ex.printStackTrace();
			}
		}
	}

	//End of methods to interact with XOneLive.

	public static void closeAllActivities() {

		closeAllActivities(false);
	}

	// Only broadcasts the finish request with bExcludeEntryPoint as an extra; the receivers of
	// this action decide what closes.
	public static void closeAllActivities(boolean bExcludeEntryPoint) {

		final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION="com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";

		Intent mLaunchIntent=new Intent(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);

		mLaunchIntent.putExtra("bExcludeEntryPoint", bExcludeEntryPoint);

		getContext().sendBroadcast(mLaunchIntent);
	}

	// Resets defaults for a fresh runtime; _filesPath is rebuilt from the current _storePath, so
	// _storePath must be set before this call.
	private void addDefaultSettings() {

		_appVersion = "1.0";
		_filesPath = _storePath + "/files/";
		_menus = null;
		_notifyIDs = new Vector<String>();
		setHasInactivity(false);
		_timeInactivity = 3;
		_mainEntryHandler = null;
		_compatibilityMode = false;
		setLastEditView(null);
		setIsInBackground(false);
	}

	// Rebuilds the runtime with an empty app name. When storage is mounted, the execution and
	// store paths go under external storage; otherwise the execution path is empty. Defaults are
	// then applied. setAppName later recomputes the paths from a real name and needs the appData
	// created here.
	public void initAllApp() {

		_screenOrientation = null;
		_appIsLoad = false;

		_appname = "";
		setAppData(new XoneApplication(this, getApplicationContext(), this));
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			_executionPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/" + _appname;
			_storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/" + "app_" + _appname;
		} else
			_executionPath = "";

		addDefaultSettings();
	}

	// Schedules the inactivity check after the full _timeInactivity minutes.
	public void startTimer() {

		startTimer(_timeInactivity);
	}
	private String _appname;

	// Kills this process outright, so nothing after the call runs.
	private static void killProc() {

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	//Method for compare initialize hour
	//GregorianCalendar result necessary for initialize hour
	public static GregorianCalendar copyCalendar(GregorianCalendar source) {

		// Copies date, hour and minute into a new calendar in the default zone and zeroes seconds
		// and milliseconds; for example, 10:15:42.500 becomes 10:15:00.000 on the same day.
		GregorianCalendar newCalendar = new GregorianCalendar();
		newCalendar.set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY));
		newCalendar.set(Calendar.YEAR, source.get(Calendar.YEAR));
		newCalendar.set(Calendar.MONTH, source.get(Calendar.MONTH));
		newCalendar.set(Calendar.DATE, source.get(Calendar.DATE));
		newCalendar.set(Calendar.MINUTE, source.get(Calendar.MINUTE));
		newCalendar.set(Calendar.SECOND, 0);
		newCalendar.set(Calendar.MILLISECOND, 0);
		return newCalendar;
	}

	// One-shot check after nTime minutes. If _dateFrom plus _timeInactivity has passed, the app is
	// closed and the process killed; otherwise the check reschedules itself for the remaining
	// whole minutes. Example: with a timeout of 3 and the last touch at 10:02, a check at 10:03
	// sees a deadline of 10:05 and nMinute 1, so the next check runs in 2 minutes.
	@SuppressWarnings("deprecation")
	private void startTimer(int nTime) {

		if (_theTimer == null)
			_theTimer = new Timer(true);

		_theTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				int n, nMinute;
				Calendar dtTmp;

				dtTmp = new GregorianCalendar();
				// Runs on the timer thread and dereferences _dateFrom, which must be non-null when
				// the task fires.
				dtTmp.setTime(_dateFrom.getTime());
				dtTmp.add(Calendar.MINUTE, _timeInactivity);
				Calendar now = Calendar.getInstance();

				if (dtTmp.equals(now) || dtTmp.before(now)){
					closeApplication(true);
					return;
				} else {
					// The cast applies to the millisecond difference before the division, so
					// elapsed time is truncated to whole minutes.
					nMinute = (int) (now.getTimeInMillis() - _dateFrom.getTimeInMillis()) / 60000;
					n = _timeInactivity - nMinute;
					if (n <= 0) {
						if (_mainEntryHandler != null) {
						}
						closeApplication(true);
						return;
					} else
						startTimer(n);
				}
			}
		}, (nTime * 60 * 1000));
	}

	public synchronized void setInactivity(int n) {
		_timeInactivity = n;
	}

	public synchronized void setLastUserInteractionTime(Calendar cal) {
		_dateFrom = cal;
	}

	// Creates the maintenance thread lazily on first use and queues the XML action on it;
	// closeApplication disposes it.
	public void addMaintenanceTask(XmlNode ndAction) {
		if (_maintenance == null)
			_maintenance = new MaintenanceThread();
		_maintenance.addTask(ndAction);
	}

	/** Define el directorio raíz de la app
	 * @throws Exception 
	 * 
	 */
	public void setAppName(String value) throws Exception{

		try
		{
			// The internal path sits next to the files directory: with files dir
			// /data/data/p/files and name demo, it becomes /data/data/p/app_demo/.
			this._appname = value;
			_executionPath = getApplicationContext().getFilesDir().getParent() + "/app_" + _appname +"/";
			// With external storage mounted, the store and files paths live under xone/app_<name>
			// there and the files folder is created; otherwise both fall back under the internal
			// execution path and the SD card path is null.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
				_sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			_storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/" + "app_" + _appname;
			_filesPath = _storePath + "/files/";

			//Create default path for files
			File f=null;
			f = new File(_filesPath);
			if (!f.exists())
				f.mkdirs();
			}else
			{
				_storePath= this._executionPath;
				_filesPath= _executionPath + "/files/";
				_sdcardPath = null;
			}
			// Pushes the paths into appData(), which must already exist (for example from
			// initAllApp), otherwise this throws.
			this.appData().setAppPath(this._executionPath);

			appData().setApplicationName(value);
			appData().setFilesPath(this._filesPath);
			appData().setSDCardPath(this._sdcardPath);
		}
		catch(Exception ex){
			throw ex;
		}
	}
	public String getAppName() {
		return this._appname;
	}

	public String getExecutionPath() {
		return _executionPath;
	}

	// Every new runtime is told not to load layouts; null is accepted so closeApplication can drop
	// the runtime.
	private void setAppData(XoneApplication xoneApplication) {
		_appData = xoneApplication;
		if (_appData != null)
		_appData.setLoadLayouts(false);
	}

	public XoneApplication appData() {
		return _appData;
	}

	public void setDebugUnlockScreenAggressively(boolean bDebugUnlockScreenAggressively) {

		this.bDebugUnlockScreenAggressively=bDebugUnlockScreenAggressively;
	}

	public boolean getDebugUnlockScreenAggressively() {

		return bDebugUnlockScreenAggressively;
	}

	// Resolves a resource name. Empty gives the execution path, a leading / is absolute, ./ is
	// relative to the execution path, and anything else goes under getAbsoluteFilePath, which
	// throws when storage is unmounted. Example: with execution path /x/app_demo/, ./img/a.png
	// becomes /x/app_demo/img/a.png.
	public String getFormatResourcePath(String sResName) throws Exception {

		String s;

		if (TextUtils.isEmpty(sResName)) {

			s=_executionPath;
		} 
		else {
			StringBuilder bld;

			bld = new StringBuilder();
			if (sResName.startsWith("/")) {

				s=bld.append(sResName).toString();
			} 
			else  if (sResName.startsWith("./")) { 

				s=bld.append(_executionPath).append(sResName.substring(2)).toString();
			} 
			else {

				s=bld.append(getAbsoluteFilePath()).append(sResName).toString();
			}
		}

		return s;
	}

	// Builds <external storage>/xone/app_<name>/files/ with a trailing slash so names can be
	// appended directly; throws when storage is not mounted.
	public String getAbsoluteFilePath() throws Exception {
		StringBuilder bld;

		bld = new StringBuilder();
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			throw new Exception("Tarjeta no insertada o no disponible.");

		bld.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		bld.append("/xone/");
		bld.append("app_" + _appname);
		bld.append("/files/");
		return bld.toString();
	}

	// Resolves against the execution path and returns -1 for a missing file, which tells it apart
	// from an empty file of length 0.
	public long getFileLength(String FileName) {
		File f;

		f = new File(_executionPath + FileName);
		return f.exists() ? f.length() : -1;
	}

	public void setAppisLoad(Boolean value) {
		_appIsLoad = value;
	}

	public Boolean getAppisLoad() {
		return _appIsLoad;
	}

	public MenuParentItem getMenusItem(XoneDataObject user) {
		return getMenuFromMultipleItems(_menus, user);
	}

	// Attaches the user property filter to the menu and appends it; getMenuFromMultipleItems
	// checks menus in insertion order.
	public void setMenusItem(MenuParentItem value, ArrayList<Pair<String, String>> userProps) {
		if (_menus == null)
			_menus = new ArrayList<MenuParentItem>();
		value.setUserProps(userProps);
		_menus.add(value);
	}

	// With one menu, that menu is returned without checking the user; with several, the first
	// whose properties match the user wins and the first menu is the fallback; a null or empty
	// list gives null.
	private static MenuParentItem getMenuFromMultipleItems(ArrayList<MenuParentItem> menus, XoneDataObject user) {
		int i=0;
		int nSize;
		MenuParentItem ndMenu=null;

		if (menus != null) {
			nSize = menus.size();
			if (nSize != 0) {
				if (nSize == 1)
					ndMenu = menus.get(0);
				else 
				{
					for (i=0;i<menus.size();i++)
					{
						ndMenu=menus.get(i);
						if (evalNodeUser(ndMenu, user)) {
							return ndMenu;
						}
					}
					ndMenu=menus.get(0);
				}
			}
		}
		return ndMenu;
	}

	// Matches a menu's user properties against the user record. A property with a non-empty name
	// and value that differs from the user's raw field rejects the menu at once, and an empty
	// value matches anything. The menu passes only if at least one named property was seen.
	// Example: [(role, admin), (zone, "")] passes for a user whose role field is admin.
	private static boolean evalNodeUser(MenuParentItem ndUser, XoneDataObject user) {
		boolean bOk, bFind;
		String sName, sValue;
		ArrayList<Pair<String, String>> props;

		bOk=false;
		bFind=false;
		if (ndUser != null && user != null) {
			props=ndUser.getUserProps();
			if (props != null && props.size() != 0) {
				for (int i=0;i < props.size();i++) {
					Pair<String, String> ndProp=props.get(i);
					sName=ndProp.first;
					if (!TextUtils.isEmpty(sName)) {
						try {
							sValue=ndProp.second;
							if (!TextUtils.isEmpty(sValue)) {
								if (!TextUtils.equals(sValue, user.GetRawStringField(sName))) {
									return false;
								} else
									bFind=true;
							} else
								bFind=true;
						} catch(Exception ex) {
							// A failing field lookup is printed and neither matches nor rejects
							// the property.
							ex.printStackTrace();
						}
					}
				}
				bOk=bFind;
			}
		}
		return bOk;
	}

	// Loads a script file from the execution path after locale resolution. Crypto files are
	// decrypted fully into a byte array with the lazily generated pass and returned as a buffered
	// in-memory stream; plain files come back as a FileInputStream that the caller must close.
	public InputStream LoadFile(String FileName, boolean bIsCryptoFile) throws FileNotFoundException {

		InputStream stream = null;
		try {
			String sPath;

			sPath = XoneFileManager.getLocaleFileName(getApplicationContext(), _executionPath + XoneFileManager.getCryptoFormatFile(FileName, bIsCryptoFile), useTranslation());

			if (bIsCryptoFile)
			{

				if (m_masterPass == null){
					m_masterPass = new byte[17];
					SecureRandom mRandom = new SecureRandom();
					mRandom.nextBytes(m_masterPass);
				}

            FileInputStream fis=null;
			ByteArrayInputStream bais =null;

			try {
					fis= new FileInputStream(sPath);
					bais = new ByteArrayInputStream(XoneCryptoFiles.ProcessData(fis, m_masterPass));
					stream = new BufferedInputStream(bais);
			}catch (Exception ex){
				// Open or decryption failures are wrapped as RuntimeException, which the outer
				// catch then rethrows unchanged.
				throw new RuntimeException(ex);
			}finally{
					Utils.closeSafely(fis,bais);
			}

			}
			else
				stream = new FileInputStream(sPath);
		} catch (Throwable e) {
			// rethrow lets any Throwable, including the declared FileNotFoundException, escape
			// without being wrapped.
			throw rethrow(e);
		}

		return stream;
	}

	@Override
	public String getIncludeFilePath(Context context, String FileName)
	{
		String sPath;

		// Returns the localized path only when it names an existing regular file, otherwise null.
		sPath = XoneFileManager.getLocaleFileName(context, _executionPath + FileName, useTranslation());

		if (TextUtils.isEmpty(sPath)) {

			return null;
		}
		else {
			File fPath=new File(sPath);

			if (!fPath.exists() || !fPath.isFile()) {
				
				return null;
			}
			else {
				
				return sPath;
			}
		}
	}
	
	public InputStream LoadFileThrowsFileNotFoundException(String FileName) throws FileNotFoundException
	{
		return LoadFileThrowsFileNotFoundException(getApplicationContext(), FileName);
	}
	
	// A missing file propagates as FileNotFoundException; any other failure is printed and yields
	// null, so callers must handle both outcomes.
	public InputStream LoadFileThrowsFileNotFoundException(Context context, String FileName) throws FileNotFoundException {
		InputStream stream = null;
		try {
			String sPath;

			sPath = XoneFileManager.getLocaleFileName(context, _executionPath + FileName, useTranslation());
			stream = new FileInputStream(sPath);
		} catch (FileNotFoundException ex){
			throw ex;
		} catch (Exception ex) {
			ex.printStackTrace();
			stream = null; 
		}
		return stream;
	}
	// Opens the file for overwrite relative to the execution path; returns null when it cannot be
	// created, and the caller is responsible for closing the stream.
	public OutputStream SaveFile(String FileName) {
		OutputStream stream;

		try {
			stream = new FileOutputStream(_executionPath + FileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			stream = null; 
		}

		return stream;
	}

	public boolean useTranslation() {
		return _useTranslation;
	}

	public void setUseTranslation(boolean value) {
		_useTranslation = value;
	}

	// Maps script paths onto the execution path: ./a and a are appended, ../a loses only its
	// prefix and is appended as well, and /a is returned unchanged. Example: with /x/app_demo/,
	// ../img.png becomes /x/app_demo/img.png.
	public String getFormatPathFile(String s) {
		StringBuilder sPath;

		sPath=new StringBuilder(_executionPath);

		if (s == null)
			return null;

		if (s.startsWith("./"))
			sPath.append(s.substring(2));
		else if (s.startsWith("/"))
			return s;
		else if (s.startsWith("../"))
			sPath.append(s.substring(3));
		else
			sPath.append(s);

		return sPath.toString();
	}

	// Same mapping as getFormatPathFile but rooted at getAbsoluteFilePath, so it throws before the
	// null check when storage is unmounted.
	public String getFilesPath(String s) throws Exception {
		StringBuilder sPath;

		sPath = new StringBuilder(getAbsoluteFilePath());

		if (s == null)
			return null;

		if (s.startsWith("./"))
			sPath.append(s.substring(2));
		else if (s.startsWith("/"))
			return s;
		else if (s.startsWith("../"))
			sPath.append(s.substring(3));
		else
			sPath.append(s);

		return sPath.toString();
	}

	public static Boolean existFile(String s) {
		if (s == null) // no path given (a menu without imgbk): no file
			return false;
		File f = new File(s);
		return f.exists() && f.isFile();
	}

	/* Carga imagenes externas al apk */
	public Drawable loadExternalResFile(Context context, String path, int defaultRes, int width, int height){
		Drawable d;
		String pathLocale;
		// The existence check uses the localized path; with no file and defaultRes 0 the result is
		// null, otherwise it is the default resource at its own size.
		pathLocale = XoneFileManager.getLocaleFileName(context, getFormatPathFile(path), useTranslation());
		if (existFile(pathLocale))
		{ 
			d = new BitmapDrawable(context.getApplicationContext().getResources(),
					PicturesUtils.getPicture(new File(pathLocale), width, height, false));
		}
		else if (defaultRes == 0)
			return null;
		else
			d = context.getResources().getDrawable(defaultRes);

		return d;
	}

	public Drawable loadExternalResFile(Context context, String path, int defaultRes) {
		return loadExternalResFile(context, path, defaultRes, 0, 0);
	}

	// Resolution order: an http or https URL is fetched remotely, then a local file under the
	// execution path, then the default resource scaled to the requested size; defaultRes 0 gives
	// null.
	@Override
	public BitmapDrawable loadExternalFixedDrawableFile(Context context, String s,
			boolean useTheBitmapCache, int defaultRes, final int requestWidth,
			final int requestHeight) {
		BitmapDrawable drawable=null;

		if (!TextUtils.isEmpty(s)) {

			try {

				// Plain paths throw MalformedURLException here, which is swallowed so they fall
				// through to the file lookup; startsWith("http") covers both http and https.
				URL url = new URL(s);

				if (url.getProtocol().startsWith("http")) {

					return new BitmapDrawable(context.getResources(), PicturesUtils.getPicture(url, requestWidth, requestHeight));
				}
			}
			catch (MalformedURLException ex) {

			}

			// Existence is checked on the unlocalized path, while the bitmap is read from the
			// localized one.
			if (drawable == null && existFile(getFormatPathFile(s)))
				try {
					String pathLocale = XoneFileManager.getLocaleFileName(context, getFormatPathFile(s), useTranslation());
					Bitmap thisBitmap;

					// useTheBitmapCache chooses between the cached and uncached PicturesUtils
					// loaders.
					if (useTheBitmapCache) {

						thisBitmap=PicturesUtils.getPicture(new File(pathLocale), requestWidth, requestHeight, false);
					}
					else {

						thisBitmap=PicturesUtils.getPictureNoCache(new File(pathLocale), requestWidth, requestHeight, false);
					}

					return new BitmapDrawable(context.getResources(), thisBitmap);
				}
				catch (Exception ex) {

					ex.printStackTrace();
					//Do nothing. The image will be default.
				}
		}

		if (defaultRes == 0)
			drawable = null;
		else {

			int nDefaultResHeight, nDefaultResWidth;
			// The default resource must be a BitmapDrawable, or this cast throws.
			BitmapDrawable dr = (BitmapDrawable) context.getResources().getDrawable(defaultRes);
			Bitmap currentBitmap;

			nDefaultResWidth=dr.getBitmap().getWidth();
			nDefaultResHeight=dr.getBitmap().getHeight();

			// When only one dimension is requested, the default is scaled to it with its aspect
			// ratio kept; when both are zero or both are set, the resource keeps its own size.
			// Example: a 200x100 resource with height 50 becomes 100x50.
			if (requestWidth == 0 && requestHeight > 0) {

				nDefaultResWidth=(requestHeight * nDefaultResWidth) / nDefaultResHeight;
				nDefaultResHeight=requestHeight;
			}
			else if (requestWidth > 0 && requestHeight == 0) {

				nDefaultResHeight=(requestWidth * nDefaultResHeight) / nDefaultResWidth;
				nDefaultResWidth=requestWidth;
			}

			currentBitmap=Bitmap.createScaledBitmap(dr.getBitmap(), nDefaultResWidth, nDefaultResHeight, false);

			drawable = new BitmapDrawable(context.getResources(), currentBitmap);
		}

		return drawable;
	}

	// Follows the same order as the BitmapDrawable variant, except that a local .9.png file
	// becomes a nine-patch drawable decoded at full size, ignoring the requested dimensions.
	@Override
	public Drawable loadExternalFixedDrawableFile(Context context, String s,
			int defaultRes, final int requestWidth,
			final int requestHeight) {

		Drawable drawable=null;

		if (!TextUtils.isEmpty(s)) {

			try {

				URL url = new URL(s);

				if (url.getProtocol().startsWith("http")) {

					return new BitmapDrawable(context.getResources(), PicturesUtils.getPicture(url, requestWidth, requestHeight));
				}
			}
			catch (MalformedURLException ex) {

			}

			if (drawable == null && existFile(getFormatPathFile(s)))
				try {
					String pathLocale = XoneFileManager.getLocaleFileName(context, getFormatPathFile(s), useTranslation());

				if (pathLocale.endsWith(".9.png")) {

					Bitmap mBitmap=BitmapFactory.decodeFile(pathLocale);

					return NinePatchBitmapFactory.createNinePatchDrawable(getResources(), mBitmap);
				} else {

					Bitmap mBitmap=PicturesUtils.getPicture(new File(pathLocale), requestWidth, requestHeight, false);

					return new BitmapDrawable(context.getResources(), mBitmap);
				}
				}
				catch (Exception ex) {

					ex.printStackTrace();
					//Do nothing. The image will be default.
				}
		}

		if (defaultRes == 0)
			drawable = null;
		else {

			int nDefaultResHeight, nDefaultResWidth;
			BitmapDrawable dr = (BitmapDrawable) context.getResources().getDrawable(defaultRes);

			nDefaultResWidth=dr.getBitmap().getWidth();
			nDefaultResHeight=dr.getBitmap().getHeight();

			// Example: a 120x60 resource with requestWidth 30 gives a height of 30*60/120 = 15.
			if (requestWidth == 0 && requestHeight > 0) {

				nDefaultResWidth=(requestHeight * nDefaultResWidth) / nDefaultResHeight;
				nDefaultResHeight=requestHeight;
			}
			else if (requestWidth > 0 && requestHeight == 0) {

				nDefaultResHeight=(requestWidth * nDefaultResHeight) / nDefaultResWidth;
				nDefaultResWidth=requestWidth;
			}

			drawable = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(dr.getBitmap(), nDefaultResWidth, nDefaultResHeight, false));
		}

		return drawable;
	}

	// Stores the object under the caller's key and returns the count before insertion, not the
	// key. A null value is not stored, and an existing key is replaced without changing the count.
	public int pushObject(IXoneObject value, Integer key) {
		int nLastIndex;

		if (_editObjects == null)
			_editObjects = new SparseArray<IXoneObject>();
		nLastIndex = _editObjects.size();
		if (value != null)
			_editObjects.put(key, value);
		return nLastIndex;
	}

	public void setCurrentActivity(Activity activity) {
		_currentActivity = activity;
	}

	public Activity getCurrentActivity() {
		return _currentActivity;
	}

	// A null activity removes the key, activities that do not implement IXoneActivity are ignored,
	// and matching ones are held weakly.
	public void addActivityToStack(Activity activity, Integer key) {
		if (_editActivitiesStack == null)
			_editActivitiesStack = new SparseArray<WeakReference<IXoneActivity>>();
		if (activity == null)
			_editActivitiesStack.remove(key);
		if (activity instanceof IXoneActivity)
			_editActivitiesStack.put(key, new WeakReference<IXoneActivity>((IXoneActivity) activity));
	}

	public void removeActivityFromStack(Integer key) {
		if (_editActivitiesStack != null && _editActivitiesStack.indexOfKey(key) >= 0)
			_editActivitiesStack.remove(key);
	}

	// Scans in key order and returns the first live activity whose current object equals
	// xoneObject; cleared references are skipped, and xoneObject must not be null.
	public static IXoneActivity getActivityFromObject(IXoneObject xoneObject) {
		if (_editActivitiesStack == null)
			return null;

		int n = _editActivitiesStack.size();
		for (int i=0;i < n;i++) {
			IXoneActivity activity = _editActivitiesStack.get(_editActivitiesStack.keyAt(i)).get();
			if (activity != null && xoneObject.equals(activity.getCurrentXoneObject()))
				return activity;
		}
		return null;
	}

	public void dropEditObject(Integer key) {
		if (_editObjects != null)
			_editObjects.remove(key);
	}

	// The stored object is cast to XoneDataObject, so only data objects should be pushed under
	// keys read here; a null key throws on unboxing.
	public XoneDataObject getEditObject(Integer key) {
		if (_editObjects == null)
			return null;
		return (XoneDataObject) _editObjects.get(key.intValue());
	}

	public boolean getDebugSocket() {
		return bDebugSocket;
	}

	public void setDebugSocket(boolean bDebugSocket) {
		this.bDebugSocket = bDebugSocket;
	}

	// Concatenates without adding a separator; the execution path built by setAppName already ends
	// with /.
	@Override
	public String getAbsolutePath(String FileName) {
		StringBuilder builder;

		builder=new StringBuilder(_executionPath);
		builder.append(FileName);

		return builder.toString();
	}

	public void setNotifyIDs(Vector<String> _notifyIDs) {
		this._notifyIDs = _notifyIDs;
	}

	public Vector<String> getNotifyIDs() {
		return _notifyIDs;
	}

	public static Random getRandomNumberGenerator() {
		return mRandomNumberGenerator;
	}

	public void setHasInactivity(Boolean _hasInactivity) {
		this._hasInactivity = _hasInactivity;
	}

	public Boolean getHasInactivity() {
		return _hasInactivity;
	}

	// Relaunches mainEntry as the launcher activity in a new task, resetting the task if needed,
	// with the app name as an extra; does nothing when appData is null.
	public void MoveTofromMainEntry() {
		Intent shortcutIntent;

		try {
			Utils.DebugLog(TAG, "+++ xoneApp: moveTofromMainEntry");
			if (this.appData() == null)
				Utils.DebugLog(TAG,"+++ xoneApp: appData is null");
			else{
			shortcutIntent = new Intent();
			shortcutIntent.setClass(getApplicationContext(),mainEntry.class);
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			shortcutIntent.putExtra("appname", this._appname);
			startActivity(shortcutIntent);
			}

		} catch (Exception ex){
			ex.printStackTrace();
			Utils.DebugLog(TAG,"+++ Error en MoveTofromMainEntry");
		}
	}

	// Launches the last message box intent again through mainEntry; on failure, the UI's
	// showing-message flag is reset to false.
	public void MoveTofromMessagebox() {
		try {
			Utils.DebugLog(TAG, "+++ xoneApp: MoveTofromMessagebox");
			if (this._msgIntent!=null)
				_mainEntry.startActivity(_msgIntent);
		} catch (Exception ex){
			ex.printStackTrace();
			setIsUserInterfaceShowingMessage(false);
			Utils.DebugLog(TAG,"+++ Error en MoveTofromMessagebox: ");
		}
	}	

	// Opens EditView for a data object, bringing the app to the front first when it is in the
	// background. Objects inside a parent collection are registered under a random key and passed
	// as parentID, the same key getEditObject reads.
	public void editCustomObject(XoneDataObject obj)
	{

		if (obj == null) return;
		try {
			if (_isInBackground)
			{ 
				MoveTofromMainEntry();
			}
			Intent intent = new Intent(this, EditView.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("collname", obj.getOwnerCollection().getName());
			intent.putExtra("saveandquit", true);
			intent.putExtra("index", Integer.valueOf(obj.getOwnerCollection().ObjectIndex(obj)));
			if (obj.getOwnerCollection().getOwnerObject()!= null){ 
				intent.putExtra("pushobject", true);

				// A random key that repeats replaces the earlier object stored under it in
				// _editObjects.
				Integer objectId = getRandomNumberGenerator().nextInt();
				intent.putExtra("parentID", objectId);
				pushObject(obj, objectId);
			}
			_mainEntry.startActivity(intent);

		} catch (Exception ex) {
			ex.printStackTrace();
			Utils.DebugLog(TAG, "+++ Error en editCustomObject");
		}
	}

	private static void hideButtons(Button... buttonsArray) {
		for (Button button : buttonsArray)
			if (button != null)
				button.setVisibility(View.GONE);
	}

	//This method shows a messagebox to user from interface class or layout library
	public void ShowMessageBox(int options, String title, String message, String sSound, String sVibrate, int repeat) {

		//This validation it's for execute from editview or eventfileexecuter
		if (_lastEditView != null && !_exitApp) {
			// With an edit view registered and no exit pending, the box is requested through that
			// view's handler as SHOW_MESSAGEBOX with its parameters in a Bundle; otherwise
			// XoneMessageBox is started from mainEntry and its intent kept in _msgIntent.
			Message msg=_lastEditView.getHandler().obtainMessage(Utils.SHOW_MESSAGEBOX);
			msg.what = Utils.SHOW_MESSAGEBOX;
			Bundle data = new Bundle();
			data.putInt("options", options);
			data.putString("title", title);
			data.putString("message", message);
			data.putString("sound", sSound);
			data.putString("vibrate", sVibrate);
			data.putInt("repeat", repeat);
			msg.setData(data);
			_lastEditView.getHandler().sendMessage(msg);
		} 
		//Otherwise it's execute on mainentry activity
		else {
			Utils.DebugLog(TAG, "+++ ShowMessageBox enter");
			if (_mainEntry == null)
				Utils.DebugLog(TAG, "+++ mainEntry Handler is null");
			else {
				_msgIntent = new Intent(_mainEntry, XoneMessageBox.class);
				_msgIntent.setAction(Intent.ACTION_MAIN);
				// If a message box activity is already in the task, CLEAR_TOP closes the
				// activities above it instead of stacking another.
				_msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				_msgIntent.putExtra("options", options);
				_msgIntent.putExtra("title", title);
				_msgIntent.putExtra("message", message);
				_msgIntent.putExtra("sound", sSound);
				_msgIntent.putExtra("vibrate", sVibrate);
				_msgIntent.putExtra("repeat", repeat);
				_mainEntry.startActivity(_msgIntent);
				Utils.DebugLog(TAG, "+++ ShowMessageBox out");
			}
		}
	}

	// Tears the runtime down in order: GPS stopped, references and flags reset, timer and
	// maintenance stopped, edit objects' variables cleared, stacks, ids and menus emptied, runtime
	// terminated (with debugging stopped in debuggable builds), loader task disposed, then caches
	// dropped. When WithKill is true, the process is killed.
	public void closeApplication(Boolean WithKill){
		int i,key;
		IXoneObject mEditObject;

		StopGPS();

		_currentActivity = null;
		_mainEntry = null;
		_isInBackground = false;
		loadAppFinish=false;
		loginFinish=false;

		// Cancelling from inside a TimerTask, as the inactivity check does, is allowed and ends
		// the timer after the current task.
		if (_theTimer != null)
			_theTimer.cancel();
		if (_maintenance != null)
			_maintenance.dispose();
		if(_editObjects != null) {
			for (i=0;i < _editObjects.size();i++) {
				key=_editObjects.keyAt(i);
				mEditObject=_editObjects.get(key);
				// Only XoneDataObject entries have their variables cleared; all entries are
				// dropped afterwards.
				if (mEditObject instanceof XoneDataObject)
					((XoneDataObject)mEditObject).ClearAllVariables();
			}
			_editObjects.clear();
			_editObjects=null;
		}
		if(_editActivitiesStack != null)
			_editActivitiesStack.clear();
		if(_notifyIDs != null)
			_notifyIDs.clear();
		if (_menus != null) {
			for (MenuParentItem mCurrentMenuParentItem : _menus) {
				
				mCurrentMenuParentItem.dispose();
			}
			_menus.clear();
			_menus=null;
		}

		try
		{
			if (appData() != null)
				appData().TerminateApp();
			if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			{
				Utils.DebugLog(TAG, " +++ XoneUI: Deteniendo depuraciï¿½n.");
				if (appData() != null){
					appData().StopDebugging();
				}
			}
			// Pauses 500 ms after terminating the runtime; an interruption lands in the same
			// catch, and teardown continues.
			Thread.sleep(500); 
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		Thread.yield();
		if (getLoadAppAsyncTask() != null)
		{
			getLoadAppAsyncTask().dispose();
			setLoadAppAsyncTask(null);
		}
		// From here, appData() returns null until initAllApp or the constructor creates a new
		// runtime.
		setAppData(null);
		_appIsLoad = false;
		_theTimer=null;
		_maintenance=null;
		_notifyIDs=null;
		// mCodeScanner and mHttpRuntimeObject are not reset here and carry over into later use
		// within this process.
		mSystemSettings=null;
		mDeviceInfo=null;
		mPushMessage=null;
		if (WithKill)
			killProc();
	}

	public void setCompanyColor(String companyColor) {
		this.companyColor = companyColor;
	}

	// Parses the first comma-separated entry; for example, "#FFB22C1B,#FFFFFFFF" gives 0xFFB22C1B.
	// On failure it returns -1, the same int as opaque white #FFFFFFFF.
	public int getCompanyColor() {
		int i=-1;
		String[] sp;
		try
		{
			sp =companyColor.split(",");
			if (sp.length!=0)
				i = Color.parseColor(sp[0]);
		}   
		catch(Exception e) {
			i=-1;
		}
		return i;
	}

	public String getStringCompanyColor(){
		return companyColor;
	}

	public void setCompanyExtraColor(String companyExtraColor) {
		this.companyExtraColor = companyExtraColor;
	}

	public String getCompanyExtraColor(){
		return this.companyExtraColor;
	}

	public void setDefaultbkcolor(String defaultbkcolor) {
		this.defaultbkcolor = defaultbkcolor;
	}

	// Falls back to -1, the value of opaque white, when the string does not parse.
	public int getDefaultbkcolor() {
		int i=-1;
		try
		{
			i = Color.parseColor(defaultbkcolor);
		}   
		catch(Exception e) {
			i=-1;
		}
		return i;
	}
	public String getStringDefaultbkcolor(){
		return defaultbkcolor;
	}

	public void setDefaultforecolor(String defaultforecolor) {
		this.defaultforecolor = defaultforecolor;
	}

	// Falls back to opaque black when the string does not parse.
	public int getDefaultforecolor() {
		int i=Color.BLACK;
		try
		{
			i = Color.parseColor(defaultforecolor);
			
		}   
		catch(Exception e) {
			i=Color.BLACK;
		
		}
		return i;
	}

	public void setMainEntryHandler(Handler _mainEntryHandler) {
		this._mainEntryHandler = _mainEntryHandler;
	}

	public Handler getMainEntryHandler() {
		return this._mainEntryHandler;
	}

	// Dispatches on sGpsServiceVersion compared case-insensitively; an unknown value logs and
	// returns false.
	public Boolean StartGPS(String nodeName, long interval, int flag){
		Boolean b;

		if (getGpsServiceVersion().compareToIgnoreCase("v2") == 0)
			b=StartGPSV2(nodeName, interval, flag);
		else if (getGpsServiceVersion().compareToIgnoreCase("v1") == 0)
			b=StartGPSV1();
		else {
			Utils.DebugLog(TAG, "StopGPS(): Error StartGPS");

			b=false;
		}

		return b;
	}

	// closeApplication calls this first, so the service matching the current version setting is
	// the one stopped.
	public Boolean StopGPS(){
		Boolean b;

		if (getGpsServiceVersion().compareToIgnoreCase("v2") == 0)
			b=StopGPSV2();
		else if (getGpsServiceVersion().compareToIgnoreCase("v1") == 0)
			b=StopGPSV1();
		else {
			Utils.DebugLog(TAG, "StopGPS(): Error StopGPS");

			b=false;
		}

		return b;
	}

	// Applies defaults: an empty node name becomes "", interval -1 becomes 60000 ms and flag -1
	// becomes 0; then XoneGPSServiceV2 is started with them as extras. Returns true whenever
	// startService did not throw, even if no service was found.
	private Boolean StartGPSV2(String nodeName, long interval, int flag){
		Boolean b;
		try{
			String s;
			long l;
			int i;
			Intent service;

			if (TextUtils.isEmpty(nodeName))
				s = "";
			else
				s = nodeName;

			if (interval == -1)
				l=60000; // 1 min
			else
				l=interval;

			if (flag == -1)
				i=0;
			else
				i=flag;

			service=new Intent();
			service.setClass(getApplicationContext(),  XoneGPSServiceV2.class);
			service.putExtra("callbackNodename", s);
			service.putExtra("GPSInterval", l);
			service.putExtra("GPSFlag", i);

			ComponentName theService=startService(service);

			if (theService != null) {

				Utils.DebugLog(TAG, "GPS activado correctamente");
			}
			else {

				Utils.DebugLog(TAG, "Error activando servicio de GPS");
			}

			b=true;

		}
		catch(Exception ex){
			ex.printStackTrace();
			Utils.DebugLog(TAG, "Error StartGPS");
			b=false;
		}

		return b;
	}

	private Boolean StopGPSV2(){
		Boolean b;
		try {

			Intent service;

			service=new Intent();
			service.setClass(getApplicationContext(), XoneGPSServiceV2.class);
			b=stopService(service);

		} catch(Exception ex){
			ex.printStackTrace();
			Utils.DebugLog(TAG, "Error StopGPSV2");
			b=false;
		}

		return b;
	}

	// Starts XoneGPSService when it is not running; when it is already running, a
	// CGSGPSDownloadThread to localhost port 4242 is started instead.
	private Boolean StartGPSV1(){
		Boolean b;
		try {
			if ( !isServiceRunning(XoneGPSService.class) ) {
				Intent service = new Intent();
				service.setClass(getApplicationContext(), XoneGPSService.class);
				startService(service);
			} else {
				CGSGPSDownloadThread theconn = new CGSGPSDownloadThread("localhost", 4242, null);
				theconn.start();
			}
			b=true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Utils.DebugLog(TAG, "Error StartGPSV1");
			b=false;
		}
		return b;
	}

	// Returns true even when the service was not running.
	private Boolean StopGPSV1(){
		Boolean b;
		try {
			if ( isServiceRunning(XoneGPSService.class) ){
				Intent service=new Intent();
				service.setClass(getApplicationContext(), XoneGPSService.class);
				stopService(service);
			}
			b=true;
		}
		catch(Exception e) {
			e.printStackTrace();
			Utils.DebugLog(TAG, "Error StopGPSV1");
			b=false;
		}
		return b;
	}

	// Looks for a running service whose package and class both match this app and the given class.
	public boolean isServiceRunning(Class<?> clsService) {
		String sClassName=clsService.getName();
		ActivityManager am = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE) );
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; i < services.size(); i++) {
			if (getPackageName().equals(services.get(i).service.getPackageName()) && sClassName.equals(services.get(i).service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	// Posts START_BARCODE_SCANNER with type, codes and target to the last edit view's handler;
	// without an edit view nothing is sent, yet the result is still true.
	public Boolean StartScanner(String tipo,String[] codes, String sTarget){
		Boolean b;
		Message msg;
		try {
			if (_lastEditView != null)
			{
				msg = _lastEditView.getHandler().obtainMessage();
				msg.what = Utils.START_BARCODE_SCANNER;
				Bundle bd = new Bundle();
				bd.putString("barcode_type", tipo);
				bd.putStringArray("barcode_tcodes", codes);
				bd.putString("barcode_target", sTarget);
				msg.setData(bd);
				_lastEditView.getHandler().sendMessage(msg);
			}
			b=true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			b=false;
		}
		return b;
	}

	public void setIsInBackground(Boolean _isInBackground) {
		this._isInBackground = _isInBackground;
	}

	public Boolean getIsInBackground() {
		return _isInBackground;
	}

	// Three outcomes: false without a runtime, null when the runtime has no user interface,
	// otherwise the XoneGlobalUI executing flag (false for any other UI type); unboxing the null
	// result throws.
	public Boolean getIsUserInterfaceShowingMessage() {

		if (appData() == null) {

			return false;
		}
		else if (appData().getUserInterface() == null) {

			return null;
		}
		else if (appData().getUserInterface() instanceof XoneGlobalUI) {

			return ((XoneGlobalUI)appData().getUserInterface()).getIsExecuting();
		}
		else {

			return false;
		}
	}

	// Only XoneGlobalUI interfaces carry the flag; for any other interface, or with no runtime,
	// the call has no effect.
	public void setIsUserInterfaceShowingMessage(Boolean value) {

		if (appData() != null && appData().getUserInterface() != null) {

			if (appData().getUserInterface() instanceof XoneGlobalUI) {

				((XoneGlobalUI)appData().getUserInterface()).setIsExecuting(value);
			}
		}
	}

	//Metodo para guardar el intent para la visor del mensaje
	public void setMsgIntent(Intent _msgIntent) {
		this._msgIntent = _msgIntent;
	}

	public Intent getMsgIntent() {
		return _msgIntent;
	}

	public mainEntry getMainEntry() {
		return _mainEntry;
	}

	public void setMainEntry(mainEntry _mainEntry) {
		this._mainEntry = _mainEntry;
	}

	public void setCompatibilityMode(boolean bCompatibilityMode) {
		_compatibilityMode = bCompatibilityMode;
	}

	public void setEmsCompatibilityMode(boolean bEmsCompatibilityMode) {
		this.bEmsCompatibilityMode = bEmsCompatibilityMode;
	}

	public void setScaleFontsize(boolean bScaleFontsize) {
		this.bScaleFontsize = bScaleFontsize;
	}	

	public boolean isEmsCompatibilityMode() {
		return bEmsCompatibilityMode;
	}

	public boolean isScaleFontsize() {
		return bScaleFontsize;
	}

	public boolean getCompatibilityMode() {
		return _compatibilityMode;
	}

	public void setEntryPointCollection(String _entryPointCollection) {
		this._entryPointCollection = _entryPointCollection;
	}

	public String getEntryPointCollection() {
		return _entryPointCollection;
	}

	public void setDeletecacheonexit(boolean _deletecacheonexit) {
		this._deletecacheonexit = _deletecacheonexit;
	}

	public boolean isDeletecacheonexit() {
		return _deletecacheonexit;
	}

	public void setLastEditView(IXoneActivity lastEditView) {
		_lastEditView = lastEditView;
	}

	// Unchecked cast to the caller's chosen type, so a mismatch surfaces as ClassCastException at
	// the call site.
	@SuppressWarnings("unchecked")
	public <T extends FragmentActivity> T getLastEditView() {

		return (T)_lastEditView;
	}

	public void setMessageBoxCreated(boolean _messageBoxCreated) {
		this._messageBoxCreated = _messageBoxCreated;
	}

	public boolean isMessageBoxCreated() {
		return _messageBoxCreated;
	}

	// Maps a script class id, matched case-insensitively, to a runtime object. Named plugins load
	// from their packages and throw PluginNotInstalledException when they fail; built-ins are
	// constructed directly; other ids go to the generic fallback below.
	public IRuntimeObject CreateObject(String classid) {

		IRuntimeObject runtimeObject;

		if (classid.compareToIgnoreCase("XOnePrinter") == 0){
			runtimeObject = loadPlugin("com.pelvera.android.printer", "com.pelvera.android.printer.XOnePrinter");

			if (runtimeObject == null)
				throw new PluginNotInstalledException(getString(R.string.printermodulenotinstalled));
		}
		else if (classid.compareToIgnoreCase("XOnePDF") == 0){

			runtimeObject = loadPlugin("com.pelvera.android.pdf", "com.pelvera.android.pdf.XOnePDF");

			if (runtimeObject == null)
				throw new PluginNotInstalledException(getString(R.string.pdfmodulenotinstalled));
		}
		else if (classid.compareToIgnoreCase("BarcodeGenerator") == 0){

			runtimeObject = loadPlugin("com.pelvera.android.plugin.barcode", "com.pelvera.android.barcodeplugin.BarcodeGeneratorPlugin");

			if (runtimeObject == null)
				throw new PluginNotInstalledException(getString(R.string.barcodegeneratormodulenotinstalled));
		}
		else if (classid.compareToIgnoreCase("QRGenerator") == 0){

			runtimeObject = loadPlugin("com.pelvera.android.plugin.barcode", "com.pelvera.android.barcodeplugin.QRGenerator");

			if (runtimeObject == null)
				throw new PluginNotInstalledException(getString(R.string.qrgeneratormodulenotinstalled));
		}
		else if (classid.compareToIgnoreCase("XOneSumUp") == 0){

			runtimeObject = loadPlugin("com.pelvera.android.sumup", "com.pelvera.android.sumup.XOneSumUp");

			if (runtimeObject == null)
				throw new PluginNotInstalledException(getString(R.string.sumupmodulenotinstalled));
		}
		else if (classid.compareToIgnoreCase("XOneVoIP") == 0){

			// This branch decides on whether the package is installed rather than on the load
			// result.
			runtimeObject = loadPlugin("com.pelvera.android.voip", "com.pelvera.android.voip.XOneVoIP");

			if (!Utils.isInstalled(getApplicationContext(), "com.pelvera.android.voip")) {

				throw new PluginNotInstalledException(getString(R.string.voipmodulenotinstalled));
			}


		}
		else if (classid.compareToIgnoreCase("XOneTwitter") == 0){

			runtimeObject = loadPlugin("com.pelvera.android.twitter", "com.pelvera.db.twitter.TwitterRuntimeObject");

			if (runtimeObject == null)
				throw new PluginNotInstalledException(getString(R.string.twittermodulenotinstalled));
		}
		else if (classid.compareToIgnoreCase("XOneSigner") == 0){

			runtimeObject = loadPlugin("com.pelvera.android.signer", "com.pelvera.android.signer.SignerHelper");

			if (runtimeObject == null)
				throw new PluginNotInstalledException(getString(R.string.signermodulenotinstalled));
		}
		else if (classid.compareToIgnoreCase("MobbSign") == 0){

			runtimeObject = loadPlugin("com.pelvera.mobbsign", "com.pelvera.mobbsign.XoneMobbSign");
			if (runtimeObject == null)
				throw new PluginNotInstalledException(getString(R.string.mobbsignmodulenotinstalled));

		}
		// Llamada al nuevo objeto de la clase nfc.
		else if (classid.compareToIgnoreCase("XOneNFC") == 0)
			runtimeObject = new XoneNFCRuntime(this, appData());
		else if (classid.compareToIgnoreCase("FileManager") == 0)
			runtimeObject = new XOneFileManager(this, appData());
		else if (classid.compareToIgnoreCase("PinpadPayment") == 0)
			runtimeObject = new PinpadPayment(this, appData());
		else if (classid.compareToIgnoreCase("DebugTools") == 0)
			runtimeObject = new XOneDebugTools(this, appData());
		else if (classid.compareToIgnoreCase("GPSTools") == 0)
			runtimeObject = new GPSTools(this, appData());
		else if (classid.compareToIgnoreCase(ImageDrawing.class.getSimpleName()) == 0)
			runtimeObject = new ImageDrawing(this, appData());
		else if (classid.compareToIgnoreCase(BluetoothSerialPort.class.getSimpleName()) == 0)
			runtimeObject = new BluetoothSerialPort(this, appData());
		else if (classid.compareToIgnoreCase(AndroidIntent.class.getSimpleName()) == 0)
			runtimeObject = new AndroidIntent(this, appData());
		else if (classid.compareToIgnoreCase(AmazonAppStore.class.getSimpleName()) == 0)
			runtimeObject = new AmazonAppStore(this, appData());
		else if (classid.compareToIgnoreCase(NativeObjectWrapper.class.getSimpleName()) == 0)
			runtimeObject = new NativeObjectWrapper(this, appData());
		else if (classid.compareToIgnoreCase("scripting.filesystemobject") == 0
		|| classid.compareToIgnoreCase("filesystemobject") == 0
		|| classid.compareToIgnoreCase("FileCtl.FileSystem") == 0)
			runtimeObject = new XoneFileSystemObject(getApplicationContext(),
				appData());
		else if (classid.compareToIgnoreCase("xonereplicaconsole") == 0)
			runtimeObject = new XoneReplicaConsole(this, appData());
		else if (classid.compareToIgnoreCase("FileCtl.File") == 0
		|| classid.compareToIgnoreCase("fileobject") == 0)
			runtimeObject = new XoneFileObject(getApplicationContext(),
				appData());
		else if (classid.compareToIgnoreCase("XOneValidator") == 0)
			runtimeObject = new XOneValidator(appData());
		else {
			// A "package,class" id has its spaces removed and is split on commas. Exactly two
			// parts load that class from an installed package; other part counts and plain ids
			// become a XoneCreateObject. Example: "my.pkg, my.pkg.Tool" becomes
			// "my.pkg,my.pkg.Tool", while "a,b,c" falls back.
			if (classid.contains(",")) {
				classid=classid.replaceAll(" ", "");

				String[] sPackageAndClass;
				sPackageAndClass=classid.split(",");
				if (sPackageAndClass.length == 2) {
					if (Utils.isInstalled(getApplicationContext(), sPackageAndClass[0])) {

						// loadPlugin can still return null here, for example when the loader
						// reports that it is not loaded.
						runtimeObject = loadPlugin(sPackageAndClass[0], sPackageAndClass[1]);
					}
					else {

						throw new PluginNotInstalledException(String.format(getString(R.string.pluginisnotinstalled), sPackageAndClass[0]));
					}
				}
				else {

					runtimeObject = new XoneCreateObject(getApplicationContext(), appData(), classid, new Object[0]);
				}
			}
			else {

				runtimeObject = new XoneCreateObject(getApplicationContext(), appData(), classid, new Object[0]);
			}
		}

		return runtimeObject;
	}

	// Builds a generic object from the argument array; a null or empty array yields null.
	@Override
	public IRuntimeObject CreateObjectEx(Object[] params) {
		IRuntimeObject runtimeObject;

		if (params == null || params.length < 1)
		{
			return null;
		}
		else
		{
			runtimeObject = new XoneCreateObject(getApplicationContext(), appData(), params);
		}

		return runtimeObject;
	}

	// Resolves reserved names case-insensitively. payment and replica create a new object on each
	// call, and signer and NFC go through CreateObject. SystemSettings, DeviceInfo, PushMessage,
	// CodeScanner and $http are cached per app, and unknown or empty names return null.
	@Override
	public IRuntimeObject GetReservedObject(String sObjectName) {

		IRuntimeObject object=null;

		if (!TextUtils.isEmpty(sObjectName)) {

			if (sObjectName.compareToIgnoreCase("payment") == 0)
				object=new XonePayment(this, appData());
			else if (sObjectName.compareToIgnoreCase("xonesigner") == 0)
				object=CreateObject("XoneSigner");
			else if (sObjectName.compareToIgnoreCase("xonenfc") == 0)
				object=CreateObject("XoneNFC");
			else if (sObjectName.compareToIgnoreCase("replica") == 0)
				object=new XoneReplicaConsole(this, appData());
			else if (sObjectName.compareToIgnoreCase(SystemSettings.class.getSimpleName()) == 0) {

				if (mSystemSettings == null)
					mSystemSettings=new SystemSettings(this, null);

				object=mSystemSettings;
			}
			else if (sObjectName.compareToIgnoreCase(DeviceInfo.class.getSimpleName()) == 0) {

				if (mDeviceInfo == null)
					mDeviceInfo=new DeviceInfo(this, null);

				object=mDeviceInfo;
			}
			else if (sObjectName.compareToIgnoreCase(PushMessage.class.getSimpleName()) == 0) {

				if (mPushMessage == null)
					mPushMessage=new PushMessage(this, appData());

				object=mPushMessage;
			}
			else if (sObjectName.compareToIgnoreCase("CodeScanner") == 0) {

				// If the plugin fails to load, the cache stays null, so the next request tries
				// again.
				if (mCodeScanner == null)
					mCodeScanner=loadPlugin("com.pelvera.android.plugin.barcode", "com.pelvera.android.barcodeplugin.CodeScanner");

				object=mCodeScanner;
			}
			else if (sObjectName.compareToIgnoreCase("$http") == 0) {

				if (mHttpRuntimeObject == null)
					mHttpRuntimeObject=new HttpRuntimeObject(this, appData());

				object=mHttpRuntimeObject;
			}
		}

		return object;
	}

	// Instantiates the named class through its public no-argument constructor and returns null
	// when checkIfClassExist gives null; any failure, such as a missing constructor or a class of
	// the wrong interface, is printed and also gives null.
	public static IReflectedActivity searchActivityClassInPackage(String className) {

		try {
			Class<?> cls=WrapReflection.checkIfClassExist(className);
			if (cls != null) {

				Constructor<?> cons = cls.getConstructor();
				if (cons == null) return null;
				return (IReflectedActivity)cons.newInstance();
			}

		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return null;
	}

	public static IReflectedService searchServiceClassInPackage(String className) {

		try {
			Class<?> cls=WrapReflection.checkIfClassExist(className);
			if (cls != null) {

				Constructor<?> cons = cls.getConstructor();
				if (cons == null) return null;
				return (IReflectedService)cons.newInstance();
			}

		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return null;
	}

	public static IReflectedIntentService searchIntentServiceClassInPackage(String className) {

		try {
			Class<?> cls=WrapReflection.checkIfClassExist(className);
			if (cls != null) {

				Constructor<?> cons = cls.getConstructor();
				if (cons == null) return null;
				return (IReflectedIntentService)cons.newInstance();
			}

		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return null;
	}

	// Keeps one loader per "package,class". A new loader that is not loaded returns null without
	// being cached, so later calls retry; a cached one is refreshed with update(). Each successful
	// call returns a new object from getNewObject, and errors are logged and give null.
	@SuppressLint("NewApi")
	public IRuntimeObject loadPlugin(String sPackageName, String sClassName) {

		IRuntimeObject object=null;

		try {

			String sQualifiedName=sPackageName + "," + sClassName;
			XOnePluginLoader mPlugin=mLoadedPlugins.get(sQualifiedName);

			if (mPlugin == null) {

				mPlugin=new XOnePluginLoader(this, sPackageName, sClassName);

				if (!mPlugin.isLoaded()) {

					return null;
				}
				else {

					mLoadedPlugins.put(sQualifiedName, mPlugin);
				}
			}
			else {

				mPlugin.update();
			}

			object=mPlugin.getNewObject(this, appData());

		} catch (Exception ex) {

			Utils.DebugLog(TAG, String.format(getString(R.string.failureloadingplugin), sPackageName));
			ex.printStackTrace();
		}

		return object;
	}

	// Loads an activity class from another installed package. That package must be signed with the
	// same certificate as this app; otherwise it is treated like a missing package and the class
	// is looked up on this app's own class path instead.
	@SuppressLint("NewApi")
	public IReflectedActivity loadPluginActivity(String sPackageName, String sClassName) {

		IReflectedActivity activity=null;

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(sPackageName, 0);
			if (getPackageManager().checkSignatures(getPackageName(), sPackageName) != PackageManager.SIGNATURE_MATCH)
				throw new PackageManager.NameNotFoundException(sPackageName);
			String sDirectory = pInfo.applicationInfo.sourceDir;
			String sDataDirectory = pInfo.applicationInfo.dataDir;
			String sNativeLibDirectory = pInfo.applicationInfo.nativeLibraryDir;
			// The host class loader is the parent, so under standard parent-first delegation the
			// classes the host already has, such as the shared interfaces, resolve to the host's
			// copies and the cast below succeeds.
			PathClassLoader clsLoader = new PathClassLoader(sDirectory, sNativeLibDirectory, getClassLoader());

			Class<?> clsPlugin = clsLoader.loadClass(sClassName);
			Constructor<?> mConstructor = clsPlugin.getConstructor();
			activity=(IReflectedActivity) mConstructor.newInstance();

		} catch (PackageManager.NameNotFoundException ex) {

			Utils.DebugLog(TAG, String.format(getString(R.string.plugindoesnotexistasexternal), sPackageName));

			activity = searchActivityClassInPackage(sClassName);
		} catch (Exception ex) {

			Utils.DebugLog(TAG, String.format(getString(R.string.failureloadingplugin), sPackageName));
			ex.printStackTrace();
		}

		return activity;
	}

	// Applies the same signature check, class loading and local fallback as loadPluginActivity,
	// for service classes.
	@SuppressLint("NewApi")
	public IReflectedService loadPluginService(String sPackageName, String sClassName) {

		IReflectedService service=null;

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(sPackageName, 0);
			if (getPackageManager().checkSignatures(getPackageName(), sPackageName) != PackageManager.SIGNATURE_MATCH)
				throw new PackageManager.NameNotFoundException(sPackageName);
			String sDirectory = pInfo.applicationInfo.sourceDir;
			String sDataDirectory = pInfo.applicationInfo.dataDir;
			String sNativeLibDirectory = pInfo.applicationInfo.nativeLibraryDir;
			PathClassLoader clsLoader = new PathClassLoader(sDirectory, sNativeLibDirectory, getClassLoader());

			Class<?> clsPlugin = clsLoader.loadClass(sClassName);
			Constructor<?> mConstructor = clsPlugin.getConstructor();
			service=(IReflectedService) mConstructor.newInstance();

		} catch (PackageManager.NameNotFoundException ex) {

			Utils.DebugLog(TAG, String.format(getString(R.string.plugindoesnotexistasexternal), sPackageName));

			service = searchServiceClassInPackage(sClassName);
		} catch (Exception ex) {

			Utils.DebugLog(TAG, String.format(getString(R.string.failureloadingplugin), sPackageName));
			ex.printStackTrace();
		}

		return service;
	}

	// Applies the same signature check, class loading and local fallback as loadPluginActivity,
	// for intent service classes.
	@SuppressLint("NewApi")
	public IReflectedIntentService loadPluginIntentService(String sPackageName, String sClassName) {

		IReflectedIntentService service=null;

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(sPackageName, 0);
			if (getPackageManager().checkSignatures(getPackageName(), sPackageName) != PackageManager.SIGNATURE_MATCH)
				throw new PackageManager.NameNotFoundException(sPackageName);
			String sDirectory = pInfo.applicationInfo.sourceDir;
			String sDataDirectory = pInfo.applicationInfo.dataDir;
			String sNativeLibDirectory = pInfo.applicationInfo.nativeLibraryDir;
			PathClassLoader clsLoader = new PathClassLoader(sDirectory, sNativeLibDirectory, getClassLoader());

			Class<?> clsPlugin = clsLoader.loadClass(sClassName);
			Constructor<?> mConstructor = clsPlugin.getConstructor();
			service=(IReflectedIntentService) mConstructor.newInstance();

		} catch (PackageManager.NameNotFoundException ex) {

			Utils.DebugLog(TAG, String.format(getString(R.string.plugindoesnotexistasexternal), sPackageName));

			service = searchIntentServiceClassInPackage(sClassName);
		} catch (Exception ex) {

			Utils.DebugLog(TAG, String.format(getString(R.string.failureloadingplugin), sPackageName));
			ex.printStackTrace();
		}

		return service;
	}

	public String getScreenOrientation() {
		return _screenOrientation;
	}

	public void setScreenOrientation(String screenOrientation) {
		this._screenOrientation = screenOrientation;
	}

	public void setStorePath(String _storePath) {
		this._storePath = _storePath;
	}

	public String getStorePath() {
		return _storePath;
	}

	public void setAutologon(boolean _autologon) {
		this._autologon = _autologon;
	}

	public boolean isAutologon() {
		return _autologon;
	}

	public void setAppVersion(String appVersion) {
		this._appVersion = appVersion;
	}

	public String getAppVersion() {
		return this._appVersion;
	}

	public void setBaseResolution(int baseWidth, int baseHeight) {

		_baseWidth=baseWidth;
		_baseHeight=baseHeight;
	}

	public void setBaseWidth(int baseWidth) {

		_baseWidth=baseWidth;
	}

	public int getBaseWidth() {

		return _baseWidth;
	}

	public void setBaseHeight(int baseHeight) {

		_baseHeight=baseHeight;
	}

	public int getBaseHeight() {
		return _baseHeight;
	}

	public String getLoadImgBK() {
		return _loadImgBK;
	}

	public void setLoadImgBK(String ImgBk) {
		this._loadImgBK = ImgBk;
	}

	public boolean getLoadWait() {
		return this._loadWait;
	}

	public void setLoadWait(boolean loadWait) {
		this._loadWait = loadWait;
	}

	public String getEntryPointMode() {
		return _entryPointMode;
	}

	public void setEntryPointMode(String mode) {
		this._entryPointMode = mode;
	}

	// Messages go to the last edit view when one is set, otherwise to mainEntry's handler, which
	// may be null.
	@Override
	public Handler getCurrentHandler() {
		return _lastEditView != null ? _lastEditView.getHandler() : _mainEntryHandler;
	}

	@Override
	public Drawable loadExternalFixedDrawableFile(Context context, String s, int defaultRes, int requestWidth, int requestHeight,
			boolean originalSize) {

		return null;
	}

	// Pre-increments, so each call returns the next id above the 0x60000000 base set in onCreate.
	@Override
	public int getId() {

		return ++_lastID;
	}

	@Override
	public void setExitApp(boolean _exitApp) {

		this._exitApp = _exitApp;
	}

	public boolean isExitApp() {
		return _exitApp;
	}

	// Any failure while querying the runtime is printed and reported as false.
	public boolean isDebugMode() {
		try {
			if (_appData != null)
				return _appData.isDebugMode();
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	public void setIsFullscreenMode(boolean isFullscreenMode) {
		this.isFullscreenMode = isFullscreenMode;
	}	

	public boolean getIsFullscreenMode() {
		return this.isFullscreenMode;
	}

	// Normalises null or empty input to "", so getAppTheme returns a non-null value once this has
	// been called.
	public void setAppTheme(String sAppTheme) {

		if (TextUtils.isEmpty(sAppTheme))
			this.sAppTheme="";
		else
			this.sAppTheme=sAppTheme;
	}

	@Override
	public String getAppTheme() {
		return sAppTheme;
	}

	// v1 is taken as is; v2 is kept only when Google Play services report SUCCESS, otherwise
	// downgraded to v1. Any other value leaves the current setting unchanged, and null throws.
	public void setGpsServiceVersion(String sGpsServiceVersion) {

		if (sGpsServiceVersion.compareToIgnoreCase("v1") == 0) {

			this.sGpsServiceVersion="v1";
		}
		else  if (sGpsServiceVersion.compareToIgnoreCase("v2") == 0) {

			int nResultCode=GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());

			if (nResultCode == ConnectionResult.SUCCESS)
				this.sGpsServiceVersion="v2";
			else
				this.sGpsServiceVersion="v1";
		}
	}

	public String getGpsServiceVersion() {
		return sGpsServiceVersion;
	}

	// Logs but still returns null when called before onCreate.
	public static xoneApp get(){
		if (mApplication == null) {
			Utils.DebugLog(TAG, "Error. mApplication == null");
		}

		return mApplication;
	}

	public static xoneApp getApplication() {
		return get();
	}

	@Deprecated
	public static Context getAndroidFrameworkApplicationContext() {

		return getApplication();
	}

	@Deprecated
	public static xoneApp getAndroidFrameworkApplication() {

		return getApplication();
	}

	public static Resources getAppResources() {

		return getApplication().getResources();
	}

	public static XoneApplication getAppData() {

		return getApplication().appData();
	}

	// Runs the enterprise node oncallstart with ##NUMERO## set to the number. If oncallend exists,
	// it waits one second on the calling thread and then registers an XOnePhoneCallListener for
	// the number on the UI thread. Failures are printed.
	public static void setupOnCallNodes(final String number){
		XoneDataObject mCurrentEnterprise=null;
		try {
			mCurrentEnterprise=getAppData().getCurrentEnterprise();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (mCurrentEnterprise != null){
			try {
				if (mCurrentEnterprise.GetNode("oncallstart") != null){
					mCurrentEnterprise.setVariables("##NUMERO##",number);
					mCurrentEnterprise.ExecuteNode("oncallstart");
				}

				if (mCurrentEnterprise.GetNode("oncallend") != null){
					Thread.sleep(1000);
					Utils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new XOnePhoneCallListener(number).register();
						}
					});
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	// Rethrow helper: the cast to the erased type T is unchecked, so any Throwable leaves
	// unwrapped, and callers write throw rethrow(e) to satisfy the compiler's flow analysis.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
			throws T {

		throw (T) thrown;
	}
}
