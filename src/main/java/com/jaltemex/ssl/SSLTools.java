/*
 * Opens an HTTPS connection that trusts only one X.509 certificate read from a local .cer file.
 * The String overload checks the text and hands a URL to the URL overload. That overload checks
 * the URL and file, parses the certificate into an empty KeyStore, builds trust managers and a TLS
 * SSLContext from it, and sets that context's socket factory on the new connection. The connection
 * is returned unconnected, so the caller opens it.
 */
package com.jaltemex.ssl;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelvera.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SSLTools {
    public static HttpsURLConnection getSecureConnection(String sUrl, File fCertificate)
            throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {

        // TextUtils.isEmpty covers both null and "", so an empty string also gets the
        // NullPointerException.
        if (TextUtils.isEmpty(sUrl)) {
            throw new NullPointerException("sUrl == null");
        } else if (!URLUtil.isHttpsUrl(sUrl)) {
            throw new SecurityException("Url is invalid");
        }

        URL mUrl = new URL(sUrl);
        return getSecureConnection(mUrl, fCertificate);
    }

    /**
     * This overload repeats the scheme check because it can be called directly with a URL that was
     * never checked as a string.
     */
    public static HttpsURLConnection getSecureConnection(URL mUrl, File fCertificate)
            throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {

        if (mUrl == null) {
            throw new NullPointerException("mUrl == null");
        } else if (!URLUtil.isHttpsUrl(mUrl.toString())) {
            throw new SecurityException("Url is invalid");
        } else if (fCertificate == null) {
            throw new NullPointerException("fCertificate == null");
        } else if (!fCertificate.exists()) {
            throw new FileNotFoundException(fCertificate.getAbsolutePath());
        } else if (!fCertificate.isFile()) {
            throw new FileNotFoundException(fCertificate.getAbsolutePath() + " is not a file");
        } else if (!fCertificate.getAbsolutePath().toLowerCase(Locale.US).endsWith(".cer")) {
            throw new FileNotFoundException(fCertificate.getAbsolutePath() + " is not a valid certificate file");
        }

        // Load CAs from an InputStream
        // (could be from a resource or ByteArrayInputStream or ...)
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        Certificate ca;
        FileInputStream fisCertificate = null;
        InputStream caInput = null;

        try {
            fisCertificate = new FileInputStream(fCertificate);
            caInput = new BufferedInputStream(fisCertificate);
            // generateCertificate reads one certificate from the stream, so only that certificate
            // is added to the trust store.
            ca = cf.generateCertificate(caInput);
        } finally {
            // Sits in finally so both streams are handed to Utils.closeSafely whether parsing
            // succeeds or throws.
            Utils.closeSafely(caInput, fisCertificate);
        }

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();

        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null data creates an empty, initialised store; without this call
        // setCertificateEntry throws KeyStoreException.
        keyStore.load(null, null);
        // The store holds only this entry, so the resulting trust managers accept only chains
        // anchored at this certificate and not the platform's default CAs.
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null SecureRandom leaves
        // the provider's default source.
        context.init(null, tmf.getTrustManagers(), null);

        // The earlier scheme check is what makes this cast hold; openConnection does not connect
        // yet.
        HttpsURLConnection urlConnection = (HttpsURLConnection) mUrl.openConnection();
        // The factory is set on this one connection only, and it must be set before the caller
        // connects.
        urlConnection.setSSLSocketFactory(context.getSocketFactory());

        return urlConnection;
    }
}
