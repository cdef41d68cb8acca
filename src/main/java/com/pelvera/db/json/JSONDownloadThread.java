/*
 * Runs one HTTP request on its own thread and collects the whole body of an HTTP 200 reply into a
 * byte buffer. The constructors fix the URL, method, body and extra headers, and when pinning is
 * on with a certificate name they build the certificate file path under the app directory. run
 * opens a pinned or plain connection, writes a POST body, reads the reply and stores any failure
 * in mException instead of throwing. finish turns true once run ends, after which getBuffer and
 * clearLastException give back the outcome.
 */
package com.pelvera.db.json;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.sslpinning.PinningTools;
import com.pelvera.sslsocketfactories.SSLSocketFactoryEx;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

import xone.utils.ByteArrayBuffer;

public class JSONDownloadThread extends Thread {	
    /**
     * Volatile because run writes these on the worker thread while other threads read them.
     */
    public volatile Exception mException;
    public volatile boolean finish = false;
    private String _url = null;
    private ByteArrayBuffer _db = null;
    private List<Pair<String, String>> _headers;
    private String _method;
    private String _requestBody;
	private boolean bIsCertificatePinningEnabled = false;
	private String sLocalCertPath = null;
    /**
     * Static, so it is shared by all instances and holds whatever the last constructor that
     * enabled pinning with a certificate name stored.
     */
    private static IXoneAndroidApp app = null;	
	private static final String TAG_LOG = "DownloadThread";
	
    public JSONDownloadThread(String url, String method, String requestBody, List<Pair<String, String>> headers, boolean bIsCertificatePinningEnabled, String sLocalCertPath) {
    	_url = url;
    	_requestBody = requestBody;
    	// For GET the body is appended to the URL: k=v pairs as its query string (the connection
    	// drops a trailing '?' from the data source), the values of the SQL form ("Bob/3") as is.
    	_method = method.toUpperCase();
    	if (_method.equals("GET") && _requestBody != null) {
    		_url += (_requestBody.indexOf('=') >= 0 && _url.indexOf('?') < 0 ? "?" : "") + _requestBody;
    	}
    	
    	_headers = headers;
		this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
		if (bIsCertificatePinningEnabled && !TextUtils.isEmpty(sLocalCertPath)) {
			app = (IXoneAndroidApp)Utils.getApplicationContext();
			// Certificate files sit in a certificates folder under the app path, e.g. /data/app
			// with cert.cer gives /data/app/certificates/cert.cer; with pinning on but no name,
			// sLocalCertPath stays null.
			String sCertsPath = app.appData().getAppPath();
			if (!sCertsPath.endsWith("/")) {
				sCertsPath += "/"; 
			}
			sCertsPath+= "certificates/";
			this.sLocalCertPath = sCertsPath + sLocalCertPath; 
		}
    }

    public JSONDownloadThread(String url, String method, JSONObject body, List<Pair<String, String>> headers, boolean bIsCertificatePinningEnabled, String sLocalCertPath) {
    	_url = url;
    	// This constructor does not upper-case the method.
    	_method = method;
		this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
    	// A null JSONObject leaves _requestBody null, so a POST then sends no body; unlike the
    	// other constructor, a GET here gets nothing appended to its URL.
    	if (body != null)
    		_requestBody = body.toString();
    	_headers = headers;
		if (bIsCertificatePinningEnabled && !TextUtils.isEmpty(sLocalCertPath)) {
			app = (IXoneAndroidApp)Utils.getApplicationContext();
			String sCertsPath = app.appData().getAppPath();
			if (!sCertsPath.endsWith("/")) {
				sCertsPath += "/"; 
			}
			sCertsPath+= "certificates/";
			this.sLocalCertPath = sCertsPath + sLocalCertPath; 
		}
    }
    
    public ByteArrayBuffer getBuffer(){
    	return _db;
    }
    
    public boolean isFinish() {
    	return finish;    	
    }

	@Override
	public void run() {
		URL url = null;
		HttpURLConnection httpConn = null;
		InputStream iStrm = null;
		OutputStream oStrm = null;
		OutputStreamWriter oStrmW = null;
        try {
			url = new URL(_url);
			Utils.DebugLog(TAG_LOG, "URL: " + url.toString());
			Utils.DebugLog(TAG_LOG, "Method: " + _method);
			if (!TextUtils.isEmpty(_requestBody)) {
				Utils.DebugLog(TAG_LOG, "DATA: " + _requestBody);
			}
			// The pinned branch uses the app and sLocalCertPath set in a constructor; otherwise
			// the plain connection is passed through SSLSocketFactoryEx.
			if (JSONDownloadThread.this.isCertificatePinningEnabled()) {
				String[] aPins = PinningTools.getPinsFromCertificateFile(sLocalCertPath);
		        httpConn = (HttpURLConnection)PinningTools.getPinnedHttpsURLConnection((Context) app, aPins, url, null);
			} else {
				httpConn = (HttpURLConnection)url.openConnection();
				httpConn = SSLSocketFactoryEx.applySecureSocketFactoryIfNeeded(httpConn);
			}
			// Checks for an interrupt before anything is sent; interrupted() also clears the
			// thread's interrupt flag, and these early returns leave _db null and mException
			// unset.
			if (interrupted()) { finish = true; return; }
    		if (httpConn == null) {
				finish = true;
    			return;
    		}
			
			// Output is enabled only for an exact "POST"; other methods send no body.
			if (_method.equals("POST")) {
				httpConn.setDoOutput(true);
			}
			httpConn.setRequestMethod(_method);
			httpConn.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.0");
			httpConn.setRequestProperty("Content-Language", "es");
			httpConn.setRequestProperty ("Cache-Control", "no-cache");
			// Custom headers are applied after the three defaults, so setRequestProperty lets them
			// replace those values, while a POST's content-type and content-length below override
			// any custom ones.
			if(_headers != null && _headers.size() > 0) {
				for(int i=0;i<_headers.size();i++)
					httpConn.setRequestProperty(_headers.get(i).first, _headers.get(i).second);
			}
			httpConn.setDefaultUseCaches (false);
            httpConn.setConnectTimeout(60*1000);        
			if (_method.equals("POST")) {				
				if (_requestBody == null) {
					httpConn.setRequestProperty("content-type", "text/plain");
				} else {
					// The length is counted in the platform default charset, the same one the
					// OutputStreamWriter uses, so it matches the bytes written.
					httpConn.setRequestProperty("content-length", String.valueOf(_requestBody.getBytes().length));
					httpConn.setRequestProperty("content-type",	"application/x-www-form-urlencoded");
					oStrm = httpConn.getOutputStream();
					oStrmW = new OutputStreamWriter(oStrm);
					oStrmW.write(_requestBody);
					oStrmW.flush();
				}
			}
			
			// Created only after the request is sent, so the buffer stays null if setup fails and
			// stays empty on a non-200 reply.
			_db = new ByteArrayBuffer(0);
            int nHttpStatusCode = httpConn.getResponseCode();
            // Any status other than 200, other 2xx codes included, becomes a
            // JSONHttpResponseCodeException, which the general catch stores in mException.
            if(nHttpStatusCode == HttpURLConnection.HTTP_OK){            
	            iStrm = httpConn.getInputStream();            
	            byte[] temp = new byte[255];
	            int ln = 0;
	            while( (-1 != (ln = iStrm.read(temp)))){
	            	_db.append(temp, 0, ln);
	            }
	            Utils.DebugLog(TAG_LOG, _db);
            }else{
            	throw new JSONHttpResponseCodeException(nHttpStatusCode);
            }			
		} catch (InterruptedException e) {
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is caught before its superclass InterruptedIOException, so
			// timeouts are recorded while other interrupted I/O ends with no exception set.
			mException = e;
		} catch (InterruptedIOException e) {
		} catch (Exception e) {
			mException = e;
		} finally {
			Utils.disconnectSafely(httpConn);
			Utils.closeSafely(iStrm, oStrm, oStrmW);
		}
        // Reached after normal completion and after every caught exception, since each catch falls
        // through.
        finish = true;		
	}

	public boolean isCertificatePinningEnabled() {
		return bIsCertificatePinningEnabled;
	}
	
	/**
	 * Returns the stored failure and clears it, so a second call returns null.
	 */
	public Exception clearLastException() {
		 Exception retVal=mException;
		  
		 mException=null;
		 return retVal;
	}
}
