/*
 * Holds one configured data collection. It reads its settings from an XML coll node, builds SQL
 * from the access string plus filters, sort and ##macros##, runs it through a connection and turns
 * rows into XoneDataObject items. Items live in three structures: a key-to-object hashtable, an
 * ordered vector that defines indices, and an LRU vector used only when a threshold is set.
 * LoadAll fills the whole list, while StartBrowse and the Move methods keep one open result set
 * and one current item; special collections browse the in-memory list instead. Attribute lookups
 * fall back from platform child to node to stylesheets to the inherited parent collection, with
 * per-application caches. Load must run after construction, since it sets the connection, access
 * string and flags every SQL builder relies on.
 */
package xone.runtime.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.sqlmanage.QueryField;
import com.pelvera.sqlmanage.QueryTable;
import com.pelvera.sqlmanage.SqlParser;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.ManualResetEvent;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;
import android.support.annotation.NonNull;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.SQLException;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.xml.XmlUtils;
import xone.runtime.css.XoneCssRule;
import xone.utils.NumberUtils;
import com.pelvera.db.commons.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import xone.interfaces.IRuntimeTypeInfo;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.DataUtils;
import xone.interfaces.IRuntimeScope;
import com.pelvera.scriphelpers.ScriptDebuggerUtils;
import xone.scripting.vbscript.VbsScript;
import java.util.Set;
import java.util.Collection;
import java.util.HashSet;
import xone.utils.FormulaUtils;

/**
 * Annotated so the script runtime may call its public members; the four interfaces let scripts,
 * views, the data layer and Android parceling all work with the same instance.
 */
@ScriptAllowed
public class XoneDataCollection implements
        IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable
{
    /**
     * Rebuilds a collection through the Parcel constructor; the result has no owner application
     * and an empty key index until setOwnerApp is called on it, which re-keys the restored items.
     */
    public static final Parcelable.Creator<XoneDataCollection> CREATOR =
            new Parcelable.Creator<XoneDataCollection>()
            {
                @Override
                public XoneDataCollection createFromParcel(Parcel source)
                {
                    return new XoneDataCollection(source);
                }

                @Override
                public XoneDataCollection[] newArray(int size)
                {
                    return new XoneDataCollection[size];
                }
            };
    /**
     * Identifier taken from XoneApplication.getObjectId at construction; writeToParcel writes it
     * first, so the Parcel constructor must read it before anything else.
     */
    private final int UNIQUE_ID;
    private String m_strName;
    private String m_strClassName;
    private String m_strObjectName;
    private String m_strAccessString;
    protected String m_strColorViewField;
    protected String m_strDateFromField;
    protected String m_strDateToField;
    /**
     * 0 for a numeric key, 1 when the stringkey attribute is true; passed as the column type
     * whenever the key column is read from a result set.
     */
    private int m_nPkType;
    /**
     * Key field name, "ID" until Load reads idfieldname. A value with a comma marks a composite
     * key, for which LookupObject never reuses cached objects.
     */
    private String m_strPk;
    /**
     * Special collections keep their rows only in memory: StartBrowse, the Move methods and
     * LoadAll work on m_lstOrderedList, filled by the onprepare action or the owner object,
     * instead of an open result set.
     */
    private boolean m_bIsSpecial;
    private boolean m_bCheckOwner;
    private boolean m_bObjLoadAll;
    /**
     * Maximum number of items kept in memory. When above 0, AddItem evicts the oldest entry of the
     * LRU list once the ordered list reaches this size; 0 means no limit and no LRU tracking.
     */
    private int m_nThreshold;
    /**
     * In raw mode filters are embedded into the parsed access string and field names are qualified
     * with table aliases; otherwise the access string is wrapped as a subquery aliased rrss and
     * filters are appended to it.
     */
    private boolean m_bUseRaw;
    private String m_strPrefix;

    // Esto es especial para el framework CSQLDB. Se usa para las colecciones
    // de datos en modo raw. Es el nombre de la coleccion padre
    // cuando estas se crean a partir de campos tipo "coleccion"
    private String m_strParentCollection;

    // Esto es especial para el ID unico de los campos tipo "coleccion",
    // y sirve para distinguir las colecciones de objeto padre para cada item
    // de la coleccion de datos en modo raw
    // cuando por ejemplo se abren varias ventanas del mismo objeto.
    protected String m_strContentsName;

    /**
     * Prog id from the progid attribute; CreateObject asks the application for a class name from
     * it when classname is empty.
     */
    private String m_strProgId;
    /**
     * Inherited collection, resolved once from m_strParentCollection by getParentCollection and
     * reused afterwards; the copy constructor takes it from the origin.
     */
    private XoneDataCollection m_parent;

    /**
     * View layout, built once in Load when the application loads layouts; CreateObject and
     * HasFormulas wait on it before going on.
     */
    protected XoneViewLayoutV2 m_layout;

    /**
     * Filter the collection applies as a child of another object; taken from the filter attribute
     * at Load and placed before m_strFilter by ApplyFilters.
     */
    private String m_strLinkFilter;

    /**
     * Result set of the current query browse; null when no query browse is open, which is exactly
     * what getIsBrowsing reports.
     */
    private ResultSet m_rs;

    /**
     * Reentry guard for ClearCollection.
     */
    private boolean m_bIsClearing;

    /**
     * Lock shared by CollectCollProperties and PropertyName so the property list is rebuilt and
     * read by one thread at a time.
     */
    protected Object m_locker = new Object();

    /**
     * True once CollectCollProperties has filled m_lstProperties; the property getters collect on
     * demand only while it is false.
     */
    protected boolean m_bPropsCollected = false;
    protected Hashtable<String, String> m_lstPropTypes;
    protected Hashtable<String, String> m_lstPropTitles;
    /**
     * Last output of getJSONProperties, reused until a reload is requested.
     */
    private String mCacheJSONProperties = null;
    /**
     * Application that owns this collection; source of connections, attribute caches, stylesheets,
     * messages and script loading.
     */
    private XoneApplication m_owner;
    /**
     * Item at the current browse position; null before the first row and after the last one.
     */
    private XoneDataObject m_pCurrentItem;
    private XoneDataObject m_pTopRowItem;
    /**
     * Object whose child collection this is; its key develops ##ID## in filters and its
     * PrepareSqlString runs over built commands. With check-owner on, LoadAll returns an empty
     * list while its key is NULL.
     */
    private XoneDataObject m_pOwnerObject;
    private boolean m_bHasTopRow;
    /**
     * Row limit from the maxrows attribute; when above 0 MoveNext stops after this many rows and
     * GetRowCount caps its total at it.
     */
    private long m_nMaxRows;
    /**
     * Zero-based row counter used with m_nMaxRows; reset by StartBrowse and MoveFirst.
     */
    private long m_nCurrentRow;
    /**
     * Configuration node of this collection; every attribute lookup starts here before falling
     * back to stylesheets and the parent collection.
     */
    private XmlNode m_xmlNode;
    /**
     * Filter set by scripts through the filter property; ApplyFilters joins it after the link
     * filter.
     */
    private String m_strFilter;
    private String m_strSort; // String con la sintaxis igual que la opcion "Order by" de un query SQL
    /**
     * Object name used for updates, from the updateobj attribute.
     */
    private String m_strUpdateObject;
    /**
     * Items by their key string. Items whose key is empty or "NULL" are not indexed here and can
     * only be reached by position.
     */
    private Hashtable<String, XoneDataObject> m_lstObjectList;
    /**
     * Items in collection order; get(int), ObjectIndex and the special browse index all refer to
     * positions in this vector.
     */
    private Vector<XoneDataObject> m_lstOrderedList;
    /**
     * Items in the order they were last added, kept only while m_nThreshold is above 0; index 0 is
     * the next item to evict.
     */
    private Vector<XoneDataObject> m_lstObjectLru;
    private String m_strConnectionName;
    /**
     * Connection resolved from m_strConnectionName, or the application default when Load finds no
     * connection attribute.
     */
    private XoneConnectionData m_connection;
    /**
     * Parse of the macro-expanded access string, built lazily by ParseAccessString. It goes back
     * to null when parsing fails or when setMacro changes a macro that the access string mentions,
     * so the next use reparses.
     */
    private SqlParser m_parsedAccessString;
    /**
     * Macro values keyed by the full macro text with its ## delimiters; EvaluateMacro consults
     * them before the XML macro nodes.
     */
    private XoneObjectList m_lstMacros;
    /**
     * Macro that key lookups fill with the key search text. EvaluateAllMacros leaves it untouched
     * unless asked to evaluate it, and GenerateKeySearch skips the collection filters whenever one
     * is configured.
     */
    private String m_strLookupMacroName;
    /**
     * Script variables by name; a null value removes the entry, so stored values are never null.
     */
    private XoneObjectList m_lstVariables;

    /**
     * Returned by getKeyFields and carried through parcels.
     */
    private Vector<String> m_lstKeyFields;
    /**
     * Cached property count including the parent's; -1 means not computed yet.
     */
    private int m_nPropertyCount;
    /**
     * Cached count of group nodes; -1 means not computed yet.
     */
    private int m_nGroupCount;
    /**
     * Number of rows or items the current browse covers; -1 when unknown, for example after
     * StartBrowse without counting.
     */
    private long m_nBrowseLength;
    /**
     * Number of properties inherited from the parent collection; PropertyName sends indices below
     * it to the parent. Set by getPropertyCount.
     */
    private int m_nPropIdxOffset;
    private long m_nCurrentIndex; //Indice de la coleccion por el que se esta browseando
    private long m_nBrowseOrder;  //Descriptor de la coleccion que indica si el browseo es hacia atras (-1) o hacia adelante (1). Puede ser 0 si el browseo acaba de empezar
    /**
     * Internal field name to data source field name, used by MapField.
     */
    private Hashtable<String, String> m_lstFieldMappings;
    /**
     * Este flag se usa para indicar si el operador '<>' se traduce a '!='.
     * Por añadidura, si se usa '!=' en la sintaxis del query, al intentar traducir el SQL esto
     * se convierte automaticametne a '!='.<BR>
     * Es un nivel de compatibilidad con Db para soportar ambos operadores.
     */
    private boolean m_bFollowRules;
    /**
     * Prop and button nodes of this collection without a redef attribute, in document order;
     * rebuilt by CollectCollProperties.
     */
    private XmlNodeList m_lstProperties;

    /**
     * From the indexed attribute; when true GetCurrentItemValue reads columns named "##" plus the
     * field's index attribute.
     */
    private boolean m_bisIndexed;
    /**
     * Indica cuál es el identificador único para un objeto o si se usa la cadena de busqueda (andar con cuidado).
     * Esta variable pasa a true automaticamente cuando el identificador es un campo de tipo cadena.
     * <B>PRECAUCION</B>: Ahora que esta logica esta interna, hay que tener cuidado con qué se mete en OBJID_.
     */
    private boolean m_bStringPk;

    /**
     * Localized message source for error texts; every message key is passed with an English
     * fallback.
     */
    private XoneMessageHolder m_messages;

    /**
     * True when this collection or its parent has props with an xlat attribute.
     */
    private boolean m_bHasXlatProps;
    private boolean m_bXlatExist; // solo aparece a true si hay alguna propiedad que se tiene que traducir
    /**
     * From sql-debug; when true built commands are echoed to the application console and written
     * to the debug log.
     */
    private boolean m_bDebug;
    /**
     * True only after LoadAll has read every row, or a special collection was prepared; any
     * removal resets it.
     */
    private boolean m_bFull;
    /**
     * Names of props that have a formula attribute; QualifyField never qualifies them.
     */
    private List<String> m_lstFormulaProps;
    /**
     * Names of props that have a bit attribute; never qualified, and in formulas they also trigger
     * on their linkedto host.
     */
    private List<String> m_lstBitProps;
    /**
     * Parsed formulas keyed by their trimmed text; AddFormula synchronizes on this table.
     */
    protected Hashtable<String, IFormulaParser> m_formulas;
    /**
     * True when the access string has no space, so it is a single table or view name and commands
     * are built as SELECT * FROM name rrss.
     */
    private boolean m_bSingleObject;
    private boolean m_bDeferredLoad; //Indica si la propiedad Raw se moverá a BEFOREOPEN. Esto quiere decir que la inicialización de raw ya no se podrá controlar durante BEFOREOPEN y AFTEROPEN
    /**
     * Set by Lock; while true Clear and LoadAll return true without touching the items.
     */
    private boolean m_bLocked;
    /**
     * From volatile; when true an object found again by a lookup is reloaded from the row instead
     * of keeping its in-memory values.
     */
    private boolean m_bVolatile;
    private boolean m_bUseObjectsInRestore;
    /**
     * True when idfieldname lists several fields separated by commas.
     */
    private boolean m_bMultipleKey;
    /**
     * From sql-parser, default true; when false the access string is sent as written, without
     * wrapping or embedded filters, and IsSqlPrefiltered is always false.
     */
    private boolean m_bParseSQL;
    /**
     * Boxed zero compared with the searched value of linked numeric fields in GenerateKeySearch.
     */
    private Integer m_zero = 0;
    /**
     * Optional event the property getters wait on instead of collecting themselves;
     * CollectCollProperties sets it when done. The copy constructor leaves it null.
     */
    protected ManualResetEvent m_propsCollected;

    /**
     * Restores a collection written by writeToParcel; UNIQUE_ID is read first because it is
     * written first.
     */
    public XoneDataCollection(Parcel source)
    {
        UNIQUE_ID = source.readInt();
        readFromParcel(source);
    }

    /**
     * Only sets defaults: key "ID", numeric key type, empty lists and -1 counts meaning not yet
     * computed. Nothing is read from CollNode until Load runs, so a new collection has no name,
     * connection or access string before that.
     */
    public XoneDataCollection(XoneApplication OwnerApplication, XmlNode CollNode)
    {
        UNIQUE_ID = XoneApplication.getObjectId();
        m_owner = OwnerApplication;
        m_xmlNode = CollNode;
        m_strPk = "ID";
        m_nPkType = 0;
        m_lstObjectList = new Hashtable<String, XoneDataObject>();
        m_lstOrderedList = new Vector<XoneDataObject>();
        m_lstObjectLru = new Vector<XoneDataObject>();
        m_lstMacros = new XoneObjectList();
        m_lstVariables = new XoneObjectList();
        m_lstKeyFields = new Vector<String>();
        m_nPropertyCount = -1;
        m_nGroupCount = -1;
        m_nBrowseLength = -1;
        m_nPropIdxOffset = 0;
        m_lstFieldMappings = new Hashtable<String, String>();
        m_bFollowRules = true;

        m_lstProperties = new XmlNodeList();
        m_messages = OwnerApplication.getMessageHolder();

        m_lstFormulaProps = new ArrayList<String>();
        m_lstBitProps = new ArrayList<String>();
        m_formulas = new Hashtable<String, IFormulaParser>();
    }

    /**
     * Builds a collection that shares the origin's XML node, layout, property list and type and
     * title tables instead of rebuilding them, and marks properties as collected so no rescan
     * happens. It does not call Load and copies no items; m_propsCollected is cleared so the
     * getters never block on an event.
     */
    public XoneDataCollection(XoneDataCollection Origin, String ContentsName) throws Exception
    {
        this(Origin.getOwnerApp(), Origin.getData());
        m_propsCollected = null;
        m_layout = Origin.getViewLayout();
        m_lstProperties = Origin.getPropertyList();
        m_lstPropTypes = Origin.getTypeList();
        m_lstPropTitles = Origin.getTitleList();
        m_bPropsCollected = true;
        m_parent = Origin.getParentCollection();
        m_strContentsName = ContentsName;

        // HasFormulas waits for the origin's layout when layouts are loaded; only entries that are
        // FormulaParser instances go into the new table.
        if (Origin.HasFormulas())
        {
            m_formulas = new Hashtable<String, IFormulaParser>();
            Enumeration<String> enm = Origin.getFormulas().keys();
            while (enm.hasMoreElements())
            {
                String key = enm.nextElement();
                IFormulaParser ipf = Origin.getFormulas().get(key);
                if (ipf instanceof FormulaParser)
                    m_formulas.put(key, (FormulaParser) ipf);
            }
        }
    }

    /**
     * Interface entry point for a field and value lookup; same as GetObject with database search
     * on.
     */
    @Override
    public XoneDataObject get(String FieldName, Object FieldValue) throws Exception
    {
        return GetObject(FieldName, FieldValue);
    }

    public XoneDataObject GetObject(String FieldName, Object FieldValue) throws Exception
    {
        return GetObject(FieldName, FieldValue, true);
    }

    /**
     * Intenta localizar un objeto.
     *
     * @param FieldName  Campo de búsqueda
     * @param FieldValue Valor para la búsqueda
     * @return Retorna el objeto o <b>null</b> si no se encuentra ninguno.
     * @throws Exception
     */
    public XoneDataObject GetObject(String FieldName, Object FieldValue, boolean UseFilters) throws Exception
    {
        return GetObject(FieldName, FieldValue, UseFilters, true);
    }

    /**
     * Intenta localizar un objeto.
     * Si SearchDb es <b>true</b> y no se encuentra el objeto en memoria, se intenta lanzar
     * la busqueda en base de datos.
     * Si después de todo no se encuentra el objeto, retorna <b>null</b>.
     *
     * @param FieldName   Campo de búsqueda
     * @param FieldValue  Valor para la búsqueda
     * @return Retorna el objeto o <b>null</b> si no se encuentra ninguno.
     * @throws Exception
     */
    public XoneDataObject GetObject(String FieldName, Object FieldValue, boolean UseFilters, boolean SearchDb)
            throws Exception
    {
        XoneDataObject obj = null;
        boolean bDone = false;
        Enumeration<XoneDataObject> e = m_lstOrderedList.elements();

        XoneDataObject object;

        while (e.hasMoreElements())
        {
            object = e.nextElement();
            Object field = object.get(FieldName);
            if (ObjUtils.EqualObj(field, FieldValue))
                return object;
        }
        // The MAP_$KEY pseudo field is only matched in memory; it never produces a database query.
        if ((FieldName.equals("MAP_$KEY") ? false : SearchDb) && !bDone)
        {
            // For example FieldName ID with value 42 gives the search ID=42, qualified in raw
            // mode, which GenerateSearchSql embeds into the access string or appends to a rrss
            // subquery.
            String strKeySearch = GenerateKeySearch(FieldName, FieldValue);
            String strCmd = GenerateSearchSql(strKeySearch);
            obj = LookupObject(strCmd, strKeySearch, IsSqlPrefiltered());
            if (obj != null)
            {
                // Only objects found through the database path receive OnNormalSearh.
                obj.OnNormalSearh();
                return obj;
            }
        }

        return obj;
    }

    public XoneDataObject GetObject(IRuntimeObject objFind) throws Exception
    {
        // Only data objects can be searched by example; the connection builds the query from the
        // object itself.
        if (objFind instanceof IXoneObject)
        {
            return LookupObject((IXoneObject) objFind);
        }

        return null;
    }

    public XoneDataObject GetObject(IXoneObject objFind) throws Exception
    {
        return LookupObject(objFind);
    }

    @Override
    public boolean AddItem(Object Item) throws Exception
    {
        // Appends: an index of -1 adds the item at the end unless it is already in the list.
        return AddItem((XoneDataObject) Item, -1);
    }

    /**
     * Adds Item to the ordered list and, when it has a key, to the key index; with a threshold it
     * also keeps the LRU order and may evict the oldest item. Returns true in every path.
     */
    public boolean AddItem(XoneDataObject Item, int Index) throws Exception
    {
        boolean bAdd = true;
        // The key string "NULL" marks an object without a key, such as one not yet saved; such an
        // object is kept only by position.
        String strKey = Item.GetObjectIdString();
        if ("NULL".equals(strKey))
        {
            strKey = null;
        }

        if (!StringUtils.IsEmptyString(strKey))
        {
            // A different object with the same key replaces the old one in the index, while the
            // old one stays in the ordered list; the same object is left as it is.
            if (m_lstObjectList.containsKey(strKey))
            {
                XoneDataObject old = m_lstObjectList.get(strKey);
                if (old != null && old.equals(Item))
                    bAdd = false;
            }
            if (bAdd)
                m_lstObjectList.put(strKey, Item);
        }

        // Re-adding an item moves it to the newest end of the LRU list, since it is removed here
        // and appended again further down.
        if (m_nThreshold > 0)
        { //Solo si existe un limite de objetos a cachear hay que mantener un LRU
            if (m_lstObjectLru.contains(Item))
            {
                m_lstObjectLru.removeElement(Item);
            }

            //Ha alcanzado el limite de objetos almacenados?
            if (m_lstOrderedList.size() >= m_nThreshold && !m_lstOrderedList.contains(Item))
            {
                XoneDataObject objLru = m_lstObjectLru.elementAt(0);
                String str = objLru.GetObjectIdString();
                if (!StringUtils.IsEmptyString(str))
                {
                    if (m_lstObjectList.containsKey(str))
                    {
                        m_lstObjectList.remove(str);
                    }
                }
                m_lstOrderedList.removeElement(objLru);
                m_lstObjectLru.removeElement(objLru);
            }
        }

        // A non-negative index inserts at that position, or appends when the index is at or past
        // the end; a negative index appends only when Item is not already listed.
        if (Index >= 0)
        {
            if (m_lstOrderedList.size() > Index)
            {
                m_lstOrderedList.insertElementAt(Item, Index);
            }
            else
            {
                m_lstOrderedList.addElement(Item);
            }
        }
        else
        {
            if (!m_lstOrderedList.contains(Item))
            {
                m_lstOrderedList.addElement(Item);
            }
        }

        // Newly added or re-added items go to the newest end of the LRU list.
        if (m_nThreshold > 0)
        {
            m_lstObjectLru.addElement(Item);
        }


        // For special collections the browse length follows the list size, so an open special
        // browse sees added items.
        if (this.m_bIsSpecial)
            m_nBrowseLength = m_lstOrderedList.size();

        return true;
    }

    @Override
    public XoneDataObject CreateObject() throws XoneGenericException
    {
        return CreateObject(true);
    }

    /**
     * Resolves the item class: with no classname attribute the name comes from the prog id and is
     * cached in m_strClassName; a given name is checked by the application on each call. Names
     * other than xoneuser and xonecompany, empty included, give a plain XoneDataObject. CreateNew
     * is false when the object will be filled from a result set.
     */
    public XoneDataObject CreateObject(boolean CreateNew) throws XoneGenericException
    {
        XoneDataObject item = null;
        String strClassName;
        if (StringUtils.IsEmptyString(m_strClassName))
        {
            strClassName = m_owner.GetClassName(m_strProgId);
            m_strClassName = strClassName;
        }
        else
            strClassName = m_owner.CheckClassName(m_strClassName);

        // Waits for the layout build to finish so new objects never see a half-built layout.
        if (m_layout != null)
            m_layout.Wait();

        if (StringUtils.IsEmptyString(strClassName))
        {
            item = new XoneDataObject(this);
        }
        else if (strClassName.equalsIgnoreCase("xonedataobject"))
        {
            item = new XoneDataObject(this);
        }
        else if (strClassName.equalsIgnoreCase("xoneuser"))
        {
            item = new XoneUser(this);
        }
        else if (strClassName.equalsIgnoreCase("xonecompany"))
        {
            item = new XoneCompany(this);
        }
        else
        {
            item = new XoneDataObject(this);
        }

        // OnCreate runs after construction with the CreateNew flag, so the object can tell a new
        // record from one about to be loaded.
        item.OnCreate(CreateNew);

        return item;
    }

    private boolean IsUnionQuery() throws Exception
    {
        return IsUnionQuery(null);
    }

    /**
     * Uses the given parser, or the parsed access string, parsing it on first use; a parse failure
     * throws -10990 rather than returning false.
     */
    private boolean IsUnionQuery(SqlParser Sentence) throws Exception
    {
        SqlParser parser = null;
        if (Sentence == null)
        {
            if (m_parsedAccessString == null)
            {
                if (!ParseAccessString()) //Intentar parsear la sentencia ACCESSSTRING
                {
                    String sb = m_messages.GetMessage("SYS_MSG_COLL_SQLPARSEERROR_01", "{0} failed. Cannot parse SQL sentence for collection '{1}'")
                            .replace("{0}", "CXoneDataCollection::IsUnionQuery");
                    sb = sb.replace("{1}", m_strName);
                    throw new XoneGenericException(-10990, sb);
                }
            }
            parser = m_parsedAccessString;
        }
        else
        {
            parser = Sentence;
        }
        return parser == null ? false : parser.getIsUnionQuery();
    }

    /**
     * True when the access string already filters rows: its WHERE or HAVING is non-empty, or any
     * part of a union has one. Always false when sql-parser is off. The result is passed to the
     * connection as the prefiltered flag.
     */
    private boolean IsSqlPrefiltered() throws Exception
    {
        boolean bRes = false;

        if (m_bParseSQL)
        {
            if (m_parsedAccessString == null)
            {
                if (!ParseAccessString()) //Intentar parsear la sentencia ACCESSSTRING
                {
                    String sb = m_messages.GetMessage("SYS_MSG_COLL_SQLPARSEERROR_01", "{0} failed. Cannot parse SQL sentence for collection '{1}'")
                            .replace("{0}", "CXoneDataCollection::IsSqlPrefiltered");
                    sb = sb.replace("{1}", m_strName);
                    throw new XoneGenericException(-6631, sb);
                }
            }

            if (!StringUtils.IsEmptyString(m_parsedAccessString.GetWhereSentence()))
            {
                bRes = true;
            }
            else if (!StringUtils.IsEmptyString(m_parsedAccessString.getHavingSentence()))
            {
                bRes = true;
            }
            else if (m_parsedAccessString.getIsUnionQuery())
            {
                // For unions the first part with a WHERE or HAVING settles the answer.
                for (int i = 0; i < m_parsedAccessString.getUnionQueries().size(); i++)
                {
                    SqlParser sql = m_parsedAccessString.getUnionQueries().elementAt(i);
                    if (!StringUtils.IsEmptyString(sql.GetWhereSentence()))
                    {
                        bRes = true;
                        break;
                    }
                    if (!StringUtils.IsEmptyString(sql.getHavingSentence()))
                    {
                        bRes = true;
                        break;
                    }
                }
            }
        }

        return bRes;
    }

    /**
     * Unlike getAccessString, which returns the attribute as written, this expands macros, and
     * does so only when the text contains ##.
     */
    private String GetAccessString() throws Exception
    {
        String str = m_strAccessString;

        if (str.indexOf("##") != -1)
        {
            str = EvaluateAllMacros(str);
        }

        return str;
    }

    @Override
    public String QualifyField(String FieldName) throws Exception
    {
        return QualifyField(FieldName, null);
    }


    /**
     * Turns a field name into the expression used in raw SQL; the first match wins: non-raw, empty
     * or expression-like names pass through; the application cache; bit and formula props pass
     * through; a qualifier attribute; MAP_ names by select-list alias; other names by a select
     * field ending in .Name; the first TABLE.* field; finally the FROM table alias. Example:
     * access string SELECT c.ID, c.NAME FROM CLIENTS c turns NAME into c.NAME.
     */
    @Override
    public String QualifyField(String FieldName, SqlParser Sentence) throws Exception
    {
        //sustituir nombres de los campos que compiten por los estandares de
        // Oracles, MS SQL server, etc
        if (!m_bUseRaw)
            return FieldName;

        //Sean cuales sean los campos que competen por bases de datos, pueden estar cualificados con el nombre de la tabla o tipo o lo que sea.
        //XoneCom o HTML no permiten caracteres especiales en los nombres de campos. Lo más rápido es ir descartando cadenas por los caracteres especiales podemos evitarnos el recorrido de los posibles cientos de campos
        if (StringUtils.IsEmptyString(FieldName) ||
                IsNotFieldName(FieldName))
            return FieldName;

        // The cache belongs to the application and is keyed by this collection's name, so other
        // users of that name may share it; every read and write synchronizes on it.
        Hashtable<String, String> cache = m_owner.GetQualifyCache(m_strName);
        //Si está cacheado devolver el resultado
        if (cache != null)
        {
            synchronized (cache)
            {
                if (cache.containsKey(FieldName))
                {
                    FieldName = cache.get(FieldName);
                    return FieldName;
                }
            }
        }

        //Los campos de bit y de formula no se cualifican. Despues, propiedad qualifier del CNF
        if (m_lstBitProps.contains(FieldName) || m_lstFormulaProps.contains(FieldName))
            return FieldName;

        // A qualifier attribute overrides all parsing; its value is used exactly and cached.
        String strQualifier = FieldPropertyValue(FieldName, "qualifier");
        if (!StringUtils.IsEmptyString(strQualifier))
        {
            if (cache != null)
            {
                synchronized (cache)
                {
                    cache.put(FieldName, strQualifier);
                }
            }
            FieldName = strQualifier;
            return FieldName;
        }

        // Without a given parser the parsed access string is used, parsed here on first need;
        // failure throws -123343.
        if (Sentence == null)
        {
            if (m_parsedAccessString == null)
            {
                if (!ParseAccessString()) //Intentar parsear la sentencia ACCESSSTRING
                {
                    throw new XoneGenericException(-123343,
                            m_messages.GetMessage("SYS_MSG_COLL_SQLPARSEERROR",
                                    "Cannot parse SQL sentence for the collection."));
                }
            }

            Sentence = m_parsedAccessString;
        }

        // Names that are neither the key nor defined props are returned as they are, except MAP_
        // names, which throw, and the connection's row id field and OBJTIMESTAMP, which go on to
        // be qualified.
        if (!FieldName.equals(m_strPk) && !FieldExists(FieldName))
        {
            if (FieldName.startsWith("MAP_"))
            {
                String str = "No se puede cualificar el campo '" + FieldName +
                        "' porque no est\u00ef\u00bf\u00bd definido en la colecci\u00ef\u00bf\u00bdn '" + m_strName + "'";
                throw new Exception(str);
            }
            else if (!FieldName.equals(m_connection.getRowIdFieldName()) &&
                    !FieldName.equals("OBJTIMESTAMP")) //Soportar cuando se pregunta por el id del registro?
            {
                return FieldName;
            }
        }

        //Buscar el campo en la lista de campos de la sentencia, siempre capturar
        //la primera coincidencia
        if (FieldName.startsWith("MAP_"))
        {
            for (int i = 0; i < Sentence.getQueryFields().size(); i++)
            {
                QueryField f = Sentence.getQueryFields().elementAt(i);
                if (f.getAlias().equals(FieldName))
                {
                    if (cache != null)
                    {
                        synchronized (cache)
                        {
                            cache.put(FieldName, f.getName());
                        }
                    }
                    FieldName =
                            f.getName();
                    return FieldName;
                }
            }
        }
        else
        {
            //comprobar si alguno de los fields company.xxx
            String str = "." + FieldName;
            // A select field such as c.NAME matches NAME when it has no alias or its alias equals
            // the name ignoring case; a field with another alias is skipped.
            for (int i = 0; i < Sentence.getQueryFields().size(); i++)
            {
                QueryField f = Sentence.getQueryFields().elementAt(i);
                if (f.getName().endsWith(str))
                {
                    String result = null;
                    if (StringUtils.IsEmptyString(f.getAlias()))
                    {
                        result = f.getName();
                    }
                    else if (f.getAlias().compareToIgnoreCase(FieldName) == 0)
                    {
                        result = f.getName();
                    }
                    if (!StringUtils.IsEmptyString(result))
                    {
                        if (cache != null)
                        {
                            synchronized (cache)
                            {
                                cache.put(FieldName, result);
                            }
                        }
                        FieldName = result;
                        return FieldName;
                    }
                }
            }
        }
        //Comprobar si alguno de los campos esta tiene formato "TABLE.*"
        for (int i = 0; i < Sentence.getQueryFields().size(); i++)
        {
            QueryField f = Sentence.getQueryFields().elementAt(i);
            if (f.getName().endsWith(".*"))
            {
                String str = f.getName().substring(0, f.getName().indexOf(".*")) + "." + FieldName;
                if (cache != null)
                {
                    synchronized (cache)
                    {
                        cache.put(FieldName, str);
                    }
                }
                FieldName = str;
                return FieldName;
            }
        }

        //Cualificar con el alias de la tabla del FROM
        QueryTable tbl = Sentence.getTableFrom();
        // Last resort: prefix with the FROM table alias; with no alias the plain name is cached
        // and returned.
        if (tbl != null)
        {
            String str = tbl.getAlias();
            if (!StringUtils.IsEmptyString(str))
            {
                str = str + "." + FieldName;
                if (cache != null)
                {
                    synchronized (cache)
                    {
                        cache.put(FieldName, str);
                    }
                }
                FieldName = str;
                return FieldName;
            }
            //Si el alias está vacío, usar el nombre del campo
            if (StringUtils.IsEmptyString(str))
                str = FieldName;
            if (cache != null)
            {
                synchronized (cache)
                {
                    cache.put(FieldName, str);
                }
            }
            FieldName = str;
        }

        return FieldName;
    }


    /**
     * Indica si un campo puede contener un caracter no válido para campo de una
     * tabla
     *
     * @param FieldName
     * @return
     */
    private boolean IsNotFieldName(String FieldName)
    {
        String strInvalid = " /{}\\,;\r\n\t:#";
        boolean bRes = false;
        char c;
        for (int i = 0; i < strInvalid.length(); i++)
        {
            c = strInvalid.charAt(i);
            if (FieldName.indexOf(c) != -1)
            {
                bRes = true;
                break;
            }
        }
        return bRes;
    }


    /**
     * Creates a fresh parser and parses the macro-expanded access string; only a ParseSqlString
     * result of 4 counts as success. On failure the field goes back to null so the next caller
     * retries. An empty access string counts as success and leaves an unfilled parser in place.
     */
    private boolean ParseAccessString() throws Exception
    {
        boolean bRes = true;
        m_parsedAccessString = new SqlParser(m_connection.getRowIdFieldName(), m_messages);
        String s = GetAccessString();
        if (!TextUtils.isEmpty(s))
        {
            bRes = m_parsedAccessString.ParseSqlString(s) == 4;
            if (!bRes)
                m_parsedAccessString = null;
        }
        return bRes;
    }

    /**
     * A field is linked when both its mapcol and mapfld attributes are non-empty; any lookup error
     * counts as not linked.
     */
    private boolean IsLinkedField(String FieldName)
    {
        boolean bRes = false;
        try
        {
            String str = FieldPropertyValue(FieldName, "mapcol");
            if (!StringUtils.IsEmptyString(str))
            {
                str = FieldPropertyValue(FieldName, "mapfld");
                if (!StringUtils.IsEmptyString(str))
                {
                    bRes = true;
                }
            }
        }
        catch (Exception e)
        {
        }

        return (bRes);
    }

    //Cada atributo evaluado se registra en la aplicacion para poder invalidarlo si es necesario
    private String CheckIfEvaluated(String FieldName, String AttrName, String sVal)
    {
        try
        {
            if (!StringUtils.IsEmptyString(sVal))
            {
                // Only values containing ## are special: the ##XONE_EMPTY_STRING## marker is
                // returned as an empty string, anything else is registered.
                if (sVal.contains("##"))
                {
                    //No es un string vacío?
                    if (sVal.equals("##XONE_EMPTY_STRING##"))
                        sVal = ""; //Sustituir
                    else
                    {
                        //Añadir a la lista
                        String key = FieldName + ":" + AttrName;
                        // The key joins field and attribute with a colon, for example AGE:visible.
                        m_owner.addEvaluatedAttributesList(m_strName, key);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Registration errors are printed and ignored; the value is still returned.
            ex.printStackTrace();
        }

        return sVal;
    }


	/**
	 * Value of a prop (or button) attribute, looked up in the platform node, the prop node,
	 * the stylesheets and finally the parent collection.
	 */
	@Override
	public @NonNull String FieldPropertyValue(String FieldName, String AttrName) throws Exception
	{
		String strTmp = "";

		// Without a node nothing is looked up or cached.
		if (m_xmlNode == null)
			return strTmp;

		Hashtable<String, String> lstNodeCache = m_owner.GetCollPropValueCache(m_strName,"prop",FieldName);
		if	(lstNodeCache != null)
		{
			synchronized(lstNodeCache)
			{
				if (lstNodeCache.containsKey(AttrName))
					return CheckIfEvaluated(FieldName, AttrName, lstNodeCache.get(AttrName));
			}
		}

		boolean bFound = false;

		// Props are looked up before buttons of the same name.
		XmlNode xprop = m_xmlNode.SelectSingleNode("prop","name",FieldName);
		if (xprop == null)
			xprop = m_xmlNode.SelectSingleNode("button","name",FieldName);

		if(xprop != null)
		{
			String strAttrVal;
			bFound = true;

			// A platform child whose name equals the application's platform overrides the prop's
			// own attribute when it has a non-empty value.
			strTmp = getOwnerApp().getPlatform();
			if (!StringUtils.IsEmptyString(strTmp))
			{
				XmlNode platNode = xprop.SelectSingleNode("platform", "name", strTmp);
				if (platNode != null)
				{
					strTmp = XmlUtils.GetNodeAttr(platNode, AttrName);
					if (!StringUtils.IsEmptyString(strTmp))
					{
						if (lstNodeCache != null)
						{
							synchronized (lstNodeCache)
							{
								lstNodeCache.put(AttrName, strTmp);
							}
						}
						return CheckIfEvaluated(FieldName, AttrName, strTmp);
					}
				}

			}

			strTmp = XmlUtils.GetNodeAttr(xprop,AttrName);

			if (!StringUtils.IsEmptyString(strTmp))
			{
				strAttrVal = strTmp;

				if (lstNodeCache != null)
				{
					synchronized(lstNodeCache)
					{
						lstNodeCache.put(AttrName,strAttrVal);
					}
				}

				return CheckIfEvaluated(FieldName, AttrName, strAttrVal);
			}

			else if ((AttrName.equals("type")) && (xprop.getName().equals("button")))
			{
				strTmp = "B";

				if (lstNodeCache != null)
				{
					synchronized(lstNodeCache)
					{
						lstNodeCache.put(AttrName,strTmp);
					}
				}

				return strTmp;
			}

			// Stylesheet selectors go from most to least specific: prop.class:type, prop.class,
			// .class; without a class, prop:type and then prop. The class falls back to the
			// collection's own class attribute.
			if	(m_owner.hasStylesheets())
			{
				String strType = xprop.getAttrValue("type");
				String strClass = xprop.getAttrValue("class");
				if (StringUtils.IsEmptyString(strClass))
					strClass = m_xmlNode.getAttrValue("class");

				XoneCssRule css;
				if (!StringUtils.IsEmptyString(strClass))
				{
					css = m_owner.FindStylesheetByClassName("prop." + strClass + ":" + strType, AttrName);
					if (css == null)
					{
						css = m_owner.FindStylesheetByClassName("prop." + strClass, AttrName);
						if (css == null)
							css = m_owner.FindStylesheetByClassName("." + strClass, AttrName);
					}
				}
				else
				{
					css = m_owner.FindStylesheetByClassName("prop:" + strType, AttrName);
					if (css == null)
						css = m_owner.FindStylesheetByClassName("prop", AttrName);
				}
				if (css != null)
				{
					strTmp = css.getRuleValue(AttrName);
					if	(!StringUtils.IsEmptyString(strTmp))
					{
						if (lstNodeCache != null)
						{
							synchronized(lstNodeCache)
							{
								lstNodeCache.put(AttrName,strTmp);
							}
						}

						return CheckIfEvaluated(FieldName, AttrName, strTmp);
					}
				}
			}

			// The node exists but defines no value: the empty string is cached and returned, and
			// the parent collection is not consulted.
			if (lstNodeCache != null)
			{
				synchronized(lstNodeCache)
				{
					lstNodeCache.put(AttrName,"");
				}
			}
			strTmp = "";
		}

		// The parent chain is consulted only when neither a prop nor a button of that name exists
		// here; a named parent that cannot be resolved throws -17171.
		if((!bFound) && (!StringUtils.IsEmptyString(m_strParentCollection)))
		{
			XoneDataCollection parentColl = getParentCollection();
			if (parentColl == null)
			{
				String strError = m_messages.GetMessage("SYS_MSG_COLL_XPROPVALUEFAIL", "{0} failed for collection '{1}'. Cannot get parent collection '{2}'");
				strError = strError.replace("{0}","CXoneDataCollection::FieldPropertyValue");
				strError = strError.replace("{1}",m_strName);
				strError = strError.replace("{2}",m_strParentCollection);

				throw new XoneGenericException(-17171, strError);
			}
			return parentColl.FieldPropertyValue(FieldName, AttrName);
		}

		// An undefined value with no parent to ask is cached as empty.
		if ((!bFound) && (lstNodeCache != null))
			lstNodeCache.put(AttrName,"");

		return strTmp;
	}

	/**
	 * Looks up an attribute of a node found under BaseNode, using the same platform, node,
	 * stylesheet and parent order as FieldPropertyValue. With an empty ItemName the first NodeName
	 * child is used without name matching. Recursion into the parent passes the same BaseNode.
	 */
	public String NodePropertyValue(XmlNode BaseNode, String NodeName, String ItemName, String AttrName) throws Exception
	{
		String strTmp = "";

		if (m_xmlNode == null)
			return strTmp;

		StringBuilder sbCacheTag = new StringBuilder(NodeName);

		// Cache tag is the node path from the collection node down to NodeName
		XmlNode parent = BaseNode;
		// Prefixes the cache tag with each ancestor name up to the coll node. Example: BaseNode
		// view directly under coll and NodeName item give the tag view/item, so equal names under
		// different parents cache separately.
		while (!parent.getName().equals("coll"))
        {
        	sbCacheTag.insert(0,"/");
        	sbCacheTag.insert(0,parent.getName());
        	parent = parent.getParentNode();
        }

		Hashtable<String,String> lstNodeCache = m_owner.GetCollPropValueCache(m_strName, sbCacheTag.toString(), ItemName);
		if	(lstNodeCache != null)
		{
			synchronized(lstNodeCache)
			{
				if	(lstNodeCache.containsKey(AttrName))
					return CheckIfEvaluated(ItemName, AttrName, lstNodeCache.get(AttrName));
			}
		}

		boolean bFound = false;
		XmlNode xprop = null;

		if (StringUtils.IsEmptyString(ItemName))
			xprop = BaseNode.SelectSingleNode(NodeName);
		else
			xprop = BaseNode.SelectSingleNode(NodeName,"name",ItemName);

		if	(xprop != null)
		{
			String strAttrVal;
			bFound = true;
			
			strTmp = getOwnerApp().getPlatform();
			if (!StringUtils.IsEmptyString(strTmp))
			{
				XmlNode platNode = xprop.SelectSingleNode("platform", "name", strTmp);
				if (platNode != null)
				{
					strTmp = platNode.getAttrValue(AttrName);
					if (!StringUtils.IsEmptyString(strTmp))
					{
						if(lstNodeCache != null)
		  				{
		  					synchronized(lstNodeCache)
		  					{
		  						lstNodeCache.put(AttrName,strTmp);
		  					}
		  				}

						return CheckIfEvaluated(ItemName, AttrName, strTmp);
					}
				}
			}
			
			strTmp = xprop.getAttrValue(AttrName);
			if	(!StringUtils.IsEmptyString(strTmp))
			{
				strAttrVal = strTmp;

				if	(lstNodeCache != null)
				{
					synchronized(lstNodeCache)
					{
						lstNodeCache.put(AttrName,strAttrVal);
					}
				}

				return CheckIfEvaluated(ItemName, AttrName, strAttrVal);
            }

			else if	(m_owner.hasStylesheets())
			{
				String strClass = xprop.getAttrValue("class");
				if (StringUtils.IsEmptyString(strClass))
					strClass =  m_xmlNode.getAttrValue("class");

				XoneCssRule css;
				if (!StringUtils.IsEmptyString(strClass))
				{
					css = m_owner.FindStylesheetByClassName(NodeName + "." + strClass, AttrName);
					if (css == null)
						css = m_owner.FindStylesheetByClassName("." + strClass, AttrName);
				}
				else
					css = m_owner.FindStylesheetByClassName(NodeName, AttrName);
				if (css != null)
				{
					strTmp = css.getRuleValue(AttrName);
					if	(!StringUtils.IsEmptyString(strTmp))
					{
						if	(lstNodeCache != null)
						{
							synchronized(lstNodeCache)
							{
								lstNodeCache.put(AttrName, strTmp);
							}
						}

						return CheckIfEvaluated(ItemName, AttrName, strTmp);
					}
				}
			}

			// A found node with no value caches empty and stops here without consulting the
			// parent.
			if (lstNodeCache != null)
			{
				synchronized(lstNodeCache)
				{
					lstNodeCache.put(AttrName,"");
				}
			}
			strTmp = "";
		}

		if((!bFound) && (!StringUtils.IsEmptyString(m_strParentCollection)))
		{
			XoneDataCollection parentColl =  getParentCollection();
			if (parentColl == null)
			{
				String strError = "CXoneDataCollection::NodePropertyValue ha fallado en la colecci\u00ef\u00bf\u00bdn '" + m_strName + "'. La colecci\u00ef\u00bf\u00bdn padre ('" +
									m_strParentCollection + "') no se puede obtener.";
				throw new XoneGenericException(-17171, strError);
			}
			return parentColl.NodePropertyValue(BaseNode, NodeName, ItemName, AttrName);
		}

		if ((!bFound) && (lstNodeCache != null))
		{
			synchronized(lstNodeCache)
			{
				lstNodeCache.put(AttrName,"");
			}
		}

		return strTmp;
	}

	/**
	 * Same lookup as the BaseNode form, but among the collection node's direct children with a
	 * matching name attribute, cached under NodeName itself.
	 */
	@Override
	public String NodePropertyValue(String NodeName, String ItemName, String AttrName) throws Exception
	{
		String strTmp = "";

		if (m_xmlNode == null)
			return strTmp;

		Hashtable<String,String> lstNodeCache = m_owner.GetCollPropValueCache(m_strName,NodeName,ItemName);
		if	(lstNodeCache != null)
		{
			synchronized(lstNodeCache)
			{
				if	(lstNodeCache.containsKey(AttrName))
					return CheckIfEvaluated(ItemName, AttrName, lstNodeCache.get(AttrName));
			}
		}

		boolean bFound = false;
		String strAttrVal;

		XmlNode xprop = m_xmlNode.SelectSingleNode(NodeName,"name",ItemName);
		if	(xprop != null)
		{
			bFound = true;

			strTmp = getOwnerApp().getPlatform();
			if (!StringUtils.IsEmptyString(strTmp))
			{
				XmlNode platNode = xprop.SelectSingleNode("platform", "name", strTmp);
				if (platNode != null)
				{
					strTmp = XmlUtils.GetNodeAttr(platNode, AttrName);

					if (!StringUtils.IsEmptyString(strTmp))
					{
						if (lstNodeCache != null)
						{
							synchronized (lstNodeCache)
							{
								lstNodeCache.put(AttrName, strTmp);
							}
						}

						return CheckIfEvaluated(ItemName, AttrName, strTmp);
					}
				}
			}
			
			strTmp = xprop.getAttrValue(AttrName);
			if	(!StringUtils.IsEmptyString(strTmp))
			{
				strAttrVal = strTmp;

				if	(lstNodeCache != null)
				{
					synchronized(lstNodeCache)
					{
						lstNodeCache.put(AttrName,strAttrVal);
					}
				}

				return CheckIfEvaluated(ItemName, AttrName, strAttrVal);
            }

			else if	(m_owner.hasStylesheets())
			{
				String strClass = xprop.getAttrValue("class");
				if (StringUtils.IsEmptyString(strClass))
					strClass =  m_xmlNode.getAttrValue("class");
				XoneCssRule css;
				if (!StringUtils.IsEmptyString(strClass))
				{
					css = m_owner.FindStylesheetByClassName(NodeName + "." + strClass, AttrName);
					if (css == null)
						css = m_owner.FindStylesheetByClassName("." + strClass, AttrName);
				}
				else
					css = m_owner.FindStylesheetByClassName(NodeName, AttrName);
				if (css != null)
				{
					strTmp = css.getRuleValue(AttrName);
					if	(!StringUtils.IsEmptyString(strTmp))
					{
						if	(lstNodeCache != null)
						{
							synchronized(lstNodeCache)
							{
								lstNodeCache.put(AttrName, strTmp);
							}
						}

						return CheckIfEvaluated(ItemName, AttrName, strTmp);
					}
				}
			}

			if	(lstNodeCache != null)
			{
				synchronized(lstNodeCache)
				{
					lstNodeCache.put(AttrName,"");
				}
			}
			strTmp = "";
		}

		if((!bFound) && (!StringUtils.IsEmptyString(m_strParentCollection)))
		{
			XoneDataCollection parentColl = getParentCollection();
			if (parentColl == null)
			{
				String strError = m_messages.GetMessage("SYS_MSG_COLL_XPROPVALUEFAIL", "{0} failed for collection '{1}'. Cannot get parent collection '{2}'.");
				strError = strError.replace("{0}","CXoneDataCollection::NodePropertyValue");
				strError = strError.replace("{1}",m_strName);
				strError = strError.replace("{2}",m_strParentCollection);

				throw new XoneGenericException(-17171, strError);
			}
			return parentColl.NodePropertyValue(NodeName, ItemName, AttrName);
		}

		if ((!bFound) && (lstNodeCache != null))
		{
			synchronized(lstNodeCache)
			{
				lstNodeCache.put(AttrName,"");
			}
		}

		return strTmp;
	}

	/**
	 * Group attributes are matched by id rather than name, and values are returned as they are,
	 * with no evaluation registration. Stylesheet selectors are group.class then .class, or group
	 * without a class.
	 */
	@Override
	public String GroupPropertyValue(String GroupId, String AttrName) throws Exception
	{
		if (m_xmlNode == null)
			return "";

		String strTmp = "";
		String strAttrVal;

		Hashtable<String,String> lstNodeCache = m_owner.GetCollPropValueCache(m_strName,"group",GroupId);
		if	(lstNodeCache != null)
		{
			synchronized(lstNodeCache)
			{
				if	(lstNodeCache.containsKey(AttrName))
					return lstNodeCache.get(AttrName);
			}
		}

		boolean bFound = false;

		XmlNode xprop = m_xmlNode.SelectSingleNode("group","id",GroupId);
		if	(xprop != null)
		{
			bFound = true;

			strTmp = getOwnerApp().getPlatform();
			if (!StringUtils.IsEmptyString(strTmp))
			{
				XmlNode platNode = xprop.SelectSingleNode("platform", "name", strTmp);
				if (platNode != null)
				{
					strTmp = XmlUtils.GetNodeAttr(platNode, AttrName);

					if	(StringUtils.IsEmptyString(strTmp) == false)
					{
						strAttrVal = strTmp;

						if	(lstNodeCache != null)
						{
							synchronized(lstNodeCache)
							{
								lstNodeCache.put(AttrName,strAttrVal);
							}
						}

						return strAttrVal;
					}
				}
			}
			
			strTmp = XmlUtils.GetNodeAttr(xprop, AttrName);

			// A value found on the group node is cached here and returned at the end of the
			// method.
			if	(StringUtils.IsEmptyString(strTmp) == false)
			{
				strAttrVal = strTmp;

				if	(lstNodeCache != null)
				{
					synchronized(lstNodeCache)
					{
						lstNodeCache.put(AttrName,strAttrVal);
					}
				}
            }

			else
			{
				if	(m_owner.hasStylesheets())
				{
					String strClass = xprop.getAttrValue("class");
					if (StringUtils.IsEmptyString(strClass))
						strClass =  m_xmlNode.getAttrValue("class");
					XoneCssRule css;
					if (!StringUtils.IsEmptyString(strClass))
					{
						css = m_owner.FindStylesheetByClassName("group." + strClass, AttrName);
						if (css == null)
							css = m_owner.FindStylesheetByClassName("." + strClass, AttrName);
					}
					else
						css = m_owner.FindStylesheetByClassName("group", AttrName);
					if (css != null)
					{
						strTmp = css.getRuleValue(AttrName);
						if	(StringUtils.IsEmptyString(strTmp) == false)
						{
							strAttrVal = strTmp;

							if	(lstNodeCache != null)
							{
								synchronized(lstNodeCache)
								{
									lstNodeCache.put(AttrName,strAttrVal);
								}
							}

							return strAttrVal;
						}
					}
				}

				if	(lstNodeCache != null)
				{
					synchronized(lstNodeCache)
					{
						lstNodeCache.put(AttrName,"");
					}
				}
				strTmp = "";
			}
		}

		if((!bFound) && (StringUtils.IsEmptyString(m_strParentCollection) == false))
		{
			XoneDataCollection parentColl = getParentCollection();
			if (parentColl == null)
			{
				String strError = m_messages.GetMessage("SYS_MSG_COLL_XPROPVALUEFAIL", "{0} failed for collection '{1}'. Cannot get parent collection '{2}'");
				strError = strError.replace("{0}","CXoneDataCollection::GroupPropertyValue");
				strError = strError.replace("{1}",m_strName);
				strError = strError.replace("{2}",m_strParentCollection);

				throw new XoneGenericException(-17171, strError);
			}
			return parentColl.GroupPropertyValue(GroupId,AttrName);
		}

		if ((!bFound) && (lstNodeCache != null))
		{
			synchronized(lstNodeCache)
			{
				lstNodeCache.put(AttrName,"");
			}
		}

		return strTmp;
	}

	/**
	 * Returns the first direct child with that name, falling back to the parent chain; errors
	 * resolving the parent are printed and give null.
	 */
	@Override
	public XmlNode GetNode(String SearchNode)
	{
		XmlNode node = m_xmlNode.SelectSingleNode(SearchNode);
		if (node == null && !StringUtils.IsEmptyString(m_strParentCollection))
		{
			try
			{
				XoneDataCollection parentColl = getParentCollection();
				if (parentColl != null)
					node = parentColl.GetNode(SearchNode);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return node;
	}

	/**
	 * Runs a lookup query and turns its first row into an item; later rows are ignored. A single
	 * key is read, as int unless keys are strings, developed to a string and used to reuse an
	 * indexed object; otherwise a new object is created, loaded and added. The result set is
	 * closed on every path, and errors are rethrown after closing.
	 */
	private XoneDataObject LookupObject(String Sentence, String KeySearch, boolean Prefiltered) throws Exception
	{
		ResultSet Rs = null;
		String strKey = null;
		XoneDataObject curObj = null;
		boolean bNewObject = false;
		String FunctionName = "CXoneDataCollection::LookupObject";

		try
		{
			// The lookup macro holds the key search only while the connection prepares the
			// sentence and is then set back to an empty value; each setMacro also drops the cached
			// parse when the access string mentions that macro.
			if (!StringUtils.IsEmptyString(m_strLookupMacroName))
				setMacro(m_strLookupMacroName, KeySearch);

			String strCmd = m_connection.PrepareSqlString(Sentence,false,Prefiltered);

			// The lookup macro itself is not expanded here, because EvaluateAllMacros leaves it
			// alone unless asked.
			strCmd = EvaluateAllMacros(strCmd);

			if (!StringUtils.IsEmptyString(m_strLookupMacroName))
				setMacro(m_strLookupMacroName, null);

			if (m_bDebug)
			{
				String str = "\r\n" + strCmd + "\r\n";
				m_owner.WriteConsoleString(str);
			}
			// Commands are logged when the collection or the application is in debug mode.
			if	(getIsDebugging() || getOwnerApp().isDebugMode())
				Utils.DebugLog("XoneDatabase.log", "LookupObject: " + strCmd);
			Rs = getConnection().CreateRecordset(strCmd);
			if	(Rs != null)
			{
				if (Rs.next())
				{
					// With a composite key no key string is built, so every lookup creates a fresh
					// object.
					if	(m_strPk.indexOf(",") == -1)
					{
						Object keyValue = Rs.getValue(m_strPk, m_nPkType);
						if (m_bStringPk == false)
							keyValue = (Object) NumberUtils.SafeToInt(keyValue);

						strKey = DevelopObjectValue(keyValue);
					}

					if	((!StringUtils.IsEmptyString(strKey)) && (m_lstObjectList.containsKey(strKey)))
					{
						curObj = m_lstObjectList.get(strKey);
					}
					else
					{
						curObj = null;
					}

					if	(curObj == null)
					{
						curObj = CreateObject(false);
						bNewObject = true;
					}

					if	(curObj != null)
					{
						boolean bResult = true;
						// A cached object keeps its in-memory values unless the collection is
						// volatile; new objects are always loaded.
						if	((bNewObject) || (m_bVolatile))
							bResult = curObj.Load(Rs);

						Rs.close();
						Rs = null;

						// A failed load yields null; a new object is added only after a successful
						// load.
						if	(!bResult)
						{
							curObj = null;
						}

						else
						{
							if	(bNewObject)
							{
								if (!AddItem(curObj))
									curObj = null;
							}
						}
					}
					else
					{
						// CreateObject returning null is reported as error -5635 after closing the
						// set.
						Rs.close();
						Rs = null;

						String strError = m_messages.GetMessage("SYS_MSG_COLL_LOOKUPOBJFAIL_03","{0} failed. CreateObject returned NULL.");
						strError = strError.replace("{0}",FunctionName);
						throw new XoneGenericException(-5635, strError);
					}
				}
				else
				{
					Rs.close();
				}

			}
			else
			{
				// A null result set from the connection means the query failed: -5634.
				String strError = m_messages.GetMessage("SYS_MSG_COLL_LOOKUPOBJFAIL_02","{0} failed. Error executing data access query.");
				strError = strError.replace("{0}",FunctionName);
				throw new XoneGenericException(-5634, strError);
			}
		}
		catch (Exception e)
		{
			try
			{
				if  (Rs != null)
					Rs.close();
			}
			catch(SQLException ignore)
			{
				;
			}
			throw e;
		}
		
		return curObj;
	}

	/**
	 * Same flow as the SQL lookup, but the connection builds the query from the object passed as a
	 * call parameter. Errors while reading the key are ignored, which leaves an empty key and
	 * forces a new object.
	 */
	private XoneDataObject LookupObject(IXoneObject objFind) throws Exception
	{
		ResultSet Rs = null;
		String strKey = null;
		XoneDataObject curObj = null;
		boolean bNewObject = false;

		try
		{
			String FunctionName = "CXoneDataCollection::LookupObject";
			Rs = getConnection().CreateRecordset(null, new CallParameter(objFind), -1);
			if	(Rs != null)
			{
				if (Rs.next())
				{
					if(m_strPk.indexOf(",") == -1)
					{
						strKey = "";
						Object keyValue = "";
						try
						{
							keyValue = Rs.getValue(m_strPk,m_nPkType);
							if(m_bStringPk == false)
								keyValue = (Object) NumberUtils.SafeToInt(keyValue);

							strKey = DevelopObjectValue(keyValue);
						}
						catch(Exception ignore)
						{
						}
					}

					if	((!StringUtils.IsEmptyString(strKey)) && (m_lstObjectList.containsKey(strKey)))
					{
						curObj = m_lstObjectList.get(strKey);
					}
					else
					{
						curObj = null;
					}

					if	(curObj == null)
					{
						curObj = CreateObject(false);
						bNewObject = true;
					}

					if	(curObj != null)
					{
						boolean bResult = true;
						if	((bNewObject) || (m_bVolatile))
							bResult = curObj.Load(Rs);

						Rs.close();
						Rs = null;

						if	(!bResult)
						{
							curObj = null;
						}

						else
						{
							if	(bNewObject)
							{
								if (!AddItem(curObj))
									curObj = null;
							}
						}
					}
					else
					{
						Rs.close();
						Rs = null;

						String strError = m_messages.GetMessage("SYS_MSG_COLL_LOOKUPOBJFAIL_03","{0} failed. CreateObject returned NULL.");
						strError = strError.replace("{0}",FunctionName);
						throw new XoneGenericException(-5635, strError);
					}
				}
				else
				{
					Rs.close();
					Rs = null;
				}

			}
			else
			{
				String strError = m_messages.GetMessage("SYS_MSG_COLL_LOOKUPOBJFAIL_02","{0} failed. Error executing data access query.");
				strError = strError.replace("{0}",FunctionName);
				throw new XoneGenericException(-5634, strError);
			}
		}
		catch (Exception e)
		{
			try
			{
				if (Rs != null)
					Rs.close();
			}
			catch(SQLException ignore)
			{
				;
			}
			throw e;
		}
		
		return curObj;
	}

	public String EvaluateAllMacros(String Sentence) throws Exception
	{
		return EvaluateAllMacros(Sentence, false);
	}

	/**
	 * Evalua todas las macros en el string pasado. La macro de busqueda solo
	 * se evalua si se pide especificamente.
	 * 
	 * @param Sentence
	 *            String SQL con macros
	 * @param EvalLookupMacro
	 *            Determina si se evalua la macro de busqueda
	 */
	@Override
	public String EvaluateAllMacros(String Sentence, boolean EvalLookupMacro)
			throws Exception {

		String strMacro;
		// linea con macros evaluadas
		String strNewSentence = Sentence;

		// posicion actual en la existen ## (macro a evaluar)
		int nStartPos = 0;

		while ((nStartPos < strNewSentence.length())
				&& ((nStartPos = strNewSentence.indexOf("##", nStartPos)) != -1)) {

			// posicion actual en la existen ## (final de la macro)
			int nEndPos;
			// An opening ## without a closing one ends the scan.
			if ((nEndPos = strNewSentence.indexOf("##", nStartPos + 2)) == -1) {
				break;
			}

			// es una macro ##...##
			strMacro = strNewSentence.substring(nStartPos, nEndPos + 2);
			boolean bEval = true;
			// The lookup macro is kept verbatim unless EvalLookupMacro is true, so key lookups can
			// fill it in later.
			if (EvalLookupMacro == false
					&& (StringUtils.IsEmptyString(m_strLookupMacroName) == false)
					&& (m_strLookupMacroName.equals(strMacro) == true)) {
				bEval = false;
			}
			String strValue;
			if (bEval == true) {
				// macro a evaluar
				strValue = EvaluateMacro(strMacro);
			} else {
				strValue = strMacro;
			}

			// si se evaluo la macro
			if (strMacro.equals(strValue) == false) {
				// reemplazar la macro, por el valor generado por ella, esto es
				// fundamental porque se debe check si lo que se reemplace no
				// sea otra macro
				strNewSentence = StringUtils.Replace(strNewSentence, strMacro,
						strValue);
				continue;
			}
			// seguir revisando en la siguiente macro (ignorar la anterior ##)
			nStartPos = nEndPos + 2;
		}

		if (strNewSentence.contains("##")) {
			strNewSentence = m_owner.PrepareSqlString(strNewSentence);
		}

		return strNewSentence;

	}

	/**
	 * Resolves one macro, given with its ## delimiters. A non-empty value set through setMacro
	 * wins: it is rendered as a SQL literal when the XML macro node has filter set, otherwise as
	 * plain text, then prepared by the connection. Without a set value the XML node gives a value
	 * attribute or an id-list. A macro with neither is returned unchanged, which EvaluateAllMacros
	 * reads as not evaluated.
	 */
	private String EvaluateMacro(String MacroName) throws Exception {
		final String FunctionName = "CXoneDataCollection::EvaluateMacro";

		boolean bIsFilter = false;
		// The XML node is looked up by the full macro text, delimiters included, through the
		// parent chain.
		XmlNode node = GetNode("macro", "name", MacroName);
		if (node != null) {
			String strTmp = XmlUtils.GetNodeAttr(node, "filter");
			bIsFilter = StringUtils.ParseBoolValue(strTmp, false);
		}
		String strSQL;

		if (m_lstMacros.containsKey(MacroName) == true) {
			Object value = m_lstMacros.get(MacroName);

			String strValue;

			if (bIsFilter) {
				strValue = DevelopObjectValue(value);
			} else {
				strValue = StringUtils.SafeToString(value);
			}

			if (StringUtils.IsEmptyString(strValue) == false) {
				// reemplazar macros de empresa
				strValue = getConnection().PrepareSqlString(strValue);

				// Filter macros also get their field names qualified by PrepareFilter.
				if (bIsFilter) {
					strValue = PrepareFilter(strValue);
				}

				return strValue;
			}
		}

		if (node == null) {
			// macro no existe
			return MacroName;
		}

		String strValue = XmlUtils.GetNodeAttr(node, "value"); // interno
		// Without a value attribute the Node children are tried in order; only an id-list child
		// whose rules pass changes the value, and the first such child ends the loop.
		if (StringUtils.IsEmptyString(strValue)) {
			strValue = "";
			XmlNodeList actions = node.SelectNodes("Node");
			XmlNode action;
			for (int i = 0; i < actions.count(); i++) {
				action = actions.get(i);
				if (EvaluateNodeRules(action) == true) {
					if ("id-list".equals(XmlUtils.GetNodeAttr(action, "name"))) {
						strValue = XmlUtils.GetNodeAttr(action, "mask");
						// The sql attribute is prepared by the current company object when there
						// is one.
						strSQL = XmlUtils.GetNodeAttr(action, "sql");

						XoneDataObject ent = m_owner.getCurrentCompany();
						if (ent != null) {
							strSQL = ent.PrepareSqlString(strSQL);
						}
						ResultSet rs = null;
						try {
							// The id list query runs on a separate connection; a null connection
							// throws -3998.
							Connection conn = m_connection.GetNewConnection(10, true);
							if (conn == null) {
								String sb = m_messages
										.GetMessage("SYS_MSG_COLL_EVALMACROFAIL_01",
												"{0} failed. Error evaluating macro '{1}'. Cannot create new data connection.");
								sb = sb.replace("{0}", FunctionName);
								sb = sb.replace("{1}", MacroName);
								throw new XoneGenericException(-3998, sb);
							} else {
								if (getIsDebugging() || getOwnerApp().isDebugMode()) {
									Utils.DebugLog("XoneDatabase.log",
											"EvaluateMacros (id-list): "
													+ strSQL);
								}
								rs = m_connection.CreateRecordset(conn, strSQL);
								if (rs == null) {
									String sb = m_messages
											.GetMessage("SYS_MSG_COLL_EVALMACROFAIL_02",
													"{0} failed. Error evaluating macro '{1}'. Error executing SQL query.");
									sb = sb.replace("{0}", FunctionName);
									sb = sb.replace("{1}", MacroName);
									throw new XoneGenericException(-3999, sb);

								}
								// Joins column N of every row, read as long, with commas and puts
								// the list into the mask. Example: rows 3 and 7 with mask ID IN
								// (##LIST##) give ID IN (3,7); no rows give ID IN (NULL), which
								// stays valid SQL and matches nothing.
								String strTmp = "";
								String id;
								while (rs.next()) {
									id = String.valueOf(DataUtils
											.RsReadLong(rs, "N"));
									if (StringUtils.IsEmptyString(strTmp) == false) {
										strTmp = strTmp + ",";
									}
									strTmp = strTmp + id;
								}
								rs.close();
								if (StringUtils.IsEmptyString(strTmp)) {
									strTmp = "NULL";
								}
								strValue = StringUtils
										.Replace(strValue, "##LIST##", strTmp);
								break;
							}
						} catch (Exception e) {
							if (rs != null)
								try {
									rs.close();
								} catch (SQLException ds) {
								}
							throw e;
						}
					}
				}
			}
		}

		// The value is prepared by the connection, its ##BIT## operator replaced, and filter
		// macros qualified.
		strSQL = getConnection().PrepareSqlString(strValue);
		if (strSQL.indexOf("##") != -1) {
			strSQL = getConnection().ReplaceCustomOper(this, strSQL, "##BIT##");
		}
		if (bIsFilter) {
			strSQL = PrepareFilter(strSQL);
		}

		return strSQL;

	}

	/**
	 * Evalua las reglas de empresa actual dentro de un Node.
	 * 
	 * @param Node
	 *            Nodo con las reglas
	 * @return <b>true</b> si todas las reglas se cumplen, <b>false</b> si no
	 * @throws Exception
	 */
	private boolean EvaluateNodeRules(XmlNode Node) throws Exception {
		boolean allowed = false;
		XoneDataObject ent = null;

		// Buscar las reglas
		XmlNodeList rules = Node.SelectNodes("rule");
		XmlNode rule;
		for (int i = 0; i < rules.count(); i++) {
			rule = rules.get(i);
			if (XmlUtils.GetNodeAttr(rule, "scope").equals("current-enterprise")) {
				if (ent == null) {
					ent = m_owner.getCompany();
				}
				if (ent != null) {
					if (ent.EvaluateRule(rule) == false) {
						return allowed;
					}
				} else {
					return allowed;
				}
			}
		}
		return true;
	}

	/**
	 * Renders a value as a SQL literal through the connection; the one-argument form passes
	 * ForceNulls as true.
	 */
	public String DevelopObjectValue(Object Value, boolean ForceNulls) {
		return getConnection().DevelopObjectValue(Value, ForceNulls);
	}

	public String DevelopObjectValue(Object Value) {
		return this.DevelopObjectValue(Value, true);
	}

	@Override
	/**
	 * Retorna el Property Manager apropiado para el nombre de propiedad recibido
	 * como parametro.
	 * @param PropertyName
	 * @param PropertyParams
	 */
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) {
		XoneVBSPropertyManager pm;
		// A new manager is built on each call, carrying the type info registered for this name
		// under XoneDataCollection.
		pm = new XoneVBSPropertyManager(PropertyName, this, getOwnerApp(), GetTypeInfo(PropertyName));
		pm.setParameters(PropertyParams);
		return pm;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		return getOwnerApp().GetTypeInfo("XoneDataCollection", ElementName);
	}

	/**
	 * Script dispatcher: the name is matched case-insensitively to a method or wrapper. For
	 * properties FunctionType 1 sets and 2 gets, handled by WrapNormalProperty; Macro and
	 * Variables share WrapMacro. Lock and Unlock return null. Unknown names throw -91100.
	 */
	@Override
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams)
			throws Exception {
		Object result = null;
		String strLwr = FunctionName.toLowerCase();
		if (strLwr.equals("additem")) {
			result = WrapAddItem(FunctionParams);
		} else if (strLwr.equals("browsedeleteall")) {
			result = BrowseDeleteAll();
		} else if (strLwr.equals("browsedeletewithnorules")) {
			result = BrowseDeleteWithNoRules();
		} else if (strLwr.equals("clear")) {
			result = Clear();
		} else if (strLwr.equals("collpropertyvalue")) {
			result = WrapCollPropertyValue(FunctionParams);
		} else if (strLwr.equals("createclone")) {
			result = CreateClone();
		} else if (strLwr.equals("createobject")) {
			result = WrapCreateObject(FunctionParams);
		} else if (strLwr.equals("currentitem")) {
			// Returns null while no item is current.
			if (this.getCurrentItem() != null) {
				result = this.getCurrentItem();
			}
		} else if (strLwr.equals("deleteall")) {
			result = DeleteAll();
		} else if (strLwr.equals("deleteitem")) {
			result = WrapDeleteItem(FunctionParams);
		} else if (strLwr.equals("executesqlstring")) {
			result = WrapExecuteSqlString(FunctionParams);
		} else if (strLwr.equals("getproperties") || strLwr.equals("getxmlnode")) {
			// Both names return a fresh wrapper around the collection's XML node.
			result = new XoneXmlObjectWrapper(m_owner, m_xmlNode);
		} else if (strLwr.equals("generaterowid")) {
			result = GenerateRowId();
		} else if (strLwr.equals("group")) {
			result = WrapGroup(FunctionParams);
		} else if (strLwr.equals("item")) {
			result = WrapGetItem(FunctionParams);
		} else if (strLwr.equals("loadall")) {
			result = LoadAll();
		} else if (strLwr.equals("lock")) {
			Lock();
		} else if (strLwr.equals("endbrowse")) {
			result = EndBrowse();
		} else if (strLwr.equals("findobject")) {
			result = WrapFindObject(FunctionParams);
		} else if (strLwr.equals("macro")) {
			result = WrapMacro(FunctionName, FunctionType, FunctionParams);
		} else if (strLwr.equals("movefirst")) {
			result = MoveFirst();
		} else if (strLwr.equals("movelast")) {
			result = MoveLast();
		} else if (strLwr.equals("movenext")) {
			result = MoveNext();
		} else if (strLwr.equals("moveprevious")) {
			result = MovePrevious();
		} else if (strLwr.equals("objectindex")) {
			result = WrapObjectIndex(FunctionParams);
		} else if (strLwr.equals("propertyname")) {
			result = WrapPropertyName(FunctionParams);
		} else if (strLwr.equals("propertytitle")) {
			result = WrapPropertyTitle(FunctionParams);
		} else if (strLwr.equals("propertygroup")) {
			result = WrapPropertyGroup(FunctionParams);
		} else if (strLwr.equals("proptype")) {
			result = WrapPropType(FunctionParams);
		} else if (strLwr.equals("propvisibility")) {
			result = WrapPropVisibility(FunctionParams);
		} else if (strLwr.equals("removeitem")) {
			result = WrapRemoveItem(FunctionParams);
		} else if (strLwr.equals("reload")) {
			result = WrapReload(FunctionParams);
		} else if (strLwr.equals("saveall")) {
			result = SaveAll();
		} else if (strLwr.equals("startbrowse")) {
			result = WrapStartBrowse(FunctionParams);
		} else if (strLwr.equals("setcnnstring")) {
			result = WrapSetCnnString(FunctionParams);
		} else if (strLwr.equals("unlock")) {
			Unlock();
		} else if (strLwr.equals("variables")) {
			result = WrapMacro(FunctionName, FunctionType, FunctionParams);
		} else if (strLwr.equals("varianttostring")) {
			result = WrapVariantToString(FunctionName, FunctionParams);
		} else if (strLwr.equals("loadfromjson")) {
			result = loadFromJson(FunctionParams);

		} else if (strLwr.equals("filter") || strLwr.equals("linkfilter")
				|| strLwr.equals("developedfilter")
				|| strLwr.equals("developedlinkfilter")
				|| strLwr.equals("sort") || strLwr.equals("accessstring")
				|| strLwr.equals("developedaccessstring")
				|| strLwr.equals("ownerobject") || strLwr.equals("count")
				|| strLwr.equals("browselength") || strLwr.equals("full")
				|| strLwr.equals("groupcount") || strLwr.equals("idfieldname")
				|| strLwr.equals("idoutcurrency")
				|| strLwr.equals("isbrowsing") || strLwr.equals("islocked")
				|| strLwr.equals("macrocount") || strLwr.equals("multiplekey")
				|| strLwr.equals("name") || strLwr.equals("ownerapp")
				|| strLwr.equals("propertycount") || strLwr.equals("stringkey")
				|| strLwr.equals("updateidfieldname")) {
			// Property names go to WrapNormalProperty with the call type, which decides between
			// get and set.
			result = WrapNormalProperty(strLwr, FunctionType, FunctionParams);
		} else {

			String sb = m_messages
					.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD",
							"VBS Runtime Error. Undefined Method/Function/Property '{0}'");
			sb = sb.replace("{0}", FunctionName);
			throw new XoneGenericException(-91100, sb);
		}

		return result;

	}

	/**
	 * Accepts the value alone, with flags 0, or the value and numeric flags; other counts throw
	 * -90105.
	 */
	private Object WrapVariantToString(String FunctionName,
			Object[] FunctionParams) throws XoneGenericException {
		CheckNullParameters(FunctionName, FunctionParams);
		String result;
		switch (FunctionParams.length) {
		case 1:
			result = this.variantToString(FunctionParams[0], 0);
			break;

		case 2:
			result = this.variantToString(FunctionParams[0], NumberUtils
					.SafeToInt(FunctionParams[1]));
			break;

		default:
			throw new XoneGenericException(-90105,
					"Error de ejecucion. Numero incorrecto de parametros para 'VariantToString'");
		}

		return result;
	}

	/**
	 * Replaces the items with objects built from JSON, given as a script array, a JSONArray or
	 * JSON text. The list is emptied through ClearCollection, so a locked collection is cleared
	 * too. Returns this collection so script calls can chain.
	 */
	@ScriptAllowed
	public XoneDataCollection loadFromJson(Object... FunctionParams) throws Exception {
		String FunctionName = "loadFromJson";

		// Rhino hands a script array to these varargs as the arguments themselves.
		if (FunctionParams != null && FunctionParams.length > 0 && FunctionParams[0] instanceof NativeObject)
			FunctionParams = new Object[] { new NativeArray(FunctionParams) };
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		JSONArray jsonArray;
		// Script arrays are converted element by element, nested arrays and objects included.
		if (FunctionParams[0] instanceof NativeArray) {
			jsonArray = new JSONArray();
			NativeArray javascriptArray = (NativeArray) FunctionParams[0];
			for (int i = 0; i < javascriptArray.getLength(); i++) {
				jsonArray.put(i, toJsonValue(javascriptArray.get(i)));
			}

		} else if(FunctionParams[0] instanceof JSONArray) {
			jsonArray = (JSONArray)FunctionParams[0];
		}else {
			String sJsonObject = StringUtils.SafeToString(FunctionParams[0]);
			jsonArray = new JSONArray(sJsonObject);
		}

		this.ClearCollection();
		loadFromJsonArray(this, jsonArray);

		return this;
	}

	/**
	 * Recursively turns Rhino arrays and objects into JSONArray and JSONObject; any other value
	 * goes through TypeConverter.toJava.
	 */
	private static Object toJsonValue(Object value) throws Exception {
		if (value instanceof NativeArray) {
			NativeArray nativeArray = (NativeArray) value;
			JSONArray array = new JSONArray();
			for (int i = 0; i < nativeArray.getLength(); i++) {
				array.put(i, toJsonValue(nativeArray.get(i)));
			}
			return array;
		}
		if (value instanceof NativeObject) {
			NativeObject nativeObject = (NativeObject) value;
			JSONObject object = new JSONObject();
			for (Object key : nativeObject.keySet()) {
				object.put(String.valueOf(key), toJsonValue(nativeObject.get(key)));
			}
			return object;
		}
		return TypeConverter.toJava(value);
	}

	/**
	 * Each array element must be a JSON object. Its array-valued properties fill the item's child
	 * collection of that name recursively; other values are put as properties. Objects are built
	 * directly, not through CreateObject, and added at index i so order follows the array.
	 * Example: [{"NAME":"a","LINES":[{"QTY":1}]}] gives one item whose LINES collection holds one
	 * item.
	 */
	private static void loadFromJsonArray(XoneDataCollection collection, JSONArray jsonArray) throws Exception {
		for(int i = 0 ; i < jsonArray.length() ; i++){
			XoneDataObject itemDataObject = new XoneDataObject(collection);

			Object rawItem = jsonArray.get(i);
			JSONObject item = (JSONObject) rawItem;
			Iterator<String> iterator = item.keys();
			while (iterator.hasNext()) {
				String sPropertyName = iterator.next();
				Object propertyValue = item.get(sPropertyName);
				// if is array, its a collection
				if(propertyValue instanceof JSONArray){
					// A missing child collection of that name throws.
					XoneDataCollection contentCollection = itemDataObject.Contents(sPropertyName);
					if(contentCollection == null) throw new Exception("loadFromJson(): Content collection " + sPropertyName + " not found");
					//property is a collection, process it
					loadFromJsonArray(contentCollection, (JSONArray)propertyValue);
				}else{
					//just a normal property, add it
					itemDataObject.put(sPropertyName, propertyValue);
				}
			}

			collection.AddItem(itemDataObject, i);
		}

	}

	@Override
	public String variantToString(Object Value, int Flags) {

		boolean bStrip = false;

		// Flags change only Date and Calendar values. Bits 1 or 2 set the time to 00:00:00 (bit 1
		// then drops " 00:00:00" from the text), and bit 4 sets it to 23:59:59 only when neither
		// is set, so Flags 5 gives midnight.
		// Milliseconds are left as they were. Bit 8 applies to every type.
		if (((Value instanceof Date) || (Value instanceof Calendar))
				&& Flags != 0) {

			Calendar dt;
			if (Value instanceof Calendar) {
				// Calendars are cloned so the caller's value keeps its time; Dates are converted
				// to a Calendar.
				dt = (Calendar) ((Calendar) Value).clone();
			} else {
				dt = ObjUtils.SafeToDate(Value);
			}

			if ((Flags & 3) != 0) {
				dt.set(Calendar.HOUR_OF_DAY, 0);
				dt.set(Calendar.MINUTE, 0);
				dt.set(Calendar.SECOND, 0);
				if ((Flags & 1) != 0) {
					bStrip = true;
				}
			} else if ((Flags & 4) != 0) {
				dt.set(Calendar.HOUR_OF_DAY, 23);
				dt.set(Calendar.MINUTE, 59);
				dt.set(Calendar.SECOND, 59);
			}
			Value = dt;
		}

		// Rendering is done by the connection, so the text follows its literal rules; the strip
		// only removes the exact text " 00:00:00".
		String str = getConnection().DevelopObjectValue(Value);
		if (bStrip) {
			str = str.replace(" 00:00:00", "");
		}
		if ((Flags & 8) != 0) {
			str = Utils.cleanStringValue(str);
		}
		return str;

	}

	/**
	 * Accepts a raw XmlNode or a script wrapper around one; anything else throws.
	 */
	private boolean WrapReload(Object[] FunctionParams) throws Exception {
		final String FunctionName = "Reload";
		boolean result = false;

		CheckNullParameters(FunctionName, FunctionParams);
		CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		XmlNode node;
		if (FunctionParams[0] instanceof XmlNode) {
			node = (XmlNode) FunctionParams[0];
		} else {
			if (FunctionParams[0] instanceof XoneXmlObjectWrapper) {
				node = ((XoneXmlObjectWrapper) FunctionParams[0])
						.getInnerNode();
			} else {
				throw new Exception("VBS Runtime Error. Type mismatch (2) for '"
						+ FunctionName + "'");
			}
		}
		result = Reload(node);

		return result;
	}

	/**
	 * Returns the position as an Integer, or -1 when the object is not in the list; a non-object
	 * argument throws -9100.
	 */
	private Object WrapObjectIndex(Object FunctionParams[]) throws Exception {

		final String FunctionName = "ObjectIndex";
		Object result = null;
		XoneDataObject item;

		CheckNullParameters(FunctionName, FunctionParams);
		CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		if (FunctionParams[0] instanceof XoneDataObject) {
			item = (XoneDataObject) FunctionParams[0];
		} else {
			throw new XoneGenericException(-9100,
					"VBS Runtime Error. Type Mismatch (1)");
		}

		result = Integer.valueOf(ObjectIndex(item));

		return result;

	}

	/**
	 * Expands ## macros with this collection's PrepareSqlString, with no group check and no
	 * prefilter, and returns whatever the connection's ExecuteSqlString returns.
	 */
	public Object WrapExecuteSqlString(Object[] FunctionParams)
			throws Exception {
		final String FunctionName = "ExecuteSqlString";
		Object result = null;

		CheckNullParameters(FunctionName, FunctionParams);
		CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		String strCmd = StringUtils.SafeToString(FunctionParams[0]);
		strCmd = PrepareSqlString(strCmd, false, false);

		result = getConnection().ExecuteSqlString(strCmd);

		return result;
	}
    
    
	/**
	 * Type 1 (set) accepts only filter, linkfilter and sort, storing null for a null argument;
	 * read-only names throw -91107. Type 2 (get) returns the matching getter's value, and
	 * idoutcurrency is always 0. Any other type throws -91107.
	 */
	private Object WrapNormalProperty(String PropName, int FunctionType,Object[] FunctionParams) throws Exception{
		Object result = null;
		switch (FunctionType) {
		case 1: // set
	        CheckNullParameters(PropName, FunctionParams);
	        CheckIncorrectParamCount(PropName, FunctionParams, 1);
	        
			if (PropName.equals("linkfilter")){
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
	       return (FunctionParams[0] instanceof String) ? RemoveItem(FunctionParams[0].toString()) : RemoveItem(NumberUtils.SafeToInt(FunctionParams[0]));

	}

	
	/**
	 * Requires exactly ExpectedCount parameters, else -91119.
	 */
	private void CheckIncorrectParamCount(final String FunctionName,final Object[] FunctionParams,final int ExpectedCount) throws Exception {

        if (FunctionParams.length != ExpectedCount) {
        	String sb = m_messages.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'")
        			.replace("{0}", FunctionName);

            throw new XoneGenericException(-91119, sb);
        }
	}

	/**
	 * A null parameter array throws -91113; callers run this before reading the length.
	 */
	private void CheckNullParameters(final String FunctionName, final Object[] FunctionParams) throws XoneGenericException {
        if (FunctionParams == null) {
    		String sb = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS", "VBS Runtime Error. Expected parameters for '{0}'")
    				.replace("{0}", FunctionName);
            throw new XoneGenericException(-91113, sb);
        }
	}
	
    /**
     * The property name must be a string; otherwise -19131.
     */
    private Object WrapPropVisibility(Object[] FunctionParams) throws Exception {
        Object result = null;
        final String FunctionName = "PropVisibility";
        CheckNullParameters(FunctionName, FunctionParams);
        CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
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
        // Calls PropetyGroup, the method's own spelling.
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
    
    /**
     * The index goes through SafeToInt, so numeric values of any boxed type are accepted.
     */
    private Object WrapPropertyName(Object[] FunctionParams) throws Exception {
        Object result = null;

        final String FunctionName = "PropertyName";
        CheckNullParameters(FunctionName, FunctionParams);
        CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        result = PropertyName(NumberUtils.SafeToInt(FunctionParams[0]));
        return result;
    }
	
	/**
	 * Get (type 2) takes one argument, set (type 1) two. A string selects by name, anything else
	 * by position. Set by position stores "" for a null macro value; set by name stores "" for
	 * macros and removes variables. Other types only check for a null array and return null.
	 */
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
		
		String strName=FunctionName.toLowerCase();
		
		CheckNullParameters(FunctionName, FunctionParams);
		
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
						setMacro(FunctionParams[0].toString(), (FunctionParams[1]==null)?null:FunctionParams[1].toString());
					else if (strName.equals("variables"))
						setVariables(FunctionParams[0].toString(), FunctionParams[1]);
				}else{
					nVal = NumberUtils.SafeToInt(FunctionParams[0]);
					if (strName.equals("macro"))
						setMacro(nVal, (FunctionParams[1]==null)?"":FunctionParams[1].toString());
					else if (strName.equals("variables"))
						setVariables(nVal, FunctionParams[1]);
				}
				break;
		}
		return result;
	}


    /**
     * Positional access into the variables list.
     */
    public Object getVariables(final int Index) {
        return m_lstVariables.get(Index);
    }


    public void setVariables(final int Index,final Object Value) {
        m_lstVariables.put(Index, Value);
    }

    /**
     * The setters store macro values as strings, so the cast holds.
     */
    @Override
    @ScriptAllowed
    public String getMacro(final int Index) {
        return (String)m_lstMacros.get(Index);
    }

    @Override
    @ScriptAllowed
    public void setMacro(final int Index,final String Value) {
    	m_lstMacros.put(Index, Value);
    }
    

	/**
	 * The search condition must be a string; other types throw -91121.
	 */
	private Object WrapFindObject(Object[] FunctionParams) throws Exception {
		//Any FindObject(filter)
		final String FunctionName = "FindObject";
        CheckNullParameters(FunctionName, FunctionParams);
        CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
        if (!(FunctionParams[0] instanceof String)) {
            String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
            		.replace("{0}", FunctionName).replace("{1}", "1");

            throw new XoneGenericException(-91121, sb);
        }
        return FindObject(FunctionParams[0].toString());
	}

	
	/**
	 * One argument: a string is a key, a runtime object searches by example, anything else is an
	 * index. Two arguments search by field and value. Other counts throw -91111.
	 */
	private Object WrapGetItem(Object[] FunctionParams) throws Exception {
		//Any Item([IdObjectVal])
		//Any Item(FieldName,ObjectId)
		
		CheckNullParameters("Item", FunctionParams);
		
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


	/**
	 * Strings delete by key; Integer, Long, Float or Double delete by index after SafeToInt. Other
	 * types throw -91120.
	 */
	private Object WrapDeleteItem(Object[] FunctionParams) throws Exception {

        CheckNullParameters("DeleteItem", FunctionParams);
        CheckIncorrectParamCount("DeleteItem", FunctionParams, 1);
        if (FunctionParams[0] instanceof String) {
        	return DeleteItem(FunctionParams[0].toString());
        }
        if(FunctionParams[0] instanceof Integer || FunctionParams[0] instanceof Long || FunctionParams[0] instanceof Float || FunctionParams[0] instanceof Double){
        	return DeleteItem(NumberUtils.SafeToInt(FunctionParams[0]));
        }else{
	        String sb = m_messages.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.")
	        		.replace("{0}", "DeleteItem").replace("{1}", "1");
	        throw new XoneGenericException(-91120, sb);
        }
	}


	/**
	 * No argument or an empty array creates a new object; one argument gives CreateNew; more throw
	 * -91108.
	 */
	private Object WrapCreateObject(Object[] FunctionParams) throws Exception {
		//Any CreateObject()
		//Any CreateObject(bool)
		XoneDataObject result;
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
	
    /**
     * One argument must be a data object. With two, either order is accepted: object then index,
     * or index then object, where a null index means -1 and appends. Example: AddItem(0, obj)
     * inserts obj at the front.
     */
    private Object WrapAddItem(Object[] FunctionParams) throws Exception {
        Boolean result = false;
        int nIndex = -1;
        final String FunctionName = "AddItem";

        CheckNullParameters("AddItem", FunctionParams);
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
        return "Item";
    }
    
    /**
     * From the replicate attribute, false when absent.
     */
    boolean getReplicate() {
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
    
    /**
     * Reattaches the collection after restoring from a parcel: sets owner and messages, points
     * every item back at this collection and rebuilds the key index, which the parcel does not
     * carry. Items with an empty key are skipped; key errors are printed and the loop goes on.
     */
    public void setOwnerApp(final XoneApplication owner) {
        m_owner = owner;
        m_messages = m_owner.getMessageHolder();
        for (final XoneDataObject obj : m_lstOrderedList) {
            obj.setOwnerCollection(this);
            
            try {
                final String key = obj.GetObjectIdString();
                if(!TextUtils.isEmpty(key)) {
                    m_lstObjectList.put(key, obj);
                }
            } catch (Exception e) {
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

    /**
     * Scope of the application's current script context.
     */
    @Override
    public IRuntimeScope getScope() {
        return getOwnerApp().getCurrentContext().getCurrentScope();
    }
    
    public boolean isIndexed(){
    	return m_bisIndexed;
    }

	/**
	 * A field exists when a prop or button of that name is defined or it is the key field;
	 * otherwise the parent is asked. A named parent that cannot be found throws -17778.
	 */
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

	/**
	 * Searches by name attribute here and then in the parent chain; parent errors are printed and
	 * count as not found.
	 */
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
		return GetObject((int)Index);
	}

	/**
	 * An index at or past the end gives null; a negative index inside a non-empty list gives the
	 * first item.
	 */
	public XoneDataObject GetObject(int Index) {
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

	/**
	 * Tries the key index first. On a miss it searches the key field, converting the key with
	 * SafeToLongObj unless keys are strings, which may query the database.
	 */
	public XoneDataObject GetObject(String Key) throws Exception {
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

	/**
	 * String keys are quoted with inner single quotes doubled, so O'Neil becomes 'O''Neil';
	 * numeric keys go through StringUtils.removeChars with the quote character.
	 */
	private String FormatKeyValue(String Key) {
		return (getStringKey()) ? "'" + Key.replace("'", "''") + "'" : StringUtils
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

	/**
	 * Resolves the connection right away from the application.
	 */
	public void setConnectionName(String value) {
		m_strConnectionName = value;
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

	/**
	 * Reloading with the same node is a no-op returning true. A new node clears the prop lists,
	 * field mappings, macros and counters and runs Load again; items, variables and the existing
	 * layout are kept, since Load builds a layout only when none exists.
	 */
	public boolean Reload(XmlNode Node) throws Exception {
		boolean bOK;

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

	/**
	 * Reads every setting from the node in an order later steps rely on: name, connections, flags,
	 * key, filters and access string, inheritance, limits, property lists, layout and include
	 * files. An empty name throws. Returns false only when a declared connection fails to load,
	 * which makes CreateClone return null.
	 */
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
			
			// Connections declared in the node are registered before the connection attribute is
			// resolved, so that attribute can name one of them.
			bRet = ExtractConnections() ;
			if (!bRet)
				return false;

			String strConnection = CollPropertyValue("connection");
			
			if (!StringUtils.IsEmptyString(strConnection)) {
				m_strConnectionName = strConnection;
				m_connection = m_owner.GetConnection(m_strConnectionName);
			} else
				m_connection = m_owner.GetConnection();
			
			// Defaults when absent: check-owner, obj-loadall and deferred-load true; indexed,
			// special, stringkey, volatile and sql-debug false.
			m_bisIndexed = StringUtils.ParseBoolValue(CollPropertyValue("indexed"), false);
			m_bCheckOwner = StringUtils.ParseBoolValue(CollPropertyValue("check-owner"), true);		
			m_bIsSpecial = StringUtils.ParseBoolValue(CollPropertyValue("special"), false);	
			m_bStringPk = StringUtils.ParseBoolValue(CollPropertyValue("stringkey"), false);	
			m_bObjLoadAll = StringUtils.ParseBoolValue(CollPropertyValue("obj-loadall"), true);
			m_bVolatile = StringUtils.ParseBoolValue(CollPropertyValue("volatile"), false);
			m_bDeferredLoad = StringUtils.ParseBoolValue(CollPropertyValue("deferred-load"), true);
			m_bDebug = StringUtils.ParseBoolValue(CollPropertyValue("sql-debug"), false);
	
			// userawsql defaults to the opposite of the connection's subquery support when the
			// attribute is absent.
			strField = CollPropertyValue("userawsql");
			m_bUseRaw = StringUtils.ParseBoolValue(strField, true); 
			if (StringUtils.IsEmptyString(strField) && getConnection() != null) {
				m_bUseRaw = !getConnection().getSubqueries();
			}
	
			m_bParseSQL = StringUtils.ParseBoolValue(CollPropertyValue("sql-parser"), true);
	
			// A comma in idfieldname marks a composite key; the key type repeats the stringkey
			// setting.
			strField = CollPropertyValue("idfieldname");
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
	
			// The inherits attribute names the parent collection behind every lookup fallback.
			m_strParentCollection = CollPropertyValue("inherits");
	
			// threshold and maxrows stay 0, meaning no limit, when the attributes are absent.
			strField = CollPropertyValue("threshold");
			if (!StringUtils.IsEmptyString(strField)) {
				m_nThreshold = NumberUtils.SafeToInt(strField);
			}
	
			strField = CollPropertyValue("maxrows");
			if (!StringUtils.IsEmptyString(strField)) {
				m_nMaxRows = NumberUtils.SafeToInt(strField);
			}
	
			m_strObjectName = CollPropertyValue("objname");
			// Special collections keep an empty object name unless objname is set.
			if (StringUtils.IsEmptyString(m_strObjectName) && !m_bIsSpecial)
				m_strObjectName = m_strName;
	
			m_strUpdateObject = CollPropertyValue("updateobj");
	
			// Translated props are inherited from the parent, otherwise detected from this node's
			// props with an xlat attribute.
			if (getParentCollection() != null) {
				m_bHasXlatProps = getParentCollection().getHasXlatProperties();
			}
	
			if (!m_bHasXlatProps) {
				XmlNodeList list = GetNodeList("prop", "xlat", null, true);
	
				if (list.count() > 0) m_bHasXlatProps = true;
			}
	
			// Formula and bit prop names are collected so QualifyField can skip them.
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
                    // Properties are collected before Build because CollectCollProperties records
                    // the colorview, datefrom and dateto fields handed to the layout.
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
		
			// Include files load last, once the collection is fully configured; their result does
			// not change Load's return value.
			LoadIncludeFiles();
		}
			
		bRet = true;
		return bRet;
	}

	/**
	 * Loads the node's include children once each per call. Encoding defaults to ISO-8859-1 and
	 * language to the application's default. JavaScript files load with a ScriptContext bound to
	 * this collection; other languages go through LoadIncludeFile, where an exception or a null
	 * result returns false at once.
	 */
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
			Object fullname = null;	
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

	/**
	 * Loads each named connection child the application does not know yet; unnamed children are
	 * skipped and the first failed load returns false.
	 */
	private boolean ExtractConnections() {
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

	/**
	 * Resolves the connection lazily from the stored name when it is not set yet.
	 */
	public XoneConnectionData getConnection() {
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
	
	/**
	 * The parent is resolved once and cached. A collection naming itself as parent throws -2322;
	 * an unknown name returns null, which callers treat as no parent or report as an error.
	 */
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
		
	/**
	 * -1 means unknown, for example after StartBrowse without counting.
	 */
	public long getBrowseLength() {
		return m_nBrowseLength;
	}

	@Override
	@ScriptAllowed
	public long getCount() {
		return m_lstOrderedList.size();
	}

	/**
	 * Blocks until the properties have been collected, or collects them here when there is no
	 * event to wait on. An interrupt ends the wait silently and returns the list as it stands.
	 */
	public XmlNodeList getPropertyList() 
	{
		// The event is set by CollectCollProperties, so the wait ends once another thread finishes
		// collecting.
		try {
			if (m_propsCollected != null)
				m_propsCollected.waitOne();
			else {
				if (!m_bPropsCollected)
					CollectCollProperties();
			}
		} catch(InterruptedException err) {
		}

		return m_lstProperties;
	}

	/**
	 * Waits or collects like getPropertyList, then returns the type table, shared with copies made
	 * by the copy constructor.
	 */
	public Hashtable<String, String> getTypeList() {
		try {
			if (m_propsCollected != null)
				m_propsCollected.waitOne();
			else {
				if (!m_bPropsCollected)
					CollectCollProperties();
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
				if (!m_bPropsCollected)
					CollectCollProperties();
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

	/**
	 * A null value removes the variable, so variables never hold null.
	 */
	@Override
	@ScriptAllowed
	public void setVariables(String VarName, Object Value) {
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
		
		if (value == null)
			value = "";

		m_lstMacros.put(MacroName, value);

		if (m_parsedAccessString != null) {
			if (m_strAccessString.indexOf(MacroName) != -1)
				m_parsedAccessString = null;
		}
	}

	/**
	 * The object name adjusted by the connection for use in SQL.
	 */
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

	/**
	 * From updateidfieldname, falling back to the key field name.
	 */
	public String getUpdateIdFieldName() {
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

	/**
	 * Counts group children of this node only, parent groups not included; computed once and
	 * cached until Reload.
	 */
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

	/**
	 * Counts own properties, collecting them if needed, and adds the parent's count, which becomes
	 * the index offset for PropertyName. Example: parent 5 and own 3 give 8, with indices 0 to 4
	 * answered by the parent. Cached until Reload.
	 */
	@Override
	public int getPropertyCount() throws Exception {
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

	/**
	 * Rebuilds m_lstProperties from direct prop and button children without a redef attribute and
	 * records the first colorview, datefrom and dateto props when none is set yet. A new list
	 * object is created, so holders of the previous list keep the old one. Finishes by setting the
	 * flag and signalling waiters.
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

	/**
	 * Always 0; the setter does nothing.
	 */
	public long getIDOutCurrency() {
		return Long.valueOf(0);
	}

	public void setIDOutCurrency(long value) {
	}

	public int getMacroCount() {
		return m_lstMacros.size();
	}

	/**
	 * Develops the script filter in a fixed order: company, user and owner ##ID## macros, the
	 * ##NOW## family, every macro including the lookup macro, then the owner object's own
	 * preparation. Null when no filter is set.
	 */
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

	/**
	 * Same development as getDevelopedFilter, applied to the link filter.
	 */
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


	/**
	 * Returns a String that represents the SQL instruction used in the collection,
	 * expanded with the filtering and sorting clauses
	 *
	 * @return A string that represents the SQL instruction used in the collection,
	 * expanded with the filtering and sorting clauses
	 */
	public String getDevelopedAccessString() throws Exception
	{
		String sAccString = null;
		String sCmd = "";
		boolean bChkGroup = false;

		String strAccString = getAccessString();

		if (!StringUtils.IsEmptyString(strAccString))
		{
			if (m_bParseSQL)
			{
				// Same command shapes as StartBrowse: a single table becomes SELECT * FROM name
				// rrss, other non-raw strings a rrss subquery; in raw mode EmbedFilters returns
				// the whole statement, replacing any prefix built here.
				if (m_bSingleObject)
				{
					sCmd = "SELECT * FROM " + strAccString + " rrss";
				}
				else if (!m_bUseRaw)
				{
					sCmd = "SELECT * FROM (" + strAccString + ") rrss";
				}

				if (!m_bUseRaw)
				{
					sCmd = sCmd + ApplyFilters(true);
				}
				else
				{
					sCmd = EmbedFilters(null);
				}
			}
			else
			{
				sCmd = strAccString;
			}

			// The sort is cleaned and, in raw mode, qualified before ORDER BY is added.
			String strSort = PrepareSort(m_strSort);

			if (!StringUtils.IsEmptyString(strSort))
			{
				strAccString = " ORDER BY " + strSort;
				sCmd = sCmd + strAccString;
			}

			// bChkGroup is always false here.
			sCmd = PrepareSqlString(sCmd, bChkGroup, IsSqlPrefiltered());

			// The lookup macro stays unexpanded, since the flag is not passed.
			sCmd = EvaluateAllMacros(sCmd);

			sAccString = sCmd;
		}

		return sAccString;
	}

	@Override
	public boolean getHasXlatProperties()
	{
		return m_bHasXlatProps;
	}

	/**
	 * Replaces the following macros in the instruction:
	 *
	 <br><b>##FILTER##</b> Filter condition established by the collection over itself
	 <br><b>##LINKFILTER##</b> Replaced by filtering performed by the collection as a sub-element of another object
	 <br><b>##ACCESS_STRING##</b> Array access string
	 <br><b>##ROWID##</b> A generated row id
	 <br><b>##BIT##</b> Custom operator of the connection
	 *
	 * The remaining macros are processed by the connection and by the application.
	 *
	 * @param pSentence SQL instruction
	 *
	 * @param bChkGroup Passed to the connection when it processes its macros
	 *
	 * @param bPrefiltered A filter condition has already been applied to the SQL instruction
	 *
	 *
	 * @return The parsed SQL instruction
	 */
	public String PrepareSqlString(String pSentence, boolean bChkGroup, boolean bPrefiltered) throws Exception
	{
		// Text without ## is returned unchanged, as is everything when no connection is available.
		if (StringUtils.IsEmptyString(pSentence))
		{
			return pSentence;
		}
		if (pSentence.indexOf("##") == -1)
		{
			return pSentence;
		}

		XoneConnectionData cd = getConnection();
		if (cd == null)
		{
			return pSentence;
		}

		String strOut = pSentence;

		// The collection macros are replaced with the filter texts as written, not their developed
		// forms; each step returns early once no ## is left.
		if (strOut.indexOf("##FILTER##") != -1)
		{
			strOut = StringUtils.Replace(strOut, "##FILTER##", m_strFilter);
			if (strOut.indexOf("##") == -1)
			{
				return strOut;
			}
		}
		if (strOut.indexOf("##LINKFILTER##") != -1)
		{
			strOut = StringUtils.Replace(strOut, "##LINKFILTER##", m_strLinkFilter);
			if (strOut.indexOf("##") == -1)
			{
				return strOut;
			}
		}

		if (strOut.indexOf("##ACCESS_STRING##") != -1)
		{
			// The access string is inserted with its own macros already expanded.
			strOut = StringUtils.Replace(strOut, "##ACCESS_STRING##", GetAccessString());
			if (strOut.indexOf("##") == -1)
			{
				return strOut;
			}
		}

		if (strOut.indexOf("##ROWID##") != -1)
		{
			// A new row id is generated by the connection for this command.
			strOut = StringUtils.Replace(strOut, "##ROWID##", GenerateRowId());
		}

		// Remaining macros go to the connection, then the ##BIT## operator is replaced, then the
		// application handles what is left.
		strOut = cd.PrepareSqlString(strOut, bChkGroup, bPrefiltered);

		if (strOut.indexOf("##BIT##") != -1)
		{
			strOut = cd.ReplaceCustomOper(this, strOut, "##BIT##");
		}

		if (strOut.contains("##"))
		{
			strOut = m_owner.PrepareSqlString(strOut);
		}

		return strOut;
	}


	/**
	 * Returns the internal data source name associated to an internal field name
	 *
	 * @param pFieldName Name of the internal field
	 * @return Name of the field used in the data source
	 */
	public String MapField(String pFieldName)
	{
		return MapField(pFieldName, false);
	}


	/**
	 * Returns the internal data source name associated to an internal field name
	 * The Data Source name may contain special characters, and it will be returned
	 *
	 * @param pFieldName Name of the internal field
	 * @param bDatabaseField Indicates if the returned field is to be used into a SQL query
	 * @return Name of the field used in the data source
	 */
	public String MapField(String pFieldName, boolean bDatabaseField)
	{
		String strFldName = pFieldName;
		if (!StringUtils.IsEmptyString(strFldName))
		{
			if (m_lstFieldMappings.containsKey(pFieldName))
			{
				strFldName = m_lstFieldMappings.get(pFieldName);
			}
			// We force the field to be enclosed between the data source specific identifiers if found
			// spaces
			if (strFldName.indexOf(32) != -1 && bDatabaseField)
			{
				strFldName = getConnection().QuoteFieldName(strFldName);
			}


			pFieldName = strFldName;
		}

		return pFieldName;
	}


	@Override
	public boolean StartBrowse() throws Exception
	{
		return StartBrowse(false);
	}

	/**
	 * Opens a browse and loads its first item. Special collections browse the in-memory list;
	 * others end any previous browse, build the command like getDevelopedAccessString, run it and
	 * keep the result set. An empty access string returns true with no result set. The collection
	 * is registered with the application as open until the browse ends.
	 */
	public boolean StartBrowse(boolean bCountRecords) throws Exception
	{
		boolean res = true;
		String cmd;
		String orderby;

        if (m_bIsSpecial)
        {
            // When there is no onprepare action or it fails, the owner object fills the list and
            // browsing starts at index 0; a successful onprepare continues into the query path
            // below.
            if (!PrepareSpecialCollection())
            {
                if (m_pOwnerObject != null)
                {
                    m_pOwnerObject.PrepareSpecialCollection(this);
                }
                m_nBrowseLength = m_lstOrderedList.size();
                m_nCurrentIndex = 0;
                return LoadCurrentItem();
            }
        }
        else
        {
            EndBrowse();
        }
		
		try
		{
			m_nCurrentRow = 0;
			
			ClearCurrentItem(true);
			String strAccString = getAccessString();

			if (!StringUtils.IsEmptyString(strAccString))
			{
				boolean bPrefiltered = false;

				cmd = "";
				if (m_bParseSQL)
				{
					if (m_bSingleObject)
					{
						cmd = "SELECT * FROM " + strAccString + " rrss";
					}
					else if (!m_bUseRaw)
					{
						cmd = "SELECT * FROM (" + strAccString + ") rrss";
					}

					// Only raw multi-table statements pass the prefiltered flag taken from the
					// parsed access string.
					if (m_bUseRaw && !m_bSingleObject)
					{
						bPrefiltered = IsSqlPrefiltered();
					}
					
					if (!m_bUseRaw)
					{
						cmd = cmd + ApplyFilters(true);
					}
					else
					{
						cmd = EmbedFilters(null);
					}
				}
				else
				{
					cmd = strAccString;
				}

				orderby = PrepareSort(m_strSort);
				if (!StringUtils.IsEmptyString(orderby))
				{
					orderby = " ORDER BY " + orderby;

					cmd = cmd + orderby;
				}

				cmd = PrepareSqlString(cmd, false, bPrefiltered);
				
				// The owner object expands macros the collection left behind.
				if (m_pOwnerObject != null && cmd.indexOf("##") != -1)
				{
					cmd = m_pOwnerObject.PrepareSqlString(cmd);
				}
				
				cmd = EvaluateAllMacros(cmd, true);

				if (m_bDebug)
				{
					String strTitle = "\r\n" + cmd + "\r\n";
					m_owner.WriteConsoleString(strTitle);
				}

				if (getIsDebugging() || getOwnerApp().isDebugMode())
				{
					Utils.DebugLog("XoneDatabase.log", "StartBrowse: " + cmd);
				}

				m_rs = getConnection().CreateRecordset(cmd);
				if (m_rs == null)
				{
					String strText = m_messages.GetMessage("SYS_MSG_COLL_COLLCONNOPENERR", "Error opening connection in collection '{0}'");
					strText = strText.replace("{0}", m_strName);
					throw new XoneGenericException(-1900, strText);
				}
				
				// With counting on and rows present, GetRowCount runs a separate COUNT query
				// before the first row is read.
				if (bCountRecords && !m_rs.EOF())
				{
					m_nBrowseLength = this.GetRowCount();
				}
				else
				{
					m_nBrowseLength = -1;
				}
								
				// MoveFirst returns false only when the first row cannot be loaded; an empty
				// result gives true with a null current item.
				if (!MoveFirst())
				{
					m_rs.close();
					m_rs = null;
					res = false;
				}
				else
				{
					m_owner.AddOpenColl(this);
				}
			}
		}
		catch (XoneGenericException we) 
		{			
			// On any error the browse is ended before rethrowing; other exceptions become -1008
			// with their message appended.
			EndBrowse();
			throw we;
		}
		catch (Exception e) 
		{			
			e.printStackTrace();
			EndBrowse();
			String strText = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::StartBrowse");
			String str = e.getMessage();
			if (str != null)
			{
				strText = strText.concat(str);
			}
			throw new XoneGenericException(-1008, strText); 
		}

		return res;
	}

	@Override
	public boolean MoveFirst() throws Exception
	{
		boolean res;
		// Browse order is the 1-based position later stored, minus one, in each item's
		// MAP_SYS_ORDER.
		m_nBrowseOrder = 1;

		if (m_bIsSpecial)
		{
			m_nCurrentIndex = 0;
			res =  LoadCurrentItem();
		}
		else
		{
			// For a query browse this calls next once on the result set, which StartBrowse relies
			// on to reach the first row.
			res = MovePtr(1);
		}

		return res;
	}

	@Override
	public boolean MoveNext() throws Exception
	{
		boolean res;
		// End of data shows as a null current item: past the last row the set is closed and this
		// call still returns true, and only later calls return false. ExecuteNode stops on that
		// null.
		m_nBrowseOrder++;

		if (m_bIsSpecial)
		{
			m_nCurrentIndex++;
			// Past the end of a special list the index becomes -1, which LoadCurrentItem turns
			// into a null current item.
			if (m_nCurrentIndex >= m_nBrowseLength)
			{
				m_nCurrentIndex = -1;
			}
			res =  LoadCurrentItem();
		}
		else
		{
			res = MovePtr(3);
		}


		return res;
	}

	@Override
	public boolean MoveLast() throws Exception
	{
        boolean res;
        m_nBrowseOrder = -1;

		if (m_bIsSpecial)
		{
            // An empty or unknown length positions at index 0.
            m_nCurrentIndex = (m_nBrowseLength > 0) ? m_nBrowseLength - 1 : 0;
			res =  LoadCurrentItem();
		}
		else
		{
			// For a query browse only the row counter changes, to maxrows - 1 when a limit exists,
			// before the current row is reloaded.
			res = MovePtr(2);
		}

		return res;
	}


	public boolean MovePrevious() throws Exception
	{
		boolean res;

		// Browse order never drops below 1, and the special index never below 0.
		m_nBrowseOrder--;
		if (m_nBrowseOrder < 1)
		{
			m_nBrowseOrder = 1;
		}

		if (m_bIsSpecial)
		{
            m_nCurrentIndex -= (m_nCurrentIndex <= 0) ? 0 : 1;
			res = LoadCurrentItem();
		}
		else
		{
			res = MovePtr(4);
		}

		return res;
	}

	/* Moves the recordset pointer: 1 first, 2 last, 3 next, 4 previous */
	private boolean MovePtr(int nFrom) throws Exception
	{				
		// On any error the browse is ended and -1010 thrown with the cause's message.
		boolean res = false;
		boolean bClear = false;
		try
		{
			if (m_rs != null)
			{
				switch (nFrom)
				{
					case 2: //last
                    {
                        if (m_nMaxRows > 0)
                        {
                            m_nCurrentRow = m_nMaxRows - 1;
                        }

                        break;
                    }
                    case 1: //First
                    {
                        m_rs.next();
                        m_nCurrentRow = 0;
                        // Moving to the first row also drops the top row item.
                        if (m_bHasTopRow && m_pTopRowItem != null)
                        {
                            m_pTopRowItem = null;
                        }
                        break;
                    }
                    case 3: // Next
                    {
                        boolean bHasNext = false;

                        // With a row limit, next is called only while fewer rows than the limit
                        // were read; reaching the limit ends the browse like running out of rows.
                        if (m_nMaxRows > 0)
                        {
                            if (m_nCurrentRow < m_nMaxRows)
                            {
                                m_nCurrentRow++;
                                bHasNext = m_rs.next();
                            }
                        }
                        else
                        {
                            bHasNext = m_rs.next();
                        }
                        // Closing here also unregisters the open collection from the application.
                        if (!bHasNext)
                        {
                            m_rs.close();
                            m_rs = null;
                            m_owner.RemoveOpenColl(this);
                        }
                        break;
                    }
                    case 4: //Previous
						// Previous only lowers the row counter, never below 0, then reloads the
						// current row.
						m_nCurrentRow--;
						if (m_nCurrentRow < 0)
						{
							m_nCurrentRow = 0;
						}
						break;
					default:
						break;
				}

				res = LoadCurrentItem();

			}
			else
			{
				// Without a result set the current item is cleared and false returned.
				bClear = true;
			}

			if (bClear)
			{
				ClearCurrentItem(true);
			}
		}
		catch (Exception e) 
		{					
			EndBrowse();
			String strText = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::MovePtr");   
			String sMessage = e.getMessage();
			if (TextUtils.isEmpty(sMessage))
			{
				e.printStackTrace();	
			}
			else
			{
				strText = strText.concat(sMessage);
			}
			throw new XoneGenericException(-1010, strText); 
		}	

		return res;
	}

	@Override
	public boolean MoveTo(int aIndex) throws Exception
	{
		boolean result = true;
		this.ClearCurrentItem(true);

		if (m_rs != null)
		{
			if (!m_rs.moveTo(aIndex))
			{
				m_rs.close();
				m_rs = null;
				return result;
			}
			m_nBrowseOrder = aIndex;
		}

		if (m_nBrowseOrder >= aIndex)
		{
			result = LoadCurrentItem();
		}

		return result;
	}

    /**
     * Returns the total number of records in the collection, using the same filter conditions
     * that have been specified for extracting the data.
     *
     * @return The total number of records that would be extracted when running the collection
     * @throws Exception
     * Error in the process of counting the number of items.
     */
	private long GetRowCount() throws Exception
	{
        String FunctionName = "CXoneDataCollection::GetRowCount";

		long nCount=0;
		ResultSet rs=null;
		String cmd;
		boolean bPrefiltered = false;
		
		try 
		{
			String strAccString = getAccessString();
			// Special collections without an access string just count their items.
			if (StringUtils.IsEmptyString(strAccString) && m_bIsSpecial)
			{
				return getCount();
			}

			// A single table counts key values directly.
			if (m_bSingleObject)
			{
				cmd = "SELECT COUNT(" + m_strPk + ") AS N FROM " + strAccString + " rrss ";
			}
			else if (m_bUseRaw && strAccString.toLowerCase().indexOf("group by") == -1)
			{
				if (m_parsedAccessString == null)
				{
					if (!ParseAccessString())
					{
						return -1;
					}
				}

				// Raw statements without GROUP BY are counted on a copy of the parse, so the
				// cached parse keeps its select list; the copy's select list becomes
				// COUNT(qualified key) AS N.
				SqlParser lparser = new SqlParser(m_parsedAccessString);
				lparser.CopyData(m_parsedAccessString);

				if (!lparser.getIsUnionQuery())
				{
					String strFN = "COUNT(" + QualifyField(m_strPk) + ")";
					lparser.getQueryFields().removeAllElements();
					lparser.AddField(strFN, "N");

					cmd = EmbedFilters(lparser, null);
				}
				else
				{
					// Each union part gets its own count column; the loop further down adds their
					// rows together.
					SqlParser pq;
					for (int i=0; i<lparser.getUnionQueries().size(); i++)
					{
						pq = lparser.getUnionQueries().elementAt(i);
						String strFN = "COUNT(" + QualifyField(m_strPk, pq) + ")";
						pq.getQueryFields().removeAllElements();
						pq.AddField(strFN, "N");
					}

					cmd = EmbedFilters(lparser, null);
				}
			}
			else
			{
				// Other statements are wrapped as a rrss subquery; the filter's leading WHERE
				// becomes HAVING, and the command is marked prefiltered.
				String tmpSql = strAccString + " " + (StringUtils.Replace(this.ApplyFilters(true), " WHERE ", " HAVING "));
				cmd = "SELECT COUNT(" + m_strPk + ") AS N FROM (" + tmpSql + ") rrss" ;

                bPrefiltered = true;
			}

			cmd = getConnection().PrepareSqlString(cmd, false, bPrefiltered);
			cmd = EvaluateAllMacros(cmd, true);

			// Tabs and line breaks become spaces so the command is a single line.
			cmd = cmd.replace('\t', ' ');
			cmd = cmd.replace('\r', ' ');
			cmd = cmd.replace('\n', ' ');

			if (m_bDebug)
			{
				String strTitle = "\r\n" + cmd + "\r\n";
				m_owner.WriteConsoleString(strTitle);
			}

			if (getIsDebugging() || getOwnerApp().isDebugMode())
			{
				Utils.DebugLog("XoneDatabase.log", "GetRowCount: " + cmd);
			}

			rs = getConnection().CreateRecordset(cmd);
			if (rs == null)
			{
                String strErr = m_messages.GetMessage("SYS_MSG_COLL_GETROWCOUNTFAIL", "{0} failed. Row count query failed.");
                strErr = strErr.replace("{0}", FunctionName);
				throw new XoneGenericException(-2000, strErr);
			}

			// Row counts are summed, which totals union parts, and capped at maxrows. Example:
			// parts counting 10 and 15 give 25, or 20 with maxrows 20.
			while(rs.next())
			{
				nCount = nCount + DataUtils.RsReadLong(rs, "N");

                if (m_nMaxRows > 0 && nCount > m_nMaxRows)
                {
                    nCount = m_nMaxRows;
                    break;
                }
			}

			rs.close();

			return nCount;
		}
		catch (XoneGenericException we)
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (SQLException e2) {}

			throw we;
		}
		catch (Exception e)
		{
			try
			{
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (SQLException e2) {}

            String strErr = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
            strErr = strErr.replace("{0}", FunctionName);
            strErr = strErr.concat((e.getMessage() == null) ? "" : e.getMessage());
			throw new XoneGenericException(-87878,
					strErr);
		}
	}

	/**
	 * Both overloads only drop the reference to the current item.
	 */
	private void ClearCurrentItem(boolean includeList)
    {
        ClearCurrentItem(includeList, false);
    }

	/**
	 * Cancels pending connection processes, then ends the browse: a special collection drops all
	 * its items, others close the result set and unregister from the application. Returns true or
	 * throws -1009.
	 */
	@Override
	public boolean EndBrowse() throws Exception
	{
		try
		{
			getConnection().cancelProcesses(0);

            if (m_bIsSpecial)
            {
                ClearCollection();
            }
            else
            {
                ClearCurrentItem(true);
                if (m_rs != null)
                {
                    m_rs.close();
                    m_rs = null;
                }
                m_owner.RemoveOpenColl(this);
            }
		}
		catch (Exception e)
		{
			String strRes = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneDataCollection::EndBrowse");
			strRes = strRes.concat((e.getMessage() == null) ? "" : e.getMessage());

			throw new XoneGenericException(-1009, strRes);
		}

		return true;
	}

	/**
	 * Clears the loaded information in the collection
	 *
	 * @return <b>true</b> if the clear operation has been done successfully,  <b>false</b> otherwise
	 */
	@Override	
    public boolean Clear()
    {
        if (m_bLocked)
        {
            return true;
        }
        return ClearCollection();
	}


	/**
	 * Loads the complete recordset of an XoneDataCollection into memory.<br>
	 * It would be the equivalent of having previously performed a select with all the fields inside the collection.
	 *
	 * @return <b>true</<b> if the collection has been fully loaded, <b>false</b> otherwise
	 *
	 * @throws Exception On error
	 */
    @Override
	public boolean LoadAll() throws Exception
    {
        ResultSet rs = null;
        long nOrder = 1;
        String FunctionName = "CXoneDataCollection::LoadAll";

        // Locked collections return true unchanged; special ones run onprepare and count as full.
        if (m_bLocked)
        {
            return true;
        }

        if (m_bIsSpecial)
        {
            boolean bRet = PrepareSpecialCollection();
            m_bFull = true;

            return bRet;
        }

        try
        {
            m_bFull = false;

            // Items are cleared before querying, so a failure leaves the collection empty and not
            // full.
            ClearCollection();

            // With check-owner on, an owner whose key is still NULL yields an empty, successful
            // load without querying.
            if (m_bCheckOwner && m_pOwnerObject != null)
            {
                String strOID = m_pOwnerObject.GetObjectIdString(true);
                if (strOID.equals("NULL"))
                {
                    return true;
                }
            }

            String strAccString = getAccessString();
            if (StringUtils.IsEmptyString(strAccString))
            {
                return true;
            }

            String cmd = "";

            if (m_bSingleObject)
            {
                cmd = "SELECT * FROM " + strAccString + " rrss";
            }
            else if (!m_bUseRaw)
            {
                cmd = "SELECT * FROM (" + strAccString + ") rrss";
            }

            if (!m_bUseRaw)
            {
                cmd = cmd + ApplyFilters(true);
            }
            else
            {
                cmd = EmbedFilters(null);
            }

            strAccString = PrepareSort(m_strSort);

            if (!StringUtils.IsEmptyString(strAccString))
            {
                strAccString = " ORDER BY " + strAccString;
                cmd = cmd + strAccString;
            }

            // The connection, the owner object and then the collection's macros, lookup macro
            // included, prepare the command in turn.
            cmd = getConnection().PrepareSqlString(cmd);
            if (m_pOwnerObject != null)
            {
                cmd = m_pOwnerObject.PrepareSqlString(cmd);
            }

            cmd = EvaluateAllMacros(cmd, true);

            if (m_bDebug)
            {
                strAccString = "\r\n" + cmd + "\r\n";
                m_owner.WriteConsoleString(strAccString);
            }

            if (getIsDebugging() || getOwnerApp().isDebugMode())
            {
                Utils.DebugLog("XoneDatabase.log", "LoadAll: " + cmd);
            }

            this.getConnection().cancelProcesses(0);
            
            rs = getConnection().CreateRecordset(cmd);
            if (rs == null)
            {
                strAccString = m_messages.GetMessage("SYS_MSG_DATASRCFAIL", "{0} failed. Cannot open data source.");
                strAccString = strAccString.replace("{0}", FunctionName);
                throw new XoneGenericException(-2999, strAccString);
            }

            while (rs.next())
            {
                XoneDataObject pItem = CreateObject(false);
                if (pItem == null)
                {
                    strAccString = m_messages.GetMessage("SYS_MSG_COLL_LOADALLFAIL_02", "{0} cannot create a new object. CreateObject failed.");
                    strAccString = strAccString.replace("{0}", FunctionName);
                    throw new XoneGenericException(-1005, strAccString);
                }
                // MAP_SYS_ORDER holds the zero-based row position, set before the row is loaded.
                pItem.SetPropertyValue("MAP_SYS_ORDER", nOrder-1);

                if (!pItem.Load(rs))
                {
                    strAccString = m_messages.GetMessage("SYS_MSG_COLL_LOADALLFAIL_03", "{0} failed. Call to XoneDataObject::Load failed.");
                    strAccString = strAccString.replace("{0}", FunctionName);
                    throw new XoneGenericException(-10051, strAccString);
                }

                cmd = pItem.GetObjectIdString();

                // AddItem applies the threshold, so with a limit only the last rows remain in
                // memory.
                AddItem(pItem);

                nOrder++;
            }

            rs.close();
            rs = null;
            // The collection is marked full only after every row was read.
            m_bFull = true;

            return true;
        }
        catch (XoneGenericException we)
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException e2) {}
            throw we;
        }
        catch (Exception e)
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
            }
            catch (SQLException e2) {}

            // Unexpected errors become -1006 with their message.
            throw new XoneGenericException(-1006, e.getMessage());
        }
    }



	/**
	 * Finds the first element in the collection that matches the specified search criteria,
	 * combined with the filters of the collection.
	 *
	 * @param pszWhere SQL Where clause executed over the elements in the collection
	 *
	 * @return The first XoneDataObject in the collection that matches the where clause; null if nothing found
	 *
	 * @throws XoneGenericException If an error occurs on the process of returning the first element in
	 * the collection that matches the search condition
	 */
	public XoneDataObject FindObject(String pszWhere) throws XoneGenericException
	{
		try
		{
			XoneDataObject pObj = null;
			String strRes;
			String strCmd;

			// Clears the application's error state before searching.
			getOwnerApp().ClearError();

			// The condition is qualified, then joined with the collection filters. Example:
			// NAME='x' with filter ACTIVE=1 gives NAME='x' AND ((ACTIVE=1)). An empty condition
			// returns null without a query.
			if (!StringUtils.IsEmptyString(pszWhere))
			{
				strRes = ApplyFilters(false);
				if (!StringUtils.IsEmptyString(strRes))
				{
					strRes = " AND (" + strRes + ")";
				}

				strCmd = PrepareFilter(pszWhere);
				strRes = strCmd + strRes;

				if (m_bSingleObject)
				{
					strCmd = "SELECT * FROM " + getAccessString() + " rrss WHERE " + strRes;
				}
				else if (!m_bUseRaw)
				{
					strCmd = "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + strRes;
				}
				else
				{
					// In raw mode the condition is embedded into the parsed access string.
					strCmd = EmbedFilters(strRes);
				}

				// No key search is passed, so a configured lookup macro holds an empty value
				// during preparation.
				pObj = LookupObject(strCmd, null, IsSqlPrefiltered());
			}

			return pObj;
		}
		catch (Exception ex)
		{
			String sMessage = ex.getMessage();
			if (TextUtils.isEmpty(sMessage))
			{
				ex.printStackTrace();	
				sMessage = "Error FindObject()";
			}
			// Every error becomes -1002, with a generic text when the cause has no message.
			throw new XoneGenericException(-1002, sMessage);
		}
	}


	/**
	 * Deletes the XoneDataObject instance named by the parameter
	 * <pre>
//Function to delete an object from the indicated collection.
//The database will be updated

(str)Function CSMaintB_arrSTRCPT__Delete(larrSTRCPT, oTable, joItem)
	set objSTRCMP = new xoneDataObject
	set arrCustomers = TableParent:GetCollection()

	ljCode	=oTable:getPropertyValue("IZIP")
	If larrSTRCPT:DeleteItem(ljCode) Then
		tprint "Removed ok from database ",ljCode
	else
		tprint "ERROR IN DELETE ",ljCode
	end if
end function
		</pre>
	 *
	 * @param pszObjKey String that represents the value of the primary key field in the object.
	 *
	 * @return <b>true</b> if the object has been deleted; <b>false</b> otherwise
	 *
	 * @throws Exception Exceptions received on call to
	 * XoneDataObject.deleteObject and XoneDataCollection.removeItem
	 */
	@Override
	public boolean DeleteItem(String pszObjKey) throws Exception
	{
		// get may query the database when the key is not in memory. Special collections only
		// remove the object; others delete it first and keep it when the delete fails. A key that
		// finds nothing returns true.
		XoneDataObject pObj = this.get(pszObjKey);

		if (pObj != null)
		{						
			pObj.setFollowRules(m_bFollowRules);
			if(!m_bIsSpecial)
			{
			  if(!pObj.DeleteObject())		 
				  return false;
		    }
			this.RemoveItem(pszObjKey);
		}
		return true;
	}
    

    /**
     * Ends any browse, deletes each item in memory until the first failure, which returns false
     * and keeps the list, then empties it through Clear, which a lock turns into a no-op.
     */
    public boolean DeleteAll() throws Exception {
        boolean result = false;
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

    /**
     * Position found by equals, or -1.
     */
    @Override
    public int ObjectIndex(IXoneObject Item) {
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
     * Browses the query rows and deletes each by the key read from the current row, looking the
     * object up by that key. Special collections do nothing and return true. m_bFollowRules is
     * reset to true on every exit, so the no-rules mode lasts for one call.
     */
    public boolean BrowseDeleteAll() throws Exception {
        boolean ok = true;

        try {
            if (!m_bIsSpecial) {
                if (!StartBrowse()) {
                    ok = false;
                } else {
                    ClearCurrentItem(true);
                    // An empty result skips the loop and ends the browse with success.
                    if (!m_rs.EOF()) {
                        do {
                            String strId = m_rs.getString(getIdFieldName());
                            if (!DeleteItem(strId)) {
                                EndBrowse();
                                m_bFollowRules = true;
                                return false;
                            }
                        } while (m_rs.next());
                    }
                    EndBrowse();
                    m_bFollowRules = true;
                }
            }
        } catch (XoneGenericException e) {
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
     * Turns rule checking off for the objects deleted by this one BrowseDeleteAll call.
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
		// An index outside the list returns true without change.
		boolean bRet = false;

		if ((Index >= 0) && (Index < m_lstOrderedList.size()))
		{
			XoneDataObject obj = m_lstOrderedList.elementAt(Index);
			if (!m_bIsSpecial) {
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

    /**
     * Removes the item at Index from all three structures; an out-of-range index changes nothing
     * but still clears the full flag. Always returns true.
     */
    @Override
	public boolean RemoveItem(int Index) throws Exception {
		XoneDataObject obj;
		
		if ((Index >=0) && (Index < m_lstOrderedList.size()))
		{
			obj = m_lstOrderedList.elementAt(Index);
		    m_lstOrderedList.removeElement(obj);
		    m_lstObjectLru.removeElement(obj);
			String str = obj.GetObjectIdString();
	        if (!TextUtils.isEmpty(str)) {
				if (m_lstObjectList.containsKey(str)) {
					m_lstObjectList.remove(str);	
				}
			}
		}
		
		if (m_bIsSpecial) {
			m_nBrowseLength = m_lstOrderedList.size();
		}
		
		m_bFull = false;
		return true;
	}

    /**
     * Only keys present in the index can be removed this way; items kept only by position need the
     * index form.
     */
    @Override
	public boolean RemoveItem(String ObjectKey)
	{
		XoneDataObject obj = null;
		
		if (m_lstObjectList.containsKey(ObjectKey)) {
			obj = m_lstObjectList.get(ObjectKey);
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
	 * Creates a loaded copy of this collection with the same sort, filter, link filter (and the
	 * owner object it refers to), macros and variables. Returns null when the copy cannot be loaded.
	 */
    @Override
	public XoneDataCollection CreateClone() throws Exception
	{
		XoneDataCollection newColl;
		
		// The copy shares this collection's node, layout and property tables and gets an empty
		// contents name; no items are copied.
		newColl = new XoneDataCollection(this, "");
		// Sort, filters, owner, macros and variables are copied only after a successful load. On failure
		// null is returned.
		if (!newColl.Load()) {
			newColl = null;
		} else {
			newColl.setSort(m_strSort);
			newColl.setFilter(m_strFilter);
			newColl.setLinkFilter(m_strLinkFilter);
			newColl.setOwnerObject(m_pOwnerObject);
			// Each copied macro goes through setMacro and may drop the clone's cached parse.
			CopyMacros(newColl);
			CopyVariables(newColl);
		}
		return newColl;
	}
	
	/**
	 * Copies every variable by name; the target's same-named values are replaced, others kept.
	 */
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

	/**
	 * Copies every macro through setMacro on the target.
	 */
	public void CopyMacros(XoneDataCollection DestColl)
	{
		Enumeration<String> e = m_lstMacros.keys();
		
		while (e.hasMoreElements())
		{
			String k = e.nextElement();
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

            // Clear keeps the items of a locked collection, so the clones are then appended after
            // them.
            Clear();

            for (int i = 0; i < SourceColl.getCount(); i++) {

                XoneDataObject obj = SourceColl.get(i);
                // Clone(CopyId) decides whether keys are copied; null clones are skipped.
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
            // Errors become -1011 with their message.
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
		// The index counts group children of this node only; an index at or past the end gives
		// null.
		XmlNode node = null;
		XmlNodeList nodeList = GetNodeList("group");
		String str = null;

		if (Index < nodeList.count()) {
			node = nodeList.get(Index);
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
		// The key field is N or T depending on stringkey, whatever its XML type; other fields
		// default to T.
		String strType = FieldPropertyValue(FieldName, "type");
		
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
		// Empty or true become 1, false becomes 0, and anything else, such as a macro, is returned
		// as written.
		String str = FieldPropertyValue(FieldName, "visible");
	
		if (StringUtils.IsEmptyString(str)) {
            str = "1";
        } else {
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
        // Indices below the inherited offset go to the parent; the offset is set by
        // getPropertyCount, so counts are read before names. Example: parent 5 and own 3, index 6
        // gives own item 1.
        String str = null;
        if (Index < m_nPropIdxOffset) {
            if (getParentCollection() != null)
                str = getParentCollection().PropertyName(Index);
        } else {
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
		// Actions named here are looked up in the coll-actions node.
		return ExecuteCollAction("coll-actions", ActionName, null);
	}

	@Override
	public boolean ExecuteCollAction(String ActionNode, String ActionName)
			throws Exception {
		return ExecuteCollAction(ActionNode, ActionName, null);
	}
	
	/**
	 * Finds ActionNode through the parent chain and its action child by name, or the first action
	 * when no name is given. An empty node name returns false; a missing node or action returns
	 * true, printing a note in debug mode. Only type runscript, the default, runs; other types
	 * return true.
	 */
	@Override
	public boolean ExecuteCollAction(String ActionNode, String ActionName, Object[] Arguments) throws Exception {
		boolean bResult = true;
		XmlNode collNode;
		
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

	/**
	 * Loads the action's include files into a fresh script context, binds Arguments, then runs the
	 * script children in order until one fails. Includes other than javascript load as vbscript,
	 * and one that cannot load returns false. A named script is replaced by the collection-level
	 * script of that name and skipped when none exists.
	 */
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
		    	xs = m_xmlNode.SelectSingleNode("script", "name", str);		
		    }
		    
            if (xs != null) {
            	strLang = XmlUtils.GetNodeAttr(xs, "language");
            	
    		    if (StringUtils.IsEmptyString(strLang))
    		    	strLang = getOwnerApp().m_strDefaultLanguage;

    		    // The function name comes from the action node; the language defaults to the
    		    // application's.
    		    strScript = xs.getText();
    		    strScriptName = ScriptDebuggerUtils.GenerateFunctionName(Node);
    		    ok = m_owner.RunScript(strScriptName, strLang, strScript, ctx);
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

	
	/**
	 * Lock only guards Clear and LoadAll; ClearCollection, loadFromJson and the end of a special
	 * browse still empty the list.
	 */
	public void Lock() {
		m_bLocked = true;
	}
	
	public void Unlock() {
		m_bLocked = false; 
	}
	
	/**
	 * Runs NodeName on every item: over the loaded items with LoadAll on, otherwise over a browse.
	 * An empty name throws -7788. Returns false when loading or browsing fails or any item fails.
	 */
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
		    // A null current item marks the end; EndBrowse then provides the result.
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
     * Qualifies field names inside a filter for raw mode; non-raw or empty filters are returned
     * unchanged. Quoted text is copied as is, the keywords is, and, or, in, between and not are
     * kept, and other tokens go to QualifyField with the given parser. A token still open at the
     * end is appended unqualified. Example with FROM alias c in a two-table query: NAME='x' AND
     * ID>3 gives c.NAME='x' AND c.ID>3.
     */
    public String PrepareFilter(String Filter, SqlParser Subquery) throws Exception {
		String strField = "";
		StringBuilder strOut = new StringBuilder();
		StringBuilder strTmp = new StringBuilder();
        
		if (!StringUtils.IsEmptyString(Filter) && m_bUseRaw ) { 
			if (Subquery == null) {
				// The parsed access string is used by default, parsed here if needed.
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
			// bIdToken is set inside a name, bIsTextToken inside quotes, and bWriteBuffer when a
			// finished name is ready to be written.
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
					// A delimiter ends a name: the following =, >, <, ) and spaces are gathered,
					// then i steps back one so the loop resumes right after them; a comma or (
					// gathers nothing and is read again as plain text.
					if (bIdToken && !bIsTextToken) {
						strTmp = new StringBuilder();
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
                        i--;
					} else {
						strOut.append(c);
					}
					break;
                }
					
				// A quote writes any pending name unqualified and toggles quoted mode; the quote
				// itself is copied.
				case cSQUOTE:{
					if (!StringUtils.IsEmptyString(strField)) {
						strOut.append(strField);
						strField = "";
						bIdToken = false;
						bWriteBuffer = false;
					}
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
					// The first letter of a name sets bIdToken and steps back so the same
					// character is read again into strField.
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
				// Digits and other characters start or extend a token the same way, so numbers
				// become tokens too; QualifyField returns unknown names unchanged.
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
				
				// The keyword check ignores case; the delimiters gathered before are written right
				// after the name.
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
	 * Characters gathered after a name as its closing run: =, ), >, < and space.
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
        // The reentry guard makes a nested call a no-op. Special collections also reset their
        // browse length to unknown so LoadCurrentItem recounts.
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
            
			// Special collections read the item at the current index, or none for index -1 or an
			// empty list.
			if (m_bIsSpecial) {
				m_pCurrentItem = null;
				if (m_nBrowseLength < 0) {
					m_nBrowseLength = m_lstOrderedList.size();
				}
				if ((m_nBrowseLength != 0) &&  (m_nCurrentIndex >= 0)) {
					m_pCurrentItem = GetObject((int)m_nCurrentIndex);
				}
			} else {
                // With deferred load the same current object is reused row after row instead of
                // being recreated.
                if (m_pCurrentItem != null && m_bDeferredLoad) {
					bClear = false;
				}    
	            if (m_rs == null) {
	                bReturn = true;
	                bClear = bReturn;
	            } else {
	            	// No result set, or a set at its end, clears the current item and returns
	            	// true.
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
	
					// MAP_SYS_ORDER gets the zero-based browse position.
					obj.SetPropertyValue("MAP_SYS_ORDER", (m_nBrowseOrder - 1));
                    // Deferred mode does not read the row into the object; it only flags the
                    // object as the current item.
                    if (!m_bDeferredLoad) {
						// A failed load returns false; the previous item was already cleared.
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
            // Other errors become -10089; generic errors from inner calls pass through unchanged.
            StringBuilder sb = new StringBuilder(m_messages.GetMessage("SYS_MSG_GENERALFAIL",
                    "{0} failed. ").replace("{0}", FunctionName));
            sb.append(e.getMessage());
            throw new XoneGenericException(-10089, sb.toString());
        }
        return ok;
	}
	

    private void ClearCurrentItem(boolean ClearPrevious, boolean CopyPrevious)
    {
		m_pCurrentItem = null;
	}
	

    /**
     * Returns false when no onprepare node exists here or in the parent chain; otherwise runs its
     * first action and returns the script result.
     */
    private boolean PrepareSpecialCollection() throws Exception {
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

    /**
     * Reads a field straight from the open result set, typed from the prop type; a numeric key
     * comes back as Long. No browse or any read error gives null.
     */
    public Object GetCurrentItemValue(String fieldName)
    {
        Object value = null;
        if ( m_rs == null ) {
            return null;
        }
        try {
            // An indexed collection's result set names its columns "##" + the field's index.
            String sIndex = m_bisIndexed ? FieldPropertyValue(fieldName, "index") : "";
            value = m_rs.getValue(TextUtils.isEmpty(sIndex) ? fieldName : "##" + sIndex, getTypeFromXml(PropType(fieldName)));
            if ( fieldName.equals(m_strPk) && ! m_bStringPk)
            {
                if ( ! (value instanceof Long) ) {
                    value = NumberUtils.SafeToLong(value);
                }
            }
        } catch(Exception eTmp) { value = null; }
        return value;
    }
    /**
     * Maps a prop type to the result set value type: N and NC give 0, other N types such as N2
     * give 2, T gives 1, Z gives 0 and anything else 1. PropType never returns an empty string,
     * which charAt(0) needs.
     */
    public int getTypeFromXml(String XmlType) {
        int nRet = 0;
        switch(XmlType.charAt(0))
        {
            case 'N':
                if ( (XmlType.length() == 1) || (XmlType.equals("NC")) ) {
                    nRet = 0;
                } else {
                    nRet = 2;
                }
                break;
            case 'T':
                nRet = 1;
                break;
            case 'Z':
                nRet = 0;
                break;
            default:
                nRet = 1;
                break;
        }
        return nRet;
    }
    
    /**
     * Builds a refresh statement with a ##ID## placeholder. Non-raw example with IdName ID: SELECT
     * * FROM (access) rrss WHERE ID=##ID##. Raw mode embeds the qualified condition into the
     * parsed access string.
     */
    public String GenerateRefreshSql(String IdName) throws Exception 
    {
        String strSql = "";
        if ( m_bSingleObject ) {
            strSql = "SELECT * FROM (" + getAccessString() + ") rrss WHERE rrss." + IdName + "=##ID##";
        } else {
            if ( (m_bUseRaw) ) {
                strSql = QualifyField(IdName) + "=##ID##";
                strSql = EmbedFilters(strSql);
            } else {
                strSql = "SELECT * FROM (" + getAccessString() + ") rrss WHERE " + IdName + "=##ID##";
            }
        }
        return strSql;
    }

    /**
     * The property is searched as a prop, then as a button, up the parent chain. The group is
     * searched again starting from this collection. "General" is returned when the property, its
     * group attribute or the group it names is missing.
     */
    public String PropetyGroup(String PropName) throws Exception
    {
        String strGroup = "General";
        XmlNode nd = null;
        XmlNode ndGroup = null;
        String strGroupName;
        XoneDataCollection coll = this;
        do
        {
            nd = coll.GetNode("prop", "name", PropName);
            if ( nd != null) {
                break;
            }
            nd = coll.GetNode("button", "name", PropName);
            if ( nd != null ) {
                break;
            }
            coll = coll.getParentCollection();
        } while ( coll != null );
        if ( nd != null )
        {
            strGroupName = XmlUtils.GetNodeAttr(nd, "group");
            if ( ! StringUtils.IsEmptyString(strGroupName) ) {
                coll = this;
                do
                {
                    ndGroup = coll.GetNode("group", "id", strGroupName);
                    if ( ndGroup != null )
                        break;
                    coll = coll.getParentCollection();
                } while (  coll != null );
                if ( ndGroup == null )
                    return strGroup;
                //Find title
                String strTitle = "";
                String strPlatform;
                XmlNode ndPlat = null;
                // The title comes from the platform child, then the group's title, then its name.
                // Example: group id 2 named Main with no title gives Main.
                strPlatform = getOwnerApp().getPlatform();
                if ( ! StringUtils.IsEmptyString(strPlatform) )
                    ndPlat = ndGroup.SelectSingleNode("platform", "name", strPlatform);
                if ( ndPlat != null )
                    strTitle = XmlUtils.GetNodeAttr(ndPlat, "title");
                if ( StringUtils.IsEmptyString(strTitle) )
                    strTitle = XmlUtils.GetNodeAttr(ndGroup, "title");
                if ( StringUtils.IsEmptyString(strTitle) )
                    strTitle = XmlUtils.GetNodeAttr(ndGroup, "name");
                strGroup = strTitle;
            }
        }
        return strGroup;
    }

    @Override
    public String PropertyTitle(String PropName) throws Exception
    {
        String strTitle = "";
        XmlNode nd = null, ndPlat = null;
        strTitle = FieldPropertyValue(PropName, "title");
        if ( ! StringUtils.IsEmptyString(strTitle) ) {
            return strTitle;
        }
        strTitle = FieldPropertyValue(PropName, "caption");
        if ( ! StringUtils.IsEmptyString(strTitle) ) {
            return strTitle;
        }
        XoneDataCollection coll = this;
        do
        {
            nd = coll.GetNode("prop", "name", PropName);
            if ( nd != null) {
                break;
            }
            nd = coll.GetNode("button", "name", PropName);
            if ( nd != null ) {
                break;
            }
            coll = coll.getParentCollection();
        } while ( coll != null );
        
        if ( nd != null )
        {
            String strPlatName;
            strPlatName = getOwnerApp().getPlatform();
            if ( ! StringUtils.IsEmptyString(strPlatName) )
                ndPlat = nd.SelectSingleNode("platform", "name", strPlatName);
            strTitle = "";
            if ( ndPlat != null ) {
                strTitle = XmlUtils.GetNodeAttr(ndPlat, "title");
                if ( StringUtils.IsEmptyString(strTitle) ) {
                    strTitle = ndPlat.getAttrValue("caption");
                }
            }
            if ( StringUtils.IsEmptyString(strTitle) )
                strTitle = XmlUtils.GetNodeAttr(nd, "title");
            if ( StringUtils.IsEmptyString(strTitle) ) {
                strTitle = nd.getAttrValue("caption");
                if ( StringUtils.IsEmptyString(strTitle) ) {
                    strTitle = nd.getText();
                }
                if ( StringUtils.IsEmptyString(strTitle) ) {
                    boolean bButton = false;
                    if ( nd.getName().equals("button") ) {
                        bButton = true;
                    } else {
                        String strTypes = nd.getAttrValue("type");
                        if (
                                ( ! StringUtils.IsEmptyString(strTypes) ) &&
                                (strTypes.equals("B"))
                        ) {
                            bButton = true;
                        }
                    }
                    if ( ! bButton ) {
                        strTitle = PropName;
                    }
                }
            }
        }
        else strTitle = PropName;
        return strTitle;
    }


    @Override
    public XmlNode GetNode(String NodeName, String AttrName, String AttrValue)
    {
        XmlNode node = null;
        if ( m_xmlNode == null ) {
            node = null;
        } else {
            node = m_xmlNode.SelectSingleNode(NodeName, AttrName, AttrValue);
            if ( (node == null) && (! StringUtils.IsEmptyString(m_strParentCollection)) ) {
                try {
                    XoneDataCollection coll = getParentCollection();
                    if ( coll != null ) {
                        node = coll.GetNode(NodeName, AttrName, AttrValue);
                    }
                } catch(Exception ee){
                    ee.printStackTrace();
                }
            }
        }
        return node;
    }


    /**
     * Cleans a sort clause in two passes. First, from any %, $ or # the text up to and including
     * the next comma is dropped, or the rest when no comma follows. Then, in raw mode for
     * non-union queries, each field is qualified while ASC and DESC are kept. Example: NAME,
     * ##S##, ID keeps NAME and ID; NAME DESC becomes c.NAME DESC with FROM alias c.
     */
    private String PrepareSort(String SortFields) throws Exception
    {
    if ( StringUtils.IsEmptyString(SortFields)) {
        return SortFields;
    } else {
        SortFields = SortFields.trim();
        if ( StringUtils.IsEmptyString(SortFields) ) {
            return SortFields;
        }

        String strCurrent;
        String strParts;
        String strField;
        String strPostField;
        char strBuffer;
        int nPos = 0, nLen = 0;
        int nCode = 0;

        // Drop the sort entries that start with a macro character
        nLen = SortFields.length();
        for(nPos = 0; nPos < nLen; nPos++)
        {
            strCurrent = SortFields.substring(nPos, nPos + 1); 
            if ( (strCurrent.equals("%")) || (strCurrent.equals("$")) || (strCurrent.equals("#")) )
            {
                nCode = SortFields.indexOf(",", nPos);
                if ( nCode == -1 )
                {
                    if ( nPos > 0 )
                    {
                        if (SortFields.substring(nPos-1, nPos).equals(","))
                            return SortFields.substring(0, nPos - 1);
                        else
                            return SortFields.substring(0, nPos);
                    }
                    else
                        return "";
                }
                else
                {
                    if ( nPos > 0 ) 
                        strParts = SortFields.substring(0, nPos);
                    else
                        strParts = "";
                    strField = SortFields.substring(nCode + 1);
                    SortFields = strParts + strField;
                    nLen = SortFields.length();
                    // Restarting at 0 rescans the shortened clause for further macros.
                    nPos = -1; // Restart the scan on the shortened string
                }
            }
        }

        SortFields = SortFields.trim();

        //Si esta vacio o no es raw, regresamos
        if ( (StringUtils.IsEmptyString(SortFields)) || (! m_bUseRaw) || (IsUnionQuery()) ) {
            return SortFields;
        }

        nLen = SortFields.length();
        strCurrent = "";
        strField = "";
        strPostField = "";
        boolean bField = false;
        boolean bFinishField = false;
        for(nPos = 0; nPos < nLen; nPos++)
        {
            strBuffer = SortFields.charAt(nPos);
            switch(strBuffer)
            {
                case ' ':
                case ',':
                    // The separator and the spaces after it become the text written after the
                    // field; doubled spaces and commas are collapsed before writing.
                    if (bField )
                    {
                        strPostField = SortFields.substring(nPos, nPos + 1);
                        for(; nPos + 1 < nLen && SortFields.substring(nPos + 1, nPos + 2).equals(" "); nPos++)
                        {
                            strPostField += SortFields.substring(nPos, nPos + 1);
                        }
                        bFinishField = true;
                        bField = false;
                    }
                    else
                    {
                        strCurrent = strCurrent + strBuffer;
                    }
                    break;
                default:
                    if ( bField ) 
                        strField = strField + strBuffer;
                    else
                    {
                        // Read this character again as the start of a field
                        bField = true;
                        nPos--;
                    }
                    break;
            }

            if ( bFinishField ) 
            {            
                //Ahora si prepara y valida
                String strSmall = strField.toLowerCase();
                if ( (strSmall.equals("asc")) || (strSmall.equals("desc")) ) {
                    //Do not qualify
                } else {
                    strField = QualifyField(strField);
                }
                if ( strPostField.indexOf("  ") != -1 ){
                    strPostField = StringUtils.Replace(strPostField, "  ", " ");
                }
                if ( strPostField.indexOf(",,") != -1) {
                    strPostField = StringUtils.Replace(strPostField, ",,", ",");
                }
                strCurrent = strCurrent + strField + strPostField;
                strField = strPostField = "";
                bFinishField = false;         
            }
        }

        // The last field has no separator after it and is finished here.
        if ( (bFinishField) || ( ! StringUtils.IsEmptyString(strField)) ) 
        {            
            //Ahora si prepara y valida
            String strSmall = strField.toLowerCase();
            if ( (strSmall.equals("asc")) || (strSmall.equals("desc")) ) {
                //Do not qualify
            } else {
                strField = QualifyField(strField);
            }
            strCurrent = strCurrent + strField + strPostField;
        }
        SortFields = strCurrent;
        return SortFields;
    }
}
    /**
     * Embeds the collection filters, or the given condition, into the parsed access string.
     */
    public String EmbedFilters(String Sentence) throws Exception {
        return EmbedFilters(null, Sentence);
    }
    /**
     * Returns the statement of the parser, or the parsed access string, with Sentence added; an
     * empty Sentence means the collection's own filters. The parser is copied first, so the cached
     * parse keeps its clauses. Union parts each get the condition in WHERE; a statement with GROUP
     * BY gets it in HAVING, others in WHERE. Example: WHERE A=1 and condition B=2 give WHERE (A=1)
     * AND B=2.
     */
    public String EmbedFilters(SqlParser parsedSentence, String Sentence) throws Exception
    {
        String fCurColl = "CXoneDataCollection::EmbedFilters";
        String strNewFilter = "";
        SqlParser sqlParser = parsedSentence;
        boolean bFilterHaving = false;
        if ( StringUtils.IsEmptyString(Sentence) ) {
            Sentence = ApplyFilters(false);
        }
        if ( sqlParser == null )
        {
            // A failed parse throws -1278; a failed copy further down throws -1279.
            if ( (m_parsedAccessString == null) && (! ParseAccessString()) ) {
                strNewFilter = m_messages.GetMessage("SYS_MSG_COLL_SQLPARSEERROR_01", "{0} failed. Cannot parse SQL sentence for collection '{1}'");
                strNewFilter = strNewFilter.replace("{0}", fCurColl);
                strNewFilter = strNewFilter.replace("{1}", m_strName);
                throw new XoneGenericException(-1278, strNewFilter);
            }
            sqlParser = m_parsedAccessString;
        }

        if ( StringUtils.IsEmptyString(Sentence) )    //no adicional filters to apply.
        {
            strNewFilter = sqlParser.RegenerateSql();
            } // Fin NO VAN FILTROS ADICIONALES
            else
            {
            SqlParser currentSqlParser = new SqlParser(sqlParser);
            if ( ! currentSqlParser.CopyData(sqlParser) )
            {
                strNewFilter = m_messages.GetMessage("SYS_MSG_COLL_EMBEDFILTERFAIL", "{0} failed. Error embedding filters in collection '{1}'");
                strNewFilter = strNewFilter.replace("{0}", fCurColl);
                strNewFilter = strNewFilter.replace("{1}", m_strName);
                throw new XoneGenericException(-1279, strNewFilter);
            }
            SqlParser currSql = null;
            if ( currentSqlParser.getIsUnionQuery() ) {
                for(int nLoop = 0; nLoop < currentSqlParser.getUnionQueries().size(); nLoop++)
                {
                    currSql = currentSqlParser.getUnionQueries().elementAt(nLoop);
                    if ( ! StringUtils.IsEmptyString(currSql.GetWhereSentence()) ) {
                        strNewFilter = "(" + currSql.GetWhereSentence() + ") AND " + Sentence;
                    } else {
                        strNewFilter = Sentence;
                    }
                    currSql.SetWhereSentence(strNewFilter);
                }
            } else {
                if ( ! TextUtils.isEmpty(currentSqlParser.getGroupBySentence()) ) {
                    bFilterHaving = true;
                } 
                if(bFilterHaving) {
                    strNewFilter = currentSqlParser.getHavingSentence();
                } else {
                    strNewFilter = currentSqlParser.GetWhereSentence();
                }
                if ( ! StringUtils.IsEmptyString(strNewFilter) ) {
                    strNewFilter = "(" + strNewFilter + ") AND " + Sentence;
                } else {
                    strNewFilter = Sentence;
                }
                if ( bFilterHaving ) {
                    currentSqlParser.setHavingSentence(strNewFilter);
                    currentSqlParser.SetWhereSentence("");
                } else {
                    currentSqlParser.SetWhereSentence(strNewFilter);
                    currentSqlParser.setHavingSentence("");
                }
            }
            strNewFilter = currentSqlParser.RegenerateSql();
        } //FIN van FILTROS ADICIONALES

        return strNewFilter;
    }
    /**
     * Joins link filter and filter as (link) AND (filter), optionally wrapped in WHERE, then
     * develops company, user and owner macros, the ##NOW## family and every macro, and prepares
     * the text with the owner object or this collection. Example: link IDCLI=##ID##, filter
     * ACTIVE=1 and an owner with key 5 give WHERE ((IDCLI=5) AND (ACTIVE=1)). No filters give "".
     */
    private String ApplyFilters(boolean IncludeWhere) throws Exception {
        return ApplyFilters(IncludeWhere, null);
    }

    private String ApplyFilters(boolean IncludeWhere, SqlParser subquery) throws Exception
    {
        String strFilterApplied = "";
        if ( ! StringUtils.IsEmptyString(m_strLinkFilter) ) {
            strFilterApplied = "(" + PrepareFilter(m_strLinkFilter) + ")";
        }
        if ( ! StringUtils.IsEmptyString(m_strFilter) )
        {
            if ( ! StringUtils.IsEmptyString(strFilterApplied)) {
                strFilterApplied += " AND ";
            }
            // Only the script filter is qualified against the given subquery; the link filter uses
            // the default parse.
            strFilterApplied = strFilterApplied + "(" + PrepareFilter(m_strFilter, subquery) + ")";
        }

        if ( (! StringUtils.IsEmptyString(strFilterApplied)) && (IncludeWhere) ){
            strFilterApplied = " WHERE (" + strFilterApplied + ") ";
        }

        if ( ! StringUtils.IsEmptyString(strFilterApplied) ) {
            strFilterApplied = DevelopCollFilters(strFilterApplied);
            strFilterApplied = DevelopFilterMacros(strFilterApplied);
            strFilterApplied = EvaluateAllMacros(strFilterApplied, true);
            if ( m_pOwnerObject != null ) {
                strFilterApplied = m_pOwnerObject.PrepareSqlString(strFilterApplied);
            } else {
                strFilterApplied = PrepareSqlString(strFilterApplied, false, false);
            }
            // Macros still left are tried with the owner's collection.
            if ( strFilterApplied.indexOf("##") != -1 ) {
                if ( m_pOwnerObject != null ) {
                    strFilterApplied = m_pOwnerObject.getOwnerCollection().EvaluateAllMacros(strFilterApplied, true);
                }
            }
        }

        return strFilterApplied;
    }

    /**
     * ##NOW_TIME## becomes the current date and time; ##NOW_NOTIME## and ##NOW## become the
     * current date at midnight. NOW_TIME is replaced first, before the time is zeroed.
     */
    private String DevelopFilterMacros(String SrcFilter)
    {
        if ( ! StringUtils.IsEmptyString(SrcFilter) )
        {
            String strTmpFilter = SrcFilter;
            if ( (strTmpFilter.indexOf("##") != -1) )
            {
                if ( (strTmpFilter.indexOf("##NOW") != -1) )
                {
                    Calendar dt = Calendar.getInstance();
                    if (strTmpFilter.indexOf("##NOW_TIME##") != -1) {
                        String strMacroValue = DevelopObjectValue(dt);
                        strTmpFilter = StringUtils.Replace(strTmpFilter, "##NOW_TIME##", strMacroValue);
                    }
                    if (strTmpFilter.indexOf("##NOW") != -1) {
                        //Convertir a valor sin minutos
                        ObjUtils.ZeroCalendarTime(dt);

                        String strMacroValue = DevelopObjectValue(dt);
                        if (strTmpFilter.indexOf("##NOW_NOTIME##") != -1) {
                            strTmpFilter = StringUtils.Replace(strTmpFilter, "##NOW_NOTIME##", strMacroValue);
                        }
                        if (strTmpFilter.indexOf("##NOW##") != -1) {
                            strTmpFilter = StringUtils.Replace(strTmpFilter, "##NOW##", strMacroValue);
                        }
                    }
                }
            }
            SrcFilter = strTmpFilter;
        }
        return SrcFilter;
    }

    /**
     * Develops session macros written after an equals sign, since each replacement includes the =;
     * without a current company they are left alone. Example: IDUSER=##USERID## with no current
     * user gives IDUSER IS NULL; IDENT=##ENTIDCOLL## with a company list 1,2 gives IDENT IN (1,2).
     * ##MID##, ##ID## and ##BIT## follow.
     */
    private String DevelopCollFilters(String SrcFilter) throws Exception
    {
        if ( (SrcFilter.indexOf("##") != -1) ) {
            String strTmpFilter = SrcFilter;
            String strTmp2ValueName;
            String strTmp2Value;
            if ( (strTmpFilter.indexOf("##ENTID##") != -1) || (strTmpFilter.indexOf("##ENTIDCOLL##") != -1) || (strTmpFilter.indexOf("##USERID##") != -1) || (strTmpFilter.indexOf("##USERIDCOLL##") != -1) || (strTmpFilter.indexOf("##ENTIDLEVEL##") != -1) || (strTmpFilter.indexOf("##ENTIDOWNER##") != -1) ) {
                XoneDataObject entTmpCompany = m_owner.getCurrentCompany();
                if ( entTmpCompany != null )
                {
                    strTmp2Value = "=" + entTmpCompany.GetObjectIdString(true);
                    // ENTIDCOLL uses the application's company list, as an IN list when it holds a
                    // comma or space, or the company key when the list is empty.
                    if ( ! StringUtils.IsEmptyString(m_owner.getIdColl()) ) {
                        strTmp2ValueName = m_owner.getIdColl();
                        if ( (strTmp2ValueName.indexOf(',') != -1) || strTmp2ValueName.indexOf(' ') != -1 ) {
                            strTmp2ValueName = " IN (" + strTmp2ValueName + ") ";
                        } else {
                            strTmp2ValueName = "=" + strTmp2ValueName;
                        }
                    } else {
                        strTmp2ValueName = strTmp2Value;
                    }
                    
                    String strUserIdColl;
                    if (! StringUtils.IsEmptyString(m_owner.getUserIdColl()) ) {
                        strUserIdColl = " IN (" + m_owner.getUserIdColl() + ")";
                    } else {
                        strUserIdColl = " IS NULL";
                    }
                    strTmpFilter = StringUtils.Replace(strTmpFilter, "=##ENTID##", strTmp2Value);
                    strTmpFilter = StringUtils.Replace(strTmpFilter, "=##ENTIDCOLL##", strTmp2ValueName);
                    strTmpFilter = StringUtils.Replace(strTmpFilter, "=##USERIDCOLL##", strUserIdColl);

                    if ( strTmpFilter.indexOf("##ENTIDLEVEL##") != -1 ) {
                        if ( ! StringUtils.IsEmptyString(m_owner.getEntIdLevel()) ) {
                            strTmp2ValueName = m_owner.getEntIdLevel();
                            if ( (strTmp2ValueName.indexOf(',') != -1) || strTmp2ValueName.indexOf(' ') != -1 ) {
                                strTmp2ValueName = " IN (" + strTmp2ValueName + ") ";
                            } else {
                                strTmp2ValueName = "=" + strTmp2ValueName;
                            }
                        } else {
                            strTmp2ValueName = strTmp2Value;
                        }
                        strTmpFilter = StringUtils.Replace(strTmpFilter, "=##ENTIDLEVEL##", strTmp2ValueName);
                    }
                    if ( strTmpFilter.indexOf("##ENTIDOWNER##") != -1 ) {
                        String strEntIdOwner = m_owner.getEntIdOwner();
                        if ( ! StringUtils.IsEmptyString(strEntIdOwner) ) {
                            strTmp2ValueName = "=" + strEntIdOwner;
                        } else {
                            strTmp2ValueName = strTmp2Value;
                        }
                        strTmpFilter = StringUtils.Replace(strTmpFilter, "=##ENTIDOWNER##", strTmp2ValueName);
                    }

                    // Double quotes become single quotes, only when company macros were present.
                    strTmpFilter = StringUtils.Replace(strTmpFilter, "\"", "\'");

                    //USERID
                    long nLv = NumberUtils.SafeToLong(entTmpCompany.GetRawPropertyValue("MAP_IDCURRENTUSER"));
                    if ( nLv == 0 ) {
                        strTmp2Value = " IS NULL";
                    } else {
                        strTmp2Value = "=" + nLv;
                    }
                    strTmpFilter = StringUtils.Replace(strTmpFilter, "=##USERID##", strTmp2Value);
                }
            }
            //MID Replication
            if ( strTmpFilter.indexOf("##MID##") != -1 ) 
            {
                // ##MID## is replaced only while the connection replicates.
                if ( m_connection.getIsReplicating() ) {
                    strTmp2Value = "'" + m_connection.getMID() + "'";
                    strTmpFilter = StringUtils.Replace(strTmpFilter, "##MID##", strTmp2Value);
                }
            }

            if ( strTmpFilter.indexOf("##ID##") != -1 )  {
                // ##ID## takes the owner object's key; a NULL key gives IS NULL.
                if ( m_pOwnerObject != null ) {
                    String strValue = m_pOwnerObject.GetObjectIdString(true);
                    if ( strValue.equals("NULL") ) {
                        strValue = " IS NULL";
                    } else {
                        strValue = "=" + strValue;
                    }
                    strTmpFilter = StringUtils.Replace(strTmpFilter, "=##ID##", strValue);
                }
            }
            strTmpFilter = m_connection.ReplaceCustomOper(this, strTmpFilter, "##BIT##");
            SrcFilter = strTmpFilter;
        }
        return SrcFilter;
    }

    public boolean getIsBrowsing() {
        return ( m_rs != null );
    }

    /**
     * Null when the collection has no node; the flag is passed on to SelectNodes.
     */
    public XmlNodeList GetNodeList(String NodeName, String AttrName, String AttrValue, boolean XoneObjects)
    {
        XmlNodeList nl = null;
        if (m_xmlNode == null)
        {
            nl = null;
        } else {
            nl = m_xmlNode.SelectNodes(NodeName, AttrName, AttrValue, XoneObjects);
        }
        return nl;
    }

    @Override
    public XmlNodeList GetNodeList(String NodeName)
    {
        return m_xmlNode.SelectNodes(NodeName);
    }
    @Override
    public XmlNodeList GetNodeList(String NodeName, String AttrName, String AttrValue)
    {
        return m_xmlNode.SelectNodes(NodeName, AttrName, AttrValue);
    }

    /**
     * Collection attribute lookup with two application caches per collection name: undefined names
     * return "" at once, defined ones their cached value. Order: platform child, coll node,
     * stylesheets coll.class, .class or coll, then the parent. ##DBMS## asks the connection for
     * its tag. A value found in the parent is not cached here; a value found nowhere marks the
     * name undefined.
     */
    @Override
    public String CollPropertyValue(String PropName)
    {
        String strVal = "";
        String strPlatform;
        String strClass;
        XoneCssRule classRule = null;
        XmlNode nd = null;
        Set<String> CollUndefinedCache = m_owner.GetCollPropUndefinedValues(m_strName);
        if ( (CollUndefinedCache != null) && (CollUndefinedCache.contains(PropName)) ) {
            return "";
        }
        Hashtable<String, String> CollValueCache = m_owner.GetCollPropValueCache(m_strName);
        if ( (CollValueCache != null) && (CollValueCache.containsKey(PropName)) ) {
            return CollValueCache.get(PropName);
        }

        if ( PropName.equals("##DBMS##") ) {
            strVal = getConnection().getDbmsTag();
        } else {
            strPlatform = m_owner.getPlatform();
            if ( ! StringUtils.IsEmptyString(strPlatform) ) {
                nd = m_xmlNode.SelectSingleNode("platform", "name", strPlatform);
                if ( nd != null ) {
                    strVal = nd.getAttrValue(PropName);
                }
            }
            if ( StringUtils.IsEmptyString(strVal) ) {
                strVal = XmlUtils.GetNodeAttr(m_xmlNode, PropName);
            }
            if ( StringUtils.IsEmptyString(strVal) ) {
                if ( m_owner.hasStylesheets() ) {
                    strClass = m_xmlNode.getAttrValue("class");
                    if ( ! StringUtils.IsEmptyString(strClass) ) {
                        classRule = m_owner.FindStylesheetByClassName("coll." + strClass, PropName);
                        if ( classRule == null ) {
                            classRule = m_owner.FindStylesheetByClassName("." + strClass, PropName);
                        }
                    } else {
                        classRule = m_owner.FindStylesheetByClassName("coll", PropName);
                    }
                    
                    if ( classRule != null ) {
                        strClass = classRule.getRuleValue(PropName);
                        if ( ! StringUtils.IsEmptyString(strClass) ) {
                            if ( CollValueCache != null ) {
                                CollValueCache.put(PropName, strClass);
                            }
                            return strClass;
                        }
                    }
                }

                try {
                    if ( (! StringUtils.IsEmptyString(m_strParentCollection)) && (getParentCollection() != null) ){
                        return getParentCollection().CollPropertyValue(PropName);
                    }
                } catch(Exception ee) {
                    ee.printStackTrace();
                }
                if ( CollUndefinedCache != null ) {
                    CollUndefinedCache.add(PropName);
                }
                strVal = "";
            } else {
                if ( CollValueCache != null ) {
                    CollValueCache.put(PropName, strVal);
                }
            }
        }
        return strVal;        
    }

    /**
     * Runs the key search for a field and value and returns the result set moved to its first row;
     * the caller reads it and must close it. Null when the query fails.
     */
    public ResultSet GetResultSet(String FieldName, Object FieldValue) throws Exception {

        String strKeySearch;
        strKeySearch = GenerateKeySearch(FieldName, FieldValue);

        String strCmd = GenerateSearchSql(strKeySearch);
        
        if (strCmd.indexOf("##") != -1)
            strCmd = PrepareSqlString(strCmd, false, IsSqlPrefiltered());

        ResultSet rs = getConnection().CreateRecordset(strCmd);

        if (rs != null)
            rs.next();

        return rs;
    }

    /**
     * Raw mode returns "" when the access string cannot be parsed or the parser reports type 0;
     * otherwise the search is embedded. Other modes append it as WHERE to the single table or rrss
     * subquery.
     */
    private String GenerateSearchSql(String KeySearch) throws Exception {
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

    /**
     * The key field compares with the formatted key and gets no collection filters. Other fields
     * compare with a SQL literal; a linked numeric field searched with 0 also matches NULL, as
     * ((search) OR (field IS NULL)). Collection filters are appended with AND unless a lookup
     * macro is configured, which then carries the search.
     */
    private String GenerateKeySearch(String FieldName, Object FieldValue) throws Exception {
        String strKeySearch;
        String strField = QualifyField(FieldName);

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
                    if(objSearch.equals(m_zero))
                        strKeySearch = "((" + strKeySearch + ") OR (" + strField + " IS NULL))";
                }
                catch(Exception ex) {}
            }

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

	/**
	 * Gives Collection.<name>.@<hex hash>.
	 */
	@Override
	public String toString() {
		return "Collection." + getName() + ".@" + Integer.toHexString(hashCode());
	}

	/**
	 * Appends a JavaScript getter that reads the property by name: get NAME(){ return
	 * getValue("NAME");}.
	 */
	private void addGetter(StringBuilder bld, String propName) {
		bld.append("get ");
		bld.append(propName);
		bld.append("(){ return getValue(\"");
		bld.append(propName);
		bld.append("\");}\n");
	}

	/**
	 * Appends the matching setter: set NAME(value){ setValue("NAME",value);}.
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

	/**
	 * Builds a JSON array of property names, parent ones first, skipping type B buttons, for
	 * example ["ID","NAME"]. The result is cached and returned until reload is true.
	 */
	public String getJSONProperties(boolean reload) {
		try {
			if (!TextUtils.isEmpty(mCacheJSONProperties) && !reload) return mCacheJSONProperties;

			StringBuilder bld = new StringBuilder("[");

			int nProperties = getPropertyCount();
			for(int i = 0; i < nProperties ; i ++) {
				String propName = PropertyName (i);
				String sType = FieldPropertyValue(propName, "type");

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
			e.printStackTrace();
			// The cached value is left untouched on failure
			return null;
		}
	}

    @Override
    public HashSet<String> getEvalutedAttributes()  {
        return m_owner.getEvaluatedAttributes(m_strName);
    }

    /**
     * Delegates to the two-argument lookup.
     */
    @Override
    public String FieldPropertyValue(String FieldName, String AttrName, boolean bEvaluate) throws Exception
    {
        return FieldPropertyValue(FieldName, AttrName);
    }

    @Override
    public String NodePropertyValue(String NodeName, String ItemName, String AttrName, boolean bEvaluate)
            throws Exception {
        return NodePropertyValue(NodeName, ItemName, AttrName);
    }


	/**
	 * Event list of the named node found through the parent chain, or null when none exists.
	 */
	@Override
    public Collection<String> getAttrsEvents(String nodeName, String name)
    {	
		XmlNode node =  GetNode(nodeName, "name", name);
	    return node == null ? null : node.getEvents();
	}

    /**
     * Only when the application loads layouts: waits for the layout, then reports whether the
     * formula table has entries. False otherwise or on error.
     */
    public boolean HasFormulas()
    {
        try {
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

    /**
     * Membership by equals in the ordered list.
     */
    public boolean ContainsObject(XoneDataObject Object)
    {
        return m_lstOrderedList.contains(Object);
    }

    public boolean IsFormulaProperty(String FieldName)
    {
        return (m_lstFormulaProps.size() != 0 && m_lstFormulaProps.contains(FieldName));
    }

    public boolean IsBitProperty(String FieldName)
    {
        return (m_lstBitProps.size() != 0 && m_lstBitProps.contains(FieldName));
    }

    /**
     * Parses a formula once per trimmed text and records the fields it depends on as triggers.
     * [NAME] tokens and ##FLD_NAME## give NAME; quoted literals, operators and numbers are
     * skipped; any other bare token is a field and is rewritten as [token] in the token list. A
     * bit prop also triggers its linkedto host. Example: A + [B] * 2 triggers A and B. Returns
     * false when parsing fails; a known formula returns true.
     */
    @Override
    public boolean AddFormula(String Formula)
    {
        boolean bRet = true;
        synchronized (m_formulas) {
            Formula = Formula.trim();
            if (!m_formulas.containsKey(Formula))
            {
                String strTmp = null;
                String strField = null;
                FormulaParser parser = new FormulaParser(m_messages);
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

                            if (strTmp.startsWith("[") && strTmp.endsWith("]"))
                                strField = strTmp.substring(1, strTmp.length() - 1);
                            else if (strTmp.startsWith("'") && strTmp.endsWith("'"))
                                continue;
                            else if (strTmp.startsWith("##"))
                            {
                                // The length test keeps ##FLD_## itself from giving an empty name;
                                // ##FLD_PRICE## gives PRICE.
                                if (strTmp.startsWith("##FLD_"))
                                    if (strTmp.length() > "##FLD_##".length())
                                        strField = strTmp.substring("##FLD_".length(), strTmp.length() - 2);
                            }
                            else
                            {
                                if (!StringUtils.IsNumericLiteral(strTmp))
                                {
                                    strField = strTmp;
                                    tokens.set(i, "[" + strTmp + "]");
                                }
                            }

                            if (!StringUtils.IsEmptyString(strField))
                            {
                                parser.AddTrigger(strField);
                                //now lets see if this is a bit property and then get the host name and set it
                                //to its host (linkedto)
                                if (IsBitProperty(strField))
                                    try
                                    {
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

    /**
     * Reads fields in the order writeToParcel wrote them after UNIQUE_ID. Owner, messages,
     * connection, name, filters and access string are not in the parcel and stay unset; the LRU
     * list becomes a copy of the item list and the key index stays empty until setOwnerApp
     * rebuilds it.
     */
    private void readFromParcel(Parcel source)
    {
        m_bFollowRules = source.createBooleanArray()[0];
        m_nBrowseLength = source.readLong();
        m_nGroupCount = source.readInt();
        m_nPropertyCount = source.readInt();
        m_nPropIdxOffset = source.readInt();
        m_xmlNode = source.readParcelable(XmlNode.class.getClassLoader());
        m_strPk = source.readString();
        m_nPkType = source.readInt();
        m_lstOrderedList = new Vector<XoneDataObject>(source.createTypedArrayList(XoneDataObject.CREATOR));
        m_lstObjectLru = new Vector<XoneDataObject>(m_lstOrderedList);
        m_lstObjectList = new Hashtable<String, XoneDataObject>();
        m_lstMacros = source.readParcelable(XoneObjectList.class.getClassLoader());
        m_lstVariables = source.readParcelable(XoneObjectList.class.getClassLoader());
        m_lstKeyFields = new Vector<String>(source.createStringArrayList());
        m_lstFieldMappings = new Hashtable<String, String>();
        m_lstProperties = source.readParcelable(XmlNodeList.class.getClassLoader());
        m_lstFormulaProps = new ArrayList<String>();
        m_lstBitProps = new ArrayList<String>();
        m_formulas = new Hashtable<String, IFormulaParser>();
    }

    /**
     * The order here must match readFromParcel; items are written as typed parcelables.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(UNIQUE_ID);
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

    /**
     * Lower-case entry points for the JavaScript runtime; each forwards to the method of the same
     * meaning, so results and errors match the Invoke path.
     */
    @ScriptAllowed
    public boolean addItem(XoneDataObject Item) throws Exception {
        return AddItem(Item);
    }

    /**
     * The index comes first here, matching the script signature.
     */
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


    /**
     * Both names take one string parameter through the same checks as Invoke.
     */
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
    /**
     * Accepts the same argument forms as Item through Invoke.
     */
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
    /**
     * Takes a raw node; the varargs reload further down also accepts a script wrapper.
     */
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
     * A new wrapper is made on each call.
     */
    @ScriptAllowed
    public XoneXmlObjectWrapper getXmlNode() throws Exception { return new XoneXmlObjectWrapper(m_owner, m_xmlNode); }

    /**
     * Varargs form routed through WrapReload.
     */
    @ScriptAllowed
    public boolean reload(Object ... FunctionParams) throws Exception  { return WrapReload(FunctionParams); }
}
