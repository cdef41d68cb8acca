package com.pelvera.tracking;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.text.TextUtils;

import java.util.List;

public class GPSUtils {
	
	/**
	 * True when the foreground activity is one of four location consent or settings screens,
	 * checked in order until one matches. A null manager or missing task data gives false.
	 */
	public static boolean isLocationSourcesWindowVisible(final ActivityManager mActivityManager) {
		boolean bOut = false;
		
		if (mActivityManager != null) {
			
			// Only the topmost task is requested, so only the foreground activity is compared.
			final List<ActivityManager.RunningTaskInfo> mTaskInfo = mActivityManager.getRunningTasks(1);
			if (mTaskInfo != null) {
				final ActivityManager.RunningTaskInfo mRunningTaskInfo = mTaskInfo.get(0);
				
				if (mRunningTaskInfo != null) {
					final ComponentName mComponentInfo = mRunningTaskInfo.topActivity;
					
					if (mComponentInfo != null) {
						bOut = isWindowVisible(
							mComponentInfo, 
							"com.google.android.location",
							"com.google.android.location.ConfirmAlertActivity"
						);
						
						if (!bOut) {
							bOut = isWindowVisible(
								mComponentInfo, 
								"com.google.android.gms",
								"com.google.android.location.network.ConfirmAlertActivity"
							);	
						}
						
						if (!bOut) {
							bOut = isWindowVisible(
								mComponentInfo, 
								"com.android.settings",
								"com.android.settings.SubSettings"
							);	
						}						
						
						if (!bOut) {
							bOut = isWindowVisible(
								mComponentInfo, 
								"com.android.settings",
								"com.android.settings.Settings$LocationSettingsActivity"
							);	
						}
					}	
				}				
			}
		}
		
		return bOut;
	}
	
	/**
	 * Package and class are compared separately and must both match exactly, case included. An
	 * empty package or class on the component gives false.
	 */
	public static boolean isWindowVisible(final ComponentName mComponentInfo, final String sPackageName, final String sClassName) {
		boolean bOut = false;
		
		final String sVisiblePackageName = mComponentInfo.getPackageName();						
		if (!TextUtils.isEmpty(sVisiblePackageName)) {
			if (sVisiblePackageName.compareTo(sPackageName) == 0) {												
				final String sVisibleClassName = mComponentInfo.getClassName();
				if (!TextUtils.isEmpty(sVisibleClassName)) {
					bOut = (sVisibleClassName.compareTo(sClassName) == 0);
				}
			}
		}
										
		return bOut;
	}
}
