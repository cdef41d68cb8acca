package com.pelvera.interfaces;

/**
 * The last error of the application: its number, text and the SQL that failed.
 */
public interface IXoneError {
	public abstract int getNumber();

	public abstract String getDescription();

	public abstract String getFailedSql();

	public abstract void Clear();
}
