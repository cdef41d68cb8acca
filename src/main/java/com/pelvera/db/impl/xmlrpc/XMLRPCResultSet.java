/*
 * Turns an XML-RPC response into an in-memory table that is read forward with a cursor. The
 * constructors pass the raw result to createResultsetFromResult, which raises a non-blank "error"
 * entry as an SQLException and sends the "datos" payload, or a bare string or array, to a layout
 * builder. createRowContent chooses that builder from the connection's level list, the flags and
 * the nesting level. Each builder places values into scratch rows through addValueToResultSet,
 * which names columns "##n" and wraps nested arrays in child result sets one level deeper. Rows
 * then get a 1-based number under an "ID" column and are stored in _rows by 0-based index, which
 * next() and moveTo() select before getString or getValue read 1-based columns.
 */
package com.pelvera.db.impl.xmlrpc;

import android.text.TextUtils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class XMLRPCResultSet implements ResultSet{

	/**
	 * Index of this set within its parent's array, set only by the five-argument constructor; a
	 * nonzero value together with FLAG_DATA_ROWARRAY makes createRowContent use the row-array
	 * layout.
	 */
	int _ResultSetIndex = 0; 
	int _flags = 0;
	/**
	 * Sentinel far from any row index; EOF() turns true only once a failed next() or moveTo()
	 * copies the current position here.
	 */
	int _lastPos = -1000;
	
	/**
	 * Nesting depth: 0 for the top set, and each child built from a nested array gets its parent's
	 * level plus one, which the layout choices compare against connection settings.
	 */
	private int _level;
	
	Vector<String> _column_names = new Vector<String>();
	/**
	 * Scratch rows filled by the builders during construction, one Vector per row holding values
	 * by column; createRowContent clears it before each build and then copies it into _rows.
	 */
	private List<Vector<Object>> _dataRows;
	
	String _current_sql = "";

	XMLRPCStatement _stmt;	
	
	int _currentOffset = -1;
	int _currentPosition = -1;
	
	int _cacheSize = 50;
	int _maxLength; 

	/**
	 * Finished rows keyed by 0-based row number; the cursor methods test containsKey rather than a
	 * row count, so a missing key ends iteration.
	 */
	Hashtable<Integer, Object[]> _rows = new Hashtable<Integer, Object[]>();

	public XMLRPCResultSet(XMLRPCStatement stm, Object result, int flags, int level) throws SQLException {
		_stmt = stm;
		_flags = flags;
		_level = level;
		createResultsetFromResult(result);
	}

	public XMLRPCResultSet(XMLRPCStatement stm, Object result, int flags, int level, int ResultSetIndex) throws SQLException {
		_ResultSetIndex = ResultSetIndex;
		_stmt = stm;
		_flags = flags;
		_level = level;
		createResultsetFromResult(result);
	}

	@Override
	public boolean EOF() throws SQLException {	
		// Before any failed move _lastPos is -1000 and the cursor is -1, so this is false; after
		// next() fails on the last row both hold that row's index and this becomes true.
		return _lastPos == _currentPosition;
	}

	@Override
	public void close() throws SQLException {
	
		// Only the data and names are dropped; the cursor fields keep their values, so afterwards
		// the getters find no row and return "" or null.
		try {
			_rows.clear();
			_column_names.removeAllElements();
		} catch (Exception e) { }
	}

	@Override
	public byte[] getBytes(String fld) throws SQLException {
		return null;
	}

	@Override
	public int getColumnCount() {
		int i = 0;
		try {
			i = _column_names.size();
		}
		catch (Exception e){;}

		return i;
	}

	@Override 
	public String getColumnName(int ordinal) {
		String s = "";
		try {
			// Ordinals here are 0-based, unlike the 1-based numbers taken by getString(int) and
			// getValue(int); an out-of-range ordinal yields "".
			s = _column_names.elementAt(ordinal);
		}
		catch (Exception e){;}

		return s;
	}

	@Override
	public int[] getColumnTypes() {
		return null;
	}

	
	
	
	@Override
	public Date getDate(String fld) throws SQLException {
		return null;
	}

	
	@Override
	public int getInt(String fld) throws SQLException {
		try { 
			// A null cell reaches parseInt as null and, like any non-numeric text, ends in a
			// wrapped SQLException.
			return Integer.parseInt(getString(fld));
		} catch (Exception e) {
			 throw SQLException.createException(e, e.getMessage());
		}
	}


	@Override
	public String getString(int fld) throws SQLException {
		try {
			String out = "";
			// Column numbers are 1-based; zero or a negative number returns "", as does having no
			// current row, e.g. before the first next() while the cursor is -1. A stored null
			// returns null, and a number past the row's width throws and is wrapped.
			if (fld > 0) {
				int i = fld - 1;
				if (_rows.containsKey(_currentPosition)) {
					Object[] values = _rows.get(_currentPosition);
					out = (values[i] == null) ? null : String.valueOf(values[i]);
				}
		        }    
			return out;
		} catch (Exception e) {
			 throw SQLException.createException(e, e.getMessage());
		}

	} 


	@Override
	public String getString(String fld) throws SQLException {
		int i;
		try {
			// Names are the generated "##n" labels or "ID"; an unknown name gives indexOf -1, so i
			// becomes 0 and getString(0) returns "".
			i = _column_names.indexOf(fld)+ 1;
		}
		catch (Exception e) {
			try {
				throw SQLException.createException(e, e.getMessage());
			} catch (Exception ee) {
				 throw SQLException.createException(ee, ee.getMessage());
			}
		}

		try {
         	return getString(i);
		} catch (Exception e) {
			 throw SQLException.createException(e, e.getMessage());
		}

	}

	public Object getValue(String fld) throws SQLException {
		int pos;
		try {
			pos = _column_names.indexOf(fld);
			// An unknown name maps to column 0, which returns null.
			return getValue(pos + 1);
		} catch (Exception e) {
			throw SQLException.createException(e, e.getMessage());
		}
	} 


	public Object getValue(int fld) throws SQLException {
		if (fld > 0) {
			int i = fld - 1;
			try {
				if (_rows.containsKey(_currentPosition)) {
					Object[] values = _rows.get(_currentPosition);
					return values[i];
				}
			} catch (Exception e) {
				 throw SQLException.createException(e, e.getMessage());
			}
		}    
		return null;
	} 


	@Override
	public boolean next() throws SQLException {
		try {
             // Rows are tested by key, so iteration stops at the first gap in the numbering; a
             // failed call leaves the cursor on the last row and records it for EOF().
             if (_rows.containsKey(_currentPosition+1)) {
		    _currentPosition++;
		    return true;
	     }
             else {
		 _lastPos = _currentPosition;
                 return false;
	     }
		} catch (Exception e) {
			 throw SQLException.createException(e, e.getMessage());
		}
	}

	 
	@Override
	public Object getValue(String fld, int nType) throws SQLException {
		// Type 0 returns the raw cell, which may be a nested XMLRPCResultSet; any other type
		// returns its text form.
		switch(nType) {
		 case 0: return getValue(fld); 
		 default:
			return getString(fld);
		}
	} 

	
	@Override
	public Object getValue(int fld, int nType) throws SQLException {
		switch(nType) {
		 case 0: 
			return getValue(fld);
		 default:
			return getString(fld);
		}
	} 

	
	private void createResultFromString(Integer index, String result, Hashtable<Integer, Object[]> resultset, Vector<String> columnNames) {
		
		// Only row 0 adds names, giving "##0" for the text and "ID" for the row number; e.g.
		// "done" at index 0 becomes the row ["done", "1"], whose ID is a String rather than the
		// Integer used by createRowContent.
		if (index == 0) {
			columnNames.addElement("##" + 0);
			columnNames.add("ID");
		}
		
		Vector<Object> rowcontent = new Vector<Object>();
		rowcontent.add(result);
		
		rowcontent.add(String.valueOf(index+1));
		Object[] values = new Object[rowcontent.size()];
		rowcontent.copyInto(values);
		resultset.put(index, values);
	}
	

	private int addColumnNames(int nPos, Vector<String> columnNames){
		// A position already covered by the name list changes nothing; one at or past the end adds
		// a single "##nPos" without filling any gap.
		if (nPos < columnNames.size()) {
			int next = nPos + 1;
		}
		else {
			int nInsert = columnNames.size();
			// A trailing "ID" stays last; e.g. ["##0","ID"] with nPos 2 becomes
			// ["##0","##2","ID"].
			if (columnNames.size() > 0 && TextUtils.equals("ID", columnNames.get(columnNames.size()-1)))
				nInsert = columnNames.size()-1;
			columnNames.add(nInsert, "##" + nPos);
			nPos++;
		}
		return nPos;
	}	
	
	private void addValueToResultSet(List<Vector<Object>> dataRows, Vector<String> columnNames, Object dato, int columnIndex, int rowIndex) throws SQLException { 
		if (dataRows == null)
			dataRows = new ArrayList<Vector<Object>>();
		
		if (columnNames == null)
			columnNames = new Vector<String>();
		
		Vector<Object> rowcontent;
		// A row index past the end appends just one new row, so rows take the order in which they
		// are first referenced.
		if (rowIndex < dataRows.size())
			rowcontent = dataRows.get(rowIndex);
		else {	
			rowcontent = new Vector<Object>();
			dataRows.add(rowcontent);
		}
		
		addColumnNames(columnIndex, columnNames);
		
		// Arrays become child result sets one level deeper with the same flags, so a cell holds
		// either a plain value or a nested table.
		if (dato instanceof Object[]) {
			XMLRPCResultSet dato1 = new XMLRPCResultSet(_stmt, dato, _flags, _level+1); 
			dato = dato1;
		} 
		
		// A column index past the row's end appends at the end rather than padding.
		if (columnIndex < rowcontent.size())
			rowcontent.set(columnIndex, dato);
		else
			rowcontent.add(dato); 
	}
    
	private boolean checkIfisInLevel(int level, String[] list, int index) {
		boolean res = false;
		
		if (list != null && list.length > index) {
			try {
				// The list entry at this index is parsed as a number and matched to the level; a
				// null or short list, or text that is not a number, gives false.
				res = Integer.valueOf(list[index]).equals(level);
			}
			catch (Exception e) {
				res = false;
			}
		}
		return res;
	}	
	
	private void createContentFromDescription(Integer index, Object[] datos, Hashtable<Integer, Object[]> resultset, Vector<String> columnNames) throws SQLException {
		for (int i = 0; i < datos.length; i++) {
			
			if (datos[i] instanceof Object[]) { 
				
				// The level list, indexed by each top-level element's position, decides whether
				// that element's arrays belong to this level: if so they are spread into rows
				// here, with inner arrays laid across columns 0..n; otherwise nested arrays become
				// child result sets in column i.
				if (checkIfisInLevel(_level, _stmt._cnn._levelList, i)){
				
					Object[] arr = (Object[]) datos[i];
					for(int j = 0; j <  arr.length; j++) {
						
						if (arr[j] instanceof Object[]){
							Object[] arr2 = (Object[]) arr[j];
							for (int h = 0; h < arr2.length; h++) {
								addValueToResultSet(_dataRows, columnNames, arr2[h], h, j);	
							}
							
						}
						else 
							addValueToResultSet(_dataRows, columnNames, arr[j], i, j);
					}
				}
				else {
						Object[] arr = (Object[]) datos[i];
						for(int j = 0; j <  arr.length; j++) {
							if (arr[j] instanceof Object[]){
								addValueToResultSet(_dataRows, columnNames, new XMLRPCResultSet(_stmt, arr[j], _flags, _level+1), i, j);
							}
							else 
								addValueToResultSet(_dataRows, columnNames, arr[j], i, j);
						}	
				}
			}
			else 
				addValueToResultSet(_dataRows, columnNames, datos[i], i, 0); 
		} 
	}	

	
	private void createRowContentFromColumnArray(Integer index, Object[] datos, Hashtable<Integer, Object[]> resultset, Vector<String> columnNames) throws SQLException {
		
		// nPos is the next free column; bFindInFirstLevel records that a column has already been
		// placed at this level.
		int nPos = 0;
		boolean bFindInFirstLevel = false;
		
		for (int i = 0; i < datos.length; i++) {
			
			if (datos[i] instanceof Object[]) { 
				
				if (checkIfLastLevel((Object[])datos[i]) && ((_flags&XMLRPCConnection.FLAG_DATA_ONELEVEL) <= 0)) {
					
					Object[] arr = (Object[]) datos[i];
					
					// At the top level a one-element array becomes a single column holding a child
					// set; when that element is an empty string the child is built from null and
					// so has no rows.
					if(arr.length == 1 && _level == 0) {
						
						//No son arrays anidados (1 nivel de profundidad)
						if(!(arr[0] instanceof Object[]) && TextUtils.isEmpty(String.valueOf(arr[0]))) {
							addValueToResultSet(_dataRows, columnNames, new XMLRPCResultSet(_stmt, null, _flags, _level+1), nPos, 0);
							nPos++;
							bFindInFirstLevel = true;
						}
						else {
							addValueToResultSet(_dataRows, columnNames, new XMLRPCResultSet(_stmt, datos[i], _flags, _level + 1), nPos, 0);
							nPos++;
							bFindInFirstLevel = true;
						}
					}
					else if (_level == 0 && bFindInFirstLevel) {
						// Once a column exists at the top level, a later flat array becomes a
						// child set built with FLAG_DATA_COLUMN alone, so it takes the column-flag
						// layouts in createRowContent.
						addValueToResultSet(_dataRows, columnNames, new XMLRPCResultSet(_stmt, arr, XMLRPCConnection.FLAG_DATA_COLUMN, _level+1), nPos, 0);
						nPos++;
					}
					else {
						// Otherwise the flat array at position i becomes row i, its h-th value in
						// column h; e.g. [[1,2],[3,4]] reaching here gives rows (1,2) and (3,4).
						for(int h = 0; h < arr.length; h++) {
							addValueToResultSet(_dataRows, columnNames, arr[h], h, i);
						}
					
					}
				}
				else {
					// Arrays that nest further, or any array while FLAG_DATA_ONELEVEL is set,
					// become one child column; the child gets position i as its index, letting it
					// use the row-array layout when FLAG_DATA_ROWARRAY is set.
					Object[] arr = (Object[]) datos[i];
					
					if(arr.length == 1 && _level == 0 && !(arr[0] instanceof Object[]) && TextUtils.isEmpty(String.valueOf(arr[0]))) {
						addValueToResultSet(_dataRows, columnNames, new XMLRPCResultSet(_stmt, null, _flags, _level+1), nPos, 0);
						nPos++;
					}
					else{
						addValueToResultSet(_dataRows, columnNames, new XMLRPCResultSet(_stmt, datos[i], _flags, _level + 1, i), nPos, 0);						
						nPos++;
						bFindInFirstLevel = true;
					}
				}
			}
			else {
				// Plain values fill the next column of row 0.
				addValueToResultSet(_dataRows, columnNames, datos[i], nPos, 0);
				nPos++;
				bFindInFirstLevel = true;
			}
		} 
	}
		
	
	private void createRowContentFromRowArray(Integer index, Object[] datos, Hashtable<Integer, Object[]> resultset, Vector<String> columnNames) throws SQLException {
		int nPos = 0;
		// Each array element adds columns starting at nPos, its j-th entry going to row j; e.g.
		// [[a,b],[c,d]] gives column 0 = a,b and column 1 = c,d.
		for (int i = 0; i < datos.length; i++) {
			if (datos[i] instanceof Object[]) { 
				Object[] arr = (Object[]) datos[i];
				for(int j = 0; j <  arr.length; j++) {
					
					if (arr[j] instanceof Object[]) {
						Object[] arr2 = (Object[]) arr[j];
						for (int h = 0; h < arr2.length; h++) {
							addValueToResultSet(_dataRows, columnNames, arr2[h], nPos + h, j);
						}
						// nPos advances only after the last entry, and only by that entry's width.
						if (j == arr.length -1)
							nPos = nPos + arr2.length;
							
					}
					else {
						addValueToResultSet(_dataRows, columnNames, arr[j], nPos, j);
						if (j == arr.length -1)
							nPos++;
					}
				}
			}
			else
				if (_stmt._cnn._data_row_in_level <= _level) {
					// Once this level reaches the connection's _data_row_in_level, plain values
					// stack down column 0, one per row; below it they spread across row 0.
					addValueToResultSet(_dataRows, columnNames, datos[i], 0, i);
				}
				else {
					addValueToResultSet(_dataRows, columnNames, datos[i], nPos, 0);
					nPos++;
				}
			
		}
	}

	private void createRowContentLevelRowArray(Integer index, Object[] datos, Hashtable<Integer, Object[]> resultset, Vector<String> columnNames) throws SQLException {
		
		int nPos = 0;
		// Every element takes one column of row 0, with arrays wrapped as child sets; used for
		// column-flagged sets below the connection's _data_in_level.
		for (int i = 0; i < datos.length; i++) {
			if (datos[i] instanceof Object[]) { 
				addValueToResultSet(_dataRows, columnNames, new XMLRPCResultSet(_stmt, datos[i], _flags, _level + 1), nPos, 0);	
				nPos++;
			}
			else {
				addValueToResultSet(_dataRows, columnNames, datos[i], nPos, 0); 
				nPos++;
			}
		}	
 
	}

	private void createRowContent(Integer index, Object[] datos, Hashtable<Integer, Object[]> resultset, Vector<String> columnNames) throws SQLException {
	    
		if (datos != null){
			if (resultset == null)
				resultset = new Hashtable<Integer, Object[]>();
            
			if (columnNames == null)
				columnNames = new Vector<String>();
			
			if (_dataRows == null)
				_dataRows = new ArrayList<Vector<Object>>();
			else
				_dataRows.clear();
			
			// Layout choice, first match wins: a connection level list, then FLAG_DATA_COLUMN
			// split by _data_in_level, then row arrays for indexed child sets, else the column
			// layout.
			if (_stmt._cnn._levelList != null) {
				createContentFromDescription(index, datos, resultset, columnNames);		
			}
			else if ((_flags & XMLRPCConnection.FLAG_DATA_COLUMN) > 0) {

				if(_level < _stmt._cnn._data_in_level)
					createRowContentLevelRowArray(index, datos, resultset, columnNames);
				else
					createRowContentFromRowArray(index, datos, resultset, columnNames);
				
			}
			else if (_ResultSetIndex != 0 &&  ((_flags & XMLRPCConnection.FLAG_DATA_ROWARRAY) != 0) ) { //inner level result sets
				createRowContentFromRowArray(index, datos, resultset, columnNames);
			}
			else {
				createRowContentFromColumnArray(index, datos, resultset, columnNames);
			}

			for (int i = 0; i < _dataRows.size(); i++) {
				
				Vector<Object> rowcontent = _dataRows.get(i);
				
				// Each non-empty row gets its 1-based number appended as an Integer, and the "ID"
				// name is added once; empty rows are stored with no values.
				if (rowcontent.size() > 0) {
					if (columnNames.size() > 0 && columnNames.contains("ID") == false )
						columnNames.add("ID");
					
					rowcontent.add(i + 1);
				}
				
				Object[] values = new Object[rowcontent.size()];
				rowcontent.copyInto(values);
				// Keys are 0-based, matching what next() and moveTo() look up.
				resultset.put(i, values);
			}
		}
	}
	
    
	private boolean checkIfLastLevel(Object[] fixarr) {
		// True when no element is itself an array; null or empty arrays count as last level.
		boolean bOut = true;
		if (fixarr != null) {
		   for (int i = 0; i < fixarr.length; i++) {
			   if (fixarr[i] instanceof Object[]) {
				   bOut = false;
				   break;
			   }   
			}
			
		}
		return bOut;
	}
	

	
	private void createResultFromArray(Integer index, Object datos, Hashtable<Integer, Object[]> resultset, Vector<String> columnNames) throws SQLException {
		if (datos != null){

			if (resultset == null)
				resultset = new Hashtable<Integer, Object[]>();

			if (columnNames == null)
				columnNames = new Vector<String>();

			if (datos instanceof Object[]) {
				// Any Object[] goes here; any other non-null value becomes a single text cell via
				// String.valueOf.
				createRowContent(0, (Object[])datos, resultset, columnNames);
			}
			else if (datos instanceof Object[][]) {
			    Object[][] arr = (Object[][])datos;      
				for (int i = 0; i < arr.length; i++) {
				    createRowContent(i, arr[i], resultset, columnNames);
		        }
		    }
			else {	
				createResultFromString(0, String.valueOf(datos), resultset, columnNames);
			}
		}	
	}

	private void processErrorStruct(Object error) throws SQLException {
		if (error != null) {
			StringBuilder bld = new StringBuilder();
			// Array errors are joined one per line; e.g. {"bad", "query "} gives "bad\nquery"
			// after trim. A blank message throws nothing and the data is still read.
			if (error instanceof Object[]) {
				Object[] arr = (Object[])error;
				for (int i = 0; i < arr.length; i++) {
					if (i > 0)
						bld.append("\n");
					bld.append(arr[i]);
				}
			}
			else {
				bld.append(error);
			}	
			String sOut = bld.toString().trim();
			if (!TextUtils.isEmpty(sOut)) 
				throw new SQLException(sOut, null);
				
		}

	}

	
	private void createResultsetFromResult(Object result) throws SQLException {
		_maxLength = 0; 
		if (result != null) {
			
		        if (result instanceof Map<?,?>) {
				Map<String, Object> rpc = (Map)result;
				// The error is checked first, so a non-blank error aborts construction before
				// "datos" is read.
				if (rpc.containsKey("error")) {
					Object error = rpc.get("error");
					if (error != null) {
						processErrorStruct(error);
					}
				}

				// A missing "datos" key gives null, leaving the set empty; a result of any type
				// other than Map, String or Object[] also leaves it empty.
				Object datos = rpc.get("datos");
				if (datos instanceof String)
					createResultFromString(0, (String)datos, _rows, _column_names);
				else	
					createResultFromArray(0, datos, _rows, _column_names);
			}
			else 
			if (result instanceof String) {
				createResultFromString(0, (String)result, _rows, _column_names);
			}	
			else if (result instanceof Object[]) { 
				createResultFromArray(0, result, _rows, _column_names);
			}
		}	
	}	


	@Override
	public boolean moveTo(int position) throws SQLException {
		try {
			// Positions are the same 0-based keys as _rows; success clears the EOF marker, while
			// failure leaves the cursor where it was and marks it as EOF.
			if (_rows.containsKey(position)) {
				_currentPosition = position;
				_lastPos = -1000;
				return true;
			}
            else {
                 _lastPos = _currentPosition;
				 return false;
			}
		} catch (Exception e) {
			 throw SQLException.createException(e, e.getMessage());
		}			
	}
}
