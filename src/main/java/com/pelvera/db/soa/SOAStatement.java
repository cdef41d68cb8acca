/*
 * Runs SQL-style requests against a SOAConnection. A query is parsed by SqlParser, its FROM table
 * and WHERE pairs are passed to the connection's downloadData, and the reply is wrapped in an
 * SOAResultSet; a data object can also be sent, serialized by SOASerializer. Write calls queue
 * their SQL in _sqls: between beginTrans and commit they only accumulate, otherwise each is passed
 * to executeSqlsList at once and the queue is cleared. rollback drops the queue.
 */
package com.pelvera.db.soa;

import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.sqlmanage.SqlParser;

import java.util.ArrayList;
import java.util.List;

public class SOAStatement implements Statement{

	SOAConnection _cnn = null;
	private boolean _startTrans = false;
	protected boolean _endRequest;
	protected String _lastErrorMessage;
	
	/**
	 * SQL waiting to be passed on; cleared after each pass and by beginTrans and rollback.
	 */
	private List<String> _sqls;
	
	public SOAStatement(SOAConnection cnn) {
		_cnn = cnn;
		_sqls = new ArrayList<String>();
	}

	@Override
	public void close() throws Exception {
		// Closes the connection itself, not only this statement.
		_cnn.close();
	}

	@Override
	public Object execute(String s) throws Exception {
		Object oResult = null;
		try
		{
			// Inside a transaction the SQL is only queued and true is returned; outside, the
			// result is the Integer from executeSqlsList.
			if (_startTrans){
				_sqls.add(s);
				oResult = true;			
			}
			else
			{
		        _sqls.add(s);		        
		        oResult = executeSqlsList(_cnn._urlAddress, null, _sqls);		        
		        cleanAllData();
			}

		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw e;
		}	
		
		return oResult;

	}

	@Override
	public Object execute(SqlParser parser) throws Exception {
		Object oResult = null;
		
		if (parser!=null)
			oResult = execute(parser.RegenerateSql());
		
		return oResult;
	}

	
	private int executeSqlsList(String url, String methodName, List<String> list) throws Exception {		
		
	    if (_cnn!=null)
	    {		    	    
		    StringBuilder params = new StringBuilder();	
			for (int i = 0; i < list.size(); i++){
				// Each statement is followed by a NUL character, so ["A", "B"] gives "A\0B\0".
				params.append(list.get(i)).append('\0');
			}
	    }
	    
	    return 0;
	}	
	
	@Override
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
	 * Splits WHERE text into ordered (column, value) pairs. Single quotes toggle quoted mode and
	 * are dropped; outside quotes '=' ends a key, a space or parenthesis ends a value, AND/OR
	 * words are skipped and a table prefix up to the first '.' is removed. "T.A='x y' AND B=2"
	 * gives (A, "x y") and (B, "2"); pairs are only found when no space stands around '=', and
	 * values stay strings.
	 */
	private List<Pair<String, Object>> getWhereList(String sWhere) throws Exception{
		
		try
		{
			List<Pair<String, Object>> list = null;
			if (TextUtils.isEmpty(sWhere))
				list = new ArrayList<Pair<String, Object>>();
			else
			{
				
				   boolean inString = false;
				   StringBuffer tempBuilder = new StringBuffer();
				   String currKey = "";
				   
				   list = new ArrayList<Pair<String,Object>>();
				   
				   if (!TextUtils.isEmpty(sWhere))
				   {
					   
					   int i =0;
					   while (i < sWhere.length()){
						   char charAt =  sWhere.charAt(i);
						   i++;
						   switch (charAt) {
						    	case '\'':
						    		if (!inString) 
						    			inString = true;
									else 
										inString = false;
						    		
									break;
						    	case '(':
								case ')':
									if (!inString){ 
										// A parenthesis with no pending key is dropped, so "(A=1)"
										// still gives (A, "1").
										if ( currKey.equals("") ) 
											break;

										
										String currValue = tempBuilder.toString();
										tempBuilder = new StringBuffer();
										if (!"".equals(currKey))
										{
											if (currKey.indexOf('.')!=-1)
									    		currKey = currKey.substring(currKey.indexOf('.')+1);
											// Only on this path are '<' and '>' in the key turned
											// into spaces.
											currKey = currKey.replace('>', ' ').replace('<', ' ');
											
											list.add(new Pair<String, Object>( currKey , currValue));
										}
										currKey = "";
										break;
									}
								// A parenthesis inside quotes falls through to here and is kept as
								// text.
								case ' ':
									if (!inString) 
									{
										if ("AND".equalsIgnoreCase(tempBuilder.toString()) ||
											"OR".equalsIgnoreCase(tempBuilder.toString())	)
										{
											tempBuilder = new StringBuffer();
											currKey = "";
											break;
										}

										String currValue = tempBuilder.toString();
										tempBuilder = new StringBuffer();
										if (!"".equals(currKey))
										{
											if (currKey.indexOf('.')!=-1)
									    		currKey = currKey.substring(currKey.indexOf('.')+1);
											
											list.add(new Pair<String, Object>( currKey , currValue));
										}
										currKey = "";
									}
									else
										tempBuilder.append(charAt);
									
									break;
								case '=':
									if (inString)
										tempBuilder.append(charAt);
									else
									{
										currKey = tempBuilder.toString();
										tempBuilder = new StringBuffer();
									}
									break;
								default:
									tempBuilder.append(charAt);
									break;
								}
					}
			
				}
				// The last pair has no closing space or parenthesis, so it is added after the
				// loop.
				if (!TextUtils.isEmpty(currKey))
					list.add(new Pair<String, Object>(  currKey ,tempBuilder.toString()));
			}

			return list;
		}
		catch (Exception e) 
		{
			throw e;
		}
	}

	public ResultSet executeQuery(SqlParser parser, int maxrec) throws Exception{
		
		Object result = null;
	    
		if (parser==null)
		    return null;
	
		String sTableName = parser.getTableFrom().getTableName();
		
	    // Only the table name and the WHERE pairs are sent; the reply becomes the rows of the
	    // result set.
	    result = _cnn.downloadData(_cnn._urlAddress, sTableName, getWhereList(parser.GetWhereSentence()));
		return new SOAResultSet(this, result, _cnn._flags);
	}

	@Override
	public ResultSet executeQuery(String s, int maxrec) throws Exception{

		// Empty text gives no result set instead of a parse error.
		if (TextUtils.isEmpty(s))
			return null;
		SqlParser sqlParser = new SqlParser("ROWID");
		sqlParser.ParseSqlString(s);
		return executeQuery(sqlParser,maxrec);
	}

	
	public ResultSet executeQuery(IXoneObject objItem, int maxrec)
			throws Exception 
	{
        ResultSet mResultSet = null;
        Object result;
        if (objItem == null)
        {
            mResultSet = null;
        } else
        {
            // The object is serialized with the connection's namespace and sent as the request; a
            // null object gives a null result.
            result = _cnn.downloadData(_cnn._urlAddress, SOASerializer.getSOAObject(objItem, _cnn._SOANameSpace));
            mResultSet = new SOAResultSet(this, result, _cnn._flags);
        }
        return mResultSet;
    }

	public void beginTrans() throws Exception {
		// Clears leftover SQL so the transaction only holds statements queued after this call.
		cleanAllData();
		_startTrans = true;
	}

	public void rollback() throws Exception {
		cleanAllData();
		_startTrans = false;
	}

	public Object commit() throws Exception {
		
		// Transaction mode ends before anything is passed on; an empty queue returns 0 without
		// calling executeSqlsList.
		_startTrans = false;
		Integer nResult = 0;
		
		if (_sqls.size() == 0)
		{
			nResult = 0;
		}
		else
		{
		    nResult = executeSqlsList(_cnn._urlAddress, null, _sqls);
			cleanAllData();
		}
		return nResult;
	}

	private void cleanAllData() {
		try {
			// Recreates the list if it is null, so later add calls always have a list.
			if (_sqls == null)
				_sqls = new ArrayList<String>();
			else
				_sqls.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object executeInsert(String s) throws Exception {
		// Inserts take the same queued or immediate path as execute.
		return execute(s);
	}

}
