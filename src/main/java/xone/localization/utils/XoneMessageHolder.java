package xone.localization.utils;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The runtime's message texts by key (SYS_MSG_...). Every caller passes the built-in text as the
 * default, which an empty holder answers with.
 */
public class XoneMessageHolder {

	private final Hashtable<String, String> m_lstMessages;

	public XoneMessageHolder() {
		m_lstMessages = new Hashtable<String, String>();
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
