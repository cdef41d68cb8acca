package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneEvalData;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.Base64;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

// Clase que representa un objeto de datos de la aplicacion
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable
{
	protected long m_lObjectId;
	protected String m_strObjectId;

	protected ConcurrentHashMap<String, Object> m_lstNormalProperties;

	protected Vector<String> m_lstDirtyProperties;
	
	protected Vector<String> m_lstXlatProperties;
	protected Vector<String> m_lstDevelopedXlatProperties;

	// Indica si el objeto se encuentra en memoria o ha sido leido de la BBDD
	protected boolean m_bNewObject;

	// True si todas las reglas deben evaluarse a la hora de ejecutar disparadores y actualizaciones
	protected boolean m_bFollowRules;
	// Objeto de solo lectura
	protected boolean m_bReadOnly;
	// Campo que ha provocado el onchange en curso
	protected String m_strChangeField;
	// Coleccion propietaria del objeto
	protected XoneDataCollection m_owner;
	// IDIOMAS
	protected XoneMessageHolder m_messages;

	protected boolean m_bIsCurrentItem;
	private long mMapSysOrder;

	protected Object m_formulaLocker;
	protected Hashtable<String, XoneEvalData> m_formulas;
	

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
						if(sVal.startsWith("\'") || sVal.endsWith("'") && sVal.length() >= 2)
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
	
}
