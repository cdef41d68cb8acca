/*
 * Runs one action node of a collection as a Runnable. Optional save and quit steps around it are
 * chosen by bit flags in the save mask, and afterwards the parent view is asked to refresh. run()
 * marks the parent as busy and polls with sleeps while another script executes, so the calling
 * thread is held until the action ends. It then calls ExecuteCollAction and takes one of three
 * paths: it opens an object obtained from getOwnerApp().PopValue(), it reports errors, or it posts
 * a refresh message to the handler. Error descriptions carrying markers such as ##EXIT## close the
 * edit view instead of showing a message, and _bExit then stops the final refresh.
 */
package com.pelvera.ui.controls;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;

import xone.utils.StringUtils;

public class EditExecuteCollAction implements Runnable 
{
	/**
	 * Bit flags for the save mask. They are tested with &, so they combine; for example, 1|64
	 * saves before running and closes the edit view afterwards.
	 */
	public static int EXECUTENODE_SAVE_BEFORE = 1;
	public static int EXECUTENODE_SAVE_AFTER = 2;
	public static int EXECUTENODE_EXECUTE = 4;
	public static int EXECUTENODE_QUIT_BEFORE = 8;
	public static int EXECUTENODE_QUIT_AFTER = 16;
	public static int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 32;
	public static int EXECUTENODE_QUIT_EDITVIEW_AFTER = 64;
	
	private IXoneActivity _parent;
	private Handler _handler;
	private String _NodeName;
	private IXoneCollection _coll;
	private IXoneAndroidApp _app;
	/**
	 * Set by the quit paths and error markers; run() skips its final refresh while it is true.
	 */
	private Boolean _bExit;
	private int _save;
	private boolean _customRefresh;
	private boolean _isUIEvent;
	/**
	 * Optional arguments for the action. When null, the two-argument ExecuteCollAction call is
	 * used, unless the action is a UI event.
	 */
	private Object params[];
	
	public EditExecuteCollAction(	
				IXoneAndroidApp app,
				IXoneActivity parent, 
				IXoneCollection coll, 
				Handler handler,
				String NodeName) {
		this(app, parent, coll, handler, NodeName, 0, null);
	}
	
	public EditExecuteCollAction(  IXoneAndroidApp app, 
	 							   IXoneActivity parent, 
	 							   IXoneCollection coll, 
	 							   Handler handler,
	 							   String NodeName, Object[] params) {
		this(app, parent, coll, handler, NodeName, 0, params);
	}
	 
	public EditExecuteCollAction(
								IXoneAndroidApp app,
								IXoneActivity parent, 
								IXoneCollection coll, 
								Handler handler,
								String NodeName,
								boolean isUIEvent) 
	{
		this(app, parent, coll, handler, NodeName, 0, null);
		// Set after delegating, because the main constructor resets _isUIEvent to false.
		this._isUIEvent = isUIEvent;
	}

	public EditExecuteCollAction(
								IXoneAndroidApp app,
								IXoneActivity parent, 
								IXoneCollection coll, 
								Handler handler,
								String NodeName,
								boolean isUIEvent, Object[] params)
	{
		this(app, parent, coll, handler, NodeName, 0, params);
		this._isUIEvent = isUIEvent;
	}
	
	public EditExecuteCollAction(
								IXoneAndroidApp app,
								IXoneActivity parent, 
								IXoneCollection coll, 
								Handler handler,
								String NodeName,
								int nSave, Object[] params) 
	{
		this(app, parent, coll, handler, NodeName, nSave, false, params);
	}
	
	/**
	 * Main constructor, to which every other overload delegates. nSave defaults to 0 (no save or
	 * quit steps) and customRefresh defaults to false.
	 */
	public EditExecuteCollAction(
								IXoneAndroidApp app,
								IXoneActivity parent, 
								IXoneCollection coll, 
								Handler handler,
								String NodeName,
								int nSave,
								boolean customRefresh, Object[] params) 
	{							
		_parent = parent;
		_coll = coll;
		_app = app;
		_handler = handler;
		_NodeName = NodeName;
		_bExit = false;
		_save = nSave;
		_customRefresh = customRefresh;
		_isUIEvent = false;
		this.params = params;
	}
	
	/**
	 * Extracts the text between the first '(' after "executenode" (matched case-insensitively) and
	 * the last ')'. For example, "ExecuteNode(save)" gives "save". Names without that text, or
	 * with empty parentheses, come back unchanged. A null input fails inside the try and yields
	 * null.
	 */
	private static String getNodeName(String sMethod)
	{
		try {
			int nStart = sMethod.toLowerCase().indexOf("executenode");
			if (nStart >= 0) {
				int n = sMethod.indexOf("(", nStart);
				int n1 = sMethod.lastIndexOf(")");
				
				// n > 10 rejects a missing '(' (-1), and n < n1 requires a ')' after it.
				if (n > 10 && n < n1) {
					String NodeName = sMethod.substring(n+1, n1);
					if (!StringUtils.IsEmptyString(NodeName))
						sMethod = NodeName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			sMethod = null;
		}
		return sMethod;
	}
	
	private void RefreshParentView() {
		String NodeName = getNodeName(_NodeName);
		if (!TextUtils.isEmpty(NodeName)) {
			
			XmlNode nd = _coll.GetNode(NodeName);
			if (nd != null) {
				
				// refresh-prop names the fields to refresh on the parent after the action.
				String srefresh[] = Utils.getRefreshFields(nd.getAttrValue("refresh-prop"), false);
				
				if (srefresh != null && srefresh.length > 0) {
					try {
						// Numeric refresh fields are not refreshed by name
						Integer.parseInt(srefresh[0]);
					} catch (NumberFormatException e) {
						_parent.Refresh(true, srefresh);
					}
				}
			}
		}
		// REFRESH_VIEW is posted whether or not named fields were refreshed.
		Message msg = _handler.obtainMessage(Utils.REFRESH_VIEW);
		msg.what = Utils.REFRESH_VIEW;
		_handler.sendMessage(msg);		
		
	}
	
	private void RefreshParentViewCustom() {
		Message msg = _handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);
		msg.what = Utils.REFRESH_VIEW_CUSTOM;
		_handler.sendMessage(msg);
	}
	
	/**
	 * Any exception while checking counts as no error.
	 */
	private boolean checkAppDataErrorExist() {
		boolean bResult = false;
		
		try {
			if (_app != null && _app.appData() != null && _app.appData().getError() != null)
				bResult = true;
		} catch (Exception ex) {
		}
		
		return bResult;
	}
	
	/**
	 * Scans the error description for control markers. Once a marker or message is handled, the
	 * error is cleared so it is not reported again. With no error, or an empty description, the
	 * exception e itself is reported.
	 */
	private void HandleErrors(Exception e) {
		if (_app != null && _app.appData() != null) {
			try {
				if (_app.appData().getError() != null) {
					
					String sError = _app.appData().getError().getDescription();
					if (!StringUtils.IsEmptyString(sError)) {
						if (sError.indexOf("##EXIT##") >= 0 || sError.indexOf("##END##") >= 0) {
							_bExit = true;
							_parent.finishEditViewActivity(_parent.getresultCode());
						} else if (sError.indexOf("##EXITAPP##") >= 0) {
							_bExit = true;
							_app.setExitApp(true);
							_parent.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
							
						} else if (sError.indexOf("##LOGIN_START##") >=0) {
							_bExit = true;
							
							Intent data = new Intent();
							data.putExtra("##LOGIN_USERCOLL##"	, (String) _coll.getVariables("##LOGIN_USERCOLL##"));
							data.putExtra("##LOGIN_NEWUSER##"	, (String) _coll.getVariables("##LOGIN_NEWUSER##"));
							data.putExtra("##LOGIN_NEWPASS##"	, (String) _coll.getVariables("##LOGIN_NEWPASS##"));
							
							// The three login variables from the collection travel in the result
							// Intent with result code 10, and the view is finished with -255.
							_parent.setResultCodeAndData(10, data);
							_parent.finishEditViewActivity(-255);
						} else {
							_bExit = false;
							ErrorsJobs.ErrorMessage(_handler, "", null, _app.appData());
						}
						_app.appData().getError().Clear();	
					}
					else {
						ErrorsJobs.ErrorMessage(_handler, "", e, _app.appData());
					}
				} else {
					ErrorsJobs.ErrorMessage(_handler, "", e, _app.appData());
				}
			} catch (Exception ex) {
				ex.printStackTrace();				
			}
		}
	}
	
	/**
	 * Polls every 50 ms until no script is executing, so SaveAll does not overlap a running
	 * script. A failing save propagates to run() and ends up in HandleErrors.
	 */
	private void saveObject() throws Exception {
		if (_app != null && _app.appData() != null) 
		{
			while (_app.appData().IsScriptExecute()) {
				try {
					Thread.sleep(50);	
				} catch (Exception ex) {
				}
				Thread.yield();
			}
			
			try {
				_coll.SaveAll();
			} catch (Exception ex) {
				throw ex;
			}
		}
	}
	
	@Override
	public void run() 
	{
		boolean bShowWait = true;
		boolean bRefresh = true;
		
		// Returns before setisExeScript, so the parent's busy state is untouched when there is
		// nothing to run.
		if (_app == null || _app.appData()==null || _coll == null) {
			return;
		}
		
		String NodeName = getNodeName(_NodeName);
		
		if (!TextUtils.isEmpty(NodeName)) {
			XmlNode nd = _coll.GetNode(NodeName);
			if (nd != null) {
				// Both node attributes default to true.
				bShowWait = StringUtils.ParseBoolValue(nd.getAttrValue("show-wait-dialog"), true);
				bRefresh = StringUtils.ParseBoolValue(nd.getAttrValue("refresh"), true);
			}
		}
		
		// Marks the parent busy. The finally block clears this on every exit from the try,
		// including the early returns.
		_parent.setisExeScript(true, bShowWait);
		
		try {
			Thread.sleep(100);
			// Steps run in this order: save before, quit edit view before, quit before, execute,
			// save after, quit edit view after, quit after. Each quit returns early and so skips
			// the refresh at the end.
			if ((_save & EXECUTENODE_SAVE_BEFORE) > 0)
				saveObject();

			if ((_save & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0){
				_parent.setisExeScript(false, true);
				_bExit = true;
				_parent.finishEditViewActivity(_parent.getresultCode());
				return;
			}
				
			if ((_save & EXECUTENODE_QUIT_BEFORE) > 0){
				_parent.setisExeScript(false, true);
				return;
			}

				
			if (_app == null)
				return;
			
			if (_app.appData() == null)
				return;
			
			if (TextUtils.isEmpty(NodeName)) {
				if(_parent != null)
					_parent.setisExeScript(false, true);
				return;
			}
			
			while (_app.appData().IsScriptExecute()) {
				try {
					Thread.sleep(50);	
				} catch (Exception ex) {
				}
				Thread.yield();
			}
			
			if (_coll == null)
				return;

			// Non-UI events run the parsed node name. UI events pass the raw _NodeName together
			// with params, which may be null.
			if (!this._isUIEvent){
				if (params != null)
					_coll.ExecuteCollAction(NodeName, null, this.params );
				else _coll.ExecuteCollAction(NodeName, null);
			}
			else _coll.ExecuteCollAction(_NodeName, null, this.params);
			
			// An object popped from the owner app after the action is opened for editing, and the
			// refresh is skipped.
			IXoneObject objFireEvent = (IXoneObject)_coll.getOwnerApp().PopValue();
			if (objFireEvent != null) {
				_parent.editCustomObject(objFireEvent);
				_parent.setisExeScript(false, true);
				return;
			} 
			else {
				if (_coll == null)
					return;
			}
			// Errors the action recorded without throwing are handled here too, and may set
			// _bExit.
			if (_coll.getOwnerApp().getError() != null) {
				HandleErrors(null);
			}
			
			
			if ((_save & EXECUTENODE_SAVE_AFTER) > 0)
				saveObject();
			
			if ((_save & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0){
				_parent.setisExeScript(false, true);
				_bExit = true;
				_parent.finishEditViewActivity(_parent.getresultCode());
				return;
			}
			if ((_save & EXECUTENODE_QUIT_AFTER) > 0) {
				_parent.setisExeScript(false, true);
				return;
			}
			
		} catch (Exception e) {
			// Error -666 suppresses the refresh, except for the selecteditem node
			if (checkAppDataErrorExist() && _app.appData().getError().getNumber()==-666 
					&& !_NodeName.equals("selecteditem"))
				bRefresh = false;
			// The error number is read before this call because HandleErrors clears the error when
			// its description is non-empty.
			HandleErrors(e);
		} finally {
			_parent.setisExeScript(false, true);
		}
		// The refresh runs only when no exit path fired and the node's refresh attribute allows
		// it. customRefresh selects REFRESH_VIEW_CUSTOM, which posts its message without
		// refreshing named fields first.
		if (!_bExit)
			if(bRefresh)
				if (_customRefresh)
					RefreshParentViewCustom();
				else
					RefreshParentView();
	}
}
