package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneEvalData;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
    protected long m_lObjectId;
    protected String m_strObjectId;
    protected boolean m_bIsCreating;
    protected XoneDataCollection m_owner;
    
    protected boolean m_bPropagateDirty;
    
    protected boolean m_bNewObject;
    protected boolean m_bFollowRules;
    protected boolean m_bDependent;
    protected boolean m_bUseTimestamp;
    
    protected XoneMessageHolder m_messages;
    
    protected boolean m_bForceCurrChanges;
    protected boolean m_bXlatExist;
    
    protected Object m_formulaLocker;
    protected Hashtable<String, XoneEvalData> m_formulas;
    
    private void UndoSave(boolean NewObj, boolean Transacted) throws Exception
    {
        if (NewObj)
        {
            boolean bFollowRules = m_bFollowRules;
            m_bFollowRules = false;
            try
            {
                if(Transacted)
                    m_owner.getConnection().rollBack();
                else
                    DeleteObject();
            }catch(Exception ex)
            {    	
                
            };
            m_bFollowRules = bFollowRules;
            PutItem(getIdFieldName(), null);
            m_lObjectId = 0;
            m_strObjectId = null;
            PutItem(m_owner.getRowIdFieldName(), null);
            SetDirty(true);
            m_bNewObject = true;
        } else
        {
            if (Transacted)
            	m_owner.getConnection().rollBack();
        }
    }

    protected boolean OnSave() throws XoneGenericException
    {
    	return ExecuteActionGroup("insert", "action", null);
    }

    private boolean CheckUniqueFields() throws Exception
    {
        boolean bFail = false;
        String FunctionName = "CXoneDataObject::CheckUniqueFields";
        XoneDataCollection coll = m_owner;
        do
        {
	        XmlNodeList props = coll.GetNodeList("prop", "unique-filter]", null, true);
	        for(int i = 0; i < props.count(); i++)
	        {
	            XmlNode prop = props.get(i);
	            String strFilter = XmlUtils.GetNodeAttr(prop, "unique-filter");
	            if (!StringUtils.IsEmptyString(strFilter))
	            {
	                strFilter = PrepareSqlString(strFilter);
	                strFilter = m_owner.PrepareFilter(strFilter);
	                String str = m_owner.getLinkFilter();
	                if (!StringUtils.IsEmptyString(str))
	                    strFilter = "(" + strFilter +  ") AND (" + m_owner.PrepareFilter(str) + ")";
	                String strCmd;
	                if (!StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(prop, "fast-check"), false))
	                {
	                    if (!m_owner.getUseRawSql())
	                    {
	                        strCmd = "SELECT " + getIdFieldName() + " FROM (" + m_owner.getAccessString() + ") rrss WHERE (" + strFilter + ")";
	                    } else
	                    {
	                        strCmd = m_owner.EmbedFilters(strFilter);
	                    }
	                } else
	                {
	                    strCmd = "SELECT " + getIdFieldName() + " FROM " + getFixedObjectName() + " WHERE (" + strFilter + ")";
	                }
	                if(m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode())
	                	Utils.DebugLog("XoneDatabase.log", "CheckUniqueFields: " + strCmd);
	                ResultSet rs = m_owner.getConnection().CreateRecordset(strCmd);
	                if(rs == null)
	                {
	                    String sb = m_messages.GetMessage("SYS_MSG_OBJ_CHKUNIQFLDFAIL_01", "{0} failed. Cannot open data source to check data.");
	                    
	                    sb = sb.replace("{0}", FunctionName);
	                    throw new XoneGenericException(-7500, sb); 
	                }
	                if (rs.next())
	                    bFail = true;
	                rs.close();
	                if (bFail) 
	                {
	                    strCmd = prop.getAttrValue("name");
	                    str = prop.getAttrValue("error-key");
	                    if (StringUtils.IsEmptyString(str))
	                        str = prop.getAttrValue("error-msg");
	                    else
	                        str = m_messages.GetMessage(str, "");
	                    if(StringUtils.IsEmptyString(str))
	                    {
	                        String sb = m_messages.GetMessage("SYS_MSG_OBJ_CHKUNIQFLDFAIL_02", "{0} failed. Field '{1}' is not unique in collection '{2}'");
	                        
	                        sb = sb.replace("{0}", FunctionName);
	                        sb = sb.replace("{1}", strCmd);
	                        str = sb.replace("{2}", m_owner.getName());
	                    }
	                    throw new XoneGenericException(-7000, str);
	                }
	            }
	        }
	        coll = coll.getParentCollection();
        }while(coll != null);
        return true;
    }

    private String MapField(String FieldName, boolean DatabaseField)
    {
        return m_owner.MapField(FieldName, DatabaseField);
    }

    private boolean BeforeSave() throws Exception
    {
        boolean bInherit = true;
        XoneDataCollection host = m_owner;
        do
        {
	        XmlNode insertNode = host.GetNode("insert");
	        if (insertNode != null)
	        {
	            XmlNodeList nodeList = insertNode.SelectNodes("beforeaction");
	            for (int i = 0; i < nodeList.count(); i++)
	            {
	                XmlNode contNode = nodeList.get(i);
	                if (EvaluateNodeRules(contNode) && !ExecuteNodeAction(contNode, null))
	                    return false;
	            }
	            bInherit = StringUtils.ParseBoolValue(host.CollPropertyValue("inherits"), true);
	            XmlNodeList nodeList1 = insertNode.SelectNodes("rule");
	            for (int i = 0; i < nodeList1.count(); i++)
	            {
	                XmlNode contNode = nodeList1.get(i);
	                if (!EvaluateRule(contNode))
	                    return false;
	            }
	
	        }
	        if(!bInherit)
	        	host = null;
	        else
	        	host = host.getParentCollection();
        }while(host != null);
        return true;
    }

    public Object GetValueFromString(String StringValue, String Type) throws XoneGenericException
    {
        return GetValueFromString(StringValue, Type, null);
    }

    public Object GetValueFromString(String StringValue, String Type, String UseDatemask) throws XoneGenericException
    {
        Calendar dt = Calendar.getInstance();
        try
        {
        	Object o = null;
            String strVal = StringValue;
            if (StringUtils.IsEmptyString(strVal))
                o = strVal;
            else
            if ((strVal.equals("##NULL##")) || (strVal.equals("##EMPTY##")))
                o = null;
            else
            {
            	
                if (StringUtils.IsEmptyString(Type))
                    Type = "T";
                else
                if (Type.equals("type"))
                    Type = "T";
                if (strVal.startsWith("'") && strVal.endsWith("'") && strVal.length() >= 2)
                    strVal = strVal.substring(1, strVal.length() - 1);
                if ((strVal.equals("##NOW##")) || (strVal.equals("##NOW_NOTIME##")) || (strVal.equals("##NOW_TIME##")))
                {
                    if (Type.charAt(0) == 'D')
                    {
                        if ((strVal.equals("##NOW##")) || (strVal.equals("##NOW_NOTIME##")))
                        	ObjUtils.ZeroCalendarTime(dt);
                        o = dt;
                    } else
                    if (Type.equals("TD"))
                    {
                        String str1 = String.format("%04d%02d%02d", 
                        		dt.get(Calendar.YEAR),dt.get(Calendar.MONTH)+1, dt.get(Calendar.DAY_OF_MONTH));
                        o = str1;
                    }
                }
                if (strVal.equals("##DAY##")) 
                {
                    int n = dt.get(Calendar.DAY_OF_MONTH);
                    o = (long)n;
                }
                if (strVal.equals("##MONTH##")) 
                {
                    int n = dt.get(Calendar.MONTH);
                    o = (long)n;
                }
                if (strVal.equals("##YEAR##")) 
                {
                    int n = dt.get(Calendar.YEAR);
                    o = (long)n;
                }
                if (o == null)
                {
                    if (strVal.indexOf("##") != -1)
                        strVal = PrepareSqlString(strVal);
                    if(strVal.contains("##"))
                    	strVal = m_owner.EvaluateAllMacros(strVal);
                    
                    if (Type.startsWith("T"))
                    {
                        if (strVal.equals("''"))
                            strVal = "";
                        else
                        if ((strVal.startsWith("'")) && (strVal.endsWith("'")) && strVal.length() > 1)
                            strVal = strVal.substring(1, strVal.length() - 1);
                        o = strVal;
                    }
                    if (Type.charAt(0) == 'N')
                    {
                        if (strVal.equals("NULL"))
                            o = null;
                        else
                        if(Type.equals("NC"))
                        {
                        	if(strVal.equals("on") || strVal.equals("1") || strVal.equals("yes") || strVal.equals("true"))
                        	   o = (long)1;
                        	else
                        	   o = (long)0;	
                        }
                        else 
                        if(Type.length() == 1)
                        {
                        	   try{
                        	      o = NumberUtils.SafeToLongObj(strVal);
                        	   }catch(Exception ex)
                        	   {
                        		   o = (long)0;	
                        	   }
                        }
                        else
                        {
                        	   try{	
                        	       o = NumberUtils.SafeToDouble(strVal);
                        	   }catch(Exception ex)
                        	   {
                        		   o = 0.0;
                        	   }	
                        }   	
                    }
                    if (Type.startsWith("D"))
                    {
                        String str = strVal.trim();
                        if (StringUtils.IsEmptyString(str))
                        {
                        } else
                        if (strVal.equals("NULL"))
                            o = null;
                        else
                        {
                            String strDatemask = UseDatemask;
                            if (StringUtils.IsEmptyString(strDatemask))
                                strDatemask = m_owner.getConnection().getDatemask();
                            if(strDatemask.startsWith("#"))
                            	strDatemask = strDatemask.substring(2, strDatemask.length() - 2);
                            int nFormat;
                            if (strDatemask.equals("mdy"))
                                nFormat = 0;
                            else
                            if (strDatemask.equals("dmy"))
                                nFormat = 1;
                            else
                                nFormat = 2;
                            
                            String[] strComponents = StringUtils.Split(strVal, '/');
                            String strYear, strMonth, strDay;
                            
                            switch (nFormat)
                            {
                                case 0: // 'mm/dd/yyyy'
                                    strMonth = strComponents[0];
                                    strDay = strComponents[1];
                                    strYear = strComponents[2];
                                    break;
    
                                case 1: // 'dd/mm/yyyy'
                                    strDay = strComponents[0];
                                    strMonth = strComponents[1];
                                    strYear = strComponents[2];
                                    break;
    
                                default: // 'yyyy/mm/dd'
                                    strYear = strComponents[0];
                                    strMonth = strComponents[1];
                                    strDay = strComponents[2];
                                    break;
                            }
                            String strSysDateMask = getOwnerApp().getSysDatemask();
                            if(strSysDateMask.equals("mdy"))
                            	nFormat = 0;
                            else
                            if(strSysDateMask.equals("dmy"))
                            	nFormat = 1;
                            else
                            	nFormat = 2;
                            
                            switch (nFormat)
                            {
                                case 0: // 'mm/dd/yyyy'
                                    str = strMonth + "/" + strDay + "/" + strYear;
                                    if(strComponents.length > 3)
                                        str = str + " " + strComponents[3];
                                    break;
                                case 1: // 'dd/mm/yyyy'
                                	str = strDay + "/" + strMonth + "/" + strYear;
                                	break;
                                case 2: // 'yyyy/mm/dd'
                                default:
                                    str = strYear + "/" + strMonth + "/" + strDay;
                                    if(strComponents.length > 3)
                                        str = str + " " + strComponents[3];
                            }
                            o = StringUtils.ParseDateString(getOwnerApp().currentContext(), str);
                        }
                    }
                }
            }
            return o;
        } catch(XoneGenericException e) {
            throw e;
        }catch (Exception e) {
            throw new XoneGenericException(-7000, e.getMessage());
		}
    }

    private String ProcessGeneratedString(String Value, String Mask)
    {
        String str = StringUtils.Replace(Value, "[%VALUE]", Mask == null ? "" : Mask);
        if (str.indexOf("[%EAN-13-DC]") != -1)
        {
            String strVal = GenerateEAN13CheckCode(str.substring(0, 12));
            str = StringUtils.Replace(str, "[%EAN-13-DC]", strVal);
        }
        Calendar dt = Calendar.getInstance();
        if (str.indexOf("[%TEXT-DATE]") != -1)
        {
            String strVal = String.format("%02d%02d%04d", 
            		dt.get(Calendar.DAY_OF_MONTH), dt.get(Calendar.MONTH)+1, dt.get(Calendar.YEAR));
            str = StringUtils.Replace(str, "[%TEXT-DATE]", strVal);
        }
        if (str.indexOf("[%DAY]") != -1)
        {
            String strVal = String.format("%02d", dt.get(Calendar.DAY_OF_MONTH));
            str = StringUtils.Replace(str, "[%DAY]", strVal);
        }
        if (str.indexOf("[%MONTH]") != -1)
        {
            String strVal = String.format("%02d", dt.get(Calendar.MONTH)+1);
            str = StringUtils.Replace(str, "[%MONTH]", strVal);
        }
        if (str.indexOf("[%YEAR]") != -1)
        {
            String strVal = String.format("%04d", dt.get(Calendar.YEAR));
            str = StringUtils.Replace(str, "[%YEAR]", strVal);
        }
        if (str.indexOf("[%RANDOM]") != -1)
        {
        	Random r = new Random();
        	int n1 = r.nextInt();
        	int n2 = r.nextInt();	
            String strVal = String.format("%05d%05d", n1, n2);
            str = StringUtils.Replace(str, "[%RANDOM]", strVal);
        }
        return str;
    }

    private String GenerateEAN13CheckCode(String Code)
    {
        int b = 0;
        if (Code.length() == 12)
        {
            int c = 0;
            for(int a = 0; a < 12; a++)
            {
                // Even positions weigh 1, odd positions weigh 3
                c += (a % 2 == 0 ? NumberUtils.SafeToInt(Code.substring(a, (a + 1))) : 3 * NumberUtils.SafeToInt(Code.substring(a, (a + 1))));
            }
            b = 10 - c % 10;
            if (b == 10)
                b = 0;
        }
        return String.format("%01d", b);
    }

    public String DevelopObjectValue(Object Value, boolean ForceNulls)
    {
        return m_owner.DevelopObjectValue(Value, ForceNulls);
    }

    public String DevelopObjectValue(Object Value)
    {
        return DevelopObjectValue(Value, true);
    }

    @Override
    public XmlNode GetNode(String NodeName)
    {
    	return m_owner.GetNode(NodeName);
    }

    public XmlNodeList GetNodeList(String NodeName, String AttrName, String AttrValue, boolean Exists)
    {
        return m_owner.GetNodeList(NodeName, AttrName, AttrValue, Exists);
    }

    @Override
    public String GetRawStringField(String FieldName) throws Exception
    {
        return GetRawStringField(FieldName, false, false);
    }

    public String GetRawStringField(String FieldName, boolean TrimLeft, boolean TrimRight) throws Exception
    {
        String str = StringUtils.SafeToString(GetPropertyValue(FieldName));
        if (!StringUtils.IsEmptyString(str) && (TrimLeft && TrimRight))
            str = str.trim();
        return str;
    }

    @Override
    public int GetRawNumberField(String FieldName) throws Exception
    {
        int n = NumberUtils.SafeToInt(GetPropertyValue(FieldName));
        return n;
    }

    public String ReplaceFieldValueMacros(String Sentence, String Prefix) throws Exception
    {
        return ReplaceFieldValueMacros(Sentence, Prefix, false);
    }

    public String ReplaceFieldValueMacros(String Sentence, String Prefix, boolean SuppressQuotes) throws Exception
    {
        String FunctionName = "CXoneDataObject::ReplaceFieldValueMacros";
        for(int k = Sentence.indexOf(Prefix);k != -1;k = Sentence.indexOf(Prefix))
        {
            int x = Sentence.indexOf("##", k + 1);
            if (-1 == x)
            {
                String sb = m_messages.GetMessage("SYS_MSG_OBJ_REPLFLDVALUEMACROFAIL", "{0} failed. Syntax error in expression '{1}'");
                
                sb = sb.replace("{0}", FunctionName);
                sb = sb.replace("{1}", Sentence);
                throw new XoneGenericException(-13667, sb);
            }
            String strTmp = Sentence.substring(Prefix.length() + k, x);
            if(strTmp.length() > 1 && strTmp.charAt(0) == '$' && strTmp.charAt(1) == '$')
                strTmp = strTmp.substring(1, strTmp.length() - 1);
            
            Object vl = get(strTmp);
            strTmp = DevelopObjectValue(vl);
            if(SuppressQuotes && !StringUtils.IsEmptyString(strTmp))
            	if(strTmp.startsWith("'") && strTmp.endsWith("'"))  
            	    strTmp = strTmp.substring(1, strTmp.length() - 1);
            String strRpl = Sentence.substring(k, (x + 2));
            Sentence = StringUtils.Replace(Sentence, strRpl, strTmp);
        }
        return Sentence;
    }

    private String GetMultipleKeyString(boolean Develop) throws Exception
    {
        String strKey = "";
        if (m_owner.getMultipleKey())
        {
            for(int i = 0; i < m_owner.getKeyFields().size(); i++)
            {
                String s = (String)m_owner.getKeyFields().elementAt(i);
                Object value = get(s);
                if(value != null)
                {	
                    String strTmp = s + "=" + DevelopObjectValue(value);
                    if(strKey.length() > 0)
                        strKey = strKey + (Develop ? " AND " : ",");
                    strKey = strKey + strTmp;
                }
            }
        } else
            strKey = getIdFieldName() + "=" + GetObjectIdString(Develop);
        return strKey;
    }

    public String GetClientIdColl()
    {
        return String.format("%d", m_lObjectId);
    }

    public void OnNormalSearh()
    {
    }

    public boolean OnCreate(boolean CreateNew) throws XoneGenericException
    {
        m_bIsCreating = true;
        try {	
        if (m_owner.getSpecial())
            m_bPropagateDirty = false;
        m_bPropagateDirty = StringUtils.ParseBoolValue(m_owner.CollPropertyValue("propagate-dirty"), m_bPropagateDirty);
        if (FieldExists("OBJTIMESTAMP"))
            m_bUseTimestamp = true;
        m_bForceCurrChanges = StringUtils.ParseBoolValue(m_owner.CollPropertyValue("forcechanges"), false);
        m_bXlatExist = StringUtils.ParseBoolValue(m_owner.CollPropertyValue("xlat-exist"), true);

        XoneDataCollection coll = m_owner;
        XmlNodeList nodeList;
        int nCount;
        do
        {
	        XmlNode createNode;
	        nodeList = null;
	        nCount = 0;
	        createNode = coll.GetNode("create");
	        if(createNode != null)
	        {	
	            nodeList = createNode.SelectNodes("action");
	            nCount = nodeList.count();
	        }
	        coll = coll.getParentCollection();
        }while(coll != null && nCount == 0);
        
        if(nodeList != null)
        {
	        for (int i = 0; i < nodeList.count(); i++)
	        {
	            XmlNode node = nodeList.get(i);
	            boolean bAlways = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(node, "always"), false);
	            XmlUtils.GetNodeAttr(node, "name");
	            if ((CreateNew || bAlways) && EvaluateNodeRules(node) && !ExecuteNodeAction(node, null))
	                return false;
	        }
        }
        m_bDependent = StringUtils.ParseBoolValue(m_owner.CollPropertyValue("dependent"), true);
        
        synchronized (m_formulaLocker) {
	        if(m_formulas != null && CreateNew)
	        {
	            Enumeration<String> enm = m_formulas.keys();
	            while (enm.hasMoreElements()) 
	            {
	            	String key = enm.nextElement();
	            	XoneEvalData val = m_formulas.get(key);
	                if (val.getDirty())
	                    val.Evaluate();
	            }
	        }
        }
        
        m_bIsCreating = false;
        return true;
    }catch(Exception e)
      {
          String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
          sb = sb.replace("{0}", "CXoneDataObject::OnCreate");
          String sExtraMessage = e.getMessage();
          if (sExtraMessage == null)
              e.printStackTrace();
          else
              sb = sb.concat(sExtraMessage);
          throw new XoneGenericException(-10181, sb);
      } 
    }

    public boolean PrepareSpecialCollection(XoneDataCollection Collection)
    {
        return true;
    }
    
    protected String resolveFieldName(String name)
    {
    	if(!(TextUtils.isEmpty(name) || name.startsWith("##")) || TextUtils.isEmpty(name))
    	   return name;
    	
    	XmlNode properties = m_owner.getProperties();
    	if(properties == null)
    	   return name;
    	
    	int n = name.indexOf("##", 2);
    	if(n < 0)
    	  n = name.length();
    	
    	String index = name.substring(2, n);
    	XmlNode nd = properties.SelectSingleNode("prop", "index", index);
    	if(nd != null)
    	  name = nd.getAttrValue("name");
    	
    	return name;
    }
    
    protected String reverseResolveFieldName(String name)
    {
    	if(!m_owner.isIndexed())
    		return name;
    	if(TextUtils.isEmpty(name))
    		return name;
    		
    	XmlNode properties = m_owner.getProperties();
    	if(properties == null)
    		return name;
    	
    	String index;
    	try{
    	  index = m_owner.FieldPropertyValue(name, "index");
    	}catch (Exception e) {
    		return name;
		}	
    	
    	if(!TextUtils.isEmpty(index))
    		name = "##" + index;
    	
    	return name;
    }
}
