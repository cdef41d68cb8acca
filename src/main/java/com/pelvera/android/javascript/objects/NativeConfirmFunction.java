/*
 * Backs the script confirm function by calling the confirm method of the user interface object
 * through reflection and returning its result to the script.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class NativeConfirmFunction extends BaseFunction {
    private IXoneAndroidApp mApp;
    private Method mConfirm;

    public NativeConfirmFunction(IXoneAndroidApp app)
    {
        super();

        mApp = app;
        if (mApp == null)
            throw new NullPointerException("NativeConfirmFunction(): mApp == null");
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // Only the first argument is converted to a String; the rest pass through as script
        // values.
        args[0] = Context.jsToJava(args[0], String.class);

        Object mUi = mApp.appData().getUserInterface();

        try {
            // The Method is looked up on the class of the UI object seen on the first call and
            // reused afterwards.
            if (mConfirm == null)
                mConfirm = mUi.getClass().getMethod("confirm", new Class[]{Object[].class});

            // Wrapping args makes the whole argument array the single Object[] parameter of
            // confirm.
            Object[] mArray = new Object[]{args};
            return mConfirm.invoke(mUi, mArray);
        }
        catch (NoSuchMethodException ex){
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
