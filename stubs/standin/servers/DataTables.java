/*
 * Stand-in server part (not part of the program): the in-memory tables that the stand-in HTTP
 * data server (DataServer) answers from, loaded from a small XML data file, with the few SQL
 * forms that the JSON driver sends (SELECT, INSERT, UPDATE, DELETE with simple WHERE clauses).
 * A column that an INSERT or UPDATE names and the table lacks is added to it.
 *
 * Data file:
 * <pre>
 *   &lt;data&gt;
 *     &lt;table name="CLIENTS" columns="ID:N,NAME,CITY,AGE:N"&gt;
 *       &lt;row ID="1" NAME="Bob" CITY="Madrid" AGE="30"/&gt;
 *     &lt;/table&gt;
 *   &lt;/data&gt;
 * </pre>
 * columns gives the column order and, after ':', the type letter the XML-rows reply carries
 * ("N" integer, "N2" decimal, "NC" boolean, none = text). Without it the attributes of the first
 * row are the columns. Names are matched case-insensitively; values are kept as text.
 */
package standin.servers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class DataTables {

	public static class Table {
		public final String name;
		public final List<String> columns = new ArrayList<String>();
		public final Map<String, String> types = new LinkedHashMap<String, String>();
		public final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

		Table(String name) {
			this.name = name;
		}

		/** The column's name as declared, or null. */
		public String column(String sName) {
			for (String s : columns) {
				if (s.equalsIgnoreCase(sName))
					return s;
			}
			return null;
		}

		String addColumn(String sName) {
			String s = column(sName);
			if (s != null)
				return s;
			columns.add(sName);
			return sName;
		}
	}

	private final Map<String, Table> m_tables = new LinkedHashMap<String, Table>();

	public synchronized void load(InputStream is) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		Document doc = f.newDocumentBuilder().parse(is);
		NodeList lst = doc.getDocumentElement().getElementsByTagName("table");
		for (int i = 0; i < lst.getLength(); i++) {
			Element eTable = (Element) lst.item(i);
			Table t = table(eTable.getAttribute("name"), true);
			String sCols = eTable.getAttribute("columns");
			if (sCols.length() > 0) {
				for (String s : sCols.split(",")) {
					String[] parts = s.trim().split(":");
					String sCol = t.addColumn(parts[0].trim());
					if (parts.length > 1)
						t.types.put(sCol, parts[1].trim());
				}
			}
			NodeList lstRows = eTable.getElementsByTagName("row");
			for (int j = 0; j < lstRows.getLength(); j++) {
				NamedNodeMap attrs = lstRows.item(j).getAttributes();
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (String sCol : t.columns)
					row.put(sCol, null);
				for (int k = 0; k < attrs.getLength(); k++) {
					Node a = attrs.item(k);
					row.put(t.addColumn(a.getNodeName()), a.getNodeValue());
				}
				t.rows.add(row);
			}
		}
	}

	/** The table of that name (any case); with bCreate a missing one is made empty. */
	public synchronized Table table(String sName, boolean bCreate) {
		if (sName == null)
			return null;
		Table t = m_tables.get(sName.toUpperCase(Locale.US));
		if (t == null && bCreate) {
			t = new Table(sName);
			m_tables.put(sName.toUpperCase(Locale.US), t);
		}
		return t;
	}

	/** A copy of the table's rows, for a test to look at. */
	public synchronized List<Map<String, String>> rows(String sTable) {
		List<Map<String, String>> lst = new ArrayList<Map<String, String>>();
		Table t = table(sTable, false);
		if (t != null) {
			for (Map<String, String> row : t.rows)
				lst.add(new LinkedHashMap<String, String>(row));
		}
		return lst;
	}

	/**
	 * Rows whose columns equal the given values (names in any case; a name the table lacks is
	 * not a condition).
	 */
	public synchronized List<Map<String, String>> select(String sTable, Map<String, String> filter) throws Exception {
		Table t = requireTable(sTable);
		List<Map<String, String>> lst = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : t.rows) {
			boolean bMatch = true;
			for (Map.Entry<String, String> e : filter.entrySet()) {
				String sCol = t.column(e.getKey());
				if (sCol != null && compare(row.get(sCol), e.getValue()) != 0)
					bMatch = false;
			}
			if (bMatch)
				lst.add(new LinkedHashMap<String, String>(row));
		}
		return lst;
	}

	/**
	 * Rows holding every given value in some column, in any order (for drivers that send the
	 * values of a condition without its column names). Empty values match anything.
	 */
	public synchronized List<Map<String, String>> selectByValues(String sTable, List<String> values) throws Exception {
		Table t = requireTable(sTable);
		List<Map<String, String>> lst = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : t.rows) {
			boolean bMatch = true;
			for (String v : values) {
				if (v == null || v.length() == 0)
					continue;
				boolean bFound = false;
				for (String s : row.values()) {
					if (s != null && compare(s, v) == 0)
						bFound = true;
				}
				bMatch &= bFound;
			}
			if (bMatch)
				lst.add(new LinkedHashMap<String, String>(row));
		}
		return lst;
	}

	/**
	 * Puts the values, in column order, as a row: the row whose first column holds the first
	 * value is replaced, else the row is added. Returns 1.
	 */
	public synchronized int putRow(String sTable, List<String> values) throws Exception {
		Table t = requireTable(sTable);
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (int i = 0; i < t.columns.size(); i++)
			row.put(t.columns.get(i), i < values.size() ? values.get(i) : null);
		String sKey = t.columns.get(0);
		for (int i = 0; i < t.rows.size(); i++) {
			if (compare(t.rows.get(i).get(sKey), row.get(sKey)) == 0) {
				t.rows.set(i, row);
				return 1;
			}
		}
		t.rows.add(row);
		return 1;
	}

	private Table requireTable(String sTable) throws Exception {
		Table t = table(sTable, false);
		if (t == null)
			throw new Exception("no such table: " + sTable);
		return t;
	}

	/** Numbers compare as numbers, anything else as text ignoring case; null sorts first. */
	static int compare(String a, String b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		try {
			return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	// ------------------------------------------------------------------------------------------
	// SQL
	// ------------------------------------------------------------------------------------------

	/** Result of one statement: the rows of a SELECT, or the count of rows written. */
	public static class Result {
		public List<Map<String, String>> rows;
		public int affected;
	}

	/**
	 * Runs one statement. Throws with a message for SQL it can't read or a missing table or
	 * column.
	 */
	public synchronized Result execute(String sSql) throws Exception {
		Lexer lx = new Lexer(sSql);
		String sVerb = lx.word().toUpperCase(Locale.US);
		Result res = new Result();
		if (sVerb.equals("SELECT")) {
			// The selected columns are not narrowed: every column of the rows comes back.
			while (!lx.atEnd() && !lx.peekWord("FROM"))
				lx.next();
			lx.expectWord("FROM");
			Table t = requireTable(lx.name());
			lx.skipAlias();
			Cond where = lx.peekWord("WHERE") ? parseWhere(lx) : null;
			String sOrder = null;
			boolean bDesc = false;
			if (lx.peekWord("ORDER")) {
				lx.next();
				lx.expectWord("BY");
				sOrder = stripPrefix(lx.name());
				if (lx.peekWord("DESC") || lx.peekWord("ASC"))
					bDesc = lx.word().equalsIgnoreCase("DESC");
			}
			res.rows = new ArrayList<Map<String, String>>();
			for (Map<String, String> row : t.rows) {
				if (where == null || where.test(t, row))
					res.rows.add(new LinkedHashMap<String, String>(row));
			}
			if (sOrder != null) {
				final String sCol = t.column(sOrder);
				final int nSign = bDesc ? -1 : 1;
				if (sCol != null)
					res.rows.sort((r1, r2) -> nSign * compare(r1.get(sCol), r2.get(sCol)));
			}
		} else if (sVerb.equals("INSERT")) {
			lx.expectWord("INTO");
			Table t = requireTable(lx.name());
			List<String> cols = new ArrayList<String>();
			if (lx.peek("(")) {
				lx.next();
				do {
					cols.add(stripPrefix(lx.name()));
				} while (lx.accept(","));
				lx.expect(")");
			} else {
				cols.addAll(t.columns);
			}
			lx.expectWord("VALUES");
			lx.expect("(");
			Map<String, String> row = new LinkedHashMap<String, String>();
			for (String sCol : t.columns)
				row.put(sCol, null);
			for (int i = 0; i < cols.size(); i++) {
				if (i > 0)
					lx.expect(",");
				row.put(t.addColumn(cols.get(i)), lx.value());
			}
			lx.expect(")");
			t.rows.add(row);
			res.affected = 1;
		} else if (sVerb.equals("UPDATE")) {
			Table t = requireTable(lx.name());
			lx.skipAlias();
			lx.expectWord("SET");
			Map<String, String> values = new LinkedHashMap<String, String>();
			do {
				String sCol = t.addColumn(stripPrefix(lx.name()));
				lx.expect("=");
				values.put(sCol, lx.value());
			} while (lx.accept(","));
			Cond where = lx.peekWord("WHERE") ? parseWhere(lx) : null;
			for (Map<String, String> row : t.rows) {
				if (where == null || where.test(t, row)) {
					row.putAll(values);
					res.affected++;
				}
			}
		} else if (sVerb.equals("DELETE")) {
			lx.expectWord("FROM");
			Table t = requireTable(lx.name());
			lx.skipAlias();
			Cond where = lx.peekWord("WHERE") ? parseWhere(lx) : null;
			for (int i = t.rows.size() - 1; i >= 0; i--) {
				if (where == null || where.test(t, t.rows.get(i))) {
					t.rows.remove(i);
					res.affected++;
				}
			}
		} else {
			throw new Exception("unsupported statement: " + sSql);
		}
		if (!lx.atEnd() && !lx.peek(";"))
			throw new Exception("near '" + lx.peekText() + "': syntax error");
		return res;
	}

	/** The WHERE text (without the word WHERE) as a condition. */
	public Cond parseCondition(String sWhere) throws Exception {
		Lexer lx = new Lexer(sWhere);
		Cond c = parseOr(lx);
		if (!lx.atEnd())
			throw new Exception("near '" + lx.peekText() + "': syntax error");
		return c;
	}

	private static String stripPrefix(String sName) {
		int n = sName.lastIndexOf('.');
		return n < 0 ? sName : sName.substring(n + 1);
	}

	private Cond parseWhere(Lexer lx) throws Exception {
		lx.expectWord("WHERE");
		return parseOr(lx);
	}

	private Cond parseOr(Lexer lx) throws Exception {
		Cond c = parseAnd(lx);
		while (lx.peekWord("OR")) {
			lx.next();
			final Cond a = c, b = parseAnd(lx);
			c = (t, r) -> a.test(t, r) || b.test(t, r);
		}
		return c;
	}

	private Cond parseAnd(Lexer lx) throws Exception {
		Cond c = parseNot(lx);
		while (lx.peekWord("AND")) {
			lx.next();
			final Cond a = c, b = parseNot(lx);
			c = (t, r) -> a.test(t, r) && b.test(t, r);
		}
		return c;
	}

	private Cond parseNot(Lexer lx) throws Exception {
		if (lx.peekWord("NOT")) {
			lx.next();
			final Cond a = parseNot(lx);
			return (t, r) -> !a.test(t, r);
		}
		if (lx.peek("(")) {
			lx.next();
			Cond c = parseOr(lx);
			lx.expect(")");
			return c;
		}
		final Operand left = lx.operand();
		if (lx.peekWord("IS")) {
			lx.next();
			final boolean bNot = lx.peekWord("NOT");
			if (bNot)
				lx.next();
			lx.expectWord("NULL");
			return (t, r) -> (left.eval(t, r) == null) != bNot;
		}
		if (lx.peekWord("LIKE")) {
			lx.next();
			final Operand right = lx.operand();
			return (t, r) -> {
				String v = left.eval(t, r), p = right.eval(t, r);
				if (v == null || p == null)
					return false;
				String sRegex = "\\Q" + p.replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E";
				return v.toLowerCase(Locale.US).matches(sRegex.toLowerCase(Locale.US));
			};
		}
		final String sOp = lx.next();
		final Operand right = lx.operand();
		return (t, r) -> {
			String a = left.eval(t, r), b = right.eval(t, r);
			if (a == null || b == null)
				return false;
			int n = compare(a, b);
			switch (sOp) {
			case "=":
				return n == 0;
			case "<>":
			case "!=":
				return n != 0;
			case "<":
				return n < 0;
			case ">":
				return n > 0;
			case "<=":
				return n <= 0;
			case ">=":
				return n >= 0;
			default:
				throw new IllegalArgumentException("unknown operator " + sOp);
			}
		};
	}

	public interface Cond {
		boolean test(Table t, Map<String, String> row);
	}

	interface Operand {
		String eval(Table t, Map<String, String> row);
	}

	/** Tokens: words and names (a.b), 'strings' ('' inside), numbers, operators, punctuation. */
	static class Lexer {
		private final List<String> m_tokens = new ArrayList<String>();
		private int m_nPos;

		Lexer(String s) throws Exception {
			int i = 0, n = s.length();
			while (i < n) {
				char c = s.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '\'') {
					StringBuilder sb = new StringBuilder("'");
					i++;
					while (true) {
						if (i >= n)
							throw new Exception("unterminated string in " + s);
						char d = s.charAt(i++);
						if (d == '\'') {
							if (i < n && s.charAt(i) == '\'') {
								sb.append('\'');
								i++;
							} else {
								break;
							}
						} else {
							sb.append(d);
						}
					}
					m_tokens.add(sb.toString());
				} else if (c == '<' || c == '>' || c == '!') {
					if (i + 1 < n && (s.charAt(i + 1) == '=' || c == '<' && s.charAt(i + 1) == '>')) {
						m_tokens.add(s.substring(i, i + 2));
						i += 2;
					} else {
						m_tokens.add(String.valueOf(c));
						i++;
					}
				} else if ("=(),;*".indexOf(c) >= 0) {
					m_tokens.add(String.valueOf(c));
					i++;
				} else {
					int j = i;
					if (c == '[' || c == '"' || c == '`') {
						char cEnd = c == '[' ? ']' : c;
						j = s.indexOf(cEnd, i + 1);
						if (j < 0)
							throw new Exception("unterminated name in " + s);
						m_tokens.add(s.substring(i + 1, j));
						i = j + 1;
						continue;
					}
					while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || "_.#$-+".indexOf(s.charAt(j)) >= 0))
						j++;
					if (j == i)
						throw new Exception("unexpected '" + c + "' in " + s);
					m_tokens.add(s.substring(i, j));
					i = j;
				}
			}
		}

		boolean atEnd() {
			return m_nPos >= m_tokens.size();
		}

		String peekText() {
			return atEnd() ? "" : m_tokens.get(m_nPos);
		}

		boolean peek(String s) {
			return !atEnd() && m_tokens.get(m_nPos).equals(s);
		}

		boolean peekWord(String s) {
			return !atEnd() && m_tokens.get(m_nPos).equalsIgnoreCase(s);
		}

		String next() throws Exception {
			if (atEnd())
				throw new Exception("unexpected end of statement");
			return m_tokens.get(m_nPos++);
		}

		boolean accept(String s) {
			if (!peek(s))
				return false;
			m_nPos++;
			return true;
		}

		void expect(String s) throws Exception {
			if (!accept(s))
				throw new Exception("'" + s + "' expected near '" + peekText() + "'");
		}

		void expectWord(String s) throws Exception {
			if (!peekWord(s))
				throw new Exception(s + " expected near '" + peekText() + "'");
			m_nPos++;
		}

		String word() throws Exception {
			return next();
		}

		String name() throws Exception {
			String s = next();
			if (s.startsWith("'") || s.length() == 1 && "=(),;".contains(s))
				throw new Exception("name expected near '" + s + "'");
			return s;
		}

		/** A table alias after a table name (not a keyword that follows it). */
		void skipAlias() {
			if (atEnd())
				return;
			String s = m_tokens.get(m_nPos);
			if (s.equalsIgnoreCase("AS")) {
				m_nPos += 2;
				return;
			}
			for (String k : new String[] { "WHERE", "ORDER", "SET", "GROUP", ";" }) {
				if (s.equalsIgnoreCase(k))
					return;
			}
			if (Character.isLetter(s.charAt(0)))
				m_nPos++;
		}

		/** A literal value: 'text', a number or NULL (null). */
		String value() throws Exception {
			String s = next();
			if (s.startsWith("'"))
				return s.substring(1);
			if (s.equalsIgnoreCase("NULL"))
				return null;
			return s;
		}

		Operand operand() throws Exception {
			final String s = next();
			if (s.startsWith("'")) {
				final String v = s.substring(1);
				return (t, r) -> v;
			}
			if (s.equalsIgnoreCase("NULL"))
				return (t, r) -> null;
			if (Character.isDigit(s.charAt(0)) || s.charAt(0) == '-' || s.charAt(0) == '+')
				return (t, r) -> s;
			final String sCol = stripPrefix(s);
			return (t, r) -> {
				String c = t.column(sCol);
				if (c == null)
					throw new IllegalArgumentException("no such column: " + sCol);
				return r.get(c);
			};
		}
	}
}
