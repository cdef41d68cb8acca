package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.scriphelpers.ScriptDebuggerUtils;
import com.pelvera.sqlmanage.QueryTable;
import com.pelvera.sqlmanage.SqlParser;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.scripting.vbscript.VbsScript;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable {

	
	private boolean m_bFull;
	private boolean m_bIsClearing;
	private String m_strSort;
	private String m_strName;
	private String m_strFilter;

	private boolean m_bDebug;
	private String m_strPk;							// Name of the unique identifier key
	private boolean m_bUseRaw;

	private XoneApplication m_owner;
	private XmlNode m_xmlNode;

	private XoneObjectList	m_lstMacros;		// Local macros
	private XoneObjectList	m_lstVariables;		// Local variables
	
	private Hashtable<String, XoneDataObject> m_lstObjectList;	// Objects by their id string
	private Vector<XoneDataObject>	m_lstOrderedList;	// Objects in collection order
	private Vector<XoneDataObject>	m_lstObjectLru;		// Where we keep references to XoneDataObject, in the order of use

	/** 
	 * Browsing collections. 
	 */
	private long m_nBrowseLength;
	private long m_nBrowseOrder;

	private ResultSet m_rs;	
	private XoneDataObject m_pCurrentItem;

	private boolean m_bStringPk;
	
	// Values for special collections
	private boolean m_bIsSpecial; // When true, items are not loaded from a result set
	private long m_nCurrentIndex;
	  
    private SqlParser m_parsedAccessString;
    private boolean m_bLocked;
    
    private boolean m_bDeferredLoad;
    
    protected boolean m_bPropsCollected = false; 
    protected Object m_locker = new Object();       
	private int m_nPropIdxOffset;
	private boolean m_bFollowRules;
	private XmlNodeList m_lstProperties;
	private XoneMessageHolder m_messages;
    

    public boolean DeleteAll() throws Exception {
        boolean result = false;
        // Nothing is deleted unless the browse can be ended first. The loop stops at the first
        // object that fails to delete. The collection is then not cleared, and objects deleted so
        // far stay in the lists.
        if (EndBrowse()) {
            for (int i = 0; i < m_lstOrderedList.size(); i++) {
                XoneDataObject obj = m_lstOrderedList.elementAt(i);
                if (!obj.DeleteObject()) {
                    return false;
                }
            }
            result = Clear();
        }
        return result;
    }

    @Override
    public int ObjectIndex(IXoneObject Item) {
        // Matching uses equals; an object not in the list gives -1.
        if (m_lstOrderedList.contains(Item)) {
            for (int i = 0; i < m_lstOrderedList.size(); i++) {
                if (m_lstOrderedList.elementAt(i).equals(Item)) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Deletes the object for each id read from the browse result set. Special collections are left
     * as they are and give true.
     */
    public boolean BrowseDeleteAll() throws Exception {
        boolean ok = true;

        try {
            if (!m_bIsSpecial) {
                if (!StartBrowse()) {
                    ok = false;
                } else {
                    ClearCurrentItem(true);
                    if (!m_rs.EOF()) {
                        do {
                            String strCmd = m_rs.getString(getIdFieldName());
                            String strId = strCmd;
                            if (!DeleteItem(strId)) {
                                EndBrowse();
                                m_bFollowRules = false;
                                return false;
                            }
                        } while (m_rs.next());
                    }
                    EndBrowse();
                    // Rules are followed again after the run, which also ends the mode set by
                    // BrowseDeleteWithNoRules.
                    m_bFollowRules = true;
                }
            }
        } catch (XoneGenericException e) {
            // A failure also restores rule following and closes and drops the result set, so no
            // later browse reuses it. XoneGenericException passes through unchanged.
            m_bFollowRules = true;
            if (m_rs != null) {
                try {
                    m_rs.close();
                } catch (SQLException e1) {
                }
                m_rs = null;
            }
            throw e;
        } catch (Exception e) {
            // Other exceptions get the same cleanup and are rewrapped with code -10678.
            m_bFollowRules = true;
            if (m_rs != null) {
                try {
                    m_rs.close();
                } catch (SQLException e1) {
                }
                m_rs = null;
            }
            StringBuilder sb = new StringBuilder(m_messages.GetMessage(
                    "SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}",
                    "CXoneDataCollection::BrowseDeleteAll"));
            sb.append(e.getMessage());
            throw new XoneGenericException(-10678, sb.toString());
        }
        return ok;
    }


    /**
     * Turns rule following off for this run only; BrowseDeleteAll turns it back on when it
     * finishes or fails.
     */
    public boolean BrowseDeleteWithNoRules() throws Exception {
        m_bFollowRules = false;
        return BrowseDeleteAll();
    }


	/**
	 * Deletes the object at the given index and removes it from the collection.
	 * Objects of special collections are only removed.
	 */
    @Override
	public boolean DeleteItem(int Index) throws Exception {
		boolean bRet = false;

		// An index out of range deletes nothing and still counts as success.
		if ((Index >= 0) && (Index < m_lstOrderedList.size()))
		{
			XoneDataObject obj = (XoneDataObject) m_lstOrderedList.elementAt(Index);
			if (!m_bIsSpecial) {
                // The collection's rule setting is passed to the object before it is deleted.
                obj.setFollowRules(m_bFollowRules);
                if (!obj.DeleteObject()) {
					return false;
				}
			}
			bRet = RemoveItem(Index);
		} else {
			bRet = true;
		}
		return bRet;
	}

    @Override
	public boolean RemoveItem(int Index) throws Exception {
		XoneDataObject obj;
		
		if ((Index >=0) && (Index < m_lstOrderedList.size()))
		{
			obj = (XoneDataObject) m_lstOrderedList.elementAt(Index);
		    m_lstOrderedList.removeElement(obj);
			String str = obj.GetObjectIdString();
	        // The id table is searched only with a non-empty id string.
	        if (!TextUtils.isEmpty(str)) {
				if (m_lstObjectList.containsKey(str)) {
					m_lstObjectList.remove(str);	
				}
			}
		}
		
		// In special collections the browse length follows the list size, so browsing ends at the
		// new last item.
		if (m_bIsSpecial) {
			m_nBrowseLength = m_lstOrderedList.size();
		}
		
		// Any removal marks the collection as no longer full.
		m_bFull = false;
		return true;
	}

    @Override
	public boolean RemoveItem(String ObjectKey)
	{
		XoneDataObject obj = null;
		
		// An unknown key changes no list but still returns true.
		if (m_lstObjectList.containsKey(ObjectKey)) {
			obj = (XoneDataObject) m_lstObjectList.get(ObjectKey);
			m_lstObjectList.remove(ObjectKey);
		}

		if (obj != null) {
			m_lstOrderedList.removeElement(obj);
			m_lstObjectLru.removeElement(obj);
		}
		
		if (m_bIsSpecial) {
			m_nBrowseLength = m_lstOrderedList.size();
		}

		m_bFull = false;
		return true;
	}
	
	
	/**
	 * Creates a loaded copy of this collection with the same sort, filter,
	 * macros and variables. Returns null when the copy cannot be loaded.
	 */
    @Override
	public XoneDataCollection CreateClone() throws Exception
	{
		XoneDataCollection newColl;
		
		newColl = new XoneDataCollection(this, "");
		// Sort, filter, macros and variables are copied only after a successful load. On failure
		// null is returned.
		if (!newColl.Load()) {
			newColl = null;
		} else {
			newColl.setSort(m_strSort);
			newColl.setFilter(m_strFilter);
			CopyMacros(newColl);
			CopyVariables(newColl);
		}
		return newColl;
	}
	
	private void CopyVariables(XoneDataCollection DestColl)
	{
		Enumeration<String> e = m_lstVariables.keys();
		
		while (e.hasMoreElements())
		{
			String k = e.nextElement();
			Object v = m_lstVariables.get(k);
			DestColl.setVariables(k, v);
		}
	}

	public void CopyMacros(XoneDataCollection DestColl)
	{
		Enumeration<String> e = m_lstMacros.keys();
		
		while (e.hasMoreElements())
		{
			String k = e.nextElement();
			// Macro values are cast to String, so anything else stored as a macro makes the copy
			// throw.
			String v = (String) m_lstMacros.get(k);
			DestColl.setMacro(k,  v);
		}
	}

	/**
	 * Clears the collection and adds clones of the source collection's objects.
	 */
	public boolean CopyContents(boolean CopyId, XoneDataCollection SourceColl) throws XoneGenericException {

        boolean result = true;
        try {
            result = true;
            XoneDataObject newObj;

            // The collection is cleared first, so a failure leaves only the objects copied so far.
            // Null clones are skipped, and the first AddItem failure stops the copy with false.
            Clear();

            for (int i = 0; i < SourceColl.getCount(); i++) {

                XoneDataObject obj = SourceColl.get(i);
                newObj = obj.Clone(CopyId);
                if (newObj != null) {
                    newObj.setOwnerCollection(this);
                    if (!AddItem(newObj)) {
                        result = false;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // Every exception, XoneGenericException included, is rewrapped with code -1011.
            StringBuilder sb = new StringBuilder(m_messages.GetMessage("SYS_MSG_GENERALFAIL",
                    "{0} failed. ").replace("{0}", "CXoneDataCollection::CopyContents"));
            sb.append(e.getMessage());
            throw new XoneGenericException(-1011, sb.toString());
        }

        return result;
    }
	


	/**
	 * GROUP PROPERTY FUNCTIONS
	 * ========================
	*/
	
	/**
	 * Returns the name of the group at the given index.
	 */
    @Override
	public String Group(int Index)
	{
		XmlNode node = null;
		XmlNodeList nodeList = GetNodeList("group");
		String str = null;

		// An index at or past the group count gives null.
		if (Index < nodeList.count()) {
			node = (XmlNode)nodeList.get(Index);
		}
		
		if (node != null) {
		    str = XmlUtils.GetNodeAttr(node, "name");
		}
	    
	    return str;
	}
	

	/********* FIELD PROPERTY FUNCTIONS *****************
	 */

	/**
	 * Returns the field type.
	 * The default value is varchar (T)
	 */
	public String PropType(String FieldName) throws Exception
	{
		String strType = FieldPropertyValue(FieldName, "type");
		
		// The primary key's type comes from m_bStringPk, "T" or "N", whatever the field definition
		// says. Other fields default to "T".
		if (FieldName.equals(m_strPk)) {
			strType = ((m_bStringPk) ? "T" : "N");
		} else if (StringUtils.IsEmptyString(strType)) {
			strType = "T"; 
		}

		return strType;
	}


	/**
	 * Returns the field's visibility.
	 * The default value is 1
	 */
    @Override
	public String PropVisibility(String FieldName) throws Exception
	{
		String str = FieldPropertyValue(FieldName, "visible");
	
		if (StringUtils.IsEmptyString(str)) {
            str = "1";
        } else {
            // Only "true" and "false" are mapped to "1" and "0". Any other value is returned as
            // written.
            if (str.equals("true")) {
                str = "1";
            } else {
                if (str.equals("false")) {
                    str = "0";
                }
            }
        }
		
		return str;
	}
	

	/**
	 * Finds out the name of a property associated with the collection
	 */
    @Override
	public String PropertyName(int Index) throws Exception
	{
        String str = null;
        // Indices below m_nPropIdxOffset belong to the parent collection, and own properties start
        // at the offset. For example, with offset 5, index 7 reads own property 2. Without a
        // parent, a low index gives null.
        if (Index < m_nPropIdxOffset) {
            if (getParentCollection() != null)
                str = getParentCollection().PropertyName(Index);
        } else {
            // Properties are collected lazily under m_locker, only while the list is empty and
            // m_bPropsCollected is false.
            synchronized (m_locker) {
                if (m_lstProperties.count() == 0 && !m_bPropsCollected) {
                    CollectCollProperties();
                }
            }

			XmlNode node = m_lstProperties.get(Index- m_nPropIdxOffset);
			if (node != null) {
	            str = XmlUtils.GetNodeAttr(node, "name");
			}
        }
        return str;
	}


	/**
	 * Finds out how many properties of a certain type has a collection
	 */
    @Override
	public int FieldPropValueCount(String AttrName, String AttrValue) throws Exception
	{
		XmlNodeList nodeList;
		int nCount = 0;
		
		nodeList = GetNodeList("prop", AttrName, AttrValue, true);
		
		for (int i = 0; i < nodeList.count(); i++)
		{
			// Props that carry a redef attribute are not counted. The parent's count is added
			// afterwards.
			String str = XmlUtils.GetNodeAttr(nodeList.get(i), "redef");
			if (StringUtils.IsEmptyString(str)) {
				nCount++;
			}
		}
		
        if (getParentCollection() != null) {
            nCount += getParentCollection().FieldPropValueCount(AttrName, AttrValue);
        }

		return nCount;
	}
	

	/**
	 * Detects whether a field is mapped to an indirect definition:
	 * either its name starts with MAP_ or it has a linkedto property.
*/
    public boolean IsMappedField(String FieldName)
	{
		boolean mapped = false;

		if (!StringUtils.IsEmptyString(FieldName)) {
			// The length check keeps a bare "MAP_" from counting as mapped.
			if (FieldName.length() > 4 && FieldName.startsWith("MAP_")) {
				mapped = true;
			} else {
				String strPropVal = null;
                try {
                    strPropVal = FieldPropertyValue(FieldName, "linkedto");
                } catch (Exception e) {}
				if (!StringUtils.IsEmptyString(strPropVal)) {
					mapped = true;
				}
			}
		}
		
		return mapped;
	}

	
	@Override
	public boolean ExecuteAction(String ActionName) throws Exception {
		return ExecuteCollAction("coll-actions", ActionName, null);
	}

	@Override
	public boolean ExecuteCollAction(String ActionNode, String ActionName)
			throws Exception {
		return ExecuteCollAction(ActionNode, ActionName, null);
	}
	
	@Override
	public boolean ExecuteCollAction(String ActionNode, String ActionName, Object[] Arguments) throws Exception {
		boolean bResult = true;
		XmlNode collNode;
		
		// An empty node name gives false, but a missing node or action still gives true.
		if (StringUtils.IsEmptyString(ActionNode)) {
		    bResult = false;
		} else {
	        collNode = GetNode(ActionNode);
            if (collNode == null) {
                if (m_bDebug) {
					System.out.println("Colecci\u00ef\u00bf\u00bdn '" + this.getName() + "' ExecuteCollAction no encuentra el nodo '" + ActionNode + "'");
                }
            } else {
				XmlNode node;
				
				// Without an action name the first action element is run.
				if (!StringUtils.IsEmptyString(ActionName)) {
					node = collNode.SelectSingleNode("action", "name", ActionName);
				} else {
					node = collNode.SelectSingleNode("action");
				}
                
                if (node != null) {
                    String str = XmlUtils.GetNodeAttr(node, "type");
                    if (StringUtils.IsEmptyString(str)) {
                        str = "runscript";
                    }
                    // Actions of any other type are not run and leave the result true.
                    if (str.equals("runscript")) {
                    	bResult  = DoRunScript(node, Arguments);
    				}
                    
                } else {
					if (m_bDebug) {
						String str = ActionName;
						if (StringUtils.IsEmptyString(ActionName)) {
							str = "";
						}
						System.out.println("Colecci\u00ef\u00bf\u00bdn '" + this.getName() + "' ExecuteCollAction no encuentra el nodo action[name='" + str + "']");
					}
                }
            }
		}
		
		return bResult;
	}

	private boolean DoRunScript(XmlNode Node, Object[] Arguments) throws Exception {
	    String strScript, strFilename, strLang, strScriptName;
	    XmlNode xs, include;
	    XmlNodeList includes, scripts;
	    ScriptContext ctx;
	    VbsScript script;
	    int i;
	    boolean ok;
        String strCharsetEncoding;

        ctx = new ScriptContext(this);
	    
	    includes = Node.SelectNodes("include");
	    
	    for (i = 0; i < includes.count(); i++) {
	    	include = includes.get(i);

            strFilename = include.getAttrValue("file");
	    	strLang = StringUtils.SafeToString(include.getAttrValue("language"), "vbscript").toLowerCase();
            strCharsetEncoding = include.getAttrValue("encoding");

		    if (!StringUtils.IsEmptyString(strFilename)) {
		    	// JavaScript includes are loaded with a separate context. VBScript includes are
		    	// attached to the context the scripts run in, and one that fails to load stops the
		    	// action with false.
		    	if (strLang.equals("javascript")) {
		        	m_owner.LoadJavascriptIncludeFile(strFilename, strCharsetEncoding, new ScriptContext(this));
		    	} else {
		    		script = getOwnerApp().LoadIncludeFile(strFilename, null, "vbscript", strCharsetEncoding);
			    	if (script == null)
			    		return false;
			    	ctx.getLocalIncludes().addElement(script);
		    		
		    	}
		    }
	    }
	    
	    if (Arguments != null)
			ctx.ExtractArguments(Node, Arguments);
		
	    scripts = Node.SelectNodes("script");
	    
	    ok = true;
	    for (i = 0; i < scripts.count(); i++) {
		    xs = scripts.get(i);

		    String str = XmlUtils.GetNodeAttr(xs, "name");
		    
		    // Named scripts are looked up in the collection node
		    if (!StringUtils.IsEmptyString(str)) {
		    	// The element is replaced by the collection's script of that name; if there is
		    	// none, it is skipped.
		    	xs = m_xmlNode.SelectSingleNode("script", "name", str);		
		    }
		    
            if (xs != null) {
            	strLang = XmlUtils.GetNodeAttr(xs, "language");
            	
    		    if (StringUtils.IsEmptyString(strLang))
    		    	strLang = getOwnerApp().m_strDefaultLanguage;

    		    strScript = xs.getText();
    		    strScriptName = ScriptDebuggerUtils.GenerateFunctionName(Node);
    		    ok = m_owner.RunScript(strScriptName, strLang, strScript, ctx);
    		    // The first failing script stops the rest. With no scripts the result is true.
    		    if (!ok)
    		    	break;
   		    }
	    }
        
        return ok;
    }

	
	@Override
	public boolean ExecuteCollAction(String Prefix) throws Exception {
		return ExecuteCollAction(Prefix, null);
	}

	
	public void Lock() {
		m_bLocked = true;
	}
	
	public void Unlock() {
		m_bLocked = false; 
	}
	
	public boolean ExecuteNode(String NodeName, boolean LoadAll) throws Exception
	{
		boolean bRet = false;
		XoneDataObject obj;
		
		if (StringUtils.IsEmptyString(NodeName)) {
            StringBuilder sb = new StringBuilder(
                    m_messages.GetMessage("SYS_MSG_COLL_EXECUTENODEFAIL",
                            "CXoneDataCollection::ExecuteNode failed. Missing node name.")
            );
            throw new XoneGenericException(-7788, sb.toString());
        }

		// With LoadAll the whole collection is loaded and each object is run in order, and an
		// empty collection succeeds. Otherwise records are browsed, and a missing current item
		// ends the browse and returns the EndBrowse result.
		if (LoadAll) {
			if (LoadAll()) {
				int n = (int) getCount();
				if (n == 0) {
					bRet = true;			
				} else {
					for (int i = 0; i < n; i++) {
						obj = get(i);				
						if (!obj.ExecuteNode(NodeName)) {
							return false;
						}
					}
					bRet = true;
				}
			}
		} else {
		    if (StartBrowse()) {
				do {
					if (getCurrentItem() != null) {
						if (!getCurrentItem().ExecuteNode(NodeName)) {
							return false;
						}
					} else {
						return EndBrowse();
					}
				} while (MoveNext());
				EndBrowse();
			}
		}
		
		return bRet;
	}

	public String PrepareFilter(String Filter) throws Exception {
		return PrepareFilter(Filter, null);
	}

    /**
     * Qualifies field names in the filter through QualifyField when the parsed access string joins
     * more than one table. Text between single quotes and the words is, and, or, in, between and
     * not are kept as written. An empty filter, or a collection without m_bUseRaw, comes back
     * unchanged.
     */
    public String PrepareFilter(String Filter, SqlParser Subquery) throws Exception {
		String strField = "";
		StringBuilder strOut = new StringBuilder();
		StringBuilder strTmp = new StringBuilder();
        
		if (!StringUtils.IsEmptyString(Filter) && m_bUseRaw ) { 
			if (Subquery == null) {
				if(m_parsedAccessString == null){
					ParseAccessString();
				}
				Subquery = m_parsedAccessString;
			}
			
			// Single-table queries need no qualified field names
			if (Subquery != null) {
				QueryTable table = Subquery.getTableFrom();
                if (table != null) {
                    if (table.getSecondTable() == null) {
                        return Filter;
                    }
                }
			}
			
			final char cBLANK = 32;
			final char cCOMMA = 44;
			final char cSQUOTE = 39;
			final char cOPEN_PAR = 40;
			final char cCLOSE_PAR = 41;
			
			int i = 0;
			
			boolean bIdToken = false;
			boolean bIsTextToken = false;
			boolean bWriteBuffer = bIsTextToken;
			
			int nCount = Filter.length();
			while (i < nCount) {
				char c = Filter.charAt(i);
				
				switch (c) {
				case cBLANK:
				case cCOMMA:
				case cOPEN_PAR:
				case cCLOSE_PAR:
				case '=':
				case '>':
				case '<': {
					// After a field name, the run of =, ), >, < and blanks that follows is held in
					// strTmp and written after the qualified name. For "NAME = 'x'" this writes
					// the qualified NAME and " ", and the '=' is read again on the next pass.
					if (bIdToken && !bIsTextToken) {
						strTmp = new StringBuilder();
						// ( and , are not closing tokens, so after them strTmp stays empty and the
						// character itself is appended on the next pass.
						while (i < nCount &&  (Filter.charAt(i)) != cBLANK && IsClosingToken((Filter.charAt(i)))) {
							strTmp.append(Filter.charAt(i));
							i += 1;
						}

						while (i < nCount && (Filter.charAt(i)) == cBLANK) {
							strTmp.append(Filter.charAt(i));
							i += 1;
						}
						bWriteBuffer = true;
						bIdToken = false;
                        // Steps back so the character that ended the run is handled by the next
                        // pass after i += 1.
                        i--;
					} else {
						strOut.append(c);
					}
					break;
                }
					
				case cSQUOTE:{
					if (!StringUtils.IsEmptyString(strField)) {
						strOut.append(strField);
						strField = "";
						bIdToken = false;
						bWriteBuffer = false;
					}
					// Each quote toggles text mode, and inside it every character is copied
					// without starting a field name.
					if (!bIsTextToken) {
						bIsTextToken = true;
					} else {
						bIsTextToken = false;
					}
					strOut.append(c);
					break;
                }
					
				case 'a':
				case 'b':
				case 'c':
				case 'd':
				case 'e':
				case 'f':
				case 'g':
				case 'h':
				case 'i':
				case 'j':
				case 'k':
				case 'l':
				case 'm':
				case 'n':
				case 'o':
				case 'p':
				case 'q':
				case 'r':
				case 's':
				case 't':
				case 'u':
				case 'v':
				case 'w':
				case 'x':
				case 'y':
				case 'z':

				case 'A':
				case 'B':
				case 'C':
				case 'D':
				case 'E':
				case 'F':
				case 'G':
				case 'H':
				case 'I':
				case 'J':
				case 'K':
				case 'L':
				case 'M':
				case 'N':
				case 'O':
				case 'P':
				case 'Q':
				case 'R':
				case 'S':
				case 'T':
				case 'U':
				case 'V':
				case 'W':
				case 'X':
				case 'Y':
				case 'Z': {
					if (bIdToken) {
						strField = strField + c;
					} else {
						if (!bIsTextToken) {
							bIdToken = true;
                            // Steps back so this same character is read again as the first
                            // character of the new field name.
                            i--;
						} else {
							strOut.append(c);
						}
					}
					break;
                }
				default: {
					if (bIdToken) {
						strField = strField + c;
					} else {
						if (!bIsTextToken) {
							bIdToken = true;
                            i--;
						} else {
							strOut.append(c);
						}
					}
					break;
                }
				}
				
				if (bWriteBuffer) {
                    // SQL keywords are written as they are; field names get qualified
                    String str = strField.toLowerCase();
                    if (str.equals("is") || str.equals("and") || str.equals("or") || str.equals("in") || str.equals("between") || str.equals("not")) {
                    } else {
                        strField = QualifyField(strField, Subquery);
                    }

					strOut.append(strField);
					strOut.append(strTmp);
                    strField = "";
                    bIdToken = false;
                    bWriteBuffer = false;
                }
				
				i += 1;
			}

			strOut.append(strField);
            Filter = strOut.toString();
		}
        
        return Filter;
    }
	
	/**
	 * Only =, ), >, < and blank belong to the run collected after a field name; ( and , do not.
	 */
	private boolean IsClosingToken(char Token) {
		final char cBLANK = 32;
		final char cRPAR  = 41;
		
		switch (Token) {
		case '=':
		case cRPAR:
		case '>':
		case '<':
		case cBLANK:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Clears the collection's object lists.
	 */
	private boolean ClearCollection()
    {
        // m_bIsClearing keeps a nested call from clearing again while a clear is in progress. The
        // method always returns true, and errors reach the console only in debug mode.
        if (!m_bIsClearing)
        {
            try
            {
            	m_bIsClearing = true;
                
            	m_lstObjectList.clear();
                m_lstOrderedList.removeAllElements();
                m_lstObjectLru.removeAllElements();
               
                m_bIsClearing = false;
               m_bFull =	false;
               
               if(this.m_bIsSpecial){
            	   m_nBrowseLength = -1;
               }

            }
            catch (Exception e)
            {
                if (m_bDebug) {
                    m_owner.WriteConsoleString(e.getMessage());
                    System.out.println(e.getMessage());
                }
            }
        }
        return true;
    }

    
    /**
	 * Loads a collection's current item.
	 * Special collections take it from the ordered list; other collections load it
	 * from the current record of the result set.
	 */
	private boolean LoadCurrentItem() throws Exception
    {

        boolean ok = true;
        XoneDataObject obj = null;
        String FunctionName = "CXoneDataCollection::LoadCurrentItem";
     
        boolean bClear = true;
        
        try
        {
            boolean bReturn = false;
            
			if (m_bIsSpecial) {
				m_pCurrentItem = null;
				// A negative browse length means the list size has not been taken yet.
				// ClearCollection sets it to -1 so the next load measures the list again.
				if (m_nBrowseLength < 0) {
					m_nBrowseLength = m_lstOrderedList.size();
				}
				if ((m_nBrowseLength != 0) &&  (m_nCurrentIndex >= 0)) {
					m_pCurrentItem = GetObject((int)m_nCurrentIndex);
				}
			} else {
                // With deferred loading an existing current item is reused instead of being
                // recreated, unless the result set is missing or at EOF.
                if (m_pCurrentItem != null && m_bDeferredLoad) {
					bClear = false;
				}    
	            if (m_rs == null) {
	                bReturn = true;
	                bClear = bReturn;
	            } else {
	            	// A missing result set or EOF leaves no current item and still returns true.
	            	if (m_rs.EOF()) {
	                	bReturn = true;
	                	bClear = bReturn;
					}
	            }

                if (bClear) {
                    ClearCurrentItem(true, true);
                }		
	
	            if (!bReturn) {
                    if (!bClear) {
						obj = m_pCurrentItem;
					}    
	
	                if (obj == null) {            	
						obj = CreateObject(false);
						if (obj == null) {
							String sb = m_messages.GetMessage("SYS_MSG_COLL_LOADCURRITEMFAIL_01",
									"{0} failed. Cannot create new object from collection '{1}'")
                                    .replace("{0}", FunctionName);
							sb = sb.replace("{1}", m_strName);
                            throw new XoneGenericException(-1818, sb);
						}
					}
	
					// MAP_SYS_ORDER is one less than the browse order, e.g. browse order 3 stores
					// 2.
					obj.SetPropertyValue("MAP_SYS_ORDER", (m_nBrowseOrder - 1));
                    // Deferred objects are only marked as current item; their values are not read
                    // from the record here.
                    if (!m_bDeferredLoad) {
						if (!obj.Load(m_rs)) {
							return false;
                        }
                    } else {
                        (obj).setIsCurrentItem(true);
                    }

					m_pCurrentItem = obj;
                }
            }
        }
        catch (XoneGenericException e)
        {
            // para evitar que el catch generico enmascare el error
            throw e;
        }
        catch (Exception e)
        {
            StringBuilder sb = new StringBuilder(m_messages.GetMessage("SYS_MSG_GENERALFAIL",
                    "{0} failed. ").replace("{0}", FunctionName));
            sb.append(e.getMessage());
            throw new XoneGenericException(-10089, sb.toString());
        }
        return ok;
	}
	

    private void ClearCurrentItem(boolean ClearPrevious, boolean CopyPrevious)
    {
		// Neither flag is read; the call only drops the current item reference.
		m_pCurrentItem = null;
	}
	

    private boolean PrepareSpecialCollection() throws Exception {
        // Without an onprepare node no action runs and the result is false.
        if (GetNode("onprepare") == null) /* No existe in el nodo coll */
            return false;

        return ExecuteCollAction("onprepare");
    }


    /**
	 * Generates a new unique ID.
	 */
	public String GenerateRowId()
	{
		return this.getConnection().GenerateRowId(this.getFixedObjectName());
	}
	
	
	/**
	 * Registers the key of an object of the collection in the collection's HashTable
	 */
	public void RegisterObjectKey(XoneDataObject Item) throws Exception {
		String str;
		
		// Only objects already in the ordered list are registered, and the id string "NULL" is
		// never used as a key. An existing key is replaced.
		if (m_lstOrderedList.contains(Item)) {
			str = Item.GetObjectIdString(true);
			if (!str.equals("NULL")) {
				m_lstObjectList.put(str, Item);
			}
		}
	}
	
	/**
	 * This method verifies that a rowid wont generate conflict inside the database.
	 */
	public boolean IsUniqueRowId(String RowId) throws Exception {
		
		boolean  bRet;
		
		try {

		    bRet = this.getConnection().isUniqueRowID(this.getFixedObjectName(), RowId);
		   
		} catch (Exception e) {
			throw  e;
        }
        return bRet;
    }
	
	/**
	 * Saves all objects in the collection, stopping at the first failure.
	 * The method does not remove the objects from the collection.
	 */
    @Override
	public boolean SaveAll() throws Exception {
        boolean ok = true;
        for (int i = 0; i < m_lstOrderedList.size(); i++) {
            XoneDataObject obj = (m_lstOrderedList.elementAt(i));
            if (!obj.Save()) {
				ok = false;
				break;
			}
        }
        return ok;
    }

	
}
