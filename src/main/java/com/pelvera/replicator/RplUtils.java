/*
 * Holds shared constants for this package, such as ini field names, SharedPreferences tags and
 * widget status codes, next to small static helpers. The helpers check connectivity, read
 * little-endian ints, zero-pad numbers, read and write per-app SharedPreferences, and print byte
 * arrays. Preference helpers name the store as SharedTag + "." + appName, so setter and getters
 * must be given the same pair to meet.
 */
package com.pelvera.replicator;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;

public class RplUtils 
{

	/**
	 * Keys of the per-app ini written and compared by RplTask.
	 */
	public static final String LICENSE_FIELD_NAME="License";
	public static final String SERVER_FIELD_NAME="ServerADDR";
	public static final String OPREC_FIELD_NAME="OPERREC";
	public static final String OPSEND_FIELD_NAME="OPERSEND";
	
	public static final String SHARED_COMMON_TAG = "com.pelvera.replicator.common";
	public static final String SHARED_NAME = "com.pelvera.replicator.shared";
	public static final String SHARED_SID_TAG = "com.pelvera.replicator.sid";
	public static final String SHARED_PUSHID_TAG = "com.pelvera.push.id";
	public static final String SHARED_LASTDATE_TAG = "com.pelvera.push.lastdate";
	
	public static final String SHARED_APPNAME_TAG = "appname";
	public static final String SHARED_RX = "rx";
	public static final String SHARED_TX = "tx";
	public static final String SHARED_STATUS = "status";
	public static final String SHARED_DATE = "date";
	public static final String SHARED_TITLE = "title";
	public static final String SHARED_CLIENTK = "clk";
	public static final String SHARED_SERVERK = "sk";
    public static final String SHARED_SID = "sid";
    public static final String SHARED_DATA = "data";
    public static final String SHARED_PEND = "recpend";
    public static final String SHARED_RX_SESSION = "rxsession";
    public static final String SHARED_TX_SESSION = "txsession";

	public static final String TAG_ERROR_REPEAT = "error_repeat";
	
	/**
	 * Starts from true; only when there is no active network or it is not connected does the
	 * telephony manager's answer decide, and an exception leaves the result true.
	 */
	public static boolean isRadioOn(Context mContext)
	{
		boolean result = true;
		try
		{
			Context ctx = mContext.getApplicationContext();
			XoneTelephonyManager mXOneTelephonyManager = new XoneTelephonyManager(ctx)  ;  
			ConnectivityManager mConnectivityManager = (ConnectivityManager)ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)    ;
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			
			if ((mNetworkInfo==null) || (!mNetworkInfo.isConnected()))
			{
			    result = mXOneTelephonyManager.getIsConnectedToSomething() ;
			}

		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		return result;
	}
    
	 public static final String WIDGET_UPDATE = "com.pelvera.replicator.widget";
	 
     /**
      * Widget status codes; RplTask reports 4 while waiting for the next cycle.
      */
     public static final Integer SHARED_STATUS_REPLICAOK = 1;
     public static final Integer SHARED_STATUS_REPLICAERROR = 2;
     public static final Integer SHARED_STATUS_REPLICAPAUSE = 3;
     public static final Integer SHARED_STATUS_REPLICAWAIT = 4;

	public static String INIT_LOG_TAG = "##XONEREPLICATORTAG##";
	public static String APP_NAME = "com.pelvera.android.framework.appname";
	public static String APP_NEXTTIME = "com.pelvera.android.framework.nexttime";
	public static String REPLICATOR_STOP = "com.pelvera.android.framework.replica.stop";
	public static String REPLICATOR_SOURCE = "com.pelvera.android.replicator.source";
	public static String REPLICATOR_APP = "Xone Replicator";
	public static String REPLICATOR_PUSH_PARAM = "push-cookie";
	public static String REPLICATOR_PUSH_THREADNAME = "pushthread";
	
	public static String CERT_FILE_NAME = "CertFileName";
	public static String CERT_NAME = "CertName";
	
	
    public static final Integer REPLICA_IN = 0;
    public static final Integer REPLICA_OUT = 1;


    public static int INTEGER_SIZE = 4;

    public static final Integer MAX_MINUTES_PUSH_RENOVATION = 60;

    public static final DateFormat DATE_FORMAT_SPAIN = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    
    public static final Date FIRST_DATE = new Date(0);
    
    /**
     * RplTask compares licenses against this to decide whether an app is replicated.
     */
    public static String EMPTY = "";

    /**
     * Reads 4 bytes from offset in little-endian order; len only bounds the view, and fewer than 4
     * bytes in it throw BufferUnderflowException.
     */
    public static int readDWordLSB(byte[] array, int offset, int len)
    {
        return ByteBuffer.wrap(array, offset, len).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Writes n big-endian (ByteBuffer's default) and reads it back little-endian, reversing byte
     * order: 0x01020304 becomes 0x04030201.
     */
    public static int readDWordLSB(int n)
    {
        BigInteger bx = BigInteger.valueOf(n);
        return readDWordLSB(ByteBuffer.allocate(INTEGER_SIZE).putInt(bx.intValue()).array(), 0, INTEGER_SIZE);
    }
    
	/**
	 * Right-justifies the number to width pad with spaces, then turns every space into 0: 42 with
	 * pad 5 gives "00042"; a longer number comes back unchanged, and a formatting error falls back
	 * to plain toString.
	 */
	public static String ceroLeftPaddingString(Integer cod, int pad) {
		String value = "";
		try
		{
			StringBuilder bld = new StringBuilder();
			Formatter fmt = new Formatter(bld);
			fmt.format("%" + pad +"s", cod.toString());
			fmt.close();
			value = bld.toString().replace(" ", "0");
		}
		catch (Exception ex)
		{
			value = cod.toString();
		}
		return value;
	}
	
	public static void setPreferenceValue(Context context, String appName, String SharedTag, String tag, Object value)
	{
		try
		{
			// Private-mode store named SharedTag + "." + appName, the same name the getters use.
			SharedPreferences sp = context.getSharedPreferences(SharedTag + "." + appName, Context.MODE_PRIVATE);
			if (sp!=null)
			{
				SharedPreferences.Editor sd = sp.edit();
					// Integer, Long, Boolean and Float keep their type; anything else is cast to
					// String, so another type throws ClassCastException, is printed, and nothing
					// is written.
					if (value instanceof Integer)
						sd.putInt(tag, (Integer)value);
					else if (value instanceof Long)
						sd.putLong(tag, (Long)value);
					else if (value instanceof Boolean)
						sd.putBoolean(tag, (Boolean)value);
					else if (value instanceof Float)
						sd.putFloat(tag, (Float)value);
					else //default String
						sd.putString(tag, (String)value);
				// commit writes synchronously before returning.
				sd.commit();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the stored string, or null when the key is absent or reading fails, whatever
	 * sDefault holds.
	 */
	public static String getPreferenceValue(Context context, String appName, String SharedTag, String tag, String sDefault)
	{
		String value = null;
		try
		{
			SharedPreferences sp = context.getSharedPreferences(SharedTag + "." + appName, Context.MODE_PRIVATE);
			if (sp!=null)
			{
				value = sp.getString(tag, null);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Returns nDefault when the key is absent, and also when it holds a non-int value, since the
	 * ClassCastException is caught.
	 */
	public static int getPreferenceValue(Context context, String appName, String SharedTag, String tag, int nDefault)
	{
		try
		{
			SharedPreferences sp = context.getSharedPreferences(SharedTag + "." + appName, Context.MODE_PRIVATE);
			if (sp!=null)
			{
				nDefault = sp.getInt(tag, nDefault);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return nDefault;
	}
	
	/**
	 * Formats signed bytes as "[1,-2,3]"; null gives "" and an empty array gives "[]".
	 */
	public static String getByteArrayRepresentation(byte[] data)
	{
		String s = "";
		
		if (data == null)
			return s;
		
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < data.length; i++)
		{
			// A length over 1 means a value was already appended, so commas go only between items.
			if (sb.length() > 1)
			{
				sb.append(",");
			}

			sb.append(Byte.toString(data[i]));
		}
		sb.append("]");

		s = sb.toString();
		
		return s;
	}
	
}
