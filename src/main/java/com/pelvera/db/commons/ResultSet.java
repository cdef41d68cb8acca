/*
 * Declares cursor access to a query's rows: next, EOF and moveTo position the cursor, and values
 * are read by column name or index as objects, strings, ints, bytes or dates. Column names and
 * types are exposed too, and failures are reported as SQLException.
 */
package com.pelvera.db.commons;

import java.util.Date;

public interface ResultSet {
	void close() throws SQLException;
	boolean next() throws SQLException;
	Object getValue(String FieldName,int Part) throws SQLException;
	Object getValue(int Fld,int Part) throws SQLException;
	
	String getString(String FieldName) throws SQLException;
	String getString(int Fld) throws SQLException;
	int getInt(String FieldName) throws SQLException;
	byte[] getBytes(String FieldName) throws SQLException;
	Date getDate(String FieldName) throws SQLException;

	boolean EOF() throws SQLException;
	
	boolean moveTo(int Row) throws SQLException;
	
	int getColumnCount();
	String getColumnName(int Position);
	int[] getColumnTypes();

}
