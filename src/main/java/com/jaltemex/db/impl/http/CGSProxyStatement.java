/*
 * Runs a query by turning the WHERE conditions of the SQL into key=value request parameters for an
 * HTTP proxy, then parses the reply into a CGSProxyResultSet. When the connection enables the
 * offline cache, each reply is written to a file named from a hash of the URL and SQL. That file
 * is read back when the download returns nothing, or is tried before any request when the
 * connection always uses the cache. Updates and inserts send nothing and return fixed values.
 */
package com.jaltemex.db.impl.http;

import android.os.Environment;
import android.text.TextUtils;

import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Hashtable;

import xone.utils.ByteArrayBuffer;

public class CGSProxyStatement implements Statement {
	
	CGSProxyConnection _cnn = null;
	
	public CGSProxyStatement(CGSProxyConnection cnn){
		_cnn = cnn;
	}

	/**
	 * Closes the shared connection itself, not only this statement.
	 */
	public void close() throws Exception {
		_cnn.close();
	}
	
	
	public Object execute(String sIgnore) throws Exception {
		return true;
	}

	/**
	 * Convierte las condiciones del WHERE en parametros de la peticion.
	 */
	public ResultSet executeQuery(String sql, int maxrec)
			throws Exception {
		
		CGSProxyResultSet result;
		// With the always-use-cache option, a stored reply for the same URL and SQL is returned
		// without any request; without one, the query goes to the network as usual.
		if (_cnn.isAlwaysUseOfflineCache()) {
			result = getCachedResult(sql);
			if (result != null) {
				return result;
			}
		}

		
		StringBuilder dataToSend = new StringBuilder();
		SqlParser parser = new SqlParser("ROWID");
		parser.ParseSqlString(sql);
		// A trailing space closes the last pair, which has no delimiter after it.
		String strWhere = parser.GetWhereSentence() + " ";
		int pos = 0;
		boolean inValue = false;
		StringBuffer tempBuilder = new StringBuffer();
		String currKey = "";
		String currValue;
		Hashtable<String, String> fields = new Hashtable<String, String>();
		// Quotes toggle inValue and are not copied, so spaces and '=' inside quoted text stay part
		// of the value. Tracing the where text T.ID='5' AND NAME='x' produces ID=5&NAME=x.
		while (pos < strWhere.length()) {
			int next = pos + 1;
			char c = strWhere.charAt(pos);
			switch (c) {
			case '=':
				if(inValue){
					tempBuilder.append(c);
				}else{
					currKey = tempBuilder.toString();
					tempBuilder = new StringBuffer();
				}
				break;
			case ' ':
				if(!inValue){
					// AND and OR only separate conditions, so the token is dropped and no pair is
					// emitted.
					if("AND".equalsIgnoreCase(tempBuilder.toString()) || "OR".equalsIgnoreCase(tempBuilder.toString())){
						tempBuilder = new StringBuffer();
						currKey = "";
						break;
					}
					currValue = tempBuilder.toString();
					tempBuilder = new StringBuffer();
					fields.put(currKey, currValue);
					if(!"".equals(currKey)){
						// Table qualifiers are removed, and '<' and '>' become spaces that trim
						// removes, so ID>='3' is sent as ID=3.
						if(currKey.indexOf('.') != -1){
							currKey = currKey.substring(currKey.indexOf('.') +1 );
						}
						
						currKey = currKey.replace('>',' ');
						currKey = currKey.replace('<',' ');
						
						if("NULL".equals(currValue)){
							currValue = "";
						}
	
						if (dataToSend.length() > 0) {
							dataToSend.append("&");
						}
						// Only GET URL-encodes the pairs; other methods send keys and values as
						// they appear.
						if(_cnn.getMethod().toUpperCase().equals("GET")){
							dataToSend.append(URLEncoder.encode(currKey.trim()));
							dataToSend.append("=");
							dataToSend.append(URLEncoder.encode(currValue));
						}else{
							dataToSend.append(currKey.trim());
							dataToSend.append("=");
							dataToSend.append(currValue);
						}
					}
					currKey = "";
				}else{
					tempBuilder.append(c);
				}
				break;
			case '(':
			case ')':
				if(!inValue){
					if("".equals(currKey)){
						break;
					}
					currValue = tempBuilder.toString();
					tempBuilder = new StringBuffer();
					if(!"".equals(currKey)){
						if(currKey.indexOf('.') != -1){
							currKey = currKey.substring(currKey.indexOf('.') +1 );
						}
						
						currKey = currKey.replace('>',' ');
						currKey = currKey.replace('<',' ');
						
						if("NULL".equals(currValue)){
							currValue = "";
						}
	
						if (dataToSend.length() > 0) {
							dataToSend.append("&");
						}
						// Pairs ended by a parenthesis are always URL-encoded, whatever the
						// method.
						dataToSend.append(URLEncoder.encode(currKey.trim()));
						dataToSend.append("=");
						dataToSend.append(URLEncoder.encode(currValue));
					}
					currKey = "";
				}else{
					tempBuilder.append(c);
				}
				break;
			case '\'':
				if(!inValue ){
					inValue = true;
				}else{
					inValue = false;
				}
				break;
			default:
				tempBuilder.append(c);
			}
			pos = next;
		}
		result = new CGSProxyResultSet(this);
		
		ByteArrayBuffer db = _cnn.downloadData(_cnn.getUrlAddress(), dataToSend.toString());
		// A null download leaves the result empty, since setData ignores null.
		result.setData(db);
		if (_cnn.isOfflineCacheEnabled()) {
			// With the cache enabled, a failed download falls back to the stored reply if one
			// exists; a successful one overwrites the stored file.
			if (db == null) {
				CGSProxyResultSet cachedCGSProxyResultSet = getCachedResult(sql);
				if (cachedCGSProxyResultSet != null) {
					result = cachedCGSProxyResultSet;
				}
			} else {
				byteArrayBufferToFile(db, getCacheFilePath(sql));
			}
		}
		return result;
	}

	public int executeUpdate(String SqlParser) throws Exception {
		return 0;
	}

	public void setRecordListener(RecordListener oListener) {
	}

	public int cancelProcess(int CancelType) {
		return 0;
	}

	public Object executeInsert(String SqlParser) throws Exception {
		return execute(SqlParser);
	}

	/**
	 * Rebuilds the SQL text from the parsed sentence and gives it to execute, which returns true
	 * without sending anything.
	 */
	public Object execute(SqlParser Sentence) throws Exception {
		return execute(Sentence.RegenerateSql());
	}
	
	private String getCacheFilePath(String sSQL){
		// The URL is part of the key, so the same SQL against different proxies gets separate
		// files; a negative hash is negated for the file name.
		String sFileName = _cnn.getUrlAddress() + ":" + sSQL;
		int nHashCode = sFileName.hashCode();
		if(nHashCode < 0){
			nHashCode *= -1;
		}
		sFileName = String.valueOf(nHashCode);
		return Environment.getExternalStorageDirectory() + "/xone/cache/" + sFileName;
	}
	
	private CGSProxyResultSet getCachedResult(String sSql) throws Exception {
		
		ByteArrayBuffer db = fileToByteArrayBuffer(getCacheFilePath(sSql));
		
		CGSProxyResultSet result;
		if (db != null) {
			result = new CGSProxyResultSet(this);
			result.setData(db);
		} else {
			result = null;
		}
		return result;
	}
	
	public static boolean byteArrayBufferToFile(ByteArrayBuffer output, String sFileName) throws IOException{
		return output == null ? false : byteArrayToFile(output.toByteArray(), sFileName);
	}
	
	/**
	 * Creates missing parent directories first; returns false for an empty name or when writing
	 * fails.
	 */
	public static boolean byteArrayToFile(byte[] output, String sFileName) throws IOException{
		if(!TextUtils.isEmpty(sFileName)){
			File fFile = new File(sFileName);
			fFile.getParentFile().mkdirs();
			fFile.createNewFile();
			
			FileOutputStream fileOut = null;
			BufferedOutputStream bufOut = null;
			try{
				fileOut = new FileOutputStream(sFileName);
				bufOut = new BufferedOutputStream(fileOut);
				bufOut.write(output);
				bufOut.flush();
				return true;
			}catch(Exception ex){
				ex.printStackTrace();
			} finally {
				try {
					bufOut.close();
					fileOut.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		return false;
	}
	
	private static ByteArrayBuffer fileToByteArrayBuffer(String sFileName) {
		if (!TextUtils.isEmpty(sFileName)) {
			File fFile = new File(sFileName);
			// A missing path or a directory means no cached reply, and the caller then treats the
			// entry as absent.
			if (!fFile.exists() || !fFile.isFile()) {
				return null;
			}

			FileInputStream fileIn = null;
			BufferedInputStream bufIn = null;
			try {
				fileIn = new FileInputStream(fFile);
				bufIn = new BufferedInputStream(fileIn);

				// The buffer is sized from the file's channel size and filled by a single read
				// call.
				int nFileSize = (int) fileIn.getChannel().size();
				byte[] bytes = new byte[nFileSize];
				bufIn.read(bytes);

				ByteArrayBuffer result = new ByteArrayBuffer(nFileSize);
				result.append(bytes, 0, nFileSize);
				return result;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					bufIn.close();
					fileIn.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return null;

	}


}
