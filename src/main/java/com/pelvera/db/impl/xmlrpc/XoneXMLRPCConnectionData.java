/*
 * Connection-data driver that serves database requests through one cached XML-RPC connection. That
 * connection is created on first need from the connection string, context, application name and
 * path. Sentences pass through the quoting, escaping and top hooks unchanged. Queries and commands
 * use the given connection or the cached one. They send either the parsed sentence or its
 * regenerated SQL, as the connection's acceptsParsedSentences decides. Terminate closes and drops
 * the cached connection, and the next request creates a new one.
 */
package com.pelvera.db.impl.xmlrpc;

import android.content.Context;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.IFieldProperties;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.sqlmanage.SqlParser;

import xone.utils.ObjectDeveloper;

public class XoneXMLRPCConnectionData extends XoneConnectionData {
	/**
	 * Shared by all requests; created lazily by GetNewConnection and released by Terminate.
	 */
	private XMLRPCConnection m_conn=null;
	protected ObjectDeveloper m_developer;

	private Context _context;
	
	public XoneXMLRPCConnectionData (String Name,IXoneApp Owner, Context context) {
		super(Name,Owner);
		m_developer = new ObjectDeveloper();
		_context = context;
	}

	/*
	 * Drivers capabilities
	 */	
	@Override
	public boolean TopAllowed() {
		return false;
	}
	@Override
	public boolean LimitAllowed() {
		return false;
	}

	@Override 
	public boolean HasEscapeChars(){
		return false;
	}
	/*
	 * Factories
	 */
	@Override
	public ResultSet CreateRecordset(Connection Connection, String Sentence,int MaxRows) throws Exception {
		return null;
	}
	@Override
	public Connection GetNewConnection(boolean ReadOnly) throws Exception {
		// ReadOnly is not used; every caller gets the same cached connection.
		if(m_conn == null)
			m_conn = new XMLRPCConnection(m_strConnString, _context, m_owner.getApplicationName(), m_owner.getAppPath());
		
		return (Connection)m_conn;

	}
	
	@Override 
	public Object ExecuteSqlString(Connection conn,String Sentence,boolean Replicate) throws SQLException,Exception{
		// With no connection given, the cached one is used, created if needed. The sentence
		// runs on the given connection.
		if(conn == null){
			conn = GetNewConnection(false);
		}
		
		return conn.execute(Sentence);
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, String Sentence) throws Exception {
		if(conn == null){
			conn = GetNewConnection(false);
		}
		
		// Queries through the connection's createStatement with a maxrec of 10.
		return conn.createStatement().executeQuery(Sentence,10);
	}

	@Override
	public String ReplaceCustomOper(IFieldProperties Collection,String Sentence,String OperName) throws Exception {
		return Sentence;
	}

	@Override
	public String PrepareSqlString(String Sentence, boolean ChkGroup, boolean Prefiltered) throws Exception {
		return Sentence;
	}

	@Override
	public String InsertTop(String Sentence, int Rows) {
		return Sentence;
	}

	@Override
	public String QuoteFieldName(String FieldName) {
		return FieldName;
	}

	@Override
	public String FixObjectName(String ObjectName) {
		return ObjectName;
	}

	@Override
	public String EscapeString(String Value) {
		return Value;
	}

	@Override
	public String GenerateRowId(String TableName) {
		return null;
	}

	@Override
	public String DevelopObjectValue(Object Value) {
		return m_developer.DevelopObjectValue(Value);
	}

	@Override
	public void Terminate() {
		// Close errors are ignored, so the cached connection is always dropped.
		if (m_conn != null) {
			try {
				m_conn.close();
			} catch (Exception e) {
			}
		}
		m_conn = null;
	}

	@Override
	public boolean IsOuterJoinSupported() {
		return false;
	}
	@Override	
	public String DevelopObjectValue(Object Value, boolean ForceNulls) {
		return m_developer.DevelopObjectValue(Value,m_strDatemask,ForceNulls);
	}

	@Override
	public ResultSet CreateRecordset(Connection Connection, CallParameter parameter, int MaxRows)
			throws Exception {
		return null;
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, SqlParser Sentence, int MaxRows) throws Exception 
	{
		Connection c = conn;
		if (c == null)
				c = GetNewConnection(false);
		// Sends the parsed sentence when the connection accepts it; otherwise the parser
		// regenerates the SQL text.
		return (acceptsParsedSentences()) ? 
				c.executeQuery(Sentence) :
				c.executeQuery(Sentence.RegenerateSql()) ;
	}

	@Override
	public ResultSet CreateRecordset(Connection conn, SqlParser Sentence)throws Exception 
	{
		// Delegates with MaxRows 1.
		return CreateRecordset(conn,Sentence, 1); 
	}
	
	@Override
	public Object ExecuteParsedSql(Connection conn, SqlParser Sentence,boolean Replicate) throws SQLException, Exception {
		Connection c = conn;
		if (c == null)
				c = GetNewConnection(false);
		return (acceptsParsedSentences()) ? 
				c.execute(Sentence) :
				c.execute(Sentence.RegenerateSql());
	}

	@Override
	public long RetrieveNumericKey(String TableName, String KeyName, String RowIdFieldName, String RowId)
			throws Exception {
		// Numeric keys cannot be retrieved through this driver; callers always get an exception.
		throw new Exception("Unsupported feature.");
	}

	/**
	 * Checks whether driver supports usage of parsed sentences or not.<br>
	 * Some drivers may require sentence to be regenerated to be perfectly adjusted to data source syntax.<br>
	 * @return true is driver accepts parsed sentences (or does not need to regenerate sentences), false if 
	 * drivers accepts and requires sentences to be regenerated (normally for datsources with special needs).
	 */
	@Override
	public boolean acceptsParsedSentences() {
		boolean acceptsParsedSentences;
		// Without a cached connection, one is created and cached to ask the question; if creation
		// fails, the answer is false.
		if (m_conn != null)
			acceptsParsedSentences = m_conn.acceptsParsedSentences();
		else {  
			Connection conn=null;
			try {
				conn=GetNewConnection(true);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			acceptsParsedSentences = (conn != null) ? conn.acceptsParsedSentences() : false;  
		}
		return acceptsParsedSentences;
	}
	
	@Override
	public boolean retrievesAutonumericKeys() {
		return false;
	}

	@Override
	public boolean isUniqueRowID(String tableName, String RowID) throws Exception {
		// Every row id is reported unique, and nothing is checked with the server.
		return true;
	}

	@Override
	public String getDbmsTag() {
		return "xmlrpc";
	}

}
