/*
 * Unchecked exception for script errors, built either from a message or by wrapping a
 * RhinoException as its cause.
 */
package com.pelvera.android.javascript.exceptions;

import org.mozilla.javascript.RhinoException;

public class XOneJavascriptException extends RuntimeException {
    private static final long serialVersionUID = 163026240146533821L;

    public XOneJavascriptException(String sScriptExceptionText)
    {
        super(sScriptExceptionText);
    }

    public XOneJavascriptException(RhinoException ex)
    {
        super(ex);
    }
}
