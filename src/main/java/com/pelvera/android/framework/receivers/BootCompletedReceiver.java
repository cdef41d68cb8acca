/*
 * Receives a broadcast and only writes a debug log entry saying the device finished booting; it
 * starts nothing and keeps no state.
 */
package com.pelvera.android.framework.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvera.android.utils.Utils;

public class BootCompletedReceiver extends BroadcastReceiver
{

	public BootCompletedReceiver()
	{
	}
	
	@Override
	public void onReceive(Context mContext, Intent mIntent)
	{
		Utils.DebugLog("XoneAndroidFramework", "Device boot completed");
	}
}
