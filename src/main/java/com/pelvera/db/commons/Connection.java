/*
 * Declares the contract for a database connection. It covers creating statements, and running
 * queries, updates and generic executions from either SqlParser objects or SQL text. It also
 * covers transaction control, script calls through CallParameter, counters for the last inserted
 * row id and affected rows, and cancelling running processes.
 */
package com.pelvera.db.commons;

import android.content.ContentValues;

import com.pelvera.interfaces.CallParameter;
import com.pelvera.sqlmanage.SqlParser;

public interface Connection {
	String getDBMS();
	Statement createStatement() throws Exception;
	void close() throws Exception;
	boolean isClosed() throws Exception;
	ResultSet executeQuery(SqlParser Sentence) throws Exception;
	ResultSet executeQuery(String Sentence) throws Exception;
	int executeUpdate(SqlParser Sentence) throws Exception;
	int executeUpdate(String Sentence) throws Exception;
	void rollback() throws Exception;
	void beginTrans()throws Exception;
	Object execute(CallParameter Call, int ScriptMgrFlags) throws Exception;
	Object execute(SqlParser Sentence) throws Exception;
	Object execute(String Sentence) throws Exception;
	Object commit() throws Exception;
	long LastInsertedRowId();
	long LastRowsAffected();
	boolean acceptsParsedSentences();
	int executeOperation(int index, String strOperId, ContentValues vals, String strTable) throws Exception;
	int cancelProcesses(int id);
	boolean outerJoinsSupported();
}
