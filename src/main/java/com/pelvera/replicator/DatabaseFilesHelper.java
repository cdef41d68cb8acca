package com.pelvera.replicator;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The replicator's own database: the file-replica queue master_replica_files (files to send to or
 * fetch from the replica server, one row each) and the last logon status.
 */
public class DatabaseFilesHelper extends SQLiteOpenHelper
{
	public static final String DATABASE_NAME = "replicafiles.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_FILES = "master_replica_files";
	public static final String TABLE_LOGON_STATUS = "master_logon_status";

	private static final String FILES_TABLE_CREATE =
			"CREATE TABLE " + TABLE_FILES + " ( " +
			"ID integer PRIMARY KEY AUTOINCREMENT NOT NULL ," +
			"FILENAME varchar(255) NULL ," +
			"MID integer NULL ," +
			"STATUS integer NULL DEFAULT 0 ," +
			"BLOCK integer NULL DEFAULT 0 ," +
			"TMPFILE varchar(255) NULL ," +
			"TIMESTAMP varchar(50) NULL ," +
			"BLOCKS integer NULL DEFAULT 0 ," +
			"MAXRETRY integer NULL ," +
			"BLOCKSIZE integer NULL ," +
			"MIDF integer NULL ," +
			"FILENAMEF varchar(255) NULL ," +
			"DELAY integer NULL ," +
			"IDSERVER varchar(150) NULL ," +
			"HASH varchar(150) NULL ," +
			"COMPRESS integer NULL ," +
			"CPX integer NULL ," +
			"REPLICATYPE integer NULL ," +
			"LICENSE varchar(150) NULL ," +
			"APPNAME varchar(150) NULL)";

	private static final String LOGON_TABLE_CREATE =
			"CREATE TABLE " + TABLE_LOGON_STATUS + " ( " +
			"ID integer PRIMARY KEY NOT NULL ," +
			"STATUS varchar(255) NULL ," +
			"TIMESTAMP varchar(50) NULL)";

	public DatabaseFilesHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(FILES_TABLE_CREATE);
		db.execSQL(LOGON_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * Keeps one row: the text of the last logon attempt ("ok", "radio off", the server's refusal
	 * ...) and when it happened. Failures are only printed.
	 */
	public static void updateLogonStatus(Context context, String sStatus)
	{
		DatabaseFilesHelper helper = null;
		try
		{
			helper = new DatabaseFilesHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("ID", 1);
			values.put("STATUS", sStatus);
			values.put("TIMESTAMP", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(new Date()));
			db.insertWithOnConflict(TABLE_LOGON_STATUS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (helper != null)
				helper.close();
		}
	}

	/**
	 * The status stored by updateLogonStatus, or null.
	 */
	public static String getLogonStatus(Context context)
	{
		DatabaseFilesHelper helper = null;
		android.database.Cursor cur = null;
		try
		{
			helper = new DatabaseFilesHelper(context);
			cur = helper.getReadableDatabase().rawQuery("SELECT STATUS FROM " + TABLE_LOGON_STATUS + " WHERE ID=1", null);
			return cur.moveToFirst() ? cur.getString(0) : null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			if (cur != null)
				cur.close();
			if (helper != null)
				helper.close();
		}
	}
}
