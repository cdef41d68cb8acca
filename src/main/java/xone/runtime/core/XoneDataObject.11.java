package xone.runtime.core;
import android.os.Parcelable;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {
      protected XoneObjectList m_lstVariables;

	protected XoneDataCollection m_owner;
	protected Hashtable<String, XoneDataCollection> m_lstContents;
	protected boolean m_bContentsLoaded;
    protected boolean m_bNewClone;
    protected boolean m_bIsCloning;
    protected boolean m_bIsLoading;
	protected ConcurrentHashMap<String, Object> m_lstNormalProperties;
	protected Vector<LinkData> m_lstLinkItems;
	protected XoneMessageHolder m_messages;

	/**
	 * DoMapVal reads "targetfld" from an item of collection "coll" and stores it in this object's
	 * "field". A mapvalue of "##EMPTY##" looks the item up with a null key. "##FIRST##" takes the
	 * first loaded item, or else the current browse item.
	 */
	protected boolean DoMapVal(XmlNode Action) throws Exception {
		String strTmp = Action.getAttrValue("field");
		String strColl = Action.getAttrValue("coll");
		String strMapField = Action.getAttrValue("mapfld");
		String strValue = Action.getAttrValue("mapvalue");
		String strTargetFld = Action.getAttrValue("targetfld");
        boolean bRetain = StringUtils.ParseBoolValue(Action.getAttrValue("retain"), true);

         Object o = null;
         Object o1 = null;

        XoneDataCollection coll = this.getOwnerApp().GetCollection(strColl);
        if (coll == null) {
            String sb = this.m_messages.GetMessage("SYS_MSG_OBJ_MAPVALFAIL", "{0} failed. Cannot find collection '{1}'");
            sb = sb.replace("{0}", "CXoneDataObject::DoMapVal");
            sb = sb.replace("{1}", strColl);

            throw new XoneGenericException(-1022, sb);
        }
        
        String strType = coll.FieldPropertyValue(strMapField, "type");
        
        // A field with no declared type is treated as numeric.
        if (StringUtils.IsEmptyString(strType))
        	strType = "N";
        
        
        if (! strValue.equals("##EMPTY##")) {
        	if (! strValue.equals("##FIRST##")) {
        		strValue = this.PrepareSqlString(strValue);
        		if (strValue.contains("##"))
        			strValue = this.m_owner.EvaluateAllMacros(strValue);
        		
        		// A value that expands to empty is forced through the numeric branch.
        		if (StringUtils.IsEmptyString(strValue))
        			strType = "N";
        		
        		// Only the first letter of the type selects the branch. A "T" type keeps the
        		// prepared string as the key.
        		if (strType.charAt(0) == 'T') {
        			o = strValue;
        		}
        		
        		if (strType.charAt(0) == 'N') {
                    // ##ENTID## and ##CURRID## become the company or currency id. When that object
                    // is missing they become the literal NULL, which then gives a null key below.
                    if (strValue.indexOf("##ENTID##") != -1) {
                        XoneDataObject obj = this.getOwnerApp().getCompany();
                        String str1 = obj != null ? obj.GetObjectIdString(false) : "NULL";
                        strValue = StringUtils.Replace(strValue, "##ENTID##", str1);
                    }
                    if (strValue.indexOf("##CURRID##") != -1) {
                        XoneDataObject obj = (XoneDataObject)this.getOwnerApp().getCurrency();
                        String str1 = obj != null ? obj.GetObjectIdString(false) : "NULL";
                        strValue = StringUtils.Replace(strValue, "##CURRID##", str1);
                    }
        			if (strValue.equals("NULL"))
        				o = null;
        			else {
        				// The numeric branch parses a one-letter type ("N") as a long and any
        				// longer type (for example "N2") as a double. So "42" gives 42L for "N"
        				// and 42.0 for "N2".
        				if (strType.length() == 1)
        					o = NumberUtils.SafeToLongObj(strValue);
        				else
        					o = NumberUtils.SafeToDouble(strValue);
        			}
        		}
        	}
        }

        XoneDataObject obj = null;
        boolean bFinishBrowse = false;
        boolean bClearColl = false;

    	// Only keyed lookups clear the collection, and only when retain is false (it defaults to
    	// true). "##FIRST##" never clears.
    	if (! strValue.equals("##FIRST##")) {
            obj = coll.get(strMapField, o);
        	if (! bRetain)
        		bClearColl = true;
        	else
        		bClearColl = false;
       	}
        else {
            // The browse is started here only when nothing is loaded and there is no current item.
            // Only in that case is it ended after the read.
            if (coll.getCount() > 0)
                obj = coll.get(0);
        	else {
                obj = coll.getCurrentItem();

        		if (obj == null) {
                    coll.StartBrowse();
                    bFinishBrowse = true;

                    obj = coll.getCurrentItem();
        		}
         	}
        }

        if (obj != null)
        	o1 = obj.get(strTargetFld);     	

        if (bFinishBrowse)
            coll.EndBrowse();

        // The value is stored before the collection is cleared. If no item was found, o1 stays
        // null and the field is overwritten with null.
        this.put(strTmp, o1);
        
        if (bClearColl)
        	coll.Clear();

        return true;
    }

	private boolean DoDelMapVal(XmlNode Action) {
		return true;
	}


    protected boolean DoAddVal(XmlNode Action, XoneDataObject Owner) throws Exception {
    	String strTmp = XmlUtils.GetNodeAttr(Action, "field");
    	String strValue = XmlUtils.GetNodeAttr(Action, "value");

        XoneDataObject exec = this;
        if (Owner != null)
        	exec = Owner;

        String strType = exec.FieldPropertyValue(strTmp, "type");
        Object vl = GetValueFromString(strValue, strType);

        // The parsed value must be non-null because CoerceValue uses its class. The old value is
        // converted to that class before adding.
        Object oldVl = exec.GetPropertyValue(strTmp);
        oldVl = CoerceValue(oldVl, vl);

        // The branch depends on the runtime class of the parsed value, lowercased (a Long gives
        // "long"). Numbers are added to the old value and anything else replaces it. For example,
        // an old value of 5 plus "3" on a long field stores 8.
        strType = vl.getClass().getSimpleName().toLowerCase();

        if (strType.equals("int") || strType.equals("long"))
                exec.put(strTmp, Long.valueOf(NumberUtils.SafeToLong(oldVl) + NumberUtils.SafeToLong(vl)));

        else
            if (strType.equals("double") || strType.equals("single"))
                exec.put(strTmp, NumberUtils.SafeToDouble(oldVl) + NumberUtils.SafeToDouble(vl));
            else
                exec.put(strTmp, vl);

        return true;
    }

    /**
     * Converts Value1 to the runtime class of Value2, so Value2 must not be null.
     */
    private Object CoerceValue(Object Value1, Object Value2) {
    	return ObjUtils.ChangeType(Value1, Value2.getClass());
    }

    /**
     * Runs the "fill" query and joins the id of every row into a comma list, so ids 3 and 7 give
     * "3,7". That list replaces ##COLLID## in "sql". Each parameter's name is then replaced by the
     * first NVAL of its own query, and the result is executed. A fill with no rows executes
     * nothing and returns true.
     */
    private boolean DoExecuteCompSql(XmlNode Action) throws Exception {
    	String strTmp = "";
    	String str = "";
    	String strValue = "";
    	XmlNodeList paramList = null;
    	String FunctionName = "CXoneDataObject::DoExecuteComSql";

        ResultSet rs = null;

        try {
	    	strTmp = XmlUtils.GetNodeAttr(Action, "fill");
	    	strValue = this.PrepareSqlString(strTmp);
	

	        if ((this.m_owner.getIsDebugging() || this.m_owner.getOwnerApp().isDebugMode()))
	        	Utils.DebugLog("XoneDatabase.log", "DoExecuteCompSql: " + strValue);
	        
	        
	        rs = this.m_owner.getConnection().CreateRecordset(strValue);
	        if (rs == null) {
	            String sb = this.m_messages.GetMessage("SYS_MSG_OBJ_EXECCOMPSQLFAIL_01", "{0} failed. Fill SQL sentence has failed.");
	            sb = sb.replace("{0}", FunctionName);
	
	            throw new XoneGenericException(-98878, sb);
	        }
	
	        strTmp = "";
	        while (rs.next()) {
	        	Object vl = rs.getValue(this.getIdFieldName(), this.m_owner.getIdFieldType());
	        	String strRpl;
	        	// String keys are formatted with DevelopObjectValue instead of plain text
	        	// conversion.
	        	if (! m_owner.getStringKey())
	        		strRpl = StringUtils.SafeToString(vl);
	        	else
	        		strRpl = this.DevelopObjectValue(vl);
	        	
	        	if (! StringUtils.IsEmptyString(strTmp))
	        		strTmp += ",";
	        	
	        	strTmp += strRpl;
	        }
	
	        // rs is nulled after each close so the catch block never closes it twice.
	        rs.close();
            rs = null;
	
	        if (! StringUtils.IsEmptyString(strTmp)) {
	        	str = XmlUtils.GetNodeAttr(Action, "sql");
                str = StringUtils.Replace(str, "##COLLID##", strTmp);
	        	strValue = this.PrepareSqlString(str);
	
	        	paramList = Action.SelectNodes("parameter");
	        	// Parameters with an empty value are skipped. A parameter query with no rows
	        	// leaves its name unreplaced in the statement.
	        	for (int i = 0; i < paramList.count(); i++) {
	                 XmlNode paramNode = paramList.get(i);
	                 strTmp = XmlUtils.GetNodeAttr(paramNode, "value");
	                 if (StringUtils.IsEmptyString(strTmp))
	                       continue;
	
                     String strCmd = this.PrepareSqlString(strTmp);
                     
        	        if ((this.m_owner.getIsDebugging() || this.m_owner.getOwnerApp().isDebugMode()))
        	        	Utils.DebugLog("XoneDatabase.log", "DoExecuteCompSql: " + str);
        	        
                     
                     rs = this.m_owner.getConnection().CreateRecordset(strCmd);
                     if (rs == null) {
                    	 String sb = this.m_messages.GetMessage("SYS_MSG_OBJ_EXECCOMPSQLFAIL_02", "{0} failed. Compound SQL sentence failed.");
                    	 sb = sb.replace("{0}", FunctionName);

                    	 throw new XoneGenericException(-98878, sb);
                     }
                     if (rs.next()) {
                    	 Object vl = rs.getValue("NVAL", 1);
                    	 str = XmlUtils.GetNodeAttr(paramNode, "name");
                    	 strTmp = this.DevelopObjectValue(vl);
                    	 
                    	 strValue = StringUtils.Replace(strValue, str, strTmp);
                     }
                     rs.close();
                     rs = null;
	        		}
	
	        	// A null result from the connection is reported as false, not as an exception.
	        	if (this.m_owner.getConnection().ExecuteSqlString(strValue) == null)
	        		return false;
	        }

	        return true;
        
        }
        catch (Exception e) {
        	// Close errors are ignored so that the original exception is the one rethrown.
        	if (rs != null) {
        		try {
					rs.close();
				} catch (SQLException e1) {
					
				}
        	}
        	throw e;
        }

    }

    private boolean DoExecuteSql(XmlNode Action) throws Exception {
        String strCmd = XmlUtils.GetNodeAttr(Action, "sql");
        strCmd = this.PrepareSqlString(strCmd);
        
        if (strCmd.contains("##"))
        	strCmd = this.m_owner.EvaluateAllMacros(strCmd);
		// The id text is stripped of quotes, spaces and '='. It counts as set when non-empty and
		// not "NULL".
		String strTmp = this.GetObjectIdString(true);

		if (strTmp.indexOf("'") != -1)
			strTmp = StringUtils.removeChars(strTmp, "'");

		if (strTmp.indexOf(" ") != -1)
			strTmp = StringUtils.removeChars(strTmp, " ");

		if (strTmp.indexOf("=") != -1) 
			strTmp = StringUtils.removeChars(strTmp, "=");

		boolean bUpdate = (! StringUtils.IsEmptyString(strTmp) && (! strTmp.equals("NULL")));

        // The statement runs unless the stripped id text starts with "insert" and the object has
        // an id.
        if ((! strTmp.toLowerCase().startsWith("insert")) || ! bUpdate) {
           	if (this.m_owner.getConnection().ExecuteSqlString(strCmd) == null)
                return false;
        }

        return true;
    }

    /**
     * DoLink sets the field of every item in the named contents to "value". With force="false",
     * only items whose field is null, an empty string or numeric zero are overwritten. An empty
     * value changes nothing but still returns true.
     */
    private boolean DoLink(String FieldName, XmlNode Action) throws Exception {
        String strTmp = XmlUtils.GetNodeAttr(Action, "coll");

        XoneDataCollection coll = this.Contents(strTmp);
        if (coll != null) {
            int nItems = (int)coll.getCount();
            String strField = XmlUtils.GetNodeAttr(Action, "field");

            String strValue = PrepareSqlString(XmlUtils.GetNodeAttr(Action, "value"));
            if (!StringUtils.IsEmptyString(strValue)) {
            	if (strValue.contains("##"))
            		strValue = this.m_owner.EvaluateAllMacros(strValue);
                String str1 = XmlUtils.GetNodeAttr(Action, "force");
                boolean bUpdate = StringUtils.ParseBoolValue(str1, true);
                String strType = coll.FieldPropertyValue(strField, "type");
                Object fval = GetValueFromString(strValue, strType);

                for (int j = 0; j < nItems; j++) {
                    XoneDataObject obj = coll.get(j);
                    boolean bDoUpdate = bUpdate;
                    if (!bUpdate) {
                        Object vl = obj.get(strField);
                        if (vl == null)
                            bDoUpdate = true;

                        if (vl instanceof String) {
                            if (StringUtils.IsEmptyString((String)vl))
                                bDoUpdate = true;
                        }

                        if (ObjUtils.IsNumeric(vl)) {
                           Object vl1 =  NumberUtils.SafeToLongObj(vl);
                           if ( ((Long)vl1).longValue() == 0)
                               bDoUpdate = true;

                        }
                    }

                    if (bDoUpdate)
                        obj.put(strField, fval);
                }
            }

            return true;
        }
        else {
            // Contents that are not declared on this object are an error (-1789).
            String sb = this.m_messages.GetMessage("SYS_MSG_OBJ_DOLINKFAIL", "{0} failed. Contents '{1}' is not declared inside '{2}'");
            sb = sb.replace("{0}", "CXoneDataObject::ExecuteNodeAction");
            sb = sb.replace("{1}", strTmp);
            sb = sb.replace("{2}", this.m_owner.getName());

            throw new XoneGenericException(-1789, sb);
        }
    }

    private boolean EvaluateNodeRules(XmlNode Node) throws Exception {
        return EvaluateNodeRules(Node, null);
    }

    /**
     * Each "rule" child is evaluated by its scope object, and rules whose scope resolves to null
     * are skipped. The first failing rule returns false. A validation exception returns false
     * unless raise="true". Any other exception propagates. A null node passes.
     */
    private boolean EvaluateNodeRules(XmlNode Node, XoneScopeList ScopeList) throws Exception {
         if (Node == null)
        	 return true;
         
        String strField = XmlUtils.GetNodeAttr(Node, "field");
        
        Object o = null;

        if (! StringUtils.IsEmptyString(strField))
            o = this.GetPropertyValue(strField);

        @SuppressWarnings("static-access")
		XmlNodeList rules = Node.SelectNodes("rule");
        for (int i = 0; i < rules.count(); i++) {
            XmlNode rule = rules.get(i);
            XoneDataObject exec = this.FindScopeObject(rule, ScopeList);
            if (exec == null)
                continue;

            String str = XmlUtils.GetNodeAttr(rule, "target-scope");
            XoneDataObject target;

            if (! StringUtils.IsEmptyString(str)) {
            	target = this.FindScopeObject(str, ScopeList, true);
            }
            else
            	target = null;
            
            try {
                XoneRuleResult result = exec.EvaluateRule(strField, o, rule, target);
                if (!result.getRuleResult())
                        return false;
            }
            catch (Exception e) {
            	if (! (e instanceof XoneValidationException))
            		throw e;
            	
                boolean bRaiseError = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(rule, "raise"), false);

                if (bRaiseError)
                    throw e;
                else
                	return false;
            }
        }

        return true;
    }

    /**
     * Resolution order: an empty name gives this object, then "current-enterprise" and
     * "current-user", then a named scope that has a target. If nothing matches, Fixed gives null
     * and otherwise this object.
     */
    private XoneDataObject FindScopeObject(String ScopeName,
                                                           XoneScopeList ScopeList,
                                                           boolean Fixed) {
        XoneDataObject object = this;
        String str = ScopeName;

        if (! StringUtils.IsEmptyString(ScopeName)) {
            if (ScopeName.equalsIgnoreCase("current-enterprise"))
                object = this.getOwnerApp().getCompany();
            else {
            	if (ScopeName.equalsIgnoreCase("current-user"))
            		object = this.getOwnerApp().getUser();
            	else {
            		if (ScopeList != null) {
    	                EvalScope s;
    	
    	                for (int i = 0; i < ScopeList.count(); i++) {
    	                     s = ScopeList.get(i);
    	                     if (s.getName().equals(str) && (s.getTarget() != null))
    	                         return s.getTarget();
    	                }
    	                
    	                if (Fixed)
    	                	return null;
    	            }
    
    	            if (Fixed)
    	            	object = null;
            	}
            }
        }

        return object;
   }

   protected XoneDataObject FindScopeObject(XmlNode Node, XoneScopeList ScopeList) {
       // fixed-scope defaults to false, so an unknown scope name falls back to this object.
       boolean bFixed = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(Node, "fixed-scope"),
                                                         false);
       String str = XmlUtils.GetNodeAttr(Node, "scope");

       return this.FindScopeObject(str, ScopeList, bFixed);
   }

    public XoneDataObject Clone() throws Exception {
    	return Clone(false);
    }
    
    /**
     * The new object is flagged as cloning and loading until CloneEnd. The id and row id are
     * copied only with CopyId. Contents are copied unless copy-on-clone is "false". Then onclone
     * runs with ##CLONESRC## set to the source. If onclone fails, null is returned, and the
     * variable is cleared on both paths.
     */
    public XoneDataObject Clone(boolean CopyId) throws Exception {
        XoneDataObject obj = this.m_owner.CreateObject(false);

        if (obj != null) {
            obj.CloneStart();

        	if (this.CopyProperties(obj, CopyId)) {
                // The source's contents must be loaded before copying. A failed load throws -8999.
                if (! this.m_bContentsLoaded) {
                    if (! this.LoadContents())
                            throw new XoneGenericException(-8999, "Clone failed. LoadContents() failed.");
                }

                if (this.m_lstContents != null) {
                    XoneDataCollection cnt;
                    XoneDataCollection otherColl;
                    Enumeration<String> e = this.m_lstContents.keys();

                    while (e.hasMoreElements()) {
                        String cntName = e.nextElement();
                        cnt = this.m_lstContents.get(cntName);
                        if (StringUtils.ParseBoolValue(this.GetContentAttr(cntName, "copy-on-clone"), true)) {
                            otherColl = obj.Contents(cntName);
                            if (otherColl != null)
                            	otherColl.CopyContents(CopyId, cnt);

                            otherColl.setFilter(cnt.getFilter());
                            otherColl.setLinkFilter(cnt.getLinkFilter());
                            
                            cnt.CopyMacros(otherColl);	
                         }
                    }
                }
                

                obj.putVariables("##CLONESRC##", (XoneDataObject)this);

                Object[] Args = new Object[] {new CXoneNameValuePair("CloneSrc", (XoneDataObject)this)};
                if (! obj.ExecuteActionGroup("onclone", "action", Args)) {
                    obj.putVariables("##CLONESRC##", null);
                    obj = null;
                }
                else {
                    obj.putVariables("##CLONESRC##", null);
                    // Only a successful clone clears the cloning and loading flags and marks the
                    // object as a new clone.
                    obj.CloneEnd();
                }
            }
             else
                obj = null;
        }

        return obj;
    }


    /**
     * Stops with false at the first failure. Only collections that are not full and are flagged
     * load-all are loaded.
     */
    public boolean LoadAll() throws Exception {
        if (!this.m_bContentsLoaded) {
            if (!this.LoadContents())
                return false;
        }

        XoneDataCollection cnt;

        Enumeration<String> e = this.m_lstContents.keys();
        while (e.hasMoreElements()) {
            String cntName = e.nextElement();
            cnt = this.m_lstContents.get(cntName);

            if ((! cnt.getFull()) && (cnt.getObjectLoadAll())) {
                if (! cnt.LoadAll())
                    return false;
            }
        }

        return true;
    }


    public void ClearContents() {
        if (this.m_lstContents != null) {
            Enumeration<String> e = this.m_lstContents.keys();
            while (e.hasMoreElements()) {
            	XoneDataCollection cnt = this.m_lstContents.get(e.nextElement());
                // Each contents collection is unlocked before it is cleared.
                cnt.Unlock();
                cnt.Clear();
            }
        }
    }

   public void ClearAllVariables() {
       this.m_lstVariables.clear();
   }

   private void CloneEnd() {
       this.m_bIsCloning = false;
       this.m_bIsLoading = false;
       this.m_bNewClone = true;
   }
   

   /**
    * Searches this collection and then each parent for a NodeName node that has at least one
    * ActionName child. Only the nearest such node runs. If none is found, the result is true.
    * Exceptions that are not XoneGenericException are wrapped as -10201.
    */
   private boolean ExecuteActionGroup(String NodeName, String ActionName, Object[] Arguments) throws XoneGenericException {
       try {
           XmlNode node;
           XmlNodeList nodeList;
           XoneDataCollection host = this.m_owner;
           boolean bFnd = false;

           do {
               node = host.GetNode(NodeName);
               if (node != null) {
            	   nodeList = node.SelectNodes(ActionName);
                   if (nodeList.count() > 0)
                   	bFnd = true;
               }

               if ((bFnd) && (node != null))
                   return ExecuteNodeActions(node, Arguments);

               host = host.getParentCollection();
             } while (host != null);

           return true;
       }
       catch (XoneGenericException e) {
           throw e;
       }
       catch (Exception e) {
           throw new XoneGenericException(-10201, "CXoneDataObject::ExecuteActionGroup ha fallado. " + e.getMessage());
       }
   }

   /**
    * Returns "" for undeclared contents, so copy-on-clone then defaults to true.
    */
   private String GetContentAttr(String ContentsName, String AttrName) {
       XmlNode cnt = this.m_owner.GetNode("contents", "name", ContentsName);
       if (cnt != null)
           return XmlUtils.GetNodeAttr(cnt, AttrName);

       return "";
   }

   /**
    * Copies only fields that exist on both objects. Other names are skipped silently. A null
    * source throws -1115, and other failures are wrapped as -11191.
    */
   public boolean CopyProperties(XoneDataObject Source, String[] FieldList) throws XoneGenericException {
       String FunctionName = "CXoneDataObject::CopyProperties";

       try {
           int lUBound;

           if (Source == null) {
               String sb = this.m_messages.GetMessage("SYS_MSG_OBJ_COPYPROPFAIL", "{0} failed. Missing source object.");
               sb = sb.replace("{0}", FunctionName);

               throw new XoneGenericException(-1115, sb);
           }

           lUBound = FieldList.length;
           for (int l = 0; l < lUBound; l++) {
               String str = FieldList[l];
               if (Source.FieldExists(str)) {
                   Object vv2 = Source.get(str);
                   if (this.FieldExists(str))
                       this.put(str, vv2);
               }
           }

           return true;
       }
       catch (XoneGenericException e) {
           throw e;
       }
       catch (Exception e) {
           String sb = this.m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
           sb = sb.replace("{0}", FunctionName);
           sb = sb.concat(e.getMessage());

           throw new XoneGenericException(-11191, sb);
       }
   }

   /**
    * Pairs SourceFields[i] on LinkedObj with TargetFields[i] on this object. Both arrays must have
    * the same length.
    */
   public boolean Link(XoneDataObject LinkedObj,
                               String[] SourceFields,
                               String[] TargetFields) throws Exception {
       String FunctionName = "CXoneDataObject::Link";

       if (LinkedObj == null) {
           String sb = this.m_messages.GetMessage("SYS_MSG_OBJ_LINKFAIL_01", "{0} failed. Linked object cannot be null.");
           sb = sb.replace("{0}", FunctionName);

           throw new XoneGenericException(-2115, sb);
       }

       LinkData linkData = new LinkData(this);
       String strKey;
       String strVal;

       int lSrcCount = SourceFields.length;
       int lDstCount = TargetFields.length;

       if (lSrcCount != lDstCount) {
           String sb = this.m_messages.GetMessage("SYS_MSG_OBJ_LINKFAIL_02", "{0} failed. Source and destination field lists must have the same element count.");
           sb = sb.replace("{0}", FunctionName);

           throw new XoneGenericException(-2120, sb);
       }

       for (int i = 0; i < lSrcCount; i++) {
           strKey = SourceFields[i];
           strVal = TargetFields[i];
           linkData.getFields().put(strKey, strVal);
       }

       return LinkedObj.AddLinkNotification(linkData);
   }

   /**
    * The link is kept on the linked object only when the copy found a null source value.
    */
   private boolean AddLinkNotification(LinkData Data) throws Exception {
       if (Data == null)
           return false;

       if (! CopyLinkFields(Data))
           m_lstLinkItems.addElement(Data);

       return true;
   }

   /**
    * Every pair is copied, nulls included. The result is false if any source value was null.
    */
   private boolean CopyLinkFields(LinkData Data) throws Exception {
       boolean bFail = false;
       String strKey;
       String strFieldName;
       Object vl;

       Enumeration<String> e = Data.getFields().keys();
       while (e.hasMoreElements()) {
            strKey = e.nextElement();
            vl = GetRawPropertyValue(strKey);
            if (vl == null)
                bFail = true;

            strFieldName = (String) Data.getFields().get(strKey);
            Data.getMain().SetPropertyValue(strFieldName, vl);
        }

        return ! bFail;
   }
   
   /**
    * The id and row id are skipped unless CopyId is set. Values go through put on the destination.
    */
   private boolean CopyProperties(XoneDataObject DestObj, boolean CopyId) throws Exception {
        Enumeration<String> e = m_lstNormalProperties.keys();
        String strKey;

        while (e.hasMoreElements()) {
            strKey = e.nextElement();
            if ((! strKey.equals(this.getIdFieldName())) && (! strKey.equals(this.m_owner.getRowIdFieldName()))) {
            	DestObj.put(strKey, m_lstNormalProperties.get(strKey));
            }
            else {
            	if (CopyId)
                	DestObj.put(strKey, m_lstNormalProperties.get(strKey));
            }
        }

      return true;

  }

  private void CloneStart() {
      this.m_bIsCloning = true;
      this.m_bIsLoading = true;
  }


  /* (non-Javadoc)
   * @see xone.interfaces.IRuntimeObject#ExecuteNode(com.pelvera.xml.XmlNode, java.lang.Object[])
   */
  @Override
  public boolean ExecuteNode(XmlNode node, Object[] Arguments)
  		throws Exception {
      // A null node returns false without running anything.
      return (node == null) ? false : ExecuteNodeActions(node, Arguments);
  }

}
