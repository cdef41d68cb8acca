package com.pelvera.android.framework.controls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.TestApps;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import xone.runtime.core.XoneApplication;

/**
 * Test helper: an app definition whose collection "Fichas" (cards, table fichas) has the props a
 * test gives in group 1, plus the contents "lineas" (collection "Lineas": NOMBRE as subject, FECHA
 * as datefrom, and its own contents "notas": TEXTO), and the screens opened on card 1 as the list
 * screen opens them.
 */
public final class ControlsApp {

	public static final String APP = "controles";

	private static ActivityController<EditView> s_edit;

	private ControlsApp() {
	}

	/**
	 * Installs and loads the app. sProps are props (and nodes) of "Fichas"; sLineasAttrs are extra
	 * attributes of the "Lineas" collection (its sql among them, else all of table lineas);
	 * sqlMore runs after the rows: card 1 "Uno" has lines "Ana" (2001-03-10) and "Luis"
	 * (2001-03-20), card 2 has "Otra" (2001-04-05), line "Ana" has the note "Nota de Ana".
	 */
	public static XoneApplication load(String sProps, String sLineasAttrs, String... sqlMore) throws Exception {
		return loadLineas(sProps, sLineasAttrs, "", sqlMore);
	}

	/**
	 * As load, with more props (sLineasProps) in "Lineas".
	 */
	public static XoneApplication loadLineas(String sProps, String sLineasAttrs, String sLineasProps, String... sqlMore) throws Exception {
		String sMappings = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xone>\n"
				+ "<app name=\"" + APP + "\"/>\n"
				+ "<connection connstring=\"sqlite:./controles.db\"/>\n"
				+ "<coll name=\"Fichas\" sql=\"SELECT * FROM fichas\" updateobj=\"fichas\" idfieldname=\"ID\">\n"
				+ "<group id=\"1\" name=\"General\"/>\n"
				+ "<prop name=\"NOMBRE\" type=\"T50\" title=\"Nombre\" group=\"1\"/>\n"
				+ sProps
				+ "<contents name=\"lineas\" src=\"Lineas\" filter=\"FICHA=##ID##\"/>\n"
				+ "</coll>\n"
				+ "<coll name=\"Lineas\" updateobj=\"lineas\" idfieldname=\"ID\" "
				+ (sLineasAttrs == null || !sLineasAttrs.contains("sql=") ? "sql=\"SELECT * FROM lineas\" " : "")
				+ (sLineasAttrs == null ? "" : sLineasAttrs) + ">\n"
				+ "<prop name=\"NOMBRE\" type=\"T50\" title=\"Linea\" visible=\"7\" group=\"1\" subject=\"true\"/>\n"
				+ "<prop name=\"FECHA\" type=\"D\" title=\"Fecha\" visible=\"7\" group=\"1\" datefrom=\"true\"/>\n"
				+ sLineasProps
				+ "<contents name=\"notas\" src=\"Notas\" filter=\"LINEA=##ID##\"/>\n"
				+ "</coll>\n"
				+ "<coll name=\"Notas\" sql=\"SELECT * FROM notas\" updateobj=\"notas\" idfieldname=\"ID\">\n"
				+ "<prop name=\"TEXTO\" type=\"T50\" title=\"Nota\" visible=\"7\" group=\"1\"/>\n"
				+ "</coll>\n</xone>\n";
		String[] sql = new String[] {
				"CREATE TABLE fichas (ID INTEGER PRIMARY KEY, NOMBRE TEXT, NIVEL NUMERIC, GIRO NUMERIC, PIN TEXT, FIRMA TEXT, TOQUEX NUMERIC, TOQUEY NUMERIC)",
				"CREATE TABLE lineas (ID INTEGER PRIMARY KEY, FICHA INTEGER, NOMBRE TEXT, FECHA TEXT)",
				"CREATE TABLE notas (ID INTEGER PRIMARY KEY, LINEA INTEGER, TEXTO TEXT)",
				"INSERT INTO notas (ID, LINEA, TEXTO) VALUES (1, 1, 'Nota de Ana')",
				"INSERT INTO fichas (ID, NOMBRE) VALUES (1, 'Uno')",
				"INSERT INTO fichas (ID, NOMBRE) VALUES (2, 'Dos')",
				"INSERT INTO lineas (ID, FICHA, NOMBRE, FECHA) VALUES (1, 1, 'Ana', '2001-03-10 00:00:00')",
				"INSERT INTO lineas (ID, FICHA, NOMBRE, FECHA) VALUES (2, 1, 'Luis', '2001-03-20 00:00:00')",
				"INSERT INTO lineas (ID, FICHA, NOMBRE, FECHA) VALUES (3, 2, 'Otra', '2001-04-05 00:00:00')" };
		String[] all = new String[sql.length + sqlMore.length];
		System.arraycopy(sql, 0, all, 0, sql.length);
		System.arraycopy(sqlMore, 0, all, sql.length, sqlMore.length);
		// the app's files folder is on the external storage, mounted as on a phone
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestApps.install(APP, sMappings, null, all);
		return TestApps.load(APP);
	}

	/**
	 * The app's files folder (the external storage's xone/app_&lt;name&gt;/files), where it keeps
	 * pictures and drawings.
	 */
	public static File filesDir() {
		File f = new File(Environment.getExternalStorageDirectory(), "xone/app_" + APP + "/files");
		f.mkdirs();
		return f;
	}

	/**
	 * The edit screen of card 1, started with the extras the list screen sends.
	 */
	public static EditView editCard() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditView.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", "Fichas");
		intent.putExtra("ID", "1");
		s_edit = Robolectric.buildActivity(EditView.class, intent).setup();
		idle();
		return s_edit.get();
	}

	/**
	 * The controller of the last edit screen, to move it through its life cycle.
	 */
	public static ActivityController<EditView> editController() {
		return s_edit;
	}

	/**
	 * Closes the last edit screen, which disposes its controls (and stops their background work).
	 */
	public static void closeEdit() {
		s_edit.pause().stop().destroy();
		idle();
	}

	/**
	 * Starts a script (a JavaScript function) on its own thread that runs until the latch returned
	 * is counted down, and returns once the app reports a script running.
	 */
	public static CountDownLatch runScriptUntilReleased(XoneApplication app) throws Exception {
		final CountDownLatch release = new CountDownLatch(1);
		new Thread(() -> {
			try {
				app.RunScript("espera", new BaseFunction() {
					@Override
					public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
						try {
							release.await();
						} catch (InterruptedException ex) {
						}
						return null;
					}
				}, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}).start();
		if (!waitUntil(app::IsScriptExecute))
			throw new AssertionError("the script did not start");
		return release;
	}

	/**
	 * Runs the main looper for nMs of real time, while background work goes on.
	 */
	public static void runFor(long nMs) throws Exception {
		long nEnd = System.currentTimeMillis() + nMs;
		waitUntil(() -> System.currentTimeMillis() > nEnd);
	}

	/**
	 * The first view of that class in the activity once it is there and the check holds, or the
	 * last one found (null if none) after 10 s.
	 */
	public static <T extends View> T waitFor(Activity activity, Class<T> cls, java.util.function.Predicate<T> check) {
		long nEnd = System.currentTimeMillis() + 10000;
		T v;
		while (((v = find(activity.getWindow().getDecorView(), cls)) == null || !check.test(v))
				&& System.currentTimeMillis() < nEnd) {
			idleFor(20);
			sleep(10);
		}
		idle();
		return v;
	}

	public static <T extends View> T find(View root, Class<T> cls) {
		if (cls.isInstance(root))
			return cls.cast(root);
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				T v = find(g.getChildAt(i), cls);
				if (v != null)
					return v;
			}
		}
		return null;
	}

	/**
	 * The texts of the TextViews under the view, in order, joined by "|".
	 */
	public static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collectTexts(root, sb);
		return sb.toString();
	}

	private static void collectTexts(View v, StringBuilder sb) {
		if (v instanceof android.widget.TextView)
			sb.append(((android.widget.TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), sb);
	}

	/**
	 * A tap (down, up) at the view's coordinates x, y, dispatched to the view.
	 */
	public static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	/**
	 * Waits (at most 10 s) until the check holds, running the main looper meanwhile.
	 */
	public static boolean waitUntil(Check check) throws Exception {
		long nEnd = System.currentTimeMillis() + 10000;
		while (!check.test()) {
			if (System.currentTimeMillis() > nEnd)
				return false;
			idleFor(20);
			sleep(10);
		}
		return true;
	}

	public interface Check {
		boolean test() throws Exception;
	}

	public static void idleFor(long nMs) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(nMs));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void sleep(long nMs) {
		try {
			Thread.sleep(nMs);
		} catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
	}
}
