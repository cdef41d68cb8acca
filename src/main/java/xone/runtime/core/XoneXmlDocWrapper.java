/*
 * Exposes one XmlDocument to a VBScript-style runtime as the object "xmldoc". Script calls reach
 * Invoke by name, matched case-insensitively. CreateNode builds a node and RootNode reads or
 * replaces the document root. Results go back as XoneXmlObjectWrapper instances, so scripts keep
 * handling wrappers rather than raw nodes. GetTypeInfo describes these members and caches the
 * descriptions by lowercase name. GetPropertyManager pairs that description with the call's
 * parameters for the runtime.
 */
package xone.runtime.core;

import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.StringUtils;

public class XoneXmlDocWrapper implements IRuntimeObject
{
	private IScriptRuntime m_runtime; 
	/**
	 * The document is created empty by the constructor and lives as long as this wrapper.
	 */
	private XmlDocument m_doc;
	
	/**
	 * Holds descriptions already built, keyed by lowercased member name. GetTypeInfo fills it on
	 * first lookup of each name.
	 */
	private Hashtable<String, IRuntimeTypeInfo> m_typeinfo;
	
	public XoneXmlDocWrapper(IScriptRuntime Runtime)
	{
		m_runtime = Runtime;
		m_doc = new XmlDocument();
		
		m_typeinfo = new Hashtable<String, IRuntimeTypeInfo>();
	}

	@Override
	public String getName()
	{
		return "xmldoc";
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
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception
	{
		// Lowercasing lets "CreateNode", "createnode" or "CREATENODE" all match. Any other name
		// returns null rather than throwing.
		String strTmp = FunctionName.toLowerCase();
		if (strTmp.equals("createnode"))
			return InternalCreateNode(FunctionName, FunctionParams);
		else
		if (strTmp.equals("rootnode"))
			return InternalGetRootNode(FunctionName, FunctionType, FunctionParams);
		
		return null;
	}
	
	private Object InternalGetRootNode(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception {
		// Type 2 reads the root node, type 1 sets it
		switch (FunctionType) {
			// Each read wraps the current root in a fresh wrapper, so two reads give distinct
			// wrappers over the same node.
			case 2:
				return new XoneXmlObjectWrapper (m_runtime, m_doc.getRootNode());

			case 1:
				// The null check runs first because the count check reads the array's length.
				CheckNullParameters(FunctionName, FunctionParams);
				CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
				// The new root may be a raw XmlNode or a script wrapper, which is unwrapped to its
				// inner node. Anything else is a type mismatch.
				XmlNode node;
				if (FunctionParams[0] instanceof XmlNode)
					node = (XmlNode)FunctionParams[0];
				else
				if (FunctionParams[0] instanceof XoneXmlObjectWrapper)
					node = ((XoneXmlObjectWrapper)FunctionParams[0]).getInnerNode();
				else
					throw new Exception("VBS Runtime Error. Type mismatch for argument (1): " + FunctionName);
				m_doc.setRootNode(node);
				break;
		}
		// Setting yields null. A FunctionType other than 1 or 2 falls through here and also yields
		// null.
		return null;
	}
	
	private Object InternalCreateNode(String FunctionName, Object[] FunctionParams) throws Exception {
		CheckNullParameters(FunctionName, FunctionParams);
		CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		String strName = StringUtils.SafeToString(FunctionParams[0]);
		// m_doc is not touched here. To place the node in the document, a script sets it as
		// RootNode or appends it to another node.
		XmlNode node = new XmlNode(null, strName);
		return new XoneXmlObjectWrapper (m_runtime, node);
	}
	
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName)
	{
		IRuntimeTypeInfo info;
		String strTmp = ElementName.toLowerCase();
		// A name that is neither createnode nor rootnode leaves ti null. Nothing is cached and
		// null is returned, so such a lookup repeats on every call.
		if (m_typeinfo.containsKey(strTmp))
			info = m_typeinfo.get(strTmp); 
		else {
			XoneVBSTypeInfoHolder ti = null;
			if (strTmp.equals("createnode")) {
				ti = new XoneVBSTypeInfoHolder("CreateNode", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("name", 1, false);
				m_typeinfo.put(strTmp, ti);
			} else 
			if (strTmp.equals("rootnode")) {
				ti = new XoneVBSTypeInfoHolder("RootNode", RuntimeTypeInfoType.RTTI_PROPERTY);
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
		// A new manager is built on every call. Only the type info comes from the cache.
		XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName, this, m_runtime, GetTypeInfo(PropertyName));
		pm.setParameters(PropertyParams);
		return pm;
	}
	
	/**
	 * Callers run this before either count check, since both count checks read
	 * FunctionParams.length without a null guard.
	 */
	protected void CheckNullParameters(String FunctionName, Object[] FunctionParams) 
	throws Exception
	{
		if (FunctionParams == null)
			throw new Exception(
				String.format("VBS Runtime Function. Missing parameters for '%s'", FunctionName)
			);
	}
	
	protected void CheckIncorrectParamCount(
		String FunctionName, 
		Object[] FunctionParams, 
		int ExpectedCount
	)
	throws Exception
	{
		if (FunctionParams.length != ExpectedCount)
			throw new Exception(
				String.format("VBS Runtime Function. Incorrect paramete count for '%s'", FunctionName)
			);
	}		
	
	protected void CheckIncorrectParamCount(
		String FunctionName, 
		Object[] FunctionParams, 
		int MinCount,
		int MaxCount
	)
	throws Exception
	{
		// Both bounds are inclusive: with MinCount 1 and MaxCount 3, an array of 1, 2 or 3
		// parameters passes.
		if ( (FunctionParams.length < MinCount) || (FunctionParams.length > MaxCount))
			throw new Exception(
				String.format("VBS Runtime Function. Incorrect paramete count for '%s'", FunctionName)
			);
	}
}
