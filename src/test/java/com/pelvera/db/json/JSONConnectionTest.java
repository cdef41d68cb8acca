package com.pelvera.db.json;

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
import xone.runtime.core.XoneDataObject;

/**
 * A collection on a "json" connection reads and writes the stand-in JSON service; the service's
 * error, a status other than 200 and a service that doesn't answer in time fail its load.
 */
@RunWith(RobolectricTestRunner.class)
public class JSONConnectionTest
{
	private static final String PROPS = "<prop name=\"NAME\" type=\"T50\"/><prop name=\"CITY\" type=\"T50\"/><prop name=\"AGE\" type=\"N\"/>";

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

	private XoneDataCollection clients(String sPath, int nTimeout) throws Exception
	{
		XoneApplication app = DataApps.load("json", "data source=" + m_server.getUrl(sPath) + ";timeout=" + nTimeout,
				"SELECT * FROM CLIENTS", PROPS);
		return app.GetCollection("Clients");
	}

	private static String loadError(XoneDataCollection coll, String sFilter)
	{
		try
		{
			DataApps.list(coll, sFilter, "NAME");
		}
		catch (Exception ex)
		{
			return ex.getMessage();
		}
		fail("the load should fail");
		return null;
	}

	@Test
	public void listsTheServersRowsFilteredByACondition() throws Exception
	{
		assertEquals(Arrays.asList("Bob", "Eva"), DataApps.list(clients("json", 5), "CITY='Madrid'", "NAME"));
	}

	@Test
	public void aGetRequestSendsTheConditionAsItsQueryString() throws Exception
	{
		XoneApplication app = DataApps.load("json", "data source=" + m_server.getUrl("json/CLIENTS") + ";method=GET;odataformat=true;timeout=5",
				"SELECT * FROM CLIENTS", PROPS);
		assertEquals(Arrays.asList("Bob", "Eva"), DataApps.list(app.GetCollection("Clients"), "CITY='Madrid'", "NAME"));
	}

	@Test
	public void savingAnObjectWritesItOnTheServer() throws Exception
	{
		XoneDataObject obj = clients("json", 5).CreateObject();
		obj.put("NAME", "Luis");
		obj.put("CITY", "Lima");
		obj.put("AGE", 50);
		assertTrue(obj.Save());
		assertEquals(4, m_server.getTables().rows("CLIENTS").size());
		assertEquals("Luis", m_server.getTables().rows("CLIENTS").get(3).get("NAME"));
	}

	@Test
	public void theServicesErrorFailsTheLoad() throws Exception
	{
		String sError = loadError(clients("json", 5), "NOSUCHCOLUMN='x'");
		assertTrue(sError, sError.contains("no such column: NOSUCHCOLUMN"));
	}

	@Test
	public void aStatusOtherThan200FailsTheLoad() throws Exception
	{
		String sError = loadError(clients("status/503/json", 5), null);
		assertTrue(sError, sError.contains("http status code 503"));
	}

	@Test
	public void aServiceThatDoesntAnswerInTimeFailsTheLoad() throws Exception
	{
		String sError = loadError(clients("delay/4000/json", 1), null);
		assertEquals("The server did not answer in time.", sError);
	}
}
