/*
 * Turns a SOAP reply (a ksoap2 SoapPrimitive, a SoapObject or a List of them) into rows of an
 * in-memory ExtendedMatrixCursor and serves them through the ResultSet interface. The constructor
 * hands the reply to CreateCursorFromData, which picks one of three builders;
 * CreateCursorFromClass adds one row per object and calls itself through nested SOAResultSet
 * instances, so a cell can hold another result set for a nested list or child object. Callers step
 * with next or moveTo and read by column name or by 1-based position. A null reply leaves no
 * cursor: EOF is true, next is false and most getters return null.
 */
package com.pelvera.db.soa;

import android.database.MatrixCursor;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class SOAResultSet implements ResultSet {

	int _ResultSetIndex;
	int _flags = 0;
	int _lastPos = -1000;
	Vector<String> _column_names = new Vector<String>();
	String _current_sql = "";
	SOAStatement _stmt;
	int _currentOffset = -1;
	int _currentPosition = -1;
	int _cacheSize = 50;
	/**
	 * Built once by the constructor; stays null when the reply was null or held nothing to turn
	 * into rows, and every reader checks for that.
	 */
	private ExtendedMatrixCursor _cursor;
	
	/**
	 * Builder exceptions, such as a ClassCastException for a reply of another type, leave the
	 * constructor unhandled; flags are handed on to every nested result set.
	 */
	public SOAResultSet(SOAStatement stm, Object _result, int flags) throws Exception{
		this._ResultSetIndex = 0;
		this._stmt = stm;
		this._flags = flags;
		this._cursor = null;
		if (_result != null)
			CreateCursorFromData(_result); 
		else
			this._cursor = null;
	}
	
	private void CleanCursor(MatrixCursor dt){
		try{
			if (dt!=null)
				dt.close();
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Each SoapObject element adds one row to the shared cursor through CreateCursorFromClass,
	 * while all SoapPrimitive elements together form a single row with one column each. A column
	 * is named from the primitive's property info or else VALUE_ plus its 1-based place in the
	 * whole list, so [unnamed, named "id"] gives columns VALUE_1 and id.
	 */
	private void CreateCursorFromArray(Object oData) throws Exception{
		List<Object> arrdt = (List)oData;
		/* Create Columns*/
		ArrayList<String> columnNames = new ArrayList<String>();
        ArrayList<Object> lstRow = new ArrayList<Object>();
		for (int i=0;i<arrdt.size();i++){
			Object mObject = arrdt.get(i);
			if (mObject instanceof SoapObject)
                CreateCursorFromClass((SoapObject)mObject);
			else if (mObject instanceof SoapPrimitive){
				SoapPrimitive soap = (SoapPrimitive)mObject;
                if (soap.mInfo!=null)
                    columnNames.add(soap.mInfo.name);
                else
				    columnNames.add("VALUE_" + String.valueOf(i + 1));
                lstRow.add(soap);
			}
		}

        // The primitive cursor is only built when at least one primitive was found.
        if (columnNames.size()>0){
            _cursor = new ExtendedMatrixCursor(columnNames.toArray(new String[columnNames.size()]));
            _cursor.addRow(lstRow.toArray());
        }
	}
	
	/**
	 * The first call takes the column names from this object's properties. Later calls keep those
	 * columns and read properties by index, so every object must list its properties in the same
	 * order and have at least that many. An object with no properties adds no row.
	 */
	private void CreateCursorFromClass(SoapObject soap) throws Exception{
		ArrayList<String> columnNames = new ArrayList<String>();
		/* Create Columns*/
        if (soap.getPropertyCount() == 0){
            return;
        }

        if (_cursor == null){
            for (int j=0;j<soap.getPropertyCount();j++){
                PropertyInfo info= new PropertyInfo();
                soap.getPropertyInfo(j, null, info);
                String columnName = info.name;
                columnNames.add(columnName);
            }

    		_cursor = new ExtendedMatrixCursor(columnNames.toArray(new String[columnNames.size()]));

        }
        ArrayList<Object> lstRow = new ArrayList<Object>();
        // Loops over the cursor's columns, not this object's properties, so values are matched to
        // columns by position.
        for (int j=0;j<_cursor.getColumnCount();j++){
            Object mChildObject = soap.getProperty(j);
            // A list-valued property becomes a nested result set built from that list, stored as
            // the cell.
            if (mChildObject instanceof List )
                lstRow.add(new SOAResultSet(this._stmt, soap.getProperty(j), _flags));
            else if (mChildObject instanceof SoapObject)
            {
                SoapObject mSoapChildObject = (SoapObject)mChildObject;
                // A child object with no properties becomes a null cell.
                if (mSoapChildObject.getPropertyCount()==0)
                    lstRow.add(null);
                else {
                    ArrayList<Object> lstChildren = new ArrayList<Object>();
                    int nSize = mSoapChildObject.getPropertyCount();
                    // With one property the child object itself goes into the list, so the nested
                    // result set runs it through CreateCursorFromClass and gets one column; with
                    // more, its property values go in one by one, so primitives [a=1, b=2] give a
                    // nested result set with columns a and b and one row.
                    if (nSize == 1)
                        lstChildren.add(mSoapChildObject);
                    else{
                        for (int x = 0;x<nSize;x++){
                            Object mValue = mSoapChildObject.getProperty(x);
                            // a single value keeps its property info so its name can be used as column name
                            if (mValue instanceof SoapPrimitive)
                                ((SoapPrimitive)mValue).mInfo = mSoapChildObject.getPropertyInfo(x);
                            lstChildren.add(mValue);
                        }
                    }

                    lstRow.add(new SOAResultSet(this._stmt, lstChildren, _flags));
                }
            }
            else
                lstRow.add(mChildObject);
        }
        // One row per call, in the order the properties were read.
        _cursor.addRow(lstRow.toArray());

	}
	
	private void CreateCursorFromData(Object oData) throws Exception{
		if (oData == null)
			return;
		// A lone primitive gives one column, named from its property info or "Result", and one row
		// holding the primitive.
		if (oData instanceof SoapPrimitive){
            SoapPrimitive primitive = (SoapPrimitive)oData;
    		if (_column_names == null)
    			_column_names = new Vector<String>();
    		else
    			_column_names.clear();
            if (primitive.mInfo != null)
                _column_names.add(primitive.mInfo.name);
            else
                _column_names.add("Result");

			_cursor = new ExtendedMatrixCursor(new String[] {_column_names.get(0)});
			_cursor.addRow(new Object[] {primitive});
		}
        else if (oData instanceof List)
            CreateCursorFromArray(oData);
        else
            CreateCursorFromClass((SoapObject)oData);
	}
	@Override
	public boolean EOF() throws SQLException {
		return _cursor == null || _cursor.isAfterLast();
	}

	@Override
	public void close() throws SQLException {
		try 
		{
			// With no cursor the NullPointerException is caught, so closing never fails.
			_cursor.close();
		}
		catch (Exception e) 
		{
		}
	}

	@Override
	public byte[] getBytes(String fld) throws SQLException {
		try
		{
			byte[] bResult = null;
			if (_cursor == null)
				bResult = null;
			else
				bResult = _cursor.getBlob(_cursor.getColumnIndex(fld));
			return bResult;
		}
		catch (Exception e) 
		{
			throw new android.database.SQLException(e.getMessage());
		}
		
	}

	@Override
	public int getColumnCount() {
		int nResult = 0;
		try
		{
			if (_cursor == null)
				nResult = -1;
			else
				nResult = _cursor.getColumnCount();
		}
		catch (Exception e) 
		{
		}		
		return nResult;
	}

	@Override
	public String getColumnName(int ordinal) {
		String sResult = null;
		try
		{
			// Without a cursor the count is -1, so the test fails and null is returned; a negative
			// ordinal fails in the cursor and that error is swallowed, also giving null.
			if (ordinal<getColumnCount() && _cursor!=null)
				sResult = _cursor.getColumnName(ordinal);
		}
		catch (Exception e) 
		{
		}
		return sResult;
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
		int nVal = 0;
		try
		{
			if (_cursor == null)
				throw SQLException.createError(-1, "Column not found");
			else
				nVal = _cursor.getInt(_cursor.getColumnIndex(fld));
		}
		catch (Exception e) 
		{
			throw SQLException.createException(e, e.getMessage());
		}
		return nVal;
	}

	@Override
	public String getString(int position) throws SQLException {
		String sResult = null;
		try
		{
			if (_cursor == null)
				sResult = null;
			else
			{
				int pos = position;
				// Positions are 1-based: getString(3) reads column index 2. Position 0 is left as
				// is, so 0 and 1 both read the first column.
				if (pos > 0)
					pos--;
				sResult = _cursor.getString(pos);
			}
		}
		catch (Exception e) 
		{
			throw SQLException.createException(e, e.getMessage());
		}
		return sResult;
	}

	@Override
	public String getString(String fld) throws SQLException {
		String sResult = null;
		try
		{
			if (_cursor == null)
				sResult = null;
			else
				sResult = _cursor.getString(_cursor.getColumnIndex(fld));
		}
		catch (Exception e) 
		{
			throw SQLException.createException(e, e.getMessage());
		}
		return sResult;
	}

	public Object getValue(String fld) throws SQLException {
		Object oResult = null;
		try
		{
			if (_cursor == null)
				oResult = null;
			else
			{
				// Reads the cell of the current row by column name through the cursor's get.
				oResult = _cursor.get(_cursor.getColumnIndex(fld));
			}
		}
		catch (Exception e) 
		{
			throw SQLException.createException(e, e.getMessage());
		}
		return oResult;
	}

	public Object getValue(int position) throws SQLException {
		Object oResult = null;
		try
		{
			if (_cursor == null)
				oResult = null;
			else
			{
				int pos = position;
				// Same 1-based mapping as getString(int).
				if (pos > 0)
					pos--;
				oResult = _cursor.get(pos);
			}
		}
		catch (Exception e) 
		{
			throw SQLException.createException(e, e.getMessage());
		}
		return oResult;
	}
	
	@Override
	public boolean next() throws SQLException {
		try
		{
			// The cursor starts before the first row, so the first call lands on row 0. A reply
			// without rows leaves no cursor: no row.
			return _cursor != null && _cursor.moveToNext();
		}
		catch (Exception e) 
		{
			throw SQLException.createException(e, e.getMessage());
		}
	}

	@Override
	public Object getValue(String fld, int nType) throws SQLException {
		Object oResult = null;
		switch (nType){
		// Type 0 returns the cell as read; any other type returns its string form.
		case 0:
			oResult = getValue(fld);
			break;
		default:
			oResult = getString(fld);
			break;
		}
		return oResult;
	}
	@Override
	public Object getValue(int fld, int nType) throws SQLException {
		Object oResult = null;
		switch (nType){
		case 0:
			oResult = getValue(fld);
			break;
		default:
			oResult = getString(fld);
			break;
		}
		return oResult;
	}

	@Override
	public boolean moveTo(int position) throws SQLException {
		try
		{
			// Positions are 0-based row indexes; with no cursor the NullPointerException is
			// wrapped as SQLException.
			return _cursor.moveToPosition(position);
		}
		catch (Exception e) 
		{
			throw SQLException.createException(e, e.getMessage());
		}
	}

}
