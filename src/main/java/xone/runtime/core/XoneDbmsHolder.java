/*
 * Reads the database dialect settings from an XML configuration node once, in the constructor,
 * into fields that the getters and setters then expose. These settings cover quote characters for
 * tables and fields, the names of the row-id, timestamp and SQL fields, transaction and subquery
 * support, escape characters, initialization strings and the date mask. A child element that is
 * missing, or has an empty attribute, leaves the matching field default in place. EscapeString
 * applies the configured character replacements to a value. A null node, or the name-only
 * constructor, leaves every setting at its default, and a null node also names the holder JDB.
 */
package xone.runtime.core;

import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class XoneDbmsHolder {
    private String m_strSqlFieldName = "SQL";
    private String m_strRowIdFieldName = "ROWID";
    private String m_strTimestampFieldName = "TIMESTAMP";
    /**
     * The quote fields stay null unless a tablequote or fieldquote element supplies them.
     */
    private String m_strTableQuoteOpen;
    private String m_strTableQuoteClose;
    private String m_strFieldQuoteOpen;
    private String m_strFieldQuoteClose;
    private boolean m_bTransactions = true;
    private boolean m_bSubqueries;
    private boolean m_bHasEscapeChars;
    private Vector<String> m_lstInitStrings = new Vector<String>();
    private Hashtable<String, String> m_lstEscapeChars = new Hashtable<String, String>();
    /**
     * Starts as dmy; a date element in the configuration may replace it with a built mask.
     */
    private String m_strDatemask = GetSystemDatemask();
    private int m_nRowIdLength = 35;
    private XmlNode m_xmlData;
    private String m_strName;
    private boolean m_bProbe;

    public XoneDbmsHolder(XmlNode Data) {
        m_xmlData = Data;
        String attr, attr2;
        XmlNode node;

        if (Data != null) {
            m_strName = XmlUtils.GetNodeAttr(Data, "name");

            String attr_probe = XmlUtils.GetNodeAttr(m_xmlData, "probe");
            // Parsed only when the attribute is present, with false given to ParseBoolValue as the
            // fallback.
            if (!StringUtils.IsEmptyString(attr_probe)) m_bProbe = StringUtils.ParseBoolValue(attr_probe, false);

            node = m_xmlData.SelectSingleNode("tablequote");
            if (node != null) {
                attr = XmlUtils.GetNodeAttr(node, "value");

                if (!StringUtils.IsEmptyString(attr)) {
                    // A single character serves as both the opening and the closing quote; with
                    // more, the first character opens and the rest closes, so a value of [] gives
                    // [ and ].
                    if (attr.length() == 1) {
                        m_strTableQuoteClose = attr;
                        m_strTableQuoteOpen = attr;
                    } else {
                        m_strTableQuoteOpen = attr.substring(0,1);
                        m_strTableQuoteClose = attr.substring(1, attr.length());
                    }
                }
            }

            node = m_xmlData.SelectSingleNode("fieldquote");
            if (node != null) {
                attr = XmlUtils.GetNodeAttr(node, "value");
                if (!StringUtils.IsEmptyString(attr)) {
                    if (attr.length() == 1) {
                        m_strFieldQuoteClose = attr;
                        m_strFieldQuoteOpen = attr;
                    } else {
                        m_strFieldQuoteOpen = attr.substring(0,1);
                        m_strFieldQuoteClose = attr.substring(1, attr.length());
                    }
                }
            }

            node = m_xmlData.SelectSingleNode("rowid-field");
            if (node != null) {
                attr = XmlUtils.GetNodeAttr(node, "name");
                if (!StringUtils.IsEmptyString(attr)) m_strRowIdFieldName = attr;
                attr = XmlUtils.GetNodeAttr(node, "length");
                if (!StringUtils.IsEmptyString(attr)) {
                    // Only a length parsed as greater than zero replaces the default of 35.
                    int n = NumberUtils.SafeToInt(attr);
                    if (n > 0) m_nRowIdLength = n;
                }

            }
            node = m_xmlData.SelectSingleNode("timestamp-field");
            if (node != null) {
                attr = XmlUtils.GetNodeAttr(node, "name");
                if (!StringUtils.IsEmptyString(attr)) m_strTimestampFieldName = attr;
            }
            node = m_xmlData.SelectSingleNode("sql-field");
            if (node != null) {
                attr = XmlUtils.GetNodeAttr(node, "name");

                if (!StringUtils.IsEmptyString(attr)) m_strSqlFieldName = attr;
            }

            node = m_xmlData.SelectSingleNode("transactions");
            if (node != null) {
                attr = XmlUtils.GetNodeAttr(node, "value");
                // A present attribute is parsed with true as the fallback, matching the field's
                // default; subqueries below fall back to false instead.
                if (!StringUtils.IsEmptyString(attr)) m_bTransactions = StringUtils.ParseBoolValue(attr, true);
            }

            node = m_xmlData.SelectSingleNode("subqueries");
            if (node != null) {
                attr = XmlUtils.GetNodeAttr(node, "value");
                if (!StringUtils.IsEmptyString(attr)) m_bSubqueries = StringUtils.ParseBoolValue(attr, false);
            }
            
            XmlNode ecNode = m_xmlData.SelectSingleNode("escape-chars");

            if (ecNode != null) {
                XmlNodeList xl = ecNode.SelectNodes("char");

                // Only char entries with both value and escape-to set are kept; a repeated value
                // overwrites the earlier mapping.
                for (int i = 0; i < xl.count(); i++) {
                    XmlNode charNode = xl.get(i);

                    attr = XmlUtils.GetNodeAttr(charNode, "value");
                    attr2 = XmlUtils.GetNodeAttr(charNode, "escape-to");

                    if (!StringUtils.IsEmptyString(attr) && !StringUtils.IsEmptyString(attr2))
                        m_lstEscapeChars.put(attr, attr2);
                }
            }
            // The escape table is only filled in this constructor, so this flag stays in step with
            // it.
            m_bHasEscapeChars = m_lstEscapeChars.size() > 0;
            
            // Each non-empty initialize-string value is kept in document order, and empty ones are
            // dropped.
            XmlNodeList xl = m_xmlData.SelectNodes("initialize-string");

            for (int i = 0; i < xl.count(); i++) {
                attr = XmlUtils.GetNodeAttr(xl.get(i), "value");
                if (!StringUtils.IsEmptyString(attr)) m_lstInitStrings.addElement(attr);
            }

            node = m_xmlData.SelectSingleNode("date");
            if (node != null) {
                String strFormat = XmlUtils.GetNodeAttr(node, "format");
                String strOrder = XmlUtils.GetNodeAttr(node, "order");
                boolean bNormalize = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(node, "normalize"), true);

                // A missing order falls back to dmy.
                if (StringUtils.IsEmptyString(strOrder)) strOrder = "dmy";
                if (StringUtils.IsEmptyString(strOrder)) strOrder = StringUtils.NormalizeDateMask(m_strDatemask);

                // When normalizing, the mask is ## followed by the first character of format and
                // then the order, so format /x with order dmy gives ##/dmy; an empty format leaves
                // the mask unchanged.
                if (bNormalize) {
                    if (!StringUtils.IsEmptyString(strFormat)) m_strDatemask = "##" + strFormat.substring(0, 1) + strOrder;
                }
                else {
                    // Without normalizing, the format is used whole, with __date__ replaced by the
                    // order, so __date__ hh with order dmy gives dmy hh.
                    strFormat = StringUtils.Replace(strFormat, "__date__", strOrder);
                    m_strDatemask = strFormat;
                }
            }
        }
        else {
            m_strName = "JDB";
        }
    }

    public XoneDbmsHolder(String Name) {

        m_strName = Name;
    }

    public String getName() {
        return m_strName;
    }

    public String getDatemask() {
        return m_strDatemask;
    }

    public void setDatemask(String value) {
        m_strDatemask = value;
    }

    public Vector<String> getInitStrings() {
        return m_lstInitStrings;
    }

    public boolean getProbe() {
        return m_bProbe;
    }

    public void setProbe(boolean value) {
        m_bProbe = value;
    }

    public String getTableQuoteOpen() {
        return m_strTableQuoteOpen;
    }

    public void setTableQuoteOpen(String value) {
        m_strTableQuoteOpen = value;
    }

    public String getTableQuoteClose() {
        return m_strTableQuoteClose;
    }

    public void setTableQuoteClose(String value) {
        m_strTableQuoteClose = value;
    }

    public String getFieldQuoteOpen() {
        return m_strFieldQuoteOpen;
    }

    public void setFieldQuoteOpen(String value) {
        m_strFieldQuoteOpen = value;
    }

    public String getFieldQuoteClose() {
        return m_strFieldQuoteClose;
    }

    public void setFieldQuoteClose(String value) {
        m_strFieldQuoteClose = value;
    }

    public String getRowIdFieldName() {
        return m_strRowIdFieldName;
    }

    public void setRowIdFieldName(String value) {
        m_strRowIdFieldName = value;
    }

    public int getRowIdLength() {
        return m_nRowIdLength;
    }

    public void setRowIdLength(int value) {
        m_nRowIdLength = value;
    }

    public String getTimestampFieldName() {
        return m_strTimestampFieldName;
    }

    public void setTimestampFieldName(String value) {
        m_strTimestampFieldName = value;
    }

    public boolean getTransactions() {
        return m_bTransactions;
    }

    public void setTransactions(boolean value) {
        m_bTransactions = value;
    }

    public boolean getSubqueries() {
        return m_bSubqueries;
    }

    public void setSubqueries(boolean value) {
        m_bSubqueries = value;
    }

    public boolean getHasEscapeChars() {
        return m_bHasEscapeChars;
    }

    public XmlNode getData() {
        return m_xmlData;
    }

    public String getSqlFieldName() {
        return m_strSqlFieldName;
    }

    public void setSqlFieldName(String value) {
        m_strSqlFieldName = value;
    }

    private String GetSystemDatemask() {
        return "dmy";
    }

    /**
     * Replaces each configured character found in Value with its escape text, one key at a time in
     * the Hashtable's enumeration order, which is not defined. Each step works on the output of
     * the previous one. For example, with ' mapped to '' the value O'Neil becomes O''Neil. Value
     * must not be null when any escapes are configured.
     */
    public String EscapeString(String Value) {

        if (m_lstEscapeChars.size() != 0) {
            Enumeration<String> keys = m_lstEscapeChars.keys();
            String strChar;

            while (keys.hasMoreElements()) {
                strChar = keys.nextElement();

                if (Value.indexOf(strChar) != -1) {
                    Value = StringUtils.Replace(Value, strChar, m_lstEscapeChars.get(strChar));
                }
            }
        }

        return Value;
    }
}
