/*
 * Shows a full-screen calendar over the data collection named in the "collname" intent extra. The
 * calendar is rebuilt on every configuration change, and the rebuild keeps the previous view mode
 * and visible date. Messages posted to the handler drive the rest: info messages fill the three
 * message fields and show a dialog, error messages go through HandleErrors, and data-change
 * messages notify the calendar's adapter. A collection action may leave an object on the app's
 * value stack, and that object is opened in an editor; when the editor returns, any pending
 * post-change action runs and a dirty result refreshes the calendar. Most IXoneCommonUI methods
 * here do nothing.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvera.android.calendarview.XoneCalendarView;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.interfaces.IXoneCommonUI;

import java.io.File;
import java.util.Calendar;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class MainCalendarView extends Activity implements IXoneCommonUI {
	/**
	 * Receives every UI message posted by the calendar view and by the error helpers; WeakHandler
	 * lists the codes it acts on.
	 */
	final Handler handler = new WeakHandler(this);

    private xoneApp _app;

	/**
	 * These three fields hold the content of the info dialog. The handler sets them before
	 * showDialog and the dialog's button clears them; a nonzero code picks the alert icon instead
	 * of the info icon.
	 */
	private String _textMessage;
	private String _titleMessage;
	private int _codeMessage;

	/**
	 * Name of a collection action to run once the editor opened by editCustomObject returns;
	 * onActivityResult runs it once and then clears it.
	 */
	private String _postOnchange;

	private XoneCalendarView _MainCalendarView;
	/**
	 * Kept so that the collection can be looked up again on each rebuild and after each edit.
	 */
	private String _collName; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainlistcollection);
        
		_collName = getIntent().getStringExtra("collname");
		_app=(xoneApp) getApplication();

		try {
			XoneDataCollection coll =xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName);
		
			// A missing collection closes the activity. finish does not stop this method, so the
			// else branch is needed to skip building the view.
			if (coll==null) 
				finish();
			else {
			    int MaxScreenWidth = getResources().getDisplayMetrics().widthPixels;
			    // The usable height leaves out the status bar; for example, a 1920 px display with
			    // a 72 px status bar gives 1848.
			    int nMaxHeigt = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow());	    

			    RelativeLayout ly = (RelativeLayout) findViewById(R.id.mainlistview);
	            // Starts in view mode 0 at the current date. onConfigurationChanged passes the
	            // saved mode and date instead.
	            _MainCalendarView = new XoneCalendarView(this,this,ly,handler,null,null,true, 0,Calendar.getInstance(), coll,MaxScreenWidth,nMaxHeigt);

			    _MainCalendarView.setId(R.id.mainlist);

	            // A width and height of -1 are MATCH_PARENT, so the calendar fills the layout.
	            ly.addView(_MainCalendarView, -1, -1);
			}
			
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
	    super.onResume();

	    // Resets the main entry's one-off click listener each time this activity comes back to the
	    // front, but only when a main entry exists.
	    mainEntry mMainEntry = xoneApp.getApplication().getMainEntry();
	    if (mMainEntry!=null)
	        mMainEntry.resetOnOneOffClickListener();
	}

	/**
	 * The managed-dialog system calls this once per id and then reuses the dialog, so later
	 * content changes happen in onPrepareDialog. Unknown ids and any failure return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		try {
			AlertDialog.Builder bld;
			switch (id) {
				case Utils.WAIT_DIALOG_ID:
					ProgressDialog dialog = new ProgressDialog(this);
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setMessage(null);
					dialog.setTitle(null);
					return dialog;

				case Utils.SHOW_INFO_DIALOG:
					bld = new AlertDialog.Builder(this);
				    if (_codeMessage==0)
				    	bld.setIcon(android.R.drawable.ic_dialog_info);
				    else
				    	bld.setIcon(android.R.drawable.ic_dialog_alert);
				    if (!StringUtils.IsEmptyString(_titleMessage))
				    	bld.setTitle(_titleMessage);
				    bld.setMessage(_textMessage);
				    bld.setCancelable(false);
				    bld.setPositiveButton(getString(R.string.aceptar),new DialogInterface.OnClickListener() {
				    	@Override
				    	public void onClick(DialogInterface dialog,int whichButton) {
				    	    // Clearing the fields after dismissal means the next SHOW_INFO_DIALOG
				    	    // shows only what the next message set.
				    	    _codeMessage=0;
				    	    _titleMessage=null;
				    	    _textMessage=null;
						    dialog.dismiss();
				    	}});
				    return bld.create();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Runs before each showDialog call and copies the current message fields into the cached
	 * dialog. A blank title leaves the previous title on screen, because setTitle is skipped.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case Utils.SHOW_INFO_DIALOG:
				try {
				    if (_codeMessage==0)
				    	 ((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_info);
				    else 
				    	 ((AlertDialog) dialog).setIcon(android.R.drawable.ic_dialog_alert);
				    if (!StringUtils.IsEmptyString(_titleMessage)) 
				    	 ((AlertDialog) dialog).setTitle(_titleMessage);
				    ((AlertDialog) dialog).setMessage(_textMessage);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ACTIVITY_EDIT_ITEM is the request code editCustomObject uses when it opens the editor.
		if (requestCode == Utils.ACTIVITY_EDIT_ITEM) {    
			try {
				// The post-change action runs before any refresh and is cleared right after, so it
				// fires once per edit.
				if (!StringUtils.IsEmptyString(_postOnchange)) {
					XoneDataCollection coll = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName);
					executeCollAction(coll,_postOnchange);
	                setPostOnchange(null);
				}
                       
				// Only a dirty result triggers a refresh; any other result code leaves the
				// calendar as it was.
				if (resultCode==Utils.ACTIVITY_RESULT_CODE_DIRTY)
                    _MainCalendarView.Refresh();

             }
	 		 catch(Exception ex) {
	 		 }
          }
	}

	/**
	 * Waits until no script is running, runs the named action on the collection, then opens the
	 * object the action left on the owner app's value stack, if there is one. An error numbered
	 * -8100 is not reported; other errors go to the handler as an error message.
	 */
	private void executeCollAction(XoneDataCollection coll, String name) {
		try {
            //Hago una pre-espera activa
			while (coll.getOwnerApp().IsScriptExecute()) {
                try {
                	Thread.sleep(50);
                }
                catch(Exception ex) {
                }
                Thread.yield();
    		}
    		
			coll.ExecuteAction(name);

			IXoneObject objFireEvent = (IXoneObject) coll.getOwnerApp().PopValue();
			// A null value means the action left nothing to edit.
			if (objFireEvent!=null) 
				editCustomObject(objFireEvent);
		}
		catch(Exception ex) {
			if (!(coll!=null && coll.getOwnerApp().getError()!=null && coll.getOwnerApp().getError().getNumber()==-8100))
				ErrorsJobs.ErrorMessage(handler,0,"Error",ex.getMessage());
		}
	}
	 
	/**
	 * Rebuilds the calendar for the new screen size. It closes the activity when the application
	 * or its data is gone, waits for scripts to finish, and publishes the orientation to the data
	 * layer. It then replaces the old view with a new one that keeps the old view mode and visible
	 * date.
	 */
	@Override	    
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		try {
			if (_app==null)
				finish(); 
	    	else if (_app.appData()==null)
				finish(); 
			else {
				// Polls every 100 ms. If the data disappears while waiting, the method returns
				// without rebuilding the view.
				while (_app.appData().IsScriptExecute()) {
			            try 
			            {
			            	Thread.sleep(100);
			            	if (_app.appData()==null) return;
			            }
			            catch(Exception ex) {
			            }
			            Thread.yield();
			     }
			                    
			     // The visual condition and the ##CURRENT_ORIENTATION## macro both get "vertical"
			     // or "horizontal", so layout conditions and scripts see the same value.
			     if (this.getResources().getConfiguration().orientation== Configuration.ORIENTATION_PORTRAIT) {
			     	_app.appData().SetVisualConditions("vertical",false);
					_app.appData().setGlobalMacro("##CURRENT_ORIENTATION##","vertical");
			     }
			     else {
			      	_app.appData().SetVisualConditions("horizontal",false);
					_app.appData().setGlobalMacro("##CURRENT_ORIENTATION##","horizontal");
			     }

			    int MaxScreenWidth = getResources().getDisplayMetrics().widthPixels;
			    int nMaxHeigt = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow());	    

			    RelativeLayout ly = (RelativeLayout) findViewById(R.id.mainlistview);

			    int viewMode = 0;
    		    Calendar startDate = Calendar.getInstance();
    		    
    		    // Reading the mode and date before the view is removed lets the new view reopen
    		    // where the user was. With no old view, it starts in mode 0 at today's date.
    		    if (_MainCalendarView!=null) {
    		    	viewMode = _MainCalendarView.getViewMode();
    		    	startDate = _MainCalendarView.getCurrentViewDate();

    		    	ly.removeView(_MainCalendarView);
    		    }

    		    XoneDataCollection coll = xoneApp.getAndroidFrameworkApplication().appData().GetCollection(_collName);
    		    if (coll==null) 
    		    	finish();
    		    else {
    		    	_MainCalendarView = new XoneCalendarView(this,this,ly,handler,null,null,true, viewMode,startDate, coll,MaxScreenWidth,nMaxHeigt);
    		    	_MainCalendarView.setId(R.id.mainlist);
		        	ly.addView(_MainCalendarView, -1, -1);
    		    }
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Back first returns a non-default view mode to mode 0; only from mode 0 does it leave the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		if (_MainCalendarView!=null && _MainCalendarView.getViewMode()!=0) {
			_MainCalendarView.setViewMode(0);
			_MainCalendarView.Refresh();
		}
		else
			super.onBackPressed();
	}

	/**
	 * Handles a known code -666 by clearing the error and refreshing. For other known codes, a
	 * message containing ##EXIT## closes this activity, and one containing ##EXITAPP## also marks
	 * the app as exiting. Any other message is shown through NotifyErrorMessage. A known code with
	 * a blank message is shown as "NO DESCRIPTION", and unknown codes are shown unchanged.
	 */
	@SuppressWarnings("deprecation")
	private void HandleErrors(int code, String title,String sError) {
        if (ErrorsJobs.checkifExist(code)) {
            if (code==-666) {
            	//Limpiamos el error
            	clearAppDataError();

            	//Refrescamos la vista
                _MainCalendarView.Refresh();
            }
            else if (!StringUtils.IsEmptyString(sError)) {
            	if (sError.indexOf("##EXIT##") >= 0) {
            		clearAppDataError();
            		finish();
            	}
            	else if (sError.indexOf("##EXITAPP##") >= 0) {
        			//Limpiamos el error
        			clearAppDataError();

        			_app.setExitApp(true);
        			// Result code ACTIVITY_RESULT_CODE_EXITAPP tells the calling activity that the whole app is exiting.
        			setResult(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
        			finish();
        		}
        		else ErrorsJobs.NotifyErrorMessage(handler,code,title,sError);
            }
            else {
				ErrorsJobs.NotifyErrorMessage(handler,code,title,"NO DESCRIPTION");
			}
		}
		else ErrorsJobs.NotifyErrorMessage(handler,code,title,sError);
    }
    
    /**
     * Does nothing when the app, its data or its error is null, and swallows any failure.
     */
    private void clearAppDataError() {
		try {
			if (_app!=null && _app.appData()!=null && _app.appData().getError()!=null)
				_app.appData().getError().Clear();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
    }

    /**
     * Passing true means population has finished; false means an incremental change, as the
     * handler's two codes map them.
     */
    private void ListAdapterNotifyChange(boolean bAll) {
		_MainCalendarView.notifyDataSetChanged(bAll);
    }

    /**
     * Opens obj in an editor. The plain editor is used when the collection's bgcolor is empty or
     * transparent; otherwise the background-colour editor is used and the colour is passed along.
     * The collection name and object index identify the object. For a child collection, the object
     * is also pushed onto the app under a random id, which is sent as parentID. The result comes
     * back to onActivityResult under ACTIVITY_EDIT_ITEM.
     */
    @Override
    public void editCustomObject(IXoneObject obj) {
		if (obj!=null) {
            try {
    			Intent intent;
    			if (obj==null ||
    					obj.getOwnerCollection()==null || StringUtils.IsEmptyString(obj.getOwnerCollection().CollPropertyValue("bgcolor")) ||
    					UtilsColors.checkIfTransparent(obj.getOwnerCollection().CollPropertyValue("bgcolor"))) {
    			  intent=new Intent(this, EditView.class);
    			}
    			else {
    				intent=new Intent(this, EditViewBGColor.class);
    		    	try {
    		    		intent.putExtra("bgcolor",obj.getOwnerCollection().CollPropertyValue("bgcolor"));
    		    	}
    		    	catch(Exception ex) {
    		    		ex.printStackTrace();
    		    	}
    			}
                intent.setAction("android.intent.action.MAIN");
                intent.putExtra("collname", obj.getOwnerCollection().getName());
                intent.putExtra("saveandquit", true);
	            intent.putExtra("index", Integer.valueOf(obj.getOwnerCollection().ObjectIndex(obj)));

	            if (obj.getOwnerCollection().getOwnerObject()!=null) {
	            	intent.putExtra("pushobject", true);

	            	Integer objectId = xoneApp.getRandomNumberGenerator().nextInt();
	            	intent.putExtra("parentID",objectId);
	        		_app.pushObject(((XoneDataObject) obj),objectId);

	            }
	            startActivityForResult(intent,Utils.ACTIVITY_EDIT_ITEM);
            }
            catch(Exception ex) {
            	ErrorsJobs.ErrorMessage(handler,0,"Error editando el objeto",ex.getMessage());
            }
		}
	}

    /**
     * Routes messages to the activity passed in as reference. Info and error messages read code,
     * title and message from the data bundle; codes not listed are ignored.
     */
    static class WeakHandler extends WeakReferenceHandler<MainCalendarView> {

		public WeakHandler(MainCalendarView reference) {
			super(reference);
		}

		@Override
		protected void handleMessage(MainCalendarView reference, Message msg) {
			try {
				int code,codeerror;
				String title;
				String message;

				// The dispatch code is msg.what, or msg.arg1 when what is 0. For example, what 0
				// with arg1 set to HANDLE_ERRORS goes to HandleErrors.
				if (msg.what!=0)
					codeerror=msg.what;
				else
					codeerror=msg.arg1;

				switch (codeerror) {
					case Utils.SHOW_INFO_MESSAGE:
						code = msg.getData().getInt("code");
						title = msg.getData().getString("title");
						message = msg.getData().getString("message");

						reference._codeMessage=code;
						reference._titleMessage=title;
						reference._textMessage=message;

						reference.showDialog(Utils.SHOW_INFO_DIALOG);
						break;
					case Utils.HANDLE_ERRORS:
						code = msg.getData().getInt("code");
						title = msg.getData().getString("title");
						message = msg.getData().getString("message");
						reference.HandleErrors(code,title,message);
						break;
					case Utils.DATALIST_ADAPTER_NOTIFY_CHANGE:
						reference.ListAdapterNotifyChange(false);
						break;
					case Utils.DATALIST_FINISH_POPULATE_DATA:
						reference.ListAdapterNotifyChange(true);
						break;

				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
		}
    }

	//Interace IXoneCommonUI
	@Override
	public void setPropSelected(String value) {
	}

	@Override
	public String getPropSelected() {
		return null;
	}

	@Override
	public void setViewSelected(View value) {
	}

	@Override
	public boolean updateLastFoscusView() {
		return false;
	}

	@Override
	public void setScrollSeleted(int x, int y) {
	}

	@Override
	public void createMapView(IXoneObject objItem, String propName) {
	}

	@Override
	public void UpdateDataObjecValue(IXoneObject objItem, String sProp,
			File value) {
	}

	@Override
	public void UpdateDataObjecValue(IXoneObject objItem, String sProp,
			String value) {
	}

	@Override
	public void UpdateDataObjecValue(IXoneObject objItem, String sProp,
			String value, Boolean bForceRefresh) {
	}

	@Override
	public void UpdateDataObjecValue(IXoneObject objItem, String sProp,
			Object[] value) {
	}

	@Override
	public void UpdateDataObjecValue(IXoneObject objItem, String sProp,
			Object[] value, Boolean bForceRefresh) {
	}

	@Override
	public void Refresh() {
	}

	/**
	 * Stores the action that onActivityResult runs when it is non-empty after the editor returns.
	 */
	@Override
	public void setPostOnchange(String _postOnchange) {
		this._postOnchange = _postOnchange;
	}

	@Override
	public String getPostOnchange() {
		return _postOnchange;
	}
}
