/*
 * Runs one SOAP call on its own thread and keeps the parsed reply for the caller to poll. One
 * constructor takes a namespace, method name and property list, from which run() builds the
 * request; the other takes a ready SoapObject plus credentials. Both resolve an optional pinned
 * certificate under the app path's "certificates/" folder. run() posts the request with the SOAP
 * action and the connection's security header, stores the reply, and sets finish on every path, so
 * callers wait on isFinish() before reading getBuffer() or clearLastException().
 */
package com.pelvera.db.soa;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.InterruptedIOException;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.List;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class kSOAThread extends Thread {

    private final static String TAG_LOG = "DownloadThread";
    /**
     * Static, so it is shared by every instance; it is set only when pinning is on and a
     * certificate name is given.
     */
    private static IXoneAndroidApp app = null;

    private List<Pair<String,Object>> _request_body;
    private SOAConnection connection;
	private Proxy _proxy;
	private Context _context;
	private String _SOAEndPointUrl;
    private String _SOANameSpace;
    private String _SOAAction;
    private SoapObject _soaObject;
	private String _method; 
	/**
	 * Volatile so that a thread polling isFinish() sees the write made in run()'s finally block.
	 */
	public volatile boolean finish = false;
	private Object _db = null;
    /**
     * Holds the failure from run(); interruptions leave it untouched, so an interrupted call
     * finishes with a null buffer and no error.
     */
    private Exception mException;
    private boolean bIsCertificatePinningEnabled = false;
    private String sLocalCertPath = null;
    private String sUsername;
    private String sPassword;

    /**
     * Leaves _soaObject null so run() builds the request from properties, and leaves the
     * credentials null. For example, app path "/data/app" and certificate "srv.cer" give
     * "/data/app/certificates/srv.cer"; with pinning off or an empty name the path stays null.
     */
    public kSOAThread(SOAConnection connection, Context context, Proxy proxy, String SOAEndPointUrl, String SOANameSpace, String SOAAction, String method, List<Pair<String,Object>> properties, boolean bIsCertificatePinningEnabled, String sLocalCertPath) {
		this.connection = connection;
		_request_body = properties;
		_method = method;
		_proxy = proxy;
		_context = context;
		_SOANameSpace = SOANameSpace;
        _SOAAction = SOAAction;
        _SOAEndPointUrl = SOAEndPointUrl;
        this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
	    if (bIsCertificatePinningEnabled) {
            if (!TextUtils.isEmpty(sLocalCertPath)) {
                app = (IXoneAndroidApp) Utils.getApplicationContext();
                String sCertsPath = app.appData().getAppPath();
                if (!sCertsPath.endsWith("/")) {
                    sCertsPath += "/";
                }
                sCertsPath += "certificates/";
                this.sLocalCertPath = sCertsPath + sLocalCertPath;
            }
        }
	}

    /**
     * Leaves the namespace, method and property list null, so run() sends soaObject exactly as
     * given.
     */
    public kSOAThread(SOAConnection connection, Context context, Proxy proxy, String soaEndPointURL, String soapAction, SoapObject soaObject, boolean bIsCertificatePinningEnabled, String sLocalCertPath, String sUsername, String sPassword) {
        this.connection = connection;
        _soaObject = soaObject;
        _proxy = proxy;
        _context = context;
        _SOAEndPointUrl = soaEndPointURL;
        _SOAAction = soapAction;
        this.sUsername = sUsername;
        this.sPassword = sPassword;
        this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
        if (bIsCertificatePinningEnabled) {
            if (!TextUtils.isEmpty(sLocalCertPath)) {
                app = (IXoneAndroidApp) Utils.getApplicationContext();
                String sCertsPath = app.appData().getAppPath();
                if (!sCertsPath.endsWith("/")) {
                    sCertsPath += "/";
                }
                sCertsPath += "certificates/";
                this.sLocalCertPath = sCertsPath + sLocalCertPath;
            }
        }
    }

	public Object getBuffer() {
		return _db;
	}
	
	public boolean isFinish() {
		return finish;
	}
	
	@Override
	public void run () {
        HttpTransportSE ht = null;
        SoapObject request;

		try {
            //Si nos han pasado el SoapObject no hace falta construirlo
            if(_soaObject != null){
                request = _soaObject;
            }
            else{
                request = new SoapObject(_SOANameSpace, _method);
                // Reached only without a SoapObject, so the property list must be non-null here;
                // properties are added in list order.
                for (Pair<String,Object> item: _request_body) {
                    request.addProperty(item.first, item.second);
                }
            }

            // SOAP 1.2
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(120);

            ht = new HttpTransportSE(_SOAEndPointUrl, _proxy, sUsername, sPassword);
            ht.debug = true;   //Esto generará un logcat para ver si los parámetros de entrada y la respuesta son correctos
            envelope.bodyOut = request;

            // esperar unos milisegundos
            Thread.sleep(50);

            // obtener el servicio que se va a ejecutar. Si no hay... ejecutar el de por defecto
            String sServiceToProcess = _SOAAction;
            // The action falls back to the request's namespace when empty. For example, namespace
            // "urn:svc/" and method "GetData" give "urn:svc/GetData"; an action not ending in "/"
            // is used unchanged.
            if (TextUtils.isEmpty(sServiceToProcess)) {
                sServiceToProcess = request.getNamespace();
            }
            // Comprobar si la acción del servicio acaba en "/"... y si es así... añadir el método del servicio
            if (sServiceToProcess.endsWith("/")) {
                sServiceToProcess += request.getName();
            }
            // Tanto si hay cabeceras de autenticación de seguridad o no... añadirlas al servicio
            envelope.headerOut = connection.getSecurityHeader();

            if (isCertificatePinningEnabled()) {
                // Passes the resolved certificate path, which is null when pinning is on but no
                // certificate name was given.
                ht.call(sServiceToProcess, envelope, sLocalCertPath);
            } else {
                ht.call(sServiceToProcess, envelope);
            }

			/*
			 * Parsear datos de salida
			 */
			_db = envelope.getResponseSoaDB();
	
		} catch (InterruptedException e) {
            if ((ht != null) && (ht.debug)) {
                Utils.DebugLog(TAG_LOG, ht.requestDump);
                Utils.DebugLog(TAG_LOG, ht.responseDump);
            }
            // Restores the interrupt status, because catching the exception clears it.
            interrupt();
		} catch (SocketTimeoutException e) {
			// Must precede the InterruptedIOException catch, its superclass; a timeout is recorded
			// as an error rather than handled as an interrupt.
			mException = e;
		} catch (InterruptedIOException e) {
            if ((ht != null) && (ht.debug)) {
                Utils.DebugLog(TAG_LOG, ht.requestDump);
                Utils.DebugLog(TAG_LOG, ht.responseDump);
            }
            interrupt();
		} catch (Exception e) {
            if ((ht != null) && (ht.debug)) {
                if (!TextUtils.isEmpty(ht.requestDump)) {
                    Utils.DebugLog(TAG_LOG, ht.requestDump);
                }
                if (!TextUtils.isEmpty(ht.responseDump)) {
                    Utils.DebugLog(TAG_LOG, ht.responseDump);
                }
            }
            mException = e;
		} finally {
			finish = true;
		}
	}

    public boolean isCertificatePinningEnabled() {
        return bIsCertificatePinningEnabled;
    }

    /**
     * Returns the stored error and resets it, so a second call returns null until another run
     * fails.
     */
    public Exception clearLastException() {
        Exception mLastException = mException;
        mException = null;
        return mLastException;
    }
}
