/*
 * Loads the application in the background: it reads the license, picks the encrypted or plain
 * mappings, loads menus from appwizard.xml, opens the SQLite database and may start the debugger.
 * Back on the UI thread, it can first run the Empresas collection's onrecovery node and then
 * starts login. Nearly every step reads or changes state on the shared xoneApp application and its
 * appData. For example, setIsEncrypt is called before any configuration file is loaded. Order
 * matters: license data is initialized first, and the database path is read only after the
 * mappings file has been loaded.
 */
package com.pelvera.android.asynctask;

import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.Pair;
import com.pelvera.android.framework.menus.MenuItemData;
import com.pelvera.android.framework.menus.MenuParentItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import xone.localization.utils.XoneFileManager;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class SilentLoadAppAsyncTask extends AsyncTask<Void, String, Boolean> implements IDisposable {

	
	/**
	 * When true, onPostExecute first tries the onrecovery node of the first Empresas object and
	 * then falls back to the normal login.
	 */
	private boolean bExecuteOnRecovery;
	
	public SilentLoadAppAsyncTask(boolean bExecuteOnRecovery) {
		this.bExecuteOnRecovery = bExecuteOnRecovery;
	}
	
	@Override
	protected void onPostExecute(Boolean bResult) {
		
	    super.onPostExecute(bResult);
    
	    try {
		    
		    // Marks loading as finished before any recovery or login step runs.
		    xoneApp.getApplication().loadAppFinish = true;
		    boolean bErrorHandled = false;
		    	    
		    if(this.bExecuteOnRecovery) {
		    	
				final XoneDataCollection collEmpresas = xoneApp.getAppData().getCollection("Empresas");
				
				final XmlNode mOnRecoveryNode = collEmpresas.GetNode("onrecovery");
				
				// Without an onrecovery node the recovery path is skipped and the normal login
				// below runs.
				if(mOnRecoveryNode!=null) {
					// Objects are loaded so that index 0 can exist; an empty collection skips
					// recovery and falls through to login.
					collEmpresas.LoadAll();
					
					if(collEmpresas.count()>0) {
						
						final XoneDataObject mFirstObject = collEmpresas.get(0);
						
						xoneApp.getAppData().setisbusy(false);
						
						if(mFirstObject!=null) {
							
							try {
								mFirstObject.ExecuteNode("onrecovery");
							} catch (final Exception ex) {
								
								// When the node throws, the app error text decides what happens
								// next. Only a ##LOGIN_START## marker counts as handled, and that
								// suppresses the normal login below.
								bErrorHandled = HandleOnRecoveryErrors(mFirstObject);
								if(!bErrorHandled)
									ex.printStackTrace();
							}
						}
					}
					
				} else {
					Utils.DebugLog("XoneAndroidFramework", "Application reset by watchdog, no onrecovery node available. Proceeding with normal login method");
				}
		    	
		    	
		    }
		    // Runs when recovery was not requested, had no node, completed without throwing, or
		    // failed with an error that HandleOnRecoveryErrors did not consume.
		    if(!bErrorHandled) {
			    // Inicializo el login:
				xoneApp.getApplication().getMainEntry().doLoginProcess();
		    }

	    } catch (final Exception ex) {
	    	// Any failure in recovery or login setup is only printed; nothing is retried.
	    	ex.printStackTrace();
	    }
	}

	
	/**
	 * Interprets the app error description left by a failed onrecovery run. Returns true only when
	 * it performed a recovery login itself. ##EXIT## or ##EXITAPP## quits the app but still
	 * returns false, so the caller goes on to doLoginProcess.
	 */
	private boolean HandleOnRecoveryErrors(IXoneObject objItem) {
		
		final java.lang.String sError = xoneApp.getApplication().appData().getError().getDescription();
		
		if(!StringUtils.IsEmptyString(sError)) {
			if(sError.indexOf("##LOGIN_START##")>=0) {
							
				// Credentials come from object variables through getSplitParameter. For
				// "user,alice" the second item "alice" is used, and a value with no comma yields
				// an empty string.
				final String sUsername = getSplitParameter((String)objItem.getVariables("##LOGIN_NEWUSER##"), true);
				final String sPassword = getSplitParameter((String)objItem.getVariables("##LOGIN_NEWPASS##"), true);
				
				try {
					// A rejected logon, or any exception during it, quits the app. A successful
					// one runs after-recovery-login and notifies the main entry handler.
					if(!xoneApp.getAppData().LogonUser(sUsername, sPassword, xoneApp.getContext().getString(R.string.usererror))) {
						xoneApp.getApplication().setExitApp(true);
						xoneApp.getApplication().getMainEntry().quitApp(true);						
					} else
					{
				    	try {
				    		objItem.ExecuteNode("after-recovery-login");
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						xoneApp.getApplication().loginFinish = true;
					    final Message msg = xoneApp.getApplication().getMainEntryHandler().obtainMessage(3);
						msg.what = 3;
						xoneApp.getApplication().getMainEntryHandler().sendMessage(msg);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					xoneApp.getApplication().setExitApp(true);
					xoneApp.getApplication().getMainEntry().quitApp(true);
				}
			    // Set on every ##LOGIN_START## path, including the paths that quit the app.
			    xoneApp.getApplication().loginFinish = true;
				return true;
			}
			else
			{
				if(sError.indexOf("##EXIT##")>=0 || sError.indexOf("##EXITAPP##")>=0) {
					xoneApp.getApplication().setExitApp(true);
					xoneApp.getApplication().getMainEntry().quitApp(true);
				}
			}
		}
		return false;
	}
	/**
	 * Returns the second comma-separated item, so "a,b,c" gives "b". With only one item it returns
	 * "" when bAllowEmpty is set, otherwise the whole value. String.split drops trailing empty
	 * strings, so "a," also counts as one item.
	 */
	public String getSplitParameter(String sValue, boolean bAllowEmpty)
	{
		
		// Devuelve el segundo valor de una lista separada por comas
		
		if(sValue==null)
			return null;
		
		final String[] sValues = sValue.split(",");
		
		if(sValues.length==1) {
			return bAllowEmpty?"":sValue;
		}
		
		return sValues[1];
	}
	
	
	
	
	 @Override
	protected void onPreExecute() {
		super.onPreExecute();
	 }

		
	    /**
	     * Each failed step logs a message and returns false. Completing every step is signalled
	     * through setAppisLoad(true).
	     */
	    @Override
	    protected Boolean doInBackground(final Void... mParams) {
	   	    	    	
	        try {
	        	
	        	Utils.DebugLog("XoneAndroidFramework", "SilentLoadAppAsyncTask doInBackground()");
	    		// The date mask is set before any configuration is loaded.
	    		xoneApp.getApplication().appData().setDatemask("ymd");
	    		
	    		InputStream is = null;
	    		
	    		try {
	    				int nResult;
	    				is = xoneApp.getApplication().LoadFileThrowsFileNotFoundException("license.ini");
	    				// A null stream means the license could not be opened, and loading stops.
	    				if (is == null){
	    					Utils.DebugLog("XoneAndroidFramework", xoneApp.getContext().getString(R.string.errorloadinglicense));
	    					return false;
	    				}

	    				nResult = xoneApp.getApplication().appData().InitMasterData(is);
	    				// InitMasterData results -1 and -2 stop loading, each with its own logged
	    				// message; any other value continues.
	    				if (nResult == -1) {
	    					Utils.DebugLog("XoneAndroidFramework", xoneApp.getContext().getString(R.string.errorloadinglicense));
	    					return false;
	    				} else if (nResult == -2) {
	    					Utils.DebugLog("XoneAndroidFramework", xoneApp.getContext().getString(R.string.errorloadinglicenseincorrectlicensenumberlength));	    					
	    					return false;
	    				}
	    			
	    		} catch (FileNotFoundException ex) {
	    			ex.printStackTrace();
	    			return false;
	    		} finally {
	    			// Closes the license stream on every exit from this block, including the early
	    			// returns.
	    			Utils.closeSafely(is);
	    		}
	    		File mappingsNow;
	    		boolean isCrypt;

	    		// The encrypted mappings.xml.sec is preferred. Its presence alone sets the
	    		// encryption flag, which is then used for both appwizard.xml and mappings.xml.
	    		mappingsNow = new File(XoneFileManager.getLocaleFileName(xoneApp.getContext()
	    				, xoneApp.getApplication().getFormatPathFile("mappings.xml.sec")
	    				, xoneApp.getApplication().useTranslation()));
	    		
	    		if (!mappingsNow.exists()) {
	    			mappingsNow = new File(XoneFileManager.getLocaleFileName(xoneApp.getContext()
	    					, xoneApp.getApplication().getFormatPathFile("mappings.xml")
	    					, xoneApp.getApplication().useTranslation()));
	    			xoneApp.getApplication().appData().setIsEncrypt(false);
	    			isCrypt = false;
	    		} else {
	    			xoneApp.getApplication().appData().setIsEncrypt(true);
	    			isCrypt = true;
	    		}

	    		// Menus are loaded before the mappings existence check, and the boolean result is
	    		// not used. A missing appwizard.xml therefore does not stop loading, though a
	    		// thrown exception reaches the outer catch.
	    		LoadAppwizardFromXml("appwizard.xml", isCrypt );
	    		
	    		// Only true when the plain mappings.xml fallback is also missing.
	    		if (!mappingsNow.exists()) {	    			
	    			Utils.DebugLog("XoneAndroidFramework", xoneApp.getContext().getString(R.string.mappingnotfound));
	    			return false;
	    		}

	    		is = xoneApp.getApplication().LoadFile("mappings.xml", isCrypt);
	    		XmlDocument mMappingsFile;

	    		try {
	    			// The loaded mappings document feeds the shared node config values, and the
	    			// .nomedia files are created in between.
	    			mMappingsFile = xoneApp.getApplication().appData().LoadConfigFile(xoneApp.getApplication().getExecutionPath(), is, xoneApp.getApplication().useTranslation());
	    			createNoMediaFile();
	    			LoadAppAsyncTask.loadAppNodeConfigValues(null, mMappingsFile);
	    		} finally {
	    			Utils.closeSafely(is);
	    		}

	    		xoneApp.getApplication().appData().setObjectPrefix("gen");

	    		// Conectarse con el SQLite
	    		final StringBuilder ConnString = new StringBuilder("sqlite:");

	    		// The database path comes from appData after mappings are loaded and is resolved
	    		// through getFormatPathFile; a missing file aborts loading.
	    		final File file = new File(xoneApp.getApplication().getFormatPathFile(xoneApp.getApplication().appData().getDataBasePath()));
	    		if (!file.exists()) {
	    			Utils.DebugLog("XoneAndroidFramework", xoneApp.getContext().getString(R.string.bdnotfound));
	    			return false;
	    		}
	    		
	    		// The connection string becomes the "sqlite:" prefix followed by the absolute file
	    		// path.
	    		ConnString.append(file.getAbsolutePath());

	    		xoneApp.getApplication().appData().Initialize(ConnString.toString());
	    		
	    		
                // Start Debugging first
                boolean isDebuggable;
                // FLAG_DEBUGGABLE is one bit of ApplicationInfo.flags. Debugging starts only for a
                // debuggable build that also has the debug socket option enabled.
                isDebuggable = (0 != (xoneApp.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

                if(isDebuggable && xoneApp.getApplication().getDebugSocket()) {
                        Utils.DebugLog("XoneAndroidFramework", "+++ XOneUI: Iniciando depuraci\u00ef\u00bf\u00bdn");
					    if (xoneApp.getApplication().appData().StartDebugging()) {
						    Utils.DebugLog("XoneAndroidFramework", "+++ XOneUI: Debugger activo");
					    } else
					    {
						    Utils.DebugLog("XoneAndroidFramework", "+++ XOneUI: Error iniciando debugguer");
					    }
                }
                else
                {
                    Utils.DebugLog("XoneAndroidFramework", "+++ XOneUI: Modo de depuraci\u00ef\u00bf\u00bdn desactivado");
                }

    			// Reached only when every step above succeeded.
    			xoneApp.getApplication().setAppisLoad(true);
	        	  
	        } catch (final Exception ex) {

                // The exception message is added to the log only when it is non-empty.
                final String message = ex.getMessage();

                if(TextUtils.isEmpty(message))
                    Utils.DebugLog("XoneAndroidFramework", xoneApp.getContext().getString(R.string.errorloadingapplication));
                else
                    Utils.DebugLog("XoneAndroidFramework", xoneApp.getContext().getString(R.string.errorloadingapplication, message));
                
                
	        	ex.printStackTrace();
	        }		
			
	        return false;
	    }
	    
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }	

		
		/**
		 * Loads appwizard.xml, or its crypto-format name, and registers one menu tree with its
		 * user properties for each menus node. Returns false when the file is missing, cannot be
		 * opened or parsed, or has no menus node.
		 */
		private Boolean LoadAppwizardFromXml(String sFilename, boolean cryptoFile) throws FileNotFoundException {

			InputStream is = null;
			
			// A negative length is treated as a missing file and returns false without trying to
			// open it.
			if (xoneApp.getApplication().getFileLength(XoneFileManager.getCryptoFormatFile(sFilename, cryptoFile)) < 0)
				return false;

			XmlNode xroot = null;
			try {
				is = xoneApp.getApplication().LoadFile(sFilename, cryptoFile);
				if (is == null){
					Utils.DebugLog("XoneAndroidFramework", xoneApp.getContext().getString(R.string.errorloading, sFilename));
					return false;
				}
				XmlDocument doc = new XmlDocument();
				doc.Deserialize(xoneApp.getContext(), xoneApp.getApplication().getExecutionPath(), is, xoneApp.getApplication().useTranslation());
				
				xroot = doc.getRootNode();
				if (xroot == null) {
					Utils.DebugLog("XoneAndroidFramework", xoneApp.getContext().getString(R.string.errorloading, sFilename));
					return false;
				}
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    		return false;
	    	} finally {
	    		Utils.closeSafely(is);
	    	}

			XmlNodeList menus = xroot.SelectNodes("menus");
			if (menus == null)
				return false;
			if (menus.count() == 0)
				return false;

			// Each menus node becomes one setMenusItem call, pairing the menu tree with its user
			// props, which may be null.
			for (int i = 0; i < menus.count(); i++)	{
				// Cargar los menus generales de la aplicacion (con submenu, y con control de permisos internos).
				XmlNode ndMenu = menus.get(i);
				xoneApp.getApplication().setMenusItem(createListMenu(ndMenu), getUserProps(ndMenu));
			}

			return true;
		}		

		/**
		 * Collects name/value pairs from the children of the menus node's user element, skipping
		 * children with an empty name or value. Returns null, not an empty list, when there is no
		 * user node, no children or no valid pair.
		 */
		private static ArrayList<Pair<String, String>> getUserProps(XmlNode ndMenu) {
			
			XmlNode ndUser = ndMenu.SelectSingleNode("user");
			
			XmlNodeList props;
			
			ArrayList<Pair<String, String>> userProps = null;
			
			if (ndUser == null)
				return null;
				
			props = ndUser.getChildNodes();
		
			if (props == null)
				return null;
			
			if (props.count() == 0)
				return null;
			
			for (int i = 0; i < props.count(); i++)	{
				
				XmlNode ndProp = props.get(i);
				String sName = XmlUtils.GetNodeAttr(ndProp, "name");
				
				if (TextUtils.isEmpty(sName)) continue;
				String sValue = XmlUtils.GetNodeAttr(ndProp, "value");
				if (TextUtils.isEmpty(sValue)) continue;
				
				if (userProps == null)
					userProps = new ArrayList<Pair<String, String>>();

				userProps.add(new Pair<String, String>(sName, sValue));
			}
			
			return userProps;
			
		}
		/**
		 * Builds the menu tree recursively. Each item child becomes a child MenuParentItem, and a
		 * node without item children gets a null child list. If building throws, this returns
		 * null, and a parent adds that null to its list.
		 */
		private MenuParentItem createListMenu(XmlNode xnode)
		{
			MenuParentItem item = null;

			try{

				MenuItemData menu = new MenuItemData(xoneApp.getApplication(), xoneApp.getContext(), xnode);
				
				XmlNodeList lstitems = xnode.SelectNodes("item");
				int nLen = lstitems.count();
				if (nLen > 0)
				{
					ArrayList<MenuParentItem> list = new ArrayList<MenuParentItem>();

					for (int j=0;j < nLen; j++)
					{
						list.add(createListMenu (lstitems.get(j)));
					}

					item = new MenuParentItem(menu, list);
				}
				else
				{
					item = new MenuParentItem (menu, null);
				}

			}
			catch (Exception ex)	{
				//XONETODO mostrar mensaje
			}

			return item;
		}
		
		/**
		 * Genera los ficheros .nomedia
		 */
		private static void createNoMediaFile() {
			// Creates .nomedia files at two locations derived from the app name and execution
			// path; errors are only printed.
			try {
				
				File fNoMediaFile = new File(Utils.getAbsolutePath(
						xoneApp.getApplication().getAppName(),
						xoneApp.getApplication().getExecutionPath(), ".nomedia",
						false, 1));
	
				if (!fNoMediaFile.exists())
					fNoMediaFile.createNewFile();
				
	
				File fNoMediaFile1 = new File(Utils.getAbsolutePath(
						xoneApp.getApplication().getAppName(),
						xoneApp.getApplication().getExecutionPath(), ".nomedia",
						false, 2));
	
				// The second file is created only if its directory already exists; the first has
				// no such check.
				if (!fNoMediaFile1.exists() && fNoMediaFile1.getParentFile().exists())
					fNoMediaFile1.createNewFile();
			
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Nothing is released; dispose always reports success.
		 */
		@Override
		public boolean dispose() {
			return true;
		}
		
	} // End AsyncTask
