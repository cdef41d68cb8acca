/*
 * Launcher activity with no layout of its own: onCreate starts ReplicatorIntentService, shows a
 * long toast saying a replication cycle is starting, and closes itself at once.
 */
package com.pelvera.replicator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvera.android.utils.Res;
import com.pelvera.replicator.globals.IRplUiController;

public class XoneReplicator extends Activity implements IRplUiController
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startReplicator();
		Toast.makeText(getApplicationContext(), getResources().getString(Res.getId(this.getPackageName(), "string", "startingreplicacycle")), Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void startReplicator()
	{
		Intent svc = new Intent(this, ReplicatorIntentService.class);
		// The extra marks the launcher as the source of this request.
		svc.putExtra(RplUtils.REPLICATOR_SOURCE, "Launcher");
		startService(svc);
	}
}
