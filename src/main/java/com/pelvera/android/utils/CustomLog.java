/*
 * Static logging helpers that send verbose messages to android.util.Log or standard output, and
 * error messages to android.util.Log or standard error, depending on two shared static settings.
 * Before output, a null tag becomes a fixed default tag and a null message becomes an empty
 * string.
 */
package com.pelvera.android.utils;

import android.util.Log;

import xone.utils.ByteArrayBuffer;

public class CustomLog {
	// Niveles de log
	public static int nLogLevel = 6;
	/**
	 * When true, messages are printed with the tag wrapped in asterisks instead of going through
	 * android.util.Log.
	 */
	public static boolean bOverrideAndroidUtilLog = false;

	private CustomLog() {
	}

	public static void v(final CharSequence TAG, ByteArrayBuffer babMessage) {
		if (babMessage == null)
			return;

		// A null or zero-length buffer logs nothing; the bytes are decoded with the platform
		// default charset.
		byte[] buffer = babMessage.toByteArray();
		if (buffer != null && buffer.length != 0)
			v(TAG, new String(buffer));
	}

	/**
	 * Log verbose
	 * 
	 * @param TAG
	 * @param szMessage
	 */
	public static void v(CharSequence TAG, CharSequence szMessage) {
		if (TAG == null)
			TAG = "XoneAndroidFramework";
		if (szMessage == null)
			szMessage = "";

		if (nLogLevel > 0) {
			if (bOverrideAndroidUtilLog)
				System.out.println("***" + TAG + "*** " + szMessage);
			else
				Log.v(TAG.toString(), szMessage.toString());
		}
	}

	/**
	 * Log de error
	 * 
	 * @param TAG
	 * @param szMessage
	 */
	public static void e(CharSequence TAG, CharSequence szMessage) {
		if (TAG == null)
			TAG = "XoneAndroidFramework";
		if (szMessage == null)
			szMessage = "";

		if (nLogLevel > 0) {
			if (bOverrideAndroidUtilLog)
				System.err.println("***" + TAG + "*** " + szMessage);
			else
				Log.e(TAG.toString(), szMessage.toString());
		}
	}

	/**
	 * Log
	 * 
	 * @param TAG
	 * @param szMessage
	 */
	public static void v(CharSequence TAG, CharSequence szMessage,
			boolean bToConsole) {
		if (TAG == null)
			TAG = "XoneAndroidFramework";
		if (szMessage == null)
			szMessage = "";

		if (nLogLevel > 0) {
			// bToConsole forces standard output whatever the override flag says.
			if (bToConsole)
				System.out.println("***" + TAG + "*** " + szMessage);
			else // Normal
			{
				if (bOverrideAndroidUtilLog)
					System.out.println("***" + TAG + "*** " + szMessage);
				else
					Log.v(TAG.toString(), szMessage.toString());
			}
		}
	}
}
