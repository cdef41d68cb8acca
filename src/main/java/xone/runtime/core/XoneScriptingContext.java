/*
 * Holds the state of a VBScript run: a global scope, a stack of nested scopes, the parser and
 * parsed script, the current line and a running flag. ParseScript must succeed before Execute,
 * which runs the parsed script against the host. EnterScope and LeaveScope come in pairs. A null
 * current scope means the global scope is in effect.
 */
package xone.runtime.core;

import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneApp;

import java.util.Stack;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.XoneScriptException;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.scripting.XoneVBSRuntimeScope;
import xone.scripting.vbscript.VbsFScript;
import xone.scripting.vbscript.VbsScript;

public class XoneScriptingContext {
	private IScriptRuntime m_host;
	private IRuntimeScope m_globalScope;
	private IRuntimeScope m_currentScope;
	private Stack<IRuntimeScope> m_stkScopes;
	private Vector<VbsScript> m_lstIncludedScripts;
	private int m_nCurrentLine;
	private VbsFScript m_parser;
	private VbsScript m_parsedScript;
	private boolean m_bExecuting;
	private XoneMessageHolder m_messages;
	
	public XoneScriptingContext(IScriptRuntime Host) {
		m_host = Host;
		// The host must also implement IXoneApp; otherwise this cast throws ClassCastException.
		IXoneApp app = (IXoneApp)m_host;
		m_messages = app.getMessageHolder();
		m_globalScope = new XoneVBSRuntimeScope(null, m_messages, true);
		m_stkScopes = new Stack<IRuntimeScope>();
		m_lstIncludedScripts = new Vector<VbsScript>();
	}

	public IRuntimeScope getGlobalScope() {
		return m_globalScope;
	}
	
	public IRuntimeScope getCurrentScope() {
		return m_currentScope != null ? m_currentScope : m_globalScope;
	}

	public int getCurrentCodeLine() {
		return m_nCurrentLine;
	}

	public void setCurrentCodeLine(int value) {
		m_nCurrentLine = value;
	}
	
	public VbsScript getCurrentScript() {
		return m_parsedScript;
	}
	
	public void setCurrentScript(VbsScript value) {
		m_parsedScript = value;
	}	
	
	public VbsFScript getParsedScript() {
		return m_parser;
	}
	
	public void EnterScope(IRuntimeObject Item) {
		// The first scope entered has no predecessor to push, so leaving it sets the current scope
		// back to null, which means global.
		if(m_currentScope != null)
			m_stkScopes.push(m_currentScope);
		m_currentScope = new XoneVBSRuntimeScope(Item, m_messages);
		// -1 marks the line as unknown until execution inside the new scope reports one.
		this.setCurrentCodeLine(-1);
	}	
	
	public void LeaveScope() throws Exception {
		// An extra LeaveScope with an empty stack just falls back to global and does not throw.
		if(m_stkScopes.size() <= 0)
			m_currentScope = null;
		else
			m_currentScope = m_stkScopes.pop();
		m_nCurrentLine = -1;
	}
	
	public void SetNamedItem(IRuntimeObject Item) {
		if(m_currentScope != null)
			m_currentScope.SetNamedItem(Item);
		else
			m_globalScope.SetNamedItem(Item);
	}
	
	/**
	 * Each call builds a new parser and replaces the current script. It returns false when RunCode
	 * yields no script.
	 */
	public boolean ParseScript(String ModuleName, String ScriptText) throws XoneScriptException {
		m_parser = new VbsFScript(ModuleName, m_messages);
		m_parser.AddLines(ScriptText);
		m_parsedScript = m_parser.RunCode();
		return m_parsedScript != null ? true : false;
	}
	
	public void Execute() throws Exception { 
		if(m_parsedScript == null)
			throw new XoneScriptException("No se puede ejecutar este contexto porque no tiene script asignado.",-1,getCurrentCodeLine());
		m_bExecuting = true;
		try {
			m_parsedScript.Execute(m_host);
		} finally {
			m_bExecuting = false;
		}
	}
	
	public boolean IsExecuting() {
		return m_bExecuting;
	}
	
	/**
	 * Resets only the scopes, with a fresh global scope. The parsed script, parser and included
	 * scripts are kept.
	 */
	public void Clear() {
		m_stkScopes.removeAllElements();
		m_currentScope = null;
		m_globalScope =  new XoneVBSRuntimeScope(null, m_messages, true);
	}
	
	public void AddIncludedScript(VbsScript script) {
		m_lstIncludedScripts.addElement(script);
	}

	Vector<VbsScript> GetIncludedScripts() {
		return m_lstIncludedScripts;
	}
	
}
