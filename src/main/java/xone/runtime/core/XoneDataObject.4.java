package xone.runtime.core;
import android.os.Parcelable;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlUtils;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeTypeInfo;
import xone.localization.utils.XoneMessageHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.FormulaUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Script-visible data object, reached by scripts through Invoke and GetPropertyManager.
 */
@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {

	protected XoneDataCollection m_owner;

	protected XoneMessageHolder m_messages;
	
	/**
	 * Per-object value cache. As a ConcurrentHashMap it never holds null values.
	 */
	protected ConcurrentHashMap<String,Object> m_lstNormalProperties;	
	
	/**
	 * Indica que este objeto es el item actual de una colección en modo deferred.
	 * En ese caso las propiedades "normales" se buscan primero en esta instancia y,
	 * sólo si no se tienen, se obtienen desde la colección.
	 */
	protected boolean m_bIsCurrentItem;
	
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
			XoneMessageHolder errMsg = m_messages;
			String str = errMsg.GetMessage("SYS_MSG_OBJ_GETFORMULAPROPFAIL_01", "{0} failed. Error in formula '{1}'");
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
							XoneMessageHolder errMsg = m_messages;
							//{0} failed. There is an error in formula '{1}'. {2} type mismatch.
							String str = errMsg.GetMessage("SYS_MSG_OBJ_GETFORMULAPROPFAIL_02", "{0} failed. There is an error in formula '{1}'. {2} type mismatch.");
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
								XoneMessageHolder errMsg = m_messages;
								//{0} failed. Error executing SQL statement ({1})
								String str = errMsg.GetMessage("SYS_MSG_OBJ_GETEXTFORMULAFAIL", "{0} failed. Error executing SQL statement ({1})");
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
									java.util.Calendar dt = java.util.Calendar.getInstance();
									return dt;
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
	private Object WrapIndexedProperty(String FuntionName, int FunctionType, Object[] FunctionParams) throws XoneGenericException
	{
		Object result = null;
		
		CheckNullParameters(FuntionName, FunctionParams);
		
		String strName = FuntionName.toLowerCase();
		
		switch (FunctionType)
		{
			case 1:
				//Es un Let
			{
				CheckIncorrectParamCount(FuntionName, FunctionParams, 2);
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
				CheckIncorrectParamCount(FuntionName, FunctionParams, 1);				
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
	private Object WrapFieldPropertyValue(String FuntionName, int FunctionType, Object[] FunctionParams) throws XoneGenericException
	{
		Object result = null;
		
		CheckNullParameters(FuntionName, FunctionParams);		
		
		switch (FunctionType)
		{
			case 1:
				//Es un Let
			{
				
				CheckIncorrectParamCount(FuntionName, FunctionParams, 3);
				
				if (!(FunctionParams[0] instanceof String))
				{
					XoneMessageHolder errMsg = m_messages;
					//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
					String str = errMsg.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
					str = str.replace("{0}", FuntionName);
					str = str.replace("{1}", "1");
					
					throw(new XoneGenericException(-92109, str));
				}
				
				if (!(FunctionParams[1] instanceof String))
				{
					XoneMessageHolder errMsg = m_messages;
					//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
					String str = errMsg.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
					str = str.replace("{0}", FuntionName);
					str = str.replace("{1}", "2");
					
					throw(new XoneGenericException(-92110, str));
				}
								
				SetFieldPropertyValue(FunctionParams[0].toString(), FunctionParams[1].toString(), FunctionParams[2].toString());
				
			}
			break;		
			
			case 2:
				//Es un get
			{
				
				CheckIncorrectParamCount(FuntionName, FunctionParams, 2);
				
				if (!(FunctionParams[0] instanceof String))
				{
					XoneMessageHolder errMsg = m_messages;
					//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
					String str = errMsg.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
					str = str.replace("{0}", FuntionName);
					str = str.replace("{1}", "1");
					
					throw(new XoneGenericException(-92109, str));
				}
				
				if (!(FunctionParams[1] instanceof String))
				{
					XoneMessageHolder errMsg = m_messages;
					//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
					String str = errMsg.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
					str = str.replace("{0}", FuntionName);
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
			XoneMessageHolder errMsg = m_messages;
			//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
			String str = errMsg.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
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
			XoneMessageHolder errMsg = m_messages;
			//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
			String str = errMsg.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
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
			XoneMessageHolder errMsg = m_messages;
			//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
			String str = errMsg.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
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
			XoneMessageHolder errMsg = m_messages;
			//VBS Runtime Error. {0}. Parameter: {1} type mismatch.
			String str = errMsg.GetMessage("SYS_MSG_VBS_PARAMTYPEMISMATCH_02", "VBS Runtime Error. {0}. Parameter: {1} type mismatch.");
			str = str.replace("{0}", "PropertyGroup");
			str = str.replace("{1}", "1");
			
			throw(new XoneGenericException(-92117, str));
		}
		return PropertyGroup(FunctionParams[0].toString());
	}
	
	
}
