/*
 * Runs script callbacks attached to a data object on a background thread, can save the object or
 * close the edit view before or after them, then asks the screen to refresh. The constructors copy
 * the arguments. onPreExecute registers the task with the application and marks the parent
 * activity as running a script. doInBackground waits until no other script is running, holds the
 * application busy flag, runs each language's callbacks, then handles a queued object, any script
 * error and the save/quit bits. onPostExecute and onCancelled both end in finishTheTask, which
 * dismisses the progress dialog, re-enables the button and disposes the task.
 */
package com.pelvera.android.asynctask;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.widget.Button;

import com.pelvera.android.framework.XoneBaseActivity;
import com.pelvera.android.framework.controls.XOneButton;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventParamObject;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.ILoadingScreen;
import com.pelvera.ui.errors.ErrorsJobs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mozilla.javascript.BaseFunction;

import xone.runtime.core.CXoneNameValuePair;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;
import xone.runtime.core.XoneFailException;
import xone.utils.StringUtils;

public class EventCallbackAsyncTask extends AsyncTask<Boolean, Void, Boolean> implements IDisposable {
	/**
	 * Together with _bExit, decides whether doInBackground posts a refresh message at the end;
	 * CheckRefresh clears it when the application error number is -666.
	 */
	private boolean bRefresh = true;
	/**
	 * Keyed by script language and walked in insertion order. The "javascript" entry holds pairs
	 * of (function or source, data); any other key is run as VBScript names.
	 */
	private LinkedHashMap<String, CopyOnWriteArrayList> _callbacks = null;
	private XoneDataObject _objItem = null;
	private Handler _handler = null;
	/**
	 * Set to true when the task closes the activity or exits, which suppresses the final refresh;
	 * it becomes null after dispose.
	 */
	private Boolean _bExit = null;
	/**
	 * Bit mask of the EXECUTENODE_* flags. For example, 3 (1|2) saves both before and after the
	 * callbacks, and 17 (1|16) saves first, then returns false once the callbacks finish.
	 */
	private int _save = 0;
	private boolean _customRefresh = false;
	/**
	 * Each flag is a distinct bit, so the flags combine with OR and are tested with & in
	 * doInBackground.
	 */
	private static final int EXECUTENODE_SAVE_BEFORE = 1;
	private static final int EXECUTENODE_SAVE_AFTER = 2;
	private static final int EXECUTENODE_QUIT_BEFORE = 8;
	private static final int EXECUTENODE_QUIT_AFTER = 16;
	private static final int EXECUTENODE_QUIT_EDITVIEW_BEFORE = 32;
	private static final int EXECUTENODE_QUIT_EDITVIEW_AFTER = 64;
	private Button vButton = null;
	private WeakReference<XoneBaseActivity> _parent;
	private Object[] _params;


	/**
	 * Same as the save-mask-0 constructor, but it also keeps the button so finishTheTask can make
	 * it clickable again.
	 */
	public EventCallbackAsyncTask(WeakReference<XoneBaseActivity> parent,
			XoneDataObject objItem, Handler handler,
			LinkedHashMap<String, CopyOnWriteArrayList> callback,
			ILoadingScreen vLoadingScreen, Button vButton, Object[] mParams) {
		this(parent, objItem, handler, callback, 0, mParams);
		this.vButton = vButton;
	}


	public EventCallbackAsyncTask(WeakReference<XoneBaseActivity> parent,
			XoneDataObject objItem, Handler handler,
			LinkedHashMap<String, CopyOnWriteArrayList> callback,
			ILoadingScreen vLoadingScreen, Object[] mParams) {
		this(parent, objItem, handler, callback, 0, mParams);
	}


	public EventCallbackAsyncTask(WeakReference<XoneBaseActivity> parent,
			XoneDataObject objItem, Handler handler,
			LinkedHashMap<String, CopyOnWriteArrayList> callback, int nSave,
			Object[] mParams) {
		this(parent, objItem, handler, callback, nSave, false, mParams);
	}


	public EventCallbackAsyncTask(WeakReference<XoneBaseActivity> parent,
			XoneDataObject objItem, Handler handler,
			LinkedHashMap<String, CopyOnWriteArrayList> callback, Object[] mParams) {
		this(parent, objItem, handler, callback, 0, mParams);
	}


	/**
	 * Every other constructor ends here. _bExit starts as false so the refresh check can unbox it.
	 */
	public EventCallbackAsyncTask(WeakReference<XoneBaseActivity> parent,
			XoneDataObject objItem, Handler handler,
			LinkedHashMap<String, CopyOnWriteArrayList> callback, int nSave,
			boolean customRefresh, Object[] mParams) {
		_parent = parent;
		_objItem = objItem;
		_handler = handler;		
		_callbacks = callback;
		_bExit = false;
		_save = nSave;
		_customRefresh = customRefresh;
		
		// Each List argument is copied element by element into a new Vector, and any other value
		// is kept as is. For example, {"a", [1,2]} becomes {"a", Vector[1,2]}. A null mParams
		// leaves _params null, which the JavaScript runner checks for.
		if (mParams != null) {
			ArrayList<Object> arr = new ArrayList<Object>();
			for(Object mParam: mParams){
				if (mParam instanceof List) {
					List _list = (List) mParam;
					Vector<Object> vector = new Vector<Object>();
					for(int j = 0; j < _list.size(); j++)
						vector.add(_list.get(j));
					arr.add(vector);
				} else
					arr.add(mParam);
			}
			_params = arr.toArray();
		} else
			_params = null;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// dispose removes the task from the same running-threads list, so every path through
		// finishTheTask undoes this.
		XoneApplication mAppData = xoneApp.getAppData();
		if(mAppData != null) {
			mAppData.addToRunningThreads(this);
		}

		bRefresh = false;
		_parent.get().setisExeScript(true, false);
	}


	/**
	 * Returns true when application data and the item exist and the run reaches the end or opens a
	 * queued object. It returns false for the quit flags or a missing item.
	 */
	@Override
	protected Boolean doInBackground(Boolean... params) {
		boolean bReturn = false;
		
		if (xoneApp.getApplication().appData() != null && _objItem != null) {
			try {				
				if ((_save & EXECUTENODE_SAVE_BEFORE) > 0) {
					saveObject();
				}

				// A quit return inside the try still reaches the finally block, so the busy flag
				// is released. It skips the refresh message and the bReturn assignment.
				if ((_save & EXECUTENODE_QUIT_EDITVIEW_BEFORE) > 0) {
					_bExit = true;
					_parent.get().finishEditViewActivity(_parent.get().getresultCode());
					return false;
				}
	
				if ((_save & EXECUTENODE_QUIT_BEFORE) > 0) {
					return false;					
				}
				
				// Polls every 50 ms until no other script is running, then marks the application
				// busy for the duration of the callbacks.
				while (xoneApp.getApplication().appData().IsScriptExecute()) {
					try {
						Thread.sleep(50);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					Thread.yield();
				}
				xoneApp.getApplication().appData().setisbusy(true);
				
				// Any language key other than "javascript" goes to the VBScript runner.
				for (String sLang : _callbacks.keySet()) {
					if ("javascript".equals(sLang))
						executeJavaScriptCallback(_callbacks.get(sLang));
					else
						executeVBScriptCallback(_callbacks.get(sLang));
				}
												
				// An object popped from the owner application is opened for editing, and the
				// method returns at once. Error handling, save-after and the refresh are then
				// skipped. When the push-exit flag is set, the object opens in mode 1, the flag is
				// reset and the edit view closes.
				XoneDataObject objFireEvent = (XoneDataObject) _objItem.getOwnerApp().PopValue();
				if (objFireEvent != null) {
					if (_objItem.getOwnerApp().getPushExit()) {
						_parent.get().editCustomObject(objFireEvent, 1);
						_objItem.getOwnerApp().setPushExit(false);
						_parent.get().finishEditViewActivity(_parent.get().getresultCode());
					} else {
						_parent.get().editCustomObject(objFireEvent);					
					}
					return true;
				}
										
				// Catches errors that scripts recorded in the owner application without throwing.
				if (_objItem.getOwnerApp().getError() != null)
					HandleErrors(null);
				
				if ((_save & EXECUTENODE_SAVE_AFTER) > 0) {
					saveObject();
				}
				
				if ((_save & EXECUTENODE_QUIT_EDITVIEW_AFTER) > 0) {
					_bExit = true;
					_parent.get().finishEditViewActivity(_parent.get().getresultCode());
					return false;
				}
	
				if ((_save & EXECUTENODE_QUIT_AFTER) > 0) {
					return false;
				}					
				
			} catch (XoneFailException ex) {
				// CheckRefresh must run before HandleErrors, because HandleErrors clears the error
				// whose number CheckRefresh reads.
				CheckRefresh();			
				HandleErrors(ex);
			} catch (Exception ex) {
				ex.printStackTrace();
				CheckRefresh();
				HandleErrors(ex);
			} finally {
				// Runs on every path, early quit returns included, so the busy flag set before the
				// callbacks is released.
				if (xoneApp.getApplication().appData() != null)
					xoneApp.getApplication().appData().setisbusy(false);
			}
			
			if (!_bExit && bRefresh) {
				if (_customRefresh) {
					// The hasMessages check keeps a second refresh from being queued while one is
					// still pending.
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
			bReturn = true;
		}
		
		return bReturn;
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
	 * Shared by onPostExecute and onCancelled, so the activity is unmarked and the button restored
	 * whether or not the task completes.
	 */
	private void finishTheTask() {
		//Hay que matar el progress dialog
		XoneBaseActivity mActivity = _parent.get();
		if (mActivity != null && mActivity.theProgressDialog != null && mActivity.theProgressDialog.isShowing()) {
			try {
				mActivity.theProgressDialog.dismiss();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			mActivity.theProgressDialog = null;
		}
		
		if (mActivity != null)
			mActivity.setisExeScript(false, false);
		if (vButton != null) {
			vButton.setClickable(true);
			if (vButton instanceof XOneButton)
				((XOneButton) vButton).resetOnOneClickListener();
		}

		// Must come last, because dispose nulls _parent and vButton, which the steps above use.
		dispose();		
	}
	

	/**
	 * Any exception while reading the error is swallowed and reported as no error.
	 */
	private static boolean isAppDataError() {
		boolean bReturn = false;
		try {
			bReturn = xoneApp.getApplication().appData() != null &&
					xoneApp.getApplication().appData().getError() != null;
		} catch (Exception ex) {}
		return bReturn;
	}


	/**
	 * Waits for running scripts the same way doInBackground does. After saving it resets the
	 * object's NEW variable to 0. It returns false, without saving, when there is no application
	 * data.
	 */
	private boolean saveObject() throws Exception {
		boolean bReturn = false;
				
		if (xoneApp.getApplication().appData() != null) {
			while (xoneApp.getApplication().appData().IsScriptExecute()) {
				try {
					Thread.sleep(50);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Thread.yield();
			}
			_objItem.Save();
			_objItem.setVariables("NEW", 0);
			bReturn = true;
		}
		
		return bReturn;
	}


	private void CheckRefresh() {
		if (isAppDataError() && xoneApp.getApplication().appData().getError().getNumber() == -666)
			bRefresh = false;		
	}
	
	
	/**
	 * Acts on markers in the application error description. For example, "##END####STARTREPLICA##"
	 * starts the replicator and then quits the app or closes the edit view, depending on the
	 * request code. Every non-empty description leads to Clear. An empty one with an exception
	 * only shows the exception, and the error is left set.
	 */
	private void HandleErrors(Exception ex) {
		if (xoneApp.getApplication().appData() != null) {
			if (xoneApp.getApplication().appData().getError() != null) {		
				String sError = xoneApp.getApplication().appData().getError().getDescription();
				if (!StringUtils.IsEmptyString(sError)) {
					if (sError.contains("##EXIT##") || sError.contains("##END##")) {
						if (sError.contains("##STARTREPLICA##"))
							_parent.get().startReplicator(true);
						
						_bExit = true;
						int nRequestCode = _parent.get().getIntent().getIntExtra("requestCode", -1);
						
						// Entry-point and custom-login screens exit the whole app; any other
						// screen just closes its edit view.
						switch (nRequestCode) {
							case Utils.ACTIVITY_ENTRY_POINT:
							case Utils.ACTIVITY_CUSTOM_LOGIN:
								xoneApp.getApplication().setExitApp(true);									
								xoneApp.getApplication().getMainEntry().quitApp();
								break;
								
							default:
								_parent.get().finishEditViewActivity(_parent.get().getresultCode());
								break;
						}
					} else if (sError.contains("##EXITAPP##")) {
						if (sError.contains("##STARTREPLICA##"))
							_parent.get().startReplicator(true);
						
						_bExit = true;
						xoneApp.getApplication().setExitApp(true);
						int nRequestCode = _parent.get().getIntent().getIntExtra("requestCode", -1);
						
						// Only the custom log-off screen calls quitApp(true); every other request
						// code uses the no-argument form.
						switch (nRequestCode) {
							case Utils.ACTIVITY_CUSTOM_LOGOF:
								xoneApp.getApplication().getMainEntry().quitApp(true);
								break;
								
							default:
								xoneApp.getApplication().getMainEntry().quitApp();
								break;
						}
					} else if (sError.contains("##LOGIN_START##")) {
						if (sError.contains("##STARTREPLICA##"))
							_parent.get().startReplicator(true);
						
						_bExit = true;
						// Returns the three login values from the object's variables as result
						// code 10 and closes the view with -255.
						Intent data = new Intent();
						data.putExtra("##LOGIN_USERCOLL##", (String) _objItem.getVariables("##LOGIN_USERCOLL##"));
						data.putExtra("##LOGIN_NEWUSER##", (String) _objItem.getVariables("##LOGIN_NEWUSER##"));
						data.putExtra("##LOGIN_NEWPASS##", (String) _objItem.getVariables("##LOGIN_NEWPASS##"));
																		
						_parent.get().setResultCodeAndData(10, data);
						_parent.get().finishEditViewActivity(-255);
					} else {
						// An ordinary error is shown through the handler and keeps _bExit false,
						// so the view can still be refreshed afterwards.
						_bExit = false;
						ErrorsJobs.ErrorMessage(_handler, "", null, xoneApp.getApplication().appData());
					}						
					xoneApp.getApplication().appData().getError().Clear();
				} else if (ex != null)
					ErrorsJobs.ErrorMessage(_handler, "", ex, xoneApp.getApplication().appData());
			} else if (ex != null)
				ErrorsJobs.ErrorMessage(_handler, "", ex, xoneApp.getApplication().appData());
		}
	}


	@Override
	public boolean dispose() {
		boolean bReturn = false;
		
		try {
			XoneApplication mAppData = xoneApp.getAppData();
			if(mAppData != null) {
				mAppData.removeFromRunningThreads(this);
			}
			
			_objItem = null;
			_handler = null;
			_bExit = null;
			_params = null;
			vButton = null;
			_parent = null;
			bReturn = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return bReturn;
	}


	/*
	* Si el parametro 0 es un CXoneNameValuePair con un EventParamObject,
	* se le asigna como data el segundo valor del callback antes de ejecutarlo.
	*/		
	@SuppressWarnings("unchecked")
	private void executeJavaScriptCallback(CopyOnWriteArrayList<Pair<Object, Object>> callbacks) throws Exception {
		if (callbacks == null) return;

		// Every callback receives the same _params array. The event's data is overwritten for each
		// pair that carries a second value, and is left as it was when second is null.
		for(Pair<Object, Object> function : callbacks) {
			if (function.second != null && _params != null && _params.length > 0 &&		//Params[0] es un event
					_params[0] instanceof CXoneNameValuePair &&
					((CXoneNameValuePair) _params[0]).Value instanceof EventParamObject) {
				((EventParamObject) ((CXoneNameValuePair) _params[0]).Value).data = function.second;
			}			

			// A compiled BaseFunction runs directly; any other first value is cast to String and
			// run as source named "Anonymous function".
			if (function.first instanceof BaseFunction) {
				_objItem.DoRunScriptFunction("javascript", (BaseFunction) function.first, _params);				
			} else {
				_objItem.DoRunScriptFunction("javascript", "Anonymous function", 
						(String) function.first, _params);
			}
		}
	}


	private void executeVBScriptCallback(CopyOnWriteArrayList<String> callbacks) throws Exception {
		if (callbacks == null) return;

		for(String function : callbacks) {
			//Se llama a la funcion con el evento "e", entre saltos de linea
			_objItem.DoRunScriptFunction("vbscript", function, "\n" + function + " e \n", _params);
		}
	}
}
