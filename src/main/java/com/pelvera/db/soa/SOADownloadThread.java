/*
 * Performs one HTTP request on a background thread and collects the response body in memory. A
 * caller starts the thread, polls isFinish until it turns true, then reads getBuffer. The buffer
 * stays null unless the server answers HTTP 200, and unknownHost records a DNS failure. The
 * finally block sets finish only after the connection is released.
 */
package com.pelvera.db.soa;

import android.util.Pair;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import com.pelvera.android.utils.Utils;

import xone.utils.ByteArrayBuffer;

public class SOADownloadThread extends Thread 
{
	private final static String TAG_LOG = "DownloadThread";

	public volatile boolean finish = false;
	public Boolean unknownHost = false;

	ByteArrayBuffer _db = null;

	String _url;
	String _request_body;
	String _method;

	private List<Pair<String, String>> _headers;

	public SOADownloadThread(String url, String method, String request_body, List<Pair<String, String>> headers) {
		super();

		_url = url;
		_request_body = request_body;
		// The method must not be null. Upper-casing it lets "get" and "post" match the checks
		// below.
		_method = method.toUpperCase();

		// For GET the request body is appended to the URL as query string
		if (_method.equals("GET") && _request_body != null) {
			if (_url.indexOf('?') > 0)
				_url = _url + "&"+_request_body; 
			else {
				if (!_url.endsWith("/"))
					_url += "/";

				_url = _url + "?"+_request_body;
			}
		}

		_headers = headers;
	}

	public ByteArrayBuffer getBuffer(){		
		return _db;
	}

	public boolean isFinish(){
		return finish;
	}	

	@Override
	public void run(){
		HttpURLConnection httpConn = null;
		try {
			final URL url = new URL(_url);
			httpConn = (HttpURLConnection) url.openConnection();

			if (httpConn == null) {
				finish = true;
				return;
			}

			if (_method.equals("POST"))
				httpConn.setDoOutput(true);	

			httpConn.setRequestMethod(_method);
			httpConn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			httpConn.setRequestProperty("Content-Language", "es");
			httpConn.setRequestProperty("Cache-Control", "no-cache");
			
			//Add headers (are needed)
			if(_headers != null && _headers.size() > 0) {
				for(int i=0; i < _headers.size(); i++) {
					httpConn.setRequestProperty(_headers.get(i).first, _headers.get(i).second);
				}
			}				

			httpConn.setDefaultUseCaches(false);
			// Only the connect phase is limited to 60 s. The caller's polling timeout bounds the
			// rest of the request.
			httpConn.setConnectTimeout(60*1000);

			if (_method.equals("POST")) {
				if (_request_body!=null) {
					// The length is counted in the platform default charset, the same one the
					// OutputStreamWriter below uses, so the header matches the bytes sent.
					httpConn.setRequestProperty("content-length", String.valueOf(_request_body.getBytes().length));
					httpConn.setRequestProperty("content-type", "application/x-www-form-urlencoded");

					final OutputStreamWriter wr = new OutputStreamWriter(httpConn.getOutputStream());

					wr.write(_request_body);				
					wr.flush();
					wr.close();
				} else {
					httpConn.setRequestProperty("content-type", "text/plain");
				}
			}

			// Any status other than 200 leaves _db null and sets no error.
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				final InputStream input = httpConn.getInputStream();
				try {
					_db = new ByteArrayBuffer(0);
					final byte[] data = new byte[255];
					int chunk=0;
					while ((chunk = input.read(data)) != -1){
						_db.append(data, 0, chunk);	
					}
				} finally {
					input.close();
				}
			}
		} catch (final UnknownHostException ex) {
			ex.printStackTrace();
			// Other exceptions are only printed, so a caller can tell a DNS failure apart only
			// through this flag.
			unknownHost = true;
		} catch (final Exception ex) {
			ex.printStackTrace();
		} finally {
			Utils.disconnectSafely(httpConn);
			finish = true;			
		}
		finish = true;		
	}
}
