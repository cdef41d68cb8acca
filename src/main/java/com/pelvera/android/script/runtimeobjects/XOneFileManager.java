package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.jaltemex.db.DriverManager;
import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IArrayEvaluator;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.runtime.scripting.XoneVBSVariable;
import xone.utils.Base64;
import xone.utils.StringUtils;

@SuppressWarnings({ "unused", "unchecked" })
@ScriptAllowed
public class XOneFileManager implements IRuntimeObject
{
	private Hashtable<String, IRuntimeTypeInfo> m_lstTypeInfoList;
	private Context _context;

	public XOneFileManager(Context ct, IXoneApp app)
	{
		// Only the application context is kept. Every method casts it to IXoneAndroidApp, so the
		// application object must implement that interface.
		_context = ct.getApplicationContext();
		CreateTypeInfoData();
	}
	private void CreateTypeInfoData()
	{
		// Keys are lowercased with Locale.US so they match the lookup in GetTypeInfo. The third
		// AddParam argument is true exactly on the parameters the methods treat as optional.
		m_lstTypeInfoList = new Hashtable<String,IRuntimeTypeInfo>();
		
		XoneVBSTypeInfoHolder oInfo;

		oInfo = new XoneVBSTypeInfoHolder("Download",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("url", 1, false);
		oInfo.AddParam("destination", 1, false);
		oInfo.AddParam("title", 1, true);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("AsynchronousDownload",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("url", 1, false);
		oInfo.AddParam("destination", 1, false);
		oInfo.AddParam("title", 1, true);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new XoneVBSTypeInfoHolder("DownloadDatabase",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("url", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("FileExists",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("path", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("DirectoryExists",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("path", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("ListFiles",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("path", 1, true);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new XoneVBSTypeInfoHolder("ListDirectories",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("path", 1, true);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new XoneVBSTypeInfoHolder("CreateDirectory",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("path", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("Rename",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("source", 1, false);
		oInfo.AddParam("dest", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("Copy",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("source", 1, false);
		oInfo.AddParam("dest", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("Delete",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("path", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("DeleteDirectory",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("path", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new XoneVBSTypeInfoHolder("Move",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("source", 1, false);
		oInfo.AddParam("destination", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("DeleteDatabase",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("path", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

		oInfo = new XoneVBSTypeInfoHolder("Zip",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("path", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("Unzip",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("path", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("OpenFile",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("path", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("GetChecksum",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("file", 1, false);
		oInfo.AddParam("checksumtype", 1, true);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("UploadFile",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("url", 1, false);
		oInfo.AddParam("path", 1, false);
		oInfo.AddParam("params", 1, true);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("ToBase64",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("file", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
		
		oInfo = new XoneVBSTypeInfoHolder("ToFile",RuntimeTypeInfoType.RTTI_FUNCTION);
		oInfo.AddParam("base64string", 1, false);
		oInfo.AddParam("path", 1, false);
		m_lstTypeInfoList.put(oInfo.getName().toLowerCase(Locale.US), oInfo);
	}
	
	@Override
	public String getName()
	{
		return "FileManager";
	}
	
	@Override
	public String getDefaultMethod()
	{
		return null;
	}
	
	@Override
	public IRuntimeScope getScope()
	{
		return null;
	}
	
	@Override
	public Object Invoke(String FunctionName, int FunctionType, Object[] FunctionParams) throws Exception
	{
		// Lowercasing with Locale.US keeps matching case-insensitive and independent of the device
		// locale. Under some locales, a default-locale lowercase would change the letter 'i'.
		FunctionName = FunctionName.toLowerCase(Locale.US);

		if (FunctionName.equals("download"))
			return download(FunctionParams);
		else if (FunctionName.equals("asynchronousdownload") || FunctionName.equals("asyncdownload"))
			return asynchronousDownload(FunctionParams);
		else if (FunctionName.equals("downloaddatabase"))
			return downloadDatabase(FunctionParams);			
		else if (FunctionName.equals("fileexists"))
			return fileExists(FunctionParams);
		else if (FunctionName.equals("directoryexists"))
			return directoryExists(FunctionParams);
		else if (FunctionName.equals("listfiles"))
			return listFiles(FunctionParams);
		else if (FunctionName.equals("listdirectories"))
			return listDirectories(FunctionParams);
		else if (FunctionName.equals("createdirectory"))
			return createDirectory(FunctionParams);
		else if (FunctionName.equals("rename"))
			return rename(FunctionParams);
		else if (FunctionName.equals("copy"))
			return copy(FunctionParams);
		else if (FunctionName.equals("delete"))
			return delete(FunctionParams);
		else if (FunctionName.equals("deletedirectory"))
			return deleteDirectory(FunctionParams);
		else if (FunctionName.equals("move"))
			return move(FunctionParams);
		else if (FunctionName.equals("deletedatabase"))
			return deleteDatabase(FunctionParams);
		else if (FunctionName.equals("zip"))
			return zip(FunctionParams);
		else if (FunctionName.equals("unzip"))
			return unzip(FunctionParams);
		else if(FunctionName.equals("openfile"))
			return openFile(FunctionParams);
		else if(FunctionName.equals("getchecksum"))
			return getChecksum(FunctionParams);
		else if(FunctionName.equals("uploadfile"))
			return uploadFile(FunctionParams);
		else if(FunctionName.equals("tobase64"))
			return toBase64(FunctionParams);
		else if(FunctionName.equals("tofile"))
			return toFile(FunctionParams);
		else 
			return null;
		 
	}
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String ElementName)
	{
		IRuntimeTypeInfo retValue;
		// Lookup is case-insensitive to match the lowercased keys stored in CreateTypeInfoData.
		String name = ElementName.toLowerCase(Locale.US);
		if (m_lstTypeInfoList.containsKey(name))
			retValue = m_lstTypeInfoList.get(name);
		else
			retValue = null;
		
		return retValue;
	}

	@Override
	public Object GetPropertyManager(String PropertyName, Object[] PropertyParams) throws XoneScriptException
	{
		return null;
	}

	/**
	 * download(UrlData, Destination, AcceptedMimeType) : Download an URL and save it in a file.
	 * 
	 * @example <code>RetResult = FileManager.download("file:///app/doc/app.zip", "app.zip");</code>
	 * @param [0] - UrlData: url to download
	 * @param [1] - Destination: name of the downloaded file
	 * @param [2] - AcceptedMimeType: accepted mime type of the download. (optional)
	 * @return 0 if successfull, or -1 on fail.
	 */
	@ScriptAllowed
	public Object download(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "Download"; 

		String sSource = null;
		String sDestination = null;
		final int nDestinationTypeInternalStorage = Utils.FILES_PATH;
		final boolean bLowerCase = false;
		String sAcceptedMimeType = null;

		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamRange(FunctionName,FunctionParams,2,3);

		sSource = StringUtils.SafeToString(FunctionParams[0]);
		sDestination = StringUtils.SafeToString(FunctionParams[1]);
		// The destination is resolved against the app's own path before downloading. A plain name
		// like "app.zip" therefore lands in internal storage, not the working directory.
		sDestination = Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sDestination, bLowerCase, nDestinationTypeInternalStorage);

		// The optional third parameter restricts the accepted MIME type; when it is absent, null
		// is passed.
		if(FunctionParams.length >= 3){
			sAcceptedMimeType = StringUtils.SafeToString(FunctionParams[2]);
		}

		boolean bResult = Utils.downloadFileSync(sSource, sDestination, false, sAcceptedMimeType);

		return (bResult) ? 0 : -1;
	}
	/**
	 * asynchronousDownload(UrlData, Destination, Title, AcceptedMimeType) asynchronously downloads an URL and save it in a file.
	 * 
	 * @example <code>RetResult = FileManager.asynchronousDownload("file:///app/doc/app.zip", "app.zip", "DownloadTitle");</code>
	 * @param [0] - UrlData: url to download
	 * @param [1] - Destination: name of the downloaded file (optional)
	 * @param [2] - Title: Title shown in the notification panel. (optional)
	 * @param [3] - AcceptedMimeType: accepted mime type of the download. (optional)
	 * @return -1 if the url is not valid, otherwise the result of starting the download task.
	 */
	@ScriptAllowed
	public Object asynchronousDownload(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "AsynchronousDownload"; 
		
		String sSource = null;
		String sDestination = null;
		String sDestinationFolder = null;
		final int nDestinationTypeInternalStorage = Utils.FILES_PATH;
		final boolean bLowerCase = false;
		String sAcceptedMimeType = null;
		String sTitle = null;
		
		Object oResult = -1;
		
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamRange(FunctionName,FunctionParams,1,4);
		
		
		sSource = StringUtils.SafeToString(FunctionParams[0]);
		
		// An invalid URL returns -1 without creating a download task.
		if(URLUtil.isValidUrl(sSource)){
		
			if (FunctionParams.length >= 2)
			{
				sDestination = StringUtils.SafeToString(FunctionParams[1]);
				sDestination = Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sDestination, bLowerCase, nDestinationTypeInternalStorage);
				
				if(FunctionParams.length >= 3){
					sTitle = StringUtils.SafeToString(FunctionParams[2]);
				}
				if(FunctionParams.length >= 4){
					sAcceptedMimeType = StringUtils.SafeToString(FunctionParams[3]);
				}
				
			}
			else
				sDestinationFolder = FileUtils.getFilesPath(((IXoneAndroidApp)_context).getAppName(),""); //si no se especifica destino, lo guardamos en la carpeta files
			
			
			//Inicializamala tarea asincrona para que realice la descarga.
			DownloadNotification mDownload = new DownloadNotification(_context,sSource, sDestination, sDestinationFolder);
			//Por defecto, no descompirmir.
			mDownload.setUnzip(false);
			if(!TextUtils.isEmpty(sTitle)){
				mDownload.setTitle(sTitle);
			}
			if(!TextUtils.isEmpty(sAcceptedMimeType)){
				mDownload.setAcceptedMimeType(sAcceptedMimeType);
			}
			// The script receives the task id returned by begin, not a success code.
			oResult = mDownload.begin();
			
		}
		return oResult;
	}
	
	/**
	 * downloadDatabase(UrlData) : Download a database URL and save it in the databases directory.
	 * 
	 * @example <code>RetResult = FileManager.downloadDatabase(sDatabaseUrl);</code>
	 * @param [0] - UrlData: url of the database file, ending in .db
	 * @return 0 if successfull, or -1 on fail.
	 */
	@ScriptAllowed
	@SuppressWarnings("deprecation")
	public Object downloadDatabase(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "DownloadDatabase";

		String sSource = null;
		String sDestination = null;
		final int nDestinationTypeDatabases = Utils.BD_PATH;
		final boolean bLowerCase = false;

		Utils.CheckNullParameters(FunctionName,FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName,FunctionParams,1);
		
		sSource = StringUtils.SafeToString(FunctionParams[0]);
		
		Uri oUri = Uri.parse(sSource);
		
		// The file name is taken from the last URL path segment. If the URL has no path, this is
		// null, and the NullPointerException at the endsWith call is caught below and reported as
		// -1.
		sDestination = oUri.getLastPathSegment();
			
		try
		{
			// Only names ending in ".db" are handled. Anything else falls through and returns -1
			// without touching existing databases.
			if (sDestination.endsWith(".db"))
			{
				//El fichero de destino una vez descargado
				File mFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sDestination, bLowerCase, nDestinationTypeDatabases));
				File mFileWal = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sDestination + "-wal", bLowerCase, nDestinationTypeDatabases));
				File mFileShm = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sDestination + "-shm", bLowerCase, nDestinationTypeDatabases));
				
				StringBuilder ConnString = new StringBuilder("sqlite:");
				
				//Cerramos la conexion existente a la base de datos.
				ConnString.append(mFile.getAbsolutePath());
				
				if (mFile.exists())
				{
					SqliteConnection theConn;
					SQLiteDatabase theDatabase;
									
					// The connection string is "sqlite:" plus the absolute path. The same key is
					// used to close the open database here and to reopen it after the download.
					theConn = (SqliteConnection) DriverManager.getConnection(ConnString.toString(), "", "", false);
					if (theConn != null)
						if((theDatabase = theConn.getDatabase()) != null)
							if(theDatabase.isOpen())
								theDatabase.close();
					// The -wal and -shm files belong to the old database. They are removed
					// together with it so SQLite does not pair them with the newly downloaded
					// file.
					mFile.delete();
					mFileWal.delete();
					mFileShm.delete();
				}
				
				//Descargamos el fichero desde el servidor.
				boolean bResult = Utils.downloadFileSync(sSource, Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sDestination, bLowerCase, nDestinationTypeDatabases));

				//Volvemos a abrir la conexion a la base de datos (para que reabra la nueva base de datos descargada).
				DriverManager.getConnection(ConnString.toString(), "", "", false);


				return (bResult) ? 0 : -1;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return -1;
	}

	/**
	 * fileExists(path) : checks if a file exists.
	 * 
	 * @example <code>RetResult = FileManager.fileExists(path);</code>
	 * @param [0] - path: name of the file to check.
	 * @return 0 if it exists or -1 otherwise. 
	 */
	@ScriptAllowed
	public Object fileExists(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "FileExists";

		String sSource = null;
		Utils.CheckNullParameters(FunctionName,FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName,FunctionParams,1);

		sSource = StringUtils.SafeToString(FunctionParams[0]);

		// An empty path is answered with -1 without touching the file system. As in the other
		// checks, 0 means yes and -1 means no.
		if (TextUtils.isEmpty(sSource))
			return -1;
		else
		{
			File mFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource, false, Utils.FILES_PATH));
			// A directory at this path counts as not existing, because it must be a regular file.
			return (mFile.exists() && mFile.isFile()) ? 0 : -1;
		}
	}

	/**
	 * directoryExists(path) : checks if a directory exists.
	 * 
	 * @example <code>RetResult = FileManager.directoryExists(path);</code>
	 * @param [0] - path: name of the directory to check.
	 * @return 0 if it exists or -1 otherwise.
	 */
	@ScriptAllowed
	public Object directoryExists(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "DirectoryExists";

		String sSource = null;

		Utils.CheckNullParameters(FunctionName,FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName,FunctionParams,1);

		sSource = StringUtils.SafeToString(FunctionParams[0]);

		if (TextUtils.isEmpty(sSource))
			return -1;
		else
		{
			File mFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource, false, Utils.FILES_PATH));
			return (mFile.exists() && mFile.isDirectory()) ? 0 : -1;
		}
	}

	/**
	 * listFiles(path) : lists the files inside a directory.
	 * 
	 * @example <code>aFiles = FileManager.listFiles(path);</code>
	 * @param [0] - path: directory.
	 * @return Multidimensional array with the files inside a directory.
	 */
	@ScriptAllowed
	public Object listFiles(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "ListFiles";
		String sSource = null;

		// With no parameters, the app's own file folder is listed.
		if (FunctionParams != null && FunctionParams.length > 0)
		{
			Utils.CheckIncorrectParamCount(FunctionName,FunctionParams,1);
			sSource = StringUtils.SafeToString(FunctionParams[0]);
		}
		else
			sSource = FileUtils.getAbsoluteFilePath(((IXoneAndroidApp)_context).appData().getApplicationName());

		File mFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource, false, Utils.FILES_PATH));
		if (!mFile.exists())
			return null;
		else
		{
			// Only regular files directly inside the folder are returned. Subdirectories are
			// neither included nor descended into.
			File[] mFiles = mFile.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File pathname)
				{
					return pathname.isFile();
				}
			});

			// A missing path, a path that is not a directory (listFiles gives null), and an empty
			// folder all produce null, never an empty array.
			if (mFiles == null || mFiles.length == 0)
				return null;

			return toXOneVBScriptArray(FunctionName, mFiles);
		}
	}

	@ScriptAllowed
	public Object listDirectories(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "ListDirectories";
		String sSource = null;

		if (FunctionParams != null && FunctionParams.length > 0)
		{
			Utils.CheckIncorrectParamCount(FunctionName,FunctionParams,1);
			sSource = StringUtils.SafeToString(FunctionParams[0]);
		}
		else
			sSource = FileUtils.getAbsoluteFilePath(((IXoneAndroidApp)_context).appData().getApplicationName());

		File mFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource, false, Utils.FILES_PATH));
		if (!mFile.exists())
			return null;
		else
		{
			File[] mFiles = mFile.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File pathname)
				{
					// Only immediate subdirectories are returned, not files and not deeper levels.
					return pathname.isDirectory();
				}
			});

			if (mFiles == null || mFiles.length == 0)
				return null;

			return toXOneVBScriptArray(FunctionName, mFiles);
		}
	}
	
	/**
	 * createDirectory(path) : creates a directory.
	 * 
	 * @example <code>RetResult = FileManager.createDirectory(path);</code>
	 * @param [0] - path: name of the directory to create.
	 * @return 0 if successful, or -1 on fail, 1 if directory existed or 2 if a file with that name existed and was unable to create it.
	 */
	@ScriptAllowed
	public Object createDirectory(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "CreateDirectory";

		String sSource = null;
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		sSource = StringUtils.SafeToString(FunctionParams[0]);
		File mFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource,false,Utils.FILES_PATH));
		
		// The order matters because mkdirs returns false for a path that already exists. 1 means
		// the directory already existed, 2 means a file has that name, 0 means it was created
		// along with any missing parents, and -1 means creation failed.
		return (mFile.exists() && mFile.isDirectory()) ? 1 : (mFile.exists() && mFile.isFile()) ? 2 : (mFile.mkdirs()) ? 0 : -1;
	}
	
	/**
	 * rename(path, dest) : renames a file or directory.
	 * 
	 * @example <code>RetResult = FileManager.rename(source, destination);</code>
	 * @param [0] - path: origin of the file to rename
	 * @param [1] - destination: new path
	 * @return 0 if successful or -1 on error.
	 */
	@ScriptAllowed
	public Object rename(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "Rename";
		int nResult = -1;

		String sSource = null;
		String sDestination = null;
		Utils.CheckNullParameters(FunctionName,FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName,FunctionParams,2);

		sSource = StringUtils.SafeToString(FunctionParams[0]);
		sDestination = StringUtils.SafeToString(FunctionParams[1]);
		
		File mFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource,false,Utils.FILES_PATH));
		File mNewFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sDestination,false,Utils.FILES_PATH));
						
		//Comprobamos si el fichero origen existe
		if (mFile.exists())
		{
			//Comprobamos si se ha movido al fichero destino
			if(mFile.renameTo(mNewFile))
				nResult = 0;
		}
		else
			Utils.DebugLog("XoneAndroidFramework", "El fichero a renombrar no existe.");
		
		return nResult;
	}

	/**
	 * copy(path, dest) : copies a file or directory to another.
	 * 
	 * @example <code>RetResult = FileManager.copy(sourcefile, sdestfile);</code>
	 * @param [0] - path: origin of the file to copy.
	 * @param [1] - destination: new path.
	 * @return 0 if successful or -1 on error.
	 */
	@ScriptAllowed
	public Object copy(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "Copy";
		int nResult = -1;

		String sSource = null;
		String sDestination = null;
		Utils.CheckNullParameters(FunctionName,FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName,FunctionParams,2);

		sSource = StringUtils.SafeToString(FunctionParams[0]);
		sDestination = StringUtils.SafeToString(FunctionParams[1]);
		
		File mFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource,false,Utils.FILES_PATH));
		File mNewFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sDestination,false,Utils.FILES_PATH));
						
		//Comprobamos si el fichero origen existe
		if (mFile.exists())
		{
			/*
			 * Si el fichero destino es la base de datos abierta, hay que cerrar el objeto Connection correspondiente.
			 * Si no, al seguir abierta la base de datos, puede dar errores al manejar la conexion a la base de datos con
			 * objetos Connection antiguos.
			 * 
			 * Una vez realizado el copiado, abrimos la base de datos para que vuelva a crear un objeto Connection valido.
			 */
			if (sDestination.compareTo("gestion.db") == 0)
			{
				SqliteConnection theConnX;
				StringBuilder ConnString = new StringBuilder("sqlite:");
				File fAux = new java.io.File(((IXoneAndroidApp)_context).appData().getAppPath() + ((IXoneAndroidApp)_context).appData().getDataBasePath());
				ConnString.append(fAux.getAbsolutePath());

				theConnX = (SqliteConnection) DriverManager.getConnection(ConnString.toString(), "", "", false);
				theConnX.getDatabase().close();
				Utils.copyFile(mFile, mNewFile);
				theConnX = (SqliteConnection) DriverManager.getConnection(ConnString.toString(), "", "", false);
			}
			else
				Utils.copyFile(mFile, mNewFile);
			nResult = 0;
		}
		else
			Utils.DebugLog("XoneAndroidFramework", "El fichero a copiar no existe.");
		
		return nResult;
	}
	
	/**
	 * delete(path) : deletes a file or directory.
	 * 
	 * @example <code>RetResult = FileManager.delete(sfile);</code>
	 * @param [0] - path: name of the file to delete.
	 * @return 0 if successful or -1 on fail.
	 */
	@ScriptAllowed
	public Object delete(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "Delete";

		String sSource = null;
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		sSource = StringUtils.SafeToString(FunctionParams[0]);

		if (TextUtils.isEmpty(sSource))
			return -1;
		else
		{
			File mFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource, false, Utils.FILES_PATH));

			//Comprobamos si el fichero origen existe
			if (mFile.exists())
			{
				//Comprobamos si se ha borrado el fichero
				return (mFile.delete()) ? 0 : -1;
			}
			else
			{
				Utils.DebugLog("XoneAndroidFramework", "El fichero a borrar no existe.");
				return -1;
			}
		}
	}
	
	/**
	 * deleteDirectory(path) : deletes a directory and all files inside it.
	 * 
	 * @example <code>RetResult = FileManager.deleteDirectory(sfile);</code>
	 * @param [0] - path: name of the directory to delete.
	 * @return 0 if successful or -1 on fail.
	 */
	@ScriptAllowed
	public Object deleteDirectory(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "DeleteDirectory";

		String sSource = null;
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);

		sSource = StringUtils.SafeToString(FunctionParams[0]);
		
		if (TextUtils.isEmpty(sSource))
			return -1;
		else
		{
			File mFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource, false, Utils.FILES_PATH));

			// Only an existing directory is accepted. A plain file at that path returns -1 here
			// and has to go through delete.
			if (mFile.exists() && mFile.isDirectory())
				return deleteDirectory(mFile);
			else
			{
				Utils.DebugLog("XoneAndroidFramework", "El fichero a borrar no existe.");
				return -1;
			}
		}
	}
	
	/**
	 * move(path, destination) : moves a file or directory and the files inside it to another place.
	 * 
	 * @example <code>RetResult = FileManager.move(source, destination);</code>
	 * @param [0] - path: origin of the file to move.
	 * @param [1] - destination: new path.
	 * @return 0 if successful or -1 on error.
	 */
	@ScriptAllowed
	@SuppressWarnings("deprecation")
	public Object move(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "Move";

		String sSource = null;
		String sDestination = null;
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 2);

		sSource = StringUtils.SafeToString(FunctionParams[0]);
		sDestination = StringUtils.SafeToString(FunctionParams[1]);

		File mSrcFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource, false, Utils.FILES_PATH));
		File mDstFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sDestination, false, Utils.FILES_PATH));

		//Comprobamos si el fichero origen existe
		if (mSrcFile.exists())
		{
			try
			{
				/*
				 * Si el fichero destino es la base de datos abierta, hay que cerrar el objeto Connection correspondiente.
				 * Si no, al seguir abierta la base de datos, puede dar errores al manejar la conexion a la base de datos con
				 * objetos Connection antiguos.
				 * 
				 * Una vez realizado el copiado, abrimos la base de datos para que vuelva a crear un objeto Connection valido.
				 */
				if (sDestination.compareTo("gestion.db") == 0)
				{
					SqliteConnection theConnX;
					StringBuilder ConnString = new StringBuilder("sqlite:");
					File fAux = new java.io.File(((IXoneAndroidApp)_context).appData().getAppPath() + ((IXoneAndroidApp)_context).appData().getDataBasePath());
					ConnString.append(fAux.getAbsolutePath());

					theConnX = (SqliteConnection) DriverManager.getConnection(ConnString.toString(), "", "", false);
					theConnX.getDatabase().close();
					Utils.copyFile(mSrcFile, mDstFile);
					theConnX = (SqliteConnection) DriverManager.getConnection(ConnString.toString(), "", "", false);
				}
				else
					copyFileOrDirectory(mSrcFile, mDstFile);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Utils.DebugLog("XoneAndroidFramework", "\u00ef\u00bf\u00bdError copiando fichero en su destino!");
				return -1;
			}
			
			//Comprobamos si se ha borrado el fichero
			if ((mSrcFile.isDirectory() ? deleteDirectory(mSrcFile) : (mSrcFile.delete() ? 0 : -1)) == 0)
				return 0;
			else
			{
				Utils.DebugLog("XoneAndroidFramework", "\u00ef\u00bf\u00bdError borrando fichero origen!");
				return -1;
			}
		}
		else
		{
			Utils.DebugLog("XoneAndroidFramework", "El fichero a mover no existe.");
			return -1;
		}
	}
	
	@ScriptAllowed
	public Object deleteDatabase(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "DeleteDatabase";

		String sSource = null;
		
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		sSource = StringUtils.SafeToString(FunctionParams[0]);
		
		// Uses destination type Utils.BD_PATH, as downloadDatabase does, so names resolve in the
		// databases folder rather than the app files.
		File mFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource, false, Utils.BD_PATH));
		File mFileWal = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource + "-wal", false, Utils.BD_PATH));
		File mFileShm = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource + "-shm", false, Utils.BD_PATH));


		// Si no existe la base de datos no se puede borrar, se devuelve -1
		if (!mFile.exists())
		{
			Utils.DebugLog("XoneAndroidFramework", "El fichero a borrar " + mFile.getAbsolutePath() + " no existe.");
			return -1;
		}

		//Cerramos la conexion existente a la base de datos.               
		SqliteConnection theConn;
		theConn = (SqliteConnection) DriverManager.getConnection("sqlite:" + mFile.getAbsolutePath(), "", "", false);
		theConn.getDatabase().close();

		// The -wal and -shm companions are removed only after the main file is gone. Their own
		// delete results are ignored.
		if(mFile.delete())
		{
			mFileWal.delete();
			mFileShm.delete();
			return 0;
		}
		else
			return -1;
	}
	
	/**
	 * zip(path) : zip a file or directory.
	 * 
	 * @example <code>RetResult = FileManager.zip(path);</code>
	 * @param [0] - path: name of the file or directory to zip.
	 * @return 0 if successful or -1 on error.
	 */
	@ScriptAllowed
	public Object zip(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "Zip";
		String sSource = null;
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		//Origen a comprimir
		sSource = StringUtils.SafeToString(FunctionParams[0]);
		sSource = Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource, false, Utils.FILES_PATH);
		//Comprobamos si el fichero origen existe
		File mFile = new File(sSource);
		if(!mFile.exists())
		{
			return -1;
		}
		else
		{
			//Si el origen es un fichero
			if(mFile.isFile()){
				// For a single file, the result of Utils.zipFile is returned unchanged.
				return Utils.zipFile(mFile);
			}
			//Si el origen es un directorio
			else if(mFile.isDirectory()){
				// A directory is archived next to itself with ".zip" appended. For example,
				// "/x/docs" becomes "/x/docs.zip".
				return Utils.zipDirectory(mFile.getAbsolutePath(), mFile.getAbsolutePath()+".zip");
			}
			else{
				return -1;
			}
		}
	}
	
	/**
	 * Unzip a zip file.
	 * @example <code>Result = FileManager.unzip("source.zip");</code>
	 * @param [0] - path: name and path of the zip file to unzip.
	 * @return 0 if successful or -1 on error.
	 */
	@ScriptAllowed
	public Object unzip(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "Unzip";

		String sSource = null;
		Utils.CheckNullParameters(FunctionName, FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName, FunctionParams, 1);
		
		sSource = StringUtils.SafeToString(FunctionParams[0]);
		sSource = Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource, false, Utils.FILES_PATH);
		
		File mFile = new File(sSource);
		
		// There is no existence check here. A missing archive is reported only through unzipFile's
		// result.
		boolean bResult = Utils.unzipFile(mFile);

		return (bResult) ? 0 : -1;
	}
	
	/**
	 * Launch an intent for opening the given file.
	 * 
	 * @example <code>RetResult = FileManager.openFile(path);</code>
	 * @param [0] - path: file path to open
	 * @return 0 if successful or -1 on erro
	 */
	@ScriptAllowed
	@SuppressWarnings("deprecation")
	public Object openFile(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "OpenFile";
		
		String sSource = null;
		
		Utils.CheckNullParameters(FunctionName,FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName,FunctionParams,1);
		
		sSource = StringUtils.SafeToString(FunctionParams[0]);
		
		File file = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource, false, Utils.FILES_PATH));

		if (file.exists() && file.isFile())
		{

            String sExtension = Utils.getFileExtension(file.getAbsolutePath());
            // If the extension has no known MIME type, this is null, and the intent is sent with
            // no type.
            String sMime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension);
			Intent intent = new Intent();
	        // The activity is started from the application context rather than an Activity, and
	        // Android requires FLAG_ACTIVITY_NEW_TASK in that case.
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        intent.setAction(android.content.Intent.ACTION_VIEW);
	        intent.setDataAndType(Uri.fromFile(file), sMime);
			_context.getApplicationContext().startActivity(intent);
			return 0;
		}
		else
			return -1;
	}
	
	/**
	 * Calculate the checksum for the file of given path.
	 * @param [0] - file: path of file or directory.
	 * @param [1] - checksumtype: CheckSum algorithm used for calculation. If not specified, "crc32" is used.
	 * @return a long with the checksum if successful, or -1 if an error occurs or if the "file" parameter is a not existent file or a directory.
	 */
	@ScriptAllowed
	public long getChecksum(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "GetChecksum";
		
		String sSource = null;
		String sChecksumType = null;
		
		long nResult = -1;
		
		Utils.CheckNullParameters(FunctionName,FunctionParams);
		Utils.CheckIncorrectParamRange(FunctionName,FunctionParams,1,2);
		
		sSource = StringUtils.SafeToString(FunctionParams[0]);
		if(FunctionParams.length == 2){
			sChecksumType = StringUtils.SafeToString(FunctionParams[1]); 
		}else{
			// With only one parameter, the algorithm defaults to "crc32".
			sChecksumType = "crc32";
		}
				
		File fFile = new File(Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource, false, Utils.FILES_PATH));
				
		// A missing path and a directory both give -1 without computing anything.
		if(!fFile.exists())
			nResult = -1;
		else if(fFile.isDirectory())
			nResult = -1;
		else
			nResult = Utils.getFileChecksum(fFile, sChecksumType);
		
		return nResult;
	}
	
	/**
	 * Uploads a file to the given url as a multipart/form-data POST request.
	 * @param [0] - url: http(s) url of the server.
	 * @param [1] - path: file to upload.
	 * @param [2] - params: form fields as key:value pairs separated by ':'. (optional)
	 * @return the server response, or an empty string on error.
	 */
	@ScriptAllowed
	public String uploadFile(Object ...  FunctionParams) throws Exception
	{
		final String FunctionName = "UploadFile";
		
		String sLineEnd = "\r\n";
		String sTwoHyphens = "--";
		String sBoundary = "123456789XONEFILE987654321";
		int nBufferSize, nBytesAvailable;
		int nBytesRead;
		int nMaxBufferSize = 1024 * 1024;
		
		StringBuilder sResult = new StringBuilder();
		
		URL urlServer;
		
		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		InputStreamReader isReader = null;
		BufferedReader br = null;
		FileInputStream fis = null;
		File fSource;
		
		String sUrl;	
		String sSource;
		String sParams;
		
		String sKey;
		String sValue;
		
		String[] lstParams = null;
		
		Utils.CheckNullParameters(FunctionName,FunctionParams);
		
		// Accepts only the URL, the file, and the optional field string, so 2 or 3 parameters.
		if(FunctionParams.length != 2 && FunctionParams.length != 3)
			throw new IllegalArgumentException("Error de ejecuci\u00ef\u00bf\u00bdn. N\u00ef\u00bf\u00bdmero incorrecto de par\u00ef\u00bf\u00bdmetros para '" + FunctionName + "'");
		
		sUrl = StringUtils.SafeToString(FunctionParams[0]);
		// Only http and https URLs are accepted. The cast to HttpURLConnection below depends on
		// that.
		if(!URLUtil.isHttpUrl(sUrl) && !URLUtil.isHttpsUrl(sUrl))
			throw new IllegalArgumentException(FunctionName + "(): Url inv\u00ef\u00bf\u00bdlida");
		
		urlServer = new URL(sUrl);
		
		sSource = StringUtils.SafeToString(FunctionParams[1]);
		sSource = Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sSource, false, Utils.FILES_PATH);
		fSource = new File(sSource);
		
		if(!fSource.exists())
			throw new FileNotFoundException(FunctionName + "(): El fichero " + fSource.getAbsolutePath() + " no existe");
		

		if(FunctionParams.length > 2){
			sParams = StringUtils.SafeToString(FunctionParams[2]);
			// Form fields come in as one string split on ':' into key, value, key, value. For
			// example "storeId:12:mode:full" gives two fields, storeId=12 and mode=full. A key or
			// value can therefore never contain ':' itself.
			lstParams = sParams.split(":");
				
			// An odd number of pieces cannot be paired into key and value, so it is rejected
			// before any connection is opened.
			if(lstParams.length%2 != 0)
				throw new IllegalArgumentException(FunctionName + "(): N\u00ef\u00bf\u00bdmero incorrecto de par\u00ef\u00bf\u00bdmetros para la URL");
		}
		try
		{
			// ------------------ CLIENT REQUEST
			fis = new FileInputStream(fSource);
			// open a URL connection to the Servlet
			
			//Convertimos la conexión a httpUrlConnection
			conn = (HttpURLConnection) urlServer.openConnection();
			
			conn.setDoInput(true); // Allow Inputs
			conn.setDoOutput(true); // Allow Outputs
			conn.setUseCaches(false); // Don't use a Cached Copy
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			// The boundary declared here must match exactly the one written between parts below.
			// Changing sBoundary changes both.
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + sBoundary);
		
			// Creamos un DataOutputStream, para escribir los datos en
			// la URL indicada
			dos = new DataOutputStream(conn.getOutputStream());
			
			if(lstParams != null){
				// Walks the pairs two at a time. Because the count was checked to be even,
				// lstParams[i+1] always exists. Each field is written as a boundary line, a
				// Content-Disposition header with the key as its name, a blank line, and then the
				// value.
				for(int i = 0, len=lstParams.length; i<len;i=i+2){
					sKey = lstParams[i];
					sValue = lstParams[i+1];
					
					//Definimos el tipo de contenido y añadimos el valor: Content-Disposition: form-data; name="storeId"
					dos.writeBytes(sTwoHyphens + sBoundary + sLineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"" + sKey + "\"" + sLineEnd);
					//Añadimos siempre un espacio en blanco: 
					dos.writeBytes(sLineEnd);
					//Añadimos el valor del parámetro: 2
					dos.writeBytes(sValue + sLineEnd);
				}
			}
				
			//Definimos el tipo de contenido: Content-Disposition: form-data; name="file";filename="Desierto.jpg"
			dos.writeBytes(sTwoHyphens + sBoundary + sLineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fSource.getName()+ "\"" + sLineEnd);
			dos.writeBytes(sLineEnd);
	
			// Write file
			// Finalmente, escribimos los datos en la URL indicada
			nBytesAvailable = fis.available();
			// The chunk size is whatever the stream reports as available, capped at 1024 * 1024 =
			// 1048576 bytes. The buffer is allocated once at the first chunk's size, and later
			// reads never ask for more than that.
			nBufferSize = Math.min(nBytesAvailable, nMaxBufferSize);
			byte[] buffer = new byte[nBufferSize];
			
			// read file and write it into form...
			nBytesRead = fis.read(buffer, 0, nBufferSize);

			// Enviamos el fichero en blucles de NMaxbuffersize bytes
			while (nBytesRead > 0)
			{
				//Ubicamos el buffer en de datos en el outputtstream
				dos.write(buffer, 0, nBytesRead);

				//Volvemos a realizar un ciclo
				nBytesAvailable = fis.available();
				nBufferSize = Math.min(nBytesAvailable, nMaxBufferSize);
				nBytesRead = fis.read(buffer, 0, nBufferSize);
			}
			
			dos.writeBytes(sLineEnd);
			// The closing delimiter is the boundary with "--" on both sides. The server uses it to
			// know the multipart body has ended.
			dos.writeBytes(sTwoHyphens + sBoundary + sTwoHyphens + sLineEnd);
	
			dos.flush();
			
			//------------------ read the SERVER RESPONSE
			dis = new DataInputStream(conn.getInputStream());
			
			String sLine = null;
			try
			{
				isReader = new InputStreamReader(dis);
				br = new BufferedReader(isReader);
				while ((sLine = br.readLine()) != null) {
					sResult.append(sLine);
					sResult.append(sLineEnd);
				}
			}
			catch (Exception ex)
			{
				// A failure while reading the response throws away any lines already collected, so
				// the caller never gets a partial response.
				sResult.setLength(0);
				ex.printStackTrace();
			}
			
		}
		catch (Exception ex)
		{
			// Any failure while sending or reading turns the result into an empty string instead
			// of an exception. Bad arguments and a missing file, checked before this block, still
			// throw.
			sResult.setLength(0);
			ex.printStackTrace();
		}
		finally{
			
			//Desconectamos y cerramos el flujo de conexión.
			Utils.disconnectSafely(conn);
			// Runs whether or not the request succeeded, so the connection and the file stream are
			// released on every path.
			Utils.closeSafely(dos, dis, isReader, br, fis);
		}
		
		return sResult.toString();
	}
	
	@ScriptAllowed
	public String toBase64(Object... FunctionParams) throws Exception
	{
		final String FunctionName = "ToBase64";
		String sFilePath = null;
		
		Utils.CheckNullParameters(FunctionName,FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName,FunctionParams,1);
		
		sFilePath = StringUtils.SafeToString(FunctionParams[0]);
		sFilePath = Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sFilePath, false, Utils.FILES_PATH);
		
		if (sFilePath == null)
			throw new IllegalArgumentException(FunctionName + "(): Error, sFilePath == null");
		
		File file = new File(sFilePath);
		long nLength = file.length();
		// The whole file is read into memory at once.
		byte[] ba = new byte[(int)nLength];

		int nResult;
		FileInputStream fis = new FileInputStream(file);
		
		try
		{
			fis.read(ba, 0, (int)nLength);
			// After reading the expected length, one more read must hit end of stream. Any extra
			// byte means the file grew after its length was taken, which is treated as an error.
			nResult = fis.read();
			if (nResult != -1) 
				throw new IOException(FunctionName + "(): nResult == " + nResult);
		}
		finally
		{
			Utils.closeSafely(fis);
		}

		return Base64.encodeBytes(ba);
	}
	
	@ScriptAllowed
	public int toFile(Object... FunctionParams) throws Exception
	{
		final String FunctionName = "ToFile";
		
		Utils.CheckNullParameters(FunctionName,FunctionParams);
		Utils.CheckIncorrectParamCount(FunctionName,FunctionParams,2);
		
		String sBase64 = StringUtils.SafeToString(FunctionParams[0]);
		String sDestinationPath = StringUtils.SafeToString(FunctionParams[1]);
		// Decoding happens before the path is resolved, so malformed Base64 fails before any file
		// is created.
		byte[] baDecoded = Base64.decode(sBase64, 0);

		sDestinationPath = Utils.getAbsolutePath(((IXoneAndroidApp)_context).appData().getApplicationName(), ((IXoneAndroidApp)_context).appData().getAppPath(), sDestinationPath, false, Utils.FILES_PATH);
		
		if (sDestinationPath == null)
			throw new IllegalArgumentException(FunctionName + "(): Error, sDestinationPath == null");

		// Any existing file at the destination is overwritten.
		FileOutputStream fos = new FileOutputStream(sDestinationPath);
		
		try
		{
			fos.write(baDecoded, 0, baDecoded.length);
		}
		finally
		{
			Utils.closeSafely(fos);
		}
		
		return 0;
	}

	//Copia un fichero, o una carpeta con todo su contenido
	private static void copyFileOrDirectory(File fSource, File fDestination) throws IOException
	{
		if (fSource.isDirectory())
		{
			fDestination.mkdirs();
			for (String sChild : fSource.list())
				copyFileOrDirectory(new File(fSource, sChild), new File(fDestination, sChild));
		}
		else
			Utils.copyFile(fSource, fDestination);
	}

	//Elimina una carpeta y los archivos almacenados dentro de ella
	private static int deleteDirectory(File fDirectory)
	{
		// Deletes depth-first, because File.delete fails on a directory that still has entries.
		if ((fDirectory != null) && fDirectory.exists() && fDirectory.isDirectory())
		{
			String[] lstChildren = fDirectory.list();
			for (String sChild : lstChildren)
			{
				int nResult = deleteDirectory(new File(fDirectory, sChild));
				// Stops at the first child that cannot be deleted. Whatever was already removed
				// stays removed.
				if (nResult == -1)
					return nResult;
			}
		}

		return (fDirectory.delete()) ? 0 : -1;
	}
	
	/**
	 * Convierte una array de objetos en un XOneVBScriptArray
	 * @param lstValues Elementos a convertir a XOneVBScriptArray
	 * @return XOneVBScriptArray
	 */
	static private XoneVBSVariable toXOneVBScriptArray(String FunctionName, Object[] lstValues)
	{
		// The array first holds the result length for the constructor. It is then reused as the
		// index of each element being assigned.
		int[] ArrayDim = { lstValues.length };
		
		XoneVBSVariable lstFiles = new XoneVBSVariable(FunctionName + ".result", ArrayDim, null);
		for (int i = 0; i < lstValues.length; i++)
		{
			try
			{
				ArrayDim[0] = i;
				IArrayEvaluator mEvaluator = lstFiles.GetEvaluator(ArrayDim);
				mEvaluator.AssignValue(lstValues[i]);
			}
			catch (Exception ex)
			{
				// A failed assignment is logged and skipped, leaving that slot unassigned while
				// the other elements are still filled.
				ex.printStackTrace();
			}			
		}

		return lstFiles;
	}
	
}
