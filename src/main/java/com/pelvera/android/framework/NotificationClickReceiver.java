/*
 * Handles a tap on a notification. It runs the runnable stored under the intent's "notificationID"
 * in XoneGlobalUI.mapRunnables and then removes it. If nothing is stored, it restarts the app when
 * the app is no longer alive. The app counts as dead with no app data, no main entry activity, or
 * a destroyed one. runApp starts the package's launch intent in a fresh task, marked with
 * "bIsFrameworkDeadReset".
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

public class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context mContext, Intent mIntent) {
	if (mIntent != null) {
	    // -1 marks a missing id, and such broadcasts are ignored.
	    int nNotificationID = mIntent.getIntExtra("notificationID", -1);

	    if ((XoneGlobalUI.mapRunnables != null) && (nNotificationID != -1)) {
		RunnableExecuteNode mRunnable = XoneGlobalUI.mapRunnables.get(nNotificationID);

		if (mRunnable == null) {
		    NotificationClickReceiver.runAppIfDead();
		} else {
		    mRunnable.run();
		    // A runnable is removed once it has run, so a second tap with the same id takes the
		    // restart path instead.
		    XoneGlobalUI.mapRunnables.remove(Integer.valueOf(nNotificationID));
		}
	    }
	}
    }

    public static boolean runAppIfDead() {
	if (isAppDead()) {
	    NotificationClickReceiver.runApp();

	    return true;
	}

	return false;
    }

    public static boolean isAppDead() {
	IXoneApp mApplication = xoneApp.getAppData();

	if (mApplication != null) {
	    IXoneAndroidApp mApp = xoneApp.getApplication();
	    Activity mMainEntry = mApp.getMainEntry();

	    // Activity.isDestroyed exists only from API 17, so on older versions only a null main
	    // entry counts as dead.
	    if ((mMainEntry == null) || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && mMainEntry.isDestroyed())) {
		return true;
	    } else {
		return false;
	    }
	}

	return true;
    }

    public static void runApp() {
	Intent mRestartFrameworkIntent = xoneApp.getContext().getPackageManager()
		.getLaunchIntentForPackage(xoneApp.getContext().getPackageName());
	// NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK discards
	// any task that already exists.
	mRestartFrameworkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	mRestartFrameworkIntent.putExtra("bIsFrameworkDeadReset", true);
	xoneApp.getContext().startActivity(mRestartFrameworkIntent);
    }
}
