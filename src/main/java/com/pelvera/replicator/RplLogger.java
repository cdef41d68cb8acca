/*
 * Static logging helpers: the LogInfo, LogFine and LogError methods print to standard output and,
 * when asked, append the message to a per-app file through PersistInfo. WidgetInfo stores a title,
 * data text and status in shared preferences and then broadcasts a widget action,
 * writeTxRxOperations writes send and receive counts to a per-app ini file, and RegisterLogger
 * registers with EventLogger. Apart from the printed stack traces, failures are swallowed, so
 * callers get no exception back.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import xone.utils.IniFileHandler;

public class RplLogger {

    /**
     * Id and name passed to EventLogger.register by RegisterLogger.
     */
    static long RPL_EVT_GUID = 503764062603151488L;

    static String RPL_EVT_NAME = "XOne Replicator Event";

    public static void RegisterLogger() {
        /**
         * Register Log Events
         */
        try {
            // Only a true result prints; a false result or an exception leaves no trace.
            if (EventLogger.register(RPL_EVT_GUID, RPL_EVT_NAME, 100)) {

                System.out.println("Logger registered");
            }

        } catch (Exception e) {
        }
    }

    /**
     * Preferences are committed before the broadcast, so a receiver that reads them finds the new
     * values; commit writes synchronously. A null nStatus fails while unboxing for putInt, and the
     * catch swallows that.
     */
    public static void WidgetInfo(Context context, String sTitle, String sData, Integer nStatus) {

        try {
            SharedPreferences sprefs = context.getSharedPreferences("com.pelvera.replicator.shared", Context.MODE_PRIVATE);

            SharedPreferences.Editor prefsEditor = sprefs.edit();

            prefsEditor.putString("title", sTitle);
            prefsEditor.putString("data", sData);
            prefsEditor.putInt("status", nStatus);

            prefsEditor.commit();

            Intent intent = new Intent();

            intent.setAction("com.pelvera.replicator.widget");

            context.getApplicationContext().sendBroadcast(intent);

        } catch (Exception e) {
        }
    }

    public static void LogInfo(String message) {
        // This overload never persists: context and appName are null and bPersist is false, so the
        // message only reaches standard output.
        LogInfo(null, null, message, false);
    }

    public static void LogInfo(Context context, String appName, String message, Boolean bPersist) {
        try {
            // A null or empty message goes to logcat as an error and is neither persisted nor
            // printed.
            if (TextUtils.isEmpty(message)) {
                Log.e("ReplicatorService", "Message empty");
            } else {

                // bPersist is unboxed here, so a null value throws, the catch swallows it, and the
                // message is not printed either.
                if (bPersist)
                    PersistInfo(context, appName, message, java.util.logging.Level.INFO);

                System.out.println(message);
            }
        } catch (Exception e) {
        }
    }

    public static void LogFine(Context context, String appName, String message, Boolean bPersist) {
        try {
            if (TextUtils.isEmpty(message)) {
                Log.e("ReplicatorService", "Message empty");
            } else {

                if (bPersist)
                    PersistInfo(context, appName, message, java.util.logging.Level.FINE);

                System.out.println(message);
            }
        } catch (Exception e) {
        }
    }

    public static void LogError(Context context, String appName, String message, Boolean bPersist) {
        try {
            if (TextUtils.isEmpty(message)) {
                Log.e("ReplicatorService", "Message empty");
            } else {

                if (bPersist)
                    PersistInfo(context, appName, message, java.util.logging.Level.SEVERE);

                System.out.println(message);
            }

        } catch (Exception e) {
            // The only logging method that prints the stack trace of its own failure.
            e.printStackTrace();
        }
    }

    /**
     * Appends one record to <filesDir>/log_<appName>.log, for example appName "sales" gives
     * …/files/log_sales.log. A null context or an empty appName or message returns without
     * writing.
     */
    public static void PersistInfo(Context context, String appName, String message, java.util.logging.Level level) {
        FileHandler fh = null;
        try {
            if (context == null)
                return;

            if (TextUtils.isEmpty(appName) || TextUtils.isEmpty(message)) {

                return;
            }

            StringBuilder bld = new StringBuilder(context.getFilesDir().getAbsolutePath());

            bld.append("/log_");
            bld.append(appName);
            bld.append(".log");

            File file = new File(bld.toString());

            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            // Appends to the existing file with a size limit of 6144 bytes and a single
            // generation, so old content is not kept beside it as rotated files.
            fh = new FileHandler(file.getAbsolutePath(), 6144, 1, true);

            fh.setFormatter(new SimpleFormatter());

            LogRecord logRecord = new LogRecord(level, message);

            // SimpleFormatter prints the source class and method, so the header line shows
            // RplUtils.INIT_LOG_TAG instead of the real caller.
            logRecord.setSourceClassName(RplUtils.INIT_LOG_TAG);
            logRecord.setSourceMethodName("");

            // Write to file.
            fh.publish(logRecord);

        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            // Closing in finally releases the file and the handler's lock file even when publish
            // fails.
            if (fh != null)
                fh.close();
        }
    }

    /**
     * Replaces <filesDir>/<appname>.ini with the OPERSEND and OPERREC values (the stream opens
     * without append, so the old content is discarded). Returns false if any step throws.
     */
    public static boolean writeTxRxOperations(Context context, String appname, String tx, String rx) {
        boolean retVal = true;

        FileOutputStream output = null;

        try {

            File file = new File(context.getFilesDir().getAbsolutePath() + "/" + appname + ".ini");

            output = new FileOutputStream(file);

            IniFileHandler ini = new IniFileHandler();

            ini.setValue("OPERSEND", tx);
            ini.setValue("OPERREC", rx);

            ini.Save(output);

            output.close();

        } catch (Exception e1) {
            e1.printStackTrace();
            retVal = false;
            // On failure the stream is closed here, because the close in the try was skipped or is
            // what threw.
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return retVal;
    }
}
