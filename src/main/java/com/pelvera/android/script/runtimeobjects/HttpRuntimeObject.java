/*
 * Sends HTTP POST and GET requests for scripts, each on its own thread, and reports the outcome
 * through two script callbacks. post and get check their arguments and store the URL, body, method
 * and callbacks, then startRequest hands a copy to a fresh instance whose run picks runPostRequest
 * or runGetRequest by the method string. A response with status 200 passes its body as a string to
 * the success callback. Any exception, a non-200 status included, calls the failure callback with
 * the status code and an error message. Invoke, GetTypeInfo and GetPropertyManager return null for
 * every name.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.mozilla.javascript.Function;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.ByteArrayBuffer;
import xone.utils.StringUtils;

/**
 * post and get store the URL, body and callbacks in fields and copy them into a separate
 * instance for each request, whose worker thread reads those fields. run() clears them once the
 * callbacks have fired.
 */
@ScriptAllowed
public class HttpRuntimeObject implements IRuntimeObject, Runnable {
	
	private static final String METHOD_POST = "POST";
	private static final String METHOD_GET = "GET";
	private static final String NAME = HttpRuntimeObject.class.getSimpleName();
	
	/**
	 * Set by the last run*Request call; stays 0 when the request fails before a response arrives,
	 * and that 0 is what the failure callback then receives.
	 */
	private int nHttpStatusCode = 0;
	/**
	 * Filled in run from the caught exception's message, or its simple class name when the message
	 * is empty.
	 */
	private String sErrorDesc = null;
	private String sUrl = null, sJsonRequest = null, sMethod;
	private Function callbackSuccess = null, callbackFailure = null;
    
    /**
     * Both arguments are ignored; startRequest passes null for each.
     */
    public HttpRuntimeObject(Context mContext, IXoneApp mApp) {}
    
	@ScriptAllowed
	public void post(Object... FunctionParams) throws Exception {
	
		String FunctionName = "Post";
	
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		// Needs exactly four arguments: URL, body, success callback, failure callback. A non-null
		// callback that is not a Function fails the casts below with ClassCastException.
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 4);
	
		sUrl = StringUtils.SafeToString( FunctionParams[0] );
		sJsonRequest = StringUtils.SafeToString(FunctionParams[1]);
		
		callbackSuccess = (Function)FunctionParams[2];
		callbackFailure = (Function)FunctionParams[3];
		
		sMethod = METHOD_POST;
		startRequest();
	}
	
	@ScriptAllowed
	public void get(Object... FunctionParams) throws Exception {
	
		String FunctionName = "get";
	
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		// With three arguments the body is omitted and the second and third are the callbacks;
		// with four the body is the second.
		Utils.CheckIncorrectParamRange(FunctionName, FunctionParams, 3, 4);
	
		sUrl = StringUtils.SafeToString(FunctionParams[0]);

		if ( FunctionParams.length == 3 ) {

			// Cleared so a body left from an earlier post or get on this object is not sent with
			// this request.
			sJsonRequest = null;
			callbackSuccess = (Function)FunctionParams[1];
			callbackFailure = (Function)FunctionParams[2];
            
		} else if ( FunctionParams.length == 4 ) {

			sJsonRequest = StringUtils.SafeToString(FunctionParams[1]);
			callbackSuccess = (Function)FunctionParams[2];
			callbackFailure = (Function)FunctionParams[3];
		}
		
		sMethod = METHOD_GET;
		startRequest();
	}
	
	private void startRequest() {
		// A separate instance per request means a later post or get on this object can overwrite
		// the fields without changing a request already running.
		HttpRuntimeObject request = new HttpRuntimeObject(null, null);
		request.sUrl = sUrl;
		request.sJsonRequest = sJsonRequest;
		request.sMethod = sMethod;
		request.callbackSuccess = callbackSuccess;
		request.callbackFailure = callbackFailure;
		new Thread(request).start();
	}
	
	public String runPostRequest( String sUrl, String sJsonRequest ) throws Exception {
	
		HttpURLConnection httpConn = null;
		InputStream input = null;
	    OutputStream output = null;
	    OutputStreamWriter wr = null;
		
		try {
		
			URL url = new URL( sUrl );
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoOutput( true );
			httpConn.setRequestMethod(METHOD_POST);
			httpConn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			httpConn.setRequestProperty("Content-Language", "es");
			httpConn.setRequestProperty("Cache-Control", "no-cache");
			
			httpConn.setDefaultUseCaches(false);
			httpConn.setConnectTimeout(60000); // 60 seconds
	
			if( sJsonRequest != null ) {
			
				// Both the length and the OutputStreamWriter below use the platform default
				// charset, so the header matches the bytes written, e.g. 4 bytes for "a=ñ" in
				// UTF-8 though it has 3 chars.
				httpConn.setRequestProperty("content-length", String.valueOf(sJsonRequest.getBytes().length));
				httpConn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
				
				output = httpConn.getOutputStream();
				wr = new OutputStreamWriter(output);
				wr.write( sJsonRequest );
				wr.flush();
				
			} else {
				httpConn.setRequestProperty( "content-type", "text/plain");
			}
	
			//Get the response and read it
			ByteArrayBuffer bab = new ByteArrayBuffer(0);
			// Any status other than 200, even 201 or 204, is thrown, so run treats it as a
			// failure; the field keeps the code for the failure callback.
			nHttpStatusCode = httpConn.getResponseCode();
			if ( nHttpStatusCode != HttpURLConnection.HTTP_OK )	{
				throw new Exception("Http status code: " + nHttpStatusCode);
			}
			            
			input = httpConn.getInputStream();
			// Reads in 255-byte chunks, so a 600-byte body arrives as 255, 255 and 90.
			byte[] data = new byte[255];
			int bytesRead;
			
			while (-1 != (bytesRead = input.read(data))) {
				bab.append(data, 0, bytesRead);
		    }
			
			// Decoded with the platform default charset.
			return new String(bab.toByteArray());
			
		} finally {
			// Runs on success and on exception alike.
			Utils.disconnectSafely(httpConn);
			Utils.closeSafely(input, output, wr);
		}
	}
	
	public String runGetRequest(String sUrl, String sJsonRequest) throws IOException {
		
		HttpURLConnection httpConn = null;
		InputStream input = null;
		
		try {		
			// A GET carries its body, form-encoded as a post sends it, as the URL's query.
			URL url = new URL(sJsonRequest == null ? sUrl : sUrl + (sUrl.indexOf('?') < 0 ? "?" : "&") + sJsonRequest);
			httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setRequestMethod(METHOD_GET);
			httpConn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			httpConn.setRequestProperty("Content-Language", "es");
			httpConn.setRequestProperty("Cache-Control", "no-cache");
			
			httpConn.setDefaultUseCaches(false);
			httpConn.setConnectTimeout(60000); // 60 seconds
						
			//Get the response and read it
			ByteArrayBuffer bab = new ByteArrayBuffer(0);
			nHttpStatusCode = httpConn.getResponseCode();
			if ( nHttpStatusCode != HttpURLConnection.HTTP_OK )	{
		
				throw new IOException("Http status code: " + nHttpStatusCode);
			}
			
			input = httpConn.getInputStream();
            byte[] data = new byte[255];
            int bytesRead = 0;
            
            while (-1 != (bytesRead = input.read(data))) {
                bab.append(data, 0, bytesRead);
            }

            byte[] byteServerResponse = bab.toByteArray();
            // An empty body returns "" rather than null, so run still calls the success callback.
            if (byteServerResponse == null) {
            	return "";
            } else if (byteServerResponse.length == 0) {
            	return "";
            }
            
			return new String(byteServerResponse);
			
		} finally {
			
			Utils.disconnectSafely(httpConn);
			Utils.closeSafely(input);
		}
	}

	@Override
	public void run() {
		
		String sJsonResult = null;
		
		try	{
			
			// sMethod is always set by post or get before startRequest copies it.
			if ( sMethod.compareTo(METHOD_POST) == 0 ) {
				sJsonResult = runPostRequest( sUrl, sJsonRequest );
			} else if ( sMethod.compareTo( METHOD_GET ) == 0 ) {
				sJsonResult = runGetRequest(sUrl, sJsonRequest);
			}
		} catch (Exception ex) {
			
			ex.printStackTrace();
			sErrorDesc = ex.getMessage();
			if ( TextUtils.isEmpty(sErrorDesc) ) {
				sErrorDesc = ex.getClass().getSimpleName();
			}
		}
		
		try {
			// The result is null only when the request threw, so the failure callback gets the
			// recorded status code, 0 if none, and the message.
			if ( sJsonResult != null ) {
				
				XOneJavascript.run(callbackSuccess, sJsonResult);
				
			} else {
	
				XOneJavascript.run(callbackFailure, nHttpStatusCode, sErrorDesc);
			}
		} catch (Exception ex) {
			
			ex.printStackTrace();
		
		} finally {
			// Runs even when a callback throws, leaving the instance cleared once its one request
			// is done.
			reset();
		}
	}
	
	@Override
	public String getName() {
		
		return NAME;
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
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception {
		
		return null;
	}
	
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		
		return null;
	}
	
	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException {
	
		return null;
	}
	
	/**
	 * Clears every request field except sMethod.
	 */
	public void reset() {

		nHttpStatusCode = 0;
		sErrorDesc = null;
		sUrl = null;
		sJsonRequest = null;
		callbackSuccess = null;
		callbackFailure = null;
	}

}
