/*
 * Loads the application behind a loading screen on a background thread. It reads license.ini and
 * initialises master data, then chooses encrypted or plain mappings, builds menus from
 * appwizard.xml, applies the mappings app-node settings and opens the SQLite database. Each step
 * reports through publishProgress; onProgressUpdate turns normal messages into progress-bar steps
 * and status text, and turns nType 1 messages into an error dialog. doInBackground returns true on
 * any failure and false only at its end; onPostExecute then stops any video and asks the
 * activity's handler to finish. The views and the activity reference are shared fields, filled by
 * the constructor and onPreExecute and cleared by dispose.
 */
package com.pelvera.android.asynctask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.MessageData;
import com.pelvera.android.framework.Pair;
import com.pelvera.android.framework.loadapp;
import com.pelvera.android.framework.menus.MenuItemData;
import com.pelvera.android.framework.menus.MenuParentItem;
import com.pelvera.android.framework.patches.DummyForegroundService;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.CustomLog;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.maps.XoneGPSService;
import com.pelvera.maps.XoneGPSServiceV2;
import com.pelvera.replicator.ReplicatorIntentService;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.runtime.UiUtils;
import com.pelvera.xml.CustomSAXParseException;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.acra.ACRA;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import xone.localization.utils.XoneFileManager;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class LoadAppAsyncTask extends AsyncTask<Void, MessageData, Boolean> implements IDisposable {
	/**
	 * Found in onPreExecute on the UI thread. They are null before that and after dispose.
	 */
	private ProgressBar _progress = null;
	private TextView _message = null;
	/**
	 * Loading activity whose views, handler and lifecycle this task drives. dispose clears it, and
	 * so does accepting the error dialog; onProgressUpdate checks it for null before the video
	 * lookup.
	 */
	private loadapp _loadAppReference = null;

	/**
	 * Only stores the activity. Views are looked up later, in onPreExecute.
	 */
	public LoadAppAsyncTask(loadapp loadAppReference)
	{
		_loadAppReference = loadAppReference;
	}

	@Override
	protected void onPostExecute(Boolean bError) {
		super.onPostExecute(bError);
		
		// Only a successful run (false) finishes the activity here. On true the error dialog
		// raised by onProgressUpdate stays, and its button ends the activity; dispose is not
		// called on this path.
		if (!bError.booleanValue()) 
		{
			try
			{
				VideoView mVideoView = (VideoView)_loadAppReference.findViewById(R.id.loadappvideoruntime);
				
				if (mVideoView != null) 
				{
					// Keeps stopping playback and waiting 1000 ms until isPlaying reports false.
					// Like all of onPostExecute, this runs on the UI thread.
					while (mVideoView.isPlaying()) 
					{
						mVideoView.stopPlayback();
						Thread.sleep(1000);
					}				
				}
				
				// What FINISH_ACTIVITY means is decided by the activity's handler. The message is
				// sent only after playback has stopped.
				Message msg = _loadAppReference.handler.obtainMessage();
				msg.what = Utils.FINISH_ACTIVITY;
				_loadAppReference.handler.sendMessage(msg);			
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				// Runs in finally, so references are dropped even if stopping the video or sending
				// the message throws.
				dispose();
			}			
		}		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		//TODO: hay que mejorar este mecanismo de progreso
		_progress = (ProgressBar)_loadAppReference.findViewById(R.id.loadappprogress);
		_message = (TextView)_loadAppReference.findViewById(R.id.loadappmessage);
	}

	@Override
	protected void onProgressUpdate(MessageData... lstValues) {
		super.onProgressUpdate(lstValues);
		VideoView mVideoView = null;
		
		if (_loadAppReference != null)
		{
			mVideoView = (VideoView)_loadAppReference.findViewById(R.id.loadappvideoruntime);
		}
		
		try
		{
			// Messages are handled only when the activity has no video view, or when the first
			// message is an error (nType 1). While a video view exists, normal messages are
			// dropped, so the bar and text stay unchanged. Only the first element is read; every
			// publishProgress call here passes one.
			if (mVideoView == null || (lstValues != null && lstValues.length != 0 && lstValues[0] != null && lstValues[0].nType == 1)) 
			{			
				//TODO: implementar un callback?
				if (lstValues != null && lstValues.length != 0)
				{
					MessageData mMessage = lstValues[0];
			
					if (mMessage != null)
					{
						if (mMessage.nType == 0)
						{
							// A successful run publishes six normal messages (initiating through
							// finished), so the bar advances six steps.
							_progress.incrementProgressBy(1);
							
							if (mMessage.sStringFormatArguments == null) 
							{
								// With no format arguments the resource id is set directly.
								// Otherwise the string is fetched and passed to String.format with
								// the arguments.
								_message.setText(mMessage.nStringId);
							} 
							else 
							{
								String sUnformattedMessage = xoneApp.getAppResources().getString(mMessage.nStringId);
								_message.setText(
									String.format(sUnformattedMessage, mMessage.sStringFormatArguments));								
							}
						}
						else if (mMessage.nType == 1)	//Message es un mensaje de error
						{
							// The error text is not formatted. Its arguments are appended below it
							// as extra dialog lines by showErrorMessageExtras.
							String sUnformattedMessage = xoneApp.getAppResources().getString(mMessage.nStringId);
							showErrorMessageExtras(sUnformattedMessage, mMessage.sStringFormatArguments);
						}
						
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();			
		}
						
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File fLicensePath = null;
		boolean isCrypt = true;
		xoneApp mApp = null;

		try
		{
			publishProgress(new MessageData(R.string.initiating));
			
			// The date mask is set on app data before any license or configuration data is read.
			xoneApp.getAppData().setDatemask("ymd");
			
			publishProgress(new MessageData(R.string.loadinglicensedata));

			// The license path is the execution path plus "license.ini", passed through
			// getLocaleFileName with the app's translation flag.
			fLicensePath = new File(XoneFileManager.getLocaleFileName(xoneApp.getApplication(),
					xoneApp.getApplication().getExecutionPath() + "license.ini", xoneApp.getApplication().useTranslation()));
			IniFileHandler ifh = new IniFileHandler();

			// A missing file and a file that fails to load are reported with different messages.
			if (!fLicensePath.isFile()) 
			{
				publishProgress(new MessageData(R.string.errorloadinglicensefilenotfound, 1));
				return true;
			}
			else if (!ifh.LoadFile(fLicensePath)) 
			{
				publishProgress(new MessageData(R.string.errorloadinglicense, 1));
				return true;
			}
			else
			{
				// An empty or absent License value starts the replicator service; loading
				// continues either way.
				if (TextUtils.isEmpty(ifh.getValue("License")))
				{
					Utils.startReplicator(xoneApp.getContext(), ReplicatorIntentService.class);
				}
				
				// InitMasterData returns -1 for a general license error and -2 for a wrong license
				// number length. Any other value continues.
				int nResult = xoneApp.getAppData().InitMasterData(ifh);
				
				if (nResult == -1) 
	            {
	            	publishProgress(new MessageData(R.string.errorloadinglicense, 1));
	            	return true;
	            }
	            else if (nResult == -2) 
	            {
	            	publishProgress(new MessageData(R.string.errorloadinglicenseincorrectlicensenumberlength, 1));
	            	return true;
	            }	            

           		publishProgress(new MessageData(R.string.loadingmenu));
           		
           		// Prefers the encrypted mappings.xml.sec and falls back to plain mappings.xml. The
           		// resulting isCrypt flag also decides how appwizard.xml and mappings.xml are read,
           		// and the encryption flag is stored on app data.
           		File mappingsNow = new File(XoneFileManager.getLocaleFileName(
           			_loadAppReference, 
           			xoneApp.getApplication().getFormatPathFile("mappings.xml.sec"), 
           			xoneApp.getApplication().useTranslation()));

           		if (!mappingsNow.exists()) 					
           		{
           			mappingsNow = new File(XoneFileManager.getLocaleFileName(
           				_loadAppReference,
           				xoneApp.getApplication().getFormatPathFile("mappings.xml"), 
           				xoneApp.getApplication().useTranslation()));                			
           			isCrypt = false;
           			xoneApp.getAppData().setIsEncrypt(false);
           		}  
           		else 
           		{
           			xoneApp.getAppData().setIsEncrypt(true);
           		}

           		// Its boolean result is ignored, so a missing appwizard file or a missing menus
           		// node does not stop loading. Parse errors still reach the SAXException catch
           		// below, wrapped with the file name.
           		LoadAppwizardFromXml("appwizard.xml", isCrypt);

           		publishProgress(new MessageData(R.string.loadingfiles));

           		// Checked again because the plain fallback may be missing too, which ends the load
           		// with mappingnotfound.
           		if (mappingsNow.exists()) 
           		{    	                  
           			InputStream isMappings = null;
           			
           			try 
           			{   					
           				// LoadFile takes the base name plus the crypto flag. The stream is closed
           				// in finally even when parsing throws.
           				isMappings = xoneApp.getApplication().LoadFile("mappings.xml", isCrypt);

           				mApp = xoneApp.getApplication();   					
           				IXoneApp mAppData = mApp.appData();
           				XmlDocument mMappings = mAppData.LoadConfigFile(
           						mApp.getExecutionPath(), 
           						isMappings, 
           						xoneApp.getApplication().useTranslation());

           				// The .nomedia files are created and app-node settings applied only after
           				// mappings parse without an exception.
           				createNoMediaFile();
           				loadAppNodeConfigValues(_loadAppReference, mMappings);
           			} 
           			finally 
           			{
           				Utils.closeSafely(isMappings);
           			}   					              

           			publishProgress(new MessageData(R.string.openbd));                   		

           			xoneApp.getAppData().setObjectPrefix("gen");
           			// For a database file at /a/b.db the connection string becomes
           			// "sqlite:/a/b.db".
           			StringBuilder ConnString = new StringBuilder("sqlite:");

           			File file = new File(xoneApp.getApplication().getFormatPathFile(xoneApp.getAppData().getDataBasePath()));
           			if (file.exists()) 
           			{
           				ConnString.append(file.getAbsolutePath());
                    	   
           				xoneApp.getAppData().Initialize(ConnString.toString());
                    	   
           				// Debugging starts only when the package is debuggable and the
           				// debug-socket setting is on. That setting was just read by
           				// loadAppNodeConfigValues and defaults to true. A failed start is only
           				// logged.
           				if (((xoneApp.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
           						&& xoneApp.getApplication().getDebugSocket()) 
           				{
           					Utils.DebugLog("XoneAndroidFramework", "+++ XOneUI: Iniciando depuracion");
                          
           					if (xoneApp.getAppData().StartDebugging()) 
           					{
           						Utils.DebugLog("XoneAndroidFramework", "+++ XOneUI: Debugger activo");
           					} 
           					else 
           					{
           						Utils.DebugLog("XoneAndroidFramework", "+++ XOneUI: Error iniciando debugguer");
           					}
           				} 
           				else 
           				{
           					Utils.DebugLog("XoneAndroidFramework", "+++ XOneUI: Modo de depuracion desactivado");
                       		}
                    	   
           				publishProgress(new MessageData(R.string.finished));                    		
           				// The app is marked as loaded only after the database has been
           				// initialised.
           				xoneApp.getApplication().setAppisLoad(true);
           			} 
           			else 
           			{                    		
                    	   publishProgress(new MessageData(R.string.bdnotfound, 1));
                    	   return true;
           			}
           		} 
           		else 
           		{
           			publishProgress(new MessageData(R.string.mappingnotfound, 1));
           			return true;
           		}	            	           			
			}
		}
		catch (SQLiteDatabaseCorruptException ex)
		{			
			ex.printStackTrace();
			// The exception message, possibly null, becomes the dialog extra.
			String sMessage = ex.getMessage();
            MessageData mMessageData = new MessageData(R.string.errorloadingapplicationdatabaseiscorrupt, 1, sMessage);

			publishProgress(mMessageData);           		
			return true;
		}
		catch (SAXException ex)
		 {
			ex.printStackTrace();
			// For XML errors the extra is a multi-line location report rather than the bare
			// exception message.
			String sMessage = getSaxExceptionMessage(ex);
        	MessageData mMessageData = new MessageData(R.string.errorloadingxmlfile, 1, sMessage);
			
	        publishProgress(mMessageData);           		
	        return true;
		 }
		catch (Exception ex) 
		{
			ex.printStackTrace();
			String sMessage = ex.getMessage();
        	MessageData mMessageData = new MessageData(R.string.errorloadingapplication, 1, sMessage);
			
	        publishProgress(mMessageData);           		
	        return true;
		}

		return false;			
	}
	
	private String getSaxExceptionMessage(SAXException ex) 
	{
		String sSourceFile = null;
		String sPublicId = null;
		String sSystemId = null;
		int nLineNumber = -1;
		int nColumnNumber = -1;		
		String sExceptionMessage = ex.getMessage();
		StringBuilder strMessage = new StringBuilder();
		
        if (ex instanceof CustomSAXParseException)
        {
        	CustomSAXParseException mCustomSAXParseException = (CustomSAXParseException)ex;
        	sSourceFile = mCustomSAXParseException.getSource();
        	sPublicId = mCustomSAXParseException.getPublicId();
        	sSystemId = mCustomSAXParseException.getSystemId();
        	nLineNumber = mCustomSAXParseException.getLineNumber();
        	nColumnNumber = mCustomSAXParseException.getColumnNumber();
        }
        else if (ex instanceof SAXParseException) 
        {
        	SAXParseException mSAXParseException = (SAXParseException)ex;
        	sPublicId = mSAXParseException.getPublicId();
        	sSystemId = mSAXParseException.getSystemId();
        	nLineNumber = mSAXParseException.getLineNumber();
        	nColumnNumber = mSAXParseException.getColumnNumber();
		}
		else if (sExceptionMessage == null) 
		{
			sExceptionMessage = ex.getClass().getName();
		}

        if (!TextUtils.isEmpty(sSourceFile)) 
        {
        	strMessage.append("Source file: ");
        	strMessage.append(sSourceFile);
        	strMessage.append('\n');        	
        }
        
        if (!TextUtils.isEmpty(sPublicId)) 
        {
        	strMessage.append("Public ID: ");
        	strMessage.append(sPublicId);
        	strMessage.append('\n');               	
        }

        if (!TextUtils.isEmpty(sSystemId)) 
        {
        	strMessage.append("System ID: ");
        	strMessage.append(sSystemId);
        	strMessage.append('\n');
        }
        
        if (nLineNumber != -1) 
        {
        	strMessage.append("In line number: ");
        	strMessage.append(nLineNumber);
        	strMessage.append('\n');        	
        }
        
        if (nColumnNumber != -1) 
        {
        	strMessage.append("In column number: ");
        	strMessage.append(nColumnNumber);
        	strMessage.append('\n');        	
        }           		                       		
        
        if (!TextUtils.isEmpty(sExceptionMessage)) 
        {
        	strMessage.append("Exception message: ");
        	strMessage.append(sExceptionMessage);
        	strMessage.append('\n');        	
        }
        
		return strMessage.toString();
	}
	
	@Override
	protected void onCancelled() {
		dispose();
	}

    /**
     * Reads the attributes of the app node under the mappings root and stores them as application
     * settings. A missing document, root or app node throws NullPointerException; inside
     * doInBackground the generic catch turns that into an error dialog. Each attribute has a
     * default, so a bare app node still yields a complete configuration.
     */
    public static void loadAppNodeConfigValues(loadapp mLoadAppActivity, XmlDocument mMappings)
    {
        xoneApp mApp = xoneApp.getApplication();

        if (mMappings == null)
        {
            throw new NullPointerException("Error loading mappings file");
        }

        XmlNode mMappingsRootNode = mMappings.getRootNode();

        if (mMappingsRootNode == null)
        {
            throw new NullPointerException("Error loading mappings root node");
        }

        XmlNode mAppNode = mMappingsRootNode.SelectSingleNode("app");

        if (mAppNode == null)
        {
            throw new NullPointerException("Error loading app node");
        }

        // A loglevel attribute that is missing or not numeric falls back to 6.
        CustomLog.nLogLevel = NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(mAppNode, "loglevel"), 6);
        mApp.setDebugSocket(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(mAppNode, "debug-socket"), true));
        mApp.setAppTheme(XmlUtils.GetNodeAttr(mAppNode, "theme", ""));

        //Compatibilidad para colores de Company
        mApp.setCompanyColor(XmlUtils.GetNodeAttr(mAppNode, "companycolor", "#FFB22C1B"));
        mApp.setDefaultforecolor(XmlUtils.GetNodeAttr(mAppNode, "forecolor", "#FF000000"));
        mApp.setDefaultbkcolor(XmlUtils.GetNodeAttr(mAppNode, "bgcolor", "#FFFFFFFF"));
        mApp.setCompanyExtraColor(XmlUtils.GetNodeAttr(mAppNode, "companyextracolor", ""));
        
        mApp.setCompatibilityMode(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(mAppNode, "compatibility-mode", "false"), false));
        mApp.setEmsCompatibilityMode(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(mAppNode, "labelwidth-fieldsize-compatibility-mode", "false"), false));
        mApp.setScaleFontsize(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(mAppNode, "scale-fontsize", "false"), false));
        mApp.setEntryPointCollection(XmlUtils.GetNodeAttr(mAppNode, "entry-point", null));
        mApp.setEntryPointMode(XmlUtils.GetNodeAttr(mAppNode, "entry-point-mode", "edit"));
        mApp.setDeletecacheonexit(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(mAppNode, "delete-cache-media-onexit", "false"), false));
        mApp.setAutologon(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(mAppNode, "autologon", "false"), false));
        mApp.setAppVersion(XmlUtils.GetNodeAttr(mAppNode, "version", "1.0"));
        // The ##VERSION## macro takes the version read just above, "1.0" when the attribute is
        // absent, so it must follow setAppVersion.
        mApp.appData().setGlobalMacro("##VERSION##", mApp.getAppVersion());
        mApp.appData().setGlobalMacro("##DEVICEID##", Utils.getDeviceID(xoneApp.getContext()));

        //Pantalla completa solo a partir de KitKat
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            mApp.setIsFullscreenMode(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(mAppNode, "fullscreen", "false"), false));
        }else{
            mApp.setIsFullscreenMode(false);
        }

        mApp.appData().setReplicaDebugMode(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(mAppNode, "replica-debug", "false"), false));
        mApp.appData().setCharWidthCompatiblity(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(mAppNode, "charwidth-compatibility", "false"), false));
        mApp.appData().setTabsMode(NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(mAppNode, "tabs-mode", "0"), 0));

        //Screen orientation del app
        mApp.setScreenOrientation(XmlUtils.GetNodeAttr(mAppNode,"screen-orientation", "sensor"));
        // Orientation is applied to the loading activity when one is given, and to the main entry.
        // A failure is printed and does not stop configuration.
        try
		{
            if (mLoadAppActivity != null)
            {
                ControlsUtils.setScreenOrientation(mLoadAppActivity, xoneApp.getApplication().getScreenOrientation());
            }

            ControlsUtils.setScreenOrientation(xoneApp.getApplication().getMainEntry(), xoneApp.getApplication().getScreenOrientation());
		}
        catch (Exception ex)
		{
			ex.printStackTrace();
		}

        //Compatibilidad con el escalado de fuentes de acuerdo a la resolucion de la App.
        mApp.setBaseResolution(
        	NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(mAppNode, "resolution-width", null), -1),
        	NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(mAppNode, "resolution-height", null), -1));

        //Defino archivo con mapa de bits para usar como background de la app.
        mApp.setLoadImgBK(XmlUtils.GetNodeAttr(mAppNode, "load-imgbk", null));
        //Load-Wait parameter
        mApp.setLoadWait(StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(mAppNode, "load-wait", "true"), true));

        // The GPS service version defaults to "v2" and is compared ignoring case. Any value other
        // than v1 or v2 configures neither service.
        mApp.setGpsServiceVersion(StringUtils.SafeToString(
        		XmlUtils.GetNodeAttr(mAppNode, "gps-service-version"), "v2"));
        // Boolean.parseBoolean gives false when the attribute is absent, so GPS runs in the
        // foreground only when the attribute is explicitly true. Notification texts are set only
        // in that case.
        boolean bIsForegroundGPSService = 
        		Boolean.parseBoolean(XmlUtils.GetNodeAttr(mAppNode, "gps-service-max-priority")); 
        if (mApp.getGpsServiceVersion().compareToIgnoreCase("v2") == 0)
        {
	        XoneGPSServiceV2.setForegroundService(bIsForegroundGPSService);
	        
	        if (bIsForegroundGPSService)
	        {
	        	XoneGPSServiceV2.setForegroundServiceNotificationTitle(XmlUtils.GetNodeAttr(mAppNode, "gps-service-notification-title"));
	        	XoneGPSServiceV2.setForegroundServiceNotificationText(XmlUtils.GetNodeAttr(mAppNode, "gps-service-notification-text"));
	        }
        } else if (mApp.getGpsServiceVersion().compareToIgnoreCase("v1") == 0)
        {
        	XoneGPSService.setForegroundService(bIsForegroundGPSService);
        	
	        if (bIsForegroundGPSService)
	        {
	        	XoneGPSService.setForegroundServiceNotificationTitle(XmlUtils.GetNodeAttr(mAppNode, "gps-service-notification-title"));
	        	XoneGPSService.setForegroundServiceNotificationText(XmlUtils.GetNodeAttr(mAppNode, "gps-service-notification-text"));
	        }        	
        }

        // The dummy service is stopped first and then restarted only when application-max-priority
        // is true. The watchdog can start only inside that branch.
        DummyForegroundService .stopForegroundDummyService();
        
        boolean bIsForegroundDummyService = 
        		Boolean.parseBoolean(XmlUtils.GetNodeAttr(mAppNode, "application-max-priority")); 
        if (bIsForegroundDummyService)
        {
        	String sTitle = XmlUtils.GetNodeAttr(mAppNode, "application-notification-title");
        	String sText = XmlUtils.GetNodeAttr(mAppNode, "application-notification-text");
        	DummyForegroundService.startForegroundDummyService(sTitle, sText);
        	
        	//Procedo a activar el proceso de WatchDog si esta habilitado
        	boolean bEnableWatchdog = Boolean.parseBoolean(XmlUtils.GetNodeAttr(mAppNode, "enable-watchdog")); 
        	
        	if (bEnableWatchdog == true)
        	{
        		DummyForegroundService.startWatchdog();
        	}
        	
        }
        
        // ACRA is initialised only when automatic-crash-report parses as true; it defaults to
        // false.
        boolean bAutomaticCrashReport = StringUtils.ParseBoolValue(
        		XmlUtils.GetNodeAttr(mAppNode, "automatic-crash-report"), false);
        
        if(bAutomaticCrashReport) 
        {
        	//Si la variable bAutomaticCrashReport es true, procedo a inicializar ACRA
        	ACRA.init(xoneApp.getApplication());
	        
        }
    }
    
	/**
	 * Returns false when the file length is negative, the stream is null, the root is missing or
	 * there is no menus node. It returns true after registering each menus node. The length check
	 * uses the crypto-formatted name, while LoadFile receives the base name and the flag.
	 */
	private Boolean LoadAppwizardFromXml(String sFilename, boolean bIsCryptoFile) 
			throws IOException, ParserConfigurationException, SAXException {
		InputStream isAppWizard = null;

		String sAppWizardFileName = XoneFileManager.getCryptoFormatFile(sFilename, bIsCryptoFile);

		if (xoneApp.getApplication().getFileLength(sAppWizardFileName) < 0) 
		{
			// Retorno false porque no abre el appwizard.xml
			return false;
		}

		try 
		{
			isAppWizard = xoneApp.getApplication().LoadFile(sFilename, bIsCryptoFile);

			if (isAppWizard == null) 
			{
				publishProgress(new MessageData(R.string.errorloadingappwizard,
						1, sFilename));
				return false;
			}

			XmlDocument mAppWizardDocument = new XmlDocument();
			
			mAppWizardDocument.Deserialize(_loadAppReference, 
					xoneApp.getApplication().getExecutionPath(), 
					isAppWizard, 
					xoneApp.getApplication().useTranslation());
	
			XmlNode mAppWizardRootNode = mAppWizardDocument.getRootNode();
	
			if (mAppWizardRootNode == null) 
			{
				publishProgress(new MessageData(R.string.errorloadingappwizard,
						1, sFilename));
				return false;
			}
	
			// Each menus node yields one setMenusItem call with its item tree and its user
			// properties.
			XmlNodeList mMenuNodeList = mAppWizardRootNode.SelectNodes("menus");
	
			// Si no hay ningún menu retorno false y sigo
			if (mMenuNodeList == null) 
			{
				return false;
			}
	
			// Si hay minimo un menu lo cargo
			if (mMenuNodeList.count() == 0) 
			{
				return false;
			}
	
			for (int i = 0; i < mMenuNodeList.count(); i++) 
			{
				XmlNode ndMenu = mMenuNodeList.get(i);
				xoneApp.getApplication().setMenusItem(createListMenu(ndMenu), getUserProps(ndMenu));
			}
			
			return true;
		} 
		catch (SAXParseException ex) 
		{
			// Rethrown with the file name attached, so getSaxExceptionMessage can print a "Source
			// file" line.
			throw new CustomSAXParseException(sFilename, ex);
		} 
		finally 
		{
			Utils.closeSafely(isAppWizard);
		}
	}

	/**
	 * Collects name/value pairs from the children of the user node, in document order and keeping
	 * duplicates. A child is skipped if either attribute is empty. The result is null rather than
	 * an empty list when nothing qualifies.
	 */
	private static ArrayList<Pair<String, String>> getUserProps(XmlNode ndMenu) 
	{
		ArrayList<Pair<String, String>> userProps = null;
		
		XmlNode ndUser = ndMenu.SelectSingleNode("user");
		
		if (ndUser != null) 
		{
			XmlNodeList props = ndUser.getChildNodes();
			
			if (props != null && props.count() != 0) 
			{
				userProps = null;
				
				for (int i = 0; i < props.count(); i++) 
				{
					XmlNode ndProp = props.get(i);
					String sName = XmlUtils.GetNodeAttr(ndProp, "name");
					
					if (!TextUtils.isEmpty(sName)) 
					{
						String sValue = XmlUtils.GetNodeAttr(ndProp, "value");
						
						if (!TextUtils.isEmpty(sValue)) 
						{
							if (userProps == null)
							{
								userProps = new ArrayList<Pair<String, String>>();
							}
							
							userProps.add(new Pair<String, String>(sName, sValue));
						}
					}					
				}
			}
		}
		
		return userProps;
	}

	/**
	 * Builds the menu tree recursively from nested "item" nodes. Any exception is rethrown as an
	 * unchecked exception so loading stops with an error message.
	 */
	private MenuParentItem createListMenu(XmlNode xnode) {
		MenuParentItem item = null;

		try {
			MenuItemData mMenuItemData = new MenuItemData(
					(xoneApp) _loadAppReference.getApplication(),
					_loadAppReference, xnode);

			XmlNodeList lstItemsNodeList = xnode.SelectNodes("item");
			int nLen = lstItemsNodeList.count();

			// Leaf items get a null child list rather than an empty one.
			if (nLen > 0) {
				ArrayList<MenuParentItem> lstMenuParentItem = new ArrayList<MenuParentItem>();
				
				for (int j = 0; j < nLen; j++) {
					lstMenuParentItem.add(createListMenu(lstItemsNodeList.get(j)));
				}
				
				item = new MenuParentItem(mMenuItemData, lstMenuParentItem);
			} 
			else 
			{
				item = new MenuParentItem(mMenuItemData, null);
			}

		}
		catch (Exception ex) 
		{
			// TODO: notificar el error acá
			if (ex instanceof RuntimeException)
			{
				throw (RuntimeException) ex;
			}
			throw new RuntimeException(ex);
		}

		return item;
	}
	
	/**
	 * The overloads all funnel into the four-argument form. This one titles the dialog "Error".
	 */
	private void showErrorMessageExtras(CharSequence sMessage, CharSequence... sExtras) {
		showErrorMessageExtras("Error", sMessage, sExtras);
	}

	private void showErrorMessageExtras(int nTitleResourceId, CharSequence sMessage, CharSequence... sExtras) {
		showErrorMessageExtras(nTitleResourceId, null, sMessage, sExtras);
	}

	private void showErrorMessageExtras(String sTitle, CharSequence sMessage, CharSequence... sExtras) {
		showErrorMessageExtras(0, sTitle, sMessage, sExtras);
	}

	private void showErrorMessageExtras(int nTitleResourceId, String sTitle, CharSequence sMessage, CharSequence... sExtras) {
		AlertDialog.Builder mErrorDialogBuilder = UiUtils.getNewThemedAlertDialogBuilder(_loadAppReference, xoneApp.getApplication().getAppTheme());
		
		mErrorDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

		// A non-zero title resource id wins over the string title, and a null string gives an
		// empty title.
		if (nTitleResourceId != 0) 
		{
			mErrorDialogBuilder.setTitle(nTitleResourceId);
		} 
		else if (sTitle == null) 
		{
			mErrorDialogBuilder.setTitle("");
		} 
		else 
		{
			mErrorDialogBuilder.setTitle(sTitle);
		}

		// The message comes first, then each extra on its own line. For example, an XML error
		// shows the resource text followed by the location report.
		StringBuilder str = new StringBuilder(sMessage);

		if (sExtras != null) 
		{
			for (CharSequence sExtra : sExtras) 
			{
				str.append('\n');
				str.append(sExtra);
			}
		}

		mErrorDialogBuilder.setMessage(str);
		mErrorDialogBuilder.setPositiveButton(R.string.aceptar,	new DialogInterface.OnClickListener() 
		{
			// Accepting the error ends the loading activity with RESULT_CANCELED and drops the
			// activity reference. After that, this task can no longer touch the activity.
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
				_loadAppReference.setResult(Activity.RESULT_CANCELED);
				_loadAppReference.finish();
				_loadAppReference = null;
				xoneApp.getApplication().loadAppFinish = true;
			}
		});

		AlertDialog mErrorDialog = mErrorDialogBuilder.create();
		
		// The dialog is owned by the loading activity, which its button then finishes.
		mErrorDialog.setOwnerActivity(_loadAppReference);
		mErrorDialog.show();		
	}
		
	/**
	 * Creates a .nomedia marker in the app's files path and in its resources path. The files
	 * marker is created directly, while the resources marker is created only when its parent
	 * folder exists. A failed creation is logged, and any exception is printed and swallowed so
	 * loading continues; an exception during the files step also skips the resources step.
	 */
	private static void createNoMediaFile() 
	{
		try
		{
			xoneApp mApp = xoneApp.getApplication();
			
			String sAppName = mApp.getAppName();
			
			String sExecutionPath = mApp.getExecutionPath();
			
			String sFilesPath = Utils.getAbsolutePath(sAppName, sExecutionPath, ".nomedia", false, Utils.FILES_PATH);
			
			String sResourcesPath = Utils.getAbsolutePath(sAppName, sExecutionPath, ".nomedia", false, Utils.RESOURCES_PATH);
			
			if (!TextUtils.isEmpty(sFilesPath)) 
			{			
				File fNoMediaFiles = new File(sFilesPath);
				
				if (!fNoMediaFiles.exists()) 
				{
					if (!fNoMediaFiles.createNewFile()) 
					{
						Utils.DebugLog("XoneAndroidFramework", "LoadAppAsyncTask: Cannot create .nomedia file on path " + fNoMediaFiles.getAbsolutePath());
					}
				}										
			}
			
			if (!TextUtils.isEmpty(sResourcesPath)) 
			{
				File fNoMediaResources = new File(sResourcesPath);
				
				if (!fNoMediaResources.exists()) 
				{
					if (fNoMediaResources.getParentFile().exists()) 
					{
						if (!fNoMediaResources.createNewFile()) 
						{
							Utils.DebugLog("XoneAndroidFramework", "LoadAppAsyncTask: Cannot create .nomedia file on path " + fNoMediaResources.getAbsolutePath());
						}						
					}
				}										
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}		 
	}

	@Override
	public boolean dispose() 
	{
		_progress = null;
		_message = null;
		_loadAppReference = null;
		
		return true;
	}
}
