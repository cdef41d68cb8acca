package com.pelvera.maps;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelvera.android.framework.EditView;
import com.pelvera.android.framework.TestApps;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import xone.runtime.core.XoneApplication;

/**
 * Test helper: an app definition whose collection "Rutas" (routes) has a map field of the shops
 * of its contents "tiendas" (collection "Tiendas", with latitude, longitude and description
 * props), as a button ("MAPA") and embedded ("MAPAINT"). A shop's "selecteditem" node opens it.
 */
final class MapsApp {

	static final String APP = "mapas";

	static final double SOL_LAT = 40.416775, SOL_LON = -3.70379;
	static final double RETIRO_LAT = 40.4153, RETIRO_LON = -3.6844;

	private static String mappings(String sMapProps) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xone>\n"
				+ "<app name=\"" + APP + "\"/>\n"
				+ "<connection connstring=\"sqlite:./mapas.db\"/>\n"
				+ "<coll name=\"Rutas\" sql=\"SELECT * FROM rutas\" updateobj=\"rutas\" idfieldname=\"ID\">\n"
				+ "<group id=\"1\" name=\"General\"/>\n"
				+ "<prop name=\"NOMBRE\" type=\"T50\" title=\"Ruta\" group=\"1\"/>\n"
				+ sMapProps
				+ "<contents name=\"tiendas\" src=\"Tiendas\"/>\n"
				+ "</coll>\n"
				+ "<coll name=\"Tiendas\" sql=\"SELECT * FROM tiendas\" updateobj=\"tiendas\" idfieldname=\"ID\">\n"
				+ "<prop name=\"NOMBRE\" type=\"T50\" title=\"Tienda\" mapview-description=\"true\"/>\n"
				+ "<prop name=\"LAT\" type=\"N6\" title=\"Latitud\" mapview-latitude=\"true\"/>\n"
				+ "<prop name=\"LON\" type=\"N6\" title=\"Longitud\" mapview-longitude=\"true\"/>\n"
				+ "<selecteditem><action name=\"runscript\"><script language=\"vbscript\">ui.OpenEditView this</script></action></selecteditem>\n"
				+ "</coll>\n</xone>\n";
	}

	static final String MAP_BUTTON = "<prop name=\"MAPA\" type=\"Z\" viewmode=\"mapview\" contents=\"tiendas\" title=\"Ver tiendas\" group=\"1\"/>\n";
	static final String MAP_EMBEDDED = "<prop name=\"MAPAINT\" type=\"Z\" viewmode=\"mapview\" mapview-embedded=\"true\" contents=\"tiendas\" title=\"Tiendas\" group=\"1\"/>\n";

	/**
	 * Installs and loads the app, with the map props given (MAP_BUTTON, MAP_EMBEDDED).
	 */
	static XoneApplication load(String sMapProps) throws Exception {
		TestApps.install(APP, mappings(sMapProps), null,
				"CREATE TABLE rutas (ID INTEGER PRIMARY KEY, NOMBRE TEXT)",
				"CREATE TABLE tiendas (ID INTEGER PRIMARY KEY, NOMBRE TEXT, LAT NUMERIC, LON NUMERIC)",
				"INSERT INTO rutas (ID, NOMBRE) VALUES (1, 'Centro')",
				"INSERT INTO tiendas (ID, NOMBRE, LAT, LON) VALUES (1, 'Sol', " + SOL_LAT + ", " + SOL_LON + ")",
				"INSERT INTO tiendas (ID, NOMBRE, LAT, LON) VALUES (2, 'Retiro', " + RETIRO_LAT + ", " + RETIRO_LON + ")");
		return TestApps.load(APP);
	}

	/**
	 * The edit screen of route 1, as a list opens it.
	 */
	static ActivityController<EditView> editRoute() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditView.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", "Rutas");
		intent.putExtra("ID", "1");
		ActivityController<EditView> controller = Robolectric.buildActivity(EditView.class, intent).setup();
		idle();
		return controller;
	}

	/**
	 * Taps the map button of the edit screen and returns the map screen it starts.
	 */
	static ActivityController<XoneMapView> openMapScreen(EditView edit) {
		View bt = waitForView(edit, com.pelvera.android.framework.R.id.mapviewbt);
		assertNotNull("no map button on the edit screen", bt);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		bt.performClick();
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("the map button started nothing", intent);
		ActivityController<XoneMapView> map = Robolectric.buildActivity(XoneMapView.class, intent).setup();
		idle();
		return map;
	}

	/**
	 * The view of that id once the screen's background work has made it, or null after 10 s.
	 */
	static View waitForView(android.app.Activity activity, int nId) {
		long nEnd = System.currentTimeMillis() + 10000;
		View v;
		while ((v = activity.findViewById(nId)) == null && System.currentTimeMillis() < nEnd) {
			idle();
			sleep(10);
		}
		idle();
		return v;
	}

	/**
	 * A tap (down, up) at screen coordinates, dispatched to the activity's window.
	 */
	static void tapOnScreen(android.app.Activity activity, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		View decor = activity.getWindow().getDecorView();
		android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
		android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
		decor.dispatchTouchEvent(down);
		decor.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	/**
	 * The next activity started (from any thread), or null after 10 s.
	 */
	static Intent waitForStartedActivity() {
		long nEnd = System.currentTimeMillis() + 10000;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < nEnd) {
			idle();
			sleep(10);
		}
		return intent;
	}

	static void idleFor(long nMs) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(nMs));
	}

	static void sleep(long nMs) {
		try {
			Thread.sleep(nMs);
		} catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
