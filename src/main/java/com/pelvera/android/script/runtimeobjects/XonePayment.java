/*
 * Lets scripts start a payment under the object name Payment. The constructor builds a one-entry
 * type table for RequestPayment, keyed by lower-case name, and GetTypeInfo looks names up in it
 * after lowering its argument. Calls arrive through Invoke or through the @ScriptAllowed
 * requestPayment method, and both run RequestPayment. That method requires exactly five parameters
 * and passes item, type, extra data and callback node to the app's last edit view.
 */
package com.pelvera.android.script.runtimeobjects;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

/**
 * Clase 'payment' para el sistema de pagos de Google Play
 * 
 */
@ScriptAllowed
public class XonePayment implements IRuntimeObject
{
	private IScriptRuntime m_runtime;

	private IXoneAndroidApp _app;

	/**
	 * Keys are lower-case function names, filled once by CreateTypeInfoData from the constructor.
	 */
	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;

	public XonePayment(IXoneAndroidApp app, IScriptRuntime Runtime)
	{
		_app = app;
		m_runtime = Runtime;
		CreateTypeInfoData();
	}

	public String getName()
	{
		return "Payment";
	}

	public String getDefaultMethod()
	{
		return "";
	}

	public IRuntimeScope getScope()
	{
		return m_runtime.getCurrentScope();
	}

	private void CreateTypeInfoData()
	{
		m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
		XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder(
				"RequestPayment",
				RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("Provider", 1, false);
		ti.AddParam("ItemId", 1, false);
		ti.AddParam("PaymentType", 1, false);
		ti.AddParam("ExtraData", 1, false);
		ti.AddParam("CallbackNode", 1, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(), ti);
	}

	public Object Invoke(String FunctionName, int FunctionType,
			Object[] FunctionParams) throws Exception
	{
		try
		{
			// The name is lowered before comparing, so any case matches.
			if (FunctionName.toLowerCase().equals("requestpayment"))
			{
				return RequestPayment(FunctionParams);
			}
		}
		catch (Exception ex)
		{
			// Any exception, including a failed parameter check, is printed and the call yields
			// null, so a script calling through Invoke sees null rather than an error; the
			// requestPayment method lets exceptions propagate instead.
			ex.printStackTrace();
		}
		return null;
	}

	public IRuntimeTypeInfo GetTypeInfo(String ElementName)
	{
		String key = ElementName.toLowerCase();
		if (m_lstTypeInfoList.containsKey(key))
		{
			return m_lstTypeInfoList.get(key);
		}
		return null;
	}

	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams)
			throws XoneScriptException
	{
		return null;
	}

	private Object RequestPayment(Object[] FunctionParams) throws Exception
	{
		String FunctionName = "RequestPayment";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 5);
		// Parameters 1 to 4 are passed, in order, to the activity's payment call.
		String sItemId = StringUtils.SafeToString(FunctionParams[1]);
		String sType = StringUtils.SafeToString(FunctionParams[2]);
		String sExtraData = StringUtils.SafeToString(FunctionParams[3]);
		String sCallBackNode = StringUtils.SafeToString(FunctionParams[4]);
		IXoneActivity editView = (IXoneActivity) _app.getLastEditView();
		// With no edit view the result is the Integer -1; otherwise it is the Boolean returned by
		// the activity, so callers may get either type.
		return editView == null ? Integer.valueOf(-1) : Boolean.valueOf(editView.doGooglePlayPayment(sItemId, sType,
				sExtraData, sCallBackNode));
	}

	/**
	 * Realiza un pago via Google Play
	 */
	@ScriptAllowed
	public Object requestPayment(Object... FunctionParams) throws Exception
	{
		return RequestPayment(FunctionParams);
	}
}
