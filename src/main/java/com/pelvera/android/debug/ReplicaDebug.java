/*
 * Static helpers that write debug records into the database opened by DatabaseDebugHelper, opening
 * a new writable connection for each call and closing it afterwards. LogReplicaRecord runs
 * caller-supplied SQL as is, LogNonReplicaRecord stores the SQL text as a queue row, and the
 * LogError overloads add rows to error_log. When the first two fail, they fall back to LogError
 * with code -1000, or -1001 when the exception has no message. LogError only prints its own
 * failures.
 */
package com.pelvera.android.debug;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReplicaDebug {


    /**
     * sSQL is passed straight to execSQL, so it must be one complete statement, and it acts on
     * debug.db, not on the application's own database.
     */
    public static void LogReplicaRecord(Context ctx, String sAppName, String sSQL) {
        SQLiteDatabase db = null;
        try {
            db = new DatabaseDebugHelper(ctx).getWritableDatabase();
            db.execSQL(sSQL);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();

            // The close is repeated here because an exception from execSQL skips the close inside
            // the try.
            try {
                if (db != null) {
                    if (db.isOpen())
                        db.close();
                }
            } catch (Exception ignored) {
            }

            if ((e != null) && (e.getMessage() != null))
                LogError(ctx, sAppName, "-1000", e.getMessage());
            else
                LogError(ctx, sAppName, "-1001", "NullException");
        }
    }


    public static void LogNonReplicaRecord(Context ctx, String sAppName, String sSQL) {
        SQLiteDatabase db = null;
        try {
            // Uses the default locale's date-time format, so the stored text differs with device
            // settings.
            DateFormat df = SimpleDateFormat.getDateTimeInstance();
            Date da = Calendar.getInstance().getTime();
            String sDate = df.format(da);
            // Values are bound as arguments so quotes in them cannot break the statement
            StringBuilder sb = new StringBuilder();
            sb.append("Insert Into master_replica_queue (APPNAME,TIMESTAMP,SQL,TYPE)");
            // TYPE is fixed at 1 for every row written here.
            sb.append(" Values(?,?,?,1)");

            db = new DatabaseDebugHelper(ctx).getWritableDatabase();
            db.execSQL(sb.toString(), new Object[] { sAppName, sDate, sSQL });
            db.close();
        } catch (Exception e) {
            e.printStackTrace();

            try {
                if (db != null) {
                    if (db.isOpen())
                        db.close();
                }
            } catch (Exception ignored) {
            }

            if ((e != null) && (e.getMessage() != null))
                LogError(ctx, sAppName, "-1000", e.getMessage());
            else
                LogError(ctx, sAppName, "-1001", "NullException");
        }
    }
    
    /**
     * If writing the error itself fails, only a stack trace is printed, so this fallback never
     * calls itself again.
     */
    public static void LogError(Context ctx, String sAppName,String sCode, String sMessage) 
    {
        SQLiteDatabase db = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Insert Into error_log (APPNAME,CODE,MESSAGE)");
            sb.append(" Values(?,?,?)");

            db = new DatabaseDebugHelper(ctx).getWritableDatabase();
            db.execSQL(sb.toString(), new Object[] { sAppName, sCode, sMessage });
            db.close();
        } catch (Exception e) {
            e.printStackTrace();

            try {
                if (db != null) {
                    if (db.isOpen())
                        db.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static void LogError(Context ctx, String sAppName,Exception e) 
    {
        SQLiteDatabase db = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("Insert Into error_log (APPNAME,CODE,MESSAGE)");
            // The code -1003 is put into the SQL text as a quoted literal, so this overload always
            // stores CODE '-1003' and binds only APPNAME and MESSAGE.
            sb.append(" Values(?,'");
            sb.append(-1003);
            sb.append("',?)");
            String sMsg;
            if ((e != null) && (e.getMessage() != null))
            		sMsg = e.getMessage();
            else
            		sMsg = "Null Exception";

            db = new DatabaseDebugHelper(ctx).getWritableDatabase();
            db.execSQL(sb.toString(), new Object[] { sAppName, sMsg });
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();

            try {
                if (db != null) {
                    if (db.isOpen())
                        db.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
    
}
