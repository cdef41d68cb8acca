package xone.interfaces;

import java.util.List;

/**
 * The named items of one running function or of the global level, with the break, exit and
 * error-check state of the code running in it.
 */
public interface IRuntimeScope {
	public abstract String getName();

	public abstract IRuntimeObject getOwner();

	public abstract boolean getIsGlobal();

	public abstract boolean getBreakSignaled();

	public abstract boolean getExitSignaled();

	public abstract IExecuteItem getBreakTarget();

	public abstract IExecuteItem getExitTarget();

	public abstract IRuntimeObject GetNamedItem(String ObjectName, int Purpose);

	public abstract void SetNamedItem(IRuntimeObject Item);

	public abstract void SetNamedItem(String ItemName, IRuntimeObject Item);

	public abstract void AddFormalParameter(IRuntimeObject Item) throws XoneScriptException;

	public abstract void BreakInit();

	public abstract void BreakEnd();

	public abstract void SetBreakTarget(IExecuteItem Target);

	public abstract void Exit();

	public abstract void SetExitTarget(IExecuteItem Target);

	public abstract void ExitComplete();

	public abstract void ActivateErrorCheck();

	public abstract void DeactivateErrorCheck();

	public abstract boolean getErrorCheck();

	public abstract int getCurrentCodeLine();

	public abstract void setCurrentCodeLine(int value);

	public abstract IExecuteItem getCurrentScript();

	public abstract void setCurrentScript(IExecuteItem value);

	public abstract List<String> getLocalVariables();
}
