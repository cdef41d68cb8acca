package com.pelvera.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelvera.android.framework.TestApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * Issue 9: GPSTools.StartGPS from a script starts the GPS service of xoneApp.StartGPS.
 */
@RunWith(RobolectricTestRunner.class)
public class XoneGPSServiceV2Test {

	static final String MAPPINGS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xone>\n"
			+ "<app name=\"gpsapp\"/>\n"
			+ "<connection connstring=\"sqlite:./gps.db\"/>\n"
			+ "<coll name=\"Objs\" sql=\"SELECT * FROM objs\" updateobj=\"objs\" idfieldname=\"ID\">\n"
			+ "<prop name=\"RESULT\" type=\"T20\"/>\n"
			+ "<run><action name=\"runscript\"><script language=\"vbscript\"><![CDATA["
			+ "Set oTools = CreateObject(\"GPSTools\")\n"
			+ "this(\"RESULT\") = oTools.StartGPS(\"onposition\", 5000, 1)\n"
			+ "]]></script></action></run>\n"
			+ "</coll>\n</xone>\n";

	@Test
	public void startGpsFromAScriptStartsTheServiceWithItsSettings() throws Exception {
		TestApps.install("gpsapp", MAPPINGS, null, "CREATE TABLE objs (ID INTEGER PRIMARY KEY, RESULT TEXT)");
		XoneApplication app = TestApps.load("gpsapp");
		XoneDataObject obj = app.GetCollection("Objs").CreateObject();

		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		boolean bRan = obj.ExecuteNode("run");
		assertTrue(app.getError() == null ? null : app.getError().getDescription(), bRan);

		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(service);
		assertEquals(XoneGPSServiceV2.class.getName(), service.getComponent().getClassName());
		assertEquals("onposition", service.getStringExtra(XoneGPSServiceV2.CALLBACK_NODENAME_KEY));
		assertEquals(5000L, service.getLongExtra(XoneGPSServiceV2.INTERVAL_KEY, -1));
		assertEquals(1, service.getIntExtra(XoneGPSServiceV2.FLAG_KEY, -1));
		assertEquals("true", String.valueOf(obj.get("RESULT")).toLowerCase());
	}
}
