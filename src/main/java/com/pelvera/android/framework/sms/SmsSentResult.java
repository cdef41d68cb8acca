/*
 * Receives the sent-status broadcast that SmsDatabase attaches to each outgoing message, reading
 * the queue row ID from the extras. Success deletes the row, while the four listed SmsManager
 * errors mark the row failed and restart the sender. Any other result code matches no case and
 * leaves the row in sending.
 */
package com.pelvera.android.framework.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

public class SmsSentResult extends BroadcastReceiver
{
	public SmsSentResult()
	{
	}
	
    @Override
    public void onReceive(Context mContext, Intent mIntent)
    {
		int nResult = getResultCode(); 
		String sId = mIntent.getExtras().getString(SmsConstants.KEY_INTENT_ID);

		switch(nResult)
		{
			case Activity.RESULT_OK:
				SmsSenderService.DebugLog("Message ID: " + sId + " Status: RESULT_OK");
				SmsDatabase.deleteSentSms(sId);
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				SmsSenderService.DebugLog("Message ID: " + sId + " Status: RESULT_ERROR_GENERIC_FAILURE");
				retry(sId);
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				SmsSenderService.DebugLog("Message ID: " + sId + " Status: RESULT_ERROR_RADIO_OFF");
				retry(sId);
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				SmsSenderService.DebugLog("Message ID: " + sId + " Status: RESULT_ERROR_NULL_PDU");
				retry(sId);
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				SmsSenderService.DebugLog("Message ID: " + sId + " Status: RESULT_ERROR_NO_SERVICE");
				retry(sId);
				break;
		}
    }
    
    /**
     * The 30 is seconds, since SmsSenderService waits with TimeUnit.SECONDS before resending all
     * ready and failed rows.
     */
    private void retry(final String sId)
    {
		SmsDatabase.setRetryByErrorStatus(sId);
	    SmsSenderService.start(30);
    }
}
