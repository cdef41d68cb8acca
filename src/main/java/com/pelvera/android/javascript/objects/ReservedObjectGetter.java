/*
 * Backs a script function that returns one named reserved object from the app's object factory.
 * The object is fetched on the first call, wrapped for scripts with Context.javaToJS and cached.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObjectFactory;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import xone.interfaces.IRuntimeObject;
import xone.utils.StringUtils;

public class ReservedObjectGetter extends BaseFunction {
    private final IXoneAndroidApp mApp;
    private final Scriptable mScope;
    private final String sReservedObjectName;
    private Object mObject;

    public ReservedObjectGetter(IXoneAndroidApp app, Scriptable scope, final String sReserved)
    {
        super();

        mApp = app;
        mScope = scope;
        sReservedObjectName = sReserved;
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // The wrapper uses the scope given at construction, not the scope of the call. Once it is
        // non-null, the same wrapper is returned on every later call, and arguments are ignored.
        if (mObject == null){
            IScriptRuntime mAppData = (IScriptRuntime)mApp.appData();
            IXoneObjectFactory mObjectFactory = mAppData.getObjectFactory();
            IRuntimeObject mReservedObject = mObjectFactory.GetReservedObject(StringUtils.SafeToString(sReservedObjectName));
            mObject = Context.javaToJS(mReservedObject, mScope);
        }

        return mObject;
    }
}
