package com.pelvera.android.framework;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.GravityCompat;
import android.text.TextUtils;
import android.view.View;

import com.pelvera.addons.signgesture.XoneSign;
import com.pelvera.android.framework.controls.FullDrawerLayout;
import com.pelvera.android.framework.controls.XOneDrawing;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneGenericException;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject, IDisposable
{	
	/**
	 * Keyed by notification ID and holds the node to run when that notification is clicked.
	 * Entries are added by doShowNotification only when the ID is absent and are removed by
	 * dismissNotification. The map is static and has no synchronization.
	 */
	public static HashMap<Integer, RunnableExecuteNode> mapRunnables = new HashMap<>();
	
	/**
	 * Blocks the calling thread for whole seconds; for example, 3 blocks it for three seconds.
	 * Zero or a negative value returns false without sleeping, and an interrupt returns false.
	 */
	@ScriptAllowed
	public static boolean sleep(Object ... FunctionParams) throws Exception {
		String FunctionName = "Sleep";
		boolean result = true;

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		long nSeconds = NumberUtils.SafeToLong(FunctionParams[0]);
		if (nSeconds > 0)
		{
			try {
				TimeUnit.SECONDS.sleep(nSeconds);
			} catch (Exception ex) {
				ex.printStackTrace();
				
				result = false;
			}
		}
		else result = false;
		
		return result;
	}
	@ScriptAllowed
	public static boolean startReplica() throws Exception {
		boolean result = false;
		// False means there is no main entry. True only means the request was issued.
		if (xoneApp.get().getMainEntry() != null)
		{
			xoneApp.get().getMainEntry().startReplicator();
			result = true;
		}
		return result;
	}
	@ScriptAllowed
	public static boolean stopReplica() throws Exception {
		boolean result = false;
		if (xoneApp.get().getMainEntry() != null)
		{
			xoneApp.get().getMainEntry().startReplicator("com.pelvera.android.framework.replica.stop");
			result = true;
		}
		return result;
	}
	/**
	 * Returns true only when the message was posted. Any exception is swallowed and gives false.
	 */
	@ScriptAllowed
	public static boolean relayout() {
		boolean result = false;
		
		try {
			IXoneActivity editView = (IXoneActivity)	xoneApp.get().getLastEditView();
			if (editView != null)
			{
				Message msg = editView.getHandler().obtainMessage();
				msg.what = 1016;
				editView.getHandler().sendMessage(msg);
				
				result = true;
			}
		}
		catch (Exception ex) {}
		
		return result;		
	}
	/**
	 * The result only reports that work was queued on the UI thread. A missing drawer or an error
	 * inside the runnable is only logged.
	 */
	@ScriptAllowed
	public static boolean showNavigationDrawer(final Object... FunctionParams) throws Exception {
		final String FunctionName = "ShowNavigationDrawer";
		boolean result = true;
		
		final XoneBaseActivity baseActivity = (XoneBaseActivity) xoneApp.get().getCurrentActivity();
		if (baseActivity == null) {
			Utils.DebugLog("XoneAndroidFramework",  FunctionName + "(): Error, getCurrentActivity() == null");
			result = false;
		}
		else {
			baseActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					try {
						String sOrientation = "left";
						// Any parameter count other than one falls back to "left".
						if (FunctionParams != null && FunctionParams.length == 1) {
							sOrientation = StringUtils.SafeToString(FunctionParams[0]);
						}
						FullDrawerLayout drawer = (FullDrawerLayout)baseActivity.findViewById(R.id.drawer_layout);
						if (drawer == null) 
							Utils.DebugLog("XoneAndroidFramework", "ShowNavigationDrawer(): No drawer layout found. Is the drawer correctly defined?");
						else {
							// Drawers are closed first, so only the requested side ends up open. A
							// value other than "left" or "right" just closes them. The comparison
							// is case-sensitive.
							drawer.closeDrawers();
							if (sOrientation.compareTo("left") == 0)	drawer.openDrawer(GravityCompat.START);
							else if (sOrientation.compareTo("right") == 0) drawer.openDrawer(GravityCompat.END);
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		return result;
	}
	@ScriptAllowed
	public static boolean hideNavigationDrawer() throws Exception {
		final String FunctionName = "HideNavigationDrawer";
		boolean result = true;
		
		final XoneBaseActivity baseActivity = (XoneBaseActivity) xoneApp.get().getCurrentActivity();
		if (baseActivity == null) {
			Utils.DebugLog("XoneAndroidFramework",  FunctionName + "(): Error, getCurrentActivity() == null");
			result = false;
		}
		else {
			baseActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() {
					try {
						FullDrawerLayout drawer = (FullDrawerLayout)baseActivity.findViewById(R.id.drawer_layout);
						if (drawer == null) 
							Utils.DebugLog("XoneAndroidFramework", "HideNavigationDrawer(): No drawer layout found. Is the drawer correctly defined?");
						else drawer.closeDrawers();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
		return result;
	}
	/**
	 * Takes one or two params. If a second param is given, it must be non-empty. With one param, a
	 * null file name is passed on.
	 */
	@ScriptAllowed
	public static boolean saveDrawing(Object ... FunctionParams) throws Exception {
		String FunctionName = "SaveDrawing";
		
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		if (FunctionParams.length != 1 && FunctionParams.length != 2) {
			// Reached only for a bad count. The check against 1 then reports the error.
			Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		}
		
		String sProp = StringUtils.SafeToString(FunctionParams[0]);
		String sFileName = null;
		if (FunctionParams.length == 2) {
			sFileName = StringUtils.SafeToString(FunctionParams[1]);
			if (TextUtils.isEmpty(sFileName)) {
				throw new NullPointerException(FunctionName + "(): sFileName == null");
			}
		}
		
		XOneDrawing vDrawingProperty = getGestureProperty(FunctionName, sProp);
		return vDrawingProperty.ScriptSaveDrawing(sFileName);
	}
	@ScriptAllowed
	public static boolean clearDrawing(Object ... FunctionParams) throws Exception {
		String FunctionName = "ClearDrawing";
		
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		String sProp = StringUtils.SafeToString(FunctionParams[0]);
		XOneDrawing vDrawingProperty = getGestureProperty(FunctionName, sProp);
		vDrawingProperty.ScriptClearDrawing();
		
		return true;		
	}
	/**
	 * Finds the view tagged "##ITEM##" plus the property name under the current content view. For
	 * example, "firma" becomes "##ITEM##firma". Each missing step throws instead of returning
	 * null, so callers can use the result directly. A tagged view of another type fails on the
	 * cast.
	 */
	private static XOneDrawing getGestureProperty(String FunctionName, String sProp)
	{
		XoneBaseActivity baseActivity = (XoneBaseActivity) xoneApp.get().getCurrentActivity();
		if (baseActivity == null) {
			throw new NullPointerException(FunctionName + "(): baseActivity == null");
		}

		/**
		 * vContent puede ser nulo.
		 */
		View vContent = baseActivity.findViewById(android.R.id.content);
		if (vContent == null) {
			throw new NullPointerException(FunctionName + "(): vContent == null");
		}
		
		String sTag = "##ITEM##" + sProp;
		XOneDrawing vDrawingProperty = (XOneDrawing)vContent.findViewWithTag(sTag);
		if (vDrawingProperty == null) {
			throw new NullPointerException(FunctionName + "(): vDrawingProperty == null");
		}		
		
		return vDrawingProperty;
	}
	
	/*
	 * IRuntimeObject impl.
	 */
	@Override
	public String getDefaultMethod() {
		return "";
	}
	@Override
	public String getName() {
		return "UserInterface";
	}
	@Override
	public IRuntimeScope getScope() {
		return m_runtime.getCurrentScope();
	}
	/*
	 * End: IRuntimeObject impl.
	 */
	private IScriptRuntime m_runtime;
	/**
	 * Managers are cached by lower-cased name, and PropertyParams are applied only when a manager
	 * is first created. Later calls with other params get the cached manager unchanged. Locale.US
	 * keeps the key the same whatever the device locale is.
	 */
	@Override
	public Object GetPropertyManager(String PropertyName, 
			Object[] PropertyParams) throws XoneScriptException {
		Object propertyManager = null;
		
		if (m_propManagers.containsKey(PropertyName.toLowerCase(Locale.US))) {
			propertyManager = m_propManagers.get(PropertyName.toLowerCase(Locale.US));
		}
		else {
			XoneVBSPropertyManager manager = 
					new XoneVBSPropertyManager(PropertyName, this, m_runtime, 
							GetTypeInfo(PropertyName));
			propertyManager = manager;
			manager.setParameters(PropertyParams);
			
			m_propManagers.put(PropertyName.toLowerCase(Locale.US), manager);
		}		
		return propertyManager;
	}
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		// Uses the same Locale.US lower-casing as the manager cache, so keys match.
		String key = ElementName.toLowerCase(Locale.US);
		return m_lstTypeInfoList.containsKey(key) ? m_lstTypeInfoList.get(key) : null; 
	}
	private Hashtable<String,IRuntimePropertyManager> m_propManagers;
	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;	
	private int nNotificationLedOffMilliseconds;
	private int nNotificationLedOnMilliseconds;
	private int nNotificationLedColor;

	public void doShowNotification(Context mContext, final String sTitle, final String sText, final String sTickerText
				, Integer nNotificationID)
	{
		doShowNotification(mContext, sTitle, sText, sTickerText, null /* mObject */, null /*nodeName*/, nNotificationID);
	}
	/**
	 * The ID is also the PendingIntent request code, so FLAG_CANCEL_CURRENT replaces only the
	 * pending intent of a notification with the same ID. A null ID fails on unboxing, and that
	 * exception is caught and printed below.
	 */
	public void doShowNotification(Context mContext, final String sTitle, final String sText, final String sTickerText
				,IXoneObject mObject, String sNodeName, Integer nNotificationID)
	{
		try {
			Context applicationContext = mContext.getApplicationContext();
			NotificationManager mNotificationManager =
			    (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);			
			NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(applicationContext);			
			mBuilder.setSmallIcon(R.drawable.iconfornotifications);
			if (!TextUtils.isEmpty(sTickerText))
			{
				mBuilder.setTicker(sTickerText);
			}
			mBuilder.setContentText(sText);
			mBuilder.setContentTitle(sTitle);
			mBuilder.setAutoCancel(true);
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			{
				mBuilder.setPriority(Notification.PRIORITY_MAX);
			}
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				// Custom LED values are used only when the color is non-zero and both durations
				// are positive. Otherwise the fixed default below applies.
				if (nNotificationLedColor != 0 
						&& nNotificationLedOnMilliseconds > 0 
						&& nNotificationLedOffMilliseconds > 0)
				{
					mBuilder.setLights(nNotificationLedColor, nNotificationLedOnMilliseconds
							, nNotificationLedOffMilliseconds);
				}
				else {
					mBuilder.setLights(0xFFFFFFFF,1000,1000);
				}
			}
			mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(sText));
			
			Intent mIntent = null;
			if (mObject != null && !TextUtils.isEmpty(sNodeName)) {
				if (mapRunnables == null) mapRunnables = new HashMap<>();
				// A repeat notification with an existing ID keeps the object and node stored
				// first, until dismissNotification removes them.
				if (!mapRunnables.containsKey(nNotificationID)) {
					RunnableExecuteNode runnableOfExecuteNode = new RunnableExecuteNode(mObject, sNodeName);
					mapRunnables.put(nNotificationID, runnableOfExecuteNode);
				}
				mIntent = new Intent(applicationContext, NotificationClickReceiver.class); 
				mIntent.setAction(Intent.ACTION_MAIN);
				mIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				mIntent.putExtra("notificationID", nNotificationID);
			}
			else {
				// This intent has no receiver class and no notificationID extra, so no stored node
				// is tied to the click.
				mIntent = new Intent();
			}
	
			mBuilder.setContentIntent(PendingIntent.getBroadcast(applicationContext, nNotificationID, mIntent
					, PendingIntent.FLAG_CANCEL_CURRENT));

			mNotificationManager.notify(nNotificationID, mBuilder.build());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public static void dismissNotification(Integer notificationID) {
		try {
			if (mapRunnables != null) {
				// The stored node is dropped before cancelling, so a later click on this ID finds
				// nothing to run.
				mapRunnables.remove(notificationID);
			}
			
			NotificationManager notificationManager = 
					(NotificationManager)xoneApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(notificationID);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * The file name carries the current time in milliseconds, as in ph_<millis>.jpg. The path is
	 * stored on the activity before launching, so the result handler can find the file. Errors go
	 * to the activity handler instead of being thrown.
	 */
	private static void loadPhotoIntent(IXoneActivity parent)
	{
		try {
			final java.io.File fDest = 
					new java.io.File(Environment.getExternalStorageDirectory().getAbsolutePath() 
							+ "/xone/"
							+ "tmpfolder/" + java.lang.String.format("ph_%d.jpg", new java.util.Date().getTime()));
			if (!fDest.getParentFile().exists()) fDest.getParentFile().mkdirs();
			parent.setPhotoPath(fDest.getAbsolutePath());
		 
			Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
			i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(fDest));
			i.addFlags(16777216);
			
			((Activity)parent).startActivityForResult(i, 508);
		}
		catch (Exception ex)
		{
			ErrorsJobs.ErrorMessage(parent.getHandler(), 0, "Error", ex.getMessage());
		}
	}
	private static void loadVideoIntent(IXoneActivity parent) {
		try {
			final java.io.File fDest = 
					new java.io.File(Environment.getExternalStorageDirectory().getAbsolutePath() 
							+ "/xone/"
							+ "tmpfolder/" + java.lang.String.format("vd_%d.3gp", new java.util.Date().getTime()));
			if (!fDest.getParentFile().exists()) fDest.getParentFile().mkdirs();
			// Video also records its path through setPhotoPath.
			parent.setPhotoPath(fDest.getAbsolutePath());
		 
			Intent i = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
			i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(fDest));
			i.addFlags(16777216);
			
			((Activity)parent).startActivityForResult(i, 504);
		}
		catch (Exception ex)
		{
			ErrorsJobs.ErrorMessage(parent.getHandler(), 0, "Error", ex.getMessage());
		}
	}
	private static void loadSignIntent(Activity parent, long clearInterval
			, int sFileMaxWidth, int sFileMaxHeight, String sBackground, String sScreenOrientation
			, String sStrokeColor) {
		
		Intent intent = new Intent(parent, XoneSign.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("screen-orientation", sScreenOrientation);
		intent.putExtra("interval", clearInterval);
		intent.putExtra("file-maxwidth", sFileMaxWidth);
		intent.putExtra("file-maxheight", sFileMaxHeight);
		intent.putExtra("imgbk", sBackground);
		intent.putExtra(XoneSign.PROP_ATTR_STROKE_COLOR, sStrokeColor);
		
		parent.startActivityForResult(intent, 505);	
	}
	/**
	 * Returns 0 once a capture was attempted and -1 when there is no edit view. The load methods
	 * catch their own errors, so a failed launch still returns 0.
	 */
	@ScriptAllowed
	public static int startCamera(Object ... FunctionParams) throws Exception {

		int result = -1;
		final String FunctionName = "StartCamera";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		if (FunctionParams.length != 1 && FunctionParams.length != 2) {
			Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
		}		
		final String PropName = StringUtils.SafeToString(FunctionParams[0]);
		String sType = null;
		if (FunctionParams.length == 2) {
			sType = StringUtils.SafeToString(FunctionParams[1]);
		}
		try {
			IXoneActivity editView = (IXoneActivity)	xoneApp.get().getLastEditView();
			if (editView != null)
			{
				// The property is selected before launching, so the result is stored on it.
				editView.setPropSelected(PropName);
				

				// Only "video", in any case, picks video. Anything else, or no second param, picks
				// photo.
				if (!TextUtils.isEmpty(sType) && sType.compareToIgnoreCase("video") == 0){					
					loadVideoIntent(editView);
					result = 0;
				}
				else 
				{
					loadPhotoIntent(editView);
					result = 0;
				}
			}
		}
		catch (Exception ex) {ex.printStackTrace();}
		

		return result;
	}
	/**
	 * Takes 3 to 6 params, and the optional ones must be given in order: background, orientation,
	 * stroke color. Throws if there is no edit view or the property does not exist.
	 */
	@ScriptAllowed
	public static int startSignature(Object ... FunctionParams) throws Exception {
		String FunctionName = "StartSignature";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		if (FunctionParams.length < 3 || FunctionParams.length > 6) {
			throw new XoneGenericException(-92119, "Error de ejecuci\u00ef\u00bf\u00bdn. N\u00ef\u00bf\u00bdmero incorrecto de par\u00ef\u00bf\u00bdmetros para '" + FunctionName + "'");
		}
		XoneBaseActivity mCurrentXOneActivity = (XoneBaseActivity)xoneApp.get().getLastEditView();
		if (mCurrentXOneActivity == null) {
			throw new Exception(FunctionName + "(): Error, mCurrentXOneActivity == null");
		}
		String sDestinationProperty = StringUtils.SafeToString(FunctionParams[0]);
		int nFileMaxWidth = NumberUtils.SafeToInt(FunctionParams[1]);
		int nFileMaxHeight = NumberUtils.SafeToInt(FunctionParams[2]);
		String sBackground = null;
		if (FunctionParams.length >= 4)
			sBackground = Utils.getAbsolutePath(xoneApp.get().getAppName()
					, xoneApp.get().getExecutionPath(), StringUtils.SafeToString(FunctionParams[3]));
		
		String sScreenOrientation = null;
		if (FunctionParams.length >= 5)
			sScreenOrientation = StringUtils.SafeToString(FunctionParams[4]);
		
		String sStrokeColor = null;
		if (FunctionParams.length >= 6)
			sStrokeColor = StringUtils.SafeToString(FunctionParams[5]);
		
		int result = -1;
		// This check is outside the try, so a missing property throws instead of returning -1.
		if (!mCurrentXOneActivity._objItem.FieldExists(sDestinationProperty)) {
			throw new Exception(FunctionName + "(): Error, property " + sDestinationProperty + " does not exist");
		}
		try {
			mCurrentXOneActivity.setPropSelected(sDestinationProperty);
			// The clear interval is always 120000 here.
			loadSignIntent(mCurrentXOneActivity, 120000
					, nFileMaxWidth, nFileMaxHeight, sBackground, sScreenOrientation, sStrokeColor);
			result = 0;
		}
		catch (Exception ex) {ex.printStackTrace();}
		return result;
	}
	/**
	 * Takes one or two params, and the capture object name defaults to an empty string. Returns -1
	 * when there is no edit view or an exception was caught.
	 */
	@ScriptAllowed
	public int captureImage(Object ... FunctionParams) throws Exception 
	{
		int result = -1;
		String FunctionName = "CaptureImage";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		if (FunctionParams.length != 1 && FunctionParams.length != 2) {
			throw new XoneGenericException(-92119, "Error de ejecuci\u00ef\u00bf\u00bdn. N\u00ef\u00bf\u00bdmero incorrecto de par\u00ef\u00bf\u00bdmetros para '" + FunctionName + "'");
		}
		String sPropName = StringUtils.SafeToString(FunctionParams[0]);
		String sCaptureObjectName = "";
		if (FunctionParams.length > 1) {
			sCaptureObjectName = StringUtils.SafeToString(FunctionParams[1]);
		}
		
		try {
			EditView editView = 	(EditView)xoneApp.get().getLastEditView();
			if (editView != null) {
				result = takePhotoOfView(editView, editView.getCurrentXoneObject()
						, sPropName, sCaptureObjectName);
			} 
		}
		catch (Exception ex) {ex.printStackTrace();}

		return result;
	}
	
}
