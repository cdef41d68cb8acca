/*
 * Exposes read-only device readings to the script runtime as named properties. Battery level,
 * scale, temperature and voltage come from the sticky battery broadcast, and network byte counters
 * come from TrafficStats. The constructor fills a name-to-type-info table that GetTypeInfo and
 * GetPropertyManager consult. Invoke routes reads to GetProperty, which matches the name ignoring
 * case and queries the system on each call, so nothing is cached. Property writes and any other
 * call type end in an exception.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.BatteryManager;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Hashtable;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;

public class DeviceInfo implements IRuntimeObject{

    /**
     * Maps each exposed property name to its type info; filled once by CreateTypeInfoData and only
     * read afterwards.
     */
    private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList = null;
	private Context mContext = null;
	private IScriptRuntime mRuntime = null;
	
	public DeviceInfo(Context ctx, IScriptRuntime runtime) {
		super();
		// Keeps the application context, so this object does not hold on to a shorter-lived
		// context such as an Activity that was passed in.
		mContext = ctx.getApplicationContext();
		mRuntime = runtime;
		CreateTypeInfoData();
	}
	
    /**
     * Registers ten names, all as RTTI_PROPERTY; a property added to GetProperty also needs an
     * entry here for GetTypeInfo and GetPropertyManager to find its type info.
     */
    private void CreateTypeInfoData() {
        m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

        XoneVBSTypeInfoHolder ti0 = new XoneVBSTypeInfoHolder("BatteryLevelPercentage",
                RuntimeTypeInfoType.RTTI_PROPERTY);
        m_lstTypeInfoList.put(ti0.getName(),ti0);

        XoneVBSTypeInfoHolder ti1 = new XoneVBSTypeInfoHolder("BatteryLevel",
                RuntimeTypeInfoType.RTTI_PROPERTY);
        m_lstTypeInfoList.put(ti1.getName(),ti1);

        XoneVBSTypeInfoHolder ti2 = new XoneVBSTypeInfoHolder("BatteryMaxLevel",
                RuntimeTypeInfoType.RTTI_PROPERTY);
        m_lstTypeInfoList.put(ti2.getName(),ti2);

        XoneVBSTypeInfoHolder ti3 = new XoneVBSTypeInfoHolder("BatteryScale",
                RuntimeTypeInfoType.RTTI_PROPERTY);
        m_lstTypeInfoList.put(ti3.getName(),ti3);

        XoneVBSTypeInfoHolder ti4 = new XoneVBSTypeInfoHolder("BatteryTemperature",
                RuntimeTypeInfoType.RTTI_PROPERTY);
        m_lstTypeInfoList.put(ti4.getName(),ti4);

        XoneVBSTypeInfoHolder ti5 = new XoneVBSTypeInfoHolder("BatteryVoltage",
                RuntimeTypeInfoType.RTTI_PROPERTY);
        m_lstTypeInfoList.put(ti5.getName(),ti5);

        XoneVBSTypeInfoHolder ti6 = new XoneVBSTypeInfoHolder("TxBytes",
                RuntimeTypeInfoType.RTTI_PROPERTY);
        m_lstTypeInfoList.put(ti6.getName(),ti6);

        XoneVBSTypeInfoHolder ti7 = new XoneVBSTypeInfoHolder("RxBytes",
                RuntimeTypeInfoType.RTTI_PROPERTY);
        m_lstTypeInfoList.put(ti7.getName(),ti7);

        XoneVBSTypeInfoHolder ti8 = new XoneVBSTypeInfoHolder("ThisApplicationTxBytes",
                RuntimeTypeInfoType.RTTI_PROPERTY);
        m_lstTypeInfoList.put(ti8.getName(),ti8);

        XoneVBSTypeInfoHolder ti9 = new XoneVBSTypeInfoHolder("ThisApplicationRxBytes",
                RuntimeTypeInfoType.RTTI_PROPERTY);
        m_lstTypeInfoList.put(ti9.getName(),ti9);
    }

	@Override
	public String getName() {
		// Returns "DeviceInfo", which also prefixes every exception message thrown by this class.
		return DeviceInfo.class.getSimpleName();
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
		// Names match ignoring case, as in GetProperty; unknown names give null.
		for (String sKey : m_lstTypeInfoList.keySet())
			if (sKey.equalsIgnoreCase(ElementName)) return m_lstTypeInfoList.get(sKey);
		return null;
	}

	@Override
	public Object Invoke(String FunctionName, int FunctionType,
			Object[] FunctionParams) throws Exception {
		Object oReturn = null;
        // 2 = property get, 1 = property put
        if (FunctionType == 2)
        	oReturn = GetProperty(FunctionName);
        else if (FunctionType == 1)
        	SetProperty(FunctionName,FunctionParams);
        else
        	throw new Exception(getName() + ": Operación no permitida");
        // Only a get reaches this line, because SetProperty always throws.
        return oReturn;
	}

	private Object GetProperty(String PropertyName) throws Exception {
        Number oReturn = null;
        
        // Each branch compares ignoring case, so "batterylevel" and "BATTERYLEVEL" reach the same
        // branch; a name with no branch falls through to the exception at the end.
        if (PropertyName.compareToIgnoreCase("BatteryLevelPercentage") == 0) {
            // Registering a null receiver for ACTION_BATTERY_CHANGED registers nothing and just
            // returns the last sticky battery intent, a one-off read of the current state; each
            // battery branch repeats this query.
            Intent mBatteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int nCurrentBatteryLevel = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int nMaxBatteryLevel = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Integer arithmetic truncates: level 45 on a scale of 50 gives 4500 / 50 = 90, and
            // level 1 on a scale of 3 gives 33.
            oReturn = nCurrentBatteryLevel * 100 / nMaxBatteryLevel;
        }
        else if (PropertyName.compareToIgnoreCase("BatteryLevel") == 0) {
            Intent mBatteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Raw level on the device's own scale; 0 when the extra is absent.
            oReturn = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        }
        else if (PropertyName.compareToIgnoreCase("BatteryMaxLevel") == 0) {
            Intent mBatteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Defaults to 100 when the intent carries no scale, the same default the percentage
            // branch uses.
            oReturn = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        }
        else if (PropertyName.compareToIgnoreCase("BatteryTemperature") == 0) {
            Intent mBatteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int nBatteryTemperature = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            // The extra is in tenths of a degree Celsius, so 305 becomes 30.5f; a reading of 0
            // comes back as Integer 0 rather than Float, so callers may get either type.
            oReturn = (nBatteryTemperature == 0 ? (Number) Integer.valueOf(0) : Float.valueOf(nBatteryTemperature / 10.0f));
        }
        else if (PropertyName.compareToIgnoreCase("BatteryVoltage") == 0) {
            Intent mBatteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int nBatteryVoltage = mBatteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            // The extra is in millivolts, so 4123 becomes 4.123f volts; 0 again comes back as
            // Integer 0.
            oReturn = (nBatteryVoltage == 0 ? (Number) Integer.valueOf(0) : Float.valueOf(nBatteryVoltage / 1000.0f));
        }
        else if (PropertyName.compareToIgnoreCase("TxBytes") == 0) {
        	// TrafficStats returns a long, boxed here as Long; it counts all interfaces since boot
        	// and may be TrafficStats.UNSUPPORTED (-1) where the device cannot report it.
        	oReturn = TrafficStats.getTotalTxBytes();        	
        }
        else if (PropertyName.compareToIgnoreCase("RxBytes") == 0) {
        	oReturn = TrafficStats.getTotalRxBytes();        	
        }
        else if (PropertyName.compareToIgnoreCase("ThisApplicationTxBytes") == 0) {
        	// Counts only traffic attributed to this application's uid.
        	oReturn = TrafficStats.getUidTxBytes(mContext.getApplicationInfo().uid);        	
        }
        else if (PropertyName.compareToIgnoreCase("ThisApplicationRxBytes") == 0) {
        	oReturn = TrafficStats.getUidRxBytes(mContext.getApplicationInfo().uid);        	
        }
        else
        	throw new Exception(getName() + ": Propiedad " + PropertyName + " no implementada.");
        
        return oReturn;
	}	

	private Object SetProperty(String PropertyName, Object[] FunctionParams) throws Exception {
		// Every property is read-only, so any put fails here.
		throw new Exception(getName() + ": Operación no soportada.");
	}
	
	@Override
	public Object GetPropertyManager(String PropertyName,
			Object[] propertyParams) throws XoneScriptException {

		// GetTypeInfo gives null for an unregistered name, and that null is passed through to the
		// manager unchanged.
		XoneVBSPropertyManager oReturn = new XoneVBSPropertyManager(PropertyName,this,mRuntime,GetTypeInfo(PropertyName));
		oReturn.setParameters(propertyParams);
		return oReturn;
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

	@Override
	public IRuntimeScope getScope() {
		// Looked up on each call, so it follows the runtime's scope at that moment rather than the
		// one at construction.
		return mRuntime.getCurrentScope();
	}
}
