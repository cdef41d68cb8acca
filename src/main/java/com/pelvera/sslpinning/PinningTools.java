package com.pelvera.sslpinning;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvera.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Public key pinning for HTTPS connections. A pin is the Base64 SHA-256 digest of a certificate's
 * SubjectPublicKeyInfo. A pinned connection accepts a server chain only when the usual trust check
 * passes and at least one certificate of the chain carries one of the pins.
 */
public class PinningTools {

	/**
	 * Reads every X.509 certificate of the file (DER or PEM, one or several) and returns their
	 * pins. Throws when the file can't be read or holds no certificate.
	 */
	public static String[] getPinsFromCertificateFile(String sCertificatePath) throws IOException, CertificateException {
		if (TextUtils.isEmpty(sCertificatePath)) {
			throw new IllegalArgumentException("sCertificatePath == null");
		}
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(sCertificatePath));
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Collection<? extends java.security.cert.Certificate> lstCerts = cf.generateCertificates(is);
			ArrayList<String> lstPins = new ArrayList<String>();
			for (java.security.cert.Certificate cert : lstCerts) {
				lstPins.add(getPin((X509Certificate) cert));
			}
			if (lstPins.size() == 0) {
				throw new CertificateException("No certificate found in " + sCertificatePath);
			}
			return lstPins.toArray(new String[lstPins.size()]);
		} finally {
			Utils.closeSafely(is);
		}
	}

	public static String getPin(X509Certificate cert) throws CertificateException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(cert.getPublicKey().getEncoded());
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new CertificateException(e);
		}
	}

	/**
	 * Opens an unconnected HTTPS connection to url whose server chain must match one of aPins.
	 * baseTrustManager makes the first check; null uses the system trust store.
	 */
	public static HttpsURLConnection getPinnedHttpsURLConnection(Context context, String[] aPins, URL url, X509TrustManager baseTrustManager) throws Exception {
		if (url == null) {
			throw new NullPointerException("url == null");
		}
		if (!"https".equalsIgnoreCase(url.getProtocol())) {
			throw new SecurityException("Certificate pinning needs an https url: " + url);
		}
		if (aPins == null || aPins.length == 0) {
			throw new SecurityException("No pins for " + url);
		}
		X509TrustManager baseTm = baseTrustManager != null ? baseTrustManager : getSystemTrustManager();
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { new PinningTrustManager(baseTm, aPins) }, null);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setSSLSocketFactory(sslContext.getSocketFactory());
		return conn;
	}

	private static X509TrustManager getSystemTrustManager() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
		throw new IllegalStateException("No X509TrustManager");
	}

	private static class PinningTrustManager implements X509TrustManager {
		private final X509TrustManager m_base;
		private final Set<String> m_pins = new HashSet<String>();

		PinningTrustManager(X509TrustManager base, String[] aPins) {
			m_base = base;
			for (String sPin : aPins) {
				if (!TextUtils.isEmpty(sPin)) {
					// "sha256/xxx" and plain "xxx" are both accepted.
					m_pins.add(sPin.startsWith("sha256/") ? sPin.substring(7) : sPin.trim());
				}
			}
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			m_base.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			m_base.checkServerTrusted(chain, authType);
			for (X509Certificate cert : chain) {
				if (m_pins.contains(getPin(cert))) {
					return;
				}
			}
			throw new CertificateException("Certificate pinning failure: no pin of the chain matches.");
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return m_base.getAcceptedIssuers();
		}
	}
}
