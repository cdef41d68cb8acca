package com.pelvera.android.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelvera.maps.XoneGPSServiceV2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The script's ui.StartGPS starts the GPS service with its defaults when called without
 * arguments (here from JavaScript), and with the node, interval and flags it is given (here as a
 * VBScript function call, which gets true back).
 */
@RunWith(RobolectricTestRunner.class)
public class XoneGlobalUIGpsTest {

	static final String MAPPINGS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xone>\n"
			+ "<app name=\"uigps\"/>\n"
			+ "<connection connstring=\"sqlite:./uigps.db\"/>\n"
			+ "<coll name=\"Objs\" sql=\"SELECT * FROM objs\" updateobj=\"objs\" idfieldname=\"ID\">\n"
			+ "<prop name=\"RESULT\" type=\"T20\"/>\n"
			+ "<plain><action name=\"runscript\"><script language=\"javascript\">ui.startGps();</script></action></plain>\n"
			+ "<full><action name=\"runscript\"><script language=\"vbscript\">this(\"RESULT\") = ui.StartGPS(\"onposition\", 1000, 2)</script></action></full>\n"
			+ "</coll>\n</xone>\n";

	@Test
	public void startGpsTakesNoArgumentsOrNodeIntervalAndFlags() throws Exception {
		TestApps.install("uigps", MAPPINGS, null, "CREATE TABLE objs (ID INTEGER PRIMARY KEY, RESULT TEXT)");
		XoneApplication app = TestApps.load("uigps");
		XoneDataObject obj = app.GetCollection("Objs").CreateObject();

		Intent service = run(app, obj, "plain");
		assertEquals("", service.getStringExtra(XoneGPSServiceV2.CALLBACK_NODENAME_KEY));
		assertEquals(30000L, service.getLongExtra(XoneGPSServiceV2.INTERVAL_KEY, -1));
		assertEquals(0, service.getIntExtra(XoneGPSServiceV2.FLAG_KEY, -1));

		service = run(app, obj, "full");
		assertEquals("onposition", service.getStringExtra(XoneGPSServiceV2.CALLBACK_NODENAME_KEY));
		assertEquals(1000L, service.getLongExtra(XoneGPSServiceV2.INTERVAL_KEY, -1));
		assertEquals(2, service.getIntExtra(XoneGPSServiceV2.FLAG_KEY, -1));
		assertEquals("true", String.valueOf(obj.get("RESULT")).toLowerCase());
	}

	private static Intent run(XoneApplication app, XoneDataObject obj, String sNode) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		boolean bRan = obj.ExecuteNode(sNode);
		assertTrue(app.getError() == null ? null : app.getError().getDescription(), bRan);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(XoneGPSServiceV2.class.getName(), service.getComponent().getClassName());
		return service;
	}
}
