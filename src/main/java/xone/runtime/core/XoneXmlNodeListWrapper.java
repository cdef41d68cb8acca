/*
 * Presents one XmlNodeList to scripts. Count and GetCount give its size, and Get returns one item
 * wrapped as an XoneXmlObjectWrapper. Calls can come by name through Invoke or directly through
 * the @ScriptAllowed methods, and both paths run the same code. Member descriptions are built on
 * first lookup and cached by lowercase name.
 */
package xone.runtime.core;

import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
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

@ScriptAllowed
public class XoneXmlNodeListWrapper implements IRuntimeObject
{
	private IScriptRuntime m_runtime;
	private XmlNodeList mWrappedNodeList;
	
	private Hashtable<String, IRuntimeTypeInfo> m_typeinfo;
	
	public XoneXmlNodeListWrapper(IScriptRuntime Runtime, XmlNodeList Source)
	{
		// The list is required up front because getCount and get dereference it without checking.
		if (Source == null)
			throw new NullPointerException("Source == null");
		
		m_runtime = Runtime;
		mWrappedNodeList = Source;

		m_typeinfo = new Hashtable<String, IRuntimeTypeInfo>();
	}
	
	@Override
	public String getName()
	{
		return "XmlNodeList";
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
		// "count" and "getcount" both lead to getCount. Any name not listed returns null instead
		// of throwing.
		String strTmp = FunctionName.toLowerCase();
		if (strTmp.equals("count"))
			return getCount();
		
		if (strTmp.equals("getcount"))
			return getCount();
		
		if (strTmp.equals("get"))
			return get(FunctionParams);
		
		return null;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName)
	{
		IRuntimeTypeInfo info;
		String strTmp = ElementName.toLowerCase();
		if (m_typeinfo.containsKey(strTmp))
			info = m_typeinfo.get(strTmp); 
		else {
			XoneVBSTypeInfoHolder ti = null;
			// Both spellings share one description but are cached under separate keys.
			if (strTmp.equals("count") || strTmp.equals("getcount")) {
				ti = new XoneVBSTypeInfoHolder("Count", RuntimeTypeInfoType.RTTI_FUNCTION);
				m_typeinfo.put(strTmp, ti);
			} 
			else if (strTmp.equals("get")) {
				ti = new XoneVBSTypeInfoHolder("SelectSingleNode", RuntimeTypeInfoType.RTTI_FUNCTION);
				ti.AddParam("index", 6, false);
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
		XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName, this, m_runtime, GetTypeInfo(PropertyName));
		pm.setParameters(PropertyParams);
		return pm;
	}

	@ScriptAllowed
	public int count() {
		return getCount();
	}

	@ScriptAllowed
	public int getCount() {
		return mWrappedNodeList.count();
	}
	
	@ScriptAllowed
	public XoneXmlObjectWrapper get(Object... FunctionParams) throws Exception {
		String FunctionName = "Get";
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		// SafeToInt falls back to -1 for a value it cannot convert. An unconvertible index and an
		// explicit -1 therefore both raise Invalid index.
		int nIndex = NumberUtils.SafeToInt(FunctionParams[0], -1);
		if(nIndex == -1)
			throw new Exception(FunctionName + "(): Invalid index");
		
		// Each call builds a new wrapper, so fetching the same index twice gives two wrappers over
		// one node.
		return new XoneXmlObjectWrapper(m_runtime, mWrappedNodeList.get(nIndex));  
	}
	
	

}
