/*
 * Obtains a GCM registration ID for the descriptor's sender ID on a background thread and caches
 * it in private preferences, keyed by sender, together with the app version code. doInBackground
 * first sleeps for the current retry delay. It then reuses a cached ID if the stored version still
 * matches the running app; otherwise it registers, and on success logs the descriptor off, clears
 * its persisted keys and restarts the replicator service. Any failure other than INVALID_SENDER
 * clears the cached ID and starts a new task whose delay is ten seconds longer. The result is 0 on
 * success and -1 on any failure.
 */
package com.pelvera.replicator.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.ReplicatorIntentService;
import com.pelvera.replicator.XOneApplicationDescriptor;

import java.util.concurrent.TimeUnit;

public class PushRegisterAsyncTask extends AsyncTask<Void, Void, Integer>{
	
	private Context mContext = null; 
	private XOneApplicationDescriptor mXOneApplicationDescriptor = null;
	
	/**
	 * Seconds to wait before trying. A value of 0 skips the wait. Example: the first task starts
	 * at 0, its retry sleeps 10 seconds, the next one 20, then 30, and so on.
	 */
	private long nRetryAttempt = 0;
	
	public PushRegisterAsyncTask(Context mContext, XOneApplicationDescriptor mXOneApplicationDescriptor, long nRetryAttempt){
		this.mContext = mContext.getApplicationContext();
		this.mXOneApplicationDescriptor = mXOneApplicationDescriptor;
		this.nRetryAttempt = nRetryAttempt;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		
		int nResult = 0;
		
		try{
			
			// Make thread sleep.
			if( this.nRetryAttempt > 0 ){
				try {
					TimeUnit.SECONDS.sleep(this.nRetryAttempt);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A more delay.
			nRetryAttempt += 10;
			// Validar SenderID
			if( TextUtils.isEmpty(mXOneApplicationDescriptor.getGooglePushSenderId()) ){
				// An empty sender ID returns -1 with no retry and no registration attempt.
				nResult = -1;
			}
		
			else{
				String sPushId = PushRegisterAsyncTask.getRegistrationID(mContext, mXOneApplicationDescriptor.getGooglePushSenderId());
				// Conseguir un nuevo ID?		
				if(  TextUtils.isEmpty(sPushId) ){
					Utils.DebugLog("XOneReplicator", "Obteniendo ID de registro push...");
					// Obtener ID.
					GoogleCloudMessaging cloudGMS = GoogleCloudMessaging.getInstance(mContext);
					// This is a blocking network call, which is why it runs in doInBackground; its
					// exceptions reach the catch below.
					sPushId = cloudGMS.register(mXOneApplicationDescriptor.getGooglePushSenderId());		
					// Escribir en el log.
					if( !TextUtils.isEmpty(sPushId) ){
						Utils.DebugLog("XOneReplicator", "ID de registro push obtenido.");
						// Desconectar.
						mXOneApplicationDescriptor.logoff();
						mXOneApplicationDescriptor.cleanKeysPersistStorage();
						// Iniciar el replicador para que se pueda reconectar.
						Utils.startReplicator(mContext, ReplicatorIntentService.class);				
					}
					else{
						// The empty ID is still written below, and getRegistrationID treats an
						// empty value as missing, so the next run asks for a new ID again.
						Utils.DebugLog("XOneReplicator", "Error, el ID de registro push obtenido es vacio!");
					}
					// Conservarlo.
					PushRegisterAsyncTask.putRegistrationID(mContext, sPushId, mXOneApplicationDescriptor.getGooglePushSenderId());
				}
				else{
					Utils.DebugLog("XOneReplicator", "Ya tenemos el ID de registro push de antes. No hace falta solicitarlo de nuevo.");
				}
			    // Desreferenciar el contexto y el descriptor.
	            // Dispose.
	            dispose();
	            // Return 0.
	            nResult = 0;
			}
		}
		catch(Exception ex){
			String sExtraMessage = ex.getMessage();
			// Si el error es INVALID_SENDER, el SenderID es erroneo y no se reintenta.
			if (!TextUtils.isEmpty(sExtraMessage) && sExtraMessage.compareTo("INVALID_SENDER") == 0){				
				Utils.DebugLog("XOneReplicator", "Error registrando ID, el SenderID es erroneo.");
				// Dispose.
	            dispose();
	            // Return -1.
	            nResult = -1;
			}
			else{
				// The delay shown here is the already-increased value that the new task will sleep
				// for.
				Utils.DebugLog("XOneReplicator", "Error registrando ID, reintentando dentro de "+nRetryAttempt+ " segundos.");
				// Borrar.
				PushRegisterAsyncTask.putRegistrationID(mContext, "", mXOneApplicationDescriptor.getGooglePushSenderId());
				// Imprimir error.
				ex.printStackTrace();
				// Reiniciar tarea asincrona.
				PushRegisterAsyncTask registerIDAsyncTask = new PushRegisterAsyncTask(
						mContext, mXOneApplicationDescriptor, nRetryAttempt);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					// On the thread pool executor, the retry's sleep does not hold up other tasks.
					registerIDAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
				else{
					registerIDAsyncTask.execute(new Void[0]);
				}
		        // Desreferenciar el contexto y el descriptor.
		        // Dispose.
		        dispose();
		        // Return -1.
		        nResult = -1;
			}
		}
		
		return nResult;
	}
	
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	
	/**
	 * Reads the versionCode of the app's own package. A NameNotFoundException becomes an unchecked
	 * RuntimeException, so callers see no checked exception.
	 */
	public static int getAppVersion(Context mContext) {
	    try {
	    	
	    	Context applicationContext = mContext.getApplicationContext();
	    	
	        PackageInfo mPackageInfo = applicationContext.getPackageManager()
	                .getPackageInfo(applicationContext.getPackageName(), 0);
	        
	        return mPackageInfo.versionCode;
	        
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("No se pudo encontrar el nombre del paquete");

	    }
	}
	
	public static SharedPreferences getGCMPreferences(Context context) {
		
		// Both the read and write helpers use this single file. IDs are stored per sender, but
		// there is only one appVersion entry shared by all senders.
		return context.getSharedPreferences("com.pelvera.push.id.appname", Context.MODE_PRIVATE);
	}
	
	public static String getRegistrationID(Context mContext, String sSenderId){
		
		Context applicationContext = mContext.getApplicationContext();
		
		SharedPreferences prefs = PushRegisterAsyncTask.getGCMPreferences(applicationContext);
		
		// The key is "sid:" plus the sender ID; for example, sender "123" is stored under
		// "sid:123". A missing key yields "".
		String sRegistrationId = prefs.getString("sid:" + sSenderId, "");
	
		if ( TextUtils.isEmpty(sRegistrationId)) {
			Utils.DebugLog("XOneReplicator", "ID push no encontrado.");
			sRegistrationId = "";
		}
		else{
			// get stored app version
	        int nRegisteredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	        // get current app version
	        int nCurrentVersion = PushRegisterAsyncTask.getAppVersion(applicationContext);
	        // si cambio la version, vaciar.
	        if (nRegisteredVersion != nCurrentVersion) {
	            Utils.DebugLog("XOneReplicator", "Cambio el numero de version de la app. ID push vacio.");
	            sRegistrationId = "";
	        }
		}
		
		return sRegistrationId; 
	}

	public static void putRegistrationID(Context mContext, String sPushID, String sSenderId){
		
		Context applicationContext = mContext.getApplicationContext();
		
		SharedPreferences prefs = PushRegisterAsyncTask.getGCMPreferences(applicationContext);
	    // Obtener version de la app
	    int nAppVersion = PushRegisterAsyncTask.getAppVersion(applicationContext);
	    // Imprimir que el sPushID.
	    if(! TextUtils.isEmpty(sPushID)){
	    	Utils.DebugLog("XOneReplicator", "ID push: " + sPushID + " para version " + nAppVersion);
	    }
	    
	    SharedPreferences.Editor editor = prefs.edit();
	    
	    editor.putString("sid:" + sSenderId, sPushID);
	    // The current version is recorded even when sPushID is empty, as in the clearing call from
	    // the retry branch.
	    editor.putInt(PROPERTY_APP_VERSION, nAppVersion);
	    
	    // commit writes synchronously, so the value is on disk before the background task
	    // continues or a retry is scheduled.
	    editor.commit();
	}
	
	// ---- Dispose ----
	public boolean dispose(){
		// Drops the context and descriptor references so that a finished task holds neither.
		// Callers must not use either field after this call.
		boolean bResult = false;
		try{
			mContext = null;
			mXOneApplicationDescriptor = null;
			bResult = true;
		}
		catch(Exception edispose){
			edispose.printStackTrace();
		}
		return bResult;
	}
}
