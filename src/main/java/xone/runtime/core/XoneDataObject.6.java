package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.sqlmanage.SqlParser;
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
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
    protected String 				m_strObjectId;
    protected long 					m_lObjectId;
    
    protected boolean 				m_bNewObject;
    protected boolean				m_bReadOnly;
    protected boolean				m_bDirty;
    protected boolean				m_bIsCurrentItem;
    protected ConcurrentHashMap<String, Object> 	m_lstNormalProperties;
    
    protected Vector<String>  				m_lstDirtyProperties;
    protected XoneDataCollection 	        m_owner;
    
    protected Vector<LinkData> 				m_lstLinkItems;
    protected Hashtable<String, XoneDataCollection> m_lstContents;
    protected boolean				m_bContentsLoaded;
    protected XoneMessageHolder				m_messages;
    protected boolean				m_bDependent;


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
                    strField = (String)e.nextElement();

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
                                strValue1 = m_owner.getConnection().EscapeString(strValue1.substring(1, strValue1.length()-2));	    				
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
                                strValue1 = strRowID;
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
            String strKey = (String)e.nextElement();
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
                String strKey = (String)e.nextElement();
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
}
