/*
 * Performs one HTTP request on its own thread and leaves the response body for a polling caller.
 * The constructor fixes the final URL, folding a GET body into the query string, and resolves the
 * certificate file path. run opens a pinned, local-certificate or plain connection, sends any POST
 * body, copies a 200 response into _db and sets finish. CGSProxyConnection.downloadData starts the
 * thread and reads getBuffer once isFinish is true.
 */
package com.jaltemex.db.impl.http;

import android.content.Context;
import android.text.TextUtils;

import com.jaltemex.ssl.SSLTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.sslpinning.PinningTools;
import com.pelvera.sslsocketfactories.SSLSocketFactoryEx;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import xone.utils.ByteArrayBuffer;

// This class handles downloading of data from the server.
public class CGSProxyDownloadThread extends Thread {
    /**
     * Stays null unless the response status is 200, so null also signals failure.
     */
    ByteArrayBuffer _db = null;
    /**
     * This field is volatile because another thread polls it. run assigns _db before setting
     * finish, and that volatile write makes the filled buffer visible to the reader.
     */
    public volatile boolean finish = false;

	String _url;
	String _request_body;
    String _method;
    private boolean bIsCertificatePinningEnabled = false;
    private boolean bIsUseLocalCertificate = false;
    private String sLocalCertPath = null;
    private static final String TAG_LOG = "DownloadThread";
    /**
     * The field is static, so every instance shares the context set by the last constructor that
     * took the certificate branch. run casts it to Context for pinning.
     */
    private static IXoneAndroidApp app = null;


    public boolean isCertificatePinningEnabled() {
        return bIsCertificatePinningEnabled;
    }

    public boolean isUseLocalCertificate() {
        return bIsUseLocalCertificate;
    }


	public CGSProxyDownloadThread(String url, String method, String request_body,
                                        boolean bIsCertificatePinningEnabled, boolean bIsUseLocalCertificate,
                                        String sLocalCertPath) {

        _url = url;
		_request_body = request_body;
        // method must be non-null. Upper-casing it lets "get" and "post" match the comparisons
        // below.
        _method = method.toUpperCase();
		if (_method.equals("GET") && _request_body != null) {
            if (_url.indexOf('?') > 0 && !_url.endsWith("?")) {
                _url += "&" + _request_body;
            } else {
                if (!_url.endsWith("?")) {
                    _url += "?" + _request_body;
                } else {
                    _url += _request_body;
                }
            }

        }

        this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
        this.bIsUseLocalCertificate = bIsUseLocalCertificate;
        // The parameter shadows the field, so sLocalCertPath stays null unless this branch runs.
        // With app path /data/app, server.cer resolves to /data/app/certificates/server.cer.
        if ((this.bIsCertificatePinningEnabled || this.bIsUseLocalCertificate) && !TextUtils.isEmpty(sLocalCertPath)) {
            app = (IXoneAndroidApp) Utils.getApplicationContext();
            String sCertsPath = app.appData().getAppPath();
            if (!sCertsPath.endsWith("/")) {
                sCertsPath = sCertsPath + "/";
            }
            sCertsPath += "certificates/";
            this.sLocalCertPath = sCertsPath + sLocalCertPath;
        }

    }

    public ByteArrayBuffer getBuffer() {
        return _db;
    }

    public boolean isFinish() {
        return finish;
    }

	public void run() {

        try {
            URL url = new URL(_url);
            HttpURLConnection httpConn = null;
            // Pinning takes precedence when both certificate flags are set.
            if (isCertificatePinningEnabled()) {
                String[] sLocalCertPins = PinningTools.getPinsFromCertificateFile(sLocalCertPath);
                httpConn = PinningTools.getPinnedHttpsURLConnection((Context) app, sLocalCertPins, url, null);
            } else if (isUseLocalCertificate()) {
                httpConn = SSLTools.getSecureConnection(_url, new File(sLocalCertPath));

            } else {
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn = SSLSocketFactoryEx.applySecureSocketFactoryIfNeeded(httpConn);
            }
            // Returning here leaves _db null, which the caller sees as no data.
            if (httpConn == null) {
                finish = true;
                return;
            }
            if (_method.equals("POST")) {
                // setDoOutput has to come before getOutputStream below, or the body cannot be
                // written.
                httpConn.setDoOutput(true);
			}

            httpConn.setRequestMethod(_method);
            httpConn.setRequestProperty("User-Agent","Profile/MIDP-2.0 Configuration/CLDC-1.0");

            httpConn.setRequestProperty("Content-Language","es");
            httpConn.setRequestProperty("Cache-Control", "no-cache");
            httpConn.setDefaultUseCaches(false);
		    // Only the connect timeout is set. Its 60 seconds exceed the default 30-poll limit in
		    // CGSProxyConnection, so the caller may report a timeout first.
		    httpConn.setConnectTimeout(60 * 1000);

			if (_method.equals("POST")) {
				if (_request_body != null) {
					// Both getBytes() and this OutputStreamWriter use the default charset, so the
					// length header matches the bytes written.
					httpConn.setRequestProperty("content-length", String
									.valueOf((_request_body.getBytes().length)));
	                httpConn.setRequestProperty("content-type",
	                        "application/x-www-form-urlencoded");
	                OutputStreamWriter wr = new OutputStreamWriter(httpConn
	                .getOutputStream());
	                wr.write(_request_body);
	                wr.flush();
	                wr.close();
				} else {
					httpConn.setRequestProperty("content-type",
	                        "text/plain");
				}

            }

            try {
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream input = httpConn.getInputStream();
                try {
            	// The buffer exists before reading starts. If the stream fails midway, _db keeps
            	// the bytes read so far and the caller receives them.
            	_db = new ByteArrayBuffer(0);
            	byte[] data = new byte[255];
            	while (true) {
            		int chunk = input.read(data);
            		if (-1 == chunk) {
                		break;
                    }
            		_db.append(data, 0, chunk);

            	}
                } finally {
                    input.close();
                }

            }
            } finally {
                httpConn.disconnect();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            finish = true;
        }
        finish = true;
	}
}
