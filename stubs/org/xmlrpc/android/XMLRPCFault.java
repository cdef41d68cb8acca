/*
 * Stand-in for org.xmlrpc.android.XMLRPCFault of android-xmlrpc, which is not served by any Maven
 * repository (see README). Raised for a <fault> reply.
 */
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {
	private static final long serialVersionUID = 1L;

	public XMLRPCFault(String faultString, int faultCode) {
		super("XMLRPC Fault: " + faultString + " [code " + faultCode + "]");
	}
}
