/*
 * Handles SQLite corruption reports by logging only: it writes a debug line, and also the path
 * when the database object and its path are present. Nothing is deleted or reopened.
 */
package com.jaltemex.db;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

public class XOneDatabaseErrorHandler implements DatabaseErrorHandler {

	@Override
	public void onCorruption(SQLiteDatabase dbObj) {
		
		Utils.DebugLog("XoneAndroidFramework","SqliteConnection.java onCorruption()");
		
		if(dbObj !=null){
			String sDbPath = dbObj.getPath();
			if(!TextUtils.isEmpty(sDbPath)){
				Utils.DebugLog("XoneAndroidFramework","Database is corrupted, path: "+ sDbPath);
			}
		}
	}

}
