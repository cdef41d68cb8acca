/*
 * Parses a semicolon-separated connection string of key=value pairs into a feed URL, a timeout, a
 * cache flag, a cache lifetime in minutes and a load-all flag. Statements created from this
 * connection read the URL and cache fields directly to fetch an RSS feed into a result set.
 * Writes, transactions and commits do nothing here and return fixed values, and the
 * parsed-sentence variants throw. The static downloadData helper runs a download thread with a
 * POST body and polls it until it finishes or gives up.
 */
package com.jaltemex.db.impl.rss;

import android.content.ContentValues;
import android.content.Context;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.sqlmanage.SqlParser;

import java.util.Vector;

import xone.utils.ByteArrayBuffer;

public class CGSRSSConnection implements Connection {

	String _urlAddress = "";
	int _timeout = 30;
	boolean _cache = false;
	int _cache_timeout = 30;
	boolean _loadall = false;
	private Context _context;
	private String _appName;
	private String _executionPath; 

	public CGSRSSConnection(String cnnStr, Context context, String appName, String executionPath) {
		_context = context;
		_appName = appName;
		_executionPath = executionPath;

		String value;
		String param;
		// Only pieces with exactly one '=' are used, so a value that itself contains '=' (such as
		// a query string) splits into three parts and is ignored.
		String[] parameters = cnnStr.split(";");
		for (int i = 0; i < parameters.length; i++) {
			try {
				String[] paramVector = parameters[i].split("=");
				if (paramVector.length == 2) {
					param = paramVector[0];
					value = paramVector[1];
					// Keys are matched case-insensitively after trimming, but values are not
					// trimmed except the data source, so "timeout= 30" fails to parse and falls
					// back to 30.
					String key = param.toLowerCase().trim();

					if (key.equals("data source")) {
						_urlAddress = value.trim();

						// A trailing '?' is dropped because the result set appends "?" itself
						// before any query parameters.
						if (_urlAddress.endsWith("?")) {
							_urlAddress = _urlAddress.substring(0, _urlAddress.length() - 1);
						}
					}

					if (key.equals("timeout")) {
						try {
							_timeout = Integer.parseInt(value);
						} catch (Exception e) {
							_timeout = 30;
						}
					}

					if (key.equals("cache")) {
						try {
							// Boolean.parseBoolean does not throw; anything other than "true" in
							// any letter case gives false.
							_cache = Boolean.parseBoolean(value);
						} catch (Exception e) {
							_cache = false;
						}
					}

					// The value is in minutes; the cache lookup multiplies it by 60 * 1000 to get
					// milliseconds.
					if (key.equals("cache-timeout")) {
						try {
							_cache_timeout = Integer.parseInt(value);
						} catch (Exception e) {
							// An unparsable value gives 60, while an absent key keeps the field
							// default of 30.
							_cache_timeout = 60;
						}
					}

					if (key.equals("loadall")) {
						try {
							_loadall = Boolean.parseBoolean(value);
						} catch (Exception e) {
							_loadall = false;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void close() throws Exception {
		// Delegates to cancelProcesses, which returns 0 without doing anything.
		cancelProcesses(0);
	}

	@Override
	public Object commit() throws Exception {
		return null;
	}

	@Override
	public Statement createStatement() throws Exception {
		return (new CGSRSSStatement(this));
	}

	@Override
	public Object execute(String sqlStm) throws Exception {
		return true;
	}

	@Override
	public ResultSet executeQuery(String sql) throws Exception {
		// Each call builds a fresh statement on this connection, so no statement state carries
		// over between queries.
		return ((new CGSRSSStatement(this)).executeQuery(sql, 1000));
	}

	@Override
	public int executeUpdate(String sql) throws Exception {
		return 0;
	}

	@Override
	public String getDBMS() {
		return "Online";
	}

	@Override
	public boolean isClosed() throws Exception {
		return true;
	}

	@Override
	public boolean outerJoinsSupported() {
		return false;
	}

	public static ByteArrayBuffer downloadData(String url, String request_body) {

		// The download thread leaves its buffer null unless the server answers with HTTP 200, so a
		// finished download can still return null.
		CGSRSSDownloadThread theconn = new CGSRSSDownloadThread(url, "POST", request_body);
		theconn.start();
		int i = 0;
		// Wait up to 40 polls of 500 ms for the download thread
		while (theconn.isFinish() == false) {
			i++;
			try {
				Thread.sleep(500);
				Thread.yield();
				if (i > 40)
					break;
			} catch (Exception err) {
				// Restores the interrupt flag for the caller and abandons the wait; the download
				// thread keeps running.
				if (err instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					return (null);
				}
				System.out.println(err);
			}
		}

		// After 40 sleeps of 500 ms, about 20 seconds, an unfinished download yields null.
		if (i > 40 && !theconn.isFinish())
			return (null);

		return (theconn.getBuffer());
	}

	public boolean rowidExist(String tbl, String rowid) throws Exception {
		return false;
	}

	public boolean executeBatchUpdate(Vector sqls) throws Exception {
		return false;
	}

	public void setContext(Context _context) {
		this._context = _context;
	}

	public Context getContext() {
		return _context;
	}

	public void setAppName(String _appName) {
		this._appName = _appName;
	}

	public String getAppName() {
		return _appName;
	}

	public void setExecutionPath(String _executionPath) {
		this._executionPath = _executionPath;
	}

	public String getExecutionPath() {
		return _executionPath;
	}

	
	public boolean acceptsParsedSentences() {
		return false;
	}

	
	public Object execute(SqlParser Sentence) throws Exception {
		throw new Exception("Unsupported feature.");
	}

	
	public ResultSet executeQuery(SqlParser Sentence) throws Exception {
		throw new Exception("Unsupported feature.");
	}

	
	public int executeUpdate(SqlParser Sentence) throws Exception {
		throw new Exception("Unsupported feature.");
	}

	
	public void beginTrans() throws Exception {
	}

	
	public void rollback() throws Exception {
	}

	
	public int executeOperation(int OperType, String tableName,
			ContentValues values, String whereClause) throws Exception {
		return 0;
	}

	
	public long LastRowsAffected() {
		return -1;
	}

	
	public long LastInsertedRowId() {
		return -1;
	}

	
	public Object execute(CallParameter parameter, int MaxRows) throws Exception {
		return null;
	}

	
	public int cancelProcesses(int flags) {
		return 0;
	}

}
