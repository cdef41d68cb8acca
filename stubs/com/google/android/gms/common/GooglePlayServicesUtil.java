// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil of Google Play services. The Play services app
// can't run here; its place is taken by the stand-ins in stubs/com/google/android/gms (location through the
// platform LocationManager, a plain drawn map, a local push registration), so the check reports them as available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

public final class GooglePlayServicesUtil {
	private static final String TAG = "GooglePlayServicesUtil";

	private GooglePlayServicesUtil() {
	}

	/**
	 * The stand-ins are part of the program, so they are always there.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static String getErrorString(int errorCode) {
		switch (errorCode) {
		case ConnectionResult.SUCCESS:
			return "SUCCESS";
		case ConnectionResult.SERVICE_MISSING:
			return "SERVICE_MISSING";
		default:
			return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
		}
	}

	/**
	 * No error can be mended by installing anything here.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	/**
	 * A plain dialog that tells the error; the caller shows it.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage("Google Play services error: " + getErrorString(errorCode))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	public static void showErrorNotification(int errorCode, Context context) {
		Log.w(TAG, "Google Play services error: " + getErrorString(errorCode));
	}
}
