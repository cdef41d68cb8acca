package xone.runtime.core;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.Base64;
import xone.utils.StringUtils;

/**
 * Script object made by CreateObject("Xone.EncodingUtils"): URL and Base64 encoding of text.
 * Each function takes the text and, optionally, the name of the character set its bytes use
 * (UTF-8 by default).
 */
public class XoneEncodingUtils implements IRuntimeObject {

	private static final String DEFAULT_CHARSET = "UTF-8";

	private final XoneApplication m_app;

	public XoneEncodingUtils(XoneApplication App) {
		m_app = App;
	}

	@Override
	public String getName() {
		return "EncodingUtils";
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

	@Override
	public IRuntimeScope getScope() {
		return null;
	}

	/**
	 * Names match ignoring case. An unknown name returns null.
	 */
	@Override
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception {
		if ("urlencode".equalsIgnoreCase(FunctionName))
			return UrlEncode(FunctionParams);
		if ("urldecode".equalsIgnoreCase(FunctionName))
			return UrlDecode(FunctionParams);
		if ("tobase64".equalsIgnoreCase(FunctionName))
			return ToBase64(FunctionParams);
		if ("frombase64".equalsIgnoreCase(FunctionName))
			return FromBase64(FunctionParams);
		return null;
	}

	/**
	 * "a b&c" gives "a+b%26c".
	 */
	private Object UrlEncode(Object[] FunctionParams) throws Exception {
		String sCharset = CheckParams("UrlEncode", FunctionParams);
		return URLEncoder.encode(StringUtils.SafeToString(FunctionParams[0]), sCharset);
	}

	private Object UrlDecode(Object[] FunctionParams) throws Exception {
		String sCharset = CheckParams("UrlDecode", FunctionParams);
		return URLDecoder.decode(StringUtils.SafeToString(FunctionParams[0]), sCharset);
	}

	/**
	 * The Base64 of the text's bytes in the charset: "hello" gives "aGVsbG8=".
	 */
	private Object ToBase64(Object[] FunctionParams) throws Exception {
		String sCharset = CheckParams("ToBase64", FunctionParams);
		return Base64.encodeBytes(StringUtils.SafeToString(FunctionParams[0]).getBytes(sCharset));
	}

	/**
	 * Malformed Base64 raises a script error.
	 */
	private Object FromBase64(Object[] FunctionParams) throws Exception {
		String sCharset = CheckParams("FromBase64", FunctionParams);
		try {
			return new String(Base64.decode(StringUtils.SafeToString(FunctionParams[0])), sCharset);
		} catch (java.io.IOException e) {
			throw new XoneScriptException("FromBase64: " + e.getMessage(), -1, m_app.getCurrentCodeLine());
		}
	}

	/**
	 * One or two parameters; returns the charset to use. An unknown charset raises a script
	 * error.
	 */
	private String CheckParams(String FunctionName, Object[] FunctionParams) throws XoneScriptException {
		if (FunctionParams == null || FunctionParams.length < 1 || FunctionParams.length > 2) {
			String sMessage = m_app.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", FunctionName);
			throw new XoneScriptException(sMessage, -1, m_app.getCurrentCodeLine());
		}

		String sCharset = DEFAULT_CHARSET;
		if (FunctionParams.length > 1 && !StringUtils.IsEmptyString(StringUtils.SafeToString(FunctionParams[1])))
			sCharset = StringUtils.SafeToString(FunctionParams[1]);

		try {
			"".getBytes(sCharset);
		} catch (UnsupportedEncodingException e) {
			throw new XoneScriptException(FunctionName + ": unknown character set '" + sCharset + "'", -1, m_app.getCurrentCodeLine());
		}
		return sCharset;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		String sName = null;
		if ("urlencode".equalsIgnoreCase(ElementName))
			sName = "UrlEncode";
		else if ("urldecode".equalsIgnoreCase(ElementName))
			sName = "UrlDecode";
		else if ("tobase64".equalsIgnoreCase(ElementName))
			sName = "ToBase64";
		else if ("frombase64".equalsIgnoreCase(ElementName))
			sName = "FromBase64";

		if (sName == null)
			return null;

		XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder(sName, RuntimeTypeInfoType.RTTI_FUNCTION);
		ti.AddParam("text", 1, false);
		ti.AddParam("charset", 1, true);
		return ti;
	}

	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException {
		return null;
	}
}
