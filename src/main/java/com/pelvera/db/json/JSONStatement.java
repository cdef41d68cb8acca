/*
 * Runs SQL against an HTTP JSON service through a JSONConnection. Writes go out as one request
 * body of NUL-terminated statements. Queries become a request body or URL parameters, chosen from
 * the connection's flags, SQL setting and method. Every request goes through downloadData, which
 * starts a JSONDownloadThread with headers from getHeaders and polls it until it finishes, times
 * out or is cancelled. getJSONObject normalises each query reply into the shared _jsonobject
 * field, which executeQuery wraps in a JSONResultSet right away. Between beginTrans and commit,
 * execute only queues statements in _sqls; commit sends them together and rollback drops them.
 */
package com.pelvera.db.json;

import android.database.SQLException;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.android.utils.Res;
import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.sqlmanage.SqlParser;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.Base64;
import xone.utils.ByteArrayBuffer;
import xone.utils.NumberUtils;

public class JSONStatement implements Statement {
	JSONConnection _cnn=null;
	/**
	 * getJSONObject moves the value of a reply whose only key is this one under
	 * JSONResultSet.ROWS_TAG.
	 */
	private static String WCF_DATASERVICE_TAG="d";
	protected String _lastErrorMessage;
	/**
	 * Holds the last reply parsed by getJSONObject, or null after a cancelled download. Each query
	 * overwrites it, so it must be wrapped before the next request.
	 */
	private JSONObject _jsonobject;
	protected boolean _endRequest;
	private boolean _startTrans=false;
	/**
	 * Volatile so the polling loop in downloadData sees a cancel set from another thread;
	 * downloadData resets it after acting on it.
	 */
	private volatile boolean _cancelProcess;

	private List<String> _sqls;

	public JSONStatement(JSONConnection cnn)
	{
		_cnn=cnn;
		_cancelProcess=false;
		_sqls=new ArrayList<String>();
	}
	
	@Override
	public void close() throws Exception
	{
		// Closing the statement closes its whole connection.
		_cnn.close();
	}
	
	@Override
	public Object execute(String sql) throws Exception 
	{
		try
		{
			// Inside a transaction the statement is only queued and Boolean true is returned;
			// nothing reaches the server until commit.
			if(_startTrans)
			{
				_sqls.add(sql);
				return true;
			}
			else
			{
				// Outside a transaction the statement is sent at once, together with anything
				// still queued. The queue is then cleared and the recordsaffected count is
				// returned as an Integer.
				_sqls.add(sql);
				Object retValue = executeSqlsList(_cnn._urlAddress, _sqls);
				cleanAllData();
				return retValue;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
	}

	@Override
	public Object execute(SqlParser sql_parser) throws Exception {
		// A null parser yields null without a request. Otherwise the regenerated SQL goes through
		// execute, so transaction queuing still applies.
		if(sql_parser==null)
		{
			return null;
		}
		return execute(sql_parser.RegenerateSql());		
	}

	private int executeSqlsList(String url, List<String> list) throws Exception
	{
		if(_cnn==null)
		{
			return 0;
		}
		
		// Each statement is followed by a NUL character, e.g. ["A","B"] gives the body A\0B\0.
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			builder.append(list.get(i));
			builder.append('\0');
		}

		ByteArrayBuffer _baf = downloadData(url, builder.toString());
		// A cancelled download returns null, which is reported as 0 rows affected rather than as
		// an error.
		if(_baf==null)
		{
			_jsonobject=null;
			return 0;
		}
		
		JSONObject obj = new JSONObject(new String(_baf.buffer()));
		// Check Errors
		if (obj.has("error"))
		{
			// A reply with an error key becomes an SQLException carrying that message. Otherwise
			// the recordsaffected value is returned, or 0 when the key is absent.
			throw new SQLException(obj.getString("error"));
		}
		return obj.has("recordsaffected")?NumberUtils.SafeToInt(obj.get("recordsaffected"), 0):0;
	}

	private void getJSONObject(String url, String urlQuery) throws Exception {
		if(_cnn==null)
			return;
		ByteArrayBuffer _baf = downloadData(url, urlQuery);
		// The statement is removed from the connection's holder as soon as the download ends,
		// before the reply is parsed.
		_cnn.getHolder().remove(this);
		if(_baf==null)
		{
			_jsonobject=null;
			return;
		}
		String _json = new String(_baf.buffer()).trim();
		
		//Buscar caracter de aperturar
		int i;
		// Text before the first { or [ is dropped, e.g. abc[1] becomes [1].
		for(i=0;i<_json.length();i++)
		{
			if('{'==_json.charAt(i) || '['==_json.charAt(i))
			{
				break;
			}
		}
		
		// With no bracket at all, the trimmed text is kept as a plain string under the result key.
		if(i>=_json.length())
		{
			_jsonobject=new JSONObject();
			_jsonobject.put("result", _json);
			return;
		}

		if(i>0)
		{
			_json=_json.substring(i);
		}
		
		// A top-level array is taken as the row list and stored under JSONResultSet.ROWS_TAG.
		if(_json.startsWith("["))
		{
			_jsonobject=new JSONObject();
			_jsonobject.put(JSONResultSet.ROWS_TAG, new JSONArray(_json));
			return;
		}
		
		try{
			_jsonobject = new JSONObject(_json);
		}
		catch(JSONException ex)
		{
			ex.printStackTrace();
			throw new Exception("No se pudo convertir la respuesta del servidor a objeto JSON. Respuesta recibida: "+_json);
		}
		// Check Errors
		if (_jsonobject.has("error"))
		{
			throw new SQLException(_jsonobject.getString("error"));
		}
		// A reply like {"d": ...} with no other keys is unwrapped so its value becomes the rows;
		// with extra keys it is left as is.
		if (_jsonobject.has(WCF_DATASERVICE_TAG) && (_jsonobject.length()==1))
		{
			_jsonobject.put(JSONResultSet.ROWS_TAG, _jsonobject.get(WCF_DATASERVICE_TAG));
			_jsonobject.remove(WCF_DATASERVICE_TAG);
		}		
	}

	@Override
	public int executeUpdate(String sql) throws Exception {
		// Sends nothing and reports 0; statements that change data go through execute or
		// executeInsert.
		return 0;
	}

	@Override
	public void setRecordListener(RecordListener listener) {

	}

	@Override
	public int cancelProcess(int reserved) {
		// Only raises the flag polled by downloadData, then waits 100 ms, one polling interval, so
		// a running download can notice it.
		_cancelProcess=true;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			//Nothing to do
		}
		return 0;
	}

	/**
	 * Turns a WHERE clause into key=value pairs joined by &. Quotes toggle a quoted state and are
	 * dropped. Outside quotes, = ends a key, AND and OR reset the pending key, and a space or
	 * parenthesis ends a value and writes the pair if a key is pending. Example: (t.id=5 AND
	 * name='a b') gives id=5&name=a+b.
	 */
	private static String createURLQueryParameters(String sWhere) throws Exception
	{
		StringBuilder _strBuilder = new StringBuilder();
		boolean _estadoComilla = false;
		StringBuffer _tempBuilder = new StringBuffer();
		int a=0;
		String lastKey="";
		if(TextUtils.isEmpty(sWhere))
			return "";
		for(;a<sWhere.length();a++)
		{
			char ca = sWhere.charAt(a);
			switch(ca)
			{
			case '\'':
				if(_estadoComilla==false)
					_estadoComilla=true;
				else
					_estadoComilla=false;
				break;
			case '=':
				if(_estadoComilla)
				{
					_tempBuilder.append(ca);
				}
				else
				{
					lastKey= _tempBuilder.toString();
					_tempBuilder = new StringBuffer();
				}
				break;
			case ' ':
				if(_estadoComilla)
				{
					_tempBuilder.append(ca);
				}
				else
				{
					if("AND".equalsIgnoreCase(_tempBuilder.toString()) 
						|| "OR".equalsIgnoreCase(_tempBuilder.toString()))
					{
						_tempBuilder = new StringBuffer();
						lastKey="";
						break;
					}
					else
					{
						//Seria un espacio donde termina el atributo de una consulta.
						String strAux=_tempBuilder.toString();
						_tempBuilder = new StringBuffer();
						if(!"".equals(lastKey))
						{
							if(lastKey.indexOf('.')!=-1)
								lastKey=lastKey.substring(lastKey.indexOf('.')+1);							
							// Keys lose any prefix up to the first dot, and < and > are blanked
							// and trimmed away, so age>=5 yields the key age with value 5.
							lastKey=lastKey.replace('>', ' ').replace('<', ' ');
							if(_strBuilder.length()>0)
								_strBuilder.append("&");
							_strBuilder.append(URLEncoder.encode(lastKey.trim()));
							_strBuilder.append("=");
							_strBuilder.append(URLEncoder.encode(strAux));
						}
						lastKey="";
					}
				}
				break;
			case '(':
			case ')':
				if(_estadoComilla)
				{
					_tempBuilder.append(ca);
				}
				else
				{
					// Parentheses end a value only when a key is pending; otherwise they are
					// dropped.
					if(!"".equals(lastKey))
					{
						//Seria un espacio donde termina el atributo de una consulta.
						String strAux=_tempBuilder.toString();
						_tempBuilder = new StringBuffer();
						if(!"".equals(lastKey))
						{
							if(lastKey.indexOf('.')!=-1)
								lastKey=lastKey.substring(lastKey.indexOf('.')+1);							
							lastKey=lastKey.replace('>', ' ').replace('<', ' ');
							if(_strBuilder.length()>0)
								_strBuilder.append("&");
							_strBuilder.append(URLEncoder.encode(lastKey.trim()));
							_strBuilder.append("=");
							_strBuilder.append(URLEncoder.encode(strAux));
						}
						lastKey="";
					}
				}
				break;
			default:
				_tempBuilder.append(ca);
			}
		}
		return _strBuilder.toString();
	}
	/**
	 * Uses the same tokenizer as createURLQueryParameters, but writes only the values, joined by /
	 * as path segments; keys only decide whether a value is kept. Example: (id=5 AND name='a b')
	 * gives 5/a+b.
	 */
	private static String createGETURLQueryParameters(String sWhere) throws Exception
	{
		StringBuilder _strBuilder = new StringBuilder();
		boolean _estadoComilla = false;
		StringBuffer _tempBuilder = new StringBuffer();
		int a=0;
		String lastKey="";
		if(TextUtils.isEmpty(sWhere))
			return "";
		for(;a<sWhere.length();a++)
		{
			char ca = sWhere.charAt(a);
			switch(ca)
			{
			case '\'':
				if(_estadoComilla==false)
					_estadoComilla=true;
				else
					_estadoComilla=false;
				break;
			case '=':
				if(_estadoComilla)
				{
					_tempBuilder.append(ca);
				}
				else
				{
					lastKey= _tempBuilder.toString();
					_tempBuilder = new StringBuffer();
				}
				break;
			case ' ':
				if(_estadoComilla)
				{
					_tempBuilder.append(ca);
				}
				else
				{
					if("AND".equalsIgnoreCase(_tempBuilder.toString()) 
						|| "OR".equalsIgnoreCase(_tempBuilder.toString()))
					{
						_tempBuilder = new StringBuffer();
						lastKey="";
						break;
					}
					else
					{
						//Seria un espacio donde termina el atributo de una consulta.
						String strAux=_tempBuilder.toString();
						_tempBuilder = new StringBuffer();
						if(!"".equals(lastKey))
						{
							if(lastKey.indexOf('.')!=-1)
								lastKey=lastKey.substring(lastKey.indexOf('.')+1);							
							lastKey=lastKey.replace('>', ' ').replace('<', ' ');
							if(_strBuilder.length()>0)
								_strBuilder.append("/");
							_strBuilder.append(URLEncoder.encode(strAux));
						}
						lastKey="";
					}
				}
				break;
			case '(':
			case ')':
				if(_estadoComilla)
				{
					_tempBuilder.append(ca);
				}
				else
				{
					if(!"".equals(lastKey))
					{
						//Seria un espacio donde termina el atributo de una consulta.
						String strAux=_tempBuilder.toString();
						_tempBuilder = new StringBuffer();
						if(!"".equals(lastKey))
						{
							if(lastKey.indexOf('.')!=-1)
								lastKey=lastKey.substring(lastKey.indexOf('.')+1);							
							lastKey=lastKey.replace('>', ' ').replace('<', ' ');
							if(_strBuilder.length()>0)
								_strBuilder.append("/");
							_strBuilder.append(URLEncoder.encode(strAux));
						}
						lastKey="";
					}
				}
				break;
			default:
				_tempBuilder.append(ca);
			}
		}
		return _strBuilder.toString();
	}

	//Parametros: Maxrec No importa, será todo
	public ResultSet executeQuery(SqlParser sql_parser, int maxrec)
			throws Exception {
		if(sql_parser==null)
		{
			return null;
		}
		JSONResultSet recordSet=null;
		// OData-style connections send the WHERE clause as URL-encoded pairs; here an exception
		// from GetWhereSentence propagates, unlike the other routes.
		if((_cnn._flags & JSONConnection.FLAG_XONEJSONODATA)>0)
		{
			String params = createURLQueryParameters(sql_parser.GetWhereSentence());
			getJSONObject(_cnn._urlAddress,params);
			recordSet=new JSONResultSet(this,_jsonobject, _cnn._flags);
		}
		else
		{
			// Without SQL queries the body is the bare condition. A leading where is stripped, so
			// WHERE id=5 becomes id=5, and an empty or failing clause falls back to the table
			// name.
			if(!_cnn.isSQLQueryEnabled())
			{
				String params="";
				try{
					String sWhere = sql_parser.GetWhereSentence(); //Esto puede generar una excepción
					if(!TextUtils.isEmpty(sWhere))
					{
						params=sWhere.trim();
					}
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
					//NOTHING TO DO.
				}
				if (params.toLowerCase().startsWith("where "))
					params = params.substring(6).trim();
				else if (TextUtils.isEmpty(params))
					params = sql_parser.getTableFrom().getTableName();

				// With post URL-encoding on, the stripped condition is converted to key=value
				// pairs before sending.
				if (_cnn.isPostUrlEncode()) {
					params = createURLQueryParameters(params);
				}

				getJSONObject(_cnn._urlAddress, params);
				recordSet=new JSONResultSet(this,_jsonobject, _cnn._flags);
			}
			else
			{
				// GET requests carry the condition values as / separated path segments; other
				// methods post the full regenerated SQL.
				if ("GET".equals(_cnn._method)) {
					String params="";
					try{
						String sWhere = sql_parser.GetWhereSentence(); //Esto puede generar una excepción
						if(!TextUtils.isEmpty(sWhere))
						{
							params=sWhere.trim();
						}
					}
					catch(Exception exc)
					{
						exc.printStackTrace();
						//NOTHING TO DO.
					}
					if (params.toLowerCase().startsWith("where "))
						params = params.substring(6).trim();

					params = createGETURLQueryParameters(params);
					getJSONObject(_cnn._urlAddress, params);
				} else {
					String sql = sql_parser.RegenerateSql();
					getJSONObject(_cnn._urlAddress, sql);
				}
				recordSet=new JSONResultSet(this,_jsonobject, _cnn._flags);
			}
		}
		return recordSet;
	}

	@Override
	public ResultSet executeQuery(String sql, int maxrec) throws Exception {
		// Queries not sent as raw SQL are first parsed by a SqlParser built with ROWID and routed
		// through the parser overload.
		if((_cnn._flags & JSONConnection.FLAG_XONEJSONODATA)>0)
		{
			SqlParser sparser=new SqlParser("ROWID");
			//Sobreescribir el ID
			sparser.ParseSqlString(sql);
			return executeQuery(sparser,maxrec);
		}
		else
		{
			if(!_cnn.isSQLQueryEnabled() || "GET".equals(_cnn._method))
			{
				SqlParser sparser=new SqlParser("ROWID");
				//Sobreescribir el ID
				sparser.ParseSqlString(sql);
				return executeQuery(sparser,maxrec);
			}
			else
			{
				// Raw-SQL connections using a method other than GET send the SQL text unchanged as
				// the body.
				getJSONObject(_cnn._urlAddress,sql);
				return new JSONResultSet(this,_jsonobject, _cnn._flags);
			}
		}
	}

	public ResultSet executeQuery(IXoneObject objItem, int maxrec) throws Exception
	{
		if(objItem==null)
		{
			return null;
		}
		// The item is serialized to JSON text and sent as the request body.
		String _strJSON=JSONSerializer.getObjecttoString(objItem);
		getJSONObject(_cnn._urlAddress,_strJSON);
		return new JSONResultSet(this,_jsonobject, _cnn._flags);
	}

	public void beginTrans() throws Exception {
		// Any statements queued before the transaction are discarded.
		cleanAllData();
		_startTrans=true;
	}

	public void rollback() throws Exception {
		cleanAllData();
		_startTrans=false;
	}

	public Object commit() throws Exception {
		// An empty queue returns 0 without a request.
		_startTrans=false;
		if(_sqls.size()==0)
			return 0;
		// All queued statements go out in one request, and the server's single recordsaffected
		// count is returned.
		int retValue = executeSqlsList(_cnn._urlAddress, _sqls);
		cleanAllData();
		return retValue;
	}

	private void cleanAllData()
	{
		try{
			if(_sqls==null)
			{
				_sqls=new ArrayList<String>();
			}
			else
			{
				_sqls.clear();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public Object executeInsert(String sql) throws Exception {
		// Inserts share execute's path, so inside a transaction they are only queued.
		return execute(sql);
	}

	private List<Pair<String,String>> getHeaders()
	{
		List<Pair<String,String>> retValues = new ArrayList<Pair<String,String>>();
		// Security level 1 adds either a LoginCall marker or Basic authentication built from
		// user:pass, e.g. user a and password b send a:b in Base64. An EndPoint header is added
		// whenever the connection has one, at any level.
		if(_cnn.getSecurityLevel()==1)
		{
			if(_cnn.isLoginCall())
			{
				retValues.add(new Pair<String, String>("LoginCall", "true"));
			}else
			{
				String _pass = _cnn.getUserName()+':'+_cnn.getUserPass();
				String _passBase64 =  Base64.encodeBytes(_pass.getBytes()); 
				retValues.add(new Pair<String, String>("Authorization", "Basic "+_passBase64));
			}
		}
		if(!TextUtils.isEmpty(_cnn.getEndPoint()))
		{
			retValues.add(new Pair<String, String>("EndPoint", _cnn.getEndPoint()));
		}
		return retValues;
	}

    public ByteArrayBuffer downloadData(String url, String request_body) throws Exception {
		// Both public overloads build the thread from the connection's method, headers, pinning
		// flag and local certificate path; they differ only in whether the body is text or a
		// JSONObject.
		JSONDownloadThread jsonDownloadThread =new JSONDownloadThread(url,_cnn.getMethod(),request_body,getHeaders(),
				_cnn.isCertificatePinningEnabled(),_cnn.getLocalCertPath());
		return downloadData(jsonDownloadThread);
	}

	public ByteArrayBuffer downloadData(String url, JSONObject body) throws Exception
	{
		JSONDownloadThread jsonDownloadThread =new JSONDownloadThread(url,_cnn.getMethod(),body,getHeaders(),
				_cnn.isCertificatePinningEnabled(),_cnn.getLocalCertPath());
		return downloadData(jsonDownloadThread);
	}

	private ByteArrayBuffer downloadData(JSONDownloadThread jsonDownloadThread)
			throws Exception
	{
		// The wait is counted in 100 ms ticks, so a timeout of 30 allows 300 ticks, about 30
		// seconds.
		int nTimeout = _cnn.getTimeout()*10;
		int time=0;
		jsonDownloadThread.start();
		// An interrupt of the waiting thread ends the wait early.
		while(!jsonDownloadThread.isFinish() && time<nTimeout && !_cancelProcess)
		{
			try {
				Thread.sleep(100);
				Thread.yield();
				time++;
			} catch (InterruptedException e) {
				//This exception occurs when the thread was interrupted.
				break;
			}
		}
		// On cancel, a still-running download is interrupted, the flag is reset for the next
		// request and null is returned, which callers treat as an empty reply.
		if(_cancelProcess)
		{
			/*Interrupt the thread*/
			if(!jsonDownloadThread.isFinish())
			{
				jsonDownloadThread.interrupt();
			}
		}
		if(_cancelProcess)
		{
			_cancelProcess=false;
			return null;
		}

		// A thread still running after the full budget is interrupted, and a TimeoutException with
		// the localized xmlrpc_timeout text is thrown.
		if(time>=nTimeout && !jsonDownloadThread.isFinish())
		{
			jsonDownloadThread.interrupt();
			throw new TimeoutException(Res.getString(_cnn.getContext(),"xmlrpc_timeout"));
		}
		// An exception captured by the download thread is rethrown on the caller's thread;
		// otherwise the downloaded buffer is returned.
		Exception _ex=jsonDownloadThread.clearLastException();
		if (_ex!=null)
		{
			throw _ex;
		}
		return jsonDownloadThread.getBuffer();
	}
}
