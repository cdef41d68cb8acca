package com.pelvera.db.impl.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvera.db.DataApps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.servers.DataServer;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * A collection on an "xmlrpc" connection (indexed: its fields are the call's positional values)
 * lists the rows the service answers for its condition, and a saved object reaches the service.
 */
@RunWith(RobolectricTestRunner.class)
public class XMLRPCConnectionTest
{
	private DataServer m_server;

	@Before
	public void setUp() throws Exception
	{
		m_server = DataApps.startServer();
	}

	@After
	public void tearDown()
	{
		m_server.stop();
	}

	private XoneDataCollection clients() throws Exception
	{
		XoneApplication app = DataApps.load("xmlrpc", "data source=" + m_server.getUrl("xmlrpc") + ";timeout=10",
				"SELECT * FROM CLIENTS", "indexed=\"true\"",
				"<prop name=\"CODE\" type=\"T10\" index=\"0\"/><prop name=\"NAME\" type=\"T50\" index=\"1\"/>"
				+ "<prop name=\"CITY\" type=\"T50\" index=\"2\"/><prop name=\"AGE\" type=\"T10\" index=\"3\"/>");
		return app.GetCollection("Clients");
	}

	@Test
	public void listsTheServicesRowsFilteredByACondition() throws Exception
	{
		assertEquals(Arrays.asList("Bob", "Eva"), DataApps.list(clients(), "CITY='Madrid'", "NAME"));
	}

	/** A list reads its rows by browsing: each current item shows its row's values. */
	@Test
	public void browsingReadsEachRowsValues() throws Exception
	{
		XoneDataCollection coll = clients();
		List<String> lst = new ArrayList<String>();
		for (coll.StartBrowse(); coll.getCurrentItem() != null; coll.MoveNext())
			lst.add(coll.getCurrentItem().get("NAME") + "/" + coll.getCurrentItem().get("CITY"));
		coll.EndBrowse();
		assertEquals(Arrays.asList("Bob/Madrid", "Ann/Paris", "Eva/Madrid"), lst);
	}

	@Test
	public void savingAnObjectSendsItToTheService() throws Exception
	{
		XoneDataObject obj = clients().CreateObject();
		obj.put("CODE", "4");
		obj.put("NAME", "Luis");
		obj.put("CITY", "Lima");
		obj.put("AGE", "50");
		assertTrue(obj.Save());
		assertEquals(4, m_server.getTables().rows("CLIENTS").size());
		assertEquals("Luis", m_server.getTables().rows("CLIENTS").get(3).get("NAME"));
	}
}
