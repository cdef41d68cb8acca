package xone.interfaces;

import com.pelvera.interfaces.IScriptRuntime;

import xone.scripting.vbscript.VbsFScript;

/**
 * Base of the executable statements of a parsed script.
 */
public abstract class ExecuteItem extends VbsNode implements IExecuteItem {
	/**
	 * The parsed source that produced this item; set on the script once parsing ends.
	 */
	protected VbsFScript m_owner;

	public ExecuteItem(int CodeLine) {
		super(CodeLine);
	}

	public void setOwner(VbsFScript Owner) {
		m_owner = Owner;
	}

	public abstract void Execute(IScriptRuntime Runtime) throws Exception;

	public abstract void Dump(int TabCount);

	/**
	 * Returns TabCount tab characters, or an empty string when TabCount is zero or negative.
	 */
	protected String GenerateLeader(int TabCount) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < TabCount; i++)
			sb.append('\t');
		return sb.toString();
	}
}
