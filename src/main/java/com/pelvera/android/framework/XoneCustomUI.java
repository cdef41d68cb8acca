/*
 * Exposes a script object named UserInterface whose MsgBox and MsgBoxEx functions show a message
 * box through a Handler and block the script thread until a button is reported. The constructor
 * registers type info for four functions. Invoke dispatches by lower-cased name, WrapMessageBox
 * checks and converts the three arguments, and MessageBox posts the request and polls _nResponse.
 * The UI side must call setMessageBoxButtonClick with a value of zero or more to release the wait.
 */
package com.pelvera.android.framework;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneGenericException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneCustomUI implements IRuntimeObject {
	private Hashtable<String,IRuntimePropertyManager> m_propManagers;
	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;
	private IScriptRuntime m_runtime;
	private Handler _handler;
	
	public XoneCustomUI(IScriptRuntime Runtime, Handler handler){
	  m_runtime=Runtime;
	  _handler=handler;
	  _nResponse=-1;
	  m_propManagers=new Hashtable<String, IRuntimePropertyManager>();
	  CreateTypeInfoData();
	}

	/**
	 * Each entry is keyed by its lower-cased name so GetTypeInfo matches any casing;
	 * ShowCollection and GetInputString are described here, but Invoke does not run them.
	 */
	private void CreateTypeInfoData(){
		m_lstTypeInfoList=new Hashtable<String,IRuntimeTypeInfo>();
		
		XoneVBSTypeInfoHolder objFuncTypeInfo=new XoneVBSTypeInfoHolder("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION);
		objFuncTypeInfo.AddParam("MessageText", 1, false);
		objFuncTypeInfo.AddParam("Caption", 1, false);
		objFuncTypeInfo.AddParam("Options", 3, false);
		m_lstTypeInfoList.put(objFuncTypeInfo.getName().toLowerCase(), objFuncTypeInfo);
		
		objFuncTypeInfo=new XoneVBSTypeInfoHolder("MsgBoxEx", RuntimeTypeInfoType.RTTI_FUNCTION);
		objFuncTypeInfo.AddParam("MessageText", 1, false);
		objFuncTypeInfo.AddParam("Caption", 1, false);
		objFuncTypeInfo.AddParam("Options", 3, false);
		m_lstTypeInfoList.put(objFuncTypeInfo.getName().toLowerCase(), objFuncTypeInfo);
		
		objFuncTypeInfo=new XoneVBSTypeInfoHolder("ShowCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
		objFuncTypeInfo.AddParam("CollName", 1, false);
		objFuncTypeInfo.AddParam("Options", 3, false);
		m_lstTypeInfoList.put(objFuncTypeInfo.getName().toLowerCase(), objFuncTypeInfo);
		
		objFuncTypeInfo=new XoneVBSTypeInfoHolder("GetInputString", RuntimeTypeInfoType.RTTI_FUNCTION);
		objFuncTypeInfo.AddParam("MessageText", 1, false);
		objFuncTypeInfo.AddParam("Caption", 1, false);
		objFuncTypeInfo.AddParam("Options", 3, false);
		m_lstTypeInfoList.put(objFuncTypeInfo.getName().toLowerCase(), objFuncTypeInfo);
	}
	
	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException {
		// Parameters are set only when a manager is first created; later calls with the same name,
		// in any casing, return the cached manager and ignore PropertyParams.
		if (m_propManagers.containsKey(PropertyName.toLowerCase()))
			return m_propManagers.get(PropertyName.toLowerCase());
		else
		{
			XoneVBSPropertyManager propManager = new XoneVBSPropertyManager(PropertyName, this, m_runtime, GetTypeInfo(PropertyName));
			propManager.setParameters(PropertyParams);
			m_propManagers.put(PropertyName.toLowerCase(), propManager);

			return propManager;
		}
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		// Returns null for any name not registered in CreateTypeInfoData.
		String sName=ElementName.toLowerCase();
		if (m_lstTypeInfoList.containsKey(sName))
			return m_lstTypeInfoList.get(sName);
		else
			return null;
	}

	@Override
	public Object Invoke(String FunctionName, int FunctionType,
			Object[] FunctionParams) throws Exception {
		String lowerName=FunctionName.toLowerCase();
		Object functionRet=null;
		
		// Both message-box names go through the same wrapper. ShowCollection and GetInputString
		// only print a notice and return null, and any other name raises a script error carrying
		// the current code line.
		if (lowerName.equals("msgbox") || lowerName.equals("msgboxex"))
			functionRet=WrapMessageBox(FunctionParams);
		else if (lowerName.equals("showcollection") || lowerName.equals("getinputstring")){
			System.out.println("No est\u00ef\u00bf\u00bd implementado '" +FunctionName +"' en esta versi\u00ef\u00bf\u00bdn.");
		}
		else
			throw new XoneScriptException("Funci\u00ef\u00bf\u00bdn/M\u00ef\u00bf\u00bdtodo/Propiedad '" + FunctionName + "' no implementada.",-1,m_runtime.getCurrentCodeLine());
		return functionRet;
	}
	
	private Object WrapMessageBox(Object[] FunctionParams) throws Exception {
		String FunctionName="MessageBox";

		// The null check must run first, because the count check reads FunctionParams.length.
		// Exactly three arguments are required: message, caption, and an options number that is
		// passed to the handler as code.
		CheckNullParameters(FunctionName,FunctionParams);
		CheckIncorrectParamCount(FunctionName,FunctionParams,3);

		String strMsg=StringUtils.SafeToString(FunctionParams[0]);
		String strCaption=StringUtils.SafeToString(FunctionParams[1]);
		int options=NumberUtils.SafeToInt(FunctionParams[2]);

		return MessageBox(strMsg,strCaption,options);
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
		return m_runtime.getCurrentScope();
	}
	
	private static void CheckIncorrectParamCount(String FunctionName, Object[] FunctionParams, int ExpectedCount) throws Exception { 
		if (FunctionParams.length!=ExpectedCount)
			throw new XoneGenericException(-92119,"Error de ejecuci\u00ef\u00bf\u00bdn. N\u00ef\u00bf\u00bdmero incorrecto de par\u00ef\u00bf\u00bdmetros para '" + FunctionName + "'");
	}

	private static void CheckNullParameters(String FunctionName, Object[] FunctionParams) throws Exception {
		if (FunctionParams==null)
			throw new XoneGenericException(-92113,"Error de ejecuci\u00ef\u00bf\u00bdn. Faltan par\u00ef\u00bf\u00bdmetros para '" + FunctionName + "'");
	}
	
	
	/**
	 * Volatile so the value written by another thread in setMessageBoxButtonClick is seen by the
	 * polling loop; -1 means no answer yet.
	 */
	private volatile int _nResponse;
	public void setMessageBoxButtonClick(int nButton)
	{
		// Any value below zero leaves MessageBox waiting.
		_nResponse = nButton;
	}
	
	String _message;
	/**
	 * Blocks until setMessageBoxButtonClick stores a value of zero or more. It must not run on the
	 * handler's thread, or the dialog is never shown and the wait never ends. The handler must
	 * handle what Utils.MESSAGEBOX_DIALOG_ID and read the bundle keys code, title and message.
	 */
	public int MessageBox(String message, String caption, int options) {
		// Resets the answer before posting, so a value left over from an earlier box cannot end
		// this wait at once.
		try {
			// Asignar el manager de Mensajes y lanzar el Dialog.
			_nResponse = -1;
			
			Message msg = _handler.obtainMessage();
		    msg.what = Utils.MESSAGEBOX_DIALOG_ID;
		    Bundle bundle = new Bundle();
	        bundle.putInt("code", options);
	        bundle.putString("title", caption);
	        bundle.putString("message", message);
		    msg.setData(bundle);
		    _handler.sendMessage(msg);	// Dispara el dialog
			

		    // Espera hasta que haya una seleccion.
    		while (_nResponse < 0)  {
				// Polls every 100 ms with no timeout, so the call returns only when an answer
				// arrives or the thread is interrupted.
				Thread.sleep(100);
				Thread.yield();
			}
    		
			return _nResponse;
		} catch (Exception e) {
			// An interrupt restores the thread's interrupted flag, and the method then returns -1,
			// the same as for any other exception.
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
			e.printStackTrace();
		}
		
		return -1;
	}
}
