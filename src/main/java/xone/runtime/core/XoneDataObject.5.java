package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneEvalData;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
	protected boolean m_bDirty;
	
	protected XoneDataCollection m_owner;
	
	protected ConcurrentHashMap<String, Object> m_lstNormalProperties;
	
	protected XoneMessageHolder m_messages;
	
	protected boolean m_bIsLoading;
	
	protected boolean m_bIsCurrentItem;
	
	protected Object m_formulaLocker;
	
	protected Hashtable<String, XoneEvalData> m_formulas;
	
    private Object WrapObjectItem(Object[] FunctionParams) throws Exception
	{
		CheckNullParameters("ObjectItem", FunctionParams);
		
		Object objRetVal = null;
		
		switch (FunctionParams.length)
		{
			case 1:
				if (!(FunctionParams[0] instanceof String))
				{
				  String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "ObjectItem").replace("{1}", "1");
				  throw new XoneGenericException(-92112, sb);
				}
				objRetVal = ObjectItem(FunctionParams[0].toString());
				break;
			case 2:
				if (!(FunctionParams[0] instanceof String))
				{
					String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "ObjectItem").replace("{1}", "1");
					throw new XoneGenericException(-92113, sb);
				}
				if (!(FunctionParams[1] instanceof String))
				{
					String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "ObjectItem").replace("{1}", "2");
					throw new XoneGenericException(-92114, sb);
				}
				objRetVal = ObjectItem(FunctionParams[0].toString(), FunctionParams[1].toString());
				break;
			default:
			{
				String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "ObjectItem");
				throw new XoneGenericException(-92115, sb);
			}
		}
		return objRetVal;
	}

	private Object WrapItem(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception 
	{
		CheckNullParameters(FunctionName, FunctionParams);
		
		if (FunctionParams.length < 1 || FunctionParams.length > 2)
		{
			String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", FunctionName);
			throw new XoneGenericException(-92104, sb);
		}
		
		if (!(FunctionParams[0] instanceof String))
		{
			String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", FunctionName).replace("{1}", "1");
			throw new XoneGenericException(-92116, sb);
		}
		String strPropName = FunctionParams[0].toString();
		
		String strFunction = FunctionName.toLowerCase();
		
		switch (FunctionType)
		{
			case 1:
				if (FunctionParams.length != 2)
				{
					String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", FunctionName);
					throw new XoneGenericException(-92105, sb);
				}
				if (strFunction.equals("item"))
				{
					put(strPropName, FunctionParams[1]);
				}
				else if (strFunction.equals("olditem"))
				{
					this.setOldItem(strPropName, FunctionParams[1]);
				}
				break;
			case 2:
				if (strFunction.equals("item"))
					return get(strPropName);
				else if (strFunction.equals("olditem"))
					return getOldItem(strPropName);
				break;
		}
		return null;
	}
	
	private Object WrapInvokeMethod(Object[] FunctionParams) throws Exception
	{
		CheckNullParameters("InvokeMethod", FunctionParams);
		CheckIncorrectParamCount("InvokeMethod", FunctionParams, 2);
		
		if (!(FunctionParams[0] instanceof String)) 
		{
	        String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "InvokeMethod").replace("{1}", "1");
	        throw new XoneGenericException(-92111, sb);
		}
		String strParam = FunctionParams[0].toString();
		
		return InvokeMethod(strParam);
	}
	
	private Object WrapExecuteNode(Object[] FunctionParams) throws Exception
	{
		CheckNullParameters("ExecuteNode", FunctionParams);
		
		if (!(FunctionParams[0] instanceof String)) 
		{
	        String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.").replace("{0}", "ExecuteNode").replace("{1}", "1");
	        throw new XoneGenericException(-92108, sb);
		}
		Boolean b;
		
		if (FunctionParams.length > 1)
		{
			Object[] args = new Object[FunctionParams.length - 1];
			for (int i = 0; i < args.length; i++)
			{
				args[i] = FunctionParams[i + 1];
			}
			XmlNode node = this.GetNode(FunctionParams[0].toString());
			if (node == null)
			{
				throw new XoneGenericException(-92108, "ExecuteNode failed. Node '" + FunctionParams[0].toString() + "' not found");
			}
			b = this.ExecuteNode(node, args);
		}
		else
		{
			b = ExecuteNode(FunctionParams[0].toString());
		}
		return b;
	}

	private Object WrapNormalProperty(String PropName, int FunctionType, Object[] FunctionParams) throws XoneGenericException
	{
		switch (FunctionType)
		{
		case 1:
			CheckNullParameters(PropName, FunctionParams);
			CheckIncorrectParamCount(PropName, FunctionParams, 1);
			if (PropName.equals("ownercollection"))
			{
				if (! (FunctionParams[1] instanceof XoneDataCollection))
				{
					throw new XoneGenericException(-92116,
							m_messages.GetMessage("SYS_MSG_VBS_TYPEMISMATCH",
									"VBS Runtime Error. Type Mismatch."));
				}
				setOwnerCollection((XoneDataCollection)FunctionParams[1]);
			}
			if (PropName.equals("contentscount")
					|| PropName.equals("dirty")
					|| PropName.equals("ownerapp"))
			{
				String sb = m_messages.GetMessage("SYS_MSG_VBS_READONLYPROP", "VBS Runtime Error. Property '{0}' is read-only.").replace("{0}", PropName);
				throw new XoneGenericException(-92107, sb);
			}
			break;
		case 2:
			if (PropName.equals("contentscount"))
				return getContentsCount();
			if (PropName.equals("dirty"))
				return getDirty();
			if (PropName.equals("ownerapp")){
				return getOwnerApp();
			}
			if (PropName.equals("ownercollection"))
				return getOwnerCollection();
			break;
		default:
			break;
		}
		return null;
	}

	private Object WrapContents(Object[] FunctionParams) throws XoneGenericException
	{
		if (FunctionParams == null)
		{
			throw new XoneGenericException(-93100,
					"Error de ejecuci\u00ef\u00bf\u00bdn. Faltan par\u00ef\u00bf\u00bdmetros para 'Contents'");
		}
		if (FunctionParams.length != 1)
		{
			throw new XoneGenericException(-93100,
					"Error de ejecuci\u00ef\u00bf\u00bdn. N\u00ef\u00bf\u00bdmero de par\u00ef\u00bf\u00bdmetros incorrecto para 'Contents'");
		}
		return (FunctionParams[0] instanceof String) ? Contents(FunctionParams[0].toString())
				: Contents(NumberUtils.SafeToInt(FunctionParams[0]));
	}
	
	private Object WrapClone(Object[] FunctionParams) throws Exception
	{
		boolean bCopyId = false;
		
		if (FunctionParams != null)
		{
			if (FunctionParams.length > 1)
			{
				String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "Clone");
				throw new XoneGenericException(-92102, sb);
			}
			if (FunctionParams.length == 1)
			{
				bCopyId = NumberUtils.SafeToBool(FunctionParams[0]);
			}
		}
		return Clone(bCopyId);
	}
	
	@Override
	public String getDefaultMethod() {
		return "Item";
	}

	@Override
	public String getName() {
		String str = "DataObject.0";
		try {
			StringBuilder bld = new StringBuilder(getOwnerCollection().getName());
			bld.append('.');
			String sID = GetObjectIdString();
			if (TextUtils.isEmpty(sID)) {
				bld.append(getOwnerCollection().ObjectIndex(this));
			} else {
				bld.append(sID);
			}
			str = bld.toString();
			
		} catch (Exception ex) {}
		return str;
	}

	@Override
	public IRuntimeScope getScope() {
		return getOwnerApp().getCurrentContext().getCurrentScope();
	}

	public Object GetRawPropertyValue(String FieldName) {
		if (m_bIsCurrentItem) {
			return m_owner.GetCurrentItemValue(FieldName);
		}
		return (!m_lstNormalProperties.containsKey(FieldName)) ? null :
			m_lstNormalProperties.get(FieldName);
	}


    @Override
    public Object GetPropertyValue(String FieldName) throws Exception {
        String strField = MapField(FieldName);
        return get(strField);
    }

    private String MapField(String FieldName) {
        return m_owner.MapField(FieldName);
    }

    @Override
    public long GetLong(String FieldName) throws Exception {
        Object o = get(FieldName);
        return (o == null) ? 0 : NumberUtils.SafeToLong(o);
    }

    @Override
    public boolean FieldExists(String FieldName) throws Exception {
        return m_owner.FieldExists(FieldName);
    }

    @ScriptAllowed
    @Override
    public XoneDataCollection getOwnerCollection() {
        return m_owner;
    }
    
    public void setOwnerCollection(XoneDataCollection value) {
        m_owner = value;
        m_messages = getOwnerApp().getMessageHolder();
        m_formulaLocker = new Object();
        if (m_owner.HasFormulas()) {
        	synchronized(m_formulaLocker){
        		m_formulas = new Hashtable<String, XoneEvalData>();
        		synchronized(m_formulas){
        			Hashtable<String, IFormulaParser> ofm = m_owner.getFormulas();
        			Enumeration<String> enm = ofm.keys();
        			while(enm.hasMoreElements()){
        				String key = enm.nextElement();
        				IFormulaParser ifp = ofm.get(key);
        				FormulaParser formula = (FormulaParser)ifp;
        				XoneEvalData ed = new XoneEvalData(formula, this);
        				m_formulas.put(formula.getSourceText().trim(), ed);
        			}
        		}
        	}
        }
    }

    @ScriptAllowed
    @Override
    public boolean getDirty() {
        return m_bDirty;
    }

    public boolean getIsLoading() {
        return m_bIsLoading;
    }
    
    public void setIsLoading(boolean value) {
        m_bIsLoading = value;
    }
    
    public String getFixedObjectName() {
        return m_owner.getFixedObjectName();
    }
    
    public String getFixedUpdateObjectName() {
        return m_owner.getFixedUpdateObjectName();
    }     
    
    public String getUpdateIdFieldName() {
        return m_owner.getUpdateIdFieldName();
    }

    @Override
    public String PrepareSqlString(String Sentence) throws Exception
    {
    	return PrepareSqlString(Sentence, Boolean.valueOf(false));
    }
    
    // Expands the ## macros of the sentence (fields, id, client ids, multikey, owner fields, ISNULL)
    public String PrepareSqlString(String Sentence, Boolean bRemoveQuotes)
    throws Exception
    {
        String strOut;
        if (StringUtils.IsEmptyString(Sentence))
            strOut = Sentence;
        else
        if (Sentence.indexOf("##") == -1)
            strOut = Sentence;
        else
        {
            String str = Sentence;
            
			if (str.indexOf("##FLD_") != -1)
			{
				str = ReplaceFieldValueMacros(str, "##FLD_",
						bRemoveQuotes.booleanValue());
				if (str.indexOf("##") == -1)
				{
					return str;
				}
			}
        
            str = m_owner.PrepareSqlString(str, false, false);
            if (str.indexOf("##") == -1)
                strOut = str;
            else
            {
                String strTmp = str.trim();
                if (StringUtils.IsEmptyString(strTmp))
                    strOut = str;
                else
                {
                    String strOut1 = str;
                    strOut1 = StringUtils.Replace(strOut1, "\"", "##QUOTES##");
                    strOut1 = StringUtils.Replace(strOut1, "##ID##", GetObjectIdString(true));
                    strOut = strOut1;
                    if (strOut1.indexOf("##") != -1)
                    {
                        if (strOut1.indexOf("##CLIENTIDCOLL##") != -1)
                        {
                            String str1 = GetClientIdColl();
                            if (StringUtils.IsEmptyString(str1))
                                strOut1 = StringUtils.Replace(strOut1, "=##CLIENTIDCOLL##", " IS NOT NULL ");
                            else
                            {
                                if (str1.indexOf(",") == -1)
                                    strTmp = "=" + str1;
                                else
                                    strTmp = " IN (" + str1 + ")";
                                strOut1 = StringUtils.Replace(strOut1, "=##CLIENTIDCOLL##", strTmp);
                            }
                            if (strOut1.indexOf("##") == -1)
                            {
                                return strOut1;
                            }
                        }
                        if (strOut1.indexOf("##MULTIKEY##") != -1)
                        {
                            strOut = StringUtils.Replace(strOut1, "##MULTIKEY##", GetMultipleKeyString(true));
                            strOut1 = strOut;
                        }
                        if (strOut1.indexOf("##") != -1)
                        {
                            if (strOut1.indexOf("##OWN_") != -1)
                            {
                                XoneDataObject owner = m_owner.getOwnerObject();
                                if (owner != null)
                                {
                                    strOut1 = owner.ReplaceFieldValueMacros(strOut1, "##OWN_");
                                    if (strOut1.indexOf("##") == -1)
                                    {
                                        return strOut1;
                                    }
                                }
                            }
                            strOut1 = StringUtils.Replace(strOut1.replace('"', '\''), "##QUOTES##", "\"");
                            strOut = strOut1;
                            if (strOut1.indexOf("##") != -1)
                            {
                                do
                                {
                                    int x = strOut1.indexOf("##ISNULL(");
                                    if (-1 == x)
                                    {
                                        return strOut1;
                                    }
                                    int k = strOut1.indexOf(")##", x + 8);
                                    if (-1 == k) {
                                        break;
                                    }
                                    String STR_TO_SEARCH = "##ISNULL(";
                                    String STR_TO_CLOSE = ")##";
                                    str = strOut1.substring(x + STR_TO_SEARCH.length(), k);
                                    Object vl = get(str);
                                    String strClassName = vl.getClass().getName();
                                    if (strClassName.equalsIgnoreCase("string"))
                                    {
                                        strTmp = vl.toString();
                                        if (StringUtils.IsEmptyString(strTmp)) {
                                            strTmp = "(" + str + "='' OR {0} IS NULL)";
                                        } else {
                                            strTmp = str + "=" + strTmp;
                                        }
                                    }
                                    else
                                    {
                                        if ((strClassName.equalsIgnoreCase("integer")) || (strClassName.equalsIgnoreCase("long")))
                                        {
                                            double d = NumberUtils.SafeToDouble(vl);
                                            if (Math.abs(d) < 1.0E-6D) {

                                                String s = "(" + str + "=0 OR {0} IS NULL)";
                                                return strOut1;
                                            }
                                            vl = get(str);
                                            String s = str + "=" + DevelopObjectValue(vl);
                                            return strOut1;
                                        }
                                        strTmp = str + "=" + DevelopObjectValue(vl);
                                    }
                                    str = strOut1.substring(0, x) + 
                                    strTmp + 
                                    strOut1.substring(k, strOut1.length() - STR_TO_CLOSE.length());
                                    strOut = str;
                                    strOut1 = str;
                                } while (true);
                            }
                        }
                    }
                }
            }
        }
        return strOut;
    }
    
   
    public boolean GenerateField(String FieldName, String Mask)
    throws Exception
    {
        ResultSet rs = null;
        XmlNode node;
        XmlNode contNode;
        String strType;
        String strVal;
        String str; 
        
        XmlNode parent = m_owner.GetNode("generate");
        if (parent == null)
            put(FieldName, Mask);
        else
        {
            contNode = parent.SelectSingleNode("field", "name", FieldName);
            if (contNode == null)
            {
                put(FieldName, Mask);
            }
            else
            {
                strVal = XmlUtils.GetNodeAttr(contNode, "mask");
                if (StringUtils.IsEmptyString(strVal))
                    strVal = "[%VALUE]";
                XmlNodeList nodeList = contNode.SelectNodes("rule");
                for (int i = 0; i < nodeList.count(); i++) {
                	node = nodeList.get(i);
                    strType = XmlUtils.GetNodeAttr(node, "type");
                    if (strType.equals("field"))
                    {
                        str = XmlUtils.GetNodeAttr(node, "places");
                        int nPlaces = NumberUtils.SafeToInt(str);
                        String idFieldName = getIdFieldName();
                        String strName = XmlUtils.GetNodeAttr(node, "src");
                        Object o;
                        String strFldType;
                        if (idFieldName.equals(strName))
                        {
                            str = GetObjectIdString();
                            o = str;
                            strFldType = "T";
                        }
                        else
                        {
                            strFldType = FieldPropertyValue(strName, "type");
                            if (StringUtils.IsEmptyString(strFldType))
                                strFldType = "T";
                            if (!FieldExists(strName))
                            {
                            	String sb = m_messages.GetMessage("SYS_MSG_COLL_UNDEFINEDFIELD", "XoneDataObject::GenerateField has failed. Field '{0}' undefined in collection '{1}'.");
                            	
                            	sb = sb.replace("{0}", strName);
                                sb = sb.replace("{1}", m_owner.getName());
                                
                                throw new XoneGenericException(-1890, sb);
                            }
                            o = get(strName);
                        }
                        if (strFldType.startsWith("T"))
                        {
                            if ((o instanceof String))
                            {
                                o = o.toString();
                            }
                            strType = o.toString();
                            String strPad = XmlUtils.GetNodeAttr(node, "numeric");
                            if (StringUtils.ParseBoolValue(strPad, false))
                            {
                                strPad = "";
                                for (int j = 0; j < strType.length(); j++)
                                {
                                    if (StringUtils.IsDigit(strType.charAt(j)))
                                        strPad = strPad + strType.charAt(j);
                                    if (strPad.length() >= nPlaces)
                                        break;
                                }
                                strType = strPad;
                            }
                            if (nPlaces > 0)
                                str = strType;
                            else
                                str = strType;
                            strPad = XmlUtils.GetNodeAttr(node, "padchar");
                            if (!StringUtils.IsEmptyString(strPad))
                                str = StringUtils.Replace(str, " ", strPad);
                        }
                        else
                        if (nPlaces > 0)
                        {
                            String strFormat = Double.valueOf(NumberUtils.SafeToDouble(o)).toString();
                            if (strFormat.length() > nPlaces)
                                str = strFormat.substring(0, nPlaces);
                            else
                                for (str = strFormat; str.length() < nPlaces; str = str + "0");
                        }
                        else
                        {
                            Long vl = NumberUtils.SafeToLong(o);
                            str = vl.toString();
                        }
                        if (nPlaces > 0)
                        {
                            strType = XmlUtils.GetNodeAttr(node, "orientation");
                            if (StringUtils.IsEmptyString(strType))
                                strType = "right";
                            if (strType.equals("right"))
                                str = str.substring(str.length() - nPlaces, str.length());
                            else
                                str = str.substring(0, nPlaces);
                        }
                        strName = "[" + XmlUtils.GetNodeAttr(node, "name") + "]";
                        strVal = StringUtils.Replace(strVal, strName, str);
                    }
                    else
                    if (strType.equals("sql"))
                    {
                        str = XmlUtils.GetNodeAttr(node, "sql");
                        String strName = XmlUtils.GetNodeAttr(node, "name");
                        str = PrepareSqlString(str);
                        try
                        {
                        	if (m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode() ){
                            	Utils.DebugLog("XoneDatabase.log", "GenerateField (" + FieldName + "): " + str);
                            }
                        	
                            rs = m_owner.getConnection().CreateRecordset(str);
                            if (rs == null)
                                throw new XoneGenericException(-1999,
                                		m_messages.GetMessage("SYS_MSG_OBJ_GENERATEFLDFAIL", 
                                		"CXoneDataObject::GenerateField failed. Cannot execute rule SQL."));
                            if (rs.next())
                            {
                                    Object vl = rs.getValue(strName, m_owner.getTypeFromXml(m_owner.PropType(strName)));
                                    str = DevelopObjectValue(vl);
                            }
                            else
                                str = XmlUtils.GetNodeAttr(node, "oneof");
                            rs.close();
                        }
                        catch (Exception e) {
                            if (rs != null)
                                try {
                                    rs.close();
                                } catch (SQLException e1) {
                                }
                            String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
                            sb = sb.replace("{0}", "CXoneDataObject::GenerateField");
                            sb = sb.concat(e.getMessage());
                            throw new XoneGenericException(-10001, sb);
                        }
                        rs = null;
                        strType = "[" + strName + "]";
                        strVal = StringUtils.Replace(strVal, strType, str);
                    }
                }
                strVal = ProcessGeneratedString(strVal, Mask);
                strType = FieldPropertyValue(FieldName, "type");
                Object vl = GetValueFromString(strVal, strType);
                SetPropertyValue(FieldName, vl);
            }
        }
        return true;
    }
}
