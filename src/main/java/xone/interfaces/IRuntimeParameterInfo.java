package xone.interfaces;

/**
 * One formal parameter of a runtime member.
 */
public interface IRuntimeParameterInfo {
	/**
	 * 1 text, 2 and 3 integer, 4 date, 5 decimal; other codes are passed as they come.
	 */
	public abstract int getType();

	public abstract boolean isOptional();
}
