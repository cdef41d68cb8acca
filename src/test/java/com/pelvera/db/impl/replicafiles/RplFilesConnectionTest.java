package com.pelvera.db.impl.replicafiles;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.pelvera.db.DataApps;
import com.pelvera.replicator.DatabaseFilesHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xone.runtime.core.XoneApplication;

/** A collection on a "rplfiles" connection lists the app's files in the file-replica queue (master_replica_files). */
@RunWith(RobolectricTestRunner.class)
public class RplFilesConnectionTest
{
	@Test
	public void listsTheQueuedFilesFilteredByACondition() throws Exception
	{
		DatabaseFilesHelper helper = new DatabaseFilesHelper(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		// the queue holds the files of every app; the connection reads those of its own
		String[][] rows = { { "/sdcard/a.jpg", "0", DataApps.APP }, { "/sdcard/b.jpg", "201", DataApps.APP },
				{ "/sdcard/c.jpg", "0", DataApps.APP }, { "/sdcard/d.jpg", "0", "otherapp" } };
		for (String[] row : rows)
		{
			ContentValues cv = new ContentValues();
			cv.put("FILENAME", row[0]);
			cv.put("STATUS", Integer.valueOf(row[1]));
			cv.put("APPNAME", row[2]);
			db.insert(DatabaseFilesHelper.TABLE_FILES, null, cv);
		}
		helper.close();

		XoneApplication app = DataApps.load("rplfiles", "", "SELECT * FROM master_replica_files",
				"<prop name=\"FILENAME\" type=\"T255\"/><prop name=\"STATUS\" type=\"N\"/>");
		assertEquals(Arrays.asList("/sdcard/a.jpg", "/sdcard/c.jpg"), DataApps.list(app.GetCollection("Clients"), "STATUS=0", "FILENAME"));
	}

	@Test
	public void keepsAStatementRunInATransaction() throws Exception
	{
		RplFilesConnection conn = new RplFilesConnection("", RuntimeEnvironment.getApplication(), DataApps.APP, null);
		conn.createStatement();
		conn.beginTrans();
		conn.execute("INSERT INTO master_replica_files (FILENAME,STATUS,APPNAME) VALUES ('/sdcard/e.jpg',0,'" + DataApps.APP + "')");
		conn.commit();
		conn.close();

		SQLiteDatabase db = new DatabaseFilesHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		assertEquals(1L, android.database.DatabaseUtils.queryNumEntries(db, DatabaseFilesHelper.TABLE_FILES, "FILENAME='/sdcard/e.jpg'"));
		db.close();
	}
}
