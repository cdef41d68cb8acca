/*
 * Exposes an Android Bundle to two script runtimes: as a Rhino scriptable object, where property
 * reads go to the bundle before the default lookup, and as an IRuntimeObject, where Invoke reads
 * or writes bundle entries by case-insensitive key. The constructor records one lowercase property
 * type-info per bundle key. GetTypeInfo looks those up, and GetPropertyManager passes the result
 * into the property manager it builds. Keys that Invoke adds later get no type-info entry.
 */
package com.pelvera.android.javascript;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;

public class ScriptBundleWrapper extends ScriptableObject implements IRuntimeObject {
    private final Bundle mBundle;
    private static final String NAME = ScriptBundleWrapper.class.getSimpleName();
    /**
     * Keyed by lowercased bundle key and filled once in the constructor; bundle keys that differ
     * only by case collapse to one entry, with the later one replacing the earlier.
     */
    private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList = null;
    // Constructors
    public ScriptBundleWrapper(Bundle mBundle) {
        super();
        if(mBundle==null)
            throw new NullPointerException("mBundle == null");

        this.mBundle = mBundle;
        m_lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();
        final Set<String> sKeys=mBundle.keySet();

        for (String sKey : sKeys) {
            // Lowercasing with Locale.US keeps the mapping independent of the device locale and
            // matches the lowercasing done in GetTypeInfo and Invoke.
            XoneVBSTypeInfoHolder mTypeInfo = new XoneVBSTypeInfoHolder(sKey.toLowerCase(Locale.US), RuntimeTypeInfoType.RTTI_PROPERTY);
            m_lstTypeInfoList.put(mTypeInfo.getName(), mTypeInfo);
        }
}

    @Override
    public String getClassName() {
        return NAME;
    }

    @Override
    public Object getDefaultValue(Class<?> typeHint){
        return toString();
    }

    /**
     * Gets a named property from this object.
     *
     * @param name the name of the property
     * @param start the object in which the lookup began
     * @return the bundle value if the bundle contains {@code name},
     *         otherwise the result of the default lookup.
     */
    @Override
    public Object get(String name, Scriptable start) {
        // This lookup is case-sensitive, unlike Invoke; a name not in the bundle falls back to
        // ScriptableObject's own properties.
        if (mBundle.containsKey(name))
            return mBundle.get(name);

        return super.get(name, start);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception {
        // For example, "Total" becomes "total", so it matches a bundle key "TOTAL" in the loops
        // below.
        final String FunctionNameLowercase = FunctionName.toLowerCase(Locale.US);

        final Set<String> sKeys = mBundle.keySet();

        // FunctionType 1 writes and 2 reads; any other value returns null without touching the
        // bundle.
        switch (FunctionType) {
            case 1: {
                // Store the value under the existing key (matched case-insensitively) or under the given name
                Object mValue = FunctionParams[0];
                String sKeyFound = null;

                // The loop does not stop at a match, so when several keys differ only by case, the
                // last one iterated wins.
                for (final String sKey : sKeys) {
                    final String sKeyLowercase = sKey.toLowerCase(Locale.US);

                    if (sKeyLowercase.compareTo(FunctionNameLowercase) == 0)
                        sKeyFound = sKey;
                }

                // With no match, the name is used exactly as given, so "Total" creates the key
                // "Total"; only String and Integer values are stored, and other types leave the
                // bundle unchanged.
                if (TextUtils.isEmpty(sKeyFound))
                    sKeyFound = FunctionName;

                if (mValue instanceof String)
                    mBundle.putString(sKeyFound, (String) FunctionParams[0]);
                else if (mValue instanceof Integer)
                    mBundle.putInt(sKeyFound, (Integer) FunctionParams[0]);
            }
            break;

            case 2: {
                // Read the value of the key matched case-insensitively
                for (final String sKey : sKeys) {
                    final String sKeyLowercase = sKey.toLowerCase(Locale.US);

                    // Returns the first case-insensitive match; with no match the loop ends and
                    // the method returns null.
                    if (sKeyLowercase.compareTo(FunctionNameLowercase) == 0) {
                        if (mBundle.containsKey(sKey))
                            return mBundle.get(sKey);
                    }
                }
            }
        }

        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String ElementName) {
        // Lowercasing makes lookups match the keys built in the constructor; unknown names yield
        // null.
        final String lowerName = ElementName.toLowerCase(Locale.US);

        IRuntimeTypeInfo typeInfo = null;
        if (m_lstTypeInfoList.containsKey(lowerName))
            typeInfo = m_lstTypeInfoList.get(lowerName);

        return typeInfo;
    }

    @Override
    public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException {

        // The type-info passed here is null when the property was not a bundle key at construction
        // time.
        XoneVBSPropertyManager pm = new XoneVBSPropertyManager(PropertyName, this, null, this.GetTypeInfo(PropertyName));
        pm.setParameters(PropertyParams);

        return pm;
    }
}
