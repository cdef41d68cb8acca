/*
 * Exposes a JSON web service through the shared Connection interface. The constructor parses a
 * connection string into the endpoint, HTTP method, credentials, timeouts, format flags and
 * certificate settings, and JSONStatement instances built with this connection carry out the
 * requests. Queries and non-transactional statements each get a fresh JSONStatement, while inside
 * a transaction every execute call goes to one shared statement. A nesting counter lets only the
 * outermost beginTrans, and the commit that brings the count back to zero, reach that statement.
 */
package com.pelvera.db.json;

import android.content.ContentValues;
import android.content.Context;

import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.db.commons.XoneStatementHolder;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.sqlmanage.SqlParser;

import java.util.HashMap;
import java.util.Vector;

import xone.utils.StringUtils;

public class JSONConnection implements Connection {
	String _urlAddress = "";
	private int _timeout = 60; // default time out
	boolean _cache = false;
	int _cache_timeout = 30; 
	boolean _loadall = false;
	/**
	 * Bit flags OR-ed into _flags to choose the request and response format; the first three are
	 * set from the connection string, and the last two are never set in this class.
	 */
	public static int FLAG_XONEJSONSQL = 0x01;
	public static int FLAG_XONEJSONODATA = 0x02;
	public static int FLAG_XONEJSONCUSTOM = 0x04;
	public static int FLAG_DATA_ONELEVEL = 0x08;
	public static int FLAG_DATA_ROWARRAY = 0x10;
	/**
	 * Starts with the SQL bit, which parsing only adds to and never clears.
	 */
	public int _flags = FLAG_XONEJSONSQL;

	/**
	 * Nesting depth of beginTrans calls; _stmTrans is the single statement shared by all calls
	 * made while a transaction is open.
	 */
	private int _transCounter = 0;
	private JSONStatement _stmTrans = null;

	private int _securityLevel;

	private boolean _startTrans;
	public String _method = "POST";
	private boolean bIsCertificatePinningEnabled = false;
	private String sLocalCertPath = null;
	private boolean _SQLQuery = true;
	private boolean _postUrlEncode = false;
	private String _endpoint;
	private String _userName;
	private boolean _isLoginCall;
	private String _userPass;

	private XoneStatementHolder m_stmts = new XoneStatementHolder();
	private Context _context;
	private String _appName;
	private String _executionPath;	

	/**
	 * Context, app name and execution path are stored before parsing; _isLoginCall is reset here
	 * and then overwritten from the logincall key.
	 */
	public JSONConnection(String sDataSource, Context context, String appName, String sExecutionPath) {
		_context = context;
		_appName = appName;
		_executionPath = sExecutionPath;
		_isLoginCall = false;
		parseJSONConnectionString(sDataSource);
	}

	@Override
	public void close() throws Exception {
	}

	@Override
	public Statement createStatement() throws Exception {
		return new JSONStatement(this);
	}

	@Override
	public ResultSet executeQuery(String sql) throws Exception {
		// Each query runs on a new statement capped at 1000 rows and never goes through the
		// transaction statement.
		return new JSONStatement(this).executeQuery(sql, 1000);
	}

	@Override
	public int executeUpdate(String sql) throws Exception {
		return 0;
	}

	@Override
	public String getDBMS() {
		return "JSON";
	}

	@Override
	public boolean isClosed() throws Exception {
		return true;
	}

	@Override
	public boolean outerJoinsSupported() {
		return false;
	}

	public boolean isCertificatePinningEnabled() {
		return bIsCertificatePinningEnabled;
	}

	public boolean isSQLQueryEnabled() {
		return _SQLQuery;
	}

	public boolean isPostUrlEncode() {
		return _postUrlEncode;
	}
	
	public String getLocalCertPath() {
		return sLocalCertPath;
	}
	
	public boolean rowidExist(String tbl, String rowid) throws Exception {
		return false;
	}

	public boolean executeBatchUpdate(Vector<?> arrTransactions)throws Exception {
		return false;
	}

	public void setContext(Context context) {
		_context = context;
	}

	public Context getContext() {
		return _context;
	}

	public void setAppName(String sAppName) {
		_appName = sAppName;
	}

	public String getAppName() {
		return _appName;
	}

	public void setExecutionPath(String sExecutionPath) {
		_executionPath = sExecutionPath;
	}

	public String getExecutionPath() {
		return _executionPath;
	}

	@Override
	public boolean acceptsParsedSentences() {
		return true;
	}

	@Override
	public Object execute(String sqlStm) throws Exception {
		// Parses the raw text, with ROWID as the parser argument, and hands it to the SqlParser
		// overload, so both entry points share the transaction routing.
		SqlParser sp = new SqlParser("ROWID");
		sp.ParseSqlString(sqlStm);
		return execute(sp);
	}

	@Override
	public Object execute(SqlParser Sentence) throws Exception {
		JSONStatement stm;		
		Object result = null;
		// _startTrans is set by beginTrans and cleared only by rollback, not by commit.
		if (!_startTrans){
			stm = new JSONStatement(this);
			result = stm.execute(Sentence);
		} else {
			if (_stmTrans == null){
				_stmTrans = new JSONStatement(this);				
			}
			result = _stmTrans.execute(Sentence);
		}
		return result;
	}

	@Override
	public ResultSet executeQuery(SqlParser Sentence) throws Exception {
		return new JSONStatement(this).executeQuery(Sentence, 1000);
	}

	@Override
	public int executeUpdate(SqlParser Sentence) throws Exception {
		return 0;
	}

	@Override
	public void beginTrans() throws Exception {
		_startTrans = true;
		if (_stmTrans ==null){
			_stmTrans = new JSONStatement(this);
		}
		// Only the outermost call opens the transaction on the statement; nested calls just raise
		// the counter, e.g. two beginTrans calls give a count of 2 with a single
		// _stmTrans.beginTrans.
		if (_transCounter == 0){
			_stmTrans.beginTrans();
		}
		_transCounter++;
	}

	@Override
	public void rollback() throws Exception {
		// Rollback ends every nesting level at once, dropping the counter straight to 0 whatever
		// its depth.
		if (_stmTrans != null){
			_stmTrans.rollback();
		}
		_transCounter = 0;
		_startTrans = false;
	}

	@Override
	public Object commit() throws Exception {
	    // Each commit undoes one beginTrans and the statement commits only once the count reaches
	    // 0 or below, e.g. at depth 2 the first commit returns null and the second returns
	    // _stmTrans.commit().
	    _transCounter --;
	    if (_transCounter <= 0 && _stmTrans != null)
	    {
	        return _stmTrans.commit();
	    }
	    return null;
	}

	public void setTimeout(int timeout) {
		_timeout = timeout;
	}

	public int getTimeout() {
		return _timeout;
	}

	private void parseJSONConnectionString(String connectionString) {
		HashMap<String, String> params = ConnectionStringUtils
				.parseConnectionString(connectionString);

		// Boolean.parseBoolean yields false for a missing key and for any text other than a
		// case-insensitive true.
		_cache = Boolean.parseBoolean(params.get("cache"));
		_isLoginCall = Boolean.parseBoolean(params.get("logincall"));
		_loadall = Boolean.parseBoolean(params.get("loadall"));
		// Each line ORs in one flag and false adds the SQL bit already set, so both false leaves
		// 0x01 while odataformat=true alone gives 0x01|0x02 = 0x03.
		_flags |= (Boolean.parseBoolean(params.get("odataformat"))?FLAG_XONEJSONODATA:FLAG_XONEJSONSQL);
		_flags |= (Boolean.parseBoolean(params.get("customformat"))?FLAG_XONEJSONCUSTOM:FLAG_XONEJSONSQL);
		try {
			// Integer.parseInt throws on a missing or non-numeric value, which falls back to 60
			// seconds.
			_timeout = Integer.parseInt(params.get("timeout"));
		} catch (Exception e) {
			_timeout = 60;
		}
		
		try {
			// The key contains a space; a missing or non-numeric value gives level 0.
			_securityLevel = Integer.parseInt(params.get("security level"));
		} catch (Exception e) {
			_securityLevel = 0;
		}		

		try {
			// Missing or non-numeric values fall back to 60.
			_cache_timeout = Integer.parseInt(params.get("cache-timeout"));
		} catch (Exception e) {
			_cache_timeout = 60;
		}
		_urlAddress = params.get("data source");
		if (_urlAddress != null) {
			_urlAddress = _urlAddress.trim();
			if (_urlAddress.endsWith("?"))
				_urlAddress = _urlAddress.substring(0, _urlAddress.length() - 1);
		}
		_method = params.get("method");
		if (_method == null) {
			_method = "POST";
		}
		
		// Missing credentials and endpoint become empty strings, so their getters never return
		// null.
		_userName = params.get("xoneuser");
		if (_userName == null) {
			_userName = "";
		}
		
		_userPass = params.get("xonepass");
		if (_userPass == null) {
			_userPass = "";
		}
		
		_endpoint = params.get("endpoint");
		if (_endpoint == null) {
			_endpoint = "";
		}
					
		// sqlquery and postencode pass true and false respectively as fallbacks to ParseBoolValue,
		// unlike the plain parseBoolean keys above.
		_SQLQuery = StringUtils.ParseBoolValue(params.get("sqlquery"), true);
		_postUrlEncode = StringUtils.ParseBoolValue(params.get("postencode"), false);
		bIsCertificatePinningEnabled = Boolean.parseBoolean(params.get("enablecertificatepinning"));
		sLocalCertPath = StringUtils.SafeToString(params.get("localcertificatepath"));
	}

	@Override
	public int executeOperation(int OperType, String tableName,	ContentValues values, String where) throws Exception {
		return 0;
	}

	@Override
	public long LastRowsAffected() {
		return -1;
	}

	@Override
	public long LastInsertedRowId() {
		return -1;
	}

	@Override
	public Object execute(CallParameter parameter, int MaxRows)throws Exception {
		// Only an IXoneObject parameter is run, as a query on a new statement limited to MaxRows;
		// any other parameter returns null.
		Object obj = parameter.getParameter();
		Object result = null;
		if (obj instanceof IXoneObject) {
			JSONStatement stm = new JSONStatement(this);
			result = stm.executeQuery((IXoneObject)obj,MaxRows);
		}
		return result;
	}

	@Override
	public int cancelProcesses(int nCancelWhat) {
		// Cancellation is handed to the statement holder, and the return value is 0 whatever it
		// cancels.
		m_stmts.cancelAll(nCancelWhat);

		return 0;
	}

	public XoneStatementHolder getHolder() {
		return m_stmts;
	}
	
	public int getSecurityLevel(){
		return _securityLevel;
	}

	public boolean isLoginCall() {
		return _isLoginCall;		
	}

	public String getUserName() {
		return _userName;
	}
	
	public String getUserPass() {
		return _userPass;
	}
	
	public String getEndPoint() {
		return _endpoint;
	}

	public String getMethod() {
		return _method;
	}	
}
