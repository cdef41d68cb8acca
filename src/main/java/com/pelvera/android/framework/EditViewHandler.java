/*
 * Routes the messages posted to an EditView's handler, and barcode reader events, to work on that
 * EditView. A message with what 0 carries a command in arg1, and a fixed set of whats are passed
 * on as commands themselves; both go through handleCommand's single switch. Barcode reads write
 * the scanned code into the item's barcode properties and queue a refresh, and any what not listed
 * falls through to the EditView's super handler. Slow steps such as before-edit, object creation
 * and the external execute are submitted to the EditView's threadPoolExecutor, so they run off the
 * handler's thread.
 */
package com.pelvera.android.framework;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.asynctask.CreateTabsAsyncTask;
import com.pelvera.android.framework.hardware.XoneBaracoda;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;

import java.util.ArrayList;

import xone.utils.StringUtils;

public class EditViewHandler extends WeakReferenceHandler<EditView>{
	
	public EditViewHandler(EditView reference) {
		super(reference);
	}

	@Override
	protected void handleMessage(final EditView reference, Message msg) {
		switch (msg.what) {
		// Commands EDITVIEW_DOBEFOREEDIT, EDITVIEW_STARTOBJECT, DATALIST_UPDATE_FOOTER,
		// DOEXTEXECUTE_START, FINISH_ACTIVITY to CONTINUE_AFTER_CONFIGURATION_CHANGE,
		// START_EXECUTE_SCRIPT and STOP_EXECUTE_SCRIPT reach handleCommand only through this case,
		// since none of them is listed below as a what.
		case 0:{
			//la orden a ejecutar llega en arg1
			handleCommand(reference, msg, msg.arg1);
			break;
		}
		// MESSAGE_ON_READER_CHANGED and MESSAGE_ON_AUTOCONNECT_STATE_CHANGED are consumed here so
		// they never reach the super handler.
		case XoneBaracoda.MESSAGE_ON_READER_CHANGED:
		case XoneBaracoda.MESSAGE_ON_AUTOCONNECT_STATE_CHANGED:{
			break;
		}
		// arg1 of 2 becomes icon state 0 and any other value becomes 1; case SHOW_BARACODA_ICON
		// passes it to showBaracodaIcon.
		case XoneBaracoda.MESSAGE_ON_CONNECTION_STATE_CHANGED:{
			if (msg.arg1 == 2) {
				reference.handler.obtainMessage(XoneBaracoda.SHOW_BARACODA_ICON, 0, 0).sendToTarget();
			} else {
				reference.handler.obtainMessage(XoneBaracoda.SHOW_BARACODA_ICON, 1, 0).sendToTarget();
			}
			break;
		}
		case XoneBaracoda.MESSAGE_ON_DATA_READ:{
			// msg.obj must be a String or the cast throws; a null or empty code skips the newline
			// strip and is written as it stands.
			String baracode = (String) msg.obj;
			//quitar los enter del código leido
			if (!TextUtils.isEmpty(baracode)) {
				baracode=baracode.replace("\n", "");
			}
			if (reference._baracodaManager!=null){
				// getBarcodeProp gives the property names of _objItem that take the code, and the
				// same code is written into each; a null list or a null manager writes nothing.
				ArrayList<String> listProp = reference._baracodaManager.getBarcodeProp(reference._objItem);
				if (listProp!=null){
					for(int i=0;i<listProp.size();i++) {
						// A failure on one property is printed and reported through ErrorsJobs,
						// then the loop goes on with the next property.
						try {
							FrameworkUtils.setDataObjectValue(reference, reference._objItem, listProp.get(i), baracode);
							// Each property set queues a what 0 message with command REFRESH_VIEW,
							// which refreshes with true once this loop returns.
							reference.handler.obtainMessage(0, Utils.REFRESH_VIEW,0,null).sendToTarget();
						} 
						catch(Exception e){
							e.printStackTrace();
							ErrorsJobs.ErrorMessage(reference.handler,"Error", e, xoneApp.getAndroidFrameworkApplication().appData());
						}
					}
				}
			}
			break;
		}		
		// Same write as MESSAGE_ON_DATA_READ, but lastWot is always 0, so a message with arg2 of 0 is
		// ignored.
		case XoneBaracoda.MESSAGE_ON_DATA_READ_WITH_APPLICATION_ACK:{
			//indicador para saber por donde ha llegado el barcode
			int lastWot=0;
			//si el origen es distinto al mio, hacer algo
			if (lastWot != msg.arg2){	
					String baracode = (String) msg.obj;
					//quitar los enter del código leido
					if (!TextUtils.isEmpty(baracode)) {
						baracode=baracode.replace("\n", "");
					}
					if (reference._baracodaManager!=null){
						ArrayList<String> listProp = reference._baracodaManager.getBarcodeProp(reference._objItem);
						if (listProp!=null){
							for(int i=0;i<listProp.size();i++) {
								try {
									FrameworkUtils.setDataObjectValue(reference, reference._objItem, listProp.get(i), baracode);
									reference.handler.obtainMessage(0, Utils.REFRESH_VIEW,0,null).sendToTarget();
								} 
								catch(Exception e){
									e.printStackTrace();
									ErrorsJobs.ErrorMessage(reference.handler,"Error", e, xoneApp.getAndroidFrameworkApplication().appData());
								}
							}
						}
					}
			}
			break;
		}
		case XoneBaracoda.MESSAGE_GET_INTERFACE_FINISH: {
			reference._baracodaManager.connectToDevice();
			break;
		}
		case XoneBaracoda.SHOW_BARACODA_ICON:{
			reference.showBaracodaIcon(msg.arg1,msg.arg2);
			break;
		}
		case Utils.DATALIST_ADAPTER_NOTIFY_CHANGE:
		case Utils.SHOW_INFO_MESSAGE:
		case Utils.HANDLE_ERRORS:
		case Utils.RELAYOUT_ALL:
		case Utils.MESSAGEBOX_DIALOG_ID:
		case Utils.REFRESH_VIEW:
		case Utils.REFRESH_VIEW_CUSTOM:
		case Utils.REFRESH_VIEW_VALUE:{
			// what doubles as the command here, so these reach the same handleCommand branches as
			// a what 0 message carrying them in arg1.
			handleCommand(reference, msg, msg.what);
			break;
		}
		case Utils.START_REPLICATOR:{
			reference.startReplicator(true);
			break;
		}
		case Utils.TABS_ASYNC: {
			// A new task is built for every TABS_ASYNC message because an AsyncTask instance can
			// be executed only once; it builds tabs from the EditView's _dataColl, _hashGrupos and
			// _Grupos.
			reference.theTabsCreatorAsyncTask = new CreateTabsAsyncTask(reference.handler,reference._dataColl,
					reference._hashGrupos,
					reference._Grupos,xoneApp.getAndroidFrameworkApplication().isDebugMode());
			reference.theTabsCreatorAsyncTask.execute();
			break;
		}
		case Utils.UPDATE_PHOTOINTENT:{
			final Uri theUri;
			// The Bundle keys are "uri" and "propselected"; without "uri" the photo property is
			// updated with a null Uri.
			if (msg.getData()!=null){
				if (msg.getData().containsKey("uri")){
					theUri = msg.getData().getParcelable("uri");
				}
				else{
					theUri = null;
				}
				final String propSelected = msg.getData().getString("propselected");
				reference.updatePhotoProperty(theUri, reference._objItem, propSelected);
									
			}
			break;
		}

		default:
			reference.getSuperHandler().dispatchMessage(msg);
			break;
		}
	}

	/**
	 * command is either arg1 of a what 0 message or the what itself; commands not listed are
	 * dropped by the default case.
	 */
	private void handleCommand(final EditView reference, Message msg, int command) {
		switch (command) {
		// DOEXTEXECUTE_START, EDITVIEW_STARTOBJECT and EDITVIEW_DOBEFOREEDIT run on
		// threadPoolExecutor, so their work leaves the handler's thread.
		case Utils.DOEXTEXECUTE_START:{
			reference.threadPoolExecutor.submit(new Runnable(){
				@Override
				public void run() {
					// The two flags are combined with bitwise OR so a single doExtExecute call
					// both saves and leaves the edit view afterwards.
					reference.doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_AFTER | EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
				}
			});
			
			break;
		}
		case Utils.DATALIST_ADAPTER_NOTIFY_CHANGE:{
			// A Bundle without "prop" passes null to listAdapterNotifyChange; UpdateContentFooter
			// below also takes arg2.
			reference.listAdapterNotifyChange((msg.getData().getString("prop")));
			break;
		}
		
		case Utils.DATALIST_UPDATE_FOOTER:{
			reference.UpdateContentFooter(msg.getData().getString("prop"),msg.arg2);
			break;
		}
		case Utils.EDITVIEW_STARTOBJECT:{
			// The Bundle is read here, on the handler thread, because the Message can be recycled
			// once handleMessage returns, so the Runnable must not read msg later.
			final Bundle bundle = msg.getData();
			reference.threadPoolExecutor.submit(new Runnable(){
				@Override
				public void run() {
					reference.StartObjectItemCreation(bundle);
				}
			});			
			
			
			break;
		}
		case Utils.EDITVIEW_DOBEFOREEDIT:{
			reference.threadPoolExecutor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						// Interrupt checks before and after doBeforeEditNode let a cancelled
						// executor task skip the before-edit node or the tab creation.
						if (Thread.currentThread().isInterrupted()){
							Utils.DebugLog("XoneUI.log", "BeforeEdit interrupted");
						}
						else{
							if (xoneApp.getAndroidFrameworkApplication().isDebugMode()) {
								Utils.DebugLog("XoneUI.log", "Start BeforeEdit");
							}
							
							
							// The result is kept on the EditView in _beforeEditOK, and only a true
							// result leads on to sendTabAsyncMessage.
							reference._beforeEditOK = reference.doBeforeEditNode();

							if (reference._beforeEditOK) {
								if (xoneApp.getAndroidFrameworkApplication().isDebugMode()) {
									Utils.DebugLog("XoneUI.log", "BeforeEdit OK");
								}							

								if (Thread.currentThread().isInterrupted()) {
									Utils.DebugLog("XoneUI.log", "BeforeEdit interrupted");
								} else {
									reference.sendTabAsyncMessage();
								}

							} else {
								try {
									// On a false result no tabs are requested; the thread waits
									// 500 ms and only logs the end.
									Thread.sleep(500);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (xoneApp.getAndroidFrameworkApplication().isDebugMode()) {
									Utils.DebugLog("XoneUI.log", "End BeforeEdit");
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			break;
		}
		case Utils.CONTINUE_AFTER_CONFIGURATION_CHANGE:{
			try{
					//inicializar parametros
					reference._MaxScreenWidth = reference.getResources().getDisplayMetrics().widthPixels;
					reference.getMaxScreenHeightSync();
					//Crear toda la pantalla
					reference.createEditDistribution(false);
					//mostrar el tab
					reference.showTabContent(null);										

					//ocultar los otros distintos al seleccionado
					reference.hideNotSelectedTab(reference._tabSelected);
					//apagar el dialogo
					if (reference.vLoadingScreen!=null){
						reference.vLoadingScreen.dismiss();
					}
					//RELANZAR EL RELAYOUT
					reference.resizeTabs();
			}
			catch(Exception e){
				e.printStackTrace();
				if (reference.vLoadingScreen!=null){
					reference.vLoadingScreen.dismiss();
				}
				ErrorsJobs.ErrorMessage(reference.handler,"Error", e, xoneApp.getAndroidFrameworkApplication().appData());
			}
			finally{
				// The busy flag is cleared in finally so it is reset whether the rebuild succeeds
				// or throws.
				if (xoneApp.getAndroidFrameworkApplication().appData()!=null)
					xoneApp.getAndroidFrameworkApplication().appData().setisbusy(false);
			}
			break;
		}
		case Utils.CONTINUE_LOAD_TABITEMS_FINISH:{
			
			reference.doContinueLoadTabItemsFinish();
			break;
		}
		case Utils.LOAD_TABITEMS_FINISH:{
			reference.doLoadTabItemsFinish();
			break;
		}
		case Utils.FINISH_ACTIVITY_ERROR:{
			if (xoneApp.getAndroidFrameworkApplication().isDebugMode()) {
				Utils.DebugLog("XoneUI.log", "FINISH_ACTIVITY_ERROR");
			}
			// Error path finishes with ACTIVITY_RESULT_CODE_ERROR; FINISH_ACTIVITY finishes with no
			// argument.
			reference.finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_ERROR);
			break;
		}
		case Utils.FINISH_ACTIVITY:{
			reference.finishEditViewActivity();
			break;
		}
		case Utils.RELAYOUT_ALL:{
			if (xoneApp.getAndroidFrameworkApplication().isDebugMode()) {
				Utils.DebugLog("XoneUI.log", "RELAYOUT_ALL");
			}
			reference.RelayoutAll();
			break;
		}
		case Utils.MESSAGEBOX_DIALOG_ID:{
			// A Bundle without "code" gives 0, which shows only the OK button.
			int code = msg.getData().getInt("code");
			String title = msg.getData().getString("title");
			String message = msg.getData().getString("message");

			AlertDialog.Builder box = new AlertDialog.Builder(reference);
			// An empty title or message is left unset rather than set to an empty string.
			if (!StringUtils.IsEmptyString(title)) {
				box.setTitle(title);
			}
			if (!StringUtils.IsEmptyString(message)) {
				box.setMessage(message);
			}

			// code picks the buttons: 0 OK; 1 OK and Cancel; 3 Yes, No and a neutral Cancel; 4 Yes
			// and No; 5 Cancel only; any other code OK only. Clicks report 1 for OK, 6 Yes, 7
			// No, 2 Cancel.
			if (code != 3 && code != 4 && code != 5) {
				box.setPositiveButton(reference.getString(R.string.aceptar),new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							reference._ui.setMessageBoxButtonClick(1);
							dialog.dismiss();
						}
					});
			}

			if (code == 3 || code == 4) {
				box.setPositiveButton(reference.getString(R.string.yes),new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							reference._ui.setMessageBoxButtonClick(6);
							dialog.dismiss();
						}
					});
				box.setNegativeButton(reference.getString(R.string.no),new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							reference._ui.setMessageBoxButtonClick(7);
							dialog.dismiss();
						}
					});
			}

			if (code == 1 || code == 5) {
				box.setNegativeButton(reference.getString(R.string.cancel),new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							reference._ui.setMessageBoxButtonClick(2);
							dialog.dismiss();
						}
					});
			}

			if (code == 3) {
				box.setNeutralButton(reference.getString(R.string.cancel),new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							reference._ui.setMessageBoxButtonClick(2);
							dialog.dismiss();
						}
					});
			}

			// Not cancelable, so the dialog closes only through a button, and
			// setMessageBoxButtonClick on _ui is called once the user picks one.
			box.setCancelable(false);
            AlertDialog alert = box.create();
			alert.setOwnerActivity(reference);
			alert.show();
            break;
		}
		case Utils.SHOW_INFO_MESSAGE:{
			// Fields are stored on the EditView instead of being passed to
			// showDialog(Utils.SHOW_INFO_DIALOG).
			reference._codeMessage = msg.getData().getInt("code");
			reference._titleMessage = msg.getData().getString("title");
			reference._textMessage = msg.getData().getString("message");
			reference.showDialog(Utils.SHOW_INFO_DIALOG);
            break;
		}
		case Utils.HANDLE_ERRORS:{
			int code = msg.getData().getInt("code");
			String title = msg.getData().getString("title");
			String message = msg.getData().getString("message");
			// The same "code", "title" and "message" keys as the dialogs are passed to
			// HandleErrors.
			reference.HandleErrors(code, title, message);
			break;
		}
		case Utils.REFRESH_VIEW:{
			if (reference != null) {
				String[] sRefreshFields = msg.getData().getStringArray("refreshFields");
				// A Bundle without "refreshFields" passes a null array; REFRESH_VIEW refreshes
				// with true and REFRESH_VIEW_CUSTOM with false.
				reference.Refresh(true, sRefreshFields);
			}
			break;
		}
			case Utils.REFRESH_VIEW_CUSTOM:{
				if (reference!=null) {
					String[] sRefreshFields = msg.getData().getStringArray("refreshFields");
					reference.Refresh(false, sRefreshFields);
				}
				break;
			}
			case Utils.START_EXECUTE_SCRIPT:{
				try{
					// _isWaitDialog is set even when "showwait" is false; a Bundle without
					// "showwait" counts as true and shows the wait dialog.
					reference._isWaitDialog=true;
					boolean bShowWait = msg.getData().getBoolean("showwait",true);
					if (bShowWait) {
						if (reference != null) {
							reference.showDialog(Utils.WAIT_DIALOG_ID);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
			}
		case Utils.STOP_EXECUTE_SCRIPT:{
			try{
				if (reference != null) {
					reference.dismissDialog(Utils.WAIT_DIALOG_ID);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			finally{
				// Reset in finally because dismissDialog throws when dialog WAIT_DIALOG_ID was never
				// shown.
				reference._isWaitDialog=false;
			}
			break;
		}
			case Utils.REFRESH_VIEW_VALUE:{
				if (reference!=null) {
					// RefreshValue gets the whole Bundle, so its keys are read there rather than
					// here.
					reference.RefreshValue(msg.getData());
				}
				break;
			}

		default:
			break;
		}
	}
}
