package xone.runtime.core;
import android.os.Parcelable;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.scriphelpers.ScriptDebuggerUtils;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.mozilla.javascript.BaseFunction;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.scripting.vbscript.VbsScript;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {
	
	protected long m_lObjectId;	
	protected XoneDataCollection m_owner = null;
	

	protected boolean m_bXlatExist;	
	protected boolean m_bIsRestoring = false;	
	/**
	 * Names of fields currently being written by DevelopXlatProperties; used as a re-entrancy
	 * guard.
	 */
	protected Vector<String> m_lstDevelopingFields;

	protected XoneMessageHolder m_messages;
	
	
    private boolean DevelopXlatProperties(String FieldName, boolean ReadOnly) throws Exception {
    	boolean bCircular;
    	boolean bSearchDB,bXlatExist,bSelf = false;
    	String str,StrFld,strXlatFld,strObjectId = null,strTmp;    	
    	XmlNodeList colProp;    	
    	XoneDataCollection coll,Cont,NewColl;
    	XmlNode CurrProp;
        XoneDataObject obj;
        Object vl;
        String FunctionName = "CXoneDataObject::DevelopXlatProperties";
        
        // Fields being written at line 177 are held in m_lstDevelopingFields, so a put that
        // re-enters this method for the same field returns here instead of recursing.
        if (m_lstDevelopingFields.contains(FieldName)) {
        	return true;
        } else {
        	m_owner.getAccessString();
        }

        coll = m_owner;
        
        // Props are looked up on the owner collection and then on each parent collection in turn.
        do {
            //get all translated properties belongs to this collection
            if(!StringUtils.IsEmptyString(FieldName))
            	colProp = coll.GetNodeList("prop", "name", FieldName);
			else 
            	colProp = coll.GetNodeList("prop", "xlat", null, true);
            
            for(int i=0;i<colProp.count();i++) {
                CurrProp = colProp.get(i);
                str = XmlUtils.GetNodeAttr(CurrProp, "xlat");
                if(!StringUtils.IsEmptyString(str)) {
                	
                	StrFld = XmlUtils.GetNodeAttr(CurrProp, "name");                    	
                	vl = GetRawPropertyValue(StrFld);
                	// A field that already holds a raw value is never overwritten by translation.
                	if (vl != null) continue;
                        
                    Cont = Contents(str);
                    if (Cont == null) continue;
                    bXlatExist = Cont.getXlatExist();
                    
                    strXlatFld = FieldPropertyValue(StrFld,"cmpfield");
                    strObjectId = FieldPropertyValue(StrFld,"cmpvalue");
	                if (strXlatFld.equals("self") && strObjectId.equals("self")) bSelf = true;
                    
                    bCircular = false;
                    strTmp = null;    	                
	                // A cmpvalue of "##FLD_<own name>##" makes the key this field's own raw value.
	                // For example, prop "IDCLI" with cmpvalue "##FLD_IDCLI##" is circular.
	                if (strObjectId.startsWith("##FLD_")) {
	                    //mark that node points to itself
	                    strTmp = XmlUtils.GetNodeAttr(CurrProp, "name");
	                    str = String.format("##FLD_%s##",strTmp);
	                    
	                    if(strObjectId.equals(str)) {
	                        bCircular = true;
	                    }
	                }

	                if(!StringUtils.IsEmptyString(strXlatFld) && !StringUtils.IsEmptyString(strObjectId)) {
	                	
	                	// The compare field must have a type in the source collection unless the
	                	// lookup is "self". An empty type skips the prop.
	                	str = Cont.FieldPropertyValue(strXlatFld, "type");
	                	if (!StringUtils.IsEmptyString(str) || bSelf) {                    		
	                		if (!bSelf) {
    	                		if (!bCircular)
    	                			vl = GetValueFromString(strObjectId, str);
    	                		else
    	                			vl = GetRawPropertyValue(strTmp);
	                		}
	                		
	                		// The database is skipped only when the source collection and this
	                		// object both have xlat and this object has no id yet; a saved object
	                		// (m_lObjectId > 0) always searches.
	                		if (bXlatExist) {
	                			//The database is skipped only when both the source
	                			//and this object are translatable
	                			if (!m_bXlatExist)
	            					bSearchDB = true;    	                					
	            				else
	            					bSearchDB = false;
	            			} else
	            				bSearchDB = true;
	            				
	            			if(!bSearchDB && m_lObjectId > 0)
    	            			bSearchDB = true;

	                		if (bSelf) {
	                			strObjectId = null;    	                			
	                			// With "self", an empty source or no database search leaves
	                			// strObjectId null, and line 131 then takes the first item.
	                			if (0!=Cont.getCount() && bSearchDB) {
	                				Cont.StartBrowse();
	                				obj = Cont.getCurrentItem();
	                				strObjectId = obj.GetObjectIdString();
	                				Cont.EndBrowse();
	                			}
	                		} else { 
    	                		// From here strObjectId holds the compare field name, which
    	                		// GetObject matches against vl.
    	                		strObjectId = strXlatFld;
	                		}
	                		
	                		// A circular key with no value finds nothing, so only the "create"
	                		// path below can fill the field.
	                		if (bCircular && (vl==null)) {
	                			NewColl = Cont;
	                			obj = null;
	                		} else {
	                			if (strObjectId==null) {
	                				obj = Cont.get(0);
	                				NewColl = Cont;
	                			} else {
	                				NewColl = Cont;    	                		
	                				obj = Cont.GetObject(strObjectId, vl,true,bSearchDB);
	                			}
	                		}
	                		
	                		
	                		// A missing object is created only when writing is allowed and the
	                		// "create" attribute of FieldName parses as true.
	                		if ((obj==null) && !ReadOnly) {
	                			str = FieldPropertyValue(FieldName,"create");
	                			if (StringUtils.ParseBoolValue(str,false)) {
	                				obj = NewColl.CreateObject(true);
	                				if (obj!=null) {
	                					m_bIsRestoring = true;
	                					//test for self referenced object
	                					if (!strXlatFld.equals("self"))
	                						obj.put(strXlatFld, vl);
	                					m_bIsRestoring = false;
	                					NewColl.AddItem(obj);
	                				}
	                			}
	                		}
	                		if (obj != null) {
	                			// targetfield names the field in the found object whose value is
	                			// copied here. A missing targetfield throws -8888, and a
	                			// targetfield absent from the object throws -8889.
	                			strXlatFld = FieldPropertyValue(StrFld, "targetfield");    	                			
	                			if(StringUtils.IsEmptyString(strXlatFld)) {
	                				str = m_messages.GetMessage("SYS_MSG_OBJ_NOXLATTARGET", "{0} failed. Field '{1}' has no 'targetfield' or it's misspelled.");
	        	                	str = str.replace("{0}", FunctionName);
	        	                	str = str.replace("{1}", StrFld);
	        	                	throw new XoneGenericException(-8888, str);
	                            }

	                			if (!obj.FieldExists(strXlatFld)) {
	                				str = m_messages.GetMessage("SYS_MSG_OBJ_XLATMISSINGFLD", "{0} failed. Field '{1}' is missing in derived object."); 
    	        	                str = str.replace("{0}", FunctionName);
    	        	                str = str.replace("{1}", StrFld);
    	        	                throw new XoneGenericException(-8889, str);
	                			}    	                			
	                			
	                			// Special fields go through get so the engine computes them. Plain
	                			// fields are read raw.
	                			if (!obj.IsSpecialField(strXlatFld)) 
	                				vl = obj.GetRawPropertyValue(strXlatFld);
	                			else
	                				vl = obj.get(strXlatFld);
	                				
	                			// A null source value leaves this field unset.
	                			if (vl != null) {
	                				m_lstDevelopingFields.addElement(StrFld);
	                				put(StrFld, vl);
	                				m_lstDevelopingFields.removeElement(StrFld);
	                			}
	                         }
	                	}                    	
	                }
                }
            }                
            coll = coll.getParentCollection();
		}
		while(coll != null);
        
        return true;
    }
    /**
     * check whether the field is one of the special fields , that have to be calculated by the engine
     * @param FieldName field to be tested
     * @return true if is one of the special fields, or false otherwise
     */
    private boolean IsSpecialField(String FieldName) throws Exception {
           
    	// linkedto counts as special only together with bit.
    	if (!StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "linkedto"))
    			&& !StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "bit"))) return true;
    	
    	
    	return (!StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "formula")) || 
                !StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "method")) ||
                !StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "xlat")));
    }

    public boolean ExecuteDeleteActions(boolean AfterActions) throws Exception {

    	
    	String strIDString = GetObjectIdString(true);
    	XmlNode deleteAct;
    	XmlNodeList coll;
    	XmlNode act;
    	try {
    		// An object without an id runs no delete actions and reports success.
    		if (StringUtils.IsEmptyString(strIDString)) return true;
    		
    		XoneDataCollection CurCollection = m_owner;
    		do {
	    		deleteAct = CurCollection.GetNode("delete");
	    		// A level with no delete node ends the walk with success, so its parents are not
	    		// consulted.
	    		if (deleteAct==null) return true;
	    		
	    		// AfterActions selects the "afteraction" nodes, otherwise "action" nodes.
	    		coll = deleteAct.SelectNodes(AfterActions? "afteraction":"action");
	    		
	    		for(int i=0;i<coll.count();i++) {
	    			act = coll.get(i);
	    			if(EvaluateNodeRules(act)) 
	    				if (!ExecuteNodeAction(null,act,2,null)) return false;
	    		}
	    		
	    		CurCollection = CurCollection.getParentCollection();
    		} while (CurCollection!=null);
    		
    		return true;
    	} catch (XoneGenericException e) {
    		throw e;
    	} catch (Exception e) {
            String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::ExecuteDeleteActions");
            sb = sb.concat(e.getMessage());
            throw new XoneGenericException(-10171, sb);
    	}    	    	
    	
    }
        	

	@Override
	public double GetDblVal(String FieldName) throws Exception {
		Object vl = get(FieldName);
		double d = 0;
		
		// A value that cannot be converted yields 0.
		try {
			d = NumberUtils.SafeToDouble(vl);
		} catch (Exception e) {/*what if it's string*/}
		
		return d;
	}
	
    protected boolean ExecuteNodeAction(XmlNode Action, Object[] Arguments) throws Exception {
    	return ExecuteNodeAction(null, Action, Arguments);
    }
    
    protected boolean ExecuteNodeAction(String FieldName, XmlNode Action, Object[] Arguments) throws Exception {
    	return ExecuteNodeAction(FieldName, Action, 1, Arguments);
    }
    
    /**
     * ActionType is 1 from the overloads and 2 from delete actions; only "mapval" depends on it.
     * An empty name returns false, and unknown names go to ExecuteExternalAction.
     */
    protected boolean ExecuteNodeAction(String FieldName, XmlNode Action, int ActionType, Object[] Parameters) throws Exception {
    	String str = XmlUtils.GetNodeAttr(Action,"name");
        if(StringUtils.IsEmptyString(str)) return false;
        
        if(str.equals("link")) 
        	return DoLink(FieldName, Action);
        else if(str.equals("executesql"))
        	return DoExecuteSql(Action);
        else if(str.equals("executecompsql"))
        	return DoExecuteCompSql(Action);        	
        else if(str.equals("executenode"))
        	return ExecuteNode(XmlUtils.GetNodeAttr(Action,"nodename"));
        else if(str.equals("addval"))
        	return DoAddVal(Action,null);
        else if(str.equals("mapval"))
        	if (ActionType==2)
        		return DoDelMapVal(Action);
        	else
        		return DoMapVal(Action);
        else if(str.equals("setfldval"))
        	return DoSetFldVal(Action);
        else if(str.equals("updateobj"))
        	return DoUpdateObj(Action);
        else if(str.equals("updateacc"))
        	return DoUpdateAcc(Action);
        else if(str.equals("setval"))
        	return DoSetVal(Action);
        else if(str.equals("updatecnt"))
        	return DoUpdateCnt(FieldName,Action);
        else if(str.equals("generatecnt"))
        	return DoGenerateCnt(FieldName,Action);
        else if(str.equals("generatemember")) {
        	return DoGenerateMember(FieldName,Action);
        } else if(str.equals("updatemember"))
        	return DoUpdateMember(FieldName,Action);
        else if(str.equals("updatedepth"))
        	return DoUpdateDepth(FieldName,Action);
        else if(str.equals("generate")) 
        	return DoGenerate(Action);
        else if(str.equals("executemethod")) 
        	return InvokeMethod(Action);
        else if(str.equals("for-each-contents"))
        	return DoForEachContents(FieldName, Action);
        else if(str.equals("add-content"))
        	return DoAddContent(Action);
        else if(str.equals("remove-content"))
        	return DoRemoveContent(Action);
        else if(str.equals("runscript"))
        	return DoRunScript(Action, Parameters);
        else if(str.equals("msgbox"))
        	return DoMessageBox(Action);        
        else
        	return ExecuteExternalAction(FieldName,Action);
    }
    	
    /**
     * Hook for subclasses. This class returns the value unchanged.
     */
    protected Object PreprocessValue(String FieldName,String DestField,Object Value) {
    	//by default we won't do anything
    	return Value;
    }
    /**
     * Validates th value of the field
     * @param FieldName
     * @param Data
     * @return
     * @throws Exception
     */
    protected boolean ValidateFieldValue(String FieldName, XoneValidateData Data) throws Exception {
    	XmlNode validateNode = GetNode("validate");
    	
    	// No validate node, or no entry for the field, means the value is valid.
    	if (validateNode==null) return true;
    	
    	boolean bResult = true;
    	XmlNode field = validateNode.SelectSingleNode("field", "name", FieldName);

    	if (field==null) return true;
    	
    	XmlNodeList rules = field.SelectNodes("rule");
    	XmlNode current;
		XoneDataObject ruleObject;
		XoneRuleResult ruleResult;
		
		for(int i=0;i<rules.count();i++) {		
			current = rules.get(i);
			// A rule whose scope object cannot be found counts as passed.
			ruleObject = FindScopeObject(current,null);
			bResult = true;
			
			if (ruleObject != null) {
				ruleResult = ruleObject.EvaluateRule(FieldName, Data.getValue(), current, null);
				bResult = ruleResult.getRuleResult();
			}
			// The first failing rule decides. allowupdate defaults to false.
			if (!bResult) {
				Data.setAllow(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(current, "allowupdate"), false));
				return bResult;
			}
		}
		return true;		
    }
	/***
	 * do nothing by default
	 * @param FieldName
	 * @param Action
	 * @return
	 */
	private boolean ExecuteExternalAction(String FieldName,XmlNode Action) {
		// Unknown actions succeed without doing anything.
		return true;
	}
	/***
	 * Executes a android modal dialog 
	 * @param ActionNode
	 * @return
	 */
	private boolean DoMessageBox(XmlNode ActionNode) {
		String strMessage = XmlUtils.GetNodeAttr(ActionNode, "message");
		String strCaption = XmlUtils.GetNodeAttr(ActionNode,"caption");
		String str;
		
		if(StringUtils.IsEmptyString(strCaption))
			strCaption = getOwnerApp().getApplicationName();
		
		long nOptions = 0;
		
		str = XmlUtils.GetNodeAttr(ActionNode, "options");
		// Options default to 0 when absent.
		if(!StringUtils.IsEmptyString(str))
			nOptions = NumberUtils.SafeToInt(str);		    	

		return getOwnerApp().DoMessageBox(strMessage, strCaption, nOptions);
	}
	
	protected boolean DoRunScript(XmlNode ActionNode, Object[] Arguments) throws Exception {
		XmlNode xs,include;
		
		ScriptContext ctx = new ScriptContext(this);		
		XmlNodeList includes = ActionNode.SelectNodes("include");

        for (int i=0; i < includes.count(); i++) {
            include  = includes.get(i);
            
            String strFilename = include.getAttrValue("file");
			
            String strCharsetEncoding = include.getAttrValue("encoding");
            VbsScript ls;
            		                
            // Includes without a file are skipped. A failed load aborts before any script runs.
            if (!StringUtils.IsEmptyString(strFilename)) {
        		ls = getOwnerApp().LoadIncludeFile(strFilename, null, "vbscript", strCharsetEncoding);
                if (ls == null) return false;
                                
                ctx.getLocalIncludes().addElement(ls);
            }
        }
            
        // Arguments are bound after the includes are loaded.
        if (Arguments != null)
        	ctx.ExtractArguments(ActionNode, Arguments);

        XmlNodeList scripts = ActionNode.SelectNodes("script");
        int i =0;
        while (i<scripts.count()) {
            xs = scripts.get(i);
            String str = XmlUtils.GetNodeAttr(xs,"name");                    
            // A named script is resolved from the owner's definitions. If no script matches, it is
            // skipped.
            if(!StringUtils.IsEmptyString(str))
            	xs = m_owner.GetNode("script", "name", str);

            if(xs != null) {
                    //have to run it
                    String strLang = XmlUtils.GetNodeAttr(xs,"language");
                    if(StringUtils.IsEmptyString(strLang))
                    	strLang = getOwnerApp().m_strDefaultLanguage;
        
                    String strScript = xs.getText();
                    String strFunctionName = ScriptDebuggerUtils.GenerateFunctionName(ActionNode);
        	       
                    // The first script that fails stops the remaining ones.
                    if (!getOwnerApp().RunScript(strFunctionName,strLang, strScript,ctx)) return false;
            }
            i++;
        }
        return true;
	}
	
	/**
	 * Runs a method outside full XML definition
	 * @param strLang language
	 * @param strFunctionName function to be called
	 * @param strScript script to be executed
	 * @param Arguments list of the arguments
	 * @return
	 * @throws Exception
	 */
	public boolean DoRunScriptFunction(String strLang, String strFunctionName, String strScript, Object[] Arguments) throws Exception {
		ScriptContext ctx = new ScriptContext(this);		

        if (Arguments != null)
        	ctx.ExtractArguments(Arguments);
        
		return getOwnerApp().RunScript(strFunctionName,strLang,strScript,ctx);
	}
	
	/**
	 * Runs a method outside full XML definition
	 * @param strLang language
	 * @param function JS function to be executed
	 * @param Arguments list of the arguments
	 * @return value returned from the method
	 * @throws Exception
	 */

	public boolean DoRunScriptFunction(String strLang, BaseFunction function, Object[] Arguments) throws Exception {		
		ScriptContext ctx = new ScriptContext(this);
		// Unlike the other overload, Arguments must not be null here.
		int nLen = Arguments.length;
		
		List<Object> list = new ArrayList<>();

        for(int i=0; i<nLen; i++) {
        	Object value = Arguments[i];            
            
            // Name-value pairs are passed by value only; their names are dropped.
            if(value instanceof CXoneNameValuePair) {
                CXoneNameValuePair nvp = (CXoneNameValuePair) value;                    
                list.add(nvp.Value);
            } else  
            	list.add(value);
        }

		return getOwnerApp().RunScript(function.getFunctionName(),function, ctx, list.toArray());
	}
	
	private boolean DoRemoveContent(XmlNode ActionNode) throws Exception {
		boolean bResult = true;
		XoneDataCollection coll;
		XoneDataObject obj = null;
		XmlNode item;
		XmlNodeList items;
		int i;
		Object vl;
		String strItems = "";
		String strType,strField,strValue;
		String str;

		if(ActionNode != null) {
		    str = XmlUtils.GetNodeAttr(ActionNode,"contents");
		    if(!StringUtils.IsEmptyString(str)) {
		    	
		    	coll = Contents(str);
		    	if(coll != null) {
		    		items = ActionNode.SelectNodes("key");
		    		for(i=0;i<items.count();i++) {
		    			item = items.get(i);
		    			
		    			strField = XmlUtils.GetNodeAttr(item,"name");
		    			
		    			// Keys whose field has no type in the target collection are left out of
		    			// the filter.
		    			strType = coll.FieldPropertyValue(strField,"type");
		    			if(!StringUtils.IsEmptyString(strType)) {
		    				strValue = XmlUtils.GetNodeAttr(item,"value");
		    				
		    				// Literal apostrophes are parked under a placeholder so that only the
		    				// quotes left after PrepareSqlString are stripped, then restored. For
		    				// example, O'Neil comes back as O'Neil.
		    				strValue = StringUtils.Replace(strValue,"'","[%COMMENT]");

		    				strValue = PrepareSqlString(strValue);

		    				strValue = StringUtils.Replace(strValue,"'","");

		    				strValue = StringUtils.Replace(strValue,"[%COMMENT]","'");

		    				vl = GetValueFromString(strValue,strType);
		    				
		    				strValue = DevelopObjectValue(vl);
		    				
		    				if(!StringUtils.IsEmptyString(strItems))
		    					strItems = strItems + " AND ";
		    					
		    				// Builds a filter such as "CODE = 5 AND NAME = 'x'".
		    				str = strField + " = " + strValue;
		    				strItems = strItems + str;
		    			}
		    		}
		    		// With no usable key or no match, nothing is deleted and the result is true.
		    		if(!StringUtils.IsEmptyString(strItems))
		    			obj = coll.FindObject(strItems);

		    		if(obj != null) {
		    			str = obj.GetObjectIdString();
		    			bResult = coll.DeleteItem(str);
		    		}
		    	}
		    }
		}
		    
		return bResult;
	}
	
	private boolean DoAddContent(XmlNode ActionNode) throws Exception {
		boolean bResult = true;
		XoneDataCollection coll;
		XoneDataObject obj = null;
		XmlNode item;
		XmlNodeList items;
		int i;
		Object vl = null;
		String strItems = "";
		String strType,strField,strValue;
		String str;

		// A missing node, contents attribute or collection is a no-op that succeeds.
		if(ActionNode == null) return true;
		
	    str = XmlUtils.GetNodeAttr(ActionNode,"contents");

	    if(StringUtils.IsEmptyString(str)) return true;
	    
    	coll = Contents(str);
    	if(coll == null) return true;
    	
		items = ActionNode.SelectNodes("key");
		for(i=0;i<items.count();i++) {
			item = items.get(i);
			
			strField = XmlUtils.GetNodeAttr(item,"name");
			
			strType = coll.FieldPropertyValue(strField,"type");
			if(!StringUtils.IsEmptyString(strType)) {
				strValue = XmlUtils.GetNodeAttr(item,"value");
				
				strValue = StringUtils.Replace(strValue,"'","[%COMMENT]");
				
				strValue = PrepareSqlString(strValue);

				strValue = StringUtils.removeChars(strValue,"'");

				strValue = StringUtils.Replace(strValue,"[%COMMENT]","'");

				vl = GetValueFromString(strValue,strType);
				
				strValue = DevelopObjectValue(vl);
				
				if(!StringUtils.IsEmptyString(strItems))
					strItems = strItems + " AND ";
					
				str = strField + " = " + strValue;
				strItems = strItems + str;
			}
		}
		if(!StringUtils.IsEmptyString(strItems))
			obj = coll.FindObject(strItems);

		// No keys or no match creates and adds a new object. A failed creation throws -8000.
		if(obj == null) {
			obj = coll.CreateObject();
			if(obj == null) {
                String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::DoAddContents");
                throw new XoneGenericException(-8000, sb);
			}
			coll.AddItem(obj);
		}
		
		items = ActionNode.SelectNodes("field");
		for(i=0;i<items.count();i++) {
			item = items.get(i);
			
			strField = XmlUtils.GetNodeAttr(item,"name");
			
			strType = coll.FieldPropertyValue(strField,"type");
			if(!StringUtils.IsEmptyString(strType)) {
				strValue = XmlUtils.GetNodeAttr(item,"value");

				// An empty value falls back to the formula attribute.
				if(StringUtils.IsEmptyString(strValue)) {
					str = XmlUtils.GetNodeAttr(item,"formula");
					
					if(!StringUtils.IsEmptyString(str))
						vl = GetFormulaProperty(str);
				}
				
				if(!StringUtils.IsEmptyString(strValue))	{
					// Date values skip the quote cleanup.
					if(!strType.equals("D")) {
						strValue = StringUtils.Replace(strValue,"'","[%COMMENT]");
						strValue = PrepareSqlString(strValue);
						strValue = StringUtils.removeChars(strValue,"'");
						strValue = StringUtils.Replace(strValue,"[%COMMENT]","'");
					}
					vl = GetValueFromString(strValue,strType);
				}
				obj.SetPropertyValue(strField,vl);
			}
		}

		// The object is saved only when save parses as true. Otherwise it stays unsaved in the
		// collection.
		if(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(ActionNode,"save"),false))
			bResult = obj.Save();

		return bResult;
		
	}
	
	private boolean DoForEachContents(String FieldName,XmlNode ActionNode) throws Exception {
		String str;
		boolean bResult = true;
		XmlNode doaction;
		XoneDataObject obj;
		XmlNodeList actions;
		
	    str = XmlUtils.GetNodeAttr(ActionNode,"contents");
	    // A missing contents attribute fails, but an unresolved collection succeeds.
	    if(StringUtils.IsEmptyString(str)) return false;
	    
	    XoneDataCollection Cont = Contents(str);

	    if(Cont == null) return true;
	    
        actions = ActionNode.SelectNodes("doaction");
              
        // Every action runs on each item in order, and the first failure stops the loop.
        for(int i=0;i<Cont.getCount();i++) {
            obj = Cont.get(i);

            for(int j=0;j<actions.count();j++) {
                doaction = actions.get(j);
                bResult = obj.ExecuteNodeAction(FieldName,doaction, null);
                if(!bResult) return false;
            }
        }
        return true;
	}

	private boolean InvokeMethod(XmlNode ActionNode) throws Exception {
		  // methodname is preferred over method. The macro result is ignored, so this always
		  // returns true.
		  String str = XmlUtils.GetNodeAttr(ActionNode,"methodname");
		  if(StringUtils.IsEmptyString(str))
			  str = XmlUtils.GetNodeAttr(ActionNode,"method");

		  if(!StringUtils.IsEmptyString(str))
			  GetPropertyMacro(str);
		  
		  return true;
	}
	
}
