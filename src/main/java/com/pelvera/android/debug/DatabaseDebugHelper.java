/*
 * Creates and opens the local SQLite file debug.db at schema version 1, with a replica queue table
 * and an error log table. onCreate runs both CREATE TABLE statements when the file is first made,
 * and any exception there is caught and discarded. onUpgrade does nothing, so raising the version
 * leaves existing tables as they are.
 */
package com.pelvera.android.debug;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseDebugHelper extends SQLiteOpenHelper
{

    /**
     * Both constants hold the same file name; the constructor and getDatabaseName use
     * DEBUG_DATABASE.
     */
    public static final String TP_DATABASE_NAME = "debug.db";
    public static final String DEBUG_DATABASE = "debug.db";

    /**
     * ReplicaDebug fills APPNAME, TIMESTAMP, SQL and TYPE; TIMESTAMP holds locale-formatted text
     * rather than a number, so it sorts as text.
     */
    private static final String QUEUE_TABLE_CREATE =
            "CREATE TABLE master_replica_queue ( " +
                    "ID integer  PRIMARY KEY AUTOINCREMENT NOT  NULL ," +
                    "ROWID varchar(255) NULL ," +
                    "     OPERID varchar(255) NULL ," +
                    "     TIMESTAMP varchar(50) NULL ," +
                    "     OPER integer NULL ," +
                    "     MID integer NULL ," +
                    "     SQL text NULL ," +
                    "     DMID integer NULL ," +
                    "     CONDITIONAL integer NULL ," +
                    "     TBL varchar(255) NULL ," +
                    "     TYPE integer NULL ," +
                    "     APPNAME varchar(150) NULL)";
    private static final String ERROR_TABLE_CREATE =
            "CREATE TABLE error_log ( " +
                    "ID integer  PRIMARY KEY AUTOINCREMENT NOT  NULL ," +
                    "CODE varchar(255) NULL ," +
                    "     MODULO varchar(255) NULL ," +
                    "   MESSAGE text NULL ," +
                    "     APPNAME varchar(150) NULL)";

    public DatabaseDebugHelper(Context ctx) {
        super(ctx, DEBUG_DATABASE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db != null) {
            try {
                db.execSQL(QUEUE_TABLE_CREATE);
                db.execSQL(ERROR_TABLE_CREATE);

            } catch (Exception e) {
            }
        }
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Returns the fixed name, whatever name was given to the superclass.
     */
    public String getDatabaseName() {
        return (DEBUG_DATABASE);
    }
}
