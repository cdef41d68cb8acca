/*
 * Holds the state for one script run. That state is the host it runs against, a data collection or
 * a data object depending on which constructor was used (the other stays null), a list of locally
 * included scripts, and named parameters. Callers fill the parameters through SetParam, or through
 * ExtractArguments, which names positional arguments first, and read them back through GetParams.
 */
package xone.runtime.core;

import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.Hashtable;
import java.util.Vector;

import xone.scripting.vbscript.VbsScript;
import xone.utils.StringUtils;

public class ScriptContext {
    
    private Hashtable<String, Object> m_lstParams; // constructed only if there are params
    private XoneDataCollection m_coll;
    private Vector<VbsScript> m_lstLocalIncludes;
    private XoneDataObject m_object;

    public ScriptContext(XoneDataCollection HostCollection) {
        m_coll = HostCollection;
        m_lstLocalIncludes = new Vector<VbsScript>();
    }

    public ScriptContext(XoneDataObject HostObject) {
        m_object = HostObject;
        m_lstLocalIncludes = new Vector<VbsScript>();
    }

    public XoneDataObject getObjectHost() {
        return m_object;
    }

    public XoneDataCollection getCollectionHost() {
        return m_coll;
    }

    public Vector<VbsScript> getLocalIncludes() {
        return m_lstLocalIncludes;
    }

    public void SetParam(String ParamName, Object ParamValue) {
        // The table is created on the first call even when the name turns out empty, so GetParams
        // returns null only until SetParam has been called once.
        if (m_lstParams == null) m_lstParams = new Hashtable<String, Object>();

        if (!StringUtils.IsEmptyString(ParamName)) {
            // A null value removes the name instead, since a Hashtable cannot hold null values.
            if (ParamValue != null) m_lstParams.put(ParamName, ParamValue);
            else m_lstParams.remove(ParamName);
        }
    }

    public Hashtable<String, Object> GetParams() {
        return m_lstParams;
    }

    public void ExtractArguments(Object[] Arguments) {
        ExtractArguments(null, Arguments);
    }
    
    /**
     * Names each argument in turn. A name-value pair keeps its own name. Any other argument takes
     * the name attribute of the param node at the same index, an index that counts pairs as well.
     * Failing both, the name is Param plus the 1-based position, so an unnamed third argument
     * becomes Param3. Arguments must not be null.
     */
    public void ExtractArguments(XmlNode ActionNode, Object[] Arguments) {
        String strName;
        XmlNodeList paramNodes = null;

        if (ActionNode != null) paramNodes = ActionNode.SelectNodes("param");

        int count = Arguments.length;
        for (int i = 0; i < count; i++) {
            Object value = Arguments[i];
            strName = null;

            if (value instanceof CXoneNameValuePair) {
                CXoneNameValuePair nvp = (CXoneNameValuePair) value;

                strName = nvp.Name;
                value = nvp.Value;
            } else {
                if (paramNodes != null) {
                    if (i < paramNodes.count()) {
                        strName = paramNodes.get(i).getAttrValue("name");
                    }
                }

                if (StringUtils.IsEmptyString(strName)) {
                    strName = String.format("Param%d", i + 1);
                }
            }

            SetParam(strName, value);
        }
    }
}
