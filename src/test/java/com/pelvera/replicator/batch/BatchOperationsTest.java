package com.pelvera.replicator.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A batch of SQL operations written to the replicator's wire form and read back. */
@RunWith(RobolectricTestRunner.class)
public class BatchOperationsTest
{
	@Test
	public void writesAndReadsAnSqlBatch() throws Exception
	{
		LangModule lang = new LangModule();
		BatchOperations batch = new BatchOperations(1, "ROWID", lang);
		SqlData insert = new SqlData("ROWID");
		insert.ParseSqlString("INSERT INTO gen_clientes (ID,NOMBRE) VALUES (5,'Ana')");
		insert.setRecordId(7);
		insert.setOperId("101");
		batch.AddOperation(insert);
		SqlData update = new SqlData("ROWID");
		update.ParseSqlString("UPDATE gen_clientes SET NOMBRE='Eva' WHERE ID=5");
		update.setOperId("102");
		batch.AddOperation(update);
		byte[] data = batch.Write();

		BatchOperations read = new BatchOperations(1, "ROWID", lang);
		assertTrue(read.Read(new LittleEndianDataInputStream(new ByteArrayInputStream(data))));
		assertEquals(2, read.getHeader().getNumOpers());
		SqlData first = read.GetNextOperation();
		assertEquals(7, first.getRecordId());
		assertEquals("101", first.getOperId());
		assertEquals("gen_clientes", first.getTableName());
		assertEquals("'Ana'", first.GetFieldValue("NOMBRE"));
		SqlData second = read.GetNextOperation();
		assertEquals("'Eva'", second.GetFieldValue("NOMBRE"));
		assertNull(read.GetNextOperation());
	}
}
