package xone.interfaces;

/**
 * A node of a parsed script, remembering the source line it came from.
 */
public abstract class VbsNode {
	protected int codeLine;

	public VbsNode(int CodeLine) {
		codeLine = CodeLine;
	}

	public int getCodeLine() {
		return codeLine;
	}

	/**
	 * A short text naming the node and its line, for logs.
	 */
	public String getLine() {
		return getClass().getSimpleName() + " line " + codeLine;
	}

	public abstract void Dump(int TabCount);
}
