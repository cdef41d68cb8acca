package xone.runtime.core;
import android.os.Parcelable;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.utils.FormulaUtils;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneDataObject implements IRuntimeObject, IXoneObject, Parcelable {

	protected XoneDataCollection m_owner;
	protected XoneMessageHolder  m_messages;
	
	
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

}
