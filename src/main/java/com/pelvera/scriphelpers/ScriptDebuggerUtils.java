package com.pelvera.scriphelpers;

import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import xone.utils.StringUtils;

/**
 * Builds debugger identifiers for script nodes, from a node's place in the XML tree or from a file
 * and function name.
 */
public class ScriptDebuggerUtils {
    public static String GenerateFunctionName(XmlNode Node) {
        StringBuilder strName = new StringBuilder();
        XmlNodeList siblings = Node.getParentNode().SelectNodes(Node.getName());
        String strNodeName;

        // Siblings sharing a tag name are told apart by 1-based position instead of the name
        // attribute.
        if (siblings.count() != 1) {
            strNodeName = Node.getAttrValue("name");
            strName.append(Node.getName());
            for (int i = 0; i < siblings.count(); i++) {
                XmlNode sibling = siblings.get(i);
                if (sibling.equals(Node)) {
                    if (strName.length() > 0)
                        strName.append("[");

                    strName.append(i + 1);
                    strName.append("]");
                    break;
                }
            }
        } else {
            strNodeName = Node.getAttrValue("name");
            strName.append(Node.getName());
            if (!StringUtils.IsEmptyString(strNodeName)) {
                strName.append("[@");
                strName.append("name");
                strName.append("='");
                strName.append(strNodeName);
                strName.append("']");
            }
        }

        // A node with a "script" child gets an id pointing at that child.
        if (Node.hasChildNodes() && Node.getChildren() != null && Node.getChildren().size() > 0) {
            if (Node.SelectSingleNode("script") != null) {
                strName.append("/script");
            }
        }

        if (strName.length() == 0) {
            strName.append(Node.getName());
        }

        // Walk up the parents, prefixing each one, until the owning "coll" node is reached
        XmlNode parent = Node.getParentNode();
        // The direct parent is always prefixed, even when it is the coll node, because the name
        // check runs only after stepping up. The loop exits only at a "coll" ancestor.
        do {
            String strTmp = parent.getName();
            strNodeName = parent.getAttrValue("name");
            if (!StringUtils.IsEmptyString(strNodeName)) {
                strTmp += "[@";
                strTmp += "name";
                strTmp += "='";
                strTmp += strNodeName;
                strTmp += "']";
            }
            strName.insert(0, "/");
            strName.insert(0, strTmp);
            parent = parent.getParentNode();
            if (parent.getName().equals("coll")) {
                strName.insert(0, "|//");
                strName.insert(0, parent.getAttrValue("name"));
                strName.insert(0, "@");
                break;
            }
            strName.insert(0, "/");
        } while (true);

        return strName.toString();
    }

    /**
     * Example: "main.js" and "init" give "main.js|init".
     */
    public static String GenerateFunctionName(String fileName, String functionName) {
        StringBuilder strName = new StringBuilder(fileName);
        strName.append("|");
        strName.append(functionName);
        return strName.toString();
    }
}
