/*
 * Script-visible touch event object that exposes a touch point, a translation and a scale factor.
 * translateEvent fills all five values with the target and owning object. Invoke serves them to
 * scripts by case-insensitive name, and the constructor adds matching entries to the type-info
 * table so GetTypeInfo can describe them.
 */
package com.pelvera.android.script.events;

import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.core.XoneApplication;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@ScriptAllowed
public class EventOnTouch extends EventParamObject 
{
    @ScriptAllowed
    public int X;
    
    @ScriptAllowed
    public int Y;
    
    @ScriptAllowed
    public int translateX;
    
    @ScriptAllowed
    public int translateY;
    
    @ScriptAllowed
    public float scale;
    
	public EventOnTouch(XoneApplication appData) 
	{
		super(appData);
		
		// Runs after the base constructor has created the table with target and scope, so these
		// entries are added to it.
		CreateTypeInfoData();
	}

    @Override
    public Object Invoke(String FunctionName, int FunctionType,	Object[] FunctionParams) throws Exception 
    {
        // Lowercasing means a script asking for "x" or "X" gets the same field.
        String sFunctionName = FunctionName.toLowerCase(java.util.Locale.US);
        
        if (sFunctionName.equals("x")) return X;
        if (sFunctionName.equals("y")) return Y;
        if (sFunctionName.equals("translatex")) return translateX;
        if (sFunctionName.equals("translatey")) return translateY;
        // scale comes back as a boxed Float; the other four values come back as boxed Integers.
        if (sFunctionName.equals("scale")) return scale;
        
        // Unmatched names fall through to the base class for target and scope.
        return super.Invoke(FunctionName, FunctionType, FunctionParams);
    }

    /**
     * Keys are lowercased, for example "translateX" is stored as "translatex" to match
     * GetTypeInfo's lookup.
     */
    private void CreateTypeInfoData()
    {
        // Keeps the table the base class already created rather than replacing it.
        if(m_lstTypeInfoList==null) m_lstTypeInfoList = new java.util.Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder typeInfo;

        typeInfo = new XoneVBSTypeInfoHolder("X", RuntimeTypeInfoType.RTTI_PROPERTY);
        this.m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(java.util.Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("Y", RuntimeTypeInfoType.RTTI_PROPERTY);
        this.m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(java.util.Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("translateX", RuntimeTypeInfoType.RTTI_PROPERTY);
        this.m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(java.util.Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("translateY", RuntimeTypeInfoType.RTTI_PROPERTY);
        this.m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(java.util.Locale.US), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("scale", RuntimeTypeInfoType.RTTI_PROPERTY);
        this.m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(java.util.Locale.US), typeInfo);
    }

    /**
     * Overwrites every touch value and the target in one call, so each touch leaves no stale field
     * behind.
     */
    public void translateEvent(String sProp, IXoneObject objItem, int X, int Y, int translateX, int translateY, float scale)
    {       
        this.target = sProp;
        this.objItem = objItem;
        this.X = X;
        this.Y = Y;
        this.translateX = translateX;
        this.translateY = translateY;
        this.scale = scale;
    }
}
