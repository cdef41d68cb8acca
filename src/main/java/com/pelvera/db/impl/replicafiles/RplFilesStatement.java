/*
 * Runs SQL for a replica-files connection. A query is parsed, and when it reads
 * master_replica_files it gets an extra application-name condition. It is then regenerated and
 * sent as a raw query through the connection's inner _conn, and the cursor is wrapped in an
 * RplFilesResultSet tied to this statement. Other statements go straight to the connection's
 * execute, and errors are rethrown through SQLException.createException.
 */
package com.pelvera.db.impl.replicafiles;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

public class RplFilesStatement implements Statement{

	private static final String[] XONE_FIELDS={ 
		"email",
		"id",
		"name",
		"phone"};
	
	private static final String[] CONTACTS_FIELDS={ 
		"##EMAIL##data1",
		"_id",
		"display_name",
		"##PHONE##data1"};
	
	RplFilesConnection _conn=null;
	SqlParser _parser=null;
	String[] _column_names=null;
	
	public RplFilesStatement(RplFilesConnection cnn){
		_conn=cnn; 
	}
	

	/**
	 * The statement owns its connection: closing it closes the connection and drops the reference,
	 * so a second close does nothing.
	 */
	public void close() throws Exception {
		if (this._conn!=null){
			this._conn.close();
			this._conn=null;
		}
		
	}

	public Object execute(String sql) throws Exception {
		try{
			return this._conn.execute(sql);
		}
		catch (Exception err){
			throw SQLException.createException(err,err.getMessage());	
		}
	}

	public ResultSet executeQuery(String sql, int maxrec) throws Exception {
		try{
			SqlParser parser=new SqlParser("ROWID");
			
			parser.Clear();
			parser.ParseSqlString(sql);
			String sOldWhere = parser.GetWhereSentence();
			String sSort = parser.getOrderBySentence();
			if(TextUtils.isEmpty(sSort)){
			}
			String sTableFrom = parser.getTableFrom().getTableName();
			StringBuilder sNewWhere = new StringBuilder();
			
			// Only this table is filtered by application. Example: old where ID=5 and app name
			// O'Neil give APPNAME = 'O''Neil' AND ID=5, and with no old where the app condition
			// stands alone. A null app name is appended as the text null.
			if(sTableFrom.compareTo ("master_replica_files")==0){			
				// Escape single quotes so the application name stays a literal
				String sAppName = _conn.getAppName();
				sNewWhere.append("APPNAME = '").append(sAppName==null?null:sAppName.replace("'", "''")).append('\'');
				if(!TextUtils.isEmpty(sOldWhere)) sNewWhere.append(" AND ");
			}
			if(!TextUtils.isEmpty(sOldWhere))sNewWhere.append(sOldWhere);
			
			
			parser.SetWhereSentence(sNewWhere);
			try {
				String sSql = parser.RegenerateSql();
				Cursor cursor = _conn._conn.rawQuery( sSql,null);
				
				return new RplFilesResultSet(cursor,this);	
				
			}
			catch ( Exception err){
				// If running the query fails, the connection is closed while still open before the
				// error is rethrown, and the outer catch wraps it once more.
				if (_conn!=null && !_conn.isClosed())
					_conn.close();				
				throw SQLException.createException(err,err.getMessage());	
			}
		}
		catch ( Exception err){
			throw SQLException.createException(err,err.getMessage());	
		}
	}

	public int executeUpdate(String sql) throws Exception {
		return 1;
	}

	public void setRecordListener(RecordListener Listener) {
		//not implements		
	}

	
	public int cancelProcess(int flag) {
		return 0;
	}


	public Object executeInsert(String sql) throws Exception {
		return execute(sql);
	}


	/**
	 * A null parser returns null; otherwise the regenerated SQL runs through execute(String),
	 * which does the error wrapping.
	 */
	public Object execute(SqlParser parser) throws Exception {
		return parser==null?null:execute(parser.RegenerateSql());		
	}

	
}
