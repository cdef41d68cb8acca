package xone.interfaces;

import com.pelvera.interfaces.IScriptRuntime;

/**
 * A statement of a parsed script.
 */
public interface IExecuteItem {
	public abstract void Execute(IScriptRuntime Runtime) throws Exception;

	public abstract void Dump(int TabCount);

	public abstract int getCodeLine();
}
