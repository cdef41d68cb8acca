/*
 * Hooks into Rhino's debugger so that entering a named script, a function or a generated script is
 * logged through XOneJavascript.DebugLog. Rhino asks getFrame for a frame for each script or
 * function. Sources with no name, or with the internal debug tag, get no frame. Every other source
 * gets the same shared LogcatDebugFrame.
 */
package com.pelvera.android.javascript.debugguer;

import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

public class LogcatDebugger implements Debugger {
    /**
     * A single frame instance, created with the debugger, is handed out for every traced script.
     */
    private LogcatDebugFrame mLogger;

    public LogcatDebugger() {
        mLogger = new LogcatDebugFrame();
    }

    @Override
    public void handleCompilationDone(Context cx, DebuggableScript functionOrScript, String source) {
    }

    @Override
    public DebugFrame getFrame(Context cx, DebuggableScript functionOrScript) {
        DebugFrame frame = null;
        String sSourceName = functionOrScript.getSourceName();

        if (TextUtils.isEmpty(sSourceName) || (sSourceName.compareTo("DebugTagInternal") == 0)) {
            return frame;
        }

        if (functionOrScript.isFunction()) {
            String sFunction = functionOrScript.getFunctionName();

            // Unnamed functions and the runJavascript wrapper are both reported as anonymous.
            if (TextUtils.isEmpty(sFunction) || sFunction.compareTo("runJavascript") == 0) {
                XOneJavascript.DebugLog("Entering anonymous function");
            } else {
                XOneJavascript.DebugLog("Entering function: " + sFunction);
            }
        }

        if (functionOrScript.isGeneratedScript()) {
            XOneJavascript.DebugLog("Entering generated script");
        }

        frame = mLogger;

        return frame;
    }
}
