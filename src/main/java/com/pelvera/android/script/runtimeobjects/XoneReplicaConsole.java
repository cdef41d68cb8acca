/*
 * Exposes a script object named "Replica" that reports replication counters, the pending queue
 * size, the newest replicator log, and license fields, and that can start or stop the replicator.
 * Script calls arrive through Invoke, which lowercases the function name and dispatches to the
 * getters. GetTypeInfo answers from a lowercase-keyed table that the constructor builds once.
 * Counters come from shared preferences and the pending count from a reflective query on the app's
 * data connection. License values come from license.ini, loaded lazily and cached in ifhLicense,
 * and the log comes from the newest matching file in the files directory.
 */
package com.pelvera.android.script.runtimeobjects;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;

@ScriptAllowed
public class XoneReplicaConsole implements IRuntimeObject
{
	private IXoneAndroidApp _app;
	private IScriptRuntime m_runtime;
	/**
	 * Keyed by lowercased element name so lookups match the lowercased names GetTypeInfo receives.
	 */
	private Hashtable <String, IRuntimeTypeInfo> m_lstTypeInfoList;
	/**
	 * Stays null until loadLicenseIni finds a non-empty app path; after that the same parsed file
	 * is reused for the life of this object.
	 */
	private IniFileHandler ifhLicense;
	/**
	 * Marker that opens each entry in the replicator log file; PopulateDataFromFile splits on it
	 * and strips it from the output.
	 */
	private static final String INIT_LOG_TAG = "##XONEREPLICATORTAG##";
	
	public XoneReplicaConsole(IXoneAndroidApp app, IScriptRuntime runtime)
	{
		_app = app;
		m_runtime = runtime;
		// Building the table here means GetTypeInfo works as soon as the object exists.
		CreateTypeInfoData();
	}
	
	@Override
	public String getName()
	{
		return "Replica";
	}

	@Override
	public String getDefaultMethod()
	{
		return "";
	}

	@Override
	public IRuntimeScope getScope()
	{
		return m_runtime.getCurrentScope();
	}

	@Override
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception
	{
		// Matching is case-insensitive, so "RecordsRX" and "recordsrx" both reach getRecordsRX;
		// only getHostname receives the parameters.
		String sLowerName = FunctionName.toLowerCase();
		
		if (sLowerName.equals("recordsrx")) 
			return getRecordsRX();
		else if (sLowerName.equals("recordstx")) 
			return getRecordsTX();
		else if (sLowerName.equals("totalrecordsrx")) 
			return getTotalRecordsRX();
		else if (sLowerName.equals("totalrecordstx")) 
			return getTotalRecordsTX();
		else if (sLowerName.equals("recordspend")) 
			return getRecordsPend();
		else if (sLowerName.equals("log")) 
			return getLog();
		
		//others		
		else if (sLowerName.equals("gethostname")) 
			return getHostname(FunctionParams);
		else if (sLowerName.equals("getlicense")) 
			return getLicense();
		else if (sLowerName.equals("getmid")) 
			return getMid();
		else if (sLowerName.equals("getdatabaseid")) 
			return getDatabaseId();
		else if (sLowerName.equals("start")) 
			return start();
		else if (sLowerName.equals("stop")) 
			return stop();
		
		// Any name not matched above ends here, with a message naming this object and the
		// requested function.
		throw new Exception(getName() + "(): Función " + FunctionName + " no implementada");
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName)
	{
		String sLowerName = ElementName.toLowerCase();

		IRuntimeTypeInfo tiReturn = null;

		// Unknown names leave tiReturn null, which is what the caller gets back.
		if (m_lstTypeInfoList.containsKey(sLowerName))
			tiReturn = m_lstTypeInfoList.get(sLowerName);

		return tiReturn;
	}
	
	private void CreateTypeInfoData()
	{
		m_lstTypeInfoList = new Hashtable <String, IRuntimeTypeInfo>();
		
		XoneVBSTypeInfoHolder typeInfo = null;
		
		typeInfo = new XoneVBSTypeInfoHolder("RecordsRX", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("RecordsTX", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("TotalRecordsRX", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("TotalRecordsTX", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("RecordsPend", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("LastError", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("CurrentState", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("Log", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("GetHostname", RuntimeTypeInfoType.RTTI_FUNCTION);
		// Declares the single optional "index" parameter that getHostname accepts.
		typeInfo.AddParam("index", 0, true);
		m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("GetLicense", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("GetMid", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("GetDatabaseId", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("Start", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);
		
		typeInfo = new XoneVBSTypeInfoHolder("Stop", RuntimeTypeInfoType.RTTI_FUNCTION);
		m_lstTypeInfoList.put(typeInfo.getName().toLowerCase(), typeInfo);
		
		
	}

	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException
	{
		// This object exposes no properties, so every property request yields null.
		return null;
	}
	
	/*
	 * variable que contiene el numero de registros recibidos en la sesion de replica exitosa anterior.
	 */
	@ScriptAllowed
	public int getRecordsRX() throws Exception
	{
		// The preference file is per app name and opened with MODE_PRIVATE. Each counter reads 0
		// until the replicator has stored it.
		SharedPreferences prefs = _app.getSharedPreferences("com.pelvera.replicator.shared." + _app.getAppName(), Context.MODE_PRIVATE);
		
		// "rxsession" holds the last session's received count, while "rx" in getTotalRecordsRX
		// holds the running total.
		return prefs.getInt("rxsession", 0);
	}
	
	/*
	 * variable que contiene el numero de registros enviados en la sesion de replica exitosa anterior.
	 */
	@ScriptAllowed
	public int getRecordsTX() throws Exception
	{
		SharedPreferences prefs = _app.getSharedPreferences("com.pelvera.replicator.shared." + _app.getAppName(), Context.MODE_PRIVATE);
		
		return prefs.getInt("txsession", 0);
	}
	
	/*
	 * variable que contiene el numero de registros recibidos desde el comienzo de la replica
	 */
	@ScriptAllowed
	public int getTotalRecordsRX() throws Exception
	{
		SharedPreferences prefs = _app.getSharedPreferences("com.pelvera.replicator.shared." + _app.getAppName(), Context.MODE_PRIVATE);
		
		return prefs.getInt("rx", 0);
	}
	
	/*
	 * variable que contiene el numero de registros enviados desde el comienzo de la replica
	 */
	@ScriptAllowed
	public int getTotalRecordsTX() throws Exception
	{
		SharedPreferences prefs = _app.getSharedPreferences("com.pelvera.replicator.shared." + _app.getAppName(), Context.MODE_PRIVATE);
		
		return prefs.getInt("tx", 0);
	}
	
	/*
	 *  variable que contiene el numero de registros pendientes de enviar al master 
	 */
	@ScriptAllowed
	public int getRecordsPend() throws Exception
	{
		// Stays 0 when there is no app data, when the query fails, or when it returns no row.
		int iRecNum = 0;
		IXoneApp mAppData = _app.appData();
		
		if (mAppData != null) {
			String sSQL = "Select count(id) AS N from master_replica_queue";
			Object rs = null;
						
			try {
				boolean bMoveNext = false;
				// The connection is reached purely by reflection: GetConnection on the app data,
				// then GetNewConnection(true) on its result, then executeQuery on that.
				Object conn = WrapReflection.SafeInvoke(mAppData, "GetConnection");
				Method m = WrapReflection.SafeGetMethod(conn, "GetNewConnection", new Class[]{boolean.class});
				conn = WrapReflection.SafeInvoke(conn, m, new Object[]{true});
				rs = WrapReflection.SafeInvoke(conn, "executeQuery", new Object[]{sSQL});
				// A COUNT query yields one row, so a single next() positions on it before the
				// value is read by its alias N.
				bMoveNext = (Boolean) WrapReflection.SafeInvoke(rs, "next");
				if (bMoveNext)             
					iRecNum = (Integer) WrapReflection.SafeInvoke(rs, "getInt", "N");
			} catch (Exception ex) {
				// Failures are printed and swallowed, so the caller gets 0 instead of an
				// exception.
				ex.printStackTrace();
			} finally {
				// The result set is closed in finally so it is released even when reading the
				// count throws.
				if (rs != null)
					try {
						WrapReflection.SafeInvoke(rs, "close");	
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		}
		
		return iRecNum;
	}
	
	/*
	 * variable que contiene las entradas del ultimo fichero de log
	 */
	@ScriptAllowed
	public String getLog() throws Exception
	{
		// Stays null when there is no app name, no matching log file, or the file could not be
		// opened or was empty.
		String sReturn = null;

		String sAppName = _app.getAppName();
		String sFilesPath = _app.getFilesDir().getPath();
		
		CopyOnWriteArrayList<String> lstResult = PopulateLogData(sAppName, sFilesPath);
		
		if (lstResult != null && lstResult.size() != 0) {
			StringBuilder sBuilder = new StringBuilder();
			
			// The list is newest entry first, so the returned text runs from the newest entry
			// back, with nothing inserted between entries.
			for (String sLog : lstResult) {
				sBuilder.append(sLog);
			}
			
			sReturn = sBuilder.toString(); 
		}
		
		return sReturn;
	}
	
	@ScriptAllowed
	public String getHostname(Object... FunctionParams) throws Exception
	{
		final String FunctionName = "GetHostname";
		// Accepts zero or one argument; with none, the index defaults to 0.
		Utils.CheckIncorrectParamRange(FunctionName, FunctionParams, 0, 1);
		int nIndex = 0;
		
		if (FunctionParams != null && FunctionParams.length > 0)
		{
			nIndex = NumberUtils.SafeToInt(FunctionParams[0]);
		}
		
		// Negative indexes are rejected before the license file is touched.
		if (nIndex < 0)
			throw new IllegalArgumentException(FunctionName + "(): Incorrect parameter");
		
		loadLicenseIni();
		// Indexes 0 and 1 both read key "hostname"; index 2 reads "hostname2", index 3
		// "hostname3", and so on.
		return ((nIndex == 0 || nIndex == 1) ? ifhLicense.getValue("hostname") : ifhLicense.getValue("hostname" + nIndex));
	}
	
	@ScriptAllowed
	public String getLicense() throws Exception
	{
		loadLicenseIni();
		return ifhLicense.getValue("license");
	}
	
	@ScriptAllowed
	public int getMid() throws Exception
	{
		loadLicenseIni();
		// Takes the four characters at positions 18 to 21 of the license value and parses them,
		// e.g. "0042" gives 42; a shorter value throws StringIndexOutOfBoundsException and
		// non-digits throw NumberFormatException.
		return Integer.parseInt(ifhLicense.getValue("license").substring(18, 22));
	}
	
	@ScriptAllowed
	public int getDatabaseId() throws Exception
	{
		loadLicenseIni();
		// Takes the two characters at positions 22 and 23 of the license value, e.g. "07" gives 7,
		// with the same exceptions as getMid on short or non-numeric values.
		return Integer.parseInt(ifhLicense.getValue("license").substring(22, 24));
	}
	
	@ScriptAllowed
	public boolean start()
	{
		boolean bResult = false;
		// Returns true once the reflective call has been issued, whatever that call does; only a
		// missing main activity gives false.
		Activity mActivity = _app.getMainEntry();
		if (mActivity != null)
		{
			WrapReflection.SafeInvoke(mActivity, "startReplicator");
			bResult = true;
		}
		return bResult;
	}
	
	@ScriptAllowed
	public boolean stop()
	{
		boolean bResult = true;
		
		Activity mActivity = _app.getMainEntry();
		
		if (mActivity != null)
		{
			// Stopping goes through the same startReplicator method, passing an action string that
			// selects the stop behaviour.
			WrapReflection.SafeInvoke(mActivity, "startReplicator", "com.pelvera.android.framework.replica.stop");
		}
		else
			bResult = false;
		
		return bResult;
	}
	
	private void loadLicenseIni() throws Exception
	{
		// Loads at most once per object; later calls reuse the cached handler.
		if (ifhLicense == null)
		{
			IXoneApp mAppData = _app.appData();
			if (mAppData == null)
				throw new Exception("loadLicenseIni(): mAppData == null");

			String sAppPath = mAppData.getAppPath();
			// With an empty app path nothing is loaded and ifhLicense stays null, so the next call
			// tries again.
			if (!(TextUtils.isEmpty(sAppPath)))
			{
				File fLicense = new File(sAppPath, "license.ini");
				ifhLicense = new IniFileHandler();
				ifhLicense.LoadFile(fLicense);
			}
		}
	}

	/**
	 * Picks the most recently modified file in sFilesPath whose name contains "<appName>.log" and
	 * parses it into entries; an empty app name gives null without reading the directory.
	 */
	private static CopyOnWriteArrayList<String> PopulateLogData(final String sAppName, String sFilesPath) throws Exception
    {
    	CopyOnWriteArrayList<String> lstResult = null;
    	if (!(TextUtils.isEmpty(sAppName))) {
	    	FilenameFilter logFileFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String logfilename) {
					String pattern = sAppName + ".log";
					// contains rather than equals, so names such as "App.log.1" or "old_App.log"
					// also match.
					return logfilename.contains(pattern);
				}
			};
			
	    	long nLastModified = 0;
	    	File logFile = null;
	    	File dirWithLogs = new File(sFilesPath);
	    	for (File fLog: dirWithLogs.listFiles(logFileFilter))
	    	{
	    		// The strict comparison keeps the first file seen when two share a timestamp, and
	    		// directories that happen to match are skipped.
	    		if ((fLog.lastModified() > nLastModified) && !(fLog.isDirectory()))
	    		{
	    			nLastModified = fLog.lastModified();
	    			logFile = fLog;
	    		}
	    	}
	    	
	    	if (logFile != null) {
	    		lstResult = PopulateDataFromFile(logFile);
	    	}
    	}
    	
    	return lstResult;
    }
    
    /**
     * Splits the file into entries, each starting at a line that contains INIT_LOG_TAG. Every
     * finished entry is inserted at index 0, so the list runs newest first. Reading stops at
     * end of file, since readLine returns null there. Whatever was
     * collected is kept. Only a failure to open the file yields null.
     */
    private static CopyOnWriteArrayList<String> PopulateDataFromFile(File logFile) {
		CopyOnWriteArrayList<String> lstPopulateData = new CopyOnWriteArrayList<String>();
		
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		DataInputStream dis = null;
		try {
			// Only a failure here, or in building the stream chain, reaches the outer catch, which
			// discards the list and returns null.
			fis = new FileInputStream(logFile);

			bis = new BufferedInputStream(fis);
			dis = new DataInputStream(bis);
			
			StringBuilder sBuilder = new StringBuilder();
			
			try {
				while (true) {
					String sLine;
					// readLine returns null at end of file, which ends the loop below.
					sLine = dis.readLine();
					
					if (sLine == null)
						break;
					
					if (sLine.contains(INIT_LOG_TAG)) {
						// Flushes the entry being built before the tag starts a new one; any text
						// before the first tag becomes its own entry.
						if(sBuilder.length() > 0) {
							lstPopulateData.add(0, sBuilder.toString());
						}
						
						// The tag line becomes the first line of the new entry once it is stripped
						// of " null" and of the tag itself, then trimmed. For example,
						// "##XONEREPLICATORTAG## null start" becomes "start".
						sLine = sLine.replace(" null", "").replace(INIT_LOG_TAG, "").trim();
						
						sBuilder = new StringBuilder();
					}
					
					// Lines inside an entry are joined with "\n", with no newline before the first
					// line.
					if (sBuilder.length() > 0)
						sBuilder.append("\n");

					sBuilder.append(sLine);
				}
				
				// The last entry has no following tag to flush it, so it is added here.
				if(sBuilder.length() > 0) {
					lstPopulateData.add(0, sBuilder.toString());
				}
			} catch (EOFException e1) {
				// End of file reached, keep what was read so far
			} catch (IOException e) {
				// Read errors after opening are printed only; entries already added to the list
				// are still returned.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			lstPopulateData = null;
		} finally {
			// Closes the data, buffered and file streams in that order.
			Utils.closeSafely(dis, bis, fis);
		}
			
		 return lstPopulateData;
	}
}
