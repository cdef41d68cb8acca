/*
 * Runs the queue sender on the IntentService worker thread. start builds an intent carrying a wait
 * in seconds and starts the service; onHandleIntent sleeps that long, then calls
 * SmsDatabase.sendUnsentSms. IntentService handles its intents one at a time, so several starts
 * result in send passes that run in sequence.
 */
package com.pelvera.android.framework.sms;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.concurrent.TimeUnit;

public class SmsSenderService extends IntentService
{
	public SmsSenderService()
	{
		super(SmsConstants.DEBUG_TAG);
	}
	
	/**
	 * The name argument is ignored; both constructors name the worker with the debug tag.
	 */
	public SmsSenderService(String sName)
	{
		super(SmsConstants.DEBUG_TAG);
	}
	
    public static void start(long nWaitBeforeSend)
    {
        Intent mLaunchServiceIntent = new Intent(xoneApp.getContext(), SmsSenderService.class);
        mLaunchServiceIntent.putExtra(SmsConstants.KEY_INTENT_WAIT_BEFORE_SEND, nWaitBeforeSend);

        xoneApp.getContext().startService(mLaunchServiceIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	Bundle mBundle = intent.getExtras();
    	
    	if (mBundle == null)
    	{
    		DebugLog("mBundle == null");
    	}
    	else
    	{
        	// A missing key gives 0 from getLong, so the queue is sent at once.
        	long nWaitBeforeSend = mBundle.getLong(SmsConstants.KEY_INTENT_WAIT_BEFORE_SEND);
        	
        	if (nWaitBeforeSend > 0)
        	{
        		try
        		{
	        		// The sleep blocks the worker thread; an interruption ends the wait early and
	        		// sending still goes ahead.
	        		TimeUnit.SECONDS.sleep(nWaitBeforeSend);
        		}
        		catch (InterruptedException ex)
        		{
        			ex.printStackTrace();
        		}
        	}
        	
        	SmsDatabase.sendUnsentSms();
    	}
    }
    
	public static void DebugLog(String sMessage)
	{
		Utils.DebugLog(SmsConstants.DEBUG_TAG, sMessage);
	}
}
