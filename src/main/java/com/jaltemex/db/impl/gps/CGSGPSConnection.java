/*
 * Adapts a socket-based data source to the Connection interface. The constructor parses a
 * semicolon-separated connection string into host, timeout and port, and executeQuery hands SQL to
 * a new CGSGPSStatement. downloadData runs a CGSGPSDownloadThread and polls it until it finishes
 * or times out. The remaining methods return fixed values, do nothing, or throw for
 * parsed-sentence input.
 */
package com.jaltemex.db.impl.gps;

import android.content.ContentValues;
import android.content.Context;

import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.sqlmanage.SqlParser;

import java.util.Vector;

import xone.utils.ByteArrayBuffer;
import xone.utils.StringUtils;

public class CGSGPSConnection implements Connection {
	/**
	 * Host name or address from the "data source" entry, with one trailing "?" removed.
	 */
	String _urlAddress="";
	private int _timeout = 30;
	private int _port = 4242;
	
	/**
	 * Splits the string on ';' and then each part on '='. Only parts with exactly two pieces
	 * count, and keys match by case-insensitive substring. For example "Data
	 * Source=host?;Timeout=10" gives host "host", timeout 10 and the default port 4242. A
	 * non-numeric timeout or port falls back to its default.
	 */
	public CGSGPSConnection(String cnnStr){
		String[] parameters = StringUtils.Split(cnnStr, ';');
		for (int i=0;i<parameters.length;i++){
			try{
				String[] pair = StringUtils.Split(parameters[i], '=');
				if (pair.length==2){
					String key = pair[0];
					String value = pair[1];
					if (key.toLowerCase().indexOf("data source")!=-1){
						_urlAddress = value.trim();
						if (_urlAddress.endsWith("?"))
							_urlAddress = _urlAddress.substring(0, _urlAddress.length()-1);
					}
					
					if (key.toLowerCase().indexOf("timeout")!=-1){
						try{
							_timeout = Integer.parseInt(value);
						}catch(Exception ex){
							_timeout = 30;
						}
					}
				
					if (key.toLowerCase().indexOf("port")!=-1){
						try{
							_port = Integer.parseInt(value);
						}catch(Exception ex){
							_port = 4242;
						}
					}
			
				}
			}catch(Exception ex){}
		}
	}
	
	/**
	 * The form CXoneReflectionConnectionData loads a driver named by a connection's progid with.
	 */
	public CGSGPSConnection(String cnnStr, Context context, String appName, String executionPath){
		this(cnnStr);
	}

	public void close() throws Exception {
		// Closing only calls cancelProcesses, which returns 0. This class keeps no socket between
		// downloads.
		cancelProcesses(0);
	}

	public Object commit() throws Exception {
		return null;
	}

	public Statement createStatement() throws Exception {
		return new CGSGPSStatement(this);
		
	}

	public Object execute(String sqlStm) throws Exception {
		return true;
	}

	public ResultSet executeQuery(String sql) throws Exception {
		// Each query builds a new statement bound to this connection rather than reusing one.
		return new CGSGPSStatement(this).executeQuery( sql, 1000);
	}

	public int executeUpdate(String sql) throws Exception {
		return 0;
	}

	public String getDBMS() {
		return "Online";
	}

	public boolean isClosed() throws Exception {
		return true;
	}

	public boolean outerJoinsSupported() {
		return  false;
	}

	
	/**
	 * Polls every 500 ms up to _timeout * 2 times, about _timeout seconds. On timeout the thread
	 * is interrupted and null is returned. A finished thread whose connect failed also yields a
	 * null buffer.
	 */
	public ByteArrayBuffer downloadData(String url, String request_body){
		// Two polls per second: a timeout of 30 gives 60 polls of 500 ms.
		int nTimeout=_timeout*2;
		CGSGPSDownloadThread theconn = new CGSGPSDownloadThread(url,_port,request_body);
		theconn.start();
        int i=0;
        while (!theconn.isFinish() && i<nTimeout){
        	try{
        		Thread.sleep(500);
        		Thread.yield();
        	}catch(Exception ex){
        		// When the waiting thread is interrupted, this restores its interrupt flag and
        		// ends the wait at once. The download thread is then interrupted unless it has
        		// already finished.
        		if (ex instanceof InterruptedException) {
        			Thread.currentThread().interrupt();
        			i=nTimeout;
        			break;
        		}
        		ex.printStackTrace();
        	}
        	i++;
        }
        if(i>=nTimeout && !theconn.isFinish()){
        	theconn.interrupt();
        	return  null;
        }else{
        	return theconn.getBuffer();
        }
	}

	public boolean rowidExist(String tbl, String rowid) throws Exception {
		return false;
	}

	public boolean executeBatchUpdate(Vector sqls) throws Exception {
		return false;
	}

	@Override
	public boolean acceptsParsedSentences() {
		return false;
	}

	@Override
	public Object execute(SqlParser Sentence) throws Exception {
		throw new Exception("Unsupported feature.");
	}

	@Override
	public ResultSet executeQuery(SqlParser Sentence) throws Exception {
		throw new Exception("Unsupported feature.");
	}

	@Override
	public int executeUpdate(SqlParser Sentence) throws Exception {
		throw new Exception("Unsupported feature.");
	}

	@Override
	public void beginTrans() throws Exception {
		
	}

	@Override
	public void rollback() throws Exception {
		
	}

	@Override
	public int executeOperation(int OperType, String tableName,
			ContentValues values, String whereClause) throws Exception {
		return 0;
	}

	@Override
	public long LastRowsAffected() {
		return -1;
	}

	@Override
	public long LastInsertedRowId() {
		return 0;
	}

	@Override
	public Object execute(CallParameter parameter, int MaxRows) throws Exception {
		return null;
	}

	@Override
	public int cancelProcesses(int flags) {
		return 0;
	}

}
