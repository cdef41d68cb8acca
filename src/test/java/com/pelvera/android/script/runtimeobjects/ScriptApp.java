package com.pelvera.android.script.runtimeobjects;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.TestApps;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * Test helper: an app definition whose collection "Objs" has nodes "run0", "run1"... each holding
 * one script action, loaded as the program loads it; a node runs through XoneDataObject.ExecuteNode.
 */
final class ScriptApp {

	static final String APP = "objtests";

	final XoneApplication app;
	final XoneDataObject obj;

	private ScriptApp(XoneApplication app, XoneDataObject obj) {
		this.app = app;
		this.obj = obj;
	}

	/**
	 * Installs and loads the app with each script (language "vbscript" or "javascript") as the
	 * action of a node "run0", "run1"..., and makes one object of "Objs" (fields RESULT, TEXT,
	 * amount).
	 */
	static ScriptApp load(String sLanguage, String... aScripts) throws Exception {
		StringBuilder sNodes = new StringBuilder();
		for (int i = 0; i < aScripts.length; i++)
			sNodes.append("<run" + i + "><action name=\"runscript\"><script language=\"" + sLanguage + "\"><![CDATA["
					+ aScripts[i] + "]]></script></action></run" + i + ">\n");
		String sMappings = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xone>\n"
				+ "<app name=\"" + APP + "\"/>\n"
				+ "<connection connstring=\"sqlite:./objtests.db\"/>\n"
				+ "<coll name=\"Objs\" sql=\"SELECT * FROM objs\" updateobj=\"objs\" idfieldname=\"ID\">\n"
				+ "<prop name=\"RESULT\" type=\"T200\"/>\n"
				+ "<prop name=\"TEXT\" type=\"T200\"/>\n"
				+ "<prop name=\"amount\" type=\"N2\"/>\n"
				+ sNodes
				+ "</coll>\n"
				+ "</xone>\n";
		TestApps.install(APP, sMappings, null,
				"CREATE TABLE objs (ID INTEGER PRIMARY KEY, RESULT TEXT, TEXT TEXT, amount NUMERIC)");
		// A new process starts with no JavaScript scope; Robolectric keeps statics from test to
		// test, and the scope's functions hold the application they were made for.
		XOneJavascript.reset();
		XoneApplication app = TestApps.load(APP);
		XoneDataObject obj = app.GetCollection("Objs").CreateObject();
		return new ScriptApp(app, obj);
	}

	static File dir() {
		return TestApps.appDir(APP);
	}

	/**
	 * Runs node "run0" on this thread; false when the script failed (app.getError() tells why).
	 */
	boolean run() throws Exception {
		return run(0);
	}

	boolean run(int nScript) throws Exception {
		return obj.ExecuteNode("run" + nScript);
	}

	/**
	 * Runs node "run&lt;nScript&gt;" and fails with the script's error when it didn't run through.
	 */
	void mustRun(int nScript) throws Exception {
		if (!run(nScript))
			throw new AssertionError("script " + nScript + " failed: " + error());
	}

	/**
	 * Runs node "run0" on a thread of its own, as the program's ExecuteNodeAsyncTask does, while
	 * this (main) thread idles the main looper, so broadcasts and posts reach the script's
	 * objects. At most nTimeoutMs.
	 */
	boolean runInBackground(long nTimeoutMs) throws Exception {
		return runInBackground(nTimeoutMs, null);
	}

	/**
	 * As runInBackground, calling onIdle (the test's side of a device) after each idle.
	 */
	boolean runInBackground(long nTimeoutMs, Runnable onIdle) throws Exception {
		final AtomicReference<Object> result = new AtomicReference<Object>();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					result.set(obj.ExecuteNode("run0"));
				} catch (Throwable ex) {
					result.set(ex);
				}
			}
		});
		t.start();
		long nEnd = System.currentTimeMillis() + nTimeoutMs;
		while (t.isAlive() && System.currentTimeMillis() < nEnd) {
			shadowOf(Looper.getMainLooper()).idle();
			if (onIdle != null)
				onIdle.run();
			Thread.sleep(10);
		}
		if (t.isAlive()) {
			t.interrupt();
			throw new AssertionError("the script didn't end in " + nTimeoutMs + " ms");
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (result.get() instanceof Exception)
			throw (Exception) result.get();
		if (result.get() instanceof Error)
			throw (Error) result.get();
		return Boolean.TRUE.equals(result.get());
	}

	/**
	 * Opens the object in an EditView as a list screen does (pushed under a parent id), so the
	 * app has a last edit view, and returns that activity.
	 */
	EditView openEditView() {
		xoneApp application = xoneApp.getApplication();
		application.pushObject(obj, Integer.valueOf(4242));
		Intent intent = new Intent(application, EditView.class);
		intent.putExtra("collname", "Objs");
		intent.putExtra("pushobject", true);
		intent.putExtra("parentID", 4242);
		EditView view = Robolectric.buildActivity(EditView.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/**
	 * The launcher screen the app's objects start activities from: mainEntry, which registers
	 * itself with xoneApp as its onCreate does first.
	 */
	mainEntry mainScreen() {
		mainEntry main = Robolectric.buildActivity(mainEntry.class).get();
		xoneApp.getApplication().setMainEntry(main);
		return main;
	}

	/**
	 * Idles the main looper until the object's field has a value (callbacks run on threads of
	 * their own), at most nTimeoutMs; returns the value.
	 */
	Object awaitField(String sName, long nTimeoutMs) throws Exception {
		long nEnd = System.currentTimeMillis() + nTimeoutMs;
		Object value = field(sName);
		while ((value == null || "".equals(value)) && System.currentTimeMillis() < nEnd) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			value = field(sName);
		}
		return value;
	}

	String error() {
		return app.getError() == null ? null : app.getError().getDescription();
	}

	Object field(String sName) throws Exception {
		return obj.get(sName);
	}
}
