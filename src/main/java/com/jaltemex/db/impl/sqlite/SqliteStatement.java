/*
 * Runs SQL for a SqliteConnection against that connection's current database handle. Each compiled
 * statement is created and closed within a single call. Queries return a SqliteResultSet, which
 * closes this statement when it is closed. Parsed sentences that carry field values go to the
 * connection's executeOperation, and all others run as plain SQL text. Errors are wrapped as
 * SQLException.
 */
package com.jaltemex.db.impl.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.pelvera.db.commons.RecordListener;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

public class SqliteStatement implements Statement {
    SqliteConnection _cnn = null;
    SqlParser _parser = null;
    SQLiteStatement _pstm = null;

    String[] _column_names = null;

    public SqliteStatement(SqliteConnection cnn) {
        _cnn = cnn;
    }

    /**
     * A second call finds the handle cleared and does nothing.
     */
    public void close() throws Exception {
        if (_pstm != null) {
            _pstm.close();
            _pstm = null;
        }
    }

    public void setRecordListener(RecordListener listener) {
    }

    /**
     * The compiled statement is closed in finally, even when execution fails.
     */
    public Object execute(String s) throws Exception {
        try {
            SQLiteStatement stm = _cnn.getDatabase().compileStatement(s);
            try {
                stm.execute();
            } finally {
                stm.close();
            }
            return new Boolean(true);
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    /**
     * Returns the row id from executeInsert as a Long, which is -1 when SQLite reports that no row
     * was inserted.
     */
    public Object executeInsert(String s) throws Exception {
        try {
            SQLiteStatement stm = _cnn.getDatabase().compileStatement(s);
            long retID;
            try {
                retID = stm.executeInsert();
            } finally {
                stm.close();
            }
            return new Long(retID);
        }
        catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    public int cancelProcess(int flags) {
        return 0;
    }

    /**
     * maxrec is not used, so every row is available. Ownership of the cursor passes to the
     * returned result set, which closes it.
     */
    public ResultSet executeQuery(String s, int maxrec) throws Exception {
        try {
            Cursor cur = _cnn.getDatabase().rawQuery(s, null);
            return new SqliteResultSet(cur, this);
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }

    }

    /**
     * Returns 1 on success because execSQL reports no row count.
     */
    public int executeUpdate(String s) throws Exception {
        try {
            _cnn.getDatabase().execSQL(s);
            return 1;
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    /**
     * The parser's SQL type code is passed straight to executeOperation, so it must use the same
     * codes: 1 insert, 2 delete, 3 update. Without field values, the sentence runs through the
     * connection's executeUpdate, which returns 1 on success.
     */
    public Object execute(SqlParser Sentence) throws Exception {
        int nType = Sentence.GetSqlType();
        int result;

        // If is a simple insert, delete or update sql sentence;
        // we will manage it through ExecuteOperation method;
        // Otherwise, will do it through conventional method.

        ContentValues values = SqlParser.convertFieldsToContentValues(Sentence
                .GetFields());

        if (values != null)
            result = _cnn.executeOperation(nType, Sentence.GetTableName(),
                    values, SqlParser.getWhereOnlyFields(Sentence
                            .GetWhereSentence()));
        else
            result = _cnn.executeUpdate(Sentence);

        // 1 = insert
        if (nType == 1)
			if (result == 0)
				throw SQLException.createError(-1000,
						"Insert Error. No records Affected.");

        return result;

    }
}
