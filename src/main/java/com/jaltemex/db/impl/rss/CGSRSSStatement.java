/*
 * Turns an SQL query into an RSS feed request. executeQuery parses the SQL, converts the WHERE
 * clause's key='value' conditions into URL-encoded query parameters, and hands them with the
 * connection's URL and cache settings to a new result set's setData. Other operations return fixed
 * values without contacting the feed, and close closes the shared connection.
 */
package com.jaltemex.db.impl.rss;

import android.text.TextUtils;

import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

import java.net.URLEncoder;
import java.util.Hashtable;

public class CGSRSSStatement implements Statement {
	
	CGSRSSConnection _cnn = null;
	
	public CGSRSSStatement(CGSRSSConnection cnn){
		_cnn = cnn;
	}

	public void close() throws Exception {
		// Closing a statement closes the connection it was created from.
		_cnn.close();
	}

	public Object execute(String sql) throws Exception {
		
		return true;
	}

	public ResultSet executeQuery(String sql, int maxrec) throws Exception {
		
		StringBuilder dataToSend = new StringBuilder();
		
		SqlParser parser = new SqlParser("ROWID");
		
		parser.ParseSqlString(sql);
		
		
		String strWhere = parser.GetWhereSentence();

		int pos = 0;
		boolean inValue = false;

		StringBuffer tempBuilder = new StringBuffer();
		String currValue;
		String currKey = "";

		Hashtable<String, String> fields = new Hashtable<String, String>();

		// Turn the WHERE clause's key=value pairs into URL query parameters
		if(!TextUtils.isEmpty(strWhere)){
			strWhere += " ";

			// Single quotes toggle value mode and are dropped; inside quotes, spaces, '=' and
			// parentheses are kept as text. Outside quotes, '=' ends a key and a space or
			// parenthesis ends a value. The space appended above closes the last pair too.
			// E.g. (t.city='New York') AND (n=5)
			// gives city=New+York&n=5.
			while(pos<strWhere.length()){

				char ch = strWhere.charAt(pos);

				switch(ch){
				case '\'':
					if(!inValue){
						inValue = true;
					}
					else{
						inValue = false;
					}
					break;
				case '(':
				case ')':
					if(!inValue){
						
						// A parenthesis only emits a pair when a key is pending, which covers a
						// closing ')' right after a value such as 'New York'.
						if(!"".equals(currKey)){
							// Evaluate the next value
							currValue = tempBuilder.toString();
							tempBuilder = new StringBuffer();
							
							if (!"".equals(currKey)) {
								if (currKey.indexOf('.') != -1) 
								{
									// Drops a table prefix, so t.city becomes city.
									currKey = currKey.substring(currKey.indexOf('.')+1);

								}
								
								// Comparison signs become spaces and are trimmed away, so n>=5 is
								// sent as n=5: any comparison turns into an equality parameter.
								currKey = currKey.replace('>',' ').replace('<',' ');
								
								
								if (dataToSend.length() > 0){
									dataToSend.append("&");
								}
								// The single-argument URLEncoder.encode uses the platform default
								// charset.
								dataToSend.append((URLEncoder.encode(currKey.trim())));
								dataToSend.append("=");
								dataToSend.append((URLEncoder.encode(currValue)));
							}
							
							currKey = "";
						}
					}
					else{
						tempBuilder.append(ch);
					}

					break;
				case '=':
					if(!inValue){
						currKey = tempBuilder.toString();
						tempBuilder = new StringBuffer();
					} else{
						tempBuilder.append(ch);
					}
					break;
				case ' ':
					if(!inValue){
						// AND and OR separate conditions; the pending key is reset so they are
						// never sent as values.
						if("AND".equalsIgnoreCase(tempBuilder.toString()) || "OR".equalsIgnoreCase(tempBuilder.toString())){
							tempBuilder = new StringBuffer();
							currKey = "";
						}
						else{
							currValue = tempBuilder.toString();
							tempBuilder = new StringBuffer();
							fields.put(currKey,currValue);
							
							if (!"".equals(currKey)) {
								if (currKey.indexOf('.') != -1) 
								{
									currKey = currKey.substring(currKey.indexOf('.')+1);

								}
								currKey = currKey.replace('>',' ').replace('<',' ');
								
								
								if (dataToSend.length() > 0){
									dataToSend.append("&");
								}
								dataToSend.append((URLEncoder.encode(currKey.trim())));
								dataToSend.append("=");
								dataToSend.append((URLEncoder.encode(currValue)));
							}
							
							currKey = "";
						}
					}
					else{
						tempBuilder.append(ch);
					}
					break;

				default:
					tempBuilder.append(ch);
					break;

				}
				pos++;
			}
		}
		
		CGSRSSResultSet result = new CGSRSSResultSet(this);
		
		// The connection's cache flag and lifetime in minutes control whether a cached copy of
		// this exact URL can be reused.
		result.setData(_cnn.getAppName(), 
				_cnn.getExecutionPath(),
				_cnn._urlAddress, 
				dataToSend.toString(), 
				_cnn._cache, 
				_cnn._cache_timeout);
		
		return (result);
	}

	public int executeUpdate(String sql) throws Exception {
		return 0;
	}

	
	public void setRecordListener(RecordListener listener) {
	}

	
	public int cancelProcess(int flags) {
		return 0;
	}

	@Override
	public Object executeInsert(String SQLStatement) throws Exception {
		return(execute(SQLStatement));
	}

	
	public Object execute(SqlParser Sentence) throws Exception {
		// The sentence is turned back into SQL text and passed to execute(String), which returns
		// true.
		return(execute(Sentence.RegenerateSql()));
	}
	
}
