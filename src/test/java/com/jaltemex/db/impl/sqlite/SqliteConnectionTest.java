package com.jaltemex.db.impl.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import com.jaltemex.db.DriverManager;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.Statement;
import com.pelvera.sqlmanage.SqlParser;

import java.io.File;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local database driver as the data layer uses it: a file database reached through DriverManager. */
@RunWith(RobolectricTestRunner.class)
public class SqliteConnectionTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private String createDatabase(String sName)
	{
		File file = new File(m_folder.getRoot(), sName);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE gen_clientes (ROWID TEXT PRIMARY KEY, NOMBRE TEXT, TOTAL INTEGER, ALTA TEXT)");
		db.close();
		return "sqlite:" + file.getAbsolutePath();
	}

	private static int execute(Statement stmt, String sSql) throws Exception
	{
		SqlParser parser = new SqlParser("ROWID");
		parser.ParseSqlString(sSql);
		return (Integer) stmt.execute(parser);
	}

	@Test
	public void insertsUpdatesAndQueriesAFileDatabase() throws Exception
	{
		String sConn = createDatabase("main.db");
		Connection conn = DriverManager.getConnection(sConn, "", "", false);
		assertSame(conn, DriverManager.getConnection(sConn, "", "", true));
		Statement stmt = conn.createStatement();

		assertEquals(1, execute(stmt, "INSERT INTO gen_clientes (ROWID,NOMBRE,TOTAL,ALTA) VALUES ('R1','O''Brien',5,'2024-03-01 10:20:30')"));
		assertEquals(1L, conn.LastInsertedRowId());
		execute(stmt, "INSERT INTO gen_clientes (ROWID,NOMBRE,TOTAL) VALUES ('R2','Eva',1)");
		// Plain values are bound; an expression goes to SQL as written.
		assertEquals(1, execute(stmt, "UPDATE gen_clientes SET NOMBRE='Ana' WHERE ROWID='R2'"));
		assertEquals(1L, conn.LastRowsAffected());
		execute(stmt, "UPDATE gen_clientes SET TOTAL=TOTAL+2 WHERE ROWID='R1'");
		// A thread that ran no operation yet (a maintenance action's) reads none
		final long[] nOther = new long[1];
		Thread t = new Thread(() -> nOther[0] = conn.LastRowsAffected());
		t.start();
		t.join();
		assertEquals(-1L, nOther[0]);

		ResultSet rs = conn.executeQuery("SELECT ROWID, NOMBRE, TOTAL, ALTA FROM gen_clientes ORDER BY ROWID");
		assertTrue(rs.next());
		assertEquals("R1", rs.getString(1));
		assertEquals("O'Brien", rs.getString("NOMBRE"));
		assertEquals(7L, rs.getValue("TOTAL", 0));
		assertNull(rs.getValue("MISSING", 1));
		Calendar alta = Calendar.getInstance();
		alta.setTime(rs.getDate("ALTA"));
		assertEquals(2024, alta.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, alta.get(Calendar.MONTH));
		assertEquals(20, alta.get(Calendar.MINUTE));
		assertTrue(rs.next());
		assertEquals("Ana", rs.getString("NOMBRE"));
		assertNull(rs.getDate("ALTA"));
		assertFalse(rs.next());
		assertTrue(rs.EOF());
		rs.close();
	}

	@Test
	public void reportsDatabaseErrors() throws Exception
	{
		assertNull(DriverManager.getConnection("odbc:main", "", "", false));
		try {
			DriverManager.getConnection("sqlite:" + new File(m_folder.getRoot(), "absent.db").getAbsolutePath(), "", "", false);
			fail("a missing database file must not open");
		} catch (Exception e) {
			// expected
		}

		Connection conn = DriverManager.getConnection(createDatabase("errors.db"), "", "", false);
		Statement stmt = conn.createStatement();
		execute(stmt, "INSERT INTO gen_clientes (ROWID,NOMBRE) VALUES ('R1','Ana')");
		try {
			execute(stmt, "INSERT INTO gen_clientes (ROWID,NOMBRE) VALUES ('R1','Eva')");
			fail("a duplicate key must fail");
		} catch (SQLException e) {
			assertEquals(-1L, conn.LastInsertedRowId());
		}
		try {
			conn.executeQuery("SELECT NOMBRE FROM gen_proveedores");
			fail("a missing table must fail");
		} catch (SQLException e) {
			// expected
		}
	}
}
