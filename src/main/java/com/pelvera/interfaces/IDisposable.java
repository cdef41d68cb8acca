package com.pelvera.interfaces;

/**
 * An object that frees what it holds when told to.
 */
public interface IDisposable {
	/**
	 * Returns true when the object was released.
	 */
	public abstract boolean dispose();
}
