/*
 * Script-visible scroll event object that exposes deltas, scroll position and size to scripts.
 * Scripts reach the values through Invoke, which matches names case-insensitively, and through
 * GetTypeInfo, which finds them in the type-info table that the constructor extends. Nothing here
 * assigns the public fields, so their values must be set on the instance before a script reads
 * them.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;

import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.core.XoneApplication;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@ScriptAllowed
public class EventOnScroll extends EventParamObject
{
    @ScriptAllowed
    public int dx;
    
    @ScriptAllowed
    public int dy;
    
    @ScriptAllowed
    public int scrollX;

    @ScriptAllowed
    public int scrollY;
    
    @ScriptAllowed
    public int width;

    @ScriptAllowed
    public int height;
    
	public EventOnScroll(XoneApplication appData) 
	{
		super(appData);
		
		// The base constructor has already put target and scope in the table, so this call adds
		// the six scroll properties beside them.
		CreateTypeInfoData();
	}

    @Override
    public Object Invoke(String FunctionName, int FunctionType,	Object[] FunctionParams) throws Exception 
    {
        // Lowercasing with Locale.US makes lookups case-insensitive, so a script's "ScrollX" and
        // "scrollx" both reach scrollX.
        String sFunctionName = FunctionName.toLowerCase(java.util.Locale.US);
        
        if (sFunctionName.equals("dx")) return dx;
        if (sFunctionName.equals("dy")) return dy;
        if (sFunctionName.equals("scrollx")) return scrollX;
        if (sFunctionName.equals("scrolly")) return scrollY;
        if (sFunctionName.equals("width")) return width;
        if (sFunctionName.equals("height")) return height;
        
        // Any other name, including target and scope, goes to the base class, which may throw for
        // unknown names.
        return super.Invoke(FunctionName, FunctionType, FunctionParams);
    }

    /**
     * Registers each scroll property under its lowercase name, the same key GetTypeInfo builds
     * from the requested name.
     */
    private void CreateTypeInfoData()
    {
        // The base class normally creates the table first; the null check keeps its entries
        // instead of replacing the table.
        if(m_lstTypeInfoList==null) m_lstTypeInfoList = new java.util.Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder typeInfo;

        typeInfo = new XoneVBSTypeInfoHolder("dx", RuntimeTypeInfoType.RTTI_PROPERTY);
        this.m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(java.util.Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("dy", RuntimeTypeInfoType.RTTI_PROPERTY);
        this.m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(java.util.Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("scrollX", RuntimeTypeInfoType.RTTI_PROPERTY);
        this.m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(java.util.Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("scrollY", RuntimeTypeInfoType.RTTI_PROPERTY);
        this.m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(java.util.Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("width", RuntimeTypeInfoType.RTTI_PROPERTY);
        this.m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(java.util.Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("height", RuntimeTypeInfoType.RTTI_PROPERTY);
        this.m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(java.util.Locale.US), typeInfo);
    }

}
