/*
 * Translates parsed SQL into XML-RPC calls against the connection's URL. The table name becomes
 * the remote method name and the values become positional parameters. Inserts and updates take
 * values from fields whose names carry a "##N##" index. Queries take the quoted values of
 * key='value' comparisons in the WHERE clause, in the order written. Between beginTrans and
 * commit, execute only buffers rows per table, and commit sends them all in one call named after
 * the first table seen. Every call goes through getRPCData, which runs the request on a worker
 * thread and leaves the reply in _rpcresult for the caller to wrap in an XMLRPCResultSet.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.xmlrpc.android.XMLRPCClient;
import org.xmlrpc.android.XMLRPCException;

import xone.utils.Base64;

public class XMLRPCStatement implements Statement {


	/**
	 * True between beginTrans and commit or rollback; while set, execute buffers rows instead of
	 * calling the server.
	 */
	private boolean _startTrans = false;
	/**
	 * Table names in the order their first row was buffered; entry 0 names the remote method and
	 * supplies the parent row in commit.
	 */
	private List<String> _tableIndex;
	/**
	 * Buffered rows per table name, each row a positional value array built by createObjectLevel.
	 */
	private Hashtable<String,Vector<Object[]>> _tableData;
	/**
	 * Reply of the latest remote call, written by the worker thread and read by the caller after
	 * getRPCData returns; volatile so the polling thread sees the write.
	 */
	private volatile Object _rpcresult;

	/**
	 * Worker of the current call; a worker whose thread no longer matches this field drops its
	 * result.
	 */
	private Thread _execThread;

	/**
	 * Set by the worker when it finishes or fails; getRPCData resets both before each call and
	 * polls them.
	 */
	protected volatile String _lastErrorMessage;
	protected volatile boolean _endRequest;


	public XMLRPCStatement(XMLRPCConnection cnn){
		_cnn = cnn;
	}


	XMLRPCConnection _cnn = null;

	/**
	 * Closes the connection passed to the constructor, not only this statement.
	 */
	public void close() throws Exception {
		_cnn.close();

	}

	/**
	 * Parses the sentence and hands it to execute(SqlParser), so buffering inside a transaction
	 * applies here too.
	 */
	public Object execute(String s) throws Exception {
		SqlParser _parser = new SqlParser("ROWID");
		_parser.ParseSqlString(s);
		return execute(_parser);
	}


	/**
	 * Reads the number after the first two characters, up to the next "##" or the end: "##3##"
	 * gives 3 and "##12" gives 12. The first two characters are not checked. Text that does not
	 * parse as an int gives -1, which marks the field as not indexed.
	 */
	private int getIndexFromMacro(String strFieldName) {
		int n = strFieldName.indexOf("##", 2);
		if(n<0)
			n = strFieldName.length();

		int out = -1;
		try{
			out = Integer.parseInt(strFieldName.substring(2, n));			
		}catch(Exception e){

		}

		return out;
	}

	/**
	 * Counts fields with a non-negative macro index; this is only the initial row size, which
	 * grows when an index is larger than the count.
	 */
	private int getIndexFieldsCount(SqlParser parser){
		Enumeration<String> e = parser.GetFields().keys();
		int n = 0;
		while(e.hasMoreElements()){
			String strFieldName = e.nextElement();
			// Tratamos de averiguar el indice del bookmark a partir del nombre del campo
			int index = getIndexFromMacro(strFieldName);

			if(index >= 0)
				n++;
		}

		return n;
	}

	/**
	 * Builds one positional row from the indexed fields and appends it to its table's buffer.
	 * Example: fields ##0##='a' and ##5##='b' give n=2. Index 5 then grows the row to 6, so the
	 * row is ["a", "", null, null, null, "b"]: slots past the first n stay null, not empty.
	 */
	private void createObjectLevel(SqlParser parser){
		String sTableName = parser.GetTableName();		
		int n = getIndexFieldsCount(parser);

		if(n == 0)
			return;

		Vector<Object> v = new Vector<Object>();
		v.setSize(n);
		// Fill with void values
		for(int i=0; i<n; i++)			
			v.set(i, "");

		Enumeration<?> e = parser.GetFields().keys();
		while(e.hasMoreElements()){
			String strFieldName = (String)e.nextElement();

			// Tratamos de averiguar el indice del bookmark a partir del nombre del campo
			int index = getIndexFromMacro(strFieldName);


			if(index >= 0){
				String strFieldValue = parser.GetFields().get(strFieldName);
				// The literal NULL becomes an empty string; one quote is then stripped from each
				// end, so 'abc' is stored as abc.
				if(TextUtils.equals("NULL",strFieldValue))
					strFieldValue = "";

				if(strFieldValue.startsWith("'"))
					strFieldValue = strFieldValue.substring(1);
				if(strFieldValue.endsWith("'"))
					strFieldValue = strFieldValue.substring(0,strFieldValue.length()-1);

				// An index beyond the current size grows the row, and the new slots are null.
				if(index >= n){
					n = index+1;
					v.setSize(n);
				}

				// Type 1 values are Base64 text and are sent decoded. Here a decode failure
				// rejects the row with an exception.
				if(parser.GetFieldType(strFieldName).intValue() == 1)
				{
					try {
						v.set(index, Base64.decode(strFieldValue));
					} catch (IOException io) {						
						io.printStackTrace();
						throw new IllegalArgumentException(io);
					}
				}
				else
					v.set(index, strFieldValue);	
			}
		}

		Object[] vals = new Object[n];
		v.copyInto(vals);

		// Buffers are created lazily because cleanAllData sets them to null.
		if(_tableIndex==null)
			_tableIndex = new ArrayList<String>();
		if(_tableData==null)
			_tableData = new Hashtable<String,Vector<Object[]>>();

		if(!_tableData.containsKey(sTableName))
			_tableData.put(sTableName, new Vector<Object[]>());

		if(!_tableIndex.contains(sTableName))
			_tableIndex.add(sTableName);
		Vector<Object[]> lst = _tableData.get(sTableName);
		lst.add(vals);
	}

	/**
	 * Returns null when the parser is null or no field is indexed, and true when the row was only
	 * buffered. Otherwise it returns an XMLRPCResultSet over the reply of a call named after the
	 * table, with the row values as parameters.
	 */
	public Object execute(SqlParser parser) throws Exception {	
		Object o = null;
		if(parser != null){
			try{
	
				if(_startTrans) {
					createObjectLevel(parser);
					o=true;
				}
				else {
					// n = Number of indexed fields
					int n = getIndexFieldsCount(parser);
	
					if(n == 0)
						return o;
	
					Vector<Object> v = new Vector<Object>();
					v.setSize(n);
					// Fill with void values
					for(int i=0; i<n; i++)			
						v.set(i, "");
	
					String sTableName = parser.GetTableName();				
					Enumeration<?> e = parser.GetFields().keys();
					while(e.hasMoreElements()){
						String strFieldName = (String)e.nextElement();
	
						// Tratamos de averiguar el indice del bookmark a partir del nombre del campo
						int index = getIndexFromMacro(strFieldName);
	
	
						if(index >= 0){
							String strFieldValue = parser.GetFields().get(strFieldName);
							if(TextUtils.equals("NULL",strFieldValue))
								strFieldValue = "";
	
							if(strFieldValue.startsWith("'"))
								strFieldValue = strFieldValue.substring(1);
							if(strFieldValue.endsWith("'"))
								strFieldValue = strFieldValue.substring(0,strFieldValue.length()-1);
	
							if(index >= n){
								n = index+1;
								v.setSize(n);
							}
	
	
							// As in the buffered path, a Base64 decode failure here propagates to
							// the caller.
							if(parser.GetFieldType(strFieldName).intValue() == 1)
								v.set(index, Base64.decode(strFieldValue));
							else
								v.set(index, strFieldValue);	
						}
					}
					Object[] vals = new Object[n];
					v.copyInto(vals);
	
					// Parametros de conexion
					getRPCData(_cnn._urlAddress,sTableName,vals);
	
					// Passes flags 0, while the query paths pass the connection's flags.
					o = new XMLRPCResultSet(this,_rpcresult, 0,0); 
				}
			}catch(Exception e){
				e.printStackTrace();
				throw e;
			}
	
		}
		return o;		
	}

	/**
	 * Looks up a string resource through the connection's context; empty when there is no
	 * connection.
	 */
	public String getLocalizateMessage(int id) {
		return _cnn != null? _cnn.getContext().getString(id): ""; 
	}

	/**
	 * Sends only the values of the WHERE comparisons, in order, as parameters to the method named
	 * after the FROM table. Example: a.id='5' AND name='x' gives ["5","x"]. At '=' the text so far
	 * becomes the key, quotes toggle value mode and are dropped, and the space ends the pair.
	 */
	public ResultSet executeQuery(String s, int maxrec) throws Exception {
		StringBuilder dataToSend=new StringBuilder();
		SqlParser _parser=new SqlParser("ROWID");
		_parser.ParseSqlString(s);
		String sTableName = _parser.getTableFrom().getTableName();
		String strWhere = _parser.GetWhereSentence();

		XMLRPCResultSet xmlRPCResultSet = null;


		int pos = 0;
		boolean inValue = false;

		StringBuffer tempBuilder = new StringBuffer();
		String currKey = "";
		String currValue;

		Hashtable<String, String> fields = new Hashtable<String, String>();
		Vector<Object> values = new Vector<Object>();

		// A trailing space closes the last pair, which has no delimiter after it.
		if(!TextUtils.isEmpty(strWhere))
			strWhere += " ";
		if(!TextUtils.isEmpty(strWhere))	
			while(pos < strWhere.length())
			{
				char ch = strWhere.charAt(pos++);

				switch (ch) {
				case ' ':
					if(!inValue)
					{
						// AND and OR are connectors, not values, so they reset the key.
						if("AND".equalsIgnoreCase(tempBuilder.toString())|| "OR".equalsIgnoreCase(tempBuilder.toString())){
							tempBuilder = new StringBuffer();
							currKey = "";
							continue;
						}

						currValue = tempBuilder.toString();
						tempBuilder = new StringBuffer();
						fields.put(currKey, currValue);
						// Text with no key before it yields no parameter, so a comparison without
						// '=' such as a>'5' sends nothing.
						if(!"".equals(currKey)){

							// A table prefix is removed, and the '>' or '<' of >= or <= is blanked
							// and then trimmed, so a.age>= becomes age.
							if(currKey.indexOf('.') != -1)
								currKey = currKey.substring(currKey.indexOf('.')+1);

							currKey = currKey.replace('>',' ');
							currKey = currKey.replace('<',' ');

							if(dataToSend.length()>0) 
								dataToSend.append("&"); 
							dataToSend.append(URLEncoder.encode(currKey.trim())); 
							dataToSend.append("="); 
							dataToSend.append(URLEncoder.encode(currValue)); 
							values.add(currValue); 
						}
						currKey = "";

					}

					else
						tempBuilder.append(ch);
					break;
				// A parenthesis closes a pending pair as a space does, so (a='5') emits 5 at the
				// ')'.
				case '(':
				case ')':
					if(!inValue){
						if(!"".equals(currKey)){
							currValue = tempBuilder.toString();
							tempBuilder = new StringBuffer();
							if(!"".equals(currKey)){

								if(currKey.indexOf('.') != -1)
									currKey = currKey.substring(currKey.indexOf('.')+1);

								currKey = currKey.replace('>',' ');
								currKey = currKey.replace('<',' ');

								if(dataToSend.length()>0) 
									dataToSend.append("&"); 
								dataToSend.append(URLEncoder.encode(currKey.trim())); 
								dataToSend.append("="); 
								dataToSend.append(URLEncoder.encode(currValue)); 
								values.add(currValue); 
							}
							currKey = "";
						}
					}else   
					{
						tempBuilder.append(ch); 
					}
					break;
				// Quotes only toggle value mode and are not kept; inside a value, spaces, '=' and
				// parentheses are literal.
				case '\'':
					if(!inValue)
						inValue = true;
					else 
					{
						inValue = false;
					}


					break;

				case '=':
					if(inValue){
						tempBuilder.append(ch);
						break;

					}
					currKey = tempBuilder.toString();
					tempBuilder = new StringBuffer();

					break;


				default:
					tempBuilder.append(ch);
					break;
				}

			}


		Object[] vals = new Object[values.size()];
		values.copyInto(vals);

		// Parametros de conexion
		getRPCData(_cnn._urlAddress,sTableName,vals);

		xmlRPCResultSet = new XMLRPCResultSet(this,_rpcresult, _cnn._flags,0); 
		return xmlRPCResultSet;
	}

	/**
	 * Llama al metodo remoto en un hilo aparte y espera su resultado hasta el timeout de la conexion
	 * @param url
	 * @param methodName
	 * @param params
	 * @throws Exception 
	 */
	private void getRPCData(final String url, final String methodName,final Object[] params) throws Exception {
		int count = 0;
		// Each loop turn sleeps 100 ms, so a timeout of 30 allows 300 turns, about 30 s; without a
		// connection the limit is 600 turns, about 60 s.
		int MAX_TIME = 600;
		if(_cnn != null)
			MAX_TIME = 10 * _cnn.getTimeout();

		// Reset before starting, so the loop does not stop on the previous call's state.
		_lastErrorMessage = null;
		_endRequest = false; 

		try{
			_execThread = new Thread(new Runnable() {

				public void run() {

					Object result = null;
					String error = null;
					try {
						URI uri = URI.create(url);
						XMLRPCClient client = new XMLRPCClient(uri, _cnn.isAllowingUnsafeCertificates());
						result = client.callEx(methodName, params);
					} catch (XMLRPCException ex) {
						ex.printStackTrace();
						error = ex.getMessage(); 
					} catch (RuntimeException ex) {
						ex.printStackTrace();
						error = ex.toString();
					}
					// The lock and the thread check make a worker that finishes after a failure or
					// timeout discard its result, since the caller has by then cleared _execThread
					// or started a new call.
					synchronized (XMLRPCStatement.this) {
						if (_execThread != Thread.currentThread())
							return;
						_rpcresult = result;
						_lastErrorMessage = error;
						_endRequest = true;
					}
				}
			});

			_execThread.start();

			// Stops on completion, on an error message, or when the turn limit is reached.
			while(!_endRequest && count < MAX_TIME & TextUtils.isEmpty(_lastErrorMessage)){
				Thread.sleep(100);
				Thread.yield();
				count++;
			}


			// A remote error is reported as the timeout message text followed by the error.
			if(!TextUtils.isEmpty(_lastErrorMessage))
				throw new XMLRPCException(getLocalizateMessage(R.string.xmlrpc_timeout) + "\r\n" + _lastErrorMessage);

			// No completion within the limit counts as a timeout; the worker keeps running, but
			// its late result is ignored.
			if(!_endRequest)
				throw new XMLRPCException(getLocalizateMessage(R.string.xmlrpc_timeout));

		}catch(Exception e){
			e.printStackTrace();
			// Clearing under the same lock the worker uses keeps a late worker from writing its
			// result.
			synchronized (this) {
				_execThread = null;
				_rpcresult = null;
			}
			throw e;
		}
	}

	/**
	 * Updates are not sent to the server; always returns 0.
	 */
	public int executeUpdate(String s) throws Exception {
		return 0;
	}

	@Override
	public void setRecordListener(RecordListener listener) {

	}

	@Override
	public int cancelProcess(int flags) {
		return 0;
	}

	/**
	 * Same WHERE scan as executeQuery(String), but it uses the already parsed sentence and its
	 * table name.
	 */
	public ResultSet executeQuery(SqlParser parser, int maxrec)
			throws Exception {
		StringBuilder dataToSend=new StringBuilder();
		String strWhere = parser.GetWhereSentence();

		XMLRPCResultSet xmlRPCResultSet = null;


		int pos = 0;
		boolean inValue = false;

		StringBuffer tempBuilder = new StringBuffer();
		String currKey = "";
		String currValue;

		Hashtable<String, String> fields = new Hashtable<String, String>();
		Vector<Object> values = new Vector<Object>();

		// A trailing space closes the last pair, which has no delimiter after it.
		if(!TextUtils.isEmpty(strWhere))
			strWhere += " ";
		if(!TextUtils.isEmpty(strWhere))	
			while(pos < strWhere.length())
			{
				char ch = strWhere.charAt(pos++);

				switch (ch) {
				case ' ':
					if(!inValue)
					{
						if("AND".equalsIgnoreCase(tempBuilder.toString())|| "OR".equalsIgnoreCase(tempBuilder.toString())){
							tempBuilder = new StringBuffer();
							currKey = "";
							continue;
						}

						currValue = tempBuilder.toString();
						tempBuilder = new StringBuffer();
						fields.put(currKey, currValue);
						if(!"".equals(currKey)){

							if(currKey.indexOf('.') != -1)
								currKey = currKey.substring(currKey.indexOf('.')+1);

							currKey = currKey.replace('>',' ');
							currKey = currKey.replace('<',' ');

							if(dataToSend.length()>0) 
								dataToSend.append("&"); 
							dataToSend.append(URLEncoder.encode(currKey.trim())); 
							dataToSend.append("="); 
							dataToSend.append(URLEncoder.encode(currValue)); 
							values.add(currValue); 
						}
						currKey = "";

					}

					else
						tempBuilder.append(ch);
					break;
				case '(':
				case ')':
					if(!inValue){
						if(!"".equals(currKey)){
							currValue = tempBuilder.toString();
							tempBuilder = new StringBuffer();
							if(!"".equals(currKey)){

								if(currKey.indexOf('.') != -1)
									currKey = currKey.substring(currKey.indexOf('.')+1);

								currKey = currKey.replace('>',' ');
								currKey = currKey.replace('<',' ');

								if(dataToSend.length()>0) 
									dataToSend.append("&"); 
								dataToSend.append(URLEncoder.encode(currKey.trim())); 
								dataToSend.append("="); 
								dataToSend.append(URLEncoder.encode(currValue)); 
								values.add(currValue); 
							}
							currKey = "";
						}
					}else   
					{
						tempBuilder.append(ch); 
					}
					break;
				case '\'':
					if(!inValue)
						inValue = true;
					else 
					{
						inValue = false;
					}


					break;

				case '=':
					if(inValue){
						tempBuilder.append(ch);
						break;

					}
					currKey = tempBuilder.toString();
					tempBuilder = new StringBuffer();

					break;


				default:
					tempBuilder.append(ch);
					break;
				}

			}


		Object[] vals = new Object[values.size()];
		values.copyInto(vals);

		// Parametros de conexion
		getRPCData(_cnn._urlAddress,parser.GetTableName(),vals);

		xmlRPCResultSet = new XMLRPCResultSet(this,_rpcresult, _cnn._flags,0); 
		return xmlRPCResultSet;		
	}
	
	/**
	 * Starts buffering from empty, so rows from an earlier uncommitted transaction are dropped.
	 */
	public void beginTrans() throws Exception{
		cleanAllData();
		_startTrans = true;
	}
	/**
	 * Discards buffered rows without contacting the server.
	 */
	public void rollback() throws Exception{
		cleanAllData();
		_startTrans = false;
	}
	
	/**
	 * Sends the first row of the first table spread out, followed by one array per other table
	 * holding all its rows. Example: a parent row of 3 values and child tables with 2 and 1 rows
	 * give 3+3-1=5 parameters [p0, p1, p2, [c1, c2], [c3]]. Returns null if nothing was buffered.
	 */
	public Object commit() throws Exception{
		// The transaction ends before the call. If the call fails, later executes are sent
		// directly, while the buffer stays until beginTrans or rollback clears it.
		_startTrans = false;

		if(_tableData==null)
			return null;

		XMLRPCResultSet xmlRPCResultSet = null;	


		try{

			int nPos = 0;
			
			Object[] vals = new Object[ (_tableData.get(_tableIndex.get(0))).get(0).length + _tableIndex.size() - 1 ];
			for(int i=0; i<_tableIndex.size(); i++){
					
				// The first table is the parent
				if(i==0){
					Object[] val = (_tableData.get(_tableIndex.get(i))).get(0);
					for(int j=0; j<val.length; j++){						
						vals[nPos]=val[j];
						nPos++;
					}
				}else{
					Vector<Object[]> lst = _tableData.get(_tableIndex.get(i));
					Object[] val = new Object[lst.size()];
					lst.copyInto(val);
					vals[nPos]=val;
					nPos++;
				}
			
			}
	
			// Parametros de conexion
			getRPCData(_cnn._urlAddress,_tableIndex.get(0),vals);
	
			xmlRPCResultSet = new XMLRPCResultSet(this,_rpcresult, _cnn._flags,0);
			
			// The buffer is cleared only after a successful call.
			cleanAllData();

		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}

		return xmlRPCResultSet;
	}
	
	/**
	 * Drops the buffers and the last reply; the next buffered row recreates the buffers.
	 */
	private void cleanAllData(){
		try{
			if( _tableIndex != null ){
				_tableIndex.clear();
				_tableIndex = null;
			}
		}catch(Exception e1){
			e1.printStackTrace();
		}

		try{
			if( _tableData != null ){
				_tableData.clear();
				_tableData = null;
			}
		}catch(Exception e1){
			e1.printStackTrace();
		}

		_rpcresult = null;

	}

	/**
	 * Inserts go through execute, so inside a transaction they are buffered.
	 */
	@Override
	public Object executeInsert(String s) throws Exception {
		return execute(s);
	}

}
