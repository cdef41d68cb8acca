package com.pelvera.sslsocketfactories;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that turns on every TLS version the platform supports on each socket it makes
 * (older Android releases support TLS 1.1/1.2 but leave them off by default).
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {
	private static SSLSocketFactoryEx sInstance;
	private final SSLSocketFactory m_base;

	public SSLSocketFactoryEx(SSLSocketFactory base) {
		m_base = base;
	}

	/**
	 * HTTPS connections get this factory over the default one; any other connection is returned
	 * unchanged.
	 */
	public static HttpURLConnection applySecureSocketFactoryIfNeeded(HttpURLConnection conn) {
		if (conn instanceof HttpsURLConnection) {
			try {
				((HttpsURLConnection) conn).setSSLSocketFactory(getInstance());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return conn;
	}

	private static synchronized SSLSocketFactoryEx getInstance() throws Exception {
		if (sInstance == null) {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, null, null);
			sInstance = new SSLSocketFactoryEx(ctx.getSocketFactory());
		}
		return sInstance;
	}

	private Socket enableProtocols(Socket socket) {
		if (socket instanceof SSLSocket) {
			SSLSocket ssl = (SSLSocket) socket;
			ArrayList<String> lst = new ArrayList<String>();
			for (String sProtocol : ssl.getSupportedProtocols()) {
				if (sProtocol.startsWith("TLS")) {
					lst.add(sProtocol);
				}
			}
			if (lst.size() > 0) {
				ssl.setEnabledProtocols(lst.toArray(new String[lst.size()]));
			}
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return m_base.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return m_base.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enableProtocols(m_base.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket() throws IOException {
		return enableProtocols(m_base.createSocket());
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableProtocols(m_base.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableProtocols(m_base.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableProtocols(m_base.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableProtocols(m_base.createSocket(address, port, localAddress, localPort));
	}
}
