package com.pelvera.db.impl.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.sqlmanage.SqlParser;

/**
 * Read-only connection over the phone contacts (ContactsContract provider). Loaded by name through
 * CXoneReflectionConnectionData with the (connStr, Context, appName, appPath) constructor. Queries
 * go to ContactsStatement; writes are not supported by the provider mapping and change nothing.
 */
public class ContactsConnection implements Connection {
	private Context _context;
	private String _appName;
	private String _executionPath;
	private boolean _bClosed;

	public ContactsConnection(String cnnStr, Context context, String appName, String executionPath) {
		_context = context;
		_appName = appName;
		_executionPath = executionPath;
		_bClosed = false;
	}

	public ContentResolver getContentResolver() {
		return _context.getContentResolver();
	}

	public Context getContext() {
		return _context;
	}

	public String getAppName() {
		return _appName;
	}

	@Override
	public String getDBMS() {
		return "Contacts";
	}

	@Override
	public Statement createStatement() throws Exception {
		_bClosed = false;
		return new ContactsStatement(this);
	}

	@Override
	public void close() throws Exception {
		_bClosed = true;
	}

	@Override
	public boolean isClosed() throws Exception {
		return _bClosed;
	}

	@Override
	public ResultSet executeQuery(SqlParser Sentence) throws Exception {
		return executeQuery(Sentence.RegenerateSql());
	}

	@Override
	public ResultSet executeQuery(String Sentence) throws Exception {
		return new ContactsStatement(this).executeQuery(Sentence, 100);
	}

	@Override
	public int executeUpdate(SqlParser Sentence) throws Exception {
		return executeUpdate(Sentence.RegenerateSql());
	}

	@Override
	public int executeUpdate(String Sentence) throws Exception {
		return new ContactsStatement(this).executeUpdate(Sentence);
	}

	@Override
	public void rollback() throws Exception {
	}

	@Override
	public void beginTrans() throws Exception {
	}

	@Override
	public Object execute(CallParameter Call, int ScriptMgrFlags) throws Exception {
		return null;
	}

	@Override
	public Object execute(SqlParser Sentence) throws Exception {
		return execute(Sentence.RegenerateSql());
	}

	@Override
	public Object execute(String Sentence) throws Exception {
		return new ContactsStatement(this).execute(Sentence);
	}

	@Override
	public Object commit() throws Exception {
		return null;
	}

	@Override
	public long LastInsertedRowId() {
		return -1L;
	}

	@Override
	public long LastRowsAffected() {
		return -1L;
	}

	@Override
	public boolean acceptsParsedSentences() {
		return false;
	}

	@Override
	public int executeOperation(int index, String strOperId, ContentValues vals, String strTable) throws Exception {
		return 0;
	}

	@Override
	public int cancelProcesses(int id) {
		return 0;
	}

	@Override
	public boolean outerJoinsSupported() {
		return false;
	}
}
