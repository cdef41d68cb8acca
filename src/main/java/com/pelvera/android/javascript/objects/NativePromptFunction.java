/*
 * Backs the script prompt function by calling the prompt method of the user interface object
 * through reflection with the script's arguments and returning its answer.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.interfaces.IXoneAndroidApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class NativePromptFunction extends BaseFunction {
    private IXoneAndroidApp mApp;
    private Method mPrompt;

    public NativePromptFunction(IXoneAndroidApp app)
    {
        super();

        mApp = app;
        if (mApp == null)
            throw new NullPointerException("NativePromptFunction(): mApp == null");
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
    {
        // The message and, when given, the second argument are converted to Strings in place
        // before the whole array goes to prompt.
        args[0] = Context.jsToJava(args[0], String.class);
        // The second argument is optional, so its conversion is guarded by the array length, while
        // the first must be present.
        if (args.length > 1)
            args[1] = Context.jsToJava(args[1], String.class);

        Object mUi = mApp.appData().getUserInterface();

        try {
            // The prompt Method is cached after the first lookup, which uses the class of the UI
            // object at that time.
            if (mPrompt == null)
                mPrompt = mUi.getClass().getMethod("prompt", new Class[]{Object[].class});

            // The args array itself becomes the one Object[] parameter, so prompt sees the
            // converted values.
            Object[] mArray = new Object[]{args};
            return mPrompt.invoke(mUi, mArray);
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
