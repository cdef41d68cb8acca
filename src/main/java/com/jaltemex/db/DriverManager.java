/*
 * Hands out database connections for connection strings that start with "sqlite:", caching one
 * SqliteConnection per database name in a shared static table so later calls reuse it. A cached
 * connection found closed is reopened before it is returned. Any other connection string yields
 * null.
 */
package com.jaltemex.db;

import android.text.TextUtils;

import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;

import java.util.Hashtable;

public class DriverManager {
	/**
	 * Keyed by the text after the "sqlite:" prefix. It holds only SqliteConnection objects, which
	 * the cast on the reuse path relies on.
	 */
	private static Hashtable<String, Connection> connectionsCache = new Hashtable<String, Connection>();
	
    private DriverManager(){}

    public static Connection getConnection(String strConnString, String strUserName, String strPassword, boolean ReadOnly) throws Exception {
    	Connection currentConnection = null;
        if (!TextUtils.isEmpty(strConnString) && strConnString.startsWith("sqlite:")) {
    		// For example "sqlite:app.db" gives the key "app.db". The ReadOnly flag matters only
    		// when the entry is first created.
    		String dbName=strConnString.substring(7);
    		currentConnection = connectionsCache.get(dbName);
    		if(currentConnection==null){
        		SqliteConnection sqlCon = new SqliteConnection(dbName, ReadOnly);
    			sqlCon.createConnection();
                connectionsCache.put(dbName,sqlCon);
                currentConnection = sqlCon;
    		} else {
    			// A failed reopen is printed and passed on to the caller.
    			try{
    				SqliteConnection theSQLConnection = (SqliteConnection)currentConnection;
    				if(theSQLConnection.isClosed()){
    					Utils.DebugLog("XoneAndroidFramework","La conexion cacheada " + dbName + " estaba cerrada");
    					theSQLConnection.createConnection();
    				}
    			}catch(Exception ex){
    				ex.printStackTrace();
    				throw ex;
    			}
    		}
        }
        return currentConnection;
    }
    
    public static void DropDatabase(String strConnString, String strUserName, String strPassword){
    	
    }


}
