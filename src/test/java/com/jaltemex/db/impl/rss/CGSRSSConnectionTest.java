package com.jaltemex.db.impl.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvera.db.DataApps;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.servers.DataServer;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;

/** A collection on an "rss" connection lists the feed's items that match its condition. */
@RunWith(RobolectricTestRunner.class)
public class CGSRSSConnectionTest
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

	@Test
	public void listsTheFeedsItemsFilteredByACondition() throws Exception
	{
		XoneApplication app = DataApps.load("rss", "data source=" + m_server.getUrl("rss/NEWS") + ";timeout=10",
				"SELECT * FROM NEWS", "<prop name=\"title\" type=\"T50\"/><prop name=\"description\" type=\"T200\"/>");
		XoneDataCollection coll = app.GetCollection("Clients");
		assertEquals(Arrays.asList("Sun in Paris"), DataApps.list(coll, "title='Sun'", "description"));
	}

	@Test
	public void readsTheItemsDatesOnASpanishDevice() throws Exception
	{
		Locale old = Locale.getDefault();
		Locale.setDefault(new Locale("es", "ES"));
		try
		{
			XoneApplication app = DataApps.load("rss", "data source=" + m_server.getUrl("rss/NEWS") + ";timeout=10",
					"SELECT * FROM NEWS", "<prop name=\"title\" type=\"T50\"/><prop name=\"pubDate\" type=\"T50\"/>");
			List<String> dates = DataApps.list(app.GetCollection("Clients"), "title='Sun'", "pubDate");
			assertEquals(1, dates.size());
			assertTrue(String.valueOf(dates.get(0)), dates.get(0) != null && dates.get(0).contains("Dec 2026"));
		}
		finally
		{
			Locale.setDefault(old);
		}
	}
}
