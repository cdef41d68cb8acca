/*
 * Exposes a writable SQLite database, opened through DatabaseFilesHelper, as a Connection.
 * createStatement() and execute() open the handle lazily, and close() sets it to null, after which
 * the next of those calls opens a fresh one. Transactions use beginTrans(), then commit() or
 * rollback(), each acting only while a handle exists. Queries go through RplFilesStatement, which
 * receives this connection, while updates and table operations run directly on the handle.
 */
package com.pelvera.db.impl.replicafiles;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.replicator.DatabaseFilesHelper;
import com.pelvera.sqlmanage.SqlParser;

public class RplFilesConnection implements Connection {
    private Context _context;
    private String _appName;
    /**
     * May be null or closed; executeUpdate and executeOperation use it only when non-null and
     * never open it themselves.
     */
    public SQLiteDatabase _conn;
    public RplFilesConnection(String cnnStr, Context context, String appName, String executionPath) {
        _context = context;
        _appName = appName;
    }

    public ContentResolver getContentResolver() {
        return _context.getContentResolver();
    }

    public Context getContext() {
        return _context;
    }

    public String getAppName() {
        return _appName;
    }

    @Override
    public Statement createStatement() throws Exception {
        // Reopens after close() or after execute(), which closes the handle outside a transaction, so each
        // statement starts with an open database.
        if (_conn == null) {
            DatabaseFilesHelper db = new DatabaseFilesHelper(_context);
            _conn = db.getWritableDatabase();
        } else if (!_conn.isOpen()) {
            DatabaseFilesHelper db = new DatabaseFilesHelper(_context);
            _conn = db.getWritableDatabase();
        }
        return new RplFilesStatement(this);
    }

    @Override
    public boolean isClosed() throws Exception {
        return ((_conn == null) || !_conn.isOpen());
    }

    @Override
    public void close() throws Exception {
        // Clearing the field makes isClosed() report true and makes the next createStatement() or
        // execute() open a new handle.
        Utils.closeSQLiteDatabaseSafely(_conn);
        _conn = null;
    }

    @Override
    public Object commit() throws Exception {
        try {
            if (_conn != null) {
                // The transaction is ended in finally even when marking it fails, so the exception
                // is printed and rethrown only after endTransaction runs; with no handle nothing
                // happens and null is returned.
                _conn.setTransactionSuccessful();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        finally {
            if (_conn != null)
                _conn.endTransaction();
        }
        return null;
    }

    public void beginTrans() throws Exception {
        if (_conn != null) {
            _conn.beginTransaction();
        }
    }

    public void rollback() throws Exception {
        if (_conn != null) {
            // Ends the transaction without marking it successful, which makes SQLite roll back its
            // changes.
            _conn.endTransaction();
        }
    }

    @Override
    public Object execute(String sqlStm) throws Exception {
        // Opens the handle if needed, runs the statement, and closes the database, even on
        // failure, unless a transaction is open. Any statement still using the handle loses it.
        try {
            if (_conn == null) {
                DatabaseFilesHelper db = new DatabaseFilesHelper(_context);
                _conn = db.getWritableDatabase();
            } else if (!_conn.isOpen()) {
                DatabaseFilesHelper db = new DatabaseFilesHelper(_context);
                _conn = db.getWritableDatabase();
            }
            _conn.execSQL(sqlStm);
        } finally {
            if (_conn == null || !_conn.inTransaction())
                this.close();
        }

        return true;
    }

    @Override
    public ResultSet executeQuery(String sql) throws Exception {
        // Each call builds a new statement (opening the handle if needed) and passes 100 as its
        // row-limit argument.
        return createStatement().executeQuery(sql, 100);
    }

    @Override
    public ResultSet executeQuery(SqlParser Sentence) throws Exception {
        // The parser's regenerated SQL string takes the same path as a plain string query.
        return executeQuery(Sentence.RegenerateSql());
    }

    @Override
    public int executeUpdate(String sql) throws Exception {
        try {
            // Unlike execute(), this never opens the handle: with none it returns 0 without
            // running the SQL. With a handle it returns 1 whatever number of rows changed, and
            // leaves the database open.
            if (_conn == null) {
                return 0;
            }
            _conn.execSQL(sql);
            return 1;
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }
    }


    @Override
    public int executeUpdate(SqlParser Sentence) throws Exception {
        return executeUpdate(Sentence.RegenerateSql());
    }

    @Override
    public int executeOperation(int OperType, String tableName, ContentValues values, String whereClause) throws Exception {
        int nResults = 0;
        try {
            if (_conn != null) {
                // 1 = insert, 2 = delete, 3 = update
                switch (OperType) {
                    case 3:
                        // Update and delete return the number of rows changed; insert returns the
                        // new row id cast to int, not a count, and throws on failure. An unknown
                        // OperType or a null handle returns 0, and whereClause runs with no bound
                        // arguments.
                        nResults = _conn.update(tableName, values, whereClause, null);
                        break;
                    case 2:
                        nResults = _conn.delete(tableName, whereClause, null);
                        break;
                    case 1:
                        nResults = (int) _conn.insertOrThrow(tableName, null, values);
                        break;
                }
            }
        } catch (Exception ex) {
            throw SQLException.createException(ex, ex.getMessage());
        }

        return nResults;
    }

    @Override
    public long LastRowsAffected() {
        // Row counts and ids are not tracked, so both methods report -1.
        return -1L;
    }

    @Override
    public long LastInsertedRowId() {
        return -1L;
    }

    @Override
    public boolean outerJoinsSupported() {
        return false;
    }

    @Override
    public boolean acceptsParsedSentences() {
        return false;
    }

    @Override
    public String getDBMS() {
        return null;
    }

    @Override
    public Object execute(SqlParser Sentence) throws Exception {
        // The regenerated SQL goes through execute(String), so the database is closed afterwards
        // unless a transaction is open.
        return execute(Sentence.RegenerateSql());
    }

    @Override
    public Object execute(CallParameter procedure, int sTimes) throws Exception {
        return null;
    }

    @Override
    public int cancelProcesses(int nProcess) {
        return 0;
    }
}
