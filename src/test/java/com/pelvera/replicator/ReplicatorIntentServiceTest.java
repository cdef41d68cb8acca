package com.pelvera.replicator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.pelvera.android.framework.TestApps;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import standin.servers.ReplicaServer;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * Replication with the stand-in replica server: an object saved in the app is queued, and a cycle
 * of ReplicatorIntentService, started the way the framework starts it (Utils.startReplicator),
 * sends it to the server and brings the server's rows into the app's list; the file replica sends
 * the files of master_replica_files block by block; a refused logon and an unreachable server end
 * in the logon status.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplicatorIntentServiceTest
{
	private static final String APP = "rplapp";
	private static final String QUEUE = "CREATE TABLE master_replica_queue (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255),"
			+ " OPERID VARCHAR(255), TIMESTAMP VARCHAR(50), OPER INTEGER, SESSIONID INTEGER, MID INTEGER, SQL TEXT)";

	private static final String MAPPINGS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xone>\n<app name=\"" + APP + "\"/>\n"
			+ "<connection connstring=\"sqlite:./gestion.db\"/>\n"
			+ "<coll name=\"Clients\" sql=\"SELECT * FROM gen_clients\" updateobj=\"clients\" idfieldname=\"ID\">\n"
			+ "<prop name=\"NAME\" type=\"T50\"/>\n</coll>\n</xone>\n";

	private ReplicaServer m_server;
	private Application m_context;

	@Before
	public void setUp() throws Exception
	{
		m_context = RuntimeEnvironment.getApplication();
		File dir = m_context.getCacheDir();
		m_server = ReplicaServer.start(new File(dir, "server/replica.db"), new File(dir, "server/files"), 0);
		TestApps.install(APP, MAPPINGS, null, "CREATE TABLE gen_clients (ID INTEGER PRIMARY KEY, ROWID VARCHAR(255), NAME TEXT)", QUEUE);
		writeLicense(TestApps.LICENSE_NUMBER, m_server.getPort());
	}

	@After
	public void tearDown()
	{
		m_server.stop();
	}

	private static void writeLicense(String sLicense, int nPort) throws Exception
	{
		TestApps.writeFile(APP, "license.ini", "License=" + sLicense + "\r\nServerADDR=127.0.0.1\r\nPort=" + nPort + "\r\n");
	}

	private SQLiteDatabase appDb()
	{
		return SQLiteDatabase.openDatabase(new File(TestApps.appDir(APP), "gestion.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	/** Starts the replicator as the framework does and runs the intent it queued, as Android would. */
	private void runReplicator()
	{
		shadowOf(m_context).clearStartedServices();
		assertTrue(Utils.startReplicator(m_context, ReplicatorIntentService.class));
		Intent intent = nextStartedService(ReplicatorIntentService.class);
		ReplicatorIntentService svc = Robolectric.buildService(ReplicatorIntentService.class, intent).create().get();
		svc.onHandleIntent(intent);
	}

	/** Queues a file of the app for the files replicator, to send (REPLICA_OUT) or to fetch (REPLICA_IN). */
	private void queueFile(File f, Integer nType)
	{
		DatabaseFilesHelper helper = new DatabaseFilesHelper(m_context);
		ContentValues cv = new ContentValues();
		cv.put("FILENAME", f.getAbsolutePath());
		cv.put("STATUS", 0);
		cv.put("REPLICATYPE", nType);
		cv.put("LICENSE", TestApps.LICENSE_NUMBER);
		cv.put("APPNAME", APP);
		helper.getWritableDatabase().insert(DatabaseFilesHelper.TABLE_FILES, null, cv);
		helper.close();
	}

	private Intent nextStartedService(Class<?> cls)
	{
		Intent intent;
		while ((intent = shadowOf(m_context).getNextStartedService()) != null)
		{
			if (cls.getName().equals(intent.getComponent().getClassName()))
				return intent;
		}
		throw new AssertionError(cls.getName() + " was not started");
	}

	@Test
	public void aSavedObjectReachesTheServerAndTheServersRowsShowInTheList() throws Exception
	{
		XoneApplication app = TestApps.load(APP);
		XoneDataCollection coll = app.GetCollection("Clients");
		XoneDataObject obj = coll.CreateObject();
		obj.put("NAME", "Ana");
		assertTrue(obj.Save());
		assertEquals(1, queueLength());

		runReplicator();

		assertEquals(0, queueLength());
		assertEquals("Ana", m_server.query("SELECT NAME FROM gen_clients").get(0).get("NAME"));
		assertEquals("ok", DatabaseFilesHelper.getLogonStatus(m_context));

		m_server.putOperation(TestApps.LICENSE_NUMBER, "INSERT INTO gen_clients (ID,ROWID,NAME) VALUES (9,'S9','Luis')");
		runReplicator();

		coll.Clear();
		assertTrue(coll.LoadAll());
		assertEquals("Luis", coll.GetObject("ID", 9L).get("NAME"));
		// the counts that the replica console and the "Replica" script object show
		SharedPreferences prefs = m_context.getSharedPreferences("com.pelvera.replicator.shared." + APP, 0);
		assertEquals(1, prefs.getInt("tx", 0));
		assertEquals(1, prefs.getInt("rx", 0));
		assertEquals(1, prefs.getInt("rxsession", 0));
		// and the home-screen widget, with the last cycle's counts
		AppWidgetManager widgets = AppWidgetManager.getInstance(m_context);
		int nWidget = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.widgetlayout);
		TextView text = shadowOf(widgets).getViewFor(nWidget).findViewById(R.id.replicatorwidgettext);
		assertEquals("TX: 0 RX: 1", text.getText().toString());
	}

	@Test
	public void schedulesTheNextCycleOfEveryApp() throws Exception
	{
		TestApps.install("rplapp2", MAPPINGS.replace(APP, "rplapp2"), null, "CREATE TABLE gen_clients (ID INTEGER PRIMARY KEY, ROWID VARCHAR(255), NAME TEXT)", QUEUE);
		TestApps.writeFile("rplapp2", "license.ini", "License=" + TestApps.LICENSE_NUMBER + "\r\nServerADDR=127.0.0.1\r\nPort=" + m_server.getPort() + "\r\n");

		runReplicator();

		AlarmManager alarms = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void theWorkerServiceReleasesItsWakeLockWhenDestroyed() throws Exception
	{
		ServiceController<ReplicatorService> svc = Robolectric.buildService(ReplicatorService.class).create().startCommand(0, 1);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		svc.destroy();

		assertFalse(lock.isHeld());
		// the worker thread outlives the service; stop it
		RplTask task = RplTask.getInstance(svc.get());
		for (int i = 0; i < 100 && task.isAlive(); i++)
		{
			task.stopReplica();
			task.doInterruptMainLoop();
			task.join(100);
		}
	}

	@Test
	public void theWorkerServiceStopsListeningToDataStateWhenDestroyed() throws Exception
	{
		ServiceController<ReplicatorService> svc = Robolectric.buildService(ReplicatorService.class).create().startCommand(0, 1);
		m_context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) svc.get().getSystemService(Context.TELEPHONY_SERVICE));
		assertTrue(dataStateListeners(phone).iterator().hasNext());

		svc.destroy();

		assertFalse(dataStateListeners(phone).iterator().hasNext());
		stopWorker(RplTask.getInstance(svc.get()));
	}

	@Test
	public void aWorkerServiceStartedAgainWhileTheWorkerRunsReadsTheBattery() throws Exception
	{
		ServiceController<ReplicatorService> first = Robolectric.buildService(ReplicatorService.class).create().startCommand(0, 1);
		first.destroy();
		RplTask task = RplTask.getInstance(first.get());
		assertTrue(task.isAlive());

		Robolectric.buildService(ReplicatorService.class).create().startCommand(0, 1);
		m_context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(42, task.BatteryLevel);
		stopWorker(task);
	}

	private static Iterable<?> dataStateListeners(ShadowTelephonyManager phone)
	{
		return ReflectionHelpers.callInstanceMethod(phone, "getListenersForFlags",
				ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE));
	}

	/** The worker thread outlives the service; stops it. */
	private static void stopWorker(RplTask task) throws InterruptedException
	{
		for (int i = 0; i < 100 && task.isAlive(); i++)
		{
			task.stopReplica();
			task.doInterruptMainLoop();
			task.join(100);
		}
	}

	private int queueLength()
	{
		SQLiteDatabase db = appDb();
		try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM master_replica_queue", null))
		{
			c.moveToFirst();
			return c.getInt(0);
		}
		finally
		{
			db.close();
		}
	}

	@Test
	public void uploadsAQueuedFileBlockByBlock() throws Exception
	{
		// 150000 bytes: two blocks of 65536 and one of 18928
		byte[] data = new byte[150000];
		new Random(7).nextBytes(data);
		File f = new File(TestApps.appDir(APP), "files/photo.jpg");
		f.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(f))
		{
			fos.write(data);
		}
		queueFile(f, RplUtils.REPLICA_OUT);

		runReplicator();
		// the replicator hands the files to ReplicatorIntentFiles
		Intent files = nextStartedService(ReplicatorIntentFiles.class);
		Robolectric.buildService(ReplicatorIntentFiles.class, files).create().get().onHandleIntent(files);

		File received = new File(m_server.getFilesDir(), "photo.jpg");
		assertTrue(received.isFile());
		assertArrayEquals(data, Files.readAllBytes(received.toPath()));
		assertEquals(3, Collections.frequency(m_server.getLog(), "16 0"));
		DatabaseFilesHelper helper = new DatabaseFilesHelper(m_context);
		try (Cursor c = helper.getReadableDatabase().rawQuery("SELECT STATUS FROM master_replica_files", null))
		{
			assertTrue(c.moveToFirst());
			assertEquals(201, c.getInt(0));
		}
		helper.close();
	}

	@Test
	public void downloadsAQueuedFileWhoseNameHasASpace() throws Exception
	{
		byte[] data = "photo".getBytes();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/files/", exchange -> {
			boolean bFound = "/files/my photo.jpg".equals(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(bFound ? 200 : 404, bFound ? data.length : -1);
			try (OutputStream os = exchange.getResponseBody())
			{
				if (bFound)
					os.write(data);
			}
		});
		http.start();
		try
		{
			TestApps.writeFile(APP, "license.ini", "License=" + TestApps.LICENSE_NUMBER + "\r\nServerADDR=127.0.0.1\r\nPort=" + m_server.getPort()
					+ "\r\nFileDownloadUrl=http://127.0.0.1:" + http.getAddress().getPort() + "/files\r\n");
			File f = new File(TestApps.appDir(APP), "files/my photo.jpg");
			f.getParentFile().mkdirs();
			queueFile(f, RplUtils.REPLICA_IN);

			runReplicator();
			Intent files = nextStartedService(ReplicatorIntentFiles.class);
			Robolectric.buildService(ReplicatorIntentFiles.class, files).create().get().onHandleIntent(files);

			assertArrayEquals(data, Files.readAllBytes(f.toPath()));
		}
		finally
		{
			http.stop(0);
		}
	}

	@Test
	public void reportsARefusedLogon() throws Exception
	{
		writeLicense("SHORTLICENCE", m_server.getPort());

		runReplicator();

		String sStatus = DatabaseFilesHelper.getLogonStatus(m_context);
		assertNotNull(sStatus);
		assertTrue(sStatus, sStatus.startsWith("Logon refused (21)"));
		assertEquals(1, RplUtils.getPreferenceValue(m_context, APP, RplUtils.SHARED_COMMON_TAG, "error_repeat", 0));
	}

	@Test
	public void reportsAnUnreachableServer() throws Exception
	{
		int nPort;
		try (ServerSocket s = new ServerSocket(0))
		{
			nPort = s.getLocalPort();
		}
		writeLicense(TestApps.LICENSE_NUMBER, nPort);

		runReplicator();

		String sStatus = DatabaseFilesHelper.getLogonStatus(m_context);
		assertNotNull(sStatus);
		assertTrue(sStatus, sStatus.startsWith("logon: No reply from the replica server"));
		assertTrue(m_server.getLog().isEmpty());
	}
}
