/*
 * Stand-in for org.ksoap2.transport.HttpTransportSE of ksoap2-android, which is not served by
 * Maven Central (see README). The code uses a fork of it: the constructor (url, Proxy, user,
 * password) for HTTP basic authentication and call(action, envelope, certificatePath), which
 * trusts only the certificate(s) of that file; both are kept here. It POSTs the envelope over
 * java.net and reads the reply into the envelope.
 */
package org.ksoap2.transport;

import org.kxml2.io.KXmlSerializer;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class HttpTransportSE {
	public static final int DEFAULT_TIMEOUT = 20000;

	protected String url;
	protected Proxy proxy;
	protected int timeout = DEFAULT_TIMEOUT;
	private final String username;
	private final String password;

	/** When set, requestDump and responseDump keep the last request and reply. */
	public boolean debug;
	public String requestDump;
	public String responseDump;

	public HttpTransportSE(String url, Proxy proxy, String username, String password) {
		this.url = url;
		this.proxy = proxy;
		this.username = username;
		this.password = password;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		call(soapAction, envelope, null);
	}

	/**
	 * Sends the envelope and reads the reply into it (envelope.bodyIn). With a certificate path
	 * the HTTPS server must chain to a certificate of that file.
	 */
	public void call(String soapAction, SoapSerializationEnvelope envelope, String certificatePath) throws IOException {
		if (soapAction == null)
			soapAction = "\"\"";
		byte[] request = createRequestData(envelope);
		requestDump = debug ? new String(request, "UTF-8") : null;
		responseDump = null;

		URL u = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
		try {
			if (certificatePath != null && certificatePath.length() > 0) {
				if (!(conn instanceof HttpsURLConnection))
					throw new IOException("A pinned certificate needs an https url: " + url);
				((HttpsURLConnection) conn).setSSLSocketFactory(createContext(certificatePath).getSocketFactory());
			}
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
			if (envelope.version == SoapSerializationEnvelope.VER12) {
				conn.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
			} else {
				conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			}
			conn.setRequestProperty("SOAPAction", soapAction);
			conn.setRequestProperty("Accept-Encoding", "identity");
			if (username != null && username.length() > 0) {
				String auth = username + ":" + (password == null ? "" : password);
				conn.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(auth.getBytes("UTF-8")));
			}
			conn.setFixedLengthStreamingMode(request.length);
			OutputStream os = conn.getOutputStream();
			os.write(request);
			os.close();

			int status = conn.getResponseCode();
			InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (is == null)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			byte[] reply = readAll(is);
			if (debug)
				responseDump = new String(reply, "UTF-8");
			try {
				envelope.parse(new ByteArrayInputStream(reply));
			} catch (IOException e) {
				// A reply that isn't an envelope: report the HTTP status when it was an error.
				if (status != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP request failed, HTTP status: " + status);
				throw e;
			}
		} finally {
			conn.disconnect();
		}
	}

	protected byte[] createRequestData(SoapSerializationEnvelope envelope) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		KXmlSerializer xw = new KXmlSerializer();
		xw.setOutput(bos, "UTF-8");
		xw.startDocument("UTF-8", null);
		envelope.write(xw);
		xw.endDocument();
		xw.flush();
		return bos.toByteArray();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) != -1; )
				bos.write(buf, 0, n);
			return bos.toByteArray();
		} finally {
			is.close();
		}
	}

	private static SSLContext createContext(String certificatePath) throws IOException {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(certificatePath));
			Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			int i = 0;
			for (Certificate c : certs)
				ks.setCertificateEntry("ca" + (i++), c);
			if (i == 0)
				throw new IOException("No certificate in " + certificatePath);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, tmf.getTrustManagers(), null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Certificate error: " + e.getMessage(), e);
		} finally {
			if (in != null)
				in.close();
		}
	}
}
