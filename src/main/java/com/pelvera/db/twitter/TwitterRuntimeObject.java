/*
 * A script-callable runtime object that exposes two functions, Logout and RevokeAllTokens. Both
 * remove saved access tokens from the private SharedPreferences file
 * "XOneTwitterPrivateAccessTokens". The constructor fills a type-info table keyed by lower-cased
 * function name, which GetTypeInfo reads case-insensitively. Invoke lower-cases the requested name
 * and dispatches to the matching method. Both methods return Boolean true when the commit returns,
 * and false when an exception is caught inside them.
 */
package com.pelvera.db.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelvera.interfaces.IXoneApp;

import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

public class TwitterRuntimeObject implements IRuntimeObject {
	public static String TAG_TWITTER = "XoneTwitter";
	private XoneVBSTypeInfoHolder ti = null;
	/**
	 * Keys are lower-cased with Locale.US, so a lookup such as "LOGOUT" or "logout" reaches the
	 * same entry.
	 */
	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList=null;
	
	private Context _context = null;
	
	public TwitterRuntimeObject(Context context,IXoneApp app) {
		_context = context;
		m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
		// The table has to be filled here, before any GetTypeInfo call can find an entry.
		crearTipos();
	}
	private void crearTipos()
	{
		
		ti = new XoneVBSTypeInfoHolder ("Logout", RuntimeTypeInfoType.RTTI_FUNCTION);
		// Logout declares a single parameter named username; RevokeAllTokens below declares none.
		ti.AddParam("username", 1, false);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US),ti);
		
		ti = new XoneVBSTypeInfoHolder ("RevokeAllTokens", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US),ti);
		
	}
	
	/**
	 * Throws a plain Exception that names the function when the whole parameter array is null.
	 */
	public static void CheckNullParameters(String FunctionName, Object[] FunctionParams) throws Exception
	{
		if (FunctionParams == null)
		{
			throw new Exception(
					"Error de ejecución. Faltan parámetros para '" +
					FunctionName +
					"'");
		}
	}
	
	/**
	 * Reads FunctionParams.length, so it has to run after CheckNullParameters.
	 */
	public static void CheckIncorrectParamCount(String FunctionName, Object[] FunctionParams, int ExpectedCount) throws Exception
	{
		if (FunctionParams.length != ExpectedCount)
		{
			throw new Exception(
					"Error de ejecución. Número incorrecto de parámetros para '" +
					FunctionName +
					"'");
		}
	}
	
	public static void DebugLog(String msg) {
		Log.v(TAG_TWITTER, msg);
	}
	
	
	
	
	@Override
	public String getName() {
		return TAG_TWITTER;
	}
	@Override
	public String getDefaultMethod() {
		return null;
	}
	
	@Override
	public IRuntimeScope getScope() {
		return null;
	}
	@Override
	public Object Invoke(String FunctionName,int FunctionType, Object[] FunctionParams)
			throws Exception {
		
		// Locale.US keeps lower-casing independent of the device locale; under a Turkish locale,
		// for example, "I" would not map to "i".
		String sFunctionName = FunctionName.toLowerCase(Locale.US);
		Object result = null;
		try {
			
			if(sFunctionName.equals("logout"))
			{
				result = Logout(FunctionParams);
			}
			else if(sFunctionName.equals("revokealltokens"))
			{
				result = RevokeAllTokens();
			}
			else
			{
				// Unknown names raise XoneScriptException; the catch below rethrows it unchanged
				// to the script caller.
				throw new XoneScriptException(TAG_TWITTER+": Método '"+FunctionName+"' no implementado",-1, 1);
			}
			
		} catch (Exception ex) {
			throw ex;
		}
		return result;
	}
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		// Uses the same lower-casing as the keys; an unregistered name gives null.
		ElementName=ElementName.toLowerCase(Locale.US);
		if(m_lstTypeInfoList.containsKey(ElementName))
		{
			return m_lstTypeInfoList.get(ElementName);
		}
			
		return null;
	}
	@Override
	public Object GetPropertyManager(String PropertyName,Object[] PropertyParams) throws XoneScriptException {
		return null;
	}
	
	/**
	Logout Esta función borra los tokens guardados del usuario indicado
	@param FunctionParams: Nombre de usuario a desconectar (String)
	@return: Boolean
	*/
	
	public Object Logout(Object[] FunctionParams) throws Exception {
		String FunctionName = "Logout";
		
		// These checks run outside the try, so a missing or wrong parameter count propagates as an
		// exception instead of returning false.
		CheckNullParameters(FunctionName, FunctionParams);
		CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		Boolean b = false;
		try {
			
				SharedPreferences savedAccessTokens = _context.getApplicationContext().getSharedPreferences("XOneTwitterPrivateAccessTokens", Context.MODE_PRIVATE);
				SharedPreferences.Editor theEditor = savedAccessTokens.edit();
				// The username becomes a key suffix; for "x1", the removed keys are
				// "accessTokenOfUsernamex1" and "accessTokenSecretOfUsernamex1".
				String key = StringUtils.SafeToString(FunctionParams[0]);
				theEditor.remove("accessTokenOfUsername" + key);
				theEditor.remove("accessTokenSecretOfUsername" + key);
				// commit writes synchronously, so the tokens are gone from storage before true is
				// returned.
				theEditor.commit();
				b = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			b = false;
		}
		return b;
	}
	
	/**
	RevokeAllTokens Esta función borra todos los tokens de todos los usuarios
	@return Boolean
	*/
	
	public Object RevokeAllTokens() {
		Boolean b = false;
		
		try {
			
			SharedPreferences savedAccessTokens = _context.getApplicationContext().getSharedPreferences("XOneTwitterPrivateAccessTokens", Context.MODE_PRIVATE);
			SharedPreferences.Editor theEditor = savedAccessTokens.edit();
			// clear removes every key in this preferences file, which drops the tokens of all
			// users at once.
			theEditor.clear();
			theEditor.commit();
			b = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			b = false;
		}
		return b;
	}

}
