package com.pelvera.replicator;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jaltemex.db.DriverManager;
import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.db.commons.Connection;
import com.pelvera.replicator.batch.BatchOperations;
import com.pelvera.replicator.batch.LangModule;
import com.pelvera.replicator.batch.LittleEndianDataInputStream;
import com.pelvera.replicator.batch.SqlData;
import com.pelvera.replicator.protocol.RplCommand;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The replication cycle of one application: log on, send the operations queued in the app
 * database's master_replica_queue as replicator.batch batches (RplCommand.CMD_SEND_BATCH), then ask
 * for the server's operations after the last one received (RplCommand.CMD_RECEIVE_BATCH) and apply
 * them to the app database, counting records sent (TX) and received (RX). One instance per
 * application name.
 */
public class RplService
{
	/** Batch format version (2 carries dmIdPr and options per operation). */
	public static final int BATCH_VERSION = 2;
	/** Operations per batch sent or asked for. */
	public static final int MAX_OPERS_PER_BATCH = 50;
	/** Batches per direction in one cycle, so that a long backlog doesn't hold the cycle forever. */
	private static final int MAX_BATCHES_PER_CYCLE = 200;

	private static final Hashtable<String, RplService> s_lstInstances = new Hashtable<String, RplService>();

	private XOneApplicationDescriptor m_app;
	private volatile boolean m_bRunning;
	private int m_nRecordsRX;
	private int m_nRecordsTX;
	private int m_nSessionRX;
	private int m_nSessionTX;
	private Context m_context;

	private RplService(XOneApplicationDescriptor app)
	{
		m_app = app;
	}

	/**
	 * The service of the descriptor's application; later calls hand the newest descriptor to it.
	 * Null for a null descriptor or one without name.
	 */
	public static RplService getInstance(XOneApplicationDescriptor app)
	{
		if (app == null || app.getAppName() == null)
			return null;
		synchronized (s_lstInstances)
		{
			RplService srv = s_lstInstances.get(app.getAppName());
			if (srv == null)
			{
				srv = new RplService(app);
				s_lstInstances.put(app.getAppName(), srv);
			}
			else if (!srv.m_bRunning)
				srv.m_app = app;
			return srv;
		}
	}

	public boolean isRunning()
	{
		return m_bRunning;
	}

	public boolean getFilesSupport()
	{
		return m_app.getFilesSupport();
	}

	/** Records received since this service was made. */
	public int getRecordsRX()
	{
		return m_nRecordsRX;
	}

	/** Records sent since this service was made. */
	public int getRecordsTX()
	{
		return m_nRecordsTX;
	}

	/**
	 * One whole cycle. Returns false when the server can't be reached, refuses the logon or a
	 * batch fails; what was done before the failure stays done.
	 */
	public boolean runCycle(Context context, BatteryData battery)
	{
		synchronized (this)
		{
			if (m_bRunning)
				return false;
			m_bRunning = true;
		}
		m_context = context;
		m_nSessionRX = 0;
		m_nSessionTX = 0;
		String sAppName = m_app.getAppName();
		boolean bResult = false;
		try
		{
			RplLogger.WidgetInfo(context, sAppName, "Replicando...", RplUtils.SHARED_STATUS_REPLICAWAIT);
			if (m_app.getLogLevel() > 0)
				RplLogger.LogFine(context, sAppName, " *** RPL: Start cycle.", true);

			SQLiteDatabase db = openAppDatabase();
			if (db == null)
			{
				fail("No database found for application " + sAppName + ".");
				return false;
			}
			if (!m_app.isValidSid() && !m_app.doLogon(battery))
			{
				fail(TextUtils.isEmpty(m_app.getLastError()) ? "Logon error." : m_app.getLastError());
				return false;
			}
			if (!sendOperations(db, battery) || !receiveOperations(db, battery))
				return false;

			saveCounters();
			RplLogger.WidgetInfo(context, sAppName, "TX: " + m_nSessionTX + " RX: " + m_nSessionRX, RplUtils.SHARED_STATUS_REPLICAOK);
			RplLogger.LogFine(context, sAppName, " *** RPL: End cycle. TX: " + m_nSessionTX + " RX: " + m_nSessionRX, m_app.getLogLevel() > 0);
			bResult = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			fail(ex.getMessage());
		}
		finally
		{
			if (!m_app.isKeepSession() && m_app.isValidSid())
				m_app.logoff();
			m_app.setReplicaStatus("end");
			m_bRunning = false;
		}
		return bResult;
	}

	private void fail(String sMessage)
	{
		if (sMessage == null)
			sMessage = "Replica error.";
		m_app.setLastError(sMessage);
		RplLogger.WidgetInfo(m_context, m_app.getAppName(), sMessage, RplUtils.SHARED_STATUS_REPLICAERROR);
		RplLogger.LogError(m_context, m_app.getAppName(), " *** RPL ERROR: " + sMessage, true);
	}

	private SQLiteDatabase openAppDatabase() throws Exception
	{
		String sConn = m_app.getDatabaseConnString();
		if (TextUtils.isEmpty(sConn))
			return null;
		Connection conn = DriverManager.getConnection(sConn, null, null, false);
		if (!(conn instanceof SqliteConnection))
			return null;
		return ((SqliteConnection) conn).getDatabase();
	}

	/**
	 * Sends the command; a reply saying the session is gone gets one new logon and one retry.
	 * Null when the server can't be reached.
	 */
	private RplCommand sendWithSession(RplCommand cmd, BatteryData battery) throws Exception
	{
		cmd.setSID(m_app.get_sid());
		RplCommand reply = m_app.transferCommand(cmd);
		if (reply != null && reply.getRetStatus() == RplCommand.STATUS_NO_SESSION)
		{
			m_app.cleanKeysPersistStorage();
			if (!m_app.doLogon(battery))
				return reply;
			cmd.setSID(m_app.get_sid());
			reply = m_app.transferCommand(cmd);
		}
		return reply;
	}

	// ---- TX ----

	private static class QueuedOper
	{
		long nId;
		SqlData data;
	}

	private boolean sendOperations(SQLiteDatabase db, BatteryData battery) throws Exception
	{
		SqlMapper mapper = createMapper();
		for (int nBatch = 0; nBatch < MAX_BATCHES_PER_CYCLE; nBatch++)
		{
			List<QueuedOper> lstOpers = readQueue(db);
			if (lstOpers.size() == 0)
				return true;

			BatchOperations batch = new BatchOperations(BATCH_VERSION, m_app.getRowIdFieldName(), new LangModule());
			for (QueuedOper oper : lstOpers)
			{
				addMappings(mapper, oper.data);
				batch.AddOperation(oper.data);
			}
			RplCommand cmd = new RplCommand();
			cmd.setCommand(RplCommand.CMD_SEND_BATCH);
			cmd.setParam("opers", String.valueOf(lstOpers.size()));
			cmd.setParam("version", String.valueOf(BATCH_VERSION));
			cmd.setBinParam("batch", batch.Write());

			RplCommand reply = sendWithSession(cmd, battery);
			if (reply == null)
			{
				fail(TextUtils.isEmpty(m_app.getLastError()) ? "No reply from the replica server." : m_app.getLastError());
				return false;
			}
			if (reply.getRetStatus() != RplCommand.STATUS_OK)
			{
				fail("Send error (" + reply.getRetStatus() + "): " + reply.getStringResult());
				return false;
			}
			// The server took the whole batch: drop it from the queue.
			db.beginTransaction();
			try
			{
				for (QueuedOper oper : lstOpers)
					db.delete("master_replica_queue", "ID=?", new String[] { String.valueOf(oper.nId) });
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
			m_nRecordsTX += lstOpers.size();
			m_nSessionTX += lstOpers.size();
			m_app.setLastOperSent(lstOpers.get(lstOpers.size() - 1).data.getOperId());
			if (m_app.getLogLevel() > 0)
				RplLogger.LogFine(m_context, m_app.getAppName(), " *** RPL: Sent " + lstOpers.size() + " operations.", true);
		}
		return true;
	}

	/**
	 * The next committed operations of the queue, oldest first. Rows of an open transaction
	 * (SESSIONID set) wait; a queue without that column has none.
	 */
	private List<QueuedOper> readQueue(SQLiteDatabase db) throws Exception
	{
		String sRowId = m_app.getRowIdFieldName();
		String sSql = m_app.getSqlFieldName();
		String sSelect = "SELECT ID," + sRowId + ",OPERID,TIMESTAMP,OPER," + sSql + " FROM master_replica_queue";
		String sLimit = " ORDER BY ID LIMIT " + MAX_OPERS_PER_BATCH;
		Cursor cur;
		try
		{
			cur = db.rawQuery(sSelect + " WHERE SESSIONID IS NULL OR SESSIONID=0" + sLimit, null);
		}
		catch (Exception ex)
		{
			cur = db.rawQuery(sSelect + sLimit, null);
		}
		ArrayList<QueuedOper> lst = new ArrayList<QueuedOper>();
		try
		{
			while (cur.moveToNext())
			{
				QueuedOper oper = new QueuedOper();
				oper.nId = cur.getLong(0);
				SqlData data = new SqlData(sRowId);
				String sText = cur.getString(5);
				if (TextUtils.isEmpty(sText) || data.ParseSqlString(sText) == -1)
				{
					// An operation that can't be parsed would block the queue for ever.
					RplLogger.LogError(m_context, m_app.getAppName(), " *** RPL: Discarding unparsable queued operation " + oper.nId + ": " + sText, true);
					db.delete("master_replica_queue", "ID=?", new String[] { String.valueOf(oper.nId) });
					continue;
				}
				data.setRecordId((int) oper.nId);
				data.setOperId(TextUtils.isEmpty(cur.getString(2)) ? String.valueOf(oper.nId) : cur.getString(2));
				data.setTimestamp(cur.getString(3));
				oper.data = data;
				lst.add(oper);
			}
		}
		finally
		{
			cur.close();
		}
		return lst;
	}

	private SqlMapper createMapper()
	{
		try
		{
			Connection conn = DriverManager.getConnection(m_app.getDatabaseConnString(), null, null, false);
			SqlMapper mapper = new SqlMapper(m_app.getRowIdFieldName());
			if (mapper.Initialize(conn, false))
				return mapper;
		}
		catch (Exception ex)
		{
			// No Rl table: the operations go without mappings.
		}
		return null;
	}

	/**
	 * Marks the fields of the operation that point to other tables' rows: field -> "T2.F2".
	 */
	private static void addMappings(SqlMapper mapper, SqlData data)
	{
		if (mapper == null || data.getTableName() == null)
			return;
		TableMapping map = mapper.GetTableMapping(data.getTableName());
		if (map == null || data.getParser().GetFields() == null)
			return;
		for (String sField : data.getParser().GetFields().keySet())
		{
			List<TableMapping.FieldMapping> lst = map.GetFieldMappings(sField);
			if (lst != null && lst.size() > 0)
				data.getMappings().put(sField, lst.get(0).getTable2() + "." + lst.get(0).getField2());
		}
	}

	// ---- RX ----

	private boolean receiveOperations(SQLiteDatabase db, BatteryData battery) throws Exception
	{
		for (int nBatch = 0; nBatch < MAX_BATCHES_PER_CYCLE; nBatch++)
		{
			int nLastId = m_app.getLastReceivedRecordId();
			RplCommand cmd = new RplCommand();
			cmd.setCommand(RplCommand.CMD_RECEIVE_BATCH);
			cmd.setParam("lastid", String.valueOf(nLastId));
			cmd.setParam("max", String.valueOf(MAX_OPERS_PER_BATCH));
			cmd.setParam("version", String.valueOf(BATCH_VERSION));

			RplCommand reply = sendWithSession(cmd, battery);
			if (reply == null)
			{
				fail(TextUtils.isEmpty(m_app.getLastError()) ? "No reply from the replica server." : m_app.getLastError());
				return false;
			}
			if (reply.getRetStatus() != RplCommand.STATUS_OK)
			{
				fail("Receive error (" + reply.getRetStatus() + "): " + reply.getStringResult());
				return false;
			}
			byte[] data = reply.getBinParam("batch");
			if (data == null || data.length == 0)
				return true;

			int nApplied = applyBatch(db, data, nLastId);
			m_nRecordsRX += nApplied;
			m_nSessionRX += nApplied;
			if (m_app.getLogLevel() > 0)
				RplLogger.LogFine(m_context, m_app.getAppName(), " *** RPL: Received " + nApplied + " operations.", true);

			String sPending = reply.getParam("pending");
			if (TextUtils.isEmpty(sPending) || Integer.parseInt(sPending) <= 0)
				return true;
		}
		return true;
	}

	/**
	 * Applies the batch's operations in one transaction and moves the last received record id on.
	 * An operation that fails is logged and skipped, so that one bad row does not stop the rest.
	 */
	private int applyBatch(SQLiteDatabase db, byte[] data, int nLastId) throws Exception
	{
		BatchOperations batch = new BatchOperations(BATCH_VERSION, m_app.getRowIdFieldName(), new LangModule());
		batch.setIsResponse(true);
		if (!batch.Read(new LittleEndianDataInputStream(new ByteArrayInputStream(data))))
			throw new Exception("Empty batch from the replica server.");
		int nApplied = 0;
		int nMaxId = nLastId;
		String sLastOper = null;
		db.beginTransaction();
		try
		{
			SqlData oper;
			while ((oper = batch.GetNextOperation()) != null)
			{
				if (oper.getRecordId() > nLastId)
				{
					String sSql = oper.RegenerateSql();
					try
					{
						db.execSQL(sSql);
						nApplied++;
					}
					catch (Exception ex)
					{
						RplLogger.LogError(m_context, m_app.getAppName(), " *** RPL: Error applying operation " + oper.getOperId() + ": " + ex.getMessage(), true);
					}
				}
				if (oper.getRecordId() > nMaxId)
					nMaxId = oper.getRecordId();
				sLastOper = oper.getOperId();
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
		m_app.setLastReceivedRecordId(nMaxId);
		if (sLastOper != null)
			m_app.setLastOperReceived(sLastOper);
		return nApplied;
	}

	/**
	 * Totals (rx, tx) and last-session counts (rxsession, txsession) in the preferences that the
	 * replica console and the script object read.
	 */
	private void saveCounters()
	{
		if (m_context == null)
			return;
		SharedPreferences prefs = m_context.getSharedPreferences(RplUtils.SHARED_NAME + "." + m_app.getAppName(), Context.MODE_PRIVATE);
		prefs.edit()
				.putInt(RplUtils.SHARED_RX, prefs.getInt(RplUtils.SHARED_RX, 0) + m_nSessionRX)
				.putInt(RplUtils.SHARED_TX, prefs.getInt(RplUtils.SHARED_TX, 0) + m_nSessionTX)
				.putInt(RplUtils.SHARED_RX_SESSION, m_nSessionRX)
				.putInt(RplUtils.SHARED_TX_SESSION, m_nSessionTX)
				.putString(RplUtils.SHARED_DATE, RplUtils.DATE_FORMAT_SPAIN.format(new java.util.Date()))
				.commit();
	}
}
