package com.pelvera.interfaces;

/**
 * A script item that can be assigned a value.
 */
public interface IAssignable {
	public abstract void AssignValue(Object Value) throws Exception;

	/**
	 * Assigns one element of an array item.
	 */
	public abstract void AssignValue(Object Value, int[] IndexList) throws Exception;
}
