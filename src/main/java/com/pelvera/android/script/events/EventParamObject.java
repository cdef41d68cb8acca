/*
 * Base for the event objects handed to scripts. It implements the runtime object contract by
 * answering names through Invoke, describing them through GetTypeInfo and handing out one cached
 * property manager per lowercase name. The constructor sets the application and manager cache,
 * then registers target and scope. Subclass constructors run afterwards and add their own names to
 * the same table. Invoke maps "scope" to objItem, so the owning object must be set before scripts
 * use it.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneApplication;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;

@ScriptAllowed
public abstract class EventParamObject implements IRuntimeObject 
{
	@ScriptAllowed
	public IXoneObject objItem;
	
	@ScriptAllowed
	public Object data;
	
	@ScriptAllowed
	public String target;
	
    /**
     * Maps lowercase member names to type info. Subclasses add to it, so every key must be
     * lowercase to be found.
     */
    protected java.util.Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;
    protected XoneApplication _appData;
    /**
     * Caches each property manager by lowercase name, so repeated access to a property gets the
     * same manager.
     */
    private java.util.Hashtable<String, IRuntimePropertyManager> m_propManagers; 
	
	public EventParamObject(XoneApplication appData) 
	{
		this._appData = appData;
		this.m_propManagers = new java.util.Hashtable<String, IRuntimePropertyManager>();
		
		CreateTypeInfoData();
	}
	
	private void CreateTypeInfoData()
    {
        if(m_lstTypeInfoList==null) m_lstTypeInfoList = new java.util.Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder typeInfo;

        typeInfo = new XoneVBSTypeInfoHolder("target", RuntimeTypeInfoType.RTTI_PROPERTY);
        this.m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(java.util.Locale.US), typeInfo);
        
        // scope has no field of its own; Invoke answers it with objItem.
        typeInfo = new XoneVBSTypeInfoHolder("scope", RuntimeTypeInfoType.RTTI_PROPERTY);
        this.m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(java.util.Locale.US), typeInfo);
    }

	@Override
	public String getName() 
	{
		return "EventObject";
	}

	@Override
	public String getDefaultMethod() 
	{
		// Using target as the default member means a script that uses the event object without
		// naming a member gets the target name.
		return "target";
	}

	@Override
	public IRuntimeScope getScope() 
	{
		return this._appData.getScope();
	}

	@Override
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception 
	{
        String sFunctionName = FunctionName.toLowerCase(java.util.Locale.US);
        
        if (sFunctionName.equals("target")) return target;
        if (sFunctionName.equals("scope")) return objItem;
        
        // An unknown name raises an error only when an owning object is set; without one it
        // quietly yields null.
        if(objItem != null)
        {
            throw new XoneScriptException("Funcion/Metodo/Propiedad '" + FunctionName + "' no implementada." , -1, this._appData.getCurrentCodeLine());
        }
		
		return null;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) 
	{
        String sElem = ElementName.toLowerCase(java.util.Locale.US);
        
        // Names missing from the table give null rather than an exception.
        if(this.m_lstTypeInfoList.containsKey(sElem))
        {
            return this.m_lstTypeInfoList.get(sElem);
        }
        else
        {
            return null;
        }
	}

	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams)
			throws XoneScriptException 
	{
	    Object retVal;
		
	    // The lookup key is lowercased, so differently cased names share one manager.
	    if (this.m_propManagers.containsKey(PropertyName.toLowerCase(java.util.Locale.US)))
        {
	    	retVal = this.m_propManagers.get(PropertyName.toLowerCase(java.util.Locale.US));
        }
        else
        {
        	// Only a newly created manager gets PropertyParams; a cached manager is returned
        	// without the new parameters.
        	retVal = new XoneVBSPropertyManager(PropertyName, this, this._appData, this.GetTypeInfo(PropertyName));
        	((XoneVBSPropertyManager) retVal).setParameters(PropertyParams);
            ((java.util.Hashtable) this.m_propManagers).put(PropertyName.toLowerCase(java.util.Locale.US), retVal);
        }

	    return retVal;
	}

	/**
	 * Clears and drops both tables; any error during cleanup is printed and not rethrown.
	 */
	@Override
	public void finalize()
	{
		try
		{
            if (this.m_lstTypeInfoList != null) 
            {
            	this.m_lstTypeInfoList.clear();
            	this.m_lstTypeInfoList = null;
            }
            
            if (this.m_propManagers != null) 
            {
            	this.m_propManagers.clear();
            	this.m_propManagers = null;
            }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
