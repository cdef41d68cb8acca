package xone.runtime.core;
import android.os.Parcelable;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeTypeInfo;
import xone.localization.utils.XoneMessageHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.DataUtils;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Script-visible collection. Scripts reach its members by name through Invoke.
 */
@ScriptAllowed
public class XoneDataCollection implements IRuntimeObject, IFieldProperties,
		IXoneCollection, Parcelable {
	private String m_strLookupMacroName;
	private XoneApplication m_owner;
	private XoneObjectList m_lstMacros;
	private XoneConnectionData m_connection;
	private XmlNode m_xmlNode;
	private XoneMessageHolder m_messages;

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

		// Pairs of "##" are scanned left to right. The position is not advanced after a
		// substitution, so text that a macro expands into is rescanned from the same spot and any
		// macros inside it are expanded too.
		while ((nStartPos < strNewSentence.length())
				&& ((nStartPos = strNewSentence.indexOf("##", nStartPos)) != -1)) {

			// posicion actual en la existen ## (final de la macro)
			int nEndPos;
			// An unpaired "##" stops the scan, and the rest of the sentence stays as it is.
			if ((nEndPos = strNewSentence.indexOf("##", nStartPos + 2)) == -1) {
				break;
			}

			// es una macro ##...##
			strMacro = strNewSentence.substring(nStartPos, nEndPos + 2);
			boolean bEval = true;
			// Unless EvalLookupMacro is true, the lookup macro is kept verbatim, so it survives in
			// the sentence to be resolved later.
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

		// Any "##" still present is handed to the owning application's PrepareSqlString as a last
		// pass.
		if (strNewSentence.contains("##")) {
			strNewSentence = m_owner.PrepareSqlString(strNewSentence);
		}

		return strNewSentence;

	}

	/**
	 * A non-empty runtime value in m_lstMacros wins over the XML definition. An unknown name is
	 * returned unchanged, which the caller treats as "not evaluated".
	 */
	private String EvaluateMacro(String MacroName) throws Exception {
		final String FunctionName = "CXoneDataCollection::EvaluateMacro";

		boolean bIsFilter = false;
		XmlNode node = GetNode("macro", "name", MacroName);
		if (node != null) {
			String strTmp = XmlUtils.GetNodeAttr(node, "filter");
			// The filter attribute defaults to false when it is missing or cannot be parsed.
			bIsFilter = StringUtils.ParseBoolValue(strTmp, false);
		}
		String strSQL;

		if (m_lstMacros.containsKey(MacroName) == true) {
			Object value = m_lstMacros.get(MacroName);

			String strValue;

			// Filter macros are developed as SQL values with forced nulls and then passed through
			// PrepareFilter. Other macros are used as plain text.
			if (bIsFilter) {
				strValue = DevelopObjectValue(value);
			} else {
				strValue = StringUtils.SafeToString(value);
			}

			// An empty runtime value falls through to the XML definition.
			if (StringUtils.IsEmptyString(strValue) == false) {
				// reemplazar macros de empresa
				strValue = getConnection().PrepareSqlString(strValue);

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
		// The "value" attribute takes precedence. Child "Node" actions are only consulted when it
		// is empty, and if none applies the result is "".
		if (StringUtils.IsEmptyString(strValue)) {
			strValue = "";
			XmlNodeList actions = node.SelectNodes("Node");
			XmlNode action;
			for (int i = 0; i < actions.count(); i++) {
				action = actions.get(i);
				// Only the first "id-list" action whose rules all pass is used (see the break
				// below). Actions with other names are ignored.
				if (EvaluateNodeRules(action) == true) {
					if ("id-list".equals(XmlUtils.GetNodeAttr(action, "name"))) {
						strValue = XmlUtils.GetNodeAttr(action, "mask");
						strSQL = XmlUtils.GetNodeAttr(action, "sql");

						XoneDataObject ent = m_owner.getCurrentCompany();
						if (ent != null) {
							strSQL = ent.PrepareSqlString(strSQL);
						}
						ResultSet rs = null;
						try {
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
								String strTmp = "";
								String id;
								while (rs.next()) {
									// Ids are read as longs from column "N" and joined with
									// commas, so 3, 7 and 12 give "3,7,12".
									id = String.valueOf(DataUtils
											.RsReadLong(rs, "N"));
									if (StringUtils.IsEmptyString(strTmp) == false) {
										strTmp = strTmp + ",";
									}
									strTmp = strTmp + id;
								}
								rs.close();
								// An empty result becomes "NULL", so a mask like "IN (##LIST##)"
								// becomes "IN (NULL)" instead of "IN ()".
								if (StringUtils.IsEmptyString(strTmp)) {
									strTmp = "NULL";
								}
								strValue = StringUtils
										.Replace(strValue, "##LIST##", strTmp);
								break;
							}
						} catch (Exception e) {
							// The recordset is closed before the original exception is rethrown. A
							// failure while closing is swallowed so it does not replace that
							// exception.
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

		strSQL = getConnection().PrepareSqlString(strValue);
		// Custom operators are replaced only when markers remain after company macros are
		// prepared.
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
		// Only rules with scope "current-enterprise" are checked, and other scopes are ignored. A
		// node with no such rules is allowed. The company is fetched once, and if there is none,
		// any such rule fails.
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
		// A new property manager is built on every call and carries the given parameters.
		pm = new XoneVBSPropertyManager(PropertyName, this, getOwnerApp(), GetTypeInfo(PropertyName));
		pm.setParameters(PropertyParams);
		return pm;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		return getOwnerApp().GetTypeInfo("XoneDataCollection", ElementName);
	}

	@Override
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams)
			throws Exception {
		Object result = null;
		// Dispatch is case-insensitive because the name is lowercased. Unknown names throw error
		// -91100.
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
			// Yields null when there is no current item.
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

	private Object WrapVariantToString(String FunctionName,
			Object[] FunctionParams) throws XoneGenericException {
		CheckNullParameters(FunctionName, FunctionParams);
		String result;
		// With one parameter the flags are 0. A second parameter is converted to int.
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

	@ScriptAllowed
	public XoneDataCollection loadFromJson(Object... FunctionParams) throws Exception {
		String FunctionName = "loadFromJson";

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		JSONArray jsonArray;
		// Input may be a Rhino NativeArray (copied element by element), a JSONArray (used as is),
		// or anything else, which is parsed as JSON text.
		if (FunctionParams[0] instanceof NativeArray) {
			jsonArray = new JSONArray();
			NativeArray javascriptArray = (NativeArray) FunctionParams[0];
			for (int i = 0; i < javascriptArray.getLength(); i++) {
				jsonArray.put(i, javascriptArray.get(i));
			}

		} else if(FunctionParams[0] instanceof JSONArray) {
			jsonArray = (JSONArray)FunctionParams[0];
		}else {
			String sJsonObject = StringUtils.SafeToString(FunctionParams[0]);
			jsonArray = new JSONArray(sJsonObject);
		}

		// The collection is cleared only after the input has been turned into a JSONArray, so
		// malformed JSON text throws and leaves the existing items in place.
		this.ClearCollection();
		loadFromJsonArray(this, jsonArray);

		return this;
	}

	private static void loadFromJsonArray(XoneDataCollection collection, JSONArray jsonArray) throws Exception {
		for(int i = 0 ; i < jsonArray.length() ; i++){
			XoneDataObject itemDataObject = new XoneDataObject(collection);

			Object rawItem = jsonArray.get(i);
			// Every element must be a JSON object, and any other element fails this cast.
			JSONObject item = (JSONObject) rawItem;
			Iterator<String> iterator = item.keys();
			while (iterator.hasNext()) {
				String sPropertyName = iterator.next();
				Object propertyValue = item.get(sPropertyName);
				// if is array, its a collection
				if(propertyValue instanceof JSONArray){
					XoneDataCollection contentCollection = itemDataObject.Contents(sPropertyName);
					if(contentCollection == null) throw new Exception("loadFromJson(): Content collection " + sPropertyName + " not found");
					//property is a collection, process it
					loadFromJsonArray(contentCollection, (JSONArray)propertyValue);
				}else{
					//just a normal property, add it
					itemDataObject.put(sPropertyName, propertyValue);
				}
			}

			// The item is added at index i only after its properties and nested contents are
			// filled.
			collection.AddItem(itemDataObject, i);
		}

	}

	@Override
	public String variantToString(Object Value, int Flags) {

		boolean bStrip = false;

		// Flags change only Date and Calendar values. Bits 1 or 2 set the time to 00:00:00, and
		// bit 4 sets it to 23:59:59 only when neither is set, so Flags 5 gives midnight.
		// Milliseconds are left as they were. Bit 8 applies to every type.
		if (((Value instanceof Date) || (Value instanceof Calendar))
				&& Flags != 0) {

			Calendar dt;
			if (Value instanceof Calendar) {
				// The Calendar is cloned so the caller's value is not modified.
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

		String str = getConnection().DevelopObjectValue(Value);
		if (bStrip) {
			StringUtils.removeChars(str, " 00:00:00");
		}
		if ((Flags & 8) != 0) {
			str = Utils.cleanStringValue(str);
		}
		return str;

	}

	private boolean WrapReload(Object[] FunctionParams) throws Exception {
		final String FunctionName = "Reload";
		boolean result = false;

		CheckNullParameters(FunctionName, FunctionParams);
		CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		XmlNode node;
		// Reload accepts either a raw XmlNode or a wrapper around one. Anything else is a type
		// mismatch.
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

	private Object WrapObjectIndex(Object FunctionParams[]) throws Exception {

		final String FunctionName = "ObjectIndex";
		Object result = null;
		XoneDataObject item;

		CheckNullParameters(FunctionName, FunctionParams);
		CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		// Only XoneDataObject items can be looked up, and the index is returned boxed as an
		// Integer.
		if (FunctionParams[0] instanceof XoneDataObject) {
			item = (XoneDataObject) FunctionParams[0];
		} else {
			throw new XoneGenericException(-9100,
					"VBS Runtime Error. Type Mismatch (1)");
		}

		result = Integer.valueOf(ObjectIndex(item));

		return result;

	}

	public Object WrapExecuteSqlString(Object[] FunctionParams)
			throws Exception {
		final String FunctionName = "ExecuteSqlString";
		Object result = null;

		CheckNullParameters(FunctionName, FunctionParams);
		CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		String strCmd = StringUtils.SafeToString(FunctionParams[0]);
		// The command text is prepared before it reaches the connection, and the connection's
		// result is returned unchanged.
		strCmd = PrepareSqlString(strCmd, false, false);

		result = getConnection().ExecuteSqlString(strCmd);

		return result;
	}

}
