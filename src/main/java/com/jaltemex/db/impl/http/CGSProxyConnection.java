/*
 * Holds the settings of an HTTP-backed connection, read once from a key=value connection string,
 * and fetches raw bytes from a URL. downloadData runs one CGSProxyDownloadThread per call, passing
 * the current method and certificate settings. It polls that thread once a second until the thread
 * finishes or the timeout runs out. Each query goes through a new CGSProxyStatement, and the
 * SqlParser entry points throw instead of running.
 */
package com.jaltemex.db.impl.http;

import android.content.ContentValues;
import android.database.SQLException;

import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.Statement;
import com.pelvera.interfaces.CallParameter;
import com.pelvera.sqlmanage.SqlParser;

import java.util.HashMap;

import xone.utils.ByteArrayBuffer;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class CGSProxyConnection implements Connection {

    private String sUnparsedConnectionString = "";
    private HashMap<String, String> mKeyValuePair = null;
    private String _urlAddress = "";
    private int _timeout = 30;
    private String _method = "GET";
    private boolean bOfflineCache = false;
    private boolean bAlwaysUseOfflineCache = false;
    private boolean bIsCertificatePinningEnabled = false;
    private boolean bIsUseLocalCertificate = false;
    private String sLocalCertPath = null;
    private boolean _SQLQuery;

    public String getUnparsedConnectionString() {
        return sUnparsedConnectionString;
    }

    public HashMap<String, String> getParsedConnectionString() {
        return mKeyValuePair;
    }

    public boolean isOfflineCacheEnabled() {
        return bOfflineCache;
    }

    public boolean isAlwaysUseOfflineCache() {
        return bAlwaysUseOfflineCache;
    }

    public CGSProxyConnection(String cnnStr) {
        sUnparsedConnectionString = cnnStr;
        mKeyValuePair = ConnectionStringUtils.parseConnectionString(this.sUnparsedConnectionString);
        // If the parsed map has no "data source" entry, get returns null and the trim on the next
        // line throws NullPointerException, so that key is required.
        _urlAddress = mKeyValuePair.get("data source");
        _urlAddress = _urlAddress.trim();
        // _timeout counts one-second polls in downloadData, not milliseconds.
        _timeout = NumberUtils.SafeToInt(mKeyValuePair.get("timeout"), 30);
        _method = StringUtils.SafeToString(mKeyValuePair.get("method"), "GET");
        // Boolean.parseBoolean yields true only for "true" in any letter case. A missing or
        // misspelled flag here or in the flags below therefore means false.
        bOfflineCache = Boolean.parseBoolean(mKeyValuePair.get("cache"));
        bAlwaysUseOfflineCache = Boolean.parseBoolean(mKeyValuePair.get("alwaysusecache"));
        _SQLQuery = StringUtils.ParseBoolValue(mKeyValuePair.get("sqlquery"),true);
        bIsCertificatePinningEnabled = Boolean.parseBoolean(mKeyValuePair.get("enablecertificatepinning"));
        bIsUseLocalCertificate = Boolean.parseBoolean(mKeyValuePair.get("uselocalcertificate"));
        // The path is kept relative here; CGSProxyDownloadThread resolves it under the app's
        // certificates folder.
        sLocalCertPath = StringUtils.SafeToString(mKeyValuePair.get("localcertificatepath"));
    }

    @Override
    public void close() throws Exception {
        this.cancelProcesses(0);
    }

    @Override
    public Object commit() throws Exception {
        return null;
    }

    @Override
    public Statement createStatement() throws Exception {
        return new CGSProxyStatement(this);
    }

    @Override
    public Object execute(String sqlStm) throws Exception {
        return true;
    }

    @Override
    public ResultSet executeQuery(String sql) throws Exception {
        // Each call builds a fresh statement with 1000 as its record limit.
        return new CGSProxyStatement(this).executeQuery(sql, 1000);
    }

    @Override
    public int executeUpdate(String sql) throws Exception {
        return 0;
    }

    @Override
    public String getDBMS() {
        return "Online";
    }

    @Override
    public boolean isClosed() throws Exception {
        return true;
    }

    @Override
    public boolean outerJoinsSupported() {
        return false;
    }

    public ByteArrayBuffer downloadData(String url, String request_body) {

        // The method and certificate settings are read at this point, so a setMethod call affects
        // only downloads started after it.
        CGSProxyDownloadThread theconn = new CGSProxyDownloadThread(url, _method, request_body, bIsCertificatePinningEnabled, bIsUseLocalCertificate, sLocalCertPath);
        theconn.start();
        int i = 0;
        // With the default _timeout of 30, the loop gives up after the 31st sleep (i = 31 > 30),
        // about 31 seconds. A quick response still waits for the first sleep, unless the thread
        // has already finished when the loop first checks.
        while (!theconn.isFinish()) {
            i++;

            try {
                Thread.sleep(1000L);
                Thread.yield();
                if (i > _timeout) {
                    break;
                }
            } catch (Exception err) {
                // The interrupt flag is restored before rethrowing as
                // android.database.SQLException, which is unchecked.
                if (err instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    throw new SQLException("Connection interrupted.");
                }
                System.out.println(err);
            }
        }
        // Rechecking isFinish lets a download that completed during the last sleep return its data
        // instead of timing out.
        if (i > _timeout && !theconn.isFinish()) {
            throw new SQLException("Connection timeout.");
        }
        // The buffer is null when the thread opened no connection, got a status other than 200, or
        // failed before reading. Callers must handle a null result.
        return theconn.getBuffer();
    }

    public boolean isCertificatePinningEnabled() {
        return bIsCertificatePinningEnabled;
    }

    public String getLocalCertPath() {
        return sLocalCertPath;
    }

	public boolean isSQLQueryEnabled() {
		return _SQLQuery;
	}

    @Override
    public boolean acceptsParsedSentences() {
        // Reporting false is consistent with the three SqlParser overloads below, which all throw.
        return false;
    }

    @Override
    public Object execute(SqlParser Sentence) throws Exception {
        throw new Exception("Unsupported feature.");
    }

    @Override
    public ResultSet executeQuery(SqlParser Sentence) throws Exception {
        throw new Exception("Unsupported feature.");
    }

    @Override
    public int executeUpdate(SqlParser Sentence) throws Exception {
        throw new Exception("Unsupported feature.");
    }

    @Override
    public void beginTrans() throws Exception {

    }

    @Override
    public void rollback() throws Exception {

    }

    public void setMethod(String _method) {
        this._method = _method;
    }

    public String getMethod() {
        return _method;
    }

    public String getUrlAddress() {
        return _urlAddress;
    }

    @Override
    public int executeOperation(int OperType, String tableName, ContentValues values, String whereClause)
            throws Exception {
        return 0;
    }

    @Override
    public long LastRowsAffected() {
        return -1;
    }

    @Override
    public long LastInsertedRowId() {
        return -1;
    }

    @Override
    public Object execute(CallParameter parameter, int MaxRows) throws Exception {
        return null;
    }

    @Override
    public int cancelProcesses(int processid) {
        return 0;
    }
}
