/*
 * Runs one named script node of a data object on a background thread, with optional saving and
 * closing of the edit view before or after it. onPreExecute reads the node's attributes to choose
 * a progress dialog or a wait screen and whether to refresh. doInBackground waits until no other
 * script is running, marks the app busy, runs the node, and handles any pushed object, error
 * markers and the save/quit flags. It then posts at most one refresh message to the handler.
 * onPostExecute or onCancelled closes the dialogs, re-enables the button and disposes the task, so
 * an instance runs only once.
 */
package com.pelvera.android.asynctask;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneBaseActivity;
import com.pelvera.android.framework.controls.XOneButton;
import com.pelvera.android.framework.dialogs.ScriptProgressDialog;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.ILoadingScreen;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;
import xone.runtime.core.XoneFailException;
import xone.utils.StringUtils;

public class ExecuteNodeAsyncTask extends AsyncTask<Boolean, Void, Boolean> implements IDisposable
{
	/**
	 * Bit flags tested against _save with a bitwise AND; for example nSave = 17 (1 | 16) saves
	 * before running the node and then returns without saving again or sending a refresh message.
	 */
	private static final int EXECUTENODE_SAVE_BEFORE = 1;
	private static final int EXECUTENODE_SAVE_AFTER = 2;
	private static final int EXECUTENODE_QUIT_BEFORE = 8;
	private static final int EXECUTENODE_QUIT_AFTER = 16;
	private static final int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 32;
	private static final int EXECUTENODE_QUIT_EDITVIEW_AFTER = 64;
	
	/**
	 * Each entry of mParams that is a List is copied element by element into a new Vector, and
	 * other entries are kept as they are. A null mParams leaves _params null, which later makes
	 * doInBackground run the node by name instead of by XmlNode.
	 */
	public ExecuteNodeAsyncTask(WeakReference<XoneBaseActivity> parent, IXoneObject objItem, Handler handler, String NodeName,
			int nSave, boolean customRefresh, Object[] mParams) 
	{
		_parent = parent;
		_objItem = objItem;
		_handler = handler;
		_NodeName = NodeName;
		_bExit = false;
		_save = nSave;
		_customRefresh = customRefresh;
		_isUIEvent = false;
		
		if(mParams != null)
		{
			ArrayList<Object> arr = new ArrayList<Object>();
			for(int i=0; i < mParams.length; i++)
			{
				if(mParams[i] instanceof List)
				{
					@SuppressWarnings("unchecked")
					List lst = (List) mParams[i];
					Vector<Object> vector = new Vector<Object>();
					for(int j=0; j < lst.size(); j++)
						vector.add(lst.get(j));
					
					arr.add(vector);
				}
				else
				{
					arr.add(mParams[i]);	
				}				
			}			
			_params = arr.toArray();
		}
		else
			_params = null;				
	}	
	
	public ExecuteNodeAsyncTask(WeakReference<XoneBaseActivity> parent, IXoneObject objItem, Handler handler, String NodeName) 
	{
		this(parent, objItem, handler, NodeName, 0, null);
	}
	
	public ExecuteNodeAsyncTask(WeakReference<XoneBaseActivity> parent, IXoneObject objItem, Handler handler, String NodeName,
			ILoadingScreen vLoadingScreen, Object[] params)
	{
		this(parent, objItem, handler, NodeName, 0, params);
		this.vLoadingScreen = vLoadingScreen;
	}
	
	public ExecuteNodeAsyncTask(WeakReference<XoneBaseActivity> parent, IXoneObject objItem, Handler handler, String NodeName,
			ILoadingScreen vLoadingScreen)
	{
		this(parent, objItem, handler, NodeName, 0, null);
		this.vLoadingScreen = vLoadingScreen;
	}
	
	public ExecuteNodeAsyncTask(WeakReference<XoneBaseActivity> parent, IXoneObject objItem, Handler handler, String NodeName,
			ILoadingScreen vLoadingScreen, Button vButton)
	{
		this(parent, objItem, handler, NodeName, 0, null);
		this.vLoadingScreen = vLoadingScreen;
		this.vButton = vButton;
	}

	public ExecuteNodeAsyncTask(WeakReference<XoneBaseActivity> parent, IXoneObject objItem, Handler handler, String NodeName,
			Object[] params)
	{
		this(parent, objItem, handler, NodeName, 0, params);
	}
	
	public ExecuteNodeAsyncTask(WeakReference<XoneBaseActivity> parent, IXoneObject objItem, Handler handler, String NodeName,
			boolean isUIEvent)
	{
		this(parent, objItem, handler, NodeName, 0, null);
		_isUIEvent = isUIEvent;
	}
	
	public ExecuteNodeAsyncTask(WeakReference<XoneBaseActivity> parent, IXoneObject objItem, Handler handler, String NodeName,
								boolean isUIEvent, Object[] params)
	{
		this(parent, objItem, handler, NodeName, 0, params);
		_isUIEvent = isUIEvent;
	}	
	
	public ExecuteNodeAsyncTask(WeakReference<XoneBaseActivity> parent, IXoneObject objItem, Handler handler, String NodeName,
			int nSave, Object[] params) 
	{
		this(parent, objItem, handler, NodeName, nSave, false, params);
	}			
	
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();	
		// The task is registered here and removed in dispose, so it stays in the running-threads
		// list only between these two calls.
		XoneApplication mAppData = xoneApp.getAppData();
		if(mAppData != null)
			mAppData.addToRunningThreads(this);
		
		bRefresh = true;
		sWaitDialogText = null;
		
		// NodeName holds the extracted node text, while _NodeName keeps the raw string;
		// CheckRefresh and getUIEvent use the raw one.
		NodeName = getNodeName(_NodeName);
		if(!TextUtils.isEmpty(NodeName))
		{
	    	XmlNode nd = _objItem.GetNode(getOnlyNodeName(NodeName));
	    	if(nd != null)
	    	{
	    		// Defaults: no progress dialog, a wait screen unless disabled, and a refresh
	    		// unless refresh="false". The wait screen appears only when a loading screen was
	    		// passed to the constructor.
	    		boolean bShowProgress = StringUtils.ParseBoolValue(nd.getAttrValue("show-progress-dialog"), false);
	    		if(bShowProgress)
	    		{
	    			sProgressTheme = nd.getAttrValue("theme");
	    			showProgressDialog();
	    		}
	    		else
	    		{
	    			boolean bShowWait = StringUtils.ParseBoolValue(nd.getAttrValue("show-wait-dialog"), true);
	    			if(bShowWait)
	    			{
						sWaitDialogText = nd.getAttrValue("wait-dialog-text");
						showWaitDialog();
	    			}
	    		}
	    	
	    		bRefresh = StringUtils.ParseBoolValue(nd.getAttrValue("refresh"), true);
				sRefreshFields = Utils.getRefreshFields(nd.getAttrValue("refresh-prop"), false);
	    		// The script flag is set only when the node exists, but finishTheTask always
	    		// clears it.
	    		_parent.get().setisExeScript(true, false);
	    	}
		}		
    }
	
	@Override
	protected Boolean doInBackground(Boolean... params) 
	{		
		if(xoneApp.getApplication().appData() == null || _objItem == null)
			return false;
    	
        try 
        {
        	// The early returns below are inside the try, so the finally block still clears the
        	// busy flag, and no refresh message is sent for them.
        	if ((_save & EXECUTENODE_SAVE_BEFORE) > 0)
            	saveObject();
             
        	if ((_save & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0)    		
        	{
				_bExit = true;
				_parent.get().finishEditViewActivity(_parent.get().getresultCode());
				return false;
        	}
        	
        	if ((_save & EXECUTENODE_QUIT_BEFORE) > 0)
        		return false;
        	        	
    		if(TextUtils.isEmpty(NodeName))
    			return false;

    		// Polls every 50 ms until no other script is executing, so two scripts never run at
    		// once through this path; saveObject waits the same way.
    		while(xoneApp.getApplication().appData().IsScriptExecute())
    		{
    			try{Thread.sleep(50);} catch(Exception ex){ex.printStackTrace();}
    			Thread.yield();
    		}    		
    		
    		xoneApp.getApplication().appData().setisbusy(true);

    		if(!_isUIEvent)
    		{
				// With parameters, the node is looked up by the part before any '(' and run with
				// _params; without them the whole NodeName string is passed to ExecuteNode.
				if(_params != null)
					_objItem.ExecuteNode(_objItem.GetNode(getOnlyNodeName(NodeName)), _params);
				else
					_objItem.ExecuteNode(NodeName);
    		}
    		else
    		{
    			_objItem.ExecuteNode(getUIEvent(_NodeName), _params);	
    		}
        	
        	// A value pushed by the script is a data object to open for editing; when the
        	// push-exit flag is set, the edit view is also finished. This path returns before the
        	// error check and the save-after step.
        	XoneDataObject objFireEvent = (XoneDataObject) _objItem.getOwnerApp().PopValue();        	
        	if(objFireEvent != null)
        	{
        		if(_objItem.getOwnerApp().getPushExit())
        		{        			
        			_parent.get().editCustomObject(objFireEvent, 1);
    				_objItem.getOwnerApp().setPushExit(false);
    				_parent.get().finishEditViewActivity(_parent.get().getresultCode());
				}
    			else
    				_parent.get().editCustomObject(objFireEvent);
        		
        		return true;
        	}
        	
        	// An error recorded by the script without an exception is handled here with a null
        	// exception, so only the description markers decide what happens.
        	if(_objItem.getOwnerApp().getError() != null)
        		HandleErrors(null);	

            if ((_save & EXECUTENODE_SAVE_AFTER) > 0)
            	saveObject();  
            
            if ((_save & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0)
            {
				_bExit = true;
				_parent.get().finishEditViewActivity(_parent.get().getresultCode());
				return false;
            }
            
            if ((_save & EXECUTENODE_QUIT_AFTER) > 0)
            	return false;    		
    	}
        catch (XoneFailException ex) 
        {
        	CheckRefresh();
            HandleErrors(ex);
        } 
        catch (Exception ex)
        {
        	ex.printStackTrace();
        	CheckRefresh();
            HandleErrors(ex);
        } 
        finally
        {
        	if(xoneApp.getApplication().appData() != null)        
        		xoneApp.getApplication().appData().setisbusy(false);
        }            	    	
				
        // _bExit is set by the quit paths and by HandleErrors; a pending message of the same kind
        // is not queued twice, so fast repeated runs coalesce into one refresh.
        if ((!_bExit) && (bRefresh))
        {
        	if(_customRefresh)	//Refresh indiciando campos específicos
        	{
        		if(!_handler.hasMessages(Utils.REFRESH_VIEW_CUSTOM))
        		{			
        			Message msg = _handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);
        			msg.what = Utils.REFRESH_VIEW_CUSTOM;
        			_handler.sendMessage(msg);
        		}
        	}
        	else
        	{
		        if(!_handler.hasMessages(Utils.REFRESH_VIEW))
		        {			
					Message msg = _handler.obtainMessage(Utils.REFRESH_VIEW);
					msg.what = Utils.REFRESH_VIEW;
					_handler.sendMessage(msg);
		        }
        	}
        }
		
        return true;
	}	
	
	@Override
	protected void onPostExecute(Boolean bResult) 
	{
		super.onPostExecute(bResult);
    	finishTheTask();		
	}
	
	@Override
	protected void onCancelled() 
	{
		super.onCancelled();
    	finishTheTask();		
	}	
	
	/**
	 * Shared by onPostExecute and onCancelled. It ends in dispose, which nulls every reference, so
	 * nothing may use the task afterwards.
	 */
	private void finishTheTask()
	{
		refreshParentActivity();
		XoneBaseActivity mActivity = _parent.get();
		ScriptProgressDialog vProgressDialog = mActivity != null ? mActivity.theProgressDialog : null;
		
		// Only one of the two indicators is dismissed: the activity's progress dialog if it is
		// showing, otherwise the loading screen.
		if (vProgressDialog != null && vProgressDialog.isShowing())
		{
			try { vProgressDialog.dismiss(); } catch (Exception ex) { ex.printStackTrace(); }
			mActivity.theProgressDialog = null;
		}
		else
		{
			if (vLoadingScreen != null)
				vLoadingScreen.dismiss();
		}
		
		if (mActivity != null)
			mActivity.setisExeScript(false, false);
		
		if(vButton != null)
		{
			vButton.setClickable(true);
			// XOneButton's one-click guard is reset so the button can start a new run.
			if(vButton instanceof XOneButton)
				((XOneButton)vButton).resetOnOneClickListener();
		}		
				
		dispose();
	}
	
	/**
	 * Refreshes only the fields named by the node's refresh-prop attribute. This happens in
	 * addition to the refresh message sent from doInBackground.
	 */
	private void refreshParentActivity()
	{
		if(_parent != null)
		{		
			XoneBaseActivity mActivity = _parent.get();
			if(mActivity != null && sRefreshFields != null && sRefreshFields.length != 0)
				_parent.get().Refresh(true, sRefreshFields);				
		}
	}	
		
	/**
	 * Any exception while reading the error counts as no error.
	 */
	private static boolean isAppDataError()
	{
		boolean bError = false;
				
		try
		{
			if ((xoneApp.getApplication().appData() != null) && (xoneApp.getApplication().appData().getError() != null))
				bError = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
			
		return bError;
	}	
	
	/**
	 * Returns the text between the parentheses after "executenode", or the whole string otherwise.
	 * For example, "ExecuteNode(save)" has '(' at index 11 and ')' at 16, giving "save".
	 * "ExecuteNode()" returns the input unchanged, and so does a string without ')' because n1 is
	 * then -1. Empty input returns null.
	 */
	public static String getNodeName(String sMethod)
	{
		String s = null;
		
		if(TextUtils.isEmpty(sMethod))
			return null;
		
		try
		{
			int nStart = sMethod.toLowerCase().indexOf("executenode");
			if(nStart >= 0)
			{
				int n = sMethod.indexOf("(", nStart);
				int n1 = sMethod.indexOf(")", n);
				if(n > 10 && n < n1)
				{
					s = sMethod.substring(n+1, n1);
					return (StringUtils.IsEmptyString(s) ? sMethod : s);
				}
			}
				
			s = sMethod;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			s = null;
		}
	
		return s;
	}
	
	/**
	 * Strips an argument list: "save(a,b)" gives "save". A string with no '(' or with '(' at index
	 * 0 is returned whole.
	 */
	private static String getOnlyNodeName(String sMethod)
	{		
		try
		{
			int n = sMethod.indexOf('(');
			if(n <= 0)
				return sMethod;
			
			return sMethod.substring(0,n);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();	
		}		
				
		return sMethod;
	}	
	
	/**
	 * Returns false only when application data is missing. After saving, the object's "NEW"
	 * variable is set to 0.
	 */
	private boolean saveObject() throws Exception
	{
		boolean bReturn = false;
		
		if(xoneApp.getApplication().appData()!=null)
		{
			while(xoneApp.getApplication().appData().IsScriptExecute())
			{
				try{Thread.sleep(50);} catch(Exception ex){ex.printStackTrace();}
				Thread.yield();
			}
			
			_objItem.Save();
			_objItem.setVariables("NEW", 0); 
			bReturn = true;
		}
		
		return bReturn;
	}
	
	/**
	 * Looks up ui/events/event whose name attribute equals the raw node name. A missing level or
	 * any exception gives null.
	 */
	private XmlNode getUIEvent(String NodeName)
	{
		XmlNode node;
		try
		{
			node = null;
			XmlNode ui = _objItem.GetNode("ui");
			if(ui == null)
				return node;
			
			XmlNode events = ui.SelectSingleNode("events");
			if(events == null)
				return node;
			
			node = events.SelectSingleNode("event","name",NodeName);
			if(node == null)
				node = null;
		}
		catch(Exception e)
		{
			node = null;
		}
		
		return node;
	}
	
	public synchronized void showWaitDialog()
	{
		if(vLoadingScreen != null)
		{
			if(!TextUtils.isEmpty(sWaitDialogText))
				vLoadingScreen.setLoadingText(sWaitDialogText);
			else
				vLoadingScreen.setLoadingText(R.string.loading);
			
			vLoadingScreen.show();
		}
	}		
	
    /**
     * The dialog is created once per activity and reused by later tasks; it is shown on the UI
     * thread because this may be called off it.
     */
    public synchronized void showProgressDialog() 
    { 
    	if(_parent.get().theProgressDialog == null)
    		_parent.get().theProgressDialog = ScriptProgressDialog.getNew(_parent.get(), sProgressTheme);
    	
    	if(_parent.get().theProgressDialog != null)
    		_parent.get().runOnUiThread(new Runnable()
    		{
				@Override
				public void run() 
				{	
					_parent.get().theProgressDialog.setMax(0);
					_parent.get().theProgressDialog.setProgress(0);
					_parent.get().theProgressDialog.show();	
				}    			
    	});
    }    
    
	/**
	 * An error numbered -666 cancels the refresh unless the raw node name is exactly
	 * "selecteditem"; any other error leaves bRefresh unchanged.
	 */
	private void CheckRefresh()
	{
		if(isAppDataError())
		{
			if((xoneApp.getApplication().appData().getError().getNumber() == -666) && (!_NodeName.equals("selecteditem")))
				bRefresh = false;
		}				
	}	

	/**
	 * With an error description, its markers decide between exiting and showing a message, and the
	 * error is then cleared so the next run does not see it again. Without a description, only a
	 * non-null exception is reported through the handler.
	 */
	private void HandleErrors(Exception ex)
	{
		if(xoneApp.getApplication().appData() == null)
			return;
		
		if(xoneApp.getApplication().appData().getError()!=null)
		{
			String sError = xoneApp.getApplication().appData().getError().getDescription();
			if(!StringUtils.IsEmptyString(sError))
			{
				// The markers in the error description pick the exit path. "##EXIT##" or "##END##"
				// finishes the edit view, except that request codes ACTIVITY_ENTRY_POINT and
				// ACTIVITY_CUSTOM_LOGIN quit the whole app.
				if((sError.contains("##EXIT##"))||(sError.contains("##END##")))
	        	{
	        		if(sError.contains("##STARTREPLICA##"))
						_parent.get().startReplicator(true);
					
	        		_bExit = true;
					int nRequestCode = _parent.get().getIntent().getIntExtra("requestCode", -1);
					
					switch(nRequestCode)
					{
					case Utils.ACTIVITY_ENTRY_POINT:
					case Utils.ACTIVITY_CUSTOM_LOGIN:
							xoneApp.getApplication().setExitApp(true);
							xoneApp.getApplication().getMainEntry().quitApp();
							break;
					default:
							_parent.get().finishEditViewActivity(_parent.get().getresultCode());
							break;					
					}
	        	}
				else if(sError.contains("##EXITAPP##"))
				{
					if(sError.contains("##STARTREPLICA##"))
						_parent.get().startReplicator(true);
		        	
					// ACTIVITY_CUSTOM_LOGOF calls quitApp(true); every other request code calls
					// quitApp().
					_bExit = true;
					xoneApp.getApplication().setExitApp(true);
					int nRequestCode = _parent.get().getIntent().getIntExtra("requestCode", -1);
					
					switch(nRequestCode)
					{
					default:
							xoneApp.getApplication().getMainEntry().quitApp();
							break;
							
					case Utils.ACTIVITY_CUSTOM_LOGOF:
							xoneApp.getApplication().getMainEntry().quitApp(true);
							break;
					}
				}
				else if(sError.contains("##LOGIN_START##"))
				{
		        	if(sError.contains("##STARTREPLICA##"))
						_parent.get().startReplicator(true);
					
		        	_bExit = true;
		        	// Passes the three login variables back to the caller in a result intent with
		        	// result code 10 before finishing the edit view with -255.
		        	Intent data = new Intent();
		        	data.putExtra("##LOGIN_USERCOLL##", (String) _objItem.getVariables("##LOGIN_USERCOLL##"));
		        	data.putExtra("##LOGIN_NEWUSER##", (String) _objItem.getVariables("##LOGIN_NEWUSER##"));
		        	data.putExtra("##LOGIN_NEWPASS##", (String) _objItem.getVariables("##LOGIN_NEWPASS##"));
		    		_parent.get().setResultCodeAndData(10, data);
					_parent.get().finishEditViewActivity(-255);
				}
	        	else
	        	{
					// For errors without a marker, _bExit stays false, so the view is still
					// refreshed after the message.
					_bExit = false;
					ErrorsJobs.ErrorMessage(_handler, "", (Exception)null, xoneApp.getApplication().appData());
	        	}
	        	
				xoneApp.getApplication().appData().getError().Clear();
			}
			else if(ex != null)
					ErrorsJobs.ErrorMessage(_handler, "", ex, xoneApp.getApplication().appData());					
		}
		else if(ex != null)				
				ErrorsJobs.ErrorMessage(_handler, "", ex, xoneApp.getApplication().appData());
	}
	
	@Override
	public boolean dispose() 
	{
		boolean bReturn = false;
		
		try
		{
			XoneApplication mAppData = xoneApp.getAppData();
			if(mAppData != null)
				mAppData.removeFromRunningThreads(this);
			
			// Clearing the references lets the activity, handler and object be collected even if
			// the task object itself is still referenced.
			NodeName = null;
			_NodeName = null;
			_objItem = null;
			_handler = null;			
			_bExit = null;
			_params = null;
			vLoadingScreen = null;
			vButton = null;
			_parent = null;
			
			bReturn = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return bReturn;
	}
	
	private IXoneObject _objItem;
	private Handler _handler;
	private String _NodeName;
	/**
	 * Boxed so dispose can null it; set to true whenever the edit view or app is being closed,
	 * which suppresses the refresh message.
	 */
	private Boolean _bExit;
	private int _save;
	private boolean _customRefresh;	
	private boolean _isUIEvent;
	private Object[] _params;
	private ILoadingScreen vLoadingScreen;
	private Button vButton;
	private WeakReference<XoneBaseActivity> _parent;
	private String NodeName;
	/**
	 * Field names from the node's refresh-prop attribute, filled in onPreExecute and used by
	 * refreshParentActivity.
	 */
	private String[] sRefreshFields;
	
	private boolean bRefresh = true;
	private String sWaitDialogText = null;
	private String sProgressTheme = null;	
}
