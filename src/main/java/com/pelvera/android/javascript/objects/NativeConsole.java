/*
 * Exposes console-style log, debug, error and info calls to scripts. All four send the message
 * unchanged to XOneJavascript.DebugLog, so they differ only in name.
 */
package com.pelvera.android.javascript.objects;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;

@ScriptAllowed
public class NativeConsole {
    @ScriptAllowed
    public static void log(String sMessage){
        XOneJavascript.DebugLog(sMessage);
    }

    @ScriptAllowed
    public static void debug(String sMessage){
        XOneJavascript.DebugLog(sMessage);
    }

    @ScriptAllowed
    public static void error(String sMessage){
        XOneJavascript.DebugLog(sMessage);
    }

    @ScriptAllowed
    public static void info(String sMessage){
        XOneJavascript.DebugLog(sMessage);
    }
}
