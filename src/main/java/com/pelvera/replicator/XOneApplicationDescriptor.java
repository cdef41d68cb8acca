package com.pelvera.replicator;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.protocol.RplCommand;
import com.pelvera.replicator.push.PushRegisterAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import xone.utils.IniFileHandler;

/**
 * One installed application as the replicator sees it: the folder app_<name> with its license.ini
 * (licence number, replica servers, port, frequency and flags) and app.ini, the session held with
 * the replica server and the ids of the last operations sent and received.
 *
 * license.ini keys read (case-insensitive):
 * License; ServerADDR (hosts separated by ',' or ';') or HostName, HostName2, HostName3 ...;
 * Port (7757); Frequency (seconds between cycles, 60); LogLevel (0); KeepSession, SaveBattery,
 * ShowNotify, BESSupport, FileReplica (true), Push (also UsePush/SupportPush), PushSenderId,
 * FilesPath (files/ of the app), FileDownloadUrl, DataBase (else the connstring of mappings.xml,
 * else the first .db file of the folder), RowIdField (ROWID), SqlField (SQL), Simulation.
 * app.ini may carry the same keys; license.ini wins.
 */
public class XOneApplicationDescriptor
{
	public static final int DEFAULT_PORT = 7757;
	public static final int DEFAULT_FREQUENCY = 60 * 1000;
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 120000;

	private static String s_sReplicaSimulation = "0";

	private final Context m_context;
	private File m_appDir;
	private String m_strAppName;
	private String m_strLicense;
	private String[] m_lstHosts;
	private int m_nPort;
	private int m_nFrequency;
	private int m_nLogLevel;
	private boolean m_bKeepSession;
	private boolean m_bSaveBattery;
	private boolean m_bShowNotify;
	private boolean m_bBESSupport;
	private boolean m_bFilesSupport;
	private boolean m_bSupportPush;
	private String m_strPushSenderId;
	private String m_strFilesPath;
	private String m_strFileDownloadUrl;
	private String m_strDatabasePath;
	private String m_strRowIdField;
	private String m_strSqlField;

	private byte[] m_sid;
	private int m_nLastURLIndex;
	private volatile boolean m_bFileReplicating;
	private String m_strReplicaStatus;
	private String m_strLastError;
	private String m_strLastOperSent;
	private String m_strLastOperReceived;

	public XOneApplicationDescriptor(Context context)
	{
		m_context = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
		m_nPort = DEFAULT_PORT;
		m_nFrequency = DEFAULT_FREQUENCY;
		m_lstHosts = new String[0];
		m_strRowIdField = "ROWID";
		m_strSqlField = "SQL";
	}

	/**
	 * Reads the application folder. Returns false when it holds no readable license.ini. With
	 * bFilesOnly the database is not looked for (the file replica does not need it).
	 */
	public boolean load(File appDir, boolean bFilesOnly) throws IOException
	{
		if (appDir == null || !appDir.isDirectory())
			return false;
		File fLicense = new File(appDir, "license.ini");
		IniFileHandler ifhLicense = new IniFileHandler();
		if (!ifhLicense.LoadFile(fLicense))
			return false;
		IniFileHandler ifhApp = new IniFileHandler();
		ifhApp.LoadFile(new File(appDir, "app.ini"));

		m_appDir = appDir;
		String sFolder = appDir.getName();
		m_strAppName = sFolder.startsWith("app_") ? sFolder.substring(4) : sFolder;
		m_strLicense = value(ifhLicense, ifhApp, "License");
		if (m_strLicense == null)
			m_strLicense = RplUtils.EMPTY;

		ArrayList<String> lstHosts = new ArrayList<String>();
		String sServers = value(ifhLicense, ifhApp, RplUtils.SERVER_FIELD_NAME);
		if (!TextUtils.isEmpty(sServers))
		{
			for (String s : sServers.split("[,;]"))
				addHost(lstHosts, s);
		}
		addHost(lstHosts, value(ifhLicense, ifhApp, "HostName"));
		for (int i = 2; i < 10; i++)
			addHost(lstHosts, value(ifhLicense, ifhApp, "HostName" + i));
		m_lstHosts = lstHosts.toArray(new String[lstHosts.size()]);

		m_nPort = intValue(ifhLicense, ifhApp, "Port", DEFAULT_PORT);
		int nFrequency = intValue(ifhLicense, ifhApp, "Frequency", -1);
		m_nFrequency = nFrequency > 0 ? nFrequency * 1000 : DEFAULT_FREQUENCY;
		m_nLogLevel = intValue(ifhLicense, ifhApp, "LogLevel", 0);
		m_bKeepSession = boolValue(ifhLicense, ifhApp, "KeepSession", false);
		m_bSaveBattery = boolValue(ifhLicense, ifhApp, "SaveBattery", false);
		m_bShowNotify = boolValue(ifhLicense, ifhApp, "ShowNotify", false);
		m_bBESSupport = boolValue(ifhLicense, ifhApp, "BESSupport", false);
		m_bFilesSupport = boolValue(ifhLicense, ifhApp, "FileReplica", true);
		m_bSupportPush = boolValue(ifhLicense, ifhApp, "Push", false)
				|| boolValue(ifhLicense, ifhApp, "UsePush", false)
				|| boolValue(ifhLicense, ifhApp, "SupportPush", false);
		m_strPushSenderId = value(ifhLicense, ifhApp, "PushSenderId");
		m_strFilesPath = value(ifhLicense, ifhApp, "FilesPath");
		if (TextUtils.isEmpty(m_strFilesPath))
			m_strFilesPath = new File(appDir, "files").getAbsolutePath();
		m_strFileDownloadUrl = value(ifhLicense, ifhApp, "FileDownloadUrl");
		String s = value(ifhLicense, ifhApp, "RowIdField");
		if (!TextUtils.isEmpty(s))
			m_strRowIdField = s;
		s = value(ifhLicense, ifhApp, "SqlField");
		if (!TextUtils.isEmpty(s))
			m_strSqlField = s;
		s = value(ifhLicense, ifhApp, "Simulation");
		if (s != null)
			s_sReplicaSimulation = s;

		if (!bFilesOnly)
			m_strDatabasePath = findDatabase(appDir, value(ifhLicense, ifhApp, "DataBase"));

		readPersistedState();
		return true;
	}

	private static void addHost(ArrayList<String> lst, String sHost)
	{
		if (sHost == null)
			return;
		sHost = sHost.trim();
		if (sHost.length() > 0 && !lst.contains(sHost))
			lst.add(sHost);
	}

	private static String value(IniFileHandler ifhLicense, IniFileHandler ifhApp, String sKey)
	{
		String s = ifhLicense.getValue(sKey);
		return s != null ? s : ifhApp.getValue(sKey);
	}

	private static int intValue(IniFileHandler ifhLicense, IniFileHandler ifhApp, String sKey, int nDefault)
	{
		try
		{
			String s = value(ifhLicense, ifhApp, sKey);
			return TextUtils.isEmpty(s) ? nDefault : Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return nDefault;
		}
	}

	private static boolean boolValue(IniFileHandler ifhLicense, IniFileHandler ifhApp, String sKey, boolean bDefault)
	{
		String s = value(ifhLicense, ifhApp, sKey);
		if (TextUtils.isEmpty(s))
			return bDefault;
		s = s.trim().toLowerCase();
		return s.equals("1") || s.equals("true") || s.equals("yes") || s.equals("si") || s.equals("on");
	}

	/**
	 * The connection string of the app's database as the app itself opens it ("sqlite:" + the
	 * absolute path), so both share DriverManager's connection.
	 */
	private static String findDatabase(File appDir, String sConfigured)
	{
		String sConn = sConfigured;
		if (TextUtils.isEmpty(sConn))
		{
			File fMappings = new File(appDir, "mappings.xml");
			if (fMappings.isFile())
			{
				InputStream is = null;
				try
				{
					is = new FileInputStream(fMappings);
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					for (int n; (n = is.read(buf)) > 0; )
						bo.write(buf, 0, n);
					Matcher m = Pattern.compile("connstring\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE).matcher(bo.toString("UTF-8"));
					while (m.find())
					{
						String sCandidate = m.group(1).trim();
						String sPath = sCandidate.toLowerCase().startsWith("sqlite:") ? sCandidate.substring(7) : sCandidate;
						File f = new File(sPath);
						if (!f.isAbsolute())
							f = new File(appDir, sPath);
						if (f.isFile())
						{
							sConn = "sqlite:" + f.getAbsolutePath();
							break;
						}
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					Utils.closeSafely(is);
				}
			}
		}
		if (TextUtils.isEmpty(sConn))
		{
			File[] lstFiles = appDir.listFiles();
			if (lstFiles != null)
			{
				for (File f : lstFiles)
				{
					if (f.isFile() && f.getName().toLowerCase().endsWith(".db"))
						return "sqlite:" + f.getAbsolutePath();
				}
			}
			return null;
		}
		if (sConn.toLowerCase().startsWith("sqlite:"))
			return sConn;
		File f = new File(sConn);
		if (!f.isAbsolute())
			f = new File(appDir, sConn);
		return "sqlite:" + f.getAbsolutePath();
	}

	// ---- getters ----

	public Context getContext() { return m_context; }
	public String getAppName() { return m_strAppName; }
	public String[] getReplicaAddress() { return m_lstHosts; }
	public int getReplicaPort() { return m_nPort; }
	public String getReplicaLicense() { return m_strLicense; }
	/** Milliseconds between two cycles. */
	public int getReplicaFrequency() { return m_nFrequency; }
	public int getLogLevel() { return m_nLogLevel; }
	public byte[] get_sid() { return m_sid; }
	public String getFilesPath() { return m_strFilesPath; }
	public String getFileDownloadUrl() { return m_strFileDownloadUrl; }
	public String getGooglePushSenderId() { return m_strPushSenderId; }
	public int getLastURLIndex() { return m_nLastURLIndex; }
	/** Connection string of the app database ("sqlite:..."), or null when none was found. */
	public String getDatabaseConnString() { return m_strDatabasePath; }
	public String getRowIdFieldName() { return m_strRowIdField; }
	public String getSqlFieldName() { return m_strSqlField; }
	public boolean getFilesSupport() { return m_bFilesSupport; }
	/** Text of the last logon or transfer failure, or null. */
	public String getLastError() { return m_strLastError; }
	public void setLastError(String sError) { m_strLastError = sError; }
	public void setLastOperSent(String sOperId) { m_strLastOperSent = sOperId; }
	public void setLastOperReceived(String sOperId) { m_strLastOperReceived = sOperId; }

	/** "1" when the replica only simulates its cycles (Simulation=1 in a license.ini). */
	public static String getReplicaSimulation() { return s_sReplicaSimulation; }

	public boolean isValidSid() { return m_sid != null && m_sid.length > 0; }
	public boolean isKeepSession() { return m_bKeepSession; }
	public boolean isSaveBattery() { return m_bSaveBattery; }
	public boolean isShowNotify() { return m_bShowNotify; }
	public boolean isSupportPush() { return m_bSupportPush; }
	public boolean getisBESSupport() { return m_bBESSupport; }
	public boolean getisFileReplicating() { return m_bFileReplicating; }

	public void setisFileReplicating(boolean bValue) { m_bFileReplicating = bValue; }
	public void setLastURLIndex(int nIndex) { m_nLastURLIndex = nIndex; }
	public void setGooglePushSenderId(String sSenderId) { m_strPushSenderId = sSenderId; }

	/**
	 * "out", "in", "end" ... as the cycle goes; kept in the app's replicator preferences.
	 */
	public void setReplicaStatus(String sStatus)
	{
		m_strReplicaStatus = sStatus;
		if (m_context != null && m_strAppName != null)
			RplUtils.setPreferenceValue(m_context, m_strAppName, RplUtils.SHARED_NAME, "replicastatus", sStatus);
	}

	// ---- persisted state ----

	private SharedPreferences getSidPreferences()
	{
		return m_context.getSharedPreferences(RplUtils.SHARED_SID_TAG + "." + m_strAppName, Context.MODE_PRIVATE);
	}

	private void readPersistedState()
	{
		if (m_context == null)
			return;
		try
		{
			String sSid = getSidPreferences().getString(RplUtils.SHARED_SID, null);
			m_sid = TextUtils.isEmpty(sSid) ? null : Base64.decode(sSid, Base64.NO_WRAP);
		}
		catch (Exception ex)
		{
			m_sid = null;
		}
		m_strLastOperSent = RplUtils.getPreferenceValue(m_context, m_strAppName, RplUtils.SHARED_COMMON_TAG, RplUtils.OPSEND_FIELD_NAME, (String) null);
		m_strLastOperReceived = RplUtils.getPreferenceValue(m_context, m_strAppName, RplUtils.SHARED_COMMON_TAG, RplUtils.OPREC_FIELD_NAME, (String) null);
	}

	private void saveSid(byte[] sid)
	{
		m_sid = sid;
		if (m_context == null || m_strAppName == null)
			return;
		SharedPreferences.Editor ed = getSidPreferences().edit();
		if (sid == null || sid.length == 0)
			ed.remove(RplUtils.SHARED_SID);
		else
			ed.putString(RplUtils.SHARED_SID, Base64.encodeToString(sid, Base64.NO_WRAP));
		ed.commit();
	}

	/**
	 * Record id of the last operation received from the server and applied; 0 before the first.
	 */
	public int getLastReceivedRecordId()
	{
		if (m_context == null)
			return 0;
		return RplUtils.getPreferenceValue(m_context, m_strAppName, RplUtils.SHARED_COMMON_TAG, "lastrecordid", 0);
	}

	public void setLastReceivedRecordId(int nId)
	{
		if (m_context != null)
			RplUtils.setPreferenceValue(m_context, m_strAppName, RplUtils.SHARED_COMMON_TAG, "lastrecordid", nId);
	}

	/**
	 * Forgets the session and the keys kept for it (sid, client and server keys).
	 */
	public void cleanKeysPersistStorage()
	{
		m_sid = null;
		if (m_context == null || m_strAppName == null)
			return;
		getSidPreferences().edit()
				.remove(RplUtils.SHARED_SID)
				.remove(RplUtils.SHARED_CLIENTK)
				.remove(RplUtils.SHARED_SERVERK)
				.commit();
	}

	/**
	 * Stores the ids of the last operations sent and received: in the app's preferences and as
	 * OPERSEND/OPERREC in <filesDir>/<app>.ini, keeping the keys already there.
	 */
	public void WriteOperIds() throws IOException
	{
		if (m_context == null || m_strAppName == null)
			return;
		if (m_strLastOperSent != null)
			RplUtils.setPreferenceValue(m_context, m_strAppName, RplUtils.SHARED_COMMON_TAG, RplUtils.OPSEND_FIELD_NAME, m_strLastOperSent);
		if (m_strLastOperReceived != null)
			RplUtils.setPreferenceValue(m_context, m_strAppName, RplUtils.SHARED_COMMON_TAG, RplUtils.OPREC_FIELD_NAME, m_strLastOperReceived);
		File file = new File(m_context.getFilesDir().getAbsolutePath() + "/" + m_strAppName + ".ini");
		IniFileHandler ini = new IniFileHandler();
		ini.LoadFile(file);
		ini.setValue(RplUtils.OPSEND_FIELD_NAME, m_strLastOperSent);
		ini.setValue(RplUtils.OPREC_FIELD_NAME, m_strLastOperReceived);
		ini.Save(file);
	}

	// ---- session ----

	public boolean doLogon() throws Exception
	{
		return doLogon(null);
	}

	/**
	 * Logs the device on with its licence number. On success the new session id is kept (and
	 * persisted); on refusal the server's text goes to getLastError and the logon status.
	 */
	public boolean doLogon(BatteryData battery) throws Exception
	{
		if (TextUtils.isEmpty(m_strLicense))
		{
			m_strLastError = "No license.";
			return false;
		}
		RplCommand cmd = new RplCommand();
		cmd.setCommand(RplCommand.CMD_LOGON);
		cmd.setParam("lic", m_strLicense);
		cmd.setParam("app", m_strAppName);
		cmd.setParam("ver", String.valueOf(RplCommand.PROTOCOL_VERSION));
		if (m_context != null)
		{
			cmd.setParam("dev", Utils.getDeviceID(m_context));
			if (m_bSupportPush && !TextUtils.isEmpty(m_strPushSenderId))
			{
				try
				{
					String sPushId = PushRegisterAsyncTask.getRegistrationID(m_context, m_strPushSenderId);
					if (!TextUtils.isEmpty(sPushId))
						cmd.setParam("push", sPushId);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		if (battery != null)
		{
			cmd.setParam("bat", String.valueOf(battery.getPercent()));
			cmd.setParam("battemp", String.valueOf(battery.getTemperature()));
			cmd.setParam("batvolt", String.valueOf(battery.getVoltage()));
		}
		RplCommand reply = transferCommand(cmd);
		if (reply == null)
		{
			m_strLastError = "No reply from the replica server" + (m_strLastError == null ? "." : ": " + m_strLastError);
			updateLogonStatus("logon: " + m_strLastError);
			return false;
		}
		if (reply.getRetStatus() != RplCommand.STATUS_OK || reply.getSID() == null || reply.getSID().length == 0)
		{
			m_strLastError = "Logon refused (" + reply.getRetStatus() + "): " + reply.getStringResult();
			saveSid(null);
			updateLogonStatus(m_strLastError);
			RplLogger.LogError(m_context, m_strAppName, " *** RPL: " + m_strLastError, true);
			return false;
		}
		saveSid(reply.getSID());
		m_strLastError = null;
		updateLogonStatus("ok");
		if (m_nLogLevel > 0)
			RplLogger.LogFine(m_context, m_strAppName, " *** RPL: Logon ok.", true);
		return true;
	}

	/**
	 * Ends the session on the server (when there is one) and forgets it here in any case.
	 */
	public void logoff()
	{
		byte[] sid = m_sid;
		saveSid(null);
		if (sid == null || sid.length == 0)
			return;
		try
		{
			RplCommand cmd = new RplCommand();
			cmd.setCommand(RplCommand.CMD_LOGOFF);
			cmd.setSID(sid);
			transferCommand(cmd);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private void updateLogonStatus(String sStatus)
	{
		if (m_context != null)
			DatabaseFilesHelper.updateLogonStatus(m_context, sStatus);
	}

	/**
	 * Sends the command to the first replica host that answers, from getLastURLIndex on, and
	 * returns the server's reply; null when no host could be reached or none replied. A host that
	 * gives an empty reply or a read error passes the turn to the next one.
	 */
	public RplCommand transferCommand(RplCommand cmd) throws Exception
	{
		byte[] buffer = cmd.prepareBuffer(this);
		m_strLastError = null;
		if (m_lstHosts == null || m_lstHosts.length == 0)
		{
			m_strLastError = "No replica server configured.";
			return null;
		}
		int nStart = m_nLastURLIndex < m_lstHosts.length ? m_nLastURLIndex : 0;
		for (int n = 0; n < m_lstHosts.length; n++)
		{
			int i = (nStart + n) % m_lstHosts.length;
			String sHost = m_lstHosts[i];
			int nPort = m_nPort;
			int nColon = sHost.lastIndexOf(':');
			if (nColon > 0 && sHost.indexOf(':') == nColon)
			{
				try
				{
					nPort = Integer.parseInt(sHost.substring(nColon + 1));
					sHost = sHost.substring(0, nColon);
				}
				catch (NumberFormatException e)
				{
				}
			}
			Socket sck = new Socket();
			try
			{
				sck.connect(new InetSocketAddress(sHost, nPort), CONNECT_TIMEOUT);
				sck.setSoTimeout(READ_TIMEOUT);
				OutputStream os = sck.getOutputStream();
				os.write(buffer);
				os.flush();
				InputStream is = sck.getInputStream();
				ByteArrayOutputStream input = new ByteArrayOutputStream();
				byte[] tmp = new byte[8192];
				int nFrame = -1;
				for (int nRead; (nRead = is.read(tmp)) != -1; )
				{
					input.write(tmp, 0, nRead);
					if (nFrame < 0)
						nFrame = RplCommand.getFrameLength(input.toByteArray(), input.size());
					if (nFrame > 0 && input.size() >= nFrame)
						break;
				}
				if (input.size() == 0)
				{
					RplLogger.LogError(m_context, m_strAppName, "Error: Host Name: " + sHost + " empty reply.", true);
					continue;
				}
				RplCommand reply = new RplCommand();
				reply.readReturnCmd(input, true, this);
				m_nLastURLIndex = i;
				return reply;
			}
			catch (IOException ie)
			{
				m_strLastError = "Host " + sHost + ":" + nPort + " " + ie.getMessage();
				RplLogger.WidgetInfo(m_context, "Error Replicando", "Error: Host Name: " + sHost + " " + ie.getMessage(), RplUtils.SHARED_STATUS_REPLICAERROR);
				RplLogger.LogError(m_context, m_strAppName, "Error: Host Name: " + sHost + " " + ie.getMessage(), true);
			}
			finally
			{
				try
				{
					sck.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return null;
	}
}
