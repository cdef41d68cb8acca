package com.pelvera.android.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.pelvera.android.framework.TestApps;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;

/**
 * A <script language="javascript"> action of an app definition, run by
 * XoneDataObject.ExecuteNode as the program runs an object's node.
 */
@RunWith(RobolectricTestRunner.class)
public class JavascriptActionTest {

	/**
	 * Installs and loads an app whose collection "Pedidos" (or, bInAction, its action: with the
	 * include file, when given) has the node "run" with the script as its action, and makes an
	 * object of it with NOMBRE "x" and TOTAL 21.
	 */
	static XoneDataObject loadObject(String sScript, String sIncludeFile, String sIncludeText, boolean bInAction) throws Exception {
		String sInclude = sIncludeFile == null ? "" : "<include file=\"" + sIncludeFile + "\" language=\"javascript\"/>";
		String sMappings = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<xone>\n"
				+ "	<app name=\"jsapp\"/>\n"
				+ "	<coll name=\"Pedidos\" sql=\"SELECT * FROM gen_pedidos\" updateobj=\"gen_pedidos\" idfieldname=\"ID\">\n"
				+ (bInAction ? "" : sInclude + "\n")
				+ "		<prop name=\"NOMBRE\" type=\"T50\"/>\n"
				+ "		<prop name=\"TOTAL\" type=\"N2\"/>\n"
				+ "		<run><action name=\"runscript\">" + (bInAction ? sInclude : "") + "<script language=\"javascript\"><![CDATA[" + sScript
				+ "]]></script></action></run>\n"
				+ "	</coll>\n"
				+ "</xone>\n";
		TestApps.install("jsapp", sMappings, null,
				"CREATE TABLE gen_pedidos (ID INTEGER PRIMARY KEY, NOMBRE TEXT, TOTAL NUMERIC)");
		if (sIncludeFile != null)
			TestApps.writeFile("jsapp", sIncludeFile, sIncludeText);
		XoneApplication app = TestApps.load("jsapp");
		XoneDataObject obj = app.GetCollection("Pedidos").CreateObject();
		obj.put("NOMBRE", "x");
		obj.put("TOTAL", 21);
		return obj;
	}

	static XoneDataObject loadObject(String sScript) throws Exception {
		return loadObject(sScript, null, null, false);
	}

	/**
	 * The Rhino globals live as long as the process, and each test has an Application of its own:
	 * they are built again for it, as in a new process.
	 */
	@Before
	public void newProcess() {
		XOneJavascript.reset();
	}

	private static String error(XoneDataObject obj) {
		return obj.getOwnerApp().getError().getDescription();
	}

	@Test
	public void readsAndWritesTheObjectsFields() throws Exception {
		XoneDataObject obj = loadObject("self.put(\"TOTAL\", self.get(\"TOTAL\") * 2);\n"
				+ "self.put(\"NOMBRE\", self.get(\"NOMBRE\") + \"y\");\n");

		boolean bOk = obj.ExecuteNode("run");
		assertTrue(error(obj), bOk);
		assertEquals(42, NumberUtils.SafeToInt(obj.get("TOTAL")));
		assertEquals("xy", obj.get("NOMBRE"));
	}

	@Test
	public void loadsACollectionFromAnArrayOfObjects() throws Exception {
		XoneDataObject obj = loadObject("var c = appData.getCollection(\"Pedidos\");\n"
				+ "c.loadFromJson([{NOMBRE: self.get(\"NOMBRE\") + \"y\", TOTAL: 5}, {NOMBRE: \"z\", TOTAL: 7}]);\n"
				+ "self.put(\"NOMBRE\", c.get(0).get(\"NOMBRE\") + c.get(1).get(\"NOMBRE\"));\n");

		boolean bOk = obj.ExecuteNode("run");
		assertTrue(error(obj), bOk);
		assertEquals("xyz", obj.get("NOMBRE"));
	}

	@Test
	public void callsCreateObjectAndAnAllowedMethod() throws Exception {
		XoneDataObject obj = loadObject("var fm = createObject(\"FileManager\");\n"
				+ "if (fm.fileExists(\"##APP##/mappings.xml\") == 0 && fm.fileExists(\"##APP##/none.xml\") != 0)\n"
				+ "  self.put(\"NOMBRE\", \"found\");\n");

		boolean bOk = obj.ExecuteNode("run");
		assertTrue(error(obj), bOk);
		assertEquals("found", obj.get("NOMBRE"));
	}

	@Test
	public void refusesAClassThatIsNotAllowed() throws Exception {
		XoneDataObject obj = loadObject("self.put(\"NOMBRE\", \"before\");\n"
				+ "var f = new java.io.File(\"##APP##/mappings.xml\");\n"
				+ "self.put(\"NOMBRE\", \"after\");\n");

		assertFalse(obj.ExecuteNode("run"));
		assertEquals("before", obj.get("NOMBRE"));
		assertTrue(error(obj), error(obj).contains("java.io.File"));
	}

	@Test
	public void loadsAnIncludeFile() throws Exception {
		XoneDataObject obj = loadObject("self.put(\"NOMBRE\", shout(self.get(\"NOMBRE\")));\n",
				"lib.js", "function shout(s) {\n  return s.toUpperCase() + \"!\";\n}\n", false);

		boolean bOk = obj.ExecuteNode("run");
		assertTrue(error(obj), bOk);
		assertEquals("X!", obj.get("NOMBRE"));
	}

	@Test
	public void loadsAnActionsIncludeFile() throws Exception {
		XoneDataObject obj = loadObject("self.put(\"NOMBRE\", shout(self.get(\"NOMBRE\")));\n",
				"inc.js", "function shout(s) {\n  return s + \"?\";\n}\n", true);

		assertTrue(error(obj), obj.ExecuteNode("run"));
		assertEquals("x?", obj.get("NOMBRE"));
	}

	@Test
	public void reportsAScriptErrorThroughGetError() throws Exception {
		XoneDataObject obj = loadObject("self.put(\"NOMBRE\", \"a\");\n"
				+ "noSuchFunction(1);\n"
				+ "self.put(\"NOMBRE\", \"b\");\n");

		assertFalse(obj.ExecuteNode("run"));
		assertEquals("a", obj.get("NOMBRE"));
		String sError = error(obj);
		assertTrue(sError, sError.contains("noSuchFunction"));
		assertTrue(sError, sError.contains("Line number: 2"));
		assertTrue(sError, sError.contains("In collection name: Pedidos"));
	}

	/** A failing onchange script's error names the field whose change ran it. */
	@Test
	public void namesTheFieldOfAFailingOnchangeScript() throws Exception {
		TestApps.install("jsapp", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xone>\n	<app name=\"jsapp\"/>\n"
				+ "	<coll name=\"Pedidos\" sql=\"SELECT * FROM gen_pedidos\" updateobj=\"gen_pedidos\" idfieldname=\"ID\">\n"
				+ "		<prop name=\"NOMBRE\" type=\"T50\"/>\n"
				+ "		<onchange><field name=\"NOMBRE\"><action name=\"runscript\"><script language=\"javascript\">noSuchFunction(1);</script></action></field></onchange>\n"
				+ "	</coll>\n</xone>\n", null, "CREATE TABLE gen_pedidos (ID INTEGER PRIMARY KEY, NOMBRE TEXT)");
		XoneDataObject obj = TestApps.load("jsapp").GetCollection("Pedidos").CreateObject();
		obj.put("NOMBRE", "x");
		assertTrue(error(obj), error(obj).endsWith("In <onchange> node field: NOMBRE"));
	}

	@Test
	public void registersForPushAndHandsTheTokenToTheCallback() throws Exception {
		XoneDataObject obj = loadObject("appData.registerPush(\"4711\", function(e) {\n"
				+ "  appData.setGlobalMacro(\"##TOKEN##\", e.pushToken);\n"
				+ "});\n");

		boolean bOk = obj.ExecuteNode("run");
		assertTrue(error(obj), bOk);
		for (int i = 0; i < 50 && obj.getOwnerApp().PrepareSqlString("##TOKEN##").startsWith("##"); i++) {
			Thread.sleep(100);
			org.robolectric.shadows.ShadowLooper.idleMainLooper();
		}
		String sToken = obj.getOwnerApp().PrepareSqlString("##TOKEN##");
		assertFalse(sToken, sToken.startsWith("##") || sToken.isEmpty());
	}

	@Test
	public void exchangesAMessageThroughAWebSocket() throws Exception {
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		AsyncServer server = new AsyncServer();
		AsyncHttpServer http = new AsyncHttpServer();
		http.websocket("/echo", new AsyncHttpServer.WebSocketRequestCallback() {
			@Override
			public void onConnected(final WebSocket ws, AsyncHttpServerRequest request) {
				ws.setStringCallback(new WebSocket.StringCallback() {
					@Override
					public void onStringAvailable(String s) {
						received.add(s);
						if (s.equals("hello"))
							ws.send("echo:hello");
					}
				});
			}
		});
		int nPort = server.listen(InetAddress.getLoopbackAddress(), 0, http.getListenCallback()).getLocalPort();
		try {
			XoneDataObject obj = loadObject("var ws = new WebSocket({url: \"ws://127.0.0.1:" + nPort + "/echo\",\n"
					+ "  onOpen: function() { ws.send(\"hello\"); },\n"
					+ "  onMessage: function(m) { self.put(\"NOMBRE\", m); ws.send(\"done:\" + m); }\n"
					+ "});\n");

			boolean bOk = obj.ExecuteNode("run");
			assertTrue(error(obj), bOk);
			assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
			assertEquals("done:echo:hello", received.poll(10, TimeUnit.SECONDS));
			assertEquals("echo:hello", obj.get("NOMBRE"));
		} finally {
			http.stop();
			server.stop();
		}
	}

	/** $http.get with a body sends it, form-encoded, as the query of the GET. */
	@Test
	public void httpGetSendsItsBodyAsTheQuery() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/find", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				byte[] answer = (ex.getRequestMethod() + " " + ex.getRequestURI().getQuery()).getBytes("UTF-8");
				ex.sendResponseHeaders(200, answer.length);
				OutputStream out = ex.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
		try {
			XoneDataObject obj = loadObject("$http.get(\"http://127.0.0.1:" + server.getAddress().getPort() + "/find\", \"name=ana&city=Madrid\",\n"
					+ "  function(r) { self.put(\"NOMBRE\", r); },\n"
					+ "  function(code, msg) { self.put(\"NOMBRE\", \"failed \" + code + \" \" + msg); });\n");

			assertTrue(error(obj), obj.ExecuteNode("run"));
			for (int i = 0; i < 100 && "x".equals(obj.get("NOMBRE")); i++)
				Thread.sleep(100);
			assertEquals("GET name=ana&city=Madrid", obj.get("NOMBRE"));
		} finally {
			server.stop(0);
		}
	}
}
