/*
 * Stand-in for org.xmlrpc.android.XMLRPCException of android-xmlrpc, which is not served by any
 * Maven repository (see README). Only the members that the code calls.
 */
package org.xmlrpc.android;

public class XMLRPCException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message) {
		super(message);
	}

	public XMLRPCException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}
