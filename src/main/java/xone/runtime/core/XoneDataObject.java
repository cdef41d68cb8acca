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

}
