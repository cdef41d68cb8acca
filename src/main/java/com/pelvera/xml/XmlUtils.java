package com.pelvera.xml;

/**
 * Static helpers over XmlNode's own attribute accessors.
 */
public class XmlUtils {

	private XmlUtils() {
	}

	/**
	 * Returns "" when the node is null or has no such attribute, so callers may compare or
	 * lower-case the result directly.
	 */
	public static String GetNodeAttr(XmlNode Node, String AttrName) {
		return GetNodeAttr(Node, AttrName, "");
	}

	/**
	 * Returns Default when the node is null or the attribute is absent. An attribute that is
	 * present but empty gives "". The name match is XmlNode.getAttrValue's (case-insensitive).
	 */
	public static String GetNodeAttr(XmlNode Node, String AttrName, String Default) {
		// A node built without attributes has none to read.
		if (Node == null || AttrName == null || Node.getAttrs() == null)
			return Default;

		String sValue = Node.getAttrValue(AttrName);
		if (sValue == null)
			return Default;

		return sValue;
	}
}
