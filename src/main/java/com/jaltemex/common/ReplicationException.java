/*
 * Checked exception holding an error code and two messages, combined in the constructor into the
 * getMessage text.
 */
package com.jaltemex.common;

public class ReplicationException extends Exception {

	private static final long serialVersionUID = 1L;
	private int nErrorCode = 0;
	private String sMessage = null;
	private String sMessage2 = null;
	private StringBuilder sErrorMessage = null;
	
	public ReplicationException(int nErrorCode, String sMessage, String sMessage2) {

		this.nErrorCode = nErrorCode;
		this.sMessage = sMessage;
		this.sMessage2 = sMessage2;
		// Header line, then the code, the first message, and the second message on its own line;
		// null messages print as "null".
		this.sErrorMessage = new StringBuilder("ReplicationException()\n");
		this.sErrorMessage.append("nErrorCode: ");
		this.sErrorMessage.append(nErrorCode);
		this.sErrorMessage.append("\nMessage: ");
		this.sErrorMessage.append(sMessage);
		this.sErrorMessage.append("\n");
		this.sErrorMessage.append(sMessage2);
	}

	/**
	 * Needed because no text is passed to the superclass constructor.
	 */
	@Override
	public String getMessage() {
		return sErrorMessage.toString();
	}
}
