package com.jaltemex.db.impl.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

/** A collection on a "remote" connection lists the XML rows the server sends for its condition; an &lt;error&gt; reply fails its load. */
@RunWith(RobolectricTestRunner.class)
public class CGSProxyConnectionTest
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

	private XoneDataCollection clients(String sPath) throws Exception
	{
		XoneApplication app = DataApps.load("remote", "data source=" + m_server.getUrl(sPath) + ";timeout=10",
				"SELECT * FROM CLIENTS", "<prop name=\"NAME\" type=\"T50\"/><prop name=\"CITY\" type=\"T50\"/>");
		return app.GetCollection("Clients");
	}

	@Test
	public void listsTheServersRowsFilteredByACondition() throws Exception
	{
		assertEquals(Arrays.asList("Bob", "Eva"), DataApps.list(clients("xml/CLIENTS"), "CITY='Madrid'", "NAME"));
	}

	@Test
	public void anErrorReplyFailsTheLoad() throws Exception
	{
		try
		{
			DataApps.list(clients("xmlerror/Service%20closed"), null, "NAME");
			fail("the load should fail");
		}
		catch (Exception ex)
		{
			assertTrue(ex.getMessage(), ex.getMessage().contains("Service closed"));
		}
	}
}
