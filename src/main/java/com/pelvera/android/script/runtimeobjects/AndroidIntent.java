/*
 * Builds a single Android Intent for a script and then uses it to start an activity, start or stop
 * a service, or send a normal or ordered broadcast. Scripts reach it through Invoke, which maps
 * case-insensitive function names onto the @ScriptAllowed methods, or by calling those methods
 * directly; GetTypeInfo serves parameter descriptions built once in the constructor. Each builder
 * method changes the one held Intent and returns this, so settings pile up across chained calls
 * until a start or send call uses them. getLaunchIntentForPackage replaces the Intent, so any
 * settings made before it are lost. Actions, categories and flags given as a class name plus a
 * static field name are read by reflection and cached in static maps that all instances share.
 */
package com.pelvera.android.script.runtimeobjects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * 
 *         Object that allow you make an Intent to start an activity/service or
 *         send broadcasts
 *         
 */
@ScriptAllowed
public class AndroidIntent implements IRuntimeObject, IDisposable {

	/**
	 * Parameter descriptions keyed by lowercased function name, so GetTypeInfo can match any
	 * casing.
	 */
	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;
	/**
	 * Holds the application context rather than the caller's context, so starting an activity has
	 * to go through getActivity.
	 */
	private Context mContext;
	private IScriptRuntime m_runtime;
	/**
	 * The Intent being built; every builder call mutates this same object until
	 * getLaunchIntentForPackage swaps it out.
	 */
	private Intent mTargetIntent;
	/**
	 * Static caches keyed as "className.fieldName" keep reflection results for the life of the
	 * process, across every instance and across dispose.
	 */
	private static HashMap<String, String> mCachedActions = new HashMap<String, String>();
	private static HashMap<String, String> mCachedCategories = new HashMap<String, String>();
	/**
	 * Flags are cached as Integer and checked against null, so a cached value of 0 is still reused
	 * instead of being looked up again.
	 */
	private static HashMap<String, Integer> mCachedFlags = new HashMap<String, Integer>();

	public AndroidIntent(Context context, IScriptRuntime Runtime) {
		m_lstTypeInfoList = null;
		mContext = null;
		m_runtime = null;
		mTargetIntent = null;
		// Only the application context is kept; getActivity later casts it to IXoneAndroidApp, so
		// the application object must implement that interface.
		mContext = context.getApplicationContext();
		m_runtime = Runtime;
		CreateTypeInfoData();
		// The Intent starts empty: no action, data, component or extras.
		mTargetIntent = new Intent();
	}

	@Override
	public String getName() {
		return AndroidIntent.class.getSimpleName();
	}

	@Override
	public String getDefaultMethod() {
		// An empty name means this object has no default method.
		return "";
	}

	@Override
	public IRuntimeScope getScope() {
		// The scope is read from the runtime on each call, so it reflects whatever scope is
		// current at that moment; m_runtime is null after dispose.
		return m_runtime.getCurrentScope();
	}

	/**
	 * Every entry is stored under its lowercased name to match the lookup in GetTypeInfo. The
	 * third AddParam argument is true only for SetAction's field and SendBroadcast's
	 * receiverpermission, and the matching methods accept calls where each of those is left out.
	 */
	private void CreateTypeInfoData() {
		m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
		XoneVBSTypeInfoHolder ti = null;

		ti = new XoneVBSTypeInfoHolder("SetAction", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("action", 1, false);
		ti.AddParam("field", 1, true);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

		ti = new XoneVBSTypeInfoHolder("SetData", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("uri", 1, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
		
		ti = new XoneVBSTypeInfoHolder("SetType", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("type", 1, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
		
		ti = new XoneVBSTypeInfoHolder("SetPackage", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("packagename", 1, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
		
		ti = new XoneVBSTypeInfoHolder("SetClassName", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("packagename", 1, false);
		ti.AddParam("classname", 1, false);		
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
		
		ti = new XoneVBSTypeInfoHolder("AddCategory", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("category", 1, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
		
		ti = new XoneVBSTypeInfoHolder("AddFlag", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("flags", 1, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
				
		ti = new XoneVBSTypeInfoHolder("PutStringExtra", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("name", 1, false);
		ti.AddParam("value", 1, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
		
		ti = new XoneVBSTypeInfoHolder("PutIntegerExtra", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("name", 1, false);
		ti.AddParam("value", 2, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
		
		ti = new XoneVBSTypeInfoHolder("PutBooleanExtra", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("name", 1, false);
		ti.AddParam("value", 6, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

		ti = new XoneVBSTypeInfoHolder("GetLaunchIntentForPackage", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("packagename", 1, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
		
		ti = new XoneVBSTypeInfoHolder("GetMyPackageName", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
		
		ti = new XoneVBSTypeInfoHolder("StartActivity", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

		ti = new XoneVBSTypeInfoHolder("StartService", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

		ti = new XoneVBSTypeInfoHolder("StopService", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

		ti = new XoneVBSTypeInfoHolder("SendBroadcast", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("receiverpermission", 1, true);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
		
		ti = new XoneVBSTypeInfoHolder("SendOrderedBroadcast", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("receiverpermission", 1, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		IRuntimeTypeInfo runtimetypeinfo = null;
		String sElementName = ElementName.toLowerCase();
		if (m_lstTypeInfoList.containsKey(sElementName))
			runtimetypeinfo = m_lstTypeInfoList.get(sElementName);
		return runtimetypeinfo;
	}

	@Override
	public Object GetPropertyManager(String PropertyName, Object PropertyParams[]) throws XoneScriptException {
		return null;
	}
	
	@Override
	public Object Invoke(String FunctionName, int FunctionType, Object FunctionParams[]) throws Exception {
		Object result = null;
		String sFunctionNameLowerCase = FunctionName.toLowerCase();
		
		if (sFunctionNameLowerCase.compareTo("setpackage") == 0)
			result = setPackage(FunctionParams);
		else if (sFunctionNameLowerCase.compareTo("setclassname") == 0)
			result = setClassName(FunctionParams);
		else if (sFunctionNameLowerCase.compareTo("setaction") == 0)
			result = setAction(FunctionParams);
		else if (sFunctionNameLowerCase.compareTo("setdata") == 0)
			result = setData(FunctionParams);
		else if (sFunctionNameLowerCase.compareTo("settype") == 0)
			result = setType(FunctionParams);
		else if (sFunctionNameLowerCase.compareTo("addcategory") == 0)
			result = addCategory(FunctionParams);
		else if (sFunctionNameLowerCase.compareTo("addflag") == 0)
			result = addFlag(FunctionParams);
		else if (sFunctionNameLowerCase.compareTo("putstringextra") == 0)
			result = putStringExtra(FunctionParams);
		else if (sFunctionNameLowerCase.compareTo("putintegerextra") == 0)
			result = putIntegerExtra(FunctionParams);
		else if (sFunctionNameLowerCase.compareTo("putbooleanextra") == 0)
			result = putBooleanExtra(FunctionParams);
		else if (sFunctionNameLowerCase.compareTo("getlaunchintentforpackage") == 0)
			result = getLaunchIntentForPackage(FunctionParams);
		else if (sFunctionNameLowerCase.compareTo("getmypackagename") == 0)
			result = getMyPackageName();
		else if (sFunctionNameLowerCase.compareTo("sendbroadcast") == 0)
			result = sendBroadcast(FunctionParams);
		else if (sFunctionNameLowerCase.compareTo("startactivity") == 0)
			result = startActivity();
		else if (sFunctionNameLowerCase.compareTo("startservice") == 0)
			result = startService();
		else if (sFunctionNameLowerCase.compareTo("stopservice") == 0)
			result = stopService();
		else if (sFunctionNameLowerCase.compareTo("sendorderedbroadcast") == 0)
			result = sendOrderedBroadcast(FunctionParams);
		else
			throw new Exception((new StringBuilder(String.valueOf(getName()))).append(": Funci\357\277\275n/m\357\277\275todo/propiedad ").append(FunctionName).append(" no implementada.").toString());
		return result;		
		
	}
	
	@ScriptAllowed
	public AndroidIntent setPackage(Object... FunctionParams) throws Exception {
		String FunctionName = "SetPackage";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		String sPackageName = StringUtils.SafeToString(FunctionParams[0]);
		if (TextUtils.isEmpty(sPackageName))
			throw new Exception(FunctionName + "(): Error, empty package name parameter");
		
		mTargetIntent.setPackage(sPackageName);
		return this;		
	}
	
	@ScriptAllowed
	public AndroidIntent setClassName(Object...FunctionParams) throws Exception {
		String FunctionName = "SetClassName";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
		
		String sPackageName = StringUtils.SafeToString(FunctionParams[0]);
		String sClassName = StringUtils.SafeToString(FunctionParams[1]);
		if (TextUtils.isEmpty(sPackageName))
			throw new Exception(FunctionName + "(): Error, empty package name parameter");
		
		if (TextUtils.isEmpty(sClassName))
			throw new Exception(FunctionName + "(): Error, empty class name parameter");
		
		mTargetIntent.setClassName(sPackageName, sClassName);
		return this;
	}
	
	@ScriptAllowed
	public AndroidIntent setAction(Object... FunctionParams) throws Exception {
		String FunctionName = "SetAction";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
					
		// Counts other than 1 or 2 go to the shared count check with an expected count of 1. If
		// that check returns without throwing, neither branch below runs and the Intent is left
		// unchanged.
		if (FunctionParams.length != 1 && FunctionParams.length != 2)
			Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		if (FunctionParams.length == 1) {
			String sAction = StringUtils.SafeToString(FunctionParams[0]);			
			mTargetIntent.setAction(sAction);
		} else
		if (FunctionParams.length == 2) {
			String sClassName = StringUtils.SafeToString(FunctionParams[0]);
			String sFieldName = StringUtils.SafeToString(FunctionParams[1]);
			
			if (TextUtils.isEmpty(sClassName))
				throw new Exception(FunctionName + "(): Error, empty class parameter");
			
			if (TextUtils.isEmpty(sFieldName))
				throw new Exception(FunctionName + "(): Error, empty field parameter");
			
			String sKey = sClassName + "." + sFieldName;
			String sAction = mCachedActions.get(sKey);
			// A cached null or empty value counts as a miss, so such a field is read again by
			// reflection on every call.
			if (TextUtils.isEmpty(sAction)) {
				sAction = findStaticStringValue(FunctionName, sClassName, sFieldName);
				mCachedActions.put(sKey, sAction);
			}
			
			mTargetIntent.setAction(sAction);
		}
		
		return this;
	}

	@ScriptAllowed
	public AndroidIntent setType(Object... FunctionParams) throws Exception {
		String FunctionName = "SetType";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		String sType = StringUtils.SafeToString(FunctionParams[0]);		
		mTargetIntent.setType(sType);
		
		return this;
	}
	
	@ScriptAllowed
	public AndroidIntent setData(Object... FunctionParams) throws Exception {
		String FunctionName = "SetData";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		String sUriString = StringUtils.SafeToString(FunctionParams[0]);
		// The string is parsed with Uri.parse; no format check is done here beyond the shared
		// parameter checks.
		mTargetIntent.setData(Uri.parse(sUriString));
		
		return this;
	}
	
	@ScriptAllowed
	public AndroidIntent addCategory(Object... FunctionParams) throws Exception {
		String FunctionName = "AddCategory";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
					
		if (FunctionParams.length != 1 && FunctionParams.length != 2)
			Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		if (FunctionParams.length == 1) {
			String sCategory = StringUtils.SafeToString(FunctionParams[0]);
			if (TextUtils.isEmpty(sCategory))
				throw new Exception(FunctionName + "(): Error, empty category parameter");

			mTargetIntent.addCategory(sCategory);
		} else
		if (FunctionParams.length == 2) {
			String sClassName = StringUtils.SafeToString(FunctionParams[0]);
			String sFieldName = StringUtils.SafeToString(FunctionParams[1]);
			
			if (TextUtils.isEmpty(sClassName))
				throw new Exception(FunctionName + "(): Error, empty class parameter");
			
			if (TextUtils.isEmpty(sFieldName))
				throw new Exception(FunctionName + "(): Error, empty field parameter");
			
			String sKey = sClassName + "." + sFieldName;
			String sCategory = mCachedCategories.get(sKey);
			if (TextUtils.isEmpty(sCategory)) {
				sCategory = findStaticStringValue(FunctionName, sClassName, sFieldName);
				mCachedCategories.put(sKey, sCategory);
			}
			
			mTargetIntent.addCategory(sCategory);
		}
		
		return this;
	}
	
	@ScriptAllowed
	public AndroidIntent addFlag(Object... FunctionParams) throws Exception {	
		String FunctionName = "AddFlag";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
					
		if (FunctionParams.length != 1 && FunctionParams.length != 2)
			Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		if (FunctionParams.length == 1) {
			int nFlag = NumberUtils.SafeToInt(FunctionParams[0], -1);
			if (nFlag == -1)
				throw new Exception(FunctionName + "(): Error, empty flag parameter");

			mTargetIntent.addFlags(nFlag);
		} else
		if (FunctionParams.length == 2) {
			String sClassName = StringUtils.SafeToString(FunctionParams[0]);
			String sFieldName = StringUtils.SafeToString(FunctionParams[1]);
			
			if (TextUtils.isEmpty(sClassName))
				throw new Exception(FunctionName + "(): Error, empty class parameter");
			
			if (TextUtils.isEmpty(sFieldName))
				throw new Exception(FunctionName + "(): Error, empty field parameter");
			
			String sKey = sClassName + "." + sFieldName;
			Integer nFlag = mCachedFlags.get(sKey);
			if (nFlag == null) {
				nFlag = findStaticIntegerValue(FunctionName, sClassName, sFieldName);
				mCachedFlags.put(sKey, nFlag);
			}
			
			mTargetIntent.addFlags(nFlag);
		}
		
		return this;
	}
	
	@ScriptAllowed
	public AndroidIntent putStringExtra(Object... FunctionParams) throws Exception {
		String FunctionName = "PutStringExtra";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
		
		String sName = StringUtils.SafeToString(FunctionParams[0]);
		String sValue = StringUtils.SafeToString(FunctionParams[1]);
		
		if (TextUtils.isEmpty(sName))
			throw new Exception(FunctionName + "(): Error, empty name parameter");
		
		if (TextUtils.isEmpty(sValue))
			throw new Exception(FunctionName + "(): Error, empty value parameter");
		
		mTargetIntent.putExtra(sName, sValue);
		
		return this;
	}
	
	@ScriptAllowed
	public AndroidIntent putIntegerExtra(Object... FunctionParams) throws Exception {
		String FunctionName = "PutIntegerExtra";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
		
		String sName = StringUtils.SafeToString(FunctionParams[0]);
		int nValue = NumberUtils.SafeToInt(FunctionParams[1], -1);
		
		if (TextUtils.isEmpty(sName))
			throw new Exception(FunctionName + "(): Error, empty name parameter");
		
		if (nValue == -1)
			throw new Exception(FunctionName + "(): Error, empty value parameter");
		
		mTargetIntent.putExtra(sName, nValue);
		
		return this;
	}
	
	@ScriptAllowed
	public AndroidIntent putBooleanExtra(Object... FunctionParams) throws Exception {
		String FunctionName = "PutBooleanExtra";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
		
		String sName = StringUtils.SafeToString(FunctionParams[0]);
		String sValue = StringUtils.SafeToString(FunctionParams[1]);
		
		if (TextUtils.isEmpty(sName))
			throw new Exception(FunctionName + "(): Error, empty name parameter");
		
		if (TextUtils.isEmpty(sValue))
			throw new Exception(FunctionName + "(): Error, empty value parameter");
		
		boolean bValue = NumberUtils.SafeToBool(sValue);
		mTargetIntent.putExtra(sName, bValue);
		
		return this;
	}
	
	@ScriptAllowed
	public AndroidIntent getLaunchIntentForPackage(Object...FunctionParams) throws Exception {
		String FunctionName = "GetLaunchIntentForPackage";
		
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		String sPackageName = StringUtils.SafeToString(FunctionParams[0]);
		if (TextUtils.isEmpty(sPackageName))
			throw new Exception(FunctionName + "(): Error, empty package name parameter");
		
		mTargetIntent = mContext.getPackageManager().getLaunchIntentForPackage(sPackageName);
		if (mTargetIntent == null)
			throw new Exception(FunctionName + "(): Error, package name " + sPackageName + " not found");
		
		return this;
	}
	
	@ScriptAllowed
	public String getMyPackageName() throws Exception {
		return mContext.getPackageName();		
	}
	
	@ScriptAllowed
	public int startActivity()  throws Exception {
		String FunctionName = "StartActivity";
		
		Context activity = getActivity();			
		if (activity == null)
			throw new NullPointerException(FunctionName + "(): No activity present to launch Intent");
		
		activity.startActivity(mTargetIntent);
		return 0;
	}
	
	@ScriptAllowed
	public int startService() throws Exception {				
		mContext.startService(mTargetIntent);
		return 0;
	}
	
	@ScriptAllowed
	public int stopService() throws Exception {		
		// Stops the service matched by the current Intent through the application context. Returns
		// 0.
		mContext.stopService(mTargetIntent);
		return 0;
	}
	
	@ScriptAllowed
	public int sendBroadcast(Object... FunctionParams) throws Exception {
		String FunctionName = "SendBroadcast";
		
		String sReceiverPermission = null;		
		// A null or empty array skips the count check; any other array goes through the
		// one-argument check.
		if (FunctionParams != null && FunctionParams.length > 0) {
			Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
			sReceiverPermission = StringUtils.SafeToString(FunctionParams[0]);				
		}
		
		// A missing or empty permission sends the broadcast with no receiver permission; otherwise
		// only receivers holding that permission get it.
		if (TextUtils.isEmpty(sReceiverPermission))
			mContext.sendBroadcast(mTargetIntent);
		else
			mContext.sendBroadcast(mTargetIntent, sReceiverPermission);
		
		return 0;
	}
	
	@ScriptAllowed
	public int sendOrderedBroadcast(Object... FunctionParams) throws Exception {
		String FunctionName = "SendOrderedBroadcast";		
		
		String sReceiverPermission = null;		
		if (FunctionParams != null && FunctionParams.length > 0) {
			Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
			sReceiverPermission = StringUtils.SafeToString(FunctionParams[0]);	
		}
		
		if (TextUtils.isEmpty(sReceiverPermission))
			mContext.sendOrderedBroadcast(mTargetIntent, null);
		else
			mContext.sendOrderedBroadcast(mTargetIntent, sReceiverPermission);
		
		return 0;
	}	
		
	/**
	 * Prefers the last edit view and falls back to the main entry, so the result may be null when
	 * neither exists. Both calls require the stored context to implement IXoneAndroidApp;
	 * otherwise the cast throws ClassCastException.
	 */
	private Activity getActivity() {
		Activity activity;
		FragmentActivity mActivity = ((IXoneAndroidApp) mContext).getLastEditView();
		
		if (mActivity != null)
			activity = mActivity; 
		else {
			activity = ((IXoneAndroidApp) mContext).getMainEntry();
		}
		
		return activity;
	}
	
	/**
	 * Uses getDeclaredField, so only fields declared on the named class itself are found, not
	 * inherited ones. get(null) requires a static field, and the result is cast to String. Class
	 * and field lookup failures become Exceptions naming the function, class or field; other
	 * reflection errors propagate unchanged.
	 */
	private static String findStaticStringValue(String FunctionName, String sClassName, String sFieldName) throws Exception {
		Field classField;

		try {
			classField = Class.forName(sClassName).getDeclaredField(sFieldName);		
		}
		catch (ClassNotFoundException e) {			
			throw new Exception(FunctionName + "(): Error, class " + sClassName + " not found.");			
		}
		catch (NoSuchFieldException e) {			
			throw new Exception(FunctionName + "(): Error, field " + sFieldName + " not found.");
		}
		
		return (String) classField.get(null);
	} 
	
	/**
	 * Same lookup rules as findStaticStringValue, but reads the value with getInt. That widens
	 * byte, short and char fields to int and fails for long, float, double or non-numeric fields;
	 * the result is autoboxed for the flag cache.
	 */
	private static Integer findStaticIntegerValue(String FunctionName, String sClassName, String sFieldName) throws Exception {
		Field classField;

		try {
			classField = Class.forName(sClassName).getDeclaredField(sFieldName);		
		}
		catch (ClassNotFoundException e) {			
			throw new Exception(FunctionName + "(): Error, class " + sClassName + " not found.");			
		}
		catch (NoSuchFieldException e) {			
			throw new Exception(FunctionName + "(): Error, field " + sFieldName + " not found.");
		}
		
		return classField.getInt(null);
	} 
	
	@Override
	public boolean dispose() {
		boolean bReturn = false;
		
		try {
			if (m_lstTypeInfoList != null) {
				m_lstTypeInfoList.clear();
				m_lstTypeInfoList = null;
			}
			mContext = null;
			m_runtime = null;
			mTargetIntent = null;
			
			bReturn = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return bReturn;
	}	
}
