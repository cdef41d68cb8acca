/*
 * Wraps one Android BluetoothDevice as a script runtime object whose properties are read by name
 * through Invoke. The constructor stores the runtime and device, then fills a lowercase-keyed
 * table of type info that GetTypeInfo reads. GetPropertyManager pairs a property name with that
 * type info for the scripting layer. Invoke answers "name", "macaddress", "bondstate" and
 * "deviceclass", but only the first two are entered in the type table.
 */
package com.pelvera.android.script.runtimeobjects;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;

public class BluetoothDeviceScript implements IRuntimeObject {

	private IScriptRuntime m_runtime;
	/**
	 * Keyed by the lowercased member name, so lookups must lowercase their input too.
	 */
	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;
	
	private BluetoothDevice mDevice;
	
	
	public BluetoothDeviceScript(IScriptRuntime runtime, BluetoothDevice aDevice){
		m_runtime = runtime;
		mDevice = aDevice;
		CreateTypeInfoData();
	}

    public String getName(){
        return BluetoothDeviceScript.class.getSimpleName();
    }

    public String getDefaultMethod(){
        return "";
    }
    public IRuntimeScope getScope(){
        return m_runtime.getCurrentScope();
    }
    
	/**
	 * Must run before GetTypeInfo or GetPropertyManager, since both read this table; the
	 * constructor calls it for that reason.
	 */
	private void CreateTypeInfoData(){
		m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder ti = null;

        //PROPERTY Name
        ti = new XoneVBSTypeInfoHolder("name", RuntimeTypeInfoType.RTTI_PROPERTY);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);

    	//PROPERTY MacAddress
        ti = new XoneVBSTypeInfoHolder("macaddress", RuntimeTypeInfoType.RTTI_PROPERTY);
        m_lstTypeInfoList.put(ti.getName().toLowerCase(Locale.US), ti);
	}

    /**
     * Member names match case-insensitively, so "MacAddress" and "macaddress" both reach the same
     * branch.
     */
    public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception{
        String sMemberNameLowerCase = FunctionName.toLowerCase();

        // Only type 2 can return a value; every other type throws, which keeps the object
        // read-only from script.
        switch(FunctionType) {
            case 0:
                throw new Exception(this.getName() + ": Funci\u00ef\u00bf\u00bdn " + FunctionName + " no implementada.");

            case 1:
                throw new Exception(this.getName() + ": Las propiedades son de s\u00ef\u00bf\u00bdlo lectura.");

            case 2:
                if (sMemberNameLowerCase.compareTo("name") == 0) {
                    return mDevice.getName();
                } else if (sMemberNameLowerCase.compareTo("macaddress") == 0) {
                    return mDevice.getAddress();
                }  else if (sMemberNameLowerCase.compareTo("bondstate") == 0) {
                    // Maps the Android bond constants to strings, for example BOND_BONDED gives
                    // "bonded".
                    int nBondState = mDevice.getBondState();
                    switch (nBondState) {
                        case BluetoothDevice.BOND_NONE:
                            return "none";
                        case BluetoothDevice.BOND_BONDING:
                            return "bonding";
                        case BluetoothDevice.BOND_BONDED:
                            return "bonded";
                    }
                } else if (sMemberNameLowerCase.compareTo("deviceclass") == 0) {
                    // Returns the device class as a boxed int, or null when the device reports no
                    // class.
                    BluetoothClass btClass = mDevice.getBluetoothClass();
                    if (btClass == null) {
                        return null;
                    }
                    return btClass.getDeviceClass();
                }
                // Unknown property, or a bond state outside the known values
                throw new Exception(this.getName() + ": Propiedad " +FunctionName + " no implementada.");
            default:
                throw new Exception(this.getName() + ": La propiedad " + FunctionName + " es de s\u00ef\u00bf\u00bdlo lectura.");
        }
    }
	
	public IRuntimeTypeInfo GetTypeInfo(String ElementName){
		// Unknown names give null rather than throwing, as do "bondstate" and "deviceclass", which
		// have no table entry.
		String key = ElementName.toLowerCase();
		return (m_lstTypeInfoList.containsKey(key)) ? m_lstTypeInfoList.get(key): null;
	}
	
    public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException{
        // The type info may be null for names missing from the table; the manager is built either
        // way.
        XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName, this, this.m_runtime, GetTypeInfo(PropertyName));
        pm.setParameters(PropertyParams);
        return pm;
    }
}
