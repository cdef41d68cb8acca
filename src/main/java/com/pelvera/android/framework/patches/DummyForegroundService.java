/*
 * Runs a minimal foreground service and also acts as a watchdog that a repeating alarm re-triggers
 * every 20 seconds. startForegroundDummyService writes the notification title and text to private
 * SharedPreferences before starting the service, because onCreate reads them back to build the
 * notification. startWatchdog schedules an alarm whose intent carries the pid of the process that
 * scheduled it. When the alarm fires in a process with a different pid, onStartCommand cancels the
 * alarm and relaunches the app's launch activity. stopForegroundDummyService cancels the alarm and
 * then stops the service.
 */
package com.pelvera.android.framework.patches;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Res;
import com.pelvera.android.utils.Utils;

public class DummyForegroundService extends Service {
    private static final int NOTIFICATION_ID = 19149;

	private Intent mIntent = null;
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A null intent skips the watchdog check entirely, so only alarm deliveries built by
    	// getServiceLaunchIntent can trigger a relaunch.
    	mIntent = intent;
    	
    	if (mIntent != null) {
    		boolean bIsFrameworkDeadScheduledTask = mIntent.getBooleanExtra("isFrameworkDeadScheduledTask", false);
    		
    		if (bIsFrameworkDeadScheduledTask) {
    			// The pid differs when the process that scheduled the alarm has died and the alarm
    			// has started the service in a new process. For example, scheduled in pid 4100 but
    			// now running in 5230 means a restart.
    			int nOriginalProcessId = mIntent.getIntExtra("nOriginalProcessId", -1);
    			int nCurrentProcessId = android.os.Process.myPid();
    			
    			if (nOriginalProcessId == nCurrentProcessId) {
    				Utils.DebugLog("XoneAndroidFramework", "WatchDog service: Framework OK...");
    			} else {
    				Utils.DebugLog("XoneAndroidFramework", "WatchDog service: Someone has killed the framework, restarting.");
    				
    		    	// The alarm is cancelled first because its intent still carries the dead pid,
    		    	// which would otherwise cause a relaunch on every later firing.
    		    	stopWatchdog();
    				
    			    Intent mRestartFrameworkIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    			    mRestartFrameworkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    			    // The extra tells the relaunched activity that this start is a recovery after
    			    // the framework died.
    			    mRestartFrameworkIntent.putExtra("bIsFrameworkDeadReset", true);
    				getApplicationContext().startActivity(mRestartFrameworkIntent);
    			}
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        Notification mNotification = createNotification();
        
        // The notification is built only when the service is created, so calling
        // startForegroundDummyService again while the service runs does not change the shown title
        // or text.
        startForeground(NOTIFICATION_ID, mNotification);
    }

    private Notification createNotification() {
    	String sTitle = getNotificationTitle();
    	String sText = getNotificationText();
        
    	NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(xoneApp.getContext());
    	// The small icon is looked up by resource name at runtime.
    	mNotificationBuilder.setSmallIcon(Res.getId(xoneApp.getContext(), "drawable", "nothing"));
    	mNotificationBuilder.setContentTitle(sTitle);
    	mNotificationBuilder.setContentText(sText);
    	// The content intent wraps an empty Intent with request code 0.
    	mNotificationBuilder.setContentIntent(PendingIntent.getActivity(xoneApp.getContext(), 0, new Intent(), 0));
    	mNotificationBuilder.setPriority(Notification.PRIORITY_MIN);
    	
    	return mNotificationBuilder.build();
    }
    
    private static void putNewNotificationTitle(String sTitle) {
        SharedPreferences mPrefs = xoneApp.getContext().getSharedPreferences(DummyForegroundService.class.getSimpleName(), Context.MODE_PRIVATE);
	    SharedPreferences.Editor mEditor = mPrefs.edit();
	    
	    mEditor.putString("sNotificationTitle", sTitle);
	    // commit writes synchronously, so the value is stored before startService lets onCreate
	    // read it.
	    mEditor.commit();
    }

    private static void putNewNotificationText(String sText) {
        SharedPreferences mPrefs = xoneApp.getContext().getSharedPreferences(DummyForegroundService.class.getSimpleName(), Context.MODE_PRIVATE);
	    SharedPreferences.Editor mEditor = mPrefs.edit();
	    
	    mEditor.putString("sNotificationText", sText);
	    mEditor.commit();
    }
    
    private String getNotificationTitle() {
        SharedPreferences mPrefs = xoneApp.getContext().getSharedPreferences(DummyForegroundService.class.getSimpleName(), Context.MODE_PRIVATE);
    	// The default is a single space, used when no title has been stored yet.
    	return mPrefs.getString("sNotificationTitle", " ");
    }
    
    private String getNotificationText() {
        SharedPreferences mPrefs = xoneApp.getContext().getSharedPreferences(DummyForegroundService.class.getSimpleName(), Context.MODE_PRIVATE);
    	return mPrefs.getString("sNotificationText", " ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }
    
	/**
	 * This is the request code of the watchdog PendingIntent; startWatchdog and stopWatchdog must
	 * both use it so that cancel matches the scheduled alarm.
	 */
	private static final int nAlarmId = 12537;
    /**
     * The check interval in milliseconds, which is 20 seconds.
     */
    private static final long nWatchDogCheckInterval = 20000;
    
    private static Intent getServiceLaunchIntent(Context context) {
		Intent mLaunchIntent = new Intent(context, DummyForegroundService.class);
    	
    	mLaunchIntent.putExtra("isFrameworkDeadScheduledTask", true);
    	// The pid is captured when the intent is built, which is in the process calling
    	// startWatchdog or stopWatchdog.
    	mLaunchIntent.putExtra("nOriginalProcessId", android.os.Process.myPid());
    	mLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	return mLaunchIntent;
    }
    
    public static void startWatchdog() {
        Context context = xoneApp.getContext();
        
        Intent mLaunchIntent = getServiceLaunchIntent(context);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
        // rescheduling refreshes the stored pid to the current process.
        PendingIntent mUpdateAlarmPendingIntent = 
        		PendingIntent.getService(context, nAlarmId, mLaunchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        // The first check comes about 20 s after now on the elapsed-time clock, which wakes the
        // device. The checks then repeat inexactly at roughly the same interval.
        mgr.setInexactRepeating(
        	AlarmManager.ELAPSED_REALTIME_WAKEUP, 
        	SystemClock.elapsedRealtime() + nWatchDogCheckInterval, 
        	nWatchDogCheckInterval, 
        	mUpdateAlarmPendingIntent);
    }
    
    private static void stopWatchdog() {
        Context context = xoneApp.getContext();
        
        Intent mLaunchIntent = getServiceLaunchIntent(context);        
        // An equivalent intent and the same request code are rebuilt so AlarmManager.cancel can
        // find the alarm that startWatchdog scheduled.
        PendingIntent mUpdateAlarmPendingIntent = PendingIntent.getService(
        		context, nAlarmId, mLaunchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(mUpdateAlarmPendingIntent);
    }

	public static void startForegroundDummyService(String sTitle, String sText) {	
		putNewNotificationTitle(sTitle);
		putNewNotificationText(sText);
		
		Intent mServiceIntent = new Intent();
		
		mServiceIntent.putExtra("text", sText);
        mServiceIntent.setClass(xoneApp.getContext(), DummyForegroundService.class);
        xoneApp.getContext().startService(mServiceIntent);
    }
    
    public static void stopForegroundDummyService() {
    	// The watchdog is stopped before the service so a pending alarm cannot start it again.
    	stopWatchdog();
    	      	
		Intent mServiceIntent = new Intent();
        mServiceIntent.setClass(xoneApp.getContext(), DummyForegroundService.class);
        xoneApp.getContext().stopService(mServiceIntent);
    }
}
