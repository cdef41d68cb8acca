package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.sqlmanage.SqlParser;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.ManualResetEvent;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject,
		IFieldProperties, IXoneCollection, Parcelable {

	private String m_strName;
	private String m_strFilter;
	private String m_strSort;
	private String m_strLinkFilter;
	private String m_strLookupMacroName;
	private String m_strAccessString;
	private XmlNode m_xmlNode;
	private long m_nMaxRows;
	private String m_strPrefix;
	private boolean m_bIsSpecial;
	private boolean m_bStringPk;
	private boolean m_bMultipleKey;
	private boolean m_bObjLoadAll;
	private boolean m_bVolatile;
	private boolean m_bDeferredLoad;
	private boolean m_bisIndexed;
	private boolean m_bCheckOwner;
	private String m_strProgId;
	private String m_strClassName;
	private String m_strConnectionName;
	private String m_strParentCollection;
	private boolean m_bDebug;
	private String m_strObjectName;
	private String m_strUpdateObject;
	private int m_nThreshold;
	private String m_strPk;
	private int m_nPkType;
	private Vector<String> m_lstKeyFields;
	private XoneConnectionData m_connection;
	private XoneObjectList m_lstMacros;
	private XoneObjectList m_lstVariables;
	private boolean m_bSingleObject;
	private SqlParser m_parsedAccessString;
	private boolean m_bXlatExist;
	private boolean m_bHasXlatProps;
	private Hashtable<String, XoneDataObject> m_lstObjectList;
	private Vector<XoneDataObject> m_lstOrderedList;
	private long m_nBrowseLength;
	private boolean m_bUseRaw;
	private boolean m_bParseSQL;
	private XoneApplication m_owner;
	protected boolean m_bPropsCollected = false;
	private XoneMessageHolder m_messages;
	private List<String> m_lstFormulaProps;
	private List<String> m_lstBitProps;
	protected Object m_locker = new Object();
	protected ManualResetEvent m_propsCollected;
	private XoneDataObject m_pOwnerObject;

	private Hashtable<String, String> m_lstFieldMappings;
	protected Hashtable<String, String> m_lstPropTypes;
	protected Hashtable<String, String> m_lstPropTitles;
	protected XoneViewLayoutV2 m_layout;

	@Override
	public boolean FieldExists(String FieldName) throws Exception {
		boolean bExists;
		XmlNode node;
		String strMsg;

		node = m_xmlNode.SelectSingleNode("prop", "name", FieldName);

		if (node == null)
			node = m_xmlNode.SelectSingleNode("button", "name", FieldName);

		bExists = node != null || m_strPk.equals(FieldName);

		if (!bExists) {
			if (!StringUtils.IsEmptyString(m_strParentCollection)) {
				if (getParentCollection() == null) {
					strMsg = m_messages
							.GetMessage(
									"SYS_MSG_COLL_FIELDEXISTSFAIL",
									"CXoneDataCollection::FieldExists failed. Collection '{0}' inherits '{1}' and it cannot be found.");
					strMsg = strMsg.replace("{0}", m_strName);
					strMsg = strMsg.replace("{1}", m_strParentCollection);
					throw new XoneGenericException(-17778, strMsg);
				}
				bExists = getParentCollection().FieldExists(FieldName);
			}
		}
		return bExists;
	}

	@Override
	public boolean NodeExists(String NodeName, String FieldName) {
		boolean bExists;
		XmlNode node;

		node = m_xmlNode.SelectSingleNode(NodeName, "name", FieldName);
		bExists = node != null;

		if (node == null) {
			if (!StringUtils.IsEmptyString(m_strParentCollection)) {
				try {
					XoneDataCollection coll = getParentCollection();
					if (coll != null)
						bExists = coll.NodeExists(NodeName, FieldName);
				} catch (Exception ee) {
					ee.printStackTrace();
				}

			}
		}

		return bExists;
	}

	@Override
	public XoneDataObject get(String Key) throws Exception {
		return GetObject(Key);
	}

	@Override
	public XoneDataObject get(int Index) {
		return GetObject(Index);
	}

	@Override
	@ScriptAllowed
	public XoneDataObject get(long Index) {
		// The cast keeps only the low 32 bits, so 4294967296 becomes 0.
		return GetObject((int)Index);
	}

	public XoneDataObject GetObject(int Index) {
		// Indexes at or past the end give null; negative indexes are clamped to 0.
		XoneDataObject object;
		int nIndex;

		if (m_lstOrderedList.size() <= Index) {
			object = null;
		} else {
			nIndex = (Index >= 0) ? Index : 0;
			object = m_lstOrderedList.elementAt(nIndex);
		}
		return object;
	}

	public XoneDataObject GetObject(String Key) throws Exception {
		// Keys already in the object map are returned directly. Otherwise the key is matched on
		// the id field, as text for string keys and converted to a Long for numeric ones.
		XoneDataObject object;
		String strField;

		if (m_lstObjectList.containsKey(Key)) {
			object = m_lstObjectList.get(Key);
		} else {
			strField = getIdFieldName();
			object = GetObject(strField, m_bStringPk ? Key : NumberUtils
                    .SafeToLongObj(Key));
		}
		return object;
	}

	private String FormatKeyValue(String Key) {
		// String keys are quoted, so 12 gives '12'. Numeric keys have their quotes removed, so
		// '12' gives 12.
		return (getStringKey()) ? "'" + Key + "'" : StringUtils
				.removeChars(Key, "'");
	}

	public String getPrefix() {
		return m_strPrefix;
	}

	public void setPrefix(String value) {
		m_strPrefix = value;
	}

	public String getConnectionName() {
		return m_strConnectionName;
	}

	public void setConnectionName(String value) {
		m_strConnectionName = value;
		// The connection is resolved as soon as the name changes, not on first use.
		m_connection = m_owner.GetConnection(m_strConnectionName);
	}

	@Override
	@ScriptAllowed
	public String getFilter() {
		return m_strFilter;
	}

	@Override
	@ScriptAllowed
	public void setFilter(String value) {
		m_strFilter = value;
	}

	@Override
	@ScriptAllowed
	public String getLinkFilter() {
		return m_strLinkFilter;
	}

	@Override
	@ScriptAllowed
	public void setLinkFilter(String value) {
		m_strLinkFilter = value;
	}

	public boolean Reload(XmlNode Node) throws Exception {
		boolean bOK;

		// Reloading the same node keeps all state. Otherwise the cached lists are cleared and the
		// counts set back to -1, and the collected flag is reset so Load gathers the properties
		// again.
		if (m_xmlNode.equals(Node)) {
			bOK = true;
		} else {
			m_xmlNode = Node;

			m_lstBitProps.clear();
			m_lstFieldMappings.clear();
			m_lstFormulaProps.clear();
			m_lstMacros.clear();
			m_lstProperties.clear();

			m_nPropertyCount = -1;
			m_nGroupCount = -1;
			m_nBrowseLength = -1;
			m_bPropsCollected = false;

			bOK = Load();
		}
		return bOK;
	}

	public boolean Load() throws Exception {
		boolean bRet;
		String strField;
		int i;
		XmlNodeList lst;
		XmlNode node;
		
		
		if (m_xmlNode != null) {
			m_strName = m_xmlNode.getAttrValue("name");
				
			if (StringUtils.IsEmptyString(m_strName)) {
				throw new Exception(
						m_messages
								.GetMessage("SYS_MSG_COLL_NONAME",
										"Cannot create a collection with an empty name."));
			}
			
			// Connections declared inside this node are registered first, so the "connection"
			// property below can name one of them.
			bRet = ExtractConnections() ;
			if (!bRet)
				return false;

			String strConnection = CollPropertyValue("connection");
			
			if (!StringUtils.IsEmptyString(strConnection)) {
				m_strConnectionName = strConnection;
				m_connection = m_owner.GetConnection(m_strConnectionName);
			} else
				m_connection = m_owner.GetConnection();
			
			m_bisIndexed = StringUtils.ParseBoolValue(CollPropertyValue("indexed"), false);
			m_bCheckOwner = StringUtils.ParseBoolValue(CollPropertyValue("check-owner"), true);		
			m_bIsSpecial = StringUtils.ParseBoolValue(CollPropertyValue("special"), false);	
			m_bStringPk = StringUtils.ParseBoolValue(CollPropertyValue("stringkey"), false);	
			m_bObjLoadAll = StringUtils.ParseBoolValue(CollPropertyValue("obj-loadall"), true);
			m_bVolatile = StringUtils.ParseBoolValue(CollPropertyValue("volatile"), false);
			m_bDeferredLoad = StringUtils.ParseBoolValue(CollPropertyValue("deferred-load"), true);
			m_bDebug = StringUtils.ParseBoolValue(CollPropertyValue("sql-debug"), false);
	
			// An explicit "userawsql" value wins. When it is absent and a connection exists, raw
			// SQL is used exactly when the connection reports no subquery support.
			strField = CollPropertyValue("userawsql");
			m_bUseRaw = StringUtils.ParseBoolValue(strField, true); 
			if (StringUtils.IsEmptyString(strField) && getConnection() != null) {
				m_bUseRaw = !getConnection().getSubqueries();
			}
	
			m_bParseSQL = StringUtils.ParseBoolValue(CollPropertyValue("sql-parser"), true);
	
			strField = CollPropertyValue("idfieldname");
			// A comma in the id field name marks a multi-field key. A pk type of 1 means a string
			// key.
			if (!StringUtils.IsEmptyString(strField)) {
				m_strPk = strField;
				m_nPkType = (StringUtils.ParseBoolValue(CollPropertyValue("stringkey"), false)?1:0);				 
				if (m_strPk.indexOf(",") != -1)
					m_bMultipleKey = true;
			}
	
			strField = CollPropertyValue("object-prefix");
			if (!StringUtils.IsEmptyString(strField)) {
				m_strPrefix = strField;
			}
	
			m_strLinkFilter = CollPropertyValue("filter");
			m_strSort = CollPropertyValue("sort");
			m_strLookupMacroName = CollPropertyValue("lookup-macro");
	
			m_strAccessString = CollPropertyValue("sql");
			if (!StringUtils.IsEmptyString(m_strAccessString)) {
				// An access string without spaces is taken as a single object name.
				m_bSingleObject = m_strAccessString.indexOf( ' ') == -1;
			}
			m_strProgId = CollPropertyValue("progid");
			m_strClassName = CollPropertyValue("classname");
	
			m_strParentCollection = CollPropertyValue("inherits");
	
			strField = CollPropertyValue("threshold");
			if (!StringUtils.IsEmptyString(strField)) {
				m_nThreshold = NumberUtils.SafeToInt(strField);
			}
	
			strField = CollPropertyValue("maxrows");
			if (!StringUtils.IsEmptyString(strField)) {
				m_nMaxRows = NumberUtils.SafeToInt(strField);
			}
	
			m_strObjectName = CollPropertyValue("objname");
			// Special collections get no default object name; all others fall back to the
			// collection name.
			if (StringUtils.IsEmptyString(m_strObjectName) && !m_bIsSpecial)
				m_strObjectName = m_strName;
	
			m_strUpdateObject = CollPropertyValue("updateobj");
	
			if (getParentCollection() != null) {
				// The translation flag is taken from the parent first, and this node's own "xlat"
				// properties are searched only when the parent gives none.
				m_bHasXlatProps = getParentCollection().getHasXlatProperties();
			}
	
			if (!m_bHasXlatProps) {
				XmlNodeList list = GetNodeList("prop", "xlat", null, true);
	
				if (list.count() > 0) m_bHasXlatProps = true;
			}
	
			lst = m_xmlNode.SelectNodes("prop", "formula", "", true) ;
			for(i = 0; i < lst.count(); i++)
			{
				node = lst.get(i);
				m_lstFormulaProps.add(node.getAttrValue("name"));
			}
	
			lst = m_xmlNode.SelectNodes("prop", "bit", "", true) ;
			for(i = 0; i < lst.count(); i++)
			{
				node = lst.get(i);
				m_lstBitProps.add(node.getAttrValue("name"));
			}
	// Carga y prepara los layouts para todas las vistas de la colección
			if (m_owner.LoadLayouts() ) {
				if (m_layout == null)
                {
                    m_layout = new XoneViewLayoutV2();
                    CollectCollProperties();
                    m_layout.Build(this, -1);
                    m_layout.setColorViewField(m_strColorViewField); // viene definido en la colección
                    m_layout.DateFromField = m_strDateFromField;
                    m_layout.DateToField = m_strDateToField;
                    for (i = 0; i < m_lstProperties.count(); i++) {
                    	XmlNode n = m_lstProperties.get(i);
                        if (StringUtils.ParseBoolValue(n.getAttrValue("subject"), false))
                            m_layout.AddSubjectField(n.getAttrValue("name"));
                    }
                }
            } else if (!m_bPropsCollected) // Carga las propiedades de la colección
                CollectCollProperties();
		
			LoadIncludeFiles();
		}
			
		bRet = true;
		return bRet;
	}

	private boolean LoadIncludeFiles() throws Exception
	{
		String strFilename;
		String strLanguage;
		String strCharset;
		boolean bRet;
	
		Hashtable<String, String> readFiles = new Hashtable<String, String>();
		XmlNodeList includelist = m_xmlNode.SelectNodes("include");
	
		for(int j = 0; j < includelist.count(); j++)
		{
			XmlNode include = includelist.get(j);
			strFilename = include.getAttrValue("file");
			// Las rutas que empiezan por un separador se cargan como relativas.
			if (strFilename.startsWith("/") || strFilename.startsWith("\\")) {
				strFilename = Utils.fixPath(strFilename.substring(1), true);
			}
			strLanguage = include.getAttrValue("language");
			strCharset = include.getAttrValue("encoding");
			if (TextUtils.isEmpty(strCharset)) {
				strCharset = "ISO-8859-1";
			}
			if(StringUtils.IsEmptyString(strLanguage))
				strLanguage = m_owner.getDefaultScriptLanguage();
			String fullname = null;	
			if (!readFiles.containsKey(strFilename)) {
				if (strLanguage.compareToIgnoreCase("javascript") == 0)
					getOwnerApp().LoadJavascriptIncludeFile(strFilename, strCharset, new ScriptContext(this));
				else {
					try {
						fullname = m_owner.LoadIncludeFile(strFilename, null, strLanguage, strCharset);
					} catch (XoneFailException e) {
						e.printStackTrace();
						return false;
					}
				if (fullname == null)
					return false;	
				}
				readFiles.put(strFilename, strFilename);
			}
		}
		bRet = true;
		return bRet;
	}

	private boolean ExtractConnections() {
		// Unnamed connection nodes and names that are already registered are skipped. The first
		// connection that fails to load stops the rest.
		String strConnectionName;
		XmlNode xn;
		XmlNodeList xl;

		xl = m_xmlNode.SelectNodes("connection");
		for(int i = 0; i < xl.count(); i++ ) {
			xn = xl.get(i);

			strConnectionName = xn.getAttrValue("name");
			if (!StringUtils.IsEmptyString(strConnectionName)) {
				if (m_owner.GetConnection(strConnectionName) == null) {
					if (!m_owner.LoadConnection(xn)) {
						return false;
					}
				}
			}
		}

		return true;
	}

	public XoneConnectionData getConnection() {
		// Resolved lazily by name when no connection has been set yet.
		if (m_connection == null)
			m_connection = m_owner.GetConnection(m_strConnectionName);

		return m_connection;
	}

	public String getAccessString() {
		return m_strAccessString;
	}

	public boolean getMultipleKey() {
		return m_bMultipleKey;
	}

	public Vector<String> getKeyFields() {
		return m_lstKeyFields;
	}

	@Override
	public String getObjectName() {
		return m_strObjectName;
	}

	public void setObjectName(String value) {
		m_strObjectName = value;
	}

	public String getUpdateObjectName() {
		return m_strUpdateObject;
	}

	public void setUpdateObjectName(String value) {
		m_strUpdateObject = value;
	}

	private XoneDataCollection m_parent;
	
	@Override
	public XoneDataCollection getParentCollection() throws Exception {
		if (m_parent != null)
			return m_parent;

		if (StringUtils.IsEmptyString(m_strParentCollection)) {
			return null;
		} else if (m_strName.equals(m_strParentCollection)) {
			throw new XoneGenericException(-2322,
					"CXoneDataCollection::ParentCollection ha fallado para la colecci\u00ef\u00bf\u00bdn '"
							+ m_strName
							+ ". No se puede definir una colecci\u00ef\u00bf\u00bdn como su propio padre.");
		} else {
			m_parent = m_owner.GetCollection(m_strParentCollection);
		}
		return m_parent;
	}
		
	public long getBrowseLength() {
		return m_nBrowseLength;
	}

	@Override
	@ScriptAllowed
	public long getCount() {
		return m_lstOrderedList.size();
	}

	/**
	 * Blocks until the properties have been collected. An interrupt ends the wait silently and
	 * returns the list as it stands.
	 */
	public XmlNodeList getPropertyList() 
	{
		try {
			if (m_propsCollected != null)
				m_propsCollected.waitOne();
			else {
				while(!m_bPropsCollected)
					wait(5);
			}
		} catch(InterruptedException err) {
		}

		return m_lstProperties;
	}

	public Hashtable<String, String> getTypeList() {
		try {
			if (m_propsCollected != null)
				m_propsCollected.waitOne();
			else {
				while (!m_bPropsCollected)
					wait(5);
			}
		} catch (InterruptedException err) {
		}

		return m_lstPropTypes;
	}

	public Hashtable<String, String> getTitleList() {
		try {
			if (m_propsCollected != null)
				m_propsCollected.waitOne();
			else {
				while (!m_bPropsCollected)
					wait(5);
			}
		} catch (InterruptedException err) {
		}

		return m_lstPropTitles;
	}

	public boolean getIsDebugging() {
		return m_bDebug;
	}

	public void setIsDebugging(boolean value) {
		m_bDebug = value;
	}

	public boolean getXlatExist() {
		return m_bXlatExist;
	}

	public void setXlatExist(boolean value) {
		m_bXlatExist = value;
	}

	public boolean getDeferredLoad() {
		return m_bDeferredLoad;
	}

	@Override
	@ScriptAllowed
	public String getSort() {
		return m_strSort;
	}

	@Override
	@ScriptAllowed
	public void setSort(String value) {
		m_strSort = value;
	}

	@Override
	@ScriptAllowed
	public Object getVariables(String VarName) {
		if (!m_lstVariables.containsKey(VarName)) {
			return null;
		} else {
			return m_lstVariables.get(VarName);
		}
	}

	@Override
	@ScriptAllowed
	public void setVariables(String VarName, Object Value) {
		// A null value removes the variable instead of storing it.
		if (Value == null) {
			if (m_lstVariables.containsKey(VarName)) {
				m_lstVariables.remove(VarName);
			}
		} else {
			m_lstVariables.put(VarName, Value);
		}
	}

	@Override
	@ScriptAllowed
	public String getMacro(String MacroName) {
		if (!m_lstMacros.containsKey(MacroName)) {
			return null;
		} else {
			return (String) m_lstMacros.get(MacroName);
		}
	}

	@Override
	@ScriptAllowed
	public void setMacro(String MacroName, String MacroValue) {
		String value = MacroValue;
		
		// Null macro values are stored as empty strings, so getMacro returns "" rather than null
		// for them.
		if (value == null)
			value = "";

		m_lstMacros.put(MacroName, value);

		// Any macro whose name occurs in the access string text drops the parsed form so it is
		// parsed again. This is a plain substring test, so a name that is part of a longer word
		// also counts.
		if (m_parsedAccessString != null) {
			if (m_strAccessString.indexOf(MacroName) != -1)
				m_parsedAccessString = null;
		}
	}

	public String getFixedObjectName() {
		return getConnection().FixObjectName(m_strObjectName);
	}

	@Override
	public String getFixedUpdateObjectName() {
		return getConnection().FixObjectName(m_strUpdateObject);
	}

	public String getRowIdFieldName()
	{
		return getConnection().getRowIdFieldName();
	}

	public String getUpdateIdFieldName() {
		// Falls back to the primary key field when "updateidfieldname" is not set.
		String strField = CollPropertyValue("updateidfieldname");
		if (StringUtils.IsEmptyString(strField))
			strField = m_strPk;
		
		return strField;
	}

	public boolean getObjectLoadAll() {
		return m_bObjLoadAll;
	}

	public String getMemberProgID() {
		return m_strProgId;
	}

	public void setMemberProgID(String value) {
		m_strProgId = value;
	}

	private int m_nGroupCount;
	private int m_nPropertyCount;
	private int m_nPropIdxOffset;
	private XmlNodeList m_lstProperties;

	@Override
	public int getGroupCount() {
		int nCount;
		XmlNodeList list;

		if (m_nGroupCount != -1) {
			nCount = m_nGroupCount;
		} else {
			list = GetNodeList("group");
			nCount = list.count();

			m_nGroupCount = nCount;
		}

		return nCount;
	}

	@Override
	public int getPropertyCount() throws Exception {
		// A cached count of -1 means not yet computed; Reload resets it to -1. The parent's count
		// is added and kept in m_nPropIdxOffset, so this collection's own properties are numbered
		// after the inherited ones: a parent with 5 and 3 own gives 8, with offset 5.
		int nCount;

		if (m_nPropertyCount != -1) {
			nCount = m_nPropertyCount;
		} else {
			nCount = m_lstProperties.count();
			if (nCount == 0 && !m_bPropsCollected) {
				nCount = CollectCollProperties();
			}

			if (getParentCollection() != null) {
				m_nPropIdxOffset = getParentCollection()
						.getPropertyCount();

				nCount += m_nPropIdxOffset;
			}

			m_nPropertyCount = nCount;
		}

		return nCount;
	}

	protected String m_strColorViewField;

	protected String m_strDateFromField;

	protected String m_strDateToField;

	/**
	 * Collects only "prop" and "button" children that carry no "redef" attribute, in document
	 * order. For colorview, datefrom and dateto the first flagged property wins, because each
	 * field is set only while still empty. The flag and the event are set under m_locker, after
	 * the list is complete.
	 */
	private int CollectCollProperties() {
		XmlNode node;
		int nCount;
		Vector<XmlNode> list;
		String strName;
		String strRedef;

		synchronized (m_locker) {
			m_lstProperties = new XmlNodeList();
			list = m_xmlNode.getChildren();
			for (int i = 0; i < list.size(); i++) {
				node = list.elementAt(i);
				strName = node.getName();
				if (strName.equals("prop") || strName.equals("button")) {
					strRedef = node.getAttrValue("redef");
					if (StringUtils.IsEmptyString(strRedef)) {
						synchronized (m_lstProperties) {
							m_lstProperties.addNode(node);
						}
						if (StringUtils.IsEmptyString(m_strColorViewField))
							if (StringUtils.ParseBoolValue(
									node.getAttrValue("colorview"), false)) {
								m_strColorViewField = node.getAttrValue("name");
							}

						if (StringUtils.IsEmptyString(m_strDateFromField)) {
							if (StringUtils.ParseBoolValue(
									node.getAttrValue("datefrom"), false)) {
								m_strDateFromField = node.getAttrValue("name");
							}
						}

						if (StringUtils.IsEmptyString(m_strDateToField)) {
							if (StringUtils.ParseBoolValue(
									node.getAttrValue("dateto"), false)) {
								m_strDateToField = node.getAttrValue("name");
							}
						}
					}
				}
			}

			m_bPropsCollected = true;
			if (m_propsCollected != null)
				m_propsCollected.set();

			nCount = m_lstProperties.count();
		}
		return nCount;
	}

	public long getIDOutCurrency() {
		// Always 0; the setter below ignores its value.
		return Long.valueOf(0);
	}

	public void setIDOutCurrency(long value) {
	}

	public int getMacroCount() {
		return m_lstMacros.size();
	}

	@Override
	public String getDevelopedFilter() throws Exception {
		String str = null;
		if (!StringUtils.IsEmptyString(m_strFilter)) {
			str = DevelopCollFilters(m_strFilter);
			str = DevelopFilterMacros(str);
			str = EvaluateAllMacros(str, true);
			if (m_pOwnerObject != null) {
				str = m_pOwnerObject.PrepareSqlString(str);
			}
		}
		return str;
	}

	@Override
	public String getDevelopedLinkFilter() throws Exception {
		String str = null;
		if (!StringUtils.IsEmptyString(m_strLinkFilter)) {
			str = DevelopCollFilters(m_strLinkFilter);
			str = DevelopFilterMacros(str);
			str = EvaluateAllMacros(str, true);
			if (m_pOwnerObject != null) {
				str = m_pOwnerObject.PrepareSqlString(str);
			}
		}
		return str;
	}
}
