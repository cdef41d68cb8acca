package com.pelvera.db;

import com.pelvera.android.framework.TestApps;

import java.util.ArrayList;
import java.util.List;

import standin.servers.DataServer;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;

/**
 * Test helper: the stand-in data server with a small table CLIENTS, and an app definition whose
 * collection "Clients" reads a remote connection, loaded as the program loads it.
 */
public final class DataApps {

	public static final String APP = "remotedata";

	/** CLIENTS: 1 Bob Madrid 30, 2 Ann Paris 41, 3 Eva Madrid 25. */
	public static final String DATA = "<data>"
			+ "<table name=\"CLIENTS\" columns=\"ID:N,NAME,CITY,AGE:N\">"
			+ "<row ID=\"1\" NAME=\"Bob\" CITY=\"Madrid\" AGE=\"30\"/>"
			+ "<row ID=\"2\" NAME=\"Ann\" CITY=\"Paris\" AGE=\"41\"/>"
			+ "<row ID=\"3\" NAME=\"Eva\" CITY=\"Madrid\" AGE=\"25\"/>"
			+ "</table>"
			+ "<table name=\"NEWS\" columns=\"title,description,link,pubDate\">"
			+ "<row title=\"Rain\" description=\"Rain in Madrid\" link=\"http://127.0.0.1/1\" pubDate=\"Tue, 15 Dec 2026 10:00:00 +0000\"/>"
			+ "<row title=\"Sun\" description=\"Sun in Paris\" link=\"http://127.0.0.1/2\" pubDate=\"Wed, 16 Dec 2026 10:00:00 +0000\"/>"
			+ "</table>"
			+ "</data>";

	private DataApps() {
	}

	public static DataServer startServer() throws Exception {
		return DataServer.start(DATA);
	}

	/**
	 * Installs and loads an app whose collection "Clients" (fields given as &lt;prop&gt; elements)
	 * reads the table through the connection "remote" of that type and connection string.
	 */
	public static XoneApplication load(String sType, String sConnString, String sSql, String sProps) throws Exception {
		return load(sType, sConnString, sSql, "", sProps);
	}

	/** As load, with more attributes for the collection (e.g. indexed="true", idfieldname="id"). */
	public static XoneApplication load(String sType, String sConnString, String sSql, String sCollAttrs, String sProps) throws Exception {
		String sMappings = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xone>\n"
				+ "<app name=\"" + APP + "\"/>\n"
				+ "<connection connstring=\"sqlite:./remotedata.db\"/>\n"
				+ "<connection name=\"remote\" type=\"" + sType + "\" connstring=\"" + sConnString + "\"/>\n"
				+ "<coll name=\"Clients\" sql=\"" + sSql + "\" connection=\"remote\" updateobj=\"CLIENTS\" "
				+ (sCollAttrs.contains("idfieldname") ? "" : "idfieldname=\"ID\" ") + sCollAttrs + ">\n"
				+ sProps
				+ "</coll>\n"
				+ "</xone>\n";
		TestApps.install(APP, sMappings, null);
		XoneApplication app = TestApps.load(APP);
		if (!com.pelvera.android.framework.xoneApp.getApplication().getAppisLoad()) {
			android.app.AlertDialog dlg = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			throw new AssertionError("load failed: " + (dlg == null ? null : org.robolectric.Shadows.shadowOf(dlg).getMessage()));
		}
		return app;
	}

	/** Loads the collection with the filter and lists the field's values of its objects. */
	public static List<String> list(XoneDataCollection coll, String sFilter, String sField) throws Exception {
		coll.Clear();
		coll.setFilter(sFilter);
		List<String> lst = new ArrayList<String>();
		if (!coll.LoadAll())
			return null;
		for (int i = 0; i < coll.getCount(); i++)
			lst.add(String.valueOf(coll.get(i).get(sField)));
		return lst;
	}
}
