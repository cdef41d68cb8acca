/*
 * Logs connectivity changes. getInstance creates one shared receiver on demand, register
 * subscribes it on the application context to the connectivity-change action, and unregister
 * removes it. onReceive reads the network info extra and writes one debug line describing
 * connection state, type, extra info and reason. Apart from the shared instance the class keeps no
 * state.
 */
package com.pelvera.android.framework.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

public class NetworkStateReceiver extends BroadcastReceiver 
{
	private static final String TAG = NetworkStateReceiver.class.getSimpleName();
	
	/**
	 * Created lazily and never cleared, so after unregister a later register reuses the same
	 * object.
	 */
	private static NetworkStateReceiver mInstance = null;
	
	private NetworkStateReceiver() {}
	
	public static void register(Context mContext)
	{
		// Both register and unregister go through getApplicationContext, so the receiver is added
		// and removed on the same context whichever context the caller passes.
		mContext.getApplicationContext().registerReceiver(NetworkStateReceiver.getInstance(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	private static NetworkStateReceiver getInstance()
	{
		if (mInstance == null)
			mInstance = new NetworkStateReceiver();
		
		return mInstance;
	}
	
	public static void unregister(Context mContext)
	{
		// When register was never called mInstance is null and nothing happens.
		if (mInstance != null)
			mContext.getApplicationContext().unregisterReceiver(mInstance);	
	}
	
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	if (intent != null)
    	{
            final Bundle extras = intent.getExtras();
            
            if (extras != null)
            {
                final NetworkInfo networkInfo = (NetworkInfo) extras.getParcelable(ConnectivityManager.EXTRA_NETWORK_INFO);
                
                if (networkInfo == null)
                {
                    Utils.DebugLog(TAG, "No connection of any kind available.");
                }
                else
                {
                	// The finished line looks like "Connected: true Network type wifi Reason: x",
                	// with the extra-info and reason parts present only when non-empty.
                	StringBuilder sBuilder = new StringBuilder("Connected: ");
                	sBuilder.append(networkInfo.isConnected());
                	sBuilder.append(" Network type ");
                	
                	final int networkInfoType = networkInfo.getType();
    				// Types other than ethernet, mobile and wifi append nothing, so the text after
    				// "Network type " is empty or goes straight to the extra info.
    				switch (networkInfoType)
    				{
    					case ConnectivityManager.TYPE_ETHERNET:
    						sBuilder.append("ethernet");
                			break;
    					
    					case ConnectivityManager.TYPE_MOBILE:
                			sBuilder.append("mobile");
                			break;

    					case ConnectivityManager.TYPE_WIFI:
                			sBuilder.append("wifi");
                			break;
                		
    					default:
    						break;
    				}
    				
    				final String sExtraInfo = networkInfo.getExtraInfo();
    				
    				if (!TextUtils.isEmpty(sExtraInfo))
    				{
                    	sBuilder.append(" Extra info: ");
    					sBuilder.append(sExtraInfo);
    				}
    				
                    final String sReason = networkInfo.getReason();
                    
                    if (!TextUtils.isEmpty(sReason))
                    {
                    	sBuilder.append(" Reason: ");
    					sBuilder.append(sReason);
                    }
    				
                    Utils.DebugLog(TAG, sBuilder);
                }
            }
    	}
    }
}
