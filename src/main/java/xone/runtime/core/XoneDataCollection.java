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

@ScriptAllowed
public class XoneDataCollection implements
        IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable
{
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
    private final int UNIQUE_ID;
    private String m_strName;
    private String m_strClassName;
    private String m_strObjectName;
    private String m_strAccessString;
    protected String m_strColorViewField;
    protected String m_strDateFromField;
    protected String m_strDateToField;
    private int m_nPkType;
    private String m_strPk;
    private boolean m_bIsSpecial;
    private boolean m_bCheckOwner;
    private boolean m_bObjLoadAll;
    /**
     * A value above zero caps how many objects AddItem keeps in memory and turns on the LRU list.
     */
    private int m_nThreshold;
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

    private String m_strProgId;
    private XoneDataCollection m_parent;

    protected XoneViewLayoutV2 m_layout;

    private String m_strLinkFilter;

    private ResultSet m_rs;

    private boolean m_bIsClearing;

    protected Object m_locker = new Object();

    protected boolean m_bPropsCollected = false;
    /**
     * The types and titles tables are set directly by the copy constructor, which also marks them
     * as collected.
     */
    protected Hashtable<String, String> m_lstPropTypes;
    protected Hashtable<String, String> m_lstPropTitles;
    private String mCacheJSONProperties = null;
    private XoneApplication m_owner;
    private XoneDataObject m_pCurrentItem;
    private XoneDataObject m_pTopRowItem;
    private XoneDataObject m_pOwnerObject;
    private boolean m_bHasTopRow;
    private long m_nMaxRows;
    private long m_nCurrentRow;
    private XmlNode m_xmlNode;
    private String m_strFilter;
    private String m_strSort; // String con la sintaxis igual que la opcion "Order by" de un query SQL
    private String m_strUpdateObject;
    /**
     * Objects keyed by their id string. Objects without an id appear only in m_lstOrderedList.
     */
    private Hashtable<String, XoneDataObject> m_lstObjectList;
    private Vector<XoneDataObject> m_lstOrderedList;
    /**
     * Eviction order for the threshold. Index 0 holds the least recently added or re-added object.
     */
    private Vector<XoneDataObject> m_lstObjectLru;
    private String m_strConnectionName;
    private XoneConnectionData m_connection;
    private SqlParser m_parsedAccessString;
    private XoneObjectList m_lstMacros;
    private String m_strLookupMacroName;
    private XoneObjectList m_lstVariables;

    private Vector<String> m_lstKeyFields;
    private int m_nPropertyCount;
    private int m_nGroupCount;
    private long m_nBrowseLength;
    private int m_nPropIdxOffset;
    private long m_nCurrentIndex; //Indice de la coleccion por el que se esta browseando
    private long m_nBrowseOrder;  //Descriptor de la coleccion que indica si el browseo es hacia atras (-1) o hacia adelante (1). Puede ser 0 si el browseo acaba de empezar
    private Hashtable<String, String> m_lstFieldMappings;
    /**
     * Este flag se usa para indicar si el operador '<>' se traduce a '!='.
     * Por añadidura, si se usa '!=' en la sintaxis del query, al intentar traducir el SQL esto
     * se convierte automaticametne a '!='.<BR>
     * Es un nivel de compatibilidad con Db para soportar ambos operadores.
     */
    private boolean m_bFollowRules;
    private XmlNodeList m_lstProperties;

    private boolean m_bisIndexed;
    /**
     * Indica cuál es el identificador único para un objeto o si se usa la cadena de busqueda (andar con cuidado).
     * Esta variable pasa a true automaticamente cuando el identificador es un campo de tipo cadena.
     * <B>PRECAUCION</B>: Ahora que esta logica esta interna, hay que tener cuidado con qué se mete en OBJID_.
     */
    private boolean m_bStringPk;

    private XoneMessageHolder m_messages;

    private boolean m_bHasXlatProps;
    private boolean m_bXlatExist; // solo aparece a true si hay alguna propiedad que se tiene que traducir
    private boolean m_bDebug;
    private boolean m_bFull;
    private List<String> m_lstFormulaProps;
    private List<String> m_lstBitProps;
    protected Hashtable<String, IFormulaParser> m_formulas;
    private boolean m_bSingleObject;
    private boolean m_bDeferredLoad; //Indica si la propiedad Raw se moverá a BEFOREOPEN. Esto quiere decir que la inicialización de raw ya no se podrá controlar durante BEFOREOPEN y AFTEROPEN
    private boolean m_bLocked;
    private boolean m_bVolatile;
    private boolean m_bUseObjectsInRestore;
    private boolean m_bMultipleKey;
    private boolean m_bParseSQL;
    private Integer m_zero = 0;
    protected ManualResetEvent m_propsCollected;

    /**
     * UNIQUE_ID is read before everything else, so the order must match what was written to the
     * parcel.
     */
    public XoneDataCollection(Parcel source)
    {
        UNIQUE_ID = source.readInt();
        readFromParcel(source);
    }

    public XoneDataCollection(XoneApplication OwnerApplication, XmlNode CollNode)
    {
        UNIQUE_ID = XoneApplication.getObjectId();
        m_owner = OwnerApplication;
        m_xmlNode = CollNode;
        // By default the primary key is the field "ID".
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
        // By default '<>' is translated, as described on m_bFollowRules.
        m_bFollowRules = true;

        m_lstProperties = new XmlNodeList();
        m_messages = OwnerApplication.getMessageHolder();

        m_lstFormulaProps = new ArrayList<String>();
        m_lstBitProps = new ArrayList<String>();
        m_formulas = new Hashtable<String, IFormulaParser>();
    }

    /**
     * Builds a collection over the same XML node and sets the property metadata from Origin. The
     * properties are marked as collected, so they are not gathered again.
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

        // Only FormulaParser instances are carried over. Other IFormulaParser implementations are
        // left out of the new table.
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

        // The in-memory ordered list is searched first, and the first object whose field equals
        // the value wins.
        while (e.hasMoreElements())
        {
            object = e.nextElement();
            Object field = object.get(FieldName);
            if (ObjUtils.EqualObj(field, FieldValue))
                return object;
        }
        // A search by "MAP_$KEY" never goes to the database. A database hit is passed to
        // OnNormalSearh before it is returned.
        if ((FieldName.equals("MAP_$KEY") ? false : SearchDb) && !bDone)
        {
            String strKeySearch = GenerateKeySearch(FieldName, FieldValue);
            String strCmd = GenerateSearchSql(strKeySearch);
            obj = LookupObject(strCmd, strKeySearch, IsSqlPrefiltered());
            if (obj != null)
            {
                obj.OnNormalSearh();
                return obj;
            }
        }

        return obj;
    }

    public XoneDataObject GetObject(IRuntimeObject objFind) throws Exception
    {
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
        return AddItem((XoneDataObject) Item, -1);
    }

    public boolean AddItem(XoneDataObject Item, int Index) throws Exception
    {
        boolean bAdd = true;
        String strKey = Item.GetObjectIdString();
        // An id of "NULL" counts as no id. Such items, like items with an empty id, go only into
        // the ordered list and cannot be found by key.
        if ("NULL".equals(strKey))
        {
            strKey = null;
        }

        if (!StringUtils.IsEmptyString(strKey))
        {
            // If another object already holds this key, the new item replaces it. Only the very
            // same object is left as it was.
            if (m_lstObjectList.containsKey(strKey))
            {
                XoneDataObject old = m_lstObjectList.get(strKey);
                if (old != null && old.equals(Item))
                    bAdd = false;
            }
            if (bAdd)
                m_lstObjectList.put(strKey, Item);
        }

        // The LRU list is kept only when a positive threshold is set. Once the ordered list holds
        // m_nThreshold items, the oldest entry in the LRU list is dropped from all three lists
        // before the new item goes in. With a threshold of 3 and items A, B and C, adding D evicts
        // A.
        if (m_nThreshold > 0)
        { //Solo si existe un limite de objetos a cachear hay que mantener un LRU
            // Re-adding an item that is already cached moves it to the end of the LRU list, so it
            // becomes the last to be evicted.
            if (m_lstObjectLru.contains(Item))
            {
                m_lstObjectLru.removeElement(Item);
            }

            //Ha alcanzado el limite de objetos almacenados?
            if (m_lstOrderedList.size() >= m_nThreshold)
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

        // With an index past the end, the item is appended. With a negative index, it is appended
        // only if it is not already in the list.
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

        if (m_nThreshold > 0)
        {
            m_lstObjectLru.addElement(Item);
        }


        // For special collections the browse length follows the in-memory count.
        if (this.m_bIsSpecial)
            m_nBrowseLength = m_lstOrderedList.size();

        return true;
    }

    @Override
    public XoneDataObject CreateObject() throws XoneGenericException
    {
        return CreateObject(true);
    }

    public XoneDataObject CreateObject(boolean CreateNew) throws XoneGenericException
    {
        XoneDataObject item = null;
        String strClassName;
        // The class name is resolved from the prog id once and then kept. An explicitly set name
        // is checked again on every call.
        if (StringUtils.IsEmptyString(m_strClassName))
        {
            strClassName = m_owner.GetClassName(m_strProgId);
            m_strClassName = strClassName;
        }
        else
            strClassName = m_owner.CheckClassName(m_strClassName);

        // Object creation waits on the layout before the item is built.
        if (m_layout != null)
            m_layout.Wait();

        // Class names are compared ignoring case. An empty or unrecognized name gives a plain
        // XoneDataObject.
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

        // OnCreate runs only after the concrete subclass is constructed.
        item.OnCreate(CreateNew);

        return item;
    }

    private boolean IsUnionQuery() throws Exception
    {
        return IsUnionQuery(null);
    }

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
        // A parse failure throws above, so a null parser here means that an empty access string
        // was parsed.
        return parser == null ? false : parser.getIsUnionQuery();
    }

    private boolean IsSqlPrefiltered() throws Exception
    {
        boolean bRes = false;

        // This is false whenever SQL parsing is off. Otherwise it is true if the query, or any of
        // its union sub-queries, has a WHERE or HAVING clause.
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
                for (int i = 0; i < m_parsedAccessString.getUnionQueries().size(); i++)
                {
                    SqlParser sql = (SqlParser) m_parsedAccessString.getUnionQueries().elementAt(i);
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
     * m_strAccessString must not be null here. Macros are evaluated only when the string contains
     * "##".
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
     * Names are rewritten only in raw mode. The steps run in order: invalid characters, then
     * cache, then bit and formula props, then the "qualifier" attribute, then the parsed sentence.
     * The first step that gives an answer ends the call.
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

        // The cache comes from the application per collection name and may be shared, so every
        // read and write locks on the cache table itself.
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

        // An explicit "qualifier" attribute overrides anything derived from the SQL sentence.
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

        // A MAP_ field not defined in the collection is an error. Any other unknown field is
        // returned unqualified, except the row id field and OBJTIMESTAMP, which go on to be
        // qualified.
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
                QueryField f = (QueryField) Sentence.getQueryFields().elementAt(i);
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
            for (int i = 0; i < Sentence.getQueryFields().size(); i++)
            {
                QueryField f = (QueryField) Sentence.getQueryFields().elementAt(i);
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
            QueryField f = (QueryField) Sentence.getQueryFields().elementAt(i);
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
        // The last step uses the FROM alias. Without an alias, the bare name is cached so the
        // lookup is not repeated. With no FROM table, the name is returned and nothing is cached.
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
        // The characters checked are space, '/', braces, backslash, comma, semicolon, CR, LF, tab,
        // ':' and '#'. One match is enough.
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


    private boolean ParseAccessString() throws Exception
    {
        boolean bRes = true;
        m_parsedAccessString = new SqlParser(m_connection.getRowIdFieldName(), m_messages);
        String s = GetAccessString();
        if (!TextUtils.isEmpty(s))
        {
            // Parsing succeeds only when ParseSqlString returns 4. On failure the parser is
            // cleared so that the next call parses again. An empty access string counts as
            // success.
            bRes = m_parsedAccessString.ParseSqlString(s) == 4;
            if (!bRes)
                m_parsedAccessString = null;
        }
        return bRes;
    }

    private boolean IsLinkedField(String FieldName)
    {
        boolean bRes = false;
        try
        {
            // A field counts as linked only when both "mapcol" and "mapfld" are non-empty. Any
            // lookup error means not linked.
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
                if (sVal.contains("##"))
                {
                    //No es un string vacío?
                    if (sVal.equals("##XONE_EMPTY_STRING##"))
                        sVal = ""; //Sustituir
                    else
                    {
                        //Añadir a la lista
                        String key = FieldName + ":" + AttrName;
                        m_owner.addEvaluatedAttributesList(m_strName, key);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return sVal;
    }

}
