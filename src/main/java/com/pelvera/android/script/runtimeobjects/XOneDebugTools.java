package com.pelvera.android.script.runtimeobjects;

import android.content.Context;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneApp;

import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.StringUtils;

/// <summary>
/// <description>
/// Debugging helpers for scripts: writes to the debug log, reads the debug mode of the application,
/// switches the logging of replica records and starts or stops the script debugger.
/// </description>
/// <sample>
/// Set oTools = AppData.CreateObject("DebugTools")
/// oTools.DebugLog("Value: " & nValue)
/// oTools.ReplicaDebugMode = True
/// </sample>
@ScriptAllowed
public class XOneDebugTools implements IRuntimeObject
{
	private static final String TAG = "XoneDebugTools";

	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList = null;
	private IXoneApp m_app = null;
	private IScriptRuntime m_runtime = null;

	public XOneDebugTools(Context context, IXoneApp app)
	{
		this.m_app = app;
		// The application data is the script runtime as well.
		this.m_runtime = (IScriptRuntime)app;
		CreateTypeInfoData();
	}

	private void CreateTypeInfoData()
	{
		XoneVBSTypeInfoHolder iTypeInfo = null;

		m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

		iTypeInfo = new XoneVBSTypeInfoHolder("DebugLog", RuntimeTypeInfoType.RTTI_FUNCTION);
		iTypeInfo.AddParam("text", 1, false);
		m_lstTypeInfoList.put(iTypeInfo.getName().toLowerCase(), iTypeInfo);

		iTypeInfo = new XoneVBSTypeInfoHolder("StartDebugging", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(iTypeInfo.getName().toLowerCase(), iTypeInfo);

		iTypeInfo = new XoneVBSTypeInfoHolder("StopDebugging", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(iTypeInfo.getName().toLowerCase(), iTypeInfo);

		iTypeInfo = new XoneVBSTypeInfoHolder("IsDebugMode", RuntimeTypeInfoType.RTTI_PROPERTY);
		m_lstTypeInfoList.put(iTypeInfo.getName().toLowerCase(), iTypeInfo);

		iTypeInfo = new XoneVBSTypeInfoHolder("ReplicaDebugMode", RuntimeTypeInfoType.RTTI_PROPERTY);
		m_lstTypeInfoList.put(iTypeInfo.getName().toLowerCase(), iTypeInfo);
	}

	public String getName()
	{
		return "DebugTools";
	}

	public String getDefaultMethod()
	{
		return null;
	}

	public IRuntimeScope getScope()
	{
		return m_runtime.getCurrentScope();
	}

	public Object Invoke( String FunctionName, int FunctionType, Object[] FunctionParams ) throws Exception
	{
		String methodName = FunctionName.toLowerCase(Locale.US);

		// 2 = property get, 1 = property put, 0 = method
		if ( methodName.equals("isdebugmode") )
		{
			if ( FunctionType == 1 )
				throw new Exception(getName() + ": Property " + FunctionName + " is read-only");
			return Boolean.valueOf(isDebugMode());
		}
		else if ( methodName.equals("replicadebugmode") )
		{
			if ( FunctionType == 1 )
			{
				setReplicaDebugMode(FunctionParams);
				return null;
			}
			return Boolean.valueOf(getReplicaDebugMode());
		}
		else if ( methodName.equals("debuglog") )
		{
			return debugLog(FunctionParams);
		}
		else if ( methodName.equals("startdebugging") )
		{
			return Boolean.valueOf(startDebugging());
		}
		else if ( methodName.equals("stopdebugging") )
		{
			return Boolean.valueOf(stopDebugging());
		}

		throw new Exception(getName() + ": Function " + FunctionName + " not implemented");
	}

	public IRuntimeTypeInfo GetTypeInfo( String ElementName )
	{
		String typeElement = ElementName.toLowerCase();

		if ( m_lstTypeInfoList.containsKey(typeElement) )
		{
			return m_lstTypeInfoList.get(typeElement);
		}
		return null;
	}

	public Object GetPropertyManager( String PropertyName, Object[] PropertyParams ) throws XoneScriptException
	{
		XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName, this, m_runtime, GetTypeInfo(PropertyName));
		pm.setParameters(PropertyParams);
		return pm;
	}

	/// <summary>
	/// Writes a text to the debug log.
	/// </summary>
	@ScriptAllowed
	public Object debugLog(Object... FunctionParams) throws Exception
	{
		String FunctionName = "DebugLog";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		Utils.DebugLog(TAG, StringUtils.SafeToString(FunctionParams[0]));
		return null;
	}

	@ScriptAllowed
	public boolean isDebugMode()
	{
		return m_app != null && m_app.isDebugMode();
	}

	@ScriptAllowed
	public boolean getReplicaDebugMode()
	{
		return m_app != null && m_app.isReplicaDebugMode();
	}

	/// <summary>
	/// Switches the logging of the replicated SQL sentences to the debug database.
	/// </summary>
	@ScriptAllowed
	public void setReplicaDebugMode(Object... FunctionParams) throws Exception
	{
		String FunctionName = "ReplicaDebugMode";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		m_app.setReplicaDebugMode(StringUtils.ParseBoolValue(StringUtils.SafeToString(FunctionParams[0]), false));
	}

	@ScriptAllowed
	public boolean startDebugging()
	{
		return m_app != null && m_app.StartDebugging();
	}

	@ScriptAllowed
	public boolean stopDebugging()
	{
		return m_app != null && m_app.StopDebugging();
	}
}
