package com.pelvera.maps;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * Test helper: the map code asks the directions service at a host written in the code
 * (http and https://maps.googleapis.com), with no setting to point it elsewhere. This server, on
 * 127.0.0.1, answers every request with the reply a test gives, and a URL stream handler
 * (installed once for the JVM) sends the requests for that host to it (over plain http, inside an
 * HttpsURLConnection for https); every other URL goes on as usual.
 */
final class DirectionsServer implements AutoCloseable {

	private static final String HOST = "maps.googleapis.com";
	private static final String PORT_PROPERTY = "mapstests.directions.port";

	/** The default http and https handlers, kept by URLs made before the factory is set. */
	private static URL s_defaultHttp, s_defaultHttps;

	private final HttpServer m_server;
	/** The query strings of the requests received, in order. */
	final List<String> lstQueries = new CopyOnWriteArrayList<String>();

	DirectionsServer(final String sReply) throws IOException {
		install();
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.createContext("/", exchange -> {
			lstQueries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
			byte[] data = sReply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(data);
			}
		});
		m_server.start();
		System.setProperty(PORT_PROPERTY, String.valueOf(m_server.getAddress().getPort()));
	}

	@Override
	public void close() {
		System.clearProperty(PORT_PROPERTY);
		m_server.stop(0);
	}

	private static synchronized void install() throws IOException {
		if (s_defaultHttp != null)
			return;
		s_defaultHttp = new URL("http://localhost/");
		s_defaultHttps = new URL("https://localhost/");
		try {
			URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) || "https".equals(protocol) ? new Handler(protocol) : null);
		} catch (Error ex) {
			// Set already by this helper as loaded for an earlier test (another sandbox class
			// loader); that handler reads the same port property.
		}
	}

	private static final class Handler extends URLStreamHandler {
		private final int m_nDefaultPort;

		Handler(String sProtocol) {
			m_nDefaultPort = "https".equals(sProtocol) ? 443 : 80;
		}

		@Override
		protected int getDefaultPort() {
			return m_nDefaultPort;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException {
			return openConnection(u, null);
		}

		@Override
		protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
			String sPort = System.getProperty(PORT_PROPERTY);
			if (HOST.equalsIgnoreCase(u.getHost()) && sPort != null) {
				// The default http handler opens it (a URL made with a context of the same
				// protocol keeps the context's handler).
				HttpURLConnection conn = (HttpURLConnection) new URL(s_defaultHttp, "http://127.0.0.1:" + sPort + u.getFile()).openConnection();
				return "https".equals(u.getProtocol()) ? new LocalHttpsConnection(u, conn) : conn;
			}
			URL direct = new URL("https".equals(u.getProtocol()) ? s_defaultHttps : s_defaultHttp, u.toExternalForm());
			return proxy == null ? direct.openConnection() : direct.openConnection(proxy);
		}
	}

	/**
	 * An https connection to the directions host, served by the local server over http.
	 */
	private static final class LocalHttpsConnection extends HttpsURLConnection {
		private final HttpURLConnection m_conn;

		LocalHttpsConnection(URL u, HttpURLConnection conn) {
			super(u);
			m_conn = conn;
		}

		@Override
		public void connect() throws IOException {
			m_conn.connect();
		}

		@Override
		public void disconnect() {
			m_conn.disconnect();
		}

		@Override
		public boolean usingProxy() {
			return false;
		}

		@Override
		public int getResponseCode() throws IOException {
			return m_conn.getResponseCode();
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return m_conn.getInputStream();
		}

		@Override
		public String getCipherSuite() {
			return null;
		}

		@Override
		public Certificate[] getLocalCertificates() {
			return null;
		}

		@Override
		public Certificate[] getServerCertificates() {
			return null;
		}
	}
}
