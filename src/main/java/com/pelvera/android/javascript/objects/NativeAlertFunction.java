/*
 * Backs the script alert function. The first argument is turned into a Java String and shown
 * through the msgBox method of the user interface object. That method is found by reflection on
 * the first call and cached.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class NativeAlertFunction extends BaseFunction {
    private IXoneAndroidApp mApp;
    private Method mMsgBox;

    public NativeAlertFunction(IXoneAndroidApp app)
    {
        super();

        mApp = app;

        if (mApp == null)
            throw new NullPointerException("NativeAlertFunction(): mApp == null");
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // Needs at least one argument; any further arguments are ignored.
        args[0] = Context.jsToJava(args[0], String.class);

        Object mUi = mApp.appData().getUserInterface();

        try {
            if (mMsgBox == null)
                mMsgBox = mUi.getClass().getMethod("msgBox", new Class[]{Object[].class});

            // msgBox takes a single Object[] holding the message, an empty string and 0.
            Object[] mArray = new Object[]{args[0], "", 0};
            return mMsgBox.invoke(mUi, new Object[]{mArray});
        }
        catch (NoSuchMethodException ex){
            // Reflection failures are rethrown unchecked, so the script call fails.
            throw new RuntimeException(ex);
        }
        catch (InvocationTargetException ex){
            throw new RuntimeException(ex);
        }
        catch (IllegalAccessException ex){
            throw new RuntimeException(ex);
        }
    }
}
