/*
 * Installs the applications embedded in the app's assets into the store path when the activity is
 * created, by running CreateAppFromAssetsAsyncTask. The task reports back through an inner
 * Handler: success shows a toast and finishes, no installed application shows a dialog whose
 * button finishes, and progress messages advance the progress dialog. The progress dialog is
 * created by onCreateDialog for ASSET_PROGRESS_DIALOG and kept in assetDialog, which the Handler
 * then updates.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.pelvera.android.asynctask.CreateAppFromAssetsAsyncTask;
import com.pelvera.android.utils.Utils;

public class InstallEmbeddedApplications extends Activity {

	private ProgressDialog assetDialog=null;
	
	/**
	 * A Handler with no Looper argument is bound to the thread that builds it; it is built in
	 * onCreate, so its cases run on the UI thread.
	 */
	private class InstallEmbeddedApplicationsHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// CONTINUE_ON_CREATE means success, NOAPPINSTALLED means nothing was installed and
			// UPDATE_ASSET_DIALOG reports progress.
			switch (msg.what) {
				case Utils.CONTINUE_ON_CREATE: {
					Toast.makeText(InstallEmbeddedApplications.this, "¡OK!",  Toast.LENGTH_LONG).show();
					finish();
					break;
				}
				case Utils.NOAPPINSTALLED:{
					showNoApplicationInstalledDialog();
					break;
				}
				case Utils.UPDATE_ASSET_DIALOG:{
					final Bundle data = msg.getData();
					int assetsMax=data.getInt("assetmax");
					// assetDialog exists only once dialog ASSET_PROGRESS_DIALOG has been created;
					// progress before that is dropped. Each message resets the max to assetmax and
					// advances one step.
					if (assetDialog!=null){
						assetDialog.setMax(assetsMax);
						assetDialog.incrementProgressBy(1);
					}
					break;
				}
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//instalar las aplicaciones embebidas
		InstallEmbeddedApplicationsHandler messageHandler=new InstallEmbeddedApplicationsHandler();
		// The task gets this activity, the handler for its reports and the store path of the
		// application.
		CreateAppFromAssetsAsyncTask theInstaller = new CreateAppFromAssetsAsyncTask(this,messageHandler,xoneApp.getApplication().getStorePath(),true);
		theInstaller.execute();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog=null;
		
		switch (id) {
			case Utils.ASSET_PROGRESS_DIALOG:{
				// The starting max of 5 is replaced by the first progress message's "assetmax".
				assetDialog=new ProgressDialog(this);
				    	
				assetDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				assetDialog.setCancelable(false);
				assetDialog.setMax(5);
				assetDialog.setMessage("Copia inicial. Puede tardar unos minutos.");
				dialog = assetDialog;
				break;
			}
		}
		// Ids other than ASSET_PROGRESS_DIALOG return null, so no dialog is created for them.
		return dialog;
	}

	private void showNoApplicationInstalledDialog(){
		(new AlertDialog.Builder(this))
		.setMessage(getString(R.string.noappinstalled))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.aceptar), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Closing the not-installed notice also finishes the activity, since the dialog
				// cannot be cancelled.
				finish();
				
		      }
		})
		
		.create()
		.show();
	}

}
