package com.jaltemex.db.impl.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.net.Socket;

import com.pelvera.android.framework.TestApps;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.maps.XoneGPSServiceV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * A fix of the device's LocationManager reaches the GPS service that xoneApp.StartGPS
 * starts, and an app collection on a CGSGPS connection reads it from the service's socket
 * (localhost, port 4242); before any fix it reads one row with status 0. After a client of the
 * stop port (4244) the next read starts the updates again.
 */
@RunWith(RobolectricTestRunner.class)
public class CGSGPSConnectionTest {

	static final String MAPPINGS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xone>\n"
			+ "<app name=\"gpsdrv\"/>\n"
			+ "<connection connstring=\"sqlite:./gpsdrv.db\"/>\n"
			+ "<connection name=\"gps\" progid=\"com.jaltemex.db.impl.gps.CGSGPSConnection\" connstring=\"data source=localhost;timeout=10\"/>\n"
			+ "<coll name=\"Posiciones\" connection=\"gps\" sql=\"SELECT * FROM GPS\" idfieldname=\"ID\">\n"
			+ "<prop name=\"LATITUD\" type=\"N6\"/>\n"
			+ "<prop name=\"LONGITUD\" type=\"N6\"/>\n"
			+ "<prop name=\"FUENTE\" type=\"T20\"/>\n"
			+ "<prop name=\"STATUS\" type=\"T2\"/>\n"
			+ "</coll>\n</xone>\n";

	@Test
	public void aFixOfTheLocationManagerReachesTheGpsCollection() throws Exception {
		TestApps.install("gpsdrv", MAPPINGS, null);
		XoneApplication app = TestApps.load("gpsdrv");
		ServiceController<XoneGPSServiceV2> service = startService();
		try {
			shadowOf(Looper.getMainLooper()).idle();
			// No fix yet: the service answers one row with status 0
			XoneDataCollection coll = app.GetCollection("Posiciones");
			assertTrue(coll.LoadAll());
			assertEquals(1, coll.getCount());
			assertEquals("0", coll.get(0).GetRawStringField("STATUS"));
			assertEquals(0, coll.get(0).GetDblVal("LATITUD"), 0);

			simulateFix();

			coll = app.GetCollection("Posiciones");
			assertTrue(coll.LoadAll());
			assertEquals(1, coll.getCount());
			XoneDataObject pos = coll.get(0);
			assertEquals(40.416775, pos.GetDblVal("LATITUD"), 1e-6);
			assertEquals(-3.70379, pos.GetDblVal("LONGITUD"), 1e-6);
			assertEquals("gps", pos.GetRawStringField("FUENTE"));
			assertEquals("1", pos.GetRawStringField("STATUS"));
		} finally {
			service.destroy();
		}
	}

	@Test
	public void aFixAfterAClientOfTheStopPortReachesTheGpsCollection() throws Exception {
		TestApps.install("gpsdrv", MAPPINGS, null);
		XoneApplication app = TestApps.load("gpsdrv");
		ServiceController<XoneGPSServiceV2> service = startService();
		try {
			shadowOf(Looper.getMainLooper()).idle();
			// A client of port 4244 stops the updates; the service closes it once it has done so
			try (Socket so = new Socket((String) null, 4244)) {
				so.getInputStream().read();
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The next read on port 4242 starts them again
			assertTrue(app.GetCollection("Posiciones").LoadAll());
			shadowOf(Looper.getMainLooper()).idle();

			simulateFix();

			XoneDataCollection coll = app.GetCollection("Posiciones");
			assertTrue(coll.LoadAll());
			assertEquals(1, coll.getCount());
			assertEquals("1", coll.get(0).GetRawStringField("STATUS"));
			assertEquals(40.416775, coll.get(0).GetDblVal("LATITUD"), 1e-6);
		} finally {
			service.destroy();
		}
	}

	/** Lets the device's GPS provider run and starts the service that xoneApp.StartGPS asks for. */
	private static ServiceController<XoneGPSServiceV2> startService() {
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		assertTrue(xoneApp.getApplication().StartGPS("", 2000, 0));
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return Robolectric.buildService(XoneGPSServiceV2.class, intent).create().startCommand(0, 1);
	}

	/** The device's GPS provider reports a fix. */
	private static void simulateFix() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.416775);
		fix.setLongitude(-3.70379);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
