package com.pelvera.interfaces;

/**
 * A script item whose value can be read.
 */
public interface IReadable {
	public abstract Object getValue() throws Exception;

	/**
	 * Reads one element of an array item.
	 */
	public abstract Object getValue(int[] IndexList) throws Exception;
}
