package com.pelvera.sqlmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SQL sentences parsed into their parts and rebuilt, as the data layer and the replicator use them. */
@RunWith(RobolectricTestRunner.class)
public class SqlParserTest
{
	@Test
	public void parsesAndRegeneratesSelects() throws Exception
	{
		SqlParser parser = new SqlParser("ROWID");
		assertEquals(4, parser.ParseSqlString("SELECT DISTINCT c.ID, COUNT(p.ID, p.X) AS N FROM clients c "
				+ "INNER JOIN orders o ON o.CID=c.ID LEFT OUTER JOIN items p ON p.OID=o.ID "
				+ "WHERE (c.NAME='a b' OR c.ID>5) GROUP BY c.ID ORDER BY c.ID DESC"));
		assertTrue(parser.getDistinct());
		assertEquals(2, parser.getQueryFields().size());
		assertEquals("COUNT(p.ID, p.X)", parser.getQueryFields().get(1).getName());
		assertEquals("N", parser.getQueryFields().get(1).getAlias());
		assertEquals("(c.NAME='a b' OR c.ID>5)", parser.GetWhereSentence());
		assertEquals("c.ID", parser.getGroupBySentence());
		assertEquals("c.ID DESC", parser.getOrderBySentence());
		assertEquals("SELECT DISTINCT  c.ID,COUNT(p.ID, p.X) AS N FROM clients c INNER JOIN orders o ON o.CID=c.ID"
				+ " LEFT OUTER JOIN items p ON p.OID=o.ID WHERE ((c.NAME='a b' OR c.ID>5)) GROUP BY c.ID ORDER BY c.ID DESC",
				parser.RegenerateSql());

		// Translated joins: a plain table list, the ON conditions ANDed to the WHERE.
		parser.setTranslateJoins(true);
		assertEquals("SELECT DISTINCT  c.ID,COUNT(p.ID, p.X) AS N FROM items p,orders o,clients c"
				+ " WHERE ((c.NAME='a b' OR c.ID>5)) AND ((p.OID=o.ID) AND (o.CID=c.ID)) GROUP BY c.ID ORDER BY c.ID DESC",
				parser.RegenerateSql());

		// A single table, with or without an alias, may be followed straight by ORDER BY.
		SqlParser single = new SqlParser("ROWID");
		assertEquals(4, single.ParseSqlString("SELECT ID, NOMBRE FROM gen_clientes c ORDER BY NOMBRE"));
		assertEquals("SELECT   ID,NOMBRE FROM gen_clientes c ORDER BY NOMBRE", single.RegenerateSql());
		single = new SqlParser("ROWID");
		assertEquals(4, single.ParseSqlString("SELECT * FROM gen_clientes ORDER BY NOMBRE"));
		assertEquals("SELECT   * FROM gen_clientes ORDER BY NOMBRE", single.RegenerateSql());
	}

	@Test
	public void parsesFieldValuesOfInsertUpdateAndDelete() throws Exception
	{
		SqlParser insert = new SqlParser("ROWID");
		assertEquals(1, insert.ParseSqlString("INSERT INTO gen_clientes (ROWID, NOMBRE, TOTAL, NOTA) "
				+ "VALUES ('R1', 'O''Brien, Ana', ROUND(2.5, 0), NULL)"));
		assertEquals("gen_clientes", insert.GetTableName());
		assertEquals("R1", insert.GetRowId());
		assertEquals("'O''Brien, Ana'", insert.GetFieldValue("NOMBRE"));
		assertEquals("ROUND(2.5, 0)", insert.GetFieldValue("TOTAL"));
		assertEquals("NULL", insert.GetFieldValue("NOTA"));

		SqlParser update = new SqlParser("ROWID");
		assertEquals(3, update.ParseSqlString("UPDATE gen_clientes SET NOMBRE = 'Eva', TOTAL = TOTAL + 1 WHERE ROWID='R1'"));
		assertEquals("'Eva'", update.GetFieldValue("NOMBRE"));
		assertEquals("TOTAL + 1", update.GetFieldValue("TOTAL"));
		assertEquals("R1", update.GetRowId());
		assertEquals(" ROWID='R1'", SqlParser.getWhereOnlyFields(update.GetWhereSentence()));
		// The driver binds plain values but leaves expressions to SQL.
		assertNull(SqlParser.convertFieldsToContentValues(update.GetFields()));

		SqlParser delete = new SqlParser("ROWID");
		assertEquals(2, delete.ParseSqlString("DELETE FROM gen_clientes WHERE ROWID='R1'"));
		assertEquals("R1", delete.GetRowId());
		assertEquals("DELETE FROM gen_clientes  WHERE  ROWID='R1'", delete.RegenerateSql());
	}

	@Test
	public void rowIdIsNotTakenFromALaterComparison() throws Exception
	{
		SqlParser update = new SqlParser("ROWID");
		update.ParseSqlString("UPDATE gen_clientes SET NOMBRE='Eva' WHERE ROWID='R1' AND NOMBRE='Ana'");
		assertEquals("R1", update.GetRowId());

		SqlParser delete = new SqlParser("ROWID");
		delete.ParseSqlString("DELETE FROM gen_clientes WHERE ROWID='R1' AND NOMBRE='Ana'");
		assertEquals("R1", delete.GetRowId());
	}

	@Test
	public void parsesASentenceWrittenOnSeveralLines() throws Exception
	{
		SqlParser update = new SqlParser("ROWID");
		assertEquals(3, update.ParseSqlString("UPDATE gen_clientes\r\nSET NOMBRE='Eva'\nWHERE ROWID='R1'"));
		assertEquals("'Eva'", update.GetFieldValue("NOMBRE"));
		assertEquals("R1", update.GetRowId());
	}

	@Test
	public void serializedSentenceReadsBack() throws Exception
	{
		SqlParser update = new SqlParser("ROWID");
		update.ParseSqlString("UPDATE gen_clientes SET NOMBRE='Se\u00f1or Mu\u00f1oz', NOTA='' WHERE ROWID='R7'");
		byte[] data = update.Serialize();

		SqlParser read = new SqlParser("ROWID");
		assertTrue(read.Deserialize(data));
		assertEquals(3, read.GetSqlType());
		assertEquals("gen_clientes", read.GetTableName());
		assertEquals("'Se\u00f1or Mu\u00f1oz'", read.GetFieldValue("NOMBRE"));
		assertEquals("''", read.GetFieldValue("NOTA"));
		assertEquals("R7", read.GetRowId());
		assertEquals(update.RegenerateSql(), read.RegenerateSql());

		data[0] = 'X';
		assertFalse(read.Deserialize(data));
	}

	@Test
	public void rejectsMalformedSentences() throws Exception
	{
		SqlParser parser = new SqlParser("ROWID");
		assertEquals(-1, parser.ParseSqlString("MERGE INTO t VALUES (1)"));
		assertEquals(-1, parser.ParseSqlString("INSERT INTO t (A, B) VALUES (1)"));
		assertEquals(-1, parser.ParseSqlString("UPDATE t SET A='open WHERE ROWID=R1"));
		assertEquals(-1, parser.ParseSqlString("SELECT A) FROM t"));
		assertNull(parser.RegenerateSql());
	}
}
