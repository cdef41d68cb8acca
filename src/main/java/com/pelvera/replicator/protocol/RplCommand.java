package com.pelvera.replicator.protocol;

import com.jaltemex.common.ReplicationErrorCodes;
import com.jaltemex.common.ReplicationException;
import com.pelvera.replicator.XOneApplicationDescriptor;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One command of the replica protocol, and its reply. Transport: a TCP connection per command; the
 * client writes the buffer of prepareBuffer and reads the reply until the server closes (or, with
 * BES support, until the first short read).
 *
 * Buffer layout (little-endian), the same for a request and a reply:
 * <pre>
 *   4 bytes  magic "XRPL"
 *   int32    protocol version (1)
 *   int32    body length N
 *   N bytes  body:
 *              int32  command
 *              int32  return status (0 in a request)
 *              str    result text
 *              bin    session id
 *              int32  param count,     then (str name, str value) each
 *              int32  bin param count, then (str name, bin data) each
 *   int32    CRC-32 of the body (RplCRC)
 * </pre>
 * str = int32 byte length (-1 for null) + UTF-8 bytes; bin = int32 length (-1 for null) + bytes.
 */
public class RplCommand
{
	public static final byte[] MAGIC = { 'X', 'R', 'P', 'L' };
	public static final int PROTOCOL_VERSION = 1;
	/** Largest body accepted from a peer. */
	public static final int MAX_BODY = 64 * 1024 * 1024;

	/** Logon. Params: lic, app, dev, ver, push, bat, battemp, batvolt. Reply: the session id. */
	public static final int CMD_LOGON = 1;
	/** Ends the session. */
	public static final int CMD_LOGOFF = 2;
	/** Sends the device's operations. Bin param batch (a replicator.batch BatchOperations), params opers, version. Reply params applied, lastoper. */
	public static final int CMD_SEND_BATCH = 3;
	/** Asks for the server's operations after record lastid. Params lastid, max, version. Reply bin param batch (absent when none), param pending. */
	public static final int CMD_RECEIVE_BATCH = 4;
	/** Starts a file upload. Params file, blocksize, blocks, ts, cpx. Reply params lb (block to resume from) and id. */
	public static final int CMD_FILE_START = 15;
	/** One block of a file. Params id, ts, blocks, blocksize, block, crc; bin param data. */
	public static final int CMD_FILE_BLOCK = 16;

	public static final int STATUS_OK = 0;
	/** No reply (set by the client side). */
	public static final int STATUS_NO_REPLY = 17;
	/** The session id is missing, unknown or expired: log on again. */
	public static final int STATUS_NO_SESSION = 20;
	/** Logon refused. */
	public static final int STATUS_LOGON_REFUSED = 21;
	/** CRC of the command or of a block/batch does not match. */
	public static final int STATUS_BAD_CRC = 22;
	/** Unknown command or missing params. */
	public static final int STATUS_BAD_COMMAND = 23;
	/** A batch could not be read or applied. */
	public static final int STATUS_BATCH_ERROR = 24;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private int m_nCommand;
	private int m_nRetStatus;
	private String m_strResult;
	private byte[] m_sid;
	private final LinkedHashMap<String, String> m_lstParams = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, byte[]> m_lstBinParams = new LinkedHashMap<String, byte[]>();

	public RplCommand()
	{
		m_nCommand = 0;
		m_nRetStatus = STATUS_OK;
	}

	public int getCommand() { return m_nCommand; }
	public void setCommand(int nCommand) { m_nCommand = nCommand; }

	public int getRetStatus() { return m_nRetStatus; }
	public void setRetStatus(int nStatus) { m_nRetStatus = nStatus; }

	/** Text the server sends with its status (an error message, or empty). */
	public String getStringResult() { return m_strResult; }
	public void setStringResult(String sResult) { m_strResult = sResult; }

	public byte[] getSID() { return m_sid; }
	public void setSID(byte[] sid) { m_sid = sid; }

	/** Names are case-sensitive; a null value removes the param. */
	public void setParam(String sName, String sValue)
	{
		if (sValue == null)
			m_lstParams.remove(sName);
		else
			m_lstParams.put(sName, sValue);
	}

	/** Value of the param, or null. */
	public String getParam(String sName)
	{
		return m_lstParams.get(sName);
	}

	public Map<String, String> getParams()
	{
		return m_lstParams;
	}

	public void setBinParam(String sName, byte[] data)
	{
		if (data == null)
			m_lstBinParams.remove(sName);
		else
			m_lstBinParams.put(sName, data);
	}

	public byte[] getBinParam(String sName)
	{
		return m_lstBinParams.get(sName);
	}

	/**
	 * The request as sent on the wire. A request without a "lic" param gets the application's
	 * licence number, so the server can tie the session to the device.
	 */
	public byte[] prepareBuffer(XOneApplicationDescriptor app) throws ReplicationException
	{
		if (app != null && !m_lstParams.containsKey("lic") && app.getReplicaLicense() != null)
			m_lstParams.put("lic", app.getReplicaLicense());
		return toBuffer();
	}

	/**
	 * This command (request or reply) as a framed buffer.
	 */
	public byte[] toBuffer() throws ReplicationException
	{
		try
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			writeInt(body, m_nCommand);
			writeInt(body, m_nRetStatus);
			writeStr(body, m_strResult);
			writeBin(body, m_sid);
			writeInt(body, m_lstParams.size());
			for (Map.Entry<String, String> e : m_lstParams.entrySet())
			{
				writeStr(body, e.getKey());
				writeStr(body, e.getValue());
			}
			writeInt(body, m_lstBinParams.size());
			for (Map.Entry<String, byte[]> e : m_lstBinParams.entrySet())
			{
				writeStr(body, e.getKey());
				writeBin(body, e.getValue());
			}
			byte[] bBody = body.toByteArray();

			ByteArrayOutputStream out = new ByteArrayOutputStream(bBody.length + 16);
			out.write(MAGIC);
			writeInt(out, PROTOCOL_VERSION);
			writeInt(out, bBody.length);
			out.write(bBody);
			writeInt(out, new RplCRC().getCRC(bBody));
			return out.toByteArray();
		}
		catch (Exception e)
		{
			throw new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR, e.getMessage(), "Error preparando el comando.");
		}
	}

	/**
	 * Reads the reply that the server sent. With bCheckCRC the closing CRC must match the body.
	 * Throws ReplicationException for a buffer that is not a whole, valid command.
	 */
	public void readReturnCmd(ByteArrayOutputStream input, boolean bCheckCRC, XOneApplicationDescriptor app) throws ReplicationException
	{
		readBuffer(input.toByteArray(), bCheckCRC);
	}

	/**
	 * Number of bytes that the command starting at data[0] takes, or -1 while data holds less
	 * than its header (so a reader knows when a request is complete).
	 */
	public static int getFrameLength(byte[] data, int nLen) throws ReplicationException
	{
		if (nLen < 12)
			return -1;
		for (int i = 0; i < MAGIC.length; i++)
		{
			if (data[i] != MAGIC[i])
				throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Bad magic", "El buffer no es un comando de réplica.");
		}
		int nBody = ByteBuffer.wrap(data, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (nBody < 0 || nBody > MAX_BODY)
			throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Bad length " + nBody, "Longitud de comando no válida.");
		return 12 + nBody + 4;
	}

	public void readBuffer(byte[] data, boolean bCheckCRC) throws ReplicationException
	{
		try
		{
			int nFrame = getFrameLength(data, data.length);
			if (nFrame < 0 || nFrame > data.length)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_INTERNET_ERROR, "Short reply: " + data.length + " bytes", "Respuesta incompleta del servidor.");
			ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			bb.position(4);
			int nVersion = bb.getInt();
			if (nVersion != PROTOCOL_VERSION)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Protocol version " + nVersion, "Versión de protocolo no soportada.");
			int nBody = bb.getInt();
			if (bCheckCRC)
			{
				int nCrc = ByteBuffer.wrap(data, 12 + nBody, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
				if (nCrc != new RplCRC().getCRC(data, 12, nBody))
					throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "CRC mismatch", "Error de CRC en el comando.");
			}
			ByteBuffer body = ByteBuffer.wrap(data, 12, nBody).slice().order(ByteOrder.LITTLE_ENDIAN);
			m_nCommand = body.getInt();
			m_nRetStatus = body.getInt();
			m_strResult = readStr(body);
			m_sid = readBin(body);
			m_lstParams.clear();
			int nCount = body.getInt();
			for (int i = 0; i < nCount; i++)
			{
				String sName = readStr(body);
				m_lstParams.put(sName, readStr(body));
			}
			m_lstBinParams.clear();
			nCount = body.getInt();
			for (int i = 0; i < nCount; i++)
			{
				String sName = readStr(body);
				m_lstBinParams.put(sName, readBin(body));
			}
		}
		catch (ReplicationException e)
		{
			throw e;
		}
		catch (BufferUnderflowException e)
		{
			throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Truncated command", "Comando incompleto.");
		}
		catch (Exception e)
		{
			throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, e.getMessage(), "Error leyendo el comando.");
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int n)
	{
		out.write(n & 0xFF);
		out.write((n >> 8) & 0xFF);
		out.write((n >> 16) & 0xFF);
		out.write((n >> 24) & 0xFF);
	}

	private static void writeBin(ByteArrayOutputStream out, byte[] data)
	{
		if (data == null)
		{
			writeInt(out, -1);
			return;
		}
		writeInt(out, data.length);
		out.write(data, 0, data.length);
	}

	private static void writeStr(ByteArrayOutputStream out, String s)
	{
		writeBin(out, s == null ? null : s.getBytes(UTF8));
	}

	private static byte[] readBin(ByteBuffer bb)
	{
		int nLen = bb.getInt();
		if (nLen < 0)
			return null;
		if (nLen > bb.remaining())
			throw new BufferUnderflowException();
		byte[] data = new byte[nLen];
		bb.get(data);
		return data;
	}

	private static String readStr(ByteBuffer bb)
	{
		byte[] data = readBin(bb);
		return data == null ? null : new String(data, UTF8);
	}
}
