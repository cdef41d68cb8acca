package com.pelvera.android.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.pelvera.android.calendarlink.XoneCalendarLink;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.xml.XmlNode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import xone.interfaces.IRuntimeObject;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/*
 * Script-callable UI helpers: merging images, downloads, group display, keyguard and wake handling,
 * delayed actions, wait dialogs, Wi-Fi control, photo capture, soft keyboard,
 * language switching and calendar entries.
 */
@SuppressWarnings("deprecation")
@ScriptAllowed()
public class XoneGlobalUI implements IRuntimeObject ,IDisposable
{
	@ScriptAllowed
	public boolean mergeImagesLeftToRight(Object...FunctionParams) throws Exception
	{
		boolean bResult = false;
		ArrayList<String>alFiles = new ArrayList<String>();
		String sDestination = Utils.getAbsolutePath(xoneApp.get().getAppName(), 
				xoneApp.get().getExecutionPath(), 
				StringUtils.SafeToString(FunctionParams[0]),
				false, 1);
		File image;
		
		// The first argument is the destination; the remaining ones are source images in
		// left-to-right order.
		for(int i = 1; i < FunctionParams.length;i++){
			image = new File(Utils.getAbsolutePath(xoneApp.get().getAppName(), 
					xoneApp.get().getExecutionPath(), 
					StringUtils.SafeToString(FunctionParams[i]),
					false, 1));
			// All sources are checked before merging, so a missing image leaves no partial output.
			if (!image.isFile())
				throw new Exception("La imagen " + image.getAbsolutePath() + " no existe");
			alFiles.add(image.getAbsolutePath());
		}
		
		FileUtils.mergeImagesLeftToRight(sDestination, alFiles);
		File f = new File(sDestination);
		// The result only reflects that the destination file exists after the merge.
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
				
		// Blocks the calling thread until the download completes.
		return Utils.downloadFileSync(urlToDownload, target);
		
	}
	
	@ScriptAllowed
	public int showGroup(Object...FunctionParams) throws Exception
	{
		int iResult= -1;
		
		String FunctionName = "ShowGroup";
		
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 5);
		
		
		// A script number arrives as Double; converting to int sends the group id as a whole
		// number, e.g. 3.0 becomes "3".
		Object mGroupId = FunctionParams[0]; 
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
				// The bundle keys and message code must match what the edit view's handler reads.
				Message msg = editView.getHandler().obtainMessage();
				Bundle b = new Bundle();
				b.putString("group", sId);
				b.putString("intransition", inTransition);
				b.putInt("intransition_duration", inTransitionDuration);
				b.putString("outtransition", outTransition);
				b.putInt("outtransition_duration", outTransitionDuration);
				msg.setData(b);
				msg.what = 1008;
				editView.getHandler().sendMessage(msg);
				// 0 only when the message was posted; -1 when there is no edit view or posting
				// failed.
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
			
			
			// A frame has no group of its own, so it is resolved through the properties it
			// contains.
			if (sNodeType.compareTo("frame") == 0){ 
				sGroup = getGroupFromFrame(mObject, sNodeName);
			}
			else
				sGroup = mObject.FieldPropertyValue(sNodeName, "group");
			
			final String s = sGroup;
			
			// ShowTabById changes views, so it must run on the UI thread.
			mLastEditView.runOnUiThread(new Runnable(){
				@Override
				public void run(){
					mLastEditView.ShowTabById(s, null, 0, null, 0, null);
				}
			});	
		}
		catch (Exception ex)
		{
			// Any failure, including no current edit view, yields -1 rather than an exception.
			iResult = -1;
		}

		return iResult;
	}
	
	/**
	 * Looks for a prop tied to the frame name and returns that prop's group; failing that, finds a
	 * frame tied to it and recurses with that frame's own name. Returns "" when nothing matches or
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
	
	 /**
	  * Non-null exactly while this instance holds the keyguard disabled.
	  */
	 private KeyguardManager.KeyguardLock mKeyguardLock = null;

	@ScriptAllowed
	public int disableKeyguard()
	{
		int iRet = 0;
		String FunctionName = "DisableKeyguard";
		try
		{
			// Disabling twice is a no-op that still reports success.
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
			// Re-enables and clears the lock on failure so the field matches the real keyguard
			// state.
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
			// Enabling without a prior disable returns -1.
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
		// Local lock with a timeout: it releases itself, so no reference is kept.
		PowerManager.WakeLock mWakeLock = null;
		try
		{
			PowerManager pm = (PowerManager)xoneApp.getContext().getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | 
					PowerManager.ACQUIRE_CAUSES_WAKEUP,FunctionName);

			// 15000 ms is used when the system timeout setting is absent.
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
		
		// Delay is in seconds and may be fractional: 1.5 becomes 1500 ms.
		double nDelay = NumberUtils.SafeToDouble(FunctionParams[1]);

		if(TextUtils.isEmpty(NodeName))
			throw new NullPointerException(FunctionName + "(): Node name is empty");

		try
		{
			EditView editView = (EditView)xoneApp.get().getLastEditView();
			// Returns -1 without scheduling when there is no edit view or scheduler.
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
		// moveTaskToFront needs API 11; on older devices this does nothing and still returns 0.
		if(Build.VERSION.SDK_INT >= 11)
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
				msg.what = 1015;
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
				msg.what = 1014;
				Bundle b = new Bundle();
				// Sends an empty title so only the message and progress value change.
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
	
	private WifiManager wifiManager;

	@ScriptAllowed
	public int startWifi(){
		wifiManager = (WifiManager)xoneApp.get().getSystemService(Context.WIFI_SERVICE);

		// Changes the Wi-Fi state only when it differs; always returns 0.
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
		// Returns 1 or 0 rather than a boolean for script callers.
		return wifiManager.isWifiEnabled()?1:0;
	}
	
	private Camera mCameraDevice;

	@ScriptAllowed
	public boolean takePhoto(Object...FunctionParams) throws Exception
	{
		boolean bReturn = false;
		
		String FunctionName = "TakePhoto";
		
		int nFileWidth, nFileHeight;
		
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		
	    // Accepts either one argument (file name) or three (file name, width, height); any other
	    // count goes through the count check.
	    if (FunctionParams.length != 1 && FunctionParams.length != 3)
	    	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 4);
		    
	    
		// Lower-casing with Locale.US keeps the stored name independent of the device locale, so
		// an 'I' never becomes a dotless 'ı'.
		final String sFileName = StringUtils.SafeToString(FunctionParams[0]).toLowerCase(Locale.US);
		
		// -1 marks a missing or unreadable size; custom sizes are used only when both width and
		// height are valid, otherwise 640x480.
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
		    	mCameraDevice = Camera.open();
		    	
	    		Camera.Parameters cParam = mCameraDevice.getParameters();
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
		    	
	    		
		    	// Callbacks in order: shutter, raw, postview (none) and JPEG; only the JPEG
		    	// callback stores the image.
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

						// Runs after takePhoto has returned, so a true result means the picture
						// was requested, not that the file was written.
						@Override
						public void onPictureTaken(byte[] data, Camera camera) {
							try
							{
								File fDest;
						    	
					    		fDest = new File(xoneApp.get().getFilesPath(sFileName));

								// Parent folders are created first because FileOutputStream does
								// not create missing directories.
								if(fDest.getParentFile().exists() == false)
								{
									fDest.getParentFile().mkdirs();
								}
					            
					            FileOutputStream fos = new FileOutputStream(fDest);
					            fos.write(data);
					            fos.close();
				            }
				            catch(Exception ex)
				            {
				            	ex.printStackTrace();
				            }
			            
				            // The camera is released here even when writing fails, so the next
				            // Camera.open() can succeed.
				            mCameraDevice.release();
						}});
		    	
		    	bReturn = true;
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    		// Releases the camera if setup or the capture request failed after Camera.open().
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
		    	
		    	// With a property name, focuses that field's edit text; without one, uses the view
		    	// that already has focus.
		    	if(FunctionParams != null)
		    	{
		    		final View vFinalView;
			    	String sProperty;
			    	
		    		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		    		sProperty = StringUtils.SafeToString(FunctionParams[0]);
		    		if(TextUtils.isEmpty(sProperty) == false)
		    		{
		    			// Field views are found by a tag made of the "##ITEM##" prefix and the
		    			// property name.
		    			String sTag = "##ITEM##" + sProperty;

		    			vView = mActivity.findViewById(android.R.id.content).findViewWithTag(sTag);
		    			
		    			if(vView != null)
		    			{
		    				vView = vView.findViewById(R.id.edittext);
		    				if(vView != null)
		    				{
		    					vFinalView = vView;
		        		    	// Posting defers focus and keyboard until the view is attached and
		        		    	// laid out.
		        		    	vView.post(new Runnable(){
		    						@Override
		    						public void run() {
		        		            	if (vFinalView.requestFocus())
		        		            		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		    						}});	
		        		    	// Returns 1 once the request is posted, 0 when the keyboard was
		        		    	// toggled directly, -1 if nothing was done.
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
		    	// Without a focused view there is no window token, so the result stays -1.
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

			 // Lower-cased with Locale.US so the stored code does not depend on the current
			 // locale.
			 String language = StringUtils.SafeToString(FunctionParams[0]).toLowerCase(Locale.US);

			 // An empty language skips the locale change but is still stored and the app still
			 // restarts.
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
			 // commit() writes synchronously, so the language is saved before the app is closed
			 // below.
			 prefs.commit();

			 // Close the running app and relaunch it so the new locale is applied
			 String packageName = xoneApp.getContext().getPackageName();
			 xoneApp.get().appData().FailWithMessage(-11888, "##EXITAPP##");

			 Intent launchIntent = xoneApp.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
			 launchIntent.setClass(xoneApp.getContext(), mainEntry.class);
			 // CLEAR_TOP drops activities above the main entry so the app restarts from it with
			 // the new locale.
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
		
		// Keys use the calendar provider's event column names; times are milliseconds since the
		// epoch.
		Bundle b = new Bundle();
		
		b.putString("title", title);
		b.putString("description", description);
		b.putString("eventLocation", location);
		b.putLong("dtstart", dtStart.getTimeInMillis());
		b.putLong("dtend", dtEnd.getTimeInMillis());
		b.putInt("allDay", 0);
		b.putInt("hasAlarm", 1);
		
		// Uses the current activity when there is one, otherwise the application context.
		if(xoneApp.get().getCurrentActivity() != null)
			return XoneCalendarLink.addCalendarItem(xoneApp.get().getCurrentActivity(), b);
		else
			return XoneCalendarLink.addCalendarItem(xoneApp.get(), b);
	}
	
}
