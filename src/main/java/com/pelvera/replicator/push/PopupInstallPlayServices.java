/*
 * Shows the Play Services error dialog for the result code passed in the launching intent's
 * "resultCode" extra, then closes itself once the dialog is cancelled or the resolution screen
 * started with request code 888 returns. If the extra is missing, the -1 default makes the
 * activity finish at once without a dialog.
 */
package com.pelvera.replicator.push;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class PopupInstallPlayServices extends Activity implements DialogInterface.OnCancelListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent launchIntent = getIntent();
		Bundle eb = launchIntent.getExtras();
		int nResultCode = eb.getInt("resultCode", -1);
		// Error al recuperar datos del intent?
		if( nResultCode == -1){
			finish();
			return;
		}
		// Mostrar popup, pero llamando a la actividad de Google Play Services.
		Dialog mDialog = GooglePlayServicesUtil.getErrorDialog(nResultCode, this, 888);
		// Without this listener, backing out of the dialog would leave this activity open with
		// nothing on screen.
		mDialog.setOnCancelListener(this);
		mDialog.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from the resolution screen ends the activity; the result code is not
		// inspected.
		finish();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}

}
