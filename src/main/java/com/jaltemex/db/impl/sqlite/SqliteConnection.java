/*
 * Adapts an Android SQLiteDatabase to the Connection interface. createConnection opens the file at
 * _dbName, or adopts an existing handle, and every other call runs against that handle. The
 * SqlParser overloads regenerate SQL text and pass it to the plain string versions. beginTrans
 * starts a transaction, commit marks it successful and ends it, and rollback ends it without
 * marking it, so Android discards the changes. Most methods return null or 0 without error while
 * no database is open, and executeOperation records its outcome per thread for LastInsertedRowId
 * and LastRowsAffected.
 */
package com.jaltemex.db.impl.sqlite;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.jaltemex.db.XOneDatabaseErrorHandler;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.sqlmanage.SqlParser;

public class SqliteConnection implements Connection {

    private String _dbName = "";
    /**
     * Stays null until a createConnection call succeeds; the null checks elsewhere rely on this.
     */
    private SQLiteDatabase theDatabase = null;
    /**
     * These are per thread, so each thread reads the outcome of its own last executeOperation, or
     * -1 (none) before one runs there.
     */
    private ThreadLocal<Long> m_nLastInsertedRowId;
    private ThreadLocal<Long> m_nLastRecordAffected;

    public SqliteConnection(String dbname, boolean ReadOnly) {
        _dbName = dbname;
        m_nLastInsertedRowId = new ThreadLocal<Long>() { @Override protected Long initialValue() { return -1L; } };
        m_nLastRecordAffected = new ThreadLocal<Long>() { @Override protected Long initialValue() { return -1L; } };
    }

    /**
     * The open flags depend on the API level. Jelly Bean and later request write-ahead logging in
     * the open call itself. Honeycomb up to Jelly Bean turns it on after opening. Older levels
     * open with no error handler and no write-ahead logging. NO_LOCALIZED_COLLATORS skips setting
     * up the LOCALIZED collator.
     */
    @SuppressLint("NewApi")
    public void createConnection() throws Exception {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                XOneDatabaseErrorHandler mDatabaseErrorHandler = new XOneDatabaseErrorHandler();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    theDatabase = SQLiteDatabase.openDatabase(_dbName, null,
                            SQLiteDatabase.OPEN_READWRITE
                                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS
                                    | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING,
                            mDatabaseErrorHandler);
                } else {
                    theDatabase = SQLiteDatabase.openDatabase(
                            _dbName,
                            null,
                            SQLiteDatabase.OPEN_READWRITE
                                    | SQLiteDatabase.NO_LOCALIZED_COLLATORS,
                            mDatabaseErrorHandler);
                    theDatabase.enableWriteAheadLogging();
                }
            } else
                theDatabase = SQLiteDatabase.openDatabase(_dbName, null,
                        SQLiteDatabase.OPEN_READWRITE
                                | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        } catch (Exception ex) {
            // Closes any half-opened handle and leaves the field null, so isClosed reports true
            // and later calls take their no-database paths before the exception is rethrown.
            Utils.closeSQLiteDatabaseSafely(theDatabase);
            theDatabase = null;
            throw ex;
        }
    }

    /**
     * Adopts a handle opened elsewhere; nothing in this class closes it.
     */
    public void createConnection(SQLiteDatabase db) {
        theDatabase = db;
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public Object commit() throws Exception {
        try {
            if (theDatabase != null)
                theDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            if (theDatabase != null)
                theDatabase.endTransaction();
        }
        return null;
    }

    @Override
    public Statement createStatement() throws Exception {
        try {
            // Returns null rather than throwing when no database is open.
            return (theDatabase == null) ? null : new SqliteStatement(this);
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }
    }

    @Override
    public Object execute(String sqlStm) throws Exception {
        if (theDatabase == null)
            return null;

        theDatabase.execSQL(sqlStm);
        return new Boolean(true);
    }

    @Override
    public ResultSet executeQuery(String sql) throws Exception {
        // The 100 row limit is passed on, but SqliteStatement.executeQuery ignores it.
        return new SqliteStatement(this).executeQuery(sql, 100);
    }

    @Override
    public int executeUpdate(String sql) throws Exception {
        try {
            if (theDatabase == null)
                return 0;

            theDatabase.execSQL(sql);
            return 1;
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }
    }

    // OperType: 1 = insert, 2 = delete, 3 = update
    @Override
    public int executeOperation(int OperType, String tableName,
                                ContentValues values, String whereClause) throws Exception {
        long result = 0L;
        try {
            m_nLastInsertedRowId.set(-1L);
            m_nLastRecordAffected.set(-1L);

            if (theDatabase == null)
                return 0;
            switch (OperType) {
                case 1:
                    // insertOrThrow raises an error on failure instead of returning -1; it is
                    // wrapped as SQLException below.
                    result = theDatabase.insertOrThrow(tableName, null,
                            values);
                    m_nLastInsertedRowId.set(result);
                    break;
                case 2:
                    result = theDatabase.delete(tableName, whereClause,
                            null);
                    m_nLastRecordAffected.set(result);
                    break;
                case 3:
                    result = theDatabase.update(tableName, values,
                            whereClause, null);
                    m_nLastRecordAffected.set(result);
                    break;
            }
            return (int) result;
        } catch (Exception e) {
            throw SQLException.createException(e, e.getMessage());
        }
    }

    @Override
    public String getDBMS() {
        return "SQLite";
    }

    @Override
    public boolean isClosed() throws Exception {
        return theDatabase == null || (!theDatabase.isOpen()) ? true : false;
    }

    @Override
    public boolean outerJoinsSupported() {
        return true;
    }

    @Override
    public boolean acceptsParsedSentences() {
        return true;
    }

    @Override
    public Object execute(SqlParser Sentence) throws Exception {
        return execute(Sentence.RegenerateSql());
    }

    @Override
    public ResultSet executeQuery(SqlParser Sentence) throws Exception {
        return executeQuery(Sentence.RegenerateSql());
    }

    @Override
    public int executeUpdate(SqlParser Sentence) throws Exception {
        return executeUpdate(Sentence.RegenerateSql());
    }

    @SuppressLint("NewApi")
    @Override
    public void beginTrans() throws Exception {
        if (theDatabase == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            theDatabase.beginTransactionNonExclusive();
        } else {
            theDatabase.beginTransaction();
        }
    }

    @Override
    public void rollback() throws Exception {
        if (theDatabase == null)
            return;
        theDatabase.endTransaction();
    }

    public String getDatabaseName() {
        return _dbName;
    }

    public SQLiteDatabase getDatabase() {
        return theDatabase;
    }

    @Override
    public long LastRowsAffected() {
        return m_nLastRecordAffected.get();
    }

    @Override
    public long LastInsertedRowId() {
        return m_nLastInsertedRowId.get();
    }

    @Override
    public Object execute(CallParameter parameter, int MaxRows) throws Exception {
        return null;
    }

    @Override
    public int cancelProcesses(int flags) {
        return 0;
    }

}
