package com.pelvera.db.soa;

import static org.junit.Assert.assertEquals;

import com.pelvera.db.DataApps;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.servers.DataServer;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;

/** A collection on a "soap" connection lists the rows the SOAP service answers for its condition, none when it answers none. */
@RunWith(RobolectricTestRunner.class)
public class SOAConnectionTest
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
		XoneApplication app = DataApps.load("soap", "data source=" + m_server.getUrl("soap") + ";namespace=http://tempuri.org/;timeout=10",
				"SELECT * FROM CLIENTS", "<prop name=\"NAME\" type=\"T50\"/><prop name=\"CITY\" type=\"T50\"/>");
		return app.GetCollection("Clients");
	}

	@Test
	public void listsTheServicesRowsFilteredByACondition() throws Exception
	{
		assertEquals(Arrays.asList("Bob", "Eva"), DataApps.list(clients(), "CITY='Madrid'", "NAME"));
	}

	@Test
	public void anAnswerWithoutRowsListsNothing() throws Exception
	{
		assertEquals(Arrays.asList(), DataApps.list(clients(), "CITY='Oslo'", "NAME"));
	}
}
