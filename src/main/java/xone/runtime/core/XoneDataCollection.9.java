package xone.runtime.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.sqlmanage.SqlParser;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.FormulaUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable
{
    protected Hashtable<String, IFormulaParser> m_formulas;
	private String m_strPk;
    private List<String> m_lstFormulaProps, m_lstBitProps;
    /**
     * Compared with equals against the converted search value.
     */
    private Integer m_zero = Integer.valueOf(0);
	private String mCacheJSONProperties = null;

    protected XoneViewLayoutV2 m_layout;

    public ResultSet GetResultSet(String FieldName, Object FieldValue) throws Exception {

        String strKeySearch;
        strKeySearch = GenerateKeySearch(FieldName, FieldValue);

        String strCmd = GenerateSearchSql(strKeySearch);
        
        // Macro expansion runs only when the command contains "##" placeholders.
        if (strCmd.indexOf("##") != -1)
            strCmd = PrepareSqlString(strCmd, false, IsSqlPrefiltered());

        ResultSet rs = getConnection().CreateRecordset(strCmd);

        // The cursor comes back already moved to the first row, and the result of next() is not
        // checked.
        rs.next();

        return rs;
    }

    private String GenerateSearchSql(String KeySearch) throws Exception {
        // In raw mode the access string is parsed on first use. An empty string comes back when
        // parsing fails or the parsed SQL type is 0.
        if (m_bUseRaw) {
            if (m_parsedAccessString == null && !ParseAccessString()) return "";
            else if (m_parsedAccessString == null) return "";
            else if (m_parsedAccessString.GetSqlType() == 0) return "";

            return EmbedFilters(KeySearch);

        } else if (m_bSingleObject)
            return "SELECT * FROM " + getAccessString() + " rrss WHERE " + KeySearch;
        else
            return "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + KeySearch;
    }

    private String GenerateKeySearch(String FieldName, Object FieldValue) throws Exception {
        String strKeySearch;
        String strField = QualifyField(FieldName);

        // The id field is formatted through FormatKeyValue and never gets the collection filters
        // appended. Every other field goes through DevelopObjectValue.
        if (FieldName.equals(getIdFieldName()))
            strKeySearch = strField + "=" + FormatKeyValue(FieldValue.toString());
        else {
            strKeySearch = strField + "=" + DevelopObjectValue(FieldValue);
            //link field can be null
            if (this.IsLinkedField(FieldName) && this.FieldPropertyValue(FieldName, "type").equals("N") )
            {
                Integer objSearch = null;
                try{
                    objSearch = NumberUtils.SafeToInt(FieldValue);
                    // A numeric linked field searched with 0 also matches NULL, e.g. "T.IDLINK=0"
                    // becomes "((T.IDLINK=0) OR (T.IDLINK IS NULL))". If the value can't be
                    // converted, the plain equality is kept.
                    if(objSearch.equals(m_zero))
                        strKeySearch = "((" + strKeySearch + ") OR (" + strField + " IS NULL))";
                }
                catch(Exception ex) {}
            }

            // Collection filters are ANDed in only when no lookup macro name is set.
            if (StringUtils.IsEmptyString(m_strLookupMacroName))
            {
                String strFilters = ApplyFilters(false);
                if (!StringUtils.IsEmptyString(strFilters))
                    strKeySearch += " AND (" + strFilters + ")";
            }

        }
        return strKeySearch;
    }

    public boolean getUseObjectsInRestore() { return m_bUseObjectsInRestore; }

    public void setUseObjectsInRestore(boolean value) { m_bUseObjectsInRestore = value; }

    private String m_strName;
    private XoneApplication m_owner;

    private final int UNIQUE_ID;

    private XmlNode m_xmlNode;
    private int m_nPkType;
    private Vector<XoneDataObject> m_lstOrderedList;
    private Hashtable<String, XoneDataObject> m_lstObjectList;
    private XoneObjectList m_lstMacros;
    private XoneObjectList m_lstVariables;
    private Vector<String> m_lstKeyFields;

    private int m_nPropertyCount;
    private int m_nGroupCount;
    private long m_nBrowseLength;
    private int m_nPropIdxOffset;
    private Hashtable<String, String> m_lstFieldMappings;
    private boolean m_bFollowRules;
    private boolean m_bSingleObject;
    private boolean m_bUseRaw;
    private SqlParser m_parsedAccessString;
    private String m_strLookupMacroName;
    private XmlNodeList m_lstProperties;
    private XoneMessageHolder m_messages;
    private boolean m_bUseObjectsInRestore;

    @Override
    public XmlNode getProperties() {
        return m_xmlNode;
    }

    @Override
    public XoneViewLayoutV2 getViewLayout() {
        return m_layout;
    }

    @Override
    public Hashtable<String, IFormulaParser> getFormulas() {
        return m_formulas;
    }

	@Override
	public String toString() {
		// The text has the form "Collection.<name>.@<hex hash>", e.g.
		// "Collection.Orders.@1b6d3586".
		return "Collection." + getName() + ".@" + Integer.toHexString(hashCode());
	}

	/**
	 * Appends accessor text, e.g. for "Name": get Name(){ return getValue("Name");}
	 */
	private void addGetter(StringBuilder bld, String propName) {
		bld.append("get ");
		bld.append(propName);
		bld.append("(){ return getValue(\"");
		bld.append(propName);
		bld.append("\");}\n");
	}

	/**
	 * Appends e.g. set Name(value){ setValue("Name",value);}
	 */
	private void addSetter(StringBuilder bld, String propName) {
		bld.append("set ");
		bld.append(propName);
		bld.append("(value)");
		bld.append("{ setValue(\"");
		bld.append(propName);
		bld.append("\",value);}\n");		
	}

	public String getJSONProperties() {
		return getJSONProperties(false);
	}

	public String getJSONProperties(boolean reload) {
		try {
			// A built result is never empty, since even no properties gives "[]". So once built,
			// the cache is reused until reload is true.
			if (!TextUtils.isEmpty(mCacheJSONProperties) && !reload) return mCacheJSONProperties;

			StringBuilder bld = new StringBuilder("[");

			int nProperties = getPropertyCount();
			for(int i = 0; i < nProperties ; i ++) {
				String propName = PropertyName (i);
				String sType = FieldPropertyValue(propName, "type");

				// Properties of type "B" are left out, e.g. A (T), X (B), C (N) gives ["A","C"].
				if("B".equals(sType)) continue;

				if(bld.length() > 1) {bld.append(",");}
				bld.append("\"");
				bld.append(propName);
				bld.append("\"");
			}
			bld.append("]");
			mCacheJSONProperties = bld.toString(); 
			return mCacheJSONProperties;

		}catch(Exception e) {
			// Returns null and leaves any earlier cached value as it was.
			e.printStackTrace();
			// The cached value is left untouched on failure
			return null;
		}
	}

    @Override
    public HashSet<String> getEvalutedAttributes()  {
        return m_owner.getEvaluatedAttributes(m_strName);
    }

    @Override
    public String FieldPropertyValue(String FieldName, String AttrName, boolean bEvaluate) throws Exception
    {
        // The bEvaluate flag is ignored and the plain lookup is used.
        return FieldPropertyValue(FieldName, AttrName);
    }

    @Override
    public String NodePropertyValue(String NodeName, String ItemName, String AttrName, boolean bEvaluate)
            throws Exception {
        return NodePropertyValue(NodeName, ItemName, AttrName);
    }


	@Override
    public Collection<String> getAttrsEvents(String nodeName, String name)
    {	
		XmlNode node =  GetNode(nodeName, "name", name);
	    // Returns null when no node has that name.
	    return node == null ? null : node.getEvents();
	}

    public boolean HasFormulas()
    {
        try {
            // Formulas are reported only when layouts are loaded. The call waits for the layout
            // first, and any exception is reported as false.
            if (m_owner.LoadLayouts())
            {
                m_layout.Wait();
                return (m_formulas.size() > 0);
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public boolean ContainsObject(XoneDataObject Object)
    {
        return m_lstOrderedList.contains(Object);
    }

    public boolean IsFormulaProperty(String FieldName)
    {
        // The size check short-circuits before the list search.
        return (m_lstFormulaProps.size() != 0 && m_lstFormulaProps.contains(FieldName));
    }

    public boolean IsBitProperty(String FieldName)
    {
        return (m_lstBitProps.size() != 0 && m_lstBitProps.contains(FieldName));
    }

    @Override
    public boolean AddFormula(String Formula)
    {
        boolean bRet = true;
        // Locks the formula table so a check and its put can't interleave with another thread.
        synchronized (m_formulas) {
            Formula = Formula.trim();
            // The trimmed text is the key. Adding a formula already present returns true without
            // parsing it again.
            if (!m_formulas.containsKey(Formula))
            {
                String strTmp = null;
                String strField = null;
                FormulaParser parser = new FormulaParser(m_messages);
                // A formula that fails to parse is not stored, and false is returned.
                if (-1 == parser.ParseFormula(Formula))
                    bRet = false;
                else
                {
                    List<Object> tokens = parser.getStack().getTokenList();
                    for (int i = 0; i < tokens.size(); i++)
                    {
                        if (tokens.get(i) instanceof String)
                        {
                            strField = null;
                            strTmp = StringUtils.SafeToString(tokens.get(i));
                            if (FormulaUtils.IsOperator(strTmp))
                                continue;

                            // Tokens map to fields as follows: "[X]" is field X, quoted literals
                            // are skipped, and "##FLD_X##" is field X.
                            if (strTmp.startsWith("[") && strTmp.endsWith("]"))
                                strField = strTmp.substring(1, strTmp.length() - 1);
                            else if (strTmp.startsWith("'") && strTmp.endsWith("'"))
                                continue;
                            else if (strTmp.startsWith("##"))
                            {
                                if (strTmp.startsWith("##FLD_"))
                                    if (strTmp.length() > "##FLD_##".length())
                                        strField = strTmp.substring("##FLD_".length(), strTmp.length() - 2);
                            }
                            else
                            {
                                // A bare non-numeric token is taken as a field name and rewritten
                                // in the token list as "[name]".
                                if (!StringUtils.IsNumericLiteral(strTmp))
                                {
                                    strField = strTmp;
                                    tokens.set(i, "[" + strTmp + "]");
                                }
                            }

                            if (!StringUtils.IsEmptyString(strField))
                            {
                                // Every field the formula reads is registered as a trigger.
                                parser.AddTrigger(strField);
                                //now lets see if this is a bit property and then get the host name and set it
                                //to its host (linkedto)
                                if (IsBitProperty(strField))
                                    try
                                    {
                                        // For a bit property the host field named by "linkedto" is
                                        // registered too. Failure to read that attribute is
                                        // ignored.
                                        String strHost = FieldPropertyValue(strField, "linkedto");
                                        if (!StringUtils.IsEmptyString(strHost))
                                            parser.AddTrigger(strHost);
                                    }
                                    catch (Exception e)
                                    {
                                    }
                            }
                        }
                    }
                    m_formulas.put(Formula.trim(), parser);
                }
            }
        }
        return bRet;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel source)
    {
        // Reads must follow writeToParcel in the same order. The leading UNIQUE_ID written there
        // is not read here, so it has to be consumed before this method runs.
        m_bFollowRules = source.createBooleanArray()[0];
        m_nBrowseLength = source.readLong();
        m_nGroupCount = source.readInt();
        m_nPropertyCount = source.readInt();
        m_nPropIdxOffset = source.readInt();
        m_xmlNode = source.readParcelable(XmlNode.class.getClassLoader());
        m_strPk = source.readString();
        m_nPkType = source.readInt();
        // Only the ordered list is restored. The key lookup table starts empty, so lookups by key
        // find nothing until it is filled again.
        m_lstOrderedList = new Vector<XoneDataObject>(source.createTypedArrayList(XoneDataObject.CREATOR));
        m_lstObjectList = new Hashtable<String, XoneDataObject>();
        m_lstMacros = source.readParcelable(XoneObjectList.class.getClassLoader());
        m_lstVariables = source.readParcelable(XoneObjectList.class.getClassLoader());
        m_lstKeyFields = new Vector<String>(source.createStringArrayList());
        // Field mappings, formula and bit property lists and parsed formulas are not written to
        // the parcel, so after a restore they are always empty.
        m_lstFieldMappings = new Hashtable<String, String>();
        m_lstProperties = source.readParcelable(XmlNodeList.class.getClassLoader());
        m_lstFormulaProps = new ArrayList<String>();
        m_lstBitProps = new ArrayList<String>();
        m_formulas = new Hashtable<String, IFormulaParser>();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // UNIQUE_ID goes first, ahead of the fields readFromParcel reads.
        dest.writeInt(UNIQUE_ID);
        // Stored as a one-element array; readFromParcel takes element 0.
        dest.writeBooleanArray(new boolean[] {m_bFollowRules});
        dest.writeLong(m_nBrowseLength);
        dest.writeInt(m_nGroupCount);
        dest.writeInt(m_nPropertyCount);
        dest.writeInt(m_nPropIdxOffset);
        dest.writeParcelable(m_xmlNode, flags);
        dest.writeString(m_strPk);
        dest.writeInt(m_nPkType);
        dest.writeTypedList(m_lstOrderedList);
        dest.writeParcelable(m_lstMacros, flags);
        dest.writeParcelable(m_lstVariables, flags);
        dest.writeStringList(m_lstKeyFields);
        dest.writeParcelable(m_lstProperties, flags);
    }

    @ScriptAllowed
    public boolean addItem(XoneDataObject Item) throws Exception {
        return AddItem(Item);
    }

    @ScriptAllowed
    public boolean addItem(int Index, XoneDataObject Item) throws Exception  {
        return AddItem(Item, Index);
    }

    @ScriptAllowed
    public boolean browseDeleteAll() throws Exception  { return BrowseDeleteAll(); }
    @ScriptAllowed
    public boolean browseDeleteWithNoRules() throws Exception  { return BrowseDeleteWithNoRules(); }
    @ScriptAllowed
    public boolean clear() throws Exception  { return Clear(); }


    @ScriptAllowed
    public Object getCollPropertyValue(Object ... FunctionParams) throws Exception  { return WrapCollPropertyValue(FunctionParams); }
    @ScriptAllowed
    public Object collPropertyValue(Object ... FunctionParams) throws Exception  { return WrapCollPropertyValue(FunctionParams); }

    @ScriptAllowed
    public XoneDataCollection createClone() throws Exception  { return CreateClone(); }
    @ScriptAllowed
    public XoneDataObject createObject() throws Exception  { return CreateObject(); }
    @ScriptAllowed
    public boolean deleteAll() throws Exception  { return DeleteAll(); }
    @ScriptAllowed
    public boolean deleteItem(int Index) throws Exception  { return DeleteItem(Index); }
    @ScriptAllowed
    public boolean deleteItem(String Key) throws Exception  { return DeleteItem(Key); }
    @ScriptAllowed
    public Object executeSqlString(Object ... FunctionParams) throws Exception  { return WrapExecuteSqlString(FunctionParams); }
    @ScriptAllowed
    public String generateRowId() throws Exception  { return GenerateRowId(); }
    @ScriptAllowed
    public String group(int Index) throws Exception  { return Group(Index); }
    @ScriptAllowed
    public XoneDataObject getObject(String FieldName, Object FieldValue) throws Exception  { return GetObject(FieldName, FieldValue); }
    @ScriptAllowed
    public Object getItem(Object ... FunctionParams) throws Exception  { return WrapGetItem(FunctionParams); }
    @ScriptAllowed
    public boolean loadAll() throws Exception  { return LoadAll(); }

    @ScriptAllowed
    public boolean endBrowse() throws Exception  { return EndBrowse(); }
    @ScriptAllowed
    public XoneDataObject findObject(String SearchCriteria) throws Exception  { return FindObject(SearchCriteria); }
    @ScriptAllowed
    public boolean moveFirst() throws Exception  { return MoveFirst(); }
    @ScriptAllowed
    public boolean moveLast() throws Exception  { return MoveLast(); }
    @ScriptAllowed
    public boolean moveNext() throws Exception  { return MoveNext(); }
    @ScriptAllowed
    public boolean movePrevious() throws Exception  { return MovePrevious(); }

    @ScriptAllowed
    public int objectIndex(IXoneObject Item) throws Exception  { return ObjectIndex(Item); }
    @ScriptAllowed
    public String propertyTitle(String Prop) throws Exception  { return PropertyTitle(Prop); }
    @ScriptAllowed
    public String propertyGroup(String Prop) throws Exception  { return PropetyGroup(Prop); }
    @ScriptAllowed
    public String propType(String Prop) throws Exception  { return PropType(Prop); }
    @ScriptAllowed
    public String propVisibility(String Prop) throws Exception  { return PropVisibility(Prop); }
    @ScriptAllowed
    public boolean reload(XmlNode inode) throws Exception  { return Reload(inode); }
    @ScriptAllowed
    public boolean removeItem(int Index) throws Exception  { return RemoveItem(Index); }
    @ScriptAllowed
    public boolean removeItem(String Key) throws Exception { return RemoveItem(Key); }
    @ScriptAllowed
    public boolean saveAll() throws Exception  { return SaveAll(); }
    @ScriptAllowed
    public boolean startBrowse() throws Exception  { return StartBrowse(); }
    @ScriptAllowed
    public boolean startBrowse(boolean CountRecords) throws Exception  { return StartBrowse(CountRecords); }
    @ScriptAllowed
    public void lock() throws Exception  { Lock(); }
    @ScriptAllowed
    public void unlock() throws Exception  { Unlock(); }
    @ScriptAllowed
    public XoneDataObject ownerObject() throws Exception  { return getOwnerObject(); }
    @ScriptAllowed
    public long count() throws Exception  { return getCount(); }
    @ScriptAllowed
    public long browseLength() throws Exception  { return getBrowseLength(); }
    @ScriptAllowed
    public boolean isLocked() throws Exception  { return getIsLocked(); }
    @ScriptAllowed
    public int macroCount() throws Exception  { return getMacroCount(); }
    @ScriptAllowed
    public boolean multipleKey() throws Exception  { return getMultipleKey(); }
    @ScriptAllowed
    public String name() throws Exception  { return getName(); }
    @ScriptAllowed
    public XoneApplication ownerApp() throws Exception  { return getOwnerApp(); }
    @ScriptAllowed
    public String propertyName(int nIndex) throws Exception  { return PropertyName(nIndex); }
    @ScriptAllowed
    public int propertyCount() throws Exception  { return getPropertyCount(); }
    @ScriptAllowed
    public boolean stringKey() throws Exception  { return getStringKey(); }
    @ScriptAllowed
    public XoneDataObject getObject(int nIndex) throws Exception  { return GetObject(nIndex); }
    @ScriptAllowed
    public XoneDataObject getObject(String sKey) throws Exception  { return GetObject(sKey); }
    /**
     * Builds a new wrapper around the same XML node on every call.
     */
    @ScriptAllowed
    public XoneXmlObjectWrapper getXmlNode() throws Exception { return new XoneXmlObjectWrapper(m_owner, m_xmlNode); }

    @ScriptAllowed
    public boolean reload(Object ... FunctionParams) throws Exception  { return WrapReload(FunctionParams); }
}
