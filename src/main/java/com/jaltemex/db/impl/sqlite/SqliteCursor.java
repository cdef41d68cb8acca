/*
 * Extends the Android SQLite cursor so that its type checks consult the cursor's pending
 * updated-field values. isString, isLong and isFloat return true only when the column has a
 * pending update whose value is null or of the matching type, and false otherwise. getValue
 * returns that pending value. Each check first confirms that the cursor is on a row and then runs
 * under this class's lock object.
 */
package com.jaltemex.db.impl.sqlite;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public class SqliteCursor extends SQLiteCursor {
    private Object mUpdatedRows = new Object(); // lock for updated field access

    public SqliteCursor(SQLiteDatabase db, SQLiteCursorDriver driver,
                        String editTable, SQLiteQuery query) {
        super(db, driver, editTable, query);
    }

    @Override
    public boolean isString(int columnIndex) {
        checkPosition();
        synchronized (mUpdatedRows) {
            if (isFieldUpdated(columnIndex)) {
                Object object = getUpdatedField(columnIndex);
                // A null update counts as a match, so a column updated to null reports true for
                // all three checks.
                return object == null || object instanceof String;
            }
            // A column with no pending update reports false whatever type the stored row actually
            // holds.
            return false;
        }
    }

    @Override
    public boolean isLong(int columnIndex) {
        checkPosition();
        synchronized (mUpdatedRows) {
            if (isFieldUpdated(columnIndex)) {
                Object object = getUpdatedField(columnIndex);
                return object == null || object instanceof Integer
                        || object instanceof Long;
            }
            return false;
        }
    }

    @Override
    public boolean isFloat(int columnIndex) {
        checkPosition();
        synchronized (mUpdatedRows) {
            if (isFieldUpdated(columnIndex)) {
                Object object = getUpdatedField(columnIndex);
                return object == null || object instanceof Float
                        || object instanceof Double;
            }
            return false;
        }
    }

    public Object getValue(int columnIndex) {
        return super.getUpdatedField(columnIndex);
    }

}
