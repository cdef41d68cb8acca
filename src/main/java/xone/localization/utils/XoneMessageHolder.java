package xone.localization.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;

import xone.utils.IniFileHandler;

/**
 * The runtime's message texts by key (SYS_MSG_...). Every caller passes the built-in text as the
 * default, so an empty holder answers with those; an app may replace them with its own texts, for
 * example a translated messages file in INI form ("SYS_MSG_GENERALFAIL=...").
 */
public class XoneMessageHolder {

	private final Hashtable<String, String> m_lstMessages;

	public XoneMessageHolder() {
		m_lstMessages = new Hashtable<String, String>();
	}

	/**
	 * Reads KEY=text lines (IniFileHandler's format) and adds them to the texts already held, a
	 * key read again replacing the older text. Returns false when nothing could be read.
	 */
	public boolean LoadMessages(InputStream Source) throws IOException {
		if (Source == null)
			return false;

		IniFileHandler ini = new IniFileHandler();
		if (!ini.LoadFile(Source))
			return false;

		Hashtable<String, String> fields = ini.getFields();
		if (fields != null) {
			synchronized (m_lstMessages) {
				m_lstMessages.putAll(fields);
			}
		}
		return true;
	}

	/**
	 * The text held for Key, or Default when there is none or it is empty. Keys match ignoring
	 * case (IniFileHandler stores them lower-cased).
	 */
	public String GetMessage(String Key, String Default) {
		if (Key == null)
			return Default;

		String sMessage = m_lstMessages.get(Key.toLowerCase(Locale.US));
		if (sMessage == null || sMessage.length() == 0)
			return Default;

		return sMessage;
	}
}
