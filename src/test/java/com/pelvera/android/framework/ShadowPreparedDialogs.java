package com.pelvera.android.framework;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host fix, not part of the program: Robolectric's showDialog prepares a managed dialog
 * (onPrepareDialog) only when it creates it, where Android prepares it at every show, so a second
 * message box showed the first one's text. This shadow prepares a dialog already made before
 * Robolectric shows it. It is set for every test in robolectric.properties: Robolectric keeps the
 * shadow class that an activity class first got, whatever a later test's @Config says.
 */
@Implements(Activity.class)
public class ShadowPreparedDialogs extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dlg = getDialogById(id);
		if (dlg != null)
			ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dlg), ClassParameter.from(Bundle.class, args));
		return super.showDialog(id, args);
	}
}
