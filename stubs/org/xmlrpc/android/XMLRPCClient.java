/*
 * Stand-in for org.xmlrpc.android.XMLRPCClient of android-xmlrpc, which is not served by any Maven
 * repository (see README). The code uses a fork of it: the constructor (URI, boolean
 * allowUnsafeCertificates) and callEx(method, Object[] params); both are kept here. It writes the
 * methodCall with kxml2's serializer, POSTs it over java.net and reads the methodResponse.
 *
 * Values: String, Integer/Short/Byte (i4), Long (i8), Double/Float (double), Boolean, Date
 * (dateTime.iso8601), byte[] (base64), Object[] and List (array), Map (struct), null (nil).
 * Read back: array as Object[], struct as HashMap<String,Object>, base64 as byte[].
 */
package org.xmlrpc.android;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class XMLRPCClient {
	private static final String DATETIME_FORMAT = "yyyyMMdd'T'HH:mm:ss";
	private final URI uri;
	private final boolean allowUnsafeCertificates;
	private int timeout = 60000;

	/**
	 * With allowUnsafeCertificates an https server's certificate and host name are not checked.
	 */
	public XMLRPCClient(URI uri, boolean allowUnsafeCertificates) {
		this.uri = uri;
		this.allowUnsafeCertificates = allowUnsafeCertificates;
	}

	public void setTimeout(int millis) {
		timeout = millis;
	}

	public Object call(String method, Object... params) throws XMLRPCException {
		return callEx(method, params);
	}

	/**
	 * Calls the remote method and returns its result; a fault reply raises XMLRPCFault, any
	 * transport or format error XMLRPCException.
	 */
	public Object callEx(String method, Object[] params) throws XMLRPCException {
		HttpURLConnection conn = null;
		try {
			byte[] body = buildCall(method, params);
			conn = (HttpURLConnection) uri.toURL().openConnection();
			if (allowUnsafeCertificates && conn instanceof HttpsURLConnection)
				makeUnsafe((HttpsURLConnection) conn);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new XMLRPCException("HTTP status code: " + status + " != " + HttpURLConnection.HTTP_OK);
			InputStream is = conn.getInputStream();
			try {
				return parseResponse(is);
			} finally {
				is.close();
			}
		} catch (XMLRPCException e) {
			throw e;
		} catch (Exception e) {
			throw new XMLRPCException(e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	// ---- request ----

	private static byte[] buildCall(String method, Object[] params) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		KXmlSerializer s = new KXmlSerializer();
		s.setOutput(bos, "UTF-8");
		s.startDocument("UTF-8", null);
		s.startTag(null, "methodCall");
		s.startTag(null, "methodName").text(method).endTag(null, "methodName");
		s.startTag(null, "params");
		if (params != null) {
			for (Object param : params) {
				s.startTag(null, "param");
				writeValue(s, param);
				s.endTag(null, "param");
			}
		}
		s.endTag(null, "params");
		s.endTag(null, "methodCall");
		s.endDocument();
		s.flush();
		return bos.toByteArray();
	}

	private static void writeValue(KXmlSerializer s, Object o) throws IOException {
		s.startTag(null, "value");
		if (o == null) {
			s.startTag(null, "nil").endTag(null, "nil");
		} else if (o instanceof String) {
			s.startTag(null, "string").text((String) o).endTag(null, "string");
		} else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
			s.startTag(null, "i4").text(o.toString()).endTag(null, "i4");
		} else if (o instanceof Long) {
			s.startTag(null, "i8").text(o.toString()).endTag(null, "i8");
		} else if (o instanceof Double || o instanceof Float) {
			s.startTag(null, "double").text(o.toString()).endTag(null, "double");
		} else if (o instanceof Boolean) {
			s.startTag(null, "boolean").text(((Boolean) o) ? "1" : "0").endTag(null, "boolean");
		} else if (o instanceof Date) {
			s.startTag(null, "dateTime.iso8601").text(new SimpleDateFormat(DATETIME_FORMAT).format((Date) o)).endTag(null, "dateTime.iso8601");
		} else if (o instanceof byte[]) {
			s.startTag(null, "base64").text(java.util.Base64.getEncoder().encodeToString((byte[]) o)).endTag(null, "base64");
		} else if (o instanceof Object[] || o instanceof List) {
			Object[] items = o instanceof List ? ((List<?>) o).toArray() : (Object[]) o;
			s.startTag(null, "array").startTag(null, "data");
			for (Object item : items)
				writeValue(s, item);
			s.endTag(null, "data").endTag(null, "array");
		} else if (o instanceof Map) {
			s.startTag(null, "struct");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				s.startTag(null, "member");
				s.startTag(null, "name").text(String.valueOf(e.getKey())).endTag(null, "name");
				writeValue(s, e.getValue());
				s.endTag(null, "member");
			}
			s.endTag(null, "struct");
		} else {
			s.startTag(null, "string").text(o.toString()).endTag(null, "string");
		}
		s.endTag(null, "value");
	}

	// ---- response ----

	private static Object parseResponse(InputStream is) throws Exception {
		KXmlParser p = new KXmlParser();
		p.setInput(is, null);
		p.nextTag();
		p.require(XmlPullParser.START_TAG, null, "methodResponse");
		p.nextTag();
		String tag = p.getName();
		if ("params".equals(tag)) {
			p.nextTag();
			p.require(XmlPullParser.START_TAG, null, "param");
			p.nextTag();
			return readValue(p);
		} else if ("fault".equals(tag)) {
			p.nextTag();
			Object fault = readValue(p);
			String faultString = "";
			int faultCode = 0;
			if (fault instanceof Map) {
				Object fs = ((Map<?, ?>) fault).get("faultString");
				Object fc = ((Map<?, ?>) fault).get("faultCode");
				faultString = fs == null ? "" : fs.toString();
				if (fc instanceof Integer)
					faultCode = (Integer) fc;
			}
			throw new XMLRPCFault(faultString, faultCode);
		}
		throw new XMLRPCException("Bad tag <" + tag + "> in XMLRPC response - neither <params> nor <fault>");
	}

	/**
	 * Reads the <value> the parser stands on; leaves it on </value>.
	 */
	private static Object readValue(XmlPullParser p) throws Exception {
		p.require(XmlPullParser.START_TAG, null, "value");
		int event = p.next();
		StringBuilder text = new StringBuilder();
		while (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF || event == XmlPullParser.IGNORABLE_WHITESPACE) {
			text.append(p.getText());
			event = p.next();
		}
		if (event == XmlPullParser.END_TAG) {
			// <value>text</value>: a string without type element
			return text.toString();
		}
		String type = p.getName();
		Object result;
		if ("array".equals(type)) {
			p.nextTag();
			p.require(XmlPullParser.START_TAG, null, "data");
			ArrayList<Object> items = new ArrayList<Object>();
			while (p.nextTag() == XmlPullParser.START_TAG)
				items.add(readValue(p));
			p.nextTag(); // </array>
			result = items.toArray();
		} else if ("struct".equals(type)) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			while (p.nextTag() == XmlPullParser.START_TAG) {
				p.require(XmlPullParser.START_TAG, null, "member");
				String name = null;
				Object value = null;
				while (p.nextTag() == XmlPullParser.START_TAG) {
					if ("name".equals(p.getName()))
						name = p.nextText();
					else if ("value".equals(p.getName()))
						value = readValue(p);
				}
				if (name != null)
					map.put(name, value);
			}
			result = map;
		} else if ("nil".equals(type)) {
			p.nextTag();
			result = null;
		} else {
			String s = p.nextText();
			if ("i4".equals(type) || "int".equals(type)) {
				result = Integer.valueOf(s.trim());
			} else if ("i8".equals(type)) {
				result = Long.valueOf(s.trim());
			} else if ("double".equals(type)) {
				result = Double.valueOf(s.trim());
			} else if ("boolean".equals(type)) {
				result = "1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim());
			} else if ("string".equals(type)) {
				result = s;
			} else if ("dateTime.iso8601".equals(type)) {
				result = new SimpleDateFormat(DATETIME_FORMAT).parse(s.trim());
			} else if ("base64".equals(type)) {
				result = java.util.Base64.getMimeDecoder().decode(s.trim());
			} else {
				throw new XMLRPCException("Unknown XMLRPC type: " + type);
			}
		}
		p.nextTag(); // </value>
		return result;
	}

	private static void makeUnsafe(HttpsURLConnection conn) throws Exception {
		TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} };
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, trustAll, null);
		conn.setSSLSocketFactory(ctx.getSocketFactory());
		conn.setHostnameVerifier((host, session) -> true);
	}
}
