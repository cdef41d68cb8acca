/*
 * Runs a script node of a data object off the UI thread and then asks the owning screen to
 * refresh. onPreExecute reads the node's dialog and refresh attributes and shows the loading view.
 * doInBackground saves the object or leaves the edit view around the execution according to bit
 * flags, waits for any running script, runs the node or UI event, and routes script errors by
 * marker text. onPostExecute and onCancelled both restore the UI through finishTheTask, which also
 * clears the static running flag that onPreExecute sets.
 */
package com.pelvera.android.xonegridpropcontent;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import xone.utils.StringUtils;

public class ExecuteNodeAsyncTask extends AsyncTask<Boolean, Void, Boolean> {
	private IXoneApp _theXOneApplication;
	private IXoneObject _objItem;
	private IXoneAndroidApp _xoneApp;
	private IXoneActivity _parent;
	/**
	 * Holds the raw text given to the constructor, while NodeName holds the parsed name set in
	 * onPreExecute and stays null until then.
	 */
	private String _NodeName;
	private String NodeName;
	private Handler _handler;
	private int _save;
	private boolean _customRefresh;
	private boolean _isUIEvent;
	private Object[] _params;
	private boolean bRefresh = true;
	private boolean bShowWait = true;
	private boolean bShowProgress = false;
	private View _loadingWindowOfParent;
	private Button _theButton;

	public static boolean ISANOTHERASYNCTASKRUNNING = false;

	/**
	 * Flags are tested with (_save & flag) > 0, so they combine: 0x0003 saves before and after the
	 * node, and 0x0021 saves and then leaves the edit view without running it.
	 */
	private static int EXECUTENODE_SAVE_BEFORE = 0x0001;
	private static int EXECUTENODE_SAVE_AFTER = 0x0002;
	private static int EXECUTENODE_QUIT_BEFORE = 0x0008;
	private static int EXECUTENODE_QUIT_AFTER = 0x0010;
	private static int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 0x0020;
	private static int EXECUTENODE_QUIT_EDITVIEW_AFTER = 0x0040;

	/**
	 * Set when the edit view is being finished; it suppresses the trailing refresh.
	 */
	private Boolean _bExit;

	public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem, Handler handler, String NodeName, int nSave, boolean customRefresh, Object[] params) {
		_parent = parent;
		_objItem = objItem;
		_xoneApp = app;
		_theXOneApplication = _xoneApp.appData();
		_handler = handler;
		_NodeName = NodeName;
		_bExit = false;
		_save = nSave;
		_customRefresh = customRefresh;
		_isUIEvent = false;
		// Each List argument is copied into a new Vector and other values are kept as given, so
		// {ArrayList[a,b], "x"} becomes {Vector[a,b], "x"}.
		if (params != null) {
			ArrayList<Object> arr = new ArrayList<Object>();
			for (int i = 0; i<params.length; i++) {
				if (params[i] instanceof List<?>) {
					List lst = (List)params[i];
					Vector vector = new Vector();
					for (int j = 0;j<lst.size();j++) {
						vector.add(lst.get(j));
					}
					arr.add(vector);
				} else {
					arr.add(params[i]);
				}
			}
			_params = arr.toArray();
		} else {
			_params = null;
		}
	}

	public  ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem, Handler handler, String NodeName) { 
		this(app,parent,objItem,handler,NodeName, 0, null);
	}
	
	public  ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem, Handler handler, String NodeName, View theLoadingWindowOfParent) { 
		this(app,parent,objItem,handler,NodeName, 0, null);
		_loadingWindowOfParent = theLoadingWindowOfParent;
	}
	
	public  ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem, Handler handler, String NodeName, View theLoadingWindowOfParent, Button theButton) { 
		this(app,parent,objItem,handler,NodeName, 0, null);
		_loadingWindowOfParent = theLoadingWindowOfParent;
		_theButton = theButton;
	}

	public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem, Handler handler, String NodeName, Object[] params) {
		this(app,parent,objItem,handler,NodeName, 0,params);
	}

	/**
	 * With isUIEvent true, the raw name is looked up as a ui/events/event entry instead of an
	 * executable node.
	 */
	public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem, Handler handler, String NodeName, boolean isUIEvent) { 
		this(app,parent,objItem,handler,NodeName, 0, null);
		_isUIEvent = isUIEvent;
	}

	public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem, Handler handler, String NodeName, boolean isUIEvent, Object[] params) {
		this(app,parent,objItem,handler,NodeName, 0,params);
		_isUIEvent = isUIEvent;
	}

	public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem, Handler handler, String NodeName, int nSave, Object[] params) {
		this(app,parent,objItem,handler,NodeName, nSave,false, params);		
	}

	@Override
	protected void onPreExecute() {
		ISANOTHERASYNCTASKRUNNING = true;
		
		super.onPreExecute();

		bRefresh = true;
		bShowWait = true;
		bShowProgress = false;

		//Obtengo el nombre del Nodo a procesar.
		NodeName = getNodeName(_NodeName);
		// Runs on the UI thread before doInBackground.
		if (!TextUtils.isEmpty(NodeName)) {
			//Obtengo el nodo. Recupero los atributos del mismo.
			XmlNode nd = _objItem.GetNode(getOnlyNodeName(NodeName));
			if (nd != null) {
				// A progress request also sets the wait flag, but showWhichDialog shows the
				// loading view only when waiting without progress.
				bShowWait = StringUtils.ParseBoolValue(nd.getAttrValue("show-wait-dialog"),true) || 
						StringUtils.ParseBoolValue(nd.getAttrValue("show-progress-dialog"),false);
				bShowProgress = StringUtils.ParseBoolValue(nd.getAttrValue("show-progress-dialog"),false);
				bRefresh = StringUtils.ParseBoolValue(nd.getAttrValue("refresh"),true);
				String[] srefresh = Utils.getRefreshFields(nd.getAttrValue("refresh-prop"),false);

				// Only reached when the node exists, so a missing node leaves the screen's script
				// flag as it was, while finishTheTask still clears it.
				_parent.setisExeScript(true,bShowWait);

				if (srefresh != null && srefresh.length > 0) {
					_parent.Refresh(true,srefresh); /* Refresco los campos especificados. */
				}
			}
		}

		showWhichDialog(bShowWait, bShowProgress);
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		{
			// Runs on the background thread and returns false early if the app data or the object
			// is missing.
			if (_theXOneApplication == null || _objItem == null) return false;
			
			try {				
	        	Thread.sleep(100); //Espero 100 ms. para comenzar la ejecución del EXECUTENODE.     	

				// Saving comes before the exit flags are checked, so save-and-quit combinations
				// still persist the object.
				if ((_save & EXECUTENODE_SAVE_BEFORE) > 0) {
					saveObject();
				} 

				// Leaving the edit view takes precedence over a plain quit. Both return before the
				// node runs and skip the refresh, while finally still clears the busy flag.
				if ((_save & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0) {
					_bExit = true;
					_parent.finishEditViewActivity(_parent.getresultCode());
					return false;
				} else if ((_save & EXECUTENODE_QUIT_BEFORE) > 0) {
					return false;
				}
				
				if (TextUtils.isEmpty(NodeName)) return false; //Nothing to execute ...
								
				// Polls every 50 ms until no other script is executing, then marks the app busy;
				// the finally block clears the busy flag on every exit path.
				while (_theXOneApplication.IsScriptExecute()) {
					try {
			        	Thread.sleep(50);
			        } catch (Exception ex) {}
					Thread.yield();
				}
				_theXOneApplication.setisbusy(true);
				// With parameters, the node is resolved to its XmlNode by its bare name and run
				// with the copied arguments. Without them, the full name text is handed to
				// ExecuteNode.
				if (!_isUIEvent) {
					if (_params != null) {
						_objItem.ExecuteNode(_objItem.GetNode(getOnlyNodeName(NodeName)),_params);
					} else {
						_objItem.ExecuteNode(NodeName);
					}
				}
				else {
					_objItem.ExecuteNode(getUIEvent(_NodeName),_params);
				}
				
				// A value the script left on the app's stack is an object to open. If push-exit is
				// set, the flag is reset and the edit view is finished after opening it. Returning
				// here skips error handling, the after-save and the refresh.
				IXoneObject objFireEvent = (IXoneObject)_objItem.getOwnerApp().PopValue();
                if (objFireEvent != null) {
                	if (_objItem.getOwnerApp().getPushExit()) {
                		_parent.editCustomObject(objFireEvent, 1);
                		_objItem.getOwnerApp().setPushExit(false);
	                	_parent.finishEditViewActivity(_parent.getresultCode());
                	} else {
                		_parent.editCustomObject(objFireEvent);
                	}
                	return true;
                }

                // Errors the script recorded without throwing are handled before the after-save.
                if (_objItem.getOwnerApp().getError() != null) {
		            HandleErrors(null);
		        }
				
				if ((_save & EXECUTENODE_SAVE_AFTER) > 0) {
					saveObject();
				} 
				
				if ((_save & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0) {
					_bExit = true;
					_parent.finishEditViewActivity(_parent.getresultCode());
					return false;
				} else if ((_save & EXECUTENODE_QUIT_AFTER) > 0) {
					return false;
				}
				
			} catch (Exception ex) {
				// An app error numbered -666 turns the refresh off unless the raw node name is
				// "selecteditem".
				if (isAppDataError()) {
					if (_theXOneApplication.getError().getNumber() == -666) {
						//Posible mensaje de ERROR especial.
						if (!_NodeName.equals("selecteditem"))
							bRefresh = false;
					}
				}
				
				HandleErrors(ex);
			} finally {
				if (_theXOneApplication != null) {
					_theXOneApplication.setisbusy(false);
				}    
			}

			//Si se ejecuto correctamente lo anterior, voy a refrescar todos los Contenidos...

			if (!_bExit && bRefresh) { 
				// After 500 ms, one refresh message of the chosen kind is posted unless one is
				// already queued, so back-to-back runs do not pile up refreshes.
				try {
					Thread.sleep(500); //Espero 500ms. y vuelvo a Refrescar la Vista.
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				if ( _customRefresh){ 
					if (!_handler.hasMessages(Utils.REFRESH_VIEW_CUSTOM)) {
						Message msg = _handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);
						msg.what = Utils.REFRESH_VIEW_CUSTOM;
						_handler.sendMessage(msg);
					}
				} else {
					if (!_handler.hasMessages(Utils.REFRESH_VIEW)) {
						Message msg = _handler.obtainMessage(Utils.REFRESH_VIEW);
						msg.what = Utils.REFRESH_VIEW;
						_handler.sendMessage(msg);
					}
				}							 
			} 

			return true;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		finishTheTask();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		finishTheTask();
	}

	/**
	 * Called on both completion and cancellation, so the loading view, script flag, button and
	 * static flag are restored in either case.
	 */
	private void finishTheTask() {
		if ((_loadingWindowOfParent != null) && (_loadingWindowOfParent.getVisibility() != View.GONE))
			_loadingWindowOfParent.setVisibility(View.GONE);
		
		_parent.setisExeScript(false, false);

		if (_theButton != null) {
			_theButton.setClickable(true);
		}

		ISANOTHERASYNCTASKRUNNING = false;
	}

	/**
	 * Any exception while checking counts as no error.
	 */
	private boolean isAppDataError() {
		boolean bRes = false;
		try {
			if (_theXOneApplication != null && _theXOneApplication.getError() != null)
				bRes = true;
		} catch (Exception ex){}
		
		return bRes;
	}

	/**
	 * Extracts the argument of an EXECUTENODE(...) call, matching the word case-insensitively, so
	 * "ExecuteNode(PRINT)" gives "PRINT". Text without that word, or with empty parentheses, is
	 * returned unchanged, and an exception such as null input gives null.
	 */
	private String getNodeName(String sMethod)
	{
		try {
			//EXECUTENODE(PRINT) ==> PRINT

			int nStart = sMethod.toLowerCase().indexOf("executenode");
			if (nStart >= 0){
				int n = sMethod.indexOf("(",nStart);
				int n1 = sMethod.indexOf(")",n);
				if (n > 10 && n < n1) 
				{
					String NodeName = sMethod.substring(n + 1,n1);                          
					if (!StringUtils.IsEmptyString(NodeName)){
						sMethod = NodeName;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			sMethod = null;
		}
		return sMethod;
	}

	/**
	 * Keeps the text before the first '(', so "PRINT(a,b)" gives "PRINT". A name that starts with
	 * '(' or has none is unchanged, and null comes back as null after the logged exception.
	 */
	private static String getOnlyNodeName(String sMethod)
	{
		try {
			//PRINT(a,b) ==> PRINT
			int n = sMethod.indexOf('(');
			if (n > 0){
				sMethod = sMethod.substring(0, n);	
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sMethod;
	}

	/**
	 * Waits for running scripts the same way doInBackground does, saves, then sets the NEW
	 * variable to 0. Save failures propagate into doInBackground's error handling.
	 */
	private boolean saveObject() throws Exception {
		boolean bRes = false;
		if (_theXOneApplication != null) {
			
			while (_theXOneApplication.IsScriptExecute()) {
				try {
		        	Thread.sleep(50);
		        } catch (Exception ex) {}
				Thread.yield();
			}
			
			_objItem.Save();

			_objItem.setVariables("NEW", 0);
			bRes = true;
		}
		return bRes;
	}

	/**
	 * Walks ui, then events, then the event whose name attribute equals the raw constructor text.
	 * It returns null at any missing level or on an exception.
	 */
	private XmlNode getUIEvent(String NodeName) {
		XmlNode eventNode;

		try {
			XmlNode uiNode = _objItem.GetNode("ui");

			if (uiNode == null)
				return null;

			XmlNode eventsNode = uiNode.SelectSingleNode("events");

			if (eventsNode == null)
				return null;

			eventNode = eventsNode.SelectSingleNode("event","name",NodeName);

			if (eventNode == null)
				return null;

		} catch (Exception ex) {
			eventNode = null;
		}

		return eventNode;
	}

	public synchronized void showWhichDialog(boolean bShowWaitDialog,boolean bShowProgress)
	{
		if (bShowProgress == false && bShowWaitDialog == true) 
		{
			//Poner visible la imagen de loader.
			if (_loadingWindowOfParent != null)
				if (_loadingWindowOfParent.getVisibility() != View.VISIBLE)
					_loadingWindowOfParent.setVisibility(View.VISIBLE);			
		} 
	}

	/**
	 * Checks the app's error description for control markers. ##EXIT## or ##END## finish the edit
	 * view with its current result code, and ##EXITAPP## also flags the app to exit.
	 * ##LOGIN_START## sets a dirty result carrying the login variables as extras and finishes with
	 * -255. ##STARTREPLICA## next to any of these starts the replicator first.
	 */
	private void HandleErrors(Exception ex) {
		if (_theXOneApplication != null) {			
			if (_theXOneApplication.getError() != null) {
				String sError = _theXOneApplication.getError().getDescription();
				if (!StringUtils.IsEmptyString(sError))
				{
					if (sError.indexOf("##EXIT##") >= 0 || sError.indexOf("##END##") >= 0) {
						if (sError.indexOf("##STARTREPLICA##") >= 0) {
							_parent.startReplicator(true);
						}

						//La función fue Cancelada.
						_bExit = true;
						_parent.finishEditViewActivity(_parent.getresultCode());
					} else if (sError.indexOf("##EXITAPP##") >= 0) {
						if (sError.indexOf("##STARTREPLICA##") >= 0) {
							_parent.startReplicator(true);
						}
						_bExit = true;
						_xoneApp.setExitApp(true);
						_parent.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
					}  
					else if (sError.indexOf("##LOGIN_START##") >= 0) {
						if (sError.indexOf("##STARTREPLICA##") >= 0) {
							_parent.startReplicator(true);
						}
						_bExit = true;
						Intent data = new Intent();
						data.putExtra("##LOGIN_USERCOLL##", (String)_objItem.getVariables("##LOGIN_USERCOLL##"));
						data.putExtra("##LOGIN_NEWUSER##", (String)_objItem.getVariables("##LOGIN_NEWUSER##"));
						data.putExtra("##LOGIN_NEWPASS##", (String)_objItem.getVariables("##LOGIN_NEWPASS##"));
						_parent.setResultCodeAndData(Utils.ACTIVITY_RESULT_CODE_DIRTY, data);
						_parent.finishEditViewActivity(-255);
					} else {
						// _bExit stays false here, so a plain error message does not stop the
						// trailing refresh.
						_bExit = false;

						ErrorsJobs.ErrorMessage(_handler,"",null,_theXOneApplication);

					}
					// Any non-empty description clears the error, so a later run does not handle
					// it again; without a description the error object is left in place.
					_theXOneApplication.getError().Clear();
				} else if (ex != null)
				{
					ErrorsJobs.ErrorMessage(_handler,"",ex,_theXOneApplication);	

				}
			}
			else if (ex != null) 
			{
				ErrorsJobs.ErrorMessage(_handler,"",ex,_theXOneApplication);	

			}
		}

	}
}
