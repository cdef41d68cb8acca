/*
 * Takes barcode text broadcast by a hardware scanner and hands it to the most recent edit screen.
 * onReceive picks the extras key by matching the intent action against three known actions, trims
 * a trailing newline, then asks getFrameworkStatus whether the app can accept input.
 * getFrameworkStatus in turn uses getVisibleActivityPackageName to see which package is in the
 * foreground. Each early exit only writes a debug log, so a scan that cannot be delivered is
 * dropped.
 */
package com.pelvera.android.framework.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;

import java.util.List;

public class HardwareBarcodeScannerReceiver extends BroadcastReceiver
{
	/**
	 * Each action constant is matched exactly against the incoming intent action and decides which
	 * extras key holds the scanned text.
	 */
	public static final String DATAWEDGE_SCANNER_RESULT_ACTION = "com.symbol.datawedge.DWDEMO";
	public static final String ITOS_SCANNER_RESULT_ACTION = "com.barcode.sendBroadcast";
	public static final String UNITECH_SCANNER_RESULT_ACTION = "unitech.scanservice.data";
	
    public HardwareBarcodeScannerReceiver() {}
    
    @Override
    public void onReceive(Context mContext, Intent mIntent) 
    {
		String sAction = mIntent.getAction(); 
		
		if (TextUtils.isEmpty(sAction))
		{
			Utils.DebugLog("XoneAndroidFramework", "HardwareBarcodeScannerReceiver invoked but intent.getAction() is empty!");
		}
		else
		{
			Bundle mBundle = mIntent.getExtras();
			
			if (mBundle == null)
			{
				Utils.DebugLog("XoneAndroidFramework", "HardwareBarcodeScannerReceiver invoked but intent.getExtras() == null!");
			}
			else
			{
				String sData = null;
				
				// An action that matches none of the three leaves sData null, which the empty
				// check below logs and drops.
				if (sAction.compareTo(UNITECH_SCANNER_RESULT_ACTION) == 0)
				{
					sData = mBundle.getString("text");
				}
				else if (sAction.compareTo(ITOS_SCANNER_RESULT_ACTION) == 0)
				{
					sData = mBundle.getString("BARCODE");
				}
				else if (sAction.compareTo(DATAWEDGE_SCANNER_RESULT_ACTION) == 0)
				{
					sData = mBundle.getString("com.symbol.datawedge.data_string");
				}
				
				if (TextUtils.isEmpty(sData))
				{
					Utils.DebugLog("XoneAndroidFramework", "HardwareBarcodeScannerReceiver invoked but sData is empty!");
				}
				else
				{
					// Only one trailing newline is cut, e.g. "123\n" becomes "123"; lastIndexOf
					// points at the final character here because the string is known to end with
					// "\n".
					if (sData.endsWith("\n")) sData = sData.substring(0, sData.lastIndexOf("\n"));
					
					// Only FRAMEWORK_STATUS_NOT_RUNNING blocks delivery;
					// FRAMEWORK_STATUS_NOT_LOGGED_IN_YET still falls through to the edit view
					// lookup.
					final int nStatus = getFrameworkStatus();
					
					if (nStatus == Utils.FRAMEWORK_STATUS_NOT_RUNNING)
						Utils.DebugLog("XoneAndroidFramework", "HardwareBarcodeScannerReceiver invoked but framework is not running.");
					else
					{
						// The cast runs before the null and instanceof checks; a result that is
						// not an EditView is ignored without any log.
						IXoneActivity mLastEditView = (IXoneActivity) xoneApp.getApplication().getLastEditView();
						
						if (mLastEditView == null)
							Utils.DebugLog("XoneAndroidFramework", "HardwareBarcodeScannerReceiver invoked but getLastEditView() == null!");
						else if (mLastEditView instanceof EditView)
						{
							// The view is fetched again rather than reusing mLastEditView, so the
							// instanceof check above covers it only when both calls return the
							// same view.
							EditView lastEditView = (EditView) xoneApp.getApplication().getLastEditView();
							
							// A false result is only logged; the scanned text is not kept or
							// retried.
							if (!lastEditView.updateBarcodeProperty(sData))
							{
								Utils.DebugLog("XoneAndroidFramework", "HardwareBarcodeScannerReceiver error, could not update barcode property. Is attribute barcode=\"true\" present on the collection?");
							}
						}
						
					}
				}
			}
		}
    }
    
    // FRAMEWORK_STATUS_NOT_RUNNING = framework not running, otherwise running
    private static int getFrameworkStatus()
    {
    	// Without app data the result is FRAMEWORK_STATUS_NOT_RUNNING. With app data but no user,
    	// it is FRAMEWORK_STATUS_NOT_RUNNING when the top package is unknown,
    	// FRAMEWORK_STATUS_NOT_LOGGED_IN_YET when it is this app, and FRAMEWORK_STATUS_RUNNING
    	// otherwise. With a user set it is always FRAMEWORK_STATUS_RUNNING.
    	int nStatus = Utils.FRAMEWORK_STATUS_NOT_RUNNING;
    	
    	if (xoneApp.getApplication().appData() != null)
    	{
    		// The package lookup runs even when a user is set, although its result is used only in
    		// the no-user branch.
    		String sVisiblePackageName = getVisibleActivityPackageName();
    		
    		if (xoneApp.getApplication().appData().getUser() == null)
    		{
    			if (TextUtils.isEmpty(sVisiblePackageName))
    				return nStatus;
    			
	    		if (sVisiblePackageName.compareTo(xoneApp.getApplication().getPackageName()) == 0)
	    			return Utils.FRAMEWORK_STATUS_NOT_LOGGED_IN_YET;
    		}
    		
    		nStatus = Utils.FRAMEWORK_STATUS_RUNNING;
    	}
    	
    	return nStatus;
    }
    
    /**
     * Reads the package of the top activity of the most recent running task; any exception, such
     * as an empty task list, is caught and gives null, which getFrameworkStatus treats as not
     * running when no user is set.
     */
    public static String getVisibleActivityPackageName() 
	{
		try
		{
	       final ActivityManager activityManager = (ActivityManager) xoneApp.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
	       final List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
	       
	       return taskInfo.get(0).topActivity.getPackageName();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
	    return null;
	}
}
