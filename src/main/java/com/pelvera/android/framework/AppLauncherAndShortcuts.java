/*
 * An activity that shows nothing: on create it calls Utils.createAllAppsShortcut with the
 * application context, the package name and true, then finishes at once.
 */
package com.pelvera.android.framework;

import android.app.Activity;
import android.os.Bundle;

import com.pelvera.android.utils.Utils;

public class AppLauncherAndShortcuts extends Activity  {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Utils.createAllAppsShortcut(getApplicationContext(), getPackageName(), true);
        finish();
	}
}
