/*
 * Exposes one script-callable function, SendMessageGCM, which builds a push message from parallel
 * key and value arrays and sends it to one device through the GCM server library. The constructor
 * fills a type-info table that GetTypeInfo consults, keyed by lower-cased name. Invoke lower-cases
 * the called name the same way and forwards the call to the static sendMessageGCM. The object has
 * no properties and no scope, and the outcome of a send is reduced to 0 for success or -1 for any
 * error.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.server.Message;
import com.google.android.gcm.server.Result;
import com.google.android.gcm.server.Sender;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.mozilla.javascript.NativeArray;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.runtime.scripting.XoneVBSVariable;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class PushMessage implements IRuntimeObject
{
	/**
	 * Maps lower-cased element names to their type info; it holds only the "sendmessagegcm" entry,
	 * filled once by the constructor.
	 */
	private Hashtable<String, IRuntimeTypeInfo> 	m_lstTypeInfoList = null;
	
	/**
	 * The context and app arguments are not kept; construction only builds the type-info table.
	 */
	public PushMessage(Context mContext, IXoneApp mApp)
	{	
		createTypeInfo();
	}
	
	private void createTypeInfo()
	{
		m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
		
		// Parameter types: 1 = string, 2 = integer, 7 = array
		XoneVBSTypeInfoHolder mTypeInfoHolder = new XoneVBSTypeInfoHolder("SendMessageGCM",RuntimeTypeInfoType.RTTI_FUNCTION);
		mTypeInfoHolder.AddParam("apikey", 1, false);
		mTypeInfoHolder.AddParam("pushdeviceid", 1, false);
		mTypeInfoHolder.AddParam("retries", 2, false);
		mTypeInfoHolder.AddParam("keysarray", 7, false);
		mTypeInfoHolder.AddParam("dataarray", 7, false);
		// Keys are stored lower-cased under Locale.US, so lookups do not depend on the casing
		// rules of the device locale.
		m_lstTypeInfoList.put(mTypeInfoHolder.getName().toLowerCase(Locale.US), mTypeInfoHolder);
		
   	}	
	
	public String getName()
	{
		return PushMessage.class.getSimpleName();
	}

	public String getDefaultMethod()
	{
		return null;
	}
	
	public IRuntimeScope getScope()
	{
		return null;
	}

	public IRuntimeTypeInfo GetTypeInfo(String ElementName)
	{
		String sElementName = ElementName.toLowerCase(Locale.US);
		
		// Matching is case-insensitive, so "sendMessageGcm" and "SENDMESSAGEGCM" both find the
		// function; any other name gives null.
		return m_lstTypeInfoList.containsKey(sElementName) ? m_lstTypeInfoList.get(sElementName) : null;
	}

	public Object GetPropertyManager(String PropertyName,Object[] PropertyParams) throws XoneScriptException
	{
		return null;
	}

	public Object Invoke(String FunctionName,int FunctionType,Object[] FunctionParams) throws Exception
	{
		String sMethodName = FunctionName.toLowerCase(Locale.US);
		
		// FunctionType is ignored here; only the name selects the call, and any other name throws.
		if (sMethodName.equals("sendmessagegcm"))
			return sendMessageGCM(FunctionParams);
		
		throw new Exception("M\u00e9todo '" + FunctionName + "' no implementado");
	}

	@ScriptAllowed
	static public Object sendMessageGCM(Object... FunctionParams) throws Exception
	{
		String FunctionName = "SendMessageGCM";			
		Utils.CheckNullParameters(FunctionName, FunctionParams);		
		// Exactly five arguments are expected, in the order declared in createTypeInfo.
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 5);
		
		String sApiKey = StringUtils.SafeToString(FunctionParams[0]);
		String sDevicePushID = StringUtils.SafeToString(FunctionParams[1]);
		int nRetries = NumberUtils.SafeToInt(FunctionParams[2]);
		
		if (FunctionParams[3] == null)
			throw new NullPointerException("mKeysArrayVariable == null");
		
		if (FunctionParams[4] == null)
			throw new NullPointerException("mDataArrayVariable == null");
		
		Vector<Object> mKeysParamArray;
		
		// Each array may arrive as a script variable holding a Vector or as a Rhino NativeArray
		// from JavaScript; both end up as a Vector, so the loop below handles them alike.
		if (FunctionParams[3] instanceof XoneVBSVariable)
		{
			XoneVBSVariable mKeysArrayVariable = (XoneVBSVariable) FunctionParams[3];			
			mKeysParamArray = mKeysArrayVariable.GetContents();
		}
		else if (FunctionParams[3] instanceof NativeArray)
		{
			mKeysParamArray = TypeConverter.toJavaVector((NativeArray) FunctionParams[3]); 
		}
		else
			throw new IllegalArgumentException(FunctionName + "(): " + "mKeysParamArray" + " is not an object of a recognized type");		
	
		Vector<Object> mDataParamArray;
		
		if (FunctionParams[4] instanceof XoneVBSVariable)
		{
			XoneVBSVariable mDataArrayVariable = (XoneVBSVariable) FunctionParams[4];
			mDataParamArray = mDataArrayVariable.GetContents();
		}
		else if (FunctionParams[4] instanceof NativeArray)
		{
			mDataParamArray = TypeConverter.toJavaVector((NativeArray) FunctionParams[4]);
		}
		else
			throw new IllegalArgumentException(FunctionName + "(): " + "mDataParamArray" + " is not an object of a recognized type");		
		
		Message.Builder mBuilder = new Message.Builder();
		
		int nKeysParamCount = mKeysParamArray.size();
		
		// An empty keys array is rejected before any message is built or sent.
		if (nKeysParamCount == 0)
			throw new ArrayIndexOutOfBoundsException(FunctionName + "(): " + "nKeysParamCount == 0");
		
		// Keys and values are paired by index, so key i gets value i, and the data array must be
		// at least as long as the keys array or Vector.get throws. Keys that convert to an empty
		// string are skipped along with their value: keys ["a","","b"] with data [1,2,3] add a=1
		// and b=3.
		for (int i = 0; i < nKeysParamCount; i++)
		{
			String sKey = StringUtils.SafeToString(mKeysParamArray.get(i));
			
			if (TextUtils.isEmpty(sKey))
				continue;
			
			String sValue = StringUtils.SafeToString(mDataParamArray.get(i));
			
			mBuilder.addData(sKey, sValue);
		}
		
		Sender mSender = new Sender(sApiKey);
		Message mMessage = mBuilder.build();
		Result mResult;
		
		// A positive retry count uses the retrying send; a count of zero or below sends once with
		// no retry.
		if (nRetries > 0)
			mResult = mSender.send(mMessage, sDevicePushID, nRetries);
		else
			mResult = mSender.sendNoRetry(mMessage, sDevicePushID);
		
		int nOpResult;
		
		// A missing result and a result carrying an error code name both map to -1 and are logged;
		// only a result with no error code counts as success (0).
		if (mResult == null)
		{
			Utils.DebugLog("XoneAndroidFramework", FunctionName + "(): Error, no result was returned");
			nOpResult = -1;
		}
		else
		{
			String sErrorCode = mResult.getErrorCodeName();
			
			if (!TextUtils.isEmpty(sErrorCode))
			{
				Utils.DebugLog("XoneAndroidFramework", FunctionName + "(): sErrorCode == " + sErrorCode);
				nOpResult = -1;
			}
			else
				nOpResult = 0;
		}
		
		// Returned boxed, so script callers receive an Integer.
		return Integer.valueOf(nOpResult);
	}
}
