package com.pelvera.interfaces;

/**
 * The script debugger as the running blocks see it: breakpoints, pending breaks and the block being
 * stepped.
 */
public interface IDebugger {
	public abstract boolean CheckBreakpoint(String ModuleName, int CodeLine);

	public abstract void Break(boolean PropagateBreak);

	public abstract boolean getBreakPending();

	public abstract boolean getPropagateBreak();

	public abstract void InstructionReady();

	public abstract void InstructionCompleted();

	public abstract void ScopeChanged();

	/**
	 * The block being stepped through (a VbsBlock), or null.
	 */
	public abstract Object getCurrentBlock();

	public abstract void setCurrentBlock(Object value);
}
