package xone.runtime.core;

import android.os.Parcel;
import android.os.Parcelable;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneEvalData;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.mozilla.javascript.BaseFunction;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;
import com.jaltemex.security.BcryptMessageDigest;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import xone.utils.Base64;
import xone.utils.ObjUtils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.SQLException;
import xone.interfaces.IRuntimeTypeInfo;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.FormulaUtils;
import android.text.TextUtils;
import xone.interfaces.IRuntimeScope;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.sqlmanage.SqlParser;
import java.util.Random;
import com.pelvera.scriphelpers.ScriptDebuggerUtils;
import java.util.ArrayList;
import java.util.List;
import xone.scripting.vbscript.VbsScript;
import xone.interfaces.IRuntimeParameterInfo;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.ParcelableUtils;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {

    private static final int PARSE_EXPECTING_COMMA = 3;
    private static final int PARSE_EXPECTING_OPEN_PAR = 1;
    private static final int PARSE_NODE_NAME = 0;
    private static final int PARSE_PARAM_VALUE = 2;

    protected boolean m_bDependent;
    protected boolean m_bDirty;
    protected boolean m_bForceCurrChanges;
    protected boolean m_bIsChecking;
    protected boolean m_bIsCloning;
    protected boolean m_bIsCreating;
    protected boolean m_bIsLoading;
    protected boolean m_bIsRestoring;
    protected boolean m_bNewClone;
    protected boolean m_bUseTimestamp;
    protected boolean m_bXlatExist;
    protected Calendar m_dtTimeStamp;
    protected String m_strChangeField;
    protected int m_nSetValDepth = 0;
    private final int UNIQUE_ID;

    protected long m_lObjectId;
    protected String m_strObjectId;
    protected boolean m_bNewObject;

    protected ConcurrentHashMap<String, CopyOnWriteArrayList<BaseFunction>> _eventsJavascript;
    protected ConcurrentHashMap<String, CopyOnWriteArrayList<String>> _eventsVbscript;

    protected ConcurrentHashMap<String, Object> m_lstNormalProperties;

    protected XoneObjectList m_lstOldValues;
    protected boolean m_bChangesMade;
    protected Vector<String> m_lstDirtyProperties;
    protected Vector<String> m_lstXlatProperties;
    protected Vector<String> m_lstDevelopedXlatProperties;


    protected XoneDataCollection m_owner;
    protected boolean m_bPropagateDirty;
    protected XoneObjectList m_lstVariables;
    protected XoneMessageHolder m_messages;
    protected Hashtable<String, String> m_lstCachedAttributes;

    protected Vector<LinkData> m_lstLinkItems;

    protected boolean m_bContentsLoaded;

    protected Hashtable<String, XoneDataCollection> m_lstContents;
    protected Vector<String> m_lstDevelopingFields;

    private long mMapSysOrder;

    protected Object m_formulaLocker;

    protected Hashtable<String, XoneEvalData> m_formulas;

    /**
     * The unique id is read before everything else, so the parcel must have been written with that
     * int first and the remaining fields in the order readFromParcel consumes them.
     */
    public XoneDataObject(Parcel source) {
        this.UNIQUE_ID = source.readInt();
        readFromParcel(source);
    }

    public XoneDataObject(XoneDataCollection OwnerCollection) {
        UNIQUE_ID = XoneApplication.getObjectId();
        m_bNewObject = true;

        m_lstNormalProperties = new ConcurrentHashMap<String, Object>();
        m_lstOldValues = new XoneObjectList();

        m_lstDirtyProperties = new Vector<String>();
        m_lstXlatProperties = new Vector<String>();
        m_lstDevelopedXlatProperties = new Vector<String>();

        m_owner = OwnerCollection;

        m_bPropagateDirty = true;


        m_lstLinkItems = new Vector<LinkData>();

        m_lstVariables = new XoneObjectList();

        m_lstContents = new Hashtable<String, XoneDataCollection>();

        m_lstDevelopingFields = new Vector<String>();

        m_messages = getOwnerApp().getMessageHolder();

        m_lstCachedAttributes = new Hashtable<String, String>();

        mMapSysOrder = -1;

        m_formulaLocker = new Object();

        // Each object gets its own evaluation data for every collection formula, keyed by the
        // trimmed source text; two formulas whose text differs only in surrounding spaces share
        // one entry and the later one wins.
        if (m_owner.HasFormulas()) {
            synchronized (m_formulaLocker) {
                m_formulas = new Hashtable<String, XoneEvalData>();

				/* Pasar las fórmulas de la colección al objeto */
                synchronized (m_formulas) {
                    Hashtable<String, IFormulaParser> ofm = m_owner.getFormulas();
                    Enumeration<String> enm = ofm.keys();

                    while (enm.hasMoreElements()) {
                        String key = enm.nextElement();

                        IFormulaParser ifp = ofm.get(key);
                        // Every formula the collection holds must be a FormulaParser, or this cast
                        // throws and the object cannot be built.
                        FormulaParser formula = (FormulaParser) ifp;

                        XoneEvalData ed = new XoneEvalData(formula, this);
                        m_formulas.put(formula.getSourceText().trim(), ed);
                    }
                }

            }
        }
    }

    public boolean IsNew() {
        boolean bNew = m_bNewObject;
        // Only numeric keys are checked: an id above zero marks the object as stored unless the
        // collection sets "identity-key" to false (the default is true). Any exception leaves the
        // object's own new flag unchanged.
        if (bNew && !m_owner.getStringKey()) {
            try {
                Object vl = GetPropertyValue(m_owner.getIdFieldName());
                if (NumberUtils.SafeToLong(vl) > 0) {
                    boolean b = StringUtils.ParseBoolValue(m_owner.CollPropertyValue("identity-key"), true);
                    if (b)
                        bNew = false;
                }
            } catch (Exception e) {
            }
        }

        return bNew;
    }

    public String getObjectName() {
        return m_owner.getObjectName();
    }

    public String getIdFieldName() {
        return m_owner.getIdFieldName();
    }

    public String getUpdateObjectName() {
        return m_owner.getUpdateObjectName();
    }


    @ScriptAllowed
    public int getContentsCount() {
        return m_lstContents.size();
    }

    @Override
    @ScriptAllowed
    public Object getVariables(String VarName) {
        // "##CHGFIELD##" is answered from the changed-field name, never from the variable list.
        return VarName.equals("##CHGFIELD##") ? m_strChangeField :
                !m_lstVariables.containsKey(VarName) ? null : m_lstVariables.get(VarName);
    }

    public Object getVariables(int Index) {
        return m_lstVariables.get(Index);
    }

    @Override
    public void putVariables(String VarName, Object value) {
        // A null value removes the variable instead of storing null.
        if (value == null) {
            if (m_lstVariables.containsKey(VarName))
                m_lstVariables.remove(VarName);
        } else
            m_lstVariables.put(VarName, value);
    }

    public void putVariables(int Index, Object value) {
        m_lstVariables.put(Index, value);
    }

    public boolean getStringPK() {
        return m_owner.getStringKey();
    }

    @Override
    public Object getOldItem(String FieldName) {
        Object o;

        // Without a saved old value the field's adjusted null value is returned; if that throws,
        // the result is null.
        if (!m_lstOldValues.containsKey(FieldName)) {
            o = null;

            try {
                o = AdjustNullValue(FieldName);
            } catch (Exception e) {

            }
        } else {
            o = m_lstOldValues.get(FieldName);
        }
        return o;
    }

    public void setOldItem(String FieldName, Object value) {
        m_lstOldValues.put(FieldName, value);
    }


    @Override
    public Hashtable<String, XoneEvalData> getFormulas() {
        // The lock only guards reading the reference; callers get the live table, not a copy.
        synchronized (m_formulaLocker) {
            return m_formulas;
        }
    }

    protected boolean m_bReadOnly;

    public boolean getReadOnly() {
        return m_bReadOnly;
    }

    public void setReadOnly(boolean value) {
        m_bReadOnly = value;
    }

    protected boolean m_bIsCurrentItem;

    public boolean getIsCurrentItem() {
        return m_bIsCurrentItem;
    }

    public void setIsCurrentItem(boolean value) {
        boolean bOldVal = m_bIsCurrentItem;

        m_bIsCurrentItem = value;
        if (value) {
            Object vl = GetRawPropertyValue(getIdFieldName());
            m_strObjectId = StringUtils.SafeToString(vl);

            // With string keys the numeric id is meaningless and is set to -1, which keeps
            // GetObjectIdString from taking its numeric branch.
            if (m_owner.getStringKey())
                m_lObjectId = -1;
            else
                m_lObjectId = NumberUtils.SafeToLong(vl);

			/* Resetear las colecciones embebidas */
            Enumeration<String> e = m_lstContents.keys();
            while (e.hasMoreElements()) {
                XoneDataCollection cnt = m_lstContents.get(e.nextElement());
                cnt.Clear();

                cnt.setFilter(null);
            }

            // Properties, old values and variables are dropped so that OnLoad starts from an empty
            // object; embedded collections also lose their filter.
            m_lstNormalProperties.clear();
            m_lstOldValues.clear();
            ClearAllVariables();
            SetDirty(false);

            try {
                // A load failure is only printed, so the object stays current with whatever OnLoad
                // managed to set.
                OnLoad();
            } catch (XoneGenericException e1) {
                e1.printStackTrace();
            }
        } else if (bOldVal) {
            m_lObjectId = 0;
            m_strObjectId = null;
        }
    }

    @Override
    @ScriptAllowed
    public XoneApplication getOwnerApp() {
        return m_owner == null ? null : m_owner.getOwnerApp();
    }

    protected boolean m_bFollowRules;

    public boolean getFollowRules() {
        return m_bFollowRules;
    }

    public void setFollowRules(boolean value) {
        m_bFollowRules = value;
    }

    public String getRowId() throws Exception {
        return get(m_owner.getConnection().getRowIdFieldName()).toString();
    }

    public void setRowId(String value) throws Exception {
        put(m_owner.getConnection().getRowIdFieldName(), value);
    }

    @Override
    public String GetObjectIdString() throws Exception {
        return GetObjectIdString(false);
    }

    public String GetObjectIdString(boolean Develop) throws Exception {
        // A cached string id is returned as is unless the developed form is asked for. A numeric
        // id of 42 becomes "42" and is cached.
        if (!StringUtils.IsEmptyString(m_strObjectId) && !Develop)
            return m_strObjectId;
        else if (m_lObjectId > 0) {
            if (StringUtils.IsEmptyString(m_strObjectId))
                m_strObjectId = String.format("%d", m_lObjectId);

            return m_strObjectId;
        } else if (!m_owner.getStringKey())
            return Develop ? "NULL" : "";
        else {
            if (m_owner.getMultipleKey()) {
                // The cached id is always the plain multiple-key string, even when the developed
                // form is what gets returned.
                m_strObjectId = GetMultipleKeyString(false);
                return GetMultipleKeyString(Develop);
            } else if (Develop)
                return DevelopObjectValue(get(getIdFieldName()));
            else {
                m_strObjectId = get(getIdFieldName()).toString();
                return m_strObjectId;
            }
        }
    }

    public XoneDataObject ObjectItem(String FieldName) throws Exception {
        return ObjectItem(FieldName, null);
    }

    public XoneDataObject ObjectItem(String FieldName, String SearchCollName) throws Exception {
        XoneDataObject object = null;
        String strCollName = SearchCollName;

        // Without an explicit collection the field's "mapcol" attribute names it; with neither, no
        // object is looked up.
        if (StringUtils.IsEmptyString(strCollName)) {
            strCollName = FieldPropertyValue(FieldName, "mapcol");
            if (StringUtils.IsEmptyString(strCollName))
                return object;
        }

        Object objId = get(FieldName);
        if (objId != null) {
            XoneDataCollection coll = getOwnerApp().GetCollection(strCollName);
            if (coll != null) {
                String strId = objId.toString();
                if (!StringUtils.IsEmptyString(strId))
                    object = coll.get(strId);
            }
        }
        return object;
    }


    @Override
    public String NodePropertyValue(String NodeName, String ItemName, String AttrName) throws Exception {
        return NodePropertyValue(NodeName, ItemName, AttrName, true);
    }

    @Override
    public String NodePropertyValue(String NodeName, String ItemName, String AttrName, boolean bEvaluate) throws Exception {
        String sVal;

        if (m_owner == null)
            sVal = null;
        else {
            sVal = m_owner.NodePropertyValue(NodeName, ItemName, AttrName);

            // Only values containing "##" are evaluated; anything else is returned exactly as
            // configured.
            if (!bEvaluate || StringUtils.IsEmptyString(sVal) || !sVal.contains("##"))
                return sVal;

            if (sVal.equals("##XONE_EMPTY_STRING##"))
                return null;

            // After evaluation, the SQL literal NULL becomes null and a quoted literal loses its
            // quotes, so "'abc'" becomes "abc". The length check keeps a lone quote from being
            // cut.
            sVal = PrepareSqlString(sVal);
            if (sVal.equals("NULL"))
                sVal = null;
            else if (!StringUtils.IsEmptyString(sVal) && sVal.startsWith("'") && sVal.endsWith("'") && sVal.length() >= 2)
                sVal = sVal.substring(1, sVal.length() - 1);
        }
        return sVal;
    }


    @Override
    public String FieldPropertyValue(String FieldName, String AttrName) throws Exception {
        return FieldPropertyValue(FieldName, AttrName, true);
    }


    @Override
    public String FieldPropertyValue(String FieldName, String AttrName, boolean bEvaluate) throws Exception {

        String sVal;

        if (m_owner == null)
            sVal = null;
        else {
            // Values stored through SetFieldPropertyValue under "field:attr" take precedence over
            // the collection's definition.
            String key = FieldName + ":" + AttrName;

            if (m_lstCachedAttributes.containsKey(key))
                sVal = m_lstCachedAttributes.get(key);
            else
                sVal = m_owner.FieldPropertyValue(FieldName, AttrName);

            if (!bEvaluate || StringUtils.IsEmptyString(sVal) || !sVal.contains("##"))
                return sVal;

            if (sVal.equals("##XONE_EMPTY_STRING##"))
                return null;

            sVal = PrepareSqlString(sVal);
            if (sVal.equals("NULL"))
                sVal = null;
            else if (!StringUtils.IsEmptyString(sVal) && sVal.startsWith("'") && sVal.endsWith("'") && sVal.length() >= 2) {
                // Filter attributes keep their quotes because they are used as SQL fragments.
                if (AttrName.equals("filter") || AttrName.equals("linkfilter"))
					/* Afectados para que no se eliminen las comillas de los filtros. */;
                else
                    sVal = sVal.substring(1, sVal.length() - 1);
            }
        }
        return sVal;
    }

    @Override
    public void SetFieldPropertyValue(String FieldName, String AttrName, String Value) {
        String strKey = FieldName + ":" + AttrName;

        if (Value != null)
            m_lstCachedAttributes.put(strKey, Value);
        else if (m_lstCachedAttributes.containsKey(strKey))
            m_lstCachedAttributes.remove(strKey);
    }

    @Override
    public long getId() {
        return m_lObjectId;
    }

    @Override
    @ScriptAllowed
    public Object get(String FieldName) throws Exception {
        // "MAP_SYS_ORDER" is not a field; it returns the object's map order, which is -1 until
        // assigned.
        return "MAP_SYS_ORDER".equals(FieldName) ? mMapSysOrder : GetItem(FieldName);
    }

    @Override
    public void put(String FieldName, Object value) throws Exception {
        PutItem(FieldName, value);
    }

    @Override
    public void put(String FieldName, long value) throws Exception {
        PutItem(FieldName, value);
    }

    public static final Parcelable.Creator<XoneDataObject> CREATOR = new Parcelable.Creator<XoneDataObject>() {
        @Override
        public XoneDataObject createFromParcel(Parcel source) {
            return new XoneDataObject(source);
        }

        @Override
        public XoneDataObject[] newArray(int size) {
            return new XoneDataObject[size];
        }
    };

	
	protected void PutItem(String FieldName, Object Value) throws XoneGenericException
	{
		XoneEvalData eval;
		boolean bMask = true;
		boolean bUpdate = true;
		boolean bForce = false;
		boolean bUpdated = false;
		
		String FunctionName = "CXoneDataObject::PutItem";
		
		boolean bAllow = false;		
		
		m_bChangesMade = false;
		
		try
		{
			m_nSetValDepth++;
		
			String text = FieldName;
		
			if (StringUtils.IsEmptyString(text))
				return;
			
			if (text.startsWith("#") || text.startsWith("@"))
			{
			}
			else if (text.startsWith("%"))
			{
				PutBitmappedProperty(FieldName, Value);
			}
			else if (!StringUtils.IsEmptyString(FieldPropertyValue(text, "bit")))
			{
				PutBitmappedProperty(FieldName, Value);
			}
			else if (!StringUtils.IsEmptyString(FieldPropertyValue(text, "method")))
			{
			}
			else
			{
				String typeAttr = FieldPropertyValue(text, "volatile");
				
				if(StringUtils.ParseBoolValue(typeAttr, false))
					bForce = true;
				
				if (text.startsWith("MAP_"))
					bMask = false;
			
				Object oldValue;
				
				if (m_lstNormalProperties.containsKey(text))
				{
					oldValue = m_lstNormalProperties.get(text);
				}
				else
				{
					oldValue = null;
					
					if(!StringUtils.IsEmptyString(FieldPropertyValue(text, "xlat")))
					{
						m_lstXlatProperties.addElement(text);
					}
				}

				m_lstOldValues.remove(text);
				if (oldValue != null)
					m_lstOldValues.put(text, oldValue);

				Object stored;
				
				if (Value instanceof String) 
				{
					text = Value.toString();;
					
                    boolean bVal = StringUtils.ParseBoolValue(FieldPropertyValue(FieldName, "validate"), false);
                    if(bVal & !m_bIsCloning)
                    {
                        XoneValidateData vd = new XoneValidateData(text);

	                    if(!ValidateFieldValue(FieldName, vd))
	                    {
	                    	if (!vd.getAllow())
	                    	{
	                    		return;
	                    	}
	                    	else
	                    		bUpdate = false;
	                    }
	                    else 
	                        bUpdate = true; 
	                    
	                    // Take the new value, if it was changed during validation. 
	                    text = vd.getValue().toString();
                    }

                    String fieldType = FieldPropertyValue(FieldName, "type");

					if(StringUtils.IsEmptyString(fieldType))
						fieldType = "T";

					if (fieldType.equals("X")) 
					{
						if (!StringUtils.IsEmptyString(text)) 
						{
							byte buf[] = new byte[text.length()];			
							
							StringUtils.CopyAsBytes(text, buf, 0);
							
							String hashType = FieldPropertyValue(FieldName, "hash-type");
							String encode = FieldPropertyValue(FieldName, "encode");
							if(!StringUtils.IsEmptyString(hashType))
							{
								text = CalculatePasswordHash(text, hashType, encode);
							}
							else
								text = Base64.encodeBytes(buf);
							
							Value = text;
						}
					} 
					else if (fieldType.equals("TD")) 
					{
						text = AdjustDate(text);
						Value = text;
					} 
					else if (fieldType.equals("TM")) 
					{
						text = AdjustMonthYear(text);
						Value = text;
					} 
					else if (fieldType.equals("TB")) 
					{
						text = FormatAcc(text);
						Value = text;
					} 
					else if (fieldType.equals("TN")) 
					{
						text = text.toUpperCase();
						Value = text;
					} 
					else if (fieldType.equals("TC")) 
					{
						text = FormatCCC(text);
						text = AdjustAccNumber(text);
						Value = text;
					}
					else if(fieldType.equals("D"))
					{
						if(StringUtils.IsEmptyString(text))
						{
							Value = null;
						}
						else
						{
							Calendar c = StringUtils.ParseDateString(getOwnerApp().currentContext(), text);
							Value = c;
						}
					}
					else if(fieldType.startsWith("N"))
					{
						if ( fieldType.length() == 1 )
							Value = NumberUtils.SafeToLong(text);
						else
							Value = NumberUtils.SafeToDouble(text);
					}
					
					if(Value instanceof String)
					{
						String strProtect = FieldPropertyValue(FieldName, "protect");
						
						if(StringUtils.ParseBoolValue(strProtect, false))
						{
                                  String sizeAttr = FieldPropertyValue(FieldName, "size");
                                  if(!StringUtils.IsEmptyString(sizeAttr))
                                  {
                                     ProtectString(text,  NumberUtils.SafeToInt(sizeAttr));
                                  }
						}

                      if (bUpdate )
                      {
              			m_lstOldValues.put(FieldName, oldValue);

                      	if ( FieldName.startsWith("MAP_") || ( m_bIsLoading && !m_bIsCloning ) )
                      		bMask = false;
                      	
                    	m_lstNormalProperties.put(FieldName, Value);
                    	bUpdated = true;
                      }

                     stored = Value;
					}
					else
                    	stored = Value;
				} 
				else
					stored = Value;

				if(!(stored instanceof String) && !bUpdated)
				{
					if(FieldName.startsWith("ID") && ObjUtils.IsNumeric(stored))
					{
						if(NumberUtils.SafeToLong(stored) == 0)
							stored = null;
					}

					String strProtect = FieldPropertyValue(FieldName, "validate");
					
					if(StringUtils.ParseBoolValue(strProtect, false) && !m_bIsCloning)
					{
						bAllow = false;
						XoneValidateData vd = new XoneValidateData(stored);

	                    if(!ValidateFieldValue(FieldName, vd))
	                    {
	                    	if (!bAllow)
	                            return;
	                    	else
	                            bUpdate = false;
	                    }
	                    
	                    stored = vd.getValue();
					}
					
					if (bUpdate || bForce)
					{
	                    if (oldValue != null)
	                        m_lstOldValues.put(FieldName, oldValue);
	                    else
	                    	m_lstOldValues.remove (FieldName);

	                    if (stored == null)
	                    	m_lstNormalProperties.remove(FieldName);
	                    else 
	                    	m_lstNormalProperties.put(FieldName, stored);
					}					
				}

				boolean bCheck;
				
				if (ObjUtils.EqualObj (oldValue, stored) && !bForce || m_bIsLoading && !m_bIsCloning || !bUpdate)
					bCheck = false;
				else
					bCheck = true;
				
	        	if (bCheck)
	        	{
	                if (bMask)
	                {
	                	SetDirty(true);
	                    
	                    if (!m_lstDirtyProperties.contains (FieldName))
	                    	m_lstDirtyProperties.addElement(FieldName);

	                }

	                m_bChangesMade = true;

	                if (m_bUseTimestamp)
	                {
	                    Date d = new Date();

	                    if (m_dtTimeStamp == null)
	                    	m_dtTimeStamp = Calendar.getInstance();
	                    else 
	                    	m_dtTimeStamp.setTime(d);                                        
	                }

	                synchronized(m_formulaLocker)
	                {
		                if (m_formulas != null)
		                {
			                Enumeration<String> enm1;
			                
		                	for (enm1 = m_formulas.keys(); enm1.hasMoreElements();)
		                	{
		                		String key = enm1.nextElement();
		                		
		                		XoneEvalData val = m_formulas.get(key);
		                		
		                		if (val.getFormula().IsTrigger(FieldName))
		                		{
		                			val.Invalidate();
		                		}
		                	}
		                }
	                }
	        	}

            	if (m_bDirty && m_bPropagateDirty && ( m_owner.getOwnerObject() != null ))
            	{
            		m_owner.getOwnerObject().SetDirty(m_bDirty);
            	}

	        	if(m_bChangesMade)
	        	{
	        		// If the current property is the Absolute ID.
	        		// The internal Numeric key must be set as well.
	        		if(FieldName.equals(getIdFieldName()) && !m_owner.getStringKey())
	        		{
	        			m_lObjectId = NumberUtils.SafeToLong(stored);
	        		}
	        		
	        		String updatesField = FieldPropertyValue(FieldName, "updates");
	        		
	        		if(!StringUtils.IsEmptyString(updatesField))
	        		{
	        			Object processed = PreprocessValue(FieldName, updatesField, stored);
	        			
	        			SetPropertyValue(updatesField, processed);
	        		}
	        		
	        		if(!m_bIsLoading && m_owner != null)
	        		{
			                if(!RestoreMappedFields(FieldName))
			                {
				          	  String sb = m_messages.GetMessage("SYS_MSG_OBJ_PUTITEMFAIL", "{0} failed. Cannot update mapped fields.");
				          	  
				          	  sb = sb.replace("{0}", FunctionName);
				          	  throw new XoneGenericException(-23231, sb);
			                }             

			          OnChange(FieldName);
	        		}
	        		
	        		if(m_bUseTimestamp && !FieldName.equals("OBJTIMESTAMP")
	        				&& !FieldName.startsWith("MAP_"))
	        		{
	        			// Only stamp when not loading, or when cloning.
	        			if(!m_bIsLoading || m_bIsCloning)
	        				PutItem("OBJTIMESTAMP", m_dtTimeStamp);
	        		}
	        		
	        		m_bChangesMade = true;
	        	}
			}
		} catch(XoneGenericException e)
		{
			throw e;
		} catch(Exception e)
		{
      	  String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
      	  sb = sb.replace("{0}", FunctionName);	      	  
    	  sb = sb.concat(e.getMessage());
    	  
    	  throw new XoneGenericException (-10101, sb);
		}
		finally
		{
			m_nSetValDepth--;
			if (m_nSetValDepth <= 0)
			{
				synchronized (m_formulaLocker)
				{
					m_nSetValDepth = 0;
					if (m_formulas != null)
					{
						for (Enumeration<String> enm = m_formulas.keys(); enm.hasMoreElements();)
						{
							String key = enm.nextElement();
							eval = m_formulas.get(key);
							if (eval.getDirty())
							{
								try
								{
									eval.Evaluate();
								}
								catch (Exception e)
								{
							      	  String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
							      	  sb = sb.replace("{0}", FunctionName);	      	  
							    	  sb = sb.concat(e.getMessage());
							    	  
							    	  throw new XoneGenericException (-10108, sb);
								}
							}
						}
					}
				}
			}
		}
	}
	
	
	private String CalculatePasswordHash(String Source, String HashType, String encode)
	{
  		MessageDigest md = null;
  		
  		if(HashType.equals("MD5"))
  		{
		  	try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
			}
  		}
  		else if(HashType.equals("SHA1"))
  		{
		  	try {
				md = MessageDigest.getInstance("SHA1");
			} catch (NoSuchAlgorithmException e) {
			}
  		}
		else if(HashType.equals("BCRYPT"))
		{
			String sDigest = BcryptMessageDigest.hashpw(Source, BcryptMessageDigest.gensalt());
			return StringUtils.encodeHash(sDigest.getBytes(), encode);
		}

		byte[] buf = new byte[Source.length()];
  		
  		StringUtils.CopyAsBytes(Source, buf, 0);
  		
  		if(md != null)
  		{
  			md.update(buf);
  			byte btmp[]=md.digest();
  			buf = btmp;
  		}
  		return StringUtils.encodeHash(buf, encode);
	}

	private String AdjustAccNumber(String Value)
    { 
	    return AdjustAccNumber(Value, false);
    }
    
	private String AdjustAccNumber(String Value, boolean Force)
    { 
        if(Value.length() != 22 || Value.indexOf("xx") != -1 || Value.indexOf("XX") != -1)
        {
            String strTmp = Value;

            if(strTmp.length() == 23 && strTmp.charAt(4) == '-' && strTmp.charAt(9) == '-' && strTmp.charAt(12) == '-')
            {
                strTmp = Value.substring(0,4)+Value.substring(5, 9)+"#"+Value.substring(10, 12)+"#"+Value.substring(13, 23);
            }
            else if (strTmp.length() == 20 && strTmp.indexOf("-") == -1)
                strTmp = Value.substring(0,8)+"#"+Value.substring(8, 10)+"#"+Value.substring(10, 20);
    
            if(strTmp.length() == 22 && (strTmp.substring(9, 11).equals("XX") || strTmp.substring(9, 11).equals("xx") || Force))
            {
                strTmp = strTmp.substring(0,9)+GenerateAccDigits(strTmp)+strTmp.substring(11, 22);
            }

            Value = strTmp;
        }
        
        return Value;
    }

    /**
     * Builds two check digits for a 20-digit account code after dropping '#' and '-'. Returns null
     * for any other length. Characters 8 and 9 are never read.
     */
    private String GenerateAccDigits( String Source)
    {
        String strDC=null;

        int sum1=0;

        int sum2=0;

        int nMult1[] =  {4,8,5,10,9,7,3,6 };

        int nMult2[] = {1,2,4,8,5,10,9,7,3,6 };

        if(Source.indexOf('#')!=-1)
            Source=StringUtils.removeChars(Source,"#");

        if(Source.indexOf("-")!=-1)
            Source=StringUtils.removeChars(Source,"-");


        if(Source.length()==20)
        {
            for( int i=0;i<10;i++)
            {
                if(i<8)
                    sum1 += NumberUtils.SafeToInt(Source.substring(i,i+1))*nMult1[i];

                sum2 += NumberUtils.SafeToInt(Source.substring((i+10), (i+11)))*nMult2[i];
            }

            // A remainder that leaves 11 maps to 0 and one that leaves 10 maps to 1. For example,
            // a sum of 23 gives 23 % 11 = 1, then 11 - 1 = 10, then 1, so a digit is always a
            // single character.
            sum1= 11 - sum1 % 11;

            if(sum1==11)
                sum1=0;

            else if(sum1==10)
                sum1=1;

            sum2=11-(sum2 % 11);
            if(sum2==11)
                sum2=0;

            else if(sum2==10)
                sum2=1;

            strDC = String.format("%d%d",sum1,sum2);
        }
        return(strDC);
    }
 // End of method

    /**
     * The '#' test reads characters 8 and 11 before any length check, so Value needs at least 12
     * characters. That branch needs 22. Both branches split the code 4-4-2-10, e.g.
     * "12345678#90#1234567890" becomes "1234-5678-90-1234567890".
     */
    private String FormatCCC( String Value)
    {

        String strType = Value;

        if( Value.substring(8,9).equals("#") && Value.substring(11,12).equals("#") )
            strType = (Value.substring(0,4) + "-" + Value.substring(4,8) + "-" + Value.substring(9,11)+ "-" + Value.substring(12,22));

        else if( Value.length() == 20 && Value.indexOf("#") == -1 && Value.indexOf("-") == -1 )
            strType = (Value.substring(0,4) + "-" + Value.substring(4,8) + "-" + Value.substring(8,10)+ "-" + Value.substring(10,20));

        return(strType);
    }
 // End of method
    
    /**
     * Pads the part after the first '.' with zeros up to the account length. For example, "43.1"
     * with length 8 gives "43" + "00000" + "1" = "43000001". When the parts are already longer, no
     * zeros are added and the dot is simply dropped. Text without '.' comes back trimmed.
     */
    private String FormatAcc(String Value) throws Exception
    {
        int nAccLen = 8;
        String strAccForm;
        String strAcc;

        strAccForm = Value.trim();
        strAcc = strAccForm;

        XoneDataObject ent;
        ent = getOwnerApp().getCompany();

        if( ent != null)
        {
            // The company's MAP_N5 down to MAP_N1 are checked in that order, and the first
            // positive value wins. Without a company the length stays 8.
            for( int i = 5; i > 0; i--)
            {
                String str = "MAP_N" + i;
                Object vl = ent.GetPropertyValue(str);
                int x = vl == null ? 0 : NumberUtils.SafeToInt(vl);

                if(x > 0)
                {
                    nAccLen = x;
                    break;
                }
            }
        }

        int nLen = strAccForm.length();
        int nPos = strAccForm.indexOf('.');
        if( nPos != -1)
        {
            String str1 = strAccForm.substring(0, nPos);
            String str2 = strAccForm.substring(nPos + 1, nLen);

            strAcc = str1;

            nAccLen -= (str1.length() + str2.length());
            for( int i = 0; i < nAccLen; i++)
                strAcc+= "0";

            strAcc+=str2;
        }
        return(strAcc);
    }
 // End of method

    /**
     * "MMYY" uses a pivot of 50, so "0349" becomes "03/2049" and "0350" becomes "03/1950".
     * "MMYYYY" becomes "MM/YYYY", and "MM" takes the current year. Other lengths are returned
     * unchanged.
     */
    private String AdjustMonthYear(String Value )
    {
        String s;
        if (StringUtils.IsEmptyString(Value))
            s = Value;

        else if (Value.length() == 4)
        {
            int n;
            n = NumberUtils.SafeToInt(Value.substring(2, 4));
            if( n < 50)
                n += 2000;
            else if( n < 100)
                n += 1900;
            
            s = Value.substring(0, 2) + "/" + n;
            }

        else if (Value.length() == 6)
            s = Value.substring(0, 2) + "/" + Value.substring(2, 6);

        else if (Value.length() == 2)
        {
            Calendar dt = Calendar.getInstance();
            s = Value + "/" + dt.get(Calendar.YEAR);
        } 
        else
            s = Value;

        return s;
    }

    /**
     * Turns "d/m/y" with exactly two slashes into "yyyymmdd". For example, "5/3/24" becomes
     * "20240305". Years of 100 or more are kept as given, and any other text is returned
     * unchanged.
     */
    private String AdjustDate(String Value)
    {
        if (!StringUtils.IsEmptyString(Value))
        {
            int k;
            int l = Value.length();
            int x = StringUtils.CountChars(Value, '/');
            if (2 == x)
            {
                x = Value.indexOf("/");
                k = Value.indexOf("/", x + 1);
                int y = NumberUtils.SafeToInt(Value.substring(k + 1, l));
                if( y < 50)
                    y += 2000;
                else if( y < 100)
                    y += 1900;

                // Reassign Day with Month

                String str;
                str = String.format("%04d%02d%02d", y, NumberUtils.SafeToInt(Value.substring(x + 1, k)), NumberUtils.SafeToInt(Value.substring(0, x)));
                Value = str;
            }
        }
        return Value;
    }

    /**
     * Refreshes the props linked to FieldName from the record its value points to. It then
     * refreshes the translation target named by "xlat". Missing collections or target fields throw
     * instead of returning false.
     */
    private boolean RestoreMappedFields( String FieldName) throws Exception
    {
        long n;
        String str;
        XoneDataCollection coll = null;
        Object vl = null;
        XoneDataObject nullObj= null;
        String strtmp;
        String FunctionName = "CXoneDataObject::RestoreMappedFields";
        XmlNodeList nodeList = m_owner.GetNodeList("prop", "linkedto", FieldName);

        boolean bRetain = StringUtils.ParseBoolValue(FieldPropertyValue(FieldName, "retain"), true);
        boolean bClearColl = false;
        XoneDataObject obj;
        if (nodeList.count() > 0)
        {

            String str1 = FieldPropertyValue(FieldName, "mapcol");
            if (!StringUtils.IsEmptyString(str1))
            {
                // "##OWNERCOLL##" maps to the collection that holds this collection's owner
                // object. Without an owner object, "default-mapcol" is used instead.
                if (str1.equals("##OWNERCOLL##"))
                {
                    if (m_owner.getOwnerObject() != null)
                        coll = m_owner.getOwnerObject().getOwnerCollection();
                    else
                    {
                        str1 = FieldPropertyValue(FieldName, "default-mapcol");
                        if (!StringUtils.IsEmptyString(str1))
                            coll = getOwnerApp().GetCollection(str1);
                    }
                }
                else
                    coll = getOwnerApp().GetCollection(str1);

                if (coll == null)
                {
                    String sb = m_messages.GetMessage("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_01", "{0} failed. Cannot get collection '{1}' to restore linked fields for field '{2}'.");

                    sb = sb.replace("{0}", FunctionName);
                    sb = sb.replace("{1}", str1);
                    sb = sb.replace("{2}", FieldName);

                    throw new XoneGenericException( -3200, sb);
                }

                Object vl2 = GetPropertyValue(FieldName);
                // A null value, a numeric key of 0 or less, or an empty text key clears every
                // linked prop instead of looking up a record.
                if (vl2 == null)
                    return DoRestoreMapValues( coll, FieldName, nullObj);

                str1 = FieldPropertyValue(FieldName, "mapfld");
                String strType = coll.FieldPropertyValue(str1, "type");
                // An id field with no declared type is treated as text or numeric according to the
                // collection's key kind.
                if (StringUtils.IsEmptyString(strType) && str1.equals(coll.getIdFieldName()))
                {
                    if (coll.getStringKey())
                        strType = "T";
                    else
                        strType = "N";
                }

                if (strType.startsWith("N"))
                {
                    n = NumberUtils.SafeToLong(vl2);
                    if (n <= 0)
                        return DoRestoreMapValues( coll, FieldName, nullObj);
                }
                else
                {
                    n = -1;
                    strtmp = StringUtils.SafeToString(vl2);
                    if ( StringUtils.IsEmptyString(strtmp) )
                        return DoRestoreMapValues( coll, FieldName, nullObj);
                }

                XoneDataObject srcObj = m_owner.getOwnerObject();
                if( srcObj != null)
                {
                    XoneDataCollection ownercoll = srcObj.getOwnerCollection();
                    if( ownercoll != null)
                    {
                        // The owner object is reused as the source only when it sits in the mapped
                        // collection and its key matches. Numeric keys are compared as longs, and
                        // text keys with equals.
                        if (coll.getName().equals(ownercoll.getName()))
                        {
                            vl = srcObj.GetPropertyValue(str1);

                            if (n != -1)
                            {
                                long l;
                                l = NumberUtils.SafeToLong(vl);
                                if( l != n)
                                    srcObj = null;
                            }
                            else
                            {
                                if (!vl.equals(vl2))
                                    srcObj = null;
                            }
                        }
                        else
                            srcObj = null;
                    }
                    else
                        srcObj = null;
                }

                if (srcObj == null)
                {
                    boolean b;
                    b = false;
                    if (coll.getUseObjectsInRestore())
                        b = true;

                    srcObj = coll.GetObject(str1, vl2, b, b);

                    // With retain off, the mapped collection is emptied once the values are
                    // copied. This happens only when the record came from this lookup.
                    if (!bRetain)
                        bClearColl = true;
                    else
                        bClearColl = false;
                }

                if (srcObj != null)
                {
                    if (!DoRestoreMapValues(coll, FieldName, srcObj))
                        return false;
                }
                else
                {
                    // When no object is found and object mode is off, the values are read from a
                    // result set instead.
                    if (!coll.getUseObjectsInRestore())
                    {
                        ResultSet rs = coll.GetResultSet(str1, vl2);
                        if( rs == null)
                            return false;

                        if (!DoRestoreMapValues(coll, FieldName, rs))
                            return false;
                    }
                }

                // Every ancestor collection gets the same linked values; a null source clears them
                // there too.
                XoneDataCollection parent =  m_owner.getParentCollection();
                while( parent != null)
                {
                    if (!DoRestoreMapValues(parent, FieldName, srcObj))
                        return false;

                    parent = parent.getParentCollection();
                }
            }

            obj = m_owner.getOwnerObject();
            if (obj == null)
            {
                if (bClearColl)
                    coll.Clear();
            }
            else
            {
                // Translated values are not pushed back to the owner while this object is still
                // being created.
                if (!m_bIsCreating)
                {
                    str = m_owner.getName();
                    obj.RestoreTranslatedValues( this, str, FieldName);
                }

                if (bClearColl)
                    coll.Clear();
            }
        } // Are there linked props?

        str = FieldPropertyValue(FieldName, "xlat");
        if (!StringUtils.IsEmptyString(str))
        {
            coll = Contents(str);
            if (coll != null)
            {
                boolean bXlatExist = coll.getXlatExist();
                String strFieldFrom = FieldPropertyValue(FieldName, "cmpfield");
                String strSrch = FieldPropertyValue(FieldName, "cmpvalue");

                if (!StringUtils.IsEmptyString(strFieldFrom) && !StringUtils.IsEmptyString(strSrch))
                {
                    if (strFieldFrom.equals("self") && strSrch.equals("self"))
                    {
                        // With "self"/"self", the first item of the contents is the target. The
                        // contents are fully loaded first only for a stored object, one with an id
                        // above 0.
                        if (!coll.getFull() && m_lObjectId > 0)
                            coll.LoadAll();

                        obj = coll.get(0);
                    }
                    else
                    {
                        String strType = coll.FieldPropertyValue(strFieldFrom, "type");
                        vl = GetValueFromString(strSrch, strType);

                        // Get Source Value to Translate from...
                        if (vl instanceof String)
                        {
                            strSrch = vl.toString();
                            // For text fields, a value wrapped in single quotes is matched without
                            // them.
                            if (strType.equals("T") && strSrch.startsWith("'") && strSrch.endsWith("'"))
                                strSrch = strSrch.substring(1,strSrch.length() - 1);

                            vl = strSrch;
                        }

                        if (bXlatExist && !m_bXlatExist)
                        {
                        }

                        boolean bSearchDB;
                        // The database is searched unless this object has the xlat flag set and
                        // has no stored id yet.
                        if (!m_bXlatExist)
                            bSearchDB = true;
                        else
                            bSearchDB = false;
                        if (!bSearchDB)
                        {
                            if (m_lObjectId > 0)
                                bSearchDB = true;
                        }

                        obj = coll.GetObject(strFieldFrom, vl, true, bSearchDB);
                    }

                    String strFieldTo;
                    if (obj == null)
                    {
                        str = FieldPropertyValue(FieldName, "create");
                        if (StringUtils.ParseBoolValue(str, false))
                        {
                            obj = coll.CreateObject();
                            if (obj == null)
                            {
                                strFieldFrom = FieldName;

                                Object vl1 = get(strFieldFrom);
                                strFieldTo = DevelopObjectValue(vl1);

                                String sb = m_messages.GetMessage("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_02", "{0} failed. Field '{1}' Value: {2}");
                                sb = sb.replace("{0}", FunctionName);
                                sb = sb.replace("{1}", strFieldFrom);
                                sb = sb.replace("{2}", strFieldTo);

                                throw new XoneGenericException(-9000, sb);
                            }

                            // While this flag is set, RestoreTranslatedValues on this object does
                            // nothing.
                            m_bIsRestoring = true;
                            if (!strFieldFrom.equals("self"))
                                obj.SetPropertyValue(strFieldFrom, vl);

                            m_bIsRestoring = false;

                            coll.AddItem( obj);
                        }
                    }

                    if (obj != null)
                    {
                        str = FieldName;
                        strFieldTo = FieldPropertyValue(str, "targetfield");

                        if (StringUtils.IsEmptyString(strFieldTo))
                        {
                            String sb = m_messages.GetMessage("SYS_MSG_OBJ_NOXLATTARGET", "{0} failed. Field '{1}' has no 'targetfield' or it's misspelled.");
                            sb = sb.replace("{0}", FunctionName);
                            sb = sb.replace("{1}", strFieldTo);

                            throw new XoneGenericException(-8888, sb);
                        }

                        if (!obj.FieldExists(strFieldTo))
                        {
                            String sb = m_messages.GetMessage("SYS_MSG_OBJ_XLATMISSINGFLD", "{0} failed. Field '{1}' is missing in derived object.");
                            sb = sb.replace("{0}", FunctionName);
                            sb = sb.replace("{1}", strFieldTo);

                            throw new XoneGenericException(-8889, sb);
                        }

                        Object vl1 = get(str);
                        obj.put( strFieldTo, vl1);

                        // When the target is the comparison field itself, the object's translated
                        // values are refreshed again.
                        if (strFieldTo.equals(FieldPropertyValue(str, "cmpfield")))
                        {
                            str = FieldPropertyValue(str, "xlat");
                            RestoreTranslatedValues( obj, str, strFieldTo);
                        }
                    }
                }
            }
        } // Is Xlatted?

        return true;
    }

    /**
     * Copies "sourcefld" from Source into "targetfld" for each xlatrefresh action on TargetField.
     * Actions belong to contents whose src is Collection. It always returns true and does nothing
     * while restoring.
     */
    private boolean RestoreTranslatedValues( XoneDataObject Source, String Collection, String TargetField) throws Exception
    {
        if (Source != null)
        {
            if (!m_bIsRestoring)
            {
                XmlNode xlrNode = m_owner.GetNode("xlatrefresh");
                if (xlrNode != null)
                {
                    XmlNodeList contList = m_owner.GetNodeList("contents", "src", Collection);
                    for( int i = 0; i< contList.count();i++)
                    {
                        XmlNode node = contList.get(i);
                        String strCnt = XmlUtils.GetNodeAttr(node, "name");
                        XmlNodeList nodeList = xlrNode.SelectNodes("action", "coll", strCnt);
                        for( int j = 0; j < nodeList.count(); j++)
                        {
                            XmlNode xrnode = nodeList.get(j);
                            String str = XmlUtils.GetNodeAttr(xrnode,"changefld");
                            if( str.equals(TargetField))
                            {
                                boolean bUseThis;
                                bUseThis = true;

                                String strFieldTo = XmlUtils.GetNodeAttr(xrnode, "targetfld");

                                XmlNode propNode = m_owner.GetNode("prop", "name", strFieldTo );
                                XmlUtils.GetNodeAttr(propNode, "type");

                                String strFieldFrom = XmlUtils.GetNodeAttr(propNode, "cmpfield");
                                // Only target props with a "cmpfield" are refreshed. Any field
                                // other than "self" also needs its "cmpvalue" to equal Source's
                                // value.
                                if (!StringUtils.IsEmptyString(strFieldFrom))
                                {
                                    if (!strFieldFrom.equals("self"))
                                    {
                                        str = XmlUtils.GetNodeAttr(propNode, "cmpvalue");

                                        String strCmpType = Source.FieldPropertyValue(strFieldFrom, "type");

                                        Object vl = GetValueFromString(str, strCmpType);
                                        if (vl instanceof String)
                                        {
                                            str = vl.toString();
                                            // A bare "''" becomes the empty string.
                                            if (str.charAt(0) == '\'' && str.charAt(str.length() - 1) == '\'')
                                            {
                                                if (str.length() > 2)
                                                    str = str.substring(1, str.length() - 1);
                                                else
                                                    str = "";
                                            }
                                            vl = str;
                                        }

                                        Object vl1 = Source.GetPropertyValue(strFieldFrom);
                                        str = vl1.getClass().getName().toLowerCase();
                                        if (str.equals("int") || str.equals("byte"))
                                            vl1 = NumberUtils.SafeToLong(vl1);
                                        else if (str.equals("single") || str.equals("decimal"))
                                            vl1 = NumberUtils.SafeToDouble(vl1);

                                        bUseThis = vl.equals(vl1);
                                    }

                                    if (bUseThis)
                                    {
                                        strFieldFrom = XmlUtils.GetNodeAttr(xrnode, "sourcefld");
                                        put(strFieldTo, Source != null ? Source.get(strFieldFrom) : null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Bit props are skipped here because they are written through PutBitmappedProperty.
     */
    private boolean DoRestoreMapValues( XoneDataCollection Collection, String FieldName, ResultSet Data) throws Exception
    {

        boolean bUpdate = true;

        XmlNodeList nodeList = m_owner.GetNodeList("prop","linkedto", FieldName);
        for( int i = 0; i < nodeList.count(); i++ )
        {
            XmlNode node = nodeList.get(i);
            if( StringUtils.IsEmptyString( XmlUtils.GetNodeAttr(node,"bit") ) )
            {
                String strFieldTo = XmlUtils.GetNodeAttr(node,"name");

                String strFieldFrom = XmlUtils.GetNodeAttr(node,"linkedfield");

                Object value=null;
                if( Data!=null )
                {
                    try
                    {
                        value = Data.getValue( strFieldFrom, m_owner.getTypeFromXml(m_owner.PropType( strFieldFrom)) );
                    }
                    catch( Exception e )
                    {
                        // Retry the restore using objects instead of a result set
                        Collection.setUseObjectsInRestore(true);
                        Data.close();
                        // This retry only ends because the flag stays set: the second pass finds
                        // the collection in object mode and never builds a result set again.
                        return RestoreMappedFields( FieldName );
                    }
                }

                if(bUpdate)
                    put(strFieldTo, value);
            }
        }
        Data.close();
        return true;
    }

    private boolean DoRestoreMapValues( XoneDataCollection Collection, String FieldName, XoneDataObject Source) throws Exception
    {

        boolean bUpdate = true;

        final String FunctionName = "CXoneDataObject::DoRestoreMapValues";

        XmlNodeList nodeList = m_owner.GetNodeList("prop", "linkedto", FieldName);
        for( int i = 0; i < nodeList.count(); i++ )
        {
            XmlNode node = nodeList.get(i);
            if (StringUtils.IsEmptyString(XmlUtils.GetNodeAttr(node, "bit")))
            {
                String strFieldTo = XmlUtils.GetNodeAttr(node, "name");
                String strFieldFrom = XmlUtils.GetNodeAttr(node, "linkedfield");

                Object o;
                // A null Source clears each linked prop. A linked field missing from Source throws
                // -2444.
                if (Source != null)
                {
                    if (!Source.FieldExists(strFieldFrom))
                    {
                        String sb = m_messages.GetMessage("SYS_MSG_OBJ_RESTOREMAPFLDFAIL_03", "{0} failed. Cannot find linked field '{1}' to restore field '{2}' in object {3}");
                        sb = sb.replace("{0}", FunctionName).replace("{1}", strFieldFrom).replace("{2}", strFieldTo);
                        sb = sb.replace("{3}", Source.getName());

                        throw new XoneGenericException(-2444, sb);
                    }
                    o = Source.get(strFieldFrom);
                }
                else
                    o = null;

                if (bUpdate)
                    put( strFieldTo, o);
            }
        }
        return true;
    }

    private String ProtectString(String Text, long Flags)
    {
        throw new UnsupportedOperationException("No soportado en esta versi\u00ef\u00bf\u00bdn.");
    }
// End of method

    /**
     * A value that fails validation is dropped with no change. Validation may also replace the
     * value before it is written.
     */
    private void PutBitmappedProperty( String FieldName, Object Value) throws Exception
    {

        boolean bUpdate = true;

        String str = FieldPropertyValue(FieldName, "validate");
        if (StringUtils.ParseBoolValue(str, false))
        {
            boolean bAllow = false;
            final XoneValidateData vd = new XoneValidateData(Value);
            if (!ValidateFieldValue(FieldName, vd))
            {
                if (!bAllow)
                    return;
                else
                    bUpdate = false;
            }

            Value = vd.getValue();
        }

        if (bUpdate)
        {
            String strFld = FieldPropertyValue(FieldName, "linkedto");
            if (!StringUtils.IsEmptyString(strFld))
            {
                String strVal = FieldPropertyValue(FieldName, "bit");
                if (!StringUtils.IsEmptyString(strVal))
                {
                    int n;
                    int nBit = NumberUtils.SafeToInt(strVal);

                    Object vl = GetPropertyValue( strFld);
                    if (vl instanceof String)
                    {
                        str = vl.toString();
                        n = str.length();
                        // A text that is too short gets nBit + 1 zeros on the left, which always
                        // leaves the target index in range.
                        if (nBit > n - 1 || n == 0)
                        {
                            strVal = "";
                            for(int i = 0; i < nBit + 1; i++)
                                strVal +="0";

                            str = strVal + str;
                            n = str.length();
                        }
                        final int i = NumberUtils.SafeToInt(Value);
                        final char[] tmp = str.toCharArray();
                        // Bit 0 is the rightmost character. For example, "101" with bit 4 is first
                        // padded to "00000101" (n = 8), and index 8 - 4 - 1 = 3 is set.
                        tmp[n - nBit - 1] = i==0 ? '0' : '1';
                        str = new String(tmp);
                        vl = str;
                    }
                    else
                    {
                        final long lVal = NumberUtils.SafeToLong(vl);
                        final int i = NumberUtils.SafeToInt(Value);

                        // Java uses only the low 6 bits of the shift count on a long, so bit 64
                        // acts as bit 0. For example, value 5 with bit 1 and a nonzero Value gives
                        // 7; any nonzero Value sets the bit.
                        final long lMask = 1L << nBit;
                        long l2;
                        l2 = lVal;
                        l2 &= ~lMask;      //mask it off
                        if(0 != i )
                            l2 |= lMask;
                        vl = l2;
                    }
                    // The bit is written into the host field named by "linkedto", and then change
                    // handling runs for the bit prop itself.
                    SetPropertyValue(strFld, vl);
                    OnChange(FieldName);
                }
            }
        }
    }
 // End of method

    /**
     * Field macros are expanded first. The value is inserted last, so any "##" text inside the
     * value is never expanded as a macro.
     */
    private String ProcessMask( String Mask, Object Value) throws Exception
    {
        if( Mask.indexOf("##FLD_")!=-1)
        {
            Mask = ReplaceFieldValueMacros(Mask, "##FLD_");
        }

        int k = Mask.indexOf("##NONULL_");
        while( k!=-1 )
        {
            int x = Mask.indexOf("##",k+1);
            // An unterminated macro stops the scan and is left in the mask.
            if( -1==x)
                break;
            // 9 is the length of "##NONULL_". The name runs up to the next "##", and a nonzero
            // numeric field becomes "1", otherwise "0".
            String strTmp = Mask.substring(k + 9, x);
            if (0L != NumberUtils.SafeToLong(GetPropertyValue(strTmp)))
                strTmp = "1";
            else
                strTmp = "0";
            Mask = StringUtils.Replace( Mask, Mask.substring(k,x+2), strTmp );
            k = Mask.indexOf("##NONULL_");
        }

        if( m_owner.getOwnerObject() != null && ( Mask.indexOf("##OWN_") != -1))
        {
            Mask = ReplaceFieldValueMacros(Mask, "##OWN_");
        }

        String strTmp = DevelopObjectValue( Value);

        // A quoted value is inserted without its quotes. For example, "##NONULL_QTY##-##VAL##"
        // with QTY 3 and value 'A' gives "1-A".
        if( strTmp.startsWith("'"))
            strTmp = strTmp.substring( 1, strTmp.length() - 1);

        strTmp = StringUtils.Replace(Mask, "##VAL##", strTmp);

        return strTmp;
    }
	
	protected Object GetItem(String FieldName) throws  Exception
	{
		Object result = null;
		
		// Empty names yield null. Otherwise the first character picks the path: "$" is a formula,
		// "%" is bitmapped, and anything else goes by the owner's field definitions.
		if (StringUtils.IsEmptyString(FieldName))
			return result;
			
		//$test(1,2)
		//%formula(2,3)
		switch (FieldName.charAt(0))
		{
		case '$': //Indexed formula
			result = GetFormulaProperty(FieldName);
			break;
		case '%':
			result = GetBitmappedProperty(FieldName);
			break;
		default:
			if (m_owner.IsFormulaProperty(FieldName))
				result = GetFormulaProperty(FieldName);
			else if (m_owner.IsBitProperty(FieldName))
				result = GetBitmappedProperty(FieldName);
			else
			{
				String strType = FieldPropertyValue(FieldName, "type");
				// This is true only when the type is exactly "B". The title is the fallback, and a
				// non-empty stored value replaces it.
				if (!(StringUtils.IsEmptyString(strType) || !strType.equals("B")))
				{
					//Es una propiedad Boolean.					
					result = PropertyTitle(FieldName);
					Object normal = GetNormalProperty(FieldName);
					String strValue = StringUtils.SafeToString(normal);
					if (!StringUtils.IsEmptyString(strValue))
						result = strValue;
				}
				else
				{					
					Object obj = null;
					
					//Si la colección está en modo deferred y este es el item actual, los datos se
					//buscan primero en la instancia actual y, si no están, en la colección.
					if (m_owner.getDeferredLoad() && m_bIsCurrentItem)
					{
						 // The local map wins. The collection is asked only when the map has no
						 // non-null value, and a value found there is cached here for later reads.
						 if (m_lstNormalProperties.containsKey(FieldName))
				            	obj = m_lstNormalProperties.get(FieldName);
						 
						 if (obj == null)
						 {
							 obj = m_owner.GetCurrentItemValue(FieldName);
							 
							 if (obj == null)
							 {
								String strLinkedTo = FieldPropertyValue(FieldName, "linkedto");
								
								if (!StringUtils.IsEmptyString(strLinkedTo))
								{
									if (!(m_owner.getConnection().IsOuterJoinSupported()) && (!StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "linkedfield")) ))
									{
										//Sin outer joins hay que recuperar los campos del
										//mapped field al que está linkeado.
										RestoreMappedFields(strLinkedTo);
										
										//Me fijo si con todo esto el campo está en la lista.
										if (m_lstNormalProperties.containsKey(FieldName))
							            	 return m_lstNormalProperties.get(FieldName);								
									}
								}
									
								// A missing value takes the field's null default rather than plain
								// null.
								return(AdjustNullValue(FieldName));								
							 }
							 else
							 {
								 if (obj != null)
									m_lstNormalProperties.put(FieldName, obj);
							 }
						 }
						 
						 result = ProcessValue(FieldName, obj);						 
					}
					else
					{
						result = GetNormalProperty(FieldName);
					}
				}
			}

			break;
		}
		
		return result;
	}

	/**
	 * Evaluates a formula property. Defined fields use their own "formula" and "type"; unknown
	 * names are evaluated directly.
	 */
	private Object GetFormulaProperty(String FieldName) throws Exception
	{
		
		Object result;

		boolean bDirect = false;
		
		String FunctionName = "XoneDataObject::GetFormulaProperty";
		String strField = FieldName;
		String strFormula, strType;

		if (FieldExists(strField))
		{
			strFormula = FieldPropertyValue(strField, "formula");
			if (StringUtils.IsEmptyString(strFormula))
				return AdjustNullValue(FieldName);
			strType = FieldPropertyValue(strField, "type");
		}
		else
		{
			bDirect = true;
			strFormula = FieldPropertyValue(strField, "formula");
			if (StringUtils.IsEmptyString(strFormula))
				strFormula = strField; //Estoy en modo directo {p.ej up(...)}				
			strType = FieldPropertyValue(strField, "type");
			if (StringUtils.IsEmptyString(strType))
				strType = "N6";
		}

		//Si es un acceso directo por la formula, "strType" puede estar vacío.
		if (!bDirect) 
		{
			// For a defined field, an empty type means no evaluation, and the null default is
			// returned.
			strType = FieldPropertyValue(strField, "type");
			if ( StringUtils.IsEmptyString(strType))
				return AdjustNullValue(strField);
		}

		FormulaParser fp = new FormulaParser(m_messages);

		// A parse result of -1 aborts with code -6500, naming the formula.
		if (fp.ParseFormula(strFormula) == -1) //Si hay error
		{
			String str = m_messages.GetMessage("SYS_MSG_OBJ_GETFORMULAPROPFAIL_01", "{0} failed. Error in formula '{1}'");
			str = str.replace("{0}", FunctionName);
			str = str.replace("{1}", strFormula);
			throw(new XoneGenericException(-6500, str));
		}

		Vector<Object> lst = fp.getStack().getTokenList();
		
		//Modo directo: una única propiedad externa que puede evaluar la aplicación.
		if (lst.size() == 1)
		{
			// Example: a single token "ext.[total]" becomes "total" and is handed to the
			// application. If PostFieldEvaluation returns false, the token loop below handles it
			// instead.
			String str = lst.elementAt(0).toString();
			if (str.startsWith("ext.") && (getOwnerApp().getEvalNotifier() != null))
			{				
				str = str.substring(4, str.length());
				if (str.startsWith("[") && str.endsWith("]"))
				{
					//Saco los "[" y "]" y le pido a la app que evalue el campo.
					str = str.substring(1, str.length() - 1);
					
					if (getOwnerApp().PostFieldEvaluation(this, str))
					{
						return ProcessValue(FieldName, null);
					}
				}
			}
		}
		
		//Si la forma directa no es viable, entonces hacemos el proceso largo
		
		String strTemp;
		Object fieldValue;
		
		for (int i = 0; i < lst.size(); i++)
		{
			Object token = lst.elementAt(i);
			if (token instanceof String)
			{
				boolean bExt = false;
				strTemp = token.toString();
				if (!FormulaUtils.IsOperator(strTemp))
				{
					if (strTemp.startsWith("ext."))
					{
						strTemp = strTemp.substring(4, strTemp.length());
						bExt = true;
					}
					
					strTemp = strTemp.trim();
					if (strTemp.charAt(0) == '[' && strTemp.charAt(strTemp.length() - 1) == ']')
					{
						String strName = strTemp.substring(1, strTemp.length() - 1);
						fieldValue = null;
						if (!bExt)
							fieldValue = GetPropertyValue(strName);
						else
							fieldValue = GetExternalFieldValue(strName);
						
						if ((strTemp.charAt(0) == '\'' || strTemp.charAt(strTemp.length() - 1) == '\'') && strType.charAt(0) != 'T')
						{
							//{0} failed. There is an error in formula '{1}'. {2} type mismatch.
							String str = m_messages.GetMessage("SYS_MSG_OBJ_GETFORMULAPROPFAIL_02", "{0} failed. There is an error in formula '{1}'. {2} type mismatch.");
							str = str.replace("{0}", FunctionName);
							str = str.replace("{1}", strFormula);
							str = str.replace("{2}", strName);
							throw(new XoneGenericException(-6501, str));
						}

						// The replacement keeps the list size and index unchanged, so the loop
						// moves straight on to the next token.
						lst.removeElementAt(i);
						lst.insertElementAt(fieldValue, i);
					}
					//Literal entre comillas simples: se quitan las comillas.
					else if (strTemp.startsWith("'") && strTemp.endsWith("'") && strTemp.length() >= 2)
					{						
						lst.removeElementAt(i);
						lst.insertElementAt(strTemp.substring(1, strTemp.length() - 1), i);
					}
					else
					{
						// Bare tokens become Long when they parse, else Double: "12" gives 12L and
						// "1.5" gives 1.5. Anything else, such as a function name, stays a String.
						try {
							long longValue = Long.parseLong(strTemp);

							lst.removeElementAt(i);
							lst.insertElementAt(longValue, i);
						} catch (NumberFormatException e) {
							try {
								double doubleValue = Double.parseDouble(strTemp);
								lst.removeElementAt(i);
								lst.insertElementAt(doubleValue, i);
							} catch (NumberFormatException e2) {
							}
						}
					}
				}
			}
		}

		if (!StringUtils.IsEmptyString(strType))
			fp.setType(strType);
		
		result = fp.EvaluateFormula();
		
		//Si el resultado es String y tiene el attr trim en true, entonces lo trimeo.
		if (result != null)
		{
			if (result instanceof String)
			{
				String str = result.toString();
				String strTrim = FieldPropertyValue(FieldName, "trim");
				
				// Every accepted value, including "left", trims both ends.
				if (strTrim.equals("true") || strTrim.equals("yes") 
						|| strTrim.equals("1") || strTrim.equals("both") || strTrim.equals("left")
						)
					str = str.trim();
				
				result = str;
			}
			
			//Se redondea el resultado a la cantidad de decimales indicada en type. Ej.
			//N2 == redondeo a 2 decimales.
			if (result instanceof Double)
			{
				// Example: type "N2" rounds 3.14159 to 3.14. A one-letter type such as "N" skips
				// rounding, and Long results are never rounded.
				if (strType.length() > 1)
				{
					String str =  strType.substring(1, strType.length());
					
					int nDecimals;
					if (! StringUtils.IsEmptyString(str) )
						nDecimals = NumberUtils.SafeToInt(str);
					else
						nDecimals = 0;
					
					Double d = NumberUtils.SafeRound((Double) result, nDecimals);
					result = d;
				}
			}
		}
		else
			result = null;
		
		if (!bDirect && (result != null))
		{
			// ConcurrentHashMap rejects null values, hence the null check. Direct-mode results are
			// not cached because FieldName is then the formula text itself.
			m_lstNormalProperties.put(FieldName, result);
		}

		return result;
	}
	
	/**
	 * Resolves a named param of the "ext-formula" node. A "value" attribute wins over "sql", and
	 * the type defaults to "T". Returns null when the node or the param is missing.
	 */
	private Object GetExternalFieldValue(String FieldName) throws Exception
	{
		ResultSet rs = null;
		Object fieldValue = null;
		
		String FunctionName = "CXoneDataObject::GetExternalFieldValue";
		
		XmlNode externalNode = GetNode("ext-formula");
		if (externalNode != null)
		{
			XmlNode node = externalNode.SelectSingleNode("param", "name", FieldName);
			if (node != null)
			{
				String strValue = XmlUtils.GetNodeAttr(node, "value");
				String strType = XmlUtils.GetNodeAttr(node, "type");
										
				if (StringUtils.IsEmptyString(strType))
					strType = "T"; 
				
				if (!StringUtils.IsEmptyString(strValue))
				{
					strValue = PrepareSqlString(strValue);						
					fieldValue  = GetValueFromString(strValue, strType);
				}
				else
				{
					String strSQL = XmlUtils.GetNodeAttr(node, "sql");
					if (!(StringUtils.IsEmptyString(strSQL)))
					{
						//El atributo "cache" se lee, pero no cambia la consulta.
						if (StringUtils.IsEmptyString(XmlUtils.GetNodeAttr(node, "cache"))) {}
						
						strSQL = PrepareSqlString(strSQL);
						
						// Macros are expanded only when the text contains "##".
						if (strSQL.indexOf("##") != -1)
							strSQL = m_owner.EvaluateAllMacros(strSQL);
						
						try {
							if (m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode())
							{
								Utils.DebugLog("XoneDatabase.log", "ext-formula[" + FieldName + "]: " + strSQL);
							}
							                                                                   			
							rs = m_owner.getConnection().CreateRecordset(strSQL);
						
							if (rs == null)
							{
								//{0} failed. Error executing SQL statement ({1})
								String str = m_messages.GetMessage("SYS_MSG_OBJ_GETEXTFORMULAFAIL", "{0} failed. Error executing SQL statement ({1})");
								str = str.replace("{0}", FunctionName);
								str = str.replace("{1}", strSQL);
								// This throw is inside the try, so the catch below rewraps it.
								// Callers see code -1999 only as text appended to a -10171 error.
								throw(new XoneGenericException(-1999, str));
							}
							
							strValue = XmlUtils.GetNodeAttr(node, "field");
							if (StringUtils.IsEmptyString(strValue))
								strValue = "N";
							
							// Only the first row is read, and the column defaults to "N".
							if (rs.next())
								fieldValue = rs.getValue(strValue, m_owner.getTypeFromXml(strType));
							
	
							rs.close();
							rs = null;
						
							if (fieldValue == null)
							{
								//Valor por defecto según el tipo
								switch (strType.charAt(0))
								{
								case 'T':
									return "";
								case 'N':
									if (strType.length() == 1)
										return (long) 0;
									else
										return  (double) 0;
								case 'D':
									return java.util.Calendar.getInstance();
								default:
									return fieldValue;
								}
							}
							
						}catch(Exception Err)
						{
							if (rs != null) 
								try {
									rs.close();
								} catch (SQLException e) {
									
								}
							String errMsg = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
							errMsg = errMsg.replace("{0}", FunctionName);
							
							errMsg = errMsg.concat(Err.getMessage());
							
							throw (new XoneGenericException(-10171, errMsg));
						}
					}
					
					// This is reached whenever "value" is empty, even after the SQL branch. A
					// script then replaces a non-null SQL result, or sets it to null if the script
					// fails. A null SQL result has already returned its type default and never
					// gets here.
					if (node.SelectSingleNode("script") != null)
					{
						if (!DoRunScript(node, null))
							fieldValue = null; 
						else
						{
							//El valor de retorno del script queda en la pila de la aplicación.
							fieldValue = getOwnerApp().PopValue();
						}
					}
				}						
			}								
					
		}
		
		return fieldValue;
	}
	
	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) {
		// A new manager is built on every call, carrying the current parameters.
		XoneVBSPropertyManager vbsMgr = new XoneVBSPropertyManager(PropertyName, this, getOwnerApp(), this.GetTypeInfo(PropertyName)); 
		vbsMgr.setParameters(PropertyParams);
		
		return vbsMgr;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		return getOwnerApp().GetTypeInfo("XoneDataObject", ElementName);		
	}

	@Override
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception {
		Object result = null;
		
		// Names are matched case-insensitively, and unknown ones throw -92101.
		String strFunction = FunctionName.toLowerCase();
		
		if (strFunction.equals("clearallvariables"))
		{
			ClearAllVariables();			
		}
		else if (strFunction.equals("clone"))
			result = WrapClone(FunctionParams);
		else if (strFunction.equals("contents"))
			result = WrapContents(FunctionParams);
		else if ( strFunction.equals("contentscount") || strFunction.equals("dirty") || strFunction.equals("idfieldname") ||
				  strFunction.equals("ownerapp") || strFunction.equals("ownercollection"))
			result = WrapNormalProperty(strFunction, FunctionType, FunctionParams);
		else if (strFunction.equals("create"))
		{
			// Scripts sometimes pass the arguments wrapped in one Object[]. It is unwrapped so
			// Create sees the real argument list.
			if ((FunctionParams.length == 1) && (FunctionParams[0] instanceof Object[]))   //a veces me entra el Object[][]
				result = this.Create((Object[])FunctionParams[0]);
			else
				result = this.Create(FunctionParams);
		}
		else if (strFunction.equals("deleteobject"))
			result = DeleteObject();
		else if (strFunction.equals("executenode"))
			result = WrapExecuteNode(FunctionParams);
		else if (strFunction.equals("fieldpropertyvalue"))
			result = WrapFieldPropertyValue(FunctionName, FunctionType, FunctionParams);
		else if (strFunction.equals("invokemethod"))
			result = WrapInvokeMethod(FunctionParams);
		else if (strFunction.equals("item") || strFunction.equals("olditem"))
			result = WrapItem(FunctionName, FunctionType, FunctionParams);
		else if (strFunction.equals("loadall"))
			result = LoadAll();
		else if (strFunction.equals("objectitem"))
			result = WrapObjectItem(FunctionParams);
		else if (strFunction.equals("objectindex"))
			result = this.getOwnerCollection().ObjectIndex(this);
		else if (strFunction.equals("propertygroup"))
			result = WrapPropertyGroup(FunctionParams);
		else if (strFunction.equals("propertytitle"))
			result = WrapPropertyTitle(FunctionParams);
		else if (strFunction.equals("refresh"))
			result = WrapRefresh(FunctionParams);
		else if (strFunction.equals("save"))
			result = Save();
		else if (strFunction.equals("setownercoll"))
			result = WrapSetOwnerColl(FunctionParams);
		else if (strFunction.equals("variables"))
			result = WrapIndexedProperty(FunctionName, FunctionType, FunctionParams);
		else if (strFunction.equals("bind"))
			result = WrapBindFunction(FunctionParams);
		else if (strFunction.equals("loadfromjson"))
			result = loadFromJson(FunctionParams);
		else
			throw (new XoneGenericException(-92101, "Funcion/metodo/propiedad " + FunctionName + " desconocida."));
		
		return result;
	}
	
	/**
	 * FunctionType 1 is a Let taking (key, value), and 2 is a Get taking (key); other types return
	 * null. A String key looks up by name, and anything else by index via SafeToInt.
	 */
	private Object WrapIndexedProperty(String FunctionName, int FunctionType, Object[] FunctionParams) throws XoneGenericException
	{
		Object result = null;
		
		CheckNullParameters(FunctionName, FunctionParams);
		
		String strName = FunctionName.toLowerCase();
		
		switch (FunctionType)
		{
			case 1:
				//Es un Let
			{
				CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
				if (FunctionParams[0] instanceof String)
				{
					if (strName.equals("variables"))					
						putVariables(FunctionParams[0].toString(), FunctionParams[1]);
				}
				else
				{
					if (strName.equals("variables"))
						putVariables(NumberUtils.SafeToInt(FunctionParams[0]), FunctionParams[1]);
				}
			}
			break;
			
			case 2:
				//  Es un get
			{
				CheckIncorrectParamCount(FunctionName, FunctionParams, 1);				
				if (FunctionParams[0] instanceof String)
				{
					if (strName.equals("variables"))
						result = getVariables(FunctionParams[0].toString());						
				}
				else
				{
					if (strName.equals("variables"))
					{
						result = getVariables(NumberUtils.SafeToInt(FunctionParams[0]));																		
					}					
				}
			}
			break;
			
		
		}
		
		return result;
	}
		
	/**
	 * Let takes (field, property, value) and Get takes (field, property). Only the first two must
	 * be Strings, and -92109 or -92110 marks which one failed.
	 */
	private Object WrapFieldPropertyValue(String FunctionName, int FunctionType, Object[] FunctionParams) throws XoneGenericException
	{
		Object result = null;
		
		CheckNullParameters(FunctionName, FunctionParams);		
		
		switch (FunctionType)
		{
			case 1:
				//Es un Let
			{
				
				CheckIncorrectParamCount(FunctionName, FunctionParams, 3);
				
				if (!(FunctionParams[0] instanceof String))
				{
					//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
					String str = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
					str = str.replace("{0}", FunctionName);
					str = str.replace("{1}", "1");
					
					throw(new XoneGenericException(-92109, str));
				}
				
				if (!(FunctionParams[1] instanceof String))
				{
					//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
					String str = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
					str = str.replace("{0}", FunctionName);
					str = str.replace("{1}", "2");
					
					throw(new XoneGenericException(-92110, str));
				}
								
				SetFieldPropertyValue(FunctionParams[0].toString(), FunctionParams[1].toString(), FunctionParams[2].toString());
				
			}
			break;		
			
			case 2:
				//Es un get
			{
				
				CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
				
				if (!(FunctionParams[0] instanceof String))
				{
					//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
					String str = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
					str = str.replace("{0}", FunctionName);
					str = str.replace("{1}", "1");
					
					throw(new XoneGenericException(-92109, str));
				}
				
				if (!(FunctionParams[1] instanceof String))
				{
					//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
					String str = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
					str = str.replace("{0}", FunctionName);
					str = str.replace("{1}", "2");
					
					throw(new XoneGenericException(-92110, str));
				}
				
				try {
					result = FieldPropertyValue(FunctionParams[0].toString(), FunctionParams[1].toString());
				} catch (Exception e) {
					// Any lookup failure is rethrown as code -1 carrying only the message.
					throw (new XoneGenericException(-1, e.getMessage()));
				}
				
			}
			break;			
		}
		
		return result;
	}
	
	/**
	 * Only a XoneDataCollection is accepted as the new owner; anything else throws -92120.
	 */
	private Object WrapSetOwnerColl(Object[] FunctionParams) throws XoneGenericException
	{
		
		CheckNullParameters("SetOwnerColl", FunctionParams);
		CheckIncorrectParamCount("SetOwnerColl", FunctionParams, 1);
		if (!(FunctionParams[0] instanceof  XoneDataCollection))
		{
			//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
			String str = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
			str = str.replace("{0}", "SetOwnerColl");
			str = str.replace("{1}", "1");
			
			throw(new XoneGenericException(-92120, str));
		}
			
		setOwnerCollection((XoneDataCollection) FunctionParams[0]);
		
		return null;
	}
	
	private Object WrapRefresh(Object[] FunctionParams) throws Exception
	{
		// With no arguments the whole object is refreshed. A single String argument is passed to
		// Refresh(String).
		if (FunctionParams == null)
			return Refresh();
		
		if (FunctionParams.length == 0)
			return Refresh();
		
		CheckIncorrectParamCount("Refresh", FunctionParams, 1);
		
		if (!(FunctionParams[0] instanceof String))
		{
			//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
			String str = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
			str = str.replace("{0}", "Refresh");
			str = str.replace("{1}", "1");
			
			throw(new XoneGenericException(-92119, str));
		}
		
		return Refresh(FunctionParams[0].toString());
	}
	
	private Object WrapPropertyTitle(Object[] FunctionParams) throws Exception
	{
		CheckNullParameters("PropertyTitle", FunctionParams);
		CheckIncorrectParamCount("PropertyTitle", FunctionParams, 1);
		if (!(FunctionParams[0] instanceof String))
		{
			//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
			String str = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
			str = str.replace("{0}", "PropertyTitle");
			str = str.replace("{1}", "1");
			
			throw(new XoneGenericException(-92118, str));
		}
		return PropertyTitle(FunctionParams[0].toString());
	}
	
	private Object WrapPropertyGroup(Object[] FunctionParams) throws Exception
	{
		CheckNullParameters("PropertyGroup", FunctionParams);
		CheckIncorrectParamCount("PropertyGroup", FunctionParams, 1);
		if (!(FunctionParams[0] instanceof String))
		{
			//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
			String str = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
			str = str.replace("{0}", "PropertyGroup");
			str = str.replace("{1}", "1");
			
			throw(new XoneGenericException(-92117, str));
		}
		return PropertyGroup(FunctionParams[0].toString());
	}
	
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
				if (! (FunctionParams[0] instanceof XoneDataCollection))
				{
					throw new XoneGenericException(-92116,
							m_messages.GetMessage("SYS_MSG_VBS_TYPEMISMATCH",
									"VBS Runtime Error. Type Mismatch."));
				}
				setOwnerCollection((XoneDataCollection)FunctionParams[0]);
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
                                    strOut1.substring(k + STR_TO_CLOSE.length());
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


    @Override
    public boolean Save() throws Exception
    {
        String strField;


        String strRowID = null;
        String strIDString = GetObjectIdString(true);
        ResultSet rs = null;
        boolean bRegister = false;
        long lPossibleKey = 0;
        boolean bNeedRowID = true;
        boolean bNewObj = false;

        boolean bTransacted = StringUtils.ParseBoolValue(m_owner.CollPropertyValue("transactions"), false);
        XoneConnectionData conn = m_owner.getConnection();
        final String FunctionName = "CXoneDataObject::Save";


        if (m_bReadOnly)
        {
            //Objeto de solo lectura, nada que quardar...
            return true;
        }
        else if (m_owner.getOwnerObject() != null)
        {
            if (m_bDependent && m_owner.getOwnerObject().IsNew())
            {
                //Si pertenezco a otro objeto y el propietario es nuevo, no puedo guardar
                //el valor todavia
                return true;
            }
        }

        String strPK = getIdFieldName();

        //Verificar la propiedad readonly
        String strValue1 = m_owner.CollPropertyValue("readonly");
        if (StringUtils.ParseBoolValue(strValue1, false))
        {
            m_bReadOnly = true;
            return true;
        }

        //
        String strChkID = strIDString;
        if (strChkID.indexOf("'") != -1)
            strChkID = StringUtils.removeChars(strChkID, "'");
        if (strChkID.indexOf(" ") != -1)
            strChkID = StringUtils.removeChars(strChkID, " ");		
        if (strChkID.indexOf(",") != -1)
            strChkID = StringUtils.removeChars(strChkID, ",");
        //

        if (m_bDirty)
        {
            //Verificar que el "No persistent" sea "0"
            if (m_bIsCurrentItem)
            {
                boolean bNoId =  false;

                if (!m_owner.getStringKey())
                {
                    if (m_lObjectId <= 0)
                        bNoId =  true;
                }
                else
                {
                    if (StringUtils.IsEmptyString(m_strObjectId))
                        bNoId =  true;
                    else if (m_strObjectId.compareToIgnoreCase("null") == 0)
                        bNoId =  true;
                }


                if (bNoId)
                {
                    String sb = "{0} failed. Object is current item and has no ID.";
                    sb = sb.replace("{0}", FunctionName);

                    throw new XoneGenericException(-1990, sb);
                }
            }


            if (IsNew())
                bRegister = true;


            if (!BeforeSave())
                return false;
        }






        //SQL Object


        SqlParser sentence = new SqlParser(m_owner.getConnection().getRowIdFieldName(), m_messages);
        sentence.SetTableName(getFixedUpdateObjectName());

        boolean bResult;

        try {

            boolean bStringKey = m_owner.getStringKey();
            boolean bMultipleKey = m_owner.getMultipleKey();
            m_owner.getUpdateObjectName();



            //Iterar las propiedades
            if (m_bDirty)
            {
                boolean bIncremental = 
                        StringUtils.ParseBoolValue(m_owner.CollPropertyValue("incremental-save"), true);
                Enumeration<String> e;



                //Si el modo "incremental" esta habilitado, iterar solo en las propiedades
                //que han sido cambiadas. En caso contrario, iterar TODAS las propiedades
                //del objeto.
                if (bIncremental)
                {
                    //Modo incremental, grabar solo propiedades MODIFICADAS
                    e = m_lstDirtyProperties.elements();
                }
                else
                {
                    //Modo "no-incremental" iterar todo
                    e = m_lstNormalProperties.keys();
                }



                while (e.hasMoreElements())
                {
                    boolean bUpdate;
                    strField = e.nextElement();

                    String strTmp = FieldPropertyValue(strField, "type");
                    //Si el campo es binario saltarlo!!
                    if (!StringUtils.IsEmptyString(strTmp) && strTmp.equals("B")) 
                        continue;

                    bUpdate = true; //Incluir el campo en el UPDATE por default



                    //No incluir la PK numerica simple en el UPDATE
                    if (!bStringKey && !bMultipleKey && strField.equals(strPK))
                        bUpdate = false;


                    //Si hay nombre de objeto para actualizar, excluir los campos internos
                    if (bUpdate && !StringUtils.IsEmptyString(getUpdateObjectName()))
                    {
                        //Si se trata de un campo MAP_ no salvarlo
                        if (strField.startsWith("MAP_"))
                            bUpdate = false;

                        //Si se trata de un campo que inicia con $ o # no salvarlo
                        if (strField.charAt(0) == '$' || strField.charAt(0) == '#')
                            bUpdate = false;

                        //NOTA: Si el campo ROWID_ esta lleno, y en la hash ya tiempo
                        //una valor, entonces el campo no se actualiza!!!
                        if (strField.equals(m_owner.getConnection().getRowIdFieldName()))
                        {
                            if (!StringUtils.IsEmptyString(strChkID) && !strChkID.equals("NULL"))
                                bUpdate = false;
                        }
                    }


                    //Si el campo es READ ONLY, no incluirlo en el UPDATE
                    if (bUpdate)
                    {
                        strValue1 = FieldPropertyValue(strField, "readonly");
                        if (StringUtils.ParseBoolValue(strValue1, false))
                            bUpdate = false;
                    }


                    //Agregar el campo al UPDATE
                    if (bUpdate)
                    {
                        if (strField.equals(m_owner.getConnection().getRowIdFieldName()))
                            bNeedRowID = false;


                        strTmp = strField;

                        //Si el campo tiene ALIAS, usarlo...
                        String strFields;
                        strValue1 = FieldPropertyValue(strTmp, "alias");
                        if (!StringUtils.IsEmptyString(strValue1))
                            strFields = strValue1;
                        else
                            strFields = MapField(strTmp, true);



                        Object value = null;
                        if ( m_lstNormalProperties.containsKey(strField))
                            value = m_lstNormalProperties.get(strField);	    		    	


                        if (!StringUtils.IsEmptyString(FieldPropertyValue(strField, "mapcol")) && value != null)
                        {
                            if (ObjUtils.IsNumeric(value))
                            {
                                long lValue =   
                                        NumberUtils.SafeToLong(value);

                                if (0 == lValue)	    			
                                    value = null;
                                else
                                    value = Long.valueOf(lValue);
                            }
                            else
                            {
                                strValue1 = value.toString();

                                if (StringUtils.IsEmptyString(strValue1))   				
                                    value = null;
                                else
                                    value = strValue1;	    				
                            }
                        }

                        //Encontrar su valor correspondiente
                        strValue1 = DevelopObjectValue(value);
                        if (value instanceof String && !StringUtils.IsEmptyString(strValue1) && strValue1.length() > 2)
                        {
                            if (m_owner.getConnection().HasEscapeChars())
                            {
                                strValue1 = m_owner.getConnection().EscapeString(strValue1.substring(1, strValue1.length()-1));	    				
                                strValue1 = "'" + strValue1 + "'";
                            }
                        }


                        String resolve = reverseResolveFieldName(strFields);
                        sentence.SetFieldValue(resolve, strValue1);

                        //Grabar la propiedad EMBED si aplica
                        if (StringUtils.ParseBoolValue(FieldPropertyValue(strField, "embed"), false))
                            sentence.SetFieldType(resolve, 1);
                    }
                }


                //Generar el comando de actualizacion (UPDATE o INSERT)
                if (sentence.GetFields().size() > 0)
                {
                    if (!IsNew())
                    {
                        //Generar comando SQL (UPDATE)
                        bNewObj = false;


                        if (!bMultipleKey)
                            sentence.SetWhereSentence("WHERE " + strPK + "=" + strIDString);
                        else
                            sentence.SetWhereSentence(GetMultipleKeyString(true));

                        sentence.SetSqlType(3);

                        String strCmd = sentence.RegenerateSql();

                        if (m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode())
                            Utils.DebugLog("XoneDatabase.log",strCmd);


                        if (m_owner.getConnection().ExecuteSqlString(strCmd) == null)                        	
                            return false;


                        sentence.SetSqlType(3);

                        if (m_owner.getMultipleKey())
                        {
                            @SuppressWarnings("unused")
                            String whereClause = " WHERE " + GetMultipleKeyString(true);
                        }
                        else
                        {
                            @SuppressWarnings("unused")
                            String whereClause =  " WHERE " + getIdFieldName() + "=" + GetObjectIdString(true);                        	    		    	
                        }
                    }
                    else
                    {
                        //Generar comando SQL (INSERT)
                        bNewObj = true;
                        strRowID = getRowId();


                        if (m_owner.getConnection().getIsReplicating() || (!bStringKey && !bMultipleKey))
                        {
                            //Garantizar que el registro es unico
                            if (!CheckUniqueFields())
                                return false;

                            if (bNeedRowID)
                            {
                                do
                                {
                                    strRowID = m_owner.GenerateRowId();
                                } while (!m_owner.IsUniqueRowId(strRowID));

                                strValue1 = DevelopObjectValue(strRowID);
                                sentence.SetFieldValue(m_owner.getConnection().getRowIdFieldName(), strValue1);
                                strValue1 = "'" + strRowID + "'";
                            }
                            else
                            {
                                Object idval = GetRawPropertyValue(m_owner.getConnection().getRowIdFieldName());
                                if (idval != null)
                                {
                                    strRowID = idval.toString();
                                    strValue1 = "'" + strRowID + "'";
                                }
                            }

                            sentence.SetSqlType(1);	
                        }


                        String strCmd = sentence.RegenerateSql();

                        if (m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode())
                        {
                            Utils.DebugLog("XoneDatabase.log",strCmd);
                            getOwnerApp().WriteConsoleString(strCmd);
                        }


                        //Ejecutar el INSERT

                        boolean bReplicate = false;

                        if (conn.getIsReplicating())
                        {
                            bReplicate = true;
                            if (m_owner.getOwnerApp().getSelectiveReplication() && !m_owner.getReplicate())
                                bReplicate = false;
                        }

                        if (bTransacted)
                            bTransacted = conn.supportsTransactions();


                        if (bTransacted)
                            conn.beginTrans();

                        @SuppressWarnings("unused")
                        Boolean exec_status = false;
                        Object execResult;

                        if (bReplicate)
                        {
                            if (conn.acceptsParsedSentences())
                                execResult = conn.ExecuteParsedSql(sentence);
                            else
                                execResult = conn.ExecuteSqlString(strCmd);
                        }
                        else
                        {
                            if (conn.acceptsParsedSentences())
                                execResult = conn.ExecuteLocalParsedSql(sentence);
                            else
                                execResult = conn.ExecuteLocalSqlString(strCmd);
                        }

                        if (execResult instanceof Boolean)
                        {
                            boolean execBoolResult = ((Boolean)execResult).booleanValue();
                            if (!execBoolResult)
                            {
                                if (bTransacted)
                                    conn.rollBack();
                                return false;
                            }
                        }
                        else if (execResult instanceof ResultSet)
                        {
                            //Si la propiedad save-result!!
                            String save_result = m_owner.CollPropertyValue("save-result");
                            if (!TextUtils.isEmpty(save_result))
                            {
                                XoneDataCollection coll = m_owner.getOwnerApp().GetCollection(save_result);
                                if (coll != null)
                                {
                                    XoneDataObject obj = coll.CreateObject();
                                    coll.AddItem(obj);
                                    obj.Load((ResultSet)execResult);
                                    m_owner.getOwnerApp().PushValue(obj);
                                }
                            }
                        }
                        //Tengo el RowId, (mi propio client data), encontrar el PK
                        //de this nuevo registro

                        if (!bStringKey && !bMultipleKey)
                        {
                            if (conn.retrievesAutonumericKeys())
                            {
                                //Recuperar la key de manera formal
                                String sRowIDQuoted = strValue1;

                                lPossibleKey = -1;
                                try
                                {
                                    if (!sRowIDQuoted.startsWith("'"))
                                        sRowIDQuoted = "'" + sRowIDQuoted;
                                    if (!sRowIDQuoted.endsWith("'"))
                                        sRowIDQuoted = sRowIDQuoted + "'";

                                    lPossibleKey = conn.RetrieveNumericKey(getFixedObjectName(),strPK, m_owner.getRowIdFieldName(), sRowIDQuoted);
                                }
                                catch (Exception e1)
                                {
                                    //error
                                }
                            }
                            else
                            {
                                /*
                                 * We "assume" if the command was a INSERT, to get the PK file,
                                 * based on the "sync" rowid
                                 */
                                strCmd = "SELECT " + strPK + " FROM " + getFixedObjectName() + " WHERE " + m_owner.getRowIdFieldName() + "=" + strValue1;

                                if (m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode())
                                    Utils.DebugLog("XoneDatabase.log","Save Find Record: "+strCmd);


                                rs = m_owner.getConnection().CreateRecordset(strCmd);

                                if (rs == null)
                                {
                                    strCmd = "DELETE FROM "
                                            + m_owner.getFixedObjectName() + " WHERE " + m_owner.getRowIdFieldName() + "=" + strValue1;
                                    m_owner.getConnection().ExecuteSqlString(strCmd);

                                    String sb = m_messages.GetMessage("SYS_MSG_OBJ_SAVEFAIL", "{0} failed. Cannot get Object ID.");
                                    sb = sb.replace("{0}", FunctionName);

                                    if (bTransacted)
                                        conn.rollBack();


                                    throw new XoneGenericException(-1999, sb);
                                }

                                if (rs.next())
                                {
                                    if (!bStringKey)
                                    {
                                        lPossibleKey = NumberUtils.SafeToLong(
                                                rs.getValue(strPK, m_owner.getIdFieldType()));


                                        if (lPossibleKey == 0)
                                        {
                                            //Error al obtener clave!!
                                            if (!bTransacted)
                                            {
                                                //BORRAR ESTE REGISTRO!!!!!!!!!!!!!!!!!!!!
                                                strCmd = "DELETE FROM "
                                                        + m_owner.getFixedObjectName() + " WHERE " + m_owner.getRowIdFieldName() + "=" + "'" + strRowID + "'";

                                                if (m_owner.getConnection().ExecuteSqlString(strCmd) != null)
                                                {
                                                    String sb = m_messages.GetMessage("SYS_MSG_OBJ_SAVEFAIL_02", "{0} failed. Field '{1}' seems to be non-identity or it is not being updated.");
                                                    sb = sb.replace("{0}", FunctionName);
                                                    sb = sb.replace("{1}", strPK);


                                                    throw new XoneGenericException(-19899, sb);
                                                }

                                                return false;
                                            }
                                            else
                                            {
                                                //Usar transaccion...
                                                conn.rollBack();
                                            }
                                        }
                                    }
                                    else
                                    {
                                        lPossibleKey = -1;
                                    }
                                }

                                rs.close();
                                rs = null;
                            }
                        }//end if - not string key

                        /*Terminado this registro, dejarlo con el estado "normal" (NO NUEVO)*/
                        m_bNewObject = false;
                    }
                }

                /*
                 * Si la PK obtenida es valida, sustituir en la hash
                 * el valor del PK (cualquiera que fuere)
                 */
            }



            if (lPossibleKey > 0)
            {
                if (StringUtils.IsEmptyString(strRowID))
                    getRowId();

                if (!bStringKey)
                {
                    this.put(strPK, lPossibleKey);
                    m_strObjectId = String.format("%s", Long.valueOf(lPossibleKey));
                }

                m_lObjectId = lPossibleKey;

                if (bNeedRowID)
                {
                    //Obligar a esta propiedad a grabar
                    this.put(m_owner.getRowIdFieldName(), sentence.GetRowId());
                }
            }


            //EVENTO INTERNO
            boolean bSaved;
            try
            {
                bSaved = OnSave();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                UndoSave(bNewObj, bTransacted);
                throw e;
            }

            if (!bSaved)
            {
                UndoSave(bNewObj, bTransacted);
                return false;
            }


            bResult = true;


            if (m_lstLinkItems.size() > 0)
            {
                //Podemos guardar los links ahorita
                try
                {
                    bResult = LinkItems();
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    if (lPossibleKey > 0)
                        UndoSave(bNewObj, bTransacted);

                    throw e;
                }
            }


            //Grabar los Contents si hubiere alguno
            if (bResult)
            {
                try
                {
                    bResult = SaveContents();
                }
                catch (Exception e)
                {
                    if (lPossibleKey > 0)
                        UndoSave(bNewObj, bTransacted);

                    throw e;
                }
            }



            //Grabar los links que queden pendientes tras los contents
            if (bResult && m_lstLinkItems.size() > 0)
            {
                try
                {
                    bResult = LinkItems();
                }
                catch (Exception e)
                {
                    if (lPossibleKey > 0)
                        UndoSave(bNewObj, bTransacted);

                    throw e;
                }
            }


            if (bResult)
            {
                Object obj = conn.commit();
                if (obj != null)
                {
                    if (obj instanceof ResultSet)
                    {
                        ResultSet rsResult = (ResultSet)obj;


                        String save_result = m_owner.CollPropertyValue("save-result");
                        if (!TextUtils.isEmpty(save_result))
                        {
                            XoneDataCollection coll = m_owner.getOwnerApp().GetCollection(save_result);
                            if (coll != null)
                            {
                                XoneDataObject objData = coll.CreateObject();
                                coll.AddItem(objData);

                                if (rsResult.next())
                                    objData.Load(rsResult);
                                m_owner.getOwnerApp().PushValue(objData);
                            }
                        }
                    }
                }

                SetDirty(false);

                if (bRegister)
                    m_owner.RegisterObjectKey(this);                
            }
            else
            {
                if (lPossibleKey > 0)
                    UndoSave(bNewObj, bTransacted);
                else
                {
                    if (bTransacted)
                        conn.rollBack();
                }
            }


        }
        catch (XoneGenericException e)
        {
            e.printStackTrace();

            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e1) { }
            }


            //CANCELAR transaccion
            if (bTransacted)
                conn.rollBack();


            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e1) { }
            }


            //CANCELAR transaccion
            if (bTransacted)
                conn.rollBack();

            throw new XoneGenericException(-10111, e.getMessage());
        }


        return bResult;
    }

    @Override
    public XoneDataCollection Contents(String ContentsName)
            throws XoneGenericException
    {
        XoneDataCollection rtn = null;
        if (m_bContentsLoaded || LoadContents())
        {
            if (m_lstContents == null)
                m_lstContents = new Hashtable<String, XoneDataCollection>();

            if (ContentsName == null) {
                return rtn;
            }
            if (m_lstContents.containsKey(ContentsName))
                rtn = m_lstContents.get(ContentsName);
        }
        return rtn;
    }

    @Override
    public XoneDataCollection Contents(int Index) throws XoneGenericException
    {
        XoneDataCollection rtn = null;

        if (!m_bContentsLoaded)
        {
            if (!LoadContents())
                return rtn;
        }

        if (Index >= m_lstContents.size())
            return rtn;



        Enumeration<String> e = m_lstContents.keys();
        int i = 0;


        while (i < m_lstContents.size())
        {
            String strKey = e.nextElement();
            if (i == Index)
            {
                rtn = m_lstContents.get(strKey);
                return rtn;
            }
            i++;
        }

        return rtn;
    }




    private boolean LoadContents() throws XoneGenericException
    {
        boolean bLoaded = true;
        XmlNodeList nodeList = null;
        final String FunctionName = "CXoneDataObject::LoadContents";

        try
        {
            if (m_lstContents == null)
                m_lstContents = new Hashtable<String, XoneDataCollection>();

            //Eliminar todo
            m_lstContents.clear();


            //Buscar el nodo de contents en la coleccion o en sus padres
            XoneDataCollection coll = m_owner;
            while (coll != null)
            {
                nodeList = coll.GetNodeList("contents");
                coll = coll.getParentCollection();
                if (nodeList.count() != 0) break;
            }

            if (nodeList == null)
                return false;


            for (int i = 0; i < nodeList.count(); i++)
            {
                String strAttr;
                XmlNode contNode = nodeList.get(i);

                XoneApplication ownerApp = getOwnerApp();

                //Cargar los datos del contents
                strAttr = XmlUtils.GetNodeAttr(contNode, "src");
                //Si no existe la collection, mandar error
                XoneDataCollection appColl = ownerApp.GetCollection(strAttr);
                if (appColl == null)
                {
                    String sb = m_messages.GetMessage("SYS_MSG_OBJ_LOADCONTENTFAIL_01", "{0} failed. Cannot find collection '{1}' to create contents '{2}'").replace("{0}", FunctionName).replace("{1}", strAttr);
                    sb = sb.replace("{2}",contNode.getAttrValue("name"));

                    throw new XoneGenericException(-9191, sb);
                }
                XoneDataCollection newColl = appColl.CreateClone();
                if (newColl == null)
                {
                    String sb = m_messages.GetMessage("SYS_MSG_OBJ_LOADCONTENTFAIL_02", "{0} failed. Cannot clone collection '{1}'").replace("{0}", FunctionName).replace("{1}", strAttr);
                    throw new XoneGenericException(-9192, sb);
                }




                strAttr = XmlUtils.GetNodeAttr(contNode, "filter");
                newColl.setLinkFilter(strAttr);

                strAttr = XmlUtils.GetNodeAttr(contNode, "name");
                AddContentsColl(strAttr, newColl);

                //Propiedad XLAT-EXIST
                newColl.setXlatExist(StringUtils.ParseBoolValue(
                        XmlUtils.GetNodeAttr(contNode, "xlat-exist"), true)
                        );

                strAttr = XmlUtils.GetNodeAttr(contNode, "sort");
                if (!StringUtils.IsEmptyString(strAttr))
                    newColl.setSort(strAttr);
            }      		

            //Marcar contents como cargados
            m_bContentsLoaded = true;
        }
        catch (XoneGenericException e)
        {
            throw e;	    	
        }
        catch (Exception e)
        {
            String sb =  m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", FunctionName);
            sb = sb.concat(e.getMessage());


            throw new XoneGenericException(-10131, sb);
        }

        return bLoaded;
    }

    private void AddContentsColl(String ContentsName, XoneDataCollection Collection)
    {
        m_lstContents.put(ContentsName, Collection);
        Collection.setOwnerObject(this);
    }

    private void SetDirty(boolean Value)
    {
        m_bDirty = Value;
        if (!Value)
            m_lstDirtyProperties.removeAllElements();
    }

    private boolean SaveContents() throws Exception
    {
        boolean bAllSaved = true;

        if (m_lstContents != null)
        {
            Enumeration<String> e = m_lstContents.keys();
            XoneDataCollection coll;

            while (e.hasMoreElements())
            {
                String strKey = e.nextElement();
                coll = m_lstContents.get(strKey);

                if (!coll.SaveAll())
                {
                    bAllSaved = false;
                    break;
                }
            }
        }

        return bAllSaved;
    }

    private boolean LinkItems() throws Exception
    {
        int i;
        for (i = 0; i < m_lstLinkItems.size(); i++)
        {

            final LinkData data = m_lstLinkItems.elementAt(i);
            if (CopyLinkFields(data))
            {
                m_lstLinkItems.removeElement(data);
                i--;
            }
        }

        return true;
    }
    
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
	        XmlNodeList props = coll.GetNodeList("prop", "unique-filter", null, true);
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
                    int n = dt.get(Calendar.MONTH) + 1;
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
        return NumberUtils.SafeToInt(GetPropertyValue(FieldName));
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
                String s = m_owner.getKeyFields().elementAt(i);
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
	

	public boolean Load(ResultSet Source) throws Exception  {
		boolean bResult = false;
		String strFieldName = null;

		try {
			m_lstNormalProperties.clear();
			
			// Asegurarse que se ha borrado cualquier dato anterior de los contenidos
			ClearContents();

			int lCount = Source.getColumnCount();
			for (int i=0; i< lCount ; i++)
			{
				strFieldName = Source.getColumnName(i);
				strFieldName = resolveFieldName(strFieldName);

				// Column names are read with index i but values with i + 1, so names here are
				// zero-based and values one-based; keep both offsets in step if this loop changes.
				Object objVal = Source.getValue(i + 1, m_owner.getTypeFromXml(m_owner.PropType(strFieldName)));
				if (objVal != null)
				{
					if (objVal instanceof ResultSet)
					{
						// A nested ResultSet under a "##" name or under ID is kept as a plain
						// value; any other nested ResultSet fills the contents collection of that
						// name, and a failure there makes the whole Load return false.
						if (strFieldName.startsWith("##") || strFieldName.equals("ID"))
						{
							m_lstNormalProperties.put(strFieldName, objVal);
						}
						else
						{
							ResultSet rs = (ResultSet)objVal;
							if (!LoadObjectContents(strFieldName, rs))
								return false;
						}
					}
					else
					{
						m_lstNormalProperties.put(strFieldName, objVal);
					}
				}
				else
				{
					// ConcurrentHashMap rejects null values, so a null column is removed rather
					// than stored, and a later read goes through the fallback lookups in
					// GetNormalProperty.
					m_lstNormalProperties.remove(strFieldName);
				}

				if (!m_owner.getMultipleKey() && strFieldName.equals(getIdFieldName()))
				{
					if (!m_owner.getStringKey())
					{
						m_lObjectId = NumberUtils.SafeToLong(objVal);
						if (0L == m_lObjectId)
						{
							m_bReadOnly = true; // Si el objeto no tiene ID, una vez leido se dejara como RO
						}
						else
						{
							m_strObjectId = String.format("%d", Long.valueOf(m_lObjectId));
						}
					}
					else // Clave alfanumerica
					{
						if (objVal != null) {
							m_strObjectId = objVal.toString();
						}
						m_lObjectId = -1;
					}
				}
			}

			// Loaded values are not pending changes: the dirty list is cleared only after every
			// column is read, then SetDirty(false), and OnLoad runs last so its rules see a clean
			// object.
			m_lstDirtyProperties.removeAllElements();
		
			if (m_owner.getMultipleKey())
			{
				// Built after the loop so that every key part is already in the property map.
				m_strObjectId = GetMultipleKeyString();
				// Un objeto con clave multiple no conserva la clave de ID simple
				m_lObjectId = -1;
			}

			SetDirty(false);
			m_bNewObject = false;

			// Ejecutar las acciones OnLoad correspondientes
			bResult = OnLoad();
		}
		catch(Exception e){
			throw e;
		}

		return bResult;
	}

	/**
	 * Fills the contents collection named ContentsName, or the one named by that field's
	 * "contents" property. Each child object loads from the same cursor, so it reads the row just
	 * reached by next().
	 */
	private boolean LoadObjectContents(String ContentsName, ResultSet Source)
			throws Exception {
		XoneDataCollection cnt = Contents(ContentsName);
		if (cnt == null) {
			String ContentsFromProp = m_owner.FieldPropertyValue(
					ContentsName, "contents");
			if (TextUtils.isEmpty(ContentsFromProp)) {
				getOwnerApp().RegisterError(-1,
						"Cannot find contents with name '" + ContentsName
								+ "'");
				return false;
			}

			cnt = Contents(ContentsFromProp);
			if (cnt == null) {
				getOwnerApp().RegisterError(-1,
						"Cannot find contents with name '" + ContentsName
								+ "'");
				return false;
			}
		}

		cnt.Unlock();

		// Emptied first so that a reload replaces the rows instead of appending to them.
		cnt.Clear();

		while (Source.next()) {
			XoneDataObject nobj = cnt.CreateObject(false);
			if (nobj == null) {
				// The wrapping error is registered only when an error is already recorded;
				// otherwise false is returned without one.
				if (getOwnerApp().getError().getNumber() != 0) {
					getOwnerApp().RegisterError(-1,
							"Cannot create new object for contents '"
									+ ContentsName + "'");
				}
				return false;
			}

			if (nobj.Load(Source) == false) {

				if (getOwnerApp().getError().getNumber() != 0) {
					getOwnerApp().RegisterError(-1,
							"Error loading object data for contents '"
									+ ContentsName + "'");
				}
				return false;
			}

			if (cnt.AddItem(nobj) == false) {
				if (getOwnerApp().getError().getNumber() != 0) {
					getOwnerApp().RegisterError(-1,
							"Cannot add new object to contents '"
									+ ContentsName + "'");
				}
				return false;
			}
		}
		
		// Marked full only after every row loaded; an early return leaves the collection partly
		// filled and not full.
		cnt.setFull(true);

		return true;
	}

	protected boolean OnLoad() throws XoneGenericException {
		/*
		   MODULE:     CXONEDATAOBJECT
		   CALLER:     CXONEDATAOBJECT::LOAD
		   CALLOPT:    Ninguno
		   ARGS:       Ninguno
		   RETURNS:    True si todo fue bien, False si hay algun error
		   INTENTION:  Desencadenar todas las acciones correspondientes cuando un
		               objeto acaba de ser cargado de la base de datos.
				
		   Las acciones a desencadenar es: evaluacion inicial de las propiedades
		   calculadas, y carga (esto debe ser lo ultimo que se ejecute, ya que
		   es posible, mediante el uso de calculo, no acceder a dicha accion)
		*/

		try
		{
			// Dirty formulas are evaluated under the lock before any onload or load action runs,
			// so those actions read evaluated values.
			synchronized(m_formulaLocker)
			{
				if (m_formulas != null){
					Enumeration<String> enm = m_formulas.keys();
					while(enm.hasMoreElements()){
						String key = enm.nextElement();
						XoneEvalData val = m_formulas.get(key);
						if (val.getDirty())
						{
							val.Evaluate();
						}
					}
				}
			}

			// Campos que al cargar disparan la accion ONCHANGE, aqui implementado con "onload".
			XmlNodeList actions = null;
			int i = 0;
			XoneDataCollection coll = getOwnerCollection();
			// Every collection up the parent chain contributes its onload fields, child first; a
			// field marked at several levels fires OnChange once per level.
			do
			{
				actions = coll.GetNodeList("prop", "onload", "true");
				for (i = 0; i < actions.count(); ++i)
				{
					String fieldname = XmlUtils.GetNodeAttr(actions.get(i), "name");
					OnChange(fieldname);
				}
				coll = coll.getParentCollection();
			} while (coll != null);
		
			// Ejecutar las acciones de carga, si las hay
			coll = getOwnerCollection();
			// Load actions come only from the nearest collection, this one or an ancestor, with at
			// least one action; parent actions are not merged in.
			do
			{
				actions = null;
				XmlNode loadNode = coll.GetNode("load");
				if (loadNode != null)
				{
					actions = loadNode.SelectNodes("action");

					if (actions.count() > 0)
						break;
				}
				coll = coll.getParentCollection();
			} while (coll != null);

			if (actions != null)
			{
				for (i = 0; i < actions.count(); ++i)
				{
					final XmlNode action = actions.get(i);
					final String name = XmlUtils.GetNodeAttr(action, "name");
					if (EvaluateNodeRules(action))
					{
						// The first failing action stops the rest, and OnLoad returns false.
						if (!ExecuteNodeAction(action, null))
							return false;
					}
				}
			}

			return true;
		}
		catch(XoneGenericException x)
		{
			throw x;
		}
		catch(Exception e)
		{
	 		String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::AfterLoad");

	  		sb = sb.concat(e.getMessage());

	  		throw new XoneGenericException(-10181, sb);
		}

	}

	protected void OnChange(String FieldName) throws Exception
	{
		XmlNode onchangeNode = GetNode("onchange"), cnode;
		if (onchangeNode == null)
			return;
			
		String strOldChgField = m_strChangeField;
		
		m_strChangeField = FieldName;
		
		boolean b;
		Object[] args = { new CXoneNameValuePair("ChgField", m_strChangeField)};
		cnode = onchangeNode.SelectSingleNode("field", "name", FieldName);
		if (cnode != null)
			b = ExecuteNodeActions(cnode, args);
		else
			b = true;

		// ##ANY## actions run only when the field's own actions succeeded or none exist; their
		// result is ignored.
		if (b)
		{
			// Hay que ejecutar las acciones de tipo ANY si las hay
			cnode = onchangeNode.SelectSingleNode("field", "name", "##ANY##");
			if (cnode != null)
				ExecuteNodeActions(cnode, args);
		}
		
		m_strChangeField = strOldChgField;
	}

	private String GetMultipleKeyString() throws Exception
	{
		return GetMultipleKeyString(false);
	}

	@Override
	public void SetPropertyValue(String FieldName, Object FieldValue) throws Exception {
		// MAP_SYS_ORDER is held in its own field and never passes through MapField or the property
		// map.
		if("MAP_SYS_ORDER".equals(FieldName)){
			mMapSysOrder = NumberUtils.SafeToLong(FieldValue);
		}
		else{
			String strField = m_owner.MapField(FieldName);						
			put(strField, FieldValue);
		}
	}

	public boolean DeleteObject() throws XoneGenericException
	{
		boolean bResult = true;
		boolean bDeleteActions = false;
		String FunctionName = "CXoneDataObject::DeleteObject";
		try
		{
			// For a special collection nothing runs and the method returns true.
			if (!m_owner.getSpecial()) // Si es especial, nunca se podra borrar el objeto
			{
				boolean bDelete = true;
				if (m_bFollowRules)
				{
					bDelete = CanDelete();
				}

				if (bDelete && !m_owner.getSpecial())
				{
					bDeleteActions = true;
				}

				// Pre-delete actions run before the SQL DELETE and post-delete actions after it.
				// When CanDelete refuses, neither runs.
				if (bDeleteActions)
				{
					if (!ExecuteDeleteActions())
					{
						// m_bFollowRules is set back to true before each return or throw in this
						// block; while it is false, CanDelete is skipped.
						m_bFollowRules = true;
						String sb = m_messages.GetMessage("SYS_MSG_OBJ_DELETEOBJFAIL_01", "{0} failed. Pre-delete actions have not been executed.").replace("{0}", FunctionName);

	           			throw new XoneGenericException(-6000, sb);
					}
				}
				
				// The row is deleted only when the object has a name and its ID string is not
				// "NULL"; otherwise only the actions run.
				if ( !StringUtils.IsEmptyString(getObjectName()) && !GetObjectIdString().equals("NULL"))
				{
					if (bDelete)
					{
						String strCmd = "DELETE FROM " + getFixedObjectName() + 
									" WHERE " + getIdFieldName() + "=" +
									GetObjectIdString(true);

	          			if (m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode())
	          			{
	         				Utils.DebugLog("XoneDatabase.log", strCmd);
	          			}

						m_owner.getConnection().ExecuteSqlString(strCmd);
					}
					else
					{
						bResult = false;
						m_bFollowRules = true;
						return bResult;
					}	         		
				}
				
				if (bDelete && bDeleteActions)
				{
					if (!ExecuteDeleteActions(true))
					{
						m_bFollowRules = true;
						String sb = m_messages.GetMessage("SYS_MSG_OBJ_DELETEOBJFAIL_02", "{0} failed. Could not execute post-delete actions.").replace("{0}", FunctionName);

	            		throw new XoneGenericException(-6001, sb);
					}
				}

				m_bFollowRules = true;
			}
		}
		catch(XoneGenericException x)
		{
			throw x;
		}
		catch(Exception e){
			String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", FunctionName);

       		sb = sb.concat(e.getMessage());

       		throw new XoneGenericException(-1001, sb);
		}

		return bResult;
	}
	

	
	public boolean Create(Object[] Params) throws XoneGenericException
	{
		/*
		'* ARGS:       Array de parejas del tipo nombre de campo + valor,
		'*             siendo el nombre de campo un String.
		'*             El formato sera: Nombre(1) + Valor(1) + .. + Nombre(n) + Valor(n)
		'* RETURNS:    True si todo fue bien
		'*
		*/
		String FunctionName = "CXoneDataObject::Create";

	    try
	    {
			int lUBound = Params.length;
			// An odd count means a name without a value, e.g. 3 elements.
			if ((lUBound &1) != 0)
			{
				String sb = m_messages.GetMessage("SYS_MSG_OBJ_CREATEFAIL_01", "{0} failed. Parameter array count must be an even number.").replace("{0}", FunctionName);
				throw new XoneGenericException(-19195, sb);
			}
			
			for (int l1 = 0; l1 < lUBound; )
			{
				Object vv1 = Params[l1++];
				Object vv2 = Params[l1++];
				String str = "";
				
				if (!(vv1 instanceof String))
				{
					String sb = m_messages.GetMessage("SYS_MSG_OBJ_CREATEFAIL_02", "{0} failed. Parameter {1} must be a string.").replace("{0}", FunctionName);
					// l1 has already moved past the pair, so l1 - 2 is the index of the bad name,
					// e.g. 2 for the second pair.
					sb = sb.replace("{1}", StringUtils.SafeToString(l1 - 2));
    				throw new XoneGenericException(-19196, sb);
				}

				str = vv1.toString();
				// Ver si existe este campo
				if (!FieldExists(str))
				{
					String sb = m_messages.GetMessage("SYS_MSG_OBJ_CREATEFAIL_03", "{0} failed. Field '{1}' is not defined in collection '{2}'").replace("{0}", FunctionName).replace("{1}",str);
					sb = sb.replace("{2}", m_owner.getName());
        			throw new XoneGenericException(-19197, sb);
				}

				// Pairs are applied in order, so a later bad pair throws after earlier fields are
				// already set.
				put(str, vv2);
			}
		}
	    catch(XoneGenericException x)
	    {
	    	throw x; 
	    }
		catch(Exception e){
    		throw new XoneGenericException(-1012, 
    				"CXoneDataObject::Create ha fallado." + e.getMessage());
		}
		
		return true;
	}
	
	
	public boolean Refresh() throws Exception
	{
		return Refresh(null);
	}
	
	public boolean Refresh(String Sentence) throws Exception
	{
		boolean bResult = true;
		ResultSet rs = null;
		// With a special collection or an empty ID no query runs and true is returned.
		String strIDString = GetObjectIdString(true);
		String FunctionName = "CXoneDataObject::Refresh" ;
		try
		{
			if(!m_owner.getSpecial() && !StringUtils.IsEmptyString(strIDString))
			{
				String str = Sentence;

				String strPK = getUpdateIdFieldName();
				if(m_owner.getUseRawSql())
				{
					strPK = m_owner.QualifyField(strPK);
				}
				
				// Without a sentence, the access string is used when it contains ##ID##; otherwise
				// refresh SQL is generated on the key field, qualified for raw SQL.
				if (StringUtils.IsEmptyString(str))
				{
					str = m_owner.getAccessString();
					if (str.indexOf("##ID##") == -1)
					{
						str = m_owner.GenerateRefreshSql(strPK);
					}
				}
				
				String strSQL = PrepareSqlString(str);

				// Evaluar macros xtra para las secuencias de refresco
				if(strSQL.contains("##"))
					strSQL = m_owner.EvaluateAllMacros(strSQL);
				
				rs = m_owner.getConnection().CreateRecordset(strSQL);
				
				if(rs == null)
				{
					String sb = m_messages.GetMessage("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.").replace("{0}", FunctionName);
			        throw new XoneGenericException(-1999, sb);
				}

				bResult = true;
				// No row leaves the object unchanged and still returns true.
				if( rs.next())
				{
					bResult = Load(rs);
				}

				rs.close();	
			}
		}
		catch(XoneGenericException x)
		{
			// The cursor is closed on failure and close errors are ignored, so the original
			// exception propagates.
			if(rs != null)
			{
				try{ rs.close();} catch(SQLException e){};
			}
			throw x;
		}
		catch(Exception e){
			if(rs != null)
			{
				try{ rs.close();} catch(SQLException ex){};
			}
			
			String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", FunctionName);

			sb = sb.concat(e.getMessage());

			throw new XoneGenericException(-10121, sb);
		}

		return bResult;
	}

	
	public String PropertyGroup(String FieldName) throws Exception{		
		return this.m_owner.PropetyGroup(FieldName);
	}
	

	@Override
	public String PropertyTitle(String FieldName) throws Exception
	{
		String sVal = "";
		if(m_owner == null)
			return sVal;
		
		sVal = m_owner.PropertyTitle(FieldName);
		if(!StringUtils.IsEmptyString(sVal) && sVal.contains("##"))
		{
			// This marker yields an empty title.
			if(sVal.equals("##XONE_EMPTY_STRING##"))
			{
				sVal = "";
			}
			else
			{
				// Other titles with "##" are expanded; "NULL" becomes empty and surrounding quotes
				// are stripped, e.g. 'Name' becomes Name.
				sVal = PrepareSqlString(sVal, true);
				if(!StringUtils.IsEmptyString(sVal))
				{
					if(sVal.equals("NULL"))
					{
						sVal = "";
					}
					else
					{
						if(sVal.startsWith("\'") && sVal.endsWith("'") && sVal.length() >= 2)
						{
							sVal = sVal.substring(1, sVal.length()-1);
						}
					}
				}
			}
		}
		
		return sVal;
	}


	private boolean ExecuteDeleteActions() throws Exception
	{
		 return ExecuteDeleteActions(false);
	}
	

	protected boolean CanDelete() throws Exception
	{
		boolean bResult = true;
		String strIDString = GetObjectIdString(true);
		XmlNode deleteNode = null, node = null;
		XmlNodeList nodeList = null;
	    try
	    {
			// An empty ID skips all checks and allows deletion.
			if(!StringUtils.IsEmptyString(strIDString))
			{
				XoneDataCollection coll = m_owner;
				// Rules come only from the nearest collection with at least one rule.
				do
				{
					deleteNode = coll.GetNode("delete");
					
					if (deleteNode != null)
					{
						nodeList = deleteNode.SelectNodes("rule");
						if(nodeList.count() > 0)
						{
							break;
						}	
					}	
				
					coll = coll.getParentCollection();
				}while(coll != null);

				if(nodeList != null)
				{
					for(int i = 0; i < nodeList.count(); i++) 
					{
						node = nodeList.get(i);
						// The first false rule returns false before the read-only check, so the
						// read-only exception is thrown only when every rule passes.
						if(!EvaluateRule(node))
						{
							bResult = false;
							return bResult;
						}
					}
				}

				if(StringUtils.ParseBoolValue(m_owner.CollPropertyValue("readonly"), false) == true)
				{
					String sb = m_messages.GetMessage("SYS_MSG_OBJ_CANNOTDELETE", "Cannot delete object. Collection '{0}' is read-only.");
					sb = sb.replace("{0}", m_owner.getName());
			        
					throw new XoneGenericException(-8101, sb);
				}
			}
		}
		catch(XoneGenericException x)
		{
			throw x;
		}
		catch(Exception e){
			String sb = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataObject::CanDelete");

			sb = sb.concat(e.getMessage());

			throw new XoneGenericException(-10151, sb);
		}
	
		return bResult;
	}
	

	protected Object GetNormalProperty(String FieldName) throws Exception
	{
		/*
			'* MODULE:     CXONEDATAOBJECT
			'* CALLER:     Todos los "get" que utilizan propiedades normales
			'* CALLOPT:    Ninguno
			'* ARGS:       FieldName: Nombre del campo
			'* RETURNS:    El valor correspondiente a la propiedad solicitada
			'* INTENTION:  Permitir "enganchar" acciones en el 'get' a traves de campos
			'*             especiales. Si se implementa el
			'*             codigo de recogida de un campo especial en esta funcion
			'*             (igual que PropertyValue), cualquiera que lea DESDE DENTRO
			'*             de las clases que lo necesiten el valor de las propiedades
			'*             calculadas automagicamente recibira datos correctos, as,
			'*             Null o los que se necesiten.
			'*             DE PASO, se consigue que se puedan desencadenar acciones
			'*             a traves de la solicitud de campos de este tipo
		 */

		Object vl = null;
		
		// A missing value is resolved in this order: xlat development, then the current item, then
		// linked fields.
		if(!m_lstNormalProperties.containsKey(FieldName)) 
		{
			if(!StringUtils.IsEmptyString(FieldPropertyValue(FieldName, "xlat")))
			{
				if(!DevelopXlatProperties(FieldName, true))
				{
					String sb = m_messages.GetMessage("SYS_MSG_OBJ_GETNORMALPROPFAIL", "CXoneDataObject::GetNormalProperty failed. Cannot develop slat property '{0}'").replace("{0}", FieldName);
					throw new XoneGenericException(-19199, sb);
				}
				if(m_lstNormalProperties.containsKey(FieldName))
					vl = m_lstNormalProperties.get(FieldName);
			}
			else
			{
				String strLinkedTo;
				// The current item is used when outer joins are supported or the field has no
				// linkedto.
				if(m_owner.getConnection().IsOuterJoinSupported() || ((strLinkedTo = FieldPropertyValue(FieldName, "linkedto")) == null) || StringUtils.IsEmptyString(strLinkedTo))
				{
					if(m_bIsCurrentItem)
					{
						vl = m_owner.GetCurrentItemValue(FieldName);
						if(vl != null)
						{
							// Cached only when non-null, as the map cannot hold null.
							m_lstNormalProperties.put(FieldName, vl);
						}
					}
				} 
				else 
				{
					String strLinkedField = FieldPropertyValue(FieldName, "linkedfield");
					if (strLinkedField != null && !StringUtils.IsEmptyString(strLinkedField))
					{
						RestoreMappedFields(strLinkedTo);
						if(m_lstNormalProperties.containsKey(FieldName)) 
							vl = m_lstNormalProperties.get(FieldName);
					}
				}
			}
		}
		else
		{
			vl = m_lstNormalProperties.get(FieldName);
		}

		// Every path goes through ProcessValue, including cached values.
		return ProcessValue(FieldName, vl);
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////
	// Funciones privadas utilizadas dentro de esta clase

	private Object ProcessValue(String FieldName, Object Value) throws Exception
	{
		/*
			'* MODULE:     CXONEDATAOBJECT
			'* CALLER:     GetNormalProperty
			'* CALLOPT:    Ninguno
			'* ARGS:       FieldName: Nombre del campo a procesar
			'*             Value: Valor del campo a procesar
			'* RETURNS:    Elvalor, procesado mediante todas las reglas que indiquen
			'*             las propiedades para los campos de los objetos de datos,
			'*             y preparado para su devolucion.
			'*             Exactamente igual que GetNormalProperty, pero... si se va
			'*             a hacer un override... hay que tener cuidado en no quitar
			'*             el call a ProcessValue.
		*/
	
		if(Value == null && m_lstXlatProperties.contains(FieldName) && !m_lstDevelopedXlatProperties.contains(FieldName))
		{
			// An xlat field is developed once; its name is recorded so later null reads skip this
			// step.
			if (!DevelopXlatProperties(FieldName, true))
			{
				String sb = m_messages.GetMessage("SYS_MSG_OBJ_PROCESSVALFAIL", "CXoneDataObject::ProcessValue failed. Cannot develop xlat property '{0}'").replace("{0}", FieldName);
    			throw new XoneGenericException(-19991, sb);
			}
        	m_lstDevelopedXlatProperties.addElement(FieldName);
		}

			
		String strType = null;
		Object o;
		
		if (Value == null)
		{
			o = AdjustNullValue(FieldName);
		}
		else
		{
			o = Value;
			if(Value instanceof String) 
			{
				String str = Value.toString();
				strType = FieldPropertyValue(FieldName, "type");

				// Chequear si la propiedad es de tipo especial. Y convertir a string.
				if(StringUtils.IsEmptyString(strType))
				{
					// A field without a type is handled as "T".
					strType = "T";
				}
				
				if(strType.equals("TW")  )	//esta variable de momento es un entero
				{
					int n = NumberUtils.SafeToInt(Value);
					str = getOwnerApp().GetWeekDayName(n);	//se traduce el valor a dia de la semana
				}
				else if(strType.equals("X") )
				{
					if(!StringUtils.IsEmptyString(str))
					{
						// Decodificar el BLOB
						byte[] buffer = Base64.decode(str);
						// Si el blob no va cifrado (se indica por property), se convierte en String
						String strTmp = FieldPropertyValue(FieldName, "hash-type");
						// With a hash-type set, the stored Base64 text is returned as it is.
						if(StringUtils.IsEmptyString(strTmp))	
						{
							// no cifrado, se convierte el String directamente
							str = StringUtils.ReadFromBytes(buffer);
						}
					}
				}
				else //if TC, T, TD
				{
					String strProtect = FieldPropertyValue(FieldName, "protect");
					if(!StringUtils.IsEmptyString(strProtect) && !strProtect.equals("0") && !strProtect.equals("false"))
					{
						str = UnprotectString(str, strProtect);
					}

					int nLen = str.length();
					switch(nLen) 
					{
		     			case 22:	
		     				// A 22-character TC value with '#' at positions 8 and 11 is
		     				// reformatted with dashes, e.g. "AAAABBBB#CC#DDDDDDDDDD" becomes
		     				// "AAAA-BBBB-CC-DDDDDDDDDD".
		     				if(strType.equals("TC") == true && str.substring(8, 9).equals("#") && str.substring(11, 12).equals("#"))
		     				{
		     					strType = str.substring(0, 4) + "-" + str.substring(4, 8) + "-" + str.substring(9, 11) + "-" + str.substring(12, 22);	//el dash se introduce para la conversion
		     					str = strType;
		     				}
		     				break;
		     			case 8:
		     				if(strType.equals("TD") == true)
		     				{
		     					// An 8-character TD value YYYYMMDD becomes DD/MM/YYYY; non-digit
		     					// parts throw NumberFormatException.
		     					str = String.format("%02d" + "/" + "%02d" + "/" + "%04d", Integer.parseInt(str.substring(6, 8)), Integer.parseInt(str.substring(4, 6)), Integer.parseInt(str.substring(0, 4)));
		     				}
		     				break;
		     			default:
		     				break;
					 }
				}

				o = str;
			}
			
			// Double and Float values of N or NC fields are returned truncated to int, e.g. 3.9
			// gives 3.
			if(Value instanceof Double || Value instanceof Float)
			{
				Double dbl = NumberUtils.SafeToDouble(Value);

				if (StringUtils.IsEmptyString(strType))
				{
					strType = FieldPropertyValue(FieldName, "type");
				}
				// Se usa el tipo de la property para decidir si se devuelve un entero.
			
				if ("N".equals(strType) || "NC".equals(strType))
				{
					return dbl.intValue();
				}
			}
			
			// Si el nombre del campo es "MAP_MULTIPLE" o "MAP_REFINE", se elimina su valor
			// de las propiedades normales al devolverlo.
			if(FieldName.equals("MAP_MULTIPLE") || FieldName.equals("MAP_REFINE"))
			{
				// These two fields are removed from the map when read, so a second read goes
				// through the lookup again.
				m_lstNormalProperties.remove(FieldName);
			}
		}
		return o;
	}
	

	private String UnprotectString(String Source, String ProtectCode)
	{
		throw new UnsupportedOperationException("No soportado en esta versi\u00ef\u00bf\u00bdn.");
	}
	
	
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
            		                
            // Includes without a file are skipped. JavaScript includes are loaded with a separate
            // context; a VBScript include that fails to load aborts before any script runs.
            if (!StringUtils.IsEmptyString(strFilename) && "javascript".equalsIgnoreCase(include.getAttrValue("language")))
            	getOwnerApp().LoadJavascriptIncludeFile(strFilename, strCharsetEncoding, new ScriptContext(this));
            else if (!StringUtils.IsEmptyString(strFilename)) {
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
	
	
	/// <summary>
	/// Genera un nuevo valor para un campo del objeto... 
	/// </summary>
	private boolean DoGenerate(XmlNode ActionNode) throws Exception
	{
		ResultSet rs = null;
		XoneDataObject obj;
		Object vl;		

		String FunctionName = "CXoneDataObject::DoGenerate";
		String strTmp = XmlUtils.GetNodeAttr(ActionNode, "field");

		if (!StringUtils.IsEmptyString(strTmp)) {
			String strValue = XmlUtils.GetNodeAttr(ActionNode, "value");
			String strType = this.FieldPropertyValue(strTmp, "type");

			// ##COUNTER## takes the highest value of this field across every object in the owner
			// collection and adds one. Values of zero or below never raise the running maximum.
			// Each value is cast to int before comparison. With values 3, 7 and 5 the result is 8.
			// An empty collection gives 1.
			if (strValue.equals("##COUNTER##")) {
				long x;
				int l = 0;
				int n = (int)m_owner.getCount();

				for (int i = l; i < n; i++) {
					obj = m_owner.get(i);
					vl = obj.GetPropertyValue(strTmp);
					x = NumberUtils.SafeToLong(vl);
					if (x > l)
						l = (int)x;
				}

				l++;
				vl = (long) l;
				this.SetPropertyValue(strTmp, vl);
			} else {
				strValue = PrepareSqlString(strValue);

				if (strValue.contains("##"))
					strValue = m_owner.EvaluateAllMacros(strValue);
				
				try {
					if (m_owner.getIsDebugging() || m_owner.getOwnerApp().isDebugMode()) {
						Utils.DebugLog("XoneDatabase.log", "DoGenerate: " + strValue);
						getOwnerApp().WriteConsoleString(strValue);
					}
					
					// The query's first row, column "N", is the current highest value. When there
					// are no rows the generated value is 1.
					rs = this.m_owner.getConnection().CreateRecordset(strValue);

					if (rs == null) {
						String sb = this.m_messages.GetMessage("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.").replace("{0}", FunctionName);
						throw new XoneGenericException(-1999, sb);
					}

					// rs is closed on the success path here and in both catch blocks, so it is
					// released whichever way the method leaves.
					if (!rs.next()) {
						vl = (long) 1;
					} else {
						vl = rs.getValue("N", 1);
						strType = this.FieldPropertyValue(strTmp, "type");
						if (strType.startsWith("N")) {
							long x = NumberUtils.SafeToLong(vl);
							vl = x + 1;
						} else {
							// Incrementa la parte numerica final conservando el prefijo
							String str = vl.toString();
							int i;
							String str1 = "";
							for (i = str.length() - 1; i >= 0; i--) {
								if (!StringUtils.IsDigit(str.charAt(i)))
									break;
								str1 = str.substring(i, i + 1) + str1;
							}

							if (!StringUtils.IsEmptyString(str1)) {
								int l = NumberUtils.SafeToInt(str1) + 1;
								str1 = String.format("%d", l);
								if (i >= 0) {
									str1 = str.substring(0, i + 1) + str1;
								}
							}

							vl = str1;
						}
					}

					rs.close();
					this.SetPropertyValue(strTmp, vl);
				} catch (XoneGenericException e) {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e1) {
						}
					}
					throw e;
				} catch (Exception e) {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e1) {
						}
					}
					String sb = this.m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", FunctionName);
					sb = sb.concat(e.getMessage());
					throw new XoneGenericException(-2001, sb);
				}
			}
		}

		return true;
	}
	

	/// <summary>
	/// Actualiza la propiedad indicada, copiando el valor de depth de su padre mas 1. Si el padre
	/// no existe el campo toma un valor de 1.
	/// </summary>
	private boolean DoUpdateDepth(String FieldName, XmlNode ActionNode) throws Exception
	{
		String strTmp;
		String  strTarget;
		Object vl;
		long   nDepth, nID = 0;
		String FunctionName = "CXoneDataObject::DoUpdateDepth";
		
		nDepth = 0;
		strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");

		if (!StringUtils.IsEmptyString(strTarget)) {
			// validar que FieldName sea una propiedad
			// value esta siendo obviado!
			if (false == this.FieldExists(FieldName)) {
				strTmp = this.m_messages.GetMessage("SYS_MSG_OBJ_UPDDEPTHFAIL_01", "{0} failed. Field '{1}' is not declared in collection '{2}'.")
						.replace("{0}", FunctionName);
				strTmp = strTmp.replace("{1}", FieldName);
				strTmp = strTmp.replace("{2}", m_owner.getName());
				throw new XoneGenericException(-1111, strTmp);
			}
	
			if (false == this.FieldExists(strTarget)) {
				strTmp = this.m_messages.GetMessage("SYS_MSG_OBJ_UPDDEPTHFAIL_01", "{0} failed. Field '{1}' is not declared in collection '{2}'.")
						.replace("{0}", FunctionName);
				strTmp = strTmp.replace("{1}", strTarget);
				strTmp = strTmp.replace("{2}", m_owner.getName());
				throw new XoneGenericException(-1111, strTmp);
			}
	
			strTmp = this.FieldPropertyValue(FieldName, "type");
			if ( ! strTmp.startsWith("N")) {
				strTmp = this.m_messages.GetMessage("SYS_MSG_OBJ_UPDDEPTHFAIL_02", "{0} failed. Field '{1}' in collection '{2}' is not numeric.")
						.replace("{0}", FunctionName);
				strTmp = strTmp.replace("{1}", FieldName);
				strTmp = strTmp.replace("{2}", m_owner.getName());
				throw new XoneGenericException(-1112, strTmp);
			}
	
			vl = this.get(FieldName);
			if (vl != null) {
				if (!ObjUtils.IsNumeric(vl)) {
					strTmp = this.m_messages.GetMessage("SYS_MSG_OBJ_UPDDEPTHFAIL_02", "{0} failed. Field '{1}' in collection '{2}' is not numeric.")
						.replace("{0}", FunctionName);
					strTmp = strTmp.replace("{1}", FieldName);
					strTmp = strTmp.replace("{2}", m_owner.getName());
					throw new XoneGenericException(-1113, strTmp);
				}
				nID = NumberUtils.SafeToLong(vl);
			}

			try {
				// FieldName holds the parent's ID, and strTarget receives the depth. A null or
				// non-positive ID leaves the depth at 0. A positive ID whose parent is not found
				// gives 1. A parent at depth 2 gives 3.
				if (nID > 0) {
					nDepth++;
					String strFilter = m_owner.getFilter();
					// The filter is cleared so the lookup by ID can reach a parent that the
					// current filter would hide. It is put back once the lookup is done.
					m_owner.setFilter(null);
					String strCmd = String.format("%d", nID);
					XoneDataObject obj = m_owner.get(strCmd);
					long lDepth = 0;
					if (obj != null) {
						lDepth = NumberUtils.SafeToLong(obj.GetPropertyValue(strTarget));
					}
	
					nDepth += lDepth;
					m_owner.setFilter(strFilter);
				}
	
				this.put(strTarget, nDepth);
			} catch (XoneGenericException e) {
				throw e;
			} catch (Exception e) {
				strTmp = this.m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", FunctionName);
				strTmp = strTmp.concat(e.getMessage());
				throw new XoneGenericException(-1114, strTmp);
			}
		}
		return true;
	}
	
	
	/// <summary>
	/// Genera un valor para un campo del objeto.
	/// </summary>
	private boolean DoUpdateMember(String FieldName, XmlNode ActionNode) throws Exception
	{
		String strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");

		if (!StringUtils.IsEmptyString(strTarget)) {
			String strMask = XmlUtils.GetNodeAttr(ActionNode, "mask");
			if (!StringUtils.IsEmptyString(strMask)) {
				// The mask is expanded with no current value. The result is then converted using
				// the target field's own type.
				strMask = ProcessMask(strMask, null);
				String strType = this.FieldPropertyValue(strTarget, "type");
				Object vl = this.GetValueFromString(strMask, strType);
				this.put(strTarget, vl);
			}
		}

		return true;
	}
	
	
	/// <summary>
	/// Genera un valor para un campo del objeto.
	/// </summary>
	private boolean DoGenerateMember(String FieldName, XmlNode ActionNode) throws Exception
	{
		String strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");

		if (StringUtils.IsEmptyString(strTarget))
			return true;

		String strMask = XmlUtils.GetNodeAttr(ActionNode, "mask");
		// An empty mask is passed to GenerateField unchanged.
		if (!StringUtils.IsEmptyString(strMask))
			strMask = ProcessMask(strMask, null);

		return this.GenerateField(strTarget, strMask);
	}


	/// <summary>
	/// Recorre los elementos de un contents y genera un nuevo valor para un campo de los objetos del contents.
	/// </summary>
	private boolean DoGenerateCnt(String FieldName, XmlNode ActionNode) throws Exception
	{
		XoneDataObject obj;

		String strColl = XmlUtils.GetNodeAttr(ActionNode, "src");
		if (StringUtils.IsEmptyString(strColl))
			return true;

		String strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");
		String strMask = XmlUtils.GetNodeAttr(ActionNode, "mask");
		if (StringUtils.IsEmptyString(strTarget))
			return true;

		XoneDataCollection coll = this.Contents(strColl);
		if (coll == null) {
			throw new XoneGenericException(-22112, "XoneDataObject::DoGenerateCnt ha fallado. No se encuentra un contents con el nombre '" + strColl + "'");
		}

		int n = (int) coll.getCount();
		if (n == 0) {
			return true;
		}

		// The mask is expanded once, so every object in the contents gets the same expanded mask.
		// The loop stops at the first object whose generation returns false.
		if (!StringUtils.IsEmptyString(strMask))
			strMask = ProcessMask(strMask, null);

		for (int l = 0; l < n; l++) {
			obj = coll.get(l);
			if (!obj.GenerateField(strTarget, strMask))
				return false;
		}

		return true;
	}
	

	/// <summary>
	/// <para>
	/// Recorre los elementos de un contents y asigna un valor a un campo de cada uno de ellos.
	/// </para>
	/// </summary>
	private boolean DoUpdateCnt(String FieldName, XmlNode ActionNode) throws Exception
	{
		XoneDataObject obj;
		String  strType;

		String strColl = XmlUtils.GetNodeAttr(ActionNode, "src");
		if (StringUtils.IsEmptyString(strColl))
			return true;

		String strTarget = XmlUtils.GetNodeAttr(ActionNode, "field");
		String strMask = XmlUtils.GetNodeAttr(ActionNode, "mask");
		if (StringUtils.IsEmptyString(strTarget))
			return true;

		strType = XmlUtils.GetNodeAttr(ActionNode, "type");

		XoneDataCollection coll = this.Contents(strColl);

		if (coll == null) {
			String strTmp = this.m_messages.GetMessage("SYS_MSG_OBJ_UPDATECNTFAIL", "{0} failed. Cannot find a contents named '{1}'.")
								.replace("{0}", "CXoneDataObject::DoUpdateCnt").replace("{1}", strColl);
			throw new XoneGenericException(-19191, strTmp);
		}
		
		// The type comes from the action's type attribute first, then from the contents field, and
		// falls back to "T".
		if (StringUtils.IsEmptyString(strType))
		{
			strType = coll.FieldPropertyValue(strTarget, "type");
			if (StringUtils.IsEmptyString(strType))
				strType = "T";
		}


		int n = (int) coll.getCount();
		if (n == 0)
			return true;

		// Without a mask, each item receives the raw value of FieldName. With a mask, the value is
		// expanded and converted once, and then the same value goes to every item.
		Object vlNew = this.get(FieldName);

		if (!StringUtils.IsEmptyString(strMask)) {
			strMask = this.ProcessMask(strMask, vlNew);
			vlNew = this.GetValueFromString(strMask, strType);
		}

		for (int l = 0; l < n; l++) {
			obj = coll.get(l);
			obj.put(strTarget, vlNew);
		}

		return true;
	}


	/// <summary>
	/// Establece el valor de un campo de este objeto.
	/// </summary>
	private boolean DoSetVal(XmlNode ActionNode) throws Exception
	{
		String strTmp;

		strTmp = XmlUtils.GetNodeAttr(ActionNode, "field");
		
		String strValue = XmlUtils.GetNodeAttr(ActionNode, "value");
		// An empty value makes this action do nothing, and the field is not even checked for
		// existence.
		if (!StringUtils.IsEmptyString(strValue)) {
			if (!this.FieldExists(strTmp)) {
				strTmp = this.m_messages.GetMessage("SYS_MSG_OBJ_SETVALFAIL", "{0} failed. Field '{1}' is not declared in collection '{2}.")
							.replace("{0}", "CXoneDataObject::DoSetVal").replace("{1}", strTmp);
				strTmp = strTmp.replace("{2}", this.m_owner.getName());
				throw new XoneValidationException(-1991, strTmp);
			}
	
			// The field's declared type takes precedence. The action's type attribute is used only
			// when the field has no type.
			String strType = this.FieldPropertyValue(strTmp, "type");
			if (StringUtils.IsEmptyString(strType)) {
				strType = XmlUtils.GetNodeAttr(ActionNode, "type");
			}
	
			Object vl = this.GetValueFromString(strValue, strType);
			this.put(strTmp, vl);
		}

		return true;
	}
	

	/// <summary>
	/// <para>
	/// Actualiza (o crea) los objetos de una coleccion acumuladora a partir de los nodos item de la accion.
	/// </para>
	/// <para>
	/// Los nodos key de cada item forman el filtro de busqueda y los nodos field los valores a asignar.
	/// </para>
	/// </summary>
	protected boolean DoUpdateAcc(XmlNode Action) throws Exception
	{
		String strField, strValue, strType, strPlace, strTmp;
		XoneDataObject accItem;

		strField = XmlUtils.GetNodeAttr(Action, "idfield");
		String strColl = XmlUtils.GetNodeAttr(Action, "coll");

		XoneDataCollection acc;

		strTmp = XmlUtils.GetNodeAttr(Action,"acc");
		// With ##SELF##, the accumulator is the application collection named by "coll". Otherwise
		// it is the contents named by "acc" on the object that idfield references in "coll". A
		// missing object or collection silently ends the action.
		if (!strTmp.equals("##SELF##")) {
			XoneDataObject updateObj = this.ObjectItem(strField,strColl);
			if (updateObj == null) {
				return true;
			}
			
			strColl = XmlUtils.GetNodeAttr(Action,"acc");
			acc = updateObj.Contents(strColl);
			if (acc == null) {
				return true;
			}
		} else {
			acc = this.getOwnerApp().GetCollection(strColl);
			if (acc == null) {
				return true;
			}
		}


		XmlNodeList itemList = Action.SelectNodes("item");

		for (int i = 0; i < itemList.count(); i++) {
			XmlNode item = itemList.get(i);

			String strFilter = "";
			
			XmlNodeList fieldList = item.SelectNodes("key");
			for (int j = 0; j < fieldList.count(); j++) {
				XmlNode field = fieldList.get(j);
				strField = XmlUtils.GetNodeAttr(field, "name");
				strValue = XmlUtils.GetNodeAttr(field, "value");
				if (strValue.equals("##EVAL##"))
					strValue = EvalProperty(field);
				strPlace = XmlUtils.GetNodeAttr(field, "place");
				// A key is added to the search filter only if its field has a type in the
				// accumulator. Keys are joined with AND, for example "A = 1 AND B = 'x'".
				strType = acc.FieldPropertyValue(strField, "type");
				if ( ! StringUtils.IsEmptyString(strType)) {
					XoneDataObject exec = this.FindUpdAccScopeObject(strPlace, this, null, null);
					strValue = exec.PrepareSqlString(strValue);
					if (!StringUtils.IsEmptyString(strFilter)) 
						strFilter += " AND ";
					strFilter += strField + " = " + strValue;
				}
			}

			accItem = acc.FindObject(strFilter);
			// Si no existe, crear el objeto..
			if (accItem == null) {
				accItem = acc.CreateObject();
				acc.AddItem(accItem);
			}

			if (accItem != null) {
				fieldList = item.SelectNodes("field");
				for (int j = 0; j < fieldList.count(); j++) {
					XmlNode field = fieldList.get(j);
					strField = XmlUtils.GetNodeAttr(field, "name");
					strValue = XmlUtils.GetNodeAttr(field, "value");
					if (strValue.equals("##EVAL##"))
						strValue = EvalProperty(field);
					strPlace = XmlUtils.GetNodeAttr(field, "place");
					Object vl = null;
					strType = accItem.FieldPropertyValue(strField, "type");
					// A field with no declared type is set to null rather than skipped.
					if (!StringUtils.IsEmptyString(strType)) {
						XoneDataObject exec = this.FindUpdAccScopeObject(strPlace, this, null, null);
						strValue = exec.PrepareSqlString(strValue);
						
						// strip removes single quotes after the value has been prepared for SQL,
						// before type conversion.
						strTmp = XmlUtils.GetNodeAttr(field, "strip");
						if (StringUtils.ParseBoolValue(strTmp, false)) 
							strValue = StringUtils.removeChars(strValue, "'");
						vl = exec.GetValueFromString(strValue, strType);
					}
					accItem.SetPropertyValue(strField, vl);
				}

				strField = XmlUtils.GetNodeAttr(item, "saldo");
				if (!StringUtils.IsEmptyString(strField)) {
					accItem.GetPropertyMacro(strField);
				}

				// Each accumulator item is saved individually, inside the loop.
				accItem.Save();
			}
		}
		return true;
	}

	/**
	 * This returns null when there is no formula or when the formula does not parse. Bracketed
	 * operands such as [X] are replaced by the value of the param node with that name. That value
	 * is resolved in the param's "place" scope and converted with its type, which defaults to N2.
	 */
	private String EvalProperty(XmlNode FieldNode) throws Exception
	{
		String str, strType;
		Object vl;
		XmlNode param;
		XoneDataObject exec = null;
		Vector<Object> tokens;
		FormulaParser fp;
		
		str = XmlUtils.GetNodeAttr(FieldNode, "formula");
		if (!StringUtils.IsEmptyString(str)) {
			fp = new FormulaParser(this.m_messages);
			if (-1 != fp.ParseFormula(str)) {
				tokens = fp.getStack().getTokenList();
				for (int i = 0; i < tokens.size(); i++) {
					Object token1 = tokens.elementAt(i);
					if (token1 instanceof String) {
						str = token1.toString();
						if (!FormulaUtils.IsOperator(str))
							if (str.startsWith("[") && str.endsWith("]")) {
								String str1 = str.substring(1, str.length()-1);

								param = FieldNode.SelectSingleNode("param", "name", str1);
								if (param != null) {
									str = XmlUtils.GetNodeAttr(param, "place");
									exec = this.FindScopeObject(str, null, true);
									if (exec != null) {
										str = XmlUtils.GetNodeAttr(param, "value");
										if (!StringUtils.IsEmptyString(str)) {
											strType = XmlUtils.GetNodeAttr(param, "type");	
											if (StringUtils.IsEmptyString(strType))
												strType = "N2";
											vl = exec.GetValueFromString(str, strType);
											token1 = vl;
											// The token is replaced in place at the same index, so
											// later indices are unaffected.
											tokens.removeElementAt(i);
											tokens.insertElementAt(token1, i);
										}
									}
								}
							}
					}
				}
				strType = XmlUtils.GetNodeAttr(FieldNode, "type");
				if (StringUtils.IsEmptyString(strType))
					strType = "N2";
				fp.setType(strType);
				vl = fp.EvaluateFormula();
				str = this.DevelopObjectValue(vl);
			} else
				str = null;
		} else
			str = null;
		
		return str;
	}

	
	/**
	 * "contents" returns ContentsObj unchanged, "component" returns ComponentObj, and "object"
	 * returns this. Any other place is resolved through FindScopeObject. Matching ignores case.
	 */
	private XoneDataObject FindUpdAccScopeObject(String Place, XoneDataObject ContentsObj, XoneDataObject ComponentObj,	XoneScopeList Scopes)
	{
		if (!Place.equalsIgnoreCase("contents")) {
			if (Place.equalsIgnoreCase("component"))
				ContentsObj = ComponentObj;
			else {
				if (Place.equalsIgnoreCase("object"))
					ContentsObj = this;
				else {
					ContentsObj = this.FindScopeObject(Place, Scopes, true);
				}
			}
		}
		return ContentsObj;
	}
	

	/// <summary>
	/// <para>
	/// Ejecuta las acciones del nodo sobre el objeto referenciado por el campo indicado.
	/// </para>
	/// </summary>
	protected boolean DoUpdateObj(XmlNode Action) throws Exception
	{
		String strField = XmlUtils.GetNodeAttr(Action, "field");
		String strTmp = XmlUtils.GetNodeAttr(Action, "coll");	
		XoneDataObject other = this.ObjectItem(strField, strTmp);
		if (other != null) {
			// The action node's own children run on the referenced object. A missing reference
			// counts as success.
			return other.ExecuteNodeActions(Action, null);
		}
		return true;
	}


	/// <summary>
	/// Establece el valor de un campo en el master en un campo de este objeto.
	/// Si el valor del campo master es nulo, se usa el valor por defecto de la accion.
	/// </summary>
	protected boolean DoSetFldVal(XmlNode Action) throws Exception
	{
		Object o;
		String strValue;
		String strType;

		String strSourceField = XmlUtils.GetNodeAttr(Action, "sourcefld");
		if (StringUtils.IsEmptyString(strSourceField)) {
			return true;
		}

		String strTargetFld = XmlUtils.GetNodeAttr(Action, "targetfld");
		if (StringUtils.IsEmptyString( strTargetFld))
			return true;

		strValue = XmlUtils.GetNodeAttr(Action, "default");

		// The source value is read from the object that owns this collection. When there is no
		// owner object, nothing is written.
		XoneDataObject obj = m_owner.getOwnerObject();
		if (obj != null) {
			o = obj.get(strSourceField);
			// A null source value falls back to the default. The type is looked up on the field of
			// the same name in this object, and a missing type is an error.
			if (o == null) {
				strType = this.FieldPropertyValue(strSourceField, "type");
				if (StringUtils.IsEmptyString(strType)) {
					String sb = this.m_messages.GetMessage("SYS_MSG_OBJ_SETFLDVALFAIL", "{0} failed. Field '{1}' has no defined type. Possible undefined property.")
									.replace("{0}", "CXoneDataObject::DoSetFldVal").replace("{1}", strSourceField);
					throw new XoneGenericException(-8100, sb);
				} else {
					// ##EMPTY##, or a type other than T or N, leaves the value null. A null value
					// is still written to the target.
					if (!strValue.equals("##EMPTY##")) {
						if (strType.charAt(0) == 'T')
							o = strValue;
						if (strType.charAt(0) == 'N') {
							// Pueden contener los defaults las palabras reservadas ##ENTID## , ##CURRID## y ##ID##.
							String str;
							if (strValue.indexOf("##ENTID##") != -1) {
								obj = this.getOwnerApp().getCompany();
								if (obj != null)
									str = obj.GetObjectIdString(false);
								else
									str = "NULL";
								strValue = StringUtils.Replace(strValue, "##ENTID##", str);
							}

							if (strValue.indexOf("##CURRID##") != -1) {
								obj = (XoneDataObject) this.getOwnerApp().getCurrency();
								if (obj != null)
									str = obj.GetObjectIdString(false);
								else
									str = "NULL";
								strValue = StringUtils.Replace(strValue, "##CURRID##", str);
							}
							
							if (strValue.indexOf("##ID##") != -1) {
								strValue = StringUtils.Replace(strValue, "##ID##", this.GetObjectIdString(false));
							}

							if (strValue.equals("NULL"))
								o = null;
							else {
								// A bare "N" gives a long and any longer N type gives a double.
								// For example, a default of "5" becomes 5 for "N" and 5.0 for
								// "N2".
								if (strType.length() == 1)
									o = NumberUtils.SafeToLongObj(strValue);
								else {
									o = NumberUtils.SafeToDouble(strValue);
								}
							}
						}
					}

				}
			}

			put(strTargetFld, o);
		}

		return true;
	}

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
                

                obj.putVariables("##CLONESRC##", this);

                Object[] Args = new Object[] {new CXoneNameValuePair("CloneSrc", this)};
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

            strFieldName = Data.getFields().get(strKey);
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

    public boolean ExecuteNode(String NodeName, Object[] Arguments)
            throws Exception {
        XmlNode node = m_owner.GetNode(NodeName);
        return node == null ? true : ExecuteNode(node, Arguments);
    }

    public boolean ExecuteNode(String NodeName) throws Exception {
        ArrayList<Object> args = null;
        String strNodeName = NodeName;

        // Only names with "(" go through ParseNodeName. "Save('a', 2)" gives the name "Save" and
        // the values "a" and " 2", converted by the node's <param> types.
        if (strNodeName.contains("(")) {
            args = new ArrayList<Object>();
            strNodeName = ParseNodeName(NodeName, args);

            if (StringUtils.IsEmptyString(strNodeName))
                throw new XoneGenericException(-1, "Syntax Error '" + NodeName
                        + "'");
        }

        XmlNode node = m_owner.GetNode(strNodeName);

        // A missing node counts as success, both here and in the overload above.
        return node == null ? true : (args == null ? ExecuteNodeActions(node,
                null) : ExecuteNodeActions(node, args.toArray()));
    }

    private String ParseNodeName(String NodeName, ArrayList<Object> Args)
            throws XoneGenericException {
        // Returns null when anything but blanks stands between the name and '(', when a closing
        // quote is followed by anything but a blank, ',' or ')', or when no node has that name.
        // Values beyond the declared <param> count are typed "T".
        String strName = "";
        char c;
        String str = NodeName.trim();
        String strValue = "";
        boolean bStringValue = false;
        ArrayList<String> params = new ArrayList<String>();
        /*
         * PARSE_NODE_NAME=nombre del nodo, PARSE_EXPECTING_OPEN_PAR=posible separador de parametros,
         * PARSE_PARAM_VALUE=posible parametro string, PARSE_EXPECTING_COMMA=fin de parametro string
         */
        int status = PARSE_NODE_NAME;
        int nLen = str.length();

        for (int i = 0; i < nLen; i++) {
            c = str.charAt(i);

            switch (status) {
                case PARSE_NODE_NAME:
                    switch (c) {
                        case ' ':
                        case '\t':
                            status = PARSE_EXPECTING_OPEN_PAR; // posible separador
                            break;

                        case '(':
                            status = PARSE_PARAM_VALUE; // posible parametro string
                            break;

                        default:
                            strName += c;
                            break;
                    }

                    break;

                case PARSE_EXPECTING_OPEN_PAR: // posible separador
                    switch (c) {
                        case ' ':
                        case '\t':
                            break;

                        case '(':
                            status = PARSE_PARAM_VALUE;
                            break;

                        default:
                            return null;
                    }

                    break;

                case PARSE_PARAM_VALUE: // posible parametro string
                    switch (c) {
                        case '\'':
                            if (bStringValue) {
                                if (i + 1 < nLen && str.charAt(i + 1) == '\'') {
                                    i++;
                                    continue;
                                } else {
                                    status = PARSE_EXPECTING_COMMA; // finaliza parametro string
                                    bStringValue = false;
                                    continue;
                                }
                            } else {
                                bStringValue = true;
                                continue;
                            }

                        case ')':
                            if (!bStringValue) {
                                params.add(strValue);
                                strValue = "";
                                continue;
                            }

                            break;

                        case ',':
                            if (!bStringValue) {
                                params.add(strValue);
                                strValue = "";
                                continue;
                            }

                            break;
                    }

                    strValue += c;

                    break;

                case PARSE_EXPECTING_COMMA: // fin de parametro string
                    switch (c) {
                        case ')':
                            // An empty quoted last argument is dropped here, while one followed by
                            // a comma is kept.
                            if (!StringUtils.IsEmptyString(strValue))
                                params.add(strValue);

                            strValue = "";
                            status = PARSE_PARAM_VALUE;
                            break;

                        case ',':
                            params.add(strValue);
                            strValue = "";
                            status = PARSE_PARAM_VALUE;
                            break;

                        case ' ':
                        case '\t':
                            break;

                        default:
                            return null;
                    }

                    break;
            }
        }

        if (!StringUtils.IsEmptyString(strValue))
            params.add(strValue);

        strName = strName.trim();

        XmlNode node = GetNode(strName);
        if (node == null)
            strName = null;
        else {
            // Los arugmentos se pasan tal y como los definimos en el
            // XML, asi que necesitamos saber sus tipos para
            // convertirlos.
            XmlNodeList xargs = node.SelectNodes("param");

            for (int i = 0; i < params.size(); i++) {
                String strVal = params.get(i);
                String strType = "T";
                if (i < xargs.count()) {
                    XmlNode xarg = xargs.get(i);
                    strType = xarg.getAttrValue("type");
                }

                Object value = GetValueFromString(strVal, strType);
                Args.add(value);
            }
        }

        return strName;
    }

    /**
     * This method invoques GetPropertyMacro
     *
     * @param MethodName the name of the field whose method is invoked
     * @return Object value
     * @throws Exception any exception
     */
    public Object InvokeMethod(String MethodName) throws Exception {
        return GetPropertyMacro(MethodName);
    }

    /**
     * Obtiene el valor de un campo.
     *
     * @throws Exception
     */
    private Object GetPropertyMacro(String FieldName) throws Exception {
        String strMethod = FieldPropertyValue(FieldName, "method");

        // A field without a "method" attribute yields its type default instead of a call.
        return StringUtils.IsEmptyString(strMethod) ? AdjustNullValue(FieldName)
                : ExecuteMethod(strMethod, FieldName);
    }

    /**
     * Ejecuta un metodo o propiedad del objeto, con parametros opcionales
     * entre parentesis.
     *
     * @param MethodName nombre del metodo, con sus parametros si los hay
     * @param FieldName  campo que define el tipo de metodo (puede ser null)
     * @return Objeto
     * @throws Exception
     */
    public Object ExecuteMethod(String MethodName, String FieldName)
            throws Exception {
        String strMethodType;
        String strMethodName = MethodName;
        Vector<String> lstParams = null; // Parmaetros del mtodo, si los hay
        Object objReturn;
        int n = MethodName.indexOf("(");
        String strParams;

        // Aqui se trata de un llamada con parmetros
        if (-1 != n && MethodName.trim().endsWith(")")) {
            // Parameters are the text between the first '(' and the last ')', so nested calls stay
            // in one parameter string: "Sum(1,(2,3))" passes "1,(2,3)" to GetMethodParams. A name
            // with '(' that does not end in ')' is used whole as the method name.
            strParams = MethodName.substring(n + 1, MethodName.lastIndexOf(")"))
                    .trim();

            // Devuelve mtodo llamado, y parmetros (si los hay)
            lstParams = GetMethodParams(strParams);
            strMethodName = MethodName.substring(0, n);
        }

        strMethodName = strMethodName.trim();

        if (!StringUtils.IsEmptyString(FieldName)) {
            strMethodType = FieldPropertyValue(FieldName, "methodtype");
            if (StringUtils.IsEmptyString(strMethodType))
                strMethodType = "method";
        } else {
            strMethodType = "method";
        }

        // A methodtype starting with "get_" switches to property access and drops the first four
        // characters of the method name.
        if (strMethodType.startsWith("get_")) {
            strMethodType = "property";
            strMethodName = strMethodName.substring(4, strMethodName.length());
        }

        objReturn = null;

        if (strMethodType
                .equalsIgnoreCase("method")) {
            IRuntimeTypeInfo rti = GetTypeInfo(strMethodName);

            // Unknown names return null directly, without the field's type default. A methodtype
            // other than "method" or "property" invokes nothing and yields only the default.
            if (rti == null)
                return null;
            else {
                Object[] parameters = null;
                if (lstParams != null)
                    parameters = GetParams(rti, lstParams);
                objReturn = Invoke(
                        strMethodName, 0, parameters);
            }
        } else if (strMethodType
                .equalsIgnoreCase("property")) {
            IRuntimeTypeInfo rti = GetTypeInfo(strMethodName);

            if (rti == null)
                return null;
            else
                objReturn = Invoke(
                        strMethodName, 2, null);

        }

        if (objReturn == null)
            objReturn = AdjustNullValue(FieldName);

        return objReturn;
    }

    /*
     * Obtiene la definicion de los argumentos de un metodo.
     */
    private Object[] GetParams(IRuntimeTypeInfo Info, Vector<String> ParamList)
            throws Exception {
        Hashtable<String, IRuntimeParameterInfo> pi = Info.getParameters();
        String FunctionName = "CXoneDataObject::GetParams";
        Object[] mparams;

        // Evalua el nmero de parmetros. Se da la posibilidad de
        // pasar menos parmetros que los que tiene el mtodo
        if (pi.size() != ParamList.size()) {
            XmlNode xn = m_owner.GetNode("method", "name", Info.getName());

            // -77223 means no <method> node was found; -77224 below means the node has no <param>
            // children.
            if (xn == null) {
                String sb = m_messages
                        .GetMessage(
                                "SYS_MSG_OBJ_EXECUTEMETHODFAIL_01",
                                "{0} failed. Cannot invoke method '{1}': Incorrect parameter count and it cant be get from XML.")
                        .replace("{0}", FunctionName);
                sb = sb.replace("{1}", Info.getName());
                throw new XoneGenericException(-77223, sb);
            }

            XmlNodeList xparams = xn.SelectNodes("param");

            if (xparams.count() == 0) {
                String sb = m_messages
                        .GetMessage(
                                "SYS_MSG_OBJ_EXECUTEMETHODFAIL_01",
                                "{0} failed. Cannot invoke method '{1}': Incorrect parameter count and it cant be get from XML.")
                        .replace("{0}", FunctionName);
                sb = sb.replace("{1}", Info.getName());
                throw new XoneGenericException(-77224, sb);
            }

            mparams = new Object[xparams.count()];

            String strType;
            int n = 0;

            for (int i = 0; i < xparams.count(); i++) {
                strType = XmlUtils.GetNodeAttr(xparams.get(i), "type");

                if (StringUtils.IsEmptyString(strType))
                    strType = "T";

                switch (strType.charAt(0)) {
                    case 'D':
                        if (n < ParamList.size())
                            mparams[n] = ObjUtils.SafeToDate(ParamList
                                    .elementAt(n));

                        break;

                    case 'N':
                        if (strType.length() > 1) {
                            if (n < ParamList.size())
                                mparams[n] = NumberUtils.SafeToDouble(ParamList
                                        .elementAt(n));
                        } else {
                            if (n < ParamList.size())
                                mparams[n] = NumberUtils.SafeToLongObj(ParamList
                                        .elementAt(n));
                        }

                        break;

                    case 'T':
                        if (n < ParamList.size())
                            mparams[n] = ParamList.elementAt(n);

                        break;

                    default:
                        break;
                }

                n = n + 1;
            }

            if (!Info.SupportsParamCount(n))
                throw new Exception(
                        "No se puede ejecutar el m\u00ef\u00bf\u00bdtodo porque la cantidad de par\u00ef\u00bf\u00bdmetros no es correcta y no se encuentra ninguno con la definici\u00ef\u00bf\u00bdn del XML");
        } else {

            // When counts match, each value is converted by the type of the parameter at the same
            // position, taken in the order pi.keys() returns. Type 1 stays a string, 2 and 3
            // become Long, 5 becomes Double, and anything else stays a string.
            mparams = new Object[pi.size()];
            Enumeration<String> e = pi.keys();
            int i = 0;

            while (e.hasMoreElements()) {
                IRuntimeParameterInfo rtpi = pi.get(e.nextElement());

                int nType = rtpi.getType();
                switch (nType) {
                    case 1:
                        // Strings
                        mparams[i] = ParamList.elementAt(i);
                        break;

                    case 2:
                    case 3:
                        mparams[i] = NumberUtils.SafeToLongObj(ParamList
                                .elementAt(i));
                        break;
                    case 5:
                        mparams[i] = NumberUtils.SafeToDouble(ParamList
                                .elementAt(i));
                        break;
                    case 4:
                    default:
                        mparams[i] = ParamList.elementAt(i);
                        break;
                }

                i++;
            }
        }

        return mparams;
    }

    /*
     * Divide una cadena de caracteres en una serie de tokens separados por
     * comas, obviando aquellas internas entre parentesis o comillas.
     */
    private Vector<String> GetMethodParams(String ParamString)
            throws XoneFailException {
        int n = ParamString.length();
        int nOpenPar = 0;
        String strTmp = "";
        Vector<String> lstParams = new Vector<String>();
        boolean bTokenStart = false;
        boolean bAddToken = bTokenStart;

        // Tokens are not trimmed: "1, 2" yields "1" and " 2".
        for (int idx = 0; idx < n; idx++) {

            switch (ParamString.charAt(idx)) {
                // The opening quote is not stored and a doubled quote stores one quote. A closing
                // quote followed by more text ends the token and also skips the next character,
                // taken as the separator. "'a,b',3" yields "a,b" and "3", and "'',x" yields "" and
                // "x".
                case '\'': // Entrecomillado
                    if (nOpenPar == 0) {
                        if (!bTokenStart) {
                            bTokenStart = true;
                        } else {
                            // Tiene sentido solo si apareca algo a continuacion
                            if (n - 1 > idx) {
                                // Si es entrecomillado simple espermos un comilla
                                // mas, si no es asi es que estamos dentro de una
                                // cadena entrecomillada.
                                if (ParamString.charAt(idx + 1) == '\'') {
                                    idx = idx + 1;
                                    strTmp = strTmp + ParamString.substring(idx, idx + 1);
                                } else {
                                    bAddToken = true;
                                    idx = idx + 1;
                                }
                            }
                        }

                        break;
                    }

                // A quote inside parentheses falls through to here and is kept as plain text. Only
                // quotes at depth 0 open or close a quoted token.
                default:
                    strTmp = strTmp + ParamString.substring(idx, idx + 1);
                    break;

                case '(':
                    // Parentheses inside a quoted token do not change the depth.
                    if (!bTokenStart)
                        nOpenPar = nOpenPar + 1;

                    strTmp = strTmp + ParamString.substring(idx, idx + 1);
                    break;

                case ')':
                    if (!bTokenStart) {
                        nOpenPar = nOpenPar - 1;

                        // More closing than opening parentheses outside quotes is a syntax error
                        // (-79).
                        if (nOpenPar < 0)
                            throw new XoneFailException(-79, "Syntax error '"
                                    + ParamString + "'");
                    }
                    strTmp = strTmp + ParamString.substring(idx, idx + 1);
                    break;

                case ',':
                    if (nOpenPar == 0) {
                        // Es una separacin de parametros (ej. foo, 4 --> "foo", "4")
                        if (!bTokenStart) {
                            bAddToken = true;
                        } else {
                            strTmp = strTmp + ParamString.substring(idx, idx + 1);
                        }
                    } else { // Dentro de parntesis
                        strTmp = strTmp + ParamString.substring(idx, idx + 1);
                    }

                    break;
            }

            if (bAddToken) {
                lstParams.addElement(strTmp);
                bAddToken = bTokenStart = false;
                strTmp = "";
            }
        }

        // A trailing empty token is dropped, so "a," yields only "a".
        if (!StringUtils.IsEmptyString(strTmp))
            lstParams.addElement(strTmp);

        return lstParams;
    }

    /**
     * Si un campo es nulo, devuelve un valor por defecto considerando el tipo
     * del mismo
     */
    protected Object AdjustNullValue(String FieldName) throws Exception {
        Object o = null;
        String strType;

        strType = FieldPropertyValue(FieldName, "type");
        // Type lookup order: the field's own "type". Otherwise, the type of "linkedfield" in the
        // collection named by the "mapcol" of the field given in "linkedto".
        if (StringUtils.IsEmptyString(strType)) {
            strType = FieldPropertyValue(FieldName, "linkedto");
            if (!StringUtils.IsEmptyString(strType)) {
                strType = FieldPropertyValue(strType, "mapcol");
                if (!StringUtils.IsEmptyString(strType)) {
                    XoneDataCollection coll = m_owner.getOwnerApp().GetCollection(strType);
                    if (coll != null)
                        strType = coll.FieldPropertyValue(FieldPropertyValue(
                                FieldName, "linkedfield"), "type");
                }
            }
        }

        // An untyped id field gets "" or 0L depending on the collection's string key. The row id
        // field gets "", and because that check runs second it wins when both names match. Other
        // untyped fields stay null.
        if (StringUtils.IsEmptyString(strType)) {
            if (FieldName.equals(getIdFieldName()))
                o = m_owner.getStringKey() ? "" : 0L; // Puede ser String o Long
            if (FieldName.equals(m_owner.getConnection().getRowIdFieldName()))
                o = "";
        } else {
            switch (strType.charAt(0)) {
                case 'I':
                    if (strType.equalsIgnoreCase("img"))
                        o = "";
                    break;

                case 'N':
                    // The cast to Object keeps 0L a Long. Without it the conditional would promote
                    // the long to a double and "NC" would yield 0.0. Plain "N" gives 0L, "NC"
                    // gives 0L, and any longer N type such as "N2" gives 0.0.
                    o = strType.length() == 1 ? 0L
                            : strType.equals("NC") ? (Object) 0L : 0.0;
                    break;

                case 'T':
                case 'X':
                    o = "";
                    break;
            }
        }

        return o;
    }

    /**
     * Obtiene una propiedad que es una acomulacin de flags.
     *
     * @param FieldName
     * @return
     * @throws Exception
     */
    private Object GetBitmappedProperty(String FieldName) throws Exception {
        Long l = 0L;
        String strVal = FieldPropertyValue(FieldName, "bit");

        // Without a "bit" or "linkedto" attribute the result is 0L.
        if (!StringUtils.IsEmptyString(strVal)) {
            int nBit = NumberUtils.SafeToInt(strVal);

            strVal = FieldPropertyValue(FieldName, "linkedto");

            if (!StringUtils.IsEmptyString(strVal)) {
                Object vl = GetPropertyValue(strVal);
                long lVal;

                if (vl instanceof String) {
                    String str = vl.toString();
                    int n = str.length();

                    if (n == 0)
                        return 0L;
                    else
                        lVal = nBit >= n ? 0 : NumberUtils.SafeToInt(str.substring(str.length()
                                - nBit - 1, str.length()).substring(0, 1));
                } else {
                    lVal = NumberUtils.SafeToLong(vl);

                    // Shift binds tighter than &, so this tests (1 << nBit) & lVal. For nBit 3 and
                    // lVal 10 (binary 1010) the mask is 8 and the result is 1.
                    if ((1 << nBit & lVal) == 0)
                        lVal = 0;
                    else
                        lVal = 1;
                }

                l = lVal;
            }
        }

        return l;
    }

    /**
     * Ejecuta todas las acciones de un nodo.
     *
     * @param Node
     * @throws Exception
     */
    protected boolean ExecuteNodeActions(XmlNode Node, Object[] Arguments)
            throws Exception {
        return ExecuteNodeActions(Node, "action", null, Arguments);
    }

    /**
     * Ejecuta todas las acciones de un nodo que cumplan ciertos criterios.
     *
     * @param Node
     * @param Prefix
     * @param Scopes
     * @throws Exception
     */
    protected boolean ExecuteNodeActions(XmlNode Node, String Prefix,
                                         XoneScopeList Scopes, Object[] Arguments) throws Exception {
        XmlNodeList nodeList;
        XmlNode node;
        boolean z;

        nodeList = Node.SelectNodes(StringUtils.IsEmptyString(Prefix) ? "action"
                : Prefix);

        for (int i = 0; i < nodeList.count(); i++) {
            node = nodeList.get(i);

            // A validation failure while evaluating an action's rules skips only that action;
            // other exceptions propagate. The first action returning false stops the rest and
            // makes the result false.
            try {
                z = EvaluateNodeRules(node, Scopes);
            } catch (XoneValidationException e) {
                continue;
            }

            if (z) {
                if (!ExecuteNodeAction(node, Arguments))
                    return false;
            }
        }

        return true;
    }

    /**
     * Evalua una regla en General.
     *
     * @param Rule El nodo XML con la regla correspondiente
     * @return el resultado de aplicar la regla
     * @throws Exception any exception
     */
    public boolean EvaluateRule(XmlNode Rule) throws Exception {
        XoneRuleResult result = EvaluateRule(null, null, Rule, null);
        return result.getRuleResult();
    }

    /**
     * Evalua una regla en General.
     *
     * @param FieldName Nombre del campo al cual se aplica la regla (sola informa)
     * @param Rule      El nodo XML con la regla correspondiente
     * @return the rule result (if not AutoFailed and defined rule to Process
     * correct the value, result will contain correct value)
     * @throws Exception any Error
     */
    public XoneRuleResult EvaluateRule(String FieldName, Object Value,
                                       XmlNode Rule, XoneDataObject Target) throws Exception {
        // Otro tipo de regla.
        // Access to it's inner Field methods if needed (TARGET ITEM)
        String str = XmlUtils.GetNodeAttr(Rule, "name");
        boolean bFail = false;
        XoneRuleResult result = null;

        if (Target == null)
            Target = this;

        // Only the "value" attribute is lower-cased; "name" is compared as written.
        if (StringUtils.IsEmptyString(str))
            str = XmlUtils.GetNodeAttr(Rule, "value").toLowerCase();

        if (str.equals("false")) {
            bFail = true;
        } else if (str.equals("failifzero") || str.equals("failifnull")
                || str.equals("fail-if-zero") || str.equals("fail-if-null")
                || str.equals("fail-if-empty"))
            return EvaluateFailIfNull(Rule, str);
        else if (str.equals("fail-if-valid") || str.equals("fail-if-not-valid")) {
            return EvaluateFailIfNotValid(Rule, str);
        } else if (str.equals("combined") || str.equals("not-combined")) {
            /*
             * Comparator operation which evaluates several conditions
             * (and-or-not) (ex. "(a = b) or (c > d)" ) or (NOT (a = b)) or (c)
             */
            result = EvaluateCombinedRule(FieldName, Value, Rule, Target);
        } else if (str.equals("for-each")) {
            return EvaluateCombinedRule(FieldName, Value, Rule, Target);
        } else if (str.equals("is-zero-contents")
                || str.equals("is-not-zero-contents")) {
            bFail = EvaluateIsZeroContents(Rule, str);
        } else if (str.equals("is-valid-datetime")
                || str.equals("is-not-valid-datetime")) {
            bFail = EvaluateIsDateTime(Value, str);
        } else if (str.equals("is-valid-ccc")
                || str.equals("is-not-valid-ccc")) {
            result = EvaluateIsValidCcc(Value, str);
        } else if (str.equals("is-valid-nif")
                || str.equals("is-not-valid-nif")) {
            result = EvaluateIsValidNif(Value, str);
        } else if (str.equals("is-equal-to") || str.equals("is-not-equal-to")) {
            bFail = EvaluateIsEqualTo(FieldName, Value, Rule, str, Target);
        } else if (str.equals("is-null") || str.equals("is-not-null")) {
            bFail = EvaluateIsNull(Rule, str);
        } else if (str.equals("is-greater-than")
                || str.equals("is-not-greater-than")
                || str.equals("is-lower-than")
                || str.equals("is-not-lower-than")) {
            bFail = EvaluateNumberComparison(FieldName, Value, Rule, str,
                    Target);
        } else if (str.equals("eof") || str.equals("neof")
                || str.equals("not-eof")) {
            bFail = EvaluateEofRule(Rule, str);
        } else if (str.equals("runscript")) {
            // The value is pushed on the application's value stack for the script. A nonzero
            // popped result fails the rule, and any exception leaves it failed.
            bFail = true;
            // Si existe la accion runscript es salto si no da error
            try {
                // Los errores del script se ignoran.
                getOwnerApp().PushValue(Value);
                if (!DoRunScript(Rule, null)) {
                    // Se ha producido traza de error. (lo hace la propia
                    // ProcessInScript)
                }

                // El resultado es el valor devuelto por la funccion (o sea
                // ProcessInScript)
                Object vl = getOwnerApp().PopValue();
                int n = NumberUtils.SafeToInt(vl);

                if (n != 0)
                    bFail = true;
                else
                    bFail = false;

            } catch (Exception e) {

            }
        } else if (str.equals("executemethod")) {
            str = XmlUtils.GetNodeAttr(Rule, "methodname");

            if (!StringUtils.IsEmptyString(str)) {
                // Same convention as "runscript", calling the field macro named by "methodname".
                // An empty "methodname" lets the rule pass.
                bFail = true;

                try {
                    // Los errores del metodo se ignoran.
                    getOwnerApp().PushValue(Value);
                    GetPropertyMacro(str);

                    // El resultado es el valor devuelto por el metodo
                    int n = NumberUtils.SafeToInt(getOwnerApp().PopValue());

                    if (n != 0)
                        bFail = true;
                    else
                        bFail = false;
                } catch (Exception e) {

                }
            }
        }

        // An unrecognized rule name leaves bFail false, so the rule passes.
        if (result == null) {
            result = new XoneRuleResult();
            result.setRuleResult(!bFail);
        }

        return ProcessRuleResult(FieldName, Value, Rule, result);
    }

    /**
     * Process the Rule Result (designed for combination of rules to build the
     * contained message)
     *
     * @param FieldName The field the rule applies to
     * @param Value     The value which fails
     * @param Rule      The Rule Node
     * @param Result    The Result to Evaluate
     * @return the same rule result, but this rule could alter the result (ex.
     * setting a value in another field)
     */
    private XoneRuleResult ProcessRuleResult(String FieldName, Object Value,
                                             XmlNode Rule, XoneRuleResult Result) throws Exception {
        if (!Result.getRuleResult()) {
            String str = XmlUtils.GetNodeAttr(Rule, "raise");
            // "raise" defaults to true. With raise false, a failed rule is returned failed without
            // an exception.
            boolean bRaise = StringUtils.ParseBoolValue(str, true);
            String strMsg = GetRuleErrorMessage(Rule);

            if (StringUtils.IsEmptyString(strMsg))
                // Mensaje por defecto si no se ha especificado
                strMsg = m_messages
                        .GetMessage("SYS_MSG_OBJ_RULEFAIL",
                                "Validation rule for field '{0}' failed.")
                        .replace("{0}", FieldName);

            // Placeholders: ##CRLF## becomes CR LF, ##CORRECT## becomes the result's correct
            // value, and ##VAL## becomes the tested value.
            if (strMsg.indexOf("##CRLF##") != -1)
                strMsg = StringUtils.Replace(strMsg, "##CRLF##", "\r\n");

            if (strMsg.indexOf("##CORRECT##") != -1) {
                // ahora busca las ocurrencias de ##CORRECT##, ##VAL##
                str = DevelopObjectValue(Result.getCorrectValue());
                strMsg = StringUtils.Replace(strMsg, "##CORRECT##", str);
            }

            if (strMsg.indexOf("##VAL##") != -1) {
                str = DevelopObjectValue(Value);
                strMsg = StringUtils.Replace(strMsg, "##VAL##", str);
            }

            String strCaption = XmlUtils.GetNodeAttr(Rule, "caption");

            if (StringUtils.IsEmptyString(strCaption))
                strCaption = m_messages.GetMessage(
                        "SYS_MSG_OBJ_INCORRECTVALUE", "Incorrect value.");

            str = XmlUtils.GetNodeAttr(Rule, "fail");

            // A missing or "fail" mode throws -7500 when raising. "setval" writes "msg", after
            // PrepareSqlString and macro expansion when it holds "##", into "dstfield", and turns
            // the result into a pass. Any other mode leaves the result failed without throwing.
            if (StringUtils.IsEmptyString(str) || str.equals("fail")) {
                if (bRaise)
                    throw new XoneValidationException(-7500, strMsg);
            } else if (str.equals("setval")) {
                // Sets a value, and do not fail showing any message... Used by
                // "if not empty set..."
                str = XmlUtils.GetNodeAttr(Rule, "dstfield");
                strMsg = XmlUtils.GetNodeAttr(Rule, "msg");
                strMsg = PrepareSqlString(strMsg);

                if (strMsg.contains("##"))
                    strMsg = m_owner.EvaluateAllMacros(strMsg);
                SetPropertyValue(str, strMsg);

                Result.setRuleResult(true);
            }
        }

        return Result;
    }

    /**
     * This gets the Error Message to Show.
     *
     * @param Rule the Rule Node
     * @return Returns Correct error Message (it searches up through parent
     * rule nodes)
     */
    private String GetRuleErrorMessage(XmlNode Rule) {
        // Buscar mensaje (si no hay mensaje, continua evaluando)
        XmlNode rule = Rule;
        String strMsg;

        // Attribute precedence is "text", "msg", then "errormsg". The search climbs only through
        // parents named "rule". When nothing is found, the last "errormsg" lookup is returned.
        do {
            strMsg = XmlUtils.GetNodeAttr(rule, "text");

            if (!StringUtils.IsEmptyString(strMsg))
                return strMsg;

            strMsg = XmlUtils.GetNodeAttr(rule, "msg");

            if (!StringUtils.IsEmptyString(strMsg))
                return strMsg;

            strMsg = XmlUtils.GetNodeAttr(rule, "errormsg");

            if (!StringUtils.IsEmptyString(strMsg))
                return strMsg;

            XmlNode parent = rule.getParentNode();

            if (parent == null || !"rule".equals(parent.getName()))
                break;

            rule = parent;
        } while (rule != null);

        return strMsg;
    }

    private boolean EvaluateEofRule(XmlNode Rule, String RuleName) throws Exception {
        boolean bFail = false;
        ResultSet rs = null;
        String sql = XmlUtils.GetNodeAttr(Rule, "sql");
        sql = PrepareSqlString(sql);
        String FunctionName = "CXoneDataObject::EvaluateEofRule";
        // Macros are expanded only when the text holds the ## marker, and only after
        // PrepareSqlString.
        if (sql.contains("##")){
            sql = m_owner.EvaluateAllMacros(sql);
        }

        try{
            if ((m_owner.getIsDebugging()) || (m_owner.getOwnerApp().isDebugMode()))
                Utils.DebugLog("XoneDatabase.log", "EvaluateEofRule: " + sql);

            rs = m_owner.getConnection().CreateRecordset(sql);
            if (rs == null){
                String message = m_messages.GetMessage("SYS_MSG_OBJ_EOFRULEFAIL", "{0} failed. Cannot execute rule SQL sentence.");
                message = message.replace("{0}", FunctionName);
                throw new XoneGenericException(-1999, message);
            } else {
                // An "eof" rule fails when the query returns any row. Every other name fails when
                // it returns none.
                if (RuleName.equals("eof")){
                    if (rs.next()){
                        bFail = true;
                    }
                } else {
                    if (!rs.next()){
                        bFail = true;
                    }
                }
                rs.close();
            }
        } catch (Exception ex){
            if (rs != null){
                try{ rs.close(); } catch(SQLException ex1){}
            }
            String message = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
            message = message.replace("{0}", FunctionName);
            message = message.concat(ex.getMessage());
            throw new XoneGenericException(-1919, message);
        }

        return bFail;
    }

    private boolean EvaluateNumberComparison(String FieldName, Object Value, XmlNode Rule, String RuleName, XoneDataObject Target) throws Exception {
        // Names holding "greater-than" pass only when the value is strictly greater than the
        // target, or with "not" only when it is not greater. Other names pass only when it is
        // strictly less, or with "not" when it is not less. "not" is matched without dashes here.
        boolean bEq = RuleName.indexOf("greater-than") != -1;
        boolean bNeg = RuleName.indexOf("not") != -1;
        boolean bFail = false;
        Object vl;

        // The target comes from the target object's field, or else from the literal "value"
        // attribute parsed as "type", which is N2 when absent.
        String strDstField = XmlUtils.GetNodeAttr(Rule, "field");
        if (StringUtils.IsEmptyString(strDstField)){
            strDstField = XmlUtils.GetNodeAttr(Rule, "value");
            String typeName = XmlUtils.GetNodeAttr(Rule, "type");
            if (StringUtils.IsEmptyString(typeName))
                typeName = "N2";
            vl = Target.GetValueFromString(strDstField, typeName);
        } else {
            vl = Target.GetPropertyValue(strDstField);
        }

        String strSrcField = XmlUtils.GetNodeAttr(Rule, "srcfield");
        if (!StringUtils.IsEmptyString(strSrcField)){
            Value = GetPropertyValue(strSrcField);
        }

        // The branch below is chosen by the class of Value after CoerceValue. A class matching no
        // branch leaves the rule passing.
        Value = CoerceValue(Value, vl);
        String strType = Value.getClass().getSimpleName().toLowerCase();
        if ((strType.equals("long")) || (strType.equals("integer"))){
            long l1, l2;
            l1 = NumberUtils.SafeToLong(Value);
            l2 = NumberUtils.SafeToLong(vl);
            if (bEq){
                if (bNeg){
                    if (l1 > l2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                } else {
                    if (l1 <= l2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                }
            } else {
                if (bNeg){
                    if (l1 < l2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                } else {
                    if (l1 >= l2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                }
            }
        } else if (((strType.equals("double")) || (strType.equals("single")))){
            double d1, d2;
            d1 = NumberUtils.SafeToDouble(Value);
            d2 = NumberUtils.SafeToDouble(vl);
            if (bEq){
                if (bNeg){
                    if (d1 > d2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                } else {
                    if (d1 <= d2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                }
            } else {
                if (bNeg){
                    if (d1 < d2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                } else {
                    if (d1 >= d2){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                }
            }
        } else if (((strType.equals("datetime")) || (strType.equals("date")) || (strType.equals("time")) || (strType.equals("calendar")) || (Value instanceof Calendar))){
            Calendar dt1, dt2;
            dt1 = ObjUtils.SafeToDate(Value);
            dt2 = ObjUtils.SafeToDate(vl);

            if (bEq){
                if (bNeg){
                    // Dates compare by epoch milliseconds.
                    if (dt1.getTime().getTime() > dt2.getTime().getTime()){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                } else {
                    if (dt1.getTime().getTime() <= dt2.getTime().getTime()){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                }
            } else {
                if (bNeg){
                    if (dt1.getTime().getTime() < dt2.getTime().getTime()){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                } else {
                    if (dt1.getTime().getTime() >= dt2.getTime().getTime()){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                }
            }
        }

        return bFail;
    }

    private boolean EvaluateIsNull(XmlNode Rule, String RuleName) throws Exception {

        boolean bNeg = false;
        String strType;
        if (RuleName.indexOf("-not-") != -1)
            bNeg = true;

        String strDstField = XmlUtils.GetNodeAttr(Rule, "field");
        Object vl = GetPropertyValue(strDstField);
        
        // A null value fails a "-not-" rule and passes the plain one.
        boolean bFail = bNeg;
        if (vl != null){
            strType = vl.getClass().getSimpleName().toLowerCase();
            // An empty string counts as null.
            if (strType.equals("string")){
                String strVal = vl.toString();
                if (bNeg){
                    bFail = StringUtils.IsEmptyString(strVal);
                } else {
                    bFail = !StringUtils.IsEmptyString(strVal);
                }
            } else if ((strType.equals("integer")) || (strType.equals("long")) || (strType.equals("short"))){
                // Integers within 0.000001 of zero count as null. If conversion throws, the rule
                // fails either way.
                bFail = true;
                try{
                    double d = NumberUtils.SafeToDouble(vl);
                    if (bNeg){
                        bFail = Math.abs(d) < 0.000001;
                    } else {
                        bFail = Math.abs(d) > 0.000001;
                    }
                } catch(Exception ex){ }
            } else if ((strType.equals("double")) || (strType.equals("single"))){
                bFail = true;
                try{
                    double d = NumberUtils.SafeToDouble(vl);
                    if (bNeg){
                        if (Math.abs(d) < 0.000001){
                            bFail = true;
                        } else {
                            bFail = false;
                        }
                    } else {
                        if (Math.abs(d) > 0.000001){
                            bFail = true;
                        } else {
                            bFail = false;
                        }
                    }
                } catch(Exception ex){ }
            } else if (((strType.equals("datetime")) || (strType.equals("date")) || (strType.equals("time")) || (strType.equals("calendar")))){
                // For dates a conversion failure leaves the rule failed. On success the result is
                // returned directly.
                bFail = true;
                try{
                    double d = NumberUtils.SafeToDouble(vl);
                    if (bNeg){
                        return Math.abs(d) < 0.000001;
                    } else {
                        return Math.abs(d) > 0.000001;
                    }
                }catch(Exception ex){ }
            } else {
                // Other types return bNeg unchanged: a "-not-" rule fails and the plain one
                // passes.
                return bFail;
            }
        }

        return bFail;
    }

    private boolean EvaluateIsEqualTo(String FieldName, Object Value, XmlNode Rule, String RuleName, XoneDataObject Target) throws Exception {

        boolean bNeg = false;
        if (RuleName.indexOf("-not-") != -1)
            bNeg = true;

        boolean bFail = true;
        String strSrcField = XmlUtils.GetNodeAttr(Rule, "srcfield");
        Object vl;
        // A srcfield attribute replaces the incoming value. Without it, FieldName still supplies
        // the field type used to parse a literal below.
        if (!StringUtils.IsEmptyString(strSrcField)){
            Value = GetPropertyValue(strSrcField);
        } else {
            strSrcField = FieldName;
        }

        String strDstField = XmlUtils.GetNodeAttr(Rule, "field");
        if (StringUtils.IsEmptyString(strDstField)){
            strDstField = XmlUtils.GetNodeAttr(Rule, "value");
            String typeName = XmlUtils.GetNodeAttr(Rule, "type");

            // The literal's type falls back to the source field's declared type, then to N.
            if ((StringUtils.IsEmptyString(typeName)) && (!StringUtils.IsEmptyString(strSrcField))){
                typeName = FieldPropertyValue(strSrcField, "type");
            }

            if (StringUtils.IsEmptyString(typeName)) { typeName = "N"; }

            vl = Target.GetValueFromString(strDstField, typeName);
        } else {
            vl = Target.GetPropertyValue(strDstField);
        }

        // A null value is replaced by the zero or empty value matching the target's class, so a
        // null field equals 0 or "".
        if (Value == null){
            String strType = vl.getClass().getSimpleName().toLowerCase();
            if ((strType.equals("integer")) || (strType.equals("long")) ||  (strType.equals("short"))){
                Value = (long)0;
            } else if ((strType.equals("double")) || (strType.equals("single"))){
                Value = 0.0;
            } else if (strType.equals("string")){
                Value = "";
            } else {
                Value = (long)0;
            }
        }
        
        // Object.equals needs matching classes, so a Long 5 is not equal to an Integer 5. If
        // equals throws, the rule stays failed.
        try {
            if (bNeg){
                bFail = Value.equals(vl);
            } else {
                if (!Value.equals(vl))
                    bFail = true;
                else 
                    bFail = false;
            }
        } catch(Exception ex){}

        return bFail;
    }
    
    private XoneRuleResult EvaluateIsValidNif(Object Value, String RuleName) {
        boolean ok = true;
        boolean bNeg = false;
        boolean bFail = false;
        XoneRuleResult result = new XoneRuleResult();
        
        if (RuleName.indexOf("-not-") != -1) { bNeg = true; }
        // Null or empty strings pass. A non-string fails unless the name holds "-not-".
        if (Value != null){
            if (Value instanceof String){
                String strVal = Value.toString();
                if (!StringUtils.IsEmptyString(strVal)){
                    String strSrcField = ValidateNif(strVal, true);
                    // The rule fails when correction changed the text, and with "-not-" it never
                    // fails. The corrected text is stored even when the rule passes.
                    if (!strVal.equals(strSrcField)){
                        if (!bNeg){ bFail = true; } else { bFail = false; }
                    }
                    result.setCorrectValue(strSrcField);
                }
            } else {
                if (!bNeg){ bFail = true; } else { bFail = false; }
            }
        }
        
        result.setRuleResult(bFail ? false : ok);
        return result;
    }
    
    private String ValidateNif(String Value, boolean Validate){
        String strNif, strLetras, strLetra, strOut = Value;
        
        strLetras = "ABCDEFGHKLMPQS";
        // Null or empty input is returned unchanged.
        if (!StringUtils.IsEmptyString(Value)){
            strNif = Value;
            // With a leading 'X' the final character is cut off first. The 'X' itself then sends
            // the value to the letter-prefixed branch.
            if (strNif.charAt(0) == 'X') { strNif = strNif.substring(0, strNif.length() - 1); }
            
            if (!StringUtils.IsEmptyString(strNif)){
                if (StringUtils.IsDigit(strNif.charAt(0))){
                    strLetra = CalculateNif(strNif);
                    // A value ending in a digit has no control letter yet, so the computed one is
                    // appended. Otherwise a wrong last letter is replaced only when Validate is
                    // set.
                    if (StringUtils.IsDigit(strNif.charAt(strNif.length() - 1))){
                        strOut = Value + strLetra;
                    } else {
                        if ((Value.charAt(Value.length() -1) != strLetra.charAt(0)) && (Validate)){
                            strOut = Value.substring(0, Value.length() - 1) + strLetra;
                        }
                    }
                } else {
                    // Letter-prefixed values must be exactly nine characters and start with a
                    // letter from strLetras. Anything else yields an empty string, which the
                    // caller sees as a mismatch.
                    if (Value.length() == 9){
                        strLetra = Value.substring(0, 1);
                        if (strLetras.indexOf(strLetra) != -1){
                            // Check digit: digits in even places plus the digit sums of the doubled odd-place digits
                            long numC;
                            String strNif1 = Value.substring(1, 8);
                            numC = NumberUtils.SafeToLong(strNif1.substring(1, 2)) + NumberUtils.SafeToLong(strNif1.substring(3, 4)) +  NumberUtils.SafeToLong(strNif1.substring(5, 6));
                            long numB = 0;
                            String temp;
                            for(long i = 1; i <= 4; i++){
                                int j = (int)(i-1) * 2;
                                temp = String.format("%02d", NumberUtils.SafeToLong(strNif1.substring(j, j + 1)) * 2);
                                numB = numB + NumberUtils.SafeToLong(temp.substring(0, 1)) + NumberUtils.SafeToLong(temp.substring(1, 2));
                            }
                            
                            // For a middle part of 1234567 the even places give 2+4+6=12. The
                            // doubled odd places give 2, 6, 1+0 and 1+4, so 14. The total 26 ends
                            // in 6, and 10-6 gives check digit 4.
                            numC = numC + numB;
                            temp = String.format("%d", numC);
                            numC = NumberUtils.SafeToLong(temp.substring(temp.length()-1, temp.length()));
                            numC = 10 - numC;
                            // A last digit of 0 gives 10, which folds back to 0, so the check
                            // character is always a single digit.
                            if (numC >= 10) { numC = 0; }
                            strOut = strLetra + strNif1 + numC;
                        } else {
                            strOut = "";
                        }
                    } else {
                        strOut = "";
                    }
                }
            }
        }        
        return strOut;
    }
    
    private String CalculateNif(String Value){
        String strNif, strNifNumero, strLetras, strNumeros, strOut = Value;
        
        strLetras = "TRWAGMYFPDXBNJZSQVHLCKE";
        strNumeros = "0123456789";
        strNif = Value.trim().toUpperCase();
        if (!StringUtils.IsEmptyString(strNif)){
            strNifNumero = "";
            if (strNif.charAt(0) == 'X'){
                // An 'X' prefix is dropped together with the last character, so only the
                // characters between them count.
                strNif = strNif.substring(1, strNif.length() - 1);
            }
            // Anything other than 0-9 is skipped, so separators or a trailing letter do not change
            // the number.
            for(int i = 0; i < strNif.length(); i++){
                if (strNumeros.indexOf(strNif.substring(i, i + 1)) != -1)
                    strNifNumero = strNifNumero + strNif.substring(i, i + 1);
            }
            strOut = strNifNumero;
            
            // Adds up the base-24 digits; since 24 leaves 1 modulo 23, the sum keeps the number's remainder modulo 23
            double x = NumberUtils.SafeToDouble(strOut);
            double y;
            double rem;
            double n = 0;
            
            do{
                y = (int) (x / 24);
                rem = x - 24 * y;
                n = n + rem;
                x = y;
            }while(Math.abs(y) > 0.00001);

            // For 12345678 the remainder is 14, which picks 'Z' from the letter table.
            y = (int) (n / 23);
            rem = n - 23 * y;

            strOut = strLetras.substring((int)rem, (int)(rem+1));
        }
        
        return strOut;
    }
    
    private XoneRuleResult EvaluateIsValidCcc(Object Value, String RuleName) {
        boolean ok = true;
        boolean bNeg = false;
        boolean bFail = false;
        XoneRuleResult result = new XoneRuleResult();        
        
        if (RuleName.indexOf("-not-") != -1) { bNeg = true; }
        if (Value != null){
            if (Value instanceof String){
                String strVal = Value.toString();
                if (!StringUtils.IsEmptyString(strVal)){
                    String strSrcField = AdjustAccNumber(strVal, true);
                    strVal = strVal.toLowerCase();
                    String strCorrect = FormatCCC(strSrcField);
                    // Text containing "xx" in any case is a placeholder: the rule passes and the
                    // corrected number is offered as the value.
                    if (strVal.indexOf("xx") != -1){
                        result.setCorrectValue(strCorrect);
                    } else {
                        // Both sides go through FormatCCC, so formatting differences alone do not
                        // fail the rule.
                        if (!FormatCCC(strVal).equals(FormatCCC(strSrcField))){
                            if (!bNeg){ bFail = true; } else { bFail = false; }
                        }
                    }
                }
            } else {
                if (!bNeg){ bFail = true; } else { bFail = false; }
            }
        }
        result.setRuleResult(bFail ? false : ok);
        return result;
    }
    
    private boolean EvaluateIsDateTime(Object Value, String RuleName) {
        boolean bNeg = false;
        boolean bFail;

        if (RuleName.indexOf("-not-") != -1) { bNeg = true; }
        // The rule passes when the value converts to a Calendar. Null counts as not a date.
        if (Value != null){
            try {
                ObjUtils.ChangeType(Value, Calendar.getInstance().getClass());
                bFail = bNeg;
            } catch(Exception ex){
                if (!bNeg){
                    bFail = true;
                } else {
                    bFail = false;
                }
            }
        } else {
            if (!bNeg){
                bFail = true;
            } else {
                bFail = false;
            }
        }

        return bFail;
    }

    private boolean EvaluateIsZeroContents(XmlNode Rule, String RuleName) throws Exception {

        boolean bNeg = false;
        if (RuleName.indexOf("-not-") != -1)
            bNeg = true;

        boolean bFail = false;

        String strContentsName = XmlUtils.GetNodeAttr(Rule, "contents");
        XoneDataCollection coll = Contents(strContentsName);
        String strFieldName;
        // A contents name that resolves to no collection lets the rule pass.
        if (coll == null) return bFail;

        strFieldName = XmlUtils.GetNodeAttr(Rule, "field");
        double d = 1;
        // A fully loaded collection is indexed directly. Otherwise it is walked with a browse
        // cursor, which EndBrowse closes after the walk.
        if (coll.getFull()){
            int count = (int)coll.getCount();
            for(int i=0;i<count;i++){
                XoneDataObject obj = coll.get(i);
                d = d * obj.GetDblVal(strFieldName);
            }
        } else {
            coll.StartBrowse();
            while (coll.getCurrentItem() != null){
                d = d * coll.getCurrentItem().GetDblVal(strFieldName);
                coll.MoveNext();
            }

            coll.EndBrowse();
        }
        
        if (bNeg){
            if (Math.abs(d) < 0.00001){
                bFail = true;
            } else {
                bFail = false;
            }
        } else {
            if (Math.abs(d) > 0.00001){
                bFail = true;
            } else {
                bFail = false;
            }
        }

        return bFail;
    }

    private XoneRuleResult EvaluateCombinedRule(String FieldName, Object Value, XmlNode Rule, XoneDataObject Target) throws Exception{
        String strRuleName;
        boolean bNeg = false;
        
        strRuleName = XmlUtils.GetNodeAttr(Rule, "name");

        XoneRuleResult result = new XoneRuleResult();

        // Negation here is a "not-" prefix, not the "-not-" infix the other rules look for.
        if (strRuleName.startsWith("not-")){
            bNeg = true;
        }

        String oper = XmlUtils.GetNodeAttr(Rule, "oper");

        // "or" starts failed until a child passes, and "and" starts passed until a child fails.
        // The first child that decides ends the loop, and its correct value is copied. An empty
        // "or" fails and an empty "and" passes. Any other oper evaluates every child and passes.
        // A "not-" rule turns each of these outcomes round.
        boolean bFail;
        if (oper.equals("or")) {
            bFail = !bNeg;
        } else {
            bFail = bNeg;
        }

        XmlNodeList children = Rule.getChildNodes();
        for (int i=0;i<children.count();i++){
            XmlNode child = children.get(i);
            XoneRuleResult ruleResult = EvaluateRule(FieldName, Value, child, Target);
            if (!ruleResult.getRuleResult()){
                if (oper.equals("and")){
                    if (!bNeg){
                        bFail = true;
                    } else {
                        bFail = false;
                    }
                    result.setCorrectValue(ruleResult.getCorrectValue());
                    break;
                }
            } else {
                if (oper.equals("or")){
                    if (!bNeg){
                        bFail = false;
                    } else {
                        bFail = true;
                    }
                    result.setCorrectValue(ruleResult.getCorrectValue());
                    break;
                }
            }
        }

        result.setRuleResult(!bFail);
        
        return result;
    }

    private XoneRuleResult EvaluateFailIfNotValid(XmlNode Rule, String RuleName) throws Exception{
        boolean bFail;
        // Without "-not-", any child rule that passes makes this rule fail. With it, any child
        // that fails does.
        if (RuleName.indexOf("-not-") != -1){
            bFail = true;
        } else {
            bFail = false;
        }

        String strFieldName = XmlUtils.GetNodeAttr(Rule, "field");
        boolean bEval;
        int nError;
        Object vl = GetPropertyValue(strFieldName);
        XmlNodeList rules;
        XoneRuleResult result = new XoneRuleResult();
        
        // raise defaults to true. When false, the failure is returned instead of thrown.
        boolean bRaise = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(Rule, "raise"), true);

        rules = Rule.SelectNodes("rule");

        for (int i=0;i<rules.count();i++){
            XmlNode rule = rules.get(i);
            nError = 0;
            bEval = false;
            try{
                // Children run against this object's own field value with no target object.
                XoneRuleResult ruleResult = EvaluateRule(strFieldName, vl, rule, null);
                bEval = ruleResult.getRuleResult();
            } catch(XoneValidationException ex){
                bEval = false;
                nError = ex.getCode();
            }

            // A child that failed without an error code reports -7500.
            if (nError == 0) { nError = -7500; }

            if (!bEval){
                if (bFail){
                    if (bRaise){
                        String message = GetRuleErrorMessage(Rule);
                        throw new XoneValidationException(nError, message);
                    } else {
                        result.setRuleResult(false);
                        return result;
                    }
                }
            } else {
                if (!bFail){
                    if (!bRaise){
                        result.setRuleResult(false);
                        return result;
                    } else {
                        String message = GetRuleErrorMessage(Rule);
                        if (StringUtils.IsEmptyString(message)){
                            message = m_messages.GetMessage("SYS_MSG_OBJ_RULEFAIL_02", "Validation rule failed.");
                        }
                        throw new XoneValidationException(nError, message);
                    }
                }
            }
        }

        result.setRuleResult(true);
        return result;
    }

    private XoneRuleResult EvaluateFailIfNull(XmlNode Rule, String RuleName) throws Exception {

        boolean bFail = false;

        // An empty field attribute makes the rule pass without reading anything.
        String strFld = XmlUtils.GetNodeAttr(Rule, "field");

        if (!StringUtils.IsEmptyString(strFld)){
            Object vl = GetPropertyValue(strFld);
            if (vl == null){
                bFail = true;
            }

            // For names holding "zero", any value IsDate accepts fails.
            if ((!bFail) && (RuleName.indexOf("zero") != -1)){
                if (ObjUtils.IsDate(vl)){
                    bFail = true;
                }
            }

            if ((!bFail) && (RuleName.indexOf("empty") != -1)){
                if (vl instanceof String){
                    String strVal = vl.toString();
                    if (StringUtils.IsEmptyString(strVal)){
                        bFail = true;
                    }
                }
            }

            // Values within 0.000001 of zero fail, and so does any value that cannot convert, such
            // as non-numeric text.
            if ((!bFail) && (RuleName.indexOf("zero") != -1)) {
                try {
                    double d = NumberUtils.SafeToDouble(vl);
                    if (Math.abs(d) < 0.000001){
                        bFail = true;
                    }
                } catch(Exception ex){
                    bFail = true;
                }
            }

            // Failure always throws -7000, using the msg attribute when present, so a failed
            // result is never returned.
            if (bFail){
                String strMsg = XmlUtils.GetNodeAttr(Rule, "msg");
                if (StringUtils.IsEmptyString(strMsg)){
                    String functionName = "CXoneDataObject::EvaluateFailIfNull";
                    String message = m_messages.GetMessage("SYS_MSG_OBJ_FAILIFNULLFAIL", "{0} failed. Rule '{1}' has failed.");
                    message = message.replace("{0}", functionName);
                    strMsg = message.replace("{1}", RuleName);
                }
                throw new XoneValidationException(-7000, strMsg);
            }
        }
        XoneRuleResult result = new XoneRuleResult();
        result.setRuleResult(!bFail);
        return result;
    }

    /**
     * Raises -92119 naming the function when the parameter count differs.
     */
    private void CheckIncorrectParamCount(String FunctionName, Object [] FunctionParams, int ExpectedCount) throws XoneGenericException{
        if (FunctionParams.length != ExpectedCount){
            String message = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
            throw new XoneGenericException(-92119, message.replace("{0}", FunctionName));
        }
    }

    /**
     * Raises -92113 naming the function when no parameter array was given.
     */
    private void CheckNullParameters(String FunctionName, Object [] FunctionParams) throws XoneGenericException{
        if (FunctionParams == null){
            String message = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'");
            throw new XoneGenericException(-92113, message.replace("{0}", FunctionName));
        }
    }

    @Override
    @ScriptAllowed
    public void setVariables(String variableName, Object value){
        m_lstVariables.put(variableName, value);
    }

	@Override
	@ScriptAllowed
	public String toString()
	{
		// Example: an object named Foo with hash 255 gives "Object.Foo.@ff".
		return "Object." + getName() + ".@" + Integer.toHexString(hashCode());
	}
	    
	/**
	 * Devuelve el valor de la propiedad FieldName convertido para su uso desde el script.
	 * @param FieldName El nombre de la propiedad a obtener
	 * @return El valor de la propiedad FieldName
	 */
    @ScriptAllowed
	public Object getValue(String FieldName) throws Exception
	{
		// The raw property value is converted before it is handed to script code.
		return TypeConverter.toJavascript(get(FieldName));
	}
	/**
	 * Establece el valor de la propiedad FieldName.
	 * @param field El nombre de la propiedad a establecer.
	 * @param value El nuevo valor de la propiedad
	 */
	@ScriptAllowed
	public void setValue(String field, Object value) throws Exception {
		// Script values are converted to Java types before they are stored.
		put(field, TypeConverter.toJava(value));
	}
	
	/**
	 *  Salva este objeto.
	 */
	@ScriptAllowed
	public boolean save() throws Exception {
		return Save();
	}
	/**
	 * Devuelve una colección hija de este objeto.
	 * @param FunctionParams Los parámetros que identifican la colección hija
	 * @return Colección hija del objeto actual
	 */
	@ScriptAllowed
	public Object contents(Object... FunctionParams)
	throws Exception {
		return WrapContents(FunctionParams); 
	}
	
	/**
	 * Devuelve una colección hija de este objeto.
	 * @param FunctionParams Los parámetros que identifican la colección hija
	 * @return Colección hija del objeto actual
	 */
	@ScriptAllowed
	public Object getContents(Object... FunctionParams)
	throws Exception {
		return WrapContents(FunctionParams); 
	}
	
	/**
	 * Borra este objeto.
	 */
	@ScriptAllowed
	public Object deleteObject(Object... FunctionParams)
	throws Exception {
		return DeleteObject(); 
	}
	/**
	 * Ejecuta un nodo sobre este objeto.
	 * @param FunctionParams Los parámetros de la ejecución del nodo
	 * @return Valor arbitrario que devuelve el nodo
	 */
	@ScriptAllowed
	public Object executeNode(Object... FunctionParams)
	throws Exception {
		return WrapExecuteNode(FunctionParams); 
	}

	@ScriptAllowed
	public Object fieldPropertyValue(Object... FunctionParams)
	throws Exception
	{
		String FunctionName = "fieldPropertyValue";
    	return WrapFieldPropertyValue(FunctionName, 2, FunctionParams); 
	}

	@ScriptAllowed
	public Object getFieldPropertyValue(Object... FunctionParams)
	throws Exception
	{
		String FunctionName = "getFieldPropertyValue";
    	return WrapFieldPropertyValue(FunctionName, 2, FunctionParams); 
	}
	
	@ScriptAllowed
	public Object setFieldPropertyValue(Object... FunctionParams)
	throws Exception
	{
		String FunctionName = "setFieldPropertyValue";
    	return WrapFieldPropertyValue(FunctionName, 1, FunctionParams); 
	}

@ScriptAllowed
public Object setOwnerCollection(Object... FunctionParams) throws XoneGenericException 
{
	    return WrapSetOwnerColl(FunctionParams);
}

private Object WrapBindFunction(Object[] FunctionParams) throws Exception
{ //bind vbscript
	CheckNullParameters("bind", FunctionParams);
	// Needs exactly three non-null parameters. Parameters 0 and 1 are passed to generateEventKey
	// in swapped order.
	CheckIncorrectParamCount("bind", FunctionParams, 3);
	if (_eventsVbscript == null)
		_eventsVbscript = new ConcurrentHashMap<>();
	String key = Utils.generateEventKey((String)FunctionParams[1],(String)FunctionParams[0]);
	CopyOnWriteArrayList<String> callBacks;
	if (!_eventsVbscript.containsKey(key))
	{
		callBacks = new CopyOnWriteArrayList<>();
		_eventsVbscript.put(key, callBacks);
	} else 
		callBacks = _eventsVbscript.get(key);
	// Duplicates are kept. Binding the same script twice to one key adds it twice.
	callBacks.add( (String)FunctionParams[2]); 	
	return true;
}

@ScriptAllowed
	/**
	 * Rellena un objeto desde un String o un JSONObject.
	 */
public XoneDataObject loadFromJson(Object... FunctionParams)throws Exception
{
	final String FunctionName = "loadFromJson";
	Utils.CheckNullParameters(FunctionName, FunctionParams);
	Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
	JSONObject jsonObject = null;
	String sJsonObject = "";

	// A JSONObject is used as given. Any other value is turned into a string and parsed, so
	// invalid JSON throws here.
	if(FunctionParams[0] instanceof JSONObject)
		jsonObject = (JSONObject) FunctionParams[0];
	else{
		sJsonObject = StringUtils.SafeToString(FunctionParams[0]);
		jsonObject = new JSONObject(sJsonObject);
	}
	
	loadFromJsonObject(this, jsonObject);
	
	// Returns this so calls can be chained from script.
	return this;
}

private void loadFromJsonObject(XoneDataObject dataObject, JSONObject jsonObject) throws Exception
{
	Iterator<String> iterator = jsonObject.keys();

	while(iterator.hasNext())
	{
		String sPropertyName = iterator.next();
		Object propertyValue = null;

		propertyValue = jsonObject.get(sPropertyName);

		// Arrays are read as child collections with the same name as the key. A missing collection
		// aborts the load, and earlier keys stay applied. Any other value, including a nested
		// JSONObject, is stored as a property.
		if(propertyValue instanceof JSONArray)
		{
			XoneDataCollection contentCollection = dataObject.Contents(sPropertyName);
			if(contentCollection == null)
				throw new Exception("loadFromJson(): Content collection " + sPropertyName +
						" not found");
			loadFromJsonArray(contentCollection, (JSONArray)propertyValue);
		}
		else
			dataObject.put(sPropertyName, propertyValue);
	}
}

private static void loadFromJsonArray(XoneDataCollection collection, JSONArray jsonArray) throws Exception
{
	for(int i=0; i< jsonArray.length(); i++)
	{
		XoneDataObject itemDataObject = new XoneDataObject(collection);
		Object rawItem = jsonArray.get(i);
		// Every array element must be a JSONObject, or this cast throws.
		JSONObject item = (JSONObject)rawItem;
		Iterator<String> iterator = item.keys();

		while(iterator.hasNext())
		{
			String sPropertyName = iterator.next();
			Object propertyValue = null;
			propertyValue = item.get(sPropertyName);

			if(propertyValue instanceof JSONArray)
			{
				XoneDataCollection contentCollection = itemDataObject.Contents(sPropertyName);
				if(contentCollection == null)
					throw new Exception("loadFromJson(): Content collection " + sPropertyName +
							" not found");
				// Recurses for arrays nested inside items, to any depth.
				loadFromJsonArray(contentCollection, (JSONArray)propertyValue);
			}
			else
				itemDataObject.put(sPropertyName, propertyValue);
		}
		// The item is added only after all its properties and children are filled, at index i. If
		// a later element fails, items already added remain in the collection.
		collection.AddItem(itemDataObject, i); 
	}
}


@ScriptAllowed
public void bind(Object... FunctionParams) throws Exception 
{ //bind javascript
	// Unlike the vbscript bind, parameters are not checked. Fewer than three, or a wrong type,
	// fails on the index or cast. Parameter 2 must be a BaseFunction.
	if (_eventsJavascript == null)
		_eventsJavascript = new ConcurrentHashMap<>();
	String key = Utils.generateEventKey((String)FunctionParams[1],(String)FunctionParams[0]);
	CopyOnWriteArrayList<BaseFunction> callBacks;
	if (!_eventsJavascript.containsKey(key))
	{
		callBacks = new CopyOnWriteArrayList<>();
		_eventsJavascript.put(key, callBacks);
	} else 
		callBacks = _eventsJavascript.get(key);
	callBacks.add((BaseFunction)FunctionParams[2]);
}


/**
 * Devuelve una copia de este objeto.
 * @param FunctionParams Si el primer parámetro es true, también se copia el id del objeto
 * @return Una copia de este objeto
 */
@ScriptAllowed
public XoneDataObject clone(Object... FunctionParams)
throws Exception {
	XoneDataObject object = null;
	
	if (FunctionParams != null && FunctionParams.length > 0) // Si se ha especificado el parámetro, puede valer true o false
	{
		// A value that does not parse as a boolean counts as false, so the id is not copied.
		boolean bClone = StringUtils.ParseBoolValue(StringUtils.SafeToString(FunctionParams[0]), false);
		object = Clone(bClone); 
	}
	else
		object = Clone(); 
	
	return object;
}


	@Override
	public int describeContents() {
		// No file descriptors are written, so 0.
		return 0;
	}
	
	
	
	private void readFromParcel(Parcel source) {
		// Expects exactly the three-element array written by writeToParcel. A shorter array makes
		// these reads throw.
		boolean[] bools = source.createBooleanArray();
		m_bNewObject = bools[0];
		m_bPropagateDirty = bools[1];
		m_bReadOnly = bools[2];
		m_lObjectId = source.readLong();
		m_strObjectId = source.readString();
		m_lstNormalProperties = (ConcurrentHashMap<String, Object>)
				ParcelableUtils.readValuesConcurrentMap(source, new ConcurrentHashMap<String,Object>());
		// Old values, link items, contents and cached attributes are not parcelled. They come back
		// empty, and mMapSysOrder is reset to -1.
		m_lstOldValues = new XoneObjectList();
		m_lstDirtyProperties = new Vector<String>(source.createStringArrayList());
		m_lstXlatProperties = new Vector<String>(source.createStringArrayList());
		m_lstDevelopedXlatProperties = new Vector<String>(source.createStringArrayList());
		m_lstLinkItems = new Vector<LinkData>();
		m_lstVariables = (XoneObjectList) source.readParcelable(XoneObjectList.class.getClassLoader());
		m_lstContents = new Hashtable<String, XoneDataCollection>();
		m_lstDevelopingFields = new Vector<String>(source.createStringArrayList());
		m_lstCachedAttributes = new Hashtable<String, String>();
		mMapSysOrder = -1;
		
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match readFromParcel field for field. The leading UNIQUE_ID int is not
		// read back there, so readFromParcel starts at the boolean array and expects that int
		// already consumed.
		dest.writeInt(UNIQUE_ID);
		// Fixed index order: 0 is m_bNewObject, 1 is m_bPropagateDirty, 2 is m_bReadOnly.
		// readFromParcel reads the same indexes.
		dest.writeBooleanArray(new boolean[] {m_bNewObject, m_bPropagateDirty, m_bReadOnly});
		dest.writeLong(m_lObjectId);
		dest.writeString(m_strObjectId);
		ParcelableUtils.writeValuesConcurrentMap(dest,flags,m_lstNormalProperties);
		dest.writeStringList(m_lstDirtyProperties);
		dest.writeStringList(m_lstXlatProperties);
		dest.writeStringList(m_lstDevelopedXlatProperties);
		dest.writeParcelable(m_lstVariables, flags);
		dest.writeStringList(m_lstDevelopingFields);
	}
	
	
	public void ClearCaches()
	{
		// Locks the table itself, so other code that locks the same table cannot interleave with
		// the clear.
		synchronized(m_lstCachedAttributes)
		{
			m_lstCachedAttributes.clear();
		}
		
	}
}
