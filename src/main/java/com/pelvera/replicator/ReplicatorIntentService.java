/*
 * Runs replication passes for the application folders found under the framework data directory,
 * handling one intent at a time on the IntentService worker thread. Each pass takes a wake lock
 * and builds or reuses the list of application descriptors. It then registers push-enabled apps,
 * samples the battery, runs each selected app's RplService cycle and schedules that app's next run
 * with AlarmManager. Those alarms fire back into this service with the app name, so only that app
 * runs; when no per-app alarm was set, a global alarm five minutes out restarts the whole pass. A
 * static counter makes onStartCommand defer new starts while a pass is underway, and a bound stub
 * lets clients force a pass.
 */
package com.pelvera.replicator;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.interfaces.IReplicaRemoteService;
import com.pelvera.replicator.push.PopupInstallPlayServices;
import com.pelvera.replicator.push.PushRegisterAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import xone.utils.IniFileHandler;

public class ReplicatorIntentService extends IntentService {

	/**
	 * Set to 1 when a pass starts and decremented when it ends; onStartCommand reads it to decide
	 * whether to defer a new start. Being static, it is shared by every instance of the service in
	 * the process.
	 */
	private static AtomicInteger mRunningInstance = new AtomicInteger(0);

	/**
	 * Guards creation and acquisition of the shared wake lock; onHandleIntent holds it for the
	 * whole pass.
	 */
	private static final Object mStartingServiceSync = new Object();
	/**
	 * Created lazily on the first pass and kept for the process; it is not reference counted, so
	 * the single release in onHandleIntent's finally block drops it however many times it was
	 * acquired.
	 */
	private static PowerManager.WakeLock mStartingService = null;
	/**
	 * Built once and reused by later intents on this instance; null means not built yet or the
	 * last build failed, which makes createApplicationList scan again.
	 */
	private ArrayList<XOneApplicationDescriptor> m_apps;
	
	private RplService _currentSrv;
	/**
	 * Reset at the start of each pass and set when an alarm is registered; if still false at the
	 * end, onHandleIntent schedules a global restart.
	 */
	private boolean _Scheduled;

	/**
	 * Battery snapshot taken once per pass and handed to each app's cycle; they keep the previous
	 * pass's values if reading the sticky broadcast fails, and hold -1 when the broadcast lacks an
	 * extra.
	 */
	private int BatteryLevel = 0;
	private int BatteryScale = 0;
	private int BatteryTemperature = 0;
	private int BatteryVoltage = 0;
	
	public ReplicatorIntentService() {
		// The name passed to IntentService labels its worker thread.
		super("ReplicatorService");		
	}
	
	
	/**
	 * Binding returns the stub below, so a bound client can force a pass without sending an intent
	 * itself.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(this.getClass().getSimpleName(), "onBind()");
		return (myRemoteServiceStub);
	}
	
	/**
	 * The counters and records always report zero; ForceReplica only asks the service to start.
	 */
	private IReplicaRemoteService.Stub myRemoteServiceStub = new IReplicaRemoteService.Stub() {
			@Override
			public int getCounter() throws RemoteException {
				return 0;
			}

			@Override
			public int getRecOperations() throws RemoteException {
				return 0;
			}

			@Override
			public int getSendOperations() throws RemoteException {
				return 0;
			}

			@Override
			public void ForceReplica() throws RemoteException {
				// startService goes through onStartCommand, so a forced request made during a pass
				// becomes a one-minute global alarm instead of a second pass.
				new Thread(new Runnable() {

					@Override
					public void run() {
						startService(new Intent(ReplicatorIntentService.this, ReplicatorIntentService.class));
					}
				}).start();
			}

			@Override
			public int[] getRecords(String app) throws RemoteException {
				return new int[] {0,0};
			}

	};
	
	/**
	 * An application folder is any directory that directly contains license.ini;
	 * TraverseDirectories does not descend into such folders.
	 */
	private boolean isApplicationFolder(File Source) {
		if( !Source.isDirectory() )
			return false;

		File f = new File( Source.getAbsolutePath() + "/license.ini" );

		return f.exists();
	}

	/**
	 * Compares the License and ServerADDR stored in filesDir/appname.ini with the given values. If
	 * LoadFile reports failure or anything throws, the result is false; TextUtils.equals treats
	 * two nulls as equal.
	 */
	private Boolean checkIfLicenseisequal(Context context, String appname, String sLicense, String sServerAddr)
	{
		Boolean b;
		File file = new File(context.getFilesDir().getAbsolutePath() + "/" + appname + ".ini");
		try
		{
			IniFileHandler ifh = new IniFileHandler();
			if (!ifh.LoadFile(file))
				b = false;
			else {
				String sReadLicense = ifh.getValue("License");
				String sReadServer = ifh.getValue("ServerADDR");
				b = TextUtils.equals(sReadLicense, sLicense) && TextUtils.equals(sReadServer, sServerAddr);
			}
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			return false;
		}

		return b;
	}

	/**
	 * Keeps filesDir/appname.ini in step with the descriptor, comparing and storing only the first
	 * server address. A match writes nothing; otherwise the file is rewritten with the license and
	 * that address. A null array returns false without writing, and an empty array skips the
	 * comparison and passes a null server to setValue.
	 */
	private boolean checkAppIniFile(Context context, String appname, String sLicense, String[] sServerAddr)
	{
		boolean b = true;
		FileOutputStream os = null;
		String sFinalServer = null;
		if (sServerAddr == null)
			return false;

		// First, check if I can find the app = license / ServerAddr Pair
		if (sServerAddr.length > 0)
		{
			if (checkIfLicenseisequal(context, appname,sLicense, sServerAddr[0]))
				return b;

			sFinalServer = sServerAddr[0];
		}

		// At this moment, we know we need to write new file.

		try
		{
			File file = new File(context.getFilesDir().getAbsolutePath() + "/" + appname + ".ini");
			// Opening the stream truncates any existing file before the new values are saved.
			os = new FileOutputStream(file);
			IniFileHandler ini = new IniFileHandler();
			ini.setValue("License", sLicense);
			ini.setValue("ServerADDR", sFinalServer);
			ini.Save(os);
			os.close();
		}
		catch( Exception ex )
		{
			// The stream is closed on the failure path as well so the file handle is not kept
			// open.
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
			return false;
		}

		return b;
	}

	/**
	 * Walks the tree depth first from StartPath, or from the framework data directory when it is
	 * null, adding each folder whose descriptor loads and syncing its .ini file. An IOException
	 * from a load, or a false result from any subdirectory, nulls m_apps and returns false up the
	 * whole recursion.
	 */
	private boolean TraverseDirectories(Context context, String StartPath) throws Exception {
		File froot;
		XOneApplicationDescriptor ad;

		if( StartPath == null )
		{
			froot = new File(Utils.getFrameworkDataDir(getApplicationContext()));
		}
		else
			froot = new File(StartPath);

		// listFiles returns null when the path is not a readable directory; such a root is treated
		// as empty and counts as success.
		if (froot.listFiles() != null) {
			for( File f : froot.listFiles() )
			{
				if( isApplicationFolder(f) ) {

					ad = new XOneApplicationDescriptor(context);

					try 
					{
						// A descriptor whose load returns false is skipped without failing the
						// traversal.
						if(ad.load(f, false))
						{
							m_apps.add( ad ); 

							checkAppIniFile(context, ad.getAppName(), ad.getReplicaLicense(),ad.getReplicaAddress());
						}
					}
					catch( IOException e )
					{
						m_apps = null;
						e.printStackTrace();
						return false;
					}
				}
				else if( f.isDirectory() )
				{
					if( !TraverseDirectories(context,f.getAbsolutePath()) )
					{
						m_apps = null;
						return false;					
					}
				}
			}
		}

		return true;
	}

	/**
	 * Fills a fresh list into m_apps; on a false return or any exception m_apps ends up null,
	 * which is how createApplicationList detects the failure.
	 */
	private void CreateApplicationList(Context context) 
	{
		m_apps = new ArrayList<XOneApplicationDescriptor>();

		try
		{
			if( !TraverseDirectories(context, null) )
			{
				RplLogger.LogError(context, null, " *** RPL: Error creating app list. ***", true);
				m_apps = null;
			}
		}
		catch( Exception ex ) {
			ex.printStackTrace();
			m_apps = null;
		}
	}

	/**
	 * Returns true when m_apps is available, scanning only if it is still null; a list already
	 * built is reused as is, so folders added later are not picked up while this instance keeps
	 * it.
	 */
	private boolean createApplicationList()
	{
		boolean bRet = false;

		try
		{
			if( m_apps == null )
			{
				CreateApplicationList(this);
			}

			if( m_apps == null )
			{
				RplLogger.LogError(this,null, " *** RPLTASK: CreateApplicationList failed... or something like that...", true);
			}
			else
				bRet = true;

		}
		catch( Exception ex ) {

			RplLogger.LogError(this,null, ex.getMessage(), true);
		}

		return bRet; 
	}

	/**
	 * Hands file transfer for the app to the ReplicatorIntentFiles service, identified by the app
	 * name extra; that service runs separately and is not awaited.
	 */
	private void runReplicafiles(XOneApplicationDescriptor app )
	{
		Intent i = new Intent(this, ReplicatorIntentFiles.class);
		i.putExtra(RplUtils.APP_NAME, app.getAppName());
		this.startService(i);
	}


	/**
	 * Runs one cycle with the current battery snapshot; an exception counts as failure, so the
	 * retry backoff in doReplicaCycle applies.
	 */
	private boolean runAppCycle(RplService service)
	{
		boolean bRet = false;

		try
		{
			bRet = service.runCycle(this, new BatteryData(BatteryLevel, BatteryScale, BatteryTemperature, BatteryVoltage));

		} catch( Exception e )
		{
			e.printStackTrace();
		}

		return bRet;
	}


	/**
	 * Schedules one app's next run after interval milliseconds and logs its wall-clock time. With
	 * battery saving on, a call between 22:00 and 05:59 replaces the interval with the time left
	 * until 06:00.
	 */
	private void addIntentToAlarmManager(Context context, XOneApplicationDescriptor app, int interval) {

		String sOut = new String("");

		try
		{
			/*
			 * Battery Save Mode after 21 until 6
			 */ 
			final Calendar cal = Calendar.getInstance();
			// Example: at 23:15:00 nIni is 23, so the interval is 7 hours minus 15 minutes, 6 h 45
			// min, landing on 06:00; at 02:30:00 nIni is 26 and the result is 4 hours minus 30
			// minutes, 3 h 30 min. nEnd 30 is 06:00 counted on the next day's clock.
			if((cal.get(Calendar.HOUR_OF_DAY) > 21 ||
					cal.get(Calendar.HOUR_OF_DAY) < 6) && app.isSaveBattery())
			{
				int nIni,nEnd = 30;
				if (cal.get(Calendar.HOUR_OF_DAY) <= 6)
					nIni = 24 + cal.get(Calendar.HOUR_OF_DAY);
				else
					nIni = cal.get(Calendar.HOUR_OF_DAY);

				interval = ((nEnd - nIni) * (60 * 60 * 1000)) - (cal.get(Calendar.MINUTE) * (60 * 1000)) - (cal.get(Calendar.SECOND) * 1000);
				RplLogger.LogFine(context, app.getAppName(), "Saving Battery mode active.", true);
			}

			// This Calendar only feeds the log line; the alarm below computes its own trigger from
			// elapsed realtime.
			cal.add(Calendar.MILLISECOND, interval);

			String d = SimpleDateFormat.getDateTimeInstance().format(cal.getTime());

			sOut = sOut + d;
			RplLogger.LogFine(context, app.getAppName(), "Aplication Schedule: " + app.getAppName() + ". Proxima Comunicacion.\n" + sOut, true);
		}
		catch( Exception ex ) 
		{
			ex.printStackTrace();   
		}

		try
		{
			AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, ReplicatorIntentService.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(RplUtils.APP_NAME, app.getAppName());
			// The extra carries the same elapsed-realtime trigger time that the alarm uses.
			i.putExtra(RplUtils.APP_NEXTTIME, SystemClock.elapsedRealtime() + interval);
			i.setData(Uri.fromParts("replicator", app.getAppName(), null));


			// An intent that differs only in extras matches the same PendingIntent, and set()
			// cancels any alarm already set for it. The app name is set as the intent data, so
			// each app keeps its own alarm, and a call here replaces only the alarm set before
			// for the same app.
			PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_ONE_SHOT);
			try
			{
				// A failure to cancel is only logged; the new alarm is still set.
				mgr.cancel(pi);
			}
			catch( Exception ex ) {
				ex.printStackTrace();
			}

			// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so wall-clock changes
			// do not move the run.
			mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pi);

			RplLogger.LogFine(context,app.getAppName(), "Intent: " + i.toURI() + "\nInterval:" + String.valueOf(interval), true);

			// Reached only when set() did not throw, so the pass counts as scheduled and no global
			// restart is added.
			_Scheduled = true;
		}
		catch (Exception ex )
		{
			ex.printStackTrace();   
		}
	}

	/**
	 * Schedules a full pass of all apps after interval milliseconds. The intent has no app name
	 * and no data, so each global call matches the same PendingIntent and replaces the previous
	 * global alarm, while per-app alarms, which carry data, stay separate. Synchronized because
	 * onStartCommand on the main thread and onHandleIntent on the worker can both call it.
	 */
	private synchronized void addCompleteIntentToAlarmManager(Context context, int interval) {

		String sOut = new String("");

		try
		{
			final Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MILLISECOND, interval);

			String d = SimpleDateFormat.getDateTimeInstance().format(cal.getTime());

			sOut = sOut + d;
			RplLogger.LogFine(context, "*** RPL Schedule", "Global Start. Proxima Comunicacion.\n" + sOut, true);
		}
		catch( Exception ex ) 
		{
			ex.printStackTrace();   
		}

		try
		{
			AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, ReplicatorIntentService.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra(RplUtils.APP_NEXTTIME, SystemClock.elapsedRealtime() + interval);

			PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_ONE_SHOT);
			try
			{
				mgr.cancel(pi);
			}
			catch( Exception ex ) {
				ex.printStackTrace();
			}

			mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, pi);
			_Scheduled = true;
		}
		catch (Exception ex )
		{
			ex.printStackTrace();   
		}
	}

	/**
	 * Runs the app named by appName, or every app when it is null or empty, only while
	 * RplUtils.isRadioOn reports a connection. A selected app runs a cycle unless simulation is
	 * on, getInstance returns null or its service is already running. Its finally block then sets
	 * an alarm. With the radio off no app alarm is set, so onHandleIntent falls back to a global
	 * restart.
	 */
	private void doReplicaCycle(String appName) 
	{

		try
		{
			if (RplUtils.isRadioOn(ReplicatorIntentService.this)) {
				for (int i = 0; i < m_apps.size(); i++) {
					int interval = 0;

					final XOneApplicationDescriptor app = m_apps.get(i);

					try {
						if (app.isShowNotify()) {}
						if (TextUtils.isEmpty(appName) || app.getAppName().equals(appName)) {
							// Default delay before this app's next run; the failure branch below
							// may shorten it.
							interval = app.getReplicaFrequency();

							try
							{
								// In simulation mode the status becomes end and no cycle runs, but
								// the app is still rescheduled at its normal frequency.
								if ("1".equals(XOneApplicationDescriptor.getReplicaSimulation()))
									app.setReplicaStatus("end");
								else
								{

									app.setReplicaStatus("out");
									app.setReplicaStatus("in");				
									_currentSrv = RplService.getInstance(app);

									if (_currentSrv == null)
									{

									}
									else
									{
										// If a cycle for this app is already in progress, no new
										// one starts, but operation ids are still written and file
										// transfer still starts.
										if (!_currentSrv.isRunning())
										{
											if( !runAppCycle(_currentSrv) )
											{
												try
												{
													RplLogger.LogError(ReplicatorIntentService.this, app.getAppName(), "Replica Error. Retry.", true);
													// error_repeat counts consecutive failures per app
													// and picks the retry delay. With a 10-minute
													// frequency, counts 0 to 4 retry after 5 s, 5 to 9
													// after 2 min and 10 to 14 after 5 min; beyond that,
													// with the radio on, the count restarts and the
													// delay is capped at 2 min. Each branch only
													// shortens the interval, and an interval already
													// within a tier's limit falls through to the next
													// test.
													int nRepeat = RplUtils.getPreferenceValue(ReplicatorIntentService.this, app.getAppName(), "com.pelvera.replicator.common", "error_repeat", 0);

													if ((nRepeat < 5) && (interval > 5000))
														interval = 5000;

													else if ((nRepeat < 10) && (interval > 2 * (60 * 1000)))
														interval = 2 * (60 * 1000);

													else if ((nRepeat < 15) && (interval > 5 * (60 * 1000)))
														interval = 5 * (60 * 1000);

													else if (RplUtils.isRadioOn(ReplicatorIntentService.this))
													{
														// Start counting retries again, with at most two minutes between them
														nRepeat = 0;
														if (interval > 2 * (60 * 1000))
															interval = 2 * (60 * 1000);
													}
													// Stored so the next failure picks the next tier; a
													// restart from the last branch leaves 1 here.
													nRepeat ++;

													try
													{
														RplUtils.setPreferenceValue(ReplicatorIntentService.this, app.getAppName(), "com.pelvera.replicator.common", "error_repeat", nRepeat);
													}
													catch( Exception ex )
													{
														ex.printStackTrace();
													}
												}
												catch( Exception ex )
												{
													ex.printStackTrace();
												}
											}
											else
											{
												// A successful cycle clears the failure count so the
												// next failure starts again at the shortest retry;
												// the write is skipped when it is already zero.
												int nRepeat = RplUtils.getPreferenceValue(ReplicatorIntentService.this, app.getAppName(), "com.pelvera.replicator.common", "error_repeat", 0);
												if (nRepeat > 0)
												{
													nRepeat = 0;
													RplUtils.setPreferenceValue(ReplicatorIntentService.this, app.getAppName(), "com.pelvera.replicator.common", "error_repeat", nRepeat);
												}
											}
										}

										try
										{
											// Operation ids are written after every attempt,
											// whether the cycle succeeded, failed or was skipped;
											// errors here are only logged.
											app.WriteOperIds();
										}
										catch( Exception ex )
										{
											ex.printStackTrace();
										}

										try
										{
											runReplicafiles(app);
										}
										catch(Exception ex)
										{
											ex.printStackTrace();
										}
									}
								}
							}
							catch(Exception ex )
							{
								ex.printStackTrace();
							}
							finally
							{
								try
								{
									// Runs whether the cycle succeeded, failed or threw, so every
									// selected app keeps a future alarm.
									addIntentToAlarmManager(ReplicatorIntentService.this, app, interval);
								}
								catch( Exception ex )
								{
									ex.printStackTrace();
								}
							}
						} 
					}
					catch( Exception e ) {
						e.printStackTrace();
					}
				}
			} else {
				// No app is rescheduled on this path; the logon status records that the radio was
				// off.
				RplLogger.LogError(this, "", "*** RPL SERVICE: Error connecting. Radio Off. Wifi Off ***", false);
				DatabaseFilesHelper.updateLogonStatus(this,
						"radio off");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only on ConnectionResult.SUCCESS. For errors the user can recover from, it also
	 * opens PopupInstallPlayServices; the result is false either way.
	 */
	private boolean isGooglePlayServicesInstalled(){
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        
        if (errorCode != ConnectionResult.SUCCESS) {
            Utils.DebugLog("XOneReplicator", "Error checking GooglePlayServices installation, error code is: " + errorCode + " " + GooglePlayServicesUtil.getErrorString(errorCode));
            
            //if we can solve the error by installing Google Play Services, then let's do that!!
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) { 
                Utils.DebugLog("XOneReplicator", 
                        "Error code is recoverable. Please try to update or install Google Play Services from Play Store. Search for the link on the browser if it does not show on Play Store.");
                showErrorDialog(errorCode);
            }
            else { 
                Utils.DebugLog("XOneReplicator", "Error code is NOT recoverable!");
            }
            
            return false;
        } else {
            Utils.DebugLog("XOneReplicator", "Google Play Services looks good to the replicator.");
            return true;
        } 
    }
    
    
    /**
     * Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK; the error code
     * travels as the resultCode extra.
     */
    private void showErrorDialog(int errorCode) {
        
        Intent intent = new Intent(getApplicationContext(), PopupInstallPlayServices.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("resultCode", errorCode);
        getApplicationContext().startActivity(intent);
    }

	
	/**
	 * If at least one of the replicator applications (from the XOne framework)
	 * is set to use push, asynchronously register those applications for push
	 * from inside the replicator (this class).
	 * 
	 * Return true if push was set for any of the XOne applications and the 
	 * PushRegisterAsyncTask was called. Otherwise, return false.
	 */
	private boolean PushRegister() {
	    
	    boolean pushWithGoogleCloudMessagingCalled = false;
        // Read once so each push app without its own sender id gets the same value.
        final String sXOneSenderId = Res.getString(getApplicationContext(), "pushsenderid");
        
        final ArrayList<XOneApplicationDescriptor> lstPushEnabledApps = new ArrayList<XOneApplicationDescriptor>();
        
        RplLogger.LogFine(this, "Replicator", "*** Checking which XOne apps are set to use push...", true);
        
        for (XOneApplicationDescriptor currentApp: m_apps) {
            
            if ( currentApp.isSupportPush() ) {
                
                lstPushEnabledApps.add(currentApp);
                
                // Fall back to the sender id from the pushsenderid resource
                String sSenderId = currentApp.getGooglePushSenderId();

                if (TextUtils.isEmpty(sSenderId)) {
                    sSenderId = sXOneSenderId;
                    currentApp.setGooglePushSenderId(sSenderId);
                }
            }
        }
        
        if (lstPushEnabledApps.size() == 0) {
            
            RplLogger.LogFine(this, "Replicator", "*** No apps are set to use push. Skipping PushRegister(final String sSenderId).", true);
        }
        else {
            
            for (XOneApplicationDescriptor mCurrentApplication : lstPushEnabledApps) {
                RplLogger.LogFine(this, "Replicator", "*** Push enabled application: " + mCurrentApplication.getAppName(), true);
            }
            
            // Registration is attempted only when Play Services report success; otherwise the push
            // apps are not registered on this pass.
            if (isGooglePlayServicesInstalled()) { 
                
                //Runnable to register all push enabled applications
                final Runnable runnablePushRegister = new Runnable() {
                    public void run() {
    
                        for (XOneApplicationDescriptor mCurrentApplication: lstPushEnabledApps) {
                            
                            // Let's register the application asynchronously!
                            final PushRegisterAsyncTask newRegisterTask = new PushRegisterAsyncTask(getApplicationContext(), mCurrentApplication, 0L);
                            newRegisterTask.execute();
                        }
                    }
                };
                
                // Android 4.1+: run inside the replicator
                // Up to Android 4.0.x: run on the UI thread
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    Utils.runOnUiThread(runnablePushRegister);
                }
                else{
                    runnablePushRegister.run();
                }
                
                // True means registration tasks were started, not that they succeeded;
                // onHandleIntent ignores this value.
                pushWithGoogleCloudMessagingCalled = true;
            }
        }
        
        return pushWithGoogleCloudMessagingCalled;
	}
	
	
	/**
	 * The whole pass runs inside mStartingServiceSync while holding the wake lock. The finally
	 * block releases the lock, drops the running count and, if no alarm was registered, schedules
	 * a global pass in five minutes.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		try 
		{
			synchronized (mStartingServiceSync) 
			{
				// Marks a pass in progress so onStartCommand defers new requests.
				mRunningInstance.set(1);
				if (mStartingService == null) 
				{
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					mStartingService = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, RplUtils.INIT_LOG_TAG);
					mStartingService.setReferenceCounted(false);
				}

				if (mStartingService != null)
					mStartingService.acquire();

				// Reset per intent; the finally block relies on it to decide on a global restart.
				_Scheduled = false;
				RplLogger.LogFine(this, "Replicator", "*** HANDLER: Start Replicator Handler.", true);
				
				// Null means every app runs; an APP_NAME extra, as set by per-app alarms, limits
				// the pass to that app, while a REPLICATOR_SOURCE extra is only logged.
				String appName = null;
				if( intent.getExtras() != null ) {
					
					if(intent.getExtras().containsKey(RplUtils.APP_NAME))
					{
						appName = intent.getExtras().getString(RplUtils.APP_NAME);
						RplLogger.LogFine(this, appName, "Start Replicator for app " + appName , true);
					}
					else if (intent.getExtras().containsKey(RplUtils.REPLICATOR_SOURCE))
					{
						String sSource = intent.getExtras().getString(RplUtils.REPLICATOR_SOURCE);
						RplLogger.LogFine(this, "Replicator", "*** Start Source: " + sSource, true);						
					}
				}
				else
					RplLogger.LogFine(this, "Replicator", "*** Start No Source found.", true);


				// Both failure paths schedule a global retry in five minutes; an empty list is
				// handled the same way as a failed scan.
				if( !createApplicationList() )
				{
					RplLogger.LogError(this, RplUtils.REPLICATOR_APP," *** RPLTASK: CreateApplicationList failed...", true);
					addCompleteIntentToAlarmManager(this, 5 * (60 * 1000));
				}
				else if( (m_apps == null) || (m_apps.size() == 0) )
				{
					RplLogger.LogError(this, RplUtils.REPLICATOR_APP," *** RPLTASK: CreateApplicationList failed... or something like that...", true);
					addCompleteIntentToAlarmManager(this, 5 * (60 * 1000));
				}
				else
				{
		            // Push registration runs before the replica cycle on each pass, for all
		            // push-enabled apps regardless of appName.
		            PushRegister();
				    
					try
					{
						// Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED
						// broadcast without registering anything.
						Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
						BatteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
						BatteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
						BatteryTemperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
						BatteryVoltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
					}
					catch(Exception ex )
					{
						ex.printStackTrace();
					}

					try
					{
						doReplicaCycle(appName);
					}
					catch( Exception ex )
					{
						ex.printStackTrace();
					}

				}
			}
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
		finally
		{
			// isHeld guards the release in case the lock was never acquired because the pass
			// failed early.
			if (mStartingService != null)
				if (mStartingService.isHeld())
					mStartingService.release();

			mRunningInstance.decrementAndGet();
			if (!_Scheduled)
				addCompleteIntentToAlarmManager(this, 5 * (60 * 1000));
			else RplLogger.LogFine(this, "Replicator", "*** HANDLER: Does not need global schedule.", true);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued. While a pass is running, the request is
	 * dropped and replaced by a global alarm in one minute. A REPLICATOR_STOP action stops the
	 * service instead; any other intent, including null, goes to IntentService, whose return value
	 * is used.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		int rc = START_NOT_STICKY;

		try
		{
			if(mRunningInstance.get() >= 1)
			{
				RplLogger.LogFine(this, "Replicator", "*** Replicator: Is Running and Schedule for later.", false);

				addCompleteIntentToAlarmManager(this, 1 * (60 * 1000));
				return START_NOT_STICKY;
			}  
		}
		catch( Exception ex ) 
		{
			ex.printStackTrace();
		}

		if( intent == null || intent.getAction() == null || !intent.getAction().equals(RplUtils.REPLICATOR_STOP) ) 
			rc = super.onStartCommand(intent, flags, startId);
		else 
		{
			this.stopSelf();
		}
		return rc;
	}
}
