package com.jaltemex.db.impl.rss;

import android.text.TextUtils;
import android.util.Xml;

import com.pelvera.android.utils.Utils;

import org.xmlpull.v1.XmlPullParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an RSS 2.0 feed (or an Atom feed) into Messages, from an http(s) url or from a cached
 * file. Each item gives title, description, link, pubDate, autor (author, dc:creator) and image
 * (enclosure, media:content/thumbnail or an image url). Returns an empty list when nothing can
 * be read.
 */
public class RssDocument {
	private static final int TIMEOUT = 30000;

	public RssDocument() {
	}

	public List<Message> parse(String sSource) {
		List<Message> lstMessages = new ArrayList<Message>();
		if (TextUtils.isEmpty(sSource)) {
			return lstMessages;
		}
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			String sLower = sSource.toLowerCase();
			if (sLower.startsWith("http://") || sLower.startsWith("https://")) {
				conn = (HttpURLConnection) new URL(sSource).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				conn.setInstanceFollowRedirects(true);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return lstMessages;
				}
				is = new BufferedInputStream(conn.getInputStream());
			} else {
				File f = new File(sSource.startsWith("file://") ? sSource.substring(7) : sSource);
				if (!f.isFile()) {
					return lstMessages;
				}
				is = new BufferedInputStream(new FileInputStream(f));
			}
			parse(is, lstMessages);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			Utils.closeSafely(is);
			if (conn != null) {
				conn.disconnect();
			}
		}
		return lstMessages;
	}

	private void parse(InputStream is, List<Message> lstMessages) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(is, null);

		Message current = null;
		int nEvent = parser.getEventType();
		while (nEvent != XmlPullParser.END_DOCUMENT) {
			if (nEvent == XmlPullParser.START_TAG) {
				String sName = parser.getName();
				String sLocal = localName(sName);
				if (Message.ITEM.equalsIgnoreCase(sLocal) || "entry".equalsIgnoreCase(sLocal)) {
					current = new Message();
				} else if (current != null) {
					if ("enclosure".equalsIgnoreCase(sLocal) || "content".equalsIgnoreCase(sLocal) && sName.startsWith("media:") || "thumbnail".equalsIgnoreCase(sLocal)) {
						String sUrl = parser.getAttributeValue(null, "url");
						String sType = parser.getAttributeValue(null, "type");
						if (!TextUtils.isEmpty(sUrl) && (TextUtils.isEmpty(sType) || sType.startsWith("image")) && current.getImage() == null) {
							current.setImagen(sUrl);
						}
					} else if ("link".equalsIgnoreCase(sLocal) && parser.getAttributeValue(null, "href") != null) {
						// Atom: <link href="..."/>
						current.setLink(parser.getAttributeValue(null, "href"));
					} else if ("image".equalsIgnoreCase(sLocal)) {
						String sUrl = parser.getAttributeValue(null, "url");
						if (TextUtils.isEmpty(sUrl)) {
							sUrl = readText(parser);
						}
						current.setImagen(sUrl);
					} else {
						setField(current, sName, sLocal, readText(parser));
					}
				}
			} else if (nEvent == XmlPullParser.END_TAG) {
				String sLocal = localName(parser.getName());
				if (current != null && (Message.ITEM.equalsIgnoreCase(sLocal) || "entry".equalsIgnoreCase(sLocal))) {
					lstMessages.add(current);
					current = null;
				}
			}
			nEvent = parser.next();
		}
	}

	private static void setField(Message msg, String sName, String sLocal, String sValue) {
		if (sValue == null) {
			return;
		}
		if (Message.TITLE.equalsIgnoreCase(sName)) {
			msg.setTitle(sValue);
		} else if (Message.DESCRIPTION.equalsIgnoreCase(sName) || "summary".equalsIgnoreCase(sName)) {
			msg.setDescription(sValue);
		} else if (Message.LINK.equalsIgnoreCase(sName)) {
			msg.setLink(sValue.trim());
		} else if (Message.PUB_DATE.equalsIgnoreCase(sName)) {
			msg.setDate(sValue.trim());
		} else if ("author".equalsIgnoreCase(sName) || "dc:creator".equalsIgnoreCase(sName) || Message.AUTOR.equalsIgnoreCase(sName)) {
			msg.setAutor(sValue.trim());
		}
	}

	/**
	 * Text of the current element, children's text included (Atom's author holds a name
	 * element). Leaves the parser on the element's end tag.
	 */
	private static String readText(XmlPullParser parser) throws Exception {
		StringBuilder sb = new StringBuilder();
		int nDepth = 1;
		while (nDepth > 0) {
			int nEvent = parser.next();
			if (nEvent == XmlPullParser.START_TAG) {
				nDepth++;
			} else if (nEvent == XmlPullParser.END_TAG) {
				nDepth--;
			} else if (nEvent == XmlPullParser.TEXT || nEvent == XmlPullParser.CDSECT) {
				sb.append(parser.getText());
			} else if (nEvent == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		return sb.toString();
	}

	private static String localName(String sName) {
		int nPos = sName == null ? -1 : sName.indexOf(':');
		return nPos < 0 ? sName : sName.substring(nPos + 1);
	}
}
