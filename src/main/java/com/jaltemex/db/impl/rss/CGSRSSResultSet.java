/*
 * Holds an RSS feed's items in memory as rows keyed by 0-based index, with column names taken from
 * the first item's fields. setData builds the request URL, parses either a fresh cached file or
 * the live feed, and fills _rows and _column_names. next and moveTo move a cursor that starts at
 * -1, so a row must be selected before any getter returns data. Getters read the cursor's row by
 * 1-based ordinal or by column name. After a successful live parse, a background thread downloads
 * the feed again into a cache file whose age decides later reuse.
 */
package com.jaltemex.db.impl.rss;

import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import xone.utils.StringUtils;

public class CGSRSSResultSet implements ResultSet 
{
	/**
	 * Sentinel for "no failed move"; next and moveTo set it to the cursor when they fail, which is
	 * what EOF compares against.
	 */
	int _lastPos = -1000;
	Vector<String> _column_names = new Vector<String>();
	String _current_sql = "";
	
	int _currentOffset = -1;
	int _currentPosition = -1;
	/**
	 * Keys are 0-based row numbers assigned in feed order by setData, so consecutive keys mark the
	 * row range.
	 */
	int _cacheSize = 50;
	
	CGSRSSStatement _stmt; 
	Hashtable<Integer, Object[]> _rows = new Hashtable<Integer, Object[]>();
	
	public CGSRSSResultSet(CGSRSSStatement stm){
		_stmt = stm;
	}
	
	public boolean EOF() throws SQLException {
		
		return (_lastPos==_currentPosition);
	}

	public void close() throws SQLException {
		try{
			_rows.clear();
			_column_names.removeAllElements();
		}
		catch (Exception e) {
		}
	}

	public byte[] getBytes(String fld) throws SQLException {
		return null;
	}

	public int getColumnCount() {
		int nSize = 0;
		try{
			nSize = _column_names.size();
		}
		catch (Exception e) {
		}
		return nSize;
	}

	public String getColumnName(int ordinal) {
		String sName = "";
		try{
			sName = _column_names.elementAt(ordinal);
		}
		catch (Exception e) {
		}
		return sName;
	}

	public int[] getColumnTypes() {
		return null;
	}

	public Date getDate(String fld) throws SQLException {
		return null;
	}

	public int getInt(String fld) throws SQLException {
		try{
			// An unknown column yields "", which parseInt rejects, so the failure surfaces as an
			// SQLException.
			return(Integer.parseInt(getString(fld)));
		}
		catch (Exception e) {
			throw(SQLException.createException(e, e.getMessage()));
		}
	}

	/**
	 * Ordinals are 1-based: 0 or less, or no row at the cursor, returns an empty string, while a
	 * stored null returns null and an ordinal past the row's length throws a wrapped exception.
	 */
	public String getString(int fld) throws SQLException {
		try{
			if (fld > 0) {
			  int i = fld - 1;
			  if (_rows.containsKey(_currentPosition)) {
			     Object[] values = _rows.get(_currentPosition);
			     return (values[i] == null ? null : String.valueOf(values[i]));
			  }
			}
			return "";
		}
		catch (Exception e) {
			throw(SQLException.createException(e, e.getMessage()));
		}
	}

	public String getString(String fld) throws SQLException {
		try{
			// An unknown name gives indexOf -1, so pos becomes 0 and the call returns an empty
			// string rather than throwing.
			int pos = _column_names.indexOf(fld)+1;
			
			return(getString(pos));
		}
		catch (Exception e) {
			throw(SQLException.createException(e, e.getMessage()));
		}
	}
	
	
	public Object getValue(String fld) throws SQLException {
		try{
			int pos = _column_names.indexOf(fld)+1;
			
			return(getValue(pos));
		}
		catch (Exception e) {
			throw(SQLException.createException(e, e.getMessage()));
		}
	}
	
	public Object getValue(int fld) throws SQLException{
		if (fld > 0) {
			  int i = fld - 1;
			  try{
			     if (_rows.containsKey(_currentPosition)) {
			          Object[] values = _rows.get(_currentPosition);
			          return values[i];
			     }
			  }
			  catch (Exception e) {
					throw(SQLException.createException(e, e.getMessage()));
			  }
			}
			return null;
	}

	public boolean next() throws SQLException {
		try{
			// Because keys are consecutive from 0, a missing next key means the cursor is on the
			// last row.
			if (_rows.containsKey(_currentPosition+1)){
				_currentPosition++;
				return(true);
			}
			else{
				_lastPos = _currentPosition;
				return(false);
			}
		}
		catch (Exception e) {
			throw(SQLException.createException(e, e.getMessage()));
		}
		
	}
	
	
	private static String saveCacheFile(String appName, String executionPath, String feedurl){

		try{
			
			 URL url = new URL(feedurl);
			 // The cache path is "cache/" plus the host with dots replaced by underscores, plus
			 // the URL's path and query as passed through getWellFormedFilePath, resolved under
			 // the app's execution path; a host a.b.c gives cache/a_b_c.
			 String feedPath = Utils.getAbsolutePath(appName, executionPath,
	                    StringUtils
	                            .TrimFirstString("/cache/" + url.getAuthority().replace(".", "_") + Utils.getWellFormedFilePath(url.getFile()), "/"),
	                    false);
			 
			 File file = new File(feedPath);
			 File parent = file.getParentFile();
	            if (!parent.exists()) {
	                parent.mkdirs();
	            }
			 
			    // Try-with-resources closes the connection stream and both file streams even when
			    // a read fails.
			    try (InputStream in = url.openConnection().getInputStream();
			         FileOutputStream fout = new FileOutputStream(file);
			         BufferedOutputStream buff = new BufferedOutputStream(fout)) {
			    byte[] buffer = new byte[16384];
			    int len;
			    while ((len = in.read(buffer)) > 0) {
			    	buff.write(buffer, 0, len);
			    	// Each 16 KB chunk is followed by a 50 ms pause, throttling the background
			    	// download.
			    	Thread.sleep(50);
			    }
			    }
			    Thread.sleep(100);
			    Thread.yield();
			
		  } catch (Exception ex) {
		    ex.printStackTrace();
		  }
		 
		  return null;
	}
	
	private static String getCacheFileIfExists(String appName, String executionPath, String feedurl, int cache_timeout){
		
		File file = null;
		try{
			
			 URL url = new URL(feedurl);
			 // Must build the same path as saveCacheFile, or cached files are never found.
			 String feedPath = Utils.getAbsolutePath(appName, executionPath,
	                    StringUtils
	                            .TrimFirstString("/cache/" + url.getAuthority().replace(".", "_") + Utils.getWellFormedFilePath(url.getFile()), "/"),
	                    false);
			 
			 file = new File(feedPath);
			 if (file.exists()){
				 if (file.length() > 0){
					 long nLast = file.lastModified();
					 
					 long nNow = Calendar.getInstance().getTimeInMillis();
					 // With a 30-minute lifetime, a file modified more than 1,800,000 ms ago is
					 // deleted and null is returned, forcing a live fetch.
					 if (nLast < nNow - (long)cache_timeout * 60 * 1000){
						 // Hay que indicar que el archivo ha caducado
						 file.delete();
						 return(null);
					 }
					 else{
						 return(feedPath);
					 }
				 }
				 else{
					 // Fichero de longitud inválida
					 file.delete();
				 }
			 }
			
		}
		catch(Exception e){
			e.printStackTrace();
			// Any failure while checking also removes the file, so the next call starts from the
			// network.
			if (file != null)
			{
				if (file.exists()){
					file.delete();
				}
			}
		}
		
		return null;
	}

	
	public void setData(final String appName, final String executionPath, String feedUrl, String params, boolean cache, int cache_timeout ){
		
		try{
			if (_column_names == null)
			{
				_column_names = new Vector<String>();
			}
			else
			{
				_column_names.clear();
			}
			
			// The "?" separator is added only when there are parameters, so an empty WHERE clause
			// requests the bare feed URL.
			StringBuilder bld = new StringBuilder(feedUrl);
			if (!TextUtils.isEmpty(params)){
				bld.append("?");
				bld.append(params);
			}
			
			boolean addIDField = false;
			RssDocument rss = new RssDocument();
			
			List<Message> list;
			String sFilePath = null;
			
			if (cache){
				sFilePath = getCacheFileIfExists(appName, executionPath, bld.toString(), cache_timeout);
			}
			
			// An empty path covers both caching turned off and no usable cache file.
			if (TextUtils.isEmpty(sFilePath))
			{
				final String url = bld.toString();
				list = rss.parse(url);
				
				if ((list != null) && (list.size() > 0))
				{
					// The rows come from the parsed list; this thread only refreshes the cache
					// file for later calls, and its failures are just printed.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								saveCacheFile(appName, executionPath, url);
							} catch (Exception e) {
								
								e.printStackTrace();
							}
						}
					}).start();
					
					
				}
				
			}
			else
			{
				// A cached file that parses to nothing falls back to the live feed, which is
				// cached again if it returns items.
				list = rss.parse(sFilePath);
				if ((list == null) || (list != null && list.size() == 0)){
					
					final String url = bld.toString();
					list = rss.parse(url);
					if ((list != null) && (list.size() > 0))
				    {
						
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									saveCacheFile(appName, executionPath, url);
								} catch (Exception e) {
									
									e.printStackTrace();
								}
							}
						}).start();
						
				    }
				    
				}
				
			}
			
			
			int rowcounter=0;
			for (int i=0;i<list.size();i++){
				
				Vector<String> rowcontent = new Vector<String>();
			    
			    HashMap<String, String> hash = list.get(i).getHashMap();
			    Set<String> keys = hash.keySet();
			    
			    // The first item's key order, as the HashMap iterates it, fixes the column order
			    // for all rows; later items missing a key get null in that column.
			    if (i == 0){
			    	for ( String fldname : keys ) {
				    	_column_names.addElement(fldname);
				    	String value = hash.get(fldname);
				    	// Newlines are removed and the value trimmed, so a multi-line description
				    	// becomes a single line.
				    	if (!TextUtils.isEmpty(value)){
				    	    value = value.replaceAll("\n", "").trim();
				    	} 
				    	rowcontent.add(value);
				    }
			    }
			    else{
		    		int nSize = _column_names.size();
		    		// When a synthetic ID column was appended, it is left out here so the lookup
		    		// does not ask the item for "ID".
		    		if (addIDField){
		    			nSize--;
		    		}
			    	for (int j=0;j<nSize;j++){
			            String fldname = _column_names.get(j);
			            String value = hash.get(fldname);
			            if (!TextUtils.isEmpty(value)){
					        value = value.replaceAll("\n", "").trim();
					    } 
			            rowcontent.add(value);
			    	}
			    }
			    
			    if (i == 0){
			    	// ID is added only when the feed has no field of that name, and its value is
			    	// the 1-based row number: the row stored at key 0 gets "1".
			    	if (!_column_names.contains("ID"))
			    	{
			    		_column_names.addElement("ID");
			    		addIDField = true;
			    	}
			    }
			    	
			    if (addIDField){
			    	final String srowCounter = String.valueOf(rowcounter + 1);
			    	rowcontent.addElement(srowCounter);
			    }
				Object [] values = new Object[rowcontent.size()];
				rowcontent.copyInto(values);
				_rows.put(rowcounter++, values);
			    
			}
		}
		catch(Exception e){
			// Errors are only printed, so the result set may hold the rows added before the
			// failure, or none.
			e.printStackTrace();
		}
		
	}

	
	@Override
	public Object getValue(String fld, int nType)
	throws SQLException {
		Object sfld = null;
		// Type 0 returns the stored object; any other type returns its string form through
		// getString.
		switch(nType){
			case 0:
				sfld = getValue(fld);
				break;
            default:
            	sfld = getString(fld);
            	break;
		}
		
		return sfld;
	}

	
	@Override
	public Object getValue(int fld, int nType) throws SQLException {
		Object sfld = null;
		switch(nType){
			case 0:
				sfld = getValue(fld);
				break;
            default:
            	sfld = getString(fld);
            	break;
		}
		
		return sfld;
	}

	@Override
	public boolean moveTo(int position) throws SQLException {
		try{
			// Positions are the 0-based row keys; a failed move leaves the cursor where it was and
			// makes EOF true.
			if (_rows.containsKey(position)){
				_currentPosition = position;
				_lastPos = -1000;
				return(true);
			}
			else{
				_lastPos = _currentPosition;
				return(false);
			}
		}
		catch (Exception e) {
			throw(SQLException.createException(e, e.getMessage()));
		}
	}

}
