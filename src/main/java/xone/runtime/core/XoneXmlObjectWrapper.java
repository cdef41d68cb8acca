/*
 * Wraps one XmlNode for scripts: reading and writing attributes, finding descendants, inserting
 * and removing children, and cloning. Any argument that names a node may be either another wrapper
 * or a raw XmlNode, and wrappers are unwrapped with getInnerNode. Found nodes come back in fresh
 * wrappers around the same node objects, so an edit made through one wrapper shows through every
 * other wrapper of that node. Invoke matches names case-insensitively and, unlike the document and
 * list wrappers, throws for an unknown name. Member descriptions are built lazily and cached by
 * lowercase name.
 */
package xone.runtime.core;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneXmlObjectWrapper implements IRuntimeObject
{
	private IScriptRuntime m_runtime; 
	/**
	 * The constructor stores this node without a null check. Every method edits or queries it in
	 * place.
	 */
	private XmlNode m_node;

	private Hashtable<String, IRuntimeTypeInfo> m_typeinfo;
	
	public XoneXmlObjectWrapper(IScriptRuntime Runtime, XmlNode Source)
	{
		m_runtime = Runtime;
		m_node = Source;

		m_typeinfo = new Hashtable<String, IRuntimeTypeInfo>();
	}
	
	/**
	 * Other wrappers call this to turn a script-side wrapper argument back into the node it holds.
	 */
	public XmlNode getInnerNode()
	{
		return m_node;
	}
	
	@Override
	public String getName()
	{
		return "XmlNode";
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}

	@Override
	public IRuntimeScope getScope()
	{
		return m_runtime.getCurrentScope();
	}

	@Override
	public Object Invoke(
		String FunctionName, 
		int FunctionType,
		Object[] FunctionParams
	)
	throws Exception
	{
		String strTmp = FunctionName.toLowerCase();
		if (strTmp.equals("appendchild"))
			return appendChild(FunctionParams);
		else
		if (strTmp.equals("insertbeforechild"))
			return insertBeforeChild(FunctionParams);
		else
		if (strTmp.equals("insertafterchild"))
			return insertAfterChild(FunctionParams);
		else
		if (strTmp.equals("removechild"))
			return removeChild(FunctionParams);
		else
		if (strTmp.equals("selectsinglenode"))
			return selectSingleNode(FunctionParams);
		else
		if (strTmp.equals("selectnodes"))
			return selectNodes(FunctionParams);
		else
		if (strTmp.equals("clone"))
			return clone(FunctionParams);
		else
		if (strTmp.equals("setattribute"))
			return setAttribute(FunctionParams);
		else
		if (strTmp.equals("getattribute"))
			return getAttribute(FunctionParams);
		else
		if (strTmp.equals("getxml"))
			return null;
		else
			throw new Exception(getName() + ": Función/método/propiedad " + FunctionName + " no implementada.");
	}

	@ScriptAllowed
	public Object setAttribute(Object... FunctionParams) throws Exception {
		String FunctionName = "SetAttribute";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);
		// Both name and value go through SafeToString before being stored on the node.
		String strAttrName = StringUtils.SafeToString(FunctionParams[0]);
		String strAttrVal = StringUtils.SafeToString(FunctionParams[1]);
		m_node.setAttrValue(strAttrName, strAttrVal);
		
		return null;
	}
	
	@ScriptAllowed
	public String getAttribute(Object... FunctionParams) throws Exception {
		String FunctionName = "GetAttribute";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		String strAttr = StringUtils.SafeToString(FunctionParams[0]);
		
		return m_node.getAttrValue(strAttr);
	}

	@ScriptAllowed
	public XoneXmlObjectWrapper selectSingleNode(Object... FunctionParams) throws Exception
	{
		String FunctionName = "SelectSingleNode";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		// Accepts one to four arguments: name, then optional attribute, value and existence flag.
		Utils.CheckIncorrectParamRange(FunctionName, FunctionParams, 1, 4);
		String strName = StringUtils.SafeToString(FunctionParams[0]);
		String strAttr = null;
		String strAttrVal = null;
		if (FunctionParams.length > 1)  strAttr = StringUtils.SafeToString(FunctionParams[1]); 
		if (FunctionParams.length > 2)  strAttrVal = StringUtils.SafeToString(FunctionParams[2]); 
		XmlNode node;
		// A fourth argument is turned into a boolean, and the overload taking that flag is used in
		// place of the value string. For example, ("item","id","7") calls
		// SelectSingleNode("item","id","7"), while ("item","id","",true) calls
		// SelectSingleNode("item","id",true).
		if (FunctionParams.length > 3)  {
			boolean bExist = NumberUtils.SafeToBool(FunctionParams[3]);
			node = m_node.SelectSingleNode(strName, strAttr, bExist);
		}
		else
			node = m_node.SelectSingleNode(strName, strAttr, strAttrVal);
		
		// When no node is found the script gets null, not a wrapper around null.
		return node == null ? null : new XoneXmlObjectWrapper (m_runtime, node);
	}

	@ScriptAllowed
	public XoneXmlNodeListWrapper selectNodes(Object... FunctionParams) throws Exception {
		String FunctionName = "selectNodes";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamRange(FunctionName, FunctionParams, 1, 3);
		String strName = StringUtils.SafeToString(FunctionParams[0]);
		String strAttr = null;
		String strAttrVal = null;
		if (FunctionParams.length > 1)  strAttr = StringUtils.SafeToString(FunctionParams[1]);
		if (FunctionParams.length > 2)  strAttrVal = StringUtils.SafeToString(FunctionParams[2]);
		
		// The result is always wrapped. If SelectNodes gave null, the list wrapper's constructor
		// would throw a NullPointerException.
		XmlNodeList node = m_node.SelectNodes(strName, strAttr, strAttrVal);
		return new XoneXmlNodeListWrapper(m_runtime, node);  
	}
	
	@ScriptAllowed
	public XoneXmlObjectWrapper clone(Object... FunctionParams) throws Exception {
		// Any arguments are ignored. The new wrapper holds the node returned by XmlNode.clone.
		return new XoneXmlObjectWrapper (m_runtime, m_node.clone());
	}
	
	@ScriptAllowed
	public Object appendChild(Object... FunctionParams) throws Exception {
		// Shares insertBeforeChild's logic. With only a child it appends at the end, and with a
		// second node it inserts before that node.
		return insertBeforeChild(FunctionParams);
	}
	
	@ScriptAllowed
	public Object insertBeforeChild(Object... FunctionParams) throws Exception {
		String FunctionName = "insertBeforeChild";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		if (FunctionParams.length < 1)
				throw new Exception("VBS Runtime Error. Invalid number of arguments for '" + FunctionName + "'");
		XmlNode child;
		XmlNode before = null;
			
		if (FunctionParams[0] instanceof XoneXmlObjectWrapper)
			child = ((XoneXmlObjectWrapper)FunctionParams[0]).getInnerNode();
		else
		if (FunctionParams[0] instanceof XmlNode)
			child = (XmlNode)FunctionParams[0];
		else
			throw new Exception("VBS Runtime Error. Type mismatch for '" + FunctionName + "' (1)");
		
		// The reference node is read only when exactly two arguments are given. Any other number
		// of arguments leads to a plain append.
		if (FunctionParams.length == 2) {
			if (FunctionParams[1] instanceof XoneXmlObjectWrapper)
				before = ((XoneXmlObjectWrapper)FunctionParams[1]).getInnerNode();
			else 
			if (FunctionParams[1] instanceof XmlNode)
				before = (XmlNode)FunctionParams[1];
			else 
				throw new Exception("VBS Runtime Error. Type mismatch for '" + FunctionName + "' (2)");
		}
		if (before == null)
			m_node.addChild(child, null, null, null);
		else
			m_node.InsertBefore(child, before);
		// The first argument comes back exactly as passed, wrapper or raw node, so a script can
		// keep using what it inserted.
		return FunctionParams[0];
	}	

	@ScriptAllowed
	public Object insertAfterChild(Object... FunctionParams) throws Exception {
		String FunctionName = "insertAfterChild";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		if (FunctionParams.length < 1)
				throw new Exception("VBS Runtime Error. Invalid number of arguments for '" + FunctionName + "'");
		XmlNode child;
		XmlNode after = null;
			
		if (FunctionParams[0] instanceof XoneXmlObjectWrapper)
			child = ((XoneXmlObjectWrapper)FunctionParams[0]).getInnerNode();
		else
		if (FunctionParams[0] instanceof XmlNode)
			child = (XmlNode)FunctionParams[0];
		else
			throw new Exception("VBS Runtime Error. Type mismatch for '" + FunctionName + "' (1)");
		
		// As in insertBeforeChild, a second argument is read only when there are exactly two.
		if (FunctionParams.length == 2) {
			if (FunctionParams[1] instanceof XoneXmlObjectWrapper)
				after = ((XoneXmlObjectWrapper)FunctionParams[1]).getInnerNode();
			else 
			if (FunctionParams[1] instanceof XmlNode)
				after = (XmlNode)FunctionParams[1];
			else 
				throw new Exception("VBS Runtime Error. Type mismatch for '" + FunctionName + "' (2)");
		}
		if (after == null)
			m_node.addChild(child, null, null, null);
		else
			m_node.InsertAfter(child, after);
		// Returns the child argument as passed, as the other insert methods do.
		return FunctionParams[0];
	}	

	@ScriptAllowed
	public Object removeChild(Object... FunctionParams) throws Exception {
		String FunctionName = "removeChild";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		if (FunctionParams.length < 1)
				throw new Exception("VBS Runtime Error. Invalid number of arguments for '" + FunctionName + "'");
		XmlNode child;
			
		if (FunctionParams[0] instanceof XoneXmlObjectWrapper)
			child = ((XoneXmlObjectWrapper)FunctionParams[0]).getInnerNode();
		else
		if (FunctionParams[0] instanceof XmlNode)
			child = (XmlNode)FunctionParams[0];
		else
			throw new Exception("VBS Runtime Error. Type mismatch for '" + FunctionName + "' (1)");

		// Whatever XmlNode.Remove returns is handed straight back to the script.
		return m_node.Remove(child);
	}	
	
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName)
	{
		IRuntimeTypeInfo info;
		String strTmp = ElementName.toLowerCase();
		// Only the names tested below get a description. insertbeforechild, insertafterchild and
		// removechild fall through, nothing is cached for them, and null is returned.
		if (m_typeinfo.containsKey(strTmp))
			info = m_typeinfo.get(strTmp); 
		else {
			XoneVBSTypeInfoHolder ti = null;
			if (strTmp.equals("appendchild")) {
				ti = new XoneVBSTypeInfoHolder("AppendChild", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("child", 8, false);
				ti.AddParam("before", 8, true);
				m_typeinfo.put(strTmp, ti);
			} else 
			if (strTmp.equals("selectsinglenode")) {
				// The four parameters follow selectSingleNode's positional order, with "exist" as
				// the fourth.
				ti = new XoneVBSTypeInfoHolder("SelectSingleNode", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("node", 1, false);
				ti.AddParam("attribute", 1, true);
				ti.AddParam("value", 1, true);
				ti.AddParam("exist", 6, true);
				m_typeinfo.put(strTmp, ti);
			} else
			if (strTmp.equals("selectnodes")) {
				ti = new XoneVBSTypeInfoHolder("SelectNodes", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("node", 1, false);
				ti.AddParam("attribute", 1, true);
				ti.AddParam("value", 1, true);
				m_typeinfo.put(strTmp, ti);
			} else
			if (strTmp.equals("clone")) {
				ti = new XoneVBSTypeInfoHolder("Clone", RuntimeTypeInfoType.RTTI_FUNCTION);
				m_typeinfo.put(strTmp, ti);
			} else 
			if (strTmp.equals("setattribute")) {
				ti = new XoneVBSTypeInfoHolder("SetAttribute", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("AttrName", 1, false);
				ti.AddParam("AttrValue", 1, false);
				m_typeinfo.put(strTmp, ti);
			}
			else if (strTmp.equals("getattribute")) {
				ti = new XoneVBSTypeInfoHolder("GetAttribute", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("AttrName", 1, false);
				m_typeinfo.put(strTmp, ti);
			} 
			else if (strTmp.equals("getxml")) {
				ti = new XoneVBSTypeInfoHolder("GetXml", RuntimeTypeInfoType.RTTI_FUNCTION);
				m_typeinfo.put(strTmp, ti);
			}
			
			info = ti;
		}
		return info;
	}

	@Override
	public Object GetPropertyManager(
		String PropertyName, 
		Object[] PropertyParams			
	) throws XoneScriptException
	{
		// A new manager is built per call, carrying the cached type info, or null for undescribed
		// members, together with the call's parameters.
		XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName, this, m_runtime, GetTypeInfo(PropertyName));
		pm.setParameters(PropertyParams);
		return pm;
	}
}
