package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.sqlmanage.SqlParser;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Set;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.css.XoneCssRule;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, IFieldProperties, IXoneCollection, Parcelable 
{
    private XoneApplication m_owner;
    private XoneMessageHolder m_messages;
    private XmlNode m_xmlNode;
    private ResultSet m_rs;
    private String m_strParentCollection;
    private XoneConnectionData m_connection;
    private String m_strName;
    private String m_strPk;
    /**
     * When false, primary key values read from the result set are converted to Long.
     */
    private boolean m_bStringPk;
    private boolean m_bSingleObject;
    private boolean m_bUseRaw;
    private XoneDataObject m_pOwnerObject;
    private SqlParser m_parsedAccessString;
    private String m_strFilter;
    //Links
    private String m_strLinkFilter;

    public Object GetCurrentItemValue(String fieldName)
    {
        Object value = null;
        if ( m_rs == null ) {
            return null;
        }
        try {
            value = m_rs.getValue(fieldName, getTypeFromXml(PropType(fieldName)));
            // For a non-string primary key, the value is always returned as a Long, whatever type
            // the result set produced.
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
     * Maps an XML property type to a value-type code from its first letter. "N" and "NC" give 0,
     * other "N…" types such as "N2" give 2, "Z…" gives 0, and "T…" or anything else gives 1. An
     * empty type throws at charAt(0).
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
    
    public String GenerateRefreshSql(String IdName) throws Exception 
    {
        String strSql = "";
        // ##ID## is left in the SQL for later substitution. Single-object and non-raw collections
        // wrap the access string as the subquery alias rrss; raw collections embed a qualified id
        // test through EmbedFilters.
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
     * searched again starting from this collection. "General" is returned when the property or its
     * group attribute is missing.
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
                //Find title
                String strTitle = "";
                String strPlatform;
                XmlNode ndPlat = null;
                strPlatform = getOwnerApp().getPlatform();
                if ( ! StringUtils.IsEmptyString(strPlatform) )
                    ndPlat = ndGroup.SelectSingleNode("platform", "name", strPlatform);
                if ( ndPlat != null )
                    strTitle = XmlUtils.GetNodeAttr(ndPlat, "title");
                // Title fallback is the platform title, then the group title, then the group name.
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
        // The field's own title, then caption, wins before any XML node walk.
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
                    // Buttons, by node name or by type "B", may end up with an empty title. Other
                    // props fall back to their name.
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
            // Parent nodes are searched only when a parent collection name is set. A parent lookup
            // error is printed and gives null.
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
        // Any of % $ # starts a macro entry, which is cut out up to and including its comma,
        // wherever the character sits. For example "a,%b,c" finds % at 2 and a comma at 4, giving
        // "a," + "c" = "a,c". "a,%b" with no later comma is cut back to "a", dropping the trailing
        // comma too.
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
                    // The loop increment brings this to 0, so the whole shortened string is
                    // scanned again.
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
                    if (bField )
                    {
                        strPostField = SortFields.substring(nPos, nPos + 1);
                        // Spaces after a separator are absorbed into it, but each pass appends the
                        // current character rather than the next one. So "a, b" yields ",," here,
                        // and the doubled "  " and ",," are collapsed below, giving "a,b" with the
                        // field qualified.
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
                        // The loop increment returns to this same character, which is then added
                        // to strField.
                        nPos--;
                    }
                    break;
            }

            if ( bFinishField ) 
            {            
                //Ahora si prepara y valida
                String strSmall = strField.toLowerCase();
                // Sort direction keywords are the only tokens left unqualified; every other token
                // goes through QualifyField.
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

        // A field that runs to the end of the string has no trailing separator, so it is finished
        // here.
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
    public String EmbedFilters(String Sentence) throws Exception {
        return EmbedFilters(null, Sentence);
    }
    public String EmbedFilters(SqlParser parsedSentence, String Sentence) throws Exception
    {
        String fCurColl = "CXoneDataCollection::EmbedFilters";
        String strNewFilter = "";
        SqlParser sqlParser = parsedSentence;
        boolean bFilterHaving = false;
        // An empty sentence means the collection's own link filter and filter are embedded.
        if ( StringUtils.IsEmptyString(Sentence) ) {
            Sentence = ApplyFilters(false);
        }
        if ( sqlParser == null )
        {
            // The access string is parsed once and kept in m_parsedAccessString. A parse failure
            // raises -1278.
            if ( (m_parsedAccessString == null) && (! ParseAccessString()) ) {
                strNewFilter = m_messages.GetMessage("SYS_MSG_COLL_SQLPARSEERROR_01", "{0} failed. Cannot parse SQL sentence for collection '{1}'");
                strNewFilter = strNewFilter.replace("{0}", fCurColl);
                strNewFilter = strNewFilter.replace("{1}", m_strName);
                throw new XoneGenericException(-1278, strNewFilter);
            }
            sqlParser = m_parsedAccessString;
        }

        // With no filter to add, the SQL is only regenerated from the parse.
        if ( StringUtils.IsEmptyString(Sentence) )    //no adicional filters to apply.
        {
            strNewFilter = sqlParser.RegenerateSql();
            } // Fin NO VAN FILTROS ADICIONALES
            else
            {
            // The filters are applied to a copy, so the cached parse is never changed. A failed
            // copy raises -1279.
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
                // In a union, the filter is ANDed into each branch's WHERE separately.
                for(int nLoop = 0; nLoop < currentSqlParser.getUnionQueries().size(); nLoop++)
                {
                    currSql = (SqlParser) currentSqlParser.getUnionQueries().elementAt(nLoop);
                    if ( ! StringUtils.IsEmptyString(currSql.GetWhereSentence()) ) {
                        strNewFilter = "(" + currSql.GetWhereSentence() + ") AND " + Sentence;
                    } else {
                        strNewFilter = Sentence;
                    }
                    currSql.SetWhereSentence(strNewFilter);
                }
            } else {
                // With a GROUP BY, the filter is merged into HAVING instead of WHERE.
                if ( ! TextUtils.isEmpty(currentSqlParser.getGroupBySentence()) ) {
                    bFilterHaving = true;
                } 
                if(bFilterHaving) {
                    strNewFilter = currentSqlParser.getHavingSentence();
                } else {
                    strNewFilter = currentSqlParser.GetWhereSentence();
                }
                if ( ! StringUtils.IsEmptyString(strNewFilter) ) {
                    // The existing condition is wrapped so its ORs do not absorb the new term:
                    // "a=1 OR b=2" becomes "(a=1 OR b=2) AND " + Sentence.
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
    private String ApplyFilters(boolean IncludeWhere) throws Exception {
        return ApplyFilters(IncludeWhere, null);
    }

    private String ApplyFilters(boolean IncludeWhere, SqlParser subquery) throws Exception
    {
        String strFilterApplied = "";
        // The link filter comes first and the collection filter second, each in parentheses and
        // joined by AND, so an OR inside either one stays local.
        if ( ! StringUtils.IsEmptyString(m_strLinkFilter) ) {
            strFilterApplied = "(" + PrepareFilter(m_strLinkFilter) + ")";
        }
        if ( ! StringUtils.IsEmptyString(m_strFilter) )
        {
            if ( ! StringUtils.IsEmptyString(strFilterApplied)) {
                strFilterApplied += " AND ";
            }
            strFilterApplied = strFilterApplied + "(" + PrepareFilter(m_strFilter, subquery) + ")";
        }

        // The WHERE wrapper is added before macro expansion, so callers embedding the result into
        // parsed SQL pass false.
        if ( (! StringUtils.IsEmptyString(strFilterApplied)) && (IncludeWhere) ){
            strFilterApplied = " WHERE (" + strFilterApplied + ") ";
        }

        // Expansion order is collection macros, then NOW macros, then all other macros, then SQL
        // preparation. Any "##" still left after that is evaluated by the owner object's own
        // collection.
        if ( ! StringUtils.IsEmptyString(strFilterApplied) ) {
            strFilterApplied = DevelopCollFilters(strFilterApplied);
            strFilterApplied = DevelopFilterMacros(strFilterApplied);
            strFilterApplied = EvaluateAllMacros(strFilterApplied, true);
            if ( m_pOwnerObject != null ) {
                strFilterApplied = m_pOwnerObject.PrepareSqlString(strFilterApplied);
            } else {
                strFilterApplied = PrepareSqlString(strFilterApplied, false, false);
            }
            if ( strFilterApplied.indexOf("##") != -1 ) {
                if ( m_pOwnerObject != null ) {
                    strFilterApplied = m_pOwnerObject.getOwnerCollection().EvaluateAllMacros(strFilterApplied, true);
                }
            }
        }

        return strFilterApplied;
    }

    private String DevelopFilterMacros(String SrcFilter)
    {
        if ( ! StringUtils.IsEmptyString(SrcFilter) )
        {
            String strTmpFilter = SrcFilter;
            if ( (strTmpFilter.indexOf("##") != -1) )
            {
                // ##NOW_TIME## must be replaced before ZeroCalendarTime mutates dt, and before the
                // "##NOW" check below, which would also match it. One Calendar read means every
                // macro in a filter gets the same instant.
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
                        // ##NOW_NOTIME## and ##NOW## both receive the date with its time part
                        // zeroed.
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

    private String DevelopCollFilters(String SrcFilter) throws Exception
    {
        // Nothing is done unless the filter contains "##".
        if ( (SrcFilter.indexOf("##") != -1) ) {
            String strTmpFilter = SrcFilter;
            String strTmp2ValueName;
            String strTmp2Value;
            // These macros are replaced only together with their leading "=", so the operator can
            // become IN or IS NULL. A bare macro with no "=" is left untouched. With no current
            // company, none of them is replaced.
            if ( (strTmpFilter.indexOf("##ENTID##") != -1) || (strTmpFilter.indexOf("##ENTIDCOLL##") != -1) || (strTmpFilter.indexOf("##USERID##") != -1) || (strTmpFilter.indexOf("##USERIDCOLL##") != -1) || (strTmpFilter.indexOf("##ENTIDLEVEL##") != -1) || (strTmpFilter.indexOf("##ENTIDOWNER##") != -1) ) {
                XoneDataObject entTmpCompany = m_owner.getCurrentCompany();
                if ( entTmpCompany != null )
                {
                    strTmp2Value = "=" + entTmpCompany.GetObjectIdString(true);
                    if ( ! StringUtils.IsEmptyString(m_owner.getIdColl()) ) {
                        strTmp2ValueName = m_owner.getIdColl();
                        // An id list with a comma or space becomes a set test: "1,2" gives " IN
                        // (1,2) " and "7" gives "=7". With no list, the company id is used.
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

                    // Every double quote in the whole filter becomes a single quote. This runs
                    // after the company and user list replacements but before the USERID one.
                    strTmpFilter = StringUtils.Replace(strTmpFilter, "\"", "\'");

                    //USERID
                    long nLv = NumberUtils.SafeToLong(entTmpCompany.GetRawPropertyValue("MAP_IDCURRENTUSER"));
                    // A current user id of 0, or one that cannot be converted, turns "=##USERID##"
                    // into " IS NULL".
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
                // ##MID## is replaced, as a quoted literal, only while the connection is
                // replicating. Otherwise it stays in the filter.
                if ( m_connection.getIsReplicating() ) {
                    strTmp2Value = "'" + m_connection.getMID() + "'";
                    strTmpFilter = StringUtils.Replace(strTmpFilter, "##MID##", strTmp2Value);
                }
            }

            if ( strTmpFilter.indexOf("##ID##") != -1 )  {
                if ( m_pOwnerObject != null ) {
                    String strValue = m_pOwnerObject.GetObjectIdString(true);
                    // An owner id of "NULL" gives " IS NULL", because "=NULL" would never match.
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
        // True only while a result set is open.
        return ( m_rs != null );
    }

    public XmlNodeList GetNodeList(String NodeName, String AttrName, String AttrValue, boolean XoneObjects)
    {
        // Returns null when the collection has no XML node.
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

    @Override
    public String CollPropertyValue(String PropName)
    {
        String strVal = "";
        String strPlatform;
        String strClass;
        XoneCssRule classRule = null;
        XmlNode nd = null;
        // Results are cached per collection name in the owner app: found names in CollValueCache,
        // and names that resolved to nothing in CollUndefinedCache, which later returns "" at
        // once.
        Set<String> CollUndefinedCache = m_owner.GetCollPropUndefinedValues(m_strName);
        if ( (CollUndefinedCache != null) && (CollUndefinedCache.contains(PropName)) ) {
            return "";
        }
        Hashtable<String, String> CollValueCache = m_owner.GetCollPropValueCache(m_strName);
        if ( (CollValueCache != null) && (CollValueCache.containsKey(PropName)) ) {
            return CollValueCache.get(PropName);
        }

        // ##DBMS## always comes from the connection and is never cached.
        if ( PropName.equals("##DBMS##") ) {
            strVal = getConnection().getDbmsTag();
        } else {
            // Lookup order is the platform node attribute, the collection attribute, a stylesheet
            // rule, then the parent collection.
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
                        // A class looks first for "coll.<class>", then for ".<class>". With no
                        // class, the plain "coll" rule is used.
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
                    // A value inherited from the parent is returned without being stored in this
                    // collection's cache. An exception here falls through, and the name is marked
                    // undefined.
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
}
