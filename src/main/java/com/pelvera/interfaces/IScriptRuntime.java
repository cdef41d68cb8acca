package com.pelvera.interfaces;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneApplication;

/**
 * The host that runs scripts: it keeps the scopes and their named items, the current line, the
 * messages, the error state, the debugger and the factory of script objects.
 */
public interface IScriptRuntime {
	public abstract IRuntimeScope getCurrentScope();

	public abstract int getCurrentCodeLine();

	public abstract void setCurrentCodeLine(int value);

	/**
	 * The localized text for Key, or Default when there is none.
	 */
	public abstract String GetMessage(String Key, String Default);

	/**
	 * Looks the name up in the current scope and then in the global one.
	 */
	public abstract IRuntimeObject GetNamedItem(String ObjectName, int Purpose) throws XoneScriptException;

	/**
	 * Declares a variable in the current scope; Dimensions is null for a plain variable.
	 */
	public abstract void AddVariable(String VarName, int[] Dimensions) throws XoneScriptException;

	public abstract void EnterScope(IRuntimeObject Item);

	public abstract void LeaveScope() throws Exception;

	public abstract void RegisterError(int Code, String Description);

	public abstract IDebugger getDebugger();

	public abstract IXoneObjectFactory getObjectFactory();

	/**
	 * The application that gives the locale and the Android context for formatting.
	 */
	public abstract XoneApplication getLocale();
}
