/*
 * Holds settings for an HTTP data source read from a semicolon-separated key=value connection
 * string, and hands statement work to XMLRPCStatement objects it creates. Each query runs on a new
 * statement. The execute calls also use a new one unless beginTrans has opened a transaction; then
 * one shared statement serves every call until the outermost commit or a rollback. downloadData
 * sends a POST through an XMLRPCDownloadThread and polls it against the timeout setting. Many
 * other Connection methods return fixed values without doing work.
 */
package com.pelvera.db.impl.xmlrpc;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.sqlmanage.SqlParser;

import java.util.Vector;

import xone.utils.ByteArrayBuffer;

public class XMLRPCConnection implements Connection{
	String _urlAddress="";
	/**
	 * Seconds; downloadData polls twice per second and stops after more than twice this many
	 * polls.
	 */
	private int _timeout=60;
	boolean _cache=false;
	int _cache_timeout=30;
	boolean _loadall=false;
	
	public static int FLAG_DATA_ARRANGE=0x0001;
	public static int FLAG_DATA_COLUMN=0x0002;
	public static int FLAG_DATA_ALWAYS_CONTENT=0x0004;
	public static int FLAG_DATA_ONELEVEL=0x0008;
	public static int FLAG_DATA_ROWARRAY=0x0010;
	
	/**
	 * Bitwise OR of the FLAG_DATA_ constants set by the boolean keys of the connection string.
	 */
	int _flags=0;
	private boolean _startTrans;
	/**
	 * Nesting depth of beginTrans calls; only the outermost begin and the last commit reach
	 * _stmTrans.
	 */
	private int _transCounter=0;
	private XMLRPCStatement _stmTrans=null;
	public int _data_in_level=0;
	public int _data_row_in_level=-1;
	public String[] _levelList=null;



	private Context _context = null;

	
	
	
	private String _appName = null;
	
	private String _executionPath = null;

	private boolean bAllowUnsafeCertificates;

	
	public XMLRPCConnection(String cnnStr,Context context,String appName,String executionPath){
		setContext (context);
		setAppName (appName);
		setExecutionPath(executionPath);
		int nFirstIndex;
		// Pairs are split on ';' and then at the first '=', so values may contain '=' but not ';'.
		// Keys are lowercased and trimmed, but values are trimmed only for data source. So
		// timeout= 30 fails to parse and falls back to 60, and cache= true reads as false.
		String[] Parameters = cnnStr.split(";");
		_levelList=null;
		for (int i = 0; i < Parameters.length; i++) {
			try{
				nFirstIndex = Parameters[i].indexOf ('=');
				if( nFirstIndex != -1 ) {
					String [] p = { Parameters[i].substring(0 ,nFirstIndex), Parameters[i].substring(nFirstIndex +1 ,Parameters[i].length())};
					if (p.length == 2) {
						String key = p[0].toLowerCase().trim();
						String value = p[1];
						
						if (key.equals("data source")) {
							_urlAddress=value.trim();
							// A trailing question mark is dropped from the address.
							if (_urlAddress.endsWith("?")){
								_urlAddress=_urlAddress.substring(0, _urlAddress.length()-1);
							}
							continue;
						}
						if (key.equals("timeout")) {
							try{
								_timeout=Integer.parseInt(value);
							}
							catch (Exception err){
								_timeout=60;
							}
							continue;
						}
						if (key.equals("cache")) {
							try{
								_cache=Boolean.parseBoolean(value);
							}
							catch (Exception err){
								_cache=false;
							}
							continue;
						}
						
						
						if (key.equals("data arrange")) {
							try{
								// Boolean keys can only set a flag bit; a false value or a later
								// repeat never clears a bit already set.
								_flags|=Boolean.parseBoolean(value)?FLAG_DATA_ARRANGE:0;
							}
							catch (Exception err){
							}
							continue;
						}
						if (key.equals("data column")) {
							try{
								_flags|=Boolean.parseBoolean(value)?FLAG_DATA_COLUMN:0;
							}
							catch (Exception err){
							}
							continue;
						}
						if (key.equals("data contents")) {
							try{
								_flags|=Boolean.parseBoolean(value)?FLAG_DATA_ALWAYS_CONTENT:0;
							}
							catch (Exception err){
							}
							continue;
						}
						if (key.equals("data level")) {
							try{
								_data_in_level=Integer.parseInt(value);
							}
							catch (Exception err){
							}
							continue;
						}
						if (key.equals("data rowarray")) {
							try{
								_flags|=Boolean.parseBoolean(value)?FLAG_DATA_ROWARRAY:0;
							}
							catch (Exception err){
							}
							continue;
						}
						if (key.equals("data rowlevel")) {
							try{
								_data_row_in_level=Integer.parseInt(value);
							}
							catch (Exception err){
							}
							continue;
						}
						if (key.equals("data onelevel")) {
							try{
								_flags|=Boolean.parseBoolean(value)?FLAG_DATA_ONELEVEL:0;
							}
							catch (Exception err){
							}
							continue;
						}
						if (key.equals("data level list")) {
							try{
								if (!TextUtils.isEmpty(value)){
									// Names are split on commas without trimming, so spaces around
									// them stay part of each name.
									_levelList=value.split(",");
								}
							}
							catch (Exception err){
							}
							continue;
						}
						if (key.equals("cache-timeout")) {
							try{
								_cache_timeout=Integer.parseInt(value);
							}
							catch (Exception err){
								// A bad value here gives 60, not the initial 30.
								_cache_timeout=60;
							}
							continue;
						}
						if (key.equals("loadall")) {
							try{
								_loadall=Boolean.parseBoolean(value);
							}
							catch (Exception err){
								_loadall=false;
							}
							continue;
						}
					
						if (key.equals("allowunsafecertificates")) {
							bAllowUnsafeCertificates = Boolean.parseBoolean(value);
							continue;
						}
						
					}
				}
			}
			catch (Exception err){	
				// A failing pair is printed and skipped, and parsing goes on with the next one.
				err.printStackTrace();
			}
		}
	}



	/* (non-Javadoc)
	 * @see com.pelvera.db.commons.Connection#close()
	 */
	public void close() throws Exception {
		//not implemented 	
	}



	/* (non-Javadoc)
	 * @see com.pelvera.db.commons.Connection#createStatement()
	 */
	public Statement createStatement() throws Exception {
		return new XMLRPCStatement(this);
	}

	/* (non-Javadoc)
	 * @see com.pelvera.db.commons.Connection#executeQuery(java.lang.String)
	 */
	public ResultSet executeQuery(String query) throws Exception {
		// Each query runs on a new statement, not on the transaction statement, with 1000 passed
		// as the second argument.
		return new XMLRPCStatement(this).executeQuery(query,1000);
	}

	/* (non-Javadoc)
	 * @see com.pelvera.db.commons.Connection#executeUpdate(java.lang.String)
	 */
	public int executeUpdate(String query) throws Exception {
		return 0;
	}



	/* (non-Javadoc)
	 * @see com.pelvera.db.commons.Connection#getDBMS()
	 */
	public String getDBMS() {
		return"Online";
	}



	/* (non-Javadoc)
	 * @see com.pelvera.db.commons.Connection#isClosed()
	 */
	public boolean isClosed() throws Exception {
		return true;
	}



	/* (non-Javadoc)
	 * @see com.pelvera.db.commons.Connection#outerJoinsSupported()
	 */
	public boolean outerJoinsSupported() {
		return false;
	}
	
	/**
	 * Polls every 500 ms and gives up after about the timeout setting in seconds, returning null. It also
	 * returns null when the request finished without a 200 response. The download thread is not
	 * stopped when polling gives up.
	 */
	public ByteArrayBuffer downloadData(String url, String data){
        XMLRPCDownloadThread theconn = new XMLRPCDownloadThread(url,"POST",data);
        theconn.start();
        // i counts half-second polls: with a timeout of 60 the loop breaks once i reaches 121,
        // roughly 60.5 seconds in.
        int i=0;
        while( !(theconn.isFinish())){
                i++;
                try{
                        Thread.sleep(500);
                        Thread.yield();
                        if (i>_timeout*2) break;
                }
                catch (Exception err){
                        // Interruption restores the thread's interrupt flag and gives up at once;
                        // other exceptions are printed and polling continues.
                        if (err instanceof InterruptedException) {
                                Thread.currentThread().interrupt();
                                return null;
                        }
                        System.out.println(err);
                }
        }
                
        // A thread that has finished by the time the limit is hit still returns its buffer.
        return(i>_timeout*2 && !theconn.isFinish())?null:theconn.getBuffer();
        
}


	/* (non-Javadoc)
	 * @see com.pelvera.db.commons.Connection#rowidExist(java.lang.String, java.lang.String)
	 */
	public boolean rowidExist(String sTable, String rowid) throws Exception {
		return false;
	}


	/* (non-Javadoc)
	 * @see com.pelvera.db.commons.Connection#executeBatchUpdate(java.util.Vector)
	 */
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
	
	public boolean isAllowingUnsafeCertificates(){
		return this.bAllowUnsafeCertificates;
	}

	public boolean acceptsParsedSentences() {
		return true;
	}



	/**
	 * Parses with ROWID as the parser's argument and passes on, so raw SQL follows the same
	 * transaction routing as parsed sentences.
	 */
	public Object execute(String sqlStm) throws Exception {
		SqlParser parser=new SqlParser("ROWID");
		parser.ParseSqlString(sqlStm);
		return execute(parser);
	}



	public Object execute(SqlParser Sentence) throws Exception {
		// Outside a transaction each call gets a throwaway statement. Inside one, all calls share
		// _stmTrans, so commit and rollback act on the same statement that ran them.
		if (!(_startTrans)){
			XMLRPCStatement stm=new XMLRPCStatement(this);
			return stm.execute(Sentence);	
		}
		else
		{
			if (_stmTrans==null){
				_stmTrans=new XMLRPCStatement(this);
			}
			return _stmTrans.execute(Sentence);		
		}
	}



	public ResultSet executeQuery(SqlParser Sentence) throws Exception {
		return new XMLRPCStatement(this).executeQuery(Sentence,1000);
	}



	public int executeUpdate(SqlParser Sentence) throws Exception {
		return 0;
	}



	/**
	 * Nested calls only raise the depth. Example: begin, begin, commit leaves depth 1 and returns
	 * null with the transaction still open; the next commit brings it to 0 and calls
	 * _stmTrans.commit.
	 */
	public void beginTrans() throws Exception {
		_startTrans=true;
		if (_stmTrans==null){
			_stmTrans=new XMLRPCStatement(this);
		}
		if (_transCounter==0){
			_stmTrans.beginTrans();
		}
		_transCounter++;
	}



	/**
	 * One rollback ends every nesting level at once; _stmTrans is kept and reused by the next
	 * beginTrans.
	 */
	public void rollback() throws Exception {
		if (_stmTrans!=null)
			_stmTrans.rollback();
		_transCounter=0;
		_startTrans=false;
		
	}



	/**
	 * A commit with no open transaction drops the depth to -1, resets it to 0 and still commits
	 * _stmTrans if one exists.
	 */
	public Object commit() throws Exception {
		_transCounter--;
		if (_transCounter>0) return null;
		_transCounter=0;
		_startTrans=false;
		return (_stmTrans==null)?null:_stmTrans.commit();
	}
	
	
	/**
	 * Affects only downloadData's polling limit, not the download thread's own fixed connect
	 * timeout.
	 */
	public void setTimeout(int Timeout){
		_timeout=Timeout;
	}
	public int getTimeout(){
		return _timeout;
	}

	public int executeOperation(int OperType, String tableName,
			ContentValues Values, String WhereClause) throws Exception {
				return 0;
	}



	public long LastRowsAffected() {
		return -1;
	}



	public long LastInsertedRowId() {
		return -1;
	}



	public Object execute(CallParameter CallParams, int MaxRows)
			throws Exception {
		return null;
	}



	public int cancelProcesses(int nCancelFlag) {
		return 0 ;
	}
		
}
