/*
 * Gives scripts a WebSocket client. A factory instance, made with the public constructor, builds a
 * new socket from an options object on each call. That socket connects asynchronously through
 * AsyncHttpClient and acts as its own connect, text, data and close callback, forwarding events to
 * the script functions given in the options. For wss or https URLs with a certificate file, it
 * connects through its own client whose trust check compares public-key hashes against that file.
 */
package com.pelvera.android.javascript.objects;

import android.net.Uri;
import android.text.TextUtils;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.StringUtils;

/**
 * NativeWebSocket Create new WebSocket client.
 *
 * var ws = new WebSocket({url: <string>, protocol: <string>, certificate: <string>, onOpen: <function>, onMessage: <function>, onClose: <function>, onError: <function>});
 *    @param <string> url                       Url to connect the socket to.
 *    @param <string> protocol                  Socket Protocol to use.
 *    @param <string> certificate               Certificate file name.
 *    @param <function> onOpen                  Function to call when the connection is established.
 *    @param <function> onMessage               Function to call when a message is received.
 *    @param <function> onClose                 Function to call when the connection is closed.
 *    @param <function> onError                 Function to call when the connection could not be established.
 *
 *    @return Returns a WebSocket that connects asynchronously
 *
 *    ws.send(data);
 *    Send the data to the other participant in this WebSocket connection.
 *    The function returns the WebSocket
 *    @param <string> data  String to send.
 *    var ws = new WebSocket({url: "wss://....", protocol: "IDS", certificate: "C:/certificados.cer"});
 *    ws.send("This is the data to be send.");
 *    ws.close();
 */
public class NativeWebSocket extends BaseFunction implements AsyncHttpClient.WebSocketConnectCallback,
        WebSocket.StringCallback,
        DataCallback,
        CompletedCallback{

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Requires args[0] to be a script object holding the options; anything else fails the
        // cast.
        return new NativeWebSocket((NativeObject)args[0]);
    }

    private static final String NAME = "WebSocket";
    /**
     * onMessage is checked for null before use, while the other callbacks are passed to
     * XOneJavascript.run as read.
     */
    private Function onOpenCallback;
    private Function onMessageCallback;
    private Function onCloseCallback;
    private Function onErrorCallback;
    /**
     * Set only when the connection succeeds, so send needs it and close does nothing until then.
     */
    private WebSocket ws;
    private String sProtocol;
    private String sUrl;
    private File fCertificate;
    /**
     * Stays null unless a certificate-checking client is built, in which case the shared default
     * client is not used.
     */
    private AsyncHttpClient httpClient;
    public NativeWebSocket(){
    }

    /**
     * The URL and certificate must be read before the SSL setup, and the setup must finish before
     * connecting, because the client chosen below depends on it.
     */
    private NativeWebSocket(NativeObject options)
    {
        getParameters(options);
        addJavascriptFunctions();
        setSecureCertificate();

        // The connection result arrives in onCompleted(Exception, WebSocket)
        (httpClient != null ? httpClient : AsyncHttpClient.getDefaultInstance()).websocket(sUrl, sProtocol, this);
    }

    private void getParameters(NativeObject options) {
        // Each option goes through TypeConverter.toJava and a cast, so a url, protocol or
        // certificate that does not convert to a String fails here.
        sUrl = (String)TypeConverter.toJava(options.get("url"));
        sProtocol = (String)TypeConverter.toJava(options.get("protocol"));
        String sCertificatePath = (String)TypeConverter.toJava(options.get("certificate"));
        onOpenCallback = (Function)options.get("onOpen");
        onMessageCallback = (Function)options.get("onMessage");
        onCloseCallback = (Function)options.get("onClose");
        onErrorCallback = (Function)options.get("onError");

        // Surrounding spaces are removed before the empty check, so a url of only spaces is
        // rejected.
        if (sUrl != null)
            sUrl = sUrl.trim();

        if (TextUtils.isEmpty(sUrl))
            throw new IllegalArgumentException("WebSocket(): Error, sUrl == null");

        // The certificate is optional, but when given it must name an existing regular file,
        // checked now rather than at handshake.
        if (!TextUtils.isEmpty(sCertificatePath)) {
            fCertificate = new File(sCertificatePath);

            if (!fCertificate.exists())
                throw new IllegalArgumentException("WebSocket(): Error, certificate file " + fCertificate.getAbsolutePath() + " does not exist");

            if (!fCertificate.isFile())
                throw new IllegalArgumentException("WebSocket(): Error, " + fCertificate.getAbsolutePath() + " is not a certificate file");
        }
    }

    private void addJavascriptFunctions() {
        //add function close
        ScriptableObject.putProperty(this, "close", new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
            {
                NativeWebSocket.this.close();
                return NativeWebSocket.this;
            }
        });

        //add function send
        ScriptableObject.putProperty(this, "send", new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
            {
                NativeWebSocket.this.send(args);
                return NativeWebSocket.this;
            }
        });
    }

    private void setSecureCertificate() {
        Uri uri = Uri.parse(sUrl);
        String sScheme = uri.getScheme();

        if ((sScheme.compareTo("wss") == 0) || (sScheme.compareTo("https") == 0)) {
            if (fCertificate != null && fCertificate.isFile()) {
                // Accepts only server chains that match the pinned certificate file
                X509TrustManager tm = new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                        isCertificateValid(fCertificate, chain);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        isCertificateValid(fCertificate, chain);
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };

                X509TrustManager[] tms = {tm};
                SSLContext sslContext;

                try {
                    sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, tms, null);
                } catch (Exception e) {
                    // A failure to build the TLS context ends the socket construction with a
                    // SecurityException.
                    throw new SecurityException(e);
                }

                // Both settings go on a client owned by this socket, so other connections keep
                // the default client's settings.
                httpClient = new AsyncHttpClient(AsyncServer.getDefault());
                httpClient.getSSLSocketMiddleware().setSSLContext(sslContext);

                httpClient.getSSLSocketMiddleware().setTrustManagers(tms);
            }
        }
    }

    /**
     * Throws unless some certificate in the chain has the same public-key SHA-1 hash as the first
     * certificate in the file. Any error along the way, such as an unreadable or empty file or a
     * failed signature check, ends in the same CertificateException. A null or empty chain always
     * fails.
     */
    public static void isCertificateValid(File fSavedCertificate, X509Certificate mServerCertificateChain[]) throws CertificateException
    {
        try {
            KeyStore ksCertFile = KeyStore.getInstance(KeyStore.getDefaultType());
            ksCertFile.load(null);

            getKeyStoreFromCertificateFile(fSavedCertificate, ksCertFile);
            // Only alias "0", the first certificate read from the file, is compared.
            Certificate mCertificate = ksCertFile.getCertificate("0");

            String sCertificatePin = getPinFromCertificate(mCertificate);
            int nChainLength = mServerCertificateChain == null ? 0 : mServerCertificateChain.length;

            // The chain is walked in order and returns on the first match, so signatures are
            // checked only up to the matching index. For a chain of leaf and intermediate that
            // matches on the intermediate, the leaf is verified with the intermediate's key at i=1
            // before returning.
            for (int i=0;i<nChainLength;i++ ){
                X509Certificate mServerCertificate = mServerCertificateChain[i];

                // Each certificate must be signed by the next one in the chain
                if (i > 0)
                    mServerCertificateChain[i - 1].verify(mServerCertificate.getPublicKey());

                String sServerCertificatePin = getPinFromCertificate(mServerCertificate);

                //Check if certificate matches
                if (sCertificatePin.compareTo(sServerCertificatePin) == 0)
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        throw new CertificateException("Certificate check failed");
    }

    /**
     * The pin is the SHA-1 hash of the encoded public key, 20 bytes, returned as 40 uppercase hex
     * digits.
     */
    public static String getPinFromCertificate(Certificate mCertificate) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA1");

        // getPublicKey returns the SubjectPublicKeyInfo of the certificate
        byte spki[] = mCertificate.getPublicKey().getEncoded();

        byte hex[] = digest.digest(spki);
        return bytesToHex(hex);
    }

    /**
     * Reads certificates from the file one after another and stores them under the aliases "0",
     * "1" and so on. Returns how many were stored.
     */
    public static int getKeyStoreFromCertificateFile(File fCerFile, KeyStore keyStore) throws IOException, CertificateException, KeyStoreException {
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        int i = 0;

        try{
            fis = new FileInputStream(fCerFile);
            bis = new BufferedInputStream(fis);

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            while (bis.available() > 0) {
                Certificate cert = cf.generateCertificate(bis);
                keyStore.setCertificateEntry(String.valueOf(i), cert);
                i++;
            }
        } finally {
            Utils.closeSafely(bis, fis);
        }

        return i;
    }

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xFF keeps
     * negative bytes from giving negative indexes, so byte -1 gives v 255 and "FF", and byte 10
     * gives "0A".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j*2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    @Override
    public void onCompleted(Exception ex, WebSocket webSocket) {
        if (ex != null){
            ex.printStackTrace();
            try{
                XOneJavascript.run(onErrorCallback);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            return;
        }

        ws = webSocket;

        ws.setStringCallback(this);
        ws.setDataCallback(this);
        ws.setClosedCallback(this);
        // Exceptions thrown by script callbacks are printed and not passed back into the socket
        // library.
        try{
            XOneJavascript.run(onOpenCallback);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStringAvailable(String sData) {
        if (onMessageCallback != null){
            try{
                XOneJavascript.run(onMessageCallback, sData);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
    }

    @Override
    public void onCompleted(Exception ex) {
        String sMessage = null;

        if (ex != null){
            sMessage = ex.getMessage();
            if (TextUtils.isEmpty(sMessage))
                sMessage = ex.getClass().getSimpleName();
        }

        try{
            XOneJavascript.run(onCloseCallback, sMessage);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the first argument as text. It needs at least one argument and must only be called
     * after the connection completed, since ws is null before that.
     */
    public void send(final Object... FunctionParams) {
        String sData = StringUtils.SafeToString(FunctionParams[0]);

        ws.send(sData);
    }

    public void close() {
        // Before the connection completes this does nothing; afterwards the socket is ended and
        // then closed.
        if (ws != null){
            ws.end();
            ws.close();
        }
    }
}
