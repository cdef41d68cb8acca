package xone.runtime.core;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlUtils;
import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.css.XoneCssRule;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Runtime collection of XoneDataObject instances. It also resolves prop, node and group attributes
 * from its XML definition, stylesheets and parent collection, caching each answer per collection.
 */
@ScriptAllowed
public class XoneDataCollection implements	IRuntimeObject
											,IFieldProperties
											,IXoneCollection
											,Parcelable
{
	private XoneApplication m_owner;
	private String m_strName;
	private String m_strPk;
	private int m_nPkType;
	private String m_strParentCollection;
	private String m_strLookupMacroName;

	private boolean m_bDebug = false;
	private boolean m_bVolatile = false;
	private boolean m_bStringPk = false;

	private XoneConnectionData m_connection = null;
	private XmlNode m_xmlNode = null;
	private XoneMessageHolder m_messages;

	/**
	 * Objects already loaded, keyed by the text DevelopObjectValue builds from a single-column
	 * primary key.
	 */
	private Hashtable<String, XoneDataObject> m_lstObjectList;

	/**
	 * Value of a prop (or button) attribute, looked up in the platform node, the prop node,
	 * the stylesheets and finally the parent collection.
	 */
	@Override
	public @NonNull String FieldPropertyValue(String FieldName, String AttrName) throws Exception
	{
		String strTmp = "";

		if (m_xmlNode == null)
			return strTmp;

		// With no cache for this prop, every call searches the XML and stylesheets again.
		Hashtable<String, String> lstNodeCache = m_owner.GetCollPropValueCache(m_strName,"prop",FieldName);
		if	(lstNodeCache != null)
		{
			synchronized(lstNodeCache)
			{
				if (lstNodeCache.containsKey(AttrName))
					return lstNodeCache.get(AttrName);
			}
		}

		boolean bFound = false;

		XmlNode xprop = m_xmlNode.SelectSingleNode("prop","name",FieldName);
		if (xprop == null)
			xprop = m_xmlNode.SelectSingleNode("button","name",FieldName);

		if(xprop != null)
		{
			String strAttrVal;
			bFound = true;

			strTmp = getOwnerApp().getPlatform();
			if (!StringUtils.IsEmptyString(strTmp))
			{
				// A platform child with a non-empty value overrides the prop's own attribute for
				// the current platform.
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

			if	(m_owner.hasStylesheets())
			{
				String strType = xprop.getAttrValue("type");
				String strClass = xprop.getAttrValue("class");
				// The prop's own class wins, and the collection node's class is the fallback.
				if (StringUtils.IsEmptyString(strClass))
					strClass = m_xmlNode.getAttrValue("class");

				XoneCssRule css;
				if (!StringUtils.IsEmptyString(strClass))
				{
					// Selectors go from most to least specific. With class "red" and type "N" the
					// order is "prop.red:N", "prop.red", ".red"; without a class it is "prop:N"
					// then "prop".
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

			// Caching "" records that the attribute is absent. Later calls then return "" from the
			// cache without searching the XML or stylesheets again.
			if (lstNodeCache != null)
			{
				synchronized(lstNodeCache)
				{
					lstNodeCache.put(AttrName,"");
				}
			}
			strTmp = "";
		}

		// The parent collection is consulted only when this collection has no matching prop or
		// button node. A node that exists but lacks the attribute ends the search with "".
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
			// The parent's result is returned without being stored in this collection's cache.
			return parentColl.FieldPropertyValue(FieldName, AttrName);
		}

		if ((!bFound) && (lstNodeCache != null))
			lstNodeCache.put(AttrName,"");

		return strTmp;
	}

	public String NodePropertyValue(XmlNode BaseNode, String NodeName, String ItemName, String AttrName) throws Exception
	{
		String strTmp = "";

		if (m_xmlNode == null)
			return strTmp;

		StringBuilder sbCacheTag = new StringBuilder(NodeName);

		// Cache tag is the node path from the collection node down to NodeName
		XmlNode parent = BaseNode;
		// Builds the cache tag from the path between the collection node and BaseNode. For
		// example, BaseNode at coll/a/b with NodeName "x" gives "a/b/x". BaseNode must be the
		// "coll" node or lie beneath it, or the walk runs past the document root.
		while (!parent.getName().equals("coll"))
        {
        	sbCacheTag.insert(0,"/");
        	sbCacheTag.insert(0,parent.getName());
        	parent = parent.getParentNode();
        }

		// Keying by the path keeps the same item name under different branches apart.
		Hashtable<String,String> lstNodeCache = m_owner.GetCollPropValueCache(m_strName, sbCacheTag.toString(), ItemName);
		if	(lstNodeCache != null)
		{
			synchronized(lstNodeCache)
			{
				if	(lstNodeCache.containsKey(AttrName))
					return lstNodeCache.get(AttrName);
			}
		}

		boolean bFound = false;
		XmlNode xprop = null;

		// An empty ItemName selects the first NodeName child, whatever its name.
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
					// Unlike props, node selectors have no type variant: "NodeName.class", then
					// ".class", or just NodeName when no class is set.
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
					return lstNodeCache.get(AttrName);
			}
		}

		boolean bFound = false;
		String strAttrVal;

		// Only direct children of the collection node are searched, and the cache is keyed by
		// NodeName alone.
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

		// Groups are matched by their "id" attribute, not "name". Their values are returned as
		// written, without CheckIfEvaluated.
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
			// method. bFound keeps the parent from being consulted.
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

	@Override
	public XmlNode GetNode(String SearchNode)
	{
		// m_xmlNode must be set, since this method has no null check. Failures while getting the
		// parent are printed and leave the result null.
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

	private XoneDataObject LookupObject(String Sentence, String KeySearch, boolean Prefiltered) throws Exception
	{
		ResultSet Rs = null;
		String strKey = null;
		XoneDataObject curObj = null;
		boolean bNewObject = false;
		String FunctionName = "CXoneDataCollection::LookupObject";

		try
		{
			// The lookup macro holds KeySearch only while the SQL is prepared and its macros
			// expanded. It is then set back to null, so later statements do not see this key.
			if (!StringUtils.IsEmptyString(m_strLookupMacroName))
				setMacro(m_strLookupMacroName, KeySearch);

			String strCmd = m_connection.PrepareSqlString(Sentence,false,Prefiltered);

			strCmd = EvaluateAllMacros(strCmd);

			if (!StringUtils.IsEmptyString(m_strLookupMacroName))
				setMacro(m_strLookupMacroName, null);

			if (m_bDebug)
			{
				String str = "\r\n" + strCmd + "\r\n";
				m_owner.WriteConsoleString(str);
			}
			if	(getIsDebugging() || getOwnerApp().isDebugMode())
				Utils.DebugLog("XoneDatabase.log", "LookupObject: " + strCmd);
			Rs = getConnection().CreateRecordset(strCmd);
			if	(Rs != null)
			{
				if (Rs.next())
				{
					// A composite key (one containing a comma) leaves strKey null. The cached
					// objects are then never consulted, and a new object is always created and
					// loaded from the row.
					if	(m_strPk.indexOf(",") == -1)
					{
						Object keyValue = Rs.getValue(m_strPk, m_nPkType);
						// Non-string keys go through SafeToInt first, so the cache key is built
						// from an int however the driver returned the number.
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
						// An object already in the collection is reloaded from the row only when
						// the collection is volatile. Otherwise the cached instance is returned
						// unchanged.
						if	((bNewObject) || (m_bVolatile))
							bResult = curObj.Load(Rs);

						// The recordset is closed and cleared before AddItem, so the catch block
						// never closes it twice. Only the first row is ever read.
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
								// If AddItem refuses the object, the caller gets null even though
								// the row was loaded.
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
					// No matching row returns null rather than throwing.
					Rs.close();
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

	private XoneDataObject LookupObject(IXoneObject objFind) throws Exception
	{
		ResultSet Rs = null;
		String strKey = null;
		XoneDataObject curObj = null;
		boolean bNewObject = false;

		try
		{
			String FunctionName = "CXoneDataCollection::LookupObject";
			// The query is derived from objFind itself; no SQL text or lookup macro is involved.
			Rs = getConnection().CreateRecordset(null, new CallParameter(objFind), -1);
			if	(Rs != null)
			{
				if (Rs.next())
				{
					if(m_strPk.indexOf(",") == -1)
					{
						strKey = "";
						Object keyValue = "";
						// A failure reading or converting the key is swallowed. strKey stays
						// empty, which counts as not cached and leads to a new object.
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

}
