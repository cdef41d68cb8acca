/*
 * Base for runtime objects exposed to scripts under a name. It keeps the runtime and the scope
 * current at construction, and looks up type information by element name.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

public abstract class XoneVBSItem implements IRuntimeObject
{
	protected Hashtable<String, IRuntimeTypeInfo> m_typeInfoList;
	protected String m_strName;

	protected IScriptRuntime m_runtime;
	protected IRuntimeScope m_scope;

	public XoneVBSItem(String ItemName, IRuntimeObject ItemData, IScriptRuntime Executor)
	{
	    this.m_strName = ItemName;
	    this.m_runtime = Executor;
	    if (this.m_runtime!=null){
	    	// The scope is captured once; later scope changes in the runtime are not reflected
	    	// here.
	    	this.m_scope = this.m_runtime.getCurrentScope();
	    }
	}

	public String getName()
	{
		return m_strName;
	}

	public void setName(String value)
	{
		m_strName = value;
	}

	public IRuntimeScope getScope()
	{
		return m_scope;
	}

	public IRuntimeTypeInfo GetTypeInfo(String ElementName)
	{

		IRuntimeTypeInfo info = null;

		if (this.m_typeInfoList != null)
		{
			// Lookups are lower-cased, so the map needs lower-case keys to hit; a null list gives
			// null.
			String strTmp = ElementName.toLowerCase();
			if (m_typeInfoList.containsKey(strTmp))
				info = m_typeInfoList.get(strTmp);	
		}

		return info;
	}

}
