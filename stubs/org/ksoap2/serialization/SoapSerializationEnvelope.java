/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope of ksoap2-android, which is not
 * served by Maven Central (see README). The code uses a fork of it with getResponseSoaDB(); that
 * call is kept here. Writes a SOAP 1.1 or 1.2 envelope with kxml2's serializer and reads the reply
 * into SoapObject / SoapPrimitive trees.
 */
package org.ksoap2.serialization;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Element;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class SoapSerializationEnvelope {
	public static final int VER12 = 120;

	public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
	public static final String ENC2003 = "http://www.w3.org/2003/05/soap-encoding";
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public final int version;
	public final String env;
	public final String enc;

	/** Request body: a SoapObject (or any value written as text). */
	public Object bodyOut;
	/** Reply body: the first element of the reply's Body, read as a SoapObject (or the fault). */
	public Object bodyIn;
	/** Header elements of the request; may be null. */
	public Element[] headerOut;
	/** Header elements of the reply. */
	public Element[] headerIn;

	public SoapSerializationEnvelope(int version) {
		this.version = version;
		if (version == VER12) {
			env = ENV2003;
			enc = ENC2003;
		} else {
			env = ENV;
			enc = ENC;
		}
	}

	// ---- writing ----

	public void write(XmlSerializer xw) throws IOException {
		xw.setPrefix("i", XSI);
		xw.setPrefix("d", XSD);
		xw.setPrefix("c", enc);
		xw.setPrefix("v", env);
		xw.startTag(env, "Envelope");
		xw.startTag(env, "Header");
		if (headerOut != null) {
			for (Element e : headerOut) {
				if (e != null)
					e.write(xw);
			}
		}
		xw.endTag(env, "Header");
		xw.startTag(env, "Body");
		if (bodyOut instanceof SoapObject) {
			SoapObject obj = (SoapObject) bodyOut;
			xw.startTag(obj.getNamespace(), obj.getName());
			writeObjectBody(xw, obj);
			xw.endTag(obj.getNamespace(), obj.getName());
		} else if (bodyOut != null) {
			xw.text(bodyOut.toString());
		}
		xw.endTag(env, "Body");
		xw.endTag(env, "Envelope");
	}

	/**
	 * Writes the properties of obj as child elements (not obj's own tag).
	 */
	public void writeObjectBody(XmlSerializer xw, SoapObject obj) throws IOException {
		for (int i = 0; i < obj.getPropertyCount(); i++) {
			PropertyInfo info = obj.getPropertyInfo(i);
			String ns = info.namespace == null ? "" : info.namespace;
			xw.startTag(ns, info.name);
			writeValue(xw, info.value);
			xw.endTag(ns, info.name);
		}
	}

	private void writeValue(XmlSerializer xw, Object value) throws IOException {
		if (value == null) {
			xw.attribute(XSI, version >= VER12 ? "nil" : "null", "true");
		} else if (value instanceof SoapObject) {
			writeObjectBody(xw, (SoapObject) value);
		} else if (value instanceof byte[]) {
			xw.text(java.util.Base64.getEncoder().encodeToString((byte[]) value));
		} else if (value instanceof java.util.List) {
			for (Object item : (java.util.List<?>) value) {
				xw.startTag("", "item");
				writeValue(xw, item);
				xw.endTag("", "item");
			}
		} else {
			xw.text(value.toString());
		}
	}

	// ---- reading ----

	/**
	 * Reads a reply envelope into headerIn and bodyIn. A Fault in the body is kept in bodyIn.
	 */
	public void parse(InputStream is) throws IOException {
		try {
			KXmlParser p = new KXmlParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			p.setInput(is, null);
			p.nextTag();
			if (!"Envelope".equals(p.getName()))
				throw new IOException("No SOAP envelope in the reply: <" + p.getName() + ">");
			Vector<Element> lstHeaders = new Vector<Element>();
			bodyIn = null;
			while (p.nextTag() == XmlPullParser.START_TAG) {
				if ("Header".equals(p.getName())) {
					while (p.nextTag() == XmlPullParser.START_TAG) {
						Element e = new Element();
						e.parse(p);
						lstHeaders.add(e);
					}
				} else if ("Body".equals(p.getName())) {
					if (p.nextTag() == XmlPullParser.START_TAG) {
						if ("Fault".equals(p.getName()))
							bodyIn = readFault(p);
						else
							bodyIn = readElement(p);
						// Rest of the body, if any
						while (p.nextTag() == XmlPullParser.START_TAG)
							skip(p);
					}
				} else {
					skip(p);
				}
			}
			headerIn = lstHeaders.toArray(new Element[lstHeaders.size()]);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Error reading the SOAP reply: " + e.getMessage(), e);
		}
	}

	/**
	 * The current element as a SoapObject when it has child elements, a SoapPrimitive holding its
	 * text otherwise, or null when it is marked nil. Leaves the parser on its end tag.
	 */
	private Object readElement(XmlPullParser p) throws Exception {
		String ns = p.getNamespace();
		String name = p.getName();
		String nil = p.getAttributeValue(XSI, "nil");
		if (nil == null)
			nil = p.getAttributeValue(XSI, "null");
		SoapObject obj = null;
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = p.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				if (obj == null)
					obj = new SoapObject(ns, name);
				String childNs = p.getNamespace();
				String childName = p.getName();
				Object child = readElement(p);
				PropertyInfo info = new PropertyInfo();
				info.name = childName;
				info.namespace = childNs;
				info.type = child == null ? PropertyInfo.OBJECT_CLASS : child.getClass();
				obj.addProperty(info, child);
			} else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF) {
				text.append(p.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new IOException("Unexpected end of the SOAP reply.");
			}
		}
		if ("true".equals(nil) || "1".equals(nil))
			return null;
		if (obj != null)
			return obj;
		String sText = text.toString();
		if (sText.trim().length() == 0)
			return new SoapObject(ns, name);
		return new SoapPrimitive(ns, name, sText);
	}

	private SoapFault readFault(XmlPullParser p) throws Exception {
		Object fault = readElement(p);
		String code = null, reason = null, actor = null;
		if (fault instanceof SoapObject) {
			SoapObject f = (SoapObject) fault;
			for (int i = 0; i < f.getPropertyCount(); i++) {
				PropertyInfo info = f.getPropertyInfo(i);
				String text = textOf(info.value);
				if ("faultcode".equals(info.name) || "Code".equals(info.name))
					code = text;
				else if ("faultstring".equals(info.name) || "Reason".equals(info.name))
					reason = text;
				else if ("faultactor".equals(info.name) || "Role".equals(info.name))
					actor = text;
			}
		}
		return new SoapFault(code, reason, actor);
	}

	/** Text of a primitive, or the text of the first primitive found inside an object (Reason/Text, Code/Value). */
	private static String textOf(Object value) {
		if (value instanceof SoapPrimitive)
			return value.toString();
		if (value instanceof SoapObject) {
			SoapObject o = (SoapObject) value;
			for (int i = 0; i < o.getPropertyCount(); i++) {
				String s = textOf(o.getProperty(i));
				if (s != null)
					return s;
			}
		}
		return null;
	}

	private static void skip(XmlPullParser p) throws Exception {
		int depth = 1;
		while (depth > 0) {
			int event = p.next();
			if (event == XmlPullParser.START_TAG)
				depth++;
			else if (event == XmlPullParser.END_TAG)
				depth--;
			else if (event == XmlPullParser.END_DOCUMENT)
				return;
		}
	}

	// ---- results ----

	/**
	 * The result of the call: the only property of the reply element, or all of them (a Vector)
	 * when there are several. Throws the fault when the reply was one.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		if (!(bodyIn instanceof SoapObject))
			return bodyIn;
		SoapObject ks = (SoapObject) bodyIn;
		if (ks.getPropertyCount() == 0)
			return null;
		if (ks.getPropertyCount() == 1)
			return ks.getProperty(0);
		Vector<Object> ret = new Vector<Object>();
		for (int i = 0; i < ks.getPropertyCount(); i++) {
			Object value = ks.getProperty(i);
			if (value instanceof SoapPrimitive)
				((SoapPrimitive) value).mInfo = ks.getPropertyInfo(i);
			ret.add(value);
		}
		return ret;
	}

	/**
	 * The result as a table source (fork-only): like getResponse, but a result whose properties
	 * are all complex elements (the rows of a data set) comes as the list of those rows, and named
	 * primitives carry their property info so they can name their columns.
	 */
	public Object getResponseSoaDB() throws SoapFault {
		Object result = getResponse();
		if (result instanceof SoapObject) {
			SoapObject obj = (SoapObject) result;
			int n = obj.getPropertyCount();
			boolean bRows = n > 0;
			for (int i = 0; i < n && bRows; i++) {
				Object v = obj.getProperty(i);
				bRows = v instanceof SoapObject && ((SoapObject) v).getPropertyCount() > 0;
			}
			if (bRows) {
				Vector<Object> rows = new Vector<Object>();
				for (int i = 0; i < n; i++)
					rows.add(obj.getProperty(i));
				return rows;
			}
		} else if (result instanceof SoapPrimitive && bodyIn instanceof SoapObject && ((SoapObject) bodyIn).getPropertyCount() == 1) {
			((SoapPrimitive) result).mInfo = ((SoapObject) bodyIn).getPropertyInfo(0);
		}
		return result;
	}
}
