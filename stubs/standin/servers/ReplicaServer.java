/*
 * Stand-in server (not part of the program): a replica server on 127.0.0.1 speaking the protocol
 * that replicator.protocol.RplCommand's Javadoc defines (one framed command per TCP connection,
 * "XRPL", version 1, little-endian body, CRC-32 check word; the server answers one frame and
 * closes). The frames are read and written here on their own, from that description; the SQL
 * batches inside them use the replicator.batch format through its classes.
 *
 * Commands: 1 logon (licence "lic" of the 24-character form, nothing else judged; else status 21),
 * 2 logoff, 3 a batch of the device's operations (applied to this server's SQLite database, a
 * missing table or column made on the way, and held for the other devices), 4 the operations held
 * for the device after "lastid", 15/16 a file upload in blocks, each block's "crc" checked (status
 * 22 on a mismatch); whole files land in getFilesDir(). Commands other than logon need the
 * session id that logon gave (else status 20).
 *
 * Runs where android's SQLite does (Robolectric in tests and in the start command):
 * ReplicaServer.start(dbFile, filesDir, port); the app's license.ini points at it with
 * ServerADDR=127.0.0.1 and Port=getPort().
 */
package standin.servers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvera.replicator.batch.BatchOperations;
import com.pelvera.replicator.batch.LangModule;
import com.pelvera.replicator.batch.LittleEndianDataInputStream;
import com.pelvera.replicator.batch.SqlData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

public class ReplicaServer {
	public static final int STATUS_OK = 0;
	public static final int STATUS_NO_SESSION = 20;
	public static final int STATUS_LOGON_REFUSED = 21;
	public static final int STATUS_BAD_CRC = 22;
	public static final int STATUS_BAD_COMMAND = 23;
	public static final int STATUS_BATCH_ERROR = 24;
	private static final int LICENSE_LENGTH = 24;
	private static final int MAX_BODY = 64 * 1024 * 1024;

	private final SQLiteDatabase m_db;
	private final File m_filesDir;
	private ServerSocket m_socket;
	private Thread m_thread;
	private volatile boolean m_bStop;
	private final Map<String, String> m_sessions = new ConcurrentHashMap<String, String>();
	private final Map<Integer, Upload> m_uploads = new ConcurrentHashMap<Integer, Upload>();
	private int m_nNextUpload = 1;
	private final List<String> m_log = new ArrayList<String>();
	private final SecureRandom m_random = new SecureRandom();

	private static class Upload {
		String sName;
		int nBlocks;
		final TreeMap<Integer, byte[]> blocks = new TreeMap<Integer, byte[]>();
	}

	private static class Frame {
		int nCommand;
		int nStatus;
		String sResult;
		byte[] sid;
		final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		final LinkedHashMap<String, byte[]> bins = new LinkedHashMap<String, byte[]>();
	}

	private ReplicaServer(File dbFile, File filesDir) {
		dbFile.getParentFile().mkdirs();
		m_db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
		m_db.execSQL("CREATE TABLE IF NOT EXISTS rpl_server_queue (ID INTEGER PRIMARY KEY AUTOINCREMENT, SOURCE TEXT, TARGET TEXT, OPERID TEXT, TS TEXT, SQL TEXT)");
		m_filesDir = filesDir;
		m_filesDir.mkdirs();
	}

	/** Starts on 127.0.0.1 at nPort (0: a free port), with its database in dbFile and received files in filesDir. */
	public static ReplicaServer start(File dbFile, File filesDir, int nPort) throws Exception {
		ReplicaServer srv = new ReplicaServer(dbFile, filesDir);
		srv.m_socket = new ServerSocket(nPort, 50, InetAddress.getByName("127.0.0.1"));
		srv.m_thread = new Thread(srv::acceptLoop, "standin-replica-server");
		srv.m_thread.setDaemon(true);
		srv.m_thread.start();
		return srv;
	}

	public int getPort() {
		return m_socket.getLocalPort();
	}

	public File getFilesDir() {
		return m_filesDir;
	}

	public void stop() {
		m_bStop = true;
		try {
			m_socket.close();
			m_thread.join(5000);
		} catch (Exception ignored) {
		}
		synchronized (m_db) {
			m_db.close();
		}
	}

	/** One line per command served: "command status" (e.g. "1 0", "16 22"). */
	public List<String> getLog() {
		synchronized (m_log) {
			return new ArrayList<String>(m_log);
		}
	}

	/**
	 * Puts an operation on the server's side: applies it to the server's database and holds it
	 * for the device of that licence (every device for null).
	 */
	public void putOperation(String sLicense, String sSql) throws Exception {
		synchronized (m_db) {
			applySql(sSql);
			ContentValues cv = new ContentValues();
			cv.put("TARGET", sLicense);
			cv.put("SQL", sSql);
			cv.put("TS", new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(new java.util.Date()));
			long nId = m_db.insertOrThrow("rpl_server_queue", null, cv);
			m_db.execSQL("UPDATE rpl_server_queue SET OPERID=? WHERE ID=?", new Object[] { "S" + nId, nId });
		}
	}

	/** Rows of a query on the server's database, values as text. */
	public List<Map<String, String>> query(String sSql, String... args) {
		List<Map<String, String>> lst = new ArrayList<Map<String, String>>();
		synchronized (m_db) {
			try (Cursor c = m_db.rawQuery(sSql, args)) {
				while (c.moveToNext()) {
					Map<String, String> row = new LinkedHashMap<String, String>();
					for (int i = 0; i < c.getColumnCount(); i++)
						row.put(c.getColumnName(i), c.getString(i));
					lst.add(row);
				}
			}
		}
		return lst;
	}

	// ------------------------------------------------------------------------------------------

	private void acceptLoop() {
		while (!m_bStop) {
			try {
				Socket s = m_socket.accept();
				Thread t = new Thread(() -> serve(s), "standin-replica-conn");
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				if (!m_bStop)
					e.printStackTrace();
			}
		}
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(30000);
			InputStream is = s.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int nFrame = -1;
			while (nFrame < 0 || bos.size() < nFrame) {
				int n = is.read(buf);
				if (n < 0)
					break;
				bos.write(buf, 0, n);
				if (nFrame < 0 && bos.size() >= 12) {
					int nBody = le(bos.toByteArray(), 8);
					if (nBody < 0 || nBody > MAX_BODY)
						throw new Exception("bad body length " + nBody);
					nFrame = 12 + nBody + 4;
				}
			}
			Frame reply = new Frame();
			Frame req = null;
			try {
				req = readFrame(bos.toByteArray());
				reply.nCommand = req.nCommand;
				handle(req, reply);
			} catch (CrcException e) {
				reply.nStatus = STATUS_BAD_CRC;
				reply.sResult = e.getMessage();
			} catch (Exception e) {
				reply.nStatus = STATUS_BAD_COMMAND;
				reply.sResult = String.valueOf(e.getMessage());
			}
			synchronized (m_log) {
				m_log.add((req == null ? "?" : String.valueOf(req.nCommand)) + " " + reply.nStatus);
			}
			OutputStream os = s.getOutputStream();
			os.write(writeFrame(reply));
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (Exception ignored) {
			}
		}
	}

	private static class CrcException extends Exception {
		CrcException(String s) {
			super(s);
		}
	}

	private void handle(Frame req, Frame reply) throws Exception {
		if (req.nCommand == 1) {
			String sLic = req.params.get("lic");
			if (sLic == null || sLic.length() != LICENSE_LENGTH) {
				reply.nStatus = STATUS_LOGON_REFUSED;
				reply.sResult = "Invalid licence number.";
				return;
			}
			byte[] sid = new byte[16];
			m_random.nextBytes(sid);
			m_sessions.put(hex(sid), sLic);
			reply.sid = sid;
			return;
		}
		String sLic = req.sid == null ? null : m_sessions.get(hex(req.sid));
		if (sLic == null) {
			reply.nStatus = STATUS_NO_SESSION;
			reply.sResult = "No session.";
			return;
		}
		switch (req.nCommand) {
		case 2:
			m_sessions.remove(hex(req.sid));
			break;
		case 3:
			receiveBatch(sLic, req, reply);
			break;
		case 4:
			sendBatch(sLic, req, reply);
			break;
		case 15:
			fileStart(req, reply);
			break;
		case 16:
			fileBlock(req, reply);
			break;
		default:
			reply.nStatus = STATUS_BAD_COMMAND;
			reply.sResult = "Unknown command " + req.nCommand;
		}
	}

	private void receiveBatch(String sLic, Frame req, Frame reply) throws Exception {
		byte[] data = req.bins.get("batch");
		int nVersion = Integer.parseInt(param(req, "version", "2"));
		BatchOperations batch = new BatchOperations(nVersion, "ROWID", new LangModule());
		if (data == null || !batch.Read(new LittleEndianDataInputStream(new ByteArrayInputStream(data)))) {
			reply.nStatus = STATUS_BATCH_ERROR;
			reply.sResult = "No batch.";
			return;
		}
		int nApplied = 0;
		String sLast = null;
		synchronized (m_db) {
			SqlData oper;
			while ((oper = batch.GetNextOperation()) != null) {
				String sSql = oper.RegenerateSql();
				applySql(sSql);
				ContentValues cv = new ContentValues();
				cv.put("SOURCE", sLic);
				cv.put("OPERID", oper.getOperId());
				cv.put("TS", oper.getTimestamp());
				cv.put("SQL", sSql);
				m_db.insertOrThrow("rpl_server_queue", null, cv);
				nApplied++;
				sLast = oper.getOperId();
			}
		}
		reply.params.put("applied", String.valueOf(nApplied));
		if (sLast != null)
			reply.params.put("lastoper", sLast);
	}

	private void sendBatch(String sLic, Frame req, Frame reply) throws Exception {
		long nLast = Long.parseLong(param(req, "lastid", "0"));
		int nMax = Integer.parseInt(param(req, "max", "50"));
		int nVersion = Integer.parseInt(param(req, "version", "2"));
		String sWhere = " FROM rpl_server_queue WHERE ID>? AND (TARGET IS NULL OR TARGET=?) AND (SOURCE IS NULL OR SOURCE<>?)";
		String[] args = { String.valueOf(nLast), sLic, sLic };
		List<Map<String, String>> rows = query("SELECT ID,OPERID,TS,SQL" + sWhere + " ORDER BY ID LIMIT ?", String.valueOf(nLast), sLic, sLic, String.valueOf(nMax));
		if (rows.isEmpty())
			return;
		BatchOperations batch = new BatchOperations(nVersion, "ROWID", new LangModule());
		for (Map<String, String> row : rows) {
			SqlData data = new SqlData("ROWID");
			data.ParseSqlString(row.get("SQL"));
			data.setRecordId(Integer.parseInt(row.get("ID")));
			data.setOperId(row.get("OPERID") == null ? row.get("ID") : row.get("OPERID"));
			data.setTimestamp(row.get("TS"));
			batch.AddOperation(data);
		}
		reply.bins.put("batch", batch.Write());
		String sLastId = rows.get(rows.size() - 1).get("ID");
		args[0] = sLastId;
		reply.params.put("pending", query("SELECT COUNT(*) AS N" + sWhere, args).get(0).get("N"));
	}

	/**
	 * Runs the SQL on the server's database, first making the table, or the columns, that it
	 * names and the database lacks.
	 */
	private void applySql(String sSql) throws Exception {
		SqlData data = new SqlData("ROWID");
		if (data.ParseSqlString(sSql) != -1 && data.getTableName() != null) {
			String sTable = data.getTableName();
			List<String> cols = new ArrayList<String>();
			if (data.getParser().GetFields() != null)
				cols.addAll(data.getParser().GetFields().keySet());
			List<String> have = new ArrayList<String>();
			try (Cursor c = m_db.rawQuery("PRAGMA table_info(" + quote(sTable) + ")", null)) {
				while (c.moveToNext())
					have.add(c.getString(1).toUpperCase(Locale.US));
			}
			if (have.isEmpty()) {
				StringBuilder sb = new StringBuilder("CREATE TABLE " + quote(sTable) + " (");
				boolean bFirst = true;
				for (String sCol : cols) {
					sb.append(bFirst ? "" : ",").append(quote(sCol));
					bFirst = false;
				}
				if (bFirst)
					sb.append("ID");
				m_db.execSQL(sb.append(")").toString());
			} else {
				for (String sCol : cols) {
					if (!have.contains(sCol.toUpperCase(Locale.US)))
						m_db.execSQL("ALTER TABLE " + quote(sTable) + " ADD COLUMN " + quote(sCol));
				}
			}
		}
		m_db.execSQL(sSql);
	}

	private void fileStart(Frame req, Frame reply) throws Exception {
		String sName = req.params.get("file");
		int nBlocks = Integer.parseInt(param(req, "blocks", "0"));
		if (sName == null || sName.contains("/") || sName.contains("\\") || nBlocks <= 0) {
			reply.nStatus = STATUS_BAD_COMMAND;
			reply.sResult = "Bad file params.";
			return;
		}
		// An upload of the same file not finished yet resumes at its first missing block.
		Integer nId = null;
		Upload up = null;
		for (Map.Entry<Integer, Upload> e : m_uploads.entrySet()) {
			if (e.getValue().sName.equals(sName) && e.getValue().nBlocks == nBlocks) {
				nId = e.getKey();
				up = e.getValue();
			}
		}
		if (up == null) {
			up = new Upload();
			up.sName = sName;
			up.nBlocks = nBlocks;
			synchronized (this) {
				nId = m_nNextUpload++;
			}
			m_uploads.put(nId, up);
		}
		int nLb = 0;
		while (up.blocks.containsKey(nLb))
			nLb++;
		reply.params.put("lb", String.valueOf(nLb));
		reply.params.put("id", String.valueOf(nId));
	}

	private void fileBlock(Frame req, Frame reply) throws Exception {
		Upload up = m_uploads.get(Integer.valueOf(param(req, "id", "-1")));
		byte[] data = req.bins.get("data");
		int nBlock = Integer.parseInt(param(req, "block", "-1"));
		if (up == null || data == null || nBlock < 0 || nBlock >= up.nBlocks) {
			reply.nStatus = STATUS_BAD_COMMAND;
			reply.sResult = "Unknown upload or block.";
			return;
		}
		CRC32 crc = new CRC32();
		crc.update(data);
		if (!String.format("%08X", crc.getValue()).equalsIgnoreCase(param(req, "crc", ""))) {
			reply.nStatus = STATUS_BAD_CRC;
			reply.sResult = "Block CRC mismatch.";
			return;
		}
		if (Integer.parseInt(param(req, "blocksize", "-1")) != data.length) {
			reply.nStatus = STATUS_BAD_COMMAND;
			reply.sResult = "Block size mismatch.";
			return;
		}
		up.blocks.put(nBlock, data);
		if (up.blocks.size() == up.nBlocks) {
			try (FileOutputStream fos = new FileOutputStream(new File(m_filesDir, up.sName))) {
				for (byte[] b : up.blocks.values())
					fos.write(b);
			}
			m_uploads.values().remove(up);
		}
	}

	// ---- frames ----

	private static Frame readFrame(byte[] data) throws Exception {
		if (data.length < 16 || data[0] != 'X' || data[1] != 'R' || data[2] != 'P' || data[3] != 'L')
			throw new Exception("Not a replica command.");
		if (le(data, 4) != 1)
			throw new Exception("Protocol version " + le(data, 4));
		int nBody = le(data, 8);
		if (data.length < 12 + nBody + 4)
			throw new Exception("Short command.");
		CRC32 crc = new CRC32();
		crc.update(data, 12, nBody);
		if ((int) crc.getValue() != le(data, 12 + nBody))
			throw new CrcException("Command CRC mismatch.");
		ByteBuffer bb = ByteBuffer.wrap(data, 12, nBody).slice().order(ByteOrder.LITTLE_ENDIAN);
		Frame f = new Frame();
		f.nCommand = bb.getInt();
		f.nStatus = bb.getInt();
		f.sResult = str(bb);
		f.sid = bin(bb);
		for (int i = bb.getInt(); i > 0; i--)
			f.params.put(str(bb), str(bb));
		for (int i = bb.getInt(); i > 0; i--)
			f.bins.put(str(bb), bin(bb));
		return f;
	}

	private static byte[] writeFrame(Frame f) {
		ByteBuffer body = ByteBuffer.allocate(bodySize(f)).order(ByteOrder.LITTLE_ENDIAN);
		body.putInt(f.nCommand).putInt(f.nStatus);
		putBin(body, f.sResult == null ? null : f.sResult.getBytes(StandardCharsets.UTF_8));
		putBin(body, f.sid);
		body.putInt(f.params.size());
		for (Map.Entry<String, String> e : f.params.entrySet()) {
			putBin(body, e.getKey().getBytes(StandardCharsets.UTF_8));
			putBin(body, e.getValue().getBytes(StandardCharsets.UTF_8));
		}
		body.putInt(f.bins.size());
		for (Map.Entry<String, byte[]> e : f.bins.entrySet()) {
			putBin(body, e.getKey().getBytes(StandardCharsets.UTF_8));
			putBin(body, e.getValue());
		}
		byte[] b = body.array();
		CRC32 crc = new CRC32();
		crc.update(b);
		ByteBuffer out = ByteBuffer.allocate(16 + b.length).order(ByteOrder.LITTLE_ENDIAN);
		out.put(new byte[] { 'X', 'R', 'P', 'L' }).putInt(1).putInt(b.length).put(b).putInt((int) crc.getValue());
		return out.array();
	}

	private static int bodySize(Frame f) {
		int n = 8 + 4 + len(f.sResult == null ? null : f.sResult.getBytes(StandardCharsets.UTF_8)) + 4 + len(f.sid) + 4 + 4;
		for (Map.Entry<String, String> e : f.params.entrySet())
			n += 8 + e.getKey().getBytes(StandardCharsets.UTF_8).length + e.getValue().getBytes(StandardCharsets.UTF_8).length;
		for (Map.Entry<String, byte[]> e : f.bins.entrySet())
			n += 8 + e.getKey().getBytes(StandardCharsets.UTF_8).length + e.getValue().length;
		return n;
	}

	private static int len(byte[] b) {
		return b == null ? 0 : b.length;
	}

	private static void putBin(ByteBuffer bb, byte[] b) {
		bb.putInt(b == null ? -1 : b.length);
		if (b != null)
			bb.put(b);
	}

	private static byte[] bin(ByteBuffer bb) {
		int n = bb.getInt();
		if (n < 0)
			return null;
		byte[] b = new byte[n];
		bb.get(b);
		return b;
	}

	private static String str(ByteBuffer bb) {
		byte[] b = bin(bb);
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	private static int le(byte[] b, int nOff) {
		return ByteBuffer.wrap(b, nOff, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	private static String param(Frame f, String sName, String sDefault) {
		String s = f.params.get(sName);
		return s == null ? sDefault : s.trim();
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static String quote(String sName) {
		return "\"" + sName.replace("\"", "\"\"") + "\"";
	}
}
