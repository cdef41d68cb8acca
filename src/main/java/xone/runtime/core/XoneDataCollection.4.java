package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.xml.XmlNode;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Script-visible collection of data objects. Each object is kept twice: by id string in
 * m_lstObjectList and by position in m_lstOrderedList. Scripts reach it through the Wrap methods,
 * which check argument count and type and report errors through m_messages.
 */
@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject,IFieldProperties, IXoneCollection, Parcelable {
	private String m_strName;
    /**
     * Keyed by object id string. Objects without an id are not stored here.
     */
    private Hashtable<String, XoneDataObject> m_lstObjectList;
    /**
     * Keeps insertion and display order, and may hold objects that are missing from the keyed map.
     */
    private Vector<XoneDataObject> m_lstOrderedList;
	private XoneObjectList m_lstMacros;
	private XoneObjectList m_lstVariables;
    private XoneDataObject m_pCurrentItem;
    private XoneDataObject m_pOwnerObject;
    
    private XoneApplication m_owner;
    private String m_strPk;
    private int m_nPkType;
    private boolean m_bStringPk;
    private boolean m_bFull;
    private boolean m_bUseRaw;
    
    private boolean m_bLocked;
    private boolean m_bCheckOwner;
    private boolean m_bIsSpecial;
    private boolean m_bisIndexed;
	private boolean m_bVolatile;
    private XmlNode m_xmlNode;
    /**
     * Null until setOwnerApp runs; every error path in the wrappers reads it.
     */
    private XoneMessageHolder m_messages;
    
    
	private Object WrapNormalProperty(String PropName, int FunctionType,Object[] FunctionParams) throws Exception{
		Object result = null;
		// FunctionType 1 is a property write and 2 is a read; any other value throws. Only
		// linkfilter, filter and sort can be written.
		switch (FunctionType) {
		case 1: // set
	        CheckNullParameters(PropName, FunctionParams);
	        CheckIncorrectParamCount(PropName, FunctionParams, 1);
	        
			if (PropName.equals("linkfilter")){
				// A null script value is passed on as null, not as the text "null".
				setLinkFilter((FunctionParams[0]==null)?null:FunctionParams[0].toString());
			}else if (PropName.equals("filter")){
				setFilter((FunctionParams[0]==null)?null:FunctionParams[0].toString());
			}else if(PropName.equals("sort")){
				setSort((FunctionParams[0]==null)?null:FunctionParams[0].toString());
			} else if(
            		PropName.equals("accessstring")||
            		PropName.equals("developedfilter")||
            		PropName.equals("developedlinkfilter")||
            		PropName.equals("developedaccessstring")||
            		PropName.equals("ownerobject")||
            		PropName.equals("count")||
            		PropName.equals("browselength")||
            		PropName.equals("full")||
            		PropName.equals("groupcount")||
            		PropName.equals("idfieldname")||
            		PropName.equals("idoutcurrency")||
            		PropName.equals("isbrowsing")||
            		PropName.equals("macrocount")||
            		PropName.equals("multiplekey")||
            		PropName.equals("name")||
            		PropName.equals("ownerapp")||
            		PropName.equals("propertycount")||
            		PropName.equals("stringkey")||
            		PropName.equals("updateidfieldname")) {
            		        
					// Writing a listed read-only name throws -91107. A name that is neither
					// writable nor listed, such as islocked, falls through and the write does
					// nothing and returns null.
					String sb = m_messages.GetMessage("SYS_MSG_VBS_READONLYPROP","VBS Runtime Error. Property '{0}' is read-only.").replace("{0}", PropName);
                    throw new XoneGenericException(-91107, sb);
			}
			break;

		case 2: // get
            if (PropName.equals("linkfilter")) {
            	result = getLinkFilter();
			} else if(PropName.equals("filter")){
				result = getFilter();
			} else if(PropName.equals("sort")){
				result = getSort();
			} else if (PropName.equals("developedfilter")) {
				result = getDevelopedFilter();
			} else if (PropName.equals("developedlinkfilter")) {
				result = getDevelopedLinkFilter();
			} else if (PropName.equals("accessstring")) {
				result = getAccessString();
			} else if (PropName.equals("developedaccessstring")) {
				result = getDevelopedAccessString();
			} else if (PropName.equals("ownerobject")) {
				result = getOwnerObject();
			} else if (PropName.equals("count")) {
				result = getCount();
			} else if (PropName.equals("browselength")) {
				result = getBrowseLength();
		    } else if (PropName.equals("full")) {
				result = getFull();
			} else if (PropName.equals("groupcount")) {
				result = getGroupCount();
			} else if (PropName.equals("idfieldname")) {
				result = getIdFieldName();
			} else if (PropName.equals("idoutcurrency")) {
				// This read always returns 0.
				result = 0;
			} else if (PropName.equals("isbrowsing")) {
				result = getIsBrowsing();
			} else if (PropName.equals("islocked")) {
				result = getIsLocked();
			} else if (PropName.equals("macrocount")) {
				result = getMacroCount();
			} else if (PropName.equals("multiplekey")) {
				result = getMultipleKey();
			} else if (PropName.equals("name")) {
				result = getName();
			} else if (PropName.equals("ownerapp")) {
				result = getOwnerApp();
			} else if (PropName.equals("propertycount")) {
				result = getPropertyCount();
			} else if (PropName.equals("stringkey")) {
				result = getStringKey();
			} else if (PropName.equals("updateidfieldname")) {
				result = getUpdateIdFieldName();
            } else {
                String sb = m_messages.GetMessage("SYS_MSG_VBS_ILLEGALFUNCALL", "VBS Runtime Error. Illegal call to '{0}'").replace("{0}", PropName);
                throw new XoneGenericException(-91107, sb);
            }
			
			break;

		default:
            String sb = m_messages.GetMessage("SYS_MSG_VBS_ILLEGALFUNCALL", "VBS Runtime Error. Illegal call to '{0}'").replace("{0}", PropName);
            throw new XoneGenericException(-91107, sb);

		}
		return result;
	}
	
	//StartBrowse
	private Object WrapStartBrowse(Object[] FunctionParams) throws Exception{
        boolean bCount = false;
        // With no parameter list, or an empty one, StartBrowse runs with bCount false. More than
        // one argument throws -91109.
        if (FunctionParams != null) {
            if (FunctionParams.length > 1) {
                String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}",
                        "StartBrowse");
                throw new XoneGenericException(-91109, sb);
            }
            if (FunctionParams.length > 0) {
                bCount = NumberUtils.SafeToBool(FunctionParams[0]);
            }
        }
        return StartBrowse(bCount);
	}
	
	//SetCnnString
    private Object WrapSetCnnString(Object[] FunctionParams) throws Exception {
           final String FunctionName = "SetCnnString";
           CheckNullParameters(FunctionName, FunctionParams);
           CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
           final String sNewConnectionString = StringUtils.SafeToString(FunctionParams[0]);
           final String sConnectionName = getConnection().getName();
           final Integer result;
           // Returns -1 and leaves the connection unchanged when the new string is empty or the
           // connection has no name. Returns 0 only after the string has been applied.
           if (TextUtils.isEmpty(sNewConnectionString) || TextUtils.isEmpty(sConnectionName)) {
               result = -1;
               
           } else if (sConnectionName.compareToIgnoreCase(XoneConnectionData.MAIN_CONNECTION) == 0) {
               result = -1;
               
           } else {
               getConnection().setConnString(sNewConnectionString);
               result = 0;
               
           }
           return result;
    }
	
	//RemoveItem
	private Object WrapRemoveItem(Object[] FunctionParams) throws Exception{
	       final String FunctionName = "RemoveItem";
	           
	       CheckNullParameters(FunctionName, FunctionParams);
	       CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
	       // A String argument removes by key; any other value is converted to an index.
	       return (FunctionParams[0] instanceof String) ? RemoveItem(FunctionParams[0].toString()) : RemoveItem(NumberUtils.SafeToInt(FunctionParams[0]));

	}

	
	private void CheckIncorrectParamCount(final String FunctionName,final Object[] FunctionParams,final int ExpectedCount) throws Exception {

        // The count must match exactly. FunctionParams must already be non-null, so callers run
        // CheckNullParameters first.
        if (FunctionParams.length != ExpectedCount) {
        	String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'")
        			.replace("{0}", FunctionName);

            throw new XoneGenericException(-91119, sb);
        }
	}

	private void CheckNullParameters(final String FunctionName, final Object[] FunctionParams) throws XoneGenericException {
        if (FunctionParams == null) {
    		String sb = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'")
    				.replace("{0}", FunctionName);
            throw new XoneGenericException(-91113, sb);
        }
	}
	
    private Object WrapPropVisibility(Object[] FunctionParams) throws Exception {
        Object result = null;
        final String FunctionName = "PropVisibility";
        CheckNullParameters(FunctionName, FunctionParams);
        CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        // The property name must already be a String; numbers are not converted. PropType and
        // PropertyGroup use the same code, -19131, while PropertyTitle uses -19130.
        if (!(FunctionParams[0] instanceof String)) {
        	String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
        			.replace("{0}", FunctionName).replace("{1}", "1");

            throw new XoneGenericException(-19131, sb);
        }
        result = PropVisibility(FunctionParams[0].toString());
        return result;
    }
	
    private Object WrapPropType(Object[] FunctionParams) throws Exception {
        Object result = null;
        final String FunctionName = "PropType";
        CheckNullParameters(FunctionName, FunctionParams);
        CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        if (!(FunctionParams[0] instanceof String)) {
        	String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
        			.replace("{0}", FunctionName).replace("{1}", "1");

            throw new XoneGenericException(-19131, sb);
        }
        result = PropType(FunctionParams[0].toString());
        return result;
    }

    
    private Object WrapPropertyGroup(Object[] FunctionParams) throws Exception {
        Object result = null;
        final String FunctionName = "PropertyGroup";
        CheckNullParameters(FunctionName, FunctionParams);
        CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        if (!(FunctionParams[0] instanceof String)) {
        	String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
        			.replace("{0}", FunctionName).replace("{1}", "1");

            throw new XoneGenericException(-19131, sb);
        }
        result = PropetyGroup(FunctionParams[0].toString());
        return result;
    }
    
    private Object WrapPropertyTitle(Object[] FunctionParams) throws Exception{
        Object result = null;

        final String FunctionName = "PropertyTitle";
        CheckNullParameters(FunctionName, FunctionParams);
        CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        if (!(FunctionParams[0] instanceof String)) {
        	String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
        			.replace("{0}", FunctionName).replace("{1}", "1");

            throw new XoneGenericException(-19130, sb);
        }

        result = PropertyTitle(FunctionParams[0].toString());
        return result;
    }
    
    private Object WrapPropertyName(Object[] FunctionParams) throws Exception {
        Object result = null;

        final String FunctionName = "PropertyName";
        CheckNullParameters(FunctionName, FunctionParams);
        CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        // No type check here; any value is converted to an index.
        result = PropertyName(NumberUtils.SafeToInt(FunctionParams[0]));
        return result;
    }
	
	private Object WrapMacro(String FunctionName,int FunctionType,Object[] FunctionParams) throws Exception{
		Object result = null;
		/*Macro(int, any)
		Macro(any)
		Macro(int)
		Macro(any, any)
		Variables(any)
		Variables(int, any)
		Variables(int)
		Variables(any, any)*/

		
		int nVal = 0;
		
		// The name is lowercased so Macro and Variables match in any case. A name that is neither
		// does nothing and returns null.
		String strName=FunctionName.toLowerCase();
		
		CheckNullParameters(FunctionName, FunctionParams);
		
		// A read takes one argument and a write takes two. A String first argument selects the
		// entry by name; anything else is converted to an index. Any other FunctionType returns
		// null without checking the count.
		switch(FunctionType){
			case 2: // get
				CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
				if (FunctionParams[0] instanceof String){
					if (strName.equals("macro"))
						result = getMacro(FunctionParams[0].toString());
					else if (strName.equals("variables"))
						result = getVariables(FunctionParams[0].toString());
				}else{
					nVal = NumberUtils.SafeToInt(FunctionParams[0]);
					if (strName.equals("macro"))
						result = getMacro(nVal);
					else if (strName.equals("variables"))
						result = getVariables(nVal);
				}
				break;
				
			case 1: // set
				CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
				if (FunctionParams[0] instanceof String){
					if (strName.equals("macro"))
						setMacro(FunctionParams[0].toString(), FunctionParams[1].toString());
					else if (strName.equals("variables"))
						setVariables(FunctionParams[0].toString(), FunctionParams[1]);
				}else{
					nVal = NumberUtils.SafeToInt(FunctionParams[0]);
					if (strName.equals("macro"))
						setMacro(nVal, FunctionParams[1].toString());
					else if (strName.equals("variables"))
						setVariables(nVal, FunctionParams[1]);
				}
				break;
		}
		return result;
	}


    public Object getVariables(final int Index) {
        return m_lstVariables.get(Index);
    }


    public void setVariables(final int Index,final Object Value) {
        m_lstVariables.put(Index, Value);
    }

    @Override
    @ScriptAllowed
    public String getMacro(final int Index) {
        // Macros are stored as Object, so every entry read by index is cast to String.
        return (String)m_lstMacros.get(Index);
    }

    @Override
    @ScriptAllowed
    public void setMacro(final int Index,final String Value) {
    	m_lstMacros.put(Index, Value);
    }
    

	private Object WrapFindObject(Object[] FunctionParams) throws Exception {
		//Any FindObject(filter)
		final String FunctionName = "FindObject";
        CheckNullParameters(FunctionName, FunctionParams);
        CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        // The filter must be a String, otherwise -91121 is thrown.
        if (!(FunctionParams[0] instanceof String)) {
            String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
            		.replace("{0}", FunctionName).replace("{1}", "1");

            throw new XoneGenericException(-91121, sb);
        }
        return FindObject(FunctionParams[0].toString());
	}

	
	private Object WrapGetItem(Object[] FunctionParams) throws Exception {
		//Any Item([IdObjectVal])
		//Any Item(FieldName,ObjectId)
		
		CheckNullParameters("Item", FunctionParams);
		
		// A single String is a key, a single runtime object is looked up as an object, and any
		// other single value is converted to an index. Two arguments are a field name and a value
		// to match. Zero or three or more throw -91111.
		switch(FunctionParams.length){
			case 1:
				if (FunctionParams[0] instanceof String)//Any Item(Key)
					return get(FunctionParams[0].toString());
				else if(FunctionParams[0] instanceof IRuntimeObject)//Any Item(Obj. xoneDataObject)
					return GetObject((IRuntimeObject)FunctionParams[0]);
				else//Any Item(Indice)
					return get(NumberUtils.SafeToInt(FunctionParams[0]));
			case 2://Any Item(FieldName,ObjectId)
				String strFieldName = FunctionParams[0].toString();
				return get(strFieldName, FunctionParams[1]);
			
			default: 
	            String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
	            		.replace("{0}", "Item");
	            throw new XoneGenericException(-91111, sb);
		}
	}
	


	private Object WrapGroup(Object[] FunctionParams) throws Exception {
		final String FunctionName = "Group";
        CheckNullParameters(FunctionName, FunctionParams);
        CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        return Group(NumberUtils.SafeToInt(FunctionParams[0]));
	}


	private Object WrapDeleteItem(Object[] FunctionParams) throws Exception {

        CheckNullParameters("DeleteItem", FunctionParams);
        CheckIncorrectParamCount("DeleteItem", FunctionParams, 1);
        if (FunctionParams[0] instanceof String) {
        	return DeleteItem(FunctionParams[0].toString());
        }
        // Only String keys and Integer, Long, Float or Double indexes are accepted. Other number
        // types such as Short or BigDecimal are rejected with -91120.
        if(FunctionParams[0] instanceof Integer || FunctionParams[0] instanceof Long || FunctionParams[0] instanceof Float || FunctionParams[0] instanceof Double){
        	return DeleteItem(NumberUtils.SafeToInt(FunctionParams[0]));
        }else{
	        String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
	        		.replace("{0}", "DeleteItem").replace("{1}", "1");
	        throw new XoneGenericException(-91120, sb);
        }
	}


	private Object WrapCreateObject(Object[] FunctionParams) throws Exception {
		//Any CreateObject()
		//Any CreateObject(bool)
		XoneDataObject result;
        // A null list and an empty list both create an object with no flag.
        if (FunctionParams == null) {
            result = CreateObject();
        }else if (FunctionParams.length == 0) {
            result = CreateObject();
        }else if (FunctionParams.length == 1) {
            result = CreateObject(NumberUtils.SafeToBool(FunctionParams[0]));
        } else {
            String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'")
            		.replace("{0}", "CreateObject");
            throw new XoneGenericException(-91108, sb);

        }

        return result;
	}
	
	private Object WrapCollPropertyValue(Object[] FunctionParams) throws Exception
	{
        final String FunctionName = "CollPropertyValue";
	        
        CheckNullParameters(FunctionName, FunctionParams);
        CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        
        if (!(FunctionParams[0] instanceof String)) {
            String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                    .replace("{0}", FunctionName).replace("{1}", "1");
            throw new XoneGenericException(-91118, sb);
        }
        
        return CollPropertyValue(FunctionParams[0].toString());
	}
	
    private Object WrapAddItem(Object[] FunctionParams) throws Exception {
        Boolean result = false;
        int nIndex = -1;
        final String FunctionName = "AddItem";

        CheckNullParameters("AddItem", FunctionParams);
        // One argument must be the object itself. With two, the object may come first or second,
        // and the other argument is the index.
        switch (FunctionParams.length) {

            
            case 1://Boolean AddItem(XoneDataObject) 
                if (!(FunctionParams[0] instanceof XoneDataObject)) {
                	String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                			.replace("{0}", FunctionName).replace("{1}", "1");
                	throw new XoneGenericException(-91114, sb);                	
                }
                result = AddItem((XoneDataObject) FunctionParams[0]);
                break;
            case 2://Boolean AddItem(int,XoneDataObject)
            		//Boolean AddItem(any,XoneDataObject)
                if (!(FunctionParams[0] instanceof XoneDataObject) && !(FunctionParams[1] instanceof XoneDataObject)) {
                	String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02","VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
                			.replace("{0}", FunctionName).replace("{1}", "1");
                	throw new XoneGenericException(-91114, sb);                	
                }
                
                if(FunctionParams[0] instanceof XoneDataObject){
                	
                	nIndex = NumberUtils.SafeToInt(FunctionParams[1]);
                    result = AddItem((XoneDataObject) FunctionParams[0], nIndex);
                }else{
                	nIndex = -1;
                	// A null index argument keeps -1.
                	if (FunctionParams[0]!=null)nIndex = NumberUtils.SafeToInt(FunctionParams[0]);
                    
                    result = AddItem((XoneDataObject) FunctionParams[1], nIndex);
                }
                break;
            default: 
            {
            	String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'")
            			.replace("{0}", FunctionName);
                throw new XoneGenericException(-91115, sb);
            }
        }

        return result;
    }
    

	@Override
	public String getDefaultMethod(){
        // Scripts that use the collection without naming a member are sent to Item, which
        // WrapGetItem handles.
        return "Item";
    }
    
    boolean getReplicate() {
        // The collection property replicate is parsed as a boolean. When it is missing or cannot
        // be parsed, the result is false.
        return StringUtils.ParseBoolValue(CollPropertyValue("replicate"), false);
    }
    
    @Override
    public String getName() {
        return m_strName;
    }
    
    @Override
    public XmlNode getData() {
        return m_xmlNode;
    }


    @Override
    public XoneApplication getOwnerApp() {
    	return m_owner;
    }
    
    public void setOwnerApp(final XoneApplication owner) {
        m_owner = owner;
        // The owner must be non-null here, because every script wrapper reads error texts from
        // m_messages, which is only assigned at this point. The loop then points each ordered
        // object back at this collection and re-adds it to the keyed map. Objects with an empty or
        // null id stay in the ordered list but get no key, which also keeps null keys out of the
        // Hashtable. If two objects share an id, the later one in order replaces the earlier one
        // in the map. Entries already in the map are not cleared first.
        m_messages = m_owner.getMessageHolder();
        for (final XoneDataObject obj : m_lstOrderedList) {
            obj.setOwnerCollection(this);
            
            try {
                final String key = obj.GetObjectIdString();
                if(!TextUtils.isEmpty(key)) {
                    m_lstObjectList.put(key, obj);
                }
            } catch (Exception e) {
                // If reading an id fails, only that object is left unkeyed; the rest of the loop
                // still runs.
                e.printStackTrace();
            }
        }
    }

   
    public boolean getSpecial() {
        return m_bIsSpecial;
    }
    
    public void setSpecial(boolean value) {
        m_bIsSpecial = value;
    }
    
    public boolean getCheckOwner() {
        return m_bCheckOwner;
    }


    @Override
    public boolean getFull() {
        return m_bFull;
    }
    
    public void setFull(boolean isFull) {
        m_bFull = isFull;
    }
    
    public boolean getUseRawSql() {
        return m_bUseRaw;
    }
    
    public void setUseRawSql(boolean value) {
        m_bUseRaw = value;
    }
    
    public boolean getStringKey() {
        return m_bStringPk;
    }
    
    @Override
    @ScriptAllowed
    public XoneDataObject getOwnerObject() {
        return m_pOwnerObject;
    }
    
    public void setOwnerObject(final XoneDataObject value) {
        m_pOwnerObject = value;
    }
    
    @Override
    @ScriptAllowed
    public XoneDataObject getCurrentItem() {
        return m_pCurrentItem;
    }

    public boolean getIsLocked() {
        return m_bLocked;
    }

    public String getIdFieldName() {
        return m_strPk;
    }
    
    public int getIdFieldType() {
        return m_nPkType;
    }
    
    public void setIdFieldName(String value) {
        m_strPk = value;
    }

    public  boolean getVolatile() {
        return m_bVolatile;
    }

    @Override
    public IRuntimeScope getScope() {
        // This works only once an owner app with a current context is set.
        return getOwnerApp().getCurrentContext().getCurrentScope();
    }
    
    public boolean isIndexed(){
    	return m_bisIndexed;
    }

}
