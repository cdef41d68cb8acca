package com.pelvera.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.pelvera.android.framework.TestApps;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With location tracking enabled in an installed app's app.ini, a fix of the device's
 * LocationManager is written to the app's tracking table and queued for replication; a fix less
 * accurate than the app's minimum is not.
 */
@RunWith(RobolectricTestRunner.class)
public class XOneTrackingTest {

	@After
	public void tearDown() throws Exception {
		XOneTracking.getInstance(RuntimeEnvironment.getApplication()).dispose();
	}

	@Test
	public void aFixReachesTheTrackingTableAndTheReplicaQueue() throws Exception {
		File fDir = TestApps.install("tracked", "<xone><connection connstring=\"sqlite:./bd/gestion.db\"/></xone>", null,
				"CREATE TABLE master_replica_queue (ROWID TEXT, OPERID TEXT, TIMESTAMP TEXT, OPER INTEGER, MID INTEGER, SQL TEXT, TBL TEXT)");
		TestApps.writeFile("tracked", "app.ini", "Caption=tracked\r\nLocationTrackingEnabled=true\r\n"
				+ "LocationTrackingInterval=0\r\nLocationTrackingSaveOnLocalDatabase=true\r\nLocationTrackingMinimumAccuracy=20\r\n");
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// xoneApp.onCreate started the tracking before the app was installed; the singleton
		// may also hold the application of an earlier test, so it starts afresh as on a device.
		Field f = XOneTracking.class.getDeclaredField("mInstance");
		f.setAccessible(true);
		f.set(null, null);
		XOneTracking.getInstance(ctx).start();

		// Less accurate than the app's minimum: not stored
		Location rough = new Location(LocationManager.GPS_PROVIDER);
		rough.setLatitude(41.5);
		rough.setLongitude(2.5);
		rough.setAccuracy(100);
		rough.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(rough);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(41.38879);
		fix.setLongitude(2.15899);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		File fDb = new File(fDir, "bd/gestion.db");
		long nEnd = System.currentTimeMillis() + 10000;
		while (count(fDb, "SELECT COUNT(*) FROM master_replica_queue WHERE TBL = 'adm_location_tracking'") == 0 && System.currentTimeMillis() < nEnd)
			Thread.sleep(20);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(fDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT PROVIDER, LATITUDE, LONGITUDE FROM adm_location_tracking", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("gps", c.getString(0));
			assertEquals(41.38879, c.getDouble(1), 1e-6);
			assertEquals(2.15899, c.getDouble(2), 1e-6);
			assertEquals(1, c.getCount());
		}
		try (Cursor c = db.rawQuery("SELECT MID, SQL FROM master_replica_queue WHERE TBL = ?", new String[] { "adm_location_tracking" })) {
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getInt(0));
			assertTrue(c.getString(1), c.getString(1).contains("41.38879,2.15899"));
		} finally {
			db.close();
		}
	}

	private static int count(File fDb, String sql) {
		if (!fDb.exists())
			return 0;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(fDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} catch (Exception ex) {
			return 0;
		} finally {
			db.close();
		}
	}
}
