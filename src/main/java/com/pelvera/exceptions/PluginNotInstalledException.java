/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.pelvera.exceptions;

public class PluginNotInstalledException extends RuntimeException 
{
	private static final long serialVersionUID = 3491537882583246624L;

	public PluginNotInstalledException(String sMessage)
	{
		super(sMessage);
	}
}
