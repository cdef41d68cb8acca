/*
 * Exposes rows held as a JSON array through a cursor-style ResultSet. The constructors normalise
 * the input into a base object whose ROWS_TAG entry holds the row array, and collect the union of
 * row keys as column names. next and moveTo move a row index, and the getters read the current
 * row's value by 1-based column position or by name. The cursor starts before the first row, so
 * next or moveTo must run before any value is read.
 */
package com.pelvera.db.json;

import android.text.TextUtils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResultSet implements ResultSet {
	int _ResultSetIndex = 0;
	JSONStatement _stmt;
	private JSONArray _jsonList;
	private JSONObject _jsonBaseObject;
	/**
	 * Key under which the row array is stored in the base object; an incoming object that already
	 * has this key is taken as a wrapped result.
	 */
	public static String ROWS_TAG = "##ROWS##"; 
	int _flags = 0;
	/**
	 * Sentinel that no row index reaches; it is set to the current position only when next or
	 * moveTo fails, which is what EOF tests.
	 */
	int _lastPos = -1000;
	Vector<String> _column_names = new Vector<String>();
	String _current_sql = "";
	int _currentOffset = -1;
	/**
	 * Zero-based index of the current row; -1 means before the first row, where reading a value
	 * fails because row -1 does not exist.
	 */
	int _currentPosition = -1;
	int _cacheSize = 50;
	
	/**
	 * A null array leaves the rows unset, so the value getters return empty strings and the column
	 * count is 0.
	 */
	public 	JSONResultSet(JSONStatement stm, JSONArray result, int flags) throws Exception{
		this._stmt =  stm;
		this._flags = flags;
		if (result != null){
			_jsonBaseObject = new JSONObject();
			_jsonList = result;
			_jsonBaseObject.put(ROWS_TAG, (Object) this._jsonList);
			if ( _jsonList != null && _jsonList.length() > 0 ) this.AddColumnNames(_jsonList);
		}
	}

	public 	JSONResultSet(JSONStatement stm, JSONObject result, int flags) throws Exception{
		this._stmt =  stm;
		this._flags = flags;
		if (result != null){
			// An object carrying ROWS_TAG is reused as the base; any other object becomes a
			// single-row result, e.g. {"id":1} gives one row with column id.
			if (result.has(JSONResultSet.ROWS_TAG)){
				_jsonBaseObject = result;
				_jsonList = result.getJSONArray(JSONResultSet.ROWS_TAG);
				if (_jsonList != null && _jsonList.length() > 0) this.AddColumnNames(_jsonList);
			}else{
				_jsonBaseObject = new JSONObject();
				_jsonList = new JSONArray();
				_jsonList.put(result);
				_jsonBaseObject.put(JSONResultSet.ROWS_TAG, (Object) _jsonList);
				if (_jsonList != null && _jsonList.length() > 0) this.AddColumnNames(_jsonList);
			}
		}
	}		
	
	/**
	 * Column names are the union of keys over all rows in first-seen order: rows {a,b} and {b,c}
	 * give a, b, c, with c at position 3. Within one row the order is whatever the JSONObject key
	 * iterator yields.
	 */
	private void AddColumnNames(JSONArray _jsonList) throws JSONException {
		// Desde cada linea, agrega todos las columnas en forma secuencial.
		this._column_names.clear();
		for (int i=0; i<_jsonList.length(); i++){
			JSONObject obj = _jsonList.getJSONObject(i);
			// Inserto tantas columnas como tenga la query
			for(Iterator<?> iterator = obj.keys(); iterator.hasNext();) {
				String sKey = (String)iterator.next();
				if (!this._column_names.contains(sKey)){
					this._column_names.add(sKey);
				}
			}
			
			
		}
		
		
	}

	@Override
	public boolean EOF() throws SQLException {
		// True only after next or moveTo has failed and copied the current position into _lastPos;
		// a successful move resets the sentinel, so EOF is false before the first next call.
		return _lastPos == _currentPosition;
	}

	@Override
	public void close() throws SQLException {
		try{
			_jsonList = null;
			_jsonBaseObject = null;
			this._column_names.removeAllElements();
		}catch (Exception e){
			
		}
		
	}

	@Override
	public byte[] getBytes(String fld) throws SQLException {
		try{
			if (this._jsonList == null) return null;
			return null;
		}catch (Exception e){
			throw new android.database.SQLException( e.getMessage() );
		}
	}

	@Override
	public int getColumnCount() {
		int nSize = 0;
		try{
			nSize =  this._column_names.size();
		}catch (Exception e){
		}
		
		return nSize;
		
	}

	@Override
	public String getColumnName(int ordinal) {
		String sReturn = null;
		try{
			// Ordinal is 0-based here, unlike the 1-based positions used by getString and
			// getValue.
			sReturn = ordinal >= this._column_names.size() ? null : this._column_names.get(ordinal);
		}catch (Exception e){
		}
		return sReturn;
	}
		
	@Override
	public int[] getColumnTypes(){
		return null;
	}

	@Override
	public Date getDate(String fld) throws SQLException {
		return null;
	}

	@Override
	public int getInt(String fld) throws SQLException {
		try {
			// A missing column yields an empty string and a JSON null yields null; both make
			// parseInt throw, and that is rewrapped as SQLException.
			return Integer.parseInt( getString( fld ) );
		}catch (Exception e){
			throw SQLException.createException( e, e.getMessage() );
		}
	}

	@Override
	public String getString(int position) throws SQLException {
		String strReturn = "";
		try {
			if (this._jsonList == null) strReturn = "";
			else if ( (position <= 0 ) || ( (position-1) >= this._column_names.size()) ){
				strReturn = "";
			}else{
				if (this._jsonList.length() > this._currentPosition){
					JSONObject row = this._jsonList.getJSONObject(_currentPosition);
					String sField = this.getColumnName(position -1 );
					// A column seen in another row but absent from this one keeps the empty
					// string, while a JSON null gives null.
					if (!TextUtils.isEmpty(sField) && row.has(sField) ){
						strReturn = row.isNull(sField) ? null : row.getString(sField);
					}
				}else{
					throw new android.database.SQLException("Over rows limit.");
				}
			}
		}catch (Exception e){
			throw SQLException.createException( e, e.getMessage() );
		}
		return strReturn;
	}

	@Override
	public String getString(String fld) throws SQLException {
		String strReturn = "";
		try {
			if (this._jsonList == null) strReturn =  "";
			else{
				// An unknown name gives indexOf -1, so position 0, which returns the empty string.
				int field_position = this._column_names.indexOf(fld)+1;
				strReturn = this.getString(field_position);
			}
		}catch (Exception e){
			throw SQLException.createException( e, e.getMessage() );
		}
		return strReturn;
	}

	
	public Object getValue(String fld) throws SQLException {
		Object objReturn =  null;
		try {
			int nPos = this._column_names.indexOf(fld); 
			objReturn = this.getValue( (nPos+1));
		}catch (Exception e){
			throw SQLException.createException( e, e.getMessage());
		}
		return objReturn;
	}

	public Object getValue(int fld) throws SQLException {
		Object objReturn =  "";
		try {
			if (this._jsonList == null) objReturn =  "";
			else if ( (fld <= 0 ) || ( (fld-1) >= this._column_names.size()) ){
				objReturn = "";
			}else{
				if (this._jsonList.length() > this._currentPosition){
					JSONObject row = this._jsonList.getJSONObject(this._currentPosition);
					String sField = this.getColumnName(fld -1 );
					if (!TextUtils.isEmpty(sField) && row.has(sField) ){
						objReturn = row.isNull(sField) ? null : row.get(sField);
						
						// Nested arrays and objects come back as their own JSONResultSet sharing
						// this statement and flags, so sub-rows can be walked with the same cursor
						// calls.
						if (objReturn instanceof JSONArray){
							return new JSONResultSet(this._stmt, (JSONArray) objReturn, this._flags);
						}
						if (objReturn instanceof  JSONObject){
							return new JSONResultSet(this._stmt, (JSONObject) objReturn, this._flags);
						}
						
						
					}
				}else{
					throw new android.database.SQLException("Over rows limit.");
				}
			}
		}catch (Exception e){
			throw SQLException.createException( e, e.getMessage());
		}
		return objReturn;
	}

	@Override
	public boolean next() throws SQLException {
		try{
			// Advances only while another row exists: with 3 rows, from position 2 it returns
			// false and records 2 in _lastPos, making EOF true.
			if ( _jsonList.length() > (this._currentPosition+1) ){
				this._currentPosition++;
				this._lastPos = -1000;
				return true;
			}else{
				this._lastPos = this._currentPosition;
				return false;
				
			}
		}catch (Exception e){
			throw SQLException.createException( e, e.getMessage());
		}
	}

	@Override
	public Object getValue(String fld, int nType) throws SQLException {
		// nType 0 returns the raw value, or a nested result set, while any other nType returns the
		// string form.
		switch (nType){
			case 0: 	// Recuperar valor directo
				return getValue( fld );
			default:	// Recuperar valor como String
				 return getString( fld );
		}
	}

	@Override
	public Object getValue(int fld, int nType) throws SQLException {
		switch (nType){
			case 0: 	// Recuperar valor directo
				return getValue( fld );
			default:	// Recuperar valor como String
				 return getString( fld );
		}
	}

	@Override
	public boolean moveTo(int position) throws SQLException {
		try{
			// Position is 0-based; a position at or past the row count leaves the cursor in place
			// and marks EOF.
			if ( _jsonList.length() > (position) ){
				this._currentPosition = position;
				this._lastPos = -1000;
				return true;
			}else{
				this._lastPos = this._currentPosition;
				return false;
				
			}
		}catch (Exception e){
			throw SQLException.createException( e, e.getMessage());
		}
	}
	
	

}
