/*
 * Runs one script node of an IXoneObject off the UI thread and then asks the screen to redraw
 * through a Handler. onPreExecute reads the node's show-wait-dialog, show-progress-dialog, refresh
 * and refresh-prop attributes and may show the parent's loading view. doInBackground saves or
 * leaves according to the _save bit flags, waits while another script runs, executes the node, and
 * then opens any object the script pushed or goes through error handling. If no exit was chosen
 * and refresh is still allowed, it posts a refresh message. finishTheTask undoes the UI state on
 * completion or cancellation and clears the shared static running flag.
 */
package com.pelvera.android.contentpageview;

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
	private IXoneActivity _parent;
	private IXoneObject _objItem;
	private IXoneAndroidApp _xoneApp;
	private IXoneApp _theXOneApplication;
	private Handler _handler;
	private String _NodeName;
	/**
	 * Set when the task decides to close the edit view; once true, no refresh message is posted.
	 */
	private Boolean _bExit;
	/**
	 * Bit mask built from the EXECUTENODE_* constants below; 0 means no save and no early exit.
	 */
	private int _save;
	private boolean _customRefresh;
	private boolean _isUIEvent;
	private Object[] _params;
	
	private View _loadingWindowOfParent;
	private Button _theButton;
	
	/**
	 * Bits tested against _save; SAVE and QUIT_EDITVIEW bits can combine, so 0x0001|0x0020 saves
	 * first and then closes the edit view.
	 */
	private static int EXECUTENODE_SAVE_BEFORE=0x0001;
	private static int EXECUTENODE_SAVE_AFTER=0x0002;
	private static int EXECUTENODE_QUIT_BEFORE=0x0008;
	private static int EXECUTENODE_QUIT_AFTER=0x0010;
	private static int EXECUTENODE_QUIT_EDITVIEW_BEFORE=0x0020;
	private static int EXECUTENODE_QUIT_EDITVIEW_AFTER=0x0040;
	
	private boolean bRefresh=true;
	private boolean bShowWait=true;
	private boolean bShowProgress=false;
	private String NodeName;
	/**
	 * Static and shared by every instance; true from onPreExecute until finishTheTask.
	 */
	public static boolean ISANOTHERASYNCTASKRUNNING=false;
	
	public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem, Handler handler, 
								String NodeName, int nSave, boolean customRefresh, Object[] params)
	{
		_parent=parent;
		_objItem=objItem;
		_xoneApp=app;
		_theXOneApplication= _xoneApp.appData();
		_handler=handler;
		_NodeName=NodeName;
		_bExit=false;
		_save=nSave;
		_customRefresh=customRefresh;
		_isUIEvent=false;
		
		// Each List argument is copied element by element into a new Vector, so the list the
		// caller passed is not the one handed to ExecuteNode; other arguments pass through as they
		// are.
		if(params != null){
			ArrayList<Object> arr = new ArrayList<Object>();
			for (int i = 0; i < params.length; i++)
			{
				if(params[i] instanceof List<?>){
					List<Object> lst = (List<Object>) params[i];
					Vector<Object> vector = new Vector<Object>();
					for(int j = 0; j < lst.size(); j++){
						vector.add(lst.get(j));
					}
					arr.add(vector);
				}else{
					arr.add(params[i]);
				}
			}
			_params = arr.toArray();
		}else{
			_params=null;
		}
	}
	
	/**
	 * The delegating constructors pass nSave 0, so none of these variants saves or exits early,
	 * and none turns on the custom refresh.
	 */
	public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem,Handler handler, String NodeName){
		this(app, parent, objItem, handler, NodeName, 0, null);
	}
	
	public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem,Handler handler, String NodeName, View theLoadingWindowOfParent){
		this(app, parent, objItem, handler, NodeName, 0, null);
		_loadingWindowOfParent=theLoadingWindowOfParent;
	}
	
	public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem,Handler handler, String NodeName, View theLoadingWindowOfParent
			, Button theButton){
		this(app, parent, objItem, handler, NodeName, 0, null);
		_loadingWindowOfParent=theLoadingWindowOfParent;
		_theButton=theButton;
	}
	
	public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem, Handler handler, String NodeName,
			Object[] params){
		this(app, parent, objItem, handler, NodeName, 0, params);
	}
	
	public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem,Handler handler, String NodeName, boolean isUIEvent){
		this(app, parent, objItem, handler, NodeName, 0, null);
		_isUIEvent=isUIEvent;
	}
	
	public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem,Handler handler, String NodeName, boolean isUIEvent, Object[] params){
		this(app, parent, objItem, handler, NodeName, 0, params);
		_isUIEvent=isUIEvent;
	}

	public ExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneActivity parent, IXoneObject objItem,Handler handler, String NodeName, int nSave, Object[] params){
		this(app, parent, objItem, handler, NodeName, nSave, false, params);
	}
	
	
	@Override
	protected void onPreExecute() {
		ISANOTHERASYNCTASKRUNNING=true;
		super.onPreExecute();
		// Resets the defaults so they hold when the node or its attributes are absent.
		bRefresh=true;bShowWait=true;bShowProgress=false;
		NodeName=getNodeName(_NodeName);
		if(!TextUtils.isEmpty(NodeName)){
			XmlNode nd=_objItem.GetNode(getOnlyNodeName(NodeName));
			if(nd!=null){
				// A progress-dialog request also counts as a wait request, but showWhichDialog
				// shows the loading view only for a plain wait.
				bShowWait= (StringUtils.ParseBoolValue(nd.getAttrValue("show-wait-dialog"),true) || StringUtils.ParseBoolValue(nd.getAttrValue("show-progress-dialog"),false));
				bShowProgress=StringUtils.ParseBoolValue(nd.getAttrValue("show-progress-dialog"),false);
				bRefresh=StringUtils.ParseBoolValue(nd.getAttrValue("refresh"),true);
				String[] srefresh= Utils.getRefreshFields(nd.getAttrValue("refresh-prop"),false);
				_parent.setisExeScript(true, bShowWait);
				if (srefresh !=null && srefresh.length>0)
				{
					_parent.Refresh(true, srefresh);
				}
			}
		}
		showWhichDialog(bShowWait, bShowProgress);
	}
	
	@Override
	protected Boolean doInBackground(Boolean... params) {
		if (_theXOneApplication == null || _objItem==null){return false;}
		try{
			// Short pause before any saving or executing begins.
			Thread.sleep(100);
			//Aqui se guardan los datos ANTES de ejecutar el método
			if ( (_save & EXECUTENODE_SAVE_BEFORE)  >0 ){
				saveObject();
			}
			// Exit bits are tested after the optional save, so SAVE_BEFORE with
			// QUIT_EDITVIEW_BEFORE saves and then closes; both early returns skip the refresh.
			if ( (_save & EXECUTENODE_QUIT_EDITVIEW_BEFORE)  >0 ){
				_bExit=true;
				//salir inmediatamente sin llamar al refresh
				_parent.finishEditViewActivity(_parent.getresultCode());
				return false;
			}
			//salimos directamente
			if ( (_save & EXECUTENODE_QUIT_BEFORE)  >0 ){
				return false;
			}					
			
			//Ejecutamos el método
			if(TextUtils.isEmpty(NodeName)){
				return false;
			}
							
			//bucle para que si está ejecutando otro script, y no podemos ejecutar el nuestro, al menos esperaremos
			while (_theXOneApplication.IsScriptExecute())
			{
				try{Thread.sleep(50);}catch(Exception ex1){}	
				Thread.yield();
			}
			// The busy flag is cleared in the finally block, including after the early returns
			// below.
			_theXOneApplication.setisbusy(true);
			
			// UI events are looked up under ui/events by their raw name; other calls use the
			// parsed node name, and arguments require the node found by its name without
			// parentheses.
			if(!_isUIEvent){
				if(_params != null){
					_objItem.ExecuteNode(_objItem.GetNode(getOnlyNodeName(NodeName)), _params);
				}else{
					_objItem.ExecuteNode(NodeName);
				}
			}else{
				_objItem.ExecuteNode(getUIEvent(_NodeName), _params);
			}
			
			
			//pasa los valores al siguiente script
			//Si viene window edita esa ventana
			IXoneObject objFireEvent = (IXoneObject)_objItem.getOwnerApp().PopValue();
			if(objFireEvent!=null){
				if( _objItem.getOwnerApp().getPushExit()){
					_parent.editCustomObject(objFireEvent, 1);
					_objItem.getOwnerApp().setPushExit(false);
					_parent.finishEditViewActivity(_parent.getresultCode());
				}
				else{_parent.editCustomObject(objFireEvent);}
				return true;
			}
			else{
				// A script may record an error without throwing, so it is handled here before the
				// after-save.
				if(_objItem.getOwnerApp().getError() != null) {
					HandleErrors(null);
				}
				//AQUI SE VUELVEN A GUARDAR LOS DATOS DESPUES DE HABER EJECUTADO EL METODO
				if ( (_save & EXECUTENODE_SAVE_AFTER)>0 )
				{
					saveObject();
				}
				if ( (_save & EXECUTENODE_QUIT_EDITVIEW_AFTER)  >0 ){
					_bExit=true;
					//salir inmediatamente sin llamar al refresh
					_parent.finishEditViewActivity(_parent.getresultCode());
					return false;
				}
				//salimos directamente
				if ( (_save & EXECUTENODE_QUIT_AFTER)  >0 ){
					return false;
				}								
			}			
		}
		catch(Exception ex){
			// Error number -666 suppresses the refresh unless the raw node name is exactly
			// "selecteditem".
			if (isAppDataError()){
				if (_theXOneApplication.getError().getNumber()==-666){
					if(!_NodeName.equals("selecteditem")){
						bRefresh=false;
					}
				}
			}
			HandleErrors(ex);
		}
		finally{
			if (_theXOneApplication != null){
				_theXOneApplication.setisbusy(false);
			}
		}
		//ahora llamaremos a refresh
		if(!_bExit && bRefresh){
			try{
				Thread.sleep(500);
			}
			catch(Exception ex){ex.printStackTrace();}
			
			// _customRefresh picks the message type; the Handler's owner decides what each one
			// redraws.
			if(_customRefresh){
				if(!_handler.hasMessages(Utils.REFRESH_VIEW_CUSTOM))
				{
					Message msg=_handler.obtainMessage(Utils.REFRESH_VIEW_CUSTOM);
					msg.what=Utils.REFRESH_VIEW_CUSTOM;
					_handler.sendMessage(msg);
				}				
			}else{
				if(!_handler.hasMessages(Utils.REFRESH_VIEW))
				{
					Message msg=_handler.obtainMessage(Utils.REFRESH_VIEW);
					msg.what=Utils.REFRESH_VIEW;
					_handler.sendMessage(msg);
				}
			}
		}	
		
		return true;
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
	 * Runs on the UI thread after both a normal finish and a cancellation, so the loading view,
	 * script flag, button and static flag are always restored.
	 */
	private void finishTheTask(){
		///hide the dialog...
		if(_loadingWindowOfParent != null && _loadingWindowOfParent.getVisibility() != View.GONE){
			_loadingWindowOfParent.setVisibility(View.GONE);
		}
		_parent.setisExeScript(false, false);
		if(_theButton != null)	_theButton.setClickable(true);
		ISANOTHERASYNCTASKRUNNING=false;
	}
	
	/**
	 * Any exception while reading the error is swallowed and reported as no error.
	 */
	private boolean isAppDataError(){
		boolean hasError=false;
		try{
			if(_theXOneApplication != null)
				if(_theXOneApplication.getError() != null)
					hasError=true;
		}catch(Exception ex){}
		return hasError;
	}
	
	/**
	 * Takes the text inside the parentheses after "executenode", matched in any case;
	 * "ExecuteNode(onclick)" gives n=11, n1=19 and returns "onclick". Without such a call, or when
	 * the parentheses are empty, the input comes back unchanged; a null input returns null.
	 */
	private String getNodeName(String sMethod){
		try{
			int n=0,n1=0;
			String NodeName;
			n=sMethod.toLowerCase().indexOf("executenode");
			if(n>=0){//existe la palabra mágica...
				n=sMethod.indexOf("(",n);
				n1=sMethod.indexOf(")",n);
				// n>10 requires the "(" to come after the eleven letters of "executenode"; a
				// missing "(" gives -1 and fails here.
				if(n>10 && n<n1 ){	
					NodeName=sMethod.substring(n+1,n1);
					if( !StringUtils.IsEmptyString(NodeName) )
						sMethod=NodeName;
				}	
			}
		}catch(Exception ex){sMethod=null;ex.printStackTrace();}
		return sMethod;
	}
	
	/**
	 * Cuts an argument list off a call: "save(1,2)" becomes "save". A name starting with "(" or
	 * without one is returned unchanged.
	 */
	private static String getOnlyNodeName(String sMethod){
		int n=0;
		try{
		n=sMethod.indexOf('(');
		if(n>0) sMethod=sMethod.substring(0,n);			
		}catch(Exception ex){ex.printStackTrace();}
		return sMethod;
	}
	
	/**
	 * Returns false without saving when the application data is null; otherwise it waits for
	 * running scripts to finish, saves, and resets NEW to 0.
	 */
	private boolean saveObject() throws Exception
	{
		boolean saved=false;
		if (_theXOneApplication != null)
		{
			//bucle para que si está ejecutando otro script, y no podemos ejecutar el nuestro, al menos esperaremos
			while (_theXOneApplication.IsScriptExecute()){
				try{Thread.sleep(50);}catch(Exception ex1){}	
				Thread.yield();
			}	
			_objItem.Save();
			_objItem.setVariables("NEW", 0);
			saved=true;
		}
		return saved;
	}
	
	/**
	 * Walks ui, then events, then the event whose name attribute matches; it returns null if any
	 * level is missing or a lookup throws.
	 */
	private XmlNode getUIEvent(String NodeName){
		XmlNode node = null;
		try {
			XmlNode ui = _objItem.GetNode("ui");
			if (ui == null){return null;}
			XmlNode events = ui.SelectSingleNode("events");
			if (events == null){return null;}
			node = events.SelectSingleNode("event", "name", NodeName);
			if (node == null){return null;}
		} catch (Exception ex) {
			node = null;
		}
		return node;
	}
	
	 /** When we get a show wait dialog message... */
	public synchronized void showWhichDialog(boolean bShowWaitDialog,boolean bShowProgress )
    {
    	// Shows the loading view only for a plain wait without a progress dialog; it never hides
    	// the view.
    	if(!bShowProgress && bShowWaitDialog){
    		if (_loadingWindowOfParent != null && _loadingWindowOfParent.getVisibility() != View.VISIBLE)
			{
				_loadingWindowOfParent.setVisibility(View.VISIBLE);
			}
    	}
    }
	
	/**
	 * Reads control markers from the application error description; marked or unmarked, a
	 * non-empty description clears the error afterwards.
	 */
	private void HandleErrors(Exception ex){
		if(_theXOneApplication == null) return;
		if (_theXOneApplication.getError() != null)
		{
			String sError=_theXOneApplication.getError().getDescription();
			if( !StringUtils.IsEmptyString(sError))
			{
				//Revisamos si tenemos el valor
				if (sError.indexOf("##EXIT##")>=0 || sError.indexOf("##END##")>=0)
				{
					//Hay un STARTREPLICA??
					if (sError.indexOf("##STARTREPLICA##")>=0){
						_parent.startReplicator(true);
					}
					_bExit=true;
					//salir inmediatamente sin llamar al refresh
					_parent.finishEditViewActivity(_parent.getresultCode());
				}
				else if (sError.indexOf("##EXITAPP##")>=0){
					//Hay un STARTREPLICA??
					if (sError.indexOf("##STARTREPLICA##")>=0){
						_parent.startReplicator(true);
					}
					_bExit=true;
					_xoneApp.setExitApp(true);
					//salir inmediatamente sin llamar al refresh
					_parent.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
				} 
				else if (sError.indexOf("##LOGIN_START##")>=0){
					//Hay un STARTREPLICA??
						if (sError.indexOf("##STARTREPLICA##")>=0){
							_parent.startReplicator(true);
						}
					
					
					_bExit=true;
					Intent data = new Intent();
					// add data for the result values.
					data.putExtra("##LOGIN_USERCOLL##", (String)_objItem.getVariables("##LOGIN_USERCOLL##"));
					data.putExtra("##LOGIN_NEWUSER##", (String)_objItem.getVariables("##LOGIN_NEWUSER##"));
					data.putExtra("##LOGIN_NEWPASS##", (String)_objItem.getVariables("##LOGIN_NEWPASS##"));
			        // send the result and data back.
					_parent.setResultCodeAndData(Utils.ACTIVITY_RESULT_CODE_DIRTY,data);
					//salir inmediatamente sin llamar al refresh
					_parent.finishEditViewActivity(-255);
				}
				else
				{
					// An unmarked error is shown as a message and does not block the refresh.
					_bExit=false;
					ErrorsJobs.ErrorMessage(_handler,"",null,_theXOneApplication );
				}
				_theXOneApplication.getError().Clear();
			}
			else
			{
				// With an empty description the error is not cleared, and a message is shown only
				// if an exception was caught.
				if (ex != null)
				{					
					ErrorsJobs.ErrorMessage(_handler,"",ex,_theXOneApplication );
				}				
			}
		}
		else
		{
			if (ex != null)
			{					
				ErrorsJobs.ErrorMessage(_handler,"",ex,_theXOneApplication );
			}
		}
	}
	

}
