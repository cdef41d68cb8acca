package xone.runtime.core;

import java.util.Hashtable;

/**
 * A pending link from an object to its main object: which source field is copied into which
 * field of the main object.
 */
public class LinkData {

	private final XoneDataObject m_main;
	private final Hashtable<String, String> m_lstFields;

	public LinkData(XoneDataObject Main) {
		m_main = Main;
		m_lstFields = new Hashtable<String, String>();
	}

	/**
	 * Source field name to target field name.
	 */
	public Hashtable<String, String> getFields() {
		return m_lstFields;
	}

	public XoneDataObject getMain() {
		return m_main;
	}
}
