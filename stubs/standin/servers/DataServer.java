/*
 * Stand-in server (not part of the program): a small HTTP server on 127.0.0.1 for the remote
 * data drivers, answering from the tables of a data file (see DataTables) in each driver's wire
 * format. Tests start it (DataServer.start) and point an app definition's connection string at
 * getUrl(...); it can also run alone: java standin.servers.DataServer data.xml [port].
 *
 * Paths (the "data source" of a connection):
 *   /xml/TABLE     XML rows for CGSProxyConnection: &lt;X&gt;&lt;R&gt;&lt;F N="col" T="type" V="value"/&gt;...&lt;/R&gt;...&lt;/X&gt;;
 *                  the request's k=v pairs (query string or form body) select rows by equal values.
 *   /xmlerror/TEXT the reply &lt;error&gt;TEXT&lt;/error&gt;.
 *   /rss/TABLE     an RSS 2.0 feed, one item per row (columns title, description, link, pubDate,
 *                  author, image); k=v pairs select rows.
 *   /json[/TABLE]  JSON: a body of SQL runs it (SELECT gives an array of row objects; INSERT, UPDATE,
 *                  DELETE, one or several ended by NUL, give {"recordsaffected":n}); a k=v form or
 *                  a WHERE text selects rows of TABLE; GET /json/TABLE/v1/v2 selects rows holding
 *                  those values. Errors come as {"error":"..."}.
 *   /soap          SOAP 1.1/1.2: the body's operation names the table and its child elements select
 *                  rows; the reply is OpResponse/OpResult/row/COLUMN. Unknown tables give a Fault.
 *   /xmlrpc        XML-RPC: the method names the table. A call with as many params as the table
 *                  has columns puts that row (replacing the one with the same first value) and
 *                  answers {error:"", datos:"1"}; fewer params select rows holding those values,
 *                  answered {error:"", datos:[[v,...],...]} with values in column order.
 *   /status/CODE/... answers that HTTP status; /delay/MS/... waits MS ms, then goes on with the rest.
 */
package standin.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public class DataServer {
	private final DataTables m_tables = new DataTables();
	private HttpServer m_server;
	private ExecutorService m_executor;

	/** Starts on 127.0.0.1 at a free port, serving the tables of the data file. */
	public static DataServer start(File dataFile) throws Exception {
		try (InputStream is = new FileInputStream(dataFile)) {
			return start(is, 0);
		}
	}

	/** Starts on 127.0.0.1 at a free port, serving the tables of the given XML text. */
	public static DataServer start(String sDataXml) throws Exception {
		return start(new ByteArrayInputStream(sDataXml.getBytes(StandardCharsets.UTF_8)), 0);
	}

	public static DataServer start(InputStream data, int nPort) throws Exception {
		DataServer srv = new DataServer();
		srv.m_tables.load(data);
		srv.m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", nPort), 0);
		srv.m_executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-data-server");
			t.setDaemon(true);
			return t;
		});
		srv.m_server.setExecutor(srv.m_executor);
		srv.m_server.createContext("/", srv::handle);
		srv.m_server.start();
		return srv;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: DataServer data.xml [port]");
			return;
		}
		try (InputStream is = new FileInputStream(args[0])) {
			DataServer srv = start(is, args.length > 1 ? Integer.parseInt(args[1]) : 0);
			System.out.println("Data server at " + srv.getUrl(""));
		}
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	/** http://127.0.0.1:port/ followed by the path, e.g. getUrl("xml/CLIENTS"). */
	public String getUrl(String sPath) {
		return "http://127.0.0.1:" + getPort() + "/" + sPath;
	}

	public DataTables getTables() {
		return m_tables;
	}

	public void stop() {
		m_server.stop(0);
		m_executor.shutdownNow();
	}

	// ------------------------------------------------------------------------------------------

	private static class Reply {
		int nStatus = 200;
		String sType = "text/plain; charset=utf-8";
		String sBody = "";

		Reply(int nStatus, String sType, String sBody) {
			this.nStatus = nStatus;
			this.sType = sType;
			this.sBody = sBody;
		}
	}

	private void handle(HttpExchange ex) {
		try {
			byte[] body = readAll(ex.getRequestBody());
			String sBody = new String(body, StandardCharsets.UTF_8);
			String sPath = ex.getRequestURI().getRawPath();
			Reply r = route(ex.getRequestMethod(), sPath, ex.getRequestURI().getRawQuery(), sBody);
			byte[] out = r.sBody.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", r.sType);
			ex.sendResponseHeaders(r.nStatus, out.length == 0 ? -1 : out.length);
			if (out.length > 0) {
				try (OutputStream os = ex.getResponseBody()) {
					os.write(out);
				}
			}
		} catch (Exception e) {
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private Reply route(String sMethod, String sPath, String sQuery, String sBody) throws Exception {
		List<String> segs = new ArrayList<String>();
		for (String s : sPath.split("/")) {
			if (s.length() > 0)
				segs.add(URLDecoder.decode(s, "UTF-8"));
		}
		while (segs.size() >= 2 && (segs.get(0).equals("delay") || segs.get(0).equals("status"))) {
			int n = Integer.parseInt(segs.get(1));
			if (segs.get(0).equals("status"))
				return new Reply(n, "text/plain; charset=utf-8", "status " + n);
			Thread.sleep(n);
			segs = segs.subList(2, segs.size());
		}
		if (segs.isEmpty())
			return new Reply(404, "text/plain", "no route");
		String sKind = segs.get(0);
		String sTable = segs.size() > 1 ? segs.get(1) : null;
		try {
			switch (sKind) {
			case "xml":
				return xmlRows(sTable, params(sQuery, sMethod.equals("POST") ? sBody : null));
			case "xmlerror":
				return new Reply(200, "text/xml; charset=utf-8", "<error>" + esc(sTable == null ? "error" : sTable) + "</error>");
			case "rss":
				return rss(sTable, params(sQuery, sMethod.equals("POST") ? sBody : null));
			case "json":
				return json(sMethod, sTable, segs.size() > 2 ? segs.subList(2, segs.size()) : new ArrayList<String>(), sQuery, sBody);
			case "soap":
				return soap(sBody);
			case "xmlrpc":
				return xmlRpc(sBody);
			default:
				return new Reply(404, "text/plain", "no route " + sPath);
			}
		} catch (NotFound e) {
			return new Reply(404, "text/plain", e.getMessage());
		}
	}

	private static class NotFound extends Exception {
		NotFound(String s) {
			super(s);
		}
	}

	/** k=v pairs of the query string and of a form body, URL-decoded. */
	private static Map<String, String> params(String sQuery, String sForm) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String sPart : new String[] { sQuery, sForm }) {
			if (sPart == null || sPart.trim().length() == 0)
				continue;
			for (String sPair : sPart.trim().split("&")) {
				int n = sPair.indexOf('=');
				if (n > 0)
					map.put(URLDecoder.decode(sPair.substring(0, n), "UTF-8").trim(), URLDecoder.decode(sPair.substring(n + 1), "UTF-8"));
			}
		}
		return map;
	}

	private DataTables.Table table(String sTable) throws NotFound {
		DataTables.Table t = m_tables.table(sTable, false);
		if (t == null)
			throw new NotFound("no such table: " + sTable);
		return t;
	}

	// ---- XML rows ----

	private Reply xmlRows(String sTable, Map<String, String> filter) throws Exception {
		DataTables.Table t = table(sTable);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><X>");
		for (Map<String, String> row : m_tables.select(sTable, filter)) {
			sb.append("<R>");
			for (Map.Entry<String, String> e : row.entrySet()) {
				String sType = t.types.get(e.getKey());
				sb.append("<F N=\"").append(esc(e.getKey())).append("\" T=\"").append(esc(sType == null ? "" : sType))
						.append("\" V=\"").append(esc(e.getValue() == null ? "" : e.getValue())).append("\"/>");
			}
			sb.append("</R>");
		}
		sb.append("</X>");
		return new Reply(200, "text/xml; charset=utf-8", sb.toString());
	}

	// ---- RSS ----

	private Reply rss(String sTable, Map<String, String> filter) throws Exception {
		table(sTable);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>");
		sb.append("<title>").append(esc(sTable)).append("</title><link>http://127.0.0.1/</link><description>").append(esc(sTable)).append("</description>");
		for (Map<String, String> row : m_tables.select(sTable, filter)) {
			sb.append("<item>");
			for (Map.Entry<String, String> e : row.entrySet()) {
				String sKey = e.getKey().toLowerCase(Locale.US);
				String v = e.getValue();
				if (v == null)
					continue;
				switch (sKey) {
				case "title":
				case "description":
				case "link":
				case "author":
					sb.append('<').append(sKey).append('>').append(esc(v)).append("</").append(sKey).append('>');
					break;
				case "autor":
					sb.append("<author>").append(esc(v)).append("</author>");
					break;
				case "pubdate":
					sb.append("<pubDate>").append(esc(v)).append("</pubDate>");
					break;
				case "image":
					sb.append("<enclosure url=\"").append(esc(v)).append("\" type=\"image/jpeg\"/>");
					break;
				default:
					break;
				}
			}
			sb.append("</item>");
		}
		sb.append("</channel></rss>");
		return new Reply(200, "application/rss+xml; charset=utf-8", sb.toString());
	}

	// ---- JSON ----

	private Reply json(String sMethod, String sTable, List<String> pathValues, String sQuery, String sBody) throws Exception {
		try {
			String sText = sMethod.equals("GET") ? "" : sBody;
			if (sText.indexOf('\0') >= 0) {
				int nAffected = 0;
				for (String sSql : sText.split("\0")) {
					if (sSql.trim().length() > 0)
						nAffected += m_tables.execute(sSql).affected;
				}
				return jsonReply("{\"recordsaffected\":" + nAffected + "}");
			}
			sText = sText.trim();
			String sVerb = sText.split("\\s+", 2)[0].toUpperCase(Locale.US);
			if (sVerb.equals("SELECT"))
				return jsonReply(jsonRows(sTableOf(sText), m_tables.execute(sText).rows));
			if (sVerb.equals("INSERT") || sVerb.equals("UPDATE") || sVerb.equals("DELETE"))
				return jsonReply("{\"recordsaffected\":" + m_tables.execute(sText).affected + "}");
			if (sTable == null)
				return jsonReply("{\"error\":\"no table in the path and no SQL in the request\"}");
			table(sTable);
			List<Map<String, String>> rows;
			if (!pathValues.isEmpty()) {
				rows = m_tables.selectByValues(sTable, pathValues);
			} else if (sQuery != null && sQuery.length() > 0 || sText.matches("[^=&\\s']+=[^&]*(&[^=&\\s']+=[^&]*)*")) {
				rows = m_tables.select(sTable, params(sQuery, sText.indexOf('\'') < 0 ? sText : null));
			} else if (sText.length() == 0 || sText.equalsIgnoreCase(sTable)) {
				rows = m_tables.select(sTable, new LinkedHashMap<String, String>());
			} else {
				DataTables.Cond c = m_tables.parseCondition(sText);
				rows = new ArrayList<Map<String, String>>();
				DataTables.Table t = m_tables.table(sTable, false);
				for (Map<String, String> row : m_tables.select(sTable, new LinkedHashMap<String, String>())) {
					if (c.test(t, row))
						rows.add(row);
				}
			}
			return jsonReply(jsonRows(sTable, rows));
		} catch (NotFound e) {
			throw e;
		} catch (Exception e) {
			return jsonReply("{\"error\":" + jsonString(e.getMessage()) + "}");
		}
	}

	private static String sTableOf(String sSelect) {
		String[] words = sSelect.split("\\s+");
		for (int i = 0; i < words.length - 1; i++) {
			if (words[i].equalsIgnoreCase("FROM"))
				return words[i + 1];
		}
		return null;
	}

	private String jsonRows(String sTable, List<Map<String, String>> rows) {
		DataTables.Table t = sTable == null ? null : m_tables.table(sTable, false);
		StringBuilder sb = new StringBuilder("[");
		for (Map<String, String> row : rows) {
			if (sb.length() > 1)
				sb.append(',');
			sb.append('{');
			boolean bFirst = true;
			for (Map.Entry<String, String> e : row.entrySet()) {
				if (!bFirst)
					sb.append(',');
				bFirst = false;
				sb.append(jsonString(e.getKey())).append(':');
				String sType = t == null ? null : t.types.get(e.getKey());
				if (e.getValue() == null)
					sb.append("null");
				else if (sType != null && sType.startsWith("N") && !sType.equals("NC") && e.getValue().matches("-?\\d+(\\.\\d+)?"))
					sb.append(e.getValue());
				else
					sb.append(jsonString(e.getValue()));
			}
			sb.append('}');
		}
		return sb.append(']').toString();
	}

	private static Reply jsonReply(String s) {
		return new Reply(200, "application/json; charset=utf-8", s);
	}

	private static String jsonString(String s) {
		if (s == null)
			return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	// ---- SOAP ----

	private Reply soap(String sBody) throws Exception {
		Document doc = parseXml(sBody);
		Element env = doc.getDocumentElement();
		String sEnvNs = env.getNamespaceURI();
		Element body = firstChild(env, "Body");
		Element op = body == null ? null : firstChild(body, null);
		if (op == null)
			return soapFault(sEnvNs, "No operation in the SOAP body.");
		String sOp = op.getLocalName();
		String sNs = op.getNamespaceURI() == null ? "" : op.getNamespaceURI();
		Map<String, String> filter = new LinkedHashMap<String, String>();
		for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				filter.put(n.getLocalName(), n.getTextContent());
		}
		if (m_tables.table(sOp, false) == null)
			return soapFault(sEnvNs, "Unknown operation " + sOp);
		List<Map<String, String>> rows = m_tables.select(sOp, filter);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(esc(sEnvNs)).append("\"><soap:Body>");
		sb.append('<').append(sOp).append("Response xmlns=\"").append(esc(sNs)).append("\"><").append(sOp).append("Result>");
		for (Map<String, String> row : rows) {
			sb.append("<row>");
			for (Map.Entry<String, String> e : row.entrySet())
				sb.append('<').append(e.getKey()).append('>').append(esc(e.getValue() == null ? "" : e.getValue())).append("</").append(e.getKey()).append('>');
			sb.append("</row>");
		}
		sb.append("</").append(sOp).append("Result></").append(sOp).append("Response></soap:Body></soap:Envelope>");
		boolean b12 = "http://www.w3.org/2003/05/soap-envelope".equals(sEnvNs);
		return new Reply(200, (b12 ? "application/soap+xml" : "text/xml") + "; charset=utf-8", sb.toString());
	}

	private static Reply soapFault(String sEnvNs, String sText) {
		boolean b12 = "http://www.w3.org/2003/05/soap-envelope".equals(sEnvNs);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap:Envelope xmlns:soap=\"").append(esc(sEnvNs)).append("\"><soap:Body><soap:Fault>");
		if (b12)
			sb.append("<soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">").append(esc(sText)).append("</soap:Text></soap:Reason>");
		else
			sb.append("<faultcode>soap:Client</faultcode><faultstring>").append(esc(sText)).append("</faultstring>");
		sb.append("</soap:Fault></soap:Body></soap:Envelope>");
		return new Reply(500, (b12 ? "application/soap+xml" : "text/xml") + "; charset=utf-8", sb.toString());
	}

	// ---- XML-RPC ----

	private Reply xmlRpc(String sBody) throws Exception {
		Document doc = parseXml(sBody);
		Element root = doc.getDocumentElement();
		Element name = firstChild(root, "methodName");
		String sMethod = name == null ? "" : name.getTextContent().trim();
		List<String> values = new ArrayList<String>();
		Element params = firstChild(root, "params");
		if (params != null) {
			for (Node n = params.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					Element v = firstChild((Element) n, "value");
					values.add(v == null ? null : rpcScalar(v));
				}
			}
		}
		DataTables.Table t = m_tables.table(sMethod, false);
		if (t == null)
			return rpcReply("<struct>" + member("error", "<string>" + esc("Unknown method " + sMethod) + "</string>") + member("datos", "<string></string>") + "</struct>");
		if (values.size() == t.columns.size()) {
			m_tables.putRow(sMethod, values);
			return rpcReply("<struct>" + member("error", "<string></string>") + member("datos", "<string>1</string>") + "</struct>");
		}
		StringBuilder sb = new StringBuilder("<array><data>");
		for (Map<String, String> row : m_tables.selectByValues(sMethod, values)) {
			sb.append("<value><array><data>");
			for (String v : row.values())
				sb.append("<value><string>").append(esc(v == null ? "" : v)).append("</string></value>");
			sb.append("</data></array></value>");
		}
		sb.append("</data></array>");
		return rpcReply("<struct>" + member("error", "<string></string>") + member("datos", sb.toString()) + "</struct>");
	}

	/** A scalar value as text (base64 decoded as UTF-8); an array or struct as its text. */
	private static String rpcScalar(Element value) {
		Element typed = firstChild(value, null);
		if (typed == null)
			return value.getTextContent();
		if (typed.getTagName().equals("nil"))
			return null;
		if (typed.getTagName().equals("base64"))
			return new String(java.util.Base64.getMimeDecoder().decode(typed.getTextContent().trim()), StandardCharsets.UTF_8);
		return typed.getTextContent();
	}

	private static String member(String sName, String sValueXml) {
		return "<member><name>" + sName + "</name><value>" + sValueXml + "</value></member>";
	}

	private static Reply rpcReply(String sValueXml) {
		return new Reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param><value>"
				+ sValueXml + "</value></param></params></methodResponse>");
	}

	// ---- helpers ----

	private static Document parseXml(String s) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(s.trim().getBytes(StandardCharsets.UTF_8)));
	}

	/** First child element with that local name (any name for null). */
	private static Element firstChild(Element parent, String sLocalName) {
		NodeList lst = parent.getChildNodes();
		for (int i = 0; i < lst.getLength(); i++) {
			Node n = lst.item(i);
			if (n instanceof Element) {
				String sName = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
				if (sLocalName == null || sLocalName.equals(sName))
					return (Element) n;
			}
		}
		return null;
	}

	static String esc(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static byte[] readAll(InputStream is) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) != -1; )
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}
}
