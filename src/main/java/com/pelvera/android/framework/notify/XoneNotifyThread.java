/*
 * Runs in the background to execute the current company's "replica-ok" script nodes and to raise a
 * system notification for collections that have records not seen before. run() first classifies
 * the framework state. If the app is already running, it goes straight to DoReplicaOK. If no data
 * is loaded, it builds the app from license.ini and mappings.xml, logs on the last user silently,
 * runs DoReplicaOK and then closes the application. DoReplicaOK runs the general node and then one
 * node per table, each through doReplicaOK, which waits for any running script and holds the busy
 * flag. Record keys are recorded in the application's shared notify ID set, so keys already in it
 * do not count again.
 */
package com.pelvera.android.framework.notify;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlNodeList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

import xone.localization.utils.XoneFileManager;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.runtime.core.XoneGenericException;
import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

public class XoneNotifyThread implements Runnable {

	/**
	 * Table names given by the caller; each name is turned into a node name such as
	 * "replica-ok-orders" for the table "orders".
	 */
	private ArrayList<String> _tables;
	private Context _context;
	private String _appName;
	/**
	 * Starts false and is switched to true only by doNotifyLogon; once true, RefreshPanel does
	 * nothing for the rest of this instance and LogonUser receives it.
	 */
	private boolean _isSilentMode;
	
	public XoneNotifyThread(Context context, String appName, ArrayList<String> tables) {
		this._context = context;
	    this._tables = tables;
	    this._appName = appName;
	    this._isSilentMode = false;
	}
	
	 /**
	  * Asks the main entry handler, when one exists, to redraw the panel by posting the
	  * REFRESH_PANEL message; skipped in silent mode, and any exception is only logged.
	  */
	 private void RefreshPanel() {
	        try {
	            if (_isSilentMode) {
	                return;
	            }
	            if (xoneApp.getApplication().getMainEntryHandler() != null) {
	                xoneApp.getApplication().getMainEntryHandler().sendEmptyMessage(Utils.REFRESH_PANEL);
	            }
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	    }
	  
	 /**
	  * Executes one script node of the current company. It returns without running anything when
	  * the app, its data or the current company is missing. Any value the node leaves on the
	  * engine's stack is opened with editCustomObject. Failures are reported in a message box
	  * instead of being thrown.
	  */
	 private void doReplicaOK(xoneApp app, String nodeName, boolean refreshPanel) {

	        if (app == null || app.appData() == null) {
	            return;
	        }

	        try {
	            if (app.appData().getCurrentCompany() == null) {
	                return;
	            }

	            if (app.appData() == null) {
	                return;
	            }

	            // The node is not started while another script runs; the loop polls every 100 ms
	            // for as long as IsScriptExecute reports true, and stops early if the data object
	            // disappears.
	            while (app.appData().IsScriptExecute()) {
	                try {
	                    Thread.sleep(100);
	                    if (app.appData() == null) {
	                        return;
	                    }
	                } catch (Exception ex) {
	                    ex.printStackTrace();
	                }

	                Thread.yield();
	            }

	            if (app.appData() == null) {
	                return;
	            }

	            // The busy flag stays set while the node runs and is cleared in the finally block,
	            // on success and on failure alike.
	            app.appData().setisbusy(true);

	            app.appData().getCurrentCompany().ExecuteNode(nodeName);

	            XoneDataObject objFireEvent = (XoneDataObject) app.appData().PopValue();
	            if (objFireEvent != null) {
	                app.editCustomObject(objFireEvent);
	            }

	            if (refreshPanel) {
	                RefreshPanel();
	            }
	        } catch (Exception ex) {
	            ex.printStackTrace();

	            // TextUtils.isEmpty also matches null, so the message box below always receives
	            // non-null text.
	            String sMessage = ex.getMessage();
	            if (TextUtils.isEmpty(sMessage)) {
	                sMessage = "";
	            }

	            try {
	                if (xoneApp.getApplication().appData() != null) {

	                    // The panel is refreshed even after a failure when the node asked for it,
	                    // so the screen reflects whatever the node changed before it failed.
	                    if (refreshPanel) {
	                        RefreshPanel();
	                    }

	                    // The engine's own error description is preferred; the exception message
	                    // is used only when the engine holds no error object.
	                    if (xoneApp.getApplication().appData().getError() != null) {
	                        xoneApp.getApplication().ShowMessageBox(
	                                0,
	                                nodeName + " error",
	                                xoneApp.getApplication().appData().getError().getDescription(),
	                                "##DEFAULT##",
	                                null,
	                                1);
	                    } else {
	                        xoneApp.getApplication().ShowMessageBox(
	                                0,
	                                nodeName + " Error",
	                                sMessage,
	                                "##DEFAULT##",
	                                null,
	                                1);
	                    }
	                }
	            } catch (Exception ex2) {
	                ex2.printStackTrace();
	            }
	        } finally {
	            app.appData().setisbusy(false);
	        }
	    }
	
	/**
	 * Entry point for both run() paths. It does nothing unless the app is marked loaded and has
	 * data, a logged-on user and a config file. It then runs the replica nodes and scans the
	 * notify collections.
	 */
	private void DoReplicaOK(Context context, ArrayList<String> listTables) {
	        try {
	            xoneApp app = (xoneApp) context.getApplicationContext();
	            if (app == null || !app.getAppisLoad()
	                    || xoneApp.getApplication().appData() == null
	                    || xoneApp.getApplication().appData().getUser() == null
	                    || xoneApp.getApplication().appData().getConfigFile() == null) {
	                return;
	            }

	            if (xoneApp.getApplication().appData().getCurrentCompany() != null) {

	                XmlNode nd = xoneApp.getApplication().appData().getCurrentCompany().GetNode("replica-ok");
	                if (nd != null) {

	                    System.out.println(" +++ REPLICA-OK Start Executed");

	                    boolean bRefreshPanel = true;
	                    try {
	                        // A missing or unparsable panel-refresh attribute leaves the default
	                        // true, so the panel is refreshed unless the node turns it off.
	                        bRefreshPanel = StringUtils.ParseBoolValue(nd.getAttrValue("panel-refresh"), true);
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                    }
	                    doReplicaOK(app, "replica-ok", bRefreshPanel);
	                }

	                // Table nodes run after the general node, in list order; a table without a
	                // matching node is skipped silently.
	                if (listTables != null) {
	                    for (int i = 0; i < listTables.size(); i++) {
	                        String nodeName = "replica-ok-" + listTables.get(i);
	                        XmlNode ndTable = xoneApp.getApplication().appData().getCurrentCompany()
	                                .GetNode(nodeName);
	                        if (ndTable != null) {

	                            Utils.DebugLog("XoneAndroidFramework", "doReplicaOK(): executing <" + nodeName + ">.");

	                            boolean bRefreshPanel = true;
	                            try {
	                                bRefreshPanel = StringUtils.ParseBoolValue(
	                                        ndTable.getAttrValue("panel-refresh"), true);
	                            } catch (Exception e) {
	                                e.printStackTrace();
	                            }
	                            doReplicaOK(app, nodeName, bRefreshPanel);
	                        }
	                    }
	                }
	            }

	            // The notify scan runs even when there is no current company; it uses the config
	            // file's collprops section and selects the coll entries by the notify attribute
	            // with the value "true".
	            XmlNode collProps = xoneApp.getApplication().appData().getConfigFile().SelectSingleNode("collprops");
	            if (collProps != null) {
	                XmlNodeList mList = collProps.SelectNodes("coll", "notify", "true");
	                if (mList != null && mList.count() != 0) {
	                    ArrayList<String> notifyCollections = new ArrayList<String>();
	                    StringBuilder sOut = new StringBuilder();
	                    for (int i = 0; i < mList.count(); i++) {
	                    	
	                    	// getNotifyFromNode adds keys to the shared set as it goes, so it must
	                    	// be called once per collection per pass. A second call would find no
	                    	// new keys.
	                    	if (getNotifyFromNode(mList.get(i))) {
		                    	String collName = mList.get(i).getAttrValue("name");
		                        // The title falls back from notify_title to title and then to a
		                        // fixed text; each chosen title becomes one line of the
		                        // notification body.
		                        String sTitle = mList.get(i).getAttrValue("notify_title");
		                        if (TextUtils.isEmpty(sTitle)) {
		                            sTitle = mList.get(i).getAttrValue("title");
		                        }
		                        if (TextUtils.isEmpty(sTitle)) {
		                            sTitle = "Tiene nuevos elementos.";
		                        }
	
		                        sOut.append(sTitle);
		                        sOut.append("\n");
		                        notifyCollections.add(collName);
	                    	}
	                    }
	                    // A notification is shown only when at least one collection had new
	                    // records. For example, with two flagged collections where only one has
	                    // new IDs, the body has one line and the list holds one name.
	                    if (notifyCollections.size() > 0) {
		                    showNotification(context, 
		                    		context.getResources().getString(R.string.newnotify), 
		                    		sOut.toString(), 
		                    		R.drawable.notify, notifyCollections);
	                    }
	                }
	            }
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }
	}
	
	/**
	 * Returns true when at least one record of the named collection has a key that was not yet in
	 * the application's notify ID set, and adds every such key as it goes. Keys added before an
	 * exception stay in the set, even though the method then returns false.
	 */
	private static Boolean getNotifyFromNode(XmlNode collNode) {
	    if (collNode == null) {
	        return false;
	    }
	
	    String collName = collNode.getAttrValue("name");
	    if (TextUtils.isEmpty(collName)) {
	        return false;
	    }
	
	    try {
	        // The scan works on a clone, so the filter and browse position set here do not touch
	        // the shared collection; if GetCollection returns null, the exception is caught and
	        // false is returned.
	        XoneDataCollection coll = xoneApp.getApplication().appData().
        		GetCollection(collName).
        		CreateClone();
	        
	        if (coll == null) {
	        	return false;
	        }

	        // An optional notify-filter property limits which records can count as new.
	        String notifyFilter = coll.getProperties().getAttrValue("notify-filter");
	        if (!TextUtils.isEmpty(notifyFilter)) {
	        	coll.setFilter(notifyFilter);
	        }
	        
	        Boolean returnValue = false;
	        coll.StartBrowse();
	 
	        while (coll.getCurrentItem() != null) {

	            String sId = coll.getCurrentItem().GetObjectIdString();
	            if (!TextUtils.isEmpty(sId)) {
	                // Keys combine the collection name, "ID" and the object's ID string, so equal
	                // IDs in different collections stay distinct; records with an empty ID are
	                // ignored.
	                String key = XmlNode.formatKey(collName, "ID", sId);
	                if (!xoneApp.getApplication().getNotifyIDs().contains(key)) {
	                	xoneApp.getApplication().getNotifyIDs().add(key);
	                	returnValue = true;
	                }
	            }

	            coll.MoveNext();
	        }

	        // The clone's browse is closed and its items cleared only on the normal path; an
	        // exception skips both.
	        coll.EndBrowse();
	        coll.Clear();
	        return returnValue;
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	    
	    return false;
	}
	
	/**
	 * Posts the notification and also starts XoneNotifyActivity at once, passing the collection
	 * names under "notifycollections" in both intents.
	 */
	private void showNotification(Context context, CharSequence sTitle, CharSequence sText, int nIcon, 
			ArrayList<String> notifyCollections) {
	    
	    NotificationManager nm = (NotificationManager) context.
	            getSystemService(Context.NOTIFICATION_SERVICE);
	
	    Intent notificationIntent = new Intent();
	    notificationIntent.setClass(_context.getApplicationContext(), XoneNotifyActivity.class);
	    notificationIntent.putStringArrayListExtra("notifycollections", notifyCollections);
	    
	    // FLAG_UPDATE_CURRENT with request code 0 makes an existing matching pending intent take
	    // the new collection list instead of keeping stale extras.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
	        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
	    long when = System.currentTimeMillis();
	
	    NotificationCompat.Builder bld = new NotificationCompat.Builder(_context);
	        
	    Notification nt = bld.setContentIntent(contentIntent).
	        setSmallIcon(nIcon).
	        setTicker("Avisos XOne").
	        setWhen(when).
	        setAutoCancel(true).
	        setContentTitle(sTitle).
	        setContentText(sText).build();
	    
	    // Sound, vibration and lights are added to the built notification's defaults on top of
	    // what the builder set.
	    nt.defaults |= Notification.DEFAULT_SOUND;
	    nt.defaults |= Notification.DEFAULT_VIBRATE;
	    nt.defaults |= Notification.DEFAULT_LIGHTS;
	    
	    // A fixed notification ID is used, so a newer notification replaces the previous one
	    // instead of stacking.
	    nm.notify(Utils.APP_XONEUI_ID, nt);
	    
	    Intent newTaskIntent = new Intent();
	    newTaskIntent.setClass(_context.getApplicationContext(), XoneNotifyActivity.class);
	    newTaskIntent.putStringArrayListExtra("notifycollections", notifyCollections);
	    	
	    newTaskIntent.setAction(Intent.ACTION_MAIN);
	    // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may be a non-Activity
	    // context, from which Android refuses to start an activity without it.
	    newTaskIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(newTaskIntent);
	}
	
	/**
	 * Builds the application scope from files. If no data exists yet, it initialises the app, its
	 * name, its UI and the translation setting, which comes from app.ini and defaults to true. It
	 * then loads the master data from license.ini, loads the configuration from mappings.xml and
	 * opens the SQLite database. It returns true only when every step succeeds and the database
	 * file exists.
	 */
	public boolean loadApp() {
	    try {
	        if (xoneApp.getApplication().appData() == null) {
	            xoneApp.getApplication().initAllApp();
	            xoneApp.getApplication().setAppName(_appName);

	            try {
	                xoneApp.getApplication().appData().setUserInterface(new XoneGlobalUI(xoneApp.getApplication(),
	                        xoneApp.getApplication().appData()));
	            } catch (XoneGenericException ex) {
	                ex.printStackTrace();
	            }

	            xoneApp.getApplication().setUseTranslation(
	                    StringUtils.ParseBoolValue(Utils.getFieldFromFile(
	                            xoneApp.getApplication().getExecutionPath(),
	                            "app.ini", "UseTranslation"), true));
	        }

	        if (xoneApp.getApplication().appData() != null) {
	            try {
	            	xoneApp.getApplication().appData().setDatemask("ymd");
	            	
	                InputStream cf = null;
	                try {
	                	try {
	                		cf = xoneApp.getApplication().LoadFileThrowsFileNotFoundException(_context, "license.ini");
	                	} catch (FileNotFoundException fe) {
	                		return false;
	                	}
		                if (cf == null) {
		                    return false;
		                }
		                
		                // Result codes -1 and -2 abort loading; any other value continues.
		                int nResult = xoneApp.getApplication().appData().InitMasterData(cf);
		    			if (nResult == -1) return false;
		    			else if (nResult == -2) return false;
	                } finally {
	                	// Closing in finally also covers the early returns above.
	                	Utils.closeSafely(cf);
	                }

	                // The locale-specific mappings file must exist before anything is loaded;
	                // otherwise loading stops and false is returned.
	                File mappingsNow = new File(XoneFileManager.getLocaleFileName(_context, 
	                		xoneApp.getApplication().getFormatPathFile("mappings.xml"),
	                		xoneApp.getApplication().useTranslation()));
	                if (mappingsNow.exists()) {
	                    String stringKey = xoneApp.getApplication().getExecutionPath();
	                    try {
	                    	cf = xoneApp.getApplication().LoadFile("mappings.xml", xoneApp.getApplication().appData().isEncryptFiles());
	                    	xoneApp.getApplication().appData().LoadConfigFile(stringKey, cf, xoneApp.getApplication().useTranslation());
	                    } finally {
	                    	Utils.closeSafely(cf);
	                    }

	                    xoneApp.getApplication().appData().setObjectPrefix("gen");

	                    // The connection string is "sqlite:" followed by the database file's
	                    // absolute path, resolved from the configured database path.
	                    StringBuilder ConnString = new StringBuilder("sqlite:");
	                    File file = new File(xoneApp.getApplication().
	                            getFormatPathFile(xoneApp.getApplication().appData().getDataBasePath()));
	                    if (file.exists()) {
	                        ConnString.append(file.getAbsolutePath());

	                        xoneApp.getApplication().appData().Initialize(ConnString.toString());

	                        // The script debugger is started only when the package is built with
	                        // the debuggable flag.
	                        if ((_context.getApplicationInfo().flags &
	                                ApplicationInfo.FLAG_DEBUGGABLE) != 0) {

	                            Utils.DebugLog("XoneAndroidFramework", "+++ XOneUI: Iniciando depuraci\u00ef\u00bf\u00bdn");
	                            if (xoneApp.getApplication().appData().StartDebugging()) {
	                                Utils.DebugLog("XoneAndroidFramework", "+++ XOneUI: Debugger activo");
	                            } else {
	                                Utils.DebugLog("XoneAndroidFramework", "+++ XOneUI: Error iniciando debugguer");
	                            }
	                        } else {
	                            Utils.DebugLog("XoneAndroidFramework", "+++ XOneUI: Modo de depuraci\u00ef\u00bf\u00bdn desactivado");
	                        }

	                        // Marking the app loaded is what lets DoReplicaOK pass its
	                        // getAppisLoad check later.
	                        xoneApp.getApplication().setAppisLoad(true);
	                        return true;
	                    }
	                }
	                return false;
	            } catch (Exception ex) {
	                ex.printStackTrace();
	            }
	            return false;
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	    return false;
	}

	/**
	 * Reads the given key from lastexecuted.ini in the app's files directory. It returns sDefault
	 * when the file or key is missing, and null when reading throws.
	 */
	private String getLastAppUsed(String sFieldName, String sDefault) {
	    File fLastExecuted;
	    try {
	        fLastExecuted = new File(_context.getApplicationContext().getFilesDir(),
	                "lastexecuted.ini");
	        if (fLastExecuted.exists()) {
	            IniFileHandler ifh = new IniFileHandler();
	            ifh.LoadFile(fLastExecuted);

	            String sName = ifh.getValue(sFieldName);
	            if (sName != null) {
	                return sName;
	            }
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	        return null;
	    }
	    return sDefault;
	}


	/**
	 * Sets silent mode before anything else, so the later logon and panel refreshes produce no UI.
	 * It loads the app only when no data exists, then logs on the user stored under
	 * "<appName>##user" with empty second and third arguments.
	 */
	private boolean doNotifyLogon() {
	    boolean bReturnValue = false;
	    _isSilentMode = true;
	    if (xoneApp.getApplication().appData() == null) {
	        if (!loadApp()) {
	            return false;
	        }
	    }

	    try {
	        String sUser = getLastAppUsed(xoneApp.getApplication().getAppName() + "##user", "");
	        bReturnValue = xoneApp.getApplication().appData().LogonUser(sUser,
	                "",
	                "",
	                _isSilentMode);
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	    return bReturnValue;
	}
	
	/**
	 * Closes the whole application with false as the argument; any failure is only logged.
	 */
	private static void terminateApp() {
	    try {
	        xoneApp.getApplication().closeApplication(false);
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	}

	@Override
	public void run() {
		 if (xoneApp.getApplication() == null) {
		        return;
		    }
		 
		 // FRAMEWORK_STATUS_RUNNING runs the nodes directly. FRAMEWORK_STATUS_NOT_RUNNING builds the
		 // app scope first and tears it down at the end. FRAMEWORK_STATUS_NOT_LOGGED_IN_YET (own
		 // package visible, no user) does nothing.
		 int status = getFrameworkStatus();
		 switch (status) {
		 	case Utils.FRAMEWORK_STATUS_RUNNING:
		 		DoReplicaOK(_context, _tables);
		 		break;
		 	case Utils.FRAMEWORK_STATUS_NOT_RUNNING:
				try {
					// Gives this worker thread a Looper, which the loading code may need.
					// Looper.prepare throws if the thread already has one, and that case is only
					// logged.
					Looper.prepare();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		        
		 		if (!doNotifyLogon()) {
		            Utils.DebugLog("NotifyThread", "Cannot create application scope.");
		            // The app is closed even when logon fails, because loadApp may already have
		            // initialised part of the scope.
		            terminateApp();
		            break;
		        }
		 		DoReplicaOK(_context, _tables);
		 		// Only the FRAMEWORK_STATUS_NOT_RUNNING path closes the application, since this
		 		// thread created that scope. FRAMEWORK_STATUS_RUNNING leaves a running app
		 		// untouched.
		 		terminateApp();
		 		break;
		 	
		 }
	}

	// FRAMEWORK_STATUS_NOT_RUNNING: no data loaded or no visible package,
	// FRAMEWORK_STATUS_NOT_LOGGED_IN_YET: own app visible without user, FRAMEWORK_STATUS_RUNNING:
	// otherwise
	private static int getFrameworkStatus() {
	    if (xoneApp.getApplication().appData() == null) {
	        return Utils.FRAMEWORK_STATUS_NOT_RUNNING;
	    }

	    String sVisiblePackageName = getVisibleActivityPackageName();
	    // The visible package is checked only when no user is logged on. With a user, the result
	    // is always FRAMEWORK_STATUS_RUNNING.
	    if (xoneApp.getApplication().appData().getUser() == null) {
	        if (TextUtils.isEmpty(sVisiblePackageName)) {
	            // A failed package lookup yields null and is treated like no visible activity. If
	            // another package is visible with no user, the result falls through to RUNNING,
	            // and DoReplicaOK then returns early because no user is set.
	            return Utils.FRAMEWORK_STATUS_NOT_RUNNING;
	        } else if (sVisiblePackageName.compareTo(xoneApp.getContext().getPackageName()) == 0) {
	            return Utils.FRAMEWORK_STATUS_NOT_LOGGED_IN_YET;
	        }
	    }
	   
	    return Utils.FRAMEWORK_STATUS_RUNNING;
	}
	
	public static String getVisibleActivityPackageName() {
	    try {
	        ActivityManager mgr = (ActivityManager) xoneApp.getContext().getSystemService(
	                Context.ACTIVITY_SERVICE);

	        // Takes the top activity of the most recent task; an empty task list or a refused
	        // lookup throws, is logged, and yields null.
	        return mgr.getRunningTasks(1).get(0).topActivity.getPackageName();
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	    return null;
	}
	
}
