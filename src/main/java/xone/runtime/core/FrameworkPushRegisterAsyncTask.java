/*
 * Gets a Google Cloud Messaging registration ID for one app name and sender ID on a background
 * thread and passes it to script callbacks. doInBackground first reads a cached ID from private
 * SharedPreferences and asks GCM only when nothing is cached or the app version has changed. It
 * then stores the result and runs every callback through the application's RunScript. On any
 * failure other than INVALID_SENDER, it clears the cached ID and starts a new task with a longer
 * delay and the same callback list.
 */
package xone.runtime.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.Function;

import xone.runtime.events.EventOnPushRegistered;

public class FrameworkPushRegisterAsyncTask extends AsyncTask<Void, Void, Integer>
		implements IDisposable
{
	private static final String FRAMEWORK_PUSH_STORAGE = "framework_push_storage";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	
	private IXoneAndroidApp mApp = null;
	private String sAppName = null;
	private String sSenderId = null;
	/**
	 * Shared by every retry task for the same registration. Iteration runs over a snapshot of the
	 * copy-on-write list, so changes made while callbacks run do not disturb the loop.
	 */
	private CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>> lstCallbacks = null;
	/**
	 * Seconds to sleep before this attempt: 0 from the public constructor, then 10 more for each
	 * retry.
	 */
	private long nRetryAttempt = 0L;

	
	/**
	 * Rejects an empty app name, an empty sender ID or a null callback list by throwing
	 * NullPointerException.
	 */
	private FrameworkPushRegisterAsyncTask(
			IXoneAndroidApp mApp, String sAppName, String sSenderId, 
			CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>> lstCallbacks,
			long nRetryAttempt)
	{
		if ( TextUtils.isEmpty(sAppName))
		{
			throw new NullPointerException("sAppName == null");
		}

		if ( TextUtils.isEmpty(sSenderId))
		{
			throw new NullPointerException("sSenderId == null");
		}

		if (null == lstCallbacks)
		{
			throw new NullPointerException("lstCallbacks == null");
		}
		
		this.mApp = mApp;
		this.sAppName = sAppName;
		this.sSenderId = sSenderId;
		this.lstCallbacks = lstCallbacks;
		this.nRetryAttempt = nRetryAttempt;
	}
	
	public FrameworkPushRegisterAsyncTask(
			IXoneAndroidApp mApp, String sAppName, String sSenderId, 
			CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>> lstCallbacks)
	{
		this(mApp, sAppName, sSenderId, lstCallbacks, 0);
	}

	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... mParams)
	{
		// 0 when the callbacks ran, -1 on any failure.
		int nRetValue = 0;
		
		try
		{
			// The delay grows by 10 seconds per attempt (0, 10, 20, ...) with no upper limit. A
			// retry runs on the thread pool executor, so its sleep does not hold the serial
			// executor.
			if (nRetryAttempt > 0)
			{
				TimeUnit.SECONDS.sleep(nRetryAttempt);
			}

			nRetryAttempt += 10;
			
			// An empty result means nothing is cached or the app version has changed, so GCM is
			// asked again.
			String sDevicePushToken = getRegistrationID();

			if (TextUtils.isEmpty(sDevicePushToken))
			{
				Utils.DebugLog(
						"XOneReplicator", 
						"Obteniendo ID de registro push...");

				GoogleCloudMessaging mGCMInstance = 
						GoogleCloudMessaging.getInstance(mApp.getApplicationContext());

				// A blocking network call; if it throws, control goes to the retry path below.
				sDevicePushToken = mGCMInstance.register(sSenderId);

				if (!TextUtils.isEmpty(sDevicePushToken))
				{
					Utils.DebugLog(
							"XOneReplicator", 
							"ID de registro push obtenido.");
				}
				else
				{
					Utils.DebugLog(
							"XOneReplicator", 
							"Error, el ID de registro push obtenido es vacio!");
				}
				
				// Stored even when empty, so the next run asks GCM again.
				putRegistrationID(sDevicePushToken);
			}
			else
			{
				Utils.DebugLog(
						"XOneReplicator", 
						"Ya tenemos el ID de registro push de antes. No hace falta solicitarlo de nuevo.");
			}
			
			//Execute callbacks.
			invokeCallbacks(sDevicePushToken);
			
			//Free up resources.
			dispose();
		}
		catch(Exception ex)
		{
			String sExtraMessage = ex.getMessage();
			
			//An invalid sender id is not retried.
			if (
					(!TextUtils.isEmpty(sExtraMessage)) &&
					(0 == sExtraMessage.compareTo("INVALID_SENDER"))
				)
			{
				Utils.DebugLog(
						"XOneReplicator", 
						"Error registrando ID, el SenderID es erroneo.");
				
				nRetValue = -1;
				
				dispose();
			}
			else
			{
				Utils.DebugLog(
						"XOneReplicator", 
						"Error registrando ID, reintentando dentro de " + Long.toString(nRetryAttempt) + " segundos.");
				
				nRetValue = -1;
				
				// Clearing the cached ID makes the retry register again rather than reuse a stored
				// value.
				putRegistrationID("");
				
				ex.printStackTrace();
				
				// Built before dispose runs below, because the new task needs mApp, sAppName and
				// sSenderId, which dispose sets to null. It takes the already increased delay, so
				// the first retry sleeps 10 seconds and the next one 20.
				FrameworkPushRegisterAsyncTask mTask = 
						new FrameworkPushRegisterAsyncTask(
								mApp, sAppName, sSenderId, lstCallbacks, nRetryAttempt);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				else
				{
					mTask.run();
				}

				dispose();
			}
		}
		
		return nRetValue;
	}

	/**
	 * Get the current application version.
	 */
	private int getAppVersion()
	{
		try
		{
			Context mContext = mApp.getApplicationContext();
			
			PackageInfo mPackageInfo = 
					mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			
			return mPackageInfo.versionCode;
		
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			// Not finding its own package is turned into an unchecked exception.
			throw new RuntimeException("No se pudo encontrar el nombre del paquete");
		}
	}

	private SharedPreferences getGCMPreferences()
	{
		// One private preferences file holds the IDs for every app name and sender pair.
		return mApp.getApplicationContext().getSharedPreferences(
				FRAMEWORK_PUSH_STORAGE,
				Context.MODE_PRIVATE);
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationID()
	{
		final SharedPreferences mPrefs = getGCMPreferences();
		
		// The key combines app name and sender ID, so each pair keeps its own ID.
		String sRegistrationId = mPrefs.getString(
		        sAppName + ":" + sSenderId, "");

		if (TextUtils.isEmpty(sRegistrationId))
		{
			Utils.DebugLog(
					"XOneReplicator", 
					"ID push no encontrado.");

			sRegistrationId = "";
		}
		else
		{
			// If the app version changed, the stored registration ID is discarded.
			int nRegisteredVersion = 
					mPrefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			
			int nCurrentVersion = getAppVersion();
			
			// The version is stored under one key shared by all pairs; a missing version reads as
			// Integer.MIN_VALUE.
			if (nRegisteredVersion != nCurrentVersion) 
			{
				Utils.DebugLog(
						"XOneReplicator", 
						"Cambio el numero de version de la app. ID push vacio.");

				sRegistrationId = "";
			}
		}
		
		return sRegistrationId;
	}

	/**
	 * Stores the registration ID and the app versionCode on the preferences storage.
	 * 
	 * If the registration has failed setting an empty string is suggested.
	 */
	private void putRegistrationID(String sPushID)
	{
		final SharedPreferences mPrefs = getGCMPreferences();
	    
		int nAppVersion = getAppVersion();
	    
		if (!TextUtils.isEmpty(sPushID))
	    {
			Utils.DebugLog(
					"XOneReplicator", 
					"ID push: " + sPushID + " para version " + Integer.toString(nAppVersion));
	    }	
	    
	    SharedPreferences.Editor mEditor = mPrefs.edit();
	    
	    mEditor.putString(sAppName + ":" + sSenderId, sPushID);
	    
	    // The current version is written with every ID, so a stored ID is discarded after an app
	    // update.
	    mEditor.putInt(PROPERTY_APP_VERSION, nAppVersion);
	    
	    // commit writes synchronously before returning; callers here run on the background thread.
	    mEditor.commit();
	}
	
	public void run()
	{
		// The serial executor runs one task at a time. Retries queued from doInBackground use
		// the thread pool executor instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
		else
		{
			execute();
		}
	}
	
	private void invokeCallbacks(String sDevicePushToken)
	{
		// Each callback receives the same token, possibly empty, through an EventOnPushRegistered,
		// and runs with a ScriptContext that has no data object. The list in each Pair's second
		// element is not passed on.
		for (Pair<Function, ArrayList<Object>> mCallback : lstCallbacks)
		{
			try
			{
				EventOnPushRegistered mEvent = new EventOnPushRegistered();
				mEvent.pushToken = sDevicePushToken;

				((XoneApplication)mApp.appData()).RunScript(
						"registerPush", 
						mCallback.first, 
						new ScriptContext((XoneDataObject)null),
						mEvent);
			}
			catch(Exception ex)
			{
				// A failing callback is logged, and the remaining callbacks still run.
				ex.printStackTrace();
			}
		}		
	}
	
	@Override
	public boolean dispose()
	{
		// Only these three references are cleared. The callback list stays, and a retry task built
		// before this call keeps its own references.
		boolean bRetValue = false;
		
		try
		{
			mApp = null;
			sAppName = null;
			sSenderId = null;

			bRetValue = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	
		return bRetValue;
	}	
}
