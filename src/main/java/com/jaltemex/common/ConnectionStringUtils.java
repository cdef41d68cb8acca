/*
 * Turns a semicolon-separated string of key=value settings into a map.
 */
package com.jaltemex.common;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public class ConnectionStringUtils {
	// Splits "key=value" pairs separated by ';'; keys are lower-cased and both sides trimmed.
	public static HashMap<String, String> parseConnectionString(String sConnectionString) {
		HashMap<String, String> keyValuePair = new HashMap<String, String>();
		String parameters[] = sConnectionString.split(";");
		for (int i = 0; i < parameters.length; i++) {
			int s = parameters[i].indexOf('=');
			// Parts with no '=' or nothing after it are dropped; only the first '=' splits, so "
			// Pwd = a=b" yields key "pwd" and value "a=b".
			if (s != -1 && parameters[i].length() > s + 1) {
				String sKey = parameters[i].substring(0, s).toLowerCase(Locale.US);
				if(!TextUtils.isEmpty(sKey)) {
					sKey = sKey.trim();
				}
				String sValue = parameters[i].substring(s + 1, parameters[i].length());
				if(!TextUtils.isEmpty(sValue)) {
					sValue = sValue.trim();
				}
				// A repeated key keeps its last value.
				keyValuePair.put(sKey, sValue);
			}
		}
		return keyValuePair;
	}
}
