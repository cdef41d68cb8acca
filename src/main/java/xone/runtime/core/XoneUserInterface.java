/*
 * Exposes the "UserInterface" scripting object. Its function signatures are registered at
 * construction, keyed in lowercase, and it answers the runtime's type lookups, property-manager
 * requests and calls by name. Only MsgBox and MsgBoxEx produce output, printed to standard output.
 * Several device calls are accepted and ignored, and unknown names throw a script error.
 */
package xone.runtime.core;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneUserInterface implements IRuntimeObject {
	/**
	 * Keys are lowercased names, so lookups through GetTypeInfo, which lowercases its argument,
	 * ignore case.
	 */
	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;
	private IScriptRuntime m_runtime;
	/**
	 * Caches one property manager per lowercased property name, created the first time that name
	 * is requested.
	 */
	private Hashtable<String, IRuntimePropertyManager> m_propManagers;

	public XoneUserInterface(IScriptRuntime Runtime) {
		m_runtime = Runtime;
		m_propManagers = new Hashtable<String,IRuntimePropertyManager>();
		CreateTypeInfoData();
	}

	/**
	 * Each entry declares a function and its parameters in order. The numeric code passed with
	 * each parameter is the same one used for matching kinds across functions: Options and Repeat
	 * share one code, and text-like parameters share another. Only startscanner's "barcodetype"
	 * passes true as the last argument. Functions such as StopGPS and SignDataObject are declared
	 * with no parameters at all.
	 */
	private void CreateTypeInfoData() {
		m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
		
		//Declare MsgBox method
		XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("MessageText", 1, false);
		ti.AddParam("Caption", 1, false);
		ti.AddParam("Options", 3, false);		
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);

		//Declare MsgBoxEx method
		XoneVBSTypeInfoHolder ti1 = new XoneVBSTypeInfoHolder("MsgBoxEx", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti1.AddParam("MessageText", 1, false);
		ti1.AddParam("Caption", 1, false);
		ti1.AddParam("Options", 3, false);		
		m_lstTypeInfoList.put(ti1.getName().toLowerCase(), ti1);		
		
		//Declare ShowCollection method
		XoneVBSTypeInfoHolder ti2 = new XoneVBSTypeInfoHolder("ShowCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti2.AddParam("CollName", 1, false);		
		ti2.AddParam("Options", 3, false);		
		m_lstTypeInfoList.put(ti2.getName().toLowerCase(), ti2);				
		
		//Declare GetInputString method
		XoneVBSTypeInfoHolder ti3 = new XoneVBSTypeInfoHolder("GetInputString", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti3.AddParam("MessageText", 1, false);
		ti3.AddParam("Caption", 1, false);
		ti3.AddParam("Options", 3, false);		
		m_lstTypeInfoList.put(ti3.getName().toLowerCase(), ti3);	
		
		//Declare MsgBoxWithSound method
				XoneVBSTypeInfoHolder ti4 = new XoneVBSTypeInfoHolder("MsgBoxWithSound", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti4.AddParam("MessageText", 1, false);
				ti4.AddParam("Caption", 1, false);
				ti4.AddParam("Options", 3, false);		
				ti4.AddParam("Sound", 1, false);
				ti4.AddParam("Vibrate", 1, false);
				ti4.AddParam("Repeat", 3, false);
				m_lstTypeInfoList.put(ti4.getName().toLowerCase(), ti4);	
		
		//Declare PlaySoundAndVibrate method
		XoneVBSTypeInfoHolder ti5 = new XoneVBSTypeInfoHolder("PlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
		ti5.AddParam("Sound", 1, false);
		ti5.AddParam("Vibrate", 1, false);
		ti5.AddParam("Repeat", 3, false);
		m_lstTypeInfoList.put(ti5.getName().toLowerCase(), ti5);	
		
		//Declare StopPlaySoundAndVibrate method
				XoneVBSTypeInfoHolder ti6 = new XoneVBSTypeInfoHolder("StopPlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
				m_lstTypeInfoList.put(ti6.getName().toLowerCase(), ti6);

				
		//Declare StartGPS method
				XoneVBSTypeInfoHolder ti7 = new XoneVBSTypeInfoHolder("StartGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
				m_lstTypeInfoList.put(ti7.getName().toLowerCase(), ti7);
				
		//Declare StopGPS method
				XoneVBSTypeInfoHolder ti8 = new XoneVBSTypeInfoHolder("StopGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
				m_lstTypeInfoList.put(ti8.getName().toLowerCase(), ti8);				

				//SignDataObject
				XoneVBSTypeInfoHolder ti9 = new XoneVBSTypeInfoHolder("SignDataObject", RuntimeTypeInfoType.RTTI_FUNCTION);
				m_lstTypeInfoList.put(ti9.getName().toLowerCase(), ti9);		

				XoneVBSTypeInfoHolder ti10 = new XoneVBSTypeInfoHolder("openfile", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti10.AddParam("path", 1, false);
				m_lstTypeInfoList.put(ti10.getName().toLowerCase(), ti10);
	
				XoneVBSTypeInfoHolder ti11 = new XoneVBSTypeInfoHolder("openurl", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti11.AddParam("path", 1, false);
				m_lstTypeInfoList.put(ti11.getName().toLowerCase(), ti11);
				
				XoneVBSTypeInfoHolder ti12 = new XoneVBSTypeInfoHolder("ensurevisible", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti12.AddParam("target", 1, false);
				ti12.AddParam("targettype", 1, false);
				m_lstTypeInfoList.put(ti12.getName().toLowerCase(), ti12);	
				
				XoneVBSTypeInfoHolder ti13 = new XoneVBSTypeInfoHolder("startscanner", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti13.AddParam("scanertype", 1, false);
				ti13.AddParam("barcodetype", 1, true);
				m_lstTypeInfoList.put(ti13.getName().toLowerCase(), ti13);					
	}
	
	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException {
		Object oResult = null;
		// A cached manager is reused, but its parameters are replaced on every call, so the latest
		// caller's values apply.
		if(m_propManagers.containsKey(PropertyName.toLowerCase())) {
			oResult = m_propManagers.get(PropertyName.toLowerCase());
			((XoneVBSPropertyManager)oResult).setParameters(PropertyParams);
		}
		else {
			// GetTypeInfo returns null for a name that was never declared, and that null is passed
			// to the new manager.
			oResult = (Object)new XoneVBSPropertyManager(PropertyName, this, m_runtime, GetTypeInfo(PropertyName));
			((XoneVBSPropertyManager)oResult).setParameters(PropertyParams);
			((Hashtable)m_propManagers).put(PropertyName.toLowerCase(), oResult);
		}
		return oResult;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		String str = ElementName.toLowerCase();
		IRuntimeTypeInfo rtoRTTI = null;
		if(m_lstTypeInfoList.containsKey(str))
			rtoRTTI = m_lstTypeInfoList.get(str);
		return rtoRTTI;
	}

	@Override
	public Object Invoke(String FunctionName, int FunctionType,
		Object[] FunctionParams) throws Exception {
		Object oResult = null;
		String str = FunctionName.toLowerCase();
		// Names are compared in lowercase, so "MSGBOX" and "MsgBox" both go to WrapMessageBox,
		// which needs exactly three arguments.
		if(str.equals("msgbox") || str.equals("msgboxex")) {
			oResult = WrapMessageBox(FunctionParams);
		}
		else if(str.equals("msgboxwithsound")  || str.equals("playsoundandvibrate") || str.equals("stopplaysoundandvibrate") || str.equals("startgps") || str.equals("stopgps"))
		{
			// Accepted without doing anything
		}		
		else if(str.equals("showcollection") || str.equals("getinputstring") || str.equals("openmenu")) {
			System.out.println("No está implementado '" + FunctionName  + "' en esta versión.");
		}
		else
			throw new XoneScriptException("Funci\u2014n/M\u017dtodo/Propiedad '" + FunctionName  + "' no implementada.",-1,m_runtime.getCurrentCodeLine());
		return oResult;
	}

	/**
	 * The null check has to come before the count check, because reading the length of a null
	 * array would throw NullPointerException instead of the intended script error. MsgBox("Hi",
	 * "Title", 0) prints "Title:::Hi" and returns 0.
	 */
	private Object WrapMessageBox(Object[] FunctionParams) throws Exception {
		String FunctionName = "MessageBox";
		CheckNullParameters(FunctionName, FunctionParams);
		CheckIncorrectParamCount(FunctionName, FunctionParams, 3);
		String strMsg = StringUtils.SafeToString(FunctionParams[0]);
		String strCaption = StringUtils.SafeToString(FunctionParams[1]);
		// The third argument is read with SafeToInt but is not used in the output.
		int n = NumberUtils.SafeToInt(FunctionParams[2]);
		return new Integer(MessageBox(strMsg, strCaption, n));
	}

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
		// Returns the runtime's current scope at the time of the call, not a scope stored in this
		// object.
		return m_runtime.getCurrentScope();
	}
	
	private void CheckIncorrectParamCount(String FunctionName, Object[] FunctionParams, int ExpectedCount) throws Exception {
		
		if(FunctionParams.length != ExpectedCount)
			throw new XoneGenericException(-92119, "Error de ejecución. Número incorrecto de parámetros para '" + FunctionName + "'");
	}
	
	private void CheckNullParameters(String FunctionName, Object[] FunctionParams) throws Exception {
		if(FunctionParams == null)
			throw new  XoneGenericException(-92113, "Error de ejecución. Faltan parámetros para '" + FunctionName + "'");		
	}
	
	/**
	 * Prints the caption and message joined by ":::" and always returns 0, whatever the options.
	 */
	public int MessageBox(String Message, String Caption, int Options) {
		String str = Caption + ":::" + Message;
		System.out.println(str);
		return 0;
	}
}
