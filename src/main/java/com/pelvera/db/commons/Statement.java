/*
 * Declares a statement run on a connection: queries, updates, inserts and generic execution of
 * text or parsed SQL, plus a record listener and cancellation by execution id.
 */
package com.pelvera.db.commons;

import com.pelvera.sqlmanage.SqlParser;

public interface Statement {
	void close() throws Exception;
	void setRecordListener(RecordListener Listener);
	ResultSet executeQuery(String Sentence, int ScriptMgrFlags) throws Exception;
	int executeUpdate(String Sentence) throws Exception;
	Object execute(SqlParser Sentence) throws Exception;
	Object execute(String Sentence) throws Exception;
	Object executeInsert(String Sentence) throws Exception;
	int 	cancelProcess(int ExecId);
}
