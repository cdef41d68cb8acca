/*
 * Gives row-by-row access to a SQLite cursor produced by RplFilesStatement, reading columns by
 * their cursor names or by 1-based ordinals. next() and moveTo() position the cursor and record
 * the end flag that EOF() reports, and the getters then read the current row. Dates are parsed
 * from their text form into java.util.Date. close() releases both the cursor and the statement
 * that created it.
 */
package com.pelvera.db.impl.replicafiles;

import android.database.Cursor;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.Date;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class RplFilesResultSet implements ResultSet {

    /**
     * False before any move; afterwards true when the last next() or moveTo() did not land on a
     * row.
     */
    private boolean _EOF;
    private Cursor _cursor = null;
    private RplFilesStatement _pstm = null;

    public RplFilesResultSet(Cursor cur, RplFilesStatement owner) throws SQLException {
        // A null cursor is refused here, so later calls can use _cursor without a null check until
        // close().
        if (cur == null) {
            throw new SQLException("RplFilesResultSet(): cursor == null", "");
        }
        _cursor = cur;
        _pstm = owner;
    }

    @Override
    public boolean next() throws SQLException {
        try {
            _EOF = !_cursor.moveToNext();
            return !_EOF;
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    @Override
    public boolean EOF() throws SQLException {
        return _EOF;
    }

    @Override
    public void close() throws SQLException {
        Utils.closeCursorSafely(_cursor);
        try {
            // Statement close errors are printed and ignored, and both fields are cleared. After
            // this, only getColumnCount and getColumnName keep working, returning 0 or an empty
            // string from their catch blocks.
            if (_pstm != null)
                _pstm.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        _cursor = null;
        _pstm = null;
    }

    @Override
    public byte[] getBytes(String fld) throws SQLException {
        return null;
    }

    @Override
    public int getColumnCount() {
        int i = 0;
        try {
            String[] _sRT = _cursor.getColumnNames();
            i = _sRT.length;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return i;
    }

    @Override
    public String getColumnName(int ordinal) {
        String sRet = "";
        try {
            // The ordinal is 0-based here, unlike getString(int) and getValue(int), and the name
            // is returned unchanged; a failure is printed and gives an empty string.
            sRet = _cursor.getColumnName(ordinal);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        };

        return sRet;
    }

    @Override
    public int[] getColumnTypes() {
        return null;
    }

    @Override
    public Date getDate(String fld) throws SQLException {
        // fld is used directly as the cursor column name, with no field mapping.
        String strTmp = _cursor.getString(_cursor.getColumnIndex(fld));
        Date dt;
        int nDay = 0;
        int nMonth = 0;
        int nYear = 0;
        int nHour = 0;
        int nMinute = 0;
        // Length 10 is parsed as a date, and 16 or more as date and time. Any other non-empty
        // length throws SQLException.
        if (StringUtils.IsEmptyString(strTmp)) {
            dt = null;
        } else {
            // Expected formats: "yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss"
            switch (strTmp.length()) {
                case 10:
                    // The Date constructor counts years from 1900 and months from 0, so the year
                    // part loses 1900 and a month part of 12 becomes 11; substrings 0-4, 5-7 and
                    // 8-10 hold year, month and day.
                    nYear = NumberUtils.SafeToInt(strTmp.substring(0, 4)) - 1900;
                    nMonth = NumberUtils.SafeToInt(strTmp.substring(5, 7)) - 1;
                    nDay = NumberUtils.SafeToInt(strTmp.substring(8, 10));
                    break;
                default:
                    if (strTmp.length() < 16)
                        throw new SQLException("getDate(): unexpected date format: " + strTmp, "");
                    // Longer forms, such as timestamps with milliseconds, share the 19-character layout.
                case 19:
                    // The time comes from substrings 11-13 and 14-16, so a 16-character
                    // "yyyy-MM-dd HH:mm" value parses fully, and seconds or anything past position
                    // 16 are never read.
                    nYear = NumberUtils.SafeToInt(strTmp.substring(0, 4)) - 1900;
                    nMonth = NumberUtils.SafeToInt(strTmp.substring(5, 7)) - 1;
                    nDay = NumberUtils.SafeToInt(strTmp.substring(8, 10));
                    nHour = NumberUtils.SafeToInt(strTmp.substring(11, 13));
                    nMinute = NumberUtils.SafeToInt(strTmp.substring(14, 16));
                    break;
            }

            dt = new Date(nYear, nMonth, nDay, nHour, nMinute);
        }
        return dt;
    }

    @Override
    public int getInt(String fld) throws SQLException {
        try {
            // Any exception from the cursor is rethrown through SQLException.createException with
            // its message.
            return _cursor.getInt(_cursor.getColumnIndex(fld));
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    @Override
    public String getString(int fld) throws SQLException {
        try {
            // Ordinals are 1-based, cursor columns are 0-based
            if (fld > 0)
                fld--;
            // So ordinal 1 reads column 0 and 3 reads column 2; ordinal 0 also reads column 0, and
            // negative values reach the cursor unchanged.
            return _cursor.getString(fld);
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    @Override
    public String getString(String fld) throws SQLException {
        try {
            return _cursor.getString(_cursor.getColumnIndex(fld));
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    @Override
    public Object getValue(String fld, int _fieldType) throws SQLException {
        try {
            Object val = null;
            int nIndex = _cursor.getColumnIndex(fld);
            // _fieldType 0 gives a Long, 1 a String and 2 a Double; a missing column (index -1), a
            // SQL NULL or any other type gives null.
            if ((nIndex >= 0) && (!_cursor.isNull(nIndex))) {
                switch (_fieldType) {
                    case 0:
                        val = _cursor.getLong(nIndex);
                        break;
                    case 1:
                        val = _cursor.getString(nIndex);
                        break;
                    case 2:
                        val = _cursor.getDouble(nIndex);
                        break;
                }
            }
            return val;
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    @Override
    public Object getValue(int fld, int _fieldType) throws SQLException {
        Object val = null;
        try {
            // Ordinals are 1-based, cursor columns are 0-based
            if (fld > 0)
                fld--;
            // Unlike getValue(String), no range check is made here; whatever the cursor throws for
            // the ordinal is rethrown as SQLException.
            if (!_cursor.isNull(fld))
                switch (_fieldType) {
                    case 0:
                        val = _cursor.getLong(fld);
                        break;
                    case 1:
                        val = _cursor.getString(fld);
                        break;
                    case 2:
                        val = _cursor.getDouble(fld);
                        break;
                }
            return val;
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    @Override
    public boolean moveTo(int position) throws SQLException {
        // The position is a 0-based row index passed as given; unlike next(), exceptions are not
        // wrapped here.
        _EOF = (!_cursor.moveToPosition(position));
        return !_EOF;
    }
}
