/*
 * Reacts to a broadcast that lists updated tables. If the foreground MainListCollection shows a
 * collection whose update table is in that list, it reloads the list. For the replicaok action it
 * also starts an XoneNotifyThread on a new thread.
 */
package com.pelvera.android.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.framework.notify.XoneNotifyThread;
import com.pelvera.interfaces.IXoneCollection;

import java.util.ArrayList;
import java.util.Locale;

public class XoneBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		xoneApp mApp = xoneApp.getApplication();
		
		ArrayList<String> lstTables = intent.getStringArrayListExtra("tables");
		
		try{
			if (mApp.getCurrentActivity() != null && mApp.getCurrentActivity() instanceof MainListCollection) { 
				
				MainListCollection listCollectionActivity = (MainListCollection)mApp.getCurrentActivity();
				
				if ( !TextUtils.isEmpty( listCollectionActivity._collName ) ){
		 			
					/* Busca la coleccion actual dentro de las actualizadas para saber si tengo que
					 * refrescar la lista.
					 */
					IXoneCollection dataColl = mApp.appData().GetCollection(listCollectionActivity._collName);
		 			if (dataColl != null) {
		 				String sTableName = dataColl.getFixedUpdateObjectName();
		 				if ( !TextUtils.isEmpty(sTableName)) {
		 					// Table names are compared in lowercase (US locale), so the sender
		 					// must put lowercase names in the "tables" extra.
		 					if ( lstTables.contains(sTableName.toLowerCase(Locale.US)) ) {
		 						listCollectionActivity.startProgressThread(listCollectionActivity._MainListCustom);	
		 					}
		 				}
		 			}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// This block has its own try, so a failed list refresh does not stop the notification
		// thread from starting.
		try {
			
			if (TextUtils.equals(intent.getAction(), "com.pelvera.replicator.replicaok" )){
				if (context.getApplicationContext() != null)
					(new Thread((new XoneNotifyThread( context, intent.getStringExtra("appname"), lstTables)))).start();
			}
    		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
