/*
 * Returns each message key unchanged as its text.
 */
package com.pelvera.replicator.batch;

public class LangModule {
 	public  String GetMessageText (String msgCmd) {
		return msgCmd;
	}
}
