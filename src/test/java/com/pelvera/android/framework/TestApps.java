package com.pelvera.android.framework;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import com.pelvera.android.asynctask.LoadAppAsyncTask;
import com.pelvera.android.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xone.runtime.core.XoneApplication;
import xone.utils.StringUtils;

/**
 * Test helper: installs an app definition that a test writes, and loads it the way the program
 * does. For Robolectric tests (the application must be {@link xoneApp}, as the manifest names it).
 *
 * <p>Usage:
 * <pre>
 *   TestApps.install("shop", MAPPINGS, APPWIZARD,
 *       "CREATE TABLE gen_clientes (ID INTEGER PRIMARY KEY, NOMBRE TEXT)",
 *       "INSERT INTO gen_clientes (ID, NOMBRE) VALUES (1, 'Ana')");
 *   XoneApplication app = TestApps.load("shop");
 *   assertTrue(xoneApp.getApplication().getAppisLoad());
 *   XoneDataCollection coll = app.GetCollection("Clientes");
 * </pre>
 *
 * <p>{@link #install} writes into {@code <dataDir>/app_<name>/} (the folder {@code xoneApp.setAppName}
 * points the runtime at; see {@link #appDir}):
 * <ul>
 * <li>{@code license.ini}: {@code License=}{@link #LICENSE_NUMBER} and {@code ServerADDR=127.0.0.1}
 * (the replicator's server setting);</li>
 * <li>{@code app.ini}: {@code Caption=<name>} and {@code UseTranslation=false};</li>
 * <li>{@code mappings.xml} and {@code appwizard.xml} as given (null skips the file);</li>
 * <li>the SQLite database, created empty and then given each SQL statement in order, at the file
 * the runtime will open: the {@code connstring} ("sqlite:&lt;file&gt;", relative to the app folder)
 * of the mappings' main {@code <connection>} (one without a name, or named "main"), else
 * {@code gestion.db}. An existing database there is deleted first.</li>
 * </ul>
 * Replace or add any other file (another license.ini, a script, a splash) with
 * {@link #writeFile} after {@code install}. license.ini and app.ini are "Key=Value" lines only.
 *
 * <p>What the runtime expects of the definition (see XoneApplicationLoadTest.MAPPINGS):
 * <ul>
 * <li>mappings.xml needs an {@code <app>} node under its root (the load fails without one);</li>
 * <li>a {@code <coll name=".." sql="SELECT * FROM gen_x" updateobj="x" idfieldname="ID">} writes to
 * {@code gen_x}: the connection puts its prefix ("gen") and "_" before {@code updateobj};</li>
 * <li>every table an object is inserted into needs a text {@code ROWID} column (the runtime
 * writes a generated row id there; without it SQLite takes ROWID for the integer key);</li>
 * <li>fields are {@code <prop name=".." type="T50|N|N2|D|NC|B.." title=".." visible="1|3"
 * group="1"/>}; bit 2 of visible shows the field in lists; the edit screen shows only props with a
 * group;</li>
 * <li>actions are nodes of the coll, e.g. {@code <saludar><action name="runscript"><script
 * language="vbscript">..</script></action></saludar>}, run by {@code obj.ExecuteNode("saludar")};</li>
 * <li>appwizard.xml: {@code <appwizard><menus><item name="X"><props caption="X"/><coll name="X"
 * mode="0"/></item>..</menus></appwizard>}.</li>
 * </ul>
 *
 * <p>{@link #load} does what {@code mainEntry} does for an installed app: {@code initAllApp},
 * {@code setAppName}, a {@link XoneGlobalUI} as the user interface, {@code UseTranslation} of
 * app.ini; then it starts the {@link loadapp} activity, whose onCreate runs
 * {@link LoadAppAsyncTask}, and waits (at most 30 s) for the task to finish while idling the main
 * looper. It returns {@code xoneApp.getAppData()}. It doesn't log on: call
 * {@code app.LogonUser(user, password, company)} (the user collection is "Usuarios", field NOMBRE
 * and PWD; the company collection "Empresas"). A load that failed leaves
 * {@code xoneApp.getApplication().getAppisLoad()} false and LoadAppAsyncTask's message in an
 * AlertDialog ({@code ShadowAlertDialog.getLatestAlertDialog()}); {@link #loadActivity()} is the
 * loadapp activity of the last load.
 */
public final class TestApps {

	/**
	 * A licence number of the form license.ini's "License" takes: 24 characters, characters
	 * 18-21 the mid (0001), 22-23 the dbId (01).
	 */
	public static final String LICENSE_NUMBER = "TESTAPPLICENCE0000000101";

	private static final long LOAD_TIMEOUT_MS = 30000;

	private static ActivityController<loadapp> s_lastLoad;

	private TestApps() {
	}

	/**
	 * The folder the runtime reads the app from: {@code <dataDir>/app_<name>/}.
	 */
	public static File appDir(String sAppName) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "app_" + sAppName);
	}

	/**
	 * Writes an app definition (see the class comment) and returns its folder.
	 *
	 * @param sAppName name of the app (folder app_&lt;name&gt;)
	 * @param sMappings text of mappings.xml, or null
	 * @param sAppWizard text of appwizard.xml, or null
	 * @param sqlStatements statements run on the new database, in order
	 */
	public static File install(String sAppName, String sMappings, String sAppWizard, String... sqlStatements) throws Exception {
		File fDir = appDir(sAppName);
		if (!fDir.isDirectory() && !fDir.mkdirs())
			throw new IOException("Cannot create " + fDir);
		writeFile(sAppName, "license.ini", "License=" + LICENSE_NUMBER + "\r\nServerADDR=127.0.0.1\r\n");
		writeFile(sAppName, "app.ini", "Caption=" + sAppName + "\r\nUseTranslation=false\r\n");
		if (sMappings != null)
			writeFile(sAppName, "mappings.xml", sMappings);
		if (sAppWizard != null)
			writeFile(sAppName, "appwizard.xml", sAppWizard);

		String sDb = databaseFile(sMappings);
		File fDb = sDb.startsWith("/") ? new File(sDb) : new File(fDir, sDb);
		fDb.getParentFile().mkdirs();
		SQLiteDatabase.deleteDatabase(fDb);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(fDb, null);
		try {
			for (String sql : sqlStatements)
				db.execSQL(sql);
		} finally {
			db.close();
		}
		return fDir;
	}

	/**
	 * Writes (or replaces) one file of the app's folder, in UTF-8, and returns it.
	 */
	public static File writeFile(String sAppName, String sFileName, String sContent) throws IOException {
		File f = new File(appDir(sAppName), sFileName);
		f.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(f);
		try {
			os.write(sContent.getBytes(StandardCharsets.UTF_8));
		} finally {
			os.close();
		}
		return f;
	}

	/**
	 * Loads an installed app as mainEntry and loadapp do (see the class comment) and returns
	 * {@code xoneApp.getAppData()}.
	 */
	public static XoneApplication load(String sAppName) throws Exception {
		xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
		app.initAllApp();
		app.setAppName(sAppName);
		app.setExitApp(false);
		app.loadAppFinish = false;
		app.loginFinish = false;
		app.appData().setUserInterface(new XoneGlobalUI(app, app.appData()));
		app.setUseTranslation(StringUtils.ParseBoolValue(
				Utils.getFieldFromFile(app.getExecutionPath(), "app.ini", "UseTranslation"), true));

		Intent intent = new Intent(app, loadapp.class);
		intent.setAction(Intent.ACTION_MAIN);
		s_lastLoad = Robolectric.buildActivity(loadapp.class, intent).setup();

		LoadAppAsyncTask task = app.getLoadAppAsyncTask();
		long nEnd = System.currentTimeMillis() + LOAD_TIMEOUT_MS;
		while (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			if (System.currentTimeMillis() > nEnd)
				throw new AssertionError("LoadAppAsyncTask didn't finish in " + LOAD_TIMEOUT_MS + " ms");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return xoneApp.getAppData();
	}

	/**
	 * The loadapp activity of the last {@link #load}; finished with RESULT_OK after a good load.
	 */
	public static loadapp loadActivity() {
		return s_lastLoad == null ? null : s_lastLoad.get();
	}

	/**
	 * The database file the mappings name, relative to the app folder.
	 */
	private static String databaseFile(String sMappings) throws Exception {
		if (sMappings != null) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(sMappings.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			NodeList lst = root.getChildNodes();
			for (int i = 0; i < lst.getLength(); i++) {
				Node n = lst.item(i);
				if (!(n instanceof Element) || !"connection".equals(n.getNodeName()))
					continue;
				Element e = (Element) n;
				String sName = e.getAttribute("name");
				String sConn = e.getAttribute("connstring");
				if ((sName.isEmpty() || sName.equalsIgnoreCase("main")) && !sConn.isEmpty()) {
					if (sConn.toLowerCase().startsWith("sqlite:"))
						sConn = sConn.substring(7);
					return sConn.startsWith("./") ? sConn.substring(2) : sConn;
				}
			}
		}
		return "gestion.db";
	}
}
