/*
 * Static helpers that read a named column from a ResultSet and never throw SQL errors to the
 * caller. On any read or parse failure, the numeric readers return 0. The string reader passes the
 * value through StringUtils.SafeToString and otherwise returns "".
 */
package com.pelvera.replicator.utils;

import java.math.BigDecimal;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import xone.utils.StringUtils;

public class DataUtils {
	
	public static long RsReadLong(ResultSet DataSource, String FieldName){
		long lValue = 0;
		try {
			String sValue = DataSource.getString(FieldName);
			// Parsing through BigDecimal accepts decimal and exponent text: " 12.9 " becomes 12
			// (the fraction is truncated) and "1e3" becomes 1000. Malformed text gives 0.
			if (sValue != null)
				lValue = new BigDecimal(sValue.trim()).longValue();
		} catch (SQLException | NumberFormatException e) {
		}
		return lValue ;
	}
	public static int RsReadInt(ResultSet DataSource, String FieldName){
		int nValue = 0;
		try {
			nValue = DataSource.getInt(FieldName);
		} catch (SQLException e) {
		}
		return nValue ;
	}
	public static String RsReadString(ResultSet DataSource, String FieldName)
	{
		String str = "";
		try {
			str = DataSource.getString(FieldName);
			str = StringUtils.SafeToString(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
}
