/*
 * Exposes device settings to scripts as named properties, plus a computed GMT_OFFSET property. At
 * construction it reflects over the public fields of Settings.System on API levels below 17, or
 * Settings.Global from 17 on, and records each field by name and as a property type-info entry.
 * Invoke sends property reads to GetProperty and writes to SetProperty. Both turn the property
 * name into that field's static value, which serves as the settings key read or written through
 * the context's content resolver. Names are matched case-sensitively.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IScriptRuntime;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;

public class SystemSettings implements IRuntimeObject
{
	/**
	 * Holds type info for each reflected field name plus GMT_OFFSET, keyed by the exact name.
	 */
	private Hashtable<String, IRuntimeTypeInfo>	m_lstTypeInfoList = null;
	private static final String PROPERTY_GMT_OFFSET   						= "GMT_OFFSET";
	private Context mContext 												= null;
	private IScriptRuntime mRuntime 										= null;
	/**
	 * Maps each field name to its reflected Field; only these names can be read or written as
	 * settings, while GMT_OFFSET exists only in the type-info table.
	 */
	private HashMap<String, Field> mPublicFields 							= null;
	
	
	public SystemSettings(Context context, IScriptRuntime runtime)
	{
		mContext = context;
		mRuntime = runtime;
		CreateTypeInfoData();
	}

	private void CreateTypeInfoData()	
	{
		mPublicFields = new HashMap<String, Field>();
		m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
		
		Field[] mFields;
		
		// GetProperty and SetProperty repeat this API-level test, so the keys they use come from
		// the same settings class they then query.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			mFields = Settings.System.class.getFields();
		else
			mFields = Settings.Global.class.getFields();
		
		// Every public field is taken, not only string constants; each one's static value becomes
		// a settings key through String.valueOf.
		for (Field mField : mFields)
		{
			String sFieldName = mField.getName();
			mPublicFields.put(sFieldName, mField);
			
			XoneVBSTypeInfoHolder mTypeInfoHolder = new XoneVBSTypeInfoHolder(sFieldName, RuntimeTypeInfoType.RTTI_PROPERTY);
			m_lstTypeInfoList.put(mTypeInfoHolder.getName(), mTypeInfoHolder);
		}
		
		// Added after the loop, so if a reflected field were also named GMT_OFFSET, this entry
		// would replace its type info.
		XoneVBSTypeInfoHolder mGmtOffsetTypeInfo = new XoneVBSTypeInfoHolder(PROPERTY_GMT_OFFSET, RuntimeTypeInfoType.RTTI_PROPERTY);
		m_lstTypeInfoList.put(mGmtOffsetTypeInfo.getName(), mGmtOffsetTypeInfo);
	}

	public String getName() 
	{
		return SystemSettings.class.getSimpleName();
	}

	public String getDefaultMethod() 
	{
		return null;
	}

	public IRuntimeScope getScope() 
	{
		// The scope is fetched from the runtime on each call rather than stored.
		return mRuntime.getCurrentScope();
	}

	public IRuntimeTypeInfo GetTypeInfo(String ElementName) 
	{
		// Unlike PushMessage, lookups here need the exact case; unknown names give null.
		return m_lstTypeInfoList.containsKey(ElementName) ? m_lstTypeInfoList.get(ElementName) : null;
	}

	public Object GetPropertyManager(String PropertyName,Object[] PropertyParams) throws XoneScriptException
	{
		// The manager receives this object and the property's type info, which is null for an
		// unknown name.
		XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName,this,mRuntime,GetTypeInfo(PropertyName));
		pm.setParameters(PropertyParams);
		
		return pm;
	}

	public Object Invoke(String FunctionName, int FunctionType,Object[] FunctionParams) throws Exception 
	{
		Object result;
		
		// 2 = property get, 1 = property put
		if (FunctionType == 2)
			result = GetProperty(FunctionName);
		else
			if (FunctionType == 1)
			{
				SetProperty(FunctionName, FunctionParams);
				result = null;
			}
			else
				throw new Exception(getName() + ": Operacion no permitida");

		return result;
	}

	private Object GetProperty(String PropertyName) throws Exception
	{
		Object oResult;
		
		if (mPublicFields.containsKey(PropertyName))
		{
			Field mField = mPublicFields.get(PropertyName);
			// mField.get(null) reads the static field's value, and that value, not the field name,
			// is the settings key passed to the content resolver.
			String sName = String.valueOf(mField.get(null));
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
				oResult = Settings.System.getString(mContext.getContentResolver(), sName);
			else
				oResult = Settings.Global.getString(mContext.getContentResolver(), sName);
		}
		else
		{
			// GMT_OFFSET is checked only when the name is not a reflected field.
			if (PropertyName.compareTo(PROPERTY_GMT_OFFSET) == 0)
			{
				double dOffset = getGmtOffset();
				oResult = Double.valueOf(dOffset);
			}
			else
				throw new Exception(getName() + ": Propiedad " + PropertyName + " no implementada.");			
		}
		
		return oResult;
	}
	
	private Object SetProperty(String PropertyName,Object[] FunctionParams) throws Exception
	{
		// A write takes exactly one value.
		Utils.CheckIncorrectParamCount(PropertyName, FunctionParams, 1);
		
		if (mPublicFields.containsKey(PropertyName))
		{
			Field mField = mPublicFields.get(PropertyName);
			String sName = String.valueOf(mField.get(null));
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
			{				
				// The runtime type of the value picks the put method; a Double, a Boolean or any
				// other type matches no branch, and nothing is written, without an error.
				if (FunctionParams[0] instanceof Float)
					Settings.System.putFloat(mContext.getContentResolver(), sName, 
						(Float) FunctionParams[0]);
				else if (FunctionParams[0] instanceof Integer)
					Settings.System.putInt(mContext.getContentResolver(), sName,
							(Integer) FunctionParams[0]);
				else if (FunctionParams[0] instanceof Long)
					Settings.System.putLong(mContext.getContentResolver(), sName,
							(Long) FunctionParams[0]);
				else if (FunctionParams[0] instanceof String)
					Settings.System.putString(mContext.getContentResolver(), sName,
							(String) FunctionParams[0]);			
			}
			else
			{
				// Applies the same type dispatch against Settings.Global on API level 17 and
				// above.
				if (FunctionParams[0] instanceof Float)
					Settings.Global.putFloat(mContext.getContentResolver(), sName, 
							(Float) FunctionParams[0]);
					else if (FunctionParams[0] instanceof Integer)
						Settings.Global.putInt(mContext.getContentResolver(), sName,
								(Integer) FunctionParams[0]);
					else if (FunctionParams[0] instanceof Long)
						Settings.Global.putLong(mContext.getContentResolver(), sName,
								(Long) FunctionParams[0]);
					else if (FunctionParams[0] instanceof String)
						Settings.Global.putString(mContext.getContentResolver(), sName,
								(String) FunctionParams[0]);
			}
		}
		else
			throw new Exception(getName() + ": Propiedad " + PropertyName + " no implementada.");
		
		return null;
	}
	
	public double getGmtOffset() 
	{		
		// TimeZone.getOffset returns milliseconds and includes any daylight saving in effect now;
		// dividing by 1000 gives seconds.
		int nSeconds = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
		// Integer division by 60 gives minutes, then dividing by 60D keeps fractions of an hour.
		// For example, 19800000 ms gives 19800 s, then 330 min, then 5.5, while -18000000 ms gives
		// -5.0.
		return nSeconds / 60 / 60D;
	} 
}
