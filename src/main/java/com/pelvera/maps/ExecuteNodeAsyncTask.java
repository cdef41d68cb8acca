/*
 * Runs a named node of a data object off the UI thread, can save the object before or after it
 * runs, and turns script errors into exit flags or message boxes. onPreExecute parses the node
 * name, reads the node's show-wait-dialog, show-progress-dialog and refresh attributes, and may
 * show the parent's loading view. doInBackground waits for any running script, marks the app busy,
 * then executes the node as a regular node or as a ui event. onPostExecute and onCancelled both
 * call finishTheTask, which hides the loading view and lowers the counters, including a static
 * count shared by all instances.
 */
package com.pelvera.maps;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import xone.utils.StringUtils;

public class ExecuteNodeAsyncTask extends AsyncTask<Boolean, Void, Boolean> {
	
	/**
	 * Bit flags tested against _save: nSave = 1 saves before the node runs, 2 saves after, and 3
	 * saves both times.
	 */
	private static int EXECUTENODE_SAVE_BEFORE = 1;
    private static int EXECUTENODE_SAVE_AFTER = 2;
    private static int EXECUTENODE_QUIT_BEFORE = 8;
    private static int EXECUTENODE_QUIT_AFTER = 16;
    private static int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 32;
    private static int EXECUTENODE_QUIT_EDITVIEW_AFTER = 64;
    /**
     * Parsed name that onPreExecute derives from _NodeName through getNodeName; regular execution
     * uses it, while the ui-event path uses the raw _NodeName.
     */
    private String NodeName;
    private IXoneObject _objItem;
    private IXoneApp _theXOneApplication;
    private IXoneAndroidApp _xoneApp;
    private String _NodeName;
    private boolean bRefresh = true;
    private boolean bShowWait = true;
    private boolean bShowProgress = false;
    
    /**
     * Set by HandleErrors when the error text asks to exit or to log in; when true, doInBackground
     * skips its final delay.
     */
    private Boolean _bExit;
    private int _save;
    private Object[] _params;
    private boolean _customRefresh;
    /**
     * Optional counter owned by the caller; finishTheTask decrements it once per task and this
     * class never increments it.
     */
    private AtomicInteger _counter;
    /**
     * Loading view of the parent, made visible by showWhichDialog and set to GONE in
     * finishTheTask; it stays null for constructors that do not take one.
     */
    private View _loadingWindowOfParent;
    
    /**
     * Static flag shared by every instance. onPreExecute sets it true and finishTheTask sets it
     * false once no started task is still running.
     */
    public static boolean ISANOTHERASYNCTASKRUNNING = false;
    /**
     * Number of tasks, across all instances, that are between onPreExecute and finishTheTask;
     * ISANOTHERASYNCTASKRUNNING mirrors whether it is above zero.
     */
    private static final AtomicInteger RUNNING_TASKS = new AtomicInteger(0);
    
    /**
     * When true, the node is looked up as an event under the object's ui/events node instead of as
     * a regular node.
     */
    private boolean _isUIEvent;
	
    /**
     * Main constructor the others delegate to, passing nSave 0, customRefresh false and a null
     * counter unless they are given; the ones taking a loading view or isUIEvent set that field
     * after delegating.
     */
    public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent,
			IXoneObject objItem, Handler handler, String NodeName,
			int nSave, boolean customRefresh, Object[] params, AtomicInteger counter ){
		
    	_objItem = objItem;	
    	_xoneApp = app;
    	_theXOneApplication = _xoneApp.appData();
    	_NodeName = NodeName;
    	_counter = counter;
    	_bExit = false;
    	_save = nSave;
    	_customRefresh = customRefresh;
    	_isUIEvent = false;
    	
    	if (params != null){
    		// Lists are copied into Vectors before being passed to the node
    		ArrayList<Object> arr = new ArrayList<Object>();
    		// Example: {"a", [1, 2]} becomes {"a", Vector[1, 2]}; every other element, null
    		// included, is kept in its place.
    		for (int i = 0; i < params.length; i++){
    			if (params[i] instanceof List){
    				List lst = (List)params[i];
    			    Vector<Object> vector = new Vector<Object>();
    			    for (int j = 0; j < lst.size(); j++){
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
    

    public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent,
			IXoneObject objItem, Handler handler, String NodeName,
			AtomicInteger counter ) {
    	this(app, parent, objItem, handler, NodeName, 0, null, counter);		
    }

    public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent,
			IXoneObject objItem, Handler handler, String NodeName,
			View theLoadingWindowOfParent) {
    	this(app, parent, objItem, handler, NodeName, 0, null, null);
    	_loadingWindowOfParent = theLoadingWindowOfParent;
    }
	
    public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent,
			IXoneObject objItem, Handler handler, String NodeName,
			View theLoadingWindowOfParent, Button theButton) {
    	this(app, parent, objItem, handler, NodeName, 0, null, null);
    	_loadingWindowOfParent = theLoadingWindowOfParent;
    }
    
    public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent,
			IXoneObject objItem, Handler handler, String NodeName,
			Object[] params) {
    	this(app, parent, objItem, handler, NodeName, 0, params, null);
    }
    
    public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent,
			IXoneObject objItem, Handler handler, String NodeName,
			boolean isUIEvent) {
    	this(app, parent, objItem, handler, NodeName, 0, null, null);
    	_isUIEvent = isUIEvent;
    }
	
    public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent,
			IXoneObject objItem, Handler handler, String NodeName,
			boolean isUIEvent, Object[] params) {
    	this(app, parent, objItem, handler, NodeName, 0, params, null);
    	_isUIEvent = isUIEvent;
    }

	public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent,
			IXoneObject objItem, Handler handler, String NodeName,
			int nSave, Object[] params, AtomicInteger counter) {
		this(app, parent, objItem, handler, NodeName, nSave, false, params, counter);		
	}
    
	@Override
	protected void onPreExecute() {
		
		// Runs on the UI thread before doInBackground; the count raised here is lowered in
		// finishTheTask, from either onPostExecute or onCancelled.
		RUNNING_TASKS.incrementAndGet();
		ISANOTHERASYNCTASKRUNNING = true;
		
		super.onPreExecute();
		
	    // Defaults are reset on each run (refresh and wait view on, progress off) unless the
	    // node's attributes say otherwise.
	    bRefresh = true;
	    bShowWait = true;
	    bShowProgress = false;
	    NodeName = this.getNodeName(this._NodeName);
				
		if (!TextUtils.isEmpty(NodeName)){
			// The node is looked up without any parenthesized part, so "save(1)" is looked up as
			// "save".
			XmlNode nd = this._objItem.GetNode(getOnlyNodeName(NodeName));
			
			if (nd != null){
        		// show-progress-dialog also forces the wait flag on: with show-wait-dialog="false"
        		// and show-progress-dialog="true", both flags end up true and showWhichDialog
        		// leaves the loading view hidden.
        		bShowWait = StringUtils.ParseBoolValue(nd.getAttrValue("show-wait-dialog"), true) || StringUtils.ParseBoolValue(nd.getAttrValue("show-progress-dialog"), false);
        		bShowProgress = StringUtils.ParseBoolValue(nd.getAttrValue("show-progress-dialog"), false);
        		bRefresh = StringUtils.ParseBoolValue(nd.getAttrValue("refresh"), true);
        		
        		Utils.getRefreshFields(nd.getAttrValue("refresh-prop"), false);
            } 
		}
		
		// When the name is empty or the node is missing, the defaults stay, so the loading view is
		// shown.
		showWhichDialog(bShowWait, bShowProgress);
	    
	}
	@Override
	protected Boolean doInBackground(Boolean... params) {
		
		Boolean b = false;
		// With no app data or no object, the task does nothing and returns false.
		if (_theXOneApplication != null && _objItem != null ) {
			try {
				
				Thread.sleep(100);
				
				// An empty parsed name returns false; the finally block still calls
				// setisbusy(false).
				if (TextUtils.isEmpty(NodeName))
					return false;

				// Polls every 50 ms until no script is executing, so the node never starts while a
				// script runs; the loop has no timeout.
				while(_theXOneApplication.IsScriptExecute()){
        			try{
        				Thread.sleep(50);
        			}catch(Exception e){}
        			Thread.yield();
        		}	
    			
    			// The busy flag is raised only after the wait, and the finally block lowers it
    			// even when an exception is thrown.
    			this._theXOneApplication.setisbusy(true);
    			if ((_save & EXECUTENODE_SAVE_BEFORE) != 0)
    				saveObject();
    			// Regular nodes run by their bare-name node plus params when params exist, or by
    			// the full name string otherwise; UI events are resolved by getUIEvent from the
    			// raw _NodeName.
    			if (!this._isUIEvent){
    				if (_params != null)
    					this._objItem.ExecuteNode(this._objItem.GetNode(getOnlyNodeName(NodeName)), _params);
    				else
    					this._objItem.ExecuteNode(NodeName);
    			} else {
    				this._objItem.ExecuteNode(getUIEvent(_NodeName), _params);
    			}	
    			
    			// Pops a value from the owner app after the node has run and before the
    			// after-save.
    			IXoneObject parentObject = (IXoneObject) _objItem.getOwnerApp().PopValue();
    			if ((_save & EXECUTENODE_SAVE_AFTER) != 0)
    				saveObject();
				
				// Errors that the app records without throwing are handled here with a null
				// exception.
				if (_objItem.getOwnerApp().getError() != null)
        			this.HandleErrors(null);
				
			} 
			catch (Exception  ex) {
				// Error number -666 cancels the final refresh delay for every node except
				// "selecteditem".
				if (this.isAppDataError()){
					if (this._theXOneApplication.getError().getNumber() == -666) 
						if (!this._NodeName.equals("selecteditem"))
							bRefresh = false;
				}
													
				this.HandleErrors(ex);
			}
			finally {
				if (this._theXOneApplication != null)
        			this._theXOneApplication.setisbusy(false);
    		}
        	
			// bRefresh only decides this 500 ms delay before onPostExecute, and an exit request
			// from HandleErrors skips it.
			if (!this._bExit){
        		if (this.bRefresh) {
                			try { 
                				Thread.sleep(500);}
                			catch (Exception ex) {
                				ex.printStackTrace();
                			}
                    }
        	}
			// The result is true even when the node failed, because errors were already handled
			// above.
			b = true;
		}
		
		return b;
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
	
	private void finishTheTask(){
		if (_loadingWindowOfParent != null && _loadingWindowOfParent.getVisibility() != View.GONE)
			_loadingWindowOfParent.setVisibility(View.GONE);
		
		// The static flag stays true while any other started task is unfinished: with two tasks
		// running, the first to finish leaves the count at 1 and the flag true.
		ISANOTHERASYNCTASKRUNNING = RUNNING_TASKS.decrementAndGet() > 0;
		
		if (_counter != null)
    		_counter.decrementAndGet();
	}
	
	/**
	 * True only when app data exists and reports an error; an exception from getError counts as no
	 * error.
	 */
	private boolean isAppDataError(){
		boolean b = false;
		try {
			
			if (this._theXOneApplication != null && this._theXOneApplication.getError() != null){
				b = true;
			}
		} catch (Exception ex) {
			
		}
		
		return b;
	}
	
	/**
	 * Returns the text inside the parentheses after "executenode", matched case-insensitively, so
	 * "ExecuteNode(onsave)" gives "onsave". Names without the keyword, without a closing
	 * parenthesis or with empty parentheses come back unchanged, and a null input gives null.
	 */
	private String getNodeName(String sMethod) {		
		try {
			int nStart = sMethod.toLowerCase().indexOf("executenode");
			String NodeName = null;				
			if (nStart >= 0) {
				
	        	int n = sMethod.indexOf("(", nStart);
	        	int n1 = sMethod.indexOf(")", n);
	        	// The '(' must lie past index 10, which is just after the 11-letter keyword when
	        	// it starts the string, and before the ')'.
	        	if (n > 10 && n < n1)
	        		NodeName = sMethod.substring(n + 1, n1);
	        	
	        	if (!StringUtils.IsEmptyString(NodeName))
	        		sMethod = NodeName;
	        }
			
		} catch (Exception ex) {
			ex.printStackTrace();
			sMethod = null;
		}
		
        return sMethod;		
	}
	
	/**
	 * Cuts everything from the first '(' on, so "save(1)" gives "save"; a name with no '(' or one
	 * starting with '(' is returned unchanged, and null stays null.
	 */
	private static String getOnlyNodeName(String sMethod) {		
		try {
	        	int n = sMethod.indexOf('(');
	        	if (n > 0)
	        		sMethod = sMethod.substring(0, n);
	        			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
        return sMethod;		
	}
	
	/**
	 * Waits for running scripts the same way doInBackground does, saves, then sets the NEW
	 * variable to 0; exceptions from Save reach the catch in doInBackground.
	 */
	private boolean saveObject() throws Exception{
		 
        boolean b = false;
        
		if (_theXOneApplication != null) 
        {
            
        	while(_theXOneApplication.IsScriptExecute()){
    			try{
    				Thread.sleep(50);
    			}catch(Exception e){}
    			Thread.yield();
    		}	
        	_objItem.Save();
        	
			//  Clear ##NEW## flag
			_objItem.setVariables("NEW", 0);
    		b = true;
        }
		
        return b;
    }	
	
	/**
	 * Finds the event under ui, then events, whose name attribute equals NodeName; it returns null
	 * when any level is missing or the lookup throws.
	 */
	private XmlNode getUIEvent(String NodeName)
   	{
   		XmlNode nd = null;
   		try {
   			
   			XmlNode xdUI = _objItem.GetNode("ui");

           	if (xdUI == null) return null;

           	XmlNode events = xdUI.SelectSingleNode("events");

           	if (events == null) return null;

           	nd = events.SelectSingleNode("event", "name", NodeName);

           	if (nd == null) return null;

       	
   		} catch(Exception ex){
   			nd = null;
   		}
   		
       	return nd;
   	}
	

	
	/**
	 * Only ever shows the loading view, and only for a wait dialog without progress; finishTheTask
	 * does the hiding.
	 */
	public synchronized void showWhichDialog(boolean bShowWaitDialog, boolean bShowProgress){
		
		if (!bShowProgress && bShowWaitDialog) {
			  
			  if (this._loadingWindowOfParent != null && this._loadingWindowOfParent.getVisibility() != View.VISIBLE)
				  this._loadingWindowOfParent.setVisibility(View.VISIBLE);
		
		}
	}
	
    /**
     * Reads the app error description and checks markers in this order: ##EXIT## or ##END## sets
     * _bExit; ##EXITAPP## also sets the app's exit flag; ##LOGIN_START## sets _bExit and packs the
     * login variables into an Intent; any other text goes to a message box and clears _bExit.
     */
    private void HandleErrors(Exception ex){
    	
    	if (_theXOneApplication != null){
    		
    		if (_theXOneApplication.getError() != null) {
        		String sError = _theXOneApplication.getError().getDescription();
    			if (!StringUtils.IsEmptyString(sError))
                {
                    if ((sError.indexOf("##EXIT##") >= 0) || (sError.indexOf("##END##") >= 0))
                    {
                        if (sError.indexOf("##STARTREPLICA##") >= 0) {
                        }

                        _bExit = true;
                    }
                    else if (sError.indexOf("##EXITAPP##") >= 0)
                    {
                        if (sError.indexOf("##STARTREPLICA##") >= 0) {
                        }

                        _bExit = true;
                        _xoneApp.setExitApp(true);
                    }
                    else if (sError.indexOf("##LOGIN_START##") >= 0)
                    {
                        if (sError.indexOf("##STARTREPLICA##") >= 0) {
                        }

                        _bExit = true;

                        Intent data = new Intent();
                        data.putExtra ("##LOGIN_USERCOLL##", (String)this._objItem.getVariables("##LOGIN_USERCOLL##"));
                        data.putExtra ("##LOGIN_NEWUSER##", (String)this._objItem.getVariables("##LOGIN_NEWUSER##"));
                        data.putExtra ("##LOGIN_NEWPASS##", (String)this._objItem.getVariables("##LOGIN_NEWPASS##"));
                    }
                    else
                    {
                        _bExit = false;

                        _xoneApp.ShowMessageBox(0, 
                        		"GPS Error", 
                        		sError,
                        		"##DEFAULT##",
                        		null,
                        		1);                    }
                    // The app error is cleared only when its description was non-empty; with an
                    // empty description the exception's message is shown and the error stays set.
                    this._theXOneApplication.getError().Clear();
                }
                else if (ex != null)
                {
                	_xoneApp.ShowMessageBox(0, 
    				"GPS Error", 
    				ex.getMessage(),
                	"##DEFAULT##",
                	null,
                	1);
                }
    			
    		} else if (ex != null)
    			_xoneApp.ShowMessageBox(0, 
                		"GPS Error", 
                		ex.getMessage(),
                		"##DEFAULT##",
                		null,
                		1);

    	}
    	
    }
	
}
