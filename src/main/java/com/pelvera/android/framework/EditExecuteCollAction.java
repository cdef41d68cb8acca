package com.pelvera.android.framework;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.xml.XmlNode;

import xone.utils.StringUtils;

/**
 * Runnable that runs a named collection action, optionally saving or quitting before and after it
 * as set by the _save bit flags, then posts a refresh message to the handler unless the run exited
 * or returned early.
 */
public class EditExecuteCollAction implements Runnable
{
	private XoneBaseActivity _parent = null;
	private IXoneCollection _objItem = null;
	private IXoneAndroidApp _app = null;
	private Handler _handler = null;
	private String _NodeName = null;
	private Boolean _bExit = null;
	private int _save;
	private boolean _customRefresh = false;
	private boolean _isUIEvent = false;
	private Object[] _params = null;
	
	/**
	 * Bit flags to be OR-ed into nSave; each is tested on its own with (_save & flag) > 0, so
	 * several can be combined.
	 */
	public static int EXECUTENODE_SAVE_BEFORE = 1;
	public static int EXECUTENODE_SAVE_AFTER = 2;
	public static int EXECUTENODE_EXECUTE = 4;
	public static int EXECUTENODE_QUIT_BEFORE = 8;
	public static int EXECUTENODE_QUIT_AFTER = 16;
	public static int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 32;
	public static int EXECUTENODE_QUIT_EDITVIEW_AFTER = 64;
	
	/**
	 * Creates an EditExecuteCollAction instance.
	 * 
	 * @param app		Pointer to the xoneApp instance, that allow to keep data shared with other views.
	 * @param parent	Activity containing the data.
	 * @param objItem	IXoneCollection instance which will execute the action.
	 * @param handler	Message Handler. Commonly the handler from the UiThread.
	 * @param NodeName	The name of the action to execute
	 */
	public EditExecuteCollAction(IXoneAndroidApp app,
								 XoneBaseActivity parent,
								 IXoneCollection objItem,
								 Handler handler,
								 String NodeName)
	{
		this(app, parent, objItem, handler, NodeName, 0, null);
	}
	
	/**
	 * Creates an EditExecuteCollAction instance.
	 * 
	 * @param app		Pointer to the xoneApp instance, that allow to keep data shared with other views.
	 * @param parent	Activity containing the data.
	 * @param coll		IXoneCollection instance used to execute the action.
	 * @param handler	Message Handler. Commonly the handler from the UiThread.
	 * @param NodeName	The name of the action to execute.
	 * @param params	Parameters for the action (stored, currently not passed on).
	 */
	public EditExecuteCollAction(IXoneAndroidApp app, 
								 XoneBaseActivity parent,
								 IXoneCollection coll, 
								 Handler handler, 
								 String NodeName, Object[] params)
	{
		this(app, parent, coll, handler, NodeName, 0, params);
	}
	
	
	/**
	 * _isUIEvent is set after the chained call because the main constructor always resets it to
	 * false.
	 */
	public EditExecuteCollAction(IXoneAndroidApp app, 
								 XoneBaseActivity parent, 
								 IXoneCollection objItem, 
								 Handler handler, 
								 String NodeName,
								 boolean isUIEvent)
    {
    	this(app, parent, objItem, handler, NodeName, 0, null);
    	_isUIEvent = isUIEvent;
    }
	
	/**
	 * Creates an EditExecuteCollAction instance.
	 * 
	 * @param app			Pointer to the xoneApp instance, that allow to keep data shared with other views.
	 * @param parent		Activity containing the data.
	 * @param objItem		IXoneCollection instance which will execute the action.
	 * @param handler		Message Handler. Commonly the handler from the UiThread.
	 * @param NodeName		The name of the action to execute
	 * @param isUIEvent		Flag that lets know if the call is the flow of a UI Event (an OnClick event, for example)
	 * 						or not.
	 * @param params		Parameters for the action (stored, currently not passed on).
	 */
	public EditExecuteCollAction(IXoneAndroidApp app, 
								 XoneBaseActivity parent, 
								 IXoneCollection objItem, 
								 Handler handler, 
								 String NodeName,
								 boolean isUIEvent, Object[] params)
    {
    	this(app, parent, objItem, handler, NodeName, 0, params);
    	_isUIEvent = isUIEvent;
    }
	

	/**
	 * Creates an EditExecuteCollAction instance.
	 * 
	 * @param app			Pointer to the xoneApp instance, that allow to keep data shared with other views.
	 * @param parent		Activity containing the data.
	 * @param objItem	IXoneCollection instance which will execute the action.
	 * @param handler	Message Handler. Commonly the handler from the UiThread.
	 * @param NodeName	The name of the action to execute.
	 * @param nSave		Bit flags (EXECUTENODE_*) controlling saving and quitting before/after the action.
	 * @param params	Parameters for the action (stored, currently not passed on).
	 */
	public EditExecuteCollAction(IXoneAndroidApp app, 
								 XoneBaseActivity parent,
								 IXoneCollection objItem, 
								 Handler handler, 
								 String NodeName,
								 int nSave,
								 Object[] params)
    {
    	this(app, parent, objItem, handler, NodeName, nSave, false, params);
    }
	
	/**
	 * Creates an EditExecuteCollAction instance.
	 * 
	 * @param app					Pointer to the xoneApp instance.
	 * @param parent				Activity containing the data.
	 * @param objItem				IXoneCollection instance which will execute the action.
	 * @param handler				Message Handler. Commonly the handler from the UiThread.
	 * @param NodeName				The name of the action to execute.
	 * @param nSave					Bit flags (EXECUTENODE_*) controlling saving and quitting before/after the action.
	 * @param customRefresh			Flag that lets know if the refresh method should use the custom refresh method.
	 * @param params				Parameters for the action (stored, currently not passed on).
	 */
    public EditExecuteCollAction(IXoneAndroidApp app, 
    							 XoneBaseActivity parent, 
    							 IXoneCollection objItem, 
    							 Handler handler, 
    							 String NodeName,
    							 int nSave,
    							 boolean customRefresh,
    							 Object[] params)
    {
    	// _isUIEvent starts false here; only the isUIEvent constructors change it afterwards.
    	_parent = parent;
    	_objItem = objItem;
    	_app = app;
    	_handler = handler;
    	_NodeName = NodeName;
    	_bExit = false;
    	_save = nSave;
    	_customRefresh = customRefresh;
    	_isUIEvent = false;
    	_params = params;
    }
    
    /**
     * Returns the text between the first "(" after "executenode" (matched in any case) and the
     * last ")". For example, "ExecuteNode(save)" gives "save". Returns the input unchanged when
     * there is no keyword or the brackets are empty, and returns null when the input is null.
     */
    private static String getNodeName(String sMethod)
    {
    	try
    	{
    		int nStart = sMethod.toLowerCase().indexOf("executenode");
    		if(nStart >= 0)
    		{
    			int n = sMethod.indexOf("(", nStart);
				int n1 = sMethod.lastIndexOf(")");
				
				if(n > 10 && n < n1)
				{
					String NodeName = sMethod.substring(n + 1, n1);
					if(!StringUtils.IsEmptyString(NodeName))
						return NodeName;
				}
    		}
    	}
    	catch(Exception err)
    	{
    		err.printStackTrace();
    		return null;
    	}
    	
    	return sMethod;
    }
    
    /**
     * Posts message REFRESH_VIEW. The refresh-prop field list is attached only when the node exists and
     * the first field does not parse as an integer.
     */
    private void RefreshParentView()
    {
    	Message msg = _handler.obtainMessage(Utils.REFRESH_VIEW);
    	String NodeName = getNodeName(_NodeName);
    	if(!TextUtils.isEmpty(NodeName))
    	{
    		XmlNode nd = _objItem.GetNode(NodeName);
	    	if(nd != null)
	    	{
	    		String []srefresh = Utils.getRefreshFields(nd.getAttrValue("refresh-prop"), false);
				if(srefresh != null && srefresh.length > 0)
				{
					try
					{
						Integer.parseInt(srefresh[0]);
					}
					catch(NumberFormatException ex)
					{
						msg.getData().putStringArray("refreshFields", srefresh);
					}
				}
	    	}
    	}
    	msg.what = Utils.REFRESH_VIEW;
		_handler.sendMessage(msg);
    }
    
    /**
     * Posts message REFRESH_VIEW_CUSTOM with no data attached.
     */
    private void RefreshParentViewCustom()
    {
    	Message msg = _handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);
    	msg.what = Utils.REFRESH_VIEW_CUSTOM;
		_handler.sendMessage(msg);
    }
    
    /**
     * Any exception while reading the error counts as no error.
     */
    private boolean checkAppDataErrorExist()
    {
    	boolean ret = false;
    	try
    	{
	    	if (_app != null &&
					    _app.appData() != null &&
					    _app.appData().getError() != null)
	    		ret = true;
    	}
    	catch(Exception err){}
    	return ret;
    }

    /**
     * err may be null. Marker strings in the error description decide the outcome. ##EXIT## or
     * ##END## finishes with the activity's result code. ##EXITAPP## flags app exit and finishes
     * with ACTIVITY_RESULT_CODE_EXITAPP. ##LOGIN_START## returns the login variables with result 10 and finishes with
     * -255. Any other text shows the error. Every exit path sets _bExit, which suppresses the
     * refresh in run.
     */
    private void HandleErrors(Exception err)
	{
		if (_app != null && _app.appData() != null)
		{
			try
			{
				if (_app.appData().getError() != null)
				{
					String sError = _app.appData().getError().getDescription();
					
					if (!StringUtils.IsEmptyString(sError))
					{
						if (sError.indexOf("##EXIT##") >= 0 || sError.indexOf("##END##") >= 0)
						{
							_bExit = true;
							_parent.finishEditViewActivity(_parent.getresultCode());
						}
						else if (sError.indexOf("##EXITAPP##") >= 0)
						{
							 _bExit = true;
							 ((xoneApp)_app).setExitApp(true);
							 _parent.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
						}
						else if (sError.indexOf("##LOGIN_START##") >= 0)
						{
							_bExit = true;
							Intent data = new Intent();
							data.putExtra("##LOGIN_USERCOLL##", 
										  (String)_objItem.getVariables("##LOGIN_USERCOLL##"));
							data.putExtra("##LOGIN_NEWUSER##", 
										  (String)_objItem.getVariables("##LOGIN_NEWUSER##"));
							data.putExtra("##LOGIN_NEWPASS##", 
										  (String)_objItem.getVariables("##LOGIN_NEWPASS##"));
							_parent.setResultCodeAndData(10, data);
							_parent.finishEditViewActivity(-255);
						}
						else
						{
							_bExit = false;
							ErrorsJobs.ErrorMessage(_handler, "", null, _app.appData());
						}
						// Cleared only after a non-empty description, so the same error is not
						// handled twice.
						_app.appData().getError().Clear();
					}
					else
						ErrorsJobs.ErrorMessage(_handler, "", err, _app.appData());
				}
				else
					ErrorsJobs.ErrorMessage(_handler, "", err, _app.appData());
			}
			catch(Exception err1)
			{
				err1.printStackTrace();
			}
		}
	}
    
    /**
     * Waits, polling every 50 ms, until no script is running, so SaveAll does not overlap one.
     * Nothing is saved if app or appData is null.
     */
    private void saveObject() throws Exception
    {
    	if (_app != null && _app.appData() != null)
		{
    		while(_app.appData().IsScriptExecute()) 
			{
				try { Thread.sleep(50);} catch(Exception ee) {}
				Thread.yield();
			}
    		try
	    	{
				_objItem.SaveAll();
			}
			catch(Exception err1)
			{
				throw err1;
			}
		}
    }
    
    
	public void run() 
	{
		if (_app != null && _app.appData() != null && _objItem != null)
		{
			boolean bShowWait = true;
			boolean bRefresh = true;
			// The extracted name is used for the node lookup. The raw _NodeName is still used for
			// UI events and for the selecteditem check.
			String NodeName = getNodeName(_NodeName);
			if(!TextUtils.isEmpty(NodeName))
			{
				XmlNode nd = _objItem.GetNode(NodeName);
		    	if(nd != null)
		    	{
		    		// Both attributes default to true when the node or the attribute is missing.
		    		bShowWait = StringUtils.ParseBoolValue(nd.getAttrValue("show-wait-dialog"), true);
		    		bRefresh = StringUtils.ParseBoolValue(nd.getAttrValue("refresh"), true);
		    	}
			}
		
			// The finally block clears this flag on every path.
			_parent.setisExeScript(true, bShowWait);

			try 
			{
				Thread.sleep(100);
				
				// Saving happens before the quit checks, so SAVE_BEFORE combined with a QUIT flag
				// saves and then stops.
				if ((_save & EXECUTENODE_SAVE_BEFORE) > 0)
					saveObject();
				
				// Any return inside this try skips the refresh at the end of run.
				if ((_save & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0)
				{
					_parent.setisExeScript(false, true);
					_bExit = true;
					_parent.finishEditViewActivity(_parent.getresultCode());
					return;
				}
				
				if ((_save & EXECUTENODE_QUIT_BEFORE) > 0)
				{
					_parent.setisExeScript(false, true);
					return;
				}


				if(_app == null
						|| _app.appData() == null)
				{
					return;
				}
				
				if(!TextUtils.isEmpty(NodeName))
				{
					while(_app.appData().IsScriptExecute()) 
					{
						try { Thread.sleep(50);} catch(Exception ee) {}
						Thread.yield();
					}
					
					if(_objItem == null)
					{
						return;
					}
					else
					{
						// _params is never passed on; both branches send null.
						if(!_isUIEvent)
						{
							if (_params != null)
								_objItem.ExecuteCollAction(NodeName, null);
							else
								_objItem.ExecuteCollAction(NodeName, null);
						}
						else
						{
							_objItem.ExecuteCollAction(_NodeName, null);
						}
						
						// A non-null popped value must be an IXoneObject. It is opened for editing
						// and the refresh is skipped.
						IXoneObject objFireEvent = (IXoneObject)_objItem.getOwnerApp().PopValue();
						if(objFireEvent != null)
						{
							_parent.editCustomObject(objFireEvent);
							_parent.setisExeScript(false, true);
							return;
						}
					}
				}
				else
				{
					if(_parent != null)
						_parent.setisExeScript(false, true);
					return;
				}
				
				if(_objItem == null)
				{
					return;
				}
				else if(_objItem.getOwnerApp().getError() != null)
					HandleErrors(null);
				
				if ((_save & EXECUTENODE_SAVE_AFTER) > 0)
					saveObject();
				
				if ((_save & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0)
				{
					_parent.setisExeScript(false, true);
					_bExit = true;
					_parent.finishEditViewActivity(_parent.getresultCode());
					return;
				}
				
				if ((_save & EXECUTENODE_QUIT_AFTER) > 0)
				{
					_parent.setisExeScript(false, true);
					return;
				}
			} 
			catch (Exception err) 
			{
				// Error number -666 suppresses the refresh unless the node is "selecteditem".
				if (checkAppDataErrorExist() && _app.appData().getError().getNumber() == -666 &&
						!_NodeName.equals("selecteditem"))
				{
					bRefresh = false;
				}
				
				HandleErrors(err);
			}	
			finally
			{
				_parent.setisExeScript(false, true);
			}
		
			// Refresh happens only when no exit marker fired and the node's refresh attribute
			// allows it.
			if ((!_bExit) && (bRefresh))
			{
				if(_customRefresh)
					RefreshParentViewCustom();
				else
					RefreshParentView();
			}
		}
	}//run
	
}//Class
