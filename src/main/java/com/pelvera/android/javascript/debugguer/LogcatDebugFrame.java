package com.pelvera.android.javascript.debugguer;

import android.util.Log;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;

/**
 * The DebugFrame that LogcatDebugger hands every traced script: it writes the entry, each line
 * change, exceptions, debugger statements and the exit to the Android log.
 */
public class LogcatDebugFrame implements DebugFrame {
    public static final String TAG = "XoneJavaScript";

    @Override
    public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
        Log.d(TAG, "Enter, arguments: " + (args == null ? 0 : args.length));
    }

    @Override
    public void onLineChange(Context cx, int lineNumber) {
        Log.d(TAG, "Line: " + lineNumber);
    }

    @Override
    public void onExceptionThrown(Context cx, Throwable ex) {
        Log.d(TAG, "Exception thrown: " + ex, ex);
    }

    @Override
    public void onExit(Context cx, boolean byThrow, Object resultOrException) {
        if (byThrow)
            Log.d(TAG, "Exit by exception: " + resultOrException);
        else
            Log.d(TAG, "Exit, result: " + (resultOrException instanceof Scriptable
                    ? "[object " + ((Scriptable) resultOrException).getClassName() + "]" : Context.toString(resultOrException)));
    }

    @Override
    public void onDebuggerStatement(Context cx) {
        Log.d(TAG, "debugger statement");
    }
}
