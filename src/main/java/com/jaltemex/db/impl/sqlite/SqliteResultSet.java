/*
 * Wraps the SQLite cursor returned by SqliteStatement.executeQuery. Callers move with next or
 * moveTo, which keep the EOF flag current, and read values by column name or by a 1-based ordinal.
 * The constructor rejects a null cursor or one that is not an SQLiteCursor. close releases both
 * the cursor and the owning statement and clears both references, so reads after close fail.
 */
package com.jaltemex.db.impl.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.Date;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class SqliteResultSet implements ResultSet {

    SQLiteCursor _cursor = null;
    SqliteStatement _pstm = null;
    /**
     * Stays false until next or moveTo fails to move, so EOF reports false before the first move
     * even when the result is empty.
     */
    boolean _EOF;

    public SqliteResultSet(Cursor cur, SqliteStatement owner)
            throws SQLException {
        if (cur == null)
            throw new SQLException("Type mismatch", "");
        if (!(cur instanceof SQLiteCursor))
            throw new SQLException("Type mismatch", "");
        _cursor = (SQLiteCursor) cur;
        _pstm = owner;
    }

    public boolean EOF() throws SQLException {
        return _EOF;
    }

    /**
     * Errors from either close are swallowed. The statement's close runs twice, and the second
     * call has no effect because SqliteStatement.close clears its handle.
     */
    public void close() throws SQLException {
        try {
            _cursor.close();
            _pstm.close();
        } catch (Exception e){
        }
        try {
            if (_pstm != null)
                _pstm.close();
        } catch (Exception e){
        }
        _cursor = null;
        _pstm = null;
    }

    public byte[] getBytes(String fld) throws SQLException {
        return null;
    }

    public int getColumnCount() {
        try {
            String[] columns = _cursor.getColumnNames();
            return columns.length;
        } catch (Exception e) {
            // Also the result after close, when the cursor reference is null.
            return 0;
        }
    }

    /**
     * The ordinal here is 0-based, unlike getString(int) and getValue(int, int).
     */
    public String getColumnName(int ordinal) {
        try {
            return _cursor.getColumnName(ordinal);
        } catch (Exception e) {
            return "";
        }
    }

    public int[] getColumnTypes() {
        return null;
    }

    /**
     * Reads the column as text and accepts only the 10-character date form or the 19-character
     * date-time form; any other length returns null. For the time part "05:06:07" the hour is 5
     * and the minute is 6, and the seconds are dropped. The Date is built in the device's local
     * time zone.
     */
    public java.util.Date getDate(String fld) throws SQLException {
        java.util.Date dt;
        String strTmp = _cursor.getString(_cursor.getColumnIndex(fld));

        int nDay = 0, nMonth = 0, nYear = 0, nHour = 0, nMinute = 0;

        if (StringUtils.IsEmptyString(strTmp))
            return null;

        switch (strTmp.length()) {
            case 10:
                // yyyy-mm-dd
                nYear = NumberUtils.SafeToInt(strTmp.substring(0, 4));
                nMonth = NumberUtils.SafeToInt(strTmp.substring(5, 7));
                nDay = NumberUtils.SafeToInt(strTmp.substring(8, 10));
                break;
            case 19:
                // yyyy-mm-dd HH:MM:SS
                nYear = NumberUtils.SafeToInt(strTmp.substring(0, 4));
                nMonth = NumberUtils.SafeToInt(strTmp.substring(5, 7));
                nDay = NumberUtils.SafeToInt(strTmp.substring(8, 10));
                nHour = NumberUtils.SafeToInt(strTmp.substring(11, 13));
                nMinute = NumberUtils.SafeToInt(strTmp.substring(14, 16));
                break;
            default:
                return null;
        }

        // Date expects years since 1900 and a zero-based month
        dt = new Date(nYear - 1900, nMonth - 1, nDay, nHour, nMinute);
        return dt;
    }

    public int getInt(String fld) throws SQLException {
        try {
            return _cursor.getInt(_cursor.getColumnIndex(fld));
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    /**
     * The ordinal is 1-based: 3 reads cursor column 2, while 1 and 0 both read column 0.
     */
    public String getString(int fld) throws SQLException {
        try {
            if (fld > 0)
                fld--;
            return _cursor.getString(fld);
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    public String getString(String fld) throws SQLException {
        try {

            return _cursor.getString(_cursor.getColumnIndex(fld));
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    /**
     * Returns null for an unknown column name or an SQL NULL. A blob column always comes back as
     * byte[], whatever nType asks for. Otherwise nType 0 gives Long, 1 gives String and 2 gives
     * Double, and any other code gives null.
     */
    public Object getValue(String fld, int nType) throws SQLException {
        try {
            int nIndex;
            Object o = null;

            nIndex = _cursor.getColumnIndex(fld);
            if ((nIndex < 0) || _cursor.isNull(nIndex))
                return o;

            if (_cursor.isBlob(nIndex))
                o = _cursor.getBlob(nIndex);
            else
                switch (nType) {
                    case 0: // Long
                        o = _cursor.getLong(nIndex);
                        break;
                    case 1: // String
                        o = _cursor.getString(nIndex);
                        break;
                    case 2: // Double
                        o = _cursor.getDouble(nIndex);
                        break;
                }

            return o;
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    /**
     * Uses the same 1-based mapping as getString(int). An out-of-range index is not checked here;
     * the cursor's own error is wrapped as SQLException.
     */
    public Object getValue(int fld, int nType) throws SQLException {
        Object o = null;
        try {
            if (fld > 0)
                fld--;

            if (_cursor.isNull(fld))
                return o;

            if (_cursor.isBlob(fld))
                o = _cursor.getBlob(fld);
            else
                switch (nType) {
                    case 0: // Long
                        o = _cursor.getLong(fld);
                        break;
                    case 1: // String
                        o = _cursor.getString(fld);
                        break;
                    case 2: // Double
                        o = _cursor.getDouble(fld);
                        break;
                }

            return o;
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    /**
     * Records EOF as the inverse of the move, so after the last row both EOF and a false return
     * report the end.
     */
    public boolean next() throws SQLException {
        try {
            _EOF = !_cursor.moveToNext();
            return !_EOF;
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    /**
     * Moves to an absolute 0-based row and sets EOF when that row does not exist. Cursor errors
     * are not wrapped here.
     */
    public boolean moveTo(int position) throws SQLException {
        return !(_EOF = !_cursor.moveToPosition(position));
    }


}
