/*
 * Backs a script function that builds an object by name. The first argument, turned into a string,
 * goes to the object factory of the app's script runtime, and the factory's result is returned as
 * is.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObjectFactory;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import xone.utils.StringUtils;

public class NativeCreateObjectFunction extends BaseFunction {
    private IXoneAndroidApp mApp;

    public NativeCreateObjectFunction(IXoneAndroidApp app)
    {
        super();

        mApp = app;

        if (mApp == null)
            throw new NullPointerException("NativeCreateObjectFunction(): mApp == null");
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // The app data must implement IScriptRuntime, otherwise this cast fails.
        IScriptRuntime mAppData = (IScriptRuntime)mApp.appData();
        IXoneObjectFactory mObjectFactory = mAppData.getObjectFactory();

        return mObjectFactory.CreateObject(StringUtils.SafeToString(args[0]));
    }
}
