/*
 * Checked exception whose message carries a numeric HTTP status and the text HttpStatusCodes gives
 * for it.
 */
package com.pelvera.db.json;

public class JSONHttpResponseCodeException extends Exception{
	private static final long serialVersionUID = 8742816645568491202L;
	
	public JSONHttpResponseCodeException(int nHttpStatus) {
		super("Error connecting to service, http status code " + nHttpStatus + " " + HttpStatusCodes.getStatusText(nHttpStatus));
	}
}
